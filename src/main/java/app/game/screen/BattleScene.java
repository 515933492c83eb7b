/*
 * Switches a menu screen between a selection list and a detail piece for the chosen entry, using a
 * phase field advanced by update and handleSelect. Phase 0 is the idle list view and phase 4 the
 * idle piece view. Phases 1 to 3 are the swap: first the cursor animation must finish, then the
 * controller from getHighScoreTable must go idle before the views change, and it must go idle
 * again before input is accepted. initialize loads every widget and string from resource slots, so
 * it must run before update.
 */
package app.game.screen;

import app.core.CString;
import app.core.ListLayout;
import app.core.Meter;
import app.core.SelectList;
import app.core.TextLayout;
import app.core.Widget;

public final class BattleScene extends MenuScreen {
   private int phase = 0;
   /**
    * Index of the entry last opened; it is kept while the piece is shown, so the swap back hides
    * that same piece.
    */
   private int selected;
   private CString playerSprite;
   private CString enemySprite;
   /**
    * Parallel arrays: entry i takes its caption from slot i+8 and its widget from slot i+15.
    */
   private CString[] sprites = new CString[7];
   private ListLayout board;
   private Widget[] pieces = new Widget[7];

   public BattleScene(byte type, boolean flag) {
      super((byte)12, true);

      int index;
      for(index = 0; index < this.sprites.length; ++index) {
         this.sprites[index] = null;
      }

      for(index = 0; index < this.pieces.length; ++index) {
         this.pieces[index] = null;
      }

   }

   public final void initialize() {
      super.initialize();
      this.playerSprite = (CString)this.resources.getSlot(6);
      this.enemySprite = (CString)this.resources.getSlot(7);
      this.board = (ListLayout)this.resources.getSlot(4);
      this.board.updateLayout();

      for(int index = 0; index < 7; ++index) {
         this.sprites[index] = (CString)this.resources.getSlot(index + 8);
         this.pieces[index] = (Widget)this.resources.getSlot(index + 15);
      }

      if (this.rootWidget.visible) {
         this.phase = 0;
      } else {
         this.phase = 4;
      }

   }

   public final void release() {
      int index;
      for(index = 0; index < this.sprites.length; ++index) {
         this.sprites[index] = null;
      }

      for(index = 0; index < this.pieces.length; ++index) {
         this.pieces[index] = null;
      }

      this.board = null;
      this.playerSprite = null;
      this.enemySprite = null;
      super.release();
   }

   public final void update(int time, int delta) {
      GameScreen2 manager = GameScreen2.getInstance();
      MenuController controller = manager.getHighScoreTable();
      CString caption;
      CString softKey;
      switch(this.phase) {
      case 1:
         // Waits for the cursor animation reset in handleSelect before starting the controller's
         // mode 1 pass.
         if (this.cursor.isFinished()) {
            controller.setMode(1, -1);
            this.setActive(true);
            this.phase = 2;
         }
         break;
      case 2:
         if (!controller.isBusy()) {
            controller.setMode(0, -1);
            this.setActive(false);
            boolean showingPiece;
            // A visible list means the swap goes from list to piece; otherwise the piece closes
            // and the list returns with row 0 selected.
            if (showingPiece = this.rootWidget.visible) {
               this.selected = ((SelectList)this.rootWidget).selected;
               caption = new CString(this.sprites[this.selected]);
               softKey = new CString();
               // A TextLayout piece is hosted as child 0 of board; any other piece is cast to
               // ListLayout and laid out on its own.
               if (this.pieces[this.selected] instanceof TextLayout) {
                  this.board.setVisible(true);
                  this.board.children[0] = this.pieces[this.selected];
                  this.board.updateLayout();
                  this.board.requestFocus();
               } else {
                  ((ListLayout)this.pieces[this.selected]).updateLayout();
                  this.pieces[this.selected].requestFocus();
               }

               GameScreen2.getInstance().getGrid().redraw();
               this.repaint();
            } else {
               softKey = new CString(this.enemySprite);
               caption = new CString(this.playerSprite);
               ((SelectList)this.rootWidget).select(0, false);
               this.board.setVisible(false);
               this.rootWidget.requestFocus();
            }

            // Each toggle below uses the inverse of showingPiece, so the list, cursor and left
            // item are hidden exactly while the piece is shown.
            this.setSoftKeyItem(5, softKey);
            this.rootWidget.setVisible(!showingPiece);
            this.cursor.setVisible(!showingPiece);
            this.leftItem.setActive(!showingPiece);
            this.pieces[this.selected].setVisible(showingPiece);
            TextLayout title = (TextLayout)this.content.getChild(1);
            title.setText(caption);
            this.phase = 3;
         }
         break;
      case 3:
         // The idle phase is picked from the view now on screen.
         if (!controller.isBusy()) {
            if (this.rootWidget.visible) {
               this.phase = 0;
            } else {
               this.phase = 4;
            }
         }
      }

      super.update(time, delta);
   }

   public final boolean handleSelect(Widget source, int event) {
      if (event == 0) {
         GameScreen2 manager = GameScreen2.getInstance();
         MenuController controller = manager.getHighScoreTable();
         short value;
         // Only event 0 is handled: flags 4 in phase 0 starts the animated open, flags 1 in phase
         // 4 closes the piece by going straight to phase 2, other phase 0 input goes to the
         // superclass, and phases 1 to 3 swallow input and return false.
         if ((value = ((Meter)source).flags) == 4 && this.phase == 0) {
            GameScreen2.getInstance().clearSelection();
            this.cursor.reset();
            this.phase = 1;
         } else if (this.phase != 4) {
            if (this.phase == 0 || this.phase == 4) {
               return super.handleSelect(source, event);
            }
         } else if (value == 1) {
            GameScreen2.getInstance().clearSelection();
            controller.setMode(1, -1);
            this.setActive(true);
            this.phase = 2;
         }
      }

      return false;
   }
}
