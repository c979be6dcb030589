import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Plays the tutorial (mode 0) through its sub-states 0 to 15 and their messages, by keys. */
public class TutorialTest {

    private static int seen;

    @Test
    public void playsTheTutorialToTheEnd() throws Exception {
        GamePhone.start();
        await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000);
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 5);
        key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24); // play, the first time: tutorial?
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 8 && GameCanvas.messageId == 47);
        await(() -> GameCanvas.messageState == 1, 3000);
        Thread.sleep(500);
        assertEquals("a message waits for a key", 47, GameCanvas.messageId);
        messages();
        // 0: the animal is far to the right; scrolling there brings message 50
        hold(GamePhone.RIGHT, () -> GameCanvas.gameState == 8);
        messages();
        // 1: a miss sends the dog, which finds a scent (51, then 2); a hit brings 52, 53 and 3
        key(GamePhone.FIRE, () -> GameCanvas.gameState == 8);
        shootUntil(() -> GameCanvas.subState == 3);
        talk(); // 4: * takes the shotgun
        key(GamePhone.STAR, () -> GameCanvas.gameState == 8);
        messages(); // 5: the bird field loads
        talk(); // 6: shoot a bird; 7: the left soft key opens the map
        shootUntil(() -> GameCanvas.messageId == 62 && GameCanvas.gameState == 7);
        key(GamePhone.LEFT_SOFT, () -> GameCanvas.gameState == 8);
        messages(); // 8: on the map an animal comes near; FIRE enters its area
        assertEquals(9, GameCanvas.gameState);
        mapTo(() -> GameCanvas.gameState == 8);
        messages();
        mapTo(() -> GameCanvas.gameState == 8 && GameCanvas.messageId == 67);
        messages(); // 9, 10: the animal walks in and stops
        await(() -> GameCanvas.subState == 10 && GameCanvas.missionTarget.state == 14, 20000);
        aim(GameCanvas.missionTarget, 1500);
        talk(); // 11: it takes alarm; shoot it at once
        shootUntil(() -> GameCanvas.subState == 12);
        key(GamePhone.POUND, () -> GameCanvas.gameState == 8); // 12: a call brings one
        messages(); // 13
        shootUntil(() -> GameCanvas.subState == 14);
        talk(); // 14: fishing; 15: land a fish
        fish();
        // 84, then the closing message (167); the tutorial ends in the stage list
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != 2 && System.currentTimeMillis() < end) {
            messages();
            if (GameCanvas.messageText != null && GameCanvas.messageState == 1) {
                GamePhone.press(56);
            }
            Thread.sleep(200);
        }
        await(() -> GameCanvas.gameState == 2 && (GameCanvas.openMenuId == 3 || GameCanvas.openMenuId == 22), 20000);
        assertEquals(0xffff, seen);
    }

    // Fishing: brings the fish nearest the line (x 28) under it, casts into its lane as the
    // power bar reaches it (40 the far lane, 16 the middle, -8 the near one) and waits for the
    // bite (an empty line reeled in costs one of the two baits); then reels in with fire, letting
    // go when the line is tense, and follows the pull left or right
    private static void fish() throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + 180000;
        while (GameCanvas.killCounts[4] == 0 && System.currentTimeMillis() < end) {
            record();
            if (GameCanvas.gameState == 8) {
                messages();
            } else if (GameCanvas.fishingStep == 1) {
                hold(GamePhone.LEFT, () -> GameCanvas.fishSighted, 40); // no fish in view: look for one
            } else if (GameCanvas.fishingStep == 2) {
                BattleUnit near = null;
                for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                    if (u.kind == 11 && u.alive && (near == null || Math.abs(u.posX - 28) < Math.abs(near.posX - 28))) {
                        near = u;
                    }
                }
                BattleUnit fish = near;
                if (Math.abs(fish.posX - 28) > 8) {
                    // scroll the view until the fish is under the line (left moves the view left)
                    hold(fish.posX > 28 ? GamePhone.RIGHT : GamePhone.LEFT, () -> Math.abs(fish.posX - 28) <= 8, 40);
                    continue;
                }
                int power = 40 - 24 * ((near.posY - 50) / 12);
                keys.keyPressed(GamePhone.FIRE);
                GamePhone.waitFor(() -> GameCanvas.lineOutYards == power && (GameCanvas.castPowerStep > 0 || power < 0), 5000);
                keys.keyReleased(GamePhone.FIRE);
                if (GamePhone.waitFor(() -> GameCanvas.fishingStep == 4 && GameCanvas.awaitingBite, 2000)
                        && !GamePhone.waitFor(() -> GameCanvas.biteTaken, 20000)) {
                    hold(GamePhone.FIRE, () -> GameCanvas.fishingStep != 4 || GameCanvas.gameState == 8);
                }
            } else if (GameCanvas.biteTaken && GameCanvas.fishHooked) {
                press(keys, GamePhone.FIRE, 16384, !(GameCanvas.fishUnderLine && GameCanvas.lineTension > 30));
                press(keys, GamePhone.LEFT, 4096, GameCanvas.fishLeftOfLine);
                press(keys, GamePhone.RIGHT, 8192, GameCanvas.fishRightOfLine);
            } else {
                press(keys, GamePhone.FIRE, 16384, false);
                press(keys, GamePhone.LEFT, 4096, false);
                press(keys, GamePhone.RIGHT, 8192, false);
            }
            Thread.sleep(10);
        }
        press(keys, GamePhone.FIRE, 16384, false);
        press(keys, GamePhone.LEFT, 4096, false);
        press(keys, GamePhone.RIGHT, 8192, false);
    }

    // Holds or lets go of a key; a held key the game has dropped is pressed again
    private static void press(DisplayAccess keys, int code, int bit, boolean down) {
        if (down && (GameCanvas.heldKeys & bit) == 0) {
            keys.keyPressed(code);
        } else if (!down && (GameCanvas.heldKeys & bit) != 0) {
            keys.keyReleased(code);
        }
    }

    // Aims at the animal or bird in play and fires, closing messages, until done holds
    private static void shootUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            BattleUnit t = GameCanvas.missionTarget;
            if (t == null || !t.alive || t.state == 8) {
                t = GameCanvas.targetSprite;
            }
            if (GameCanvas.gameState == 8) {
                messages();
            } else if (GameCanvas.subState == 13 && BattleUnit.activeCount == 0) {
                GamePhone.press(GamePhone.POUND); // the called one got away: call another
                Thread.sleep(400);
            } else if (t != null && aim(t, 3000)) {
                GamePhone.press(GamePhone.FIRE);
                Thread.sleep(400);
            }
            record();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    // Steers the crosshair onto the unit's open zone (a kill) or its middle: a key held n frames
    // moves 3 + 6 + ... pixels
    private static boolean aim(BattleUnit t, long ms) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && t.alive && GameCanvas.gameState == 7) {
            boolean zone = t.zoneCount > 0 && t.zones[0][4] == 0 && Math.abs(t.zones[0][0] - t.centerX) < 20;
            int tol = zone ? 1 : 2 + GameCanvas.weaponHitRange[GameCanvas.currentWeapon];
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
            // at the edges the view scrolls at half speed instead
            int px = GameCanvas.crosshairX;
            boolean edge = dx > 0 ? px > 74 : px < 54;
            int nx = kx == 0 ? 0 : frames(Math.abs(dx) * (edge ? 2 : 1), 26), ny = ky == 0 ? 0 : frames(Math.abs(dy), 10);
            if (kx != 0) keys.keyPressed(kx);
            if (ky != 0) keys.keyPressed(ky);
            for (int f = 1; f <= Math.max(nx, ny); f++) {
                GamePhone.frame();
                if (f == nx && kx != 0) keys.keyReleased(kx);
                if (f == ny && ky != 0) keys.keyReleased(ky);
            }
            GamePhone.frame();
            record();
        }
        return false;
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

    // Map: moves the cursor to the nearest animal, then FIRE, until done holds
    private static void mapTo(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (GameCanvas.unitInReach) {
                GamePhone.press(GamePhone.FIRE);
                GamePhone.waitFor(done, 500);
                continue;
            }
            BattleUnit c = GameCanvas.cursor, best = null;
            for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
                if (u.kind == 2 && u.alive && (best == null || GameCanvas.distanceCells(u.posX, u.posY, c.posX, c.posY)
                        < GameCanvas.distanceCells(best.posX, best.posY, c.posX, c.posY))) {
                    best = u;
                }
            }
            int dx = (best.posX - c.posX) >> 4, dy = (best.posY - c.posY) >> 4;
            boolean h = Math.abs(dx) > Math.abs(dy);
            int k = h ? (dx > 0 ? GamePhone.RIGHT : GamePhone.LEFT) : (dy > 0 ? GamePhone.DOWN : GamePhone.UP);
            int n = Math.max(1, Math.min(8, Math.abs(h ? dx : dy) / 2));
            hold(k, () -> GameCanvas.unitInReach || GameCanvas.gameState != 9, n);
            record();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void talk() throws Exception {
        await(() -> GameCanvas.gameState == 8, 20000);
        messages();
    }

    // Closes the messages of scene 8 one by one until it is left
    private static void messages() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState == 8 && System.currentTimeMillis() < end) {
            record();
            if (GameCanvas.messageState == 1) {
                int id = GameCanvas.messageId;
                GamePhone.press(56);
                GamePhone.waitFor(() -> GameCanvas.messageId != id || GameCanvas.gameState != 8, 3000);
            }
            Thread.sleep(10);
        }
        record();
    }

    private static void record() {
        if (GameCanvas.currentMode == 0 && GameCanvas.subState >= 0 && GameCanvas.subState < 16) {
            seen |= 1 << GameCanvas.subState;
        }
    }

    private static void hold(int code, BooleanSupplier until) throws Exception {
        hold(code, until, 400);
    }

    // Holds a key until the condition holds or n frames have passed
    private static void hold(int code, BooleanSupplier until, int n) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(code);
        for (int f = 0; f < n && !until.getAsBoolean(); f++) {
            GamePhone.frame();
            record();
        }
        keys.keyReleased(code);
        GamePhone.frame();
        GamePhone.frame();
    }

    private static void key(int code, BooleanSupplier then) {
        await(() -> GameCanvas.keyLockTicks <= 0, 5000);
        GamePhone.press(code);
        await(then, 10000);
        record();
    }

    private static void await(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            record();
            GamePhone.waitFor(cond, 10);
        }
        assertTrue(cond.getAsBoolean());
    }
}
