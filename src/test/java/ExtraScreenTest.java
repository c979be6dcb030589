import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the extra item 298 opens scene 15 (the Renderer's screen), which hands back to the menu. */
public class ExtraScreenTest {

    @Test
    public void extraScreenAndBack() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        assertTrue("the extra item is marked until first opened", GameCanvas.extrasUnvisited);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 4);
        assertEquals(298, GameCanvas.menuEntries[4]);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 15);
        assertFalse(GameCanvas.extrasUnvisited);
        // The scene paints through Renderer.draw (the stand-in's white screen).
        assertTrue(GamePhone.waitFor(() -> (GamePhone.screen().getRGB(2, 2) & 0xffffff) == 0xffffff, 5000));
        GamePhone.key(GamePhone.DOWN, () -> true); // a direction does not leave
        final int end = GameCanvas.frameTick + 4;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
        assertEquals(15, GameCanvas.gameState);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 2);
        assertEquals(1, GameCanvas.openMenuId);
        assertEquals(4, GameCanvas.menuSelection);
    }
}
