/*
 * Fills four text cells with the current game's score, time, moves and level and sets a header
 * from menu resource 19 each time the screen starts. Unless the result is 3, it sets the right
 * item's flags by whether the score is a high score. Only a high score gets soft key value 91 with
 * text from menu resource 7 and an active left item.
 */
package app.game.screen;

import app.core.CString;
import app.core.TextLayout;

// Screen listing the finished game's figures, with an extra soft key on a high score
public final class ResultScreen extends GameScreen3 {
    private TextLayout headerCell;
    private TextLayout[] cells;
    
    public ResultScreen(byte type) {
        super(((byte)19));
        this.cells = new TextLayout[5];
        for(int i = 0; i < this.cells.length; ++i) this.cells[i] = null;
    }

    /**
     * References are dropped before the superclass release.
     */
    public final void release() {
        this.headerCell = null;
        for(int i = 0; i < this.cells.length; ++i) this.cells[i] = null;
        super.release();
    }

    public final boolean handleKey(int key) {
        if(super.handleKey(key)) return true;
        return false;
    }

    /**
     * Fetches the header and the first four cells after the superclass has initialized.
     */
    public final void initialize() {
        super.initialize();
        this.headerCell = (TextLayout)this.resources.getSlot(-1);
        int i;
        for(i = 0; i < 4; ++i) this.cells[i] = (TextLayout)this.resources.getSlot(-1);
    }

    public final void start() {
        super.start();
        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();
        // Relies on initialize having run, since the cells are dereferenced here.
        this.cells[0].setText(new CString(game.getScore()));
        this.cells[1].setText(new CString(game.getTime()));
        this.cells[2].setText(new CString(game.getMoves()));
        this.cells[3].setText(new CString(game.getLevel()));
        CString header = (CString)GameScreen2.getInstance().getMenuVisible(((byte)19)).getSlot(9);
        this.headerCell.setText(header);
        int softKeyValue = 0;
        boolean highScore = false;
        // Stays empty with value 0 when there is no high score, so setSoftKey always receives a
        // string.
        CString softKeyText = new CString();
        // A result of 3 leaves the right item's flags as they were; the left item is still
        // deactivated below.
        if(game.getResult() != 3) {
            if(screen.isHighScore()) {
                softKeyValue = 91;
                highScore = true;
                softKeyText.append((CString)GameScreen2.getInstance().getMenuVisible(((byte)7)).getSlot(9));
                this.rightItem.flags = ((short)126);
            }
            else {
                this.rightItem.flags = ((short)2);
            }
        }

        this.leftItem.setActive(highScore);
        this.setSoftKey(5, softKeyText, softKeyValue);
    }
}
