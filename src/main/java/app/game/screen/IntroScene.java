/*
 * Runs a timed intro sequence of four views. update advances phase from 0 to 4 by adding up frame
 * deltas. setPhase swaps the content widget shown and, at phase 3, moves the screen onto menu 21
 * and adds two sprites to the global menu container. setEnabledFor turns key releases into a skip
 * request, which only phase 1 reads. Nothing starts until the resources report ready.
 */
package app.game.screen;

import app.core.Widget2;
import app.core.Container;
import app.core.GameState;
import app.core.LayoutListener;

public final class IntroScene extends GameScreen3 {
   private Container introSprite;
   private Container outroSprite;
   private boolean skipPending;
   private boolean justEntered;
   private int timer;
   private byte phase = 0;

   public IntroScene(byte type) {
      super((byte)20);
      GameScreen2.getInstance().getMenuVisible((byte)21);
   }

   private void setPhase(byte newPhase) {
      GameScreen2 manager = GameScreen2.getInstance();
      // Phase 0 has no content attached yet; from phase 1 on, the old content is hidden and
      // detached before a new one is chosen.
      if (this.phase != 0 && this.content != null) {
         this.content.setVisible(false);
         this.content.setParent((Widget2)null);
      }

      // Phases 1 and 4 choose no new content, so the current content is attached and shown again
      // below.
      switch(newPhase) {
      case 2:
         this.content = (Widget2)this.resources.getSlot(1);
         break;
      case 3:
         manager.releaseMenu((byte)20);
         this.content = null;
         this.screenType = 21;
         // From here the resources are menu 21, so the slot numbers below and in update refer to
         // that menu.
         this.resources = manager.getMenu((byte)21, false);
         this.content = (Widget2)this.resources.getSlot(0);
         this.introSprite = (Container)this.resources.getSlot(2);
         this.outroSprite = (Container)this.resources.getSlot(3);
         GameState.menuOf().addChild(this.introSprite);
         GameState.menuOf().addChild(this.outroSprite);
         this.outroSprite.finished = false;
         manager.tryPlaceTile(23, true);
         break;
      case 4:
         manager.showHelp(true);
         if (this.outroSprite != null) {
            this.outroSprite.reset();
         }
      }

      this.content.setParent(this);
      this.content.setVisible(true);
      this.phase = newPhase;
   }

   public final void initialize() {
      if (this.resources != null && this.resources.isReady()) {
         // As GameScreen3.initialize and start: takes the focus, drops the screen below and ends
         // the loading state, so the menus opened from here are not passed over when going back.
         this.finish();
         GameScreen2.getInstance().setInteractive(false);
         this.content = (Widget2)this.resources.getSlot(0);
         this.content.setParent(this);
         GameScreen2.getInstance().addSprite((LayoutListener)this, false);
         GameScreen2.getInstance().showHelp(false);
         this.justEntered = true;
      }
   }

   public final void release() {
      // outroSprite is removed without a reset, while introSprite is reset first; both leave the
      // container setPhase added them to.
      if (this.outroSprite != null) {
         GameState.menuOf().removeChild(this.outroSprite);
         this.outroSprite = null;
      }

      if (this.introSprite != null) {
         this.introSprite.reset();
         GameState.menuOf().removeChild(this.introSprite);
         this.introSprite = null;
      }

      if (this.outroSprite != null) {
         this.outroSprite.reset();
         GameState.menuOf().removeChild(this.outroSprite);
         this.outroSprite = null;
      }

      super.release();
   }

   public final void update(int time, int delta) {
      // Phase 0 polls on each frame until the resources are ready, then initialize attaches slot 0
      // and phase 1 shows it.
      if (this.resources != null && this.resources.isReady() && this.phase == 0) {
         this.initialize();
         this.setPhase((byte)1);
      } else {
         switch(this.phase) {
         case 1:
            // A key press ends the first view.
            if (this.skipPending) {
               this.skipPending = false;
               this.setPhase((byte)2);
               this.timer = 0;
            } else {
               // the frame right after entering does not count
               if (!this.justEntered) {
                  this.timer += delta;
               } else {
                  this.justEntered = false;
               }

               // Example: with 40 ms frames, the entry frame adds nothing and 75 more frames reach
               // 3000.
               if (this.timer >= 3000) {
                  this.setPhase((byte)2);
                  this.timer = 0;
               }
            }
            break;
         case 2:
            this.timer += delta;
            if (this.timer >= 3000) {
               this.setPhase((byte)3);
               this.timer = 0;
            }
            break;
         case 3:
            // The limit is checked before delta is added, so phase 4 starts on the update after
            // timer passes 2600. The 1600 check adds slot 3 only when outroSprite is null.
            if (this.timer > 2600) {
               this.setPhase((byte)4);
            } else {
               this.timer += delta;
               if (this.timer >= 1600 && this.outroSprite == null) {
                  this.outroSprite = (Container)this.resources.getSlot(3);
                  GameState.menuOf().addChild(this.outroSprite);
               }
            }
            break;
         case 4:
            GameScreen2 manager;
            (manager = GameScreen2.getInstance()).tryPlaceTile(1, true);
            manager.setLevelFlag(27, 6);
            manager.handleCommand(-87);
         }

      }
   }

   public final boolean setEnabledFor(int key, boolean released) {
      boolean handled = false;
      if (released) {
         // Every release counts as handled, but key 6 does not request a skip.
         if (key != 6) {
            this.skipPending = true;
         }

         handled = true;
      }

      return handled;
   }
}
