/*
 * Loads boss stages 4, 9, 14 and 19 and checks what their opening scripts did to pool sprites and
 * the shared flags array. It checks which sprites are halted, where one walked or was spawned, and
 * what the choice and confirm boxes wrote. Each test waits for the first overlay, which shows once
 * the script's setup steps are done, and then answers it with fire or arrow keys. halted treats
 * sprite flag 8 as the frozen state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The boss stages' opening scripts, run by the stage's own script holder. */
public class StageScriptTest extends InLevel {
    private static short[] flags() throws Exception {
        return (short[]) Phone.f(canvas, "flags");
    }

    private static void waitOverlay() throws Exception {
        // Polls every 20 ms for up to 8 s and fails if no overlay opened. The extra 100 ms passes
        // before any key is sent.
        long end = System.currentTimeMillis() + 8000;
        while (Phone.overlayCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Phone.overlayCount() > 0);
        Thread.sleep(100);
    }

    private static boolean halted(Object s) throws Exception {
        return (Boolean) Phone.inv(s, "hasFlag", 8);
    }

    @Test
    public void guardAsOpeningFreezesFocusesShakesTalksAndReleases() throws Exception {
        Phone.loadLevel(4);
        // Read before the script runs, so that once the box closes the count must be exactly one
        // higher.
        int fights = flags()[64];
        waitOverlay();
        Object guard = Phone.pool(2);
        assertSame(guard, Phone.f(canvas, "focusSprite"));
        // Pool slots 2, 3 and 4 must all be halted while the box is open, and all released after
        // it closes.
        assertTrue(halted(Phone.pool(3)) && halted(Phone.pool(4)) && halted(guard));
        assertTrue((Boolean) Phone.inv(canvas, "isShaking"));
        // Fire completes the typed line, a second press closes the box.
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.overlayCount());
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.overlayCount());
        Thread.sleep(200);
        assertSame(Phone.player(), Phone.f(canvas, "focusSprite"));
        assertFalse(halted(Phone.pool(3)) || halted(Phone.pool(4)) || halted(guard));
        assertEquals(fights + 1, flags()[64]);
    }

    @Test
    public void guardBsOpeningWalksTheVillagerAsksAndSendsItAway() throws Exception {
        Phone.loadLevel(9);
        Object villager = Phone.pool(5);
        waitOverlay();
        // The walk ended where the script sent it, facing its arrival pose.
        assertEquals(12 * 24, Phone.i(villager, "x"));
        assertEquals(2 * 24, Phone.i(villager, "y"));
        assertEquals(3, ((Integer) Phone.inv(villager, "getAnimState")).intValue());
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        waitOverlay();
        // The choice list: the second item writes 1.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(1, flags()[60]);
        waitOverlay();
        // The confirm box: fire writes 1.
        Phone.key(Phone.FIRE);
        // Within 200 ms of the confirm, the script sets the villager's flag 16 and writes 1 to
        // flags[62].
        assertEquals(1, flags()[61]);
        Thread.sleep(200);
        assertTrue((Boolean) Phone.inv(villager, "hasFlag", 16));
        assertEquals(1, flags()[62]);
    }

    @Test
    public void theHuntersOpeningFadesMovesPosesSpawnsAndRestarts() throws Exception {
        Phone.loadLevel(14);
        Object villager = Phone.pool(4);
        waitOverlay();
        // By the first box the fade is over, and the villager stands at its end point in anim
        // state 1 and is not halted.
        assertFalse((Boolean) Phone.get("transitionActive"));
        assertEquals(12 * 24, Phone.i(villager, "x"));
        assertEquals(2 * 24, Phone.i(villager, "y"));
        assertEquals(1, ((Integer) Phone.inv(villager, "getAnimState")).intValue());
        assertFalse(halted(villager));
        Object spawned = null;
        // Spawned sprites sit after the map's own, between mapCount and activeCount, so only that
        // range is searched for type 22. The last match is kept.
        for (int k = Phone.i(canvas, "mapCount"); k < Phone.i(canvas, "activeCount"); k++) {
            if (Phone.i(Phone.pool(k), "type") == 22) {
                spawned = Phone.pool(k);
            }
        }
        assertNotNull(spawned);
        assertEquals(0, Phone.i(spawned, "x"));
        assertEquals(3 * 24, Phone.i(spawned, "y"));
        assertSame(villager, Phone.f(spawned, "target"));
    }

    @Test
    public void guardDsOpeningWaitsForFireThenCallsTheSubroutine() throws Exception {
        Phone.loadLevel(19);
        waitOverlay();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Thread.sleep(300);
        // The script waits on the fire key with the monsters frozen.
        assertTrue(halted(Phone.pool(3)));
        // The pause keeps the script from moving on while the bomb is placed and flags[63] is set
        // to 5. The new bomb takes index activeCount, so that index is read first.
        Phone.pause(true);
        Object p = Phone.player();
        int bombIndex = Phone.i(canvas, "activeCount");
        Phone.inv(p, "placeBomb", 6, 4, p);
        Object bomb = Phone.pool(bombIndex);
        flags()[63] = 5;
        Phone.pause(false);
        Phone.key(Phone.FIRE);
        Thread.sleep(200);
        assertFalse(halted(Phone.pool(3)));
        // The subroutine counted the monsters (alive: 0) and set off every bomb.
        assertEquals(0, flags()[63]);
        // indexOf -1 means the bomb left the projectiles list. flags[63] dropping from 5 to 0
        // shows the count was rewritten.
        assertEquals(-1, ((Integer) Phone.inv(Phone.f(sprite, "projectiles"), "indexOf", bomb)).intValue());
        assertTrue("the bomb went off and is gone", (Boolean) Phone.inv(bomb, "hasFlag", 64));
    }
}
