package app.loop;

import app.graphics.ImageLoader;
import app.graphics.Point;
import app.graphics.Sprites;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The lots the household lives on and visits, one shown at a time, with the object catalog.
 * <p>
 * A lot is a grid of cells, 16 pixels wide and 8 high; board positions are pixels from the lot's
 * top-left corner (sprite positions), and the view's scroll is the board position of its centre
 * in 16.16. Screen = board + getOffsetX/Y. Showing a lot (setMode, setItemIndex, setAnimated)
 * creates a sprite on the in-game screen for each object on it and the player's sim (kind 0) at
 * its start cell; paint draws the floor and those sprites.
 * <p>
 * Catalog entries are kinds (sprite kinds: people, objects, goods, dishes), each with an icon, a
 * name and a description (text ids), prices, a most-owned count, flags (the sprite's flags: 0x4000
 * a sim, 8192 an object, 2048 a recipe page; bit 1 is this class's: the object blocks the cells
 * under it), the lot it leads to, a time, a size in cells and a list of parts (a shop's goods, a
 * dish's ingredients). The build list is the entries offered for placing.
 * <p>
 * Resource 64 of PathTable, big-endian: short tile sprite (the sprite-bank id whose
 * frames are the floor tiles); byte layer count, byte colours per layer, then each layer's colours
 * as ints 0xRRGGBB (layer 0 the colours recoloured, the others the colours they become); short
 * kind count, then for each kind: short icon, name, description, buy price, sell price, most
 * owned; int flags; byte lot (-1 none); short time; byte width, height (cells); byte part count,
 * then the parts as shorts; byte build-list length, then its kinds as shorts; byte lot count,
 * then for each lot: byte columns, rows, start column, start row; short icon; a byte per cell, row
 * by row (bits 0-5 the tile's frame, 0x40 alternates it with the next frame while animated, 0x80
 * a wall); byte object count, then for each object: short kind, byte column, row, direction.
 * Zero bytes pad the rest of the file.
 * <p>
 * save/load keep the objects of each lot, in the resource's order: byte count, then for each
 * object short kind, byte column, row, direction, state (0 on the lot, 1 stored, 2 lifted).
 */
public class PeopleView {
    private static final int DATA = 64;
    private static final int CELL_W = 16;
    private static final int CELL_H = 8;
    private static final int BLOCKS = 1;
    private static final int HOME = 0;
    private static final int PLAYER = 0;
    private static final int LINK_COLOUR = 61;
    // an object: kind, column, row, direction, state
    private static final int KIND = 0;
    private static final int COL = 1;
    private static final int ROW = 2;
    private static final int DIR = 3;
    private static final int STATE = 4;
    private static final int PLACED = 0;
    private static final int STORED = 1;
    private static final int LIFTED = 2;

    private int tileSprite;
    private int[][] layers;
    // a kind: icon, name, description, buy price, sell price, most owned, lot, time, width << 8 | height
    private short[][] kinds;
    private int[] flags;
    private short[][] parts;
    private short[] entries;
    private byte[][] lotSizes;
    private short[] lotIcons;
    private byte[][] lotTiles;
    private Vector[] objects;

    private int lot;
    private int cols;
    private int rows;
    private byte[] tiles;
    private boolean animated;
    private int clock;
    private int left;
    private int top;
    private int width;
    private int height;
    private int scrollX;
    private int scrollY;
    private Item[] order;
    private int[] moved;

    public PeopleView() {
        try {
            read(new DataInputStream(new ImageLoader().openStream(DATA)));
        }
        catch (IOException ex) {}
    }

    private void read(final DataInputStream in) throws IOException {
        this.tileSprite = in.readShort();
        // Dimension expressions are evaluated left to right, so the first byte is the layer count
        // and the second the colours per layer.
        this.layers = new int[in.readUnsignedByte()][in.readUnsignedByte()];
        for (int i = 0; i < this.layers.length; ++i) {
            for (int j = 0; j < this.layers[i].length; ++j) {
                this.layers[i][j] = in.readInt();
            }
        }
        final int count = in.readShort();
        this.kinds = new short[count][9];
        this.flags = new int[count];
        this.parts = new short[count][];
        for (int k = 0; k < count; ++k) {
            final short[] kind = this.kinds[k];
            for (int i = 0; i < 6; ++i) {
                kind[i] = in.readShort();
            }
            this.flags[k] = in.readInt();
            // Read signed, so a stored 0xFF becomes -1, no lot.
            kind[6] = in.readByte();
            kind[7] = in.readShort();
            // Width goes in the high byte and height in the low: a kind 2 cells wide and 3 high
            // gives 0x0203.
            kind[8] = (short) (in.readUnsignedByte() << 8 | in.readUnsignedByte());
            this.parts[k] = readShorts(in);
        }
        this.entries = readShorts(in);
        final int lots = in.readUnsignedByte();
        this.lotSizes = new byte[lots][4];
        this.lotIcons = new short[lots];
        this.lotTiles = new byte[lots][];
        this.objects = new Vector[lots];
        for (int n = 0; n < lots; ++n) {
            in.readFully(this.lotSizes[n]);
            this.lotIcons[n] = in.readShort();
            // One byte per cell, columns times rows, both read unsigned: a 20 by 15 lot takes 300
            // bytes.
            in.readFully(this.lotTiles[n] = new byte[(this.lotSizes[n][0] & 0xFF) * (this.lotSizes[n][1] & 0xFF)]);
            this.objects[n] = new Vector();
            for (int i = in.readUnsignedByte(); i > 0; --i) {
                // Arguments are evaluated left to right, so the fields fill in file order. Objects
                // from the resource start on the lot.
                this.objects[n].addElement(new int[] {in.readShort(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), PLACED});
            }
        }
        // Sets up the home lot's tables for queries; no sprites are made until a lot is shown.
        select(HOME);
    }

    private static short[] readShorts(final DataInputStream in) throws IOException {
        final short[] values = new short[in.readUnsignedByte()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    public final void save(final DataOutputStream out) throws IOException {
        for (int n = 0; n < this.objects.length; ++n) {
            // The count is one byte that load reads unsigned, so a lot round-trips only with up to
            // 255 objects.
            out.writeByte(this.objects[n].size());
            for (int i = 0; i < this.objects[n].size(); ++i) {
                final int[] o = (int[]) this.objects[n].elementAt(i);
                out.writeShort(o[KIND]);
                out.writeByte(o[COL]);
                out.writeByte(o[ROW]);
                out.writeByte(o[DIR]);
                out.writeByte(o[STATE]);
            }
        }
    }

    public final void load(final DataInputStream in) throws IOException {
        // No lot count is stored. load relies on this view, read from the same resource, having
        // the same number of lots.
        for (int n = 0; n < this.objects.length; ++n) {
            // The saved objects replace the ones the resource put there.
            this.objects[n].removeAllElements();
            for (int i = in.readUnsignedByte(); i > 0; --i) {
                this.objects[n].addElement(new int[] {in.readShort(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte()});
            }
        }
    }

    // ---- the lot shown

    private void select(final int n) {
        this.lot = n;
        this.cols = this.lotSizes[n][0] & 0xFF;
        this.rows = this.lotSizes[n][1] & 0xFF;
        this.tiles = this.lotTiles[n];
    }

    /**
     * Shows lot n: its objects (a lifted one back where it was) and the player at the start cell
     * become sprites of the in-game screen.
     */
    private void show(final int n) {
        // Lot size and floor must be current before sprites are made on the lot.
        select(n);
        final GameScreen screen = SimsCanvas.getInstance().getListScreen();
        final Vector objects = this.objects[n];
        for (int i = 0; i < objects.size(); ++i) {
            final int[] o = (int[]) objects.elementAt(i);
            // A lifted object returns to the lot. Stored ones stay off it and get no sprite.
            if (o[STATE] == LIFTED) {
                o[STATE] = PLACED;
            }
            if (o[STATE] == PLACED) {
                // i is the object's slot in the lot's list, the same number placeItem returns.
                screen.createSpriteAt(o[KIND], o[COL], o[ROW], o[DIR], i);
            }
        }
        screen.createSpriteAt(PLAYER, this.lotSizes[n][2] & 0xFF, this.lotSizes[n][3] & 0xFF, 0, 0);
    }

    public final void setMode(final int lot) {
        show(lot);
    }

    /**
     * Shows the lot that kind leads to.
     */
    public final void setItemIndex(final int kind) {
        // getPriceOf returns the kind's lot, not a price.
        show(getPriceOf(kind));
    }

    /**
     * Shows the current lot again; animated tiles move while animated is set.
     */
    public final void setAnimated(final boolean animated) {
        this.animated = animated;
        show(this.lot);
    }

    /**
     * The lot shown, whose owner the household's locations are compared with.
     */
    public final int getPlayerTeam() {
        return this.lot;
    }

    /**
     * Releases the floor of the lot shown when the session ends.
     */
    public final void clearTiles() {
        this.tiles = null;
    }

    /**
     * Restarts the animated tiles from step n.
     */
    public final void resetTo(final int n) {
        this.clock = n;
    }

    public final int getIconId() {
        return this.lotIcons[this.lot];
    }

    /**
     * The lot kind leads to, -1 for none.
     */
    public final int getPriceOf(final int kind) {
        return this.kinds[kind][6];
    }

    /**
     * The first kind that leads to lot n, -1 for none.
     */
    public final int kindOf(final int lot) {
        for (int k = 0; k < this.kinds.length; ++k) {
            if (this.kinds[k][6] == lot) {
                return k;
            }
        }
        return -1;
    }

    // ---- view and coordinates

    public final void setViewport(final int x, final int y, final int width, final int height) {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    public final int getAreaWidth() {
        return this.width;
    }

    public final int getAreaHeight() {
        return this.height;
    }

    public final int getScrollX() {
        return this.scrollX;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    public final void setScrollX(final int x) {
        this.scrollX = x;
    }

    public final void setScrollY(final int y) {
        this.scrollY = y;
    }

    public final int getOffsetX() {
        // The integer part of the scroll lands on the viewport centre. Left 0, width 176 and
        // scroll 100.0 give 88 - 100 = -12, so board x 100 is drawn at screen x 88.
        return this.left + (this.width >> 1) - (this.scrollX >> 16);
    }

    public final int getOffsetY() {
        return this.top + (this.height >> 1) - (this.scrollY >> 16);
    }

    /**
     * The screen x, in 16.16, of board position x, y.
     */
    public final int getLeft(final int x, final int y) {
        // + binds tighter than <<, so this is (x + offset) << 16; y is not used.
        return x + getOffsetX() << 16;
    }

    /**
     * The screen y, in 16.16, of board position x, y.
     */
    public final int getTop(final int x, final int y) {
        return y + getOffsetY() << 16;
    }

    public static final int toCellX(final int x) {
        // The arithmetic shift divides by the cell size rounding down, so board x -1 is column -1,
        // outside the lot, not column 0.
        return x >> 4;
    }

    public static final int toCellY(final int y) {
        return y >> 3;
    }

    /**
     * The board x of the column's centre.
     */
    public static final int toPixelX(final int col) {
        // Column 3 spans board x 48 to 63, with its centre at 56.
        return col * CELL_W + (CELL_W >> 1);
    }

    public static final int toPixelY(final int row) {
        return row * CELL_H + (CELL_H >> 1);
    }

    /**
     * The lot's size in cells.
     */
    public final Point getGridSize() {
        return new Point(this.cols, this.rows);
    }

    /**
     * Inside the lot, no wall and no blocking object on the lot over the cell.
     */
    public final boolean isWalkable(final int col, final int row) {
        // Bounds are checked first so that row * cols + col is in range. The tile is read from the
        // lot's table, not from tiles, so this still works after clearTiles.
        if (col < 0 || row < 0 || col >= this.cols || row >= this.rows || (this.lotTiles[this.lot][row * this.cols + col] & 0x80) != 0) {
            return false;
        }
        final Vector objects = this.objects[this.lot];
        for (int i = 0; i < objects.size(); ++i) {
            final int[] o = (int[]) objects.elementAt(i);
            final short[] kind = this.kinds[o[KIND]];
            // Only placed objects whose kind has bit 1 set block. Such an object covers width
            // columns from its column and height rows from its row.
            if (o[STATE] == PLACED && (this.flags[o[KIND]] & BLOCKS) != 0 && col >= o[COL] && row >= o[ROW]
                    && col < o[COL] + (kind[8] >> 8) && row < o[ROW] + (kind[8] & 0xFF)) {
                return false;
            }
        }
        return true;
    }

    public final void paint(final Graphics g) {
        final int x0 = getOffsetX();
        final int y0 = getOffsetY();
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // The viewport clip is intersected with the caller's, which is restored at the end.
        g.clipRect(this.left, this.top, this.width, this.height);
        if (this.tiles != null) {
            if (this.animated) {
                // The clock moves once per frame painted while animated, so flagged tiles switch
                // frame every 8 frames.
                ++this.clock;
            }
            // Starts at the first row (and column) reaching into the viewport, and stops past its
            // bottom (right) edge or the lot's.
            for (int row = Math.max(0, (this.top - y0) / CELL_H); row < this.rows && y0 + row * CELL_H < this.top + this.height; ++row) {
                for (int col = Math.max(0, (this.left - x0) / CELL_W); col < this.cols && x0 + col * CELL_W < this.left + this.width; ++col) {
                    final int tile = this.tiles[row * this.cols + col];
                    // Tile 0x45 shows frame 5, or frame 6 in alternate 8-frame stretches. Walls
                    // (0x80) are drawn with their frame bits alone.
                    Sprites.drawFrame(g, this.tileSprite, (tile & 0x3F) + ((tile & 0x40) != 0 ? this.clock >> 3 & 1 : 0), x0 + col * CELL_W, y0 + row * CELL_H);
                }
            }
        }
        // sprites further down the lot are drawn later, over the ones behind them
        final Item[] sprites = SimsCanvas.getInstance().getListScreen().scrollbarWidth();
        // The order array is kept while the sprite count stays the same.
        if (this.order == null || this.order.length != sprites.length) {
            this.order = new Item[sprites.length];
        }
        final Item[] order = this.order;
        // Insertion sort by y. Sprites with equal y keep the screen's order, since only a strictly
        // greater y moves an entry down.
        for (int i = 0; i < sprites.length; ++i) {
            int j = i;
            while (j > 0 && order[j - 1].getY() > sprites[i].getY()) {
                order[j] = order[j - 1];
                --j;
            }
            order[j] = sprites[i];
        }
        for (int i = 0; i < order.length; ++i) {
            final Item sprite = order[i];
            sprite.paint(g, x0 + sprite.getX(), y0 + sprite.getY());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Joins the two sprites on screen through x, y (screen, 16.16).
     */
    public final void drawLink(final Graphics g, final Item a, final Item b, final int x, final int y) {
        Sprites.setColor(g, LINK_COLOUR);
        // a and b hold board positions, turned here into screen pixels; x and y drop their
        // fraction.
        g.drawLine(getOffsetX() + a.getX(), getOffsetY() + a.getY(), x >> 16, y >> 16);
        g.drawLine(x >> 16, y >> 16, getOffsetX() + b.getX(), getOffsetY() + b.getY());
    }

    // ---- the catalog

    public final int getSlotCount() {
        return this.kinds.length;
    }

    public final int getIcon(final int kind) {
        return this.kinds[kind][0];
    }

    public final int getNameId(final int kind) {
        return this.kinds[kind][1];
    }

    public final int getBuyPrice(final int kind) {
        return this.kinds[kind][3];
    }

    public final boolean hasPrice(final int kind) {
        // A buy price of zero or less means the kind is not for sale.
        return this.kinds[kind][3] > 0;
    }

    public final int getSellPrice(final int kind) {
        return this.kinds[kind][4];
    }

    public final int getMaxCount(final int kind) {
        return this.kinds[kind][5];
    }

    public final int getKindFlags(final int kind) {
        return this.flags[kind];
    }

    public final int getCookTime(final int kind) {
        return this.kinds[kind][7];
    }

    /**
     * Fewer of kind on the lot shown, stored ones included, than it may hold.
     */
    public final boolean isCookable(final int kind) {
        // count takes every object of the kind on the lot, whether placed, stored or lifted.
        return count(kind) < getMaxCount(kind);
    }

    /**
     * Part n of kind (a shop's goods, a dish's ingredients), 0 past the last.
     */
    public final int getRecipeEntry(final int kind, final int n) {
        return n < this.parts[kind].length ? this.parts[kind][n] : 0;
    }

    public final int getRecipeSize(final int kind) {
        return this.parts[kind].length;
    }

    public final int getEntryCount() {
        return this.entries.length;
    }

    public final int getEntryAt(final int n) {
        return this.entries[n];
    }

    /**
     * The kind an action menu row names (rows hold name text ids), -1 for none.
     */
    public final int itemActionArg(final short nameId) {
        for (int k = 0; k < this.kinds.length; ++k) {
            if (this.kinds[k][1] == nameId) {
                return k;
            }
        }
        return -1;
    }

    // ---- objects on the lot shown, keyed by kind

    private int count(final int kind) {
        int n = 0;
        final Vector objects = this.objects[this.lot];
        for (int i = 0; i < objects.size(); ++i) {
            if (((int[]) objects.elementAt(i))[KIND] == kind) {
                ++n;
            }
        }
        return n;
    }

    /**
     * How many objects of the lot shown are in state, or with value set what they sell for.
     */
    private int sum(final int state, final boolean value) {
        int n = 0;
        final Vector objects = this.objects[this.lot];
        for (int i = 0; i < objects.size(); ++i) {
            final int[] o = (int[]) objects.elementAt(i);
            if (o[STATE] == state) {
                // With value set, sell prices are summed instead of objects counted: two stored
                // objects selling for 30 and 45 give 75.
                n += value ? getSellPrice(o[KIND]) : 1;
            }
        }
        return n;
    }

    private int[] find(final int kind, final int state) {
        final Vector objects = this.objects[this.lot];
        for (int i = 0; i < objects.size(); ++i) {
            final int[] o = (int[]) objects.elementAt(i);
            // Returns the first match in list order, or null when there is none.
            if (o[KIND] == kind && o[STATE] == state) {
                return o;
            }
        }
        return null;
    }

    /**
     * Places kind with its top-left cell at board position x, y, if every cell it covers is free.
     * Returns its slot on the lot, -1 when refused.
     */
    public final int placeItem(final int kind, final int x, final int y, final int dir) {
        final int col = toCellX(x);
        final int row = toCellY(y);
        final int size = this.kinds[kind][8];
        // Every covered cell must be inside the lot and free of walls and of blocking placed
        // objects; non-blocking objects don't stop placement.
        for (int r = row; r < row + (size & 0xFF); ++r) {
            for (int c = col; c < col + (size >> 8); ++c) {
                if (!isWalkable(c, r)) {
                    return -1;
                }
            }
        }
        this.objects[this.lot].addElement(new int[] {kind, col, row, dir, PLACED});
        // New objects go last, so the slot is the list's new last index.
        return this.objects[this.lot].size() - 1;
    }

    /**
     * Takes kind up to be moved. It stands, blocks and counts where it is until setPlacedCell puts
     * it down, so a Move cancelled with Back, which tells the catalog nothing, leaves it there.
     */
    public final void markUsed(final int kind) {
        // moved stays null when no placed object of the kind is found; setPlacedCell needs a
        // markUsed call that found one.
        this.moved = find(kind, PLACED);
    }

    public final int getPendingCount() {
        return sum(LIFTED, false);
    }

    public final void setPlacedCell(final int kind, final int x, final int y, final int dir) {
        final int[] o = this.moved;
        o[COL] = toCellX(x);
        o[ROW] = toCellY(y);
        o[DIR] = dir;
    }

    public final void removeKind(final int kind) {
        // The objects after it move down one slot in the lot's list.
        this.objects[this.lot].removeElement(find(kind, PLACED));
    }

    public final void storeItem(final int kind, final int dir) {
        final int[] o = find(kind, PLACED);
        o[DIR] = dir;
        // The object stays in the list with its place, and clearAll puts it back there.
        o[STATE] = STORED;
    }

    /**
     * Objects in storage, -1 away from home (no storage there).
     */
    public final int getStorageCount() {
        // Only lot 0 has storage.
        return this.lot != HOME ? -1 : sum(STORED, false);
    }

    /**
     * What the stored objects are worth, paid to put them back.
     */
    public final int totalValue() {
        return sum(STORED, true);
    }

    /**
     * What putting the stored objects back costs, offered while the household's money covers it.
     */
    public final int getCount() {
        return totalValue();
    }

    /**
     * Puts every stored object back where it stood.
     */
    public final void clearAll() {
        final GameScreen screen = SimsCanvas.getInstance().getListScreen();
        final Vector objects = this.objects[this.lot];
        for (int i = 0; i < objects.size(); ++i) {
            final int[] o = (int[]) objects.elementAt(i);
            if (o[STATE] == STORED) {
                o[STATE] = PLACED;
                // Uses slot i, as show does, so sprites match list positions.
                screen.createSpriteAt(o[KIND], o[COL], o[ROW], o[DIR], i);
            }
        }
    }

    /**
     * Every kind of the build list is on the lot shown.
     */
    public final boolean isComplete() {
        for (int i = 0; i < this.entries.length; ++i) {
            // Any state counts, so a stored object still completes the list.
            if (count(this.entries[i]) == 0) {
                return false;
            }
        }
        return true;
    }

    // ---- recolour layers

    public final int[] getLayer(final int n) {
        return this.layers[n];
    }

    /**
     * Fills from with layer 0's colours and to with the colours of sim id's track (layers 1 on,
     * taken in turn).
     */
    public final void assignTrack(final int id, final int[] from, final int[] to) {
        // from and to must be at least as long as the layers copied into them.
        System.arraycopy(this.layers[0], 0, from, 0, this.layers[0].length);
        // Needs at least two layers. With three, ids 0, 1, 2, 3 take layers 1, 2, 1, 2.
        final int[] track = this.layers[1 + id % (this.layers.length - 1)];
        System.arraycopy(track, 0, to, 0, track.length);
    }
}
