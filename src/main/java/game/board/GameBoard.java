/*
 * Renders a 20-row by 10-cell playfield as a container of row panels, each bound to one of the
 * board's cell rows 20 to 39. In extended mode it also loads line-clear and round-end animation
 * elements from screen 17 of the game. performAction starts a clear animation and sets phase 1,
 * and startCountdown starts a round reset and sets phase 2. applyPhase then dispatches on the
 * phase to settle, resetRound or finishRound, which detach the animation frames, return rows to
 * the board and clear the Board's locked flag. tick alternates a 300-unit running window with a
 * cell refresh, and onUpdate tears everything down.
 */
package game.board;

import app.engine.AnimatedFrame;
import app.engine.AnimatedSprite;
import app.engine.Container;
import app.engine.Drawable;
import app.engine.FrameElement;
import app.engine.FrameRenderer;
import app.engine.IntervalSet;
import app.engine.LayoutBox;
import app.engine.MainCanvas;
import app.engine.ObjectDecoder;
import app.engine.ObjectList;
import app.engine.PiecewiseCurve;
import app.engine.Sequencer;
import app.engine.ShortPair;
import app.engine.Widget;

public final class GameBoard extends Container {
   /**
    * Indexed by visible row, 0 at the top; each panel holds one board row and its ten cell
    * widgets.
    */
   public MenuPanel2[] columns = new MenuPanel2[20];
   public Board state;
   public int tickCount;
   public boolean extended;
   /**
    * Pixel size of one cell, used as the row height and the cell width.
    */
   private int cellSize;
   private boolean running;
   /**
    * Sum of tick deltas since the current running window began; reaching 300 ends the window.
    */
   private int elapsed;
   public boolean busy;
   public int dropTime;
   public boolean pendingReset;
   private CellGroup leftChain;
   public Sequencer leftSlot;
   private AnimatedFrame[] leftButtons = new AnimatedFrame[3];
   private AnimatedFrame[] leftPresses = new AnimatedFrame[2];
   private Container leftIndicator;
   public Sequencer lowerSlot;
   private AnimatedFrame[] actionButtons = new AnimatedFrame[4];
   private AnimatedFrame[] moveButtons = new AnimatedFrame[2];
   private CellGroup middleChain;
   private Container middleIndicator;
   public Sequencer middleSlot;
   private AnimatedFrame[] middlePresses = new AnimatedFrame[3];
   private CellGroup lowerChain;
   public IntervalSet rightCounter;
   private Sequencer endSlot;
   private AnimatedFrame[] lowerPresses = new AnimatedFrame[4];
   public Sequencer spawnSlot;
   private AnimatedFrame[] spawnPresses = new AnimatedFrame[4];
   /**
    * 0 means no animation, 1 is set by performAction and 2 by startCountdown; applyPhase handles
    * 1, 2 and 3 and every handler resets it to 0.
    */
   public int phase;
   private Container[] laneBuffers = new Container[2];
   public IntervalSet scoreBoard;
   /**
    * Latest end time (start plus 200) of the rows queued on scoreBoard; settle resets it to 0.
    */
   public int topY;
   private AnimatedFrame[] rowSlots = new AnimatedFrame[2];
   private Container finishIndicator;
   public Sequencer resetSlot;
   public Piece cursor;
   private AnimatedFrame[] dropButtons = new AnimatedFrame[4];
   public Sequencer stopSlot;
   public Drawable[] sprites = new Drawable[7];
   public FrameElement[] keys = new FrameElement[4];
   public AnimatedFrame[] keyPresses = new AnimatedFrame[4];
   public Sequencer cancelSlot;
   public boolean highLevel;
   /**
    * Count of cells already filled by action 101, taken row-major from the bottom row upward.
    */
   private int pendingRows;

   public GameBoard(Board board, ObjectDecoder decoder) {
      this(board, decoder, false);
   }

