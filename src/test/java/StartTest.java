import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksTheNameAndSetupAndTheNextStartReadsThem() {
        Emulator.start();
        Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 10000);
        MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
        Emulator.waitFor(() -> menu.nameInputMenu != null, 5000);
        assertTrue(SceneOverlay.isActive());
        assertEquals(menu.nameInputMenu, Emulator.get(menu, "currentMenu"));

        Emulator.mainMenu();
        assertEquals("ADA", Settings.playerName);
        assertTrue(Settings.isRegistered());
        assertFalse(SceneOverlay.isActive());

        // A new start reads the record store again, as SplashScreen does.
        Settings.playerName = "";
        Settings.registered = false;
        new SplashScreen(KORa.m_pCanvas);
        assertEquals("ADA", Settings.playerName);
        assertTrue(Settings.isRegistered());
    }
}
