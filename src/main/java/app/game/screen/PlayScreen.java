/*
 * Runs the in-game screen. initialize() takes its widgets from resource libraries and builds the
 * board actor, and start() loads the key sequence and starts the game model. After that, update()
 * advances the GemModel, the tutorial script and several millisecond timers on every frame. The
 * key, scroll and action handlers move the board cursor, change the model and show timed messages
 * through the shared messageText/countdown pair. In tutorial mode, runTutorial steps through
 * levelTable in place of player input. Holding key 7 opens a six-key sequence capture, and
 * release() drops what initialize() created, so initialize() must run before any other method
 * here.
 */
package app.game.screen;

import app.core.ObjectReader;
import app.core.Animation;
import app.core.Container;
import app.core.Fixed;
import app.core.TextLayout;
import app.core.CString;
import app.core.CStrings;
import app.core.Widget;
import app.core.Point;
import app.core.LayoutNode;
import app.core.IntList;
import app.core.Rect;
import app.core.TextLayer;
import app.core.Widget2;
import app.core.GameState;

/**
 * Each lifecycle and input override does its own work and then calls the GameScreen3 method it
 * overrides; only refresh() calls super partway through and then goes on with its own steps.
 */
public final class PlayScreen extends GameScreen3 {
    public Widget2 bannerSprite;
    public Widget2 panelSprite;
    /**
     * These stay at -1 until initialize() sets them to 16 and 0x3d, which is where panelSprite is
     * placed.
     */
    public int panelX = -1;
    public int panelY = -1;
    public Widget2 frameSprite;
    private BoardLayout leftButton;
    private BoardLayout rightButton;
    private BoardLayout downButton;
    private TextLayout scoreText;
    public MazeActor board;
    private TextLayout timeText;
    private TextLayout messageText;
    private Container countdown;
    private Container healthBar;
    /**
     * Milliseconds left before update() stops the health bar; refresh() sets it to 400 while help
     * is not shown.
     */
    private int healthRemaining;
    /**
     * Milliseconds the current message stays up; setLeftButtonVisibleHelper sets 2160, and
     * update() counts it down and clears the message at zero.
     */
    public int timeLeft;
    /**
     * Play time in ms since the last reshuffle or action 0xf; update() reshuffles when it reaches
     * 15000.
     */
    private int idleTicks;
    private int messageX;
    private int messageY;
    /**
     * Set by action 0x10 or once screen2.tickCount reaches 60000. While set, keys, scrolling,
     * model advance and card moves stop; update() clears it after the countdown has finished.
     */
    private boolean paused2;
    private int elapsed = 0;
    /**
     * Index given to doAction through coord; update() deselects it in the model when the message
     * expires and sets it back to -1.
     */
    private int selectedIndex = -1;
    public boolean skipInput;
    public boolean tutorialMode;
    private boolean inputLocked;
    private boolean gameOver;
    public Widget2 backdrop;
    public int moveCount;
    /**
     * Ceiling on levelCount in runTutorial. The constructor sets 17 for mode 1 and 25 for mode 2;
     * any other mode keeps 0, so the script ends at its first stage change.
     */
    private int speedLimit;
    /**
     * Starts at -1 so that runTutorial's first stage change (stage++) selects row 0 of levelTable.
     */
    public int stage = -1;
    /**
     * Leftover milliseconds for the repeating steps of tutorial stages 0x10, 0x15 and 0x16;
     * cleared on each stage change.
     */
    private int accumulator;
    /**
     * Milliseconds left in the current tutorial stage, loaded from column 0 of levelTable.
     */
    public int lifeCounter;
    public int levelCount;
    private BoardLayout leftPanel2;
    private BoardLayout statusPanel;
    private TextLayout titleText;
    private TextLayout infoText;
    /**
     * One row per tutorial stage. Column 0 is the stage length copied into lifeCounter. Column 1
     * is a slot in library 6 holding the stage title, or 0xffffffff (the int -1) when the stage
     * has no title.
     */
    private int[][] levelTable = new int[35][2];
    /**
     * The six key codes the hidden sequence is checked against; start() fills them.
     */
    private int[] keySequence = new int[6];
    private int transitionTimer;
    /**
     * Set while key 7 is held; update() adds dt to transitionTimer and starts the capture once it
     * passes 3000.
     */
    private boolean transitioning;
    /**
     * -1 when no capture is running, otherwise the position (0 to 5) of the next expected key in
     * keySequence.
     */
    private int keyIndex = -1;
    private boolean keyMatched;
    private boolean cheatActivated;
    private int cheatCount = 3;
    /**
     * Begins at 0x7fff so that the first computed average is recorded as the lowest.
     */
    private int lowestFps = 0x7fff;
    /**
     * Window of recent frame rates. It is filled with ten entries when the cheat turns on, and
     * update() keeps that length by adding one sample and dropping the oldest.
     */
    private IntList fpsHistory = new IntList();
    private int slowFrames;
    /**
     * Once latched, it stays set and turns off the FPS display in update().
     */
    private boolean fpsWarning;

