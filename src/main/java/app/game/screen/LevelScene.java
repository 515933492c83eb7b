/*
 * Builds a horizontal scene bar from menu 1's slots: three frame images, a music container, and
 * blocks of four sprites, envelopes and text layers. The constructor attaches the scene and its
 * container to the menu, and release detaches them. placeSprites must run first to record the
 * board and optional side rectangles, which reset, update and paint all read. reset then places
 * the sprites and starts a timed sequence. update advances that sequence on accumulated
 * milliseconds, showing and hiding sprite pairs and spawning grid effects, while paint draws end
 * caps and connecting lines around the board.
 */
package app.game.screen;

import app.core.Container;
import app.core.Envelope;
import app.core.Frame;
import app.core.GameState;
import app.core.ObjectReader;
import app.core.RectPainter;
import app.core.Rect;
import app.core.ColorValues;
import app.core.Sprite;
import app.core.TextLayer;
import app.core.Widget;
import app.core.Widget2;

public final class LevelScene extends Sprite {
   private Container music;
   private Sprite[] sprites = new Sprite[4];
   private Envelope[] frameSets = new Envelope[4];
   private TextLayer[] buttons = new TextLayer[4];
   private int phase;
   private int elapsed;
   private Rect boardBounds;
   private Rect sideBounds;
   private Frame leftFrame;
   private Frame centerFrame;
   private Frame rightFrame;

   public LevelScene(int layout) {
      this.phase = 0;
      this.boardBounds = new Rect();
      this.sideBounds = new Rect();
      ObjectReader reader = GameScreen2.getInstance().getMenuVisible((byte)1);
      this.leftFrame = (Frame)reader.getSlot(2);
      this.centerFrame = (Frame)reader.getSlot(1);
      this.rightFrame = (Frame)reader.getSlot(0);
      this.music = (Container)reader.getSlot(3);
      GameState.menuOf().addChild(this.music);
      this.music.reset();

      for(int i = 0; i < 4; ++i) {
         // Slots 12-15 hold the sprites, 4-7 the envelopes and 8-11 the text layers, so index i of
         // each array belongs together.
         this.sprites[i] = (Sprite)reader.getSlot(i + 12);
         this.frameSets[i] = Envelope.cast(reader.getSlot(i + 4));
         this.buttons[i] = (TextLayer)reader.getSlot(i + 8);
      }

      Rect bounds = new Rect();
      // Layout -1 and layouts 1 or 2 choose the offsets and height. Any other value keeps the new
      // Rect's defaults, and every layout gets width 31.
      switch(layout) {
      case -1:
         bounds.setX(-7);
         bounds.setHeight(255);
         break;
      case 1:
      case 2:
         bounds.setX(-3);
         bounds.setY(46);
         bounds.setHeight(247);
      }

      bounds.setWidth(31);
      this.setBounds(bounds);
      GameState.menuOf().addChild(this);
   }

   public final void release() {
      // setParent(null) runs first so the four sprites are detached together with the scene. All
      // references are then nulled, so reset and paint cannot run afterwards.
      this.setParent((Widget2)null);
      this.music.reset();
      GameState.menuOf().removeChild(this.music);
      this.music = null;

      for(int i = 0; i < 4; ++i) {
         this.sprites[i] = null;
         this.frameSets[i] = null;
         this.buttons[i] = null;
      }

      GameState.menuOf().removeChild(this);
      GameScreen2.getInstance().getGrid().reset();
      this.leftFrame = null;
      this.centerFrame = null;
      this.rightFrame = null;
   }

