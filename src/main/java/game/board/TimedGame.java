/*
 * Runs a game screen with a 4500 countdown that ticks only while state is 2 to 6 and isFinished is
 * true. When the countdown reaches zero, command 33 is issued. Pressing any key from 7 to 16
 * issues command 71 instead of normal handling. setupPage fills a paragraph with mode-specific
 * text, stacks a container beneath it, registers a sequencer and attaches a fresh ShiftHandler;
 * release undoes both.
 */
package game.board;

import app.engine.Container;
import app.engine.MainCanvas;
import app.engine.NullTermString;
import app.engine.ParagraphBreaker;
import app.engine.Sequencer;

public final class TimedGame extends GameScreen2 {
   private Sequencer sound;
   private int timeLeft = 4500;
   private ShiftHandler warning;

   public TimedGame(byte type) {
      super((byte)16);
   }

   public final void onEvent(int time, int delta) {
      // Ticking stops once timeLeft is no longer positive, so command 33 fires only once. For
      // example, at delta 50 the 4500 budget runs out on the 90th tick.
      if ((this.state >= 2 && this.state < 7) && this.isFinished() && this.timeLeft > 0) {
         this.timeLeft -= delta;
         if (this.timeLeft <= 0) {
            this.onCommand(33);
         }
      }

      super.onEvent(time, delta);
   }

   public final boolean handleSoftKey(int key, boolean pressed) {
      boolean handled = false;
      if (pressed) {
         if (key >= 7 && key <= 16) {
            this.onCommand(71);
            handled = true;
         }
      }

      // Keys outside 7 to 16, and all key releases, go to the parent handler.
      return handled ? true : super.handleSoftKey(key, pressed);
   }

   public final void setupPage() {
      byte textId = -1;
      // Modes 0 to 5 map to text ids 14 to 19; any other mode leaves textId at -1.
      switch(TetrisGame.getInstance().getGameState().mode) {
      case 0:
         textId = 14;
         break;
      case 1:
         textId = 15;
         break;
      case 2:
         textId = 16;
         break;
      case 3:
         textId = 17;
         break;
      case 4:
         textId = 18;
         break;
      case 5:
         textId = 19;
      }

      ParagraphBreaker paragraph;
      (paragraph = (ParagraphBreaker)this.store.getValue(11)).setText(new NullTermString((NullTermString)this.store.getValue(textId)));
      // Place the container directly below the paragraph, keeping its own x position.
      Container below = (Container)this.store.getValue(10);
      below.setPosition(below.posX, (short)(paragraph.posY + paragraph.height));
      this.sound = (Sequencer)this.store.getValue(9);
      MainCanvas.gameController.canvasState.timeline.addChild(this.sound);
      Container warningTarget = (Container)this.store.getValue(12);
      // Detaching any earlier handler first keeps only one handler linked when setupPage runs more
      // than once.
      if (this.warning != null) {
         this.warning.setTarget((Container)null);
         this.warning = null;
      }

      this.warning = new ShiftHandler(2000);
      this.warning.setTarget(warningTarget);
      super.setupPage();
   }

   /**
    * Removes the sequencer from the timeline and detaches the handler before the parent releases
    * its own resources.
    */
   public final void release() {
      if (this.sound != null) {
         MainCanvas.gameController.canvasState.timeline.removeChild(this.sound);
      }

      if (this.warning != null) {
         this.warning.setTarget((Container)null);
         this.warning = null;
      }

      super.release();
   }
}
