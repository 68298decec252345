/**
 * State of a car body: position, direction, heading, steering, roll, pitch, throttle, brake and
 * sideways slip.
 */
public final class Camera2 {

    /**
     * vector representing the position of the camera
     */
    public Vec3   position   = null;

    /**
     * direction vector representing the direction
     */
    public Vec3   direction  = null;

    /**
     * Pan velocity, set by panBy and accumulated by panTo.
     */
    public Vec2   velocity   = null;

    /**
     * Pan velocity at the last panBy or panTo; snapPan uses it as both the slowdown rate and the
     * sign to compare against.
     */
    private Vec2  target     = null;

    public float      speed      = 0.0f;

    private Vec2  scratch    = null;

    /**
     * heading of the camera
     */
    public float      heading    = 0.0f;

    /**
     * steering angle of the front wheels
     */
    public float      steerAngle = 0.0f;

    /**
     * turning rate of the camera
     */
    public float      turnRate   = 0.0f;

    public float      roll       = 0.0f;

    public float      pitch      = 0.0f;

    private float     targetRoll = 0f;

    /**
     * Roll change per unit of dt in smoothRoll.
     */
    private float     smoothing  = 0.7f;

    /**
     * throttle, negative while braking
     */
    public float      throttle   = 0.0f;

    public float      brake      = 0.0f;

    /**
     * Direction length divided by 10; direction (30, 40, 0) gives 5.
     */
    public float      stepSize   = 0.0f;

    public boolean    moving     = false;

    /**
     * flag to allow the use of smoothing for the camera
     */
    public boolean    smooth     = true;

    public float      panX       = 0f, panY = 0f;

    /**
     * Constructor for the Camera
     */
    public Camera2() {
        position = new Vec3(0.0f, 0.0f, 0.0f);

        direction = new Vec3(0.0f, 0.0f, 0.0f);

        velocity = new Vec2(0.0f, 0.0f);
        target = new Vec2(0.0f, 0.0f);
        scratch = new Vec2(0.0f, 0.0f);

    }

    /**
     * Gets the X attribute of the camera
     * 
     * @return The X value
     */
    public final float getX() {
        return this.position.getX();
    }

    /**
     * Gets the Y attribute of the camera
     * 
     * @return The Y value
     */
    public final float getY() {
        return this.position.getY();
    }

    /**
     * Gets the Z attribute of the camera
     * 
     * @return The Z value
     */
    public final float getZ() {
        return this.position.getZ();
    }

    /**
     * Sets the camera position with smoothing enabled.
     */
    public final void setPosition(float x, float y, float z) {
        setPositionSmooth(x, y, z, true);
    }

    /**
     * Sets the camera position and whether smoothing is used.
     */
    public final void setPositionSmooth(float x, float y, float z, boolean smooth) {
        this.smooth = smooth;
        this.position.set(x, y, z);
    }

    public final void addThrottle(float deltaThrottle) {
        throttle += deltaThrottle;
    }

    public final void applyBrake() {
        throttle = 0f;
        brake = 100f;
    }

    public final void releaseBrake() {
        brake = 0f;
    }

    /**
     * Adds to the steering angle.
     */
    public final void addSteer(float deltaSteer) {
        steerAngle += deltaSteer;
    }

    /**
     * Gets the heading in degrees.
     */
    public final float getHeadingDegrees() {
        // A heading of 3.1415927 radians gives 180 degrees.
        return this.heading / 3.1415927F * 180.0F;
    }

    /**
     * Sets the target roll; -100000 leaves it unchanged.
     */
    public final void setTargetRoll(double dTargetRoll) {
        // -100000 is a sentinel meaning no change; exact double comparison, so only that value is
        // skipped.
        if (dTargetRoll == -100000.0) {
            return;
        }
        float fTargetRoll = (float) dTargetRoll;
        targetRoll = fTargetRoll;
    }

    /**
     * Adds to the target roll.
     */
    public final void addTargetRoll(double roll) {
        float dz = (float) roll;
        targetRoll = targetRoll + dz;
    }

    /**
     * Moves the roll toward the target roll without overshooting.
     */
    public final void smoothRoll(float dt) {
        if (roll < targetRoll) {
            // Roll 0, target 1, dt 1: first step gives 0.7, the next would give 1.4 and is clamped
            // to 1.
            roll += smoothing * dt;
            if (roll > targetRoll) {
                roll = targetRoll;
            }
        } else if (roll > targetRoll) {
            roll -= smoothing * dt;
            if (roll < targetRoll) {
                roll = targetRoll;
            }
        }
    }

    /**
     * Sets the pitch; -100000 leaves it unchanged.
     */
    public final void setPitch(double dPitch) {
        if (dPitch == -100000.0) {
            return;
        }
        float fPitch = (float) dPitch;
        pitch = fPitch;
    }

    /**
     * Adds to the pitch.
     */
    public final void addPitch(float deltaPitch) {
        pitch += deltaPitch;
    }

    private void updateSpeed() {
        stepSize = direction.length() / 10.0F;
    }

    /**
     * Sets the direction; a Z below -50 is treated as 0.
     */
    public final void setDirection(float px, float py, float pz) {
        if (pz < -50f) {
            pz = 0f;
        }

        direction.set(px, py, pz);
        scratch.set(px, py);
        updateSpeed();
    }

    /**
     * Sets the turn rate, zeroing values too small to matter.
     */
    public final void setTurnRate(float dt) {
        turnRate = (Math.abs(dt) > 0.001f) ? dt : 0.0f;
    }

    /**
     * Adds to the turn rate, zeroing values too small to matter.
     */
    public final void adjustTurnRate(float dt) {
        if (Math.abs(dt) > 0.001f) {
            turnRate += dt;
        }
        if (Math.abs(turnRate) < 0.001f) {
            turnRate = 0.0f;
        }
    }

    public final void addHeading(float rad) {
        this.heading += rad;
    }

    /**
     * panBy(0, 0) stops the pan and sets speed to 0.
     */
    public final void panBy(float dx, float dy) {
        velocity.set(dx, dy);
        target.set(dx, dy);
        updateSpeedRatio();
    }

    public final void panTo(float x, float y) {
        // Adds to the current velocity rather than replacing it; the sum becomes the new target.
        velocity.add(x, y);
        target.set(velocity.getX(), velocity.getY());
        updateSpeedRatio();
    }

    // slows the pan and stops it once the X or Y velocity changes sign
    public final void snapPan(float dt) {
        // Each call subtracts target times dt, so velocity crosses zero once dt sums to about 1;
        // target (4, 2) with dt 0.5 gives (2, 1) then (0, 0).
        velocity.add(-target.getX() * dt, -target.getY() * dt);
        if (MathUtil.sign(velocity.getX()) != MathUtil.sign(target.getX()) || MathUtil.sign(velocity.getY()) != MathUtil.sign(target.getY())) {
            this.panBy(0, 0);
        }
    }

    public final float getVelocityLength() {
        return velocity.length();
    }

    private void updateSpeedRatio() {
        float d = velocity.length();
        // Share of the velocity along Y, between -1 and 1; velocity (3, 4) gives 0.8.
        speed = (d > 0f) ? velocity.getY() / d : 0f;
    }
}
