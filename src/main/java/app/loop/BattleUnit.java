package app.loop;

import javax.microedition.lcdui.Graphics;

import app.graphics.Point;
import app.graphics.Sprites;

/**
 * A sim on the lot. It runs one action at a time: it walks along the lot's walkable cells
 * (PeopleView.isWalkable) to a cell beside the action's target, then performs the action for the
 * time resource 62 gives it (see Item), animated and, for the household's sim, changing one of the
 * model's needs as it goes. When done it tells the other people (GameScreen.broadcastEvent) and does
 * the action's use: 0-3 start that skill game on the target, 4 use the target (GameScreen.useItem),
 * 5 a spawn request for the location in its argument, 6 leave the lot, 7-10 raise skill 0-3, 11
 * open the build catalog (GameScreen.openItemList), 12 buy or sell the target's goods
 * (GameScreen.handleKey(Item)), 13 put stored objects back (GameScreen.openStorageList), 14 the job
 * (the career in the argument offered while the sim has none, else the question whether to quit
 * it); 15 work: the screen's cutscene (GameScreen.resetGame) starts as the household's sim begins
 * it, and ends the action.
 * While idle with behaviour bits set, it picks one and does that bit's action by itself. Flag 128
 * leaves its animation to the screen. Animation 0 is standing, 1 walking.
 */
public class BattleUnit extends Item {
    /** The action of a sim doing nothing; its Campaign flags keep it out of the action queue. */
    private static final int NO_ACTION = 24;
    private static final int IDLE = 0;
    private static final int WALKING = 1;
    private static final int PERFORMING = 2;
    /** Walking speed, lot pixels per second. */
    private static final int SPEED = 40;
    private int state;
    private int action;
    private Item target;
    private int arg;
    private boolean auto;
    private int behaviour;
    private int energy;
    private int slot;
    private int timer;
    private int carry;
    private int[] path;
    private int pathLength;
    private int cols;

    public BattleUnit(GameScreen screen) {
        super(screen);
    }

    public final void init(int kind, int x, int y, int variant, int location) {
        super.init(kind, x, y, variant, location);
        this.slot = -1;
        this.behaviour = 0;
        // Visitors start with visitActions energy and the household's sim with none. behave spends
        // one per pick and never goes below 0.
        this.energy = location == 0 ? 0 : visitActions;
        // Leaves the sim idle, with no target, doing NO_ACTION and standing.
        this.cancelAction();
    }

    /**
     * The person id in Campaign, which is also the sim's location (0 for the household).
     */
    public final int getId() {
        return this.place;
    }

    public final int getLocation() {
        return this.place;
    }

    public final int getCol() {
        return PeopleView.toCellX(this.x);
    }

    public final int getRow() {
        return PeopleView.toCellY(this.y);
    }

    /**
     * The sim's recoloured palette, -1 until GameScreen gives it one.
     */
    public final int getSlot() {
        return this.slot;
    }

    public final void setSlot(int slot) {
        this.slot = slot;
    }

    public final int getState() {
        return this.state;
    }

    public final void setFlag(int flag) {
        this.flags |= flag;
    }

    public final void setAnimation(int n) {
        // An index beyond animLooks is ignored.
        if (n < animLooks.length) {
            // The screen's own animations (flag 128) play once: the fishing game waits for their end.
            this.anim.setSequence(animLooks[n], (this.flags & 128) != 0 ? 0 : 4);
        }
    }

    private void animate(int n) {
        if ((this.flags & 128) == 0) {
            this.setAnimation(n);
        }
    }

    public final int getCurrentAction() {
        return this.action;
    }

    public final Item getCurrentTarget() {
        return this.target;
    }

    public final int getEnergy() {
        return this.energy;
    }

    public final boolean isIdle() {
        return this.state == IDLE;
    }

    public final boolean isMoving() {
        return this.state == WALKING;
    }

    public final boolean isBusy() {
        return this.state == PERFORMING;
    }

    public final void setBehavior(int bits) {
        this.behaviour = bits;
    }

    /**
     * Drops the behaviour, and the action if the sim had started it by itself.
     */
    public final void cancelAuto() {
        this.behaviour = 0;
        if (this.auto) {
            this.cancelAction();
        }
    }

    public final void cancelAction() {
        // Releases the target only if this sim holds it, so another sim's claim stays.
        if (this.target != null && this.target.user == this) {
            this.target.user = null;
        }
        this.target = null;
        this.action = NO_ACTION;
        this.auto = false;
        this.state = IDLE;
        this.animate(0);
    }

    public final void reset() {
        super.reset();
        this.behaviour = 0;
        this.cancelAction();
    }

    /**
     * Another sim took target: a sim at it or on its way gives it up.
     */
    public final void onTargetClaimed(Item target) {
        if (target != null && target == this.target) {
            this.cancelAction();
        }
    }

