package game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import phone.Phone;

/** The second demo's modes against the computer and between players, and its sound and vibration. */
public class OpponentJobsTest extends DemoScreens {
    private Object board(int side) {
        return Phone.get(((Object[]) Phone.get(state(), "panels"))[side], "counter");
    }

    private Object piece() {
        return Phone.get(board(), "currentPiece");
    }

    private boolean isI(Object piece) {
        return piece.getClass().getSimpleName().equals("IPiece");
    }

    private boolean hasGarbage(Object board) {
        for (Object row : (Object[]) Phone.get(Phone.get(board, "grid"), "cells"))
            for (int c = 0; c < 10; c++)
                if ((number(row, "filled") & 1 << c) != 0 && ((byte[]) Phone.get(row, "kinds"))[c] == 7) return true;
        return false;
    }

    /** The sound player's current sound. */
    private Object playing() {
        Object sounds = Phone.get(phone.get("app.engine.MainCanvas", "gameController"), "timer");
        return Phone.get(Phone.get(((Object[]) Phone.get(sounds, "pools"))[0], "manager"), "sound");
    }

    @Test
    public void versusTheComputerPlaysGarbageGoesAcrossAndALossIsRecorded() {
        toMenu(null, Phone.SOFT_RIGHT);
        List<Integer> shakes = vibrations();
        toMatch(3);
        Object computer = board(1);
        assertTrue(Phone.waitFor(8000, () -> number(computer, "pieceCount") >= 3));
        assertFalse(hasGarbage(computer));
        // four rows cleared with an I piece (or two with an O) send garbage to the computer's side
        while (!isI(piece()) && !piece().getClass().getSimpleName().equals("OPiece")) {
            moveTo(1);
            drop();
        }
        if (isI(piece())) {
            phone.press(Phone.FIRE);
            expect(1, piece(), "rotation");
        }
        fillUnder(piece(), isI(piece()) ? 4 : 2);
        phone.press(Phone.UP);
        assertTrue(Phone.waitFor(8000, () -> hasGarbage(computer)));
        // stacked to the top, the player loses; the loss counts and the phone vibrates
        for (int row = 20; row < 40; row++) fillRow(Phone.get(board(), "grid"), row, 0x3FE);
        phone.press(Phone.UP);
        waitForEnd();
        assertEquals(1, ((int[]) Phone.get(state(), "bestValues"))[7]);
        // 750 is the loss's vibration, the same length the settings test waits for.
        assertTrue(shakes.contains(750));
    }

    @Test
    public void turnsWithTheComputerOnOneBoardAndAWinIsRecorded() {
        toMenu(null, Phone.SOFT_RIGHT);
        toMatch(4);
        Object computer = board(1);
        phone.press(Phone.UP);
        // UP drops the player's piece and hands the turn to the computer (current 1).
        assertTrue(Phone.waitFor(2000, () -> number(state(), "current") == 1));
        // the computer places its pieces on the same board, then hands the turn back
        assertTrue(Phone.waitFor(15000, () -> number(state(), "current") == 0));
        assertTrue(number(computer, "pieceCount") > 0);
        assertSame(Phone.get(board(), "grid"), Phone.get(computer, "grid"));
        // the player's points reach the goal and win (once the turn's bar has moved back)
        assertTrue(Phone.waitFor(3000, () -> (Byte) Phone.get(screen(), "phase") == 3 && number(board(), "state") == 2));
        // One point under the goal, so the next drop reaches it.
        Phone.set(board(), "dropScore", number(state(), "lineGoal") - 1);
        phone.press(Phone.UP);
        waitForEnd();
        assertEquals(1, ((int[]) Phone.get(state(), "bestValues"))[9]);
    }

    @Test
    public void thePartyPlayersTakeTurnsForTheirPiecesAndTheBestTotalWins() {
        toMenu(null, Phone.SOFT_RIGHT);
        open(0, 19);
        open(5, 18);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(22);
        phone.press(Phone.FIRE);
        waitFor(17);
        Object message = Phone.get(screen(), "messageLabel");
        for (int player = 0; player < 2; player++) {
            int p = player;
            assertTrue(Phone.waitFor(8000, () -> (Byte) Phone.get(screen(), "phase") == 7));
            assertTrue(text(message).startsWith("PLAYER " + (player + 1)));
            phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(3000, () -> (Byte) Phone.get(screen(), "phase") == 3 && number(state(), "current") == p));
            // the last of the player's ten pieces; the first player has more points
            Phone.set(board(), "stepCount", 9);
            Phone.set(board(), "dropScore", player == 0 ? 500 : 0);
            phone.press(Phone.UP);
        }
        waitForEnd();
        int[] totals = (int[]) Phone.get(state(), "results");
        // The second player's total is above zero although its planted score is 0.
        assertTrue(totals[0] > totals[1] && totals[1] > 0);
        assertEquals(0, number(state(), "bestIndex"));
    }

    @Test
    public void soundPlaysOnlyWhenOnAndVibrationOnlyWhenOn() {
        toMenu(null, Phone.FIRE);
        open(1, 23);
        // sound off and on again plays the toggle's effect
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        // Sound goes off and then on again; sounds[10] is the toggle's effect.
        phone.press(Phone.RIGHT);
        Object sounds = Phone.get(Phone.get(game(), "ticker"), "sounds");
        assertTrue(Phone.waitFor(2000, () -> ((Object[]) sounds)[10] == playing()));
        // with sound off: no music at the splash and no effects; vibration off, then on again
        start(phone);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(3);
        assertNull(playing());
        // 7200 is the splash's minimum, so FIRE skips it at once.
        Phone.set(Phone.get(screen(), "sequencer"), "position", 7200);
        phone.press(Phone.FIRE);
        waitFor(20);
        open(1, 23);
        List<Integer> shakes = vibrations();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(2000, () -> !(Boolean) Phone.get(state(), "vibrationEnabled")));
        assertFalse(shakes.contains(750));
        phone.press(Phone.RIGHT);
        // Turning vibration back on gives the 750 shake.
        assertTrue(Phone.waitFor(2000, () -> shakes.contains(750)));
        assertNull(playing());
    }
}
