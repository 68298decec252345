/**
 * Two-plane view test on the ground plane.
 */
public final class Frustum {

    /**
     * Unit vector rotated by the heading to get each plane normal.
     */
    public final static float[] AXIS_X = new float[] { 1f, 0f };

    private float[] leftPlane = new float[] { 0f, 0f, 0f };

    private float[] rightPlane = new float[] { 0f, 0f, 0f };

    private float[] position = new float[] { 0f, 0f, 0f };

    private float angle = 0f;

    /**
     * Result of the last 2D rotation
     */
    public float[] rotated = new float[2];

    private void rotate2D(float[] vec, float degrees) {
        float radian = (float) Math.toRadians(degrees);
        float sine = (float) Math.sin(radian);
        float cosine = (float) Math.cos(radian);

        // Rotates counter-clockwise for positive degrees; (1, 0) by 90 gives about (0, 1).
        rotated[0] = (vec[0] * cosine) - (vec[1] * sine);
        rotated[1] = (vec[0] * sine) + (vec[1] * cosine);
    }

    /**
     * Places the frustum at a position with a heading; the two side planes
     * lie 45 degrees to either side of the heading.
     * 
     * @param position
     *            The viewer position
     * @param heading
     *            The heading in degrees
     * @param distance
     *            Not used
     */
    public final void setFrustum(float[] position, float heading, float distance) {
        // Keeps the caller's array, not a copy; later changes to it show in getX and getY but the
        // planes stay as computed here until the next call.
        this.position = position;
        this.angle = heading;

        rotate2D(AXIS_X, angle + 45f);
        leftPlane[0] = rotated[0];
        leftPlane[1] = rotated[1];
        rotate2D(AXIS_X, angle - 45f);
        rightPlane[0] = rotated[0];
        rightPlane[1] = rotated[1];
        // project
        leftPlane[2] = -(leftPlane[0] * this.position[0] + leftPlane[1] * this.position[1]);
        rightPlane[2] = -(rightPlane[0] * this.position[0] + rightPlane[1] * this.position[1]);
    }

    /**
     * Tests whether a point lies between both side planes, with a margin.
     * 
     * @param x
     *            The X coordinate
     * @param z
     *            The Z coordinate
     * @param farDistance
     *            The margin allowed outside each plane
     * @return true if the point is inside
     */
    public final boolean isVisible(float x, float z, float farDistance) {
        // Heading 0, viewer at the origin, margin 0: (0, 10) passes both tests; (10, 0) gives 7.07
        // on the right plane and fails.
        boolean p1 = (leftPlane[0] * x + leftPlane[1] * z + leftPlane[2] > -farDistance);
        boolean p2 = (rightPlane[0] * x + rightPlane[1] * z + rightPlane[2] < farDistance);
        return p1 && p2;
    }

    /**
     * Gets the X position of the Frustum
     * 
     * @return The X value
     */
    public final float getX() {
        return position[0];
    }

    /**
     * Gets the Y position of the Frustum
     * 
     * @return The Y value
     */
    public final float getY() {
        return position[1];
    }

}
