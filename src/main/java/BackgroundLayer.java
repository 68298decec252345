/*
 * Clears the renderer with its background, which gets the color Settings.colorB at construction;
 * the scene node passed to render is ignored.
 */
import javax.microedition.m3g.Background;

public final class BackgroundLayer extends SceneLayer {

    private Background getBackground() {
        return background;
    }

    public final void render(Renderer3D renderer, SceneNode obj) {
        
        renderer.clear(getBackground());
    
    }

    public BackgroundLayer() {

        background.setColor(Settings.colorB);
        
    }

}
