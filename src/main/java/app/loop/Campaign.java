package app.loop;

import app.audio.CompactString;
import app.graphics.ImageLoader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The household model: the clock, the money, the people (person 0 is the player's sim) with their
 * needs, skills, relationships and job, the stock of items, goals and the request a friend makes,
 * the events offered as yes/no choices, the places of the town and the action menus of objects.
 * Values shown as bars (needs, skills, mood, relationships) are 16.16 fixed point. Every text is
 * an id into the canvas's text table; text 24 is the empty text.
 *
 * The clock counts minutes from midnight of day 0; a session starts at START_TIME (14:00) and one
 * minute passes per MS_PER_MINUTE of ticks handed to setDelayTicks.
 *
 * Resource 61 (big-endian, read with DataInputStream; "text" is a short text id, a count is an
 * unsigned byte unless it says short):
 * <pre>
 *   int money; short bills (paid each midnight); short objectLimit (objects on the lot)
 *   text[7] day names (TRAIT_TEXTS, Sunday first); text[4] job perks (EFFECT_TEXTS)
 *   text[6] skill level names (level 0..5); text[2] shift reports (promotion earned, plain day)
 *   needs:     count; each: text name, short lowIcon, short highIcon, text lowMessage,
 *              int decayPerHour (16.16 points of 100), short behaviourBits, byte startPercent
 *   skills:    count; each: text name, short imageA, short imageB, short resultImage, byte startLevel
 *   ranks:     count; each: text name, short image
 *   groups:    count; each: text name, short flags (2 good, 1 bad, 0x10 busy place); groups 0..9
 *              are the relationship states Friends, Disliked, Romance, Good Friends, Enemies, Date,
 *              Best Friends, Nemesis, Partner, Acquaintance; 10 and 11 label the friendship and
 *              romance bars
 *   people:    count; each: text name, byte gender, byte build, byte look, short homeType,
 *              byte rank, byte flags (1 lives in the household, 2 known), byte friendship,
 *              text requestLabel, short[4] requestGoals (-1 none), short requestReward,
 *              count favourites, short[] favourite items
 *   places:    count; each: byte flags, byte ownerTeam, byte group        (place 0 is "nowhere")
 *   actions:   short count (indexed by action code); each: text label, int flags
 *   goals:     count; each: text name, text hudText, byte flags, byte event, short image,
 *              short points
 *   events:    count; each: text message
 *   levels:    count; each: short minScore, text title               (the first minScore is 0)
 *   careers:   count; each: text name, text requirements, short workplaceType, short workplaceEntry,
 *              byte boss, count levels; each level: text title, text description, short pay,
 *              short flags (TRAIT_MASKS days | EFFECT_MASKS perks), short startMinute,
 *              short endMinute, byte[4] requirements (skill, level, skill, level; -1 none)
 *   choices:   count; each: text overview, text stats, text notes, byte flags, then for yes and
 *              for no: text outcome, short money
 *   menus:     short count; each: short objectType (-1 for a sim), text label, short actionCode,
 *              text group (0: shown in the object's menu itself, else the sub-menu it goes in)
 *   items:     short count; each: byte flags (1 cooks, 2 repairs), byte startCount, byte buyEvent
 *              (the event buying it triggers, -1 none)
 * </pre>
 *
 * save/load write and read, in this order: int time, int money, int score, int lastPay, int
 * shiftText, int scroll, bytes career, jobLevel, performance, missed, int workedDay, shorts leader,
 * partner, current goal, last event, booleans pending, unlocked, long placed,
 * int[3] amounts; then int per need, int per skill; per person byte friendship, byte romance,
 * boolean known, int flags; boolean[4] request marks; short[4] wishes; boolean per goal achieved;
 * boolean per choice removed; short per item count.
 */
public final class Campaign {
    public static final int[] TRAIT_MASKS = {1, 2, 4, 8, 16, 32, 64};
    public static final int[] EFFECT_MASKS = {128, 256, 512, 1024};
    public static int[] TRAIT_TEXTS;
    public static int[] EFFECT_TEXTS;
    /** The day names, taken from the text table when a session starts. */
    public static CompactString[] icons;
    private static int[] skillNames;

    private static final int START_TIME = 840;
    private static final int MINUTES_PER_DAY = 1440;
    private static final int MS_PER_MINUTE = 1000;
    /**
     * 100 << 16 = 6,553,600, the top of every need.
     */
    private static final int FULL = 100 << 16;
    private static final int WISH_SLOTS = 4;
    private static final int ACTION_WORK = 159;
    private static final int GROUP_FRIENDSHIP = 10;
    private static final int GROUP_ROMANCE = 11;

    private final Random random = new Random();

    private int startMoney;
    private int bills;
    private int objectLimit;
    private int[] levelTexts;
    private int[] shiftTexts;
    private int[] needName, needLow, needHigh, needMessage, needDecay, needBits, needStart;
    private int[] skillA, skillB, skillResult, skillStart;
    private int[] rankName, rankImage;
    private int[] groupName, groupFlags;
    private int[] personName, personHome, personRank, personFlags0, personFriend0, requestLabel,
            requestReward;
    private byte[][] personAttr;
    private short[][] requestGoals, favourites;
    private byte[] placeFlags, placeOwner, placeGroup;
    private int[] actionText, actionFlags;
    private int[] goalName, goalText, goalFlags, goalEvent, goalImage, goalPoints;
    private int[] eventText;
    private int[] levelScore, levelTitle;
    private int[] careerName, careerText, careerTarget, careerEntry, careerBoss;
    private int[][] jobTitle, jobText, jobPay, jobFlags, jobStart, jobEnd;
    private byte[][][] jobNeeds;
    private int[] choiceOverview, choiceStats, choiceNotes, choiceFlags;
    private int[][] outcomeText, outcomeMoney;
    private short[] menuType, menuLabel, menuCode, menuGroup;
    private byte[] itemFlags, itemStart, itemEvent;

    // the household as played (saved with the profile)
    private int time;
    private int money;
    private int score;
    private int lastPay;
    private int shiftText;
    private int scroll;
    private int career;
    private int jobLevel;
    private int performance;
    private int missed;
    private int workedDay;
    private int leader;
    private int partner;
    private int current;
    private int lastEvent;
    private boolean pending;
    private boolean unlocked;
    private long placed;
    /** Days lived, money earned at work, goals reached. */
    private int[] amounts = new int[3];
    private int[] needs;
    private int[] skills;
    private byte[] friendship, romance;
    private boolean[] known;
    private int[] personFlags;
    private boolean[] marks = new boolean[4];
    private short[] wishes = new short[WISH_SLOTS];
    private boolean[] achieved;
    private boolean[] removed;
    private short[] counts;

    // per session
    private int skipTo;
    private int highlight;
    private int elapsed;
    private boolean held;
    private boolean alert;
    private int[] messages = new int[8];
    private int messageCount;
    private int[] tasks = new int[4];
    private int taskCount;
    /** The object menu built last, in full: labels, codes and the sub-menu each goes in. */
    private short[] shownLabels = new short[50], shownCodes = new short[50], shownGroups = new short[50];
    private int shownCount;
    private int shownTitle;
    private boolean grouped;

    public Campaign() {
        try {
            // Resource 61 is parsed in full before startHousehold, which sizes the played arrays
            // from the table lengths. An IOException is rethrown unchecked and keeps only its
            // text.
            this.read(new DataInputStream(new ImageLoader().openStream(61)));
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        this.startHousehold();
    }

    private static int[] texts(DataInputStream in, int n) throws IOException {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * The reads follow the layout in the class comment byte for byte, so a field read out of place
     * shifts every later one. Counts are unsigned bytes, except actions, menus and items, which
     * are signed shorts.
     */
    private void read(DataInputStream in) throws IOException {
        this.startMoney = in.readInt();
        this.bills = in.readShort();
        this.objectLimit = in.readShort();
        TRAIT_TEXTS = texts(in, 7);
        EFFECT_TEXTS = texts(in, 4);
        this.levelTexts = texts(in, 6);
        this.shiftTexts = texts(in, 2);
        int n = in.readUnsignedByte();
        this.needName = new int[n];
        this.needLow = new int[n];
        this.needHigh = new int[n];
        this.needMessage = new int[n];
        this.needDecay = new int[n];
        this.needBits = new int[n];
        this.needStart = new int[n];
        for (int i = 0; i < n; i++) {
            this.needName[i] = in.readShort();
            this.needLow[i] = in.readShort();
            this.needHigh[i] = in.readShort();
            this.needMessage[i] = in.readShort();
            this.needDecay[i] = in.readInt();
            this.needBits[i] = in.readShort();
            // startPercent becomes 16.16, so 80 gives 80 << 16 = 5,242,880. readByte is signed,
            // which limits it to 127.
            this.needStart[i] = in.readByte() << 16;
        }
        n = in.readUnsignedByte();
        skillNames = new int[n];
        this.skillA = new int[n];
        this.skillB = new int[n];
        this.skillResult = new int[n];
        this.skillStart = new int[n];
        for (int i = 0; i < n; i++) {
            skillNames[i] = in.readShort();
            this.skillA[i] = in.readShort();
            this.skillB[i] = in.readShort();
            this.skillResult[i] = in.readShort();
            // The start level is in whole levels: 2 gives 131072.
            this.skillStart[i] = in.readByte() << 16;
        }
        n = in.readUnsignedByte();
        this.rankName = new int[n];
        this.rankImage = new int[n];
        for (int i = 0; i < n; i++) {
            this.rankName[i] = in.readShort();
            this.rankImage[i] = in.readShort();
        }
        n = in.readUnsignedByte();
        this.groupName = new int[n];
        this.groupFlags = new int[n];
        for (int i = 0; i < n; i++) {
            this.groupName[i] = in.readShort();
            this.groupFlags[i] = in.readShort();
        }
        n = in.readUnsignedByte();
        this.personName = new int[n];
        this.personAttr = new byte[n][3];
        this.personHome = new int[n];
        this.personRank = new int[n];
        this.personFlags0 = new int[n];
        this.personFriend0 = new int[n];
        this.requestLabel = new int[n];
        this.requestGoals = new short[n][4];
        this.requestReward = new int[n];
        this.favourites = new short[n][];
        for (int i = 0; i < n; i++) {
            this.personName[i] = in.readShort();
            // Three bytes: gender, build and look, in the order getAttribute indexes them.
            in.readFully(this.personAttr[i]);
            this.personHome[i] = in.readShort();
            this.personRank[i] = in.readByte();
            this.personFlags0[i] = in.readByte();
            this.personFriend0[i] = in.readByte();
            this.requestLabel[i] = in.readShort();
            for (int j = 0; j < 4; j++) {
                this.requestGoals[i][j] = in.readShort();
            }
            this.requestReward[i] = in.readShort();
            // Each person's favourites array is sized by its own count byte and may be empty.
            short[] items = this.favourites[i] = new short[in.readUnsignedByte()];
            for (int j = 0; j < items.length; j++) {
                items[j] = in.readShort();
            }
        }
        n = in.readUnsignedByte();
        this.placeFlags = new byte[n];
        this.placeOwner = new byte[n];
        this.placeGroup = new byte[n];
        for (int i = 0; i < n; i++) {
            this.placeFlags[i] = in.readByte();
            this.placeOwner[i] = in.readByte();
            this.placeGroup[i] = in.readByte();
        }
        n = in.readShort();
        this.actionText = new int[n];
        this.actionFlags = new int[n];
        for (int i = 0; i < n; i++) {
            this.actionText[i] = in.readShort();
            this.actionFlags[i] = in.readInt();
        }
        n = in.readUnsignedByte();
        this.goalName = new int[n];
        this.goalText = new int[n];
        this.goalFlags = new int[n];
        this.goalEvent = new int[n];
        this.goalImage = new int[n];
        this.goalPoints = new int[n];
        for (int i = 0; i < n; i++) {
            this.goalName[i] = in.readShort();
            this.goalText[i] = in.readShort();
            this.goalFlags[i] = in.readByte();
            this.goalEvent[i] = in.readByte();
            this.goalImage[i] = in.readShort();
            this.goalPoints[i] = in.readShort();
        }
        this.eventText = texts(in, in.readUnsignedByte());
        n = in.readUnsignedByte();
        this.levelScore = new int[n];
        this.levelTitle = new int[n];
        for (int i = 0; i < n; i++) {
            this.levelScore[i] = in.readShort();
            this.levelTitle[i] = in.readShort();
        }
        n = in.readUnsignedByte();
        this.careerName = new int[n];
        this.careerText = new int[n];
        this.careerTarget = new int[n];
        this.careerEntry = new int[n];
        this.careerBoss = new int[n];
        this.jobTitle = new int[n][];
        this.jobText = new int[n][];
        this.jobPay = new int[n][];
        this.jobFlags = new int[n][];
        this.jobStart = new int[n][];
        this.jobEnd = new int[n][];
        this.jobNeeds = new byte[n][][];
        for (int i = 0; i < n; i++) {
            this.careerName[i] = in.readShort();
            this.careerText[i] = in.readShort();
            this.careerTarget[i] = in.readShort();
            this.careerEntry[i] = in.readShort();
            this.careerBoss[i] = in.readByte();
            int levels = in.readUnsignedByte();
            this.jobTitle[i] = new int[levels];
            this.jobText[i] = new int[levels];
            this.jobPay[i] = new int[levels];
            this.jobFlags[i] = new int[levels];
            this.jobStart[i] = new int[levels];
            this.jobEnd[i] = new int[levels];
            this.jobNeeds[i] = new byte[levels][4];
            for (int j = 0; j < levels; j++) {
                this.jobTitle[i][j] = in.readShort();
                this.jobText[i][j] = in.readShort();
                this.jobPay[i][j] = in.readShort();
                this.jobFlags[i][j] = in.readShort();
                this.jobStart[i][j] = in.readShort();
                this.jobEnd[i][j] = in.readShort();
                in.readFully(this.jobNeeds[i][j]);
            }
        }
        n = in.readUnsignedByte();
        this.choiceOverview = new int[n];
        this.choiceStats = new int[n];
        this.choiceNotes = new int[n];
        this.choiceFlags = new int[n];
        this.outcomeText = new int[n][2];
        this.outcomeMoney = new int[n][2];
        for (int i = 0; i < n; i++) {
            this.choiceOverview[i] = in.readShort();
            this.choiceStats[i] = in.readShort();
            this.choiceNotes[i] = in.readShort();
            this.choiceFlags[i] = in.readByte();
            for (int j = 0; j < 2; j++) {
                this.outcomeText[i][j] = in.readShort();
                this.outcomeMoney[i][j] = in.readShort();
            }
        }
        n = in.readShort();
        this.menuType = new short[n];
        this.menuLabel = new short[n];
        this.menuCode = new short[n];
        this.menuGroup = new short[n];
        for (int i = 0; i < n; i++) {
            this.menuType[i] = in.readShort();
            this.menuLabel[i] = in.readShort();
            this.menuCode[i] = in.readShort();
            this.menuGroup[i] = in.readShort();
        }
        n = in.readShort();
        this.itemFlags = new byte[n];
        this.itemStart = new byte[n];
        this.itemEvent = new byte[n];
        for (int i = 0; i < n; i++) {
            this.itemFlags[i] = in.readByte();
            this.itemStart[i] = in.readByte();
            this.itemEvent[i] = in.readByte();
        }
    }

    /** The household as the resource starts it. */
    private void startHousehold() {
        int people = this.personName.length;
        this.time = START_TIME;
        this.money = this.startMoney;
        // -1 means no job, no shift day, no request, no partner, no goal reached and no event.
        this.career = -1;
        this.workedDay = -1;
        this.leader = -1;
        this.partner = -1;
        this.current = -1;
        this.lastEvent = -1;
        this.highlight = -1;
        this.needs = new int[this.needName.length];
        // The start values are copied, so play never changes the arrays read from the resource.
        System.arraycopy(this.needStart, 0, this.needs, 0, this.needs.length);
        this.skills = new int[skillNames.length];
        System.arraycopy(this.skillStart, 0, this.skills, 0, this.skills.length);
        this.friendship = new byte[people];
        this.romance = new byte[people];
        this.known = new boolean[people];
        this.personFlags = new int[people];
        for (int i = 0; i < people; i++) {
            // Only friendship and known come from the resource. Romance starts at 0 and the person
            // flags start empty.
            this.friendship[i] = (byte) this.personFriend0[i];
            this.known[i] = (this.personFlags0[i] & 2) != 0;
        }
        for (int i = 0; i < WISH_SLOTS; i++) {
            this.wishes[i] = -1;
        }
        this.achieved = new boolean[this.goalName.length];
        this.removed = new boolean[this.choiceOverview.length];
        this.counts = new short[this.itemFlags.length];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = this.itemStart[i];
        }
    }

    /** Starts a session: the day names are taken from the text table and the queues emptied. */
    public final void resetModel() {
        // icons is static, so it is built once from the first session's text table and reused by
        // every later session.
        if (icons == null) {
            SimsCanvas canvas = SimsCanvas.getInstance();
            icons = new CompactString[7];
            for (int i = 0; i < 7; i++) {
                icons[i] = canvas.textFor(TRAIT_TEXTS[i]);
            }
        }
        this.elapsed = 0;
        this.held = false;
        this.skipTo = 0;
        this.highlight = -1;
        this.messageCount = 0;
        this.taskCount = 0;
        this.alert = false;
    }

    // ---- the clock

    public final int getTime() {
        return this.time;
    }

    /** The time of day in minutes. */
    public final int getProgress() {
        return this.time % MINUTES_PER_DAY;
    }

    /** The day of the week, the index into icons. */
    public final int getIconIndex() {
        return this.time / MINUTES_PER_DAY % 7;
    }

    /** The next call of setDelayTicks is not counted. */
    public final void holdTime() {
        this.held = true;
    }

    /** True while the clock runs ahead to a set time; the screen then feeds it sixteen times the ticks. */
    public final boolean isFast() {
        // skipTo is not cleared on arrival. Once the clock passes it, this stays false until a
        // cheat sets a new target.
        return this.skipTo > this.time;
    }

    /** Lets time pass: every MS_PER_MINUTE ticks one minute. */
    public final void setDelayTicks(int ticks) {
        // A held call drops its whole batch of ticks, not only part of it.
        if (this.held) {
            this.held = false;
            return;
        }
        this.elapsed += ticks;
        // The remainder carries over: 2500 ticks make two minutes and leave 500 for the next call.
        while (this.elapsed >= MS_PER_MINUTE) {
            this.elapsed -= MS_PER_MINUTE;
            this.tickMinute();
        }
    }

    private void tickMinute() {
        // The flags are read before the clock moves. The shift start is then seen as a change from
        // not-2 to 2, and work is queued once per shift, not every minute of it.
        int before = this.readFlags(0);
        // The minute is taken before the clock moves. It names the minute now passing and runs
        // 0..59 through the hour, which the decay split above needs.
        int minute = this.time % 60;
        this.time++;
        for (int i = 0; i < this.needs.length; i++) {
            int was = this.needs[i];
            // The hour's decay is spread over its minutes so that it adds up exactly.
            int decay = this.needDecay[i];
            // Minute m takes decay*(m+1)/60 - decay*m/60, so the sixty minutes of an hour add up
            // to exactly decay with no rounding loss. For example, decay 196608 (3 points) takes
            // 3276 in minute 0 and 3277 in minute 1, and 196608 over the hour. decay * 60 must fit
            // in an int, so decayPerHour may not exceed 35,791,394.
            this.needs[i] = Math.max(0, was - (decay * (minute + 1) / 60 - decay * minute / 60));
            // A need crossing 15 sends its message once.
            if (was >= 15 << 16 && this.needs[i] < 15 << 16) {
                this.post(this.needMessage[i]);
            }
        }
        // The shift has begun: going to work is queued for the player's sim.
        if ((this.readFlags(0) & 2) != 0 && (before & 2) == 0) {
            this.queueTask(ACTION_WORK);
        }
        // This is tested after time++, so it runs when the clock reaches a full hour. The midnight
        // test below works the same way, so the first midnight comes 600 minutes after START_TIME.
        if (this.time % 60 == 0) {
            this.fillWishes();
        }
        if (this.time % MINUTES_PER_DAY == 0) {
            // amounts[0] counts days lived. The bills are paid even when they leave the household
            // in debt, and that raises the alert.
            this.amounts[0]++;
            this.money -= this.bills;
            if (this.money < 0) {
                this.alert = true;
            }
            this.newRequest();
        }
    }

    // ---- money

    public final int getMoney() {
        return this.money;
    }

    /** Adds amount, or spends it when negative. */
    public final void addMoney(int amount) {
        this.money += amount;
    }

    // ---- needs (the stats page and the HUD)

    public final int getStatCount() {
        return this.needs.length;
    }

    public final int getStatName(int need) {
        return this.needName[need];
    }

    /** 0 to 100 in 16.16. */
    public final int getStatValue(int need) {
        return this.needs[need];
    }

    /** The HUD icon of a need below 35. */
    public final int getLeftIcon(int need) {
        return this.needLow[need];
    }

    /** The HUD icon of a need above 65. */
    public final int getRightIcon(int need) {
        return this.needHigh[need];
    }

    /** Raises (or lowers) a need by a 16.16 amount, within 0 to 100. */
    public final void addStat(int need, int amount) {
        this.needs[need] = Math.max(0, Math.min(FULL, this.needs[need] + amount));
    }

    /** The mood: the needs' mean from -100 (all empty) to 100 (all full), in 16.16. */
    public final int getSpeed() {
        if (this.needs.length == 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < this.needs.length; i++) {
            sum += this.needs[i];
        }
        // The sum cannot overflow: at most 255 needs (an unsigned byte count) at FULL make
        // 1,671,168,000. For example, needs 80 and 40 have mean 60, giving (60 - 50) * 2 = 20
        // points, 20 << 16.
        return (sum / this.needs.length - (50 << 16)) * 2;
    }

    /** The behaviour bits that serve the player's needs below 35, for autoplay. */
    public final int getAutoBehavior() {
        int bits = 0;
        for (int i = 0; i < this.needs.length; i++) {
            if (this.needs[i] < 35 << 16) {
                bits |= this.needBits[i];
            }
        }
        return bits;
    }

    // ---- skills (the gauges)

    public final int getSkillCount() {
        return this.skills.length;
    }

    public static int getItemLabel(byte skill) {
        return skillNames[skill];
    }

    public final int getGaugeName(int skill) {
        return skillNames[skill];
    }

    /** 0 to 5.0 in 16.16: the level and the way to the next. */
    public final int getGaugeValue(int skill) {
        return this.skills[skill];
    }

    /** The name of the skill's level. */
    public final int getGaugeText(int skill) {
        return this.levelTexts[this.getSkillLevel(skill)];
    }

    public final int getSkillLevel(int skill) {
        return this.skills[skill] >> 16;
    }

    /** One use of a skill: the higher the level, the smaller the step. */
    public final void raiseStat(int skill) {
        // Level 0 adds 32768 (half a level), level 1 adds 21845 and level 4 adds 10922. From 0,
        // two uses reach level 1. Four more reach level 2, because three steps of 21845 stop at
        // 131071, one short. The cap of 5.0 (327680) keeps getGaugeText within the six level
        // names.
        this.skills[skill] = Math.min(5 << 16, this.skills[skill] + 65536 / (this.getSkillLevel(skill) + 2));
    }

    /** The two images that scroll behind a skill's mastery. */
    public final int getGridXOf(int skill) {
        return this.skillA[skill];
    }

    public final int getGridYOf(int skill) {
        return this.skillB[skill];
    }

    /** The image shown over a skill's mastery. */
    public final int getCountdownOf(int skill) {
        return this.skillResult[skill];
    }

    // ---- people and relationships

    public final int getMemberCount() {
        return this.personName.length;
    }

    public final int getMemberName(int person) {
        return this.personName[person];
    }

    /** The people the player's sim knows. */
    public final int getRosterSize() {
        int n = 0;
        for (int i = 1; i < this.known.length; i++) {
            if (this.known[i]) {
                n++;
            }
        }
        return n;
    }

    public final int getMemberAt(int row) {
        for (int i = 1; i < this.known.length; i++) {
            // Rows count only known people from index 1, as getRosterSize does, so the player's
            // sim never appears. row-- counts down to the wanted one.
            if (this.known[i] && row-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Looks: 0 gender, 1 build, 2 skin. */
    public final int getAttribute(int person, int which) {
        return this.personAttr[person][which];
    }

    /** The catalog type of the house a person lives in. */
    public final int itemTypeOf(int person) {
        return this.personHome[person];
    }

    /** 1 for one who lives in the household, else 0. */
    public final int isEquipped(int person) {
        return this.personFlags0[person] & 1;
    }

    public final int getSlotOf(int person) {
        return this.personRank[person];
    }

    public final int getRankName(int rank) {
        return this.rankName[rank];
    }

    public final int getRowOf(int rank) {
        return this.rankImage[rank];
    }

    public final int getPartner(int person) {
        if (person == 0) {
            return this.partner;
        }
        // There is one partnership, and it involves the player's sim: the partner's partner is 0
        // and everyone else has none.
        return person == this.partner ? 0 : -1;
    }

    /** The relationship state of a person with the player's sim, a group id. */
    public final int getPrimaryStat(int person) {
        int f = this.friendship[person];
        int r = this.romance[person];
        if (person == this.partner) {
            return 8;
        }
        // The tests run in this order: partner, then romance, then friendship. Romance 70 gives
        // Romance (2) and romance 30..69 gives Date (5), whatever the friendship.
        if (r >= 70) {
            return 2;
        }
        if (r >= 30) {
            return 5;
        }
        // Friendship bands are 90 and up Best Friends (6), 60..89 Good Friends (3) and 30..59
        // Friends (0). Below zero, -30..-59 is Disliked (1), -60..-89 Enemies (4) and -90 and
        // below Nemesis (7). From -29 to 29 it is Acquaintance (9).
        return f >= 90 ? 6 : f >= 60 ? 3 : f >= 30 ? 0 : f <= -90 ? 7 : f <= -60 ? 4 : f <= -30 ? 1 : 9;
    }

    /** Fills (bar group, 16.16 fill) pairs for friendship and, if any, romance; -1 ends them. */
    public final void getStats(int person, int[] out) {
        out[0] = GROUP_FRIENDSHIP;
        // Friendship -100..100 maps onto 0..65536. Friendship 50 gives 150 * 65536 / 200 = 49152,
        // three quarters of the bar. Romance 0..100 maps onto the bar the same way, and out[3] is
        // written even when out[2] is -1.
        out[1] = (this.friendship[person] + 100) * 65536 / 200;
        out[2] = this.romance[person] > 0 ? GROUP_ROMANCE : -1;
        out[3] = this.romance[person] * 65536 / 100;
    }

    public final int getTeamName(int group) {
        return this.groupName[group];
    }

    public final int getTeamFlags(int group) {
        return this.groupFlags[group];
    }

    public final void setFlag(int person, int bit) {
        // An int shift uses only the low five bits, so bit 32 would set the same bit as bit 0.
        this.personFlags[person] |= 1 << bit;
    }

    public final boolean hasFlag(int person, int bit) {
        return (this.personFlags[person] & 1 << bit) != 0;
    }

    /** A person's favourite items. */
    public final int getSlotCount(int person) {
        return this.favourites[person].length;
    }

    public final int getSlotItem(int person, int slot) {
        return slot < this.favourites[person].length ? this.favourites[person][slot] : -1;
    }

    /** The player's sim knows its own favourites, and a friend's. */
    public final boolean isSlotItemAvailable(int person, int item) {
        // 30 is the lower edge of Friends in getPrimaryStat.
        return item != -1 && (person == 0 || this.friendship[person] >= 30);
    }

    public final CompactString getItemName(int item) {
        SimsCanvas canvas = SimsCanvas.getInstance();
        return canvas.textFor(canvas.getPeople().getNameId(item));
    }

    private void setRelationship(int person, int f, int r) {
        this.friendship[person] = (byte) f;
        this.romance[person] = (byte) r;
        this.known[person] = true;
    }

    // ---- the request a friend makes (the leader)

    /** The person whose request is open, or -1. */
    public final int getLeaderId() {
        return this.leader;
    }

    public final boolean isActive() {
        return this.leader != -1;
    }

    public final int getLeaderLabel(int person) {
        return person == -1 ? 24 : this.requestLabel[person];
    }

    /** The goal asked for in row i of the request, or -1. */
    public final int getEntry(int row) {
        return this.leader == -1 || row >= 4 ? -1 : this.requestGoals[this.leader][row];
    }

    public final boolean isMarked(int row) {
        return row < 4 && this.marks[row];
    }

    /** True once every goal of the request is met. */
    public final boolean isReady() {
        if (this.leader == -1) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (this.getEntry(i) != -1 && !this.marks[i]) {
                return false;
            }
        }
        return true;
    }

    /** Hands in a met request: its reward is paid and the friendship grows. */
    public final void consume() {
        if (this.isReady()) {
            int person = this.leader;
            this.money += this.requestReward[person];
            // Friendship grows by 20, capped at 100. The marks stay set until the next request
            // clears them.
            this.friendship[person] = (byte) Math.min(100, this.friendship[person] + 20);
            this.leader = -1;
        }
    }

    /** Each morning a known person with a request makes it, unless one is open. */
    private void newRequest() {
        if (this.leader != -1) {
            return;
        }
        int people = this.getRosterSize();
        if (people == 0) {
            return;
        }
        // One known person is drawn per day. If that person has no request (first goal -1), there
        // is no request that day and no second draw.
        int person = this.getMemberAt(this.random.nextInt(people));
        if (this.requestGoals[person][0] != -1) {
            this.leader = person;
            // This is the only place the marks of an earlier request are cleared.
            for (int i = 0; i < 4; i++) {
                this.marks[i] = false;
            }
            this.post(this.requestLabel[person]);
        }
    }

    // ---- goals, wishes and events

    public final int getEntryCount() {
        return this.goalName.length;
    }

    public final int getNameText(int goal) {
        return goal == -1 ? 24 : this.goalName[goal];
    }

    /** The short text of a goal shown on the HUD. */
    public final int getEntryX(int goal) {
        return this.goalText[goal];
    }

    public final int getEntryFlags(int goal) {
        return this.goalFlags[goal];
    }

    /** The goal wished for in slot i, or -1. */
    public final int findEntry(int slot) {
        return slot < WISH_SLOTS ? this.wishes[slot] : -1;
    }

    /** Empties the wish slots; they fill again on the hour. */
    public final void clearEntries() {
        for (int i = 0; i < WISH_SLOTS; i++) {
            this.wishes[i] = -1;
        }
    }

    /** Empties the wish slots and drops the waiting messages, tasks and alert. */
    public final void clearAll() {
        this.clearEntries();
        this.messageCount = 0;
        this.taskCount = 0;
        this.alert = false;
    }

    private void fillWishes() {
        int goals = this.goalName.length;
        for (int slot = 0; slot < WISH_SLOTS; slot++) {
            // Filled slots keep their goal. An empty goal table leaves every slot -1 and also
            // avoids nextInt(0).
            if (this.wishes[slot] != -1 || goals == 0) {
                continue;
            }
            int g = this.random.nextInt(goals);
            for (int i = 0; i < goals; i++, g = (g + 1) % goals) {
                // The search starts at a random goal and steps round the list. It finds a free
                // goal whenever one exists, and skips goals already reached or held in another
                // slot, so no goal sits in two slots. When none is free the slot stays -1.
                if (!this.achieved[g] && this.indexOfWish(g) == -1) {
                    this.wishes[slot] = (short) g;
                    break;
                }
            }
        }
    }

    private int indexOfWish(int goal) {
        for (int i = 0; i < WISH_SLOTS; i++) {
            if (this.wishes[i] == goal) {
                return i;
            }
        }
        return -1;
    }

    /** Something happened: the goals it meets are reached and the request rows it meets marked. */
    public final void triggerEvent(int event) {
        this.lastEvent = event;
        for (int g = 0; g < this.goalEvent.length; g++) {
            // A goal is reached only once. When several goals share the event, all are reached and
            // current ends on the last of them.
            if (this.goalEvent[g] == event && !this.achieved[g]) {
                this.achieved[g] = true;
                this.score += this.goalPoints[g];
                this.amounts[2]++;
                this.current = g;
                this.pending = true;
                int slot = this.indexOfWish(g);
                if (slot != -1) {
                    this.wishes[slot] = -1;
                }
            }
        }
        // Rows are marked by the event alone, whether or not their goal was reached before. Since
        // the marks are cleared when a request opens, only events after that count.
        for (int i = 0; i < 4; i++) {
            int goal = this.getEntry(i);
            if (goal != -1 && this.goalEvent[goal] == event) {
                this.marks[i] = true;
            }
        }
    }

    /** A goal was reached and not yet celebrated. */
    public final boolean hasPendingEvent() {
        return this.pending;
    }

    /** A result screen opens: the reached goal counts as celebrated. */
    public final void prepare() {
        this.pending = false;
    }

    /** The goal reached last. */
    public final int getCurrentIndex() {
        return this.current;
    }

    /** The image of the goal reached last. */
    public final int getTotal() {
        return this.current == -1 ? 0 : this.goalImage[this.current];
    }

    public final int getCurrentEvent() {
        return this.lastEvent;
    }

    public final int getMessageFor(int event) {
        return event < 0 || event >= this.eventText.length ? 24 : this.eventText[event];
    }

    public final int getScore() {
        return this.score;
    }

    /** 1 and up: the levels whose score is reached. */
    public final int getLevel() {
        int level = 0;
        // For example, minScores 0, 100 and 300 with score 150 give level 2, and getTitleId then
        // uses title 1.
        while (level < this.levelScore.length && this.score >= this.levelScore[level]) {
            level++;
        }
        return level;
    }

    public final int getTitleId() {
        // The max covers a score below the first minScore, where getLevel returns 0.
        return this.levelTitle[Math.max(0, this.getLevel() - 1)];
    }

    /** The bonus opens at the top level, or by the cheat. */
    public final boolean isUnlocked() {
        // This is true once the last minScore is reached.
        return this.unlocked || this.getLevel() == this.levelScore.length;
    }

    public final int getAmount(int which) {
        return this.amounts[which];
    }

    // ---- messages and the task queue

    private void post(int text) {
        // Eight messages at most. When the queue is full, the new text is dropped without notice.
        if (this.messageCount < this.messages.length) {
            this.messages[this.messageCount++] = text;
        }
    }

    /** Takes the oldest message, or -1. */
    public final int nextMessageId() {
        if (this.messageCount == 0) {
            return -1;
        }
        int text = this.messages[0];
        // Oldest first: the rest move down one place.
        System.arraycopy(this.messages, 1, this.messages, 0, --this.messageCount);
        return text;
    }

    /** Takes the alert raised when the bills left the household in debt. */
    public final boolean hasAlert() {
        // Reading clears the alert, so each debt at midnight is reported once.
        boolean raised = this.alert;
        this.alert = false;
        return raised;
    }

    private void queueTask(int action) {
        // Four actions at most. Further ones are dropped.
        if (this.taskCount < this.tasks.length) {
            this.tasks[this.taskCount++] = action;
        }
    }

    /** The action waiting first for the player's sim, or -1. */
    public final int peek() {
        return this.taskCount == 0 ? -1 : this.tasks[0];
    }

    public final void skip() {
        if (this.taskCount > 0) {
            System.arraycopy(this.tasks, 1, this.tasks, 0, --this.taskCount);
        }
    }

    // ---- the job (careers are rows, their levels columns)

    public final int getChoice(int person) {
        return person == 0 ? this.career : -1;
    }

    public final int getChoiceDetail(int person) {
        return person == 0 ? this.jobLevel : 0;
    }

    /** Takes job (career, level); a career of -1 quits. */
    public final void setCursor(int career, int level) {
        this.career = career;
        this.jobLevel = level;
        this.performance = 0;
        this.missed = 0;
    }

    public final int rowLength(int career) {
        return this.jobTitle[career].length;
    }

    public final int getChoiceText(int career, int level) {
        return this.jobTitle[career][level];
    }

    public final int getEquipName(int career) {
        return this.careerName[career];
    }

    /** What a career asks for, shown when a job is out of reach. */
    public final int getDescription(int career) {
        return this.careerText[career];
    }

    /** The object type the sim leaves by for work. */
    public final int getChoiceItemIndex(int career) {
        return this.careerTarget[career];
    }

    public final int getEquipEntry(int career) {
        return this.careerEntry[career];
    }

    /** The boss. */
    public final int getEquipOwner(int career) {
        return this.careerBoss[career];
    }

    public final int getEquipDescription(int career, int level) {
        return this.jobText[career][level];
    }

    /** The pay of a shift. */
    public final int getEquipPower(int career, int level) {
        return this.jobPay[career][level];
    }

    public final int getEquipFlags(int career, int level) {
        return this.jobFlags[career][level];
    }

    public final int getEquipStart(int career, int level) {
        return this.jobStart[career][level];
    }

    public final int getEquipEnd(int career, int level) {
        return this.jobEnd[career][level];
    }

    /** The skill levels a job asks for: (skill, level) twice, -1 for none. */
    public final byte[] getRewards(int career, int level) {
        return this.jobNeeds[career][level];
    }

    public final boolean isAvailable(int career, int level) {
        byte[] needs = this.jobNeeds[career][level];
        // i steps over 0 and 2, the two (skill, level) pairs. A pair with skill -1 asks for
        // nothing.
        for (int i = 0; i < 4; i += 2) {
            if (needs[i] != -1 && this.getSkillLevel(needs[i]) < needs[i + 1]) {
                return false;
            }
        }
        return true;
    }

    private boolean worksToday() {
        int day = this.time / MINUTES_PER_DAY;
        // workedDay stops a second shift on a day already worked or missed. day % 7 indexes
        // TRAIT_MASKS with day 0 on the first day name, so the clock starts on a Sunday.
        return this.career != -1 && this.workedDay != day
                && (this.jobFlags[this.career][this.jobLevel] & TRAIT_MASKS[day % 7]) != 0;
    }

    /** For the player's sim: 1 in the hour before the shift, 2 once it has begun; 0 otherwise. */
    public final int readFlags(int person) {
        if (person != 0 || !this.worksToday()) {
            return 0;
        }
        int now = this.getProgress();
        int start = this.jobStart[this.career][this.jobLevel];
        // These are minutes of the day with no wrap. For a start before 01:00, the hour before
        // begins at midnight and the previous evening is not counted.
        if (now >= start - 60 && now < start) {
            return 1;
        }
        return now >= start && now < this.jobEnd[this.career][this.jobLevel] ? 2 : 0;
    }

    /** True while a person can set off for work; place, if given, must be the workplace. */
    public final boolean isAvailable(Item place, int person) {
        // readFlags is nonzero only with a career, so careerTarget is never indexed with -1 here.
        return this.readFlags(person) != 0 && (place == null || place.getType() == this.careerTarget[this.career]);
    }

    /** Today's hours of a person's shift: 2 the hour it starts, 4 the hours after; 24 is tomorrow's 0. */
    public final int getCellFlags(int person, int hour) {
        if (person != 0 || !this.worksToday() || hour >= 24) {
            return 0;
        }
        int start = this.jobStart[this.career][this.jobLevel] / 60;
        int end = this.jobEnd[this.career][this.jobLevel] / 60;
        // The end hour itself gives 0. Start 540 and end 1020 give 2 at hour 9, 4 at hours 10..16
        // and 0 from 17.
        return hour == start ? 2 : hour > start && hour < end ? 4 : 0;
    }

    /** A shift was missed: the standing drops, and the third miss in a row loses the job. */
    public final void completeLink() {
        // The day is marked as handled, so worksToday is false for the rest of it and the shift is
        // neither offered nor counted twice.
        this.workedDay = this.time / MINUTES_PER_DAY;
        this.performance = Math.max(0, this.performance - 25);
        // Only a work task at the head of the queue is dropped. One waiting behind another action
        // stays.
        if (this.peek() == ACTION_WORK) {
            this.skip();
        }
        // finish sets missed back to 0, so only three misses with no worked shift between lose the
        // job. setCursor(-1, 0) also clears performance and missed.
        if (++this.missed >= 3) {
            this.setCursor(-1, 0);
        }
    }

    /** A shift was worked: it is paid and the standing grows. */
    public final void finish() {
        if (this.career == -1) {
            return;
        }
        this.workedDay = this.time / MINUTES_PER_DAY;
        this.lastPay = this.jobPay[this.career][this.jobLevel];
        this.money += this.lastPay;
        this.amounts[1] += this.lastPay;
        this.missed = 0;
        // Each worked shift adds 34, so three shifts reach 100 (102 capped). A miss takes 25 off,
        // floored at 0.
        this.performance = Math.min(100, this.performance + 34);
        // The report is chosen after the standing rises, so the shift that fills it already
        // reports the promotion. At the top level isFull is false and the plain report is used.
        this.shiftText = this.shiftTexts[this.isFull() ? 0 : 1];
        if (this.peek() == ACTION_WORK) {
            this.skip();
        }
    }

    /** The pay of the last shift. */
    public final int getPrice() {
        return this.lastPay;
    }

    /** The report of the last shift. */
    public final int getPendingValue() {
        return this.shiftText;
    }

    /** The standing is full and a higher level exists: a promotion is due. */
    public final boolean isFull() {
        return this.career != -1 && this.performance >= 100 && this.jobLevel + 1 < this.rowLength(this.career);
    }

    // ---- choices offered as yes/no events

    public final int nextIndex() {
        int n = this.choiceOverview.length;
        // nextInt throws IllegalArgumentException on zero, so at least one choice must exist.
        int c = this.random.nextInt(n);
        // The loop steps past removed choices. When all are removed, it ends after n steps on the
        // choice it began with.
        for (int i = 0; i < n && this.removed[c]; i++) {
            c = (c + 1) % n;
        }
        return c;
    }

    public final int getOverviewText(int choice) {
        return this.choiceOverview[choice];
    }

    public final int getStatsText(int choice) {
        return this.choiceStats[choice];
    }

    public final int getNotesText(int choice) {
        return this.choiceNotes[choice];
    }

    public final int flagsOf(int choice) {
        return this.choiceFlags[choice];
    }

    /** The outcome of answering yes (0) or no (1). */
    public final int lookupSlot(int choice, boolean yes) {
        return yes ? 0 : 1;
    }

    public final int getDetailText(int choice, int outcome) {
        return this.outcomeText[choice][outcome];
    }

    /** Applies an outcome. */
    public final void setPair(int choice, int outcome) {
        this.money += this.outcomeMoney[choice][outcome];
    }

    /** The choice is settled and not offered again. */
    public final void removeAt(int choice) {
        this.removed[choice] = true;
    }

    // ---- stock

    public final int getOwnedCount(int item) {
        return this.counts[item];
    }

    public final void addStock(int item, int amount) {
        // The count is floored at 0. The sum is cast to short, so counts above 32767 wrap.
        this.counts[item] = (short) Math.max(0, this.counts[item] + amount);
    }

    /** The items in stock. */
    public final int getInventorySize() {
        int n = 0;
        for (int i = 0; i < this.counts.length; i++) {
            if (this.counts[i] > 0) {
                n++;
            }
        }
        return n;
    }

    public final int getItemAt(int row) {
        for (int i = 0; i < this.counts.length; i++) {
            if (this.counts[i] > 0 && row-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /** An item was bought: the event of buying it happens. */
    public final void markReady(int item) {
        if (this.itemEvent[item] != -1) {
            this.triggerEvent(this.itemEvent[item]);
        }
    }

    /** An object of a catalog kind was placed on the lot. */
    public final void markDone(int kind) {
        // A long holds kinds 0..63. A long shift uses only the low six bits, so kind 64 would set
        // the same bit as kind 0.
        this.placed |= 1L << kind;
    }

    /**
     * A row of the list FIRE on the player's sim opens: a person or object of kind that the cursor
     * can pick stands on the lot shown, the player's sim (kind 0) aside.
     */
    public final boolean hasEntry(int kind) {
        Item sprite = SimsCanvas.getInstance().getListScreen().findSpriteByKind(kind);
        // Kind 0 is the player's sim and is left out even when it stands on the lot.
        return kind != 0 && sprite != null && sprite.accepts(1);
    }

    /** What the household can pay for: its money. */
    public final int getLimit() {
        return this.money;
    }

    // ---- places of the town

    public final int getLocationCount() {
        return this.placeFlags.length;
    }

    public final int getLocationFlags(int place) {
        return this.placeFlags[place];
    }

    public final int getLocationOwner(int place) {
        return this.placeOwner[place];
    }

    public final int getLocationTeam(int place) {
        return this.placeGroup[place];
    }

    public final boolean canSpawnAt(int place) {
        return (this.placeFlags[place] & 8) != 0;
    }

    // ---- actions and their menus

    public final int getActionFlags(int action) {
        return action >= 0 && action < this.actionFlags.length ? this.actionFlags[action] : 0;
    }

    /** The label of an action; 24 when it has none. */
    public final int getActionFor(int action) {
        return action >= 0 && action < this.actionText.length ? this.actionText[action] : 24;
    }

    /** The action the next menu opens on, and the choice a mini-game is played for; -1 for none. */
    public final void setHighlightedAction(int action) {
        this.highlight = action;
    }

    public final int getSelection() {
        return this.highlight;
    }

    /** Fills menu (labels) and flags (action codes) with the actions of an object or a sim. */
    public final void buildPath(Item target, short[] menu, short[] flags) {
        boolean sim = target.hasFlag(0x4000);
        int type = sim ? -1 : target.getType();
        this.shownTitle = sim ? this.getMemberName(target.getId()) : target.getNameId();
        this.shownCount = 0;
        this.grouped = false;
        // A menu holds at most 50 entries, and further matching rows are dropped. Sims (flag
        // 0x4000) match the rows of type -1 and take the person's name as title. Objects match the
        // rows of their own type and take their own name.
        for (int i = 0; i < this.menuType.length && this.shownCount < this.shownLabels.length; i++) {
            if (this.menuType[i] == type) {
                this.shownLabels[this.shownCount] = this.menuLabel[i];
                this.shownCodes[this.shownCount] = this.menuCode[i];
                this.shownGroups[this.shownCount++] = this.menuGroup[i];
            }
        }
        this.fill(menu, flags, -1);
    }

    /**
     * Too long to show at once: grouped actions collapse into one entry that opens their sub-menu.
     * The model keeps the full menu itself, so alt (the screen's copy of the full codes) is not read
     * here, nor by openSubMenu and restoreMenu.
     */
    public final void buildAlt(short[] menu, short[] flags, short[] alt) {
        this.grouped = true;
        this.fill(menu, flags, 0);
    }

    /** Shows the actions of one sub-menu. */
    public final void openSubMenu(short[] menu, short[] flags, short[] alt, short group) {
        // The group id becomes the sub-menu's title.
        SimsCanvas.initMenuEmpty(menu, group);
        SimsCanvas.initMenuEmpty(flags, group);
        for (int i = 0; i < this.shownCount; i++) {
            if (this.shownGroups[i] == group) {
                SimsCanvas.appendMenuItem(menu, this.shownLabels[i]);
                SimsCanvas.appendMenuItem(flags, this.shownCodes[i]);
            }
        }
    }

    /** Back from a sub-menu: the object's menu again, grouped if it was. */
    public final void restoreMenu(short[] menu, short[] flags, short[] alt) {
        this.fill(menu, flags, this.grouped ? 0 : -1);
    }

    /**
     * Writes the shown entries: every one for group -1, else the ungrouped ones and one opener (code
     * -2, labelled with the sub-menu) per group.
     */
    private void fill(short[] menu, short[] flags, int group) {
        SimsCanvas.initMenuEmpty(menu, this.shownTitle);
        SimsCanvas.initMenuEmpty(flags, this.shownTitle);
        for (int i = 0; i < this.shownCount; i++) {
            int g = this.shownGroups[i];
            if (group == -1 || g == 0) {
                SimsCanvas.appendMenuItem(menu, this.shownLabels[i]);
                SimsCanvas.appendMenuItem(flags, this.shownCodes[i]);
            } else if (this.indexOfGroup(g) == i) {
                SimsCanvas.appendMenuItem(menu, g);
                SimsCanvas.appendMenuItem(flags, -2);
            }
        }
        if (this.highlight != -1) {
            // The count is read from flags[0] and entry i from index 5 + i. The entry whose code
            // equals highlight is selected. Openers carry -2, so an action inside a collapsed
            // group is not selected here.
            for (int i = 0; i < flags[0]; i++) {
                if (flags[5 + i] == this.highlight) {
                    SimsCanvas.selectMenuItem(menu, menu[5 + i]);
                }
            }
        }
    }

    private int indexOfGroup(int group) {
        for (int i = 0; i < this.shownCount; i++) {
            if (this.shownGroups[i] == group) {
                return i;
            }
        }
        return -1;
    }

    /** The ingredients in stock, each entry doing action code with it. */
    public final void listCatalogItems(short[] menu, short[] flags, short code) {
        this.listStock(menu, flags, code, 1);
    }

    /** The repair tools in stock. */
    public final void listCatalogTools(short[] menu, short[] flags, short code) {
        this.listStock(menu, flags, code, 2);
    }

    /** Everything in stock. */
    public final void listOwnedItems(short[] menu, short[] flags, short code) {
        this.listStock(menu, flags, code, -1);
    }

    private void listStock(short[] menu, short[] flags, int code, int kind) {
        PeopleView catalog = SimsCanvas.getInstance().getPeople();
        SimsCanvas.initMenuEmpty(menu, this.getActionFor(code));
        SimsCanvas.initMenuEmpty(flags, this.getActionFor(code));
        for (int i = 0; i < this.counts.length; i++) {
            // Kind -1 lists everything in stock. Otherwise the item's flags must hold the bit: 1
            // cooks, 2 repairs. Every entry carries the same code, so ownedActionArg finds the
            // item again through its label.
            if (this.counts[i] > 0 && (kind == -1 || (this.itemFlags[i] & kind) != 0)) {
                SimsCanvas.appendMenuItem(menu, catalog.getNameId(i));
                SimsCanvas.appendMenuItem(flags, code);
            }
        }
    }

    /** The item in stock a menu entry names, or -1. */
    public final int ownedActionArg(short label) {
        PeopleView catalog = SimsCanvas.getInstance().getPeople();
        for (int i = 0; i < this.counts.length; i++) {
            // If two items in stock share a name, the first one is returned.
            if (this.counts[i] > 0 && catalog.getNameId(i) == label) {
                return i;
            }
        }
        return -1;
    }

    /** Where the player's sim stood when its last action ended. */
    public final void setScroll(int y) {
        this.scroll = y;
    }

    // ---- the cheat menu

    /**
     * 0 runs an hour ahead, 1 a day; 2 fills the needs; 3..11 set the relationship with the
     * request's person (Friends, Disliked, Romance, Good Friends, Enemies, Date, Best Friends,
     * Nemesis, Partner); 12 makes everyone a friend; 13..22 raise and lower skills 0..4; 23 meets
     * the request; 24 unlocks the bonus; 25 fills the stock.
     */
    public final void setDialog(int cheat) {
        int person = this.leader;
        switch (cheat) {
            case 0:
                this.skipTo = this.time + 60;
                break;
            case 1:
                this.skipTo = this.time + MINUTES_PER_DAY;
                break;
            case 2:
                for (int i = 0; i < this.needs.length; i++) {
                    this.needs[i] = FULL;
                }
                break;
            // Each value lies inside a band of getPrimaryStat, so cheat c leaves the person in
            // group c - 3. The values are 40 Friends, -40 Disliked, romance 80 Romance, 70 Good
            // Friends, -70 Enemies, romance 40 Date, 95 Best Friends and -95 Nemesis. Cheat 11
            // also sets partner, which getPrimaryStat tests first.
            case 3:
                this.setRelationship(person, 40, 0);
                break;
            case 4:
                this.setRelationship(person, -40, 0);
                break;
            case 5:
                this.setRelationship(person, 60, 80);
                break;
            case 6:
                this.setRelationship(person, 70, 0);
                break;
            case 7:
                this.setRelationship(person, -70, 0);
                break;
            case 8:
                this.setRelationship(person, 40, 40);
                break;
            case 9:
                this.setRelationship(person, 95, 0);
                break;
            case 10:
                this.setRelationship(person, -95, 0);
                break;
            case 11:
                this.setRelationship(person, 100, 100);
                this.partner = person;
                break;
            case 12:
                // This starts at 1, so the player's sim is left alone. Friendship is raised to at
                // least 40, the Friends band, but never lowered. Romance is kept, and everyone
                // becomes known.
                for (int i = 1; i < this.friendship.length; i++) {
                    this.setRelationship(i, Math.max(40, this.friendship[i]), this.romance[i]);
                }
                break;
            case 23:
                for (int i = 0; i < 4; i++) {
                    this.marks[i] = true;
                }
                break;
            case 24:
                this.unlocked = true;
                break;
            case 25: {
                PeopleView catalog = SimsCanvas.getInstance().getPeople();
                for (int i = 0; i < this.counts.length; i++) {
                    this.counts[i] = (short) catalog.getMaxCount(i);
                }
                break;
            }
            default:
                if (cheat >= 13 && cheat <= 22) {
                    // The skill is (cheat - 13) / 2, so 13 and 14 act on skill 0 and 21 and 22 on
                    // skill 4. An odd cheat raises, an even one lowers.
                    int skill = (cheat - 13) >> 1;
                    int level = this.getSkillLevel(skill) + ((cheat & 1) != 0 ? 1 : -1);
                    // The level is clamped to 0..5 and stored as a whole level, so progress toward
                    // the next level is dropped.
                    this.skills[skill] = Math.max(0, Math.min(5, level)) << 16;
                }
                break;
        }
    }

    // ---- the profile

    public final void save(DataOutputStream out) throws IOException {
        // The order here and in load must match field for field. The arrays go without their
        // lengths, which come from resource 61, so a profile reads back correctly only against the
        // same table sizes.
        out.writeInt(this.time);
        out.writeInt(this.money);
        out.writeInt(this.score);
        out.writeInt(this.lastPay);
        out.writeInt(this.shiftText);
        out.writeInt(this.scroll);
        // These four are written as bytes. readByte is signed, so career -1 comes back as -1.
        // career, jobLevel, performance (0..100) and missed must stay within -128..127.
        out.writeByte(this.career);
        out.writeByte(this.jobLevel);
        out.writeByte(this.performance);
        out.writeByte(this.missed);
        out.writeInt(this.workedDay);
        // These go as shorts, so -1 survives. The ids must fit in -32768..32767.
        out.writeShort(this.leader);
        out.writeShort(this.partner);
        out.writeShort(this.current);
        out.writeShort(this.lastEvent);
        out.writeBoolean(this.pending);
        out.writeBoolean(this.unlocked);
        out.writeLong(this.placed);
        for (int i = 0; i < 3; i++) {
            out.writeInt(this.amounts[i]);
        }
        for (int i = 0; i < this.needs.length; i++) {
            out.writeInt(this.needs[i]);
        }
        for (int i = 0; i < this.skills.length; i++) {
            out.writeInt(this.skills[i]);
        }
        for (int i = 0; i < this.friendship.length; i++) {
            out.writeByte(this.friendship[i]);
            out.writeByte(this.romance[i]);
            out.writeBoolean(this.known[i]);
            out.writeInt(this.personFlags[i]);
        }
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(this.marks[i]);
        }
        for (int i = 0; i < WISH_SLOTS; i++) {
            out.writeShort(this.wishes[i]);
        }
        for (int i = 0; i < this.achieved.length; i++) {
            out.writeBoolean(this.achieved[i]);
        }
        for (int i = 0; i < this.removed.length; i++) {
            out.writeBoolean(this.removed[i]);
        }
        for (int i = 0; i < this.counts.length; i++) {
            out.writeShort(this.counts[i]);
        }
    }

    public final void load(DataInputStream in) throws IOException {
        // Session fields are not in the profile and keep their values. These are skipTo, held,
        // highlight, elapsed and the message and task queues.
        this.time = in.readInt();
        this.money = in.readInt();
        this.score = in.readInt();
        this.lastPay = in.readInt();
        this.shiftText = in.readInt();
        this.scroll = in.readInt();
        this.career = in.readByte();
        this.jobLevel = in.readByte();
        this.performance = in.readByte();
        this.missed = in.readByte();
        this.workedDay = in.readInt();
        this.leader = in.readShort();
        this.partner = in.readShort();
        this.current = in.readShort();
        this.lastEvent = in.readShort();
        this.pending = in.readBoolean();
        this.unlocked = in.readBoolean();
        this.placed = in.readLong();
        for (int i = 0; i < 3; i++) {
            this.amounts[i] = in.readInt();
        }
        for (int i = 0; i < this.needs.length; i++) {
            this.needs[i] = in.readInt();
        }
        for (int i = 0; i < this.skills.length; i++) {
            this.skills[i] = in.readInt();
        }
        for (int i = 0; i < this.friendship.length; i++) {
            this.friendship[i] = in.readByte();
            this.romance[i] = in.readByte();
            this.known[i] = in.readBoolean();
            this.personFlags[i] = in.readInt();
        }
        for (int i = 0; i < 4; i++) {
            this.marks[i] = in.readBoolean();
        }
        for (int i = 0; i < WISH_SLOTS; i++) {
            this.wishes[i] = in.readShort();
        }
        for (int i = 0; i < this.achieved.length; i++) {
            this.achieved[i] = in.readBoolean();
        }
        for (int i = 0; i < this.removed.length; i++) {
            this.removed[i] = in.readBoolean();
        }
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = in.readShort();
        }
    }
}
