/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int unit, VertexArray coords, float scale, float[] bias) {
    }
}
