package app.loop;

import javax.microedition.lcdui.Graphics;

import app.audio.SoundPlayer;
import app.graphics.Sprites;

/**
 * The front-end menu. The canvas shows it as screen 1, where back returns to the main menu, and
 * opens its menus over the in-game pause menu (SimsCanvas.setMenu), where back closes them.
 * Menus, by id:
 * <ul>
 * <li>5, main menu: layout 26 (after the in-game screen's), a header (type 30) above the list of
 * type 27 argument 0. Its rows carry the texts of the pause menu's commands: continue (with a
 * saved household), new game, options (67), achievements (61), help (60), about (70), quit (42).
 * <li>6, options: layout 27, a header above the list of type 27 argument 1; sound, hints and free
 * will, each with its state; confirm switches the focused one.
 * <li>3, achievements: layout 3 through MenuBase.paintScrollArrows (list type 27 argument 2);
 * leaving marks all achievements seen.
 * <li>1 help, 20 about, 21 end: a title and a text in layout 2 (updateRightValue). Confirming the
 * end, which quit and the trial limit open, ends the game.
 * </ul>
 */
final class MenuScreen extends MenuBase {
    static final int HELP = 1;
    static final int ACHIEVEMENTS = 3;
    static final int MAIN = 5;
    static final int OPTIONS = 6;
    static final int ABOUT = 20;
    static final int END = 21;
    private static final short TEXT_QUIT = 42;
    private static final short TEXT_HELP_ROW = 60;
    private static final short TEXT_ACHIEVEMENTS_ROW = 61;
    private static final short TEXT_OPTIONS_ROW = 67;
    private static final short TEXT_ABOUT_ROW = 70;
    private static final int ROW = 27;
    /** Height of the header paintHeader draws. */
    private static final int HEADER = 44;
    private static final short[] OPTION_ROWS = {SimsCanvas.TEXT_SOUND, SimsCanvas.TEXT_HINTS, SimsCanvas.TEXT_FREE_WILL};
    /**
     * Seven slots, one per possible main-menu row. The rows shift when continue is left out, so a
     * row is chosen by the text it holds, never by its index.
     */
    private final short[] rows = new short[7];
    private int rowCount;
    private int menu = -1;
    /** The menu back returns to, -1 over the game. */
    private int root = -1;

    MenuScreen(SimsCanvas screen) {
        super(screen);
    }

    /**
     * index is unused: opening the front end always shows the main menu and makes it the root, so
     * back from a submenu returns to it.
     */
    public void setFocused(int index) {
        this.layout();
        this.root = MAIN;
        this.setMenu(MAIN);
    }

    /**
     * Builds the menu shown again, so its rows (continue only with a saved household) and its soft
     * keys match the state now; with no menu shown nothing happens.
     */
    public void refresh() {
        if (this.menu != -1) {
            this.setMenu(this.menu);
        }
    }

    public void reset() {
        // With root -1, menus opened later through SimsCanvas.setMenu close on back instead of
        // returning to the main menu.
        this.root = -1;
        this.menu = -1;
    }

    public void paint(Graphics g) {
        SimsCanvas canvas = this.screen;
        Sprites.setColor(g, 76);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        this.paintMenu(g);
        // The soft-key bar is drawn last, over the bottom of the menu.
        canvas.drawBackdrop(g);
    }

    public void pointerPressed(int x, int y) {
    }

    public void handleKey(int elapsed) {
        this.screen.advanceScroll(elapsed);
        this.updateArrows(elapsed);
    }

    int getMenu() {
        return this.menu;
    }

    void setMenu(int menu) {
        SimsCanvas canvas = this.screen;
        this.menu = menu;
        switch (menu) {
            case MAIN: {
                short[] rows = this.rows;
                int n = 0;
                // hasProfile reads the record store each time the main menu is built, so continue
                // appears as soon as a household has been saved.
                if (canvas.hasProfile()) {
                    rows[n++] = SimsCanvas.TEXT_CONTINUE;
                }
                rows[n++] = SimsCanvas.TEXT_NEW_GAME;
                rows[n++] = TEXT_OPTIONS_ROW;
                rows[n++] = TEXT_ACHIEVEMENTS_ROW;
                rows[n++] = TEXT_HELP_ROW;
                rows[n++] = TEXT_ABOUT_ROW;
                rows[n++] = TEXT_QUIT;
                this.rowCount = n;
                // ROW is also the pixel height of each row in paintListContent.
                this.setItems(n, ROW, 0);
                // The right soft key gets no back command, since the main menu is the root; the ok
                // key carries 16.
                canvas.setSoftKeys(0, 16);
                break;
            }
            case OPTIONS:
                this.setItems(OPTION_ROWS.length, ROW, 0);
                canvas.setSoftKeys(4, 16);
                break;
            case ACHIEVEMENTS:
                this.resetList();
                canvas.setSoftKeys(4, 0);
                break;
            case HELP:
                this.updateRightValue(SimsCanvas.TEXT_HELP, TEXT_HELP_ROW);
                canvas.setSoftKeys(4, 0);
                break;
            case ABOUT:
                this.updateRightValue(SimsCanvas.TEXT_ABOUT, TEXT_ABOUT_ROW);
                canvas.setSoftKeys(4, 0);
                break;
            case END:
                this.updateRightValue(SimsCanvas.TEXT_END, TEXT_QUIT);
                canvas.setSoftKeys(0, 16);
                break;
            default:
                break;
        }
    }

