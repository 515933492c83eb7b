/*
 * Holds the persistent settings, two five-entry high-score tables, a cache of menu resource trees,
 * the sound slots, the particle system and the current GemModel. The constructor builds the menus
 * and makes sure the three records exist. It restores the settings record when its device id and
 * version match, and finishes by dispatching command -1. handleCommand is the dispatcher: most
 * commands either change state directly or create one screen, which is attached at the end, after
 * waitForIdle has let the previous screen go where the case calls it. Settings and score changes
 * set saveDirty, and saveState writes the record when onShow finds that flag set.
 */
package app.game.screen;

import app.core.CString;
import app.core.CStrings;
import app.core.Coder;
import app.core.Container;
import app.core.Focus;
import app.core.GameState;
import app.core.Game;
import app.core.Animation;
import app.core.AudioEngine;
import app.core.LayoutListener;
import app.core.ObjectReader;
import app.core.ObjectSlot;
import app.core.RecordStoreUtil;
import app.core.RectPainter;
import app.core.Rect;
import app.core.RecordStorage;
import app.core.ResourceHolder;
import app.core.ByteStream;
import app.core.Sprite;
import app.core.SoundManager;
import app.core.Vibrator;
import app.core.Widget;
import app.core.Widget2;
import app.core.MathUtil;
import shell.BaseScreen;

public final class GameScreen2 extends GameState {
    /**
     * Version byte written after the device id; on load, a record with any other value is rejected
     * and the defaults are written again.
     */
    private static final byte SAVE_VERSION = 102;
    private static final int CHANNEL_COUNT = 2;
    /**
     * Size of slots, the per-index sound resources used by tryPlaceTile; indexes the constructor
     * never assigns stay null and play nothing.
     */
    private static final int TILE_COUNT = 30;

    private ResourceHolder[] slots;
    private ObjectSlot sound;
    /**
     * While set, tryPlaceTile plays nothing until 20000 units of the root container's time have
     * passed since hintStartTime.
     */
    private boolean hintActive;
    private int hintStartTime;
    private boolean soundOn;
    private boolean vibrateOn;
    private boolean[] channelFlags;
    private boolean firstRun;
    /**
     * Set when settings or scores change; saveState writes record 0 only while it is true, then
     * clears it.
     */
    private boolean saveDirty;
    /**
     * Stored through setActive; when true, onShow calls saveProgress.
     */
    private boolean pausedFlag;
    /**
     * Starts at -1; a new game stores its save slot (1 or 2) here, and it is kept as the last byte
     * of record 0.
     */
    private int difficulty;
    private int selectedRank;
    private boolean defaultScores;
    private CString[] scoreNames;
    private RecordStorage menuFactory;
    /**
     * Indexed by menu id 0 to 24; getMenu fills an entry and releaseMenu empties it.
     */
    private ObjectReader[] menuCache;
    private MenuController highScores;
    private ScoreCounter saveTable;
    private EffectSystem grid;
    private GemModel currentGame;
    private boolean tickFlag;
    private boolean interactive;
    private Container playerBoard;
    private Container opponentBoard;
    /**
     * Offset still to be applied to the player board; update feeds it in at no more than 50 per
     * call.
     */
    private int bonusPoints;
    private boolean helpShown;
    public int tickCount;
    /**
     * Two tables of five scores, entries 0-4 for table 1 and 5-9 for table 2, each kept highest
     * first; scoreNames uses the same indexes.
     */
    private int[] scoreValues;

    public GameScreen2() {
        this.slots = new ResourceHolder[TILE_COUNT];
        this.channelFlags = new boolean[2];
        this.scoreValues = new int[10];
        this.scoreNames = new CString[10];
        for (int i = 0; i < this.scoreNames.length; i++) {
            this.scoreNames[i] = new CString();
        }
        this.menuCache = new ObjectReader[25];

        this.soundOn = true;
        this.vibrateOn = true;
        this.firstRun = true;
        this.difficulty = -1;
        this.selectedRank = -1;
        this.defaultScores = true;
        this.menuFactory = new RecordStorage(new CString().concatNew(
                CStrings.fromString("Bejeweled")));
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            this.channelFlags[i] = true;
        }
        this.playerBoard = new Container();
        this.opponentBoard = new Container();

        GameState.menuOf().addChild(this);

        getMenu((byte) 2, false);
        // Defaults are set before any restore, so the tables hold scores even when no record is
        // read.
        loadDefaultScores();

        this.grid = new EffectSystem();
        EffectSystem particleController = this.grid;
        // Game.context.state is expected to already be this instance, so menu 4 comes from this
        // object's cache.
        ObjectReader menu = ((GameScreen2) Game.context.state).getMenu((byte) 4, false);
        // The particle system's two sprites come from slots 0 and 1 of menu 4.
        for (int i = 0; i < 2; i++) {
            particleController.sprites[i] = (Animation) menu.getSlot(i);
        }
        GameState.menuOf().addChild(particleController);

