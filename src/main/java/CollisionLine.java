/**
 * A 2D line segment with a unit normal and offset so that dot(normal, p) + offset is the signed
 * distance of p from the line.
 */
public final class CollisionLine
{
    public Vec2 normal;
    public Vec2 endPoint;
    public Vec2 startPoint;
    private float offset;
    /**
     * Shared scratch vectors make distanceToSegment unsafe to run from more than one thread at
     * once.
     */
    private static Vec2 scratchDir = new Vec2(0.0f, 0.0f);
    private static Vec2 scratchPoint = new Vec2(0.0f, 0.0f);

    public CollisionLine()
    {
        this.normal = null;
        this.offset = 0.0f;
        this.startPoint = null;
        this.endPoint = null;
        this.normal = new Vec2(0.0f, 0.0f);
        this.startPoint = new Vec2(0.0f, 0.0f);
        this.endPoint = new Vec2(0.0f, 0.0f);
    }
    
    public final void setFromPoints(final Vec3 p0, final Vec3 p1) {
        this.setSegment(p0.getX(), p0.getY(), p1.getX(), p1.getY());
    }

    public CollisionLine(float x1, float y1, float x2, float y2) {
        this();
        this.setSegment(x1,y1,x2,y2);
    }

    /**
     * The normal is stored as given and not normalized, so distances scale with its length and no
     * end point is set.
     */
    public final void setFromPointNormal(final Vec3 vec3, final float x, final float y) {
        this.startPoint.set(vec3.getX(), vec3.getY());
        this.normal.set(x,y);

        // Line equation ax + by + c = 0 with (a, b) the normal and c the stored offset
        this.offset = -(vec3.getX() * this.getNormalX() + vec3.getY() * this.getNormalY());
    }

    public final void setSegment(final float p0x, final float p0y, final float p1x, final float p1y) {
        // The normal is the direction rotated a quarter turn: from (0,0) to (1,0) it is (0,-1).
        this.normal.set(p1y - p0y, p0x - p1x);
        this.normal.normalize();

        // Line equation ax + by + c = 0 with (a, b) the normal and c the stored offset
        this.offset = -(p0x * this.getNormalX() + p0y * this.getNormalY());
        this.startPoint.set(p0x, p0y);
        this.endPoint.set(p1x, p1y);
    }

    public final float getNormalX() {
        return this.normal.getX();
    }

    public final float getNormalY() {
        return this.normal.getY();
    }

    public final float distanceToSegment(final Vec2 vec2) {
        scratchDir.setDifference(this.endPoint, this.startPoint);
        scratchPoint.setDifference(vec2, this.startPoint);
        // Projection parameter of the point on the segment, 0 at the start and 1 at the end; a
        // zero-length segment divides by zero.
        final float t = Vec2.dot(scratchPoint, scratchDir) / Vec2.dot(scratchDir, scratchDir);
        if(t < 0.0f) {
            // Closest to start point
            return scratchPoint.length();
        } else if(t > 1.0f) {
            // Closest to end point
            scratchPoint.set(vec2.getX() - this.endPoint.getX(), vec2.getY() - this.endPoint.getY());
            return scratchPoint.length();
        }
        // Closest point lies within the segment
        return Math.abs(Vec2.dot(this.normal, vec2) + this.offset);
    }

    /**
     * Only the x and y of the Vec3 are meant to count in the 2D test.
     */
    public final float signedDistance(final Vec3 vec3) {
        return Vec2.dot(this.normal, vec3) + this.offset;
    }

    /**
     * True when the start of the move segment lies more than 0.6 in front of the hit wall, its
     * end is within 0.6 of the wall segment, and heights y is below z.
     */
    public static boolean isBlockedHigh() {
        final float side = Vec2.dot(SharedState.hitWall.normal, SharedState.moveSegment.startPoint) + SharedState.hitWall.offset;
        if (side > 0.6f && SharedState.hitWall.distanceToSegment(SharedState.moveSegment.endPoint) < 0.6f && SharedState.heights.getY() < SharedState.heights.getZ())
        {
            return true;
        }
        return false;
    }

    /**
     * Same test with a 0.3 margin, then a segment crossing test.
     */
    public static boolean isBlockedLow() {
        final float side = Vec2.dot(SharedState.hitWall.normal, SharedState.moveSegment.startPoint) + SharedState.hitWall.offset;
        if(side > 0.3f && SharedState.hitWall.distanceToSegment(SharedState.moveSegment.endPoint) < 0.3f && SharedState.heights.getY() < SharedState.heights.getZ()) {
            return true;
        }
        final int sign = MathUtil.sign(side);
        final int sign2 = MathUtil.sign(Vec2.dot(SharedState.hitWall.normal, SharedState.moveSegment.endPoint) + SharedState.hitWall.offset);
        // The segments cross when each straddles the other's line; the end of the move segment
        // must also not be on the positive side.
        if (MathUtil.sign(Vec2.dot(SharedState.moveSegment.normal, SharedState.hitWall.startPoint) + SharedState.moveSegment.offset) != MathUtil.sign(Vec2.dot(SharedState.moveSegment.normal, SharedState.hitWall.endPoint) + SharedState.moveSegment.offset) && sign != sign2 && !(sign2 > 0.001f)) {
            // Parametric intersection of the two segments
            final float dx1 = SharedState.moveSegment.endPoint.getX() - SharedState.moveSegment.startPoint.getX();
            final float dy1 = SharedState.moveSegment.endPoint.getY() - SharedState.moveSegment.startPoint.getY();
            final float dx2 = SharedState.hitWall.endPoint.getX() - SharedState.hitWall.startPoint.getX();
            final float dy2 = SharedState.hitWall.endPoint.getY() - SharedState.hitWall.startPoint.getY();
            // Zero means the segments are parallel, which counts as blocked only when heights y
            // is below z.
            final float denom = dx2 * dy1 - dy2 * dx1;
            if (denom == 0.0f && SharedState.heights.getY() < SharedState.heights.getZ()) {
                return true;
            }
            final float s = (dx1 * (SharedState.hitWall.startPoint.getY() - SharedState.moveSegment.startPoint.getY()) + dy1 * (SharedState.moveSegment.startPoint.getX() - SharedState.hitWall.startPoint.getX())) / denom;
            final float t = (dx2 * (SharedState.moveSegment.startPoint.getY() - SharedState.hitWall.startPoint.getY()) + dy2 * (SharedState.hitWall.startPoint.getX() - SharedState.moveSegment.startPoint.getX())) / -denom;
            // A tolerance of 0.001 accepts crossings just past either end; the height at t,
            // between heights x and y, must stay below z.
            if (s >= -0.001f && s <= 1.001f && t >= -0.001f && t <= 1.001f
                    && SharedState.heights.getX() + t * (SharedState.heights.getY() - SharedState.heights.getX()) < SharedState.heights.getZ()) {
                return true;
            }
            return false;
        }
        return false;
    }
}
