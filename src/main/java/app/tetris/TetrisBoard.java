/*
 * Runs one player's falling-block game. tick advances a numbered state machine (spawn, fall, land,
 * lock, line processing, end checks) by a capped time delta. Between ticks, the input methods
 * move, rotate, hold and drop the current piece. Pieces come from a shuffled seven-piece bag
 * through a seven-slot ring queue indexed by bagIndex, and used pieces go back to per-type
 * linked-list caches. Three seeded generators keep bag order, garbage holes and rotations
 * reproducible. Results, scores and events reach the TurnController listener as numeric commands,
 * and the mode rules are read from the shared TetrisGame channel on each call.
 */
package app.tetris;

import app.audio.TurnController;
import app.engine.LcgRandom;
import game.board.Board;
import game.board.Channel;
import game.board.IPiece;
import game.board.LPiece;
import game.board.OPiece;
import game.board.Piece;
import game.board.SPiece;
import game.board.ShapePiece;
import game.board.TPiece;
import game.board.TetrisGame;
import game.board.WalkerPiece;

// Tetris game rules & state machine using game.board classes.
public class TetrisBoard {
    // State values dispatched by tick
    public static final int STATE_GAME_OVER     = 0;
    /**
     * Play runs from spawn through the check-level state and back to spawn. State 9 marks a
     * finished game; it has no constant and no case in tick, so a finished board stops changing.
     */
    public static final int STATE_SPAWN         = 1;
    public static final int STATE_FALLING       = 2;
    public static final int STATE_LOCKING       = 3;
    public static final int STATE_HIDDEN        = 4;
    public static final int STATE_HARD_LOCK     = 5;
    public static final int STATE_PROCESS_LINES = 6;
    public static final int STATE_TRIGGER_BONUSES = 7;
    public static final int STATE_CHECK_LEVEL   = 8;

    public int level;
    public int linesToNextLevel;
    public int dropScore;
    public int linesCleared;
    /**
     * Milliseconds per row at the current level, from gravityDelayFor; while soft drop is on, the
     * falling step uses one eighteenth of it.
     */
    public int gravityDelay;
    /**
     * Count of bits set in the mask that lockRows returns at lock time; processLines passes it to
     * scoreLines as the row count.
     */
    public int seed;
    /**
     * Set by a four-row clear or a spin that clears rows, and cleared by any other clear; a lock
     * that clears no rows leaves it unchanged.
     */
    public boolean backToBack;
    public int score;
    /**
     * Set when the time limit passes while a piece is mid-lock; checkEndConditions turns it into
     * result 6 once that lock finishes.
     */
    public boolean garbagePending;
    public boolean canHold;
    public boolean hardDropped;
    public int state;
    /**
     * Zero while play goes on. The end checks set codes 1 to 6 and 8, and the state-8 step turns
     * any nonzero value into the end state.
     */
    public int pendingResult;
    public int rowsPending;

    public Board grid;
    public Piece currentPiece;
    public Piece heldPiece;
    public Piece ghostPiece;
    public Piece[] nextQueue;      // 7-slot look-ahead queue

    public int[] bag;               // 7-slot randomization bag
    public int bagIndex;
    public int dropTimer;            // gravity countdown (ms)
    public int ghostTimer;           // ghost update timer (ms)
    public int lockTimer;            // lock delay countdown (ms)
    public int clearTimer;           // countdown before a hard-dropped piece locks (ms)
    /**
     * Summed by addPendingBonus; sendScore reads it and resets it to zero.
     */
    public int pendingBonus;
    public int linesToSend;          // rows to send to opponent
    /**
     * Counts the pieces that reached checkEndConditions; in line mode it is compared with the
     * channel's stepLimit.
     */
    public int stepCount;
    /**
     * Set to stepLimit by start and decremented on every spawn.
     */
    public int remainingMoves;
    /**
     * Generator 0 shuffles the bag, generator 1 places row holes and inserted rows, and generator
     * 2 picks rotations.
     */
    public LcgRandom[] rngs;
    /**
     * Kept apart from generator 0's live seed so that restart can replay the same bag order.
     */
    public int rngSeed;
    public boolean gridProvided;
    /**
     * True after a lock only when every one of the four cells lies in a row under 20;
     * checkEndConditions turns this into result 1.
     */
    public boolean landed;
    public int wallKickTicks;       // lock-timer resets left when the mode limits them
    public int floorRow;             // deepest row reached, for lock-delay reset check
    /**
     * -1 when there is no spin; otherwise the value set by scoreLines, raised by 3 on a
     * back-to-back clear.
     */
    public int spinType;
    public boolean bonusAwarded;    // score bonus threshold crossed
    public boolean autoRepeat;
    /**
     * Counted in takeNextPiece; tick raises result 6 once it reaches 14.
     */
    public int pieceCount;

    // 7-slot piece cache — GC optimization, not game state
    public Piece[] pieceCache;

    /**
     * Leaves the queue, bag, generators, cache and listener null, so those fields must be filled
     * before start or tick is called.
     */
    public TetrisBoard() {
    }

