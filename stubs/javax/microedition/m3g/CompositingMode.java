/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
