import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the first demo's 112 resources (the folder and names PathTable gives), read through
 * app.data.PathTable and app.graphics.ImageLoader, each exactly PathTable's size, in the formats
 * their readers give in their Javadoc: 0 the short lists (SimsCanvas), 3 the sprite bank (Sprites),
 * 31 the text table (SimsCanvas), 49 the repair game's paths (GameScreen.loadResources), 61 the
 * household (Campaign), 62 the kinds and actions (Item), 64 the lots and catalog (PeopleView), the
 * 16 sounds of KeyCodeTable (short MIDI: clicks, music, ambience), and blank one-colour palette PNGs
 * for the rest. Data files end in zero bytes; a PNG is filled out by a private ancillary chunk, a
 * MIDI by a text event. Run from the project root:
 * java tools/FirstDemoResources.java
 */
public class FirstDemoResources {
    /**
     * Read from PathTable's source when the class loads, so the tool runs only from the project
     * root.
     */
    static final int[] SIZES = readSizes();
    static final int[] SOUNDS = {105, 109, 103, 107, 96, 97, 98, 99, 100, 101, 102, 111, 92, 94, 88, 90};
    static final int MUSIC = 111;
    /** Images the bank's frames use, all 240x320; people's figures are drawn from 78, recoloured per sim. */
    static final int[] PLAIN = {1, 2, 4, 5, 6, 9, 10, 14, 15, 17, 19, 20, 21, 22};
    static final int SIM_IMAGE = 78;
    static final int SIM_COLOUR = 0xE08040;
    static final int TILES = 42;
    /** Texts of the data, from here on. */
    static final int DATA_TEXT = 940;

    public static void main(String[] args) throws IOException {
        File dir = new File("src/main/resources/sims3");
        dir.mkdirs();
        for (int n = 0; n < SIZES.length; n++) {
            byte[] data;
            // The special resources come first; isSound and png only see the others.
            switch (n) {
                case 0: data = lists(); break;
                case 3: data = bank(); break;
                case 31: data = texts(); break;
                case 49: data = paths(); break;
                case 61: data = household(); break;
                case 62: data = kinds(); break;
                case 64: data = lots(); break;
                default:
                    data = isSound(n) ? midi(SIZES[n]) : png(n, SIZES[n]);
            }
            // Short data is padded with zero bytes to the exact size. Longer data stops the run
            // before this file is written.
            if (data.length > SIZES[n]) {
                throw new IllegalStateException("resource " + n + " is " + data.length + " bytes, more than " + SIZES[n]);
            }
            FileOutputStream out = new FileOutputStream(new File(dir, name(n)));
            out.write(java.util.Arrays.copyOf(data, SIZES[n]));
            out.close();
        }
    }

