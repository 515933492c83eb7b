/*
 * Turns a score into a fill length for bar and marker widgets and decides the outcome. reset picks
 * the limits for a mode and difficulty. tick and addScore change the score, and each ends in
 * refresh, which sets the outcome, redraws the bar and, on the first win or loss, calls
 * animateResult. Mode 2 starts half full and drains over time, and mode 1 only grows. Mode 3 also
 * tracks a clamped gauge, an overflow reserve and a carry count.
 */
package app.game.screen;

import app.core.ColorValues;
import app.core.FrameControl;
import app.core.ObjectReader;
import app.core.Widget;

/**
 * Drives a level's progress bar and its markers, and tracks the score
 * and the resulting win or loss outcome for the current mode.
 */
public final class ScoreCounter {
   public Widget barA;
   public Widget barB;
   public Widget barC;
   public Widget markerA;
   public Widget barD;
   public Widget markerB;
   public Widget markerC;
   public int mode;
   public int score;
   private int maxValue;
   private int stepSize;
   public int elapsedTicks;
   public boolean paused;
   public boolean scored;
   public boolean finished;
   public int outcome;
   public int threshold;
   public int goal;
   private int tickAccumulator;
   private int gauge;
   private boolean checked;
   private int overflow;
   private int carry;
   private short[] frameTable = new short[6];

   public ScoreCounter() {
      this.mode = -1;
      this.outcome = 0;
      this.frameTable[0] = 5;
      this.frameTable[1] = 6;
      this.frameTable[2] = 7;
      this.frameTable[3] = 8;
      this.frameTable[4] = 4;
      this.frameTable[5] = 2;
   }

   /**
    * Prepares the counter for a mode and difficulty and resets the bar widgets.
    */
   public final void reset(int mode, int difficulty) {
      // The bar widget fields must be set before this runs. Mode 2 starts at score 60, and its
      // threshold is the number of milliseconds per lost point: difficulty 1 gives 155000 / 60 =
      // 2583. Other modes start at 0 with threshold 0, so outside mode 1 every unpaused tick
      // removes a point.
      this.mode = mode;
      this.outcome = 0;
      this.elapsedTicks = 0;
      this.finished = false;
      this.checked = false;
      this.carry = -1;
      this.overflow = 0;
      this.stepSize = 5;
      if (mode == 2) {
         this.maxValue = 120;
         this.gauge = this.maxValue >> 1;
         this.score = this.gauge;
         switch (difficulty) {
            case 1:
               this.goal = 155000;
               break;
            case 2:
               this.goal = 75000;
               break;
            case 3:
               this.goal = 60000;
               break;
            case 4:
               this.goal = 50000;
               break;
            case 5:
               this.goal = 40000;
               break;
            default:
               this.goal = 30000;
         }

         this.threshold = this.goal / this.gauge;
      } else {
         this.score = 0;
         this.gauge = -1;
         this.threshold = 0;
         switch (difficulty) {
            case 1:
               this.maxValue = 100;
               break;
            case 2:
               this.maxValue = 300;
               break;
            case 3:
               this.maxValue = 700;
               break;
            case 4:
               this.maxValue = 1300;
               break;
            case 5:
               this.maxValue = 1900;
               break;
            case 6:
               this.maxValue = 2500;
               break;
            default:
               this.maxValue = 3100;
         }

         this.barD.setPosition((short)1, (short)2);
         this.barA.setPosition((short)2, (short)1);
      }

      this.barC.setVisible(false);
      this.barB.setVisible(false);
      this.barA.setVisible(true);
      this.markerA.setVisible(true);
      this.barD.setVisible(true);
      this.refresh();
      if (this.mode == 1) {
         this.showFrame(0);
      }

      this.scored = false;
      this.tickAccumulator = 0;
   }

   /**
    * Counts elapsed time and decrements the score once per threshold interval,
    * except in mode 1.
    */
   public final void tick(int ms) {
      if (this.mode != 1 && !this.paused) {
         this.tickAccumulator += ms;
         this.elapsedTicks += ms;
         if (this.tickAccumulator >= this.threshold) {
            // The remainder is kept, but at most one point goes per call. With threshold 2583 and
            // ms 6000, one point is lost and 3417 carries into the next call.
            this.tickAccumulator -= this.threshold;
            --this.score;
            if (this.mode == 3) {
               ++this.carry;
            }

            this.refresh();
         }

      }
   }

