/*
 * Checks the screens in front of play through Phone: keys go in with key, waitState waits for a
 * screen, and results are read from the canvas's fields or from one pixel of a fresh paint. All
 * tests share one running MIDlet and each returns to state 4 at its end, so each begins with
 * menuTo to reach its entry.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The front end: intro, main menu, help, about, continue with no save, and the rules under them. */
public class FrontEndTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Paints the whole canvas into a new 240 by 320 image and returns one pixel with the alpha
     * byte masked off, so each call shows the screen as it is at that moment.
     */
    private static int pixel(int x, int y) throws Exception {
        Image img = Image.createImage(240, 320);
        Phone.call("paint", new Class<?>[]{Graphics.class}, img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void introPlaysThroughToTheMainMenu() throws Exception {
        // The intro sprite is dropped only once its closing sequence has ended.
        assertNull(Phone.get("introSprite"));
    }

    @Test
    public void mainMenuCyclesWrapsAndCoversContinueWithoutASave() throws Exception {
        Phone.menuTo(0);
        // Up from the first entry wraps to the last, index 4, and down wraps back to 0.
        Phone.key(Phone.UP);
        assertEquals(4, Phone.getInt("menuIndex"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.getInt("menuIndex"));
        // Read while the start entry is selected, to compare with the continue entry below.
        int startLabel = pixel(120, 265);
        Phone.key(Phone.DOWN);
        assertEquals(1, Phone.getInt("menuIndex"));
        assertFalse(((Boolean) Phone.get("hasSaveData")).booleanValue());
        // Image 7, grey, lies over the continue label.
        assertEquals(0x5a5a5a, pixel(120, 265));
        assertNotEquals(startLabel, pixel(120, 265));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Three more downs end on index 4.
        assertEquals(4, Phone.getInt("menuIndex"));
    }

    @Test
    public void helpFlipsPagesWithWrapAndReturns() throws Exception {
        Phone.menuTo(2);
        Phone.key(Phone.FIRE);
        Phone.waitState(6, 5000);
        assertEquals(0, ((Number) Phone.get("helpPage")).intValue());
        assertNotNull(Phone.get("helpSprite"));
        Phone.key(Phone.LEFT);
        // Left from page 0 wraps to page 2, so there are three pages.
        assertEquals(2, ((Number) Phone.get("helpPage")).intValue());
        Phone.key(Phone.RIGHT);
        assertEquals(0, ((Number) Phone.get("helpPage")).intValue());
        Phone.key(Phone.RIGHT);
        assertEquals(1, ((Number) Phone.get("helpPage")).intValue());
        // The right soft key leaves help for state 4.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4, 5000);
    }

    @Test
    public void aboutShowsThePublisherAndSupportAndReturns() throws Exception {
        Phone.menuTo(4);
        Phone.key(Phone.FIRE);
        Phone.waitState(5, 5000);
        // The page that initAbout sets up: the publisher and the support address.
        String page = String.join("\n", (String[]) Phone.get("textLines"));
        assertTrue(page, page.contains("示例出版社") && page.contains("support@mail.example"));
        // It fits its view, so down leaves it where it is.
        assertTrue(Phone.getInt("textHeight") <= Phone.getInt("textViewHeight"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.getInt("scrollOffset"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4, 5000);
    }

    @Test
    public void continueWithoutASaveWarnsAndTheMenuTakesKeysAgain() throws Exception {
        Phone.menuTo(1);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.overlayCount());
        // Fire does not close the warning: it offers only the back key.
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.overlayCount());
        assertEquals(4, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.overlayCount());
        Phone.key(Phone.DOWN);
        // From index 1, one down reaches 2: the menu reads keys again once the warning closes.
        assertEquals(2, Phone.getInt("menuIndex"));
    }

    @Test
    public void keysMapToTheirMasks() throws Exception {
        // mapKey takes one int; char codes such as '2' widen to int.
        Class<?>[] i = {int.class};
        int[][] pairs = {{Phone.LEFT, 1}, {Phone.RIGHT, 2}, {Phone.UP, 4}, {Phone.DOWN, 8}, {Phone.FIRE, 16},
                {Phone.SOFT_LEFT, 32}, {Phone.SOFT_RIGHT, 64}, {'2', 4}, {'4', 1}, {'6', 2}, {'8', 8}, {'5', 16},
                {'1', 128}, {'3', 256}};
        for (int[] p : pairs) {
            // Arrows, fire and soft keys each get one bit from 1 to 64; the digits 2, 4, 6, 8 and
            // 5 share the arrow and fire bits, while 1 and 3 get 128 and 256.
            assertEquals("key " + p[0], p[1], ((Integer) Phone.call("mapKey", i, p[0])).intValue());
        }
    }

    @Test
    public void packedEntriesFindTheirStartOffsets() throws Exception {
        // /packed-test: entry 0 ends at 3, entry 1 is empty (-1), entry 2 ends at 6, entry 3
        // shares entry 2's data; the data bytes count 0, 1, 2 ...
        Class<?>[] t = {String.class, int.class};
        // As the data bytes hold their own offsets, the first byte read is where each entry
        // starts: 0, then 3 for the empty entry after entry 0 ends, 3 for entry 2 and 3 for the
        // entry sharing its data.
        int[] expected = {0, 3, 3, 3};
        for (int k = 0; k < expected.length; k++) {
            java.io.DataInputStream dis = (java.io.DataInputStream) Phone.call("openPackedResource", t, "/packed-test", k);
            assertEquals("entry " + k, expected[k], dis.readByte());
            // Each stream is closed before the next is opened.
            dis.close();
        }
    }
}