    static int[] readSizes() {
        try {
            String src = new String(java.nio.file.Files.readAllBytes(new File("src/main/java/app/data/PathTable.java").toPath()), "UTF-8");
            // The table runs from the first '{' after the first "sizes" to the next '}', so it
            // must be a flat literal with no braces or comments inside.
            String table = src.substring(src.indexOf('{', src.indexOf("sizes")) + 1, src.indexOf('}', src.indexOf("sizes")));
            // split drops a trailing empty piece, so a trailing comma is accepted. Integer.decode
            // takes both decimal and 0x hex.
            String[] parts = table.replaceAll("\\s", "").split(",");
            int[] sizes = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                sizes[i] = Integer.decode(parts[i]);
            }
            return sizes;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base-26 letter names: a..z, aa..az, ba.. */
    static String name(int n) {
        // Bijective base 26: 25 is z, 26 is aa, 52 is ba, 111 is dh.
        return n < 26 ? String.valueOf((char) ('a' + n)) : name(n / 26 - 1) + (char) ('a' + n % 26);
    }

    static boolean isSound(int n) {
        for (int s : SOUNDS) {
            if (s == n) {
                return true;
            }
        }
        return false;
    }

    // ---- writing helpers

    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * Big-endian, as DataOutputStream writes. s and b keep only the low 16 and 8 bits, so -13
         * becomes 0xFFF3. An IOException from the byte array stream is turned unchecked.
         */
        Out s(int... v) { for (int x : v) { try { writeShort(x); } catch (IOException e) { throw new IllegalStateException(e); } } return this; }
        Out b(int... v) { for (int x : v) { try { writeByte(x); } catch (IOException e) { throw new IllegalStateException(e); } } return this; }
        Out i(int... v) { for (int x : v) { try { writeInt(x); } catch (IOException e) { throw new IllegalStateException(e); } } return this; }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    // ---- 0: the short lists, layouts 0..63 as (type, argument) pairs, then the flag images

    static byte[] lists() {
        short[][] lists = new short[96][];
        // the default panel: a framed box, its title (label slot 0) and a wrapped text
        short[] panel = {6, 0, 14, -13, 15, 0, 16, 2};
        for (int i = 0; i < 64; i++) {
            // All 64 layouts share one array, which is only read.
            lists[i] = panel;
        }
        // A negative argument of 14 names a label slot: -13 is slot 0, -14 slot 1, -15 slot 2.
        lists[1] = new short[] {25, 4, 14, -13, 15, 0, 16, 3};
        lists[2] = new short[] {25, 4, 14, -13, 15, 0, 28, 0};
        lists[3] = new short[] {25, 4, 11, -14, 15, 0, 11, -15, 15, 0, 27, 2};
        // the in-game pages whose rows are chosen, a list (type 27) under the title, the options
        // list's row that opens it: household 14 (list argument 7), inventory 12 (5); a shop's goods
        // 22 (9), the build list 23 (10), titled Buy
        int[][] pages = {{14, 7, 116}, {12, 5, 122}, {22, 9, -13}, {23, 10, 932}};
        for (int[] p : pages) {
            lists[p[0]] = new short[] {6, 0, 14, (short) p[2], 15, 0, 27, (short) p[1]};
        }
        // the other pages the options list opens, each covering the screen: a list or a weighted
        // spacer (22) takes the height left. Stats 17: the player's sim with its favourites (33).
        // Request 11: the asker (32), the text, the request's goal rows (list 4). Needs 10: the
        // household's title, level and score (label slots 1 to 3) over the needs (list 3). Skills
        // 16: the sim's name and the last event's message (slots 1, 2) over a gauge per skill (34)
        lists[17] = new short[] {6, 0, 14, 117, 15, 0, 33, 0, 22, 1};
        lists[11] = new short[] {6, 0, 14, 118, 15, 0, 32, 0, 16, 2, 27, 4};
        // t finds "Level" and "Score" among the data texts, which the static blocks fill before
        // main runs.
        lists[10] = new short[] {6, 0, 14, 119, 15, 0, 14, -14, 15, 0, 9, (short) t("Level"), 10, -15, 15, 0,
            9, (short) t("Score"), 10, -16, 15, 0, 27, 3};
        lists[16] = new short[] {6, 0, 14, 120, 15, 0, 14, -14, 15, 0, 14, -15, 15, 0, 34, 0, 34, 1, 34, 2, 34, 3, 34, 4, 22, 1};
        // under a Household or Inventory button: a member's page, its name, partner and rank (slots 1
        // to 4), the relationship meters (35) and its favourites (36); a recipe's page, its name
        // (slot 1) over its parts (list 6)
        lists[15] = new short[] {6, 0, 14, -14, 15, 0, 9, -15, 10, -16, 15, 0, 14, -17, 15, 0, 35, 0, 36, 0};
        lists[13] = new short[] {6, 0, 14, -14, 15, 0, 27, 6};
        // the job page: its title, then the job's name, description, pay, workplace, boss, days,
        // hours and perks (label slots 1 to 9), over the screen; a job offered (8) shows its question
        // below them
        lists[5] = new short[] {6, 0, 14, -14, 22, 1};
        lists[6] = new short[] {6, 0, 14, -14, 15, 0, 14, -15, 15, 0, 14, -16, 15, 0, 14, -17, 15, 0, 14, -18, 15, 0,
            14, -19, 15, 0, 14, -20, 15, 0, 14, -21, 15, 0, 14, -22, 22, 1};
        lists[8] = new short[] {6, 0, 14, -14, 15, 0, 14, -15, 15, 0, 14, -16, 15, 0, 14, -17, 15, 0, 14, -18, 15, 0,
            14, -19, 15, 0, 14, -20, 15, 0, 14, -21, 15, 0, 16, 2};
        // the front-end's main menu and options (MenuScreen), after the in-game screen's 1 to 25
        lists[26] = new short[] {30, 0, 27, 0};
        lists[27] = new short[] {30, 0, 27, 1};
        for (int i = 64; i < 96; i++) {
            // Lists 64 to 95 are written as a zero length.
            lists[i] = new short[0];
        }
        // The list count, then each list's length and values, all as shorts.
        Out o = new Out().s(lists.length);
        for (short[] list : lists) {
            o.s(list.length);
            for (short v : list) {
                o.s(v);
            }
        }
        return o.bytes();
    }

    // ---- 3: the sprite bank

    static int colour(int n) {
        switch (n) {
            case 0: return 0x000000;
            case 1: return 0xFFFFFF;
            case 61: return 0xFF4040;
            case 62: return 0x40C040;
            case 63: return 0xE0C040;
            case 64: return 0xC04040;
            case 75: return 0x808080;
            case 76: return 0x203850;
            case 77: return 0x6090C0;
            // The int product wraps before the mask: n = 2 gives 0x5E366E.
            default: return (n * 0x2F1B37) & 0xFFFFFF;
        }
    }

    /** Width, height, offset x, offset y, frames, boxes (and the step between them, 2 if not given) of a sprite id. */
    static int[] shape(int id) {
        // Order matters. These ids are tested before the broad rule for ids below 100 or from 557,
        // which would otherwise take 62, 64 to 69, 80 to 99, 574, 603 and the rest.
        if (id == TILES) return new int[] {16, 8, 0, 0, 4, 1};
        if (id >= 64 && id < 70) return new int[] {12, 24, -6, -22, 2, 2};
        if (id >= 80 && id < 100) return new int[] {16, 16, -8, -12, 2, 2};
        if (id >= 557 && id <= 560) return new int[] {8, 8, 0, 0, 2, 1};
        if (id == 566 || id == 567) return new int[] {240, 14, 0, 0, 1, 2};
        if (id == 584 || id == 585) return new int[] {240, 15, -120, 0, 1, 2};
        if (id == 593) return new int[] {240, 20, 0, 0, 1, 8};
        if (id == 632 || id == 650) return new int[] {64, 24, 0, 0, 1, 4};
        if (id == 667) return new int[] {240, 16, 0, 0, 1, 2};
        if (id == 600 || id == 607 || id == 608 || id == 627) return new int[] {20, 20, 0, 0, 8, 2};
        // a pot's heat, drawn up from the pot (the clip shows as much as it holds)
        if (id >= 609 && id <= 611) return new int[] {12, 40, 4, -40, 8, 2};
        // the repair's cursor, drawn half a row down: level with the path that its band sends a spark along
        if (id == 621 || id == 622) return new int[] {12, 12, 0, 24, 8, 2};
        // a spot to clean, a frame a scrub: four scrubs a spot, so five fit in the cleaning game's time
        if (id == 603) return new int[] {12, 12, 0, 0, 4, 2};
        // a result's picture, the sim's name and the caption below it: its two boxes a line apart
        if (id == 62) return new int[] {12, 12, 0, 0, 8, 2, 14};
        // the frame of panels and lists, as thin as the two pixels a list's rows start within it
        if (id == 574) return new int[] {2, 2, 0, 0, 8, 2};
        if (id < 100 || id >= 557) return new int[] {12, 12, 0, 0, 8, 2};
        return new int[] {12, 12, 0, 0, 1, 1};
    }

    static byte[] bank() {
        // 100 colours as ints, then 700 sprites. Each sprite is a frame count, then per frame its
        // box count, image, size, offset and boxes.
        Out o = new Out().s(100);
        for (int n = 0; n < 100; n++) {
            o.i(colour(n));
        }
        o.s(700);
        for (int id = 0; id < 700; id++) {
            int[] s = shape(id);
            // Ids 64 to 69 use the sim image. The rest cycle through PLAIN by id, so id 14 uses
            // image 1 again.
            int image = id >= 64 && id < 70 ? SIM_IMAGE : PLAIN[id % PLAIN.length];
            o.s(s[4]);
            for (int f = 0; f < s[4]; f++) {
                // floor tiles: 0 and 1 floor, 2 and 3 wall
                int img = id == TILES ? PLAIN[f < 2 ? 1 : 5] : image;
                // the borders MenuBase.paintBorder draws (574 to 579) clip one edge frame, an odd
                // one, to any span: the top and bottom edges are as wide as the screen, the sides as high
                boolean edge = id >= 574 && id <= 579 && (f & 1) != 0;
                // Only odd frames are edges: frames 1 and 5 become 240 wide, 3 and 7 become 320
                // high.
                o.b(s[5]).s(img, 0, 0, edge && f % 4 == 1 ? 240 : s[0], edge && f % 4 == 3 ? 320 : s[1], s[2], s[3], 100);
                for (int b = 0; b < s[5]; b++) {
                    // Each box lies one step below the last: with the default 2, box 1 starts 2
                    // rows down; sprite 62's two boxes lie 14 apart.
                    o.s(s[2], s[3] + b * (s.length > 6 ? s[6] : 2), s[0], s[1]);
                }
            }
        }
        return o.bytes();
    }

    // ---- 31: the text table

    static String[] TEXT = new String[1100];
    static {
        // Every id has a text, "T" and its number, until set below.
        for (int i = 0; i < TEXT.length; i++) {
            TEXT[i] = "T" + i;
        }
        String[][] named = {
            {"24", ""}, {"27", "/"}, {"29", ". "}, {"42", "Quit"}, {"60", "Help"}, {"61", "Awards"},
            {"66", "Paused"}, {"67", "Options"}, {"68", "Quit to the end of the demo?"}, {"70", "About"}, {"72", "Credits"},
            {"74", "Info"}, {"549", "Not won yet"}, {"550", "Won "}, {"551", "Seen "},
            {"900", "Loading"}, {"901", "First demo"}, {"902", "Main menu"}, {"903", "Continue"},
            {"904", "New game"}, {"905", "Sound"}, {"906", "Hints"}, {"907", "Free will"}, {"908", "On"},
            {"909", "Off"}, {"910", "Move with the arrow keys, choose with the middle key."},
            {"911", "A small placeholder house for trying the game."}, {"912", "The demo ends here. Thank you for playing."},
            {"920", "Menu"}, {"922", "Back"}, {"923", "Close"}, {"924", "OK"}, {"926", "Quit"}, {"927", "Report"},
            {"928", "Yes"}, {"929", "No"}, {"930", "Options"}, {"931", "Place"}, {"932", "Buy"}, {"933", "Sell"},
        };
        for (String[] t : named) {
            // house and play are applied after named, so an id in both takes the later text.
            TEXT[Integer.parseInt(t[0])] = t[1];
        }
        // the options list's rows (GameScreen.updateOptionFlags), an object's build-mode menu
        // (Item.writeStats) and the build mode's notices
        String[][] house = {{"35", "House"}, {"113", "Cancel last action"}, {"114", "Build"}, {"124", "Go to"}, {"116", "Household"},
            {"118", "Request"}, {"119", "Needs"}, {"120", "Skills"}, {"122", "Inventory"}, {"123", "Cheats"},
            {"324", "Sell"}, {"325", "Move"}, {"326", "Store"}, {"327", "Go to work"}, {"328", "Enter again"},
            {"329", "Home"}, {"84", "Save the household first?"}, {"750", "Not enough money for this."}, {"752", "Place it here?"}, {"753", "Sell it?"},
            // the stored objects and the job: a text, then its title
            {"771", "Storage"}, {"772", "Put the stored objects back?"}, {"773", "Not enough money to put them back."},
            {"774", "Nothing is stored."}, {"775", "Storage is at home."}, {"310", "Storage"},
            {"631", "Take this job?"}, {"632", "Change to this job?"}, {"633", "Move up in your job?"},
            {"640", "Work"}, {"641", "You missed a shift."}, {"642", "Work"}, {"643", "You missed too many shifts and lost the job."},
            {"703", "Work"}, {"704", "Your boss has news."}, {"648", "Pay"}, {"705", "Quit this job?"}, {"706", "You quit the job."},
            {"363", "Work"}, {"115", "Job"}, {"628", "Job"}, {"629", "Job offer"}, {"630", "Your job"}, {"662", " to "}, {"664", "No perks"},
            {"638", "Work starts within the hour."}, {"639", "Time for work!"}, {"117", "Stats"},
            {"547", "Nobody has asked you for anything yet."}, {"69", "Leaving"},
            // the favourites' title on the stats and a member's page, a member's partner
            {"644", "Favourites"}, {"645", "Partner"}};
        // hints (a title, then its text): the house, the house entered again (its paused phase),
        // the four skill games; the skill games' endings and notices; the result screens (\0 is the
        // sim's name)
        String[][] play = {{"90", "Welcome home"},
            {"91", "The arrows move the cursor onto an object and FIRE shows what to do with it. The left soft key opens the options list."},
            {"92", "Look around"}, {"93", "Build is not offered here. The options list's Go to finds what is around, and Home brings the house back."},
            {"94", "Cooking"}, {"95", "LEFT and RIGHT pick a pot and FIRE cools it. Keep every pot from boiling over or going out until the time is up."},
            {"96", "Fishing"}, {"97", "LEFT and RIGHT keep the line on the fish. Press FIRE when the meter is nearly full."},
            {"98", "Repair"}, {"99", "UP and DOWN move level with the end of a spark's path, and FIRE sends a spark back to put it out."},
            {"100", "Cleaning"}, {"101", "The arrows move the sponge onto a spot and FIRE scrubs it. Scrub every spot away."},
            {"754", "Not this time"}, {"755", "It went wrong. Try again later."}, {"756", "You stopped before the end."},
            {"757", "Good practice. A little more and the skill goes up."}, {"758", "The skill has gone up a level!"},
            {"792", "Top skill level!"}, {"793", "This skill can go no higher."}, {"799", "Goal reached!"},
            {"800", "News"}, {"805", "\\0 got a shock from the radio!"}};
        for (String[][] table : new String[][][] {house, play}) {
            for (String[] t : table) {
                TEXT[Integer.parseInt(t[0])] = t[1];
            }
        }
        String[] data = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Perk A", "Perk B", "Perk C", "Perk D",
            "Novice", "Level 1", "Level 2", "Level 3", "Level 4", "Master", "Promoted", "A day at work",
            "Hunger", "Energy", "Fun", "Social", "Hygiene", "Comfort", "Hungry!", "Tired!", "Bored!", "Lonely!", "Dirty!", "Sore!",
            "Cooking", "Cleaning", "Fishing", "Mechanical", "Gardening", "Resident",
            "Friends", "Disliked", "Romance", "Good Friends", "Enemies", "Date", "Best Friends", "Nemesis", "Partner",
            "Acquaintance", "Friendship", "Romance",
            "Alex", "Sam", "Robin", "Kim", "Visit me",
            "Walk here", "Cook", "Fish", "Repair", "Clean", "Sleep", "Eat", "Watch", "Talk", "Joke", "Wait", "Leave",
            "Person", "Friend", "Stove", "Pond", "Radio", "Sink", "Bed", "Mark", "Price", "Door", "Chair", "Fridge",
            "Make a meal", "Meal goal", "Job", "Work hard", "Clerk", "Office work", "Event", "Yes and no", "Stats",
            "Notes", "It went well", "It went badly", "Beginner", "Home", "Shop",
            "Study", "Buy food", "Spot", "Food", "Meal", "Goods", "Fish", "Manager", "Office lead", "Storage", "Work", "Go out",
            "Level", "Score"};
        for (int i = 0; i < data.length; i++) {
            // 107 data texts, ids 940 to 1046, inside the 1100.
            TEXT[DATA_TEXT + i] = data[i];
        }
    }

