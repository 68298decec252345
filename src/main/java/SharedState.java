/**
 * Static fields shared across the program, created when the class loads; hitWall alone starts
 * null.
 */
public final class SharedState {
    public static CollisionLine moveSegment = new CollisionLine(0.0F, 0.0F, 0.0F, 0.0F);
    public static CollisionLine hitWall = null;
    public static Vec3 heights = null;
    public static boolean collided = false;

    static {
        heights = new Vec3(0.0F, 0.0F, 0.0F);
        collided = false;
    }
}
