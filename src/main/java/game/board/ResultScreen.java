package game.board;

import game.engine.AnimatedBinding;
import game.engine.Animation;
import game.engine.AnimationClip;
import game.engine.Binding;
import app.engine.Container;
import game.engine.Display;
import game.engine.Engine;
import game.engine.Fixed;
import game.engine.FixedMath;
import game.engine.Font;
import game.engine.FrameSprite;
import game.engine.Image;
import game.engine.Label;
import game.engine.Node;
import game.engine.ResourceStore;
import game.engine.Size;
import game.engine.Sprite;
import game.engine.Text;
import game.engine.TextUtil;
import game.logic.PlayerState;
import game.player.Player;

/**
 * Screen that runs a match. onEnter builds the board, piece and preview views from the store,
 * update advances players and effects each frame, and onExit removes everything again. Effects are
 * numbered; startEffect and stopEffect pair up by number, and pendingTransition holds the effect
 * the game waits for.
 */
public final class ResultScreen extends Screen {
    private boolean goalReached;
    private BoardView[] boardViews = new BoardView[2];
    private Match match;
    private PieceView currentPieceView;
    private PieceView holdView;
    private PieceView ghostView;
    private PieceView secondPieceView;
    private PieceView dropEffectView;
    private Layer dropEffectLayer;
    private PieceView[][] nextViews = new PieceView[2][4];
    private Container nextContainer;
    private Label levelLabel;
    private Label linesLabel;
    private Label scoreLabel;
    private Label extraLabel;
    private Label rivalScoreLabel;
    private Label timeLabel;
    private Label messageLabel;
    private Animation messageAnimation;
    private Label ownScoreLabel;
    private Label rivalScoreLabelAlt;
    private Text[] messages = new Text[8];
    private byte spinEffect;
    private Node spinPanel;
    private Animation[] spinAnimations = new Animation[2];
    private Animation bonusAnimation;
    private Layer[] spinLayers = new Layer[2];
    private Container spinContainer;
    private Animation[] sideAnimations = new Animation[2];
    private Layer[] cornerLayers = new Layer[4];
    private FrameSprite rivalStatusSprite;
    private FrameSprite statusSprite;
    private Container statusContainer;
    private int currentStatus;
    private Animation statusAnimation;
    private Animation rivalStatusAnimation;
    private AnimationClip introClip;
    private AnimationClip outroClip;
    private Animation statusFlashAnimation;
    private int repeatTimer;
    private int lastTimeTick;
    private int heldKey;
    private Animation lockAnimation;
    private PieceView lockedPieceView;
    private AnimatedBinding lockBinding;
    private boolean introDone;
    private AnimationClip countdownClip;
    private Animation comboAnimation;
    private boolean comboRepeat;
    private Animation[] milestoneAnimations = new Animation[3];
    private int nextScoreMilestone;
    private int nextLinesMilestone;
    private int nextTimeWarning;
    private boolean timeWarningsEnabled;
    private Animation backgroundAnimation;
    private Layer[] frameLayers = new Layer[6];
    private byte nextViewPlayer;
    private Animation nextAnimation;
    private Animation[] holdAnimations = new Animation[2];
    private Container[] previewContainers = new Container[2];
    private Animation lineSendAnimation;
    private Animation barAnimation;
    private Animation barOverlayAnimation;
    private boolean barFinished;
    private boolean barMoved;
    private boolean barOnLeft;
    private int lastStreak;
    private byte pendingTransition;
    private Label playerTwoLabel;
    private byte phase;
    private boolean[] dangerShown = new boolean[2];
    private Animation gameOverAnimation;
    private Animation modeBackground;
    private Animation versusBackground;
    private int phaseTimer;
    private boolean[] sideKeysHeld = new boolean[2];
    private boolean skipNextComboVoice;
    private boolean messagePending;
    private Animation bannerAnimation;
    private Layer bannerLayer;
    private Animation bannerTextAnimation;

    public ResultScreen(byte screenType, Match match) {
        super((byte) 17);
        this.match = match;
        spinEffect = 0;
        // 5 is the status that hides the status display.
        currentStatus = 5;
        // The first side-key repeat waits 300 ms.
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
        if (!this.match.isChallengeMode()) {
            this.match.introState = 0;
        }
        for (int i = 0; i < 2; i++) {
            sideKeysHeld[i] = false;
        }
    }

    public final void onPause() {
        // An inactive game pauses through command 24, which turns into 40 once the match has
        // ended.
        if (!Game.getInstance().isActive()) {
            onCommand(24);
            return;
        }
        super.onPause();
    }

