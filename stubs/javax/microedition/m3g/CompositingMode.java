// Stand-in for this class of JSR 184 (M3G), which MicroEmulator 2.0.4 lacks: it holds only the
// members app.graphics.SceneRenderer calls, and Graphics3D.render fills the viewport with the
// colour of the world's sprites.
package javax.microedition.m3g;

public class CompositingMode {
    // 64 ALPHA (the default), 65 ALPHA_ADD, 66 MODULATE, 67 MODULATE_X2, 68 REPLACE
    int blending = 64;

    /**
     * Any value is kept; M3G throws on an unknown mode.
     */
    public void setBlending(int mode) {
        this.blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