    public final boolean canReach(Item item) {
        // This also replaces path and pathLength, even while the sim is walking.
        return this.findPath(PeopleView.toCellX(item.getX()), PeopleView.toCellY(item.getY()), true);
    }

    /**
     * Walks to a cell beside item, with no action; false, and nothing changes, when no path
     * reaches it.
     */
    public final boolean moveTo(Item item) {
        if (!this.canReach(item)) {
            return false;
        }
        // The path is found before cancelling, so a refusal leaves the sim as it was. cancelAction
        // keeps the new path.
        this.cancelAction();
        this.target = item;
        // A target another sim holds keeps its user here, but startAction takes it over.
        if (item.user == null) {
            item.user = this;
        }
        this.state = WALKING;
        this.animate(1);
        return true;
    }

    /**
     * Starts action on target (null: where the sim stands; action 106 with no target walks to cell
     * arg, row). Refused, returning false, when no path reaches the target.
     */
    public final boolean startAction(int action, Item target, int arg, int row) {
        // The sim takes its animations back from the screen first, so its walk shows.
        this.flags &= ~128;
        // Passing the sim itself as target counts as no target.
        if (target != null && target != this) {
            if (!this.moveTo(target)) {
                return false;
            }
            target.user = this;
        } else if (action == 106) {
            if (!this.findPath(arg, row, false)) {
                return false;
            }
            // cancelAction resets the state to IDLE, so WALKING is set after it.
            this.cancelAction();
            this.state = WALKING;
            this.animate(1);
        } else {
            this.cancelAction();
        }
        this.action = action;
        this.arg = arg;
        // Only a sim with no walk gets here IDLE and so performs at once. A walk of zero cells
        // arrives on the next tick.
        if (this.state == IDLE) {
            this.arrive();
        }
        return true;
    }

    /**
     * Starts this sim's reaction to another's action; true when it reacts.
     */
    public final boolean react(int event, BattleUnit source, Item target) {
        // A reaction of -1 means none. Only idle sims react, and the source sim becomes their
        // target.
        return event < reactions.length && reactions[event] >= 0 && this.isIdle()
                && this.startAction(reactions[event], source, 0, 0);
    }

