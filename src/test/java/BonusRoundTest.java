import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Bonus rounds (menu 6, then menus 7 and 21): rounds, round result, next round, saved run, continue, lost round. */
public class BonusRoundTest {

    @Test
    public void bonusRunPlaysSavesContinuesAndEnds() throws Exception {
        GamePhone.toMainMenu();
        cheat('1', '3', '9', '7');
        GamePhone.await(() -> GameCanvas.bonusUnlocked == 1, 3000);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 6);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        // a new run starts at round 1 straight away
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.currentMode == 18);
        GamePhone.closeMessages(() -> GameCanvas.subState == 73);
        assertEquals("round 1 goal", 5, GameCanvas.roundGoal);
        assertEquals("round 1 pool", 15, GameCanvas.enemiesLeft + GameCanvas.activeEnemies);

        // one target shot down by aiming at it, the rest of the goal by the cheat *3333
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.roundKills == 0 && System.currentTimeMillis() < end) {
            BattleUnit t = null;
            for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                if (u.kind == 4 && u.onScreen) {
                    t = u;
                }
            }
            if (t == null) {
                Thread.sleep(100);
                continue;
            }
            int dx = t.posX - GameCanvas.player.posX;
            int dy = t.posY - GameCanvas.player.posY;
            if (t.isHitAt(GameCanvas.player.posX, GameCanvas.player.posY, 2)) {
                GamePhone.press(GamePhone.FIRE);
                Thread.sleep(200);
            } else {
                hold(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? GamePhone.LEFT : GamePhone.RIGHT)
                        : (dy < 0 ? GamePhone.UP : GamePhone.DOWN), 130);
            }
        }
        assertEquals("one kill", 1, GameCanvas.roundKills);
        cheat('3', '3', '3', '3');
        GamePhone.closeMessages(() -> GameCanvas.gameState == 11);
        assertEquals("next round", 2, GameCanvas.bonusRound);
        assertEquals("saved round", 2, savedRound());

        // round result: NEXT starts round 2 on its own backdrop, not the result screen's colour
        // (sampled once a whole frame of the result screen has been painted)
        GamePhone.frame();
        GamePhone.frame();
        int resultColour = GamePhone.screen().getRGB(2, 40);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 7);
        GamePhone.closeMessages(() -> GameCanvas.subState == 73);
        assertTrue(GamePhone.waitFor(() -> GamePhone.screen().getRGB(2, 40) != resultColour, 2000));
        // quit the run to the menus (pause menu, quit, yes)
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.gameState == 10);
        GamePhone.choose(12);
        GamePhone.choose(20);
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 10000);

        // menu 6, bonus rounds, now menu 7: continue the saved run at round 2
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 6);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 7);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.currentMode == 18);
        GamePhone.closeMessages(() -> GameCanvas.subState == 73);
        assertEquals("round 2 goal", 6, GameCanvas.roundGoal);
        assertEquals("round 2 pool", 15, GameCanvas.enemiesLeft + GameCanvas.activeEnemies);

        // Each target takes about 16 s to cross the view; the test moves every target past the
        // far edge so that it leaves at once. After 10 of 15 have gone, 6 kills cannot be reached.
        GamePhone.closeMessages(() -> {
            for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                if (u.kind == 4 && u.onScreen) {
                    u.stats[0] = (short) BattleUnit.toWorldCoord((u.flags & 1) != 0 ? -60 : 190);
                }
            }
            return GameCanvas.endMessageId == 168;
        });
        assertTrue(GameCanvas.enemiesLeft + GameCanvas.activeEnemies < 6);
        GamePhone.closeMessages(() -> GameCanvas.gameState == 10 && GameCanvas.openMenuId == 20);
        assertEquals("round kept", 2, savedRound());
    }

    private static int savedRound() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCanvas.recordStoreName, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // totalScore, a flag, 4 bytes, clearedStages, 2 flags, 7 statistics, experience, then the round
        in.skipBytes(4 + 1 + 4 + 4 + 2 + 7 * 4 + 4);
        return in.readInt();
    }

    /** Types * and the four digits, each press once the previous one has been matched. */
    private static void cheat(int... keys) {
        GamePhone.press(GamePhone.STAR);
        for (int i = 0; i < 4; i++) {
            final int step = i + 1;
            GamePhone.await(() -> GameCanvas.cheatStep == step && GameCanvas.heldKeys == 0, 3000);
            GamePhone.press(keys[i]);
        }
    }

    private static void hold(int key, long ms) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(ms);
        d.keyReleased(key);
    }
}
