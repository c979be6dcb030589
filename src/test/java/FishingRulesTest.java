import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The fishing rules (mode 4) that play does not pin down, run directly (no MIDlet) on set-up
 * state: the tension steps of updateSwing and the line snapping in updateFishingRound, and a catch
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
        GameCanvas.currentMode = 4;
        GameCanvas.currentWeapon = 2;
        GameCanvas.weaponAmmo[2] = 5;
        GameCanvas.killCounts[4] = 0;
        GameCanvas.goalCount = 2;
        GameCanvas.heldKeys = 0;
        GameCanvas.inputFlags = 0;
        GameCanvas.resetFishingState();
    }

    /** Hooked: following the pull eases the tension by 3, reeling a fish in front raises it by 4;
     * with the fish off the line end it climbs 2 a step and past 48 the line snaps, costing a bait. */
    @Test
    public void tension() throws Exception {
        GameCanvas.fishingStep = 4;
        GameCanvas.biteTaken = true;
        GameCanvas.lineTension = 20;
        GameCanvas.fishLeftOfLine = true;
        GameCanvas.inputFlags = 1;
        run("updateSwing");
        assertEquals(-3, GameCanvas.lineSpanX);
        assertEquals(17, GameCanvas.lineTension);
        GameCanvas.fishLeftOfLine = false;
        GameCanvas.fishRightOfLine = true;
        GameCanvas.inputFlags = 2;
        run("updateSwing");
        assertEquals(3, GameCanvas.lineSpanX);
        assertEquals(14, GameCanvas.lineTension);
        GameCanvas.fishRightOfLine = false;
        GameCanvas.fishUnderLine = true;
        GameCanvas.inputFlags = 0;
        GameCanvas.heldKeys = FIRE;
        run("updateSwing");
        assertEquals(0, GameCanvas.lineSpanX);
        assertEquals(18, GameCanvas.lineTension);

        // 30 yards of line out, the fish hooked, no fish at the line end
        GameCanvas.fishHooked = true;
        GameCanvas.lineOutYards = 30;
        GameCanvas.lineMarkerPos = GameCanvas.biteMarkerPos = 10;
        GameCanvas.player = new BattleUnit(0, -1, 64, 95);
        run("updateFishingRound");
        assertEquals(20, GameCanvas.lineTension);
        for (int i = 0; i < 40 && GameCanvas.fishHooked; i++) {
            run("updateFishingRound");
        }
        assertEquals("snapped", 117, GameCanvas.messageId);
        assertEquals(4, GameCanvas.weaponAmmo[2]);
        assertEquals(0, GameCanvas.fishingStep);
        assertEquals(0, GameCanvas.killCounts[4]);
    }

    /** A hooked fish with all line in is caught and costs a bait; short of the goal (stage 2's is
     * one) the next cast waits for a press. */
    @Test
    public void catchShortOfTheGoal() throws Exception {
        GameCanvas.fishingStep = 4;
        GameCanvas.fishHooked = true;
        GameCanvas.lineOutYards = -1;
        run("updateFishingRound");
        assertEquals(1, GameCanvas.killCounts[4]);
        assertEquals(4, GameCanvas.weaponAmmo[2]);
        assertEquals("next cast", 7, GameCanvas.fishingStep);
    }

    /** The countdown meeting its end gives a bite only on a hooked fish; a unit at the line end
     * that is no fish (an animal in the lake view) leaves the line waiting. */
    @Test
    public void biteOnlyOnAHookedFish() throws Exception {
        GameCanvas.fishingStep = 4;
        GameCanvas.awaitingBite = true;
        GameCanvas.fishHooked = false;
        GameCanvas.lineMarkerPos = GameCanvas.biteMarkerPos = 33;
        GameCanvas.activeEntity = GameCanvas.player = new BattleUnit(0, -1, 64, 95);
        run("updateSwing");
        assertFalse(GameCanvas.biteTaken);
        GameCanvas.fishHooked = true;
        run("updateSwing");
        assertTrue(GameCanvas.biteTaken);
    }
}
