/*
 * Builds kind-2 units from spawn records in a stage area held still by the pause menu. It checks
 * how world x maps into the view across the map's wrap, how shots lower stats[13] and move the
 * unit through its states, and that the unit list stays ordered by stats[4] with intact previous
 * links and tail. Each test removes every unit it adds, so the next test starts from the same
 * list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit rules the aim view rests on, checked on units made from spawn records in a loaded area of
 * stage 1 while the pause menu holds the game still: world wrap, hit and damage, lane order.
 */
public class UnitRulesTest {

    @BeforeClass
    public static void pauseInAnArea() throws Exception {
        // This runs once, so all three tests share one paused area and scroll position.
        GamePhone.pauseOnStage1Map();
    }

    // A kind-2 unit at world x (pixels) in lane 1; update places it in the view
    private static BattleUnit unit(int x, int lane) {
        // The constructed object is not kept; the unit is read back from lastAddedUnit. World x is
        // given in sixteenths of a pixel, hence the shift by 4.
        new BattleUnit(BattleUnit.createSpawnData(2, x << 4, lane));
        BattleUnit u = GameCanvas.lastAddedUnit;
        u.update();
        return u;
    }

    @Test
    public void viewPositionTakesTheShorterWayRoundTheWorld() {
        int w = GameCanvas.mapWidth, s = GameCanvas.scrollX;
        // Example: with s 10 and w 1000, (10 + 980) % 1000 is 990, which is 20 pixels behind 10
        // across the wrap. So posX should be -20, not 980.
        BattleUnit behind = unit((s + w - 20) % w, 1), ahead = unit((s + 100) % w, 1);
        assertEquals(-20, behind.posX);
        assertEquals(100, ahead.posX);
        // toWorldCoord turns view x back into a wrapped world coordinate, scaled by 16.
        assertEquals((s + w - 30) % w << 4, BattleUnit.toWorldCoord(-30));
        GameCanvas.removeSprite(behind);
        GameCanvas.removeSprite(ahead);
    }

    @Test
    public void shotsTakeHealthByWeaponAndAnOpenZoneKills() {
        int s = GameCanvas.scrollX, w = GameCanvas.mapWidth;
        BattleUnit u = unit((s + 64) % w, 1);
        assertTrue(u.isHitAt(u.centerX, u.centerY, 2));
        assertFalse(u.isHitAt(u.centerX + 40, u.centerY, 2));
        assertEquals(0, GameCanvas.currentWeapon); // the rifle takes 60 of 100
        assertEquals(0, u.takeShot(u.centerX, u.centerY, 1, 2));
        assertEquals(40, u.stats[13]);
        assertEquals(1, u.stats[18]);
        assertEquals(2, u.state);
        int down = GameCanvas.killCounts[0];
        // The second shot returns 2, and four updates carry the unit to state 8, which counts as a
        // kill.
        assertEquals(2, u.takeShot(u.centerX, u.centerY, 3, 2));
        for (int f = 0; f < 4; f++) {
            u.update();
        }
        assertEquals(8, u.state);
        assertFalse(u.isActive());
        assertEquals(down + 1, GameCanvas.killCounts[0]);
        GameCanvas.removeSprite(u);

        BattleUnit v = unit((s + 64) % w, 1);
        // Zones are filled only by draw, so the unit is drawn onto an off-screen 128x160 image
        // first.
        v.draw(Image.createImage(128, 160).getGraphics()); // drawing finds its zones
        assertTrue(v.zoneCount > 0 && v.zones[0][4] == 0);
        // One shot at the open zone's corner empties stats[13], whereas a shot at the centre took
        // only 60.
        v.takeShot(v.zones[0][0], v.zones[0][1], 1, 0);
        assertEquals(0, v.stats[13]);
        GameCanvas.removeSprite(v);
    }

    @Test
    public void theListStaysSortedByLane() {
        int s = GameCanvas.scrollX;
        BattleUnit a = unit(s + 30, 2), b = unit(s + 40, 0), c = unit(s + 50, 1);
        assertSorted();
        // setLane moves b to the last lane and resets its world y to that lane's laneY, scaled by
        // 16.
        b.setLane(2);
        assertEquals(2, b.stats[4]);
        assertEquals(BattleUnit.laneY[2] << 4, b.stats[1]);
        assertSorted();
        GameCanvas.removeSprite(a);
        GameCanvas.removeSprite(b);
        GameCanvas.removeSprite(c);
        assertSorted();
    }

    private static void assertSorted() {
        BattleUnit last = null;
        // The walk checks that stats[4] never decreases, that each previous link points back, and
        // that the tail is the last unit reached.
        for (BattleUnit u = GameCanvas.unitListHead; u != null; u = u.next) {
            assertTrue(last == null || last.stats[4] <= u.stats[4]);
            assertTrue(u.previous == last);
            last = u;
        }
        assertTrue(GameCanvas.unitListTail == last);
    }
}
