import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A won stage ends in its results: the score is tallied into the total, experience and rank,
 * what the new total unlocks, the shots added to the statistics, then the stage list with the
 * next stage picked, all saved.
 */
public class StageResultsTest {

    @Test
    public void winTalliesUnlocksRanksAndSaves() throws Exception {
        GamePhone.toMainMenu();
        GamePhone.choose(3);
        GamePhone.choose(21);
        GamePhone.choose(226);
        // These stand for earlier stages' 3000 points and 10 experience, one step below two
        // thresholds; the cheat below wins the stage with 1000 points.
        GameCanvas.totalScore = 3000;
        GameCanvas.experience = 10;
        GamePhone.enterArea();
        // two shots at the sky, then *3333 wins the stage with 1000 points
        for (int i = 0; i < 2; i++) {
            GamePhone.tap(GamePhone.FIRE);
            GamePhone.await(() -> GameCanvas.keyLockTicks <= 0 && !GameCanvas.reloadInProgress, 3000);
            GamePhone.frame();
            GamePhone.frame();
            GamePhone.frame();
        }
        assertEquals(2, GameCanvas.fireCount);
        GamePhone.type(48, GamePhone.STAR, 51, 51, 51, 51);
        assertEquals(1000, GameCanvas.score);
        GamePhone.await(() -> GameCanvas.currentMode == -1 && GameCanvas.messageState == 1, 5000);
        assertEquals(GameCanvas.getString(167), GameCanvas.messageText);
        // the win unlocked stage 3 (4000 points) and the shotgun (3000), not the 5000 weapon
        assertEquals(3, GameCanvas.unlockedStages);
        assertEquals(2, GameCanvas.unlockedWeapons);
        assertEquals(2, GameCanvas.newUnlockCount);
        assertEquals(2 << 4 | 2, GameCanvas.newUnlocks[0]);
        assertEquals(1 << 4 | 4, GameCanvas.newUnlocks[1]);
        GamePhone.tap(GamePhone.FIRE);

        // step 0: the stage score moves into the total a chunk every other frame
        GamePhone.await(() -> GameCanvas.gameState == 12 && GameCanvas.resultStep == 0, 10000);
        GamePhone.await(() -> GameCanvas.score > 0 && GameCanvas.score < 1000, 5000);
        GamePhone.await(() -> GameCanvas.score == 0, 10000);
        assertEquals(4000, GameCanvas.totalScore);
        assertEquals(0, GameCanvas.rank);
        GamePhone.tap(GamePhone.FIRE);
        // the rank is checked on leaving the tally: 10 experience reaches rank 1
        assertEquals(1, GameCanvas.resultStep);
        assertEquals(1, GameCanvas.rank);
        assertTrue(GameCanvas.rankedUp);
        // step 1 lists the unlocks; the next key ends the results
        GamePhone.tap(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3, 5000);
        assertEquals(1, GameCanvas.clearedStages);
        assertEquals(1, GameCanvas.nextStage);
        assertEquals(228, GameCanvas.menuEntries[GameCanvas.menuSelection]);
        assertEquals(2, GameCanvas.totalShots);

        RecordStore store = RecordStore.openRecordStore(GameCanvas.recordStoreName, false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(4000, saved.readInt());
        saved.readBoolean();
        assertEquals(1, saved.readByte());
        assertEquals(3, saved.readByte());
        assertEquals(2, saved.readByte());
        saved.readByte();
        assertEquals(1, saved.readInt());
    }
}
