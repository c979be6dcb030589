import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Job 3: sound off from the prompt, then on and off again in the options; while off, no
 * playSound starts a sound (currentSound stays -1). The prompt's "yes" is in StartToMenuTest.
 */
public class SoundSettingTest {

    @Test
    public void soundSettingGatesEverySound() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 0, 60000));
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no
        key(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 1);
        assertFalse(GameCanvas.soundEnabled);
        for (int item = 3; item <= 6; item++) { // each move would play sound 3
            final int to = item;
            key(GamePhone.DOWN, () -> GameCanvas.musicTrack == to);
        }
        assertEquals(-1, GameCanvas.currentSound);

        key(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 9); // options: sound
        key(GamePhone.FIRE, () -> GameCanvas.soundEnabled);
        assertEquals("turning it on plays sound 5", 5, GameCanvas.currentSound);
        key(GamePhone.FIRE, () -> !GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);

        // Still off after leaving: the extra screen hands back to the menu with sound 0.
        key(GamePhone.RIGHT_SOFT, () -> GameCanvas.lastMode2 == 1);
        key(GamePhone.UP, () -> GameCanvas.musicTrack == 5);
        key(GamePhone.UP, () -> GameCanvas.musicTrack == 4);
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 15);
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 2);
        frames(3);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(-1, GameCanvas.currentSound);
    }

    private static void frames(int count) {
        final int end = GameCanvas.frameTick + count;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
    }

    private static void key(int code, BooleanSupplier reached) {
        // A press counts only once the last one is released and no key lock is on.
        assertTrue(GamePhone.waitFor(() -> GameCanvas.dragStartY <= 0 && GameCanvas.heldKeys == 0, 20000));
        GamePhone.press(code);
        assertTrue("after key " + code, GamePhone.waitFor(reached, 20000));
    }
}