    /** The text id of a data text. */
    static int t(String s) {
        // The search starts at DATA_TEXT, so a text set only below it, such as "Buy" at 932, is
        // not found. A text listed twice, such as "Romance" or "Fish", gives its first id.
        for (int i = DATA_TEXT; i < TEXT.length; i++) {
            if (TEXT[i].equals(s)) {
                return i;
            }
        }
        // An unknown text, or null, stops the run.
        throw new IllegalArgumentException(s);
    }

    static byte[] texts() throws IOException {
        Out o = new Out().s(TEXT.length);
        for (String s : TEXT) {
            // Each text's id is its place in this list. writeUTF writes a 2-byte length and
            // modified UTF-8, so each text must stay under 65536 encoded bytes.
            o.writeUTF(s);
        }
        return o.bytes();
    }

    // ---- 49: the repair game's four paths, direction codes 0..7, then four lookup bytes

    static byte[] paths() {
        // Each path is its length byte, then that many codes: 6 + 7 + 8 + 9 bytes, then the 4
        // lookup bytes, 34 in all.
        return new Out().b(5, 0, 0, 1, 0, 0).b(6, 0, 2, 0, 6, 0, 0).b(7, 0, 1, 0, 2, 0, 7, 0)
            .b(8, 0, 0, 5, 0, 0, 1, 0, 0).b(0, 1, 2, 3).bytes();
    }

