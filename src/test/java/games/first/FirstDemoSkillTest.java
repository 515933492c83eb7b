package games.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import phone.Phone;

/**
 * The first demo's skill games, started from their objects in the house (the household's sim
 * walks there, does the object's action, and the action starts the game), played to success and
 * to failure; the result and celebration screens; and its sound, on and off.
 */
public class FirstDemoSkillTest extends FirstDemo {
    private static final int COOK = 0, FISH = 1, REPAIR = 2, CLEAN = 3;
    private static final int STOVE = 2, POND = 3, RADIO = 4, SINK = 5;

    /** From the main menu: options (sound switched on if asked, hints off), back, New game, the house. */
    private void enterHouse(boolean sound) {
        play();
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue("options", Phone.waitFor(3000, () -> menu() == 6));
        if (sound) key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.SOFT_RIGHT);
        assertTrue("main menu", Phone.waitFor(3000, () -> menu() == 5 && num(menuScreen(), "selected") == 0));
        key(Phone.FIRE);
        assertTrue("house", Phone.waitFor(60000, () -> Phone.get(canvas(), "current") == house()
                && num(house(), "state") == 5 && num(house(), "lastKey") == 2));
    }

    private Object object(int kind) {
        for (Object o : (Vector<?>) Phone.get(house(), "moveStack")) {
            if (num(o, "kind") == kind) return o;
        }
        throw new AssertionError("no kind " + kind);
    }

    private Object household() {
        return Phone.get(house(), "controller");
    }

    private int skill(int n) {
        return ((int[]) Phone.get(household(), "skills"))[n];
    }

    private int state() {
        return num(house(), "state");
    }

    private long deadline;

    /** The sim is sent to the object's action; when done, the action starts the game, here played. */
    private void start(int action, Object target, int mode) {
        assertTrue(Phone.waitFor(3000, () -> state() == 5));
        Phone.call(house(), "queueAction", action, target, 0, 0);
        assertTrue("game " + mode, Phone.waitFor(30000, () -> state() == 16 && num(house(), "mode") == mode
                && num(house(), "pageMode") == 1));
        assertTrue("its object", Phone.get(house(), "bestTarget") == target);
        deadline = System.currentTimeMillis() + 30000;
    }

    /** The game ends with a message (state 9), which FIRE closes. */
    private void ended() {
        assertTrue("ended", Phone.waitFor(20000, () -> state() == 9));
        key(Phone.FIRE);
    }

    /** The game is in play (within the time a test gives it). */
    private boolean playing() {
        return state() == 16 && num(house(), "pageMode") == 1 && System.currentTimeMillis() < deadline;
    }

    /** Holds the one of the two keys that moves the value at toward goal; within slack of it, neither. */
    private void steer(int at, int goal, int slack, int less, int more) {
        if (goal > at + slack) {
            phone.release(less);
            phone.hold(more);
        } else if (goal < at - slack) {
            phone.release(more);
            phone.hold(less);
        } else {
            phone.release(less);
            phone.release(more);
        }
        Phone.sleep(20);
    }

    @Test
    public void cookingOverflowsWhenLeftAndIsWonByKeepingItsPotsDown() {
        enterHouse(false);
        Object stove = object(STOVE);
        start(COOK, stove, 0);
        // left alone, a pot boils over
        ended();
        assertEquals(0, skill(0));
        start(COOK, stove, 0);
        Phone.set(house(), "frameCount", num(house(), "progressMax") - 2500);
        while (playing()) {
            int[] heat = (int[]) Phone.get(house(), "lifeTimers");
            int hot = 0;
            for (int i = 1; i < num(house(), "cardCount"); i++) {
                if (heat[i] > heat[hot]) hot = i;
            }
            if (heat[hot] > 60 << 16) {
                while (playing() && num(house(), "delayCount") < hot) key(Phone.RIGHT);
                while (playing() && num(house(), "delayCount") > hot) key(Phone.LEFT);
                key(Phone.FIRE);
            }
            Phone.sleep(50);
        }
        assertTrue("ended", Phone.waitFor(20000, () -> state() == 9));
        assertTrue("cooking raised", skill(0) > 0);
        // a meal was made: the goal's points, and its celebration comes next
        assertEquals(10, num(household(), "score"));
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(3000, () -> state() == 19));
    }

    @Test
    public void fishingIsLostWhenTheLineDriftsAndACatchAddsAFish() {
        enterHouse(false);
        Object pond = object(POND);
        start(FISH, pond, 1);
        // the line held away from the fish loses it
        while (playing()) {
            int fish = num(house(), "altProgress");
            steer(num(house(), "anchorPos"), fish < 65536 ? 131072 : 0, 0, Phone.LEFT, Phone.RIGHT);
        }
        steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
        ended();
        assertEquals(0, skill(2));
        start(FISH, pond, 1);
        // the line kept on the fish until it is nearly landed, then FIRE
        Phone.set(house(), "frameIndex", 50000);
        while (playing() && num(house(), "frameIndex") < 65536) {
            int line = num(house(), "anchorPos");
            int fish = num(house(), "altProgress");
            if (num(house(), "frameIndex") >= 58982 && Math.abs(fish - line) < 13000) {
                phone.press(Phone.FIRE);
            }
            steer(line, fish, 6000, Phone.LEFT, Phone.RIGHT);
        }
        steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
        ended();
        assertTrue("fishing raised", skill(2) > 0);
        assertEquals("a fish in stock", 1, ((short[]) Phone.get(household(), "counts"))[30]);
    }

    @Test
    public void aRepairIsWonBySendingACounterSparkAndLostWhenOneGetsThrough() {
        enterHouse(false);
        Object radio = object(RADIO);
        Phone.call(radio, "activate");
        start(REPAIR, radio, 2);
        // one spark only; it runs along a path, and the cursor sends sparks back on that path while it is there
        assertTrue(Phone.waitFor(3000, () -> num(house(), "frameCount") == 1));
        Phone.set(house(), "spawnsLeft", 0);
        int path = -1;
        for (int i = 1; i < 24; i++) {
            int[] spark = ((int[][]) Phone.get(house(), "cardPositions"))[i];
            if (spark[2] != -1) path = spark[2] & 0xffff;
        }
        int row = Arrays.binarySearch((byte[]) Phone.get(house(), "lookupBytes"), (byte) path);
        int band = 131072 / num(house(), "frameCount2");
        while (playing()) {
            int at = num(house(), "scaleFactor");
            steer(at, row * band + band / 2, at / band == row ? band : band / 4, Phone.UP, Phone.DOWN);
            if (at / band == row && num(house(), "scaleFactor") / band == row) key(Phone.FIRE);
        }
        steer(0, 0, 0, Phone.UP, Phone.DOWN);
        ended();
        assertTrue("repair raised", skill(3) > 0);
        assertFalse("mended", (Boolean) Phone.call(radio, "hasMode", 256));
        // a spark that gets through ends the game: the result screen, then the main menu
        start(REPAIR, radio, 2);
        assertTrue(Phone.waitFor(20000, () -> state() == 19 && num(house(), "actionIndex") == 0
                && num(house(), "phase2") == 3));
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.get(canvas(), "current") == menuScreen() && menu() == 5));
    }

    @Test
    public void cleaningRunsOutOfTimeOrIsWonByScrubbingEverySpot() {
        enterHouse(false);
        Object sink = object(SINK);
        Phone.call(sink, "startAnim");
        start(CLEAN, sink, 3);
        Phone.set(house(), "frameCount", num(house(), "progressMax") - 500);
        ended();
        assertEquals(0, skill(1));
        start(CLEAN, sink, 3);
        // one spot left, one scrub from clean: the sponge is steered onto it and FIRE scrubs while it is there
        int[][] spots = (int[][]) Phone.get(house(), "cardPositions");
        for (int i = 3; i < 7; i++) spots[i][2] = -1;
        spots[2][2] = 7;
        while (playing()) {
            if (num(house(), "focusIndex") == 2) {
                steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
                steer(0, 0, 0, Phone.UP, Phone.DOWN);
                if (num(house(), "focusIndex") == 2) key(Phone.FIRE);
                continue;
            }
            int x = (num(house(), "panX") + num(house(), "endX") >> 3) * 80 >> 16;
            int y = (num(house(), "panY") + num(house(), "endY") >> 3) * 80 >> 16;
            if (Math.abs(spots[2][0] - x) > 5) {
                steer(x, spots[2][0], 5, Phone.LEFT, Phone.RIGHT);
            } else {
                steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
                steer(y, spots[2][1], 5, Phone.UP, Phone.DOWN);
            }
        }
        steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
        steer(0, 0, 0, Phone.UP, Phone.DOWN);
        ended();
        assertTrue("cleaning raised", skill(1) > 0);
        assertFalse("cleaned", (Boolean) Phone.call(sink, "hasMode", 512));
    }

    /** Two screens of state 19 some frames apart differ: its waves move. */
    private void celebrated(int action) {
        assertTrue("celebration " + action, Phone.waitFor(20000, () -> state() == 19
                && num(house(), "actionIndex") == action && num(house(), "phase2") == 3));
        int[] before = screen();
        int time = num(house(), "tickOffset");
        Phone.sleep(300);
        assertTrue(num(house(), "tickOffset") > time);
        assertFalse("the waves moved", Arrays.equals(before, screen()));
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> state() == 5));
    }

    @Test
    public void aMasteredSkillAndAReachedGoalAreCelebratedWithMovingWaves() {
        enterHouse(false);
        ((int[]) Phone.get(household(), "skills"))[0] = (5 << 16) - 1;
        start(COOK, object(STOVE), 0);
        Phone.set(house(), "frameCount", num(house(), "progressMax") - 300);
        celebrated(4);
        assertEquals(5, skill(0) >> 16);
        celebrated(8);
    }

    /** The sound player's track: -1 none (or a sound that did not start). */
    private int track() {
        return num(Phone.call(canvas(), "getSoundPlayer"), "currentIndex");
    }

    /** Its track ended (a short sound here plays on for ever: the phone has no synthesizer). */
    private void trackEnds(boolean on) {
        if (on) Phone.call(Phone.get(Phone.call(canvas(), "getSoundPlayer"), "player"), "stop");
    }

    @Test
    public void clicksMusicAndAmbiencePlayWithSoundOnAndNoneWithItOff() {
        for (boolean on : new boolean[] {true, false}) {
            if (!on) phone.destroy();
            enterHouse(on);
            // the house's music (sound 11)
            Phone.sleep(300);
            assertEquals("music", on ? 11 : -1, track());
            trackEnds(on);
            // a soft key clicks (sound 3) and opens the options; its row 328 goes to town
            key(Phone.SOFT_LEFT);
            assertEquals("click", on ? 3 : -1, track());
            short[] rows = (short[]) Phone.get(house(), "optionFlags");
            for (int i = 5; rows[i] != 328; i++) key(Phone.DOWN);
            key(Phone.FIRE);
            assertTrue(Phone.waitFor(60000, () -> num(house(), "phase") == 2 && state() == 5 && num(house(), "lastKey") == 2));
            Phone.sleep(300);
            assertEquals("music again", on ? 11 : -1, track());
            trackEnds(on);
            // the town's sounds, one of 12 to 15 every 3 s
            int[] time = {0};
            assertTrue(Phone.waitFor(10000, () -> {
                int t = num(house(), "soundTimer");
                boolean played = t < time[0];
                time[0] = t;
                return played;
            }));
            Phone.sleep(100);
            assertTrue("ambience " + track(), on ? track() >= 12 && track() <= 15 : track() == -1);
            if (!on) assertEquals(null, Phone.get(Phone.call(canvas(), "getSoundPlayer"), "player"));
        }
    }
}