        // If any of the three records is missing, saveDefaults writes them all and firstRun is
        // cleared, so the restore below is skipped.
        boolean saveExists = true;
        for (int i = 0; i < 3; i++) {
            CString saveName = loadSaveFile((byte) i);
            if (!RecordStoreUtil.exists(saveName)) {
                saveExists = false;
                break;
            }
        }
        if (!saveExists) {
            saveDefaults();
            this.firstRun = false;
        }

        MathUtil.seed((int) System.currentTimeMillis());
        Vibrator vibrator = Vibrator.getInstance();
        // The vibrator is always enabled here; vibrateOn is the setting that decides whether
        // onGameOver actually vibrates.
        if (!vibrator.enabled) {
            vibrator.enabled = true;
        }
        if (this.firstRun) {
            boolean restored = false;
            ByteStream save = new ByteStream(loadSaveFile((byte) 0), (byte) 0);
            // The stored int must equal the device id parsed as an int, or -1 when the id is
            // "NULL", and the next byte must equal SAVE_VERSION before any other field is read.
            // For example, a record carrying version 101 fails the second check and is replaced by
            // defaults.
            if (save.valid) {
                if (!GameState.deviceId().contentEquals(CStrings.fromString("NULL"))) {
                    restored = save.getInt() == GameState.deviceId().parseInt();
                } else {
                    restored = save.getInt() == -1;
                }
                restored = restored && save.getByte() == SAVE_VERSION;
                if (restored) {
                    this.soundOn = save.getByte() == 1;
                    this.vibrateOn = save.getByte() == 1;

                    for (int i = 0; i < CHANNEL_COUNT; i++) {
                        this.channelFlags[i] = save.getByte() == 1;
                    }

                    // Each name is read as a short length followed by that many bytes, then a zero
                    // byte is added to end it, so a length of 0 gives just the terminator; this
                    // relies on writeTo in saveState producing the same layout.
                    for (int i = 0; i < 10; i++) {
                        this.scoreValues[i] = save.getInt();
                        CString name = this.scoreNames[i];
                        short length = save.getShort();
                        byte[] buffer = new byte[length + 1];
                        if (length != 0) {
                            save.readBytes(buffer, length);
                        }
                        buffer[length] = 0;
                        name.append(new CString(buffer));
                    }

                    this.defaultScores = save.getByte() == 1;
                    this.difficulty = save.getByte();
                }
            }
            // reset runs whether or not the restore succeeded, and before saveDefaults opens the
            // same record again.
            save.reset();
            if (!restored) {
                saveDefaults();
            }
        }

