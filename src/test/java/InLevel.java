/*
 * Starts the shared MIDlet once and keeps the sprite class and the canvas class, which subclasses
 * pass as targets for static fields and methods.
 */
import org.junit.BeforeClass;

/** Base of the tests that work inside levels: the running MIDlet and its two main classes. */
public abstract class InLevel {
    protected static Class<?> sprite;
    protected static Class<?> canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        sprite = Phone.type("Sprite");
        canvas = Phone.canvas.getClass();
    }
}