   /**
    * With extended false only the row panels are built. With it true a 6-pixel margin surrounds
    * the grid and every animation element is loaded, so any method that touches them needs
    * extended mode. Example: a cellSize of 16 gives 160 by 320, or 172 by 332 when extended.
    */
   public GameBoard(Board board, ObjectDecoder decoder, boolean extended) {
      this.state = board;
      this.tickCount = 0;
      this.extended = extended;
      this.phase = 0;
      this.cellSize = decoder.getInt(0);
      int margin = extended ? 6 : 0;

      for(int row = 0; row < 20; ++row) {
         // Visible row r shows board row r + 20, so board rows 0 to 19 are never drawn.
         this.columns[row] = new MenuPanel2(board.cells[row + 20], decoder);
         this.columns[row].setParent(this);
         this.columns[row].setPosition((short)margin, (short)(margin + row * this.cellSize));
      }

      int border = 0;
      if (extended) {
         border = 12;
      }

      this.setSize((short)(this.cellSize * 10 + border), (short)(this.cellSize * 20 + border));
      if (extended) {
         ObjectDecoder screen = TetrisGame.getInstance().getScreen((byte)17, false);
         Container target = (Container)screen.getValue(214);
         this.leftChain = new CellGroup(2);
         this.leftChain.setTarget(target);
         // Three extra cell heights leave room for the cells that performAction case 1 appends to
         // the chain.
         this.leftChain.setSize(target.width, (short)(target.height + this.cellSize * 3));
         this.leftSlot = TetrisGame.createElement(screen, 215);

         for(int index = 0; index < 3; ++index) {
            this.leftButtons[index] = (AnimatedFrame)screen.getValue(index + 216);
         }

         for(int index = 0; index < 2; ++index) {
            this.leftPresses[index] = (AnimatedFrame)screen.getValue(index + 219);
         }

         this.leftIndicator = (Container)screen.getValue(221);
         this.leftIndicator.updateVisible(false);
         this.lowerSlot = TetrisGame.createElement(screen, 222);

         for(int index = 0; index < 4; ++index) {
            this.actionButtons[index] = (AnimatedFrame)screen.getValue(index + 223);
         }

         for(int index = 0; index < 2; ++index) {
            this.moveButtons[index] = (AnimatedFrame)screen.getValue(index + 227);
         }

         target = (Container)screen.getValue(229);
         this.middleChain = new CellGroup(3);
         this.middleChain.setTarget(target);
         // Two extra cell heights, since the shift doubles cellSize.
         this.middleChain.setSize(target.width, (short)(target.height + (this.cellSize << 1)));
         this.middleChain.updateVisible(false);
         this.middleIndicator = (Container)screen.getValue(234);
         this.middleIndicator.updateVisible(false);
         this.middleSlot = TetrisGame.createElement(screen, 230);

         for(int index = 0; index < 3; ++index) {
            // The middle chain gets three fixed cells one row apart here, while the left chain's
            // cells are added per clear.
            this.middleChain.addCell(new ShortPair((short)0, (short)(index * this.cellSize)));
            this.middlePresses[index] = (AnimatedFrame)screen.getValue(index + 231);
         }

         target = (Container)screen.getValue(235);
         this.lowerChain = new CellGroup(4);
         this.lowerChain.setTarget(target);
         this.lowerChain.setSize(target.width, (short)(target.height + this.cellSize * 3));
         this.lowerChain.updateVisible(false);
         this.rightCounter = (IntervalSet)TetrisGame.createElement(screen, 236);
         this.endSlot = TetrisGame.createElement(screen, 237);
         this.spawnSlot = TetrisGame.createElement(screen, 242);

         for(int index = 0; index < 4; ++index) {
            this.lowerChain.addCell(new ShortPair((short)0, (short)(index * this.cellSize)));
            this.lowerPresses[index] = (AnimatedFrame)screen.getValue(index + 238);
            this.spawnPresses[index] = (AnimatedFrame)screen.getValue(index + 243);
         }

         // Two-entry interval set on the canvas timeline; queueRow fills its entries and onUpdate
         // removes it again.
         this.scoreBoard = new IntervalSet(2);
         MainCanvas.gameController.canvasState.timeline.addChild(this.scoreBoard);
         this.scoreBoard.reset();

         for(int index = 0; index < 2; ++index) {
            // Each lane buffer is a child of this board, and buildLane moves a run of rows into it
            // so they animate as one block.
            this.laneBuffers[index] = new Container(this);
            this.rowSlots[index] = new AnimatedFrame();
            this.rowSlots[index].attach(this.laneBuffers[index], 1);
            this.rowSlots[index].setMirrored(false);
         }

         this.resetSlot = TetrisGame.createElement(screen, 251);
         this.finishIndicator = (Container)screen.getValue(252);
         this.finishIndicator.updateVisible(false);

         for(int index = 0; index < 4; ++index) {
            this.dropButtons[index] = (AnimatedFrame)screen.getValue(index + 258);
         }

         this.stopSlot = TetrisGame.createElement(screen, 262);

         for(int index = 0; index < 4; ++index) {
            this.keys[index] = (FrameElement)screen.getValue(index + 170);
            // Keys are parented to the board here, and onUpdate detaches them again.
            this.keys[index].setParent(this);
            this.keyPresses[index] = (AnimatedFrame)screen.getValue(index + 174);
         }

         for(int index = 0; index < 7; ++index) {
            this.sprites[index] = (Drawable)screen.getValue(index + 178);
         }

         this.cancelSlot = TetrisGame.createElement(screen, 169);
      }

      super.clip = true;
      this.refreshCells();
   }

