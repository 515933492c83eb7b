/*
 * Focus entries form a stack linked through next, with GameState.cursor on top, and the state's
 * mode selects what finish does. activate pushes the target when eventParam is -2, sets the mode,
 * requests focus on the state and sends event -117 to the target; the -117 case runs finish. In
 * mode 1, finish sends -116 to unlink entries from the old cursor down to this one, then makes
 * this the cursor. In mode 2 it detaches the next entry. An entry without a parent then takes the
 * target's parent, and the state's held key and mode are reset.
 */
package app.core;

public class Focus extends Widget2 {

    private Focus next;

    /**
     * If the cursor has a next entry, activates it in mode 1. Otherwise it clears the cursor and
     * detaches the old cursor from its parent.
     */
    public static void focusNext(int eventParam) {
        GameState state = Game.context.state;
        Focus current;
        Focus nextTarget;
        if ((nextTarget = (current = state.cursor).next) != null) {
            activate((byte) 1, nextTarget, eventParam);
            return;
        }
        state.requestFocus();
        state.cursor = null;
        current.setParent((Widget2) null);
    }

    public final void finish() {
        GameState state = Game.context.state;
        byte cursorMode = state.mode;

        Widget target = cursorMode == 1
                ? state.cursor
                : next;

        Widget2 ancestor = null;
        if (target != null) {
            Focus o = (Focus) target;
            if (parent == null) {
                ancestor = target.parent;
            }

            if (cursorMode == 1) {
                dispatchEvent(target, -116, -1);
                state.cursor = this;
            } else if (cursorMode == 2) {
                o.setParent(null);
            }

            if (ancestor != null) {
                setParent(ancestor);
            }
        }

        state.currentLevel = 0;
        requestFocus();
        state.mode = 0;
    }

    public final void forwardEvent(Widget target, int type, int param) {
        setParent((Widget2) null);
        next.dispatchEvent(target, type, param);
    }

    public final boolean onDispatch(Widget target, int type, int param) {
        switch (type) {
            case -118: {
                Widget w = target;
                w.setParent(null);
                return true;
            }
            case -117: {
                finish();
                return true;
            }
            // Walks from the target along next until reaching this entry, cutting each link. It
            // sends -118 to the successor with the removed entry as target, and the -118 case
            // detaches that entry.
            case -116: {
                Focus f = (Focus) target;
                Focus g;
                for (; f != this; f = g) {
                    g = f.next;
                    f.next = null;
                    g.dispatchEvent(f, -118, -1);
                }

                return true;
            }
            // An entry with a successor detaches itself and passes the event on. The last entry
            // unwinds the chain down to itself, becomes the cursor, and then focusNext finds no
            // successor and clears the cursor.
            case -115: {
                if (this.next != null) {
                    forwardEvent(target, type, param);
                } else {
                    GameState state = Game.context.state;
                    dispatchEvent(state.cursor, -116, -1);
                    state.cursor = this;
                    state.mode = 0;
                    focusNext(-3);
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static void activate(byte mode, Focus target, int eventParam) {
        GameState state = Game.context.state;
        if (eventParam == -2) {
            target.next = state.cursor;
            state.cursor = target;
        }
        state.mode = mode;
        state.requestFocus();
        target.dispatchEvent(state.cursor, -117, eventParam);
    }
}