    /**
     * Leaves state at 0, so tick does nothing until start or resetGame moves it to spawn. The grid
     * argument is optional; a new Board is built when it is null.
     */
    public TetrisBoard(final TurnController listener, final Board grid) {
        this.nextQueue = new Piece[7];
        this.bag = new int[7];
        this.rngs = LcgRandom.createGenerators(3);
        this.pieceCache = new Piece[7];
        this.listener = listener;
        this.level = 1;
        this.linesToNextLevel = 10;
        this.nextBonusScore = 130000;
        this.canHold = true;
        this.state = 0;
        this.pendingResult = 0;
        this.rowsPending = 0;
        this.gridProvided = (grid != null);
        this.floorRow = 19;
        this.spinType = -1;
        if (this.gridProvided) {
            this.grid = grid;
        } else {
            this.grid = new Board();
        }
        for (int i = 0; i < 7; ++i) {
            this.nextQueue[i] = null;
        }
        for (int i = 0; i < 7; ++i) {
            this.pieceCache[i] = null;
        }
        this.setAutoRepeat(false);
    }

    public TurnController listener;
    /**
     * In mode 4B, checkEndConditions adds one row for each 10000 points the score passes beyond
     * this value.
     */
    public int nextBonusScore;

    // Main game tick; the delta is capped at 125 ms.
    public void tick(int deltaMs) {
        // For example, a 400 ms stall plays out as 125 ms, which limits how many gravity or ghost
        // steps one tick can run.
        if (deltaMs > 125) {
            deltaMs = 125;
        }
        // The fourteenth piece in a run sets result 6. The check runs on every tick from a
        // count of 14 on, so the listener is notified again each time.
        if (this.pieceCount >= 14) {
            this.setPendingResult(6);
        }
        // The time limit compares getScore with the channel's timeLimit. The garbagePending check
        // stops a deferred limit from being raised twice.
        final Channel ctx = TetrisGame.getInstance().getGameState();
        if (ctx.isActiveMode() && !this.garbagePending && this.getScore() >= ctx.timeLimit) {
            // States 3 to 7 cover the stretch from a hard drop until the end checks. Here the
            // limit is deferred so the lock can finish. In any other state the game ends at once
            // with result 6 and state 9.
            if (this.getState() > 2 && this.state <= 7) {
                this.garbagePending = true;
            } else {
                this.setPendingResult(6);
                this.state = 9;
                this.listener.handleCommandSimple(16, this.score);
            }
        }
        // The bonusAwarded flag fires command 11 only once per game, the first time the score
        // reaches 120000 in mode 4B.
        if (TetrisGame.getInstance().getGameState().isModeFourB() && !this.bonusAwarded && this.score >= 120000) {
            this.bonusAwarded = true;
            this.listener.handleCommandSimple(11, this.score);
        }
        switch (this.state) {
            case STATE_GAME_OVER: {
                break;
            }
            case STATE_SPAWN: {
                this.spawnPiece();
                break;
            }
            case STATE_FALLING: {
                this.updateFalling(deltaMs);
                break;
            }
            case STATE_LOCKING: {
                this.updateHardDropDelay(deltaMs);
                break;
            }
            case STATE_HIDDEN: {
                this.updateLanded(deltaMs);
                break;
            }
            case STATE_HARD_LOCK: {
                this.updateGhost(deltaMs);
                break;
            }
            case STATE_PROCESS_LINES:
            case STATE_TRIGGER_BONUSES:
            case STATE_CHECK_LEVEL: {
                final Board grid = this.grid;
                // While grid.locked is set the after-lock stages wait; otherwise exactly one stage
                // runs per tick, so a lock takes three ticks to reach spawn.
                if (!grid.locked) { updateAfterLock(); }
                break;
            }
        }
    }

    // Prepares for piece spawning; fills the start rows when the mode requires it.
    public void start() {
        // Start rows are filled only for a recording that is not linked; fillStartRows seeds
        // generator 1 from the channel.
        final Channel ctx = TetrisGame.getInstance().getGameState();
        if (ctx.isRecording() && !ctx.isLinked()) {
            prepareStartRows();
        }
        this.remainingMoves = ctx.stepLimit;
        // The first shuffle fills all seven queue slots. The second prepares the bag whose entries
        // replace the slots as takeNextPiece empties them.
        shuffleBag();
        for (int i = 0; i < 7; ++i) {
            this.nextQueue[i] = this.createPiece(this.bag[i]);
        }
        shuffleBag();
        this.state = 1;
    }

    // Accessors
    public Piece getCurrentPiece() {
        return this.currentPiece;
    }

    // Public API: 0/1 shift the piece, 2/3 rotate it; a successful move resets the lock delay
    public void movePiece(final int direction) {
        // Directions 0 and 1 shift the piece; move(true) is used for direction 0.
        boolean moved = false;
        switch (direction) {
            case 0:
            case 1: {
                moved = this.currentPiece.move(direction == 0);
                break;
            }
            case 2:
            case 3: {
                final int prevColumn = this.currentPiece.column;
                final int prevRow = this.currentPiece.row;
                // Direction 2 turns forward and wraps 3 to 0; direction 3 turns back and wraps 0
                // to 3.
                moved = (direction == 2)
                        ? this.currentPiece.rotate(this.currentPiece.rotation >= 3 ? 0 : this.currentPiece.rotation + 1)
                        : this.currentPiece.rotate(this.currentPiece.rotation <= 0 ? 3 : this.currentPiece.rotation - 1);
                // A rotation that changed column or row needed a kick. Only a kick-free rotation
                // into a spin position sets the flag that processLines later reads as a spin.
                final boolean toggled = this.currentPiece.column != prevColumn || this.currentPiece.row != prevRow;
                if (moved && !toggled && this.isTSpinPosition()) {
                    this.setAutoRepeat(true);
                    break;
                }
                break;
            }
        }
        if (moved) {
            final Channel ctx = TetrisGame.getInstance().getGameState();
            // Outside a running game every move resets the lock delay. In a running game
            // wallKickTicks is decremented first, so a budget of 15 allows 14 more resets.
            if (!ctx.isRunning() || --this.wallKickTicks > 0) {
                this.resetMoveTimer();
            }
        }
    }

