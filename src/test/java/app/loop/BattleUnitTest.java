/*
 * Drives GameScreen's action queue end to end. boot() writes campaign, lot and object resources
 * under the classpath root. showLot builds a GameScreen over a fresh SimsCanvas and injects its
 * fields through Phone.set. Each test then queues the sleep action on a bed, runs the screen in
 * 100 ms updates, and checks the sim's state, the bed's availability and the value of need 0. An
 * action starts only after queueAction is followed by advanceQueue; shutDown deletes the three
 * files and destroys the phone.
 */
package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Stack;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.data.PathTable;
import phone.Phone;
import shell.DemoShell;

public class BattleUnitTest {
    /**
     * Action index given the 2000 ms duration and the need gain in resource 62.
     */
    private static final int SLEEP = 7;
    private static Phone phone;
    /**
     * Filled in boot() order (61, 64, 62) so shutDown can delete each file.
     */
    private static final File[] files = new File[3];
    private GameScreen screen;
    private BattleUnit sim;
    private Item bed;
    private Item otherBed;
    private Item farBed;

    @BeforeClass
    public static void boot() throws Exception {
        phone = new Phone("phone.BlankMidlet");
        // Campaign: one need, starting at 50; actions 0 to 24, 24 (standing) kept out of the queue
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[8 + 19 * 2]);
        out.writeByte(1);
        out.write(new byte[14]);
        out.writeByte(50);
        out.write(new byte[5]);
        out.writeShort(25);
        for (int i = 0; i < 25; i++) {
            out.writeShort(0);
            // The flag word is set only on action 24, the one the comment above says is kept out
            // of the queue.
            out.writeInt(i == 24 ? 0x40000 : 0);
        }
        out.write(new byte[9]);
        write(0, 61, bytes);
        // PeopleView: kind 0 the sim, kind 1 a bed blocking its cell; a 6 x 4 lot whose column 3 is
        // a wall; beds at (1, 2), (2, 3) and, behind the wall, (5, 1); the sim starts at (0, 0)
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 1, 0, 0, 2});
        for (int k = 0; k < 2; k++) {
            out.write(new byte[12]);
            out.writeInt(k == 0 ? 0x4010 : 0x2011);
            out.write(new byte[] {-1, 0, 0, 1, 1, 0});
        }
        out.write(new byte[] {0, 1, 6, 4, 0, 0, 0, 0});
        for (int i = 0; i < 24; i++) {
            // i % 6 == 3 marks column 3 in each of the four 6-cell rows, so the wall cuts the lot
            // in two from top to bottom.
            out.writeByte(i % 6 == 3 ? 0x80 : 0);
        }
        out.write(new byte[] {3, 0, 1, 1, 2, 0, 0, 1, 2, 3, 0, 0, 1, 5, 1, 0});
        write(1, 64, bytes);
        // resource 62: the bed is of type 1; sleeping (action 7) lasts 2 s and raises need 0 by 10 a second
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 2, -1, -1, 0, 1, 0, 0, 0, 8});
        for (int i = 0; i < 8; i++) {
            out.writeShort(i == SLEEP ? 2000 : 0);
            out.writeByte(i == SLEEP ? 0 : -1);
            out.writeShort(i == SLEEP ? 10 * 256 : 0);
            out.write(new byte[] {0, -1, -1, -1});
        }
        // Zero padding brings the file to the size PathTable records for resource 62.
        out.write(new byte[PathTable.sizes[62] - bytes.size()]);
        write(2, 62, bytes);
    }

    /**
     * Stores the bytes as resource's file under the classpath root and remembers it in files[n]
     * for deletion.
     */
    private static void write(int n, int resource, ByteArrayOutputStream bytes) throws Exception {
        files[n] = new File(new File(BattleUnitTest.class.getResource("/").toURI()), PathTable.resourcePaths[resource]);
        files[n].getParentFile().mkdirs();
        FileOutputStream file = new FileOutputStream(files[n]);
        file.write(bytes.toByteArray());
        file.close();
    }

    @AfterClass
    public static void shutDown() {
        for (File file : files) {
            file.delete();
        }
        phone.destroy();
    }

    /** The in-game screen as setFocused leaves it, with the lot shown. */
    @Before
    public void showLot() {
        DemoShell.sound = new shell.SoundPlayer();
        SimsCanvas.init(null);
        SimsCanvas canvas = SimsCanvas.getInstance();
        screen = new GameScreen(canvas);
        // These fields are injected here because the screen is built directly and not through
        // setFocused.
        Phone.set(canvas, "listScreen", screen);
        Phone.set(screen, "controller", canvas.getCampaign());
        Phone.set(screen, "catalog", canvas.getPeople());
        Phone.set(screen, "moveStack", new Stack<Item>());
        Phone.set(screen, "buffer", new byte[] {-1, -1, -1, -1});
        // The queue arrays and blockedSprites all have length 3; no test queues more than two
        // actions.
        Phone.set(screen, "queueKinds", new int[3]);
        Phone.set(screen, "blockedSprites", new Item[3]);
        Phone.set(screen, "queueArgs", new int[3]);
        Phone.set(screen, "queueFlags", new int[3]);
        canvas.getPeople().setMode(0);
        // The items come back in lot-data order: index 0 is the bed at (1, 2), index 1 the bed at
        // (2, 3), and index 2 the bed behind the wall.
        Item[] sprites = screen.scrollbarWidth();
        bed = sprites[0];
        otherBed = sprites[1];
        farBed = sprites[2];
        sim = screen.getPlayerSprite();
    }

    private void queue(Item target) {
        // queueAction only records the action, and advanceQueue starts it, sending the sim
        // walking.
        Phone.call(screen, "queueAction", SLEEP, target, 0, 0);
        Phone.call(screen, "advanceQueue");
    }

    private void tick(int ms) {
        // Runs whole 100 ms updates, rounding up: 150 gives two calls, at t = 0 and t = 100.
        for (int t = 0; t < ms; t += 100) {
            Phone.call(screen, "setAllSpriteFlags", 100);
        }
    }

    @Test
    public void aSimWalksToAnObjectAndUsesItAndItsNeedRisesMeanwhile() {
        Campaign model = screen.getController();
        queue(bed);
        assertTrue(sim.isMoving());
        // The bed is reserved as soon as the action starts, before the sim arrives.
        assertFalse(bed.isAvailable());
        tick(1000);
        assertTrue(sim.isBusy());
        // The bed blocks its own cell, so the sim uses it from a cell one step away, at a
        // Manhattan distance of 1.
        assertEquals(1, Math.abs(sim.getCol() - 1) + Math.abs(sim.getRow() - 2));
        tick(2000);
        assertTrue(sim.isIdle());
        assertTrue(bed.isAvailable());
        // 50 + 2 s × 10 a second = 70, which getStatValue returns shifted left by 16.
        assertEquals(70 << 16, model.getStatValue(0));
    }

    @Test
    public void anActionOnAnObjectNoPathReachesIsRefused() {
        // The column 3 wall spans all four rows, so no path reaches (5, 1) and the action is
        // dropped without being queued.
        queue(farBed);
        assertTrue(sim.isIdle());
        assertTrue(farBed.isAvailable());
        assertEquals(0, Phone.get(screen, "queueSize"));
        assertEquals(50 << 16, screen.getController().getStatValue(0));
    }

    @Test
    public void cancellingAQueuedActionRemovesItAndCancellingTheRunningOneStopsTheSim() {
        queue(bed);
        queue(otherBed);
        assertEquals(2, Phone.get(screen, "queueSize"));
        // Cancelling an entry that is queued but not running removes it and clears its
        // blockedSprites slot, leaving the running action alone.
        Phone.call(screen, "cancelQueued", otherBed);
        assertEquals(1, Phone.get(screen, "queueSize"));
        assertNull(((Item[]) Phone.get(screen, "blockedSprites"))[1]);
        assertSame(bed, sim.getCurrentTarget());
        Phone.call(screen, "cancelQueued", bed);
        // Cancelling the running action takes effect with the next advanceQueue, which leaves the
        // sim idle and frees the bed.
        Phone.call(screen, "advanceQueue");
        assertTrue(sim.isIdle());
        assertTrue(bed.isAvailable());
        assertEquals(0, Phone.get(screen, "queueSize"));
    }
}
