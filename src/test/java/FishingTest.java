import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Fishing stage (career stage 2, mode 4): cast with the power sweep, reel in, bait used up, stage over. */
public class FishingTest {

    @Test
    public void castsUseUpTheBaitAndEndTheStage() throws Exception {
        GamePhone.start();
        await(() -> GameCanvas.gameState == 2 && GameCanvas.lastMode2 == 0, 30000);
        go(GamePhone.FIRE, () -> GameCanvas.gameState == 5);
        go(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 1);
        // play, no tutorial, stage 2
        go(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 24);
        go(GamePhone.DOWN, () -> GameCanvas.musicTrack == 2);
        go(GamePhone.FIRE, () -> GameCanvas.lastMode2 == 3);
        go(GamePhone.DOWN, () -> GameCanvas.musicTrack == 2);
        go(GamePhone.FIRE, () -> GameCanvas.difficulty == 4);
        closeMessages(() -> GameCanvas.gameState == 7 && GameCanvas.bossHp == 2);
        assertEquals("catch goal", 1, GameCanvas.bulletX);
        int bait = GameCanvas.weaponAmmo[GameCanvas.currentWeapon];
        assertTrue(bait > 0);

        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        while (GameCanvas.weaponAmmo[GameCanvas.currentWeapon] > 0) {
            // the power sweep: the bar climbs to 48 and falls back; cast near the top
            await(() -> GameCanvas.bossHp == 2 && GameCanvas.bossMaxHp >= 40, 10000);
            int left = GameCanvas.weaponAmmo[GameCanvas.currentWeapon];
            go(GamePhone.FIRE, () -> GameCanvas.bossHp == 4 && GameCanvas.paused);
            // the line runs out, then holding fire reels it back in; an empty hook costs a bait
            await(() -> GameCanvas.bossState > 0, 5000);
            keys.keyPressed(GamePhone.FIRE);
            await(() -> GameCanvas.bossHp != 4, 30000);
            keys.keyReleased(GamePhone.FIRE);
            assertEquals(left - 1, GameCanvas.weaponAmmo[GameCanvas.currentWeapon]);
        }
        // no bait left with no fish caught: the stage is lost (text 169), then the retry menu
        await(() -> GameCanvas.fadeAlpha == 169, 5000);
        assertEquals(0, GameCanvas.itemCounts[4]);
        closeMessages(() -> GameCanvas.gameState == 10 && GameCanvas.lastMode2 == 20);
    }

    /** Closes each message with fire (one press per page) until cond holds. */
    private static void closeMessages(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            if (GameCanvas.errorMessage != null && GameCanvas.messageState == 1) {
                int line = GameCanvas.messageLine;
                GamePhone.press(GamePhone.FIRE);
                GamePhone.waitFor(() -> GameCanvas.heldKeys == 0
                        && (GameCanvas.errorMessage == null || GameCanvas.messageLine != line), 3000);
            }
            GamePhone.waitFor(cond, 100);
        }
        assertTrue(cond.getAsBoolean());
    }

    private static void go(int key, BooleanSupplier then) {
        await(() -> GameCanvas.dragStartY <= 0, 3000);
        GamePhone.press(key);
        await(then, 5000);
    }

    private static void await(BooleanSupplier cond, long ms) {
        assertTrue(GamePhone.waitFor(cond, ms));
    }
}