    // ---- 61: the household

    static byte[] household() {
        // Texts are written as ids from t, so each must be among the data texts.
        Out o = new Out().i(2000).s(50, 30);
        o.s(t("Sun"), t("Mon"), t("Tue"), t("Wed"), t("Thu"), t("Fri"), t("Sat"));
        o.s(t("Perk A"), t("Perk B"), t("Perk C"), t("Perk D"));
        o.s(t("Novice"), t("Level 1"), t("Level 2"), t("Level 3"), t("Level 4"), t("Master"));
        o.s(t("Promoted"), t("A day at work"));
        String[] needs = {"Hunger", "Energy", "Fun", "Social", "Hygiene", "Comfort"};
        String[] warn = {"Hungry!", "Tired!", "Bored!", "Lonely!", "Dirty!", "Sore!"};
        o.b(needs.length);
        // 4 << 16 is 0x40000, four with 16 fraction bits; need 5's behaviour bit is 32.
        for (int i = 0; i < needs.length; i++) {
            // need i loses 4 points an hour; its behaviour bit is 1 << i; it starts at 70
            o.s(t(needs[i]), 80 + i, 80 + i, t(warn[i])).i(4 << 16).s(1 << i).b(70);
        }
        String[] skills = {"Cooking", "Cleaning", "Fishing", "Mechanical", "Gardening"};
        o.b(skills.length);
        for (int i = 0; i < skills.length; i++) {
            o.s(t(skills[i]), 86 + i, 90 + i, 94 + i).b(0);
        }
        o.b(1).s(t("Resident"), 98);
        String[] groups = {"Friends", "Disliked", "Romance", "Good Friends", "Enemies", "Date", "Best Friends",
            "Nemesis", "Partner", "Acquaintance", "Friendship", "Romance"};
        int[] groupFlags = {2, 1, 2, 2, 1, 2, 2, 1, 2, 0, 0, 0};
        o.b(groups.length);
        for (int i = 0; i < groups.length; i++) {
            o.s(t(groups[i]), groupFlags[i]);
        }
        // people: the player's sim in the household, three others known to it
        String[] people = {"Alex", "Sam", "Robin", "Kim"};
        o.b(people.length);
        for (int i = 0; i < people.length; i++) {
            o.s(t(people[i])).b(i & 1, 0, i).s(0).b(0, i == 0 ? 3 : 2, i == 0 ? 0 : 20);
            o.s(t("Visit me"), -1, -1, -1, -1, 0).b(1).s(3);
        }
        o.b(4).b(0, 0, 0).b(1, 0, 0).b(1, 1, 0).b(1, 1, 0);
        // actions by code; action 24 is doing nothing and stays out of the queue
        o.s(ACTIONS);
        for (int a = 0; a < ACTIONS; a++) {
            // An action without a label writes text 24 in its place. Only action 24 gets 0x40000.
            o.s(a < LABELS.length && LABELS[a] != null ? t(LABELS[a]) : 24).i(a == 24 ? 0x40000 : 0);
        }
        // the goal is reached by a meal cooked (event 28 of the cooking game's success)
        o.b(1).s(t("Make a meal"), t("Meal goal")).b(0, 28).s(99, 10);
        o.b(1).s(t("Event"));
        // household levels by score: the fifth is where a shift is followed by the job's news
        o.b(6).s(0, t("Beginner"), 10, t("Level 1"), 20, t("Level 2"), 30, t("Level 3"), 40, t("Level 4"), 100, t("Master"));
        // one career, left for at the chair (type 9, kind 10), Sam the boss, worked every day from
        // 15:00 to 23:00; its second level asks for cooking 1
        o.b(1).s(t("Job"), t("Work hard"), 9, 10).b(1, 2);
        // Minutes from midnight: 900 is 15:00 and 1380 is 23:00. 0x7F sets one bit for each of the
        // seven days.
        o.s(t("Clerk"), t("Office work"), 100, 0x7F, 900, 1380).b(-1, 0, -1, 0);
        o.s(t("Manager"), t("Office lead"), 200, 0x7F, 900, 1380).b(0, 1, -1, 0);
        o.b(1).s(t("Event"), t("Stats"), t("Notes")).b(0).s(t("It went well"), 50, t("It went badly"), 0);
        // menus: object type, label, action, group 0
        o.s(MENUS.length / 2);
        for (int i = 0; i < MENUS.length; i += 2) {
            int code = MENUS[i + 1];
            // The 34 values give 17 menus. A code with no label in LABELS stops the run in t.
            o.s(MENUS[i], t(LABELS[code]), code, 0);
        }
        // items, by kind: flags (1 cooks, 2 repairs), start count, buy event; two food (13) in
        // stock, one meal (14), which cooks
        o.s(KINDS);
        for (int k = 0; k < KINDS; k++) {
            // Three bytes per kind; -1 is written as 0xFF.
            o.b(k == 14 ? 1 : 0, k == 13 ? 2 : k == 14 ? 1 : 0, -1);
        }
        return o.bytes();
    }