    public Board getGrid() {
        return this.grid;
    }

    // Public API: soft drop on/off
    public void setSoftDrop(final boolean enable) {
        // The piece's hidden flag holds the soft-drop state, and updateFalling reads it.
        if (this.currentPiece == null) {
            return;
        }
        if (enable) {
            // For example, at level 1 the delay is 1000 / 18 = 55 ms; a quotient under 30 is
            // raised to 30.
            this.dropTimer = clampDelay(this.gravityDelay / 18);
        } else if (this.currentPiece.hidden && this.currentPiece.fall()) {
            this.adjustFloor();
            this.listener.handleCommandSimple(13, this.score);
            this.dropTimer = this.gravityDelay;
        }
        this.currentPiece.hidden = enable;
    }

    // Public API: hard drop
    public void hardDrop() {
        // Each row fallen adds 2 to the drop score. The piece then waits 250 ms in state 3 before
        // it locks.
        this.hardDropped = true;
        while (this.currentPiece.fall()) {
            this.addDropScore(2);
        }
        this.state = 3;
        this.resetClearTimer();
        this.listener.handleCommandSimple(4, this.score);
    }

    // Public API: get next piece in queue (null in line mode beyond the remaining steps)
    public Piece peekNext(final int n) {
        final Channel ctx = TetrisGame.getInstance().getGameState();
        // In mode five, slots past the remaining pieces are hidden. The current piece takes one
        // slot and a held piece takes another. For example, with stepLimit 10, stepCount 7 and
        // nothing held, only n = 0 and 1 are returned.
        if (ctx.isModeFive() && n >= TetrisGame.getInstance().getGameState().stepLimit - this.stepCount - ((this.heldPiece == null) ? 0 : 1) - 1) {
            return null;
        }
        // The queue is a ring starting at bagIndex, so n = 0 is the piece takeNextPiece will hand
        // out next.
        return this.nextQueue[(this.bagIndex + n) % 7];
    }

    // Public API: hold/swap piece
    public void holdPiece() {
        // canHold is cleared below and set again only by spawnPiece, so a piece can be held at
        // most once per spawn.
        if (!this.canHold) {
            return;
        }
        if (this.heldPiece == null) {
            this.heldPiece = this.currentPiece;
            // The first hold draws from the queue; later holds swap with the stored piece.
            this.currentPiece = this.takeNextPiece();
        } else {
            final Piece tmp = this.heldPiece;
            this.heldPiece = this.currentPiece;
            this.currentPiece = tmp;
        }
        // The stored piece goes back to its reset position in rotation 0, ready to re-enter.
        this.heldPiece.reset();
        this.heldPiece.rotation = 0;
        this.listener.handleCommandSimple(6, this.score);
        this.listener.handleCommandSimple(2, this.score);
        this.resetMoveTimer();
        this.canHold = false;
    }

    // Accessors
    public Piece getHeldPiece() {
        return this.heldPiece;
    }

    public Piece getGhostPiece() {
        return this.ghostPiece;
    }

    public int getLevel() {
        return this.level;
    }

    public int getLinesToNextLevel() {
        return this.linesToNextLevel;
    }

    public int getLinesCleared() {
        return this.linesCleared;
    }

    public boolean isAutoRepeat() {
        return this.autoRepeat;
    }

    public void setAutoRepeat(final boolean v) {
        this.autoRepeat = v;
    }

    public int getDropScore() {
        return this.dropScore;
    }

    public void setDropScore(final int score) {
        this.dropScore = score;
    }

    public void setLinesCleared(final int v) {
        this.linesCleared = v;
    }

    public void addPendingBonus(final int bonus) {
        this.pendingBonus += bonus;
    }

    // Adds count garbage rows; ends with result 2 when a row cannot be added.
    public void addGarbageRows(final int count) {
        // clearRow adds one row with one hole from randomMask. A false return ends the game with
        // result 2, and the remaining rows are not added.
        final int linesToClear = count;
        for (int i = 0; i < linesToClear; ++i) {
            final boolean filter = this.grid.clearRow(this.randomMask(1), true);
            if (!filter) {
                this.setPendingResult(2);
                break;
            }
        }
    }

    // True in line mode on the last step while a piece is held (the held piece comes next)
    public boolean isHoldReady() {
        final Channel ctx = TetrisGame.getInstance().getGameState();
        // stepCount + 1 >= stepLimit means the next piece is the last, so takeNextPiece hands out
        // the held piece instead of a queue piece.
        return ctx.isModeFive() && this.stepCount + 1 >= TetrisGame.getInstance().getGameState().stepLimit && this.heldPiece != null;
    }

    // Adds delta to the drop score, clamped to >= 0
    public void addDropScore(final int delta) {
        this.setDropScore(this.getDropScore() + delta);
        if (this.getDropScore() < 0) {
            this.setDropScore(0);
        }
    }

    public int getStepCount() {
        return this.stepCount;
    }

    public int getSeed() {
        return this.seed;
    }

    public int getState() {
        return this.state;
    }

    // Runs the after-lock states: line processing, end checks, then respawn or level end
    public void updateAfterLock() {
        // Each call runs one stage: lines (6) go to end checks (7), and end checks go to the level
        // check (8). Stage 8 goes back to spawn, or to state 9 with command 16 when a result is
        // pending.
        switch (this.state) {
            case 6: {
                this.processLines();
                break;
            }
            case 7: {
                this.checkEndConditions();
                break;
            }
            case 8: {
                if (this.pendingResult == 0) {
                    this.state = 1;
                    break;
                }
                this.state = 9;
                this.listener.handleCommandSimple(16, this.score);
                break;
            }
        }
    }

