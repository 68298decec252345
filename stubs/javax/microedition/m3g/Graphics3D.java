/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class Graphics3D {
    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    private static Graphics3D instance;
    private static java.util.Hashtable properties;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** One texture unit: the game then leaves the second (reflection) unit unused. */
    public static java.util.Hashtable getProperties() {
        if (properties == null) {
            properties = new java.util.Hashtable();
            properties.put("numTextureUnits", new Integer(1));
        }
        return properties;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }
}
