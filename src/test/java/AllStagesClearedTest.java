import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Clearing the last of the twelve stages shows the congratulations (scene 13), then the extra
 * message (scene 14), then the extra screen; only the first time.
 */
public class AllStagesClearedTest {

    @Test
    public void lastStageClearedShowsTheEndingOnce() {
        GamePhone.toMainMenu();
        // *1397 opens every stage; the cleared set stands for eleven won stages (many minutes of
        // play, each the path the win below takes): all but stage 5
        for (int k : new int[] {GamePhone.STAR, 49, 51, 57, 55}) {
            GamePhone.tap(k);
        }
        assertEquals(12, GameCanvas.unlockedStages);
        GameCanvas.clearedStages = 0xfff & ~16;
        GamePhone.choose(3);
        GamePhone.choose(21);
        winBirdShoot();
        GamePhone.await(() -> GameCanvas.gameState == 12, 10000);
        for (int i = 0; i < 10 && GameCanvas.gameState == 12; i++) {
            GamePhone.tap(GamePhone.FIRE);
        }
        GamePhone.await(() -> GameCanvas.gameState == 13, 5000);
        assertEquals(4095, GameCanvas.clearedStages);
        assertTrue(GameCanvas.allStagesCleared);
        // left soft: the extra message; fire: the extra screen, and back to the main menu
        GamePhone.tap(GamePhone.LEFT_SOFT);
        GamePhone.await(() -> GameCanvas.gameState == 14, 5000);
        GamePhone.tap(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.gameState == 15, 5000);
        GamePhone.tap(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 5000);
        // every stage cleared: no continue; a later win goes to the stage list as usual
        assertTrue((GameCanvas.menuEntries[1] & 0x20000) != 0);
        GamePhone.choose(3);
        winBirdShoot();
        GamePhone.await(() -> GameCanvas.gameState == 12, 10000);
        for (int i = 0; i < 10 && GameCanvas.gameState == 12; i++) {
            GamePhone.tap(GamePhone.FIRE);
        }
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3, 5000);
    }

    /**
     * Starts stage 5 (birds, in the aim view) and wins it at once with *3333; * switches the
     * weapon there, which drops keys pressed before it is done, so each key gets 4 frames.
     */
    private static void winBirdShoot() {
        GamePhone.choose(234);
        GamePhone.await(() -> GameCanvas.gameState == 8 && GameCanvas.currentMode == 2, 15000);
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.gameState != 7 || GameCanvas.messageState != 0) {
            assertTrue(System.currentTimeMillis() < end);
            GamePhone.tap(GamePhone.FIRE);
        }
        GamePhone.type(48, GamePhone.STAR, 51, 51, 51, 51);
        GamePhone.await(() -> GameCanvas.currentMode == -1 && GameCanvas.messageState == 1, 5000);
        assertEquals(GameCanvas.getString(167), GameCanvas.messageText);
        GamePhone.tap(GamePhone.FIRE);
    }
}
