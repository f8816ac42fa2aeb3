/*
 * Starts the phone, picks the new-game entry and plays the tutorial on level 26 by watching the
 * script holder in pool slot 0. Whenever the holder waits, the command at scriptPos of
 * scripts[scriptId] decides the answer. Command 11 gets fire, 26 gets a held key from KEYS, and 22
 * gets a name typed into the TextBox. Once the level changes, the test checks the lessons taught,
 * the trap, the shield and the name, and then the counters level 0 starts with.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game with no save: the tutorial's script runs its lessons, then level 0 loads. */
public class TutorialTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /**
     * Indexed by the lesson number in cmd[3]: 0 to 4 are the arrows and fire, 7 holds '1' and 8
     * holds '3'.
     */
    private static final int[] KEYS = {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.FIRE, 0, 0, '1', '3'};

    @Test
    public void newGameRunsTheTutorialIntoLevelZero() throws Exception {
        Phone.menuTo(0);
        Phone.key(Phone.FIRE);
        Phone.waitState(10, 20000);
        Class<?> sprite = Phone.type("Sprite");
        assertEquals(26, Phone.getInt("currentLevel"));
        assertEquals(5, Phone.i(sprite, "lives"));
        assertEquals(3, Phone.i(sprite, "bombs"));
        assertEquals(3, Phone.i(sprite, "shields"));
        assertEquals(2, Phone.i(sprite, "speedLevel"));
        assertEquals(0, Phone.i(sprite, "power"));

        Object holder = Phone.pool(0);
        short[][][] scripts = (short[][][]) Phone.f(Phone.canvas.getClass(), "scripts");
        Set<Integer> taught = new HashSet<Integer>();
        boolean trappedBeforeFan = false, named = false, shielded = false;
        long end = System.currentTimeMillis() + 90000;
        // Loops until the level changes or 90 s pass. It sleeps 40 ms whenever the holder is not
        // waiting or its position lies outside its script.
        while (Phone.getInt("currentLevel") == 26 && System.currentTimeMillis() < end) {
            int pos = Phone.i(holder, "scriptPos");
            int id = Phone.i(holder, "scriptId");
            if (id < 0 || pos < 0 || pos >= scripts[id].length || !((Boolean) Phone.f(holder, "scriptWaiting")).booleanValue()) {
                Thread.sleep(40);
                continue;
            }
            short[] cmd = scripts[id][pos];
            if (cmd[0] == 11) {
                Phone.key(Phone.FIRE);
            } else if (cmd[0] == 26) {
                // Lesson 7 expects playerState 3 before its key, and lesson 8 expects playerState
                // 5 after its key.
                if (cmd[3] == 7) {
                    trappedBeforeFan = Phone.i(sprite, "playerState") == 3;
                }
                Phone.hold(KEYS[cmd[3]], 250);
                Thread.sleep(400);
                if (cmd[3] == 8) {
                    shielded = Phone.i(sprite, "playerState") == 5;
                }
                taught.add(Integer.valueOf(cmd[3]));
            } else if (cmd[0] == 22) {
                Displayable d = Display.getDisplay(Phone.midlet).getCurrent();
                assertTrue(d instanceof TextBox);
                ((TextBox) d).setString("Bob");
                // The command list and listener are reached by reflection with setAccessible. The
                // first command is fired, as if the name were accepted.
                Method commands = Displayable.class.getDeclaredMethod("getCommands");
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                commands.setAccessible(true);
                listener.setAccessible(true);
                ((CommandListener) listener.invoke(d)).commandAction((Command) ((Vector<?>) commands.invoke(d)).get(0), d);
                assertEquals("Bob", Phone.get("heroName"));
                named = true;
                // Hiding the canvas paused the game; the right soft key resumes it.
                Thread.sleep(200);
                if (((Boolean) Phone.get("paused")).booleanValue()) {
                    Phone.key(Phone.SOFT_RIGHT);
                }
                Thread.sleep(300);
                assertEquals("Bob", Phone.get("textTitle"));
            } else {
                Thread.sleep(40);
            }
        }
        // Lessons 5 and 6 never come up, so the set must hold exactly these seven.
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3, 4, 7, 8)), taught);
        assertTrue("the flame trapped the player before the fan lesson", trappedBeforeFan);
        assertTrue("the charm shielded the player", shielded);
        assertTrue(named);
        Phone.waitState(10, 20000);
        assertEquals(0, Phone.getInt("currentLevel"));
        // The fan was spent, and level 0 starts at bomb level 1.
        assertEquals(2, Phone.i(sprite, "bombs"));
        assertEquals(1, Phone.i(sprite, "power"));
    }
}
