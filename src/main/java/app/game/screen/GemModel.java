package app.game.screen;

import app.core.Actor;
import app.core.ByteStream;
import app.core.CString;
import app.core.Envelope;
import app.core.Point;
import app.core.PseudoRandom;
import app.core.SpanList;
import app.core.Widget2;

/**
 * The gem game: an 8x8 board of 7 gem kinds. A gem swapped with a neighbour must make a line of
 * three or more of one kind, or the swap is undone; lines clear and score, the gems above fall,
 * new ones fill from the top, and new lines clear again as a combo. Mode 1 (saved in n.bin) fills
 * the level bar with the score; mode 2 (t.bin) drains the bar as a timer that matches refill.
 * PlayScreen drives it each frame and it tells PlayScreen what happened through doAction. While a
 * screen shows it, its GameBoard draws the gems and moves them.
 */
public final class GemModel {
    /** States, as getState reports them: not in play, gems moving, waiting for a pick, a gem picked. */
    public static final int IDLE = 0, BUSY = 1, READY = 2, PICKED = 3;
    /** Steps still to run once the wait is over. */
    private static final int NONE = 0, CHECK = 1, DROP = 2, END = 3, BACK = 4;
    /**
     * Column step for directions 0..7, up-left to down-right: three above, two beside, three
     * below; load derives the rows from the index.
     */
    private static final int[] STEP_X = {-1, 0, 1, -1, 1, -1, 0, 1};
    /**
     * Milliseconds; END_MS is the wait before the screen is told the level has ended.
     */
    private static final int SWAP_MS = 250, CLEAR_MS = 300, DROP_MS = 350, END_MS = 2500;
    /**
     * The tutorial's script swaps (3,0) with (2,0) and back again: this seed deals a board where
     * both swaps make a line.
     */
    private static final int TUTORIAL_SEED = 28;

    private byte mode;
    private boolean tutorial;
    /** Gem kind 0..6 per cell, row by row; -1 is an empty cell. */
    private byte[] cells = new byte[64];
    private PseudoRandom random = new PseudoRandom();
    private int state;
    private int step;
    private int wait;
    private int score;
    private int level;
    private int time;
    private int moves;
    private int combo;
    private int result;
    private boolean over;
    private boolean locked;
    private int selected = -1;
    private int hint = -1;
    /** The cells of the last swap. */
    private int swapFrom, swapTo;
    /** The board cursor's cell, kept for the next PlayScreen of this game; -1 is none. */
    private int cursor = -1;
    private ScoreCounter bar;
    private GameBoard board;
    /** The bar of a resumed game, put back by init(). */
    private int barValue;
    private PlayScreen view;

    /**
     * @param mode 1 or 2, which is also the save slot
     * @param tutorial whether the mode's tutorial may run, if its flag is still on
     * @param resume continue the game saved in the slot
     */
    public GemModel(byte mode, boolean tutorial, boolean resume) {
        this.mode = mode;
        // A resume whose slot holds no resumable game starts a new game instead.
        if (!resume || !read()) {
            rewind();
            if (tutorial && GameScreen2.getInstance().isChannelOn(mode)) {
                this.tutorial = true;
                // Replaces the clock seed from rewind, so the tutorial always gets the same board.
                random.state = TUTORIAL_SEED;
                deal();
            }
        }
    }

    /** A new game: level 1, nothing scored, a new board. */
    public final void rewind() {
        // Seeding from the clock gives each new game a different board.
        random.state = (int) System.currentTimeMillis();
        deal();
        state = IDLE;
        step = NONE;
        score = time = moves = combo = result = 0;
        level = 1;
        over = locked = false;
        selected = hint = -1;
    }

