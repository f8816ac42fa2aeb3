/*
 * One class models every kind of game object here: the player, monsters, bosses, bombs, flames,
 * pushable blocks, pickups and script-driven actors, with `type` choosing the per-tick behaviour.
 * `load` or `spawn` binds frame data from `GameCanvas`, and `initBehavior` registers the sprite in
 * the static slots and lists. Each `update` tick advances the animation, runs the script
 * interpreter, then dispatches to one type handler. Movement goes through
 * `computeMove`/`applyMove`, which test the collision values of the `GameCanvas.tileSprites` grid.
 * Static fields hold state shared by all instances: player stats, enemy slots, and the
 * `projectiles` and `enemies` lists. Scripts are arrays of commands run by `runScript`; they chain
 * through `nextCommand`, use `scriptStack` for calls, and pause until `resumeScript` or
 * `nextCommand` is called back.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	public int row;
	public int col;
	/**
	 * Blocking value of a tile sprite. `computeMove` treats 0 as passable and anything else as
	 * solid. Blasts break values 2 and 3 but stop at 1. A resting bomb sets its cell to 4 once the
	 * player has stepped off it, and flames pass through 4.
	 */
	public int collision;
	/**
	 * On a tile cell, the kind of pickup lying there, with 0 meaning none. `collectItem` maps 1 to
	 * speed, 2 to bomb count and 3 to blast range.
	 */
	public int delay;
	/**
	 * Block state for `updateBuild`: 0 waits for a push, 1 is sliding one tile, 2 is breaking.
	 * `setPhase` moves a block to 2.
	 */
	public int phase;
	/**
	 * Pickup state read by `updateMode`: 0 lying, 1 collected, 2 burned. Values 1 and 2 remove the
	 * pickup.
	 */
	public int mode;
	public int heading;
	/**
	 * Bomb state in `updateMoving`: 1 resting with its fuse running, 2 sliding with the fuse
	 * paused, 3 exploding, -1 finished. The tile cell under a bomb carries a matching copy.
	 */
	public int hitState;
	/**
	 * Fuse length in ticks. A resting bomb explodes when its `age` reaches this value.
	 */
	public int timeout = 40;
	public Sprite owner;
	/**
	 * While true, `update` stops copying `speedLevel` into `frameTick`, so the blast range of
	 * player bombs stays fixed.
	 */
	public static boolean keyLock = false;
	public static boolean skipPending = false;
	/**
	 * Pixels the player moves per tick. A speed pickup raises it by 1, up to `moveSpeedMax`.
	 */
	public static int moveSpeed = 5;
	public static int moveSpeedMax = 8;
	/**
	 * Number of bombs the player may have out at once. `updateBehavior` copies it into `shotLimit`
	 * every tick.
	 */
	public static int power = 1;
	public static int powerMax = 4;
	/**
	 * `shotLimit` caps `shotCount`. `shotCount` rises when the player places a bomb and falls when
	 * that bomb explodes.
	 */
	public static int shotLimit;
	public static int shotCount;
	public static int frameTick = 0;
	public static int speedLevel = 1;
	public static int speedMax = 4;
	/**
	 * Charges the player spends with key 128 to break out of `playerState` 3.
	 */
	public static int bombs = 4;
	public static int lifeMax = 9;
	/**
	 * Charges the player spends with key 256 to enter the shielded `playerState` 5.
	 */
	public static int shields = 4;
	public static int dropMax = 9;
	/**
	 * Remaining player lives. Each finished death animation takes one, and reaching 0 calls `die`
	 * on the player.
	 */
	public static int lives = 9;
	public int startTick;
	public int currentTick;
	/**
	 * Player mode read by many handlers: 1 idle, 2 walking, 3 trapped in smoke, 4 dying, 5
	 * shielded, 6 turning in place with key-driven facing. Enemies skip harming the player in
	 * state 5.
	 */
	public static int playerState;
	public Sprite shieldSprite;
	public int subState;
	public boolean active = false;
	public boolean hasRule;
	public int routeType;
	public int routeDir;
	public int routeAxis;
	public int aiState;
	/**
	 * Static slots filled by `initBehavior` for types 14, 33, 34, 35 and 36. Damage, bombing and
	 * death code compares against them by identity.
	 */
	public static Sprite hunter;
	public static Sprite guardA;
	public static Sprite guardB;
	public static Sprite guardC;
	public static Sprite guardD;
	public int behavior;
	/**
	 * Cap on `spawnedCount` for bombs dropped while wandering. A bomb-count pickup taken by an
	 * enemy raises it, up to that enemy's `spawnLimit`.
	 */
	public static int bonusCount = 1;
	/**
	 * Counters and caps for pickups left by broken blocks. Script command 73 sets the caps, and
	 * `randomSpawn` stops placing a kind once its counter reaches its cap.
	 */
	public static int baseCount;
	public static int baseMax;
	public static int typeCountA;
	public static int typeMaxA;
	public static int typeCountB;
	public static int typeMaxB;
	/**
	 * Live bombs. `placeBomb` adds to it, and explosions or flames remove from it.
	 */
	public static ObjectList projectiles = new ObjectList();
	/**
	 * Scripted enemies of types 14 and 33 to 36, which use `health`/`behavior` instead of
	 * `aiState`.
	 */
	public static ObjectList enemies = new ObjectList();
	public static boolean spareFlag = false;
	/**
	 * Ticks since the last key activity. At 100 or more the idle player plays animation 16.
	 */
	public static int tickCount;
	public int x;
	public int y;
	/**
	 * Ground-level y. The hit box and shadow use it, and scripted moves update it and then copy it
	 * into `y`.
	 */
	public int baseY;
	public SpriteData frameSet;
	/**
	 * Animation cursor shared with `frameSet.advanceFrame`. [0] is the frame value drawn and used
	 * for bounds, [1] the animation index, and [2] and [3] the counters returned by `getSubFrame`
	 * and `getLoopFrame`.
	 */
	private int[] frameBuf = new int[4];
	private boolean blocked;
	public boolean animDone;
	public short[] imageIds;
	private boolean frozen;
	private boolean loop = true;
	public boolean hurt;
	public boolean stateChanged;
	public boolean moving = false;
	/**
	 * Index in `GameCanvas.spritePool` of a sprite whose script waits for this scripted move to
	 * finish; -1 means none.
	 */
	private short triggerStop = -1;
	/**
	 * Action played during a scripted move. `playArrivalAnim` also uses it to choose the facing at
	 * the end.
	 */
	private byte triggerA;
	/**
	 * Divisor that turns the remaining distance into a step count in `update`, so a larger value
	 * means fewer, larger steps.
	 */
	private byte speedDiv;
	public short targetX;
	public short targetY;
	public static Sprite player;
	public ObjectList actionQueue = new ObjectList();
	public Sprite target;
	public int type;
	/**
	 * 68 sets bits 64 and 4, the same bits `die` sets. A fresh sprite is therefore skipped by
	 * `update` and `paint` until `load`, `spawn` or a script sets its flags.
	 */
	public int flags = 68;
	public short id;
	public int dir;
	public byte count = 1;
	public short progress;
	public short age;
	private short[] routeDataSrc;
	private short[] boundsA = new short[4];
	private short[] boundsB = new short[4];
	public short[] hitBoxA = new short[4];
	public short[] hitBoxB = new short[4];
	public short[] boxOffset = new short[4];
	public short[] boxOut = new short[4];
	public int dx;
	public int dy;
	public int accelX;
	public int accelY;
	public int speedStep;
	public int spawnX;
	public int spawnY;
	public byte[] scriptData;
	public byte scriptIndex;
	public static final byte[] emptyBytes = new byte[0];
	public int tileCol;
	public int tileRow;
	/**
	 * Last array returned by `computeMove`. Index 0 is 1 when the way was free, and index 1 is the
	 * blocking tile value.
	 */
	public int[] moveResult;
	/**
	 * Side of a block the player is pressing, set by `pushBlocks`: 4 for the left side, 8 right, 1
	 * top, 2 bottom, 0 none.
	 */
	public int touchSide = 0;
	public int stepCount = 0;
	/**
	 * A slide takes this many ticks, moving `tileFlagsB[0]` / `stepTotal` pixels each tick.
	 */
	public int stepTotal = 4;
	/**
	 * Ticks the player has pushed in a row. Reaching 5 starts the slide.
	 */
	public int pushCount = 0;
	public boolean tileOccupied = false;
	public int idleTicks;
	/**
	 * True while this enemy has a bomb on the field, which stops `moveTowardTarget` from dropping
	 * another.
	 */
	public boolean claimed;
	public static PathFinder pathFinder = new PathFinder();
	public int pathIndex;
	public int[][] path = null;
	public int pathSteps = 0;
	public boolean interactable = true;
	public boolean needsRoute = true;
	public int choice;
	public int roll;
	public int moveCounter;
	public int speedNormal = 5;
	public int speedNormalMax = 8;
	public int routeSpeed = 1;
	public int routeSpeedMax = 4;
	public int spawnedCount = 0;
	public int spawnLimit = 4;
	/**
	 * Enemies lose `damage` (25) per hit, so 100 `health` falls to 0 after four hits.
	 */
	public int health = 100;
	/**
	 * Lives of a guard. Each finished death animation takes one, and `health` resets to 100 while
	 * any remain.
	 */
	public int lifeCount = 3;
	public static int damage = 25;
	public int attackKind;
	public static Sprite bossPartA;
	public static Sprite bossPartB;
	public static Sprite bossPartC;
	/**
	 * False while the three summoned parts from boss attack kind 2 are alive. `updateBossTimer`
	 * sets it back to true.
	 */
	public static boolean bossReady = true;
	public static int bossTimer = 300;
	public static int bombIndex = 0;
	public static int rollDir;
	public static int rollOriginX;
	public static int rollOriginY;
	/**
	 * Only one roller can exist. The guard clears `canRoll` when it spawns one, and the roller
	 * sets it again when it ends.
	 */
	public static boolean canRoll = true;
	/**
	 * Gates the per-tick logic of type 11 smoke sprites in `update`.
	 */
	public static boolean canAct = true;
	/**
	 * When false, bombs and flames skip their logic and their `age` does not advance.
	 */
	public static boolean canMove = true;
	/**
	 * Index into `GameCanvas.scripts` of the script this sprite runs; -1 means none. `scriptPos`
	 * is the current entry within it.
	 */
	public int scriptId = -1;
	public int scriptPos = -1;
	public boolean scriptRunning = false;
	public boolean scriptWaiting;
	/**
	 * Return points pushed by call command 10, each an int pair {script index, entry to resume}.
	 */
	public Stack scriptStack = new Stack();
	public short waitTicks;
	public boolean triggered;

	private void loadTiles(int id) {
		// Copies the image ids of sprite data `id` into this instance's own short array.
		GameCanvas.loadSprite(id);
		SpriteData sd = GameCanvas.sprites[id];
		imageIds = new short[sd.imageIds.length];
		for (int i = 0; i < sd.imageIds.length; i++) {
			if (imageIds == null) {
				GameCanvas.imageRefCounts[sd.imageIds[i]]++;
			}
			imageIds[i] = (short) sd.imageIds[i];
		}
	}

	/**
	 * Reads one map object record. The reads must stay in this order because each one consumes
	 * stream bytes: a skipped short, type, start animation, flags, count, route length, position,
	 * four box shorts and the route data.
	 */
	public final void load(DataInputStream dis, short id) throws Exception {
		this.id = id;
		dis.readShort();
		type = dis.readUnsignedByte();
		frameSet = GameCanvas.loadSprite(type);
		loadTiles(type);
		int animState = dis.readUnsignedByte();
		flags = dis.readInt();
		// Bit 0x100 adds the sprite to GameCanvas.eventList.
		if ((flags & 0x100) != 0) {
			GameCanvas.eventList.add(this);
		}
		byte readCount;
		// A stored count of 10 leaves the default count of 1.
		if ((readCount = dis.readByte()) != 10) {
			count = readCount;
		}
		// The stored byte is halved to give the number of route shorts; for example, 8 gives 4
		// entries.
		int rsLen = dis.readByte() >> 1;
		x = dis.readShort();
		baseY = dis.readShort();
		y = baseY;
		GameCanvas.mapData[id * 4] = dis.readShort();
		GameCanvas.mapData[id * 4 + 1] = dis.readShort();
		GameCanvas.mapData[id * 4 + 2] = dis.readShort();
		GameCanvas.mapData[id * 4 + 3] = dis.readShort();
		routeDataSrc = new short[rsLen];
		for (int i = 0; i < rsLen; i++) {
			routeDataSrc[i] = dis.readShort();
		}
		System.arraycopy(GameCanvas.mapData, id << 2, boxOffset, 0, 4);
		// `frameSet` must be assigned before `setAnim`, because `setAnim` reads frame values and
		// sequence info from it.
		setAnim(animState, true, true);
		// Version bit 2 of the sprite data replaces `hitBoxA` with the box (0, 0, 1, 1).
		if ((frameSet.version & 2) != 0) {
			hitBoxA[0] = 0;
			hitBoxA[1] = 0;
			hitBoxA[2] = 1;
			hitBoxA[3] = 1;
		}
		scriptIndex = 0;
	}

	/**
	 * Builds a runtime object with no map record. Route data and box offsets are filled with -1,
	 * and `this` is returned so callers can chain, as command 25 does.
	 */
	public final Sprite spawn(int id, int type, int animState, int flags2) {
		this.id = (short) id;
		this.type = type;
		this.frameSet = GameCanvas.loadSprite(type);
		this.loadTiles(type);
		this.routeDataSrc = new short[]{-1, -1, -1, -1};
		this.boxOffset = new short[]{-1, -1, -1, -1};
		this.flags = flags2;
		this.setAnim(animState, true, true);
		if ((this.frameSet.version & 2) != 0) {
			this.hitBoxA[0] = 0;
			this.hitBoxA[1] = 0;
			this.hitBoxA[2] = 1;
			this.hitBoxA[3] = 1;
		}
		this.scriptIndex = 0;
		return this;
	}

	/**
	 * Sprites whose id falls in 0 to `mapCount-1` keep their data and only get flags 20 (bits 16
	 * and 4). All others are reset field by field and get flags 84 (bits 64, 16 and 4).
	 */
	public final void clearState() {
		if (id < GameCanvas.mapCount && id >= 0) {
			flags = 20;
			return;
		}
		scriptData = null;
		scriptIndex = 0;
		hurt = false;
		for (int i = 0; i < boxOffset.length; i++) {
			boxOffset[i] = 0;
			boxOut[i] = 0;
			hitBoxA[i] = 0;
			hitBoxB[i] = 0;
		}
		id = 0;
		progress = 0;
		age = 0;
		type = 0;
		spawnX = 0;
		spawnY = 0;
		dir = 0;
		flags = 84;
		target = null;
		count = 1;
		routeDataSrc = null;
		animDone = false;
		// `resetFrame` must run before `frameSet` becomes null, because it only touches the frame
		// buffer and needs no frame data.
		resetFrame();
		frameSet = null;
		imageIds = null;
		loop = true;
		frozen = false;
		x = 0;
		baseY = 0;
		y = 0;
		dx = 0;
		dy = 0;
	}

	public final boolean hasFlag(int bit) {
		if ((flags & bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bits 16 and 64 change what is drawn and updated (`paint` tests 16 and 64, `update` tests
	 * 64), so changing either one rebuilds the draw order. For example, `die` with 68 rebuilds
	 * because 68 contains 64.
	 */
	public final void setFlag(int bit, boolean on) {
		if (on) {
			flags |= bit;
		} else {
			flags &= ~bit;
		}
		if ((bit & 16) != 0 || (bit & 64) != 0) {
			GameCanvas.rebuildDrawOrder();
		}
	}

	private void restart() {
		// Restarts at entry 0 of this sprite's `scriptData` and clears bits 64, 16 and 4, so the
		// sprite is updated and drawn again.
		startScript((byte) 0);
		setFlag(84, false);
	}

	/**
	 * When `levelId` is non-negative and differs from `saveVersion`, only the skip-load flag is
	 * set before the state change. Otherwise `tx` becomes the current level first.
	 */
	private static void gotoLevel(short levelId, short tx, int ty, int tz, boolean fade) {
		GameCanvas.clearKeys();
		if (GameCanvas.saveVersion != levelId && levelId >= 0) {
			GameCanvas.skipLoad = true;
			GameCanvas.getInstance().changeState(10, 7, null);
			return;
		}
		GameCanvas.currentLevel = tx;
		GameCanvas.getInstance().changeState(10, 7, null);
	}

	/**
	 * `scriptData` stores pairs per index: [index*2] is an action and [index*2+1] is 1 for
	 * looping. A negative action leaves the current animation, age and queue untouched.
	 */
	private void playScript(byte index, boolean restart) {
		if (index < 0 || scriptData == null) {
			return;
		}
		byte act;
		if ((act = scriptData[index * 2 + 0]) >= 0) {
			age = 0;
			setAction(act, restart);
			loop = scriptData[index * 2 + 1] == 1;
			scriptIndex = index;
			actionQueue.clear();
		}
	}

	private void startScript(byte index) {
		playScript(index, true);
	}

	public final void setAction(int act, boolean restart) {
		setAnim(act, restart, true);
	}

	/**
	 * Only block types take their collision from the animation. sequenceInfo has 5 bytes per
	 * animation, and byte 0 carries bits 4 and 8: neither bit gives 1, bit 8 alone gives 3, both
	 * give 2, and bit 4 alone gives 0. The player is forced to 0 so it never blocks movement
	 * checks.
	 */
	private void updateTerrain(int index) {
		byte fd = frameSet.sequenceInfo[0 + index * 5];
		if (type == 6 || type == 15 || type == 19 || type == 37 || type == 38) {
			if ((fd & 4) == 0 && (fd & 8) == 0) {
				collision = 1;
			} else if ((fd & 8) != 0) {
				collision = 3;
			}
			if ((fd & 4) != 0 && (fd & 8) != 0) {
				collision = 2;
			}
			if ((fd & 4) != 0 && (fd & 8) == 0) {
				collision = 0;
			}
		}
		// Runs after the type check so the player's collision is always 0, whatever animation it
		// plays.
		if (this == player) {
			collision = 0;
		}
	}

	private void setAsPlayer() {
		// Makes this the static `player` that every other handler tests against and reads from.
		scriptData = emptyBytes;
		player = this;
	}

	public final void handleInput() {
		// Any held or pressed key restarts the idle count that leads to animation 16.
		if (GameCanvas.anyKeyHeld() || GameCanvas.anyKeyPressed()) {
			tickCount = 0;
		}
		// Horizontal keys are tested first and vertical keys second. When both are held, the
		// vertical branch zeroes `dx`, so vertical movement wins. A shielded player (state 5)
		// stays shielded while walking.
		if (GameCanvas.isKeyHeld(1)) {
			dir = 4;//左
			dx = -moveSpeed;
			dy = 0;
			if (playerState != 5) {
				setPlayerState(2);
			}
			setAnim(6, false, true);
		} else if (GameCanvas.isKeyHeld(2)) {
			dir = 8;
			dx = moveSpeed;
			dy = 0;
			if (playerState != 5) {
				setPlayerState(2);
			}
			setAnim(5, false, true);
			canMove = true;
		}

		if (GameCanvas.isKeyHeld(4)) {
			dir = 1;
			dy = -moveSpeed;
			dx = 0;
			if (playerState != 5) {
				setPlayerState(2);
			}
			setAnim(7, false, true);
		} else if (GameCanvas.isKeyHeld(8)) {
			dir = 2;
			dy = moveSpeed;
			dx = 0;
			if (playerState != 5) {
				setPlayerState(2);
			}
			setAnim(4, false, true);
		}
		// 放置炸弹
		if (GameCanvas.isKeyPressed(16) && shotCount < shotLimit) {
			int[] ct = tileIndexOf(x, y);
			tileCol = ct[0];
			tileRow = ct[1];
			if (GameCanvas.tileSprites[tileRow][tileCol].hitState != 1) {
				placeBomb(tileCol, tileRow, this);
				shotCount++;
				GameCanvas.bombsPlaced++;
			}
		}
		// The shield lasts 80 ticks, counted from `startTick` in `updateBehavior` case 5.
		// `shieldSprite` is a type 18 sprite that follows the player through `updateFollow`.
		if (GameCanvas.isKeyPressed(256) && shields > 0 && playerState != 5) {
			dy = 0;
			dx = 0;
			GameCanvas.clearKeys();
			playerState = 5;
			shields--;
			canMove = true;
			startTick = age;
			shieldSprite = GameCanvas.createSprite(18, 0, null, true);
			shieldSprite.count++;
			shieldSprite.subState = 1;
		}
	}

	/**
	 * Releasing a direction zeroes only its own axis. The idle state and a facing animation (up 3,
	 * down 0, left 2, right 1) are chosen only when the other axis is also still, and states 3 and
	 * 5 are kept.
	 */
	public final void handleKeyRelease() {
		if (GameCanvas.isKeyReleased(4)) {
			dy = 0;
			if (dx == 0) {
				if (playerState != 3 && playerState != 5) {
					setPlayerState(1);
				}
				setAnim(3, false, true);
			}
		}

		if (GameCanvas.isKeyReleased(8)) {
			dy = 0;
			if (dx == 0) {
				if (playerState != 3 && playerState != 5) {
					setPlayerState(1);
				}
				setAnim(0, false, true);
			}
		}

		if (GameCanvas.isKeyReleased(1)) {
			dx = 0;
			if (dy == 0) {
				if (playerState != 3 && playerState != 5) {
					setPlayerState(1);
				}
				setAnim(2, false, true);
			}
		}

		if (GameCanvas.isKeyReleased(2)) {
			dx = 0;
			if (dy == 0) {
				if (playerState != 3 && playerState != 5) {
					setPlayerState(1);
				}
				setAnim(1, false, true);
			}
		}
	}

	/**
	 * Uses the same facing map as `handleKeyRelease`, but reads `player.dir`. After 100 idle ticks
	 * it plays animation 16 instead.
	 */
	private void faceTarget() {
		if (tickCount >= 100) {
			setAnim(16, false, true);
			return;
		}

		switch (player.dir) {
			case 1:
				setAnim(3, false, true);
				break;
			case 2:
				setAnim(0, false, true);
				break;
			case 4:
				setAnim(2, false, true);
				break;
			case 8:
				setAnim(1, false, true);
				break;
			default:
				setAnim(0, false, true);
				break;
		}
	}

	/**
	 * Maps `dir` to the turning animations used in player state 6: up 20, down 17, left 19, right
	 * 18, and 17 for any other value.
	 */
	private int getAnimIndex() {
		int index = 0;

		switch (dir) {
			case 1:
				index = 20;
				break;

			case 2:
				index = 17;
				break;

			case 4:
				index = 19;
				break;

			case 8:
				index = 18;
				break;

			default:
				index = 17;
				break;
		}

		return index;
	}

	private void updateBehavior() {
		// `shotLimit` is refreshed from `power` every tick, so a bomb-count pickup takes effect at
		// once.
		shotLimit = power;
		int[] playerTile = tileIndexOf(x, y);
		collectItem(playerTile[0], playerTile[1]);
		short[] playerBox = getBoundsB(hasFlag(1));
		// Touching any enemy kills the player unless shielded: animation 12 starts, and state 4
		// waits for it to finish.
		for (int ei = 0; ei < enemies.size; ei++) {
			Sprite enemySprite = (Sprite) enemies.get(ei);
			if (overlaps(playerBox, enemySprite.getBoundsA(enemySprite.hasFlag(1))) && playerState != 5) {
				setAnim(12, false, false);
				playerState = 4;
			}
		}
		switch (playerState) {
			case 1:
				faceTarget();
				break;

			case 2:
				break;

			// While trapped, a held key nudges the player 1 pixel only on ticks where `age` is a
			// multiple of 10. Key 128 spends a bomb charge to unhide the player and return to idle
			// facing down.
			case 3:
				if (GameCanvas.isKeyHeld(4) && age % 10 == 0) {
					dy = -1;
				}

				if (GameCanvas.isKeyHeld(8) && age % 10 == 0) {
					dy = 1;
				}

				if (GameCanvas.isKeyHeld(1) && age % 10 == 0) {
					dx = -1;
				}

				if (GameCanvas.isKeyHeld(2) && age % 10 == 0) {
					dx = 1;
				}
				handleKeyRelease();
				if (bombs > 0 && GameCanvas.isKeyPressed(128)) {
					canAct = true;
					setFlag(16, false);
					setPlayerState(1);
					dir = 2;
					bombs--;
				}
				break;

			// After the death animation, a remaining life respawns the player shielded with 3 bomb
			// and 3 shield charges. When `lives` reaches 0 the player sprite dies instead.
			case 4:
				dy = 0;
				dx = 0;
				if (animDone) {
					lives--;
					if (lives != 0) {
						setPlayerState(5);
						startTick = age;
						shieldSprite = GameCanvas.createSprite(18, 0, null, true);
						shieldSprite.subState = 1;
						setAnim(0, false, true);
						bombs = 3;
						shields = 3;
					}
					if (lives == 0) {
						die();
					}
				}
				break;

			case 5:
				currentTick = age;
				// The equality test fires once, exactly 80 ticks after `startTick`. It tells the
				// shield sprite (subState 2) to remove itself.
				if (currentTick - startTick == 80) {
					shieldSprite.subState = 2;
					setPlayerState(1);
				}
				//保护罩动画
				if (skipPending) {
					dy = 0;
					dx = 0;
					switch (dir) {
						case 1:
							setAnim(11, false, false);
							break;
						case 2:
							setAnim(8, false, false);
							break;
						case 4:
							setAnim(10, false, false);
							break;
						case 8:
							setAnim(9, false, false);
							break;
						default:
							setAnim(8, false, false);
							break;
					}
					if (animDone) {
						skipPending = false;
						faceTarget();
					}
					checkTargetHits();
				}
				break;

			case 6:
				if (GameCanvas.isKeyHeld(4)) {
					dir = 1;
				}

				if (GameCanvas.isKeyHeld(8)) {
					dir = 2;
				}

				if (GameCanvas.isKeyHeld(1)) {
					dir = 4;
				}

				if (GameCanvas.isKeyHeld(2)) {
					dir = 8;
				}

				setAnim(getAnimIndex(), false, false);

				if (GameCanvas.isKeyPressed(2048)) {
					setPlayerState(1);
				}

				break;

			default:
				if (tickCount >= 100) {
					setAnim(16, false, true);
				}
				break;
		}
		// Every state ends by applying `dx`/`dy` through the tile collision check.
		applyMove();
	}

	/**
	 * Shield overlay. It sits 3 pixels left of and 2 pixels above the player while the player
	 * stays shielded and not hidden by flag 16. Otherwise it switches to subState 2 and dies.
	 */
	private void updateFollow() {
		if (player.hasFlag(16)) {
			subState = 2;
		}
		if (playerState != 5) {
			subState = 2;
		}
		switch (subState) {
			case 1:
				x = player.x - 3;
				y = player.y - 2;
				return;

			case 2:
				die();
				break;

			default:
				break;
		}
	}

	/**
	 * Smoke that traps `target`. In animation 0 it waits; at age 50 it switches to animation 1, or
	 * to animation 2 if the trapped player has broken free (state 1).
	 */
	private void updateTarget() {
		x = target.x;
		y = target.y;
		if (getAnimState() != 0) {
			x = target.x + 6;
		}
		switch (getAnimState()) {
			case 0:
				if (age == 50) {
					setAnim(1, false, false);
				}
				if (target == player && playerState == 1) {
					setAnim(2, false, false);
					return;
				}
				break;
			case 1:
				// At sub-frame 2, loop frame 0 of animation 1, the smoke unhides the target and
				// starts its death. The player enters state 4, and guards get `behavior` 4, which
				// their update turns into the life-loss animation.
				if (getSubFrame() == 2 && getLoopFrame() == 0) {
					target.setFlag(16, false);
					if (target == player) {
						target.setAnim(12, false, true);
						setPlayerState(4);
					} else if (target == guardA) {
						target.setAnim(8, false, true);
						target.behavior = 4;
					} else if (target == guardB) {
						target.setAnim(8, false, true);
						target.behavior = 4;
					} else if (target == guardD) {
						target.setAnim(12, false, true);
						target.behavior = 4;
					}
				}
				if (animDone) {
					die();
					return;
				}
				break;

			case 2:
				if (animDone) {
					die();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Hits everything under this sprite's A box. Tiles are checked only in the 5x5 window around
	 * its tile, for example rows 3 to 7 and columns 8 to 12 around tile (10, 5).
	 */
	private void checkTargetHits() {
		int[] targetTile = tileIndexOf(x, y);
		tileCol = targetTile[0];
		tileRow = targetTile[1];
		short[] targetBox = getBoundsA(hasFlag(1));
		for (int r = tileRow - 2; r < tileRow + 3; r++) {
			for (int c = tileCol - 2; c < tileCol + 3; c++) {
				Sprite tileSprite;
				// Rows are bounded by `levelWidths[0]` and columns by `levelHeights[0]`, the same
				// pairing `tileAt` uses. Only tiles with collision 2 or 3 that are not already
				// breaking (phase 1) start breaking.
				if (r >= 0 && r < GameCanvas.levelWidths[0] && c >= 0 && c < GameCanvas.levelHeights[0] && (tileSprite = GameCanvas.tileSprites[r][c]).type != 0
						&& overlaps(targetBox, tileSprite.getBoundsB(hasFlag(1))) && tileSprite.phase != 1
						&& (tileSprite.collision == 2 || tileSprite.collision == 3)) {
					tileSprite.setPhase(2);
				}
			}
		}
		for (int i = 0; i < GameCanvas.monsters.size; i++) {
			Sprite s = (Sprite) GameCanvas.monsters.get(i);
			if (overlaps(targetBox, s.getBoundsB(hasFlag(1)))) {
				s.aiState = 5;//状态变成5 被攻击状态
			}
		}
		for (int i = 0; i < enemies.size; i++) {
			Sprite e = (Sprite) enemies.get(i);
			// Enemies in `behavior` 3 (recoiling) or 7 (down), or already marked `hurt`, are not
			// hit again. The hunter and `guardC` also recoil, and `hurt` blocks repeat hits until
			// this sprite's animation ends.
			if (overlaps(targetBox, e.getBoundsB(e.hasFlag(1))) && e.behavior != 3 && !e.hurt && e.behavior != 7) {
				e.health -= damage;
				if (e == hunter || e == guardC) {
					e.behavior = 3;
					e.hurt = true;
					if (e == hunter) {
						if (x > hunter.x) {
							hunter.setAnim(5, false, false);
						} else if (x < hunter.x || y > hunter.y) {
							hunter.setAnim(4, false, false);
						}
					}
					if (e == guardC) {
						e.setAnim(6, false, false);
					}
				}
			}
			if (animDone) {
				e.hurt = false;
			}
		}
	}

	private static boolean isEmptyTile(int id) {
		if (id == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the collision value of the tile containing pixel (x, y), or -1 outside the map.
	 * Pixels above y 48 count as outside, matching the row >= 2 limits used elsewhere.
	 */
	private static int tileAt(int x, int y) {
		if (x >= 0 && x < GameCanvas.levelHeights[0] * GameCanvas.tileFlagsA[0] && y >= 48 && y < GameCanvas.levelWidths[0] * GameCanvas.tileFlagsB[0]) {
			int col = x / GameCanvas.tileFlagsA[0];
			int row = y / GameCanvas.tileFlagsB[0];
			return GameCanvas.tileSprites[row][col].collision;
		}
		return -1;
	}

	// [0] is 1 when the way is free; otherwise [1] is the blocking tile, [2] the slide direction,
	// [3] the slide amount and [4], [5] the column and row of the tile
	private int[] computeMove() {
		// Tests the two corners of the leading edge at the target position. The box is square,
		// because `ph` and `pw` both derive from `tileFlagsB[0]`. With 24-pixel tiles, moving left
		// from x 50 with `dx` -5 tests (45, y) and (45, y+23).
		int currentX = x;
		int currentY = y;
		byte cellHeight;
		byte size = cellHeight = GameCanvas.tileFlagsB[0];
		int ph = cellHeight - 1;
		int pw = size - 1;
		int targetX = currentX + dx;
		int targetY = currentY + dy;
		int speed;
		// Sliding around a corner uses the speed of the moving kind: the player and non-enemies
		// use `moveSpeed`, and `enemies` members use `speedNormal`.
		if (this == player || enemies.indexOf(this) == -1) {
			speed = moveSpeed;
		} else {
			speed = speedNormal;
		}

		if (dir == 4) {//左
			int tile1 = tileAt(targetX, targetY);
			int tileCol1 = targetX / GameCanvas.tileFlagsA[0];
			int tileRow1 = targetY / GameCanvas.tileFlagsB[0];
			if (tile1 == -1) {
				return new int[]{0, -1, 0, 0, 0, 0};
			}
			if (!isEmptyTile(tile1)) {
				// When blocked off-line, the result asks for a slide along the other axis. If the
				// gap to alignment is smaller than the speed, the slide covers exactly the gap;
				// otherwise it covers `moveSpeed`. A sprite already aligned gets slide 0.
				if (this.y != tileEntity(targetX, targetY).y - GameCanvas.tileSetHalfH) {
					if (tileEntity(targetX, targetY).y + GameCanvas.tileSetHalfH - this.y < speed) {
						int newY = tileEntity(targetX, targetY).y + GameCanvas.tileSetHalfH - this.y;
						return new int[]{0, tile1, 2, newY, tileCol1, tileRow1};
					}
					return new int[]{0, tile1, 2, moveSpeed, tileCol1, tileRow1};
				}
				return new int[]{0, tile1, 0, 0, tileCol1, tileRow1};
			}
			int tile2 = tileAt(targetX, targetY + pw);
			int tileCol2 = targetX / GameCanvas.tileFlagsA[0];
			int tileRow2 = (targetY + pw) / GameCanvas.tileFlagsB[0];
			if (tile2 == -1) {
				return new int[]{0, -1, 0, 0, 0, 0};
			}
			if (!isEmptyTile(tile2)) {
				if (this.y != tileEntity(targetX, targetY + pw).y - GameCanvas.tileSetHalfH) {
					if (this.y + GameCanvas.tileFlagsB[0] - (tileEntity(targetX, targetY + pw).y - GameCanvas.tileSetHalfH) < speed) {
						int newY = this.y + GameCanvas.tileFlagsB[0] - (tileEntity(targetX, targetY + pw).y - GameCanvas.tileSetHalfH);
						return new int[]{0, tile2, 1, -newY, tileCol2, tileRow2};
					}
					return new int[]{0, tile2, 1, -moveSpeed, tileCol2, tileRow2};
				}
				return new int[]{0, tile2, 0, 0, tileCol2, tileRow2};
			}
		} else if (dir == 8) {//右
			int tile1 = tileAt(targetX + ph, targetY);
			int tileCol1 = (targetX + ph) / GameCanvas.tileFlagsA[0];
			int tileRow1 = targetY / GameCanvas.tileFlagsB[0];
			if (tile1 == -1) {
				return new int[]{0, -1, 0, 0};
			}
			if (!isEmptyTile(tile1)) {
				if (this.y != tileEntity(targetX + ph, targetY).y - GameCanvas.tileSetHalfH) {
					if (tileEntity(targetX + ph, targetY).y + GameCanvas.tileSetHalfH - this.y < speed) {
						int newY = tileEntity(targetX + ph, targetY).y + GameCanvas.tileSetHalfH - this.y;
						return new int[]{0, tile1, 2, newY, tileCol1, tileRow1};
					}
					return new int[]{0, tile1, 2, moveSpeed, tileCol1, tileRow1};
				}
				return new int[]{0, tile1, 0, 0, tileCol1, tileRow1};
			}
			int tile2 = tileAt(targetX + ph, targetY + pw);
			int tileCol2 = (targetX + ph) / GameCanvas.tileFlagsA[0];
			int tileRow2 = (targetY + pw) / GameCanvas.tileFlagsB[0];
			if (tile2 == -1) {
				return new int[]{0, -1, 0, 0};
			}
			if (!isEmptyTile(tile2)) {
				if (this.y != tileEntity(targetX + ph, targetY + pw).y - GameCanvas.tileSetHalfH) {
					if (this.y + GameCanvas.tileFlagsB[0] - (tileEntity(targetX + ph, targetY + pw).y - GameCanvas.tileSetHalfH) < speed) {
						int newY = this.y + GameCanvas.tileFlagsB[0] - (tileEntity(targetX + ph, targetY + pw).y - GameCanvas.tileSetHalfH);
						return new int[]{0, tile2, 1, -newY, tileCol2, tileRow2};
					}
					return new int[]{0, tile2, 1, -moveSpeed, tileCol2, tileRow2};
				}
				return new int[]{0, tile2, 0, 0, tileCol2, tileRow2};
			}
		} else if (dir == 1) {//上
			int tile1 = tileAt(targetX, targetY);
			int tileCol1 = targetX / GameCanvas.tileFlagsA[0];
			int tileRow1 = targetY / GameCanvas.tileFlagsB[0];
			if (tile1 == -1) {
				return new int[]{0, -1, 0, 0};
			}
			if (!isEmptyTile(tile1)) {
				if (this.x != tileEntity(targetX, targetY).x - GameCanvas.tileSetHalfW) {
					if (tileEntity(targetX, targetY).x + GameCanvas.tileSetHalfW - this.x < speed) {
						int newX = tileEntity(targetX, targetY).x + GameCanvas.tileSetHalfW - this.x;
						return new int[]{0, tile1, 8, newX, tileCol1, tileRow1};
					}
					return new int[]{0, tile1, 8, moveSpeed, tileCol1, tileRow1};
				}
				return new int[]{0, tile1, 0, 0, tileCol1, tileRow1};
			}
			int tile2 = tileAt(targetX + ph - 1, targetY);
			int tileCol2 = (targetX + ph) / GameCanvas.tileFlagsA[0];
			int tileRow2 = targetY / GameCanvas.tileFlagsB[0];
			if (tile2 == -1) {
				return new int[]{0, -1, 0, 0};
			}
			if (!isEmptyTile(tile2)) {
				if (this.x != tileEntity(targetX + ph, targetY).x - GameCanvas.tileSetHalfW) {
					if (this.x + GameCanvas.tileFlagsA[0] - (tileEntity(targetX + ph, targetY).x - GameCanvas.tileSetHalfW) < speed) {
						int newX = this.x + GameCanvas.tileFlagsA[0] - (tileEntity(targetX + ph, targetY).x - GameCanvas.tileSetHalfW);
						return new int[]{0, tile2, 4, -newX, tileCol2, tileRow2};
					}
					return new int[]{0, tile2, 4, -moveSpeed, tileCol2, tileRow2};
				}
				return new int[]{0, tile2, 0, 0, tileCol2, tileRow2};
			}
		} else if (dir == 2) {//下
			int tile1 = tileAt(targetX + ph - 1, targetY + pw);
			int tileCol1 = (targetX + ph) / GameCanvas.tileFlagsA[0];
			int tileRow1 = (targetY + pw) / GameCanvas.tileFlagsB[0];
			if (tile1 == -1) {
				return new int[]{0, -1, 0, 0};
			}
			if (!isEmptyTile(tile1)) {
				if (this.x != tileEntity(targetX + ph, targetY + pw).x - GameCanvas.tileSetHalfW) {
					if (this.x + GameCanvas.tileFlagsA[0] - (tileEntity(targetX + ph, targetY + pw).x - GameCanvas.tileSetHalfH) < speed) {
						int newX = this.x + GameCanvas.tileFlagsA[0] - (tileEntity(targetX + ph, targetY + pw).x - GameCanvas.tileSetHalfH);
						return new int[]{0, tile1, 4, -newX, tileCol1, tileRow1};
					}
					return new int[]{0, tile1, 4, -moveSpeed, tileCol1, tileRow1};
				}
				return new int[]{0, tile1, 0, 0, tileCol1, tileRow1};
			}
			int tile2 = tileAt(targetX, targetY + pw);
			int tileCol2 = targetX / GameCanvas.tileFlagsA[0];
			int tileRow2 = (targetY + pw) / GameCanvas.tileFlagsB[0];
			if (tile2 == -1) {
				return new int[]{0, -1, 0, 0};
			}
			if (!isEmptyTile(tile2)) {
				if (this.x != tileEntity(targetX, targetY + pw).x - GameCanvas.tileSetHalfW) {
					if (tileEntity(targetX, targetY + pw).x + GameCanvas.tileSetHalfH - this.x < speed) {
						int newX = tileEntity(targetX, targetY + pw).x + GameCanvas.tileSetHalfH - this.x;
						return new int[]{0, tile2, 8, newX, tileCol2, tileRow2};
					}
					return new int[]{0, tile2, 8, moveSpeed, tileCol2, tileRow2};
				}
				return new int[]{0, tile2, 0, 0, tileCol2, tileRow2};
			}
		}
		return new int[]{1, 0, 0};
	}

	/**
	 * When blocked, the sprite is snapped flush against the tile from the tile centre of the
	 * target pixel (using 24-pixel tiles) and slid by the amount from `computeMove`. Its velocity
	 * is then zeroed, so the final add leaves it in place. When the way is free, `dx` and `dy` are
	 * simply added.
	 */
	private void applyMove() {
		moveResult = computeMove();
		if (moveResult[0] == 0) {
			int nx = x + dx;
			int ny = y + dy;
			//左
			if (dir == 4) {
				if (nx < 0) {
					x = 0;
				} else {
					x = tileCenter(nx / 24, ny / 24, true)[0] + GameCanvas.tileSetHalfW;
				}
				// No slide happens when the blocking value is 4 (a bomb) or 2 (a breakable block).
				if (moveResult[1] != 4 && moveResult[1] != 2) {
					y = y + moveResult[3];
				}
				// Any non-player sprite that runs into a bomb reverses direction.
				if (moveResult[1] == 4 && type != 9) {
					dir = 8;
				}
			//右
			} else if (dir == 8) {
				x = tileCenter(nx / 24, ny / 24, true)[0] - GameCanvas.tileSetHalfW;
				if (moveResult[1] != 4 && moveResult[1] != 2) {
					y = y + moveResult[3];
				}
				if (moveResult[1] == 4 && type != 9) {
					dir = 4;
				}
			//上
			} else if (dir == 1) {
				if (ny < 0) {
					y = 0;
				} else {
					y = tileCenter(nx / 24, ny / 24, true)[1] + GameCanvas.tileSetHalfW;
				}
				if (moveResult[1] != 4 && moveResult[1] != 2) {
					x = x + moveResult[3];
				}
				if (moveResult[1] == 4 && type != 9) {
					dir = 2;
				}
			//下
			} else if (dir == 2) {
				y = tileCenter(nx / 24, ny / 24, true)[1] - GameCanvas.tileSetHalfW;
				if (moveResult[1] != 4 && moveResult[1] != 2) {
					x = x + moveResult[3];
				}
				if (moveResult[1] == 4 && type != 9) {
					dir = 1;
				}
			}
			dy = 0;
			dx = 0;
		}
		x += dx;
		y += dy;
	}

	private void collectItem(int col, int row) {//将道具放进包裹
		// A pickup is taken when the tile centre is within 16 pixels of this sprite's offset
		// position on both axes. The player raises static stats; an enemy raises its own
		// `speedNormal` and `routeSpeed`, or the shared `bonusCount`. Each is clamped at its
		// maximum.
		if (GameCanvas.tileSprites[row][col].delay != 0 && Math.abs(x + GameCanvas.tileSetHalfW - GameCanvas.tileSprites[row][col].x) < 16 && Math.abs(y + GameCanvas.tileSetHalfH - GameCanvas.tileSprites[row][col].y) < 16) {
			switch (GameCanvas.tileSprites[row][col].delay) {
				case 1:
					if (this == player) {
						if (moveSpeed < moveSpeedMax) {
							moveSpeed++;
						}
					} else if (speedNormal < speedNormalMax) {
						speedNormal++;
					}
					break;
				case 2:
					if (this == player) {
						if (power < powerMax) {
							power++;
						}
					} else if (bonusCount < spawnLimit) {
						bonusCount++;
					}
					break;
				case 3:
					if (this == player) {
						if (speedLevel < speedMax) {
							speedLevel++;
						}
					} else if (routeSpeed < routeSpeedMax) {
						routeSpeed++;
					}
					break;
				default:
					break;
			}
			// The tile's item kind is cleared and `mode` 1 is set, so the pickup sprite removes
			// itself in `updateMode`.
			GameCanvas.tileSprites[row][col].delay = 0;
			GameCanvas.tileSprites[row][col].mode = 1;
		}
	}

	/**
	 * Pixel coordinates of a tile's centre (or of its far corner when `isCenter` is false). Both
	 * axes use `tileFlagsA[0]` and `tileSetHalfW`; for example, with 24 and 12, column 3 gives 84.
	 */
	private static int[] tileCenter(int col, int row, boolean isCenter) {
		int ty = 0;
		int tx = 0;
		if (isCenter) {
			tx = col * GameCanvas.tileFlagsA[0] + GameCanvas.tileSetHalfW;
			ty = row * GameCanvas.tileFlagsA[0] + GameCanvas.tileSetHalfW;
		} else {
			tx = col * GameCanvas.tileFlagsA[0] + GameCanvas.tileFlagsA[0];
			ty = row * GameCanvas.tileFlagsA[0] + GameCanvas.tileFlagsA[0];
		}
		return new int[]{tx, ty};
	}

	/**
	 * Adds half a tile before dividing, so the result is the tile nearest the position. With
	 * 24-pixel tiles and x 30, (30+12)/24 gives column 1.
	 */
	private static int[] tileIndexOf(int px, int py) {
		int tileCol;
		int tileRow;
		tileCol = (px + GameCanvas.tileSetHalfW) / GameCanvas.tileFlagsA[0];
		tileRow = (py + GameCanvas.tileSetHalfH) / GameCanvas.tileFlagsB[0];
		return new int[]{tileCol, tileRow};
	}

	/**
	 * Does no bounds check. `computeMove` calls it only after `tileAt` has confirmed the pixel is
	 * on the map.
	 */
	private static Sprite tileEntity(int x, int y) {
		int tx = x / GameCanvas.tileFlagsA[0];
		int ty = y / GameCanvas.tileFlagsB[0];
		return GameCanvas.tileSprites[ty][tx];
	}

	/**
	 * Runs on a block. It records which side the player is flush against in `touchSide`, and
	 * nudges the player along that side (by `moveSpeed` or the smaller remaining gap) when the
	 * player is pushing but off-line, so the player can line up for `canMove`.
	 */
	private void pushBlocks() {//推动箱子
		touchSide = 0;
		if (x - GameCanvas.tileSetHalfW == player.x + GameCanvas.tileFlagsA[0]) {
			if (y > player.y && y < player.y + GameCanvas.tileFlagsB[0]) {
				touchSide = 4;
			}
			if (y <= player.y && y + GameCanvas.tileSetHalfH - player.y >= moveSpeed && player.dir == 8) {
				player.y += moveSpeed;
			}
			if (y + GameCanvas.tileSetHalfH - player.y < moveSpeed && y + GameCanvas.tileSetHalfH - player.y > 0 && player.dir == 8) {
				player.y += y + GameCanvas.tileSetHalfH - player.y;
			}
			if (y >= player.y + GameCanvas.tileFlagsB[0] && player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH) >= moveSpeed && player.dir == 8) {
				player.y -= moveSpeed;
			}
			if (player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH) < moveSpeed && player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH) > 0 && player.dir == 8) {
				player.y -= player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH);
			}
		}
		if (x + GameCanvas.tileSetHalfW == player.x) {
			if (y > player.y && y < player.y + GameCanvas.tileFlagsB[0]) {
				touchSide = 8;
			}
			if (y <= player.y && y + GameCanvas.tileSetHalfH - player.y >= moveSpeed && player.dir == 4) {
				player.y += moveSpeed;
			}
			if (y + GameCanvas.tileSetHalfH - player.y < moveSpeed && y + GameCanvas.tileSetHalfH - player.y > 0 && player.dir == 4) {
				player.y += y + GameCanvas.tileSetHalfH - player.y;
			}
			if (y >= player.y + GameCanvas.tileFlagsB[0] && player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH) >= moveSpeed && player.dir == 4) {
				player.y -= moveSpeed;
			}
			if (player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH) < moveSpeed && player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH) > 0 && player.dir == 4) {
				player.y -= player.y + GameCanvas.tileFlagsB[0] - (y - GameCanvas.tileSetHalfH);
			}
		}
		if (y - GameCanvas.tileSetHalfH == player.y + GameCanvas.tileFlagsB[0]) {
			if (x > player.x && x < player.x + GameCanvas.tileFlagsA[0]) {
				touchSide = 1;
			}
			if (x <= player.x && x + GameCanvas.tileSetHalfH - player.x >= moveSpeed && player.dir == 2) {
				player.x += moveSpeed;
			}
			if (x + GameCanvas.tileSetHalfH - player.x < moveSpeed && x + GameCanvas.tileSetHalfH - player.x > 0 && player.dir == 2) {
				player.x += x + GameCanvas.tileSetHalfH - player.x;
			}
			if (player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH) >= moveSpeed && x >= player.x + GameCanvas.tileFlagsB[0] && player.dir == 2) {
				player.x -= moveSpeed;
			}
			if (player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH) < moveSpeed && player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH) > 0 && player.dir == 2) {
				player.x -= player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH);
			}
		}
		if (y + GameCanvas.tileSetHalfH == player.y) {
			if (x < player.x + GameCanvas.tileFlagsA[0] && x > player.x) {
				touchSide = 2;
			}
			if (x <= player.x && x + GameCanvas.tileSetHalfH - player.x >= moveSpeed && player.dir == 1) {
				player.x += moveSpeed;
			}
			if (x + GameCanvas.tileSetHalfH - player.x < moveSpeed && x + GameCanvas.tileSetHalfH - player.x > 0 && player.dir == 1) {
				player.x += x + GameCanvas.tileSetHalfH - player.x;
			}
			if (player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH) >= moveSpeed && x >= player.x + GameCanvas.tileFlagsB[0] && player.dir == 1) {
				player.x -= moveSpeed;
			}
			if (player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH) < moveSpeed && player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH) > 0 && player.dir == 1) {
				player.x -= player.x + GameCanvas.tileFlagsB[0] - (x - GameCanvas.tileSetHalfH);
			}
		}
	}

	private boolean canMove() {
		Sprite entity = null;
		// Only blocks with collision 2 can be pushed, and never while the player is trapped or
		// dying. The cell ahead must be empty, the player must press the matching side, and no
		// monster or pickup may be on the destination tile, which is left in `tileCol`/`tileRow`.
		if (GameCanvas.tileSprites[row][col].collision != 2) {
			return false;
		}
		if (playerState == 3 || playerState == 4) {
			return false;
		}
		pushBlocks();
		switch (dir) {
			case 1:
				tileCol = col;
				tileRow = row - 1;
				// Upward pushes need row > 2, so a block never enters the top rows that `tileAt`
				// treats as off-map.
				if (row > 2) {
					entity = GameCanvas.tileSprites[row - 1][col];
					if (entity.collision != 0 || touchSide != 2) {
						return false;
					}
					break;
				}
				return false;
			case 2:
				tileCol = col;
				tileRow = row + 1;
				if (row < GameCanvas.levelWidths[0] - 1) {
					entity = GameCanvas.tileSprites[row + 1][col];
					if (entity.collision != 0 || touchSide != 1) {
						return false;
					}
					break;
				}
				return false;
			case 4:
				tileCol = col - 1;
				tileRow = row;
				if (col > 0) {
					entity = GameCanvas.tileSprites[row][col - 1];
					if (entity.collision != 0 || touchSide != 8) {
						return false;
					}
					break;
				}
				return false;
			case 8:
				tileCol = col + 1;
				tileRow = row;
				if (col < GameCanvas.levelHeights[0] - 1) {
					entity = GameCanvas.tileSprites[row][col + 1];
					if (entity.collision != 0 || touchSide != 4) {
						return false;
					}
					break;
				}
				return false;
			default:
				break;
		}
		int[] tileCoord;
		for (int i = 0; i < GameCanvas.monsters.size; i++) {
			Sprite obj = (Sprite) GameCanvas.monsters.get(i);
			tileCoord = tileIndexOf(obj.x, obj.y);
			int tx = tileCoord[0];
			int ty = tileCoord[1];
			if (tx == tileCol && ty == tileRow) {
				return false;
			}
		}
		if (GameCanvas.tileSprites[tileRow][tileCol].delay != 0) {
			return false;
		}
		return true;
	}

	private void updateBuild() {
		int midY;
		switch (phase) {
			case 0:
				// Phase 0 counts ticks of pushing. Five ticks in a row start the slide, and the
				// destination cell is made solid (collision 2) at once so nothing else moves into
				// it during the slide.
				col = x / GameCanvas.tileFlagsA[0];
				row = y / GameCanvas.tileFlagsB[0];
				if (GameCanvas.isKeyHeld(4)) {
					dir = 1;
					if (canMove()) {
						pushCount++;
						if (pushCount == 5) {
							phase = 1;
							pushCount = 0;
							GameCanvas.tileSprites[row - 1][col].collision = 2;
						}
					}
				} else if (GameCanvas.isKeyHeld(8)) {
					dir = 2;
					if (canMove()) {
						pushCount++;
						if (pushCount == 5) {
							phase = 1;
							pushCount = 0;
							GameCanvas.tileSprites[row + 1][col].collision = 2;
						}
					}
				} else if (GameCanvas.isKeyHeld(1)) {//左
					dir = 4;
					if (canMove()) {
						pushCount++;
						if (pushCount == 5) {
							phase = 1;
							pushCount = 0;
							GameCanvas.tileSprites[row][col - 1].collision = 2;
						}
					}
				} else if (GameCanvas.isKeyHeld(2)) {
					dir = 8;
					if (canMove()) {
						pushCount++;
						if (pushCount == 5) {
							phase = 1;
							pushCount = 0;
							GameCanvas.tileSprites[row][col + 1].collision = 2;
						}
					}
				}
				// Releasing any arrow key (bits 1, 2, 4, 8) restarts the push count.
				if (GameCanvas.isKeyReleased(15)) {
					pushCount = 0;
				}
				break;
			case 1:
				midY = 0;
				switch (dir) {
					case 1:
						// The block moves `tileFlagsB[0]` / `stepTotal` pixels per tick, for
						// example 24/4 = 6 pixels over four ticks. `update` recomputes `row`/`col`
						// from the new position every tick, so when the slide ends the grid copy
						// goes into the destination cell and the origin becomes an empty `Sprite`.
						if (stepCount < stepTotal) {
							midY = GameCanvas.tileFlagsB[0] / stepTotal;
							y -= midY;
							stepCount++;
						} else {
							stepCount = 0;
							phase = 0;
							GameCanvas.tileSprites[row][col] = GameCanvas.tileSprites[row + 1][col].copy();
							GameCanvas.tileSprites[row + 1][col] = new Sprite();
						}
						break;
					case 2:
						if (stepCount < stepTotal) {
							midY = GameCanvas.tileFlagsB[0] / stepTotal;
							y += midY;
							stepCount++;
						} else {
							stepCount = 0;
							phase = 0;
							GameCanvas.tileSprites[row][col] = GameCanvas.tileSprites[row - 1][col].copy();
							GameCanvas.tileSprites[row - 1][col] = new Sprite();
						}
						break;
					case 4:
						if (stepCount < stepTotal) {
							int midX = GameCanvas.tileFlagsB[0] / stepTotal;
							x -= midX;
							stepCount++;
						} else {
							stepCount = 0;
							phase = 0;
							GameCanvas.tileSprites[row][col] = GameCanvas.tileSprites[row][col + 1].copy();
							GameCanvas.tileSprites[row][col + 1] = new Sprite();
						}
						break;
					case 8:
						if (stepCount < stepTotal) {
							int midX = GameCanvas.tileFlagsB[0] / stepTotal;
							x += midX;
							stepCount++;
						} else {
							stepCount = 0;
							phase = 0;
							GameCanvas.tileSprites[row][col] = GameCanvas.tileSprites[row][col - 1].copy();
							GameCanvas.tileSprites[row][col - 1] = new Sprite();
						}
						break;
					default:
						break;
				}
				break;
			case 2:
				// When the breaking animation ends, the cell becomes clear and holds a type 10
				// sprite. That sprite's `updateDrop` later tries to leave a pickup there.
				if (animDone) {
					die();
					GameCanvas.tileSprites[row][col].collision = 0;
					GameCanvas.tileSprites[row][col] = GameCanvas.createSprite(10, 0, null, false);
					GameCanvas.tileSprites[row][col].x = x;
					GameCanvas.tileSprites[row][col].y = y;
				}
				break;

			default:
				break;
		}
	}

	private void updateDrop() {
		if (animDone) {
			die();
			randomSpawn(col, row, false);
		}
	}

	/**
	 * Places a type 5 bomb centred on the tile and mirrors its state into the tile cell. Player
	 * and ordinary enemy bombs rest (`hitState` 1). Bombs of the hunter and `guardC` start sliding
	 * downward (`hitState` 2, heading 2). The owning enemy is marked as having a bomb out.
	 */
	private void placeBomb(int tileX, int tileY, Sprite owner) {
		Sprite bomb = GameCanvas.createSprite(5, 0, null, true);
		bomb.x = tileCenter(tileX, tileY, true)[0];
		bomb.y = tileCenter(tileX, tileY, true)[1];
		bomb.col = tileX;
		bomb.row = tileY;
		if (owner == player) {
			bomb.hitState = 1;
			bomb.owner = player;
			GameCanvas.tileSprites[tileY][tileX].hitState = 1;
		}
		for (int i = 0; i < enemies.size; i++) {
			Sprite e = (Sprite) enemies.get(i);
			if (owner == e) {
				e.claimed = true;
				bomb.owner = e;
				if (e != hunter && e != guardC) {
					bomb.hitState = 1;
					GameCanvas.tileSprites[tileY][tileX].hitState = 1;
				} else {
					bomb.heading = 2;
					bomb.hitState = 2;
					GameCanvas.tileSprites[tileY][tileX].hitState = 2;
				}
			}
		}
		// `tileOccupied` makes the patrol code treat the cell as blocked.
		GameCanvas.tileSprites[tileY][tileX].tileOccupied = true;
		projectiles.add(bomb);
	}

	/**
	 * Returns false when any monster stands on the tile adjacent to this one in the player's
	 * facing direction.
	 */
	private boolean isFree() {
		for (int i = 0; i < GameCanvas.monsters.size; i++) {
			Sprite obj = (Sprite) GameCanvas.monsters.get(i);
			int[] tc = tileIndexOf(obj.x, obj.y);
			int tx = tc[0];
			int ty = tc[1];
			switch (player.dir) {
				case 1:
					if (row - 1 == ty && col == tx) {
						return false;
					}
					break;
				case 2:
					if (row + 1 == ty && col == tx) {
						return false;
					}
					break;
				case 4:
					if (row == ty && col - 1 == tx) {
						return false;
					}
					break;
				case 8:
					if (row == ty && col + 1 == tx) {
						return false;
					}
					break;
				default:
					break;
			}
		}
		return true;
	}

	private void updateMoving() {
		short[] myBox = getBoundsB(hasFlag(1));
		getBoundsA(hasFlag(1));
		for (int i = 0; i < GameCanvas.monsters.size; i++) {
			// A sliding bomb that overlaps a monster after its first tick comes to rest.
			if (overlaps(myBox, ((Sprite) GameCanvas.monsters.get(i)).getBoundsA(hasFlag(1))) && hitState == 2 && age > 0) {
				GameCanvas.tileSprites[row][col].hitState = 1;
				GameCanvas.tileSprites[row][col].tileOccupied = true;
				hitState = GameCanvas.tileSprites[row][col].hitState;
			}
		}
		isFree();
		for (int i = 0; i < GameCanvas.monsters.size; i++) {
			Sprite obj = (Sprite) GameCanvas.monsters.get(i);
			int[] tc = tileIndexOf(obj.x, obj.y);
			int tx2 = tc[0];
			int ty2 = tc[1];
			// A sliding bomb also stops when a monster stands on the next tile in its heading.
			switch (heading) {
				case 1:
					if (row - 1 == ty2 && col == tx2 && age > 1) {
						GameCanvas.tileSprites[row][col].hitState = 1;
						GameCanvas.tileSprites[row][col].tileOccupied = true;
						hitState = GameCanvas.tileSprites[row][col].hitState;
					}
					break;
				case 2:
					if (row + 1 == ty2 && col == tx2 && age > 0) {
						GameCanvas.tileSprites[row][col].hitState = 1;
						GameCanvas.tileSprites[row][col].tileOccupied = true;
						hitState = GameCanvas.tileSprites[row][col].hitState;
					}
					break;
				case 4:
					if (row == ty2 && col - 1 == tx2 && age > 0) {
						GameCanvas.tileSprites[row][col].hitState = 1;
						GameCanvas.tileSprites[row][col].tileOccupied = true;
						hitState = GameCanvas.tileSprites[row][col].hitState;
					}
					break;
				case 8:
					if (row == ty2 && col + 1 == tx2 && age > 0) {
						GameCanvas.tileSprites[row][col].hitState = 1;
						GameCanvas.tileSprites[row][col].tileOccupied = true;
						hitState = GameCanvas.tileSprites[row][col].hitState;
					}
					break;
				default:
					break;
			}
		}
		for (int i = 0; i < enemies.size; i++) {
			Sprite e = (Sprite) enemies.get(i);
			// A downward bomb from the hunter or `guardC` stops when the player is directly below
			// it.
			if (owner == e && (e == hunter || e == guardC)) {
				int tx = tileIndexOf(player.x, player.y)[0];
				int ty = tileIndexOf(player.x, player.y)[1];
				switch (heading) {
					case 2:
						if (row + 1 == ty && col == tx) {
							GameCanvas.tileSprites[row][col].hitState = 1;
							GameCanvas.tileSprites[row][col].tileOccupied = true;
							hitState = GameCanvas.tileSprites[row][col].hitState;
						}
						break;
					default:
						break;
				}
			}
		}
		switch (hitState) {
			case 1:
				// A resting bomb copies heading, state and collision from its grid cell, which
				// acts as the record of the bomb's state. Once the player is at least 16 pixels
				// away on either axis, the cell becomes solid (value 4), so the player can walk
				// off a fresh bomb but not back onto it.
				heading = GameCanvas.tileSprites[row][col].heading;
				hitState = GameCanvas.tileSprites[row][col].hitState;
				collision = GameCanvas.tileSprites[row][col].collision;
				if (Math.abs(player.x + GameCanvas.tileSetHalfW - x) >= 16 || Math.abs(player.y + GameCanvas.tileSetHalfH - y) >= 16) {
					GameCanvas.tileSprites[row][col].collision = 4;
				}
				// At `timeout` ticks the bomb enters state 3, which `update` runs on the next
				// tick, and its cell becomes an empty sprite.
				if (age == timeout) {
					hitState = 3;
					projectiles.remove(this);
					GameCanvas.tileSprites[row][col] = new Sprite();
					GameCanvas.tileSprites[row][col].tileOccupied = false;
					return;
				}
				break;
			case 2:
				// Cancels the `age++` at the end of `update`, so the fuse does not run while the
				// bomb slides.
				age--;
				// A `guardC` bomb homes on the player. It aims one tile to the right when the
				// player is in column 0 or the tile left of or above the player is blocked.
				if (owner == guardC) {
					if (player.col == 0 || GameCanvas.tileSprites[player.row][player.col - 1].collision != 0) {
						moveTowardTarget(player.x + 24, player.y, false);
						return;
					}
					if (GameCanvas.tileSprites[player.row - 1][player.col].collision != 0) {
						moveTowardTarget(player.x + 24, player.y, false);
						return;
					}
					moveTowardTarget(player.x, player.y, false);
					return;
				}
				switch (heading) {
					case 1:
						// Other sliding bombs move 24 pixels per tick while the next cell is empty
						// (collision 0). At a wall, or at the top rows or the map edge, they come
						// to rest.
						if (y > 0) {
							if (row - 1 >= 2) {
								if (GameCanvas.tileSprites[row - 1][col].collision == 0) {
									y = y - 12 * 2;
									return;
								}
								GameCanvas.tileSprites[row][col].hitState = 1;
								GameCanvas.tileSprites[row][col].tileOccupied = true;
								hitState = GameCanvas.tileSprites[row][col].hitState;
								return;
							}
							GameCanvas.tileSprites[row][col].hitState = 1;
							GameCanvas.tileSprites[row][col].tileOccupied = true;
							hitState = GameCanvas.tileSprites[row][col].hitState;
							return;
						}
						return;
					case 2:
						row = (y - 12) / GameCanvas.tileFlagsB[0];
						if (y < GameCanvas.levelWidths[0] * GameCanvas.tileFlagsB[0]) {
							if (row + 1 < GameCanvas.levelWidths[0]) {
								if (GameCanvas.tileSprites[row + 1][col].collision == 0) {
									y = y + 12 * 2;
									return;
								}
								GameCanvas.tileSprites[row][col].hitState = 1;
								GameCanvas.tileSprites[row][col].tileOccupied = true;
								hitState = GameCanvas.tileSprites[row][col].hitState;
								return;
							}
							GameCanvas.tileSprites[row][col].hitState = 1;
							GameCanvas.tileSprites[row][col].tileOccupied = true;
							hitState = GameCanvas.tileSprites[row][col].hitState;
							return;
						}
						return;
					case 4:
						if (x > 0) {
							if (col - 1 >= 0) {
								if (GameCanvas.tileSprites[row][col - 1].collision == 0) {
									x = x - 12 * 2;
									return;
								}
								GameCanvas.tileSprites[row][col].hitState = 1;
								GameCanvas.tileSprites[row][col].tileOccupied = true;
								hitState = GameCanvas.tileSprites[row][col].hitState;
								return;
							}
							GameCanvas.tileSprites[row][col].hitState = 1;
							GameCanvas.tileSprites[row][col].tileOccupied = true;
							hitState = GameCanvas.tileSprites[row][col].hitState;
							return;
						}
						return;
					case 8:
						col = (x - 12) / GameCanvas.tileFlagsB[0];
						if (x < GameCanvas.levelHeights[0] * GameCanvas.tileFlagsA[0]) {
							if (col + 1 < GameCanvas.levelHeights[0]) {
								if (GameCanvas.tileSprites[row][col + 1].collision == 0) {
									x = x + 12 * 2;
									return;
								}
								GameCanvas.tileSprites[row][col].hitState = 1;
								GameCanvas.tileSprites[row][col].tileOccupied = true;
								hitState = GameCanvas.tileSprites[row][col].hitState;
								return;
							}
							GameCanvas.tileSprites[row][col].hitState = 1;
							GameCanvas.tileSprites[row][col].tileOccupied = true;
							hitState = GameCanvas.tileSprites[row][col].hitState;
							return;
						}
						return;
					default:
						return;
				}
			case 3:
				// A player bomb blasts with range `frameTick` and frees a shot slot. An enemy bomb
				// uses its owner's `routeSpeed`, frees the owner to bomb again, and sends ordinary
				// enemies into chase `behavior` 5.
				if (owner == player) {
					spawnBeam(col, row, frameTick);
					shotCount--;
					keyLock = false;
				} else if (owner != null) {
					for (int i = 0; i < enemies.size; i++) {
						Sprite s;
						if ((s = (Sprite) enemies.get(i)) != owner) {
							continue;
						}
						s.claimed = false;
						spawnBeam(col, row, s.routeSpeed);
						s.spawnedCount--;
						if (s != hunter && s != guardC && s != guardD) {
							s.behavior = 5;
						}
						break;
					}
				}
				hitState = -1;
				die();
				break;

			default:
				break;
		}
	}

	/**
	 * Spawns a centre flame, then four arms of up to `range` tiles. Each arm passes empty cells
	 * (collision 0) and bomb cells (collision 4); the last tile uses an end-piece animation and
	 * others a middle piece. The arm stops at the first other tile and breaks it unless its
	 * collision is 1.
	 */
	private void spawnBeam(int tileX, int tileY, int range) {
		Sprite centre = GameCanvas.createSprite(5, 1, null, true);
		centre.x = tileCenter(tileX, tileY, true)[0];
		centre.y = tileCenter(tileX, tileY, true)[1];
		centre.col = tileX;
		centre.row = tileY;
		// With range 2 from (col 5, row 5) and a box at row 3: row 4 gets a middle piece
		// (animation 4), then row 3 is set to breaking and the arm ends. The upward arm never
		// enters rows 0 and 1.
		for (int i = 1; i <= range; i++) {
			tileRow = tileY - i;
			if (tileRow < 2) {
				break;
			}
			if (GameCanvas.tileSprites[tileRow][tileX].collision == 0 || GameCanvas.tileSprites[tileRow][tileX].collision == 4) {
				Sprite flame;
				if (i == range) {
					flame = GameCanvas.createSprite(5, 8, null, true);
				} else {
					flame = GameCanvas.createSprite(5, 4, null, true);
				}
				flame.x = tileCenter(tileX, tileRow, true)[0];
				flame.y = tileCenter(tileX, tileRow, true)[1];
			} else {
				if (GameCanvas.tileSprites[tileRow][tileX].collision != 1) {
					GameCanvas.tileSprites[tileRow][tileX].setPhase(2);
				}
				break;
			}
		}
		for (int i = 1; i <= range; i++) {
			tileRow = tileY + i;
			if (tileRow >= GameCanvas.levelWidths[0]) {
				break;
			}
			if (GameCanvas.tileSprites[tileRow][tileX].collision == 0 || GameCanvas.tileSprites[tileRow][tileX].collision == 4) {
				Sprite flame;
				if (i == range) {
					flame = GameCanvas.createSprite(5, 9, null, true);
				} else {
					flame = GameCanvas.createSprite(5, 5, null, true);
				}
				flame.x = tileCenter(tileX, tileRow, true)[0];
				flame.y = tileCenter(tileX, tileRow, true)[1];
			} else {
				if (GameCanvas.tileSprites[tileRow][tileX].collision != 1) {
					GameCanvas.tileSprites[tileRow][tileX].setPhase(2);
				}
				break;
			}
		}
		for (int i = 1; i <= range; i++) {
			tileCol = tileX - i;
			if (tileCol < 0) {
				break;
			}
			if (GameCanvas.tileSprites[tileY][tileCol].collision == 0 || GameCanvas.tileSprites[tileY][tileCol].collision == 4) {
				Sprite flame;
				if (i == range) {
					flame = GameCanvas.createSprite(5, 6, null, true);
				} else {
					flame = GameCanvas.createSprite(5, 2, null, true);
				}
				flame.x = tileCenter(tileCol, tileY, true)[0];
				flame.y = tileCenter(tileCol, tileY, true)[1];
			} else {
				if (GameCanvas.tileSprites[tileY][tileCol].collision != 1) {
					GameCanvas.tileSprites[tileY][tileCol].setPhase(2);
				}
				break;
			}
		}
		for (int i = 1; i <= range; i++) {
			tileCol = tileX + i;
			if (tileCol >= GameCanvas.levelHeights[0]) {
				break;
			}
			if (GameCanvas.tileSprites[tileY][tileCol].collision == 0 || GameCanvas.tileSprites[tileY][tileCol].collision == 4) {
				Sprite flame;
				if (i == range) {
					flame = GameCanvas.createSprite(5, 7, null, true);
				} else {
					flame = GameCanvas.createSprite(5, 3, null, true);
				}
				flame.x = tileCenter(tileCol, tileY, true)[0];
				flame.y = tileCenter(tileCol, tileY, true)[1];
			} else {
				if (GameCanvas.tileSprites[tileY][tileCol].collision != 1) {
					GameCanvas.tileSprites[tileY][tileCol].setPhase(2);
				}
				break;
			}
		}
	}

	/**
	 * Per-tick logic of a flame. When its animation ends it dies, removes the player's shield on
	 * level 1, and sets its cell back to `interactable`, undoing `markDanger` marks there.
	 */
	private void updateCollide() {
		int[] pt = tileIndexOf(player.x, player.y);
		tileCol = pt[0];
		tileRow = pt[1];
		if (animDone) {
			die();
			if (player.shieldSprite != null && GameCanvas.currentLevel == 1) {
				player.shieldSprite.die();
			}
			GameCanvas.tileSprites[row][col].interactable = true;
			return;
		}
		// A flame on the player's tile traps the player: state 3, hidden by flag 16, and covered
		// by type 11 smoke. This happens only on level 26 or while monsters remain, and not while
		// the player is shielded, trapped or in state 6.
		if (col == tileCol && row == tileRow && playerState != 5 && playerState != 3 && playerState != 6) {
			if (GameCanvas.currentLevel == 26) {
				setPlayerState(3);
				player.age = 0;
				player.setFlag(16, true);
				Sprite smoke = GameCanvas.createSprite(11, 0, player, true);
				smoke.x = player.x;
				smoke.y = player.y;
			} else if (GameCanvas.monsters.size != 0) {
				setPlayerState(3);
				player.age = 0;
				player.setFlag(16, true);
				Sprite smoke = GameCanvas.createSprite(11, 0, player, true);
				smoke.x = player.x;
				smoke.y = player.y;
			}
		}
		if (GameCanvas.tileSprites[row][col].delay != 0) {
			GameCanvas.tileSprites[row][col].mode = 2;
		}
		short[] ab = getBoundsA(hasFlag(1));
		for (int i = 0; i < GameCanvas.monsters.size; i++) {
			Sprite m = (Sprite) GameCanvas.monsters.get(i);
			if (overlaps(ab, m.getBoundsB(hasFlag(1)))) {
				m.aiState = 5;//状态变成5 被攻击状态
			}
		}
		// A flame touching a bomb makes it explode (state 3) and clears its cell, which is how
		// blasts chain.
		for (int i = 0; i < projectiles.size; i++) {
			Sprite p = (Sprite) projectiles.get(i);
			if (overlaps(p.getBoundsB(p.hasFlag(1)), ab)) {
				p.hitState = 3;
				projectiles.removeAt(i);
				GameCanvas.tileSprites[p.row][p.col] = new Sprite();
				GameCanvas.tileSprites[p.row][p.col].tileOccupied = false;
			}
		}
		for (int i = 0; i < enemies.size; i++) {
			Sprite e = (Sprite) enemies.get(i);
			int[] st = tileIndexOf(e.x, e.y);
			tileCol = st[0];
			tileRow = st[1];
			boolean hit = overlaps(ab, e.getBoundsB(e.hasFlag(1)));
			// Ordinary enemies are hit when they stand on the flame's tile; the hunter and
			// `guardC` are hit by box overlap. Enemies recoiling (`behavior` 3) are skipped, and
			// ordinary enemies that are down (7) are skipped too.
			if (e != hunter && e != guardC) {
				if (col == tileCol && row == tileRow && e.behavior != 3 && e.behavior != 7) {
					e.health -= damage;
					if (e == hunter || e == guardC) {
						e.behavior = 3;
					}
				}
			} else if (hit && e.behavior != 3) {
				e.health -= damage;
				if (e == hunter || e == guardC) {
					e.behavior = 3;
					if (e == hunter) {
						if (x <= e.x && y >= e.y) {
							if (x < hunter.x || y > hunter.y) {
								e.setAnim(4, false, false);
							}
						} else {
							e.setAnim(5, false, false);
						}
					}
					if (e == guardC) {
						e.setAnim(6, false, false);
					}
				}
			}
		}
	}

	/**
	 * Drops a pickup only when `onTile` is false. Residues 1, 4, 7 of `r` give kind 1, residues 0,
	 * 3, 6 give kind 3, and residues 2, 5, 8 give kind 2, each only while its counter is below its
	 * cap. Position and `mode` are then written to whatever sprite occupies the cell.
	 */
	private void randomSpawn(int tileX, int tileY, boolean onTile) {
		int r = GameCanvas.random(0, 10);
		int sx = tileCenter(tileX, tileY, true)[0];
		int sy = tileCenter(tileX, tileY, true)[1];
		if (onTile) {
			return;
		}
		if (r < 10) {
			if ((r == 1 || r == 4 || r == 7) && baseCount < baseMax) {
				baseCount++;
				GameCanvas.tileSprites[tileY][tileX] = GameCanvas.createSprite(7, 0, null, false);
				GameCanvas.tileSprites[tileY][tileX].delay = 1;
			}
			if ((r == 0 || r == 3 || r == 6) && typeCountB < typeMaxB) {
				typeCountB++;
				GameCanvas.tileSprites[tileY][tileX] = GameCanvas.createSprite(7, 4, null, false);
				GameCanvas.tileSprites[tileY][tileX].delay = 3;
			}
			if ((r == 2 || r == 5 || r == 8) && typeCountA < typeMaxA) {
				typeCountA++;
				GameCanvas.tileSprites[tileY][tileX] = GameCanvas.createSprite(7, 3, null, false);
				GameCanvas.tileSprites[tileY][tileX].delay = 2;
			}
			GameCanvas.tileSprites[tileY][tileX].x = sx;
			GameCanvas.tileSprites[tileY][tileX].y = sy;
			GameCanvas.tileSprites[tileY][tileX].mode = 0;
		}
	}

	private void updateMode() {
		switch (mode) {
			case 0:
				return;

			case 1:
				die();
				return;

			case 2:
				die();
				break;

			default:
				break;
		}
	}

	private void updateEnemy() {
		// Any monster touching an unshielded player starts the player's death.
		if (overlaps(getBoundsA(hasFlag(1)), player.getBoundsB(hasFlag(1))) && playerState != 5) {
			setPlayerState(4);
			player.setAnim(12, false, false);
		}
		// The chase window is open on all sides: at row 10 the player must be on rows 7 to 13
		// (strictly between 6 and 14), and likewise for columns.
		int scanMinY = row - 4;
		int scanMaxY = row + 4;
		int scanMinX = col - 4;
		int scanMaxX = col + 4;
		// Only monsters with a chase rule that are not dying switch between chasing (3) and
		// patrolling (2). Line patrollers realign `routeDir` with their current axis, so
		// patrolling resumes along the direction they were last moving.
		if (hasRule && aiState != 5) {
			if (scanMinY < player.row && scanMaxY > player.row && scanMinX < player.col && scanMaxX > player.col) {
				aiState = 3;
			} else {
				aiState = 2;
				if (routeType == 1) {
					switch (routeDir) {
						case 1:
							if (dir == 1 || dir == 2) {
								routeDir = 2;
							}
							break;

						case 2:
							if (dir == 4 || dir == 8) {
								routeDir = 1;
							}
							break;

						default:
							break;
					}
				}
			}
		}
		switch (aiState) {
			case 1:
				return;
			case 2:
				switch (routeType) {
					case 1:
						patrolA();
						return;

					case 2:
						patrolB();
						break;

					default:
						break;
				}
				return;

			case 3:
				moveTowardTarget(player.x, player.y, false);
				return;

			case 4:
				return;

			// Plays death animation 8. When it ends, the monster dies, counts as a kill and leaves
			// the monster list; `randomSpawn` is called with `onTile` true, so no pickup drops.
			case 5:
				setAnim(8, false, false);
				if (animDone) {
					die();
					active = false;
					int[] ct = tileIndexOf(x, y);
					col = ct[0];
					row = ct[1];
					randomSpawn(col, row, true);
					GameCanvas.killCount++;
					GameCanvas.monsters.remove(this);
				}
				break;
			case 6:
				return;
			case 7:
				dy = 0;
				dx = 0;
				x += dx;
				y += dy;
				switch (dir) {
					case 1:
						setAnim(0, false, true);
						return;
					case 2:
						setAnim(1, false, true);
						return;
					case 4:
						setAnim(2, false, true);
						return;
					case 8:
						setAnim(3, false, true);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Walks back and forth on one axis (`routeDir` 1 horizontal, 2 vertical), turning round when
	 * the next tile holds a bomb or `computeMove` reports the way blocked.
	 */
	private void patrolA() {
		int[] ct2 = tileIndexOf(x, y);
		tileCol = ct2[0];
		tileRow = ct2[1];
		moveResult = computeMove();
		switch (routeDir) {
			case 1:
				switch (dir) {
					case 4:
						dy = 0;
						dx = -speedStep;
						setAnim(6, false, true);
						if (tileCol - 1 >= 0 && GameCanvas.tileSprites[tileRow][tileCol - 1].tileOccupied) {
							dir = 8;
						} else {
							applyMove();
						}
						if (moveResult[0] == 0) {
							dir = 8;
							return;
						}
						break;

					case 8:
						dy = 0;
						dx = speedStep;
						setAnim(7, false, true);
						if (tileCol + 1 < GameCanvas.levelHeights[0] && GameCanvas.tileSprites[tileRow][tileCol + 1].tileOccupied) {
							dir = 4;
						} else {
							applyMove();
						}
						if (moveResult[0] == 0) {
							dir = 4;
						}
						break;

					default:
						break;
				}
				return;
			case 2:
				switch (dir) {
					case 1:
						dy = -speedStep;
						dx = 0;
						setAnim(4, false, true);
						if (tileRow - 1 >= 0 && GameCanvas.tileSprites[tileRow - 1][tileCol].tileOccupied) {
							dir = 2;
						} else {
							applyMove();
						}
						if (moveResult[0] == 0) {
							dir = 2;
						}
						return;
					case 2:
						dy = speedStep;
						dx = 0;
						setAnim(5, false, true);
						if (tileRow + 1 < GameCanvas.levelWidths[0] && GameCanvas.tileSprites[tileRow + 1][tileCol].tileOccupied) {
							dir = 1;
						} else {
							applyMove();
						}
						if (moveResult[0] == 0) {
							dir = 1;
						}
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Follows walls. Blocked by anything except a breakable block or bomb, an axis-1 walker turns
	 * up to right, right to down, down to left and left to up; axis 2 turns the other way. A
	 * breakable block (value 2) or a bomb ahead reverses the walker and swaps its axis.
	 */
	private void patrolB() {
		int[] ct2 = tileIndexOf(x, y);
		tileCol = ct2[0];
		tileRow = ct2[1];
		moveResult = computeMove();
		switch (routeAxis) {
			case 1:
				switch (dir) {
					case 1:
						if (tileRow - 1 < 2) {
							dir = 2;
							break;
						}
						dy = -speedStep;
						dx = 0;
						setAnim(4, false, true);
						if (!GameCanvas.tileSprites[tileRow - 1][tileCol].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow - 1][tileCol].tileOccupied) {
							dir = 2;
							routeAxis = 2;
							break;
						}
						// A blocking value of 0 means the move was free (the free result has 0 at
						// index 1), so the walker keeps its direction.
						if (moveResult[1] == 0) {
							break;
						}
						dir = 8;
						break;
					case 2:
						if (tileRow + 1 >= GameCanvas.levelWidths[0]) {
							dir = 1;
							break;
						}
						dy = speedStep;
						dx = 0;
						setAnim(5, false, true);
						if (!GameCanvas.tileSprites[tileRow + 1][tileCol].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow + 1][tileCol].tileOccupied) {
							dir = 1;
							routeAxis = 2;
							break;
						}
						if (moveResult[1] == 0) {
							break;
						}
						dir = 4;
						break;
					case 4:
						if (tileCol - 1 < 0) {
							dir = 8;
							break;
						}
						dy = 0;
						dx = -speedStep;
						setAnim(6, false, true);
						if (!GameCanvas.tileSprites[tileRow][tileCol - 1].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow][tileCol - 1].tileOccupied) {
							dir = 8;
							routeAxis = 2;
							break;
						}
						if (moveResult[1] == 0) {
							break;
						}
						dir = 1;
						break;
					case 8:
						if (tileCol + 1 >= GameCanvas.levelHeights[0]) {
							dir = 4;
							break;
						}
						dy = 0;
						dx = speedStep;
						setAnim(7, false, true);
						if (!GameCanvas.tileSprites[tileRow][tileCol + 1].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow][tileCol + 1].tileOccupied) {
							dir = 4;
							routeAxis = 2;
							break;
						}
						if (moveResult[1] == 0) {
							break;
						}
						dir = 2;
						break;
					default:
						x += 0;
						y += 0;
						break;
				}
				break;
			case 2:
				switch (dir) {
					case 1:
						if (tileRow - 1 < 2) {
							dir = 2;
							break;
						}
						dy = -speedStep;
						dx = 0;
						setAnim(4, false, true);
						if (!GameCanvas.tileSprites[tileRow - 1][tileCol].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow - 1][tileCol].tileOccupied) {
							dir = 2;
							routeAxis = 1;
							break;
						}
						if (moveResult[1] == 0) {
							break;
						}
						dir = 4;
						break;
					case 2:
						if (tileRow + 1 >= GameCanvas.levelWidths[0]) {
							dir = 1;
							break;
						}
						dy = speedStep;
						dx = 0;
						setAnim(5, false, true);
						if (!GameCanvas.tileSprites[tileRow + 1][tileCol].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow + 1][tileCol].tileOccupied) {
							dir = 1;
							routeAxis = 1;
							break;
						}
						if (moveResult[1] == 0) {
							break;
						}
						dir = 8;
						break;
					case 4:
						if (tileCol - 1 < 0) {
							dir = 8;
							break;
						}
						dy = 0;
						dx = -speedStep;
						setAnim(6, false, true);
						if (!GameCanvas.tileSprites[tileRow][tileCol - 1].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow][tileCol - 1].tileOccupied) {
							routeAxis = 1;
							dir = 8;
							break;
						}
						if (moveResult[1] == 0) {
							break;
						}
						dir = 2;
						break;
					case 8:
						if (tileCol + 1 >= GameCanvas.levelHeights[0]) {
							dir = 4;
							break;
						}
						dy = 0;
						dx = speedStep;
						if (!GameCanvas.tileSprites[tileRow][tileCol + 1].tileOccupied) {
							applyMove();
						}
						if (moveResult[1] == 2 || GameCanvas.tileSprites[tileRow][tileCol + 1].tileOccupied) {
							dir = 4;
							routeAxis = 1;
						} else if (moveResult[1] != 0) {
							dir = 1;
							break;
						}
						setAnim(7, false, true);
						break;
					default:
						x += 0;
						y += 0;
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Logic for guards A and B. At zero `health` they go down (`behavior` 7), become hidden and
	 * are covered by smoke. The smoke later sets `behavior` 4, which plays the life-loss animation
	 * and either restores 100 `health` or removes the guard.
	 */
	private void updateMissile() {
		int[] ct3 = tileIndexOf(x, y);
		collectItem(ct3[0], ct3[1]);
		markDanger();
		if (health <= 0 && behavior != 7 && behavior != 4) {
			behavior = 7;
			age = 0;
			setFlag(16, true);
			Sprite b;
			if (type == 33) {
				b = GameCanvas.createSprite(11, 0, guardA, true);
			} else {
				b = GameCanvas.createSprite(11, 0, guardB, true);
			}
			b.x = x;
			b.y = y;
		}
		switch (behavior) {
			case 1:
				wander();
				return;
			case 4:
				setAnim(9, false, false);
				if (animDone) {
					lifeCount--;
					if (lifeCount != 0) {
						health = 100;
						behavior = 1;
						setAnim(5, false, true);
					}
					if (lifeCount == 0) {
						GameCanvas.killCount++;
						GameCanvas.monsters.remove(this);
						die();
					}
				}
				break;
			case 5:
				moveTowardTarget(player.x, player.y, true);
				return;
			case 7:
				return;

			case 8:
				dy = 0;
				dx = 0;
				x += dx;
				y += dy;
				switch (dir) {
					case 1:
						setAnim(0, false, true);
						break;
					case 2:
						setAnim(1, false, true);
						break;
					case 4:
						setAnim(2, false, true);
						break;
					case 8:
						setAnim(3, false, true);
						break;
					default:
						break;
				}
				// After standing still for 200 ticks of `age`, the guard resumes wandering.
				if (age >= 200) {
					behavior = 1;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Heads for the first pickup found in the 9x9 tiles around it, scanning rows from the top.
	 * Otherwise it may drop a bomb when `r2` is below 3, then walks in `dir`. It refuses to step
	 * from a safe cell into one marked unsafe by `markDanger`.
	 */
	private void wander() {
		int[] ct2 = tileIndexOf(x, y);
		tileCol = ct2[0];
		tileRow = ct2[1];
		int chance = GameCanvas.random(0, 9);
		int r2 = GameCanvas.random(0, 99);
		int speed = speedNormal;
		// 附近有道具时先去拾取
		for (int wy = row - 4; wy < row + 5; wy++) {
			for (int wx = col - 4; wx < col + 5; wx++) {
				if (wy >= 2 && wy < GameCanvas.levelWidths[0] && wx >= 0 && wx < GameCanvas.levelHeights[0] && GameCanvas.tileSprites[wy][wx].delay != 0) {
					moveTowardTarget(tileCenter(wx, wy, true)[0], tileCenter(wx, wy, true)[1], false);
					return;
				}
			}
		}
		if (r2 < 3 && spawnedCount < bonusCount && GameCanvas.tileSprites[tileRow][tileCol].hitState != 1) {
			placeBomb(tileCol, tileRow, this);
			spawnedCount++;
		}
		idleTicks++;
		if (dir == 0) {
			dir = 1;
		}
		boolean left;
		boolean right;
		boolean up;
		boolean down;
		switch (dir) {
			case 1:
				if (row - 1 < 2) {
					dir = 2;
					return;
				}
				if (!GameCanvas.tileSprites[row - 1][col].interactable && GameCanvas.tileSprites[row][col].interactable) {
					dir = 2;
					return;
				}
				dy = -speed;
				dx = 0;
				setAnim(4, false, true);
				if (tileCol > 0) left = (GameCanvas.tileSprites[tileRow][tileCol - 1].collision != 0);
				else left = true;
				if (tileCol < GameCanvas.levelHeights[0] - 1) right = (GameCanvas.tileSprites[tileRow][tileCol + 1].collision != 0);
				else right = true;
				moveResult = computeMove();
				applyMove();
				// When blocked and on the 12-pixel grid, the walker turns toward the single open
				// side, picks a side at random when both are open, and reverses when both are
				// closed. When not blocked, it turns toward an open side only if `r2` is below 10
				// and more than 5 ticks have passed since its last turn.
				if (moveResult[1] != 0 && y % 12 == 0) {
					if (left || right) {
						if (left && !right) {
							dir = 8;
						} else if (!left && right) {
							dir = 4;
						} else {
							dir = 2;
						}
					} else if (chance < 5) {
						dir = 4;
					} else {
						dir = 8;
					}
				} else if (left || right) {
					if (left && !right) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 8;
						}
					} else if (!left && right) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 4;
						}
					}
				} else if (chance < 5) {
					if (r2 < 10 && idleTicks > 5) {
						idleTicks = 0;
						dir = 4;
					}
				} else if (r2 < 10 && idleTicks > 5) {
					idleTicks = 0;
					dir = 8;
				}
				if (tileRow - 1 < 2) {
					dir = 2;
					return;
				}
				break;
			case 2:
				if (row + 1 >= GameCanvas.levelWidths[0]) {
					dir = 1;
					return;
				}
				if (!GameCanvas.tileSprites[row + 1][col].interactable && GameCanvas.tileSprites[row][col].interactable) {
					dir = 1;
					return;
				}
				dy = speed;
				dx = 0;
				setAnim(5, false, true);
				if (tileCol > 0) left = (GameCanvas.tileSprites[tileRow][tileCol - 1].collision != 0);
				else left = true;
				if (tileCol < GameCanvas.levelHeights[0] - 1) right = (GameCanvas.tileSprites[tileRow][tileCol + 1].collision != 0);
				else right = true;
				moveResult = computeMove();
				applyMove();
				if (moveResult[1] != 0 && y % 12 == 0) {
					if (left || right) {
						if (left && !right) {
							dir = 8;
						} else if (!left && right) {
							dir = 4;
						} else {
							dir = 1;
						}
					} else if (chance < 5) {
						dir = 4;
					} else {
						dir = 8;
					}
				} else if (left || right) {
					if (left && !right) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 8;
						}
					} else if (!left && right) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 4;
						}
					}
				} else if (chance < 5) {
					if (r2 < 10 && idleTicks > 5) {
						idleTicks = 0;
						dir = 4;
					}
				} else if (r2 < 10 && idleTicks > 5) {
					idleTicks = 0;
					dir = 8;
				}
				if (tileRow + 1 >= GameCanvas.levelWidths[0]) {
					dir = 1;
					return;
				}
				break;
			case 4:
				if (col - 1 < 0) {
					dir = 8;
					return;
				}
				if (!GameCanvas.tileSprites[row][col - 1].interactable && GameCanvas.tileSprites[row][col].interactable) {
					dir = 8;
					return;
				}
				dy = 0;
				dx = -speed;
				setAnim(6, false, true);
				if (tileRow > 2) up = (GameCanvas.tileSprites[tileRow - 1][tileCol].collision != 0);
				else up = true;
				if (tileRow < GameCanvas.levelWidths[0] - 1) down = (GameCanvas.tileSprites[tileRow + 1][tileCol].collision != 0);
				else down = true;
				moveResult = computeMove();
				applyMove();
				if (moveResult[1] != 0 && x % 12 == 0) {
					if (up || down) {
						if (up && !down) {
							dir = 2;
						} else if (!up && down) {
							dir = 1;
						} else {
							dir = 8;
						}
					} else if (chance < 5) {
						dir = 1;
					} else {
						dir = 2;
					}
				} else if (up || down) {
					if (up && !down) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 2;
						}
					} else if (!up && down) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 1;
						}
					}
				} else if (chance < 5) {
					if (r2 < 10 && idleTicks > 5) {
						idleTicks = 0;
						dir = 1;
					}
				} else if (r2 < 10 && idleTicks > 5) {
					idleTicks = 0;
					dir = 2;
				}
				if (tileCol - 1 < 0) {
					dir = 8;
					return;
				}
				break;
			case 8:
				if (col + 1 >= GameCanvas.levelHeights[0]) {
					dir = 4;
					return;
				}
				if (!GameCanvas.tileSprites[row][col + 1].interactable && GameCanvas.tileSprites[row][col].interactable) {
					dir = 4;
					return;
				}
				dy = 0;
				dx = speed;
				setAnim(7, false, true);
				if (tileRow > 2) up = (GameCanvas.tileSprites[tileRow - 1][tileCol].collision != 0);
				else up = true;
				if (tileRow < GameCanvas.levelWidths[0] - 1) down = (GameCanvas.tileSprites[tileRow + 1][tileCol].collision != 0);
				else down = true;
				moveResult = computeMove();
				applyMove();
				if (moveResult[1] != 0 && x % 12 == 0) {
					if (up || down) {
						if (up && !down) {
							dir = 2;
						} else if (!up && down) {
							dir = 1;
						} else {
							dir = 4;
						}
					} else if (chance < 5) {
						dir = 1;
					} else {
						dir = 2;
					}
				} else if (up || down) {
					if (up && !down) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 2;
						}
					} else if (!up && down) {
						if (r2 < 10 && idleTicks > 5) {
							idleTicks = 0;
							dir = 1;
						}
					}
				} else if (chance < 5) {
					if (r2 < 10 && idleTicks > 5) {
						idleTicks = 0;
						dir = 1;
					}
				} else if (r2 < 10 && idleTicks > 5) {
					idleTicks = 0;
					dir = 2;
				}
				if (tileCol + 1 >= GameCanvas.levelHeights[0]) {
					dir = 4;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the path to (`px`, `py`) every call and takes one step toward `path[pathIndex]`, an
	 * entry of [row, column]. Speed depends on the list the sprite belongs to: enemies use
	 * `speedNormal`, monsters `speedStep`, and anything else (a homing bomb) 24 pixels.
	 */
	private void moveTowardTarget(int px, int py, boolean aggressive) {
		pathFinder.setMap(GameCanvas.tileBlocked, GameCanvas.levelWidths[0], GameCanvas.levelHeights[0]);
		path = pathFinder.findPath(x, y, px, py);
		int nextSteps = 0;
		int nextSteps2 = 0;
		int[] ct = tileIndexOf(x, y);
		tileCol = ct[0];
		tileRow = ct[1];
		int speed;
		if (enemies.indexOf(this) != -1) {
			speed = speedNormal;
		} else if (GameCanvas.monsters.indexOf(this) != -1) {
			speed = speedStep;
		} else {
			speed = 24;
		}
		if (path == null) {
			return;
		}
		if (path != null && pathIndex == path.length) {
			return;
		}
		// A homing bomb stops and rests when the player is within 24 pixels of the top or left
		// edge.
		if (projectiles.indexOf(this) != -1 && (player.x <= 24 || player.y <= 24)) {
			GameCanvas.tileSprites[row][col].hitState = 1;
			GameCanvas.tileSprites[row][col].tileOccupied = true;
			hitState = GameCanvas.tileSprites[row][col].hitState;
			return;
		}
		// Within 24 pixels of the player on both axes, an aggressive chaser drops a bomb unless it
		// already has one out, and returns to wandering.
		if (Math.abs(x + GameCanvas.tileSetHalfW - player.x) < 24 && Math.abs(y + GameCanvas.tileSetHalfH - player.y) < 24) {
			if (aggressive && playerState != 4 && playerState != 3) {
				if (!claimed) {
					spawnedCount++;
					placeBomb(tileCol, tileRow, this);
				}
				behavior = 1;
				if (this == guardD) {
					needsRoute = true;
				}
			}
			if (projectiles.indexOf(this) != -1) {
				GameCanvas.tileSprites[row][col].hitState = 1;
				GameCanvas.tileSprites[row][col].tileOccupied = true;
				hitState = GameCanvas.tileSprites[row][col].hitState;
				return;
			}
		}
		if (row == player.row && col == player.col) {
			if (projectiles.indexOf(this) != -1) {
				GameCanvas.tileSprites[row][col].hitState = 1;
				GameCanvas.tileSprites[row][col].tileOccupied = true;
				hitState = GameCanvas.tileSprites[row][col].hitState;
			}
			if (this == guardD) {
				behavior = 1;
				needsRoute = true;
			}
			return;
		}
		// A column difference is followed before a row difference, so paths are walked
		// horizontally first.
		if (path[pathIndex][1] < col) {
			dir = 4;
			nextSteps = row;
			nextSteps2 = path[pathIndex][1];
		} else if (path[pathIndex][1] > col) {
			dir = 8;
			nextSteps = row;
			nextSteps2 = path[pathIndex][1];
		} else if (path[pathIndex][0] < row) {
			dir = 1;
			nextSteps2 = col;
			nextSteps = path[pathIndex][0];
		} else if (path[pathIndex][0] > row) {
			dir = 2;
			nextSteps2 = col;
			nextSteps = path[pathIndex][0];
		}
		if (Math.abs(x + GameCanvas.tileSetHalfW - GameCanvas.tileSprites[nextSteps][nextSteps2].x) < 5) {
			Math.abs(y + GameCanvas.tileSetHalfH - GameCanvas.tileSprites[nextSteps][nextSteps2].y);
		}
		moveResult = computeMove();

		switch (dir) {
			case 1:
				dx = 0;
				dy = -speed;
				applyMove();
				if (moveResult[0] == 0 && moveResult[1] == 2) {
					x += moveResult[3];
				}
				if (projectiles.indexOf(this) == -1) {
					setAnim(4, false, true);
				}
				break;
			case 2:
				dx = 0;
				dy = speed;
				applyMove();
				if (moveResult[0] == 0 && moveResult[1] == 2) {
					x += moveResult[3];
				}
				if (projectiles.indexOf(this) == -1) {
					setAnim(5, false, true);
				}
				break;
			case 4:
				dx = -speed;
				dy = 0;
				applyMove();
				if (moveResult[0] == 0 && moveResult[1] == 2) {
					y += moveResult[3];
				}
				if (projectiles.indexOf(this) == -1) {
					setAnim(6, false, true);
				}
				break;
			case 8:
				dx = speed;
				dy = 0;
				applyMove();
				if (moveResult[0] == 0 && moveResult[1] == 2) {
					y += moveResult[3];
				}
				if (projectiles.indexOf(this) == -1) {
					setAnim(7, false, true);
				}
				break;
			default:
				break;
		}

		pathSteps++;
		if (pathSteps > 1) {
			pathSteps = 1;
		}
	}

	// 标记自己炸弹即将波及的格子，避免走入
	private void markDanger() {
		// Marks a cross of radius routeSpeed around each of this sprite's bombs younger than 40
		// ticks. The marks stay until a flame on the tile ends and updateCollide clears them.
		for (int i = 0; i < projectiles.size; i++) {
			Sprite m;
			// Only this sprite's bombs younger than 40 ticks are marked. With `routeSpeed` 2 and a
			// bomb at row 6, column 5, rows 4 to 8 of column 5 and columns 3 to 7 of row 6 become
			// unsafe.
			if ((m = (Sprite) projectiles.get(i)).owner != this || m.age >= 40) {
				continue;
			}
			for (int j = 0; j <= routeSpeed; j++) {
				if (m.row + j < GameCanvas.levelWidths[0]) {
					GameCanvas.tileSprites[m.row + j][m.col].interactable = false;
				}
				if (m.row - j > 1) {
					GameCanvas.tileSprites[m.row - j][m.col].interactable = false;
				}
				if (m.col + j < GameCanvas.levelHeights[0]) {
					GameCanvas.tileSprites[m.row][m.col + j].interactable = false;
				}
				if (m.col - j >= 0) {
					GameCanvas.tileSprites[m.row][m.col - j].interactable = false;
				}
			}
		}
	}

	/**
	 * The hunter re-rolls `choice` (0 to 60) and `roll` while `needsRoute` is set. A `choice` of 0
	 * starts a walk and is pinned to 1 so the walk is not interrupted. Zero `health` forces the
	 * death `behavior` 4.
	 */
	private void updateHunter() {
		dy = 5;
		dx = 5;
		if (health > 0) {
			if (needsRoute) {
				choice = GameCanvas.random(0, 60);
				roll = GameCanvas.random(0, 9);
			}
			if (choice == 0) {
				behavior = 1;
				choice = 1;
			} else if (choice != 1) {
				needsRoute = true;
			}
		} else {
			behavior = 4;
		}
		switch (behavior) {
			case 0:
				setAnim(0, false, true);
				// When the player is in the hunter's column or an adjacent one and one or two rows
				// below, the hunter starts the stomp `behavior` 2.
				if (player.col <= col + 1 && player.col >= col - 1 && player.row - row <= 2 && player.row - row > 0) {
					behavior = 2;
				}
				if (choice > 5 && choice < 10 && age > 1 && roll < 8 && spawnedCount < spawnLimit) {
					placeBomb(col, row, hunter);
					spawnedCount++;
					return;
				}
				break;
			case 1:
				if (needsRoute) {
					if (roll < 4 && spawnedCount == 0) {
						dir = 2;
					} else if (roll < 7) {
						dir = 4;
					} else if (roll < 10) {
						dir = 8;
					}
					needsRoute = false;
				}
				if (player.col <= col + 1 && player.col >= col - 1 && player.row - row <= 2 && player.row - row > 0) {
					behavior = 2;
				}
				// Walks 5 pixels per step, counting steps in `moveCounter`. A downward walk turns
				// back up after 20 steps. Sideways steps count up away from x 156 and down toward
				// it, so 20 steps out reverses the walk, and returning to 0 ends it in idle.
				switch (dir) {
					case 1:
						y -= dy;
						x += 0;
						moveCounter--;
						setAnim(0, false, true);
						if (moveCounter == 0) {
							needsRoute = true;
							behavior = 0;
							return;
						}
						return;
					case 2:
						y += dy;
						x += 0;
						moveCounter++;
						setAnim(0, false, true);
						if (moveCounter == 20) {
							dir = 1;
							return;
						}
						return;
					case 4:
						y += 0;
						x -= dx;
						if (x < 156) {
							moveCounter++;
						} else {
							moveCounter--;
						}
						setAnim(1, false, true);
						if (moveCounter == 20) {
							dir = 8;
						}
						if (moveCounter == 0) {
							needsRoute = true;
							behavior = 0;
							return;
						}
						return;
					case 8:
						y += 0;
						x += dx;
						if (x > 156) {
							moveCounter++;
						} else {
							moveCounter--;
						}
						setAnim(2, false, true);
						if (moveCounter == 20) {
							dir = 4;
						}
						if (moveCounter == 0) {
							needsRoute = true;
							behavior = 0;
							return;
						}
						return;
					default:
						return;
				}
			case 2:
				setAnim(3, false, false);
				// The stomp shifts the hunter 20 pixels down while the animation is on sub-frame 1
				// and subtracts 20 once when it ends.
				if (getSubFrame() == 1) {
					y += 20;
				}
				if (animDone) {
					if (moveCounter != 0) {
						behavior = 1;
					} else {
						behavior = 0;
					}
					y -= 20;
					return;
				}
				break;
			case 3:
				if (animDone) {
					if (moveCounter != 0) {
						behavior = 1;
						return;
					}
					behavior = 0;
					return;
				}
				break;
			case 4:
				setAnim(6, false, false);
				if (animDone) {
					die();
					GameCanvas.killCount++;
					GameCanvas.monsters.remove(this);
				}
				break;
			case 8:
				dy = 0;
				dx = 0;
				x += dx;
				y += dy;
				switch (dir) {
					case 1:
						setAnim(0, false, true);
						break;
					case 2:
						setAnim(1, false, true);
						break;
					case 4:
						setAnim(2, false, true);
						break;
					case 8:
						setAnim(3, false, true);
						break;
					default:
						break;
				}
				if (age >= 200 && animDone) {
					if (moveCounter != 0) {
						behavior = 1;
						return;
					}
					behavior = 0;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Follows the hunter's scheme with pivot x 175 and one bomb at a time. Idle can trigger attack
	 * kind 1, a bomb placed as if owned by `guardC` so it homes on the player. It can also trigger
	 * kind 2, which summons three parts around the player once until `updateBossTimer` re-arms it.
	 */
	private void updateBoss() {
		dy = 5;
		dx = 5;
		spawnLimit = 1;
		if (health > 0) {
			if (needsRoute) {
				choice = GameCanvas.random(0, 60);
				roll = GameCanvas.random(0, 9);
			}
			if (choice == 0) {
				behavior = 1;
				choice = 1;
			} else if (choice != 1) {
				needsRoute = true;
			}
		} else {
			behavior = 4;
		}
		exit: switch (behavior) {
			case 0:
				setAnim(0, false, true);
				if (player.col < col + 1 && player.col > col - 1 && player.row - row <= 2 && player.row - row > 0 && roll < 8) {
					behavior = 2;
				}
				if (choice > 5 && choice < 10 && roll < 8 && spawnedCount < spawnLimit) {
					behavior = 6;
					attackKind = 1;
				}
				if (player.col > 4 && player.col < 10 && player.row > 9 && player.row < GameCanvas.levelWidths[0] - 1 && roll < 1 && bossReady) {
					bossReady = false;
					behavior = 6;
					attackKind = 2;
					return;
				}
				break;
			case 1:
				if (needsRoute) {
					if (roll < 4 && spawnedCount == 0) {
						dir = 2;
					} else if (roll < 7) {
						dir = 4;
					} else if (roll < 10) {
						dir = 8;
					}
					needsRoute = false;
				}
				if (player.col < col + 1 && player.col > col - 1 && player.row - row < 2 && player.row - row > 0 && roll < 8) {
					behavior = 2;
				}
				switch (dir) {
					case 1:
						y -= dy;
						x += 0;
						moveCounter--;
						setAnim(0, false, true);
						if (moveCounter == 0) {
							needsRoute = true;
							behavior = 0;
							return;
						}
						break;
					case 2:
						y += dy;
						x += 0;
						moveCounter++;
						setAnim(1, false, true);
						if (moveCounter == 20) {
							dir = 1;
							return;
						}
						break;
					case 4:
						y += 0;
						x -= dx;
						if (x < 175) {
							moveCounter++;
						} else {
							moveCounter--;
						}
						setAnim(2, false, true);
						if (moveCounter == 20) {
							dir = 8;
						}
						if (moveCounter == 0) {
							needsRoute = true;
							behavior = 0;
							return;
						}
						break;
					case 8:
						y += 0;
						x += dx;
						if (x > 175) {
							moveCounter++;
						} else {
							moveCounter--;
						}
						setAnim(3, false, true);
						if (moveCounter == 20) {
							dir = 4;
						}
						if (moveCounter == 0) {
							needsRoute = true;
							behavior = 0;
							return;
						}
						break;
					default:
						return;
				}
				break;

			case 2:
				setAnim(4, false, false);
				if (getSubFrame() == 1 && getLoopFrame() == 0) {
					y += 20;
				}
				if (animDone) {
					if (moveCounter != 0) {
						behavior = 1;
					} else {
						behavior = 0;
					}
					y -= 20;
					return;
				}
				break;

			case 3:
				if (animDone) {
					if (moveCounter != 0) {
						behavior = 1;
						return;
					}
					behavior = 0;
					return;
				}
				break;

			case 4:
				setAnim(7, false, false);
				if (animDone) {
					die();
					GameCanvas.killCount++;
					GameCanvas.monsters.remove(this);
				}
				break;

			case 6:
				setAnim(5, false, false);
				if (animDone) {
					behavior = 0;
				}
				switch (attackKind) {
					case 1:
						// The bomb is laid only at sub-frame 3, loop frame 0, and only when the
						// player is more than 24 pixels from the top and left edges. The labelled
						// break leaves the outer switch.
						if (spawnedCount < spawnLimit && getSubFrame() == 3 && getLoopFrame() == 0 && player.x > 24 && player.y > 24) {
							setAnim(5, false, false);
							placeBomb(col, row, guardC);
							spawnedCount++;
							break exit;
						}
						break;
					case 2:
						if (getSubFrame() == 2 && getLoopFrame() == 2) {
							bossPartA = GameCanvas.createSprite(39, 0, null, true);
							bossPartA.count++;
							bossPartB = GameCanvas.createSprite(39, 0, null, true);
							bossPartB.count++;
							bossPartC = GameCanvas.createSprite(39, 0, null, true);
							bossPartC.count++;
							// The three parts are placed at fixed offsets from the player's
							// position.
							bossPartA.x = player.x - 7;
							bossPartA.y = player.y - 7;
							bossPartB.x = player.x - 35;
							bossPartB.y = player.y - 27;
							bossPartC.x = player.x - 4;
							bossPartC.y = player.y - 38;
						}
						break;
					default:
						break;
				}
				return;
			case 8:
				dy = 0;
				dx = 0;
				x += dx;
				y += dy;
				switch (dir) {
					case 1:
						setAnim(0, false, true);
						break;
					case 2:
						setAnim(1, false, true);
						break;
					case 4:
						setAnim(2, false, true);
						break;
					case 8:
						setAnim(3, false, true);
						break;
					default:
						break;
				}
				if (age >= 200 && animDone) {
					if (moveCounter != 0) {
						behavior = 1;
						return;
					}
					behavior = 0;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each summoned part removes all three parts at age 50 and re-enables the boss summon.
	 */
	private void updateBossTimer() {
		if (age == 50) {
			bossPartA.die();
			bossPartB.die();
			bossPartC.die();
			bossReady = true;
		}
	}

	/**
	 * The final guard. `bossTimer` counts up every tick, and the area attack needs more than 300
	 * ticks, resetting it to 0. When the player's `lives` run out, the guard switches to victory
	 * animation 13 (`behavior` 9).
	 */
	private void updateGuard() {
		bossTimer++;
		collectItem(col, row);
		if (lives == 0) {
			behavior = 9;
		}
		markDanger();
		dy = 5;
		dx = 5;
		spawnLimit = 1;
		if (needsRoute) {
			choice = GameCanvas.random(0, 60);
			roll = GameCanvas.random(0, 999);
		}
		if (health <= 0 && behavior != 7 && behavior != 4) {
			behavior = 7;
			age = 0;
			setFlag(16, true);
			Sprite smoke = GameCanvas.createSprite(11, 0, guardD, true);
			smoke.x = x;
			smoke.y = y;
		}

		switch (behavior) {
			case 1:
				// With `roll` from 0 to 999, below 10 it chases the player with bombing and
				// otherwise wanders. A player on the same row or column within 4 tiles, with
				// `roll` between 11 and 199, triggers a roller attack in that direction if no
				// roller exists.
				if (roll < 10) {
					needsRoute = false;
					moveTowardTarget(player.x, player.y, true);
				} else {
					wander();
				}
				if (player.col < col + 2 && player.col > col - 2 && player.row - row < 2 && player.row - row > -2 && roll < 600 && bossTimer > 300) {
					behavior = 2;
					attackKind = 2;
				}
				if (canRoll) {
					if (player.col - col < 5 && player.col - col > 0 && player.row == row && roll > 10 && roll < 200) {
						behavior = 2;
						attackKind = 1;
						dir = 8;
					}
					if (player.col - col > -5 && player.col - col < 0 && player.row == row && roll > 10 && roll < 200) {
						behavior = 2;
						attackKind = 1;
						dir = 4;
					}
					if (player.row - row < 5 && player.row - row > 0 && player.col == col && roll > 10 && roll < 200) {
						behavior = 2;
						attackKind = 1;
						dir = 2;
					}
					if (player.row - row > -5 && player.row - row < 0 && player.col == col && roll > 10 && roll < 200) {
						behavior = 2;
						attackKind = 1;
						dir = 1;
						return;
					}
				}
				break;
			case 2:
				switch (attackKind) {
					case 1: {
						// At sub-frame 2, loop frame 0, it spawns a type 40 roller on its own tile
						// centre facing `rollDir`. It records the origin the roller measures its
						// range from and blocks further rollers.
						if (getSubFrame() == 2 && getLoopFrame() == 0 && canRoll) {
							Sprite roller;
							switch (dir) {
								case 1:
									rollDir = 1;
									roller = GameCanvas.createSprite(40, 3, null, true);
									setAnim(0, false, false);
									break;
								case 2:
									rollDir = 2;
									roller = GameCanvas.createSprite(40, 2, null, true);
									setAnim(1, false, false);
									break;
								case 4:
									rollDir = 4;
									roller = GameCanvas.createSprite(40, 1, null, true);
									setAnim(2, false, false);
									break;
								case 8:
									rollDir = 8;
									roller = GameCanvas.createSprite(40, 0, null, true);
									setAnim(3, false, false);
									break;
								default:
									rollDir = 1;
									roller = GameCanvas.createSprite(40, 3, null, true);
									setAnim(0, false, false);
									break;
							}
							int[] ct2 = tileCenter(col, row, true);
							roller.x = ct2[0];
							roller.y = ct2[1];
							rollOriginX = x;
							rollOriginY = y;
							canRoll = false;
						}
						if (animDone) {
							behavior = 1;
							return;
						}
						return;
					}
					case 2:
						switch (dir) {
							case 1:
								setAnim(8, false, false);
								break;
							case 2:
								setAnim(9, false, false);
								break;
							case 4:
								setAnim(10, false, false);
								break;
							case 8:
								setAnim(11, false, false);
								break;
							default:
								setAnim(8, false, false);
								break;
						}
						// Creates nine type 41 blasts and moves each onto one of the 3x3 cells
						// around the guard, skipping the guard's own cell and cells off the map.
						// `bombIndex` numbers the cells 1 to 9 in row order; blasts for skipped
						// cells keep their creation position.
						if (getSubFrame() == 2 && getLoopFrame() == 4) {
							bossTimer = 0;
							Sprite[] blasts = new Sprite[9];
							for (int i = 0; i < 9; i++) {
								blasts[i] = GameCanvas.createSprite(41, 0, null, true);
							}
							for (int wy = row - 1; wy < row + 2; wy++) {
								for (int wx = col - 1; wx < col + 2; wx++) {
									bombIndex++;
									if (wy >= 2 && wy < GameCanvas.levelWidths[0] && wx >= 0 && wx < GameCanvas.levelHeights[0] && (wy != row || wx != col)) {
										int[] ct2 = tileCenter(wx, wy, true);
										blasts[bombIndex - 1].x = ct2[0];
										blasts[bombIndex - 1].y = ct2[1];
									}
								}
							}
							bombIndex = 0;
						}
						if (animDone) {
							break;
						}
						return;
					case 3:
						if (playerState != 4 && playerState != 3 && !claimed) {
							spawnedCount++;
							placeBomb(tileCol, tileRow, this);
						}
						break;
					default:
						return;
				}
				behavior = 1;
				needsRoute = true;
				return;
			case 3:
				if (animDone) {
					if (moveCounter != 0) {
						behavior = 1;
						return;
					}
					behavior = 0;
					return;
				}
				break;
			case 4:
				setAnim(12, false, false);
				if (animDone) {
					lifeCount--;
					if (lifeCount != 0) {
						health = 100;
						behavior = 1;
						setAnim(5, false, true);
					}
					// Losing the last life removes the guard and puts every remaining monster into
					// its death state.
					if (lifeCount == 0) {
						GameCanvas.killCount++;
						GameCanvas.monsters.remove(this);
						die();
						for (int i = 0; i < GameCanvas.monsters.size; i++) {
							Sprite s = (Sprite) GameCanvas.monsters.get(i);
							s.aiState = 5;
						}
					}
				}
				break;
			case 7:
				return;
			case 8:
				dy = 0;
				dx = 0;
				x += dx;
				y += dy;
				switch (dir) {
					case 1:
						setAnim(0, false, true);
						break;
					case 2:
						setAnim(1, false, true);
						break;
					case 4:
						setAnim(2, false, true);
						break;
					case 8:
						setAnim(3, false, true);
						break;
					default:
						break;
				}
				if (age >= 200) {
					behavior = 1;
					return;
				}
				break;
			case 9:
				setAnim(13, false, true);
				break;
			default:
				break;
		}
	}

	/**
	 * Area blast. It harms the player on contact unless the player is shielded or in state 6, and
	 * it lasts 10 ticks.
	 */
	private void updateRoll() {
		if (overlaps(getBoundsA(hasFlag(1)), player.getBoundsB(player.hasFlag(1))) && playerState != 6 && playerState != 5) {
			player.setAnim(12, false, false);
			playerState = 4;
		}
		if (age == 10) {
			die();
		}
	}

	/**
	 * Roller. It moves 12 pixels per tick along `rollDir` and ends after 108 pixels (nine ticks)
	 * or on touching the player; either way it allows the next roller. Touching the player harms
	 * them only outside states 5 and 6.
	 */
	private void updateLoop() {
		if (overlaps(getBoundsA(hasFlag(1)), player.getBoundsB(player.hasFlag(1)))) {
			die();
			canRoll = true;
			if (playerState != 6 && playerState != 5) {
				player.setAnim(12, false, false);
				playerState = 4;
			}
		}
		switch (rollDir) {
			case 1:
				y -= 12;
				if (rollOriginY - y >= 108) {
					die();
					canRoll = true;
					return;
				}
				break;
			case 2:
				y += 12;
				if (y - rollOriginY >= 108) {
					die();
					canRoll = true;
					return;
				}
				break;
			case 4:
				x -= 12;
				if (rollOriginX - x >= 108) {
					die();
					canRoll = true;
					return;
				}
				break;
			case 8:
				x += 12;
				if (x - rollOriginX >= 108) {
					die();
					canRoll = true;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Registers the sprite by type. Types 14 and 33 to 36 fill the static enemy slots and join
	 * enemies and GameCanvas.monsters. Type 9 becomes the player. Monster types read routeDataSrc, which
	 * needs at least 4 entries.
	 */
	public final void initBehavior() {
		// `col`/`row` are found by plain division here, not rounded like `tileIndexOf`. `scriptId`
		// becomes the index of the first entry in `GameCanvas.scriptIds` equal to this sprite's
		// id.
		col = x / GameCanvas.tileFlagsA[0];
		row = y / GameCanvas.tileFlagsB[0];
		triggered = false;
		scriptPos = 0;
		for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
			if (GameCanvas.scriptIds[i] == id) {
				scriptId = i;
				break;
			}
		}
		switch (type) {
			case 14:
				routeSpeed = 3;
				spawnLimit = 2;
				hunter = this;
				active = true;
				enemies.add(hunter);
				GameCanvas.monsters.add(this);
				return;
			case 33:
				guardA = this;
				active = true;
				behavior = 1;
				enemies.add(guardA);
				GameCanvas.monsters.add(this);
				return;
			case 34:
				guardB = this;
				active = true;
				behavior = 5;
				enemies.add(guardB);
				GameCanvas.monsters.add(this);
				return;
			case 35:
				routeSpeed = 4;
				guardC = this;
				active = true;
				enemies.add(guardC);
				GameCanvas.monsters.add(this);
				return;
			case 36:
				guardD = this;
				active = true;
				behavior = 1;
				enemies.add(guardD);
				GameCanvas.monsters.add(this);
				break;
			case 9:
				setAsPlayer();
				collision = 0;
				return;

			case 8:
			case 13:
			case 16:
			case 17:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				// Route data: [0] chooses the patrol kind (0 and 1 for a line along axis 1 or 2, 2
				// and 3 for wall-following on axis 2 or 1, 4 for `routeType` 3). [1] is the start
				// direction, [2] set to 1 enables chasing, and [3] is the step speed.
				speedStep = routeDataSrc[3];
				active = true;
				aiState = 2;
				GameCanvas.monsters.add(this);
				if (routeDataSrc[0] == 3) {
					routeType = 2;
					routeAxis = 1;
				} else if (routeDataSrc[0] == 2) {
					routeType = 2;
					routeAxis = 2;
				}
				if (routeDataSrc[0] == 0) {
					routeType = 1;
					routeDir = 1;
				} else if (routeDataSrc[0] == 1) {
					routeType = 1;
					routeDir = 2;
				}
				if (routeDataSrc[0] == 4) {
					routeType = 3;
					routeAxis = 1;
				}
				if (routeDataSrc[1] == 1) {
					dir = 1;
				} else if (routeDataSrc[1] == 2) {
					dir = 2;
				} else if (routeDataSrc[1] == 4) {
					dir = 4;
				} else if (routeDataSrc[1] == 8) {
					dir = 8;
				}
				if (routeDataSrc[2] == 1) {
					hasRule = true;
					return;
				}
				hasRule = false;
				return;
			default:
				break;
		}
	}

	/**
	 * When a scripted move ends, chooses a standing animation from the move action `triggerA` (4
	 * to 7). Each of types 9, 21, 22 and 23 maps those four actions to animations in its own
	 * order.
	 */
	private void playArrivalAnim() {
		switch (type) {
			case 9:
				switch (triggerA) {
					case 4:
						setAnim(0, false, true);
						break;
					case 5:
						setAnim(1, false, true);
						break;
					case 6:
						setAnim(2, false, true);
						break;
					case 7:
						setAnim(3, false, true);
						break;
					default:
						break;
				}
				break;

			case 21:
				switch (triggerA) {
					case 4:
						setAnim(3, false, true);
						break;
					case 5:
						setAnim(0, false, true);
						break;
					case 6:
						setAnim(1, false, true);
						break;
					case 7:
						setAnim(2, false, true);
						break;
					default:
						break;
				}
				break;

			case 22:
				switch (triggerA) {
					case 4:
						setAnim(3, false, true);
						break;
					case 5:
						setAnim(2, false, true);
						break;
					case 6:
						setAnim(0, false, true);
						break;
					case 7:
						setAnim(1, false, true);
						break;
					default:
						break;
				}
				break;

			case 23:
				switch (triggerA) {
					case 4:
						setAnim(3, false, true);
						break;
					case 5:
						setAnim(0, false, true);
						break;
					case 6:
						setAnim(1, false, true);
						break;
					case 7:
						setAnim(2, false, true);
						break;
					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	public final void update() {
		// Flag 64 (set by `die`) and screen transitions stop all processing, including animation.
		if (GameCanvas.getInstance().transitionActive || hasFlag(64)) {
			return;
		}
		// 脚本驱动的移动，走向 (targetX, targetY)
		if (moving) {
			// A scripted move covers 1/steps of the remaining gap each tick, where steps is the
			// distance from `MathUtil.distance` divided by `speedDiv`. For example, a distance of
			// 50 with `speedDiv` 5 gives 10 steps, so the sprite covers a tenth of the gap. As it
			// approaches, steps shrink and the sprite settles on the target.
			int h = Math.abs(targetX - x);
			int v = Math.abs(targetY - baseY);
			// 已到达
			if (h <= 0 && v <= 0) {
				moving = false;
				playArrivalAnim();
				// Resumes the script that issued command 40 with its wait flag set. That script
				// advances on its next tick.
				if (triggerStop != -1) {
					GameCanvas.spritePool[triggerStop].resumeScript();
					triggerStop = -1;
				}
			} else {
				if (progress == 0) {
					setAction(triggerA, true);
					dir = targetX - x < 0 ? 4 : 8;
					setFlag(1, dir == 4);
					progress = 1;
				}
				int steps = 0;
				try {
					steps = MathUtil.distance(h, v) / speedDiv;
				} catch (Exception ex) {
				}
				if (steps > 0) {
					x = x + (targetX - x) / steps;
					baseY = baseY + (targetY - baseY) / steps;
					y = baseY;
				}
			}
			dx = 0;
			// A sprite frozen with flag 8 during a move still runs its script and animation, but
			// skips its type logic.
			if (hasFlag(8)) {
				updateScript();
				age++;
				updateFrame();
				return;
			}
		}
		updateFrame();
		if (hasFlag(8)) {
			return;
		}
		updateScript();
		// The player's blast range follows `speedLevel` unless `keyLock` is set.
		if (!keyLock) {
			frameTick = speedLevel;
		}
		col = x / GameCanvas.tileFlagsA[0];
		row = y / GameCanvas.tileFlagsB[0];
		switch (type) {
			case 5:
				if (canMove) {
					switch (getAnimState()) {
						case 0:
							updateMoving();
							age++;
							return;
						default:
							updateCollide();
							age++;
							return;
					}
				}
				// With `canMove` off, bombs and flames are paused: this decrement cancels the
				// `age++` below.
				age--;
				break;
			case 6:
			case 15:
			case 19:
			case 37:
			case 38:
				updateBuild();
				break;
			case 7:
				updateMode();
				break;
			case 8:
			case 13:
			case 16:
			case 17:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				updateEnemy();
				break;
			case 9:
				tickCount++;
				updateBehavior();
				break;
			case 10:
				updateDrop();
				break;
			case 11:
				if (canAct) {
					updateTarget();
				}
				break;
			case 14:
				updateHunter();
				break;
			case 18:
				updateFollow();
				break;
			case 33:
			case 34:
				updateMissile();
				break;
			case 35:
				updateBoss();
				break;
			case 36:
				updateGuard();
				break;
			case 39:
				updateBossTimer();
				break;
			case 40:
				updateLoop();
				break;
			case 41:
				updateRoll();
				break;
			default:
				break;
		}
		age++;
	}

	/**
	 * Starts script `scriptIndex` from its first entry. Negative indices are ignored.
	 */
	private void setScript(int scriptIndex) {
		if (scriptIndex < 0) {
			return;
		}
		scriptRunning = true;
		scriptId = scriptIndex;
		scriptPos = 0;
		scriptWaiting = false;
	}

	/**
	 * Callback for screens and scripted moves. It advances one entry but does not run it, so the
	 * next command runs on the next `updateScript`. The last entry of each script is never run:
	 * with length 5, entries 0 to 3 run and reaching 4 pops.
	 */
	public final void resumeScript() {
		scriptWaiting = false;
		scriptPos++;
		if (scriptPos < GameCanvas.scripts[scriptId].length - 1) {
			return;
		}
		popScript();
	}

	/**
	 * Returns to the caller saved by command 10, or ends the script and leaves it waiting.
	 */
	private void popScript() {
		if (!scriptStack.empty()) {
			int[] saved = (int[]) scriptStack.pop();
			setScript(saved[0]);
			scriptPos = saved[1];
		} else {
			scriptRunning = false;
			scriptWaiting = true;
		}
	}

	private void updateScript() {
		if (!scriptRunning) {
			// Type 0 sprites start their script by themselves unless frozen with flag 8. Others
			// start it when the player's (x, `baseY`) enters the hit box, and start again only
			// after the player has left it.
			if (type == 0) {
				if (!hasFlag(8) && !scriptRunning) {
					setScript(scriptId);
				}
			} else {
				if (containsPoint(player.x, player.baseY, hitBox())) {
					if (!triggered) {
						triggered = true;
						setScript(scriptId);
					}
				} else if (triggered && !containsPoint(player.x, player.baseY, hitBox())) {
					triggered = false;
				}
			}
		}
		if (!scriptRunning) {
			return;
		}
		if (GameCanvas.getInstance().paused) {
			return;
		}
		runScript(GameCanvas.scripts[scriptId][scriptPos]);
	}

	/**
	 * Instant commands call `nextCommand`, which runs the next entry in the same tick, so a run of
	 * instant commands completes at once. Waiting commands set `scriptWaiting` and return until
	 * called back. Commands that end with `break` fall through to the `nextCommand` at the bottom.
	 */
	private void runScript(short[] cmd) {
		if (scriptWaiting) {
			return;
		}
		switch (cmd[0]) {
			case -1:
				nextCommand();
				return;

			case 0:
				// Waits `cmd[1]` + 1 ticks: with 3, the counter compares 0, 1, 2 and 3, and the
				// fourth tick advances.
				if (waitTicks++ >= cmd[1]) {
					waitTicks = 0;
					nextCommand();
				}
				return;

			case 1:
				if (GameCanvas.isKeyPressed(1 << cmd[1])) {
					nextCommand();
				}
				return;

			case 2:
				{
					int varIdx = cmd[1];
					int op = cmd[2];
					// `cmd[3]` chooses the operand: 0 uses the literal `cmd[4]`, 1 uses the
					// variable `flags[cmd[5]]`.
					switch (cmd[3]) {
						case 0:
							GameCanvas.flags[varIdx] = applyOp(GameCanvas.flags[varIdx], op, cmd[4]);
							break;

						case 1:
							GameCanvas.flags[varIdx] = applyOp(GameCanvas.flags[varIdx], op, GameCanvas.flags[cmd[5]]);
							break;

						default:
							break;
					}
					nextCommand();
					return;
				}

			case 3:
				{
					boolean result = false;
					int varIdx = cmd[1];
					int op = cmd[2];
					switch (cmd[3]) {
						case 0:
							result = compareOp(GameCanvas.flags[varIdx], op, cmd[4]);
							break;

						case 1:
							result = compareOp(GameCanvas.flags[varIdx], op, GameCanvas.flags[cmd[5]]);
							break;

						default:
							break;
					}
					if (result) {
						nextCommand();
					} else {
						// Jumps by storing the target index, which `nextCommand` increments, so
						// execution resumes at the entry after the stored index. Commands 4, 7 and
						// 8 jump the same way.
						scriptPos = cmd[cmd.length - 1];
						nextCommand();
					}
					return;
				}

			case 4:
				scriptPos = cmd[1];
				nextCommand();
				return;

			case 5:
				nextCommand();
				return;

			case 6:
				nextCommand();
				return;

			case 7:
				scriptPos = cmd[1];
				nextCommand();
				return;

			case 8:
				scriptPos = cmd[1];
				nextCommand();
				return;

			case 9:
				popScript();
				return;

			case 10:
				for (int i = 0; i < GameCanvas.scriptIds.length; i++) {
					if (GameCanvas.scriptIds[i] == cmd[1]) {
						// The return point is the entry after the call, so popScript resumes there
						// without running the call again. If no id in GameCanvas.scriptIds matches
						// cmd[1], nothing is pushed.
						scriptStack.push(new int[]{scriptId, scriptPos + 1});
						scriptId = i;
						break;
					}
				}
				if (scriptId >= 0) {
					setScript(scriptId);
				}
				return;

			case 11:
				// `cmd[1]` of -1 shows no speaker line; otherwise both lines come from
				// `scriptStrings`.
				GameCanvas.showDialogue(GameCanvas.getInstance(), cmd[1] == -1 ? null : GameCanvas.scriptStrings[cmd[1]], GameCanvas.scriptStrings[cmd[2]], cmd[3], cmd[4] == 1, this, null);
				scriptWaiting = true;
				return;

			case 13:
				scriptWaiting = true;
				GameCanvas.showConfirm(GameCanvas.getInstance(), "提示", "确认吗?", cmd[1], 0, false, this, null);
				return;

			case 15:
				{
					scriptWaiting = true;
					ObjectList optionsList = new ObjectList();
					// Options are entries 1 to length-2, skipping -1 entries. `cmd[7]` is passed
					// to the choice screen along with them.
					for (int i = 1; i < cmd.length - 1; i++) {
						if (cmd[i] != -1) {
							optionsList.add(GameCanvas.scriptStrings[cmd[i]]);
						}
					}
					String[] opts = new String[optionsList.size];
					optionsList.copyInto(opts);
					GameCanvas.showChoice(GameCanvas.getInstance(), opts, cmd[7], this);
					return;
				}

			case 21:
				GameCanvas.getInstance().changeState(12, 7, null);
				nextCommand();
				return;

			case 22:
				GameCanvas.showInput(GameCanvas.getInstance(), " ", this);
				scriptWaiting = true;
				return;

			case 25:
				{
					scriptWaiting = true;
					Sprite fc;
					if (cmd[1] != -1) {
						fc = new Sprite().spawn(-1, cmd[1], 0, 0);
					} else {
						fc = null;
					}
					ObjectList optionsList = new ObjectList();
					optionsList.add("");
					// An empty first line is added ahead of option entries 2 to 11. A story
					// character is created from type `cmd[1]` unless it is -1.
					for (int i = 2; i <= 11; i++) {
						if (cmd[i] != -1) {
							optionsList.add(GameCanvas.scriptStrings[cmd[i]]);
						}
					}
					String[] opts = new String[optionsList.size];
					optionsList.copyInto(opts);
					GameCanvas.showStory(GameCanvas.getInstance(), opts, fc, cmd[14], cmd[13] == 1, this, null);
					return;
				}

			case 26:
				scriptWaiting = true;
				GameCanvas.showTutorial(GameCanvas.getInstance(), GameCanvas.scriptStrings[cmd[1]], cmd[2], cmd[3], this, null);
				return;

			case 27:
				if (GameCanvas.getInstance().getTopOverlay() != null) {
					GameCanvas.getInstance().getTopOverlay().close();
				}
				nextCommand();
				return;

			case 33:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					// Flag 8 freezes a sprite's type logic and script start (see `update` and
					// `updateScript`); command 34 clears it.
					sprite.setFlag(8, true);
					nextCommand();
					return;
				}

			case 34:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					sprite.setFlag(8, false);
					nextCommand();
					return;
				}

			case 35:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					sprite.setAnim(cmd[2], true, true);
					nextCommand();
					return;
				}

			case 36:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					// Moves a pool sprite to (`cmd[2]`, `cmd[3]`) and updates its tile and ground
					// line with it.
					sprite.x = cmd[2];
					sprite.y = cmd[3];
					sprite.col = sprite.x / GameCanvas.tileFlagsA[0];
					sprite.row = sprite.y / GameCanvas.tileFlagsB[0];
					sprite.baseY = sprite.y;
					nextCommand();
					return;
				}

			case 37:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					// Sets or clears flag bit `cmd[2]` of a pool sprite; command 39 reads such a
					// bit back into a variable.
					sprite.setFlag(1 << cmd[2], cmd[3] == 1);
					nextCommand();
					return;
				}

			case 38:
				{
					// Creates a sprite of type `cmd[2]` at (`cmd[3]`, `cmd[4]`), optionally bound
					// to a pool sprite as its target. It is restarted so it becomes active and
					// visible.
					Sprite fc = GameCanvas.createSprite(cmd[2], 0, null, true);
					if (cmd[1] != -1) {
						fc.target = GameCanvas.spritePool[cmd[1]];
					}
					fc.x = cmd[3];
					fc.y = cmd[4];
					fc.baseY = fc.y;
					fc.restart();
					nextCommand();
					return;
				}

			case 39:
				{
					GameCanvas.flags[cmd[3]] = 0;
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					if (sprite.hasFlag(1 << cmd[2])) {
						GameCanvas.flags[cmd[3]] = 1;
					}
					nextCommand();
					return;
				}

			case 40:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					// Starts a scripted move of a pool sprite to (`cmd[4]`, `cmd[5]`) using action
					// `cmd[2]` and divisor `cmd[3]`.
					sprite.targetX = cmd[4];
					sprite.targetY = cmd[5];
					sprite.moving = true;
					sprite.speedDiv = (byte) cmd[3];
					sprite.triggerA = (byte) cmd[2];
					sprite.progress = 0;
					// With cmd[6] = 1 this script waits. When the moved sprite arrives it calls
					// resumeScript on GameCanvas.spritePool[id] (see update), so this sprite's id must
					// index the pool.
					if (cmd[6] == 1) {
						scriptWaiting = true;
						sprite.triggerStop = id;
						return;
					}
					nextCommand();
					return;
				}

			case 41:
				{
					Sprite sprite = GameCanvas.spritePool[cmd[1]];
					sprite.restart();
					sprite.setFlag(8, cmd[2] == 1);
					nextCommand();
					return;
				}

			case 43:
				try {
					// Rewinds player `cmd[1]` to the start; exceptions from the media call are
					// caught, printed and ignored.
					if (GameCanvas.players != null && GameCanvas.players[cmd[1]] != null) {
						GameCanvas.players[cmd[1]].setMediaTime(0L);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				nextCommand();
				return;

			case 44:
				nextCommand();
				return;

			case 45:
				// Returns without advancing or waiting, so the script stays on this entry and
				// re-runs it every tick.
				return;

			case 46:
				scriptWaiting = true;
				GameCanvas.startFadeIn(this);
				return;

			case 47:
				scriptWaiting = true;
				GameCanvas.startFadeOut(this);
				return;

			case 48:
				// Only the target level `cmd[3]` and level number `cmd[4]` affect the jump.
				gotoLevel(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
				nextCommand();
				return;

			case 50:
				// Focuses the camera on pool sprite `cmd[1]`, or on the player when that slot is
				// empty. `cmd[2]` of 0 passes true and any other value false to both tracking
				// calls.
				if (cmd[2] == 0) {
					GameCanvas.focusSprite = GameCanvas.spritePool[cmd[1]];
					if (GameCanvas.focusSprite == null) {
						GameCanvas.focusSprite = player;
					}
					GameCanvas.trackX(GameCanvas.focusSprite.x, 0, 0, true);
					GameCanvas.trackY(GameCanvas.focusSprite.y, 0, 0, true);
					GameCanvas.updateCamera();
				} else {
					GameCanvas.focusSprite = GameCanvas.spritePool[cmd[1]];
					if (GameCanvas.focusSprite == null) {
						GameCanvas.focusSprite = player;
					}
					GameCanvas.trackX(GameCanvas.focusSprite.x, 0, 0, false);
					GameCanvas.trackY(GameCanvas.focusSprite.y, 0, 0, false);
					GameCanvas.updateCamera();
				}
				break;

			case 51:
				{
					int spc = 0;
					int sprc = 0;
					// Sets the variable to 1 when every listed pool sprite has flag 4 (which `die`
					// sets). Empty slots and -1 entries are ignored, so a list with no existing
					// sprites also gives 1.
					GameCanvas.flags[cmd[cmd.length - 1]] = 0;
					for (int i = 1; i <= cmd.length - 2; i++) {
						if (cmd[i] == -1) {
							continue;
						}
						Sprite sprite = GameCanvas.spritePool[cmd[i]];
						if (sprite == null) {
							continue;
						}
						sprc++;
						if (sprite.hasFlag(4)) {
							spc++;
						}
					}
					boolean cond = sprc == spc;
					if (cond) {
						GameCanvas.flags[cmd[cmd.length - 1]] = 1;
					}
					nextCommand();
					return;
				}

			case 52:
				GameCanvas.flags[cmd[1]] = (short) (GameCanvas.timeFlag ? 1 : 0);
				break;

			case 54:
				for (int i = 0; i < GameCanvas.monsters.size; i++) {
					((Sprite) GameCanvas.monsters.get(i)).setFlag(8, true);
				}
				nextCommand();
				return;

			case 55:
				for (int i = 0; i < GameCanvas.monsters.size; i++) {
					((Sprite) GameCanvas.monsters.get(i)).setFlag(8, false);
				}
				nextCommand();
				return;

			case 63:
				GameCanvas.startShake(cmd[1], cmd[2]);
				break;

			case 66:
				GameCanvas.flags[cmd[1]] = (short) (GameCanvas.gameOverFlag ? 1 : 0);
				break;

			case 67:
				GameCanvas.resultShown = true;
				GameCanvas.timeFlag = false;
				GameCanvas.getInstance().showLevelResult(GameCanvas.getInstance(), "关卡评价", this);
				scriptWaiting = true;
				return;

			case 68:
				scriptWaiting = true;
				GameCanvas.resultShown = true;
				GameCanvas.gameOverFlag = false;
				GameCanvas.getInstance().showLevelResult(GameCanvas.getInstance(), "关卡评价", this);
				return;

			case 71:
				{
					// Places a bomb on the tile nearest the player as if the player had dropped
					// it, without using a shot slot.
					int[] tc = tileIndexOf(player.x, player.y);
					tileCol = tc[0];
					tileRow = tc[1];
					placeBomb(tileCol, tileRow, player);
					break;
				}

			case 72:
				// Sets every bomb to exploding. Each one blasts on its own next update.
				for (int i = 0; i < projectiles.size; i++) {
					((Sprite) projectiles.get(i)).hitState = 3;
				}
				nextCommand();
				return;

			case 73:
				// Sets the pickup caps used by `randomSpawn`: `cmd[1]` for kind 1, `cmd[3]` for
				// kind 2, `cmd[2]` for kind 3.
				baseMax = cmd[1];
				typeMaxA = cmd[3];
				typeMaxB = cmd[2];
				break;

			default:
				break;
		}
		nextCommand();
	}

	/**
	 * Advances and, unlike `resumeScript`, runs the new entry immediately. Reaching the final
	 * entry of the script pops to the caller.
	 */
	public final void nextCommand() {
		scriptWaiting = false;
		scriptPos++;
		if (scriptPos < GameCanvas.scripts[scriptId].length - 1) {
			runScript(GameCanvas.scripts[scriptId][scriptPos]);
			return;
		}
		popScript();
	}

	/**
	 * Operators: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=. Any other code gives false.
	 */
	private static boolean compareOp(int a, int op, int b) {
		switch (op) {
			case 0:
				if (a < b) {
					return true;
				} else {
					return false;
				}

			case 1:
				if (a <= b) {
					return true;
				} else {
					return false;
				}

			case 2:
				if (a > b) {
					return true;
				} else {
					return false;
				}

			case 3:
				if (a >= b) {
					return true;
				} else {
					return false;
				}

			case 4:
				if (a == b) {
					return true;
				} else {
					return false;
				}

			case 5:
				if (a != b) {
					return true;
				} else {
					return false;
				}

			default:
				return false;
		}
	}

	/**
	 * Operators: 0 assigns `b`; 1 and 6 add; 2 subtracts; 3 multiplies; 4 divides (b of 0 throws
	 * `ArithmeticException`); 5 takes the remainder; 7 gives |b|; 8 to 10 are AND, OR and XOR; 11
	 * gives ~b; 12 and 13 shift. Unknown codes keep `a`.
	 */
	private static short applyOp(int a, int op, int b) {
		int result = a;
		switch (op) {
			case 0:
				result = b;
				break;

			case 1:
				result = a + b;
				break;

			case 2:
				result = a - b;
				break;

			case 3:
				result = a * b;
				break;

			case 4:
				result = a / b;
				break;

			case 5:
				result = a % b;
				break;

			case 6:
				result = a + b;
				break;

			case 7:
				result = Math.abs(b);
				break;

			case 8:
				result = a & b;
				break;

			case 9:
				result = a | b;
				break;

			case 10:
				result = a ^ b;
				break;

			case 11:
				result = ~b;
				break;

			case 12:
				result = a << b;
				break;

			case 13:
				result = a >> b;
				break;

			default:
				break;
		}
		// Only the upper bound is checked: 30000 + 5000 throws. A result below -32768 is narrowed
		// by the cast, so -40000 becomes 25536.
		if (result > 0x7fff) {
			throw new NumberFormatException("script");
		}
		return (short) result;
	}

	public final void paint(Graphics g) {
		// Flag bits 16 and 64 (80) hide the sprite, and version bit 1 of the sprite data never
		// draws.
		if (hasFlag(80)) {
			return;
		}
		if ((frameSet.version & 1) != 0) {
			return;
		}
		int sx = x - GameCanvas.getCameraX();
		int sy = y - GameCanvas.getCameraY();
		// Sprites with version bit 4 draw a shadow on their ground line while raised above it.
		if ((frameSet.version & 4) != 0 && y != baseY) {
			g.setColor(4736858);
			g.fillRoundRect(sx - 12, baseY - GameCanvas.getCameraY() - 5, 24, 5, 8, 8);
		}
		frameSet.draw(g, this, sx, sy, frameBuf[0], hasFlag(1), false);
		if (type == 14) {
			g.setColor(255, 0, 0);
			g.drawRect(sx - 40, sy - 80, 80, 5);
			// The health bar fill is 80 * `health` / 100 pixels; for example, `health` 50 fills 40
			// of the 80.
			g.fillRect(sx - 40, sy - 80, 80 * health / 100, 5);
		}
		if (type == 35) {
			g.setColor(255, 0, 0);
			g.drawRect(sx - 40, sy - 60, 80, 5);
			g.fillRect(sx - 40, sy - 60, 80 * health / 100, 5);
		}
	}

	public final void die() {
		// Sets bits 64 and 4. Bit 64 stops `update` and `paint`, and bit 4 is what command 51
		// counts as finished.
		setFlag(68, true);
	}

	/**
	 * Returns the trigger box [left, top, right, bottom] from `boxOffset` relative to x and
	 * `baseY`. The same array is rewritten on every call.
	 */
	private short[] hitBox() {
		boxOut[0] = (short) (boxOffset[0] + x);
		boxOut[1] = (short) (boxOffset[1] + baseY);
		boxOut[2] = (short) (boxOffset[2] + x);
		boxOut[3] = (short) (boxOffset[3] + baseY);
		return boxOut;
	}

	private boolean overlaps(short[] box1, short[] box2) {
		return overlapsRect(box1[0], box1[1], box1[2], box1[3], box2[0], box2[1], box2[2], box2[3]);
	}

	/**
	 * Edges count as inside. A frozen sprite or a null box never contains the point.
	 */
	private boolean containsPoint(int x, int y, short[] r) {
		if (frozen) {
			return false;
		}
		if (r == null) {
			return false;
		}
		if (x <= r[2] && y <= r[3] && x >= r[0] && y >= r[1]) {
			return true;
		}
		return false;
	}

	public final void setAnim(int newAnim, boolean force, boolean loop) {
		// Uses `|` so both sides are always evaluated. The animation restarts only when forced or
		// different. `stateChanged` makes the next `updateFrame` skip advancing, so the first
		// frame is shown for a full tick, and collision is recomputed for the new animation.
		if (force | newAnim != frameBuf[1]) {
			frameBuf[1] = newAnim;
			frameBuf[3] = 0;
			frameBuf[2] = 0;
			frameBuf[0] = frameSet.getFrameValue(frameBuf[1], frameBuf[2]);
			animDone = false;
			this.loop = loop;
			stateChanged = true;
			updateTerrain(newAnim);
		}
	}

	public final void updateFrame() {
		if (stateChanged) {
			stateChanged = false;
			return;
		}
		// `animDone` becomes whatever `advanceFrame` reports for this tick. Handlers poll it to
		// end one-shot animations.
		animDone = frameSet.advanceFrame(frameBuf, loop);
	}

	/**
	 * Draw variant that hides only on flag 16.
	 */
	public final void paint(Graphics g, int sx, int sy) {
		if (!hasFlag(16)) {
			frameSet.draw(g, this, sx, sy, frameBuf[0], hasFlag(1), false);
		}
	}

	public final int getAnimState() {
		return frameBuf[1];
	}

	private int getSubFrame() {
		return frameBuf[2];
	}

	private int getLoopFrame() {
		return frameBuf[3];
	}

	/**
	 * Boxes are [left, top, right, bottom] from the current frame, mirrored when asked. `boundsA`
	 * and `boundsB` are each reused, so a second call on the same sprite overwrites the first
	 * result.
	 */
	private short[] getBoundsA(boolean mirrored) {
		int ff = frameBuf[0];
		boundsA[0] = (short) (frameSet.getOriginX(ff, 0, mirrored) + x);
		boundsA[1] = (short) (frameSet.getOriginX(ff, 1, mirrored) + y);
		boundsA[2] = (short) (frameSet.getOriginX(ff, 2, mirrored) + x);
		boundsA[3] = (short) (frameSet.getOriginX(ff, 3, mirrored) + y);
		return boundsA;
	}

	private short[] getBoundsB(boolean mirrored) {
		int ff = frameBuf[0];
		boundsB[0] = (short) (frameSet.getOriginY(ff, 0, mirrored) + x);
		boundsB[1] = (short) (frameSet.getOriginY(ff, 1, mirrored) + y);
		boundsB[2] = (short) (frameSet.getOriginY(ff, 2, mirrored) + x);
		boundsB[3] = (short) (frameSet.getOriginY(ff, 3, mirrored) + y);
		return boundsB;
	}

	private boolean overlapsRect(int x1a, int y1a, int x1b, int y1b, int x2a, int y2a, int x2b, int y2b) {
		if (frozen || blocked) {
			return false;
		}
		// A box with both corners equal never overlaps anything.
		if ((x1a == x1b && y1a == y1b) || (x2a == x2b && y2a == y2b)) {
			return false;
		}
		// The test is strict, so boxes that only share an edge do not overlap: (0, 0, 10, 10) and
		// (10, 0, 20, 10) give false because 10 < 10 fails.
		if (x2a < x1b && y2a < y1b && x2b > x1a && y2b > y1a) {
			return true;
		}
		return false;
	}

	private void resetFrame() {
		frameBuf[0] = 0;
		frameBuf[1] = 0;
		frameBuf[2] = 0;
		frameBuf[3] = 0;
		stateChanged = false;
	}

	private void playOnce(int anim) {
		setAnim(anim, false, false);
	}

	/**
	 * Duplicates position, tile, collision, type, flags, age, count and the current animation,
	 * restarted. Copying the player moves the static `player` reference to the copy, so later
	 * player checks see the new object.
	 */
	public final Sprite copy() {
		Sprite newSprite = new Sprite();
		if (this == player) {
			player = newSprite;
		}
		newSprite.x = x;
		newSprite.y = y;
		newSprite.col = col;
		newSprite.row = row;
		newSprite.collision = collision;
		newSprite.scriptIndex = scriptIndex;
		newSprite.hitState = hitState;
		newSprite.type = type;
		newSprite.frameSet = GameCanvas.loadSprite(type);
		newSprite.loadTiles(type);
		int animState = getAnimState();
		newSprite.flags = flags;
		newSprite.age = age;
		newSprite.count = count;
		newSprite.setAnim(animState, true, true);
		return newSprite;
	}

	private void setPhase(int phase) {
		this.phase = phase;
		// Phase 2 plays the animation after the current one once and restarts `age`; `updateBuild`
		// waits for it to finish.
		if (phase == 2) {
			playOnce(getAnimState() + 1);
			age = 0;
		}
	}

	private static void setPlayerState(int state) {
		playerState = state;
	}
}
