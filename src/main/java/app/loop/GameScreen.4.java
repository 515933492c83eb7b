package app.loop;

import app.audio.CompactString;
import app.graphics.SequencePlayer;

// This part of the game screen class holds the key input handling. It dispatches presses by
// the open menu, the current state and its sub-mode, and drives the menus, buying, placing
// and selling of sprites.
public final class GameScreen extends MenuBase implements Runnable {
    /**
     * Scratch buffer that readCoords fills when a sprite is sold.
     */
    private int[] coords = new int[10];
    private int state;
    private int tickCount;
    private int cursorIndex2;
    private int frameTimer;
    private int blinkTimer;
    private int previousState;
    private byte inputCode;
    private boolean paused;
    private int scrollOffset;
    private int scrollLimit;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private short menuScrollReset;
    private int viewHeight;
    private Thread thread;
    private int targetX;
    private int targetY;
    private int stepCount;
    private int[] queueValues = new int[32];
    private int[] queueTimes = new int[32];
    private byte loadStep;
    private byte[] buffer;
    private boolean chatOpen;
    private int chatLine;
    private SequencePlayer cursorSequence;
    private SequencePlayer iconSequence;
    private int chatScroll;
    private int optionIndex;
    private int detailOffset;
    private int pointerX;
    private int pointerY;
    private short selectedEntry;
    private int messageId;
    private int messageTimer;
    private int messageLength;
    private Sprite activeBlock;
    private int cursorX;
    private int cursorY;
    private int anchor;
    private int anchor2;
    private boolean dragging;
    private int dragStart;
    private SequencePlayer markerSequence;
    private int hintTimer;
    private int hintIndex;
    private boolean anchorSet;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean soundOn;
    private int hintX;
    private int hintY;
    private boolean hintVisible;
    private Sprite[] sprites;
    private TaskQueue taskQueue;
    private boolean menuDirty;
    private boolean actionMenuOpen;
    private boolean inSubMenu;
    private short savedActionIndex;
    private short[] actionItems;
    private short[] actionCodes;
    private short[] actionExtras;
    private Sprite actionTarget;
    private boolean dirtyLayout;
    private short[] commandFlags;
    private int primaryMode;
    private boolean canScroll;
    private boolean rowsOpen;
    private short[] optionFlags;
    private boolean detailOpen;
    private short[] offsets;
    private int subState;
    private int selectedItem;
    private Sprite cookingItem;
    private int menuIndex;
    private int gapX;
    private int listTop;
    private int listSize;
    private int listHeight;
    private int detailSlot;
    private int columnIndex;
    private boolean closing;
    private int pendingTarget;
    private short[] debugItems;
    private ItemList controller;
    private TileMap catalog;
    private int opState;
    private int opChoice;
    private int subMode;
    private int lastRef;
    private int phase2;
    private int pageMode;
    private int mode;
    private int frameCount;
    private int progressMax;
    private int cardCount;
    private int delayCount;
    private int gravity;
    private int[] lifeTimers = new int[4];
    private int anchorPos;
    private int altProgress;
    private int frameIndex;
    private SequencePlayer buttonA;
    private SequencePlayer buttonC;
    private int scaleFactor;
    private int frameCount2;
    private SequencePlayer buttonD;
    private int buyMode;
    private int buyItem;
    private int buyQuantity;
    private short[] cookBuffer;
    private CompactString[] menuItems;

