package app.loop;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.graphics.SequencePlayer;
import app.graphics.Sprites;

/**
 * An object or figure on the lot, made by GameScreen.createSprite. Position is in the lot's board
 * pixels (PeopleView.toCellX/toPixelX convert to and from cells). Flags are the kind's flags from
 * PeopleView.getKindFlags: 0x4000 a sim, 0x2000 an object, 0x10/0x20/0x40 selected by the cursor
 * in mode 1/2/4 (live, build, placing), 4 a place to put objects (GameScreen.tickSprites shows it
 * only while its cell is free), 0x800 picked by findRandomItem, 0x4000000 can break, 0x8000000
 * can get dirty. Modes: 256 broken, 512 dirty.
 * <p>
 * Resource 62 (big-endian) holds the kinds' types and what people do: short count, then a short type
 * per kind (what the object is for: the menu Campaign builds for it, 4 the door visitors come in
 * by, 9 a place to wait at, 10 the lot's style); short count, then a short sequence per sim
 * animation; short count, then per action code: short milliseconds it lasts, byte need (Campaign
 * need, -1 none), short change of that need per second (1/256 points), byte animation, byte use
 * (see BattleUnit), short reaction (the action another sim starts when it sees this one done, -1
 * none); then for each of the 9 behaviour bits (1..256) a short action and an int: the kind flags
 * of the object it is done on (0 none); last a short: how many actions a visiting sim does on its
 * own. Zero bytes pad the rest.
 */
public class Item {
    static short[] kindTypes;
    static short[] animLooks;
    static short[] actionTimes;
    static byte[] actionNeeds;
    static short[] actionRates;
    static byte[] actionAnims;
    static byte[] actionUses;
    static short[] reactions;
    static final short[] behaviourActions = new short[9];
    static final int[] behaviourFlags = new int[9];
    static int visitActions;
    protected final GameScreen screen;
    protected final SequencePlayer anim;
    private int kind;
    protected int x;
    protected int y;
    private int variant;
    protected int place;
    protected int flags;
    private int modes;
    private boolean active;
    private boolean visible;
    private boolean oneShot;
    BattleUnit user;

    public Item(GameScreen screen) {
        this.screen = screen;
        this.anim = new SequencePlayer();
        // The tables are static and shared by every item, so they are read only once, when the
        // first item is made. kindTypes doubles as the sign that they are loaded, since load fills
        // it first.
        if (kindTypes == null) {
            load(new DataInputStream(SimsCanvas.getInstance().getLoader().openStream(62)));
        }
    }

