/*
 * Drives the game from the main menu into stage 1 and pages its intro until the map scene (state
 * 9) is up, then checks the map screen by reading GameCanvas statics and the emulator's screen
 * image. It checks that the clock is drawn and counts down, that animals move, and that held keys
 * move the cursor. It then steers the cursor toward an animal until the alert flag is set, and
 * FIRE must load the level block of the tile under the cursor. Key holds are measured in painted
 * frames through frameTick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The map screen of stage 1: clock, cursor keys, wandering animals, the alert and FIRE. */
public class MapScreenTest {

    @Test
    public void mapShowsClockMovesCursorAlertsAndEntersTheArea() throws Exception {
        GamePhone.toMainMenu();
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 8); // stage 1 and its intro
        GamePhone.await(() -> GameCanvas.messageState == 1, 30000);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 9);

        // the clock counts down and is drawn at the top left
        Thread.sleep(1000);
        // Time left in seconds, e.g. 2 minutes 5 seconds gives 125; it must drop within the next
        // three seconds.
        int left = GameCanvas.minutes * 60 + GameCanvas.clockSeconds;
        BufferedImage screen = GamePhone.screen();
        boolean lit = false;
        // Any non-black pixel in the block x 5..26, y 2..10 counts as the clock; the mask drops
        // the alpha byte.
        for (int x = 5; x < 27; x++) {
            for (int y = 2; y < 11; y++) {
                lit |= (screen.getRGB(x, y) & 0xffffff) != 0;
            }
        }
        assertTrue("clock drawn", lit);
        GamePhone.await(() -> GameCanvas.minutes * 60 + GameCanvas.clockSeconds < left, 3000);

        // animals wander
        BattleUnit animal = null;
        // Positions of the live kind-2 units, joined as "x,y " in list order so the string can be
        // compared with animals(); animal keeps the last one found.
        StringBuilder before = new StringBuilder();
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            if (u.kind == 2 && u.alive) {
                animal = u;
                before.append(u.posX).append(',').append(u.posY).append(' ');
            }
        }
        GamePhone.await(() -> !before.toString().equals(animals()), 10000);
        BattleUnit a = animal;

        // the cursor follows the keys, 2 pixels a frame
        BattleUnit c = GameCanvas.cursor;
        int cy = c.posY;
        hold(GamePhone.DOWN, 4);
        assertTrue(c.posY > cy);
        int cx = c.posX;
        hold(GamePhone.RIGHT, 4);
        assertTrue(c.posX > cx);

        // near an animal the alert shows; FIRE enters the area under the cursor
        long end = System.currentTimeMillis() + 60000;
        while (!GameCanvas.unitInReach && System.currentTimeMillis() < end) {
            steer(c, a);
        }
        assertTrue("alert", GameCanvas.unitInReach);
        // the animal may wander out of reach before FIRE lands: then steer back and press again
        int area = -1;
        while (GameCanvas.gameState != 7 && System.currentTimeMillis() < end) {
            if (!GameCanvas.unitInReach) {
                steer(c, a);
                continue;
            }
            // Tile index from the cursor position after >>4: rows start at 29 and tiles span 11,
            // e.g. x 55 and y 51 give column 5, row 2, so the index is 2 * mapColumns + 5.
            int i = ((c.posY >> 4) - 29) / 11 * GameCanvas.mapColumns + (c.posX >> 4) / 11;
            area = GameCanvas.tileAreas[GameCanvas.mapData[i] & 255];
            // Waits out the key lock and any held key so the FIRE press is not swallowed.
            GamePhone.await(() -> GameCanvas.keyLockTicks <= 0 && GameCanvas.heldKeys == 0, 20000);
            GamePhone.press(GamePhone.FIRE);
            GamePhone.waitFor(() -> GameCanvas.gameState == 7, 2000);
        }
        assertEquals(7, GameCanvas.gameState);
        assertEquals(area, GameCanvas.loadedLevelBlock);
        // The -1 start value rules out a pass where no area was ever read.
        assertNotEquals(-1, GameCanvas.loadedLevelBlock);
    }

    private static String animals() {
        StringBuilder b = new StringBuilder();
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            if (u.kind == 2 && u.alive) {
                b.append(u.posX).append(',').append(u.posY).append(' ');
            }
        }
        return b.toString();
    }

    // Moves the cursor a step toward the unit
    private static void steer(BattleUnit c, BattleUnit a) throws Exception {
        // Moves along the axis with the larger gap (ties go vertical) for half that gap in frames,
        // kept to 1..6; e.g. dx 10, dy -3 holds RIGHT for 5 frames.
        int dx = (a.posX - c.posX) >> 4, dy = (a.posY - c.posY) >> 4;
        boolean h = Math.abs(dx) > Math.abs(dy);
        int k = h ? (dx > 0 ? GamePhone.RIGHT : GamePhone.LEFT) : (dy > 0 ? GamePhone.DOWN : GamePhone.UP);
        hold(k, Math.max(1, Math.min(6, Math.abs(h ? dx : dy) / 2)));
    }

    // Holds a key for n frames
    private static void hold(int code, int n) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(code);
        // Each pass waits for frameTick to change, so the key stays down for n painted frames.
        for (int f = 0; f < n; f++) {
            int t = GameCanvas.frameTick;
            GamePhone.await(() -> GameCanvas.frameTick != t, 2000);
        }
        keys.keyReleased(code);
        // Waits until two more frames have passed, so the release is handled before the caller
        // checks positions.
        int t = GameCanvas.frameTick + 1;
        GamePhone.await(() -> GameCanvas.frameTick > t, 2000);
    }
}
