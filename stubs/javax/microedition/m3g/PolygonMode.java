/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
