/**
 * Keeps a chase camera behind the followed Camera2 each frame. The heading (x), height offset (z),
 * distance (scale) and roll each ease toward their own targets. The unit vector (0,1,0) is then
 * rotated by pitch and heading, scaled by distance and added to the Camera2 position, and the
 * result is written to position, transform and frustum. The constructor creates offsetVector
 * before calling resetTransform, because resetTransform writes into it.
 */
public final class ChaseCamera3 extends SceneNode {

    private Vec3 offsetVector = null;
    private float smoothing = 0.25f;
    private float maxOffset = 55f;
    private float minPitch = -20f;
    private float pitchScale = 20f;
    private float maxYaw = 0f;
    private float rollAngle = 0f;
    private float rollOffset = 0f;
    private boolean settled = false;

    public ChaseCamera3() {
        super();
        scale = 1.9f;
        offsetVector = new Vec3(0f, 0f, 0f);
        resetTransform();
    }

    public final void resetTransform() {
        super.resetTransform();
        alpha = -0.9f;
        z = -3f;
        y = -90f;
        settled = false;
        scale = 10f;
        offsetVector.set(0f, 0f, 0f);
    }

    public final void update(Camera2 cam, float dt) {
        // ease the heading towards the target, never lagging more than maxOffset degrees
        float targetHeading = cam.getHeadingDegrees();
        if (x < targetHeading) {
            // The step is the remaining gap divided by smoothing, per second. For example, with x
            // 0, target 100 and dt 0.05, x grows by 100/0.25*0.05 = 20; the lag of 80 then exceeds
            // maxOffset, so the second clamp pulls x up to 45.
            x += (targetHeading - x) / smoothing * dt;
            if (x > targetHeading) x = targetHeading;
            if (targetHeading - x > maxOffset) x = targetHeading - maxOffset;
        } else if (x > targetHeading) {
            x -= (x - targetHeading) / smoothing * dt;
            if (x < targetHeading) x = targetHeading;
            if (x - targetHeading > maxOffset) x = targetHeading + maxOffset;
        }

        // When dt is above 0.5 s, only the heading advances; transform, position and frustum keep
        // their previous values.
        if (dt > 0.5f) return;

        transform.setIdentity();
        offsetVector.set(0f, 1f, 0f);

        // z eases toward alpha; the added 1 keeps the step nonzero near the target, and the clamps
        // stop it overshooting.
        if (z > alpha) {
            z -= (z - alpha + 1f) * dt;
            if (z < alpha) z = alpha;
        } else if (z < alpha) {
            // Rising toward alpha runs at twice the rate of falling.
            z += (alpha - z + 1f) * dt * 2f;
            if (z > alpha) z = alpha;
        }

        float targetScale = 1.75f;
        if (cam.stepSize > 0f) {
            // For example, a stepSize of 2 gives a target distance of 1.75 + 0.5 = 2.25.
            targetScale += 0.25f * Math.abs(cam.stepSize);
        }
        if (scale < targetScale || scale > targetScale) {
            // Closes twice the remaining gap per second, so scale approaches the target without a
            // clamp.
            scale += 2f * (targetScale - scale) * dt;
        }

        if (settled) {
            // Once settled, pitch follows distance: 20 plus 20 for each unit of scale above 1.75,
            // capped at maxYaw.
            y = -minPitch + pitchScale * (scale - 1.75f);
            if (y > maxYaw) y = maxYaw;
        } else {
            // Until settled, pitch climbs 60 degrees per second from the reset value of -90; the
            // first time it passes maxYaw it is capped and settled is set.
            y += dt * 60f;
            if (y > maxYaw) {
                y = maxYaw;
                settled = true;
            }
        }

        // cam.roll is in radians and is converted to degrees; rollAngle follows it by at most 10
        // degrees per second.
        float targetRoll = -cam.roll * 57.295776f;
        if (rollAngle > targetRoll) {
            rollAngle -= dt * 10f;
            if (rollAngle < targetRoll) rollAngle = targetRoll;
        } else if (rollAngle < targetRoll) {
            rollAngle += dt * 10f;
            if (rollAngle > targetRoll) rollAngle = targetRoll;
        }
        rollOffset = -rollAngle;

        offsetVector.rotateX(y - rollOffset);
        offsetVector.rotateZ(x);

        // The camera moves farther out as rollOffset grows, by one unit for every 50 degrees.
        float scaleFactor = scale + rollOffset / 50f - 0f;
        position[0] = cam.getX() + scaleFactor * offsetVector.getX();
        position[1] = cam.getY() - scaleFactor * offsetVector.getY();
        position[2] = cam.getZ() + scaleFactor * offsetVector.getZ() + z;

        transform.postTranslate(position[0], position[1], position[2]);
        frustum.setFrustum(position, -x, 0f);

        transform.postRotate(180f - x, 0f, 0f, 1f);
        transform.postRotate(270f + y - rollOffset, 1f, 0f, 0f);
        transform.postRotate(Settings.getRotationDegrees(), 0f, 0f, 1f);
    }

    public final float getY() {
        return y - rollOffset;
    }

    public final float getZ() {
        return scale;
    }
}