    public int getPendingResult() {
        return this.pendingResult;
    }

    public int getRowsPending() {
        return this.rowsPending;
    }

    public void setRowsPending(final int v) {
        this.rowsPending = v;
    }

    public void setPendingResult(final int v) {
        // Every call notifies the listener with command 15, including repeat calls with the same
        // value.
        this.pendingResult = v;
        this.listener.handleCommand(15, this.score, this.pendingResult);
    }

    public int getRngSeed() {
        return this.rngSeed;
    }

    public void setRngSeed(final int seed) {
        // Also stores the seed, so restart can rewind generator 0 to it.
        this.rngs[0].seed = (this.rngSeed = seed);
    }

    public void restoreRngSeed() {
        this.rngs[0].seed = this.rngSeed;
    }

    public void setGeneratorSeed(final int rngIndex, final int seed) {
        this.rngs[rngIndex].seed = seed;
    }

    public int randomRotation() {
        // Uses generator 2, so rotations do not disturb the bag sequence.
        return this.rngs[2].nextRandom((short) 0, (short) 3);
    }

    // Resets the game and starts it at the given level
    public void restart(final int v) {
        // The seed is restored before resetGame, because resetGame calls start, which shuffles the
        // bag twice with generator 0.
        this.restoreRngSeed();
        this.resetGame();
        this.setLevel(v);
    }

    public void setLevel(final int level) {
        this.level = level;
        // setLevel runs after resetGame, so it replaces the level-1 defaults. For example, level 5
        // needs 50 lines and falls every 600 ms.
        this.linesToNextLevel = level * 10;
        this.gravityDelay = gravityDelayFor(this.level);
    }

    // Clears all game state and starts a new game
    public void resetGame() {
        // Pieces in use are released and their fields nulled before the queue and cache are
        // emptied, so no piece survives into the new game.
        this.level = 1;
        this.linesToNextLevel = 10;
        this.setDropScore(0);
        this.linesCleared = 0;
        this.gravityDelay = 0;
        this.seed = 0;
        this.backToBack = false;
        this.score = 0;
        this.garbagePending = false;
        this.canHold = true;
        this.state = 0;
        this.pendingResult = 0;
        if (this.currentPiece != null) {
            this.currentPiece.release();
            this.currentPiece = null;
        }
        if (this.heldPiece != null) {
            this.heldPiece.release();
            this.heldPiece = null;
        }
        if (this.ghostPiece != null) {
            this.ghostPiece.release();
            this.ghostPiece = null;
        }
        this.bagIndex = 0;
        this.dropTimer = 0;
        this.ghostTimer = 0;
        this.lockTimer = 0;
        this.clearTimer = 0;
        this.pendingBonus = 0;
        this.stepCount = 0;
        this.spinType = -1;
        this.bonusAwarded = false;
        this.nextBonusScore = 130000;
        for (int i = 0; i < 7; ++i) {
            if (this.nextQueue[i] != null) {
                this.nextQueue[i].release();
                this.nextQueue[i] = null;
            }
        }
        for (int i = 0; i < 7; ++i) {
            if (this.pieceCache[i] != null) {
                this.pieceCache[i].release();
                this.pieceCache[i] = null;
            }
        }
        // All 40 rows, the 10 column heights and the board's line count are reset by hand before
        // start refills the queue.
        final Board grid = this.grid;
        for (int i = 0; i < 40; ++i) {
            grid.cells[i].reset();
        }
        grid.topRow = 40;
        for (int i = 0; i < 10; ++i) {
            grid.heights[i] = 0;
        }
        grid.linesCleared = 0;
        this.start();
    }

    public void setScore(final int score) {
        this.score = score;
    }

    public int getScore() {
        return this.score;
    }

    public boolean isHardDropped() {
        return this.hardDropped;
    }

    public void fillStartRows(final boolean g) {
        final Channel ctx = TetrisGame.getInstance().getGameState();
        final LcgRandom rng = this.rngs[1];
        // Seeding generator 1 from panelTimes[1] makes the six start rows, each with two holes,
        // the same whenever that value is the same.
        rng.seed = ctx.panelTimes[1];
        for (int i = 0; i < 6; ++i) {
            this.grid.clearRow(this.randomMask(2), g);
        }
    }

    public int getRemainingMoves() {
        return this.remainingMoves;
    }

    public int getSpinType() {
        return this.spinType;
    }

    // Copies src into a pooled piece, recycling dst; the board defaults to src's
    public Piece copyPiece(final Piece dst, final Piece src, final Board grid) {
        // dst goes back to the cache first, so the caller must not use it after this call; the
        // copy comes from src's type cache.
        this.recyclePiece(dst);
        final Piece newPiece = this.createPiece(src.getIndex());
        newPiece.copyFrom(src);
        newPiece.board = ((grid == null) ? src.board : grid);
        return newPiece;
    }