   public final void onUpdate() {
      if (this.extended) {
         // Completing any running phase first detaches its frames and unlocks the Board before the
         // timeline elements and chains are dropped.
         this.applyPhase();
         this.state.locked = false;
         MainCanvas.gameController.canvasState.timeline.removeChild(this.resetSlot);

         for(int index = 0; index < 2; ++index) {
            this.rowSlots[index] = null;
         }

         MainCanvas.gameController.canvasState.timeline.removeChild(this.scoreBoard);
         this.scoreBoard = null;
         this.leftChain.setTarget(null);
         this.leftChain = null;
         MainCanvas.gameController.canvasState.timeline.removeChild(this.leftSlot);
         MainCanvas.gameController.canvasState.timeline.removeChild(this.lowerSlot);
         this.middleChain.setTarget(null);
         this.middleChain = null;
         MainCanvas.gameController.canvasState.timeline.removeChild(this.middleSlot);
         this.lowerChain.setTarget(null);
         this.lowerChain = null;
         MainCanvas.gameController.canvasState.timeline.removeChild(this.spawnSlot);
         MainCanvas.gameController.canvasState.timeline.removeChild(this.rightCounter);
         MainCanvas.gameController.canvasState.timeline.removeChild(this.endSlot);
         MainCanvas.gameController.canvasState.timeline.removeChild(this.stopSlot);
         MainCanvas.gameController.canvasState.timeline.removeChild(this.cancelSlot);

         for(int index = 0; index < 4; ++index) {
            this.keys[index].setParent((Container)null);
         }
      }

      // Runs in both modes: each row panel is detached, updated and released.
      for(int row = 0; row < 20; ++row) {
         this.columns[row].setParent((Container)null);
         this.columns[row].onUpdate();
         this.columns[row] = null;
      }

      super.onUpdate();
   }

   /**
    * Action 101 with restore false saves pendingRows into the box. With restore true it fills
    * cells up to the box's left value, so replaying the action rebuilds the filled cells.
    */
   public final void onAction(int action, boolean restore, LayoutBox box) {
      if (action == 101) {
         if (!restore) {
            box.bounds[4] = this.pendingRows;
            return;
         }

         int target = box.getLeft();
         // If the saved count is past the target, it is pulled back so that the inclusive loop
         // below still fills the target cell once.
         if (this.pendingRows > target) {
            this.pendingRows = target;
         }

         while(this.pendingRows <= target) {
            // Cells fill from the bottom row, left to right. Example: pendingRows 23 gives row 19
            // - 2 = 17 and cell 3, and the loop ends with pendingRows at target + 1.
            int row = 19 - this.pendingRows / 10;
            int cell = this.pendingRows % 10;
            this.columns[row].setButton(cell, (byte)7);
            this.columns[row].updateVisible(true);
            ++this.pendingRows;
         }
      } else {
         super.onAction(action, restore, box);
      }
   }

   /**
    * Returns true while a tick window is running, busy is set, or a phase is pending; applyPhase
    * clears the first two.
    */
   public final boolean isIdle() {
      return this.running || this.busy || this.phase != 0;
   }

