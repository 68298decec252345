import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wall test the track pieces rest on: a move that crosses a wall is blocked, others pass. */
public class CollisionLineTest {
    private static boolean blocked(float wallX1, float wallY1, float wallX2, float wallY2, float fromX, float fromY, float toX, float toY) {
        // The check reads shared static state, so these tests must not run in parallel.
        SharedState.hitWall = new CollisionLine(wallX1, wallY1, wallX2, wallY2);
        SharedState.moveSegment.setSegment(fromX, fromY, toX, toY);
        SharedState.heights = new Vec3(0, 0, 1000);
        return CollisionLine.isBlockedLow();
    }

    @Test
    public void aMoveThroughTheWallIsBlockedFromItsFrontOnly() {
        // Wall along y from (0,0) to (0,10); moves across it at y = 5, one way and back.
        boolean oneWay = blocked(0, 0, 0, 10, 1, 5, -1, 5);
        boolean otherWay = blocked(0, 0, 0, 10, -1, 5, 1, 5);
        // Exactly one direction is blocked. Which one depends on the wall's point order, so the
        // test does not fix it.
        assertTrue(oneWay != otherWay);
        // Listed in both directions, as the track pieces list their walls, it blocks both ways.
        assertTrue(oneWay ? blocked(0, 10, 0, 0, -1, 5, 1, 5) : blocked(0, 10, 0, 0, 1, 5, -1, 5));
    }

    @Test
    public void movesBesideOrPastTheWallPass() {
        // Moves away from the wall without reaching it.
        assertFalse(blocked(0, 0, 0, 10, 1, 5, 3, 5));
        // Crosses the wall's line at y = 12, past its end at y = 10.
        assertFalse(blocked(0, 0, 0, 10, 1, 12, -1, 12));
        assertFalse(blocked(0, 0, 0, 10, -1, 5, -3, 5));
    }
}
