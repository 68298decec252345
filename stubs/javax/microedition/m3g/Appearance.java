/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setPolygonMode(PolygonMode mode) {
    }

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setTexture(int unit, Texture2D texture) {
    }

    public void setMaterial(Material material) {
    }
}
