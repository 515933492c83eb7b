/*
 * Holds a limit kept in 0..255 and a one-element array of ScreenHolder pools. It is stored as the
 * game controller's timer, so getInstance returns a shared instance and creates it on first use.
 * setLimit clamps and stores the limit, then has each pool's manager apply it; clearAll stops each
 * pool's manager while holding the shared instance's lock.
 */
package app.engine;

public final class ResourceManager {
        public short maxLimit = 255;
        public short limit;
        public ScreenHolder[] pools = null;
        public VoiceAllocator cache;
        public boolean muted;

        public ResourceManager() {
                this.cache = new VoiceAllocator();
                this.limit = maxLimit;


                MainCanvas.gameController.timer = this;
                this.pools = ScreenHolder.createArray(1);
        }

        public static ResourceManager getInstance() {
                if (MainCanvas.gameController.timer == null) {
                        MainCanvas.gameController.timer = new ResourceManager();
                }
                return MainCanvas.gameController.timer;
        }

        public final void clearAll() {
                ResourceManager rm = getInstance();
                synchronized (rm) {
                        for (int i = 0; i < 1; ++i) {
                                pools[i].manager.stop();
                        }
                }
        }

        /**
         * Sets the limit, clamped to 0..255.
         */
        public final void setLimit(short l) {
                if (l > 255) {
                        l = 255;
                }
                // For example, setLimit(300) stores 255 and setLimit(-5) stores 0, in both
                // maxLimit and limit.
                if (l < 0) {
                        l = 0;
                }
                this.maxLimit = l;
                this.limit = this.maxLimit;

                for (int i = 0; i < 1; ++i) {
                        pools[i].manager.applyVolume();
                }
        }

}
