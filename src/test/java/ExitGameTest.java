import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job: exit, asked for in the main menu and in the pause menu. "Yes" in the main menu also ends
 * ProgressRestoreTest's first run.
 */
public class ExitGameTest {

    @Test
    public void exitAsksThenEndsTheLoopSavesAndDestroysTheMIDlet() throws Exception {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000));
        choose(21); // no sound
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1));

        choose(9); // exit? opens on "no", which goes back
        assertEquals(15, GameCanvas.openMenuId);
        assertEquals(2, GameCanvas.menuSelection);
        choose(21);
        assertEquals(1, GameCanvas.openMenuId);

        choose(3); // play; answering the tutorial question sets hintShown, which nothing saves yet
        choose(21);
        choose(226);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 8, 20000));
        assertTrue(until(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 16));
        choose(9);
        assertEquals(15, GameCanvas.openMenuId);
        assertNull(RecordStore.listRecordStores());
        choose(20);

        // The loop ends, then saves and calls destroyApp, which hands the phone back to the
        // emulator's launcher.
        assertEquals(0, GameCanvas.gameState);
        assertTrue(GamePhone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftHUN2), 10000));
        RecordStore store = RecordStore.openRecordStore(GameCanvas.recordStoreName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("hintShown, the record's last field", 1, record[record.length - 1]);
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
