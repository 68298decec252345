/*
 * Builds and drives the game's front-end menus: the main menu, the settings submenu and its
 * advanced and confirm pages, help, Bluetooth multiplayer, level and car pickers, an online tour
 * section with login forms, first-run setup questions and a two-step word picker. initializeMenus
 * creates every menu tree up front. setCurrentMenu either switches at once or records pendingMenu
 * and starts the outgoing menu's animation. Each frame, update smooths the timestep, animates the
 * 3D backdrop, runs the base update, and only when dirty routes pendingKey to the handler for
 * currentMenu. onEnter draws the M3G backdrop (logo plane, car model or tour page), and paint and
 * paintOverlay draw the 2D menu on top.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public final class MainMenuScreen extends GameScreen
{

    /**
     * Number of car slots probed when the car list is rebuilt; it also matches the length of
     * carIndexes, so every slot can be listed at once.
     */
    private static final int MODEL_TEXTURE_RANGE = 5;
    /**
     * Uniform scale of the logo plane or starfield quad. animateScale drives it during the zoom,
     * and renderStarfield overrides it for one frame and then puts it back to 0.4.
     */
    private float backgroundScale = 0.0F;
    /**
     * Two logo quads indexed by the zoom phase; drawBackground renders logoPlanes[mode].
     */
    private TexturedQuad[] logoPlanes = null;
    /**
     * Quad showing the current tour page or track preview. While it is null, renderStarfield draws
     * nothing and, on the online screens, tries to load the page again.
     */
    private TexturedQuad starfieldTexture = null;
    /**
     * Zoom phase, 0 or 1; in phase 1 the backdrop is also shifted by offsetX and offsetY.
     */
    private int mode = 0;
    /**
     * Shared M3G background, created by loadLogos and used to clear the frame before each backdrop
     * is drawn.
     */
    public static Background background = null;
    /**
     * Shared M3G transform, rebuilt from identity by every backdrop method before it renders.
     */
    public static Transform transform = null;
    /**
     * True while startPlay's zoom runs. While it is set, handleMainMenuKey ignores keys and
     * animateScale advances the scale.
     */
    private boolean paused = false;
    /**
     * Zoom direction: +1 zooms into the map, -1 (set by finishTransition) zooms back out the next
     * time startPlay runs.
     */
    private int zoomDirection = 1;
    /**
     * Scale at which phase 1 ends and finishTransition runs; startPlay derives it from the view
     * height.
     */
    private float zoomLimit = 5.0F;
    /**
     * Horizontal backdrop shift in model units, computed by startPlay from the campaign map
     * scroll; it is applied only in phase 1.
     */
    private float offsetX = 0.0F;
    /**
     * Vertical counterpart of offsetX, also applied only in phase 1.
     */
    private float offsetY = 0.0F;
    private Image logoImage = null;
    public SelectableItem playButton = null;
    public SelectableItem multiplayerButton = null;
    public SelectableItem helpButton = null;
    public SelectableItem modeButton = null;
    public SelectableItem onlineButton = null;
    public SelectableItem phraseButton = null;
    public ScrollMenu confirmMenu = null;
    public SelectableItem confirmYesButton = null;
    public SelectableItem confirmNoButton = null;
    public ScrollMenu helpMenu = null;
    public ListView helpView = null;
    public ScrollMenu multiplayerMenu = null;
    public SelectableItem hostButton = null;
    public SelectableItem joinButton = null;
    public SelectableItem advancedButton = null;
    public ScrollMenu advancedMenu = null;
    public SelectableItem resetProgressButton = null;
    public SelectableItem unlockButton = null;
    public SelectableItem resetRecordsButton = null;
    public ScrollMenu levelMenu = null;
    public TextListItem levelList = null;
    public TextListItem lapCountList = null;
    public PagedMenu difficultyList = null;
    public TextListItem opponentCountList = null;
    public PagedMenu variantList = null;
    public ScrollMenu resultMenu = null;
    public SelectableItem connectButton = null;
    public SelectableItem registerButton = null;
    public SelectableItem signInButton = null;
    public SelectableItem reloadButton = null;
    public SelectableItem serverListButton = null;
    public SelectableItem onlineInfoButton = null;
    public SelectableItem leaveOnlineButton = null;
    public ChoiceMenu optionSelector = null;
    public ScrollMenu carMenu = null;
    public TextListItem carList = null;
    public LifeIndicator speedBar = null;
    public LifeIndicator accelerationBar = null;
    public LifeIndicator gripBar = null;
    public LifeIndicator armorBar = null;
    /**
     * Set when a car is confirmed. update launches the race once the car menu has finished
     * scrolling out.
     */
    private boolean continueRequested = false;
    /**
     * Rotation in degrees around the model's Z axis, advanced on the car and online screens and
     * wrapped back below 360.
     */
    private float backgroundAngle = 60.0F;
    /**
     * Once true, paint stops drawing the menu items; resetToMainMenu clears it.
     */
    private boolean launching = false;
    /**
     * Glyph id of the centred message drawn while showMessage is set.
     */
    private int messageId = 0;
    /**
     * Shows messageId over the menu; the next key press in handleKey clears it.
     */
    private boolean showMessage = false;
    /**
     * Car catalog shared through a static field; createCarMenu creates it and reset releases its
     * resources.
     */
    public static CarCatalog carModels = null;
    /**
     * Selects where the level, car and difficulty lists come from. updateServerMenu sets 0 for
     * host and 1 for join; with 2 the levels come from /levels/list.txt and every car and
     * difficulty is offered.
     */
    private int gameMode = 0;
    /**
     * Maps each visible level row to its campaign stage index; it holds 30 entries and is filled
     * only for campaign levels.
     */
    private int[] levelIndexes = null;
    private int levelCount = 0;
    public ScrollMenu nameInputMenu = null;
    public T9TextField nameField = null;
    public ScrollMenu loginMenu = null;
    public T9TextField loginField = null;
    public ScrollMenu onlineMenu = null;
    public SelectableItem firstChoiceButton = null;
    public SelectableItem secondChoiceButton = null;
    public SelectableItem thirdChoiceButton = null;
    private boolean showTitle = true;
    public ScrollMenu sessionMenu = null;
    public TextListItem wordList = null;
    /**
     * Word picker step: 0 means nothing loaded yet, 1 means categories are listed, 2 means the
     * words of one category are listed.
     */
    private int phraseStep = 0;
    /**
     * Which setup question onlineMenu is showing; updateOnlineMenu uses it to choose what each
     * button does.
     */
    private int setupStep = 0;
    private RemoteDataClient wordSource = null;
    private boolean sessionLoaded = false;
    private StarField menuEffects = null;
    private boolean hintShown = false;
    private TourManager tourManager = null;
    /**
     * Online section state: -1 before the first entry; 0 when the tour record is missing or
     * expired; 1 when the tour pages are shown; 2 when the resultMenu items are shown. The -11 key
     * switches between 1 and 2.
     */
    private int loginState = -1;
    public ScrollMenu loginFormMenu = null;
    public T9TextField userField = null;
    public T9TextField passwordField = null;
    public T9TextField confirmPasswordField = null;
    public ScrollMenu nameSaveMenu = null;
    public SelectableItem saveYesButton = null;
    public SelectableItem saveNoButton = null;
    public ScrollMenu serverMenu = null;
    public ListView serverList = null;
    public ScoreTable serverEntry = null;
    /**
     * Action the confirm page carries out on yes: 0 ends the campaign, 1 resets the records.
     */
    public int confirmAction = 0;
    /**
     * Maps each car list row to its car slot, so rows stay dense when some slots are locked.
     */
    private int[] carIndexes = {0, 0, 0, 0, 0};
    private int carCount;
    /**
     * Player phrase built from the chosen category name and then the chosen word, joined by a
     * space.
     */
    private String phrase = "";
    private float idleTimer = 50.0F;
    /**
     * Running average of the frame time; spikes of 0.2 s or more are left out of it.
     */
    private float frameSpeed = 0.0F;
    /**
     * Set by markExiting. The next update runs enterOnline and clears it, and paint, paintOverlay
     * and onEnter draw nothing until then.
     */
    private boolean exiting = false;
    /**
     * Which login form is open: 0 register with password confirmation, 1 sign in, 2 change name;
     * -1 before any form is built.
     */
    private int formMode = -1;

    /**
     * Stores the owning application and builds the menus, logos and effects at once through init.
     */
    public MainMenuScreen(Mainframe app)
    {
        mainframe = app;
        init();
    }

    /**
     * Menus must exist before setCurrentMenu; since currentMenu is still null, the main menu is
     * shown at once with no transition. A missing title image is ignored here, but paint later
     * draws it unconditionally.
     */
    public final void init()
    {
        initializeMenus();
        setCurrentMenu(super.mainMenu);
        // loadLogos creates the static background and transform that every later onEnter call
        // renders with.
        loadLogos();
        try
        {
            logoImage = Image.createImage(ResourceArchive.open("/images/lg.png"));
        }
        catch(IOException ioexception) { }
        menuEffects = new StarField();
    }

    /**
     * Draws the selected car behind the car menu. It clears the frame, moves the model 2.5 units
     * in front of the camera, turns it 180 degrees about Y, tilts it 60 degrees about X, and spins
     * it by backgroundAngle about Z. The catalog returns the mesh for the car slot and angle.
     */
    private void renderBackgroundModel()
    {
        mainframe.renderer.clear(background);
        transform.setIdentity();
        transform.postTranslate(0.0F, 0.2F, -2.5F);
        transform.postRotate(180F, 0.0F, 1.0F, 0.0F);
        transform.postRotate(60F, 1.0F, 0.0F, 0.0F);
        transform.postRotate(backgroundAngle, 0.0F, 0.0F, 1.0F);
        transform.postScale(1.0F, 1.0F, 1.0F);
        // carList.selected is a list row, so it goes through carIndexes to reach the car
        // slot.
        mainframe.renderer.render(carModels.getModel(carIndexes[carList.selected], backgroundAngle).mesh, transform);
    }

    /**
     * Chooses the 3D backdrop for the current menu: a page quad for the level and online screens,
     * the spinning car on the car menu, nothing on the server list, and the logo plane everywhere
     * else. resultMenu gets the page quad only once loginState is at least 1; before that it falls
     * through to the logo plane.
     */
    public final void onEnter()
    {
        if(exiting)
            return;
        if((currentMenu == resultMenu && loginState >= 1) || currentMenu == loginFormMenu || currentMenu == nameSaveMenu || currentMenu == levelMenu)
        {
            renderStarfield();
            return;
        }
        if(currentMenu == carMenu)
        {
            renderBackgroundModel();
            return;
        }
        if(currentMenu == serverMenu)
        {
            return;
        }
        drawBackground();
    }

    /**
     * Draws starfieldTexture with one of two layouts. The level menu gets a black clear, a quad
     * raised 0.9 units, tilted 45 degrees and scaled 0.6. The online screens get a grey clear, a
     * quad tilted 60 degrees, scaled 0.8 and lowered in proportion to how much narrower the view
     * is than 320 pixels.
     */
    private void renderStarfield()
    {
        mainframe.renderer.clear(background);
        // The same three-menu test is repeated below to choose the transform; changing one without
        // the other would pair the wrong colour with the wrong layout.
        if(currentMenu != resultMenu && currentMenu != loginFormMenu && currentMenu != nameSaveMenu)
        {
            background.setColor(0);
        } else
        {
            background.setColor(0x232323);
        }
        transform.setIdentity();
        float angle = -45F;
        if(currentMenu != resultMenu && currentMenu != loginFormMenu && currentMenu != nameSaveMenu)
        {
            backgroundScale = 0.6F;
            transform.postTranslate(0.0F, 0.9F, -2.5F);
        } else
        {
            angle = -60F;
            backgroundScale = 0.8F;
            // Example: with a view width of 240 the shift is (320 - 240) / 320 = 0.25, so the quad
            // moves down 0.25 units; at 320 pixels or wider it does not move down.
            float shift = (320 - GameUtil.viewWidth) / 320F;
            transform.postTranslate(0.0F, -shift, -2.5F);
        }
        if(mode == 1)
            transform.postTranslate(offsetX * backgroundScale, offsetY * backgroundScale + 0.1F, 0.0F);
        transform.postRotate(angle, 1.0F, 0.0F, 0.0F);
        transform.postRotate(backgroundAngle, 0.0F, 0.0F, 1.0F);
        // A Z scale of 0 flattens the quad onto its plane.
        transform.postScale(backgroundScale, backgroundScale, 0.0F);
        if(starfieldTexture != null)
        {
            starfieldTexture.renderCleared(mainframe.renderer, transform);
        } else
        if(currentMenu == resultMenu || currentMenu == loginFormMenu || currentMenu == nameSaveMenu)
        {
            try
            {
                starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
            }
            catch(IOException ioexception) { }
        }
        // Puts the scale back to the logo zoom's starting value, so this frame's 0.6 or 0.8 does
        // not carry into animateScale or drawBackground.
        backgroundScale = 0.4F;
    }

    /**
     * Returns straight to the main menu with no transition and clears the launch flags, so paint
     * draws the menu items again.
     */
    public final void resetToMainMenu()
    {
        continueRequested = false;
        currentMenu = super.mainMenu;
        launching = false;
    }

    /**
     * Draws the 2D StarField effects only on menus outside the listed set, which covers the main
     * menu, the submenu pages, help and multiplayer; the online, level, car and form screens get
     * none.
     */
    public final void paintOverlay(Graphics gfx)
    {
        if(exiting)
            return;
        if(currentMenu != levelMenu && currentMenu != carMenu && currentMenu != resultMenu && currentMenu != loginFormMenu
                && currentMenu != nameSaveMenu && currentMenu != serverMenu && currentMenu != nameInputMenu && currentMenu != onlineMenu)
        {
            menuEffects.render(gfx);
            return;
        }
    }

    /**
     * On the online screens, draws the tour page overlay once pages are loaded, then the static
     * HUD bar 30 pixels (28 + 2) above the bottom edge.
     */
    private void paintTourInfo(Graphics gfx)
    {
        if(loginState >= 1)
            tourManager.paint(gfx);
        HudOverlay.paintStatic(gfx, 0, gfx.getClipHeight() - 28 - 2);
    }

    /**
     * Draws the 2D layer: the title bar, the current menu, the HUD bar and any pending message. On
     * the online screens it draws only the tour overlay while loginState is below 2, so the menu
     * items appear only after the -11 key switches to state 2.
     */
    public final void paint(Graphics gfx)
    {
        if(exiting)
            return;
        if(currentMenu == resultMenu || currentMenu == loginFormMenu || currentMenu == nameSaveMenu)
        {
            paintTourInfo(gfx);
            if(loginState < 2)
                return;
        }
        // The menu is laid out again every frame before drawing.
        currentMenu.layout(0);
        // While the zoom runs, the 2D layer is hidden unless the main menu is still animating.
        if(!paused || super.mainMenu.animating)
        {
            // The title bar slides up by twice the main menu's animation offset as that menu
            // animates.
            int top = -(int)(2.0F * super.mainMenu.animOffset);
            if(showTitle && currentMenu != resultMenu && currentMenu != serverMenu && currentMenu != loginFormMenu && currentMenu != nameSaveMenu)
            {
                GameUtil.drawGradient(gfx, 0, top, gfx.getClipWidth(), 27, 0x999999, 0x333333, true);
                gfx.setColor(0x555555);
                gfx.drawLine(0, 27 + top, gfx.getClipWidth(), 27 + top);
                // The logo is placed 3 pixels from the right edge and 1 pixel below the bar top;
                // anchor 20 is TOP | LEFT in the lcdui Graphics constants.
                gfx.drawImage(logoImage, gfx.getClipWidth() - logoImage.getWidth() - 3, 1 + top, 20);
            }
            if(!launching)
            {
                currentMenu.paint(gfx, 0, 0);
                // Every menu except the main menu shows the static HUD bar at the bottom.
                if(currentMenu != super.mainMenu)
                    HudOverlay.paintStatic(gfx, 0, gfx.getClipHeight() - 28 - 2);
            }
            if(showMessage)
            {
                // The message is centred horizontally using the font's measured width and drawn 8
                // pixels above the vertical middle.
                GameUtil.mainFont.drawBytes(gfx, GameUtil.getGlyph(messageId), (gfx.getClipWidth() - GameUtil.mainFont.measureBytes(GameUtil.getGlyph(messageId))) / 2,
                        gfx.getClipHeight() / 2 - 8);
            }
        }
    }

    /**
     * Any key first dismisses the centred message and is then handled as usual, so the dismissing
     * key still acts on the menu.
     */
    public final void handleKey(int key)
    {
        if(showMessage)
            showMessage = false;
        super.handleKey(key);
    }

    /**
     * Acts on the main menu item that the key selected. The items are tested in a fixed order, and
     * each branch deselects its item before acting so it does not fire again on the next key.
     * onlineButton, modeButton and multiplayerButton are tested for null because initializeMenus
     * creates them only when Settings enables them.
     */
    public final void handleMainMenuKey()
    {
        // Keys are ignored for the whole duration of the zoom started by startPlay.
        if(paused)
            return;
        // The key mapped to -11 does nothing here but handleAction(0).
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            return;
        }
        if(super.mainMenu.handleKey(pendingKey))
        {
            // exitItem quits the application, even though its name says otherwise.
            if(exitItem.selected)
            {
                handleAction(0);
                exitItem.deselect();
                mainframe.stopLoop();
                return;
            }
            if(subMenuItem.selected)
            {
                handleAction(0);
                subMenuItem.deselect();
                setCurrentMenu(super.subMenu);
                return;
            }
            if(playButton.selected)
            {
                handleAction(0);
                playButton.deselect();
                startPlay();
                return;
            }
            // enterOnline itself deselects onlineButton and moves to resultMenu.
            if(onlineButton != null && onlineButton.selected)
            {
                enterOnline();
                return;
            }
            if(modeButton != null && modeButton.selected)
            {
                handleAction(0);
                modeButton.deselect();
                openLoginPanel();
                return;
            }
            if(helpButton.selected)
            {
                handleAction(0);
                helpButton.deselect();
                helpView.setModel(new PagedText("/ui/help.txt", GameUtil.viewWidth - 15));
                setCurrentMenu(helpMenu);
                return;
            }
            if(multiplayerButton != null && multiplayerButton.selected)
            {
                // The page quad and the grey clear colour are dropped before the feature check, so
                // they stay dropped even when Bluetooth is missing.
                starfieldTexture = null;
                background.setColor(0);
                handleAction(0);
                multiplayerButton.deselect();
                // Multiplayer needs the Bluetooth API
                try
                {
                    Class.forName("javax.bluetooth.LocalDevice");
                }
                catch(Exception exception)
                {
                    messageId = 122;
                    showMessage = true;
                    return;
                }
                // Only reached after the class lookup succeeded; otherwise message 122 is shown
                // and the menu stays.
                setCurrentMenu(multiplayerMenu);
            }
        }
    }

    /**
     * Public entry to startPlay; when called again after finishTransition it runs the zoom back
     * out, because zoomDirection is then -1.
     */
    public final void beginPlay()
    {
        startPlay();
    }

    /**
     * When the target is the car menu, first rebuilds the car list from unlocked slots; any slot
     * counts as unlocked when gameMode is 2. Example: with slots 0, 2 and 3 cleared, the list gets
     * three rows and carIndexes starts {0, 2, 3}. If a menu is already shown, this only records
     * pendingMenu and starts the outgoing menu's animation; currentMenu is not changed here.
     */
    public final void setCurrentMenu(ScrollMenu menu)
    {
        if(menu == carMenu)
        {
            carList.clearItems();
            carCount = 0;
            for(int i1 = 0; i1 < MODEL_TEXTURE_RANGE; i1++)
                if(gameMode == 2 || mainframe.campaignMap.isStageCleared(i1))
                {
                    carList.addLine(carModels.getTextureName(i1));
                    carIndexes[carCount] = i1;
                    carCount++;
                }

        }
        // The first call, made from init, switches at once and fast-forwards the main menu's
        // animation.
        if(currentMenu == null)
        {
            currentMenu = menu;
            ((LockableRow)super.mainMenu).fastForward();
            return;
        }
        pendingMenu = menu;
        currentMenu.startAnim();
    }

    /**
     * Per-frame update: smooths dt, handles a deferred online entry, launches the race once the
     * car menu has scrolled out, animates the backdrop, runs the base update, sets the HUD soft
     * key for the current screen and, when dirty, sends the key to exactly one menu handler. Any
     * exception is printed and only that frame is abandoned.
     */
    public final void update(float dt)
    {
        try
        {
            // The first frame seeds the average. After that, each dt below 0.2 s is averaged in;
            // for example 0.05 and 0.03 give 0.04. Longer stalls are ignored.
            if(frameSpeed == 0F)
                frameSpeed = dt;
            if(dt < 0.2F)
                frameSpeed = (frameSpeed + dt) / 2.0F;
            idleTimer -= frameSpeed * 30F;
            // markExiting only sets the flag; the actual switch to the online section happens here
            // on the next frame.
            if(exiting)
            {
                enterOnline();
                exiting = false;
            }
            // The launch waits until the car menu's outgoing animation has reached its end, which
            // updateModelSelect started when the car was confirmed.
            if(continueRequested && currentMenu.isScrolledToEnd() && currentMenu == carMenu)
            {
                if(gameMode == 0)
                {
                    // The level row goes through levelIndexes to reach the stage, and the stage id
                    // is stored.
                    GameScreen3.currentLevel = mainframe.campaignMap.getStageId(levelIndexes[levelList.selected]);
                    // Lap rows start at "1", so row index 2 means 3 laps.
                    GameScreen3.laps = lapCountList.selected + 1;
                    // Difficulty items hold text ids 76 + level (see loadDifficulties), so
                    // subtracting 76 gives the level back; for example textId 78 gives difficulty
                    // 2.
                    GameScreen3.difficulty = ((WrappedText)difficultyList.getItem(difficultyList.selected)).textId - 76;
                    GameScreen3.curPlayerInUse = carIndexes[carList.selected];
                    mainframe.startBonusScene(true);
                    continueRequested = false;
                    launching = true;
                    return;
                }
                if(gameMode == 1)
                {
                    // Joining uses only the car choice; startBonusScene(false) is called instead
                    // of true.
                    GameScreen3.curPlayerInUse = carIndexes[carList.selected];
                    mainframe.startBonusScene(false);
                    continueRequested = false;
                    launching = true;
                    return;
                }
                if(gameMode == 2)
                {
                    // In this mode the level row text itself is the level name, read from the list
                    // file.
                    GameScreen3.currentLevel = levelList.getLine(levelList.selected);
                    GameScreen3.laps = lapCountList.selected + 1;
                    GameScreen3.difficulty = ((WrappedText)difficultyList.getItem(difficultyList.selected)).textId - 76;
                    GameScreen3.curPlayerInUse = carIndexes[carList.selected];
                    // Opponent rows are "0" to "3", so the row index is the count itself.
                    GameScreen3.opponentCount = opponentCountList.selected;
                    GameScreen3.opponentLevel = variantList.selected;
                    mainframe.startSubScene();
                    continueRequested = false;
                    launching = true;
                    return;
                }
            }
            // Two kinds of backdrop animation. The logo and menu screens advance the zoom and the
            // StarField effects at the current scale. The level, car and online screens animate
            // the tour manager, if one exists, and spin the backdrop.
            if(currentMenu != levelMenu && currentMenu != carMenu && (currentMenu != resultMenu || loginState <= 0) && currentMenu != loginFormMenu && currentMenu != nameSaveMenu)
            {
                if(mode >= 0)
                {
                    animateScale(dt);
                    menuEffects.update(dt, backgroundScale);
                }
            } else
            {
                if(tourManager != null)
                    tourManager.animate(dt);
                // 20 degrees per second; for example 359 plus a 0.1 s frame gives 361, which wraps
                // to 1.
                backgroundAngle += 20F * dt;
                if(backgroundAngle > 360F)
                    backgroundAngle -= 360F;
            }
            super.update(dt);
            // The hint messages are queued only once, the first time the login menu is fully
            // scrolled in.
            if(!hintShown && currentMenu == loginMenu && loginMenu.isAtStart())
            {
                SceneOverlay.enqueue(11);
                SceneOverlay.enqueue(13);
                SceneOverlay.setBackgroundShown(false);
                hintShown = true;
            }
            // The first soft-key HUD item shows on the level menu and is hidden on the server list
            // and help pages; other screens set it in their own handlers.
            if(currentMenu == levelMenu)
            {
                HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
            } else
            if(currentMenu == serverMenu || currentMenu == helpMenu)
            {
                HudOverlay.getInstance().setFirstItem(null, -6);
            }
            // Handlers run only when the base class marks a key as pending; each branch returns,
            // so at most one handler sees pendingKey per frame.
            if(!dirty)
                return;
            if(currentMenu == sessionMenu)
            {
                updateWordPicker();
                return;
            }
            if(currentMenu == nameInputMenu)
            {
                updateModeMenu();
                return;
            }
            if(currentMenu == onlineMenu)
            {
                updateOnlineMenu();
                return;
            }
            if(currentMenu == confirmMenu)
            {
                updateNameMenu();
                return;
            }
            if(currentMenu == helpMenu)
            {
                updateHelp();
                return;
            }
            if(currentMenu == multiplayerMenu)
            {
                updateServerMenu();
                return;
            }
            if(currentMenu == levelMenu)
            {
                updateLevelSelect();
                return;
            }
            if(currentMenu == carMenu)
            {
                updateModelSelect();
                return;
            }
            if(currentMenu == loginMenu)
            {
                updateLoginPanel();
                return;
            }
            if(currentMenu == resultMenu)
            {
                updateResultMenu();
                return;
            }
            if(currentMenu == advancedMenu)
            {
                updateAdvancedMenu();
                return;
            }
            if(currentMenu == serverMenu)
            {
                updateServers();
                return;
            }
            if(currentMenu == loginFormMenu)
            {
                updateLevelEdit();
                return;
            }
            if(currentMenu != nameSaveMenu)
                return;
            updateNameSaveMenu();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Key handling for the online section, organised by loginState. In state 0 the -11 key leaves,
     * or shows the pages when the tour has expired, and a select key syncs with the server. In
     * state 1 keys turn pages or open the shop. In state 2 keys drive resultMenu's items. The -11
     * key switches between states 1 and 2, and execution then falls through to the new state's
     * handling.
     */
    private void updateResultMenu()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            if(loginState == 0)
            {
                handleAction(0);
                if(tourManager.isExpired())
                {
                    // An expired tour stays on this screen in page view instead of returning to
                    // the main menu.
                    loginState = 1;
                } else
                {
                    setCurrentMenu(super.mainMenu);
                }
                SceneOverlay.setBackgroundShown(false);
                return;
            }
            if(loginState == 1)
            {
                loginState = 2;
            } else
            if(loginState == 2)
            {
                loginState = 1;
            }
        }
        if(loginState == 1)
        {
            // In page view, any key other than -5, -6 or action 8 can turn pages; those three open
            // the shop for the current page.
            if(GameUtil.mapKey(pendingKey) != -5 && GameUtil.mapKey(pendingKey) != -6 && GameUtil.mapGameAction(pendingKey) != 8)
            {
                if(GameUtil.mapGameAction(pendingKey) == 2 || GameUtil.mapGameAction(pendingKey) == 5)
                {
                    if(GameUtil.mapGameAction(pendingKey) == 2)
                    {
                        tourManager.previousPage();
                    } else
                    if(GameUtil.mapGameAction(pendingKey) == 5)
                    {
                        tourManager.nextPage();
                    }
                    try
                    {
                        // The old quad is released and a collection is requested before the next
                        // page is decoded, so the two images need not be held in memory together.
                        starfieldTexture = null;
                        System.gc();
                        starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                }
            } else
            {
                // The shop receives the tour manager through the static ModeScreen.store;
                // resumeOnline reads it back from there.
                ModeScreen.store = tourManager;
                GameScreen3.raceType = tourManager.getPageKind();
                mainframe.startShop();
                continueRequested = false;
                launching = true;
            }
        }
        // Sync result 0 loads the first page in state 1. Result 1 returns to the main menu with
        // message 9. Result 2 enters state 1 with message 21 without loading a page. Result 3
        // returns to the main menu with message 40. Any other value changes nothing.
        if(loginState == 0 && (GameUtil.mapKey(pendingKey) == -5 || GameUtil.mapKey(pendingKey) == -6 || GameUtil.mapGameAction(pendingKey) == 8))
        {
            handleAction(0);
            int result;
            if((result = tourManager.syncWithServer()) == 0)
            {
                loginState = 1;
                try
                {
                    starfieldTexture = null;
                    System.gc();
                    starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                SceneOverlay.enqueue(22);
                SceneOverlay.setBackgroundShown(false);
                // The same score test recurs throughout: a negative score labels the two buttons
                // 216 and 217, any other score 218 and 219, and the register and sign-in branches
                // below follow the same split.
                if(TourManager.score < 0)
                {
                    registerButton.textId = 216;
                    signInButton.textId = 217;
                } else
                {
                    registerButton.textId = 218;
                    signInButton.textId = 219;
                }
            } else
            if(result == 1)
            {
                setCurrentMenu(super.mainMenu);
                SceneOverlay.enqueue(9);
                SceneOverlay.setBackgroundShown(false);
            } else
            if(result == 2)
            {
                loginState = 1;
                SceneOverlay.enqueue(21);
                SceneOverlay.setBackgroundShown(false);
            } else
            if(result == 3)
            {
                setCurrentMenu(super.mainMenu);
                SceneOverlay.enqueue(40);
                SceneOverlay.setBackgroundShown(false);
            }
        }
        if(loginState == 2 && resultMenu.handleKey(pendingKey))
        {
            if(leaveOnlineButton.selected)
            {
                handleAction(0);
                leaveOnlineButton.deselect();
                setCurrentMenu(super.mainMenu);
                loginState = 1;
                return;
            }
            if(serverListButton.selected)
            {
                handleAction(0);
                serverListButton.deselect();
                // The server page reuses one menu, and its header text is switched by setValue.
                // The score table is built only once and kept in serverEntry until a later connect
                // or login rebuilds it.
                serverMenu.setValue(166);
                if(serverEntry == null)
                    serverEntry = new ScoreTable(GameUtil.viewWidth - 15, tourManager);
                serverList.showContent(serverEntry, true);
                setCurrentMenu(serverMenu);
                return;
            }
            if(onlineInfoButton.selected)
            {
                handleAction(0);
                onlineInfoButton.deselect();
                serverMenu.setValue(52);
                serverList.setModel(new PagedText("/ui/online.txt", GameUtil.viewWidth - 15));
                setCurrentMenu(serverMenu);
                return;
            }
            if(connectButton.selected)
            {
                handleAction(0);
                connectButton.deselect();
                int status;
                // A non-zero upload status shows message 24 for 3, 25 for 2 and 9 otherwise, and
                // stays on this menu.
                if((status = tourManager.uploadPages()) != 0)
                {
                    SceneOverlay.enqueue(status == 3 ? 24 : status == 2 ? 25 : 9);
                    SceneOverlay.setBackgroundShown(false);
                    return;
                }
                // After a successful upload the score table is rebuilt and the list model dropped,
                // so the next server list view shows the new data.
                serverEntry = new ScoreTable(GameUtil.viewWidth - 15, tourManager);
                serverList.setModel(null);
                System.gc();
                SceneOverlay.enqueue(23);
                SceneOverlay.setBackgroundShown(false);
                if(TourManager.score < 0)
                {
                    registerButton.textId = 216;
                    signInButton.textId = 217;
                } else
                {
                    registerButton.textId = 218;
                    signInButton.textId = 219;
                }
            } else
            if(reloadButton.selected)
            {
                handleAction(0);
                reloadButton.deselect();
                // Reload always drops back to page view. Results 1 to 3 show messages 9, 21 or 40
                // and stay here, unlike the first sync, which leaves to the main menu for 1 and 3.
                // Any other non-zero result returns silently.
                int result = tourManager.syncWithServer();
                loginState = 1;
                if(result != 0)
                {
                    int message;
                    if(result == 1)
                    {
                        message = 9;
                    } else
                    if(result == 2)
                    {
                        message = 21;
                    } else
                    {
                        if(result != 3)
                            return;
                        message = 40;
                    }
                    SceneOverlay.enqueue(message);
                    SceneOverlay.setBackgroundShown(false);
                    return;
                }
                loginState = 1;
                try
                {
                    starfieldTexture = null;
                    System.gc();
                    starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                SceneOverlay.enqueue(22);
                SceneOverlay.setBackgroundShown(false);
                if(TourManager.score < 0)
                {
                    registerButton.textId = 216;
                    signInButton.textId = 217;
                } else
                {
                    registerButton.textId = 218;
                    signInButton.textId = 219;
                }
            } else
            if(registerButton.selected)
            {
                registerButton.deselect();
                if(TourManager.score < 0)
                {
                    loginFormMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 216, GameUtil.mainFont), (byte)2);
                    loginFormMenu.addItem(new BlankItem(3), (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 220, GameUtil.mainFont), (byte)0);
                    userField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(userField, (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 221, GameUtil.mainFont), (byte)0);
                    passwordField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(passwordField, (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 222, GameUtil.mainFont), (byte)0);
                    confirmPasswordField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(confirmPasswordField, (byte)0);
                    formMode = 0;
                } else
                {
                    loginFormMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 218, GameUtil.mainFont), (byte)2);
                    loginFormMenu.addItem(new BlankItem(3), (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 220, GameUtil.mainFont), (byte)0);
                    userField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(userField, (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 221, GameUtil.mainFont), (byte)0);
                    passwordField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(passwordField, (byte)0);
                    userField.setText(TourManager.bannerText);
                    formMode = 2;
                }
                setCurrentMenu(loginFormMenu);
            } else
            {
                // Sign-in with a negative score builds a two-field form (formMode 1). With any
                // other score it opens a yes/no confirmation page that is built once and reused.
                if(!signInButton.selected)
                    return;
                signInButton.deselect();
                if(TourManager.score < 0)
                {
                    loginFormMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 217, GameUtil.mainFont), (byte)2);
                    loginFormMenu.addItem(new BlankItem(3), (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 220, GameUtil.mainFont), (byte)0);
                    userField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(userField, (byte)0);
                    loginFormMenu.addItem(new WrappedText(null, 0, 0, 221, GameUtil.mainFont), (byte)0);
                    passwordField = new T9TextField(loginFormMenu, 0, 0, 100, 16);
                    loginFormMenu.addItem(passwordField, (byte)0);
                    setCurrentMenu(loginFormMenu);
                    formMode = 1;
                    return;
                }
                if(nameSaveMenu == null)
                {
                    nameSaveMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
                    nameSaveMenu.addItem(new WrappedText(null, 0, 0, 219, GameUtil.mainFont), (byte)2);
                    nameSaveMenu.addItem(new BlankItem(3), (byte)0);
                    nameSaveMenu.addItem(new WrappedText(null, 0, 0, 105, GameUtil.mainFont), (byte)0);
                    saveYesButton = new SelectableItem(nameSaveMenu, 0, 0, 103, GameUtil.mainFont);
                    nameSaveMenu.addItem(saveYesButton, (byte)0);
                    saveNoButton = new SelectableItem(nameSaveMenu, 0, 0, 104, GameUtil.mainFont);
                    nameSaveMenu.addItem(saveNoButton, (byte)0);
                }
                setCurrentMenu(nameSaveMenu);
            }
        }
    }

    /**
     * Returns from the shop into the online section: takes the tour manager back from
     * ModeScreen.store, reloads its current page, switches straight to resultMenu in page view
     * with no animation, and sets the button labels from the score.
     */
    public final void resumeOnline()
    {
        tourManager = ModeScreen.store;
        try
        {
            starfieldTexture = null;
            System.gc();
            starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        currentMenu = resultMenu;
        loginState = 1;
        registerButton.textId = TourManager.score < 0 ? 216 : 218;
        signInButton.textId = TourManager.score < 0 ? 217 : 219;
    }

    /**
     * Creates every menu. Main menu items are added in display order, and the online, multiplayer
     * and mode items appear only when Settings enables them. The login menu is built only when the
     * key check fails, so loginMenu stays null otherwise. The submenu is built before the confirm,
     * level and other pages.
     */
    private void initializeMenus()
    {
        super.mainMenu = new LockableRow(null, 0, 0, menuWidth, menuHeight, 11, true);
        super.mainMenu.setAlign((byte)1);
        super.mainMenu.addItem(new WrappedText(null, 0, 0, 0, GameUtil.mainFont), (byte)0);
        super.mainMenu.addItem(new BlankItem(3), (byte)1);
        playButton = new SlidePanel(null, 0, 0, 54, GameUtil.mainFont);
        super.mainMenu.addItem(playButton, (byte)1);
        if(Settings.isOnlineEnabled())
        {
            onlineButton = new SlidePanel(null, 0, 0, 157, GameUtil.mainFont);
            super.mainMenu.addItem(onlineButton, (byte)1);
        }
        if(Settings.isMultiplayerEnabled())
        {
            multiplayerButton = new SlidePanel(null, 0, 0, 106, GameUtil.mainFont);
            super.mainMenu.addItem(multiplayerButton, (byte)1);
        }
        if(!Settings.isKeyValid())
        {
            modeButton = new SlidePanel(null, 0, 0, 155, GameUtil.mainFont);
            super.mainMenu.addItem(modeButton, (byte)1);
            createLoginMenu();
        }
        subMenuItem = new SlidePanel(null, 0, 0, 2, GameUtil.mainFont);
        super.mainMenu.addItem(subMenuItem, (byte)1);
        helpButton = new SlidePanel(null, 0, 0, 52, GameUtil.mainFont);
        super.mainMenu.addItem(helpButton, (byte)1);
        exitItem = new SlidePanel(null, 0, 0, 3, GameUtil.mainFont);
        super.mainMenu.addItem(exitItem, (byte)1);
        buildSubMenu();
        createHelpMenu();
        createMultiplayerMenu();
        createLevelMenu();
        createCarMenu();
        createSessionMenu();
        createResultMenus();
        createAdvancedMenu();
    }

    /**
     * Fills the level list. In gameMode 2 it reads /levels/list.txt as UTF-8 one character at a
     * time, and each line is added when its '\n' is read; levelIndexes is not touched, because
     * update reads the level name straight from the row. Otherwise it lists the visible campaign
     * stages and records their indexes. A read error prints the trace and leaves the rows read so
     * far.
     */
    private void loadLevelList()
    {
        levelList.clearItems();
        levelCount = 0;
        if(gameMode == 2)
        {
            try
            {
                InputStream resourceAsStream = getClass().getResourceAsStream("/levels/list.txt");
                InputStreamReader reader = new InputStreamReader(resourceAsStream, "UTF-8");
                String line = "";
                int ch;
                while((ch = reader.read()) != -1)
                {
                    if((char)ch == '\n')
                    {
                        levelList.addLine(line);
                        line = "";
                    } else
                    {
                        line = line + (char)ch;
                    }
                }
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                return;
            }
        }
        MapScreen campaign = mainframe.campaignMap;
        for(int i1 = 0; i1 < campaign.stageCount; i1++)
        {
            if(campaign.isNodeVisible(i1))
            {
                levelList.addLine(campaign.getStageTitle(i1));
                levelIndexes[levelCount] = i1;
                levelCount++;
            }
        }
    }

    /**
     * Rebuilds the difficulty choices for the selected level: all five in gameMode 2, otherwise
     * only those the campaign flags for that stage. Each item stores text id 76 + level and the
     * selection goes back to the first item. The lap rows are rebuilt only when the lap count
     * changes (8 in gameMode 2, otherwise the stage value); for example a value of 3 gives rows
     * "1", "2", "3". An unchanged count keeps the chosen lap row.
     */
    private void loadDifficulties()
    {
        difficultyList.clearItems();
        MapScreen campaign = mainframe.campaignMap;
        for(int i1 = 0; i1 < 5; i1++)
        {
            if(gameMode == 2 || campaign.hasFlag(levelIndexes[levelList.selected], i1))
                difficultyList.addItem(76 + i1);
        }
        difficultyList.selected = 0;
        int laps;
        if((laps = gameMode == 2 ? 8 : campaign.getStageValue(levelIndexes[levelList.selected])) != lapCountList.itemCount)
        {
            lapCountList.clearItems();
            for(int i1 = 1; i1 <= laps; i1++)
                lapCountList.addLine("" + i1);
            lapCountList.selected = 0;
        }
    }

    /**
     * Builds resultMenu with its seven action buttons and the server page. The server page is one
     * list view, the view width wide and 20 pixels shorter than the view, shared by the score
     * table and the online info text.
     */
    private void createResultMenus()
    {
        resultMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        resultMenu.addItem(new WrappedText(null, 0, 0, 157, GameUtil.mainFont), (byte)2);
        resultMenu.addItem(new BlankItem(3), (byte)0);
        connectButton = new SelectableItem(resultMenu, 0, 0, 158, GameUtil.mainFont);
        resultMenu.addItem(connectButton, (byte)0);
        registerButton = new SelectableItem(resultMenu, 0, 0, 216, GameUtil.mainFont);
        resultMenu.addItem(registerButton, (byte)0);
        signInButton = new SelectableItem(resultMenu, 0, 0, 217, GameUtil.mainFont);
        resultMenu.addItem(signInButton, (byte)0);
        reloadButton = new SelectableItem(resultMenu, 0, 0, 167, GameUtil.mainFont);
        resultMenu.addItem(reloadButton, (byte)0);
        serverListButton = new SelectableItem(resultMenu, 0, 0, 166, GameUtil.mainFont);
        resultMenu.addItem(serverListButton, (byte)0);
        onlineInfoButton = new SelectableItem(resultMenu, 0, 0, 52, GameUtil.mainFont);
        resultMenu.addItem(onlineInfoButton, (byte)0);
        leaveOnlineButton = new SelectableItem(resultMenu, 0, 0, 159, GameUtil.mainFont);
        resultMenu.addItem(leaveOnlineButton, (byte)0);
        serverMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 3, true);
        serverMenu.addItem(new WrappedText(null, 0, 0, 166, GameUtil.mainFont), (byte)0);
        serverMenu.addItem(new BlankItem(3), (byte)0);
        serverList = new ListView(serverMenu, 0, 0, GameUtil.viewWidth, GameUtil.viewHeight - 20);
        serverMenu.addItem(serverList, (byte)0);
        serverMenu.viewFraction = 1.0F;
    }

    /**
     * Both key-gated buttons are constructed either way, so updateAdvancedMenu can test .selected
     * on them without null checks; they are added to the menu only when the key is valid. The
     * two-way option selector starts from the saved setting, and updateAdvancedMenu saves it when
     * the page is left.
     */
    private void createAdvancedMenu()
    {
        advancedMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        advancedMenu.addItem(new WrappedText(null, 0, 0, 54, GameUtil.mainFont), (byte)2);
        advancedMenu.addItem(new BlankItem(3), (byte)0);
        unlockButton = new SelectableItem(advancedMenu, 0, 0, 186, GameUtil.mainFont);
        resetRecordsButton = new SelectableItem(advancedMenu, 0, 0, 187, GameUtil.mainFont);
        if(Settings.isKeyValid())
        {
            advancedMenu.addItem(unlockButton, (byte)0);
            advancedMenu.addItem(resetRecordsButton, (byte)0);
        }
        resetProgressButton = new SelectableItem(advancedMenu, 0, 0, 99, GameUtil.mainFont);
        advancedMenu.addItem(resetProgressButton, (byte)0);
        advancedMenu.addItem(new BlankItem(3), (byte)0);
        optionSelector = new ChoiceMenu(advancedMenu, 0, 0, 199);
        optionSelector.addItem(134);
        optionSelector.addItem(136);
        advancedMenu.addItem(optionSelector, (byte)0);
        optionSelector.chosenIndex = Settings.getOptionSetting();
    }

    /**
     * The level page holds seven items: header, spacer, level, laps, difficulty, opponent count
     * and variant. updateServerMenu trims the last two for hosting when it sees exactly seven. The
     * opponent rows "0" to "3" are fixed, and their row index is the count used in update.
     */
    private void createLevelMenu()
    {
        levelMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        levelMenu.viewFraction = 0.46666667F;
        levelMenu.addItem(new WrappedText(null, 0, 0, 113, GameUtil.mainFont), (byte)0);
        levelMenu.addItem(new BlankItem(3), (byte)0);
        levelList = new TextListItem(levelMenu, 30, 60, 119);
        levelList.wrap = true;
        levelMenu.addItem(levelList, (byte)1);
        levelIndexes = new int[30];
        levelCount = 0;
        lapCountList = new TextListItem(levelMenu, 10, 60, 120);
        lapCountList.wrap = true;
        levelMenu.addItem(lapCountList, (byte)1);
        difficultyList = new PagedMenu(levelMenu, 10, 121);
        difficultyList.wrap = true;
        levelMenu.addItem(difficultyList, (byte)1);
        opponentCountList = new TextListItem(levelMenu, 10, 60, 133);
        opponentCountList.addLine("0");
        opponentCountList.addLine("1");
        opponentCountList.addLine("2");
        opponentCountList.addLine("3");
        opponentCountList.wrap = true;
        levelMenu.addItem(opponentCountList, (byte)1);
        variantList = new PagedMenu(levelMenu, 10, 138);
        variantList.addItem(134);
        variantList.addItem(135);
        variantList.addItem(136);
        variantList.addItem(137);
        variantList.wrap = true;
        variantList.selected = 0;
        levelMenu.addItem(variantList, (byte)1);
    }

    /**
     * Creates the shared car catalog and the car page. The four indicator bars are filled from the
     * catalog by updateStatBars whenever the car selection changes.
     */
    private void createCarMenu()
    {
        carModels = new CarCatalog();
        carMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        carMenu.addItem(new WrappedText(null, 0, 0, 125, GameUtil.mainFont), (byte)0);
        carMenu.addItem(new BlankItem(3), (byte)0);
        carList = new TextListItem(carMenu, 5, 60, 126);
        carList.wrap = true;
        carMenu.addItem(carList, (byte)1);
        speedBar = new LifeIndicator(carMenu, 127);
        carMenu.addItem(speedBar, (byte)1);
        accelerationBar = new LifeIndicator(carMenu, 128);
        carMenu.addItem(accelerationBar, (byte)1);
        gripBar = new LifeIndicator(carMenu, 129);
        carMenu.addItem(gripBar, (byte)1);
        armorBar = new LifeIndicator(carMenu, 130);
        carMenu.addItem(armorBar, (byte)1);
    }

    /**
     * Frees the car catalog's resources and requests a garbage collection.
     */
    public final void reset()
    {
        carModels.release();
        System.gc();
    }

    /**
     * The help page's content model is set only when help is opened and dropped again on exit, so
     * the text is not held while the page is hidden.
     */
    private void createHelpMenu()
    {
        helpMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        helpMenu.addItem(new WrappedText(null, 0, 0, 52, GameUtil.mainFont), (byte)0);
        helpMenu.addItem(new BlankItem(3), (byte)0);
        helpView = new ListView(helpMenu, 0, 0, GameUtil.viewWidth, GameUtil.viewHeight - 20);
        helpMenu.viewFraction = 1.0F;
        helpMenu.addItem(helpView, (byte)0);
    }

    /**
     * The multiplayer page offers two choices, handled by updateServerMenu: hosting and joining.
     */
    private void createMultiplayerMenu()
    {
        multiplayerMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        multiplayerMenu.addItem(new WrappedText(null, 0, 0, 106, GameUtil.mainFont), (byte)2);
        multiplayerMenu.addItem(new BlankItem(3), (byte)0);
        hostButton = new SelectableItem(multiplayerMenu, 0, 0, 107, GameUtil.mainFont);
        multiplayerMenu.addItem(hostButton, (byte)0);
        joinButton = new SelectableItem(multiplayerMenu, 0, 0, 108, GameUtil.mainFont);
        multiplayerMenu.addItem(joinButton, (byte)0);
    }

    // Zoom between the logo and the campaign map; mode 0 and 1 are the two phases
    private void animateScale(float dt)
    {
        // Runs only while startPlay's zoom is active. step is 3 * dt. In phase 0, zooming in grows
        // the scale faster the larger it is; for example scale 0.4 with dt 0.05 gives 0.4 * 0.15 *
        // 0.7 / 0.5 = 0.084, so the scale becomes 0.484. Zooming out shrinks it with the growth
        // factor capped at 5. In phase 1 the scale eases toward zoomLimit + 0.8 in the current
        // direction.
        if(!paused)
            return;
        float step = dt * 3.0F;
        if(mode == 0)
        {
            if(zoomDirection != 1)
            {
                // The 5.0 cap keeps the shrink factor from growing past about 5.1 when zooming out
                // from large scales.
                backgroundScale = backgroundScale - backgroundScale * step * ((backgroundScale > 5.0F ? 5.0F : backgroundScale) + 0.1F) / 1.0F;
            } else
            {
                backgroundScale = backgroundScale + backgroundScale * step * (backgroundScale + 0.3F) / 0.5F;
            }
        } else
        if(mode == 1)
        {
            // Example: zoomLimit 4.2875, scale 1.8, step 0.15, direction +1 gives 1.8 * 0.15 *
            // (4.2875 - 1.8 + 0.8) / 3 ≈ 0.296, so the scale becomes about 2.096.
            backgroundScale = backgroundScale + zoomDirection * backgroundScale * step * ((zoomLimit - backgroundScale + 0.8F) / 3.0F);
        }
        if(mode == 0)
        {
            // Above 9.2 the logo zoom hands over to phase 1 at 1.8. Below 1.8, phase 1 hands back
            // at 9.2. These two values are the joins between the two logo planes, and both must
            // change together.
            if(backgroundScale > 9.2F)
            {
                backgroundScale = 1.8F;
                mode = 1;
            } else
            if(backgroundScale < 0.4F)
            {
                // The zoom out has finished: the scale is pinned at the menu's starting size, the
                // direction is set back to inward, the zoom stops and the main menu animation is
                // fast-forwarded.
                backgroundScale = 0.4F;
                zoomDirection = 1;
                paused = false;
                ((LockableRow)super.mainMenu).fastForward();
            }
        }
        if(mode == 1)
        {
            if(backgroundScale > zoomLimit)
            {
                finishTransition();
                return;
            }
            if(backgroundScale < 1.8F)
            {
                mode = 0;
                backgroundScale = 9.2F;
            }
        }
    }

    /**
     * Ends the zoom in. It pins the scale at the limit and reverses the direction so the next
     * startPlay zooms back out, stops the zoom and passes control to the application's resumeGame.
     */
    public final void finishTransition()
    {
        backgroundScale = zoomLimit;
        zoomDirection = -1;
        paused = false;
        mainframe.resumeGame();
    }

    /**
     * Draws the logo plane for the current phase. The clear runs with colour clearing switched
     * off, so only depth is reset for this frame; colour clearing is switched back on so the other
     * backdrops' clears still fill the frame.
     */
    private void drawBackground()
    {
        background.setColorClearEnable(false);
        mainframe.renderer.clear(background);
        background.setColorClearEnable(true);
        transform.setIdentity();
        transform.postTranslate(0.0F, -0.1F, -3.0F);
        if(mode == 1)
            transform.postTranslate(offsetX * backgroundScale, offsetY * backgroundScale + 0.1F, 0.0F);
        transform.postRotate(0.0F, 1.0F, 0.0F, 0.0F);
        transform.postScale(backgroundScale, backgroundScale, 0.0F);
        logoPlanes[mode].renderCleared(mainframe.renderer, transform);
    }

    /**
     * Loads both logo quads and creates the shared background and transform, then puts the zoom in
     * its starting state. If either image fails to load, the rest of this setup is skipped.
     */
    private void loadLogos()
    {
        try
        {
            logoPlanes = new TexturedQuad[2];
            logoPlanes[0] = new TexturedQuad("/tex/ea.jpg");
            logoPlanes[1] = new TexturedQuad("/tex/ms.jpg");
            background = new Background();
            background.setColor(0);
            transform = new Transform();
            mode = 0;
            backgroundScale = 0.4F;
            paused = false;
            return;
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    /**
     * Starts the zoom, in whichever direction zoomDirection holds. The main menu slot is reset
     * only when zooming in. The target scale is 1372 / viewHeight; for example a 320-pixel view
     * gives 4.2875. The shift follows the campaign map scroll, converted to model units.
     */
    private void startPlay()
    {
        if(zoomDirection == 1)
            ((LockableRow)super.mainMenu).resetSlot();
        paused = true;
        zoomLimit = 1372F / GameUtil.viewHeight;
        float rangeX;
        // A map no larger than the view would make the division below by zero, so the shift is set
        // to 0.
        if((rangeX = mainframe.campaignMap.getMapWidth() - GameUtil.viewWidth) == 0.0F)
        {
            offsetX = 0.0F;
        } else
        {
            // Example: map width 480, view width 240, map offset -120 gives 120 / 240 - 0.5 = 0,
            // which means a centred map and no shift.
            offsetX = -mainframe.campaignMap.offsetX / rangeX - 0.5F;
        }
        float rangeY;
        if((rangeY = mainframe.campaignMap.getMapHeight() - GameUtil.viewHeight) == 0.0F)
        {
            offsetY = 0.0F;
        } else
        {
            offsetY = -mainframe.campaignMap.offsetY / rangeY - 0.5F;
        }
        // Turns the normalized -0.5 to 0.5 range into model units; X is negated and scaled by 90
        // per view width, Y by 98 per view height.
        offsetX *= -90F / GameUtil.viewWidth;
        offsetY *= 98F / GameUtil.viewHeight;
    }

    /**
     * Extends the base submenu: the base items first, then the extra item, the base game menu, and
     * the advanced and phrase items, and finally the confirm page that the advanced page leads to.
     */
    public final void buildSubMenu()
    {
        super.buildSubMenu();
        extraItem = new SelectableItem(null, 0, 0, 100, GameUtil.mainFont);
        super.subMenu.addItem(extraItem, (byte)0);
        buildGameMenu();
        advancedButton = new SelectableItem(null, 0, 0, 54, GameUtil.mainFont);
        super.subMenu.addItem(advancedButton, (byte)0);
        phraseButton = new SelectableItem(null, 0, 0, 154, GameUtil.mainFont);
        super.subMenu.addItem(phraseButton, (byte)0);
        createConfirmMenu();
    }

    private void createConfirmMenu()
    {
        confirmMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        confirmMenu.addItem(new WrappedText(null, 0, 0, 99, GameUtil.mainFont), (byte)2);
        confirmMenu.addItem(new BlankItem(3), (byte)0);
        confirmMenu.addItem(new WrappedText(null, 0, 0, 105, GameUtil.mainFont), (byte)0);
        confirmYesButton = new SelectableItem(confirmMenu, 0, 0, 103, GameUtil.mainFont);
        confirmMenu.addItem(confirmYesButton, (byte)0);
        confirmNoButton = new SelectableItem(confirmMenu, 0, 0, 104, GameUtil.mainFont);
        confirmMenu.addItem(confirmNoButton, (byte)0);
    }

    /**
     * Runs the base submenu handling first, then this class's own items. The extra item applies
     * the camera settings before opening the game menu. The phrase item sets sessionLoaded, so
     * that leaving or finishing the word picker returns to the submenu instead of quitting or
     * starting play.
     */
    public final void handleSubMenuKey()
    {
        super.handleSubMenuKey();
        if(extraItem.selected)
        {
            handleAction(0);
            extraItem.deselect();
            applyCameraSettings();
            setCurrentMenu(super.gameMenu);
        } else
        if(advancedButton.selected)
        {
            handleAction(0);
            advancedButton.deselect();
            setCurrentMenu(advancedMenu);
        } else
        {
            if(!phraseButton.selected)
                return;
            handleAction(0);
            phraseButton.deselect();
            sessionLoaded = true;
            showCategories();
            setCurrentMenu(sessionMenu);
        }
    }

    /**
     * Leaving with -11 saves the chosen option. Reset progress and reset records both go through
     * the confirm page, with confirmAction recording which one was chosen. Unlock acts at once,
     * with no confirmation.
     */
    private void updateAdvancedMenu()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            setCurrentMenu(super.subMenu);
            Settings.setOptionSetting(optionSelector.chosenIndex);
            Settings.saveData();
            return;
        }
        if(advancedMenu.handleKey(pendingKey))
        {
            if(resetProgressButton.selected)
            {
                handleAction(0);
                resetProgressButton.deselect();
                confirmAction = 0;
            } else
            {
                if(unlockButton.selected)
                {
                    handleAction(0);
                    unlockButton.deselect();
                    MapScreen.unlockAllStages();
                    return;
                }
                if(!resetRecordsButton.selected)
                    return;
                handleAction(0);
                resetRecordsButton.deselect();
                confirmAction = 1;
            }
            setCurrentMenu(confirmMenu);
        }
    }

    /**
     * Handler for the yes/no confirm page. Yes switches to the submenu and then runs the action
     * chosen on the advanced page. No, or the -11 key, goes back to the advanced page without
     * acting.
     */
    private void updateNameMenu()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            setCurrentMenu(advancedMenu);
            return;
        }
        if(confirmMenu.handleKey(pendingKey))
        {
            if(confirmYesButton.selected)
            {
                handleAction(0);
                confirmYesButton.deselect();
                setCurrentMenu(super.subMenu);
                if(confirmAction == 0)
                {
                    mainframe.endCampaign();
                    return;
                }
                if(confirmAction == 1)
                {
                    mainframe.campaignMap.resetRecords();
                    return;
                }
            } else
            if(confirmNoButton.selected)
            {
                handleAction(0);
                confirmNoButton.deselect();
                setCurrentMenu(advancedMenu);
            }
        }
    }

    /**
     * Host sets gameMode 0, fills the level and difficulty lists and loads the preview. A failed
     * preview is only logged. The opponent and variant rows are trimmed the first time, and the
     * level page opens. Join sets gameMode 1 and goes straight to the car page.
     */
    private void updateServerMenu()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            setCurrentMenu(super.mainMenu);
            return;
        }
        if(multiplayerMenu.handleKey(pendingKey))
        {
            if(hostButton.selected)
            {
                handleAction(0);
                hostButton.deselect();
                gameMode = 0;
                loadLevelList();
                loadDifficulties();
                try
                {
                    loadTrackPreview();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
                if(levelMenu.itemCount == 7)
                    levelMenu.removeLastTwo();
                setCurrentMenu(levelMenu);
                return;
            }
            if(joinButton.selected)
            {
                handleAction(0);
                joinButton.deselect();
                gameMode = 1;
                setCurrentMenu(carMenu);
                return;
            }
        }
    }

    /**
     * Loads the level preview quad. The overlay image depends on the difficulty row index, not on
     * its text id: rows 0 and 1 share tc.png, rows 2, 3 and 4 each have their own image. The level
     * folder comes from the row text in gameMode 2 and from the stage id otherwise.
     */
    private void loadTrackPreview() throws IOException
    {
        starfieldTexture = null;
        System.gc();
        String preview = "/images/tc.png";
        int selected;
        if((selected = difficultyList.selected) != 0 && selected != 1)
        {
            if(selected == 2)
            {
                preview = "/images/tsn.png";
            } else
            if(selected == 3)
            {
                preview = "/images/td.png";
            } else
            if(selected == 4)
            {
                preview = "/images/tf.png";
            }
        } else
        {
            preview = "/images/tc.png";
        }
        starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromPath("/levels/"
                + (gameMode == 2 ? levelList.getLine(levelList.selected) : mainframe.campaignMap.getStageId(levelIndexes[levelList.selected])), preview, true));
    }

    /**
     * Copies the four catalog ratings of the selected car slot, found through carIndexes, into the
     * indicator bars.
     */
    private void updateStatBars()
    {
        speedBar.filled = carModels.getMaxSpeed(carIndexes[carList.selected]);
        accelerationBar.filled = carModels.getAcceleration(carIndexes[carList.selected]);
        gripBar.filled = carModels.getHandling(carIndexes[carList.selected]);
        armorBar.filled = carModels.getDurability(carIndexes[carList.selected]);
    }

    /**
     * On -11 the help text model is dropped and a collection requested as the page is left; any
     * other key scrolls the page.
     */
    private void updateHelp()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            setCurrentMenu(super.mainMenu);
            helpView.setModel(null);
            System.gc();
            return;
        }
        helpMenu.handleKey(pendingKey);
    }

    /**
     * On -11 switches straight back to resultMenu with no animation and drops the list model; any
     * other key scrolls the list.
     */
    private void updateServers()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            currentMenu = resultMenu;
            serverList.setModel(null);
            return;
        }
        serverMenu.handleKey(pendingKey);
    }

    /**
     * Handler for the login form. -11 leaves, and so does -7 when the selected field is empty (the
     * cast assumes the selected item is a text field). Every other key goes to the form first.
     * Submitting needs -5 or -6 with the required fields filled, plus matching passwords in
     * registration mode. The HUD soft keys are updated after each key to show whether submitting
     * and -7 apply.
     */
    private void updateLevelEdit()
    {
        if(GameUtil.mapKey(pendingKey) != -11 && (GameUtil.mapKey(pendingKey) != -7 || ((T9TextField)loginFormMenu.getSelected()).getText().length() != 0))
        {
            loginFormMenu.handleKey(pendingKey);
            if(formMode != 1 && formMode != 2)
            {
                if(formMode == 0)
                {
                    if((GameUtil.mapKey(pendingKey) == -6 || GameUtil.mapKey(pendingKey) == -5) && userField.getText().length() > 0 && passwordField.getText().length() > 0
                            && passwordField.getText().compareTo(confirmPasswordField.getText()) == 0)
                    {
                        handleAction(0);
                        int result;
                        // Join result 1 shows message 61 and keeps the form open. Otherwise result
                        // 2 shows 55, result 0 shows 62, anything else 9, and the screen switches
                        // straight back to resultMenu.
                        if((result = tourManager.joinTour(userField.getText(), passwordField.getText())) == 1)
                        {
                            SceneOverlay.enqueue(61);
                            return;
                        }
                        SceneOverlay.enqueue(result == 2 ? 55 : result == 0 ? 62 : 9);
                        if(TourManager.score > 0)
                        {
                            registerButton.textId = 218;
                            signInButton.textId = 219;
                        }
                        currentMenu = resultMenu;
                    }
                    // The first soft-key item shows only while the form could be submitted; the
                    // third reflects whether the selected field has text.
                    if(userField.getText().length() > 0 && passwordField.getText().length() > 0 && passwordField.getText().compareTo(confirmPasswordField.getText()) == 0)
                    {
                        HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
                    } else
                    {
                        HudOverlay.getInstance().setFirstItem(null, -6);
                    }
                    if(loginFormMenu.getSelected() == userField && userField.getText().length() > 0 || loginFormMenu.getSelected() == passwordField && passwordField.getText().length() > 0
                            || loginFormMenu.getSelected() == confirmPasswordField && confirmPasswordField.getText().length() > 0)
                    {
                        HudOverlay.getInstance().setThirdItem(HudOverlay.scoreIcon, -7);
                    } else
                    if(((T9TextField)loginFormMenu.getSelected()).getText().length() > 0)
                    {
                        HudOverlay.getInstance().setThirdItem(null, -7);
                    } else
                    {
                        HudOverlay.getInstance().setThirdItem(HudOverlay.timeIcon, -7);
                    }
                    return;
                }
                return;
            }
            if((GameUtil.mapKey(pendingKey) == -6 || GameUtil.mapKey(pendingKey) == -5) && userField.getText().length() > 0 && passwordField.getText().length() > 0)
            {
                handleAction(0);
                if(formMode == 1)
                {
                    int result;
                    int message;
                    // Sign-in results: 1 gives message 57, 2 gives 58, 3 gives 55, 0 uploads the
                    // pages, rebuilds the score table and gives 59, and any other result gives 9.
                    if((result = tourManager.login(userField.getText(), passwordField.getText())) == 1)
                    {
                        message = 57;
                    } else
                    if(result == 2)
                    {
                        message = 58;
                    } else
                    if(result == 3)
                    {
                        message = 55;
                    } else
                    if(result == 0)
                    {
                        tourManager.uploadPages();
                        serverEntry = new ScoreTable(GameUtil.viewWidth - 15, tourManager);
                        serverList.setModel(null);
                        System.gc();
                        message = 59;
                    } else
                    {
                        message = 9;
                    }
                    SceneOverlay.enqueue(message);
                    if(TourManager.score > 0)
                    {
                        registerButton.textId = 218;
                        signInButton.textId = 219;
                    }
                } else
                if(formMode == 2)
                {
                    int result;
                    // Name change result 2 gives message 58, 0 gives 60, and anything else 9.
                    SceneOverlay.enqueue((result = tourManager.changeName(userField.getText(), passwordField.getText())) == 2 ? 58 : result == 0 ? 60 : 9);
                }
                // Both submitted forms return straight to resultMenu with no animation.
                currentMenu = resultMenu;
            }
            if(userField.getText().length() > 0 && passwordField.getText().length() > 0)
            {
                HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
            } else
            {
                HudOverlay.getInstance().setFirstItem(null, -6);
            }
            if(loginFormMenu.getSelected() == userField && userField.getText().length() > 0 || loginFormMenu.getSelected() == passwordField && passwordField.getText().length() > 0)
            {
                HudOverlay.getInstance().setThirdItem(HudOverlay.scoreIcon, -7);
            } else
            if(((T9TextField)loginFormMenu.getSelected()).getText().length() > 0)
            {
                HudOverlay.getInstance().setThirdItem(null, -7);
            } else
            {
                HudOverlay.getInstance().setThirdItem(HudOverlay.timeIcon, -7);
            }
            return;
        }
        handleAction(0);
        setCurrentMenu(resultMenu);
    }

    /**
     * Handler for the yes/no page opened by sign-in. Yes submits the score: on success with a
     * positive score it uploads the pages, rebuilds the table and shows 56; on success with any
     * other score it shows 54 and relabels the buttons for registering; on failure it shows 9. No
     * returns to resultMenu. -11 switches back directly.
     */
    private void updateNameSaveMenu()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            currentMenu = resultMenu;
            serverList.setModel(null);
            return;
        }
        if(nameSaveMenu.handleKey(pendingKey))
        {
            if(saveYesButton.selected)
            {
                handleAction(0);
                saveYesButton.deselect();
                setCurrentMenu(resultMenu);
                if(tourManager.submitScore() == 0)
                {
                    if(TourManager.score > 0)
                    {
                        tourManager.uploadPages();
                        serverEntry = new ScoreTable(GameUtil.viewWidth - 15, tourManager);
                        serverList.setModel(null);
                        System.gc();
                        SceneOverlay.enqueue(56);
                        return;
                    }
                    SceneOverlay.enqueue(54);
                    registerButton.textId = 216;
                    signInButton.textId = 217;
                    return;
                }
                SceneOverlay.enqueue(9);
                return;
            }
            if(saveNoButton.selected)
            {
                handleAction(0);
                saveNoButton.deselect();
                setCurrentMenu(resultMenu);
            }
        }
    }

    /**
     * Handler for the level page. -11 goes back to the multiplayer page for gameMode 0, to the
     * main menu for 2, and stays for 1. Select keys open the car page. Other keys move the level
     * page, and the selection before the move is remembered so the difficulty and preview can
     * follow the change.
     */
    private void updateLevelSelect()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            if(gameMode == 0)
            {
                setCurrentMenu(multiplayerMenu);
            } else
            {
                if(gameMode != 2)
                    return;
                setCurrentMenu(super.mainMenu);
            }
            return;
        }
        if(GameUtil.mapKey(pendingKey) != -5 && GameUtil.mapKey(pendingKey) != -6 && GameUtil.mapGameAction(pendingKey) != 8)
        {
            int previousLevel = levelList.selected;
            int previousDifficulty = difficultyList.selected;
            int previousTextId = ((WrappedText)difficultyList.getItem(previousDifficulty)).textId;
            if(levelMenu.handleKey(pendingKey))
            {
                if(previousLevel != levelList.selected)
                {
                    loadDifficulties();
                    // Keep the chosen difficulty if the new level offers it too
                    if(previousDifficulty < difficultyList.itemCount && ((WrappedText)difficultyList.getItem(previousDifficulty)).textId == previousTextId)
                        difficultyList.selected = previousDifficulty;
                    try
                    {
                        loadTrackPreview();
                        return;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        return;
                    }
                }
                // Rows 0 and 1 share one preview image, so moving only between them skips the
                // reload; for example 0 to 1 keeps the quad, while 1 to 2 reloads it.
                if(previousDifficulty != difficultyList.selected && (previousDifficulty > 1 || difficultyList.selected > 1))
                {
                    try
                    {
                        loadTrackPreview();
                        return;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        return;
                    }
                }
            }
            return;
        }
        handleAction(0);
        setCurrentMenu(carMenu);
    }

    /**
     * Handler for the car page. -11 goes back to the level page for gameModes 0 and 2 and to the
     * multiplayer page for 1. Non-select keys change the car and refresh the bars. Select starts
     * the page's outgoing animation and sets continueRequested, so update launches once it
     * finishes.
     */
    private void updateModelSelect()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            if(gameMode != 0 && gameMode != 2)
            {
                if(gameMode != 1)
                    return;
                setCurrentMenu(multiplayerMenu);
            } else
            {
                setCurrentMenu(levelMenu);
            }
            return;
        }
        if(GameUtil.mapKey(pendingKey) != -5 && GameUtil.mapKey(pendingKey) != -6 && GameUtil.mapGameAction(pendingKey) != 8)
        {
            carMenu.handleKey(pendingKey);
            updateStatBars();
            return;
        }
        handleAction(0);
        currentMenu.startAnim();
        continueRequested = true;
    }

    /**
     * Built on demand by showNameEntry, with the name field prefilled from the saved player name.
     */
    private void createNameInputMenu()
    {
        nameInputMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        nameInputMenu.addItem(new WrappedText(null, 0, 0, 100, GameUtil.mainFont), (byte)2);
        nameInputMenu.addItem(new BlankItem(3), (byte)0);
        nameInputMenu.addItem(new WrappedText(null, 0, 0, 101, GameUtil.mainFont), (byte)0);
        nameField = new T9TextField(nameInputMenu, 0, 0, 100, 16);
        nameInputMenu.addItem(nameField, (byte)0);
        fillNameField();
    }

    private void fillNameField()
    {
        nameField.setText(Settings.playerName);
    }

    /**
     * Copies the entered name into Settings and into the base class's own name field, then saves,
     * so both places show the same name.
     */
    private void saveName()
    {
        Settings.playerName = nameField.getText();
        super.nameField.setText(Settings.playerName);
        Settings.saveData();
    }

    /**
     * Opens the name entry page at once with no transition, syncs its animation and hides the
     * title bar until returnToMainMenu shows it again.
     */
    public final void showNameEntry()
    {
        createNameInputMenu();
        currentMenu = nameInputMenu;
        nameInputMenu.syncAnim();
        showTitle = false;
    }

    /**
     * Handler for the name entry page. The key goes to the field first, so the length checks below
     * see its effect. -11 quits the application loop. -5 or -6 with a non-empty name saves it and
     * starts level select. Otherwise the soft-key HUD follows the text length and cursor position.
     */
    private void updateModeMenu()
    {
        nameInputMenu.handleKey(pendingKey);
        if(GameUtil.mapKey(pendingKey) == -11)
        {
            handleAction(0);
            mainframe.stopLoop();
            return;
        }
        if(GameUtil.mapKey(pendingKey) != -6 && GameUtil.mapKey(pendingKey) != -5 || nameField.getText().length() <= 0)
        {
            if(nameField.getText().length() > 0)
            {
                HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
            } else
            {
                HudOverlay.getInstance().setFirstItem(null, -6);
            }
            if(nameField.cursorPos > 0)
            {
                HudOverlay.getInstance().setThirdItem(HudOverlay.scoreIcon, -7);
            } else
            {
                HudOverlay.getInstance().setThirdItem(null, -7);
            }
            return;
        }
        handleAction(0);
        saveName();
        mainframe.startLevelSelect();
    }

    /**
     * Single-field menu, created only when the key check fails; updateLoginPanel handles it.
     */
    private void createLoginMenu()
    {
        loginMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        loginMenu.addItem(new WrappedText(null, 0, 0, 155, GameUtil.mainFont), (byte)2);
        loginMenu.addItem(new BlankItem(3), (byte)0);
        loginMenu.addItem(new WrappedText(null, 0, 0, 156, GameUtil.mainFont), (byte)0);
        loginField = new T9TextField(loginMenu, 0, 0, 100, 16);
        loginMenu.addItem(loginField, (byte)0);
    }

    private void updateLoginPanel()
    {
        // The length is read before the key is applied, so a -7 that deletes the last character
        // does not also leave the page; only -7 on an already empty field leaves.
        int length = loginField.getText().length();
        loginMenu.handleKey(pendingKey);
        if(GameUtil.mapKey(pendingKey) != -11 && (GameUtil.mapKey(pendingKey) != -7 || length != 0))
        {
            // Only -6 submits here, not -5; the text goes to onCampaignLoaded and the main menu is
            // shown.
            if(GameUtil.mapKey(pendingKey) == -6 && loginField.getText().length() > 0)
            {
                handleAction(0);
                mainframe.onCampaignLoaded(loginField.getText());
                setCurrentMenu(super.mainMenu);
                return;
            }
            if(loginField.getText().length() > 0)
            {
                HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
            } else
            {
                HudOverlay.getInstance().setFirstItem(null, -6);
            }
            if(loginField.cursorPos > 0)
            {
                HudOverlay.getInstance().setThirdItem(HudOverlay.scoreIcon, -7);
            } else
            if(loginField.getText().length() > 0)
            {
                HudOverlay.getInstance().setThirdItem(null, -7);
            } else
            {
                HudOverlay.getInstance().setThirdItem(HudOverlay.timeIcon, -7);
            }
            return;
        }
        handleAction(0);
        setCurrentMenu(super.mainMenu);
    }

    /**
     * Enters the online section. The tour manager is resolved only when loginState is not yet 1 or
     * higher, or when the tour has expired. An expired tour shows message 20. Otherwise a tour
     * left in ModeScreen.store is reused, or the record is loaded: a failed load shows 19, an
     * expired one 20, and a good one loads the first page in state 1. Messages 19 and 20 are
     * marked not dismissable and leave loginState at 0.
     */
    private void enterOnline()
    {
        starfieldTexture = null;
        background.setColor(0);
        if(loginState < 0 || loginState == 0 || tourManager != null && tourManager.isExpired())
        {
            if(tourManager != null && tourManager.isExpired())
            {
                SceneOverlay.enqueue(20);
                SceneOverlay.setBackgroundShown(true);
                SceneOverlay.setDismissable(false);
                loginState = 0;
            } else
            if(ModeScreen.store != null)
            {
                // A tour returned from the shop is reused as it is, and loginState is not changed.
                tourManager = ModeScreen.store;
            } else
            {
                if(tourManager == null)
                    tourManager = new TourManager();
                if(!tourManager.loadTourRecord())
                {
                    SceneOverlay.setBackgroundShown(true);
                    SceneOverlay.enqueue(19);
                    SceneOverlay.setDismissable(false);
                    loginState = 0;
                } else
                if(tourManager.isExpired())
                {
                    SceneOverlay.enqueue(20);
                    SceneOverlay.setBackgroundShown(true);
                    SceneOverlay.setDismissable(false);
                    loginState = 0;
                } else
                {
                    loginState = 1;
                    try
                    {
                        starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                }
            }
        }
        // Whichever path was taken, the button is deselected, the labels follow the score sign and
        // resultMenu is opened with a transition.
        handleAction(0);
        onlineButton.deselect();
        if(TourManager.score < 0)
        {
            registerButton.textId = 216;
            signInButton.textId = 217;
        } else
        {
            registerButton.textId = 218;
            signInButton.textId = 219;
        }
        setCurrentMenu(resultMenu);
    }

    /**
     * Moves to the login menu; it is reached only through modeButton, which exists only in the
     * same case as loginMenu.
     */
    private void openLoginPanel()
    {
        setCurrentMenu(loginMenu);
    }

    /**
     * Same as resetToMainMenu, but also shows the title bar again after the setup and name flows
     * hid it.
     */
    public final void returnToMainMenu()
    {
        resetToMainMenu();
        showTitle = true;
    }

    /**
     * Builds the first setup question with three choices and resets setupStep to 0; it is rebuilt
     * each time showFirstSetupQuestion runs.
     */
    private void createOnlineMenu()
    {
        onlineMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        onlineMenu.addItem(new WrappedText(null, 0, 0, 141, GameUtil.mainFont), (byte)2);
        onlineMenu.addItem(new BlankItem(3), (byte)0);
        firstChoiceButton = new SelectableItem(onlineMenu, 0, 0, 142, GameUtil.mainFont);
        onlineMenu.addItem(firstChoiceButton, (byte)0);
        secondChoiceButton = new SelectableItem(onlineMenu, 0, 0, 143, GameUtil.mainFont);
        onlineMenu.addItem(secondChoiceButton, (byte)0);
        thirdChoiceButton = new SelectableItem(onlineMenu, 0, 0, 144, GameUtil.mainFont);
        onlineMenu.addItem(thirdChoiceButton, (byte)0);
        setupStep = 0;
    }

    /**
     * Switches the setup page to its step 1 question: a new header, the third button removed and
     * the two remaining buttons relabelled.
     */
    public final void showSecondSetupQuestion()
    {
        onlineMenu.setValue(148);
        onlineMenu.removeLast();
        firstChoiceButton.textId = 149;
        secondChoiceButton.textId = 150;
        setupStep = 1;
        onlineMenu.syncAnim();
    }

    /**
     * Shows the step 3 question, switching straight to the setup page; it relabels only the first
     * two buttons, and the third is left as it is.
     */
    public final void showFourthSetupQuestion()
    {
        currentMenu = onlineMenu;
        onlineMenu.setValue(199);
        firstChoiceButton.textId = 200;
        secondChoiceButton.textId = 201;
        setupStep = 3;
        onlineMenu.syncAnim();
    }

    /**
     * Shows the step 2 question: relabels the two buttons, moves the selection back to the top and
     * syncs the animation.
     */
    public final void showThirdSetupQuestion()
    {
        onlineMenu.setValue(151);
        firstChoiceButton.textId = 152;
        secondChoiceButton.textId = 153;
        onlineMenu.resetSelection();
        setupStep = 2;
        onlineMenu.syncAnim();
    }

    /**
     * Handler for the setup page; -11 quits the application loop. Step 0 saves orientation 2, 1 or
     * 0 for the three buttons and opens the options. Step 1 saves sound level 2 or 0 and opens
     * help. Step 3 saves option 0 or 1, mirrors it into the advanced page selector and enters the
     * game. Step 2 opens the word picker or starts play.
     */
    private void updateOnlineMenu()
    {
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            mainframe.stopLoop();
            return;
        }
        if(onlineMenu.handleKey(pendingKey))
        {
            if(setupStep == 0)
            {
                if(firstChoiceButton.selected)
                {
                    handleAction(0);
                    firstChoiceButton.deselect();
                    Settings.setOrientation(2);
                    Settings.saveData();
                    refreshItems();
                    mainframe.startOptions();
                    return;
                }
                if(secondChoiceButton.selected)
                {
                    handleAction(0);
                    secondChoiceButton.deselect();
                    Settings.setOrientation(1);
                    Settings.saveData();
                    refreshItems();
                    mainframe.startOptions();
                    return;
                }
                if(thirdChoiceButton.selected)
                {
                    handleAction(0);
                    thirdChoiceButton.deselect();
                    Settings.setOrientation(0);
                    Settings.saveData();
                    refreshItems();
                    mainframe.startOptions();
                    return;
                }
            } else
            if(setupStep == 1)
            {
                if(firstChoiceButton.selected)
                {
                    handleAction(0);
                    firstChoiceButton.deselect();
                    Settings.setSoundLevel(2);
                    Settings.saveData();
                    refreshItems();
                    mainframe.startHelp();
                    return;
                }
                if(secondChoiceButton.selected)
                {
                    handleAction(0);
                    secondChoiceButton.deselect();
                    Settings.setSoundLevel(0);
                    Settings.saveData();
                    refreshItems();
                    mainframe.startHelp();
                    return;
                }
            } else
            if(setupStep == 3)
            {
                if(firstChoiceButton.selected)
                {
                    handleAction(0);
                    firstChoiceButton.deselect();
                    Settings.setOptionSetting(0);
                    Settings.saveData();
                    // The advanced page's selector is updated too, so it shows the newly saved
                    // option the next time it is opened.
                    optionSelector.chosenIndex = Settings.getOptionSetting();
                    mainframe.enterGame();
                    return;
                }
                if(secondChoiceButton.selected)
                {
                    handleAction(0);
                    secondChoiceButton.deselect();
                    Settings.setOptionSetting(1);
                    Settings.saveData();
                    optionSelector.chosenIndex = Settings.getOptionSetting();
                    mainframe.enterGame();
                    return;
                }
            } else
            if(setupStep == 2)
            {
                if(firstChoiceButton.selected)
                {
                    handleAction(0);
                    firstChoiceButton.deselect();
                    openSessionMenu();
                    return;
                }
                if(secondChoiceButton.selected)
                {
                    handleAction(0);
                    secondChoiceButton.deselect();
                    mainframe.startPlay();
                }
            }
        }
    }

    /**
     * Rebuilds the setup page from its first question and switches to it at once, with the title
     * bar hidden.
     */
    public final void showFirstSetupQuestion()
    {
        createOnlineMenu();
        currentMenu = onlineMenu;
        onlineMenu.syncAnim();
        showTitle = false;
    }

    /**
     * Only the header and spacer are added here; the word list is added the first time
     * showCategories needs it.
     */
    private void createSessionMenu()
    {
        sessionMenu = new ScrollMenu(null, 0, 0, menuWidth, menuHeight, 9, true);
        sessionMenu.addItem(new WrappedText(null, 0, 0, 145, GameUtil.mainFont), (byte)0);
        sessionMenu.addItem(new BlankItem(3), (byte)0);
    }

    /**
     * Adds the word list to the session page and creates the client that supplies its entries.
     */
    private void createWordList()
    {
        wordList = new TextListItem(sessionMenu, 100, 60, 146);
        wordList.wrap = true;
        sessionMenu.addItem(wordList, (byte)1);
        wordSource = new RemoteDataClient();
    }

    /**
     * A failed fetch or settings load ends the picker. When the picker came from setup
     * (sessionLoaded false), control passes to the application's startAfterLoad. When it came from
     * the submenu, message 9 is shown and the main menu returns.
     */
    private void abortPhraseSetup()
    {
        if(!sessionLoaded)
        {
            mainframe.startAfterLoad();
            return;
        }
        SceneOverlay.enqueue(9);
        SceneOverlay.setBackgroundShown(false);
        returnToMainMenu();
    }

    /**
     * Lists the categories fetched from the remote client and enters step 1; a null result ends
     * the picker. The list header changes to text 146 and the selection goes back to the first
     * row.
     */
    private void showCategories()
    {
        if(wordSource == null)
            createWordList();
        String[] entries;
        if((entries = wordSource.fetchList()) == null)
        {
            abortPhraseSetup();
            return;
        }
        wordList.clearItems();
        wordList.header.textId = 146;
        for(int i1 = 0; i1 < entries.length; i1++)
            wordList.addLine(entries[i1]);
        wordList.selected = 0;
        phraseStep = 1;
    }

    /**
     * Lists the words of the selected category and enters step 2; a null result ends the picker.
     */
    private void showWords()
    {
        String[] entries;
        if((entries = wordSource.fetchDetail(wordList.selected)) == null)
        {
            abortPhraseSetup();
            return;
        }
        wordList.clearItems();
        wordList.header.textId = 147;
        for(int i1 = 0; i1 < entries.length; i1++)
            wordList.addLine(entries[i1]);
        wordList.selected = 0;
        phraseStep = 2;
    }

    /**
     * Switches straight to the word picker in step 0, so the next dirty update fetches the
     * categories first.
     */
    private void openSessionMenu()
    {
        currentMenu = sessionMenu;
        showTitle = false;
        phraseStep = 0;
    }

    /**
     * Handler for the word picker. A step 0 load happens first, and the same key is then handled
     * as a step 1 key. -11 leaves from step 1 (to the submenu, or quits) and goes back to the
     * categories from step 2. A select key in step 1 stores the category name and lists its words.
     * In step 2 it appends the word, so category A and word B give "A B", and applies it as the
     * player id once loadSettingsFor succeeds.
     */
    private void updateWordPicker()
    {
        if(phraseStep == 0)
        {
            showCategories();
            // The animation is synced only when the picker came from setup; from the submenu,
            // setCurrentMenu already ran the transition.
            if(!sessionLoaded)
                sessionMenu.syncAnim();
        }
        if(GameScreen.keyToAction(pendingKey) == -11)
        {
            handleAction(0);
            if(phraseStep == 1)
            {
                if(sessionLoaded)
                {
                    setCurrentMenu(super.subMenu);
                    return;
                }
                mainframe.stopLoop();
                return;
            }
            if(phraseStep == 2)
                showCategories();
            return;
        }
        HudOverlay.getInstance().setFirstItem(HudOverlay.lifeIcon, -6);
        sessionMenu.handleKey(pendingKey);
        if(GameUtil.mapKey(pendingKey) == -5 || GameUtil.mapKey(pendingKey) == -6 || GameUtil.mapGameAction(pendingKey) == 8)
        {
            if(phraseStep == 1)
            {
                phrase = wordSource.getName(wordList.selected);
                showWords();
                return;
            }
            if(phraseStep == 2)
            {
                handleAction(0);
                phrase = phrase + " " + wordSource.getName(wordList.selected);
                if(wordSource.loadSettingsFor(wordList.selected))
                {
                    Settings.setPlayerId(phrase);
                    refreshItems();
                    if(sessionLoaded)
                    {
                        setCurrentMenu(super.subMenu);
                        return;
                    }
                    // Coming from setup, a completed phrase starts play instead of returning to
                    // the submenu.
                    mainframe.startPlay();
                } else
                {
                    phrase = "";
                    abortPhraseSetup();
                }
                // Both the success path that starts play and the failure path end here, so the
                // rows are cleared before the next opening.
                wordList.clearItems();
            }
        }
    }

    /**
     * Pointer input. On resultMenu the tour manager gets the tap first; when it takes the tap, the
     * page quad is reloaded, and otherwise the base class handles it. On the main menu three
     * bottom-edge zones become key codes: bottom-left 30 by 20 pixels gives 1004, bottom-right 30
     * by 30 gives 1003, and a 60-pixel-wide centre strip gives -201. Other main menu taps return
     * false without reaching the base class.
     */
    public final boolean handlePointer(int x, int y)
    {
        if(currentMenu == resultMenu)
        {
            if(tourManager.handleTap(x, y))
            {
                try
                {
                    starfieldTexture = null;
                    System.gc();
                    starfieldTexture = new TexturedQuad(GameScreen3.loadImageFromStream(tourManager.openPageStream(), "/images/ts2.png", true));
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                return true;
            }
            return super.handlePointer(x, y);
        }
        if(currentMenu == super.mainMenu)
        {
            if(x < 30 && y > GameUtil.viewHeight - 20)
            {
                handleKey(1004);
                return true;
            }
            if(x > GameUtil.viewWidth - 30 && y > GameUtil.viewHeight - 30)
            {
                handleKey(1003);
                return true;
            }
            if(x > GameUtil.viewWidth / 2 - 30 && x < GameUtil.viewWidth / 2 + 30 && y > GameUtil.viewHeight - 20)
            {
                handleKey(-201);
                return true;
            }
            return false;
        }
        return super.handlePointer(x, y);
    }

    /**
     * Defers the switch to the online section to the next update and suppresses drawing until
     * then.
     */
    public final void markExiting()
    {
        exiting = true;
    }
}
