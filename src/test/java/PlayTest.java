/*
 * Exercises play on the first stage's map, reloaded before every test, plus a few stages picked
 * for their monsters and some engine parts used on their own. Tests either press keys against the
 * running loop and check where things end up, or pause the loop, call game methods such as
 * spawnBeam, placeBomb, collectItem and updateCollide directly, and read the fields they change.
 * place and spawnBeam take column then row, tile takes row then column, and sprites on tile
 * centres sit 12 pixels in from the 24-pixel grid.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Play on the first island's map, and the rules it rests on. */
public class PlayTest extends InLevel {
    @Before
    public void firstStage() throws Exception {
        // Each test starts on a freshly loaded stage 0, so broken or moved blocks do not carry
        // over between tests.
        Phone.loadLevel(0);
    }

    private static int active() throws Exception {
        // The number of live pool slots; a new sprite goes into the slot at this index.
        return Phone.i(canvas, "activeCount");
    }

    private static void freezeMonsters() throws Exception {
        for (Object m : Phone.monsters()) {
            // Sets flag 8 on every monster listed at that moment.
            Phone.inv(m, "setFlag", 8, true);
        }
    }

    @Test
    public void walkingStopsAtBlocksAndSlidesRoundCorners() throws Exception {
        freezeMonsters();
        Object p = Phone.player();
        // Holding right for 900 ms from the start walks the player until the block stops it.
        Phone.hold(Phone.RIGHT, 900);
        // The breakable block at column 3 stops the walk flush against it.
        assertEquals(48, Phone.i(p, "x"));
        assertEquals(48, Phone.i(p, "y"));
        Phone.pause(true);
        // x 5 puts the player five pixels into column 0, overlapping column 1.
        Phone.setf(p, "x", 5);
        Phone.pause(false);
        // Down from x 5 meets the wall at column 1, row 3: the walker slides left into the free
        // column 0 and goes on down.
        Phone.hold(Phone.DOWN, 500);
        // x 0 shows the slide took it fully into column 0.
        assertEquals(0, Phone.i(p, "x"));
        assertTrue(Phone.i(p, "y") > 48);
    }

    @Test
    public void collisionCodesComeFromTheMapObjectsInTheGrid() throws Exception {
        // tile(3, 1) is row 3, column 1: a wall reads 1, the breakable block at row 2, column 3
        // reads 3, the pushable block at row 10, column 2 reads 2, and free ground reads 0.
        assertEquals(1, Phone.i(Phone.tile(3, 1), "collision"));
        assertEquals(3, Phone.i(Phone.tile(2, 3), "collision"));
        assertEquals(2, Phone.i(Phone.tile(10, 2), "collision"));
        assertEquals(0, Phone.i(Phone.tile(2, 1), "collision"));
        // Rows 0 and 1 lie under the HUD and count as off the map.
        assertEquals(-1, ((Integer) Phone.inv(sprite, "tileAt", 30, 40)).intValue());
        // tileAt takes pixel x then y: x 30 is column 1 and y 80 is row 3, so it returns the wall
        // code 1 of tile(3, 1), while y 40 lies in row 1 and gives -1.
        assertEquals(1, ((Integer) Phone.inv(sprite, "tileAt", 30, 80)).intValue());
    }

