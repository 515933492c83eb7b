/*
 * Frames a parent widget in one of two ways, chosen by levelType. Types 1 to 4 position a fixed
 * set of FrameControl cells whose coordinates come from menu resource 5. Types 0 and 5 draw nine
 * Animation frames as corners, edge strips and an optional center. setSize sizes the cells and
 * this sprite to the parent, and layoutCells turns the frame sizes into the positions and spans
 * that paint uses. update reruns both each tick so the frame follows the parent's size, while
 * cellOrder maps the nine positions to animation frames for both layout and paint.
 */
package app.game.screen;

import app.core.Animation;
import app.core.ColorValues;
import app.core.FrameControl;
import app.core.ObjectReader;
import app.core.RectPainter;
import app.core.Rect;
import app.core.Sprite;
import app.core.Widget2;

// Nine-part frame around a widget, drawn either from cell sprites or from animation frames
public class BoardLayout extends Sprite {
    /**
     * Always nine controls; only the first cellCount are painted, and which resource slots fill
     * them depends on levelType.
     */
    private FrameControl[] cells;
    /**
     * Number of cells painted: 9, 8, 2 or 1 for types 1 to 4; any other type on the cell path
     * leaves it 0, so nothing is drawn.
     */
    private int cellCount;
    /**
     * 0 and 5 select the animation path; 1 to 4 select a cell layout (see hasCells).
     */
    private int levelType;
    /**
     * Animation frame index for each frame position, row by row from top-left (0) to bottom-right
     * (8) with 4 as the center; it starts as the identity and takes effect at the next
     * layoutCells.
     */
    public int[] cellOrder;
    /**
     * Only read on the animation path, so it may be null when levelType takes the cell path.
     */
    public Animation renderer;
    /**
     * When set, layoutCells derives dx and dy from how much wider the corners are than the side
     * columns, shifting those columns inward.
     */
    public boolean useOffsets;
    /**
     * Whether the center frame is laid out and painted.
     */
    public boolean extended;
    
    /**
     * Sizes read from the animation frames and values derived from them by layoutCells; paint
     * passes them to draw as x, y, width and height.
     */
    private short leftX, leftY;
    private short topY;
    private short midX, midY;
    private short rightX, rightY;
    private short innerX, innerY, innerTop;
    private short outerX, outerY;
    private short dx, dy;
    private short totalW;
    private short gapX, gapY;
    private short slotX, slotY;
    private short bottomX;
    private short spanX, spanZ;
    private short tailX, tailY, tailH;
    private short extraX, extraW;