   /**
    * Changes the score; how the amount is applied depends on the mode.
    */
   public final void addScore(int amount, boolean isItem, int multiplier) {
      int delta;
      if (this.mode == 3) {
         // The amount becomes steps of five, negative unless isItem. Gains beyond maxValue go into
         // overflow, and later losses use up overflow first. With maxValue 100, gauge 95 and delta
         // 10, the gauge reaches 100 and overflow 5. A following delta of -8 leaves overflow at
         // -3, so only 3 is taken from the gauge.
         delta = amount / this.stepSize * (isItem ? 1 : -1);
         if (this.gauge + delta > this.maxValue) {
            this.overflow += this.gauge + delta - this.maxValue;
            delta = this.maxValue - this.gauge;
         } else if (this.overflow > 0 && delta < 0) {
            this.overflow += delta;
            if (this.overflow < 0) {
               delta = this.overflow;
               this.overflow = 0;
            } else {
               delta = 0;
            }
         }

         this.gauge += delta;
         this.score += delta;
         this.carry += delta;
      } else if (this.mode == 1) {
         this.score += amount / this.stepSize;
      } else {
         if (this.paused && this.mode == 2) {
            return;
         }

         if (amount != 0) {
            // Any non-zero amount adds 3 per multiplier, whatever its size.
            this.score += 3 * multiplier;
         }
      }

      this.refresh();
   }

   /**
    * Evaluates the outcome, updates the bar widgets and starts the
    * result effects once.
    */
   public final void refresh() {
      boolean win = false;
      boolean loss = false;

      // Outcome 1 means the score or carry reached maxValue. Outcome 2 means the score fell to 0
      // or below outside mode 1, and outcome 3 means this happened once carry had reached
      // maxValue. The loss flag is never set in mode 2.
      if (this.score >= this.maxValue) {
         win = true;
         this.outcome = 1;
      } else if (this.score <= 0 && this.mode != 1) {
         loss = this.mode != 2;
         if (this.carry >= this.maxValue) {
            win = true;
            this.outcome = 3;
         } else {
            this.outcome = 2;
         }
      } else if (this.carry >= this.maxValue) {
         win = true;
         this.outcome = 1;
      } else {
         this.outcome = 0;
      }

      GameScreen2 screen = GameScreen2.getInstance();
      if (screen.getCurrentGame().isTutorial() && this.outcome != 0) {
         win = false;
         loss = false;
      }

      if (!this.paused || this.outcome == 0) {
         // The shown value is clamped to the range 0 to maxValue, while the stored score is capped
         // at twice maxValue.
         int display = this.score;
         if (this.score < 0) {
            display = 0;
         } else if (this.score > this.maxValue << 1) {
            this.score = this.maxValue << 1;
         }

         if (this.outcome != 0 && this.mode != 3) {
            this.paused = true;
         }

         if (display > this.maxValue) {
            display = this.maxValue;
         }

         // The bar spans 142 units: a display of 60 with maxValue 120 gives a fill of 71.
         int fill = display * 142 / this.maxValue;
         this.markerA.setPosition((short)(fill + 1 + 1), (short)2);
         this.barA.setSize((short)fill, (short)7);
         this.markerB.setSize((short)fill, (short)5);
         // && binds tighter than ||, so this applies in mode 2, or in mode 3 while not paused.
         // Integer division truncates toward zero, so displays 0 to 8 use index 0 and 33 to 35 use
         // index 5.
         if (this.mode == 2 || this.mode == 3 && !this.paused) {
            short frame = 0;
            if (display < 36) {
               int index = (display - 3) / 6;
               frame = this.frameTable[index];
            }

            this.showFrame(frame);
         }

         if (!this.finished && (loss || win) && this.mode != 3) {
            this.animateResult(true, loss, win);
            this.finished = true;
         }

      }
   }

   /**
    * Applies the image from slot frameIndex + 37 of menu 5 to the bar widgets.
    */
   private void showFrame(int frameIndex) {
      // frameTable values 2 to 8 select slots 39 to 45, and frame 0 selects slot 37.
      ObjectReader menuData = GameScreen2.getInstance().getMenuVisible((byte)5);
      ColorValues imageData = (ColorValues)menuData.getSlot(frameIndex + 37);
      ((FrameControl)this.barA).setCoords(imageData);
      ((FrameControl)this.barB).setCoords(imageData);
      ((FrameControl)this.markerA).setCoords(imageData);
      ((FrameControl)this.barD).setCoords(imageData);
   }

   /**
    * Sets the bar widgets' visibility and spawns effects at the bar
    * for a loss or a win.
    */
   public final void animateResult(boolean visible, boolean loss, boolean win) {
      this.barA.setVisible(visible);
      this.markerA.setVisible(visible);
      this.barD.setVisible(visible);
      GameScreen2 screen = GameScreen2.getInstance();
      EffectSystem grid = screen.getGrid();
      // Loss effects appear 4 below the bar, win effects 4 below the marker.
      if (loss) {
         grid.spawnAt(this.barA.getAbsoluteX(), this.barA.getAbsoluteY() + 4, 0, 12);
      }

      if (win) {
         grid.spawnAt(this.markerA.getAbsoluteX(), this.markerA.getAbsoluteY() + 4, 0, 12);
      }

   }
}
