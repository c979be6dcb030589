import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Job: progress saved and read back when the MIDlet starts again. */
public class ProgressRestoreTest {

    @Test
    public void progressComesBackAfterARestart() throws Exception {
        GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000));
        // First start: no store, so loadProgress fell back to resetGameState (bonusRound starts at 0).
        assertNull(RecordStore.listRecordStores());
        assertEquals(1, GameCanvas.bonusRound);
        assertEquals(2, GameCanvas.unlockedStages);
        assertEquals(0, GameCanvas.totalScore);

        // Progress by play: stage 2, unlock everything with *1397, win with *3333, the results.
        choose(21);
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 1));
        choose(3);
        choose(21);
        choose(228);
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 8, 20000));
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 7));
        assertTrue(cheat("*1397", () -> GameCanvas.unlockedStages == 12));
        assertTrue(cheat("*3333", () -> GameCanvas.score == 1000));
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 12));
        assertTrue(until(GamePhone.FIRE, () -> GameCanvas.gameState == 2));
        assertTrue(GameCanvas.totalScore > 0 && GameCanvas.clearedStages != 0 && GameCanvas.unlockedStages == 12);
        Object[] before = values(GameCanvas.class);

        // Leave from the main menu: the loop ends and the MIDlet is destroyed.
        assertTrue(until(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 1));
        choose(9);
        choose(20);
        assertTrue(GamePhone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftHUN2), 10000));

        // Start again. One JVM keeps the program's statics (GamePhone's notes), and a second
        // GamePhone.start() would make a new emulator with a new, empty in-memory store. So the
        // MIDlet is started again on the same emulator, through its own Common.startMidlet, from
        // a class loader that loads the program's classes afresh: new statics with only their
        // initial values, as in a new VM on the phone, and the record store kept. (resetGameState
        // alone would leave GloftHUN2.canvas and the scene stack of the first run in place.)
        Class<?> canvas = restart();
        assertTrue(GamePhone.waitFor(() -> (int) get(canvas, "gameState") == 2 && (int) get(canvas, "openMenuId") == 0,
                30000));
        Object[] after = values(canvas);
        for (int i = 0; i < SaveRecordTest.FIELDS.length; i++) {
            assertEquals(SaveRecordTest.FIELDS[i], before[i], after[i]);
        }
    }

    private static Class<?> restart() throws Exception {
        URL classes = GameCanvas.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader fresh = new URLClassLoader(new URL[] { classes }, ProgressRestoreTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    try {
                        return c != null ? c : findClass(name);
                    } catch (ClassNotFoundException notProgram) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), fresh.loadClass("GloftHUN2"), MIDletBridge.getMIDletAccess());
        return fresh.loadClass("GameCanvas");
    }

    private static Object[] values(Class<?> canvas) {
        Object[] values = new Object[SaveRecordTest.FIELDS.length];
        for (int i = 0; i < SaveRecordTest.FIELDS.length; i++) {
            values[i] = get(canvas, SaveRecordTest.FIELDS[i]);
        }
        return values;
    }

    private static Object get(Class<?> canvas, String field) {
        try {
            return canvas.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types a cheat code (again if a key was swallowed) until it has taken effect. */
    private static boolean cheat(String keys, BooleanSupplier done) {
        for (int i = 0; i < 3; i++) {
            for (char key : keys.toCharArray()) {
                GamePhone.press(key);
                for (int n = 0; n < 4; n++) { // two painted frames, so the next press is new
                    int frame = GameCanvas.frameTick;
                    GamePhone.waitFor(() -> GameCanvas.frameTick != frame, 2000);
                }
            }
            if (GamePhone.waitFor(done, 1000)) {
                return true;
            }
        }
        return false;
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
