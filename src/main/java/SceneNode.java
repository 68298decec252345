/*
 * Abstract scene object that carries an identity M3G Transform, a Frustum, a position, a scale and
 * an alpha, all zero at first. Subclasses supply update, and render calls it with delta 1. getZ
 * returns scale, not z.
 */
import javax.microedition.m3g.Transform;

public abstract class SceneNode {

    public void resetTransform()
    {
        transform.setIdentity();
    }
    
    public boolean isVisible() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public final void render(Camera2 camera) {
        update(camera, 1);
    }

    public float getZ()
    {
        return scale;
    }

    public abstract void update(Camera2 camera, float delta);

    public SceneNode() {

        transform = null;
        frustum = null;
        x = 0F;
        y = 0F;
        z = 0F;
        // Holds the coordinates' values at construction, all zeros; later changes to x, y or z do
        // not reach it.
        position = new float[] {
            x, y, z
        };
        scale = 0F;
        alpha = 0F;
        transform = new Transform();
        transform.setIdentity();
        frustum = new Frustum();
        
    }

    public Transform transform;
    public Frustum frustum;
    public float x;
    public float y;
    public float z;
    public float position[];
    public float scale;
    public float alpha;
    
}
