/*
 * Covers a viewport with one colour using M3G. A World holds a parallel camera and a single sprite
 * scaled up from a 1x1 RGBA image. Depth test, depth write and background clearing are all off, so
 * earlier 2D drawing on the target is kept and blended under the sprite. setBackgroundColor
 * rewrites the single texel and setBlending changes how it combines; render binds the Graphics,
 * sets the viewport, draws the world and releases the target.
 */
package app.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

public final class SceneRenderer {
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private World scene;
    private Image2D backdrop;
    private CompositingMode compositing;
    private final byte[] colorBytes;

    public SceneRenderer() {
        // The viewport is 1x1 at the origin until setViewport is called.
        this.viewportWidth = 1;
        this.viewportHeight = 1;
        // Holds one RGBA texel, reused on each colour change.
        this.colorBytes = new byte[4];
        final Appearance appearance = new Appearance();
        this.compositing = new CompositingMode();
        this.compositing.setDepthTestEnable(false);
        this.compositing.setDepthWriteEnable(false);
        appearance.setCompositingMode(this.compositing);
        // Format 100 is Image2D.RGBA, so each pixel takes the four bytes in colorBytes order.
        this.backdrop = new Image2D(100, 1, 1);
        final Sprite3D sprite3D = new Sprite3D(true, this.backdrop, appearance);
        // A scale of 100 makes the sprite far larger than the parallel view volume, so it fills
        // the whole viewport.
        sprite3D.setScale(100.0f, 100.0f, 1.0f);
        this.scene = new World();
        final Camera camera = new Camera();
        this.scene.addChild(camera);
        this.scene.setActiveCamera(camera);
        final Background background;
        (background = new Background()).setColorClearEnable(false);
        background.setDepthClearEnable(false);
        this.scene.setBackground(background);
        this.scene.addChild(sprite3D);
        // A parallel view 90 units high with aspect 1, and near and far at -1 and 1.
        camera.setParallel(90.0f, 1.0f, -1.0f, 1.0f);
    }

    public final void setBackgroundColor(final int n) {
        this.colorBytes[0] = (byte)(n >> 16 & 0xFF);
        this.colorBytes[1] = (byte)(n >> 8 & 0xFF);
        this.colorBytes[2] = (byte)(n & 0xFF);
        // The colour is ARGB, so alpha comes from the top byte and is written last.
        this.colorBytes[3] = (byte)(n >> 24);
        this.backdrop.set(0, 0, 1, 1, this.colorBytes);
    }

    public final void setBlending(final int blending) {
        this.compositing.setBlending(blending);
    }

    public final void setViewport(final int viewportX, final int viewportY, final int viewportWidth, final int viewportHeight) {
        this.viewportX = viewportX;
        this.viewportY = viewportY;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public final void render(final Graphics graphics) {
        final Graphics3D instance;
        (instance = Graphics3D.getInstance()).bindTarget(graphics);
        instance.setViewport(this.viewportX, this.viewportY, this.viewportWidth, this.viewportHeight);
        instance.render(this.scene);
        instance.releaseTarget();
    }
}
