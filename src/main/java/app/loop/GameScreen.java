package app.loop;

import app.audio.CompactString;
import app.audio.SoundPlayer;
import app.graphics.Draw;
import app.graphics.ImageLoader;
import app.graphics.SequencePlayer;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;

/**
 * Screen that runs its setup as a Runnable, one step per pass of run(), tracked by menuOption,
 * until run() sets lastKey to 2.
 */
public final class GameScreen extends MenuBase implements Runnable {
    private static final short LAYER_ACCENT = 39;

    private int[] coords = new int[10];
    private int state;
    private int actionDelay;
    private int cursorIndex2;
    private int scrollOffset3;

    /**
     * Values of phase. setFocused picks one from its mode argument, and run() branches on it at
     * almost every step.
     */
    private static final int PHASE_IDLE    = 0;
    private static final int PHASE_PLACING = 1;
    private static final int PHASE_PAUSED  = 2;
    private int cursorIndex3;
    private int counter;
    private byte phase;
    private boolean paused;
    private int scrollOffset2;
    private int boardX;
    private int boardY;
    private int viewWidth;
    private int height;
    private short basePriority;
    private int menuOption;
    private Thread worker;
    /**
     * Step handshake for run(): 0 lets the next step run, 1 means a step has run and the thread
     * waits, 2 ends the loop.
     */
    private int lastKey;
    private int lastKey2;
    private int frameCount3;

    private static final int STRIP_MAX_TRACKS = 32;
    /**
     * Both arrays hold STRIP_MAX_TRACKS entries. They are filled by catalog.assignTrack and then
     * passed to the drawing and flag-stepping calls for the current piece.
     */
    private int[] history = new int[STRIP_MAX_TRACKS];
    private int[] itemCounts = new int[STRIP_MAX_TRACKS];
    /**
     * Count of pieces still to place. advancePiece lowers it by one per completed piece, and step
     * 3 of run() loops until it reaches 0.
     */
    private byte direction;

    private static final int MAX_PENDING_SPAWNS = 4;
    /**
     * One byte per pending spawn slot (MAX_PENDING_SPAWNS of them). A value of -1 marks an empty
     * slot, and placeNextPiece skips it.
     */
    private byte[] buffer;

    private boolean paused2;
    private boolean chatOpen;
    private int timer;
    private SequencePlayer boardSprites;
    private SequencePlayer actor;
    private SequencePlayer holdSprites;
    private int cursor;
    private int anchor2;
    private int detailOffset;
    private int cursorRow;
    private int cursorY2;
    private short cursorIndex;
    private short rightKeyCode;
    private int depth;
    private int dropDelay;
    private int anchor;
    private Item activeBlock;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    private boolean animating;
    private int dwellTime;
    private SequencePlayer background;

    private static final int PENDING_NONE = -1;
    private int highlight;
    private int hover;
    private boolean moving;
    private boolean leftHeld;
    private boolean bounced;
    private boolean altDown;
    private boolean canSkip;
    private int pendingAction;
    private int columnCount;
    private int targetB;
    private int pendingAction2;
    private int budget;
    private int lastVelocityY;
    private boolean arrived;
    private Item focusSprite;
    private boolean releasePending;
    private Item[] itemList;
    private BattleUnit[] slots;
    private BattleUnit activeSlot2;
    private Stack moveStack;
    private boolean spritesDirty;
    private boolean canScroll;
    private boolean dragging;
    private boolean locked;
    private short lastPathCost;
    private short[] blockedSprites;
    private short[] flagsMain;
    private short[] extraBuffer;
    private Item followedSprite;
    private boolean dirtyLayout;
    private short[] commandFlags;
    private int primaryMode;
    private boolean animating2;
    private boolean rowsOpen;
    private short[] optionFlags;
    private boolean detailOpen;

    private static final short STATE_INFO2 = 2;
    private short[] offsets;
    private int subState;
    private int cycleCount;
    private Item cookingItem;
    private int menuIndex;
    private int lastSelectedId;
    private int gapX;
    private int bookmark;
    private int maxLabelWidth;
    private int maxValueWidth;
    private int cursorPos;
    private int savedRow;
    private int detailSlot;
    private int columnIndex;
    private int priceIndex;
    private boolean closing;
    private boolean closing2;
    private boolean refreshPending;
    private SequencePlayer[] buttons;
    private int pendingTarget;
    private int selectedMode;
    private int selectedRef;
    private int pendingCode;
    private int idleAccumulator;
    private int idleBase;
    private short[] glyphIndex;
    private int soundDelay;
    private int idleTicks;

