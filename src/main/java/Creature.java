/*
 * Drives a car automatically: each tick it takes the node of its racing line at the car's last
 * progress and steers toward it with a gain that grows with the square of the angle error. It then
 * brakes, accelerates or coasts from how hard it turns and how fast the body steps. Until the
 * parent marks it finished, it reports a fixed default configuration in gear 1.
 */
import java.io.InputStream;

public final class Creature extends Player2 {
    private Vec2 targetPos = null;
    private float drift = 0f;
    private float stunTimer = 0f;
    public Vec2 forward = null;
    public Vec2 lateral = null;
    private Track racingLine = null;
    private VehicleSpec defaultSpec = null;
    private boolean finished2 = false;

    public Creature(TextureCache textures, InputStream stream, int energy, TileMap map, int laps) {
        super(textures, stream, energy, map, laps);
        this.defaultSpec = new CarSettings();
        this.defaultSpec.setGear(1);
        this.targetPos = new Vec2(0.0f, 0.0f);
        this.forward = new Vec2(0.0f, 0.0f);
        this.lateral = new Vec2(0.0f, 0.0f);
        this.racingLine = new Track(this.track, true);
    }

    public final void onReset() {
        this.finished2 = true;
    }

    public final boolean isAirborne() {
        return this.finished2;
    }

    public final void tickIdle(float dt) {
        if (this.dead) {
            return;
        }

        // While slipBoost is positive the tick only counts it down, skipping energy loss, steering
        // and throttle.
        if (this.slipBoost > 0f) {
            this.slipBoost -= dt;
            return;
        }

        this.loseEnergy();

        if (this.stunTimer > 0f) {
            this.brake(dt);
            this.stunTimer -= dt;
            return;
        }

        this.targetPos = this.racingLine.nodeAt(this.lastProgress);
        this.bounds.setFromPointNormal(this.body.position, this.headingDir.getX(), this.headingDir.getY());

        float distTarget = this.bounds.distanceToSegment(this.targetPos);
        this.forward.setDifference(this.targetPos, this.body.position);
        this.lateral.set(-this.headingDir.getY(), this.headingDir.getX());
        this.lateral.normalize();

        // Signed lateral distance from the car to the target over the target distance: the sine of
        // the off-track angle.
        float steering = Vec2.dot(this.lateral, this.targetPos) - Vec2.dot(this.body.position, this.lateral);
        steering = (float) MathUtil.asin(steering / this.forward.length());

        // acos gives the unsigned angle between the heading and the target direction, so the
        // signed steer grows with how far off the heading is.
        float headingAngle = Vec2.cosAngle(this.forward, this.headingDir);
        headingAngle = (float) MathUtil.acos(headingAngle);

        steering *= headingAngle;
        this.body.turnRate = 0f;

        float maxSteer = 2.5f;

        // Keeping the sign while squaring damps small errors: 0.5 becomes 2.5 * 0.25 = 0.625,
        // while 1.2 gives 3.6 and is clamped to 2.5.
        steering = maxSteer * steering * Math.abs(steering);
        if (steering > maxSteer) {
            steering = maxSteer;
        }
        if (steering < -maxSteer) {
            steering = -maxSteer;
        }

        if (steering < -0f) {
            this.steerAuto(-steering);
        } else if (steering > 0f) {
            this.steerAutoOpposite(steering);
        }
        this.steerReady = false;

        float targetFactor = 0f;
        if (distTarget > 0f) {
            if (distTarget < 1f) {
                distTarget = 1f;
            }
            targetFactor = (this.drift / 10f + steering) / distTarget;
        }

        // Example with drift 0: steering 0.625 at distance 5 gives targetFactor 0.125; braking
        // would need stepSize above 1.2 yet below 0.875, so the car does not brake, and since
        // 0.125 is not under 0.1 it accelerates only when stepSize is below 0.4.
        if (7f * targetFactor > this.body.stepSize && this.body.stepSize > 1.2f) {
            this.brake(dt);
            return;
        }

        if ((targetFactor < 0.1f && Math.abs(steering) < 1f) || this.body.stepSize < 0.4f) {
            this.accelerate(dt);
        }
    }

    public final VehicleSpec getConfig() {
        // Until finished the car reports the default settings instead of its own config.
        if (!this.finished) {
            return this.defaultSpec;
        }
        return this.config;
    }
}
