import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlsTest {
    @Test
    public void cameraKeyCyclesViewsAndARebindKeyBrakes() {
        Emulator.mainMenu();
        GameScreen3 race = Emulator.startCampaignRace();
        Player2 car = race.board.getCar(race.curPlayer);
        // With no accelerate key bound the car accelerates by itself once the countdown ends.
        Emulator.waitFor(() -> car.body.stepSize > 0.5f, 15000);

        SceneNode view = RaceScreen.getCurrentMode();
        // '#' cycles the camera: the view object changes and the saved camera mode leaves 0.
        Emulator.press('#');
        Emulator.pause(300);
        assertNotSame(view, RaceScreen.getCurrentMode());
        assertTrue(Settings.getCameraMode() > 0);

        // Brake rebound to key 0, as the options' key items do; holding it slows the car.
        Settings.setLevelValue(1, '0');
        float speed = car.body.stepSize;
        // Pressed on the canvas directly so the key stays held for 1.5 s; press() would release it
        // after 60 ms.
        KORa.m_pCanvas.keyPressed('0');
        Emulator.pause(1500);
        KORa.m_pCanvas.keyReleased('0');
        assertTrue(car.body.stepSize < speed);
    }
}