   public final void startCountdown() {
      ObjectDecoder screen = TetrisGame.getInstance().getScreen((byte)17, false);
      // Rows 0 to split-1 go into lane 0. Rows split to 19 go into lane 1 only when at least one
      // line was cleared. Example: 4 lines gives a split of 16, so lane 0 holds rows 0 to 15 and
      // lane 1 holds rows 16 to 19.
      this.phase = 2;
      this.finishIndicator.updateVisible(true);
      this.finishIndicator.reorderInParent();
      int lines = this.state.linesCleared;
      int split = 20 - lines;
      this.buildLane(0, split - 1, 0);
      if (split <= 19) {
         this.buildLane(split, 19, 1);
      }
      int[] offset = new int[]{0, split * this.cellSize};
      // Segment 1 of curve 253, at time 111, is offset by the height of lane 0, split * cellSize.
      PiecewiseCurve.cast(screen.getValue(253)).writeSegment(1, (short)111, offset);
      PiecewiseCurve curve = PiecewiseCurve.cast(screen.getValue(254));
      // Factors are scaled by 65536, so 65536 is a factor of one. Example: 4 lines and cellSize 16
      // give 64 pixels for 65536, -6554 * 64 / 65536 = -6 (truncated) and 3277 * 64 / 65536 = 3.
      int[] times = new int[]{0, 50, 111, 166, 250, 333};
      int[] factors = new int[]{65536, 65536, -6554, 3277, -3277, 0};

      int segment;
      int[] point;
      for(segment = 0; segment < 6; ++segment) {
         point = new int[]{0, factors[segment] * lines * this.cellSize / 65536};
         curve.writeSegment(segment, (short)times[segment], point);
      }

      // Curve 256 holds the cleared height until time 50, then returns to 0 at time 166.
      curve = PiecewiseCurve.cast(screen.getValue(256));
      times = new int[]{0, 50, 166};
      factors = new int[]{65536, 65536, 0};

      for(segment = 0; segment < 3; ++segment) {
         point = new int[]{0, factors[segment] * lines * this.cellSize / 65536};
         curve.writeSegment(segment, (short)times[segment], point);
      }

      AnimatedFrame frame = (AnimatedFrame)screen.getValue(255);
      frame.attach(this.laneBuffers[0], 1);
      frame = (AnimatedFrame)screen.getValue(257);
      frame.attach(this.laneBuffers[1], 1);
      TetrisGame.resetLabelStyle(this.resetSlot);
   }

   /**
    * Whatever the phase, the running window and busy flag are cleared afterward, so isIdle reports
    * false once no phase remains.
    */
   public final void applyPhase() {
      if (this.phase == 1) {
         this.settle();
      } else if (this.phase == 2) {
         this.resetRound();
      } else if (this.phase == 3) {
         this.finishRound();
      }

      this.running = false;
      this.busy = false;
   }

   /**
    * A panel whose grid has no set cell is hidden as a whole. Otherwise each set cell takes its
    * drawer from the kind and its rotation from the level, and unset cells are hidden.
    */
   public final void refreshCells() {
      for(int row = 0; row < 20; ++row) {
         MenuPanel2 panel;
         if ((panel = this.columns[row]).grid.hasAny()) {
            panel.updateVisible(true);

            for(int cell = 0; cell < 10; ++cell) {
               if (panel.grid.isSet(cell)) {
                  panel.buttons[cell].selectDrawer(panel.grid.kinds[cell]);
                  panel.buttons[cell].rotation = panel.grid.levels[cell];
                  panel.buttons[cell].updateVisible(true);
               } else {
                  panel.buttons[cell].updateVisible(false);
               }
            }
         } else {
            panel.updateVisible(false);
         }

         panel.repaintArea();
      }

      this.repaintArea();
   }

   /**
    * The first call after a window ends starts a new one and refreshes the cells. While the window
    * runs, the Board is locked as soon as rows or cleared lines are pending. Example: deltas of
    * 100 end the window on the third running tick, and the next call refreshes again.
    */
   public final void tick(int delta) {
      if (this.running) {
         if (!this.state.locked && (this.hasPendingRows() || this.hasBonus())) {
            this.state.locked = true;
         }

         this.elapsed += delta;
         if (this.elapsed >= 300) {
            this.running = false;
         }

      } else {
         this.running = true;
         this.elapsed = 0;
         this.refreshCells();
      }
   }

