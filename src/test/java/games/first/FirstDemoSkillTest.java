package games.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        if (sound) key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.SOFT_RIGHT);
        key(Phone.FIRE);
        assertTrue("house", Phone.waitFor(20000, () -> Phone.get(canvas(), "current") == house()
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

    /** The sim is sent to the object's action; when done, the action starts the game, here played. */
    private void start(int action, Object target, int mode) {
        assertTrue(Phone.waitFor(3000, () -> state() == 5));
        Phone.call(house(), "queueAction", action, target, 0, 0);
        assertTrue("game " + mode, Phone.waitFor(30000, () -> state() == 16 && num(house(), "mode") == mode
                && num(house(), "pageMode") == 1));
    }

    /** The game ends with a message (state 9), which FIRE closes. */
    private void ended() {
        assertTrue("ended", Phone.waitFor(20000, () -> state() == 9));
        key(Phone.FIRE);
    }

    private int[] ints(String field) {
        return (int[]) Phone.get(house(), field);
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
        while (state() == 16 && num(house(), "pageMode") == 1) {
            int[] heat = ints("lifeTimers");
            int hot = 0;
            for (int i = 1; i < num(house(), "cardCount"); i++) {
                if (heat[i] > heat[hot]) hot = i;
            }
            if (heat[hot] > 60 << 16) {
                while (num(house(), "delayCount") < hot) key(Phone.RIGHT);
                while (num(house(), "delayCount") > hot) key(Phone.LEFT);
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
}