    /**
     * Cell coordinates are set before setSize positions the cells, and the identity cellOrder
     * exists before layoutCells reads it.
     */
    public BoardLayout(Widget2 parent, Animation renderer, int levelType, boolean extended) {
        this.cells = new FrameControl[9];
        for(int i = 0; i < 9; ++i) this.cells[i] = new FrameControl();
        this.cellOrder = new int[9];
        this.levelType = levelType;
        this.renderer = renderer;
        this.useOffsets = true;
        this.extended = extended;
        // Type 1 reuses slot 28 for cells 0 and 2 and slot 26 for cells 4 and 5; type 2 shares
        // slot 26 across its three outermost cells and slot 22 across cells 3 and 4.
        if(this.hasCells()) {
            ObjectReader reader = GameScreen2.getInstance().getMenuVisible((byte)5);
            switch(levelType) {
                case 1: {
                    this.cells[0].setCoords((ColorValues)reader.getSlot(28));
                    this.cells[1].setCoords((ColorValues)reader.getSlot(27));
                    this.cells[2].setCoords((ColorValues)reader.getSlot(28));
                    this.cells[3].setCoords((ColorValues)reader.getSlot(32));
                    ColorValues shared = (ColorValues)reader.getSlot(26);
                    this.cells[4].setCoords(shared);
                    this.cells[5].setCoords(shared);
                    this.cells[6].setCoords((ColorValues)reader.getSlot(29));
                    this.cells[7].setCoords((ColorValues)reader.getSlot(30));
                    this.cells[8].setCoords((ColorValues)reader.getSlot(31));
                    this.cellCount = 9;
                    break;
                }
                case 2: {
                    ColorValues outer = (ColorValues)reader.getSlot(26);
                    this.cells[0].setCoords(outer);
                    this.cells[1].setCoords(outer);
                    this.cells[2].setCoords(outer);
                    ColorValues inner = (ColorValues)reader.getSlot(22);
                    this.cells[3].setCoords(inner);
                    this.cells[4].setCoords(inner);
                    this.cells[5].setCoords((ColorValues)reader.getSlot(23));
                    this.cells[6].setCoords((ColorValues)reader.getSlot(24));
                    this.cells[7].setCoords((ColorValues)reader.getSlot(25));
                    this.cellCount = 8;
                    break;
                }
                case 3: {
                    ColorValues shared = (ColorValues)reader.getSlot(26);
                    this.cells[0].setCoords(shared);
                    this.cells[1].setCoords(shared);
                    this.cellCount = 2;
                    break;
                }
                // Slot 36 is the same one loadCell(3) picks, since loadCell adds 33 to its index.
                case 4: {
                    this.cells[0].setCoords((ColorValues)reader.getSlot(36));
                    this.cellCount = 1;
                    break;
                }
            }
        }

        // Sizing comes before setParent and before layoutCells, which reads this sprite's bounds.
        this.setSize(parent);
        this.setParent(parent);
        this.moveToFront();
        for(int j = 0; j < 9; ++j) this.cellOrder[j] = j;
        this.layoutCells();
    }

    /**
     * Defaults to drawing the center frame.
     */
    public BoardLayout(Widget2 parent, Animation renderer, int levelType) {
        this(parent, renderer, levelType, true);
    }

    /**
     * Cell bounds are relative to this sprite, which takes the parent's full size at the origin;
     * horizontal insets are symmetric, so a left inset of n is matched by subtracting 2n from the
     * width.
     */
    private void setSize(Widget2 parent) {
        if(this.hasCells()) {
            short h = parent.height;
            short w = parent.width;
            switch(this.levelType) {
                case 1: {
                    // Four full-height layers step one pixel further in per side, from 3 to 6,
                    // followed by five short bands near the top.
                    this.cells[0].setBounds(((short)3), ((short)0), ((short)(w - 6)), h);
                    this.cells[1].setBounds(((short)4), ((short)0), ((short)(w - 8)), h);
                    this.cells[2].setBounds(((short)5), ((short)0), ((short)(w - 10)), h);
                    this.cells[3].setBounds(((short)6), ((short)0), ((short)(w - 12)), h);
                    this.cells[4].setBounds(((short)1), ((short)0), ((short)(w - 2)), ((short)8));
                    this.cells[5].setBounds(((short)0), ((short)1), w, ((short)6));
                    this.cells[6].setBounds(((short)1), ((short)1), ((short)(w - 2)), ((short)2));
                    this.cells[7].setBounds(((short)1), ((short)3), ((short)(w - 2)), ((short)2));
                    this.cells[8].setBounds(((short)1), ((short)5), ((short)(w - 2)), ((short)2));
                    break;
                }
                case 2: {
                    this.cells[0].setBounds(((short)2), ((short)0), ((short)(w - 4)), h);
                    this.cells[1].setBounds(((short)1), ((short)1), ((short)(w - 2)), ((short)(h - 2)));
                    this.cells[2].setBounds(((short)0), ((short)2), w, ((short)(h - 4)));
                    this.cells[3].setBounds(((short)2), ((short)1), ((short)(w - 4)), ((short)(h - 2)));
                    this.cells[4].setBounds(((short)1), ((short)2), ((short)(w - 2)), ((short)(h - 4)));
                    // each following band is half as tall as the previous one
                    short height5 = ((short)(h / 2));
                    // Example with h = 40: band 5 is 20 tall at top 10, band 6 is 10 tall at 15,
                    // band 7 is 5 tall at 17, each top moving down by half the new band's height.
                    short top5 = ((short)(height5 / 2));
                    this.cells[5].setBounds(((short)1), top5, ((short)(w - 2)), height5);
                    short height6 = ((short)(height5 / 2));
                    short top6 = ((short)(top5 + height6 / 2));
                    this.cells[6].setBounds(((short)1), top6, ((short)(w - 2)), height6);
                    short height7 = ((short)(height6 / 2));
                    short top7 = ((short)(top6 + height7 / 2));
                    this.cells[7].setBounds(((short)1), top7, ((short)(w - 2)), height7);
                    break;
                }
                case 3: {
                    this.cells[0].setBounds(((short)1), ((short)0), ((short)(w - 2)), h);
                    this.cells[1].setBounds(((short)0), ((short)1), w, ((short)(h - 2)));
                    break;
                }
                case 4: {
                    // Inset 6 on each side and 8 from the top, reaching the bottom edge.
                    this.cells[0].setBounds(((short)6), ((short)8), ((short)(w - 12)), ((short)(h - 8)));
                    break;
                }
            }
        }

        // The sprite always covers the whole parent, which layoutCells relies on through
        // getBounds.
        this.x = 0;
        this.y = 0;
        this.width = parent.width;
        this.height = parent.height;
    }

