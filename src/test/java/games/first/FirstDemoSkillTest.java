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
 * walks there, does the object's action, and the action starts the game), played with keys that
 * follow the game's state to success and to failure; the result and celebration screens; and its
 * sound, on and off.
 */
public class FirstDemoSkillTest extends FirstDemo {
    /**
     * Action indices for queueAction and the mode each game reports; skill indices differ: cooking
     * 0, cleaning 1, fishing 2, repair 3.
     */
    private static final int COOK = 0, FISH = 1, REPAIR = 2, CLEAN = 3;
    /**
     * Values of the "kind" field that object() looks for in the house's moveStack.
     */
    private static final int STOVE = 2, POND = 3, RADIO = 4, SINK = 5;

    /** From the main menu: options (sound switched on if asked, hints off), back, New game, the house. */
    private void enterHouse(boolean sound) {
        play();
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertTrue("options", Phone.waitFor(3000, () -> menu() == 6));
        // FIRE on the first options row switches sound on; without it sound stays as the launcher
        // left it.
        if (sound) key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.SOFT_RIGHT);
        // Back resets the main menu's focus to its first row, so the FIRE below opens New game.
        assertTrue("main menu", Phone.waitFor(3000, () -> menu() == 5 && num(menuScreen(), "selected") == 0));
        key(Phone.FIRE);
        assertTrue("house", Phone.waitFor(60000, () -> Phone.get(canvas(), "current") == house()
                && num(house(), "state") == 5 && num(house(), "lastKey") == 2));
    }

    private Object object(int kind) {
        // The first sprite of that kind is returned, and the test fails if there is none.
        for (Object o : (Vector<?>) Phone.get(house(), "moveStack")) {
            if (num(o, "kind") == kind) return o;
        }
        throw new AssertionError("no kind " + kind);
    }

    private Object household() {
        return Phone.get(house(), "controller");
    }

    private int skill(int n) {
        // The raw value is 16.16 fixed point: the level is skill(n) >> 16.
        return ((int[]) Phone.get(household(), "skills"))[n];
    }

    private int state() {
        return num(house(), "state");
    }

    private long deadline;

    /** The sim is sent to the object's action; when done, the action starts the game, here played. */
    private void start(int action, Object target, int mode) {
        // Actions are queued only once the house is idle in state 5.
        assertTrue(Phone.waitFor(3000, () -> state() == 5));
        Phone.call(house(), "queueAction", action, target, 0, 0);
        // The 30 s cover the sim's walk to the object before the game opens.
        assertTrue("game " + mode, Phone.waitFor(30000, () -> state() == 16 && num(house(), "mode") == mode
                && num(house(), "pageMode") == 1));
        assertTrue("its object", Phone.get(house(), "bestTarget") == target);
        // Every game gets three minutes; playing() fails once they are past.
        deadline = System.currentTimeMillis() + 180000;
    }

    /** The game ends, as its state comes to, with a message (state 9), which FIRE closes. */
    private void ended() {
        while (playing()) Phone.sleep(50);
        // Play has stopped, but the end message can come some frames later.
        assertTrue("ended", Phone.waitFor(20000, () -> state() == 9));
        key(Phone.FIRE);
    }

    /** The game is in play; a game still in play after minutes has hung. */
    private boolean playing() {
        // Checked on every poll, so a game that never ends fails instead of looping forever.
        assertTrue("the game hung", System.currentTimeMillis() < deadline);
        return state() == 16 && num(house(), "pageMode") == 1;
    }

    /** Holds the one of the two keys that moves the value at toward goal; within slack of it, neither. */
    private void steer(int at, int goal, int slack, int less, int more) {
        // With slack 0 only an exact match releases both keys; steer(0, 0, 0, ...) is used to let
        // go of a pair.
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
        // Paces each loop so the game runs frames between key changes.
        Phone.sleep(20);
    }

    /** Cooks till the time is up: the hottest pot above half is selected (LEFT, RIGHT) and FIRE cools it. */
    private void cook() {
        while (playing()) {
            int[] heat = (int[]) Phone.get(house(), "lifeTimers");
            int hot = 0;
            // Ties keep the lowest index, since only a strictly hotter pot replaces hot.
            for (int i = 1; i < num(house(), "cardCount"); i++) {
                if (heat[i] > heat[hot]) hot = i;
            }
            int at = num(house(), "delayCount");
            // Heat is 16.16 fixed point: 50 << 16 = 3276800, that is 50.0.
            if (heat[hot] > 50 << 16) {
                // One press moves the cursor one pot; FIRE only when it is on the hottest.
                phone.press(at < hot ? Phone.RIGHT : at > hot ? Phone.LEFT : Phone.FIRE);
                // Waits for the canvas to take the press, so the next reading sees its effect.
                Phone.waitFor(3000, () -> num(canvas(), "keyPresses") == 0);
            }
            Phone.sleep(50);
        }
    }

    @Test
    public void cookingOverflowsWhenLeftAndIsWonByKeepingItsPotsDown() {
        enterHouse(false);
        Object stove = object(STOVE);
        start(COOK, stove, 0);
        // left alone, a pot boils over
        ended();
        // A lost game leaves the skill at 0.
        assertEquals(0, skill(0));
        start(COOK, stove, 0);
        cook();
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
            // 65536 is 1.0 in 16.16: the line is held at 2.0 while the fish is below 1.0, at 0
            // otherwise.
            steer(num(house(), "anchorPos"), fish < 65536 ? 131072 : 0, 0, Phone.LEFT, Phone.RIGHT);
        }
        // Lets go of both keys so none stays held into the next game.
        steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
        ended();
        assertEquals(0, skill(2));
        start(FISH, pond, 1);
        // the line kept on the fish until it is nearly landed, then FIRE
        while (playing() && num(house(), "frameIndex") < 65536) {
            int line = num(house(), "anchorPos");
            int fish = num(house(), "altProgress");
            if (num(house(), "frameIndex") >= 58982 && Math.abs(fish - line) < 13000) {
                phone.press(Phone.FIRE);
            }
            // A slack of 6000 (about 0.09) keeps the keys from flickering around the fish.
            steer(line, fish, 6000, Phone.LEFT, Phone.RIGHT);
        }
        steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
        ended();
        assertTrue("fishing raised", skill(2) > 0);
        assertEquals("a fish in stock", 1, ((short[]) Phone.get(household(), "counts"))[30]);
    }

    /** The sparks on each path, those sent back included. */
    private int[] sparks() {
        int[] count = new int[4];
        int[][] positions = (int[][]) Phone.get(house(), "cardPositions");
        Object[] sprites = (Object[]) Phone.get(house(), "buttons2");
        // Sprite 0 is never counted; a path of -1 means the sprite is on none.
        for (int i = 1; i < 24; i++) {
            int path = positions[i][2];
            // The path index is the low 16 bits, from 0 to 3.
            if (path != -1 && (Boolean) Phone.call(sprites[i], "isPlaying")) count[path & 0xffff]++;
        }
        return count;
    }

    /** The repair's cursor takes FIRE (it is not sending a spark). */
    private boolean ready() {
        return (Boolean) Phone.call(Phone.get(house(), "buttonC"), "isLooping");
    }

    @Test
    public void aRepairIsWonBySendingACounterSparkAndLostWhenOneGetsThrough() {
        enterHouse(false);
        Object radio = object(RADIO);
        // After the win the radio's mode 256 is expected cleared.
        Phone.call(radio, "activate");
        start(REPAIR, radio, 2);
        // sparks run along the paths; two on one path put each other out, so a path with an odd
        // count gets one sent back: the cursor is steered (UP, DOWN) to the band of its end, and FIRE
        byte[] ends = (byte[]) Phone.get(house(), "lookupBytes");
        // The cursor's range of 2.0 (131072) split evenly: a frameCount2 of 4 gives bands of
        // 32768.
        int band = 131072 / num(house(), "frameCount2");
        while (playing()) {
            int[] count = sparks();
            int path = 0;
            while (path < 3 && count[path] % 2 == 0) path++;
            int at = num(house(), "scaleFactor");
            if (count[path] % 2 == 0) {
                steer(0, 0, 0, Phone.UP, Phone.DOWN);
                continue;
            }
            // The aim is the middle of the band; once inside it a whole band of slack stops the
            // cursor, outside a quarter band draws it close.
            steer(at, ends[path] * band + band / 2, at / band == ends[path] ? band : band / 4, Phone.UP, Phone.DOWN);
            // scaleFactor is read again after the steer's sleep, so FIRE only goes while the
            // cursor is still in the band.
            if (at / band == ends[path] && num(house(), "scaleFactor") / band == ends[path] && ready()) {
                key(Phone.FIRE);
                // Waits till the cursor takes FIRE again, or the game ends.
                Phone.waitFor(5000, () -> ready() || !playing());
            }
        }
        steer(0, 0, 0, Phone.UP, Phone.DOWN);
        ended();
        assertTrue("repair raised", skill(3) > 0);
        assertFalse("mended", (Boolean) Phone.call(radio, "hasMode", 256));
        // a spark sent down the top path while none is on it gets through and ends the game: the
        // result screen, then the main menu
        start(REPAIR, radio, 2);
        // Holding UP drives scaleFactor to 0, the top path's band.
        phone.hold(Phone.UP);
        while (playing()) {
            if (num(house(), "scaleFactor") == 0 && ready() && sparks()[0] == 0) key(Phone.FIRE);
            Phone.sleep(20);
        }
        phone.release(Phone.UP);
        // A lost repair also reaches state 19, as actionIndex 0; FIRE there returns to the main
        // menu.
        assertTrue(Phone.waitFor(20000, () -> state() == 19 && num(house(), "actionIndex") == 0
                && num(house(), "phase2") == 3));
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.get(canvas(), "current") == menuScreen() && menu() == 5));
    }

    @Test
    public void cleaningIsWonByScrubbingEverySpotOrRunsOutOfTime() {
        enterHouse(false);
        Object sink = object(SINK);
        Phone.call(sink, "startAnim");
        start(CLEAN, sink, 3);
        // the sponge is steered (arrows) onto a spot left; on a spot FIRE scrubs, again until it is gone
        int[][] spots = (int[][]) Phone.get(house(), "cardPositions");
        while (playing()) {
            // While the sponge is on a spot all arrows are released so it stays there.
            if (num(house(), "focusIndex") != -1) {
                steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
                steer(0, 0, 0, Phone.UP, Phone.DOWN);
                // FIRE is withheld while buttonD is on sequence 601.
                if (num(house(), "focusIndex") != -1 && (Integer) Phone.call(Phone.get(house(), "buttonD"), "getSequence") != 601) {
                    key(Phone.FIRE);
                }
                continue;
            }
            int spot = 2;
            while (spot < 6 && spots[spot][2] == -1) spot++;
            // Precedence makes this ((panX + endX) >> 3) * 80 >> 16: a sum of 131072 gives 16384,
            // then 1310720, then 20.
            int x = (num(house(), "panX") + num(house(), "endX") >> 3) * 80 >> 16;
            int y = (num(house(), "panY") + num(house(), "endY") >> 3) * 80 >> 16;
            // One axis at a time: across to within 5, then down.
            if (Math.abs(spots[spot][0] - x) > 5) {
                steer(0, 0, 0, Phone.UP, Phone.DOWN);
                steer(x, spots[spot][0], 5, Phone.LEFT, Phone.RIGHT);
            } else {
                steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
                steer(y, spots[spot][1], 5, Phone.UP, Phone.DOWN);
            }
        }
        steer(0, 0, 0, Phone.LEFT, Phone.RIGHT);
        steer(0, 0, 0, Phone.UP, Phone.DOWN);
        ended();
        assertTrue("cleaning raised", skill(1) > 0);
        assertFalse("cleaned", (Boolean) Phone.call(sink, "hasMode", 512));
        // left alone, its time runs out
        int raised = skill(1);
        Phone.call(sink, "startAnim");
        start(CLEAN, sink, 3);
        ended();
        assertEquals(raised, skill(1));
    }

    /** Two screens of state 19 some frames apart differ: its waves move. */
    private void celebrated(int action) {
        assertTrue("celebration " + action, Phone.waitFor(20000, () -> state() == 19
                && num(house(), "actionIndex") == action && num(house(), "phase2") == 3));
        int[] before = screen();
        // tickOffset advancing shows frames ran, so an unchanged screen is not a pause.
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
        cook();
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
        // With sound off there is no player to stop.
        if (on) Phone.call(Phone.get(Phone.call(canvas(), "getSoundPlayer"), "player"), "stop");
    }

    @Test
    public void clicksMusicAndAmbiencePlayWithSoundOnAndNoneWithItOff() {
        for (boolean on : new boolean[] {true, false}) {
            // The second pass starts a fresh phone with sound left off.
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
            // Rows start at index 5; DOWN moves one row until row 328 is selected.
            for (int i = 5; rows[i] != 328; i++) key(Phone.DOWN);
            key(Phone.FIRE);
            // Phase 2 is the town, reached once loaded and idle.
            assertTrue(Phone.waitFor(60000, () -> num(house(), "phase") == 2 && state() == 5 && num(house(), "lastKey") == 2));
            Phone.sleep(300);
            assertEquals("music again", on ? 11 : -1, track());
            trackEnds(on);
            // the town's sounds, one of 12 to 15 every 3 s
            int[] time = {0};
            // A reading below the one before means the timer restarted as a sound was due; the
            // first reading is compared with 0 and never counts.
            assertTrue(Phone.waitFor(10000, () -> {
                int t = num(house(), "soundTimer");
                boolean played = t < time[0];
                time[0] = t;
                return played;
            }));
            // Gives the ambience time to start.
            Phone.sleep(100);
            assertTrue("ambience " + track(), on ? track() >= 12 && track() <= 15 : track() == -1);
            if (!on) assertEquals(null, Phone.get(Phone.call(canvas(), "getSoundPlayer"), "player"));
        }
    }
}