    /**
     * Input is routed by precedence, and each branch returns, so one key event reaches one
     * handler. The order is: state 1 ignores all input; an open menu blocks input unless
     * detailOffset is 2 or dirtyLayout is set; a finished fade commits a queued state; an ongoing
     * fade swallows keys. After that come the layout menus, the action menu, the options list,
     * chat, the detail view, and finally the per-state handlers.
     */
    public final void handleKeys(int keys, int pressed) {
        if (this.state == 1) {
            return;
        }
        if (isMenuOpen() && this.detailOffset != 2 && !this.dirtyLayout) {
            return;
        }
        // cursorIndex2 holds a state queued for after the fade-out, and 0 means none is queued. A
        // key press after the fade commits the switch and starts the fade-in. The reset makes this
        // happen only once.
        if (this.screen.isFadedOut() && this.cursorIndex2 != 0) {
            setState(this.cursorIndex2);
            this.screen.startFadeIn();
            this.cursorIndex2 = 0;
            return;
        }
        if (this.screen.isFading()) {
            return;
        }
        if (this.dirtyLayout) {
            if (this.screen.getMenuState() != -1) {
                this.screen.handleMenuKeys(keys, pressed);
                return;
            }
            switch (this.primaryMode) {
                case 0:
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        onHide();
                        return;
                    } else if (isKeyHeld(keys, pressed, 4128, 16)) {
                        // Menu arrays share one layout: entry 2 holds the focused index and the
                        // entries start at index 5. Focus 3 therefore reads commandFlags[8]. The
                        // same layout is used by actionItems, optionFlags and cookBuffer.
                        int commandKey = 5 + this.commandFlags[2];
                        handleKey2(this.commandFlags[commandKey]);
                        return;
                    } else {
                        this.screen.moveMenuFocusH(this.commandFlags, keys);
                        return;
                    }
                case 1:
                case 2:
                case 3:
                    if (isKeyHeld(keys, pressed, 4128, 256)) {
                        // Modes 3 and 2 save settings and profile before leaving, and mode 1 does
                        // not. Mode 2 hides the menu, while modes 1 and 3 set a pending action.
                        if (this.primaryMode != 1) {
                            this.screen.saveSettings();
                            this.screen.saveProfile();
                        }
                        if (this.primaryMode != 2) {
                            setPendingAction(1, -1);
                            return;
                        } else {
                            onHide();
                            return;
                        }
                    } else if (isKeyHeld(keys, pressed, 0, 516)) {
                        setMenuMode(0);
                        return;
                    }
                    return;
                case 4:
                    if (isKeyHeld(keys, pressed, 4128, 256)) {
                        this.screen.saveSettings();
                        this.screen.saveProfile();
                        setDelay(4);
                        return;
                    } else if (isKeyHeld(keys, pressed, 0, 516)) {
                        setMenuMode(0);
                        return;
                    } else {
                        return;
                    }
                case 5:
                    // Focus is moved before entry 2 is read, so a confirm acts on the option
                    // focused after this same key event.
                    this.screen.moveMenuFocusH(this.cookBuffer, keys);
                    ItemList itemController = this.controller;
                    int selectedMenuOption = this.cookBuffer[2];
                    if (isKeyHeld(keys, pressed, 4128, 16)) {
                        switch (selectedMenuOption) {
                            case 0:
                                itemController.addMoney(1000);
                                break;
                            case 1:
                                itemController.setDialog(0);
                                break;
                            case 2:
                                itemController.setDialog(1);
                                break;
                            case 3:
                                itemController.setDialog(2);
                                onHide();
                                break;
                            case 4:
                                itemController.setDialog(12);
                                onHide();
                                break;
                            case 5:
                                Sprite[] objects = getSprites();
                                for (int i = 0; i < objects.length; i++) {
                                    // Options 5 and 6 are opposites over bit 26 sprites: one
                                    // activates those not in mode 256 and the other deactivates
                                    // those in it. Options 7 and 8 do the same over bit 27 sprites
                                    // and mode 512.
                                    if (objects[i].hasFlag(67108864) && !objects[i].hasMode(256)) {
                                        objects[i].activate();
                                    }
                                }
                                onHide();
                                break;
                            case 6:
                                Sprite[] targetObjects = getSprites();
                                for (int i = 0; i < targetObjects.length; i++) {
                                    if (targetObjects[i].hasFlag(67108864) && targetObjects[i].hasMode(256)) {
                                        targetObjects[i].deactivate();
                                    }
                                }
                                onHide();
                                break;
                            case 7:
                                Sprite[] animObjects = getSprites();
                                for (int i = 0; i < animObjects.length; i++) {
                                    if (animObjects[i].hasFlag(134217728) && !animObjects[i].hasMode(512)) {
                                        animObjects[i].startAnim();
                                    }
                                }
                                onHide();
                                break;
                            case 8:
                                Sprite[] stopAnimObjects = getSprites();
                                for (int i = 0; i < stopAnimObjects.length; i++) {
                                    if (stopAnimObjects[i].hasFlag(134217728) && stopAnimObjects[i].hasMode(512)) {
                                        stopAnimObjects[i].stopAnim();
                                    }
                                }
                                onHide();
                                break;
                            case 9:
                                itemController.setDialog(24);
                                onHide();
                                break;
                            case 10:
                                itemController.setDialog(25);
                                onHide();
                                break;
                            // Options 11 to 15 are changed with left and right below, so confirm
                            // ignores them.
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                return;
                            default:
                                itemController.setDialog(this.cookBuffer[selectedMenuOption + 5]);
                                onHide();
                                break;
                        }
                        return;
                    }
                    // 98384 is 0x8010 | 0x10040, the two key groups used for stepping back and
                    // forward elsewhere in this method, so either direction adjusts options 11 to
                    // 15. A key in 0x8010 picks the first dialog of each pair, otherwise the
                    // second. The label is rebuilt after setDialog so it shows the value that
                    // labelFor now returns.
                    if (isKeyHeld(keys, pressed, 98384, 0)) {
                        boolean plusKey = (keys & 0x8010) != 0;
                        if (selectedMenuOption == 11) {
                            itemController.setDialog(plusKey ? 13 : 14);
                            this.menuItems[11] = Screen2.newText("< Cooking: " + itemController.labelFor(0) + " >");
                        } else if (selectedMenuOption == 12) {
                            itemController.setDialog(plusKey ? 15 : 16);
                            this.menuItems[12] = Screen2.newText("< Cleaning: " + itemController.labelFor(1) + " >");
                        } else if (selectedMenuOption == 13) {
                            itemController.setDialog(plusKey ? 17 : 18);
                            this.menuItems[13] = Screen2.newText("< Fishing: " + itemController.labelFor(2) + " >");
                        } else if (selectedMenuOption == 14) {
                            itemController.setDialog(plusKey ? 19 : 20);
                            this.menuItems[14] = Screen2.newText("< Repairing: " + itemController.labelFor(3) + " >");
                        } else if (selectedMenuOption == 15) {
                            itemController.setDialog(plusKey ? 21 : 22);
                            this.menuItems[15] = Screen2.newText("< Gardening: " + itemController.labelFor(4) + " >");
                        }
                        return;
                    }
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        onHide();
                        return;
                    }
                    return;
                case 6:
                    if (isKeyHeld(keys, pressed, 4128, 256)) {
                        this.screen.setMenu(21);
                        return;
                    } else if (isKeyHeld(keys, pressed, 0, 516)) {
                        setMenuMode(0);
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
        if (!this.paused && this.actionMenuOpen) {
            if (!isKeyHeld(keys, pressed, 0, 4)) {
                if (isKeyHeld(keys, pressed, 4128, 16)) {
                    int actionSlot = 5 + this.actionItems[2];
                    // In state 7 the action entries hold commands for handleKey2 rather than
                    // action codes.
                    if (this.state == 7) {
                        handleKey2(this.actionItems[actionSlot]);
                        return;
                    }
                    short actionCode = this.actionCodes[actionSlot];
                    // Negative action codes are menu controls. -4 closes the menu, -3 removes the
                    // target sprite and then closes, and -2 opens the sub-menu named by the
                    // entry's item id.
                    if (actionCode == -4) {
                        closeActionMenu();
                        return;
                    }
                    if (actionCode == -3) {
                        removeSprite(this.actionTarget);
                        closeActionMenu();
                        return;
                    }
                    if (actionCode == -2) {
                        this.savedActionIndex = this.actionItems[2];
                        this.inSubMenu = true;
                        short subMenuId = this.actionItems[actionSlot];
                        this.controller.openSubMenu(this.actionItems, this.actionCodes, this.actionExtras, subMenuId);
                        // The scroll position is reset after the entries are rebuilt.
                        this.actionItems[4] = this.menuScrollReset;
                        return;
                    }
                    // Codes 136/137, 111 and 126 normally enqueue with an argument looked up for
                    // the item id. The ids 308/309, 284 and 300 instead open a listing sub-menu.
                    // The focused index is saved first so back can restore it.
                    if (actionCode != 137 && actionCode != 136) {
                        if (actionCode == 111) {
                            short itemId = this.actionItems[actionSlot];
                            if (itemId != 284) {
                                prepareAction();
                                int argument = this.catalog.itemActionArg(itemId);
                                enqueue(actionCode, this.activeBlock, argument, 0);
                                return;
                            }
                            this.savedActionIndex = this.actionItems[2];
                            this.inSubMenu = true;
                            this.controller.listCatalogItems(this.actionItems, this.actionCodes, actionCode);
                            this.actionItems[4] = this.menuScrollReset;
                            // Entry 0 of the menu array is zero when the listing produced no
                            // entries. In that case a message is shown instead.
                            if (this.actionItems[0] != 0) {
                                return;
                            }
                            // nothing to list: show a message instead
                            prepareAction();
                            showMessage(783, 782, 0);
                        } else {
                            if (actionCode != 126) {
                                prepareAction();
                                enqueue(actionCode, this.activeBlock, 0, 0);
                                return;
                            }
                            short itemId = this.actionItems[actionSlot];
                            if (itemId != 300) {
                                prepareAction();
                                int argument = this.catalog.toolActionArg(itemId);
                                enqueue(actionCode, this.activeBlock, argument, 0);
                                return;
                            }
                            this.savedActionIndex = this.actionItems[2];
                            this.inSubMenu = true;
                            this.controller.listCatalogTools(this.actionItems, this.actionCodes, actionCode);
                            this.actionItems[4] = this.menuScrollReset;
                            if (this.actionItems[0] != 0) {
                                return;
                            }
                            prepareAction();
                            showMessage(781, 780, 0);
                        }
                    } else {
                        short itemId = this.actionItems[actionSlot];
                        if (itemId != 309 && itemId != 308) {
                            prepareAction();
                            int argument = this.controller.ownedActionArg(itemId);
                            enqueue(actionCode, this.activeBlock, argument, 0);
                            return;
                        }
                        this.savedActionIndex = this.actionItems[2];
                        this.inSubMenu = true;
                        this.controller.listOwnedItems(this.actionItems, this.actionCodes, actionCode);
                        this.actionItems[4] = this.menuScrollReset;
                        if (this.actionItems[0] != 0) {
                            return;
                        }
                        prepareAction();
                        showMessage(761, 760, 0);
                    }
                } else {
                    this.screen.moveMenuFocusH(this.actionItems, keys);
                }
                return;
            }
            // Back always notifies onMenuBack first. Inside a sub-menu it restores the previous
            // entries and the saved focus; otherwise it closes the menu.
            onMenuBack();
            if (this.inSubMenu) {
                // leave the sub-menu and go back to the saved entry
                this.controller.restoreMenu(this.actionItems, this.actionCodes, this.actionExtras);
                this.actionItems[4] = this.menuScrollReset;
                this.inSubMenu = false;
                this.actionItems[2] = this.savedActionIndex;
                Screen2.refreshMenu(this.actionItems);
            } else {
                closeActionMenu();
            }
            return;
        }
        if (!this.paused && this.canScroll) {
            Screen2 menuScreen = this.screen;
            if (isKeyHeld(keys, pressed, 0, 4)) {
                menuScreen.clearSoftKey();
                closeOptions();
                return;
            }
            else if (isKeyHeld(keys, pressed, 4128, 16)) {
                int commandKey = this.optionFlags[2] + 5;
                handleKey2(this.optionFlags[commandKey]);
                return;
            }
            else {
                menuScreen.moveMenuFocusH(this.optionFlags, keys);
                return;
            }
        }
        // Every key goes to the chat handler first, including the one that then closes chat.
        if (this.chatOpen) {
            handleChatKey(keys);
            if (isKeyHeld(keys, pressed, 4128, 8)) {
                this.chatOpen = false;
                refresh();
                return;
            }
            return;
        } else if (this.detailOpen) {
            // Back and confirm both reset the idle state, and confirm also processes input. The
            // left and right checks below run independently of that chain.
            if (isKeyHeld(keys, pressed, 0, 4)) {
                resetIdle();
            } else if (isKeyHeld(keys, pressed, 4128, 16)) {
                resetIdle();
                processInput();
            } else if (this.screen.moveMenuFocusV(this.offsets, keys)) {
                selectDetail(this.offsets[2]);
            }
            if (isKeyHeld(keys, pressed, 32784, 0)) {
                moveBack();
                return;
            } else if (isKeyHeld(keys, pressed, 65600, 0)) {
                moveForward();
                return;
            } else {
                return;
            }
        }
        switch (this.state) {
            case 3:
                if (isKeyHeld(keys, pressed, 4128, 256)) {
                    this.screen.saveSettings();
                    this.screen.saveProfile();
                    setDelay(2);
                    return;
                }
                if (isKeyHeld(keys, pressed, 0, 512)) {
                    setDelay(2);
                    return;
                }
                return;
            case 5:
                if (isKeyHeld(keys, pressed, 0, 5)) {
                    onShow();
                    return;
                } else if (isKeyHeld(keys, pressed, 0, 1024)) {
                    openShortcutMenu();
                    return;
                } else {
                    applyMoveFlags(keys);
                    // Confirm is processed without returning, so the 2048 and 1024 checks still
                    // run in the same call.
                    if (isKeyHeld(keys, pressed, 4128, 16)) {
                        processInput();
                    }
                    if (isKeyHeld(keys, pressed, 2048, 0)) {
                        setState(8);
                        setMode(4);
                        this.rowsOpen = true;
                        return;
                    } else if (isKeyHeld(keys, pressed, 1024, 0)) {
                        setState(8);
                        setMode(3);
                        this.rowsOpen = true;
                        return;
                    } else {
                        return;
                    }
                }
            case 6:
                return;
            case 7:
                switch (this.subState) {
                    case 1:
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            // Back switches to state 5, but movement and confirm are still handled
                            // in this call.
                            setState(5);
                        }
                        applyMoveFlags(keys);
                        if (isKeyHeld(keys, pressed, 4128, 16)) {
                            processInput();
                        }
                        return;
                    case 2:
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            setState(5);
                            return;
                        } else if (isKeyHeld(keys, pressed, 4128, 16)) {
                            // The outcome depends on the item. An item that is not cookable gives
                            // command 8. Without enough money the result is command 7; a balance
                            // equal to the cost is enough. Otherwise a positive cook time gives
                            // command 4 and none gives command 3.
                            int selectedSlot = getSelected();
                            int itemForSlot = this.catalog.getItemForSlot(selectedSlot);
                            this.selectedItem = itemForSlot;
                            if (!this.catalog.isCookable(itemForSlot)) {
                                handleCommand(8);
                            } else {
                                int cost = this.catalog.getCost(this.selectedItem);
                                if (this.controller.getMoney() >= cost) {
                                    if (this.catalog.getCookTime(this.selectedItem) > 0) {
                                        handleCommand(4);
                                    } else {
                                        handleCommand(3);
                                    }
                                } else {
                                    handleCommand(7);
                                }
                            }
                        }
                        // Selection still moves after a confirm in the same call, because only the
                        // back key returns early.
                        moveSelection(keys, pressed);
                        return;
                    case 3:
                    case 7:
                    case 8:
                        if (isKeyHeld(keys, pressed, 4128, 12)) {
                            handleCommand(2);
                            return;
                        }
                        return;
                    case 4:
                    case 11:
                        applyMoveFlags(keys);
                        // Sub-state 11 dereferences cookingItem on both back and confirm, so the
                        // field must be set whenever this sub-state is active. It is cleared to
                        // null once the item is dropped back or placed.
                        Sprite cookingItem = this.cookingItem;
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            tickSprites();
                            // Back in sub-state 11 returns the held item to active and finished
                            // state and ends with command 1. In sub-state 4 it gives command 2.
                            if (this.subState == 11) {
                                tickSprites();
                                cookingItem.setActive(true);
                                cookingItem.finish();
                                this.cookingItem = null;
                                handleCommand(1);
                                return;
                            }
                            handleCommand(2);
                            return;
                        } else if (isKeyHeld(keys, pressed, 4128, 2048) && this.activeBlock != null) {
                            if (this.subState == 11) {
                                Sprite block;
                                if ((block = this.activeBlock) != null) {
                                    cookingItem.finish();
                                    cookingItem.setCell(block.getCellX(), block.getCellY(), block.getCellZ());
                                    cookingItem.setActive(true);
                                    // The catalog records the new cell under the item's kind, so
                                    // the catalog placement matches the sprite's cell.
                                    this.catalog.setPlacedCell(cookingItem.getKind(), block.getCellX(), block.getCellY(), block.getCellZ());
                                    setSelected(cookingItem);
                                    this.cookingItem = null;
                                    tickSprites();
                                    handleCommand(1);
                                    return;
                                }
                                return;
                            }
                            handleCommand(5);
                            return;
                        } else {
                            return;
                        }
                    case 5:
                        // Money is deducted without a balance check here; in this method the only
                        // check is in sub-state 2. The spawn kind returned by placeItem is passed
                        // to the new sprite. The price is shown at the target cell before the
                        // deduction.
                        if (isKeyHeld(keys, pressed, 4128, 256)) {
                            Sprite block;
                            if ((block = this.activeBlock) != null) {
                                ItemList controller = this.controller;
                                TileMap listCatalog = this.catalog;
                                int selectedToolCost = this.catalog.getCost(this.selectedItem);
                                showPriceAt(block.getCellX(), block.getCellY(), selectedToolCost);
                                controller.addMoney(-selectedToolCost);
                                int spawnKind = listCatalog.placeItem(this.selectedItem, block.getCellX(), block.getCellY(), block.getCellZ());
                                tickSprites();
                                setSelected(createSprite(this.selectedItem, block.getCellX(), block.getCellY(), block.getCellZ(), spawnKind));
                                controller.markDone(this.selectedItem);
                                handleCommand(6);
                                return;
                            }
                            return;
                        } else if (isKeyHeld(keys, pressed, 0, 516)) {
                            handleCommand(4);
                            return;
                        } else {
                            return;
                        }
                    case 6:
                        return;
                    case 9:
                        if (isKeyHeld(keys, pressed, 4128, 256)) {
                            Sprite targetSprite;
                            // The slot and the coordinates are read before removeSprite and
                            // clearTarget. The refund is keyed by that slot. Entries 0 and 1 of
                            // the copied coordinates become the anchor for the next placement.
                            int kind = (targetSprite = this.activeBlock).getSlot();
                            int[] storedCoords = this.coords;
                            this.activeBlock.readCoords(storedCoords);
                            this.catalog.removeKind(this.activeBlock.getKind());
                            removeSprite(this.activeBlock);
                            this.activeBlock.clearTarget();
                            setSelected((Sprite) null);
                            this.anchorSet = true;
                            this.anchor = storedCoords[0];
                            this.anchor2 = storedCoords[1];
                            int priceRate = this.catalog.refundOf(kind);
                            this.controller.addMoney(priceRate);
                            handleCommand(1);
                            return;
                        } else if (isKeyHeld(keys, pressed, 0, 516)) {
                            handleCommand(1);
                            return;
                        } else {
                            return;
                        }
                    case 10:
                        // Whichever soft key carries flag 8 cancels and the other confirms.
                        // cancelMask and confirmMask are always opposite: one is 4128 and the
                        // other 0. A cancel does not return, so the confirm check still runs in
                        // the same call.
                        int softKeys = this.screen.getRightSoftKey() | this.screen.getLeftSoftKey();
                        // the soft key flagged with 8 cancels, the other one confirms
                        int cancelMask = (softKeys & 8) != 0 ? 4128 : 0;
                        int confirmMask = cancelMask == 0 ? 4128 : 0;
                        if (isKeyHeld(keys, pressed, cancelMask, 524)) {
                            setState(5);
                        }
                        if (isKeyHeld(keys, pressed, confirmMask, 256)) {
                            // Confirming subtracts the catalog's total value, empties the catalog
                            // and resets the game.
                            this.controller.addMoney(-this.catalog.totalValue());
                            this.catalog.clearAll();
                            handleCommand(0);
                            resetGame();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 8: {
                ItemList menuController = this.controller;
                // 3072 is 2048 | 1024, the same two keys that open this state from state 5 with
                // modes 4 and 3. Pressing either one again returns to state 5.
                if (isKeyHeld(keys, pressed, 3072, 0)) {
                    setState(5);
                    return;
                }
                if (this.menuIndex == 9) {
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        setMode(0);
                        return;
                    }
                    int menuItemCount = menuController.entryCount();
                    if (isKeyHeld(keys, pressed, 32784, 0)) {
                        // menuItemCount is added before subtracting so the result stays
                        // non-negative. With 5 entries, 0 steps back to 4.
                        this.gapX = (this.gapX + menuItemCount - 1) % menuItemCount;
                        moveBack();
                        refreshSelection();
                        return;
                    } else if (isKeyHeld(keys, pressed, 65600, 0)) {
                        this.gapX = (this.gapX + 1) % menuItemCount;
                        moveForward();
                        refreshSelection();
                        return;
                    }
                    return;
                }
                if (this.menuIndex == 10) {
                    if (isKeyHeld(keys, pressed, 0, 4)) {
                        setMode(6);
                        return;
                    }
                    moveSelection(keys, pressed);
                    return;
                }
                // Pages 9 and 10 are handled above. Page 9 is entered from page 0 and page 10 from
                // page 6, and back returns each to its parent page. Back on any other page selects
                // mode 8.
                if (isKeyHeld(keys, pressed, 0, 4)) {
                    setMode(8);
                    return;
                }
                switch (this.menuIndex) {
                    case 0:
                        moveSelection(keys, pressed);
                        if (getItemCount() > 0 && isKeyHeld(keys, pressed, 4128, 16)) {
                            setMode(9);
                            return;
                        }
                        break;
                    case 3:
                        moveSelection(keys, pressed);
                        if (menuController.currentMessage() != -1 && menuController.isReady() && isKeyHeld(keys, pressed, 4128, 0)) {
                            menuController.consume();
                            this.screen.wrapText(546, 1, this.rightColumnWidth);
                        }
                        if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                            menuController.setDialog(23);
                        }
                        break;
                    case 4:
                    case 5:
                        moveSelection(keys, pressed);
                        break;
                    case 6: {
                        if (moveSelection(keys, pressed)) {
                            refresh();
                        }
                        int value;
                        // Only a current value whose catalog flags include 2048 can open page 10.
                        // A value of -1 means there is nothing selected.
                        if ((value = currentValue()) != -1 && (this.catalog.getFlags(value) & 2048) != 0
                                && isKeyHeld(keys, pressed, 4128, 16)) {
                            setMode(10);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Left and right cycle pages 0 through 6, wrapping 0 to 6 and 6 to 0.
                if (isKeyHeld(keys, pressed, 32784, 0)) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 6;
                    }
                    setMode(this.menuIndex);
                    moveBack();
                    return;
                } else if (isKeyHeld(keys, pressed, 65600, 0)) {
                    this.menuIndex++;
                    if (this.menuIndex > 6) {
                        this.menuIndex = 0;
                    }
                    setMode(this.menuIndex);
                    moveForward();
                    return;
                }
                return;
            }
            case 9:
                if (isKeyHeld(keys, pressed, 4128, 12)) {
                    switch (this.optionIndex) {
                        case 0:
                            setState(5);
                            return;
                        case 1:
                            requestMenu();
                            return;
                        case 2:
                            if (this.taskQueue.peek() == 159) {
                                this.taskQueue.skip();
                            }
                            setState(5);
                            return;
                        case 3:
                            startAction(6, -1, -1);
                            return;
                        case 4:
                            startAction(7, -1, -1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 10:
                int isRightKey;
                // detailSlot -1 swaps the roles of the two masks, in the same way as sub-state 10.
                // The old row and column are read before setCursor moves the cursor, so the events
                // compare old against new. Event 20 fires on a change to a real row, 54 on a
                // forward move within the same row, and 55 when the last column of the row is
                // reached.
                int isLeftKey = (isRightKey = this.detailSlot == -1 ? 4128 : 0) == 0 ? 4128 : 0;
                if (isKeyHeld(keys, pressed, isRightKey, 524)) {
                    setState(5);
                    return;
                }
                if (isKeyHeld(keys, pressed, isLeftKey, 256)) {
                    ItemList tmpController;
                    int tmpRow = (tmpController = this.controller).getRow(0), tmpColumn = tmpController.getColumn(0);
                    tmpController.setCursor(this.detailSlot, this.columnIndex);
                    if (tmpRow != this.detailSlot && this.detailSlot != -1) {
                        tmpController.logEvent(20);
                    }
                    if (tmpRow == this.detailSlot && tmpColumn < this.columnIndex) {
                        tmpController.logEvent(54);
                    }
                    if (this.columnIndex == tmpController.rowLength(this.detailSlot) - 1) {
                        tmpController.logEvent(55);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 11:
                if (isKeyHeld(keys, pressed, 4128, 12)) {
                    ItemList streamController;
                    // A full controller advances the selection one column. Otherwise there is a
                    // 15% roll, if randomPercent returns 0..99, that starts state 18 with the next
                    // index and cleared choice and reference.
                    if ((streamController = this.controller).isFull()) {
                        showSelection(streamController.getRow(0), streamController.getColumn(0) + 1, false);
                        return;
                    }
                    if (this.screen.randomPercent() < 15) {
                        int nextCommand = this.controller.nextIndex();
                        this.opState = nextCommand;
                        this.opChoice = -1;
                        this.lastRef = -1;
                        setState(18);
                        setSubMode(0);
                        return;
                    }
                    setState(5);
                    return;
                }
                return;
            case 12:
                if (isKeyHeld(keys, pressed, 4128, 8)) {
                    setState(5);
                    return;
                }
                return;
            case 13:
                if (isKeyHeld(keys, pressed, 4128, 524)) {
                    setState(5);
                    return;
                } else if (isKeyHeld(keys, pressed, 0, 256)) {
                    this.controller.setCursor(-1, 0);
                    this.closing = true;
                    refresh();
                    setLayout(706, 363);
                    return;
                } else {
                    return;
                }
            case 14:
                // Keys in mask 196 close directly without consuming. A confirm consumes the
                // pending item only when it is ready.
                if (!isKeyHeld(keys, pressed, 0, 196)) {
                    if (!isKeyHeld(keys, pressed, 4128, 8)) {
                        return;
                    }
                    if (this.controller.isReady()) {
                        this.controller.consume();
                    }
                }
                setState(5);
                return;
            case 15:
                if (isKeyHeld(keys, pressed, 4128, 8)) {
                    this.pendingTarget = -1;
                    setState(5);
                    return;
                }
                return;
            case 16:
                if (isKeyHeld(keys, pressed, 0, 5)) {
                    onShow();
                    return;
                } else if (isKeyHeld(keys, pressed, 0, 64)) {
                    setPhase(4);
                    return;
                } else if (this.pageMode == 1) {
                    switch (this.mode) {
                        case 0:
                            int itemCount = this.cardCount;
                            int currentTab = this.delayCount;
                            // The bounds checks stop the tab before either end, so the modulo
                            // never actually wraps. With 4 cards the tab stays within 0..3.
                            if (isKeyHeld(keys, pressed, 32784, 0) && currentTab > 0) {
                                currentTab = (currentTab + itemCount - 1) % itemCount;
                            }
                            if (isKeyHeld(keys, pressed, 65600, 0) && currentTab < itemCount - 1) {
                                currentTab = (currentTab + 1) % itemCount;
                            }
                            if (isKeyHeld(keys, pressed, 4128, 0)) {
                                // Confirm lowers the current tab's timer by gravity, never below
                                // zero. lifeTimers holds 4 entries, so the tab index must stay
                                // below 4.
                                int animValue = Math.max(this.lifeTimers[currentTab] - this.gravity, 0);
                                this.lifeTimers[currentTab] = animValue;
                            }
                            this.delayCount = currentTab;
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                this.frameCount = this.progressMax - 1;
                                return;
                            }
                            return;
                        case 1:
                            // 65536 is the full range here and 58982 is 90% of it. Movement flags
                            // are only taken while frameIndex is above -16384 (minus a quarter of
                            // the range) and below 65536. Outside that window both flags are
                            // cleared, so setting frameIndex to 65536 on success stops further
                            // movement.
                            if (this.frameIndex > -16384 && this.frameIndex < 65536) {
                                this.leftHeld = (keys & 0x8010) != 0;
                                this.rightHeld = (keys & 0x10040) != 0;
                            } else {
                                this.leftHeld = false;
                                this.rightHeld = false;
                            }
                            // Confirm counts only in the last tenth of the range. There, an
                            // aligned press locks the anchor and plays the success sequence, and a
                            // misaligned press plays the tone and moves to phase 8.
                            if (isKeyHeld(keys, pressed, 4128, 0) && this.frameIndex >= 58982) {
                                if (isAligned()) {
                                    this.anchorPos = this.altProgress;
                                    this.buttonA.setSequence(613, 16);
                                    this.frameIndex = 65536;
                                } else {
                                    this.screen.playDefaultTone();
                                    setPhase(8);
                                }
                            }
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                this.anchorPos = this.altProgress;
                                this.buttonA.setSequence(613, 16);
                                this.frameIndex = 65536;
                                return;
                            }
                            return;
                        case 2:
                            setMoveFlags(keys);
                            if (this.buttonC.isLooping() && isKeyHeld(keys, pressed, 4128, 0)) {
                                // snap the scale to the middle of its current step
                                int step = 131072 / this.frameCount2;
                                int variant = Math.min(this.scaleFactor / step, this.frameCount2 - 1);
                                this.scaleFactor = variant * step + (step >> 1);
                                this.buttonC.setSequence(622, 16);
                            }
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                setPhase(2);
                                return;
                            }
                            return;
                        case 3:
                            setMoveFlags(keys);
                            // The sequence starts only when it is not already 601, so repeated
                            // presses do not restart it.
                            if (this.buttonD.getSequence() != 601 && isKeyHeld(keys, pressed, 4128, 0)) {
                                this.buttonD.setSequence(601, 16);
                            }
                            if (this.screen.cheatOn && isKeyHeld(keys, pressed, 1, 0)) {
                                setPhase(2);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 17: {
                ItemList buyController = this.controller;
                TileMap buyCatalog = this.catalog;
                switch (this.buyMode) {
                    case 0:
                        if (isKeyHeld(keys, pressed, 0, 4)) {
                            setBuyMode(1);
                            return;
                        } else if (moveSelection(keys, pressed)) {
                            applyScroll(0);
                            return;
                        } else if (isKeyHeld(keys, pressed, 4128, 12288) && this.buyQuantity != 0) {
                            int targetItem = buyCatalog.findIndex(this.buyItem, getSelected());
                            int cost = this.buyQuantity * (this.buyQuantity > 0 ? buyCatalog.getBuyPrice(targetItem) : buyCatalog.getSellPrice(targetItem));
                            buyController.addStock(targetItem, this.buyQuantity);
                            if (this.buyQuantity > 0) {
                                buyController.markReady(targetItem);
                            }
                            buyController.addMoney(-cost);
                            applyScroll(0);
                            return;
                        }
                        // Left does not return, so a right key in the same event also applies.
                        if (isKeyHeld(keys, pressed, 32784, 0)) {
                            applyScroll(this.buyQuantity - 1);
                        }
                        if (isKeyHeld(keys, pressed, 65600, 0)) {
                            applyScroll(this.buyQuantity + 1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 18:
                ItemList readCtrl = this.controller;
                switch (this.subMode) {
                    case 0:
                        if (isKeyHeld(keys, pressed, 4128, 256)) {
                            // Confirm and cancel look the slot up with true and false
                            // respectively; both then move to sub-mode 1.
                            this.lastRef = readCtrl.lookupSlot(this.opState, true);
                            setSubMode(1);
                            return;
                        } else if (isKeyHeld(keys, pressed, 0, 516)) {
                            this.lastRef = readCtrl.lookupSlot(this.opState, false);
                            setSubMode(1);
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        if (isKeyHeld(keys, pressed, 4128, 12)) {
                            setSubMode(4);
                            readCtrl.setPair(this.opState, this.lastRef);
                            return;
                        }
                        return;
                    case 2:
                        if (isKeyHeld(keys, pressed, 4128, 8)) {
                            int itemFlags;
                            // Flag 2 takes precedence over flag 4 when both are set.
                            if (((itemFlags = readCtrl.flagsOf(this.opState)) & 2) != 0) {
                                onKeyPressed((byte) 6);
                            } else if ((itemFlags & 4) != 0) {
                                onKeyPressed((byte) 7);
                            }
                            setSubMode(4);
                            return;
                        }
                        return;
                    case 3:
                        if (isKeyHeld(keys, pressed, 4128, 8)) {
                            readCtrl.removeAt(this.opState);
                            setSubMode(4);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 19:
                switch (this.phase2) {
                    case 3:
                        if (isKeyHeld(keys, pressed, 4128, 8)) {
                            setPhase2(4);
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

}
