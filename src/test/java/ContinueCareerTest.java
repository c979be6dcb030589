import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu item "continue" shows once a stage is cleared and starts the next stage not cleared. */
public class ContinueCareerTest {

    @Test
    public void continueStartsTheNextStage() {
        GamePhone.toMainMenu();
        // nothing cleared: continue is hidden
        assertTrue((GameCanvas.menuEntries[1] & 0x20000) != 0);
        GamePhone.choose(3);
        GamePhone.choose(21);
        GamePhone.choose(226);
        huntOneAnimal();
        GamePhone.await(() -> GameCanvas.currentMode == -1 && GameCanvas.messageState == 1, 10000);
        assertEquals(GameCanvas.getString(86), GameCanvas.messageText);
        GamePhone.tap(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.gameState == 12, 10000);
        for (int i = 0; i < 10 && GameCanvas.gameState == 12; i++) {
            GamePhone.tap(GamePhone.FIRE);
        }
        GamePhone.await(() -> GameCanvas.openMenuId == 3, 5000);
        // back from the stage list to the main menu, where continue now shows
        GamePhone.tap(GamePhone.RIGHT_SOFT);
        GamePhone.await(() -> GameCanvas.openMenuId == 1, 5000);
        assertEquals(2, GameCanvas.menuEntries[1]);
        GamePhone.choose(2);
        GamePhone.await(() -> GameCanvas.gameState == 8, 15000);
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(GameCanvas.stageTable[1][0], GameCanvas.currentMode);
        assertTrue(GameCanvas.careerPlay);
    }

    /**
     * Stage 1 as a player plays it: closes messages, steers the map cursor to the nearest animal
     * and enters, then aims at it and fires until one animal is down.
     */
    private static void huntOneAnimal() {
        long end = System.currentTimeMillis() + 60000;
        int lastX = Integer.MIN_VALUE;
        while (GameCanvas.killCounts[0] == 0) {
            assertTrue(System.currentTimeMillis() < end);
            if (GameCanvas.gameState == 8 || GameCanvas.messageState == 1) {
                GamePhone.tap(GamePhone.FIRE);
                continue;
            }
            BattleUnit near = null;
            if (GameCanvas.gameState == 9) {
                BattleUnit c = GameCanvas.cursor;
                for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                    if (u.kind == 2 && (near == null || GameCanvas.distanceCells(u.posX, u.posY, c.posX, c.posY)
                            < GameCanvas.distanceCells(near.posX, near.posY, c.posX, c.posY))) {
                        near = u;
                    }
                }
                if (near != null && GameCanvas.unitInReach) {
                    GamePhone.tap(GamePhone.FIRE);
                } else if (near != null) {
                    move((near.posX - c.posX) >> 4, (near.posY - c.posY) >> 4, 1);
                }
                GamePhone.frame();
            } else if (GameCanvas.gameState == 7) {
                BattleUnit p = GameCanvas.player;
                for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                    if (u.kind == 2 && u.alive && u.onScreen && u.isActive()) {
                        near = u;
                    }
                }
                if (near == null) {
                    GamePhone.frame();
                    continue;
                }
                short[] b = near.getBounds().clone();
                int v = lastX == Integer.MIN_VALUE ? 0 : near.centerX - lastX;
                lastX = near.centerX;
                // a shot lands three frames after the key: aim where the animal will be
                int x = p.posX - 3 * v;
                if (x >= b[0] + 4 && x <= b[2] - 4 && p.posY >= b[1] + 4 && p.posY <= b[3] - 4
                        && near.isHitAt(x, p.posY, 2)) {
                    GamePhone.tap(GamePhone.FIRE);
                    lastX = Integer.MIN_VALUE;
                } else {
                    // a key moves the crosshair from its second frame on: held two frames, 3 pixels
                    for (int i = 0; i < 2; i++) {
                        move((b[0] + b[2]) / 2 + 6 * v - p.posX, (b[1] + b[3]) / 2 - p.posY, 3);
                        GamePhone.frame();
                    }
                    GamePhone.frame();
                }
            } else {
                GamePhone.frame();
            }
        }
    }

    private static void move(int dx, int dy, int margin) {
        if (Math.abs(dx) > margin) {
            GamePhone.press(dx < 0 ? GamePhone.LEFT : GamePhone.RIGHT);
        }
        if (Math.abs(dy) > margin) {
            GamePhone.press(dy < 0 ? GamePhone.UP : GamePhone.DOWN);
        }
    }
}
