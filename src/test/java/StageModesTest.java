import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the career stage modes: each stage is won (its end message, then the results) and
 * lost (its end message, then the retry menu) on input the test chooses. Wins are played; the
 * cheat *3333 wins only where play would take minutes.
 */
public class StageModesTest {

    @BeforeClass
    public static void toMainMenu() {
        GamePhone.toMainMenu();
        // *1397 opens every stage
        GamePhone.type(GamePhone.STAR, 49, 51, 57, 55);
        assertEquals(12, GameCanvas.unlockedStages);
    }

    @Test
    public void mode1OneKillWinsTimeLoses() {
        startStage(0, 1);
        play(4, 4, () -> ended(86), 90000);
        assertEquals(1, GameCanvas.killCounts[0]);
        // the kill earns 25 points and a tenth of an experience point for each of its tier value
        int tier = BattleUnit.lastFallen.stats[12], total = GameCanvas.totalScore, exp = GameCanvas.experience;
        assertEquals(tier * 25, GameCanvas.score);
        assertEquals(tier / 10, GameCanvas.pendingExperience);
        win(86);
        // the results tally them into the career
        assertEquals(total + tier * 25, GameCanvas.totalScore);
        assertEquals(exp + tier / 10, GameCanvas.experience);
        startStage(0, 1);
        timeOut();
        lose(87);
    }

    @Test
    public void mode2TwelveBirdsWinTimeLoses() {
        startStage(4, 2);
        // about a minute of play
        play(0, 8, () -> ended(167), 90000);
        assertTrue(GameCanvas.killCounts[1] >= 12);
        win(167);
        startStage(4, 2);
        timeOut();
        lose(168);
    }

    @Test
    public void mode3TrophyWinsTimeLoses() {
        startStage(2, 3);
        play(4, 4, () -> ended(167), 90000);
        assertEquals(24, GameCanvas.subState);
        win(167);
        startStage(2, 3);
        timeOut();
        lose(168);
    }

    @Test
    public void mode5DriveStopsScrollingBeforeItsEnd() {
        startStage(3, 5);
        play(0, 0, () -> GameCanvas.gameState == 7, 10000);
        int x = GameCanvas.scrollX;
        GamePhone.await(() -> GameCanvas.scrollX != x, 2000);
        // eight animals, each hit twice as the view drives on, take minutes: cheat
        cheatWin();
        win(167);
        startStage(3, 5);
        play(0, 0, () -> GameCanvas.gameState == 7, 10000);
        timeOut();
        // the view slows to a stop (48 down by 2 a tick) before the end is queued
        GamePhone.await(() -> GameCanvas.scrollVelocity < 48 && GameCanvas.currentMode == 5, 3000);
        assertEquals(-1, GameCanvas.modeEndTimer);
        GamePhone.await(() -> ended(171), 6000);
        assertEquals(0, GameCanvas.scrollVelocity);
        lose(171);
    }

    @Test
    public void mode6WinsAndOutOfAmmoLoses() {
        startStage(6, 6);
        play(4, 0, () -> GameCanvas.gameState == 7, 30000);
        // five animals over the map take well over a minute (mode 1 plays the same kill count)
        cheatWin();
        win(167);
        startStage(6, 6);
        play(4, 0, () -> GameCanvas.gameState == 7, 30000);
        // every round fired into the sky: mode 6's own end, not the shared one
        shootAll(4);
        lose(92);
    }

    @Test
    public void mode8RightSpotThenBeastWinsNoAmmoLoses() {
        startStage(7, 8);
        play(256 | 64, 64, () -> ended(167), 150000);
        // the beast is down in state 4, the state the mode waits for
        assertEquals(4, GameCanvas.missionTarget.state);
        win(167);
        startStage(7, 8);
        play(256, 0, () -> GameCanvas.gameState == 7, 30000);
        // the shared rule: no rounds left in any weapon
        shootAll(256);
        lose(170);
    }

