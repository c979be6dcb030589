import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job: hide and show. The emulator hides the canvas when another screen becomes current (as a
 * phone does for a call) and shows it again when the canvas is set back; pauseApp and startApp
 * are called on the MIDlet the way the phone's application manager does.
 */
public class HideShowTest {

    @Test
    public void hidingFreezesAndPausesPlayShowingComesBack() {
        GloftHUN2 midlet = (GloftHUN2) GamePhone.start();
        Display display = Display.getDisplay(midlet);
        toMainMenu();

        // In a menu the game only freezes.
        display.setCurrent(new Form("call"));
        assertTrue(GamePhone.waitFor(() -> GameCanvas.hidden, 3000));
        assertFrozen();
        display.setCurrent(GameCanvas.instance);
        assertTrue(GamePhone.waitFor(() -> !GameCanvas.hidden, 3000));
        assertEquals(2, GameCanvas.gameState);
        assertEquals(1, GameCanvas.openMenuId);
        choose(3); // the game runs: "play" opens the tutorial question
        choose(21);
        choose(226);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 8, 20000));
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 9));

        // On the map: hidden, frozen, the map kept on the state stack and the pause menu opened.
        display.setCurrent(new Form("call"));
        assertTrue(GamePhone.waitFor(() -> GameCanvas.hidden, 3000));
        assertPaused();
        display.setCurrent(GameCanvas.instance);
        resume();

        // The same through the MIDlet's pauseApp and startApp.
        midlet.pauseApp();
        assertPaused();
        midlet.startApp();
        resume();
    }

    private static void assertPaused() {
        assertEquals(10, GameCanvas.gameState);
        assertEquals(16, GameCanvas.openMenuId);
        assertEquals(9, GameCanvas.sceneStack[GameCanvas.stackTop]);
        assertFrozen();
    }

    /** Shown again, the game runs in the pause menu, and resume goes back to the map. */
    private static void resume() {
        assertTrue(GamePhone.waitFor(() -> !GameCanvas.hidden, 3000));
        int clock = GameCanvas.currentTime;
        choose(10);
        assertEquals(9, GameCanvas.gameState);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.currentTime > clock, 3000));
    }

    /** No frame is painted while hidden. */
    private static void assertFrozen() {
        int frame = GameCanvas.frameTick;
        assertFalse(GamePhone.waitFor(() -> GameCanvas.frameTick != frame, 600));
    }

    private static void toMainMenu() {
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000));
        choose(21); // no sound
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1));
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
}
