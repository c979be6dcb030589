import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** A lost stage opens the retry menu (menu 20): yes plays the stage again, no quits to the main menu. */
public class RetryAfterFailureTest {

    @Test
    public void retryRestartsTheStageAndNoQuitsToTheMenu() {
        GamePhone.toMainMenu();
        GamePhone.choose(3);
        GamePhone.choose(21);
        GamePhone.choose(226);
        loseOnTime();
        // yes: the same stage loads again from the start, with its clock and rounds reset
        GamePhone.choose(20);
        GamePhone.await(() -> GameCanvas.gameState == 8, 15000);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.currentMode);
        assertTrue(GameCanvas.currentTime < 8);
        assertEquals(36, GameCanvas.weaponAmmo[0]);
        loseOnTime();
        // no: back to the main menu, nothing cleared
        GamePhone.choose(21);
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 10000);
        assertEquals(0, GameCanvas.clearedStages);
        assertTrue((GameCanvas.menuEntries[1] & 0x20000) != 0);
    }

    /**
     * Closes the stage's opening message, sets the clock 1 s before the stage's limit (instead of
     * waiting 5 minutes), and closes the time-up message: the retry menu opens over the stage.
     */
    private static void loseOnTime() {
        closeMessages(() -> GameCanvas.gameState == 9 && GameCanvas.currentTime > 0);
        GameCanvas.currentTime = GameCanvas.stageTable[0][1] - 8;
        GamePhone.await(() -> GameCanvas.currentMode == -1 && GameCanvas.messageState == 1, 5000);
        assertEquals(GameCanvas.getString(87), GameCanvas.messageText);
        closeMessages(() -> GameCanvas.gameState == 10 && GameCanvas.openMenuId == 20);
        assertEquals(1, GameCanvas.currentMode);
    }

    private static void closeMessages(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            if (GameCanvas.gameState == 8 || GameCanvas.messageState == 1) {
                GamePhone.tap(GamePhone.FIRE);
            }
            GamePhone.frame();
        }
    }
}
