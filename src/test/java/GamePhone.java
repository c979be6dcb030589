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

    private static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }
}
