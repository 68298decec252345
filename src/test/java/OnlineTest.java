import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {
    /**
     * One server serves every test in the class; it is started once before them and stopped once
     * after them.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GameServer();
        server.start(18099);
        // The JVM proxy properties send the game's HTTP requests to the local server, so this port
        // must match the one passed to start.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18099");
    }

    @AfterClass
    public static void stopServer() {
        // The proxy properties stay set after this, for any later test class in the same JVM.
        server.stop();
    }

    /**
     * Each character is sent as its own key press, in order.
     */
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            Emulator.press(c);
        }
    }

    @Test
    public void onlineConnectsRegistersUploadsAndRanks() throws Exception {
        MainMenuScreen menu = Emulator.mainMenu();
        Emulator.chooseMainMenuItem(menu, menu.onlineButton);
        Emulator.waitFor(() -> SceneOverlay.isActive(), 5000);
        Emulator.dismissMessages();
        Emulator.press(-5);
        Emulator.waitFor(() -> (Integer) Emulator.get(menu, "loginState") == 1, 10000);
        Emulator.waitFor(() -> SceneOverlay.isActive(), 5000);
        Emulator.dismissMessages();
        TourManager tour = (TourManager) Emulator.get(menu, "tourManager");
        // The page count comes from the server's PAGES table, so a page added there changes the
        // expected count here.
        assertEquals(GameServer.PAGES.length, Emulator.get(tour, "pageCount"));
        // No user is signed in yet. Registering makes the score positive, and submitScore at the
        // end makes it non-positive again.
        assertTrue(TourManager.score < 0);

        // Register: the button list, then the form with name, password and its confirmation.
        Emulator.press(-7);
        Emulator.pause(500);
        ScrollMenu buttons = (ScrollMenu) Emulator.get(menu, "resultMenu");
        Emulator.chooseItem(buttons, menu.registerButton);
        Emulator.pause(300);
        Emulator.waitFor(() -> Emulator.get(menu, "currentMenu") == Emulator.get(menu, "loginFormMenu"), 5000);
        Emulator.pause(500);
        type("ada");
        // The password goes into both fields the same way, once in each, with this key moving
        // between the fields.
        Emulator.press(-2);
        type("pw");
        Emulator.press(-2);
        type("pw");
        Emulator.press(-6);
        Emulator.waitFor(() -> TourManager.score > 0, 10000);
        // The name was typed as "ada" but comes back as "ADA", here and in the ranking below.
        assertEquals("ADA", TourManager.bannerText);
        Emulator.dismissMessages();

        // Back on the page view, fire races the page's level with its car.
        Emulator.press(-7);
        Emulator.waitFor(() -> (Integer) Emulator.get(menu, "loginState") == 1, 5000);
        Emulator.pause(500);
        Emulator.press(-5);
        GameScreen3 race = Emulator.waitForRace();
        assertTrue(race instanceof ModeScreen);
        assertEquals(tour, ModeScreen.store);
        Emulator.press(-7);
        Emulator.waitFor(() -> Emulator.screen() instanceof GameScreen && !(Emulator.screen() instanceof MainMenuScreen), 5000);
        GameScreen pause = (GameScreen) Emulator.screen();
        Emulator.pause(500);
        // Restart from the pause menu leads back to the main menu, not to a new race.
        Emulator.chooseItem((ScrollMenu) Emulator.get(pause, "currentMenu"), Emulator.get(pause, "restartItem"));
        Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 15000);
        Emulator.dismissMessages();
        // Back on the panel, signed in: the buttons offer the account actions.
        assertEquals(218, ((MainMenuScreen) Emulator.screen()).registerButton.textId);

        // A page score goes up with the next refresh and comes back ranked.
        int[] scores = (int[]) Emulator.get(tour, "pageScores");
        // Page 0 is kind 0 (total time) on the server, so a lower score ranks better.
        scores[0] = 61000;
        assertEquals(0, tour.uploadPages());
        // Only one player has uploaded, so the rating is place 1.
        assertEquals(1, tour.getPageRating(0));
        assertEquals("ADA", tour.getSubName(0, 0));
        // A better time saved on the phone survives the next sync and goes up with it.
        ((int[]) Emulator.get(tour, "pageScores"))[0] = 60000;
        // 60000 beats 61000 on a time page. It is saved before the sync so the sync cannot
        // overwrite it.
        assertEquals(true, Emulator.call(tour, "saveProgress"));
        // -1 can never equal the server's TOUR_VERSION of 1.
        Emulator.set(tour, "serverVersion", -1);
        assertEquals(0, tour.syncWithServer());
        assertEquals(60000, tour.getPageScoreAt(0));
        // Offline, with no progress saved for the stored tour, progress is still saved.
        RecordStore.deleteRecordStore("KORa_record");
        // With the record store deleted, there is no saved progress for the stored tour.
        assertTrue(tour.loadTourRecord());
        assertEquals(true, Emulator.call(tour, "saveProgress"));

        // Logging out signs the user off.
        assertEquals(0, tour.submitScore());
        assertFalse(TourManager.score > 0);
    }

    @Test
    public void activationCodeIsRefusedAndTheDemoLimitStays() {
        Emulator.mainMenu();
        // Any code is refused, because the server's key check always answers 0.
        KORa.m_pCanvas.onCampaignLoaded("12345678");
        assertFalse(Settings.isKeyValid());
        Emulator.waitFor(() -> SceneOverlay.isActive(), 5000);
        Emulator.dismissMessages();
        // With the score past every unlock score, items above the demo threshold stay closed:
        // the last stage opens its boss race (at the threshold) but not the race after it.
        MapScreen.unlockAllStages();
        MapScreen map = KORa.m_pCanvas.campaignMap;
        int[][] stages = (int[][]) Emulator.get(map, "stageNodes");
        assertEquals(1, stages[3][3]);
    }
}
