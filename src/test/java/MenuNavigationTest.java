import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 2: confirm on fire/left soft, back on right soft, locked items shown with their price. */
public class MenuNavigationTest {

    @Test
    public void confirmBackAndLockedItems() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);

        GamePhone.key(GamePhone.LEFT_SOFT, () -> GameCanvas.openMenuId == 24); // play: tutorial?
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 1);
        assertEquals(2, GameCanvas.menuSelection);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 3); // no: the stage list
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 1); // stage list goes back to the main menu
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 3); // asked only once

        // Two stages are open: stage 3 is locked, and confirming it does nothing.
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        int[] lockedText = textBelowList();
        GamePhone.press(GamePhone.FIRE);
        frames(4);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(3, GameCanvas.openMenuId);

        // Cheat *1397 opens every stage: the price below the list gives way to the description.
        for (int code : new int[] { GamePhone.STAR, '1', '3', '9', '7' }) {
            GamePhone.press(code);
            frames(2);
        }
        assertEquals(12, GameCanvas.unlockedStages);
        assertFalse("locked stage 3 shows its price, not its description",
                Arrays.equals(lockedText, textBelowList()));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 6);
        assertEquals(2, GameCanvas.levelIndex);
    }

    /** The block under the list (price or description), after the screen has settled. */
    private static int[] textBelowList() {
        frames(3);
        int[] pixels = GamePhone.screen().getRGB(0, 100, 128, 40, null, 0, 128);
        boolean text = false;
        for (int p : pixels) {
            text |= p != pixels[0];
        }
        assertTrue("text under the list", text);
        return pixels;
    }

    private static void frames(int count) {
        final int end = GameCanvas.frameTick + count;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
    }
}
