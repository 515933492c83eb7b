/*
 * Before the standard page setup, moves the menu's selection back to item 0. Type 20 also clears
 * the paused state and aligns the list's scroll.
 */
package game.board;

import app.engine.ListMenu;
import app.engine.SelectionMenu;

public final class MenuScreen extends GameScreen2
{

    public MenuScreen(byte type)
    {
        super(type);
    }

    public final void setupPage()
    {
        final TetrisGame tetrisGame = TetrisGame.getInstance();
        SelectionMenu m = (SelectionMenu) target;
        int i = 0;
        m.select(i, false);
        if (type == 20)
        {
            tetrisGame.resetPaused();
            ((ListMenu) target).alignScroll();
        }
        super.setupPage();
    }
}
