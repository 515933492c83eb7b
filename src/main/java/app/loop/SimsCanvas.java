package app.loop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import app.audio.CompactString;
import app.audio.SoundPlayer;
import app.graphics.ImageLoader;
import app.graphics.SceneRenderer;
import app.graphics.Sprites;
import shell.DemoShell;

/**
 * The canvas of the first demo. It shows one screen at a time, the front-end menu (screen 1,
 * {@link MenuScreen}) or the house (screen 2, {@link GameScreen}), and runs it from a
 * {@link FrameTask} timer: keys and soft keys in, one update, one repaint. It also holds what the
 * screens share: the model ({@link Campaign}, {@link PeopleView}), the text table and text drawing,
 * the fades, the sound player, the image groups of the flag bits, and the settings and profile
 * record stores.
 * <p>
 * Keys are bits: digit n is bit n, * 0x400, # 0x800, FIRE 0x1000, UP 0x2000, DOWN 0x4000, LEFT
 * 0x8000, RIGHT 0x10000. A soft key carries the command bits setSoftKeys gave it (left soft key
 * the second, positive one, right soft key the first); its label is text SOFT_KEY_TEXT plus the
 * number of the command's lowest bit.
 * <p>
 * Resources, read from PathTable through the ImageLoader, big-endian as DataInputStream reads them:
 * <ul>
 * <li>31, the text table: short count, then count strings, each as DataInputStream.readUTF reads
 * it (short byte length, then the bytes; characters up to 255). The string at index n is text n.
 * "\0" in a text is replaced by the argument of setStringRegText and setRegister.
 * <li>0, the short lists: short count, then for each list id from 0 a short length and that many
 * shorts. Lists 0 to 63 are the layouts MenuBase paints, (type, argument) pairs; list 64 + n holds
 * the image resources (PathTable indices) of flag bit n.
 * </ul>
 * Texts of the canvas and the front-end menu: 900 loading, 901 and 902 the menu header's title
 * and subtitle, 903 continue, 904 new game, 905 to 907 sound, hints and free will, 908 on, 909
 * off, 910 to 912 the help, about and end pages; 920 + n labels command bit n of a soft key.
 * Record stores, one record each: "houseSettings" holds boolean hints on, boolean free will on,
 * long hints seen (bit n for hint n), long achievements, long achievements seen (bit n for entry
 * n), boolean sound on; "houseProfile" holds the household, Campaign.save then PeopleView.save.
 * The sound starts as the launcher's choice, until the options have stored their own.
 */
public final class SimsCanvas extends Canvas {
    /**
     * The trial limit: model minutes of play after 14:00 (840), once the model time passes them
     * the in-game screen ends the demo (menu 21).
     */
    public static int frameInterval = 1440;
    /**
     * Milliseconds between timer ticks, about 20 frames a second.
     */
    private static final int TICK = 50;
    private static final int LISTS = 0;
    private static final int TEXTS = 31;
    private static final int FLAG_LISTS = 64;
    private static final int MODULATE = 66;
    private static final String SETTINGS = "houseSettings";
    private static final String PROFILE = "houseProfile";
    static final short TEXT_LOADING = 900;
    static final short TEXT_TITLE = 901;
    static final short TEXT_SUBTITLE = 902;
    static final short TEXT_CONTINUE = 903;
    static final short TEXT_NEW_GAME = 904;
    static final short TEXT_SOUND = 905;
    static final short TEXT_HINTS = 906;
    static final short TEXT_FREE_WILL = 907;
    static final short TEXT_ON = 908;
    static final short TEXT_OFF = 909;
    static final short TEXT_HELP = 910;
    static final short TEXT_ABOUT = 911;
    static final short TEXT_END = 912;
    private static final int SOFT_KEY_TEXT = 920;
    private static final int[] NO_COLOURS = new int[0];
    private static SimsCanvas instance;

