/*
 * Simulates one race car: it loads the car's model names and vehicle configuration from a stream,
 * turns driver input into throttle and steering on its Camera2 body, computes tire, drag and slope
 * forces into a proposed next position, resolves contacts with the track and other cars, tracks
 * checkpoint progress and times, and draws the model and its shadow. Each frame, the input methods
 * clear ready flags and updateFrame decays whatever input left untouched. updatePhysics then fills
 * velocity and lastPos without moving the body, and resolveCollisions or collideWith may freeze
 * the car in place. integrate finally commits lastPos to the body. The static scratch vectors are
 * shared by all instances, and each constructor call reallocates them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public class Player2 {

    public int darkColor = 11141120;
    public int color = 16711680;
    /**
     * Physics and pose object whose position, direction, heading, throttle, brake and steer angle
     * every method reads or writes.
     */
    public Camera2 body = null;
    /**
     * Created by initPhysics and filled by loadData, so it must exist before the stream is read.
     */
    public VehicleSpec config = null;
    /**
     * Front lateral force from the previous updatePhysics, kept after smoothing, so the low-speed
     * averaging compares against an already averaged value.
     */
    private float prevLeftForce = 0.0F;
    private float prevRightForce = 0.0F;
    public ModelMesh model = null;
    /**
     * Set on frames where integrate applies terrain tilt; when the car leaves the ground it gives
     * one frame of grace before the roll target becomes 0.3.
     */
    private boolean pendingReset = true;
    /**
     * Cleared by the steering entry points that change steering; dampSteer re-arms it and skips
     * decay on that frame.
     */
    public boolean steerReady = true;
    /**
     * Cleared by accelerate and brake; dampThrottle re-arms it, and applyAirResistance only slows
     * a smooth car while it is set.
     */
    private boolean throttleReady = true;
    public Vec3 forwardVec = null;
    /**
     * Proposed end-of-frame position from updatePhysics; freeze resets it to the body position and
     * integrate moves the body to it.
     */
    public Vec3 lastPos = null;
    /**
     * World-space velocity produced by updatePhysics, or changed by pushForward, and copied into
     * the body direction by integrate.
     */
    public Vec3 velocity = null;
    /**
     * Body direction in the car frame: X is the component along the heading (sin, cos) and Y the
     * lateral one.
     */
    public Vec3 dirVec = null;
    /**
     * Car-frame velocity carried from one airborne sub-step to the next.
     */
    public Vec3 axisVec = null;
    /**
     * Position that the airborne sub-steps advance from; it starts each frame at the body
     * position.
     */
    public Vec3 anchorPos = null;
    /**
     * Ground normal under the car, fetched only when the body is smooth and null otherwise; the
     * contact solvers check it before use.
     */
    public Plane hitInfo = null;
    /**
     * Cleared when the ground under the proposed position is more than 0.01 above its Z; the next
     * updatePhysics then integrates in sub-steps.
     */
    public boolean grounded = true;
    /**
     * Angular acceleration (yaw torque divided by inertia), applied to the turn rate by integrate
     * and updateAim.
     */
    public float spin = 0.0F;
    public float sinHeading = 0.0F;
    public float cosHeading = 0.0F;
    /**
     * Multiplier on the rear lateral force while the brake is positive.
     */
    public float dampFactor = 0.5F;
    /**
     * Unit heading vector built from (sinHeading, cosHeading).
     */
    public Vec2 headingDir = null;
    /**
     * Heading direction predicted by updateAim for the end of the step.
     */
    private Vec2 flatDir = null;
    /**
     * Laps or sections counted by countCheckpoint; it can go below zero when the car crosses a
     * boundary backwards.
     */
    public int checkpoint = 0;
    /**
     * Highest checkpoint reached; timing is recorded only when checkpoint catches up to it.
     */
    public int maxCheckpoint = 0;
    public int tickCount = 0;
    /**
     * Smallest timeSinceCheck seen when reaching a new maximum checkpoint; 0 means nothing has
     * been recorded yet.
     */
    public int bestTime = 0;
    public int timeSinceCheck = 0;
    /**
     * Fractional progress from track.distanceTo at the last tick with a valid reading.
     */
    public float lastProgress = 0.0F;
    /**
     * checkpoint plus lastProgress; collideWith compares it to decide which car is ahead.
     */
    public float totalProgress = 0.0F;
    public int lane = 0;
    /**
     * Reset by integrate; checkIdle clears the motion once it passes 0.1.
     */
    public float idleTimer = 0.0F;
    public TileMap track = null;
    /**
     * Set by freeze and cleared at the start of updatePhysics; while it is set, updateAim does
     * nothing and collideWith measures from the body position.
     */
    public boolean snapped = false;
    /**
     * Model level last loaded; the initial -1 makes the first initFromLoader load unless the level
     * itself is -1.
     */
    public int lastDiff = -1;
    public boolean needsShadow = false;
    public String modelName = "";
    public String altModelName = "";
    public String texName = "";
    public Vec2 tmpVec = null;
    /**
     * True when this frame's updatePhysics found the car grounded and left a terrain normal in
     * forwardVec for integrate.
     */
    private boolean steerApplied = false;
    /**
     * Front tire lateral force; only its Y is set, in the car frame.
     */
    public Vec2 leftForce = null;
    /**
     * Rear tire lateral force; only its Y is set, in the car frame.
     */
    public Vec2 rightForce = null;
    /**
     * Combined tire force in the car frame, added into sumVec.
     */
    public Vec2 wheelOffset = null;
    /**
     * Scratch vectors shared by every instance and overwritten by each physics call, so physics
     * for two cars cannot interleave inside one call.
     */
    private static Vec3 forceA = null;
    private static Vec3 forceB = null;
    private static Vec3 dragVec = null;
    private static Vec3 sumVec = null;
    private static Vec3 accelVec = null;
    private static Vec3 scratchVec = null;
    private Transform tmpTransform = null;
    /**
     * Terrain edge vectors that build forwardVec; collideWith also reuses them as contact points.
     */
    public Vec3 sideVec = null;
    public Vec3 frontVec = null;
    private Vec3 rotVec = null;
    /**
     * Segment from the body position to lastPos, and in collideWith the contact line between two
     * cars.
     */
    public CollisionLine bounds = null;
    public int slot = 0;
    public boolean dead = false;
    public boolean onTrack = false;
    /**
     * tickCount at the last integrate whose move crossed a waypoint section.
     */
    public int lastSeenCp = 0;
    /**
     * Waypoint section index from findWaypoint; it keeps its old value when no section is found.
     */
    public int laneIndex = 0;
    /**
     * True only on the tick in which countCheckpoint reached a new maximum checkpoint.
     */
    private boolean justPassed = false;
    public int stamina = 0;
    /**
     * Stops timers while set; cleared once the screen is inactive or checkpoint is zero or more.
     */
    private boolean firstTick = true;
    public boolean finished = false;
    /**
     * Set to 0.25 on the car that is behind when two cars collide.
     */
    public float slipBoost = 0.0F;
    /**
     * Written first by each save and then incremented, so records are numbered 0, 1, 2 and so on.
     */
    private long saveCounter = 0L;
    /**
     * Ground height (track height × 14) under the proposed position, also used as the shadow's Z.
     */
    public float targetHeight = 0.0F;
    /**
     * Set when braking swaps in the alternate texture, so the next render keeps it instead of
     * restoring the base texture.
     */
    private boolean resetPending = false;
    /**
     * Created lazily by the first loadModel that needs shadows; it stays null if loading fails,
     * and then no shadow is drawn.
     */
    public static TexturedQuad shadowTex = null;
    /**
     * Reused for the shadow quad's transform each time renderShadow runs.
     */
    public Transform bodyTransform = null;
    public static boolean turbo = false;

    /**
     * Construction order matters: initPhysics must create config before loadData reads into it,
     * loadData supplies the names that loadModel uses, and body must exist before loadModel places
     * the model. The stream is closed by loadData on success.
     */
    public Player2(TextureCache textures, InputStream stream, int lane, TileMap track, int slot) {
        this.track = track;
        this.lane = lane;
        this.slot = slot;
        this.body = new Camera2();
        this.body.setPosition(0.0F, 0.0F, 0.0F);
        this.headingDir = new Vec2(0.0F, 0.0F);
        this.leftForce = new Vec2(0.0F, 0.0F);
        this.rightForce = new Vec2(0.0F, 0.0F);
        this.flatDir = new Vec2(0.0F, 0.0F);
        this.initPhysics();
        this.loadData(stream);
        this.initFromLoader(textures);
        this.tmpVec = new Vec2(0.0F, 0.0F);
        this.wheelOffset = new Vec2(0.0F, 0.0F);
        this.forwardVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.dirVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.axisVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.anchorPos = new Vec3(0.0F, 0.0F, 0.0F);
        forceB = new Vec3(0.0F, 0.0F, 0.0F);
        forceA = new Vec3(0.0F, 0.0F, 0.0F);
        dragVec = new Vec3(0.0F, 0.0F, 0.0F);
        accelVec = new Vec3(0.0F, 0.0F, 0.0F);
        sumVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.velocity = new Vec3(0.0F, 0.0F, 0.0F);
        this.lastPos = new Vec3(0.0F, 0.0F, 0.0F);
        this.sideVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.frontVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.rotVec = new Vec3(0.0F, 0.0F, 0.0F);
        scratchVec = new Vec3(0.0F, 0.0F, 0.0F);
        this.bounds = new CollisionLine(0.0F, 0.0F, 0.0F, 0.0F);
        this.bodyTransform = new Transform();
        this.tmpTransform = new Transform();
    }

    /**
     * Overridable factory for the vehicle configuration; it replaces any config already present.
     */
    public void initPhysics() {
        this.config = new VehicleStats();
    }

    /**
     * Raises stamina by a random amount from the shared generator; collideWith calls it on the car
     * that is hit.
     */
    public final void gainEnergy() {
        this.stamina += KORa.rand.nextInt(10);
    }

    /**
     * Only lowers stamina while it is positive.
     */
    public final void loseEnergy() {
        if (this.stamina > 0) {
            this.stamina -= KORa.rand.nextInt(2);
        }

    }

    /**
     * Reads, in order, the model name, the alternate model name, the texture name, one string that
     * is discarded, and then the configuration. On any exception the remaining fields keep their
     * current values and the stream is not closed here.
     */
    public final void loadData(InputStream stream) {
        try {
            this.modelName = StreamReader.readString(stream);
            this.altModelName = StreamReader.readString(stream);
            this.texName = StreamReader.readString(stream);
            StreamReader.readString(stream);
            this.config.readFrom(stream);
            stream.close();
        } catch (Exception e) {

        }

    }

    /**
     * Loads the model only when the model level differs from the one last loaded.
     */
    public void initFromLoader(TextureCache textures) {
        if (this.lastDiff == Settings.getModelLevel()) {
            return;
        }

        this.loadModel(textures, true);
    }

    /**
     * Draws the shadow only when render armed needsShadow and the model level is at least 1.
     */
    public void drawShadow(Renderer3D renderer) {
        if (this.needsShadow && Settings.getModelLevel() >= 1) {
            this.renderShadow(renderer);
        }
    }

    /**
     * Builds the shadow pose like applyRotation: heading about Z, roll about X and pitch plus panY
     * about Y, with radians turned into degrees by /π·180. It is placed at the body's X and Y but
     * at ground height, plus a fixed offset.
     */
    public final void renderShadow(Renderer3D renderer) {
        this.bodyTransform.setIdentity();
        this.bodyTransform.postTranslate(this.body.getX(), this.body.getY(), this.targetHeight);
        this.bodyTransform.postTranslate(-0.1F, 0.1F, 0.9F);
        this.bodyTransform.postRotate(-this.body.heading / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
        this.bodyTransform.postRotate(this.body.roll / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
        this.bodyTransform.postRotate(-this.body.pitch / 3.1415927F * 180.0F + this.body.panY, 0.0F, 1.0F, 0.0F);
        // The shadow grows as the car rises above the ground
        float scale;
        // Example: targetHeight − Z = 2 gives scale 1.6, so the quad is 0.4 by 0.88; a difference
        // of 5 or more reaches the 2.5 cap.
        if ((scale = 1.0F + (this.targetHeight - this.body.getZ()) * 0.3F) > 2.5F) {
            scale = 2.5F;
        }

        this.bodyTransform.postScale(0.25F * scale, 0.55F * scale, 0.5F);
        shadowTex.render(renderer, this.bodyTransform);
        // Cleared so the shadow is drawn at most once per render call.
        this.needsShadow = false;
    }

    /**
     * Model level 1 and above picks the full model with an "_l" texture variant, and lower levels
     * pick the alternate model. Above level 1 the static reflection flag is set for every mesh,
     * and nothing here clears it. The model is then moved to the body's pose.
     */
    public void loadModel(TextureCache textures, boolean reload) {
        if (Settings.getModelLevel() > 1) {
            ModelMesh.useReflection = true;
        }

        if (this.lastDiff != Settings.getModelLevel()) {
            this.lastDiff = Settings.getModelLevel();
        }

        if (Settings.getModelLevel() >= 1) {
            this.model = GameData.modelCache.getOrCreateNamed("/models/" + this.modelName, "/tex/" + this.texName, false,
                    "/tex/" + this.texName + "_l");
        } else {
            this.model = GameData.modelCache.getOrCreate("/models/" + this.altModelName, "/tex/" + this.texName, false);
        }

        // Only the first instance that reaches this point with shadows on creates the shared
        // shadow quad.
        if (Settings.getModelLevel() >= 1 && Settings.isShadowsOn() && shadowTex == null) {
            try {
                shadowTex = new TexturedQuad(textures.getTexture("/tex/shadow.png", true), true, true);
            } catch (IOException e) {
            }
        }

        this.model.setTranslation(this.body.getX(), this.body.getY(), this.body.getZ());
        this.applyRotation();
    }

    /**
     * When the model has a texture, that texture is shifted by the current mode's X/360 and by
     * −roll. The model is then posed and its shadow drawn, except in low detail. After drawing,
     * the base texture comes back unless a brake this frame swapped in the alternate one; since
     * resetPending is cleared afterwards, the swap lasts one render.
     */
    public final void render(Renderer3D renderer) {
        if (this.model.texture != null) {
            float offsetX = RaceScreen.getCurrentMode().getX() / 360.0F;
            float offsetY = -this.body.roll;
            this.tmpTransform.setIdentity();
            this.tmpTransform.postTranslate(offsetX, offsetY, 0.0F);
            ((Transformable) this.model.texture).setTransform(this.tmpTransform);
        }

        this.syncTransform();
        if (shadowTex != null) {
            this.needsShadow = true;
            if (!Settings.isLowDetail()) {
                this.drawShadow(renderer);
            }
        }

        renderer.renderNode(this.model);
        if (!this.resetPending) {
            this.model.useBaseTexture();
        }

        this.resetPending = false;
    }

    /**
     * Clearing throttleReady makes the next dampThrottle skip decay and stops smooth-car air drag
     * for this frame. Example: frontGrip 2 and dt 0.05 add 0.1 per call.
     */
    public final void accelerate(float dt) {
        if (!this.dead) {
            this.throttleReady = false;
            // While throttle is negative (the brake side), accelerating first applies the brake
            // rather than adding throttle. Throttle then grows by frontGrip·dt up to
            // rearStiffness.
            if (this.body.throttle < 0.0F) {
                this.body.applyBrake();
            } else {
                this.body.addThrottle(this.getConfig().getFrontGrip() * dt);
                if (this.body.throttle > this.getConfig().getRearStiffness()) {
                    this.body.throttle = this.getConfig().getRearStiffness();
                }

            }
        }
    }

    /**
     * suspensionFront serves as the lower clamp for throttle here.
     */
    public final void brake(float dt) {
        if (!this.dead) {
            this.throttleReady = false;
            // When not moving and stepSize is above 0.1, braking applies the brake and shows the
            // alternate texture. Otherwise throttle falls by frontGrip·dt, down to suspensionFront.
            if (!this.body.moving && this.body.stepSize > 0.1F) {
                this.body.applyBrake();
                this.model.useAltTexture();
                // Keeps render from restoring the base texture until after the next draw.
                this.resetPending = true;
            } else {
                this.body.addThrottle(-this.getConfig().getFrontGrip() * dt);
                if (this.body.throttle < this.getConfig().suspensionFront) {
                    this.body.throttle = this.getConfig().suspensionFront;
                }

            }
        }
    }

    /**
     * Below stepSize 0.01 steering is zeroed rather than built up. steerLeft does not clear
     * steerReady itself; steerAuto and steerAutoOpposite do, and centerSteer clears it while
     * setting the angle directly.
     */
    public final void steerLeft(float dt) {
        if (!this.dead) {
            if (this.body.stepSize < 0.01F) {
                this.body.steerAngle = 0.0F;
            } else {
                float steer = this.getConfig().steerFront * dt;
                float absSteer;
                // Assist boosts steering near centre. At steerAngle 0 the factor is 1.7, and at
                // |steerAngle| = 1 it is 1.0. It applies only to automatic cars with assist level 0
                // or turbo on.
                if ((absSteer = Math.abs(this.body.steerAngle)) < 1.0F && this.config.automatic && (Settings.assistLevel == 0 || turbo)) {
                    steer *= 1.7F - 0.7F * absSteer;
                }

                this.body.addSteer(steer);
                float limit;
                // The limit is steerRear/stepSize capped at suspensionRear, so the allowed lock
                // narrows as stepSize grows; a stepSize of zero or less (or NaN) falls back to
                // suspensionRear. Example: steerRear 0.5 and stepSize 2 give 0.25 when
                // suspensionRear is larger.
                if (!(this.body.stepSize > 0.0F) || (limit = this.getConfig().steerRear / this.body.stepSize) > this.getConfig().suspensionRear) {
                    limit = this.getConfig().suspensionRear;
                }

                // Only the positive bound is enforced on this side; a negative angle is left as
                // is.
                if (this.body.steerAngle > limit) {
                    this.body.steerAngle = limit;
                }

            }
        }
    }

    /**
     * Clears steerReady so dampSteer leaves the value set here untouched for this frame.
     */
    public final void centerSteer(float dt) {
        if (!this.dead) {
            this.steerReady = false;
            if (this.body.stepSize < 0.01F) {
                this.body.steerAngle = 0.0F;
            } else {
                float target = this.body.moving ? this.getConfig().suspensionRear : -this.getConfig().suspensionRear;
                // This sets steerAngle directly rather than adding to it, so the result is independent
                // of the previous steering. The sign follows the moving flag.
                this.body.steerAngle = target * dt;
            }
        }
    }

    /**
     * Mirror of steerLeft with negative steering; only the negative bound −limit is clamped.
     */
    public final void steerRight(float dt) {
        if (!this.dead) {
            if (this.body.stepSize < 0.01F) {
                this.body.steerAngle = 0.0F;
            } else {
                float steer = -this.getConfig().steerFront * dt;
                float absSteer;
                if ((absSteer = Math.abs(this.body.steerAngle)) < 1.0F && this.config.automatic && (Settings.assistLevel == 0 || turbo)) {
                    // On this side the assist factor is 2.0 at steerAngle 0 and falls to 1.0 at
                    // |steerAngle| = 1.
                    steer *= 2.0F - 1.0F * absSteer;
                }

                this.body.addSteer(steer);
                float limit;
                if (!(this.body.stepSize > 0.0F) || (limit = this.getConfig().steerRear / this.body.stepSize) > this.getConfig().suspensionRear) {
                    limit = this.getConfig().suspensionRear;
                }

                if (this.body.steerAngle < -limit) {
                    this.body.steerAngle = -limit;
                }

            }
        }
    }

    /**
     * Picks the steering side from the moving flag, so the turn direction flips with the moving
     * flag. steerReady is cleared so dampSteer skips its next decay.
     */
    public final void steerAuto(float dt) {
        if (!this.dead) {
            this.steerReady = false;
            if (!this.body.moving) {
                this.steerLeft(dt);
            } else {
                this.steerRight(dt);
            }
        }
    }

    /**
     * Same as steerAuto with the sides swapped.
     */
    public final void steerAutoOpposite(float dt) {
        if (!this.dead) {
            this.steerReady = false;
            if (!this.body.moving) {
                this.steerRight(dt);
            } else {
                this.steerLeft(dt);
            }
        }
    }

    public final void updateFrame(float dt) {
        // Order: air drag, then throttle and steering decay, then drift. The decay steps rely on
        // the ready flags that this frame's input handlers cleared.
        this.applyAirResistance(dt);
        this.dampThrottle(dt);
        this.dampSteer(dt);
        this.applyDrift(dt);
    }

    /**
     * Drag applies only above a direction length of 10, and it grows with the excess. Example: a
     * smooth car at length 23 with timeStep 0.1 is scaled by 1 − 0.1·13/13/1.7 ≈ 0.941; a
     * non-smooth car uses /2.0 and ignores throttleReady. updateFrame calls this before
     * dampThrottle, so the flag still reflects this frame's input.
     */
    public final void applyAirResistance(float timeStep) {
        if (this.throttleReady || !this.body.smooth) {
            if (this.body.direction.length() > 10.0F) {
                if (this.body.smooth) {
                    this.body.direction.scale(1.0F - timeStep * (this.body.direction.length() - 10.0F) / 13.0F / 1.7F);
                } else {
                    this.body.direction.scale(1.0F - timeStep * (this.body.direction.length() - 10.0F) / 13.0F / 2.0F);
                }

            }
        }
    }

    public void dampThrottle(float dt) {
        // If an input changed throttle this frame, decay is skipped once and the flag re-armed.
        // Otherwise throttle moves toward zero by camberFront·dt and is clamped at zero if it would
        // cross.
        if (!this.throttleReady) {
            this.throttleReady = true;
        } else {
            if (this.body.throttle > 0.0F) {
                this.body.addThrottle(-this.getConfig().camberFront * dt);
                if (!(this.body.throttle < 0.0F)) {
                    return;
                }
            } else {
                this.body.addThrottle(this.getConfig().camberFront * dt);
                if (!(this.body.throttle > 0.0F)) {
                    return;
                }
            }

            // Example: throttle 0.05, camberFront 1 and dt 0.1 would give −0.05, so the value is
            // set to exactly 0 instead of crossing zero.
            this.body.throttle = 0.0F;
        }
    }

    public void dampSteer(float dt) {
        // Same scheme as dampThrottle for steering (steerAngle), using camberRear as the return
        // rate.
        if (!this.steerReady) {
            this.steerReady = true;
        } else {
            if (this.body.steerAngle > 0.0F) {
                this.body.addSteer(-this.getConfig().camberRear * dt);
                if (!(this.body.steerAngle < 0.0F)) {
                    return;
                }
            } else {
                this.body.addSteer(this.getConfig().camberRear * dt);
                if (!(this.body.steerAngle > 0.0F)) {
                    return;
                }
            }

            // Zeroes steering that would overshoot, so steering settles at 0 rather than
            // oscillating around it.
            this.body.steerAngle = 0.0F;
        }
    }

    /**
     * Moves the body's pan by rollStiffness·timeStep through the body's snapPan.
     */
    public final void applyDrift(float timeStep) {
        this.body.snapPan(timeStep * this.getConfig().rollStiffness);
    }

    /**
     * Works out the car-frame forces, turns them into acceleration and spin, and integrates
     * velocity and the proposed lastPos. The body's position is not moved here, which leaves
     * collision code free to freeze the car before integrate commits the move. It also decides
     * grounded and the terrain normal for this frame.
     */
    public void updatePhysics(float dt) {
        this.snapped = false;
        this.sinHeading = (float) Math.sin(this.body.heading);
        this.cosHeading = (float) Math.cos(this.body.heading);
        this.setHeadingDir(this.sinHeading, this.cosHeading);
        // Applying this sin/cos mix to a vector maps world to car frame, and applying it again
        // maps back, since the mix squared is the identity. Later rotations reuse the same formula
        // in both directions.
        this.dirVec.set(this.cosHeading * this.body.direction.getY() + this.sinHeading * this.body.direction
                .getX(), -this.sinHeading * this.body.direction.getY() + this.cosHeading * this.body.direction.getX(), this.body.direction.getZ());
        // moving is true when the component along the heading is negative; brake, centerSteer and
        // the auto-steer methods branch on it.
        this.body.moving = this.dirVec.getX() < 0.0F;
        // Tiny components are zeroed so that noise cannot flip moving or the slip-angle signs.
        if (Math.abs(this.dirVec.getX()) < 0.001F) {
            this.dirVec.setX(0.0F);
        }

        if (Math.abs(this.dirVec.getY()) < 0.001F) {
            this.dirVec.setY(0.0F);
        }

        if (Math.abs(this.dirVec.getZ()) < 0.001F) {
            this.dirVec.setZ(0.0F);
        }

        // The front-wheel lateral offset is half of the wheelbase times the turn rate, and it feeds
        // the front slip angle.
        float frontLateral = this.getConfig().wheelbase * 0.5F * this.body.turnRate;
        float frontSlip;
        float rearSlip;
        // Slip angles are measured against |X|, so their sign does not depend on the direction of
        // travel. An X of exactly 0 gives zero slip, which avoids atan2 on a stationary car.
        if (this.dirVec.getX() < 0.0F) {
            frontSlip = (float) MathUtil.atan2(frontLateral, -this.dirVec.getX());
            rearSlip = (float) MathUtil.atan2(this.dirVec.getY(), -this.dirVec.getX());
        } else if (this.dirVec.getX() > 0.0F) {
            frontSlip = (float) MathUtil.atan2(frontLateral, this.dirVec.getX());
            rearSlip = (float) MathUtil.atan2(this.dirVec.getY(), this.dirVec.getX());
        } else {
            frontSlip = 0.0F;
            rearSlip = 0.0F;
        }

        if (Math.abs(frontSlip) < 0.01F) {
            frontSlip = 0.0F;
        }

        if (Math.abs(rearSlip) < 0.01F) {
            rearSlip = 0.0F;
        }

        // Steering (steerAngle) subtracts from the front slip only. panX keeps the unzeroed rear
        // angle even when the car is not smooth.
        float frontAngle = rearSlip + frontSlip - this.body.steerAngle;
        float rearAngle = rearSlip - frontSlip;
        this.body.panX = rearAngle;
        if (!this.body.smooth) {
            frontAngle = 0.0F;
            rearAngle = 0.0F;
        }

        // Front force = halfWeight × clamp(engineForce·frontAngle, ±maxSpeed). Example:
        // engineForce 5 and frontAngle 0.1 give 0.5; with frontAngle 1 the 5 is clamped to a
        // maxSpeed of 3.
        this.leftForce.set(0.0F, this.getConfig().halfWeight * Math.max(-this.getConfig().getMaxSpeed(), Math
                .min(this.getConfig().getMaxSpeed(), this.getConfig().getEngineForce() * frontAngle)));
        // When brake is positive, the rear force is further scaled by dampFactor (0.5 by
        // default).
        if (this.body.brake > 0.0F) {
            this.rightForce.set(0.0F, this.getConfig().halfWeight * this.dampFactor * Math
                    .max(-this.getConfig().getMaxSpeed(), Math.min(this.getConfig().getMaxSpeed(), this.getConfig().getBrakeForce() * rearAngle)));
        } else {
            this.rightForce.set(0.0F, this.getConfig().halfWeight * Math
                    .max(-this.getConfig().getMaxSpeed(), Math.min(this.getConfig().getMaxSpeed(), this.getConfig().getBrakeForce() * rearAngle)));
        }

        // At low speed average with the previous forces to avoid jitter
        if (Math.abs(this.leftForce.getY()) > 0.0F && Math.abs(this.prevLeftForce) > 0.0F && this.body.stepSize < 0.4F) {
            this.leftForce.setY((this.leftForce.getY() + this.prevLeftForce) / 2.0F);
        }

        if (Math.abs(this.rightForce.getY()) > 0.0F && Math.abs(this.prevRightForce) > 0.0F && this.body.stepSize < 0.4F) {
            this.rightForce.setY((this.rightForce.getY() + this.prevRightForce) / 2.0F);
        }

        // Stored after averaging, so next frame's averaging uses these smoothed values.
        this.prevRightForce = this.rightForce.getY();
        this.prevLeftForce = this.leftForce.getY();
        this.hitInfo = null;
        if (this.body.smooth) {
            this.hitInfo = this.track.getNormalAt(this.body.getX(), this.body.getY());
            // Slope along the heading, from the ground normal's horizontal components divided by
            // its Z.
            float slope = (this.hitInfo.getNormalX() * this.sinHeading + this.hitInfo.getNormalY() * this.cosHeading) / this.hitInfo
                    .getNormalZ();
            // Longitudinal drive: throttle minus rearGrip·brake applied against the direction of
            // travel, ×100. Its Z is set from the slope so the force follows the incline.
            forceA.set(100.0F * (this.body.throttle - this.getConfig().getRearGrip() * this.body.brake * MathUtil
                    .sign(this.dirVec.getX())), 0.0F, 0.0F);
            // Slope gravity acts against the uphill sign with magnitude 2·gravity·mass·s²/√(s²+1).
            // Its Z is set to |X·slope| before scaling, so Z is scaled too. Example: s = 1 gives
            // about 1.41·gravity·mass.
            forceB.set(-MathUtil.sign(slope), 0.0F, 0.0F);
            forceB.setZ(Math.abs(forceB.getX() * slope));
            forceA.setZ(Math.abs(forceA.getX() * slope));
            float slopeSq = slope * slope;
            forceB.scale(2.0F * VehicleSpec.getGravity() * this.getConfig().mass * slopeSq / (float) Math
                    .sqrt(slopeSq + 1.0F));
        } else {
            // A non-smooth car gets no drive force and only a vertical gravity·mass term.
            forceA.set(0.0F, 0.0F, 0.0F);
            forceB.set(0.0F, 0.0F, VehicleSpec.getGravity() * this.getConfig().mass);
        }

        // Drag is linear (−linearDrag·v) plus a quadratic term (quadraticDrag·v·|v|) on X and Y. Z
        // gets only the linear part. For example, v = 2, linearDrag 1, quadraticDrag 0.1 gives −2 +
        // 0.4 = −1.6.
        dragVec.set(-(this.getConfig().linearDrag * this.dirVec.getX()) + this.getConfig().quadraticDrag * this.dirVec.getX() * Math
                .abs(this.dirVec.getX()), -(this.getConfig().linearDrag * this.dirVec.getY()) + this.getConfig().quadraticDrag * this.dirVec
                .getY() * Math.abs(this.dirVec.getY()), -(this.getConfig().linearDrag * this.dirVec.getZ()));
        // Both tire forces were set with X 0, so this works out to (0, cos(steerAngle)·front +
        // rear). Only the steered front force is reduced by the cosine.
        this.wheelOffset.set((float) Math.sin(this.body.steerAngle) * this.leftForce
                .getX() + this.rightForce.getX(), (float) Math.cos(this.body.steerAngle) * this.leftForce
                .getY() + this.rightForce.getY());
        sumVec.set(forceA.getX() + this.wheelOffset.getX() + dragVec.getX() + forceB.getX(), forceA
                .getY() + this.wheelOffset.getY() + dragVec.getY() + forceB.getY(), forceA.getZ() + forceB
                .getZ() + dragVec.getZ());
        // A nearly still car whose lateral force dominates has its lateral motion and force
        // zeroed, so it does not creep sideways.
        if (this.body.stepSize < 0.2F && Math.abs(sumVec.getX()) < Math.abs(sumVec.getY()) && this.body
                .getVelocityLength() <= 0.0F) {
            this.dirVec.setY(0.0F);
            sumVec.setY(0.0F);
        }

        // Yaw torque comes from the front force at arm frontAxle minus the rear force at arm
        // rearAxle. Dividing by config.inertia turns it into angular acceleration.
        float torque = this.getConfig().frontAxle * this.leftForce.getY() - this.getConfig().rearAxle * this.rightForce
                .getY();
        // Linear acceleration is force divided by mass on each axis.
        accelVec.set(sumVec.getX() / this.getConfig().mass, sumVec.getY() / this.getConfig().mass, sumVec
                .getZ() / this.getConfig().mass);
        this.spin = torque / this.getConfig().inertia;
        // Sub-step length used while airborne.
        float step = 0.01F;
        this.axisVec.set(this.dirVec.getX(), this.dirVec.getY(), this.dirVec.getZ());

        this.anchorPos.set(this.body.getX(), this.body.getY(), this.body.getZ());

        // While airborne, integrate in fixed sub-steps
        while (!this.grounded && dt > step) {
            // Each sub-step adds acceleration·step to the car-frame velocity, maps it to world
            // space, caps the XY speed at frontStiffness, maps it back and advances anchorPos.
            // Example: dt 0.035 runs three sub-steps and leaves about 0.005 for the final step
            // below.
            float subStep = step;
            dt -= step;
            this.velocity.set(subStep * accelVec.getX(), subStep * accelVec.getY(), subStep * accelVec.getZ());
            this.velocity.add(this.axisVec.getX(), this.axisVec.getY(), this.axisVec.getZ());
            this.velocity.set(this.cosHeading * this.velocity.getY() + this.sinHeading * this.velocity
                    .getX(), -this.sinHeading * this.velocity.getY() + this.cosHeading * this.velocity.getX(), this.velocity.getZ());
            if (this.velocity.lengthXY() > this.getConfig().getFrontStiffness()) {
                this.velocity.normalizeXY();
                this.velocity.setX(this.velocity.getX() * this.getConfig().getFrontStiffness());
                this.velocity.setY(this.velocity.getY() * this.getConfig().getFrontStiffness());
            }

            this.axisVec.set(this.cosHeading * this.velocity.getY() + this.sinHeading * this.velocity
                    .getX(), -this.sinHeading * this.velocity.getY() + this.cosHeading * this.velocity.getX(), this.velocity.getZ());

            this.lastPos.set(this.anchorPos.getX() + subStep * this.velocity.getX(), this.anchorPos.getY() + subStep * this.velocity
                    .getY(), this.anchorPos.getZ() + subStep * this.velocity.getZ());
            this.anchorPos.set(this.lastPos.getX(), this.lastPos.getY(), this.lastPos.getZ());
        }

        // Final step with the remaining dt, which is the whole dt when grounded. velocity stays in
        // world space afterwards for integrate and the contact solvers.
        this.velocity.set(dt * accelVec.getX(), dt * accelVec.getY(), dt * accelVec.getZ());
        this.velocity.add(this.axisVec.getX(), this.axisVec.getY(), this.axisVec.getZ());
        this.velocity.set(this.cosHeading * this.velocity.getY() + this.sinHeading * this.velocity
                .getX(), -this.sinHeading * this.velocity.getY() + this.cosHeading * this.velocity.getX(), this.velocity.getZ());
        // The XY speed cap keeps the vertical component unchanged.
        if (this.velocity.lengthXY() > this.getConfig().getFrontStiffness()) {
            this.velocity.normalizeXY();
            this.velocity.setX(this.velocity.getX() * this.getConfig().getFrontStiffness());
            this.velocity.setY(this.velocity.getY() * this.getConfig().getFrontStiffness());
        }

        this.lastPos.set(this.anchorPos.getX() + dt * this.velocity.getX(), this.anchorPos.getY() + dt * this.velocity
                .getY(), this.anchorPos.getZ() + dt * this.velocity.getZ());
        // Ground height is sampled 0.3 behind the proposed position along the heading and scaled
        // by 14 into world height.
        float groundHeight = this.track.getHeightAt(this.lastPos.getX() - 0.3F * this.sinHeading, this.lastPos
                .getY() - 0.3F * this.cosHeading) * 14.0F;
        this.grounded = true;
        this.targetHeight = groundHeight;
        float heightDiff;
        // Below the ground by more than 0.01 the car is airborne next frame. Within 2.5 it is
        // snapped to the ground. For heightDiff below −2.5 Z and velocity keep their integrated
        // values and grounded stays true.
        if ((heightDiff = groundHeight - this.lastPos.getZ()) > 0.01F) {
            this.grounded = false;
        } else if (Math.abs(heightDiff) <= 2.5F) {
            this.lastPos.setZ(groundHeight);
            if (this.lastPos.getX() - this.body.position.getX() != 0.0F) {
                // Vertical speed follows the slope of the move: rise over run along X, or along Y
                // if X did not change. Example: a 0.5 move in X that rose 0.1 with vx 4 gives vz
                // 0.8.
                this.velocity.setZ(this.velocity.getX() * (this.lastPos.getZ() - this.body.position
                        .getZ()) / (this.lastPos.getX() - this.body.position.getX()));
            } else if (this.lastPos.getY() - this.body.position.getY() != 0.0F) {
                this.velocity.setZ(this.velocity.getY() * (this.lastPos.getZ() - this.body.position
                        .getZ()) / (this.lastPos.getY() - this.body.position.getY()));
            } else {
                this.velocity.setZ(0.0F);
            }

            // A non-smooth car cannot pick up a downward speed beyond 0.3 from following the
            // ground.
            if (!this.body.smooth && this.velocity.getZ() < -0.3F) {
                this.velocity.setZ(0.0F);
            }
        }

        // Sample the terrain around the car to build the ground normal
        float sampleLong = 0.6F;
        float sampleSide = 0.3F;
        float heightFront = this.track.getHeightAt(this.lastPos.getX() + sampleLong * this.sinHeading, this.lastPos
                .getY() + sampleLong * this.cosHeading);
        float heightBack = this.track.getHeightAt(this.lastPos.getX() - sampleLong * this.sinHeading, this.lastPos
                .getY() - sampleLong * this.cosHeading);
        float heightLeft = this.track.getHeightAt(this.lastPos.getX() - sampleSide * this.cosHeading, this.lastPos
                .getY() + sampleSide * this.sinHeading);
        float heightRight = this.track.getHeightAt(this.lastPos.getX() + sampleSide * this.cosHeading, this.lastPos
                .getY() - sampleSide * this.sinHeading);
        this.steerApplied = false;
        if (this.grounded) {
            // The front–back and right–left height differences, scaled by 14 like groundHeight,
            // span the terrain patch. Their cross product in forwardVec gives the normal that
            // integrate turns into pitch and roll.
            this.sideVec.set(2.0F * sampleLong, 0.0F, 14.0F * (heightFront - heightBack));
            this.frontVec.set(0.0F, 2.0F * sampleSide, 14.0F * (heightRight - heightLeft));
            this.steerApplied = true;
            this.forwardVec.cross(this.frontVec, this.sideVec);
        }

    }

    public void checkIdle(float dt) {
        this.idleTimer += dt;
        // If move() has not run for over 0.1 time units, turning, direction and throttle are cleared.
        if (this.idleTimer > 0.1F) {
            this.body.setTurnRate(0.0F);
            this.body.setDirection(0.0F, 0.0F, 0.0F);
            this.body.throttle = 0.0F;
        }

    }

    /**
     * Adds 4 to velocity's X and passes the result through the heading mix into the body
     * direction; velocity itself keeps the unmixed values.
     */
    public final void pushForward() {
        this.sinHeading = (float) Math.sin(this.body.heading);
        this.cosHeading = (float) Math.cos(this.body.heading);
        this.velocity.add(4.0F, 0.0F, 0.0F);
        this.body.setDirection(this.cosHeading * this.velocity.getY() + this.sinHeading * this.velocity
                .getX(), -this.sinHeading * this.velocity.getY() + this.cosHeading * this.velocity.getX(), this.velocity.getZ());
    }

    /**
     * The input (sin, cos) already has unit length; normalizing guards against rounding.
     */
    public final void setHeadingDir(float x, float y) {
        this.headingDir.set(x, y);
        this.headingDir.normalize();
    }

    public final void markFinished() {
        this.finished = true;
    }

    /**
     * countCheckpoint has already incremented checkpoint when justPassed is set, so subtracting 1
     * gives the one just reached; otherwise the result is −1.
     */
    public final int getPassedCheckpoint() {
        return this.justPassed ? this.checkpoint - 1 : -1;
    }

    public void tickIdle(float dt) {
    }

    /**
     * Records the move segment and the negated start and end heights both on this car and in
     * SharedState, and sets the shared collided flag. If the track flags the tile under the
     * player, the car slides off SharedState.hitWall at half speed and the result is 1; otherwise
     * it is 0.
     */
    public final int resolveCollisions(float timeStep) {
        int result = 0;
        this.bounds.setFromPoints(this.body.position, this.lastPos);
        this.rotVec.set(-this.body.position.getZ(), -this.lastPos.getZ(), 0.0F);
        SharedState.moveSegment.setFromPoints(this.body.position, this.lastPos);
        SharedState.heights.set(-this.body.position.getZ(), -this.lastPos.getZ(), 0.0F);
        this.markCollided();

        if (this.track.isPlayerOnFlaggedTile()) {
            this.solveContact(timeStep, SharedState.hitWall, 0.5F, 0.3F);
            result = 1;
        }

        return result;
    }

    /**
     * speedFactor = 0.2 + (cap − speed)/cap, limited to 1. Example: at speed 0 it is 1 after the
     * limit, and at speed equal to cap it is 0.2. The method ends with freeze, so the body stays
     * where it is and only its direction and turn rate change.
     */
    private void solveContact(float timeStep, CollisionLine surface, float scale, float turnDamping) {
        float dot = Vec2.dot(this.velocity, surface.normal);
        float speed = this.velocity.length();
        float speedFactor;
        if ((speedFactor = 0.2F + (this.getConfig().getFrontStiffness() - speed) / this.getConfig().getFrontStiffness()) > 1.0F) {
            speedFactor = 1.0F;
        }

        // Slide along the surface and push away from it
        this.tmpVec.set(this.velocity.getX() - 1.0F * dot * surface.getNormalX(), this.velocity
                .getY() - 1.0F * dot * surface.getNormalY());
        // The normal component is removed and the rest normalized, leaving the direction along the
        // surface; alignment is near 1 when that direction is parallel to it.
        this.tmpVec.normalize();
        float alignment = 1.0F - Math.abs(this.tmpVec.getX() * surface.getNormalX() + this.tmpVec.getY() * surface
                .getNormalY());
        float push = (alignment + speedFactor) / 2.0F;
        this.tmpVec.add(surface.getNormalX() * push * 4.0F * timeStep, surface
                .getNormalY() * push * 4.0F * timeStep);
        float newSpeed;
        // Example: scale 0.5 at speed 10 gives 5, and speed 3 gives 1.5, which is raised to the
        // minimum of 2.
        if ((newSpeed = scale * this.velocity.length()) < 2.0F) {
            newSpeed = 2.0F;
        }

        this.tmpVec.normalize();
        this.tmpVec.scale(newSpeed);
        float newZ = this.velocity.getZ();
        // Z is chosen so that the new direction is perpendicular to the ground normal and the car
        // follows the surface.
        if (this.grounded && this.hitInfo != null && this.hitInfo.getNormalZ() != 0.0F) {
            this.refreshGround();
            newZ = -(this.hitInfo.getNormalX() * this.tmpVec.getX() + this.hitInfo
                    .getNormalY() * this.tmpVec.getY()) / this.hitInfo.getNormalZ();
        }

        this.body.setDirection(this.tmpVec.getX(), this.tmpVec.getY(), newZ);
        this.tmpVec.set(this.cosHeading * this.tmpVec.getY() + this.sinHeading * this.tmpVec
                .getX(), -this.sinHeading * this.tmpVec.getY() + this.cosHeading * this.tmpVec.getX());
        this.body.panTo(this.tmpVec.getX(), this.tmpVec.getY());
        float turn;
        // Nonzero turn rates are pushed out to at least 1.5 in size; exactly 0 stays 0. The sign
        // then follows the direction of travel along the heading.
        if ((turn = turnDamping * this.body.speed * this.body.getVelocityLength()) < 1.5F && turn > 0.0F) {
            turn = 1.5F;
        }

        if (turn > -1.5F && turn < 0.0F) {
            turn = -1.5F;
        }

        if (this.dirVec.getX() >= 0.0F) {
            this.body.setTurnRate(turn);
        } else {
            this.body.setTurnRate(-turn);
        }

        this.freeze();
    }

    /**
     * Refetches the ground normal at the body's current position before the contact solvers use
     * it.
     */
    public void refreshGround() {
        this.hitInfo = this.track.getNormalAt(this.body.getX(), this.body.getY());
    }

    /**
     * Mirrors a point across the contact line using twice its signed depth, then takes the unit
     * direction between that point and reference. The speed is |velocity|·scale plus (1 − scale)
     * of the other car's velocity. Example: scale 1 keeps this car's speed, and scale 0.1 takes
     * 10% of it plus 90% of the other's velocity. No freeze happens here; collideWith has already
     * frozen both cars.
     */
    public final void solveWallContact(CollisionLine surface, Vec3 reference, float scale, float turnDamping, Vec3 otherVelocity) {
        scratchVec.subtract(reference, this.velocity);
        float depth = -surface.signedDistance(scratchVec);
        this.tmpVec.addVector(surface.normal);
        this.tmpVec.scale(2.0F * depth);
        this.tmpVec.add(scratchVec.getX(), scratchVec.getY());
        this.tmpVec.setDifference(this.tmpVec, reference);
        this.tmpVec.normalize();
        this.tmpVec.scale(this.velocity.length() * scale);
        this.tmpVec.translate(otherVelocity.getX() * (1.0F - scale), otherVelocity.getY() * (1.0F - scale));

        float newZ = this.velocity.getZ();
        if (this.grounded && this.hitInfo != null && this.hitInfo.getNormalZ() != 0.0F) {
            this.refreshGround();
            newZ = -(this.hitInfo.getNormalX() * this.tmpVec.getX() + this.hitInfo
                    .getNormalY() * this.tmpVec.getY()) / this.hitInfo.getNormalZ();
        }

        this.body.setDirection(this.tmpVec.getX(), this.tmpVec.getY(), newZ);
        this.tmpVec.set(this.cosHeading * this.tmpVec.getY() + this.sinHeading * this.tmpVec
                .getX(), -this.sinHeading * this.tmpVec.getY() + this.cosHeading * this.tmpVec.getX());
        this.body.panTo(this.tmpVec.getX(), this.tmpVec.getY());
        float turn;
        if ((turn = turnDamping * this.body.speed * this.body.getVelocityLength()) < 1.5F && turn > 0.0F) {
            turn = 1.5F;
        }

        if (turn > -1.5F && turn < 0.0F) {
            turn = -1.5F;
        }

        if (this.dirVec.getX() >= 0.0F) {
            this.body.setTurnRate(turn);
        } else {
            this.body.setTurnRate(-turn);
        }

    }

    /**
     * Predicts the heading after dt at the turn rate plus spin·dt. Below downforce step size, a
     * turn rate that would change sign is predicted as 0, matching the rule in integrate.
     */
    public final void updateAim(float dt) {
        if (!this.snapped) {
            int signBefore = MathUtil.sign(this.body.turnRate);
            float nextTurn;
            int signAfter = MathUtil.sign(nextTurn = this.body.turnRate + this.spin * dt);
            if (this.body.stepSize < this.getConfig().downforce && signBefore != 0 && signAfter != 0 && signBefore != signAfter) {
                nextTurn = 0.0F;
            }

            float dirX = (float) Math.sin(this.body.heading + dt * nextTurn);
            float dirY = (float) Math.cos(this.body.heading + dt * nextTurn);
            this.flatDir.set(dirX, dirY);
        }
    }

    /**
     * Drops the proposed move so integrate keeps the car where it is this frame.
     */
    public void freeze() {
        this.snapped = true;
        this.lastPos.set(this.body.getX(), this.body.getY(), this.body.getZ());
    }

    /**
     * Sort key ordered by checkpoint first and waypoint section second. Example: checkpoint 2,
     * waypoint data length 10 and laneIndex 3 give 23.
     */
    public final int getRaceIndex() {
        return this.checkpoint * this.track.getWaypointDataLength() + this.laneIndex;
    }

    /**
     * Commits the frame: it copies velocity to the body direction, records any waypoint section
     * crossed between the current and proposed positions, and moves the body. It then applies spin
     * to the turn rate, sets pitch and roll, advances the heading by turnRate plus dampingRate and
     * releases the brake. Resetting idleTimer keeps checkIdle from clearing the motion.
     */
    public void integrate(float dt) {
        this.idleTimer = 0.0F;
        this.body.setDirection(this.velocity.getX(), this.velocity.getY(), this.velocity.getZ());
        this.onTrack = false;
        int section;
        if ((section = this.track.findWaypoint(this.body.getX(), this.body.getY(), this.lastPos.getX(), this.lastPos.getY())) >= 0) {
            this.lastSeenCp = this.tickCount;
            this.laneIndex = section;
            this.onTrack = true;
        }

        this.body.setPositionSmooth(this.lastPos.getX(), this.lastPos.getY(), this.lastPos.getZ(), this.grounded);
        int signBefore = MathUtil.sign(this.body.turnRate);
        this.body.adjustTurnRate(this.spin * dt);
        int signAfter = MathUtil.sign(this.body.turnRate);
        // Stop spinning instead of flipping direction at low speed
        if (this.body.stepSize < this.getConfig().downforce && signBefore != 0 && signAfter != 0 && signBefore != signAfter) {
            this.body.setTurnRate(0.0F);
        }

        // When grounded, pitch and roll follow the terrain normal. The first frame off the ground
        // keeps the last targets, and later airborne frames aim roll at 0.3.
        if (this.steerApplied) {
            this.pendingReset = true;
            this.body.setPitch(MathUtil.angle(this.forwardVec.getY()));
            this.body.setTargetRoll(MathUtil.angle(this.forwardVec.getX()));
        } else if (this.pendingReset) {
            this.pendingReset = false;
        } else {
            this.body.setTargetRoll(0.3F);
        }

        this.body.smoothRoll(dt);
        this.body.addHeading(dt * (this.body.turnRate + this.config.dampingRate));
        this.body.releaseBrake();
        this.idleTimer = 0.0F;
    }

    /**
     * Steering as a fraction of suspensionRear. Example: steerAngle 0.15 with suspensionRear 0.3
     * gives 0.5.
     */
    public final float getSteerRatio() {
        return this.body.steerAngle / this.getConfig().suspensionRear;
    }

    /**
     * Each car is treated as a circle of radius 0.45, so they touch below a distance of 0.9,
     * measured from the body position for frozen cars and from lastPos otherwise. On contact the
     * other car gains stamina and both are frozen. With resolveForces false the method only
     * reports the hit.
     */
    public boolean collideWith(Player2 other, boolean resolveForces) {
        float distance;
        if ((distance = Vec2.distance(this.snapped ? this.body.position : this.lastPos, other.snapped ? other.body.position : other.lastPos)) < 0.45F + 0.45F) {
            other.gainEnergy();
            this.freeze();
            other.freeze();
            if (!resolveForces) {
                return true;
            } else {
                float centerDistance = Vec3.distance(this.body.position, other.body.position);
                this.sideVec.lerp(this.lastPos, this.body.position, 0.0F);
                this.frontVec.lerp(other.lastPos, other.body.position, 0.0F);
                this.bounds.setFromPoints(this.frontVec, this.sideVec);
                // When both cars are almost still and the two distances nearly agree, each keeps
                // its own speed (scale 1). Otherwise each takes 90% of the other's velocity.
                if (centerDistance - distance < 0.1F && this.body.stepSize < 0.1F && other.body.stepSize < 0.1F) {
                    this.solveWallContact(this.bounds, this.sideVec, 1.0F, 0.5F, other.velocity);
                    other.solveWallContact(this.bounds, this.frontVec, 1.0F, 0.5F, this.velocity);
                } else {
                    this.solveWallContact(this.bounds, this.sideVec, 0.1F, 0.5F, other.velocity);
                    other.solveWallContact(this.bounds, this.frontVec, 0.1F, 0.5F, this.velocity);
                }

                // The car that is behind gets slipBoost 0.25, unless this car sits 0.3 or more
                // higher.
                if (this.totalProgress > other.totalProgress && this.body.getZ() - other.body.getZ() < 0.3D) {
                    other.slipBoost = 0.25F;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Makes all input methods do nothing and stops countCheckpoint's timers.
     */
    public final void setDead() {
        this.dead = true;
    }

    public final void setSkin(int skin) {
        this.getConfig().setGear(skin);
    }

    public VehicleSpec getConfig() {
        return this.config;
    }

    /**
     * Timers advance only while the car is alive and the start has passed. A negative progress
     * reading changes nothing else.
     */
    public final void countCheckpoint(int delta, GameScreen3 ls) {
        if (!ls.active) {
            this.firstTick = false;
        }

        if (!this.dead && !this.firstTick) {
            this.tickCount += delta;
            this.timeSinceCheck += delta;
        }

        this.justPassed = false;
        float progress;
        if ((progress = this.track.distanceTo(this.body, this.lane)) >= 0.0F) {
            float change;
            // A jump up of more than 0.8 means the car went back across a boundary, so checkpoint
            // drops by one. Example: lastProgress 0.05 and progress 0.9 give a change of 0.85.
            if ((change = progress - this.lastProgress) > 0.8F) {
                Player2 self = this;
                self.checkpoint = self.checkpoint - 1;
            } else if (change < -0.9F || progress > 1.0F) {
                if (this.checkpoint == this.maxCheckpoint) {
                    if (this.bestTime == 0 || this.bestTime > this.timeSinceCheck) {
                        this.bestTime = this.timeSinceCheck;
                    }

                    this.timeSinceCheck = 0;
                    ++this.maxCheckpoint;
                    this.justPassed = true;
                }

                Player2 self = this;
                ++self.checkpoint;
            }

            this.lastProgress = progress;
            // Example: checkpoint 3 and progress 0.4 give 3.4.
            this.totalProgress = this.checkpoint + this.lastProgress;
            if (this.checkpoint >= 0) {
                this.firstTick = false;
            }

        }
    }

    public void onReset() {
    }

    /**
     * Overridable hook; here it only sets the shared collided flag.
     */
    public void markCollided() {
        SharedState.collided = true;
    }

    /**
     * The start grid has rows 4.2 apart and columns at ±1.4. Slots 0–1 sit in front, 2–3 in the
     * middle and 4–5 at the back, and other slots get no offset. A lone car on an inactive screen
     * moves forward 4.2.
     */
    public final void placeAtStart(float spawnX, float spawnY, float heading, GameScreen3 ls) {
        float offX = 0.0F;
        float offY = 0.0F;
        if (GameScreen3.opponentCount > 0) {
            if (this.slot == 0) {
                offX += 4.2000003F;
                offY += -1.4F;
            } else if (this.slot == 1) {
                offX += 4.2000003F;
                offY += 1.4F;
            } else if (this.slot == 2) {
                offY += -1.4F;
            } else if (this.slot == 3) {
                offY += 1.4F;
            } else if (this.slot == 4) {
                offX -= 4.2000003F;
                offY += -1.4F;
            } else if (this.slot == 5) {
                offX -= 4.2000003F;
                offY += 1.4F;
            }
        } else if (!ls.active) {
            offX = offX + 4.2000003F;
        }

        // The helpers get 2 − rotation, which equals the start tile's own rotation value; they
        // turn the grid offset to match the tile's direction.
        int rotation = 2 - this.track.getTile(this.track.startX, this.track.startY).rotation;
        float shiftY = GameUtil.pickRotated(2 - rotation, offX, offY);
        float shiftX = GameUtil.pickSigned(2 - rotation, offX, offY);
        this.body.setPosition(spawnX + shiftX, spawnY + shiftY, 0.0F);
        this.body.heading = heading;
        this.model.setTranslation(this.body.getX(), this.body.getY(), this.body.getZ());
        this.applyRotation();
    }

    public void load(DataInputStream stream) throws IOException {
    }

    public boolean isAirborne() {
        return false;
    }

    /**
     * Writes one 56-byte record: the counter as a long, then 12 floats (position, direction,
     * heading, roll, pitch, throttle, steerAngle and the body velocity's X and Y). A reader must
     * use this same order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeLong(this.saveCounter);
        ++this.saveCounter;
        stream.writeFloat(this.body.position.getX());
        stream.writeFloat(this.body.position.getY());
        stream.writeFloat(this.body.position.getZ());
        stream.writeFloat(this.body.direction.getX());
        stream.writeFloat(this.body.direction.getY());
        stream.writeFloat(this.body.direction.getZ());
        stream.writeFloat(this.body.heading);
        stream.writeFloat(this.body.roll);
        stream.writeFloat(this.body.pitch);
        stream.writeFloat(this.body.throttle);
        stream.writeFloat(this.body.steerAngle);
        stream.writeFloat(this.body.velocity.getX());
        stream.writeFloat(this.body.velocity.getY());
    }

    /**
     * Heading, roll and pitch are radians converted to degrees. panY is added after the
     * conversion, so it is taken as degrees, in the same order as the shadow pose.
     */
    public final void applyRotation() {
        this.model.setRotation(-this.body.heading / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
        this.model.addRotation(this.body.roll / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
        this.model.addRotation(-this.body.pitch / 3.1415927F * 180.0F + this.body.panY, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Called by render so the model always matches the body's latest pose.
     */
    public final void syncTransform() {
        this.model.setTranslation(this.body.getX(), this.body.getY(), this.body.getZ());
        this.applyRotation();
    }

}
