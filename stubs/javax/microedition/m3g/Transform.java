/* Stand-in for JSR-184 (Mobile 3D Graphics), which no registry serves: it draws nothing and holds only what the game calls. */
package javax.microedition.m3g;

public class Transform {
    public void setIdentity() {
    }

    public void postTranslate(float x, float y, float z) {
    }

    public void postRotate(float angle, float x, float y, float z) {
    }

    public void postScale(float x, float y, float z) {
    }

    public void postMultiply(Transform t) {
    }
}
