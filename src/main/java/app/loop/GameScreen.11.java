package app.loop;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.SequencePlayer;

public final class GameScreen extends MenuBase implements Runnable {

    private int[] coords = new int[10];
    private int actionDelay;
    private int selectedIndex;
    private int itemOffset;
    private int tick;
    private byte part;
    private int refY;
    private int refX;
    private int vpW;
    private int scrollY;
    private int[] slotValues = new int[32];
    private int[] slotTargets = new int[32];
    private byte mode;
    private boolean active;
    private int scrollH;
    private int last;
    private int selected;
    private int moveSpeed;
    private int cursorX;
    private int cursorY;
    private int cursorTimer;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;
    private boolean upHeld;
    private int offsetX;
    private int offsetY;
    private int offsetTimer;
    private boolean paused;
    private boolean locked;
    private short[] valueTable;
    private Item[] items;
    private BattleModel controller;
    private BattleData catalog;
    private int pageMode;
    private int headerHeight;
    private int areaHeight;
    private SequencePlayer[] buttons2;
    private int[][] cardPositions;
    private int frameCount;
    private int progressMax;
    private int cardCount;
    private int growthRate;
    private int[] lifeTimers = new int[4];
    private int[] ageValues = new int[4];
    private int activeSlot;
    private int altProgress;
    private int refPos;
    private int startPos;
    private int endPos;
    private int anchorPos;
    private int minStep;
    private SequencePlayer buttonC;
    private byte[][] dataLists;
    private byte[] lookupBytes;
    private short[][] frameRects;
    private int scaleFactor;
    private int pathCount;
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

    public final void upgradeStat(int stat) {
        BattleModel controller;
        int oldLevel = (controller = this.controller).getStatLevel(stat);
        controller.raiseStat(stat);
        int newLevel = controller.getStatLevel(stat);
        // 757 is shown for an unchanged level, 758 for a raise and 759 for a raise to 5.
        int messageId = 757;
        if (oldLevel != newLevel) {
            messageId = newLevel == 5 ? 759 : 758;
            // Each stat records one event per raise and another on reaching 5. Stats outside 0..3
            // record none.
            switch (stat) {
                case 0:
                    controller.recordEvent(7);
                    if (newLevel == 5) {
                        controller.recordEvent(73);
                    }
                    break;
                case 1:
                    controller.recordEvent(9);
                    if (newLevel == 5) {
                        controller.recordEvent(74);
                    }
                    break;
                case 2:
                    controller.recordEvent(8);
                    if (newLevel == 5) {
                        controller.recordEvent(71);
                    }
                    break;
                case 3:
                    controller.recordEvent(10);
                    if (newLevel == 5) {
                        controller.recordEvent(72);
                    }
                    break;
                default:
                    break;
            }
        }
        // Reaching 5 takes the action path and returns, so the plain notice is skipped.
        if (oldLevel != newLevel && newLevel == 5) {
            super.screen.setRegister(-11, 793, controller.getStatValue(stat));
            startAction(4, -11, stat);
            return;
        }
        // A stat already at 5 gets no notice.
        if (oldLevel != 5) {
            showNotice(messageId, controller.getStatValue(stat), 0);
        }
    }

