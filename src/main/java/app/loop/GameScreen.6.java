package app.loop;

import app.audio.CompactString;
import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.Point;
import app.graphics.SequencePlayer;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuBase implements Runnable {
    private static final int MODE_QUIT = 0;
    private static final int MODE_RUNNING = 1;
    private static final int MODE_CUTSCENE = 2;
    private static final int MODE_GAMEOVER = 3;

    private int[] coords = new int[10];
    private int state;
    private int actionDelay;
    private int scrollOffset3;
    private int cursorIndex3;
    private int counter;
    private byte phase;
    private boolean paused;
    private int scrollOffset2;
    private int boardX;
    private int boardY;
    private int viewWidth;
    private int height;
    private int menuOption;
    private int lastKey;
    private int lastKey2;
    private int frameCount3;
    private int[] history = new int[32];
    private byte direction;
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
    private int highlight;
    private int hover;
    private boolean moving;
    private boolean leftHeld;
    private boolean bounced;
    private boolean altDown;
    private boolean canSkip;
    private int pendingAction2;
    private Item focusSprite;
    private BattleUnit[] slots;
    private BattleUnit activeSlot2;
    private boolean dragging;
    private boolean dirtyLayout;
    private boolean animating2;
    private boolean detailOpen;
    private short[] offsets;
    private int subState;
    private Item cookingItem;
    private int gapX;
    private SequencePlayer[] buttons;
    private BattleModel controller;
    private BattleData catalog;
    private int scrollPos;
    private int menuTimer;
    private SequencePlayer rightButton;
    private int phase2;
    private Item bestTarget;

    public final void onKeyPressed(byte keyCode) {
        SimsCanvas c;
        // Each key code sounds only on its first press. The bit is set before the sfx check, so a
        // press made while sound is off is still consumed.
        if ((c = super.screen).hasBit(keyCode)) {
            return;
        }
        c.setBit(keyCode);

        if (!c.isSfxOn()) {
            return;
        }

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
        restoreActions();
        // The pair is passed second-then-first, so soundIdB goes in as the first argument.
        updateRightValue(soundIdB, soundIdA);
        chatOpen = true;
        updateMovementFlags();
    }

    public final int getLevel() {
        return timer;
    }

    private boolean isBusy2() {
        // True unless the board is in state 5 with no layout change, animation or chat pending.
        // The hold and action sprites freeze while it is true.
        return dirtyLayout || animating2 || chatOpen || state != 5;
    }

    private void updateUnits(int frameTime) {
        this.boardSprites.advance(frameTime);
        int maxCursor = this.controller.getTotal();
        this.cursor = MenuBase.approach(this.cursor, maxCursor, frameTime, 9);
        if (!isBusy2()) {
            this.holdSprites.advance(frameTime);
            this.actor.advance(frameTime);
            this.rightButton.advance(frameTime);
        }
        if (this.state == 5 && !animating2 && !dirtyLayout) {
            BattleModel model = this.controller;
            for (int i = 0; i < this.buttons.length; i++) {
                int slotId = model.getSlotId(i);
                SequencePlayer player = this.buttons[i];
                player.advance(frameTime);
                // A finished button returns to sequence 586 when it ended on 587 or its slot holds
                // an id.
                if (!player.isPlaying() && (player.getSequence() == 587 || slotId != -1)) {
                    player.setSequence(586, 20);
                }
            }
        }
    }

    private void paintHud(Graphics g) {

        SimsCanvas screen = super.screen;
        if (this.detailOpen) {
            int halfW = this.viewWidth >> 1;
            int halfH = Draw.imageHeight(579, 0) >> 1;
            int bottomY = this.height - (Draw.imageHeight(579, 0) >> 1);
            MenuBase.paintBorder(g, 0, 0, this.viewWidth, this.height, 579, -1);
            screen.drawText(124, 0, halfW, halfH, 3);
            // offsets[2] is a 0-based index, shown to the player 1-based. The sprite kind for it
            // is stored from offsets[5] onward.
            int spriteIndex = this.offsets[2] + 5;
            Item item = this.findSpriteByKind(this.offsets[spriteIndex]);
            int type = item.getKind();
            CompactString label = screen.nextTextBuffer();
            screen.appendInt(this.offsets[2] + 1);
            screen.appendText(29);
            screen.appendText(type);
            screen.drawTextAligned(label, 1, halfW, bottomY, 3);
            int arrowY = bottomY - (Draw.imageHeight(557, 0) >> 1);
            int rightMargin = screen.getWidth() - 3;
            this.leftArrow.paint(g, 3, arrowY);
            this.rightArrow.paint(g, rightMargin, arrowY);
        }
        BattleModel model = this.controller;
        int[] overlay = this.coords;
        int centerX = screen.getCenterX();
        int bottomY = screen.getHeight() - 15;
        if (this.state != 16 && this.state != 7 && this.getSelectedFriendId() == -1 && !this.detailOpen) {
            // Slot rows stack upward 12 px each from above the bottom bar. They start one bar
            // height higher while the hold banner is showing.
            int rowY = screen.getHeight() - 15 - this.scrollOffset2;
            if (this.cursorIndex != -1) {
                rowY -= Draw.imageHeight(667, 0);
            }
            for (int i = 0; i < 6; i++) {
                int slot = model.findEntry(i);
                if (slot != -1) {
                    int cellWidth = model.getEntryX(slot);
                    int bgColor = model.getEntryFlags(slot);
                    int textWidth = screen.measureText(cellWidth, 1);
                    Draw.setPaletteColor(g, 76);
                    g.fillRect(0, rowY - 12, textWidth + 8 + 4, 12);
                    // Bit 0 of the entry flags picks which sprite marks the row.
                    SequencePlayer player = (bgColor & 1) == 0 ? this.holdSprites : this.actor;
                    player.paint(g, 0, rowY - 1);
                    screen.drawText(cellWidth, 1, 8, rowY + 1, 36);
                    rowY -= 12;
                }
            }
        }
        Draw.drawImage(g, 585, 0, centerX, bottomY);
        if (this.cursorIndex != -1) {
            int topBarHeight = Draw.imageHeight(667, 0);
            int bottomBarY = screen.getHeight() - 15;
            int visibleHeight = bottomBarY - this.scrollOffset2;
            int barY = visibleHeight - topBarHeight;
            Draw.loadOffsets(this.coords, 667, 0, 0);
            int textX = 0 + this.coords[0];
            int textY = barY + this.coords[1];
            Draw.drawImage(g, 667, 0, 0, barY);
            // Blinks until the hold time has passed, then stays visible while scrolling
            if (this.depth >= 1000 || (this.depth & 511) <= 255) {
                // dropDelay is 16.16, so only whole pixels shift the text.
                int leftX = textX - (this.dropDelay >> 16);
                screen.drawText(this.cursorIndex, 1, leftX, textY, 20);
                if (this.rightKeyCode != -1) {
                    int rightX = leftX + screen.measureText(this.cursorIndex, 1);
                    rightX += 5;
                    screen.drawText(this.rightKeyCode, 1, rightX, textY, 20);
                }
            }
        }
        Draw.fetchOffsets(overlay, 585, 0, 0);
        int startX = centerX + overlay[0];
        int startY = bottomY + overlay[1];
        for (int i = 0; i < 4; i++) {
            int x = startX + (i << 4);
            SequencePlayer player = this.buttons[i];
            if (player.isPlaying()) {
                Draw.drawSequence(g, player, x, startY);
            }
        }
        Draw.fetchOffsets(overlay, 585, 0, 1);
        int maskStartX = centerX + overlay[0] - 8;
        int maskY = bottomY + overlay[1] + (overlay[3] >> 1);
        int maskX = maskStartX + overlay[2];
        int entryCount = model.getEntryCount();
        // Both loops share maskX, stepping 16 px leftward from the right edge of the area. Right
        // icons only get whatever room the left icons leave, and drawing stops once maskX reaches
        // maskStartX.
        for (int i = 0; i < entryCount && maskX > maskStartX; i++) {
            int slot = i;
            int val = model.getEntryValue(slot);
            // 2293760 is 35 << 16 and 4259840 is 65 << 16. Entries below 35 get their left icon
            // and those above 65 their right icon. Values in between draw nothing.
            if (val < 2293760) {
                int icon = model.getLeftIcon(slot);
                Draw.drawImage(g, icon, 0, maskX, maskY);
                maskX -= 16;
            }
        }
        for (int i = 0; i < entryCount && maskX > maskStartX; i++) {
            int slot = i;
            int val = model.getEntryValue(slot);
            if (val > 4259840) {
                int icon = model.getRightIcon(slot);
                Draw.drawImage(g, icon, 0, maskX, maskY);
                maskX -= 16;
            }
        }
    }

    private void paintScrollBar(Graphics g) {
        Displayable D = super.screen;
        int centerX = D.getWidth() >> 1;
        int barY = D.getHeight() - 15;
        Draw.drawImage(g, 584, 0, centerX, barY);
        boolean flipped = this.scrollPos < 0;
        // The whole part of scrollPos is a percentage of the fill image width, and its sign picks
        // the side. For example, -30 << 16 on a 100 px bar clips 30 px to the left of centre and
        // draws image 583.
        int progressPercent = Math.abs(this.scrollPos >> 16);
        int barWidth = Draw.imageWidth(582, 0);
        int progressWidth = barWidth * progressPercent / 100;
        int clipX = centerX + (flipped ? -progressWidth : 0);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Drawing the full fill image through a clip of progressWidth shows only the filled part.
        // The old clip is restored so paintIcon and later drawing are not cut off.
        g.setClip(clipX, oldClipY, progressWidth, oldClipH);
        int fillImageId = flipped ? 583 : 582;
        Draw.drawImage(g, fillImageId, 0, centerX, barY);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        this.paintIcon(g, centerX, barY);
    }

    public final void setPosition(int a, int b) {
        setPositionReset(a, b, 0);
    }

    public final void setPositionReset(int a, int b, int reset) {
        clearRowFlags();
        this.anchor2 = reset;
        updateLeftValue(a, b);
        setState(9);
    }

    public final boolean isMenuOpen() {
        return this.detailOffset != 0;
    }

    public final void resetGame() {
        restoreActions();
        this.cursorRow = this.activeSlot2.nextAction();
        this.setState2(1);
    }

    private void setState2(int mode) {
        // detailOffset holds the mode, so isMenuOpen is true for every mode except MODE_QUIT, and
        // updateCursor stops there.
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
    
    private void updateState() {
        switch (this.cursorRow) {
            default:
                break;
            case 6:
                // Assigning is allowed only when the phase is idle and the catalog is empty.
                // Otherwise state 2 is entered instead. The other units are reset if equipped, and
                // otherwise cleared by attacking with no item.
                if (isPhaseIdle() && this.catalog.size() == 0) {
                    assignItem(this.activeSlot2);
                    this.menuTimer = 120;
                    this.controller.clearEntries();
                    BattleUnit[] sprites = this.getFriendSprites();
                    for (int i = 0; i < sprites.length; i++) {
                        BattleUnit sprite = sprites[i];
                        if (sprite != this.activeSlot2) {
                            if (this.controller.isEquipped(sprite.getId()) != 0) {
                                sprite.reset();
                            } else {
                                sprite.attack(0, (Item) null);
                            }
                        }
                    }
                }
                else {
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
                this.activeSlot2.endTurn();
        }
    }

    public final void setTarget(int leftKey, int rightKey) {
        SimsCanvas screen = super.screen;
        this.cursorIndex = (short) leftKey;
        this.rightKeyCode = (short) rightKey;
        this.depth = 0;
        this.dropDelay = 0;
        int width = screen.measureText(leftKey, 1);
        // anchor is the scroll distance in 16.16 at which the banner is dropped: text width plus 5
        // px (327680 = 5 << 16), plus 5 px and the right text's width when there is one.
        this.anchor = (width << 16) + 327680;
        if (rightKey != -1) {
            int rightWidth = screen.measureText(rightKey, 1);
            this.anchor += (5 + rightWidth) << 16;
        }
    }

    private void releaseTarget(int key) {
        // Only the matching key clears the banner. rightKeyCode is left as it was.
        if (this.cursorIndex == key) {
            this.cursorIndex = -1;
            return;
        }
    }

    private boolean hasTarget() {
        return this.cursorIndex != -1;
    }

    private void advanceHold(int frameTime) {
        if (this.cursorIndex != -1) {
            this.depth += frameTime;
            // The banner holds still for 2000 units and then scrolls left at 3276 (about 0.05 px
            // in 16.16) per unit. A 40 px text gives anchor 45 << 16, which takes about 900 units
            // to pass before both key codes reset to -1.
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

    private void clearMoveFlags() {
        this.leftHeld = false;
        this.bounced = false;
        this.altDown = false;
        this.canSkip = false;
        super.screen.resetKeyState();
        super.screen.clearSoftKey();
    }

    private void applyMoveFlags(int newKeys) {
        setMoveFlags(newKeys);
        // 0x1e3de is exactly the union of the four direction masks in setMoveFlags, so any key
        // that steers the cursor also drops the pointer target.
        if ((newKeys & 0x1e3de) == 0) {
            return;
        }
        clearPointerTarget();
    }

    private void setMoveFlags(int newKeys) {
        // leftHeld steps the cursor toward -x, bounced toward +x, canSkip toward -y and altDown
        // toward +y (see updateCursor). A key in two masks sets both flags, and opposite flags
        // cancel to zero.
        this.leftHeld = (newKeys & 0x8092) != 0;
        this.bounced = (newKeys & 0x10248) != 0;
        this.canSkip = (newKeys & 0x200e) != 0;
        this.altDown = (newKeys & 0x4380) != 0;
    }

    private void processInput() {
        clearPointerTarget();
        Item block = this.activeBlock;
        // With nothing selected but the cursor at rest in state 5, a walk (action 106) is queued
        // to the tile under the cursor, but only if that tile is walkable.
        if (block == null || !this.animating) {
            if (state == 5 && this.animating) {
                int col = this.catalog.toColumn(this.cursorX, this.cursorY);
                int row = this.catalog.toRow(this.cursorX, this.cursorY);
                if (this.catalog.isWalkable(col, row)) {
                    this.enqueue(106, null, col, row);
                }
            }
            return;
        }
        // The active unit itself is handled by row flags rather than followed.
        if (block == this.activeSlot2) {
            this.updateRowFlags();
            return;
        }
        this.followTarget(block);
    }

    private void paintCursor(Graphics g) {
        if (this.subState == 6 || this.phase2 == 1) {
            return;
        }
        SimsCanvas s = super.screen;
        BattleData b = this.catalog;
        int cursorPixelX = this.cursorX;
        int cursorPixelY = this.cursorY;
        if (this.detailOpen && this.activeBlock != null) {
            cursorPixelX = this.targetX;
            cursorPixelY = this.targetY;
        }
        // The cursor is stored in 16.16 board coordinates, and the whole-pixel part is shifted by
        // the board's draw offset.
        int drawX = (cursorPixelX >> 16) + b.getOffsetX();
        int drawY = (cursorPixelY >> 16) + b.getOffsetY();
        if (this.detailOpen) {
            Draw.drawImage(g, 650, 0, drawX, drawY);
            Draw.loadOffsets(this.coords, 650, 0, 0);
            CompactString text = s.nextTextBuffer();
            s.appendInt(this.offsets[2] + 1);
            s.drawTextAligned(text, 0, drawX + this.coords[0], drawY + this.coords[1], 17);
            return;
        }
        Draw.drawSequence(g, this.background, drawX, drawY);
        // The label shows only for the first 1000 units of rest, and never for kind 24. The box is
        // kept from the left screen edge but not clamped at the top.
        if (this.animating && this.activeBlock != null && this.dwellTime < 1000) {
            int label = this.activeBlock.getKind();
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
            int labelX = Math.max(0, drawX - 5 - boxWidth);
            int labelY = drawY - 5 - boxHeight;
            Draw.setPaletteColor(g, 77);
            g.drawRect(labelX, labelY, boxWidth, boxHeight);
            Draw.setPaletteColor(g, 76);
            g.fillRect(labelX + 1, labelY + 1, boxWidth - 1, boxHeight - 1);
            int labelCenterX = labelX + 3 + (textWidth >> 1);
            int labelCenterY = labelY + 2;
            s.drawText(label, 1, labelCenterX, labelCenterY, 17);
        }
    }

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
                    // hypot gets coordinates shifted down to 8 fraction bits, so 7680 limits a
                    // directional snap to 30 pixels (30 * 256).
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
                            // Only candidates within one view width and height count. A candidate
                            // at exactly the cursor's position is skipped because it has no
                            // direction.
                            if (dx <= maxX && dy <= maxY && (dx != 0 || dy != 0)) {
                                int angle = FixedMath.atan2(targetY - baseY, targetX - baseX);
                                int diff = FixedMath.wrapAngle(desiredAngle - angle);
                                int abDiff = Math.abs(diff);
                                // The target must lie within 51472 (about 0.785 in 16.16) of the
                                // pressed direction on either side. The difference is wrapped
                                // first so angles near the seam still compare correctly.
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
                // 19660 is about 0.3 pixel per frame-time unit in 16.16. The distance is shifted
                // back up by 8 to compare in the same units, so the last step lands exactly on the
                // target instead of overshooting.
                int speed = frameTime * 19660;
                int dx = this.targetX - this.cursorX >> 8;
                int dy = this.targetY - this.cursorY >> 8;
                int distance = FixedMath.hypot(dx, dy);
                int total = distance << 8;
                if (speed >= total) {
                    this.cursorX = this.targetX;
                    this.cursorY = this.targetY;
                } else {
                    int ratio = FixedMath.div(speed, distance);
                    this.cursorX += FixedMath.mul(dx, ratio);
                    this.cursorY += FixedMath.mul(dy, ratio);
                }
                // animating means "resting on the target". Arrival ends the move, and dwellTime
                // then counts how long the cursor has rested.
                this.animating = this.cursorX == this.targetX && this.cursorY == this.targetY;
                this.moving = this.moving && !this.animating;
            } else if (this.highlight <= 0) {
                // Free movement is 13107 (0.2 pixel in 16.16) per frame-time unit on each axis. It
                // is held off while highlight is still counting down after a snap.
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
                    // Any free movement drops the selection. The cursor then counts as at rest
                    // where it stands, so processInput can walk to that tile.
                    this.activeBlock = null;
                    this.highlight = 0;
                    Point mapSize = this.catalog.getStartPoint();
                    // The limits are map width times 16 px and map height times 8 px, less 15 px.
                    // For example, a 20 x 30 map gives maxX = 305 << 16 and maxY = 225 << 16.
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
        // The 200-unit hold after a snap only runs down while something is selected.
        if (this.activeBlock != null && this.highlight > 0) {
            this.highlight -= frameTime;
        }

        // Sequence 565 is used while resting on a selected item, while dragging, or in state 7
        // sub-state 2. Otherwise 564 is used.
        int sequence = !this.animating || this.activeBlock == null ?
                (this.dragging || (this.state == 7 && this.subState == 2) ? 565 : 564) : 565;
        this.background.setSequence(sequence, 4);
        this.background.advance(frameTime);
    }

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
            // With no selection the target collapses onto the cursor, so no glide is left pending.
            this.targetX = this.cursorX;
            this.targetY = this.cursorY;
            this.moving = false;
        }
    }

    private void setMoveKey(int key) {
        this.hover = key;
        // Changing the key keeps the current selection only if that item accepts the new key.
        if (this.activeBlock != null && this.activeBlock.accepts(key)) {
            return;
        }
        this.setSelected(null);
    }

    /**
     * This picks the nearest accepting item with no direction cone or range limit. Items at the
     * cursor's own position are included.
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
}
