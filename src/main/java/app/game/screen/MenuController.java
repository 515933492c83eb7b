/*
 * Runs one menu transition at a time as a state machine driven by update. setMode picks an
 * animation, a duration and a play direction, and update advances elapsed until it passes the
 * duration. Modes 0 and 1, when no animation is current, step the right field's cell through four
 * images every 50 units of dt. Modes 2 to 5 play the start animation with both fields framed, and
 * mode 9 plays the end animation. A follow-up mode stored in arg starts through state 3 once the
 * current one finishes, and while busy the controller sits in animQueue with the animations it
 * drives.
 */
package app.game.screen;

import app.core.Container;
import app.core.Fixed;
import app.core.GameState;
import app.core.LayoutListener;
import app.core.ObjectReader;
import app.core.Rect;
import app.core.Widget2;

// Drives the transition animations shown when the mode changes
public final class MenuController extends LayoutListener {
    public Widget2 playField;

    private Widget2 leftField;
    private BoardLayout leftLayout;
    public Widget2 rightField;
    private BoardLayout rightLayout;
    
    /**
     * True while the row-stepping transition runs instead of an animation.
     */
    private boolean pending;
    /**
     * dt accumulated toward the next 50-unit row step.
     */
    private int tickAccum;
    /**
     * Image index passed to rightLayout.loadCell, kept within 0 to 3.
     */
    private int row;

    private Container startAnim;
    private Container endAnim;

    public boolean enabled = true;
    /**
     * -1 when no transition is active.
     */
    private int mode = -1;

    /**
     * Mode to start after the current one ends; -1 means return to idle.
     */
    private int arg = -1;

    /**
     * 1 idle, 0 waiting one update before the animation starts, 2 running, 3 about to start the
     * follow-up mode in arg.
     */
    private int state = 1;
    private int elapsed;
    private int duration;

    private Container current;
    private Container animQueue;
    private boolean waiting;
    private boolean flagged;
    private boolean special;

    public MenuController() {
        ObjectReader reader = GameScreen2.getInstance().getMenuVisible(((byte)5));
        this.playField = (Widget2)reader.getSlot(10);
        this.leftField = (Widget2)reader.getSlot(8);
        // Both layouts use cell types (1 and 4), so the null animation renderer is never touched.
        this.leftLayout = new BoardLayout(this.leftField, null, 1);
        this.leftLayout.moveToFront();
        this.animQueue = new Container();
        GameState.menuOf().addChild(this.animQueue);
        this.rightField = (Widget2)reader.getSlot(9);
        this.rightLayout = new BoardLayout(this.rightField, null, 4);
        this.rightField.setVisible(false);
        this.startAnim = (Container)reader.getSlot(12);
        this.animQueue.addChild(this.startAnim);
        // Both animations are queued and reset up front; setMode later only picks one as current.
        this.startAnim.reset();
        this.endAnim = (Container)reader.getSlot(15);
        this.animQueue.addChild(this.endAnim);
        this.endAnim.reset();
    }

