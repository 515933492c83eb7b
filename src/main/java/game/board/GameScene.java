/*
 * Builds an options page whose content depends on the game state's mode. The constructor maps that
 * mode to a phase, which picks the visible slots among thirteen, and to a mode group, which picks
 * the title text and the slots synced with cellValues. loadState reads the slots and texts from
 * the store. setupPage fills list slots with generated entries, shows the phase's slots and
 * restores their saved selections. After a pause command, commands 33 and 48 write the selections
 * back, and release unhooks the generated entries before the base class releases the page.
 */
package game.board;

import app.engine.Checkbox;
import app.engine.Container;
import app.engine.IntBuffer;
import app.engine.ListMenu;
import app.engine.NullTermString;
import app.engine.ObjectDecoder;
import app.engine.ParagraphBreaker;
import app.engine.SelectionMenu;
import app.engine.TextMeasurer;
import app.engine.Widget;

public final class GameScene extends GameScreen2 {
    private int mode;
    private int phase;
    private Checkbox[] slots2;
    private boolean paused;

    /**
     * The type argument is ignored, and the base class is always built with 18.
     */
    public GameScene(byte type) {
        super((byte) 18);
        this.slots2 = new Checkbox[13];
        Channel gs;
        // Game modes 3, 4 and 5 map to phases 0, 1 and 2, modes 0, 1 and 2 map to phases 3, 4 and
        // 5, and any other mode gives phase 6.
        this.phase = (gs = TetrisGame.getInstance().getGameState()).mode != 0 ? (gs.mode != 1 ? (gs.mode != 2 ? (gs.mode != 3 ? (gs.mode != 4 ? (gs.mode != 5 ? 6 : 2) : 1) : 0) : 5) : 4) : 3;
        // The mode group is 0 for game modes 0 to 2, 1 for modes 3 and 4, 2 for mode 5, and 3
        // otherwise.
        this.mode = gs.mode != 0 && gs.mode != 1 && gs.mode != 2 ? (gs.mode == 3 ? 1 : (gs.mode == 4 ? 1 : (gs.mode == 5 ? 2 : 3))) : 0;
    }

    /**
     * Returns at once if no page was built. Entries created in setupPage are removed from the
     * menu's item array and from the widget tree. Their count comes from the same sequence lookup
     * that setupPage used.
     */
    public final void release() {
        if (super.page == null) {
            return;
        }
        if (super.listLayer != null) {
            super.listLayer.onEvent(0, 1600);
        }
        TetrisGame.getInstance().releaseMainScreen();

        for(int i = 0; i < this.slots2.length; ++i) {
            SelectionMenu scroll;
            // A menu with zOrder 0 received no generated entries.
            if ((scroll = (SelectionMenu)this.slots2[i].getChild(1)).zOrder != 0) {
                int n = 0;
                IntBuffer seq;
                if ((seq = findSequence(scroll.zOrder)) != null) {
                    n = seq.getLength();
                }

                for(int j = 0; j < n; ++j) {
                    final Checkbox checkbox = scroll.getItem(j);
                    ((ListMenu)scroll).items[j] = null;
                    ((ParagraphBreaker)checkbox.getChild(0)).setParent((Container) null);
                    checkbox.setParent((Container) null);
                }
            }
        }

        super.release();
    }