    private static void load(DataInputStream in) {
        try {
            kindTypes = readShorts(in);
            animLooks = readShorts(in);
            // One count sizes all six arrays, which are indexed in step by action code.
            int n = in.readShort();
            actionTimes = new short[n];
            actionNeeds = new byte[n];
            actionRates = new short[n];
            actionAnims = new byte[n];
            actionUses = new byte[n];
            reactions = new short[n];
            for (int i = 0; i < n; i++) {
                actionTimes[i] = in.readShort();
                actionNeeds[i] = in.readByte();
                actionRates[i] = in.readShort();
                actionAnims[i] = in.readByte();
                actionUses[i] = in.readByte();
                reactions[i] = in.readShort();
            }
            // Always exactly 9 behaviour entries, one per bit from 1 to 256, written into the
            // fixed arrays.
            for (int i = 0; i < 9; i++) {
                behaviourActions[i] = in.readShort();
                behaviourFlags[i] = in.readInt();
            }
            visitActions = in.readShort();
        } catch (IOException e) {
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * place is the object's place in PeopleView's list of the lot; for a sim it is its location,
     * which is also its person id in Campaign.
     */
    public void init(int kind, int x, int y, int variant, int place) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.variant = variant;
        this.place = place;
        // An item may be reused, so flags come from the new kind and modes, visibility, the
        // one-shot state and the user are cleared.
        this.flags = SimsCanvas.getInstance().getPeople().getKindFlags(kind);
        this.modes = 0;
        this.visible = true;
        this.oneShot = false;
        this.user = null;
    }

    public int getId() {
        return this.kind;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getType() {
        // kind must lie below the count of kind types read from resource 62.
        return kindTypes[this.kind];
    }

    public final int getVariant() {
        return this.variant;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getNameId() {
        return SimsCanvas.getInstance().getPeople().getNameId(this.kind);
    }

    /**
     * The position in 16.16 lot pixels, the cursor's units.
     */
    public final void getPosition(int[] out) {
        // Only positions up to 32767 pixels fit in 16.16 without overflow.
        out[0] = this.x << 16;
        out[1] = this.y << 16;
    }

    /**
     * Slot 0 on are the cells around this one, ring after ring outward (8 in the first ring, 16 in
     * the next, ...), as lot pixels in out[0..1].
     */
    public final void writeCoordsAt(int[] out, int slot) {
        int ring = 1;
        // Each ring r holds 8r cells, so slot 10 skips ring 1's 8 cells and becomes slot 2 of ring
        // 2.
        while (slot >= 8 * ring) {
            slot -= 8 * ring;
            ring++;
        }
        // Each side has 2r cells and step runs from -r to r-1. Side 0 is the top row going right,
        // 1 the right column going down, 2 the bottom row going left, 3 the left column going up.
        // Each corner is reached once. For slot 2 of ring 2: side 0, step 0, so the cell is two
        // rows straight above.
        int side = slot / (2 * ring);
        int step = slot % (2 * ring) - ring;
        int dx = side == 0 ? step : side == 1 ? ring : side == 2 ? -step : -ring;
        int dy = side == 0 ? -ring : side == 1 ? step : side == 2 ? ring : -step;
        out[0] = PeopleView.toPixelX(PeopleView.toCellX(this.x) + dx);
        out[1] = PeopleView.toPixelY(PeopleView.toCellY(this.y) + dy);
    }

    public final void setCell(int x, int y, int variant) {
        this.x = x;
        this.y = y;
        this.variant = variant;
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final boolean hasMode(int mode) {
        return (this.modes & mode) != 0;
    }

    /**
     * Whether the cursor in mode key (1 live, 2 build, 4 placing) can select this.
     */
    public final boolean accepts(int key) {
        // The shift binds tighter than the AND, so key 1, 2, 4 tests flag 0x10, 0x20, 0x40 of the
        // kind.
        return this.active && this.visible && (this.flags & key << 4) != 0;
    }

    /**
     * Free for a sim to use: on the lot and no sim at it or on its way.
     */
    public final boolean isAvailable() {
        return this.active && this.user == null;
    }

    public final boolean isAlive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Breaks the object.
     */
    public final void activate() {
        this.modes |= 256;
    }

    /**
     * Repairs the object.
     */
    public final void deactivate() {
        this.modes &= ~256;
    }

    /**
     * Makes the object dirty.
     */
    public final void startAnim() {
        this.modes |= 512;
    }

    /**
     * Cleans the object.
     */
    public final void stopAnim() {
        this.modes &= ~512;
    }

    /**
     * Frees the object of the sim that was using it.
     */
    public final void release() {
        this.user = null;
    }

    public void reset() {
        this.modes = 0;
        this.user = null;
    }

    /**
     * A place to put objects shows while its cell is free.
     */
    public final void update() {
        this.visible = SimsCanvas.getInstance().getPeople().isWalkable(PeopleView.toCellX(this.x), PeopleView.toCellY(this.y));
    }

    /**
     * Plays a sequence once; the effect leaves the lot when it ends.
     */
    public final void setOffset(int sequence, int flags) {
        this.anim.setSequence(sequence, flags);
        this.oneShot = true;
    }

    /**
     * The object's build-mode menu: move, sell, store.
     */
    public final void writeStats(short[] menu) {
        SimsCanvas.initMenuEmpty(menu, this.getNameId());
        SimsCanvas.appendMenuItem(menu, 325);
        SimsCanvas.appendMenuItem(menu, 324);
        SimsCanvas.appendMenuItem(menu, 326);
    }

    public void tick(int ms) {
        this.anim.advance(ms);
        // Removal is checked after advancing, so the time of the last frame still plays. Only
        // items started by setOffset leave the lot this way.
        if (this.oneShot && !this.anim.isPlaying()) {
            this.screen.removeSprite(this);
        }
    }

    /**
     * Draws at x, y on the screen, the point PeopleView works out for the item's position: the
     * sequence playing, else the kind's icon.
     */
    public void paint(Graphics g, int x, int y) {
        if (this.active && this.visible) {
            // A negative sequence means none is set, so the kind's icon is drawn at frame 0.
            if (this.anim.getSequence() >= 0) {
                this.anim.paint(g, x, y);
            } else {
                Sprites.drawFrame(g, SimsCanvas.getInstance().getPeople().getIcon(this.kind), 0, x, y);
            }
        }
    }
}