   public final boolean hasPendingRows() {
      // Counts set bits in the low 16 bits of the board's row mask.
      if (Board.countBits(this.state.rowMask, 16) > 0) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasBonus() {
      if (this.state.linesCleared > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * cursor must be set before this runs, because placeCursor reads its cells when returning them
    * to their panels.
    */
   public final void finishRound() {
      this.phase = 0;
      TetrisGame.resetLabelDefault(this.stopSlot);
      this.placeCursor(false, this.cursor);
      this.cursor = null;
      this.cancelSlot.reset();

      for(int index = 0; index < 4; ++index) {
         this.keys[index].updateVisible(false);
      }

      this.state.locked = false;
   }

   /**
    * For each of the piece's four cells, the board cell one row below is moved only if it is
    * filled and visible (board row 20 to 39). Lifting moves the widget to the board, adding the
    * panel's offset to convert its position; lowering reverses this. Example: piece row 25 with
    * cell y 2 checks board row 28, visible row 8.
    */
   public final void placeCursor(boolean lift, Piece piece) {
      for(int cellIndex = 0; cellIndex < 4; ++cellIndex) {
         int column = piece.column + piece.getCellX(cellIndex);
         int row;
         int boardRow;
         if ((row = piece.row + piece.getCellY(cellIndex)) + 1 < 40 && this.state.isFilled(column, row + 1) && (boardRow = row + 1 - 20) >= 0) {
            Widget cell = this.columns[boardRow].buttons[column];
            if (lift) {
               cell.setParent(this);
               cell.setPosition((short)(cell.posX + this.columns[boardRow].posX), (short)(cell.posY + this.columns[boardRow].posY));
            } else {
               cell.setParent(this.columns[boardRow]);
               cell.setPosition((short)(cell.posX - this.columns[boardRow].posX), (short)(cell.posY - this.columns[boardRow].posY));
            }

            LayoutBox dropButton = this.dropButtons[cellIndex];
            dropButton.attach(lift ? this.columns[boardRow].buttons[column] : null, dropButton.index);
         }
      }

   }

   // lines is both the kind of clear and the number of cleared rows
   public final void performAction(int lines, int row, int altRow) {
      // Pixel top of the visible row; pieceRow below converts the board's piece row to the same
      // visible numbering.
      int y = row * this.cellSize;
      int offset = 0;
      int pressStart = 0;
      short pieceX = this.state.pieceX;
      short pieceRow = (short)(this.state.pieceY - 20);
      this.phase = 1;
      switch(lines) {
      case 1: {
         if (this.leftSlot.isFinished()) {
            this.leftChain.reorderInParent();
            this.leftChain.setPosition(this.leftChain.posX, (short)y);
         } else {
            // The left animation is still running, so new cells are placed by their distance from
            // the chain's current top. Example: chain at 64, row 6 with cellSize 16 gives (96 -
            // 64) / 16 = 2; presses then start at index 1.
            offset = (y - this.leftChain.posY) / this.cellSize;
            pressStart = 1;
         }

         if (this.state.hasPiece()) {
            // A piece on the cleared row marks the three cells centred on pieceX; otherwise only
            // the cell at pieceX is marked.
            if (pieceRow == row) {
               for(int index = 0; index < 3; ++index) {
                  Widget cell = ((Container)this.leftChain.target).getChild(pieceX + index - 1);
                  this.leftButtons[index].attach(cell, 7);
               }
            } else {
               Widget cell = ((Container)this.leftChain.target).getChild(pieceX);
               this.leftButtons[0].attach(cell, 7);
            }
         }

         this.applyStyle((Container)this.leftChain.target);
         this.pressKeys(this.leftPresses, pressStart, row, lines, 5);

         for(int index = 0; index < lines; ++index) {
            this.leftChain.addCell(new ShortPair((short)0, (short)((index + offset) * this.cellSize)));
         }

         TetrisGame.resetLabelStyle(this.leftSlot);
         return;
      }
      case 2: {
         this.leftIndicator.reorderInParent();
         this.leftIndicator.setPosition(this.leftIndicator.posX, (short)y);
         this.leftIndicator.updateVisible(true);
         if (this.state.hasPiece()) {
            for(int index = 0; index < 3; ++index) {
               Widget cell = this.leftIndicator.getChild(pieceX + index - 1);
               this.actionButtons[index].attach(cell, 7);
            }

            Widget cell = this.leftIndicator.getChild(pieceX + 10);
            this.actionButtons[3].attach(cell, 7);
         }

         this.applyStyle(this.leftIndicator);
         this.pressKeys(this.moveButtons, 0, row, lines, 5);
         TetrisGame.resetLabelStyle(this.lowerSlot);
         return;
      }
      case 3: {
         this.middleChain.reorderInParent();
         this.middleChain.setPosition(this.middleChain.posX, (short)y);
         this.middleChain.updateVisible(true);
         this.middleIndicator.updateVisible(true);
         this.middleIndicator.setPosition(this.middleIndicator.posX, (short)y);
         this.applyStyle((Container)this.middleChain.target);
         this.pressKeys(this.middlePresses, 0, row, lines, 5);
         TetrisGame.resetLabelStyle(this.middleSlot);
         return;
      }
      case 4: {
         // With altRow set, every visible cell in the rows starting at altRow - 20 is recoloured
         // to kind 7 instead of playing the lower chain.
         if (altRow != -1) {
            int start = altRow - 20;

            for(int index = 0; index < lines; ++index) {
               MenuPanel2 panel = this.columns[start + index];

               for(int cell = 0; cell < 10; ++cell) {
                  if (panel.buttons[cell].visible) {
                     panel.setButton(cell, (byte)7);
                  }
               }
            }

            this.pressKeys(this.spawnPresses, 0, start, lines, 5);
            TetrisGame.resetLabelStyle(this.spawnSlot);
            return;
         }

         this.lowerChain.reorderInParent();
         this.lowerChain.setPosition(this.lowerChain.posX, (short)y);
         this.lowerChain.updateVisible(true);
         this.applyStyle((Container)this.lowerChain.target);
         // Mode 102 is used here. settle's releaseKeys passes it for the lower and spawn presses
         // too, though a press detached from its parent ignores its mode.
         this.pressKeys(this.lowerPresses, 0, row, lines, 102);
         TetrisGame.resetLabelStyle(this.rightCounter);
         TetrisGame.resetLabelStyle(this.endSlot);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Each animation that has not finished is stopped and its frames detached. The release counts
    * match how many frames each clear kind can attach: two for each left set, three middle, four
    * lower and spawn.
    */
   public final void settle() {
      this.finalizeMoves();
      if (!this.leftSlot.isFinished()) {
         this.leftChain.count = 0;
         TetrisGame.resetLabelDefault(this.leftSlot);

         for(int index = 0; index < 3; ++index) {
            this.leftButtons[index].attach(null, 7);
         }

         releaseKeys(this.leftPresses, 2, 5);
      }

      if (!this.lowerSlot.isFinished()) {
         this.leftIndicator.updateVisible(false);
         TetrisGame.resetLabelDefault(this.lowerSlot);

         for(int index = 0; index < 4; ++index) {
            this.actionButtons[index].attach(null, 7);
         }

         releaseKeys(this.moveButtons, 2, 5);
      }

      if (!this.middleSlot.isFinished()) {
         this.middleChain.updateVisible(false);
         this.middleIndicator.updateVisible(false);
         TetrisGame.resetLabel(this.middleSlot, -1);
         releaseKeys(this.middlePresses, 3, 5);
      }

      if (!this.rightCounter.isFinished()) {
         this.lowerChain.updateVisible(false);
         this.rightCounter.reset();
         releaseKeys(this.lowerPresses, 4, 102);
      }

      if (!this.spawnSlot.isFinished()) {
         this.lowerChain.updateVisible(false);
         TetrisGame.resetLabelDefault(this.spawnSlot);
         releaseKeys(this.spawnPresses, 4, 102);
      }

      // Any lane still on the score board is removed and its rows are moved back onto the board,
      // and topY is cleared when the board is reset.
      if (!this.scoreBoard.isFinished()) {
         for(int lane = 0; lane < 2; ++lane) {
            if (this.scoreBoard.containsChild(this.rowSlots[lane])) {
               if (!this.scoreBoard.isFinished()) {
                  TetrisGame.resetLabelDefault(this.scoreBoard);
                  this.topY = 0;
               }

               this.scoreBoard.removeChild(this.rowSlots[lane]);
               this.shiftLane(lane);
            }
         }
      }

      // Only after every animation is stopped are the cells redrawn from the board and the Board
      // unlocked.
      this.phase = 0;
      this.refreshCells();
      this.state.locked = false;
   }

   /**
    * Only in phase 1, each chain whose animation is still running is repainted before settle hides
    * it.
    */
   public final void finalizeMoves() {
      if (this.phase == 1) {
         if (!this.leftSlot.isFinished()) {
            this.leftChain.repaintArea();
         }

         if (!this.middleSlot.isFinished()) {
            this.middleChain.repaintArea();
         }

         if (!this.rightCounter.isFinished()) {
            this.lowerChain.repaintArea();
         }
      }

   }

   /**
    * Does nothing when the row range is empty. curveIndex counts from 1, so curveIndex 1 reads
    * curve 247.
    */
   public final void queueRow(int firstRow, int lastRow, int lane, int curveIndex, int startTime) {
      if (lastRow >= firstRow) {
         ObjectDecoder screen = TetrisGame.getInstance().getScreen((byte)17, false);
         this.buildLane(firstRow, lastRow, lane);
         PiecewiseCurve curve = PiecewiseCurve.cast(screen.getValue(curveIndex + 247 - 1));
         this.rowSlots[lane].effect = curve;
         this.rowSlots[lane].setMirrored(true);
         this.rowSlots[lane].setMirrored(false);
         IntervalSet board = this.scoreBoard;
         AnimatedFrame slot = this.rowSlots[lane];
         ObjectList entries = board.children;

         // first free entry of the score board
         int index = 0;
         // Scans for the first null entry; if none is free, the index lands on the list's end.
         while(index < entries.items.size() && entries.get(index) != null) {
            ++index;
         }

         entries.setAt(slot, index);
         // Entry i stores its pair at ranges[2i] and ranges[2i+1]: a start of startTime - 640 and
         // a second value of 840. Example: startTime 700 gives 60.
         board.ranges[index << 1] = (short)(startTime - 640);
         board.ranges[(index << 1) + 1] = 840;
         TetrisGame.resetLabelStyle(this.scoreBoard);
         int endTime;
         if ((endTime = startTime + 200) > this.topY) {
            this.topY = endTime;
         }

      }
   }

   private void buildLane(int firstRow, int lastRow, int lane) {
      // Rows must still be children of the board, because their posY is read in board coordinates.
      // The buffer takes the first row's position and width, and its height covers the inclusive
      // range; example: rows 16 to 19 with cellSize 16 give 64.
      this.laneBuffers[lane].setBounds(this.columns[firstRow].posX, this.columns[firstRow].posY, this.columns[firstRow].width, (short)(this.cellSize * (lastRow - firstRow + 1)));

      for(int row = firstRow; row <= lastRow; ++row) {
         this.columns[row].setParent(this.laneBuffers[lane]);
         // Row positions become relative to the buffer, so the first row sits at y 0 and the next
         // at cellSize.
         this.columns[row].setPosition((short)0, (short)(this.columns[row].posY - this.laneBuffers[lane].posY));
      }

   }

   private void shiftLane(int lane) {
      // The count is taken once, and child 0 is moved each time, since moving a child to the board
      // takes it out of the buffer.
      short count = this.laneBuffers[lane].countChildren();

      for(int index = 0; index < count; ++index) {
         Widget child = this.laneBuffers[lane].getChild(0);
         child.setParent(this);
         // Adds the buffer's offset back so each row keeps its place in board coordinates.
         child.setPosition(this.laneBuffers[lane].posX, (short)(this.laneBuffers[lane].posY + child.posY));
      }

   }

   /**
    * Ends the countdown by hiding the finish indicator, moving both lanes' rows back onto the
    * board and unlocking the Board.
    */
   public final void resetRound() {
      this.phase = 0;
      this.finishIndicator.updateVisible(false);
      TetrisGame.resetLabel(this.resetSlot, 333);
      this.shiftLane(0);
      this.shiftLane(1);
      this.state.locked = false;
   }

   /**
    * Attaches frames from firstFrame onward to count consecutive rows starting at firstRow; the
    * array must hold firstFrame + count frames.
    */
   private void pressKeys(AnimatedFrame[] frames, int firstFrame, int firstRow, int count, int mode) {
      for(int index = 0; index < count; ++index) {
         frames[index + firstFrame].attach(this.columns[firstRow + index], mode);
      }

   }

   /**
    * Detaches the first count frames, passing the same mode that was used to attach them.
    */
   private static void releaseKeys(AnimatedFrame[] frames, int count, int mode) {
      for(int index = 0; index < count; ++index) {
         frames[index].attach(null, mode);
      }

   }

   /**
    * Renderer 213 is used when the board is dirty, else 212; children are walked through their
    * cachedNode links until null, and each must be an AnimatedSprite.
    */
   private void applyStyle(Container container) {
      ObjectDecoder screen = TetrisGame.getInstance().getScreen((byte)17, false);
      FrameRenderer renderer;
      if (this.state.dirty) {
         renderer = (FrameRenderer)screen.getValue(213);
      } else {
         renderer = (FrameRenderer)screen.getValue(212);
      }

      for(Widget child = container.getChild(0); child != null; child = child.cachedNode) {
         ((AnimatedSprite)child).setFrames(renderer);
      }

   }
}
