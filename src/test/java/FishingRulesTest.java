import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The fishing rules (mode 4) that play does not pin down, run directly (no MIDlet) on set-up
 * state: the tension steps of updateSwing and the line snapping in updateStateMachine, and a catch
 * short of the goal. FishingTest plays the sweep, the bite, the reeling, the goal and no bait.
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
        GameCanvas.weaponAmmo[2] = 5;
        GameCanvas.itemCounts[4] = 0;
        GameCanvas.bulletX = 2;
        GameCanvas.heldKeys = 0;
        GameCanvas.inputFlags = 0;
        GameCanvas.resetBattle();
    }

    /** Hooked: following the pull eases the tension by 3, reeling a fish in front raises it by 4;
     * with the fish off the line end it climbs 2 a step and past 48 the line snaps, costing a bait. */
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

        // 30 yards of line out, the fish hooked, no fish at the line end
        GameCanvas.levelDone = true;
        GameCanvas.bossMaxHp = 30;
        GameCanvas.bossState = GameCanvas.cursorPos = 10;
        GameCanvas.player = new BattleUnit(0, -1, 64, 95);
        run("updateStateMachine");
        assertEquals(20, GameCanvas.cooldown);
        for (int i = 0; i < 40 && GameCanvas.levelDone; i++) {
            run("updateStateMachine");
        }
        assertEquals("snapped", 117, GameCanvas.messageId);
        assertEquals(4, GameCanvas.weaponAmmo[2]);
        assertEquals(0, GameCanvas.bossHp);
        assertEquals(0, GameCanvas.itemCounts[4]);
    }

    /** A hooked fish with all line in is caught and costs a bait; short of the goal (stage 2's is
     * one) the next cast waits for a press. */
    @Test
    public void catchShortOfTheGoal() throws Exception {
        GameCanvas.bossHp = 4;
        GameCanvas.levelDone = true;
        GameCanvas.bossMaxHp = -1;
        run("updateStateMachine");
        assertEquals(1, GameCanvas.itemCounts[4]);
        assertEquals(4, GameCanvas.weaponAmmo[2]);
        assertEquals("next cast", 7, GameCanvas.bossHp);
    }

    /** The countdown meeting its end gives a bite only on a hooked fish; a unit at the line end
     * that is no fish (an animal in the lake view) leaves the line waiting. */
    @Test
    public void biteOnlyOnAHookedFish() throws Exception {
        GameCanvas.bossHp = 4;
        GameCanvas.paused = true;
        GameCanvas.levelDone = false;
        GameCanvas.bossState = GameCanvas.cursorPos = 33;
        GameCanvas.activeEntity = GameCanvas.player = new BattleUnit(0, -1, 64, 95);
        run("updateSwing");
        assertFalse(GameCanvas.fireHeld);
        GameCanvas.levelDone = true;
        run("updateSwing");
        assertTrue(GameCanvas.fireHeld);
    }
}
