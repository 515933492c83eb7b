package app.loop;

import javax.microedition.lcdui.Graphics;
import app.audio.CompactString;
import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.SequencePlayer;

/**
 * Paints the screen for each game state. Many fields are layout and mini-game values that painting
 * only reads, but areaTop and areaBottom are also written here.
 */
public final class GameScreen extends MenuBase implements Runnable {
    private int[] boxBuffer = new int[10];
    private int state;
    private int actionDelay;
    private int tick;
    private int frameCounter;
    private byte phase;
    private int scrollX;
    private int scrollY;
    private int viewHeight;
    private int viewWidth;
    private int cursor;
    private int cursorIndex;
    private int counter;
    private int[] history = new int[32];
    private byte direction;
    private byte[] dataBytes;
    private boolean chatOpen;
    private int scaleFactor;
    private int scrollOffset;
    private int scrollOffset2;
    private int boardX;
    private int boardY;
    private short bookmark;
    private int delayCount;
    private Item focusSprite;
    private int lastKey;
    private boolean arrived;
    private boolean animating;
    private Item activeBlock;
    private BattleUnit[] slots;
    private BattleUnit activeSlot;
    private boolean dirtyLayout;
    private int menuPhase;
    private int selectedItem;
    private int shopPhase;
    private int shopCursor;
    private int detailIndex;
    private int subState;
    private int subStateArg;
    private int priceIndex;
    private SequencePlayer[] iconPlayers;
    private Item[] blockedSprites;
    private BattleModel controller;
    private BattleData catalog;
    private int phase2;
    private int actionIndex;
    private int actionArg;
    private int gameStage;
    private int depth;
    private int areaTop;
    private int areaBottom;
    private SequencePlayer[] slotPlayers;
    private int[][] cardPositions;
    private int barCount;
    private int selectedBar;
    private int[] barLevels = new int[4];
    private byte[] cardMarks = new byte[4];
    private int markerPos;
    private int targetPos;
    private int meterValue;
    private SequencePlayer targetMarker;
    private SequencePlayer meterAnim;
    private SequencePlayer pathCursor;
    // Horizontal and vertical step of each path segment direction, in path units
    private static final byte[] DIR_DX = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] DIR_DY = {0, 1, -1, -2, 2, -1, 1, 0};
    private byte[][] pathRows;
    private int pathScroll;
    private int pathRowCount;
    private SequencePlayer pieceAnim;
    private int pieceX;
    private int pieceY;
    private int pieceDx;
    private int pieceDy;
    private int buyMode;
    private int buyItem;
    private int buyQuantity;

    /**
     * Draws one frame for the current state. Branches that draw a title draw it last so it sits
     * above the panels. State 6 draws nothing, and state 19 draws the title only in phase 1.
     */
    public final void paint(Graphics g) {
        SimsCanvas canvas = super.screen;
        switch (this.state) {
            case 1:
                canvas.drawTitle(g);
                return;
            case 3:
            case 9:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintMain(g);
                drawTitle(g);
                return;
            case 5:
                drawStatusBar(g);
                drawTitle(g);
                return;
            case 6:
                return;
            case 7:
                switch (this.menuPhase) {
                    case 1:
                    case 4:
                    case 6:
                    case 11:
                        drawStatusBar(g);
                        break;
                    case 2:
                        paintMenuBackdrop(g);
                        break;
                    case 3:
                    case 7:
                    case 8:
                        paintMenuBackdrop(g);
                        canvas.drawBackground(g);
                        paintMain(g);
                        break;
                    case 5:
                    case 9: {
                        int nameId;
                        int messageId;
                        int price;
                        if (this.menuPhase == 5) {
                            nameId = this.catalog.getIcon(this.selectedItem);
                            messageId = 709;
                            price = this.catalog.getBuyPrice(this.selectedItem);
                        } else {
                            nameId = this.catalog.getIcon(this.focusSprite.getId());
                            messageId = 710;
                            price = this.catalog.getSellPrice(this.focusSprite.getId());
                        }
                        // Panels read their text from numbered value slots. A negative value
                        // refers to a string slot filled by setStringSlot, so the price goes into
                        // slot -9 and value 3 points at it.
                        setValue(1, nameId);
                        setValue(2, messageId);
                        // The append calls name no buffer, so each number is built between
                        // nextTextBuffer and setStringSlot. Keep that order here and in every
                        // branch below.
                        CompactString numStr = canvas.nextTextBuffer();
                        canvas.appendSigned(price);
                        canvas.setStringSlot(-9, numStr);
                        setValue(3, -9);
                        drawStatusBar(g);
                        canvas.drawBackground(g);
                        paintPanel(g, 20);
                        drawTitle(g);
                        break;
                    }
                    case 10: {
                        setValue(1, 771);
                        setValue(2, 776);
                        CompactString numStr = canvas.nextTextBuffer();
                        canvas.appendSigned(this.catalog.getBalance());
                        canvas.setStringSlot(-9, numStr);
                        setValue(3, -9);
                        drawStatusBar(g);
                        canvas.drawBackground(g);
                        paintPanel(g, 20);
                        drawTitle(g);
                        break;
                    }
                    default:
                        break;
                }
                // This runs after every menu phase, including the ones that already drew a title
                // above.
                drawTitle(g);
                return;
            case 8:
                switch (this.shopPhase) {
                    case 0:
                        paintPanel(g, 14);
                        break;
                    case 1:
                        paintItemInfo(g, false);
                        break;
                    case 2:
                        paintPanel(g, 17);
                        break;
                    case 3:
                        paintPanel(g, 11);
                        break;
                    case 4: {
                        BattleModel model = this.controller;
                        // The level and the score use different string slots, -9 and -8, because
                        // both must still hold their text when paintPanel reads them. Sharing one
                        // slot would show the score twice.
                        setValue(1, model.getTitleId());
                        int level = model.getLevel();
                        CompactString numStr = canvas.nextTextBuffer();
                        canvas.appendInt(level);
                        canvas.setStringSlot(-9, numStr);
                        setValue(2, -9);
                        CompactString numStr2 = canvas.nextTextBuffer();
                        canvas.appendSigned(model.getScore());
                        canvas.setStringSlot(-8, numStr2);
                        setValue(3, -8);
                        paintPanel(g, 10);
                        break;
                    }
                    case 5: {
                        CompactString current = canvas.getCurrentText();
                        canvas.setStringSlot(-9, current);
                        setValue(1, -9);
                        setValue(2, this.controller.getMessageFor(this.controller.getCurrentEvent()));
                        paintPanel(g, 16);
                        break;
                    }
                    case 6:
                        paintPanel(g, 12);
                        break;
                    case 9: {
                        BattleModel model = this.controller;
                        int index = getSelectedIndex();
                        // Colour 77 clears the whole screen first, because the panel box is
                        // narrower than the screen by 8 and does not cover the rest.
                        Draw.setColor(g, 77);
                        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        int top = drawPanelBox(g, 4, canvas.getWidth() - 8, 116);
                        setValue(1, model.getNameId(index));
                        int partner;
                        // A partner of -1 means none, and text 24 then fills both the label slot
                        // and the name slot.
                        if ((partner = model.getPartner(index)) == -1) {
                            setValue(2, 24);
                            setValue(3, 24);
                        } else {
                            setValue(2, 645);
                            setValue(3, model.getNameId(partner));
                        }
                        setValue(4, model.getRankName(model.getSlotOf(index)));
                        paintPanelAt(g, 15, top);
                        break;
                    }
                    case 10: {
                        BattleData data = this.catalog;
                        Draw.setColor(g, 77);
                        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        int top = drawPanelBox(g, 4, canvas.getWidth() - 8, 122);
                        setValue(1, data.getNameId(data.getEntryAt(this.detailIndex)));
                        paintPanelAt(g, 13, top);
                        break;
                    }
                    default:
                        break;
                }
                drawTitle(g);
                return;
            case 10:
                // A subState of -1 means no item is shown, so the normal play view is drawn
                // instead of the item details.
                if (this.subState != -1) {
                    paintItemInfo(g, true);
                } else {
                    drawStatusBar(g);
                    canvas.drawBackground(g);
                    paintMain(g);
                }
                drawTitle(g);
                return;
            case 11: {
                setValue(1, 703);
                setValue(2, 648);
                CompactString numStr = canvas.nextTextBuffer();
                canvas.appendSigned(this.priceIndex);
                canvas.setStringSlot(-9, numStr);
                setValue(3, -9);
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintPanel(g, 20);
                drawTitle(g);
                return;
            }
            case 12: {
                BattleModel model = this.controller;
                drawStatusBar(g);
                canvas.drawBackground(g);
                int item = this.subState;
                // The rewards come as two kind and amount pairs, and a kind of -1 marks an empty
                // pair.
                byte[] rewards = model.getRewards(item, this.subStateArg);
                byte firstKind = rewards[0];
                byte firstAmount = rewards[1];
                byte secondKind = rewards[2];
                byte secondAmount = rewards[3];
                int nameId = model.getNameId(model.getOwner(item));
                setValue(0, nameId);
                setValue(1, nameId);
                // Panel 1 shows the name only, 20 adds the first reward, and 21 is used whenever
                // the second reward exists. Each reward reads as the owned count, text 27, then
                // the amount. The second reward uses slot -8 so the first one's slot -9 is kept.
                int panel = 1;
                if (firstKind != -1) {
                    panel = 20;
                    setValue(2, BattleModel.getItemLabel(firstKind));
                    CompactString numStr = canvas.nextTextBuffer();
                    canvas.appendInt(model.getItemCount(firstKind));
                    canvas.appendText(27);
                    canvas.appendInt(firstAmount);
                    canvas.setStringSlot(-9, numStr);
                    setValue(3, -9);
                }
                if (secondKind != -1) {
                    panel = 21;
                    setValue(4, BattleModel.getItemLabel(secondKind));
                    CompactString numStr = canvas.nextTextBuffer();
                    canvas.appendInt(model.getItemCount(secondKind));
                    canvas.appendText(27);
                    canvas.appendInt(secondAmount);
                    canvas.setStringSlot(-8, numStr);
                    setValue(5, -8);
                }
                paintPanel(g, panel);
                drawTitle(g);
                return;
            }
            case 13:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintMain(g);
                drawTitle(g);
                return;
            case 14:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintPanel(g, 24);
                drawTitle(g);
                return;
            case 15:
                drawStatusBar(g);
                canvas.drawBackground(g);
                paintPanel(g, 25);
                drawTitle(g);
                return;
            case 16:
                this.catalog.drawScene(g);
                // With dirtyLayout set, the overlay painted at the end covers the view. Depth 1
                // draws its own top and bottom images. Neither case needs the background.
                if (!this.dirtyLayout && this.depth != 1) {
                    canvas.drawBackground(g);
                }
                switch (this.depth) {
                    case 0: {
                        paintPlayArea(g);
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        int centerX = this.viewWidth >> 1;
                        int cellWidth = Draw.getCellWidth(607, 0);
                        int cellHeight = Draw.getCellHeight(608, 0);
                        // Multiplication binds tighter than the shift, so this halves the whole
                        // row width and adds half a cell to reach the first bar's centre. With
                        // viewWidth 176, cellWidth 20 and four bars, x is 88 - 40 + 10 = 58, and
                        // the bars sit at 58, 78, 98 and 118.
                        int x = centerX - (cellWidth * this.barCount >> 1) + (cellWidth >> 1);
                        // The shift applies to the whole sum, giving the area's midpoint pushed
                        // down by half a cell. This is the edge the fill grows up from. With
                        // areaTop 14, areaBottom 200 and cellHeight 40 it is 254 >> 1 = 127.
                        int y = this.areaTop + this.areaBottom + cellHeight >> 1;
                        int fillHeight = Draw.getCellHeight(609, 0);
                        int[] box = this.boxBuffer;
                        for (int i = 0; i < this.barCount; i++) {
                            int frameSprite = 608;
                            // The fill players for the bars are stored after the first barCount
                            // entries of slotPlayers.
                            int fillSprite = this.slotPlayers[this.barCount + i].getSpriteId();
                            int fillFrame = this.slotPlayers[this.barCount + i].getFrame();
                            // In game stage 5 every bar uses sprite 610 at frame 0 instead of its
                            // player's sprite and frame.
                            if (this.gameStage == 5) {
                                fillSprite = 610;
                                fillFrame = 0;
                            }
                            // The selected bar gets frame 607 and fill 609, unless its fill is
                            // 611, which is kept.
                            if (i == this.selectedBar) {
                                frameSprite = 607;
                                if (fillSprite != 611) {
                                    fillSprite = 609;
                                }
                            }
                            int level = this.barLevels[i];
                            Draw.drawImage(g, frameSprite, 0, x, y);
                            // Level is 16.16 fixed point percent of the bar height
                            int filled = fillHeight * (level >> 16) / 100;
                            // Clipping to the band from y - filled to y shows only part of the
                            // fill sprite, so the bar fills upward from y. The clip is restored
                            // before the overlay so sprite 612 is never cut.
                            g.setClip(clipX, y - filled, clipWidth, filled);
                            Draw.drawImage(g, fillSprite, fillFrame, x, y);
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            Draw.drawImage(g, 612, 0, x, y);
                            // 6553600 is 100 << 16, so the mark shows only while the bar is
                            // strictly between empty and full.
                            if (level > 0 && level < 6553600) {
                                Draw.getImageBox(box, 608, 0, 0);
                                Draw.drawImage(g, 605, this.cardMarks[i], x + box[0], y + box[1]);
                            }
                            x += cellWidth;
                        }
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        drawMarkers(g, this.barCount << 1, 0, 0);
                        break;
                    }
                    case 1: {
                        Draw.drawImage(g, 566, 0, 0, 14);
                        int footer = Draw.getCellHeight(584, 0);
                        // The play area ends 15 + 64 pixels plus the footer height above the
                        // screen bottom. These bounds are stored while painting and stay in
                        // areaTop and areaBottom for later frames and the other depths.
                        int bottom = canvas.getHeight() - 15 - 64 - footer;
                        Draw.drawImage(g, 567, 0, 0, bottom);
                        this.areaTop = 14;
                        this.areaBottom = bottom;
                        paintMeterFrame(g);
                        if (this.gameStage != 0 && this.gameStage != 7) {
                            int x = this.viewWidth >> 1;
                            int y = this.areaBottom + 18;
                            Draw.drawImage(g, 619, 0, x, y);
                            int[] box = this.boxBuffer;
                            Draw.getImageBounds(box, 619, 0, 0);
                            int barY = y + box[1] + box[3];
                            int barX = x + box[0];
                            int barWidth = box[2];
                            // 131072 is 2.0 in 16.16, so markerPos runs from 0 to 2.0 across the
                            // bar. For example, 65536 puts the marker at half of barWidth.
                            int markerX = barX + FixedMath.mul(barWidth, FixedMath.div(this.markerPos, 131072));
                            if (isMeterActive()) {
                                int frame = -1;
                                // 58982 is about 0.9 in 16.16. Below it, the frame of 616 follows
                                // meterValue in equal steps: with 8 frames the step is 8192, and
                                // 40000 gives frame 4. At or above it, the meterAnim player is
                                // drawn instead.
                                if (this.meterValue < 58982) {
                                    int step = 65536 / Draw.getFrameCount(616);
                                    frame = this.meterValue / step;
                                }
                                int clipX = g.getClipX();
                                int clipY = g.getClipY();
                                int clipWidth = g.getClipWidth();
                                int clipHeight = g.getClipHeight();
                                // Clipping to the bar keeps the meter graphic from spilling past
                                // either end at extreme marker positions.
                                g.setClip(barX, clipY, barWidth, clipHeight);
                                if (frame != -1) {
                                    Draw.drawImage(g, 616, frame, markerX, barY);
                                } else {
                                    Draw.drawPlayer(g, this.meterAnim, markerX, barY);
                                }
                                g.setClip(clipX, clipY, clipWidth, clipHeight);
                            }
                            // Sprite 618 shows only while meterValue lies between -0.25 (-16384)
                            // and 1.0 (65536), both ends excluded.
                            if (this.meterValue > -16384 && this.meterValue < 65536) {
                                Draw.drawImage(g, 618, 0, markerX, barY);
                            }
                            // The target uses the same 0 to 2.0 scale as the marker.
                            int targetX = barX + FixedMath.mul(barWidth, FixedMath.div(this.targetPos, 131072));
                            Draw.drawPlayer(g, this.targetMarker, targetX, barY);
                        }
                        break;
                    }
                    case 2: {
                        paintPlayArea(g);
                        int cellWidth = Draw.getCellWidth(627, 0);
                        // A unit is half a cell, since direction 0 moves two units right. One step
                        // of direction 0 therefore spans one cell, and a row is two cells high.
                        int unit = cellWidth / DIR_DX[0];
                        int rowHeight = unit << 2;
                        int pathHeight = rowHeight * this.pathRowCount;
                        // The shift applies to the whole expression, centring the path in the
                        // area. With areaTop 14, areaBottom 200, cellWidth 16 and three rows, unit
                        // is 8, rowHeight 32, pathHeight 96, and top is (214 - 96) >> 1 = 59.
                        int top = this.areaTop + this.areaBottom - pathHeight >> 1;
                        int firstRowY = top + rowHeight;
                        // This is a quarter of the view width from the left, which is 44 for a 176
                        // pixel view.
                        int left = (this.viewWidth >> 1) - (this.viewWidth >> 2);
                        int cursorX = left + unit * 11;
                        drawTiledFrame(g, 10, this.areaTop, this.viewWidth - 20, this.areaBottom - this.areaTop, 620);
                        for (int row = 0; row < this.pathRowCount; row++) {
                            int x = left;
                            int y = firstRowY + row * rowHeight;
                            Draw.drawImage(g, 624, 0, left, y);
                            byte[] steps = this.pathRows[row];
                            // Each step byte indexes DIR_DX and DIR_DY, so it must be 0 to 7. The
                            // segment is drawn at the current pen position before the pen moves.
                            for (int i = 0; i < steps.length; i++) {
                                byte dir = steps[i];
                                Draw.drawImage(g, 627, dir, x, y);
                                x += DIR_DX[dir] * unit;
                                y += DIR_DY[dir] * unit;
                            }
                        }
                        // pathScroll uses the same 0 to 2.0 scale, so 65536 places the cursor
                        // halfway down the path.
                        int cursorY = top + FixedMath.mul(pathHeight, FixedMath.div(this.pathScroll, 131072));
                        this.pathCursor.paint(g, cursorX, cursorY);
                        // Entry 0 is skipped. cardPositions hold 16.16 offsets from left and from
                        // the first row, and both arrays need at least 24 entries.
                        for (int i = 1; i < 24; i++) {
                            SequencePlayer player;
                            if ((player = this.slotPlayers[i]).isVisible()) {
                                int[] pos = this.cardPositions[i];
                                player.paint(g, (pos[0] >> 16) + left, (pos[1] >> 16) + firstRowY);
                            }
                        }
                        break;
                    }
                    case 3: {
                        paintPlayArea(g);
                        int boardSize = Draw.getCellWidth(600, 0) * 4;
                        drawTiledFrame(g, 15, this.areaTop + 5, this.viewWidth - 30, this.areaBottom - this.areaTop - 10, 600);
                        int left = (this.viewWidth >> 1) - (boardSize >> 1);
                        int top = this.areaTop + this.areaBottom - boardSize >> 1;
                        // Board cells start at index 2. A frame of -1 in cell[2] leaves the cell
                        // undrawn, and cell[0] and cell[1] are pixel offsets from the board
                        // corner.
                        for (int i = 2; i < 24; i++) {
                            int[] cell = this.cardPositions[i];
                            int frame;
                            if ((frame = cell[2]) != -1) {
                                Draw.drawImage(g, 603, frame, left + cell[0], top + cell[1]);
                            }
                        }
                        // The whole sum is shifted, not only pieceDx. The result is a 16.16
                        // fraction of the board, so a sum of 262144 gives 32768 and places the
                        // piece at half of boardSize.
                        int px = this.pieceX + this.pieceDx >> 3;
                        int py = this.pieceY + this.pieceDy >> 3;
                        int offsetX = FixedMath.mul(px, boardSize);
                        int offsetY = FixedMath.mul(py, boardSize);
                        this.pieceAnim.paint(g, left + offsetX, top + offsetY);
                        drawMarkers(g, 2, left, top);
                        break;
                    }
                    default:
                        break;
                }
                if (this.chatOpen) {
                    paintChat(g);
                }
                if (this.dirtyLayout) {
                    paintByState(g);
                }
                drawTitle(g);
                return;
            case 17:
                switch (this.buyMode) {
                    case 0: {
                        BattleData data = this.catalog;
                        BattleModel model = this.controller;
                        int tabIndex = data.findSlot(this.buyItem, getSelectedRow());
                        setValue(1, this.catalog.getIcon(this.buyItem));
                        int val2;
                        if ((val2 = data.getBonusA(tabIndex)) > 0) {
                            CompactString numStr2 = canvas.nextTextBuffer();
                            canvas.appendSigned(val2);
                            canvas.setStringSlot(-9, numStr2);
                            setValue(2, -9);
                        } else {
                            setValue(2, 711);
                        }
                        int val3;
                        if ((val3 = data.getBonusB(tabIndex)) > 0) {
                            CompactString numStr3 = canvas.nextTextBuffer();
                            canvas.appendSigned(val3);
                            canvas.setStringSlot(-8, numStr3);
                            setValue(3, -8);
                        } else {
                            setValue(3, 711);
                        }
                        int costTotal;
                        // A non-negative quantity is priced with bonus A, and a negative one with
                        // bonus B on its magnitude. For example, a quantity of -3 with bonus B 25
                        // costs 75.
                        if (this.buyQuantity >= 0) {
                            costTotal = this.buyQuantity * val2;
                        } else {
                            costTotal = -this.buyQuantity * val3;
                        }
                        // Each of these numbers gets its own slot, -7 to -5, so none overwrites
                        // the bonus texts in -9 and -8.
                        CompactString numStr4 = canvas.nextTextBuffer();
                        canvas.appendInt(model.getCostOf(tabIndex));
                        canvas.appendText(27);
                        canvas.appendInt(data.getKind(tabIndex));
                        canvas.setStringSlot(-7, numStr4);
                        setValue(4, -7);
                        CompactString numStr5 = canvas.nextTextBuffer();
                        canvas.appendInt(this.buyQuantity);
                        canvas.setStringSlot(-6, numStr5);
                        setValue(5, -6);
                        CompactString numStr6 = canvas.nextTextBuffer();
                        canvas.appendSigned(costTotal);
                        canvas.setStringSlot(-5, numStr6);
                        setValue(6, -5);
                        paintPanel(g, 22);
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
                paintMain(g);
                drawTitle(g);
                return;
            case 19:
                switch (this.phase2) {
                    case 1:
                        drawStatusBar(g);
                        drawTitle(g);
                        break;
                    case 2:
                    case 3:
                    case 4: {
                        BattleModel model3 = this.controller;
                        Draw.drawImage(g, 45, 0, canvas.getCenterX(), canvas.getCenterY() - 7);
                        CompactString arg0 = null;
                        if (this.actionArg != -1) {
                            arg0 = canvas.textFor(this.controller.getNameId(this.actionArg));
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
                                // Stat 0 of the player and of the partner picks the animation pair
                                // and the start frames 488 or 381. Stat 2 plus one gives each
                                // length.
                                if (model3.getStat(0, 0) == 0) {
                                    winAnim = 73;
                                    winFrame = 488;
                                    if (model3.getStat(partner, 0) == 0) {
                                        loseAnim = 70;
                                        loseFrame = 488;
                                    } else {
                                        loseAnim = 68;
                                        loseFrame = 381;
                                    }
                                } else {
                                    if (model3.getStat(partner, 0) == 0) {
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
                                int winAnimLen = model3.getStat(0, 2) + 1;
                                int loseAnimLen = model3.getStat(partner, 2) + 1;
                                // The tint is cleared before the player's figure and again after
                                // the partner's, so the partner's tint affects only its own
                                // drawing.
                                Draw.setTint(0);
                                Draw.drawRegion(g, winAnim, 0, canvas.getCenterX(), canvas.getCenterY(), winFrame, winAnimLen, null);
                                Draw.setTint(findFriendSprite(partner).getTint());
                                Draw.drawRegion(g, loseAnim, 0, canvas.getCenterX(), canvas.getCenterY(), loseFrame, loseAnimLen, null);
                                Draw.setTint(0);
                                break;
                            }
                            case 2: {
                                drawWaves(g, 56, 195);
                                drawResult(g, 66, canvas.getCurrentText(), arg0);
                                BattleData data3 = this.catalog;
                                Item user = this.activeSlot;
                                Item friend = findFriendSprite(this.actionArg);
                                int[] tempBox = this.linkOffsets;
                                int euGridX = user.getX();
                                int euGridY = user.getY();
                                int foGridX = friend.getX();
                                int foGridY = friend.getY();
                                // The shift applies to the sum, giving the midpoint of the two
                                // cells' left and top values. The box offsets are moved into 16.16
                                // before adding, and the shift of 17 doubles the vertical one.
                                int leftPixX = data3.getLeft(euGridX, euGridY) + data3.getLeft(foGridX, foGridY) >> 1;
                                int topPixY = data3.getTop(euGridX, euGridY) + data3.getTop(foGridX, foGridY) >> 1;
                                Draw.getImageBox(tempBox, 66, 0, 2);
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
                                int winIconId = model3.getStat(0, 0) == 0 ? 80 : 79;
                                drawWaves(g, leftGridX, leftGridY);
                                drawResult(g, flagSnapshot, null, null);
                                Draw.drawImage(g, winIconId, 0, canvas.getCenterX(), canvas.getCenterY());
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
                if (this.phase2 == 2) {
                    // The box fades from white to black as actionDelay goes from 0 to 500. A delay
                    // of 0 gives 255 (0xffffffff), 250 gives 128, and 500 or more gives 0
                    // (0xff000000).
                    int alpha = 255 - Math.min(this.actionDelay * 255 / 500, 255);
                    canvas.drawFadeBox(g, 65, 0xff000000 | alpha << 16 | alpha << 8 | alpha, 0, 0, canvas.getWidth(),
                            canvas.getHeight());
                    return;
                }
                if (this.phase2 == 4) {
                    // Phase 4 runs the same fade over 1000 instead of 500.
                    int alpha2 = 255 - Math.min(this.actionDelay * 255 / 1000, 255);
                    canvas.drawFadeBox(g, 66, 0xff000000 | alpha2 << 16 | alpha2 << 8 | alpha2, 0, 0, canvas.getWidth(),
                            canvas.getHeight());
                }
                break;
            default:
                break;
        }
    }
}
