/*
 * Drives each boss stage of the running game through reflection. bossStage loads a stage; then a
 * test pauses the loop, sets a boss's fields to force one behaviour, resumes play and polls the
 * live objects until the expected effect appears or a deadline passes. The helpers and tests share
 * the inherited sprite and canvas classes and the Phone statics, so every check reads the same
 * game state the loop is changing. Pause and resume bracket each hand edit, and waitFor is the
 * usual way to let time pass; on timeout it fails with a description of the event it awaited.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The boss stages: each boss's behaviour, its lives, and the stage it clears. */
public class BossTest extends InLevel {
    /** Loads a boss stage, closes its opening dialogue, and returns the boss (object 2). */
    private static Object bossStage(int level) throws Exception {
        // The lives count is a static of the sprite class, so it is set on the class itself before
        // the load.
        Phone.setf(sprite, "lives", 9);
        Phone.loadLevel(level);
        // The opening script runs until its dialogue is closed and nothing covers the stage.
        long end = System.currentTimeMillis() + 10000, quiet = System.currentTimeMillis();
        // The loop ends once 800 ms pass with nothing covering the stage, or after 10 s in all;
        // each sighting of a box or a transition restarts the quiet window, so a dialogue page
        // that opens a little later is still caught.
        while (System.currentTimeMillis() - quiet < 800 && System.currentTimeMillis() < end) {
            if (Phone.overlayCount() > 0 || (Boolean) Phone.get("transitionActive")) {
                quiet = System.currentTimeMillis();
                if (Phone.overlayCount() > 0) {
                    // Fire is pressed only while a box is open, to step through the dialogue; a
                    // bare transition gets no key.
                    Phone.key(Phone.FIRE);
                }
            }
            Thread.sleep(40);
        }
        // Slot 2 is returned as the boss even if the loop ran out of time; the tests compare it
        // with the boss fields where they can.
        return Phone.pool(2);
    }

    /**
     * Collects the live pool slots below activeCount whose type matches, skipping any with flag 64
     * set; activeCount is read again on every pass, so sprites added meanwhile are counted.
     */
    private static List<Object> spritesOfType(int type) throws Exception {
        List<Object> list = new ArrayList<Object>();
        for (int k = 0; k < Phone.i(canvas, "activeCount"); k++) {
            Object s = Phone.pool(k);
            if (Phone.i(s, "type") == type && !(Boolean) Phone.inv(s, "hasFlag", 64)) {
                list.add(s);
            }
        }
        return list;
    }

    private static boolean inMonsters(Object s) throws Exception {
        // True while the object is still in the canvas's monsters list; indexOf gives -1 once it
        // has been taken out.
        return ((Integer) Phone.inv(Phone.f(canvas, "monsters"), "indexOf", s)).intValue() != -1;
    }

