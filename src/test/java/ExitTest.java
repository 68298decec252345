import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        MainMenuScreen menu = Emulator.mainMenu();
        ScrollMenu row = (ScrollMenu) Emulator.get(menu, "mainMenu");
        while (((Widget[]) Emulator.get(row, "items"))[(Integer) Emulator.get(row, "selected")] != menu.exitItem) {
            Emulator.press(-4);
            Emulator.pause(500);
        }
        Emulator.press(-5);
        Emulator.waitFor(() -> !KORa.m_pCanvas.running && KORa.isEndInstanceRunning, 5000);
    }
}
