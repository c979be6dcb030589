import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The aim view of a quick hunt with the rifle, the scoped rifle and the dog: moving the crosshair,
 * firing, reloading, switching weapon, the scope, the dog, the arrow, the HP meter, hits.
 */
public class AimViewTest {

    private static DisplayAccess keys;

    @Test
    public void aimsShootsReloadsSwitchesAndCalls() throws Exception {
        GamePhone.start();
        keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        GamePhone.press(GamePhone.STAR); // the cheat *1397 unlocks the weapons
        for (int i = 0; i < 4; i++) {
            int step = i + 1;
            GamePhone.await(() -> GameCanvas.cheatStep == step && GameCanvas.heldKeys == 0, 3000);
            GamePhone.press("1397".charAt(i));
        }
        GamePhone.await(() -> GameCanvas.unlockedWeapons == 4, 3000);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 6);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 5); // quick hunt: rifle, scope, dog
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.RIGHT, () -> GameCanvas.optionChoices[3] == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 9);
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.gameState == 9 && System.currentTimeMillis() < end) {
            BattleUnit c = GameCanvas.cursor, a = null;
            for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                if (u.kind == 2 && u.alive && (a == null || GameCanvas.distanceCells(u.posX, u.posY, c.posX, c.posY)
                        < GameCanvas.distanceCells(a.posX, a.posY, c.posX, c.posY))) {
                    a = u;
                }
            }
            if (a == null) {
                Thread.sleep(100);
                continue;
            }
            int dx = (a.posX - c.posX) >> 4, dy = (a.posY - c.posY) >> 4;
            if (GameCanvas.unitInReach) {
                GamePhone.press(GamePhone.FIRE);
                Thread.sleep(300);
            } else if (Math.abs(dx) > Math.abs(dy)) {
                hold(dx > 0 ? GamePhone.RIGHT : GamePhone.LEFT, Math.min(6, Math.abs(dx) / 2 + 1));
            } else {
                hold(dy > 0 ? GamePhone.DOWN : GamePhone.UP, Math.min(6, Math.abs(dy) / 2 + 1));
            }
        }
        assertEquals(7, GameCanvas.gameState);
        GamePhone.await(() -> (GameCanvas.player.flags & 4) == 0, 5000);

        // digits move too; a held arrow accelerates 3, 6, 9 ... and then scrolls at the edge
        int y = GameCanvas.crosshairY;
        hold('2', 8);
        assertTrue(GameCanvas.crosshairY < y - 20);
        int[] xs = new int[6], sx = new int[6];
        keys.keyPressed(GamePhone.RIGHT);
        for (int f = 0; f < 6; f++) {
            GamePhone.frame();
            xs[f] = GameCanvas.crosshairX;
            sx[f] = GameCanvas.scrollX;
        }
        keys.keyReleased(GamePhone.RIGHT);
        int d = 0, n = 0;
        for (int f = 1; f < 4; f++) {
            assertTrue(xs[f] - xs[f - 1] >= d);
            n += xs[f] - xs[f - 1] > d ? 1 : 0;
            d = xs[f] - xs[f - 1];
        }
        assertTrue(n >= 2);
        assertTrue(sx[5] != sx[0] && xs[5] == xs[4]);
        // the world wraps: scrolling left past 0 lands near its far end
        boolean wrapped = false;
        keys.keyPressed(GamePhone.LEFT);
        for (int f = 0; f < 200 && !wrapped; f++) {
            int before = GameCanvas.scrollX;
            GamePhone.frame();
            wrapped = GameCanvas.scrollX > before + GameCanvas.mapWidth / 2;
        }
        keys.keyReleased(GamePhone.LEFT);
        assertTrue(wrapped);
        GamePhone.frame();
        GamePhone.frame();

        // the arrow at the edge points to an animal out of view (no arrow in area 2)
        BattleUnit t = null;
        for (int i = 0; i < 40 && (t == null || t.onScreen); i++) {
            freshArea();
            hold(GamePhone.LEFT, 4);
            t = GameCanvas.targetSprite;
        }
        boolean left = t.posX < 0;
        GamePhone.frame();
        assertTrue(GameCanvas.loadedLevelBlock == 2 || (left ? GameCanvas.targetArrow.animId == 2 && GameCanvas.targetArrow.posX == 2
                : GameCanvas.targetArrow.animId == 3 && GameCanvas.targetArrow.posX == 126));

        // # sends the dog out
        assertEquals(0, GameCanvas.companionUnit.state);
        GamePhone.key(GamePhone.POUND, () -> GameCanvas.companionUnit.state != 0);

        // shots bring an animal down; the meter shows the health of the one aimed at
        boolean meter = false;
        end = System.currentTimeMillis() + 120000;
        while (GameCanvas.killCounts[0] + GameCanvas.killCounts[2] == 0 && System.currentTimeMillis() < end) {
            freshArea();
            t = GameCanvas.targetSprite;
            if (t != null && t.onScreen && aim(t)) {
                GamePhone.frame();
                int rgb = GamePhone.screen().getRGB(t.posX - 10, t.posY + 31) & 0xffffff;
                meter |= GameCanvas.targetInSight && t.stats[13] == 100 && rgb == 0x00ff00;
                int shots = GameCanvas.fireCount;
                GamePhone.await(() -> GameCanvas.frameTick > GameCanvas.lastShotTick + 4, 2000); // the rifle's pause
                GamePhone.press(GamePhone.FIRE);
                GamePhone.await(() -> GameCanvas.fireCount > shots, 2000);
                GamePhone.await(() -> GameCanvas.ammoCounts[0] > 0 && !GameCanvas.reloadInProgress, 5000);
            } else {
                hold(t != null && t.posX > 64 ? GamePhone.RIGHT : GamePhone.LEFT, 4);
            }
        }
        assertTrue(meter);
        assertTrue(GameCanvas.killCounts[0] + GameCanvas.killCounts[2] > 0);

        // a shot at the sky leaves on release; a miss counts
        hold('2', 8);
        int loaded = GameCanvas.ammoCounts[0], fired = GameCanvas.fireCount, misses = GameCanvas.missedShots;
        keys.keyPressed(GamePhone.FIRE);
        GamePhone.frame();
        GamePhone.frame();
        assertEquals(loaded, GameCanvas.ammoCounts[0]);
        keys.keyReleased(GamePhone.FIRE);
        GamePhone.await(() -> GameCanvas.ammoCounts[0] == loaded - 1, 2000);
        assertEquals(fired + 1, GameCanvas.fireCount);
        assertEquals(misses + 1, GameCanvas.missedShots);
        // holding fire reloads
        hold(GamePhone.FIRE, 8);
        assertTrue(GameCanvas.reloadInProgress);
        GamePhone.await(() -> GameCanvas.ammoCounts[0] == 4 && !GameCanvas.reloadInProgress, 5000);
        // emptying the magazine reloads by itself
        while (GameCanvas.ammoCounts[0] > 0) {
            GamePhone.press(GamePhone.FIRE);
            GamePhone.frame();
            GamePhone.frame();
            GamePhone.frame();
            GamePhone.frame();
            GamePhone.frame();
        }
        assertTrue(GameCanvas.reloadInProgress);
        GamePhone.await(() -> GameCanvas.ammoCounts[0] == 4, 5000);

        // * takes the scoped rifle; 0 restarts its steadiness cycle
        GamePhone.key(GamePhone.STAR, () -> GameCanvas.currentWeapon == 3);
        GamePhone.await(() -> GameCanvas.scopeActive && GameCanvas.steadyTimer == 48, 10000);
        GamePhone.key('0', () -> GameCanvas.steadyTimer < 48);
        GamePhone.await(() -> GameCanvas.steadyTimer == 48, 10000);
    }

    // Steers the crosshair onto the unit's open zone (a kill) or its middle: a key held n frames
    // moves 3 + 6 + ... pixels; at the edges the view scrolls at half speed instead
    private static boolean aim(BattleUnit t) throws Exception {
        for (int i = 0; i < 20 && t.alive && t.onScreen; i++) {
            boolean zone = t.zoneCount > 0 && t.zones[0][4] == 0 && Math.abs(t.zones[0][0] - t.centerX) < 20;
            int tol = zone ? 1 : 2;
            int dx = (zone ? (t.zones[0][0] + t.zones[0][2]) / 2 : t.centerX) - GameCanvas.crosshairX;
            int dy = (zone ? (t.zones[0][1] + t.zones[0][3]) / 2 : t.centerY) - GameCanvas.crosshairY;
            if (Math.abs(dx) <= tol && Math.abs(dy) <= tol) {
                // in a zone the sway (1 pixel) must not carry the shot out of it
                int x = GameCanvas.player.posX, y = GameCanvas.player.posY;
                if (!zone || x > t.zones[0][0] && x < t.zones[0][2] - 1 && y > t.zones[0][1] && y < t.zones[0][3] - 1) {
                    return true;
                }
                GamePhone.frame();
                continue;
            }
            int kx = dx > tol ? GamePhone.RIGHT : dx < -tol ? GamePhone.LEFT : 0;
            int ky = dy > tol ? GamePhone.DOWN : dy < -tol ? GamePhone.UP : 0;
            boolean edge = dx > 0 ? GameCanvas.crosshairX > 74 : GameCanvas.crosshairX < 54;
            int nx = kx == 0 ? 0 : frames(Math.abs(dx) * (edge ? 2 : 1), 26);
            int ny = ky == 0 ? 0 : frames(Math.abs(dy), 10);
            if (kx != 0) keys.keyPressed(kx);
            if (ky != 0) keys.keyPressed(ky);
            for (int f = 1; f <= Math.max(nx, ny); f++) {
                GamePhone.frame();
                if (f == nx) keys.keyReleased(kx);
                if (f == ny) keys.keyReleased(ky);
            }
            GamePhone.frame();
        }
        return false;
    }

    // With no animal left in the area (down, fled or driven off by the dog), back to the map and
    // into another area, as a player would
    private static void freshArea() {
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            if (u.kind == 2 && u.alive && u.state != 8) {
                return;
            }
        }
        GamePhone.key(GamePhone.LEFT_SOFT, () -> GameCanvas.gameState == 9);
        GamePhone.enterArea();
    }

    private static int frames(int d, int cap) {
        int n = 2, sum = 3, v = 3;
        while (sum + Math.min(v + 3, cap) <= d) {
            v = Math.min(v + 3, cap);
            sum += v;
            n++;
        }
        return n;
    }

    private static void hold(int code, int n) {
        keys.keyPressed(code);
        for (int f = 0; f < n; f++) {
            GamePhone.frame();
        }
        keys.keyReleased(code);
        GamePhone.frame();
        GamePhone.frame();
    }
}
