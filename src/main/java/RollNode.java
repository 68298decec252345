/*
 * Returns the mesh's transform with an extra rotation about Z of 180 degrees minus the given
 * node's X value.
 */
import javax.microedition.m3g.Transform;

public final class RollNode extends ModelMesh {
    public RollNode(TextureCache tc, String id, String model, int layers, boolean receiveShadow) {
        super(tc, id, model, layers, receiveShadow);
    }

    public final Transform getTransform(SceneNode player) {
        Transform t = getTransform();
        t.postRotate(180f - player.getX(), 0f, 0f, 1f);
        return t;
    }
}