    // Spawns the next piece; result 3 when it cannot be placed
    public void spawnPiece() {
        // The delay is recomputed on each spawn, so a level reached during scoring takes effect on
        // the next piece.
        this.gravityDelay = gravityDelayFor(this.level);
        this.recyclePiece(this.currentPiece);
        this.currentPiece = this.takeNextPiece();
        --this.remainingMoves;
        // Holding is allowed only if there is something to swap in: a queue piece, or a held piece
        // that can come back.
        this.canHold = (this.peekNext(0) != null || this.heldPiece != null);
        this.hardDropped = false;
        this.floorRow = 19;
        this.setAutoRepeat(false);
        // A new piece that overlaps the stack at its start position raises result 3.
        if (this.currentPiece.canMove(0, 0, this.currentPiece.rotation)) {
            this.listener.handleCommandSimple(2, this.score);
            this.state = 2;
        } else {
            this.setPendingResult(3);
        }
    }

    // takeNextPiece
    public Piece takeNextPiece() {
        Piece next;
        // When the held piece is handed out, it leaves the hold slot and command 6 is sent; the
        // queue and bag do not advance.
        if (this.isHoldReady()) {
            next = this.heldPiece;
            this.heldPiece = null;
            this.listener.handleCommandSimple(6, this.score);
        } else {
            next = this.nextQueue[this.bagIndex];
            // The emptied slot gets a new piece of the bag's type at the same index, so the ring
            // always holds seven pieces.
            this.nextQueue[this.bagIndex] = this.createPiece(this.bag[this.bagIndex]);
            if (++this.bagIndex == 7) {
                this.shuffleBag();
                this.bagIndex = 0;
            }
        }
        // Counted for both sources, held piece or queue.
        ++this.pieceCount;
        return next;
    }

    // Peeks at the piece that spawns next
    public Piece peekNextPiece() {
        Piece next;
        // Same choice as takeNextPiece, without the side effects; checkEndConditions uses it to
        // see whether the coming piece fits.
        if (this.isHoldReady()) {
            next = this.heldPiece;
        } else {
            next = this.nextQueue[this.bagIndex];
        }
        return next;
    }

    // shuffleBag
    public void shuffleBag() {
        // The bag starts as types 0 to 6 in order, then each slot is swapped with a random one
        // from generator 0.
        for (int i = 0; i < 7; ++i) {
            this.bag[i] = i % 7;
        }
        // With offset fixed at 0, the outer loop runs once.
        for (int offset = 0; offset <= 0; ++offset) {
            for (int i = 0; i < 7; ++i) {
                final int j = offset + this.randomBagIndex();
                final int temp = this.bag[i + offset];
                this.bag[i + offset] = this.bag[j];
                this.bag[j] = temp;
            }
        }
    }

    // randomBagIndex — generator 0, range 0..6
    public int randomBagIndex() {
        return this.rngs[0].nextRandom((short) 0, (short) 6);
    }

    // randomMask — 10-bit row mask with compareResult bits cleared, from generator 1
    public short randomMask(final int compareResult) {
        // Starts with all ten low bits set; each pass clears one more bit, so the count argument
        // is the number of holes in the row.
        int mask = 1023;
        for (int i = 0; i < compareResult; ++i) {
            int bit;
            // Starts at a random bit 0 to 9. If that bit is already clear, it steps three
            // positions lower, wrapping through the shift by 10: bit 1 becomes 2048 and then 256,
            // which is bit 8. Because 3 and 10 share no factor, the walk reaches every position,
            // so with ten or fewer holes it always finds a set bit.
            for (bit = 1 << this.rngs[1].nextRandom((short) 0, (short) 9); (mask & bit) == 0; bit >>= 3) {
                if (bit < 8) {
                    bit <<= 10;
                }
            }
            mask &= ~bit;
        }
        return (short) mask;
    }

    // Falling state: gravity accumulator
    public void updateFalling(final int gameSpeed) {
        // Works as an accumulator: each row step adds one delay back. For example, with a 100 ms
        // delay, a timer of 20 and a 125 ms tick, the timer goes to -105, and two steps bring it
        // to 95.
        this.dropTimer -= gameSpeed;
        while (this.dropTimer <= 0) {
            // Soft-drop steps score only below the deepest row reached and send command 13; plain
            // gravity steps do not score.
            if (this.currentPiece.fall() && this.currentPiece.hidden) {
                this.adjustFloor();
                this.listener.handleCommandSimple(13, this.score);
            }
            if (!this.currentPiece.canFall()) {
                this.state = 4;
                // Reaching a new deepest row restores 15 lock resets and restarts the 500 ms lock
                // timer. Landing where no resets remain locks at once.
                if (this.floorRow < this.currentPiece.row) {
                    this.floorRow = this.currentPiece.row;
                    this.wallKickTicks = 15;
                    this.resetMoveTimer();
                } else if (this.wallKickTicks == 0) {
                    this.lockPiece();
                }
            }
            this.dropTimer += clampDelay(this.currentPiece.hidden ? (this.gravityDelay / 18) : this.gravityDelay);
        }
    }

    // After a hard drop: lock once the clear timer expires
    public void updateHardDropDelay(final int gameSpeed) {
        this.clearTimer -= gameSpeed;
        // Waits while the board is locked, even after the 250 ms is used up.
        if (this.clearTimer <= 0 && !this.grid.locked) {
            this.lockPiece();
        }
    }

    // Landed state: back to falling if a gap opened, else lock (or start the ghost drop) when the lock timer expires
    public void updateLanded(final int gameSpeed) {
        this.lockTimer -= gameSpeed;
        // If a gap has opened under the piece, for example after a shift, it returns to falling
        // without locking.
        if (this.currentPiece.canFall()) {
            this.state = 2;
        } else if (this.lockTimer <= 0) {
            // When the timer runs out, a reversed listener first runs the ghost travel in state 5
            // instead of locking directly.
            if (this.listener.isReversed()) {
                this.doHardLock();
            } else {
                this.lockPiece();
            }
        }
    }

