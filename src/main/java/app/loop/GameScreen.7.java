package app.loop;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import app.audio.CompactString;
import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.Point;
import app.graphics.SequencePlayer;

/**
 * Screen that owns the live sprite list, drives the easing camera over the board and draws the
 * panel for the focused unit. Coordinates are 16.16 fixed point wherever they are shifted by 16.
 */
public final class GameScreen extends MenuBase implements Runnable {
    private int[] coords = new int[10];
    private int state;
    private int controlMode;
    private int selectedIndex;
    private byte phase;
    private boolean paused;
    private int scrollOffset2;
    private int touchScrollY;
    private int viewWidth;
    private short basePriority;
    private int timer;
    private int depth;
    private int[] history = new int[32];
    private byte direction;
    private byte[] buffer;
    private boolean pauseRender;
    private int frameCount;
    private SequencePlayer boardSprites;
    private int anchor;
    private int anchor2;
    private int boardX;
    private int queueCount;
    private short cursorIndex;
    private int queueIndex;
    private int cursorRow;
    private int viewRows;
    private Item activeBlock;
    private int cursorX;
    private int cursorY;
    private int targetX;
    private int targetY;
    private boolean focusDim;
    private int dropDelay;
    private boolean paused2;
    private int pendingAction;
    private int columnCount;
    private int targetB;
    private int pendingAction2;
    private int budget;
    private int lastVelocityY;
    private boolean arrived;
    private Item focusSprite;
    private boolean releasePending;
    private Item[] itemList;
    private BattleUnit[] slots;
    private BattleUnit activeSlot2;
    private Stack moveStack;
    private boolean spritesDirty;
    private boolean canScroll;
    private boolean dragging;
    private boolean locked;
    private short lastPathCost;
    private short[] actionBuffer;
    private short[] flagsMain;
    private short[] extraBuffer;
    private Item followedSprite;
    private int primaryMode;
    private boolean animating2;
    private boolean detailOpen;
    private int heapLimit;
    private SequencePlayer[] buttons;
    private static final short[] fixedIds = {14, 15};
    private int[] queueKinds;
    private Item[] blockedSprites;
    private BattleModel controller;
    private BattleData catalog;
    private int[] ageValues = new int[4];
    private short[] cookBuffer;
    private CompactString[] menuItems;

    /**
     * Computes where the camera should centre and stores it in pendingAction (x) and columnCount
     * (y), clamped so the view never shows past the board edges.
     */
    private void updateCameraTarget() {
        BattleData data = this.catalog;
        BattleModel game = this.controller;
        int x = this.targetX;
        int y = this.targetY;
        // A pointer target takes precedence over every other focus source.
        if (this.focusSprite != null) {
            int[] coords = this.coords;
            this.focusSprite.writeCoords(coords);
            x = coords[0];
            y = coords[1];
        } else if (this.dragging || game.getFocusId() != -1) {
            Item target;
            if ((target = this.followedSprite) == null && this.activeBlock != null && this.activeBlock.hasFlag(0x4000) && ((BattleUnit) this.activeBlock).getId() == game.getFocusId()) {
                target = this.activeBlock;
            }
            // Shifts the view by a quarter of viewWidth (viewWidth << 14 is viewWidth / 4 in
            // 16.16). It goes left for 0x4000-flagged targets and right for others.
            if (target != null) {
                int offset = this.viewWidth << 14;
                if (target.hasFlag(0x4000)) {
                    x -= offset;
                } else {
                    x += offset;
                }
            }
        }
        // The board is cols * 16 px wide and rows * 8 px tall. The view centre stays at least half
        // a view from each edge. Example: 40 cols and a width of 240 give a centre x range of
        // 120..519 px.
        Point boardSize = data.getGridSize();
        int left = data.getWidth() >> 1;
        int top = data.getHeight() >> 1;
        int minX = left << 16;
        // The shift binds after the subtraction, so the whole pixel bound is converted to 16.16.
        int maxX = (boardSize.getCols() << 4) - left - 1 << 16;
        int minY = top << 16;
        int maxY = (boardSize.getRows() << 3) - top - 1 << 16;
        int tx = FixedMath.clamp(x, minX, maxX);
        int ty = FixedMath.clamp(y, minY, maxY);
        this.pendingAction = tx;
        this.columnCount = ty;
    }

