package app.loop;

import app.audio.CompactString;
import app.graphics.Draw;
import app.graphics.FixedMath;
import app.graphics.SequencePlayer;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen: drives the units, the player's action queue and the screen's dialogs.
 */
public final class GameScreen extends MenuBase implements Runnable {

   private int state;

   private int subState;

   private int lastState;

   private int pendingState;

   private byte phase;

   private boolean started;

   private int scrollX;

   private int scrollY;

   private int viewX;

   private int viewY;

   private Thread worker;

   private int frameCount;

   private int lastTime;

   private int[] history = new int[32];

   private int[] itemCounts = new int[32];

   private byte lastKey;

   private byte[] buffer;

   private boolean paused;

   private boolean quitRequested;

   private int timer;

   private SequencePlayer cursorSprite;

   private SequencePlayer markerSprite;

   private int cursorX;

   private int cursorY;

   private int targetX;

   private int targetY;

   private short zoom;

   private int boardWidth;

   private int boardHeight;

   private int tileSize;

   private Item selectedItem;

   private int dragX;

   private int dragY;

   private int dragTime;

   private int dragState;

   private boolean dragging;

   private int holdTime;

   private SequencePlayer holdSprite;

   private int menuX;

   private int menuY;

   private int menuWidth;

   private int menuHeight;

   private int menuIndex;

   private BattleUnit[] units;

   private BattleUnit activeSlot2;

   private boolean dirty;

   private short[] glyphIndex;

   private short[] actionBuffer;

   private boolean screenOpen;

   private int openScreenId;

   private int keyCode;

   private int keyRepeat;

   private int keyHeld;

   private int selectedMode;

   private int selectedRef;

   private boolean closing;

   private boolean closing3;

   private boolean refreshPending;

   private SequencePlayer[] buttons;

   private int slotItem;

   private int slotCount;

   private int slotArg;

   private int slotText;

   private int aiTimer;

   private short[] flagsMain;

   private int idleTicks;

   private int queueSize;

   private int[] queueKinds;

   private Item[] blockedSprites;

   private int[] queueArgs;

   private int[] queueFlags;

   private BattleModel controller;

   private BattleData catalog;

   private SequencePlayer background;

   private int infoSubject;

   private int infoSource;

   private int infoPage;

   private int infoArg;

   private boolean infoPending;

   private int dialogMode;

   private Item focusItem;

   private static final byte[] NEIGHBOUR_OFFSETS = new byte[]{0, 1, -1, -2, 2, -1, 1, 0};

   private byte[][] dataLists;

   // Draws a bar of left cap, right cap and middle piece, clipped to the filled part (16.16 fraction) of the width.
   private static void drawBar(Graphics graphics, int x, int y, int width, int fraction, int leftImage, int rightImage, int middleImage, int frame) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int filled = FixedMath.mul(width, fraction);
      int leftWidth = Draw.getFrameWidth(leftImage, frame);
      int rightWidth = Draw.getFrameWidth(rightImage, frame);
      // The middle piece stops at whichever comes first: the right cap or the filled edge.
      // Example: width 100, fraction 32768 (half) gives filled 50; with 4-pixel caps the middle is
      // min(92, 46) = 46.
      int middleWidth = Math.min(width - rightWidth - leftWidth, filled - leftWidth);
      // Only the horizontal extent is narrowed, to the filled width. The right cap therefore shows
      // only once the fill reaches it. The vertical clip is the caller's.
      graphics.setClip(x, clipY, filled, clipHeight);
      Draw.drawFrame(graphics, leftImage, frame, x, y);
      Draw.drawFrame(graphics, rightImage, frame, x + width - rightWidth, y);
      graphics.setClip(x + leftWidth, clipY, middleWidth, clipHeight);
      Draw.drawFrame(graphics, middleImage, frame, x + leftWidth, y);
      // Restores the caller's clip so later drawing is not cut to the bar.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private void drawTeamMeter(Graphics graphics, int x, int y, int width, int team, int value, boolean highlighted) {
      // The bar is drawn one pixel wider than requested.
      width++;
      int flags = this.controller.getTeamFlags(team);
      // Team flag 2 takes priority over flag 1. Frames 1–3 are the team colours, and the
      // unhighlighted fill uses frames 4–6.
      int frame = (flags & 2) != 0 ? 1 : ((flags & 1) != 0 ? 3 : 2);
      drawBar(graphics, x, y, width, 65536, 652, 653, 651, highlighted ? frame : 0);
      // An unhighlighted meter shows a frame-0 background with the value's fill drawn over it. A
      // highlighted one is drawn full.
      if (!highlighted) {
         drawBar(graphics, x, y, width, value, 652, 653, 651, frame + 3);
      }

