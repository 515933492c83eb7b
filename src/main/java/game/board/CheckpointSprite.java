/*
 * Holds a clipping container that remembers its position and size and regrows around a layout box
 * on action 103. When the flag is false, it zeroes the box's offset bounds and records its state.
 * When it is true, it offsets from the recorded state by the box rect.
 */
package game.board;

import app.engine.Bounds;
import app.engine.Container;
import app.engine.LayoutBox;

public final class CheckpointSprite extends Container {
    private short lastY;
    private short lastX;
    private short savedY;
    private short savedX;

    public CheckpointSprite() {
        this.lastX = 0;
        this.lastY = 0;
        this.savedX = 0;
        this.savedY = 0;
        super.clip = true;
    }

    @Override
    public final void onAction(final int n, final boolean b, final LayoutBox layoutBox) {
        switch (n) {
            case 103: {
                if (b) {
                    final Bounds rect = layoutBox.getRect();
                    this.setPosition((short)(this.savedX + rect.rect[0]), (short)(this.savedY + rect.rect[1]));
                    // The width grows by the rect's width less its x. With a saved width of 50 and
                    // a rect x of 4 and width of 10, the width becomes 56.
                    this.setSize((short)(this.lastX - rect.rect[0] + rect.rect[2]), (short)(this.lastY - rect.rect[1] + rect.rect[3]));
                    this.setPosition2(rect.rect[0], rect.rect[1]);
                    return;
                }
                layoutBox.setOffsetBounds((short)0, (short)0, (short)0, (short)0);
                this.saveState();
                return;
            }
            default: {
                super.onAction(n, b, layoutBox);
            }
        }
    }

    public final void saveState() {
        this.savedX = super.posX;
        this.savedY = super.posY;
        this.lastX = super.width;
        this.lastY = super.height;
    }
}
