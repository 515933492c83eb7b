// Stand-in for this class of JSR 184 (M3G), which MicroEmulator 2.0.4 lacks: it holds only the
// members app.graphics.SceneRenderer calls, and Graphics3D.render fills the viewport with the
// colour of the world's sprites.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;
    private int x;
    private int y;
    private int width;
    private int height;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        // Only a Graphics target works. M3G also binds an Image2D, which fails this cast.
        this.target = (Graphics) target;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Each sprite covers the viewport with its image's first pixel. lcdui cannot read the screen
     * back, so MODULATE is drawn as black as strong as the darkening it gives a grey, and the
     * other modes as the colour at its alpha (REPLACE opaque).
     */
    public void render(World world) {
        // No camera, background, depth or scale is applied.
        for (int i = 0; i < world.children.size(); i++) {
            if (!(world.children.elementAt(i) instanceof Sprite3D)) {
                continue;
            }
            Sprite3D sprite = (Sprite3D) world.children.elementAt(i);
            byte[] p = sprite.image.pixels;
            int rgb = (p[0] & 0xFF) << 16 | (p[1] & 0xFF) << 8 | p[2] & 0xFF;
            int alpha = p[3] & 0xFF;
            int blending = sprite.appearance.compositing.blending;
            if (blending == 66 || blending == 67) {
                int level = ((p[0] & 0xFF) + (p[1] & 0xFF) + (p[2] & 0xFF)) / 3 * (blending - 65);
                rgb = 0;
                alpha = Math.max(0, 255 - level);
            } else if (blending == 68) {
                alpha = 255;
            }
            int[] line = new int[this.width];
            for (int j = 0; j < line.length; j++) {
                line[j] = alpha << 24 | rgb;
            }
            Image row = Image.createRGBImage(line, this.width, 1, true);
            for (int j = 0; j < this.height; j++) {
                this.target.drawImage(row, this.x, this.y + j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void releaseTarget() {
        this.target = null;
    }
}
