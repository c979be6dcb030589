import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that carry a stage on where play could stick: a trophy that falls while the message
 * about its hit is on its way, a tutorial animal that flees after a body hit, a tutorial call after
 * the stopped animal got away, a trophy that wanders off. Run directly on units in a loaded area
 * of stage 1 while the pause menu holds the game still.
 */
public class StageFlowRulesTest {

    @BeforeClass
    public static void pauseInAnArea() {
        GamePhone.pauseOnStage1Map();
    }

    @After
    public void noScenePending() throws Exception {
        GameCanvas.delayScene = -1;
        GameCanvas.delayTicks = 0;
        GameCanvas.currentMode = 1;
    }

    private static void run(String rules) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(rules);
        m.setAccessible(true);
        m.invoke(null);
    }

    // A kind-2 unit at world x (pixels) in lane 1, placed in the view
    private static BattleUnit unit(int x) {
        new BattleUnit(BattleUnit.createSpawnData(2, x << 4, 1));
        BattleUnit u = GameCanvas.lastAddedUnit;
        u.update();
        return u;
    }

    @Test
    public void aTrophyDownDuringItsHitMessageEndsTheTrail() throws Exception {
        GameCanvas.currentMode = 3;
        GameCanvas.subState = 22;
        GameCanvas.boss = unit(GameCanvas.scrollX + 64);
        GameCanvas.boss.setState(8);
        run("updateTrophyHunt");
        assertEquals(107, GameCanvas.messageId);
        assertEquals(8, GameCanvas.delayScene);
        GameCanvas.removeSprite(GameCanvas.boss);
        GameCanvas.boss = null;
    }

    @Test
    public void aTutorialAnimalFleeingFromABodyHitLetsTheLessonGoOn() throws Exception {
        GameCanvas.currentMode = 0;
        GameCanvas.subState = 11;
        BattleUnit u = unit(GameCanvas.scrollX + 64);
        GameCanvas.missionTarget = u;
        u.setState(7);
        run("updateTutorial");
        assertEquals(8, GameCanvas.delayScene);
        GameCanvas.removeSprite(u);
        GameCanvas.missionTarget = null;
    }

    // The tutorial's call step (sub-state 12) sets the count to 0 while animals that ran off are
    // still in play; each one that gets away then, before or after the call, leaves the count as
    // it is, so # brings an animal and only one
    @Test
    public void theTutorialCallWorksAfterTheStoppedAnimalGotAway() throws Exception {
        GameCanvas.currentMode = 0;
        GameCanvas.subState = 12;
        BattleUnit first = unit(GameCanvas.scrollX), second = unit(GameCanvas.scrollX);
        first.spawnAtEntrance();
        second.spawnAtEntrance();
        BattleUnit.activeCount = 0;
        GameCanvas.lastAddedUnit = null;
        getAway(first);
        GameCanvas.helperMode = 8;
        GameCanvas.animalCallsLeft = 3;
        GameCanvas.heldKeys = 0x80000; // #
        run("handleAimInput");
        BattleUnit called = GameCanvas.lastAddedUnit;
        assertTrue(called != null && called.kind == 2);
        assertEquals(1, BattleUnit.activeCount);
        getAway(second);
        assertEquals(1, BattleUnit.activeCount);
        run("updateTutorial");
        assertTrue(GameCanvas.missionTarget == called);
        assertEquals(8, GameCanvas.delayScene);
        GameCanvas.removeSprite(called);
        GameCanvas.missionTarget = null;
    }

    // Runs off past the edge of the view and gets away
    private static void getAway(BattleUnit u) {
        u.stats[0] = (short) BattleUnit.toWorldCoord(200);
        u.setState(7);
        u.update();
        assertFalse(u.alive);
    }

    @Test
    public void aWanderingTrophyLeavesOnlyTheBattle() {
        int w = GameCanvas.mapWidth, far = (GameCanvas.scrollX + 300) % w;
        new BattleUnit(BattleUnit.createSpawnData(2, far << 4, 1));
        GameCanvas.boss = GameCanvas.lastAddedUnit;
        BattleUnit trophy = GameCanvas.boss, other = unit(far);
        trophy.update();
        assertFalse(trophy.alive);
        assertFalse(other.alive);
        boolean trophyListed = false, otherListed = false;
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            trophyListed |= u == trophy;
            otherListed |= u == other;
        }
        assertTrue("the trophy is followed on the map", trophyListed);
        assertFalse(otherListed);
        GameCanvas.removeSprite(trophy);
        GameCanvas.boss = null;
    }
}
