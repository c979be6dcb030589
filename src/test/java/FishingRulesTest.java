import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The fishing rules (mode 4), run directly (no MIDlet) on set-up state: updateSwing (sweep and
 * pull), the cast steps of updateStateMachine (reel, snap, catch) and updateState (no bait).
 */
public class FishingRulesTest {

    private static final int FIRE = 0x4000;

    private static void run(String method) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    @Before
    public void fishing() {
        GameCanvas.difficulty = 4;
        GameCanvas.currentWeapon = 2;
        GameCanvas.activeMask = 4;
        GameCanvas.weaponAmmo[2] = 5;
        GameCanvas.ammoCounts[2] = 0;
        GameCanvas.itemCounts[4] = 0;
        GameCanvas.bulletX = 2;
        GameCanvas.errorMessage = null;
        GameCanvas.fadeTimer = -1;
        GameCanvas.hasSaved = false;
        GameCanvas.heldKeys = 0;
        GameCanvas.inputFlags = 0;
        GameCanvas.bossHp = 0;
        GameCanvas.bossSpeed = 8;
        GameCanvas.unlockMax = 4;
        GameCanvas.resetBattle();
    }

    /** The power bar climbs by 8 to 48, falls to -8 and climbs again; the cast distance follows. */
    @Test
    public void powerSweep() throws Exception {
        GameCanvas.bossHp = 2;
        int[] bar = { 8, 16, 24, 32, 40, 48, 40, 32, 24, 16, 8, 0, -8, 0, 8 };
        for (int b : bar) {
            run("updateSwing");
            assertEquals(b, GameCanvas.bossMaxHp);
            assertEquals(24 - b / 2, GameCanvas.lineSpanY);
        }
    }

    /** Hooked: following the pull eases the tension by 3, reeling a fish in front raises it by 4;
     * reeling takes line in; with the fish off the line end the tension climbs 2 a step and past
     * 48 the line snaps, costing a bait. */
    @Test
    public void tension() throws Exception {
        GameCanvas.bossHp = 4;
        GameCanvas.fireHeld = true;
        GameCanvas.cooldown = 20;
        GameCanvas.alarmed = true;
        GameCanvas.inputFlags = 1;
        run("updateSwing");
        assertEquals(-3, GameCanvas.lineSpanX);
        assertEquals(17, GameCanvas.cooldown);
        GameCanvas.alarmed = false;
        GameCanvas.aiming = true;
        GameCanvas.inputFlags = 2;
        run("updateSwing");
        assertEquals(3, GameCanvas.lineSpanX);
        assertEquals(14, GameCanvas.cooldown);
        GameCanvas.aiming = false;
        GameCanvas.canPassMiddle = true;
        GameCanvas.inputFlags = 0;
        GameCanvas.heldKeys = FIRE;
        run("updateSwing");
        assertEquals(0, GameCanvas.lineSpanX);
        assertEquals(18, GameCanvas.cooldown);

        // reeling: 30 yards of line out, the fish hooked, no fish at the line end
        GameCanvas.levelDone = true;
        GameCanvas.bossMaxHp = 30;
        GameCanvas.bossState = GameCanvas.cursorPos = 10;
        run("updateStateMachine");
        assertEquals(29, GameCanvas.bossMaxHp);
        assertEquals(20, GameCanvas.cooldown);
        GameCanvas.player = new BattleUnit(0, -1, 64, 95);
        while (GameCanvas.levelDone) {
            run("updateStateMachine");
        }
        assertEquals("snapped", 117, GameCanvas.messageId);
        assertEquals(4, GameCanvas.weaponAmmo[2]);
        assertEquals(0, GameCanvas.bossHp);
        assertEquals(0, GameCanvas.itemCounts[4]);
    }

    /** A hooked fish with all line in is caught and costs a bait; the goal's catch ends the stage
     * won (167); no bait left short of the goal ends it lost (169). */
    @Test
    public void catchesAndBait() throws Exception {
        GameCanvas.bossHp = 4;
        GameCanvas.levelDone = true;
        GameCanvas.bossMaxHp = -1;
        run("updateStateMachine");
        assertEquals(1, GameCanvas.itemCounts[4]);
        assertEquals(4, GameCanvas.weaponAmmo[2]);
        assertEquals("next cast", 7, GameCanvas.bossHp);
        GameCanvas.bossHp = 4;
        GameCanvas.levelDone = true;
        GameCanvas.bossMaxHp = -1;
        run("updateStateMachine");
        assertEquals(2, GameCanvas.itemCounts[4]);
        assertEquals("goal", 5, GameCanvas.bossHp);
        run("updateStateMachine");
        assertEquals(167, GameCanvas.fadeAlpha);
        assertTrue(GameCanvas.hasSaved);

        fishing();
        GameCanvas.itemCounts[4] = 1;
        GameCanvas.weaponAmmo[2] = 0;
        run("updateState");
        assertEquals(169, GameCanvas.fadeAlpha);
        assertFalse(GameCanvas.hasSaved);
    }
}
