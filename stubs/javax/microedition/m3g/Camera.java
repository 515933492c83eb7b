// Stand-in for this class of JSR 184 (M3G), which MicroEmulator 2.0.4 lacks: it holds only the
// members app.graphics.SceneRenderer calls, and Graphics3D.render fills the viewport with the
// colour of the world's sprites.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Ignored here, unlike M3G, which sets a parallel projection.
     */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
    }
}