    @Test
    public void mode9ThreeBigAnimalsWinTimeLoses() {
        startStage(10, 9);
        play(64, 64, () -> ended(139), 90000);
        assertEquals(3, GameCanvas.killCounts[2]);
        win(139);
        startStage(10, 9);
        timeOut();
        lose(140);
    }

    @Test
    public void mode12CampWinsTimeLoses() {
        startStage(11, 12);
        // at the camp, after its messages, the attackers come; one is sent only when no wave unit
        // is about, so one that came along into the camp is shot first
        play(256, 64, () -> GameCanvas.subState >= 53 && GameCanvas.gameState == 7 && GameCanvas.messageState == 0, 90000);
        assertTrue(GameCanvas.hasBase);
        // four waves of attackers walking in to the camp take minutes: cheat
        cheatWin();
        win(167);
        startStage(11, 12);
        timeOut();
        lose(151);
    }

    /** Opens the stage list and starts stage idx, which plays mode. */
    private static void startStage(int idx, int mode) {
        if (GameCanvas.gameState != 2) {
            // left in play by a failed test: pause menu, quit to the menu, yes
            if (GameCanvas.gameState != 10) {
                GamePhone.tap(GamePhone.RIGHT_SOFT);
            }
            GamePhone.choose(GameCanvas.openMenuId == 20 ? 21 : 12);
            if (GameCanvas.openMenuId == 18) {
                GamePhone.choose(20);
            }
            GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 10000);
        }
        if (GameCanvas.openMenuId == 1) {
            GamePhone.choose(3);
        }
        if (GameCanvas.openMenuId == 24) {
            GamePhone.choose(21);
        }
        assertEquals(3, GameCanvas.openMenuId);
        GamePhone.choose(226 + 2 * idx);
        GamePhone.await(() -> GameCanvas.gameState == 8 && GameCanvas.currentMode == mode, 15000);
    }

    /** The stage's end was queued with this text (or has shown it). */
    private static boolean ended(int text) {
        return GameCanvas.endMessageId == text && (GameCanvas.modeEndTimer >= 0 || GameCanvas.currentMode == -1);
    }

    /** Stands for minutes of waiting: the clock is set 1 s before the stage's time limit. */
    private static void timeOut() {
        play(0, 0, () -> GameCanvas.gameState != 8 && GameCanvas.messageState == 0 && GameCanvas.currentTime > 0, 10000);
        GameCanvas.currentTime = GameCanvas.stageTable[GameCanvas.levelIndex][1] - 8;
    }

    private static void cheatWin() {
        GamePhone.type(48, GamePhone.STAR, 51, 51, 51, 51);
        assertEquals(1000, GameCanvas.score);
    }

    /** Fires every round at the sky until the stage ends, going back in from the map if sent there. */
    private static void shootAll(int mapKinds) {
        long end = System.currentTimeMillis() + 40000;
        while (GameCanvas.modeEndTimer < 0 && GameCanvas.currentMode != -1) {
            assertTrue("not done in time", System.currentTimeMillis() < end);
            if (GameCanvas.gameState != 7 || GameCanvas.messageState == 1) {
                play(mapKinds, 0, () -> GameCanvas.gameState == 7 && GameCanvas.messageState == 0, 30000);
            } else if (GameCanvas.player.posY > 20) {
                GamePhone.press(GamePhone.UP);
                GamePhone.frame();
            } else {
                GamePhone.tap(GamePhone.FIRE);
            }
        }
    }

    /** The win message shows, then the results, which lead back to the stage list. */
    private static void win(int text) {
        int stage = GameCanvas.levelIndex;
        showsThenCloses(text);
        GamePhone.await(() -> GameCanvas.gameState == 12, 10000);
        for (int i = 0; i < 10 && GameCanvas.gameState == 12; i++) {
            GamePhone.tap(GamePhone.FIRE);
        }
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 3, 5000);
        assertTrue((GameCanvas.clearedStages & 1 << stage) != 0);
    }

    /** The loss message shows, then the retry menu, whose "no" leads to the main menu. */
    private static void lose(int text) {
        showsThenCloses(text);
        GamePhone.await(() -> GameCanvas.gameState == 10 && GameCanvas.openMenuId == 20, 5000);
        GamePhone.choose(21);
        GamePhone.await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 10000);
    }

    private static void showsThenCloses(int text) {
        GamePhone.await(() -> GameCanvas.messageState == 1 && GameCanvas.currentMode == -1, 10000);
        assertEquals(GameCanvas.getString(text), GameCanvas.messageText);
        // a key only while a page waits for it, or one too many lands on the menu that follows
        GamePhone.closeMessages(() -> GameCanvas.messageText == null);
    }

    /**
     * Plays as a hunter until done: closes messages; on the map steers the cursor to the nearest
     * unit of mapKinds (bit per kind) and enters; in the aim view aims at the nearest unit of
     * aimKinds, leading it, and fires, or goes back to the map when none is in view. In mode 8
     * it first shoots at the marked spot it entered.
     */
    private static void play(int mapKinds, int aimKinds, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // each unit's x and the frame it was seen at, renewed every six frames
        Map<BattleUnit, int[]> lastX = new HashMap<BattleUnit, int[]>();
        int idle = 0;
        while (!done.getAsBoolean()) {
            assertTrue("not done in time: scene " + GameCanvas.gameState + ", mode " + GameCanvas.currentMode
                    + ", sub-state " + GameCanvas.subState + ", message " + GameCanvas.messageId
                    + ", kills " + java.util.Arrays.toString(GameCanvas.killCounts) + ", time " + GameCanvas.currentTime,
                    System.currentTimeMillis() < end);
            if (GameCanvas.gameState == 8 || GameCanvas.messageState == 1) {
                GamePhone.tap(GamePhone.FIRE);
            } else if (GameCanvas.gameState == 9) {
                BattleUnit c = GameCanvas.cursor;
                BattleUnit u = nearest(mapKinds, c.posX, c.posY, true);
                // FIRE enters the first box in reach (list order), which may be another one near
                // by: then the cursor goes round to the far side of the one wanted
                BattleUnit box = GameCanvas.unitListHead;
                while (box != null && (box.kind != 8 || GameCanvas.distanceCells(box.posX, box.posY, c.posX, c.posY) >= 56 * 56)) {
                    box = box.next;
                }
                boolean inReach = u != null && GameCanvas.distanceCells(u.posX, u.posY, c.posX, c.posY) < 56 * 56;
                if (inReach && u.kind == 8 && box != u) {
                    move((2 * u.posX - box.posX - c.posX) >> 4, (2 * u.posY - box.posY - c.posY) >> 4, 0, 0);
                } else if (inReach && (GameCanvas.unitInReach || GameCanvas.isAlert)) {
                    GamePhone.tap(GamePhone.FIRE);
                } else if (u != null) {
                    move((u.posX - c.posX) >> 4, (u.posY - c.posY) >> 4, 1, 1);
                }
                GamePhone.frame();
            } else if (GameCanvas.gameState == 7 && aimKinds != 0 && GameCanvas.delayTicks > 0) {
                // a message is on its way: the mode rules wait for it, and so does the hunter
                GamePhone.frame();
            } else if (GameCanvas.gameState == 7 && aimKinds != 0) {
                BattleUnit p = GameCanvas.player;
                BattleUnit base = GameCanvas.baseSprite;
                BattleUnit u = nearest(GameCanvas.currentMode == 8 && base != null && (base.flags & 0x400) == 0
                        ? 256 : aimKinds, p.posX, 0, false);
                if (u == null) {
                    // a spot of mode 8 searched in vain holds nothing more: back to the map at once
                    boolean searched = GameCanvas.subState == 50 && base != null && (base.flags & 0x400) != 0;
                    if ((++idle > 40 || searched) && GameCanvas.mapEnabled) {
                        GamePhone.tap(GamePhone.LEFT_SOFT);
                        idle = 0;
                    }
                    GamePhone.frame();
                    continue;
                }
                idle = 0;
                // speed in eighths of a pixel a frame, as frames go by between two looks
                int[] x0 = lastX.get(u);
                int frames = x0 == null ? 0 : GameCanvas.frameTick - x0[1];
                int v = frames <= 0 || Math.abs(u.centerX - x0[0]) > 8 * frames ? 0 : 8 * (u.centerX - x0[0]) / frames;
                if (x0 == null || frames >= 6) {
                    lastX.put(u, new int[] {u.centerX, GameCanvas.frameTick});
                }
                short[] b = u.getBounds().clone();
                // a shot lands three frames after the key: aim where the target will be
                int x = p.posX - 3 * v / 8;
                int mx = Math.min(4, (b[2] - b[0]) / 4);
                int my = Math.min(4, (b[3] - b[1]) / 4);
                int tol = GameCanvas.weaponHitRange[GameCanvas.currentWeapon];
                // the rifle's narrow shot waits until the crosshair is well inside the target
                if ((tol > 2 || x >= b[0] + mx && x <= b[2] - mx && p.posY >= b[1] + my && p.posY <= b[3] - my)
                        && u.isHitAt(x, p.posY, tol)) {
                    GamePhone.tap(GamePhone.FIRE);
                    lastX.clear();
                } else {
                    int dx = (b[0] + b[2]) / 2 + 6 * v / 8 - p.posX;
                    int dy = (b[1] + b[3]) / 2 - p.posY;
                    // a key moves the crosshair from its second frame on: far off it is held
                    // (it speeds up), near it is held two frames (3 pixels) and let go
                    boolean far = Math.abs(dx) > 24 || Math.abs(dy) > 24;
                    for (int i = far ? 1 : 2; i > 0; i--) {
                        move(dx, dy, Math.max(mx, 2), Math.max(my, 2));
                        GamePhone.frame();
                    }
                    if (!far) {
                        GamePhone.frame();
                    }
                }
            } else {
                GamePhone.frame();
            }
        }
    }

    /** The live unit of kinds nearest (x, y): map positions on the map, else the aim view's x. */
    private static BattleUnit nearest(int kinds, int x, int y, boolean map) {
        // in mode 3 the first animal hit is the trophy: it alone is followed until it is down
        BattleUnit trophy = GameCanvas.boss;
        if (GameCanvas.currentMode == 3 && trophy != null && trophy.state != 8) {
            return map || trophy.onScreen && trophy.alive && trophy.isActive() ? trophy : null;
        }
        BattleUnit best = null;
        long bestD = Long.MAX_VALUE;
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            if ((kinds >> u.kind & 1) == 0) {
                continue;
            }
            long d;
            if (map) {
                // spots searched already are skipped, and so is the box of mode 8's area, loaded
                // with the stage, which leads to no area; the camp of mode 12 stays a goal
                if (u.kind == 8 && ((u.flags & 0x400) != 0 && GameCanvas.currentMode != 12 || u.stats[27] == 0)) {
                    continue;
                }
                d = GameCanvas.distanceCells(u.posX, u.posY, x, y);
            } else {
                if (!u.onScreen || !u.alive || (u.kind == 8 ? u.renderer == null : !u.isActive())) {
                    continue;
                }
                d = Math.abs(u.centerX - x);
            }
            if (d < bestD) {
                bestD = d;
                best = u;
            }
        }
        return best;
    }

    private static void move(int dx, int dy, int mx, int my) {
        if (Math.abs(dx) > mx) {
            GamePhone.press(dx < 0 ? GamePhone.LEFT : GamePhone.RIGHT);
        }
        if (Math.abs(dy) > my) {
            GamePhone.press(dy < 0 ? GamePhone.UP : GamePhone.DOWN);
        }
    }

}
