/*
 * Holds a mesh and texture with separate translation, rotation and scale transforms, and builds
 * M3G Appearance objects from the global Settings. The set methods reset one transform to identity
 * before changing it, while the add methods build on it. getTransform combines all three into one
 * shared composite. The createAppearance overloads fill in depth testing from Settings and
 * back-face culling as defaults.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class ModelBase {
    /**
     * Reused by every getTransform call, so the Transform it returns is overwritten by the next
     * call; a caller that needs to keep one must copy it.
     */
    private Transform composite = new Transform();
    public Transform translation = null;
    public Transform rotation = null;
    public Transform scale = null;
    public Mesh mesh = null;
    public Texture2D texture = null;

    public ModelBase() {
        this.translation = new Transform();
        this.translation.setIdentity();
        this.rotation = new Transform();
        this.rotation.setIdentity();
        this.scale = new Transform();
        this.scale.setIdentity();
    }

    public static Appearance createAppearance(TextureCache textureCache, String path, int filter, boolean transparent) {
        return createAppearance(textureCache, path, filter, transparent, Settings.depthTestEnabled);
    }

    public static Appearance createAppearance(TextureCache textureCache,
                                              String path,
                                              int filter,
                                              boolean transparent,
                                              boolean depthTest) {
        return createAppearance(textureCache, path, transparent, depthTest, PolygonMode.CULL_BACK);
    }

    public static Appearance createAppearance(TextureCache textureCache,
                                              String path,
                                              boolean transparent,
                                              boolean depthTest,
                                              int culling) {
        Appearance appearance = new Appearance();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setLocalCameraLightingEnable(false);
        polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
        polygonMode.setTwoSidedLightingEnable(false);
        polygonMode.setCulling(culling);
        polygonMode.setPerspectiveCorrectionEnable(Settings.perspectiveCorrection);
        appearance.setPolygonMode(polygonMode);
        appearance.setTexture(0, textureCache.getTexture(path, transparent));
        CompositingMode compositingMode = new CompositingMode();
        // Alpha blending needs both the global alphaBlend setting and a transparent request;
        // otherwise the default compositing mode stays.
        if (Settings.alphaBlend && transparent) {
            compositingMode.setBlending(CompositingMode.ALPHA);
        }
        // With depth test and depth write both off, this geometry neither checks nor updates the
        // depth buffer, so it draws over whatever was rendered before it.
        if (!depthTest) {
            compositingMode.setDepthWriteEnable(false);
            compositingMode.setDepthTestEnable(false);
        }
        appearance.setCompositingMode(compositingMode);
        return appearance;
    }

    public final void setTranslation(float x, float y, float z) {
        this.translation.setIdentity();
        addTranslation(x, y, z);
    }

    public final void addTranslation(float x, float y, float z) {
        this.translation.postTranslate(x, y, z);
    }

    public final void setRotation(float angle, float axisX, float axisY, float axisZ) {
        this.rotation.setIdentity();
        addRotation(angle, axisX, axisY, axisZ);
    }

    public final void addRotation(float angle, float axisX, float axisY, float axisZ) {
        this.rotation.postRotate(angle, axisX, axisY, axisZ);
    }

    public final void setScale(float x, float y, float z) {
        this.scale.setIdentity();
        this.scale.postScale(x, y, z);
    }

    /**
     * T·R·S order means a vertex is scaled first, then rotated, then translated: scale 2, 90°
     * about Y and translation (1,0,0) take (1,0,0) to (2,0,0), then (0,0,-2), then (1,0,-2).
     */
    public final Transform getTransform() {
        this.composite.setIdentity();
        this.composite.postMultiply(this.translation);
        this.composite.postMultiply(this.rotation);
        this.composite.postMultiply(this.scale);
        return this.composite;
    }

    public Transform getTransform(SceneNode node) {
        return getTransform();
    }

    /**
     * After this the setters and getTransform can no longer be used, because the fields they
     * dereference are null.
     */
    public final void release() {
        this.translation = null;
        this.rotation = null;
        this.scale = null;
        this.mesh = null;
        this.composite = null;
    }
}