    // Ghost piece steps toward the current piece every 25 ms; locks on arrival or when blocked
    public void updateGhost(final int gameSpeed) {
        // One ghost step per 25 ms, so a capped 125 ms tick runs up to five steps.
        this.ghostTimer -= gameSpeed;
        while (this.ghostTimer <= 0) {
            // The ghost first falls until it reaches row 21, then shifts sideways toward the
            // piece's column, then moves down one row at a time until it reaches the piece's row.
            // If a fall or shift is blocked, or the rows match, the piece locks.
            if (this.ghostPiece.row < 21) {
                if (!this.ghostPiece.fall()) {
                    this.lockPiece();
                    break;
                }
            } else if (this.ghostPiece.column != this.currentPiece.column) {
                if (!this.ghostPiece.move(this.ghostPiece.column > this.currentPiece.column)) {
                    this.lockPiece();
                    break;
                }
            } else if (this.ghostPiece.row == this.currentPiece.row) {
                this.lockPiece();
                break;
            } else {
                this.ghostPiece.setPosition(this.ghostPiece.column, (short) (this.ghostPiece.row + 1));
            }
            this.ghostTimer += 25;
        }
    }

    public int sendScore(final int b) {
        // -60 means no bonus is pending. Otherwise the returned value is the bonus minus b; for
        // example, a bonus of 3 and b of 2 give 1, reported with command 9.
        int score = -60;
        if (this.pendingBonus > 0) {
            score = this.pendingBonus - b;
        }
        if (score != -60) {
            this.listener.handleCommand(9, this.score, score);
        } else if (b > 0) {
            this.listener.handleCommand(7, this.score, b);
        }
        this.pendingBonus = 0;
        return score;
    }

    public void lockPiece() {
        final Piece piece = this.currentPiece;
        piece.landed = true;
        boolean top = true;
        // Writes the four cells into the board with the sprite and each cell's nibble for the
        // current rotation, and updates the column heights.
        for (int i = 0; i < 4; ++i) {
            final int cellCol = piece.column + piece.getCellX(i);
            final int cellRow = piece.row + piece.getCellY(i);
            final byte nib = piece.getNibble(i, piece.rotation);
            final Board board = piece.board;
            board.cells[cellRow].set(cellCol, piece.getSprite(), nib);
            piece.board.updateHeight(cellCol, cellRow);
            // One cell at row 20 or deeper is enough to keep the landed flag false.
            if (cellRow >= 20) {
                top = false;
            }
        }
        this.landed = top;
        this.listener.handleCommandSimple(5, this.score);
        // The first lockRows call only measures the rows; processLines calls it again with true.
        final int clearedMask = this.grid.lockRows(false);
        this.seed = Board.countBits(clearedMask, 16);
        this.state = 6;
    }

    // Marks the spin position, locks the rows and scores them
    public void processLines() {
        // A spin is marked only if the position still holds at lock time; otherwise the flag is
        // dropped before scoring. Passing (-1, -1) clears the mark.
        if (this.isAutoRepeat()) {
            if (this.isTSpinPosition()) {
                this.grid.setPosition(this.currentPiece.column, this.currentPiece.row);
            } else {
                this.setAutoRepeat(false);
            }
        } else {
            this.grid.setPosition((short) (-1), (short) (-1));
        }
        this.grid.lockRows(true);
        final Channel ctx = TetrisGame.getInstance().getGameState();
        // In mode 4, once the stack's top row is under 24, four rows are inserted. They go at row
        // 24 if rowMask already has bits; otherwise the start row is drawn from generator 1
        // between 24 and 36. Each inserted row sets bit row - 16 in rowMask, so a start at 24 sets
        // bits 8 to 11.
        if (ctx.mode == 4) {
            final Board grid = this.grid;
            final LcgRandom shakeRng = this.rngs[1];
            grid.pieceIndex = -1;
            if (grid.topRow < 24) {
                if (grid.rowMask == 0) {
                    grid.pieceIndex = shakeRng.nextRandom((short) 24, (short) 36);
                } else {
                    grid.pieceIndex = 24;
                }
                for (int i = 0; i < 4; ++i) {
                    grid.shiftRowsDown(grid.pieceIndex + i);
                    grid.rowMask |= 1 << grid.pieceIndex + i - 16;
                }
            }
        }
        // The row count comes from lockPiece; the return value is stored for sendScore in mode
        // three.
        this.linesToSend = this.scoreLines(this.seed, this.isAutoRepeat());
        this.state = 7;
    }

