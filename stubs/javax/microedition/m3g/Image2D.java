/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;
    private final int width;

    public Image2D(int format, Object image) {
        width = ((javax.microedition.lcdui.Image) image).getWidth();
    }

    public int getWidth() {
        return width;
    }
}