      int nameText = this.controller.getTeamName(team);
      int centerX = x + (width >> 1);
      int font = highlighted ? 0 : 1;
      this.screen.drawText(nameText, font, centerX, y, 17);
   }

   public final void showSelection(int mode, int ref, boolean force) {
      this.clearRowFlags();
      this.selectedMode = mode;
      this.selectedRef = ref;
      if (mode == -1) {
         this.setMessagePair(552, 628);
      } else {
         // Unless forced, an unavailable selection goes to state 12 through selectItem instead of
         // state 10. The row flags have already been cleared at this point.
         if (!force && !this.controller.isAvailable(mode, ref)) {
            this.selectItem(mode, ref);
            return;
         }

         int current = this.controller.getChoice(0);
         // The soft key shows 631 when nothing is chosen, 633 when this mode is the current
         // choice, and 632 otherwise.
         int text = current == -1 ? 631 : (current == mode ? 633 : 632);
         this.screen.setSoftKeyText(text, 1, this.softKeyLabel);
      }

      this.setState(10);
   }

   public final void selectItem(int mode, int ref) {
      BattleModel controller = this.controller;
      this.selectedMode = mode;
      this.selectedRef = ref;
      int text = controller.getDescription(mode);
      this.screen.setSoftKeyText(text, 1, this.softKeyLabel);
      this.setState(12);
   }

   public final void beginRound() {
      this.closing = false;
      BattleModel controller = this.controller;
      this.setMessagePair(705, controller.getChoiceText(controller.getChoice(0), controller.getChoiceDetail(0)));
      this.setState(13);
   }

   public final void requestRefresh() {
      this.refreshPending = true;
   }

   public final void showCommand(int command) {
      this.showNotice(540, this.controller.getCommandText(command));
   }

   public final void activateButton(int button) {
      this.buttons[button].play(587, 16);
   }

   public final void confirmChoice(int command, int button) {
      this.showNotice(541, this.controller.getCommandText(command));
      this.activeSlot2.doAction(9, (Item)null, 0, 0);
      // A button of -1 means there is no button to animate.
      if (button != -1) {
         this.buttons[button].play(588, 16);
      }

   }

   public final void markClosing() {
      this.closing3 = true;
   }

   public final void showStatus(int index) {
      this.showNotice(this.controller.getNameText(index), 537);
   }

   public final void setSlot(int item, int count, int arg, int text) {
      this.slotItem = item;
      this.slotCount = count;
      this.slotArg = arg;
      // A full stock replaces the given text with 717.
      if (this.controller.getOwnedCount(item) == this.catalog.getMaxCount(item)) {
         text = 717;
      }

      this.slotText = text;
   }

   public final int drawPanel(Graphics graphics, int x, int y, int width) {
      // With a null Graphics nothing is drawn, but the row height is still returned, so callers
      // can measure.
      if (graphics != null) {
         BattleData catalog = this.catalog;
         SimsCanvas screen = this.screen;
         int item = this.slotItem;
         int iconX = x + 3 + 8;
         int rowY = y + 9;
         int textX = x + 3 + 16 + 3 + 3;
         int rightX = x + width - 3;
         Draw.drawFrame(graphics, catalog.getIcon(item), 0, iconX, rowY);
         CompactString label = screen.newBuffer();
         // The count prefix is shown only for amounts other than one.
         if (this.slotCount != 1) {
            screen.appendNumber(this.slotCount);
            screen.appendText(718);
         }

         screen.appendText(catalog.getNameText(item));
         this.screen.drawString(label, 1, textX, rowY, 6);
         CompactString amount = screen.newBuffer();
         screen.appendNumber(this.controller.getOwnedCount(item));
         screen.appendText(27);
         screen.appendNumber(catalog.getMaxCount(item));
         screen.drawString(amount, 1, rightX, rowY, 10);
      }

      return 18;
   }

   public final boolean isTimedOut() {
      return this.idleTicks > 20000;
   }

   private void resetIdle() {
      this.idleTicks = 0;
      this.activeSlot2.cancelAuto();
   }

   private void updateAutoUnits(int elapsed) {
      SimsCanvas screen = this.screen;
      BattleModel controller = this.controller;
      this.aiTimer += elapsed;
      int interval = 3000;
      if (controller.isFastMode()) {
         interval = 1500;
      }

      if (this.aiTimer > interval) {
         this.aiTimer = 0;
         int team = this.catalog.getPlayerTeam();
         int count = controller.getLocationCount();

         // Location 0 means "no location", so the scan starts at 1.
         for (int location = 1; location < count; ++location) {
            int flags = controller.getLocationFlags(location);
            BattleUnit unit;
            if ((unit = this.findUnitAt(location)) != null) {
               if ((flags & 7) != 0) {
                  unit.setBehavior(1);
               }

               if ((flags & 0x10) != 0) {
                  if (team == controller.getLocationOwner(location)) {
                     unit.setBehavior(4);
                  } else {
                     unit.setBehavior(256);
                  }
               }
            } else if ((flags & 8) != 0 && team == controller.getLocationOwner(location) && this.findFreeUnitSlot() != -1) {
               ((BattleUnit)this.spawnUnitAt(1, this.getItem(4), location))
                     .setBehavior((screen.randomPercent() < 50 ? 2 : 0) | (screen.randomPercent() < 50 ? 8 : 0) | (screen.randomPercent() < 50 ? 64 : 0)
                     | (screen.randomPercent() < 50 ? 32 : 0) | (screen.randomPercent() < 50 ? 16 : 0));
            }
         }

         BattleUnit[] units = this.getUnits();

         // Units are drawn at random with replacement, so in one round some may be handled twice
         // and others not at all.
         for (int i = 0; i < units.length; ++i) {
            BattleUnit unit;
            if ((unit = units[screen.randomRange(0, units.length - 1)]).isIdle() && unit.isAvailable() && unit.getEnergy() != 0) {
               int behavior = (screen.randomPercent() < 50 ? 2 : 0) | (screen.randomPercent() < 25 ? 8 : 0) | (screen.randomPercent() < 50 ? 64 : 0)
                     | (screen.randomPercent() < 25 ? 16 : 0) | (screen.randomPercent() < 60 ? 32 : 0);
               // Outside the player team's locations, behaviour bits 2 and 16 (0x12) are never
               // set.
               if (team != controller.getLocationOwner(unit.getLocation())) {
                  behavior &= ~0x12;
               }

               unit.setBehavior(behavior);
            }
         }
      }

      BattleUnit player = this.activeSlot2;
      // idleTicks grows only while autoplay is on. Once it passes 20000, the idle player unit is
      // given the controller's auto behaviour.
      if (screen.isAutoPlayEnabled()) {
         if (!this.isTimedOut()) {
            this.idleTicks += elapsed;
            return;
         }

         if (player.isIdle()) {
            int behavior = controller.getAutoBehavior();
            // Bit 0x20 is added only until controller flag (0, 1) is set, which broadcastEvent
            // does for event 23.
            if (this.catalog.getPlayerTeam() != 0 && !controller.hasFlag(0, 1)) {
               behavior |= 0x20;
            }

            player.setBehavior(behavior);
            return;
         }
      } else {
         // Turning autoplay off stops any automatic behaviour on the player's unit at once.
         player.cancelAuto();
      }

   }

   private void updateAmbientUnits(int elapsed) {
      SimsCanvas screen = this.screen;
      BattleModel controller = this.controller;
      this.aiTimer += elapsed;
      int interval = 5000;
      if (controller.isFastMode()) {
         interval = 2500;
      }

      if (this.aiTimer > interval) {
         this.aiTimer = 0;
         BattleUnit[] units = this.getUnits();
         // Spawning is likely while there are fewer than two units (50%) and rare after that (5%).
         int spawnChance = 50;
         if (units.length >= 2) {
            spawnChance = 5;
         }

         boolean spawned = false;
         int count = controller.getLocationCount();

         for (int i = 0; i < 4; ++i) {
            // Four random locations per round, and the same one may be drawn twice.
            int location = screen.randomRange(1, count - 1);
            BattleUnit unit = this.findUnitAt(location);
            int flags = controller.getLocationFlags(location);
            if (unit != null) {
               if ((flags & 7) != 0) {
                  unit.setBehavior(1);
               }

               if ((flags & 0x10) != 0) {
                  unit.setBehavior(256);
               }
            } else if ((flags & 8) != 0 && (flags & 0x10) == 0 && this.findFreeUnitSlot() != -1 && !spawned) {
               // at most one spawn attempt per round
               spawned = true;
               if (screen.randomPercent() < spawnChance) {
                  ((BattleUnit)this.spawnUnitAt(1, this.getItem(4), location)).setBehavior(32);
               }
            }
         }

         // Every unit that has a location ends the round with behaviour 32, after any 1 or 256 set
         // above.
         for (int i = 0; i < units.length; ++i) {
            BattleUnit unit;
            if ((unit = units[i]).getLocation() != 0) {
               unit.setBehavior(32);
            }
         }
      }

   }

   /**
    * Picks a random item with flag 2048, or returns null when none has it. The step works because
    * 1543 % 257 == 1 and 3571 % 257 == 230, so each step adds 230 modulo 257. 257 is prime, so the
    * walk reaches every value 0..256 once before repeating. With up to 257 items, each in-range
    * index is therefore checked at most once, and the inner skip loop always ends.
    */
   private Item findRandomItem() {
      Item[] items = this.getItems();
      int index = this.screen.randomRange(0, items.length - 1);

      for (int i = 0; i < items.length; ++i) {
         Item item;
         if ((item = items[index]).hasFlag(2048)) {
            return item;
         }

         // step to the next index in a scrambled order, skipping those past the end
         while ((index = (index * 1543 + 3571) % 257) >= items.length) {
         }
      }

      return null;
   }

   public final void assignTarget(BattleUnit unit) {
      Item[] items = this.getItems();
      Item match = null;
      Item fallback = null;

      // The first reachable type-4 item wins at once. Otherwise the last available type-9 item is
      // used.
      for (int i = 0; i < items.length; ++i) {
         Item item;
         if ((item = items[i]).getType() == 4) {
            if (unit.canReach(item)) {
               match = item;
               break;
            }
         } else if (item.getType() == 9 && item.isAvailable()) {
            fallback = item;
         }
      }

      if (match == null) {
         match = fallback;
      }

      if (match != null) {
         unit.moveTo(match);
         return;
      }

      // A unit with no location and nothing to move to falls back to action 6.
      if (unit.getLocation() == 0) {
         unit.perform(6, (Item)null);
      }

   }

   public final void broadcastEvent(int event, BattleUnit source, Item target) {
      BattleModel controller = this.controller;
      int team = this.catalog.getPlayerTeam();
      BattleUnit[] units = this.getUnits();
      int flags = controller.getActionFlags(event);
      // Event 23 sets the flag that stops autoplay from adding behaviour bit 0x20.
      if (event == 23) {
         controller.setFlag(0, 1);
      }

      for (BattleUnit unit : units) {
         int location;
         // Source, target and units without a location are skipped. With action flag 0x20000, only
         // units on player-owned locations react. With 0x400000, the first unit that reacts ends
         // the broadcast.
         if ((location = unit.getLocation()) != 0 && unit != target && unit != source
               && ((flags & 0x20000) == 0 || controller.getLocationOwner(location) == team)
               && unit.react(event, source, target) && (flags & 0x400000) != 0) {
            return;
         }
      }

   }

   private void handleCommand(int command) {
      switch (command) {
      case 42:
         this.openScreen(6);
         return;
      case 60:
         this.screen.playEffect(1);
         return;
      case 61:
         this.screen.playEffect(3);
         return;
      case 67:
         this.showOptions();
         return;
      case 70:
         this.screen.playEffect(20);
         return;
      case 72:
         this.screen.playEffect(20);
         return;
      case 74:
         this.screen.playEffect(20);
         return;
      case 76:
         this.openScreen(1);
         return;
      case 113:
         this.closeMenu();
         this.resetIdle();
         // Drops the most recently queued entry. When that empties the queue, the running action
         // is cancelled too.
         if (this.queueSize > 0) {
            --this.queueSize;
            this.blockedSprites[this.queueSize] = null;
            if (this.queueSize == 0) {
               this.activeSlot2.cancelAction();
            }
         }
         return;
      case 114:
         this.closeMenu();
         this.setState(7);
         this.openList(1);
         return;
      case 115:
         this.closeMenu();
         this.setState(8);
         this.openCategory(1);
         return;
      case 116:
         this.closeMenu();
         this.setState(8);
         this.openCategory(0);
         return;
      case 117:
         this.closeMenu();
         this.setState(8);
         this.openCategory(2);
         return;
      case 118:
         this.closeMenu();
         this.setState(8);
         this.openCategory(3);
         return;
      case 119:
         this.closeMenu();
         this.setState(8);
         this.openCategory(4);
         return;
      case 120:
         this.closeMenu();
         this.setState(8);
         this.openCategory(5);
         return;
      case 122:
         this.closeMenu();
         this.setState(8);
         this.openCategory(6);
         return;
      case 123:
         // Acts only in state 5, and not while screen 5 is already open.
         if (this.state == 5 && (!this.screenOpen || this.openScreenId != 5)) {
            this.closeMenu();
            this.prepareScreen();
            this.openScreen(5);
         }
         return;
      case 124:
         this.closeMenu();
         this.showHelp();
         return;
      case 274:
      case 275:
         this.closeMenu();
         break;
      case 324:
         this.closeMenu();
         this.openList(9);
         return;
      case 325:
         this.closeMenu();
         this.openList(11);
         return;
      case 326:
         this.closeMenu();
         this.selectedItem.detach();
         this.catalog.storeItem(this.selectedItem.getLocation(), this.selectedItem.getVariant());
         return;
      case 327:
         // On the player's turn, action 159 is dispatched directly instead of being queued.
         if (this.isPlayerTurn()) {
            this.closeMenu();
            int choice = this.controller.getChoice(0);
            this.dispatch(159, this.getItem(this.controller.getChoiceItemIndex(choice)), 0, 0);
            return;
         }

         this.openMenu(2, 99);
         return;
      case 328:
         this.openMenu(2, 98);
         return;
      case 329:
         this.screen.setEffect(0);
         this.openMenu(2, 97);
         return;
      default:
         break;
      }

   }

   /**
    * Entry 0 of the queue stands for the action the player's unit is running now. When the unit
    * goes idle, that entry is popped and the next one starts.
    */
   private void advanceQueue() {
      BattleUnit unit = this.activeSlot2;
      int[] kinds = this.queueKinds;
      Item[] targets = this.blockedSprites;
      if (this.queueSize > 0) {
         if (unit.isIdle()) {
            --this.queueSize;

            // Always shifts two slots, since the queue holds at most three entries.
            for (int i = 0; i < 2; ++i) {
               kinds[i] = kinds[i + 1];
               targets[i] = targets[i + 1];
               this.queueArgs[i] = this.queueArgs[i + 1];
               this.queueFlags[i] = this.queueFlags[i + 1];
            }

            targets[this.queueSize] = null;
            if (this.queueSize > 0) {
               this.dispatch(kinds[0], targets[0], this.queueArgs[0], this.queueFlags[0]);
               return;
            }
         } else if (kinds[0] != unit.getCurrentAction()) {
            int action = unit.getCurrentAction();
            if ((this.controller.getActionFlags(action) & 0x40000) == 0) {
               kinds[0] = action;
               targets[0] = unit.getCurrentTarget();
               return;
            }
         }
      } else {
         int action = unit.getCurrentAction();
         if ((this.controller.getActionFlags(action) & 0x40000) == 0) {
            // With an empty queue, the unit's current action is adopted as entry 0 so that later
            // queued actions line up behind it.
            kinds[0] = unit.getCurrentAction();
            targets[0] = unit.getCurrentTarget();
            this.queueSize = 1;
         }
      }

   }

   // Runs the action at once when the player's unit is idle, else queues it (a full queue replaces its last entry).
   private void queueAction(int action, Item target, int arg, int flags) {
      this.resetIdle();
      if (this.activeSlot2.isIdle()) {
         this.dispatch(action, target, arg, flags);
         return;
      }

      int slot;
      // The queue holds three entries. When it is full, the newest request overwrites the last one
      // instead of growing.
      if (this.queueSize == 3) {
         slot = 2;
      } else {
         slot = this.queueSize++;
      }

      this.queueKinds[slot] = action;
      this.blockedSprites[slot] = target;
      this.queueArgs[slot] = arg;
      this.queueFlags[slot] = flags;
   }

   public final void dispatch(int action, Item target, int arg, int flags) {
      BattleUnit player;
      (player = this.activeSlot2).startAction(action, target, arg, flags);
      // Every other unit is told the target is taken, even when the target is null.
      BattleUnit[] units = this.getUnits();

      for (int i = 0; i < units.length; ++i) {
         BattleUnit unit;
         if ((unit = units[i]) != player) {
            unit.onTargetClaimed(target);
         }
      }

   }

   private void cancelQueued(Item target) {
      this.resetIdle();
      if (target != null && this.queueSize > 0) {
         int index;
         // Index 0 is the running action. It is cancelled on the unit, and advanceQueue removes
         // the entry once the unit is idle. A negative index leaves the queue unchanged.
         if ((index = SimsCanvas.indexOf(target, this.blockedSprites)) == 0) {
            this.activeSlot2.cancelAction();
            return;
         }

         if (index > 0) {
            --this.queueSize;

            for (int i = index; i < this.queueSize; ++i) {
               this.queueKinds[i] = this.queueKinds[i + 1];
               this.blockedSprites[i] = this.blockedSprites[i + 1];
               this.queueArgs[i] = this.queueArgs[i + 1];
               this.queueFlags[i] = this.queueFlags[i + 1];
            }

            this.blockedSprites[this.queueSize] = null;
         }
      }

   }

   public final void handleSpawnRequest(int request, int location) {
      BattleModel controller = this.controller;
      if (request == 137) {
         if (this.findUnitAt(location) != null) {
            this.showDialog(762, 309, 0);
            return;
         }

         // Spawns only with a free unit slot and where the controller allows it. Otherwise dialog
         // 764 is shown.
         if (this.findFreeUnitSlot() != -1 && controller.canSpawnAt(location)) {
            Item spawnPoint = this.getItem(4);
            ((BattleUnit)this.spawnUnit(1, spawnPoint.getX(), spawnPoint.getY(), spawnPoint.getVariant(), location)).setBehavior(32);
            this.showDialog(763, 309, 0);
            return;
         }

         this.showDialog(764, 309, 0);
         return;
      }

      if (request == 136) {
         if (this.findUnitAt(location) != null) {
            this.showDialog(762, 308, 0);
            return;
         }

         if ((controller.getTeamFlags(controller.getLocationTeam(location)) & 0x10) != 0) {
            controller.addStat(4, 983040);
         }
      }

   }

   public final void openItemList() {
      this.closeMenu();
      this.setState(7);
      this.openList(2);
   }

   public final void openStorageList() {
      this.closeMenu();
      int stored;
      // A count of -1 and a count of 0 each get their own dialog, and neither opens the list.
      if ((stored = this.catalog.getStorageCount()) == -1) {
         this.showDialog(775, 310, 0);
         return;
      }

      if (stored == 0) {
         this.showDialog(774, 310, 0);
         return;
      }

      this.setState(7);
      this.openList(10);
   }

   public final BattleModel getController() {
      return this.controller;
   }

   private void dismissLinkMessages() {
      this.dismissMessage(639);
      this.dismissMessage(638);
   }

   public final void checkLinks(int from, int to) {
      BattleModel controller = this.controller;
      if (!this.activeSlot2.isBusy() && controller.getChoice(0) != -1) {
         // Checks only while the player's unit is not busy and a choice exists. At most one link
         // is completed per call.
         for (int i = from; i < to; ++i) {
            int cell = controller.getCellFlags(0, i);
            // Reads cell i + 1, so `to` must itself be a valid cell index.
            int next = controller.getCellFlags(0, i + 1);
            if ((cell & 2) != 0 && (next & 4) != 0) {
               controller.completeLink();
               this.dismissLinkMessages();
               // Completing the link may clear the choice, and that changes which dialog is shown.
               if (controller.getChoice(0) == -1) {
                  this.showDialog(643, 642, 2);
                  return;
               }

               this.showDialog(641, 640, 2);
               return;
            }
         }
      }

   }

   public final void paintBackground(Graphics graphics, int x, int y) {
      // The background is not painted in state 19.
      if (this.state != 19) {
         this.background.paint(graphics, x, y);
      }

   }

   public final void showInfo(int subject, int source) {
      this.infoSubject = subject;
      this.infoSource = source;
      this.setState(18);
      this.showInfoPage(2);
   }

   public final void setInfoPending(int subject, int source) {
      this.infoPending = true;
      this.infoSubject = subject;
      this.infoSource = source;
   }

   private void showInfoPage(int page) {
      BattleModel controller = this.controller;
      this.infoPage = page;
      int subject = this.infoSubject;
      int text = -1;
      switch (page) {
      case 0:
         text = controller.getOverviewText(subject);
         break;
      case 1:
         text = controller.getDetailText(subject, this.infoArg);
         break;
      case 2:
         text = controller.getStatsText(subject);
         break;
      case 3:
         text = controller.getNotesText(subject);
         break;
      // Page 4 leaves the info view by switching to state 5. No text is set for it, but the screen
      // is still refreshed.
      case 4:
         this.setState(5);
         break;
      default:
         break;
      }

      if (text != -1) {
         int title;
         // A source of -1 falls back to the fixed title 816.
         if (this.infoSource != -1) {
            title = controller.getNameText(this.infoSource);
         } else {
            title = 816;
         }

         this.setMessagePair(text, title);
      }

      this.refresh();
   }

   public final boolean isModal() {
      // Dialog modes 0, 1 and 5 do not count as modal.
      return this.dialogMode != 0 && this.dialogMode != 1 && this.dialogMode != 5;
   }
}
