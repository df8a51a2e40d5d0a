import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the game in MicroEmulator's headless mode inside the test JVM, the way a
 * player starts it (the 240x320 device of device/device.xml, MIDlet cMIDlet), once per JVM.
 * Keys go through the emulator's own input method, as from the emulator's keyboard, so soft
 * keys, repeat and the 50 ms delayed release behave as in the emulator window.
 * System properties: emu.midlet (default cMIDlet), emu.rms (memory, the default, or file:
 * then the store is ~/.microemulator/emu-test/suite-null/NAME.rs).
 */
public final class Emu {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int FRAME_MS = 50;

    private static boolean started;

    private Emu() {
    }

    /** Starts the emulator and the MIDlet, once per JVM; every other method calls it. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        final String rms = System.getProperty("emu.rms", "memory");
        // A thread of its own, so the test threads carry no emulator thread context.
        runInThread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--id", "emu-test", "-d", "device/device.xml", "--rms", rms,
                        "--appclassloader", "system", System.getProperty("emu.midlet", "cMIDlet")});
            }
        });
        if (!waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return current() != null;
            }
        }, 20000)) {
            throw new IllegalStateException("the MIDlet showed no Displayable");
        }
    }

    private static void runInThread(Runnable r) {
        Thread t = new Thread(r, "emu-start");
        t.start();
        try {
            t.join(30000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running MIDlet (the emulator's Launcher after the game has exited). */
    public static MIDlet midlet() {
        start();
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True once the game has called notifyDestroyed (the emulator then shows its launcher). */
    public static boolean exited() {
        return midlet() instanceof Launcher;
    }

    private static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** The Displayable now shown, or null. */
    public static Displayable current() {
        DisplayAccess da = display();
        return da == null ? null : da.getCurrent();
    }

    /** The game canvas, when a Canvas is shown, else null. */
    public static Canvas canvas() {
        start();
        Displayable d = current();
        return d instanceof Canvas ? (Canvas) d : null;
    }

    private static J2SEButton button(int keyCode) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        return null;
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    /** Presses the key with this MIDP key code (-6, -7, -5, -1..-4, '0'..'9', '*', '#') and waits until it is handled. */
    public static void press(int keyCode) {
        start();
        J2SEButton b = button(keyCode);
        input().buttonPressed(b, b != null ? '\0' : (char) keyCode);
        sync();
    }

    /** Releases the key; the emulator delivers the release 50 ms later, this waits for it. */
    public static void release(int keyCode) {
        start();
        J2SEButton b = button(keyCode);
        input().buttonReleased(b, b != null ? '\0' : (char) keyCode);
        sleep(70);
        sync();
    }

    /** Press, hold about two frames, release. */
    public static void tap(int keyCode) {
        tap(keyCode, 2 * FRAME_MS);
    }

    public static void tap(int keyCode, long holdMs) {
        press(keyCode);
        sleep(holdMs);
        release(keyCode);
    }

    /** A touch at canvas point (x, y): pointer press, then release, through the emulator's input method. */
    public static void pointer(int x, int y) {
        start();
        input().pointerPressed(x, y);
        sync();
        sleep(FRAME_MS);
        input().pointerReleased(x, y);
        sync();
    }

    /** Waits until the events put before this call (keys, pointer, paints) have been handled, at most 2 s. */
    public static void sync() {
        DisplayAccess da = display();
        if (da == null) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        da.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls cond every 10 ms for up to ms milliseconds; returns its last value. */
    public static boolean waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return cond.getAsBoolean();
            }
            sleep(10);
        }
        return true;
    }

    /** Waits about n frames (n * 50 ms). */
    public static void frames(int n) {
        sleep((long) n * FRAME_MS);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the emulator's screen as last painted (240x320), or null before the first paint. */
    public static BufferedImage image() {
        start();
        J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        if (screen == null) {
            return null;
        }
        BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(screen.getImage(), 0, 0, null);
        return copy;
    }
}