    /**
     * Puts the gems on the play screen that shows this game (PlayScreen.initialize calls it): one
     * Actor per cell, and the paths they move along in the board's tracks.
     */
    public final void load() {
        view = (PlayScreen) GameScreen2.getInstance().getSpriteSet();
        board = new GameBoard(true);
        // cellSize and all path offsets are in pixels, 26 per cell.
        int cell = board.cellSize = getBoardWidth();
        board.idleTrack = track(64);
        board.activeTrack = track(64);
        board.pendingTrack = track(1);
        for (int i = 0; i < 8; i++) {
            // frames[i] goes one cell toward a neighbour (0 up-left .. 7 down-right); rowFrames[i]
            // falls i + 1 rows in (i + 1) * 150 ms, as placeCard reckons.
            int dy = i < 3 ? -cell : i < 5 ? 0 : cell;
            board.frames[i] = path(new int[] {0, 0, STEP_X[i] * cell, dy}, SWAP_MS);
            // Falls run from 1 to 8 rows, ending at offset 0; e.g. a 3-row fall takes 450 ms.
            board.rowFrames[i] = path(new int[] {0, -(i + 1) * cell, 0, 0}, (i + 1) * 150);
        }
        // The hint hops three times.
        int hop = -cell / 4;
        // Seven points over 1800 ms, one every 300 ms; hop is -6 for 26-pixel cells.
        board.hoverFrame = path(new int[] {0, 0, 0, hop, 0, 0, 0, hop, 0, 0, 0, hop, 0, 0}, 1800);
        // The gems lie on the screen's panel (item 11, slot 1), which PlayScreen then places.
        Widget2 panel = (Widget2) GameScreen2.getInstance().getMenuVisible((byte) 11).getSlot(1);
        for (int i = 0; i < 64; i++) {
            // Cell i is column i % 8, row i / 8.
            board.actors[i] = new Actor(i % 8, i / 8);
            board.actors[i].init(cell, panel);
        }
        GameScreen2.getInstance().addSprite(board, true);
        board.reset();
        show();
    }

    public final void unload() {
        if (board != null) {
            board.resetBoard();
            for (int i = 0; i < 64; i++) {
                board.actors[i].release();
            }
            GameScreen2.getInstance().removeSprite(board, true);
            board = null;
        }
        view = null;
    }

    public final void dispose() {
        unload();
        bar = null;
    }

    /** Starts the level on the bar; play begins with pause() once the screen is shown. */
    public final void init() {
        bar = GameScreen2.getInstance().getSaveTable();
        bar.reset(mode, level);
        result = 0;
        state = IDLE;
        // barValue holds a resumed game's bar; it is used once and zeroed, so a later level starts
        // fresh.
        if (barValue > 0) {
            bar.score = barValue;
            barValue = 0;
            bar.refresh();
        }
    }

    /** The screen is shown: a level not yet in play begins, or a resumed one goes on. */
    public final void pause() {
        // Only the first showing after init starts play; later calls while in play or after an end
        // do nothing.
        if (state == IDLE && result == 0 && !over) {
            // Restores the state a resumed game was saved in: gems moving, a gem picked, or
            // waiting.
            state = step != NONE ? BUSY : selected != -1 ? PICKED : READY;
            if (!tutorial) {
                if (bar != null) {
                    // The tutorial leaves the bar paused and sends no start message.
                    bar.paused = false;
                }
                act(0x12, true, -1);
            }
            if (hint != -1) {
                showHint();
            }
        }
    }

    public final void advance(int dt) {
        if (state != IDLE) {
            time += dt;
        }
        // wait counts down by dt and nothing else runs while time is left; overshoot is dropped,
        // so wait 100 with dt 150 goes to 0.
        if (wait > 0 && (wait -= dt) > 0) {
            return;
        }
        wait = 0;
        // Read as: state is BUSY, or there is a step other than NONE and END.
        if (state == BUSY || step != NONE && step != END) {
            // The gems have got where they were going.
            if (board != null) {
                board.handleAction(8);
            }
            show();
        }
        switch (step) {
            case CHECK:
                check();
                break;
            case DROP:
                drop();
                break;
            case BACK:
                // The gems that made no line go back: each starts out where the other one is.
                if (board != null) {
                    // show() has just drawn the restored cells; these two actors then show each
                    // other's gem until the next show() after the slide.
                    board.actors[swapFrom].setFrame(cells[swapTo]);
                    board.actors[swapTo].setFrame(cells[swapFrom]);
                }
                slide();
                // When this wait ends, the default branch turns BUSY into READY.
                go(NONE, SWAP_MS);
                break;
            case END:
                step = NONE;
                if (view != null) {
                    view.queueCommand(over ? 102 : 90);
                }
                break;
            default:
                if (state == BUSY) {
                    state = READY;
                }
                // The bar ends a level: filled (1), or in mode 2 run down (2).
                if (state >= READY && !tutorial && bar != null && bar.outcome != 0) {
                    end(bar.outcome);
                }
                break;
        }
    }

