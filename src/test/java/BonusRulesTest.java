import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The bonus-round rules of updateBonusRound, run directly (no MIDlet) on set-up round state. */
public class BonusRulesTest {

    private static void updateBonusRound() throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("updateBonusRound");
        m.setAccessible(true);
        m.invoke(null);
    }

    /** Round N: a pool of 15 plus 10 per full ten rounds (50 after round 30), a goal of N + 4. */
    @Test
    public void poolAndGoalByRound() throws Exception {
        int[][] rounds = { { 1, 15, 5 }, { 10, 15, 14 }, { 11, 25, 15 }, { 21, 35, 25 }, { 30, 35, 34 }, { 31, 50, 35 } };
        for (int[] r : rounds) {
            // a message already up keeps the goal text (which needs the string table) from showing
            GameCanvas.messageText = "";
            GameCanvas.bonusRound = r[0];
            GameCanvas.subState = 70;
            updateBonusRound();
            assertEquals("pool of round " + r[0], r[1], GameCanvas.enemiesLeft);
            assertEquals("goal of round " + r[0], r[2], GameCanvas.roundGoal);
            assertEquals(0, GameCanvas.roundKills);
            assertEquals(71, GameCanvas.subState);
        }
    }

    /** In play: two kills in one tick earn 10; a clear field calls a wave of 1, or 2 from round 11; a goal out of reach loses. */
    @Test
    public void doubleKillsWavesAndLostRound() throws Exception {
        GameCanvas.messageText = null;
        GameCanvas.subState = 73;
        GameCanvas.passerSpawnTimer = 1000;
        GameCanvas.bonusRound = 11;
        GameCanvas.roundGoal = 15;
        GameCanvas.enemiesLeft = 20;
        GameCanvas.activeEnemies = 2;
        GameCanvas.waveSpawned = GameCanvas.waveSize = 2;
        GameCanvas.prevKilled = 0;
        GameCanvas.roundKills = 2;
        GameCanvas.score = 0;
        GameCanvas.modeEndTimer = -1;
        GameCanvas.modeWon = false;
        updateBonusRound();
        assertEquals("double kill", 10, GameCanvas.score);
        GameCanvas.roundKills = 3;
        updateBonusRound();
        assertEquals("single kill", 10, GameCanvas.score);
        assertEquals(-1, GameCanvas.modeEndTimer);

        // 12 more kills needed, 7 targets left: the round is lost
        GameCanvas.enemiesLeft = 5;
        updateBonusRound();
        assertEquals(168, GameCanvas.endMessageId);

        // a clear field calls the next wave (the pool is empty, so none appears here)
        GameCanvas.reloadInProgress = false;
        GameCanvas.activeEnemies = 0;
        GameCanvas.enemiesLeft = 0;
        updateBonusRound();
        assertEquals("wave from round 11", 2, GameCanvas.waveSize);
        GameCanvas.bonusRound = 10;
        updateBonusRound();
        assertEquals("wave below round 11", 1, GameCanvas.waveSize);
    }
}
