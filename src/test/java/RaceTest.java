import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {
    /** Paints the race's 2D frame (the HUD) over black: true when the box holds more than one colour. */
    private static boolean drawsIn(GameScreen3 scene, int x, int y, int w, int h) {
        Image frame = Image.createImage(GameUtil.viewWidth, GameUtil.viewHeight);
        Graphics g = frame.getGraphics();
        // On a black background an untouched box is one colour, so any second colour means the
        // scene drew there. A box drawn in a single colour also reads as untouched.
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        scene.paint(g);
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, x, y, w, h);
        for (int c : rgb) {
            if (c != rgb[0]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void campaignRaceCountsLapsFinishesAndSavesTheResult() {
        Emulator.mainMenu();
        MapScreen map = KORa.m_pCanvas.campaignMap;
        int scoreBefore = (Integer) Emulator.get(map, "score");
        // Fire shows the level card, fire again the car choice, and fire starts the race.
        GameScreen3 scene = Emulator.startCampaignRace();
        assertTrue(scene instanceof ScoreScreen);
        assertEquals(4, scene.me);
        // The frame shows the 3-2-1 countdown in the middle, then the position at the top right.
        assertTrue("countdown", drawsIn(scene, GameUtil.viewWidth / 2 - 8, GameUtil.viewHeight / 3, 16, 12));
        Emulator.waitFor(() -> scene.gameHud.countdownStep >= 4, 5000);
        assertTrue("position", drawsIn(scene, scene.gameHud.gaugeX + 5, scene.gameHud.gaugeY + 3, 14, 10));
        // A point off the map matches no waypoint; the angle to the track ignores height; a pan
        // straight along y slows to a stop.
        assertEquals(-1, scene.tileMap.findWaypoint(-100f, -100f, -200f, -200f));
        // (3, 4) against (3, 4, 12): once the height is dropped, both point the same way, so the
        // cosine is 1.
        assertEquals(1f, Vec2.cosAngle(new Vec2(3, 4), new Vec3(3, 4, 12)), 1e-6f);
        Camera2 pan = new Camera2();
        pan.panBy(0f, 5f);
        for (int i = 0; i < 30; i++) {
            // Thirty steps of 0.1 must bring the pan fully to rest, because the check below allows
            // no tolerance.
            pan.snapPan(0.1f);
        }
        assertEquals(0f, pan.getVelocityLength(), 0f);
        Player2 car = scene.board.getCar(scene.curPlayer);
        // Both driving loops are bounded, so a car that never progresses fails an assertion
        // instead of hanging the test.
        for (int t = 0; t < 90 && car.checkpoint < 1; t++) {
            Emulator.drive(1);
        }
        assertTrue("a lap is counted", car.checkpoint >= 1);
        // The race is driven while gameState stays 24, and it must end in 27.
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