    public final void onEnter() {
        Game game = Game.getInstance();
        game.beginLoad();
        super.onEnter();
        Display display = Engine.gameController.display;
        display.prepare();
        // Fills only unset entries with their own index; onExit clears every entry still mapped to
        // itself.
        for (short s = 0; s < 29; s++) {
            if (display.layerMap[s] == 0) {
                display.layerMap[s] = s;
            }
        }
        InputMode.set(1);
        resetInput();
        game.endLoad();
        for (int i = 0; i < 6; i++) {
            Binding frameBinding = (AnimatedBinding) store.getValue(i + 131);
            Node frame = (Node) store.getValue(i + 137);
            // Each node is wrapped in a Layer of the same size, and the binding drives the layer
            // rather than the node. Corners, spin nodes and the banner follow the same pattern.
            frameLayers[i] = new Layer();
            frameLayers[i].setSize(frame.width, frame.height);
            Game.reparent(frame, frameLayers[i]);
            frame.setParent(frameLayers[i]);
            frameBinding.bind(frameLayers[i], 103);
        }
        for (int i = 0; i < 2; i++) {
            backgroundAnimation = (Animation) store.getValue(i + 129);
            // Staggers the two clips 1167 ms apart.
            backgroundAnimation.time = (i + 1) * 1167;
        }
        backgroundAnimation = Game.loadAnimation(store, 128);
        backgroundAnimation.hidden = false;
        for (int i = 0; i < 4; i++) {
            Node corner = (Node) store.getValue(i + 158);
            Binding cornerBinding = (AnimatedBinding) store.getValue(i + 154);
            cornerLayers[i] = new Layer();
            cornerLayers[i].setSize(corner.width, corner.height);
            Game.reparent(corner, cornerLayers[i]);
            corner.setParent(cornerLayers[i]);
            cornerBinding.bind(cornerLayers[i], 103);
        }
        for (int i = 0; i < 2; i++) {
            sideAnimations[i] = (Animation) store.getValue(i + 152);
            sideAnimations[i].setOffset(0, 0);
        }
        // In challenge mode introState 1 means the intro still has to run. It is set to 2 here and
        // back to 0 once the stage message is confirmed. In other modes a nonzero time means play
        // has already started, so the countdown is skipped.
        if (match.isChallengeMode()) {
            introDone = match.introState != 1;
            if (!introDone) {
                match.introState = 2;
            }
        } else {
            introDone = match.players[0].getState().getTime() != 0;
        }
        Container firstStage = (Container) store.getValue(1);
        Container secondStage = (Container) store.getValue(6);
        rivalStatusAnimation = Game.loadAnimation(store, 98);
        if (!match.isTwoBoard()) {
            ((Container) store.getValue(5)).setVisible(false);
        }
        levelLabel = (Label) store.getValue(54);
        messageLabel = (Label) store.getValue(100);
        messageAnimation = Game.loadAnimation(store, 101);
        messageLabel.setVisible(false);
        linesLabel = (Label) store.getValue(61);
        for (int i = 0; i < 8; i++) {
            messages[i] = (Text) store.getValue(i + 11);
        }
        bannerAnimation = Game.loadAnimation(store, 185);
        bannerTextAnimation = (Animation) store.getValue(201);
        Node bannerNode = (Container) store.getValue(186);
        bannerLayer = new Layer();
        bannerLayer.setSize(bannerNode.width, bannerNode.height);
        Game.reparent(bannerNode, bannerLayer);
        bannerNode.setParent(bannerLayer);
        for (int i = 0; i < 2; i++) {
            ((AnimatedBinding) store.getValue(i + 199)).bind(bannerLayer, 103);
        }
        // Panels take consecutive slots in the order score, time, goal, lines, target. Slot n uses
        // title 58 + 2n, value 59 + 2n and container 55 + n.
        int panelCount = 0;
        if (match.isSplitScreen()) {
            scoreLabel = setupPanel(0, 66);
            scoreLabel.setAlign((byte) 2);
            ((Label) store.getValue(58)).setAlign((byte) 2);
            panelCount++;
            rivalScoreLabel = setupPanel(1, 66);
            rivalScoreLabel.setAlign((byte) 0);
            ((Label) store.getValue(60)).setAlign((byte) 0);
            panelCount++;
            Label timeTitle = (Label) store.getValue(71);
            Text timeText = (Text) store.getValue(68);
            timeTitle.setText(new Text(timeText));
            ownScoreLabel = (Label) store.getValue(88);
            rivalScoreLabelAlt = (Label) store.getValue(86);
            for (int i = 0; i < match.playerCount(); i++) {
                // 89 + i * 6 / 2 + j equals 89 + 3i + j, so player 0 uses 89..91 and player 1 uses
                // 92..94.
                for (int j = 0; j < 3; j++) {
                    ((Container) store.getValue(89 + i * 6 / 2 + j)).setVisible(true);
                }
            }
            for (int i = 0; i < 6; i++) {
                ((Node) store.getValue(i + 204)).setVisible(true);
            }
            lineSendAnimation = Game.loadAnimation(store, 85);
        } else {
            if (match.hasScore()) {
                if (match.modeType == 3) {
                    scoreLabel = (Label) store.getValue(73);
                } else {
                    scoreLabel = setupPanel(0, 66);
                    panelCount++;
                }
            }
            if (match.hasTimer()) {
                timeLabel = setupPanel(panelCount, 67);
                updateTime();
                panelCount++;
            }
            if (match.hasGoal()) {
                linesLabel = setupPanel(panelCount, 65);
                panelCount++;
            }
            if (match.hasLines()) {
                linesLabel = setupPanel(panelCount, 64);
                panelCount++;
                if (match.hasTarget()) {
                    extraLabel = setupPanel(panelCount, 69);
                    panelCount++;
                }
            }
        }
        for (int i = 0; i < panelCount; i++) {
            Container panel = (Container) store.getValue(i + 55);
            panel.setVisible(true);
            if (match.modeType == 4 || match.modeType == 3) {
                // In mode types 3 and 4 panels sit at y 235. The first panel is shifted 179 to the
                // right and shows its second child instead of its first.
                panel.setPosition((short) (((Node) panel).x + (i == 0 ? 179 : 0)), (short) 235);
                if (i == 0) {
                    panel.getChild(0).setVisible(false);
                    panel.getChild(1).setVisible(true);
                }
            }
        }
        playerTwoLabel = (Label) store.getValue(10);
        if (match.hasSecondPlayer()) {
            playerTwoLabel.setVisible(true);
            if (match.isSplitScreen()) {
                playerTwoLabel.setPosition((short) 3, playerTwoLabel.getBaseY());
                ((Label) store.getValue(87)).setVisible(false);
                playerTwoLabel.setVisible(false);
            }
        } else {
            playerTwoLabel.setVisible(false);
        }
        bonusAnimation = Game.loadAnimation(store, 45);
        if (match.isBattle()) {
            bonusAnimation.hidden = false;
        }
        spinPanel = (Node) store.getValue(51);
        spinPanel.setVisible(false);
        spinContainer = null;
        spinContainer = (Container) store.getValue(50);
        for (int i = 0; i < 2; i++) {
            Node spinNode = (Container) store.getValue(i + 52);
            spinLayers[i] = new Layer();
            spinLayers[i].setSize(spinNode.width, spinNode.height);
            Game.reparent(spinNode, spinLayers[i]);
            spinNode.setParent(spinLayers[i]);
            spinLayers[i].setVisible(false);
            spinAnimations[i] = Game.loadAnimation(store, i + 43);
            ((AnimatedBinding) store.getValue(i + 46)).bind(spinLayers[i], 103);
        }
        boolean firstSpin;
        if ((firstSpin = match.isSpinActive((byte) 0)) || match.isSpinActive((byte) 1)) {
            showSpinPanel(true);
            startEffect(firstSpin ? (byte) 6 : (byte) 7);
            // Starts at 200, the point where update stops it, so an active spin shows without
            // replaying.
            spinAnimations[firstSpin ? 0 : 1].time = 200;
        }
        ResourceStore boardResources = game.getResources((byte) 32);
        boardViews[0] = new BoardView(match.players[0].getState().getBoard(), boardResources, true);
        boardViews[0].setParent(firstStage);
        gameOverAnimation = (Animation) store.getValue(30);
        ResourceStore pieceResources = game.getResources((byte) 29);
        lockAnimation = (Animation) store.getValue(165);
        lockBinding = (AnimatedBinding) store.getValue(166);
        lockedPieceView = new PieceView(pieceResources, 6);
        lockedPieceView.setParent(firstStage);
        lockBinding.bind(lockedPieceView, 1);
        if (match.modeType == 3) {
            modeBackground = (Animation) store.getValue(203);
            Engine.gameController.display.animations.add(modeBackground);
        }
        if (match.isVersus()) {
            versusBackground = (Animation) store.getValue(95);
            Engine.gameController.display.animations.add(versusBackground);
            ((Label) store.getValue(96)).setText(new Text(match.roundNumber));
        }
        if (match.hasSecondPlayer() && !match.hasGoal()) {
            if (match.isVersus()) {
                // Versus boards share one view, so both indexes point to the same BoardView.
                boardViews[1] = boardViews[0];
            } else {
                ResourceStore secondResources = game.getResources((byte) 30);
                boardViews[1] = new BoardView(match.players[1].getState().getBoard(), secondResources);
                boardViews[1].setParent(secondStage);
            }
        }
        secondPieceView = new PieceView(pieceResources, 7);
        secondPieceView.setParent(firstStage);
        if (match.isVersus()) {
            if (match.players[1].getState().getPhase() == 5) {
                secondPieceView.setPiece(match.players[1].getState().getActivePiece(), true);
                secondPieceView.layout();
            } else {
                secondPieceView.setVisible(false);
            }
        } else {
            secondPieceView.setVisible(false);
        }
        ghostView = new PieceView(pieceResources, 7);
        ghostView.setParent(firstStage);
        currentPieceView = new PieceView(pieceResources, 4);
        currentPieceView.setParent(firstStage);
        Piece current = match.players[0].getState().getCurrentPiece();
        boolean hasCurrent = current != null && !current.consumed;
        if (hasCurrent) {
            currentPieceView.setPiece(current, false);
            currentPieceView.layout();
        }
        if (match.ghostEnabled && !match.isReplay() && hasCurrent) {
            ghostView.setPiece(match.players[0].getGhostPiece(), true);
            ghostView.layout();
        } else {
            ghostView.setVisible(false);
        }
        Container holdContainer = (Container) store.getValue(9);
        holdView = new PieceView(pieceResources);
        holdView.setParent(holdContainer);
        Piece held = match.players[0].getState().getHoldPiece();
        if (held == null) {
            holdView.setVisible(false);
        } else {
            holdView.setPiece(held, false);
        }
        Animation dropAnimation = (Animation) store.getValue(48);
        ResourceStore dropResources = game.getResources((byte) 31);
        dropEffectView = new PieceView(dropResources, 5, dropAnimation);
        dropEffectLayer = new Layer();
        dropEffectLayer.setParent(firstStage);
        dropEffectView.setParent(dropEffectLayer);
        ((Binding) store.getValue(49)).bind(dropEffectLayer, 103);
        nextAnimation = Game.loadAnimation(store, 32);
        int boards = boardCount();
        for (int i = 0; i < 2; i++) {
            holdAnimations[i] = Game.loadAnimation(store, i + 41);
            previewContainers[i] = (Container) store.getValue(i + 39);
        }
        for (int i = 0; i < boards; i++) {
            Container nextStage = (Container) store.getValue(i + 7);
            for (int j = 0; j < 4; j++) {
                nextViews[i][j] = new PieceView(pieceResources, j - 1);
                nextViews[i][j].setParent(nextStage);
                // Slots stack at y 0, 55, 93 and 131: the first two are 55 apart, the rest 38
                // apart.
                nextViews[i][j].setPosition((short) 0, j <= 1 ? (short) (j * 55) : (short) (55 + (j - 1) * 38));
                if (match.isBattle()) {
                    ((Binding) store.getValue(j + 107)).bind(nextViews[i][j], 5);
                }
                // Binding ids run 74..81, four per board.
                if (match.isVersus()) {
                    ((Binding) store.getValue(74 + (i << 2) + j)).bind(nextViews[i][j], 200);
                }
                if (!introDone || match.isChallengeMode()) {
                    ((Binding) store.getValue(j + 26)).bind(nextViews[i][j], 5);
                }
            }
            if (!match.isReplay()) {
                refreshNext((byte) i);
            }
            // Versus previews stay hidden until the countdown ends; stopEffect(2) shows them again
            // outside replay and challenge mode.
            if (match.isReplay() || match.isVersus() && !introDone) {
                nextStage.setVisible(false);
            }
        }
        previewContainers[0].setVisible(nextViews[0][0].piece != null);
        previewContainers[1].setVisible(holdView.piece != null || match.isVersus());
        statusFlashAnimation = (Animation) store.getValue(151);
        nextContainer = (Container) store.getValue(7);
        statusSprite = (FrameSprite) store.getValue(112);
        statusContainer = (Container) store.getValue(111);
        rivalStatusSprite = (FrameSprite) store.getValue(97);
        if (match.isBattle()) {
            updateStatus((byte) 0, true);
            updateStatus((byte) 1, true);
        }
        // A status set during setup jumps to 980, the end point update waits for.
        if (currentStatus != 5) {
            statusAnimation.time = 980;
            statusAnimation.setOffset(0, 0);
        }
        if (!introDone) {
            int clip = 0;
            if (match.isChallengeMode() || match.isVersus()) {
                clip = 1;
            }
            countdownClip = (AnimationClip) store.getValue(clip + 24);
            countdownClip.time = 0;
            countdownClip.setOffset(0, 0);
            countdownClip.reset();
        }
        if (match.isChallengeMode()) {
            if (match.isReplay()) {
                currentPieceView.setPiece((Piece) null, false);
                match.players[0].getState().restart(match.startLevel);
                updateDanger((byte) 0);
                boardViews[0].refresh();
            }
            introClip = (AnimationClip) store.getValue(167);
            outroClip = (AnimationClip) store.getValue(168);
        }
        if (match.isVersus()) {
            // A fresh game starts from streak 0, so the first change shows a banner.
            lastStreak = match.players[0].getState().getTime() == 0 ? 0 : match.getStreak();
            barAnimation = (Animation) store.getValue(82);
            barOverlayAnimation = (Animation) store.getValue(84);
            byte side = (byte) match.currentStage;
            barOnLeft = side == 0;
            updateBar((byte) match.currentStage, true);
            barMoved = introDone;
            // Both bar clips share one scale. 825 is the midpoint of 0..1650 and is used before
            // the first move; side 0 rests at 0 and side 1 at 1650.
            int barPosition = !barMoved ? 825 : side == 0 ? 0 : 1650;
            Game.stopAt(barOverlayAnimation, barPosition);
            Game.stopAt(barAnimation, barPosition);
        }
        comboAnimation = (Animation) store.getValue(113);
        for (int i = 0; i < 3; i++) {
            milestoneAnimations[i] = (Animation) store.getValue(i + 162);
        }
        // Milestones are 500, 1000, then every multiple of 5000; a score of 7200 gives 10000. A
        // score equal to a milestone keeps it as the target, so the next updateScore plays its
        // effect.
        if (match.hasTarget()) {
            int score = match.players[0].getState().getScore();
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
        if (match.hasLines()) {
            int lines = match.players[0].getState().getLines();
            // Starting from -40 lets the loop settle below 10 as well. The loop stops at the first
            // multiple of 10 above lines; 23 gives 30.
            if (match.isCountdownLines()) {
                nextLinesMilestone = -40;
            }
            while (nextLinesMilestone <= lines) {
                nextLinesMilestone += 10;
            }
        }
        if (match.hasTimeWarnings()) {
            timeWarningsEnabled = true;
            nextTimeWarning = 90000;
            if (match.isTwoBoard()) {
                nextTimeWarning = 120000;
            }
            // Warning marks step down from 90 s, or 120 s with two boards, in 30 s steps until
            // they fall below the remaining time. They then gain 999 ms so the check in updateTime
            // fires within the second that ends on the mark. Example: limit 180000 and time 130000
            // leave 50000, giving mark 30000, stored as 30999.
            int remaining = match.timeLimit - match.players[0].getState().getTime();
            while (nextTimeWarning >= remaining) {
                nextTimeWarning -= 30000;
            }
            // With under 30 s left the loop ends on 0. More than 10999 ms remaining then gives one
            // last mark at 10999; otherwise the mark is 999.
            if (nextTimeWarning == 0 && remaining > 10999) {
                nextTimeWarning = 10999;
            } else {
                nextTimeWarning += 999;
            }
        }
        if (match.hasGoal()) {
            updateGoalLabel();
        }
        updateLines();
        updateLevel();
        if (!introDone) {
            Font font = Game.getTitleFont();
            effects.add(new LabelEffect(levelLabel, font, 500));
            Label title = (Label) store.getValue(4);
            effects.add(new LabelEffect(title, font, 500));
            Label timeTitle = (Label) store.getValue(70);
            effects.add(new LabelEffect(timeTitle, font, 500));
            timeTitle = (Label) store.getValue(71);
            effects.add(new LabelEffect(timeTitle, font, 500));
            effectDuration = 500;
        }
        if (!match.isVersus()) {
            updateDanger((byte) 0);
        }
        if (match.isTwoBoard()) {
            updateDanger((byte) 1);
        }
    }

    public final void onResume() {
        super.onResume();
        setSoftKey(0, null, 0);
        if (Game.getInstance().getSettings().isEnabled()) {
            goalReached = match.players[0].getState().getTime() >= match.timeLimit;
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

    public final void onExit() {
        Display display = Engine.gameController.display;
        display.prepare();
        for (short s = 0; s < 29; s++) {
            if (display.layerMap[s] == s) {
                display.layerMap[s] = 0;
            }
        }
        InputMode.set(2);
        // boardViews[0] is nulled below, so a repeated onExit skips this cleanup.
        if (boardViews[0] != null) {
            Engine.gameController.display.animations.remove(gameOverAnimation);
            dropEffectView.dispose();
            for (int i = 0; i < 2; i++) {
                // Moves each node back out of the layer that onEnter wrapped around it.
                Game.reparent(spinLayers[i], spinLayers[i].getChild(0));
                spinLayers[i] = null;
                Engine.gameController.display.animations.remove(spinAnimations[i]);
                Engine.gameController.display.animations.remove(sideAnimations[i]);
            }
            Engine.gameController.display.animations.remove(bonusAnimation);
            for (int i = 0; i < 4; i++) {
                Game.reparent(cornerLayers[i], cornerLayers[i].getChild(0));
                cornerLayers[i] = null;
            }
            boardViews[0].setParent((Container) null);
            boardViews[0].dispose();
            boardViews[0] = null;
            if (match.isTwoBoard()) {
                boardViews[1].setParent((Container) null);
                boardViews[1].dispose();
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
            int boards = boardCount();
            for (int i = 0; i < boards; i++) {
                for (int j = 0; j < 4; j++) {
                    nextViews[i][j].setParent((Container) null);
                    nextViews[i][j] = null;
                }
            }
            Engine.gameController.display.animations.remove(messageAnimation);
            if (modeBackground != null) {
                Engine.gameController.display.animations.remove(modeBackground);
            }
            if (versusBackground != null) {
                Engine.gameController.display.animations.remove(versusBackground);
            }
            if (match.isSplitScreen()) {
                Engine.gameController.display.animations.remove(lineSendAnimation);
                Engine.gameController.display.animations.remove(barOverlayAnimation);
                Engine.gameController.display.animations.remove(barAnimation);
            }
            if (countdownClip != null) {
                Engine.gameController.display.animations.remove(countdownClip);
            }
            Engine.gameController.display.animations.remove(comboAnimation);
            Engine.gameController.display.animations.remove(bannerAnimation);
            Engine.gameController.display.animations.remove(bannerTextAnimation);
            Game.reparent(bannerLayer, bannerLayer.getChild(0));
            bannerLayer = null;
            for (int i = 0; i < 3; i++) {
                Engine.gameController.display.animations.remove(milestoneAnimations[i]);
            }
            Engine.gameController.display.animations.remove(nextAnimation);
            for (int i = 0; i < 2; i++) {
                Engine.gameController.display.animations.remove(holdAnimations[i]);
            }
            Engine.gameController.display.animations.remove(rivalStatusAnimation);
            if (statusAnimation != null) {
                Engine.gameController.display.animations.remove(statusAnimation);
            }
            Engine.gameController.display.animations.remove(statusFlashAnimation);
            for (int i = 0; i < 6; i++) {
                Game.reparent(frameLayers[i], frameLayers[i].getChild(0));
                frameLayers[i] = null;
            }
            Engine.gameController.display.animations.remove(backgroundAnimation);
            Game.getInstance().unload();
            Engine.gameController.display.animations.remove(lockAnimation);
            lockedPieceView.setParent((Container) null);
            lockedPieceView = null;
            if (match.isChallengeMode()) {
                Engine.gameController.display.animations.remove(introClip);
                Engine.gameController.display.animations.remove(outroClip);
            }
        }
        super.onExit();
    }

    public final void update(int elapsed, int delta) {
        if (this.state >= 3 && this.state < 6) {
            switch (pendingTransition) {
                case 2:
                    // The countdown ends at 640. Challenge mode then shows the stage message in
                    // phase 4; other modes return to play through phase 1.
                    if (!countdownClip.isStopped() && countdownClip.time >= 640) {
                        stopEffect((byte) 2);
                        pendingTransition = 0;
                        if (match.isChallengeMode()) {
                            phase = 4;
                        }
                    }
                    break;
                case 12:
                case 13:
                    // A finished bar stops once past 825. Otherwise 13 completes at 0 and 12 at
                    // 1650, and the previews of the side reached are refreshed: 12 refreshes
                    // player 1, 13 refreshes player 0.
                    if (!barAnimation.isStopped() && (barFinished && barAnimation.time >= 825
                            || !barFinished && (pendingTransition == 13 ? barAnimation.time <= 0 : barAnimation.time >= 1650))) {
                        stopEffect(pendingTransition);
                        if (refreshNext(pendingTransition == 12 ? (byte) 1 : (byte) 0)) {
                            startEffect((byte) 3);
                        }
                        pendingTransition = 0;
                    }
                    break;
                case 32:
                    if (!introClip.isStopped() && introClip.time >= 640) {
                        stopEffect((byte) 32);
                        pendingTransition = 0;
                    }
                    break;
                case 33:
                    if (!outroClip.isStopped()) {
                        // The outro runs in two legs. It first plays backwards from 2040 at speed
                        // -1. Past -300 the player is restarted and the clip replays forwards at
                        // speed 1. That speed marks the second leg, which ends at 640 and moves to
                        // phase 4.
                        if (outroClip.getSpeed().isEqual(Fixed.fromInt(1, 16)) && outroClip.time > 640) {
                            stopEffect((byte) 33);
                            phase = 4;
                            break;
                        }
                        if (outroClip.time <= -300) {
                            stopEffect((byte) 1);
                            match.players[0].getState().restart(match.startLevel);
                            updateDanger((byte) 0);
                            boardViews[0].phase = 0;
                            boardViews[0].refresh();
                            updateScore();
                            updateGoalLabel();
                            updateLevel();
                            outroClip.setSpeed(Fixed.fromInt(1, 16));
                            Game.playFrom(outroClip, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
            if (phase != 0) {
                // After 125 ms the preview slide ends and a hold animation plays: 4 for player 0,
                // 5 for player 1.
                if (nextAnimation != null && !nextAnimation.isStopped() && nextAnimation.time >= 125) {
                    stopEffect((byte) 3);
                    startEffect(nextViewPlayer == 0 ? (byte) 4 : (byte) 5);
                }
                // Effect 24 plays the combo twice: the first pass restarts at 0 and refreshes the
                // level.
                if (!comboAnimation.isStopped() && comboAnimation.time >= 401) {
                    if (comboRepeat) {
                        comboRepeat = false;
                        comboAnimation.time = 0;
                        updateLevel();
                    } else {
                        stopEffect((byte) 24);
                    }
                }
                // Effects 6 and 8 finish on spinAnimations[0], 7 and 9 on spinAnimations[1], once
                // past 200.
                if (spinEffect != 6 && spinEffect != 8) {
                    if ((spinEffect == 7 || spinEffect == 9) && !spinAnimations[1].isStopped() && spinAnimations[1].time >= 200) {
                        stopEffect(spinEffect);
                    }
                } else if (!spinAnimations[0].isStopped() && spinAnimations[0].time >= 200) {
                    stopEffect(spinEffect);
                }
                if (!sideAnimations[0].isStopped() && sideAnimations[0].time >= 400) {
                    stopEffect((byte) 10);
                }
                if (!sideAnimations[1].isStopped() && sideAnimations[1].time >= 400) {
                    stopEffect((byte) 11);
                }
                // The rival status loops between 502 and 2601. Effect 17 plays it backwards from
                // 502 and ends below 0.
                if (!rivalStatusAnimation.isStopped()) {
                    if (rivalStatusAnimation.time >= 2601) {
                        rivalStatusAnimation.time = 502;
                    } else if (rivalStatusAnimation.time < 0) {
                        stopEffect((byte) 17);
                    }
                }
                // A status going to 5 runs backwards and ends at 0; any other status ends at 980
                // and is then hidden.
                if (statusAnimation != null && !statusAnimation.isStopped()) {
                    if (currentStatus == 5 && statusAnimation.time <= 0) {
                        stopEffect((byte) 22);
                    } else if (currentStatus != 5 && statusAnimation.time >= 980) {
                        statusAnimation.hidden = true;
                        Engine.gameController.display.animations.remove(statusAnimation);
                        stopEffect((byte) 23);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (!milestoneAnimations[i].isStopped() && milestoneAnimations[i].time >= 401) {
                        Game.stop(milestoneAnimations[i]);
                        Engine.gameController.display.animations.remove(milestoneAnimations[i]);
                    }
                }
                if (!lockAnimation.isStopped() && lockAnimation.time >= 100) {
                    stopEffect((byte) 31);
                }
                if (lineSendAnimation != null && !lineSendAnimation.isStopped() && lineSendAnimation.time >= 400) {
                    stopEffect((byte) 14);
                }
                if (!bannerAnimation.isStopped() && bannerAnimation.time >= 500) {
                    stopEffect((byte) 35);
                    if (messagePending) {
                        showMessage(true);
                        messagePending = false;
                    }
                }
                if (!gameOverAnimation.isStopped() && gameOverAnimation.time >= 3000) {
                    stopEffect((byte) 1);
                }
            }
            // phaseTimer counts down only while non-negative. The phase switch below waits until
            // it reaches 0, which is how the 1000 and 3000 ms delays set at the end of a stage
            // take effect.
            if (phaseTimer >= 0) {
                phaseTimer -= delta;
            }
            boolean running = false;
            if (phaseTimer <= 0) {
                // 0: game runs, 1: paused, 2: screen is left
                int result = 1;
                // Phases: 0 start, 1 wait for pendingTransition to clear, 3 play, 4 show the stage
                // message, 5 start the outro, 6 leave, 7 wait for command 2.
                switch (phase) {
                    case 0:
                        // startEffect(2) sets introDone and moves to phase 1, so the countdown
                        // starts only once.
                        if (!introDone) {
                            startEffect((byte) 2);
                            break;
                        }
                        if (match.isChallengeMode() && match.isReplay()) {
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
                    case 4: {
                        holdView.setPiece((Piece) null, false);
                        ((Node) nextViews[0][0]).parent.setVisible(false);
                        previewContainers[0].setVisible(false);
                        setSoftKey(0, (Text) store.getValue(102), 2);
                        Text message = new Text();
                        Text separator = new Text(Text.symbol((byte) 13));
                        Text suffix = (Text) store.getValue(103);
                        // messages holds 8 entries, so currentStage must stay within 0..6 here.
                        message.append(messages[1 + match.currentStage]);
                        message.append(separator);
                        message.append(suffix);
                        messageLabel.setText(message);
                        messageLabel.setVisible(true);
                        phaseTimer = 0;
                        if (match.isStepMode()) {
                            match.players[0].getState().setFinished(true);
                            boardViews[0].refresh();
                            boardViews[0].resetEffects();
                            boardViews[0].redraw();
                        }
                        phase = 7;
                        break;
                    }
                    // Runs once, because effect 33 sets phase 1; the end of the outro then moves
                    // on to phase 4.
                    case 5:
                        startEffect((byte) 33);
                        startEffect((byte) 34);
                        break;
                    case 6:
                        finished = true;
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
            // Players advance only in phase 3, including the frame on which the phase switch
            // enters it.
            if (running) {
                match.players[0].update(delta);
                if (match.hasSecondPlayer()) {
                    match.players[1].update(delta);
                }
            }
            byte activeBoard = 0;
            if (match.isVersus()) {
                activeBoard = (byte) match.currentStage;
            }
            updateBoard(activeBoard, delta, running);
            if (match.isTwoBoard()) {
                updateBoard((byte) 1, delta, running);
            }
            if (running) {
                Player player = match.players[0];
                PlayerState playerState = player.getState();
                if (player.hasEvent(0)) {
                    if (match.isStepMode()) {
                        boardViews[0].refresh();
                    }
                    if (match.isVersus()) {
                        refreshNext((byte) 0);
                        refreshNext((byte) 1);
                    }
                }
                if (player.hasEvent(1)) {
                    currentPieceView.setPiece(playerState.getCurrentPiece(), false);
                    currentPieceView.layout();
                    // The new ghost stays hidden until the board stops animating in phase 2 or 4
                    // below.
                    if (match.ghostEnabled) {
                        ghostView.setPiece(player.getGhostPiece(), true);
                        ghostView.setVisible(false);
                    }
                    if (match.hasGoal()) {
                        updateGoalLabel();
                    }
                }
                if (player.hasEvent(12) && match.hasScore()) {
                    updateScore();
                }
                if (player.hasEvent(14)) {
                    currentPieceView.flash();
                    ghostView.flash();
                }
                if (player.hasEvent(13)) {
                    Piece piece = playerState.getCurrentPiece();
                    ghostView.setPiece((Piece) null, false);
                    short top = currentPieceView.getTop();
                    currentPieceView.layout();
                    int distance = currentPieceView.getTop() - top;
                    currentPieceView.setPiece((Piece) null, false);
                    lockedPieceView.setPiece(piece, false);
                    lockedPieceView.layout();
                    // distance is how far the piece view moved on its last layout. Only drops over
                    // 22 play the lock effect.
                    if (distance > 22) {
                        startEffect((byte) 31);
                        BoardView view = boardViews[0];
                        view.effectStage = 3;
                        view.showLock(true, piece);
                        view.lockedPiece = piece;
                        Game.play(view.lockAnimation);
                        for (int block = 0; block < 4; block++) {
                            // Board rows 20..39 are the shown rows, so row is the view row. Blocks
                            // above it, or with cell flag 8, get no lock cell.
                            int row = piece.y + piece.blockY(block) - 20;
                            if ((piece.cellFlags(block, piece.rotation) & 8) == 0 && row >= 0) {
                                int column = piece.x + piece.blockX(block);
                                Node cell = view.rows[row].cells[column];
                                view.lockCells[block].setPosition((short) (cell.x + ((Node) view.rows[row]).x),
                                        (short) (cell.y + ((Node) view.rows[row]).y - 66));
                                view.lockCells[block].setParent(view.colorLayers[piece.getType()]);
                                view.lockCells[block].setVisible(true);
                                view.lockBindings[block].setRunning(true);
                                view.lockBindings[block].setRunning(false);
                            } else {
                                view.lockCells[block].setVisible(false);
                            }
                        }
                        // Longer drops start the drop animation further in: 23..88 starts at 150,
                        // 89..154 at 62, and anything longer at 0.
                        int dropTime = 0;
                        if (distance <= 22) {
                            dropTime = 250;
                        } else if (distance <= 88) {
                            dropTime = 150;
                        } else if (distance <= 154) {
                            dropTime = 62;
                        }
                        Game.playFrom(view.dropAnimation, dropTime);
                        view.board.highlight = true;
                    }
                    Game.getInstance().getAudio().playVoice((byte) 1);
                }
                if (player.hasEvent(3)) {
                    currentPieceView.setPiece((Piece) null, false);
                    ghostView.setPiece((Piece) null, false);
                    lockedPieceView.setPiece((Piece) null, false);
                    Board board = player.getState().getBoard();
                    boolean hasBlocks = false;
                    // Scans rows topRow..39; only a board with no blocks left gets the drop
                    // effect.
                    for (int row = board.topRow; row < 40; row++) {
                        if (board.rows[row].hasBlocks()) {
                            hasBlocks = true;
                            break;
                        }
                    }
                    if (!hasBlocks) {
                        dropEffectView.setPiece(playerState.getCurrentPiece(), false);
                        dropEffectView.layout();
                        dropEffectLayer.setParent(dropEffectView.getContainer());
                        dropEffectView.setPosition((short) 0, (short) 0);
                        dropEffectLayer.invalidate();
                        Engine.gameController.display.animations.add(dropEffectView.animation);
                        dropEffectView.animation.time = 0;
                        dropEffectView.animation.setOffset(0, 0);
                        dropEffectView.setVisible(true);
                    }
                    if (!playerState.skipsVoice()) {
                        Game.getInstance().getAudio().playVoice((byte) 0);
                    }
                }
                if (player.hasEvent(15)) {
                    showClearBanner(playerState.getClearType());
                    // Event 11 plays its own voice and sets this flag, so the next clear voice is
                    // skipped once.
                    if (skipNextComboVoice) {
                        skipNextComboVoice = false;
                    } else {
                        int cleared;
                        if ((cleared = playerState.getLinesCleared()) > 0) {
                            if (match.isBattle() && cleared > 1) {
                                Game.getInstance().getAudio().playVoice((byte) 13);
                            } else {
                                Audio audio = Game.getInstance().getAudio();
                                boolean backToBack = playerState.getBoard().isBackToBack();
                                // 1 and 2 lines pick a different voice when back to back; 3 lines
                                // use 5, 4 lines use 6, any other count 17. In battle, more than
                                // one line always uses 13.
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
                                audio.playVoice((byte) voice);
                            }
                        }
                    }
                }
                if (player.hasEvent(10)) {
                    goalReached = true;
                    showClearBanner(7);
                    updateDanger((byte) 0);
                    updateDanger((byte) 1);
                }
                if (player.hasEvent(4)) {
                    holdView.setPiece(playerState.getHoldPiece(), false);
                    if (holdView.piece != null) {
                        startEffect((byte) 5);
                    }
                    previewContainers[1].setVisible(holdView.piece != null);
                    Game.getInstance().getAudio().playVoice((byte) 2);
                }
                if (player.hasEvent(11)) {
                    if (isHighLevel()) {
                        boardViews[0].highLevel = true;
                    }
                    Game.getInstance().getAudio().playVoice((byte) 12);
                    skipNextComboVoice = true;
                    startEffect((byte) 24);
                }
                // Events of every player are cleared at the end of this loop, after the player 0
                // checks above, so each event is handled in one frame only.
                for (int index = 0; index < match.playerCount(); index++) {
                    Player current = match.players[(byte) index];
                    PlayerState currentState = current.getState();
                    if (current.hasEvent(2)) {
                        secondPieceView.setPiece(currentState.getActivePiece(), true);
                    }
                    if (current.hasEvent(1)) {
                        if (match.isVersus()) {
                            updateBar((byte) index, false);
                            // The bar moves when this player's side is not the current bar side,
                            // or when it has never moved.
                            if (!isBarSide((byte) index) || !barMoved) {
                                startEffect(match.currentStage == 0 ? (byte) 13 : (byte) 12);
                            }
                        } else if (index == 0 && refreshNext((byte) index)) {
                            startEffect((byte) 3);
                        }
                    }
                    if (match.isVersus() && current.hasEvent(3)) {
                        secondPieceView.setPiece((Piece) null, false);
                    }
                    if (current.hasEvent(17)) {
                        // While challenge stages remain, wait 1000 ms before phase 5 runs the
                        // outro. End reason 5 skips the finish sound.
                        if (match.isChallengeMode() && !(match.currentStage >= match.stageCount)) {
                            phaseTimer = 1000;
                            if (current.getState().getEndReason() != 5) {
                                Game.getInstance().getAudio().playFinish(false);
                                Audio.vibrate(750);
                            }
                            phase = 5;
                        } else {
                            int loser;
                            if (match.isTwoBoard()) {
                                loser = match.players[0].getState().getResult() == 2 ? 1 : 0;
                            } else {
                                loser = 0;
                            }
                            int reason = match.players[loser].getState().getEndReason();
                            phase = 6;
                            messageLabel.setText(new Text(messages[0]));
                            // Only end reasons 1 to 3 play the game-over effect and finish sound,
                            // and only loser 0 vibrates.
                            if (reason == 1 || reason == 2 || reason == 3) {
                                startEffect((byte) 1);
                                Game.getInstance().getAudio().playFinish(loser != 0);
                                if (loser == 0) {
                                    Audio.vibrate(750);
                                }
                            }
                            // Phase 6 leaves the screen 3000 ms later.
                            phaseTimer = 3000;
                            messageLabel.setVisible(true);
                            stopEffect((byte) 15);
                        }
                        ghostView.setVisible(false);
                        secondPieceView.setVisible(false);
                        if (match.isVersus()) {
                            barFinished = true;
                            startEffect(match.currentStage == 0 ? (byte) 12 : (byte) 13);
                        }
                    }
                    if (current.hasEvent(5)) {
                        showSpinPanel(true);
                        if (spinEffect != 0) {
                            stopEffect(spinEffect);
                        }
                        startEffect(index == 0 ? (byte) 6 : (byte) 7);
                        // The voice plays for player 1 only while the spin container is visible.
                        if (index == 1 && spinContainer.visible) {
                            Game.getInstance().getAudio().playVoice((byte) 14);
                        }
                    }
                    if (current.hasEvent(6)) {
                        showSpinPanel(false);
                        startEffect(index == 0 ? (byte) 10 : (byte) 11);
                        dropEffectView.setPiece((Piece) null, false);
                    }
                    if (current.hasEvent(7)) {
                        showSpinPanel(true);
                        if (spinEffect != 0) {
                            stopEffect(spinEffect);
                        }
                        startEffect(index == 0 ? (byte) 8 : (byte) 9);
                    }
                    if (current.hasEvent(8)) {
                        showSpinPanel(false);
                    }
                    if (current.hasEvent(9)) {
                        updateStatus((byte) index, false);
                    }
                    if (current.hasEvent(15)) {
                        updateLines();
                        // In versus, garbage plays the line send effect only while the view
                        // animates.
                        if (match.isVersus() && currentState.getBoard().garbageColumn != -1
                                && boardViews[(byte) index].isAnimating()) {
                            startEffect((byte) 14);
                        }
                        if (!match.isVersus()) {
                            updateDanger((byte) index);
                        }
                    }
                    current.clearEvents();
                }
                if (repeatTimer > 0) {
                    repeatTimer -= delta;
                } else {
                    // First repeat comes 300 ms after a side key press, then every 30 ms. Adding
                    // 30 keeps the overshoot, so -5 becomes 25. heldKey 0 is passed while no side
                    // key repeats.
                    int key = heldKey;
                    repeatTimer += 30;
                    match.players[0].repeatKey(key);
                }
                int boardPhase;
                if ((boardPhase = match.players[0].getState().getPhase()) == 2 || boardPhase == 4) {
                    if (ghostView.piece != null && !boardViews[0].isAnimating()) {
                        ghostView.setVisible(true);
                    }
                    ghostView.layout();
                    currentPieceView.layout();
                }
                if (match.isVersus() && match.players[1].getState().getPhase() == 5) {
                    secondPieceView.layout();
                }
                if (match.hasTimer()) {
                    int time = match.players[0].getState().getTime();
                    // lastTimeTick starts at -1000, so the first refresh comes once time is above
                    // 0. It then advances 1000 per frame, so after a long gap the label catches up
                    // one second per update.
                    if (time - lastTimeTick > 1000) {
                        lastTimeTick += 1000;
                        updateTime();
                    }
                }
            }
            super.update(elapsed, delta);
            return;
        }
        super.update(elapsed, delta);
    }

    public final boolean onKey(int key, boolean released) {
        // Only phase 3 passes keys to the player; in any other phase held keys and input are
        // dropped.
        if (phase == 3) {
            if (released) {
                if (key == heldKey) {
                    heldKey = 0;
                }
                if (isSideKey(key)) {
                    byte side = sideOf(key);
                    sideKeysHeld[side] = false;
                    // When one side is released while the other is still held, the repeat switches
                    // to the held side's key, 3 or 4.
                    if (sideKeysHeld[otherSide(side)]) {
                        heldKey = otherSide(side) == 1 ? 4 : 3;
                    }
                    if (!sideKeysHeld[otherSide(side)] && !sideKeysHeld[side]) {
                        heldKey = 0;
                    }
                }
                if (match.players[0].keyReleased(key)) {
                    return true;
                }
                return super.onKey(key, true);
            }
            // Keys 3 and 11 are side 0, and 4 and 13 are side 1. Pressing both sides cancels the
            // repeat until one of them is released.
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
            if (match.players[0].keyPressed(key)) {
                return true;
            }
            return super.onKey(key, false);
        }
        resetInput();
        return super.onKey(key, released);
    }

    public final boolean canInterrupt() {
        return false;
    }

    public final boolean onCommand(int command) {
        boolean handled = true;
        switch (command) {
            case 2:
                // Confirming the stage message restarts from the intro clip; phase stays 1 until
                // the clip reaches 640.
                if (phase == 7 && messageLabel.visible) {
                    messageLabel.setVisible(false);
                    ((Node) nextViews[0][0]).parent.setVisible(true);
                    boardViews[0].resetEffects();
                    match.introState = 0;
                    refreshNext((byte) 0);
                    startEffect((byte) 32);
                    setSoftKey(0, null, 0);
                }
                break;
            case 24:
                // During phase 6 this command becomes 40, the same command update sends when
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

    private void updateGoalLabel() {
        int goal = match.players[0].getState().getGoal();
        linesLabel.setText(new Text(goal));
        // A goal of 5 plays the goal milestone effect.
        if (goal == 5) {
            startEffect((byte) 28);
        }
    }

    private void resetInput() {
        // Clears both side flags and the repeat key, so nothing repeats after leaving play.
        for (int i = 0; i < 2; i++) {
            sideKeysHeld[i] = false;
        }
        heldKey = 0;
        match.players[0].getState().setInputActive(false);
    }

    // Sets the title of a side panel slot and returns the label that shows its value
    private Label setupPanel(int slot, int titleId) {
        Label title = (Label) store.getValue(58 + slot * 2);
        Text titleText = (Text) store.getValue(titleId);
        title.setText(new Text(titleText));
        Label value = (Label) store.getValue(59 + slot * 2);
        if (!introDone && !match.isVersus()) {
            effects.add(new LabelEffect(title, Game.getTitleFont(), 500));
        }
        return value;
    }

    private void updateLines() {
        if (!match.hasGoal() && match.hasLines()) {
            int lines = match.players[0].getState().getLines();
            linesLabel.setText(new Text(TextUtil.format(lines)));
            if (match.hasTarget()) {
                int remaining;
                // A negative remaining count shows as 0.
                if ((remaining = match.players[0].getState().getRemaining()) < 0) {
                    remaining = 0;
                }
                extraLabel.setText(new Text(remaining));
            }
            if (lines >= nextLinesMilestone) {
                nextLinesMilestone += 10;
                startEffect((byte) 27);
            }
        }
        if (match.hasScore()) {
            updateScore();
        }
    }

    private void updateLevel() {
        int level = match.players[0].getState().getLevel();
        levelLabel.setText(new Text(level));
        Fixed speed = backgroundAnimation.getSpeed();
        Fixed zero = Fixed.zero(16);
        FixedMath.sync();
        // Speed grows linearly with level and keeps the direction set by setDanger; level 3 runs
        // at three times the level 1 rate.
        int direction = speed.raw < zero.raw ? -1 : 1;
        Fixed step = new Fixed(7864, (byte) 0);
        backgroundAnimation.setSpeed(step.times(level).multiply(Fixed.one(16)).times(direction));
    }

    private void updateScore() {
        int score;
        // Scores are shown capped at 999999.
        if ((score = match.players[0].getState().getScore()) < 999999) {
            scoreLabel.setText(new Text(score));
        } else {
            scoreLabel.setText(new Text(999999));
        }
        if (match.isSplitScreen()) {
            int rivalScore;
            if ((rivalScore = match.players[1].getState().getScore()) < 999999) {
                rivalScoreLabel.setText(new Text(rivalScore));
                rivalScoreLabelAlt.setText(new Text(rivalScore));
            } else {
                rivalScoreLabel.setText(new Text(999999));
                rivalScoreLabelAlt.setText(new Text(999999));
            }
            if (score < 999999) {
                ownScoreLabel.setText(new Text(score));
            } else {
                ownScoreLabel.setText(new Text(999999));
            }
        }
        if (match.modeType == 3) {
            // center the title and the score next to each other
            Label title = (Label) store.getValue(72);
            title.setAlign((byte) 0);
            scoreLabel.setAlign((byte) 0);
            short titleWidth = (short) title.font.getWidth(title.text);
            // Widths 40 and 30 give titleX 59 - 74 / 2 = 22 and scoreX 22 + 40 + 4 = 66.
            short titleX = (short) (59 - (titleWidth + 4 + (short) scoreLabel.font.getWidth(scoreLabel.text)) / 2);
            short scoreX = (short) (titleX + titleWidth + 4);
            title.setPosition(titleX, title.y);
            scoreLabel.setPosition(scoreX, ((Node) scoreLabel).y);
        }
        // Moves to the milestone after the one just passed; above 5000 it advances one 5000 step
        // per call.
        if (match.hasTarget() && score >= nextScoreMilestone) {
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

    private void updateTime() {
        int time = match.players[0].getState().getTime();
        if (match.modeType == 1 || match.modeType == 3) {
            // Modes 1 and 3 count down from timeLimit, shown no lower than 0.
            time = match.timeLimit - time;
            if (time < 0) {
                time = 0;
            }
        }
        Text text;
        if (match.showsFinishText() && goalReached) {
            text = (Text) store.getValue(19);
        } else {
            text = Game.formatTime(time);
        }
        timeLabel.setText(text);
        // After a warning the next mark drops 30 s but never below 10999. Once the shown value is
        // at or under 10999, no further warnings play. Sequence from 90999: 60999, 30999, then
        // 10999.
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

    private boolean refreshNext(byte player) {
        // Pieces are compared by reference. The previews are left as they are while currentStatus
        // is 1, and true tells the caller to play effect 3.
        boolean unchanged = nextViews[player][0].piece == match.players[player].getState().getNext(0);
        boolean locked = currentStatus == 1;
        if (!unchanged && !locked) {
            if (!nextAnimation.isStopped()) {
                stopEffect((byte) 3);
            }
            for (int i = 0; i < 4; i++) {
                nextViews[player][i].setPreview(match.players[player].getState().getNext(i), false, i - 1);
            }
            nextViewPlayer = player;
            previewContainers[player].setVisible(nextViews[player][0].piece != null);
            return true;
        }
        return false;
    }

    private void updateBoard(byte boardIndex, int delta, boolean running) {
        int boardPhase = match.players[boardIndex].getState().getPhase();
        // Runs while the game runs or the view still animates, so effects finish during pauses and
        // transitions.
        if (running || boardViews[boardIndex].isAnimating()) {
            BoardView view = boardViews[boardIndex];
            int viewPhase = boardPhase;
            // While the view still animates it keeps its old phase. Player phase 2 marks a pending
            // reset, and only a following phase 3 clears the effects and lets the view take the
            // new phase.
            if (view.isAnimating()) {
                if (viewPhase == 2) {
                    view.pendingReset = true;
                } else if (viewPhase == 3 && view.pendingReset) {
                    view.resetEffects();
                    view.pendingReset = false;
                    view.phase = viewPhase;
                }
                viewPhase = view.phase;
            } else {
                view.phase = viewPhase;
                view.pendingReset = false;
            }
            if (view.fancy) {
                if (viewPhase == 6) {
                    view.animateDrop(delta);
                } else if (viewPhase == 7) {
                    if (view.effectStage == 0) {
                        view.board.highlight = false;
                        // Indexed by run length minus one, so runs of 1 to 4 rows pick 166, 222,
                        // 90 or 548 ms. A garbage column stretches the four-row entry to 640.
                        int[] durations = {166, 222, 90, 548};
                        int lineMask = view.board.lineMask;
                        int remaining = Board.countLines(lineMask, 16);
                        int run = 0;
                        int start = 0;
                        int group = 0;
                        int garbage;
                        if ((garbage = view.board.garbageColumn) != -1) {
                            durations[3] = 640;
                        }
                        // Walks the shown rows 20..39 and closes a run of cleared rows at the
                        // first uncleared row after it. start..end-1 is the uncleared span above
                        // that run, in view rows. Example: rows 25 and 26 cleared closes at row 27
                        // with offset 7 and end 5, so the effect covers 0..4 for 222 ms and the
                        // next span starts at 7.
                        for (int row = 20; row < 40; row++) {
                            if (Board.isLineSet(lineMask, row)) {
                                run++;
                            } else if (run > 0) {
                                int offset = row - 20;
                                int end = offset - run;
                                if (view.highLevel) {
                                    view.refresh();
                                } else {
                                    view.startLineEffect(start, end - 1, group, remaining, durations[run - 1]);
                                    view.spawnParticles(run, end, garbage);
                                }
                                remaining -= run;
                                run = 0;
                                start = offset;
                                group++;
                            }
                        }
                        // A run that reaches row 39 never meets an uncleared row, so it is closed
                        // here with end 20 - run; rows 38 and 39 give end 18.
                        if (run > 0) {
                            int end = 20 - run;
                            if (view.highLevel) {
                                view.refresh();
                            } else {
                                view.startLineEffect(start, end - 1, group, remaining, durations[run - 1]);
                                view.spawnParticles(run, end, garbage);
                            }
                        }
                    } else if (view.effectStage == 1 && !view.board.highlight && view.updateHighlight()) {
                        view.board.highlight = true;
                    }
                } else if (viewPhase == 8) {
                    if (view.effectStage == 0) {
                        view.board.highlight = false;
                        if (view.board.clearedRows > 0) {
                            view.refresh();
                            view.redraw();
                        }
                    }
                }
                // The line clear ends only when every sub-animation is stopped or past its length.
                if (view.effectStage == 1) {
                    if ((view.clearClip.isStopped() || view.clearClip.time >= view.clearDuration)
                            && (view.flashAnimation.isStopped() || view.flashAnimation.time >= 333)
                            && (view.sparkAnimation.isStopped() || view.sparkAnimation.time >= 333)
                            && (view.shakeAnimation.isStopped() || view.shakeAnimation.time >= 300)
                            && (view.burstAnimation.isStopped() || view.burstAnimation.time >= 640)
                            && (view.textClip.isStopped() || view.textClip.time >= 730)) {
                        view.finishLineEffect();
                    }
                } else if (view.effectStage == 2) {
                    if (!view.rowAnimation.isStopped() && view.rowAnimation.time >= 333) {
                        view.finishRowEffect();
                    }
                } else if (view.effectStage == 3 && !view.lockAnimation.isStopped() && view.lockAnimation.time >= 100
                        && !view.dropAnimation.isStopped() && view.dropAnimation.time >= 250) {
                    // Reached once the lock animation passes 100 and the drop passes 250.
                    view.finishLockEffect();
                }
            } else if (viewPhase == 6) {
                view.animateDrop(delta);
            } else if (viewPhase == 7) {
                // Without fancy effects, highlighted rows show for 300 ms, then the view waits for
                // isDropReady before refreshing.
                if (view.dropping) {
                    if (!view.board.highlight && view.updateHighlight()) {
                        view.board.highlight = true;
                    }
                    view.dropTime += delta;
                    if (view.dropTime >= 300) {
                        view.dropping = false;
                    }
                } else {
                    view.board.highlight = false;
                    if (view.isDropReady()) {
                        view.dropping = true;
                        view.dropTime = 0;
                        view.refresh();
                    }
                }
            } else if (viewPhase == 8) {
                view.board.highlight = false;
                if (view.updateHighlight()) {
                    view.refresh();
                }
            }
            if (view.isAnimating()) {
                view.tick();
            }
        }
    }

    private void updateStatus(byte player, boolean immediate) {
        // Status 5 means nothing is shown; 0..3 have sprite frames. A change for player 0 vibrates
        // and replaces the status animation, and when immediate it jumps straight to 980. The
        // voice plays for any status other than 5, changed or not.
        int status = match.players[player].getStatus();
        if (player == 0) {
            if (status < 4) {
                statusSprite.setFrame(status);
            }
            if (status != currentStatus) {
                if (status != 5) {
                    Audio.vibrate(750);
                }
                if (currentStatus != 5 && status != 5) {
                    stopEffect((byte) 22);
                }
                int effect = 22;
                switch (status) {
                    // 0 falls through to share the position of 2, and also hides the spin
                    // container.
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
                if (immediate) {
                    statusAnimation.time = 980;
                    stopEffect((byte) 23);
                }
                currentStatus = status;
            }
        } else if (status < 4) {
            rivalStatusSprite.setFrame(status);
            startEffect((byte) 16);
            if (immediate) {
                rivalStatusAnimation.time = 502;
                rivalStatusAnimation.setOffset(0, 0);
            }
        } else if (!rivalStatusAnimation.isStopped()) {
            startEffect((byte) 17);
        }
        if (status != 5) {
            Game.getInstance().getAudio().playVoice((byte) 9);
        }
    }

    private void startEffect(byte effect) {
        boolean waitForTransition = false;
        switch (effect) {
            case 1:
            case 34: {
                int loser;
                // With two boards, a result of 2 on player 0 puts the effect on board 1; otherwise
                // it goes on board 0.
                if (match.isTwoBoard()) {
                    loser = match.players[0].getState().getResult() == 2 ? 1 : 0;
                } else {
                    loser = 0;
                }
                boardViews[loser].resetEffects();
                ((Binding) store.getValue(31)).bind(boardViews[loser], 101);
                Engine.gameController.display.animations.add(gameOverAnimation);
                Game.play(gameOverAnimation);
                break;
            }
            case 2:
                introDone = true;
                waitForTransition = true;
                pendingTransition = 2;
                Engine.gameController.display.animations.add(countdownClip);
                Game.play(countdownClip);
                break;
            case 3:
                // Slots 0..2 slide through bindings, while slot 3 stays hidden until stopEffect(3)
                // shows it if it holds a piece.
                Engine.gameController.display.animations.add(nextAnimation);
                for (int i = 0; i < 3; i++) {
                    ((Binding) store.getValue(i + 33)).bind(nextViews[nextViewPlayer][i], 1);
                    ((Binding) store.getValue(i + 36)).bind(nextViews[nextViewPlayer][i], 203);
                }
                nextViews[nextViewPlayer][3].setVisible(false);
                Game.play(nextAnimation);
                break;
            case 4:
            case 5:
                Game.play(holdAnimations[effect == 5 ? 1 : 0]);
                break;
            // Falls through on purpose. 8 first plays side 1 backwards from 200, then the 6/7
            // block plays side 0 forwards; 9 does the reverse. spinEffect ends as 8 or 9, and
            // update watches the side that runs forwards.
            case 8:
            case 9: {
                spinEffect = effect;
                int side = effect == 8 ? 1 : 0;
                spinLayers[side].setVisible(true);
                Animation animation = spinAnimations[side];
                Game.playFrom(animation, 200);
                animation.setSpeed(Fixed.fromInt(-1, 16));
            }
            // falls through
            case 6:
            case 7: {
                spinEffect = effect;
                int side = effect != 6 && effect != 8 ? 1 : 0;
                spinLayers[side].setVisible(true);
                Animation animation = spinAnimations[side];
                Game.play(animation);
                animation.setSpeed(Fixed.one(16));
                break;
            }
            case 10:
            case 11: {
                int side = effect == 10 ? 0 : 1;
                Engine.gameController.display.animations.add(sideAnimations[side]);
                Game.play(sideAnimations[side]);
                break;
            }
            case 12:
            case 13: {
                Engine.gameController.display.animations.add(barAnimation);
                Engine.gameController.display.animations.add(barOverlayAnimation);
                pendingTransition = effect;
                // Effect 13 runs the bar backwards toward 0, and 12 runs it forwards toward 1650.
                // The first move starts from 825; later moves start from the opposite end.
                // barOnLeft records the side being moved to.
                Fixed speed = new Fixed(Fixed.fromInt(effect == 13 ? -1 : 1, 16));
                barOverlayAnimation.setSpeed(speed);
                barAnimation.setSpeed(speed);
                int start;
                if (!barMoved) {
                    start = 825;
                    barMoved = true;
                } else {
                    start = effect == 13 ? 1650 : 0;
                    barOnLeft = effect == 13;
                }
                Game.playFrom(barOverlayAnimation, 1650);
                Game.playFrom(barAnimation, start);
                // Only an unfinished bar holds the game in phase 1. After the match ends, the bar
                // clip is swapped for resource 83 without waiting.
                if (!barFinished) {
                    waitForTransition = true;
                    break;
                }
                Engine.gameController.display.animations.remove(barAnimation);
                barAnimation = Game.loadAnimation(store, 83);
                barAnimation.hidden = false;
                break;
            }
            case 14:
                Engine.gameController.display.animations.add(lineSendAnimation);
                Game.play(lineSendAnimation);
                break;
            case 15:
                Game.play(messageAnimation);
                break;
            case 16:
            case 17: {
                Fixed speed = new Fixed(Fixed.fromInt(effect == 17 ? -1 : 1, 16));
                int start = effect == 17 ? 502 : 0;
                Engine.gameController.display.animations.add(rivalStatusAnimation);
                rivalStatusAnimation.setSpeed(speed);
                Game.playFrom(rivalStatusAnimation, start);
                break;
            }
            case 18:
            case 20:
                statusAnimation = replaceStatusAnimation(store, 106, statusAnimation);
                break;
            case 19:
                if (!nextAnimation.isStopped()) {
                    stopEffect((byte) 3);
                }
                statusAnimation = replaceStatusAnimation(store, 104, statusAnimation);
                break;
            case 21:
                statusAnimation = replaceStatusAnimation(store, 105, statusAnimation);
                break;
            case 22:
                Engine.gameController.display.animations.add(statusAnimation);
                statusAnimation.setSpeed(Fixed.fromInt(-1, 16));
                statusAnimation.hidden = false;
                statusAnimation.setOffset(0, 0);
                break;
            case 24:
                if (modeBackground != null) {
                    Game.play(modeBackground);
                }
                comboRepeat = true;
                Engine.gameController.display.animations.add(comboAnimation);
                Game.play(comboAnimation);
                break;
            case 25:
            case 26: {
                // Index 0 by default and 1 with time warnings; in versus, 25 uses 1 and 26 uses 0.
                int index = 0;
                if (match.hasTimeWarnings()) {
                    index = 1;
                }
                if (match.isVersus()) {
                    index = effect == 25 ? 1 : 0;
                }
                Engine.gameController.display.animations.add(milestoneAnimations[index]);
                Game.play(milestoneAnimations[index]);
                break;
            }
            case 27:
            case 28:
                Engine.gameController.display.animations.add(milestoneAnimations[1]);
                Game.play(milestoneAnimations[1]);
                // While the combo plays, a lines or goal milestone also plays milestone 2.
                if (!comboAnimation.isStopped()) {
                    startEffect((byte) 30);
                }
                break;
            case 29:
                Engine.gameController.display.animations.add(milestoneAnimations[0]);
                Game.play(milestoneAnimations[0]);
                break;
            case 30:
                Engine.gameController.display.animations.add(milestoneAnimations[2]);
                Game.play(milestoneAnimations[2]);
                break;
            case 31:
                Engine.gameController.display.animations.add(lockAnimation);
                lockBinding.setRunning(true);
                lockBinding.setRunning(false);
                Game.play(lockAnimation);
                break;
            case 32:
                waitForTransition = true;
                pendingTransition = 32;
                Engine.gameController.display.animations.add(introClip);
                Game.play(introClip);
                break;
            case 33:
                waitForTransition = true;
                pendingTransition = 33;
                outroClip.setSpeed(Fixed.fromInt(-1, 16));
                Engine.gameController.display.animations.add(outroClip);
                Game.playFrom(outroClip, 2040);
                break;
            case 35:
            case 36: {
                if (!bannerTextAnimation.isStopped()) {
                    stopEffect((byte) 35);
                }
                int variant = effect == 35 ? 0 : 1;
                bannerTextAnimation = Game.loadAnimation(store, variant + 201);
                Game.playFrom(bannerTextAnimation, 1);
                Engine.gameController.display.animations.add(bannerAnimation);
                Game.play(bannerAnimation);
                break;
            }
            default:
                break;
        }
        // Effects 2, 32, 33 and an unfinished bar move set phase 1. This stops player updates
        // until update sees pendingTransition back at 0 and returns to phase 3.
        if (waitForTransition) {
            phase = 1;
        }
    }

    private void stopEffect(byte effect) {
        switch (effect) {
            case 1:
                Game.stopAt(gameOverAnimation, 1000);
                Engine.gameController.display.animations.remove(gameOverAnimation);
                break;
            case 2:
                if (!match.isReplay() && !match.isChallengeMode()) {
                    int boards = boardCount();
                    for (int i = 0; i < boards; i++) {
                        ((Node) nextViews[i][0]).parent.setVisible(true);
                    }
                }
                Game.stopAt(countdownClip, 640);
                Engine.gameController.display.animations.remove(countdownClip);
                return;
            case 3:
                nextViews[nextViewPlayer][3].setVisible(nextViews[nextViewPlayer][3].piece != null);
                Game.stopAt(nextAnimation, 125);
                Engine.gameController.display.animations.remove(nextAnimation);
                return;
            // Falls through into 6/7, so stopping 8 or 9 resets both spin animations.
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
                Game.stop(sideAnimations[side]);
                Engine.gameController.display.animations.remove(sideAnimations[side]);
                return;
            }
            case 12:
            case 13:
                barAnimation.reset();
                barOverlayAnimation.reset();
                Engine.gameController.display.animations.remove(barAnimation);
                Engine.gameController.display.animations.remove(barOverlayAnimation);
                return;
            case 14:
                Engine.gameController.display.animations.remove(lineSendAnimation);
                Game.stop(lineSendAnimation);
                return;
            case 15:
                messageAnimation.reset();
                return;
            case 16:
            case 17:
                Game.stop(rivalStatusAnimation);
                Engine.gameController.display.animations.remove(rivalStatusAnimation);
                return;
            case 22:
                Game.stop(statusAnimation);
                Engine.gameController.display.animations.remove(statusAnimation);
                // falls through
            case 23:
                Game.stop(statusFlashAnimation);
                Engine.gameController.display.animations.remove(statusFlashAnimation);
                return;
            case 24:
                Game.stop(comboAnimation);
                Engine.gameController.display.animations.remove(comboAnimation);
                return;
            case 31:
                lockAnimation.reset();
                Engine.gameController.display.animations.remove(lockAnimation);
                return;
            case 32:
                introClip.reset();
                Engine.gameController.display.animations.remove(introClip);
                return;
            case 33:
                Game.stopAt(outroClip, 640);
                Engine.gameController.display.animations.remove(outroClip);
                return;
            case 35:
            case 36:
                Game.stop(bannerTextAnimation);
                Engine.gameController.display.animations.remove(bannerTextAnimation);
                Game.stop(bannerAnimation);
                Engine.gameController.display.animations.remove(bannerAnimation);
                return;
            default:
                break;
        }
    }

    /**
     * Removes the previous status animation from the display before loading the new one, and
     * restarts the shared flash.
     */
    private Animation replaceStatusAnimation(ResourceStore resources, int id, Animation previous) {
        if (previous != null) {
            Engine.gameController.display.animations.remove(previous);
        }
        Animation animation = Game.loadAnimation(resources, id);
        animation.setSpeed(Fixed.fromInt(1, 16));
        Game.play(animation);
        Engine.gameController.display.animations.add(statusFlashAnimation);
        Game.play(statusFlashAnimation);
        return animation;
    }

    private void updateDanger(byte player) {
        Board board = match.players[player].getState().getBoard();
        // Danger shows when topRow is 26 or less, or once the goal is reached. Sprites are only
        // swapped when that state changes.
        if (board.topRow > 26 && !goalReached) {
            if (dangerShown[player]) {
                setDanger(false, player);
            }
        } else if (!dangerShown[player]) {
            setDanger(true, player);
        }
    }

    private void setDanger(boolean danger, byte player) {
        dangerShown[player] = danger;
        if (player == 0) {
            int variant = 0;
            if (danger) {
                variant = 1;
            }
            for (int i = 0; i < 2; i++) {
                // Images come in pairs, 120 + 2i + variant, with variant 1 for danger; danger for
                // pair 1 uses 123.
                Image image = (Image) store.getValue(120 + (i << 1) + variant);
                for (int j = 0; j < 2; j++) {
                    ((Sprite) store.getValue(114 + (i << 1) + j)).setImage(image);
                }
            }
            for (int i = 0; i < 2; i++) {
                Image image = (Image) store.getValue(124 + (i << 1) + variant);
                ((Sprite) store.getValue(i + 118)).setImage(image);
            }
            for (int i = 0; i < 2; i++) {
                Image image = (Image) store.getValue(143 + (i << 1) + variant);
                // Same layout as in onEnter: 137..139 for i 0 and 140..142 for i 1.
                for (int j = 0; j < 3; j++) {
                    ((Sprite) store.getValue(137 + i * 6 / 2 + j)).setImage(image);
                }
            }
            // Danger runs the background backwards. Only the sign changes, and updateLevel keeps
            // the current sign, so level changes and danger do not undo each other.
            int direction = danger ? -1 : 1;
            Fixed speed = backgroundAnimation.getSpeed();
            FixedMath.sync();
            Fixed magnitude;
            if (speed.raw < 0) {
                FixedMath.sync();
                magnitude = new Fixed(-speed.raw, (byte) 0);
            } else {
                magnitude = speed;
            }
            Fixed copy = new Fixed(magnitude);
            backgroundAnimation.setSpeed(copy.times(direction));
            return;
        }
        if (match.isTwoBoard()) {
            for (int i = 0; i < 4; i++) {
                ((Node) store.getValue(i + 147)).setVisible(danger);
            }
        }
    }

    private void showSpinPanel(boolean visible) {
        spinPanel.setVisible(visible);
        if (!visible) {
            spinLayers[0].setVisible(false);
            spinLayers[1].setVisible(false);
        }
        // In battle with the spin container shown, the player two label and the spin panel take
        // turns.
        boolean containerHidden = !spinContainer.visible;
        if (match.isBattle() && !containerHidden) {
            playerTwoLabel.setVisible(!visible);
        }
    }

    private void showStatus(boolean visible) {
        spinContainer.setVisible(!visible);
        boolean panelVisible = spinPanel.visible;
        playerTwoLabel.setVisible(visible || !panelVisible);
    }

    private void updateBar(byte side, boolean initial) {
        if (isBarSide(side) && refreshNext(side)) {
            startEffect((byte) 3);
        }
        int streak;
        if ((streak = match.getStreak()) != lastStreak && !initial) {
            lastStreak = streak;
            // Text ids follow the streak, so streak 1 uses id 20. The banner only appears when the
            // streak has changed, never during setup.
            showBanner(lastStreak + 20 - 1);
            bannerAnimation.setSpeed(new Fixed(29491, (byte) 0));
        }
        // On side 1 the message waits while the banner plays; update shows it once the banner
        // passes 500.
        if (side == 1) {
            messagePending = !bannerAnimation.isStopped();
            showMessage(!messagePending);
            return;
        }
        messagePending = false;
        showMessage(false);
    }

    private void showMessage(boolean visible) {
        if (visible) {
            messageLabel.setText(new Text(messages[6]));
            startEffect((byte) 15);
        } else {
            stopEffect((byte) 15);
        }
        messageLabel.setVisible(visible);
    }

    private boolean isBarSide(byte side) {
        if (side == 0 && barOnLeft || side == 1 && !barOnLeft) {
            return true;
        }
        return false;
    }

    private int boardCount() {
        if (match.isVersus()) {
            return 2;
        }
        return 1;
    }

    private void showBanner(int textId) {
        if (!bannerAnimation.isStopped()) {
            stopEffect((byte) 35);
        }
        Text text = (Text) store.getValue(textId);
        Label shadowLabel = (Label) store.getValue(195);
        Label bannerLabel = (Label) store.getValue(196);
        bannerLabel.setText(new Text(text));
        // For multi-line text the shadow label shows only the first line, trimmed.
        if (bannerLabel.lineCount > 1) {
            Text firstLine = new Text();
            Text lineText;
            if (!bannerLabel.wrapped) {
                lineText = bannerLabel.text;
            } else {
                // Each lineRanges entry packs the first index in the low 16 bits and the last
                // index above them. Start 0 and end 10 give length 11.
                int start = bannerLabel.lineRanges[0] & 0xffff;
                int length = (bannerLabel.lineRanges[0] >> 16) - start + 1;
                lineText = new Text(bannerLabel.text, start, length);
            }
            firstLine.set(lineText);
            Game.trimText(firstLine);
            shadowLabel.setText(firstLine);
            shadowLabel.setVisible(true);
        } else {
            shadowLabel.setVisible(false);
        }
        Node bannerNode = (Container) store.getValue(186);
        Size size = bannerLabel.getSize();
        bannerNode.setSize(size.values[0], size.values[1]);
        // Labels taller than 19 use the second banner variant, 36.
        startEffect(bannerLabel.height > 19 ? (byte) 36 : (byte) 35);
    }

    private void showClearBanner(int clearType) {
        // -1 means no banner. From level 12 only type 7, the one used when the goal is reached,
        // still shows.
        if (clearType != -1 && (!isHighLevel() || clearType == 7)) {
            showBanner(clearType + 187);
            bannerAnimation.setSpeed(Fixed.one(16));
        }
    }

    private boolean isHighLevel() {
        // From level 12, line-clear effects are replaced by a refresh and most banners are
        // skipped.
        if (match.players[0].getState().getLevel() >= 12) {
            return true;
        }
        return false;
    }

    private static boolean isSideKey(int key) {
        if (key != 3 && key != 11 && key != 4 && key != 13) {
            return false;
        }
        return true;
    }

    private static byte sideOf(int key) {
        // Gives 2 for keys that are not side keys; callers only pass keys that isSideKey accepts.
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

    private static byte otherSide(byte side) {
        if (side == 1) {
            return 0;
        }
        return 1;
    }
}