    /**
     * Polls the check every 20 ms until it holds; the check runs before the deadline is looked at,
     * so a condition that is already true passes even with no time left, and otherwise fail
     * reports what was awaited.
     */
    private static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail(what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * A condition for waitFor that may throw, so checks can make reflective calls directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @Test
    public void guardBRunsAtThePlayerAndLaysABombBesideIt() throws Exception {
        // The boss of stage 9 must be the very object the sprite class holds as guardB.
        final Object guard = bossStage(9);
        assertSame(guard, Phone.f(sprite, "guardB"));
        final Object projectiles = Phone.f(sprite, "projectiles");
        // Waits for the first projectile to be one the guard owns, not one of the player's.
        waitFor("a bomb beside the player", 8000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i(projectiles, "size") > 0 && Phone.f(Phone.inv(projectiles, "get", 0), "owner") == guard;
            }
        });
        Object bomb = Phone.inv(projectiles, "get", 0);
        Object p = Phone.player();
        // Bombs sit at a tile centre and walkers at a tile's top-left, so 12 comes off the bomb
        // before comparing; a bomb at x 132 and a player at x 96 give 132 - 12 - 96 = 24, still
        // within one tile.
        assertTrue(Math.abs(Phone.i(bomb, "x") - 12 - Phone.i(p, "x")) <= 24);
        assertTrue(Math.abs(Phone.i(bomb, "y") - 12 - Phone.i(p, "y")) <= 24);
        // The guard is still in behaviour 1 after laying it.
        assertEquals(1, Phone.i(guard, "behavior"));
    }

    @Test
    public void guardAGoesForAnItemAndFlamesWearItDownToATrapThatTakesALife() throws Exception {
        final Object guard = bossStage(4);
        assertSame(guard, Phone.f(sprite, "guardA"));
        // Paused so the guard, its direction and the item are all set before any update sees them.
        Phone.pause(true);
        Phone.place(guard, 6, 8);
        Phone.setf(guard, "dir", 8);
        int speed = Phone.i(guard, "speedNormal");
        // A type 7 sprite with delay 1 serves as the item; its centre goes on column 8, row 8,
        // that is 8 * 24 + 12 = 204 on both axes, and it is put into the tile grid at [row][col]
        // so the game finds it on that tile.
        final Object item = Phone.inv(canvas, "createSprite", 7, 0, null, false);
        Phone.setf(item, "x", 8 * 24 + 12);
        Phone.setf(item, "y", 8 * 24 + 12);
        Phone.setf(item, "delay", 1);
        ((Object[][]) Phone.f(canvas, "tileSprites"))[8][8] = item;
        Phone.pause(false);
        waitFor("the guard takes the item", 5000, new Check() {
            public boolean ok() throws Exception {
                // Taking the item clears its delay to 0.
                return Phone.i(item, "delay") == 0;
            }
        });
        // The item raised the guard's normal speed by exactly one.
        assertEquals(speed + 1, Phone.i(guard, "speedNormal"));

        // A flame on its tile takes 25 of its 100.
        Phone.pause(true);
        // Moved to column 6, row 4, the tile the flame below is spawned on.
        Phone.place(guard, 6, 4);
        // The first sprite spawnBeam adds takes the slot at activeCount, so that slot holds the
        // flame on the guard's own tile.
        int before = Phone.i(canvas, "activeCount");
        Phone.inv(Phone.player(), "spawnBeam", 6, 4, 1);
        // Collision is run by hand on that one flame while paused, giving a single hit of 25
        // without waiting for the loop.
        Phone.inv(Phone.pool(before), "updateCollide");
        assertEquals(75, Phone.i(guard, "health"));
        // With its health emptied, the loop takes it on to the trap that costs a life.
        Phone.setf(guard, "health", 0);
        Phone.pause(false);
        waitFor("a trap takes a life", 8000, new Check() {
            public boolean ok() throws Exception {
                // One life gone leaves two; the loop below takes the other two.
                return Phone.i(guard, "lifeCount") == 2;
            }
        });
        waitFor("it comes back", 3000, new Check() {
            public boolean ok() throws Exception {
                // Behaviour 1 marks it back in play, checked next with full health of 100 and
                // still listed as a monster.
                return Phone.i(guard, "behavior") == 1;
            }
        });
        assertEquals(100, Phone.i(guard, "health"));
        assertTrue(inMonsters(guard));
        // Each pass empties its health again and waits for the count to reach 1, then 0; a 200 ms
        // sleep follows each drop, before the next health change or the final list check.
        for (int life = 1; life >= 0; life--) {
            final int left = life;
            Phone.setf(guard, "health", 0);
            waitFor("life " + life, 8000, new Check() {
                public boolean ok() throws Exception {
                    return Phone.i(guard, "lifeCount") == left;
                }
            });
            Thread.sleep(200);
        }
        // With no lives left the guard is out of the monsters list.
        assertFalse(inMonsters(guard));
    }

    @Test
    public void aGuardKeepsClearOfItsOwnBombsCrossUntilItsFlamesEnd() throws Exception {
        final Object guard = bossStage(4);
        Phone.pause(true);
        // Heading right along the open row 8 towards its own bomb two tiles on, with no bomb left
        // to lay of its own.
        Phone.place(guard, 4, 8);
        Phone.setf(guard, "behavior", 1);
        Phone.setf(guard, "dir", 8);
        Phone.setf(guard, "spawnedCount", 1);
        // The bomb is laid directly with placeBomb, two tiles ahead on column 6, row 8, with the
        // guard as owner.
        Phone.inv(guard, "placeBomb", 6, 8, guard);
        Object projectiles = Phone.f(sprite, "projectiles");
        // placeBomb appends, so the newest projectile is the last in the list.
        Object bomb = Phone.inv(projectiles, "get", Phone.i(projectiles, "size") - 1);
        Phone.pause(false);
        int maxX = 0;
        long end = System.currentTimeMillis() + 10000;
        // Records the guard's greatest x every 5 ms until the bomb's hitState reaches -1 or 10 s
        // pass.
        while (Phone.i(bomb, "hitState") != -1 && System.currentTimeMillis() < end) {
            maxX = Math.max(maxX, Phone.i(guard, "x"));
            Thread.sleep(5);
        }
        // Its top-left x never reached 120, the left edge of column 5.
        assertTrue(maxX < 5 * 24);
        // While the flames last, row 8, column 5 is not interactable; tile takes the row first.
        assertFalse((Boolean) Phone.f(Phone.tile(8, 5), "interactable"));
        waitFor("the flames end and clear the marks", 5000, new Check() {
            public boolean ok() throws Exception {
                // The tile turns interactable again once the flames end.
                return (Boolean) Phone.f(Phone.tile(8, 5), "interactable");
            }
        });
        // The guard took no hit: its health is still 100.
        assertEquals(100, Phone.i(guard, "health"));
    }

    @Test
    public void theHunterStrikesDownLaysTravellingBombsAndIsHurtByFlames() throws Exception {
        final Object hunter = bossStage(14);
        assertSame(hunter, Phone.f(sprite, "hunter"));
        Phone.pause(true);
        // A player just below it.
        Phone.setf(hunter, "needsRoute", false);
        Phone.setf(hunter, "choice", 1);
        Phone.setf(hunter, "behavior", 0);
        Phone.setf(hunter, "moveCounter", 0);
        Object p = Phone.player();
        // The hunter's tile comes from its top-left pixel by integer division; a hunter at (144,
        // 96) is on column 6, row 4, so the player goes to column 6, row 5.
        Phone.place(p, Phone.i(hunter, "x") / 24, Phone.i(hunter, "y") / 24 + 1);
        // State 1 is the one a freed player returns to, as PlayTest shows.
        Phone.setf(sprite, "playerState", 1);
        Phone.pause(false);
        // The strike lowers it 20 pixels onto the player below.
        int top = Phone.i(hunter, "y"), lowest = 0;
        long end = System.currentTimeMillis() + 3000;
        // Polls every 2 ms, keeping the greatest y seen during behaviour 2, until the player's
        // state turns 4 or 3 s pass.
        while (Phone.i(sprite, "playerState") != 4 && System.currentTimeMillis() < end) {
            if (Phone.i(hunter, "behavior") == 2) {
                lowest = Math.max(lowest, Phone.i(hunter, "y"));
            }
            Thread.sleep(2);
        }
        assertEquals(4, Phone.i(sprite, "playerState"));
        // lowest starts at 0, so this fails if behaviour 2 was never seen; otherwise the deepest
        // point is 20 pixels under where the hunter began.
        assertEquals(top + 20, lowest);

        // Its bombs travel down.
        Phone.pause(true);
        // The player goes to column 0, row 2, away from the bomb.
        Phone.place(p, 0, 2);
        // The bomb takes the next pool slot, so its index is the active count before placing.
        int bombIndex = Phone.i(canvas, "activeCount");
        Phone.inv(hunter, "placeBomb", 6, 4, hunter);
        Object bomb = Phone.pool(bombIndex);
        // The hunter's bomb starts in hitState 2.
        assertEquals(2, Phone.i(bomb, "hitState"));
        int y = Phone.i(bomb, "y");
        Phone.pause(false);
        Thread.sleep(200);
        // After 200 ms of play its y has grown.
        assertTrue(Phone.i(bomb, "y") > y);

        // A flame overlapping it hurts it.
        Phone.pause(true);
        // Behaviour goes back to 0 so the change to 3 asserted below can only come from the hit.
        Phone.setf(hunter, "behavior", 0);
        int before = Phone.i(canvas, "activeCount");
        // The cross is centred one row above the hunter's top-left tile; the flame collided by
        // hand is the first one spawned, in slot before.
        Phone.inv(p, "spawnBeam", Phone.i(hunter, "x") / 24, Phone.i(hunter, "y") / 24 - 1, 1);
        Phone.inv(Phone.pool(before), "updateCollide");
        assertEquals(75, Phone.i(hunter, "health"));
        // The one hit both takes 25 and switches its behaviour to 3.
        assertEquals(3, Phone.i(hunter, "behavior"));
        Phone.setf(hunter, "health", 0);
        Phone.pause(false);
        waitFor("the hunter dies", 4000, new Check() {
            public boolean ok() throws Exception {
                // Done once the hunter leaves the monsters list.
                return !inMonsters(hunter);
            }
        });
    }

    @Test
    public void guardDRollsARollerAndSetsOffARing() throws Exception {
        final Object guard = bossStage(19);
        Phone.key(Phone.FIRE);
        Phone.pause(true);
        Phone.place(guard, 6, 6);
        // canRoll is a static: the loop below waits while it is false and expects it true again
        // once the roller has finished.
        Phone.setf(sprite, "canRoll", true);
        Phone.setf(guard, "behavior", 2);
        Phone.setf(guard, "attackKind", 1);
        Phone.setf(guard, "dir", 8);
        Phone.inv(guard, "setAnim", 7, true, true);
        Object p = Phone.player();
        // The player goes to column 0, row 10, four rows below the guard's row 6.
        Phone.place(p, 0, 10);
        Phone.pause(false);
        waitFor("a roller", 3000, new Check() {
            public boolean ok() throws Exception {
                return !spritesOfType(40).isEmpty();
            }
        });
        // The first type 40 sprite is the roller.
        Object roller = spritesOfType(40).get(0);
        // rollOriginX is the static starting x the roller's travel is measured from.
        int startX = Phone.i(sprite, "rollOriginX"), last = 0;
        long end = System.currentTimeMillis() + 3000;
        // Tracks the roller's greatest x every 5 ms until canRoll returns or 3 s pass.
        while (!(Boolean) Phone.f(sprite, "canRoll") && System.currentTimeMillis() < end) {
            last = Math.max(last, Phone.i(roller, "x"));
            Thread.sleep(5);
        }
        assertTrue((Boolean) Phone.f(sprite, "canRoll"));
        // 12 pixels a tick along the row from the guard's tile centre; it is gone on the tick it
        // reaches 108 pixels past the guard, so the last place it stood is 96 past.
        assertEquals(96, last - startX);
        // From the row it was placed on; by now it may be walking again.
        assertEquals(6 * 24, Phone.i(sprite, "rollOriginY"));

        Phone.pause(true);
        // attackKind 2 with direction 2 sets up the ring from the same behaviour 2.
        Phone.setf(guard, "behavior", 2);
        Phone.setf(guard, "attackKind", 2);
        Phone.setf(guard, "dir", 2);
        Phone.pause(false);
        waitFor("a ring", 3000, new Check() {
            public boolean ok() throws Exception {
                // All nine blasts must be out at once.
                return spritesOfType(41).size() == 9;
            }
        });
        int around = 0;
        // The guard's tile comes from its top-left pixel.
        int gc = Phone.i(guard, "x") / 24, gr = Phone.i(guard, "y") / 24;
        for (Object b : spritesOfType(41)) {
            // Blast positions are tile centres, so 12 comes off before dividing: x 156 gives
            // column (156 - 12) / 24 = 6.
            int c = (Phone.i(b, "x") - 12) / 24, r = (Phone.i(b, "y") - 12) / 24;
            // Counts blasts on the eight tiles around the guard, leaving out the guard's own tile.
            if (Math.abs(c - gc) <= 1 && Math.abs(r - gr) <= 1 && (c != gc || r != gr)) {
                around++;
            }
        }
        // Every neighbour holds a blast; with the guard on column 6, row 6 they cover columns 5 to
        // 7 and rows 5 to 7.
        assertEquals(8, around);
        waitFor("the blasts clear", 2000, new Check() {
            public boolean ok() throws Exception {
                // Within 2 s no blast is left.
                return spritesOfType(41).isEmpty();
            }
        });
    }

    @Test
    public void guardDsLastLifeEndsTheMonstersLeft() throws Exception {
        final Object guard = bossStage(19);
        Phone.key(Phone.FIRE);
        // One life left and no health, so the next life lost is its last.
        Phone.setf(guard, "lifeCount", 1);
        Phone.setf(guard, "health", 0);
        waitFor("the stage is cleared", 10000, new Check() {
            public boolean ok() throws Exception {
                // The whole monsters list must empty, not only the guard's entry.
                return Phone.i(Phone.f(canvas, "monsters"), "size") == 0;
            }
        });
        assertFalse(inMonsters(guard));
    }

    @Test
    public void theCaptainLaunchesAHuntingBombAndSummonsPartsThatClear() throws Exception {
        final Object captain = bossStage(24);
        // The stage 24 boss is the object held as guardC.
        assertSame(captain, Phone.f(sprite, "guardC"));
        Phone.pause(true);
        Object p = Phone.player();
        // The player waits on column 4, row 10 as the bomb's target.
        Phone.place(p, 4, 10);
        // The captain's fields are set by hand so its next update starts attack kind 1 from
        // behaviour 6, with spawnedCount back at 0.
        Phone.setf(captain, "needsRoute", false);
        Phone.setf(captain, "choice", 1);
        Phone.setf(captain, "behavior", 6);
        Phone.setf(captain, "attackKind", 1);
        Phone.setf(captain, "spawnedCount", 0);
        Phone.inv(captain, "setAnim", 0, true, true);
        final Object projectiles = Phone.f(sprite, "projectiles");
        Phone.pause(false);
        // The hunting bomb is the first projectile to appear.
        waitFor("a hunting bomb", 3000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i(projectiles, "size") > 0;
            }
        });
        Object bomb = Phone.inv(projectiles, "get", 0);
        assertSame(captain, Phone.f(bomb, "owner"));
        // Manhattan distance in pixels from the bomb to the player, taken twice 120 ms apart; a
        // smaller second value shows the bomb closing in.
        int far = Math.abs(Phone.i(bomb, "x") - Phone.i(p, "x")) + Math.abs(Phone.i(bomb, "y") - Phone.i(p, "y"));
        Thread.sleep(120);
        int near = Math.abs(Phone.i(bomb, "x") - Phone.i(p, "x")) + Math.abs(Phone.i(bomb, "y") - Phone.i(p, "y"));
        assertTrue(far + " to " + near, near < far);

        Phone.pause(true);
        // bossReady is cleared so its return to true can be watched.
        Phone.setf(sprite, "bossReady", false);
        Phone.setf(captain, "behavior", 6);
        // attackKind 2 from behaviour 6 summons the parts instead.
        Phone.setf(captain, "attackKind", 2);
        Phone.inv(captain, "setAnim", 0, true, true);
        Phone.place(p, 7, 11);
        Phone.pause(false);
        waitFor("three parts", 3000, new Check() {
            public boolean ok() throws Exception {
                // Three type 39 parts must be out together before all of them go.
                return spritesOfType(39).size() == 3;
            }
        });
        waitFor("the parts clear", 4000, new Check() {
            public boolean ok() throws Exception {
                return spritesOfType(39).isEmpty();
            }
        });
        // bossReady is true again once the parts have cleared.
        assertTrue((Boolean) Phone.f(sprite, "bossReady"));

        // A flame overlapping it hurts it.
        Phone.pause(true);
        Phone.setf(captain, "behavior", 0);
        // Health goes back to 100 so the single hit below reads as 75.
        Phone.setf(captain, "health", 100);
        int before = Phone.i(canvas, "activeCount");
        Phone.inv(p, "spawnBeam", Phone.i(captain, "x") / 24, Phone.i(captain, "y") / 24 - 1, 1);
        Phone.inv(Phone.pool(before), "updateCollide");
        assertEquals(75, Phone.i(captain, "health"));
        // The hit also switches its animation state to 6.
        assertEquals(6, ((Integer) Phone.inv(captain, "getAnimState")).intValue());

        // A hunting bomb travelling while the player stands in the leftmost column stops and goes off.
        Phone.place(p, 0, 10);
        // The bomb is laid on column 10, row 3 with the captain as owner and picked out as the
        // newest projectile.
        Phone.inv(captain, "placeBomb", 10, 3, captain);
        final Object hunting = Phone.inv(projectiles, "get", Phone.i(projectiles, "size") - 1);
        Phone.pause(false);
        waitFor("the bomb goes off", 4000, new Check() {
            public boolean ok() throws Exception {
                // Done once that bomb has left the projectile list.
                return ((Integer) Phone.inv(projectiles, "indexOf", hunting)).intValue() == -1;
            }
        });
    }

    @Test
    public void theFirstClearOfTheLastStageTellsTheEndingThenTheMenuFollows() throws Exception {
        // The way there: clearing stage 23 loads the last stage with its ending still to come.
        Phone.setf(canvas, "gameWonFlag", false);
        // gameWonFlag is cleared first so that the coming clear of stage 24 counts as the first.
        Phone.loadLevel(23);
        // The monsters are put into their dying state, the box that follows is closed with the
        // right soft key, and the game moves on into state 10 of the next stage.
        Phone.killMonsters();
        Phone.waitOverlay(8000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(10, 20000);
        // The stage after 23 is 24.
        assertEquals(24, Phone.getInt("currentLevel"));
        // Two rounds: only the first clear shows the story, and the flag it sets keeps the second
        // from doing so.
        for (int round = 0; round < 2; round++) {
            Object captain = bossStage(24);
            boolean first = !(Boolean) Phone.f(canvas, "gameWonFlag");
            assertEquals(round == 0, first);
            Phone.killMonsters();
            // Besides the monsters' state, the captain's health is emptied too.
            Phone.setf(captain, "health", 0);
            Phone.waitOverlay(8000);
            Phone.key(Phone.SOFT_RIGHT);
            // Only the first round goes through the story pages.
            if (first) {
                // The story pages; the left soft key ends them, and the result comes again.
                assertEquals(1, Phone.overlayCount());
                assertEquals(10, Phone.state());
                Phone.key(Phone.SOFT_LEFT);
                waitFor("the result again", 5000, new Check() {
                    public boolean ok() throws Exception {
                        // The result counts as back when it is the only box, resultShown is set
                        // and the script of pool slot 0 has got past position 6.
                        return Phone.overlayCount() == 1 && ((Boolean) Phone.get("resultShown")).booleanValue()
                                && Phone.i(Phone.pool(0), "scriptPos") > 6;
                    }
                });
                Phone.key(Phone.SOFT_RIGHT);
            }
            // In both rounds play ends in state 4 with gameWonFlag set.
            Phone.waitState(4, 20000);
            assertTrue((Boolean) Phone.f(canvas, "gameWonFlag"));
        }
    }
}
