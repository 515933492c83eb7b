package app.loop;

import app.audio.CompactString;
import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.SequencePlayer;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuBase implements Runnable {
    private int[] coords = new int[10];
    private int pendingTicks;
    private int stateTimer;
    private int frameCounter;
    private int scrollTarget;
    private byte inputMode;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    private int direction;
    private int[] history = new int[32];
    private int[] itemCounts = new int[32];
    private byte viewMode;
    private int holdTicks;
    private SequencePlayer sequence;
    private int boardX;
    private int boardY;
    private int moveStep;
    private int anchorX;
    private int anchorY;
    private short lastKey;
    private short repeatKey;
    private int actionDelay;
    private Item activeBlock;
    private int taskId;
    private int arrivalY;
    private int orientFlags;
    private int statScroll;
    private int statCursor;
    private int colorScroll;
    private int hoverTile;
    private boolean locked;
    private int currentTile;
    private Item focusedItem;
    private BattleUnit[] units;
    private BattleUnit activeUnit;
    private boolean busy;
    private boolean dragging;
    private short[] targetFlags;
    private boolean dirtyLayout;
    private short[] commandFlags;
    private int primaryMode;
    private boolean animating2;
    private boolean rowsOpen;
    private short[] optionFlags;
    private boolean detailOpen;
    private short[] offsets;
    private int subState;
    private int itemId;
    private Item cookingItem;
    private int menuIndex;
    private int lastSelectedId;
    private int gapX;
    private int bookmark;
    private int maxLabelWidth;
    private int maxValueWidth;
    private int cursorPos;
    private int savedRow;
    private int comparedEntry;
    private int comparedVariant;
    private int queueSize;
    private BattleModel controller;
    private BattleData catalog;
    private int[][] cardPositions;
    private short[][] menuTables;
    private int buyItem;
    private short[] cookBuffer;
    private CompactString[] menuItems;

    private void onShow() {
        // Any drag and any open options menu are closed before the screen resets to mode 0.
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

    private void paintByState(Graphics g) {
        SimsCanvas gs = super.screen;
        gs.drawBackground(g);
        int mode = primaryMode;
        // An open menu is drawn instead of any mode content; the background is always drawn first.
        if (gs.getMenuState() != -1) {
            gs.drawMenu(g);
            return;
        }
        if (mode == 0) {
            paintList(g, commandFlags, 1);
        } else if (mode == 2 || mode == 3 || mode == 1 || mode == 4 || mode == 6) {
            paintItemDetailPanel(g);
        } else if (mode == 5) {
            paintListWithImages(g, cookBuffer, 0, menuItems);
        }
    }

    private void updateOptionFlags() {
        rowsOpen = false;
        if (dragging) stopFollowing();
        clearMoveFlags();
        short[] flags = optionFlags;
        animating2 = true;
        // The entries are appended in display order, and conditional entries shift the positions
        // of the ones after them.
        SimsCanvas.initMenuState(flags, 35, super.screen.getBannerX());
        if (queueSize > 0) SimsCanvas.appendMenuItem(flags, 113);
        if (controller.isAvailable(null, 0)) SimsCanvas.appendMenuItem(flags, 327);
        if (!isPhasePaused()) SimsCanvas.appendMenuItem(flags, 328);
        else SimsCanvas.appendMenuItem(flags, 124);
        // While the phase is paused, or entries are pending, entry 329 replaces 114.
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

    private void updateRowFlags() {
        clearPointerTarget();
        detailOpen = true;
        short[] slots = offsets;
        SimsCanvas.initMenuEmpty(slots, 24);
        int slotCount = catalog.getSlotCount();
        // Only slots that have an entry become menu rows.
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

    private void showStateAt(int slotIndex) {
        // Row ids are read starting at index 5 of the menu array, so slot i is at i + 5.
        int tile = offsets[slotIndex + 5];
        Item over = findSpriteByKind(tile);
        setSelected(over);
    }

    private void handleCommand(int index) {
        BattleData doc = catalog;
        switch (index) {
            case 11:
                // The block is hidden and removed from the board before its id is marked used, and
                // the cursor then moves to the nearest spot.
                itemId = activeBlock.getId();
                cookingItem = activeBlock;
                cookingItem.setVisible(false);
                cookingItem.remove();
                doc.markUsed(itemId);
                setMoveKey(4);
                snapToNearest();
                break;
            case 10:
                // The message depends on whether the funds cover the build cost.
                if (doc.getBuildCost() <= controller.getFunds()) showMessage(772, 771);
                else showMessage(773, 771);
                break;
            case 9:
                showMessage(753, activeBlock.getNameId());
                break;
            case 8:
                showMessage(751, doc.getEntryName(itemId));
                break;
            case 7:
                showMessage(750, doc.getEntryName(itemId));
                break;
            case 6:
                pendingTicks = 0;
                break;
            case 5:
                showMessage(752, doc.getEntryName(itemId));
                break;
            case 4:
                if (subState != 5) {
                    setMoveKey(4);
                    snapToNearest();
                }
                break;
            case 3:
                showMessage(749, 748);
                break;
            case 2:
                if (subState != 7 && subState != 8 && subState != 3 && subState != 4
                        && subState != 6) showValue(doc.getEntryCount(), 15, 0);
                break;
            case 1:
                setMoveKey(2);
                break;
            case 0:
                setState(5);
                break;
        }
        // subState is overwritten only after the switch, so cases 4 and 2 test the command that
        // ran before this one.
        subState = index;
        updateMovementFlags();
    }

    private void paintDetail(Graphics g) {
        SimsCanvas gs = super.screen;
        BattleData doc = catalog;
        int idx = doc.getEntryAt(getSelected());
        // Without a price text 711 is shown; otherwise the signed price is written to string slot
        // -9.
        if (!doc.hasPrice(idx)) {
            setTypeCode(1, 711);
        } else {
            CompactString ct = gs.nextTextBuffer();
            gs.appendSigned(doc.getPrice(idx));
            int stringSlot = -9;
            gs.setStringSlot(stringSlot, ct);
            setTypeCode(1, stringSlot);
        }
        paintFrame(g, 23);
        drawTitle(g);
    }

    public final void paintHeader(Graphics g, int[] bounds) {
        int panelWidth = bounds[2];
        // The icon box takes the right three fifths of the panel.
        int w = panelWidth * 3 / 5;
        if (g != null) {
            int bx = bounds[0] + panelWidth - w;
            int by = bounds[1];
            int bw = w;
            int bh = bounds[3];
            paintPlainBox(g, bx, by, bw, bh);
            BattleData doc = catalog;
            int idx = doc.getEntryAt(getSelected());
            int img = doc.getIcon(idx);
            int part = doc.getPart(idx, 0);
            // a placeholder icon falls back to the icons of the entry's first part
            if (img == 195 && part != 0 && (img = doc.getPartIcon(part, 1)) == 195) {
                img = doc.getPartIcon(part, 2);
            }
            int tw = Draw.getOffsetX(img, 0);
            int th = Draw.getOffsetY(img, 0);
            // Centres the frame in the box, correcting for the frame's own drawing offset.
            int ix = bx + (bw >> 1) - tw - (Draw.getWidth(img, 0) >> 1);
            int iy = by + (bh >> 1) - th - (Draw.getHeight(img, 0) >> 1);
            Draw.drawFrame(g, img, 0, ix, iy);
        }
        // Runs even when g is null, so a layout pass still learns the width left for text.
        // Example: panelWidth 100 gives a 60-wide icon box and bounds[2] = 37.
        bounds[2] = panelWidth - w - 3;
    }

    public final void paintTitleBar(Graphics g, int x, int y, int w, int h) {
        SimsCanvas gs = super.screen;
        BattleData doc = catalog;
        int rowH = 15;
        int inset = 3;
        int bottom = y + h;
        int ty = y;
        int scrollTopCount = getScrollTop();
        int sel = getSelected();
        // Rows stop at the bottom edge or at the last item, whichever comes first.
        for (int li2 = scrollTopCount; ty < bottom && li2 < getItemCount(); li2++) {
            int text = doc.getEntryName(doc.getEntryAt(li2));
            boolean dim = true;
            if (li2 == sel) {
                paintScrollItem(g, x, ty, w, rowH, y + h, 82, li2);
                dim = false;
            }
            // Unselected rows use text style 1, the highlighted row style 0.
            gs.drawText(text, dim ? 1 : 0, x + inset, ty + 7, 6);
            ty += rowH;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    private void setMode(int mode) {
        switch (mode) {
            case 9:
                gapX = getSelected();
                refreshSelection();
                break;
            case 8:
                setState(5);
                // While rows are open the options menu is not rebuilt.
                if (rowsOpen) break;
                updateOptionFlags();
                int selected = -1;
                // Preselects the options entry for the screen being left; these ids must match the
                // ones appended in updateOptionFlags.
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
                // Coming back from the recipe view (mode 10) restores the row saved there; any
                // other entry starts at the top.
                if (menuIndex == 10) selection = savedRow;
                showValue(controller.getInventorySize(), 18, selection);
                break;
            case 5:
                showValue(controller.getSkillCount(), 27, -1);
                break;
            case 4:
                showValue(controller.getStatCount(), 17, -1);
                break;
            case 3:
                int messageId = 544;
                if (controller.getLeaderId() == -1) messageId = 547;
                else if (!controller.isLeaderReady()) messageId = 545;
                super.screen.wrapText(messageId, 1, rightColumnWidth);
                showValue(4, 27, -1);
                break;
            case 0:
                // Only a return from mode 9 keeps the member picked there; otherwise the roster
                // opens at row 0.
                if (menuIndex != 9) gapX = 0;
                showValue(controller.getRosterSize(), 16, gapX);
                break;
            case 10:
                savedRow = getSelected();
                int value = currentValue();
                cursorPos = catalog.findRecipe(value);
                value = catalog.getRecipeSize(cursorPos);
                showValue(value, 18, -1);
                break;
        }
        // menuIndex is updated only after the switch, so case 6 sees the mode being left and case
        // 0 sees whether mode 9 came before.
        menuIndex = mode;
        updateMovementFlags();
    }

    private void refreshSelection() {
        int itemId = selectedItemId();
        // The animation is rebuilt only when the selected member changes.
        if (itemId != lastSelectedId) {
            lastSelectedId = itemId;
            SimsCanvas gs = super.screen;
            gs.applyFlagOutputs(98304, 1);
            boolean isDisc = controller.getMemberState(itemId, 0) == 0;
            // The colour flag depends on whether the member's state 0 is zero.
            int color = isDisc ? 32768 : 65536;
            catalog.getAnimation(itemId, history, itemCounts);
            gs.runFlagsUntilDone(color, history, itemCounts, 1);
        }
    }

    public final void paintValueList(Graphics g, int x, int y, int w, int h) {
        SimsCanvas gs = super.screen;
        BattleModel cmd = gs.getCampaign();
        if (getItemCount() == 0) {
            gs.drawText(664, 1, x + (w >> 1), y + 3, 17);
            return;
        }
        // bookmark caches the widest member name, skipping member 0. If every width measures zero,
        // it is measured again on each paint.
        if (bookmark == 0) {
            int halfWidth = 0;
            int titles = cmd.getMemberCount();
            for (int i = 1; i < titles; i++) {
                int width = gs.measureText(cmd.getMemberName(i), 1);
                if (width > halfWidth) halfWidth = width;
            }
            bookmark = halfWidth;
        }
        // Values take what the name column leaves, with 9 pixels of gaps, right-aligned 3 pixels
        // from the edge.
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
            drawEntry(g, valumX, ty + 2, valumW, vid, 65536, true);
            ty += rowH2;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    private void paintItemInfo(Graphics g, boolean hideDesc) {
        BattleModel cmd = controller;
        int lastTile = 0;
        int mode2;
        int slot;
        // Three sources: a compared entry, nothing equipped (mode 5), or the equipped slot 0 (mode
        // 6).
        if (hideDesc) {
            mode2 = 8;
            slot = comparedEntry;
            lastTile = comparedVariant;
        } else if ((slot = cmd.getEquipped(0)) == -1) {
            mode2 = 5;
        } else {
            mode2 = 6;
            lastTile = cmd.getEquippedVariant(0);
        }
        int titleResId = 115;
        // With no slot only the title is set; mode 5 and 8 frames show no item fields.
        if (slot == -1) {
            if (hideDesc) titleResId = 628;
        } else {
            SimsCanvas gs = super.screen;
            if (hideDesc) {
                // In a comparison the title differs when the compared slot is the one currently
                // equipped.
                titleResId = slot == cmd.getEquipped(0) ? 630 : 629;
            }
            setTypeCode(1, titleResId);
            setTypeCode(2, cmd.getEquipName(slot));
            setTypeCode(3, cmd.getEquipDescription(slot, lastTile));
            int n = cmd.getEquipPower(slot, lastTile);
            CompactString es = gs.nextTextBuffer();
            gs.appendSigned(n);
            // Each text buffer goes to its own negative slot (-9, -8, -7, -6), so all stay
            // readable until paintFrame.
            int typeSlot2 = -9;
            gs.setStringSlot(typeSlot2, es);
            setTypeCode(4, typeSlot2);
            int entryId = cmd.getEquipEntry(slot);
            setTypeCode(5, catalog.getEntryName(entryId));
            int ownerName = cmd.getMemberName(cmd.getEquipOwner(slot));
            setTypeCode(6, ownerName);
            int flags = cmd.getEquipFlags(slot, lastTile);
            CompactString st = gs.nextTextBuffer();
            CompactString separator = gs.textFor(27);
            int k = 0;
            for (int ident = 0; ident < BattleModel.TRAIT_MASKS.length; ident++) {
                if ((flags & BattleModel.TRAIT_MASKS[ident]) != 0) {
                    // The separator goes only between traits, never before the first.
                    if (k > 0) {
                        gs.appendTextBuffer(separator);
                    }
                    gs.appendText(BattleModel.TRAIT_TEXTS[ident]);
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
                for (int ident = 0; ident < BattleModel.EFFECT_MASKS.length; ident++) {
                    if ((flags & BattleModel.EFFECT_MASKS[ident]) != 0) {
                        gs.appendText(BattleModel.EFFECT_TEXTS[ident]);
                        flagsD++;
                    }
                }
                // With no effect bits set, text 664 is shown instead of an empty line.
                if (flagsD > 0) {
                    int pgm = -6;
                    gs.setStringSlot(pgm, descBuf);
                    setTypeCode(9, pgm);
                } else {
                    setTypeCode(9, 664);
                }
            }
        }
        // Set again here so the title also reaches the frame when no slot exists.
        setTypeCode(1, titleResId);
        paintFrame(g, mode2);
    }

    public final int paintSlider(Graphics g, int x, int y, int w, int row) {
        SimsCanvas gs = super.screen;
        BattleModel cmd = controller;
        // Zero means not yet measured; the widest gauge label is measured once, even on a layout
        // pass with no Graphics.
        if (maxLabelWidth == 0) {
            int c = cmd.getGaugeCount();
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
            // Shifting first keeps the product within int range; the bar is full at a value of 5.0
            // in 16.16 terms: iv = 327680 gives 327680 >> 10 = 320 and fillW = innerW. A value of
            // 2.5 fills half, matching the five sections marked by the ticks below.
            int fillW = innerW * (iv >> 10) / 320;
            int stripH = Draw.getHeight(654, 0);
            int innerX = tx + 1;
            int innerY = barY + 1;
            int frameH = stripH + 2;
            Draw.setColor(g, 77);
            g.drawRect(tx, barY, vx - 1, frameH - 1);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Restricts drawing to the bar interior; the caller's clip is saved above and restored
            // afterwards.
            g.setClip(innerX, clipY, innerW, clipHeight);
            Draw.drawFrame(g, 654, 0, innerX, innerY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            Draw.setColor(g, 77);
            for (int i = 1; i < 5; i++) {
                g.fillRect(tx + vx * i / 5, innerY, 1, stripH);
            }
            // The same tick marks are redrawn in colour 76 over the filled part, clipped to fillW.
            g.setClip(innerX, clipY, fillW, clipHeight);
            Draw.drawFrame(g, 655, 0, innerX, innerY);
            Draw.setColor(g, 76);
            for (int i = 1; i < 5; i++) {
                g.fillRect(tx + vx * i / 5, innerY, 1, stripH);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            gs.drawText(idesc, 1, tx, y + itemHeight + 1, 20);
        }
        // Two rows: label and bar on one, description text on the next.
        return itemHeight << 1;
    }

    public final int paintHeaderButton(Graphics g, int x, int y, int w) {
        int h = 13;
        if (g != null) {
            int ico = 563;
            int ix = x + 10;
            // Centres the icon vertically on y + 13.
            int iy = h - (Draw.getHeight(ico, 0) >> 1);
            int textW = w - 30;
            int tx = x + w - textW;
            int ty = y + h + 2;
            int si = controller.getLeaderId();
            int sid = controller.getLeaderLabel(si);
            int type = 586;
            // With no leader (id -1) frame 195 is drawn instead of 586.
            if (si == -1) {
                type = 195;
            }
            super.screen.drawTextRow(19, sid, 1, textW, tx, ty, 6);
            Draw.drawFrame(g, type, 0, ix, y + iy);
        }
        // The button height is always 30, also on a layout pass with a null Graphics.
        return 30;
    }

    public final void paintIconList(Graphics g, int x, int y, int w, int h) {
        SimsCanvas gs = super.screen;
        BattleModel cmd = gs.getCampaign();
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
            drawSegmentedBar(g, valuesRight, ty + 5, valuesW, 65536, 661, 662,
                    660, 0);
            // 2293760 is 35.0 in 16.16 terms; values below it are drawn with style 2, others with
            // style 1.
            int drawMax = raw < 2293760 ? 2 : 1;
            // In 16.16 terms 6553600 is 100.0, so a raw 50.0 (3276800) becomes 32768, a
            // half-length bar against the 65536 full-length background drawn above.
            int current = FixedMath.div(raw, 6553600);
            drawSegmentedBar(g, valuesRight, ty + 5, valuesW, current, 661, 662, 660,
                    drawMax);
            ty += rowH;
            MenuBase.paintSeparator(g, x, ty, w);
        }
    }

    private int currentValue() {
        return controller.getItemAt(getSelected());
    }

    public final void paintBox(Graphics g, int x, int y, int w, int h, int mode) {
        SimsCanvas gs = super.screen;
        BattleModel cmd = controller;
        BattleData doc = catalog;
        // Column layout: icon centred in a 16-pixel column, walls drawn at the column edge and 25
        // pixels from the right.
        int iconX = x + 3 + 8;
        int wallLeft = x + 3 + 16 + 3;
        int textLeft = wallLeft + 3;
        int right = x + w - 3;
        int wallRight = right - 25;
        Draw.setColor(g, 75);
        g.fillRect(wallLeft, y, 1, h);
        g.fillRect(wallRight, y, 1, h);
        int rowH = 18;
        int bottom = y + h;
        int ty = y;
        int scrollTopCount = getScrollTop();
        int sel = getSelected();
        for (int li2 = scrollTopCount; ty < bottom && li2 < getItemCount(); li2++) {
            int idx;
            // Row source depends on mode: 5 reads the inventory, 9 the shop list, others the
            // current recipe.
            if (mode == 5) idx = cmd.getItemAt(li2);
            else if (mode == 9) idx = doc.getShopEntry(buyItem, li2);
            else idx = doc.getRecipeEntry(cursorPos, li2);
            int ix = doc.getItemLabel(idx);
            int ig = doc.getItemIcon(idx);
            if (li2 == sel) {
                paintScrollItem(g, x, ty, w, rowH, y + h, 82, li2);
            }
            Draw.drawFrame(g, ig, 0, iconX, ty + 9);
            gs.drawText(ix, 1, textLeft, ty + 9, 6);
            int count = cmd.getItemQuantity(idx);
            // The count is shown as "count/max"; mode 6 shows it even at zero, with 1 as the
            // maximum.
            if (count > 0 || mode == 6) {
                CompactString text = gs.nextTextBuffer();
                gs.appendInt(count);
                gs.appendText(27);
                if (mode == 6) {
                    gs.appendInt(1);
                } else {
                    gs.appendInt(doc.getMaxStack(idx));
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

    public final int paintItemDetail(Graphics g, int x, int y, int w) {
        int rowH = 15;
        int inset = 3;
        if (g != null) {
            BattleModel cmd = controller;
            int selected = selectedItemId();
            int ty = y;
            int mods = cmd.getPrimaryStat(selected);
            drawEntry(g, x, y, w, mods, 65536, true);
            ty += rowH;
            int[] nums = coords;
            cmd.getStats(selected, nums);
            // pairs of (stat, value), ended early by -1
            for (int j = 0; j < 4; j += 2) {
                int k = nums[j];
                if (k == -1) break;
                int v = nums[j + 1];
                ty += inset;
                drawEntry(g, x, ty, w, k, v, false);
                ty += rowH;
            }
        }
        // The height is fixed at 51 (15 + 3 * 12) whether or not both stat pairs are present.
        return rowH + inset * 12;
    }

    public final void paintScrollThumb(Graphics g, int x, int y, int w, int h) {
        int x2 = x + w - 20;
        int y2 = y + h - 1;
        int vsel = selectedItemId();
        canvasScrollBar(g, x2, y2, vsel, true, 1);
    }

    public final void paintSecondaryButton(Graphics g, int x, int y, int w, int h) {
        int x2 = x + w - 20;
        int y2 = y + h - 1;
        int i = 0;
        canvasScrollBar(g, x2, y2, i, true, 0);
    }
}