    /**
     * Must be at least 160, so that LABELS[159] fits.
     */
    static final int ACTIONS = 170;
    /** Action labels by code; 106 walks to a cell. */
    static final String[] LABELS = new String[ACTIONS];
    static {
        String[] l = {"Cook", "Fish", "Repair", "Clean", "Sleep", "Eat", "Watch", "Talk", "Joke", "Wait", "Leave"};
        for (int i = 0; i < l.length; i++) {
            LABELS[i] = l[i];
        }
        LABELS[106] = "Walk here";
        // the sim's study raises skill 0, the door's shop opens the build catalog, the fridge sells food
        LABELS[11] = "Study";
        LABELS[12] = "Shop";
        LABELS[13] = "Buy food";
        // the door puts stored objects back and goes out to its lot, the chair offers the job (or to
        // quit it); 159 is work
        LABELS[14] = "Storage";
        LABELS[15] = "Job";
        LABELS[16] = "Go out";
        LABELS[159] = "Work";
    }
    /** Object type (-1 a sim), action code: the action menus. */
    static final int[] MENUS = {1, 0, 1, 5, 2, 1, 3, 2, 3, 6, 5, 3, 6, 4, 7, 5, 9, 9, -1, 7, -1, 8, 9, 11, 4, 12, 7, 13, 4, 14, 9, 15, 4, 16};

