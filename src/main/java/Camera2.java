/**
 * Camera state: position, direction, heading, zoom, pitch and panning.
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

    public Vec2   velocity   = null;

    private Vec2  target     = null;

    public float      speed      = 0.0f;

    private Vec2  scratch    = null;

    /**
     * heading of the camera
     */
    public float      heading    = 0.0f;

    /**
     * camera zoom property
     */
    public float      zoom       = 0.0f;

    /**
     * turning rate of the camera
     */
    public float      turnRate   = 0.0f;

    public float      distance   = 0.0f;

    public float      targetDistance = 0.0f;

    private float     targetZoom = 0f;

    private float     smoothing  = 0.7f;

    /**
     * camera pitch property
     */
    public float      pitch      = 0.0f;

    public float      maxPitch   = 0.0f;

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
        int tmp = 1;
        Vec3 axis = new Vec3(0.0f, 0.0f, tmp);
        position = new Vec3(0.0f, 0.0f, 0.0f);

        direction = new Vec3(0.0f, 0.0f, 0.0f);
        Vec2 t = new Vec2(0.0f, 0.0f);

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

    public final void addPitch(float deltaPitch) {
        pitch += deltaPitch;
    }

    public final void resetView() {
        pitch = 0f;
        maxPitch = 100f;
    }

    public final void lockView() {
        maxPitch = 0f;
    }

    /**
     * Adds to the zoom.
     */
    public final void addZoom(float deltaZoom) {
        zoom += deltaZoom;
    }

    /**
     * Gets the heading in degrees.
     */
    public final float getHeadingDegrees() {
        return this.heading / 3.1415927F * 180.0F;
    }

    /**
     * Sets the target zoom; -100000 leaves it unchanged.
     */
    public final void setTargetZoom(double dTargetZoom) {
        if (dTargetZoom == -100000.0) {
            return;
        }
        float fTargetZoom = (float) dTargetZoom;
        targetZoom = fTargetZoom;
    }

    /**
     * Adds to the target zoom.
     */
    public final void addTargetZoom(double zoom) {
        float dz = (float) zoom;
        targetZoom = targetZoom + dz;
    }

    /**
     * Moves the distance toward the target zoom without overshooting.
     */
    public final void smoothZoom(float dt) {
        if (distance < targetZoom) {
            distance += smoothing * dt;
            if (distance > targetZoom) {
                distance = targetZoom;
            }
        } else if (distance > targetZoom) {
            distance -= smoothing * dt;
            if (distance < targetZoom) {
                distance = targetZoom;
            }
        }
    }

    /**
     * Sets the target distance; -100000 leaves it unchanged.
     */
    public final void setTargetDistance(double dTargetDistance) {
        if (dTargetDistance == -100000.0) {
            return;
        }
        float fTargetDistance = (float) dTargetDistance;
        targetDistance = fTargetDistance;
    }

    /**
     * Adds to the target distance.
     */
    public final void addDistance(float deltaDist) {
        targetDistance += deltaDist;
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

    public final void panBy(float dx, float dy) {
        velocity.set(dx, dy);
        target.set(dx, dy);
        updateSpeedRatio();
    }

    public final void panTo(float x, float y) {
        velocity.add(x, y);
        target.set(velocity.getX(), velocity.getY());
        updateSpeedRatio();
    }

    // slows the pan and stops it once the X or Y velocity changes sign
    public final void snapPan(float dt) {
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
        speed = (d > 0f) ? velocity.getY() / d : 0f;
    }
}