    /**
     * Breadth-first over the walkable cells from the sim's cell to col, row (or a cell beside it).
     * The path is left in path[0..pathLength).
     */
    private boolean findPath(int col, int row, boolean beside) {
        PeopleView view = SimsCanvas.getInstance().getPeople();
        Point size = view.getGridSize();
        int cols = this.cols = size.getX();
        // Cells are numbered row × cols + col. from[] holds -1 for unvisited cells and the cell it
        // was reached from otherwise. The start cell points to itself.
        int[] from = new int[cols * size.getY()];
        int[] queue = new int[from.length];
        for (int i = 0; i < from.length; i++) {
            from[i] = -1;
        }
        int start = this.getRow() * cols + this.getCol();
        from[start] = start;
        queue[0] = start;
        for (int head = 0, tail = 1; head < tail; head++) {
            int cell = queue[head];
            int c = cell % cols;
            int r = cell / cols;
            int distance = Math.abs(c - col) + Math.abs(r - row);
            // With beside, Manhattan distance 1 is accepted, so the sim stops next to an object
            // standing on an unwalkable cell. Starting there gives a path of length 0.
            if (distance == 0 || beside && distance == 1) {
                int length = 0;
                // The path excludes the start cell and ends on the found cell.
                for (int i = cell; i != start; i = from[i]) {
                    length++;
                }
                // The path array is reused and only grows.
                if (this.path == null || this.path.length < length) {
                    this.path = new int[length];
                }
                for (int i = cell, j = length; i != start; i = from[i]) {
                    this.path[--j] = i;
                }
                this.pathLength = length;
                return true;
            }
            for (int d = 0; d < 4; d++) {
                int nc = c + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nr = r + (d == 2 ? 1 : d == 3 ? -1 : 0);
                int next = nr * cols + nc;
                // c + 1 < cols stops row wrap, and next < from.length bounds the rows. The start
                // cell itself is never tested for walkability.
                if (nc >= 0 && nc < cols && nr >= 0 && next < from.length && from[next] == -1 && view.isWalkable(nc, nr)) {
                    from[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        return false;
    }

    private void arrive() {
        int action = this.action;
        // A target that died during the walk drops the action.
        if (this.target != null && !this.target.isAlive()) {
            this.cancelAction();
            return;
        }
        this.state = PERFORMING;
        // Without a time in the table, the action completes on the next tick.
        this.timer = action < actionTimes.length ? actionTimes[action] : 0;
        this.animate(action < actionAnims.length ? actionAnims[action] : 0);
        if (action < actionUses.length && actionUses[action] == 15 && this == this.screen.getPlayerSprite()) {
            this.screen.resetGame();
        }
    }

    private void complete() {
        int action = this.action;
        Item target = this.target;
        int use = action < actionUses.length ? actionUses[action] : -1;
        // Target and action are copied before cancelAction clears them. The sim is then idle with
        // the target released when the screen acts, so the screen can give it a new action.
        this.cancelAction();
        if (use >= 0 && use < 4) {
            this.screen.startStage(use, target);
        } else if (use == 4) {
            this.screen.useItem(target);
        } else if (use == 5) {
            this.screen.handleSpawnRequest(action, this.arg);
        } else if (use == 6) {
            this.screen.removeSprite(this);
            // A sim that left the lot broadcasts nothing.
            return;
        } else if (use == 11) {
            this.screen.openItemList();
        } else if (use == 12) {
            this.screen.handleKey(target);
        } else if (use == 13) {
            this.screen.openStorageList();
        } else if (use == 14) {
            // A choice of -1 means the sim has no career, so the career in arg is offered.
            if (this.screen.getController().getChoice(0) == -1) {
                this.screen.showSelection(this.arg, 0, false);
            } else {
                this.screen.beginRound();
            }
        } else if (use > 6 && use < 11) {
            // Uses 7 to 10 raise skills 0 to 3.
            this.screen.upgradeStat(use - 7);
        }
        this.screen.broadcastEvent(action, this, target);
    }

    public final void tick(int ms) {
        super.tick(ms);
        if (this.state == WALKING) {
            // Pixels accumulate in thousandths so slow ticks still move the sim. At 30 ms, carry
            // becomes 1200, giving a budget of 1 and a carry of 200.
            this.carry += ms * SPEED;
            int budget = this.carry / 1000;
            this.carry %= 1000;
            while (this.pathLength > 0 && budget > 0) {
                int cell = this.path[0];
                int dx = PeopleView.toPixelX(cell % this.cols) - this.x;
                int dy = PeopleView.toPixelY(cell / this.cols) - this.y;
                // Both axes move by up to the budget in one step, so diagonal moves cost max(|dx|,
                // |dy|).
                int move = Math.min(budget, Math.max(Math.abs(dx), Math.abs(dy)));
                this.x += Math.max(-move, Math.min(move, dx));
                this.y += Math.max(-move, Math.min(move, dy));
                budget -= move;
                // A cell reached on both axes is dropped from the front of the path.
                if (Math.abs(dx) <= move && Math.abs(dy) <= move) {
                    System.arraycopy(this.path, 1, this.path, 0, --this.pathLength);
                }
            }
            if (this.pathLength == 0) {
                // A plain walk from moveTo ends idle and releases its target.
                if (this.action == NO_ACTION) {
                    this.cancelAction();
                } else {
                    this.arrive();
                }
            }
        } else if (this.state == PERFORMING) {
            int action = this.action;
            if (action < actionNeeds.length && actionNeeds[action] >= 0 && this == this.screen.getPlayerSprite()) {
                // Per second this adds rate × 256, since 1000 × 32 / 125 = 256. Integer division
                // truncates: rate 1 over 16 ms adds 4.
                this.screen.getController().addStat(actionNeeds[action], actionRates[action] * ms * 32 / 125);
            }
            // The timer may go below 0. The action completes on the tick that reaches 0.
            if ((this.timer -= ms) <= 0) {
                this.complete();
            }
        } else if (this.behaviour != 0) {
            this.behave();
        }
    }

    /**
     * Takes one behaviour bit, from a random one up, and starts its action on an object that has
     * the bit's flags (when it names some).
     */
    private void behave() {
        // Scanning starts from a random bit and wraps, so every set bit can be picked.
        int first = SimsCanvas.getInstance().randomRange(0, 8);
        for (int i = 0; i < 9; i++) {
            int bit = (first + i) % 9;
            if ((this.behaviour & 1 << bit) != 0) {
                // The bit is cleared whether or not its action starts. One bit is used per call.
                this.behaviour &= ~(1 << bit);
                if (this.energy > 0) {
                    this.energy--;
                }
                int flag = behaviourFlags[bit];
                Item item = flag != 0 ? this.screen.findSpriteWithFlag(flag) : null;
                if ((flag == 0 || item != null) && this.startAction(behaviourActions[bit], item, 0, 0)) {
                    // Marks the action as self-started, so cancelAuto drops it.
                    this.auto = true;
                }
                return;
            }
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // A sim without a slot draws with palette 0. Palette 0 is restored afterwards so that
        // later drawing is unaffected.
        Sprites.setPalette(this.slot < 0 ? 0 : this.slot);
        super.paint(g, x, y);
        Sprites.setPalette(0);
    }
}