    // ---- 62: kinds' types, animations, actions

    /**
     * Kinds: 0 the player's sim, 1 a visitor, 2 stove, 3 pond, 4 radio, 5 sink, 6 bed, 7 and 8 the
     * screen's effect and price marks, 9 door, 10 chair, 11 fridge.
     */
    static final int[] TYPES = {0, 0, 1, 2, 3, 5, 6, 0, 0, 4, 9, 7, 8, 0, 0};

    /** People's animations; the fishing game plays 22 (cast), 23 (miss), 24, 25 (reel) and 26 (catch). */
    static final int SIM_ANIMS = 27;

    static byte[] kinds() {
        Out o = new Out().s(TYPES.length).s(TYPES);
        o.s(SIM_ANIMS);
        for (int i = 0; i < SIM_ANIMS; i++) {
            // All 27 animations use the six sim sprites 64 to 69 in turn: animation 22 uses 68.
            o.s(64 + i % 6);
        }
        o.s(ACTIONS);
        for (int a = 0; a < ACTIONS; a++) {
            // milliseconds, need, change per second, animation, use, reaction
            int use = a < 4 ? a : a == 10 ? 6 : a == 11 ? 7 : a >= 12 && a <= 15 ? a - 1 : a == 16 ? 4 : a == 159 ? 15 : -1;
            int need = a == 4 ? 1 : a == 5 ? 0 : a == 6 ? 2 : a == 7 || a == 8 ? 3 : -1;
            // Every action lasts 3000 ms except action 24, which takes none. Walking (106) plays
            // animation 1 and the rest play 2. Only Talk (7) has a reaction, 8.
            o.s(a == 24 ? 0 : 3000).b(need).s(need < 0 ? 0 : 512).b(a == 106 ? 1 : 2).b(use).s(a == 7 ? 8 : -1);
        }
        // behaviour bits 1..256: the need's action and the kind flags of its object
        int[] acts = {5, 4, 6, 7, 3, 9, 9, 9, 9};
        int[] flags = {8192, 8192, 8192, 0, 8192, 0, 0, 0, 0};
        for (int i = 0; i < 9; i++) {
            o.s(acts[i]).i(flags[i]);
        }
        return o.s(2).bytes();
    }