    /** Picks the gem under the cursor, or drops the pick when it is picked already. */
    public final void select(int row, int column) {
        // A pick needs the board settled; a second select while a gem is picked drops the pick,
        // whatever cell is given.
        if (state == READY && step == NONE) {
            selected = row * 8 + column;
            unhint();
            state = PICKED;
        } else if (state == PICKED) {
            selected = -1;
            state = READY;
        }
    }

    /** A message about the cell has gone. */
    public final void deselect(int cell) {
    }

    /**
     * Swaps the gem at row, column with its neighbour in the direction (3 left, -3 right, 1 up,
     * -1 down). True when the swap makes a line; otherwise the gems swap back.
     */
    public final boolean moveCard(int direction, int row, int column) {
        int from = swapFrom = row * 8 + column;
        // Any direction other than 3, -3 or 1 also means down; the caller must keep the neighbour
        // on the board.
        int to = swapTo = from + (direction == 3 ? -1 : direction == -3 ? 1 : direction == 1 ? -8 : 8);
        selected = -1;
        unhint();
        state = BUSY;
        // The actors slide whether or not the swap holds; BACK slides them again.
        slide();
        swap(from, to);
        // Either cell may complete the line, so both are checked after the swap.
        boolean made = inLine(from) || inLine(to);
        if (made) {
            moves++;
            go(CHECK, SWAP_MS);
        } else {
            // cells are undone at once; the screen shows it only after the BACK step.
            swap(from, to);
            go(BACK, SWAP_MS);
        }
        return made;
    }

    /** Sets a cell's gem (-1 takes it away); a game changed this way gets no high score. */
    public final void applyMove(int cell, int kind) {
        cells[cell] = (byte) kind;
        locked = true;
        show();
    }

    /** Clears the whole board at once, scored as one line; a game swept gets no high score. */
    public final void sweep() {
        for (int i = 0; i < 64; i++) {
            cells[i] = -1;
        }
        locked = true;
        busy();
        combo++;
        // combo is raised first, so the points use it: 64 gems on a first clear score 640.
        scored(64);
        show();
        go(DROP, CLEAR_MS);
    }

    /** Clears whatever lines and gaps the board has now, as after a swap. */
    public final void commit() {
        // Ignored while another step is running.
        if (step == NONE) {
            busy();
            // No wait, so the next advance checks at once.
            go(CHECK, 0);
        }
    }

    /** Shows where a move is; a board without one is dealt again. */
    public final void reshuffle() {
        unhint();
        hint = findMove();
        if (hint == -1) {
            // A board with no move is dealt anew, and hint stays -1.
            deal();
            show();
        } else {
            showHint();
        }
    }

    /** Whether the player has a move to make now. */
    public final boolean hasMoves() {
        return state >= READY && step == NONE && findMove() != -1;
    }

    /** Ends the game now; in mode 1 it is the player's way out. */
    public final void stop() {
        end(2);
    }

    /** The tutorial is over. */
    public final void clear() {
        tutorial = false;
    }

    public final void addScore(int points) {
        score += points;
        // Mode 2's bar takes points only through scored, with the combo.
        if (mode == 1 && bar != null) {
            bar.addScore(points, true, 0);
        }
    }

