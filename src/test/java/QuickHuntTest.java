/*
 * Drives one quick hunt through the emulator's keys, polling GameCanvas's static fields after each
 * step. It types the *1397 cheat and checks the chosen weapons and helper on the more-modes setup
 * menu. On the map it steers the cursor to the nearest kind-2 or kind-6 unit and enters the aim
 * view, where one shot must cost one round. It then moves the clock near the limit and presses
 * fire through the end message and results until the more-modes menu returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Quick hunt (more modes, menu 5): set up, hunt on the map and in the aim view, time up, results. */
public class QuickHuntTest {

    @Test
    public void quickHuntRunsFromSetupToResults() throws Exception {
        GamePhone.toMainMenu();
        // the cheat *1397 unlocks all four weapons
        GamePhone.press(GamePhone.STAR);
        for (int i = 0; i < 4; i++) {
            final int step = i + 1;
            // Each digit is sent only once the previous key has advanced cheatStep and no key is
            // held, so no two presses merge into one frame.
            GamePhone.await(() -> GameCanvas.cheatStep == step && GameCanvas.heldKeys == 0, 3000);
            GamePhone.press("1397".charAt(i));
        }
        GamePhone.await(() -> GameCanvas.unlockedWeapons == 4, 3000);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 6);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 5);
        // weapon 1 stays the rifle (0); weapon 2: shotgun (1) -> 3, skipping 2; helper: dog -> 1
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.RIGHT, () -> GameCanvas.optionChoices[3] == 3);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 4);
        GamePhone.key(GamePhone.RIGHT, () -> GameCanvas.optionChoices[4] == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 9);
        assertEquals(20, GameCanvas.currentMode);
        // Bit 0 is weapon 0 (the rifle) and bit 3 is weapon 3, the two chosen above: 1 | 8 = 9.
        assertEquals(1 | 8, GameCanvas.enabledWeaponMask);
        assertEquals(8, GameCanvas.helperMode);
        assertEquals("animal calls", 3, GameCanvas.animalCallsLeft);

        // map: steer the cursor to the nearest animal and enter with fire
        long end = System.currentTimeMillis() + 40000;
        // The loop ends once entering the aim view changes gameState, or after 40 s, which the
        // assertion below reports.
        while (GameCanvas.gameState == 9 && System.currentTimeMillis() < end) {
            BattleUnit near = null;
            for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                // Keeps the closest unit of kind 2 or 6 by dist, so the target is recomputed each
                // pass as units move.
                if ((u.kind == 2 || u.kind == 6) && (near == null || dist(u) < dist(near))) {
                    near = u;
                }
            }
            if (near == null) {
                Thread.sleep(100);
                continue;
            }
            int dx = near.posX - GameCanvas.cursor.posX;
            int dy = near.posY - GameCanvas.cursor.posY;
            // Inside the 40 * 40 = 1600 threshold of distanceCells, fire enters; otherwise the
            // cursor moves.
            if (dist(near) < 40 * 40) {
                GamePhone.press(GamePhone.FIRE);
                Thread.sleep(250);
            } else if (Math.abs(dx) >= Math.abs(dy)) {
                hold(dx < 0 ? GamePhone.LEFT : GamePhone.RIGHT, 250);
            } else {
                hold(dy < 0 ? GamePhone.UP : GamePhone.DOWN, 250);
            }
        }
        assertEquals("aim view", 7, GameCanvas.gameState);
        // aim view: a shot takes a round from the magazine
        GamePhone.await(() -> (GameCanvas.player.flags & 4) == 0, 5000);
        // Copied into a local so the lambda below can compare against the count before the shot.
        int loaded = GameCanvas.ammoCounts[GameCanvas.currentWeapon];
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.ammoCounts[GameCanvas.currentWeapon] == loaded - 1);
        GamePhone.key(GamePhone.LEFT_SOFT, () -> GameCanvas.gameState == 9);

        // The hunt lasts 2400 frames (5 minutes); the test moves the clock to 2 s before the end.
        GameCanvas.currentTime = 2400 - 16;
        // Text 167 is the end message the time-up queues; fire is pressed only after it appears.
        GamePhone.await(() -> GameCanvas.endMessageId == 167, 10000);
        end = System.currentTimeMillis() + 40000;
        while (GameCanvas.gameState != 12 && System.currentTimeMillis() < end) {
            GamePhone.press(GamePhone.FIRE);
            Thread.sleep(300);
        }
        assertEquals("results", 12, GameCanvas.gameState);
        // results steps, then back to the more-modes menu
        end = System.currentTimeMillis() + 30000;
        // Fire steps through each results page until gameState leaves 12, or 30 s pass.
        while (GameCanvas.gameState == 12 && System.currentTimeMillis() < end) {
            GamePhone.press(GamePhone.FIRE);
            Thread.sleep(300);
        }
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 6, 5000);
    }

    private static long dist(BattleUnit u) {
        return GameCanvas.distanceCells(u.posX, u.posY, GameCanvas.cursor.posX, GameCanvas.cursor.posY);
    }

    /**
     * Unlike a single press, the key stays down for ms, so the cursor keeps moving for that long.
     */
    private static void hold(int key, long ms) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(ms);
        d.keyReleased(key);
    }
}