    /**
     * Order matters here. Entries are built and every slot reset to item 0 first. Then the target
     * jumps to the phase's first slot, visibility is set and the scroll state refreshed. Only
     * after that are the saved selections restored and the scroll aligned.
     */
    public final void setupPage() {
        final SelectionMenu centerList;
        (centerList = (SelectionMenu)super.target).select(0, false);
        byte zOrder;
        IntBuffer seq;
        int n;
        int n2;
        for(n = 0; n < this.slots2.length; ++n) {
            SelectionMenu scroll;
            // Only menus with zOrder 13 to 16 have a sequence, and 0 and 17 are skipped
            // explicitly. The existing header entry in child 2 is hidden and deactivated, and the
            // new entries join the same container.
            if ((zOrder = (scroll = (SelectionMenu)this.slots2[n].getChild(1)).zOrder) != 0 && zOrder != 17 && (seq = findSequence(zOrder)) != null) {
                final NullTermString placeholder = (NullTermString)this.store.getValue(33);
                final Container scrollListMenu;
                final Checkbox header;
                final Widget headerLabel = (ParagraphBreaker)(header = (Checkbox)(scrollListMenu = (Container)scroll.getChild(2)).getChild(0)).getChild(0);
                header.updateVisible(false);
                header.setActive(false);
                headerLabel.updateVisible(false);
                final TextMeasurer measurer = (TextMeasurer)TetrisGame.getInstance().loadScreen((byte)0).getValue(4);

                for(int i = 0; i < seq.count; ++i) {
                    final Checkbox checkbox;
                    (checkbox = new Checkbox()).setParent(scrollListMenu);
                    // Entries sit side by side 79 units apart, so entry 2 starts at x = 158.
                    checkbox.setPosition((short)(i * 79), (short)0);
                    checkbox.setSize((short)79, (short)19);
                    checkbox.zOrder = 8;
                    final NullTermString s;
                    // -1 marks an entry that uses the placeholder text
                    if ((n2 = seq.data[i]) == -1) {
                        s = new NullTermString(placeholder);
                    } else {
                        s = new NullTermString(n2);
                    }

                    new ParagraphBreaker(checkbox, measurer, s, (short)0, (short)0, (short)79, (short)19, (byte)1);
                    checkbox.setActive(true);
                    scroll.setItem(i, checkbox);
                }

                scroll.refreshScrollState();
            }

            scroll.select(0, false);
        }

        // Each phase owns the half-open slot range [n, n2). Phase 2 shows slots 6 to 9, phases 3
        // to 5 show one slot each, and any other phase shows none. Phases 0 and 1 get three slots
        // in mode group 1 and two otherwise.
        switch(this.phase) {
            case 0:
                n = 0;
                n2 = 3;
                if (this.mode != 1) {
                    n2 = 2;
                }
                break;
            case 1:
                n = 3;
                n2 = 6;
                if (this.mode != 1) {
                    n2 = 5;
                }
                break;
            case 2:
                n = 6;
                n2 = 10;
                break;
            case 3:
                n = 10;
                n2 = 11;
                break;
            case 4:
                n = 11;
                n2 = 12;
                break;
            case 5:
                n = 12;
                n2 = 13;
                break;
            default:
                n = 0;
                n2 = 0;
        }

        ((SelectionMenu)super.target).select(n, false);

        // only the slots belonging to the current phase are shown
        for(zOrder = 0; zOrder < this.slots2.length; ++zOrder) {
            final Checkbox listLayerPanel = this.slots2[zOrder];
            if (zOrder >= n && zOrder < n2) {
                listLayerPanel.updateVisible(true);
                listLayerPanel.setActive(true);
            } else {
                listLayerPanel.updateVisible(false);
                listLayerPanel.setActive(false);
            }
        }

        ((SelectionMenu)super.target).refreshScrollState();
        // Restores each slot's saved selection from the game state, replacing the select(0) done
        // above.
        this.applyPhase(1);
        ((SelectionMenu)super.target).alignScroll();
        super.setupPage();
    }

    /**
     * super.loadState runs first so the store is ready to read. Slots come from store entries 10
     * to 22. The title is chosen by mode group (0 to entry 23, 1 to entry 31, 2 to entry 32) and
     * the subtitle by phase (entries 24 to 29). Both texts are copied into new strings.
     */
    public final void loadState() {
        super.loadState();

        for(int i = 0; i < this.slots2.length; ++i) {
            this.slots2[i] = (Checkbox)this.store.getValue(10 + i);
        }

        int n = 0;
        switch(this.mode) {
            case 0:
                n = 23;
                break;
            case 1:
                n = 31;
                break;
            case 2:
                n = 32;
        }

        ((ParagraphBreaker)this.store.getValue(5)).setText(new NullTermString((NullTermString)this.store.getValue(n)));
        n = 0;
        switch(this.phase) {
            case 0:
                n = 24;
                break;
            case 1:
                n = 25;
                break;
            case 2:
                n = 26;
                break;
            case 3:
                n = 27;
                break;
            case 4:
                n = 28;
                break;
            case 5:
                n = 29;
        }

        ((ParagraphBreaker)this.store.getValue(9)).setText(new NullTermString((NullTermString)this.store.getValue(n)));
    }

