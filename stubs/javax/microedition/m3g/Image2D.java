// Stand-in for this class of JSR 184 (M3G), which MicroEmulator 2.0.4 lacks: it holds only the
// members app.graphics.SceneRenderer calls, and Graphics3D.render fills the viewport with the
// colour of the world's sprites.
package javax.microedition.m3g;

public class Image2D {
    // R, G, B, A of each pixel (format 100, RGBA, is the only one kept)
    final byte[] pixels;
    private final int width;

    public Image2D(int format, int width, int height) {
        // format is ignored: always four bytes a pixel.
        this.pixels = new byte[width * height * 4];
        this.width = width;
    }

    public void set(int x, int y, int width, int height, byte[] image) {
        for (int row = 0; row < height; row++) {
            System.arraycopy(image, row * width * 4, this.pixels, ((y + row) * this.width + x) * 4, width * 4);
        }
    }
}
