/*
 * Runs one match. loadState pulls labels, animations and bindings from the store by fixed index,
 * wraps several nodes in CheckpointSprite layers and builds the board and piece views, and release
 * undoes that wiring and restores the key map. onEvent runs each frame: it ends animations that
 * reached their end positions, steps a phase machine kept in phase and phaseTimer, updates players
 * only while that machine lets the game run, and turns each player's flags into view, sound and
 * effect changes before clearing them. handleSoftKey tracks the two side keys so onEvent can
 * repeat the held one. The label helpers raise milestone, time and danger effects.
 */
package game.board;

import app.engine.AnimatedFrame;
import app.engine.Sequencer;
import app.engine.IntervalSet;
import app.engine.LayoutBox;
import app.engine.Container;
import app.engine.KeyHandler;
import app.engine.MainCanvas;
import app.engine.FixedPoint;
import app.engine.CallCounter;
import app.engine.TextMeasurer;
import app.engine.AnimatedSprite;
import app.engine.Drawable;
import app.engine.ParagraphBreaker;
import app.engine.Widget;
import app.engine.ObjectDecoder;
import app.engine.ShortPair;
import app.engine.FrameElement;
import app.engine.NullTermString;
import app.engine.TextUtil;
import app.tetris.TetrisBoard;
import app.audio.TurnController;

/**
 * Screen that runs a match. loadState builds the board, piece and preview views from the store,
 * onEvent advances players and effects each frame, and release removes everything again. Effects
 * are numbered; startEffect and stopEffect pair up by number, and pendingTransition holds the
 * effect the game waits for.
 */
public final class ResultScreen extends GameScreen2 {
    /**
     * Set once player 0's time reaches the limit in playIntro, or when player 0 raises flag 10.
     * While it is set, updateDanger keeps the danger look on, and updateTime in mode one shows
     * store text 19 instead of a time.
     */
    private boolean goalReached;
    /**
     * Index 0 is player 0's view. Index 1 is filled only in dual mode outside mode five. In mode
     * four it is the same object as index 0; otherwise it is a second GameBoard for player 1.
     */
    private GameBoard[] boardViews = new GameBoard[2];
    private Channel match;
    private MenuPanel currentPieceView;
    private MenuPanel holdView;
    private MenuPanel ghostView;
    private MenuPanel secondPieceView;
    private MenuPanel dropEffectView;
    private CheckpointSprite dropEffectLayer;
    /**
     * The first index is the player and the second is the preview slot 0 to 3. The second row is
     * built only when boardCount returns 2, that is, in mode four.
     */
    private MenuPanel[][] nextViews = new MenuPanel[2][4];
    private Container nextContainer;
    private ParagraphBreaker levelLabel;
    private ParagraphBreaker linesLabel;
    private ParagraphBreaker scoreLabel;
    private ParagraphBreaker extraLabel;
    private ParagraphBreaker rivalScoreLabel;
    private ParagraphBreaker timeLabel;
    private ParagraphBreaker messageLabel;
    private Sequencer messageAnimation;
    private ParagraphBreaker ownScoreLabel;
    private ParagraphBreaker rivalScoreLabelAlt;
    /**
     * Texts read from store 11 to 18. Index 0 is the game-over message, 1 plus match.current is
     * the round message of phase 4, and 6 is the bar message of showMessage.
     */
    private NullTermString[] messages = new NullTermString[8];
    /**
     * 0 when no spin animation is tracked, else the code 6 to 9 last started. onEvent stops that
     * code once the side it watches reaches 200.
     */
    private byte spinEffect;
    private Widget spinPanel;
    private Sequencer[] spinAnimations = new Sequencer[2];
    private Sequencer bonusAnimation;
    private CheckpointSprite[] spinLayers = new CheckpointSprite[2];
    private Container spinContainer;
    private Sequencer[] sideAnimations = new Sequencer[2];
    private CheckpointSprite[] cornerLayers = new CheckpointSprite[4];
    private AnimatedSprite rivalStatusSprite;
    private AnimatedSprite statusSprite;
    private Container statusContainer;
    /**
     * Last status shown for player 0. The value 5 means the status panel is hidden, and onEvent
     * uses it to tell a closing, backwards status animation from an opening one.
     */
    private int currentStatus;
    private Sequencer statusAnimation;
    private Sequencer rivalStatusAnimation;
    private IntervalSet introClip;
    private IntervalSet outroClip;
    private Sequencer statusFlashAnimation;
    /**
     * Countdown before the held side key is sent again. A press sets it to 300, and onEvent adds
     * 30 after each repeat, so after the first 300 the key repeats every 30.
     */
    private int repeatTimer;
    /**
     * Time value last shown by updateTime, advanced in steps of 1000.
     */
    private int lastTimeTick;
    /**
     * Key that onEvent sends to player 0 on each repeat; 0 when no side key is down or both sides
     * are down.
     */
    private int heldKey;
    private Sequencer lockAnimation;
    private MenuPanel lockedPieceView;
    private AnimatedFrame lockBinding;
    private boolean introDone;
    private IntervalSet countdownClip;
    private Sequencer comboAnimation;
    private boolean comboRepeat;
    private Sequencer[] milestoneAnimations = new Sequencer[3];
    /**
     * Next drop score that plays effect 25. loadState sets it and updateScore advances it.
     */
    private int nextScoreMilestone;
    /**
     * Next line count that plays effect 27, kept on steps of 10.
     */
    private int nextLinesMilestone;
    /**
     * Remaining-time threshold at or below which updateTime plays effect 29. Each warning lowers
     * it by 30000.
     */
    private int nextTimeWarning;
    /**
     * Cleared once the shown time is at or below 10999, which ends the time warnings.
     */
    private boolean timeWarningsEnabled;
    private Sequencer backgroundAnimation;
    private CheckpointSprite[] frameLayers = new CheckpointSprite[6];
    /**
     * Player whose preview row the slide of effect 3 moves. refreshNext sets it when it reloads a
     * row.
     */
    private byte nextViewPlayer;
    private Sequencer nextAnimation;
    private Sequencer[] holdAnimations = new Sequencer[2];
    private Container[] previewContainers = new Container[2];
    private Sequencer lineSendAnimation;
    private Sequencer barAnimation;
    private Sequencer barOverlayAnimation;
    /**
     * Set when a player ends the match in mode four. It makes a bar transition end when it reaches
     * the middle position 825, and it lets startEffect skip the phase 1 wait and recreate the bar
     * element.
     */
    private boolean barFinished;
    /**
     * False until the bar has moved once. The first move starts from the middle position 825
     * instead of from a side end.
     */
    private boolean barMoved;
    /**
     * True while the bar sits at the side 0 end, position 0. isBarSide compares against it.
     */
    private boolean barOnLeft;
    /**
     * Last value of match.bracketForTicks. updateBar shows a banner when it changes.
     */
    private int lastStreak;
    /**
     * 0 when nothing is awaited; otherwise 2, 12, 13, 32 or 33 while onEvent waits for that clip
     * to reach its end.
     */
    private byte pendingTransition;
    private ParagraphBreaker playerTwoLabel;
    /**
     * Phase machine stepped in onEvent: 0 start, 1 waiting for pendingTransition, 3 game running,
     * 4 preparing the round message, 5 between rounds, 6 leaving after game over, 7 waiting for
     * command 2. Only phases 0, 1 and 3 can let the players run.
     */
    private byte phase;
    /**
     * Whether each player's danger look is on, so setDanger runs only when the state changes.
     */
    private boolean[] dangerShown = new boolean[2];
    private Sequencer gameOverAnimation;
    private Sequencer modeBackground;
    private Sequencer versusBackground;
    /**
     * Delay before the next phase step in onEvent. The step runs only once it is 0 or below;
     * phases 5 and 6 set it to 1000 and 3000.
     */
    private int phaseTimer;
    /**
     * Per side, whether one of its keys is down. When both are true, key repeat is cancelled.
     */
    private boolean[] sideKeysHeld = new boolean[2];
    /**
     * Set on flag 11 so the next line-clear voice is skipped, leaving sound 12 played at that
     * point.
     */
    private boolean skipNextComboVoice;
    /**
     * Set when the side 1 bar message has to wait for a running banner. onEvent shows the message
     * when the banner passes 500.
     */
    private boolean messagePending;
    private Sequencer bannerAnimation;
    private CheckpointSprite bannerLayer;
    private Sequencer bannerTextAnimation;

    /**
     * Keeps the match and sets the start values. The status starts hidden (5), the first key
     * repeat waits 300, and lastTimeTick starts at -1000 so the first time refresh comes once time
     * passes 0.
     */
    public ResultScreen(byte screenType, Channel match) {
        super((byte) 17);
        this.match = match;
        spinEffect = 0;
        currentStatus = 5;
        repeatTimer = 300;
        lastTimeTick = -1000;
        heldKey = 0;
        nextScoreMilestone = 500;
        nextLinesMilestone = 10;
        nextTimeWarning = 90000;
        nextViewPlayer = 0;
        barOnLeft = true;
        pendingTransition = 0;
        phase = 0;
        for (int i = 0; i < 2; i++) {
            dangerShown[i] = false;
        }
        // Outside active mode five the link state goes back to 0. In that mode loadState reads
        // linkState to decide whether the intro plays.
        if (!this.match.isModeFiveActive()) {
            this.match.linkState = 0;
        }
        for (int i = 0; i < 2; i++) {
            sideKeysHeld[i] = false;
        }
    }

    /**
     * Without a set game mode, pausing becomes command 24, which onCommand passes on, as 40 during
     * phase 6, instead of the normal pause.
     */
    public final void onPause() {
        if (!TetrisGame.getInstance().isModeSet()) {
            onCommand(24);
            return;
        }
        super.onPause();
    }

