package phone;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: boots a MIDlet in MicroEmulator inside this JVM, headless, on a 240x320 device with
 * the JAD's properties, the way the README's start command does (MicroEmulator's MIDlet class
 * loader, which rewrites the MIDlet's resource calls). Keys are sent as the device's key codes; the
 * MIDlet's objects are read by reflection, since its classes live in that class loader.
 */
public final class Phone {
    /**
     * Device key codes as the booted device reports them; press, hold and release hand them to the
     * display unchanged.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs the MIDlet asked the platform to open. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Common emulator;
    private final MIDlet midlet;

    public Phone(String midletClass) {
        this(midletClass, null);
    }

    /** Boots again with the record stores of an earlier boot, as a restart of the same phone. */
    public Phone(String midletClass, Phone previous) {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Looked up through the current MIDlet's class, so the class loader that holds the
                // MIDlet's resources answers.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // The URL is only recorded; false tells the MIDlet, as MIDP defines it, that it
                // need not exit for the request to go ahead.
                return false;
            }
        };
        // The earlier MIDlet ends before the new boot, so the current MIDlet read after initMIDlet
        // is the new one.
        if (previous != null) previous.destroy();
        emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        // In-memory record stores last only as long as their manager, which a restart takes over
        // below. The JAD path is relative, so tests run from the project root once
        // target/demo-pack.jad exists. 240x320 matches screen() and texts().
        Collections.addAll(params, "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/demo-pack.jad", midletClass);
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // This comes between initParams and initMIDlet, so the MIDlet opens the earlier boot's
        // stores from its first call.
        if (previous != null) emulator.setRecordStoreManager(previous.emulator.getRecordStoreManager());
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Any other class here, such as MicroEmulator's launcher, means this MIDlet never became
        // current.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
    }

    public MIDlet midlet() { return midlet; }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, then gives the MIDlet time to take it. */
    public void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        // A fixed 60 ms pause; a check that needs longer uses waitFor.
        sleep(60);
    }

    /**
     * There is no pause here, so the test decides how long the key stays down.
     */
    public void hold(int keyCode) { display().keyPressed(keyCode); }

    public void release(int keyCode) { display().keyReleased(keyCode); }

    /** The current screen drawn into a 240x320 image. */
    public int[] screen() {
        return screen(null);
    }

    /** The current screen drawn over an earlier one's pixels (under), which show where it draws nothing. */
    public int[] screen(int[] under) {
        // A mutable image starts white, so without an earlier screen the image shows white where
        // nothing draws.
        Image image = Image.createImage(240, 320);
        // Copied without alpha processing, the earlier pixels go down opaque.
        if (under != null) image.getGraphics().drawRGB(under, 0, 240, 0, 0, 240, 320, false);
        display().paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        // Row-major with a scan length of 240: the pixel at (x, y) is rgb[y * 240 + x].
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** The texts the current screen draws, in the order it draws them. */
    public List<String> texts() {
        final List<String> texts = new ArrayList<String>();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        g.setClip(0, 0, 240, 320);
        display().paint(new J2SEDisplayGraphics(g, image) {
            public void drawString(String text, int x, int y, int anchor) {
                // Only drawString calls are listed. Each is recorded before drawing, so a text
                // clipped off the screen is still listed.
                texts.add(text);
                super.drawString(text, x, y, anchor);
            }
        });
        return texts;
    }

    public Object current() { return display().getCurrent(); }

    public void pause() { MIDletBridge.getMIDletAccess(midlet).pauseApp(); }

    public void resume() {
        try {
            // startApp may throw MIDletStateChangeException; it is passed on unchecked.
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** True once the MIDlet has ended itself (MicroEmulator then shows its own launcher). */
    public boolean destroyed() { return MIDletBridge.getCurrentMIDlet() != midlet; }

    public void destroy() {
        try {
            // Exceptions from destroyApp are dropped so cleanup always finishes. A MIDlet that has
            // ended itself is not destroyed again.
            if (!destroyed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
        }
    }

    /** Waits up to ms for the condition, checking every 20 ms; false if it never held. */
    public static boolean waitFor(long ms, Condition c) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // The condition is tried at least once, even for ms 0. A RuntimeException while
                // reading, such as a field not yet set, counts as not holding.
                if (c.holds()) return true;
            } catch (RuntimeException e) {
                // not there yet
            }
            // The wait can run past ms by up to 20 ms plus one check.
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
    }

    public interface Condition {
        boolean holds();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt flag before it throws.
            throw new RuntimeException(e);
        }
    }

    /** A class of the MIDlet, as its class loader has it. */
    public Class<?> type(String name) {
        try {
            // true runs the class's static initializers if they have not run yet.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field of a MIDlet class. */
    public Object get(String className, String field) {
        // A null target reads the static field.
        return read(type(className), null, field);
    }

    /** A field of a MIDlet object, looked up along its class chain. */
    public static Object get(Object target, String field) {
        return read(target.getClass(), target, field);
    }

    public void set(String className, String field, Object value) {
        write(type(className), null, field, value);
    }

    public static void set(Object target, String field, Object value) {
        write(target.getClass(), target, field, value);
    }

    /** Calls a method of a MIDlet object (or a static one with a Class target) by name and argument count. */
    public static Object call(Object target, String method, Object... args) {
        // A Class target means a static method, so no method of a Class object itself can be
        // called this way.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins, a subclass's before its
                // superclasses'. Overloads with the same count are told apart only by
                // getDeclaredMethods' order. Primitive parameters take boxed arguments.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        // An exception thrown by the method itself arrives as an
                        // InvocationTargetException inside this RuntimeException.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    private static Field field(Class<?> c, String name) {
        // The nearest declaration wins, so a subclass field hides a superclass field of the same
        // name.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Object read(Class<?> c, Object target, String name) {
        try {
            return field(c, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(Class<?> c, Object target, String name, Object value) {
        try {
            // A boxed value is unboxed into a primitive field.
            field(c, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