    /** The host screen of the shell; FrameTask ends it once the canvas stops running. */
    final app.ui.GameScreen platform;
    public boolean cheatOn;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean painting;
    /**
     * Made with the canvas, well before startTimer: the phone's timer thread starts waiting as the
     * timer is made and can miss a task scheduled at once, and then never runs it.
     */
    private final Timer timer = new Timer();
    private final ImageLoader loader = new ImageLoader();
    private final SoundPlayer soundPlayer = new SoundPlayer();
    private final Random random = new Random();
    private SceneRenderer renderer;
    private Campaign campaign;
    private PeopleView people;
    private MenuScreen menuScreen;
    private GameScreen listScreen;
    private MenuBase current;
    private int pendingScreen;
    private int pendingArg;
    private int currentIndex;
    private int hoverIndex = -1;
    private BattleUnit unit;
    private int keyBits;
    private int keyPresses;
    private int softKey;
    private int leftSoftKey;
    private int rightSoftKey;
    /** 255 shows the screen, 0 is black; fadeDir is the direction of a running fade. */
    private int fadeLevel = 255;
    private int fadeDir;
    private int fadeStep = 3;
    private int bannerTime;
    private int flagCursor;
    boolean hintsOn = true;
    boolean autoPlay = true;
    private long hintBits;
    long achieved;
    long seen;
    private String[] texts;
    private CompactString[] textCache;
    private short[][] lists;
    private final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };
    private Graphics graphics;
    /** Text buffers are reused in turn, so a buffer stays valid for the next 15 taken. */
    private final CompactString[] buffers = new CompactString[16];
    private int bufferIndex;
    private CompactString buffer;
    /** Texts -1 to -12. */
    private final CompactString[] stringSlots = new CompactString[12];
    private Vector wrapped = new Vector();
    /** drawTextBox keeps each slot's lines until its text, font or width changes. */
    private final Vector[] boxLines = new Vector[20];
    private final CompactString[] boxTexts = new CompactString[20];
    private final int[] boxKeys = new int[20];
    private int scrollTime;
    private final CompactString[] scrollTexts = new CompactString[2];
    private final int[] scrollStarts = new int[2];

    private SimsCanvas(app.ui.GameScreen host) {
        this.platform = host;
        this.soundPlayer.setSource(this.loader);
        // loadSettings replaces this with the stored choice when a settings record exists.
        this.soundPlayer.setEnabled(DemoShell.sound.isEnabled());
    }

    public static void init(app.ui.GameScreen host) {
        SimsCanvas.instance = new SimsCanvas(host);
    }

    public static SimsCanvas getInstance() {
        return SimsCanvas.instance;
    }

    /**
     * Makes both screens and opens the front-end menu; the settings are read first.
     */
    public void initMenus() {
        // Settings are read before the menu is built, so the options show the stored states.
        this.loadSettings();
        this.menuScreen = new MenuScreen(this);
        this.listScreen = new GameScreen(this);
        this.current = this.menuScreen;
        // -1 is ignored; the main menu opens as the root.
        this.menuScreen.setFocused(-1);
    }

    public void startTimer() {
        this.running = true;
        // The first tick runs at once, then one every TICK ms. Timer.schedule with a period keeps
        // a fixed delay, so a late tick delays the ones after it.
        this.timer.schedule(new FrameTask(this), 0, TICK);
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * The screen gets its refresh, which brings up the in-game pause menu.
     */
    public void pauseGame() {
        // Set before refresh, so the screen rebuilding its menus already sees the pause.
        this.paused = true;
        this.soundPlayer.stop();
        if (this.current != null) {
            this.current.refresh();
        }
    }

    public void resumeGame() {
        this.paused = false;
    }

    /**
     * Stops the timer and resets the shown screen, once the host ends the game.
     */
    public void resetGame() {
        this.running = false;
        // A cancelled Timer takes no new tasks, so startTimer after this throws
        // IllegalStateException.
        this.timer.cancel();
        if (this.current != null) {
            this.current.reset();
        }
        this.soundPlayer.stop();
    }

    /**
     * Ends the game: FrameTask hands back to the host on its next tick.
     */
    void stop() {
        this.running = false;
    }

    static boolean isRunning(SimsCanvas canvas) {
        return canvas.running;
    }

    static boolean isPausedStatic(SimsCanvas canvas) {
        return canvas.paused;
    }

    static boolean isPaintingStatic(SimsCanvas canvas) {
        return canvas.painting;
    }

    static void setPaintingStatic(SimsCanvas canvas, boolean painting) {
        canvas.painting = painting;
    }

    /**
     * One tick: a pending screen change (the old screen's reset still sees it pending), then keys
     * pressed since the last tick or still held, the screen's update, and the fade.
     */
    void updateInput(int elapsed) {
        if (this.pendingScreen != 0) {
            // The reset happens while pendingScreen is still set, as the method comment says.
            this.current.reset();
            // Any value but 2 selects the front-end menu.
            this.current = this.pendingScreen == 2 ? (MenuBase)this.listScreen : this.menuScreen;
            // Cleared before setFocused, so a screen that asks for another change there keeps that
            // request for the next tick.
            this.pendingScreen = 0;
            this.current.setFocused(this.pendingArg);
        }
        // Held keys plus those pressed since the last tick, so a key pressed and released within
        // one tick still counts once.
        int keys = this.keyBits | this.keyPresses;
        int soft = this.softKey;
        // Presses and the soft key are taken once. A handler that calls clearKeyBits also drops a
        // held key, so that key won't fire again until pressed anew.
        this.keyPresses = 0;
        this.softKey = 0;
        if (this.current == this.listScreen) {
            this.listScreen.handleKeys(keys, soft);
        } else {
            this.menuScreen.handleKeys(keys, soft);
        }
        this.current.handleKey(elapsed);
        if (this.fadeDir != 0) {
            // fadeStep levels per 10 ms: step 3 over a 50 ms tick moves 15 levels, so a full fade
            // takes 17 ticks. The level is held to 0..255, and the fade stops at either end.
            this.fadeLevel = Math.max(0, Math.min(255, this.fadeLevel + this.fadeDir * this.fadeStep * elapsed / 10));
            if (this.fadeLevel == 0 || this.fadeLevel == 255) {
                this.fadeDir = 0;
            }
        }
    }

    protected void paint(Graphics g) {
        this.graphics = g;
        if (this.current != null) {
            this.current.paint(g);
            if (this.fadeLevel < 255) {
                // Level 128 gives 0xFF808080. Multiplied in with MODULATE, that shows the screen
                // at half brightness.
                this.drawFadeBox(g, MODULATE, 0xFF000000 | this.fadeLevel * 0x010101, 0, 0, this.getWidth(), this.getHeight());
            }
        }
        // Cleared after every paint, also when no screen is shown.
        this.painting = false;
    }

    protected void keyPressed(int keyCode) {
        // -6 and -7 are taken as the left and right soft keys. They carry commands rather than key
        // bits, and their releases are ignored.
        if (keyCode == -6) {
            this.softKey = this.leftSoftKey;
        } else if (keyCode == -7) {
            this.softKey = this.rightSoftKey;
        } else {
            // Unmapped keys give 0 and change nothing.
            int bit = this.keyBit(keyCode);
            this.keyBits |= bit;
            this.keyPresses |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            this.keyBits &= ~this.keyBit(keyCode);
        }
    }

    /**
     * A repaint asked for while the canvas was not shown never paints, so the frame it left
     * pending is given up here and the timer goes on.
     */
    protected void showNotify() {
        this.painting = false;
    }

    protected void pointerPressed(int x, int y) {
        if (this.current != null) {
            this.current.pointerPressed(x, y);
        }
    }

    private int keyBit(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digit 5 gives 0x20.
            return 1 << keyCode - Canvas.KEY_NUM0;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 0x400;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 0x800;
        }
        // Digits, * and # are matched first, so they keep their own bits even where the phone also
        // gives them a game action.
        switch (this.getGameAction(keyCode)) {
            case Canvas.FIRE:
                return 0x1000;
            case Canvas.UP:
                return 0x2000;
            case Canvas.DOWN:
                return 0x4000;
            case Canvas.LEFT:
                return 0x8000;
            case Canvas.RIGHT:
                return 0x10000;
            default:
                return 0;
        }
    }

    void clearSoftKey() {
        this.softKey = 0;
    }

    void clearKeyBits(int bits) {
        this.keyBits &= ~bits;
        this.keyPresses &= ~bits;
    }

    void resetKeyState() {
        this.keyBits = 0;
        this.keyPresses = 0;
    }

    /**
     * back goes to the right soft key, ok to the left one; 0 leaves a key without a command.
     */
    void setSoftKeys(int back, int ok) {
        this.rightSoftKey = back;
        this.leftSoftKey = ok;
    }

    int getLeftSoftKey() {
        return this.leftSoftKey;
    }

    int getRightSoftKey() {
        return this.rightSoftKey;
    }

    MenuScreen getMenuScreen() {
        return this.menuScreen;
    }

    GameScreen getListScreen() {
        return this.listScreen;
    }

    /**
     * The front-end menu shown, also over the in-game pause menu; -1 when none is.
     */
    int getMenuState() {
        return this.menuScreen.getMenu();
    }

    void drawMenu(Graphics g) {
        this.menuScreen.paintMenu(g);
    }

    void handleMenuKeys(int keys, int pressed) {
        this.menuScreen.handleKeys(keys, pressed);
    }

    void setMenu(int menu) {
        this.menuScreen.setMenu(menu);
    }

    /**
     * Screen 1 is the front-end menu, 2 the house; arg goes to the screen's setFocused on the next
     * tick.
     */
    void setPendingScreen(int screen, int arg) {
        this.pendingScreen = screen;
        this.pendingArg = arg;
    }

    int getPendingScreen() {
        return this.pendingScreen;
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    int getHoverIndex() {
        return this.hoverIndex;
    }

    void setHoverIndex(int index) {
        this.hoverIndex = index;
    }

    void setUnit(BattleUnit unit) {
        this.unit = unit;
    }

    /**
     * The most rows a centred list with a title and a border shows above the soft keys.
     */
    int getBannerX() {
        // 15 pixels for the soft-key bar, 30 for title and border, 13 per row: a 208-pixel screen
        // shows (208 - 45) / 13 = 12 rows.
        return (this.getHeight() - 15 - 30) / 13;
    }

    short[] getAnimation(int id) {
        // Loaded on first use and kept. A read failure leaves an empty table, and every id then
        // gets an empty list.
        if (this.lists == null) {
            try {
                DataInputStream in = new DataInputStream(this.loader.openStream(LISTS));
                short[][] lists = new short[in.readShort()][];
                for (int i = 0; i < lists.length; ++i) {
                    lists[i] = new short[in.readShort()];
                    for (int j = 0; j < lists[i].length; ++j) {
                        lists[i][j] = in.readShort();
                    }
                }
                in.close();
                this.lists = lists;
            } catch (IOException e) {
                this.lists = new short[0][];
            }
        }
        // An id past the end of the table gets a new empty list.
        return id < this.lists.length ? this.lists[id] : new short[0];
    }

    /*
     * Menu arrays: [0] row count, [1] title text, [2] focused row, [3] first row shown, [4] most
     * rows shown or -1 for all, then the rows from [5].
     */

    static void initMenuState(short[] menu, int title, int rows) {
        menu[0] = 0;
        menu[1] = (short)title;
        menu[2] = 0;
        menu[3] = 0;
        // rows is the most rows shown, -1 for all. Rows already stored are left in place, but
        // count 0 hides them.
        menu[4] = (short)rows;
    }

    static void initMenuEmpty(short[] menu, int title) {
        SimsCanvas.initMenuState(menu, title, -1);
    }

    static void appendMenuItem(short[] menu, int row) {
        // There is no bound check, so the array must hold 5 + row count shorts.
        menu[5 + menu[0]++] = (short)row;
    }

    static void copyMenu(short[] to, short[] from) {
        System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }

    /**
     * Focuses the first row holding row, if any.
     */
    static void selectMenuItem(short[] menu, int row) {
        for (int i = 0; i < menu[0]; ++i) {
            if (menu[5 + i] == row) {
                menu[2] = (short)i;
                SimsCanvas.refreshMenu(menu);
                return;
            }
        }
    }

    /**
     * Scrolls the first row shown so the focused row is in view.
     */
    static void refreshMenu(short[] menu) {
        int rows = menu[4];
        // Example: 4 rows shown of 10, first shown 2, focus 7. Since 7 >= 2 + 4, the first shown
        // becomes 7 - 4 + 1 = 4.
        if (rows == -1 || rows >= menu[0]) {
            menu[3] = 0;
        } else if (menu[2] < menu[3]) {
            menu[3] = menu[2];
        } else if (menu[2] >= menu[3] + rows) {
            menu[3] = (short)(menu[2] - rows + 1);
        }
    }

    /**
     * UP and DOWN (or 2 and 8) move the focus, round from the last row to the first.
     */
    void moveMenuFocusH(short[] menu, int keys) {
        // 8196 is UP (0x2000) with digit 2 (0x4); 16640 is DOWN (0x4000) with digit 8 (0x100).
        this.moveFocus(menu, keys, 8196, 16640);
    }

    /**
     * LEFT and RIGHT (or 4 and 6) move the focus, round from the last row to the first; true when
     * it moved.
     */
    boolean moveMenuFocusV(short[] menu, int keys) {
        // 32784 is LEFT (0x8000) with digit 4 (0x10); 65600 is RIGHT (0x10000) with digit 6
        // (0x40).
        return this.moveFocus(menu, keys, 32784, 65600);
    }

    private boolean moveFocus(short[] menu, int keys, int back, int forward) {
        int count = menu[0];
        int focus = menu[2];
        if (count == 0) {
            // An empty menu ignores the keys, which also keeps the modulo below from dividing by
            // zero.
            return false;
        }
        if ((keys & back) != 0) {
            // Clearing the held bit makes one press move one row, however long the key is held.
            this.clearKeyBits(back);
            // Adding count keeps the value non-negative: focus 0 of 5 goes to 4.
            focus = (focus + count - 1) % count;
        } else if ((keys & forward) != 0) {
            this.clearKeyBits(forward);
            focus = (focus + 1) % count;
        }
        // A one-row menu never moves, so this returns true only when the focus changed.
        if (focus == menu[2]) {
            return false;
        }
        menu[2] = (short)focus;
        SimsCanvas.refreshMenu(menu);
        return true;
    }

    /**
     * The state shown after a setting's row: on or off; -1 for other rows.
     */
    int getMenuLabelState(short row) {
        boolean on;
        if (row == TEXT_SOUND) {
            on = this.soundPlayer.isEnabled();
        } else if (row == TEXT_HINTS) {
            on = this.hintsOn;
        } else if (row == TEXT_FREE_WILL) {
            on = this.autoPlay;
        } else {
            return -1;
        }
        return on ? TEXT_ON : TEXT_OFF;
    }

    Campaign getCampaign() {
        if (this.campaign == null) {
            this.campaign = new Campaign();
        }
        return this.campaign;
    }

    PeopleView getPeople() {
        if (this.people == null) {
            this.people = new PeopleView();
        }
        return this.people;
    }

    ImageLoader getLoader() {
        return this.loader;
    }

    SoundPlayer getSoundPlayer() {
        return this.soundPlayer;
    }

    void newGame() {
        this.campaign = new Campaign();
        this.people = new PeopleView();
    }

    CompactString textFor(int id) {
        if (id < 0) {
            // Ids -1 to -12 map to slots 0 to 11, set by setStringSlot.
            return this.stringSlots[-1 - id];
        }
        // The table is read once, on first use; a read failure leaves it empty.
        if (this.texts == null) {
            try {
                DataInputStream in = new DataInputStream(this.loader.openStream(TEXTS));
                String[] texts = new String[in.readShort()];
                for (int i = 0; i < texts.length; ++i) {
                    texts[i] = in.readUTF();
                }
                in.close();
                this.textCache = new CompactString[texts.length];
                this.texts = texts;
            } catch (IOException e) {
                this.textCache = new CompactString[0];
                this.texts = new String[0];
            }
        }
        CompactString text = this.textCache[id];
        if (text == null) {
            // Each text is made once per id and then reused. drawTextBox and drawTextInBox tell
            // texts apart by identity, so the same id must always give the same object.
            this.textCache[id] = text = new CompactString(this.texts[id]);
        }
        return text;
    }

    /**
     * An empty buffer that the append calls write to, until the next one is taken.
     */
    CompactString nextTextBuffer() {
        CompactString buffer = this.buffers[this.bufferIndex];
        if (buffer == null) {
            this.buffers[this.bufferIndex] = buffer = new CompactString(128, 0);
        }
        // Sixteen buffers are used in turn, so the seventeenth call empties and returns the first
        // again.
        this.bufferIndex = (this.bufferIndex + 1) % this.buffers.length;
        buffer.setLength(0);
        // The append calls write into the buffer taken last.
        this.buffer = buffer;
        return buffer;
    }

    static CompactString newText(String text) {
        return new CompactString(text);
    }

    void appendText(int id) {
        this.buffer.append(this.textFor(id));
    }

    void appendTextBuffer(CompactString text) {
        this.buffer.append(text);
    }

    void appendInt(int n) {
        this.buffer.appendString(Integer.toString(n));
    }

    /**
     * Minutes as hours and minutes of the day, 870 as 14:30.
     */
    void appendTime(int minutes) {
        int m = minutes % 60;
        // Hours wrap past a day and minutes get two digits: 1505 shows as 1:05.
        this.buffer.appendString(minutes / 60 % 24 + (m < 10 ? ":0" : ":") + m);
    }

    void setStringSlot(int slot, CompactString text) {
        this.stringSlots[-1 - slot] = text;
    }

    void setStringRegText(int slot, int id, CompactString arg) {
        // The text's "\0" becomes arg. The slot gets a new string, and the cached text stays as it
        // was.
        this.setStringSlot(slot, this.textFor(id).format(new CompactString[]{arg}));
    }

    void setRegister(int slot, int id, int value) {
        this.setStringRegText(slot, id, new CompactString(Integer.toString(value)));
    }

    /**
     * The name of the household's first member, the player's sim.
     */
    CompactString getCurrentText() {
        return this.textFor(this.getCampaign().getMemberName(0));
    }

    void wrapText(int id, int font, int width) {
        // Replaces the lines that drawWrapped and drawWrappedRange draw.
        this.wrapped = this.wrap(this.textFor(id), font, width);
    }

    int getWrapCount() {
        return this.wrapped.size();
    }

    void drawWrapped(int font, int x, int y, int anchor) {
        this.drawLines(this.graphics, this.wrapped, 0, this.wrapped.size(), font, x, y, anchor);
    }

    void drawWrappedRange(int font, int x, int y, int anchor, int first, int count) {
        // count is cut to the lines left after first, and to none when first is past the end.
        this.drawLines(this.graphics, this.wrapped, first, Math.max(0, Math.min(count, this.wrapped.size() - first)), font, x, y, anchor);
    }

    /**
     * Wraps the text at spaces and line breaks into lines no wider than width where a word allows.
     */
    private Vector wrap(CompactString text, int font, int width) {
        Vector lines = new Vector();
        Font f = this.fonts[font];
        String s = text.toString();
        int start = 0;
        // Because of <=, a text ending with a line break ends with an empty line, and an empty
        // text gives one empty line.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end == -1) {
                end = s.length();
            }
            String line = "";
            int i = start;
            while (i < end) {
                int space = s.indexOf(' ', i);
                // A space past the break belongs to a later line, so the word ends at the break.
                if (space == -1 || space > end) {
                    space = end;
                }
                String word = s.substring(i, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word wider than width on its own still gets its own line.
                if (line.length() != 0 && f.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                i = space + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    private void drawLines(Graphics g, Vector lines, int first, int count, int font, int x, int y, int anchor) {
        int h = this.fonts[font].getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // The block is centred on y: 3 lines of 12 pixels start 18 pixels above it.
            y -= count * h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * h;
        }
        // Each line is then placed by its top, keeping the horizontal anchor.
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int i = 0; i < count; ++i) {
            this.drawLine(g, (String)lines.elementAt(first + i), font, x, y + i * h, anchor);
        }
    }

    /**
     * Draws one line; a VCENTER anchor centres it on y.
     */
    private void drawLine(Graphics g, String text, int font, int x, int y, int anchor) {
        Font f = this.fonts[font];
        if ((anchor & Graphics.VCENTER) != 0) {
            // MIDP's drawString takes no VCENTER, so it becomes TOP, moved up half a line.
            y -= f.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // drawString needs both a vertical and a horizontal part once either is given; a missing
        // part defaults to top or left.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(f);
        Sprites.setColor(g, 0);
        g.drawString(text, x, y, anchor);
    }

    void drawText(int id, int font, int x, int y, int anchor) {
        this.drawLine(this.graphics, this.textFor(id).toString(), font, x, y, anchor);
    }

    void drawTextAligned(CompactString text, int font, int x, int y, int anchor) {
        if (text != null) {
            this.drawLine(this.graphics, text.toString(), font, x, y, anchor);
        }
    }

    /**
     * Wraps text id to width (kept in slot while the text, font and width stay) and draws the
     * lines as one block at the anchor.
     */
    void drawTextBox(int slot, int id, int font, int width, int x, int y, int anchor) {
        CompactString text = this.textFor(id);
        // Font in the low two bits, width above: width 100 with font 1 gives 401. Fonts 0 to 2
        // fit.
        int key = width << 2 | font;
        // Texts are compared by identity, which textFor keeps per id.
        if (this.boxTexts[slot] != text || this.boxKeys[slot] != key) {
            this.boxTexts[slot] = text;
            this.boxKeys[slot] = key;
            this.boxLines[slot] = this.wrap(text, font, width);
        }
        Vector lines = this.boxLines[slot];
        this.drawLines(this.graphics, lines, 0, lines.size(), font, x, y, anchor);
    }

    void drawTextInBox(Graphics g, CompactString text, int font, int x, int y, int width, int anchor) {
        this.drawTextInBox(-1, g, text, font, x, y, width, anchor);
    }

    void drawTextInBox(Graphics g, int id, int font, int x, int y, int width, int anchor) {
        this.drawTextInBox(-1, g, this.textFor(id), font, x, y, width, anchor);
    }

    void drawTextInBox(int slot, Graphics g, int id, int font, int x, int y, int width, int anchor) {
        this.drawTextInBox(slot, g, this.textFor(id), font, x, y, width, anchor);
    }

    /**
     * Draws one line in a box width wide; the anchor's left, centre or right is the box's. Text
     * too wide is cut at the box, or with a scroll slot (0 or 1) scrolls through it after a
     * second, 25 pixels a second, starting over whenever the slot gets another text.
     */
    void drawTextInBox(int slot, Graphics g, CompactString text, int font, int x, int y, int width, int anchor) {
        String s = text.toString();
        int textWidth = this.fonts[font].stringWidth(s);
        int align = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (textWidth <= width) {
            // Text that fits is placed at the box's left, centre or right, with the anchor as
            // given.
            this.drawLine(g, s, font, align == Graphics.HCENTER ? x + (width >> 1) : align == Graphics.RIGHT ? x + width : x, y, anchor);
            return;
        }
        int offset = 0;
        if (slot >= 0) {
            if (this.scrollTexts[slot] != text) {
                this.scrollTexts[slot] = text;
                this.scrollStarts[slot] = this.scrollTime;
            }
            // The text holds still for 1000 ms, then moves 1 pixel per 40 ms, wrapping after the
            // text and a 20-pixel gap. For a text 180 pixels wide, 5000 ms in gives (5000 - 1000)
            // / 40 = 100.
            offset = Math.max(0, this.scrollTime - this.scrollStarts[slot] - 1000) / 40 % (textWidth + 20);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Cuts at the box's sides only; the vertical clip stays the caller's.
        g.clipRect(x, cy, width, ch);
        // Scrolled text is drawn from its left edge.
        anchor = anchor & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
        this.drawLine(g, s, font, x - offset, y, anchor);
        if (offset > 0) {
            // A second copy follows 20 pixels after the first, so the text loops without a gap at
            // the end.
            this.drawLine(g, s, font, x - offset + textWidth + 20, y, anchor);
        }
        g.setClip(cx, cy, cw, ch);
    }

    int measureText(int id, int font) {
        return this.fonts[font].stringWidth(this.textFor(id).toString());
    }

    int getFontHeight(int font) {
        return this.fonts[font].getHeight();
    }

    /**
     * The gap between two texts of a row, a space.
     */
    int getFontWidth(int font) {
        return this.fonts[font].charWidth(' ');
    }

    void advanceScroll(int elapsed) {
        this.scrollTime += elapsed;
    }

    void clearScrollSlots() {
        this.scrollTexts[0] = null;
        this.scrollTexts[1] = null;
    }

    /**
     * Darkens what is drawn so far, under a panel or menu.
     */
    void drawBackground(Graphics g) {
        this.drawFadeBox(g, MODULATE, 0xFF808080, 0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * The soft-key bar, the bottom 15 pixels, with the labels of both soft keys.
     */
    void drawBackdrop(Graphics g) {
        int width = this.getWidth();
        int y = this.getHeight() - 15;
        Sprites.setColor(g, 76);
        g.fillRect(0, y, width, 15);
        Sprites.setColor(g, 77);
        g.fillRect(0, y, width, 1);
        if (this.leftSoftKey != 0) {
            // Labels are centred 8 pixels into the 15-pixel bar and inset 3 pixels from the sides.
            this.drawLine(g, this.textFor(SOFT_KEY_TEXT + SimsCanvas.lowestBit(this.leftSoftKey)).toString(), 1, 3, y + 8, Graphics.LEFT | Graphics.VCENTER);
        }
        if (this.rightSoftKey != 0) {
            this.drawLine(g, this.textFor(SOFT_KEY_TEXT + SimsCanvas.lowestBit(this.rightSoftKey)).toString(), 1, width - 3, y + 8, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    private static int lowestBit(int bits) {
        int n = 0;
        // Loops forever on 0, so both callers check that the command is not 0. Command 16 gives 4,
        // label text 924.
        while ((bits & 1 << n) == 0) {
            ++n;
        }
        return n;
    }

    /**
     * The loading screen: its text, with a bar sweeping under it while tickBanner runs.
     */
    void drawTitle(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        Sprites.setColor(g, 76);
        g.fillRect(0, 0, width, height);
        this.drawLine(g, this.textFor(TEXT_LOADING).toString(), 0, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        int barWidth = width >> 2;
        Sprites.setColor(g, 77);
        // The bar moves 1 pixel per 5 ms, from just off the left edge to past the right. On a
        // 176-pixel screen it is 44 wide and comes round every 220 pixels, 1.1 s.
        g.fillRect(this.bannerTime / 5 % (width + barWidth) - barWidth, (height >> 1) + 10, barWidth, 3);
    }

    void tickBanner(int elapsed) {
        this.bannerTime += elapsed;
    }

    /**
     * Fills the box with the colour argb, blended with what is under it (65 adds, 66 multiplies).
     */
    void drawFadeBox(Graphics g, int blending, int argb, int x, int y, int width, int height) {
        if (this.renderer == null) {
            this.renderer = new SceneRenderer();
        }
        this.renderer.setBlending(blending);
        this.renderer.setBackgroundColor(argb);
        this.renderer.setViewport(x, y, width, height);
        this.renderer.render(g);
    }

    /**
     * The grey step of a fade per 10 ms, one channel of tint.
     */
    void setFadeTint(int tint) {
        // Only the low byte is used.
        this.fadeStep = tint & 0xFF;
    }

    void startFadeIn() {
        this.fadeDir = 1;
    }

    void startFadeOut() {
        this.fadeDir = -1;
    }

    boolean isFading() {
        return this.fadeDir != 0;
    }

    boolean isFadedOut() {
        // True only once a fade has finished at black, not while one is running.
        return this.fadeDir == 0 && this.fadeLevel == 0;
    }

    int getCenterX() {
        return this.getWidth() >> 1;
    }

    int getCenterY() {
        return this.getHeight() >> 1;
    }

    /*
     * Flag bits name groups of image resources (list 64 + bit of resource 0). The stepping calls
     * take one image per call, from the cursor on, and return true once past the last.
     */

    private int flagImage(int flags, int n) {
        // The groups are taken in bit order as one list: with bit 0 holding 3 images and bit 2
        // holding 2, n = 4 is bit 2's second image.
        for (int bit = 0; bit < 32; ++bit) {
            if ((flags & 1 << bit) != 0) {
                short[] images = this.getAnimation(FLAG_LISTS + bit);
                if (n < images.length) {
                    return images[n];
                }
                n -= images.length;
            }
        }
        return -1;
    }

    /**
     * Loading step: puts the groups' images back to their colours as loaded.
     */
    boolean tickFlags(int flags) {
        int image = this.flagImage(flags, this.flagCursor);
        if (image == -1) {
            // tickFlags and stepFlags share the cursor, so only one pass runs at a time; the
            // cursor returns to 0 once a pass ends.
            this.flagCursor = 0;
            return true;
        }
        Sprites.resetSlot(this.loader, image);
        ++this.flagCursor;
        return false;
    }

    /**
     * Recolouring step: palette slot's copy of the groups' images, with the colours from turned
     * into to.
     */
    boolean stepFlags(int flags, int[] from, int[] to, int slot) {
        int image = this.flagImage(flags, this.flagCursor);
        if (image == -1) {
            this.flagCursor = 0;
            return true;
        }
        Sprites.setSlotNumber(this.loader, image, from, to, slot);
        ++this.flagCursor;
        return false;
    }

    void runFlagsUntilDone(int flags, int[] from, int[] to, int slot) {
        while (!this.stepFlags(flags, from, to, slot)) {
        }
    }

    void resetFlagCursor() {
        this.flagCursor = 0;
    }

    /**
     * Releases the groups' recoloured copies: all of them for slot -1, else slot's.
     */
    void applyFlagOutputs(int flags, int slot) {
        int image;
        for (int n = 0; (image = this.flagImage(flags, n)) != -1; ++n) {
            if (slot == -1) {
                Sprites.resetSlot(this.loader, image);
            } else {
                Sprites.setSlotNumber(this.loader, image, NO_COLOURS, NO_COLOURS, slot);
            }
        }
    }

    /**
     * The whole loading step for one group at once.
     */
    void setModeFlag(int flag) {
        while (!this.tickFlags(flag)) {
        }
    }

    private static byte[] readStore(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // With false, no store is created, and a missing store gives null.
            store = RecordStore.openRecordStore(name, false);
            // The single record has id 1, the first id a new store gives.
            data = store.getRecord(1);
        } catch (Exception e) {
        }
        // Closed whether the read worked or not.
        SimsCanvas.close(store);
        return data;
    }

    private static void writeStore(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first write adds record 1; later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        SimsCanvas.close(store);
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private void loadSettings() {
        byte[] data = SimsCanvas.readStore(SETTINGS);
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Fields are read in the order saveSettings writes them. A short record keeps the
                // values read before it ends, and the rest stay as they were.
                this.hintsOn = in.readBoolean();
                this.autoPlay = in.readBoolean();
                this.hintBits = in.readLong();
                this.achieved = in.readLong();
                this.seen = in.readLong();
                this.soundPlayer.setEnabled(in.readBoolean());
            } catch (IOException e) {
            }
        }
    }

    void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(this.hintsOn);
            out.writeBoolean(this.autoPlay);
            out.writeLong(this.hintBits);
            out.writeLong(this.achieved);
            out.writeLong(this.seen);
            out.writeBoolean(this.soundPlayer.isEnabled());
        } catch (IOException e) {
        }
        SimsCanvas.writeStore(SETTINGS, bytes.toByteArray());
    }

    void saveProfile() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            this.getCampaign().save(out);
            this.getPeople().save(out);
        } catch (IOException e) {
            // A failed write stores nothing, and the saved household stays.
            return;
        }
        SimsCanvas.writeStore(PROFILE, bytes.toByteArray());
    }

    boolean hasProfile() {
        // Reads the whole record just to see whether one exists.
        return SimsCanvas.readStore(PROFILE) != null;
    }

    /**
     * Takes the saved household in place of the one held; false, keeping it, when there is none.
     */
    boolean loadProfile() {
        byte[] data = SimsCanvas.readStore(PROFILE);
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // New objects are used, so a record that can't be read leaves the household held
        // untouched. PeopleView's constructor reads the resource, which gives load its lot count.
        Campaign campaign = new Campaign();
        PeopleView people = new PeopleView();
        try {
            campaign.load(in);
            people.load(in);
        } catch (IOException e) {
            return false;
        }
        this.campaign = campaign;
        this.people = people;
        return true;
    }

    boolean isHintsOn() {
        return this.hintsOn;
    }

    boolean isAutoPlayEnabled() {
        return this.autoPlay;
    }

    /**
     * Whether hint n was shown already.
     */
    boolean hasBit(byte n) {
        // 1L makes this a long shift, covering hints 0 to 63.
        return (this.hintBits & 1L << n) != 0;
    }

    void setBit(byte n) {
        this.hintBits |= 1L << n;
    }

    boolean hasAchievement(int entry) {
        // Negative entries are never achieved or seen.
        return entry >= 0 && (this.achieved & 1L << entry) != 0;
    }

    boolean hasSeen(int entry) {
        return entry >= 0 && (this.seen & 1L << entry) != 0;
    }

    int countAchievements() {
        return SimsCanvas.countBits(this.achieved);
    }

    int countSeen() {
        return SimsCanvas.countBits(this.seen);
    }

    private static int countBits(long bits) {
        int n = 0;
        // Each step clears the lowest set bit: 0b1011 takes 3 steps.
        for (; bits != 0; bits &= bits - 1) {
            ++n;
        }
        return n;
    }

    void playDefaultTone() {
        if (this.soundPlayer.isEnabled()) {
            try {
                // MIDI note 72, one octave above middle C, for 200 ms at volume 100; played only
                // with sound on.
                Manager.playTone(72, 200, 100);
            } catch (Exception e) {
            }
        }
    }

    void stopSound() {
        this.soundPlayer.stop();
    }

    /**
     * From low to high, both included.
     */
    int randomRange(int low, int high) {
        // high must be at least low: 3 to 5 gives 3 plus 0 to 2.
        return low + this.random.nextInt(high - low + 1);
    }

    int randomPercent() {
        return this.random.nextInt(100);
    }

    static void collectGarbage() {
        System.gc();
    }

    static void fillBytes(byte[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)value;
        }
    }

    static void fillInts(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    static void fillNull(Object[] array, Object value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    static int indexOf(Object item, Object[] array) {
        for (int i = 0; i < array.length; ++i) {
            // Compared by identity, not equals.
            if (array[i] == item) {
                return i;
            }
        }
        return -1;
    }

    static int indexOfByte(int value, byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            // value is compared with the signed bytes, so 200 never matches while -56 matches
            // 0xC8.
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