    /**
     * Ignored while dragging or while the detail view is open. Passing null sets releasePending,
     * so moveCamera keeps carrying the cursor until clearPointerTarget runs.
     */
    public final void setPointerTarget(Item sprite) {
        if (!(this.dragging || this.detailOpen)) {
            this.focusSprite = sprite;
            this.activeBlock = null;
            if (sprite == null) {
                this.releasePending = true;
            }
        }
    }

    private void clearPointerTarget() {
        this.focusSprite = null;
        this.releasePending = false;
    }

    public final Item getPointerTarget() {
        return this.focusSprite;
    }

    /**
     * Eases the scroll toward the target one axis at a time. targetB and budget hold the current
     * and previous x speed; pendingAction2 and lastVelocityY do the same for y. All speeds are
     * 16.16 per unit of dt.
     */
    private void moveCamera(int dt) {
        BattleData data = this.catalog;
        int MAX = 11534;
        int ACCEL = 32;
        // 196608 is 3.0 in 16.16, so the detail view triples both top speed and acceleration.
        if (this.detailOpen) {
            MAX = FixedMath.mul(MAX, 196608);
            ACCEL = FixedMath.mul(ACCEL, 196608);
        }
        int x = data.getScrollX();
        int y = data.getScrollY();
        this.updateCameraTarget();
        int stepX = FixedMath.sign(this.pendingAction - x);
        int stepY = FixedMath.sign(this.columnCount - y);
        // The speed only grows while it already points toward the target. Starting up or reversing
        // resets it to 1441 in the new direction.
        if (stepX > 0 && this.budget > 0) {
            this.targetB += ACCEL * dt;
        } else if (stepX > 0 && this.budget <= 0) {
            this.targetB = 1441;
        } else if (stepX < 0 && this.budget < 0) {
            this.targetB -= ACCEL * dt;
        } else if (stepX < 0 && this.budget >= 0) {
            this.targetB = -1441;
        } else if (stepX == 0 && this.budget > 0) {
            this.targetB = -1441;
        } else if (stepX == 0 && this.budget < 0) {
            this.targetB = 1441;
        }
        if (this.targetB < -MAX) {
            this.targetB = -MAX;
        }
        if (this.targetB > MAX) {
            this.targetB = MAX;
        }
        if (stepY > 0 && this.lastVelocityY > 0) {
            this.pendingAction2 += ACCEL * dt;
        } else if (stepY > 0 && this.lastVelocityY <= 0) {
            this.pendingAction2 = 1441;
        } else if (stepY < 0 && this.lastVelocityY < 0) {
            this.pendingAction2 -= ACCEL * dt;
        } else if (stepY < 0 && this.lastVelocityY >= 0) {
            this.pendingAction2 = -1441;
        } else if (stepY == 0 && this.lastVelocityY > 0) {
            this.pendingAction2 = -1441;
        } else if (stepY == 0 && this.lastVelocityY < 0) {
            this.pendingAction2 = 1441;
        }
        if (this.pendingAction2 < -MAX) {
            this.pendingAction2 = -MAX;
        }
        if (this.pendingAction2 > MAX) {
            this.pendingAction2 = MAX;
        }
        int nextX = x + this.targetB * dt;
        int nextY = y + this.pendingAction2 * dt;
        boolean arrivedX;
        // An overshoot in the direction of travel snaps to the target exactly, so the camera never
        // oscillates past it.
        if (this.targetB > 0 && nextX > this.pendingAction || this.targetB < 0 && nextX < this.pendingAction) {
            arrivedX = true;
            nextX = this.pendingAction;
        } else {
            arrivedX = (nextX == this.pendingAction);
        }
        boolean arrivedY;
        if (this.pendingAction2 > 0 && nextY > this.columnCount || this.pendingAction2 < 0 && nextY < this.columnCount) {
            arrivedY = true;
            nextY = this.columnCount;
        } else {
            arrivedY = (nextY == this.columnCount);
        }
        // Saved so the next call can tell acceleration from reversal.
        this.budget = this.targetB;
        this.lastVelocityY = this.pendingAction2;
        data.setScrollX(nextX);
        data.setScrollY(nextY);
        this.arrived = (arrivedX && arrivedY);
        // Moves the cursor by the same delta as the scroll, so it stays at the same screen spot
        // while a pointer target is held or being released.
        if (this.focusSprite != null || this.releasePending) {
            this.cursorX += nextX - x;
            this.cursorY += nextY - y;
        }
    }