    // ---- 64: lots and the catalog

    /** Catalog kinds, and items in stock, 0 to 34. */
    static final int KINDS = 35;

    static byte[] lots() {
        // Starts with the tile sprite id, 42.
        Out o = new Out().s(TILES);
        int[][] layers = {{SIM_COLOUR, 0x603020}, {0xE0B090, 0x403020}, {0x905030, 0x201008}, {0xF0D0B0, 0x806040}, {0x603010, 0x100800}};
        o.b(layers.length, 2);
        for (int[] l : layers) {
            o.i(l);
        }
        String[] names = {"Person", "Friend", "Stove", "Pond", "Radio", "Sink", "Bed", "Mark", "Price", "Door", "Chair", "Fridge", "Spot", "Food", "Meal"};
        // flags: 0x4000 a sim, 8192 an object, 1 blocks, 0x4000000 can break, 0x8000000 can get dirty
        int[] flags = {0x4000, 0x4000, 8192 | 1 | 0x8000000, 8192 | 1, 8192 | 1 | 0x4000000, 8192 | 1 | 0x8000000, 8192 | 1, 0, 0, 8192, 8192, 8192 | 1, 8192 | 4, 0, 2048};
        // the cursor's bits: 0x10 people and objects in live mode, 0x20 objects in build mode, 0x40
        // the spots (kind 12, flag 4) where a bought object is placed; 2048 a recipe page (kind 14)
        for (int k = 0; k < 12; k++) {
            // The sims (0, 1) get the live-mode bit. Every object but the marks (7, 8) gets both
            // the live and build bits.
            flags[k] |= k < 2 ? 0x10 : k != 7 && k != 8 ? 0x30 : 0;
        }
        flags[12] |= 0x40;
        o.s(KINDS);
        for (int k = 0; k < names.length; k++) {
            // The cursor bits are masked off first. Priced are kinds past 1 whose flags go beyond
            // a bare 8192: stove 200, pond 250, radio 300, sink 350, bed 400, fridge 650. Door and
            // chair stay 0.
            int price = (flags[k] & ~0x70) != 8192 && (flags[k] & ~0x70) != 0 && k > 1 ? 100 + 50 * k : 0;
            // food (13) is sold at the fridge (its part) and is a meal's (14) ingredient; objects
            // on the build list take a time to place
            price = k == 13 ? 10 : k > 11 ? 0 : price;
            // The sell price is half the price, so the stove's 200 sells for 100. The last short
            // is 9 for food, 3 for other priced kinds and 0 otherwise.
            o.s(80 + k, t(names[k]), t(names[k]), price, price / 2, price > 0 ? k == 13 ? 9 : 3 : 0).i(flags[k]).b(k == 9 ? 1 : -1);
            o.s(k == 2 ? 30 : k > 3 && k < 12 && price > 0 ? 10 : 0);
            o.b(1, 1).b(k == 11 || k == 14 ? 1 : 0);
            if (k == 11 || k == 14) {
                // The fridge and the meal each name one part, food (13).
                o.s(13);
            }
        }
        // kinds 15 to 34 are goods; 30 to 34 the fish the fishing game adds to the stock
        for (int k = names.length; k < KINDS; k++) {
            // Goods and fish share sprite ids 80 to 99 by k % 20: kind 15 is 95, kind 20 is 80.
            int name = t(k < 30 ? "Goods" : "Fish");
            o.s(80 + k % 20, name, name, 20, 10, 9).i(0).b(-1).s(0).b(1, 1).b(0);
        }
        o.b(5).s(2, 4, 5, 6, 11);
        o.b(2);
        // 33 values make 11 objects.
        lot(o, 20, 44, 9, 20, new int[] {2, 3, 6, 3, 15, 10, 4, 14, 8, 5, 3, 30, 6, 15, 34, 11, 8, 30, 9, 9, 43, 10, 11, 20,
            12, 5, 24, 12, 14, 24, 12, 12, 36});
        lot(o, 12, 16, 5, 8, new int[] {9, 5, 15});
        return o.bytes();
    }