    /**
     * Builds every view from the match as it stands, so it also serves a resumed match. introDone
     * decides whether the countdown and intro timers run, and the current, hold and preview pieces
     * are taken from player 0's board.
     */
    public final void loadState() {
        TetrisGame game = TetrisGame.getInstance();
        // The HUD is disabled here and enabled again in release.
        game.disableHud();
        super.loadState();
        KeyHandler display = MainCanvas.gameController.canvasState;
        display.clearPressedKeys();
        // Fills only unset entries with their own index; release clears every entry still mapped to
        // itself.
        for (short s = 0; s < 29; s++) {
            if (display.keyMap[s] == 0) {
                display.keyMap[s] = s;
            }
        }
        // Input mode 1 while the match runs; release sets mode 2.
        InputMode.set(1);
        resetInput();
        game.refreshScreen();
        // Six frame nodes at store 137 to 142, each driven by the binding at the same offset from
        // 131.
        for (int i = 0; i < 6; i++) {
            LayoutBox frameBinding = (AnimatedFrame) store.getValue(i + 131);
            Widget frame = (Widget) store.getValue(i + 137);
            // Each node is wrapped in a CheckpointSprite of the same size, and the binding drives the layer
            // rather than the node. Corners, spin nodes and the banner follow the same pattern.
            frameLayers[i] = new CheckpointSprite();
            frameLayers[i].setSize(frame.width, frame.height);
            TetrisGame.relinkNode(frame, frameLayers[i]);
            frame.setParent(frameLayers[i]);
            frameBinding.attach(frameLayers[i], 103);
        }
        // Sets elements 129 and 130 to positions 1167 and 2334. The field only holds them here and
        // is replaced just below by the element for index 128.
        for (int i = 0; i < 2; i++) {
            backgroundAnimation = (Sequencer) store.getValue(i + 129);
            backgroundAnimation.position = (i + 1) * 1167;
        }
        backgroundAnimation = TetrisGame.createElement(store, 128);
        // Marks the background animation as running so that updateLevel and setDanger can change
        // its speed.
        backgroundAnimation.finished = false;
        // Four corner nodes at 158 to 161, with bindings 154 to 157, wrapped like the frames.
        for (int i = 0; i < 4; i++) {
            Widget corner = (Widget) store.getValue(i + 158);
            LayoutBox cornerBinding = (AnimatedFrame) store.getValue(i + 154);
            cornerLayers[i] = new CheckpointSprite();
            cornerLayers[i].setSize(corner.width, corner.height);
            TetrisGame.relinkNode(corner, cornerLayers[i]);
            corner.setParent(cornerLayers[i]);
            cornerBinding.attach(cornerLayers[i], 103);
        }
        // The two side animations at 152 and 153 get one zero step, so they show their first frame
        // before startEffect 10 or 11 adds them to the timeline.
        for (int i = 0; i < 2; i++) {
            sideAnimations[i] = (Sequencer) store.getValue(i + 152);
            sideAnimations[i].onEvent(0, 0);
        }
        // Decides whether the intro still has to run. In active mode five the intro counts as done
        // unless linkState is 1, and in that case linkState moves to 2. Otherwise it counts as
        // done once player 0's getScore value is non-zero, so a match resumed later skips the
        // countdown.
        if (match.isModeFiveActive()) {
            introDone = match.linkState != 1;
            if (!introDone) {
                match.linkState = 2;
            }
        } else {
            introDone = match.panels[0].getCounter().getScore() != 0;
        }
        Container firstStage = (Container) store.getValue(1);
        Container secondStage = (Container) store.getValue(6);
        rivalStatusAnimation = TetrisGame.createElement(store, 98);
        if (!match.isModeThreeB()) {
            ((Container) store.getValue(5)).updateVisible(false);
        }
        levelLabel = (ParagraphBreaker) store.getValue(54);
        messageLabel = (ParagraphBreaker) store.getValue(100);
        messageAnimation = TetrisGame.createElement(store, 101);
        messageLabel.updateVisible(false);
        linesLabel = (ParagraphBreaker) store.getValue(61);
        for (int i = 0; i < 8; i++) {
            messages[i] = (NullTermString) store.getValue(i + 11);
        }
        bannerAnimation = TetrisGame.createElement(store, 185);
        bannerTextAnimation = (Sequencer) store.getValue(201);
        Widget bannerNode = (Container) store.getValue(186);
        bannerLayer = new CheckpointSprite();
        bannerLayer.setSize(bannerNode.width, bannerNode.height);
        TetrisGame.relinkNode(bannerNode, bannerLayer);
        bannerNode.setParent(bannerLayer);
        for (int i = 0; i < 2; i++) {
            ((AnimatedFrame) store.getValue(i + 199)).attach(bannerLayer, 103);
        }
        // Counts the side panels used. Each setupPanel call takes slot panelCount, so its title
        // sits at 58 + 2·slot and its value at 59 + 2·slot. The loop below shows containers 55
        // onward, one for each slot used.
        int panelCount = 0;
        // Mode four B fills slots 0 and 1 with the two players' scores, aligned toward each other
        // (2 and 0), and puts time text 68 into title 71.
        if (match.isModeFourB()) {
            scoreLabel = setupPanel(0, 66);
            scoreLabel.setAlignment((byte) 2);
            ((ParagraphBreaker) store.getValue(58)).setAlignment((byte) 2);
            panelCount++;
            rivalScoreLabel = setupPanel(1, 66);
            rivalScoreLabel.setAlignment((byte) 0);
            ((ParagraphBreaker) store.getValue(60)).setAlignment((byte) 0);
            panelCount++;
            ParagraphBreaker timeTitle = (ParagraphBreaker) store.getValue(71);
            NullTermString timeText = (NullTermString) store.getValue(68);
            timeTitle.setText(new NullTermString(timeText));
            ownScoreLabel = (ParagraphBreaker) store.getValue(88);
            rivalScoreLabelAlt = (ParagraphBreaker) store.getValue(86);
            // Shows three containers per player: 89 to 91 for player 0 and 92 to 94 for player 1,
            // since i*6/2 is 3i.
            for (int i = 0; i < match.panelCount(); i++) {
                for (int j = 0; j < 3; j++) {
                    ((Container) store.getValue(89 + i * 6 / 2 + j)).updateVisible(true);
                }
            }
            for (int i = 0; i < 6; i++) {
                ((Widget) store.getValue(i + 204)).updateVisible(true);
            }
            lineSendAnimation = TetrisGame.createElement(store, 85);
        } else {
            // Other modes fill the slots in the order score, time, goal, lines, extra, and skip
            // those the mode lacks. For example, a match with time and lines but no score puts
            // time in slot 0 and lines in slot 1.
            if (match.isRunning()) {
                // Mode 3 shows the score in the fixed label 73 and takes no slot; updateScore then
                // places it beside title 72.
                if (match.mode == 3) {
                    scoreLabel = (ParagraphBreaker) store.getValue(73);
                } else {
                    scoreLabel = setupPanel(0, 66);
                    panelCount++;
                }
            }
            if (match.isTwoOrActive()) {
                timeLabel = setupPanel(panelCount, 67);
                updateTime();
                panelCount++;
            }
            if (match.isModeFive()) {
                linesLabel = setupPanel(panelCount, 65);
                panelCount++;
            }
            if (match.isIdleOrTwo()) {
                linesLabel = setupPanel(panelCount, 64);
                panelCount++;
                if (match.isIdle()) {
                    extraLabel = setupPanel(panelCount, 69);
                    panelCount++;
                }
            }
        }
        // In modes 3 and 4 every used panel moves to y 235. The first panel also shifts right by
        // 179 and shows its second child instead of its first.
        for (int i = 0; i < panelCount; i++) {
            Container panel = (Container) store.getValue(i + 55);
            panel.updateVisible(true);
            if (match.mode == 4 || match.mode == 3) {
                panel.setPosition((short) (((Widget) panel).posX + (i == 0 ? 179 : 0)), (short) 235);
                if (i == 0) {
                    panel.getChild(0).updateVisible(false);
                    panel.getChild(1).updateVisible(true);
                }
            }
        }
        playerTwoLabel = (ParagraphBreaker) store.getValue(10);
        // Player two's label shows in dual mode. In mode four B it is moved to x 3 and then
        // hidden, together with label 87.
        if (match.isDualMode()) {
            playerTwoLabel.updateVisible(true);
            if (match.isModeFourB()) {
                playerTwoLabel.setPosition((short) 3, playerTwoLabel.posY);
                ((ParagraphBreaker) store.getValue(87)).updateVisible(false);
                playerTwoLabel.updateVisible(false);
            }
        } else {
            playerTwoLabel.updateVisible(false);
        }
        bonusAnimation = TetrisGame.createElement(store, 45);
        // In mode three C the bonus animation is marked as running from the start.
        if (match.isModeThreeC()) {
            bonusAnimation.finished = false;
        }
        spinPanel = (Widget) store.getValue(51);
        spinPanel.updateVisible(false);
        spinContainer = null;
        spinContainer = (Container) store.getValue(50);
        // The spin nodes at 52 and 53 get their own layers, start hidden, and are driven by
        // bindings 46 and 47 with animations 43 and 44.
        for (int i = 0; i < 2; i++) {
            Widget spinNode = (Container) store.getValue(i + 52);
            spinLayers[i] = new CheckpointSprite();
            spinLayers[i].setSize(spinNode.width, spinNode.height);
            TetrisGame.relinkNode(spinNode, spinLayers[i]);
            spinNode.setParent(spinLayers[i]);
            spinLayers[i].updateVisible(false);
            spinAnimations[i] = TetrisGame.createElement(store, i + 43);
            ((AnimatedFrame) store.getValue(i + 46)).attach(spinLayers[i], 103);
        }
        boolean firstSpin;
        // The assignment inside the condition records whether player 0 is pending. isPending(1) is
        // asked only when player 0 is not pending, so player 0 wins when both are.
        if ((firstSpin = match.isPending((byte) 0)) || match.isPending((byte) 1)) {
            showSpinPanel(true);
            startEffect(firstSpin ? (byte) 6 : (byte) 7);
            // Starts at 200, the point where onEvent stops it, so an active spin shows without
            // replaying.
            spinAnimations[firstSpin ? 0 : 1].position = 200;
        }
        ObjectDecoder boardResources = game.getScreen((byte) 32, false);
        // Player 0's grid is shown on the first stage. The extra true argument is passed only for
        // this view.
        boardViews[0] = new GameBoard(match.panels[0].getCounter().getGrid(), boardResources, true);
        boardViews[0].setParent(firstStage);
        gameOverAnimation = (Sequencer) store.getValue(30);
        ObjectDecoder pieceResources = game.getScreen((byte) 29, false);
        // The locked piece view is driven by lockBinding, which startEffect 31 restarts when a
        // piece lands from far.
        lockAnimation = (Sequencer) store.getValue(165);
        lockBinding = (AnimatedFrame) store.getValue(166);
        lockedPieceView = new MenuPanel(pieceResources, 6);
        lockedPieceView.setParent(firstStage);
        lockBinding.attach(lockedPieceView, 1);
        // Extra backgrounds join the canvas timeline for mode 3 and mode four. release removes
        // whichever of them is set.
        if (match.mode == 3) {
            modeBackground = (Sequencer) store.getValue(203);
            MainCanvas.gameController.canvasState.timeline.addChild(modeBackground);
        }
        if (match.isModeFour()) {
            versusBackground = (Sequencer) store.getValue(95);
            MainCanvas.gameController.canvasState.timeline.addChild(versusBackground);
            ((ParagraphBreaker) store.getValue(96)).setText(new NullTermString(match.lineGoal));
        }
        if (match.isDualMode() && !match.isModeFive()) {
            if (match.isModeFour()) {
                // Versus boards share one view, so both indexes point to the same GameBoard.
                boardViews[1] = boardViews[0];
            } else {
                ObjectDecoder secondResources = game.getScreen((byte) 30, false);
                boardViews[1] = new GameBoard(match.panels[1].getCounter().getGrid(), secondResources);
                boardViews[1].setParent(secondStage);
            }
        }
        secondPieceView = new MenuPanel(pieceResources, 7);
        secondPieceView.setParent(firstStage);
        // In mode four the second piece view follows player 1's ghost piece while player 1's board
        // state is 5; otherwise it starts hidden.
        if (match.isModeFour()) {
            if (match.panels[1].getCounter().getState() == 5) {
                secondPieceView.attachMover(match.panels[1].getCounter().getGhostPiece(), true);
                secondPieceView.updatePosition();
            } else {
                secondPieceView.updateVisible(false);
            }
        } else {
            secondPieceView.updateVisible(false);
        }
        ghostView = new MenuPanel(pieceResources, 7);
        ghostView.setParent(firstStage);
        currentPieceView = new MenuPanel(pieceResources, 4);
        currentPieceView.setParent(firstStage);
        // A piece counts as current only if it exists and has not landed. A landed piece leaves
        // the current and ghost views empty.
        Piece current = match.panels[0].getCounter().getCurrentPiece();
        boolean hasCurrent = current != null && !current.landed;
        if (hasCurrent) {
            currentPieceView.attachMover(current, false);
            currentPieceView.updatePosition();
        }
        // The ghost needs the option on, an unlinked match and a current piece.
        if (match.ghostEnabled && !match.isLinked() && hasCurrent) {
            ghostView.attachMover(match.panels[0].getListener(), true);
            ghostView.updatePosition();
        } else {
            ghostView.updateVisible(false);
        }
        Container holdContainer = (Container) store.getValue(9);
        holdView = new MenuPanel(pieceResources);
        holdView.setParent(holdContainer);
        Piece held = match.panels[0].getCounter().getHeldPiece();
        // With no held piece the hold view stays hidden. The visibility of previewContainers[1]
        // below also reads this view's mover.
        if (held == null) {
            holdView.updateVisible(false);
        } else {
            holdView.attachMover(held, false);
        }
        // The drop effect view plays animation 48 inside its own layer on the first stage and is
        // moved by binding 49. onEvent starts it on flag 3 when the board holds no blocks.
        Sequencer dropAnimation = (Sequencer) store.getValue(48);
        ObjectDecoder dropResources = game.getScreen((byte) 31, false);
        dropEffectView = new MenuPanel(dropResources, 5, dropAnimation);
        dropEffectLayer = new CheckpointSprite();
        dropEffectLayer.setParent(firstStage);
        dropEffectView.setParent(dropEffectLayer);
        ((LayoutBox) store.getValue(49)).attach(dropEffectLayer, 103);
        nextAnimation = TetrisGame.createElement(store, 32);
        int boards = boardCount();
        for (int i = 0; i < 2; i++) {
            holdAnimations[i] = TetrisGame.createElement(store, i + 41);
            previewContainers[i] = (Container) store.getValue(i + 39);
        }
        // Builds four preview views per board. Slots 0 to 3 sit at y 0, 55, 93 and 131: the first
        // two are 55 apart and the rest 38 apart, so slot 3 is at 55 + 2·38 = 131. Each view gets
        // j - 1 as its parameter.
        for (int i = 0; i < boards; i++) {
            Container nextStage = (Container) store.getValue(i + 7);
            for (int j = 0; j < 4; j++) {
                nextViews[i][j] = new MenuPanel(pieceResources, j - 1);
                nextViews[i][j].setParent(nextStage);
                nextViews[i][j].setPosition((short) 0, j <= 1 ? (short) (j * 55) : (short) (55 + (j - 1) * 38));
                // Mode three C uses bindings 107 to 110. Mode four uses 74 + 4i + j, which is 74
                // to 77 for player 0 and 78 to 81 for player 1. The intro bindings 26 to 29 are
                // attached when the intro has not run, or in active mode five.
                if (match.isModeThreeC()) {
                    ((LayoutBox) store.getValue(j + 107)).attach(nextViews[i][j], 5);
                }
                if (match.isModeFour()) {
                    ((LayoutBox) store.getValue(74 + (i << 2) + j)).attach(nextViews[i][j], 200);
                }
                if (!introDone || match.isModeFiveActive()) {
                    ((LayoutBox) store.getValue(j + 26)).attach(nextViews[i][j], 5);
                }
            }
            // A linked match leaves the previews empty. A linked match, or mode four before the
            // intro, also hides the preview stage, which stopEffect 2 shows again.
            if (!match.isLinked()) {
                refreshNext((byte) i);
            }
            if (match.isLinked() || match.isModeFour() && !introDone) {
                nextStage.updateVisible(false);
            }
        }
        // The next-preview container shows only when slot 0 has a piece. The hold container shows
        // when a piece is held, and in mode four regardless.
        previewContainers[0].updateVisible(nextViews[0][0].mover != null);
        previewContainers[1].updateVisible(holdView.mover != null || match.isModeFour());
        statusFlashAnimation = (Sequencer) store.getValue(151);
        nextContainer = (Container) store.getValue(7);
        statusSprite = (AnimatedSprite) store.getValue(112);
        statusContainer = (Container) store.getValue(111);
        rivalStatusSprite = (AnimatedSprite) store.getValue(97);
        // Mode three C applies both players' status at once, so their animations jump to the end
        // instead of playing.
        if (match.isModeThreeC()) {
            updateStatus((byte) 0, true);
            updateStatus((byte) 1, true);
        }
        // A status set during setup jumps to 980, the end point onEvent waits for.
        if (currentStatus != 5) {
            statusAnimation.position = 980;
            statusAnimation.onEvent(0, 0);
        }
        // Picks countdown clip 24, or 25 in active mode five and mode four. It rewinds the clip
        // and steps it once at 0 so it shows its first frame before startEffect 2 adds it to the
        // timeline.
        if (!introDone) {
            int clip = 0;
            if (match.isModeFiveActive() || match.isModeFour()) {
                clip = 1;
            }
            countdownClip = (IntervalSet) store.getValue(clip + 24);
            countdownClip.position = 0;
            countdownClip.onEvent(0, 0);
            countdownClip.reset();
        }
        // A linked match in active mode five starts from a fresh board: the current piece view is
        // emptied and player 0's board restarts at match.level.
        if (match.isModeFiveActive()) {
            if (match.isLinked()) {
                currentPieceView.attachMover((Piece) null, false);
                match.panels[0].getCounter().restart(match.level);
                updateDanger((byte) 0);
                boardViews[0].refreshCells();
            }
            introClip = (IntervalSet) store.getValue(167);
            outroClip = (IntervalSet) store.getValue(168);
        }
        // Mode four places the bar. Before the intro it sits at 825, midway between the side ends
        // 0 and 1650; afterwards it sits at 0 for side 0 and at 1650 for side 1. lastStreak is 0
        // on a fresh match, so a later change of bracket shows its banner.
        if (match.isModeFour()) {
            lastStreak = match.panels[0].getCounter().getScore() == 0 ? 0 : match.bracketForTicks();
            barAnimation = (Sequencer) store.getValue(82);
            barOverlayAnimation = (Sequencer) store.getValue(84);
            byte side = (byte) match.current;
            barOnLeft = side == 0;
            updateBar((byte) match.current, true);
            barMoved = introDone;
            int barPosition = !barMoved ? 825 : side == 0 ? 0 : 1650;
            TetrisGame.resetLabel(barOverlayAnimation, barPosition);
            TetrisGame.resetLabel(barAnimation, barPosition);
        }
        comboAnimation = (Sequencer) store.getValue(113);
        for (int i = 0; i < 3; i++) {
            milestoneAnimations[i] = (Sequencer) store.getValue(i + 162);
        }
        // Picks the first score milestone not below the current drop score, from 500, 1000 and
        // then multiples of 5000. For example, a score of 12000 steps 5000 → 10000 → 15000. A
        // score exactly on a multiple keeps that multiple, because the loop steps only while the
        // milestone is below the score.
        if (match.isIdle()) {
            int score = match.panels[0].getCounter().getDropScore();
            if (score < 500) {
                nextScoreMilestone = 500;
            } else if (score < 1000) {
                nextScoreMilestone = 1000;
            } else {
                nextScoreMilestone = 5000;
                while (nextScoreMilestone < score) {
                    nextScoreMilestone += 5000;
                }
            }
        }
        // Moves the lines milestone past the lines cleared, in steps of 10, starting from 10 or,
        // in mode two, from -40. For example, 23 lines step 10 → 20 → 30.
        if (match.isIdleOrTwo()) {
            int lines = match.panels[0].getCounter().getLinesCleared();
            if (match.isModeTwo()) {
                nextLinesMilestone = -40;
            }
            while (nextLinesMilestone <= lines) {
                nextLinesMilestone += 10;
            }
        }
        // Places the first time warning below the remaining time. It starts at 90000, or 120000 in
        // mode three B, and drops by 30000 while it is at or above the remaining time, then adds
        // 999. If it reached 0 with more than 10999 left, it becomes 10999 instead. Remaining
        // 50000 gives 30999, 20000 gives 10999, and 5000 gives 999.
        if (match.isActiveMode()) {
            timeWarningsEnabled = true;
            nextTimeWarning = 90000;
            if (match.isModeThreeB()) {
                nextTimeWarning = 120000;
            }
            int remaining = match.timeLimit - match.panels[0].getCounter().getScore();
            while (nextTimeWarning >= remaining) {
                nextTimeWarning -= 30000;
            }
            if (nextTimeWarning == 0 && remaining > 10999) {
                nextTimeWarning = 10999;
            } else {
                nextTimeWarning += 999;
            }
        }
        if (match.isModeFive()) {
            updateGoalLabel();
        }
        updateLines();
        updateLevel();
        // Before the intro, the level, title and both time titles get a Timer of 500, and
        // slotOffset becomes 500. This is the same delay that setupPanel gives to panel titles.
        if (!introDone) {
            TextMeasurer font = TetrisGame.getFontMetrics();
            listLayer.addChild(new Timer(levelLabel, font, 500));
            ParagraphBreaker title = (ParagraphBreaker) store.getValue(4);
            listLayer.addChild(new Timer(title, font, 500));
            ParagraphBreaker timeTitle = (ParagraphBreaker) store.getValue(70);
            listLayer.addChild(new Timer(timeTitle, font, 500));
            timeTitle = (ParagraphBreaker) store.getValue(71);
            listLayer.addChild(new Timer(timeTitle, font, 500));
            slotOffset = 500;
        }
        // Mode four skips the danger check here; mode three B also checks player 1.
        if (!match.isModeFour()) {
            updateDanger((byte) 0);
        }
        if (match.isModeThreeB()) {
            updateDanger((byte) 1);
        }
    }