   /**
    * Places the two grid timers at the line ends that paint draws: 4 left of the board start, and
    * 3 past the board end or, when a side area is given, 3 past the side area. A negative
    * boardLength or sideLength keeps the extent taken from the widget.
    */
   public final void placeSprites(Widget board, Widget side, int boardLength, int sideLength, boolean center) {
      this.boardBounds.setPosition(board.getPosition());
      this.boardBounds.setHeight(board.width);
      this.boardBounds.setWidth(board.height);
      if (side != null) {
         this.sideBounds.setPosition(side.getPosition());
         this.sideBounds.setHeight(side.width);
         this.sideBounds.setWidth(side.height);
      } else {
         this.sideBounds.setWidth(0);
         this.sideBounds.setHeight(0);
      }

      // vertically center this scene on the board
      Rect bounds = new Rect(this.getBounds());
      // The shift binds looser than + and -, so the whole leftover is halved. A board at 40 with
      // extent 100 and a scene extent of 31 gives 40 + (70 >> 1) = 75. This uses the board extent
      // before boardLength replaces it.
      int pos = this.boardBounds.get(1) + (this.boardBounds.get(3) + 1 - bounds.get(3) >> 1);
      bounds.setY(pos);
      this.setBounds(bounds);
      if (boardLength >= 0) {
         if (center) {
            // Centring shifts the start by half the unused length: start 20, get(2) 200 and
            // boardLength 120 give 20 + (80 >> 1) = 60.
            pos = this.boardBounds.get(0) + (this.boardBounds.get(2) - boardLength >> 1);
            this.boardBounds.setX(pos);
         }

         this.boardBounds.setHeight(boardLength);
      }

      if (sideLength >= 0) {
         this.sideBounds.setHeight(sideLength);
      }

      EffectSystem effects;
      (effects = GameScreen2.getInstance().getGrid()).reset();
      pos = this.boardBounds.get(0) - 4;
      int rightX = this.boardBounds.get(0) + this.boardBounds.get(2) + 3;
      int midY = this.boardBounds.get(1) + (this.boardBounds.get(3) >> 1);
      effects.addTimer(pos, midY);
      if (!this.sideBounds.isEmpty()) {
         rightX = this.sideBounds.get(0) + this.sideBounds.get(2) + 3;
      }

      effects.addTimer(rightX, midY);
   }

   public final void reset() {
      // Sprites 0 and 1 sit at x 6 and sprites 2 and 3 at x 230, all 13 below the scene top. Only
      // sprites 0 and 2 are shown when the sequence starts.
      for(int i = 0; i < 4; ++i) {
         Widget sprite = this.sprites[i];
         Rect bounds = new Rect(sprite.getBounds());
         bounds.setX((short)(i < 2 ? 6 : 230));
         bounds.setY((short)(this.getBounds().get(1) + 13));
         sprite.setBounds(bounds);
      }

      int halfWidth = this.rightFrame.width >> 1;
      int[] offset;
      (offset = new int[2])[1] = 0;
      // This is the distance from sprite 0 to the spot where paint draws the left board cap,
      // boardLeft - 4 - half the cap width. The right offset targets boardRight + 3 in the same
      // way. The values 300 and 500 equal the elapsed times at which update ends phases 2 and 3.
      offset[0] = this.boardBounds.get(0) - 4 - halfWidth - this.sprites[0].getAbsoluteX();
      this.frameSets[0].setPoint(1, (short)300, offset);
      this.frameSets[1].setPoint(2, (short)500, offset);
      offset[0] = this.boardBounds.get(0) + this.boardBounds.get(2) + 3 - halfWidth - this.sprites[2].getAbsoluteX();
      this.frameSets[2].setPoint(1, (short)300, offset);
      this.frameSets[3].setPoint(2, (short)500, offset);

      for(int i = 0; i < 4; ++i) {
         TextLayer button;
         (button = this.buttons[i]).setEnabled(true);
         button.setEnabled(false);
         button.update(0, 0);
      }

      this.sprites[0].setVisible(true);
      this.sprites[2].setVisible(true);
      this.elapsed = 0;
      this.music.finished = false;
      this.phase = 1;
   }

   public final boolean isFinished() {
      // elapsed grows only while phase is non-zero, so this turns true 600 ms in, during phase 4,
      // and stays true after the sequence ends until reset.
      return this.elapsed >= 600;
   }

   public final void setParent(Widget2 parent) {
      // The sprites share the scene's parent rather than being its children, so they must follow
      // it here.
      super.setParent(parent);

      for(int i = 0; i < 4; ++i) {
         this.sprites[i].setParent(parent);
      }

   }

