/*
 * A campaign race started at sound level 0 has no current player after 1.5 s, and raising the
 * level to 2 mid-race must bring a priority-100 player into the STARTED state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theThemePlaysInARaceOnlyWithSoundOn() {
        Emulator.mainMenu();
        Settings.setSoundLevel(0);
        Emulator.startCampaignRace();
        Emulator.pause(1500);
        assertNull(SoundManager2.current);

        Settings.setSoundLevel(2);
        Emulator.waitFor(() -> SoundManager2.getPriority() == 100, 10000);
        assertEquals(Player.STARTED, SoundManager2.current.getState());
    }
}
