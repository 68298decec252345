/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance[] appearances = new Appearance[1];

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        appearances[0] = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
