/*
 * A full-screen MIDP canvas that renders into one shared 240x320 offscreen image and forwards
 * show, hide and key input to the static Game as posted events. paint runs under Game.lock. It
 * sets the clip once from the GameHolder context and, unless selectedIndex1 is set, marks the
 * whole screen as one dirty rectangle. It then merges dirty rectangles and calls the current
 * state's paint once for each rectangle that overlaps the clip, before copying the image to the
 * screen. tick advances a countdown and the menu by elapsed time and flags a repaint.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {   // Main canvas
   public static boolean needsRepaint = true;   // static repaint flag, initially true

   protected static Game game;   // static reference to Game instance

   private short left;    // clip left
   private short top;     // clip top
   private short right;   // clip right
   private short bottom;  // clip bottom
   private boolean initialized;     // init done
   private static Image buffer;     // offscreen buffer image
   private Painter renderer;        // screen painter for rendering
   private int scrollPos;           // time of the previous tick

   public GameCanvas() {
      this.setFullScreenMode(true);
      // The buffer is static, so it is created once and shared by every GameCanvas instance.
      if (buffer == null) {
         buffer = Image.createImage(240, 320);
      }

      // renderer and the painter used in paint are the same GameHolder.instance object, seen once
      // as a Painter and once as a RectPainter.
      this.renderer = (Painter)GameHolder.instance;
   }

   protected final void hideNotify() {
      game.hide();
      game.wasShown = true;
   }

   protected final void showNotify() {
      game.show();
      game.postEvent((short)7);
   }

   public final void sizeChanged(int width, int height) {
   }

   protected final void keyPressed(int keyCode) {
      game.postEventWithArg((short)1, keyCode);
   }

   protected final void keyReleased(int keyCode) {
      game.postEventWithArg((short)2, keyCode);
   }

   public final void paint(Graphics graphics) {
      Graphics graphics2 = buffer.getGraphics();
      synchronized (Game.lock) {
         // The clip bounds are read from the GameHolder context only on the first paint and reused
         // for all later frames.
         if (!this.initialized) {
            Rect rect = GameHolder.getContext();
            this.left = rect.values[0];
            this.top = rect.values[1];
            this.right = rect.values[2];
            this.bottom = rect.values[3];
            this.initialized = true;
         }

         this.renderer.setClip(this.left, this.top, this.right, this.bottom);
         this.renderer.graphics = graphics2;
         RectPainter painter = GameHolder.instance;
         // When selectedIndex1 is false, the dirty list is reset to a single box of
         // config.values[0] by config.values[1] at the origin, so the whole area repaints.
         if (!painter.selectedIndex1) {
            painter.rectCount = 0;
            painter.addBox((short)0, (short)0, (short)painter.config.values[0], (short)painter.config.values[1]);
         }

         // Merge two dirty rectangles when their bounding box adds no more than mergeThreshold pixels
         int[] areas = painter.rectAreas;
         for (int index = 0; index < painter.rectCount - 1; ++index) {
            short ax = painter.rectX[index];
            short ay = painter.rectY[index];
            short aw = painter.rectWidth[index];
            short ah = painter.rectHeight[index];

            for (int candidate = index + 1; candidate < painter.rectCount; ++candidate) {
               short bx = painter.rectX[candidate];
               short by = painter.rectY[candidate];
               short bw = painter.rectWidth[candidate];
               short bh = painter.rectHeight[candidate];

               short minX = MathUtil.min(ax, bx);
               short minY = MathUtil.min(ay, by);
               short mergedWidth = (short)(MathUtil.max((short)(ax + aw), (short)(bx + bw)) - minX);
               short mergedHeight = (short)(MathUtil.max((short)(ay + ah), (short)(by + bh)) - minY);

               int area;
               // Worked example: boxes (0,0,10,10) and (10,0,10,10) have areas 100 each, and their
               // bounding box is 20x10 = 200. That wastes 0 pixels, so they merge whenever
               // maxWaste is 0 or more, and the bounding box replaces entry index.
               if ((area = mergedWidth * mergedHeight) - (painter.rectAreas[index] + painter.rectAreas[candidate]) <= painter.maxWaste) {
                  painter.rectX[index] = minX;
                  painter.rectY[index] = minY;
                  painter.rectWidth[index] = mergedWidth;
                  painter.rectHeight[index] = mergedHeight;
                  areas[index] = area;
                  // Later entries shift down one slot to close the gap, so the list stays
                  // contiguous from 0 to rectCount - 1.
                  for (int j = candidate + 1; j < painter.rectCount; ++j) {
                     painter.rectX[j - 1] = painter.rectX[j];
                     painter.rectY[j - 1] = painter.rectY[j];
                     painter.rectWidth[j - 1] = painter.rectWidth[j];
                     painter.rectHeight[j - 1] = painter.rectHeight[j];
                     areas[j - 1] = areas[j];
                  }
                  // The cached box is reloaded from the merged rectangle, so the remaining
                  // candidates are tested against the grown box.
                  ax = painter.rectX[index];
                  ay = painter.rectY[index];
                  aw = painter.rectWidth[index];
                  ah = painter.rectHeight[index];
                  --painter.rectCount;
                  // After the shift, the next unchecked rectangle sits in the slot just freed, so
                  // candidate steps back to revisit it.
                  --candidate;
               }
            }
         }

         // Paint each dirty rectangle clipped to the saved clip area
         painter.selectedIndex = 0;
         short savedX = painter.clipX;
         short savedY = painter.clipY;
         short savedWidth = painter.clipWidth;
         short savedHeight = painter.clipHeight;

         // Each pass narrows the clip to the intersection of the saved clip and the next dirty
         // rectangle. Example: rectangle (0,0,50,50) against clip (10,10,100,100) gives clipX 10,
         // clipY 10, right edge min(50,110) = 50, so the width is 40 and the height is 40.
         while (true) {
            boolean hasNext;
            if (painter.selectedIndex >= painter.rectCount) {
               hasNext = false;
            } else {
               int current = painter.selectedIndex;
               short x = painter.rectX[current];
               short y = painter.rectY[current];
               short width = painter.rectWidth[current];
               short height = painter.rectHeight[current];
               int rightEdge = x + width;
               int clipRight = painter.clipX + painter.clipWidth;
               int bottomEdge = y + height;
               int clipBottom = painter.clipY + painter.clipHeight;
               if (x > painter.clipX) {
                  painter.clipX = x;
               }

               if (y > painter.clipY) {
                  painter.clipY = y;
               }

               if (rightEdge < clipRight) {
                  clipRight = rightEdge;
               }

               if (bottomEdge < clipBottom) {
                  clipBottom = bottomEdge;
               }

               painter.clipWidth = (short)(clipRight - painter.clipX);
               painter.clipHeight = (short)(clipBottom - painter.clipY);
               painter.selectedIndex++;
               hasNext = true;
            }

            if (!hasNext) {
               break;
            }

            // Only a non-empty intersection is painted. Either way the clip is reset to the saved
            // values, so each rectangle is intersected with the original clip.
            if (painter.clipWidth > 0 && painter.clipHeight > 0) {
               Game.instance.state.paint(painter);
               painter.setClip(savedX, savedY, savedWidth, savedHeight);
               continue;
            }

            painter.setClip(savedX, savedY, savedWidth, savedHeight);
         }

         // Setting selectedIndex to -1 and rectCount to 0 leaves no pending rectangles for the
         // next frame.
         painter.selectedIndex = -1;
         painter.rectCount = 0;
      }

      // needsRepaint stays false unless the game flagged ready. In that case state.repaint runs,
      // needsRepaint is kept true and ready is cleared.
      needsRepaint = false;
      if (game.ready) {
         needsRepaint = true;
         Game.instance.state.repaint();
         game.ready = false;
      }

      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is drawn from the screen's
      // top-left corner.
      graphics.drawImage(buffer, 0, 0, 20);
   }

   protected static void selectScreen(int screen) {
      // selectScreen dispatches only when the target differs from currentLevel, and passes false;
      // forceScreen always dispatches and passes true.
      if (Game.state.currentLevel != screen) {
         Game.state.dispatchKey(screen, false);
      }

   }

   protected static void forceScreen(int screen) {
      Game.state.dispatchKey(screen, true);
   }

   protected final void selectScreenForKey(int keyCode) {
      selectScreen(mapKeyCode(keyCode));
   }

   protected final void forceScreenForKey(int keyCode) {
      forceScreen(mapKeyCode(keyCode));
   }

   public final void tick(int time) {
      GameState state = Game.instance.state;
      // delta is the time elapsed since the previous tick, which is kept in scrollPos.
      int delta = time - this.scrollPos;
      int pending = state.currentLevel;
      int timer = state.moveLimit;
      // While currentLevel is nonzero, moveLimit works as a timer. Integer.MAX_VALUE resets it to
      // -350; otherwise it grows by delta, and once it exceeds 150 it fires event -119 on the
      // board and restarts at 0. Example: from -350 with a delta of 50, it reaches exactly 150
      // after 10 ticks and fires on the 11th.
      if (pending != 0) {
         if (timer == Integer.MAX_VALUE) {
            timer = -350;
         } else if ((timer += delta) > 150) {
            state.board.dispatchEvent(state.board, -119, state.resolveFlag(pending));
            timer = 0;
         }
      }

      // When currentLevel is 0, the timer is written back unchanged.
      state.moveLimit = timer;
      state.menu.update(time, delta);
      this.scrollPos = time;
      needsRepaint = true;
   }

   /**
    * The first matching comparison decides the result; codes not matched here fall through to
    * KeyMapper.mapKey.
    */
   private static int mapKeyCode(int keyCode) {
      if (-9996 == keyCode) {
         return 1;
      } else if (-9997 == keyCode) {
         return 2;
      } else if (-9998 == keyCode) {
         return 3;
      } else if (-9999 == keyCode) {
         return 4;
      } else if (99999 == keyCode) {
         return 22;
      } else if (-8 == keyCode) {
         return 23;
      } else if (42 == keyCode) {
         return 17;
      } else if (35 == keyCode) {
         return 18;
      } else if (-5 == keyCode) {
         return 20;
      } else if (-6 == keyCode) {
         return 26;
      } else if (-7 == keyCode) {
         return 27;
      } else if (99999 == keyCode) {
         return 0;
      } else if (99999 == keyCode) {
         return 0;
      } else if (99999 == keyCode) {
         return 0;
      } else if (99999 == keyCode) {
         return 0;
      } else if (99999 == keyCode) {
         return 0;
      } else {
         return 99999 == keyCode ? 0 : KeyMapper.mapKey(keyCode);
      }
   }
}
