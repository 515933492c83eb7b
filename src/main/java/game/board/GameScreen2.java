/*
 * Runs one menu-style game screen whose kind is picked by the type byte, driving it through a
 * numeric state counter. Event -117 loads the screen data and adds the screen to the KeyHandler
 * timeline; onEvent then steps it from loaded (2) to ready (3), intro animation (4) and playing
 * (5), and a navigation command moves it to exiting (6), switched (7) and, once released or
 * dismissed, 8. loadState pulls widgets out of the ObjectDecoder in a fixed read order, setupPage
 * fills them per type, and the Sequencer layers join and leave the shared timeline as each phase
 * starts and ends. Input reaches handleOwnEvent, which restyles checkboxes and forwards soft keys
 * and item commands to handleSoftKey and onCommand; onCommand records the command, and applyState
 * passes it to TetrisGame.switchScreen once the exit has run.
 */
package game.board;

import app.engine.AnimatedSprite;
import app.engine.BoundsChecker;
import app.engine.Checkbox;
import app.engine.Container;
import app.engine.IntBuffer;
import app.engine.IntervalSet;
import app.engine.KeyHandler;
import app.engine.LayoutBox;
import app.engine.ListMenu;
import app.engine.NullTermString;
import app.engine.ObjectDecoder;
import app.engine.ParagraphBreaker;
import app.engine.PiecewiseCurve;
import app.engine.Screen;
import app.engine.SelectionMenu;
import app.engine.Sequencer;
import app.engine.ShortPair;
import app.engine.TextMeasurer;
import app.engine.Widget;
import app.engine.ByteUtil;

public class GameScreen2 extends Screen {

    /**
     * Screen type whose setupPage selects the saved sync level; together with types 20 and 24 it
     * counts as special for the highlight curve and the exit bar animation.
     */
    private static final byte SCREEN_SPECIAL = 19;

    /**
     * Values of state: 0 before the first show, 1 while the store loads, then these named steps in
     * order, 7 after the switch and 8 once released or dismissed. Several checks compare ranges
     * such as state < 6 or state > 0 && state < 8, so the numeric order matters.
     */
    private static final byte STATE_LOADED = 2;
    private static final byte STATE_READY = 3;
    private static final byte STATE_ANIMATING = 4;
    private static final byte STATE_PLAYING = 5;
    private static final byte STATE_EXITING = 6;

    /**
     * Type 17 loads sounds in loadState, skips the list-layer setup in setupPage, and on a
     * navigation command releases at once instead of waiting for the exit animation.
     */
    private static final byte SCREEN_CLEAR = 17;
    private static final byte SCREEN_PAUSED = 18;

    /**
     * Decoded screen data, loaded on -117, read by loadState and setupPage, and set to null by
     * release.
     */
    public ObjectDecoder store;
    /**
     * Root container of the screen; onEvent treats a null page with a finished store as content
     * that still has to be built.
     */
    public Container page;
    /**
     * Widget that receives focus; it is cast to SelectionMenu wherever a selected item is needed.
     */
    public Widget target;
    /**
     * Two soft-key checkboxes and their labels, filled by loadState only when hasContent; setSlot
     * and handleSoftKey use indexes 0 and 1.
     */
    private Checkbox slots[] = new Checkbox[2];
    private ParagraphBreaker slotWidgets[]= new ParagraphBreaker[2];
    private IntervalSet timer;
    /**
     * Exit animation, added to the timeline on a navigation command; onEvent waits until its
     * position reaches 550.
     */
    private Sequencer timerLayer;
    /**
     * Intro sequencer for the menu labels, built by setupPage; isFinished waits until its position
     * reaches slotOffset.
     */
    public Sequencer listLayer;
    /**
     * Intro panel sequencer; the intro counts as finished once it reaches position 1630.
     */
    private Sequencer panel;
    /**
     * Command stored by onCommand and passed to switchScreen by applyState.
     */
    private int lastCommand;
    public int slotOffset;
    public byte type;
    public boolean ready;
    /**
     * Set by commands 35, 23 and 43 so that applyState requests a save before switching.
     */
    public boolean refresh;
    public byte state;

    public GameScreen2(byte type)
    {
        state = 0;
        lastCommand = 0;
        this.type = type;
        ready = false;
        updateFocusState(TetrisGame.getInstance().isReady());
        for(int i = 0; i < 2; i++)
        {
            slots[i] = null;
            slotWidgets[i] = null;
        }

    }

