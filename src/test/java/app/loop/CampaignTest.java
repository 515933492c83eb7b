/*
 * Tests Campaign's clock, day turn, money, needs, skills and save/load against a resource 61
 * written before the class and deleted after. Each test builds a new Campaign, which reads that
 * data, and moves time with setDelayTicks in milliseconds. getTime counts minutes, so the starting
 * 840 is 14:00 and HOUR moves it by 60. The day turns when the clock reaches 1440 minutes and
 * wraps to 0; the bill is charged at that point.
 */
package app.loop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.data.PathTable;

public class CampaignTest {
    /**
     * One game hour in ticks: 59 999 takes the clock from 840 to 899, and one more tick reaches
     * 900.
     */
    private static final int HOUR = 60 * 1000;
    private static File data;

    /** Resource 61: a household of the player's sim and one friend, two needs and five skills. */
    @BeforeClass
    public static void writeData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The tests read these back as the starting money and the bill charged at the day turn:
        // 500 − 100 = 400, and 50 − 100 = −50.
        out.writeInt(500);
        out.writeShort(100);
        out.writeShort(20);
        for (int i = 0; i < 7 + 4 + 6 + 2; i++) {
            // 19 text ids from 800 to 818; getGaugeText(0) at level 1 returns 812, the id written
            // at i = 12.
            out.writeShort(800 + i);
        }
        out.writeByte(2);
        // need 0 loses 10 points an hour, need 1 none
        for (int i = 0; i < 2; i++) {
            out.writeShort(900 + i);
            out.writeShort(1);
            out.writeShort(2);
            // Ids 910 and 911; nextMessageId returns 910 when need 0 runs low.
            out.writeShort(910 + i);
            out.writeInt(i == 0 ? 10 << 16 : 0);
            out.writeShort(1);
            // Both needs start at 50, which getStatValue returns as 50 << 16.
            out.writeByte(50);
        }
        out.writeByte(5);
        for (int i = 0; i < 5; i++) {
            out.writeShort(920 + i);
            out.writeShort(56);
            out.writeShort(57);
            out.writeShort(58);
            out.writeByte(0);
        }
        out.writeByte(1);
        out.writeShort(930);
        out.writeShort(60);
        out.writeByte(12);
        for (int i = 0; i < 12; i++) {
            out.writeShort(940 + i);
            out.writeShort(2);
        }
        out.writeByte(2);
        for (int i = 0; i < 2; i++) {
            out.writeShort(960 + i);
            out.write(new byte[] {(byte) i, 0, 1});
            out.writeShort(4);
            out.writeByte(0);
            out.writeByte(i == 0 ? 1 : 2);
            out.writeByte(0);
            out.writeShort(970);
            for (int g : new int[] {0, -1, -1, -1}) {
                out.writeShort(g);
            }
            out.writeShort(50);
            out.writeByte(1);
            out.writeShort(1);
        }
        out.writeByte(0);
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(980);
        out.writeShort(981);
        out.writeByte(0);
        out.writeByte(7);
        out.writeShort(86);
        out.writeShort(10);
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(990);
        // one career of one level, worked every day from 9:00 to 17:00 for 120
        out.writeByte(1);
        for (int v : new int[] {991, 992, 4, 0}) {
            out.writeShort(v);
        }
        out.writeByte(1);
        out.writeByte(1);
        // 540 and 1020 minutes are the 9:00 and 17:00 of the comment above, and 120 is the pay
        // that the save test finds in the money.
        for (int v : new int[] {993, 994, 120, 127, 540, 1020}) {
            out.writeShort(v);
        }
        out.write(new byte[] {-1, 0, -1, 0});
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(2);
        out.write(new byte[] {1, 0, -1, 2, 3, -1});
        data = new File(new File(CampaignTest.class.getResource("/").toURI()), PathTable.resourcePaths[61]);
        data.getParentFile().mkdirs();
        FileOutputStream file = new FileOutputStream(data);
        file.write(bytes.toByteArray());
        file.close();
    }

    @AfterClass
    public static void deleteData() {
        data.delete();
    }

    @Test
    public void timeAdvancesAndTheDayTurnsWithTheBillsPaid() {
        Campaign model = new Campaign();
        assertEquals(840, model.getTime());
        model.setDelayTicks(HOUR - 1);
        assertEquals(899, model.getTime());
        model.setDelayTicks(1);
        assertEquals(900, model.getProgress());
        // a held frame does not count
        model.holdTime();
        model.setDelayTicks(HOUR);
        assertEquals(900, model.getProgress());
        // Nine hours take 900 to 1440, which wraps to 0; the day counter and getAmount(0) go to 1,
        // and the 100 bill takes money from 500 to 400.
        model.setDelayTicks(9 * HOUR);
        assertEquals(0, model.getProgress());
        assertEquals(1, model.getIconIndex());
        assertEquals(1, model.getAmount(0));
        assertEquals(400, model.getMoney());
        // the cheat runs an hour ahead in fast mode
        model.setDialog(0);
        assertTrue(model.isFast());
        model.setDelayTicks(HOUR);
        assertFalse(model.isFast());
    }

    @Test
    public void moneyIsSpentAndBillsItCannotCoverRaiseOneAlert() {
        Campaign model = new Campaign();
        int cost = 450;
        // Mirrors a purchase check: 500 covers 450, so 50 remains.
        if (model.getMoney() >= cost) {
            model.addMoney(-cost);
        }
        assertEquals(50, model.getMoney());
        assertFalse(model.getMoney() >= cost);
        // Ten hours from 840 reach the day turn at 1440, where the 100 bill takes money from 50 to
        // −50 because nothing stops it going below zero.
        model.setDelayTicks(10 * HOUR);
        assertEquals(-50, model.getMoney());
        assertTrue(model.hasAlert());
        // The alert is cleared when it is read, so it is reported once.
        assertFalse(model.hasAlert());
    }

    @Test
    public void aNeedFallsOverTimeRisesWhenServedAndWarnsOnceWhenLow() {
        Campaign model = new Campaign();
        model.setDelayTicks(HOUR);
        // Need 0 loses 10 in the hour, 50 to 40, while need 1 has no decay and stays at 50.
        assertEquals(40 << 16, model.getStatValue(0));
        assertEquals(50 << 16, model.getStatValue(1));
        // 40 + 80 = 120, which is clamped to 100.
        model.addStat(0, 80 << 16);
        assertEquals(100 << 16, model.getStatValue(0));
        // 100 − 80 = 20, which is not yet low enough for a message.
        model.addStat(0, -80 << 16);
        assertEquals(-1, model.nextMessageId());
        model.setDelayTicks(2 * HOUR);
        // Two more hours take need 0 from 20 to 0, which yields need 0's message id once; the next
        // call returns −1.
        assertEquals(910, model.nextMessageId());
        assertEquals(-1, model.nextMessageId());
        // both needs low: the mood is below zero and autoplay seeks need 0's behaviour
        assertTrue(model.getSpeed() < 0);
        assertEquals(1, model.getAutoBehavior());
    }

    @Test
    public void aSkillRisesWithUseInSmallerStepsAndStopsAtFive() {
        Campaign model = new Campaign();
        model.raiseStat(0);
        assertEquals(0, model.getSkillLevel(0));
        model.raiseStat(0);
        // Two raises give level 1, and level 2 takes four more, so each level needs more use; 40
        // further raises stop at the level 5 cap.
        assertEquals(1, model.getSkillLevel(0));
        assertEquals(801 + 7 + 4, model.getGaugeText(0));
        for (int i = 0; i < 3; i++) {
            model.raiseStat(0);
        }
        assertEquals(1, model.getSkillLevel(0));
        model.raiseStat(0);
        assertEquals(2, model.getSkillLevel(0));
        for (int i = 0; i < 40; i++) {
            model.raiseStat(0);
        }
        assertEquals(5 << 16, model.getGaugeValue(0));
    }

    @Test
    public void theModelIsSavedAndRestoredUnchanged() throws Exception {
        Campaign model = new Campaign();
        model.setCursor(0, 0);
        // 18 hours from 14:00 pass midnight once and end at 8:00 the next day; the extra 5 ms is a
        // partial tick.
        model.setDelayTicks(18 * HOUR + 5);
        model.finish();
        model.raiseStat(3);
        model.addStock(0, 4);
        model.setDialog(12);
        model.triggerEvent(7);
        model.setDialog(11);
        byte[] saved = save(model);
        Campaign restored = new Campaign();
        restored.load(new DataInputStream(new ByteArrayInputStream(saved)));
        // Saving the restored model gives the same bytes, so load reads back everything save
        // writes.
        assertArrayEquals(saved, save(restored));
        assertEquals(model.getTime(), restored.getTime());
        // 520 = 500 − the 100 bill + the career's pay of 120.
        assertEquals(400 + 120, restored.getMoney());
        assertEquals(0, restored.getChoice(0));
        assertEquals(4, restored.getOwnedCount(0));
        assertEquals(1, restored.getPartner(0));
        assertEquals(10, restored.getScore());
    }

    private static byte[] save(Campaign model) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        model.save(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }
}
