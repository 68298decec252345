/**
 * Holds static shared values created once when the class loads.
 */
public final class SharedState {
    public static CollisionLine zeroVector = new CollisionLine(0.0F, 0.0F, 0.0F, 0.0F);
    public static CollisionLine defaultVector = null;
    public static Vec3 position3 = null;
    public static boolean initialized = false;

    static {
        position3 = new Vec3(0.0F, 0.0F, 0.0F);
        initialized = false;
    }
}