    /**
     * Re-reads the parent's size and redoes the layout each tick, so a parent resize is picked up
     * without extra calls.
     */
    public void update(int ticks, int dt) {
        this.setSize(this.parent);
        this.layoutCells();
    }

    public final void paint(RectPainter g) {
        short absX = this.getAbsoluteX();
        short absY = this.getAbsoluteY();
        // Skips all drawing when the sprite's absolute rectangle lies outside the clip region.
        if(!Rect.intersects(g.clipX, g.clipY, g.clipWidth, g.clipHeight, absX, absY, this.width, this.height)) return;
        if(this.hasCells()) {
            if(this.visible) {
                for(int i = 0; i < this.cellCount; ++i) this.cells[i].paint(g);
            }
        } else {
            // Frames are resolved through cellOrder here, but the sizes used below were read in
            // layoutCells from the same mapping, so a cellOrder change only lines up once
            // layoutCells has run.
            int topLeft = this.cellOrder[0];
            int top = this.cellOrder[1];
            int topRight = this.cellOrder[2];
            int left = this.cellOrder[3];
            int center = this.cellOrder[4];
            int right = this.cellOrder[5];
            int bottomLeft = this.cellOrder[6];
            int bottom = this.cellOrder[7];
            int bottomRight = this.cellOrder[8];

            // top left corner
            this.renderer.draw(topLeft, g, ((short)0), ((short)0), this.leftX, this.leftY, false, false);

            // top center strip
            this.renderer.draw(top, g, this.leftX, ((short)0), this.totalW, this.topY, true, false);

            // top right corner
            this.renderer.draw(topRight, g, this.gapX, ((short)0), this.midX, this.midY, false, false);

            // left column
            this.renderer.draw(left, g, this.dx, this.leftY, this.rightX, this.gapY, false, true);

            // right column
            this.renderer.draw(right, g, this.slotX, this.midY, this.rightY, this.slotY, false, true);

            // bottom left corner
            this.renderer.draw(bottomLeft, g, this.dx, this.bottomX, this.innerX, this.innerY, false, false);

            // bottom center strip
            this.renderer.draw(bottom, g, this.spanX, this.spanZ, this.tailX, this.innerTop, true, false);

            // bottom right corner
            this.renderer.draw(bottomRight, g, this.tailY, this.tailH, this.outerX, this.outerY, false, false);

            // center (only if extended)
            if(this.extended) this.renderer.draw(center, g, this.extraX, this.leftY, this.extraW, this.slotY, true, true);
        }
    }

