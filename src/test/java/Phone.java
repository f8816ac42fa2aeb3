/*
 * Lets tests run and steer the game in one JVM: start boots the MIDlet once in the headless
 * emulator and keeps its canvas, and every other method works by reflection on that canvas or on
 * classes from the same loader. The field and method helpers take either an object or a Class, a
 * Class meaning its statics. Keys go through keyPressed and keyReleased with short sleeps, and
 * waitState, waitOverlay and pause sleep or poll so that the game loop has caught up before the
 * caller reads anything.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as the README's start command
 * does, and reaches the running GameCanvas through the MIDlet's own class loader.
 */
public final class Phone {
    /**
     * Negative codes passed straight to keyPressed; mapKey turns them into the bit masks
     * FrontEndTest checks.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by start once the MIDlet publishes gameCanvas; a non-null value also marks the MIDlet as
     * started.
     */
    public static Object canvas;
    public static MIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM and waits until the main menu takes keys. */
    public static synchronized void start() throws Exception {
        // Later calls return at once, so every test class in the JVM shares one MIDlet.
        if (canvas != null) {
            return;
        }
        // Set before the emulator starts, so no AWT display is needed.
        System.setProperty("java.awt.headless", "true");
        // The test data beside these classes joins the MIDlet's class path; saves stay in memory.
        String testData = new java.io.File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclasspath", testData, "--device",
                "org/microemu/device/large/device.xml", "XConnection"});
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s until the emulator has a current MIDlet and its public
        // static gameCanvas is set.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet.getClass().getField("gameCanvas").get(null) == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        canvas = midlet.getClass().getField("gameCanvas").get(null);
        // Returns only once the canvas is in state 4 and not loading.
        waitState(4, 20000);
    }

    public static Object get(String name) throws Exception {
        // get, getInt and set reach only fields declared on the canvas's own class, unlike f and
        // setf, which also search superclasses.
        return field(name).get(canvas);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    public static Object sprite(String name) throws Exception {
        // Reads a static field of the Sprite class from the MIDlet's loader.
        Field f = canvas.getClass().getClassLoader().loadClass("Sprite").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Only a method declared on the canvas's class with exactly these parameter types is
        // found; setAccessible opens private ones.
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    private static Field field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Presses and releases a key through the canvas, and lets the game loop see both. */
    public static void key(int code) throws Exception {
        // The 90 ms after each event gives the loop time to see the key down before it is
        // released, and the release before the next key.
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(90);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(90);
    }

    public static int state() throws Exception {
        return getInt("currentState");
    }

    /** Waits until the canvas has switched to the state and finished loading. */
    public static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Both must hold: a switched state is not enough while the level is still loading.
        while (state() != state || ((Boolean) get("loading")).booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + state);
            }
            Thread.sleep(20);
        }
        // A further 80 ms settle once the state is reached.
        Thread.sleep(80);
    }

    /** Moves the main menu to the entry that shows mainMenuItems[item]. */
    public static void menuTo(int item) throws Exception {
        int[] map = (int[]) get("mainMenuMap");
        // mainMenuMap gives the item each menu index shows; at most map.length downs are pressed,
        // so an item missing from the map ends the loop instead of cycling for ever.
        for (int i = 0; i < map.length && map[getInt("menuIndex")] != item; i++) {
            key(DOWN);
        }
    }

    public static int overlayCount() throws Exception {
        return getInt("overlayCount");
    }

    /** Waits until a box opens, and asks that it is the only one. */
    public static void waitOverlay(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polling stops at the first box or at the deadline; after that anything but exactly one
        // box, none after a timeout included, is an error.
        while (overlayCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (overlayCount() != 1) {
            throw new AssertionError(overlayCount() + " boxes instead of 1");
        }
    }

    /** A field of any object of the game, static or not. */
    public static Object f(Object target, String name) throws Exception {
        // A Class target reads a static field through a null receiver.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static int i(Object target, String name) throws Exception {
        // Works for byte, short or int fields alike through Number.
        return ((Number) f(target, name)).intValue();
    }

    public static void setf(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks from the class up through its superclasses and returns the first declaration
        // found, so a field in a subclass hides one of the same name above it.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count on an object or a class of the game. */
    public static Object inv(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Only methods declared on that class itself are searched, and the first with the name and
        // argument count wins; getDeclaredMethods returns them in no fixed order, so overloads
        // with equal counts are not told apart.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Reflection unboxes the arguments, so an Integer reaches an int parameter.
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Class<?> type(String name) throws Exception {
        return canvas.getClass().getClassLoader().loadClass(name);
    }

    public static Object player() throws Exception {
        return f(type("Sprite"), "player");
    }

    /** Holds a key down for some frames, then lets it go. */
    public static void hold(int code, long millis) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(millis);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(90);
    }

    /** Loads a stage the way a cleared stage loads the next one, and waits until it is in play. */
    public static void loadLevel(int level) throws Exception {
        set("paused", Boolean.FALSE);
        set("overlayCount", Integer.valueOf(0));
        // currentLevel is a short static, and Field.set will not narrow an Integer, hence the
        // Short.
        setf(canvas.getClass(), "currentLevel", Short.valueOf((short) level));
        // changeState is called with 10, 7 and null; the 100 ms sleep lets the switch begin before
        // waitState looks at the state and the loading flag.
        inv(canvas, "changeState", 10, 7, null);
        Thread.sleep(100);
        waitState(10, 20000);
    }

    /** Stops the game loop's updates so that a test can work on the level by hand. */
    public static void pause(boolean on) throws Exception {
        set("paused", Boolean.valueOf(on));
        // Sleeps 100 ms so the loop has seen the flag before the caller goes on.
        Thread.sleep(100);
    }

    /** Slot i of the level's sprite pool. */
    public static Object pool(int i) throws Exception {
        // Reads the static spritePool array; an index past its end throws.
        return ((Object[]) f(canvas.getClass(), "spritePool"))[i];
    }

    /** Puts a walker on a tile, as walkers stand: at its top-left pixel. */
    public static void place(Object s, int col, int row) throws Exception {
        // Tile to pixel at 24 a tile: column 6, row 8 gives (144, 192), and baseY follows y.
        setf(s, "x", col * 24);
        setf(s, "y", row * 24);
        setf(s, "baseY", row * 24);
    }

    /** The level's monsters and bosses. */
    public static java.util.List<Object> monsters() throws Exception {
        // A copy taken at call time, so later changes to the game's list do not reach it.
        java.util.List<Object> list = new java.util.ArrayList<Object>();
        Object effects = f(canvas.getClass(), "monsters");
        for (int k = 0; k < i(effects, "size"); k++) {
            list.add(inv(effects, "get", k));
        }
        return list;
    }

    /** Does to every monster and boss what a flame does to a monster it reaches. */
    public static void killMonsters() throws Exception {
        for (Object m : monsters()) {
            // aiState 5 is the state PlayTest shows a monster entering when a flame reaches it.
            setf(m, "aiState", 5);
        }
    }

    public static Object tile(int row, int col) throws Exception {
        // Row first, then column: tile(8, 5) is row 8, column 5.
        return ((Object[][]) f(canvas.getClass(), "tileSprites"))[row][col];
    }
}