        this.sound = AudioEngine.getInstance().players[0];
        // Every slot is cleared first, so indexes without a resource stay null and tryPlaceTile
        // returns false for them.
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = null;
        }
        // Slot 1 comes from menu 23 and the rest from menu 22; slot 1 is also the index that
        // starts the hint window in tryPlaceTile.
        this.slots[1] = (ResourceHolder) getMenu((byte) 23, false).getSlot(0);
        ObjectReader slotGroup = getMenu((byte) 22, false);
        this.slots[0] = (ResourceHolder) slotGroup.getSlot(1);
        this.slots[2] = (ResourceHolder) slotGroup.getSlot(0);
        this.slots[4] = (ResourceHolder) slotGroup.getSlot(8);
        this.slots[6] = (ResourceHolder) slotGroup.getSlot(1);
        this.slots[7] = (ResourceHolder) slotGroup.getSlot(2);
        this.slots[8] = (ResourceHolder) slotGroup.getSlot(3);
        this.slots[9] = (ResourceHolder) slotGroup.getSlot(4);
        this.slots[10] = (ResourceHolder) slotGroup.getSlot(5);
        this.slots[12] = (ResourceHolder) slotGroup.getSlot(6);
        this.slots[25] = (ResourceHolder) slotGroup.getSlot(10);
        this.slots[26] = (ResourceHolder) slotGroup.getSlot(10);
        this.slots[27] = (ResourceHolder) slotGroup.getSlot(9);
        this.slots[28] = (ResourceHolder) slotGroup.getSlot(7);

        // Command -1 clears soundOn and pushes the first setup screen, so soundOn is false after
        // construction whatever the record held.
        handleCommand(-1);
        this.saveTable = new ScoreCounter();
    }

    public static GameScreen2 getInstance() {
        // Casts the game context's current state; if that state is another GameState type, the
        // cast throws ClassCastException.
        return (GameScreen2) Game.context.state;
    }

    /**
     * Clears the pending bonus offset, then forwards to the attached screen's onShow, if there is
     * one.
     */
    public final void onHide() {
        this.bonusPoints = 0;
        GameScreen3 screen = (GameScreen3) this.cursor;
        if (screen != null) {
            screen.onShow();
        }
    }

    /**
     * Detaches the sound resource before releasing every cached menu.
     */
    public final void destroy() {
        if (this.sound != null) {
            this.sound.setResource(null);
        }
        releaseAllMenus();
    }

    public final boolean isGameActive() {
        // Any non-zero inherited mode counts as active.
        if (this.mode != 0) {
            return true;
        }
        return false;
    }

    /**
     * The opponent board always follows (x, y). Below 400, the player board gets y plus up to 50
     * of the pending bonus: with bonusPoints 120 and y 100, it is updated to 150 and 70 remain.
     */
    public final void update(int x, int y) {
        this.opponentBoard.update(x, y);
        if (y < 400) {
            int amount;
            if (this.bonusPoints > 50) {
                amount = 50;
                this.bonusPoints -= 50;
            } else {
                amount = this.bonusPoints;
                this.bonusPoints = 0;
            }
            this.playerBoard.update(x, y + amount);
            return;
        }

        // At 400 or more, the player board is pinned at 200; in game mode 1, half the distance
        // past 200 is added to the bonus, so y 500 adds 150.
        if (this.currentGame != null && this.currentGame.getMode() == 1) {
            this.bonusPoints += (y - 200) >> 1;
        }
        this.playerBoard.update(x, 200);
    }

    public final void addSprite(LayoutListener sprite, boolean isPlayerBoard) {
        if (isPlayerBoard) {
            this.playerBoard.addChild(sprite);
        } else {
            this.opponentBoard.addChild(sprite);
        }
    }

    public final void removeSprite(LayoutListener sprite, boolean isPlayerBoard) {
        if (isPlayerBoard) {
            this.playerBoard.removeChild(sprite);
        } else {
            this.opponentBoard.removeChild(sprite);
        }
    }

    public final void resetBonus() {
        this.bonusPoints = 0;
    }

    /**
     * After the inherited painting, particles are drawn unless the system is paused or idleSlots
     * is zero.
     */
    public final void paint(RectPainter painter) {
        super.paint(painter);
        if (this.grid != null) {
            EffectSystem particles = this.grid;
            if (!particles.paused && particles.idleSlots > 0) {
                // Scans all 165 entries; an entry is drawn when its kind is not -1 and its
                // lifetime has run down to 0 or below.
                for (int i = 0; i < 165; i++) {
                    ActorConfig particle = particles.particles[i];
                    if (particle.kind != -1 && particle.lifetime <= 0) {
                        ActorConfig p = particles.particles[i];
                        RectPainter g = painter;
                        int frame = 0;
                        // The width and height fields serve as the drawing position, and timer
                        // gives both sides of a square; drawing is skipped when that square misses
                        // the clip rectangle.
                        int x = p.width;
                        int y = p.height;
                        int w = p.timer;
                        int h = p.timer;
                        if (Rect.intersects(g.clipX, g.clipY, g.clipWidth, g.clipHeight, x, y, w, h)) {
                            // A state of -1 means frame 0.
                            if (p.state != -1) {
                                frame = p.state;
                            }
                            p.movement.draw(frame, g, p.width, p.height, p.timer, p.timer, false, false);
                        }
                    }
                }
            }
        }
    }

    public final boolean onEvent(Widget widget, int event, int item) {
        // Event -109 destroys first, then still passes on to the inherited handler.
        if (event == -109) {
            destroy();
        }
        return super.onEvent(widget, event, item);
    }

    /**
     * Maps record slots 0, 1 and 2 to file names; any other slot gets no name appended.
     */
    public static CString loadSaveFile(byte slot) {
        CString fileName = new CString(new CString());
        switch (slot) {
            case 0:
                fileName.concat(CStrings.fromString("app.bin"));
                break;
            case 1:
                fileName.concat(CStrings.fromString("n.bin"));
                break;
            case 2:
                fileName.concat(CStrings.fromString("t.bin"));
                break;
        }
        return fileName;
    }

    /**
     * A paused game is advanced first, then any pending settings are written.
     */
    public final void onShow() {
        if (this.pausedFlag) {
            saveProgress();
        }
        if (this.saveDirty) {
            saveState();
        }
    }

    public final void saveProgress() {
        // Advances the game one step only if it exists, is not done and is not in mode 3.
        if (this.currentGame != null && !this.currentGame.isDone()
                && this.currentGame.getMode() != 3) {
            this.currentGame.next();
        }
    }

    /**
     * Record 0 in write order: device id int (-1 when the id is "NULL"), SAVE_VERSION, sound,
     * vibrate, one byte per channel, ten score and name pairs, defaultScores, difficulty. The
     * constructor reads in exactly this order, so any layout change needs a new SAVE_VERSION, or
     * old records would be misread.
     */
    public final void saveState() {
        if (this.saveDirty) {
            ByteStream save = new ByteStream(loadSaveFile((byte) 0), (byte) 1);

            if (!GameState.deviceId().contentEquals(CStrings.fromString("NULL"))) {
                save.putInt(GameState.deviceId().parseInt());
            } else {
                save.putInt(-1);
            }

            save.putByte(SAVE_VERSION);
            save.putByte((byte) (this.soundOn ? 1 : 0));
            save.putByte((byte) (this.vibrateOn ? 1 : 0));

            for (int i = 0; i < CHANNEL_COUNT; i++) {
                save.putByte((byte) (this.channelFlags[i] ? 1 : 0));
            }

            for (int i = 0; i < this.scoreValues.length; i++) {
                save.putInt(this.scoreValues[i]);
                this.scoreNames[i].writeTo(save);
            }

            save.putByte((byte) (this.defaultScores ? 1 : 0));
            save.putByte((byte) this.difficulty);
            // saveDirty is cleared only after the last field is written and the stream is reset.
            save.reset();
            this.saveDirty = false;
        }
    }

    /**
     * Sets the dirty flag that makes the next onShow write the settings record.
     */
    public final void setSaveDirty(boolean dirty) {
        this.saveDirty = dirty;
    }

    public final boolean isSaveDirty() {
        return this.saveDirty;
    }

    /**
     * The parameter is stored as the paused flag that onShow checks.
     */
    public final void setActive(boolean paused) {
        this.pausedFlag = paused;
    }

    public final boolean isActive() {
        return this.pausedFlag;
    }

    /**
     * The tick flag is cleared first so every command starts from no pending screen; commands that
     * push a screen set it below and share the push at the end.
     */
    public final void handleCommand(int command) {
        GameScreen3 screen = null;

        clearTickFlag();
        switch (command) {
            case 2:
            case -87:
                // For 2 and -87, the method waits until the current screen is gone before building
                // menu screen 13.
                waitForIdle();
                screen = new MenuScreen((byte) 13, true);
                break;
            case -79:
                Focus.focusNext(command);
                break;
            case 17:
                // Case 17 writes pending settings, then falls through to the same focusNext(0) as
                // 1 and 94.
                saveState();
                // fall through
            case 1:
            case 94:
                Focus.focusNext(0);
                break;
            case 10:
                screen = new GameSetupScreen((byte) 16, 29, 30, 4, 0, 6, 98, false, 0, 0, 0);
                break;
            case 16:
                screen = new BattleScene((byte) 12, true);
                break;
            case 91:
                screen = new GameScreen3((byte) 18);
                break;
            case 15:
                screen = new GameScreen3((byte) 9);
                break;
            case 18:
                // Command 18 releases menus 10 and 6 before waiting for the current screen to go.
                releaseGameMenus();
                waitForIdle();
                screen = new MenuScreen((byte) 15, true);
                break;
            case 19:
                screen = new IntroScene((byte) 20);
                break;
            case -3:
            case -2:
                // -2 turns sound on and -3 turns it off; either one hides rightField of highScores
                // and continues with command 19.
                boolean soundOn = command == -2;
                this.soundOn = soundOn;
                MenuController highScores = this.highScores;
                highScores.rightField.setVisible(false);
                handleCommand(19);
                break;
            case 86:
                screen = new LayoutScreen((byte) 17);
                break;
            case -1:
                // Command -1 clears soundOn before pushing its setup screen; the constructor runs
                // this command.
                boolean soundOn2 = false;
                this.soundOn = soundOn2;
                waitForIdle();
                screen = new GameSetupScreen((byte) 16, 14, 26, 19, -2, 20,
                        -3, false, -3, -2, 1, false, true);
                break;
            case 14:
                screen = new GameScreen3((byte) 14);
                break;
            case -85:
                // Launches the URI from the Buy-URI application property. On a setup screen (type
                // 16), a secondValue of 6 launches with true and stays; any other value launches
                // with false and then runs secondValue as the next command. Any other screen falls
                // back to command 2.
                String uri = BaseScreen.midlet.getAppProperty("Buy-URI");
                GameScreen2 gameState = getInstance();
                GameScreen3 state = (GameScreen3) gameState.cursor;
                if (state.screenType == 16) {
                    GameSetupScreen setupScreen = (GameSetupScreen) state;
                    if (setupScreen.secondValue == 6) {
                        SoundManager.instance().launch(CStrings.fromString(uri), true);
                    } else {
                        SoundManager.instance().launch(CStrings.fromString(uri), false);
                        handleCommand(setupScreen.secondValue);
                    }
                } else {
                    handleCommand(2);
                }
                break;
            case -84:
                screen = new GameSetupScreen((byte) 16, 36, 35, 4, 0, 7, 6, false, 0, 0, 0, false, true);
                break;
            case -83:
                screen = new GameSetupScreen((byte) 16, 33, 34, 4, 0, 6, 1, false, 0, 0, 0, false, true);
                break;
            case -82:
                screen = new GameSetupScreen((byte) 16, 33, 35, 4, 0, 6, 1, false, 0, 0, 0, false, true);
                break;
            case 102:
                waitForIdle();
                releaseGameMenus();
                screen = new ResultScreen((byte) 19);
                break;
            case 21:
                screen = new GameSetupScreen((byte) 16, 18, 19, 19, 6, 20, 1,
                        false, 1, 6, 1, false, true);
                break;
            case 92:
                screen = new GameSetupScreen((byte) 16, 27, 28, 19, 88, 20, 1,
                        false, 1, 88, 0, false, true);
                break;
            case 126:
            case 127:
                screen = new GameSetupScreen((byte) 16, 31, 32, 19, command == 127 ? 1 : 91,
                        20, 2, false, 2, command == 127 ? 1 : 91, 1, false, true);
                break;
            case 82:
            case 81:
            case 84:
            case 85:
                // 81 and 84 set the first byte of the game record to 1 when it opens, and pass
                // abort false; 82 and 85 leave the record alone and pass abort true. 81 and 82 use
                // slot 2, while 84 and 85 use slot 1; for example, 84 writes the byte into record
                // 1.
                boolean abort = command == 82 || command == 85;
                byte slot = command == 82 || command == 81 ? (byte) 2 : (byte) 1;
                boolean reset = !abort;
                if (reset) {
                    ByteStream save = new ByteStream(loadSaveFile(slot), (byte) 1);
                    if (save.valid) {
                        save.putByte((byte) 1);
                    }
                    save.reset();
                }
                waitForIdle();
                // Menu 7 is dropped from the cache before the new game is made, and the chosen
                // slot becomes difficulty, which marks the settings dirty.
                releaseMenu((byte) 7);
                this.difficulty = slot;
                this.saveDirty = true;
                this.currentGame = null;
                this.currentGame = new GemModel(slot, true, abort);
                screen = new PlayScreen((byte) 11);
                break;
            case 83:
            case 80:
                // 83 reads slot 1 and 80 reads slot 2. When the record opens and its first byte is
                // 0, a setup screen offering command+1 and command+2 is shown; otherwise the
                // method runs command+1 directly. For example, 80 with a first byte of 1, as
                // saveDefaults writes, runs 81.
                byte slot2 = 2;
                if (command == 83) {
                    slot2 = 1;
                }
                ByteStream save2 = new ByteStream(loadSaveFile(slot2), (byte) 0);
                boolean proceed = false;
                if (save2.valid
                        && save2.getByte() == 0) {
                    proceed = true;
                }
                save2.reset();
                if (proceed) {
                    screen = new GameSetupScreen((byte) 16, 22, 23, 19, command + 2,
                            20, command + 1, false, command + 1, command + 2, 1, false, true);
                } else {
                    handleCommand(command + 1);
                }
                break;
            case 90:
                // Resumes play when the game is not done, otherwise shows the results; currentGame
                // must be set for this command.
                waitForIdle();
                if (!this.currentGame.isDone()) {
                    releaseMenu((byte) 7);
                    screen = new PlayScreen((byte) 11);
                } else {
                    screen = new ResultScreen((byte) 19);
                }
                break;
            default:
                break;
        }

        // tickFlag becomes true only when the new screen has the same screenType as the attached
        // one; with no attached screen it stays false from clearTickFlag. The screen is then
        // parented to this state and activated.
        if (screen != null) {
            GameScreen2 gameState = getInstance();
            GameScreen3 state = (GameScreen3) gameState.cursor;
            if (state != null) {
                this.tickFlag = state.screenType == screen.screenType;
            }
            screen.setParent(this);
            Focus.activate((byte) 2, screen, -2);
        }
    }

    /**
     * Both tables get the same descending defaults: 10000, 5500, 3000, 1500, 500.
     */
    public final void loadDefaultScores() {
        this.scoreNames[0].append(CStrings.fromString("ANNA"));
        this.scoreNames[1].append(CStrings.fromString("BRUNO"));
        this.scoreNames[2].append(CStrings.fromString("CLARA"));
        this.scoreNames[3].append(CStrings.fromString("DAVID"));
        this.scoreNames[4].append(CStrings.fromString("ELENA"));
        this.scoreNames[5].append(CStrings.fromString("FELIX"));
        this.scoreNames[6].append(CStrings.fromString("GRETA"));
        this.scoreNames[7].append(CStrings.fromString("HENRY"));
        this.scoreNames[8].append(CStrings.fromString("IRIS"));
        this.scoreNames[9].append(CStrings.fromString("JONAS"));
        this.scoreValues[0] = 10000;
        this.scoreValues[1] = 5500;
        this.scoreValues[2] = 3000;
        this.scoreValues[3] = 1500;
        this.scoreValues[4] = 500;
        this.scoreValues[5] = 10000;
        this.scoreValues[6] = 5500;
        this.scoreValues[7] = 3000;
        this.scoreValues[8] = 1500;
        this.scoreValues[9] = 500;
        this.defaultScores = true;
    }

    /**
     * Column 1 covers entries 0-4 and column 2 covers 5-9; offset 2 with column 2 reads entry 7.
     */
    public final int getScore(int offset, int column) {
        return this.scoreValues[offset + (column - 1) * 5];
    }

    public final CString getScoreName(int offset, int column) {
        return this.scoreNames[offset + (column - 1) * 5];
    }

    public final int getSelectedRank() {
        return this.selectedRank;
    }

    public final void setSelectedRank(int rank) {
        this.selectedRank = rank;
    }

    /**
     * A locked game never qualifies; otherwise the score must reach the lowest entry of the table
     * chosen by mode, so mode 2 compares with entry 9.
     */
    public final boolean isHighScore() {
        if (this.currentGame.isLocked()) {
            return false;
        }
        if (this.currentGame.getScore() >= this.scoreValues[4 + (this.currentGame.getMode() - 1) * 5]) {
            return true;
        }
        return false;
    }

    /**
     * In the difficulty's five entries, the first entry not above score takes it, each later entry
     * takes the value pushed down from above, and the last value falls off. With 10000, 5500,
     * 3000, 1500, 500 and score 4000 at difficulty 1, entries 2-4 become 4000, 3000, 1500, 500 is
     * dropped and 2 is returned. Returns -1 when nothing is inserted.
     */
    public final int tryInsertScore(CString name, int score, int difficulty) {
        CString displayName = new CString();
        CString payload = new CString();
        payload.append(name);
        int slot = -1;
        boolean inserted = false;
        int offset = (difficulty - 1) * 5;
        for (int i = offset; i < offset + 5; i++) {
            if (score >= this.scoreValues[i] || inserted) {
                int temp = this.scoreValues[i];
                displayName.append(this.scoreNames[i]);
                this.scoreValues[i] = score;
                this.scoreNames[i].append(payload);
                score = temp;
                payload.append(displayName);
                inserted = true;
                this.defaultScores = false;
                if (slot == -1) {
                    slot = i;
                }
            }
        }
        return slot;
    }

    public final boolean isDefaultScores() {
        return this.defaultScores;
    }

    public final void closeGame() {
        if (this.currentGame != null) {
            this.currentGame.dispose();
        }
        this.currentGame = null;
    }

    /**
     * Plays slots[tileIndex] on the shared player only when force and soundOn are set, no hint
     * window is running and the slot holds a resource; the result says whether it played. Index 1
     * opens a hint window that blocks all playback.
     */
    public final boolean tryPlaceTile(int tileIndex, boolean force) {
        if (this.hintActive) {
            Container screen = GameState.menuOf();
            // The window ends once 20000 units of the root container's time have passed, checked
            // on each call, or earlier through resetHint.
            if (screen.time - this.hintStartTime >= 20000) {
                this.hintActive = false;
            }
        }
        ResourceHolder tile;
        if (force && this.soundOn && !this.hintActive
                && (tile = this.slots[tileIndex]) != null) {
            if (tileIndex == 1) {
                this.hintActive = true;
                Container screen = GameState.menuOf();
                this.hintStartTime = screen.time;
            }
            if (tile != null) {
                this.sound.setResource(tile);
            }
            if (tile != null) {
                this.sound.start();
            }
            return true;
        }
        return false;
    }

    /**
     * Ends the hint window and rewinds the player.
     */
    public final void resetHint() {
        this.hintActive = false;
        this.sound.rewind();
    }

    public final ObjectSlot getBoardView() {
        return this.sound;
    }

    /**
     * The hint is reset in every case; a 500 vibration follows only for the player's side and only
     * when vibrateOn is set.
     */
    public final void onGameOver(int effect, boolean isPlayer) {
        resetHint();
        if (this.vibrateOn && isPlayer) {
            Vibrator.getInstance().vibrate3(500);
        }
    }

    public static void resetSound() {
        Vibrator.getInstance().vibrate3(0);
    }

    /**
     * Returns the cached tree for an id or builds it: ids 0-4, 22 and 23 come straight from the
     * factory, the rest through buildMenu, which calls getMenu for each child. Shared children are
     * therefore built once and cached; for example, menu 11 gets children 5, 10 and 6, and 10
     * takes its child 5 from the cache.
     */
    public final ObjectReader getMenu(byte menuId, boolean visible) {
        ObjectReader menu = this.menuCache[menuId];
        if (menu == null) {
            switch (menuId) {
                case 0:
                case 1:
                case 2:
                case 3:
                    menu = this.menuFactory.newCommand(menuId);
                    break;
                case 4:
                    menu = this.menuFactory.newCommand(4);
                    break;
                case 5:
                    menu = buildMenu(5, visible, 5, (byte) 2, (byte) 3, (byte) 4, (byte) 0, (byte) 1, (byte) -1);
                    break;
                case 6:
                    menu = buildMenu(6, visible, 1, (byte) 3, (byte) -1,
                            (byte) -1, (byte) -1, (byte) -1, (byte) -1);
                    break;
                case 7:
                    menu = buildMenu(7, visible, 1, (byte) 5, (byte) -1, (byte) -1,
                            (byte) -1, (byte) -1, (byte) -1);
                    break;
                case 10:
                    menu = buildMenu((byte) 10, visible, 1, (byte) 5, (byte) -1, (byte) -1, (byte) -1,
                            (byte) -1, (byte) -1);
                    break;
                case 11:
                    menu = buildMenu(menuId, visible, 3, (byte) 5, (byte) 10, (byte) 6, (byte) -1,
                            (byte) -1, (byte) -1);
                    break;
                case 20:
                case 21:
                    menu = buildMenu(menuId, visible, 2, (byte) 5, (byte) 0, (byte) -1, (byte) -1,
                            (byte) -1, (byte) -1);
                    break;
                case 22:
                    menu = this.menuFactory.newCommand(22);
                    break;
                case 23:
                    menu = this.menuFactory.newCommand(23);
                    break;
                case 24:
                    menu = buildMenu((byte) 24, visible, 2, (byte) 5, (byte) 0, (byte) -1, (byte) -1,
                            (byte) -1, (byte) -1);
                    break;
                case 8:
                case 9:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    menu = buildMenu(menuId, visible, 2, (byte) 5, (byte) 7, (byte) -1, (byte) -1,
                            (byte) -1, (byte) -1);
                    break;
            }
        }
        // On every call, a menu that is neither active nor ready is released with the visible
        // flag; its counter is reset to 0 and it is stored back in the cache.
        if (!menu.isActive() && !menu.isReady()) {
            menu.release(visible);
        }
        menu.resetCounter(0);
        this.menuCache[menuId] = menu;
        return menu;
    }

    /**
     * Recycles only a menu that is ready or active; the cache entry is cleared either way, so the
     * next getMenu builds it again.
     */
    public final void releaseMenu(byte menuId) {
        ObjectReader menu = this.menuCache[menuId];
        if (menu != null && (menu.isReady() || menu.isActive())) {
            menu.recycle();
        }
        this.menuCache[menuId] = null;
    }

    /**
     * Created on first request; commands -2 and -3 read the field directly.
     */
    public final MenuController getHighScoreTable() {
        if (this.highScores == null) {
            this.highScores = new MenuController();
        }
        return this.highScores;
    }

    public final ScoreCounter getSaveTable() {
        return this.saveTable;
    }

    // the sixth child id is always -1; only the first "count" ids are used
    private ObjectReader buildMenu(int menuId, boolean visible, int count, byte child1,
            byte child2, byte child3, byte child4, byte child5, byte child6) {
        byte[] ids = new byte[]{child1, child2, child3, child4, child5, -1};
        ObjectReader menu = this.menuFactory.newCommand(menuId);
        menu.setChildCount(count);
        // Child i is getMenu(ids[i]) with the same visible flag; count 2 with ids 5 and 7 attaches
        // menus 5 and 7.
        for (int i = 0; i < count; i++) {
            menu.setChild(i, getMenu(ids[i], visible));
        }
        return menu;
    }

    /**
     * Attaches sprite slot 0 of menu 2 to this state when visible, and detaches it otherwise.
     */
    public final void showHelp(boolean visible) {
        ObjectReader menu = getMenu((byte) 2, false);
        Widget help = (Sprite) menu.getSlot(0);
        if (visible) {
            help.setParent(this);
        } else {
            help.setParent((Widget2) null);
        }
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final void setSoundOn(boolean on) {
        this.soundOn = on;
    }

    public final boolean isVibrateOn() {
        return this.vibrateOn;
    }

    public final void setVibrateOn(boolean on) {
        this.vibrateOn = on;
    }

    public final boolean isHelpShown() {
        return this.helpShown;
    }

    public final void setHelpShown(boolean shown) {
        this.helpShown = shown;
    }

    /**
     * Channel numbers here start at 1: channel 1 reads entry 0 and channel 2 reads entry 1.
     */
    public final boolean isChannelOn(int channel) {
        if (this.channelFlags[channel - 1]) {
            return true;
        }
        return false;
    }

    /**
     * Setting entry 1 also sets entry 0 to the same value; setting entry 0 changes only entry 0.
     */
    public final void setChannelOn(int channel, boolean on) {
        this.channelFlags[channel] = on;
        if (channel != 0) {
            this.channelFlags[0] = on;
        }
    }

    public final EffectSystem getGrid() {
        return this.grid;
    }

    private void releaseAllMenus() {
        // Walks every cache id from 0 to 24.
        for (byte i = 0; i < this.menuCache.length; i++) {
            releaseMenu(i);
        }
    }

    private void releaseGameMenus() {
        // Used by commands 18 and 102 before their next screen.
        releaseMenu((byte) 10);
        releaseMenu((byte) 6);
    }

    /**
     * Bytes 97 to 122 (a to z) become upper case by subtracting 32, up to the length cstrLength
     * reports; all other bytes stay unchanged.
     */
    public static void toUpperCase(CString text) {
        int length = CStrings.cstrLength(text.data);
        for (int i = 0; i < length; i++) {
            byte value = text.data[i];
            if (value >= 97 && value <= 122) {
                text.data[i] = (byte) (value - 32);
            }
        }
    }

    /**
     * Only text wider than maxWidth, as coder.encode measures it, is changed. Trailing spaces go
     * first, and text left empty becomes a single space. Otherwise a dot is appended and the
     * character before it is removed until the width drops below maxWidth, then spaces left before
     * the dot are removed. At 10 per character and maxWidth 40: HELLO (50) becomes HELLO., HELL.,
     * HEL. (still 40), then HE.
     */
    public static void trimText(CString text, int maxWidth, Coder coder) {
        if (coder.encode(text) > maxWidth) {
            for (int i = CStrings.cstrLength(text.data); i > 0 && text.data[i - 1] == ' '; i--) {
                text.removeAt(i - 1);
            }
            if (text.isEmpty()) {
                text.concat(CStrings.fromString(" "));
                return;
            }
            text.concat(CStrings.fromString("."));
            while (coder.encode(text) >= maxWidth) {
                text.removeAt(CStrings.cstrLength(text.data) - 2);
            }
            while (text.data[CStrings.cstrLength(text.data) - 2] == ' ') {
                text.removeAt(CStrings.cstrLength(text.data) - 2);
            }
        }
    }

    public final GemModel getCurrentGame() {
        return this.currentGame;
    }

    public final Focus getSpriteSet() {
        return this.cursor;
    }

    public final void setTickFlag(boolean value) {
        this.tickFlag = value;
    }

    public final boolean isTickFlag() {
        return this.tickFlag;
    }

    public final void clearTickFlag() {
        this.tickFlag = false;
    }

    /**
     * Set while a screen is attached and loading, until it starts.
     */
    public final boolean isReady() {
        return this.interactive;
    }

    public final void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Drops the held key, so neither its repeats nor its release reach the next screen.
     */
    public final void flush() {
        this.currentLevel = 0;
    }

    /**
     * Clears the particles, such as the markers at the ends of the selection bar.
     */
    public final void clearSelection() {
        this.grid.reset();
    }

    /**
     * Sends focus command 24 repeatedly until no screen is attached, so the next screen is pushed
     * onto an empty cursor.
     */
    private void waitForIdle() {
        while (this.cursor != null) {
            Focus.focusNext(24);
        }
    }

    // writes the settings record and empty game records for both save slots
    private void saveDefaults() {
        // saveDirty is forced so saveState writes record 0 even when nothing changed.
        this.saveDirty = true;
        saveState();
        ByteStream localSaved = new ByteStream(loadSaveFile((byte) 2), (byte) 1);
        ByteStream invalidSaved = new ByteStream(loadSaveFile((byte) 1), (byte) 1);
        // Each game record gets 96 bytes: a leading 1, 71 zero bytes, four zero ints, the bytes 0
        // and 2, and three zero shorts. Commands 80 and 83 see the leading 1 and go straight to
        // command 81 or 84.
        localSaved.putByte((byte) 1);
        invalidSaved.putByte((byte) 1);
        for (int i = 0; i < 71; i++) {
            localSaved.putByte((byte) 0);
            invalidSaved.putByte((byte) 0);
        }
        for (int i = 0; i < 4; i++) {
            localSaved.putInt(0);
            invalidSaved.putInt(0);
        }
        localSaved.putByte((byte) 0);
        localSaved.putByte((byte) 2);
        localSaved.putShort((short) 0);
        localSaved.putShort((short) 0);
        localSaved.putShort((short) 0);
        invalidSaved.putByte((byte) 0);
        invalidSaved.putByte((byte) 2);
        invalidSaved.putShort((short) 0);
        invalidSaved.putShort((short) 0);
        invalidSaved.putShort((short) 0);
        localSaved.reset();
        invalidSaved.reset();
    }

    /**
     * Same as getMenu with visible set to true.
     */
    public final ObjectReader getMenuVisible(byte id) {
        return getMenu(id, true);
    }
}
