import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Fishing stage (career stage 2, mode 4): cast into a fish's lane with the power sweep, the bite,
 * reel it in against its pull, the catch goal reached (167), the results; then casts that catch
 * nothing use up the bait (169) and the retry menu opens.
 */
public class FishingTest {

    private static DisplayAccess keys;

    @Test
    public void catchWinsEmptyReserveLoses() throws Exception {
        GamePhone.start();
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000);
        keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        // play, no tutorial, stage 2
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 3);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.currentMode == 4);
        GamePhone.closeMessages(() -> GameCanvas.gameState == 7 && GameCanvas.fishingStep == 2);
        assertEquals("catch goal", 1, GameCanvas.goalCount);
        int bait = GameCanvas.weaponAmmo[GameCanvas.currentWeapon];

        // The line hangs at x 28; power 40..48 reaches the farthest lane (play-area y 56), 16..24
        // the middle one (69), -8..0 the nearest (81). Cast into the lane of the fish nearest the
        // line: hold fire and let go as the bar reaches the lane (the cast takes this or the next
        // value).
        BattleUnit near = null;
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            if (u.kind == 11 && u.alive && (near == null || Math.abs(u.posX - 28) < Math.abs(near.posX - 28))) {
                near = u;
            }
        }
        int power = 40 - 24 * ((near.posY - 50) / 12);
        GamePhone.await(() -> GameCanvas.fishingStep == 2, 5000);
        keys.keyPressed(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.lineOutYards == power && (GameCanvas.castPowerStep > 0 || power < 0), 5000);
        keys.keyReleased(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.fishingStep == 4 && GameCanvas.awaitingBite, 5000);
        // the bite: the fish under the line end is hooked, the line-out overlay shows
        GamePhone.await(() -> GameCanvas.biteTaken && GameCanvas.messageText != null, 30000);
        assertEquals(GameCanvas.getString(116), GameCanvas.messageText);
        GamePhone.closeMessages(() -> GameCanvas.messageText == null);
        // Reel in: hold fire; follow the pull (left or right); let go while the fish is under the
        // line and the tension is high. All line in lands it.
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.killCounts[4] == 0 && System.currentTimeMillis() < end) {
            hold(GamePhone.FIRE, 16384, !(GameCanvas.fishUnderLine && GameCanvas.lineTension > 30));
            hold(GamePhone.LEFT, 4096, GameCanvas.fishLeftOfLine);
            hold(GamePhone.RIGHT, 8192, GameCanvas.fishRightOfLine);
            Thread.sleep(10);
        }
        hold(GamePhone.FIRE, 16384, false);
        hold(GamePhone.LEFT, 4096, false);
        hold(GamePhone.RIGHT, 8192, false);
        assertEquals(1, GameCanvas.killCounts[4]);
        assertEquals(bait - 1, GameCanvas.weaponAmmo[GameCanvas.currentWeapon]);
        // the catch pays 2000 points for each size (1 to 3) of the fish
        assertTrue(GameCanvas.catchBonus > 0);
        assertEquals(GameCanvas.catchBonus * 2000, GameCanvas.score);
        // goal reached: 167, the results, then the stage list
        GamePhone.await(() -> GameCanvas.endMessageId == 167 && GameCanvas.messageText != null, 5000);
        assertEquals(GameCanvas.getString(167), GameCanvas.messageText);
        GamePhone.closeMessages(() -> GameCanvas.gameState == 12);
        for (int i = 0; i < 10 && GameCanvas.gameState == 12; i++) {
            GamePhone.key(GamePhone.FIRE, () -> true);
            Thread.sleep(300);
        }
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3, 5000);
        assertTrue((GameCanvas.clearedStages & 2) != 0);

        // stage 2 again: cast and reel straight in, before any bite; each empty cast costs a bait,
        // and no bait left short of the goal loses (169)
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.currentMode == 4);
        GamePhone.closeMessages(() -> GameCanvas.gameState == 7 && GameCanvas.fishingStep == 2);
        while (GameCanvas.weaponAmmo[GameCanvas.currentWeapon] > 0) {
            int left = GameCanvas.weaponAmmo[GameCanvas.currentWeapon];
            GamePhone.await(() -> GameCanvas.fishingStep == 2, 10000);
            GamePhone.key(GamePhone.FIRE, () -> GameCanvas.fishingStep == 4 && GameCanvas.awaitingBite);
            keys.keyPressed(GamePhone.FIRE);
            GamePhone.await(() -> GameCanvas.fishingStep != 4, 5000);
            keys.keyReleased(GamePhone.FIRE);
            assertEquals(left - 1, GameCanvas.weaponAmmo[GameCanvas.currentWeapon]);
        }
        GamePhone.await(() -> GameCanvas.endMessageId == 169, 5000);
        assertEquals(0, GameCanvas.killCounts[4]);
        GamePhone.closeMessages(() -> GameCanvas.gameState == 10 && GameCanvas.openMenuId == 20);
    }

    /** Holds or lets go of a key; a held key the game has dropped (clearKeys) is pressed again. */
    private static void hold(int key, int bit, boolean down) {
        if (down && (GameCanvas.heldKeys & bit) == 0) {
            keys.keyPressed(key);
        } else if (!down && (GameCanvas.heldKeys & bit) != 0) {
            keys.keyReleased(key);
        }
    }
}
