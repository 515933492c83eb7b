/*
 * A singleton created on first use and kept in Game.context.sound; it opens URLs through
 * BrowserLauncher.
 */
package app.core;

public final class SoundManager {

    private BrowserLauncher launcher;

    public SoundManager() {
        launcher = new BrowserLauncher();
    }

    public static SoundManager instance() {
        GameContext ctx = Game.context;
        if (ctx.sound == null) {
            ctx.sound = new SoundManager();
        }
        return ctx.sound;
    }

    /**
     * Returns false for an empty URL without calling the launcher; otherwise it returns the
     * launcher's result.
     */
    public final boolean launch(CString url, boolean keyPress) {
        if (url.isEmpty()) {
            return false;
        }
        return BrowserLauncher.openUrl(url, keyPress);
    }
}
