/*
 * Opens the in-race menu with the right soft key and checks its resume, restart and quit items.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void inRaceMenuResumesRestartsAndQuits() {
        Emulator.mainMenu();
        GameScreen3 race = Emulator.startCampaignRace();
        Emulator.press(-7);
        Emulator.waitFor(() -> Emulator.screen() instanceof GameScreen && !(Emulator.screen() instanceof MainMenuScreen), 5000);
        GameScreen menu = (GameScreen) Emulator.screen();
        // The menu holds the interrupted race, and resuming shows that same object again.
        assertEquals(race, menu.pendingScreen);
        Emulator.pause(500);

        // The item named leaveItem resumes: the same race object returns in state 24.
        Emulator.chooseItem((ScrollMenu) Emulator.get(menu, "currentMenu"), Emulator.get(menu, "leaveItem"));
        Emulator.waitFor(() -> Emulator.screen() == race && GameScreen3.gameState == 24, 5000);

        // Restart builds the race again from its start.
        Emulator.press(-7);
        Emulator.waitFor(() -> Emulator.screen() == menu, 5000);
        Emulator.pause(500);
        // pauseItem restarts: a different GameScreen3 appears and shows its start card again.
        Emulator.chooseItem((ScrollMenu) Emulator.get(menu, "currentMenu"), Emulator.get(menu, "pauseItem"));
        Emulator.waitFor(() -> Emulator.screen() instanceof GameScreen3 && Emulator.screen() != race, 15000);
        Emulator.waitForRace();

        // Quit to the menu leaves the race for the campaign map.
        Emulator.quitRace();
    }
}
