/*
 * Drives the game from the main menu into the stage list and then through a stage load, checking
 * GameCanvas fields after each key. The highlight goes down to a stage whose fire press is
 * refused, then back up to the first entry, which loads. While state 6 lasts, the test keeps the
 * highest frameCount it sees. Once state 8 is reached, it checks the loaded stage and its opening
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Picks a career stage from the stage list: a locked one is refused, an open one loads. */
public class StagePickTest {

    @Test
    public void picksAnOpenStageLoadsItAndShowsItsIntro() throws Exception {
        GamePhone.toMainMenu();
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 3); // no tutorial: the stage list
        assertEquals(1, GameCanvas.menuSelection);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.press(GamePhone.FIRE); // stage 3 is locked
        Thread.sleep(1000);
        // After a second's wait, state 2 with menu 3 still open shows that the press changed
        // nothing.
        assertTrue(GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 6);
        // A one-element array lets the lambda keep the highest frameCount seen, since it cannot
        // reassign a local.
        int[] bar = new int[1];
        GamePhone.await(() -> {
            if (GameCanvas.gameState == 6) {
                bar[0] = Math.max(bar[0], GameCanvas.frameCount);
            }
            return GameCanvas.gameState == 8;
        }, 30000);
        assertTrue("the loading bar ran", bar[0] >= 5);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.currentMode);
        assertEquals(85, GameCanvas.messageId);
        // The text is compared only once messageState reaches 1.
        GamePhone.await(() -> GameCanvas.messageState == 1, 3000);
        assertEquals(GameCanvas.getString(85), GameCanvas.messageText);
    }
}
