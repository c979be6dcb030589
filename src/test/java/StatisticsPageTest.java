import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job 7: the statistics page (command 28) is step 3 of scene 12 and goes back on right soft. */
public class StatisticsPageTest {

    @Test
    public void statisticsShowAndGoBack() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 0, 60000));
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        key(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 1);
        for (int item = 3; item <= 5; item++) {
            final int to = item;
            key(GamePhone.DOWN, () -> GameCanvas.musicTrack == to);
        }
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 12);
        assertEquals("the statistics step", 3, GameCanvas.resultStep);
        // Fire does not run the stage result steps (which would mark a stage cleared).
        key(GamePhone.FIRE, () -> true);
        final int end = GameCanvas.frameTick + 4;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
        assertEquals(12, GameCanvas.gameState);
        assertEquals(3, GameCanvas.resultStep);
        assertEquals(0, GameCanvas.clearedStages);
        key(GamePhone.RIGHT_SOFT, () -> GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 1);
        assertEquals(5, GameCanvas.musicTrack);
    }

    private static void key(int code, BooleanSupplier reached) {
        // A press counts only once the last one is released and no key lock is on.
        assertTrue(GamePhone.waitFor(() -> GameCanvas.dragStartY <= 0 && GameCanvas.heldKeys == 0, 20000));
        GamePhone.press(code);
        assertTrue("after key " + code, GamePhone.waitFor(reached, 20000));
    }
}
