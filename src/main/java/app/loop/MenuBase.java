/*
 * Draws menu screens from lists of element type/argument pairs and keeps the scroll and selection
 * state of one list per menu. paintItem fetches a pair array, runs layoutItems once without a
 * Graphics to measure the fixed content, then again with one to draw, giving weighted elements a
 * share of the height that is left. layoutElement handles each element type and threads x, y,
 * width and height through the shared static scratchState array, so each element starts where the
 * previous one ended. Some element types cast this object to MenuScreen or GameScreen and call
 * their painters. layout() must run before painting, because it creates the arrow players and sets
 * the column sizes.
 */
package app.loop;

import app.audio.CompactString;
import app.data.CodeTable;
import app.data.KeyCodeTable;
import app.data.PathTable;
import app.graphics.FixedMath;
import app.graphics.SequencePlayer;
import app.graphics.Sprites;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract base holding the layout metrics, the two arrow animations, eleven label type codes, one
 * list's scroll state and a separate scroll offset for wrapped text.
 */
public abstract class MenuBase
implements CodeTable, KeyCodeTable, PathTable {
    protected final SimsCanvas screen;
    /**
     * Four-int buffer that paintIconItem fills with frame bounds; its contents hold only until the
     * next badge draw.
     */
    protected final int[] clipBox;
    /**
     * Wrap width for right-panel text, set by layout() as 85% of contentWidth minus the scrollbar
     * width.
     */
    private int valueX;
    /**
     * Rows of wrapped text that fit in three fifths of the screen height; used both for box sizing
     * and for scroll limits.
     */
    private int visibleRows;
    protected int rowHeight;
    private int contentWidth;
    protected int leftColumnWidth;
    protected int rightColumnWidth;
    protected int itemHeight;
    /**
     * Static, so every instance and every nested layoutItems call shares it; slots 0 to 4 carry x,
     * y, width, height or extent, and the element argument, and each reader copies them into
     * locals before making further calls.
     */
    private static final int[] scratchState = new int[6];
    /**
     * Slots 0 to 10 are written by setTypeCode and read by typeOf for label indices -13 down to
     * -23.
     */
    private final short[] typeCodes = new short[11];
    protected SequencePlayer leftArrow;
    protected SequencePlayer rightArrow;
    /**
     * itemCount, itemSpan, scrollTop, visibleCount and selected describe the one list drawn by
     * element type 27; setItems resets them all together.
     */
    private int itemCount;
    private int itemSpan;
    private int scrollTop;
    /**
     * Stays -1 until a type 27 list box has been painted, and moveSelection does nothing while it
     * is -1.
     */
    private int visibleCount;
    /**
     * -1 means no highlighted row; key moves then scroll the list top instead of moving a
     * selection.
     */
    private int selected;
    /**
     * First wrapped line shown by element type 28; changed by handleScroll and reset by
     * updateRightValue.
     */
    private int scrollOffset;

    /**
     * Returns true when the key bits or the default bits match, and in that case also clears the
     * soft key and the key bits, so each press is consumed once. Every call in this class passes 0
     * as defaultKey, so only the keyCode test can match here.
     */
    public boolean isKeyHeld(int keyCode, int keyMask, int key, int defaultKey) {
        if ((keyMask & defaultKey) != 0 || (keyCode & key) != 0) {
            this.screen.clearSoftKey();
            this.screen.clearKeyBits(key);
            return true;
        }
        return false;
    }

    /**
     * clipBox is allocated here, but the arrow players stay null until layout() runs.
     */
    protected MenuBase(SimsCanvas screen) {
        this.screen = screen;
        this.clipBox = new int[4];
    }

    public abstract void setFocused(int index);

    public abstract void refresh();

    public abstract void reset();

    public abstract void paint(Graphics g);

    public abstract void pointerPressed(int x, int y);

    public abstract void handleKey(int keyCode);

    /**
     * Lays out the given element list over the full screen width and the screen height minus a
     * 15-pixel strip at the bottom.
     */
    protected final void paintFrame(Graphics g, int layout) {
        this.paintItem(g, layout, 0, 0, this.screen.getWidth(), this.screen.getHeight() - 15);
    }

    /**
     * Same as paintFrame but starts y pixels lower and shrinks the height by y, so the bottom edge
     * stays 15 pixels above the screen bottom.
     */
    protected final void paintFrameOffset(Graphics g, int layout, int y) {
        this.paintItem(g, layout, 0, y, this.screen.getWidth(), this.screen.getHeight() - 15 - y);
    }

    /**
     * Derives the sizes from the screen and font 1. For a 240-pixel-wide screen: contentWidth 216,
     * leftColumnWidth 864/5 = 172, valueX 183 minus the scrollbar width, rightColumnWidth 192.
     */
    protected final void layout() {
        SimsCanvas canvas = this.screen;
        this.rowHeight = canvas.getFontHeight(1);
        this.contentWidth = canvas.getWidth() * 9 / 10;
        this.leftColumnWidth = (this.contentWidth << 2) / 5;
        this.valueX = this.contentWidth * 17 / 20 - MenuBase.scrollbarWidth();
        this.rightColumnWidth = (canvas.getWidth() << 2) / 5;
        // Integer division throughout; for example, a height of 320 and a font height of 16 give
        // 192/16 = 12 rows.
        this.visibleRows = canvas.getHeight() * 3 / 5 / canvas.getFontHeight(1);
        this.itemHeight = canvas.getFontHeight(1) + 2;
        // Fresh players replace any previous ones, so calling layout() again restarts both arrow
        // animations.
        this.leftArrow = new SequencePlayer();
        this.rightArrow = new SequencePlayer();
        this.leftArrow.setSequence(558, 4);
        this.rightArrow.setSequence(560, 4);
    }

    /**
     * Switches the left arrow to sequence 557; updateArrows puts it back to 558 once this sequence
     * stops playing.
     */
    public final void flashLeftArrow() {
        this.leftArrow.setSequence(557, 16);
    }

    public final void flashRightArrow() {
        this.rightArrow.setSequence(559, 16);
    }

    /**
     * Advances both players by the elapsed amount, then restarts the idle sequence on any player
     * that has finished, so the arrows loop without outside help.
     */
    public final void updateArrows(int elapsed) {
        this.leftArrow.advance(elapsed);
        this.rightArrow.advance(elapsed);
        if (!this.leftArrow.isPlaying()) {
            this.leftArrow.setSequence(558, 20);
        }
        if (!this.rightArrow.isPlaying()) {
            this.rightArrow.setSequence(560, 20);
        }
    }

    /**
     * index must be 0 to 10; code is narrowed to a short, so values outside the short range wrap.
     */
    public final void setTypeCode(int index, int code) {
        this.typeCodes[index] = (short)code;
    }

    /**
     * Two passes over the same element list: the first measures with a null Graphics, the second
     * draws. The result lands in scratchState, not in a return value.
     */
    public final void paintItem(Graphics g, int type, int x, int y, int width, int height) {
        int contentHeight;
        short[] elements = this.getElementData(type);
        int[] state = MenuBase.scratchState;
        state[0] = 0;
        state[1] = y;
        state[2] = width;
        state[3] = 0;
        // Measuring pass: state[3] starts at 0, and afterwards it holds the summed extents of the
        // fixed elements.
        this.layoutItems(null, elements, state);
        state[0] = 0;
        state[2] = width;
        contentHeight = state[3];
        // With no weighted element the content is centered vertically: for a height of 200 and
        // content of 120, drawing starts at y + 40 with height 120.
        if (this.measureAll(elements) == 0) {
            state[1] = y + (height - contentHeight >> 1);
            state[3] = contentHeight;
        } else {
            state[1] = y;
            // With weighted elements the content starts at the top, and the height handed down is
            // only the free space left after the fixed content.
            state[3] = height - contentHeight;
        }
        this.layoutItems(g, elements, state);
    }

    /**
     * Walks the type/argument pairs. With g null it only sums extents; with g set it also draws,
     * giving each element its computed height. x, y and width flow from one element to the next
     * through state.
     */
    private void layoutItems(Graphics g, short[] elements, int[] state) {
        int x = state[0];
        int y = state[1];
        int width = state[2];
        int height = state[3];
        int totalHeight = 0;
        int totalWeight = 0;
        // State is deliberately not reset between elements, so each measured element starts at the
        // position and width the previous one left.
        for (int i = 0; i < elements.length; i += 2) {
            short type = elements[i];
            short arg = elements[i + 1];
            state[4] = arg;
            this.layoutElement(null, type, state);
            int elementHeight = state[3];
            totalWeight += this.measureElement(type, arg);
            totalHeight += elementHeight;
        }
        if (g != null) {
            // Weighted elements split the given height, the others take what is left.
            int remaining = height;
            // paintItem passed the free space as height when weights exist, so adding totalHeight
            // back gives the whole area for the unweighted elements to draw into.
            if (totalWeight > 0) {
                remaining = height + totalHeight;
            }
            state[0] = x;
            state[1] = y;
            state[2] = width;
            int used = 0;
            for (int i = 0; i < elements.length; i += 2) {
                short type = elements[i];
                short arg = elements[i + 1];
                state[4] = arg;
                int weight = this.measureElement(type, arg);
                if (weight != 0) {
                    // Weighted share of the free height, for example a height of 100 with weights
                    // 1 and 3 gives 25 and 75; integer division can leave a few pixels unassigned.
                    state[3] = height * weight / totalWeight;
                    this.layoutElement(g, type, state);
                } else {
                    // An unweighted element gets whatever remains after the extents already used.
                    state[3] = remaining - used;
                    this.layoutElement(g, type, state);
                }
                used += state[3];
            }
        }
        // Measuring returns the fixed content height in state[3]; drawing returns height plus that
        // sum.
        if (g == null) {
            state[3] = totalHeight;
            return;
        }
        state[3] = height + totalHeight;
    }

    /**
     * Weight of one element: type 22 uses its argument, type 27 always counts 1, type 29 sums the
     * weights of its nested list, and everything else is 0.
     */
    private final int measureElement(int type, int arg) {
        if (type == 22) {
            return arg;
        }
        if (type == 27) {
            return 1;
        }
        if (type == 29) {
            // Recurses into the nested list, so a weight deep inside counts toward the outer
            // total.
            short[] generated = this.getElementData(arg);
            return this.measureAll(generated);
        }
        return 0;
    }

    /**
     * A zero result makes paintItem center the content instead of stretching it.
     */
    private final int measureAll(short[] data) {
        int flex = 0;
        for (int i = 0; i < data.length; i += 2) {
            flex += this.measureElement(data[i], data[i + 1]);
        }
        return flex;
    }

    /**
     * Handles one element. It reads x, y, width, height and arg from state, draws only when g is
     * non-null, and writes back the next element's x, y and width plus this element's extent in
     * state[3].
     */
    private void layoutElement(Graphics g, int type, int[] state) {
        SimsCanvas canvas = this.screen;
        int x = state[0];
        int y = state[1];
        int width = state[2];
        int height = state[3];
        int arg = state[4];
        int extent = 0;
        switch (type) {
            case 0: {
                if (g != null) {
                    g.setColor(0);
                    g.drawRect(x, y, width, height);
                }
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: {
                // Type 4 ignores the incoming width and uses contentWidth centered on the screen;
                // for a 240-pixel screen, x = (240 - 216) / 2 = 12.
                if (type == 4) {
                    width = this.contentWidth;
                    x = canvas.getWidth() - width >> 1;
                }
                if (g != null) {
                    this.paintIconItem(g, x, y, width, height, arg, type);
                }
                // Following elements are inset 5 pixels at each side and start 22 pixels down,
                // inside the header part of the box.
                x += 5;
                y += 22;
                width -= 10;
                extent = 27;
                break;
            }
            // Draws four 6-pixel bars around the area; it reports no extent and moves nothing.
            case 5: {
                if (g != null) {
                    Sprites.setColor(g, 77);
                    g.fillRect(x, y, width, 6);
                    g.fillRect(x, y + height - 6, width, 6);
                    g.fillRect(x, y + 6, 6, height - 12);
                    g.fillRect(x + width - 6, y + 6, 6, height - 12);
                }
                break;
            }
            // Bordered box with an 8-pixel inset on every side; the extent of 16 counts the top
            // and bottom insets.
            case 6: {
                if (g != null) {
                    this.paintTitleBar(g, x, y, width, height);
                }
                x += 8;
                y += 8;
                width -= 16;
                extent = 16;
                break;
            }
            // Bevel box with a 4-pixel inset on every side and an extent of 8.
            case 7: {
                if (g != null) {
                    this.paintPlainBox(g, x, y, width, height);
                }
                x += 4;
                y += 4;
                width -= 8;
                extent = 8;
                break;
            }
            // Text label types. A null label draws nothing, and the element never takes height, so
            // the next element overlaps it.
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: {
                CompactString text;
                if (g != null && (text = this.resolveLabel(arg)) != null) {
                    int textX = x;
                    int textY = y + 1;
                    int anchor = 20;
                    // The anchor values 20, 24 and 17 equal Graphics TOP|LEFT, TOP|RIGHT and
                    // TOP|HCENTER, placing the text at the left, right or middle of the width.
                    if (type == 10 || type == 13) {
                        textX = x + width;
                        anchor = 24;
                    } else if (type == 11 || type == 14) {
                        textX = x + (width >> 1);
                        anchor = 17;
                    }
                    // Types 9 to 11 draw in style 1 and types 12 to 14 in style 0.
                    canvas.drawTextAligned(text, type != 12 && type != 13 && type != 14 ? 1 : 0, textX, textY, anchor);
                }
                break;
            }
            // Blank row of itemHeight pixels.
            case 15: {
                extent = this.itemHeight;
                y += extent;
                break;
            }
            // Wrapped text at least arg rows high; when drawing, type 17 takes the full given
            // height instead. The text is drawn centered on the block.
            case 16: 
            case 17: {
                extent = Math.max(arg, canvas.getWrapCount()) * this.rowHeight;
                if (g != null) {
                    if (type == 17) {
                        extent = height;
                    }
                    canvas.drawWrapped(1, x + (width >> 1), y + (extent >> 1), 3);
                }
                y += extent;
                break;
            }
            // One-pixel rule in colour arg, inset 1 pixel on the left and 2 on the right.
            case 18: {
                extent = 1;
                if (g != null) {
                    Sprites.setColor(g, arg);
                    g.fillRect(x + 1, y, width - 3, 1);
                }
                ++y;
                break;
            }
            // Full-screen-width band with a 3-pixel top strip; the body reaches to 18 pixels above
            // the screen bottom. The elements after it start at x 0 with the screen width.
            case 19: {
                int screenWidth = canvas.getWidth();
                int bodyY = y + 3;
                int bodyHeight = canvas.getHeight() - 15 - 3 - bodyY;
                if (g != null) {
                    Sprites.setColor(g, 77);
                    g.fillRect(0, y, screenWidth, 3);
                    Sprites.setColor(g, 76);
                    g.fillRect(0, bodyY, screenWidth, bodyHeight);
                    y = bodyY;
                    extent = height - bodyHeight;
                } else {
                    extent = height;
                    y = bodyY;
                }
                x = 0;
                width = screenWidth;
                break;
            }
            // Draws a bar two pixels taller than an item, starting two pixels above y, with two
            // sprites near the right edge; it takes no height.
            case 20: {
                if (g != null) {
                    int barHeight = this.itemHeight + 2;
                    int screenWidth = canvas.getWidth();
                    int barY = y - 2;
                    Sprites.setColor(g, 77);
                    g.fillRect(0, barY, screenWidth, 1);
                    g.fillRect(0, barY + barHeight - 1, canvas.getWidth(), 1);
                    Sprites.setColor(g, 1);
                    g.fillRect(0, barY + 1, screenWidth, barHeight - 2);
                    Sprites.drawFrame(g, 657, 0, x + width - 25 + 3, y);
                    Sprites.drawFrame(g, 656, 0, x + width + 3, y);
                }
                break;
            }
            // Button centered at four fifths of the width and itemHeight + 8 high, labelled
            // through resolveLabel.
            case 21: {
                int buttonHeight = this.itemHeight + 8;
                if (g != null) {
                    int buttonWidth = (width << 2) / 5;
                    int buttonX = x + (width - buttonWidth >> 1);
                    this.paintTitleBar(g, buttonX, y, buttonWidth, buttonHeight);
                    canvas.drawTextAligned(this.resolveLabel(arg), 0, buttonX + (buttonWidth >> 1), y + (buttonHeight >> 1) + 2, 3);
                }
                extent = buttonHeight;
                y += extent;
                break;
            }
            // Flexible spacer: 0 when measuring, and it fills its given height when drawing, which
            // is the weighted share from layoutItems.
            case 22: {
                if (g != null) {
                    extent = height;
                    y += height;
                }
                break;
            }
            // Padding of arg on all four sides; y moves by the top pad, while the extent counts
            // both the top and bottom pads.
            case 23: {
                x += arg;
                width -= arg << 1;
                y += arg;
                extent = arg << 1;
                break;
            }
            // Horizontal padding only; the extent stays 0.
            case 24: {
                x += arg;
                width -= arg << 1;
                break;
            }
            // Vertical padding: the content moves down by arg and the extent reserves arg above
            // and below.
            case 25: {
                y += arg;
                extent = arg << 1;
                break;
            }
            // Fixed vertical gap of arg pixels.
            case 26: {
                extent = arg;
                y += arg;
                break;
            }
            // Scrolling list box. It is drawn only in the drawing pass and measures as 0, relying
            // on its weight of 1 to receive height. arg picks the content painter.
            case 27: {
                if (g != null) {
                    int sliceW = width - MenuBase.scrollbarWidth();
                    int sx1 = x + 2;
                    int sy1 = y + 2;
                    int borderW = sliceW - 2 - 1;
                    int borderH = height - 2 - 1;
                    this.paintTitleBar(g, x, y, sliceW, height);
                    // Rows that fit follow from the list's itemSpan; this also records
                    // visibleCount, which enables moveSelection.
                    int visible = borderH / this.itemSpan;
                    int count = this.itemCount;
                    this.visibleCount = visible;
                    // Keeps the selection on screen: with 4 visible rows, scrollTop 0 and selected
                    // 5, the top becomes 5 - 4 + 1 = 2; a selection above the top becomes the top.
                    if (this.selected != -1) {
                        int ref = this.selected;
                        int top = this.scrollTop;
                        if (ref < top) {
                            top = ref;
                        } else if (ref >= top + visible) {
                            top = Math.max(0, ref - visible + 1);
                        }
                        this.scrollTop = top;
                    }
                    this.paintScrollBar(g, x + sliceW, y, height, this.scrollTop, visible, count, true);
                    // The caller's clip is saved so the content can be clipped to the box interior
                    // and restored afterwards.
                    int vx = g.getClipX();
                    int vy = g.getClipY();
                    int vw = g.getClipWidth();
                    int vh = g.getClipHeight();
                    g.setClip(sx1, sy1, borderW, borderH);
                    MenuScreen as = canvas.getMenuScreen();
                    GameScreen fs = canvas.getListScreen();
                    switch (arg) {
                        case 0: {
                            as.paintListContent(g, sx1, sy1, borderW, borderH);
                            break;
                        }
                        case 1: {
                            as.paintAltListContent(g, sx1, sy1, borderW, borderH);
                            break;
                        }
                        case 2: 
                        case 4: 
                        case 8: {
                            Campaign ca = canvas.getCampaign();
                            int typeX = sx1 + 3;
                            int imgH2 = Sprites.getFrameHeight(563, 0);
                            int imgY2 = 13 - (imgH2 >> 1);
                            int axeX = typeX + imgH2 + 3;
                            int labelX = axeX + 3;
                            int labelW = sx1 + borderW - labelX - 3;
                            Sprites.setColor(g, 75);
                            g.fillRect(axeX, sy1, 1, borderH);
                            int row = 0;
                            int lineY = sy1;
                            int item = this.scrollTop;
                            while (lineY < sy1 + borderH && item < this.itemCount) {
                                int style = 0;
                                int textId;
                                int icon;
                                if (arg == 2) {
                                    // Locked entries come after the unlocked ones, seen ones before unseen.
                                    int entryCount = canvas.getCampaign().getEntryCount();
                                    int totalUnlocks = canvas.countAchievements();
                                    int seen = canvas.countSeen();
                                    int solved = 0;
                                    int current = 0;
                                    int entry = -1;
                                    // Maps a row index to an entry: rows below countSeen() match
                                    // seen achieved entries in order, the next rows match unseen
                                    // achieved entries, and rows from countAchievements() on match
                                    // the first non-achieved entry.
                                    for (int i = 0; i < entryCount; ++i) {
                                        if (!canvas.hasAchievement(i) && item >= totalUnlocks) {
                                            entry = i;
                                            break;
                                        }
                                        if (!canvas.hasAchievement(i)) continue;
                                        if (canvas.hasSeen(i)) {
                                            if (solved == item) {
                                                entry = i;
                                                break;
                                            }
                                            ++solved;
                                            continue;
                                        }
                                        if (current == item - seen && item >= seen) {
                                            entry = i;
                                            break;
                                        }
                                        ++current;
                                    }
                                    // Locked rows always show text 549 in style 2, whichever entry
                                    // was found.
                                    icon = 563;
                                    if (canvas.hasAchievement(entry)) {
                                        textId = ca.getNameText(entry);
                                        style = canvas.hasSeen(entry) ? 1 : 0;
                                    } else {
                                        textId = 549;
                                        style = 2;
                                    }
                                } else if (arg == 8) {
                                    // findEntry returning -1 switches the icon to 195.
                                    int entry = ca.findEntry(item);
                                    textId = ca.getNameText(entry);
                                    icon = 586;
                                    if (entry == -1) {
                                        icon = 195;
                                    }
                                } else {
                                    // Default branch for arg 4: the entry comes from getEntry, and
                                    // style 1 marks the entries that isMarked reports.
                                    textId = ca.getNameText(ca.getEntry(item));
                                    icon = 563;
                                    style = ca.isMarked(item) ? 1 : 0;
                                }
                                // row counts the rows drawn in this pass and is passed to
                                // drawTextBox with each label.
                                canvas.drawTextBox(row, textId, 1, labelW, labelX, lineY + 13, 6);
                                Sprites.drawFrame(g, icon, style, typeX, lineY + imgY2);
                                ++row;
                                lineY += 27;
                                ++item;
                                // A separator is drawn under every row, including the last one.
                                MenuBase.paintSeparator(g, sx1, lineY, borderW);
                            }
                            break;
                        }
                        case 3: {
                            fs.paintIconList(g, sx1, sy1, borderW, borderH);
                            break;
                        }
                        case 5: 
                        case 6: 
                        case 9: {
                            fs.paintBox(g, sx1, sy1, borderW, borderH, arg);
                            break;
                        }
                        case 7: {
                            fs.paintValueList(g, sx1, sy1, borderW, borderH);
                            break;
                        }
                        case 10: {
                            fs.paintTitleBar(g, sx1, sy1, borderW, borderH);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Restores the caller's clip, so later elements are not confined to the list
                    // box.
                    g.setClip(vx, vy, vw, vh);
                    extent = height;
                    y += height;
                }
                break;
            }
            // Scrolling text box showing between 5 and visibleRows lines plus 16 pixels of border:
            // with wrapCount 12 and visibleRows 8 it is 8 lines high, with wrapCount 2 it is 5.
            case 28: {
                int boxHeight = canvas.getFontHeight(1) * Math.max(5, Math.min(canvas.getWrapCount(), this.visibleRows)) + 16;
                // Measuring reports the box height; when drawing, the extent stays the height that
                // was handed in.
                if (g == null) {
                    state[3] = boxHeight;
                } else {
                    int boxX = state[0];
                    int boxWidth = state[2] - MenuBase.scrollbarWidth();
                    int boxY = state[1];
                    int trackX = boxX + 8;
                    int trackY = boxY + 8;
                    int ix = boxX + boxWidth;
                    this.paintTitleBar(g, boxX, boxY, boxWidth, boxHeight);
                    canvas.drawWrappedRange(1, trackX, trackY, 20, this.scrollOffset, this.visibleRows);
                    this.paintScrollBar(g, ix, boxY, boxHeight, this.scrollOffset, this.visibleRows, canvas.getWrapCount(), true);
                }
                extent = state[3];
                y += extent;
                break;
            }
            // Nested element list laid out recursively with the same shared state; its result
            // becomes this element's extent.
            case 29: {
                this.layoutItems(g, this.getElementData(arg), state);
                extent = state[3];
                y += extent;
                break;
            }
            // Casts this to MenuScreen, so the element is usable only in a MenuScreen; the
            // subclass returns the height used.
            case 30: {
                extent = ((MenuScreen)this).paintCompact(g, x, y, width);
                y += extent;
                break;
            }
            // Slot list box: a title row plus six rows of height, 8 pixels of padding, and one
            // numbered line per slot.
            case 31: 
            case 33: 
            case 36: {
                int listH = 8 + 6 * this.rowHeight;
                if (g != null) {
                    Campaign ca = canvas.getCampaign();
                    int productId = 0;
                    int slots = 5;
                    // Type 36 takes the slot count and the product from the subclass's selected
                    // item; the other types show 5 slots of product 0.
                    if (type == 36) {
                        productId = ((GameScreen)this).selectedItemId();
                        slots = ca.getSlotCount(productId);
                    }
                    this.paintPlainBox(g, x, y, width, listH);
                    int listX = x + 4;
                    int listY = y + 4;
                    int nameX = listX + 12;
                    int listY1 = listY + this.rowHeight + 2;
                    int lined = this.rowHeight - 2;
                    int halfW = width >> 1;
                    int titleText = 644;
                    // Type 31 uses title text 745, and types 33 and 36 use 644.
                    if (type == 31) {
                        titleText = 745;
                    }
                    canvas.drawText(titleText, 1, listX, listY, 20);
                    canvas.nextTextBuffer();
                    int listY2 = listY1;
                    // Each line is the slot number followed by text 29; a slot with no item gets
                    // an underline instead of a name.
                    for (int i = 0; i < slots; ++i) {
                        CompactString itemBuf = canvas.nextTextBuffer();
                        canvas.appendInt(i + 1);
                        canvas.appendText(29);
                        canvas.drawTextAligned(itemBuf, 1, listX, listY2, 20);
                        int item = ca.getSlotItem(productId, i);
                        // For type 36, a slot item that isSlotItemAvailable rejects is shown as
                        // empty.
                        if (type == 36 && !ca.isSlotItemAvailable(productId, item)) {
                            item = -1;
                        }
                        if (item != -1) {
                            canvas.drawTextAligned(ca.getItemName(item), 1, nameX, listY2, 20);
                        } else {
                            Sprites.setColor(g, 0);
                            g.fillRect(nameX, listY2 + lined, width - halfW, 1);
                        }
                        listY2 += this.rowHeight;
                    }
                    // The extra painter depends on the type and is drawn over the finished box.
                    if (type == 36) {
                        ((GameScreen)this).paintScrollThumb(g, x, y, width, listH);
                    } else if (type == 33) {
                        ((GameScreen)this).paintSecondaryButton(g, x, y, width, listH);
                    }
                }
                extent = listH;
                y += extent;
                break;
            }
            // The subclass returns the extent, but y always advances a fixed 30 pixels.
            case 32: {
                extent = ((GameScreen)this).paintHeaderButton(g, x, y, width);
                y += 30;
                break;
            }
            case 34: {
                extent = ((GameScreen)this).paintSlider(g, x, y, width, arg);
                y += extent;
                break;
            }
            // As with type 32, the extent comes from the subclass while y advances a fixed 51
            // pixels.
            case 35: {
                extent = ((GameScreen)this).paintItemDetail(g, x, y, width);
                y += 51;
                break;
            }
            // Returns early, so the subclass's paintHeader alone decides what state holds for the
            // next element.
            case 37: {
                ((GameScreen)this).paintHeader(g, state);
                return;
            }
            // y advances a fixed 18 pixels whatever extent drawPanel returns.
            case 38: {
                extent = ((GameScreen)this).drawPanel(g, x, y, width);
                y += 18;
                break;
            }
            default: {
                break;
            }
        }
        // Write-back that chains elements: the next one starts at this x, y and width, and
        // layoutItems adds state[3] to its totals.
        state[0] = x;
        state[1] = y;
        state[2] = width;
        state[3] = extent;
    }

    /**
     * Draws a boxed item. mark 4 paints a focus border as the background; every other mark paints
     * a filled body with black sides and bottom. A three-part top strip is drawn in all cases.
     * mark 2 adds the arrow animations and mark 3 adds corner badges.
     */
    public final void paintIconItem(Graphics g, int x, int y, int width, int height, int label, int mark) {
        SimsCanvas canvas = this.screen;
        if (mark == 4) {
            this.paintFocusBox(g, x, y, width, height);
        }
        int vx = g.getClipX();
        int vy = g.getClipY();
        int vw = g.getClipWidth();
        int vh = g.getClipHeight();
        int topW = Sprites.getFrameWidth(580, 0);
        int topH = Sprites.getFrameHeight(580, 0);
        Sprites.drawFrame(g, 580, 0, x, y);
        Sprites.drawFrame(g, 580, 2, x + width - topW, y);
        // The middle top frame is clipped between the two caps, so it spans the gap without
        // covering them.
        g.setClip(x + topW, vy, width - (topW << 1), vh);
        Sprites.drawFrame(g, 580, 1, x + topW, y);
        g.setClip(vx, vy, vw, vh);
        if (mark != 4) {
            Sprites.setColor(g, 0);
            g.fillRect(x, y + topH, 1, height - topH);
            g.fillRect(x + width - 1, y + topH, 1, height - topH);
            g.fillRect(x, y + height - 1, width, 1);
            Sprites.setColor(g, 76);
            g.fillRect(x + 1, y + topH, width - 2, height - topH - 1);
        }
        // label -1 draws no caption.
        if (label != -1) {
            canvas.drawTextAligned(this.resolveLabel(label), 0, x + (width >> 1), y + 5, 17);
        }
        if (mark == 2) {
            int cy = y + 3;
            int cx1 = x + 4;
            int cx2 = x + width - 4;
            this.leftArrow.paint(g, cx1, cy);
            this.rightArrow.paint(g, cx2, cy);
        }
        // mark 3 calls typeOf(label), so label must lie between -13 and -23. Only four type codes
        // have a badge; any other code draws none.
        if (mark == 3) {
            int typeW = this.typeOf(label);
            int badge = -1;
            if (typeW == 209) {
                badge = 663;
            } else if (typeW == 205) {
                badge = 665;
            } else if (typeW == 208) {
                badge = 664;
            } else if (typeW == 204) {
                badge = 666;
            }
            // Draws the same badge frame twice, at the left and at the right, each clipped to the
            // frame bounds so only that part appears.
            if (badge != -1) {
                int[] iArray = this.clipBox;
                Sprites.getFrameBounds(iArray, badge, 0, 0);
                g.setClip(x + iArray[0], y + iArray[1], iArray[2], iArray[3]);
                Sprites.drawFrame(g, badge, 0, x, y);
                g.setClip(x + width - iArray[2] + iArray[0], y + iArray[1], iArray[2], iArray[3]);
                Sprites.drawFrame(g, badge, 0, x + width - iArray[2], y);
                g.setClip(vx, vy, vw, vh);
            }
        }
    }

    /**
     * Nine-part border from sprite res: frames 0, 2, 4 and 6 are the corners, frames 1 and 5 the
     * top and bottom edges, frames 3 and 7 the right and left edges. Frame 0's width and height
     * set every inset. fill -1 leaves the inside unpainted.
     */
    public static void paintBorder(Graphics g, int x, int y, int width, int height, int res, int fill) {
        int vx = g.getClipX();
        int vy = g.getClipY();
        int vw = g.getClipWidth();
        int vh = g.getClipHeight();
        int leftW = Sprites.getFrameWidth(res, 0);
        int topH = Sprites.getFrameHeight(res, 0);
        int midX = x + leftW;
        int rightX = x + width - leftW;
        int midW = width - (leftW << 1);
        int midY = y + topH;
        int bottomY = y + height - topH;
        int midH = height - (topH << 1);
        Sprites.drawFrame(g, res, 0, x, y);
        Sprites.drawFrame(g, res, 2, rightX, y);
        Sprites.drawFrame(g, res, 6, x, bottomY);
        Sprites.drawFrame(g, res, 4, rightX, bottomY);
        // Each edge frame is drawn once and clipped to the span between the corners; it is not
        // repeated along the edge.
        g.setClip(vx, midY, vw, midH);
        Sprites.drawFrame(g, res, 7, x, midY);
        Sprites.drawFrame(g, res, 3, rightX, midY);
        g.setClip(midX, vy, midW, vh);
        Sprites.drawFrame(g, res, 1, midX, y);
        Sprites.drawFrame(g, res, 5, midX, bottomY);
        g.setClip(vx, vy, vw, vh);
        if (fill != -1) {
            Sprites.setColor(g, fill);
            g.fillRect(midX, midY, midW, midH);
        }
    }

    /**
     * Border from sprite 574 with fill colour 1; used for boxes, list frames and buttons.
     */
    private void paintTitleBar(Graphics g, int x, int y, int width, int height) {
        MenuBase.paintBorder(g, x, y, width, height, 574, 1);
    }

    /**
     * Border from sprite 578 with fill 81. Its top is always y 3, which is where paintButton and
     * paintHeader place their inner panels.
     */
    private void paintPanelFrame(Graphics g, int x, int y, int width, int height) {
        MenuBase.paintBorder(g, x, 3, width, height, 578, 81);
    }

    public final void paintIconSlot(Graphics g, int x, int y, int width, int height, boolean selected, int nameIndex) {
        this.paintImageBox(g, x, y, width, height, selected, this.screen.textFor(nameIndex));
    }

    /**
     * fg draws the 576 border one pixel larger on every side with text style 0; otherwise it draws
     * the 577 border at the given size with style 1. The text is centered, two pixels below the
     * middle.
     */
    public final void paintImageBox(Graphics g, int x, int y, int width, int height, boolean fg, CompactString text) {
        int style;
        if (fg) {
            style = 0;
            MenuBase.paintBorder(g, x - 1, y - 1, width + 2, height + 2, 576, 94);
        } else {
            style = 1;
            MenuBase.paintBorder(g, x, y, width, height, 577, 90);
        }
        this.screen.drawTextAligned(text, style, x + (width >> 1), y + (height >> 1) + 2, 3);
    }

    private void paintFocusBox(Graphics g, int x, int y, int width, int height) {
        MenuBase.paintBorder(g, x, y, width, height, 575, 76);
    }

    /**
     * One-pixel outline in the given colour, a highlight line along the top and left in colour 73,
     * and a fill in colour 74.
     */
    private static void paintBevelBox(Graphics g, int x, int y, int width, int height, int color) {
        Sprites.setColor(g, color);
        g.drawRect(x, y, width - 1, height - 1);
        Sprites.setColor(g, 73);
        g.fillRect(x + 1, y + 1, width - 2, 1);
        g.fillRect(x + 1, y + 2, 1, height - 3);
        Sprites.setColor(g, 74);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    public final void paintPlainBox(Graphics g, int x, int y, int width, int height) {
        MenuBase.paintBevelBox(g, x, y, width, height, 77);
    }

    public final void paintGhostBox(Graphics g, int x, int y, int width, int height) {
        MenuBase.paintBevelBox(g, x, y, width, height, 0);
    }

    /**
     * Paints at a fixed top of -3, so the button sits at the top edge. The returned height equals
     * the height argument: for 25, panelH 19, boxH 28, and 28 - 3 = 25.
     */
    public final int paintButton(Graphics g, int x, int width, int height, int textId) {
        SimsCanvas x1 = this.screen;
        int panelH = height - 3 - 3;
        int boxH = panelH + 6 + 3;
        this.paintFocusBox(g, x, -3, width, boxH);
        int panelW = width - 6;
        int panelX = x + (width - panelW >> 1);
        this.paintPanelFrame(g, panelX, 3, panelW, panelH);
        x1.drawText(textId, 0, panelX + (panelW >> 1), 3 + (panelH >> 1) + 2, 3);
        return boxH - 3;
    }

    public final int paintSmallButton(Graphics g, int x, int width, int textId) {
        return this.paintButton(g, x, width, 25, textId);
    }

    /**
     * Fixed-size header: a 47-pixel focus box from y -3, a title panel 19 high, and a subtitle bar
     * 16 high at y 25. It always returns 44; subtitleId -1 leaves the bar empty.
     */
    public final int paintHeader(Graphics g, int x, int width, int titleId, int subtitleId) {
        SimsCanvas x1 = this.screen;
        this.paintFocusBox(g, x, -3, width, 47);
        int panelW = width - 6;
        int panelX = x + (width - panelW >> 1);
        this.paintPanelFrame(g, panelX, 3, panelW, 19);
        x1.drawText(titleId, 0, panelX + (panelW >> 1), 14, 3);
        this.paintTitleBar(g, panelX, 25, panelW, 16);
        if (subtitleId != -1) {
            x1.drawText(subtitleId, 1, panelX + (panelW >> 1), 34, 3);
        }
        return 44;
    }

    public final void paintIcon(Graphics g, int x, int y) {
        this.paintStatusIcon(g, x, y, 0, false, 0);
    }

    /**
     * Attribute 0 of the entry selects one pair of images and highlighted selects within the pair;
     * attribute 2 is the frame. The palette is set back to 0 afterwards, so later draws are
     * unaffected.
     */
    public final void paintStatusIcon(Graphics g, int x, int y, int entry, boolean highlighted, int palette) {
        Campaign ca = this.screen.getCampaign();
        int img = ca.getAttribute(entry, 0) == 0 ? (highlighted ? 592 : 591) : (highlighted ? 590 : 589);
        int frame = ca.getAttribute(entry, 2);
        Sprites.setPalette(palette);
        Sprites.drawFrame(g, img, frame, x, y);
        Sprites.setPalette(0);
    }

    /**
     * Indices -12 and up go straight to textFor. Lower indices are first mapped through typeCodes,
     * and a mapped code of 24 yields null, which the text elements treat as draw nothing.
     */
    private CompactString resolveLabel(int index) {
        SimsCanvas x = this.screen;
        if (index >= -12) {
            return x.textFor(index);
        }
        int type = this.typeOf(index);
        if (type == 24) {
            return null;
        }
        return x.textFor(type);
    }

    /**
     * Maps -13 to slot 0 and -23 to slot 10; any other index is outside the array.
     */
    private int typeOf(int index) {
        return this.typeCodes[-13 - index];
    }

    private short[] getElementData(int type) {
        return this.screen.getAnimation(type);
    }

    /**
     * Replaces the list contents and resets the scroll to the top. visibleCount goes back to -1
     * until the list box is drawn again.
     */
    protected final void setItems(int count, int span, int selection) {
        this.itemCount = count;
        this.itemSpan = span;
        this.scrollTop = 0;
        this.visibleCount = -1;
        this.selected = selection;
    }

    /**
     * Returns whether the selection changed. The 16640 key mask steps forward and 8196 steps back.
     * With no selection the scroll top moves instead, so this returns false even when the list
     * scrolls.
     */
    protected final boolean moveSelection(int keyCode, int keyMask) {
        if (this.visibleCount == -1) {
            return false;
        }
        int old = this.selected;
        int selection = this.selected == -1 ? this.scrollTop : this.selected;
        if (this.isKeyHeld(keyCode, keyMask, 16640, 0)) {
            ++selection;
        } else if (this.isKeyHeld(keyCode, keyMask, 8196, 0)) {
            --selection;
        }
        if (this.selected == -1) {
            // Top clamped so the last page stays full: 10 items with 4 visible allow tops 0 to 6;
            // fewer items than rows clamp to 0.
            this.scrollTop = Math.max(0, Math.min(selection, this.itemCount - this.visibleCount));
        } else {
            this.selected = Math.max(0, Math.min(selection, this.itemCount - 1));
        }
        return old != this.selected;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final int getScrollTop() {
        return this.scrollTop;
    }

    public final int getSelected() {
        return this.selected;
    }

    protected static void paintSeparator(Graphics g, int x, int y, int width) {
        Sprites.setColor(g, 75);
        g.fillRect(x, y, width, 1);
    }

    /**
     * Fills one row background. The row at scrollTop gets its top corner pixels left out; a row
     * reaching limit is cut short there with its bottom corner pixels left out; other rows are
     * plain rectangles starting one pixel down.
     */
    protected final void paintScrollItem(Graphics g, int x, int y, int width, int height, int limit, int color, int index) {
        if (index == this.scrollTop) {
            Sprites.setColor(g, color);
            g.fillRect(x + 1, y, width - 2, 1);
            g.fillRect(x, y + 1, width, height - 1);
            return;
        }
        if (y + height >= limit) {
            int height2 = limit - y;
            Sprites.setColor(g, color);
            g.fillRect(x, y + 1, width, height2 - 1 - 1);
            g.fillRect(x + 1, y + height2 - 1, width - 2, 1);
            return;
        }
        Sprites.setColor(g, color);
        g.fillRect(x, y + 1, width, height - 1);
    }

    /**
     * Builds two counter strings into string slots -9 and -8, points type codes 1 and 2 at them,
     * then paints element list 3. Each string is a text, a count, text 27, and the entry count.
     */
    protected final void paintScrollArrows(Graphics g, int width) {
        SimsCanvas x;
        Campaign ca = (x = this.screen).getCampaign();
        int achieved = ca.getEntryCount();
        CompactString promptBuf = x.nextTextBuffer();
        x.appendText(551);
        x.appendInt(x.countSeen());
        x.appendText(27);
        x.appendInt(achieved);
        x.setStringSlot(-9, promptBuf);
        this.setTypeCode(1, -9);
        promptBuf = x.nextTextBuffer();
        x.appendText(550);
        x.appendInt(x.countAchievements());
        x.appendText(27);
        x.appendInt(achieved);
        x.setStringSlot(-8, promptBuf);
        this.setTypeCode(2, -8);
        this.paintFrame(g, 3);
    }

    /**
     * Lists every campaign entry with the 27-pixel row span used by the built-in list rows, and
     * with no selection.
     */
    protected final void resetList() {
        this.setItems(this.screen.getCampaign().getEntryCount(), 27, -1);
    }

    /**
     * Sets type code 0, then wraps the text to the left column width for later drawing.
     */
    public final void updateLeftValue(int textId, int scroll) {
        this.setTypeCode(0, scroll);
        this.screen.wrapText(textId, 1, this.leftColumnWidth);
    }

    public final void paintLeftPanel(Graphics g) {
        this.paintFrame(g, 1);
    }

    /**
     * Wraps to valueX and resets the text scroll, so new text always shows from its first line.
     */
    public final void updateRightValue(int textId, int scroll) {
        this.setTypeCode(0, scroll);
        this.screen.wrapText(textId, 1, this.valueX);
        this.scrollOffset = 0;
    }

    public final void paintRightPanel(Graphics g) {
        this.paintFrame(g, 2);
    }

    /**
     * Moves the wrapped text by one line per press: up stops at 0, and down only while lines
     * remain below the visible rows, so 12 lines with 8 visible allow offsets 0 to 4.
     */
    public final void handleScroll(int extra) {
        if (this.isKeyHeld(extra, 0, 8196, 0)) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 1);
        }
        if (this.isKeyHeld(extra, 0, 16640, 0) && this.screen.getWrapCount() > this.scrollOffset + this.visibleRows) {
            ++this.scrollOffset;
        }
    }

    public final void paintList(Graphics g, short[] items, int active) {
        this.paintListWithImages(g, items, active, null);
    }

    /**
     * items holds: [0] row count, [1] title text, [2] highlighted row, [3] first shown row, [4]
     * row limit or -1, then text ids from [5]. highlightColor is a bit set: 1 adds a border, 2 and
     * 4 place the list beside the people area, 8 puts it at the left, 0x10 drops the title, 0x20
     * switches colours. A non-null selected array supplies row strings instead of text ids.
     */
    public final void paintListWithImages(Graphics g, short[] items, int highlightColor, CompactString[] selected) {
        SimsCanvas x = this.screen;
        PeopleView ms = x.getPeople();
        short requestedCount = items[0];
        short labelStart = items[3];
        short highlighted = items[2];
        short limit = items[4];
        // Rows shown are capped by the limit when it is not -1.
        int j = limit != -1 ? Math.min(limit, requestedCount) : requestedCount;
        int width = x.getWidth();
        int totalHeight = x.getHeight();
        int borderWidth = (highlightColor & 1) != 0 ? 4 : 0;
        boolean designReference = (highlightColor & 6) != 0;
        int contentWidth;
        if (designReference) {
            contentWidth = width >> 1;
        } else if ((highlightColor & 8) != 0) {
            contentWidth = width >> 1;
        } else {
            contentWidth = (width << 2) / 5;
        }
        // Title height 14, or 0 with bit 0x10. With a title, a border and 3 rows the total is 14 +
        // 7 + 39 + 1 + 8 = 69.
        int bottomSpacing = (highlightColor & 0x10) == 0 ? 14 : 0;
        int total = bottomSpacing + 7 + j * 13 + 1 + (borderWidth << 1);
        int xPos;
        // Bit 2 wins over 4 and 8; with no position bit the box is centered horizontally.
        if ((highlightColor & 2) != 0) {
            xPos = ms.getLeft() + 3;
        } else if ((highlightColor & 4) != 0) {
            xPos = ms.getLeft() + ms.getAreaWidth() - contentWidth - 3;
        } else if ((highlightColor & 8) != 0) {
            xPos = 3;
        } else {
            xPos = width - contentWidth >> 1;
        }
        int yPos;
        // Bits 2 and 4 center the box vertically on the people area, and bit 2 shifts it a further
        // 13 pixels up; otherwise it is centered above the bottom 15-pixel strip.
        if (designReference) {
            yPos = (ms.getTop() + ms.getAreaHeight() - total >> 1) - ((highlightColor & 2) != 0 ? 13 : 0);
        } else {
            yPos = totalHeight - 15 - total >> 1;
        }
        // The border ring is drawn first, then position and size shrink by its width, so the body
        // is painted inside it.
        if (borderWidth != 0) {
            int color = 61;
            if ((highlightColor & 0x20) != 0) {
                color = 76;
            }
            Sprites.setColor(g, 77);
            g.drawRect(xPos, yPos, contentWidth, total);
            Sprites.setColor(g, color);
            int border2 = borderWidth - 1;
            int h = total - 1;
            int w = contentWidth - 1;
            int fillY = yPos + 1;
            int fillX = xPos + 1;
            int sideH = h - border2 - border2;
            g.fillRect(fillX, fillY, w, border2);
            g.fillRect(fillX, fillY + h - border2, w, border2);
            g.fillRect(fillX, fillY + border2, border2, sideH);
            g.fillRect(fillX + w - border2, fillY + border2, border2, sideH);
            xPos += borderWidth;
            yPos += borderWidth;
            contentWidth -= borderWidth << 1;
            total -= borderWidth << 1;
        }
        // A capped list gets a scrollbar and rows 10 pixels narrower to leave room for it.
        boolean multiScreen = j != requestedCount;
        int labelTextX = xPos + 3;
        int rowW = contentWidth - 6 + (multiScreen ? -9 : 1);
        int centerX = labelTextX + (rowW >> 1);
        Sprites.setColor(g, 76);
        g.fillRect(xPos, yPos, contentWidth, total);
        Sprites.setColor(g, 77);
        g.drawRect(xPos, yPos, contentWidth, total);
        // The title and its divider line appear only when bit 0x10 is clear.
        if ((highlightColor & 0x10) == 0) {
            g.fillRect(xPos, yPos + bottomSpacing, contentWidth, 1);
            x.drawTextInBox(0, g, items[1], 0, xPos + 3, yPos, contentWidth - 6, 17);
        }
        if (multiScreen) {
            this.paintScrollBar(g, xPos + contentWidth - MenuBase.scrollbarWidth(), yPos + bottomSpacing + 2, total - bottomSpacing - 4, labelStart, j, requestedCount, false);
        }
        int rowY = yPos + bottomSpacing + 7;
        for (int i = 0; i < j; ++i) {
            int itemIndex = labelStart + i;
            int text2Id = 1;
            short text2 = -1;
            // With a selected array, text2 stays -1 and the row string comes from that array.
            if (selected == null) {
                text2 = items[itemIndex + 5];
            }
            // The highlighted row uses style 0 and a background whose look depends on the flags;
            // rows holding text 274 or 275 are never highlighted.
            if (highlighted == itemIndex && text2 != 274 && text2 != 275) {
                text2Id = 0;
                if ((highlightColor & 0x20) != 0) {
                    Sprites.setColor(g, 1);
                    g.fillRect(labelTextX, rowY, rowW, 13);
                } else if (designReference) {
                    Sprites.setColor(g, 77);
                    g.fillRect(labelTextX, rowY, rowW, 13);
                } else {
                    Sprites.setColor(g, 62);
                    g.fillRect(labelTextX, rowY, rowW, 1);
                    Sprites.setColor(g, 63);
                    g.fillRect(labelTextX, rowY + 1, rowW, 10);
                    Sprites.setColor(g, 64);
                    g.fillRect(labelTextX, rowY + 13 - 2, rowW, 1);
                }
            }
            // When getMenuLabelState gives a second text for this row, the two texts are drawn
            // side by side, one font width apart, and centered as a pair.
            int textId = x.getMenuLabelState(text2);
            if (textId != -1) {
                int firstW = x.measureText(text2, text2Id) + x.getFontWidth(text2Id);
                int textX = centerX - (firstW + x.measureText(textId, text2Id) >> 1);
                int iconRight = textX + firstW;
                x.drawText(text2, text2Id, textX, rowY, 20);
                x.drawText(textId, text2Id, iconRight, rowY, 20);
            } else if (text2 != -1) {
                if (highlighted == itemIndex) {
                    x.drawTextInBox(1, g, text2, text2Id, labelTextX, rowY, rowW, 17);
                } else {
                    x.drawTextInBox(g, text2, text2Id, labelTextX, rowY, rowW, 17);
                }
            } else {
                CompactString text2String = selected[itemIndex];
                if (highlighted == itemIndex) {
                    x.drawTextInBox(1, g, text2String, text2Id, labelTextX, rowY, rowW, 17);
                } else {
                    x.drawTextInBox(g, text2String, text2Id, labelTextX, rowY, rowW, 17);
                }
            }
            rowY += 13;
        }
    }

    /**
     * Vertical scrollbar with arrow sprites at the top and bottom and a thumb between them. When
     * everything fits, both arrows use frame 0 and the thumb fills the whole track; otherwise each
     * arrow shows frame 1 only when there is more content in its direction. img adds a one-pixel
     * frame on the top, bottom and right.
     */
    private void paintScrollBar(Graphics g, int x0, int y0, int h, int top, int visible, int total, boolean img) {
        int ax = x0 + 3;
        int upperArrowH = Sprites.getFrameHeight(596, 0);
        int trackY = y0 + upperArrowH + 1 + 2;
        int maxThumbH = h - (upperArrowH + 1 + 2 << 1);
        int disUp;
        int disDown;
        int thumbFrame;
        int thumbY;
        int thumbH;
        if (visible >= total) {
            disUp = 0;
            disDown = 0;
            thumbFrame = 0;
            thumbY = trackY;
            thumbH = maxThumbH;
        } else {
            disUp = top > 0 ? 1 : 0;
            disDown = top + visible < total ? 1 : 0;
            thumbFrame = 2;
            // Thumb height is proportional but at least 18 pixels. For a 100-pixel track, 4 of 10
            // visible and top 3: height 40, offset 60 * 3 / 6 = 30.
            thumbH = Math.max(18, maxThumbH * visible / total);
            thumbY = trackY + (maxThumbH - thumbH) * top / (total - visible);
        }
        int upY = y0 + 2;
        int downY = y0 + h - 2 - upperArrowH;
        Sprites.drawFrame(g, 596, disUp, ax, upY);
        Sprites.drawFrame(g, 595, disDown, ax, downY);
        // The track background is drawn with frame 1 only when the thumb is smaller than the
        // track.
        if (thumbFrame == 2) {
            MenuBase.paintScrollThumb(g, ax, trackY, maxThumbH, 1);
        }
        MenuBase.paintScrollThumb(g, ax, thumbY, thumbH, thumbFrame);
        if (img) {
            Sprites.setColor(g, 77);
            int frameX = ax - 2;
            int frameW = Sprites.getFrameWidth(599, 0) + 4;
            g.fillRect(frameX, y0, frameW, 1);
            g.fillRect(frameX, y0 + h - 1, frameW, 1);
            g.fillRect(frameX + frameW, y0, 1, h);
        }
    }

    /**
     * Thumb from a top cap, a bottom cap and a middle frame clipped between them; the clips are
     * keyed to y and height, so the caps never draw outside the thumb.
     */
    private static void paintScrollThumb(Graphics g, int x, int y, int height, int frame) {
        int topH = Sprites.getFrameHeight(598, frame);
        int bottomH = Sprites.getFrameHeight(597, frame);
        int vx = g.getClipX();
        int vy = g.getClipY();
        int vw = g.getClipWidth();
        int vh = g.getClipHeight();
        g.setClip(vx, y, vw, height);
        Sprites.drawFrame(g, 598, frame, x, y);
        Sprites.drawFrame(g, 597, frame, x, y + height - bottomH);
        int midY = y + topH;
        g.setClip(vx, midY, vw, height - (topH + bottomH));
        Sprites.drawFrame(g, 599, frame, x, midY);
        g.setClip(vx, vy, vw, vh);
    }

    /**
     * The scrollbar takes the thumb sprite width plus 6 pixels; the sprite starts 3 pixels into
     * that space.
     */
    private static int scrollbarWidth() {
        return Sprites.getFrameWidth(599, 0) + 6;
    }

    /**
     * Moves current toward target by (delta * speed) >> shift. When that rounds to 0 the step
     * becomes FixedMath.sign(delta), and a step that would pass the target is cut to land exactly
     * on it. For 0 toward 10 with speed 1 and shift 2 the first step is 2.
     */
    protected static int approach(int current, int target, int speed, int shift) {
        if (current != target) {
            int delta;
            int step = (delta = target - current) * speed >> shift;
            if (step == 0) {
                step = FixedMath.sign(delta);
            } else if (delta > 0 && current + step > target || delta < 0 && current + step < target) {
                step = delta;
            }
            current += step;
        }
        return current;
    }

}