    /**
     * Saves the game in its slot. Its first byte is 0 when it can be resumed; then 64 cells, the
     * cursor, the hint, the lock, the random state; score, level, time, moves; combo and step; the
     * bar, the wait and the picked cell.
     */
    public final void next() {
        ByteStream out = new ByteStream(GameScreen2.loadSaveFile(mode), (byte) 1);
        // 1 marks the save as not resumable: a finished game or a tutorial.
        out.putByte((byte) (over || tutorial ? 1 : 0));
        for (int i = 0; i < 64; i++) {
            out.putByte(cells[i]);
        }
        // -1 for no cursor, hint or pick survives the byte and short round trip.
        out.putByte((byte) cursor);
        out.putByte((byte) hint);
        out.putByte((byte) (locked ? 1 : 0));
        out.putInt(random.state);
        out.putInt(score);
        out.putInt(level);
        out.putInt(time);
        out.putInt(moves);
        // A level won and not yet left starts the next level on resume.
        out.putByte((byte) combo);
        out.putByte((byte) (step == END ? NONE : step));
        // The live bar's score when the bar exists, otherwise the value still pending from a
        // resume; scores above 32767 wrap in the short.
        out.putShort((short) (bar != null ? bar.score : barValue));
        out.putShort((short) wait);
        out.putShort((short) selected);
        out.reset();
    }

    private boolean read() {
        ByteStream in = new ByteStream(GameScreen2.loadSaveFile(mode), (byte) 0);
        // Only a first byte of 0 is resumed; a save marked 1 starts a new game.
        boolean saved = in.valid && in.getByte() == 0;
        if (saved) {
            for (int i = 0; i < 64; i++) {
                cells[i] = in.getByte();
            }
            cursor = in.getByte();
            hint = in.getByte();
            locked = in.getByte() == 1;
            random.state = in.getInt();
            score = in.getInt();
            level = in.getInt();
            time = in.getInt();
            moves = in.getInt();
            combo = in.getByte();
            // Fields are read in exactly the order next() writes them.
            step = in.getByte();
            barValue = in.getShort();
            wait = in.getShort();
            selected = in.getShort();
        }
        // Reset runs whether or not a game was read.
        in.reset();
        return saved;
    }

    public final void setPhase(int state) {
        this.state = state;
    }

    /** Keeps the board cursor's cell. */
    public final void setCell(int cell) {
        cursor = cell;
    }

    public final int getStartLevel() {
        // Returns the kept cursor cell, or -1 when there is none.
        return cursor;
    }

    /** A cell's row and column. */
    public static Point getLevelPosition(int cell) {
        // Row first: cell 13 gives row 1, column 5.
        return new Point((short) (cell / 8), (short) (cell % 8));
    }

    public final int cellAt(int row, int column) {
        return cells[row * 8 + column];
    }

    /** Pixels per cell. */
    public final int getBoardWidth() {
        return 26;
    }

    /** Pixels the cursor's box is smaller than a cell. */
    public final int getBoardHeight() {
        return 8;
    }

    public final int getMode() {
        return mode;
    }

    public final int getLevel() {
        return level;
    }

    public final int getScore() {
        return score;
    }

    public final CString getStatusText() {
        return new CString(score);
    }

    /** Seconds played. */
    public final int getTime() {
        // Whole seconds: 1999 ms gives 1.
        return time / 1000;
    }

    public final int getMoves() {
        return moves;
    }

    /** 1 when the last level was won, 2 when the game is over. */
    public final int getResult() {
        return result;
    }

    public final int getState() {
        return state;
    }

    public final boolean isRunning() {
        return state != IDLE;
    }