    // Sends rows, adds bonus rows and checks the end conditions after a lock
    public void checkEndConditions() {
        // Counts the piece before the line-mode step limit is checked below.
        ++this.stepCount;
        final Channel ctx = TetrisGame.getInstance().getGameState();
        if (ctx.isModeThree()) {
            this.sendScore(this.linesToSend);
        }
        if (TetrisGame.getInstance().getGameState().isModeFourB()) {
            // Adds one row for each 10000 points past the threshold. For example, a score of
            // 150000 against 130000 adds two rows and leaves the threshold at 150000.
            while (this.score > this.nextBonusScore) {
                this.grid.clearRow((short) 2047, true);
                this.nextBonusScore += 10000;
            }
        }
        // The checks run in a fixed order and the first nonzero result wins: top-out 1, blocked
        // spawn 3, line goal 4, step limit 5, drop-score goal 8, deferred time limit 6.
        int endResult = 0;
        if (this.landed) {
            endResult = 1;
        }
        if (endResult == 0) {
            final Piece p = this.peekNextPiece();
            // Looks at the piece that will actually spawn, held or queued, in its present
            // rotation.
            if (!p.canMove(0, 0, p.rotation)) {
                endResult = 3;
            }
        }
        if (endResult == 0) {
            // Mode 0 ends after 150 lines. In mode two the line count is reset to 0 when result 4
            // is set.
            if (ctx.mode == 0) {
                if (this.getLinesCleared() >= 150) {
                    endResult = 4;
                }
            } else if (ctx.isModeTwo() && this.getLinesCleared() >= 0) {
                this.setLinesCleared(0);
                endResult = 4;
            }
        }
        if (endResult == 0 && ctx.isModeFive() && this.getStepCount() >= ctx.stepLimit) {
            endResult = 5;
        }
        final boolean isHiddenLevelMode = ctx.mode == 4;
        // In mode 4 the goal is measured on the drop score, which includes line scores, against
        // the channel's lineGoal.
        if (endResult == 0 && isHiddenLevelMode && this.getDropScore() >= ctx.lineGoal) {
            endResult = 8;
        }
        if (endResult == 0 && this.garbagePending && ctx.isActiveMode()) {
            endResult = 6;
        }
        if (endResult != 0) {
            this.setPendingResult(endResult);
        }
        this.listener.handleCommandSimple(14, this.score);
        // Command 14 is sent whether or not a result was set; state 8 then decides between respawn
        // and the end state.
        this.state = 8;
    }

    public void applyLevelUps() {
        // Stops at level 15, the last level gravityDelayFor covers. A large surplus can raise
        // several levels in one call.
        while (this.linesToNextLevel <= 0 && this.level < 15) {
            this.levelUp();
        }
    }

    public void levelUp() {
        ++this.level;
        // Each level adds 10 to the count, so a leftover surplus carries over. For example, -3
        // becomes 7.
        this.linesToNextLevel += 10 + 0;
        this.listener.handleCommandSimple(12, this.score);
    }

    // Scores cleared rows; sets spinType and returns the number of rows to send
    public int scoreLines(final int rows, final boolean tspin) {
        // combo is the row count returned to the caller; scoreAndBonus is multiplied by the level
        // and added to the drop score.
        int scoreAndBonus = 0;
        int combo = 0;
        this.spinType = -1;
        switch (rows) {
            case 1: {
                if (tspin) { scoreAndBonus = 800; combo = 2; this.spinType = 1; }
                else { scoreAndBonus = 100; }
                break;
            }
            case 2: {
                if (tspin) { scoreAndBonus = 1200; combo = 4; this.spinType = 2; }
                else { scoreAndBonus = 300; combo = 1; }
                break;
            }
            case 3: {
                scoreAndBonus = 500;
                combo = 2;
                break;
            }
            case 4: {
                scoreAndBonus = 800;
                combo = 4;
                this.spinType = 3;
                break;
            }
            case 0: {
                if (tspin) { scoreAndBonus = 400; this.spinType = 0; }
                break;
            }
        }
        boolean dbRow = false;
        // Four rows or a spin that clears rows keep the back-to-back chain going; a plain one- to
        // three-row clear breaks it. A spin with no rows leaves the chain unchanged.
        if (rows == 4 || (tspin && rows > 0)) {
            if (this.backToBack) {
                // Shifting left 15 and dividing by 65536 adds half. For example, a four-row clear
                // goes from 800 to 1200, combo goes from 4 to 5, and spinType goes from 3 to 6.
                scoreAndBonus += (scoreAndBonus << 15) / 65536;
                ++combo;
                dbRow = true;
                this.spinType = 3 + this.spinType;
            }
            this.backToBack = true;
        } else if (rows != 0) {
            this.backToBack = false;
        }
        // The board's dirty flag is true only after a back-to-back bonus.
        this.grid.dirty = dbRow;
        this.linesCleared += rows;
        if (scoreAndBonus * this.level != 0) {
            this.setDropScore(this.getDropScore() + scoreAndBonus * this.level);
        }
        // In mode 0 the level-ups run right away; in other modes the count only goes down.
        this.linesToNextLevel -= rows;
        final Channel ctx = TetrisGame.getInstance().getGameState();
        if (ctx.mode == 0) {
            this.applyLevelUps();
        }
        return combo;
    }