    private static final short[] leftKeys = {
        14, 15, 12, 13
    };

    private static final short[] fixedIds = {
        14, 15
    };
    private int queueSize;
    private int[] queueKinds;
    private Item[] blockedSprites2;
    private int[] queueArgs;
    private int[] queueFlags;
    private BattleModel controller;
    private TileMap catalog;
    private int scrollPos;
    private int menuTimer;
    private SequencePlayer rightButton;
    private int opState;
    private int opTarget;
    private int subMode;
    private int lastRef;
    private boolean jumpRequested;
    private int phase2;
    private int actionIndex;
    private int iconIdA;
    private int iconIdB;
    private int actionArg;
    private int tickOffset;
    private Item activeItem;
    private int pageMode;
    private Item bestTarget;
    private int mode;
    private int roundPhase;
    private int headerHeight;
    private int areaHeight;
    private SequencePlayer[] buttons2;
    private int[][] cardPositions;
    private int frameCount;
    private int progressMax;
    private int cardCount;
    private int delayCount;
    private int gravity;
    private int growthRate;
    private int[] lifeTimers = new int[4];
    private int[] ageValues = new int[4];
    private byte[] cardMarks = new byte[4];
    private int activeSlot;
    private int anchorPos;
    private int altProgress;
    private int startPos;
    private int endPos;
    private int frameIndex;
    private SequencePlayer buttonA;
    private SequencePlayer buttonB;
    private int cellSize;
    private int cellDivisor;
    private int level;
    private SequencePlayer buttonC;

    private static final byte[] columnSteps = {
        2, 2, 2, 0, 0, 2, 2, 1
    };

    private static final byte[] NEIGHBOUR_OFFSETS = {
        0,  1,
        -1, -2,
        2, -1,
        1,  0
    };
    private byte[][] dataLists;
    private byte[] lookupBytes;
    private short[][] frameRects;
    private int scaleFactor;
    private int frameCount2;
    private int spawnsLeft;
    private int currentRow;
    private SequencePlayer buttonD;
    private int panX;
    private int panY;
    private int focusIndex;
    private int halfSize;
    private int baseSpeed;
    private int swayTimerX;
    private int swayTimerY;
    private int endX;
    private int endY;
    private int buyMode;
    private int buyItem;
    private int buyQuantity;
    private short[] cookBuffer;
    private CompactString[] menuItems;

    public GameScreen(SimsCanvas screen) {
        super(screen);
    }

    public final boolean isPhaseIdle() {
        if (phase == PHASE_IDLE) {
            return true;
        }
        return false;
    }

    public final boolean isPhasePaused() {
        if (phase == PHASE_PAUSED) {
            return true;
        }
        return false;
    }