   public final void update(int time, int delta) {
      // Each call makes at most one phase change and returns, so a delta that crosses several
      // thresholds is caught up on later calls. Phase 0 is idle.
      if (this.phase != 0) {
         this.elapsed += delta;
         switch(this.phase) {
         case 1:
            if (this.elapsed >= 200) {
               this.sprites[1].setVisible(true);
               this.sprites[3].setVisible(true);
               this.phase = 2;
               return;
            }
            break;
         case 2:
            if (this.elapsed >= 300) {
               int leftX = this.boardBounds.get(0) - 4;
               int rightX = this.boardBounds.get(0) + this.boardBounds.get(2) + 3;
               int midY = this.boardBounds.get(1) + (this.boardBounds.get(3) >> 1);
               EffectSystem effects;
               (effects = GameScreen2.getInstance().getGrid()).reset();
               // The right effect is always 3 past the board end, even when a side area exists.
               effects.spawnAt(leftX, midY);
               effects.spawnAt(rightX, midY);
               this.sprites[0].setVisible(false);
               this.sprites[2].setVisible(false);
               this.phase = 3;
               GameScreen2.getInstance().tryPlaceTile(2, true);
               return;
            }
            break;
         case 3:
            if (this.elapsed >= 500) {
               this.sprites[1].setVisible(false);
               this.sprites[3].setVisible(false);
               this.phase = 4;
               return;
            }
            break;
         case 4:
            if (this.elapsed >= 1100) {
               this.music.reset();
               this.phase = 0;
            }
         }
      }

   }

   public final void paint(RectPainter painter) {
      if (this.visible) {
         short x = this.getAbsoluteX();
         short y = this.getAbsoluteY();
         short width = this.width;
         short height = this.height;
         // Nothing is drawn unless the scene is visible and meets the painter's clip. centerFrame
         // caps the left end, leftFrame the right end, and rightFrame marks both ends of the
         // board, with lines at the vertical middle joining them.
         if (Rect.intersects(painter.clipX, painter.clipY, painter.clipWidth, painter.clipHeight, x, y, width, height)) {
            short centerWidth = this.centerFrame.width;
            short centerHeight = this.centerFrame.height;
            short centerHalf = (short)(centerWidth >> 1);
            short rightWidth = this.rightFrame.width;
            short rightHeight = this.rightFrame.height;
            short rightHalf = (short)(rightWidth >> 1);
            Rect bounds = this.getBounds();
            short left = (short)bounds.get(0);
            short top = (short)bounds.get(1);
            short boundsHeight = (short)bounds.get(3);
            short right = (short)(bounds.get(0) + bounds.get(2) - 1);
            short boardLeft = (short)this.boardBounds.get(0);
            short boardRight = (short)(boardLeft + this.boardBounds.get(2));
            short lineY = (short)(top + (boundsHeight - 1 >> 1));
            ColorValues lineColor = new ColorValues(123, 150, 173);
            short afterLeft = (short)(left + centerHalf);
            short beforeRight = (short)(right - centerHalf);
            short centerY = (short)(top + (boundsHeight - centerHeight >> 1));
            short rightY = (short)(top + (boundsHeight - rightHeight >> 1));
            short boardFrameX = (short)(boardLeft - rightHalf - 4);
            boolean hasBoard;
            // frame left of the board and the line leading to it
            if (hasBoard = this.boardBounds.get(3) > 0) {
               painter.drawBounded(this.rightFrame, boardFrameX, rightY, (short)0, (short)0, rightWidth, rightHeight);
               painter.paintRect((short)(left + centerWidth), lineY, (short)(boardLeft - 4 - 1), lineY, lineColor);
            }

            painter.drawBounded(this.centerFrame, left, centerY, (short)0, (short)0, centerWidth, centerHeight);
            short sideLeft = (short)this.sideBounds.get(0);
            short lineStart;
            short sideFrameX;
            // the right-hand line starts after the side area, or after the board when there is none
            if (this.sideBounds.isEmpty()) {
               // Without a board, the line starts after the left cap. With left 0 and a cap width
               // of 10, afterLeft is 5 and the line begins at 5 + 5 + 1 = 11, ending at right -
               // 10.
               lineStart = hasBoard ? (short)(boardRight + 3) : afterLeft;
               sideFrameX = (short)(lineStart - rightHalf);
            } else {
               lineStart = (short)(sideLeft + this.sideBounds.get(2) + 3);
               sideFrameX = (short)(lineStart - rightHalf);
            }

            if (hasBoard) {
               painter.drawBounded(this.rightFrame, sideFrameX, rightY, (short)0, (short)0, rightWidth, rightHeight);
            }

            painter.paintRect((short)(lineStart + (hasBoard ? (short)0 : centerHalf) + 1), lineY, (short)(beforeRight - centerHalf), lineY, lineColor);
            painter.drawBounded(this.leftFrame, (short)(right - centerWidth), centerY, (short)0, (short)0, centerWidth, centerHeight);
         }
      }
   }
}
