/*
 * Shows a Piece inside a 55 by 55 panel, either as four BlockSprite segments or, in modes 0 to 2,
 * as up to four marker sprites spaced by tables from the decoder. setMover picks the style, fills
 * the slot grid or calls layoutSegments, and the mover must be set before updatePosition or
 * layoutSegments do anything. updatePosition follows the piece's column and row. Mode 4 adds label
 * sprites drawn over cells while the piece is hidden and can fall. onUpdate detaches and drops
 * every child, so the panel cannot be reused after it.
 */
package game.board;

import app.engine.AnimatedSprite;
import app.engine.Container;
import app.engine.FrameRenderer;
import app.engine.IntBuffer;
import app.engine.KeyHandler;
import app.engine.LayoutBox;
import app.engine.ObjectDecoder;
import app.engine.Sequencer;

public final class MenuPanel extends Container {
    public Piece mover;
    public Sequencer listener;
    /**
     * Selects the drawing style: 0 to 2 use markers, -1 uses segments with the markers hidden, 4
     * to 7 use the extended layout, 4 adds labels, and 5 also detaches the listener on update.
     */
    private int mode;
    private BlockSprite[] segments;
    private AnimatedSprite[] labels;
    private FrameRenderer[] icons;
    private IntBuffer frameA;
    private IntBuffer frameB;
    private IntBuffer frameC;
    private AnimatedSprite[] markers;
    /**
     * A 4 by 2 grid indexed by cell x+1 and y+1 that holds the segment index, with -1 for an empty
     * slot.
     */
    private int[][] slots;
    private int baseX;
    private int baseY;
    /**
     * The top-left corner of the segments' bounding box, set by layoutSegments in modes 4, 6 and 7
     * and added back in updatePosition.
     */
    private short offsetX2;
    private short offsetY2;
    public MenuPanel(ObjectDecoder loader) { this(loader, 3); }

    public MenuPanel(ObjectDecoder loader, int mode) { this(loader, mode, null); }

