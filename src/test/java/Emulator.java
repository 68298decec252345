import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts KORa once per test run in MicroEmulator's headless device (system class loader, memory
 * record stores) and drives it with key presses, as the phone's keypad would.
 */
public final class Emulator {
    private static boolean started;

    public static synchronized Mainframe start() {
        // Synchronized with the flag, so the MIDlet is launched once per JVM; later calls only
        // wait for it.
        if (!started) {
            started = true;
            // With the system class loader the game's classes are the ones the tests use, so their
            // static fields are shared.
            Headless.main(new String[] {"--usesystemclassloader", "KORa"});
        }
        waitFor(() -> KORa.m_pCanvas != null && KORa.self != null, 10000);
        return KORa.m_pCanvas;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!c.holds()) {
                // The timeout is checked after a failed test, so the condition always gets at
                // least one try.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached in " + millis + " ms");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void press(int keyCode) {
        KORa.m_pCanvas.keyPressed(keyCode);
        // Each press takes 120 ms: 60 ms held down and 60 ms after the release.
        pause(60);
        KORa.m_pCanvas.keyReleased(keyCode);
        pause(60);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field, private or not, of an object or (with a Class) a static one. */
    public static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            // Walks up the superclasses, so inherited private fields are found too.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // A static field is read with a null target when the owner is a Class.
                    return f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the object's own class by name and argument count, private or not. */
    public static Object call(Object owner, String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
                // The first method matching name and argument count wins. Superclass methods are
                // not searched.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field declared by the object's own class, private or not. */
    public static void set(Object owner, String name, Object value) {
        try {
            // Only fields the class itself declares are found, unlike get, which also searches
            // superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object screen() {
        return get(KORa.m_pCanvas, "activeScreen");
    }

    /**
     * Returns the main menu, first answering the first-run questions (name, then the first answer
     * of each setup question) when they are showing.
     */
    public static MainMenuScreen mainMenu() {
        start();
        waitFor(() -> screen() instanceof MainMenuScreen, 10000);
        MainMenuScreen menu = (MainMenuScreen) screen();
        // On a first run the name is typed, then the setup questions are answered until Settings
        // reports the player registered.
        if (!Settings.isRegistered()) {
            waitFor(() -> menu.nameInputMenu != null, 5000);
            dismissMessages();
            for (char c : "Ada".toCharArray()) {
                press(c);
            }
            press(-6);
            // At most 12 rounds of down and fire, clearing messages before each round.
            for (int step = 0; step < 12 && !Settings.isRegistered(); step++) {
                dismissMessages();
                press(-2);
                press(-5);
                pause(300);
            }
        }
        dismissMessages();
        // The menu is built again once the first run ends.
        waitFor(() -> screen() instanceof MainMenuScreen, 10000);
        return (MainMenuScreen) screen();
    }

    /** From the main menu: Play, then fire on the map's level card and car choice; waits for the race. */
    public static GameScreen3 startCampaignRace() {
        press(-5);
        waitFor(() -> screen() instanceof MapScreen, 10000);
        dismissMessages();
        // Three fire presses, each followed by clearing any messages it raised.
        for (int i = 0; i < 3; i++) {
            press(-5);
            pause(300);
            dismissMessages();
        }
        return waitForRace();
    }

    /** Waits for a race to load, presses a key at its "press a key" card, and waits for the start. */
    public static GameScreen3 waitForRace() {
        waitFor(() -> screen() instanceof GameScreen3, 15000);
        // A race may skip the press-a-key card (22) and go straight to 24.
        waitFor(() -> GameScreen3.gameState == 22 || GameScreen3.gameState == 24, 15000);
        if (GameScreen3.gameState == 22) {
            press(-5);
        }
        waitFor(() -> GameScreen3.gameState == 24, 10000);
        return (GameScreen3) screen();
    }

    /** Opens the in-race menu with the right soft key and chooses its quit item, back to the map. */
    public static void quitRace() {
        press(-7);
        // The in-race menu is a GameScreen, but not the main menu.
        waitFor(() -> screen() instanceof GameScreen && !(screen() instanceof MainMenuScreen), 5000);
        GameScreen menu = (GameScreen) screen();
        pause(500);
        chooseItem((ScrollMenu) get(menu, "currentMenu"), get(menu, "restartItem"));
        waitFor(() -> screen() instanceof MapScreen, 15000);
        dismissMessages();
    }

    private static int heldKey;

    /**
     * Steers the player's car toward the next point of the track for the given seconds, holding
     * the left or right key as a player would (the car accelerates by itself).
     */
    public static void drive(float seconds) {
        GameScreen3 scene = (GameScreen3) get(KORa.m_pCanvas, "currentScene");
        Track track = new Track(scene.tileMap, true);
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end && GameScreen3.gameState == 24) {
            Player2 car = scene.board.getCar(scene.curPlayer);
            // Aims 0.06 of a lap ahead of the car's progress within the current lap.
            Vec2 target = track.nodeAt(car.totalProgress - car.checkpoint + 0.06f);
            float h = car.body.heading;
            // Sideways offset of the target relative to the heading. Beyond ±1 the car steers with
            // -3 or -4; within it no key is held.
            float side = (float) (-Math.cos(h) * (target.getX() - car.body.getX()) + Math.sin(h) * (target.getY() - car.body.getY()));
            int key = side < -1f ? -3 : (side > 1f ? -4 : 0);
            // Keys are sent only when the wanted key changes, so a steering key stays held across
            // polls.
            if (key != heldKey) {
                if (heldKey != 0) {
                    KORa.m_pCanvas.keyReleased(heldKey);
                }
                if (key != 0) {
                    KORa.m_pCanvas.keyPressed(key);
                }
                heldKey = key;
            }
            pause(40);
        }
        // heldKey is static, so releasing it here keeps a key from staying down into the next call
        // or test.
        if (heldKey != 0) {
            KORa.m_pCanvas.keyReleased(heldKey);
            heldKey = 0;
        }
    }

    /** Slides the main menu's carousel onto the given button and presses fire on it. */
    public static void chooseMainMenuItem(MainMenuScreen menu, Widget button) {
        ScrollMenu row = (ScrollMenu) get(menu, "mainMenu");
        while (((Widget[]) get(row, "items"))[(Integer) get(row, "selected")] != button) {
            press(-4);
            pause(500);
        }
        press(-5);
    }

    /** Moves the focus down a menu onto the item and presses fire on it. */
    public static void chooseItem(ScrollMenu list, Object item) {
        // At most 12 moves; fire is pressed even if the item was never reached.
        for (int i = 0; i < 12 && list.getSelected() != item; i++) {
            press(-2);
            pause(300);
        }
        press(-5);
    }

    /** Dismisses every queued message box line. */
    public static void dismissMessages() {
        // At most 40 presses, 100 ms apart.
        for (int i = 0; i < 40 && SceneOverlay.isActive(); i++) {
            press(-5);
            pause(100);
        }
    }
}
