import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 4: option 26 swaps up and down for the crosshair in the aim view. */
public class InvertUpDownTest {

    @Test
    public void invertedUpMovesTheCrosshairDown() throws InterruptedException {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 24); // play: the tutorial? yes
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 6);
        // Page through the first messages until the aim view takes keys.
        for (int i = 0; i < 20 && !(GameCanvas.gameState == 7 && GameCanvas.messageText == null); i++) {
            assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 7 || GameCanvas.gameState == 8, 30000));
            GamePhone.key(GamePhone.FIRE, () -> true);
            frames(3);
        }
        int y = GameCanvas.crosshairY;
        hold(GamePhone.UP);
        assertTrue("up moves the crosshair up", GameCanvas.crosshairY < y);

        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 16); // pause menu
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 3);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 9); // options
        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.fading); // invert up/down: on
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 16);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 2);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 1);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 7); // resume

        y = GameCanvas.crosshairY;
        hold(GamePhone.UP);
        assertTrue("inverted, up moves the crosshair down", GameCanvas.crosshairY > y);
    }

    /** Holds a key for about five frames: the crosshair moves from the second held frame on. */
    private static void hold(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(600);
        display.keyReleased(code);
        frames(3);
    }

    private static void frames(int count) {
        final int end = GameCanvas.frameTick + count;
        assertTrue(GamePhone.waitFor(() -> GameCanvas.frameTick >= end, 5000));
    }
}