    public final void run() {
        // Setting lastKey to 1 below means each step runs only once lastKey is put back to 0. The
        // one-second timed wait limits how long a missed notify can stall the loop.
        while (lastKey != 2) {
            if (lastKey != 0) {
                try {
                    synchronized (this) {
                        wait(1000L);
                        continue;
                    }
                } catch (InterruptedException e1) {
                    continue;
                }
            }
            // Marks this pass as taken before the switch, so that every continue falls back into
            // the wait above.
            lastKey = 1;
            GameScreen self = this;
            SimsCanvas screen = super.screen;
            switch (self.menuOption) {
                case 0:
                    self.menuOption++;
                    continue;
                case 1:
                    {
                        TileMap catalog;
                        (catalog = self.catalog).setViewport(0, 0, self.viewWidth, self.height);
                        self.spritesDirty = true;
                        self.canScroll = true;
                        int flags = 1;
                        // In the paused phase, a counter of 99 is turned into 5 and animation is
                        // enabled. Any other counter value leaves the catalog unanimated.
                        if (self.phase == PHASE_PAUSED) {
                            GameScreen self2 = self;
                            boolean animated = false;
                            if (self2.counter == 99) {
                                self2.counter = 5;
                                animated = true;
                            }
                            self2.catalog.setAnimated(animated);
                            self2.activeSlot2.setAnimation(1);
                        } else if (self.phase == PHASE_PLACING) {
                            GameScreen self2 = self;
                            self.catalog.setItemIndex(((MenuBase) self2).screen.getHoverIndex());
                            BattleUnit[] friends = self2.getFriendSprites();
                            for (int i = 0; i < friends.length; i++) {
                                BattleUnit unit;
                                if ((unit = friends[i]).getState() != 0) {
                                    unit.addFlag(32);
                                }
                            }
                            // With more than one friend sprite, the camera target is not taken
                            // from activeSlot2. targetX and targetY keep their previous values.
                            if (self.getFriendSprites().length > 1) {
                                flags = 0;
                            }
                        } else {
                            GameScreen self2 = self;
                            self.catalog.setMode(((MenuBase) self2).screen.getCurrentIndex());
                            // A counter of 96 is turned into 5 here. This also clears the
                            // controller and switches to STATE_INFO2.
                            if (self2.counter == 96) {
                                self2.counter = 5;
                                self2.assignItem(self2.activeSlot2);
                                self2.menuTimer = 120;
                                self2.controller.clearAll();
                                GameScreen self3 = self2;
                                self2.restoreActions();
                                self3.setState2(STATE_INFO2);
                            }
                        }
                        if (flags != 0) {
                            GameScreen self2 = self;
                            BattleUnit slot;
                            int col = (slot = self.activeSlot2).getCol();
                            int row = slot.getRow();
                            self.targetX = catalog.toScreenX(col, row);
                            self.targetY = catalog.toScreenY(col, row);
                        }
                        // The cursor is placed directly on the target, with no movement, before
                        // the camera snaps to it.
                        self.cursorX = self.targetX;
                        self.cursorY = self.targetY;
                        self.clearPointerTarget();
                        self.snapCameraToTarget();
                        self.menuOption++;
                        screen.resetFlagCursor();
                        continue;
                    }
                case 2:
                    {
                        // Every value chosen below keeps bit 8 set, for example 131080 = 0x20008,
                        // 40 = 8 | 32 and 134217752 = 0x8000018, which contains 24.
                        int flags = 8;
                        switch (self.phase) {
                            case PHASE_PLACING:
                                if (screen.getHoverIndex() == LAYER_ACCENT) {
                                    flags = 131080;
                                    break;
                                }
                                if (screen.getHoverIndex() == 41) {
                                    flags = 262152;
                                }
                                break;
                            case PHASE_PAUSED:
                                flags = 40;
                                break;
                            default:
                                {
                                    flags = 24;
                                    Item item;
                                    if ((item = self.findSpriteByType(10)) != null) {
                                        // Each type test is separate. Type 46 assigns its value
                                        // outright, which still includes the default 24. The later
                                        // types OR in a single high bit.
                                        if (item.getType() == 46) {
                                            flags = 134217752;
                                        }
                                        if (item.getType() == 48) {
                                            flags |= 0x10000000;
                                        }
                                        if (item.getType() == 50) {
                                            flags |= 0x20000000;
                                        }
                                        if (item.getType() == 52) {
                                            flags |= 0x40000000;
                                        }
                                    }
                                    break;
                                }
                        }
                        // menuOption advances only when tickFlags reports true. Otherwise this
                        // same step runs again on the next pass.
                        if (screen.tickFlags(flags)) {
                            self.menuOption++;
                        }
                        continue;
                    }
                case 3:
                    {
                        ImageLoader loader = screen.getArchive();
                        TileMap catalog = self.catalog;
                        if (self.isPhasePaused()) {
                            // Layers 1 to 4 are each drawn twice, with 38 and then 35, against
                            // layer 0. The last argument runs from 0 to 3, one value per layer.
                            int[] l0 = catalog.getLayer(0);
                            int[] l1 = catalog.getLayer(1);
                            Draw.drawLayer(loader, 38, l0, l1, 0);
                            Draw.drawLayer(loader, 35, l0, l1, 0);
                            int[] l2 = catalog.getLayer(2);
                            Draw.drawLayer(loader, 38, l0, l2, 1);
                            Draw.drawLayer(loader, 35, l0, l2, 1);
                            int[] l3 = catalog.getLayer(3);
                            Draw.drawLayer(loader, 38, l0, l3, 2);
                            Draw.drawLayer(loader, 35, l0, l3, 2);
                            int[] l4 = catalog.getLayer(4);
                            Draw.drawLayer(loader, 38, l0, l4, 3);
                            Draw.drawLayer(loader, 35, l0, l4, 3);

                            self.resetColumns();
                            self.menuOption++;
                            continue;
                        }
                        self.placeNextPiece();
                        // advancePiece lowers direction only when a step completes, so this loop
                        // keeps polling until every pending piece is placed.
                        while (self.direction > 0) {
                            self.advancePiece();
                        }
                        self.menuOption++;
                        continue;
                    }
                case 4:
                    {
                        short[] states = null;
                        int delay = 0;
                        if (self.isPhasePaused()) {
                            states = leftKeys;
                            // Delays are written as 100 times a factor: 3000, 8000 and 10000. When
                            // the hover index is PENDING_NONE, states stays null and the delay
                            // stays 0.
                            delay = 100 * 30;
                        } else if (screen.getHoverIndex() == LAYER_ACCENT) {
                            states = fixedIds;
                            delay = 100 * 80;
                        } else if (screen.getHoverIndex() != PENDING_NONE) {
                            states = leftKeys;
                            delay = 100 * 100;
                        }
                        self.glyphIndex = states;
                        self.soundDelay = delay;
                        self.menuOption++;
                        continue;
                    }
                case 5:
                    // counter holds the value setFocused derived from its mode, possibly rewritten
                    // to 5 in step 1.
                    self.setState(self.counter);
                    if (self.isPhasePaused()) {
                        self.onKeyPressed((byte) 1);
                    } else {
                        self.onKeyPressed((byte) 0);
                    }
                    // Ends the run() loop after this pass. There is no further step.
                    self.lastKey = 2;
                    screen.setFadeTint(0x00030303);
                    screen.startFadeIn();
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Takes the first occupied spawn slot whose friend sprite has no slot yet. The slot index goes
     * into lastKey2 and the piece id into frameCount3. If no slot qualifies, both keep their old
     * values.
     */
    private void placeNextPiece() {
        for (int slot = 0; slot < MAX_PENDING_SPAWNS; slot++) {
            byte pieceId;
            BattleUnit unit;
            if ((pieceId = buffer[slot]) != -1
                    && (unit = findFriendSprite(pieceId)).getSlot() == PENDING_NONE) {
                lastKey2 = slot;
                frameCount3 = pieceId;
                catalog.assignTrack(pieceId, history, itemCounts);
                super.screen.resetFlagCursor();
                return;
            }
        }
    }

    /**
     * Looks up the first buffer entry that is -1, the empty-slot marker.
     */
    private int findFreeKey() {
        return SimsCanvas.indexOfByte(-1, buffer);
    }

    /**
     * One polling step for the piece chosen by placeNextPiece. It does nothing visible until
     * stepFlags returns true.
     */
    private void advancePiece() {
        SimsCanvas screen = super.screen;
        BattleModel controller = this.controller;
        // Local copies are taken before the fields are reset below. The piece-0 check therefore
        // uses the id that was just placed, not the -1 stored afterwards.
        int lastKey2 = this.lastKey2;
        int frameCount3 = this.frameCount3;
        // Value 0 of the piece selects 512, and anything else selects 256. resetColumns makes the
        // same choice with 4096 and 8192.
        int flags = controller.getValue(frameCount3, 0) == 0 ? 512 : 256;
        SimsCanvas.collectGarbage();
        if (screen.stepFlags(flags, history, itemCounts, lastKey2)) {
            int pieceId = frameCount3;
            BattleModel model;
            int kind = (model = this.controller).getValue(pieceId, 2);
            // Kinds 0, 1 and 2 get their own frames. Any other kind falls through to 81, or to 73
            // in the second set.
            int frame = model.getValue(pieceId, 0) == 0
                    ? kind == 0 ? 78 : kind == 1 ? 79 : kind == 2 ? 80 : 81
                    : kind == 0 ? 70 : kind == 1 ? 71 : kind == 2 ? 72 : 73;
            Draw.drawLayer(screen.getArchive(), frame, history, itemCounts, lastKey2);

            BattleUnit unit;
            (unit = findFriendSprite(frameCount3)).setRow(lastKey2);
            this.frameCount3 = -1;
            this.lastKey2 = lastKey2 + 1;
            direction--;
            if (frameCount3 == 0) {
                resetColumns();
            }
            // Chains straight into the next pending piece, so the loop in run() keeps stepping
            // without re-entering step 3.
            if (direction > 0) {
                placeNextPiece();
            }
        }
    }

    /**
     * Rebuilds the arrays for piece 0 and then blocks in runFlagsUntilDone. Unlike advancePiece,
     * it does not poll.
     */
    private void resetColumns() {
        catalog.assignTrack(0, history, itemCounts);
        int flags = controller.getValue(0, 0) == 0 ? 4096 : 8192;
        super.screen.runFlagsUntilDone(flags, history, itemCounts, 0);
    }

    /**
     * Resets all per-session state and maps mode to a phase and a counter. 99 gives paused with
     * counter 99. 98 gives paused and 100 gives placing, both with counter 5. 97 sets menuTimer to
     * 30 with counter 5. -1 becomes 5. Any other value passes through unchanged.
     */
    public final void setFocused(int mode) {
        SimsCanvas screen;
        BattleModel model;
        (model = (screen = super.screen).getCampaign()).resetModel();
        if (sourceSprites == null) {
            sourceSprites = new SequencePlayer();
            targetSprites = new SequencePlayer();
        }
        state = 0;
        actionDelay = 0;
        cursorIndex2 = 0;
        scrollOffset3 = 0;
        cursorIndex3 = -1;
        paused = false;
        scrollOffset2 = Draw.measureSetting(585, 0) + Draw.measureSetting(584, 0);
        boardX = 0;
        boardY = 0;
        viewWidth = ((Displayable) screen).getWidth();
        // Play-area height is the screen height minus 15 and minus the setting sum, plus 5. For
        // example, 320 - 15 - 40 + 5 gives 270.
        height = ((Displayable) screen).getHeight()
                - 15 - scrollOffset2 + 5;
        // Example: a height of 270 gives 270 / 26 = 10.
        basePriority = (short) (height / 26);
        worker = null;
        lastKey = 0;
        GameScreen self = this;
        lastKey2 = 0;
        self.frameCount3 = 0;
        self.direction = 0;
        if (!self.isPhasePaused()) {
            // Arrays below are allocated on first use and reused across sessions. Only their
            // contents are reset here.
            if (self.buffer == null) {
                self.buffer = new byte[MAX_PENDING_SPAWNS];
            }
            SimsCanvas.fillBytes(self.buffer, -1);
        }
        paused2 = false;
        chatOpen = false;
        timer = 0;
        cursor = model.getStartCount();
        anchor2 = 0;
        detailOffset = 0;
        cursorIndex = -1;
        rightKeyCode = -1;
        activeBlock = null;
        hover = 0;
        moving = false;
        leftHeld = false;
        bounced = false;
        altDown = false;
        canSkip = false;
        pendingAction = 0;
        columnCount = 0;
        targetB = 0;
        pendingAction2 = 0;
        budget = 0;
        lastVelocityY = 0;
        arrived = false;
        focusSprite = null;
        releasePending = false;
        itemList = null;
        slots = null;
        activeSlot2 = null;
        if (moveStack == null) {
            moveStack = new Stack<>();
        }
        moveStack.removeAllElements();
        spritesDirty = true;
        canScroll = true;
        dragging = false;
        locked = false;
        lastPathCost = 0;
        if (blockedSprites == null) {
            blockedSprites = new short[55];
            flagsMain = new short[55];
            extraBuffer = new short[55];
        }
        followedSprite = null;
        dirtyLayout = false;
        if (commandFlags == null) {
            short[] states;
            // Built once: a 15-entry menu array started with 66, followed by seven appended
            // entries.
            SimsCanvas.initMenuState(states = new short[15], 66, screen.getBannerX());
            SimsCanvas.appendMenuItem(states, 67);
            SimsCanvas.appendMenuItem(states, 60);
            SimsCanvas.appendMenuItem(states, 61);
            SimsCanvas.appendMenuItem(states, 70);
            SimsCanvas.appendMenuItem(states, 72);
            SimsCanvas.appendMenuItem(states, 74);
            SimsCanvas.appendMenuItem(states, 42);
            commandFlags = states;
        }
        primaryMode = 0;
        animating2 = false;
        rowsOpen = false;
        if (optionFlags == null) {
            optionFlags = new short[20];
        }
        detailOpen = false;
        if (offsets == null) {
            offsets = new short[25];
        }
        subState = 0;
        cookingItem = null;
        menuIndex = -1;
        lastSelectedId = 0;
        gapX = 0;
        cursorPos = 0;
        savedRow = 0;
        detailSlot = 0;
        columnIndex = 0;
        priceIndex = 0;
        closing = false;
        closing2 = false;
        refreshPending = false;
        pendingTarget = PENDING_NONE;
        selectedMode = 0;
        selectedRef = 0;
        pendingCode = 0;
        idleAccumulator = 0;
        idleBase = 0;
        glyphIndex = null;
        idleTicks = 0;
        GameScreen self2 = this;
        queueSize = 0;
        if (self2.queueKinds == null) {
            self2.queueKinds = new int[3];
            self2.blockedSprites2 = new Item[3];
            self2.queueArgs = new int[3];
            self2.queueFlags = new int[3];
        }
        // Queue entries start as -1 kind with a null item. queueSize is reset to 0 just above.
        SimsCanvas.fillInts(self2.queueKinds, -1);
        SimsCanvas.fillNull(self2.blockedSprites2, null);
        controller = model;
        catalog = screen.getPeople();
        scrollPos = model.getDefaultCount();
        menuTimer = 0;
        jumpRequested = false;
        phase2 = 0;
        activeItem = null;
        pageMode = 0;
        bestTarget = null;
        if (lifeTimers == null) {
            lifeTimers = new int[4];
            ageValues = new int[4];
            cardMarks = new byte[4];
        }
        dataLists = null;
        lookupBytes = null;
        frameRects = null;
        buyMode = 0;
        if (boardSprites == null) {
            boardSprites = new SequencePlayer();
            actor = new SequencePlayer();
            holdSprites = new SequencePlayer();
            background = new SequencePlayer();
            buttons = new SequencePlayer[MAX_PENDING_SPAWNS];
            for (int i = 0; i < MAX_PENDING_SPAWNS; i++) {
                buttons[i] = new SequencePlayer();
            }
            rightButton = new SequencePlayer();
            buttons2 = new SequencePlayer[24];
            cardPositions = new int[24][3];
            for (int i = 0; i < 24; i++) {
                buttons2[i] = new SequencePlayer();
            }
        }
        // Sequences are set on every call, including when the players are reused, so each session
        // starts from the same frames.
        boardSprites.setSequence(669, 20);
        actor.setSequence(634, 20);
        holdSprites.setSequence(633, 20);
        background.setSequence(565, 20);
        rightButton.setSequence(581, 20);
        initResources();
        this.phase = PHASE_IDLE;
        if (mode == 99) {
            this.phase = PHASE_PAUSED;
        } else if (mode == 98) {
            this.phase = PHASE_PAUSED;
            mode = 5;
        } else if (mode == 100) {
            this.phase = PHASE_PLACING;
            mode = 5;
        } else if (mode == 97) {
            menuTimer = 30;
            mode = 5;
        } else if (mode == PENDING_NONE) {
            mode = 5;
        }
        this.counter = mode;
        // setState(1) runs only after counter and phase are final.
        setState(1);
    }

    public final void refresh() {
        // Re-shows only in states 5 or 16, and only while no layout change is pending.
        if ((state == 5 || state == 16)
                && !dirtyLayout) {
            onShow();
        }
    }

    public final void reset() {
        catalog.clearTiles();
        // The two values differ only in bit 8: 0x780673F8 versus 0x780673F0. When the pending
        // screen is 2, that bit is left out.
        int flags = 2013688824;
        if (super.screen.getPendingScreen() == 2) {
            flags = 2013688816;
        }
        super.screen.applyFlagOutputs(flags, -1);
        SoundPlayer soundPlayer;
        (soundPlayer = super.screen.getSoundPlayer()).stop();
    }
}