    /**
     * Command 41 only sets paused, is not forwarded, and reports handled. While paused, commands
     * 33 and 48 first save the slot selections and set refresh before passing on. For 33 the base
     * result is ignored and true is returned. paused is never cleared here.
     */
    public final boolean onCommand(int n) {
        boolean handled = true;
        switch(n) {
            case 33:
                if (this.paused) {
                    this.applyPhase(0);
                    super.refresh = true;
                }
                super.onCommand(33);
                break;
            case 41:
                this.paused = true;
                break;
            case 48:
                if (this.paused) {
                    this.applyPhase(0);
                    super.refresh = true;
                }
                handled = super.onCommand(n);
                break;
            default:
                handled = super.onCommand(n);
                break;
        }

        return handled;
    }

    /**
     * In group 0, phases 3 to 5 pair slot 10, 11 or 12 with entry 0, 1 or 2. In group 1, phase 0
     * pairs slots 0 to 2 with entries 14 to 16, and phase 1 pairs slots 3 to 5 with entries 17 to
     * 19. In group 2, phase 2 pairs slots 6 to 9 with entries 3 to 6. Any other combination syncs
     * nothing.
     */
    private void applyPhase(int direction) {
        if (this.mode == 0) {
            switch(this.phase) {
                case 3:
                    this.syncSlot(10, 0, direction);
                    return;
                case 4:
                    this.syncSlot(11, 1, direction);
                    return;
                case 5:
                    this.syncSlot(12, 2, direction);
                    return;
            }
        } else if (this.mode == 1) {
            switch(this.phase) {
                case 0:
                    this.syncSlot(0, 14, direction);
                    this.syncSlot(1, 15, direction);
                    this.syncSlot(2, 16, direction);
                    break;
                case 1:
                    this.syncSlot(3, 17, direction);
                    this.syncSlot(4, 18, direction);
                    this.syncSlot(5, 19, direction);
            }
        } else if (this.mode == 2 && this.phase == 2) {
            this.syncSlot(6, 3, direction);
            this.syncSlot(7, 4, direction);
            this.syncSlot(8, 5, direction);
            this.syncSlot(9, 6, direction);
        }
    }

    // direction 0 stores the slot's selection in the game state, 1 restores it from there
    private void syncSlot(int slotIndex, int orderIndex, int direction) {
        Channel gs = TetrisGame.getInstance().getGameState();
        // The list menu is the slot's child 1, the same child setupPage fills.
        final SelectionMenu slot = (SelectionMenu)this.slots2[slotIndex].getChild(1);
        switch (direction) {
            case 0:
                gs.cellValues[orderIndex] = (byte) slot.selectedIndex;
                break;
            case 1:
                slot.select(gs.cellValues[orderIndex], false);
                return;
        }
    }

    /**
     * Menu zOrder values 13 to 16 select entries 14 to 17 of screen 1. Any other value gives null,
     * which callers treat as having no entries.
     */
    private static IntBuffer findSequence(int selectedId) {
        IntBuffer result = null;
        ObjectDecoder screen = TetrisGame.getInstance().loadScreen((byte) 1);
        switch (selectedId) {
            case 13:
                result = (IntBuffer) screen.getValue(14);
                break;
            case 14:
                result = (IntBuffer) screen.getValue(15);
                break;
            case 15:
                result = (IntBuffer) screen.getValue(16);
                break;
            case 16:
                result = (IntBuffer) screen.getValue(17);
        }

        return result;
    }
}
