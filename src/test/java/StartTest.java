import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTheMainMenuAndTheFirstRunNameEntry() {
        Mainframe frame = Emulator.start();
        Emulator.waitFor(() -> Emulator.screen() instanceof MainMenuScreen, 10000);
        MainMenuScreen menu = (MainMenuScreen) Emulator.screen();
        Emulator.waitFor(() -> SceneOverlay.isActive(), 5000);
        Emulator.waitFor(() -> menu.nameInputMenu != null, 5000);
        assertEquals(menu.nameInputMenu, Emulator.get(menu, "currentMenu"));
    }
}
