import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the extra item 298 opens scene 15 (the Renderer's screen), which hands back to the menu. */
public class ExtraScreenTest {

    @Test
    public void extraScreenAndBack() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 1);
        assertTrue("the extra item is marked until first opened", GameCanvas.firstLaunch);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.musicTrack == 3);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.musicTrack == 4);
        assertEquals(298, GameCanvas.hudValues[4]);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 15);
        assertFalse(GameCanvas.firstLaunch);
        // The scene paints through Renderer.draw (the stand-in's white screen).
        assertTrue(GamePhone.waitFor(() -> (GamePhone.screen().getRGB(2, 2) & 0xffffff) == 0xffffff, 5000));
        GamePhone.key(GamePhone.DOWN, () -> true); // a direction does not leave
        final int end = GameCanvas.frameTick + 4;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
        assertEquals(15, GameCanvas.gameState);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 2);
        assertEquals(1, GameCanvas.lastMode2);
        assertEquals(4, GameCanvas.musicTrack);
    }
}
