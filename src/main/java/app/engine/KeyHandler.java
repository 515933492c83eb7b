/*
 * Root container that tracks which action holds each of 29 key slots and sends events to the owner
 * widget: -120 then -119 when a slot is taken, and -121 when it is freed. The constructor
 * registers this instance as the game context's canvasState, takes GameState's bounds and creates
 * a KeyMapper if needed, so GameState.current must be set first. Static helpers read MIDlet
 * properties, send the -115 finish event once before shutdown, and move selection between widgets
 * along their parent chains.
 */
package app.engine;

import shell.BaseScreen;

public class KeyHandler extends Container {
    public boolean paused;
    private ShortPair cursor;
    private boolean finished;
    public Sequencer timeline;
    public int activeKey;
    /**
     * Maps an action to another action, with 0 meaning unmapped. handleKey also uses the mapped
     * value as a pressedKeys slot index, so stored values must stay below 29.
     */
    public short[] keyMap;
    public int holdTimer;
    private boolean suspended;
    /**
     * For each slot, the raw action currently holding it, or 0 when the slot is free.
     */
    private short[] pressedKeys;
    public Widget owner;
    public Screen scene;
    public byte mode;

    public void onActivated() {
    }

    public static NullTermString getVersion() {
        // Reads the MIDlet-Version application property; a missing property gives the text NULL.
        return new NullTermString(readPropertyOf(ByteUtil.fromString("MIDlet-Version")));
    }

    public static void finish() {
        KeyHandler t = MainCanvas.gameController.canvasState;
        // finished lets the -115 event reach the scene only once, while shutdown runs on every
        // call.
        if (!t.finished) {
            Widget after = t.scene;
            if (after != null) {
                after.dispatchEvent(after, -115, -1);
            }
            t.finished = true;
        }
        MainCanvas.instance.shutdown();
    }

    /**
     * Returns the text NULL when the midlet is not set, which is caught as a NullPointerException,
     * or when the property is absent.
     */
    private static String readProperty(String property) {
        String value = "NULL";
        try {
            value = BaseScreen.midlet.getAppProperty(property);
        } catch (NullPointerException e) {
        }
        if (value == null) {
            return "NULL";
        }
        return value;
    }

    public static NullTermString readPropertyOf(NullTermString property) {
        return ByteUtil.fromString(readProperty(ByteUtil.toJavaString(property)));
    }

    public final void setActive(boolean newState) {
        if (this.paused != newState) {
            this.paused = newState;
            // On becoming paused, each slot's stored action goes to handleKey with true, which
            // frees the slots whose holder matches; zero entries return at once, and the cursor
            // then records the current size.
            if (newState) {
                KeyHandler t = this;
                for (int j = 0; j < 29; j++) {
                    t.handleKey(t.pressedKeys[j], true);
                }
                t.cursor.copyFrom(t.getSize());
                t.onActivated();
            }
        }
    }

    public final void setKeyMapping(int key, int action) {
        // Clears every held key before remapping, so no slot keeps an action held under the old
        // mapping.
        clearPressedKeys();
        this.keyMap[key] = (short) action;
    }

    public final void clearPressedKeys() {
        short[] ks = this.pressedKeys;
        for (int j = 0; j < 29; j++) {
            ks[j] = 0;
        }
        this.activeKey = 0;
    }

    /**
     * keyMap[5] = 7 gives 7, while keyMap[5] = 0 gives 5.
     */
    public final int resolveKey(int action) {
        if (this.keyMap[action] != 0) {
            return this.keyMap[action];
        }
        return action;
    }

    public final void handleKey(int action, boolean isPress) {
        switch (action) {
            case 0:
                return;
            // Actions 24 and 25 raise or lower the timer limit by 51, and act only when isPress is
            // false.
            case 24:
                if (!isPress) {
                    ResourceManager manager = MainCanvas.gameController.timer;
                    manager.setLimit((short) (manager.maxLimit + 51));
                }
                return;
            case 25:
                if (!isPress) {
                    ResourceManager manager = MainCanvas.gameController.timer;
                    manager.setLimit((short) (manager.maxLimit - 51));
                }
                return;
            default:
                int time = (int) System.currentTimeMillis();
                int action2 = resolveKey(action);
                short slot = this.keyMap[action2];
                short held = this.pressedKeys[slot];
                Widget target = this.owner;
                // In this branch isPress false takes a slot and isPress true frees it.
                if (!isPress) {
                    // If the slot is nonzero and its holder resolves to the same action, nothing
                    // changes. Otherwise the holder is freed and, unless suspended, the take is
                    // retried on the now empty slot.
                    if (held != 0) {
                        if (slot != 0 && resolveKey(held) == action2) {
                            return;
                        }
                        // Release the key that already occupies this slot
                        handleKey(held, true);
                        if (this.suspended) {
                            return;
                        }
                        handleKey(action, false);
                        return;
                    } else {
                        this.pressedKeys[slot] = (short) action;
                        this.activeKey = action;
                        // MAX_VALUE tells GameCanvas.scrollTo that the key was just taken, so it
                        // starts the longer initial repeat delay.
                        this.holdTimer = Integer.MAX_VALUE;
                        target.dispatchEvent(target, -120, action2);
                        // The second event is skipped if handling -120 changed the owner.
                        if (this.owner == target) {
                            target.dispatchEvent(target, -119, action2);
                            return;
                        }
                        return;
                    }
                } else if (held == action) {
                    this.pressedKeys[slot] = 0;
                    if (this.activeKey == action) {
                        this.activeKey = 0;
                    }
                    target.dispatchEvent(target, -121, action2);
                    return;
                } else if (this.suspended) {
                    handleKey(held, true);
                    return;
                }
                return;
        }
    }

    public static Sequencer getTimeline() {
        return MainCanvas.gameController.canvasState.timeline;
    }

    public KeyHandler() {
        this.keyMap = new short[29];
        this.pressedKeys = new short[29];
        this.activeKey = 0;
        this.suspended = true;
        this.mode = 0;
        int time = (int) System.currentTimeMillis();
        this.cursor = new ShortPair();
        this.timeline = new Sequencer();
        // Registers itself before reading bounds; GameCanvas and scrollTo reach this instance
        // through canvasState.
        MainCanvas.gameController.canvasState = this;
        this.owner = this;
        Bounds res = GameState.getBounds();
        setBounds(res.rect[0], res.rect[1], res.rect[2], res.rect[3]);
        GameContext gv = MainCanvas.gameController;
        if (gv.keyMapper == null) {
            gv.keyMapper = new KeyMapper();
        }
        KeyMapper ih = gv.keyMapper;
    }

    /**
     * Walks from and to up their parent chains until they meet. Delta sets which side climbs: 0 or
     * less deselects from, 0 or more later selects to. Selects on the way back out of the recursion
     * run parent-first.
     */
    public static void moveNode(Widget from, Widget to, int delta) {
        if (from != to) {
            Widget pt2 = null;
            int dt = delta;
            if (delta <= 0) {
                from.postSelected(false);
                dt++;
                Widget h = from;
                from = from.parent;
                if (from == to) {
                    to.postSelected(true);
                }
            }
            if (delta >= 0) {
                pt2 = to;
                dt--;
                Widget pt = to;
                to = to.parent;
            }
            moveNode(from, to, dt);
            if (pt2 != null) {
                pt2.postSelected(true);
            }
        }
    }
}
