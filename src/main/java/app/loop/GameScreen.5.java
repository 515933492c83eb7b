package app.loop;

import app.audio.SoundPlayer;
import app.graphics.SequencePlayer;

public final class GameScreen extends MenuBase implements java.lang.Runnable
{
    private int[] coords = new int[10];
    private int cursorIndex3;
    private int cursorIndex2;
    private int menuTimer;
    private int scrollOffset2;
    private int scrollOffset3;
    private int[] history = new int[32];
    private int timer;
    private int counter;
    private int dwellTime;
    private BattleModel controller;
    private BattleData catalog;
    private int selectedRef;
    private boolean arrived;
    private int pendingCode;
    private Item bestTarget;
    private int targetX;
    private int targetY;
    private BattleUnit activeSlot2;
    private int pendingAction2;
    private int pendingType;
    private int idleAccumulator;
    private int soundInterval;
    private int priceIndex;
    private int currentPrice;
    private int hover;
    private int anchor2;
    private int altProgress;
    private int targetB;
    private boolean bounced;
    private SequencePlayer buttonA;
    private SequencePlayer buttonB;
    private short[] flagsMain;
    private int gapX;
    private int limitPos;
    private int detailOffset;
    private int boardX;
    private int boardY;
    private int viewWidth;
    private int height;
    private short basePriority;
    private int anchorPos;
    private int startPos;
    private int endPos;
    private int frameCount3;
    private int frameCount2;
    private int highlight;
    private SequencePlayer actor;
    private int targetX2;
    private int targetY2;
    private int phase2;
    private int cellSize;
    private int cursorRow;
    private BattleUnit[] slots;
    private int lastKey;
    private int subMode;
    private int buyQuantity;
    private int buyMode;
    private int primaryMode;
    private int menuOption;
    private SequencePlayer[] buttons;
    private int scrollPos;
    private int tickOffset;
    private int soundTimer;
    private int state;
    private int actionDelay;
    private boolean paused2;
    private byte phase;
    private boolean animating2;
    private boolean paused;
    private boolean dragging;
    private int subState;
    private boolean detailOpen;
    private int pageMode;
    private byte direction;
    private Thread worker;
    private int menuIndex;
    private boolean closing;
    private boolean noticePending;
    private boolean reportPending;
    private boolean offerPending;
    private boolean leftHeld;
    private boolean altDown;
    private int mode;
    private int frameIndex;
    private int pendingTarget;
    private boolean chatOpen;
    private short[] glyphIndex2;
    private boolean dirtyLayout;
    private int promptStep;
    private int promptId;
    private int promptTimer;

