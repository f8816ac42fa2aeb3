/*
 * Drives a loaded level through the Phone helper to check four paths: the end of a stage, the game
 * over, saving and continuing, and pausing. It presses keys, waits for numbered states and reads
 * or writes fields on the sprite and canvas that InLevel provides. Those fields are shared statics
 * such as lives, the flags array and saveVersion, so tests that change them put them back before
 * they finish, and a later test does not start from altered counters. noSave is the setup step
 * that removes any earlier save before a test looks for a new one. toMainMenu walks the pause menu
 * back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Clearing a stage, losing the last life, saves and continue, pause and the pause menu. */
public class StageFlowTest extends InLevel {
    /** Leaves a level for the main menu through the pause menu, as a player does. */
    private static void toMainMenu() throws Exception {
        // Each waitState follows a key that changes screens, so the next key reaches the new
        // screen and not the old one.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(20, 5000);
        // From the first pause-menu entry, two DOWN presses reach the main-menu entry, which asks
        // first (state 36). The left soft key accepts, and the 20 s wait allows for the menu to
        // load.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(36, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(4, 20000);
    }

    /** Deletes the store the game writes, so that no save is there. */
    private static void noSave() throws Exception {
        try {
            // Deleting the store alone would leave the hasSaveData field set, so both are cleared.
            // A later true then can only come from a save written after this point.
            javax.microedition.rms.RecordStore.deleteRecordStore("DLZ0");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            // there was none
        }
        Phone.set("hasSaveData", false);
    }

    @Test
    public void clearingAStageShowsTheResultAndTheRightSoftKeyLoadsTheNextStage() throws Exception {
        Phone.loadLevel(2);
        // Killing every monster ends the stage, and the result box must show within 5 s with all
        // three kills counted.
        Phone.killMonsters();
        Phone.waitOverlay(5000);
        assertTrue(((Boolean) Phone.get("resultShown")).booleanValue());
        assertEquals(3, Phone.getInt("killCount"));
        // The right soft key moves on from level 2 to level 3, and no overlay may remain once the
        // new level runs.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(10, 20000);
        assertEquals(3, Phone.getInt("currentLevel"));
        assertEquals(0, Phone.overlayCount());
    }

    @Test
    public void losingTheLastLifeShowsTheResultAndReturnsToTheMenu() throws Exception {
        noSave();
        Phone.loadLevel(0);
        // With one life left, the touch below drops lives to 0, so the result box that follows is
        // the game-over one.
        Phone.setf(sprite, "lives", 1);
        // What a monster's touch does.
        Phone.setf(sprite, "playerState", 4);
        Phone.inv(Phone.player(), "setAnim", 12, false, false);
        Phone.waitOverlay(5000);
        assertEquals(0, Phone.i(sprite, "lives"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(4, 20000);
        // The menu sees the save that the stage start wrote.
        assertTrue(((Boolean) Phone.get("hasSaveData")).booleanValue());
        // lives is shared, so it goes back to 5; otherwise later tests in the same run would start
        // with no lives.
        Phone.setf(sprite, "lives", 5);
    }

    @Test
    public void aStageStartSavesAndContinueLoadsTheSave() throws Exception {
        noSave();
        // Counters that a stage start carries over from the stage before.
        Phone.setf(sprite, "lives", 4);
        Phone.setf(sprite, "bombs", 2);
        Phone.setf(sprite, "shields", 1);
        ((short[]) Phone.f(canvas, "flags"))[10] = 42;
        // The stage start saves 4, 2, 1 and 42 here. The 9s and 0 written afterwards replace them,
        // so the asserts after continue prove that the values came from the save.
        Phone.loadLevel(7);
        // Play goes on after the stage start.
        Phone.setf(sprite, "lives", 9);
        Phone.setf(sprite, "bombs", 9);
        Phone.setf(sprite, "shields", 9);
        ((short[]) Phone.f(canvas, "flags"))[10] = 0;
        toMainMenu();
        assertTrue(((Boolean) Phone.get("hasSaveData")).booleanValue());
        // The level that continue loads comes from the save, not from what the canvas holds.
        Phone.setf(canvas, "currentLevel", (short) 0);
        // Entry 1 is the continue entry. The 20 s wait allows the saved level, 7, to load.
        Phone.menuTo(1);
        Phone.key(Phone.FIRE);
        Phone.waitState(10, 20000);
        assertEquals(7, Phone.getInt("currentLevel"));
        assertEquals(4, Phone.i(sprite, "lives"));
        assertEquals(2, Phone.i(sprite, "bombs"));
        assertEquals(1, Phone.i(sprite, "shields"));
        assertEquals(42, ((short[]) Phone.f(canvas, "flags"))[10]);

        // With that save, a new game asks before it overwrites it.
        toMainMenu();
        // Entry 0 starts a new game, and with a save present it opens one confirm box. The right
        // soft key declines and leaves state 4; fire reopens the box, a second fire accepts, and
        // the new game starts at level 26.
        Phone.menuTo(0);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.overlayCount());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.overlayCount());
        assertEquals(4, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.overlayCount());
        Phone.key(Phone.FIRE);
        Phone.waitState(10, 20000);
        assertEquals(26, Phone.getInt("currentLevel"));
    }

