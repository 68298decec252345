import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void campaignRaceCountsLapsFinishesAndSavesTheResult() {
        Emulator.mainMenu();
        MapScreen map = KORa.m_pCanvas.campaignLoader;
        int scoreBefore = (Integer) Emulator.get(map, "score");
        // Fire shows the level card, fire again the car choice, and fire starts the race.
        GameScreen3 scene = Emulator.startCampaignRace();
        assertTrue(scene instanceof ScoreScreen);
        assertEquals(4, scene.me);
        Player2 car = scene.board.getCar(scene.curPlayer);
        for (int t = 0; t < 90 && car.checkpoint < 1; t++) {
            Emulator.drive(1);
        }
        assertTrue("a lap is counted", car.checkpoint >= 1);
        for (int t = 0; t < 240 && GameScreen3.gameState == 24; t++) {
            Emulator.drive(1);
        }
        assertEquals(27, GameScreen3.gameState);
        assertEquals(scene.lapCount, car.checkpoint);
        // The opponents follow the track, still out on it, so the player is ranked first.
        for (int i = 1; i < scene.me; i++) {
            assertTrue(scene.board.getCar(i).totalProgress > 0.5f);
        }
        assertEquals(scene.curPlayer, scene.teams[0]);

        // The result leads back to the map, which keeps the won points.
        Emulator.press(-5);
        Emulator.waitFor(() -> Emulator.screen() instanceof MapScreen, 15000);
        Emulator.dismissMessages();
        int score = (Integer) Emulator.get(map, "score");
        assertTrue(score > scoreBefore);
        // A new start of the campaign reads the saved progress back.
        assertEquals(score, Emulator.get(new MapScreen(KORa.m_pCanvas, "/campaign/campaign"), "score"));
    }
}
