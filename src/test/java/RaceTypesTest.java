import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTypesTest {
    /**
     * This field is set by the test and read by pick and race.
     */
    private static MapScreen map;

    /** Moves the map's cursor onto the given campaign item with the arrow keys. */
    private static void pick(int item) {
        int[][] items = (int[][]) Emulator.get(map, "itemData");
        int stage = items[item][1];
        // Up to 4 presses one way, then up to 4 the other, reach the stage whichever side of the
        // start it lies on.
        for (int i = 0; i < 8 && (Integer) Emulator.get(map, "selectedStage") != stage; i++) {
            Emulator.press(i < 4 ? -4 : -3);
            Emulator.pause(300);
        }
        // At most 6 steps are taken through the stage's options. Not finding the item by then
        // means it is not offered there.
        for (int i = 0; i < 6; i++) {
            int[][] options = (int[][]) Emulator.get(map, "nodeOptions");
            if (options[stage][(Integer) Emulator.get(map, "cursorIndex")] == item) {
                return;
            }
            Emulator.press(-2);
            Emulator.pause(300);
        }
        throw new AssertionError("item " + item + " not reached");
    }

    /** Starts the picked item's race from the map, as fire on the card and the car choice does. */
    private static GameScreen3 race(int item) {
        pick(item);
        // Up to three presses cover the card, the car choice and the race start.
        for (int i = 0; i < 3 && !(Emulator.screen() instanceof GameScreen3); i++) {
            Emulator.press(-5);
            Emulator.pause(400);
            Emulator.dismissMessages();
        }
        return Emulator.waitForRace();
    }

    @Test
    public void eachRaceTypeStartsWithItsOwnRule() {
        Emulator.mainMenu();
        Emulator.press(-5);
        Emulator.waitFor(() -> Emulator.screen() instanceof MapScreen, 10000);
        map = (MapScreen) Emulator.screen();
        Emulator.dismissMessages();
        // With no points, a tap where a hidden stage lies selects nothing.
        Emulator.set(map, "score", 0);
        // With the score at 0, recalculating must hide the last stage (a negative third field)
        // before the tap.
        Emulator.call(map, "recalculate", false);
        int[][] stages = (int[][]) Emulator.get(map, "stageNodes");
        int hidden = stages.length - 1;
        assertTrue(stages[hidden][2] < 0);
        // The map offsets are added so the tap lands where the hidden node is drawn on screen.
        map.handlePointer((int) map.offsetX + stages[hidden][0], (int) map.offsetY + stages[hidden][1]);
        assertTrue((Integer) Emulator.get(map, "selectedStage") != hidden);
        // Opens every race the demo allows (the boss race sits at the demo limit).
        MapScreen.unlockAllStages();

        GameScreen3 lapRace = race(0);
        assertTrue(lapRace instanceof ScoreScreen);
        assertEquals(3, lapRace.lapCount);
        assertEquals(4, lapRace.me);
        Emulator.quitRace();

        GameScreen3 singleLap = race(1);
        assertEquals(GameScreen3.class, singleLap.getClass());
        assertEquals(1, singleLap.lapCount);
        // The sky turns with the screen when the race is played rotated.
        Settings.setRotation(1);
        Object sky = Emulator.get(singleLap.board, "renderer");
        Emulator.waitFor(() -> (Integer) Emulator.get(sky, "rotationDegrees") == 90, 3000);
        // Rotation is set back to 0 so the later races are not played rotated.
        Settings.setRotation(0);
        Emulator.quitRace();

        GameScreen3 timeTrial = race(2);
        assertTrue(timeTrial instanceof ResultScreen);
        assertEquals(1, timeTrial.me);
        // The 40 s limit, eased at sound level 0 to 40 / 0.85 s, whole seconds.
        assertEquals(Settings.getSoundLevel() == 0 ? 47000 : 40000, Emulator.get(timeTrial, "timeLimit2"));
        assertEquals(1, Settings.currentLevel);
        assertTrue(Emulator.get(timeTrial.board, "weatherEffect") instanceof SpeedLines);
        Emulator.quitRace();

        GameScreen3 elimination = race(3);
        assertTrue(elimination instanceof SequenceBoard);
        assertEquals(4, elimination.me);
        assertEquals(2, Settings.currentLevel);
        Object snow = Emulator.get(elimination.board, "weatherEffect");
        assertTrue(snow instanceof Particles && !(snow instanceof SpeedLines));
        // Flakes blown back (a negative wind) stay drawable.
        Graphics g = Image.createImage(GameUtil.viewWidth, GameUtil.viewHeight).getGraphics();
        // A wind of -5 over 30 steps of 0.04 s (1.2 s in all) blows the flakes backwards before
        // they are drawn.
        for (int i = 0; i < 30; i++) {
            ((Particles) snow).update(0.04f, -5f, 0f);
        }
        ((Particles) snow).draw(g);
        // Without its weather effect the race still paints and runs.
        Emulator.set(elimination.board, "weatherEffect", null);
        // This paints with the effect removed, so a missing effect must not stop painting.
        elimination.board.paint(g);
        float elapsed = (Float) Emulator.get(elimination.board, "elapsed");
        // A growing elapsed time shows that the race keeps updating without its effect.
        Emulator.waitFor(() -> (Float) Emulator.get(elimination.board, "elapsed") > elapsed, 3000);
        Emulator.quitRace();

        GameScreen3 duel = race(4);
        assertTrue(duel instanceof LevelLoader);
        assertEquals(2, duel.me);
        Emulator.quitRace();

        GameScreen3 drift = race(5);
        assertTrue(drift instanceof GameScreen2);
        assertEquals(1, drift.me);
        // The 5000 point target, eased at sound level 0 to 70 %, whole thousands.
        assertEquals(Settings.getSoundLevel() == 0 ? 3000 : 5000, GameScreen3.scoreGoal);
        // For the goal checked above, 5000 × 0.7 = 3500, which cut to whole thousands gives 3000.
        Emulator.quitRace();

        GameScreen3 boss = race(6);
        assertTrue(boss instanceof LevelLoader2);
        assertEquals(3, GameScreen3.curPlayerInUse);
        Emulator.quitRace();
    }
}
