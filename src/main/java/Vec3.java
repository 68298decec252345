/**
 * Holds a mutable 3-component float vector, with in-place arithmetic, rotations about the X and Z
 * axes, lengths, cross product, interpolation and distance. Every method except distance writes
 * its result into this vector.
 */
public final class Vec3 {
    public float[] components = {0.0F, 0.0F, 0.0F};

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        set(x, y, z);
    }

    public final void add(float dx, float dy, float dz) {
        components[0] += dx;
        components[1] += dy;
        components[2] += dz;
    }

    private void add(Vec3 vec) {
        components[0] += vec.getX();
        components[1] += vec.getY();
        components[2] += vec.getZ();
    }

    public final void subtract(Vec3 a, Vec3 b) {
        set(a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ());
    }

    public final void set(float x, float y, float z) {
        components[0] = x;
        components[1] = y;
        components[2] = z;
    }

    public final void setX(float x) {
        components[0] = x;
    }

    public final void setY(float y) {
        components[1] = y;
    }

    public final void setZ(float z) {
        components[2] = z;
    }

    public final void scale(float s) {
        for (int i = 0; i < 3; i++) {
            components[i] *= s;
        }
    }

    /**
     * Rotates in the Y-Z plane by degrees; for example, 90 turns (0,1,0) into about (0,0,1).
     */
    public final void rotateX(float degrees) {
        double rad = Math.toRadians(degrees);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float oldY = components[1];
        float oldZ = components[2];
        components[1] = oldY * c - oldZ * s;
        components[2] = oldY * s + oldZ * c;
    }

    /**
     * Rotates in the X-Y plane by degrees; for example, 90 turns (1,0,0) into about (0,1,0).
     */
    public final void rotateZ(float degrees) {
        double rad = Math.toRadians(degrees);
        float s = (float) Math.sin(rad);
        float c = (float) Math.cos(rad);
        float oldX = components[0];
        float oldY = components[1];
        components[0] = oldX * c - oldY * s;
        components[1] = oldX * s + oldY * c;
    }

    public final float getX() {
        return components[0];
    }

    public final float getY() {
        return components[1];
    }

    public final float getZ() {
        return components[2];
    }

    public final float length() {
        return (float) Math.sqrt(
            components[0] * components[0] +
            components[1] * components[1] +
            components[2] * components[2]
        );
    }

    public final float lengthXY() {
        return (float) Math.sqrt(
            components[0] * components[0] +
            components[1] * components[1]
        );
    }

    /**
     * Only x and y are scaled to unit length; z is untouched. When x and y are both 0 the division
     * yields NaN.
     */
    public final void normalizeXY() {
        float len = lengthXY();
        components[0] /= len;
        components[1] /= len;
    }

    public final void cross(Vec3 a, Vec3 b) {
        set(
            a.getY() * b.getZ() - a.getZ() * b.getY(),
            a.getZ() * b.getX() - a.getX() * b.getZ(),
            a.getX() * b.getY() - a.getY() * b.getX()
        );
    }

    public final void lerp(Vec3 a, Vec3 b, float t) {
        // Computes a + (b - a) * t; t 0 gives a and t 1 gives b. This vector must not be a,
        // because subtract overwrites it before a is added back.
        subtract(b, a);
        scale(t);
        add(a);
    }

    public static float distance(Vec3 a, Vec3 b) {
        float dx = a.getX() - b.getX();
        float dy = a.getY() - b.getY();
        float dz = a.getZ() - b.getZ();
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