    /**
     * Jumps straight to the target with no easing and counts as arrived at once.
     */
    private void snapCameraToTarget() {
        this.updateCameraTarget();
        this.catalog.setScrollX(this.pendingAction);
        this.catalog.setScrollY(this.columnCount);
        this.arrived = true;
    }

    /**
     * Puts the cursor on the selection target, then snaps the camera there.
     */
    public final void followSprite(Item sprite) {
        this.setSelected(sprite);
        this.cursorX = this.targetX;
        this.cursorY = this.targetY;
        this.snapCameraToTarget();
    }

    /**
     * Returns a cached array of moveStack, rebuilt only when spritesDirty is set and reallocated
     * only when the size changes. Callers share this array, so a reference held across a create or
     * remove can go stale. Returns null until the first sprite is created or removed.
     */
    public final Item[] scrollbarWidth() {
        if (this.spritesDirty) {
            this.spritesDirty = false;
            if (this.itemList == null || this.itemList.length != this.moveStack.size()) {
                this.itemList = null;
                this.itemList = new Item[this.moveStack.size()];
            }
            this.moveStack.copyInto(this.itemList);
        }
        return this.itemList;
    }

    /**
     * Returns the 0x4000-flagged sprites, cached until canScroll is set. It counts first so the
     * array can be sized exactly, then fills it in the same order as scrollbarWidth.
     */
    public final BattleUnit[] getFriendSprites() {
        if (this.canScroll) {
            this.canScroll = false;
            Item[] sprites;
            int count;
            int i;
            sprites = this.scrollbarWidth();
            count = 0;
            for (i = 0; i < sprites.length; i++) {
                if (sprites[i].hasFlag(0x4000)) {
                    count++;
                }
            }
            BattleUnit[] characters;
            if ((characters = this.slots) == null || characters.length != count) {
                this.slots = null;
                characters = this.slots = new BattleUnit[count];
            }
            for (i = 0, count = 0; i < sprites.length; i++) {
                if (sprites[i].hasFlag(0x4000)) {
                    characters[count] = (BattleUnit) sprites[i];
                    count++;
                }
            }
            return characters;
        }
        return this.slots;
    }

    public final BattleUnit getPlayerSprite() {
        return this.activeSlot2;
    }