    public final void update(int ticks, int dt) {
        switch(this.state) {
            case 0: {
                // The first update after setMode only clears waiting, so the finished flag is
                // cleared and timing starts one update later.
                if(this.waiting) {
                    this.waiting = false;
                } else {
                    this.current.finished = false;
                    this.state = 2;
                }

                return;
            }
            case 2: {
                if(this.pending) {
                    this.tickAccum += dt;
                    // Example: tickAccum 120 steps the row twice and keeps 20; a step past 0 or 3
                    // clamps the row and leaves the loop.
                    if(this.tickAccum >= 50) {
                        while(this.tickAccum > 50) {
                            this.tickAccum -= 50;
                            this.row += (this.mode != 0 ? 1 : -1);
                            if(this.row < 0) {
                                this.row = 0;
                                break;
                            }
                            else if(this.row >= 4) {
                                this.row = 3;
                                break;
                            }
                        }

                        this.rightLayout.loadCell(this.row);
                    }
                }

                // Each tick the left field's width is recomputed from values[1], e.g. 40 gives 320
                // - 62 = 258, and the right field gets bounds from the same rectangle.
                if(this.flagged) {
                    Rect bounds = new Rect(this.leftField.getBounds());
                    bounds.setWidth(320 - (bounds.values[1] + 22));
                    this.leftField.setBounds(bounds);
                    bounds.setX(bounds.values[0]);
                    bounds.setY(bounds.values[1]);
                    bounds.setHeight(bounds.values[2]);
                    bounds.setWidth(bounds.values[3]);
                    this.rightField.setBounds(bounds);
                }

                // Elapsed must strictly exceed duration, so an update with elapsed equal to
                // duration still runs.
                if(this.elapsed > this.duration) {
                    if(this.pending) {
                        // Mode 0 hides the right field again and unpauses the grid.
                        if(this.mode == 0) {
                            this.rightField.setVisible(false);
                            GameScreen2.getInstance().getGrid().paused = false;
                        }

                        this.duration = 0;
                        this.mode = -1;
                        this.pending = false;
                        this.advance();
                    }
                    else {
                        // Frames queued for modes 2 to 5 are removed; the animation stays queued,
                        // reset for its next use.
                        if(this.flagged) {
                            this.animQueue.removeChild(this.leftLayout);
                            this.animQueue.removeChild(this.rightLayout);
                        }

                        if(this.mode == 0) {
                            GameScreen2.getInstance().getGrid().paused = false;
                        }

                        this.current.reset();
                        this.current = null;
                        this.duration = 0;
                        this.mode = -1;
                        this.advance();
                    }

                    return;
                }

                this.elapsed += dt;
                return;
            }
            case 3: {
                // Play screen visibility is updated only when the active sprite set has screenType
                // 11.
                GameScreen3 screen = (GameScreen3)GameScreen2.getInstance().getSpriteSet();
                boolean isPlayScreen = true;
                if(screen == null || screen.screenType != 11) {
                    isPlayScreen = false;
                }

                if(isPlayScreen) {
                    int target = this.arg;
                    // Targets 0, 2 and 4 turn it on; any other target turns it off.
                    boolean focus = (target == 2 || target == 4 || target == 0 ? true : false);
                    ((PlayScreen)screen).setVisible2(focus);
                }

                // Passing -1 as the follow-up ends the chain after this mode.
                this.setMode(this.arg, -1);
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Fallthrough matters: mode 0 shares mode 1's 200 duration and modes 3 and 5 share the start
     * animation of 2 and 4; modes 0, 3 and 5 also set special.
     */
    public final void setMode(int newMode, int nextMode) {
        this.mode = newMode;
        this.arg = nextMode;
        this.flagged = false;
        this.special = false;
        switch(this.mode) {
            case 0: {
                this.special = true;
            }
            case 1: {
                // Only mode 1 itself resets and pauses the grid and places a tile; mode 0 falls
                // through without doing so.
                if(this.mode == 1) {
                    EffectSystem grid = GameScreen2.getInstance().getGrid();
                    grid.reset();
                    grid.paused = true;
                    GameScreen2.getInstance().tryPlaceTile(3, true);
                }

                this.duration = 200;
                break;
            }
            case 3:
            case 5: {
                this.special = true;
            }
            case 2:
            case 4: {
                this.current = this.startAnim;
                this.duration = 300;
                this.flagged = true;
                break;
            }
            case 9: {
                this.current = this.endAnim;
                this.duration = 800;
                // Nothing here sets enabled back to true.
                this.enabled = false;
                break;
            }
            default: {
                break;
            }
        }

        // Modes 0 and 1 leave current unchanged, so they take the row-stepping path only when no
        // animation is current.
        if(this.current == null) {
            // Added only from idle, so the controller is not queued twice while modes chain.
            if(this.state == 1) {
                this.animQueue.addChild(this);
            }

            if(this.mode == 1) {
                this.row = 0;
            }
            else if(this.mode == 0) {
                this.row = 3;
            }

            this.rightField.setVisible(true);
            this.rightLayout.loadCell(this.row);
            this.elapsed = 0;
            this.tickAccum = 0;
            this.state = 2;
            this.pending = true;
        }
        else {
            if(this.state == 1) {
                this.animQueue.addChild(this);
            }

            if(this.flagged) {
                this.animQueue.addChild(this.leftLayout);
                this.animQueue.addChild(this.rightLayout);
            }

            // Backward play starts the animation at its last time with the rate's sign flipped;
            // otherwise the rate is positive.
            if(this.special) {
                this.current.setAccumulator(Fixed.fromParts(-1, 16));
                this.current.time = this.duration;
            }
            else {
                this.current.setAccumulator(Fixed.fromParts(1, 16));
            }

            this.elapsed = 0;
            // Mode 9 starts at once; other animations go through state 0's one-update wait.
            if(this.mode == 9) {
                this.waiting = false;
                this.current.finished = false;
                this.state = 2;
            }
            else {
                this.waiting = true;
                this.state = 0;
            }
        }
    }

    /**
     * True from setMode until the last chained mode finishes.
     */
    public final boolean isBusy() {
        return this.state != 1;
    }

    /**
     * Either leaves the queue and goes idle, or moves to state 3 so the next update starts arg.
     */
    private void advance() {
        if(this.arg == -1) {
            this.animQueue.removeChild(this);
            this.state = 1;
        }
        else {
            if(this.state == 1) {
                this.animQueue.addChild(this);
            }

            this.state = 3;
        }
    }
}
