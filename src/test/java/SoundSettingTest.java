import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: sound off from the prompt, then on and off again in the options; while off, no
 * playSound starts a sound (currentSound stays -1). The prompt's "yes" is in StartToMenuTest.
 */
public class SoundSettingTest {

    @Test
    public void soundSettingGatesEverySound() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        assertFalse(GameCanvas.soundEnabled);
        for (int item = 3; item <= 6; item++) { // each move would play sound 3
            final int to = item;
            GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == to);
        }
        assertEquals(-1, GameCanvas.currentSound);

        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 9); // options: sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.soundEnabled);
        assertEquals("turning it on plays sound 5", 5, GameCanvas.currentSound);
        GamePhone.key(GamePhone.FIRE, () -> !GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);

        // Still off after leaving: the extra screen hands back to the menu with sound 0.
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 1);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 5);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 4);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 15);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 2);
        frames(3);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);
    }

    private static void frames(int count) {
        final int end = GameCanvas.frameTick + count;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
    }
}