    public final boolean isDone() {
        return over;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isTutorial() {
        return tutorial;
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    /** Gems on the board. */
    public final int size() {
        int count = 0;
        for (int i = 0; i < 64; i++) {
            if (cells[i] != -1) {
                count++;
            }
        }
        return count;
    }

    /** Gems move: no pick until they settle. */
    private void busy() {
        // An idle game stays idle, so a sweep or commit before play does not start it.
        if (state != IDLE) {
            state = BUSY;
            selected = -1;
        }
    }

    /** The gem of the hint hops. */
    private void showHint() {
        if (board != null) {
            board.handleAction(3);
            Actor gem = board.actors[hint];
            // The hop starts only if the actor takes the trigger; otherwise hint stays set but
            // nothing hops.
            if (gem.trigger(3, board.hoverFrame, null)) {
                gem.setLimit(0);
                gem.attach(board.pendingTrack);
                board.pendingCard = board.hintIndex = hint;
                board.pendingTrack.finished = false;
                board.finished = false;
            }
        }
    }

    private void unhint() {
        hint = -1;
        if (board != null) {
            board.stopPendingCard();
        }
    }

    /** The gems of the last swap trade places on the screen. */
    private void slide() {
        if (board != null) {
            // Column and row steps from the first cell to the second, e.g. swapFrom 10 and swapTo
            // 18 give 0 and 1.
            int dx = swapTo % 8 - swapFrom % 8, dy = swapTo / 8 - swapFrom / 8;
            board.actors[swapFrom].accumulate(dx, dy, 0);
            board.actors[swapTo].accumulate(-dx, -dy, 0);
            board.updateCards();
            board.resetFlags();
        }
    }

    /** A track of the board, stopped until it has something to play. */
    private SpanList track(int size) {
        SpanList track = new SpanList(size);
        board.addChild(track);
        track.reset();
        return track;
    }

    /** A path through the (x, y) offsets, evenly spread over ms. */
    private static Envelope path(int[] points, int ms) {
        int count = points.length / 2;
        Envelope path = new Envelope((short) count, (byte) 2, (byte) 2, (byte) 0);
        for (int i = 0; i < count; i++) {
            // Times are spread evenly, so 7 points over 1800 ms fall at 0, 300 and so on up to
            // 1800; at least 2 points are needed, or count - 1 is 0.
            path.setPoint(i, (short) (ms * i / (count - 1)), new int[] {points[2 * i], points[2 * i + 1]});
        }
        return path;
    }

    /** Each cell's gem on the screen, none for an empty cell. */
    private void show() {
        if (board != null) {
            for (int i = 0; i < 64; i++) {
                board.actors[i].setFrame(cells[i]);
            }
        }
    }

    private void go(int step, int wait) {
        this.step = step;
        this.wait = wait;
    }

    /** Clears the lines on the board, or lets gems fall into gaps; with neither, the board is settled. */
    private void check() {
        boolean[] line = new boolean[64];
        int count = 0;
        boolean gap = false;
        for (int i = 0; i < 64; i++) {
            if (inLine(i)) {
                line[i] = true;
                count++;
            }
            // Gaps are noted in the same pass but used only when no line is found.
            gap |= cells[i] == -1;
        }
        if (count > 0) {
            // Cells are cleared only after the full scan, so crossing lines that share a gem both
            // clear.
            for (int i = 0; i < 64; i++) {
                if (line[i]) {
                    cells[i] = -1;
                }
            }
            combo++;
            // e.g. 3 gems on the second clear of a move score 60.
            scored(count);
            // Lines after the first in one move are a combo, told with messages 0..5.
            // Each line cleared is told with message 0, a combo's later ones with 1..5.
            act(Math.min(combo - 1, 5), true, -1);
            show();
            go(DROP, CLEAR_MS);
        } else if (gap) {
            drop();
        } else {
            // The board is settled: combo resets for the next move, and a board without moves is
            // dealt again.
            combo = 0;
            step = NONE;
            if (findMove() == -1) {
                deal();
                show();
            }
        }
    }

    private void scored(int gems) {
        int points = gems * 10 * combo;
        addScore(points);
        if (mode == 2 && bar != null) {
            bar.addScore(points, true, combo);
        }
        act(0xf, true, -1);
    }

    /** The gems above each gap fall into it and new ones fill the column from the top. */
    private void drop() {
        int[] rows = new int[64];
        for (int column = 0; column < 8; column++) {
            // to is the lowest cell in the column not yet filled; gems are copied down from the
            // bottom up, keeping their order.
            int to = 56 + column;
            for (int from = to; from >= 0; from -= 8) {
                if (cells[from] != -1) {
                    cells[to] = cells[from];
                    // How far each gem fell, for the fall animation.
                    rows[to] = (to - from) / 8;
                    to -= 8;
                }
            }
            // New gems all fall as far as the number of empty cells on top: with three empty, each
            // falls 3 rows.
            for (int fall = to / 8 + 1; to >= 0; to -= 8) {
                cells[to] = gem();
                rows[to] = fall;
            }
        }
        show();
        if (board != null) {
            for (int column = 0; column < 8; column++) {
                int slot = 0;
                for (int cell = 56 + column; cell >= 0; cell -= 8) {
                    if (rows[cell] > 0) {
                        // slot counts the falling gems in the column from the bottom up.
                        board.placeCard(cell, column, rows[cell], slot++, false);
                    }
                }
            }
            board.resetFlags();
        }
        // Without a board the wait is DROP_MS; with one it is the board's maxDepth.
        go(CHECK, board != null ? board.maxDepth : DROP_MS);
    }

    /** A new board with no line on it and a move to make. */
    private void deal() {
        // A gem is drawn again while it would finish a line with the two gems to its left (same
        // row only) or the two above; whole boards are dealt again until one has a move.
        do {
            for (int i = 0; i < 64; i++) {
                do {
                    cells[i] = gem();
                } while (i % 8 > 1 && cells[i - 1] == cells[i] && cells[i - 2] == cells[i]
                        || i > 15 && cells[i - 8] == cells[i] && cells[i - 16] == cells[i]);
            }
        } while (findMove() == -1);
    }

    private byte gem() {
        // Kinds 0 to 6.
        return (byte) random.nextValue((short) 0, (short) 6);
    }

    private void swap(int a, int b) {
        byte kind = cells[a];
        cells[a] = cells[b];
        cells[b] = kind;
    }

    /** Whether the cell's gem is in a line of three or more across or down. */
    private boolean inLine(int cell) {
        byte kind = cells[cell];
        if (kind == -1) {
            return false;
        }
        int row = cell / 8, column = cell % 8;
        int across = 1, down = 1;
        for (int c = column - 1; c >= 0 && cells[row * 8 + c] == kind; c--) {
            across++;
        }
        for (int c = column + 1; c < 8 && cells[row * 8 + c] == kind; c++) {
            across++;
        }
        for (int r = row - 1; r >= 0 && cells[r * 8 + column] == kind; r--) {
            down++;
        }
        for (int r = row + 1; r < 8 && cells[r * 8 + column] == kind; r++) {
            down++;
        }
        return across >= 3 || down >= 3;
    }

    /** A cell whose swap with its right or lower neighbour makes a line, or -1. */
    private int findMove() {
        for (int i = 0; i < 64; i++) {
            // to takes i + 1, the right neighbour, and then i + 8, the one below; the step of 7
            // stops after those two.
            for (int to = i + 1; to <= i + 8; to += 7) {
                // i % 8 < 7 keeps the right neighbour in the same row; empty cells are never
                // tried.
                if (to < 64 && (to != i + 1 || i % 8 < 7) && cells[i] != -1 && cells[to] != -1) {
                    swap(i, to);
                    boolean made = inLine(i) || inLine(to);
                    // Swapped back at once, so the board is left unchanged.
                    swap(i, to);
                    if (made) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /** The level is won (1) or the game is over (2): the screen tells it, then moves on. */
    private void end(int outcome) {
        result = outcome;
        selected = hint = -1;
        // The level's message shows only while the game is not idle.
        if (outcome == 1) {
            // level is raised before next() saves, so a resume starts on the new level.
            level++;
            act(6, true, -1);
        } else {
            over = true;
            act(9, true, -1);
        }
        // IDLE stops the play timer in advance and blocks new picks.
        state = IDLE;
        act(0x15, true, -1);
        // Saved before the END wait, so leaving during it keeps the result.
        next();
        go(END, END_MS);
    }

    private void act(int action, boolean flag, int cell) {
        // Without a screen the message is dropped.
        if (view != null) {
            view.doAction(action, flag, cell);
        }
    }
}
