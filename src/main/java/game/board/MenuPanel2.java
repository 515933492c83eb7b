/*
 * Shows a clipped row of ten block sprites, each cellSize wide, all hidden at first. setButton
 * shows one sprite. Command 102 hides sprites in pairs from the middle outward and tracks how many
 * pairs are hidden.
 */
package game.board;

import app.engine.Container;
import app.engine.LayoutBox;
import app.engine.ObjectDecoder;

public final class MenuPanel2 extends Container {
    private int cellSize;
    public BlockSprite[] buttons = new BlockSprite[10];
    public Track grid;
    private int filledCount;

    public MenuPanel2(Track track, ObjectDecoder template) {
        this.grid = track;
        this.cellSize = template.getInt(0);

        for (int i = 0; i < 10; i++) {
            this.buttons[i] = new BlockSprite(template);
            this.buttons[i].setParent(this);
            this.buttons[i].setPosition((short) (i * this.cellSize), (short) 0);
            this.buttons[i].updateVisible(false);
        }

        this.setSize((short) (this.cellSize * 10), (short) this.cellSize);
        this.clip = true;
    }

    /**
     * Detaches every sprite and leaves only nulls in the array.
     */
    public final void onUpdate() {
        for (int n = 0; n < this.buttons.length; n++) {
            this.buttons[n].setParent((Container) null);
            this.buttons[n] = null;
        }
    }

    /**
     * When state is true, getLeft() gives the target pair count: at filledCount 0 the first pair
     * hidden is 4 and 5, then 3 and 6. A lower target only resets filledCount and shows nothing
     * again. When state is false, the count is written into cell.bounds[4].
     */
    public final void onAction(int command, boolean state, LayoutBox cell) {
        if (command == 102) {
            if (state) {
                int y = cell.getLeft();

                // hide buttons pairwise, growing outward from the middle
                while (this.filledCount < y) {
                    int srcIdx = 5 - this.filledCount - 1;
                    int destIdx = 5 + this.filledCount;
                    this.buttons[srcIdx].updateVisible(false);
                    this.buttons[destIdx].updateVisible(false);
                    this.filledCount++;
                }
                this.filledCount = y;
            } else {
                cell.bounds[4] = this.filledCount;
            }
        } else {
            super.onAction(command, state, cell);
        }
    }

    /**
     * Sets drawer 7 and rotation 0 before showing the sprite and repainting.
     */
    public final void setButton(int gridIndex, byte blockId) {
        this.buttons[gridIndex].selectDrawer((byte) 7);
        (this.buttons[gridIndex]).rotation = 0;
        this.buttons[gridIndex].updateVisible(true);
        this.repaintArea();
    }
}
