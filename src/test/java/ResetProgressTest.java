/*
 * Starts the game, declines sound, opens the main menu and types *1397 to unlock all stages,
 * weapons and bonus rounds. It then opens the reset question in the options twice: the default
 * "no" must leave 12 stages unlocked, and "yes" must restore the starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: options, reset game, "no" keeps the progress and "yes" resets it. */
public class ResetProgressTest {

    @Test
    public void resetAsksThenResets() {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        // Progress to reset: cheat *1397 opens every stage, weapon and the bonus rounds.
        for (int code : new int[] { GamePhone.STAR, '1', '3', '9', '7' }) {
            GamePhone.press(code); // one key per frame
            // Waiting two ticks guarantees at least one whole frame has read the key before the
            // next is pressed.
            final int end = GameCanvas.frameTick + 2;
            assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
        }
        assertTrue(GamePhone.waitFor(() -> GameCanvas.unlockedStages == 12, 5000));
        // Steps the selection from 2 down to 6 one item at a time, each key waiting for its move.
        for (int item = 3; item <= 6; item++) {
            final int to = item;
            GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == to);
        }
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 9); // options
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 3); // reset game
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 23);
        assertEquals("the question opens on no", 2, GameCanvas.menuSelection);
        // Fire on the preselected "no" returns to menu 9 without touching progress.
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 9);
        assertEquals(12, GameCanvas.unlockedStages);

        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 23);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 9); // yes
        // After "yes" the career is back to its start: 2 stages, 1 weapon, no bonus rounds, no
        // score.
        assertEquals(2, GameCanvas.unlockedStages);
        assertEquals(1, GameCanvas.unlockedWeapons);
        assertEquals(0, GameCanvas.bonusUnlocked);
        assertEquals(0, GameCanvas.totalScore);
    }
}
