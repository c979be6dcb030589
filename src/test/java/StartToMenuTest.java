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
            scenes.add(GameCanvas.gameState);
            return GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 0;
        }, 60000));
        assertTrue("splash (1) and loading (3) came first: " + scenes, scenes.contains(1) && scenes.contains(3));
        assertEquals("the prompt opens on no", 2, GameCanvas.musicTrack);

        GamePhone.key(GamePhone.UP, () -> GameCanvas.musicTrack == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // yes: sound on, title
        assertTrue(GameCanvas.soundEnabled);
        assertEquals("the title music plays", 0, GameCanvas.currentSound);

        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 1);
        assertEquals("play is highlighted", 3, GameCanvas.hudValues[GameCanvas.musicTrack]);
    }
}
