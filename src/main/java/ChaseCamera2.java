/**
 * The third person view of the character.  The ChaseCamera moves smoothly,
 * trying to keep up with the character.
 */
public final class ChaseCamera2 extends SceneNode
{

    private float smoothing = 0.25f;
    private float maxLag = 55f;
    private float pitchMin = -10f;
    private float pitchScale = 20f;
    private float yawLimit = 0f;

    private Vec3 axis = null;
    private float tilt = 0f;

    private float roll = 0f;
    private boolean settled = false;

    public ChaseCamera2()
    {
        super.scale = 1.9f;
        axis = new Vec3(0,0,0);
        resetTransform();
    }
    
    public final void resetTransform()
    {
        super.resetTransform();

        alpha = -1f;
        z = -3f;
        y = -90f;
        settled = false;

        scale = 10f;
        axis.set(0f, 0f, 0f);
    }

    /**
     * Eases the heading toward the camera heading and the distance toward a speed-based target,
     * then rebuilds the transform. Angles are in degrees and elapsed is in seconds.
     */
    public final void update(Camera2 camera, float elapsed)
    {
        // smooth heading
        float heading = camera.getHeadingDegrees();

        // Heading closes a fraction of the gap each frame. For example, smoothing 0.25, a 10
        // degree gap and elapsed 0.02 give a step of 10 / 0.25 * 0.02 = 0.8 degrees.
        if (x < heading) {

            x += ((heading - x) / smoothing) * elapsed;

            if (x > heading) x = heading;
            // Heading never trails the camera by more than maxLag degrees, however slow the
            // easing.
            if ((heading - x) > maxLag) x = heading - maxLag;
        }
        else if (x > heading) {

            x -= ((x - heading) / smoothing) * elapsed;

            if (x < heading) x = heading;
            if ((x - heading) > maxLag) x = heading + maxLag;
        }

        // A frame longer than half a second only updates the heading. The transform keeps its
        // previous value.
        if (elapsed > 0.500f) return;

        super.transform.setIdentity();
        axis.set(0,1,0);

        // smooth vertical
        if (z > alpha) {
            // The +1 keeps the step above zero close to the target, and the clamp stops overshoot.
            // Rising moves twice as fast as falling.
            z -= (z - (alpha) + 1f) * elapsed;
            if (z < alpha) z = alpha;
        }
        else
            if (z < alpha) {
                z += (alpha - z + 1f) * elapsed * 2f;
                if (z > alpha) z = alpha;
            }

        float cameraDistance = 2f;
        float ballSpeed = camera.stepSize;
        if (ballSpeed > 0f) {
            // For example, a stepSize of 5 gives a target distance of 2 + 0.6 * 5 = 5.
            cameraDistance = 2f + (0.6f * Math.abs(ballSpeed));
        }
        if (scale < cameraDistance || scale > cameraDistance) {
            // Scale moves a 2*elapsed share of the remaining gap toward the target distance.
            scale += (cameraDistance - scale) * (2f * elapsed);
        }

        // pitch the camera down (view of the ball)
        if (settled) {
            // Once settled, pitch comes from distance. With the defaults the result is at least 10
            // when scale is 2 or more, so it clamps to yawLimit.
            y = -pitchMin + (pitchScale * (scale - 2f));
            if (y > yawLimit) y = yawLimit;
        }
        else {
            // swing over the ball
            y += elapsed * 60f;
            // end the turn?
            if (y > yawLimit) {
                // The swing-in ends when it passes yawLimit. From then on the settled branch takes
                // over until resetTransform clears the flag.
                y = yawLimit;
                settled = true;
            }
        }

        // roll sideways (radians to degrees)
        float trueRoll = -camera.roll * 57.295776f;
        // Tilt follows the roll converted to degrees, at no more than 10
        // degrees per second.
        if (tilt > trueRoll) {
            tilt -= elapsed * 10f;
            if (tilt < trueRoll) tilt = trueRoll;
        }
        else if (tilt < trueRoll) {
            tilt += elapsed * 10f;
            if (tilt > trueRoll) tilt = trueRoll;
        }
        roll = -tilt;

        axis.rotateX(y - roll);
        axis.rotateZ(x);

        // The offset length is scale plus roll/50. The Y term is subtracted, unlike X and Z.
        position[0] = camera.getX() + (0f + scale - 0f + roll / 50f) * axis.getX();
        position[1] = camera.getY() - (0f + scale - 0f + roll / 50f) * axis.getY();
        position[2] = camera.getZ() + (0f + scale - 0f + roll / 50f) * axis.getZ();
        position[2] += z ;
        super.transform.postTranslate(position[0], position[1], position[2]);

        // move background opposite to camera
        frustum.setFrustum(position, -x, 0F);

        // rotate game about the whole ball
        super.transform.postRotate(180f - x, 0f, 0f, 1f);
        super.transform.postRotate(y + 270f - roll, 1f, 0f, 0f);
        super.transform.postRotate(Settings.getRotationDegrees(), 0f, 0f, 1f);
    }

    /**
     * Returns the pitch with roll removed, matching the angle used in update.
     */
    public final float getY()
    {
        return y - roll;
    }

    public final float getZ()
    {
        return scale;
    }
    
}
