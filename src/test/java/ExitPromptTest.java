/*
 * Walks the main menu to item 6 and checks its prompt both ways: the left soft key goes back to
 * state 4, and the right one leaves the MIDlet's static gameCanvas null.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The exit prompt: the left soft key returns to the menu, the right one ends the MIDlet. */
public class ExitPromptTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void exitPromptReturnsOrEndsTheMidlet() throws Exception {
        Phone.menuTo(6);
        Phone.key(Phone.FIRE);
        assertEquals(100, Phone.state());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(4, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(100, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        // The 300 ms sleep gives the shutdown time before the static is read.
        Thread.sleep(300);
        assertNull(Phone.midlet.getClass().getField("gameCanvas").get(null));
    }
}
