/*
 * Keeps a stack of screens linked through previous, with the key handler holding the top scene and
 * a mode that tells dismiss how to settle it. pushScreen can link a new top screen and sends it
 * -117, which this handler answers with dismiss. popScreen re-enters the screen below, or clears
 * the scene when none is left.
 */
package app.engine;

public class Screen extends Container {
    private Screen previous;

    /**
     * The lower screen goes back through pushScreen in mode 1 and is not relinked, since the
     * reason passed in is not -2.
     */
    public static void popScreen(int reason) {
        KeyHandler keyHandler = MainCanvas.gameController.canvasState;
        Screen current = keyHandler.scene;
        Screen next = current.previous;
        if (next != null) {
            Screen.pushScreen((byte)1, next, reason);
        } else {
            keyHandler.clearPressedKeys();
            keyHandler.scene = null;
            current.setParent(null);
        }
    }

    /**
     * In mode 1 the current scene is the target and sends -116; in mode 2 the previous screen is
     * detached. The parent is read before detaching, so a screen without a parent takes the
     * target's place.
     */
    public final void dismiss() {
        KeyHandler keyHandler = MainCanvas.gameController.canvasState;
        byte mode = keyHandler.mode;
        Screen target = mode == 1 ? keyHandler.scene : this.previous;
        Container parent = null;
        if (target != null) {
            if (this.parent == null) {
                parent = target.parent;
            }
            if (mode == 1) {
                this.dispatchEvent(target, -116, -1);
                keyHandler.scene = this;
            } else if (mode == 2) {
                target.setParent(null);
            }
            if (parent != null) {
                this.setParent(parent);
            }
        }
        keyHandler.clearPressedKeys();
        this.requestFocus();
        keyHandler.mode = 0;
    }

    public final void forwardEvent(Widget source, int eventId, int value) {
        this.setParent(null);
        this.previous.dispatchEvent(source, eventId, value);
    }

    @Override
    public final boolean handleEvent(Widget source, int eventId, int value) {
        switch (eventId) {
            case -118: {
                source.setParent(null);
                return true;
            }
            case -117: {
                this.dismiss();
                return true;
            }
            // Walks previous links from source down to this screen, cutting each link and sending
            // -118 to the screen below. This screen must be on source's chain, otherwise the walk
            // reaches null.
            case -116: {
                Screen scene = (Screen)source;
                while (scene != this) {
                    Screen next = scene.previous;
                    scene.previous = null;
                    next.dispatchEvent(scene, -118, -1);
                    scene = next;
                }
                return true;
            }
            // The event is passed down to the bottom screen, which makes itself the scene and then
            // pops with -3, leaving no scene.
            case -115: {
                if (this.previous != null) {
                    this.forwardEvent(source, eventId, value);
                } else {
                    KeyHandler keyHandler = MainCanvas.gameController.canvasState;
                    Screen current = keyHandler.scene;
                    this.dispatchEvent(current, -116, -1);
                    keyHandler.scene = this;
                    keyHandler.mode = 0;
                    Screen.popScreen(-3);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only reason -2 puts scene on top of the stack; the event's source is whichever scene is
     * current after that.
     */
    public static void pushScreen(byte mode, Screen scene, int reason) {
        KeyHandler keyHandler = MainCanvas.gameController.canvasState;
        if (reason == -2) {
            scene.previous = keyHandler.scene;
            keyHandler.scene = scene;
        }
        keyHandler.mode = mode;
        keyHandler.clearPressedKeys();
        scene.dispatchEvent(keyHandler.scene, -117, reason);
    }
}
