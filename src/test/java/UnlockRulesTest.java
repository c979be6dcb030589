import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What a stage's end unlocks by the total score: stages at their stage-table scores, weapons at
 * 3000/5000/12000, the bonus rounds at 30000; only a won stage unlocks.
 */
public class UnlockRulesTest {

    @Test
    public void thresholdsUnlockOnWinsOnly() {
        GamePhone.toMainMenu();
        assertEquals(2, GameCanvas.unlockedStages);
        assertEquals(1, GameCanvas.unlockedWeapons);
        assertEquals(0, GameCanvas.bonusUnlocked);
        GamePhone.choose(3);
        GamePhone.choose(21);

        // The totals below stand for points of earlier stages; the wins come from *3333, which
        // scores 1000, and each total is 1000 below the threshold the win crosses.
        // A lost stage unlocks nothing, though the total is past stage 3's 4000.
        GameCanvas.totalScore = 4000;
        GamePhone.choose(226);
        GamePhone.enterArea();
        GameCanvas.currentTime = GameCanvas.stageTable[0][1] - 8; // instead of waiting 5 minutes
        GamePhone.await(() -> GameCanvas.currentMode == -1 && GameCanvas.messageState == 1, 5000);
        assertEquals(GameCanvas.getString(87), GameCanvas.messageText);
        assertEquals(2, GameCanvas.unlockedStages);
        assertEquals(1, GameCanvas.unlockedWeapons);
        GamePhone.tap(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.openMenuId == 20, 5000);
        GamePhone.choose(21);
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 10000);
        GamePhone.choose(3);

        // 2000 + 1000: the second weapon (3000), not stage 3 (4000)
        GameCanvas.totalScore = 2000;
        winStage1();
        assertEquals(2, GameCanvas.unlockedStages);
        assertEquals(2, GameCanvas.unlockedWeapons);
        assertUnlocks(1 << 4 | 4);
        // 3000 + 1000: stage 3 at exactly 4000, not the third weapon (5000)
        winStage1();
        assertEquals(3, GameCanvas.unlockedStages);
        assertEquals(2, GameCanvas.unlockedWeapons);
        assertUnlocks(2 << 4 | 2);
        // 29000 + 1000: stages 4 to 9 (up to 30000; stage 7 opens the second area), weapons 3
        // and 4, and the bonus rounds at 30000; stage 10 (40000) stays locked
        GameCanvas.totalScore = 29000;
        winStage1();
        assertEquals(9, GameCanvas.unlockedStages);
        assertEquals(4, GameCanvas.unlockedWeapons);
        assertEquals(1, GameCanvas.bonusUnlocked);
        assertUnlocks(3 << 4 | 2, 4 << 4 | 2, 5 << 4 | 2, 1 << 4 | 1, 6 << 4 | 2, 7 << 4 | 2, 8 << 4 | 2,
                2 << 4 | 4, 3 << 4 | 4, 8);
        // the results show the new unlocks two to a page
        GamePhone.await(() -> GameCanvas.gameState == 12 && GameCanvas.resultStep == 0, 10000);
        GamePhone.tap(GamePhone.FIRE);
        for (int page = 0; page < 10; page += 2) {
            assertEquals(1, GameCanvas.resultStep);
            assertEquals(page, GameCanvas.unlockPage);
            GamePhone.tap(GamePhone.FIRE);
        }
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3, 5000);
    }

    private static void assertUnlocks(int... entries) {
        assertEquals(entries.length, GameCanvas.newUnlockCount);
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], GameCanvas.newUnlocks[i]);
        }
    }

    /** Starts stage 1 and wins it with *3333 (1000 points); leaves the results open at 29000. */
    private static void winStage1() {
        GamePhone.choose(226);
        GamePhone.enterArea();
        GamePhone.type(48, GamePhone.STAR, 51, 51, 51, 51);
        GamePhone.await(() -> GameCanvas.currentMode == -1 && GameCanvas.messageState == 1, 5000);
        assertEquals(GameCanvas.getString(167), GameCanvas.messageText);
        GamePhone.tap(GamePhone.FIRE);
        if (GameCanvas.totalScore < 29000) {
            GamePhone.await(() -> GameCanvas.gameState == 12, 10000);
            for (int i = 0; i < 10 && GameCanvas.gameState == 12; i++) {
                GamePhone.tap(GamePhone.FIRE);
            }
            GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3, 5000);
        }
    }
}