    void paintMenu(Graphics g) {
        switch (this.menu) {
            case MAIN:
            case OPTIONS:
                this.paintFrame(g, this.menu == MAIN ? 26 : 27);
                break;
            case ACHIEVEMENTS:
                this.paintScrollArrows(g, this.screen.getWidth());
                break;
            case HELP:
            case ABOUT:
            case END:
                this.paintRightPanel(g);
                break;
            default:
                break;
        }
    }

    void handleKeys(int keys, int pressed) {
        SimsCanvas canvas = this.screen;
        switch (this.menu) {
            case MAIN:
                this.moveSelection(keys, pressed);
                // 4128 is FIRE (0x1000) with digit 5 (0x20) in the canvas's key bits; 16 is the
                // command the ok soft key was given.
                if (this.isKeyHeld(keys, pressed, 4128, 16)) {
                    this.choose(this.rows[this.getSelected()]);
                }
                break;
            case OPTIONS:
                this.moveSelection(keys, pressed);
                if (this.isKeyHeld(keys, pressed, 4128, 16)) {
                    // The cases follow OPTION_ROWS: 0 sound, 1 hints, anything else free will.
                    switch (this.getSelected()) {
                        case 0: {
                            SoundPlayer sound = canvas.getSoundPlayer();
                            // Takes effect at once, but is written to the store only when the
                            // options are left.
                            sound.setEnabled(!sound.isEnabled());
                            break;
                        }
                        case 1:
                            canvas.hintsOn = !canvas.hintsOn;
                            break;
                        default:
                            canvas.autoPlay = !canvas.autoPlay;
                            break;
                    }
                } else if (this.isKeyHeld(keys, pressed, 0, 4)) {
                    canvas.saveSettings();
                    this.back();
                }
                break;
            case ACHIEVEMENTS:
                this.moveSelection(keys, pressed);
                if (this.isKeyHeld(keys, pressed, 0, 4)) {
                    // Every achievement gained so far becomes seen and is stored before leaving.
                    canvas.seen = canvas.achieved;
                    canvas.saveSettings();
                    this.back();
                }
                break;
            case HELP:
            case ABOUT:
                this.handleScroll(keys);
                if (this.isKeyHeld(keys, pressed, 0, 4)) {
                    this.back();
                }
                break;
            case END:
                this.handleScroll(keys);
                if (this.isKeyHeld(keys, pressed, 4128, 16)) {
                    canvas.stop();
                }
                break;
            default:
                break;
        }
    }

    private void choose(short row) {
        SimsCanvas canvas = this.screen;
        switch (row) {
            case SimsCanvas.TEXT_CONTINUE:
                // When the profile can't be read, the main menu stays and nothing changes.
                if (canvas.loadProfile()) {
                    canvas.setPendingScreen(2, -1);
                }
                break;
            case SimsCanvas.TEXT_NEW_GAME:
                // The model is replaced now; the house screen takes over on the next tick.
                canvas.newGame();
                canvas.setPendingScreen(2, -1);
                break;
            case TEXT_OPTIONS_ROW:
                this.setMenu(OPTIONS);
                break;
            case TEXT_ACHIEVEMENTS_ROW:
                this.setMenu(ACHIEVEMENTS);
                break;
            case TEXT_HELP_ROW:
                this.setMenu(HELP);
                break;
            case TEXT_ABOUT_ROW:
                this.setMenu(ABOUT);
                break;
            default:
                // Quit falls here and opens the end page; confirming that page stops the canvas.
                this.setMenu(END);
                break;
        }
    }

    /**
     * Over the game the pause menu's soft keys come back.
     */
    private void back() {
        // root -1 means the menus were opened over the pause menu. Closing them leaves no
        // front-end menu (getMenuState -1) and gives back the pause menu's soft keys.
        if (this.root != -1) {
            this.setMenu(this.root);
        } else {
            this.menu = -1;
            this.screen.setSoftKeys(4, 16);
        }
    }

    /**
     * The main menu's rows, one button each.
     */
    public void paintListContent(Graphics g, int x, int y, int width, int height) {
        int rowY = y;
        // Draws from the first row scrolled into view until the rows or the area run out; a row
        // that starts inside the area is drawn whole.
        for (int i = this.getScrollTop(); i < this.rowCount && rowY < y + height; ++i) {
            this.paintIconSlot(g, x + 4, rowY + 2, width - 8, ROW - 4, i == this.getSelected(), this.rows[i]);
            rowY += ROW;
        }
    }

    /**
     * The options' rows: each setting's name and state.
     */
    public void paintAltListContent(Graphics g, int x, int y, int width, int height) {
        SimsCanvas canvas = this.screen;
        int rowY = y;
        for (int i = this.getScrollTop(); i < OPTION_ROWS.length && rowY < y + height; ++i) {
            short row = OPTION_ROWS[i];
            this.paintImageBox(g, x + 4, rowY + 2, width - 8, ROW - 4, i == this.getSelected(),
                    canvas.nextTextBuffer().append(canvas.textFor(row)).appendString(" ").append(canvas.textFor(canvas.getMenuLabelState(row))));
            rowY += ROW;
        }
    }

    /**
     * The header at the top of the main menu and the options: title and subtitle.
     */
    public int paintCompact(Graphics g, int x, int y, int width) {
        // With no Graphics this only measures; the header is HEADER pixels high either way.
        if (g != null) {
            this.paintHeader(g, x, width, SimsCanvas.TEXT_TITLE, this.menu == OPTIONS ? TEXT_OPTIONS_ROW : SimsCanvas.TEXT_SUBTITLE);
        }
        return HEADER;
    }
}
