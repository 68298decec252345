/*
 * Choosing the main menu's exit item must stop the canvas loop and set KORa's end flag.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        MainMenuScreen menu = Emulator.mainMenu();
        Emulator.chooseMainMenuItem(menu, menu.exitItem);
        Emulator.waitFor(() -> !KORa.m_pCanvas.running && KORa.isEndInstanceRunning, 5000);
    }
}
