package fensaro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * One power-on of the phone: MicroEmulator's headless launcher starts WinterGames, as its
 * README command does, from a class loader of its own, so every Phone begins with fresh classes
 * as a restart does. Phones started on the same home share their record stores.
 */
final class Phone {
    /** Raw key codes of the phone that GameCanvas.keyPressed maps. */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    private final ClassLoader loader;

    /** properties: "NAME: value" lines that replace the JAD's. */
    Phone(File home, String... properties) throws Exception {
        List<String> jad = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("WinterGames.jad"))) {
            boolean replaced = false;
            for (String p : properties) {
                replaced |= p.startsWith(line.substring(0, line.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.add(line);
            }
        }
        for (String p : properties) {
            jad.add(p);
        }
        File jadFile = new File(home, "WinterGames.jad");
        FileWriter out = new FileWriter(jadFile);
        for (String line : jad) {
            out.write(line + "\n");
        }
        out.close();
        System.setProperty("user.home", home.getPath());
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        call("org.microemu.app.Headless", "main", (Object) new String[] {"--rms", "file", "--appclassloader", "system",
            "fensaro.WinterGames", "--propertiesjad", jadFile.getPath()});
    }

    static File newHome() throws IOException {
        return Files.createTempDirectory("phone").toFile();
    }

    Object get(String className, String field) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of an object of the game's. */
    static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Calls a method of an object of the game's. */
    static Object call(Object target, String method, Object... args) throws Exception {
        return invoke(target.getClass(), target, method, args);
    }

    Object call(String className, String method, Object... args) throws Exception {
        return invoke(loader.loadClass(className), null, method, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Turns the phone off: MicroEmulator destroys the MIDlet and the canvas loop stops. */
    void off() throws Exception {
        call("org.microemu.MIDletBridge", "notifyDestroyed");
    }

    /** Another screen takes the display a moment, as a call does, then the game's canvas returns. */
    Phone interrupt() throws Exception {
        Object midlet = call("org.microemu.MIDletBridge", "getCurrentMIDlet");
        Object display = call("javax.microedition.lcdui.Display", "getDisplay", midlet);
        Object canvas = call(display, "getCurrent");
        Object form = loader.loadClass("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("");
        invoke(display.getClass(), display, "setCurrent", form);
        Thread.sleep(500);
        invoke(display.getClass(), display, "setCurrent", canvas);
        return this;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isPrimitive() && args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    int state() throws Exception {
        return (Integer) call("fensaro.mengine.GameResources", "getCurrentState");
    }

    int frame() throws Exception {
        return (Integer) get("fensaro.mengine.GameCanvas", "frameIndex");
    }

    /** Waits up to 30 s for the state, then fails. */
    Phone await(int state) throws Exception {
        if (await(state, 30).state() != state) {
            throw new AssertionError("state " + state() + ", awaited " + state);
        }
        return this;
    }

    /** Waits up to the given seconds for the state. */
    Phone await(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (state() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return frames(3);
    }

    /** Waits while the game draws n frames. */
    Phone frames(int n) throws Exception {
        int until = frame() + n;
        long end = System.currentTimeMillis() + 30000;
        while (frame() < until && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return this;
    }

    /** Presses and releases each key in turn, the game drawing frames between. */
    Phone press(int... keys) throws Exception {
        for (int key : keys) {
            key("keyPressed", key);
            key("keyReleased", key);
        }
        return this;
    }

    /** Sends one key event ("keyPressed" or "keyReleased") and lets two frames pass. */
    Phone key(String event, int key) throws Exception {
        Object midlet = call("org.microemu.MIDletBridge", "getMIDletAccess");
        Object display = invoke(midlet.getClass(), midlet, "getDisplayAccess");
        invoke(display.getClass(), display, event, key);
        return frames(2);
    }

    /** The text with that id as the game shows it now. */
    String text(int id) throws Exception {
        int offset = (Integer) call("fensaro.mengine.GameResources", "readOffsetEntry", 102, id);
        return (String) call("fensaro.mengine.GameResources", "readString", offset);
    }

    /** Boots to the main menu, through name entry and avatar choice on a first run. */
    static Phone boot(File home, String... properties) throws Exception {
        Phone phone = new Phone(home, properties);
        phone.await(42).press(FIRE);
        while (phone.state() != 5) {
            phone.frames(1);
            if (phone.state() == 15 || phone.state() == 14) {
                phone.press(RIGHT_SOFT);
            }
        }
        return phone.await(5);
    }
}
