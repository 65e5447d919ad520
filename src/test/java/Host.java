import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: starts the MIDlet iApp in MicroEmulator's headless host, paints and presses keys. */
final class Host {
    /**
     * Negative codes are the device's direction, fire and soft keys; digit keys use their
     * character codes, such as '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static GameCanvas canvas;

    interface Check {
        boolean holds();
    }

    /** Starts the game once per test JVM (surefire forks one per test class) and returns its canvas. */
    static synchronized GameCanvas start() throws Exception {
        // Synchronized and cached, so every test class in one JVM shares one running game.
        if (canvas != null) {
            return canvas;
        }
        // A one-slot array, because the anonymous context must hand itself to J2SEDeviceDisplay
        // while its own fields are still being set up.
        final EmulatorContext[] context = new EmulatorContext[1];
        context[0] = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(context[0] = this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve against the running MIDlet's class.
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context[0]);
        // An in-memory record store, so saves last only as long as this JVM.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "iApp"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Up to 5 s for the MIDlet to show its canvas.
        waitFor(new Check() { public boolean holds() { return current() != null; } }, 5000);
        canvas = current();
        // The headless display never paints: a painter thread stands in for the screen.
        Thread painter = new Thread() {
            public void run() {
                // One 240x320 off-screen image takes every paint.
                Graphics g = Image.createImage(240, 320).getGraphics();
                while (true) {
                    try {
                        canvas.paint(g);
                        // 40 ms between paints is about 25 frames a second.
                        Thread.sleep(40);
                    } catch (Throwable e) {
                        // a failed paint is retried, as on the device
                    }
                }
            }
        };
        // Daemon, so the endless painter never keeps the JVM alive.
        painter.setDaemon(true);
        painter.start();
        return canvas;
    }

    private static GameCanvas current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Reads a field of the canvas (private ones too). */
    static Object get(String name) throws Exception {
        // getDeclaredField sees only fields declared on GameCanvas itself, not inherited ones.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** Sets a field of the canvas (private ones too). */
    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /** Calls a method of the canvas (private ones too) that takes int arguments. */
    static Object call(String name, int... args) throws Exception {
        // The signature is built from int.class only; a method with other parameter types is not
        // found.
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, values);
    }

    /** Presses and releases a key as the device would. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(80);
    }

    /** Waits until the check holds; false after the time limit. */
    static boolean waitFor(Check check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a check that becomes true at the very end still
        // counts.
        return check.holds();
    }
}