    /**
     * n is the elapsed amount for this tick. Every timer and threshold in this method is measured
     * in the same units.
     */
    public final void handleKey(final int n) {
        this.actionDelay += n;
        // In state 1 only the banner advances. The first call starts the worker thread running
        // this object, and later calls only clear lastKey.
        if (this.state == 1) {
            this.screen.tickBanner(n);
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
        // Once the model time minus 840 reaches SimsCanvas.frameInterval, this refreshes and
        // switches to menu 21, and no state logic runs on that tick.
        if (this.controller.getTime() - 840 >= SimsCanvas.frameInterval) {
            this.refresh();
            this.screen.setMenu(21);
            return;
        }
        switch (this.state) {
            case 5: {
                if (!this.isBusy2()) {
                    final BattleModel controller = this.controller;
                    // A positive direction hands control to state 6. State 6 returns here once the
                    // direction is back to 0.
                    if (this.direction > 0) {
                        this.setState(6);
                        break;
                    }
                    if (this.isMenuOpen() && this.arrived) {
                        // Timed prompt: fade in, hold, fade out, then act on the prompt id
                        switch (this.promptStep) {
                            case 1: {
                                this.controller.holdTime();
                                // The check comes before the increment, so step 2 starts one tick
                                // after the cap is reached. With n=300 the timer goes 300, 600,
                                // 900, 1000, and the switch happens on the fifth tick.
                                if (this.promptTimer == 1000) {
                                    this.setPromptStep(2);
                                    this.onPromptOpened();
                                    break;
                                }
                                this.promptTimer = Math.min(this.promptTimer + n, 1000);
                                break;
                            }
                            case 2: {
                                this.controller.holdTime();
                                this.promptTimer += n;
                                // Step 2 keeps counting up from the step 1 value, so it holds
                                // until the running total reaches 1500.
                                if (this.promptTimer >= 1500) {
                                    this.setPromptStep(3);
                                }
                                break;
                            }
                            case 3: {
                                this.controller.holdTime();
                                if (this.promptTimer == 0) {
                                    this.setPromptStep(0);
                                    switch (this.promptId) {
                                        case 139: {
                                            this.startAction(5, -1, -1);
                                            break;
                                        }
                                        case 159: {
                                            if (this.screen.getStage() < 5) {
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
                                // The timer is clamped at 0 so that the equality test above can
                                // fire. Without the clamp a large n would skip past 0.
                                this.promptTimer = Math.max(this.promptTimer - n, 0);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // Only one pending event is taken per tick, in this fixed priority order. If
                    // one is taken, the rest of the frame update is skipped until a later tick.
                    if (!this.chatOpen && !controller.isBusy()) {
                        final BattleModel model = this.controller;
                        boolean handled;
                        if (this.offerPending) {
                            this.offerPending = false;
                            this.setState(18);
                            this.setSubMode(3);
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
                        else if (this.noticePending) {
                            this.noticePending = false;
                            this.screen.clearNotice();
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
                            else if (this.reportPending) {
                                this.reportPending = false;
                                if (model.getReportIndex() != -1) {
                                    this.clearRowFlags();
                                    this.screen.playDefaultTone();
                                    int textId = 544;
                                    if (!this.controller.isReportPositive()) {
                                        textId = 545;
                                    }
                                    this.screen.showDialog(textId, 1, this.dialogListener);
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
                    this.advanceHold(n);
                    this.timer = n;
                    // In fast mode, sprites get four times the elapsed amount (n << 2).
                    this.setAllSpriteFlags(controller.isFast() ? (n << 2) : n);
                    this.updateCursor(n);
                    this.moveCamera(n);
                    this.tickFrame(n);
                    if (!this.isMenuOpen() && !this.screen.isFading()) {
                        final BattleModel model = this.controller;
                        // A nonzero menuTimer is taken as whole units and used once. For example,
                        // 3 gives 3000 delay ticks and then menuTimer is reset. Otherwise fast
                        // mode uses n << 4 (n=20 gives 320), and normal mode uses n.
                        model.setDelayTicks((this.menuTimer != 0) ? (this.menuTimer * 1000) : (model.isFast() ? (n << 4) : n));
                        this.menuTimer = 0;
                        this.scrollPos = MenuBase.approach(this.scrollPos, model.getSpeed(), n, 8);
                        if (!this.activeSlot2.isMoving()) {
                            final int readFlags = model.readFlags(0);
                            // Bit 0x1 is tested first, so it wins when both bits are set. Neither
                            // bit replaces an existing target.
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
                        if (this.phase == 2) {
                            this.idleAccumulator += n;
                            // This fires each time more than 5000 has accumulated. The counter
                            // restarts at 0, so any excess beyond 5000 is dropped.
                            if (this.idleAccumulator > 5000) {
                                this.idleAccumulator = 0;
                                final BattleModel houseModel = this.controller;
                                final BattleData catalog = this.catalog;
                                // The lower bound of 1 keeps item index 0 out of the pick.
                                final int index = this.screen.randomRange(1, houseModel.countItems() - 1);
                                BattleUnit battleUnit;
                                if ((battleUnit = this.findFriendSprite(index)) == null) {
                                    final int itemType = houseModel.itemTypeOf(index);
                                    final Item spriteByKind = this.findSpriteByKind(catalog.kindOf(itemType));
                                    new StringBuffer().append("can't find an NPC house: ").append(itemType).toString();
                                    // If no friend sprite exists for the index, one is created
                                    // next to the first sprite of the item's catalog kind.
                                    battleUnit = (BattleUnit)this.createSpriteNear(1, spriteByKind, index);
                                }
                                if (battleUnit.isAlive()) {
                                    battleUnit.sendEvent(106, this.pickReadyItem());
                                }
                            }
                        }
                        else if (this.phase == 0) {
                            this.updateIdle(n);
                        }
                        else {
                            this.updateAi(n);
                        }
                        if (this.glyphIndex2 != null) {
                            // The elapsed amount is accumulated. After soundInterval is passed,
                            // one random entry of glyphIndex2 plays and the timer restarts at 0.
                            if ((this.soundTimer += n) > this.soundInterval) {
                                this.soundTimer = 0;
                                this.screen.getSoundPlayer().play(this.glyphIndex2[this.screen.randomRange(0, this.glyphIndex2.length - 1)]);
                            }
                        }
                        this.advanceQueue();
                    }
                }
                return;
            }
            case 6: {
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
                        // actionDelay is zeroed only by setState, so this measures time since
                        // state 7 was entered.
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
                this.tickFrame(n);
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
                if (this.dirtyLayout || this.chatOpen) {
                    break;
                }
                this.activeSlot2.tick(n);
                this.bestTarget.tick(n);
                this.setSpriteFlagsByKind(n, 7);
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
                            if (this.pageMode == 7) {
                                if (activeSlot2.isIdle()) {
                                    break;
                                }
                                this.setSubPhase(1);
                                break;
                            }
                            else {
                                if (this.pageMode == 8) {
                                    if (!activeSlot2.isIdle()) {
                                        this.setSubPhase(this.isFullScale() ? 2 : 3);
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    int n2;
                                    // Holding left gives -n and bouncing gives +n, so both
                                    // together cancel out. For example, with n=10 and only left
                                    // held, anchorPos moves by -1310. It is clamped to 0..131072.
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
                                        this.anchorPos = Math.max(Math.min(this.anchorPos + n2 * 131, 131072), 0);
                                    }
                                    this.buttonA.advance(n);
                                    this.buttonB.advance(n);
                                    if (this.frameIndex >= 65536) {
                                        if (!this.buttonA.isPlaying()) {
                                            this.setSubPhase(8);
                                            break;
                                        }
                                    }
                                    else {
                                        // This step is fixed per tick and does not scale with n.
                                        // It is +196 when aligned and -262 otherwise. Falling to
                                        // -16384 or below ends the phase with a tone.
                                        n2 = this.isAligned() ? 196 : -262;
                                        this.frameIndex += n2;
                                        if (this.frameIndex <= -16384) {
                                            this.screen.playDefaultTone();
                                            this.setSubPhase(8);
                                            break;
                                        }
                                        else {
                                            // The value is capped at 65535, so this path never
                                            // reaches the 65536 check above by itself.
                                            if (this.frameIndex >= 65536) {
                                                this.frameIndex = 65535;
                                            }
                                            // Above 32768, the upper half, sequence 615 plays;
                                            // otherwise 614 plays.
                                            this.buttonA.setSequence((this.frameIndex > 32768) ? 615 : 614, 4);
                                        }
                                    }
                                    if (this.frameIndex > -16384 && this.frameIndex < 65536) {
                                        // The direction comes from whether endPos is below
                                        // startPos. Progress moves by cellSize * n toward endPos
                                        // and is clamped there. Once it is at endPos, each later
                                        // tick overshoots and clamps again, so computeTargets runs
                                        // on every such tick.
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
                                    // The unit animation follows the same 32768 split as the
                                    // button sequence: 25 above it, 24 otherwise.
                                    n2 = ((this.frameIndex > 32768) ? 25 : 24);
                                    final BattleUnit activeSlot3 = activeSlot2;
                                    activeSlot3.setAnim(128);
                                    activeSlot3.playAnim(n2);
                                    break;
                                }
                            }
                        }
                        case 3: {
                            this.updatePanning(n);
                            break;
                        }
                        case 2: {
                            this.updateState1(n);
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
                    case 2: {
                        // These thresholds count from the last setState, because setPhase is not
                        // shown to reset actionDelay.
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
     * Every state change restarts actionDelay, pauses input, and clears scroll slots and move
     * flags before doing the per-state setup. Only states 5 and 7 leave input unpaused.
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
                // This uses the scrollOffset3 and cursorIndex3 values stored earlier by startWalk
                // or setPendingAction.
                screen.setPendingScreen(this.scrollOffset3, this.cursorIndex3);
                break;
            }
            case 5: {
                this.setMoveKey(1);
                this.paused = false;
                break;
            }
            case 11: {
                this.currentPrice = this.controller.getPrice();
                this.setPendingPair(704, 703);
                break;
            }
            case 6: {
                this.placeNextPiece();
                this.setPendingPair(32, 33);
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
                this.setPendingPair(84, 69);
                break;
            }
            case 15: {
                // pendingCode and selectedRef must be set before state 15 is entered.
                this.setPendingPair(this.pendingCode, this.selectedRef);
                break;
            }
        }
        // Soft keys are recomputed last, so they reflect the new state and the paused flag.
        this.updateMovementFlags();
    }

    /**
     * The fade-out starts only if no fade has already completed. The stored index is applied after
     * the fade.
     */
    private void setDelay(final int cursorIndex2) {
        this.cursorIndex2 = cursorIndex2;
        if (!this.screen.isFadeComplete()) {
            this.screen.startFadeOut();
        }
        this.clearMoveFlags();
    }

    /**
     * The first argument is not used. With hints on, state 3 is shown first and the walk target is
     * saved for it; otherwise the walk is queued straight away.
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

    private void setPendingAction(final int scrollOffset3, final int cursorIndex3) {
        this.scrollOffset3 = scrollOffset3;
        this.cursorIndex3 = cursorIndex3;
        this.setDelay(2);
    }

    /**
     * Priority runs as follows: dirtyLayout, then dragging or animating2 (only when unpaused),
     * then chatOpen, then detailOpen, then the current state. Any state not listed keeps both
     * values at 0.
     */
    private void updateMovementFlags() {
        int n = 0;
        int softKeys = 0;
        if (this.dirtyLayout) {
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
                            // A zero quantity leaves the second value at 0. Positive and negative
                            // quantities select 4096 and 8192.
                            if (this.buyMode == 0) {
                                softKeys = 4;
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
                            if (this.priceIndex != -1) {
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
                                    // The second key is offered only while stock is positive.
                                    n = ((this.controller.getStock() > 0) ? 16 : 0);
                                    break;
                                }
                                case 6: {
                                    softKeys = 4;
                                    n = 0;
                                    final int currentValue;
                                    // The second key needs a current value whose catalog flags
                                    // have bit 0x800 set.
                                    if ((currentValue = this.currentValue()) != -1 && (this.catalog.getFlags(currentValue) & 0x800) != 0x0) {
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
                                    // The pair 512/256 is offered only while the catalog count is
                                    // within the controller limit.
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
        final SimsCanvas screen;
        (screen = this.screen).clearSoftKey();
        screen.resetKeyState();
        screen.setSoftKeys(softKeys, n);
    }

    /**
     * Each clear runs only for a mode that is currently active.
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

    public final void initSound() {
        // paused2 is set only after a successful start. While sound is disabled, later calls try
        // again.
        if (!this.paused2) {
            final SoundPlayer soundPlayer;
            if ((soundPlayer = this.screen.getSoundPlayer()).isEnabled()) {
                // Sound 11 plays under play mode 0, and then the player is left in mode 1.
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

    public final void sendAction(final int n) {
        // The current text is stored under register -11, and the same id is then passed to
        // startAction.
        this.screen.setStringRegText(-11, n, this.screen.getCurrentText());
        this.startAction(0, -11, -1);
    }

    public final void cancelAction() {
        // Event 6 is sent to the active slot before the game is reset.
        this.activeSlot2.sendEvent(6, null);
        this.resetGame();
    }

    public final void requestMenu() {
        this.startWalk(2, 98);
    }

    public final void useItem(final Item item) {
        final int id;
        // Ids 116 and 1 open the screen with hover 39 and hover 41. Every other id looks up its
        // price index and walks with -1.
        if ((id = item.getId()) == 116) {
            this.screen.setUnit(null);
            this.screen.setHoverIndex(39);
            this.startWalk(2, 100);
        }
        else if (id == 1) {
            // This cast requires an item with id 1 to be a BattleUnit; otherwise a
            // ClassCastException is thrown.
            this.screen.setUnit((BattleUnit)item);
            this.screen.setHoverIndex(41);
            this.startWalk(2, 100);
        }
        else {
            this.screen.setCurrentIndex(this.catalog.getPriceOf(id));
            this.startWalk(2, -1);
        }
    }
}
