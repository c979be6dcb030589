import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test support: runs the MIDlet in MicroEmulator's headless phone (128x160) inside the test JVM.
 * The MIDlet is loaded by the test's own class loader, so a test reads the same static fields;
 * saves go to an in-memory record store; getAppProperty answers from hunter.jad.
 * Start once per test class (surefire gives each test class a fresh JVM): a second start in the
 * same JVM makes a new MIDlet instance but the program's static state stays.
 */
public final class GamePhone {

    /** Key codes of the emulated phone. Digits are 48..57. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private GamePhone() {
    }

    /**
     * Starts the MIDlet GloftHUN2 and returns it. startApp has run when this returns; the
     * emulator's event thread then delivers paints and keys.
     */
    public static synchronized MIDlet start() {
        System.setProperty("java.awt.headless", "true");
        File jad = new File(System.getProperty("basedir", "."), "hunter.jad");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "128", "160", "GloftHUN2", "--propertiesjad", jad.getAbsolutePath() });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("GloftHUN2")) {
            throw new IllegalStateException("GloftHUN2 did not start (see the emulator's log above)");
        }
        return midlet;
    }

    /** The Displayable shown now, or null. */
    public static Displayable current() {
        DisplayAccess access = displayAccess();
        return access == null ? null : access.getCurrent();
    }

    /**
     * Presses and releases a key on the current Displayable, the way the emulator delivers keys
     * (queued to its event thread), and returns once both have been delivered.
     */
    public static void press(int keyCode) {
        DisplayAccess access = displayAccess();
        if (access == null) {
            throw new IllegalStateException("no MIDlet display to press keys on");
        }
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        final CountDownLatch delivered = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                delivered.countDown();
            }
        });
        try {
            if (!delivered.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("key " + keyCode + " not delivered within 5 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the condition every 10 ms until it holds (true) or timeoutMs has passed (false).
     * A RuntimeException from the condition counts as "not yet".
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // checked again below
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The last screen the emulator painted (128x160), or null before the first paint. */
    public static BufferedImage screen() {
        EmulatorContext context;
        try {
            Field field = Common.class.getDeclaredField("emulatorContext");
            field.setAccessible(true);
            context = (EmulatorContext) field.get(MIDletBridge.getMicroEmulator());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** Closes each message with fire (one press per page) until cond holds. */
    public static void closeMessages(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            if (GameCanvas.messageText != null && GameCanvas.messageState == 1) {
                int line = GameCanvas.messageLine;
                press(FIRE);
                waitFor(() -> GameCanvas.heldKeys == 0
                        && (GameCanvas.messageText == null || GameCanvas.messageLine != line), 3000);
            }
            waitFor(cond, 100);
        }
        if (!cond.getAsBoolean()) {
            throw new AssertionError("state not reached within 20 s of messages");
        }
    }

    /**
     * Types keys in frames of their own, as the cheat matcher needs; in the aim view * also
     * switches the weapon, which drops keys pressed before it is done, so each key gets 4 frames.
     */
    public static void type(int... keys) {
        for (int k : keys) {
            tap(k);
            frame();
            frame();
        }
    }

    /** Starts the MIDlet and goes to the main menu: "no" to sound, then past the title. */
    public static void toMainMenu() {
        start();
        await(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000);
        choose(21);
        await(() -> GameCanvas.gameState == 5, 5000);
        tap(FIRE);
        await(() -> GameCanvas.openMenuId == 1, 5000);
    }

    /** From the start, loads stage 1 and opens the pause menu on its map, which holds the game still. */
    public static void pauseOnStage1Map() {
        toMainMenu();
        key(FIRE, () -> GameCanvas.openMenuId == 24);
        key(DOWN, () -> GameCanvas.menuSelection == 2);
        key(FIRE, () -> GameCanvas.openMenuId == 3);
        key(FIRE, () -> GameCanvas.gameState == 8);
        await(() -> GameCanvas.messageState == 1, 30000);
        key(FIRE, () -> GameCanvas.gameState == 9);
        key(RIGHT_SOFT, () -> GameCanvas.gameState == 10); // the pause menu
    }

    /** Fails the test unless the condition holds within timeoutMs. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        if (!waitFor(condition, timeoutMs)) {
            throw new AssertionError("state not reached within " + timeoutMs + " ms");
        }
    }

    /** Presses the key once the last one is released and no key lock is on, then waits for the state. */
    public static void key(int keyCode, BooleanSupplier reached) {
        await(() -> GameCanvas.keyLockTicks <= 0 && GameCanvas.heldKeys == 0, 20000);
        press(keyCode);
        await(reached, 20000);
    }

    /** Presses the key once no key lock is on and lets two frames run. */
    public static void tap(int keyCode) {
        await(() -> GameCanvas.keyLockTicks <= 0, 3000);
        press(keyCode);
        frame();
        frame();
    }

    /** Waits (up to 2 s) for the game loop's next frame. */
    public static void frame() {
        int t = GameCanvas.frameTick;
        waitFor(() -> GameCanvas.frameTick != t, 2000);
    }

    /** Moves the menu highlight to the item running command cmd and confirms it. */
    public static void choose(int cmd) {
        for (int i = 0; i < 12 && (GameCanvas.menuEntries[GameCanvas.menuSelection] & 0xffff) != cmd; i++) {
            int row = GameCanvas.menuSelection;
            tap(DOWN);
            await(() -> GameCanvas.menuSelection != row, 2000);
        }
        if ((GameCanvas.menuEntries[GameCanvas.menuSelection] & 0xffff) != cmd) {
            throw new AssertionError("no menu item runs command " + cmd);
        }
        int menu = GameCanvas.openMenuId;
        int scene = GameCanvas.gameState;
        tap(FIRE);
        await(() -> GameCanvas.openMenuId != menu || GameCanvas.gameState != scene, 5000);
    }

    /** Closes the opening messages and steers the map cursor to the nearest animal, then enters. */
    public static void enterArea() {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.gameState != 7 || GameCanvas.messageState != 0) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("no area entered within 30 s");
            }
            if (GameCanvas.gameState == 8 || GameCanvas.messageState == 1) {
                tap(FIRE);
                continue;
            }
            BattleUnit c = GameCanvas.cursor;
            BattleUnit near = null;
            for (BattleUnit u = GameCanvas.unitListHead; u != null && GameCanvas.gameState == 9; u = u.next) {
                if (u.kind == 2 && (near == null || GameCanvas.distanceCells(u.posX, u.posY, c.posX, c.posY)
                        < GameCanvas.distanceCells(near.posX, near.posY, c.posX, c.posY))) {
                    near = u;
                }
            }
            if (near != null && GameCanvas.unitInReach) {
                tap(FIRE);
            } else if (near != null) {
                int dx = (near.posX - c.posX) >> 4;
                int dy = (near.posY - c.posY) >> 4;
                if (Math.abs(dx) > 1) {
                    press(dx < 0 ? LEFT : RIGHT);
                }
                if (Math.abs(dy) > 1) {
                    press(dy < 0 ? UP : DOWN);
                }
            }
            frame();
        }
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }
}