    /**
     * After the base intro this clears slot 0. In active mode it checks again whether player 0's
     * time has reached the limit; if it has, the time label and both danger looks update at once.
     * The board's high-level flag is also taken from the current level.
     */
    public final void playIntro() {
        super.playIntro();
        setSlot(0, null, 0);
        if (TetrisGame.getInstance().getGameState().isActiveMode()) {
            goalReached = match.panels[0].getCounter().getScore() >= match.timeLimit;
            if (goalReached) {
                updateTime();
            }
            if (goalReached) {
                updateDanger((byte) 0);
                updateDanger((byte) 1);
            }
        }
        boardViews[0].highLevel = isHighLevel();
    }

    /**
     * Undoes loadState's wiring: views and layers are detached and nulled, and animations are
     * taken off the canvas timeline. Key map entries still mapped to their own index go back to 0,
     * matching the entries loadState filled in.
     */
    public final void release() {
        KeyHandler display = MainCanvas.gameController.canvasState;
        display.clearPressedKeys();
        for (short s = 0; s < 29; s++) {
            if (display.keyMap[s] == s) {
                display.keyMap[s] = 0;
            }
        }
        // Input mode 2 after the match; loadState set mode 1.
        InputMode.set(2);
        // boardViews[0] is nulled below, so a repeated release skips this cleanup.
        if (boardViews[0] != null) {
            MainCanvas.gameController.canvasState.timeline.removeChild(gameOverAnimation);
            dropEffectView.onUpdate();
            for (int i = 0; i < 2; i++) {
                // Moves each node back out of the layer that loadState wrapped around it.
                TetrisGame.relinkNode(spinLayers[i], spinLayers[i].getChild(0));
                spinLayers[i] = null;
                MainCanvas.gameController.canvasState.timeline.removeChild(spinAnimations[i]);
                MainCanvas.gameController.canvasState.timeline.removeChild(sideAnimations[i]);
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(bonusAnimation);
            for (int i = 0; i < 4; i++) {
                TetrisGame.relinkNode(cornerLayers[i], cornerLayers[i].getChild(0));
                cornerLayers[i] = null;
            }
            boardViews[0].setParent((Container) null);
            boardViews[0].onUpdate();
            boardViews[0] = null;
            if (match.isModeThreeB()) {
                boardViews[1].setParent((Container) null);
                boardViews[1].onUpdate();
                boardViews[1] = null;
            }
            boardViews[1] = null;
            currentPieceView.setParent((Container) null);
            currentPieceView = null;
            holdView.setParent((Container) null);
            holdView = null;
            ghostView.setParent((Container) null);
            ghostView = null;
            dropEffectLayer.setParent((Container) null);
            dropEffectLayer = null;
            secondPieceView.setParent((Container) null);
            secondPieceView = null;
            // Uses the same board count as loadState, so both preview rows are detached in mode
            // four.
            int boards = boardCount();
            for (int i = 0; i < boards; i++) {
                for (int j = 0; j < 4; j++) {
                    nextViews[i][j].setParent((Container) null);
                    nextViews[i][j] = null;
                }
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(messageAnimation);
            if (modeBackground != null) {
                MainCanvas.gameController.canvasState.timeline.removeChild(modeBackground);
            }
            if (versusBackground != null) {
                MainCanvas.gameController.canvasState.timeline.removeChild(versusBackground);
            }
            if (match.isModeFourB()) {
                MainCanvas.gameController.canvasState.timeline.removeChild(lineSendAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(barOverlayAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(barAnimation);
            }
            if (countdownClip != null) {
                MainCanvas.gameController.canvasState.timeline.removeChild(countdownClip);
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(comboAnimation);
            MainCanvas.gameController.canvasState.timeline.removeChild(bannerAnimation);
            MainCanvas.gameController.canvasState.timeline.removeChild(bannerTextAnimation);
            TetrisGame.relinkNode(bannerLayer, bannerLayer.getChild(0));
            bannerLayer = null;
            for (int i = 0; i < 3; i++) {
                MainCanvas.gameController.canvasState.timeline.removeChild(milestoneAnimations[i]);
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(nextAnimation);
            for (int i = 0; i < 2; i++) {
                MainCanvas.gameController.canvasState.timeline.removeChild(holdAnimations[i]);
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(rivalStatusAnimation);
            if (statusAnimation != null) {
                MainCanvas.gameController.canvasState.timeline.removeChild(statusAnimation);
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(statusFlashAnimation);
            for (int i = 0; i < 6; i++) {
                TetrisGame.relinkNode(frameLayers[i], frameLayers[i].getChild(0));
                frameLayers[i] = null;
            }
            MainCanvas.gameController.canvasState.timeline.removeChild(backgroundAnimation);
            // The HUD comes back here, after loadState disabled it.
            TetrisGame.getInstance().enableHud();
            MainCanvas.gameController.canvasState.timeline.removeChild(lockAnimation);
            lockedPieceView.setParent((Container) null);
            lockedPieceView = null;
            if (match.isModeFiveActive()) {
                MainCanvas.gameController.canvasState.timeline.removeChild(introClip);
                MainCanvas.gameController.canvasState.timeline.removeChild(outroClip);
            }
        }
        // The base release runs on every call, including when the guarded cleanup was skipped.
        super.release();
    }

    public final void onEvent(int elapsed, int delta) {
        // Only states 3 to 5 run the match logic; any other state goes straight to the base
        // handler.
        if (this.state >= 3 && this.state < 6) {
            // First ends the transition that phase 1 waits for. Putting pendingTransition back to
            // 0 lets the phase step return to phase 3.
            switch (pendingTransition) {
                case 2:
                    // The countdown is done at 640. In active mode five the round then goes on to
                    // phase 4 to show its message.
                    if (!countdownClip.isFinished() && countdownClip.position >= 640) {
                        stopEffect((byte) 2);
                        pendingTransition = 0;
                        if (match.isModeFiveActive()) {
                            phase = 4;
                        }
                    }
                    break;
                case 12:
                // A bar move ends at the middle 825 once the match is finished; otherwise it ends
                // at its side end, 0 for effect 13, which runs backwards, and 1650 for effect 12.
                // The preview then refreshes for the side reached, player 1 for 12 and player 0
                // for 13, and slides in if it changed.
                case 13:
                    if (!barAnimation.isFinished() && (barFinished && barAnimation.position >= 825
                            || !barFinished && (pendingTransition == 13 ? barAnimation.position <= 0 : barAnimation.position >= 1650))) {
                        stopEffect(pendingTransition);
                        if (refreshNext(pendingTransition == 12 ? (byte) 1 : (byte) 0)) {
                            startEffect((byte) 3);
                        }
                        pendingTransition = 0;
                    }
                    break;
                case 32:
                    if (!introClip.isFinished() && introClip.position >= 640) {
                        stopEffect((byte) 32);
                        pendingTransition = 0;
                    }
                    break;
                // The outro runs backwards from 2040. At -300 or below it ends the game-over
                // effect, restarts player 0's board at match.level, refreshes the labels and turns
                // around to run forwards from 0 at speed 1/16. Once it runs forwards past 640 it
                // stops and the screen goes to phase 4 for the next round message.
                case 33:
                    if (!outroClip.isFinished()) {
                        if (outroClip.getPhase().isEqual(FixedPoint.fromInts(1, 16)) && outroClip.position > 640) {
                            stopEffect((byte) 33);
                            phase = 4;
                            break;
                        }
                        if (outroClip.position <= -300) {
                            stopEffect((byte) 1);
                            match.panels[0].getCounter().restart(match.level);
                            updateDanger((byte) 0);
                            boardViews[0].tickCount = 0;
                            boardViews[0].refreshCells();
                            updateScore();
                            updateGoalLabel();
                            updateLevel();
                            outroClip.setPhase(FixedPoint.fromInts(1, 16));
                            TetrisGame.initLabel(outroClip, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Once phase has left 0, running animations are ended at their end positions; each
            // check skips animations already finished.
            if (phase != 0) {
                // When the preview slide ends, the hold-side slide of the same player starts:
                // effect 4 for player 0 and effect 5 for player 1.
                if (nextAnimation != null && !nextAnimation.isFinished() && nextAnimation.position >= 125) {
                    stopEffect((byte) 3);
                    startEffect(nextViewPlayer == 0 ? (byte) 4 : (byte) 5);
                }
                // The combo animation plays twice. The first time it reaches 401, comboRepeat is
                // still set by startEffect 24, so it rewinds to 0 and updateLevel runs again; the
                // second time it is stopped.
                if (!comboAnimation.isFinished() && comboAnimation.position >= 401) {
                    if (comboRepeat) {
                        comboRepeat = false;
                        comboAnimation.position = 0;
                        updateLevel();
                    } else {
                        stopEffect((byte) 24);
                    }
                }
                // Codes 6 and 8 watch side 0 and codes 7 and 9 watch side 1, the side that
                // startEffect plays forwards. The stop comes at position 200.
                if (spinEffect != 6 && spinEffect != 8) {
                    if ((spinEffect == 7 || spinEffect == 9) && !spinAnimations[1].isFinished() && spinAnimations[1].position >= 200) {
                        stopEffect(spinEffect);
                    }
                } else if (!spinAnimations[0].isFinished() && spinAnimations[0].position >= 200) {
                    stopEffect(spinEffect);
                }
                if (!sideAnimations[0].isFinished() && sideAnimations[0].position >= 400) {
                    stopEffect((byte) 10);
                }
                if (!sideAnimations[1].isFinished() && sideAnimations[1].position >= 400) {
                    stopEffect((byte) 11);
                }
                // A rival status shown forwards loops from 2601 back to 502. When effect 17 plays
                // it backwards and it goes below 0, it is stopped.
                if (!rivalStatusAnimation.isFinished()) {
                    if (rivalStatusAnimation.position >= 2601) {
                        rivalStatusAnimation.position = 502;
                    } else if (rivalStatusAnimation.position < 0) {
                        stopEffect((byte) 17);
                    }
                }
                // With the status hidden (5), the animation plays backwards and stops at 0. With a
                // status shown it stops at 980, the same end point that updateStatus and loadState
                // jump to.
                if (statusAnimation != null && !statusAnimation.isFinished()) {
                    if (currentStatus == 5 && statusAnimation.position <= 0) {
                        stopEffect((byte) 22);
                    } else if (currentStatus != 5 && statusAnimation.position >= 980) {
                        statusAnimation.finished = true;
                        MainCanvas.gameController.canvasState.timeline.removeChild(statusAnimation);
                        stopEffect((byte) 23);
                    }
                }
                // Each milestone animation is rewound and taken off the timeline at 401, so a
                // later milestone can add it again.
                for (int i = 0; i < 3; i++) {
                    if (!milestoneAnimations[i].isFinished() && milestoneAnimations[i].position >= 401) {
                        TetrisGame.resetLabelDefault(milestoneAnimations[i]);
                        MainCanvas.gameController.canvasState.timeline.removeChild(milestoneAnimations[i]);
                    }
                }
                if (!lockAnimation.isFinished() && lockAnimation.position >= 100) {
                    stopEffect((byte) 31);
                }
                if (lineSendAnimation != null && !lineSendAnimation.isFinished() && lineSendAnimation.position >= 400) {
                    stopEffect((byte) 14);
                }
                // When the banner passes 500 it is stopped, and a bar message that updateBar held
                // back is shown now.
                if (!bannerAnimation.isFinished() && bannerAnimation.position >= 500) {
                    stopEffect((byte) 35);
                    if (messagePending) {
                        showMessage(true);
                        messagePending = false;
                    }
                }
                if (!gameOverAnimation.isFinished() && gameOverAnimation.position >= 3000) {
                    stopEffect((byte) 1);
                }
            }
            // phaseTimer counts down by delta while it is not negative. The phase step below runs
            // only once it is 0 or less, so the pauses set for phases 5 and 6 delay the next step.
            if (phaseTimer >= 0) {
                phaseTimer -= delta;
            }
            boolean running = false;
            if (phaseTimer <= 0) {
                // 0: game runs, 1: paused, 2: screen is left
                int result = 1;
                // For example, phase 6 with phaseTimer 3000 and a delta of 50 waits 60 frames,
                // then sends command 40 and returns before the base onEvent runs.
                switch (phase) {
                    case 0:
                        // Before the intro, phase 0 starts the countdown, which sets phase 1 until
                        // the countdown ends. A linked match in active mode five goes to phase 4
                        // to show the round message first.
                        if (!introDone) {
                            startEffect((byte) 2);
                            break;
                        }
                        if (match.isModeFiveActive() && match.isLinked()) {
                            phase = 4;
                            break;
                        }
                        phase = 3;
                        result = 0;
                        break;
                    case 1:
                        if (pendingTransition == 0) {
                            phase = 3;
                            result = 0;
                        }
                        break;
                    case 3:
                        result = 0;
                        break;
                    // Phase 4 hides the hold and preview views, puts text 102 into slot 0 and
                    // shows the round message from messages[1 + match.current], then waits in
                    // phase 7 for command 2. With recording on, player 0's board gets its start
                    // rows and the view restarts its countdown.
                    case 4: {
                        holdView.attachMover((Piece) null, false);
                        ((Widget) nextViews[0][0]).parent.updateVisible(false);
                        previewContainers[0].updateVisible(false);
                        setSlot(0, (NullTermString) store.getValue(102), 2);
                        NullTermString message = new NullTermString();
                        NullTermString separator = new NullTermString(NullTermString.fromByte((byte) 13));
                        NullTermString suffix = (NullTermString) store.getValue(103);
                        message.concat(messages[1 + match.current]);
                        message.concat(separator);
                        message.concat(suffix);
                        messageLabel.setText(message);
                        messageLabel.updateVisible(true);
                        phaseTimer = 0;
                        if (match.isRecording()) {
                            match.panels[0].getCounter().fillStartRows(true);
                            boardViews[0].refreshCells();
                            boardViews[0].applyPhase();
                            boardViews[0].startCountdown();
                        }
                        phase = 7;
                        break;
                    }
                    // Between rounds this starts the outro and the game-over look. Effect 33 sets
                    // phase 1, so this step runs once, after the 1000 delay.
                    case 5:
                        startEffect((byte) 33);
                        startEffect((byte) 34);
                        break;
                    // Leaves the screen. The return below skips the player updates and the base
                    // onEvent.
                    case 6:
                        refresh = true;
                        result = 2;
                        onCommand(40);
                        break;
                    default:
                        break;
                }
                if (result == 2) {
                    return;
                }
                running = result == 0;
            }
            // Players advance only in running phases, and the second player only in dual mode.
            if (running) {
                match.panels[0].update(delta);
                if (match.isDualMode()) {
                    match.panels[1].update(delta);
                }
            }
            // In mode four both board slots hold one view, so that view is fed the board state of
            // the current player.
            byte activeBoard = 0;
            if (match.isModeFour()) {
                activeBoard = (byte) match.current;
            }
            updateBoard(activeBoard, delta, running);
            if (match.isModeThreeB()) {
                updateBoard((byte) 1, delta, running);
            }
            // Player 0's own flags are read here, before the loop below, because that loop calls
            // clearFlags for every player, player 0 included.
            if (running) {
                TurnController player = match.panels[0];
                TetrisBoard playerState = player.getCounter();
                // Flag 0 redraws the board when recording and, in mode four, refreshes both
                // preview rows.
                if (player.isFlagSet(0)) {
                    if (match.isRecording()) {
                        boardViews[0].refreshCells();
                    }
                    if (match.isModeFour()) {
                        refreshNext((byte) 0);
                        refreshNext((byte) 1);
                    }
                }
                // Flag 1 shows the new current piece. Its ghost is attached but kept hidden; the
                // board-state check near the end of onEvent shows it once the board is in state 2
                // or 4 and the view is not idle.
                if (player.isFlagSet(1)) {
                    currentPieceView.attachMover(playerState.getCurrentPiece(), false);
                    currentPieceView.updatePosition();
                    if (match.ghostEnabled) {
                        ghostView.attachMover(player.getListener(), true);
                        ghostView.updateVisible(false);
                    }
                    if (match.isModeFive()) {
                        updateGoalLabel();
                    }
                }
                if (player.isFlagSet(12) && match.isRunning()) {
                    updateScore();
                }
                if (player.isFlagSet(14)) {
                    currentPieceView.layoutSegments();
                    ghostView.layoutSegments();
                }
                // Flag 13 is a lock: the current piece view moves to the piece's final place, and
                // the distance it moved in posY units decides whether the lock effect plays. Above
                // 22, the board shows one key sprite per block at that block's cell, raised by 66.
                if (player.isFlagSet(13)) {
                    Piece piece = playerState.getCurrentPiece();
                    ghostView.attachMover((Piece) null, false);
                    short top = currentPieceView.posY;
                    currentPieceView.updatePosition();
                    int distance = currentPieceView.posY - top;
                    currentPieceView.attachMover((Piece) null, false);
                    lockedPieceView.attachMover(piece, false);
                    lockedPieceView.updatePosition();
                    if (distance > 22) {
                        startEffect((byte) 31);
                        GameBoard view = boardViews[0];
                        view.phase = 3;
                        view.placeCursor(true, piece);
                        view.cursor = piece;
                        TetrisGame.resetLabelStyle(view.stopSlot);
                        for (int block = 0; block < 4; block++) {
                            // Rows count from 20, so a block above row 20 gets a negative row and
                            // is hidden. A block whose nibble has bit 8 set is hidden too.
                            int row = piece.row + piece.getCellY(block) - 20;
                            if ((piece.getNibble(block, piece.rotation) & 8) == 0 && row >= 0) {
                                int column = piece.column + piece.getCellX(block);
                                Widget cell = view.columns[row].buttons[column];
                                view.keys[block].setPosition((short) (cell.posX + view.columns[row].posX),
                                        (short) (cell.posY + view.columns[row].posY - 66));
                                view.keys[block].setFrame(view.sprites[piece.getIndex()]);
                                view.keys[block].updateVisible(true);
                                view.keyPresses[block].setMirrored(true);
                                view.keyPresses[block].setMirrored(false);
                            } else {
                                view.keys[block].updateVisible(false);
                            }
                        }
                        // Maps the drop distance to the cancelSlot delay for the drops that reach
                        // this point: up to 88 gives 150, up to 154 gives 62, and farther gives 0.
                        // For example, a distance of 100 gives 62.
                        int dropTime = 0;
                        if (distance <= 22) {
                            dropTime = 250;
                        } else if (distance <= 88) {
                            dropTime = 150;
                        } else if (distance <= 154) {
                            dropTime = 62;
                        }
                        TetrisGame.initLabel(view.cancelSlot, dropTime);
                        view.state.locked = true;
                    }
                    TetrisGame.getInstance().getTicker().playSound((byte) 1);
                }
                // Flag 3 empties the piece views. If no row from topRow to 39 holds a cell, the
                // drop effect view plays on the current piece. Placement sound 0 plays unless the
                // piece was hard dropped.
                if (player.isFlagSet(3)) {
                    currentPieceView.attachMover((Piece) null, false);
                    ghostView.attachMover((Piece) null, false);
                    lockedPieceView.attachMover((Piece) null, false);
                    Board board = player.getCounter().getGrid();
                    boolean hasBlocks = false;
                    for (int row = board.topRow; row < 40; row++) {
                        if (board.cells[row].hasAny()) {
                            hasBlocks = true;
                            break;
                        }
                    }
                    if (!hasBlocks) {
                        dropEffectView.attachMover(playerState.getCurrentPiece(), false);
                        dropEffectView.updatePosition();
                        dropEffectLayer.reorderInParent();
                        dropEffectView.setPosition((short) 0, (short) 0);
                        dropEffectLayer.repaintArea();
                        MainCanvas.gameController.canvasState.timeline.addChild(dropEffectView.listener);
                        dropEffectView.listener.position = 0;
                        dropEffectView.listener.onEvent(0, 0);
                        dropEffectView.updateVisible(true);
                    }
                    if (!playerState.isHardDropped()) {
                        TetrisGame.getInstance().getTicker().playSound((byte) 0);
                    }
                }
                // Flag 15 shows the clear banner and plays a voice for the count from getSeed. A
                // count of 1 gives voice 3, or 7 when grid.dirty is set; 2 gives 4 or 8; 3 gives
                // 5; 4 gives 6; larger counts give 17. Mode three C plays 13 for two or more. The
                // voice is skipped once after flag 11.
                if (player.isFlagSet(15)) {
                    showClearBanner(playerState.getSpinType());
                    if (skipNextComboVoice) {
                        skipNextComboVoice = false;
                    } else {
                        int cleared;
                        if ((cleared = playerState.getSeed()) > 0) {
                            if (match.isModeThreeC() && cleared > 1) {
                                TetrisGame.getInstance().getTicker().playSound((byte) 13);
                            } else {
                                SoundController audio = TetrisGame.getInstance().getTicker();
                                boolean backToBack = playerState.getGrid().dirty;
                                int voice = 17;
                                switch (cleared) {
                                    case 1:
                                        voice = backToBack ? 7 : 3;
                                        break;
                                    case 2:
                                        voice = backToBack ? 8 : 4;
                                        break;
                                    case 3:
                                        voice = 5;
                                        break;
                                    case 4:
                                        voice = 6;
                                        break;
                                    default:
                                        break;
                                }
                                audio.playSound((byte) voice);
                            }
                        }
                    }
                }
                // Flag 10 marks the goal as reached. Banner type 7 is shown even at high level,
                // and both danger looks are switched on.
                if (player.isFlagSet(10)) {
                    goalReached = true;
                    showClearBanner(7);
                    updateDanger((byte) 0);
                    updateDanger((byte) 1);
                }
                // Flag 4 is a hold: the hold view takes the held piece, and its slide starts only
                // when a piece is held.
                if (player.isFlagSet(4)) {
                    holdView.attachMover(playerState.getHeldPiece(), false);
                    if (holdView.mover != null) {
                        startEffect((byte) 5);
                    }
                    previewContainers[1].updateVisible(holdView.mover != null);
                    TetrisGame.getInstance().getTicker().playSound((byte) 2);
                }
                // Flag 11 plays sound 12 and effect 24. From level 12 on, the board view switches
                // to its high-level mode.
                if (player.isFlagSet(11)) {
                    if (isHighLevel()) {
                        boardViews[0].highLevel = true;
                    }
                    TetrisGame.getInstance().getTicker().playSound((byte) 12);
                    skipNextComboVoice = true;
                    startEffect((byte) 24);
                }
                // Handles the flags raised by each player. clearFlags at the end of each pass
                // means each flag is acted on once.
                for (int index = 0; index < match.panelCount(); index++) {
                    TurnController current = match.panels[(byte) index];
                    TetrisBoard currentState = current.getCounter();
                    if (current.isFlagSet(2)) {
                        secondPieceView.attachMover(currentState.getGhostPiece(), true);
                    }
                    // In mode four a new piece moves the bar. Unless the bar already sits on this
                    // side after its first move, the bar transition starts toward the side of
                    // match.current. Other modes refresh only player 0's preview.
                    if (current.isFlagSet(1)) {
                        if (match.isModeFour()) {
                            updateBar((byte) index, false);
                            if (!isBarSide((byte) index) || !barMoved) {
                                startEffect(match.current == 0 ? (byte) 13 : (byte) 12);
                            }
                        } else if (index == 0 && refreshNext((byte) index)) {
                            startEffect((byte) 3);
                        }
                    }
                    if (match.isModeFour() && current.isFlagSet(3)) {
                        secondPieceView.attachMover((Piece) null, false);
                    }
                    // Flag 17 ends a round. In active mode five with rounds left, phase 5 waits
                    // 1000 before the outro. Otherwise the match ends: phase 6 waits 3000 and then
                    // leaves. The loser is player 1 only in mode three B with 2 rows pending, and
                    // pending results 1 to 3 start the game-over look.
                    if (current.isFlagSet(17)) {
                        if (match.isModeFiveActive() && !(match.current >= match.lastIndex)) {
                            phaseTimer = 1000;
                            if (current.getCounter().getPendingResult() != 5) {
                                TetrisGame.getInstance().getTicker().playState(false);
                                SoundController.playEffect(750);
                            }
                            phase = 5;
                        } else {
                            int loser;
                            if (match.isModeThreeB()) {
                                loser = match.panels[0].getCounter().getRowsPending() == 2 ? 1 : 0;
                            } else {
                                loser = 0;
                            }
                            int reason = match.panels[loser].getCounter().getPendingResult();
                            phase = 6;
                            messageLabel.setText(new NullTermString(messages[0]));
                            if (reason == 1 || reason == 2 || reason == 3) {
                                startEffect((byte) 1);
                                TetrisGame.getInstance().getTicker().playState(loser != 0);
                                if (loser == 0) {
                                    SoundController.playEffect(750);
                                }
                            }
                            phaseTimer = 3000;
                            messageLabel.updateVisible(true);
                            stopEffect((byte) 15);
                        }
                        ghostView.updateVisible(false);
                        secondPieceView.updateVisible(false);
                        // In mode four the bar heads back; barFinished makes the move end at 825
                        // without the phase 1 wait.
                        if (match.isModeFour()) {
                            barFinished = true;
                            startEffect(match.current == 0 ? (byte) 12 : (byte) 13);
                        }
                    }
                    // Flags 5 and 7 open the spin panel, stop the spin code that is running and
                    // start 6/7 or 8/9 for this player. Flag 6 closes the panel, plays the side
                    // animation 10 or 11 and empties the drop effect view. Flag 8 only closes the
                    // panel.
                    if (current.isFlagSet(5)) {
                        showSpinPanel(true);
                        if (spinEffect != 0) {
                            stopEffect(spinEffect);
                        }
                        startEffect(index == 0 ? (byte) 6 : (byte) 7);
                        if (index == 1 && spinContainer.visible) {
                            TetrisGame.getInstance().getTicker().playSound((byte) 14);
                        }
                    }
                    if (current.isFlagSet(6)) {
                        showSpinPanel(false);
                        startEffect(index == 0 ? (byte) 10 : (byte) 11);
                        dropEffectView.attachMover((Piece) null, false);
                    }
                    if (current.isFlagSet(7)) {
                        showSpinPanel(true);
                        if (spinEffect != 0) {
                            stopEffect(spinEffect);
                        }
                        startEffect(index == 0 ? (byte) 8 : (byte) 9);
                    }
                    if (current.isFlagSet(8)) {
                        showSpinPanel(false);
                    }
                    if (current.isFlagSet(9)) {
                        updateStatus((byte) index, false);
                    }
                    if (current.isFlagSet(15)) {
                        updateLines();
                        if (match.isModeFour() && currentState.getGrid().pieceIndex != -1
                                && boardViews[(byte) index].isIdle()) {
                            startEffect((byte) 14);
                        }
                        if (!match.isModeFour()) {
                            updateDanger((byte) index);
                        }
                    }
                    current.clearFlags();
                }
                // Key repeat: after the first 300, the held key is sent to player 0 every 30.
                if (repeatTimer > 0) {
                    repeatTimer -= delta;
                } else {
                    int key = heldKey;
                    repeatTimer += 30;
                    match.panels[0].onEvent(key);
                }
                int boardPhase;
                // In board states 2 and 4 the piece views follow the moving piece each frame, and
                // the ghost held back at flag 1 becomes visible.
                if ((boardPhase = match.panels[0].getCounter().getState()) == 2 || boardPhase == 4) {
                    if (ghostView.mover != null && !boardViews[0].isIdle()) {
                        ghostView.updateVisible(true);
                    }
                    ghostView.updatePosition();
                    currentPieceView.updatePosition();
                }
                if (match.isModeFour() && match.panels[1].getCounter().getState() == 5) {
                    secondPieceView.updatePosition();
                }
                if (match.isTwoOrActive()) {
                    int time = match.panels[0].getCounter().getScore();
                    // lastTimeTick starts at -1000, so the first refresh comes once time is above
                    // 0. It then advances 1000 per frame, so after a long gap the label catches up
                    // one second per onEvent.
                    if (time - lastTimeTick > 1000) {
                        lastTimeTick += 1000;
                        updateTime();
                    }
                }
            }
            super.onEvent(elapsed, delta);
            return;
        }
        super.onEvent(elapsed, delta);
    }

    /**
     * In phase 3, side keys feed the repeat logic and player 0 may consume a key before the base
     * handler sees it. In other phases the input state is reset and the key goes straight to the
     * base handler.
     */
    public final boolean handleSoftKey(int key, boolean released) {
        if (phase == 3) {
            if (released) {
                if (key == heldKey) {
                    heldKey = 0;
                }
                // Releasing one side while the other is still down hands the repeat to the other
                // side's key: 4 for side 1 and 3 for side 0. With neither side down, the repeat
                // stops.
                if (isSideKey(key)) {
                    byte side = sideOf(key);
                    sideKeysHeld[side] = false;
                    if (sideKeysHeld[otherSide(side)]) {
                        heldKey = otherSide(side) == 1 ? 4 : 3;
                    }
                    if (!sideKeysHeld[otherSide(side)] && !sideKeysHeld[side]) {
                        heldKey = 0;
                    }
                }
                // A release that player 0 reports as blocked is consumed here.
                if (match.panels[0].isBlocked(key)) {
                    return true;
                }
                return super.handleSoftKey(key, true);
            }
            // Pressing a side key restarts the repeat with a 300 wait. If the other side is
            // already down, the repeat is cancelled and the press is consumed.
            if (isSideKey(key)) {
                heldKey = key;
                repeatTimer = 300;
                byte side = sideOf(key);
                sideKeysHeld[side] = true;
                if (sideKeysHeld[otherSide(side)]) {
                    heldKey = 0;
                    return true;
                }
            }
            // A press that player 0 reports as pending is consumed.
            if (match.panels[0].hasPending(key)) {
                return true;
            }
            return super.handleSoftKey(key, false);
        }
        resetInput();
        return super.handleSoftKey(key, released);
    }

    public final boolean usesLayer() {
        return false;
    }

    public final boolean onCommand(int command) {
        boolean handled = true;
        switch (command) {
            // Command 2 in phase 7, with the message showing, starts the next round. It hides the
            // message, shows player 0's previews, clears linkState and plays the intro clip, whose
            // effect sets phase 1 until the clip passes 640.
            case 2:
                if (phase == 7 && messageLabel.visible) {
                    messageLabel.updateVisible(false);
                    ((Widget) nextViews[0][0]).parent.updateVisible(true);
                    boardViews[0].applyPhase();
                    match.linkState = 0;
                    refreshNext((byte) 0);
                    startEffect((byte) 32);
                    setSlot(0, null, 0);
                }
                break;
            case 24:
                // During phase 6 this command becomes 40, the same command onEvent sends when
                // leaving.
                if (phase == 6) {
                    command = 40;
                }
                handled = super.onCommand(command);
                break;
            default:
                handled = super.onCommand(command);
                break;
        }
        return handled;
    }

    /**
     * Shows player 0's remaining moves; at exactly 5 it plays effect 28.
     */
    private void updateGoalLabel() {
        int goal = match.panels[0].getCounter().getRemainingMoves();
        linesLabel.setText(new NullTermString(goal));
        if (goal == 5) {
            startEffect((byte) 28);
        }
    }

    /**
     * Clears both side keys, the repeat key and soft drop, so no key stays held once the screen
     * leaves phase 3.
     */
    private void resetInput() {
        for (int i = 0; i < 2; i++) {
            sideKeysHeld[i] = false;
        }
        heldKey = 0;
        match.panels[0].getCounter().setSoftDrop(false);
    }

    // Sets the title of a side panel slot and returns the label that shows its value
    private ParagraphBreaker setupPanel(int slot, int titleId) {
        // Slot n uses title 58 + 2n and value 59 + 2n; for example, slot 1 uses 60 and 61. The
        // title gets the intro Timer only while the intro is pending and outside mode four.
        ParagraphBreaker title = (ParagraphBreaker) store.getValue(58 + slot * 2);
        NullTermString titleText = (NullTermString) store.getValue(titleId);
        title.setText(new NullTermString(titleText));
        ParagraphBreaker value = (ParagraphBreaker) store.getValue(59 + slot * 2);
        if (!introDone && !match.isModeFour()) {
            listLayer.addChild(new Timer(title, TetrisGame.getFontMetrics(), 500));
        }
        return value;
    }

    /**
     * Outside mode five, the lines and, in idle mode, the lines to the next level (floored at 0)
     * are shown. Reaching the milestone plays effect 27 and moves it 10 further. The score is
     * refreshed when the match is running.
     */
    private void updateLines() {
        if (!match.isModeFive() && match.isIdleOrTwo()) {
            int lines = match.panels[0].getCounter().getLinesCleared();
            linesLabel.setText(new NullTermString(TextUtil.format(lines)));
            if (match.isIdle()) {
                int remaining;
                if ((remaining = match.panels[0].getCounter().getLinesToNextLevel()) < 0) {
                    remaining = 0;
                }
                extraLabel.setText(new NullTermString(remaining));
            }
            if (lines >= nextLinesMilestone) {
                nextLinesMilestone += 10;
                startEffect((byte) 27);
            }
        }
        if (match.isRunning()) {
            updateScore();
        }
    }

    /**
     * The background speed scales with the level: raw 7864 times the level times one, with the
     * sign of the current speed kept, so the reversed direction set by setDanger survives a level
     * change. Level 0 gives speed 0.
     */
    private void updateLevel() {
        int level = match.panels[0].getCounter().getLevel();
        levelLabel.setText(new NullTermString(level));
        FixedPoint speed = backgroundAnimation.getPhase();
        FixedPoint zero = FixedPoint.zero(16);
        CallCounter.increment();
        int direction = speed.value < zero.value ? -1 : 1;
        FixedPoint step = new FixedPoint(7864, (byte) 0);
        backgroundAnimation.setPhase(step.multiply(level).multiply(FixedPoint.one(16)).multiply(direction));
    }

    /**
     * Drop scores of 999999 and above show as 999999, for player 0 and, in mode four B, for the
     * rival labels too.
     */
    private void updateScore() {
        int score;
        if ((score = match.panels[0].getCounter().getDropScore()) < 999999) {
            scoreLabel.setText(new NullTermString(score));
        } else {
            scoreLabel.setText(new NullTermString(999999));
        }
        if (match.isModeFourB()) {
            int rivalScore;
            if ((rivalScore = match.panels[1].getCounter().getDropScore()) < 999999) {
                rivalScoreLabel.setText(new NullTermString(rivalScore));
                rivalScoreLabelAlt.setText(new NullTermString(rivalScore));
            } else {
                rivalScoreLabel.setText(new NullTermString(999999));
                rivalScoreLabelAlt.setText(new NullTermString(999999));
            }
            if (score < 999999) {
                ownScoreLabel.setText(new NullTermString(score));
            } else {
                ownScoreLabel.setText(new NullTermString(999999));
            }
        }
        if (match.mode == 3) {
            // center the title and the score next to each other
            ParagraphBreaker title = (ParagraphBreaker) store.getValue(72);
            title.setAlignment((byte) 0);
            scoreLabel.setAlignment((byte) 0);
            // The pair is centred on x 59 with a gap of 4. For example, a title width of 40 and a
            // score width of 30 give titleX = 59 - (40 + 4 + 30) / 2 = 22 and scoreX = 22 + 40 + 4
            // = 66.
            short titleWidth = (short) title.run.measure(title.text);
            short titleX = (short) (59 - (titleWidth + 4 + (short) scoreLabel.run.measure(scoreLabel.text)) / 2);
            short scoreX = (short) (titleX + titleWidth + 4);
            title.setPosition(titleX, title.posY);
            scoreLabel.setPosition(scoreX, ((Widget) scoreLabel).posY);
        }
        // Score milestones in idle mode go 500, 1000, 5000 and then every 5000 more. For example,
        // a score of 520 passing 500 moves the milestone to 1000 and plays effect 25.
        if (match.isIdle() && score >= nextScoreMilestone) {
            if (score < 1000) {
                nextScoreMilestone = 1000;
            } else if (score < 5000) {
                nextScoreMilestone = 5000;
            } else {
                nextScoreMilestone += 5000;
            }
            startEffect((byte) 25);
        }
    }

    /**
     * Modes 1 and 3 show the time left, floored at 0; other modes show the raw value.
     */
    private void updateTime() {
        int time = match.panels[0].getCounter().getScore();
        if (match.mode == 1 || match.mode == 3) {
            time = match.timeLimit - time;
            if (time < 0) {
                time = 0;
            }
        }
        NullTermString text;
        if (match.isModeOne() && goalReached) {
            text = (NullTermString) store.getValue(19);
        } else {
            text = TetrisGame.formatTime(time);
        }
        timeLabel.setText(text);
        // Each warning lowers the threshold by 30000, floored at 10999, and once the time is at or
        // below 10999 the warnings end. For example, threshold 30999 at time 30500 becomes 10999;
        // at time 10500 it stays 10999 and the warnings stop.
        if (timeWarningsEnabled && time <= nextTimeWarning) {
            nextTimeWarning -= 30000;
            if (nextTimeWarning < 10999) {
                nextTimeWarning = 10999;
            }
            if (time <= 10999) {
                timeWarningsEnabled = false;
            }
            startEffect((byte) 29);
        }
    }

    /**
     * Compares slot 0's piece with the board's next piece by reference. When it changed and status
     * 1 is not shown, a running slide is stopped and all four slots reload. Returns true only on a
     * reload, so the caller can start the slide, effect 3. While status 1 is shown the previews
     * keep their pieces.
     */
    private boolean refreshNext(byte player) {
        boolean unchanged = nextViews[player][0].mover == match.panels[player].getCounter().peekNext(0);
        boolean locked = currentStatus == 1;
        if (!unchanged && !locked) {
            if (!nextAnimation.isFinished()) {
                stopEffect((byte) 3);
            }
            for (int i = 0; i < 4; i++) {
                nextViews[player][i].setMover(match.panels[player].getCounter().peekNext(i), false, i - 1);
            }
            nextViewPlayer = player;
            previewContainers[player].updateVisible(nextViews[player][0].mover != null);
            return true;
        }
        return false;
    }

    /**
     * Drives one board view from its player's board state. It runs while the game runs, or while
     * the view is idle.
     */
    private void updateBoard(byte boardIndex, int delta, boolean running) {
        int boardPhase = match.panels[boardIndex].getCounter().getState();
        if (running || boardViews[boardIndex].isIdle()) {
            GameBoard view = boardViews[boardIndex];
            int viewPhase = boardPhase;
            // While the view is idle, board state 2 arms pendingReset and a later state 3 applies
            // it. The view then follows the state stored in tickCount instead of the live state.
            if (view.isIdle()) {
                if (viewPhase == 2) {
                    view.pendingReset = true;
                } else if (viewPhase == 3 && view.pendingReset) {
                    view.applyPhase();
                    view.pendingReset = false;
                    view.tickCount = viewPhase;
                }
                viewPhase = view.tickCount;
            } else {
                view.tickCount = viewPhase;
                view.pendingReset = false;
            }
            // Extended views animate line clears in steps tracked by view.phase: 0 starts them, 1
            // waits for its slots, and 2 and 3 finish a round.
            if (view.extended) {
                if (viewPhase == 6) {
                    view.tick(delta);
                } else if (viewPhase == 7) {
                    if (view.phase == 0) {
                        view.state.locked = false;
                        // Durations by run length 1 to 4. A pending garbage piece index lengthens
                        // the four-row duration to 640.
                        int[] durations = {166, 222, 90, 548};
                        int lineMask = view.state.rowMask;
                        int remaining = Board.countBits(lineMask, 16);
                        int run = 0;
                        int start = 0;
                        int group = 0;
                        int garbage;
                        if ((garbage = view.state.pieceIndex) != -1) {
                            durations[3] = 640;
                        }
                        // Groups consecutive cleared rows of the mask. For example, rows 36 and 37
                        // set with row 38 clear form a run of 2 closed at row 38: the offset is 18
                        // and the end is 16, so queueRow covers up to 15 with duration 222.
                        // remaining counts the rows not yet queued.
                        for (int row = 20; row < 40; row++) {
                            if (Board.testBit(lineMask, row)) {
                                run++;
                            } else if (run > 0) {
                                int offset = row - 20;
                                int end = offset - run;
                                if (view.highLevel) {
                                    view.refreshCells();
                                } else {
                                    view.queueRow(start, end - 1, group, remaining, durations[run - 1]);
                                    view.performAction(run, end, garbage);
                                }
                                remaining -= run;
                                run = 0;
                                start = offset;
                                group++;
                            }
                        }
                        // A run that reaches row 39 is closed after the loop, with end 20 - run.
                        if (run > 0) {
                            int end = 20 - run;
                            if (view.highLevel) {
                                view.refreshCells();
                            } else {
                                view.queueRow(start, end - 1, group, remaining, durations[run - 1]);
                                view.performAction(run, end, garbage);
                            }
                        }
                    } else if (view.phase == 1 && !view.state.locked && (view.hasPendingRows() || view.hasBonus())) {
                        view.state.locked = true;
                    }
                } else if (viewPhase == 8) {
                    if (view.phase == 0) {
                        view.state.locked = false;
                        if (view.state.linesCleared > 0) {
                            view.refreshCells();
                            view.startCountdown();
                        }
                    }
                }
                // Settles once all six slots have finished or passed their marks: topY, 333, 333,
                // 300, 640 and 730.
                if (view.phase == 1) {
                    if ((view.scoreBoard.isFinished() || view.scoreBoard.position >= view.topY)
                            && (view.leftSlot.isFinished() || view.leftSlot.position >= 333)
                            && (view.lowerSlot.isFinished() || view.lowerSlot.position >= 333)
                            && (view.middleSlot.isFinished() || view.middleSlot.position >= 300)
                            && (view.rightCounter.isFinished() || view.rightCounter.position >= 640)
                            && (view.spawnSlot.isFinished() || view.spawnSlot.position >= 730)) {
                        view.settle();
                    }
                } else if (view.phase == 2) {
                    if (!view.resetSlot.isFinished() && view.resetSlot.position >= 333) {
                        view.resetRound();
                    }
                } else if (view.phase == 3 && !view.stopSlot.isFinished() && view.stopSlot.position >= 100
                        && !view.cancelSlot.isFinished() && view.cancelSlot.position >= 250) {
                    view.finishRound();
                }
            } else if (viewPhase == 6) {
                view.tick(delta);
            } else if (viewPhase == 7) {
                if (view.busy) {
                    if (!view.state.locked && (view.hasPendingRows() || view.hasBonus())) {
                        view.state.locked = true;
                    }
                    view.dropTime += delta;
                    if (view.dropTime >= 300) {
                        view.busy = false;
                    }
                } else {
                    view.state.locked = false;
                    if (view.hasPendingRows()) {
                        view.busy = true;
                        view.dropTime = 0;
                        view.refreshCells();
                    }
                }
            } else if (viewPhase == 8) {
                view.state.locked = false;
                if (view.hasPendingRows() || view.hasBonus()) {
                    view.refreshCells();
                }
            }
            if (view.isIdle()) {
                view.finalizeMoves();
            }
        }
    }

    /**
     * Player 0 moves the status panel. Statuses 0 and 2 go to (-1, 105) with effects 18 and 20,
     * status 1 to (180, 45) with 19, status 3 to (-1, 45) with 21, and status 5 hides the panel
     * with the backward effect 22. Other statuses keep effect 22. Switching between two shown
     * statuses closes the old one first.
     */
    private void updateStatus(byte player, boolean immediate) {
        int status = match.panels[player].getPhase();
        if (player == 0) {
            if (status < 4) {
                statusSprite.setFrame(status);
            }
            if (status != currentStatus) {
                if (status != 5) {
                    SoundController.playEffect(750);
                }
                if (currentStatus != 5 && status != 5) {
                    stopEffect((byte) 22);
                }
                int effect = 22;
                switch (status) {
                    case 0:
                        showStatus(true);
                        // falls through
                    case 2:
                        statusContainer.setPosition((short) -1, (short) 105);
                        effect = status == 2 ? 20 : 18;
                        break;
                    case 1:
                        statusContainer.setPosition((short) 180, (short) 45);
                        effect = 19;
                        break;
                    case 3:
                        statusContainer.setPosition((short) -1, (short) 45);
                        effect = 21;
                        break;
                    case 5:
                        showStatus(false);
                        effect = 22;
                        break;
                    default:
                        break;
                }
                startEffect((byte) effect);
                // Immediate mode jumps to 980 and stops the flash, so the status appears without
                // playing.
                if (immediate) {
                    statusAnimation.position = 980;
                    stopEffect((byte) 23);
                }
                currentStatus = status;
            }
        } else if (status < 4) {
            rivalStatusSprite.setFrame(status);
            startEffect((byte) 16);
            if (immediate) {
                rivalStatusAnimation.position = 502;
                rivalStatusAnimation.onEvent(0, 0);
            }
        } else if (!rivalStatusAnimation.isFinished()) {
            startEffect((byte) 17);
        }
        if (status != 5) {
            TetrisGame.getInstance().getTicker().playSound((byte) 9);
        }
    }

    /**
     * Starts the animation for an effect code, mostly by adding it to the canvas timeline and
     * rewinding it. Codes that are not listed do nothing.
     */
    private void startEffect(byte effect) {
        boolean waitForTransition = false;
        switch (effect) {
            case 1:
            // The game-over look goes on the losing board, chosen the same way as in onEvent.
            case 34: {
                int loser;
                if (match.isModeThreeB()) {
                    loser = match.panels[0].getCounter().getRowsPending() == 2 ? 1 : 0;
                } else {
                    loser = 0;
                }
                boardViews[loser].applyPhase();
                ((LayoutBox) store.getValue(31)).attach(boardViews[loser], 101);
                MainCanvas.gameController.canvasState.timeline.addChild(gameOverAnimation);
                TetrisGame.resetLabelStyle(gameOverAnimation);
                break;
            }
            case 2:
                introDone = true;
                waitForTransition = true;
                pendingTransition = 2;
                MainCanvas.gameController.canvasState.timeline.addChild(countdownClip);
                TetrisGame.resetLabelStyle(countdownClip);
                break;
            // The preview slide binds slots 0 to 2 to bindings 33 to 35 and 36 to 38 and hides
            // slot 3. stopEffect 3 shows slot 3 again if it holds a piece.
            case 3:
                MainCanvas.gameController.canvasState.timeline.addChild(nextAnimation);
                for (int i = 0; i < 3; i++) {
                    ((LayoutBox) store.getValue(i + 33)).attach(nextViews[nextViewPlayer][i], 1);
                    ((LayoutBox) store.getValue(i + 36)).attach(nextViews[nextViewPlayer][i], 203);
                }
                nextViews[nextViewPlayer][3].updateVisible(false);
                TetrisGame.resetLabelStyle(nextAnimation);
                break;
            case 4:
            case 5:
                TetrisGame.resetLabelStyle(holdAnimations[effect == 5 ? 1 : 0]);
                break;
            // Falls through on purpose. 8 first plays side 1 backwards from 200, then the 6/7
            // block plays side 0 forwards; 9 does the reverse. spinEffect ends as 8 or 9, and
            // onEvent watches the side that runs forwards.
            case 8:
            case 9: {
                spinEffect = effect;
                int side = effect == 8 ? 1 : 0;
                spinLayers[side].updateVisible(true);
                Sequencer animation = spinAnimations[side];
                TetrisGame.initLabel(animation, 200);
                animation.setPhase(FixedPoint.fromInts(-1, 16));
            }
            // falls through
            case 6:
            case 7: {
                spinEffect = effect;
                int side = effect != 6 && effect != 8 ? 1 : 0;
                spinLayers[side].updateVisible(true);
                Sequencer animation = spinAnimations[side];
                TetrisGame.resetLabelStyle(animation);
                animation.setPhase(FixedPoint.one(16));
                break;
            }
            case 10:
            case 11: {
                int side = effect == 10 ? 0 : 1;
                MainCanvas.gameController.canvasState.timeline.addChild(sideAnimations[side]);
                TetrisGame.resetLabelStyle(sideAnimations[side]);
                break;
            }
            // Effect 13 runs backwards and 12 runs forwards. The first move starts at 825; later
            // moves start at the far end, 1650 for 13 and 0 for 12, and record which side is
            // reached. After a finished match there is no phase 1 wait, and the bar element is
            // replaced by a new one from index 83.
            case 12:
            case 13: {
                MainCanvas.gameController.canvasState.timeline.addChild(barAnimation);
                MainCanvas.gameController.canvasState.timeline.addChild(barOverlayAnimation);
                pendingTransition = effect;
                FixedPoint speed = new FixedPoint(FixedPoint.fromInts(effect == 13 ? -1 : 1, 16));
                barOverlayAnimation.setPhase(speed);
                barAnimation.setPhase(speed);
                int start;
                if (!barMoved) {
                    start = 825;
                    barMoved = true;
                } else {
                    start = effect == 13 ? 1650 : 0;
                    barOnLeft = effect == 13;
                }
                TetrisGame.initLabel(barOverlayAnimation, 1650);
                TetrisGame.initLabel(barAnimation, start);
                if (!barFinished) {
                    waitForTransition = true;
                    break;
                }
                MainCanvas.gameController.canvasState.timeline.removeChild(barAnimation);
                barAnimation = TetrisGame.createElement(store, 83);
                barAnimation.finished = false;
                break;
            }
            case 14:
                MainCanvas.gameController.canvasState.timeline.addChild(lineSendAnimation);
                TetrisGame.resetLabelStyle(lineSendAnimation);
                break;
            case 15:
                TetrisGame.resetLabelStyle(messageAnimation);
                break;
            // Effect 16 plays the rival status forwards from 0; effect 17 plays it backwards from
            // 502.
            case 16:
            case 17: {
                FixedPoint speed = new FixedPoint(FixedPoint.fromInts(effect == 17 ? -1 : 1, 16));
                int start = effect == 17 ? 502 : 0;
                MainCanvas.gameController.canvasState.timeline.addChild(rivalStatusAnimation);
                rivalStatusAnimation.setPhase(speed);
                TetrisGame.initLabel(rivalStatusAnimation, start);
                break;
            }
            // Statuses 18 to 21 each load a new status animation, and 19 also ends a running
            // preview slide.
            case 18:
            case 20:
                statusAnimation = replaceStatusAnimation(store, 106, statusAnimation);
                break;
            case 19:
                if (!nextAnimation.isFinished()) {
                    stopEffect((byte) 3);
                }
                statusAnimation = replaceStatusAnimation(store, 104, statusAnimation);
                break;
            case 21:
                statusAnimation = replaceStatusAnimation(store, 105, statusAnimation);
                break;
            // Effect 22 plays the current status animation backwards; onEvent stops it at 0.
            case 22:
                MainCanvas.gameController.canvasState.timeline.addChild(statusAnimation);
                statusAnimation.setPhase(FixedPoint.fromInts(-1, 16));
                statusAnimation.finished = false;
                statusAnimation.onEvent(0, 0);
                break;
            case 24:
                if (modeBackground != null) {
                    TetrisGame.resetLabelStyle(modeBackground);
                }
                comboRepeat = true;
                MainCanvas.gameController.canvasState.timeline.addChild(comboAnimation);
                TetrisGame.resetLabelStyle(comboAnimation);
                break;
            // Uses index 0 by default and 1 in active mode. Mode four uses 1 for 25 and 0 for 26.
            case 25:
            case 26: {
                int index = 0;
                if (match.isActiveMode()) {
                    index = 1;
                }
                if (match.isModeFour()) {
                    index = effect == 25 ? 1 : 0;
                }
                MainCanvas.gameController.canvasState.timeline.addChild(milestoneAnimations[index]);
                TetrisGame.resetLabelStyle(milestoneAnimations[index]);
                break;
            }
            // Line and goal milestones use animation 1, and add effect 30 while the combo
            // animation runs.
            case 27:
            case 28:
                MainCanvas.gameController.canvasState.timeline.addChild(milestoneAnimations[1]);
                TetrisGame.resetLabelStyle(milestoneAnimations[1]);
                if (!comboAnimation.isFinished()) {
                    startEffect((byte) 30);
                }
                break;
            case 29:
                MainCanvas.gameController.canvasState.timeline.addChild(milestoneAnimations[0]);
                TetrisGame.resetLabelStyle(milestoneAnimations[0]);
                break;
            case 30:
                MainCanvas.gameController.canvasState.timeline.addChild(milestoneAnimations[2]);
                TetrisGame.resetLabelStyle(milestoneAnimations[2]);
                break;
            case 31:
                MainCanvas.gameController.canvasState.timeline.addChild(lockAnimation);
                lockBinding.setMirrored(true);
                lockBinding.setMirrored(false);
                TetrisGame.resetLabelStyle(lockAnimation);
                break;
            case 32:
                waitForTransition = true;
                pendingTransition = 32;
                MainCanvas.gameController.canvasState.timeline.addChild(introClip);
                TetrisGame.resetLabelStyle(introClip);
                break;
            // The outro runs backwards from 2040, and onEvent turns it around at -300.
            case 33:
                waitForTransition = true;
                pendingTransition = 33;
                outroClip.setPhase(FixedPoint.fromInts(-1, 16));
                MainCanvas.gameController.canvasState.timeline.addChild(outroClip);
                TetrisGame.initLabel(outroClip, 2040);
                break;
            // Only one banner text plays at a time. Effect 35 loads text animation 201 and effect
            // 36 loads 202.
            case 35:
            case 36: {
                if (!bannerTextAnimation.isFinished()) {
                    stopEffect((byte) 35);
                }
                int variant = effect == 35 ? 0 : 1;
                bannerTextAnimation = TetrisGame.createElement(store, variant + 201);
                TetrisGame.initLabel(bannerTextAnimation, 1);
                MainCanvas.gameController.canvasState.timeline.addChild(bannerAnimation);
                TetrisGame.resetLabelStyle(bannerAnimation);
                break;
            }
            default:
                break;
        }
        // Effects 2, 32, 33 and an unfinished bar move set phase 1. This stops player updates
        // until onEvent sees pendingTransition back at 0 and returns to phase 3.
        if (waitForTransition) {
            phase = 1;
        }
    }

    /**
     * Ends an effect code, in most cases by rewinding or resetting its animation and taking it off
     * the timeline. Codes that are not listed do nothing.
     */
    private void stopEffect(byte effect) {
        switch (effect) {
            case 1:
                TetrisGame.resetLabel(gameOverAnimation, 1000);
                MainCanvas.gameController.canvasState.timeline.removeChild(gameOverAnimation);
                break;
            // Ending the countdown shows every board's preview stage, except in a linked match or
            // in active mode five, and leaves the clip at its end, 640.
            case 2:
                if (!match.isLinked() && !match.isModeFiveActive()) {
                    int boards = boardCount();
                    for (int i = 0; i < boards; i++) {
                        ((Widget) nextViews[i][0]).parent.updateVisible(true);
                    }
                }
                TetrisGame.resetLabel(countdownClip, 640);
                MainCanvas.gameController.canvasState.timeline.removeChild(countdownClip);
                return;
            case 3:
                nextViews[nextViewPlayer][3].updateVisible(nextViews[nextViewPlayer][3].mover != null);
                TetrisGame.resetLabel(nextAnimation, 125);
                MainCanvas.gameController.canvasState.timeline.removeChild(nextAnimation);
                return;
            // Codes 8 and 9 reset both spin sides, since startEffect played one side forwards and
            // the other backwards.
            case 8:
            case 9: {
                spinEffect = 0;
                int side = effect == 8 ? 1 : 0;
                spinAnimations[side].reset();
            }
            // falls through
            case 6:
            case 7: {
                spinEffect = 0;
                int side = effect != 6 && effect != 8 ? 1 : 0;
                spinAnimations[side].reset();
                return;
            }
            case 10:
            case 11: {
                int side = effect == 10 ? 0 : 1;
                TetrisGame.resetLabelDefault(sideAnimations[side]);
                MainCanvas.gameController.canvasState.timeline.removeChild(sideAnimations[side]);
                return;
            }
            case 12:
            case 13:
                barAnimation.reset();
                barOverlayAnimation.reset();
                MainCanvas.gameController.canvasState.timeline.removeChild(barAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(barOverlayAnimation);
                return;
            case 14:
                MainCanvas.gameController.canvasState.timeline.removeChild(lineSendAnimation);
                TetrisGame.resetLabelDefault(lineSendAnimation);
                return;
            case 15:
                messageAnimation.reset();
                return;
            case 16:
            case 17:
                TetrisGame.resetLabelDefault(rivalStatusAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(rivalStatusAnimation);
                return;
            // Closing the status also ends the flash animation that replaceStatusAnimation
            // started.
            case 22:
                TetrisGame.resetLabelDefault(statusAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(statusAnimation);
                // falls through
            case 23:
                TetrisGame.resetLabelDefault(statusFlashAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(statusFlashAnimation);
                return;
            case 24:
                TetrisGame.resetLabelDefault(comboAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(comboAnimation);
                return;
            case 31:
                lockAnimation.reset();
                MainCanvas.gameController.canvasState.timeline.removeChild(lockAnimation);
                return;
            case 32:
                introClip.reset();
                MainCanvas.gameController.canvasState.timeline.removeChild(introClip);
                return;
            case 33:
                TetrisGame.resetLabel(outroClip, 640);
                MainCanvas.gameController.canvasState.timeline.removeChild(outroClip);
                return;
            case 35:
            case 36:
                TetrisGame.resetLabelDefault(bannerTextAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(bannerTextAnimation);
                TetrisGame.resetLabelDefault(bannerAnimation);
                MainCanvas.gameController.canvasState.timeline.removeChild(bannerAnimation);
                return;
            default:
                break;
        }
    }

    /**
     * Takes the previous status animation off the timeline, creates the next one from id, rewound
     * at speed 1/16, and restarts the shared flash animation. The caller stores the result in
     * statusAnimation.
     */
    private Sequencer replaceStatusAnimation(ObjectDecoder resources, int id, Sequencer previous) {
        if (previous != null) {
            MainCanvas.gameController.canvasState.timeline.removeChild(previous);
        }
        Sequencer animation = TetrisGame.createElement(resources, id);
        animation.setPhase(FixedPoint.fromInts(1, 16));
        TetrisGame.resetLabelStyle(animation);
        MainCanvas.gameController.canvasState.timeline.addChild(statusFlashAnimation);
        TetrisGame.resetLabelStyle(statusFlashAnimation);
        return animation;
    }

    /**
     * Danger shows when the board's topRow is 26 or less, or when the goal is reached; it hides
     * when topRow is above 26. For example, topRow 30 hides it and 20 shows it. dangerShown keeps
     * setDanger from running twice for the same state.
     */
    private void updateDanger(byte player) {
        Board board = match.panels[player].getCounter().getGrid();
        if (board.topRow > 26 && !goalReached) {
            if (dangerShown[player]) {
                setDanger(false, player);
            }
        } else if (!dangerShown[player]) {
            setDanger(true, player);
        }
    }

    /**
     * Player 0 swaps images between the normal and danger looks: variant 0 or 1 picks from the
     * pairs at 120, 124 and 143. For example, i 1 in danger reads image 123 for elements 116 and
     * 117.
     */
    private void setDanger(boolean danger, byte player) {
        dangerShown[player] = danger;
        if (player == 0) {
            int variant = 0;
            if (danger) {
                variant = 1;
            }
            for (int i = 0; i < 2; i++) {
                Drawable image = (Drawable) store.getValue(120 + (i << 1) + variant);
                for (int j = 0; j < 2; j++) {
                    ((FrameElement) store.getValue(114 + (i << 1) + j)).setFrame(image);
                }
            }
            for (int i = 0; i < 2; i++) {
                Drawable image = (Drawable) store.getValue(124 + (i << 1) + variant);
                ((FrameElement) store.getValue(i + 118)).setFrame(image);
            }
            for (int i = 0; i < 2; i++) {
                Drawable image = (Drawable) store.getValue(143 + (i << 1) + variant);
                // Same layout as in loadState: 137..139 for i 0 and 140..142 for i 1.
                for (int j = 0; j < 3; j++) {
                    ((FrameElement) store.getValue(137 + i * 6 / 2 + j)).setFrame(image);
                }
            }
            // The background keeps its speed but runs backwards in danger and forwards otherwise.
            int direction = danger ? -1 : 1;
            FixedPoint speed = backgroundAnimation.getPhase();
            CallCounter.increment();
            FixedPoint magnitude;
            if (speed.value < 0) {
                CallCounter.increment();
                magnitude = new FixedPoint(-speed.value, (byte) 0);
            } else {
                magnitude = speed;
            }
            FixedPoint copy = new FixedPoint(magnitude);
            backgroundAnimation.setPhase(copy.multiply(direction));
            return;
        }
        // For player 1 only mode three B has a danger look, the four widgets 147 to 150.
        if (match.isModeThreeB()) {
            for (int i = 0; i < 4; i++) {
                ((Widget) store.getValue(i + 147)).updateVisible(danger);
            }
        }
    }

    /**
     * Hiding the panel also hides both spin layers. In mode three C, while the spin container is
     * shown, player two's label hides when the panel shows and reappears when it hides.
     */
    private void showSpinPanel(boolean visible) {
        spinPanel.updateVisible(visible);
        if (!visible) {
            spinLayers[0].updateVisible(false);
            spinLayers[1].updateVisible(false);
        }
        boolean containerHidden = !spinContainer.visible;
        if (match.isModeThreeC() && !containerHidden) {
            playerTwoLabel.updateVisible(!visible);
        }
    }

    /**
     * The status and the spin container exclude each other. Player two's label shows with the
     * status, or when the spin panel is hidden.
     */
    private void showStatus(boolean visible) {
        spinContainer.updateVisible(!visible);
        boolean panelVisible = spinPanel.visible;
        playerTwoLabel.updateVisible(visible || !panelVisible);
    }

    /**
     * Called in mode four when a player gets a new piece, and once from loadState with initial
     * true. The preview refreshes when the side is the bar side, and a change in bracketForTicks
     * shows banner text lastStreak + 19 unless initial; for example, a new value of 2 shows text
     * 21.
     */
    private void updateBar(byte side, boolean initial) {
        if (isBarSide(side) && refreshNext(side)) {
            startEffect((byte) 3);
        }
        int streak;
        if ((streak = match.bracketForTicks()) != lastStreak && !initial) {
            lastStreak = streak;
            showBanner(lastStreak + 20 - 1);
            bannerAnimation.setPhase(new FixedPoint(29491, (byte) 0));
        }
        // On side 1 the message waits while the banner plays; onEvent shows it once the banner
        // passes 500.
        if (side == 1) {
            messagePending = !bannerAnimation.isFinished();
            showMessage(!messagePending);
            return;
        }
        messagePending = false;
        showMessage(false);
    }

    private void showMessage(boolean visible) {
        if (visible) {
            messageLabel.setText(new NullTermString(messages[6]));
            startEffect((byte) 15);
        } else {
            stopEffect((byte) 15);
        }
        messageLabel.updateVisible(visible);
    }

    private boolean isBarSide(byte side) {
        if (side == 0 && barOnLeft || side == 1 && !barOnLeft) {
            return true;
        }
        return false;
    }

    /**
     * Two preview rows in mode four and one otherwise. loadState and release both use it, so they
     * build and detach the same rows.
     */
    private int boardCount() {
        if (match.isModeFour()) {
            return 2;
        }
        return 1;
    }

    /**
     * Ends a running banner and sets the new text. When the text wraps, its first line is copied
     * into shadow label 195. Node 186 is then sized to the label, and labels taller than 19 use
     * effect 36 instead of 35.
     */
    private void showBanner(int textId) {
        if (!bannerAnimation.isFinished()) {
            stopEffect((byte) 35);
        }
        NullTermString text = (NullTermString) store.getValue(textId);
        ParagraphBreaker shadowLabel = (ParagraphBreaker) store.getValue(195);
        ParagraphBreaker bannerLabel = (ParagraphBreaker) store.getValue(196);
        bannerLabel.setText(new NullTermString(text));
        if (bannerLabel.lineCount > 1) {
            NullTermString firstLine = new NullTermString();
            NullTermString lineText;
            if (!bannerLabel.laidOut) {
                lineText = bannerLabel.text;
            } else {
                // Each line range packs the start in the low 16 bits and the inclusive end above
                // them; for example, start 0 and end 11 give a length of 12.
                int start = bannerLabel.lineRanges[0] & 0xffff;
                int length = (bannerLabel.lineRanges[0] >> 16) - start + 1;
                lineText = new NullTermString(bannerLabel.text, start, length);
            }
            firstLine.append(lineText);
            TetrisGame.trimTrailingSpaces(firstLine);
            shadowLabel.setText(firstLine);
            shadowLabel.updateVisible(true);
        } else {
            shadowLabel.updateVisible(false);
        }
        Widget bannerNode = (Container) store.getValue(186);
        ShortPair size = bannerLabel.getSize();
        bannerNode.setSize(size.coords[0], size.coords[1]);
        startEffect(bannerLabel.height > 19 ? (byte) 36 : (byte) 35);
    }

    /**
     * A type of -1 means no banner. From level 12 on, only type 7 shows. The text is at 187 plus
     * the type and plays at speed one.
     */
    private void showClearBanner(int clearType) {
        if (clearType != -1 && (!isHighLevel() || clearType == 7)) {
            showBanner(clearType + 187);
            bannerAnimation.setPhase(FixedPoint.one(16));
        }
    }

    private boolean isHighLevel() {
        if (match.panels[0].getCounter().getLevel() >= 12) {
            return true;
        }
        return false;
    }

    /**
     * Keys 3 and 11 belong to side 0, and keys 4 and 13 to side 1.
     */
    private static boolean isSideKey(int key) {
        if (key != 3 && key != 11 && key != 4 && key != 13) {
            return false;
        }
        return true;
    }

    /**
     * Returns 2 for any other key. handleSoftKey calls it only after isSideKey, so 2 is not used
     * as an index into sideKeysHeld.
     */
    private static byte sideOf(int key) {
        int side = 2;
        switch (key) {
            case 3:
            case 11:
                side = 0;
                break;
            case 4:
            case 13:
                side = 1;
                break;
            default:
                break;
        }
        return (byte) side;
    }

    /**
     * Any side other than 1 maps to 1.
     */
    private static byte otherSide(byte side) {
        if (side == 1) {
            return 0;
        }
        return 1;
    }
}
