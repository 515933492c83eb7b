/*
 * Scrambles a paragraph's text for a set time, then restores it. The constructor saves the
 * paragraph's current measurer, position and text, installs the measurer passed in, and caps the
 * scrambled width. Each time 50 ms build up, dropBy calls TetrisGame.scrambleText on a buffer,
 * resizes the paragraph and shows the result, centring it when alignment is 1. When remaining runs
 * out, onEvent puts the saved state back once and marks the timer done.
 */
package game.board;

import app.engine.EventHandler;
import app.engine.MathUtil;
import app.engine.NullTermString;
import app.engine.ParagraphBreaker;
import app.engine.TextMeasurer;
import app.engine.Widget;

public final class Timer extends EventHandler
{

    private ParagraphBreaker paragraph;
    private NullTermString text;
    private TextMeasurer measurer;
    private NullTermString buffer;
    private int remaining;
    private int accum;
    private boolean done;
    private short startX;
    private short targetWidth;
    private short maxWidth;

    public Timer(ParagraphBreaker paragraph, TextMeasurer measurer, int duration)
    {
        super();
        this.accum = 0;
        done = false;
        remaining = duration;
        text = new NullTermString(paragraph.text);
        buffer = new NullTermString(text);
        this.paragraph = paragraph;
        // The field keeps the paragraph's original measurer. The measurer argument is installed a
        // few lines below, because the parameter shadows the field there.
        this.measurer = this.paragraph.run;
        this.startX = paragraph.posX;
        this.targetWidth = paragraph.width;
        // Width cap: the text's measured width plus 27, but no more than the target width minus 9.
        // For example, a target of 100 and text measuring 50 give 77.
        int limit = targetWidth - 9;
        int width = this.measurer.measure(text) + 27;
        if (width > limit)
        {
            width = limit;
        }
        maxWidth = (short)width;
        this.paragraph.setRun(measurer);
        // An immediate first scramble, so the text changes before any event arrives.
        dropBy((short)(MathUtil.nextRandom(true) % 33));
    }

    public final void onEvent(int key, int delta)
    {
        if (!done)
        {
            remaining -= delta;
            if (remaining <= 0)
            {
                // restore the original measurer, position and text
                paragraph.setRun(measurer);
                paragraph.setPosition(startX, ((Widget) paragraph).posY);
                paragraph.setText(text);
                short width = (short) paragraph.run.measure(paragraph.text);
                if (targetWidth < width)
                {
                    // The restored width never shrinks below the width the paragraph had at the
                    // start.
                    targetWidth = width;
                }
                paragraph.setSize(targetWidth, paragraph.height);
                done = true;
                buffer = null;
                return;
            }
            accum += delta;
            if (accum >= 50)
            {
                // Only 50 is subtracted per event, so a delta of 120 leaves 70 and scrambles again
                // on the next event.
                dropBy(delta);
                accum -= 50;
            }
        }
    }

    private void dropBy(int amount)
    {
        TetrisGame.scrambleText(buffer, paragraph.text, amount, measurer, maxWidth);
        // The result is measured with the measurer now installed on the paragraph, while
        // scrambleText is given the saved original.
        short width = (short) paragraph.run.measure(buffer);
        if (paragraph.alignment == 1)
        {
            short x = (short)(((Widget) paragraph).posX + (paragraph.width - width) / 2);
            paragraph.setPosition(x, ((Widget) paragraph).posY);
        }
        paragraph.setSize(width, paragraph.height);
        paragraph.setText(new NullTermString(buffer));
    }
}
