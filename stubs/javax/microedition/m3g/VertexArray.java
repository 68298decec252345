/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int first, int count, byte[] values) {
    }

    public void set(int first, int count, short[] values) {
    }
}
