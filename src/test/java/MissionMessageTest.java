import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Mission messages of stage 8: each waits for a key, a key advances it, and the game goes back
 * to the scene the message came up over (the map, then the aim view).
 */
public class MissionMessageTest {

    @Test
    public void messagesWaitForAKeyAndReturnToTheirScene() throws Exception {
        GamePhone.toMainMenu();
        GamePhone.press(GamePhone.STAR); // the cheat *1397 opens every stage
        for (int i = 0; i < 4; i++) {
            int step = i + 1;
            GamePhone.await(() -> GameCanvas.cheatStep == step && GameCanvas.heldKeys == 0, 3000);
            GamePhone.press("1397".charAt(i));
        }
        GamePhone.await(() -> GameCanvas.unlockedStages == 12, 3000);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 3);
        for (int i = 2; i <= 8; i++) {
            int row = i;
            GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == row);
        }
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 8 && GameCanvas.messageState == 1);
        assertEquals(127, GameCanvas.messageId);
        Thread.sleep(1000);
        assertEquals("no key, no change", 127, GameCanvas.messageId);
        while (GameCanvas.gameState == 8) { // the intro, page by page, leads to the map
            GamePhone.key('8', () -> GameCanvas.gameState == 9 || GameCanvas.messageState == 1);
        }
        assertEquals(9, GameCanvas.gameState);

        // after a while on the map a hint comes up over it; a key takes it back to the map
        GamePhone.await(() -> GameCanvas.gameState == 8 && GameCanvas.messageState == 1, 20000);
        assertEquals(128, GameCanvas.messageId);
        assertEquals(GameCanvas.getString(128), GameCanvas.messageText);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState != 8);
        assertEquals(9, GameCanvas.gameState);
        assertEquals(129, GameCanvas.messageId);

        // in the aim view the same hint goes back to the aim view
        long end = System.currentTimeMillis() + 40000;
        while (GameCanvas.gameState != 7 && System.currentTimeMillis() < end) {
            if (GameCanvas.gameState == 8) {
                GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState != 8);
                continue;
            }
            BattleUnit c = GameCanvas.cursor, a = null;
            for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                if ((u.kind == 2 || u.kind == 8) && (a == null || GameCanvas.distanceCells(u.posX, u.posY, c.posX, c.posY)
                        < GameCanvas.distanceCells(a.posX, a.posY, c.posX, c.posY))) {
                    a = u;
                }
            }
            int dx = (a.posX - c.posX) >> 4, dy = (a.posY - c.posY) >> 4;
            if (GameCanvas.unitInReach) {
                GamePhone.press(GamePhone.FIRE);
                Thread.sleep(300);
            } else {
                boolean h = Math.abs(dx) > Math.abs(dy);
                int code = h ? (dx > 0 ? GamePhone.RIGHT : GamePhone.LEFT) : (dy > 0 ? GamePhone.DOWN : GamePhone.UP);
                org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
                Thread.sleep(125 * Math.max(1, Math.min(6, Math.abs(h ? dx : dy) / 2)));
                org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
                Thread.sleep(250);
            }
        }
        assertEquals(7, GameCanvas.gameState);
        GamePhone.await(() -> GameCanvas.gameState == 8 && GameCanvas.messageState == 1, 20000);
        assertEquals(128, GameCanvas.messageId);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState != 8);
        assertEquals(7, GameCanvas.gameState);
    }
}