    /**
     * Starts the scan at a random offset, so repeated calls spread over all matches. The modulo
     * wraps the index so each sprite is visited exactly once.
     */
    public final Item findSpriteByKind(int kind) {
        Item[] sprites;
        int i, offset;
        Item sprite;
        sprites = this.scrollbarWidth();
        offset = super.screen.randomRange(0, sprites.length - 1);
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[(offset + i) % sprites.length]).getKind() == kind) {
                return sprite;
            }
        }
        return null;
    }

    public final Item findNearestSprite(int kind, int x, int y) {
        Item best = null;
        int bestDist = -1;
        int i;
        Item sprite;
        Item[] sprites;
        sprites = this.scrollbarWidth();
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[i]).getKind() == 41) {
                int dist = Math.abs(x - sprite.getX()) + Math.abs(y - sprite.getY());
                if (dist < bestDist || best == null) {
                    best = sprite;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    public final boolean hasSpriteAt(int type, int cellX, int cellY) {
        int inCellX = BattleData.toCellX(cellX);
        int inCellY = BattleData.toCellX(cellY);
        Item[] sprites;
        int i;
        Item sprite;
        int sCellX;
        int sCellY;
        sprites = this.scrollbarWidth();
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[i]).getType() == type) {
                sCellX = BattleData.toCellX(sprite.getX());
                sCellY = BattleData.toCellY(sprite.getY());
                if (sCellX == inCellX && sCellY == inCellY) {
                    return true;
                }
            }
        }
        return false;
    }

    public final Item findSpriteByType(int type) {
        Item[] sprites;
        int i, offset;
        Item c;
        sprites = this.scrollbarWidth();
        offset = super.screen.randomRange(0, sprites.length - 1);
        for (i = 0; i < sprites.length; i++) {
            if ((c = sprites[(offset + i) % sprites.length]).getType() == type) {
                return c;
            }
        }
        return null;
    }

    /**
     * Picks at random, like findSpriteByKind. The kind's catalog flags must share a bit with flag,
     * and the sprite must be movable. 768 is 256 | 512.
     */
    public final Item findSpriteWithFlag(int flag) {
        Item[] sprites;
        BattleData data;
        int offset;
        Item sprite;
        sprites = this.scrollbarWidth();
        data = this.catalog;
        offset = super.screen.randomRange(0, sprites.length - 1);
        for (int i = 0; i < sprites.length; i++) {
            sprite = sprites[(offset + i) % sprites.length];
            if ((data.getKindFlags(sprite.getKind()) & flag) != 0 && sprite.isMovable() && !sprite.hasFlags(768)) {
                return sprite;
            }
        }
        return null;
    }

    public final BattleUnit findFriendSprite(int id) {
        BattleUnit[] sprites;
        int i, l;
        BattleUnit ch;
        sprites = this.getFriendSprites();
        for (i = 0, l = sprites.length; i < l; i++) {
            if ((ch = sprites[i]).getId() == id) {
                return ch;
            }
        }
        return null;
    }

    /**
     * The tile flags decide the class. 0x4000 makes a BattleUnit and 8192 a plain Item. With
     * neither bit set, nothing is created and null is returned.
     */
    public final Item createSprite(int kind, int x, int y, int dir, int anim) {
        Item sprite;
        BattleUnit character;
        int flags;
        flags = this.catalog.getTileFlags(kind);
        // In phase 1, kinds 2 and 3 are created even if their tile flags lack 8192. They still
        // become BattleUnits if 0x4000 is set.
        if (this.phase == 1 && (kind == 2 || kind == 3)) {
            flags |= 8192;
        }
        sprite = null;
        if ((flags & 16384) != 0) {
            character = new BattleUnit(this);
            sprite = character;
            // The unit of kind 0 becomes the player sprite returned by getPlayerSprite.
            if (kind == 0) {
                this.activeSlot2 = character;
            }
        } else if ((flags & 8192) != 0) {
            sprite = new Item(this);
        }
        if (sprite != null) {
            sprite.init(kind, x, y, dir, anim);
            sprite.setActive(true);
            this.moveStack.addElement(sprite);
            this.spritesDirty = true;
            // Units also get a slot in buffer holding their id, except while the phase is paused.
            // The id is stored as a byte, and -1 marks a free slot (see removeSprite).
            if (sprite.hasFlag(0x4000)) {
                this.canScroll = true;
                if (!this.isPhasePaused()) {
                    this.direction++;
                    this.buffer[this.findFreeKey()] = (byte) (((BattleUnit) sprite).getId());
                }
            }
        }
        return sprite;
    }

    public final Item createSpriteNear(int kind, Item sprite, int variant) {
        // Try the sprite's neighbouring positions in turn until one is accepted.
        int[] out = this.coords;
        // The loop stops at the first slot where catalog.isBlocked returns true and has no other
        // exit.
        int slot = 0;
        do {
            sprite.writeCoordsAt(out, slot);
            slot++;
        } while (!this.catalog.isBlocked(out[0], out[1]));
        return this.createSprite(kind, out[0], out[1], 0, variant);
    }

    public final Item createSpriteAt(int kind, int cellX, int cellY, int direction, int animationIndex) {
        return this.createSprite(kind, BattleData.toPixelX(cellX), BattleData.toPixelY(cellY), direction, animationIndex);
    }

    /**
     * Kind 7 with direction 3 and animation -1. priority and flags go to setOffset.
     */
    public final void addSpriteAtCell(int x, int y, int priority, int flags) {
        Item fx;
        if ((fx = this.createSprite(7, x, y, 3, -1)) != null) {
            fx.setOffset(priority, flags);
        }
    }

    /**
     * Kind 8 with direction 3 and animation -1. arg goes to setStatus.
     */
    public final void addStatusSprite(int x, int y, int arg) {
        Item fx;
        if ((fx = this.createSprite(8, x, y, 3, -1)) != null) {
            fx.setStatus(arg);
        }
    }

    /**
     * Drops the selection and ends following before deactivating, so neither keeps pointing at a
     * dead sprite. The id is read while the 0x4000 flag is still checkable.
     */
    public final void removeSprite(Item sprite) {
        int id, slot, value;
        id = -1;
        if (this.activeBlock == sprite) {
            this.setSelected(null);
        }
        if (this.dragging && this.followedSprite == sprite) {
            this.stopFollowing();
        }
        if (sprite.hasFlag(0x4000)) {
            id = sprite.getId();
        }
        sprite.setActive(false);
        this.moveStack.removeElement(sprite);
        this.spritesDirty = true;
        if (id != -1) {
            this.canScroll = true;
            // Frees the unit's slot in buffer. Flag output 512 is sent when the unit's flag 0 is
            // zero, and 256 otherwise.
            if ((slot = SimsCanvas.indexOfByte(id, this.buffer)) != -1) {
                value = this.controller.getFlagOf(id, 0);
                super.screen.applyFlagOutputs(0x4000 | ((value == 0) ? 512 : 256), slot);
                this.buffer[slot] = -1;
            }
        }
    }

    private void setAllSpriteFlags(int value) {
        Item[] entries;
        Item entry;
        int i;
        entries = this.scrollbarWidth();
        if (entries != null) {
            for (i = 0; i < entries.length; i++) {
                entry = entries[i];
                entry.setBasePriority(value);
            }
        }
    }

    private void setSpriteFlagsByKind(int value, int kind) {
        Item[] entries;
        Item entry;
        int i;
        entries = this.scrollbarWidth();
        if (entries != null) {
            for (i = 0; i < entries.length; i++) {
                if ((entry = entries[i]).getKind() == kind) {
                    entry.setBasePriority(value);
                }
            }
        }
    }

    /**
     * Only sprites carrying flag 4 are updated.
     */
    public final void tickSprites() {
        Item sprite;
        Item[] sprites;
        int i;
        sprites = this.scrollbarWidth();
        for (i = 0; i < sprites.length; i++) {
            if ((sprite = sprites[i]).hasFlag(4)) {
                sprite.update();
            }
        }
    }

    public final Item getFollowedSprite() {
        return this.followedSprite;
    }

    /**
     * Starts dragging toward sprite and fills actionBuffer and flagsMain with the menu for it. Any
     * previous option and move flags are cleared first.
     */
    public final void followTarget(Item sprite) {
        BattleModel game;
        short[] flags;
        short[] menu;
        int id;
        int blockerIndex;
        game = this.controller;
        if (this.animating2) {
            this.clearOptionFlags();
        }
        this.clearMoveFlags();
        game.setHighlightedAction(-1);
        this.dragging = true;
        this.locked = false;
        this.lastPathCost = -1;
        this.followedSprite = sprite;
        // In state 7, the menu comes straight from the sprite's stats.
        if (this.state == 7) {
            sprite.writeStats(menu = this.actionBuffer);
            menu[4] = this.basePriority;
            flags = this.flagsMain;
            SimsCanvas.copyMenu(flags, menu);
        } else {
            // A sprite listed in blockedSprites gets a one-entry menu titled with its name or
            // cost, unless its queue kind is 2.
            if ((blockerIndex = SimsCanvas.indexOfObject(this.followedSprite, this.blockedSprites)) != -1 && this.queueKinds[blockerIndex] != 2) {
                if (this.followedSprite.hasFlag(0x4000)) {
                    id = game.getNameOf(this.followedSprite.getId());
                } else {
                    id = this.followedSprite.getCost();
                }
                menu = this.actionBuffer;
                SimsCanvas.initMenuEmpty(menu, id);
                flags = this.flagsMain;
                SimsCanvas.initMenuEmpty(flags, id);
                SimsCanvas.appendMenuItem(menu, 113);
                SimsCanvas.appendMenuItem(flags, -3);
            } else {
                menu = this.actionBuffer;
                flags = this.flagsMain;
                game.buildPath(sprite, menu, flags);
            }
            // extraBuffer receives flagsMain before buildAlt runs, so the alternate menu starts
            // from the primary flags.
            SimsCanvas.copyMenu(this.extraBuffer, flags);
            if (menu[0] > this.basePriority) {
                game.buildAlt(menu, flags, this.extraBuffer);
            }
            // menu[4] is written last, after buildAlt has read the menu.
            menu[4] = this.basePriority;
        }
        this.updateMovementFlags();
    }

    /**
     * Ends dragging and returns selection to activeBlock, which may be null.
     */
    private void stopFollowing() {
        this.dragging = false;
        this.locked = false;
        this.lastPathCost = -1;
        this.followedSprite = null;
        this.updateMovementFlags();
        this.setSelected(this.activeBlock);
    }

    /**
     * While dragging unpaused, returns the followed unit's id, or -1 for a non-unit. Otherwise
     * returns the game focus, or -1 when the game is inactive.
     */
    private int getSelectedFriendId() {
        BattleModel game = this.controller;
        if (paused || !dragging) {
            if (game.isActive()) {
                return game.getFocusId();
            }
        } else if (followedSprite != null && followedSprite.hasFlag(0x4000)) {
            return ((BattleUnit) followedSprite).getId();
        }
        return -1;
    }

    /**
     * Draws on the left half of the screen, 3 px in. The title row and up to two info rows are 18
     * px each, stacked upward from the bottom.
     */
    private void drawFriendPanel(Graphics g) {
        BattleModel game = this.controller;
        int n = this.getSelectedFriendId();
        boolean showMarker = !(this.dragging && !this.paused);
        if (!this.paused && this.dragging) {
            if (this.followedSprite != null && this.followedSprite.hasFlag(0x4000)) {
                n = ((BattleUnit) this.followedSprite).getId();
            }
        } else if (game.isActive()) {
            showMarker = true;
            n = game.getFocusId();
        }
        if (n != -1) {
            SimsCanvas canvas = super.screen;
            int[] coords = this.coords;
            game.fillInfo(n, coords);
            int rCount = ((coords[0] != -1) ? 1 : 0) + ((coords[2] != -1) ? 1 : 0);
            int w = ((Displayable) canvas).getWidth() >> 1;
            int lineHeight = Draw.scale(667, 0);
            // Leaves 15 px at the bottom plus scrollOffset2. Example: height 320, offset 0 and two
            // info rows give labelY = 320 - 15 - 54 = 251.
            int labelY = ((Displayable) canvas).getHeight() - 15 - this.scrollOffset2 - 18 * (rCount + 1);
            if (this.cursorIndex != -1) {
                labelY -= lineHeight;
            }
            int rowY = labelY;
            this.drawEntry(g, 3, rowY, w, game.getIconId(n), 65536, true);
            rowY += 18;
            int value;
            // fillInfo gives pairs (value, extra) at 0/1 and 2/3. The first -1 value ends the
            // rows.
            for (int coord = 0; coord < 4 && (value = coords[coord]) != -1; coord += 2) {
                this.drawEntry(g, 3, rowY, w, value, coords[coord + 1], false);
                rowY += 18;
            }
            // The marker is hidden only while dragging unpaused.
            if (showMarker) {
                int action = -1;
                Item item;
                if ((item = this.activeSlot2.getSlotItem()) != null && item.getId() == n) {
                    action = game.getActionFor(this.activeSlot2.getSlotIndex());
                }
                // Action 24 is treated as having no action line.
                if (action == 24) {
                    action = -1;
                }
                // The 14 px name bar sits 4 px above the title row, and 12 px higher again when an
                // action line follows it.
                int barY = labelY - 14 - 4 - ((action != -1) ? 12 : 0);
                int textWidth = w - 4;
                Draw.setPaint(g, 76);
                g.fillRect(3, barY, w, 14);
                Draw.setPaint(g, 77);
                g.drawRect(3, barY, w, 14);
                canvas.drawText(game.getNameOf(n), 0, 3 + (w >> 1), barY, 17);
                if (action != -1) {
                    int actionY = barY + 14;
                    Draw.setPaint(g, 76);
                    g.fillRect(3, actionY, w, 12);
                    Draw.setPaint(g, 77);
                    g.drawRect(3, actionY, w, 12);
                    canvas.drawIconLabel(g, action, 1, 5, actionY + 2, textWidth, 17);
                }
            }
        }
    }

    /**
     * Every mode ends with updateMovementFlags.
     */
    private void setMenuMode(int n) {
        this.primaryMode = n;
        switch (n) {
            case 1:
                this.setPrompt(77, 76);
                break;
            case 2:
                this.setPrompt(71, 69);
                break;
            case 3:
                this.setPrompt(73, 69);
                break;
            case 4:
                this.setPrompt(75, 69);
                break;
            // Builds a 35-slot menu from scratch on each entry. Rows 0 to 15 are always present,
            // so skill levels are read at that moment. Rows 16 to 24 exist only while a unit has
            // focus.
            case 5: {
                SimsCanvas canvas = super.screen;
                BattleModel game = this.controller;
                CompactString[] menuItems;
                short[] cookBuffer;
                String display;
                cookBuffer = new short[35];
                menuItems = new CompactString[35];
                SimsCanvas.initMenuState(cookBuffer, 123, canvas.getBannerX() - 4);
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[0] = SimsCanvas.newText("Give Money");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[1] = SimsCanvas.newText("Advance 1 hour");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[2] = SimsCanvas.newText("Advance 1 day");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[3] = SimsCanvas.newText("Clear Motives");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[4] = SimsCanvas.newText("Get Friends");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[5] = SimsCanvas.newText("Break everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[6] = SimsCanvas.newText("Fix everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[7] = SimsCanvas.newText("Dirty everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[8] = SimsCanvas.newText("Clean everything");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[9] = SimsCanvas.newText("Unlock bonus");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[10] = SimsCanvas.newText("Give all");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[11] = SimsCanvas.newText("< Cooking: " + game.getSkillLevel(0) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[12] = SimsCanvas.newText("< Cleaning: " + game.getSkillLevel(1) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[13] = SimsCanvas.newText("< Fishing: " + game.getSkillLevel(2) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[14] = SimsCanvas.newText("< Repairing: " + game.getSkillLevel(3) + " >");
                SimsCanvas.appendMenuItem(cookBuffer, 0);
                menuItems[15] = SimsCanvas.newText("< Gardening: " + game.getSkillLevel(4) + " >");
                int focusId;
                if ((focusId = game.getFocusId()) != -1) {
                    display = canvas.textFor(game.getNameOf(focusId)).toString();
                    SimsCanvas.appendMenuItem(cookBuffer, 3);
                    menuItems[16] = SimsCanvas.newText((display + ": Friends"));
                    SimsCanvas.appendMenuItem(cookBuffer, 4);
                    menuItems[17] = SimsCanvas.newText((display + ": Disliked"));
                    SimsCanvas.appendMenuItem(cookBuffer, 5);
                    menuItems[18] = SimsCanvas.newText((display + ": Romance"));
                    SimsCanvas.appendMenuItem(cookBuffer, 6);
                    menuItems[19] = SimsCanvas.newText((display + ": Good Friends"));
                    SimsCanvas.appendMenuItem(cookBuffer, 7);
                    menuItems[20] = SimsCanvas.newText((display + ": Enemies"));
                    SimsCanvas.appendMenuItem(cookBuffer, 8);
                    menuItems[21] = SimsCanvas.newText((display + ": Date"));
                    SimsCanvas.appendMenuItem(cookBuffer, 9);
                    menuItems[22] = SimsCanvas.newText((display + ": Best Friends"));
                    SimsCanvas.appendMenuItem(cookBuffer, 10);
                    menuItems[23] = SimsCanvas.newText((display + ": Nemesis"));
                    SimsCanvas.appendMenuItem(cookBuffer, 11);
                    menuItems[24] = SimsCanvas.newText((display + ": Partner"));
                }
                this.cookBuffer = cookBuffer;
                this.menuItems = menuItems;
                cookBuffer[2] = 0;
                break;
            }
            case 6:
                this.setPrompt(68, 42);
                break;
            default:
                break;
        }
        this.updateMovementFlags();
    }

}
