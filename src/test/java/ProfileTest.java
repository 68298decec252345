/*
 * Runs the game's first start against a local GameServer, which the game reaches through the JVM
 * proxy properties set before Emulator.start. It picks a maker and a model from the lists the
 * server sends and checks that the profile and the registration come back from saved settings. The
 * finally block stops the server even when a wait or assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest {
    /** The first-run setup with a phone profile picked from the server's lists ends in the main menu. */
    @Test
    public void firstRunPicksAPhoneProfileAndEndsInTheMainMenu() throws Exception {
        // Port 18098 differs from the port OnlineTest uses, so the two tests' servers do not
        // collide.
        GameServer server = new GameServer();
        server.start(18098);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "18098");
        try {
            Emulator.start();
            Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 10000);
            MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
            Emulator.waitFor(() -> menu.nameInputMenu != null, 5000);
            Emulator.dismissMessages();
            Emulator.press('A');
            Emulator.press(-6);
            // The held-phone and sound questions take their second answer, the profile question yes.
            for (int step = 0; step < 12 && (Integer) Emulator.get(menu, "setupStep") < 2; step++) {
                Emulator.dismissMessages();
                Emulator.press(-2);
                Emulator.press(-5);
                Emulator.pause(300);
            }
            Emulator.dismissMessages();
            Emulator.press(-5);
            Emulator.waitFor(() -> (Integer) Emulator.get(menu, "phraseStep") == 1, 10000);
            Emulator.pause(500);
            Emulator.press(-4);
            Emulator.press(-5);
            Emulator.waitFor(() -> (Integer) Emulator.get(menu, "phraseStep") == 2, 10000);
            Emulator.pause(500);
            Emulator.press(-4);
            Emulator.press(-5);
            Emulator.waitFor(() -> (Integer) Emulator.get(menu, "setupStep") == 3, 10000);
            // With the server's lists this is "Classic Fast": MAKERS[1] is "Classic" and
            // MODELS[1][1] is "Fast", joined by one space.
            assertEquals(GameServer.MAKERS[1] + " " + GameServer.MODELS[1][1], Settings.getPlayerId());
            assertTrue(Settings.gcDisabled);
            // The last question shows and its answer ends the setup with the record saved.
            Emulator.dismissMessages();
            assertEquals(Emulator.get(menu, "onlineMenu"), Emulator.get(menu, "currentMenu"));
            Emulator.press(-5);
            Emulator.waitFor(Settings::isRegistered, 5000);
            Emulator.dismissMessages();
            Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen && Emulator.screen() != menu, 10000);
            // Clearing the flag before loadData shows that the registration comes from the saved
            // record rather than from the value set during setup.
            Settings.registered = false;
            Settings.loadData();
            assertTrue(Settings.isRegistered());
        } finally {
            server.stop();
        }
    }
}
