/*
 * GameState is the root widget and the central state. Its constructor registers it as
 * Game.context.state, makes it the key target board, sizes it from GameHolder and makes sure a
 * KeyMapper exists. dispatchKey turns key presses and releases into events on board. It tracks the
 * one held key in currentLevel and remaps codes through levelFlags. It also holds the Focus cursor
 * and mode, and reads application properties through the midlet.
 */
package app.core;

import shell.BaseScreen;

public class GameState extends Widget2 {

    public boolean paused;
    private Point timer;
    private boolean busy;
    public Container menu;
    public int currentLevel;
    private short[] levelFlags;
    public int moveLimit;
    private boolean autoPlay;
    public Widget board;
    public Focus cursor;
    public byte mode;

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Sends -115 to the cursor at most once, guarded by busy, then always calls destroy on the
     * game instance.
     */
    public static void advance() {
        GameState state = Game.context.state;
        if (!state.busy) {
            Focus f = state.cursor;
            if (f != null) {
                f.dispatchEvent(f, -115, -1);
            }
            state.busy = true;
        }
        Game.instance.destroy();
    }

    public static CString deviceId() {
        CString devId =
                CStrings.fromString("DeviceID");
        return getProperty(devId);
    }

    /**
     * Returns "NULL" both when the property is missing and when the lookup throws
     * NullPointerException, so callers always get a non-null string.
     */
    private static String readProperty(String szPropName) {
        String strval = "NULL";
        try {

            strval = BaseScreen.midlet.getAppProperty(szPropName);

        } catch (NullPointerException _ex) {
        }
        if (strval == null) {
            strval = "NULL";
        }
        return strval;

    }

    public static CString getProperty(CString propName) {
        String tmp_s = readProperty(CStrings.toJavaString(propName));
        return CStrings.fromString(tmp_s);

    }

    /**
     * Only a change to true does work: it releases the held key, copies the widget size into timer
     * and calls onHide. Setting false just clears the flag.
     */
    public final void setPaused(boolean paused) {
        if (this.paused != paused) {
            this.paused = paused;
            if (paused) {
                dispatchKey(currentLevel, true);
                Point size = new Point(width, height);
                timer.values[0] = size.values[0];
                timer.values[1] = size.values[1];
                onHide();
            }
        }
    }

    /**
     * setLevelFlag(5, 12) makes key 5 dispatch as 12. It also forgets the held key without sending
     * a release event.
     */
    public final void setLevelFlag(int slot, int flag) {
        this.currentLevel = 0;
        this.levelFlags[slot] = (short) flag;
    }

    /**
     * A zero entry means no remap, so the code passes through unchanged. k must be in 0..28.
     */
    public final int resolveFlag(int k) {
        if (levelFlags[k] != (short) 0) {
            k = levelFlags[k];
        }
        return k;
    }

    public final void dispatchKey(int code, boolean isUp) {

        // Code 0 means no key. Codes 24 and 25 raise or lower the volume by 51 on press and do
        // nothing on release.
        switch (code) {
            case 0:
                return;
            case 24:
                if (!isUp) {
                    AudioEngine audio = Game.context.board;
                    audio.setVolume((short) (audio.volume + 51));
                }
                return;
            case 25:
                if (!isUp) {
                    AudioEngine audio = Game.context.board;
                    audio.setVolume((short) (audio.volume - 51));
                }
                return;
        }

        int now = (int) System.currentTimeMillis();

        int mappedKey = resolveFlag(code);

        int level = currentLevel;
        Widget target = board;
        // A release counts only for the held key: it clears currentLevel and sends -121 with the
        // mapped code. When autoPlay is set, releasing some other key releases the held key
        // instead.
        if (isUp) {
            if (level != code) {
                if (autoPlay) {
                    dispatchKey(level, true);
                }
                return;
            }

            this.currentLevel = 0;
            target.dispatchEvent(target, -121, mappedKey);

        } else {

            // Only one key is held at a time, so a new press first releases the old key. The new
            // press is then replayed only when autoPlay is false; otherwise it is dropped.
            if (level != 0) {
                dispatchKey(level, true);

                if (!autoPlay) {
                    dispatchKey(code, false);
                }
                return;
            }

            // -119 follows -120 only if handling -120 left board unchanged.
            this.currentLevel = code;
            this.moveLimit = Integer.MAX_VALUE;

            target.dispatchEvent(target, -120, mappedKey);

            if (board == target) {
                target.dispatchEvent(target, -119, mappedKey);
            }
        }
    }

    public static Container menuOf() {
        return Game.context.state.menu;
    }

    public GameState() {
        // One remap slot for each key code from 0 to 28.
        levelFlags = new short[29];
        this.currentLevel = 0;
        this.autoPlay = true;
        this.mode = 0;
        int now = (int) System.currentTimeMillis();
        timer = new Point();
        menu = new Container();
        Game.context.state = this;
        board = this;

        Rect bounds = GameHolder.getContext();
        setBounds(bounds.values[0], bounds.values[1], bounds.values[2], bounds.values[3]);

        KeyMapper km = Game.context.menuState;
        if (km == null) {
            Game.context.menuState = km = new KeyMapper();
        }
    }

    /**
     * Walks from and to up toward a common ancestor, with k choosing the side: k<0 raises from,
     * k>0 raises to, and k=0 raises both. Each widget that is left gets notifyFocus(false) on the
     * way up. Each widget that is entered gets notifyFocus(true) after the recursive call returns,
     * so outer widgets are notified before inner ones.
     */
    public static void notifyRange(Widget from, Widget to, int k) {
        if (from == to) {
            return;
        }

        Widget entered = null;
        int k2 = k;

        // the deeper side moves up one level per call until both sides meet
        if (k <= 0) {
            from.notifyFocus(false);
            from = from.parent;
            k2++;
            if (from == to) {
                to.notifyFocus(true);
            }
        }

        if (k >= 0) {
            entered = to;
            to = to.parent;
            k2--;
        }

        notifyRange(from, to, k2);
        if (entered != null) {
            entered.notifyFocus(true);
        }
    }
}
