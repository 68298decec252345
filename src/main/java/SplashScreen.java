import javax.microedition.lcdui.Graphics;

/**
 * First screen: reads the saved settings, shows a black frame with the game's name for a moment,
 * then opens the main menu (a key skips the wait).
 */
public final class SplashScreen extends BaseScreen {
    private float shownTime = 0.0f;
    private boolean done = false;

    public SplashScreen(Mainframe mainframe) {
        super(mainframe);
        // Settings are loaded here, before the main menu exists.
        Settings.loadData();
    }

    public final void update(float dt) {
        shownTime += dt;
        // More than one second of summed update time opens the menu.
        if (shownTime > 1.0f) {
            openMenu();
        }
    }

    private void openMenu() {
        // Both update and key presses call this; the done flag makes the switch to the main menu
        // happen once.
        if (!done) {
            done = true;
            mainframe.startMainMenu();
        }
    }

    public final void onEnter() {
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        String name = "KORa";
        // The name is centred horizontally at half the view height.
        GameUtil.mainFont.drawString(g, name, (GameUtil.viewWidth - GameUtil.mainFont.measureString(name)) / 2,
                GameUtil.viewHeight / 2);
    }

    public final void handleKey(int keyCode) {
        openMenu();
    }

    public final void handleAction(int action) {
    }
}
