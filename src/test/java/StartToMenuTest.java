/*
 * Starts the game and records every gameState polled until the sound prompt appears. It answers
 * yes, then fires through the title to the main menu. Separately, it loads a bank of two bitmaps
 * built by hand into a SpriteRenderer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 1 (and issue 5): start, splash, loading, sound prompt, title, main menu. */
public class StartToMenuTest {

    @Test
    public void startReachesTheMainMenu() {
        final Set<Integer> scenes = new HashSet<Integer>();
        GamePhone.start();
        assertTrue("sound prompt", GamePhone.waitFor(() -> {
            // Each poll adds the current state, so the splash and loading scenes can be checked
            // afterwards.
            scenes.add(GameCanvas.gameState);
            return GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0;
        }, 60000));
        assertTrue("splash (1) and loading (3) came first: " + scenes, scenes.contains(1) && scenes.contains(3));
        // The prompt opens on entry 2 (no), so a single UP reaches entry 1 (yes).
        assertEquals("the prompt opens on no", 2, GameCanvas.menuSelection);

        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // yes: sound on, title
        assertTrue(GameCanvas.soundEnabled);
        assertEquals("the title music plays", 0, GameCanvas.currentSound);

        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1);
        assertEquals("play is highlighted", 3, GameCanvas.menuEntries[GameCanvas.menuSelection]);

        // A bank of two 1x1 bitmaps, the first packed in 32768 bytes, loads whole.
        byte[] bank = new byte[32799];
        byte[] head = { 2, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x44, 0x44, 1, 2, 0, -16, -1, -1, -16, 0x64, 0, -128 };
        // The header fills the start of the bank, and the rest stays zero except for the two bytes
        // set near its end.
        System.arraycopy(head, 0, bank, 0, head.length);
        bank[32796] = 1;
        bank[32798] = 1;
        SpriteRenderer sprite = new SpriteRenderer();
        sprite.loadBitmap(bank, 0, 23);
        // The test expects entry 32768, the one just past the first 32768 entries, to be filled
        // from the second bitmap.
        assertEquals(1, sprite.pixelData[32768]);
    }
}
