/*
 * Drives the game from one GameCanvas. initialize starts a thread whose run loop times each pass,
 * updates the active screen and SceneOverlay, then draws and flushes a frame. Three screen slots
 * are shared by that thread and the event thread: sceneState holds a MainMenuScreen or GameScreen,
 * currentScene holds the running scene, and activeScreen holds whichever screen gets input,
 * updates and paint. Switch methods null activeScreen and sleep before teardown, rebuild the
 * slots, reset the timer, then set activeScreen. pendingMode records which start method built the
 * scene, so that it can be rebuilt.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class Mainframe extends GameCanvas implements Runnable {
    /**
     * stopLoop writes this from any thread and the loop thread reads it each pass, hence volatile.
     * Clearing it ends run, which then calls shutDown.
     */
    public volatile boolean running;
    public Renderer3D renderer;
    private FrameTimer timer;
    /**
     * Holds the scene built by the last start method. While that scene runs, activeScreen is the
     * same object, and drawFrame and checkOverlay test for it by identity.
     */
    private GameScreen3 currentScene;
    public BaseScreen sceneState;
    private BaseScreen activeScreen;
    private Thread gameThread;
    /**
     * When true, the next loop pass updates but draws nothing. run clears it after every pass, so
     * one set suppresses at most one frame.
     */
    private boolean skipFrame;
    public Graphics graphics;
    public MapScreen campaignMap;
    /**
     * True while pauseScene rebuilds a scene of the same kind. Teardown then keeps sceneState and
     * skips rewards and the menu rebuild.
     */
    private boolean inTransition;
    /**
     * The value is 0 for a switchScene scene, 1 for startBonusScene, 2 for startSubScene and 3 for
     * startShop.
     */
    private int pendingMode;
    /**
     * Set only around the rebuildScene call in restartScene, so that rebuild gives no reward or
     * bonus.
     */
    private boolean inPointerRefresh;
    /**
     * Any value above zero draws the loading bar and its glyph over every frame that is not the
     * running scene.
     */
    public volatile static int loadingProgress = 0;
    /**
     * Set during teardowns. keyPressed drops keys while it is true; keyReleased does not check it.
     */
    private boolean paused;
    /**
     * While true, each updateGame calls switchScene again. switchScene returns early until the
     * SceneOverlay queue is empty, then proceeds.
     */
    private boolean adPending;

    public Mainframe() {
        super(false);
        running = false;
        renderer = null;
        timer = null;
        currentScene = null;
        sceneState = null;
        activeScreen = null;
        gameThread = null;
        skipFrame = false;
        graphics = null;
        campaignMap = null;
        inTransition = false;
        pendingMode = 0;
        inPointerRefresh = false;
        paused = false;
        adPending = false;
    }

    private void drawFrame() {
        // Read once: a key handler on the event thread may switch screens during the frame.
        BaseScreen activeScreen = this.activeScreen;
        // Each frame starts with the whole screen as its clip: some drawing narrows the clip of
        // the shared Graphics and leaves it so.
        graphics.setClip(0, 0, getWidth(), getHeight());
        // This 2D layer sits under the 3D pass. It is skipped when an active overlay shows its own
        // background.
        if (activeScreen != null && (!SceneOverlay.isActive() || !SceneOverlay.isBackgroundShown()))
            activeScreen.paintOverlay(graphics);
        try {
            // viewHeight only grows, keeping the tallest clip seen so far.
            if (graphics.getClipHeight() > GameUtil.viewHeight)
                GameUtil.viewHeight = graphics.getClipHeight();
            // begin and end bracket all 3D drawing, and the finally releases the renderer even
            // when a screen throws.
            renderer.begin(graphics);
            // The running scene draws its 3D part alone; any other screen shares the pass with the
            // overlay's 3D scene.
            if (activeScreen != null && activeScreen == currentScene)
                activeScreen.onEnter();
            else {
                if (activeScreen != null
                        && (!SceneOverlay.isActive() || !SceneOverlay.isBackgroundShown()))
                    activeScreen.onEnter();
                if (SceneOverlay.isActive())
                    SceneOverlay.renderScene();
            }
        } catch (Exception ex) {
            logError(ex);
        } finally {
            renderer.end();
        }

        // The running scene paints last and returns, so no overlay or loading bar is drawn over
        // it.
        if (activeScreen != null && activeScreen == currentScene) {
            activeScreen.paint(graphics);
            return;
        }
        // An inactive but visible overlay is drawn beneath the active screen, and an active one
        // above it.
        if (!SceneOverlay.isActive() && SceneOverlay.isVisible())
            SceneOverlay.draw(graphics);
        if (activeScreen != null
                && (!SceneOverlay.isActive() || !SceneOverlay.isBackgroundShown()))
            activeScreen.paint(graphics);
        if (SceneOverlay.isActive())
            SceneOverlay.draw(graphics);

        // The bar is 100 by 10 pixels, centred on the clip, and the glyph is centred by its
        // measured width.
        if (loadingProgress > 0) {
            graphics.setColor(0x777777);
            graphics.fillRect(graphics.getClipWidth()/2 - 50,
                    graphics.getClipHeight()/2 - 7, 100, 10);
            graphics.setColor(0x555555);
            graphics.drawRect(graphics.getClipWidth()/2 - 50,
                    graphics.getClipHeight()/2 - 7, 100, 10);
            byte[] ld = GameUtil.getGlyph(182 + loadingProgress);
            GameUtil.mainFont.drawBytes(graphics, ld,
                    (graphics.getClipWidth() - GameUtil.mainFont.measureBytes(ld)) / 2,
                    graphics.getClipHeight()/2 - 5);
        }
    }

    /**
     * Draws and flushes one frame on the calling thread through the static canvas, so a switch can
     * show a frame while it is still running.
     */
    public static void renderStatic() {
        KORa.m_pCanvas.drawFrame();
        KORa.m_pCanvas.flushGraphics();

    }

    public void run() {
        // The Graphics is taken on the loop thread before the first pass; drawFrame and
        // renderStatic both use it.
        graphics = getGraphics();
        while (running) {
            try {
                timer.update();
                updateGame();
                if (!skipFrame) {
                    drawFrame();
                    flushGraphics();
                }
                skipFrame = false;
                // A pass lasts at least 40 ms, a phone's frame time: the AI steering turns by one
                // frame's step, so much shorter frames leave the opponents unable to turn.
                Thread.sleep(Math.max(1L, 40L - (System.currentTimeMillis() - timer.lastTimestamp)));
                // Measured from timer.lastTimestamp, a 25 ms pass sleeps 15 ms and a 60 ms pass
                // sleeps 1 ms. The yield then gives the event thread a turn.
                Thread.yield();
            } catch (InterruptedException ex) {
                // An interrupt is only logged, and the loop goes on while running stays true.
                logError(ex);
            }
        }
        shutDown();
    }

    private static void logError(Exception ex) {
        System.out.println(ex.getMessage());
        System.out.println(ex);
        ex.printStackTrace();
    }

    public void sizeChangedMainApp(int w, int h) {
        renderer.setPerspective(w, h);
    }

    public final void initialize() {
        // running must be true before the thread starts, or run would exit at once and call
        // shutDown.
        running = true;
        GameUtil.initialize(this);
        // renderer is created before the explicit sizeChanged call, which passes through to
        // renderer.setPerspective.
        renderer = new Renderer3D();
        int i = ((Integer)Graphics3D.getProperties().get("numTextureUnits")).intValue();
        GameUtil.fontScale = i;
        setFullScreenMode(true);
        // This is the first call sizeChanged counts, so it reaches setPerspective.
        sizeChanged(getWidth(), getHeight());
        GameUtil.setViewSize(getWidth(), getHeight());
        timer = new FrameTimer();
        // The splash screen is the first activeScreen. The thread starts last because its first
        // pass uses the timer and this screen.
        activeScreen = new SplashScreen(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void endCampaign() {
        // Does nothing before the campaign map exists; otherwise resets its progress and queues
        // message 26.
        if (campaignMap != null) {
            campaignMap.resetProgress();
            SceneOverlay.enqueue(26);
        }
    }

    public void keyPressed(int keyCode) {
        if (paused)
            return;
        // An active SceneOverlay takes all keys, and the screen underneath receives none.
        if (SceneOverlay.isActive()) {
            SceneOverlay.handleKey(keyCode);
            return;
        }
        if (activeScreen != null)
            activeScreen.handleKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        if (SceneOverlay.isActive()) {
            SceneOverlay.handleAction(keyCode);
            return;
        }
        if (activeScreen != null)
            activeScreen.handleAction(keyCode);
    }

    public final void updateGame() {
        float deltaTime = timer.getElapsedSeconds();
        if (activeScreen != null && !SceneOverlay.isActive()) {
            // If the running scene is in state 24 and the last pass took over a second, the
            // overlay opens instead, and SceneOverlay is not updated this pass. For example, a
            // deltaTime of 1.5 opens it, while 0.04 updates normally.
            if (activeScreen == currentScene && GameScreen3.getState() == 24
                    && deltaTime > 1.0f) {
                checkOverlay();
                return;
            }
            activeScreen.update(deltaTime);
        }
        // SceneOverlay updates even when no screen is active.
        SceneOverlay.update(deltaTime);
        if (adPending)
            switchScene();
    }

    public final void stopLoop() {
        running = false;
    }

    public final void shutDown() {
        stopLoop();
        KORa.die();
    }

    public final void resumeGame() {
        // Returns to the campaign map; timer.reset keeps the time spent away out of the next
        // deltaTime.
        sceneState.onShow();
        skipFrame = true;
        campaignMap.onHide();
        activeScreen = campaignMap;
        timer.reset();
    }

    public final void switchScene() {
        try {
            // When not in transition, this first plays any pending message sequence, then draws
            // one frame before the teardown.
            if (!inTransition) {
                if (activeScreen == campaignMap && !Settings.isTutorialDone()) {
                    SceneOverlay.enqueue(33);
                    SceneOverlay.enqueue(63);
                    SceneOverlay.enqueue(41);

                    // In phase 1 the tutorial queues 33, 63, 41, 34, 36, 37, 46, 38, which is
                    // eight messages. Phase 2 drops 46, and phase 3 or later swaps 34 for 35.
                    SceneOverlay.enqueue(Settings.getPhase() < 3 ? 34 : 35);
                    SceneOverlay.enqueue(36);
                    SceneOverlay.enqueue(37);
                    if (Settings.getPhase() < 2)
                        SceneOverlay.enqueue(46);
                    SceneOverlay.enqueue(38);
                    // Setting the flag makes updateGame call this again each pass until the queue
                    // empties.
                    adPending = true;
                    Settings.markTutorialShown();
                    return;
                }
                // The intro is only considered when no messages are queued and none are pending,
                // so it never starts during the tutorial.
                if (!Settings.isIntroDone() && SceneOverlay.getQueueCount() == 0
                        && !adPending) {
                    SceneOverlay.enqueue(50);
                    SceneOverlay.enqueue(51);
                    SceneOverlay.enqueue(52);
                    SceneOverlay.enqueue(53);
                    adPending = true;
                    Settings.markIntroShown();
                    return;
                }
                // While messages remain, this returns. The pass that finds the queue empty clears
                // the flag and carries on with the switch.
                if (adPending) {
                    if (SceneOverlay.getQueueCount() > 0)
                        return;
                    adPending = false;
                }
                renderStatic();
            }
            pendingMode = 0;
            // With activeScreen null, the loop thread stops updating and painting any screen. The
            // 100 ms sleep lets a frame already in progress, which lasts about 40 ms, finish
            // first.
            activeScreen = null;
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            sceneState.onShow();
            skipFrame = true;
            // A restart from pauseScene keeps the existing sceneState. Otherwise the old screens
            // are released, and sceneState is nulled before System.gc so the old screen can be
            // collected before the new GameScreen is built.
            if (!inTransition) {
                SceneOverlay.unload();
                campaignMap.unloadImages();
                sceneState.reset();
                sceneState = null;
                if (!Settings.gcDisabled)
                    System.gc();
                sceneState = new GameScreen(this);
            }
            // raceType 0..6 picks the scene; any other value leaves currentScene as it was.
            if (GameScreen3.raceType == 0)
                currentScene = new ScoreScreen(this);
            else if (GameScreen3.raceType == 1)
                currentScene = new GameScreen3(this);
            else if (GameScreen3.raceType == 2)
                currentScene = new ResultScreen(this);
            else if (GameScreen3.raceType == 3)
                currentScene = new SequenceBoard(this);
            else if (GameScreen3.raceType == 4)
                currentScene = new LevelLoader(this);
            else if (GameScreen3.raceType == 5)
                currentScene = new GameScreen2(this);
            else if (GameScreen3.raceType == 6)
                currentScene = new LevelLoader2(this);
            // startGame runs before the scene becomes active, so the loop never updates an
            // unstarted scene.
            currentScene.startGame();
            skipFrame = false;
            // Resetting here keeps loading time out of the first deltaTime; otherwise updateGame
            // could take it for a stall over a second.
            timer.reset();
            activeScreen = currentScene;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showMessageBox() {
        SceneOverlay.startRefresh();
        SceneOverlay.setVisible(true);
    }

    public final void startMainMenu() {
        try {
            // Each menu-launching method below casts sceneState to MainMenuScreen, so they expect
            // createMenu to have run first.
            FlameEffect.step();
            FlameEffect.setMode((byte) 2);
            createMenu();
            // An unregistered player gets messages 0 and 1 and the name entry.
            if (!Settings.isRegistered()) {
                SceneOverlay.startRefresh();
                SceneOverlay.enqueue(0);
                SceneOverlay.enqueue(1);
                SceneOverlay.setVisible(true);
                ((MainMenuScreen) sceneState).showNameEntry();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void startLevelSelect() {
        SceneOverlay.enqueue(2);
        SceneOverlay.enqueue(3);
        ((MainMenuScreen) sceneState).showFirstSetupQuestion();
    }

    public final void startOptions() {
        SceneOverlay.enqueue(4);
        ((MainMenuScreen) sceneState).showSecondSetupQuestion();
    }

    public final void startHelp() {
        SceneOverlay.enqueue(45);
        ((MainMenuScreen) sceneState).showThirdSetupQuestion();
    }

    public final void startPlay() {
        // If loadSettings fails, messages 5 to 8 and the fourth question are shown, and the game
        // is not entered.
        if (!Settings.loadSettings(getClass())) {
            SceneOverlay.enqueue(5);
            SceneOverlay.enqueue(6);
            SceneOverlay.enqueue(7);
            SceneOverlay.enqueue(8);
            ((MainMenuScreen) sceneState).showFourthSetupQuestion();
            return;
        }
        enterGame();
    }

    public final void enterGame() {
        SceneOverlay.enqueue(10);
        SceneOverlay.requestClose();
        ((MainMenuScreen) sceneState).returnToMainMenu();
        // Registration is saved at once, on the first entry only.
        if (!Settings.isRegistered()) {
            Settings.register();
            Settings.saveData();
        }
        // Without a saved profile, the menu and campaign map are rebuilt from scratch.
        if (!Settings.isProfileSaved()) {
            sceneState.reset();
            sceneState = null;
            System.gc();
            createMenu();
        }
    }

    public final void startAfterLoad() {
        SceneOverlay.enqueue(9);
        enterGame();
    }

    public final void createMenu() {
        // sceneState and activeScreen become the same object, and the campaign map is reloaded
        // from its resource path.
        sceneState = new MainMenuScreen(this);
        activeScreen = sceneState;
        createCampaign();
    }

    public final void createCampaign() {
        campaignMap = new MapScreen(this, "/campaign/campaign");
    }

    public final void leaveCurrentScene() {
        sceneState.onShow();
        activeScreen = currentScene;
        activeScreen.onHide();
    }

    public final void pauseScene() {
        try {
            paused = true;
            // pendingMode 1 only asks the bonus controller to exit. Modes 0, 2 and 3 tear down and
            // restart the same kind of scene, and any other value does nothing.
            if (pendingMode == 1)
                ((GameController) currentScene).requestExit();
            else if (pendingMode == 0 || pendingMode == 2 || pendingMode == 3) {
                // inTransition is set before rebuildScene, so it keeps sceneState, skips the
                // reward and leaves activeScreen null for the start method that follows.
                inTransition = true;
                rebuildScene();
                if (pendingMode == 0)
                    switchScene();
                else if (pendingMode == 2)
                    startSubScene();
                else if (pendingMode == 3)
                    startShop();
                inTransition = false;
            }
            paused = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void resumeScene() {
        // These casts expect a bonus scene from startBonusScene. inTransition stays set after this
        // method; restartGame is the method that clears it.
        paused = true;
        inTransition = true;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        ((GameScreen) sceneState).pendingScreen = null;
        ((GameController) currentScene).onSuspend();
        if (!Settings.gcDisabled)
            System.gc();
        timer.reset();
        activeScreen = currentScene;
        paused = false;
    }

    public final void restartScene() {
        inPointerRefresh = true;
        rebuildScene();
        inPointerRefresh = false;
    }

    public final void rebuildScene() {
        GameScreen3.gameState = 21;
        paused = true;
        // The bonus scene goes straight back to the menu instead.
        if (pendingMode == 1) {
            resetToMenu();
            return;
        }
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        ((GameScreen) sceneState).pendingScreen = null;
        int reward = 0;
        // Results are applied only on a real exit, not during a pauseScene restart or
        // restartScene. The else pairs with the inner if, so mode 3 gives the shop bonus.
        if (!inTransition && !inPointerRefresh)
            if (pendingMode == 0)
                reward = campaignMap.applyResult(currentScene);
            else if (pendingMode == 3)
                ModeScreen.store.applyBonus(currentScene);
        currentScene.release();
        if (!inTransition) {
            // sceneState is nulled before System.gc so the old screen can be collected before the
            // new menu is built.
            sceneState.reset();
            sceneState = null;
            System.gc();
            campaignMap.loadImages();
            sceneState = new MainMenuScreen(this);
            if (pendingMode == 0) {
                ((MainMenuScreen) sceneState).finishTransition();
                // A positive reward is a message id. Rewards of -1, -2 and -3 show a car model,
                // and any other negative value shows nothing but still draws a frame.
                if (reward != 0) {
                    if (reward > 0) {
                        SceneOverlay.enqueue(reward);
                    } else {

                        // Each transform places the model in front of the camera, then turns it
                        // 180 degrees about y, 90 about x and a chosen angle about z. The three
                        // cases differ only in depth, that angle and the model index.
                        Transform cartf;
                        if (reward == -1) {
                            cartf = new Transform();
                            cartf.setIdentity();
                            cartf.postTranslate(0.0f, -0.55f, -2.6f);
                            cartf.postRotate(180f, 0.0f, 1.0f, 0.0f);
                            cartf.postRotate(90f, 1.0f, 0.0f, 0.0f);
                            cartf.postRotate(300f, 0.0f, 0.0f, 1.0f);
                            SceneOverlay.show(47, MainMenuScreen.carModels.getModel(0, 0.0f), cartf);
                            SceneOverlay.show(48, MainMenuScreen.carModels.getModel(0, 0.0f), cartf);
                        } else if (reward == -2) {
                            cartf = new Transform();
                            cartf.setIdentity();
                            cartf.postTranslate(0.0f, -0.55f, -2.4f);
                            cartf.postRotate(180f, 0.0f, 1.0f, 0.0f);
                            cartf.postRotate(90f, 1.0f, 0.0f, 0.0f);
                            cartf.postRotate(235f, 0.0f, 0.0f, 1.0f);
                            SceneOverlay.show(39, MainMenuScreen.carModels.getModel(2, 0.0f), cartf);
                            SceneOverlay.show(42, MainMenuScreen.carModels.getModel(2, 0.0f), cartf);
                        } else if (reward == -3) {
                            cartf = new Transform();
                            cartf.setIdentity();
                            cartf.postTranslate(0.0f, -0.55f, -2.5f);
                            cartf.postRotate(180f, 0.0f, 1.0f, 0.0f);
                            cartf.postRotate(90f, 1.0f, 0.0f, 0.0f);
                            cartf.postRotate(125f, 0.0f, 0.0f, 1.0f);
                            SceneOverlay.show(43, MainMenuScreen.carModels.getModel(3, 0.0f),
                                    cartf);
                        }
                    }
                    // Shows the result at once, on the calling thread.
                    renderStatic();
                }
                activeScreen = campaignMap;
            } else {
                // Modes 2 and 3 return to the menu screen, and mode 3 first calls resumeOnline.
                if (pendingMode == 3)
                    ((MainMenuScreen) sceneState).resumeOnline();
                activeScreen = sceneState;
            }
        }
        paused = false;
    }

    public final void resetToMenu() {
        // Used on the bonus-scene exit, with no reward; campaign images are reloaded after the new
        // menu exists.
        paused = true;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        ((GameScreen) sceneState).pendingScreen = null;
        currentScene.release();
        sceneState.reset();
        sceneState = null;
        System.gc();
        sceneState = new MainMenuScreen(this);
        campaignMap.loadImages();
        activeScreen = sceneState;
        paused = false;
    }

    public final void showMenu() {
        ((GameScreen) sceneState).pendingScreen = null;
        ((MainMenuScreen) sceneState).resetToMainMenu();
        activeScreen = sceneState;
        currentScene.release();
        System.gc();
    }

    public final void openOverlay() {
        // The screen being left gets onShow and the one entered gets onHide, the same order as in
        // closeOverlay and leaveCurrentScene. pendingScreen records the scene being left, and the
        // teardown methods clear it.
        activeScreen.onShow();
        ((GameScreen) sceneState).pendingScreen = currentScene;
        activeScreen = sceneState;
        activeScreen.onHide();
    }

    public final void closeOverlay() {
        activeScreen.onShow();
        activeScreen = sceneState;
        activeScreen.onHide();
    }

    public final void startSubScene() {
        // pendingMode is set first so a later pauseScene or rebuildScene treats this as a
        // sub-scene.
        pendingMode = 2;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        sceneState.onShow();
        skipFrame = true;
        if (!inTransition) {
            campaignMap.unloadImages();
            sceneState.reset();
            sceneState = null;
            if (!Settings.gcDisabled)
                System.gc();
            sceneState = new GameScreen(this);
        }
        currentScene = new PausableScreen(this);
        // A restart in transition keeps the scene's bottom strip from being blanked.
        if (inTransition)
            ((PausableScreen) currentScene).markRestarted();
        currentScene.startGame();
        skipFrame = false;
        timer.reset();
        activeScreen = currentScene;
    }

    public final void startBonusScene(boolean isTuto) {
        // Builds the bonus scene on top of the current sceneState and campaign map, with no
        // teardown and no sleep.
        pendingMode = 1;
        activeScreen = null;
        currentScene = new GameController(this, isTuto);
        currentScene.startGame();
        skipFrame = false;
        timer.reset();
        activeScreen = currentScene;
    }

    public final void startShop() {
        pendingMode = 3;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        if (!inTransition) {
            campaignMap.unloadImages();
            sceneState.reset();
            sceneState = null;
            if (!Settings.gcDisabled)
                System.gc();
            sceneState = new GameScreen(this);
        }

        // raceType 0 and 1 give a ModeScreen built with that value, and 2 gives an InfoScreen. Any
        // other value starts the previous currentScene again.
        if (GameScreen3.raceType == 0) {
            currentScene = new ModeScreen(this, 0);
        } else if (GameScreen3.raceType == 1) {
            currentScene = new ModeScreen(this, 1);
        } else if (GameScreen3.raceType == 2) {
            currentScene = new InfoScreen(this);
        }

        currentScene.startGame();
        skipFrame = false;
        timer.reset();
        activeScreen = currentScene;
    }

    public final void restartGame() {
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        // Outside a transition, this rebuilds sceneState; in either case inTransition ends
        // cleared.
        if (!inTransition) {
            sceneState.onShow();
            skipFrame = true;
            campaignMap.unloadImages();
            sceneState.reset();
            sceneState = null;
            if (!Settings.gcDisabled)
                System.gc();
            sceneState = new GameScreen(this);
        }
        inTransition = false;
    }

    public final void onCampaignLoaded(String replay) {
        // Nothing changes unless Settings.verifyKey accepts the string.
        if (Settings.verifyKey(replay)) {
            reloadMenu();
            campaignMap.refresh();
            ((MainMenuScreen) sceneState).markExiting();
        }
    }

    public final void reloadMenu() {
        // activeScreen is cleared first so the loop thread stops driving the menu while it is
        // reset and replaced.
        activeScreen = null;
        sceneState.reset();
        sceneState = null;
        if (!Settings.gcDisabled)
            System.gc();
        sceneState = new MainMenuScreen(this);
        activeScreen = sceneState;
    }

    public void pointerDragged(int x, int y) {
        // Each drag position is delivered as onPointerPressed.
        if (activeScreen != null)
            activeScreen.onPointerPressed(x, y);
    }

    public void pointerPressed(int x, int y) {
        // initKeypad runs on every press, before the press is routed.
        T9TextField.initKeypad();
        if (SceneOverlay.isActive()) {
            SceneOverlay.handlePointer(x, y);
            return;
        }
        if (activeScreen != null)
            activeScreen.handlePointer(x, y);
    }

    public void pointerReleased(int x, int y) {
        if (SceneOverlay.isActive()) {
            // A release anywhere confirms an active overlay, and its coordinates are not used.
            SceneOverlay.confirm();
            return;
        }
        if (activeScreen != null)
            activeScreen.onPointerTap(x, y);
    }

    public final void checkOverlay() {
        // Only the running scene in state 24 opens the overlay. It is reached from hideNotify,
        // from updateGame after a long pass, and from KORa when the app starts again.
        if (activeScreen == currentScene && GameScreen3.getState() == 24)
            openOverlay();
    }

    public void hideNotify() {
        checkOverlay();
    }

    public void sizeChanged(int w, int h) {
        // The second size change is not passed on to the game
        sizeChangeCount++;
        // The first call, from initialize, reaches setPerspective, the second is dropped, and the
        // third and later pass again.
        if (sizeChangeCount == 2) {
            return;
        }
        sizeChangedMainApp(w, h);
    }

    /**
     * The field is static, so one count is shared by every Mainframe.
     */
    static int sizeChangeCount = 0;
}