    @Test
    public void aBombExplodesInACrossAndBreaksABlock() throws Exception {
        freezeMonsters();
        Object p = Phone.player();
        Object projectiles = Phone.f(sprite, "projectiles");
        Phone.hold(Phone.RIGHT, 900);
        // The bomb is laid on the player's tile, column 2, row 2, beside the breakable block.
        Phone.key(Phone.FIRE);
        // One projectile, and bombsPlaced counts it.
        assertEquals(1, Phone.i(projectiles, "size"));
        assertEquals(1, Phone.getInt("bombsPlaced"));
        // Bomb level 1 allows one bomb at a time.
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.i(projectiles, "size"));
        // Back to column 0 and down out of the bomb's row.
        Phone.hold(Phone.LEFT, 600);
        Phone.hold(Phone.DOWN, 300);
        assertEquals(0, Phone.i(p, "x"));
        assertTrue(Phone.i(p, "y") > 48);
        // Once the player has left it, the bomb's tile blocks walkers.
        assertEquals(4, Phone.i(Phone.tile(2, 2), "collision"));
        // After 3 s the bomb has gone off: the projectile list is empty, the breakable block at
        // column 3 is gone and the player is still in state 1.
        Thread.sleep(3000);
        assertEquals(0, Phone.i(projectiles, "size"));
        assertEquals(0, Phone.i(Phone.tile(2, 3), "collision"));
        assertEquals(1, Phone.i(sprite, "playerState"));
        // The bomb allowance came back.
        Phone.hold(Phone.UP, 300);
        // A second bomb is accepted once the first has gone.
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.i(projectiles, "size"));
    }

    @Test
    public void theFlameCrossStopsAtBlocksAndBreaksOnlyBreakableOnes() throws Exception {
        Phone.pause(true);
        Object p = Phone.player();
        int before = active();
        // A cross from column 2, row 4 with power 2.
        Phone.inv(p, "spawnBeam", 2, 4, 2);
        // Each row holds column, row and animation state, in spawn order: centre, two up, one
        // down, two right and no left arm.
        int[][] expected = {{2, 4, 1}, {2, 3, 4}, {2, 2, 8}, {2, 5, 5}, {3, 4, 3}, {4, 4, 7}};
        assertEquals(expected.length, active() - before);
        for (int k = 0; k < expected.length; k++) {
            Object flame = Phone.pool(before + k);
            // Flames sit on tile centres: column 2 gives 2 * 24 + 12 = 60.
            assertEquals(expected[k][0] * 24 + 12, Phone.i(flame, "x"));
            assertEquals(expected[k][1] * 24 + 12, Phone.i(flame, "y"));
            assertEquals(expected[k][2], ((Integer) Phone.inv(flame, "getAnimState")).intValue());
        }
        // The breakable blocks left and two down begin to break; the arms stop there.
        assertEquals(2, Phone.i(Phone.tile(4, 1), "phase"));
        assertEquals(2, Phone.i(Phone.tile(6, 2), "phase"));
        // A wall stops the arm and stays whole.
        before = active();
        // Power 1 from column 3, row 4.
        Phone.inv(p, "spawnBeam", 3, 4, 1);
        assertEquals(0, Phone.i(Phone.tile(3, 3), "phase"));
        // Only three flames come out, the wall above adding none.
        assertEquals(3, active() - before);
        Phone.pause(false);
    }

    @Test
    public void aFlameSetsOffABombItReaches() throws Exception {
        Phone.pause(true);
        Object p = Phone.player();
        Object projectiles = Phone.f(sprite, "projectiles");
        // The bomb goes into the next pool slot.
        int bombIndex = active();
        // A player-owned bomb on column 4, row 4, where the right arm of a power 2 cross from
        // column 2 ends.
        Phone.inv(p, "placeBomb", 4, 4, p);
        Object bomb = Phone.pool(bombIndex);
        assertEquals(1, Phone.i(projectiles, "size"));
        int before = active();
        Phone.inv(p, "spawnBeam", 2, 4, 2);
        Object tip = null;
        // Finds the flame centred on the bomb's tile, 4 * 24 + 12 = 108 on both axes; a later
        // match would replace an earlier one.
        for (int k = before; k < active(); k++) {
            if (Phone.i(Phone.pool(k), "x") == 4 * 24 + 12 && Phone.i(Phone.pool(k), "y") == 4 * 24 + 12) {
                tip = Phone.pool(k);
            }
        }
        Object monster = Phone.monsters().get(0);
        // The monster stands on column 3, row 4, under the right arm's first flame but not its
        // tip.
        Phone.place(monster, 3, 4);
        // Collision is run on the tip alone.
        Phone.inv(tip, "updateCollide");
        // The tip set the bomb to hitState 3.
        assertEquals(3, Phone.i(bomb, "hitState"));
        // A monster the flame does not reach is spared; one it reaches starts to die.
        assertNotEquals(5, Phone.i(monster, "aiState"));
        // Slot before + 4 is the right arm's first flame, on column 3, row 4, by the spawn order
        // the cross test shows.
        Phone.inv(Phone.pool(before + 4), "updateCollide");
        assertEquals(5, Phone.i(monster, "aiState"));
        // By then the bomb has left the projectile list and no longer occupies tile (4, 4).
        assertEquals(0, Phone.i(projectiles, "size"));
        assertFalse(((Boolean) Phone.f(Phone.tile(4, 4), "tileOccupied")).booleanValue());
        Phone.pause(false);
    }

    @Test
    public void itemsRaiseSpeedBombsAndFireUpToTheirCaps() throws Exception {
        Phone.pause(true);
        Object p = Phone.player();
        // The player stands on column 4, row 6, where each item is laid.
        Phone.place(p, 4, 6);
        // Each row holds the item's delay code, the stat it raises and that stat's cap.
        String[][] kinds = {{"1", "moveSpeed", "moveSpeedMax"}, {"2", "power", "powerMax"}, {"3", "speedLevel", "speedMax"}};
        for (String[] kind : kinds) {
            for (int round = 0; round < 2; round++) {
                int max = Phone.i(sprite, kind[2]);
                // Round 0 starts one below the cap and round 1 at it, so the item must raise the
                // stat by one and then hold it at the cap.
                if (round == 1) {
                    Phone.setf(sprite, kind[1], max);
                } else {
                    Phone.setf(sprite, kind[1], max - 1);
                }
                Object item = Phone.inv(canvas, "createSprite", 7, 0, null, false);
                Phone.setf(item, "x", 4 * 24 + 12);
                Phone.setf(item, "y", 6 * 24 + 12);
                // The delay carries the item's kind code, 1 to 3.
                Phone.setf(item, "delay", Integer.parseInt(kind[0]));
                ((Object[][]) Phone.f(canvas, "tileSprites"))[6][4] = item;
                // The item is collected directly from the player's tile, column 4, row 6.
                Phone.inv(p, "collectItem", 4, 6);
                assertEquals(kind[1], max, Phone.i(sprite, kind[1]));
                // A taken item has delay 0 and mode 1.
                assertEquals(0, Phone.i(item, "delay"));
                assertEquals(1, Phone.i(item, "mode"));
            }
        }
        // The three stats go back to fixed values before play resumes.
        Phone.setf(sprite, "moveSpeed", 5);
        Phone.setf(sprite, "power", 1);
        Phone.setf(sprite, "speedLevel", 1);
        Phone.pause(false);
    }

    @Test
    public void aPushableBlockSlidesOneTileWhenPushed() throws Exception {
        freezeMonsters();
        Phone.pause(true);
        Object p = Phone.player();
        // The player starts on column 0 of row 10, the row of the pushable block at column 2.
        Phone.place(p, 0, 10);
        Phone.pause(false);
        Phone.hold(Phone.RIGHT, 1200);
        // The block moved from column 2 to column 3: row 10 now reads 2 at column 3 and 0 at
        // column 2.
        assertEquals(2, Phone.i(Phone.tile(10, 3), "collision"));
        assertEquals(0, Phone.i(Phone.tile(10, 2), "collision"));
        // The next tile holds a breakable block, so the block goes no further.
        Phone.hold(Phone.RIGHT, 800);
        assertEquals(2, Phone.i(Phone.tile(10, 3), "collision"));
        // The player stays at x 48, column 2, against the block.
        assertEquals(48, Phone.i(p, "x"));
    }

    @Test
    public void aPushNeedsAFreeTileAndAFreePlayer() throws Exception {
        Phone.pause(true);
        Object p = Phone.player();
        // The player stands just left of the block, on column 1, row 10.
        Phone.place(p, 1, 10);
        Object block = Phone.tile(10, 2);
        // dir 8 is set on the block itself before canMove is asked.
        Phone.setf(block, "dir", 8);
        assertTrue((Boolean) Phone.inv(block, "canMove"));
        // State 3, the trapped state, stops the push.
        Phone.setf(sprite, "playerState", 3);
        assertFalse((Boolean) Phone.inv(block, "canMove"));
        Phone.setf(sprite, "playerState", 1);
        // A nonzero delay on the sprite at column 3 marks an item lying there.
        Phone.setf(Phone.tile(10, 3), "delay", 2);
        assertFalse("an item lies there", (Boolean) Phone.inv(block, "canMove"));
        // Cleared again so that only the player's position changes next.
        Phone.setf(Phone.tile(10, 3), "delay", 0);
        // Pushing from above does not move it sideways.
        Phone.place(p, 2, 9);
        assertFalse((Boolean) Phone.inv(block, "canMove"));
        Phone.pause(false);
    }

    @Test
    public void aFlameTrapsThePlayerAndTheFanFreesIt() throws Exception {
        freezeMonsters();
        Object p = Phone.player();
        // Key '1' spends one from the bombs count, read here first.
        int fans = Phone.i(sprite, "bombs");
        // The bomb is laid on the player's own tile, and its flames trap the player.
        Phone.key(Phone.FIRE);
        long end = System.currentTimeMillis() + 4000;
        // Waits up to 4 s for state 3.
        while (Phone.i(sprite, "playerState") != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(3, Phone.i(sprite, "playerState"));
        // A trapped player carries flag 16.
        assertTrue((Boolean) Phone.inv(p, "hasFlag", 16));
        // Freed inside a flame that still burns, the player would be trapped again.
        Thread.sleep(700);
        assertEquals(3, Phone.i(sprite, "playerState"));
        // Key '1' frees the player: state 1, one fewer in bombs, flag 16 cleared.
        Phone.key('1');
        assertEquals(1, Phone.i(sprite, "playerState"));
        assertEquals(fans - 1, Phone.i(sprite, "bombs"));
        assertFalse((Boolean) Phone.inv(p, "hasFlag", 16));
    }

    @Test
    public void anUnfreedTrapCostsALifeAndThePlayerRevivesShielded() throws Exception {
        freezeMonsters();
        // Three lives, so a loss shows as 2.
        Phone.setf(sprite, "lives", 3);
        // With nothing to free it, the trap from the player's own bomb costs a life within 9 s.
        Phone.key(Phone.FIRE);
        long end = System.currentTimeMillis() + 9000;
        while (Phone.i(sprite, "lives") == 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, Phone.i(sprite, "lives"));
        // The revived player is in state 5 and carries a shield sprite.
        assertEquals(5, Phone.i(sprite, "playerState"));
        assertNotNull(Phone.f(Phone.player(), "shieldSprite"));
    }

    @Test
    public void aMonsterTouchKillsAndTheCharmShieldsFromIt() throws Exception {
        Phone.setf(sprite, "lives", 3);
        int charms = Phone.i(sprite, "shields");
        // Key '3' spends a charm and puts the player in state 5.
        Phone.key('3');
        assertEquals(5, Phone.i(sprite, "playerState"));
        assertEquals(charms - 1, Phone.i(sprite, "shields"));
        Object monster = Phone.monsters().get(0);
        Phone.pause(true);
        // The player is moved onto the monster's pixel position while paused.
        Phone.setf(Phone.player(), "x", Phone.i(monster, "x"));
        Phone.setf(Phone.player(), "y", Phone.i(monster, "y"));
        Phone.pause(false);
        Thread.sleep(300);
        // After 300 ms of contact the shield has kept all three lives.
        assertEquals(3, Phone.i(sprite, "lives"));
        // The shield lasts 80 updates; then the touch kills.
        long end = System.currentTimeMillis() + 9000;
        // The monster keeps moving, so the player is put back on it every 100 ms until a life is
        // lost or 9 s pass.
        while (Phone.i(sprite, "lives") == 3 && System.currentTimeMillis() < end) {
            Phone.pause(true);
            Phone.setf(Phone.player(), "x", Phone.i(monster, "x"));
            Phone.setf(Phone.player(), "y", Phone.i(monster, "y"));
            Phone.pause(false);
            Thread.sleep(100);
        }
        assertEquals(2, Phone.i(sprite, "lives"));
    }

    @Test
    public void monstersPatrolByTheirRoutes() throws Exception {
        // Stage 5 has monsters on all four routes, as the last assertion requires.
        Phone.loadLevel(5);
        List<Object> list = Phone.monsters();
        // Start positions are kept by list index, to compare after 1.5 s of play.
        int[][] start = new int[list.size()][];
        for (int k = 0; k < list.size(); k++) {
            start[k] = new int[]{Phone.i(list.get(k), "x"), Phone.i(list.get(k), "y")};
        }
        Thread.sleep(1500);
        boolean[] seen = new boolean[4];
        for (int k = 0; k < list.size(); k++) {
            Object m = list.get(k);
            // The first value of a monster's route data is its route number, 0 to 3, which indexes
            // seen.
            int route = ((short[]) Phone.f(m, "routeDataSrc"))[0];
            int mx = Phone.i(m, "x") - start[k][0], my = Phone.i(m, "y") - start[k][1];
            seen[route] = true;
            assertTrue("route " + route + " moves", mx != 0 || my != 0);
            // Route 0 never changes y and route 1 never changes x; routes 2 and 3 need only to
            // move.
            if (route == 0) {
                assertEquals("across", 0, my);
            } else if (route == 1) {
                assertEquals("up and down", 0, mx);
            }
        }
        assertArrayEquals(new boolean[]{true, true, true, true}, seen);
    }

    @Test
    public void aChaserHeadsForANearbyPlayer() throws Exception {
        Phone.loadLevel(10);
        Object chaser = null;
        // The last monster with hasRule set is taken as the chaser.
        for (Object m : Phone.monsters()) {
            if (((Boolean) Phone.f(m, "hasRule")).booleanValue()) {
                chaser = m;
            }
        }
        Phone.pause(true);
        Object p = Phone.player();
        // The chaser's tile comes from its top-left pixel.
        int col = Phone.i(chaser, "x") / 24, row = Phone.i(chaser, "y") / 24;
        // Two tiles away along a free row or column.
        int[][] spots = {{col - 2, row}, {col + 2, row}, {col, row - 2}, {col, row + 2}};
        for (int[] s : spots) {
            // A spot must lie within the 13 columns and rows 2 to 10, be free, and have a free
            // tile halfway: for the spot two to the left the middle is (col - 2 + col) / 2 = col -
            // 1. If none fits, the player stays where it was.
            if (s[0] >= 0 && s[0] < 13 && s[1] >= 2 && s[1] < 11 && Phone.i(Phone.tile(s[1], s[0]), "collision") == 0
                    && Phone.i(Phone.tile((s[1] + row) / 2, (s[0] + col) / 2), "collision") == 0) {
                Phone.place(p, s[0], s[1]);
                break;
            }
        }
        // Manhattan distance in pixels, taken before and after 250 ms of play.
        int before = Math.abs(Phone.i(p, "x") - Phone.i(chaser, "x")) + Math.abs(Phone.i(p, "y") - Phone.i(chaser, "y"));
        Phone.pause(false);
        Thread.sleep(250);
        // Chasing shows as aiState 3.
        assertEquals(3, Phone.i(chaser, "aiState"));
        int after = Math.abs(Phone.i(p, "x") - Phone.i(chaser, "x")) + Math.abs(Phone.i(p, "y") - Phone.i(chaser, "y"));
        assertTrue(before + " to " + after, after < before);
    }

    @Test
    public void thePathFinderGoesRoundWallsAndGivesUpWhenShutIn() throws Exception {
        // A fresh PathFinder with a map of its own, apart from the level.
        Object finder = Phone.type("PathFinder").newInstance();
        byte[][] grid = new byte[5][5];
        for (int r = 0; r < 4; r++) {
            // Column 2 is a wall on rows 0 to 3, open only on row 4.
            grid[r][2] = 1;
        }
        Phone.inv(finder, "setMap", grid, 5, 5);
        // Pixels, 24 a tile: from row 0, column 0 to row 0, column 4, round the wall's open end.
        int[][] path = (int[][]) Phone.inv(finder, "findPath", 0, 0, 4 * 24, 0);
        int steps = 0;
        int r = 0, c = 0;
        // Steps are row, column pairs, and the array may end in zero rows, so the walk stops at
        // the first 0, 0.
        for (int[] step : path) {
            if (step[0] == 0 && step[1] == 0) {
                break;
            }
            // Each step moves one tile up, down, left or right onto a free cell.
            assertEquals(1, Math.abs(step[0] - r) + Math.abs(step[1] - c));
            r = step[0];
            c = step[1];
            assertEquals(0, grid[r][c]);
            steps++;
        }
        // Four steps down column 0, four along row 4 and four up column 4 make 12, ending on row
        // 0, column 4.
        assertEquals(12, steps);
        assertEquals(0, r);
        assertEquals(4, c);
        // Closing row 4 of column 2 leaves no way round, so findPath returns null.
        grid[4][2] = 1;
        Phone.inv(finder, "setMap", grid, 5, 5);
        assertNull(Phone.inv(finder, "findPath", 0, 0, 4 * 24, 0));
        // A goal 59 steps away along a corridor: the first 50 steps come back.
        Phone.inv(finder, "setMap", new byte[1][60], 1, 60);
        // On a 1 by 60 map the path is cut at 50 steps, one column each from column 1, so the last
        // lands on column 50.
        path = (int[][]) Phone.inv(finder, "findPath", 0, 0, 59 * 24, 0);
        assertEquals(50, path.length);
        assertEquals(50, path[49][1]);
    }

    @Test
    public void shapesPaintInTheColourOfTheirStyle() throws Exception {
        // A bare SpriteData is given one shape at a time.
        Object data = Phone.type("SpriteData").newInstance();
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(40, 40);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        String[] kinds = {"roundRects", "lines", "arcs"};
        int[] rgb = new int[1];
        for (int k = 0; k < 3; k++) {
            // Style 0x1FE0001 is red (0xFF0000) with the fill bit. The line runs along row 20, the
            // other shapes fill (5, 5) to (35, 35).
            Phone.setf(data, kinds[k], new short[][]{{(short) (k == 1 ? 20 : 5), 30, (short) (k == 1 ? 0 : 30), 0x1FE, 1}});
            Phone.setf(data, "partData", new short[][]{{0, (short) (-2 - k), 0, 5}});
            // Blue is set first, so a red pixel can only come from the shape's style.
            g.setColor(0x0000FF);
            Phone.inv(data, "draw", g, sprite.newInstance(), 0, 0, 0, false, false);
            // Pixel (20, 20) lies inside every shape.
            image.getRGB(rgb, 0, 1, 20, 20, 1, 1);
            assertEquals(kinds[k], 0xFF0000, rgb[0] & 0xFFFFFF);
        }
    }

    @Test
    public void theScriptEngineComputesComparesJumpsCallsAndReturns() throws Exception {
        // Paused so the loop runs no scripts while the tables are swapped.
        Phone.pause(true);
        // A bare sprite runs the scripts, apart from any sprite in the level.
        Object s = sprite.newInstance();
        short[][][] saved = (short[][][]) Phone.f(canvas, "scripts");
        short[] savedIds = (short[]) Phone.f(canvas, "scriptIds");
        // flags is the canvas's own array, written in place, so flags 90 to 97 are zeroed before
        // the run.
        short[] flags = (short[]) Phone.f(canvas, "flags");
        short[][] main = {
            {2, 90, 0, 0, 5}, {2, 90, 3, 0, 4}, {2, 91, 0, 1, 0, 90}, {2, 91, 2, 0, 3},
            {3, 91, 2, 0, 10, 0, 5}, {2, 92, 0, 0, 1}, {3, 90, 4, 1, 0, 91, 7}, {2, 93, 0, 0, 1},
            {10, 7}, {2, 94, 0, 0, 1}, {4, 11}, {2, 95, 0, 0, 1}, {0, 2}, {2, 96, 0, 0, 1}, {-1}};
        short[][] called = {{2, 97, 1, 0, 7}, {9}, {-1}};
        try {
            // Two scripts stand in for the level's, with ids 3 and 7; after the call the sprite's
            // scriptId is 1, the index of the called script in this array.
            Phone.setf(canvas, "scripts", new short[][][]{main, called});
            Phone.setf(canvas, "scriptIds", new short[]{3, 7});
            for (int k = 90; k <= 97; k++) {
                flags[k] = 0;
            }
            Phone.setf(s, "scriptId", 0);
            Phone.setf(s, "scriptPos", 0);
            Phone.setf(s, "scriptRunning", true);
            // runScript is handed the entry at the sprite's position and goes on from there until
            // the script calls, waits or ends.
            Phone.inv(s, "runScript", main[0]);
            // The call switched to the called script without running it yet.
            assertEquals(1, Phone.i(s, "scriptId"));
            Phone.inv(s, "runScript", called[0]);
            // The called script's return puts the sprite back in main, at position 9.
            assertEquals(0, Phone.i(s, "scriptId"));
            assertEquals(9, Phone.i(s, "scriptPos"));
            Phone.inv(s, "runScript", main[9]);
            // The jump skipped entry 11 and stopped at the wait.
            assertEquals(12, Phone.i(s, "scriptPos"));
            // Entry 12 is run three times; after that the script has ended, as scriptRunning
            // shows.
            for (int k = 0; k < 3; k++) {
                Phone.inv(s, "runScript", main[12]);
            }
            // Flags 90 to 97 hold the script's results; 93 and 95 keep the 0 they were reset to.
            assertEquals(20, flags[90]);
            assertEquals(17, flags[91]);
            assertEquals(1, flags[92]);
            assertEquals(0, flags[93]);
            assertEquals(1, flags[94]);
            assertEquals(0, flags[95]);
            assertEquals(1, flags[96]);
            assertEquals(7, flags[97]);
            assertFalse((Boolean) Phone.f(s, "scriptRunning"));
        } finally {
            Phone.setf(canvas, "scripts", saved);
            Phone.setf(canvas, "scriptIds", savedIds);
            Phone.pause(false);
        }
    }
}
