/*
 * Replays a car from timestamped frames in place of its own simulation. load rejects frames that
 * are not newer than the last one, then turns each target into a rate per unit time over a
 * segment. updatePhysics and integrate move the body along those rates until the segment has
 * elapsed, then the normal physics from the superclass takes over. Two flags carry this state:
 * interpolating governs updatePhysics and applying governs integrate, and freeze clears both.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GhostPlayer extends Player2 {
    // Player driven by streamed state frames, interpolated between updates.
    private Vec3 ghostPos = null;
    private float ghostVelX = 0.0f;
    private float ghostVelY = 0.0f;
    private float ghostVelZ = 0.0f;
    private boolean interpolating = false;
    private boolean applying = false;
    private long lastTimestamp = 0L;
    private Vec3 ghostVel = null;
    private float segmentStart = 0.0f;
    private float segmentLength = 0.0f;
    private float segmentElapsed = 0.0f;

    public GhostPlayer(TextureCache tex, InputStream in, int car, TileMap track, int controlMode) {
        super(tex, in, car, track, controlMode);
        this.ghostPos = new Vec3(0.0f, 0.0f, 0.0f);
        this.ghostVel = new Vec3(0.0f, 0.0f, 0.0f);
    }

    public final void load(DataInputStream in) throws IOException {
        // segmentStart is 0 on entry and is reset to 0 before return, so duration and
        // segmentLength always come out as 0.25.
        float duration = this.segmentStart + 0.25f;
        long ts = in.readLong();
        // Duplicate or older frames are dropped before any further field is read.
        if (ts <= this.lastTimestamp) {
            return;
        }

        this.lastTimestamp = ts;
        this.segmentLength = duration - this.segmentStart;
        this.segmentElapsed = 0.0f;
        // Rate is target minus current value over segmentLength. Example: body x of 10 and target
        // 12 give 8, which reaches 12 after 0.25 of accumulated dt.
        this.ghostVel.set((in.readFloat() - this.body.getX()) / this.segmentLength, (in.readFloat() - this.body.getY()) / this.segmentLength, (in.readFloat() - this.body.getZ()) / this.segmentLength);
        this.segmentStart = duration;
        // The stream order matters: three delta targets, then position, then three angle targets,
        // then throttle, steering angle, and two offsets.
        this.ghostPos.set(in.readFloat(), in.readFloat(), in.readFloat());
        // The angle rates are kept in ghostVelX, ghostVelY and ghostVelZ and are applied to
        // heading, roll and pitch in integrate.
        this.ghostVelX = (in.readFloat() - this.body.heading) / this.segmentLength;
        this.ghostVelY = (in.readFloat() - this.body.roll) / this.segmentLength;
        this.ghostVelZ = (in.readFloat() - this.body.pitch) / this.segmentLength;
        this.body.throttle = in.readFloat();
        this.body.steerAngle = in.readFloat();
        this.body.panBy(in.readFloat(), in.readFloat());
        this.interpolating = true;
        this.applying = true;
        this.segmentStart = 0.0f;
    }

    /**
     * These are empty so the normal damping cannot fight the streamed steering and throttle.
     */
    public final void dampThrottle(float dt) {
    }

    public final void dampSteer(float dt) {
    }

    public final void updatePhysics(float dt) {
        if (!this.interpolating) {
            super.updatePhysics(dt);
            this.applying = false;
        } else {
            this.snapped = false;
            // Only lastPos advances here; integrate moves the body to it. The triple read into
            // ghostPos is copied into velocity each step and used as the body direction.
            this.lastPos.add(this.ghostVel.getX() * dt, this.ghostVel.getY() * dt, this.ghostVel.getZ() * dt);
            this.segmentElapsed += dt;
            this.velocity.set(this.ghostPos.getX(), this.ghostPos.getY(), this.ghostPos.getZ());
            if (this.segmentElapsed > this.segmentLength) {
                this.interpolating = false;
            }

        }
    }

    public final void integrate(float dt) {
        if (!this.applying) {
            super.integrate(dt);
        } else {
            this.idleTimer = 0.0f;
            this.body.setDirection(this.velocity.getX(), this.velocity.getY(), this.velocity.getZ());
            this.onTrack = false;
            int seg;
            // Waypoint lookup uses the body's old position and the new lastPos, so it must run
            // before setPositionSmooth moves the body; a hit records the lane and the tick.
            if ((seg = this.track.findWaypoint(this.body.getX(), this.body.getY(), this.lastPos.getX(), this.lastPos.getY())) >= 0) {
                this.lastSeenCp = this.tickCount;
                this.laneIndex = seg;
                this.onTrack = true;
            }

            this.body.setPositionSmooth(this.lastPos.getX(), this.lastPos.getY(), this.lastPos.getZ(), true);
            this.body.addPitch(this.ghostVelZ * dt);
            this.body.addTargetRoll(this.ghostVelY * dt);
            this.body.addHeading(this.ghostVelX * dt);
            this.body.releaseBrake();
            this.idleTimer = 0.0f;
            // Uses the same elapsed test as updatePhysics, so both flags drop after the same
            // segment.
            if (this.segmentElapsed > this.segmentLength) {
                this.applying = false;
            }

        }
    }

    public final void freeze() {
        super.freeze();
        this.interpolating = false;
        this.applying = false;
    }
}