    // Takes a piece from the cache or builds a new one
    public Piece createPiece(final int pieceType) {
        // Each cache slot heads a linked list, through next, of spare pieces of that type. A
        // missing piece is built new, and its cell links are computed once here.
        Piece piece = this.pieceCache[pieceType];
        if (piece == null) {
            final Board grid = this.grid;
            switch (pieceType) {
                case 0: {
                    piece = new IPiece(grid);
                    break;
                }
                case 1: {
                    piece = new SPiece(grid);
                    break;
                }
                case 2: {
                    piece = new TPiece(grid);
                    break;
                }
                case 3: {
                    piece = new OPiece(grid);
                    break;
                }
                case 4: {
                    piece = new WalkerPiece(grid);
                    break;
                }
                case 5: {
                    piece = new ShapePiece(grid);
                    break;
                }
                case 6: {
                    piece = new LPiece(grid);
                    break;
                }
            }
            // connection bits from each cell to its neighbours inside the 4x4 shape
            final boolean[][] occupied = new boolean[4][4];
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 4; ++j) {
                    occupied[i][j] = false;
                }
            }
            // Offsets are shifted by 1 so a shape fits the 4x4 grid. This assumes each offset lies
            // between -1 and 2.
            for (int i = 0; i < 4; ++i) {
                final int x = piece.cellOffsetX[i] + 1;
                final int y = piece.cellOffsetY[i] + 1;
                occupied[x][y] = true;
            }
            for (int i = 0; i < 4; ++i) {
                final int x = piece.cellOffsetX[i] + 1;
                final int y = piece.cellOffsetY[i] + 1;
                byte links = 0;
                // Each neighbour sets one bit in each nibble: y-1 gives 0x88 (the byte -120), x+1
                // gives 0x44, y+1 gives 0x22 and x-1 gives 0x11. For example, neighbours at y-1
                // and x+1 give 0xCC.
                if (Piece.inBounds(x, y - 1) && occupied[x][y - 1]) {
                    links = -120;
                }
                if (Piece.inBounds(x + 1, y) && occupied[x + 1][y]) {
                    links |= 0x44;
                }
                if (Piece.inBounds(x, y + 1) && occupied[x][y + 1]) {
                    links |= 0x22;
                }
                if (Piece.inBounds(x - 1, y) && occupied[x - 1][y]) {
                    links |= 0x11;
                }
                piece.cellData[i] = links;
            }
        } else {
            // Takes the head of the list and detaches it; the piece is reset to rotation 0 on the
            // current board, so a cached piece is never handed out with its old position.
            if (piece.next == null) {
                this.pieceCache[pieceType] = null;
            }
            piece.board = this.grid;
            piece.reset();
            piece.rotation = 0;
            this.pieceCache[pieceType] = piece.next;
            piece.next = null;
        }
        return piece;
    }

    // Returns a piece to the cache
    public void recyclePiece(final Piece piece) {
        // Null is ignored, which lets callers pass an empty slot. The piece becomes the new head
        // of its type's list.
        if (piece == null) {
            return;
        }
        if (this.pieceCache[piece.getIndex()] == null) {
            this.pieceCache[piece.getIndex()] = piece;
        } else {
            piece.next = this.pieceCache[piece.getIndex()];
            this.pieceCache[piece.getIndex()] = piece;
        }
    }

    // Gravity delay in ms for a level
    public static int gravityDelayFor(final int level) {
        // Levels outside 1 to 15 return 0. The falling step then clamps that to 30 ms, the same as
        // level 15.
        switch (level) {
            case 1: {
                return 1000;
            }
            case 2: {
                return 900;
            }
            case 3: {
                return 800;
            }
            case 4: {
                return 700;
            }
            case 5: {
                return 600;
            }
            case 6: {
                return 450;
            }
            case 7: {
                return 320;
            }
            case 8: {
                return 220;
            }
            case 9: {
                return 150;
            }
            case 10: {
                return 100;
            }
            case 11: {
                return 85;
            }
            case 12: {
                return 70;
            }
            case 13: {
                return 55;
            }
            case 14: {
                return 40;
            }
            case 15: {
                return 30;
            }
            default: {
                return 0;
            }
        }
    }

    // Delays shorter than 30 ms are raised to 30
    public static int clampDelay(final int delay) {
        // For example, level 15 soft drop gives 30 / 18 = 1, which is raised to 30.
        return (delay < 30) ? 30 : delay;
    }

    // Lock delay of 500 ms
    public void resetMoveTimer() {
        this.lockTimer = 500;
    }

    // 250 ms before a hard-dropped piece locks
    public void resetClearTimer() {
        this.clearTimer = 250;
    }

    // Piece index 5 with at least three of its four diagonal corners filled
    public boolean isTSpinPosition() {
        // Only piece index 5 can count as a spin.
        if (this.currentPiece.getIndex() != 5) {
            return false;
        }
        final short col = this.currentPiece.column;
        final short row = this.currentPiece.row;
        // col must be 1 to 8 and row under 39, so that col±1 stays inside the ten columns and
        // row+1 stays inside the 40 rows.
        if (col <= 0 || col >= 9 || row >= 39) {
            return false;
        }
        boolean tl = this.grid.isFilled(col - 1, row + 1);
        boolean tr = this.grid.isFilled(col + 1, row + 1);
        boolean bl = this.grid.isFilled(col - 1, row - 1);
        boolean br = this.grid.isFilled(col + 1, row - 1);
        int count = 0;
        if (tl) {
            ++count;
        }
        if (tr) {
            ++count;
        }
        if (bl) {
            ++count;
        }
        if (br) {
            ++count;
        }
        // Three or four filled diagonal corners count as a spin position.
        return count >= 3;
    }

    // Starts the ghost piece that travels to the current piece
    public void doHardLock() {
        // ghostTimer starts at 0, so the first ghost step happens on the next tick; the copy is
        // reset to its start position before travelling.
        this.state = 5;
        this.ghostTimer = 0;
        this.ghostPiece = this.copyPiece(this.ghostPiece, this.currentPiece, this.grid);
        this.ghostPiece.reset();
        this.listener.handleCommandSimple(3, this.score);
    }

    // One point when the piece went below the deepest row reached
    public void adjustFloor() {
        // Scores only steps below the deepest row recorded since spawn; floorRow starts at 19 on
        // each spawn.
        if (this.floorRow < this.currentPiece.row) {
            this.addDropScore(1);
        }
    }

    public void prepareStartRows() {
        // Fills the start rows with false as the flag for clearRow, unlike the garbage and bonus
        // rows, which pass true.
        this.fillStartRows(false);
    }

    // Copies src into a pooled piece on src's board
    public Piece copyPieceKeepBoard(final Piece dst, final Piece src) {
        // Passing null keeps the copy on src's board.
        return this.copyPiece(dst, src, null);
    }

}
