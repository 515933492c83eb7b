/*
 * Runs the play screen as a state machine over the field state. While state is 1, a worker thread
 * in run walks through setup stages, one per frame. After that, handleKey advances the current
 * state every frame using the elapsed milliseconds, handleKeys routes input, and paint draws the
 * same state. Overlays held in flags take precedence over the state for both input and drawing:
 * the pause menu (dirtyLayout), an object's action menu (dragging), the options list (animating2),
 * a hint (chatOpen) and a slot list (detailOpen). Live sprites sit in moveStack, are copied lazily
 * into itemList and slots, and pass player actions through a three-entry queue. setFocused must
 * run first, since it creates the reused arrays and players and then enters state 1.
 */
package app.loop;

import app.audio.CompactString;
import app.audio.SoundPlayer;
import app.graphics.FixedMath;
import app.graphics.ImageLoader;
import app.graphics.Point;
import app.graphics.SequencePlayer;
import app.graphics.Sprites;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuBase implements Runnable {
    /**
     * Hover index that useItem sets for item 116. While it is the hover index, run picks flag set
     * 131080 and the short sound list fixedIds.
     */
    private static final short LAYER_ACCENT = 39;

    /**
     * Scratch array shared by getFrameBounds and getPosition calls across the class. Each caller
     * must read it before the next such call overwrites it.
     */
    private int[] coords = new int[10];
    /**
     * Top-level screen state, written only through setState. paint, handleKeys, handleKey and
     * updateMovementFlags each switch on it, so a new state needs a case in all four.
     */
    private int state;
    /**
     * Milliseconds added by every handleKey call. It is zeroed by setState, setPhase,
     * handleCommand(6) and setSubPhase 5 or 9, and it times the cutscene fades and the minigame
     * end screens.
     */
    private int actionDelay;
    /**
     * State to enter once the fade-out started by setDelay has finished; handleKeys applies it and
     * clears it to 0.
     */
    private int cursorIndex2;
    /**
     * First argument for setPendingScreen when state 2 is entered; cursorIndex3 is the second.
     */
    private int scrollOffset3;

    /**
     * Phase of the session chosen in setFocused from its mode argument: 99 and 98 give
     * PHASE_PAUSED, 100 gives PHASE_PLACING, and anything else stays idle.
     */
    private static final int PHASE_IDLE    = 0;
    private static final int PHASE_PLACING = 1;
    private static final int PHASE_PAUSED  = 2;
    private int cursorIndex3;
    /**
     * Mode passed to setFocused after mapping, with 98, 100, 97 and -1 turned into 5. Stage 5 of
     * run enters it as the first real state, and stage 1 looks for the special values 99 and 96.
     */
    private int counter;
    /**
     * One of PHASE_IDLE, PHASE_PLACING or PHASE_PAUSED. The phase changes spawning, ambient unit
     * logic and several menu entries.
     */
    private byte phase;
    /**
     * True in every state except 5 and 7, because setState sets it and then clears it only for
     * those two. When true, the action and options menus are ignored in input, soft keys and
     * drawing.
     */
    private boolean paused;
    /**
     * Combined height of footer frames 585 and 584. Footer rows and the banner are placed this far
     * above the 15 px bottom strip.
     */
    private int scrollOffset2;
    private int boardX;
    private int boardY;
    /**
     * Width of the play view, taken from the screen in setFocused.
     */
    private int viewWidth;
    /**
     * Height of the play view: screen height minus the 15 px strip and scrollOffset2, plus 5.
     */
    private int height;
    /**
     * Play height divided by 26, written into entry 4 of every action menu array. followTarget
     * compares a menu's entry count in entry 0 against it.
     */
    private short basePriority;
    /**
     * Setup stage of run, 0 to 5. Each stage either advances it or leaves it unchanged so that the
     * same stage repeats on the next frame.
     */
    private int menuOption;
    /**
     * Loader thread. handleKey creates it once while state is 1 and wakes it on later frames by
     * clearing lastKey.
     */
    private Thread worker;
    /**
     * Handshake between handleKey and run: 0 asks for one stage, 1 means a stage is running, and 2
     * ends the thread.
     */
    private int lastKey;
    /**
     * Track slot for the unit now being placed. It starts at the buffer index chosen by
     * placeNextPiece and is advanced by advancePiece.
     */
    private int lastKey2;
    /**
     * Id of the unit whose track is being loaded, or -1 once advancePiece has finished it.
     */
    private int frameCount3;

    /**
     * Size of the history and itemCounts scratch pair used by assignTrack, stepFlags and
     * setSlotNumber.
     */
    private static final int STRIP_MAX_TRACKS = 32;
    private int[] history = new int[STRIP_MAX_TRACKS];
    private int[] itemCounts = new int[STRIP_MAX_TRACKS];
    /**
     * Number of spawned units still waiting for a track slot. createSprite raises it, advancePiece
     * lowers it, and while it is above 0 state 5 switches to state 6.
     */
    private byte direction;

    /**
     * Number of unit slots in buffer, which is also the number of footer buttons.
     */
    private static final int MAX_PENDING_SPAWNS = 4;
    /**
     * Unit id held in each of the four slots, or -1 for a free slot. createSprite fills a free
     * slot and removeSprite frees it.
     */
    private byte[] buffer;

    /**
     * Set once the start music has played. initSound retries every frame in state 5 until sound is
     * enabled.
     */
    private boolean paused2;
    /**
     * True while the hint opened by onKeyPressed is shown. It takes over input until confirm
     * closes it.
     */
    private boolean chatOpen;
    /**
     * Elapsed time of the last free-play frame, returned by getLevel.
     */
    private int timer;
    /**
     * Player for the status button, switched between sequences 668, 669 and 670 by drawStatusBar.
     */
    private SequencePlayer boardSprites;
    /**
     * actor and holdSprites mark the footer entry rows in paintHud; bit 1 of an entry's flags
     * picks actor.
     */
    private SequencePlayer actor;
    private SequencePlayer holdSprites;
    /**
     * Money shown on screen. It eases toward the model's money in updateUnits and starts equal to
     * it so that no count-up plays on entry.
     */
    private int cursor;
    /**
     * Selects what confirm does in state 9: 0 back to play, 1 requestMenu, 2 skip event 159, 3 and
     * 4 start cutscenes 6 and 7.
     */
    private int anchor2;
    /**
     * Stage of the timed prompt set by setState2. While it is non-zero, isMenuOpen is true and
     * cursor movement stops.
     */
    private int detailOffset;
    /**
     * Action of the player's unit captured by resetGame. updateState acts on it at the hold stage,
     * and handleKey acts on it again when the prompt ends.
     */
    private int cursorRow;
    /**
     * Prompt progress. It climbs from 0 to 1000 while the bars close, counts past 1000 up to 1500
     * while held, and falls back to 0 as they open.
     */
    private int cursorY2;
    /**
     * Text id of the banner shown above the footer, or -1 for none; rightKeyCode is an optional
     * second text drawn after it.
     */
    private short cursorIndex;
    private short rightKeyCode;
    /**
     * Milliseconds the banner has been shown, which drives its blink.
     */
    private int depth;
    /**
     * How far the banner text has scrolled left, 16.16 pixels.
     */
    private int dropDelay;
    /**
     * Scroll distance after which advanceHold removes the banner: the text width plus 5 px, in
     * 16.16.
     */
    private int anchor;
    /**
     * Item the cursor is on or gliding to, or null while the cursor moves freely.
     */
    private Item activeBlock;
    /**
     * Cursor and target positions, 16.16 world pixels.
     */
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    /**
     * True once the cursor sits exactly on its target. Confirm acts only then.
     */
    private boolean animating;
    /**
     * Milliseconds at rest; paintCursor shows the name label only during the first 1000.
     */
    private int dwellTime;
    /**
     * Cursor sprite, sequence 565 over a target or in menus and 564 otherwise.
     */
    private SequencePlayer background;

    private static final int PENDING_NONE = -1;
    /**
     * Milliseconds during which a cursor snapped to an item ignores free movement; a snap sets it
     * to 200.
     */
    private int highlight;
    /**
     * Key passed to Item.accepts to filter which items the cursor may snap to. setMoveKey sets it.
     */
    private int hover;
    /**
     * True while the cursor glides toward targetX and targetY. It ends when the cursor reaches
     * them.
     */
    private boolean moving;
    /**
     * Direction flags from the keys: bounced moves +x, leftHeld moves -x, altDown moves +y and
     * canSkip moves -y.
     */
    private boolean leftHeld;
    private boolean bounced;
    private boolean altDown;
    private boolean canSkip;
    /**
     * Camera target x and y computed by updateCameraTarget, 16.16 pixels already clamped to the
     * map.
     */
    private int pendingAction;
    private int columnCount;
    /**
     * Camera velocity in x and y, 16.16 pixels per millisecond; budget and lastVelocityY hold the
     * previous frame's values.
     */
    private int targetB;
    private int pendingAction2;
    private int budget;
    private int lastVelocityY;
    /**
     * True when both camera axes reached their targets this frame. Several states wait on it.
     */
    private boolean arrived;
    /**
     * Sprite the camera follows instead of the cursor target, set by setPointerTarget.
     */
    private Item focusSprite;
    /**
     * Set when setPointerTarget clears the followed sprite, so moveCamera keeps dragging the
     * cursor along until the next key clears it.
     */
    private boolean releasePending;
    /**
     * Array copy of moveStack, rebuilt by scrollbarWidth only when spritesDirty is set.
     */
    private Item[] itemList;
    /**
     * Cached units (items with flag 0x4000), rebuilt by getFriendSprites only when canScroll is
     * set.
     */
    private BattleUnit[] slots;
    /**
     * The player's unit: the sprite of kind 0 that createSprite made a BattleUnit.
     */
    private BattleUnit activeSlot2;
    /**
     * Every live sprite in creation order. Adding or removing one must also set spritesDirty.
     */
    private Stack moveStack;
    /**
     * Tells scrollbarWidth to recopy moveStack. canScroll does the same for getFriendSprites.
     */
    private boolean spritesDirty;
    private boolean canScroll;
    /**
     * True while an object's action menu is open for followedSprite.
     */
    private boolean dragging;
    private boolean locked;
    private short lastPathCost;
    /**
     * Three parallel menu arrays of 55 shorts. actionBuffer holds the label or item id of each
     * entry, flagsMain the action code, and extraBuffer a copy kept for buildAlt.
     */
    private short[] actionBuffer;
    private short[] flagsMain;
    private short[] extraBuffer;
    /**
     * Object whose action menu is open, or null.
     */
    private Item followedSprite;
    /**
     * True while the pause menu is open. It is checked before every other overlay.
     */
    private boolean dirtyLayout;
    /**
     * Pause menu entries, built once in setFocused.
     */
    private short[] commandFlags;
    /**
     * Page of the pause menu: 0 commands, 1 to 4 and 6 text pages, 5 cheat list.
     */
    private int primaryMode;
    /**
     * True while the options list in optionFlags is open.
     */
    private boolean animating2;
    /**
     * Set when a shortcut key opened the info tabs, so that leaving them returns straight to play
     * instead of reopening the options list.
     */
    private boolean rowsOpen;
    private short[] optionFlags;
    /**
     * True while the list of slots with entries is open; the cursor then shows a slot number
     * instead of moving freely.
     */
    private boolean detailOpen;

    /**
     * Stage passed to setState2 to hold the prompt at full height.
     */
    private static final short STATE_INFO2 = 2;
    /**
     * Slot list menu: entries from index 5 hold slot indices, and entry 2 is the focus.
     */
    private short[] offsets;
    /**
     * Build mode sub-state, set only by handleCommand after its side effects.
     */
    private int subState;
    private int cycleCount;
    /**
     * Item lifted by handleCommand(11). It is hidden and inactive until placed again or restored.
     */
    private Item cookingItem;
    /**
     * Tab of state 8: 0 to 6 cycle with left and right, 9 and 10 are detail pages.
     */
    private int menuIndex;
    /**
     * Member whose track was last loaded by refreshSelection, so it is not loaded again.
     */
    private int lastSelectedId;
    /**
     * Position in the roster shown on page 9.
     */
    private int gapX;
    /**
     * Widest member name, measured once by paintValueList.
     */
    private int bookmark;
    /**
     * Cached widest gauge and stat names, measured on first paint.
     */
    private int maxLabelWidth;
    private int maxValueWidth;
    /**
     * Recipe entry whose parts page 10 lists.
     */
    private int cursorPos;
    /**
     * Row of page 6 to restore when page 10 closes.
     */
    private int savedRow;
    /**
     * Slot and column shown in states 10 and 12; a slot of -1 means no choice.
     */
    private int detailSlot;
    private int columnIndex;
    /**
     * Value shown in state 11, read from the model when that state is entered.
     */
    private int priceIndex;
    /**
     * Set once state 13 is confirmed, which changes the soft keys to close-only.
     */
    private boolean closing;
    /**
     * Request from markClosing, handled by the next idle frame in state 5.
     */
    private boolean closing2;
    /**
     * Request from requestRefresh; the next idle frame shows the leader's status text.
     */
    private boolean refreshPending;
    /**
     * Four footer slot players. activateButton and confirmChoice play 587 and 588 on them, and
     * updateUnits returns them to 586.
     */
    private SequencePlayer[] buttons;
    /**
     * Pending state-15 message: pendingTarget other than -1 asks for it, and pendingCode and
     * selectedRef are its texts.
     */
    private int pendingTarget;
    private int selectedMode;
    private int selectedRef;
    private int pendingCode;
    /**
     * Milliseconds toward the 5000 ms visitor tick of the paused phase.
     */
    private int idleAccumulator;
    private int idleBase;
    /**
     * Sound ids picked at random for ambient sound, or null for none; soundDelay is the gap in
     * milliseconds.
     */
    private short[] glyphIndex;
    private int soundDelay;
    /**
     * Milliseconds without player input while autoplay is on. After 20000, isTimedOut lets the
     * model drive the player.
     */
    private int idleTicks;

    /**
     * Ambient sound list used in the paused phase and for hover indices other than 39.
     */
    private static final short[] leftKeys = {
        14, 15, 12, 13
    };

    /**
     * Ambient sound list used while the hover index is LAYER_ACCENT.
     */
    private static final short[] fixedIds = {
        14, 15
    };
    /**
     * Queue of up to three player actions. Index 0 is the action running now, and queueSize counts
     * the used entries.
     */
    private int queueSize;
    /**
     * Parallel queue columns: action, target, argument and flags per entry.
     */
    private int[] queueKinds;
    private Item[] blockedSprites;
    private int[] queueArgs;
    private int[] queueFlags;
    /**
     * Game model, taken from the screen in setFocused.
     */
    private Campaign controller;
    /**
     * Map and object view, taken from the screen in setFocused.
     */
    private PeopleView catalog;
    /**
     * Displayed game speed, signed 16.16 percent. It eases toward the model's speed and is drawn
     * by paintScrollBar.
     */
    private int scrollPos;
    /**
     * Seconds to skip on the next free-play frame, which handleKey sends as milliseconds through
     * setDelayTicks. In state 16 it holds the minigame's value.
     */
    private int menuTimer;
    /**
     * Button drawn by paintBackground in every state except 19.
     */
    private SequencePlayer rightButton;
    private SequencePlayer sourceSprites;
    private SequencePlayer targetSprites;
    /**
     * Subject and source member of the info pages in state 18.
     */
    private int opState;
    private int opTarget;
    /**
     * Info page shown in state 18: 0 question, 1 answer, 2 and 3 single pages.
     */
    private int subMode;
    /**
     * Answer chosen on page 0, passed to the detail text and setPair.
     */
    private int lastRef;
    /**
     * Set by setInfoPending. The next idle frame opens info page 3.
     */
    private boolean jumpRequested;
    /**
     * Cutscene phase: 1 camera to player, 2 fade in, 3 wait for confirm, 4 fade out, 5 finish.
     */
    private int phase2;
    /**
     * Which cutscene startAction started. paint, drawResult and setPhase branch on it.
     */
    private int actionIndex;
    /**
     * Text ids shown above and below the cutscene image in phase 3, or -1.
     */
    private int iconIdA;
    private int iconIdB;
    /**
     * Member or stat index that the cutscene refers to, or -1.
     */
    private int actionArg;
    /**
     * Milliseconds since the cutscene started, which drives the scroll of drawWaves.
     */
    private int tickOffset;
    /**
     * Selection saved by setPhase(1) and restored by setPhase(5).
     */
    private Item activeItem;
    /**
     * Minigame sub-phase: 0 camera, 1 play, 5 and 9 end animations, 6 and 8 fail animations, 7
     * intro.
     */
    private int pageMode;
    /**
     * Object the minigame is played on. It is ticked each frame and given the result.
     */
    private Item bestTarget;
    /**
     * Minigame kind 0 to 3. Each reads its level from a different skill in startStage.
     */
    private int mode;
    /**
     * Skill index that upgradeStat raises on success of this minigame.
     */
    private int roundPhase;
    /**
     * Top and bottom of the minigame area, stored by paintTopBar during painting.
     */
    private int areaTop;
    private int areaBottom;
    /**
     * 24 sequence players for minigame sprites. cardPositions keeps each one's x, y and an extra
     * value.
     */
    private SequencePlayer[] buttons2;
    private int[][] cardPositions;
    /**
     * Minigame progress against progressMax: milliseconds for kinds 0 and 3, spawned sprites for
     * kind 2.
     */
    private int frameCount;
    private int progressMax;
    /**
     * Number of cards in minigame 0; delayCount is the selected one.
     */
    private int cardCount;
    private int delayCount;
    /**
     * Amount confirm removes from the selected card's level, 25.0 in 16.16.
     */
    private int gravity;
    /**
     * Level added per millisecond to each live card, 16.16.
     */
    private int growthRate;
    /**
     * Per-card level, 16.16 percent. A level past 100.0 fails the game.
     */
    private int[] lifeTimers = new int[4];
    /**
     * Per-card level eased toward lifeTimers. Falling below 1.0 also fails.
     */
    private int[] ageValues = new int[4];
    /**
     * Frame of sprite 605 drawn on each card, chosen at random from 0 to 3.
     */
    private byte[] cardMarks = new byte[4];
    /**
     * buttons2 slot of the failure effect, watched by sub-phase 6.
     */
    private int activeSlot;
    /**
     * Player marker on the meter, 0 to 2.0 in 16.16.
     */
    private int anchorPos;
    /**
     * Moving target on the meter, same scale. It travels from startPos to endPos.
     */
    private int altProgress;
    private int startPos;
    private int endPos;
    /**
     * Meter fill: it rises while aligned and falls otherwise. At or below -0.25 the game fails,
     * and exactly 1.0 means caught.
     */
    private int frameIndex;
    /**
     * buttonA marks the target and buttonB is the full meter, both taken from buttons2.
     */
    private SequencePlayer buttonA;
    private SequencePlayer buttonB;
    /**
     * Target speed in 16.16 per millisecond on the meter.
     */
    private int cellSize;
    /**
     * Smallest step computeTargets may choose.
     */
    private int cellDivisor;
    /**
     * Item id 30 to 34 won by the meter game.
     */
    private int level;
    /**
     * Path cursor in minigame 2.
     */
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
    /**
     * Direction lists of the paths, read by loadResources.
     */
    private byte[][] dataLists;
    /**
     * Maps path index to band: band idx sends a sprite along the path whose byte equals idx.
     */
    private byte[] lookupBytes;
    /**
     * Per path: start x, start y, end x, end y and the x of the last turn step, in pixels.
     */
    private short[][] frameRects;
    /**
     * Vertical path cursor, 0 to 2.0 in 16.16.
     */
    private int scaleFactor;
    /**
     * Number of paths: 3, or 4 once skill 3 reaches level 3.
     */
    private int frameCount2;
    /**
     * Sprites still to send from path starts.
     */
    private int spawnsLeft;
    /**
     * Milliseconds until the next path sprite spawns.
     */
    private int currentRow;
    /**
     * Aim marker in minigame 3.
     */
    private SequencePlayer buttonD;
    /**
     * Aim position, 0 to 8.0 in 16.16, which the paint step turns into a fraction of the board.
     */
    private int panX;
    private int panY;
    /**
     * buttons2 slot of the mark under the aim, or -1.
     */
    private int focusIndex;
    /**
     * Sway amplitude of the aim, 16.16.
     */
    private int halfSize;
    /**
     * Scales the sway periods, 16.16.
     */
    private int baseSpeed;
    /**
     * Milliseconds into the current sway period for each axis.
     */
    private int swayTimerX;
    private int swayTimerY;
    /**
     * Current sway offset on each axis, centred on zero.
     */
    private int endX;
    private int endY;
    /**
     * Trade page; 0 is the list and 1 returns to play.
     */
    private int buyMode;
    /**
     * Item whose recipe the trade lists.
     */
    private int buyItem;
    /**
     * Quantity to trade. Positive buys, negative sells, and applyScroll clamps it.
     */
    private int buyQuantity;
    /**
     * Cheat menu entries, rebuilt each time page 5 opens; menuItems holds their labels.
     */
    private short[] cookBuffer;
    private CompactString[] menuItems;
    /**
     * Scratch array for getFrameBounds in paint.
     */
    private int[] boxBuffer = new int[10];
    private int tick;
    private int frameCounter;
    private int scrollX;
    private int scrollY;
    private int viewHeight;
    private byte[] dataBytes;
    private int scrollOffset;
    private int selectedItem;
    private int shopCursor;
    private SequencePlayer[] iconPlayers;
    // Horizontal and vertical step of each path segment direction, in path units
    private static final byte[] DIR_DX = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] DIR_DY = {0, 1, -1, -2, 2, -1, 1, 0};
    private int pulse;
    private int tickCount;
    private int frameTimer;
    private int blinkTimer;
    private int previousState;
    private byte inputCode;
    private int scrollLimit;
    private int viewX;
    private int viewY;
    private Thread thread;
    private int stepCount;
    private int[] queueValues = new int[32];
    private int[] queueTimes = new int[32];
    private byte loadStep;
    private int chatLine;
    private SequencePlayer cursorSequence;
    private SequencePlayer iconSequence;
    private int chatScroll;
    private int pointerX;
    private int pointerY;
    private short selectedEntry;
    private int messageId;
    private int messageTimer;
    private int messageLength;
    private int dragStart;
    private SequencePlayer markerSequence;
    private int hintTimer;
    private int hintIndex;
    private boolean soundOn;
    private int hintX;
    private int hintY;
    private boolean hintVisible;
    private Item[] sprites;
    private boolean menuDirty;
    private boolean inSubMenu;
    private short savedActionIndex;
    private int listTop;
    private int listSize;
    private int listHeight;
    private short[] debugItems;
    private int pendingType;
    private int limitPos;
    private int targetX2;
    private int targetY2;
    private int soundTimer;
    /**
     * Prompt stages for setState2 and detailOffset: 0 none, 1 bars closing, 2 held, 3 bars
     * opening.
     */
    private static final int MODE_QUIT = 0;
    private static final int MODE_RUNNING = 1;
    private static final int MODE_CUTSCENE = 2;
    private static final int MODE_GAMEOVER = 3;
    private int controlMode;
    private int selectedIndex;
    private int touchScrollY;
    private boolean pauseRender;
    private int queueCount;
    private int queueIndex;
    private int viewRows;
    private boolean focusDim;
    private int heapLimit;
    private int stateTimer;
    private int scrollTarget;
    private byte inputMode;
    private byte viewMode;
    private int holdTicks;
    private SequencePlayer sequence;
    private int moveStep;
    private int anchorX;
    private int anchorY;
    private short repeatKey;
    private int taskId;
    private int arrivalY;
    private int orientFlags;
    private int statScroll;
    private int statCursor;
    private int colorScroll;
    private int hoverTile;
    private int currentTile;
    private Item focusedItem;
    private BattleUnit[] units;
    private BattleUnit activeUnit;
    private boolean busy;
    private short[] targetFlags;
    private short[][] menuTables;

   private int lastState;

   private int pendingState;

   private boolean started;

   private int lastTime;

   private boolean quitRequested;

   private SequencePlayer cursorSprite;

   private SequencePlayer markerSprite;

   private short zoom;

   private int boardWidth;

   private int boardHeight;

   private int tileSize;

   private int dragX;

   private int dragY;

   private int dragTime;

   private int dragState;

   private int holdTime;

   private SequencePlayer holdSprite;

   private int menuX;

   private int menuY;

   private int menuWidth;

   private int menuHeight;

   private boolean dirty;

   private int keyCode;

   private int keyRepeat;

   private int keyHeld;

   private int slotItem;

   private int slotCount;

   private int slotArg;

   private int slotText;

   private int aiTimer;

   private Item focusItem;
    private int stateTicks;
    private int nextState;
    /**
     * Scratch track arrays for assignTrack in startAction.
     */
    private int[] numberXs = new int[32];
    private int[] numberYs = new int[32];
    private int scrollStep;
    private int doorSteps;
    private SequencePlayer cursorAnim;
    private boolean highlighted;
    private int hintCount;
    private boolean confirmed;
    private int amountIndex;
    private SequencePlayer[] unitAnimations;
    private short[] unitValues;
    // Horizontal and vertical step per direction code
    private static final byte[] NEGO_DIR_STEPS_X = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] NEGO_DIR_STEPS_Y = {0, 1, -1, -2, 2, -1, 1, 0};
    private int itemOffset;
    private byte part;
    private int refY;
    private int refX;
    private int[] slotValues = new int[32];
    private int[] slotTargets = new int[32];
    private boolean active;
    private int scrollH;
    private int last;
    private int selected;
    private int moveSpeed;
    private int cursorTimer;
    private int offsetX;
    private int offsetY;
    private int offsetTimer;
    private short[] valueTable;
    private Item[] items;

    /**
     * Leaves all setup to setFocused, which must run before the screen is used.
     */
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

    /**
     * Loader thread body. It runs one setup stage each time handleKey clears lastKey and ends when
     * stage 5 sets lastKey to 2.
     */
    public final void run() {
        while (lastKey != 2) {
            // A stage is still pending from handleKey, so the thread waits on this object for up
            // to a second and then looks again.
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
            // Mark the step as running, so the thread waits on its next pass until handleKey asks
            // for another.
            lastKey = 1;
            GameScreen self = this;
            SimsCanvas screen = super.screen;
            switch (self.menuOption) {
                // Stage 0 only advances, so the first real stage runs on the following frame.
                case 0:
                    self.menuOption++;
                    continue;
                case 1:
                    {
                        PeopleView catalog;
                        (catalog = self.catalog).setViewport(0, 0, self.viewWidth, self.height);
                        self.spritesDirty = true;
                        self.canScroll = true;
                        int flags = 1;
                        // Paused phase: a counter of 99 becomes 5 and turns on catalog animation,
                        // and the player starts animation 1.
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
                                    unit.setFlag(32);
                                }
                            }
                            if (self.getFriendSprites().length > 1) {
                                flags = 0;
                            }
                        } else {
                            // Idle phase: a counter of 96 becomes 5, the player walks to a target,
                            // 120 seconds are queued to skip, and the prompt opens directly at its
                            // hold stage.
                            GameScreen self2 = self;
                            self.catalog.setMode(((MenuBase) self2).screen.getCurrentIndex());
                            if (self2.counter == 96) {
                                self2.counter = 5;
                                self2.assignTarget(self2.activeSlot2);
                                self2.menuTimer = 120;
                                self2.controller.clearAll();
                                GameScreen self3 = self2;
                                self2.clearMoveFlagsAll();
                                self3.setState2(STATE_INFO2);
                            }
                        }
                        // Aim the cursor at the player's cell, converted to 16.16 pixels.
                        if (flags != 0) {
                            GameScreen self2 = self;
                            BattleUnit slot;
                            int col = (slot = self.activeSlot2).getCol();
                            int row = slot.getRow();
                            self.targetX = PeopleView.toPixelX(col) << 16;
                            self.targetY = PeopleView.toPixelY(row) << 16;
                        }
                        // Put the cursor on its target and snap the camera, so play starts without
                        // a glide.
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
                        // Stage 2 picks a flag set and calls tickFlags every frame until it
                        // reports done.
                        int flags = 8;
                        switch (self.phase) {
                            case PHASE_PLACING:
                                // Hover index 39 and 41 in the placing phase use their own flag
                                // sets; any other hover keeps 8.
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
                                    // Idle phase: start from 24 and add one high bit for the kind
                                    // of a type-10 sprite, 46 replacing the set and 48, 50 and 52
                                    // adding to it.
                                    flags = 24;
                                    Item item;
                                    if ((item = self.findSpriteByType(10)) != null) {
                                        if (item.getKind() == 46) {
                                            flags = 134217752;
                                        }
                                        if (item.getKind() == 48) {
                                            flags |= 0x10000000;
                                        }
                                        if (item.getKind() == 50) {
                                            flags |= 0x20000000;
                                        }
                                        if (item.getKind() == 52) {
                                            flags |= 0x40000000;
                                        }
                                    }
                                    break;
                                }
                        }
                        if (screen.tickFlags(flags)) {
                            self.menuOption++;
                        }
                        continue;
                    }
                case 3:
                    {
                        // Stage 3, paused phase: frames 38 and 35 get layer 0 paired with layers 1
                        // to 4, in slots 0 to 3.
                        ImageLoader loader = screen.getLoader();
                        PeopleView catalog = self.catalog;
                        if (self.isPhasePaused()) {
                            int[] l0 = catalog.getLayer(0);
                            int[] l1 = catalog.getLayer(1);
                            Sprites.setSlotNumber(loader, 38, l0, l1, 0);
                            Sprites.setSlotNumber(loader, 35, l0, l1, 0);
                            int[] l2 = catalog.getLayer(2);
                            Sprites.setSlotNumber(loader, 38, l0, l2, 1);
                            Sprites.setSlotNumber(loader, 35, l0, l2, 1);
                            int[] l3 = catalog.getLayer(3);
                            Sprites.setSlotNumber(loader, 38, l0, l3, 2);
                            Sprites.setSlotNumber(loader, 35, l0, l3, 2);
                            int[] l4 = catalog.getLayer(4);
                            Sprites.setSlotNumber(loader, 38, l0, l4, 3);
                            Sprites.setSlotNumber(loader, 35, l0, l4, 3);

                            self.resetColumns();
                            self.menuOption++;
                            continue;
                        }
                        // Other phases load tracks for every pending unit on this thread, looping
                        // until advancePiece has placed them all.
                        self.placeNextPiece();
                        while (self.direction > 0) {
                            self.advancePiece();
                        }
                        self.menuOption++;
                        continue;
                    }
                case 4:
                    {
                        // Stage 4 picks the ambient sound list and its gap: 3000 ms when paused,
                        // 8000 ms on hover 39, 10000 ms on any other hover, and no sound without a
                        // hover.
                        short[] states = null;
                        int delay = 0;
                        if (self.isPhasePaused()) {
                            states = leftKeys;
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
                    // Stage 5 enters the real state, shows the first hint of the phase, ends the
                    // thread and fades in.
                    self.setState(self.counter);
                    if (self.isPhasePaused()) {
                        self.onKeyPressed((byte) 1);
                    } else {
                        self.onKeyPressed((byte) 0);
                    }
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
     * Finds the first used slot whose unit has no track slot yet (getSlot is -1). It starts
     * loading that unit's track and records the slot and id for advancePiece.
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
     * Index of the first free unit slot, or -1 when all four hold units.
     */
    private int findFreeKey() {
        return SimsCanvas.indexOfByte(-1, buffer);
    }

    /**
     * Steps the track load of the unit in frameCount3. When stepFlags reports it done, the unit
     * gets its frame and slot and the next pending unit is started.
     */
    private void advancePiece() {
        SimsCanvas screen = super.screen;
        Campaign controller = this.controller;
        int lastKey2 = this.lastKey2;
        int frameCount3 = this.frameCount3;
        // Attribute 0 of the unit picks flag 512 when zero and 256 otherwise.
        int flags = controller.getAttribute(frameCount3, 0) == 0 ? 512 : 256;
        SimsCanvas.collectGarbage();
        if (screen.stepFlags(flags, history, itemCounts, lastKey2)) {
            int pieceId = frameCount3;
            Campaign model;
            int kind = (model = this.controller).getAttribute(pieceId, 2);
            // Frame by attribute 0 and kind (attribute 2). Kinds above 2 take the last frame, so
            // attribute 0 of 1 and kind 2 gives 72.
            int frame = model.getAttribute(pieceId, 0) == 0
                    ? kind == 0 ? 78 : kind == 1 ? 79 : kind == 2 ? 80 : 81
                    : kind == 0 ? 70 : kind == 1 ? 71 : kind == 2 ? 72 : 73;
            Sprites.setSlotNumber(screen.getLoader(), frame, history, itemCounts, lastKey2);

            BattleUnit unit;
            (unit = findFriendSprite(frameCount3)).setSlot(lastKey2);
            this.frameCount3 = -1;
            this.lastKey2 = lastKey2 + 1;
            direction--;
            // The player (id 0) also reloads its column track after its own slot is set.
            if (frameCount3 == 0) {
                resetColumns();
            }
            // More units pending: start the next one, which resets lastKey2 to that unit's buffer
            // index.
            if (direction > 0) {
                placeNextPiece();
            }
        }
    }

    /**
     * Loads the track of unit 0 into slot 0 with flag 4096 or 8192 by its attribute 0, running the
     * flags until they finish.
     */
    private void resetColumns() {
        catalog.assignTrack(0, history, itemCounts);
        int flags = controller.getAttribute(0, 0) == 0 ? 4096 : 8192;
        super.screen.runFlagsUntilDone(flags, history, itemCounts, 0);
    }

    /**
     * Resets the screen for a new session. Arrays and players are created only on the first call
     * and reused after, mode picks the phase and first state, and loading then begins with
     * setState(1).
     */
    public final void setFocused(int mode) {
        SimsCanvas screen;
        Campaign model;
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
        // Footer height from frames 585 and 584, which the play height below depends on.
        scrollOffset2 = Sprites.getFrameHeight(585, 0) + Sprites.getFrameHeight(584, 0);
        boardX = 0;
        boardY = 0;
        viewWidth = ((Displayable) screen).getWidth();
        // For example, a 320 px screen with a 40 px footer gives 320 - 15 - 40 + 5 = 270.
        height = ((Displayable) screen).getHeight()
                - 15 - scrollOffset2 + 5;
        // With a play height of 270 this is 10.
        basePriority = (short) (height / 26);
        worker = null;
        lastKey = 0;
        GameScreen self = this;
        lastKey2 = 0;
        self.frameCount3 = 0;
        self.direction = 0;
        // phase still holds the previous session's value here, since it is set only after layout.
        // Slots are cleared to -1 unless that value is paused.
        if (!self.isPhasePaused()) {
            if (self.buffer == null) {
                self.buffer = new byte[MAX_PENDING_SPAWNS];
            }
            SimsCanvas.fillBytes(self.buffer, -1);
        }
        paused2 = false;
        chatOpen = false;
        timer = 0;
        // Start the money display at the model's value.
        cursor = model.getMoney();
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
        // The stack is kept and emptied, so references held to it stay valid.
        if (moveStack == null) {
            moveStack = new Stack<>();
        }
        moveStack.removeAllElements();
        spritesDirty = true;
        canScroll = true;
        dragging = false;
        locked = false;
        lastPathCost = 0;
        // The three action menu arrays are allocated together and kept for the life of the screen.
        if (actionBuffer == null) {
            actionBuffer = new short[55];
            flagsMain = new short[55];
            extraBuffer = new short[55];
        }
        followedSprite = null;
        dirtyLayout = false;
        // The pause menu is built once with title 66. handleKey2 maps each entry id to its action.
        if (commandFlags == null) {
            short[] states;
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
        // Queue arrays hold three entries and are emptied to kind -1 and target null.
        if (self2.queueKinds == null) {
            self2.queueKinds = new int[3];
            self2.blockedSprites = new Item[3];
            self2.queueArgs = new int[3];
            self2.queueFlags = new int[3];
        }
        SimsCanvas.fillInts(self2.queueKinds, -1);
        SimsCanvas.fillNull(self2.blockedSprites, null);
        controller = model;
        catalog = screen.getPeople();
        scrollPos = model.getSpeed();
        menuTimer = 0;
        jumpRequested = false;
        phase2 = 0;
        activeItem = null;
        pageMode = 0;
        bestTarget = null;
        // Card arrays are recreated only if missing.
        if (lifeTimers == null) {
            lifeTimers = new int[4];
            ageValues = new int[4];
            cardMarks = new byte[4];
        }
        dataLists = null;
        lookupBytes = null;
        frameRects = null;
        buyMode = 0;
        // Sequence players are created once; buttons2 and cardPositions hold 24 entries each.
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
        // Each player starts at its resting sequence.
        boardSprites.setSequence(669, 20);
        actor.setSequence(634, 20);
        holdSprites.setSequence(633, 20);
        background.setSequence(565, 20);
        rightButton.setSequence(581, 20);
        layout();
        // Map mode to phase and first state: 99 stays 99 for run's check, 98 and 100 become 5, 97
        // also queues 30 seconds to skip, and -1 becomes 5. For example, setFocused(100) gives the
        // placing phase and counter 5.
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
        // State 1 shows the title and lets handleKey start the loader thread.
        setState(1);
    }

    /**
     * Opens the pause menu in states 5 and 16 if it is not already open.
     */
    public final void refresh() {
        if ((state == 5 || state == 16)
                && !dirtyLayout) {
            onShow();
        }
    }

    /**
     * Clears the map tiles, pulses the flag outputs and stops sound. Pending screen 2 uses a mask
     * without bit 8.
     */
    public final void reset() {
        catalog.clearTiles();
        int flags = 2013688824;
        if (super.screen.getPendingScreen() == 2) {
            flags = 2013688816;
        }
        super.screen.applyFlagOutputs(flags, -1);
        SoundPlayer soundPlayer;
        (soundPlayer = super.screen.getSoundPlayer()).stop();
    }

    /**
     * Draws one frame for the current state. Every state except 1 and 6 ends with drawTitle so the
     * money readout stays on top.
     */
    public final void paint(Graphics g) {
        SimsCanvas canvas = super.screen;
        switch (this.state) {
            // Loading: only the screen's title.
            case 1:
                canvas.drawTitle(g);
                return;
            // Confirm prompts: play view, backdrop, text panel and money.
            case 3:
            case 9:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintLeftPanel(g);
                drawTitle(g);
                return;
            case 5:
                drawStatusBar(g);
                drawTitle(g);
                return;
            // Placing units: nothing is drawn until state 5.
            case 6:
                return;
            case 7:
                switch (this.subState) {
                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        drawStatusBar(g);
                        break;
                    case 2:
                        paintDetail(g);
                        break;
                    case 3:
                    case 7:
                    case 8:
                        paintDetail(g);
                        canvas.drawBackground(g);
                        paintLeftPanel(g);
                        break;
                    case 5:
                    // Buy confirm (5) and sell confirm (9) share one panel. The price goes through
                    // string slot -9, which frame 20 reads as type code 3.
                    case 9: {
                        int nameId;
                        int messageId;
                        int price;
                        if (this.subState == 5) {
                            nameId = this.catalog.getIcon(this.selectedItem);
                            messageId = 709;
                            price = this.catalog.getBuyPrice(this.selectedItem);
                        } else {
                            nameId = this.catalog.getIcon(this.activeBlock.getId());
                            messageId = 710;
                            price = this.catalog.getSellPrice(this.activeBlock.getId());
                        }
                        setTypeCode(1, nameId);
                        setTypeCode(2, messageId);
                        CompactString numStr = canvas.nextTextBuffer();
                        canvas.appendInt(price);
                        canvas.setStringSlot(-9, numStr);
                        setTypeCode(3, -9);
                        drawStatusBar(g);
                        canvas.drawBackground(g);
                        paintFrame(g, 20);
                        drawTitle(g);
                        break;
                    }
                    // Confirm for buying the whole list, with its total value.
                    case 10: {
                        setTypeCode(1, 771);
                        setTypeCode(2, 776);
                        CompactString numStr = canvas.nextTextBuffer();
                        canvas.appendInt(this.catalog.totalValue());
                        canvas.setStringSlot(-9, numStr);
                        setTypeCode(3, -9);
                        drawStatusBar(g);
                        canvas.drawBackground(g);
                        paintFrame(g, 20);
                        drawTitle(g);
                        break;
                    }
                    default:
                        break;
                }
                drawTitle(g);
                return;
            // Info tabs; pages 9 and 10 fill the screen with colour 77 before the panel.
            case 8:
                switch (this.menuIndex) {
                    case 0:
                        paintFrame(g, 14);
                        break;
                    case 1:
                        paintItemInfo(g, false);
                        break;
                    case 2:
                        paintFrame(g, 17);
                        break;
                    case 3:
                        paintFrame(g, 11);
                        break;
                    case 4: {
                        Campaign model = this.controller;
                        // The level and the score use different string slots, -9 and -8, because
                        // both must still hold their text when paintFrame reads them. Sharing one
                        // slot would show the score twice.
                        setTypeCode(1, model.getTitleId());
                        int level = model.getLevel();
                        CompactString numStr = canvas.nextTextBuffer();
                        canvas.appendInt(level);
                        canvas.setStringSlot(-9, numStr);
                        setTypeCode(2, -9);
                        CompactString numStr2 = canvas.nextTextBuffer();
                        canvas.appendInt(model.getScore());
                        canvas.setStringSlot(-8, numStr2);
                        setTypeCode(3, -8);
                        paintFrame(g, 10);
                        break;
                    }
                    // The current text must be copied into slot -9 before paintFrame reads it.
                    case 5: {
                        CompactString current = canvas.getCurrentText();
                        canvas.setStringSlot(-9, current);
                        setTypeCode(1, -9);
                        setTypeCode(2, this.controller.getMessageFor(this.controller.getCurrentEvent()));
                        paintFrame(g, 16);
                        break;
                    }
                    case 6:
                        paintFrame(g, 12);
                        break;
                    case 9: {
                        Campaign model = this.controller;
                        int index = selectedItemId();
                        Sprites.setColor(g, 77);
                        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        int top = paintSmallButton(g, 4, canvas.getWidth() - 8, 116);
                        setTypeCode(1, model.getMemberName(index));
                        int partner;
                        // A member without a partner shows text 24 on both lines.
                        if ((partner = model.getPartner(index)) == -1) {
                            setTypeCode(2, 24);
                            setTypeCode(3, 24);
                        } else {
                            setTypeCode(2, 645);
                            setTypeCode(3, model.getMemberName(partner));
                        }
                        setTypeCode(4, model.getRankName(model.getSlotOf(index)));
                        paintFrameOffset(g, 15, top);
                        break;
                    }
                    case 10: {
                        PeopleView data = this.catalog;
                        Sprites.setColor(g, 77);
                        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        int top = paintSmallButton(g, 4, canvas.getWidth() - 8, 122);
                        setTypeCode(1, data.getNameId(this.cursorPos));
                        paintFrameOffset(g, 13, top);
                        break;
                    }
                    default:
                        break;
                }
                drawTitle(g);
                return;
            case 10:
                // A detailSlot of -1 means no item is shown, so the normal play view is drawn
                // instead of the item details.
                if (this.detailSlot != -1) {
                    paintItemInfo(g, true);
                } else {
                    drawStatusBar(g);
                    canvas.drawBackground(g);
                    paintLeftPanel(g);
                }
                drawTitle(g);
                return;
            case 11: {
                setTypeCode(1, 703);
                setTypeCode(2, 648);
                CompactString numStr = canvas.nextTextBuffer();
                canvas.appendInt(this.priceIndex);
                canvas.setStringSlot(-9, numStr);
                setTypeCode(3, -9);
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintFrame(g, 20);
                drawTitle(g);
                return;
            }
            // The rewards array holds two kind and amount pairs, and a kind of -1 means the pair
            // is missing. The panel is 1 with none, 20 with the first and 21 whenever the second
            // is present.
            case 12: {
                Campaign model = this.controller;
                drawStatusBar(g);
                canvas.drawBackground(g);
                int item = this.detailSlot;
                byte[] rewards = model.getRewards(item, this.columnIndex);
                byte firstKind = rewards[0];
                byte firstAmount = rewards[1];
                byte secondKind = rewards[2];
                byte secondAmount = rewards[3];
                int nameId = model.getMemberName(model.getEquipOwner(item));
                setTypeCode(0, nameId);
                setTypeCode(1, nameId);
                int panel = 1;
                if (firstKind != -1) {
                    panel = 20;
                    setTypeCode(2, Campaign.getItemLabel(firstKind));
                    CompactString numStr = canvas.nextTextBuffer();
                    canvas.appendInt(model.getSkillLevel(firstKind));
                    canvas.appendText(27);
                    canvas.appendInt(firstAmount);
                    canvas.setStringSlot(-9, numStr);
                    setTypeCode(3, -9);
                }
                if (secondKind != -1) {
                    panel = 21;
                    setTypeCode(4, Campaign.getItemLabel(secondKind));
                    CompactString numStr = canvas.nextTextBuffer();
                    canvas.appendInt(model.getSkillLevel(secondKind));
                    canvas.appendText(27);
                    canvas.appendInt(secondAmount);
                    canvas.setStringSlot(-8, numStr);
                    setTypeCode(5, -8);
                }
                paintFrame(g, panel);
                drawTitle(g);
                return;
            }
            case 13:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintLeftPanel(g);
                drawTitle(g);
                return;
            case 14:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintFrame(g, 24);
                drawTitle(g);
                return;
            case 15:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintFrame(g, 25);
                drawTitle(g);
                return;
            // Minigames: the map, then the game over it; the background layer is left out for mode
            // 1 and while the pause menu is open.
            case 16:
                this.catalog.paint(g);
                if (!this.dirtyLayout && this.mode != 1) {
                    canvas.drawBackground(g);
                }
                switch (this.mode) {
                    case 0: {
                        paintTopBar(g);
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        int centerX = this.viewWidth >> 1;
                        int cellWidth = Sprites.getFrameWidth(607, 0);
                        int cellHeight = Sprites.getFrameHeight(608, 0);
                        // Cards are centred on the view. For example, 3 cards of 40 px on a 240 px
                        // view give centres 80, 120 and 160.
                        int x = centerX - (cellWidth * this.cardCount >> 1) + (cellWidth >> 1);
                        // Since + binds tighter than >>, this is the middle of the area lowered by
                        // half a card.
                        int y = this.areaTop + this.areaBottom + cellHeight >> 1;
                        int fillHeight = Sprites.getFrameHeight(609, 0);
                        int[] box = this.boxBuffer;
                        for (int i = 0; i < this.cardCount; i++) {
                            int frameSprite = 608;
                            // The fill players for the bars are stored after the first cardCount
                            // entries of buttons2.
                            int fillSprite = this.buttons2[this.cardCount + i].getSequence();
                            int fillFrame = this.buttons2[this.cardCount + i].getFrame();
                            // In end phase 5 every card shows the win fill.
                            if (this.pageMode == 5) {
                                fillSprite = 610;
                                fillFrame = 0;
                            }
                            // The selected card uses frame 607 and fill 609, unless its fill has
                            // reached 611.
                            if (i == this.delayCount) {
                                frameSprite = 607;
                                if (fillSprite != 611) {
                                    fillSprite = 609;
                                }
                            }
                            int level = this.lifeTimers[i];
                            Sprites.drawFrame(g, frameSprite, 0, x, y);
                            // Level is 16.16 fixed point percent of the bar height
                            int filled = fillHeight * (level >> 16) / 100;
                            g.setClip(clipX, y - filled, clipWidth, filled);
                            Sprites.drawFrame(g, fillSprite, fillFrame, x, y);
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            Sprites.drawFrame(g, 612, 0, x, y);
                            // The mark shows only while the level is above 0 and below 100.0
                            // (6553600).
                            if (level > 0 && level < 6553600) {
                                Sprites.getFrameBounds(box, 608, 0, 0);
                                Sprites.drawFrame(g, 605, this.cardMarks[i], x + box[0], y + box[1]);
                            }
                            x += cellWidth;
                        }
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        drawSprites(g, this.cardCount << 1, 0, 0);
                        break;
                    }
                    case 1: {
                        Sprites.drawFrame(g, 566, 0, 0, 14);
                        int footer = Sprites.getFrameHeight(584, 0);
                        int bottom = canvas.getHeight() - 15 - 64 - footer;
                        Sprites.drawFrame(g, 567, 0, 0, bottom);
                        this.areaTop = 14;
                        this.areaBottom = bottom;
                        paintScrollBar(g);
                        // The meter panel is drawn only once play has started and not during intro
                        // 7.
                        if (this.pageMode != 0 && this.pageMode != 7) {
                            int x = this.viewWidth >> 1;
                            int y = this.areaBottom + 18;
                            Sprites.drawFrame(g, 619, 0, x, y);
                            int[] box = this.boxBuffer;
                            Sprites.getFrameBounds(box, 619, 0, 0);
                            int barY = y + box[1] + box[3];
                            int barX = x + box[0];
                            int barWidth = box[2];
                            // 131072 is 2.0 in 16.16, so anchorPos runs from 0 to 2.0 across the
                            // bar. For example, 65536 puts the marker at half of barWidth.
                            int markerX = barX + FixedMath.mul(barWidth, FixedMath.div(this.anchorPos, 131072));
                            if (isMeterActive()) {
                                int frame = -1;
                                // 58982 is about 0.9 in 16.16. Below it, the frame of 616 follows
                                // frameIndex in equal steps: with 8 frames the step is 8192, and
                                // 40000 gives frame 4. At or above it, the buttonB player is
                                // drawn instead.
                                if (this.frameIndex < 58982) {
                                    int step = 65536 / Sprites.getFrameCount(616);
                                    frame = this.frameIndex / step;
                                }
                                int clipX = g.getClipX();
                                int clipY = g.getClipY();
                                int clipWidth = g.getClipWidth();
                                int clipHeight = g.getClipHeight();
                                g.setClip(barX, clipY, barWidth, clipHeight);
                                if (frame != -1) {
                                    Sprites.drawFrame(g, 616, frame, markerX, barY);
                                } else {
                                    this.buttonB.paint(g, markerX, barY);
                                }
                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            // Sprite 618 shows only while frameIndex lies between -0.25 (-16384)
                            // and 1.0 (65536), both ends excluded.
                            if (this.frameIndex > -16384 && this.frameIndex < 65536) {
                                Sprites.drawFrame(g, 618, 0, markerX, barY);
                            }
                            int targetX = barX + FixedMath.mul(barWidth, FixedMath.div(this.altProgress, 131072));
                            this.buttonA.paint(g, targetX, barY);
                        }
                        break;
                    }
                    case 2: {
                        // Path game: each direction step advances unit pixels, where unit is half
                        // the tile width, and rows are four units apart.
                        paintTopBar(g);
                        int cellWidth = Sprites.getFrameWidth(627, 0);
                        int unit = cellWidth / DIR_DX[0];
                        int rowHeight = unit << 2;
                        int pathHeight = rowHeight * this.frameCount2;
                        int top = this.areaTop + this.areaBottom - pathHeight >> 1;
                        int firstRowY = top + rowHeight;
                        int left = (this.viewWidth >> 1) - (this.viewWidth >> 2);
                        // The cursor stays at x = left + 11 units and moves only vertically.
                        int cursorX = left + unit * 11;
                        fillTiled(g, 10, this.areaTop, this.viewWidth - 20, this.areaBottom - this.areaTop, 620);
                        for (int row = 0; row < this.frameCount2; row++) {
                            int x = left;
                            int y = firstRowY + row * rowHeight;
                            Sprites.drawFrame(g, 624, 0, left, y);
                            // Rows are drawn by walking their direction list from the left edge.
                            byte[] steps = this.dataLists[row];
                            for (int i = 0; i < steps.length; i++) {
                                byte dir = steps[i];
                                Sprites.drawFrame(g, 627, dir, x, y);
                                x += DIR_DX[dir] * unit;
                                y += DIR_DY[dir] * unit;
                            }
                        }
                        // scaleFactor uses the same 0 to 2.0 scale, so 65536 places the cursor
                        // halfway down the path.
                        int cursorY = top + FixedMath.mul(pathHeight, FixedMath.div(this.scaleFactor, 131072));
                        this.buttonC.paint(g, cursorX, cursorY);
                        // Slot 0 is the cursor, so sprites start at 1, stored relative to the
                        // first row.
                        for (int i = 1; i < 24; i++) {
                            SequencePlayer player;
                            if ((player = this.buttons2[i]).isPlaying()) {
                                int[] pos = this.cardPositions[i];
                                player.paint(g, (pos[0] >> 16) + left, (pos[1] >> 16) + firstRowY);
                            }
                        }
                        break;
                    }
                    case 3: {
                        paintTopBar(g);
                        int boardSize = Sprites.getFrameWidth(600, 0) * 4;
                        fillTiled(g, 15, this.areaTop + 5, this.viewWidth - 30, this.areaBottom - this.areaTop - 10, 600);
                        int left = (this.viewWidth >> 1) - (boardSize >> 1);
                        int top = this.areaTop + this.areaBottom - boardSize >> 1;
                        // Slots 0 and 1 are reserved, so marks start at 2. A frame of -1 means a
                        // mark already finished.
                        for (int i = 2; i < 24; i++) {
                            int[] cell = this.cardPositions[i];
                            int frame;
                            if ((frame = cell[2]) != -1) {
                                Sprites.drawFrame(g, 603, frame, left + cell[0], top + cell[1]);
                            }
                        }
                        // The whole sum is shifted, not only endX. The result is a 16.16
                        // fraction of the board, so a sum of 262144 gives 32768 and places the
                        // piece at half of boardSize.
                        int px = this.panX + this.endX >> 3;
                        int py = this.panY + this.endY >> 3;
                        int offsetX = FixedMath.mul(px, boardSize);
                        int offsetY = FixedMath.mul(py, boardSize);
                        this.buttonD.paint(g, left + offsetX, top + offsetY);
                        drawSprites(g, 2, left, top);
                        break;
                    }
                    default:
                        break;
                }
                if (this.chatOpen) {
                    paintRightPanel(g);
                }
                if (this.dirtyLayout) {
                    paintByState(g);
                }
                drawTitle(g);
                return;
            case 17:
                // Trade: each price goes to its own string slot, -9 to -5, because paintFrame
                // reads them all afterwards.
                switch (this.buyMode) {
                    case 0: {
                        PeopleView data = this.catalog;
                        Campaign model = this.controller;
                        int tabIndex = data.getRecipeEntry(this.buyItem, getSelected());
                        setTypeCode(1, this.catalog.getIcon(this.buyItem));
                        int val2;
                        // A price of 0 or less shows text 711 instead of a number.
                        if ((val2 = data.getBuyPrice(tabIndex)) > 0) {
                            CompactString numStr2 = canvas.nextTextBuffer();
                            canvas.appendInt(val2);
                            canvas.setStringSlot(-9, numStr2);
                            setTypeCode(2, -9);
                        } else {
                            setTypeCode(2, 711);
                        }
                        int val3;
                        if ((val3 = data.getSellPrice(tabIndex)) > 0) {
                            CompactString numStr3 = canvas.nextTextBuffer();
                            canvas.appendInt(val3);
                            canvas.setStringSlot(-8, numStr3);
                            setTypeCode(3, -8);
                        } else {
                            setTypeCode(3, 711);
                        }
                        int costTotal;
                        // Positive quantity costs the buy price, and negative quantity earns the
                        // sell price.
                        if (this.buyQuantity >= 0) {
                            costTotal = this.buyQuantity * val2;
                        } else {
                            costTotal = -this.buyQuantity * val3;
                        }
                        CompactString numStr4 = canvas.nextTextBuffer();
                        canvas.appendInt(model.getOwnedCount(tabIndex));
                        canvas.appendText(27);
                        canvas.appendInt(data.getMaxCount(tabIndex));
                        canvas.setStringSlot(-7, numStr4);
                        setTypeCode(4, -7);
                        CompactString numStr5 = canvas.nextTextBuffer();
                        canvas.appendInt(this.buyQuantity);
                        canvas.setStringSlot(-6, numStr5);
                        setTypeCode(5, -6);
                        CompactString numStr6 = canvas.nextTextBuffer();
                        canvas.appendInt(costTotal);
                        canvas.setStringSlot(-5, numStr6);
                        setTypeCode(6, -5);
                        paintFrame(g, 22);
                        break;
                    }
                    default:
                        break;
                }
                drawTitle(g);
                return;
            case 18:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintLeftPanel(g);
                drawTitle(g);
                return;
            case 19:
                // Cutscene: phase 1 shows the play view, and phases 2 to 4 show the result screen.
                switch (this.phase2) {
                    case 1:
                        drawStatusBar(g);
                        drawTitle(g);
                        break;
                    case 2:
                    case 3:
                    case 4: {
                        Campaign model3 = this.controller;
                        Sprites.drawFrame(g, 45, 0, canvas.getCenterX(), canvas.getCenterY() - 7);
                        CompactString arg0 = null;
                        if (this.actionArg != -1) {
                            arg0 = canvas.textFor(this.controller.getMemberName(this.actionArg));
                        }
                        switch (this.actionIndex) {
                            case 0:
                                drawResult(g, 62, canvas.getCurrentText(), canvas.textFor(800));
                                break;
                            case 1: {
                                drawWaves(g, 59, 56);
                                drawResult(g, 67, canvas.getCurrentText(), arg0);
                                int partner = this.actionArg;
                                int winAnim;
                                int winFrame;
                                int loseAnim;
                                int loseFrame;
                                // Attribute 0 of the player and of the partner choose the two
                                // animations and frames.
                                if (model3.getAttribute(0, 0) == 0) {
                                    winAnim = 73;
                                    winFrame = 488;
                                    if (model3.getAttribute(partner, 0) == 0) {
                                        loseAnim = 70;
                                        loseFrame = 488;
                                    } else {
                                        loseAnim = 68;
                                        loseFrame = 381;
                                    }
                                } else {
                                    if (model3.getAttribute(partner, 0) == 0) {
                                        winAnim = 71;
                                        loseAnim = 69;
                                        loseFrame = 488;
                                    } else {
                                        winAnim = 72;
                                        loseAnim = 68;
                                        loseFrame = 381;
                                    }
                                    winFrame = 381;
                                }
                                // The animation lengths are attribute 2 plus 1.
                                int winAnimLen = model3.getAttribute(0, 2) + 1;
                                int loseAnimLen = model3.getAttribute(partner, 2) + 1;
                                Sprites.setPalette(0);
                                Sprites.drawRegion(g, winAnim, 0, canvas.getCenterX(), canvas.getCenterY(), winFrame, winAnimLen, null);
                                // The partner is drawn with the palette of its track slot, and
                                // palette 0 is restored after.
                                Sprites.setPalette(findFriendSprite(partner).getSlot());
                                Sprites.drawRegion(g, loseAnim, 0, canvas.getCenterX(), canvas.getCenterY(), loseFrame, loseAnimLen, null);
                                Sprites.setPalette(0);
                                break;
                            }
                            case 2: {
                                drawWaves(g, 56, 195);
                                drawResult(g, 66, canvas.getCurrentText(), arg0);
                                PeopleView data3 = this.catalog;
                                Item user = this.activeSlot2;
                                Item friend = findFriendSprite(this.actionArg);
                                int[] tempBox = this.boxBuffer;
                                int euGridX = user.getX();
                                int euGridY = user.getY();
                                int foGridX = friend.getX();
                                int foGridY = friend.getY();
                                // Midpoint of the two sprites' screen positions. The line's anchor
                                // is added in 16.16, with y doubled by the shift of 17.
                                int leftPixX = data3.getLeft(euGridX, euGridY) + data3.getLeft(foGridX, foGridY) >> 1;
                                int topPixY = data3.getTop(euGridX, euGridY) + data3.getTop(foGridX, foGridY) >> 1;
                                Sprites.getFrameBounds(tempBox, 66, 0, 2);
                                int midPixX = leftPixX + (tempBox[0] << 16);
                                int midPixY = topPixY - (tempBox[1] << 17);
                                this.catalog.drawLink(g, user, friend, midPixX, midPixY);
                                break;
                            }
                            case 3:
                                drawWaves(g, 56, 61);
                                drawResult(g, 81, canvas.getCurrentText(), arg0);
                                break;
                            case 4: {
                                int slotIdx = this.actionArg;
                                int leftGridX = model3.getGridXOf(slotIdx);
                                int leftGridY = model3.getGridYOf(slotIdx);
                                int flagSnapshot = model3.getCountdownOf(slotIdx);
                                int winIconId = model3.getAttribute(0, 0) == 0 ? 80 : 79;
                                drawWaves(g, leftGridX, leftGridY);
                                drawResult(g, flagSnapshot, null, null);
                                Sprites.drawFrame(g, winIconId, 0, canvas.getCenterX(), canvas.getCenterY());
                                break;
                            }
                            case 5:
                                drawWaves(g, 60, 87);
                                drawResult(g, 65, null, null);
                                break;
                            case 6:
                                drawWaves(g, 60, model3.getRowOf(model3.getSlotOf(0)));
                                drawResult(g, 63, null, null);
                                break;
                            case 7:
                                drawWaves(g, 60, model3.getRowOf(model3.getSlotOf(0)));
                                drawResult(g, 64, null, null);
                                break;
                            case 8:
                                drawWaves(g, 86, model3.getTotal());
                                drawResult(g, 74, null, null);
                                break;
                            default:
                                break;
                        }
                        canvas.drawBackdrop(g);
                        break;
                    }
                    default:
                        break;
                }
                // Fade-in over 500 ms: each channel falls from 255 to 0, so at 250 ms it is 128.
                if (this.phase2 == 2) {
                    int alpha = 255 - Math.min(this.actionDelay * 255 / 500, 255);
                    canvas.drawFadeBox(g, 65, 0xff000000 | alpha << 16 | alpha << 8 | alpha, 0, 0, canvas.getWidth(),
                            canvas.getHeight());
                    return;
                }
                if (this.phase2 == 4) {
                    // Fade-out at half that speed, over 1000 ms.
                    int alpha2 = 255 - Math.min(this.actionDelay * 255 / 1000, 255);
                    canvas.drawFadeBox(g, 66, 0xff000000 | alpha2 << 16 | alpha2 << 8 | alpha2, 0, 0, canvas.getWidth(),
                            canvas.getHeight());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the backdrop and the money frame, centred at the bottom edge. The shown amount is the
     * eased cursor value, not the model's money.
     */
    private void drawTitle(Graphics graphics) {
        SimsCanvas screen = this.screen;
        screen.drawBackdrop(graphics);
        // Shared scratch array; getFrameBounds fills [0] and [1].
        int[] coords = this.coords;
        int originX = screen.getWidth() >> 1;
        int originY = screen.getHeight();
        Sprites.drawFrame(graphics, 632, 0, originX, originY);
        Sprites.getFrameBounds(coords, 632, 0, 0);
        int x = originX + coords[0];
        int y = originY + coords[1];
        CompactString text = screen.nextTextBuffer();
        screen.appendInt(cursor);
        screen.drawTextAligned(text, 2, x, y, 24);
    }

    /**
     * Draws the map and the play HUD. The order of the overlay branches mirrors handleKeys, so
     * whatever takes input is drawn last.
     */
    private void drawStatusBar(Graphics graphics) {
        this.catalog.paint(graphics);
        // The top bar is hidden while the slot list is open.
        if (!detailOpen) {
        int screenWidth = viewWidth;
        int originX = 0 + screenWidth;
        if (state == 7) {
            // State 7: paint just the button.
            int btnW = Sprites.getFrameWidth(593, 0);
            int btnH = Sprites.getFrameHeight(593, 0);
            int bx = screen.getWidth() - (btnW + 9);
            int by = 0 + btnH + 3 - 1;
            this.paintButton(graphics, 3, bx, by, 114);
        } else {
            // Queue slots: the first uses frame 4, the rest frame 5.
            int firstW = Sprites.getFrameWidth(4, 0);
            int followW = Sprites.getFrameWidth(5, 0);
            int hudX = 5 + (followW >> 1);
            int hudY = 3 + (followW >> 1);
            int x = hudX;
            int qCount = queueSize;
            int[] kinds = queueKinds;
            Item[] items = blockedSprites;
            // One icon per queue entry. Kind 106 shows icon 3, and a unit target shows icon 6
            // outside the paused phase.
            for (int i = 0; i < qCount; i++) {
                int kind = kinds[i];
                Item target = items[i];
                int atlas = i == 0 ? 4 : 5;
                int slotW = i == 0 ? firstW : followW;
                int sweat = 195; // default icon frame
                if (kind == 106) {
                    sweat = 3;
                } else if (target != null) {
                    if (target.hasFlag(16384) && !isPhasePaused()) {
                        sweat = 6;
                    } else {
                        sweat = catalog.getIcon(target.getKind());
                    }
                }
                Sprites.drawFrame(graphics, atlas, 0, x, hudY);
                Sprites.drawFrame(graphics, sweat, 0, x, hudY);
                x += slotW + 2;
            }
        }
        // The model's progress is drawn as a time in the top bar.
        int timer = controller.getProgress();
        CompactString text = screen.nextTextBuffer();
        screen.appendTime(timer);
        Sprites.drawFrame(graphics, 593, 0, originX, 0);
        // getFrameBounds overwrites coords, so the previous anchor offsets must already be copied into
        // x and y.
        Sprites.getFrameBounds(coords, 593, 0, 0);
        int x = originX + coords[0];
        int y = 0 + coords[1];
        Sprites.getFrameBounds(coords, 593, 0, 1);
        int iy = originX + coords[0];
        int iyY = 0 + coords[1];
        screen.drawTextAligned(text, 2, x + 1, y + 1, 24);
        screen.drawTextAligned(Campaign.icons[controller.getIconIndex()], 2, iy + 1, iyY + 1, 20);
        // Button anchor and sequence depend on the busy/ready state.
        int row;
        int frame;
        // Busy shows the row 2 anchor, ready shows row 4, and otherwise row 3.
        if (isBusy2()) {
            row = 2;
            frame = 670;
        } else if (controller.isReady()) {
            row = 4;
            frame = 668;
        } else {
            row = 3;
            frame = 669;
        }
        this.boardSprites.setSequence(frame, 4);
        Sprites.getFrameBounds(coords, 593, 0, row);
        this.boardSprites.paint(graphics, originX + coords[0], 0 + coords[1]);
        } // end !detailOpen
        if (this.isMenuOpen() && arrived) {
            // Letterbox bars growing with cursorY2 (capped at 1000).
            int phase = Math.min(this.cursorY2, 1000);
            // For example, cursorY2 500 with height 270 gives bars of 68 px.
            int bar = (phase * this.height / 1000 >> 1) + 1;
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.viewWidth, bar);
            graphics.fillRect(0, 0 + this.height - bar, this.viewWidth, bar);
        }


        // The pause menu draws over the full HUD and returns early.
        if (dirtyLayout) {
            paintHud(graphics);
            drawFriendPanel(graphics);
            paintScrollBar(graphics);
            paintCursor(graphics);
            paintByState(graphics);
            return;
        }

        // Without an open action menu (or with it suppressed by paused), the hint and then the
        // options list decide the overlay.
        if (paused || !dragging) {
            if (chatOpen) {
                drawFriendPanel(graphics);
                paintScrollBar(graphics);
                paintCursor(graphics);
                screen.drawBackground(graphics);
                paintRightPanel(graphics);
                return;
            } else {
                int mode = this.state;
                if (mode != 16) {
                    paintHud(graphics);
                }
                drawFriendPanel(graphics);
                paintScrollBar(graphics);
                paintCursor(graphics);
                if (!paused && animating2) {
                    screen.drawBackground(graphics);
                    paintList(graphics, optionFlags, 1);
                }
            }
        } else {
            drawFriendPanel(graphics);
            paintScrollBar(graphics);
            paintCursor(graphics);
            // The action menu uses form 2 for a unit and 4 for an object.
            int form = followedSprite != null && followedSprite.hasFlag(16384) ? 2 : 4;
            paintList(graphics, actionBuffer, form);
        }
    }

    /**
     * Adds a feedback sound to every key match. The first mask group that matches picks the sound,
     * so the order of the checks decides it.
     */
    @Override
    public final boolean isKeyHeld(int keyCode, int repeats, int keyMask, int modifiers) {
        if (!super.isKeyHeld(keyCode, repeats, keyMask, modifiers)) return false;
        // Pick a feedback sound from the key masks.
        SoundPlayer sound = screen.getSoundPlayer();
        // The feedback sound plays once.
        sound.setLoopCount(1);

        if ((keyMask & (0x1000 | 0x20)) != 0) {
            // The select key sounds only while a menu overlay is open.
            if (dirtyLayout || dragging || animating2) sound.play(3);
            return true;
        }

        if ((repeats & 0x7d1b) != 0) {
            sound.play(3);
            return true;
        }

        if ((repeats & 0x82e4) != 0 || (keyMask & 0x80000) != 0) {
            if (animating2 || !dragging || locked) {
                sound.play(2);
            }
            return true;
        }

        // Sound 0 plays only while a unit slot is free.
        if ((keyMask & 0x6104) != 0 && findFreeKey() != -1) {
            sound.play(0);
            return true;
        }

        if ((keyMask & 0x18050) != 0) {
            sound.play(1);
            return true;
        }
        return true;
    }

    /**
     * The house is played with keys; a touch does nothing.
     */
    public final void pointerPressed(int x, int y) {
    }

    /**
     * Routes one key event. Loading, the running prompt and fades are checked first, then the
     * pause menu, action menu, options list, hint and slot list, and only then the state.
     */
    public final void handleKeys(int keys, int pressed) {
        if (this.state == 1) {
            return;
        }
        // While a prompt runs, input is ignored except in its hold stage or with the pause menu
        // open.
        if (isMenuOpen() && this.detailOffset != 2 && !this.dirtyLayout) {
            return;
        }
        // A fade-out requested by setDelay has finished: switch to the saved state and fade back
        // in.
        if (this.screen.isFadedOut() && this.cursorIndex2 != 0) {
            setState(this.cursorIndex2);
            this.screen.startFadeIn();
            this.cursorIndex2 = 0;
            return;
        }
        if (this.screen.isFading()) {
            return;
        }
        if (this.dirtyLayout) {
            // A screen menu shown over the pause menu takes the keys first.
            if (this.screen.getMenuState() != -1) {
                this.screen.handleMenuKeys(keys, pressed);
                return;
            }
            switch (this.primaryMode) {
                case 0:
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        onHide();
                        return;
                    } else if (isKeyHeld(keys, pressed, 4128, 16)) {
                        // Menu arrays share one layout: entry 2 holds the focused index and the
                        // entries start at index 5. Focus 3 therefore reads commandFlags[8]. The
                        // same layout is used by actionBuffer, optionFlags and cookBuffer.
                        int commandKey = 5 + this.commandFlags[2];
                        handleKey2(this.commandFlags[commandKey]);
                        return;
                    } else {
                        this.screen.moveMenuFocusH(this.commandFlags, keys);
                        return;
                    }
                case 1:
                case 2:
                case 3:
                    // Pages 1 to 3: confirm saves (except on page 1), then page 2 closes the menu
                    // and pages 1 and 3 fade to the pending screen; back returns to page 0.
                    if (isKeyHeld(keys, pressed, 4128, 256)) {
                        if (this.primaryMode != 1) {
                            this.screen.saveSettings();
                            this.screen.saveProfile();
                        }
                        if (this.primaryMode != 2) {
                            setPendingAction(1, -1);
                            return;
                        } else {
                            onHide();
                            return;
                        }
                    } else if (isKeyHeld(keys, pressed, 0, 516)) {
                        setMenuMode(0);
                        return;
                    }
                    return;
                case 4:
                    // Page 4 saves and fades to state 4, which stops sound.
                    if (isKeyHeld(keys, pressed, 4128, 256)) {
                        this.screen.saveSettings();
                        this.screen.saveProfile();
                        setDelay(4);
                        return;
                    } else if (isKeyHeld(keys, pressed, 0, 516)) {
                        setMenuMode(0);
                        return;
                    } else {
                        return;
                    }
                case 5:
                    // Move the focus first, so the entry read below is the one this key selected.
                    this.screen.moveMenuFocusH(this.cookBuffer, keys);
                    Campaign itemController = this.controller;
                    int selectedMenuOption = this.cookBuffer[2];
                    if (isKeyHeld(keys, pressed, 4128, 16)) {
                        // Entries 0 to 10 act directly, 11 to 15 change only with left and right,
                        // and later entries carry their dialog id in the menu array.
                        switch (selectedMenuOption) {
                            case 0:
                                itemController.addMoney(1000);
                                break;
                            case 1:
                                itemController.setDialog(0);
                                break;
                            case 2:
                                itemController.setDialog(1);
                                break;
                            case 3:
                                itemController.setDialog(2);
                                onHide();
                                break;
                            case 4:
                                itemController.setDialog(12);
                                onHide();
                                break;
                            case 5:
                                Item[] objects = scrollbarWidth();
                                for (int i = 0; i < objects.length; i++) {
                                    if (objects[i].hasFlag(67108864) && !objects[i].hasMode(256)) {
                                        objects[i].activate();
                                    }
                                }
                                onHide();
                                break;
                            case 6:
                                Item[] targetObjects = scrollbarWidth();
                                for (int i = 0; i < targetObjects.length; i++) {
                                    if (targetObjects[i].hasFlag(67108864) && targetObjects[i].hasMode(256)) {
                                        targetObjects[i].deactivate();
                                    }
                                }
                                onHide();
                                break;
                            case 7:
                                Item[] animObjects = scrollbarWidth();
                                for (int i = 0; i < animObjects.length; i++) {
                                    if (animObjects[i].hasFlag(134217728) && !animObjects[i].hasMode(512)) {
                                        animObjects[i].startAnim();
                                    }
                                }
                                onHide();
                                break;
                            case 8:
                                Item[] stopAnimObjects = scrollbarWidth();
                                for (int i = 0; i < stopAnimObjects.length; i++) {
                                    if (stopAnimObjects[i].hasFlag(134217728) && stopAnimObjects[i].hasMode(512)) {
                                        stopAnimObjects[i].stopAnim();
                                    }
                                }
                                onHide();
                                break;
                            case 9:
                                itemController.setDialog(24);
                                onHide();
                                break;
                            case 10:
                                itemController.setDialog(25);
                                onHide();
                                break;
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                return;
                            default:
                                // Entries from 16 keep their dialog id at index entry + 5, so
                                // entry 16 reads cookBuffer[21], which holds 3.
                                itemController.setDialog(this.cookBuffer[selectedMenuOption + 5]);
                                onHide();
                                break;
                        }
                        return;
                    }
                    if (isKeyHeld(keys, pressed, 98384, 0)) {
                        // Keys in 0x8010 raise and the others lower. Each skill has a pair of
                        // dialogs, and its label is rebuilt with the new level.
                        boolean plusKey = (keys & 0x8010) != 0;
                        if (selectedMenuOption == 11) {
                            itemController.setDialog(plusKey ? 13 : 14);
                            this.menuItems[11] = SimsCanvas.newText("< Cooking: " + itemController.getSkillLevel(0) + " >");
                        } else if (selectedMenuOption == 12) {
                            itemController.setDialog(plusKey ? 15 : 16);
                            this.menuItems[12] = SimsCanvas.newText("< Cleaning: " + itemController.getSkillLevel(1) + " >");
                        } else if (selectedMenuOption == 13) {
                            itemController.setDialog(plusKey ? 17 : 18);
                            this.menuItems[13] = SimsCanvas.newText("< Fishing: " + itemController.getSkillLevel(2) + " >");
                        } else if (selectedMenuOption == 14) {
                            itemController.setDialog(plusKey ? 19 : 20);
                            this.menuItems[14] = SimsCanvas.newText("< Repairing: " + itemController.getSkillLevel(3) + " >");
                        } else if (selectedMenuOption == 15) {
                            itemController.setDialog(plusKey ? 21 : 22);
                            this.menuItems[15] = SimsCanvas.newText("< Gardening: " + itemController.getSkillLevel(4) + " >");
                        }
                        return;
                    }
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        onHide();
                        return;
                    }
                    return;
                case 6:
                    // Page 6 confirms into screen menu 21.
                    if (isKeyHeld(keys, pressed, 4128, 256)) {
                        this.screen.setMenu(21);
                        return;
                    } else if (isKeyHeld(keys, pressed, 0, 516)) {
                        setMenuMode(0);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
        if (!this.paused && this.dragging) {
            if (!isKeyHeld(keys, pressed, 0, 4)) {
                if (isKeyHeld(keys, pressed, 4128, 16)) {
                    // Entry 2 is the focused index, and entries start at 5.
                    int actionSlot = 5 + this.actionBuffer[2];
                    // In build mode the menu holds command ids, which go straight to handleKey2.
                    if (this.state == 7) {
                        handleKey2(this.actionBuffer[actionSlot]);
                        return;
                    }
                    short actionCode = this.flagsMain[actionSlot];
                    // Negative action codes are menu controls. -4 closes the menu, -3 cancels the
                    // action queued on the target and then closes, and -2 opens the sub-menu named
                    // by the entry's item id.
                    if (actionCode == -4) {
                        stopFollowing();
                        return;
                    }
                    if (actionCode == -3) {
                        cancelQueued(this.followedSprite);
                        stopFollowing();
                        return;
                    }
                    if (actionCode == -2) {
                        this.savedActionIndex = this.actionBuffer[2];
                        this.inSubMenu = true;
                        short subMenuId = this.actionBuffer[actionSlot];
                        this.controller.openSubMenu(this.actionBuffer, this.flagsMain, this.extraBuffer, subMenuId);
                        this.actionBuffer[4] = this.basePriority;
                        return;
                    }
                    // Codes 137 and 136 act on owned items, 111 and 126 on catalog items and
                    // tools, and any other code is queued on the object with argument 0.
                    if (actionCode != 137 && actionCode != 136) {
                        if (actionCode == 111) {
                            short itemId = this.actionBuffer[actionSlot];
                            // Item 284 opens the catalog listing instead of queueing an action.
                            if (itemId != 284) {
                                prepareAction();
                                int argument = this.catalog.itemActionArg(itemId);
                                queueAction(actionCode, this.activeBlock, argument, 0);
                                return;
                            }
                            this.savedActionIndex = this.actionBuffer[2];
                            this.inSubMenu = true;
                            // An empty listing (entry 0 is 0) closes the menu and explains with
                            // message 783.
                            this.controller.listCatalogItems(this.actionBuffer, this.flagsMain, actionCode);
                            this.actionBuffer[4] = this.basePriority;
                            if (this.actionBuffer[0] != 0) {
                                return;
                            }
                            // nothing to list: show a message instead
                            prepareAction();
                            setPositionReset(783, 782, 0);
                        } else {
                            if (actionCode != 126) {
                                prepareAction();
                                queueAction(actionCode, this.activeBlock, 0, 0);
                                return;
                            }
                            short itemId = this.actionBuffer[actionSlot];
                            // Item 300 opens the tool listing, and an empty one shows message 781.
                            if (itemId != 300) {
                                prepareAction();
                                int argument = this.catalog.itemActionArg(itemId);
                                queueAction(actionCode, this.activeBlock, argument, 0);
                                return;
                            }
                            this.savedActionIndex = this.actionBuffer[2];
                            this.inSubMenu = true;
                            this.controller.listCatalogTools(this.actionBuffer, this.flagsMain, actionCode);
                            this.actionBuffer[4] = this.basePriority;
                            if (this.actionBuffer[0] != 0) {
                                return;
                            }
                            prepareAction();
                            setPositionReset(781, 780, 0);
                        }
                    } else {
                        short itemId = this.actionBuffer[actionSlot];
                        // Items 309 and 308 open the owned-item listing, and an empty one shows
                        // message 761.
                        if (itemId != 309 && itemId != 308) {
                            prepareAction();
                            int argument = this.controller.ownedActionArg(itemId);
                            queueAction(actionCode, this.activeBlock, argument, 0);
                            return;
                        }
                        this.savedActionIndex = this.actionBuffer[2];
                        this.inSubMenu = true;
                        this.controller.listOwnedItems(this.actionBuffer, this.flagsMain, actionCode);
                        this.actionBuffer[4] = this.basePriority;
                        if (this.actionBuffer[0] != 0) {
                            return;
                        }
                        prepareAction();
                        setPositionReset(761, 760, 0);
                    }
                } else {
                    this.screen.moveMenuFocusH(this.actionBuffer, keys);
                }
                return;
            }
            // Back leaves a sub-menu first and restores its focused entry; from the top level it
            // closes the menu.
            onMenuBack();
            if (this.inSubMenu) {
                // leave the sub-menu and go back to the saved entry
                this.controller.restoreMenu(this.actionBuffer, this.flagsMain, this.extraBuffer);
                this.actionBuffer[4] = this.basePriority;
                this.inSubMenu = false;
                this.actionBuffer[2] = this.savedActionIndex;
                SimsCanvas.refreshMenu(this.actionBuffer);
            } else {
                stopFollowing();
            }
            return;
        }
        // Options list: back closes, select runs the focused entry, and other keys move the focus.
        if (!this.paused && this.animating2) {
            SimsCanvas menuScreen = this.screen;
            if (isKeyHeld(keys, pressed, 0, 4)) {
                menuScreen.clearSoftKey();
                clearOptionFlags();
                return;
            }
            else if (isKeyHeld(keys, pressed, 4128, 16)) {
                int commandKey = this.optionFlags[2] + 5;
                handleKey2(this.optionFlags[commandKey]);
                return;
            }
            else {
                menuScreen.moveMenuFocusH(this.optionFlags, keys);
                return;
            }
        }
        if (this.chatOpen) {
            // The hint scrolls with the keys and closes on confirm.
            handleScroll(keys);
            if (isKeyHeld(keys, pressed, 4128, 8)) {
                this.chatOpen = false;
                updateMovementFlags();
                return;
            }
            return;
        } else if (this.detailOpen) {
            if (isKeyHeld(keys, pressed, 0, 4)) {
                resetIdle();
            } else if (isKeyHeld(keys, pressed, 4128, 16)) {
                resetIdle();
                processInput();
            } else if (this.screen.moveMenuFocusV(this.offsets, keys)) {
                showStateAt(this.offsets[2]);
            }
            if (isKeyHeld(keys, pressed, 32784, 0)) {
                flashLeftArrow();
                return;
            } else if (isKeyHeld(keys, pressed, 65600, 0)) {
                flashRightArrow();
                return;
            } else {
                return;
            }
        }
        switch (this.state) {
            case 3:
                // Confirm saves before the fade to state 2; back fades without saving.
                if (isKeyHeld(keys, pressed, 4128, 256)) {
                    this.screen.saveSettings();
                    this.screen.saveProfile();
                    setDelay(2);
                    return;
                }
                if (isKeyHeld(keys, pressed, 0, 512)) {
                    setDelay(2);
                    return;
                }
                return;
            case 5:
                // In free play, the pause and options keys are checked before movement so they do
                // not also move the cursor.
                if (isKeyHeld(keys, pressed, 0, 5)) {
                    onShow();
                    return;
                } else if (isKeyHeld(keys, pressed, 0, 1024)) {
                    updateOptionFlags();
                    return;
                } else {
                    applyMoveFlags(keys);
                    if (isKeyHeld(keys, pressed, 4128, 16)) {
                        processInput();
                    }
                    // Two shortcut keys open info tabs 4 and 3 directly and mark rowsOpen.
                    if (isKeyHeld(keys, pressed, 2048, 0)) {
                        setState(8);
                        setMode(4);
                        this.rowsOpen = true;
                        return;
                    } else if (isKeyHeld(keys, pressed, 1024, 0)) {
                        setState(8);
                        setMode(3);
                        this.rowsOpen = true;
                        return;
                    } else {
                        return;
                    }
                }
            case 6:
                return;
            case 7:
                switch (this.subState) {
                    case 1:
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            setState(5);
                        }
                        applyMoveFlags(keys);
                        if (isKeyHeld(keys, pressed, 4128, 16)) {
                            processInput();
                        }
                        return;
                    case 2:
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            setState(5);
                            return;
                        } else if (isKeyHeld(keys, pressed, 4128, 16)) {
                            // Choosing a list entry: entries that cannot be cooked get message 8,
                            // affordable ones go to placement (4) or straight to a message (3),
                            // and unaffordable ones get message 7.
                            int selectedSlot = getSelected();
                            int itemForSlot = this.catalog.getEntryAt(selectedSlot);
                            this.selectedItem = itemForSlot;
                            if (!this.catalog.isCookable(itemForSlot)) {
                                handleCommand(8);
                            } else {
                                int cost = this.catalog.getBuyPrice(this.selectedItem);
                                if (this.controller.getMoney() >= cost) {
                                    if (this.catalog.getCookTime(this.selectedItem) > 0) {
                                        handleCommand(4);
                                    } else {
                                        handleCommand(3);
                                    }
                                } else {
                                    handleCommand(7);
                                }
                            }
                        }
                        moveSelection(keys, pressed);
                        return;
                    case 3:
                    case 7:
                    case 8:
                        if (isKeyHeld(keys, pressed, 4128, 12)) {
                            handleCommand(2);
                            return;
                        }
                        return;
                    case 4:
                    case 11:
                        applyMoveFlags(keys);
                        Item cookingItem = this.cookingItem;
                        // Back during placement: a lifted item (11) returns visible to its old
                        // place and the list closes; otherwise back to the list.
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            tickSprites();
                            if (this.subState == 11) {
                                tickSprites();
                                cookingItem.setActive(true);
                                cookingItem.setVisible(true);
                                this.cookingItem = null;
                                handleCommand(1);
                                return;
                            }
                            handleCommand(2);
                            return;
                        } else if (isKeyHeld(keys, pressed, 4128, 2048) && this.activeBlock != null) {
                            // Confirm on a target cell moves the lifted item there and records the
                            // cell with the view.
                            if (this.subState == 11) {
                                Item block;
                                if ((block = this.activeBlock) != null) {
                                    cookingItem.setVisible(true);
                                    cookingItem.setCell(block.getX(), block.getY(), block.getVariant());
                                    cookingItem.setActive(true);
                                    this.catalog.setPlacedCell(cookingItem.getKind(), block.getX(), block.getY(), block.getVariant());
                                    setSelected(cookingItem);
                                    this.cookingItem = null;
                                    tickSprites();
                                    handleCommand(1);
                                    return;
                                }
                                return;
                            }
                            handleCommand(5);
                            return;
                        } else {
                            return;
                        }
                    case 5:
                        // Confirm purchase: the price shows over the cell, money is taken, and the
                        // new sprite is placed and selected. Sub-state 6 then waits 1500 ms before
                        // returning to the list.
                        if (isKeyHeld(keys, pressed, 4128, 256)) {
                            Item block;
                            if ((block = this.activeBlock) != null) {
                                Campaign controller = this.controller;
                                PeopleView listCatalog = this.catalog;
                                int selectedToolCost = this.catalog.getBuyPrice(this.selectedItem);
                                showPriceAt(block.getX(), block.getY(), selectedToolCost);
                                controller.addMoney(-selectedToolCost);
                                int spawnKind = listCatalog.placeItem(this.selectedItem, block.getX(), block.getY(), block.getVariant());
                                tickSprites();
                                setSelected(createSprite(this.selectedItem, block.getX(), block.getY(), block.getVariant(), spawnKind));
                                controller.markDone(this.selectedItem);
                                handleCommand(6);
                                return;
                            }
                            return;
                        } else if (isKeyHeld(keys, pressed, 0, 516)) {
                            handleCommand(4);
                            return;
                        } else {
                            return;
                        }
                    case 6:
                        return;
                    case 9:
                        if (isKeyHeld(keys, pressed, 4128, 256)) {
                            Item targetSprite;
                            // The kind and the coordinates are read before removeSprite, which
                            // clears activeBlock. The refund is keyed by that kind. Entries 0 and 1
                            // of the copied coordinates become the anchor for the next placement.
                            int kind = (targetSprite = this.activeBlock).getKind();
                            int[] storedCoords = this.coords;
                            this.activeBlock.getPosition(storedCoords);
                            this.catalog.removeKind(this.activeBlock.getKind());
                            removeSprite(this.activeBlock);
                            targetSprite.release();
                            setSelected((Item) null);
                            this.moving = true;
                            this.targetX = storedCoords[0];
                            this.targetY = storedCoords[1];
                            int priceRate = this.catalog.getSellPrice(kind);
                            this.controller.addMoney(priceRate);
                            handleCommand(1);
                            return;
                        } else if (isKeyHeld(keys, pressed, 0, 516)) {
                            handleCommand(1);
                            return;
                        } else {
                            return;
                        }
                    case 10:
                        int softKeys = this.screen.getRightSoftKey() | this.screen.getLeftSoftKey();
                        // the soft key flagged with 8 cancels, the other one confirms
                        int cancelMask = (softKeys & 8) != 0 ? 4128 : 0;
                        int confirmMask = cancelMask == 0 ? 4128 : 0;
                        // The cancel mask can be 0, so this check then passes only on the 524
                        // group.
                        if (isKeyHeld(keys, pressed, cancelMask, 524)) {
                            setState(5);
                        }
                        if (isKeyHeld(keys, pressed, confirmMask, 256)) {
                            // Buy everything in the list for its total value, then close the build
                            // mode and start the prompt.
                            this.controller.addMoney(-this.catalog.totalValue());
                            this.catalog.clearAll();
                            handleCommand(0);
                            resetGame();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 8: {
                Campaign menuController = this.controller;
                // Mask 3072 closes the tabs from any page.
                if (isKeyHeld(keys, pressed, 3072, 0)) {
                    setState(5);
                    return;
                }
                if (this.menuIndex == 9) {
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        setMode(0);
                        return;
                    }
                    int menuItemCount = menuController.getRosterSize();
                    if (isKeyHeld(keys, pressed, 32784, 0)) {
                        // The roster wraps: with 5 members, left from 0 gives 4.
                        this.gapX = (this.gapX + menuItemCount - 1) % menuItemCount;
                        flashLeftArrow();
                        refreshSelection();
                        return;
                    } else if (isKeyHeld(keys, pressed, 65600, 0)) {
                        this.gapX = (this.gapX + 1) % menuItemCount;
                        flashRightArrow();
                        refreshSelection();
                        return;
                    }
                    return;
                }
                if (this.menuIndex == 10) {
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        setMode(6);
                        return;
                    }
                    moveSelection(keys, pressed);
                    return;
                }
                if (isKeyHeld(keys, pressed, 0, 4)) {
                    setMode(8);
                    return;
                }
                switch (this.menuIndex) {
                    case 0:
                        moveSelection(keys, pressed);
                        if (getItemCount() > 0 && isKeyHeld(keys, pressed, 4128, 16)) {
                            setMode(9);
                            return;
                        }
                        break;
                    case 3:
                        moveSelection(keys, pressed);
                        // With a leader who is ready, confirm uses up the ready state and shows
                        // text 546.
                        if (menuController.getLeaderId() != -1 && menuController.isReady() && isKeyHeld(keys, pressed, 4128, 0)) {
                            menuController.consume();
                            this.screen.wrapText(546, 1, this.rightColumnWidth);
                        }
                        if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                            menuController.setDialog(23);
                        }
                        break;
                    case 4:
                    case 5:
                        moveSelection(keys, pressed);
                        break;
                    case 6: {
                        if (moveSelection(keys, pressed)) {
                            updateMovementFlags();
                        }
                        int value;
                        // Entries whose kind has flag 2048 open their parts page (10).
                        if ((value = currentValue()) != -1 && (this.catalog.getKindFlags(value) & 2048) != 0
                                && isKeyHeld(keys, pressed, 4128, 16)) {
                            setMode(10);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Left and right cycle the tabs 0 to 6 with wrap.
                if (isKeyHeld(keys, pressed, 32784, 0)) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 6;
                    }
                    setMode(this.menuIndex);
                    flashLeftArrow();
                    return;
                } else if (isKeyHeld(keys, pressed, 65600, 0)) {
                    this.menuIndex++;
                    if (this.menuIndex > 6) {
                        this.menuIndex = 0;
                    }
                    setMode(this.menuIndex);
                    flashRightArrow();
                    return;
                }
                return;
            }
            case 9:
                if (isKeyHeld(keys, pressed, 4128, 12)) {
                    // The confirm action was fixed by setPositionReset through anchor2.
                    switch (this.anchor2) {
                        case 0:
                            setState(5);
                            return;
                        case 1:
                            requestMenu();
                            return;
                        case 2:
                            if (this.controller.peek() == 159) {
                                this.controller.skip();
                            }
                            setState(5);
                            return;
                        case 3:
                            startAction(6, -1, -1);
                            return;
                        case 4:
                            startAction(7, -1, -1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 10:
                int isRightKey;
                // Without a choice (detailSlot -1) the first check takes mask 4128 and the second
                // takes 0; with a choice the masks swap.
                int isLeftKey = (isRightKey = this.detailSlot == -1 ? 4128 : 0) == 0 ? 4128 : 0;
                if (isKeyHeld(keys, pressed, isRightKey, 524)) {
                    setState(5);
                    return;
                }
                if (isKeyHeld(keys, pressed, isLeftKey, 256)) {
                    Campaign tmpController;
                    // The earlier choice is read before setCursor replaces it, to tell the events
                    // apart.
                    int tmpRow = (tmpController = this.controller).getChoice(0), tmpColumn = tmpController.getChoiceDetail(0);
                    tmpController.setCursor(this.detailSlot, this.columnIndex);
                    // Event 20 fires on a change of row, 54 on a later column of the same row, and
                    // 55 on reaching the row's last column.
                    if (tmpRow != this.detailSlot && this.detailSlot != -1) {
                        tmpController.triggerEvent(20);
                    }
                    if (tmpRow == this.detailSlot && tmpColumn < this.columnIndex) {
                        tmpController.triggerEvent(54);
                    }
                    if (this.columnIndex == tmpController.rowLength(this.detailSlot) - 1) {
                        tmpController.triggerEvent(55);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 11:
                if (isKeyHeld(keys, pressed, 4128, 12)) {
                    Campaign streamController;
                    // A full row shows the next column at once; otherwise a 15% chance opens an
                    // info question before play resumes.
                    if ((streamController = this.controller).isFull()) {
                        showSelection(streamController.getChoice(0), streamController.getChoiceDetail(0) + 1, false);
                        return;
                    }
                    if (this.screen.randomPercent() < 15) {
                        int nextCommand = this.controller.nextIndex();
                        this.opState = nextCommand;
                        this.opTarget = -1;
                        this.lastRef = -1;
                        setState(18);
                        showInfoPage(0);
                        return;
                    }
                    setState(5);
                    return;
                }
                return;
            case 12:
                if (isKeyHeld(keys, pressed, 4128, 8)) {
                    setState(5);
                    return;
                }
                return;
            case 13:
                if (isKeyHeld(keys, pressed, 4128, 524)) {
                    setState(5);
                    return;
                } else if (isKeyHeld(keys, pressed, 0, 256)) {
                    this.controller.setCursor(-1, 0);
                    this.closing = true;
                    updateMovementFlags();
                    updateLeftValue(706, 363);
                    return;
                } else {
                    return;
                }
            case 14:
                // The 196 group closes without consuming; confirm also uses up a ready state.
                if (!isKeyHeld(keys, pressed, 0, 196)) {
                    if (!isKeyHeld(keys, pressed, 4128, 8)) {
                        return;
                    }
                    if (this.controller.isReady()) {
                        this.controller.consume();
                    }
                }
                setState(5);
                return;
            case 15:
                if (isKeyHeld(keys, pressed, 4128, 8)) {
                    this.pendingTarget = -1;
                    setState(5);
                    return;
                }
                return;
            case 16:
                if (isKeyHeld(keys, pressed, 0, 5)) {
                    onShow();
                    return;
                } else if (isKeyHeld(keys, pressed, 0, 64)) {
                    setSubPhase(4);
                    return;
                } else if (this.pageMode == 1) {
                    switch (this.mode) {
                        case 0:
                            int itemCount = this.cardCount;
                            int currentTab = this.delayCount;
                            // Left and right stop at the ends here, so the modulo never wraps.
                            if (isKeyHeld(keys, pressed, 32784, 0) && currentTab > 0) {
                                currentTab = (currentTab + itemCount - 1) % itemCount;
                            }
                            if (isKeyHeld(keys, pressed, 65600, 0) && currentTab < itemCount - 1) {
                                currentTab = (currentTab + 1) % itemCount;
                            }
                            if (isKeyHeld(keys, pressed, 4128, 0)) {
                                // Confirm lowers the selected card by gravity, not below 0.
                                int animValue = Math.max(this.lifeTimers[currentTab] - this.gravity, 0);
                                this.lifeTimers[currentTab] = animValue;
                            }
                            this.delayCount = currentTab;
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                this.frameCount = this.progressMax - 1;
                                return;
                            }
                            return;
                        case 1:
                            // Direction keys steer the marker only while the meter is in range.
                            if (this.frameIndex > -16384 && this.frameIndex < 65536) {
                                this.leftHeld = (keys & 0x8010) != 0;
                                this.bounced = (keys & 0x10040) != 0;
                            } else {
                                this.leftHeld = false;
                                this.bounced = false;
                            }
                            // Catching needs a full meter (at least 58982) and alignment; missing
                            // plays a tone and fails.
                            if (isKeyHeld(keys, pressed, 4128, 0) && this.frameIndex >= 58982) {
                                if (isAligned()) {
                                    this.anchorPos = this.altProgress;
                                    this.buttonA.setSequence(613, 16);
                                    this.frameIndex = 65536;
                                } else {
                                    this.screen.playDefaultTone();
                                    setSubPhase(8);
                                }
                            }
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                this.anchorPos = this.altProgress;
                                this.buttonA.setSequence(613, 16);
                                this.frameIndex = 65536;
                                return;
                            }
                            return;
                        case 2:
                            // Up and down move the path cursor through setMoveFlags.
                            setMoveFlags(keys);
                            if (this.buttonC.isLooping() && isKeyHeld(keys, pressed, 4128, 0)) {
                                // snap the scale to the middle of its current step
                                int step = 131072 / this.frameCount2;
                                int variant = Math.min(this.scaleFactor / step, this.frameCount2 - 1);
                                this.scaleFactor = variant * step + (step >> 1);
                                this.buttonC.setSequence(622, 16);
                            }
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                setSubPhase(2);
                                return;
                            }
                            return;
                        case 3:
                            setMoveFlags(keys);
                            // Confirm starts sequence 601, which freezes the aim until it
                            // finishes.
                            if (this.buttonD.getSequence() != 601 && isKeyHeld(keys, pressed, 4128, 0)) {
                                this.buttonD.setSequence(601, 16);
                            }
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                setSubPhase(2);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 17: {
                Campaign buyController = this.controller;
                PeopleView buyCatalog = this.catalog;
                switch (this.buyMode) {
                    case 0:
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            setSubState(1);
                            return;
                        } else if (moveSelection(keys, pressed)) {
                            applyScroll(0);
                            return;
                        } else if (isKeyHeld(keys, pressed, 4128, 12288) && this.buyQuantity != 0) {
                            int targetItem = buyCatalog.getRecipeEntry(this.buyItem, getSelected());
                            int cost = this.buyQuantity * (this.buyQuantity > 0 ? buyCatalog.getBuyPrice(targetItem) : buyCatalog.getSellPrice(targetItem));
                            buyController.addStock(targetItem, this.buyQuantity);
                            if (this.buyQuantity > 0) {
                                buyController.markReady(targetItem);
                            }
                            buyController.addMoney(-cost);
                            applyScroll(0);
                            return;
                        }
                        // Left and right step the quantity through applyScroll, which clamps it.
                        if (isKeyHeld(keys, pressed, 32784, 0)) {
                            applyScroll(this.buyQuantity - 1);
                        }
                        if (isKeyHeld(keys, pressed, 65600, 0)) {
                            applyScroll(this.buyQuantity + 1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 18:
                Campaign readCtrl = this.controller;
                switch (this.subMode) {
                    case 0:
                        if (isKeyHeld(keys, pressed, 4128, 256)) {
                            // Page 0 records the answer from confirm (true) or back (false) and
                            // shows the reply.
                            this.lastRef = readCtrl.lookupSlot(this.opState, true);
                            showInfoPage(1);
                            return;
                        } else if (isKeyHeld(keys, pressed, 0, 516)) {
                            this.lastRef = readCtrl.lookupSlot(this.opState, false);
                            showInfoPage(1);
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        if (isKeyHeld(keys, pressed, 4128, 12)) {
                            showInfoPage(4);
                            readCtrl.setPair(this.opState, this.lastRef);
                            return;
                        }
                        return;
                    case 2:
                        if (isKeyHeld(keys, pressed, 4128, 8)) {
                            int itemFlags;
                            // Flag 2 shows hint 6 and flag 4 hint 7 before returning to play.
                            if (((itemFlags = readCtrl.flagsOf(this.opState)) & 2) != 0) {
                                onKeyPressed((byte) 6);
                            } else if ((itemFlags & 4) != 0) {
                                onKeyPressed((byte) 7);
                            }
                            showInfoPage(4);
                            return;
                        }
                        return;
                    case 3:
                        if (isKeyHeld(keys, pressed, 4128, 8)) {
                            readCtrl.removeAt(this.opState);
                            showInfoPage(4);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 19:
                switch (this.phase2) {
                    case 3:
                        if (isKeyHeld(keys, pressed, 4128, 8)) {
                            setPhase(4);
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Advances the screen by n milliseconds. State 1 drives the loader; other states tick sprites
     * and money, then run the current state.
     */
    public final void handleKey(final int n) {
        this.actionDelay += n;
        if (this.state == 1) {
            this.screen.tickBanner(n);
            // The loader thread is created once. On later frames clearing lastKey lets it run its
            // next stage.
            if (this.worker == null) {
                this.worker = new Thread(this);
                this.lastKey = 0;
                this.worker.start();
            } else {
                this.lastKey = 0;
            }
            return;
        }
        this.updateUnits(n);
        this.screen.advanceScroll(n);
        // Once the time is past the limit, open the pause menu and switch to screen menu 21.
        if (this.controller.getTime() - 840 >= SimsCanvas.frameInterval) {
            this.refresh();
            this.screen.setMenu(21);
            return;
        }
        switch (this.state) {
            case 5: {
                // The music starts in the house, once per session; while sound is off it waits.
                this.initSound();
                // isBusy2 is also true outside state 5, so inside this case it means an overlay is
                // open.
                if (!this.isBusy2()) {
                    final Campaign controller = this.controller;
                    // New units wait for slots in state 6 before play continues.
                    if (this.direction > 0) {
                        this.setState(6);
                        break;
                    }
                    if (this.isMenuOpen() && this.arrived) {
                        // Timed prompt: fade in, hold, fade out, then act on the prompt id
                        switch (this.detailOffset) {
                            // Bars close to full (1000). Then updateState acts on the captured
                            // action and the prompt holds.
                            case 1: {
                                this.controller.holdTime();
                                if (this.cursorY2 == 1000) {
                                    this.setState2(2);
                                    this.updateState();
                                    break;
                                }
                                this.cursorY2 = Math.min(this.cursorY2 + n, 1000);
                                break;
                            }
                            case 2: {
                                // Hold 500 ms past full, while the model's clock is paused.
                                this.controller.holdTime();
                                this.cursorY2 += n;
                                if (this.cursorY2 >= 1500) {
                                    this.setState2(3);
                                }
                                break;
                            }
                            case 3: {
                                this.controller.holdTime();
                                // When the bars are open again, act on the captured action: 139
                                // starts cutscene 5, and 159 sends the pending value below level 5
                                // or opens state 11.
                                if (this.cursorY2 == 0) {
                                    this.setState2(0);
                                    switch (this.cursorRow) {
                                        case 139: {
                                            this.startAction(5, -1, -1);
                                            break;
                                        }
                                        case 159: {
                                            if (this.controller.getLevel() < 5) {
                                                this.sendAction(this.controller.getPendingValue());
                                                break;
                                            }
                                            this.setState(11);
                                            break;
                                        }
                                        default: {
                                            this.controller.holdTime();
                                            break;
                                        }
                                    }
                                    break;
                                }
                                this.cursorY2 = Math.max(this.cursorY2 - n, 0);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // At most one pending event opens per frame, in this order: info page, message
                    // 15, cutscene 8, closing message, alert, model message, leader status.
                    if (!this.chatOpen && !controller.isFast()) {
                        final Campaign model = this.controller;
                        boolean handled;
                        if (this.jumpRequested) {
                            this.jumpRequested = false;
                            this.setState(18);
                            this.showInfoPage(3);
                            handled = true;
                        }
                        else if (this.pendingTarget != -1) {
                            this.setState(15);
                            handled = true;
                        }
                        else if (model.hasPendingEvent()) {
                            this.startAction(8, -1, -1);
                            handled = true;
                        }
                        else if (this.closing2) {
                            this.closing2 = false;
                            this.screen.clearScrollSlots();
                            this.setPositionReset(786, 747, 0);
                            handled = true;
                        }
                        else if (model.hasAlert()) {
                            this.setPositionReset(787, 788, 0);
                            handled = true;
                        }
                        else {
                            final int messageId;
                            if ((messageId = model.nextMessageId()) != -1) {
                                this.setPositionReset(messageId, 771, 0);
                                handled = true;
                            }
                            else if (this.refreshPending) {
                                this.refreshPending = false;
                                if (model.getLeaderId() != -1) {
                                    this.clearRowFlags();
                                    this.screen.playDefaultTone();
                                    int textId = 544;
                                    if (!this.controller.isReady()) {
                                        textId = 545;
                                    }
                                    this.screen.wrapText(textId, 1, this.rightColumnWidth);
                                    this.setState(14);
                                    handled = true;
                                }
                                else {
                                    handled = false;
                                }
                            }
                            else {
                                handled = false;
                            }
                        }
                        if (handled) {
                            return;
                        }
                    }
                    // The normal frame: banner, sprites (four times faster in fast mode), cursor,
                    // camera and arrows.
                    this.advanceHold(n);
                    this.timer = n;
                    this.setAllSpriteFlags(controller.isFast() ? (n << 2) : n);
                    this.updateCursor(n);
                    this.moveCamera(n);
                    this.updateArrows(n);
                    // The clock runs only without a prompt or fade. A non-zero menuTimer skips
                    // that many seconds in one step, and fast mode multiplies time by 16.
                    if (!this.isMenuOpen() && !this.screen.isFading()) {
                        final Campaign model = this.controller;
                        final int hour = model.getProgress() / 60;
                        model.setDelayTicks((this.menuTimer != 0) ? (this.menuTimer * 1000) : (model.isFast() ? (n << 4) : n));
                        // The progress divided by 60, before and after the step, bounds the hours
                        // that checkLinks scans.
                        this.checkLinks(hour, model.getProgress() / 60);
                        this.menuTimer = 0;
                        this.scrollPos = MenuBase.approach(this.scrollPos, model.getSpeed(), n, 8);
                        // While the player stands, model flags 1 and 2 show banners 638 and 639;
                        // once it moves, showDialogs removes them.
                        if (!this.activeSlot2.isMoving()) {
                            final int readFlags = model.readFlags(0);
                            if ((readFlags & 0x1) != 0x0 && !this.hasTarget()) {
                                this.setTarget(638, -1);
                            }
                            else if ((readFlags & 0x2) != 0x0 && !this.hasTarget()) {
                                this.setTarget(639, -1);
                            }
                        }
                        else {
                            this.showDialogs();
                        }
                        // Paused phase: every 5000 ms a random member from 1 upward is fetched or
                        // created near a sprite of its kind and, if alive, sent to a random item.
                        if (this.phase == 2) {
                            this.idleAccumulator += n;
                            if (this.idleAccumulator > 5000) {
                                this.idleAccumulator = 0;
                                final Campaign houseModel = this.controller;
                                final PeopleView catalog = this.catalog;
                                final int index = this.screen.randomRange(1, houseModel.getMemberCount() - 1);
                                BattleUnit battleUnit;
                                if ((battleUnit = this.findFriendSprite(index)) == null) {
                                    final int itemType = houseModel.itemTypeOf(index);
                                    final Item spriteByKind = this.findSpriteByKind(catalog.kindOf(itemType));
                                    new StringBuffer().append("can't find an NPC house: ").append(itemType).toString();
                                    battleUnit = (BattleUnit)this.createSpriteNear(1, spriteByKind, index);
                                }
                                if (battleUnit.isAlive()) {
                                    battleUnit.startAction(106, this.findRandomItem(), 0, 0);
                                }
                            }
                        }
                        else if (this.phase == 0) {
                            this.updateAmbientUnits(n);
                        }
                        else {
                            this.updateAutoUnits(n);
                        }
                        if (this.glyphIndex != null) {
                            // The elapsed amount is accumulated. After soundDelay is passed,
                            // one random entry of glyphIndex plays and the timer restarts at 0.
                            if ((this.soundTimer += n) > this.soundDelay) {
                                this.soundTimer = 0;
                                this.screen.getSoundPlayer().play(this.glyphIndex[this.screen.randomRange(0, this.glyphIndex.length - 1)]);
                            }
                        }
                        // Dispatch the next queued action if the player is idle.
                        this.advanceQueue();
                    }
                }
                return;
            }
            case 6: {
                // Load one step of a pending unit per frame, and return to play when none are
                // left.
                this.advancePiece();
                if (this.direction == 0) {
                    this.setState(5);
                    return;
                }
                break;
            }
            case 7: {
                switch (this.subState) {
                    case 1:
                    case 4:
                    case 6:
                    case 11: {
                        this.advanceHold(n);
                        this.updateCursor(n);
                        this.moveCamera(n);
                        this.setSpriteFlagsByKind(n, 8);
                        // actionDelay is zeroed by setState and by handleCommand(6), so this
                        // measures time since state 7 was entered or an item was placed.
                        if (this.subState == 6 && this.actionDelay > 1500) {
                            this.handleCommand(2);
                        }
                        break;
                    }
                    case 2: {
                        this.updateCursor(n);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 8: {
                this.updateArrows(n);
                return;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18: {
                return;
            }
            case 16: {
                // The minigame stops while the pause menu or a hint is open.
                if (this.dirtyLayout || this.chatOpen) {
                    break;
                }
                this.activeSlot2.tick(n);
                this.bestTarget.tick(n);
                this.setSpriteFlagsByKind(n, 7);
                // Sub-phase 0 moves the camera to the game. On arrival play begins, with intro 7
                // first for mode 1.
                if (this.pageMode == 0) {
                    this.moveCamera(n);
                    if (this.arrived) {
                        this.setSelected(null);
                        this.setSubPhase((this.mode == 1) ? 7 : 1);
                        break;
                    }
                    break;
                }
                else {
                    switch (this.mode) {
                        case 1: {
                            final BattleUnit activeSlot2 = this.activeSlot2;
                            // Intro 7 waits for the player's animation, then play starts.
                            if (this.pageMode == 7) {
                                if (activeSlot2.anim.isPlaying()) {
                                    break;
                                }
                                this.setSubPhase(1);
                                break;
                            }
                            else {
                                // Fail and catch animation 8 waits, then ends as success when
                                // caught and failure otherwise.
                                if (this.pageMode == 8) {
                                    if (!activeSlot2.anim.isPlaying()) {
                                        this.setSubPhase(this.isFullScale() ? 2 : 3);
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    int n2;
                                    if (this.leftHeld) {
                                        n2 = 0 - n;
                                    }
                                    else {
                                        n2 = 0;
                                    }
                                    if (this.bounced) {
                                        n2 += n;
                                    }
                                    if (n2 != 0) {
                                        // The marker moves 131 per millisecond of held key,
                                        // clamped to 0 to 2.0. For example, 100 ms moves it 13100.
                                        this.anchorPos = Math.max(Math.min(this.anchorPos + n2 * 131, 131072), 0);
                                    }
                                    this.buttonA.advance(n);
                                    this.buttonB.advance(n);
                                    // A caught meter waits for buttonA's catch sequence, then
                                    // ends.
                                    if (this.frameIndex >= 65536) {
                                        if (!this.buttonA.isPlaying()) {
                                            this.setSubPhase(8);
                                            break;
                                        }
                                    }
                                    else {
                                        // The meter gains 196 per millisecond when aligned and
                                        // loses 262 otherwise, so from 0 it fills in about 301 ms.
                                        n2 = this.isAligned() ? 196 : -262;
                                        this.frameIndex += n2;
                                        if (this.frameIndex <= -16384) {
                                            this.screen.playDefaultTone();
                                            this.setSubPhase(8);
                                            break;
                                        }
                                        else {
                                            // Stay just below 65536; only a confirm catch sets
                                            // exactly 1.0.
                                            if (this.frameIndex >= 65536) {
                                                this.frameIndex = 65535;
                                            }
                                            this.buttonA.setSequence((this.frameIndex > 32768) ? 615 : 614, 4);
                                        }
                                    }
                                    // While the meter is live, the target moves cellSize per
                                    // millisecond toward endPos, and computeTargets picks a new
                                    // leg when it passes.
                                    if (this.frameIndex > -16384 && this.frameIndex < 65536) {
                                        final int n3 = (this.endPos < this.startPos) ? 1 : 0;
                                        int n4;
                                        if (n3 != 0) {
                                            n4 = -n;
                                        }
                                        else {
                                            n4 = n;
                                        }
                                        this.altProgress += this.cellSize * n4;
                                        if ((n3 != 0 && this.altProgress < this.endPos) || (n3 == 0 && this.altProgress > this.endPos)) {
                                            this.altProgress = this.endPos;
                                            this.computeTargets();
                                        }
                                    }
                                    // The player's pose follows the meter: 25 above half, 24
                                    // below.
                                    n2 = ((this.frameIndex > 32768) ? 25 : 24);
                                    final BattleUnit activeSlot3 = activeSlot2;
                                    activeSlot3.setFlag(128);
                                    activeSlot3.setAnimation(n2);
                                    break;
                                }
                            }
                        }
                        case 3: {
                            this.updatePanning(n);
                            break;
                        }
                        case 2: {
                            this.updatePathSprites(n);
                            break;
                        }
                        case 0: {
                            this.advanceProgress(n);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            case 19: {
                this.tickOffset += n;
                switch (this.phase2) {
                    case 1: {
                        this.moveCamera(n);
                        if (this.arrived) {
                            this.setSelected(null);
                            this.setPhase(2);
                            return;
                        }
                        break;
                    }
                    // phase 2 fades in for 500 ms, and phase 4 fades out for 1000 ms before
                    // finishing.
                    case 2: {
                        // These thresholds count from the last setPhase, which resets
                        // actionDelay.
                        if (this.actionDelay > 500) {
                            this.setPhase(3);
                            return;
                        }
                        break;
                    }
                    case 4: {
                        if (this.actionDelay > 1000) {
                            this.setPhase(5);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Every state change zeroes actionDelay, pauses overlays and clears scroll slots and direction
     * flags. The state's own setup runs, then the soft keys are recomputed.
     */
    private void setState(final int n) {
        final SimsCanvas screen = this.screen;
        this.state = n;
        this.actionDelay = 0;
        this.paused = true;
        screen.clearScrollSlots();
        this.clearMoveFlags();
        switch (n) {
            case 1: {
                this.menuOption = 0;
                this.dragging = false;
                this.dirtyLayout = false;
                break;
            }
            case 2: {
                // State 2 passes the saved pair to setPendingScreen.
                screen.setPendingScreen(this.scrollOffset3, this.cursorIndex3);
                break;
            }
            case 5: {
                // Free play limits cursor snapping to items that accept key 1.
                this.setMoveKey(1);
                this.paused = false;
                break;
            }
            case 11: {
                // State 11 reads the price to show before its message is set.
                this.priceIndex = this.controller.getPrice();
                this.updateLeftValue(704, 703);
                break;
            }
            case 6: {
                // State 6 starts loading the first pending unit.
                this.placeNextPiece();
                this.updateLeftValue(32, 33);
                break;
            }
            case 7: {
                this.paused = false;
                break;
            }
            case 4: {
                screen.stopSound();
                break;
            }
            case 3: {
                this.clearMoveFlagsAll();
                this.updateLeftValue(84, 69);
                break;
            }
            case 15: {
                this.updateLeftValue(this.pendingCode, this.selectedRef);
                break;
            }
        }
        this.updateMovementFlags();
    }

    /**
     * Saves the state to enter and starts a fade-out; handleKeys switches once the screen is
     * faded.
     */
    private void setDelay(final int cursorIndex2) {
        this.cursorIndex2 = cursorIndex2;
        if (!this.screen.isFadedOut()) {
            this.screen.startFadeOut();
        }
        this.clearMoveFlags();
    }

    /**
     * With hints on, confirmation state 3 is shown first; otherwise the fade to state 2 starts at
     * once.
     */
    private void startWalk(final int n, final int n2) {
        if (this.screen.isHintsOn()) {
            this.scrollOffset3 = 2;
            this.cursorIndex3 = n2;
            this.setState(3);
        }
        else {
            this.setPendingAction(2, n2);
        }
    }

    /**
     * Saves the pending screen pair, then fades out toward state 2.
     */
    private void setPendingAction(final int scrollOffset3, final int cursorIndex3) {
        this.scrollOffset3 = scrollOffset3;
        this.cursorIndex3 = cursorIndex3;
        this.setDelay(2);
    }

    /**
     * Picks the two soft keys for whatever currently takes input, in the same order as handleKeys.
     * The pairs match the last mask handleKeys tests there, such as 4 for back and 16 for select.
     */
    private void updateMovementFlags() {
        int n = 0;
        int softKeys = 0;
        if (this.dirtyLayout) {
            // Pause menu pages with text use confirm and back (512 and 256); the command list and
            // cheat list use back and select.
            if (this.primaryMode == 1 || this.primaryMode == 2 || this.primaryMode == 3 || this.primaryMode == 4 || this.primaryMode == 6) {
                softKeys = 512;
                n = 256;
            }
            else {
                softKeys = 4;
                n = 16;
            }
        }
        else if (this.paused || !this.dragging) {
            if (this.paused || !this.animating2) {
                if (this.chatOpen) {
                    n = 8;
                }
                else if (this.detailOpen) {
                    softKeys = 4;
                    n = 16;
                }
                else {
                    switch (this.state) {
                        case 17: {
                            if (this.buyMode == 0) {
                                softKeys = 4;
                                // The trade confirm key shows buy (4096) or sell (8192), and
                                // nothing at quantity 0.
                                if (this.buyQuantity > 0) {
                                    n = 4096;
                                }
                                else if (this.buyQuantity < 0) {
                                    n = 8192;
                                }
                            }
                            break;
                        }
                        case 5: {
                            softKeys = 1;
                            n = 1024;
                            break;
                        }
                        case 14: {
                            softKeys = 128;
                            n = 8;
                            break;
                        }
                        case 16: {
                            softKeys = 1;
                            n = 64;
                            break;
                        }
                        case 10: {
                            if (this.detailSlot != -1) {
                                softKeys = 512;
                                n = 256;
                                break;
                            }
                            n = 8;
                            break;
                        }
                        case 15:
                        case 12:
                        case 11:
                        case 9: {
                            n = 8;
                            break;
                        }
                        case 8: {
                            switch (this.menuIndex) {
                                case 0: {
                                    softKeys = 4;
                                    n = ((this.controller.getRosterSize() > 0) ? 16 : 0);
                                    break;
                                }
                                case 6: {
                                    softKeys = 4;
                                    n = 0;
                                    final int currentValue;
                                    if ((currentValue = this.currentValue()) != -1 && (this.catalog.getKindFlags(currentValue) & 0x800) != 0x0) {
                                        n = 16;
                                        break;
                                    }
                                    break;
                                }
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 9:
                                case 10: {
                                    softKeys = 4;
                                    break;
                                }
                            }
                            break;
                        }
                        case 7: {
                            switch (this.subState) {
                                case 5:
                                case 9: {
                                    softKeys = 512;
                                    n = 256;
                                    break;
                                }
                                case 4:
                                case 11: {
                                    softKeys = 4;
                                    n = 2048;
                                    break;
                                }
                                case 10: {
                                    // Buying the whole list is offered only when the view's count
                                    // is within the model's limit.
                                    if (this.catalog.getCount() <= this.controller.getLimit()) {
                                        softKeys = 512;
                                        n = 256;
                                        break;
                                    }
                                    n = 8;
                                    break;
                                }
                                case 2:
                                case 1: {
                                    softKeys = 4;
                                    n = 16;
                                    break;
                                }
                                case 3:
                                case 8:
                                case 7: {
                                    n = 8;
                                    break;
                                }
                            }
                            break;
                        }
                        case 13: {
                            if (!this.closing) {
                                softKeys = 512;
                                n = 256;
                                break;
                            }
                            n = 8;
                            break;
                        }
                        case 3: {
                            softKeys = 512;
                            n = 256;
                            break;
                        }
                        case 18: {
                            switch (this.subMode) {
                                case 2:
                                case 3:
                                case 1: {
                                    n = 8;
                                    break;
                                }
                                case 0: {
                                    softKeys = 512;
                                    n = 256;
                                    break;
                                }
                            }
                            break;
                        }
                        case 19: {
                            if (this.phase2 == 3) {
                                n = 8;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
            else {
                softKeys = 4;
                n = 16;
            }
        }
        else {
            softKeys = 4;
            n = 16;
        }
        // Clear before setting so no key state carries over from the previous mode.
        final SimsCanvas screen;
        (screen = this.screen).clearSoftKey();
        screen.resetKeyState();
        screen.setSoftKeys(softKeys, n);
    }

    /**
     * Closes the action menu, options list and slot list if open, each through its own closer so
     * the soft keys stay right.
     */
    private void clearMoveFlagsAll() {
        if (this.dragging) {
            this.stopFollowing();
        }
        if (this.animating2) {
            this.clearOptionFlags();
        }
        if (this.detailOpen) {
            this.clearRowFlags();
        }
    }

    /**
     * Plays sound 11 once in play mode 0, then switches the player to mode 1. While sound is
     * disabled it tries again on the next call.
     */
    public final void initSound() {
        if (!this.paused2) {
            final SoundPlayer soundPlayer;
            if ((soundPlayer = this.screen.getSoundPlayer()).isEnabled()) {
                soundPlayer.setPlayMode(0);
                soundPlayer.play(11);
                soundPlayer.setPlayMode(1);
                this.paused2 = true;
            }
        }
    }

    public final void step(final int screenX, final int screenY) {
        this.setPositionReset(screenX, screenY, 1);
    }

    /**
     * Puts message n and the current text into string slot -11, which cutscene 0 shows as its
     * caption.
     */
    public final void sendAction(final int n) {
        this.screen.setStringRegText(-11, n, this.screen.getCurrentText());
        this.startAction(0, -11, -1);
    }

    /**
     * Sends the player's unit action 6, then starts the prompt with that action captured.
     */
    public final void cancelAction() {
        this.activeSlot2.startAction(6, null, 0, 0);
        this.resetGame();
    }

    public final void requestMenu() {
        // Fades to the pending screen with 98, the mode setFocused maps to the paused phase.
        this.startWalk(2, 98);
    }

    /**
     * Item 116 clears the unit and sets hover 39, id 1 sets itself as the unit and hover 41, and
     * other items set their price index. The first two pass 100, which setFocused maps to the
     * placing phase.
     */
    public final void useItem(final Item item) {
        final int id;
        if ((id = item.getId()) == 116) {
            this.screen.setUnit(null);
            this.screen.setHoverIndex(39);
            this.startWalk(2, 100);
        }
        else if (id == 1) {
            this.screen.setUnit((BattleUnit)item);
            this.screen.setHoverIndex(41);
            this.startWalk(2, 100);
        }
        else {
            this.screen.setCurrentIndex(this.catalog.getPriceOf(id));
            this.startWalk(2, -1);
        }
    }

    public final void onKeyPressed(byte keyCode) {
        SimsCanvas c;
        // Each hint shows only the first time. The bit is set before the hints check, so a hint
        // met while hints are off is still used up.
        if ((c = super.screen).hasBit(keyCode)) {
            return;
        }
        c.setBit(keyCode);

        if (!c.isHintsOn()) {
            return;
        }

        // Each hint has a body text (A) and a title (B), given to updateRightValue; hint 0 and
        // unknown codes use 90 and 91.
        int soundIdA, soundIdB;
        switch (keyCode) {
            case 1:
                soundIdA = 92;
                soundIdB = 93;
                break;
            case 2:
                soundIdA = 94;
                soundIdB = 95;
                break;
            case 3:
                soundIdA = 96;
                soundIdB = 97;
                break;
            case 4:
                soundIdA = 98;
                soundIdB = 99;
                break;
            case 5:
                soundIdA = 100;
                soundIdB = 101;
                break;
            case 6:
                soundIdA = 500;
                soundIdB = 102;
                break;
            case 7:
                soundIdA = 514;
                soundIdB = 106;
                break;
            case 8:
                soundIdA = 507;
                soundIdB = 103;
                break;
            case 9:
                soundIdA = 493;
                soundIdB = 104;
                break;
            case 10:
                soundIdA = 400;
                soundIdB = 107;
                break;
            case 11:
                soundIdA = 403;
                soundIdB = 108;
                break;
            case 12:
                soundIdA = 404;
                soundIdB = 109;
                break;
            case 13:
                soundIdA = 409;
                soundIdB = 110;
                break;
            case 14:
                soundIdA = 408;
                soundIdB = 111;
                break;
            case 15:
                soundIdA = 410;
                soundIdB = 112;
                break;
            default:
                soundIdA = 90;
                soundIdB = 91;
                break;
        }
        // Other overlays close so that the hint takes the input.
        clearMoveFlagsAll();
        updateRightValue(soundIdB, soundIdA);
        chatOpen = true;
        updateMovementFlags();
    }

    public final int getLevel() {
        return timer;
    }

    /**
     * True while any overlay is open or the state is not free play; sprites and the clock stop
     * then.
     */
    private boolean isBusy2() {
        return dirtyLayout || animating2 || chatOpen || state != 5;
    }

    private void updateUnits(int frameTime) {
        this.boardSprites.advance(frameTime);
        int maxCursor = this.controller.getMoney();
        // Money display eases toward the model's money.
        this.cursor = MenuBase.approach(this.cursor, maxCursor, frameTime, 9);
        if (!isBusy2()) {
            this.holdSprites.advance(frameTime);
            this.actor.advance(frameTime);
            this.rightButton.advance(frameTime);
        }
        if (this.state == 5 && !animating2 && !dirtyLayout) {
            Campaign model = this.controller;
            for (int i = 0; i < this.buttons.length; i++) {
                int slotId = model.findEntry(i);
                SequencePlayer player = this.buttons[i];
                player.advance(frameTime);
                // A finished footer button goes back to rest when it played 587 or when its entry
                // exists.
                if (!player.isPlaying() && (player.getSequence() == 587 || slotId != -1)) {
                    player.setSequence(586, 20);
                }
            }
        }
    }

    /**
     * Draws the footer with its buttons, the entry rows above it, the banner and the stat icons.
     * With the slot list open it also draws the list header and arrows.
     */
    private void paintHud(Graphics g) {

        SimsCanvas screen = super.screen;
        if (this.detailOpen) {
            int halfW = this.viewWidth >> 1;
            int halfH = Sprites.getFrameHeight(579, 0) >> 1;
            int bottomY = this.height - (Sprites.getFrameHeight(579, 0) >> 1);
            MenuBase.paintBorder(g, 0, 0, this.viewWidth, this.height, 579, -1);
            screen.drawText(124, 0, halfW, halfH, 3);
            int spriteIndex = this.offsets[2] + 5;
            Item item = this.findSpriteByKind(this.offsets[spriteIndex]);
            int type = item.getNameId();
            CompactString label = screen.nextTextBuffer();
            // Header text is the 1-based slot number, separator 29 and the sprite's name.
            screen.appendInt(this.offsets[2] + 1);
            screen.appendText(29);
            screen.appendText(type);
            screen.drawTextAligned(label, 1, halfW, bottomY, 3);
            int arrowY = bottomY - (Sprites.getFrameHeight(557, 0) >> 1);
            int rightMargin = screen.getWidth() - 3;
            this.leftArrow.paint(g, 3, arrowY);
            this.rightArrow.paint(g, rightMargin, arrowY);
        }
        Campaign model = this.controller;
        int[] overlay = this.coords;
        int centerX = screen.getCenterX();
        int bottomY = screen.getHeight() - 15;
        // Entry rows show only in plain play: not in minigames or build mode, with no selected
        // member and no slot list.
        if (this.state != 16 && this.state != 7 && this.getSelectedFriendId() == -1 && !this.detailOpen) {
            int rowY = screen.getHeight() - 15 - this.scrollOffset2;
            if (this.cursorIndex != -1) {
                rowY -= Sprites.getFrameHeight(667, 0);
            }
            for (int i = 0; i < 6; i++) {
                int slot = model.findEntry(i);
                // Each present entry is a 12 px row stacked upward from the footer, or from above
                // the banner if one shows.
                if (slot != -1) {
                    int cellWidth = model.getEntryX(slot);
                    int bgColor = model.getEntryFlags(slot);
                    int textWidth = screen.measureText(cellWidth, 1);
                    Sprites.setColor(g, 76);
                    g.fillRect(0, rowY - 12, textWidth + 8 + 4, 12);
                    SequencePlayer player = (bgColor & 1) == 0 ? this.holdSprites : this.actor;
                    player.paint(g, 0, rowY - 1);
                    screen.drawText(cellWidth, 1, 8, rowY + 1, 36);
                    rowY -= 12;
                }
            }
        }
        Sprites.drawFrame(g, 585, 0, centerX, bottomY);
        if (this.cursorIndex != -1) {
            int topBarHeight = Sprites.getFrameHeight(667, 0);
            int bottomBarY = screen.getHeight() - 15;
            int visibleHeight = bottomBarY - this.scrollOffset2;
            int barY = visibleHeight - topBarHeight;
            Sprites.getFrameBounds(this.coords, 667, 0, 0);
            int textX = 0 + this.coords[0];
            int textY = barY + this.coords[1];
            Sprites.drawFrame(g, 667, 0, 0, barY);
            // Blinks until the hold time has passed, then stays visible while scrolling
            if (this.depth >= 1000 || (this.depth & 511) <= 255) {
                int leftX = textX - (this.dropDelay >> 16);
                screen.drawText(this.cursorIndex, 1, leftX, textY, 20);
                if (this.rightKeyCode != -1) {
                    int rightX = leftX + screen.measureText(this.cursorIndex, 1);
                    rightX += 5;
                    screen.drawText(this.rightKeyCode, 1, rightX, textY, 20);
                }
            }
        }
        Sprites.getFrameBounds(overlay, 585, 0, 0);
        int startX = centerX + overlay[0];
        int startY = bottomY + overlay[1];
        // Four buttons, 16 px apart, from the footer's first anchor.
        for (int i = 0; i < 4; i++) {
            int x = startX + (i << 4);
            SequencePlayer player = this.buttons[i];
            if (player.isPlaying()) {
                player.paint(g, x, startY);
            }
        }
        Sprites.getFrameBounds(overlay, 585, 0, 1);
        int maskStartX = centerX + overlay[0] - 8;
        int maskY = bottomY + overlay[1] + (overlay[3] >> 1);
        int maskX = maskStartX + overlay[2];
        int entryCount = model.getStatCount();
        // Stats below 35.0 (2293760) show their left icon and stats above 65.0 show their right
        // icon, right to left, 16 px apart, while room remains.
        for (int i = 0; i < entryCount && maskX > maskStartX; i++) {
            int slot = i;
            int val = model.getStatValue(slot);
            if (val < 2293760) {
                int icon = model.getLeftIcon(slot);
                Sprites.drawFrame(g, icon, 0, maskX, maskY);
                maskX -= 16;
            }
        }
        for (int i = 0; i < entryCount && maskX > maskStartX; i++) {
            int slot = i;
            int val = model.getStatValue(slot);
            if (val > 4259840) {
                int icon = model.getRightIcon(slot);
                Sprites.drawFrame(g, icon, 0, maskX, maskY);
                maskX -= 16;
            }
        }
    }

    /**
     * Draws the speed bar from the centre of the footer. scrollPos is signed 16.16 percent, and
     * negative values fill leftward with frame 583.
     */
    private void paintScrollBar(Graphics g) {
        Displayable D = super.screen;
        int centerX = D.getWidth() >> 1;
        int barY = D.getHeight() - 15;
        Sprites.drawFrame(g, 584, 0, centerX, barY);
        boolean flipped = this.scrollPos < 0;
        int progressPercent = Math.abs(this.scrollPos >> 16);
        int barWidth = Sprites.getFrameWidth(582, 0);
        // For example, a bar 60 px wide at 50.0 fills 30 px.
        int progressWidth = barWidth * progressPercent / 100;
        int clipX = centerX + (flipped ? -progressWidth : 0);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(clipX, oldClipY, progressWidth, oldClipH);
        int fillImageId = flipped ? 583 : 582;
        Sprites.drawFrame(g, fillImageId, 0, centerX, barY);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        this.paintIcon(g, centerX, barY);
    }

    public final void setPosition(int a, int b) {
        setPositionReset(a, b, 0);
    }

    /**
     * Opens message state 9 with texts a and b, closing the slot list first. reset becomes anchor2
     * and decides what confirm does.
     */
    public final void setPositionReset(int a, int b, int reset) {
        clearRowFlags();
        this.anchor2 = reset;
        updateLeftValue(a, b);
        setState(9);
    }

    public final boolean isMenuOpen() {
        return this.detailOffset != 0;
    }

    /**
     * Captures the player's current action, then starts the prompt whose bars close over the view.
     */
    public final void resetGame() {
        clearMoveFlagsAll();
        this.cursorRow = this.activeSlot2.getCurrentAction();
        this.setState2(1);
    }

    /**
     * Sets the prompt stage. Stage 1 also clears the model's entries, and stages 2 and 3 start
     * with full bars.
     */
    private void setState2(int mode) {
        this.detailOffset = mode;
        switch (mode) {
            case MODE_QUIT:
                this.cursorY2 = 0;
                break;
            case MODE_RUNNING:
                this.controller.clearEntries();
                this.cursorY2 = 0;
                break;
            case MODE_CUTSCENE:
                this.cursorY2 = 1000;
                break;
            case MODE_GAMEOVER:
                this.cursorY2 = 1000;
                break;
        }
    }
    
    /**
     * Acts on the captured action at the hold stage.
     */
    private void updateState() {
        switch (this.cursorRow) {
            default:
                break;
            case 6:
                // Action 6 with the idle phase and team 0: the player walks to a target and a
                // two-minute skip is queued. Each other unit resets if equipped, else starts
                // action 0.
                if (isPhaseIdle() && this.catalog.getPlayerTeam() == 0) {
                    assignTarget(this.activeSlot2);
                    this.menuTimer = 120;
                    this.controller.clearEntries();
                    BattleUnit[] sprites = this.getFriendSprites();
                    for (int i = 0; i < sprites.length; i++) {
                        BattleUnit sprite = sprites[i];
                        if (sprite != this.activeSlot2) {
                            if (this.controller.isEquipped(sprite.getId()) != 0) {
                                sprite.reset();
                            } else {
                                sprite.startAction(0, (Item) null, 0, 0);
                            }
                        }
                    }
                }
                else {
                    // Action 6 otherwise: fade to the pending screen with 96, the counter value
                    // run reacts to.
                    SimsCanvas d = super.screen;
                    d.setCurrentIndex(0);
                    this.scrollOffset3 = 2;
                    this.cursorIndex3 = 96;
                    this.setState(2);
                }
                break;
            case 121:
                this.controller.setScroll(this.activeSlot2.getY() - 15);
                break;
            case 139:
                Item[] items = this.scrollbarWidth();
                for (int i = 0; i < items.length; i++) {
                    items[i].reset();
                }
                this.catalog.resetTo(0);
                break;
            case 159:
                this.controller.finish();
                showDialogs();
                this.activeSlot2.cancelAction();
        }
    }

    /**
     * Shows a banner with one or two texts. anchor is how far it may scroll before it is removed:
     * text width plus 5 px, plus 5 px and the second text's width if there is one.
     */
    public final void setTarget(int leftKey, int rightKey) {
        SimsCanvas screen = super.screen;
        this.cursorIndex = (short) leftKey;
        this.rightKeyCode = (short) rightKey;
        this.depth = 0;
        this.dropDelay = 0;
        int width = screen.measureText(leftKey, 1);
        this.anchor = (width << 16) + 327680;
        if (rightKey != -1) {
            int rightWidth = screen.measureText(rightKey, 1);
            this.anchor += (5 + rightWidth) << 16;
        }
    }

    /**
     * Removes the banner only if it shows this text.
     */
    private void releaseTarget(int key) {
        if (this.cursorIndex == key) {
            this.cursorIndex = -1;
            return;
        }
    }

    /**
     * Drops the banners 638 and 639 (shown for the model's flags while the player's sim stands).
     */
    private void showDialogs() {
        this.releaseTarget(638);
        this.releaseTarget(639);
    }

    private boolean hasTarget() {
        return this.cursorIndex != -1;
    }

    /**
     * After 2000 ms the banner scrolls left 3276 per millisecond, about 0.05 px. A 100 px text is
     * gone about 2100 ms later.
     */
    private void advanceHold(int frameTime) {
        if (this.cursorIndex != -1) {
            this.depth += frameTime;
            if (this.depth > 2000) {
                if (this.dropDelay > this.anchor) {
                    this.cursorIndex = -1;
                    this.rightKeyCode = -1;
                    return;
                }
                this.dropDelay += frameTime * 3276;
            }
        }
    }

    /**
     * Drops the held direction flags and the screen's key and soft key state, so no movement leaks
     * into the next mode.
     */
    private void clearMoveFlags() {
        this.leftHeld = false;
        this.bounced = false;
        this.altDown = false;
        this.canSkip = false;
        super.screen.resetKeyState();
        super.screen.clearSoftKey();
    }

    /**
     * Any direction key also stops following a pointer target.
     */
    private void applyMoveFlags(int newKeys) {
        setMoveFlags(newKeys);
        if ((newKeys & 0x1e3de) == 0) {
            return;
        }
        clearPointerTarget();
    }

    /**
     * Each flag is set from its own key mask; diagonal keys set two.
     */
    private void setMoveFlags(int newKeys) {
        this.leftHeld = (newKeys & 0x8092) != 0;
        this.bounced = (newKeys & 0x10248) != 0;
        this.canSkip = (newKeys & 0x200e) != 0;
        this.altDown = (newKeys & 0x4380) != 0;
    }

    /**
     * Confirm in play. On empty ground at rest in state 5, the player walks to a walkable cell. On
     * the player it opens the slot list, and on another object its action menu.
     */
    private void processInput() {
        clearPointerTarget();
        Item block = this.activeBlock;
        if (block == null || !this.animating) {
            if (state == 5 && this.animating) {
                // Cell under the cursor, from the whole pixels of the 16.16 position.
                int col = PeopleView.toCellX(this.cursorX >> 16);
                int row = PeopleView.toCellY(this.cursorY >> 16);
                if (this.catalog.isWalkable(col, row)) {
                    this.queueAction(106, null, col, row);
                }
            }
            return;
        }
        if (block == this.activeSlot2) {
            this.updateRowFlags();
            return;
        }
        this.followTarget(block);
    }

    /**
     * Draws the cursor. The slot list draws a numbered pin at the target, and play draws the
     * cursor sprite with the name of the item under it for its first second.
     */
    private void paintCursor(Graphics g) {
        // Hidden after a purchase and while the cutscene camera moves.
        if (this.subState == 6 || this.phase2 == 1) {
            return;
        }
        SimsCanvas s = super.screen;
        PeopleView b = this.catalog;
        int cursorPixelX = this.cursorX;
        int cursorPixelY = this.cursorY;
        if (this.detailOpen && this.activeBlock != null) {
            cursorPixelX = this.targetX;
            cursorPixelY = this.targetY;
        }
        int drawX = (cursorPixelX >> 16) + b.getOffsetX();
        int drawY = (cursorPixelY >> 16) + b.getOffsetY();
        if (this.detailOpen) {
            Sprites.drawFrame(g, 650, 0, drawX, drawY);
            Sprites.getFrameBounds(this.coords, 650, 0, 0);
            CompactString text = s.nextTextBuffer();
            s.appendInt(this.offsets[2] + 1);
            s.drawTextAligned(text, 0, drawX + this.coords[0], drawY + this.coords[1], 17);
            return;
        }
        this.background.paint(g, drawX, drawY);
        if (this.animating && this.activeBlock != null && this.dwellTime < 1000) {
            int label = this.activeBlock.getNameId();
            // Text 24 is treated as having no name.
            if (label == 24) {
                return;
            }
            int textWidth = s.measureText(label, 1);
            int h = s.getFontHeight(1);
            int iconWidth = textWidth + 3;
            int iconHeight = h - 2;
            int boxPadding = 3;
            int boxWidth = iconWidth + boxPadding;
            int boxHeight = iconHeight + 2 + 2;
            // The label box sits above and to the left of the cursor and never past the left edge.
            int labelX = Math.max(0, drawX - 5 - boxWidth);
            int labelY = drawY - 5 - boxHeight;
            Sprites.setColor(g, 77);
            g.drawRect(labelX, labelY, boxWidth, boxHeight);
            Sprites.setColor(g, 76);
            g.fillRect(labelX + 1, labelY + 1, boxWidth - 1, boxHeight - 1);
            int labelCenterX = labelX + 3 + (textWidth >> 1);
            int labelCenterY = labelY + 2;
            s.drawText(label, 1, labelCenterX, labelCenterY, 17);
        }
    }

    /**
     * Moves the cursor. Tapping a direction snaps to an item that way, a glide brings it onto its
     * target, and otherwise held keys move it freely within the map.
     */
    private void updateCursor(int frameTime) {
        if (this.isMenuOpen()) {
            return;
        }
        if (!this.dirtyLayout) {
            int[] cursorPos = this.coords;
            if (!this.moving) {
                int snapX = (this.bounced ? 65536 : 0) + (this.leftHeld ? -65536 : 0);
                int snapY = (this.altDown ? 65536 : 0) + (this.canSkip ? -65536 : 0);
                if (snapX != 0 || snapY != 0) {
                    // Pick the closest target lying roughly in the pressed direction
                    int desiredAngle = FixedMath.atan2(snapY, snapX);
                    Item nearest = null;
                    // Distances are computed on positions shifted by 8, so 7680 is 30 px.
                    int bestDistance = 7680;
                    int baseX = this.cursorX;
                    int baseY = this.cursorY;
                    desiredAngle = FixedMath.wrapAngle(desiredAngle);
                    Item[] blocks = this.scrollbarWidth();
                    int length = blocks.length;
                    int key = this.hover;
                    for (int i = 0; i < length; i++) {
                        Item block = blocks[i];
                        block.getPosition(cursorPos);
                        int targetX = cursorPos[0];
                        int targetY = cursorPos[1];
                        if (block != this.activeBlock && block.accepts(key)) {
                            int maxX = this.viewWidth << 16;
                            int maxY = this.height << 16;
                            int dx = Math.abs(baseX - targetX);
                            int dy = Math.abs(baseY - targetY);
                            if (dx <= maxX && dy <= maxY && (dx != 0 || dy != 0)) {
                                int angle = FixedMath.atan2(targetY - baseY, targetX - baseX);
                                int diff = FixedMath.wrapAngle(desiredAngle - angle);
                                int abDiff = Math.abs(diff);
                                if (abDiff < 51472) {
                                    int distance = FixedMath.hypot(baseX - targetX >> 8, baseY - targetY >> 8);
                                    if (distance < bestDistance) {
                                        bestDistance = distance;
                                        nearest = block;
                                    }
                                }
                            }
                        }
                    }
                    if (nearest != null) {
                        this.setSelected(nearest);
                        this.highlight = 200;
                    }
                }
            }
            if (this.moving) {
                if (this.activeBlock != null) {
                    this.activeBlock.getPosition(cursorPos);
                    this.targetX = cursorPos[0];
                    this.targetY = cursorPos[1];
                }
                // Glide speed is 19660 per millisecond, about 0.3 px. When the step covers the
                // distance, the cursor lands exactly on the target.
                int speed = frameTime * 19660;
                int dx = this.targetX - this.cursorX >> 8;
                int dy = this.targetY - this.cursorY >> 8;
                int distance = FixedMath.hypot(dx, dy);
                int total = distance << 8;
                if (speed >= total) {
                    this.cursorX = this.targetX;
                    this.cursorY = this.targetY;
                } else {
                    // Scale the remaining vector by speed over distance, both in the same shifted
                    // units.
                    int ratio = FixedMath.div(speed, distance);
                    this.cursorX += FixedMath.mul(dx, ratio);
                    this.cursorY += FixedMath.mul(dy, ratio);
                }
                this.animating = this.cursorX == this.targetX && this.cursorY == this.targetY;
                this.moving = this.moving && !this.animating;
            } else if (this.highlight <= 0) {
                // Free movement is 13107 per millisecond, about 0.2 px per axis.
                int deltaX = frameTime * ((this.bounced ? 13107 : 0) + (this.leftHeld ? -13107 : 0));
                int deltaY = frameTime * ((this.altDown ? 13107 : 0) + (this.canSkip ? -13107 : 0));
                this.cursorX += deltaX;
                this.cursorY += deltaY;
                if (deltaX == 0 && deltaY == 0) {
                    if (this.activeBlock != null && this.animating) {
                        this.activeBlock.getPosition(cursorPos);
                        this.targetX = cursorPos[0];
                        this.targetY = cursorPos[1];
                        this.cursorX = cursorPos[0];
                        this.cursorY = cursorPos[1];
                    }
                } else {
                    this.activeBlock = null;
                    this.highlight = 0;
                    Point mapSize = this.catalog.getGridSize();
                    // Limits are 16 px per grid column and 8 px per row, less 15 px (983040).
                    int maxX = (mapSize.getX() << 4 << 16) - 983040;
                    int maxY = (mapSize.getY() << 3 << 16) - 983040;
                    this.cursorX = FixedMath.clamp(this.cursorX, 0, maxX);
                    this.cursorY = FixedMath.clamp(this.cursorY, 0, maxY);
                    this.targetX = this.cursorX;
                    this.targetY = this.cursorY;
                    this.animating = true;
                    this.dwellTime = 0;
                }
            }
            if (this.animating) {
                this.dwellTime += frameTime;
            } else {
                this.dwellTime = 0;
            }
        }
        if (this.activeBlock != null && this.highlight > 0) {
            this.highlight -= frameTime;
        }

        // Sequence 565 over a target or in the action or list menus, and 564 on empty ground.
        int sequence = !this.animating || this.activeBlock == null ?
                (this.dragging || (this.state == 7 && this.subState == 2) ? 565 : 564) : 565;
        this.background.setSequence(sequence, 4);
        this.background.advance(frameTime);
    }

    /**
     * Points the cursor at block, starting a glide, or with null stops where the cursor is.
     */
    public final void setSelected(Item block) {
        this.activeBlock = block;
        int[] cursorPos = this.coords;
        if (block != null) {
            block.getPosition(cursorPos);
            this.targetX = cursorPos[0];
            this.targetY = cursorPos[1];
            this.moving = true;
            this.dwellTime = 0;
        } else {
            this.targetX = this.cursorX;
            this.targetY = this.cursorY;
            this.moving = false;
        }
    }

    /**
     * Sets the snap filter and drops the selection if it does not accept the new key.
     */
    private void setMoveKey(int key) {
        this.hover = key;
        if (this.activeBlock != null && this.activeBlock.accepts(key)) {
            return;
        }
        this.setSelected(null);
    }

    /**
     * Snaps to the nearest accepting item in any direction, with no distance limit.
     */
    private void snapToNearest() {
        int[] cursorPos = this.coords;
        Item nearest = null;
        int bestDistance = 2147483647;
        int baseX = this.cursorX;
        int baseY = this.cursorY;
        Item[] items = this.scrollbarWidth();
        int length = items.length;
        int key = this.hover;
        for (int i = 0; i < length; i++) {
            Item block = items[i];
            block.getPosition(cursorPos);
            int otherX = cursorPos[0];
            int otherY = cursorPos[1];
            if (block != this.activeBlock && block.accepts(key)) {
                int distance = FixedMath.hypot(baseX - otherX >> 8, baseY - otherY >> 8);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = block;
                }
            }
        }
        if (nearest != null) {
            this.setSelected(nearest);
            this.highlight = 200;
        }
    }

    /**
     * Computes the camera target. It is the followed sprite or the cursor target, shifted a
     * quarter view toward a followed unit, then clamped so the view stays inside the map.
     */
    private void updateCameraTarget() {
        PeopleView data = this.catalog;
        Campaign game = this.controller;
        int x = this.targetX;
        int y = this.targetY;
        if (this.focusSprite != null) {
            int[] coords = this.coords;
            this.focusSprite.getPosition(coords);
            x = coords[0];
            y = coords[1];
        } else if (this.dragging || game.getLeaderId() != -1) {
            Item target;
            if ((target = this.followedSprite) == null && this.activeBlock != null && this.activeBlock.hasFlag(0x4000) && ((BattleUnit) this.activeBlock).getId() == game.getLeaderId()) {
                target = this.activeBlock;
            }
            if (target != null) {
                // viewWidth shifted by 14 is a quarter of the view width in 16.16.
                int offset = this.viewWidth << 14;
                if (target.hasFlag(0x4000)) {
                    x -= offset;
                } else {
                    x += offset;
                }
            }
        }
        Point boardSize = data.getGridSize();
        int left = data.getAreaWidth() >> 1;
        int top = data.getAreaHeight() >> 1;
        int minX = left << 16;
        // Half the visible area is kept from each edge, at 16 px per column and 8 px per row.
        int maxX = (boardSize.getX() << 4) - left - 1 << 16;
        int minY = top << 16;
        int maxY = (boardSize.getY() << 3) - top - 1 << 16;
        int tx = FixedMath.clamp(x, minX, maxX);
        int ty = FixedMath.clamp(y, minY, maxY);
        this.pendingAction = tx;
        this.columnCount = ty;
    }

    /**
     * Makes the camera follow sprite, unless the action menu or slot list is open. Null asks
     * moveCamera to keep carrying the cursor until a key clears it.
     */
    public final void setPointerTarget(Item sprite) {
        if (!(this.dragging || this.detailOpen)) {
            this.focusSprite = sprite;
            this.activeBlock = null;
            if (sprite == null) {
                this.releasePending = true;
            }
        }
    }

    private void clearPointerTarget() {
        this.focusSprite = null;
        this.releasePending = false;
    }

    public final Item getPointerTarget() {
        return this.focusSprite;
    }

    /**
     * Eases the camera toward its target. Speed builds while the direction holds and resets on a
     * turn, and stepping past the target lands on it.
     */
    private void moveCamera(int dt) {
        PeopleView data = this.catalog;
        int MAX = 11534;
        int ACCEL = 32;
        // The slot list moves the camera three times faster.
        if (this.detailOpen) {
            MAX = FixedMath.mul(MAX, 196608);
            ACCEL = FixedMath.mul(ACCEL, 196608);
        }
        int x = data.getScrollX();
        int y = data.getScrollY();
        this.updateCameraTarget();
        int stepX = FixedMath.sign(this.pendingAction - x);
        int stepY = FixedMath.sign(this.columnCount - y);
        // Same direction as last frame accelerates. A new or reversed direction restarts at 1441,
        // and no direction starts braking the other way.
        if (stepX > 0 && this.budget > 0) {
            this.targetB += ACCEL * dt;
        } else if (stepX > 0 && this.budget <= 0) {
            this.targetB = 1441;
        } else if (stepX < 0 && this.budget < 0) {
            this.targetB -= ACCEL * dt;
        } else if (stepX < 0 && this.budget >= 0) {
            this.targetB = -1441;
        } else if (stepX == 0 && this.budget > 0) {
            this.targetB = -1441;
        } else if (stepX == 0 && this.budget < 0) {
            this.targetB = 1441;
        }
        if (this.targetB < -MAX) {
            this.targetB = -MAX;
        }
        if (this.targetB > MAX) {
            this.targetB = MAX;
        }
        if (stepY > 0 && this.lastVelocityY > 0) {
            this.pendingAction2 += ACCEL * dt;
        } else if (stepY > 0 && this.lastVelocityY <= 0) {
            this.pendingAction2 = 1441;
        } else if (stepY < 0 && this.lastVelocityY < 0) {
            this.pendingAction2 -= ACCEL * dt;
        } else if (stepY < 0 && this.lastVelocityY >= 0) {
            this.pendingAction2 = -1441;
        } else if (stepY == 0 && this.lastVelocityY > 0) {
            this.pendingAction2 = -1441;
        } else if (stepY == 0 && this.lastVelocityY < 0) {
            this.pendingAction2 = 1441;
        }
        if (this.pendingAction2 < -MAX) {
            this.pendingAction2 = -MAX;
        }
        if (this.pendingAction2 > MAX) {
            this.pendingAction2 = MAX;
        }
        int nextX = x + this.targetB * dt;
        int nextY = y + this.pendingAction2 * dt;
        boolean arrivedX;
        // Overshooting the target lands on it and counts as arrived.
        if (this.targetB > 0 && nextX > this.pendingAction || this.targetB < 0 && nextX < this.pendingAction) {
            arrivedX = true;
            nextX = this.pendingAction;
        } else {
            arrivedX = (nextX == this.pendingAction);
        }
        boolean arrivedY;
        if (this.pendingAction2 > 0 && nextY > this.columnCount || this.pendingAction2 < 0 && nextY < this.columnCount) {
            arrivedY = true;
            nextY = this.columnCount;
        } else {
            arrivedY = (nextY == this.columnCount);
        }
        this.budget = this.targetB;
        this.lastVelocityY = this.pendingAction2;
        data.setScrollX(nextX);
        data.setScrollY(nextY);
        this.arrived = (arrivedX && arrivedY);
        // While following a sprite, the cursor moves with the view so it stays on screen.
        if (this.focusSprite != null || this.releasePending) {
            this.cursorX += nextX - x;
            this.cursorY += nextY - y;
        }
    }

    /**
     * Jumps the camera to its target at once.
     */
    private void snapCameraToTarget() {
        this.updateCameraTarget();
        this.catalog.setScrollX(this.pendingAction);
        this.catalog.setScrollY(this.columnCount);
        this.arrived = true;
    }

    /**
     * Selects sprite and jumps cursor and camera onto it with no glide.
     */
    public final void followSprite(Item sprite) {
        this.setSelected(sprite);
        this.cursorX = this.targetX;
        this.cursorY = this.targetY;
        this.snapCameraToTarget();
    }

    /**
     * Returns all live sprites. The array is rebuilt only after a change and is shared, so callers
     * must not keep it across changes.
     */
    public final Item[] scrollbarWidth() {
        if (this.spritesDirty) {
            this.spritesDirty = false;
            if (this.itemList == null || this.itemList.length != this.moveStack.size()) {
                this.itemList = null;
                this.itemList = new Item[this.moveStack.size()];
            }
            this.moveStack.copyInto(this.itemList);
        }
        return this.itemList;
    }

    /**
     * Returns the units among the sprites, rebuilding the cached array only after a unit was added
     * or removed.
     */
    public final BattleUnit[] getFriendSprites() {
        if (this.canScroll) {
            this.canScroll = false;
            Item[] sprites;
            int count;
            int i;
            sprites = this.scrollbarWidth();
            count = 0;
            for (i = 0; i < sprites.length; i++) {
                if (sprites[i].hasFlag(0x4000)) {
                    count++;
                }
            }
            BattleUnit[] characters;
            if ((characters = this.slots) == null || characters.length != count) {
                this.slots = null;
                characters = this.slots = new BattleUnit[count];
            }
            for (i = 0, count = 0; i < sprites.length; i++) {
                if (sprites[i].hasFlag(0x4000)) {
                    characters[count] = (BattleUnit) sprites[i];
                    count++;
                }
            }
            return characters;
        }
        return this.slots;
    }

    public final BattleUnit getPlayerSprite() {
        return this.activeSlot2;
    }

    /**
     * Starts at a random index and wraps, so among several matches any may be returned; null if
     * none.
     */
    public final Item findSpriteByKind(int kind) {
        Item[] sprites;
        int i, offset;
        Item sprite;
        sprites = this.scrollbarWidth();
        offset = super.screen.randomRange(0, sprites.length - 1);
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[(offset + i) % sprites.length]).getKind() == kind) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Distance is Manhattan, and only a strictly smaller distance replaces the best, so the first
     * found wins ties.
     */
    public final Item findNearestSprite(int kind, int x, int y) {
        Item best = null;
        int bestDist = -1;
        int i;
        Item sprite;
        Item[] sprites;
        sprites = this.scrollbarWidth();
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[i]).getKind() == 41) {
                int dist = Math.abs(x - sprite.getX()) + Math.abs(y - sprite.getY());
                if (dist < bestDist || best == null) {
                    best = sprite;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * True if a sprite of type lies in the same cell as the given pixel position.
     */
    public final boolean hasSpriteAt(int type, int cellX, int cellY) {
        int inCellX = PeopleView.toCellX(cellX);
        int inCellY = PeopleView.toCellY(cellY);
        Item[] sprites;
        int i;
        Item sprite;
        int sCellX;
        int sCellY;
        sprites = this.scrollbarWidth();
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[i]).getType() == type) {
                sCellX = PeopleView.toCellX(sprite.getX());
                sCellY = PeopleView.toCellY(sprite.getY());
                if (sCellX == inCellX && sCellY == inCellY) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Item findSpriteByType(int type) {
        Item[] sprites;
        int i, offset;
        Item c;
        sprites = this.scrollbarWidth();
        offset = super.screen.randomRange(0, sprites.length - 1);
        for (i = 0; i < sprites.length; i++) {
            if ((c = sprites[(offset + i) % sprites.length]).getType() == type) {
                return c;
            }
        }
        return null;
    }

    /**
     * Random start as in findSpriteByKind. Skips unavailable sprites and those with mode bits 768.
     */
    public final Item findSpriteWithFlag(int flag) {
        Item[] sprites;
        PeopleView data;
        int offset;
        Item sprite;
        sprites = this.scrollbarWidth();
        data = this.catalog;
        offset = super.screen.randomRange(0, sprites.length - 1);
        for (int i = 0; i < sprites.length; i++) {
            sprite = sprites[(offset + i) % sprites.length];
            if ((data.getKindFlags(sprite.getKind()) & flag) != 0 && sprite.isAvailable() && !sprite.hasMode(768)) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * The sim at location, or null when none is there.
     */
    private BattleUnit findUnitAt(int location) {
        BattleUnit[] sprites = this.getFriendSprites();
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].getLocation() == location) {
                return sprites[i];
            }
        }
        return null;
    }

    /**
     * Linear search of the cached units by id; null if not found.
     */
    public final BattleUnit findFriendSprite(int id) {
        BattleUnit[] sprites;
        int i, l;
        BattleUnit ch;
        sprites = this.getFriendSprites();
        for (i = 0, l = sprites.length; i < l; i++) {
            if ((ch = sprites[i]).getId() == id) {
                return ch;
            }
        }
        return null;
    }

    /**
     * Creates a sprite of kind at a pixel position and adds it to the stack. Kind flags choose a
     * unit (16384), a plain item (8192) or nothing, and kind 0 becomes the player.
     */
    public final Item createSprite(int kind, int x, int y, int dir, int anim) {
        Item sprite;
        BattleUnit character;
        int flags;
        flags = this.catalog.getKindFlags(kind);
        // In the placing phase, kinds 2 and 3 are forced to be plain items.
        if (this.phase == 1 && (kind == 2 || kind == 3)) {
            flags |= 8192;
        }
        sprite = null;
        if ((flags & 16384) != 0) {
            character = new BattleUnit(this);
            sprite = character;
            if (kind == 0) {
                this.activeSlot2 = character;
            }
        } else if ((flags & 8192) != 0) {
            sprite = new Item(this);
        }
        if (sprite != null) {
            sprite.init(kind, x, y, dir, anim);
            sprite.setActive(true);
            this.moveStack.addElement(sprite);
            this.spritesDirty = true;
            if (sprite.hasFlag(0x4000)) {
                this.canScroll = true;
                // Outside the paused phase a new unit takes a free slot and waits for its track;
                // this needs findFreeKey to find one.
                if (!this.isPhasePaused()) {
                    this.direction++;
                    this.buffer[this.findFreeKey()] = (byte) (((BattleUnit) sprite).getId());
                }
            }
        }
        return sprite;
    }

    public final Item createSpriteNear(int kind, Item sprite, int variant) {
        // Try the sprite's neighbouring positions in turn until one is accepted.
        int[] out = this.coords;
        // The loop stops at the first slot where the cell is walkable and has no other
        // exit.
        int slot = 0;
        do {
            // Each try writes the next candidate position into out.
            sprite.writeCoordsAt(out, slot);
            slot++;
        } while (!this.catalog.isWalkable(PeopleView.toCellX(out[0]), PeopleView.toCellY(out[1])));
        return this.createSprite(kind, out[0], out[1], 0, variant);
    }

    public final Item createSpriteAt(int kind, int cellX, int cellY, int direction, int animationIndex) {
        return this.createSprite(kind, PeopleView.toPixelX(cellX), PeopleView.toPixelY(cellY), direction, animationIndex);
    }

    /**
     * Effect sprite of kind 7 at a pixel position, facing 3.
     */
    public final void addSpriteAtCell(int x, int y, int priority, int flags) {
        Item fx;
        if ((fx = this.createSprite(7, x, y, 3, -1)) != null) {
            fx.setOffset(priority, flags);
        }
    }

    /**
     * Status sprite of kind 8 carrying arg.
     */
    public final void addStatusSprite(int x, int y, int arg) {
        Item fx;
        if ((fx = this.createSprite(8, x, y, 3, -1)) != null) {
            fx.setOffset(arg, 0);
        }
    }

    /**
     * The cost paid for a placed object, shown over its cell as a status sprite.
     */
    private void showPriceAt(int cellX, int cellY, int price) {
        this.addStatusSprite(PeopleView.toPixelX(cellX), PeopleView.toPixelY(cellY), -price);
    }

    /**
     * Removes a sprite, first dropping it as the selection and closing its menu. A unit also frees
     * its slot and has its flag outputs cleared.
     */
    public final void removeSprite(Item sprite) {
        int id, slot, value;
        id = -1;
        if (this.activeBlock == sprite) {
            this.setSelected(null);
        }
        if (this.dragging && this.followedSprite == sprite) {
            this.stopFollowing();
        }
        if (sprite.hasFlag(0x4000)) {
            id = sprite.getId();
        }
        sprite.setActive(false);
        this.moveStack.removeElement(sprite);
        this.spritesDirty = true;
        if (id != -1) {
            this.canScroll = true;
            if ((slot = SimsCanvas.indexOfByte(id, this.buffer)) != -1) {
                value = this.controller.getAttribute(id, 0);
                // Flag output 0x4000 with 512 or 256 by attribute 0, the same choice advancePiece
                // used.
                super.screen.applyFlagOutputs(0x4000 | ((value == 0) ? 512 : 256), slot);
                this.buffer[slot] = -1;
            }
        }
    }

    /**
     * Ticks every sprite by value.
     */
    private void setAllSpriteFlags(int value) {
        Item[] entries;
        Item entry;
        int i;
        entries = this.scrollbarWidth();
        if (entries != null) {
            for (i = 0; i < entries.length; i++) {
                entry = entries[i];
                entry.tick(value);
            }
        }
    }

    /**
     * Ticks only sprites of the given kind.
     */
    private void setSpriteFlagsByKind(int value, int kind) {
        Item[] entries;
        Item entry;
        int i;
        entries = this.scrollbarWidth();
        if (entries != null) {
            for (i = 0; i < entries.length; i++) {
                if ((entry = entries[i]).getKind() == kind) {
                    entry.tick(value);
                }
            }
        }
    }

    /**
     * Updates every sprite with flag 4.
     */
    public final void tickSprites() {
        Item sprite;
        Item[] sprites;
        int i;
        sprites = this.scrollbarWidth();
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[i]).hasFlag(4)) {
                sprite.update();
            }
        }
    }

    public final Item getFollowedSprite() {
        return this.followedSprite;
    }

    /**
     * Opens the action menu for sprite, closing the other overlays. The entries come from the
     * model, or a single cancel entry if sprite is already a queued target.
     */
    public final void followTarget(Item sprite) {
        Campaign game;
        short[] flags;
        short[] menu;
        int id;
        int blockerIndex;
        game = this.controller;
        if (this.animating2) {
            this.clearOptionFlags();
        }
        if (this.detailOpen) {
            this.clearRowFlags();
        }
        this.clearMoveFlags();
        game.setHighlightedAction(-1);
        this.dragging = true;
        this.locked = false;
        this.lastPathCost = -1;
        this.followedSprite = sprite;
        if (this.state == 7) {
            // Build mode asks the sprite for its menu and copies it as the code column.
            sprite.writeStats(menu = this.actionBuffer);
            menu[4] = this.basePriority;
            flags = this.flagsMain;
            SimsCanvas.copyMenu(flags, menu);
        } else {
            // A queued target whose kind is not 2 gets only entry 113 with code -3, which cancels
            // it.
            if ((blockerIndex = SimsCanvas.indexOf(this.followedSprite, this.blockedSprites)) != -1 && this.queueKinds[blockerIndex] != 2) {
                if (this.followedSprite.hasFlag(0x4000)) {
                    id = game.getMemberName(this.followedSprite.getId());
                } else {
                    id = this.followedSprite.getNameId();
                }
                menu = this.actionBuffer;
                SimsCanvas.initMenuEmpty(menu, id);
                flags = this.flagsMain;
                SimsCanvas.initMenuEmpty(flags, id);
                SimsCanvas.appendMenuItem(menu, 113);
                SimsCanvas.appendMenuItem(flags, -3);
            } else {
                menu = this.actionBuffer;
                flags = this.flagsMain;
                game.buildPath(sprite, menu, flags);
            }
            SimsCanvas.copyMenu(this.extraBuffer, flags);
            // More entries than fit (basePriority) lets the model build an alternative list.
            if (menu[0] > this.basePriority) {
                game.buildAlt(menu, flags, this.extraBuffer);
            }
            menu[4] = this.basePriority;
        }
        this.updateMovementFlags();
    }

    /**
     * An action was chosen from the object's menu, or a listing came out empty: the menu closes,
     * leaving any sub-menu.
     */
    private void prepareAction() {
        this.inSubMenu = false;
        this.stopFollowing();
    }

    /**
     * Back in the object's menu counts as the player's input, as queueing does.
     */
    private void onMenuBack() {
        this.resetIdle();
    }

    /**
     * Closes the action menu and aims the cursor back at its selection.
     */
    private void stopFollowing() {
        this.dragging = false;
        this.locked = false;
        this.lastPathCost = -1;
        this.followedSprite = null;
        this.updateMovementFlags();
        this.setSelected(this.activeBlock);
    }

    /**
     * Member whose stats to show: the leader in play, or the followed unit while its menu is open;
     * -1 otherwise.
     */
    private int getSelectedFriendId() {
        Campaign game = this.controller;
        if (paused || !dragging) {
            if (game.isActive()) {
                return game.getLeaderId();
            }
        } else if (followedSprite != null && followedSprite.hasFlag(0x4000)) {
            return ((BattleUnit) followedSprite).getId();
        }
        return -1;
    }

    /**
     * Draws the stat meters of a member above the footer, with a name box. If the player is acting
     * on that member, the action text is shown too.
     */
    private void drawFriendPanel(Graphics g) {
        Campaign game = this.controller;
        int n = this.getSelectedFriendId();
        boolean showMarker = !(this.dragging && !this.paused);
        if (!this.paused && this.dragging) {
            if (this.followedSprite != null && this.followedSprite.hasFlag(0x4000)) {
                n = ((BattleUnit) this.followedSprite).getId();
            }
        } else if (game.isActive()) {
            showMarker = true;
            n = game.getLeaderId();
        }
        if (n != -1) {
            SimsCanvas canvas = super.screen;
            int[] coords = this.coords;
            game.getStats(n, coords);
            // Stats come as up to two pairs of stat and value, and -1 ends them.
            int rCount = ((coords[0] != -1) ? 1 : 0) + ((coords[2] != -1) ? 1 : 0);
            int w = ((Displayable) canvas).getWidth() >> 1;
            int lineHeight = Sprites.getFrameHeight(667, 0);
            int labelY = ((Displayable) canvas).getHeight() - 15 - this.scrollOffset2 - 18 * (rCount + 1);
            if (this.cursorIndex != -1) {
                labelY -= lineHeight;
            }
            int rowY = labelY;
            this.drawTeamMeter(g, 3, rowY, w, game.getPrimaryStat(n), 65536, true);
            rowY += 18;
            int value;
            for (int coord = 0; coord < 4 && (value = coords[coord]) != -1; coord += 2) {
                this.drawTeamMeter(g, 3, rowY, w, value, coords[coord + 1], false);
                rowY += 18;
            }
            if (showMarker) {
                int action = -1;
                Item item;
                if ((item = this.activeSlot2.getCurrentTarget()) != null && item.getId() == n) {
                    action = game.getActionFor(this.activeSlot2.getCurrentAction());
                }
                // Action 24 counts as none, as paintCursor treats text 24.
                if (action == 24) {
                    action = -1;
                }
                int barY = labelY - 14 - 4 - ((action != -1) ? 12 : 0);
                int textWidth = w - 4;
                Sprites.setColor(g, 76);
                g.fillRect(3, barY, w, 14);
                Sprites.setColor(g, 77);
                g.drawRect(3, barY, w, 14);
                canvas.drawText(game.getMemberName(n), 0, 3 + (w >> 1), barY, 17);
                if (action != -1) {
                    int actionY = barY + 14;
                    Sprites.setColor(g, 76);
                    g.fillRect(3, actionY, w, 12);
                    Sprites.setColor(g, 77);
                    g.drawRect(3, actionY, w, 12);
                    canvas.drawTextInBox(g, action, 1, 5, actionY + 2, textWidth, 17);
                }
            }
        }
    }

    /**
     * Switches the pause menu page and sets its text.
     */
    private void setMenuMode(int n) {
        this.primaryMode = n;
        switch (n) {
            case 1:
                this.updateLeftValue(77, 76);
                break;
            case 2:
                this.updateLeftValue(71, 69);
                break;
            case 3:
                this.updateLeftValue(73, 69);
                break;
            case 4:
                this.updateLeftValue(75, 69);
                break;
            case 5: {
                SimsCanvas canvas = super.screen;
                Campaign game = this.controller;
                CompactString[] menuItems;
                short[] cookBuffer;
                String display;
                // The cheat list is rebuilt each time so the skill levels and the leader's name
                // are current.
                cookBuffer = new short[35];
                menuItems = new CompactString[35];
                SimsCanvas.initMenuState(cookBuffer, 123, canvas.getBannerX() - 4);
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[0] = SimsCanvas.newText("Give Money");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[1] = SimsCanvas.newText("Advance 1 hour");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[2] = SimsCanvas.newText("Advance 1 day");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[3] = SimsCanvas.newText("Clear Motives");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[4] = SimsCanvas.newText("Get Friends");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[5] = SimsCanvas.newText("Break everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[6] = SimsCanvas.newText("Fix everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[7] = SimsCanvas.newText("Dirty everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[8] = SimsCanvas.newText("Clean everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[9] = SimsCanvas.newText("Unlock bonus");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[10] = SimsCanvas.newText("Give all");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[11] = SimsCanvas.newText("< Cooking: " + game.getSkillLevel(0) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[12] = SimsCanvas.newText("< Cleaning: " + game.getSkillLevel(1) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[13] = SimsCanvas.newText("< Fishing: " + game.getSkillLevel(2) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[14] = SimsCanvas.newText("< Repairing: " + game.getSkillLevel(3) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[15] = SimsCanvas.newText("< Gardening: " + game.getSkillLevel(4) + " >");
                int focusId;
                // With a leader, rows 16 to 24 set relations of that member; each carries its
                // dialog id.
                if ((focusId = game.getLeaderId()) != -1) {
                    display = canvas.textFor(game.getMemberName(focusId)).toString();
                    SimsCanvas.appendMenuItem(cookBuffer, 3);
                    menuItems[16] = SimsCanvas.newText((display + ": Friends"));
                    SimsCanvas.appendMenuItem(cookBuffer, 4);
                    menuItems[17] = SimsCanvas.newText((display + ": Disliked"));
                    SimsCanvas.appendMenuItem(cookBuffer, 5);
                    menuItems[18] = SimsCanvas.newText((display + ": Romance"));
                    SimsCanvas.appendMenuItem(cookBuffer, 6);
                    menuItems[19] = SimsCanvas.newText((display + ": Good Friends"));
                    SimsCanvas.appendMenuItem(cookBuffer, 7);
                    menuItems[20] = SimsCanvas.newText((display + ": Enemies"));
                    SimsCanvas.appendMenuItem(cookBuffer, 8);
                    menuItems[21] = SimsCanvas.newText((display + ": Date"));
                    SimsCanvas.appendMenuItem(cookBuffer, 9);
                    menuItems[22] = SimsCanvas.newText((display + ": Best Friends"));
                    SimsCanvas.appendMenuItem(cookBuffer, 10);
                    menuItems[23] = SimsCanvas.newText((display + ": Nemesis"));
                    SimsCanvas.appendMenuItem(cookBuffer, 11);
                    menuItems[24] = SimsCanvas.newText((display + ": Partner"));
                }
                this.cookBuffer = cookBuffer;
                this.menuItems = menuItems;
                cookBuffer[2] = 0;
                break;
            }
            case 6:
                this.updateLeftValue(68, 42);
                break;
            default:
                break;
        }
        this.updateMovementFlags();
    }

    /**
     * Opens the pause menu on its command page, closing the action menu and options list first.
     */
    private void onShow() {
        if (dragging) stopFollowing();
        if (animating2) clearOptionFlags();
        clearMoveFlags();
        dirtyLayout = true;
        primaryMode = 0;
        commandFlags[2] = 0;
        updateMovementFlags();
    }

    private void onHide() {
        dirtyLayout = false;
        updateMovementFlags();
    }

    /**
     * Draws the pause menu page, or the screen's own menu over it.
     */
    private void paintByState(Graphics g) {
        SimsCanvas gs = super.screen;
        gs.drawBackground(g);
        int mode = primaryMode;
        if (gs.getMenuState() != -1) {
            gs.drawMenu(g);
            return;
        }
        if (mode == 0) {
            paintList(g, commandFlags, 1);
        } else if (mode == 2 || mode == 3 || mode == 1 || mode == 4 || mode == 6) {
            paintLeftPanel(g);
        } else if (mode == 5) {
            paintListWithImages(g, cookBuffer, 0, menuItems);
        }
    }

    /**
     * Builds and opens the options list. Entries depend on the queue, the model, the phase and the
     * cheat flag.
     */
    private void updateOptionFlags() {
        rowsOpen = false;
        if (dragging) stopFollowing();
        clearMoveFlags();
        short[] flags = optionFlags;
        animating2 = true;
        SimsCanvas.initMenuState(flags, 35, super.screen.getBannerX());
        if (queueSize > 0) SimsCanvas.appendMenuItem(flags, 113);
        if (controller.isAvailable(null, 0)) SimsCanvas.appendMenuItem(flags, 327);
        if (!isPhasePaused()) SimsCanvas.appendMenuItem(flags, 328);
        else SimsCanvas.appendMenuItem(flags, 124);
        if (isPhasePaused() || catalog.getPendingCount() != 0) SimsCanvas.appendMenuItem(flags, 329);
        else SimsCanvas.appendMenuItem(flags, 114);
        SimsCanvas.appendMenuItem(flags, 116);
        SimsCanvas.appendMenuItem(flags, 115);
        SimsCanvas.appendMenuItem(flags, 117);
        SimsCanvas.appendMenuItem(flags, 118);
        SimsCanvas.appendMenuItem(flags, 119);
        SimsCanvas.appendMenuItem(flags, 120);
        SimsCanvas.appendMenuItem(flags, 122);
        if (super.screen.cheatOn) SimsCanvas.appendMenuItem(flags, 123);
        updateMovementFlags();
    }

    private void clearOptionFlags() {
        animating2 = false;
        updateMovementFlags();
    }

    /**
     * Opens the list of slots that have entries, with the cursor on the first.
     */
    private void updateRowFlags() {
        clearPointerTarget();
        detailOpen = true;
        short[] slots = offsets;
        SimsCanvas.initMenuEmpty(slots, 24);
        int slotCount = catalog.getSlotCount();
        for (int ti = 0; ti < slotCount; ti++) {
            if (controller.hasEntry(ti)) {
                SimsCanvas.appendMenuItem(slots, ti);
            }
        }
        showStateAt(offsets[2]);
        updateMovementFlags();
    }

    private void clearRowFlags() {
        detailOpen = false;
        updateMovementFlags();
    }

    /**
     * Moves the cursor to a sprite of the kind stored in the list entry.
     */
    private void showStateAt(int slotIndex) {
        int tile = offsets[slotIndex + 5];
        Item over = findSpriteByKind(tile);
        setSelected(over);
    }

    /**
     * Runs the side effect of a build command and then makes index the sub-state.
     */
    private void handleCommand(int index) {
        PeopleView doc = catalog;
        switch (index) {
            case 11:
                // Lift: hide the item and make it inactive, mark it used, and snap to a cell that
                // accepts key 4.
                selectedItem = activeBlock.getId();
                cookingItem = activeBlock;
                cookingItem.setVisible(false);
                cookingItem.setActive(false);
                doc.markUsed(selectedItem);
                setMoveKey(4);
                snapToNearest();
                break;
            case 10:
                // Buy all: message 772 if affordable, else 773.
                if (doc.totalValue() <= controller.getMoney()) updateLeftValue(772, 771);
                else updateLeftValue(773, 771);
                break;
            case 9:
                updateLeftValue(753, activeBlock.getNameId());
                break;
            case 8:
                updateLeftValue(751, doc.getNameId(selectedItem));
                break;
            case 7:
                updateLeftValue(750, doc.getNameId(selectedItem));
                break;
            case 6:
                actionDelay = 0;
                break;
            case 5:
                updateLeftValue(752, doc.getNameId(selectedItem));
                break;
            case 4:
                if (subState != 5) {
                    setMoveKey(4);
                    snapToNearest();
                }
                break;
            case 3:
                updateLeftValue(749, 748);
                break;
            case 2:
                // The list is reset only when coming from play, not from a message or placement.
                if (subState != 7 && subState != 8 && subState != 3 && subState != 4
                        && subState != 6) setItems(doc.getEntryCount(), 15, 0);
                break;
            case 1:
                setMoveKey(2);
                break;
            case 0:
                setState(5);
                break;
        }
        subState = index;
        updateMovementFlags();
    }

    /**
     * Draws the build list with the price of the selected entry, or 711 without a price.
     */
    private void paintDetail(Graphics g) {
        SimsCanvas gs = super.screen;
        PeopleView doc = catalog;
        int idx = doc.getEntryAt(getSelected());
        if (!doc.hasPrice(idx)) {
            setTypeCode(1, 711);
        } else {
            CompactString ct = gs.nextTextBuffer();
            gs.appendInt(doc.getBuyPrice(idx));
            int stringSlot = -9;
            gs.setStringSlot(stringSlot, ct);
            setTypeCode(1, stringSlot);
        }
        paintFrame(g, 23);
        drawTitle(g);
    }

    /**
     * Draws the selected entry's icon in the right three fifths of bounds, then narrows bounds[2]
     * to the space left. A null g only measures.
     */
    public final void paintHeader(Graphics g, int[] bounds) {
        int panelWidth = bounds[2];
        int w = panelWidth * 3 / 5;
        if (g != null) {
            int bx = bounds[0] + panelWidth - w;
            int by = bounds[1];
            int bw = w;
            int bh = bounds[3];
            paintPlainBox(g, bx, by, bw, bh);
            PeopleView doc = catalog;
            int idx = doc.getEntryAt(getSelected());
            int img = doc.getIcon(idx);
            int part = doc.getRecipeEntry(idx, 0);
            // a placeholder icon falls back to the icons of the entry's first part
            if (img == 195 && part != 0 && (img = doc.getIcon(doc.getRecipeEntry(part, 1))) == 195) {
                img = doc.getIcon(doc.getRecipeEntry(part, 2));
            }
            // Centre the icon using its frame offsets and size.
            int tw = Sprites.getOffsetX(img, 0);
            int th = Sprites.getOffsetY(img, 0);
            int ix = bx + (bw >> 1) - tw - (Sprites.getFrameWidth(img, 0) >> 1);
            int iy = by + (bh >> 1) - th - (Sprites.getFrameHeight(img, 0) >> 1);
            Sprites.drawFrame(g, img, 0, ix, iy);
        }
        bounds[2] = panelWidth - w - 3;
    }

    /**
     * Draws the build list from the scroll top, 15 px rows, with the selected row highlighted.
     */
    public final void paintTitleBar(Graphics g, int x, int y, int w, int h) {
        SimsCanvas gs = super.screen;
        PeopleView doc = catalog;
        int rowH = 15;
        int inset = 3;
        int bottom = y + h;
        int ty = y;
        int scrollTopCount = getScrollTop();
        int sel = getSelected();
        for (int li2 = scrollTopCount; ty < bottom && li2 < getItemCount(); li2++) {
            int text = doc.getNameId(doc.getEntryAt(li2));
            boolean dim = true;
            if (li2 == sel) {
                paintScrollItem(g, x, ty, w, rowH, y + h, 82, li2);
                dim = false;
            }
            gs.drawText(text, dim ? 1 : 0, x + inset, ty + 7, 6);
            ty += rowH;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    /**
     * Switches the info tab and fills its list. Mode 8 closes the tabs and, unless opened by
     * shortcut, reopens the options list on the entry for the last tab.
     */
    private void setMode(int mode) {
        switch (mode) {
            case 9:
                gapX = getSelected();
                refreshSelection();
                break;
            case 8:
                setState(5);
                if (rowsOpen) break;
                updateOptionFlags();
                int selected = -1;
                switch (menuIndex) {
                    case 6:
                        selected = 122;
                        break;
                    case 5:
                        selected = 120;
                        break;
                    case 4:
                        selected = 119;
                        break;
                    case 3:
                        selected = 118;
                        break;
                    case 2:
                        selected = 117;
                        break;
                    case 1:
                        selected = 115;
                        break;
                    case 0:
                        selected = 116;
                        break;
                }
                if (selected != -1) {
                    SimsCanvas.selectMenuItem(optionFlags, selected);
                }
                break;
            case 7:
                setState(5);
                break;
            case 6:
                int selection = 0;
                // Returning from page 10 restores the row it was opened from.
                if (menuIndex == 10) selection = savedRow;
                setItems(controller.getInventorySize(), 18, selection);
                break;
            case 5:
                setItems(controller.getSkillCount(), 27, -1);
                break;
            case 4:
                setItems(controller.getStatCount(), 17, -1);
                break;
            case 3:
                int messageId = 544;
                if (controller.getLeaderId() == -1) messageId = 547;
                else if (!controller.isReady()) messageId = 545;
                super.screen.wrapText(messageId, 1, rightColumnWidth);
                setItems(4, 27, -1);
                break;
            case 0:
                // The roster starts at 0 unless coming back from its detail page.
                if (menuIndex != 9) gapX = 0;
                setItems(controller.getRosterSize(), 16, gapX);
                break;
            case 10:
                savedRow = getSelected();
                int value = currentValue();
                cursorPos = value;
                value = catalog.getRecipeSize(cursorPos);
                setItems(value, 18, -1);
                break;
        }
        menuIndex = mode;
        updateMovementFlags();
    }

    /**
     * Loads the track of the member at gapX into slot 1 when it changed, with flag 32768 or 65536
     * by attribute 0.
     */
    private void refreshSelection() {
        int itemId = selectedItemId();
        if (itemId != lastSelectedId) {
            lastSelectedId = itemId;
            SimsCanvas gs = super.screen;
            gs.applyFlagOutputs(98304, 1);
            boolean isDisc = controller.getAttribute(itemId, 0) == 0;
            int color = isDisc ? 32768 : 65536;
            catalog.assignTrack(itemId, history, itemCounts);
            gs.runFlagsUntilDone(color, history, itemCounts, 1);
        }
    }

    /**
     * Draws the roster with each member's primary stat meter. The name column width is the widest
     * member name from index 1, cached.
     */
    public final void paintValueList(Graphics g, int x, int y, int w, int h) {
        SimsCanvas gs = super.screen;
        Campaign cmd = gs.getCampaign();
        if (getItemCount() == 0) {
            gs.drawText(664, 1, x + (w >> 1), y + 3, 17);
            return;
        }
        if (bookmark == 0) {
            int halfWidth = 0;
            int titles = cmd.getMemberCount();
            for (int i = 1; i < titles; i++) {
                int width = gs.measureText(cmd.getMemberName(i), 1);
                if (width > halfWidth) halfWidth = width;
            }
            bookmark = halfWidth;
        }
        int valumW = w - bookmark - 9;
        int valumX = x + w - valumW - 3;
        int inset = 3;
        int rowH2 = 16;
        int bottom = y + h;
        int ty = y;
        int scrollTopCount = getScrollTop();
        int sel = getSelected();
        for (int li2 = scrollTopCount; ty < bottom && li2 < getItemCount(); li2++) {
            int listKey = cmd.getMemberAt(li2);
            int ix = cmd.getMemberName(listKey);
            if (li2 == sel) {
                paintScrollItem(g, x, ty, w, rowH2, y + h, 82, li2);
            }
            gs.drawText(ix, 1, x + inset, ty + 5, 20);
            int vid = cmd.getPrimaryStat(listKey);
            drawTeamMeter(g, valumX, ty + 2, valumW, vid, 65536, true);
            ty += rowH2;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    /**
     * Fills the equipment panel fields and draws frame 8, 5 or 6. hideDesc shows the slot under
     * review, and otherwise the current choice or none.
     */
    private void paintItemInfo(Graphics g, boolean hideDesc) {
        Campaign cmd = controller;
        int lastTile = 0;
        int mode2;
        int slot;
        if (hideDesc) {
            mode2 = 8;
            slot = detailSlot;
            lastTile = columnIndex;
        } else if ((slot = cmd.getChoice(0)) == -1) {
            mode2 = 5;
        } else {
            mode2 = 6;
            lastTile = cmd.getChoiceDetail(0);
        }
        int titleResId = 115;
        if (slot == -1) {
            if (hideDesc) titleResId = 628;
        } else {
            SimsCanvas gs = super.screen;
            if (hideDesc) {
                titleResId = slot == cmd.getChoice(0) ? 630 : 629;
            }
            setTypeCode(1, titleResId);
            setTypeCode(2, cmd.getEquipName(slot));
            setTypeCode(3, cmd.getEquipDescription(slot, lastTile));
            int n = cmd.getEquipPower(slot, lastTile);
            CompactString es = gs.nextTextBuffer();
            gs.appendInt(n);
            int typeSlot2 = -9;
            gs.setStringSlot(typeSlot2, es);
            setTypeCode(4, typeSlot2);
            int entryId = cmd.getEquipEntry(slot);
            setTypeCode(5, catalog.getNameId(entryId));
            int ownerName = cmd.getMemberName(cmd.getEquipOwner(slot));
            setTypeCode(6, ownerName);
            int flags = cmd.getEquipFlags(slot, lastTile);
            CompactString st = gs.nextTextBuffer();
            CompactString separator = gs.textFor(27);
            int k = 0;
            // Traits are joined with separator 27.
            for (int ident = 0; ident < Campaign.TRAIT_MASKS.length; ident++) {
                if ((flags & Campaign.TRAIT_MASKS[ident]) != 0) {
                    if (k > 0) {
                        gs.appendTextBuffer(separator);
                    }
                    gs.appendText(Campaign.TRAIT_TEXTS[ident]);
                    k++;
                }
            }
            typeSlot2 = -8;
            gs.setStringSlot(typeSlot2, st);
            setTypeCode(7, typeSlot2);
            CompactString etb = gs.nextTextBuffer();
            gs.appendTime(cmd.getEquipStart(slot, lastTile));
            gs.appendText(662);
            gs.appendTime(cmd.getEquipEnd(slot, lastTile));
            int etm = -7;
            gs.setStringSlot(etm, etb);
            setTypeCode(8, etm);
            if (!hideDesc) {
                CompactString descBuf = gs.nextTextBuffer();
                int flagsD = 0;
                for (int ident = 0; ident < Campaign.EFFECT_MASKS.length; ident++) {
                    if ((flags & Campaign.EFFECT_MASKS[ident]) != 0) {
                        gs.appendText(Campaign.EFFECT_TEXTS[ident]);
                        flagsD++;
                    }
                }
                if (flagsD > 0) {
                    int pgm = -6;
                    gs.setStringSlot(pgm, descBuf);
                    setTypeCode(9, pgm);
                } else {
                    setTypeCode(9, 664);
                }
            }
        }
        setTypeCode(1, titleResId);
        paintFrame(g, mode2);
    }

    /**
     * Draws one gauge row and returns its height (two text lines). The bar holds values up to 5.0,
     * so 2.5 fills half.
     */
    public final int paintSlider(Graphics g, int x, int y, int w, int row) {
        SimsCanvas gs = super.screen;
        Campaign cmd = controller;
        if (maxLabelWidth == 0) {
            int c = cmd.getSkillCount();
            int h = 0;
            for (int i = 0; i < c; i++) {
                int w1 = gs.measureText(cmd.getGaugeName(i), 1);
                if (w1 > h) h = w1;
            }
            maxLabelWidth = h;
        }
        if (g != null) {
            int ix = cmd.getGaugeName(row);
            int iv = cmd.getGaugeValue(row);
            int idesc = cmd.getGaugeText(row);
            int vx = w - maxLabelWidth - 3;
            int tx = x + w - vx;
            gs.drawText(ix, 1, x, y + 1, 20);
            // gauge: frame and empty strip, then the full strip clipped to the value
            int barY = y + 1;
            int innerW = vx - 2;
            // For example, iv 163840 (2.5) gives innerW * 160 / 320.
            int fillW = innerW * (iv >> 10) / 320;
            int stripH = Sprites.getFrameHeight(654, 0);
            int innerX = tx + 1;
            int innerY = barY + 1;
            int frameH = stripH + 2;
            Sprites.setColor(g, 77);
            g.drawRect(tx, barY, vx - 1, frameH - 1);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(innerX, clipY, innerW, clipHeight);
            Sprites.drawFrame(g, 654, 0, innerX, innerY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            Sprites.setColor(g, 77);
            // Tick marks at each fifth, drawn dark over the empty strip and light over the filled
            // part.
            for (int i = 1; i < 5; i++) {
                g.fillRect(tx + vx * i / 5, innerY, 1, stripH);
            }
            g.setClip(innerX, clipY, fillW, clipHeight);
            Sprites.drawFrame(g, 655, 0, innerX, innerY);
            Sprites.setColor(g, 76);
            for (int i = 1; i < 5; i++) {
                g.fillRect(tx + vx * i / 5, innerY, 1, stripH);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            gs.drawText(idesc, 1, tx, y + itemHeight + 1, 20);
        }
        return itemHeight << 1;
    }

    /**
     * Draws the leader's label with an icon, or icon 195 without a leader; it always takes 30 px.
     */
    public final int paintHeaderButton(Graphics g, int x, int y, int w) {
        int h = 13;
        if (g != null) {
            int ico = 563;
            int ix = x + 10;
            int iy = h - (Sprites.getFrameHeight(ico, 0) >> 1);
            int textW = w - 30;
            int tx = x + w - textW;
            int ty = y + h + 2;
            int si = controller.getLeaderId();
            int sid = controller.getLeaderLabel(si);
            int type = 586;
            if (si == -1) {
                type = 195;
            }
            super.screen.drawTextBox(19, sid, 1, textW, tx, ty, 6);
            Sprites.drawFrame(g, type, 0, ix, y + iy);
        }
        return 30;
    }

    /**
     * Draws stat bars as fractions of 100.0. Frame 2 is used below 35.0 and frame 1 otherwise.
     */
    public final void paintIconList(Graphics g, int x, int y, int w, int h) {
        SimsCanvas gs = super.screen;
        Campaign cmd = gs.getCampaign();
        int count = cmd.getStatCount();
        if (maxValueWidth == 0) {
            int vw = 0;
            for (int i = 0; i < count; i++) {
                int j = gs.measureText(cmd.getStatName(i), 1);
                if (j > vw) vw = j;
            }
            maxValueWidth = vw;
        }
        int rowH = 17;
        int inset = 3;
        int bottom = y + h;
        int vwUsed = maxValueWidth;
        int valuesX = x + inset;
        int valuesW = w - vwUsed - 9;
        int valuesRight = x + w - valuesW - inset;
        int ty = y;
        int scrollTopCount = getScrollTop();
        for (int li2 = scrollTopCount; ty < bottom && li2 < getItemCount(); li2++) {
            int nameId = cmd.getStatName(li2);
            gs.drawText(nameId, 1, valuesX, ty + 5, 20);
            int raw = cmd.getStatValue(li2);
            drawBar(g, valuesRight, ty + 5, valuesW, 65536, 661, 662,
                    660, 0);
            int drawMax = raw < 2293760 ? 2 : 1;
            int current = FixedMath.div(raw, 6553600);
            drawBar(g, valuesRight, ty + 5, valuesW, current, 661, 662, 660,
                    drawMax);
            ty += rowH;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    private int currentValue() {
        return controller.getItemAt(getSelected());
    }

    /**
     * Draws an item list: mode 5 from inventory, mode 9 from the trade recipe, and otherwise from
     * cursorPos's recipe. Counts show as owned/max, and mode 6 always shows owned/1.
     */
    public final void paintBox(Graphics g, int x, int y, int w, int h, int mode) {
        SimsCanvas gs = super.screen;
        Campaign cmd = controller;
        PeopleView doc = catalog;
        int iconX = x + 3 + 8;
        int wallLeft = x + 3 + 16 + 3;
        int textLeft = wallLeft + 3;
        int right = x + w - 3;
        int wallRight = right - 25;
        Sprites.setColor(g, 75);
        g.fillRect(wallLeft, y, 1, h);
        g.fillRect(wallRight, y, 1, h);
        int rowH = 18;
        int bottom = y + h;
        int ty = y;
        int scrollTopCount = getScrollTop();
        int sel = getSelected();
        for (int li2 = scrollTopCount; ty < bottom && li2 < getItemCount(); li2++) {
            int idx;
            if (mode == 5) idx = cmd.getItemAt(li2);
            else if (mode == 9) idx = doc.getRecipeEntry(buyItem, li2);
            else idx = doc.getRecipeEntry(cursorPos, li2);
            int ix = doc.getNameId(idx);
            int ig = doc.getIcon(idx);
            if (li2 == sel) {
                paintScrollItem(g, x, ty, w, rowH, y + h, 82, li2);
            }
            Sprites.drawFrame(g, ig, 0, iconX, ty + 9);
            gs.drawText(ix, 1, textLeft, ty + 9, 6);
            int count = cmd.getOwnedCount(idx);
            if (count > 0 || mode == 6) {
                CompactString text = gs.nextTextBuffer();
                gs.appendInt(count);
                gs.appendText(27);
                if (mode == 6) {
                    gs.appendInt(1);
                } else {
                    gs.appendInt(doc.getMaxCount(idx));
                }
                gs.drawTextAligned(text, 1, right, ty + 9, 10);
            }
            ty += rowH;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    public final int selectedItemId() {
        return controller.getMemberAt(gapX);
    }

    /**
     * Draws the member's primary meter and up to two stat meters, and returns a fixed 51 px
     * height.
     */
    public final int paintItemDetail(Graphics g, int x, int y, int w) {
        int rowH = 15;
        int inset = 3;
        if (g != null) {
            Campaign cmd = controller;
            int selected = selectedItemId();
            int ty = y;
            int mods = cmd.getPrimaryStat(selected);
            drawTeamMeter(g, x, y, w, mods, 65536, true);
            ty += rowH;
            int[] nums = coords;
            cmd.getStats(selected, nums);
            // pairs of (stat, value), ended early by -1
            for (int j = 0; j < 4; j += 2) {
                int k = nums[j];
                if (k == -1) break;
                int v = nums[j + 1];
                ty += inset;
                drawTeamMeter(g, x, ty, w, k, v, false);
                ty += rowH;
            }
        }
        return rowH + inset * 12;
    }

    public final void paintScrollThumb(Graphics g, int x, int y, int w, int h) {
        int x2 = x + w - 20;
        int y2 = y + h - 1;
        int vsel = selectedItemId();
        paintStatusIcon(g, x2, y2, vsel, true, 1);
    }

    public final void paintSecondaryButton(Graphics g, int x, int y, int w, int h) {
        int x2 = x + w - 20;
        int y2 = y + h - 1;
        int i = 0;
        paintStatusIcon(g, x2, y2, i, true, 0);
    }

   // Draws a bar of left cap, right cap and middle piece, clipped to the filled part (16.16 fraction) of the width.
   private static void drawBar(Graphics graphics, int x, int y, int width, int fraction, int leftImage, int rightImage, int middleImage, int frame) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int filled = FixedMath.mul(width, fraction);
      int leftWidth = Sprites.getFrameWidth(leftImage, frame);
      int rightWidth = Sprites.getFrameWidth(rightImage, frame);
      int middleWidth = Math.min(width - rightWidth - leftWidth, filled - leftWidth);
      graphics.setClip(x, clipY, filled, clipHeight);
      Sprites.drawFrame(graphics, leftImage, frame, x, y);
      Sprites.drawFrame(graphics, rightImage, frame, x + width - rightWidth, y);
      graphics.setClip(x + leftWidth, clipY, middleWidth, clipHeight);
      Sprites.drawFrame(graphics, middleImage, frame, x + leftWidth, y);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * The frame depends on team flags: bit 2 gives 1, bit 1 gives 3, and otherwise 2. A highlighted
    * meter is one full bar; otherwise an empty bar is drawn and the value filled at frame + 3.
    */
   private void drawTeamMeter(Graphics graphics, int x, int y, int width, int team, int value, boolean highlighted) {
      width++;
      int flags = this.controller.getTeamFlags(team);
      int frame = (flags & 2) != 0 ? 1 : ((flags & 1) != 0 ? 3 : 2);
      drawBar(graphics, x, y, width, 65536, 652, 653, 651, highlighted ? frame : 0);
      if (!highlighted) {
         drawBar(graphics, x, y, width, value, 652, 653, 651, frame + 3);
      }

      int nameText = this.controller.getTeamName(team);
      int centerX = x + (width >> 1);
      int font = highlighted ? 0 : 1;
      this.screen.drawText(nameText, font, centerX, y, 17);
   }

   /**
    * Opens state 10 for a slot and column. -1 shows message 552. A slot that is not available
    * shows its description (state 12) unless forced.
    */
   public final void showSelection(int mode, int ref, boolean force) {
      this.clearRowFlags();
      this.detailSlot = mode;
      this.columnIndex = ref;
      if (mode == -1) {
         this.updateLeftValue(552, 628);
      } else {
         if (!force && !this.controller.isAvailable(mode, ref)) {
            this.selectItem(mode, ref);
            return;
         }

         int current = this.controller.getChoice(0);
         // Text 631 without a current choice, 633 for the same slot and 632 for a different one.
         int text = current == -1 ? 631 : (current == mode ? 633 : 632);
         this.screen.wrapText(text, 1, this.rightColumnWidth);
      }

      this.setState(10);
   }

   public final void selectItem(int mode, int ref) {
      Campaign controller = this.controller;
      this.detailSlot = mode;
      this.columnIndex = ref;
      int text = controller.getDescription(mode);
      this.screen.wrapText(text, 1, this.rightColumnWidth);
      this.setState(12);
   }

   public final void beginRound() {
      this.closing = false;
      Campaign controller = this.controller;
      this.updateLeftValue(705, controller.getChoiceText(controller.getChoice(0), controller.getChoiceDetail(0)));
      this.setState(13);
   }

   public final void requestRefresh() {
      this.refreshPending = true;
   }

   public final void showCommand(int command) {
      this.setPosition(540, this.controller.getEntryX(command));
   }

   public final void activateButton(int button) {
      this.buttons[button].setSequence(587, 16);
   }

   public final void confirmChoice(int command, int button) {
      this.setPosition(541, this.controller.getEntryX(command));
      this.activeSlot2.startAction(9, (Item)null, 0, 0);
      if (button != -1) {
         this.buttons[button].setSequence(588, 16);
      }

   }

   public final void markClosing() {
      this.closing2 = true;
   }

   public final void showStatus(int index) {
      this.setPosition(this.controller.getMemberName(index), 537);
   }

   /**
    * Sets the row drawPanel shows. When the item is already at its maximum, text 717 replaces the
    * given one.
    */
   public final void setSlot(int item, int count, int arg, int text) {
      this.slotItem = item;
      this.slotCount = count;
      this.slotArg = arg;
      if (this.controller.getOwnedCount(item) == this.catalog.getMaxCount(item)) {
         text = 717;
      }

      this.slotText = text;
   }

   /**
    * Draws the item row: icon, count prefix (unless 1) and name, with owned/max on the right. It
    * always takes 18 px.
    */
   public final int drawPanel(Graphics graphics, int x, int y, int width) {
      if (graphics != null) {
         PeopleView catalog = this.catalog;
         SimsCanvas screen = this.screen;
         int item = this.slotItem;
         int iconX = x + 3 + 8;
         int rowY = y + 9;
         int textX = x + 3 + 16 + 3 + 3;
         int rightX = x + width - 3;
         Sprites.drawFrame(graphics, catalog.getIcon(item), 0, iconX, rowY);
         CompactString label = screen.nextTextBuffer();
         if (this.slotCount != 1) {
            screen.appendInt(this.slotCount);
            screen.appendText(718);
         }

         screen.appendText(catalog.getNameId(item));
         this.screen.drawTextAligned(label, 1, textX, rowY, 6);
         CompactString amount = screen.nextTextBuffer();
         screen.appendInt(this.controller.getOwnedCount(item));
         screen.appendText(27);
         screen.appendInt(catalog.getMaxCount(item));
         screen.drawTextAligned(amount, 1, rightX, rowY, 10);
      }

      return 18;
   }

   public final boolean isTimedOut() {
      return this.idleTicks > 20000;
   }

   /**
    * Input restarts the autoplay timer and takes control back from the model.
    */
   private void resetIdle() {
      this.idleTicks = 0;
      this.activeSlot2.cancelAuto();
   }

   /**
    * Non-paused, non-idle phases: every 3000 ms (1500 in fast mode) units are stirred by location
    * flags, one spawns per empty spawning location, and idle units get random behaviours. Autoplay
    * runs after 20 s idle.
    */
   private void updateAutoUnits(int elapsed) {
      SimsCanvas screen = this.screen;
      Campaign controller = this.controller;
      this.aiTimer += elapsed;
      int interval = 3000;
      if (controller.isFast()) {
         interval = 1500;
      }

      if (this.aiTimer > interval) {
         this.aiTimer = 0;
         int team = this.catalog.getPlayerTeam();
         int count = controller.getLocationCount();

         // Location 0 is skipped; it is the player's, as the checks elsewhere for location 0 show.
         for (int location = 1; location < count; ++location) {
            int flags = controller.getLocationFlags(location);
            BattleUnit unit;
            if ((unit = this.findUnitAt(location)) != null) {
               if ((flags & 7) != 0) {
                  unit.setBehavior(1);
               }

               if ((flags & 0x10) != 0) {
                  if (team == controller.getLocationOwner(location)) {
                     unit.setBehavior(4);
                  } else {
                     unit.setBehavior(256);
                  }
               }
            } else if ((flags & 8) != 0 && team == controller.getLocationOwner(location) && this.findFreeKey() != -1) {
               ((BattleUnit)this.createSpriteNear(1, this.findSpriteByType(4), location))
                     .setBehavior((screen.randomPercent() < 50 ? 2 : 0) | (screen.randomPercent() < 50 ? 8 : 0) | (screen.randomPercent() < 50 ? 64 : 0)
                     | (screen.randomPercent() < 50 ? 32 : 0) | (screen.randomPercent() < 50 ? 16 : 0));
            }
         }

         BattleUnit[] units = this.getFriendSprites();

         for (int i = 0; i < units.length; ++i) {
            BattleUnit unit;
            // A random unit is picked units.length times, so some may be picked twice and others
            // not at all.
            if ((unit = units[screen.randomRange(0, units.length - 1)]).isIdle() && unit.isAvailable() && unit.getEnergy() != 0) {
               int behavior = (screen.randomPercent() < 50 ? 2 : 0) | (screen.randomPercent() < 25 ? 8 : 0) | (screen.randomPercent() < 50 ? 64 : 0)
                     | (screen.randomPercent() < 25 ? 16 : 0) | (screen.randomPercent() < 60 ? 32 : 0);
               // Units away from the player's team lose bits 2 and 16.
               if (team != controller.getLocationOwner(unit.getLocation())) {
                  behavior &= ~0x12;
               }

               unit.setBehavior(behavior);
            }
         }
      }

      BattleUnit player = this.activeSlot2;
      if (screen.isAutoPlayEnabled()) {
         if (!this.isTimedOut()) {
            this.idleTicks += elapsed;
            return;
         }

         // After the timeout an idle player takes the model's behaviour, plus 0x20 for a non-zero
         // team before flag (0, 1) is set.
         if (player.isIdle()) {
            int behavior = controller.getAutoBehavior();
            if (this.catalog.getPlayerTeam() != 0 && !controller.hasFlag(0, 1)) {
               behavior |= 0x20;
            }

            player.setBehavior(behavior);
            return;
         }
      } else {
         player.cancelAuto();
      }

   }

   /**
    * Idle phase: every 5000 ms (2500 in fast mode), four random locations are checked and units
    * away from home are given behaviour 32.
    */
   private void updateAmbientUnits(int elapsed) {
      SimsCanvas screen = this.screen;
      Campaign controller = this.controller;
      this.aiTimer += elapsed;
      int interval = 5000;
      if (controller.isFast()) {
         interval = 2500;
      }

      if (this.aiTimer > interval) {
         this.aiTimer = 0;
         BattleUnit[] units = this.getFriendSprites();
         // Spawns are rare (5%) once two units exist.
         int spawnChance = 50;
         if (units.length >= 2) {
            spawnChance = 5;
         }

         boolean spawned = false;
         int count = controller.getLocationCount();

         for (int i = 0; i < 4; ++i) {
            int location = screen.randomRange(1, count - 1);
            BattleUnit unit = this.findUnitAt(location);
            int flags = controller.getLocationFlags(location);
            if (unit != null) {
               if ((flags & 7) != 0) {
                  unit.setBehavior(1);
               }

               if ((flags & 0x10) != 0) {
                  unit.setBehavior(256);
               }
            } else if ((flags & 8) != 0 && (flags & 0x10) == 0 && this.findFreeKey() != -1 && !spawned) {
               // at most one spawn attempt per round
               spawned = true;
               if (screen.randomPercent() < spawnChance) {
                  ((BattleUnit)this.createSpriteNear(1, this.findSpriteByType(4), location)).setBehavior(32);
               }
            }
         }

         for (int i = 0; i < units.length; ++i) {
            BattleUnit unit;
            if ((unit = units[i]).getLocation() != 0) {
               unit.setBehavior(32);
            }
         }
      }

   }

   /**
    * Returns an item with flag 2048 from a scrambled walk of at most items.length probes, or null.
    */
   private Item findRandomItem() {
      Item[] items = this.scrollbarWidth();
      int index = this.screen.randomRange(0, items.length - 1);

      for (int i = 0; i < items.length; ++i) {
         Item item;
         if ((item = items[index]).hasFlag(2048)) {
            return item;
         }

         // step to the next index in a scrambled order, skipping those past the end
         while ((index = (index * 1543 + 3571) % 257) >= items.length) {
         }
      }

      return null;
   }

   /**
    * Sends unit to the first reachable type-4 item, else to the last available type-9 item. With
    * neither, a unit at location 0 starts action 6.
    */
   public final void assignTarget(BattleUnit unit) {
      Item[] items = this.scrollbarWidth();
      Item match = null;
      Item fallback = null;

      for (int i = 0; i < items.length; ++i) {
         Item item;
         if ((item = items[i]).getType() == 4) {
            if (unit.canReach(item)) {
               match = item;
               break;
            }
         } else if (item.getType() == 9 && item.isAvailable()) {
            fallback = item;
         }
      }

      if (match == null) {
         match = fallback;
      }

      if (match != null) {
         unit.moveTo(match);
         return;
      }

      if (unit.getLocation() == 0) {
         unit.startAction(6, (Item)null, 0, 0);
      }

   }

   /**
    * Lets units react to an event. Units at location 0, the source and the target are skipped,
    * flag 0x20000 limits it to team-owned locations, and flag 0x400000 stops after the first
    * reaction.
    */
   public final void broadcastEvent(int event, BattleUnit source, Item target) {
      Campaign controller = this.controller;
      int team = this.catalog.getPlayerTeam();
      BattleUnit[] units = this.getFriendSprites();
      int flags = controller.getActionFlags(event);
      // Event 23 sets the same flag (0, 1) that updateAutoUnits checks.
      if (event == 23) {
         controller.setFlag(0, 1);
      }

      for (BattleUnit unit : units) {
         int location;
         if ((location = unit.getLocation()) != 0 && unit != target && unit != source
               && ((flags & 0x20000) == 0 || controller.getLocationOwner(location) == team)
               && unit.react(event, source, target) && (flags & 0x400000) != 0) {
            return;
         }
      }

   }

   /**
    * True once a choice of the round is made, so its action can run at once.
    */
   private boolean isPlayerTurn() {
      return this.controller.getChoice(0) != -1;
   }

   /**
    * The settings menu of the front end, over the pause menu.
    */
   private void showOptions() {
      this.screen.setMenu(MenuScreen.OPTIONS);
   }

   /**
    * Runs a menu command. Codes come from the pause menu, the options list and build-mode action
    * menus.
    */
   private void handleKey2(int command) {
      switch (command) {
      case 42:
         this.setMenuMode(6);
         return;
      case 60:
         this.screen.setMenu(1);
         return;
      case 61:
         this.screen.setMenu(3);
         return;
      case 67:
         this.showOptions();
         return;
      case 70:
         this.screen.setMenu(20);
         return;
      case 72:
         this.screen.setMenu(20);
         return;
      case 74:
         this.screen.setMenu(20);
         return;
      case 76:
         this.setMenuMode(1);
         return;
      // Removes the last queued action; emptying the queue cancels the running one.
      case 113:
         this.clearOptionFlags();
         this.resetIdle();
         if (this.queueSize > 0) {
            --this.queueSize;
            this.blockedSprites[this.queueSize] = null;
            if (this.queueSize == 0) {
               this.activeSlot2.cancelAction();
            }
         }
         return;
      case 114:
         this.clearOptionFlags();
         this.setState(7);
         this.handleCommand(1);
         return;
      // Info tab commands are the reverse of the map in setMode(8): 116 is tab 0, 115 tab 1, then
      // 117 to 120 and 122.
      case 115:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(1);
         return;
      case 116:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(0);
         return;
      case 117:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(2);
         return;
      case 118:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(3);
         return;
      case 119:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(4);
         return;
      case 120:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(5);
         return;
      case 122:
         this.clearOptionFlags();
         this.setState(8);
         this.setMode(6);
         return;
      case 123:
         // The cheat list opens only in play and not while it is already shown.
         if (this.state == 5 && (!this.dirtyLayout || this.primaryMode != 5)) {
            this.clearOptionFlags();
            this.onShow();
            this.setMenuMode(5);
         }
         return;
      case 124:
         this.clearOptionFlags();
         this.updateRowFlags();
         return;
      case 274:
      case 275:
         this.clearOptionFlags();
         break;
      case 324:
         this.stopFollowing();
         this.handleCommand(9);
         return;
      case 325:
         this.stopFollowing();
         this.handleCommand(11);
         return;
      case 326:
         this.stopFollowing();
         // Store the item: it becomes inactive and the view records its kind and variant.
         this.activeBlock.setActive(false);
         this.catalog.storeItem(this.activeBlock.getKind(), this.activeBlock.getVariant());
         return;
      case 327:
         // With a choice made, its action runs at once on a sprite of the choice's item type;
         // otherwise fade to the pending screen with 99.
         if (this.isPlayerTurn()) {
            this.clearOptionFlags();
            int choice = this.controller.getChoice(0);
            this.dispatch(159, this.findSpriteByType(this.controller.getChoiceItemIndex(choice)), 0, 0);
            return;
         }

         this.startWalk(2, 99);
         return;
      case 328:
         this.startWalk(2, 98);
         return;
      case 329:
         this.screen.setCurrentIndex(0);
         this.startWalk(2, 97);
         return;
      default:
         break;
      }

   }

   /**
    * Keeps queue entry 0 in step with the player's running action and starts the next entry when
    * the player goes idle. Actions with flag 0x40000 are never recorded.
    */
   private void advanceQueue() {
      BattleUnit unit = this.activeSlot2;
      int[] kinds = this.queueKinds;
      Item[] targets = this.blockedSprites;
      if (this.queueSize > 0) {
         if (unit.isIdle()) {
            // Shift entries down one and clear the freed target.
            --this.queueSize;

            for (int i = 0; i < 2; ++i) {
               kinds[i] = kinds[i + 1];
               targets[i] = targets[i + 1];
               this.queueArgs[i] = this.queueArgs[i + 1];
               this.queueFlags[i] = this.queueFlags[i + 1];
            }

            targets[this.queueSize] = null;
            if (this.queueSize > 0) {
               this.dispatch(kinds[0], targets[0], this.queueArgs[0], this.queueFlags[0]);
               return;
            }
         } else if (kinds[0] != unit.getCurrentAction()) {
            int action = unit.getCurrentAction();
            if ((this.controller.getActionFlags(action) & 0x40000) == 0) {
               kinds[0] = action;
               targets[0] = unit.getCurrentTarget();
               return;
            }
         }
      } else {
         int action = unit.getCurrentAction();
         if ((this.controller.getActionFlags(action) & 0x40000) == 0) {
            kinds[0] = unit.getCurrentAction();
            targets[0] = unit.getCurrentTarget();
            this.queueSize = 1;
         }
      }

   }

   // Runs the action at once when the player's unit is idle, else queues it (a full queue replaces its last entry).
   private void queueAction(int action, Item target, int arg, int flags) {
      this.resetIdle();
      if (this.activeSlot2.isIdle()) {
         this.dispatch(action, target, arg, flags);
         return;
      }

      int slot;
      if (this.queueSize == 3) {
         slot = 2;
      } else {
         slot = this.queueSize++;
      }

      this.queueKinds[slot] = action;
      this.blockedSprites[slot] = target;
      this.queueArgs[slot] = arg;
      this.queueFlags[slot] = flags;
   }

   /**
    * Starts the action on the player and tells every other unit that target was claimed.
    */
   public final void dispatch(int action, Item target, int arg, int flags) {
      BattleUnit player;
      (player = this.activeSlot2).startAction(action, target, arg, flags);
      BattleUnit[] units = this.getFriendSprites();

      for (int i = 0; i < units.length; ++i) {
         BattleUnit unit;
         if ((unit = units[i]) != player) {
            unit.onTargetClaimed(target);
         }
      }

   }

   /**
    * Cancels target's queued entry. Entry 0 is running, so the player's action is cancelled and
    * advanceQueue then pops it.
    */
   private void cancelQueued(Item target) {
      this.resetIdle();
      if (target != null && this.queueSize > 0) {
         int index;
         if ((index = SimsCanvas.indexOf(target, this.blockedSprites)) == 0) {
            this.activeSlot2.cancelAction();
            return;
         }

         if (index > 0) {
            --this.queueSize;

            for (int i = index; i < this.queueSize; ++i) {
               this.queueKinds[i] = this.queueKinds[i + 1];
               this.blockedSprites[i] = this.blockedSprites[i + 1];
               this.queueArgs[i] = this.queueArgs[i + 1];
               this.queueFlags[i] = this.queueFlags[i + 1];
            }

            this.blockedSprites[this.queueSize] = null;
         }
      }

   }

   /**
    * Request 137 spawns a unit at a location if it is empty and a slot is free. Request 136 adds
    * 15.0 to stat 4 when the location's team has flag 0x10. An occupied location shows message 762
    * for either.
    */
   public final void handleSpawnRequest(int request, int location) {
      Campaign controller = this.controller;
      if (request == 137) {
         if (this.findUnitAt(location) != null) {
            this.setPositionReset(762, 309, 0);
            return;
         }

         if (this.findFreeKey() != -1 && controller.canSpawnAt(location)) {
            Item spawnPoint = this.findSpriteByType(4);
            ((BattleUnit)this.createSprite(1, spawnPoint.getX(), spawnPoint.getY(), spawnPoint.getVariant(), location)).setBehavior(32);
            this.setPositionReset(763, 309, 0);
            return;
         }

         this.setPositionReset(764, 309, 0);
         return;
      }

      if (request == 136) {
         if (this.findUnitAt(location) != null) {
            this.setPositionReset(762, 308, 0);
            return;
         }

         if ((controller.getTeamFlags(controller.getLocationTeam(location)) & 0x10) != 0) {
            controller.addStat(4, 983040);
         }
      }

   }

   /**
    * Opens build mode on its list.
    */
   public final void openItemList() {
      this.clearOptionFlags();
      this.setState(7);
      this.handleCommand(2);
   }

   /**
    * Opens build mode on stored items. -1 and 0 from getStorageCount show messages 775 and 774
    * instead.
    */
   public final void openStorageList() {
      this.clearOptionFlags();
      int stored;
      if ((stored = this.catalog.getStorageCount()) == -1) {
         this.setPositionReset(775, 310, 0);
         return;
      }

      if (stored == 0) {
         this.setPositionReset(774, 310, 0);
         return;
      }

      this.setState(7);
      this.handleCommand(10);
   }

   public final Campaign getController() {
      return this.controller;
   }

   private void dismissLinkMessages() {
      this.releaseTarget(639);
      this.releaseTarget(638);
   }

   /**
    * Scans the hours crossed this frame; a cell with flag 2 followed by one with flag 4 completes
    * the link once. Skipped while the player is busy or without a choice.
    */
   public final void checkLinks(int from, int to) {
      Campaign controller = this.controller;
      if (!this.activeSlot2.isBusy() && controller.getChoice(0) != -1) {
         for (int i = from; i < to; ++i) {
            int cell = controller.getCellFlags(0, i);
            int next = controller.getCellFlags(0, i + 1);
            if ((cell & 2) != 0 && (next & 4) != 0) {
               controller.completeLink();
               this.dismissLinkMessages();
               if (controller.getChoice(0) == -1) {
                  this.setPositionReset(643, 642, 2);
                  return;
               }

               this.setPositionReset(641, 640, 2);
               return;
            }
         }
      }

   }

   public final void paintBackground(Graphics graphics, int x, int y) {
      if (this.state != 19) {
         this.rightButton.paint(graphics, x, y);
      }

   }

   /**
    * Opens info page 2 for a subject in state 18.
    */
   public final void showInfo(int subject, int source) {
      this.opState = subject;
      this.opTarget = source;
      this.setState(18);
      this.showInfoPage(2);
   }

   /**
    * Asks the next idle frame to open info page 3.
    */
   public final void setInfoPending(int subject, int source) {
      this.jumpRequested = true;
      this.opState = subject;
      this.opTarget = source;
   }

   /**
    * Shows an info page, titled by the source member or text 816. Page 4 returns to play.
    */
   private void showInfoPage(int page) {
      Campaign controller = this.controller;
      this.subMode = page;
      int subject = this.opState;
      int text = -1;
      switch (page) {
      case 0:
         text = controller.getOverviewText(subject);
         break;
      case 1:
         text = controller.getDetailText(subject, this.lastRef);
         break;
      case 2:
         text = controller.getStatsText(subject);
         break;
      case 3:
         text = controller.getNotesText(subject);
         break;
      case 4:
         this.setState(5);
         break;
      default:
         break;
      }

      if (text != -1) {
         int title;
         if (this.opTarget != -1) {
            title = controller.getMemberName(this.opTarget);
         } else {
            title = 816;
         }

         this.updateLeftValue(text, title);
      }

      this.refresh();
   }

   /**
    * True during fade in, waiting and fade out, when the cutscene owns the screen.
    */
   public final boolean isModal() {
      return this.phase2 != 0 && this.phase2 != 1 && this.phase2 != 5;
   }

    /**
     * Starts cutscene actionIndex. It enters state 19 with the camera moving to the player and
     * loads the portraits the cutscene needs. value and actionArg are texts or indices, depending
     * on the cutscene.
     */
    public final void startAction(int actionIndex, int value, int actionArg) {
        ImageLoader loader = super.screen.getLoader();
        Campaign model = this.controller;
        int[] xs = numberXs;
        int[] ys = this.numberYs;
        PeopleView data = this.catalog;
        model.prepare();
        super.screen.playDefaultTone();
        this.actionIndex = actionIndex;
        setState(19);
        setPhase(1);
        int flag = 0;
        int textA = -1;
        int textB = -1;
        switch (actionIndex) {
            case 0:
                textA = value;
                flag = 524288;
                break;
            case 1:
                textA = 790;
                flag = 1048576;
                break;
            case 2:
                textA = 789;
                flag = 2097152;
                break;
            case 3:
                textA = 791;
                flag = 4194304;
                break;
            case 4:
                textA = 792;
                textB = value;
                flag = 8388608;
                break;
            case 5:
                textA = 794;
                flag = 16777216;
                break;
            case 6:
                textA = 795;
                textB = value;
                flag = 33554432;
                break;
            case 7:
                textA = 797;
                textB = value;
                flag = 33554432;
                break;
            case 8:
                textA = model.getNameText(model.getCurrentIndex());
                textB = 799;
                flag = 67108864;
                break;
            default:
                break;
        }
        // Portrait slots 13 and 14 are cleared before new ones load.
        Sprites.resetSlot(loader, 14);
        Sprites.resetSlot(loader, 13);
        if (flag == 33554432) {
            data.assignTrack(0, xs, ys);
            Sprites.setSlotNumber(loader, 7, xs, ys, 0);
            data.assignTrack(model.getAmount(amountIndex), xs, ys);
            Sprites.setSlotNumber(loader, 8, xs, ys, 0);
        } else if (flag == 1048576) {
            data.assignTrack(0, xs, ys);
            Sprites.setSlotNumber(loader, 11, xs, ys, 0);
            data.assignTrack(actionArg, xs, ys);
            // Action 1 expects actionArg to be a valid unit index, since findFriendSprite(actionArg) is
            // dereferenced here.
            Sprites.setSlotNumber(loader, 12, xs, ys, findFriendSprite(actionArg).getSlot());
        } else if (flag == 8388608) {
            data.assignTrack(0, xs, ys);
            Sprites.setSlotNumber(loader, 16, xs, ys, 0);
        } else {
            // Cutscenes without portraits only set the mode flag.
            super.screen.setModeFlag(flag);
        }
        iconIdA = textA;
        iconIdB = textB;
        this.actionArg = actionArg;
    }

    /**
     * Sets the cutscene phase and restarts its timer. Phase 1 saves the selection and aims at the
     * player; phase 5 restores it and follows up by cutscene kind.
     */
    private void setPhase(int phase) {
        this.phase2 = phase;
        actionDelay = 0;
        switch (phase) {
            case 1:
                activeItem = activeBlock;
                setSelected(activeSlot2);
                break;
            case 5: {
                setSelected(activeItem);
                activeItem = null;
                int flags = 133693440;
                if (isPhasePaused()) {
                    flags = 116916224;
                }
                super.screen.applyFlagOutputs(flags, -1);
                switch (actionIndex) {
                    case 0:
                        super.screen.setPendingScreen(1, -1);
                        break;
                    case 2:
                        setState(5);
                        break;
                    case 3:
                        // Cutscene 3 may chain into a caption cutscene. setPhase(2) skips its
                        // camera phase.
                        if (controller.isUnlocked()) {
                            sendAction(804);
                            setPhase(2);
                            break;
                        }
                        setState(5);
                        break;
                    case 5:
                        if (catalog.isComplete()) {
                            controller.triggerEvent(63);
                        }
                        setState(5);
                        break;
                    default:
                        setState(5);
                        break;
                }
                break;
            }
            default:
                break;
        }
        updateMovementFlags();
    }

    /**
     * Draws the result image with two text lines at its anchors. In phase 3 it also draws the top
     * text halfway above the image and the bottom text between image and footer.
     */
    private void drawResult(Graphics g, int imageId, CompactString line1, CompactString line2) {
        SimsCanvas s = super.screen;
        int width = s.getWidth();
        int height = s.getHeight();
        int action = this.actionIndex;
        int offsetY = 0;
        // Cutscene 0 sits a tenth of the height lower.
        if (this.actionIndex == 0) {
            offsetY = height / 10;
        }
        int cx = width >> 1;
        int cy = (height >> 1) + offsetY;
        Sprites.drawFrame(g, imageId, 0, cx, cy);
        int[] point = this.clipBox;
        if (line1 != null) {
            Sprites.getFrameBounds(point, imageId, 0, 0);
            s.drawTextAligned(line1, 1, cx + point[0], cy + 1 + point[1], 17);
        }
        if (line2 != null) {
            Sprites.getFrameBounds(point, imageId, 0, 1);
            s.drawTextAligned(line2, 1, cx + point[0], cy + 1 + point[1], 17);
        }
        if (action == 8) {
            Sprites.getFrameBounds(point, imageId, 0, 0);
            paintStatusIcon(g, cx + point[0], cy + point[1], 0, true, 0);
        } else if (action == 5) {
            int iconId = catalog.getIconId();
            Sprites.getFrameBounds(point, iconId, 0, 1);
            Sprites.drawFrame(g, iconId, 0, cx - point[0], cy - point[1]);
        }
        if (phase2 == 3) {
            if (iconIdA != -1) {
                int top = cy - (Sprites.getFrameHeight(imageId, 0) >> 1);
                int textY = top >> 1;
                if (action != 3 && action != 7) {
                    s.drawTextBox(0, iconIdA, 0, rightColumnWidth, cx, textY, 3);
                } else {
                    s.drawText(iconIdA, 0, cx, textY, 3);
                }
            }
            if (iconIdB != -1) {
                // Centred between the image's bottom edge and the footer
                int textY = height - 15 - (height - 15 - (cy + (Sprites.getFrameHeight(imageId, 0) >> 1)) >> 1);
                s.drawTextBox(0, iconIdB, 0, rightColumnWidth, cx, textY, 3);
            }
        }
    }

    /**
     * Draws two columns of images scrolling upward and swaying, alternating imageA and imageB.
     * Rows are 45 px apart and the right column is 22 px lower.
     */
    private void drawWaves(Graphics g, int imageA, int imageB) {
        SimsCanvas s = super.screen;
        int bottom = s.getHeight() - 15;
        int width = s.getWidth();
        int leftX = width / 3 >> 1;
        int rightX = width - leftX;
        int amplitude = width * 15 / 100;
        int endY = bottom + Math.max(Sprites.getFrameHeight(imageA, 0), Sprites.getFrameHeight(imageB, 0));
        // Scroll offset in 16.16 fixed point; every half cycle swaps the starting image
        int offset = -(tickOffset * 850 % 5898240);
        int image = imageA;
        // Past one row (45 px in 16.16) the offset wraps and the starting image swaps, so the
        // alternation stays continuous.
        if (offset < -2949120) {
            offset += 2949120;
            image = imageB;
        }
        // 411775 is a full turn of the sine phase, which advances 164709 per row.
        int phaseBase = tickOffset * 125 % 411775;
        int angle = phaseBase - FixedMath.div(FixedMath.mul(164709, -offset), 2949120);
        int y = offset >> 16;
        int current = image;
        while (y < endY) {
            int dx = FixedMath.mul(amplitude, FixedMath.sin(angle));
            if (current == imageB && actionIndex == 7) {
                Sprites.drawFrame(g, 90, 0, leftX + dx, y - 15);
            }
            Sprites.drawFrame(g, current, 0, leftX + dx, y);
            int dx2 = FixedMath.mul(amplitude, FixedMath.sin(angle + 82354));
            int y2 = y + 22;
            if (current == imageB && actionIndex == 7) {
                Sprites.drawFrame(g, 90, 0, rightX + dx2, y2 - 15);
            }
            Sprites.drawFrame(g, current, 0, rightX + dx2, y2);
            y += 45;
            angle += 164709;
            current = current == imageA ? imageB : imageA;
        }
    }

    public final boolean isFinished() {
        return (state == 16);
    }

    /**
     * Starts minigame mode on target: clears its 24 sprite slots and sets up by the skill level,
     * then enters state 16 at sub-phase 0. menuTimer takes 20.
     */
    public final void startStage(int mode, Item target) {
        clearMoveFlagsAll();
        controller.prepare();
        this.bestTarget = target;
        this.mode = mode;
        // buttons2 and cardPositions must hold at least 24 entries.
        for (int i = 0; i < 24; i++) {
            buttons2[i].deactivate(false);
            SimsCanvas.fillInts(cardPositions[i], -1);
        }
        int timer = 0;
        frameCount = 0;
        switch (mode) {
            case 0: {
                timer = 20;
                roundPhase = 0;
                int skill = controller.getSkillLevel(0);
                int rate = 655;
                int count = 2;
                int duration;
                // Skill 0 sets the card count, duration and growth; higher levels add cards or
                // time.
                switch (skill) {
                    case 1:
                        duration = 30000;
                        rate = 983;
                        break;
                    case 2:
                        count = 3;
                        duration = 30000;
                        break;
                    case 3:
                        count = 3;
                        duration = 30000;
                        rate = 983;
                        break;
                    case 4:
                    case 5:
                        count = 4;
                        duration = 40000;
                        break;
                    default:
                        duration = 20000;
                        break;
                }
                cardCount = count;
                progressMax = duration;
                growthRate = rate;
                gravity = 1638400;
                delayCount = 0;
                frameCount = 0;
                SimsCanvas s = super.screen;
                for (int i = 0; i < cardCount; i++) {
                    // Cards start at random levels between 25.0 and 75.0.
                    int start = s.randomRange(1638400, 4915200);
                    lifeTimers[i] = start;
                    ageValues[i] = start;
                    buttons2[cardCount + i].setSequence(609, 20);
                    cardMarks[i] = (byte) s.randomRange(0, 3);
                }
                break;
            }
            case 1: {
                timer = 20;
                SimsCanvas s = super.screen;
                roundPhase = 2;
                leftHeld = false;
                bounced = false;
                bestTarget.reset();
                int skill = controller.getSkillLevel(2);
                int chosen;
                // Skill 2 widens the range of possible items 30 to 34; level 5 rerolls results
                // below 32 once.
                switch (skill) {
                    case 1:
                        chosen = s.randomRange(30, 31);
                        break;
                    case 2:
                        chosen = s.randomRange(30, 32);
                        break;
                    case 3:
                        chosen = s.randomRange(30, 33);
                        break;
                    case 4:
                    case 5:
                        chosen = s.randomRange(30, 34);
                        if (skill == 5 && chosen < 32) {
                            chosen = s.randomRange(30, 34);
                        }
                        break;
                    default:
                        chosen = 30;
                        break;
                }
                level = chosen;
                int cs;
                int cs2;
                // Each item has its target speed and smallest step.
                switch (chosen) {
                    case 31:
                        cs = 39;
                        cs2 = 26214;
                        break;
                    case 32:
                        cs = 45;
                        cs2 = 19660;
                        break;
                    case 33:
                        cs = 52;
                        cs2 = 13107;
                        break;
                    case 34:
                        cs = 65;
                        cs2 = 13107;
                        break;
                    default:
                        cs = 32;
                        cs2 = 32768;
                        break;
                }
                cellSize = cs;
                cellDivisor = cs2;
                frameIndex = 0;
                anchorPos = 65536;
                // The target starts at a random place on the 0 to 2.0 meter.
                altProgress = super.screen.randomRange(0, 131071);
                buttonA = buttons2[0];
                buttonA.setSequence(614, 20);
                buttonB = buttons2[1];
                buttonB.setSequence(617, 20);
                computeTargets();
                break;
            }
            case 2: {
                timer = 20;
                super.screen.randomRange(0, 4);
                loadResources(49);
                roundPhase = 3;
                // Spawn count grows with gauge 3: gauge 2.0 gives scale 1.5 and 15 spawns.
                int scale = (controller.getGaugeValue(3) >> 2) + 65536;
                buttonC = buttons2[0];
                int rows = controller.getSkillLevel(3) < 3 ? 3 : 4;
                frameCount2 = rows;
                spawnsLeft = scale * 10 >> 16;
                progressMax = spawnsLeft;
                scaleFactor = 65536;
                frameRects = new short[rows][5];
                int tileWidth = Sprites.getFrameWidth(627, 0);
                int step = tileWidth / NEGO_DIR_STEPS_X[0];
                int rowHeight = step << 2;
                // Walk each path to find its end point and the x of its last turn
                for (int i = 0; i < rows; i++) {
                    byte[] directions = dataLists[i];
                    short[] rect = frameRects[i];
                    int n = directions.length;
                    int px = 0;
                    int py = i * rowHeight;
                    rect[0] = 0;
                    rect[1] = (short) py;
                    for (int j = 0; j < n; j++) {
                        byte dir = directions[j];
                        px += NEGO_DIR_STEPS_X[dir] * step;
                        py += NEGO_DIR_STEPS_Y[dir] * step;
                        // Directions 1 and 2 are the diagonal steps; the x after the last one is
                        // the turn point used by updatePathSprites.
                        if (dir == 1 || dir == 2) {
                            rect[4] = (short) px;
                        }
                    }
                    rect[2] = (short) px;
                    rect[3] = (short) py;
                }
                currentRow = 1;
                buttonC.setSequence(621, 20);
                break;
            }
            case 3: {
                timer = 20;
                SimsCanvas s = super.screen;
                roundPhase = 1;
                int skill = controller.getSkillLevel(1);
                int speed;
                int size;
                int duration;
                switch (skill) {
                    case 1:
                        speed = 32768;
                        size = 29491;
                        duration = 40000;
                        break;
                    case 2:
                        speed = 39321;
                        size = 39321;
                        duration = 40000;
                        break;
                    case 3:
                        speed = 49152;
                        size = 52428;
                        duration = 35000;
                        break;
                    case 4:
                    case 5:
                        speed = 65536;
                        size = 65536;
                        duration = 30000;
                        break;
                    default:
                        speed = 32768;
                        size = 19660;
                        duration = 45000;
                        break;
                }
                baseSpeed = speed;
                halfSize = size;
                progressMax = duration;
                buttonD = buttons2[1];
                buttonD.setSequence(602, 20);
                int cellWidth = Sprites.getFrameWidth(600, 0);
                int areaWidth = cellWidth * 4;
                int areaHeight = cellWidth * 4;
                int markWidth = Sprites.getFrameWidth(603, 0);
                int markHeight = Sprites.getFrameHeight(603, 0);
                int minX = markWidth;
                int minY = markHeight;
                int maxX = areaWidth - markWidth;
                int maxY = areaHeight - markHeight;
                // Five marks are placed at random, a mark's size away from the board edges.
                for (int i = 0; i < 5; i++) {
                    int[] p = cardPositions[i + 2];
                    p[0] = s.randomRange(minX, maxX);
                    p[1] = s.randomRange(minY, maxY);
                    p[2] = 0;
                }
                clearMoveFlags();
                // The aim starts in the centre (4.0 of 8.0).
                panX = 262144;
                panY = 262144;
                focusIndex = -1;
                swayTimerX = FixedMath.mul(1966, baseSpeed);
                swayTimerY = FixedMath.mul(1638, baseSpeed);
                endX = 0;
                endY = 0;
                frameCount = 0;
                break;
            }
            default:
                break;
        }
        menuTimer = timer;
        setState(16);
        setSubPhase(0);
    }

    /**
     * Enters a minigame sub-phase. 2 is success, 3 failure and 4 quit; those end the game with
     * messages and events.
     */
    private void setSubPhase(int subPhase) {
        PeopleView data = this.catalog;
        Campaign model = this.controller;
        this.pageMode = subPhase;
        boolean finished = false;
        switch (subPhase) {
            case 0: {
                if (mode == 1) {
                    int tileX = this.activeSlot2.getCol();
                    int tileY = this.activeSlot2.getRow();
                    int tx = PeopleView.toPixelX(tileX);
                    int ty = PeopleView.toPixelY(tileY);
                    // Mode 1 puts the cursor 50 px right of the player for target kind 5, and 10
                    // px left otherwise.
                    if (bestTarget.getKind() == 5) {
                        tx += 50;
                    } else {
                        tx -= 10;
                    }
                    activeBlock = null;
                    targetX = tx << 16;
                    cursorX = targetX;
                    targetY = ty << 16;
                    cursorY = targetY;
                    break;
                }
                setSelected(this.activeSlot2);
                break;
            }
            case 1:
                switch (mode) {
                    case 0:
                        onKeyPressed((byte) 2);
                        break;
                    case 1:
                        onKeyPressed((byte) 3);
                        break;
                    case 2:
                        onKeyPressed((byte) 4);
                        break;
                    case 3:
                        onKeyPressed((byte) 5);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                setSelected(bestTarget);
                // Success: back to play, the game's skill rises, and events are fired by mode.
                setState(5);
                upgradeStat(roundPhase);
                switch (mode) {
                    case 0: {
                        model.triggerEvent(28);
                        int picked;
                        if ((picked = model.getSelection()) == 0) {
                            model.triggerEvent(29);
                            break;
                        }
                        if (picked == 9) {
                            model.triggerEvent(31);
                            break;
                        }
                        if (picked == 6) {
                            model.triggerEvent(30);
                        }
                        break;
                    }
                    case 1:
                        bestTarget.release();
                        model.triggerEvent(22);
                        if (level == 32) {
                            model.triggerEvent(23);
                        } else if (level == 33) {
                            model.triggerEvent(24);
                        } else if (level == 30) {
                            model.triggerEvent(25);
                        }
                        model.addStock(level, 1);
                        setSlot(level, 1, 335, 716);
                        break;
                    case 2:
                        model.triggerEvent(26);
                        bestTarget.deactivate();
                        break;
                    case 3:
                        bestTarget.stopAnim();
                        break;
                    default:
                        break;
                }
                finished = true;
                break;
            case 3: {
                if (mode == 1) {
                    bestTarget.release();
                }
                setSelected(bestTarget);
                // Failure at mode 2 below level 5 shows a caption cutscene instead of the message.
                if (mode == 2 && this.controller.getLevel() < 5) {
                    sendAction(805);
                    break;
                }
                this.activeSlot2.cancelAction();
                this.activeSlot2.startAction(8, null, 0, 0);
                setPositionReset(755, 754, 0);
                finished = true;
                break;
            }
            case 4: {
                if (mode == 1) {
                    bestTarget.release();
                }
                menuTimer = 0;
                setSelected(bestTarget);
                this.activeSlot2.cancelAction();
                setPositionReset(756, 754, 0);
                finished = true;
                break;
            }
            // Cases 5 and 9 start the same animation; any other value, 6 included, changes nothing
            // but pageMode.
            case 5:
                actionDelay = 0;
                buttons2[0].setSequence(631, 4);
                break;
            case 7: {
                BattleUnit unit = this.activeSlot2;
                unit.setFlag(128);
                unit.setAnimation(22);
                break;
            }
            case 8: {
                BattleUnit unit = this.activeSlot2;
                unit.setFlag(128);
                unit.setAnimation(isFullScale() ? 26 : 23);
                break;
            }
            case 9:
                actionDelay = 0;
                buttons2[0].setSequence(631, 4);
                break;
            default:
                break;
        }
        if (finished) {
            switch (mode) {
                case 0:
                    model.triggerEvent(1);
                    return;
                case 1:
                    model.triggerEvent(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Raises a skill and reports it. Reaching level 5 starts cutscene 4; other changes show
     * message 758, no change shows 757, and a skill already at 5 shows nothing.
     */
    public final void upgradeStat(int stat) {
        Campaign controller;
        int oldLevel = (controller = this.controller).getSkillLevel(stat);
        controller.raiseStat(stat);
        int newLevel = controller.getSkillLevel(stat);
        int messageId = 757;
        if (oldLevel != newLevel) {
            messageId = newLevel == 5 ? 759 : 758;
            switch (stat) {
                case 0:
                    controller.triggerEvent(7);
                    if (newLevel == 5) {
                        controller.triggerEvent(73);
                    }
                    break;
                case 1:
                    controller.triggerEvent(9);
                    if (newLevel == 5) {
                        controller.triggerEvent(74);
                    }
                    break;
                case 2:
                    controller.triggerEvent(8);
                    if (newLevel == 5) {
                        controller.triggerEvent(71);
                    }
                    break;
                case 3:
                    controller.triggerEvent(10);
                    if (newLevel == 5) {
                        controller.triggerEvent(72);
                    }
                    break;
                default:
                    break;
            }
        }
        if (oldLevel != newLevel && newLevel == 5) {
            super.screen.setRegister(-11, 793, controller.getGaugeName(stat));
            startAction(4, -11, stat);
            return;
        }
        if (oldLevel != 5) {
            setPositionReset(messageId, controller.getGaugeName(stat), 0);
        }
    }

    /**
     * Draws the minigame's top and bottom bars, stores the area between them, and fills the
     * progress bar by frameCount over progressMax.
     */
    private void paintTopBar(Graphics graphics) {
        Displayable screen = super.screen;
        int barHeight = 34;

        Sprites.drawFrame(graphics, 566, 0, 0, barHeight);

        int h03Height = Sprites.getFrameHeight(584, 0);
        int h03Y = screen.getHeight() - 15 - barHeight - h03Height;
        Sprites.drawFrame(graphics, 567, 0, 0, h03Y);

        this.areaTop = barHeight;
        this.areaBottom = h03Y;

        paintScrollBar(graphics);

        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();

        int centerX = screen.getWidth() >> 1;
        int barY = 17 - Sprites.getFrameHeight(631, 0);

        int clipWidth = screen.getWidth() - 40;
        int clipX = centerX - (clipWidth >> 1);

        graphics.setClip(clipX, oldClipY, clipWidth, oldClipHeight);
        Sprites.drawFrame(graphics, 630, 0, clipX, barY);

        // Only the filled share of the bar is drawn
        graphics.setClip(clipX, oldClipY, frameCount * clipWidth / progressMax, oldClipHeight);
        if (pageMode == 5) {
            buttons2[0].paint(graphics, clipX, barY);
        } else {
            Sprites.drawFrame(graphics, 631, 0, clipX, barY);
        }

        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Starts animId on the first idle slot of buttons2 and returns the slot, or -1 when all 24
     * play.
     */
    private int spawnSprite(int animId, int x, int y, int facing) {
        int slot = -1;
        for (int i = 0; i < 24; i++) {
            if (!buttons2[i].isPlaying()) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            buttons2[slot].setSequence(animId, facing);
            cardPositions[slot][0] = x;
            cardPositions[slot][1] = y;
            cardPositions[slot][2] = -1;
        }
        return slot;
    }

    private void drawSprites(Graphics graphics, int startIdx, int originX, int originY) {
        for (int i = startIdx; i < 24; i++) {
            SequencePlayer player;
            if ((player = buttons2[i]).isPlaying()) {
                int[] card = cardPositions[i];
                player.paint(graphics, card[0] + originX, card[1] + originY);
            }
        }
    }

    private void updateSprites(int delta, int startIdx) {
        for (int i = startIdx; i < 24; i++) {
            buttons2[i].advance(delta);
        }
    }

    /**
     * Tiles resId over the area, clipped to it, then restores the old clip.
     */
    private static void fillTiled(Graphics gfx, int areaX, int areaY, int areaW, int areaH, int resId) {

        int origClipX = gfx.getClipX();
        int origClipY = gfx.getClipY();
        int origClipW = gfx.getClipWidth();
        int origClipH = gfx.getClipHeight();
        gfx.setClip(areaX, areaY, areaW, areaH);
        int tileW = Sprites.getFrameWidth(resId, 0);
        int tileH = Sprites.getFrameHeight(resId, 0);
        for (int tileY = 0; tileY < areaH; tileY += tileH) {
            for (int tileX = 0; tileX < areaW; tileX += tileW) {
                Sprites.drawFrame(gfx, resId, 0, areaX + tileX, areaY + tileY);

            }
        }
        gfx.setClip(origClipX, origClipY, origClipW, origClipH);

    }

    /**
     * Card game tick: cards grow, animate and throw sparks; surviving past the duration wins, and
     * a card leaving its range fails.
     */
    private void advanceProgress(int dt) {
        updateSprites(dt, cardCount);
        if (pageMode == 5) {
            buttons2[0].advance(dt);
            if (actionDelay > 3200) {
                setSubPhase(2);
            }
            return;
        }
        if (pageMode == 6) {
            if (!buttons2[activeSlot].isPlaying()) {
                setSubPhase(3);
            }
            return;
        }
        frameCount += dt;
        if (frameCount > progressMax) {
            setSubPhase(5);
            return;
        }

        int centerX = 0 + (viewWidth >> 1);

        int dx = Sprites.getFrameWidth(607, 0);
        int dy = Sprites.getFrameHeight(608, 0);
        // Centres cardCount cards dx apart. With viewWidth 240, dx 40 and 3 cards, startX is 120 - 60 +
        // 20 = 80, giving centres 80, 120, 160.
        int startX = centerX - (dx * cardCount >> 1) + (dx >> 1);
        // Since + binds tighter than >>, this is (areaTop + areaBottom + dy) / 2. For
        // example, 34 + 200 + 20 gives 127.
        int startY = areaTop + areaBottom + dy >> 1;

        int[] offset = this.coords;
        int offX = startX;
        for (int cardIdx = 0; cardIdx < cardCount; cardIdx++) {
            int cardAge;
            if ((cardAge = lifeTimers[cardIdx]) > 0) {
                cardAge += dt * growthRate;
                lifeTimers[cardIdx] = cardAge;
            }

            // Cards animate 29 below 25.0, 30 below 75.0 and 31 above, with crowns 610 or 611.
            if (cardAge <= 6553600) {
                int animId = 31;
                int crownAnim = 611;
                if (cardAge < 1638400) {
                    animId = 29;
                } else if (cardAge < 4915200) {
                    animId = 30;
                    crownAnim = 610;
                }

                SequencePlayer selectedPlayer;
                (selectedPlayer = buttons2[cardIdx]).setSequence(animId, 4);
                if (selectedPlayer.advance(dt) && selectedPlayer.hitTest(offset, 0)) {
                    spawnSprite(42, offX + offset[0], startY + offset[1], 16);
                }

                SequencePlayer sigilPlayer = buttons2[cardCount + cardIdx];
                sigilPlayer.setSequence(crownAnim, 4);
            }

            ageValues[cardIdx] = MenuBase.approach(ageValues[cardIdx], cardAge, dt, 8);
            // A card past 100.0, or whose eased level dropped below 1.0, fails with an effect on
            // that card.
            if (cardAge > 6553600 || ageValues[cardIdx] < 65536) {
                Sprites.getFrameBounds(offset, 608, 0, 0);
                activeSlot = spawnSprite(606, offX + offset[0], startY + offset[1], 16);
                super.screen.playDefaultTone();
                setSubPhase(6);
            }

            offX += dx;
        }
    }

    private boolean isFullScale() {
        if (frameIndex == 65536) {
            return true;
        }
        return false;
    }

    /**
     * The fishing meter moves and takes confirm only while the game is in play (sub-phase 1).
     */
    private boolean isMeterActive() {
        return this.pageMode == 1;
    }

    /**
     * Aligned means the marker is within 26214 (0.4 of the 2.0 meter) of the target.
     */
    private boolean isAligned() {
        int distance;
        if ((distance = Math.abs(anchorPos - altProgress)) < 26214) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the target's next leg from its current place. The step size ranges from cellDivisor to
     * the distance to the farther end, so one direction always fits.
     */
    private void computeTargets() {
        int refPos;
        int extreme = Math.max(refPos = this.altProgress, 131072 - refPos);
        int step = super.screen.randomRange(cellDivisor, extreme);
        // A forward step that would pass 2.0 always flips. Otherwise there is a 50% flip chance,
        // and only when stepping back stays at or above 0. Example: altProgress 98304 with step 49152
        // gives endPos 49152.
        boolean needFlip = refPos > 131072 - step ? true
                : refPos >= step && super.screen.randomPercent() < 50;

        startPos = refPos;
        endPos = refPos + (needFlip ? -step : step);
    }

    /**
     * Reads four direction lists (a count byte, then that many bytes) and four lookup bytes. A
     * read failure leaves both null.
     */
    private void loadResources(int resId) {

        DataInputStream dis = new DataInputStream(super.screen.getLoader().openStream(49));

        try {
            byte[][] groups = new byte[4][];
            for (int i = 0; i < 4; i++) {
                byte count;
                byte[] group = new byte[count = dis.readByte()];
                for (int j = 0; j < count; j++) {
                    group[j] = dis.readByte();
                }
                groups[i] = group;
            }
            dataLists = groups;
            if (this.lookupBytes == null) {
                this.lookupBytes = new byte[4];
            }
            byte[] lookup = this.lookupBytes;
            for (int i = 0; i < 4; i++) {
                lookup[i] = dis.readByte();
            }
        } catch (IOException ex) {
            dataLists = null;
            this.lookupBytes = null;
        }
    }

    /**
     * Path game tick: the cursor moves, sprites walk their paths and cancel out in pairs, spawns
     * are timed, and the game ends won or lost.
     */
    private void updatePathSprites(int dt) {

        switch (pageMode) {
            case 1: {

                buttonC.advance(dt);
                int speedBonus = controller.getGaugeValue(3) / 5;
                // When the confirm animation ends, a sprite is sent from the end of the path
                // mapped to the cursor's band.
                if (!buttonC.isPlaying()) {
                    buttonC.setSequence(621, 20);
                    // scaleFactor is split into frameCount2 equal bands, and the min keeps 131072 in
                    // the last band. With 4 paths the band is 32768, so 100000 maps to 3.
                    int band = 131072 / frameCount2;
                    int idx = Math.min(scaleFactor / band, frameCount2 - 1);
                    placeFrame(SimsCanvas.indexOfByte(idx, lookupBytes), true);
                }

                updateSprites(dt, 1);
                if (buttonC.isLooping()) {
                    // Up and down move the cursor 65 per millisecond, clamped to 0 to 2.0.
                    int speed = (altDown ? 65 : 0) + (canSkip ? -65 : 0);
                    int newScale;
                    if ((newScale = scaleFactor + dt * speed) < 0) {
                        newScale = 0;
                    } else if (newScale > 131072) {
                        newScale = 131072;
                    }
                    scaleFactor = newScale;
                }

                boolean anyActive = false;
                for (int cardIdx = 1; cardIdx < 24; ++cardIdx) {
                    SequencePlayer selectedPlayer;
                    if ((selectedPlayer = buttons2[cardIdx]).isPlaying()) {
                        anyActive = true;
                        int[] card;
                        int packed;
                        if ((packed = (card = cardPositions[cardIdx])[2]) != -1) {
                            // Bit 16 marks a path walked from its end back to its start
                            boolean dir = (packed & 0x10000) != 0;
                            int frameIndex = packed & 0xffff;
                            short[] path = frameRects[frameIndex];
                            int fromX;
                            int fromY;
                            int toX;
                            int toY;
                            if (dir) {
                                fromX = path[2] << 16;
                                fromY = path[3] << 16;
                                toX = path[0] << 16;
                                toY = path[1] << 16;
                            } else {
                                fromX = path[0] << 16;
                                fromY = path[1] << 16;
                                toX = path[2] << 16;
                                toY = path[3] << 16;
                            }

                            int breakX = path[4] << 16;
                            int x = card[0];
                            int y = card[1];

                            int dx;
                            int dy;
                            // Sprites move horizontally until their x reaches the turn point, then
                            // vertically.
                            if (x == breakX) {
                                dx = 0;
                                dy = FixedMath.sign(toY - fromY);
                            } else {
                                dx = FixedMath.sign(toX - fromX);
                                dy = 0;
                            }

                            // Speed is 1310 per millisecond, raised by half the gauge bonus.
                            int delta = FixedMath.mul(dt * 1310, (speedBonus >> 1) + 65536);

                            int tx = x + dx * delta;
                            int ty = y + dy * delta;

                            // Crossing the turn point stops on it; reaching the far end
                            // horizontally is an escape and fails.
                            if (dx > 0 && x < breakX && tx > breakX || dx < 0 && x > breakX && tx < breakX) {
                                tx = breakX;
                            } else {
                                if (dx > 0 && x < toX && tx >= toX || dx < 0 && x > toX && tx <= toX) {
                                    selectedPlayer.deactivate(false);
                                    super.screen.playDefaultTone();
                                    setSubPhase(3);
                                    return;
                                }
                                // Reaching the vertical end steps x off the turn point so
                                // horizontal motion resumes.
                                if (dy > 0 && y < toY && ty >= toY || dy < 0 && y > toY && ty <= toY) {
                                    ty = toY;
                                    tx = breakX + FixedMath.sign(toX - fromX);
                                }
                            }

                            for (int otherIdx = 1; otherIdx < 24; ++otherIdx) {
                                SequencePlayer otherSp = buttons2[otherIdx];
                                int[] otherCard;
                                // Two sprites on the same path within 3 px (Manhattan) cancel. One
                                // plays 626 and stops moving, and the other is removed.
                                if (otherIdx != cardIdx && otherSp.isPlaying()
                                        && ((otherCard = cardPositions[otherIdx])[2] & 0xffff) == frameIndex
                                        && Math.abs(otherCard[0] - tx) + Math.abs(otherCard[1] - ty) < 196608) {
                                    selectedPlayer.setSequence(626, 16);
                                    card[2] = -1;
                                    otherSp.deactivate(false);
                                    otherCard[2] = -1;
                                }
                            }

                            card[0] = tx;
                            card[1] = ty;
                        }
                    }
                }

                if (this.spawnsLeft > 0) {
                    this.currentRow -= dt;
                    if (this.currentRow <= 0) {
                        this.placeFrame(super.screen.randomRange(0, this.frameCount2 - 1), false);
                        --this.spawnsLeft;
                        ++this.frameCount;
                        // Next spawn in 1000 ms plus a random part up to 5000 ms, shrunk by half
                        // the bonus.
                        this.currentRow = 1000 + super.screen.randomRange(0, 5000 * (65536 - (speedBonus >> 1)) >> 16);
                        return;
                    }
                    break;
                }
                // With all spawns used, the game is won when no sprites remain.
                if (!anyActive) {
                    this.setSubPhase(2);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts a sprite at a path's start (623) or end (625), storing the path index and bit 16 for
     * the end.
     */
    private void placeFrame(int frameIndex, boolean fromEdge) {
        short[] path = this.frameRects[frameIndex];

        short fromX;
        short fromY;
        int animId;
        if (fromEdge) {
            fromX = path[2];
            fromY = path[3];
            animId = 625;
        } else {
            fromX = path[0];
            fromY = path[1];
            animId = 623;
        }

        int slot;
        if ((slot = this.spawnSprite(animId, fromX << 16, fromY << 16, 20)) != -1) {
            this.cardPositions[slot][2] = frameIndex | (fromEdge ? 65536 : 0);
        }
    }

    /**
     * Aim game tick: confirm advances the mark under the aim, the aim moves and sways, and the
     * game ends when all marks are done or time runs out.
     */
    private void updatePanning(int delta) {

        switch (pageMode) {
            case 1: {
                this.updateSprites(delta, 2);
                this.buttonD.advance(delta);
                if (!this.buttonD.isPlaying()) {
                    this.buttonD.setSequence(602, 20);
                    int focus = this.focusIndex;
                    // Each finished confirm steps the focused mark's frame. Past the last frame it
                    // is done (-1) and plays 604.
                    if (focus != -1) {
                        int[] selectedCard;
                        int frame = (selectedCard = this.cardPositions[focus])[2];
                        frame++;
                        if (frame >= Sprites.getFrameCount(603)) {
                            frame = -1;
                            this.buttons2[focus].setSequence(604, 16);
                        }
                        selectedCard[2] = frame;
                    }
                }

                if (this.buttonD.getSequence() != 601) {
                    // The aim moves 229 per millisecond per held axis, clamped to 0 to 8.0.
                    int dx = delta * ((this.bounced ? 229 : 0) + (this.leftHeld ? -229 : 0));
                    int dy = delta * ((this.altDown ? 229 : 0) + (this.canSkip ? -229 : 0));

                    this.panX = Math.max(0, Math.min(524288, this.panX + dx));
                    this.panY = Math.max(0, Math.min(524288, this.panY + dy));
                    this.swayTimerX += delta;
                    this.swayTimerY += delta;
                    int targetX = FixedMath.mul(this.baseSpeed, 1966);
                    int targetY = FixedMath.mul(this.baseSpeed, 1638);
                    if (this.swayTimerX > targetX) {
                        this.swayTimerX = 0;
                    }

                    // Each axis eases from 0 up to halfSize in the first half of its period and
                    // back down in the second, then is centred on zero.
                    if (this.swayTimerX > targetX >> 1) {
                        this.endX = this.halfSize - FixedMath.mul(FixedMath.smoothStep(targetX >> 1, targetX, this.swayTimerX), this.halfSize);
                    } else {
                        this.endX = FixedMath.mul(FixedMath.smoothStep(0, targetX >> 1, this.swayTimerX), this.halfSize);
                    }

                    this.endX -= this.halfSize >> 1;
                    if (this.swayTimerY > targetY) {
                        this.swayTimerY = 0;
                    }

                    if (this.swayTimerY > targetY >> 1) {
                        this.endY = this.halfSize - FixedMath.mul(FixedMath.smoothStep(targetY >> 1, targetY, this.swayTimerY), this.halfSize);
                    } else {
                        this.endY = FixedMath.mul(FixedMath.smoothStep(0, targetY >> 1, this.swayTimerY), this.halfSize);
                    }

                    this.endY -= this.halfSize >> 1;
                }

                int cellSize = Sprites.getFrameWidth(600, 0) * 4;
                int viewX = this.panX + this.endX >> 3;
                int viewY = this.panY + this.endY >> 3;
                int targetCellX = FixedMath.mul(viewX, cellSize);
                int targetCellY = FixedMath.mul(viewY, cellSize);
                boolean noCards = true;
                int bestIdx = -1;
                int bestDist2 = -1;
                for (int cardIdx = 2; cardIdx < 24; ++cardIdx) {
                    int[] card;
                    if ((card = this.cardPositions[cardIdx])[2] != -1) {
                        noCards = false;
                        int cx = card[0] - targetCellX;
                        int cy = card[1] - targetCellY;
                        int d2 = cx * cx + cy * cy;
                        if (bestIdx == -1 || d2 < bestDist2) {
                            bestIdx = cardIdx;
                            bestDist2 = d2;
                        }
                    }
                }

                // Only a mark within 15 px of the aim can be focused.
                if (bestDist2 > 225) {
                    bestIdx = -1;
                }

                this.focusIndex = bestIdx;
                if (noCards) {
                    this.setSubPhase(9);
                    return;
                }
                this.frameCount += delta;
                if (this.frameCount > this.progressMax) {
                    super.screen.playDefaultTone();
                    this.setSubPhase(9);
                    return;
                }

                break;
            }
            case 9:
                this.updateSprites(delta, 2);
                this.buttons2[0].advance(delta);
                // After 3200 ms of the end animation, success if time was left, else failure.
                if (this.actionDelay > 3200) {
                    if (this.frameCount <= this.progressMax) {
                        this.setSubPhase(2);
                        return;
                    }
                    this.setSubPhase(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the trade for an inventory item at quantity 0. Item 114 needs the model unlocked.
     */
    public final void handleKey(Item inventoryItem) {
        int itemId;
        if ((itemId = inventoryItem.getId()) == 114 && !this.controller.isUnlocked()) {
            setPositionReset(785, 784, 0);
            return;
        }
        this.buyItem = itemId;
        this.buyQuantity = 0;
        setState(17);
        setSubState(0);
    }

    /**
     * Switches the trade page. Page 0 fills the recipe list from its first entry.
     */
    private void setSubState(int mode) {
        this.buyMode = mode;
        switch (mode) {
            case 0:
                setItems(this.catalog.getRecipeSize(this.buyItem), 18, 0);
                break;
            case 1:
                setState(5);
                break;
            default:
                break;
        }

        updateMovementFlags();
    }

    /**
     * Clamps the requested quantity for the selected entry. Buying is capped by free room, money
     * and the maximum, and selling by the owned count. For example, a maximum of 10 with 3 owned,
     * 100 money and a price of 30 caps buying at 3.
     */
    private void applyScroll(int delta) {
        Campaign model = this.controller;
        PeopleView data;
        int itemIndex = (data = this.catalog).getRecipeEntry(this.buyItem, this.getSelected());
        int gold = model.getMoney();
        int buyPrice = data.getBuyPrice(itemIndex);
        int sellPrice = data.getSellPrice(itemIndex);
        int maxQty;
        if (buyPrice <= 0) {
            maxQty = 0;
        } else {
            maxQty = Math.min(Math.min(data.getMaxCount(itemIndex) - model.getOwnedCount(itemIndex), gold / buyPrice), data.getMaxCount(itemIndex));
        }

        int minQty;
        if (sellPrice <= 0) {
            minQty = 0;
        } else {
            minQty = -model.getOwnedCount(itemIndex);
        }

        this.buyQuantity = FixedMath.clamp(delta, minQty, maxQty);
        updateMovementFlags();
    }
}