    /**
     * Types 0 and 5 have no cells and use the animation; every other type, including ones with no
     * layout case, takes the cell path.
     */
    private boolean hasCells() {
        return this.levelType != 0 && this.levelType != 5;
    }

    /**
     * Replaces only cell 0's coordinates with slot index + 33, so an index of 0 gives slot 33 and
     * 3 gives slot 36.
     */
    public final void loadCell(int index) {
        ObjectReader reader = GameScreen2.getInstance().getMenuVisible((byte)5);
        this.cells[0].setCoords((ColorValues)reader.getSlot(index + 33));
        this.repaint();
    }

    /**
     * Corners sit flush at the four corners, top and bottom strips fill the width left between
     * their corners, and side columns fill the height left between the corners above and below
     * them.
     */
    public final void layoutCells() {
        // Cell layouts are positioned by setSize instead.
        if(this.hasCells()) return;

        int topLeft = this.cellOrder[0];
        int top = this.cellOrder[1];
        int topRight = this.cellOrder[2];
        int left = this.cellOrder[3];
        int right = this.cellOrder[5];
        int bottomLeft = this.cellOrder[6];
        int bottom = this.cellOrder[7];
        int bottomRight = this.cellOrder[8];

        this.leftX = this.renderer.getX(topLeft);
        this.leftY = this.renderer.getY(topLeft);
        this.topY = this.renderer.getY(top);
        this.midX = this.renderer.getX(topRight);
        this.midY = this.renderer.getY(topRight);
        this.rightX = this.renderer.getX(left);
        this.rightY = this.renderer.getX(right);
        this.innerX = this.renderer.getX(bottomLeft);
        this.innerY = this.renderer.getY(bottomLeft);
        this.innerTop = this.renderer.getY(bottom);
        this.outerX = this.renderer.getX(bottomRight);
        this.outerY = this.renderer.getY(bottomRight);
        this.dx = 0;
        this.dy = 0;
        // Example: a top-left frame 8 wide over a left column 6 wide gives dx = 2, so the left
        // column and bottom-left corner are drawn 2 pixels in from the edge.
        if(this.useOffsets) {
            this.dx = ((short)(this.leftX - this.rightX));
            this.dy = ((short)(this.midX - this.rightY));
        }

        // Width and height come from values[2] and values[3], equal to the parent's size after
        // setSize.
        Rect bounds = this.getBounds();
        short totalWidth = bounds.values[2];
        short totalHeight = bounds.values[3];
        // Example: width 100 with corners 8 and 10 wide gives a top strip 82 wide starting at 8,
        // and the top-right corner at 90.
        this.totalW = ((short)(totalWidth - this.leftX - this.midX));
        this.gapX = ((short)(totalWidth - this.midX));
        this.gapY = ((short)(totalHeight - this.leftY - this.innerY));
        this.slotX = ((short)(totalWidth - this.rightY - this.dy));
        this.slotY = ((short)(totalHeight - this.midY - this.outerY));
        this.bottomX = ((short)(totalHeight - this.innerY));
        this.spanX = ((short)(this.innerX + this.dx));
        this.spanZ = ((short)(totalHeight - this.innerTop));
        // The bottom strip gets what remains after both offsets and both bottom corners, starting
        // at spanX = innerX + dx.
        this.tailX = ((short)(totalWidth - this.dx - this.innerX - this.outerX - this.dy));
        this.tailY = ((short)(totalWidth - this.outerX - this.dx));
        this.tailH = ((short)(totalHeight - this.outerY));
        // The center spans between the inner edges of the two side columns and keeps its old
        // values while extended is off.
        if(this.extended) {
            this.extraX = ((short)(this.dx + this.rightX));
            this.extraW = ((short)(totalWidth - this.dx - this.rightX - this.rightY - this.dy));
        }
    }
}
