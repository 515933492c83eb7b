/*
 * Widget that draws a frame whose colour comes from three stored components. setCoords copies new
 * values in and repaints only when one of them differs, and load reads the components after the
 * base widget state. Command 8 either sets the components from a layout node's bounds or writes
 * the current ones back into that node.
 */
package app.core;

public final class FrameControl extends Widget {
  private ColorValues coords = new ColorValues();

  public final void paint(RectPainter painter) {
    short x = this.x;
    short y = this.y;
    short w = this.width;
    short h = this.height;

    short r1 = this.coords.components[0];
    short g = this.coords.components[1];
    short b = this.coords.components[2];

    painter.drawFrame(x, y, w, h, true, r1, g, b);
  }

  public final void setCoords(ColorValues components) {
    ColorValues v = components;
    ColorValues cv = this.coords;
    boolean unchanged = cv.components[0] == v.components[0]
        && cv.components[1] == v.components[1]
        && cv.components[2] == v.components[2];
    if (!unchanged) {
      cv.components[0] = v.components[0];
      cv.components[1] = v.components[1];
      cv.components[2] = v.components[2];
      this.repaint();
    }
  }

  public final void load(ObjectReader reader) {
    super.load(reader);
    this.coords.read(reader);
  }

  public final void handleCommand(int command, boolean matched, LayoutNode node) {
    switch (command) {
      case 8: {
        if (matched) {
          int[] bounds = node.bounds;
          ColorValues coords = new ColorValues();
          // With hiddenFlag set, entries 4 to 6 are added to entries 0 to 2, and each sum keeps
          // only its low 8 bits; for example, 200 + 100 = 300 becomes 44.
          if (node.hiddenFlag != 0) {
            coords.setRed((byte) (bounds[0] + bounds[4]) & 0xff);
            coords.setGreen((byte) (bounds[1] + bounds[5]) & 0xff);
            coords.setBlue((byte) (bounds[2] + bounds[6]) & 0xff);
          } else {
            coords.setRed((byte) bounds[0] & 0xff);
            coords.setGreen((byte) bounds[1] & 0xff);
            coords.setBlue((byte) bounds[2] & 0xff);
          }
          this.setCoords(coords);
          return;
        }
        // When the command is not matched, the current components go into bounds[4..6], the same
        // slots that are added in above.
        int[] bounds = node.bounds;
        bounds[4] = this.coords.components[0];
        bounds[5] = this.coords.components[1];
        bounds[6] = this.coords.components[2];
        return;
      }
      default:
        super.handleCommand(command, matched, node);
        return;
    }
  }
}