    private void paintTopBar(Graphics graphics) {
        Displayable screen = super.screen;
        int barHeight = 34;

        Draw.drawFrame(graphics, 566, 0, 0, barHeight);

        int h03Height = Draw.getFrameHeight(584, 0);
        int h03Y = screen.getHeight() - 15 - barHeight - h03Height;
        Draw.drawFrame(graphics, 567, 0, 0, h03Y);

        // advanceProgress reads these, so it uses the heights from the most recent paint.
        this.headerHeight = barHeight;
        this.areaHeight = h03Y;

        paintScrollBar(graphics);

        // The saved clip is restored at the end; both narrower clips below change only the
        // horizontal range.
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipWidth = graphics.getClipWidth();
        int oldClipHeight = graphics.getClipHeight();

        int centerX = screen.getWidth() >> 1;
        int barY = 17 - Draw.getFrameHeight(631, 0);

        int clipWidth = screen.getWidth() - 40;
        int clipX = centerX - (clipWidth >> 1);

        graphics.setClip(clipX, oldClipY, clipWidth, oldClipHeight);
        Draw.drawFrame(graphics, 630, 0, clipX, barY);

        // Only the filled share of the bar is drawn
        graphics.setClip(clipX, oldClipY, frameCount * clipWidth / progressMax, oldClipHeight);
        // In page mode 5 the animated sequence in slot 0 fills the bar instead of frame 631.
        if (pageMode == 5) {
            Draw.drawSequence(graphics, buttons2[0], clipX, barY);
        } else {
            Draw.drawFrame(graphics, 631, 0, clipX, barY);
        }

        graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Takes the first idle of the 24 players and returns -1, changing nothing, when all are busy.
     * Index 2 of -1 means no path is attached.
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
     * Tiles start at the area's top-left; the clip trims partial tiles at the right and bottom.
     */
    private static void fillTiled(Graphics gfx, int areaX, int areaY, int areaW, int areaH, int resId) {

        int origClipX = gfx.getClipX();
        int origClipY = gfx.getClipY();
        int origClipW = gfx.getClipWidth();
        int origClipH = gfx.getClipHeight();
        gfx.setClip(areaX, areaY, areaW, areaH);
        int tileW = Draw.getFrameWidth(resId, 0);
        int tileH = Draw.getFrameHeight(resId, 0);
        for (int tileY = 0; tileY < areaH; tileY += tileH) {
            for (int tileX = 0; tileX < areaW; tileX += tileW) {
                Draw.drawFrame(gfx, resId, 0, areaX + tileX, areaY + tileY);

            }
        }
        gfx.setClip(origClipX, origClipY, origClipW, origClipH);

    }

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

        int centerX = 0 + (vpW >> 1);

        int dx = Draw.getFrameWidth(607, 0);
        int dy = Draw.getFrameHeight(608, 0);
        // Centres cardCount cards dx apart. With vpW 240, dx 40 and 3 cards, startX is 120 - 60 +
        // 20 = 80, giving centres 80, 120, 160.
        int startX = centerX - (dx * cardCount >> 1) + (dx >> 1);
        // Since + binds tighter than >>, this is (headerHeight + areaHeight + dy) / 2. For
        // example, 34 + 200 + 20 gives 127.
        int startY = headerHeight + areaHeight + dy >> 1;

        int[] offset = this.coords;
        int offX = startX;
        for (int cardIdx = 0; cardIdx < cardCount; cardIdx++) {
            int cardAge;
            // A timer of zero or less stays frozen; only positive ages grow.
            if ((cardAge = lifeTimers[cardIdx]) > 0) {
                cardAge += dt * growthRate;
                lifeTimers[cardIdx] = cardAge;
            }

            // Ages are 16.16: 1638400 is 25.0, 4915200 is 75.0 and 6553600 is 100.0. Below 25 the
            // card uses 29, below 75 it uses 30 with crown 610, otherwise 31 with 611.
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

                // Sigil players sit after the card players, in slots cardCount to 2*cardCount-1.
                SequencePlayer sigilPlayer = buttons2[cardCount + cardIdx];
                sigilPlayer.setSequence(crownAnim, 4);
            }

            // ageValues trails cardAge. The phase ends when the age passes 100.0 or the trailing
            // value falls below 1.0 (65536).
            ageValues[cardIdx] = MenuBase.approach(ageValues[cardIdx], cardAge, dt, 8);
            if (cardAge > 6553600 || ageValues[cardIdx] < 65536) {
                Draw.getAnchorPoint(offset, 608, 0, 0);
                activeSlot = spawnSprite(606, offX + offset[0], startY + offset[1], 16);
                super.screen.signalEnd();
                setSubPhase(6);
            }

            offX += dx;
        }
    }

    private boolean isFullScale() {
        if (anchorPos == 65536) {
            return true;
        }
        return false;
    }

    private boolean isAligned() {
        int distance;
        // 26214 is about 0.4 in 16.16.
        if ((distance = Math.abs(altProgress - refPos)) < 26214) {
            return true;
        } else {
            return false;
        }
    }

    private void computeTargets() {
        int refPos;
        // Positions run 0..131072 (0.0 to 2.0). extreme is the larger distance to either end, so a
        // step can reach the far end.
        int extreme = Math.max(refPos = this.refPos, 131072 - refPos);
        int step = super.screen.randomInt(minStep, extreme);
        // A forward step that would pass 2.0 always flips. Otherwise there is a 50% flip chance,
        // and only when stepping back stays at or above 0. Example: refPos 98304 with step 49152
        // gives endPos 49152.
        boolean needFlip = refPos > 131072 - step ? true
                : refPos >= step && super.screen.randomPercent() < 50;

        startPos = refPos;
        endPos = refPos + (needFlip ? -step : step);
    }

    private void loadResources(int resId) {

        // Stream 49 holds four groups, each a count byte followed by that many bytes, then four
        // lookup bytes.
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

    private void updatePathSprites(int dt) {

        switch (pageMode) {
            case 1: {

                buttonC.advance(dt);
                int speedBonus = controller.getAttribute(3) / 5;
                if (!buttonC.isPlaying()) {
                    buttonC.setSequence(621, 20);
                    // scaleFactor is split into pathCount equal bands, and the min keeps 131072 in
                    // the last band. With 4 paths the band is 32768, so 100000 maps to 3.
                    int band = 131072 / pathCount;
                    int idx = Math.min(scaleFactor / band, pathCount - 1);
                    placeFrame(SimsCanvas.indexOfByte(idx, lookupBytes), true);
                }

                updateSprites(dt, 1);
                if (buttonC.isLooping()) {
                    // Up and down change scaleFactor only while buttonC loops, clamped to
                    // 0..131072.
                    int speed = (downHeld ? 65 : 0) + (upHeld ? -65 : 0);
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
                                // Path layout: [0],[1] is the start, [2],[3] the end and [4] the x
                                // of the vertical leg. All are shifted to 16.16 to match card
                                // positions.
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
                            // A walker moves horizontally until x equals breakX, then vertically
                            // to toY, then horizontally again to toX.
                            if (x == breakX) {
                                dx = 0;
                                dy = FixedMath.sign(toY - fromY);
                            } else {
                                dx = FixedMath.sign(toX - fromX);
                                dy = 0;
                            }

                            int delta = FixedMath.mul(dt * 1310, (speedBonus >> 1) + 65536);

                            int tx = x + dx * delta;
                            int ty = y + dy * delta;

                            // Crossing breakX snaps onto it, so that next tick x == breakX and the
                            // walker turns vertical.
                            if (dx > 0 && x < breakX && tx > breakX || dx < 0 && x > breakX && tx < breakX) {
                                tx = breakX;
                            } else {
                                // Reaching toX horizontally ends the phase at once. The return
                                // leaves any later slots unmoved this tick.
                                if (dx > 0 && x < toX && tx >= toX || dx < 0 && x > toX && tx <= toX) {
                                    selectedPlayer.deactivate(false);
                                    super.screen.signalEnd();
                                    setSubPhase(3);
                                    return;
                                }
                                if (dy > 0 && y < toY && ty >= toY || dy < 0 && y > toY && ty <= toY) {
                                    ty = toY;
                                    // Once toY is reached, x is nudged one raw unit off breakX
                                    // toward toX, so that horizontal motion resumes next tick.
                                    tx = breakX + FixedMath.sign(toX - fromX);
                                }
                            }

                            // Two walkers on the same path closer than 196608 (3.0) in Manhattan
                            // distance both stop. This one plays 626 and the other is deactivated.
                            // Both lose their path, although this card still takes tx and ty
                            // below.
                            for (int otherIdx = 1; otherIdx < 24; ++otherIdx) {
                                SequencePlayer otherSp = buttons2[otherIdx];
                                int[] otherCard;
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

                // While spawns remain, currentRow counts down. On expiry a walker starts at a
                // random path's start, and the next gap is 1000 plus a random amount. With
                // speedBonus 0 that amount reaches up to 5000.
                if (this.spawnsLeft > 0) {
                    this.currentRow -= dt;
                    if (this.currentRow <= 0) {
                        this.placeFrame(super.screen.randomInt(0, this.pathCount - 1), false);
                        --this.spawnsLeft;
                        ++this.frameCount;
                        this.currentRow = 1000 + super.screen.randomInt(0, 5000 * (65536 - (speedBonus >> 1)) >> 16);
                        return;
                    }
                    break;
                }
                // Sub-phase 2 comes only after all spawns are used and no walker is playing.
                if (!anyActive) {
                    this.setSubPhase(2);
                }
                break;
            }
            default:
                break;
        }
    }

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
            // Low 16 bits hold the path index, and bit 16 marks a start from the path's end.
            // updatePathSprites decodes it this way, so frameIndex must stay below 65536. When no
            // slot is free, nothing is placed.
            this.cardPositions[slot][2] = frameIndex | (fromEdge ? 65536 : 0);
        }
    }

    private void updatePanning(int delta) {

        switch (pageMode) {
            case 1: {
                this.updateSprites(delta, 2);
                this.buttonD.advance(delta);
                if (!this.buttonD.isPlaying()) {
                    this.buttonD.setSequence(602, 20);
                    // Each time buttonD finishes, the focused card steps one frame. Past the frame
                    // count of 603 it plays 604 and index 2 becomes -1, which drops it from the
                    // search below.
                    int focus = this.focusIndex;
                    if (focus != -1) {
                        int[] selectedCard;
                        int frame = (selectedCard = this.cardPositions[focus])[2];
                        frame++;
                        if (frame >= Draw.getFrameCount(603)) {
                            frame = -1;
                            this.buttons2[focus].setSequence(604, 16);
                        }
                        selectedCard[2] = frame;
                    }
                }

                // Panning and sway run only while buttonD is not on 601.
                if (this.buttonD.getSequence() != 601) {
                    int dx = delta * ((this.rightHeld ? 229 : 0) + (this.leftHeld ? -229 : 0));
                    int dy = delta * ((this.downHeld ? 229 : 0) + (this.upHeld ? -229 : 0));

                    // Pan stays within 0..524288.
                    this.panX = Math.max(0, Math.min(524288, this.panX + dx));
                    this.panY = Math.max(0, Math.min(524288, this.panY + dy));
                    this.swayTimerX += delta;
                    this.swayTimerY += delta;
                    int targetX = FixedMath.mul(this.baseSpeed, 1966);
                    int targetY = FixedMath.mul(this.baseSpeed, 1638);
                    if (this.swayTimerX > targetX) {
                        this.swayTimerX = 0;
                    }

                    // Sway rises over the first half of each period and falls over the second,
                    // spanning 0..halfSize. Subtracting halfSize/2 then centres it on zero.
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

                int cellSize = Draw.getFrameWidth(600, 0) * 4;
                // This is (panX + endX) >> 3.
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

                // A nearest card with squared distance over 225 (distance 15) gives no focus.
                if (bestDist2 > 225) {
                    bestIdx = -1;
                }

                this.focusIndex = bestIdx;
                // Running out of cards skips signalEnd; a timeout calls it first.
                if (noCards) {
                    this.setSubPhase(9);
                    return;
                }
                this.frameCount += delta;
                if (this.frameCount > this.progressMax) {
                    super.screen.signalEnd();
                    this.setSubPhase(9);
                    return;
                }

                break;
            }
            case 9:
                this.updateSprites(delta, 2);
                this.buttons2[0].advance(delta);
                // After the delay, finishing within progressMax goes to 2, otherwise to 3.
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

    public final void handleKey(Item inventoryItem) {
        int itemId;
        // Item 114 needs the unlock. Otherwise a notice is shown and the buy state stays
        // untouched.
        if ((itemId = inventoryItem.getId()) == 114 && !super.screen.isUnlocked()) {
            showNotice(785, 784, 0);
            return;
        }
        // Set before setSubState(0), which shows this item's description.
        this.buyItem = itemId;
        this.buyQuantity = 0;
        setState(17);
        setSubState(0);
    }

    private void setSubState(int mode) {
        this.buyMode = mode;
        switch (mode) {
            case 0:
                showText(this.catalog.getDescription(this.buyItem), 18, 0);
                break;
            case 1:
                setState(5);
                break;
            default:
                break;
        }

        updateMovementFlags();
    }

    private void applyScroll(int delta) {
        BattleModel model = this.controller;
        BattleData data;
        int itemIndex = (data = this.catalog).findEntry(this.buyItem, this.getSelected());
        int gold = model.getGold();
        int buyPrice = data.getBuyPrice(itemIndex);
        int sellPrice = data.getSellPrice(itemIndex);
        int maxQty;
        // A non-positive price allows no buying and keeps gold / buyPrice from dividing by zero.
        if (buyPrice <= 0) {
            maxQty = 0;
        } else {
            // Room left, affordable count and max count: max 10, owned 3, gold 50 and price 8 give
            // 6.
            maxQty = Math.min(Math.min(data.getMaxCount(itemIndex) - model.getOwnedCount(itemIndex), gold / buyPrice), data.getMaxCount(itemIndex));
        }

        int minQty;
        if (sellPrice <= 0) {
            minQty = 0;
        } else {
            // Negative quantities sell, down to everything owned; items without a sell price
            // cannot go below 0.
            minQty = -model.getOwnedCount(itemIndex);
        }

        // delta itself is clamped, giving for example a range of -3..6 from the numbers above.
        this.buyQuantity = FixedMath.clamp(delta, minQty, maxQty);
        updateMovementFlags();
    }
}
