import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job: the pause menu (menu 16) opened by the right soft key in play. */
public class PauseMenuTest {

    @Test
    public void pauseMenuResumesRestartsAndQuits() {
        GamePhone.start();
        toMainMenu();
        startStage(226); // stage 1: its goal message (scene 8) over the map
        int message = GameCanvas.messageId;
        pauseAndResume(8);
        assertEquals(message, GameCanvas.messageId);

        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 9));
        int x = GameCanvas.cursor.posX, y = GameCanvas.cursor.posY;
        int clock = pause(9);
        sleep(500);
        assertEquals("the clock stands still in the pause menu", clock, GameCanvas.currentTime);
        choose(29); // options, without "reset" in the pause menu
        assertEquals(9, GameCanvas.openMenuId);
        assertTrue((GameCanvas.menuEntries[3] & 0x20000) != 0);
        assertTrue(until(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 16));
        choose(7); // help
        assertEquals(10, GameCanvas.openMenuId);
        assertTrue(until(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 16));
        choose(10); // resume
        assertEquals(9, GameCanvas.gameState);
        assertEquals(clock, GameCanvas.currentTime);
        assertEquals(x, GameCanvas.cursor.posX);
        assertEquals(y, GameCanvas.cursor.posY);

        pause(9);
        choose(11); // restart? opens on "no"
        assertEquals(19, GameCanvas.openMenuId);
        assertEquals(2, GameCanvas.menuSelection);
        choose(21);
        assertEquals(16, GameCanvas.openMenuId);
        choose(11);
        choose(20);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 8, 20000));
        assertTrue("the stage starts over", GameCanvas.currentTime < clock);

        assertTrue(until(GamePhone.RIGHT_SOFT, () -> GameCanvas.gameState == 10));
        choose(12); // quit to the menu?
        assertEquals(18, GameCanvas.openMenuId);
        choose(20);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1, 20000));

        startStage(228); // stage 2 (fishing) goes from its message to the aim view
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 7));
        int step = GameCanvas.subState;
        pauseAndResume(7);
        assertEquals(step, GameCanvas.subState);
    }

    /** Right soft opens menu 16 over scene 10, keeping the scene left on the state stack. */
    private static int pause(int scene) {
        assertTrue(until(GamePhone.RIGHT_SOFT, () -> GameCanvas.gameState == 10 && GameCanvas.openMenuId == 16));
        assertEquals(scene, GameCanvas.sceneStack[GameCanvas.stackTop]);
        assertEquals(1, GameCanvas.menuSelection);
        return GameCanvas.currentTime;
    }

    private static void pauseAndResume(int scene) {
        pause(scene);
        choose(10);
        assertEquals(scene, GameCanvas.gameState);
    }

    private static void toMainMenu() {
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000));
        choose(21); // no sound
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1));
    }

    /** Main menu: play, "no" to the tutorial question the first time, then the stage. */
    private static void startStage(int stageCommand) {
        choose(3);
        if (GameCanvas.openMenuId == 24) {
            choose(21);
        }
        choose(stageCommand);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 8, 20000));
    }

    /** Moves the highlight down to the item with this command and confirms it. */
    private static void choose(int command) {
        for (int i = 0; i < 12 && (GameCanvas.menuEntries[GameCanvas.menuSelection] & 0xffff) != command; i++) {
            int at = GameCanvas.menuSelection;
            until(GamePhone.DOWN, () -> GameCanvas.menuSelection != at);
        }
        int menu = GameCanvas.openMenuId, scene = GameCanvas.gameState;
        assertTrue("command " + command,
                until(GamePhone.FIRE, () -> GameCanvas.openMenuId != menu || GameCanvas.gameState != scene));
    }

    /** Presses the key (again if a key lock swallowed it) until the state is reached. */
    private static boolean until(int key, BooleanSupplier reached) {
        for (int i = 0; i < 6; i++) {
            GamePhone.press(key);
            if (GamePhone.waitFor(reached, 1500)) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