    /** A lot walled round, its start cell, and objects as kind, column, row triples. */
    static void lot(Out o, int cols, int rows, int startCol, int startRow, int[] objects) {
        // cols, rows, the start cell and the object count are single bytes, so each must stay
        // within 0 to 255.
        o.b(cols, rows, startCol, startRow).s(99);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                boolean wall = r == 0 || c == 0 || r == rows - 1 || c == cols - 1;
                // Wall cells are 0x82; floor cells alternate 0 and 1 as a checkerboard.
                o.b(wall ? 0x80 | 2 : (r + c) & 1);
            }
        }
        o.b(objects.length / 3);
        for (int i = 0; i < objects.length; i += 3) {
            o.s(objects[i]).b(objects[i + 1], objects[i + 2], 0);
        }
    }

    // ---- images and sounds

    static byte[] chunk(String type, byte[] data) {
        // A PNG chunk is a 4-byte length of the data alone, a 4-byte type, the data, then a CRC-32
        // over type and data: 12 bytes beyond the data.
        Out o = new Out().i(data.length);
        byte[] t = type.getBytes();
        o.b(t[0], t[1], t[2], t[3]);
        for (byte b : data) {
            o.b(b);
        }
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        return o.i((int) crc.getValue()).bytes();
    }

    /** A one-colour 8-bit palette PNG, as large as fits in size (240x320 down to 8x8). */
    static byte[] png(int n, int size) {
        // The sim image, 70 to 81 and 35 share SIM_COLOUR; the others take colour(n * 7 + 3).
        int rgb = n == SIM_IMAGE || (n >= 70 && n <= 81) || n == 35 ? SIM_COLOUR : colour(n * 7 + 3);
        for (int[] wh : new int[][] {{240, 320}, {64, 64}, {8, 8}}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            // Bit depth 8, colour type 3, a palette image. There is one palette entry, so every
            // index-0 pixel is that colour.
            png.writeBytes(chunk("IHDR", new Out().i(wh[0], wh[1]).b(8, 3, 0, 0, 0).bytes()));
            png.writeBytes(chunk("PLTE", new Out().b(rgb >> 16, rgb >> 8, rgb).bytes()));
            Deflater d = new Deflater(9);
            // Each row is a filter byte plus one index byte per pixel, all zero: 320 * 241 = 77120
            // bytes at the largest size.
            d.setInput(new byte[wh[1] * (wh[0] + 1)]);
            d.finish();
            byte[] buf = new byte[4096];
            // The whole compressed stream must come out of this one deflate call into 4096 bytes.
            png.writeBytes(chunk("IDAT", java.util.Arrays.copyOf(buf, d.deflate(buf))));
            // Leaves room for the 12-byte overheads of the filler and IEND chunks. A negative fill
            // tries the next smaller size.
            int fill = size - png.size() - 12 - 12;
            if (fill >= 0) {
                // A lowercase first and second letter make blNk ancillary and private, so PNG
                // readers skip it.
                png.writeBytes(chunk("blNk", new byte[fill]));
                png.writeBytes(chunk("IEND", new byte[0]));
                return png.toByteArray();
            }
        }
        // If even 8x8 does not fit, main writes the file as all zero bytes.
        return new byte[0];
    }

    /** A MIDI file of one track: a text event filling it out to size, one short note, the end. */
    static byte[] midi(int size) {
        // 22 bytes of headers (the MThd chunk's 14, plus MTrk's type and length 8) and 17 bytes of
        // events besides the text: the text event's 5-byte lead-in and 12 bytes of note and end.
        // Size 200 leaves 161 for the text.
        int text = size - 22 - 17;
        // Format 0, one track, 96 ticks a quarter note. The track length counts everything after
        // the track header.
        Out o = new Out().b('M', 'T', 'h', 'd').i(6).s(0, 1, 96).b('M', 'T', 'r', 'k').i(size - 22);
        // The length is a two-byte variable-length number, so the text must stay below 16384; 161
        // gives 0x81 0x21.
        o.b(0, 0xFF, 1, 0x80 | text >> 7, text & 0x7F);
        for (int i = 0; i < text; i++) {
            o.b(' ');
        }
        // Note 60 on at velocity 64, off 96 ticks (a quarter note) later, then end of track.
        return o.b(0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xFF, 0x2F, 0).bytes();
    }
}
