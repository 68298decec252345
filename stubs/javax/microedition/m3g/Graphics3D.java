/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it renders no 3D (clearing fills the background colour) and holds only what the game calls. */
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

    private Object target;
    private int viewX, viewY, viewWidth, viewHeight;

    /** Binding resets the viewport to the target's clip. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        if (target instanceof javax.microedition.lcdui.Graphics) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            setViewport(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void releaseTarget() {
        target = null;
    }

    /** Clearing is the one thing drawn: the viewport takes the background's colour (black without one). */
    public void clear(Background background) {
        if (target instanceof javax.microedition.lcdui.Graphics) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            g.setColor(background == null ? 0 : background.color & 0xffffff);
            g.fillRect(viewX, viewY, viewWidth, viewHeight);
        }
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /**
     * Draws nothing here, where JSR-184 renders the node into the bound target.
     */
    public void render(Node node, Transform transform) {
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
}
