import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules menus rest on: hidden items and wrapping, on the main menu of a fresh start. */
public class MenuRulesTest {

    @Test
    public void movesWrapAndSkipHiddenItems() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);

        // No stage cleared: "continue" (item 1) is hidden, so the menu opens on the next item.
        assertTrue((GameCanvas.menuEntries[1] & 0x20000) != 0);
        assertEquals(2, GameCanvas.menuSelection);
        // The extra item stays shown while the Renderer is ready.
        assertTrue(Renderer.isReady());
        assertEquals(298, GameCanvas.menuEntries[4]);
        assertEquals("nine items, one hidden", 8, GameCanvas.itemCount);

        // Up from the first visible item wraps to the last, and the list scrolls to show it.
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 9);
        assertEquals(5, GameCanvas.scrollStart);
        // Down from the last wraps past the hidden item; 2 and 8 move as well.
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key('8', () -> GameCanvas.menuSelection == 3);
        GamePhone.key('2', () -> GameCanvas.menuSelection == 2);
        assertEquals(1, GameCanvas.scrollStart);
    }
}
