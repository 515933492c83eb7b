/*
 * Shows a help screen that runs alongside a Sequencer taken from store slot 1. loadState hides the
 * next-piece panel and plays sound 16, and the first onEvent calls made while loading attach the
 * sequencer to the canvas timeline. The screen closes itself with command 3 once the sequencer
 * passes position 13700. A soft-key press closes it only after position 7200. release detaches the
 * sequencer and shows the next-piece panel again.
 */
package game.board;

import app.engine.MainCanvas;
import app.engine.Sequencer;

public final class HelpScreen extends GameScreen2
{
    private Sequencer sequencer;

    public HelpScreen(byte type)
    {
        // The superclass always receives type 3, whatever type is passed in.
        super((byte)3);
    }

    public final void loadState()
    {
        super.loadState();
        final TetrisGame instance = TetrisGame.getInstance();
        instance.setNextPanelVisible(false);
        this.sequencer = (Sequencer) this.store.getValue(1);
        TetrisGame.getInstance().getTicker().playSound((byte)16);
    }

    public final void release()
    {
        if (this.sequencer != null)
        {
            Sequencer sequencer = this.sequencer;
            final Sequencer ticker = MainCanvas.gameController.canvasState.timeline;
            ticker.removeChild(sequencer);
        }
        TetrisGame.getInstance().setNextPanelVisible(true);
        super.release();
    }

    public final void onEvent(int key, int delta)
    {
        if (this.isLoading())
        {
            final Sequencer sequencer = this.sequencer;
            final Sequencer ticker = MainCanvas.gameController.canvasState.timeline;
            ticker.addChild(sequencer);
        }
        // State 6 skips the automatic close. The sequencer is reset before command 3, so it does
        // not trigger this branch again.
        if (this.state != 6 && this.sequencer != null && !this.sequencer.isFinished() && this.sequencer.position >= 13700)
        {
            this.sequencer.reset();
            this.onCommand(3);
            return;
        }
        super.onEvent(key, delta);
    }

    public final boolean handleSoftKey(final int key, final boolean pressed)
    {
        // Every press is consumed, even one too early to close the screen. Releases go to the
        // superclass.
        if (pressed)
        {
            if (this.sequencer != null && this.sequencer.position >= 7200)
            {
                this.onCommand(3);
            }
            return true;
        }
        return super.handleSoftKey(key, pressed);
    }

    public final boolean usesLayer()
    {
        return false;
    }
}
