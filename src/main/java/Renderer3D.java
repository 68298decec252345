/*
 * Wraps the M3G immediate-mode renderer around one camera. A frame runs begin, then clear and
 * render calls, then end: begin binds the 2D Graphics target and places the camera at the world
 * transform times the offset transform, and end releases the target, which must follow every
 * begin. resetCamera puts the camera back at the identity between those calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Renderer3D {
    public Graphics3D graphics3D = null;
    private Camera camera = null;
    private Transform viewTransform = null;
    private Transform worldTransform = null;
    private Transform offsetTransform = null;
    private Transform identityTransform = null;

    public Renderer3D() {
        init();
    }

    private void init() {
        this.graphics3D = Graphics3D.getInstance();
        this.camera = new Camera();
        this.viewTransform = new Transform();
        this.identityTransform = new Transform();
        this.worldTransform = new Transform();
        this.offsetTransform = new Transform();

        this.worldTransform.setIdentity();
        this.offsetTransform.setIdentity();
    }

    public final void setPerspective(int width, int height) {
        applyPerspective(width, height, 90f);
    }

    /**
     * Aspect is width over height; the near and far planes come from Settings.getStepSize and
     * Settings.getFontSize.
     */
    private void applyPerspective(int width, int height, float fov) {
        this.camera.setPerspective(fov, (float) width / (float) height, Settings.getStepSize(), Settings.getFontSize());
    }

    /**
     * The target is bound with a depth buffer, and the render hints come from Settings.
     */
    public final void begin(Graphics g) {
        this.graphics3D.bindTarget(g, true, Settings.renderHints);
        this.viewTransform.setIdentity();
        this.viewTransform.postMultiply(this.worldTransform);
        this.viewTransform.postMultiply(this.offsetTransform);
        this.setCameraTransform(this.viewTransform);
    }

    public final void clear(Background background) {
        this.graphics3D.clear(background);
    }

    public final void setCameraTransform(Transform transform) {
        this.graphics3D.setCamera(this.camera, transform);
    }

    public final void end() {
        this.graphics3D.releaseTarget();
    }

    public final void render(Node node, Transform transform) {
        this.graphics3D.render(node, transform);
    }

    public final void renderNode(ModelBase model) {
        this.render(model.mesh, model.getTransform());
    }

    public final void renderNodeWith(ModelBase model, SceneNode node) {
        this.render(model.mesh, model.getTransform(node));
    }

    public final void resetCamera() {
        this.identityTransform.setIdentity();
        this.setCameraTransform(this.identityTransform);
    }
}
