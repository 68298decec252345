/*
 * Base for a 3D layer that owns an M3G Background and renders itself against a scene node.
 */
import javax.microedition.m3g.Background;

public abstract class SceneLayer
{
    public Background background;

    public SceneLayer()
    {
        background = null;
        background = new Background();        
    }

    public abstract void render(Renderer3D renderer3d, SceneNode scenenode);
}