    /**
     * The parameter is ignored and the screen id 11 is passed to the parent. tutorialMode is read
     * once here from the current game and decides how every handler behaves.
     */
    public PlayScreen(byte ignored) {
        super((byte) 11);
        GameScreen2 screen = GameScreen2.getInstance();
        tutorialMode = screen.getCurrentGame().isTutorial();

        // Only the rows assigned below get values; rows 0x18 to 0x1f keep 0 in both columns.
        levelTable[0][0] = 0xfa0;
        levelTable[0][1] = 5;
        levelTable[1][0] = 0x7d0;
        levelTable[1][1] = 6;
        levelTable[2][0] = 0;
        levelTable[2][1] = 0xffffffff;
        levelTable[3][0] = 0x7d0;
        levelTable[3][1] = 0xffffffff;
        levelTable[4][0] = 0x2ee;
        levelTable[4][1] = 0xffffffff;
        levelTable[5][0] = 0x2ee;
        levelTable[5][1] = 0xffffffff;
        levelTable[6][0] = 0x2ee;
        levelTable[6][1] = 0xffffffff;
        levelTable[7][0] = 0xbb8;
        levelTable[7][1] = 7;
        levelTable[8][0] = 0;
        levelTable[8][1] = 0xffffffff;
        levelTable[9][0] = 0x5dc;
        levelTable[9][1] = 0xffffffff;
        levelTable[0xa][0] = 0xbb8;
        levelTable[0xa][1] = 8;
        levelTable[0xb][0] = 0;
        levelTable[0xb][1] = 0xffffffff;
        levelTable[0xc][0] = 1000;
        levelTable[0xc][1] = 0xffffffff;
        levelTable[0xd][0] = 0x7d0;
        levelTable[0xd][1] = 0xffffffff;
        levelTable[0xe][0] = 0xdac;
        levelTable[0xe][1] = 0xb;
        levelTable[0xf][0] = 0xbb8;
        levelTable[0xf][1] = 0xc;
        levelTable[0x10][0] = 0x1194;
        levelTable[0x10][1] = 0xffffffff;
        levelTable[0x11][0] = 0xbb8;
        levelTable[0x11][1] = 0xd;
        levelTable[0x12][0] = 0;
        levelTable[0x12][1] = 0xffffffff;
        levelTable[0x13][0] = 0xbb8;
        levelTable[0x13][1] = 0xe;
        levelTable[0x14][0] = 0xbb8;
        levelTable[0x14][1] = 9;
        levelTable[0x15][0] = 0x7d0;
        levelTable[0x15][1] = 0xffffffff;
        levelTable[0x16][0] = 0xbb8;
        levelTable[0x16][1] = 0xffffffff;
        levelTable[0x17][0] = 0xbb8;
        levelTable[0x17][1] = 10;
        levelTable[0x20][0] = 0x5dc;
        levelTable[0x20][1] = 0xffffffff;
        levelTable[0x21][0] = 0x3e8;
        levelTable[0x21][1] = 0xffffffff;
        levelTable[0x22][0] = 0x3e8;
        levelTable[0x22][1] = 0xffffffff;

        // Picks the tutorial stage limit from the game mode; the early return in case 1 and the
        // break in case 2 both end the constructor.
        switch (GameScreen2.getInstance().getCurrentGame().getMode()) {
            case 1:
                speedLimit = 17;
                return;
            case 2:
                speedLimit = 25;
                break;
            default:
                break;
        }
    }

