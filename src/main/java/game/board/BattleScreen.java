/*
 * Fills a two-sided page from a shared store of indexed values, where the constructors record
 * which store keys and plain values to use. setupPage must run after the store holds entries 5 and
 * 9 to 16, plus every key kept in the fields. It writes the header texts, selects a menu row, sets
 * two checkbox orders and, when the bonus is shown, centres two board labels between their
 * checkboxes. playIntro then pushes the two slot values.
 */
package game.board;

import app.engine.ByteUtil;
import app.engine.Checkbox;
import app.engine.ListMenu;
import app.engine.NullTermString;
import app.engine.ParagraphBreaker;
import app.engine.SelectionMenu;

public final class BattleScreen extends GameScreen2 {
    private int playerIconId;
    private int opponentIconId;
    private int leftSlotId;
    private int leftSlotValue;
    private int rightSlotId;
    public int rightSlotValue;
    private int rowIndex;
    private boolean showBonus;
    private int leftBoardId;
    private int rightBoardId;
    private int colorA;
    private int colorB;
    private NullTermString leftDeck;
    private NullTermString rightDeck;

    /**
     * Delegates with page byte 25 and board label keys 23 and 24, through the chain of narrower
     * constructors.
     */
    public BattleScreen(final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b2, final int n7, final int n8, final int n9) { this((byte)25, n, n2, n3, n4, n5, n6, b2, n7, n8, n9, 23); }

    private BattleScreen(final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b2, final int n7, final int n8, final int n9, final int n10) { this(b, n, n2, n3, n4, n5, n6, b2, n7, n8, n9, 23, 24); }

    private BattleScreen(final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b2, final int n7, final int n8, final int n9, final int n10, final int n11) { this(b, n, n2, n3, n4, n5, n6, b2, n7, n8, n9, n10, 24, false); }

    public BattleScreen(final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b2, final int n7, final int n8, final int n9, final int n10, final int n11, final boolean b3) { this(b, n, n2, n3, n4, n5, n6, b2, n7, n8, n9, n10, n11, b3, 0); }

    /**
     * The ids are keys into the store read by setupPage and playIntro. Both decks start empty, so
     * setupPage falls back to the store texts at playerIconId and opponentIconId.
     */
    private BattleScreen(final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b2, final int n7, final int n8, final int n9, final int n10, final int n11, final boolean b3, final int n12) {
        super(b);
        this.playerIconId = n;
        this.opponentIconId = n2;
        this.leftSlotId = n3;
        this.leftSlotValue = n4;
        this.rightSlotId = n5;
        this.rightSlotValue = n6;
        this.showBonus = b2;
        this.colorA = n7;
        this.colorB = n8;
        this.rowIndex = n9;
        this.leftBoardId = n10;
        this.rightBoardId = n11;
        this.leftDeck = new NullTermString();
        this.rightDeck = new NullTermString();
        super.ready = true;
    }

    @Override
    public final void release() { super.release(); }
    /**
     * Texts are set before sizing and alignment because the height of the right block depends on
     * its line count. The base setupPage runs last so it sees the configured widgets.
     */
    public final void setupPage() {
        final ParagraphBreaker paragraphBreaker = (ParagraphBreaker)this.store.getValue(5);
        // A non-empty left deck is copied, upper-cased and wrapped to the breaker's width. Working
        // on the copy leaves the deck text unchanged.
        if (ByteUtil.length(this.leftDeck.bytes) > 0) {
            final NullTermString nullTermString = new NullTermString();
            nullTermString.append(this.leftDeck);
            TetrisGame.toUpperCaseBytes(nullTermString);
            TetrisGame.initLabelText(nullTermString, paragraphBreaker.width, paragraphBreaker.run);
            paragraphBreaker.setText(nullTermString);
        } else {
            paragraphBreaker.setText(new NullTermString((NullTermString)this.store.getValue(this.playerIconId)));
        }
        final ParagraphBreaker paragraphBreaker2 = (ParagraphBreaker)this.store.getValue(10);
        if (ByteUtil.length(this.rightDeck.bytes) > 0) {
            final NullTermString nullTermString2 = new NullTermString(this.rightDeck);
            TetrisGame.toUpperCaseBytes(nullTermString2);
            paragraphBreaker2.setText(nullTermString2);
        } else {
            paragraphBreaker2.setText(new NullTermString((NullTermString)this.store.getValue(this.opponentIconId)));
        }
        ((SelectionMenu)super.target).select(this.rowIndex, false);
        // Each wrapped line gets 19 units of height, so a three-line text is 57 tall.
        paragraphBreaker2.setSize(paragraphBreaker2.width, (short)(19 * paragraphBreaker2.lineCount));
        ((ListMenu)this.store.getValue(9)).alignScroll();
        // showBonus toggles the target and decides whether the board labels below are laid out.
        super.target.updateVisible(this.showBonus);
        ((Checkbox)this.store.getValue(11)).order = (byte)this.colorA;
        ((Checkbox)this.store.getValue(12)).order = (byte)this.colorB;
        if (this.showBonus) {
            final ParagraphBreaker paragraphBreaker3 = (ParagraphBreaker)this.store.getValue(13);
            // Both widths are measured with the run of breaker 13, even for the text placed in
            // breaker 14.
            final int measure = paragraphBreaker3.run.measure((NullTermString)this.store.getValue(this.leftBoardId));
            paragraphBreaker3.setText(new NullTermString((NullTermString)this.store.getValue(this.leftBoardId)));
            final ParagraphBreaker paragraphBreaker4 = (ParagraphBreaker)this.store.getValue(14);
            final int measure2 = paragraphBreaker3.run.measure((NullTermString)this.store.getValue(this.rightBoardId));
            paragraphBreaker4.setText(new NullTermString((NullTermString)this.store.getValue(this.rightBoardId)));
            // The wider label sets the layout. With widths 120 and 90, n is 120, checkbox 16 goes
            // to x = (200-120)/2-7+2 = 35, and checkbox 15 goes to 35+120+7-4 = 158.
            final int n = (measure2 > measure) ? measure2 : measure;
            final int n2 = (200 - n) / 2 - 7 + 2;
            final Checkbox checkbox = (Checkbox)this.store.getValue(16);
            checkbox.setPosition((short)n2, checkbox.posY);
            final int n3 = n2 + n + 7 - 4;
            final Checkbox checkbox2 = (Checkbox)this.store.getValue(15);
            checkbox2.setPosition((short)n3, checkbox2.posY);
        }
        super.setupPage();
    }

    /**
     * Slot 0 gets the store text at leftSlotId with leftSlotValue, and slot 1 gets the right pair.
     */
    public final void playIntro() {
        final NullTermString leftText = (NullTermString)this.store.getValue(this.leftSlotId);
        this.setSlot(0, leftText, this.leftSlotValue);
        final NullTermString rightText = (NullTermString)this.store.getValue(this.rightSlotId);
        this.setSlot(1, rightText, this.rightSlotValue);
    }

    @Override
    public final void onEvent(final int n, final int n2) { super.onEvent(n, n2); }
}