    @Test
    public void theSaveRecordReadsBackFieldForField() throws Exception {
        Phone.loadLevel(0);
        // The pause keeps the running game from changing these fields between the save and the
        // checks.
        Phone.pause(true);
        String[] spriteInts = {"bombs", "shields", "lives", "typeCountA", "playerState", "moveSpeed", "moveSpeedMax", "power",
            "powerMax", "baseCount", "typeCountB", "bonusCount", "speedLevel", "speedMax", "lifeMax", "dropMax"};
        String[] spriteFlags = {"spareFlag", "keyLock", "skipPending"};
        // Original values are kept so they can be put back after the check.
        Object[] saved = new Object[spriteInts.length];
        for (int k = 0; k < spriteInts.length; k++) {
            saved[k] = Phone.f(sprite, spriteInts[k]);
            // Each int gets a distinct value, 11 + k: bombs 11, lives 13, dropMax 26. A field
            // saved into or read from the wrong slot then fails by name.
            Phone.setf(sprite, spriteInts[k], 11 + k);
        }
        for (String name : spriteFlags) {
            Phone.setf(sprite, name, true);
        }
        Phone.setf(canvas, "saveVersion", (short) 3);
        Phone.setf(canvas, "currentLevel", (short) 12);
        Phone.setf(canvas, "gameWonFlag", true);
        Phone.set("saveByte", (byte) 7);
        short[] flags = (short[]) Phone.f(canvas, "flags");
        // A copy of the flags, restored at the end. Each flag is set to k * 3, so flag 5 must read
        // 15 after the load.
        short[] before = flags.clone();
        for (int k = 0; k < flags.length; k++) {
            flags[k] = (short) (k * 3);
        }
        // saveGame and loadGame are called directly. Everything is zeroed in between, so any value
        // that survives must have come from the record.
        Phone.inv(Phone.canvas, "saveGame");
        for (String name : spriteInts) {
            Phone.setf(sprite, name, 0);
        }
        for (String name : spriteFlags) {
            Phone.setf(sprite, name, false);
        }
        Phone.setf(canvas, "saveVersion", (short) 0);
        Phone.setf(canvas, "currentLevel", (short) 0);
        Phone.setf(canvas, "gameWonFlag", false);
        Phone.set("saveByte", (byte) 0);
        java.util.Arrays.fill(flags, (short) 0);
        Phone.inv(Phone.canvas, "loadGame");
        for (int k = 0; k < spriteInts.length; k++) {
            assertEquals(spriteInts[k], 11 + k, Phone.i(sprite, spriteInts[k]));
            Phone.setf(sprite, spriteInts[k], saved[k]);
        }
        for (String name : spriteFlags) {
            assertTrue(name, (Boolean) Phone.f(sprite, name));
            Phone.setf(sprite, name, false);
        }
        assertEquals(3, Phone.i(canvas, "saveVersion"));
        assertEquals(12, Phone.i(canvas, "currentLevel"));
        assertTrue((Boolean) Phone.f(canvas, "gameWonFlag"));
        assertEquals(7, Phone.getInt("saveByte"));
        for (int k = 0; k < flags.length; k++) {
            assertEquals("flag " + k, k * 3, flags[k]);
        }
        // Restores the flags, saveVersion and gameWonFlag that the save test set, then unpauses.
        System.arraycopy(before, 0, flags, 0, flags.length);
        Phone.setf(canvas, "saveVersion", (short) 0);
        Phone.setf(canvas, "gameWonFlag", false);
        Phone.pause(false);
    }

    @Test
    public void theRightSoftKeyOrHidingPausesPlay() throws Exception {
        Phone.loadLevel(0);
        Object p = Phone.player();
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        // While paused, 400 ms of RIGHT must leave the player at x 0.
        Phone.hold(Phone.RIGHT, 400);
        assertEquals(0, Phone.i(p, "x"));
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(((Boolean) Phone.get("paused")).booleanValue());
        Phone.hold(Phone.RIGHT, 300);
        // The message lists every state that could stop movement, so a failure shows which one
        // held.
        assertTrue("x " + Phone.i(p, "x") + " ps " + Phone.i(sprite, "playerState") + " pm " + Phone.get("pauseMenuOpen") + " ta " + Phone.get("transitionActive") + " tv " + Phone.get("toastVisible") + " st " + Phone.state() + " same " + (p == Phone.player()) + " f8 " + Phone.inv(p, "hasFlag", 8) + " ov " + Phone.overlayCount(), Phone.i(p, "x") > 0);
        // pauseApp is called as the platform calls it when the app is hidden. It must pause just
        // as the key does, and the right soft key still resumes.
        Phone.midlet.getClass().getMethod("pauseApp").invoke(Phone.midlet);
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(((Boolean) Phone.get("paused")).booleanValue());
    }

    @Test
    public void thePauseMenuResumesOpensHelpAsksBeforeTheMenuAndOffersExit() throws Exception {
        Phone.loadLevel(0);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(20, 5000);
        // UP from the first entry wraps to the last, index 3. DOWN wraps back to the first, and
        // fire on it returns to play (state 10).
        Phone.key(Phone.UP);
        assertEquals(3, Phone.i(canvas, "pauseMenuIndex"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(10, 5000);
        // Help, and back to the pause menu.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(20, 5000);
        // One DOWN selects help (state 6), and its right soft key returns to state 20.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(6, 5000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(20, 5000);
        // Back to the main menu? The right soft key says no.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitState(36, 5000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(20, 5000);
        // The right soft key closes the menu.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(10, 5000);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(20, 5000);
        // UP from the first entry reaches the last. The left soft key switches to state 100 at
        // once, and a second press there returns to state 20, so play goes on.
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(100, Phone.state());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(20, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(10, 5000);
    }
}