    /**
     * Handles the screen's own events by code i with argument j. It first restyles the checkbox or
     * menu that raised a selection-type event, then dispatches on i; it returns true only for
     * codes it consumes: -117, soft keys handleSoftKey accepts, and -125 or -122 with j 0.
     */
    public final boolean handleOwnEvent(Widget widget, int i, int j)
    {
        // Codes -121, -120 and -119 are dropped until the intro has finished, so keys pressed
        // during loading or animation do nothing.
        if(i == -121 || i == -119 || i == -120)
            if(state != STATE_PLAYING)
                return false;
        
        if (i == -127 || i == -126 || i == -128 || i == -125 || i == -122)
        {
            if(widget instanceof SelectionMenu)
            {
                SelectionMenu menu = (SelectionMenu)widget;
                // In the menu with zOrder 12, these events with j 1, except -122, snap the
                // selection back to the first item.
                if(menu.zOrder == 12)
                    if(i != -122 && j == 1)
                        menu.select(0, false);
            } else
            if(widget instanceof Checkbox)
            {
                Checkbox check = (Checkbox)widget;
                boolean selected = check.selected;
                boolean active = check.active;
                boolean focused = check.focused;

                // Restyling depends on the checkbox kind kept in zOrder; kinds not listed get no
                // visual change.
                switch(check.zOrder)
                {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 4: // '\004'
                    case 11: // '\013'
                    case 19: // '\023'
                        updateSlotVisual(check, active, selected, check.zOrder);
                        break;

                    case 3: // '\003'
                        activateTarget();
                        break;

                    // Kind 5 is drawn as if never selected, so its frame shows only focus or the
                    // inactive state.
                    case 5: // '\005'
                        setSlotFrame(check, false, active, focused);
                        break;

                    case 6: // '\006'
                        setSlotFrame(check, selected, active, focused);
                        break;

                    // Kinds 7 and 18 hold a submenu as child 1, whose child 2 container lists the
                    // items; each item is restyled with the parent's active and selected flags but
                    // with its own kind.
                    case 7: // '\007'
                    case 18: // '\022'
                        SelectionMenu menu = (SelectionMenu)check.getChild(1);
                        Container items = (Container)menu.getChild(2);
                        updateSlotVisual(check, active, selected, check.zOrder);
                        for(int k = 0; k < items.countChildren(); k++)
                        {
                            Checkbox item = (Checkbox)items.getChild(k);
                            updateSlotVisual(item, active, selected, item.zOrder);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
        
        switch (i)
        {
            default:
                return false;

            // -115 releases a screen that is anywhere from loading to switched and marks it 8, yet
            // still returns false.
            case -115: 
                if (state > 0 && state < 8)
                {
                    release();
                    state = 8;
                }
                return false;
                
            case -127:
            case -126:
                return false;
                
            case -128: 
                return false;

            case -119:
                return false;
            
            // -117 shows the screen. With j 31 or a type below -1 it dismisses instead, and a
            // negative type is flipped, e.g. -19 becomes 19, so a later -117 takes the other
            // branches.
            case -117: 
                if (j == 31 || type < -1)
                {
                    dismiss();
                    state = 8;
                    TetrisGame.getInstance().clearPressedKeys();
                    if (type < -1)
                        type = (byte)-type;
                } else
                if (ready && j == 0 && page != null)
                {
                    // A dialog still loaded under the screen that covered it only comes back on
                    // top; one released meanwhile loads again below.
                    super.handleEvent(widget, i, j);
                } else
                {
                    // A screen still showing, because the one pushed over it went away while
                    // loading, lets its page go first and loads afresh.
                    if (page != null)
                        release();
                    // Loading path: state stays 1 until onEvent sees store.isDone(). The lock
                    // taken here is dropped in release, which calls releaseScreen and freeScreens
                    // only once isScreenLocked reports no lock left.
                    TetrisGame.getInstance().setPanelsVisible(true);
                    state = 1;
                    TetrisGame game = TetrisGame.getInstance();
                    store = game.loadScreen(type);
                    game.lockScreen(type);
                    // Joining the timeline is what makes onEvent run for this screen.
                    KeyHandler.getTimeline().addChild(this);
                }
                return true;
            
            case -121: 
                return handleSoftKey(j, true);
            
            case -120: 
                return handleSoftKey(j, false);
            
            case -109: 
                KeyHandler.finish();
                return false;
            
            // -125 with j 0 runs the command held in the pressed checkbox's order, as set by
            // setSlot or by the loaded data.
            case -125: 
                if (j == 0)
                {
                    Checkbox check = (Checkbox)widget;
                    onCommand(check.order);
                    return true;
                }
                return false;
            
            // -122 with j 0 is always consumed, but it releases the screen only when the event
            // comes from the screen itself and the state is between loading and switched.
            case -122: 
                if (j == 0)
                {
                    if (widget == this && state > 0 && state < 8)
                    {
                        release();
                        state = 8;
                    }
                    return true;
                }
                return false;
            
        }
    }

    /**
     * Per-tick step of the state machine. The first else-if chain advances at most one step per
     * tick, so a freshly loaded screen spends one tick in state 2 before 3; the two checks after
     * it can fire on the same tick, e.g. state 4 reached and finished at once.
     */
    public void onEvent(int i, int j)
    {
        // Content is built only while page is null and the store has finished loading.
        if(page == null && store != null && store.isDone())
        {
            state = STATE_LOADED;
            loadState();
            setupPage();
            if(hasContent())
                playIntro();
        }
        else
        if(state == STATE_LOADED)
            state = STATE_READY;
        else
        if(isLoading())
        {
            // Ready to animating: the intro layers join the timeline so that they advance from
            // this tick on.
            state = STATE_ANIMATING;
            if(usesLayer())
                KeyHandler.getTimeline().addChild(timer);
            if(usesLayer())
                KeyHandler.getTimeline().addChild(panel);
            if(listLayer != null)
                KeyHandler.getTimeline().addChild(listLayer);
        }
        if(state == STATE_ANIMATING && isFinished())
        {
            // Once isFinished holds, both intro layers are snapped to their end and removed before
            // focus goes to the target.
            hideLayers();
            if(target != null)
                target.requestFocus();
            state = STATE_PLAYING;
        }
        // the exit animation has to run 550 ticks before the next screen is shown
        if(state == STATE_EXITING && (!usesLayer() || timerLayer.position >= 550))
        {
            hideTimer();
            // State 7 marks the switch as done, so a later navigation command switches directly.
            state = 7;
            applyState();
        }
    }

    /**
     * Delegates to reset, so overriding reset changes restart too.
     */
    public void restart()
    {
        reset();
    }

    /**
     * Gives the focus back to the target, as the end of the intro does.
     */
    public void reset()
    {
        if(target != null)
            target.requestFocus();
    }

    /**
     * Stores the game's ready flag; -117 with j 0 hands over to the superclass handler only when
     * it is true and a page exists.
     */
    public final void updateFocusState(boolean ready)
    {
        this.ready = ready;
    }

    /**
     * Called on the screen on top when the game is paused.
     */
    public void onPause()
    {
    }

    /**
     * Fills soft-key slot i with a copy of s and command j. The slot is active only when j is
     * non-zero and s is non-null; otherwise its label becomes empty. It needs loadState to have
     * filled the slot, which happens only when hasContent; e.g. playIntro sets slot 0 to stored
     * string 34 with command 48.
     */
    public final void setSlot(int i, NullTermString s, int j)
    {
        NullTermString text = new NullTermString();
        boolean enabled = j != 0 && s != null;

        if(s != null && enabled)
            text.append(s);
        slotWidgets[i].setText(text);
        slots[i].setActive(enabled);
        // The command is kept in order, which -125 later hands to onCommand; the byte cast wraps
        // values above 127.
        slots[i].order = (byte)j;
    }

    /**
     * Whether this screen has panel, timer and exit layers; every layer access in this class is
     * guarded by it.
     */
    public boolean usesLayer()
    {
        return true;
    }

    /**
     * Reads the store from frame 0 in a fixed sequence: each getValue(-1) takes the next object,
     * so page, target, the two slots and the panel container must be read in this order. Demo
     * screens skip target and slots, which makes the panel container the second read.
     */
    public void loadState()
    {
        if(type == SCREEN_CLEAR)
            TetrisGame.getInstance().getTicker().loadSounds();
        store.setFrame(0);
        page = (Container)store.getValue(-1);
        Container panelContainer = null;
        if(hasContent())
        {
            target = (Widget)store.getValue(-1);
            for(int i = 0; i < 2; i++)
            {
                slots[i] = (Checkbox)store.getValue(-1);
                slotWidgets[i] = (ParagraphBreaker)slots[i].getChild(0);
            }

        }
        if(usesLayer())
            panelContainer = (Container)store.getValue(-1);
        // The panel container is null when usesLayer is false; the short passed with it is 320 for
        // type 3 and 300 otherwise.
        TetrisGame.getInstance().attachOverlay(panelContainer, type == 3 ? (short)320 : (short)300);
        if(usesLayer() && !isDemo())
        {
            panel = (Sequencer)store.getValue(6);
            timerLayer = (Sequencer)store.getValue(7);
            timer = (IntervalSet)store.getValue(8);
            // A reused exit animation is rewound to 0 and applied once, so its widgets start from
            // the beginning.
            if(timerLayer.position != 0)
            {
                timerLayer.position = 0;
                timerLayer.onEvent(0, 0);
            }
        }
        // Demo screens get no list layer, so isFinished then waits only for the panel.
        if(!isDemo())
            listLayer = new Sequencer();
        // release detaches the page only while this parent link is still in place.
        page.setParent(this);
        dismiss();
    }

    /**
     * Tears down what loading set up: it detaches the page, removes whichever layers the current
     * state still has running, drops widget references, then unlocks the type. Callers set state
     * to 8 afterwards.
     */
    public void release()
    {
        TetrisGame game = TetrisGame.getInstance();
        game.clearPressedKeys();
        if(page != null && ((Widget)page).parent == this)
        {
            page.setParent((Container)null);
            // The intro layers (state 4) or the exit layer (state 6) are still on the timeline, so
            // they are removed together with the page.
            if(state == STATE_ANIMATING)
                hideLayers();
            if(state == STATE_EXITING)
                hideTimer();
            if(timer != null)
                KeyHandler.getTimeline().removeChild(timer);
        }
        if(listLayer != null)
            listLayer = null;
        page = null;
        target = null;
        for(int k = 0; k < 2; k++)
        {
            slots[k] = null;
            slotWidgets[k] = null;
        }

        game.unlockScreen(type);
        if(!game.isScreenLocked(type))
        {
            game.releaseScreen(type);
            game.freeScreens(type);
        }
        store = null;
        KeyHandler.getTimeline().removeChild(this);
    }

    /**
     * Fills the freshly loaded widgets per type, then rewinds the intro panel and builds the list
     * layer whose end position becomes slotOffset.
     */
    public void setupPage()
    {
        TetrisGame game = TetrisGame.getInstance();
        game.setPanelsVisible(false);
        if(type == 6)
        {
            ParagraphBreaker versionLabel = (ParagraphBreaker)store.getValue(9);
            NullTermString version = new NullTermString(KeyHandler.getVersion());
            versionLabel.setText(new NullTermString(version));
        } else
        if(type == 21)
        {
            for(int j = 0; j < 11; j++)
            {
                // Labels 9 to 19 show bestValues 0 to 10; e.g. label 14 shows entry 5, so 5
                // seconds go to formatTime as 5000.
                ParagraphBreaker countLabel = (ParagraphBreaker)store.getValue(j + 9);
                int count = TetrisGame.getInstance().getGameState().bestValues[j];
                // entry 5 holds seconds and is shown as a time
                countLabel.setText(j == 5 ? TetrisGame.formatTime(count * 1000) : new NullTermString(count));
            }

            SelectionMenu menu = (SelectionMenu)store.getValue(1);
            menu.select(0, false);
        } else
        if(type != 7)
            if(type == 8)
            {
                ListMenu list = (ListMenu)store.getValue(1);
                list.alignScroll();
            } else
            if(type == SCREEN_SPECIAL)
            {
                SelectionMenu menu = (SelectionMenu)target;
                int level = -1;
                if(type == SCREEN_SPECIAL)
                    level = TetrisGame.getInstance().getGameState().sync;
                menu.select(level, false);
            } else
            if(type == 22)
            {
                Channel gameState = TetrisGame.getInstance().getGameState();
                int mode = gameState.mode;
                ParagraphBreaker modeLabel = (ParagraphBreaker)store.getValue(10);
                int index;
                // Modes 0 to 5 pick stored names 11 to 16; any other mode falls back to 11.
                switch(mode)
                {
                    case 0: // '\0'
                        index = 11;
                        break;

                    case 1: // '\001'
                        index = 12;
                        break;

                    case 2: // '\002'
                        index = 13;
                        break;

                    case 3: // '\003'
                        index = 14;
                        break;

                    case 4: // '\004'
                        index = 15;
                        break;

                    case 5: // '\005'
                        index = 16;
                        break;

                    default:
                        index = 11;
                        break;
                }
                NullTermString modeName = (NullTermString)store.getValue(index);
                modeLabel.setText(new NullTermString(modeName));
                activateTarget();
            }
        if(usesLayer() && !isDemo())
        {
            if(isSpecial())
            {
                SelectionMenu menu = (SelectionMenu)store.getValue(1);
                PiecewiseCurve curve = PiecewiseCurve.cast(store.getValue(9));
                Checkbox check = menu.getItem(menu.selectedIndex);
                ParagraphBreaker label = (ParagraphBreaker)check.getChild(0);
                // Special screens start their highlight curve 13 pixels left of the selected
                // label: a label at screen x 53 gives pixel 40 and a segment of {-40, 0} over
                // 1480.
                short pixel = (short)(label.getScreenX() - 13);
                curve.writeSegment(0, (short)1480, new int[]{-pixel, 0});
            }
            // Rewinding panel to 0 and applying it puts the intro at its first frame before it
            // joins the timeline.
            panel.position = 0;
            panel.onEvent(0, 0);
        }
        if(type != SCREEN_CLEAR && !isDemo())
        {
            ObjectDecoder commonStore = TetrisGame.getInstance().loadScreen((byte)1);
            IntBuffer offsets = (IntBuffer)commonStore.getValue(11);
            // linkNumber picks this type's entry in the common offsets table: type 19 gives 2, so
            // slotOffset = offsets.data[2]; types below 17 get 400 instead.
            int linkNumber = type - SCREEN_CLEAR;
            TextMeasurer metric = TetrisGame.getFontMetrics();
            if(linkNumber > 0)
            {
                slotOffset = offsets.data[linkNumber];
                int itemCount = ((SelectionMenu)target).itemCount;
                for(int linkIndex = 0; linkIndex < itemCount; linkIndex++)
                {
                    Checkbox check = ((SelectionMenu)target).getItem(linkIndex);
                    ParagraphBreaker label = (ParagraphBreaker)check.getChild(0);
                    // items without a label are skipped
                    if(label instanceof ParagraphBreaker)
                    {
                        byte kind = check.zOrder;
                        listLayer.addChild(new Timer(label, metric, slotOffset));
                        int selected;
                        // The selected item of a submenu also gets a Timer, except for kinds 3, 4,
                        // 9, 10 and 18 or when its selectedIndex is negative.
                        if(check.countChildren() > 1 && kind != 3 && kind != 4 && kind != 9 && kind != 10 && kind != 18
                                && check.getChild(1) instanceof SelectionMenu
                                && (selected = ((SelectionMenu)check.getChild(1)).selectedIndex) >= 0)
                        {
                            ParagraphBreaker subLabel = (ParagraphBreaker)((SelectionMenu)check.getChild(1)).getItem(selected).getChild(0);
                            listLayer.addChild(new Timer(subLabel, metric, slotOffset));
                        }
                    }
                }

            } else
            {
                slotOffset = 400;
            }
            // In every case of this block the footer label joins the list layer with 400.
            ParagraphBreaker footer = (ParagraphBreaker)store.getValue(5);
            listLayer.addChild(new Timer(footer, metric, 400));
        }
    }

    /**
     * Intro hook used only by type 18: when the game is not in its paused state, slot 0 gets
     * stored string 34 with command 48.
     */
    public void playIntro()
    {
        if (type == SCREEN_PAUSED && !TetrisGame.getInstance().isPausedState()) {
            setSlot(0, (NullTermString)store.getValue(34), 48);
        }
    }

    /**
     * Final step of an exit: a pending refresh becomes a save request, then the game switches
     * using lastCommand.
     */
    private void applyState()
    {
        TetrisGame curGame = TetrisGame.getInstance();
        if(refresh)
        {
            curGame.setSaveRequested(true);
            refresh = false;
        }
        curGame.switchScreen(lastCommand);
    }

    /**
     * Aligns the scroll of the selected item's child 1 list; with no selection (-1) it does
     * nothing.
     */
    private void activateTarget()
    {
        SelectionMenu menu = (SelectionMenu)target;
        if(menu.selectedIndex != -1)
        {
            ListMenu child = (ListMenu)menu.getItem(menu.selectedIndex).getChild(1);
            child.alignScroll();
        }
    }

    /**
     * Maps key codes onto the two slots: 5, 20 and 26 to slot 0, and 6 and 27 to slot 1. A press
     * focuses an existing, active slot and a release unfocuses it. These keys return true even
     * when the slot is missing, so they are consumed anyway.
     */
    public boolean handleSoftKey(int k, boolean released)
    {
        boolean handled = true;
        switch(k)
        {
            default:
                handled = false;
                break;

            case 6: // '\006'
            case 27: // '\033'
                if(slots[1] != null && slots[1].active)
                    slots[1].setFocused(!released);
                break;

            case 5: // '\005'
            case 20: // '\024'
            case 26: // '\032'
                if(slots[0] != null && slots[0].active)
                    slots[0].setFocused(!released);
                break;
        }
        return handled;
    }

    /**
     * Runs command i. Most codes are navigation: they record i and either start the exit animation
     * or switch at once, depending on state. Unknown codes return false.
     */
    public boolean onCommand(int i)
    {
        TetrisGame game = TetrisGame.getInstance();
        boolean handled = true;
        switch(i)
        {
            // 35 clears the 11 best values and requests a save, then falls through so that refresh
            // is set and navigation follows.
            case 35: // '#'
                Channel gameState = game.getGameState();
                for(int j = 0; j < 11; j++)
                    gameState.bestValues[j] = 0;

                TetrisGame.getInstance().setSaveRequested(true);
                /* fall through */

            case 23: // '\027'
            case 43: // '+'
                refresh = true;
                /* fall through */

            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 21: // '\025'
            case 22: // '\026'
            case 24: // '\030'
            case 25: // '\031'
            case 27: // '\033'
            case 28: // '\034'
            case 29: // '\035'
            case 32: // ' '
            case 33: // '!'
            case 34: // '"'
            case 36: // '$'
            case 37: // '%'
            case 38: // '&'
            case 40: // '('
            case 42: // '*'
            case 47: // '/'
            case 48: // '0'
            case 50: // '2'
            case 51: // '3'
            case 54: // '6'
            case 55: // '7'
            case 60: // '<'
            case 70: // 'F'
            case 71: // 'G'
            case 72: // 'H'
            case 74: // 'J'
            case 75: // 'K'
            case 77: // 'M'
            case 78: // 'N'
                // lastCommand is stored before the state checks, so a second command during the
                // exit replaces the first and is the one applyState switches to.
                lastCommand = i;
                TetrisGame.getInstance().clearPressedKeys();
                // Below 6 the screen is not yet exiting: from state 2 to 5 it starts the exit
                // animation, and from 0 or 1 it dismisses and switches at once. In state 6 the
                // command only updates lastCommand; in 7 or 8 it switches directly.
                if(state < 6)
                {
                    // An unfinished intro is cut short before the exit begins.
                    if(state == 4)
                        hideLayers();
                    if(state >= 2)
                    {
                        state = 6;
                        if(usesLayer())
                        {
                            if(isSpecial())
                            {
                                SelectionMenu menu = (SelectionMenu)store.getValue(1);
                                Container frame = (Container)store.getValue(16);
                                Checkbox check = menu.getItem(menu.selectedIndex);
                                Widget itemWidget = check;
                                ParagraphBreaker label = (ParagraphBreaker)check.getChild(0);
                                // The bar is sized to the selected label's text plus 13: text 80
                                // wide gives width 93 and centerX 120 - 46 - 6 = 68.
                                short width = (short)(13 + label.run.measure(label.text));
                                // vertScroll turns the item's position into frame coordinates, so
                                // top is where the item is currently drawn.
                                short vertScroll = (short)(frame.offsetY - frame.posY);
                                short centerX = (short)(120 - width / 2 - 6);
                                short top = (short)(itemWidget.posY - vertScroll);
                                short barHeight = itemWidget.height;
                                menu.setPosition2(centerX, top);
                                menu.setSize(width, barHeight);
                                menu.setPosition((short)(((Widget)menu).posX + centerX), (short)(menu.posY + top));
                                PiecewiseCurve animX = PiecewiseCurve.cast(store.getValue(10));
                                PiecewiseCurve animY = PiecewiseCurve.cast(store.getValue(11));
                                PiecewiseCurve animW = PiecewiseCurve.cast(store.getValue(12));
                                PiecewiseCurve animH = PiecewiseCurve.cast(store.getValue(13));
                                LayoutBox box = (LayoutBox)store.getValue(14);
                                // The selected item is attached to the box, while segment 1 of
                                // each of the four curves moves by plus or minus width over 250.
                                box.attach(itemWidget, 1);
                                int[] forward = {width, 0};
                                int[] backward = {-width, 0};
                                animX.writeSegment(1, (short)250, forward);
                                animY.writeSegment(1, (short)250, backward);
                                animW.writeSegment(1, (short)250, forward);
                                animH.writeSegment(1, (short)250, backward);
                            }
                            KeyHandler.getTimeline().addChild(timerLayer);
                        }
                        // Type 17 does not wait for the exit animation; it releases and switches
                        // straight away.
                        if(type == SCREEN_CLEAR)
                        {
                            release();
                            state = 8;
                            TetrisGame.getInstance().clearPressedKeys();
                            applyState();
                        }
                    } else
                    {
                        // Still loading: the partly loaded data is released before the screen is
                        // dismissed.
                        if(state == 1)
                            release();
                        dismiss();
                        state = 8;
                        TetrisGame.getInstance().clearPressedKeys();
                        applyState();
                    }
                } else
                if(state > 6)
                    applyState();
                break;

            case 7: // '\007'
                // 7 re-runs onCommand with the order of the target menu's selected item.
                onCommand(getSelectedIndex());
                break;

            case 8: // '\b'
                SelectionMenu menu = (SelectionMenu)target;
                SelectionMenu subMenu = (SelectionMenu)menu.getItem(menu.selectedIndex).getChild(1);
                // 8 sends -119 and then -121, both with 4, to the selected item's submenu.
                subMenu.handleEvent(subMenu, -119, 4);
                subMenu.handleEvent(subMenu, -121, 4);
                break;

            case 9: // '\t'
                KeyHandler.finish();
                break;

            case 26: // '\032'
                // 26 switches without recording lastCommand or running the exit animation.
                game.switchScreen(26);
                break;

            case 56: // '8'
                setFlag(false);
                break;

            case 57: // '9'
                setFlag(true);
                break;

            case 73: // 'I'
                NullTermString s;
                (s = new NullTermString()).append(KeyHandler.readPropertyOf(ByteUtil.fromString("Buy-URI")));
                {
                    // 73 reads the named application property and passes it to
                    // BoundsChecker.tryLoad; the flag is true only when the current scene is type
                    // 25 and its rightSlotValue is 9.
                    GameScreen2 current = (GameScreen2)TetrisGame.getInstance().scene;
                    if(current.type == 25)
                        BoundsChecker.getInstance().tryLoad(s, (((BattleScreen)current).rightSlotValue == 9));
                    else
                        BoundsChecker.getInstance().tryLoad(s, false);
                }
                break;

            case 114: // 'r'
                popScreen(-3);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Returns the command stored in the selected item's order, not its position in the menu.
     */
    private int getSelectedIndex()
    {
        SelectionMenu menu = (SelectionMenu)target;
        Checkbox check = menu.getItem(menu.selectedIndex);
        return check.order;
    }

    /**
     * With true, maps the selected item's order 61 to 66 onto levels 0 to 5, with anything else
     * giving 6; e.g. order 63 gives 2. The level is stored as both sync and mode, then command 60
     * navigates. With false, command 1 navigates and neither value changes.
     */
    private void setFlag(boolean flag)
    {
        if(flag)
        {
            Channel gameState = TetrisGame.getInstance().getGameState();
            int i;
            switch(getSelectedIndex())
            {
                default:
                    i = 6;
                    break;

                case 61: // '='
                    i = 0;
                    break;

                case 62: // '>'
                    i = 1;
                    break;

                case 63: // '?'
                    i = 2;
                    break;

                case 64: // '@'
                    i = 3;
                    break;

                case 65: // 'A'
                    i = 4;
                    break;

                case 66: // 'B'
                    i = 5;
                    break;
            }
            gameState.sync = i;
            gameState.mode = gameState.sync;
            onCommand(60);
        } else
        {
            onCommand(1);
        }
    }

    /**
     * Restyles one checkbox for its kind: every kind except 11 follows active for visibility, and
     * when active, label fonts and the selection marker are updated from common store 0.
     */
    private void updateSlotVisual(Checkbox check, boolean active, boolean selected, int kind)
    {
        if(kind != 11)
            check.updateVisible(active);
        if(active)
        {
            ObjectDecoder commonStore = TetrisGame.getInstance().loadScreen((byte)0);
            TextMeasurer selectedFont = (TextMeasurer)commonStore.getValue(2);
            TextMeasurer normalFont;
            // Kind 8 uses font 4 as its normal font, other kinds use font 1, and selected labels
            // use font 2.
            if(kind == 8)
                normalFont = (TextMeasurer)commonStore.getValue(4);
            else
                normalFont = (TextMeasurer)commonStore.getValue(1);
            if(kind == 1 || kind == 19 || kind == 8 || kind == 18 || kind == 7 || kind == 0 || kind == 9)
            {
                ParagraphBreaker label = (ParagraphBreaker)check.getChild(0);
                label.setRun(selected ? selectedFont : normalFont);
            }
            if(selected && isSpecial() && (kind == 0 || kind == 18))
            {
                AnimatedSprite mark = (AnimatedSprite)store.getValue(15);
                Container frame = (Container)store.getValue(16);
                ParagraphBreaker label = (ParagraphBreaker)check.getChild(0);
                // The marker sits 13 pixels left of the centred text: a label at x 20 and 200 wide
                // centres at 120, so text 80 wide puts the marker at 120 - 40 - 13 = 67; its y is
                // the item's posY plus 4, in frame coordinates.
                short widthCenter = (short)(label.getScreenX() + label.width / 2);
                short sizeX = (short)(widthCenter - (short)label.run.measure(label.text) / 2 - 13);
                Widget itemWidget = check;
                ShortPair position = new ShortPair(itemWidget.posX, itemWidget.posY);
                int markY = position.coords[1] + 4;
                mark.setPosition(sizeX, (short)(markY - frame.offsetY));
            }
            // Selecting a kind 4 item hides the marker.
            if(kind == 4 && selected)
            {
                AnimatedSprite mark = (AnimatedSprite)store.getValue(15);
                mark.updateVisible(false);
            }
        }
    }

    /**
     * Frame choice: 3 when inactive, 1 when focused, otherwise 0 if selected and 2 if not.
     */
    private static void setSlotFrame(Checkbox check, boolean selected, boolean active, boolean focused)
    {
        AnimatedSprite sprite = (AnimatedSprite)check.getChild(0);
        if(active)
        {
            if(selected)
                sprite.setFrame(focused ? 1 : 0);
            else
                sprite.setFrame(focused ? 1 : 2);
        } else
        {
            sprite.setFrame(3);
        }
    }

    /**
     * Types 19, 20 and 24 get the highlight curve at setup and the bar animation on exit, so their
     * stores must hold the menu, curves and frame at those indexes.
     */
    private boolean isSpecial()
    {
        if(type != 20 && type != 24 && type != SCREEN_SPECIAL)
            return false;
        return true;
    }

    /**
     * Every type except the demo type 3 loads a target and slots.
     */
    private boolean hasContent()
    {
        if(!isDemo())
            return true;
        return false;
    }

    private boolean isDemo()
    {
        if(type == 3)
            return true;
        return false;
    }

    /**
     * The intro is done when listLayer, if present, has reached slotOffset and, for layered
     * screens, panel has reached 1630.
     */
    public final boolean isFinished()
    {
        if((listLayer == null || listLayer.position >= slotOffset)
                && (!usesLayer() || panel.position >= 1630))
            return true;
        return false;
    }

    /**
     * Forces both intro layers to their end and takes them off the timeline; panel is set to 1630,
     * the position isFinished waits for, and applied before removal.
     */
    private void hideLayers()
    {
        if(usesLayer())
        {
            panel.position = 1630;
            panel.onEvent(0, 0);
            KeyHandler.getTimeline().removeChild(panel);
        }
        if(listLayer != null)
        {
            listLayer.onEvent(0, 1600);
            KeyHandler.getTimeline().removeChild(listLayer);
        }
    }

    private void hideTimer()
    {
        if(usesLayer())
            KeyHandler.getTimeline().removeChild(timerLayer);
    }

    /**
     * True only in state 3; onEvent uses it to start the intro on the following step.
     */
    public final boolean isLoading()
    {
        if(state == STATE_READY)
            return true;
        return false;
    }
}
