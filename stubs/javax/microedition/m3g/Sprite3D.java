// Stand-in for this class of JSR 184 (M3G), which MicroEmulator 2.0.4 lacks: it holds only the
// members app.graphics.SceneRenderer calls, and Graphics3D.render fills the viewport with the
// colour of the world's sprites.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    final Image2D image;
    final Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.image = image;
        this.appearance = appearance;
    }

    /**
     * Ignored here; M3G scales the node.
     */
    public void setScale(float x, float y, float z) {
    }
}
