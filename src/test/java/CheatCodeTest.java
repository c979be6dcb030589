import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job: the cheat key sequences, matched by the run loop, applied by applyCheat. */
public class CheatCodeTest {

    @Test
    public void cheatSequencesUnlockSetTheFlagResetAndWin() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000));
        choose(21); // no sound
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1));

        // Code 0 ("*" then four keys of mask 0) cannot match: its gate stays on.
        type("*0000");
        assertTrue(GameCanvas.cheatsEnabled);
        // A wrong key drops the sequence and arms all five again for a new "*".
        type("*137");
        assertEquals(0, GameCanvas.cheatStep);
        for (boolean armed : GameCanvas.cheatCandidates) {
            assertTrue(armed);
        }
        assertEquals(2, GameCanvas.unlockedStages);

        assertTrue(cheat("*1397", () -> GameCanvas.unlockedStages == 12));
        assertEquals(1, GameCanvas.bonusUnlocked);
        assertEquals(4, GameCanvas.unlockedWeapons);
        assertFalse(GameCanvas.modeWon);
        assertTrue(cheat("*7777", () -> GameCanvas.modeWon)); // in a menu
        assertTrue(cheat("*9999", () -> GameCanvas.unlockedStages == 2));
        assertEquals(0, GameCanvas.bonusUnlocked);
        assertEquals(1, GameCanvas.unlockedWeapons);

        // In the aim view *3333 wins the stage: score 1000 and the success message 167.
        choose(3);
        choose(21);
        choose(228);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 8, 20000));
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 7));
        assertTrue(cheat("*3333", () -> GameCanvas.score == 1000));
        assertTrue(GamePhone.waitFor(() -> GameCanvas.currentMode == -1, 5000));
        assertEquals(167, GameCanvas.endMessageId);
    }

    /** Types a cheat code (again if a key was swallowed) until it has taken effect. */
    private static boolean cheat(String keys, BooleanSupplier done) {
        for (int i = 0; i < 3; i++) {
            type(keys);
            if (GamePhone.waitFor(done, 1000)) {
                return true;
            }
        }
        return false;
    }

    /** Each key, then two painted frames, so the next press is seen as new. */
    private static void type(String keys) {
        for (char key : keys.toCharArray()) {
            GamePhone.press(key);
            for (int n = 0; n < 4; n++) {
                int frame = GameCanvas.frameTick;
                GamePhone.waitFor(() -> GameCanvas.frameTick != frame, 2000);
            }
        }
    }

    /** Moves the highlight down to the item with this command and confirms it. */
    private static void choose(int command) {
        for (int i = 0; i < 12 && (GameCanvas.menuEntries[GameCanvas.menuSelection] & 0xffff) != command; i++) {
            int at = GameCanvas.menuSelection;
            until(GamePhone.DOWN, () -> GameCanvas.menuSelection != at);
        }
        int menu = GameCanvas.openMenuId, scene = GameCanvas.gameState;
        assertTrue("command " + command,
                until(GamePhone.FIRE, () -> GameCanvas.openMenuId != menu || GameCanvas.gameState != scene));
    }

    /** Presses the key (again if a key lock swallowed it) until the state is reached. */
    private static boolean until(int key, BooleanSupplier reached) {
        for (int i = 0; i < 6; i++) {
            GamePhone.press(key);
            if (GamePhone.waitFor(reached, 1500)) {
                return true;
            }
        }
        return false;
    }
}
