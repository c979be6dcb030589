import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the statistics page (command 28) is step 3 of scene 12 and goes back on right soft. */
public class StatisticsPageTest {

    @Test
    public void statisticsShowAndGoBack() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        for (int item = 3; item <= 5; item++) {
            final int to = item;
            GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == to);
        }
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 12);
        assertEquals("the statistics step", 3, GameCanvas.resultStep);
        // Fire does not run the stage result steps (which would mark a stage cleared).
        GamePhone.key(GamePhone.FIRE, () -> true);
        final int end = GameCanvas.frameTick + 4;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
        assertEquals(12, GameCanvas.gameState);
        assertEquals(3, GameCanvas.resultStep);
        assertEquals(0, GameCanvas.clearedStages);
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1);
        assertEquals(5, GameCanvas.menuSelection);
    }
}