    public MenuPanel(ObjectDecoder loader, int mode, Sequencer listener) {
        this.segments = new BlockSprite[4];
        this.labels = new AnimatedSprite[4];
        this.icons = new FrameRenderer[7];
        this.markers = new AnimatedSprite[4];
        this.slots = new int[4][2];
        this.mode = mode;
        this.listener = listener;
        if (listener != null) {
            listener.addChild(this);
        }
        for (int i = 0; i < 4; ++i) {
            this.segments[i] = new BlockSprite(loader);
            this.segments[i].setParent(this);
        }
        // Mode 4 loads seven frame sets from decoder keys 10 to 16, and the labels start on set 0.
        if (this.mode == 4) {
            for (int i = 0; i < 7; ++i) {
                this.icons[i] = (FrameRenderer) loader.getValue(10 + i);
            }
            for (int i = 0; i < 4; ++i) {
                (this.labels[i] = new AnimatedSprite()).setFrames(this.icons[0]);
                this.labels[i].setParent(this);
            }
        } else {
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = null;
            }
        }
        // Modes below 3, including -1, load the three spacing tables (keys 18 to 20) and the
        // marker frames (key 17). Mode -1 hides the markers, and the other modes hide the
        // segments.
        if (this.mode < 3) {
            this.frameA = (IntBuffer) loader.getValue(18);
            this.frameB = (IntBuffer) loader.getValue(19);
            this.frameC = (IntBuffer) loader.getValue(20);
            final FrameRenderer sprites = (FrameRenderer) loader.getValue(17);
            for (int i = 0; i < 4; ++i) {
                (this.markers[i] = new AnimatedSprite()).setFrames(sprites);
                this.markers[i].setParent(this);
                if (this.mode == -1) {
                    this.markers[i].updateVisible(false);
                } else {
                    this.segments[i].updateVisible(false);
                }
            }
            this.clearSlots();
        }
        // In mode 4 the height adds one label height, so labels fit above the cells.
        this.setSize((short)55, (this.mode == 4) ? ((short)(55 + this.labels[0].height)) : 55);
        this.updateVisible(false);
    }

    public final void attachMover(final Piece mover, final boolean b) { this.setMover(mover, b, -2); }

    @Override
    public final void onEvent(final int n, final int n2) {
        // Once the sequencer passes position 800, it is removed from the timeline and the panel
        // hides.
        if (this.listener.position >= 800) {
            KeyHandler.getTimeline().removeChild(this.listener);
            this.updateVisible(false);
        }
    }

    public final void updatePosition() {
        if (this.mover == null) {
            return;
        }
        // Column 5 with 10-wide segments gives x = 30. The row is shifted up by 22 rows, and by
        // one label height in mode 4.
        short n = (short)((this.mover.column - 2) * this.segments[0].width);
        short n2 = (short)((this.mover.row - 2 - 20) * this.segments[0].height - ((this.mode == 4) ? this.labels[0].height : 0));
        if (this.usesExtendedLayout()) {
            n += 6;
            n2 += 6;
        }
        if (this.mode == 4) {
            // Labels appear only while the piece is hidden and can still fall. A cell whose nibble
            // has bit 0x8 set gets no label, and the frame alternates with the row's parity.
            if (this.mover.hidden && this.mover.canFall()) {
                final byte sprite = this.mover.getSprite();
                for (int i = 0; i < 4; ++i) {
                    if ((this.mover.getNibble(i, this.mover.rotation) & 0x8) == 0x0) {
                        this.labels[i].setFrame(this.mover.row & 0x1);
                        this.labels[i].setPosition((short)((this.mover.getCellX(i) + 2) * this.segments[0].width - this.offsetX2), (short)((this.mover.getCellY(i) + 2) * this.segments[0].height - this.offsetY2));
                        this.labels[i].updateVisible(true);
                        this.labels[i].setFrames(this.icons[sprite]);
                    } else {
                        this.labels[i].updateVisible(false);
                    }
                }
            } else {
                for (int j = 0; j < 4; ++j) {
                    this.labels[j].updateVisible(false);
                }
            }
        }
        n += this.offsetX2;
        n2 += this.offsetY2;
        // Repositions only on change, to avoid needless moves.
        if (this.posX != n || this.posY != n2) {
            this.setPosition(n, n2);
        }
    }

    /**
     * Places each segment by its cell offset and the piece's rotation nibble, and tracks the
     * minimum and maximum positions, starting from 55 and 0.
     */
    public final void layoutSegments() {
        if (this.mover == null) {
            return;
        }
        short n = 55;
        short n2 = (short)(55 + ((this.mode == 4) ? this.labels[0].height : 0));
        short n3 = 0;
        short n4 = 0;
        for (int i = 0; i < 4; ++i) {
            this.segments[i].rotation = this.mover.getNibble(i, this.mover.rotation);
            short posX;
            short n5;
            if (this.usesExtendedLayout()) {
                final short n6 = (short)((this.mover.getCellX(i) + 2) * this.segments[0].width);
                final int n7 = (this.mode == 4) ? this.labels[0].height : 0;
                final int n8 = (this.mover.getCellY(i) + 2) * this.segments[0].height;
                posX = n6;
                n5 = (short)(n7 + n8);
            } else {
                // Outside the extended layout, pieces with index 0 or 3 shift 5 left, and every
                // index except 0 shifts 6 down.
                final short n9 = (short)((this.mover.getCellX(i) + 2) * this.segments[0].width + ((this.mover.getIndex() == 0 || this.mover.getIndex() == 3) ? -5 : 0));
                final int n10 = (this.mover.getCellY(i) + 2) * this.segments[0].height;
                final short n11 = (short)((this.mover.getIndex() == 0) ? 0 : 6);
                posX = n9;
                n5 = (short)(n10 + n11);
            }
            this.segments[i].setPosition(posX, n5);
            if (posX < n || n == -1) {
                n = posX;
            }
            if (n5 < n2 || n2 == -1) {
                n2 = n5;
            }
            if (posX > n3 || n3 == -1) {
                n3 = posX;
            }
            if (n5 > n4 || n4 == -1) {
                n4 = n5;
            }
        }
        // Modes 4, 6 and 7 crop to the bounding box. If x spans 10 to 30 with 10-wide segments,
        // the segments shift left by 10 and the width becomes 30.
        if (this.mode == 4 || this.mode == 7 || this.mode == 6) {
            if (this.mode == 4) {
                n2 -= (short)this.labels[0].height;
            }
            this.offsetX2 = n;
            this.offsetY2 = n2;
            for (int j = 0; j < 4; ++j) {
                this.segments[j].setPosition((short)(this.segments[j].posX - n), (short)(this.segments[j].posY - n2));
            }
            this.setSize((short)(n3 - n + this.segments[0].width), (short)(n4 - n2 + this.segments[0].height));
        }
    }

    /**
     * The panel is visible exactly when mover is non-null. A mode of 0 to 2 switches to the marker
     * layout. Any other mode keeps segments, and -1 also switches from markers to segments.
     */
    public final void setMover(final Piece mover, final boolean b, final int mode) {
        this.updateVisible(mover != null);
        this.mover = mover;
        if (mover == null) {
            return;
        }
        if (mode >= 0 && mode <= 2) {
            this.mode = mode;
            this.clearSlots();
            for (int i = 0; i < 4; ++i) {
                // Assumes cell x is within -1 to 2 and cell y within -1 to 0, since these index
                // the 4 by 2 grid.
                this.slots[this.mover.getCellX(i) + 1][this.mover.getCellY(i) + 1] = i;
            }
            int n = 2;
            int n2 = 0;
            if (this.mover.getIndex() == 0) {
                --n;
                --n2;
            }
            int n3 = 0;
            if (this.mover.getIndex() == 3) {
                --n3;
            }
            int n4 = 0;
            // n4 counts the grid columns that hold any cell, and every segment is hidden because
            // markers replace them.
            for (int j = 3; j >= 0; --j) {
                if (this.slots[j][0] != -1 || this.slots[j][1] != -1) {
                    ++n4;
                }
                this.segments[j].updateVisible(false);
            }
            this.markers[0].setFrame((this.mode << 3) + this.mover.getSprite());
            // Centres n4 markers that overlap by frameA[mode]. With width 12, overlap 2 and three
            // columns, baseX is (55-(36-4))/2 = 11.
            this.baseX = (55 - (n4 * this.markers[0].width - (n4 - 1) * this.frameA.data[this.mode])) / 2;
            this.baseY = (55 - this.markers[0].height - (n4 - 1) * this.frameB.data[this.mode] - (n - 1) * (this.markers[0].height - (this.frameC.data[this.mode]))) / 2;
            int n5 = 0;
            // Scans columns right to left and rows bottom to top, handing out markers in order.
            // Each column steps down by frameB[mode] for every column it sits left of column 3.
            for (int k = 3; k >= 0; --k) {
                for (int l = 1; l >= 0; --l) {
                    if (this.slots[k][l] != -1) {
                        this.markers[n5].updateVisible(true);
                        this.markers[n5].setFrame((this.mode << 3) + this.mover.getSprite());
                        this.markers[n5].setPosition((short)(this.baseX + (k + n3) * (this.markers[0].width - this.frameA.data[this.mode])), (short)(this.baseY + ((l + n2) * (this.markers[0].height - this.frameC.data[this.mode]) + (3 - k) * this.frameB.data[this.mode])));
                        ++n5;
                    }
                }
            }
            return;
        }
        for (int k = 0; k < 4; ++k) {
            // Flag b draws all segments with drawer 8 instead of the piece sprite.
            this.segments[k].selectDrawer(b ? 8 : this.mover.getSprite());
            if (mode == -1) {
                this.mode = mode;
                this.markers[k].updateVisible(false);
                this.segments[k].updateVisible(true);
            }
        }
        this.layoutSegments();
    }

    @Override
    public final void onUpdate() {
        if (this.mode == 5 && this.listener != null) {
            this.listener.removeChild(this);
            KeyHandler.getTimeline().removeChild(this.listener);
        }
        for (int i = 0; i < 4; ++i) {
            this.segments[i].setParent(null);
            this.segments[i] = null;
        }
        if (this.mode == 4) {
            for (int j = 0; j < 4; ++j) {
                this.labels[j].setParent(null);
                this.labels[j] = null;
            }
        }
        if (this.mode < 3) {
            for (int k = 0; k < 4; ++k) {
                this.markers[k].setParent(null);
                this.markers[k] = null;
            }
        }
    }

    @Override
    public final void onAction(final int n, final boolean b, final LayoutBox layoutBox) {
        // With the flag set, the drawing uses the piece sprite when the box has its flag and
        // sprite 7 otherwise. Without the flag, the box is deactivated.
        switch (n) {
            case 200: {
                if (b) {
                    final boolean hasFlag = layoutBox.hasFlag();
                    if (this.mover != null) {
                        final byte n2 = hasFlag ? this.mover.getSprite() : 7;
                        for (int i = 0; i < 4; ++i) {
                            if (this.mode >= 0 && this.mode <= 2) {
                                this.markers[i].setFrame((this.mode << 3) + n2);
                            } else {
                                this.segments[i].selectDrawer(n2);
                            }
                        }
                        this.repaintArea();
                        return;
                    }
                    return;
                }
                else {
                    layoutBox.setActive(false);
                    return;
                }
            }
            // When set, the mover is reapplied with the mode taken from the box's left value.
            // Otherwise the current mode is written into bounds[4].
            case 203: {
                if (b) {
                    this.setMover(this.mover, false, layoutBox.getLeft());
                    return;
                }
                layoutBox.bounds[4] = this.mode;
                return;
            }
            default: {
                super.onAction(n, b, layoutBox);
            }
        }
    }

    private boolean usesExtendedLayout() { return this.mode == 4 || this.mode == 5 || this.mode == 7 || this.mode == 6; }

    private void clearSlots() { for (int i = 0; i < 4; ++i) for (int j = 0; j < 2; ++j) this.slots[i][j] = -1; }
}
