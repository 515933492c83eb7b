package app.loop;

import app.audio.CompactString;
import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.ImageLoader;
import app.graphics.SequencePlayer;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuBase
        implements java.lang.Runnable {

    private int state;
    private int actionDelay;
    private int subState;
    private int stateTicks;
    private int previousState;
    private int nextState;
    private byte inputMode;
    private int menuIndex;
    private int[] numberXs = new int[32];
    private int[] numberYs = new int[32];
    private byte direction;
    private boolean locked;
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    private short counter;
    private Item selection;
    private int negoSelX;
    private int negoSelY;
    private int doorX;
    private int doorY;
    private int doorSteps;
    private SequencePlayer cursorAnim;
    private boolean leftHeld;
    private boolean bounced;
    private boolean highlighted;
    private int hintCount;
    private boolean confirmed;
    private BattleUnit playerUnit;
    private int amountIndex;
    private SequencePlayer[] unitAnimations;
    private short[] unitValues;
    private BattleModel controller;
    private BattleData catalog;
    private int menuTimer;
    private int phase2;
    private int actionIndex;
    private int iconIdA;
    private int iconIdB;
    private int actionArg;
    private int timeLine;
    private Item activeItem;
    private int subPhase;
    private Item bestTarget;
    private int mode;
    private int roundPhase;
    private SequencePlayer[] customAnimLayer;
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
    private int anchorPos;
    private int altProgress;
    private int frameIndex;
    private SequencePlayer buttonA;
    private SequencePlayer buttonB;
    private int cellSize;
    private int cellDivisor;
    private int level;
    private SequencePlayer buttonC;
    // Horizontal and vertical step per direction code
    private static final byte[] NEGO_DIR_STEPS_X = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] NEGO_DIR_STEPS_Y = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] dataLists;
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

    public final void startAction(int actionIndex, int value, int actionArg) {
        ImageLoader loader = super.screen.getLoader();
        BattleModel model = this.controller;
        int[] xs = numberXs;
        int[] ys = this.numberYs;
        BattleData data = this.catalog;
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
                textA = model.getTitleString(model.getCurrentIndex());
                textB = 799;
                flag = 67108864;
                break;
            default:
                break;
        }
        Draw.resetSlot(loader, 14);
        Draw.resetSlot(loader, 13);
        // The flag also picks which number slots are filled; only the remaining flags go to
        // setModeFlag. Actions 6 and 7 share bit 25 and so get the same slots.
        if (flag == 33554432) {
            data.layoutNumber(0, xs, ys);
            Draw.setSlotNumber(loader, 7, xs, ys, 0);
            data.layoutNumber(model.getAmount(amountIndex), xs, ys);
            Draw.setSlotNumber(loader, 8, xs, ys, 0);
        } else if (flag == 1048576) {
            data.layoutNumber(0, xs, ys);
            Draw.setSlotNumber(loader, 11, xs, ys, 0);
            data.layoutNumber(actionArg, xs, ys);
            // Action 1 expects actionArg to be a valid unit index, since getUnit(actionArg) is
            // dereferenced here.
            Draw.setSlotNumber(loader, 12, xs, ys, getUnit(actionArg).getType());
        } else if (flag == 8388608) {
            data.layoutNumber(0, xs, ys);
            Draw.setSlotNumber(loader, 16, xs, ys, 0);
        } else {
            super.screen.setModeFlag(flag);
        }
        iconIdA = textA;
        iconIdB = textB;
        this.actionArg = actionArg;
    }

    /**
     * Every phase change clears actionDelay.
     */
    private void setPhase(int phase) {
        this.phase2 = phase;
        actionDelay = 0;
        switch (phase) {
            case 1:
                // Saves the current selection so phase 5 can restore it.
                activeItem = selection;
                setSelected(playerUnit);
                break;
            // Hands back the item saved in phase 1, so phase 5 must follow a phase 1 for
            // activeItem to be non-null.
            case 5: {
                setSelected(activeItem);
                activeItem = null;
                // 133693440 sets bits 19 to 26, the flags startAction can pass; 116916224 is the
                // same set without bit 24, the flag of action 5.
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
                        if (controller.isUnlocked()) {
                            sendAction(804);
                            // The nested call resets actionDelay and runs updateLayout before this
                            // call runs it again.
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
        updateLayout();
    }

    private void drawResult(Graphics g, int imageId, CompactString line1, CompactString line2) {
        ApplicationPalette s = super.screen;
        int width = s.getWidth();
        int height = s.getHeight();
        int action = this.actionIndex;
        int offsetY = 0;
        // Action 0 moves the image down a tenth of the screen height.
        if (this.actionIndex == 0) {
            offsetY = height / 10;
        }
        int cx = width >> 1;
        int cy = (height >> 1) + offsetY;
        Draw.drawFrame(g, imageId, 0, cx, cy);
        // clipBox serves as scratch space for anchor lookups.
        int[] point = this.clipBox;
        if (line1 != null) {
            Draw.getAnchor(point, imageId, 0, 0);
            s.drawTextAligned(line1, 1, cx + point[0], cy + 1 + point[1], 17);
        }
        if (line2 != null) {
            Draw.getAnchor(point, imageId, 0, 1);
            s.drawTextAligned(line2, 1, cx + point[0], cy + 1 + point[1], 17);
        }
        if (action == 8) {
            Draw.getAnchor(point, imageId, 0, 0);
            paintIconSlot(g, cx + point[0], cy + point[1], 0, true, 0);
        } else if (action == 5) {
            int iconId = catalog.getIconId();
            // The icon anchor is subtracted, placing it mirrored against the image anchor.
            Draw.getAnchor(point, iconId, 0, 1);
            Draw.drawFrame(g, iconId, 0, cx - point[0], cy - point[1]);
        }
        // The two texts show only in phase 3.
        if (phase2 == 3) {
            if (iconIdA != -1) {
                // The first text sits halfway between the screen top and the image top; cy 100
                // with a 40-pixel frame gives top 80 and textY 40.
                int top = cy - (Draw.frameHeight(imageId, 0) >> 1);
                int textY = top >> 1;
                if (action != 3 && action != 7) {
                    s.drawTextBox(0, iconIdA, 0, noteBand, cx, textY, 3);
                } else {
                    s.drawText(0, iconIdA, 0, cx, textY, 3);
                }
            }
            // With height 200, cy 100 and a 40-pixel frame, the image bottom is 120 and textY is
            // 185 - 32 = 153.
            if (iconIdB != -1) {
                // Centred between the image's bottom edge and the footer
                int textY = height - 15 - (height - 15 - (cy + (Draw.frameHeight(imageId, 0) >> 1)) >> 1);
                s.drawTextBox(0, iconIdB, 0, noteBand, cx, textY, 3);
            }
        }
    }

    private void drawWaves(Graphics g, int imageA, int imageB) {
        ApplicationPalette s = super.screen;
        int bottom = s.getHeight() - 15;
        int width = s.getWidth();
        // Columns sit at a sixth of the width from each edge; width 240 gives x 40 and 200 with a
        // sway of 36.
        int leftX = width / 3 >> 1;
        int rightX = width - leftX;
        int amplitude = width * 15 / 100;
        // The loop runs past the footer by the taller frame, so a row partly below it is still
        // drawn.
        int endY = bottom + Math.max(Draw.frameHeight(imageA, 0), Draw.frameHeight(imageB, 0));
        // Scroll offset in 16.16 fixed point; every half cycle swaps the starting image
        int offset = -(timeLine * 850 % 5898240);
        int image = imageA;
        // Past -45 pixels, one 45-pixel row (2949120) is added back and the starting image swaps,
        // so the A/B alternation carries on unbroken. y then always starts between -44 and 0.
        if (offset < -2949120) {
            offset += 2949120;
            image = imageB;
        }
        int phaseBase = timeLine * 125 % 411775;
        // The angle steps back 164709 for each row the offset scrolls, the same step the loop adds
        // per row, so the sway stays attached to each image as it moves.
        int angle = phaseBase - FixedMath.div(FixedMath.mul(164709, -offset), 2949120);
        int y = offset >> 16;
        int current = image;
        while (y < endY) {
            int dx = FixedMath.mul(amplitude, FixedMath.sin(angle));
            if (current == imageB && actionIndex == 7) {
                Draw.drawFrame(g, 90, 0, leftX + dx, y - 15);
            }
            Draw.drawFrame(g, current, 0, leftX + dx, y);
            // The right column is shifted about half an angle step (82354) and half a row (22 of
            // 45 pixels) from the left column.
            int dx2 = FixedMath.mul(amplitude, FixedMath.sin(angle + 82354));
            int y2 = y + 22;
            if (current == imageB && actionIndex == 7) {
                Draw.drawFrame(g, 90, 0, rightX + dx2, y2 - 15);
            }
            Draw.drawFrame(g, current, 0, rightX + dx2, y2);
            y += 45;
            angle += 164709;
            current = current == imageA ? imageB : imageA;
        }
    }

    public final boolean isFinished() {
        return (state == 16);
    }

    public final void startStage(int mode, Item target) {
        restoreActions();
        controller.prepare();
        this.bestTarget = target;
        this.mode = mode;
        // customAnimLayer and cardPositions must hold at least 24 entries.
        for (int i = 0; i < 24; i++) {
            customAnimLayer[i].deactivate(false);
            ApplicationPalette.fillInts(cardPositions[i], -1);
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
                ApplicationPalette s = super.screen;
                // cardCount is at most 4, matching the four-entry lifeTimers, ageValues and
                // cardMarks. Animations use slots cardCount to 2 * cardCount - 1, so 3 cards take
                // slots 3 to 5.
                for (int i = 0; i < cardCount; i++) {
                    // 1638400 to 4915200 is 25 to 75 shifted left 16; gravity uses the same 16.16
                    // scale.
                    int start = s.randomRange(1638400, 4915200);
                    lifeTimers[i] = start;
                    ageValues[i] = start;
                    customAnimLayer[cardCount + i].setSequence(609, 20);
                    cardMarks[i] = (byte) s.randomRange(0, 3);
                }
                break;
            }
            case 1: {
                timer = 20;
                ApplicationPalette s = super.screen;
                roundPhase = 2;
                leftHeld = false;
                bounced = false;
                bestTarget.reset();
                int skill = controller.getSkillLevel(2);
                int chosen;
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
                        // Skill 5 rerolls once below 32, which favours higher levels but can still
                        // end at 30 or 31.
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
                // Every value 30 to 34 from above is covered; 30 falls to the default. cellDivisor
                // is 16.16: 32768 is 0.5, down to 13107 for about 0.2.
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
                altProgress = super.screen.randomRange(0, 131071);
                buttonA = customAnimLayer[0];
                buttonA.setSequence(614, 20);
                buttonB = customAnimLayer[1];
                buttonB.setSequence(617, 20);
                computeTargets();
                break;
            }
            case 2: {
                timer = 20;
                super.screen.randomRange(0, 4);
                loadResources(49);
                roundPhase = 3;
                int scale = (controller.getStat(3) >> 2) + 65536;
                buttonC = customAnimLayer[0];
                int rows = controller.getSkillLevel(3) < 3 ? 3 : 4;
                // dataLists needs at least this many rows, 3 or 4.
                frameCount2 = rows;
                // Scale is 1.0 plus a quarter of the stat in 16.16; a stat of 65536 gives 81920,
                // and 81920 * 10 >> 16 gives 12 spawns.
                spawnsLeft = scale * 10 >> 16;
                progressMax = spawnsLeft;
                scaleFactor = 65536;
                frameRects = new short[rows][5];
                int tileWidth = Draw.frameWidth(627, 0);
                // NEGO_DIR_STEPS_X[0] is 2, so a step is half a tile and rowHeight is two tiles.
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
                ApplicationPalette s = super.screen;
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
                buttonD = customAnimLayer[1];
                buttonD.setSequence(602, 20);
                int cellWidth = Draw.frameWidth(600, 0);
                int areaWidth = cellWidth * 4;
                int areaHeight = cellWidth * 4;
                int markWidth = Draw.frameWidth(603, 0);
                int markHeight = Draw.frameHeight(603, 0);
                // Marks are kept one mark size away from each edge of the 4-by-4-cell area; the
                // area must be wider than two marks or the range inverts.
                int minX = markWidth;
                int minY = markHeight;
                int maxX = areaWidth - markWidth;
                int maxY = areaHeight - markHeight;
                for (int i = 0; i < 5; i++) {
                    // Only entries 2 to 6 of cardPositions are placed; the rest stay at -1 from
                    // the reset above.
                    int[] p = cardPositions[i + 2];
                    p[0] = s.randomRange(minX, maxX);
                    p[1] = s.randomRange(minY, maxY);
                    p[2] = 0;
                }
                clearMoveFlags();
                // 262144 is 4 shifted left 16.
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
        // menuTimer is set only after the switch, so an unknown mode leaves it 0.
        menuTimer = timer;
        setState(16);
        setSubPhase(0);
    }

    private void setSubPhase(int subPhase) {
        BattleData data = this.catalog;
        BattleModel model = this.controller;
        this.subPhase = subPhase;
        boolean finished = false;
        switch (subPhase) {
            case 0: {
                if (mode == 1) {
                    int tileX = this.playerUnit.getTileX();
                    int tileY = this.playerUnit.getTileY();
                    int tx = data.toScreenX(tileX, tileY);
                    int ty = data.toScreenY(tileX, tileY);
                    // Kind 5 places the door 50 pixels right of the unit, others 10 pixels left.
                    if (bestTarget.getKind() == 5) {
                        tx += 50;
                    } else {
                        tx -= 10;
                    }
                    selection = null;
                    // Door and selector positions are kept shifted left 16 from screen pixels.
                    doorX = tx << 16;
                    negoSelX = doorX;
                    doorY = ty << 16;
                    negoSelY = doorY;
                    break;
                }
                setSelected(this.playerUnit);
                break;
            }
            case 1:
                switch (mode) {
                    case 0:
                        showHint((byte) 2);
                        break;
                    case 1:
                        showHint((byte) 3);
                        break;
                    case 2:
                        showHint((byte) 4);
                        break;
                    case 3:
                        showHint((byte) 5);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                setSelected(bestTarget);
                setState(5);
                recordRound(roundPhase);
                switch (mode) {
                    case 0: {
                        model.triggerEvent(28);
                        int picked;
                        // Selection 0 gives event 29, 9 gives 31, 6 gives 30; any other value adds
                        // no event after 28.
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
                        // Level 31 and 34 add no extra event but still grant the item.
                        if (level == 32) {
                            model.triggerEvent(23);
                        } else if (level == 33) {
                            model.triggerEvent(24);
                        } else if (level == 30) {
                            model.triggerEvent(25);
                        }
                        model.addItem(level, 1);
                        showReward(level, 1, 335, 716);
                        break;
                    case 2:
                        model.triggerEvent(26);
                        bestTarget.markDone();
                        break;
                    case 3:
                        bestTarget.markFinished();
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
                // Mode 2 before round 5 sends another action and skips the end dialog and the
                // finishing events.
                if (mode == 2 && super.screen.getRound() < 5) {
                    sendAction(805);
                    break;
                }
                this.playerUnit.stop();
                this.playerUnit.setAction(8, null, 0, 0);
                showDialog(755, 754, 0);
                finished = true;
                break;
            }
            case 4: {
                if (mode == 1) {
                    bestTarget.release();
                }
                // Only this ending zeroes the menu timer.
                menuTimer = 0;
                setSelected(bestTarget);
                this.playerUnit.stop();
                showDialog(756, 754, 0);
                finished = true;
                break;
            }
            // Cases 5 and 9 start the same animation; any other value, 6 included, changes nothing
            // but subPhase.
            case 5:
                actionDelay = 0;
                customAnimLayer[0].setSequence(631, 4);
                break;
            case 7: {
                BattleUnit unit = this.playerUnit;
                unit.setFlag(128);
                unit.setAnimation(22);
                break;
            }
            case 8: {
                BattleUnit unit = this.playerUnit;
                unit.setFlag(128);
                unit.setAnimation(hasWon() ? 26 : 23);
                break;
            }
            case 9:
                actionDelay = 0;
                customAnimLayer[0].setSequence(631, 4);
                break;
            default:
                break;
        }
        // Mode 0 triggers event 1 and mode 1 event 0 once a round ends; other modes trigger
        // nothing here.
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
}
