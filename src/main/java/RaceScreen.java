/*
 * Runs one race on the level's tile track. init, or restore when replay bytes are given, builds a
 * car for every player slot, places them at the start and points every camera at the player's car.
 * Each update then applies key and pointer input, steps physics, resolves car-to-car collisions,
 * counts checkpoints and moves the cameras. onEnter draws the 3D scene through currentMode, and
 * paint overlays the weather effect. Input methods only set keyStates, pointerSteer and turnInput,
 * which update reads on the next step. A constructor must have run before update or onEnter, since
 * both use cars, track and renderer without null checks.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends BaseScreen {
    private SceneLayer renderer = null;
    private Player2 playerCar = null;
    private TileMap track = null;
    /**
     * Static, so every RaceScreen instance shares the camera selection; getCurrentMode exposes it
     * to other code.
     */
    private static SceneNode currentMode = null;
    public static SceneNode gameMode = new ChaseCamera2();
    public static SceneNode attractMode = new ChaseCamera3();
    private static ChaseCamera4 replayMode = new ChaseCamera4();
    /**
     * finishMode is not in modes, so cycling cameras never reaches it; update switches to it only
     * once the player's car is dead.
     */
    private static ChaseCamera finishMode = new ChaseCamera();
    private Particles weatherEffect = null;
    /**
     * The order matters: modeIndex is saved with Settings.setCameraMode and read back in onHide,
     * and updateMode always advances modes[0] and modes[1] but advances modes[2] only while it is
     * current.
     */
    private static SceneNode[] modes = {gameMode, attractMode, replayMode};
    private static int modeIndex = 0;

    private long startTime = 0;
    private int secondFrames = 0;
    private int lastSecond = 0;
   
    public boolean[] keyStates = new boolean[10];	//keyStates[0-4] are accelerate, brake, steer, steer opposite, switch camera.
    private Player2[] cars = null;
    /**
     * Seconds since the race began. Below 3.0 the countdown runs and the cars get zero time, and
     * below 6.1 the HUD countdown value is refreshed.
     */
    public float elapsed = 0.0f;
    private boolean finished = false;
    private boolean cachedFlag = false;
    private boolean cachedOption = false;
    private int cachedVersion = 0;
    /**
     * 0 before the first update, 1 during the countdown, 2 after it and 3 while the player's car
     * is dead; update passes it to SoundManager.setLapState each step.
     */
    private int phase = 0;
    /**
     * Set at the end of each update and cleared after drawing. While it is false, onEnter recounts
     * checkpoints with a zero delta.
     */
    private boolean needsRedraw = false;
    private GameScreen3 level = null;

    private int[] inputAxes = {0, 0, 0};
    private Flags hud = null;
    public boolean crashed = false;
    /**
     * Negative means the pointer is braking: onPointerPressed sets it to -1 and onPointerTap sets
     * it back to 0.
     */
    private float turnInput = 0.0f;
    /**
     * Only ever 0, 1.1 or -1.1 after onPointerPressed; the sign picks the steering direction in
     * update.
     */
    private float pointerSteer = 0.0f;
    
    public RaceScreen( Mainframe mainframe, GameScreen3 parent ) {
	super.mainframe = mainframe;
	this.level = parent;
	init();
    }

    /**
     * Same as the first constructor, except that the player's car is read from replayData instead
     * of from the resource archive.
     */
    public RaceScreen( Mainframe mainframe, GameScreen3 parent, byte[] replayData ) {
	super.mainframe = mainframe;
	this.level = parent;
	restore( replayData );
    }

    public static SceneNode getCurrentMode() {
        return currentMode;
    }

    private void init() {
	SoundManager.ensureInstance();
        hud = new Flags();
        gameMode.resetTransform();
        attractMode.resetTransform();

        modeIndex = 0;
        currentMode = modes[modeIndex];
	selectRenderer();

        // One car per player slot, level.me in all. cars[level.curPlayer] becomes playerCar.
        cars = new Player2[level.me];
	if (!Settings.gcDisabled) {
	    System.gc();
	}
	
	track = level.tileMap;
	track.computePath();
	
	for (int i = 0; i < level.me; i++) {
	    // The curPlayer check comes first, so if curPlayer also equals getHighlight, that slot
	    // still gets a Player2 or Creature and not a GhostPlayer.
	    if (i == level.curPlayer) {
		if (!level.active)
		    cars[i] = new Player2(
				    GameData.gameGraphics, ResourceArchive.open("/cars/" + level.getPlayerName(i)), i, track, level.getPlayerScore(i));
		else
		    cars[i] = new Creature(
				    GameData.gameGraphics, ResourceArchive.open("/cars/" + level.getPlayerName(i)), i, track, level.getPlayerScore(i));
	    } else if (i == level.getHighlight()) {
		cars[i] = new GhostPlayer(
				    GameData.gameGraphics, ResourceArchive.open("/cars/" + level.getPlayerName(i)), i, track, level.getPlayerScore(i));
	    } else {
		cars[i] = new Creature(
				    GameData.gameGraphics, ResourceArchive.open("/cars/" + level.getPlayerName(i)), i, track, level.getPlayerScore(i));
		cars[i].setSkin(GameScreen3.opponentLevel);
	    }
	}
	
	playerCar = cars[level.curPlayer];
	
	// Every car starts at the same curve point. On an active level that point is one walkX/walkY
	// step from the start tile, and each car is also pushed forward.
	for (int i = 0; i < level.me; i++) {
            Vec3 startPos;
            if (!level.active)
                startPos = track.buildCurve(track.startX, track.startY);
            else {
                int nx = track.walkX(track.startX, track.startY, 1);
                int ny = track.walkY(track.startX, track.startY, 1);
                startPos = track.buildCurve(nx, ny);
            }

            cars[i].placeAtStart(startPos.getX(), startPos.getY(), startPos.getZ(), level);
            if (level.active)
                cars[i].pushForward();
	}

	// Passes the player's body to each mode's render so every camera starts out at the player's
	// car, not just the current one.
	for (int i = 0; i < modes.length; i++) {
	    modes[i].render(playerCar.body);
	}
	
	// onHide compares these cached values with the live settings to decide whether the track and
	// car models must be reloaded.
	cachedFlag = Settings.getModelFlag();
        cachedOption = Settings.getModelOption();
        
        // Level 1 gets speed lines and level 2 gets snow; other levels get no effect. An
        // IOException leaves weatherEffect null, which paint and update both check for.
        try {
            if (Settings.currentLevel == 1) {
                weatherEffect = new SpeedLines(20, mainframe.getWidth(), mainframe.getHeight());
            } else if (Settings.currentLevel == 2) {
                weatherEffect = new Particles("/images/snow", 20, mainframe.getWidth(), mainframe.getHeight());
            }
        } catch (IOException e) {}
        
        SoundManager.resume();        
    }

    /**
     * Repeats init step for step, except that only the player's slot reads the saved bytes and
     * there is no ghost car and no opponent skin. A new ByteArrayInputStream is made per use, so
     * it reads from the first byte.
     */
    private void restore( byte[] save ) {
	SoundManager.ensureInstance();
        hud = new Flags();
        gameMode.resetTransform();
        attractMode.resetTransform();

        modeIndex = 0;
        currentMode = modes[modeIndex];
	selectRenderer();

        cars = new Player2[level.me];
	if (!Settings.gcDisabled) System.gc();

	track = level.tileMap;
	track.computePath();
	
	// Only the current player's car is built from the saved data; the others come from the archive.
	for (int i = 0; i < level.me; i++) {
	    if (i == level.curPlayer) {
		if (!level.active)
		    cars[i] = new Player2(
					GameData.gameGraphics, new ByteArrayInputStream(save), i, track, level.getPlayerScore(i));
		else
		    cars[i] = new Creature(
					GameData.gameGraphics, new ByteArrayInputStream(save), i, track, level.getPlayerScore(i));
	    } else {
		cars[i] = new Creature(
				    GameData.gameGraphics, ResourceArchive.open("/cars/" + level.getPlayerName(i)), i, track, level.getPlayerScore(i));
	    }
	}
	
	playerCar = cars[level.curPlayer];
	
	for (int i = 0; i < level.me; i++) {
            Vec3 startPos;
            if (!level.active)
                startPos = track.buildCurve(track.startX, track.startY);
            else {
                int nx = track.walkX(track.startX, track.startY, 1);
                int ny = track.walkY(track.startX, track.startY, 1);
                startPos = track.buildCurve(nx, ny);
            }

            cars[i].placeAtStart(startPos.getX(), startPos.getY(), startPos.getZ(), level);
            if (level.active)
                cars[i].pushForward();
	}

	for (int i = 0; i < modes.length; i++) {
	    modes[i].render(playerCar.body);
	}
	
	cachedFlag = Settings.getModelFlag();
        cachedOption = Settings.getModelOption();
        
        try {
            if (Settings.currentLevel == 1) {
                weatherEffect = new SpeedLines(20, mainframe.getWidth(), mainframe.getHeight());
            } else if (Settings.currentLevel == 2) {
                weatherEffect = new Particles("/images/snow", 20, mainframe.getWidth(), mainframe.getHeight());
            }
        } catch (IOException e) {}
        
        SoundManager.resume();        
    }

    /**
     * Stops sound and drops the references to the scene, track and cars. It walks cars by
     * level.me, so cars must still be set when this runs.
     */
    public final void reset() {
	SoundManager.suspend();
	weatherEffect = null;
	renderer = null;
	track = null;
	playerCar = null;
	for (int i = 0; i < level.me; i++) {
	    cars[i] = null;
	}
	cars = null;
    }

    /**
     * A detail level below 2 selects SkyBackground and anything higher selects BackgroundLayer.
     * The level is stored in cachedVersion so that onHide rebuilds the renderer only after it
     * changes.
     */
    private void selectRenderer() {
	cachedVersion = Settings.detailLevel;
	renderer = (Settings.detailLevel < 2) ? (SceneLayer)new SkyBackground()
		: (SceneLayer)new BackgroundLayer();
    }

    public final void onEnter() {
        try {
            // The checkpoint recount runs when no update has happened since the last draw, or
            // whenever a highlighted ghost slot exists.
            if ((!needsRedraw) || (level.getHighlight() >= 0)) {
                for (int i = 0; i < level.me; i++) {
                    cars[i].countCheckpoint(0, level);
                }
            }
	    Renderer3D display = mainframe.renderer;
	    // Background first, then the camera transform, then the visible track and cars. The
	    // player's shadow is drawn only if the current camera reports itself visible.
	    renderer.render(display, currentMode);
            display.setCameraTransform(currentMode.transform);
	    track.renderVisible(display, currentMode, cars);
	    if (currentMode.isVisible()) {
		playerCar.drawShadow(display);
	    }
            for (int i = 0; i < cars.length; i++) {
                cars[i].render(display);
            }
	    needsRedraw = false;
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * The weather overlay is drawn before the finished check, so it keeps drawing after the race
     * ends while the frame counting stops.
     */
    public final void paint( Graphics display ) {
        if (Settings.getEffectsQuality() > 0) {
            if ((Settings.currentLevel == 1 || Settings.currentLevel == 2) && weatherEffect != null) {
                weatherEffect.draw(display);
            }
        }
        
	if (finished) return;
	
	long currentTime = System.currentTimeMillis() - startTime; 
	// The second is taken modulo 60. From 59 to 0 the difference is -59, so secondFrames is not
	// reset at a minute boundary.
	int currentSecond = (int)((currentTime/1000L) % 60L);
	secondFrames++;

	if (currentSecond - lastSecond > 0) {
	    secondFrames = 0;
	}
        lastSecond = currentSecond;
    }

    public final boolean isLevelDone() {
	// Delegates to the track using the current camera's frustum.
	return track.hasOpenSide(currentMode.frustum);
    }

    public final void setElapsed(float remaining) {
        // Takes values of 3 or more, or values below the current time. With elapsed at 1.2, a
        // value of 2.0 is ignored and 0.5 is taken, so a countdown can be pushed back but not
        // forward.
        if (remaining >= 3.0f || remaining < this.elapsed) {
            this.elapsed = remaining;
        }
    }

    public final boolean isStageReady() {
	if (elapsed >= 3.0f) return true;
	return false;
    }

    public final void update( float delta ) {
        try {
	    // Because of precedence, the limit is 0.5 only when GC is enabled and limitFrameStep is
	    // false, and 0.2 otherwise. For example, a 0.3 s step with GC disabled is dropped
	    // entirely.
	    if (delta > ((!Settings.gcDisabled) && (!Settings.limitFrameStep()) ? 0.5f : 0.2f)) return;
            
            // Keeps the real step because delta is zeroed during the countdown; on an active level
            // some car calls still use raw.
            float raw = delta;
            
	    if (phase == 0) phase = 1;
            
            if (Settings.getEffectsQuality() > 0) {
                if ((Settings.currentLevel == 1 || Settings.currentLevel == 2) && weatherEffect != null) {
                    weatherEffect.update(delta, playerCar.body.stepSize, currentMode.getX());
                }
            }

            crashed = false;
            elapsed += delta;

            if (elapsed < 6.1f) {
		// Whole seconds of the countdown: an elapsed of 2.7 shows 2.
		level.gameHud.countdownStep = (byte)(int)elapsed;
	    }
            
            // During the countdown only the cameras move, and the cars' input and physics get zero
            // time.
            if (elapsed < 3.0f) {
		updateMode(delta);
		delta = 0.0f;
	    } else {
		// phase is 1 only before this branch first runs, so on an active level markFinished is
		// called on cars[0] once, on the first step after the countdown.
		if ((phase == 1) && level.active) {
		    cars[0].markFinished();
		}

		phase = 2;
	    }

	    if (playerCar.dead) phase = 3;
            SoundManager.setLapState(phase);
	    // On an active level during the countdown, lap state 50 is sent right after the phase
	    // value.
	    if (level.active && (phase == 1)) SoundManager.setLapState(50);
	    track.setPosition(playerCar.body);

	    // Cars still short of lapCount tick idle. On an active level car 0 ticks only during the
	    // countdown, and with raw time.
	    for (int i = 0; i < level.me; i++) {
		if (cars[i].maxCheckpoint < level.lapCount) {
		    if (level.active && (i == 0)) {
			if (elapsed < 3.0f)
			    cars[i].tickIdle(raw);
		    } else cars[i].tickIdle(delta);
		}
	    }

            if (!playerCar.dead) {
                // The key is cleared here, so one press advances exactly one camera, wrapping from
                // 2 back to 0, and the choice is saved.
                if (keyStates[4]) {
                    modeIndex = (modeIndex + 1) % modes.length;
                    currentMode = modes[modeIndex];
                    keyStates[4] = false;
                    Settings.setCameraMode(modeIndex);
                    Settings.saveData();
                }

                if (keyStates[2]) {
                    playerCar.steerAuto(delta);
                }
                
                if (keyStates[3]) {
                    playerCar.steerAutoOpposite(delta);
		}
                
                // Positive pointer steering calls steerAutoOpposite and negative calls steerAuto.
                // Both get delta scaled by 1.1.
                if (pointerSteer > 0.0f) playerCar.steerAutoOpposite(delta * pointerSteer);
		else if (pointerSteer < 0.0f) playerCar.steerAuto(-delta * pointerSteer);

                if (Settings.getBonus() > 0) {
                    // The axis is divided by 1000 when the bonus is 1 and by 600 otherwise, capped
                    // at 1.1, then 0.1 is taken off as a dead zone. With bonus 1 and an axis of
                    // -800 that gives 0.8, then 0.7, signed by MathUtil.sign.
                    float steer = Math.abs(inputAxes[1]/(Settings.getBonus() == 1 ? 1000.0f : 600.0f));
                    if (steer > 1.1f) steer = 1.1f;
                    steer -= 0.1f;

                    if (steer < 0.0f) steer = 0.0f;
                    playerCar.centerSteer(MathUtil.sign(inputAxes[1]) * steer);
                }

                boolean accelerating;
                
                // without a bound accelerate key the car accelerates on its own unless braking by pointer at low speed
                if (keyStates[0] || (!keyStates[1] && Settings.getTableValue(0) == Integer.MAX_VALUE
                    && (turnInput >= 0.0f || (playerCar.body.stepSize > 0.10f && !playerCar.body.moving)))) {
		    playerCar.accelerate(delta);
                    accelerating = true;
		} else {
                    accelerating = false;
                }
                
		SoundManager.setAccelerating(accelerating);

                boolean braking = false;
                if ((keyStates[1] || turnInput < 0.0f)) {
                    // The pointer brake is scaled by -turnInput, so a value of -1 brakes with the
                    // full delta, the same as the brake key.
                    if (turnInput < 0.0f) playerCar.brake(-turnInput * delta);
		    else playerCar.brake(delta);
		    braking = true;
		}

		SoundManager.setBraking(braking);
	    }
	    
	    // On an active level during the countdown, cars move on raw time even though delta is
	    // zero.
	    for (int i = 0; i < level.me; i++) {
		if ((level.active) && (elapsed < 3.0f)) {
		    cars[i].updateFrame(raw);
		    cars[i].updatePhysics(raw);
		} else {
		    cars[i].updateFrame(delta);
		    cars[i].updatePhysics(delta);
		}
	    }
            
            for (int i = 0; i < 1; i++) {
                cars[i].updateAim(delta);
	    }

	    // Checks each pair once, from the higher indexes down. A hit involving the player vibrates
	    // for 50 ms times the vibration setting and re-runs physics for both cars.
	    for (int i = level.me - 2; i >= 0; --i) {
		for (int n = i + 1; n < level.me; ++n) {
		    if (cars[i].collideWith(cars[n], true)) {
			if (i == level.curPlayer || n == level.curPlayer) {
			    crashed = true;
                            SoundManager.setVibrateMs(50 * Settings.getVibration());
			}
                        
			cars[i].updatePhysics(delta);
			cars[n].updatePhysics(delta);
		    }
		}
	    }

	    for (int i = 0; i < level.me; i++) {
		if ((level.active) && (elapsed < 3.0f)) {
		    cars[i].resolveCollisions(delta);
		} else {
		    cars[i].resolveCollisions(delta);
		}
	    }

	    // A snapped player car counts as a crash and gets an extra physics pass and an extra
	    // collision pass.
	    if (cars[level.curPlayer].snapped) {
		crashed = true;
		SoundManager.setVibrateMs(50 * Settings.getVibration());
		cars[level.curPlayer].updatePhysics(delta);
		cars[level.curPlayer].resolveCollisions(delta);
	    }

	    for (int i = 0; i < level.me; i++) {
		cars[i].updateAim(delta);
	    }

	    // A second pass over every pair with the false flag, this time ignoring the result.
	    for (int i = level.me - 2; i >= 0; --i) {
		for (int n = i + 1; n < level.me; ++n) {
		    cars[i].collideWith(cars[n], false);
		}
	    }

	    // Only cars that are not snapped integrate their motion; snapped cars run checkIdle
	    // instead.
	    for (int i = 0; i < level.me; i++) {
		if (!cars[i].snapped) {
                    if ((level.active) && (elapsed < 3.0f)) {
			cars[i].integrate(raw);
                    } else {
			cars[i].integrate(delta);
		    }
                } else {
		    if (i == level.curPlayer) {
			crashed = true;
                    }
                
		    cars[i].checkIdle(delta);
		}
	    }

            // Speed as a percentage of the car's maximum: a stepSize of 0.6 against a max speed of
            // 1.2 gives 50.
            SoundManager.setSpeedLevel((playerCar.body.stepSize/playerCar.getConfig().getMaxSpeed()) * 100.0f);
            // Skid sound plays only while the player is alive, stepSize is above 0.5 and |panX| is
            // above 0.4.
            SoundManager.setSkidding((!playerCar.dead) && (playerCar.body.stepSize > 0.50f) && (Math.abs(playerCar.body.panX) > 0.40f));

	    for (int i = 0; i < level.me - 1; i++) {
		for (int n = i + 1; n < level.me; n++) {
		    // If both cars of a pair are snapped and the lower-indexed one is not airborne, the
		    // higher-indexed car is reset.
		    if (cars[i].snapped && cars[n].snapped
			&& (!cars[i].isAirborne())) {
			cars[n].onReset();
		    }
		}
	    }

            // Milliseconds, truncated: a 0.016 s step gives 16.
            int intDelta = (int)(delta * 1000.0f);
            for (int i = 0; i < level.me; i++) {
                cars[i].countCheckpoint(intDelta, level);
                if (cars[i].maxCheckpoint >= level.lapCount) {
                    // pickOrder runs only while the car is not yet dead and setDead follows, so
                    // each car's finishing place is recorded once.
                    if (!cars[i].dead) level.pickOrder(i);
                    cars[i].setDead();
                }
		}

	    if ((!finished) && cars[level.curPlayer].dead) {
		// Copies the active camera's state so the finish camera continues from the same view.
		// finished then stops this block and showResult from running again.
		if (currentMode != finishMode) {
		    finishMode.copyState(currentMode);
		    currentMode = finishMode;
		}

		updateMode(delta);
		finished = true;
		level.showResult();
	    }

	    needsRedraw = true;

	    if (playerCar.dead) {
		updateMode(delta);
		return;
	    }

	    if (playerCar.maxCheckpoint >= level.lapCount) return;
	    updateMode(delta);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public final Player2 getCar( int index ) {
	return cars[index];
    }

    /**
     * The finish camera, once active, is the only one advanced. Otherwise the game and attract
     * cameras always advance so that switching to one finds it already tracking the car.
     */
    private void updateMode( float dt ) {
        if (currentMode == finishMode) {
            finishMode.update(playerCar.body, dt);
            return;
        }

        modes[0].update(playerCar.body, dt);
        modes[1].update(playerCar.body, dt);
	if (currentMode == replayMode) modes[2].update(playerCar.body, dt);
    }
    
    public final void handleKey( int idx ) {
	// A key matches either through its game action or its raw code compared against the Settings
	// table entry, or through a fixed raw code. From phase 2, actions 9 and 10 map to accelerate
	// and brake, swapped between orientations 1 and 3.
	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(0))
		|| (idx == Settings.getTableValue(0))
		|| (idx == 113)
		|| ((Settings.getPhase() >=  2) && (((this.mainframe.getGameAction(idx) == 9) && Settings.getOrientation() == 3) 
			|| ((this.mainframe.getGameAction(idx) == 10) && Settings.getOrientation() == 1))))
	    keyStates[0] = true;

	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(1))
		|| (idx == Settings.getTableValue(1))
		|| (idx == 97)
		|| ((Settings.getPhase() >= 2) && (((this.mainframe.getGameAction(idx) == 9) && Settings.getOrientation() == 1) 
			|| ((this.mainframe.getGameAction(idx) == 10) && Settings.getOrientation() == 3))))
	    keyStates[1] = true;

	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(2))
		|| (idx == Settings.getTableValue(2))
		|| (idx == 110)) {
	    keyStates[2] = true;
	}

	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(3))
		|| (idx == Settings.getTableValue(3))
		|| (idx == 109)) {
	    keyStates[3] = true;
	}

	if ((mainframe.getGameAction(idx) == Settings.getTableValue(4))
		|| (idx == Settings.getTableValue(4))) {
	    keyStates[4] = true;
	}
    }

    /**
     * Mirrors handleKey test for test. The two must stay identical, or a pressed flag could never
     * be cleared.
     */
    public final void handleAction( int idx ) {
	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(0))
		|| (idx == Settings.getTableValue(0))
		|| (idx == 113)
		|| ((Settings.getPhase() >= 2) && (((this.mainframe.getGameAction(idx) == 9) && Settings.getOrientation() == 3) 
			|| ((this.mainframe.getGameAction(idx) == 10) && Settings.getOrientation() == 1))))
	    keyStates[0] = false;

	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(1))
		|| (idx == Settings.getTableValue(1))
		|| (idx == 97)
		|| ((Settings.getPhase() >= 2) && (((this.mainframe.getGameAction(idx) == 9) && Settings.getOrientation() == 1) 
			|| ((this.mainframe.getGameAction(idx) == 10) && Settings.getOrientation() == 3))))
	    keyStates[1] = false;

	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(2))
		|| (idx == Settings.getTableValue(2))
		|| (idx == 110)) {
	    keyStates[2] = false;
	}

	if ((this.mainframe.getGameAction(idx) == Settings.getTableValue(3))
		|| (idx == Settings.getTableValue(3))
		|| (idx == 109)) {
	    keyStates[3] = false;
	}

	if ((mainframe.getGameAction(idx) == Settings.getTableValue(4))
		|| (idx == Settings.getTableValue(4))) {
	    keyStates[4] = false;
	}
    }

    public final void resume() {
	onHide();
    }

    /**
     * Applies settings that changed while the screen was away: the renderer when the detail level
     * changed, the saved camera, and the models when the flags changed, or only the track overlay
     * when high detail differs.
     */
    public final void onHide() {
	if (cachedVersion != Settings.detailLevel) {
	    selectRenderer();
	}

        modeIndex = Settings.getCameraMode();
        currentMode = modes[modeIndex];

	try {
	    if ((cachedFlag != Settings.getModelFlag()) || (cachedOption != Settings.getModelOption())) {
		track.paint(GameData.gameGraphics);
		for (int i = 0; i < level.me; i++) {
		    cars[i].loadModel(GameData.gameGraphics, true);
		}

		cachedFlag = Settings.getModelFlag();
                cachedOption = Settings.getModelOption();
	    } else if (Settings.highDetail != ActorModel.useHighDetail) {
		track.paintOverlay(GameData.gameGraphics);
	    }

	    for (int i = 0; i < level.me; i++) {
		cars[i].initFromLoader(GameData.gameGraphics);
	    }
            SoundManager.release();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public final void onShow() {
	// Clears every key flag, including the unused slots, so nothing stays held across a screen
	// switch.
	for (int i = 0; i < keyStates.length; i++) {
	    keyStates[i] = false;
	}
        SoundManager.hold();
    }

    public final void onPointerPressed(int x, int y) {
        if (Settings.getOrientation() == 0) {
            // Integer offset from the centre: with viewWidth 240 and x 180, 1.5*60/240 is 0.375,
            // which the lines below snap to 1.1. Touching the bottom third also brakes.
            pointerSteer = 1.5f*(x - GameUtil.viewWidth/2)/GameUtil.viewWidth;
            if (y > (2*GameUtil.viewHeight)/3) turnInput = -1.0f;
        } else if (Settings.getOrientation() == 1) {
            pointerSteer = 1.5f*(y - GameUtil.viewHeight/2)/GameUtil.viewHeight;
            if (x < GameUtil.viewWidth/3) turnInput = -1.0f;
        } else if (Settings.getOrientation() == 3) {
            pointerSteer = 1.5f*(GameUtil.viewHeight/2 - y)/GameUtil.viewHeight;
            if (x > (2*GameUtil.viewWidth)/3) turnInput = -1.0f;
        }
        
        if (pointerSteer > 0.0f) pointerSteer = 1.1f;
        if (pointerSteer < 0.0f) pointerSteer = -1.1f;
    }
    
    /**
     * Any tap clears both the pointer steering and the pointer brake.
     */
    public final void onPointerTap(int x, int y) {
        turnInput = 0.0f;
        pointerSteer = 0.0f;
    }
}