    /**
     * Key handler. Returns true only when a release was consumed by this screen's switch; presses
     * always return false.
     */
    public final boolean setEnabledFor(int key, boolean released) {
        // In tutorial mode only keys 5, 0x1b and 6 get through; any other key returns false before
        // any state changes.
        if (tutorialMode && key != 5 && key != 0x1b && key != 6) {
            return false;
        }
        if (paused2) {
            return false;
        }

        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();

        // Pressing key 7 while the game is stopped (outside mode 3) restarts the hold timer, and
        // releasing it cancels the hold, so only a hold of more than 3000 ms starts the capture.
        if (key == 7 && !game.isRunning() && game.getMode() != 3) {
            transitionTimer = 0;
            transitioning = !released;
        }

        boolean handled = false;

        // Sequence keys are counted on press, not on release.
        if (keyIndex != -1 && !released) {
            // Each key 0x12 press lowers cheatCount; the third one turns on the FPS display and
            // fills the history.
            if (key == 0x12 && !cheatActivated) {
                cheatCount--;
                if (cheatCount == 0) {
                    cheatActivated = true;
                    // Ten 0x7fff samples make the first averages high until real samples push them
                    // out; the second loop calls applyMove with indices 48 up to 63 and the value
                    // 3.
                    int i = 10;
                    do {
                        fpsHistory.add(0x7fff);
                        i--;
                    } while (i > 0);
                    i = 0x10;
                    do {
                        game.applyMove(0x40 - i, 3);
                        i--;
                    } while (i > 0);
                }
            } else {
                // A wrong key only clears keyMatched and the capture still takes all six keys, so
                // success or failure is known only after the sixth.
                if (keySequence[keyIndex] != key) {
                    keyMatched = false;
                }
                keyIndex++;
                // At the sixth key the capture always ends with phase 2 and board focus back on;
                // commit and tile 0 happen only if every key matched.
                if (keyIndex == 6) {
                    keyIndex = -1;
                    if (keyMatched) {
                        if (cheatActivated) {
                            game.sweep();
                        }
                        game.commit();
                        screen.tryPlaceTile(0, true);
                    }
                    keyMatched = false;
                    game.setPhase(2);
                    doAction(0x12, true, -1);
                }
            }
        }

        // The parent handler gets every key that passes the early checks, presses included, before
        // the release switch runs.
        super.setEnabledFor(key, released);

        if (released) {
            elapsed = 0;
            handled = true;

            // While the game is not running, only keys 5, 0xc and 0xe reach the switch; any other
            // release returns false.
            if (!game.isRunning() && key != 5 && key != 0xc && key != 0xe) {
                return false;
            }
            switch (key) {
                case 5:
                case 0xc:
                    // Selects the cell under the cursor and then sets the board speed from the
                    // model state that the selection leaves behind.
                    if (board.controllable) {
                        board.setVisible(true);
                        game.select(board.row, board.column);
                        board.setSpeed(game.getState());
                    }
                    break;

                case 7:
                    // Stopping is refused in state 1 and in modes 2 and 3.
                    if (game.getState() != 1
                            && game.getMode() != 2
                            && game.getMode() != 3) {
                        game.stop();
                    }
                    break;

                case 8:
                    if (game != null && game.getMode() != 1) {
                        ScoreCounter sc = screen.getSaveTable();
                        // Toggles the threshold by multiplying or dividing by 7. Integer division
                        // drops the remainder: for example 30 becomes 4 and then 28 on the next
                        // press.
                        if (sc.scored) {
                            sc.threshold = sc.threshold * 7;
                        } else {
                            sc.threshold = sc.threshold / 7;
                        }
                        sc.scored = !sc.scored;
                    }
                    break;

                case 10:
                    if (game != null && game.hasMoves()) {
                        game.reshuffle();
                    }
                    break;

                case 0x10:
                    if (board != null && board.controllable) {
                        // Cells are numbered row-major with 8 per row, so row 2, column 3 gives
                        // 19.
                        game.applyMove(board.row * 8 + board.column, -1);
                    }
                    break;

                case 0x11:
                    game.sweep();
                    break;

                case 0x12:
                    // Award points based on the current score
                    game.addScore(game.getScore() * 100);
                    if (game.getMode() == 2) {
                        // getScore() is read again after addScore, so the save table receives
                        // values computed from the updated score.
                        screen.getSaveTable().addScore(game.getScore() * 100, true, game.getScore() * 2);
                    }
                    break;

                default:
                    // Released keys without a case, 0xe among them, report false.
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    public final boolean canScroll(int direction) {
        if (tutorialMode) {
            return false;
        }
        // Scrolling is blocked while paused and during the key-sequence capture, so sequence keys
        // do not move the cursor.
        if (paused2 || keyIndex != -1) {
            return false;
        }

        boolean handled = true;
        elapsed = 0;

        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();

        int scrollDir = 1;
        // Maps the key codes 0xF, 9, 0xB and 0xD to directions 2, 1, 3 and 4; a value already
        // between 1 and 4 passes through unchanged.
        switch (direction) {
            case 0xF: direction = 2; break;
            case 9:   direction = 1; break;
            case 0xB: direction = 3; break;
            case 0xD: direction = 4; break;
        }

        switch (direction) {
            case 2:
            case 4:
                // Direction 2 gives -1 and direction 4 gives -3. Falling through keeps these
                // negatives, while 1 and 3 are copied as-is, which gives the step values update()
                // turns into row and column changes.
                scrollDir = -(direction - 1);
                board.setVisible(true);
                // falls through
            case 1:
            case 3:
                if (scrollDir > 0) {
                    scrollDir = direction;
                }
                // When the game reports mode 0, every step is inverted.
                if (game.getMode() == 0) {
                    scrollDir = -scrollDir;
                }
                board.handleKey(game.getState(), scrollDir);
                board.setVisible(true);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    public final void update(int gameState, int dt) {
        int avgFps;
        int delay;

        // Nothing happens until content exists, but super.update still runs every frame.
        if (this.content != null) {
            // Debug FPS display — only active when cheat is engaged
            if (cheatActivated && !fpsWarning) {
                avgFps = 0;
                CString fpsBuffer = new CString(CStrings.fromString("FPS: "));

                // Only positive dt produces a sample, which avoids dividing by zero. The add and
                // then the shift left drop the oldest value, so a ten-entry window stays at ten.
                if (dt > 0) {
                    fpsHistory.add(1000 / dt);
                    if (fpsHistory.size > 0) {
                        if (fpsHistory.size > 0) {
                            fpsHistory.size--;
                        }
                        for (int i = 0; i < fpsHistory.size; i++) {
                            fpsHistory.data[i] = fpsHistory.data[i + 1];
                        }
                    }
                }

                for (int i = fpsHistory.size - 1; i >= 0; i--) {
                    avgFps += fpsHistory.data[i];
                }
                avgFps /= fpsHistory.size;

                // An average of 5 or less adds the frame time to slowFrames, and more than 2000 ms
                // of it latches the warning. Any faster average resets the count.
                if (avgFps <= 5) {
                    slowFrames += dt;
                    if (slowFrames > 2000) {
                        fpsWarning = true;
                    }
                } else {
                    slowFrames = 0;
                }

                if (fpsWarning) {
                    fpsBuffer.append(CStrings.fromString("FPS TOO LOW"));
                    leftIcon.setText(new CString(fpsBuffer));
                    rightIcon.setText(new CString(fpsBuffer));
                } else {
                    // append fps number
                    fpsBuffer.concat(new CString(avgFps));
                    rightIcon.setText(new CString(fpsBuffer));

                    // The lowest figure is written to leftIcon only when a new minimum appears;
                    // otherwise leftIcon keeps the previous text.
                    if (avgFps < lowestFps) {
                        fpsBuffer.append(CStrings.fromString("LOWEST: "));
                        lowestFps = avgFps;
                        fpsBuffer.concat(new CString(avgFps));
                        leftIcon.setText(new CString(fpsBuffer));
                    }
                }
            }

            // Start capturing the key sequence once the hold delay has passed
            if (transitioning) {
                transitionTimer += dt;
                // Once the key 7 hold passes 3000 ms, capture starts at keySequence[0] with
                // keyMatched assumed true, and board focus is dropped through action 0x13.
                if (transitionTimer > 3000) {
                    transitioning = false;
                    keyIndex = 0;
                    keyMatched = true;
                    GameScreen2.getInstance().getCurrentGame().setPhase(1);
                    doAction(0x13, true, -1);
                }
            }

            elapsed += dt;

            GameScreen2 screen2 = GameScreen2.getInstance();
            GemModel game = screen2.getCurrentGame();
            int mode = game.getMode();

            // A pause stops model advance, the tutorial and card moves, but the message and health
            // timers below keep running.
            if (!paused2) {
                game.advance(dt);

                if (!tutorialMode) {
                    screen2.getSaveTable().tick(dt);

                    // Idle time counts only outside states 0 and 1, outside mode 3 and while help
                    // is not shown. At 15000 ms the counter resets even if a busy timeline skipped
                    // the reshuffle.
                    if (game.getState() != 1 && game.getState() != 0
                            && game.getMode() != 3 && !screen2.isHelpShown()) {
                        idleTicks += dt;
                        if (idleTicks >= 15000) {
                            if (!timeline.isBusy()) {
                                game.reshuffle();
                            }
                            idleTicks = 0;
                        }
                    }
                } else {
                    runTutorial(dt);
                }

                // Drive the selected card move
                if (board.lastDirection != 0 && board.state == 2) {
                    boolean moved = game.moveCard(board.lastDirection, board.row, board.column);
                    delay = 400;
                    // On success the cursor follows the card. Step 3 decreases column, -3
                    // increases it, -1 increases row and 1 decreases row. The sprite then waits
                    // 500 ms instead of 700.
                    if (moved) {
                        delay = 200;
                        board.wrapping = !board.wrapping;
                        if (board.lastDirection == 3) {
                            board.column--;
                        } else if (board.lastDirection == -3) {
                            board.column++;
                        } else if (board.lastDirection == -1) {
                            board.row++;
                        } else if (board.lastDirection == 1) {
                            board.row--;
                        }
                    }
                    board.sprite.setAccumulator(Fixed.fromParts(-1, 16));
                    board.sprite.time = delay + 300;
                    board.sprite.finished = false;
                    board.lastDirection = 0;
                    board.state = 1;
                }
            }

            // Countdown timers
            if (!healthBar.isFinished()) {
                healthRemaining -= dt;
                if (healthRemaining <= 0) {
                    stopHealthBar();
                }
            }

            if (!countdown.isFinished()) {
                // One frame takes at most 100 ms off the timer; for example a 1000 ms stall leaves
                // 2060 of 2160, so a hitch does not end the message at once.
                if (dt < 400) {
                    timeLeft -= dt;
                } else {
                    timeLeft -= 100;
                }
                // When time runs out the message is hidden and the highlighted index is deselected
                // and forgotten.
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    countdown.reset();
                    messageText.setVisible(false);
                    game.deselect(selectedIndex);
                    selectedIndex = -1;
                }
            } else if (paused2) {
                // The pause ends only once the countdown has finished. In modes 1 and 2 it also
                // queues command -84 through this class's queueCommand.
                switch (mode) {
                    case 1:
                    case 2:
                        queueCommand(-84);
                        break;
                    default:
                        break;
                }
                paused2 = false;
            }

            if (!tutorialMode) {
                // tickCount grows by dt until it reaches 60000, and from then on each frame sets
                // paused2 again.
                if (screen2.tickCount < 60000) {
                    screen2.tickCount += dt;
                } else {
                    paused2 = true;
                }
            }
        }

        super.update(gameState, dt);
    }

    public final void start() {
        GameScreen2 screen = GameScreen2.getInstance();
        screen.resetBonus();
        screen.setHelpShown(false);
        // The sequence is set here and not in the constructor, so each start uses these six codes.
        keySequence[0] = 9;
        keySequence[1] = 11;
        keySequence[2] = 10;
        keySequence[3] = 9;
        keySequence[4] = 15;
        keySequence[5] = 14;
        // Needs board, which exists only after initialize().
        board.updateFocus(false);
        screen.getCurrentGame().init();
        super.start();
        // The tutorial puts slots 0x13 and 0x10 of library 6 on the soft keys and keeps the save
        // table paused, because runTutorial unpauses it only around its own steps.
        if (tutorialMode) {
            ObjectReader lib = screen.getMenuVisible((byte) 6);
            setSoftKeyItem(5, (CString) lib.getSlot(0x13));
            leftItem.setActive(true);
            setSoftKeyItem(6, (CString) lib.getSlot(0x10));
            leftItem.flags = 99;
            rightItem.flags = 100;
            ScoreCounter sc = screen.getSaveTable();
            sc.paused = true;
        }
        showOverlay();
        refreshScore(true);
        screen.setActive(true);
    }

    public final void refresh() {
        GameScreen2 screen = GameScreen2.getInstance();
        // While help is not shown, the health bar restarts with 400 ms and the left button panel
        // is shown.
        if (!screen.isHelpShown()) {
            healthBar.finished = false;
            healthRemaining = 400;
            setLeftButtonVisible(true);
        }
        super.refresh();
        screen.getCurrentGame().pause();
        setVisible2(true);
    }

    public final void initialize() {
        super.initialize();
        GameScreen2 screen = GameScreen2.getInstance();
        // The model is loaded first because the board dimensions below are read from it.
        screen.getCurrentGame().load();

        int boardWidth = screen.getCurrentGame().getBoardWidth();
        int boardHeight = screen.getCurrentGame().getBoardHeight();

        ObjectReader gfxLib = screen.getMenuVisible((byte) 10);
        ObjectReader boardLib = screen.getMenuVisible((byte) 6);

        backdrop = (Widget2) boardLib.getSlot(0);
        backdrop.setBounds((short) 0x10, (short) 0x3d, (short) 0xd0, (short) 0x82);
        backdrop.setParent(content);

        Widget2 statusFrame = (Widget2) boardLib.getSlot(1);
        statusFrame.setBounds((short) 0, (short) 0, (short) 0xd0, (short) 0x82);
        statusPanel = new BoardLayout(statusFrame, null, 2, false);

        Widget2 panelFrame = (Widget2) boardLib.getSlot(2);
        panelFrame.setBounds((short) 3, (short) 3, (short) 202, (short) 124);
        leftPanel2 = new BoardLayout(panelFrame, null, 3);

        infoText = (TextLayout) boardLib.getSlot(25);
        infoText.setBounds((short) 3, (short) 4, (short) 196, (short) 19);

        Widget2 statusContent = (Widget2) boardLib.getSlot(4);
        statusContent.setBounds((short) 3, (short) 0x13, (short) 0xc4, (short) 0x69);

        titleText = (TextLayout) boardLib.getSlot(3);
        titleText.setBounds((short) 0, (short) 0x13, (short) 0xc4, (short) 0x69);

        // The tutorial's panel shows while the tutorial runs.
        backdrop.setVisible(tutorialMode);

        bannerSprite = (Widget2) resources.getSlot(4);
        panelSprite = (Widget2) resources.getSlot(1);

        Widget2 boardFrame = (Widget2) gfxLib.getSlot(0);
        Animation boardAnim = (Animation) gfxLib.getSlot(1);

        timeText = (TextLayout) resources.getSlot(5);
        frameSprite = (Widget2) resources.getSlot(6);

        Rect boardBounds = new Rect(boardFrame.getBounds());
        // The board frame becomes a square of side width - height + 8; for example a width of 40
        // and a height of 32 give 16.
        boardBounds.setWidth(boardWidth - boardHeight + 8);
        boardBounds.setHeight(boardWidth - boardHeight + 8);
        boardFrame.setBounds(boardBounds);

        panelX = 16;
        panelY = 0x3d;
        panelSprite.setSize(panelSprite.width, bannerSprite.height);
        panelSprite.setPosition((short) panelX, (short) panelY);
        bannerSprite.setPosition((short) 0, (short) 0);

        // The board actor sits 2 px left of the panel sprite's absolute position, so panelSprite
        // must be positioned before this call.
        board = new MazeActor(boardFrame, boardAnim, panelSprite.getAbsoluteX() - 2,
                panelSprite.getAbsoluteY(), boardWidth, boardHeight);

        int startLevel = screen.getCurrentGame().getStartLevel();
        // -1 means no start level; any other value places the cursor at that level's cell.
        if (startLevel != -1) {
            Point pos = new Point(GemModel.getLevelPosition(startLevel));
            board.setCell(pos.values[0], pos.values[1]);
        }

        boardFrame.setParent(panelSprite.parent);
        setVisible2(false);

        Widget2 leftContent = (Widget2) resources.getSlot(23);
        leftButton = new BoardLayout(leftContent, null, 2);

        healthBar = (Container) resources.getSlot(0x1a);
        messageX = 120;
        messageY = 0xa6;

        Widget2 rightContent = (Widget2) resources.getSlot(0x19);
        downButton = new BoardLayout(rightContent, null, 3);

        scoreText = (TextLayout) resources.getSlot(0x1b);

        Widget2 bottomContent = (Widget2) resources.getSlot(0x18);
        rightButton = new BoardLayout(bottomContent, null, 3);

        GameState.menuOf().addChild(healthBar);
        healthBar.reset();

        // The save table's bars and markers come from library 11. Bars B and C and marker C start
        // hidden, and tutorial stage 0x22 shows A, D and marker A.
        ScoreCounter sc = screen.getSaveTable();
        ObjectReader countLib = GameScreen2.getInstance().getMenuVisible((byte) 11);
        sc.barA = (Widget) countLib.getSlot(7);
        sc.barB = (Widget) countLib.getSlot(8);
        sc.barC = (Widget) countLib.getSlot(0xb);
        sc.barD = (Widget) countLib.getSlot(0xd);
        sc.markerA = (Widget) countLib.getSlot(0xc);
        sc.markerB = (Widget) countLib.getSlot(9);
        sc.markerC = (Widget) countLib.getSlot(0xa);
        sc.markerC.setVisible(false);
        sc.barC.setVisible(false);
        sc.barB.setVisible(false);

        messageText = (TextLayout) gfxLib.getSlot(0x1d);
        countdown = (Container) gfxLib.getSlot(0x25);

        LayoutNode layer = (TextLayer) gfxLib.getSlot(0x26);
        layer.setEnabled(true);
        layer.setEnabled(false);

        // messageText and countdown are attached here and detached in release();
        // setLeftButtonVisibleHelper and update() rely on both being present.
        messageText.setParent((Widget2) rootWidget);
        screen.addSprite(countdown, true);
        countdown.reset();

        frameSprite.setParent(board.parent);
        messageText.moveToBack();
        frameSprite.moveToBack();
        timeline.rightField.moveToBack();
    }

    public final void attach() {
        // Stops the music and lets its resource go.
        GameScreen2 screen = GameScreen2.getInstance();
        // Hint, board view resource and menu 0x17 are released before the parent attach runs.
        screen.resetHint();
        screen.getBoardView().setResource(null);
        screen.releaseMenu((byte) 0x17);

        super.attach();
    }

    public final void release() {
        GameScreen2 screen = GameScreen2.getInstance();

        // Release soft-key controls
        if (leftButton != null) {
            leftButton.setParent((Widget2) null);
            leftButton = null;
            rightButton.setParent((Widget2) null);
            rightButton = null;
        }
        if (downButton != null) {
            downButton.setParent((Widget2) null);
            downButton = null;
        }

        // The model is unloaded and the save table paused before the bars it uses are cleared
        // below.
        screen.getCurrentGame().unload();

        ScoreCounter sc = screen.getSaveTable();
        sc.paused = true;

        // Release the board actor
        if (board != null) {
            // hasCells() is the only call made on the board before the reference is dropped.
            board.hasCells();
            board = null;
        }

        // Release graphics
        panelSprite = null;

        // Release score counter bars
        sc = screen.getSaveTable();
        sc.barA = null;
        sc.barB = null;
        sc.barC = null;
        sc.barD = null;
        sc.markerA = null;
        sc.markerB = null;
        sc.markerC = null;

        // Release the health bar
        if (healthBar != null) {
            GameState.menuOf().removeChild(healthBar);
            healthBar = null;
        }
        if (countdown != null) {
            // The countdown is reset and removed before messageText is dropped, matching the order
            // in which initialize() attached them.
            countdown.reset();
            screen.removeSprite(countdown, true);
            messageText.setVisible(false);
            messageText.setParent((Widget2) null);
            messageText = null;
            countdown = null;
        }

        // Release layout panels
        if (statusPanel != null) {
            statusPanel.setParent((Widget2) null);
            statusPanel = null;
        }
        if (leftPanel2 != null) {
            leftPanel2.setParent((Widget2) null);
            leftPanel2 = null;
        }

        super.release();
    }

    public final void onShow() {
        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();
        // Mode 3 is treated as campaign here: neither it nor the tutorial marks help as shown.
        boolean campaignMode = game.getMode() == 3;

        if (!tutorialMode && !campaignMode) {
            screen.setHelpShown(true);
        }

        // When the game is not active the health bar is stopped, and outside campaign and tutorial
        // the game advances with command 0x12 queued.
        if (!screen.isGameActive()) {
            stopHealthBar();

            if (game == null || !campaignMode && !tutorialMode) {
                game.next();
                queueCommand(0x12);
            }
        }
    }

    private void setLeftButtonVisibleHelper(CString text) {
        // Shows a centred message and starts its display timer
        countdown.reset();
        messageText.setText(text);

        Widget lbl = messageText;
        short cx = (short) messageX;
        short cy = (short) messageY;
        lbl.moveToFront();
        // Centres the label on (messageX, messageY); for example a width of 60 around 120 puts x
        // at 90.
        lbl.x = (short) (cx - lbl.width / 2);
        lbl.y = (short) (cy - lbl.height / 2);
        lbl.onBoundsChanged();
        lbl.moveToFront();

        countdown.finished = false;
        // 2160 ms is the display time that update() counts down, up to 100 ms per frame.
        timeLeft = 2160;
        messageText.setVisible(true);
    }

    public final void queueCommand(int reverse) {
        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();

        // Board focus is dropped and the message, countdown and backdrop are hidden before the
        // game moves on.
        doAction(0x13, true, -1);

        messageText.setVisible(false);
        countdown.reset();
        backdrop.setVisible(false);

        if (!tutorialMode) {
            // Outside the tutorial the model records the cursor cell, numbered row * 8 + column.
            game.setCell(board.row * 8 + board.column);
        }

        game.next();
        setLeftButtonVisible(false);
        screen.resetHint();
        super.queueCommand(reverse);
    }

    public final boolean handleNavigation(Widget widget, int command, int delta) {
        if (panelSprite != null) {
            GameScreen2.getInstance().setHelpShown(true);
            doAction(0x13, true, -1);
        }
        return super.handleNavigation(widget, command, delta);
    }

    public final void doAction(int actionId, boolean flag, int coord) {
        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();

        // A coord of -1 leaves selectedIndex unchanged.
        if (coord != -1) {
            selectedIndex = coord;
        }

        switch (actionId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            // Actions 0 to 5 place tile ids 0x18 to 0x1d and then fall through to show message
            // 0x1e + actionId; the messages of actions 7 to 9 follow the countdown and its layer
            // at 0x25 and 0x26.
            case 5: {
                boolean idle = !super.paused;
                // A tile is placed only when the parent's paused flag is clear and not in the
                // tutorial.
                if (idle && !tutorialMode) {
                    screen.tryPlaceTile(actionId + 0x18, flag);
                }
            }
            // falls through

            case 7:
            case 8:
            case 9: {
                if (!tutorialMode && flag) {
                    ObjectReader lib = screen.getMenuVisible((byte) 10);
                    CString msg = (CString) lib.getSlot(actionId + (actionId < 7 ? 0x1e : 0x20));

                    // Actions 9 and 7 also place tiles 0x10 and 0x11; action 8 only shows its
                    // message.
                    if (actionId == 9) {
                        screen.tryPlaceTile(0x10, flag);
                    } else if (actionId == 7) {
                        screen.tryPlaceTile(0x11, flag);
                    }

                    // While the timeline is busy the message is skipped, but any tile above is
                    // still placed.
                    if (!timeline.isBusy()) {
                        setLeftButtonVisibleHelper(msg);
                    }
                }
                break;
            }

            case 6: {
                if (flag) {
                    // Board focus is dropped before the level message is built; the overlay is
                    // refreshed even if the message is skipped.
                    doAction(0x13, true, -1);
                    ObjectReader lib = screen.getMenuVisible((byte) 10);
                    CString baseMsg = (CString) lib.getSlot(0x24);
                    CString copy = new CString(baseMsg);

                    // Searches only up to the template's terminated length; idx stays -1 when no
                    // 0x38 byte is found.
                    int len = CStrings.cstrLength(baseMsg.data);
                    int i = 0;
                    int idx = -1;
                    while (true) {
                        if (i >= len) break;
                        if (baseMsg.data[i] == 0x38) {  // first '8' placeholder
                            idx = i;
                            break;
                        }
                        i++;
                    }
                    int pos = idx;

                    int hint = game.getLevel();
                    // Only right for levels 0 to 99. For example 42 writes '4' and '2'. It assumes
                    // the template has the placeholder and a byte after it.
                    int digit10 = 0x30 + hint / 10;
                    int pos2 = pos + 1;
                    copy.data[pos] = (byte) digit10;
                    int digit1 = 0x30 + hint % 10;
                    copy.data[pos2] = (byte) digit1;

                    if (!timeline.isBusy() && game.getState() != 0) {
                        setLeftButtonVisibleHelper(copy);
                    }
                    showOverlay();
                }
                break;
            }

            case 0xf:
                // Resets the idle reshuffle timer and redraws the status text when flag is set.
                idleTicks = 0;
                refreshScore(flag);
                break;

            case 0x10:
                paused2 = true;
                break;

            case 0x12:
            case 0x13:
                if (flag) {
                    // With flag set, 0x12 turns board focus on and 0x13 turns it off.
                    board.updateFocus(actionId == 0x12);
                    board.updatePosition();
                }
                break;

            case 0x15:
                board.updateFocus(false);
                board.updatePosition();
                // Clearing controllable makes keys 5, 0xc and 0x10 do nothing until it is set
                // again.
                board.controllable = false;
                break;

            default:
                break;
        }
    }

    public final void setVisible2(boolean visible) {
        if (panelSprite != null) {
            GameScreen2 screen = GameScreen2.getInstance();
            GemModel game = screen.getCurrentGame();
            int state = game.getState();
            // Hiding always applies, but showing is refused in model state 0 or while the timeline
            // is busy.
            if ((state != 0 || !visible) && !(timeline.isBusy() && visible)) {
                panelSprite.setVisible(visible);
            }
        }
    }

    private void setLeftButtonVisible(boolean visible) {
        // Shows or hides the widget two levels above the left button's parent, not the button
        // itself.
        leftButton.parent.parent.setVisible(visible);
    }

    private void stopHealthBar() {
        // Drives the bar by Short.MAX_VALUE before resetting it, so it reaches its end state in
        // one step.
        healthBar.update(0, Short.MAX_VALUE);
        healthBar.reset();
    }

    public final void refreshScore(boolean condition) {
        CString scoreStr = new CString();
        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();
        if (condition) {
            // With condition false, timeText keeps its previous text.
            scoreStr.append(new CString(game.getStatusText()));
            timeText.setText(scoreStr);
        }
    }

    private void showOverlay() {
        GameScreen2 screen = GameScreen2.getInstance();
        CString buffer = new CString();
        // scoreText shows the current level number, not the score.
        buffer.append(new CString(screen.getCurrentGame().getLevel()));
        scoreText.setText(buffer);
    }

    public final void runTutorial(int dt) {
        // skipInput makes the tutorial skip exactly one frame and clears itself.
        if (skipInput) {
            skipInput = false;
            return;
        }

        GameScreen2 screen = GameScreen2.getInstance();
        GemModel game = screen.getCurrentGame();

        if (screen.isHelpShown() || game.getState() == 0) {
            return;
        }

        // lifeCounter falls even while a stage is locked, so a locked stage still ends when its
        // time runs out.
        lifeCounter -= dt;
        if ((inputLocked && lifeCounter >= 0) || gameOver) {
            return;
        }
        if (GameScreen2.getInstance().isHelpShown()) {
            return;
        }

        // The save table ticks only on frames that get this far.
        screen.getSaveTable().tick(dt);

        if (lifeCounter < 0) {
            // Mode-specific jumps change the stage order. In mode 1, 0xd goes to 0x14. In mode 2
            // the order runs 0x12, 0x20, 0x21, 0x22, 0x13, 0x15. Every other stage just
            // increments.
            if (stage == 0xd && game.getMode() == 1) {
                stage = 0x14;
            } else if (stage == 0x12 && game.getMode() == 2) {
                stage = 0x20;
            } else if (stage == 0x13 && game.getMode() == 2) {
                stage = 0x15;
            } else if (stage == 0x22 && game.getMode() == 2) {
                stage = 0x13;
            } else {
                stage++;
            }

            levelCount++;
            // Once levelCount exceeds speedLimit the tutorial ends once: slot 0x14 goes on soft
            // key 5 and channel mode - 1 is switched off. In mode 1 this is the eighteenth stage
            // change.
            if (levelCount > speedLimit) {
                if (!gameOver) {
                    inputLocked = true;
                    CString gameOverMsg = new CString();
                    ObjectReader lib = GameScreen2.getInstance().getMenuVisible((byte) 6);
                    gameOverMsg.append((CString) lib.getSlot(0x14));
                    setSoftKeyItem(5, gameOverMsg);
                    leftItem.setActive(true);
                    gameOver = true;
                    screen.setChannelOn(game.getMode() - 1, false);
                }
                return;
            }

            // The new stage length is loaded and the lock is lifted, so the stage's action below
            // can run.
            lifeCounter = levelTable[stage][0];
            inputLocked = false;
            accumulator = 0;

            int levelName = levelTable[stage][1];
            if (levelName != 0xffffffff) {
                moveCount++;

                ObjectReader lib = GameScreen2.getInstance().getMenuVisible((byte) 6);
                CString summaryText = new CString();

                titleText.setText((CString) lib.getSlot(levelName));
                // Centres the title vertically in its parent; for example a height of 105 and a
                // title of 19 give y = 43.
                short newY = (short) ((titleText.parent.height - titleText.height) / 2);
                titleText.setPosition(titleText.x, newY);
                inputLocked = true;

                summaryText.append((CString) lib.getSlot(0x15));
                summaryText.concat(new CString(moveCount));
                summaryText.concat((CString) lib.getSlot(0x16));

                CString numText = new CString();
                int points = 0;
                // The number shown in brackets is 6 for mode 1 and 9 for mode 2, less 4 when the
                // mode is not 1 and channel 1 is off; for example mode 2 with channel 1 off shows
                // 5.
                if (game.getMode() == 1) {
                    points += 6;
                } else if (game.getMode() == 2) {
                    points += 9;
                }
                if (game.getMode() != 1 && !screen.isChannelOn(1)) {
                    points -= 4;
                }
                numText.setFromInt(points);

                summaryText.concat(numText);
                CString suffix = new CString();
                suffix.append(CStrings.fromString(")"));
                summaryText.concat(suffix);

                infoText.setText(summaryText);
            }
            backdrop.moveToBack();
        }

        // Stages that end in break lock input after one run. Stages that return early keep running
        // every frame until they lock themselves, and unlisted stages do nothing.
        switch (stage) {
            case 3: {
                board.updateFocus(true);
                break;
            }
            case 6:
            case 5:
            case 4: {
                board.handleKey(game.getState(), 3);
                break;
            }
            case 9:
            case 0x20: {
                game.select(board.row, board.column);
                board.setSpeed(game.getState());
                break;
            }
            case 0xc: {
                // The save table is unpaused only for this call and paused again right after,
                // since the tutorial keeps it paused otherwise.
                screen.getSaveTable().paused = false;
                board.handleKey(game.getState(), 1);
                screen.getSaveTable().paused = true;
                break;
            }
            case 0xd: {
                if (game.getMode() == 2) {
                    screen.getSaveTable().paused = false;
                    screen.getSaveTable().addScore(10, true, 2);
                    screen.getSaveTable().paused = true;
                }
                inputLocked = true;
                return;
            }
            case 0x10: {
                accumulator += dt;
                screen.getSaveTable().paused = false;
                // Gives the save table one Short.MAX_VALUE tick for every 45 ms that has built up,
                // and stops the stage once it reports an outcome.
                while (accumulator >= 0x2d) {
                    accumulator -= 0x2d;
                    screen.getSaveTable().tick(Short.MAX_VALUE);
                }
                if (screen.getSaveTable().outcome != 0) {
                    screen.getSaveTable().animateResult(false, true, false);
                    inputLocked = true;
                }
                screen.getSaveTable().paused = true;
                return;
            }
            case 0x15: {
                accumulator += dt;
                screen.getSaveTable().paused = false;
                // Awards 20 points for every 400 ms built up; for example 1000 ms gives two awards
                // and carries 200 ms over.
                while (accumulator >= 400) {
                    accumulator -= 400;
                    game.addScore(20);
                    if (game.getMode() == 2) {
                        screen.getSaveTable().addScore(20, true, 3);
                    }
                }
                screen.getSaveTable().paused = true;
                return;
            }
            case 0x16: {
                accumulator += dt;
                screen.getSaveTable().paused = false;
                // Awards 30 points for every 150 ms, and the stage locks once the save table
                // reports an outcome.
                while (accumulator >= 150) {
                    accumulator -= 150;
                    game.addScore(30);
                    if (game.getMode() == 2) {
                        screen.getSaveTable().addScore(30, true, 2);
                    }
                }
                if (screen.getSaveTable().outcome != 0) {
                    screen.getSaveTable().animateResult(true, false, true);
                    inputLocked = true;
                }
                screen.getSaveTable().paused = true;
                return;
            }
            case 0x21: {
                screen.getSaveTable().paused = false;
                board.handleKey(game.getState(), -1);
                screen.getSaveTable().paused = true;
                break;
            }
            case 0x22: {
                // A nonzero outcome is cleared, the score set to 1 and bars A and D with marker A
                // shown again, so the save table can be used again after stage 0x16.
                if (screen.getSaveTable().outcome != 0) {
                    screen.getSaveTable().outcome = 0;
                    screen.getSaveTable().paused = false;
                    screen.getSaveTable().score = 1;
                    screen.getSaveTable().barA.setVisible(true);
                    screen.getSaveTable().markerA.setVisible(true);
                    screen.getSaveTable().barD.setVisible(true);
                }
                if (game.getMode() == 2) {
                    screen.getSaveTable().paused = false;
                    screen.getSaveTable().addScore(10, true, 1);
                    screen.getSaveTable().paused = true;
                }
                break;
            }
            default:
                return;
        }
        inputLocked = true;
    }
}
