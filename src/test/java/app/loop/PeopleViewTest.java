/*
 * Tests PeopleView's placement rules and its screen/cell coordinate conversion against a lot
 * resource 64 written before the class and deleted after. The first test places a two-cell table
 * on a 4 × 4 lot next to a wall cell and then removes it. The second scrolls the view and converts
 * a cell to screen pixels and back. Scroll values are passed shifted left by 16, and getLeft and
 * getTop are read back the same way.
 */
package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.data.PathTable;

public class PeopleViewTest {
    private static File data;
    private PeopleView view;

    @BeforeClass
    public static void writeLot() throws Exception {
        // Written under the classpath root at resource 64's path so PeopleView loads it from
        // there.
        data = new File(new File(PeopleViewTest.class.getResource("/").toURI()), PathTable.resourcePaths[64]);
        data.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(data));
        out.writeShort(0);
        out.writeByte(2);
        out.writeByte(1);
        out.writeInt(0xFF0000);
        out.writeInt(0x0000FF);
        // kind 0 the player; kind 1 a table two cells wide that blocks them, bought for 100
        out.writeShort(2);
        for (int k = 0; k < 2; k++) {
            for (int v : new int[] {0, 0, 0, k * 100, k * 60, 1}) {
                out.writeShort(v);
            }
            out.writeInt(k == 0 ? 0x4000 : 8192 | 1);
            out.writeByte(-1);
            out.writeShort(0);
            out.writeByte(k + 1);
            out.writeByte(1);
            out.writeByte(0);
        }
        out.writeByte(1);
        out.writeShort(1);
        // one lot of 4 x 4 cells, a wall at column 3 of row 0
        out.writeByte(1);
        out.write(new byte[] {4, 4, 0, 3});
        out.writeShort(0);
        byte[] tiles = new byte[16];
        // Row-major 4-wide grid: index 3 is row 0, column 3, the wall of the comment above.
        tiles[3] = (byte) 0x80;
        out.write(tiles);
        out.writeByte(0);
        out.close();
    }

    @AfterClass
    public static void removeLot() {
        data.delete();
    }

    @Test
    public void anObjectBlocksTheFreeCellsItIsPlacedOnUntilSold() {
        view = new PeopleView();
        // 0 means success; a table placed at (0, 1) covers (0, 1) and (1, 1), leaving (2, 1) free.
        assertEquals(0, view.placeItem(1, PeopleView.toPixelX(0), PeopleView.toPixelY(1), 0));
        assertFalse(view.isWalkable(0, 1));
        assertFalse(view.isWalkable(1, 1));
        assertTrue(view.isWalkable(2, 1));
        // refused on a cell the table covers, and where its second cell would be the wall
        assertEquals(-1, view.placeItem(1, PeopleView.toPixelX(1), PeopleView.toPixelY(1), 0));
        assertEquals(-1, view.placeItem(1, PeopleView.toPixelX(2), PeopleView.toPixelY(0), 0));
        // isCookable(1) reports false while an item of kind 1 stands and true once removeKind has
        // cleared it and freed its cells.
        assertFalse(view.isCookable(1));
        view.removeKind(1);
        assertTrue(view.isWalkable(0, 1));
        assertTrue(view.isCookable(1));
    }

    @Test
    public void screenAndCellCoordinatesConvertBothWaysUnderScrolling() {
        view = new PeopleView();
        // The viewport is 240 × 270 starting at y = 15, so its centre is at (120, 15 + 135).
        view.setViewport(0, 15, 240, 270);
        view.setScrollX(300 << 16);
        view.setScrollY(200 << 16);
        int x = view.getLeft(PeopleView.toPixelX(20), PeopleView.toPixelY(30)) >> 16;
        int y = view.getTop(PeopleView.toPixelX(20), PeopleView.toPixelY(30)) >> 16;
        // Cells are 16 × 8 pixels, so cell (20, 30) is centred at (328, 244); subtracting the
        // scroll and adding the viewport centre gives x = 148 and y = 194.
        assertEquals(20 * 16 + 8 - 300 + 120, x);
        assertEquals(30 * 8 + 4 - 200 + 15 + 135, y);
        // Subtracting the view offset turns screen pixels back into lot pixels, which toCellX and
        // toCellY map back to the original cell.
        assertEquals(20, PeopleView.toCellX(x - view.getOffsetX()));
        assertEquals(30, PeopleView.toCellY(y - view.getOffsetY()));
        // the view's centre shows the scrolled-to cell
        assertEquals(300 / 16, PeopleView.toCellX(120 - view.getOffsetX()));
        assertEquals(200 / 8, PeopleView.toCellY(15 + 135 - view.getOffsetY()));
    }
}
