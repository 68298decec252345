/**
 * Static math helpers. CLDC 1.1 has no inverse trigonometry, so atan, asin and acos are computed
 * here; the side signs step across the tile sides 0 = +x, 1 = -y, 2 = -x, 3 = +y.
 */
public final class MathUtil {
    private static final int[] STEP_X = {1, 0, -1, 0};
    private static final int[] STEP_Y = {0, -1, 0, 1};

    public static int sign(float value) {
        return value > 0.0F ? 1 : (value < 0.0F ? -1 : 0);
    }

    public static int sideStepX(int side) {
        // The mask wraps any int into 0..3, negatives included: -1 & 3 is 3.
        return STEP_X[side & 3];
    }

    public static int sideStepY(int side) {
        return STEP_Y[side & 3];
    }

    /** Arc tangent for any argument: reduced to [0, 1], then a rational fit (error below 1e-5). */
    public static double atan(double x) {
        if (x < 0.0) {
            return -atan(-x);
        }
        if (x > 1.0) {
            // Uses atan(x) = pi/2 - atan(1/x), so the fit below only ever sees arguments in [0,
            // 1].
            return Math.PI / 2 - atan(1.0 / x);
        }
        double x2 = x * x;
        return x * (0.99997726 + x2 * (-0.33262347 + x2 * (0.19354346 + x2 * (-0.11643287
                + x2 * (0.05265332 - x2 * 0.01172120)))));
    }

    public static double atan2(float y, float x) {
        if (x > 0.0F) {
            return atan(y / x);
        }
        if (x < 0.0F) {
            // In the left half-plane the result is shifted by pi to land in (-pi, pi]; y = 0 gives
            // pi.
            return atan(y / x) + (y < 0.0F ? -Math.PI : Math.PI);
        }
        // With x equal to 0 the result is straight up or down, or 0 at the origin.
        return y > 0.0F ? Math.PI / 2 : (y < 0.0F ? -Math.PI / 2 : 0.0);
    }

    /** The argument is clamped to [-1, 1]. */
    public static double asin(float x) {
        double v = x > 1.0F ? 1.0 : (x < -1.0F ? -1.0 : x);
        // Clamping keeps 1 - v*v non-negative, so sqrt never returns NaN.
        return atan2((float) v, (float) Math.sqrt(1.0 - v * v));
    }

    public static double acos(float x) {
        return Math.PI / 2 - asin(x);
    }

    /** Tilt in radians for a normal component, or -100000 (no change) when it has none. */
    public static double angle(double component) {
        // Out-of-range components return the sentinel rather than a clamped angle.
        if (component > 1.0 || component < -1.0) {
            return -100000.0;
        }
        return asin((float) component);
    }
}
