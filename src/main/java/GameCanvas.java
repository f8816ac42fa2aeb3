/*
 * Runs the whole game on one Canvas. A thread started by the constructor loops every 40 ms through
 * updateInput, updateLogic, repaint and serviceRepaints, and each step dispatches on currentState.
 * changeState never switches at once: it starts a loading phase in which updateLoading releases
 * the old state, calls initState (once, or each frame for staged setups) and then swaps in
 * nextState. Key events from the UI thread become bit masks queued in a ring that updateKeys
 * drains one snapshot per frame. Images, sprite definitions, level tiles, scripts, the camera and
 * the sprite pool are static fields shared with Sprite and the Dialog overlays, which stack above
 * the state screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Resource whose first short is the sprite definition count; loadSprite reads only that value,
     * once, to size sprites and spriteSizes.
     */
    public static String pathBin = "/bin";

    /**
     * Prefix of the per-sprite definition resources: loadSprite appends the decimal id, so sprite
     * 43 is read from "/a43".
     */
    public static String pathA = "/a";

    /**
     * Packed resource of level tile layers; loadLevel opens it through openPackedResource with the
     * level number as the table index.
     */
    public static String pathS = "/s";

    /**
     * Packed resource of per-level objects, frame groups and scripts, which loadMapData reads in
     * that order from one stream.
     */
    public static String pathMap = "/map";

    /**
     * Index resource read once by loadImageIndex: image names, tile image names and the per-level
     * tile image tables.
     */
    public static String pathI = "/i";

    /**
     * Bitmap font resource read by loadFont during construction.
     */
    public static String pathFont = "/f";

    // 启动类
    public XConnection connection;

    /**
     * Set by the right soft key in play and by hideNotify. While true, updateInput only watches
     * for the right soft key to resume, updateLogic does nothing except serve a pending state
     * load, and paint shows the pause screen unless a load is running.
     */
    public boolean paused;

    /**
     * Checked once per loop pass; when set, run leaves its loop and calls connection.quit().
     */
    public boolean exitRequested;

    /**
     * Written twice into the save record and restored by loadGame; the start-game menu entry sets
     * it to 0.
     */
    public byte saveByte;

    /**
     * Set by the continue entry of the main menu; at progress 10 initGame then calls loadGame
     * unless newGameFlag or skipLoad is set, and the flag is cleared again at progress 24.
     */
    public boolean continueFlag;

    /**
     * When set at progress 10, initGame puts every Sprite statistic back to its start value and
     * zeroes all flags instead of loading; showConfirm also sets it when the overwrite warning is
     * accepted.
     */
    public boolean newGameFlag;

    /**
     * Checked first in updateGame; when set, main menu state 4 is requested with mode 6 (release
     * the game and init the menu in one frame) and the flag is cleared.
     */
    public boolean returnToMenuFlag;

    /**
     * Raised by updateGame when Sprite.lives reaches 0 while resultShown is false; initGame clears
     * it.
     */
    public static boolean gameOverFlag;

    /**
     * Checked before anything else in updateGame; when set, ending state 34 is requested with mode
     * 6 and the flag is cleared.
     */
    public boolean endingFlag;

    /**
     * Only checkSave assigns it, and only to true, once record 1 of the save store can be read;
     * continue needs it, and start asks before overwriting when it is set.
     */
    public boolean hasSaveData;

    /**
     * Stays null unless the class lookup in checkClasses throws, in which case it becomes
     * non-null; the constructor derives menuLocked from it.
     */
    public static String classCheckResult;

    /**
     * While true, the main menu still moves its cursor, but handleMainMenuInput returns before
     * acting on the select keys.
     */
    public boolean menuLocked = false;

    /**
     * Both font fields hold the platform default font; fontDefault is set on the Graphics at the
     * start of every paint.
     */
    public static Font fontLarge;

    public static Font fontDefault;

    /**
     * Width of one CJK character in the default font; sizes the pause menu box and centres the
     * loading and pause labels.
     */
    public static final int charWidthCjk;

    /**
     * Row pitch for all text: the font height, or the CJK width plus 2 when the two are equal, so
     * a font 16 high with 16-wide CJK glyphs gives 18.
     */
    public static final int lineHeight;

    /**
     * Dispatch key for updateInput, updateLogic and paint. updateLoading copies nextState into it;
     * confirmExit and the exit prompt in paint switch it to 100 and back directly, without a load.
     */
    private int currentState;

    /**
     * Target of the pending changeState, read by initState and updateLoading; a later changeState
     * in the same frame overwrites it, so the last call wins.
     */
    private int nextState;

    /**
     * Arguments kept for the new state. Message state 36 reads a title and an Integer return
     * state, help state 6 reads an Integer return state, and null means help returns to the main
     * menu.
     */
    private Object[] stateArgs;

    /**
     * Zeroed by every changeState. The main menu counts it up each frame, and intro state 102
     * treats 0 as the signal for its one-time setup.
     */
    public static int stateTimer;

    /**
     * Raised by an init method when its setup is finished. From then on updateLoading stops
     * calling initState and raises progressStep by one each frame, so loading ends quickly.
     */
    public boolean transitionDone;

    /**
     * True from changeState until progress reaches 100 in updateLoading; keys are still read each
     * frame but ignored, and state logic does not run.
     */
    public boolean loading;

    /**
     * Mode bit 1 of changeState. With it, progress climbs frame by frame, initState repeats until
     * the init method sets transitionDone, and paint shows the loading bar. Without it, the whole
     * switch completes in one updateLoading call.
     */
    public boolean pendingArgsFlag;

    /**
     * Mode bit 4 of changeState: the new state's init method runs at all; without it the state is
     * entered as it was left.
     */
    public boolean pendingStateChange;

    /**
     * Mode bit 2 of changeState: the state being left is released on the first loading frame;
     * without it its data stays in memory for a later return.
     */
    public boolean pendingRestoreFlag;

    /**
     * Loading counter that startLoading sets to 10 and updateLoading takes to 100. Staged init
     * methods test exact values; initGame acts at 10, 16, 20, 24 and 28, which works only because
     * progressStep stays 1 until transitionDone is set.
     */
    public int progress;

    /**
     * Added to progress each loading frame. It starts at 1 and grows by 1 per frame once
     * transitionDone is set, e.g. 28 → 30 → 33 → 37, reaching 100 about ten frames later.
     */
    public int progressStep;

    /**
     * Image indices loaded by initSplash and dropped by releaseSplash; drawSplash shows 19 first
     * and then 8.
     */
    public static final int[] splashImageIds;

    /**
     * Frames spent on the splash; after 90 frames, about 3.6 s at 40 ms a frame, the main menu is
     * requested.
     */
    public int frameCounter;

    /**
     * Title of message state 36, taken from stateArgs[0]; its text decides which prompt
     * drawMessage shows and which keys handleMessageInput accepts.
     */
    public String menuTitle;

    /**
     * Main menu labels. Their indices double as frame numbers in the menu image strip drawn by
     * drawMainMenu and as the case values in handleMainMenuInput.
     */
    public static String[] mainMenuItems;

    public int menuIndex;

    /**
     * Maps the cursor position to a mainMenuItems index, so the cursor visits only entries 0, 1,
     * 2, 4 and 6.
     */
    public static int[] mainMenuMap;

    /**
     * Number of reachable main menu entries, 5; the cursor wraps at both ends of this range.
     */
    public static final int menuCount;

    /**
     * 196 divided by the 7 labels gives 28, used as the frame height of the main menu image strip.
     */
    public static final int menuSpacing;

    /**
     * Headings of the three help pages, drawn above the text at y 16.
     */
    public static String[] helpTexts;

    /**
     * Bodies of the help pages, in the same order as helpTexts; '^' marks forced line breaks for
     * splitText.
     */
    public static String[] helpPageTexts;

    public static final int helpPageCount;

    /**
     * Current help page, wrapped between 0 and helpPageCount - 1 by the left and right keys.
     */
    public byte helpPage;

    /**
     * Sprite 3 with action 3, drawn at the screen centre behind the help text.
     */
    public Sprite helpSprite;

    /**
     * Player name that splitText and showDialogue put in place of the literal default name;
     * showInput replaces it. The checks use != against the literal, so substitution is skipped
     * only while this field still holds that very literal object.
     */
    public static String heroName;

    /**
     * Cleared by releaseGame when the game state is left.
     */
    public static ObjectList eventList;

    /**
     * Level being played. A new game starts at 26, loadGame restores it, and the result overlay
     * advances it by one after a cleared stage unless it is 24.
     */
    public static short currentLevel;

    /**
     * Written first in the save record and restored by loadGame; a new game resets it to 0.
     */
    public static short saveVersion;

    /**
     * When set, a continue does not load the save; initGame clears it at progress 24.
     */
    public static boolean skipLoad;

    /**
     * Saved and loaded with the game. At level 24 the result overlay runs its callback's next
     * command the first time and sets this; its next confirmation there returns to the main menu.
     */
    public static boolean gameWonFlag;

    /**
     * Sprite 3 frame 12, drawn at the top-left as the HUD background.
     */
    public Sprite hudFrame;

    /**
     * Six HUD marker sprites; entries 3 to 5 repeat the frames of entries 0 to 2, and drawGame
     * paints only entries 0 to 2, once for speed level and once for power.
     */
    public Sprite[] hudDigits;

    /**
     * While false, updateGame raises timeFlag on a cleared stage and gameOverFlag at zero lives;
     * initGame sets it false.
     */
    public static boolean resultShown;

    /**
     * Names used by the result overlay: currentLevel / 5 picks the name and currentLevel % 5 + 1
     * the stage number, so level 7 reads as name 1, stage 3.
     */
    public String[] islandNames;

    /**
     * Text of the one-line toast; hideToast sets it to null.
     */
    public String toastText;

    /**
     * While true, updateToast counts toastTimer up and hides the toast once it passes 30, and fire
     * no longer dismisses it.
     */
    public boolean toastFading;

    /**
     * A visible modal toast takes over input, logic and drawing from the state; a non-modal one is
     * drawn over the state and timed after the state update.
     */
    public boolean toastVisible;

    public boolean toastModal;

    /**
     * Frames counted while fading; only the fading path advances it.
     */
    public int toastTimer;

    /**
     * Top-left corner of the toast box, which is the text width plus 4 wide and lineHeight plus 4
     * high.
     */
    public int toastX;

    public int toastY;

    /**
     * Pause menu labels; handlePauseMenuInput acts on the cursor index, 0 to 3, not on the text.
     */
    public static final String[] pauseMenuItems;

    public static final int pauseMenuCount;

    /**
     * Seven CJK widths plus a 2-pixel border; with 16-pixel glyphs that is 114 pixels.
     */
    public static final int pauseMenuWidth;

    /**
     * 36 pixels per item plus the border: 4 items give 146.
     */
    public static final int pauseMenuHeight;

    /**
     * Centred in the 240-wide screen. Subtraction binds tighter than the shift, so this is (240 -
     * width) / 2, e.g. 63 for a width of 114.
     */
    public static final int pauseMenuX;

    /**
     * Centred in the 208-high game view, e.g. (208 - 146) / 2 = 31.
     */
    public static final int pauseMenuY;

    /**
     * Left edge that centres a four-character label: (240 - 4 × 16) / 2 = 88 with 16-pixel glyphs.
     */
    public static final int pauseTextX;

    /**
     * Top of the first label; each further label is 36 pixels lower, matching the per-item box
     * height.
     */
    public static final int pauseTextY;

    public static int pauseMenuIndex;

    /**
     * Set by initPauseMenu and cleared by closePauseMenu; while set, handleGameInput ignores play
     * keys.
     */
    public static boolean pauseMenuOpen;

    public static Player[] players;

    /**
     * Toggled by the sound menu entry and cleared by the right soft key during the intro;
     * drawMainMenu shows its state.
     */
    public static boolean soundOn;

    public static int soundIndex;

    public static int lastSound;

    /**
     * 156 slots filled by readObjects at indices taken from the map data; an index past 155
     * throws, which loadMapData logs before reading on.
     */
    public static final String[] scriptStrings;

    /**
     * Length of soundData, read as one unsigned byte by readObjects.
     */
    public static int soundCount;

    public static byte[] soundData;

    /**
     * Number of map objects loaded into the first pool slots by readObjects. removeSprite never
     * shifts these slots, it only flags them, so their indices stay fixed.
     */
    public static int mapCount;

    /**
     * Number of sprite definition ids in sceneIds; initGame loads each of them at progress 24.
     */
    public static int sceneCount;

    public static short[] sceneIds;

    /**
     * Sized by readObjects to four shorts per map object and dropped by clearObjects.
     */
    public static short[] mapData;

    /**
     * Count of shorts in sceneExtra, read as an unsigned byte just after the sound count.
     */
    public static int sceneSize;

    public static short[] sceneExtra;

    /**
     * Number of script strings in the current map data.
     */
    public static int stringCount;

    /**
     * Frame group count, read as a signed byte, so at most 127.
     */
    public static int frameGroupCount;

    /**
     * Per frame group: its id, its entry count, a short per entry and the entry's raw records.
     */
    public static short[] frameGroupIds;

    public static short[] frameGroupSizes;

    public static short[][] spriteRowFrames;

    /**
     * frameGroupData[i][j] holds the entry's records at 10 bytes each, e.g. 3 records give 30
     * bytes.
     */
    public static byte[][][] frameGroupData;

    /**
     * 100 script flags. A new game zeroes them all and they are saved and loaded with the game;
     * the constructor sets flag 0 to 1, flag 2 is 1 while a game is loaded, flags 50 to 69 are
     * zeroed at each level start, and dialogs write their results into the index they are given.
     */
    public static final short[] flags;

    /**
     * Number of scripts, read as a signed byte by readScripts.
     */
    public static int scriptCount;

    /**
     * scripts[i][j] is one command: element 0 is its key byte and the rest its parameters.
     */
    public static short[][][] scripts;

    public static short[] scriptIds;

    /**
     * Step of the screen transition, 0 to 5; drawFade turns it into line spacing.
     */
    private static int transitionFrame;

    /**
     * While true, updateInput and updateLogic return before any state work, so play and menus wait
     * until the transition ends.
     */
    public static boolean transitionActive;

    /**
     * False from a transition's start until resetTransition; while false, drawTransition keeps
     * drawing the last step even after transitionActive has dropped.
     */
    public static boolean transitionIdle;

    /**
     * 0 none, 1 counting transitionFrame up from 0, 2 counting it down from 5.
     */
    private static int transitionType;

    /**
     * Sprite whose script is resumed when the transition ends.
     */
    public static Sprite transitionTarget;

    /**
     * Images used by sprite frames, indexed like imageNames and filled on demand by
     * loadSpriteImages; releaseSprites drops the array.
     */
    public static Image[] images;

    public static short[] imageRefCounts;

    /**
     * Sprite definitions cached by id; each is read from its resource once, until releaseSprites
     * drops the array.
     */
    public static SpriteData[] sprites;

    public static int spriteCount;

    /**
     * Per sprite id, the definition's version value, stored when it is loaded.
     */
    public static int[] spriteSizes;

    /**
     * Fixed array of maxSprites sprites; slots below activeCount are live, and slots below
     * mapCount are the map's objects.
     */
    public static Sprite[] spritePool;

    /**
     * Live, drawable pool sprites collected by rebuildDrawOrder; the first drawCount entries are
     * valid.
     */
    public static Sprite[] drawOrder;

    public static int drawCount;

    /**
     * Number of live slots in spritePool; createSprite appends at this index and removeSprite
     * shrinks it for non-map slots.
     */
    public static int activeCount;

    /**
     * Pool capacity, 130; createSprite does not check it, so adding past it throws.
     */
    public static int maxSprites;

    /**
     * Decremented when createSprite adds to the pool; createSpritePool resets it to maxSprites.
     */
    public static int freeSpriteSlots;

    /**
     * Sprite the camera follows in updateGame; setFocus puts an empty Sprite here when given null.
     */
    public static Sprite focusSprite;

    /**
     * Visible width and height of the camera view in world pixels, capped by initCamera at the
     * level size.
     */
    private static int viewWidth;

    private static int viewHeight;

    /**
     * Base step per frame of the camera on each axis; trackX and trackY use 4 when both the speed
     * and acceleration passed in are 0.
     */
    private static int camSpeedX;

    private static int camSpeedY;

    /**
     * Extra step per frame; updateCamera raises it by 1 on each moving frame and wraps it at
     * accelCycleX or accelCycleY.
     */
    private static int camAccelX;

    private static int camAccelY;

    /**
     * World position the camera's top-left corner is heading for, already clamped to the view
     * bounds.
     */
    private static int camTargetX;

    private static int camTargetY;

    /**
     * Modulus for the acceleration growth, 30, so the extra step cycles through 0 to 29.
     */
    private static int accelCycleX;

    private static int accelCycleY;

    /**
     * Current camera top-left in world pixels, read through getCameraX and getCameraY.
     */
    private static int camX;

    private static int camY;

    /**
     * Where the focus sprite sits inside the view; initCamera uses half the view size to centre
     * it.
     */
    private static int focusOffsetX;

    private static int focusOffsetY;

    /**
     * World bounds of the camera: it stays between viewMinX and viewMaxX - viewWidth, and likewise
     * on y.
     */
    public static int viewMinX;

    public static int viewMaxX;

    public static int viewMinY;

    public static int viewMaxY;

    /**
     * Shake state: shakeTimer counts frames down, shakeType selects a row of shakeOffsets, and
     * shakeX and shakeY are the offsets added when drawing.
     */
    private static boolean shaking;

    private static int shakeTimer;

    private static int shakeType;

    private static int shakeAmount;

    public static byte shakeX;

    public static byte shakeY;

    /**
     * Per shake type, the x and y amounts added on even timer values and subtracted on odd ones.
     * The table is built with shakeAmount 2 in the static initializer, so later changes to
     * shakeAmount do not alter it.
     */
    private static final int[][] shakeOffsets;

    /**
     * Reused each frame by collectVisible for pool and tile sprites near the view.
     */
    public ObjectList visibleList;

    /**
     * Array copy of visibleList, sorted for drawing; rebuilt on every updateGame.
     */
    public Sprite[] spriteList;

    /**
     * Seeded from the clock once at class load; random draws from it.
     */
    public static Random randomGen;

    /**
     * Sprite image file names with everything from the first '.' removed; loadSpriteImages
     * prefixes "/" to load them.
     */
    public static String[] imageNames;

    public static String[] tileImageNames;

    /**
     * Per level, the tileImageNames indices of that level's tile images; all lists share one
     * length read from the index.
     */
    public static short[][] tileRegionData;

    /**
     * Lazily loaded images, parallel to resourceNames; getImage fills a slot on first use and the
     * release methods null them.
     */
    public static Image[] imageCache;

    public static String[] resourceNames;

    /**
     * Time the current frame began, used by run to sleep out the rest of its 40 ms.
     */
    public static long frameStart;

    /**
     * Index table of the packed resource opened last, 6 bytes per entry; the map and level loaders
     * null it when done.
     */
    public static byte[] fileBuffer;

    /**
     * Entry count of that index table, read as an unsigned short.
     */
    public static int streamLength;

    /**
     * Vertical shift added to the soft-key labels. initState sets -112 for the game and pause
     * states, so with the 56-pixel translate a label at 320 - 112 - 12 lands at screen y 252,
     * inside the 208-high view that ends at 264.
     */
    public static int screenOffsetY;

    /**
     * When false, handleGameInput hands keys to the top overlay and drawPauseMenu draws only the
     * game. activateOverlay sets it, and every overlay builder here passes false.
     */
    public boolean overlayOnTop;

    /**
     * Overlay stack; the last of overlayCount entries is on top and gets input, and paint draws
     * them from bottom to top.
     */
    public Dialog[] overlays;

    public int overlayCount;

    /**
     * 70 / 10 = 7: width of one digit cell in the number strip image used by drawNumber.
     */
    public static final int charSpacing;

    /**
     * Key bit masks: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft, 64 right soft, 128 key
     * 1, 256 key 3, 512 key 7, 1024 key 9, 2048 key 0, 4096 star, 8192 pound. This field holds the
     * keys down in the current frame's snapshot.
     */
    public static int keysHeld;

    /**
     * Bits that went down this frame; callers test combinations such as 48 (fire or left soft) or
     * 112 (fire or either soft key).
     */
    public static int keysPressed;

    /**
     * Bits that went up this frame; clearKeys also adds the pressed bits to it.
     */
    public static int keysReleased;

    /**
     * Cycles from 1 to 4 while any key is held; key events reset it.
     */
    public static int repeatCounter;

    /**
     * Mask pressed again within four frames of the same mask; cleared on the next frame without a
     * press.
     */
    public static int doubleTapKeys;

    public static int lastTapKeys;

    /**
     * Frames since the last recorded tap, for the double-tap window.
     */
    public static int tickCounter;

    /**
     * Live key state built by the UI thread's key events; each change is queued as a snapshot.
     */
    public static int keyMask;

    /**
     * Ring of 32 key snapshots; one slot stays empty, so at most 31 wait and further events are
     * dropped.
     */
    public static int[] keyQueue;

    public static int queueHead;

    public static int queueTail;

    /**
     * Absolute key codes treated as the left and right soft keys by mapKey.
     */
    public static int leftSoftKey;

    public static int rightSoftKey;

    /**
     * Text view state shared by setupText, handleTextScroll, autoScrollText and drawText: scroll
     * offset in pixels, wrapped lines, total and visible heights, scroll step and options.
     */
    private int scrollOffset;

    private String[] textLines;

    private int textHeight;

    private int textWidth;

    private int textViewHeight;

    private int scrollStep;

    private boolean hideScrollBar;

    private boolean autoScroll;

    private int textColor;

    /**
     * Glyph bitmaps: per glyph, glyphSize rows of two bytes, so glyph k starts at k × glyphSize ×
     * 2.
     */
    private static byte[] glyphData;

    /**
     * Characters covered by the bitmap font; a character's position here is its glyph index.
     */
    private static String glyphChars;

    /**
     * Rows and columns per glyph, taken from the font's size byte.
     */
    public static int glyphSize;

    /**
     * Advance for characters at or above U+00FF; narrowCharWidth, half of it, is used below that.
     */
    public static int wideCharWidth;

    public static int narrowCharWidth;

    public static int fontSize;

    /**
     * Row offset into colorCycle for coloured glyphs; drawString advances it once per coloured
     * call when cycling is asked for.
     */
    public static int textColorPhase;

    /**
     * Twelve RGB colours for coloured text and the loading bar stripes; the last value is
     * repeated.
     */
    public static int[] colorCycle;

    public static int colorCount;

    /**
     * Instance of sprite 3 created on demand by getFrameWidth and getFrameHeight to read frame
     * sizes; releaseGame drops it.
     */
    public static Sprite statusIcons;

    /**
     * Shared state of the typed dialogue: title, wrapped lines, current page of two lines, line
     * count and portrait index.
     */
    public static String textTitle;

    public static String[] textPages;

    public static int textPageIndex;

    public static int textLineCount;

    public static int textIconIndex;

    /**
     * Two text rows plus 4: with lineHeight 18 it is 40, which puts textBottom at 167, textIconY
     * at 77, textRowHeight at 20 and textBoxY at 149.
     */
    public static final int textBoxHeight;

    public static final int textBottom;

    public static final int textIconY;

    public static final int textRowHeight;

    public static final int textBoxY;

    /**
     * Image indices of dialogue portraits, selected by textIconIndex.
     */
    public static final int[] overlayIconIds;

    /**
     * Frames since the tutorial's key was first held.
     */
    public static int pressTimer;

    public Sprite introSprite;

    /**
     * Image shown by exit screen 101, loaded on its first frame.
     */
    public Image endingImage;

    /**
     * State to return to when the exit prompt of state 100 is declined.
     */
    public int savedState;

    /**
     * Sprites standing on map tiles, indexed by the sprite's row then col; initGame replaces the
     * initial 18 × 18 array with one sized to layer 0.
     */
    public static Sprite[][] tileSprites;

    /**
     * 1 where the tile sprite has a non-zero collision value, recomputed from tileSprites every
     * frame. It stays 18 × 18, so layer 0 must not exceed 18 in either direction.
     */
    public static byte[][] tileBlocked;

    /**
     * Monster sprites of the level; isStageCleared is true once the list is empty.
     */
    public static ObjectList monsters;

    /**
     * Play time of the level split into whole minutes and remaining seconds, e.g. 125000 ms gives
     * 2 and 5.
     */
    public static long elapsedMinutes;

    public static long elapsedSeconds;

    /**
     * Counters shown by the result overlay and zeroed by releaseGame.
     */
    public static int bombsPlaced;

    public static int killCount;

    /**
     * startTime is set at level start; endTime follows the clock until the stage is cleared or
     * lives reach 0, which freezes the time shown.
     */
    public static long startTime;

    public static long endTime;

    public static boolean timeFlag;

    /**
     * When true, layer 0 is drawn into the wrap-around levelBuffer and only new rows and columns
     * are redrawn; when false, both layers are drawn straight to the screen each frame.
     */
    public static boolean bufferedRender;

    /**
     * levelTiles[layer][i][j] is a tile value: the low 12 bits are the tile number plus one, the
     * high 4 bits the transform.
     */
    public static short[][][] levelTiles;

    /**
     * Tile images of the current level and, per image, the number of tiles in one of its rows.
     */
    public static Image[] tileImages;

    public static byte[] tileCounts;

    /**
     * Forces drawMap to redraw the whole visible tile range into the buffer; setFocus and
     * initLevelBuffer set it.
     */
    public static boolean redrawAll;

    /**
     * Number of layers in the level file; the renderer uses layers 0 and 1.
     */
    public static int levelCount;

    /**
     * Per layer, the two dimensions read from the level file; loadLevel allocates levelTiles[i] as
     * widths by heights.
     */
    public static short[] levelWidths;

    public static short[] levelHeights;

    /**
     * Per layer, tile width and height bytes; tileSetHalfW and tileSetHalfH are halves of layer
     * 0's.
     */
    public static byte[] tileFlagsA;

    public static byte[] tileFlagsB;

    public static byte[] levelTileFlags;

    public static byte tileSetHalfW;

    public static byte tileSetHalfH;

    /**
     * Off-screen image holding layer 0 tiles at positions wrapped modulo its size;
     * levelBufferGraphics draws into it.
     */
    public static Image levelBuffer;

    public static Graphics levelBufferGraphics;

    /**
     * Buffer size in pixels: the view size in whole tiles plus one tile, e.g. 16-pixel tiles give
     * 256 × 224.
     */
    public static int bufferWidth;

    public static int bufferHeight;

    /**
     * Dimensions of layer 0: levelCols is levelWidths[0] and levelRows is levelHeights[0].
     */
    public static int levelCols;

    public static int levelRows;

    public static int tileWidth;

    public static int tileHeight;

    /**
     * World size in pixels: bufferTileWidth = levelRows × tileWidth and bufferTileHeight =
     * levelCols × tileHeight; the camera bounds come from them.
     */
    public static int bufferTileWidth;

    public static int bufferTileHeight;

    /**
     * Buffer size in whole tiles; tile (i, j) goes to buffer cell (i % bufferRowCount, j %
     * bufferColCount).
     */
    public static int bufferRowCount;

    public static int bufferColCount;

    /**
     * Tile range currently held in levelBuffer; drawMap compares the new visible range with it so
     * only what changed is redrawn.
     */
    public static int drawStartCol;

    public static int drawEndCol;

    public static int drawStartRow;

    public static int drawEndRow;

    /**
     * Layer 1 dimensions and tile size; layer2Count is its width in pixels.
     */
    public static int layer2Cols;

    public static int layer2Rows;

    public static int layer2TileW;

    public static int layer2TileH;

    public static int layer2Count;

    /**
     * Per tile image, its width and height as loaded.
     */
    public static short[] cropTileX;

    public static short[] cropTileY;

    public static int screenCenterY;

    static {
        new String(new byte[]{47, 99, 104, 101, 99, 107});
        new String(new byte[]{47, 88, 77, 101, 115, 115, 97, 103, 101, 46, 99, 108, 97, 115, 115});
        new String(new byte[]{47, 88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110, 46, 99, 108, 97, 115, 115});
        new String(new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 45, 67, 108, 97, 115, 115, 45,
                49});
        // Text metrics are fixed here from the default font, and every layout constant below
        // depends on them, so they come first.
        fontLarge = Font.getDefaultFont();
        fontDefault = fontLarge;
        charWidthCjk = fontDefault.charWidth('\u5b57');
        lineHeight = charWidthCjk == fontDefault.getHeight() ? charWidthCjk + 2 : fontDefault.getHeight();
        splashImageIds = new int[]{19, 25, 8};
        mainMenuItems = new String[]{"开始游戏", "继续游戏", "游戏帮助", "游戏中心", "关于游戏", "声音开关", "退出游戏"};
        mainMenuMap = new int[]{0, 1, 2, 4, 6};
        menuCount = mainMenuMap.length;
        menuSpacing = 196 / mainMenuItems.length;
        helpTexts = new String[]{"<游戏介绍>", "<操作说明>", "<系统说明>"};
        helpPageTexts = new String[]{"^\u6309\u6570\u5b57\u952e2\u30014\u6216\u8005\u65b9\u5411\u952e\u5de6\u3001\u53f3\u8fdb\u884c\u7ffb\u9875^^\u5b9d\u771f\u5c9b\uff0c\u8fd9\u662f\u4e2a\u7269\u4ea7\u4e30\u5bcc\u4e14\u5bcc\u6709\u91d1\u77ff\u7684\u5c0f\u5c9b\u3002\u5c9b\u4e0a\u5c45\u6c11\u5feb\u4e50\u65e0\u5fe7\u7684\u751f\u6d3b\u7740\u3002\u72e1\u733e\u8d2a\u5a6a\u7684\u6d77\u76d7\u4eec\u4fb5\u5165\u4e86\u5c0f\u5c9b\u3002\u6293\u8d70\u4e86\u5c45\u6c11\uff0c\u62a2\u8d70\u4e86\u91d1\u5e01\u3002\u52c7\u6562\u7684\u5c0f\u56fe\u817e\u6218\u58eb\u67e5\u67e5\u714c\u714c\uff0c\u80a9\u8d1f\u8d77\u6b63\u4e49\u7684\u4f7f\u547d\u3002\u8fd0\u7528\u624b\u4e2d\u7684\u70b8\u5f39\u53bb\u51fb\u8d25\u6d77\u76d7\uff0c\u6551\u51fa\u5c45\u6c11\u5427!^^^",
                "^\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \u5411\u4e0a\u79fb\u52a8^\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \u5411\u5de6\u79fb\u52a8^\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \u5411\u53f3\u79fb\u52a8^\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \u5411\u4e0b\u79fb\u52a8^\u4e2d\u952e /\u6570\u5b57\u952e5 \u653e\u7f6e\u70b8\u5f39^^\u6570\u5b57\u952e1\uff0c\u5bf9\u5e94\u9053\u5177\u6551\u751f\u6247\u3002\u6570\u5b57\u952e3\uff0c\u5bf9\u5e94\u9053\u5177\u62a4\u8eab\u7b26\u3002^^\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u547c\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u6682\u505c\u6e38\u620f",
                "^\u6e38\u620f\u4e2d\uff0c\u4f7f\u7528\u70b8\u5f39\uff0c\u6d88\u706d\u573a\u666f\u5185\u6240\u6709\u654c\u4eba\u5373\u53ef\u8fc7\u5173\u3002\u5982\u78b0\u4e0a\u654c\u4eba\uff0c\u5219\u4f1a\u6b7b\u4ea1\u3002^^\u88ab\u70b8\u5f39\u70b8\u5230\u540e\uff0c\u4f1a\u53d8\u6210\u9ed1\u70df\u72b6\u6001\u3002\u6b64\u65f6\u7acb\u523b\u4f7f\u7528\u6551\u751f\u6247\uff08\u5bf9\u5e94\u6570\u5b57\u952e1\uff09\uff0c\u5373\u53ef\u590d\u6d3b\u3002^^\u4f7f\u7528\u62a4\u8eab\u7b26\uff08\u5bf9\u5e94\u6570\u5b57\u952e3\uff09\uff0c\u80fd\u5728\u77ed\u65f6\u95f4\u5185\u65e0\u89c6\u4e00\u5207\u4f24\u5bb3."};
        helpPageCount = helpTexts.length;
        heroName = "艾亚";
        eventList = new ObjectList();
        currentLevel = 0;
        saveVersion = 0;
        pauseMenuItems = new String[]{"回到游戏", "游戏帮助", "回主菜单", "退出游戏"};
        pauseMenuCount = pauseMenuItems.length;
        pauseMenuWidth = charWidthCjk * 7 + 2;
        pauseMenuHeight = 36 * pauseMenuCount + 2;
        pauseMenuX = 240 - pauseMenuWidth >> 1;
        pauseMenuY = 208 - pauseMenuHeight >> 1;
        pauseTextX = 240 - charWidthCjk * 4 >> 1;
        pauseTextY = 208 - 36 * pauseMenuCount >> 1;
        soundIndex = 0;
        lastSound = -1;
        scriptStrings = new String[156];
        flags = new short[100];
        transitionFrame = 5;
        transitionIdle = true;
        transitionType = 0;
        maxSprites = 130;
        accelCycleX = 30;
        accelCycleY = 30;
        shaking = false;
        shakeAmount = 2;
        shakeOffsets = new int[][]{{0, shakeAmount}, {shakeAmount, 0}, {shakeAmount, -shakeAmount}};
        randomGen = new Random(System.currentTimeMillis());
        screenOffsetY = 0;
        charSpacing = 70 / "0123456789".length();
        keyQueue = new int[32];
        leftSoftKey = 6;
        rightSoftKey = 7;
        glyphSize = 12;
        wideCharWidth = 12;
        narrowCharWidth = 6;
        fontSize = 12;
        textColorPhase = 0;
        colorCycle = new int[]{16773376, 16768000, 16762624, 16757248, 16751872, 16746496, 16741120, 16735744,
                16730368, 16724992, 16719616, 16719616};
        colorCount = colorCycle.length;
        textBoxHeight = lineHeight * 2 + 4;
        textBottom = 208 - textBoxHeight - 1;
        textIconY = textBottom - 90;
        textRowHeight = lineHeight + 2;
        textBoxY = textBottom - textRowHeight + 2;
        overlayIconIds = new int[]{10, 11, 12, 13, 14};
        tileSprites = new Sprite[18][18];
        tileBlocked = new byte[18][18];
        bufferedRender = true;
        screenCenterY = 160;
    }

    public static GameCanvas getInstance() {
        return XConnection.gameCanvas;
    }

    /**
     * Builds the canvas and loads the shared indexes before the game thread starts, since image
     * and resource names must exist before any getImage or loadSprite call. A font load failure is
     * printed and construction goes on.
     */
    public GameCanvas(XConnection connection) {
        progress = 0;
        progressStep = 1;
        islandNames = new String[]{"瓦呀森林 ", "雷雷村 ", "卡埃椰林 ", "神浅沙滩 ", "大海盗船 "};
        visibleList = new ObjectList();
        overlayOnTop = true;
        overlays = new Dialog[4];
        scrollOffset = 0;
        setFullScreenMode(true);
        this.connection = connection;
        // menuLocked is derived right after the class lookup, because classCheckResult is only set
        // by checkClasses.
        checkClasses();
        menuLocked = classCheckResult == null;

        flags[0] = 1;

        loadImageIndex();
        loadResourceIndex();
        try {
            loadFont(pathFont);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Started last, so run sees every field set; run's first act is a changeState to intro
        // state 102.
        new Thread(this).start();
    }

    /**
     * Requests a state switch; nothing changes until updateLoading runs. Mode bits: 1 gradual load
     * with repeated init and a loading screen, 2 release the old state, 4 init the new one. The
     * values used are 7 (full reload), 6 (release and init in one frame), 4 (keep the old state
     * loaded), 2 (go back to a kept state) and 0 (plain switch).
     */
    public final void changeState(int newState, int mode, Object[] args) {
        // Keys are cleared so the key that caused the switch is not seen again by the new state.
        clearKeys();
        stateTimer = 0;
        nextState = newState;
        stateArgs = args;
        pendingArgsFlag = (mode & 1) != 0;
        pendingStateChange = (mode & 4) != 0;
        pendingRestoreFlag = (mode & 2) != 0;
        startLoading();
    }

    private void initState() {
        // screenOffsetY is reset for every state and set to -112 only for the game and pause
        // states. Exceptions from an init method are printed and swallowed, so loading still
        // completes with whatever it managed.
        screenOffsetY = 0;
        try {
            switch (nextState) {
                case 1:
                    initSplash();
                    break;
                case 4:
                    initMainMenu();
                    break;
                case 5:
                    initAbout();
                    break;
                case 6:
                    initHelp();
                    break;
                case 10:
                    screenOffsetY = -112;
                    initGame();
                    break;
                case 20:
                    screenOffsetY = -112;
                    initPauseMenu();
                    break;
                case 34:
                    initEnding();
                    break;
                case 36:
                    initMessage();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the data of a state being left. States 20 and 34 have no release step, so leaving the
     * pause menu keeps the game loaded.
     */
    private void releaseState(int state) {
        switch (state) {
            case 1:
                releaseSplash();
                break;
            case 4:
                releaseMainMenu();
                break;
            case 5:
                releaseAbout();
                break;
            case 6:
                releaseHelp();
                break;
            case 10:
                releaseGame();
                break;
            case 36:
                releaseMessage();
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Reads this frame's keys first, even while loading, then gives them to one consumer in this
     * order: pause screen, nothing while loading, modal toast, nothing during a transition, top
     * overlay, then the current state.
     */
    private void updateInput() {
        updateKeys();
        if (paused) {
            handlePausedInput();
            return;
        }
        if (loading) {
            return;
        }
        if (toastVisible && toastModal) {
            handleToastInput();
            return;
        }
        if (transitionActive) {
            return;
        }
        // Any overlay on the stack takes the keys, so the state below it sees none.
        if (getTopOverlay() != null) {
            getTopOverlay().update();
            return;
        }
        switch (currentState) {
            case 1:
                return;
            case 4:
                handleMainMenuInput();
                return;
            case 5:
                handleAboutInput();
                return;
            case 6:
                handleHelpInput();
                return;
            case 10:
                handleGameInput();
                return;
            case 20:
                handlePauseMenuInput();
                return;
            case 34:
                handleEndingInput();
                return;
            case 36:
                handleMessageInput();
                break;
            default:
                break;
        }
    }

    /**
     * Advances one frame: a pending load is served even while paused, then pause and transitions
     * stop all logic, a modal toast replaces the state update, and a non-modal toast is timed
     * after it.
     */
    private void updateLogic() {
        if (loading) {
            updateLoading();
            return;
        }
        if (paused) {
            return;
        }
        if (transitionActive) {
            return;
        }
        if (toastVisible && toastModal) {
            updateToast();
            return;
        }
        switch (currentState) {
            case 1:
                updateSplash();
                break;
            case 4:
                updateMainMenu();
                break;
            case 5:
                updateAbout();
                break;
            case 6:
                updateHelp();
                break;
            case 10:
                updateGame();
                break;
            default:
                break;
        }
        if (toastVisible && !toastModal) {
            updateToast();
        }
    }

    // 游戏画面需要上下留黑边时为真
    private boolean isGameViewport() {
        // It holds for the game and pause states and whenever an overlay is up, except in the main
        // menu or while paused or loading.
        if (!paused && !loading && currentState != 4) {
            if (currentState != 10 && currentState != 20 && getTopOverlay() == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws one frame after updateLogic. In the game view it blacks a 56-pixel band and shifts
     * everything down, so the 208-high game area sits between y 56 and 264. Overlays and the
     * transition are drawn after the state, except that the pause screen returns before them.
     */
    public final void paint(Graphics g) {
        // 偏移量
        if (isGameViewport()) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 56);
            g.translate(0, 56);
        }
        g.setFont(fontDefault);
        // The clip is in shifted coordinates, so in the game view it reaches past the bottom band,
        // which is blacked out again at the end.
        g.setClip(0, 0, 240, 320);
        if (loading) {
            // 加载中界面
            if (pendingArgsFlag) {
                // The loading screen appears only for gradual loads (mode bit 1); otherwise only
                // overlays and the transition are drawn during the load.
                drawLoading(g);
            }
        } else {
            if (paused) {
                drawPaused(g);
                return;
            }
            if (toastVisible && toastModal) {
                drawToast(g);
            } else {
                switch (currentState) {
                    case 1:
                        drawSplash(g);
                        break;
                    case 4:
                        drawMainMenu(g);
                        break;
                    case 5:
                        drawAbout(g);
                        break;
                    case 6:
                        drawHelp(g);
                        break;
                    case 10:
                        // Shaking moves the whole game drawing by shakeX and shakeY and then
                        // restores the origin.
                        if (isShaking()) {
                            g.translate(shakeX, shakeY);
                            drawGame(g);
                            g.translate(-shakeX, -shakeY);
                            break;
                        }
                        drawGame(g);
                        break;
                    case 20:
                        drawPauseMenu(g);
                        break;
                    case 34:
                        drawEnding(g);
                        break;
                    case 36:
                        drawMessage(g);
                        break;
                    // Exit prompt entered through confirmExit. Its keys are handled here in paint:
                    // either soft key answers, the right one ends the game and the left returns to
                    // savedState.
                    case 100:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawString("确认退出", 120, 160, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("否", 0, 320 - g.getFont().getHeight(), 0);
                        g.drawString("是", 240, 320 - g.getFont().getHeight(), Graphics.RIGHT | Graphics.TOP);
                        if (isKeyPressed(96)) {
                            if (isKeyPressed(64)) {
                                exitRequested = true;
                            } else {
                                currentState = savedState;
                            }
                            clearKeys();
                        }
                        break;
                    // Exit screen; its image is loaded on the first frame it is shown. Fire or
                    // either soft key answers, and both answers set exitRequested.
                    case 101:
                        if (endingImage == null) {
                            try {
                                endingImage = Image.createImage("/last");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(0xFFFFFF);
                        g.drawImage(endingImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        g.drawString("更多精彩游戏", 120, 144, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("尽在游戏频道", 120, 169, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("wap.games.example", 120, 192, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("确定", 0, 320 - g.getFont().getHeight(), 0);
                        g.drawString("退出", 240, 320 - g.getFont().getHeight(), Graphics.RIGHT | Graphics.TOP);
                        if (isKeyPressed(112)) {
                            if (isKeyPressed(64)) {
                                exitRequested = true;
                            } else {
                                exit();
                            }
                            clearKeys();
                        }
                        break;
                    // Intro animation of sprite 43, set up on the first frame while stateTimer is
                    // 0.
                    case 102:
                        fillScreen(g, 0x000000);
                        if (stateTimer == 0) {
                            loadSprite(43);
                            introSprite = new Sprite().spawn(-1, 43, 0, 0);
                            introSprite.x = 120;
                            introSprite.y = 160;
                            stateTimer = 1;
                        }
                        if (introSprite == null) {
                            return;
                        }

                        introSprite.updateFrame();
                        // When animation state 0 finishes, the frame is held for 3 seconds inside
                        // paint and state 2 starts; when state 2 finishes, the sprite data is
                        // freed and the main menu requested.
                        if (introSprite.animDone) {
                            if (introSprite.getAnimState() == 0) {
                                try {
                                    Thread.sleep(3000L);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                introSprite.setAnim(2, true, true);
                            } else if (introSprite.getAnimState() == 2) {
                                introSprite = null;
                                releaseSprites();
                                changeState(4, 7, null);
                                return;
                            }
                        }
                        stateTimer += 1;
                        introSprite.paint(g, introSprite.x, introSprite.y);
                        // During animation state 1, fire or either soft key skips ahead to state
                        // 2; the right soft key also turns sound off.
                        if (introSprite.getAnimState() == 1 && isKeyPressed(112)) {
                            if (isKeyPressed(64)) {
                                soundOn = false;
                            }
                            clearKeys();
                            introSprite.setAnim(2, true, true);
                        }
                        break;
                    default:
                        break;
                }
                if (toastVisible && !toastModal) {
                    drawToast(g);
                }
            }
        }
        // 覆盖层
        for (int i = 0; i < overlayCount; i++) {
            // Drawn bottom first, so the top overlay covers the rest.
            Dialog overlay = overlays[i];
            overlay.paint(g);
        }
        // 转场动画
        drawTransition(g);

        // 偏移量
        if (isGameViewport()) {
            // Undoes the shift and blacks out the band below the 208-high view.
            g.translate(0, -56);
            g.setColor(0);
            g.fillRect(0, 320 - 56, 240, 320);
        }
    }

    // 资源加载
    private void startLoading() {
        // Puts the canvas into loading mode: any transition is cancelled and progress restarts at
        // 10 with step 1.
        resetTransition();
        transitionDone = false;
        loading = true;
        progress = 10;
        progressStep = 1;
    }

    // 资源加载
    private void updateLoading() {
        // Runs one loading frame. Release happens once, on the first frame. Without mode bit 1 the
        // init runs once and progress jumps to 100, so the switch completes in this call; with it,
        // init repeats each frame from progress 10 until it sets transitionDone, after which the
        // step grows each frame.
        if (pendingRestoreFlag) {
            releaseState(currentState);
            pendingRestoreFlag = false;
        }
        if (!pendingArgsFlag) {
            if (pendingStateChange) {
                initState();
            }
            progress = 100;
        } else if (progress > 5
                && pendingStateChange
                && !transitionDone) {
            initState();
        }
        if (transitionDone) {
            progressStep += 1;
        }
        progress += progressStep;
        if (progress >= 100) {
            progress = 100;
            transitionDone = true;
            pendingArgsFlag = false;
            loading = false;
            // The switch happens here, and updateLogic runs at once so the new state gets its
            // first update in the same frame.
            currentState = nextState;
            // 重置资源加载进度
            progress = 0;
            pendingStateChange = false;
            pendingRestoreFlag = false;
            updateLogic();
        }
    }

    // 加载中界面
    private void drawLoading(Graphics g) {
        // Draws the loading text centred for three CJK characters and a bar of six 2-pixel stripes
        // in the first six colorCycle colours, progress × 220 / 100 wide (110 at 50), inside a 220
        // × 12 outline.
        fillScreen(g, 0x000000);
        g.setColor(0xFFFFFF);
        g.drawString("载入中", 240 - charWidthCjk * 3 >> 1, 160, 0);
        g.setColor(0xB26900);
        for (int i = 0; i < colorCycle.length / 2; i++) {
            g.setColor(colorCycle[i]);
            g.fillRect(10, 294 + i * 2, progress * 220 / 100, 2);
        }
        g.setColor(0x0000ff);
        g.drawRect(10, 294, 220, colorCycle.length);
    }

    private void initSplash() {
        loadImages(splashImageIds);
        frameCounter = 0;
    }

    //资源释放
    private static void releaseSplash() {
        releaseImages(splashImageIds);
    }

    private void updateSplash() {
        frameCounter++;
        if (frameCounter > 90) {
            changeState(4, 7, null);
        }
    }

    /**
     * Shows image 19 on an orange background for the first 30 frames, then image 8 centred on
     * white.
     */
    private void drawSplash(Graphics g) {
        fillScreen(g, 0xFF9200);
        if (frameCounter < 30) {
            g.drawImage(getImage(19), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 320);
        fillScreen(g, 0xffffff);
        g.drawImage(getImage(8), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Keeps the title passed as stateArgs[0]; stateArgs[1] must be the Integer state to go back
     * to.
     */
    private void initMessage() {
        menuTitle = stateArgs[0].toString();
    }

    private void releaseMessage() {
        menuTitle = null;
    }

    /**
     * For the return-to-menu prompt, the right soft key goes back to the state in stateArgs[1]
     * with mode 2, which releases only this message and reuses the kept pause state; the left soft
     * key closes the pause menu, frees the game and requests the main menu.
     */
    private void handleMessageInput() {
        if (menuTitle.equals("回主菜单")) {
            if (isKeyPressed(64)) {
                getInstance().changeState(((Integer) stateArgs[1]).intValue(), 2, null);
            } else {
                if (!isKeyPressed(32)) {
                    return;
                }
                // closePauseMenu calls changeState itself, but the changeState below overwrites
                // nextState and the mode, so only the main menu load takes effect.
                closePauseMenu();
                releaseState(10);
                getInstance().changeState(4, 7, null);
            }
        } else {
            // For the game-center prompt, fire or either soft key answers: the left soft key goes
            // back to stateArgs[1] and the others end the game.
            if (!menuTitle.equals("更多游戏") || !isKeyPressed(112)) {
                return;
            }
            if (isKeyPressed(32)) {
                getInstance().changeState(((Integer) stateArgs[1]).intValue(), 2, null);
                clearKeys();
            } else {
                exit();
            }
        }
        clearKeys();
    }

    /**
     * The game-center prompt draws two centred lines and its own answer labels; any other title is
     * drawn alone in the middle with OK and back labels. First line y is (320 - 2 × lineHeight) /
     * 2, e.g. 142 with lineHeight 18.
     */
    private void drawMessage(Graphics g) {
        if (menuTitle.equals("更多游戏")) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("是否退出游戏", 120, 320 - lineHeight * 2 >> 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString("并进入游戏中心？", 120, (320 - lineHeight >> 1) + lineHeight, Graphics.HCENTER | Graphics.TOP);
            g.drawString("否", 0, 320 - g.getFont().getHeight(), 0);
            g.drawString("是", 240, 320 - g.getFont().getHeight(), Graphics.RIGHT | Graphics.TOP);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(menuTitle, 120, 320 - lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        drawOkLabel(g);
        drawBackLabel(g);
    }

    // 主菜单
    private void initMainMenu() {
        // With mode bit 1 initState repeats every frame and this runs at progress 12; without it
        // initState runs once, and this runs then.
        if (progress == 12 || !pendingArgsFlag) {
            checkSave();
            menuIndex = 0;
            transitionDone = true;
        }
    }

    // 主菜单
    private static void releaseMainMenu() {
        // Runs when the menu is left with mode bit 2, as when a game starts; help, about and the
        // game-center prompt keep the menu loaded.
        releaseSprites();
        releaseAllImages();
    }

    // 主菜单
    private static void updateMainMenu() {
        stateTimer++;
    }

    // 主菜单
    private void drawMainMenu(Graphics g) {
        // Draws background image 9, then the selected label as a 99 × 28 frame of image 5 whose
        // frame number is the item index; frame 0 of image 7 is drawn over the continue label when
        // there is no save.
        fillScreen(g, 0);
        g.drawImage(getImage(9), 0, 0, 0);
        int showMenuIdx = mainMenuMap[menuIndex];
        drawFrame(g, showMenuIdx, getImage(5), 120, 263, 0, Graphics.HCENTER | Graphics.TOP, 99, menuSpacing);
        if (mainMenuItems[showMenuIdx].equals("继续游戏") && !hasSaveData) {
            drawFrame(g, 0, getImage(7), 120, 263, 0, Graphics.HCENTER | Graphics.TOP, 99, 28);
        }
        if (mainMenuItems[showMenuIdx].equals("声音开关")) {
            if (soundOn) {
                drawFrame(g, 0, getImage(6), 120, 263, 0, 0, 50, 28);
            } else {
                drawFrame(g, 1, getImage(6), 120, 263, 0, 0, 50, 28);
            }
        }
        drawOkLabel(g);
    }

    // 主菜单
    private void handleMainMenuInput() {
        // Up or left (mask 5) and down or right (mask 10) move the cursor with wrap-around; fire
        // or left soft (48) acts on the mapped entry.
        if (isKeyPressed(5)) {
            menuIndex -= 1;
            if (menuIndex < 0) {
                menuIndex = menuCount - 1;
            }
        }
        if (isKeyPressed(10)) {
            menuIndex += 1;
            if (menuIndex > menuCount - 1) {
                menuIndex = 0;
            }
        }
        if (isKeyPressed(48)) {
            if (menuLocked) {
                return;
            }
            switch (mainMenuMap[menuIndex]) {
                case 0:
                    saveByte = 0;
                    if (hasSaveData) {
                        // With a save present, start asks first; the confirm dialog's OK starts
                        // the new game through its "newGame" tag.
                        showConfirm(this, "警告", "已经有存档，重新游戏将会覆盖旧存档确定继续？", -1, 0, true, null, "newGame");
                        return;
                    }
                    getInstance().newGameFlag = true;
                    getInstance().changeState(10, 7, null);
                    return;
                case 1:
                    if (hasSaveData) {
                        getInstance().newGameFlag = false;
                        getInstance().continueFlag = true;
                        getInstance().changeState(10, 7, null);
                        return;
                    }
                    // Without a save, continue shows a back-only warning and stays in the menu.
                    showConfirm(this, "警告", "没有游戏记录", -1, 2, true, null, "newGame");
                    return;
                case 2:
                    // Help and about are entered with mode 4, so the menu stays loaded, and they
                    // come back with mode 2.
                    changeState(6, 4, null);
                    return;
                case 3:
                    // The prompt gets the current state as its return target.
                    changeState(36, 4, new Object[]{"更多游戏", new Integer(currentState)});
                    return;
                case 4:
                    changeState(5, 4, null);
                    return;
                case 5:
                    soundOn = !soundOn;
                    if (soundOn) {
                        return;
                    }
                    return;
                case 6:
                    confirmExit();
                    break;
                default:
                    break;
            }
        }
    }

    // 关于游戏
    private void initAbout() {
        // Shows the contact text through the shared text view: 236 wide, 300 high, one line per
        // scroll step, no auto scroll.
        setupText("代理开发行商：示例出版社^开发商：样本工作室^客服电话：^000-0000-0000^客服email：^support@mail.example^",
                0xFFFFFF, 0, 236, 300, lineHeight, false, false);
    }

    // 关于游戏
    private void releaseAbout() {
        textLines = null;
        System.gc();
    }

    // 关于游戏
    private void handleAboutInput() {
        // The right soft key returns to the menu with mode 2, releasing only this text.
        if (isKeyPressed(64)) {
            changeState(4, 2, null);
            return;
        }
        handleTextScroll();
    }

    // 关于游戏
    private void updateAbout() {
        autoScrollText();
    }

    // 关于游戏
    private void drawAbout(Graphics g) {
        fillScreen(g, 0);
        drawText(g, 0, 0);
        drawBackLabel(g);
    }

    // 游戏帮助
    private void initHelp() {
        // Starts on page 0 with a 232 × 262 text view and sprite 3 behind it.
        helpPage = 0;
        setupText(helpPageTexts[helpPage], 0xFFFFFF, 0, 232, 262, lineHeight, false, false);
        helpSprite = new Sprite().spawn(0, 3, 3, 0);
    }

    // 游戏帮助
    private void releaseHelp() {
        textLines = null;
        helpSprite = null;
        System.gc();
    }

    // 游戏帮助
    private void handleHelpInput() {
        // The right soft key returns to the state passed in stateArgs[0] (the pause menu when
        // opened from there) or to the main menu; left and right page through the three pages with
        // wrap-around, which resets the scroll.
        if (isKeyPressed(64)) {
            if (stateArgs != null) {
                changeState(((Integer) stateArgs[0]).intValue(), 2, null);
                return;
            }
            changeState(4, 2, null);
            return;
        }
        if (isKeyPressed(1)) {
            helpPage -= 1;
            if (helpPage < 0) {
                helpPage = (byte) (helpPageCount - 1);
            }
            setupText(helpPageTexts[helpPage], 0xFFFFFF, 0, 232, 262, lineHeight, false, false);
            return;
        }
        if (isKeyPressed(2)) {
            helpPage += 1;
            if (helpPage > helpPageCount - 1) {
                helpPage = 0;
            }
            setupText(helpPageTexts[helpPage], 0xFFFFFF, 0, 232, 262, lineHeight, false, false);
            return;
        }
        handleTextScroll();
    }

    // 游戏帮助
    private void updateHelp() {
        autoScrollText();
    }

    // 游戏帮助
    private void drawHelp(Graphics g) {
        fillScreen(g, 0);
        helpSprite.paint(g, 120, 160);
        g.setColor(0xFFFFFF);
        g.drawString(helpTexts[helpPage], 120, 16, Graphics.HCENTER | Graphics.TOP);
        drawText(g, 4, 38);
        drawBackLabel(g);
    }

    // 游戏结局
    private void initEnding() {
        // Only the first initState call, at progress 10, marks setup done.
        if (progress == 10) {
            transitionDone = true;
        }
    }

    // 游戏结局
    private void handleEndingInput() {
        // Fire or either soft key requests a full reload of the main menu.
        if (isKeyPressed(112)) {
            changeState(4, 7, null);
        }
    }

    // 游戏结局
    private void drawEnding(Graphics g) {
        fillScreen(g, 0);
        drawBackLabel(g);
    }

    // 游戏初始化，按加载进度分步执行
    private void initGame() {
        // At 10 statistics are reset and a new game or a save is set up; at 16 the pool, level
        // tiles and buffer; at 20 the map objects; at 24 sprites, camera, tile grid, player and a
        // save; at 28 the HUD and a first update.
        if (progress == 10) {
            returnToMenuFlag = false;
            resultShown = false;
            gameOverFlag = false;
            Sprite.keyLock = false;
            Sprite.moveSpeed = 5;
            Sprite.power = 1;
            Sprite.typeCountB = 0;
            Sprite.bonusCount = 1;
            Sprite.playerState = 1;
            Sprite.tickCount = 0;
            Sprite.shotLimit = 0;
            Sprite.shotCount = 0;
            // A new game ends up with 5 lives, 3 bombs and 3 shields, starts at level 26 and
            // zeroes all 100 flags.
            if (newGameFlag) {
                saveVersion = 0;
                currentLevel = 26;
                gameWonFlag = false;
                Sprite.projectiles = new ObjectList();
                Sprite.enemies = new ObjectList();
                Sprite.spareFlag = false;
                Sprite.typeCountA = 0;
                Sprite.hunter = null;
                Sprite.guardA = null;
                Sprite.guardB = null;
                Sprite.guardC = null;
                Sprite.guardD = null;
                Sprite.playerState = 0;
                Sprite.keyLock = false;
                Sprite.skipPending = false;
                Sprite.moveSpeed = 5;
                Sprite.moveSpeedMax = 8;
                Sprite.power = 0;
                Sprite.powerMax = 4;
                Sprite.baseCount = 0;
                Sprite.typeCountB = 0;
                Sprite.bonusCount = 0;
                Sprite.speedLevel = 0;
                Sprite.speedMax = 4;
                Sprite.bombs = 4;
                Sprite.lifeMax = 9;
                Sprite.shields = 4;
                Sprite.dropMax = 9;
                Sprite.lives = 5;
                Sprite.bombs = 3;
                Sprite.shields = 3;
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = 0;
                }
            } else if (!skipLoad && continueFlag) {
                // A continue reads the save, which also replaces currentLevel before stage 16
                // loads that level.
                loadGame();
            }
        } else if (progress == 16) {
            // The pool must exist before stage 20, because readObjects loads map objects straight
            // into its slots; initLevelBuffer needs the layer sizes loadLevel has just read.
            createSpritePool();
            loadLevel(currentLevel);
            initLevelBuffer();
        }
        if (progress == 20) {
            loadMapData(currentLevel);
        }
        if (progress == 24) {
            // Level 26 starts at speed level 2, every other level at 1.
            if (currentLevel == 26) {
                Sprite.speedLevel = 2;
            } else {
                Sprite.speedLevel = 1;
            }
            // An overlay already on the stack is told to freeze play through onSuspend.
            if (getTopOverlay() != null) {
                getTopOverlay().onSuspend();
            }
            for (int i = 0; i < sceneIds.length; i++) {
                loadSprite(sceneIds[i]);
            }
            // The camera needs the world size computed by initLevelBuffer at stage 16.
            initCamera();
            drawCount = 0;
            activeCount = 0;
            createTileSprites(levelWidths[0], levelHeights[0]);
            monsters = new ObjectList();
            Sprite.projectiles = new ObjectList();
            Sprite.enemies = new ObjectList();
            startTime = System.currentTimeMillis();
            timeFlag = false;
            for (short j = 0; j < mapCount; j++) {
                spritePool[j].initBehavior();
                Sprite effect = spritePool[j];
                // Pool entries other than the player that are visible, on a non-zero layer and not
                // in monsters are copied into the tile grid at their tile, and the pool entry is
                // released. activeCount still covers their slots.
                if (effect != Sprite.player && !effect.hasFlag(16) && effect.type != 0 && monsters.indexOf(effect) == -1) {
                    if (effect.row >= 0 && effect.col >= 0 && effect.row < levelWidths[0] && effect.col < levelHeights[0]) {
                        tileSprites[effect.row][effect.col] = effect.copy();
                    }
                    effect.die();
                }
            }
            // Live slots are reset to the map object count after the copy loop, including the
            // slots whose sprites were just released.
            activeCount = mapCount;
            // Builds the walkability grid from the tile sprites' collision values; updateGame
            // repeats this every frame.
            for (int i = 0; i < levelWidths[0]; i++) {
                for (int j = 0; j < levelHeights[0]; j++) {
                    if (tileSprites[i][j].collision != 0) {
                        tileBlocked[i][j] = 1;
                    } else {
                        tileBlocked[i][j] = 0;
                    }
                }
            }
            if (Sprite.player == null) {
                Sprite.player = new Sprite().spawn(0, 1, 0, 0);
            }
            // The camera snaps onto the player and the tile buffer is marked for a full redraw.
            setFocus(Sprite.player);
            newGameFlag = false;
            continueFlag = false;
            skipLoad = false;
            flags[2] = 1;
            // Flags 50 to 69 start each level at 0, and the save written below already holds these
            // values.
            for (int i = 50; i <= 69; i++) {
                flags[i] = 0;
            }
            loadSprite(5);
            loadSprite(18);

            // Every level start writes the save, so continue resumes at the start of this level.
            saveGame();
        }
        if (progress == 28) {
            // HUD sprites are created last; updateGame runs once so spriteList exists before
            // drawGame first iterates it.
            hudFrame = new Sprite().spawn(-1, 3, 12, 512);
            hudDigits = new Sprite[6];
            for (int i = 0; i < 3; i++) {
                hudDigits[i] = new Sprite().spawn(-1, 3, 15 + i, 512);
            }
            for (int i = 3; i < 6; i++) {
                hudDigits[i] = new Sprite().spawn(-1, 3, 15 + (i - 3), 512);
            }
            updateGame();
            transitionDone = true;
        }
    }

    /**
     * Fills the grid with fresh sprites whose behaviour is initialised, so every cell has a sprite
     * even where the map placed none.
     */
    private static void createTileSprites(int mapWidth, int mapHeight) {
        tileSprites = new Sprite[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tileSprites[x][y] = new Sprite();
                tileSprites[x][y].initBehavior();
            }
        }
    }

    // 游戏
    private void updateGame() {
        // One game frame. A requested ending or return leaves at once; otherwise sprites update,
        // flagged ones are removed, visible sprites are gathered and sorted, timers and result
        // flags are updated, the top overlay's onAction runs, blocked tiles are recomputed and the
        // camera follows the focus sprite.
        if (endingFlag) {
            getInstance().changeState(34, 6, null);
            endingFlag = false;
            return;
        }
        if (returnToMenuFlag) {
            getInstance().changeState(4, 6, null);
            returnToMenuFlag = false;
            return;
        }
        // Pool sprites of type 0 without flag 8 are updated here and again in the loop below, so
        // they get two updates per frame.
        for (int i = 0; i < activeCount; i++) {
            Sprite effect = spritePool[i];
            if (effect != null && !effect.hasFlag(8) && effect.type == 0) {
                effect.update();
            }
        }
        for (int i = 0; i < tileSprites.length; i++) {
            for (int j = 0; j < tileSprites[0].length; j++) {
                Sprite effect = tileSprites[i][j];
                effect.update();
            }
        }
        for (int i = 0; i < activeCount; i++) {
            spritePool[i].update();
        }
        // Flag 64 marks a sprite for removal; removeSprite shifts or flags the slot and rebuilds
        // the draw order.
        for (int i = 0; i < activeCount; i++) {
            Sprite effect = spritePool[i];
            if (effect.hasFlag(64)) {
                removeSprite(i);
            }
        }
        collectVisible();
        buildSpriteList();
        sortSprites(spriteList, spriteList.length);
        // endTime stops following the clock once the stage is cleared or lives are 0, which
        // freezes the time shown.
        if (!isStageCleared() && Sprite.lives != 0) {
            endTime = System.currentTimeMillis();
        }
        if (isStageCleared() && !resultShown) {
            timeFlag = true;
        }
        if (Sprite.lives == 0 && !resultShown) {
            gameOverFlag = true;
        }
        elapsedMinutes = (endTime - startTime) / 1000L / 60L;
        elapsedSeconds = (endTime - startTime) / 1000L % 60L;
        if (getTopOverlay() != null) {
            getTopOverlay().onAction();
        }
        for (int i = 0; i < levelWidths[0]; i++) {
            for (int j = 0; j < levelHeights[0]; j++) {
                if (tileSprites[i][j].collision != 0) {
                    tileBlocked[i][j] = 1;
                } else {
                    tileBlocked[i][j] = 0;
                }
            }
        }
        trackX(focusSprite.x, focusSprite.dx, focusSprite.accelX, false);
        trackY(focusSprite.y, focusSprite.dy, focusSprite.accelY, false);
        updateCamera();
    }

    // 游戏
    private void drawGame(Graphics g) {
        // Draws the map, the HUD background, lives, bombs and shields, up to three markers each
        // for speed level and power (levels 2 to 4), then the sorted sprites.
        drawMap(g);
        hudFrame.paint(g, 0, 0);

        drawNumber(g, String.valueOf(Sprite.lives), 48, 23, 0, 0, 1);
        drawNumber(g, String.valueOf(Sprite.bombs), 145, 25, 0, 0, 1);
        drawNumber(g, String.valueOf(Sprite.shields), 168, 25, 0, 0, 1);
        if (Sprite.speedLevel >= 2) {
            hudDigits[0].paint(g, 84, 22);
        }
        if (Sprite.speedLevel >= 3) {
            hudDigits[1].paint(g, 82, 16);
        }
        if (Sprite.speedLevel >= 4) {
            hudDigits[2].paint(g, 82, 8);
        }
        if (Sprite.power >= 2) {
            hudDigits[0].paint(g, 116, 22);
        }
        if (Sprite.power >= 3) {
            hudDigits[1].paint(g, 114, 16);
        }
        if (Sprite.power >= 4) {
            hudDigits[2].paint(g, 114, 8);
        }
        for (int i = 0; i < spriteList.length; i++) spriteList[i].paint(g);
    }

    // 游戏
    private void handleGameInput() {
        // Play keys reach the player only outside transitions, the pause menu, pause and toasts,
        // only in player states 0, 1, 2, or 5 without skipPending, and not while the player has
        // flag 8.
        if (getTopOverlay() != null && !overlayOnTop) {
            getTopOverlay().update();
            return;
        }
        if (!transitionActive && !pauseMenuOpen && !paused && !toastVisible) {
            if ((Sprite.playerState == 1 || Sprite.playerState == 2 || Sprite.playerState == 5 && !Sprite.skipPending
                    || Sprite.playerState == 0) && !Sprite.player.hasFlag(8)) {
                Sprite.player.handleInput();
                Sprite.player.handleKeyRelease();
            }
            // The left soft key opens the pause menu and the right soft key pauses.
            if (isKeyPressed(32)) {
                clearKeys();
                openPauseMenu();
            }
            if (isKeyPressed(64)) {
                pauseGame();
            }
            return;
        }
    }

    // 游戏
    private void releaseGame() {
        // Frees every game resource. monsters.clear() runs last, so this requires the monsters
        // list created at progress 24 of initGame.
        flags[2] = 0;
        eventList.clear();
        statusIcons = null;
        clearObjects();
        clearFrameGroups();
        releaseSprites();
        resetSpritePool();
        clearSpritePool();
        resetCamera();
        releaseLevel();
        clearLevel();
        releaseAllImages();
        hudFrame = null;
        tileSprites = null;
        hudDigits = null;
        monsters.clear();
        elapsedMinutes = 0L;
        elapsedSeconds = 0L;
        startTime = 0L;
        endTime = 0L;
        killCount = 0;
        timeFlag = false;
        bombsPlaced = 0;
        System.gc();
    }

    // 游戏
    private void pauseGame() {
        paused = true;
        clearKeys();
    }

    // 游戏
    private void resumeGame() {
        paused = false;
        clearKeys();
    }

    // 游戏
    private void drawPaused(Graphics g) {
        // Draws the pause caption twice, black and then white one pixel lower right, with a cancel
        // label that ignores screenOffsetY because this screen is not shifted.
        fillScreen(g, 0);
        g.setColor(0x000000);
        g.drawString("游戏暂停", 120, 160, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0xffffff);
        g.drawString("游戏暂停", 121, 161, Graphics.HCENTER | Graphics.TOP);
        drawCancelLabel(g);
    }

    // 游戏
    private void handlePausedInput() {
        if (isKeyPressed(64)) {
            resumeGame();
        }
    }

    private void hideToast() {
        toastText = null;
        toastVisible = false;
    }

    /**
     * Only a fading toast times out, once toastTimer passes 30.
     */
    private void updateToast() {
        if (toastFading) {
            toastTimer++;
            if (toastTimer > 30) {
                hideToast();
            }
        }
    }

    /**
     * A modal toast that is not fading is dismissed by fire alone.
     */
    private void handleToastInput() {
        if (toastModal && !toastFading && isKeyPressed(16)) {
            hideToast();
            clearKeys();
        }
    }

    private void drawToast(Graphics g) {
        if (!toastVisible) return;
        int w = fontDefault.stringWidth(toastText) + 4;
        int h = lineHeight + 4;
        g.setColor(0x111310);
        g.fillRect(toastX, toastY, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(toastX, toastY, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(toastText, toastX + 2, toastY + 2, 0);
        if (toastModal) {
            drawOkLabel(g);
            drawBackLabel(g);
        }
    }

    /**
     * Opened on top of the kept game state; the cursor starts on the first item.
     */
    private void initPauseMenu() {
        pauseMenuOpen = true;
        pauseMenuIndex = 0;
        new Sprite().spawn(-1, 3, 0, 0);
    }

    /**
     * Mode 4 inits the pause menu without releasing the game.
     */
    private void openPauseMenu() {
        changeState(20, 4, null);
        clearKeys();
    }

    /**
     * Mode 0 switches straight back to the game without release or init, so play resumes as it
     * was.
     */
    private void closePauseMenu() {
        pauseMenuOpen = false;
        changeState(10, 0, null);
        clearKeys();
    }

    /**
     * Draws the frozen game underneath, then a bordered box with the selected label in red and the
     * others in yellow.
     */
    private void drawPauseMenu(Graphics g) {
        drawGame(g);
        if (!overlayOnTop) {
            return;
        }
        g.setColor(0x71789E);
        g.fillRect(pauseMenuX, pauseMenuY, pauseMenuWidth, pauseMenuHeight);

        g.setColor(0x060505);
        g.fillRect(pauseMenuX + 1, pauseMenuY + 1, pauseMenuWidth - 2, pauseMenuHeight - 2);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            if (i == pauseMenuIndex) {
                g.setColor(0xFF0000);
            } else {
                g.setColor(0xFFFF00);
            }
            g.drawString(pauseMenuItems[i], pauseTextX, pauseTextY + i * 36, 0);
        }
        drawOkLabel(g);
        drawCloseLabel(g);
    }

    /**
     * Up and down (4 and 8) wrap the cursor over the four items; fire or left soft acts on it, and
     * the right soft key closes the menu.
     */
    private void handlePauseMenuInput() {
        if (isKeyPressed(4)) {
            pauseMenuIndex -= 1;
            if (pauseMenuIndex < 0) {
                pauseMenuIndex = pauseMenuItems.length - 1;
            }
            if (pauseMenuItems[pauseMenuIndex].equals("声音开关")) {
                pauseMenuIndex -= 1;
                return;
            }
        } else if (isKeyPressed(8)) {
            pauseMenuIndex += 1;
            if (pauseMenuIndex > pauseMenuItems.length - 1) {
                pauseMenuIndex = 0;
            }
            if (pauseMenuItems[pauseMenuIndex].equals("声音开关")) {
                pauseMenuIndex += 1;
                return;
            }
        } else {
            if (isKeyPressed(48)) {
                clearKeys();
                switch (pauseMenuIndex) {
                    case 0:
                        closePauseMenu();
                        return;
                    case 1:
                        // Help gets the pause state as its return target, and the game stays
                        // loaded.
                        changeState(6, 4, new Object[]{new Integer(currentState)});
                        return;
                    case 2:
                        changeState(36, 4, new Object[]{"回主菜单", new Integer(currentState)});
                        return;
                    case 3:
                        confirmExit();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (isKeyPressed(64)) {
                clearKeys();
                closePauseMenu();
            }
        }
    }

    /**
     * Reads objects, frame groups and scripts from one stream. A failing section is logged, and
     * the next section is read from wherever the stream stopped.
     */
    private static void loadMapData(int level) {
        DataInputStream dis;
        try {
            dis = openPackedResource(pathMap, level);
            try {
                readObjects(dis);
            } catch (Exception ex) {
                logError(ex, "iad");
            }

            try {
                readFrameGroups(dis);
            } catch (Exception ex) {
                logError(ex, "itd");
            }

            try {
                readScripts(dis);
            } catch (Exception ex) {
                logError(ex, "istd");
            }

            dis.close();
            System.gc();
            fileBuffer = null;
            return;
        } catch (Exception ex) {
            logError(ex, "lsd");
            return;
        }
    }

    /**
     * Format: sound count and extra count as unsigned bytes, the sound bytes, scene count and
     * scene id shorts, the extra shorts, string count, string indices and UTF strings, then the
     * map object count and each object's record, read by Sprite.load.
     */
    private static void readObjects(DataInputStream dis) throws Exception {
        soundCount = dis.readUnsignedByte();
        sceneSize = dis.readUnsignedByte();
        soundData = new byte[soundCount];
        for (int i = 0; i < soundCount; i++) {
            soundData[i] = dis.readByte();
        }

        sceneCount = dis.readShort();
        sceneIds = new short[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            sceneIds[i] = dis.readShort();
        }

        sceneExtra = new short[sceneSize];
        for (int i = 0; i < sceneSize; i++) {
            sceneExtra[i] = dis.readShort();
        }

        stringCount = dis.readShort();

        int[] indexes = new int[stringCount];
        for (int i = 0; i < stringCount; i++) {
            indexes[i] = dis.readUnsignedShort();
        }
        for (int i = 0; i < stringCount; i++) {
            scriptStrings[indexes[i]] = dis.readUTF();
        }

        mapCount = dis.readShort();
        mapData = new short[mapCount * 4];

        // Objects fill the first mapCount pool slots, which makes them the fixed map part of the
        // pool.
        for (short i = 0; i < mapCount; i++) {
            spritePool[i].load(dis, i);
        }
        activeCount = mapCount;
    }

    private static void clearObjects() {
        soundCount = 0;
        soundData = null;
        mapCount = 0;
        sceneCount = 0;
        sceneSize = 0;
        sceneIds = null;
        mapData = null;
        sceneExtra = null;
    }

    private static void clearFrameGroups() {
        frameGroupCount = 0;
        frameGroupIds = null;
        frameGroupSizes = null;
        spriteRowFrames = null;
        frameGroupData = null;
    }

    // 解析
    private static void readFrameGroups(DataInputStream dis) throws Exception {
        // Each group: id short and entry count byte, then per entry a short, a record count byte
        // and that many 10-byte records.
        frameGroupCount = dis.readByte();
        frameGroupIds = new short[frameGroupCount];
        frameGroupSizes = new short[frameGroupCount];
        spriteRowFrames = new short[frameGroupCount][];
        frameGroupData = new byte[frameGroupCount][][];

        for (int i = 0; i < frameGroupCount; i++) {
            frameGroupIds[i] = dis.readShort();
            byte size = dis.readByte();
            frameGroupSizes[i] = size;
            spriteRowFrames[i] = new short[size];
            frameGroupData[i] = new byte[size][];

            for (int j = 0; j < size; j++) {
                spriteRowFrames[i][j] = dis.readShort();
                byte recordCount = dis.readByte();
                frameGroupData[i][j] = new byte[recordCount * 10];
                dis.readFully(frameGroupData[i][j]);
            }
        }
    }

    // 解析
    private static void readScripts(DataInputStream dis) throws Exception {
        // Each script: id short and command count short, then per command a key byte, a parameter
        // count byte and that many shorts; a command with key 5 and 2 parameters is stored as {5,
        // p1, p2}.
        scriptCount = dis.readByte();
        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int i = 0; i < scripts.length; i++) {
            scriptIds[i] = dis.readShort();

            short listSize = dis.readShort();
            scripts[i] = new short[listSize][];
            for (int j = 0; j < listSize; j++) {

                byte key = dis.readByte();
                int valueOfKeys = dis.readByte() + 1;

                scripts[i][j] = new short[valueOfKeys];

                System.out.println("paraCount " + valueOfKeys);

                scripts[i][j][0] = key;
                for (int k = 1; k < valueOfKeys; k++) {
                    scripts[i][j][k] = dis.readShort();
                }
            }
        }
    }

    // 转场动画
    private static void resetTransition() {
        // Cancels any transition; startLoading calls it so a new state never begins under an old
        // fade.
        transitionType = 0;
        transitionFrame = 5;
        transitionIdle = true;
        transitionActive = false;
    }

    // 转场动画
    public static void startFadeIn(Sprite target) {
        // Starts a transition that counts up from 0 and ends on a fully black screen, which stays
        // drawn until resetTransition.
        transitionType = 1;
        transitionFrame = 0;
        transitionIdle = false;
        transitionActive = true;
        transitionTarget = target;
    }

    // 转场动画
    public static void startFadeOut(Sprite target) {
        // Starts a transition that counts down from 5 and ends with nothing drawn.
        transitionType = 2;
        transitionFrame = 5;
        transitionIdle = false;
        transitionActive = true;
        transitionTarget = target;
    }

    // 转场动画
    private static void updateTransition() {
        // One step per painted frame. Because of the post-increment and post-decrement, type 1
        // ends on its fifth call at frame 5 and type 2 on its fifth call at frame 0, and either
        // then resumes transitionTarget's script.
        if (transitionActive) {
            if (transitionType == 1) {
                if (transitionFrame++ >= 4) {
                    transitionActive = false;
                    transitionTarget.resumeScript();
                    return;
                }
            } else if (transitionFrame-- <= 1) {
                transitionActive = false;
                transitionTarget.resumeScript();
            }
        }
    }

    /**
     * The transition advances from paint, so it steps once per painted frame.
     */
    private void drawTransition(Graphics g) {
        if (transitionActive) updateTransition();
        if (!transitionIdle) {
            drawFade(g, 0, 0, 240, 320, transitionType == 2, Math.abs(transitionFrame));
        }
    }

    /**
     * Covers the area with a black grid whose spacing is 5 - progress: progress 1 leaves 4-pixel
     * gaps and 4 draws a line every pixel. Without fadeOut, 5 or more fills the area; with
     * fadeOut, above 3 fills and 0 or less draws nothing.
     */
    private static boolean drawFade(Graphics g, int x, int y, int width, int height, boolean fadeOut, int progress) {
        g.setColor(0);
        if (fadeOut) {
            if (progress > 3) {
                g.fillRect(x, y, width, height);
            } else {
                if (progress <= 0) {
                    return true;
                }
                for (int dx = x; dx - x < width; dx += fadeOut ? 5 - progress : progress) {
                    g.drawLine(dx, y, dx, y + height);
                }
                for (int dy = y; dy - y < height; dy += fadeOut ? 5 - progress : progress) {
                    g.drawLine(x, dy, x + width, dy);
                }
            }
        } else if (progress >= 1) {
            if (progress >= 5) {
                g.fillRect(x, y, width, height);
                return true;
            }
            for (int dx = x; dx - x < width; dx += 5 - progress) {
                g.drawLine(dx, y, dx, y + height);
            }
            for (int dy = y; dy - y < height; dy += 5 - progress) {
                g.drawLine(x, dy, x + width, dy);
            }
        }
        return false;
    }

    /**
     * Drops sprite definitions and their images together, so the next loadSprite rereads the
     * count.
     */
    private static void releaseSprites() {
        images = null;
        imageRefCounts = null;
        sprites = null;
        spriteCount = 0;
        spriteSizes = null;
    }

    /**
     * Loads a sprite definition once, then its images. Read errors are logged and the cached entry
     * is returned.
     */
    public static SpriteData loadSprite(int spriteID) {
        try {
            if (sprites == null) {
                DataInputStream dis;
                spriteCount = (dis = openResource(pathBin)).readShort();
                dis.close();
                sprites = new SpriteData[spriteCount];
                spriteSizes = new int[spriteCount];
            }

            if (sprites[spriteID] == null) {
                DataInputStream dis = openResource(pathA + spriteID);
                SpriteData data = new SpriteData();
                data.load(dis);
                dis.close();
                sprites[spriteID] = data;
                spriteSizes[spriteID] = data.version;
            }

            // Images are checked on every call, so one that failed to load is tried again.
            loadSpriteImages(spriteID);
        } catch (Exception e) {
            logError(e, "!!" + pathA + spriteID);
        }
        return sprites[spriteID];
    }

    /**
     * Definitions with version bit 1 set load no images; the same bit keeps a sprite out of the
     * draw order. Each image is loaded once and shared by all sprites listing its index.
     */
    private static void loadSpriteImages(int spriteId) {
        if (images == null) {
            images = new Image[imageNames.length];
            imageRefCounts = new short[imageNames.length];
        }
        SpriteData data = sprites[spriteId];
        if ((data.version & 1) == 0) {
            for (int i = 0; i < data.imageIds.length; ++i) {
                int imageID = data.imageIds[i];
                try {
                    if (images[imageID] == null) {
                        images[imageID] = Image.createImage("/" + imageNames[imageID]);
                    }
                } catch (IOException e) {
                    logError(e, "  image");
                }
            }
        }
    }

    /**
     * Clears every slot's state and script and marks it free with id -1, keeping the Sprite
     * objects.
     */
    private static void resetSpritePool() {
        drawCount = 0;
        activeCount = 0;
        if (spritePool != null) {
            for (int i = 0; i < maxSprites; ++i) {
                spritePool[i].clearState();
                spritePool[i].scriptData = null;
                spritePool[i].id = -1;
            }
        }
    }

    private static void clearSpritePool() {
        drawCount = 0;
        activeCount = 0;
        drawOrder = null;
        spritePool = null;
    }

    /**
     * Allocates all slots up front so pool sprites are reused, each starting free with id -1.
     */
    private static void createSpritePool() {
        drawCount = 0;
        activeCount = 0;
        spritePool = new Sprite[maxSprites];
        drawOrder = new Sprite[maxSprites];
        for (int i = 0; i < maxSprites; ++i) {
            spritePool[i] = new Sprite();
            spritePool[i].id = -1;
        }
        freeSpriteSlots = maxSprites;
    }

    /**
     * Loads the definition, spawns a sprite with the next pool index, links it to owner and sets
     * bit 4 of its frameSet.version when the owner has it. Only with doAdd does it take slot
     * activeCount.
     */
    public static Sprite createSprite(int spriteId, int tag, Sprite owner, boolean doAdd) {
        loadSprite(spriteId);
        Sprite effect = new Sprite().spawn(activeCount, spriteId, tag, 0);
        if (owner != null) {
            effect.target = owner;
            effect.frameSet.version |= (owner.frameSet.version & 4) != 0 ? 4 : 0;
        }
        effect.initBehavior();
        if (doAdd) {
            --freeSpriteSlots;
            spritePool[activeCount] = effect;
            ++activeCount;
        }
        return effect;
    }

    /**
     * Map slots (below mapCount) stay in place: flag 64 is cleared and flags 4, 8 and 16 (28) are
     * set. Other slots are bubbled toward the end by swapping with the next slot and decrementing
     * its id, then activeCount shrinks.
     */
    private static void removeSprite(int purgeIdx) {
        if (purgeIdx < mapCount) {
            spritePool[purgeIdx].setFlag(64, false);
            spritePool[purgeIdx].setFlag(28, true);
        } else {
            for (int i = purgeIdx; i < activeCount && purgeIdx < activeCount; ++i) {
                if (spritePool[i].id > -1) {
                    --spritePool[i + 1].id;
                    spritePool[i].id = -1;
                    spritePool[i].clearState();
                    Sprite effect = spritePool[i + 1];
                    spritePool[i + 1] = spritePool[i];
                    spritePool[i] = effect;
                }
            }
            --activeCount;
        }
        rebuildDrawOrder();
    }

    /**
     * A sprite is drawn only when it has an id, has neither flag 16 nor 64 (mask 80), has a frame
     * set, and its version bit 1 is clear.
     */
    private static void addToDrawOrder(int idx) {
        Sprite effect = spritePool[idx];
        if (effect.id > -1 && !effect.hasFlag(80) && effect.frameSet != null && (effect.frameSet.version & 1) == 0) {
            drawOrder[drawCount] = effect;
            ++drawCount;
        }
    }

    public static void rebuildDrawOrder() {
        drawCount = 0;
        for (int i = 0; i < activeCount; ++i) {
            addToDrawOrder(i);
        }
    }

    /**
     * The view is 240 × 208 or the world size when smaller, e.g. a 208-wide level gives a 208 view
     * with the focus 104 from its left; the bounds are the whole world.
     */
    private static void initCamera() {
        int mpx = 240;
        if (240 > bufferTileWidth) {
            mpx = bufferTileWidth;
        }
        int mpy = 208;
        if (208 > bufferTileHeight) {
            mpy = bufferTileHeight;
        }
        setViewport(0, 0, mpx, mpy, mpx / 2, mpy / 2);
        setViewBounds(0, 0, bufferTileWidth, bufferTileHeight);
    }

    /**
     * Snapping both axes puts the camera on the focus at once instead of scrolling there.
     */
    private static void setFocus(Sprite focus) {
        focusSprite = focus;
        if (focusSprite == null) {
            focusSprite = new Sprite();
        }
        trackX(focusSprite.x, 0, 0, true);
        trackY(focusSprite.y, 0, 0, true);
        updateCamera();
        redrawAll = true;
    }

    /**
     * Accepts positions from 120 pixels left of the camera to 360 right, and from 36 to 344 below
     * its top, so sprites slightly outside the view are still drawn.
     */
    private static boolean isNearView(int x, int y) {
        int vx = getCameraX();
        int vy = getCameraY();
        if (y < vy + 344 && y >= vy + 36 && x < vx + 360 && x >= vx - 120) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes camera motion, bounds and shake, and sets shakeAmount to 4.
     */
    private static void resetCamera() {
        camAccelY = 0;
        camAccelX = 0;
        camSpeedY = 0;
        camSpeedX = 0;
        camTargetX = 0;
        camTargetY = 0;
        camY = 0;
        camX = 0;
        focusOffsetX = 0;
        focusOffsetY = 0;
        viewMaxY = 0;
        viewMinY = 0;
        viewMaxX = 0;
        viewMinX = 0;
        shaking = false;
        shakeTimer = 0;
        shakeType = -1;
        shakeAmount = 4;
        shakeY = 0;
        shakeX = 0;
        focusSprite = null;
    }

    /**
     * Sets the view size and focus offset, then snaps to the given position.
     */
    private static void setViewport(int posX, int posY, int vpw, int vph, int sqX, int sqY) {
        viewWidth = vpw;
        viewHeight = vph;
        focusOffsetX = sqX;
        focusOffsetY = sqY;
        trackX(posX, 0, 0, true);
        trackY(posY, 0, 0, true);
    }

    //设置地图的最大最小边界
    private static void setViewBounds(int x, int y, int maxX, int maxY) {
        viewMinX = x;
        viewMinY = y;
        viewMaxX = maxX;
        viewMaxY = maxY;
    }

    /**
     * Sets the target so x sits focusOffsetX inside the view, clamped to [viewMinX, viewMaxX -
     * viewWidth]: x 500, offset 120, world 640 and view 240 give 380, while x 600 gives 480,
     * clamped to 400. snap also moves the camera, clamping only the low side; updateCamera clamps
     * the high side.
     */
    public static void trackX(int x, int speed, int accel, boolean snap) {
        camTargetX = x - focusOffsetX;
        camSpeedX = Math.abs(speed);
        camAccelX = Math.abs(accel);
        if (snap) {
            camX = x - focusOffsetX;
            if (camX < viewMinX) {
                camX = viewMinX;
            }
        }
        if (camTargetX < viewMinX) {
            camTargetX = viewMinX;
        } else if (camTargetX >= viewMaxX - viewWidth) {
            camTargetX = viewMaxX - viewWidth;
        }
        // Zero speed and acceleration mean a default step of 4 plus 1.
        if (speed + accel == 0) {
            camSpeedX = 4;
            camAccelX = 1;
        }
    }

    /**
     * Same as trackX, for the vertical axis.
     */
    public static void trackY(int y, int speed, int accel, boolean snap) {
        camTargetY = y - focusOffsetY;
        camSpeedY = Math.abs(speed);
        camAccelY = Math.abs(accel);
        if (snap) {
            camY = y - focusOffsetY;
            if (camY < viewMinY) {
                camY = viewMinY;
            }
        }
        if (camTargetY < viewMinY) {
            camTargetY = viewMinY;
        } else if (camTargetY >= viewMaxY - viewHeight) {
            camTargetY = viewMaxY - viewHeight;
        }
        if (speed + accel == 0) {
            camSpeedY = 4;
            camAccelY = 1;
        }
    }

    // 镜头向目标移动并处理震屏，到位时返回真
    public static boolean updateCamera() {
        // Each moving frame the step is speed plus acceleration, and acceleration grows by one:
        // from 0 toward 20 with speed 4 and acceleration 1 the camera goes 5, 11, 18, then clamps
        // at 20.
        boolean xDone = false;
        if (camX < camTargetX) {
            camX += camSpeedX + camAccelX;
            camAccelX = (camAccelX + 1) % accelCycleX;
            if (camX > camTargetX) {
                camX = camTargetX;
                camAccelX = 0;
            }
        } else if (camX > camTargetX) {
            camX -= camSpeedX + camAccelX;
            camAccelX = (camAccelX + 1) % accelCycleX;
            if (camX < camTargetX) {
                camX = camTargetX;
                camAccelX = 0;
                camSpeedX = 0;
            }
        } else {
            camX = camTargetX;
            camAccelX = 0;
            camSpeedX = 0;
        }
        // The camera is clamped to the view bounds after moving, which also covers a target
        // outside them.
        if (camX <= viewMinX) {
            camX = viewMinX;
        } else if (camX >= viewMaxX - viewWidth) {
            camX = viewMaxX - viewWidth;
        }
        if (camX == camTargetX) {
            camAccelX = 0;
            camSpeedX = 0;
            xDone = true;
        }
        boolean yDone = false;
        if (camY < camTargetY) {
            camY += camSpeedY + camAccelY;
            camAccelY = (camAccelY + 1) % accelCycleY;
            if (camY > camTargetY) {
                camY = camTargetY;
                camAccelY = 0;
            }
        } else if (camY > camTargetY) {
            camY -= camSpeedY + camAccelY;
            camAccelY = (camAccelY + 1) % accelCycleY;
            if (camY < camTargetY) {
                camY = camTargetY;
                camAccelY = 0;
                camSpeedY = 0;
            }
        } else {
            camY = camTargetY;
            camAccelY = 0;
            camSpeedY = 0;
        }
        if (camY <= viewMinY) {
            camY = viewMinY;
        } else if (camY >= viewMaxY - viewHeight) {
            camY = viewMaxY - viewHeight;
        }
        if (camY == camTargetY) {
            camAccelY = 0;
            camSpeedY = 0;
            yDone = true;
        }

        // Shake adds the row's offsets on even timer values and subtracts them on odd ones, so the
        // view jitters about its rest position; once the timer drops below 0 the offsets return to
        // 0.
        if (shaking) {
            --shakeTimer;
            shakeX += (shakeTimer % 2 == 0) ? shakeOffsets[shakeType][0] : -shakeOffsets[shakeType][0];
            shakeY += (shakeTimer % 2 == 0) ? shakeOffsets[shakeType][1] : -shakeOffsets[shakeType][1];
            if (shakeTimer < 0) {
                stopShake();
            }
        }

        if (xDone && yDone) {
            return true;
        }
        return false;
    }

    public static int getCameraX() {
        return camX;
    }

    public static int getCameraY() {
        return camY;
    }

    private static int getViewHeight() {
        return viewHeight;
    }

    private static boolean isShaking() {
        return shaking;
    }

    /**
     * A new shake never shortens one in progress; idx must be 0 to 2 for shakeOffsets.
     */
    public static void startShake(int repeat, int idx) {
        shaking = true;
        shakeTimer = Math.max(shakeTimer, repeat);
        shakeType = idx;
        shakeX = 0;
        shakeY = 0;
    }

    private static void stopShake() {
        shaking = false;
        shakeTimer = 0;
        shakeY = 0;
        shakeX = 0;
    }

    private static int getViewWidth() {
        return viewWidth;
    }

    // 归并排序，决定绘制顺序
    private void sortSprites(Sprite[] list, int listSize) {
        // Stable top-down merge sort on y × count, allocating fresh halves at each level; ties
        // keep their earlier order because isDrawnBefore accepts equality.
        if (listSize > 1) {
            Sprite[] left = new Sprite[listSize >> 1];
            Sprite[] right = new Sprite[listSize - (listSize >> 1)];

            for (int i = 0; i < listSize >> 1; ++i) {
                left[i] = list[i];
            }
            for (int i = listSize >> 1; i < listSize; ++i) {
                right[i - (listSize >> 1)] = list[i];
            }

            sortSprites(left, listSize >> 1);
            sortSprites(right, listSize - (listSize >> 1));
            merge(list, left, right, listSize >> 1, listSize - (listSize >> 1));
        }
    }

    private void merge(Sprite[] list, Sprite[] left, Sprite[] right, int sizeLeft, int sizeRight) {
        int leftCnt = 0;
        int rightCnt = 0;
        for (int i = 0; i < sizeLeft + sizeRight; ++i) {
            if (leftCnt < sizeLeft && rightCnt < sizeRight && isDrawnBefore(left[leftCnt], right[rightCnt])) {
                list[i] = left[leftCnt];
                ++leftCnt;
            } else if (leftCnt < sizeLeft && rightCnt < sizeRight && !isDrawnBefore(left[leftCnt], right[rightCnt])) {
                list[i] = right[rightCnt];
                ++rightCnt;
            } else if (leftCnt >= sizeLeft) {
                list[i] = right[rightCnt];
                ++rightCnt;
            } else if (rightCnt >= sizeRight) {
                list[i] = left[leftCnt];
                ++leftCnt;
            }
        }
    }

    /**
     * Sprites with a smaller y × count are drawn first and so appear behind later ones.
     */
    private static boolean isDrawnBefore(Sprite a, Sprite b) {
        if (a.y * a.count <= b.y * b.count) {
            return true;
        }
        return false;
    }

    /**
     * Gathers live pool sprites and every tile sprite within layer 0's size that lies near the
     * view.
     */
    private void collectVisible() {
        visibleList.clear();
        for (int i = 0; i < activeCount; ++i) {
            if (isNearView(spritePool[i].x, spritePool[i].y)) {
                visibleList.add(spritePool[i]);
            }
        }
        for (int x = 0; x < levelWidths[0]; x++) {
            for (int y = 0; y < levelHeights[0]; y++) {
                if (isNearView(tileSprites[x][y].x, tileSprites[x][y].y)) {
                    visibleList.add(tileSprites[x][y]);
                }
            }
        }
    }

    private void buildSpriteList() {
        spriteList = new Sprite[visibleList.size];
        for (int i = 0; i < spriteList.length; i++) {
            spriteList[i] = (Sprite) visibleList.get(i);
        }
    }

    /**
     * Returns a value from min to max inclusive; the unsigned shift keeps the draw non-negative,
     * e.g. random(3, 5) is 3 + n % 3. max must be at least min, since max + 1 - min of 0 divides
     * by zero.
     */
    public static int random(int min, int max) {
        return min + ((randomGen.nextInt() >>> 1) % (max + 1 - min));
    }

    public static int abs(int x) {
        if (x < 0) {
            x = -x;
        }
        return x;
    }

    /**
     * Format: image count short and UTF names, tile image count and names, region count short, one
     * shared length byte, then that many unsigned bytes per region. Names lose everything from
     * their first '.', and a name without one makes substring throw. Read errors are swallowed,
     * leaving the arrays partly filled.
     */
    private static void loadImageIndex() {
        DataInputStream dis = openResource(pathI);
        try {
            short numImages;
            imageNames = new String[numImages = dis.readShort()];
            for (int i = 0; i < numImages; i++) {
                imageNames[i] = dis.readUTF();
                imageNames[i] = imageNames[i].substring(0, imageNames[i].indexOf('.'));
            }
            short numTileImages;
            tileImageNames = new String[numTileImages = dis.readShort()];
            for (int i = 0; i < numTileImages; i++) {
                tileImageNames[i] = dis.readUTF();
                tileImageNames[i] = tileImageNames[i].substring(0, tileImageNames[i].indexOf('.'));
            }
            short regionCount;
            tileRegionData = new short[regionCount = dis.readShort()][];
            byte tl = dis.readByte();
            for (int i = 0; i < regionCount; i++) {
                tileRegionData[i] = new short[tl];
                for (int j = 0; j < tl; j++) {
                    tileRegionData[i][j] = (short) dis.readUnsignedByte();
                }
            }
        } catch (IOException ioe) {
        }
        try {
            dis.close();
            fileBuffer = null;
            System.gc();
            return;
        } catch (IOException ioe) {
            return;
        }
    }

    /**
     * Reads the names for getImage from "/in": an unsigned count then UTF names, and sizes
     * imageCache to match.
     */
    private static void loadResourceIndex() {
        DataInputStream dis = openResource("/in");
        try {
            int length;
            resourceNames = new String[length = dis.readUnsignedShort()];
            imageCache = new Image[length];
            for (int i = 0; i < length; i++) {
                resourceNames[i] = dis.readUTF();
                resourceNames[i] = resourceNames[i].substring(0, resourceNames[i].indexOf('.'));
            }
            dis.close();
            return;
        } catch (IOException ioe) {
            return;
        }
    }

    /**
     * Loads on first use; a failed load is logged and null returned, so the next call tries again.
     */
    public static Image getImage(int index) {
        if (imageCache[index] == null) {
            try {
                imageCache[index] = Image.createImage("/" + resourceNames[index]);
            } catch (IOException ioe) {
                logError(ioe, "!!! " + resourceNames[index]);
            }
        }
        return imageCache[index];
    }

    // 加载资源
    private static void loadImages(int[] resources) {
        for (int i = 0; i < resources.length; ++i) {
            getImage(resources[i]);
        }
    }

    // 释放资源
    private static void releaseImages(int[] resources) {
        for (int i = 0; i < resources.length; ++i) {
            imageCache[resources[i]] = null;
        }
    }

    // 释放资源
    public static void releaseImage(int resource) {
        imageCache[resource] = null;
    }

    // 释放资源
    private static void releaseAllImages() {
        for (int i = 0; i < imageCache.length; i++) {
            imageCache[i] = null;
        }
    }

    /**
     * Game loop: one update and one synchronous repaint per pass, then a sleep to fill 40 ms, e.g.
     * 15 ms of work sleeps 25 ms; slower frames do not sleep. Exceptions are printed and the loop
     * goes on.
     */
    public final void run() {
        // 开始进入游戏
        changeState(102, 4, null);
        while (!exitRequested) {
            try {
                frameStart = System.currentTimeMillis();
                updateInput();
                updateLogic();
                repaint();
                serviceRepaints();
                long now;
                if ((now = System.currentTimeMillis()) - frameStart
                        < 40L) {
                    Thread.sleep(40L - (now
                            - frameStart));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        connection.quit();
    }

    /**
     * Pauses when the canvas is hidden; showNotify does not resume, so the player resumes with the
     * right soft key.
     */
    public final void hideNotify() {
        if (!paused) {
            paused = true;
        }
    }

    public final void showNotify() {
    }

    /**
     * Loads a classpath resource by absolute name through String's class.
     */
    private static DataInputStream openResource(String name) {
        return new DataInputStream(name.getClass().getResourceAsStream(name));
    }

    // 打包文件：开头是 6 字节一项的索引表，值为 -1 的项向前查找有效偏移
    private static DataInputStream openPackedResource(String filePath, int index) throws Exception {
        // Table entries hold a 4-byte offset and a 2-byte link. With link -1 the data starts at
        // the previous entry's offset (0 for index 0), walking back over entries whose offset is
        // -1; otherwise it starts at the offset of entry link - 1 (0 for link 0). The stream is
        // left there, counted from the end of the table.
        DataInputStream dis;
        streamLength = (dis = new DataInputStream(filePath.getClass().getResourceAsStream(
                filePath))).readUnsignedShort();
        fileBuffer = new byte[streamLength * 6];
        dis.readFully(fileBuffer, 0, streamLength * 6);
        int off;

        short value;
        // readInt returns the 2-byte field as 0 to 65535, so the cast to short is what lets 0xFFFF
        // compare equal to -1.
        if ((value = (short) readInt(fileBuffer, index * 6 + 4, 2)) == -1) {
            off = index > 0 ? readInt(fileBuffer, (index - 1) * 6, 4) : 0;
            int i = index - 1;
            while (off == -1) {
                off = readInt(fileBuffer, i * 6, 4);
                i--;
            }
        } else {
            off = value > 0 ? readInt(fileBuffer, (value - 1) * 6, 4) : 0;
            int i = value - 1;
            while (off == -1) {
                off = readInt(fileBuffer, i * 6, 4);
                i--;
            }
        }

        dis.skipBytes(off);
        return dis;
    }

    /**
     * Reads bytes big-endian: {1, 2} gives 258, and four bytes of 0xFF give -1 as an int.
     */
    private static int readInt(byte[] data, int i, int bytes) {
        int result = 0;
        for (int index = 0; index < bytes; index++) {
            result = (result << 8) | data[i + index] & 0xFF;
        }
        return result;
    }

    /**
     * Draws the OK label at the bottom left, with a black copy one pixel lower right behind the
     * white text; screenOffsetY moves it into the game view.
     */
    private static void drawOkLabel(Graphics g) {
        g.setColor(0x000000);
        drawString(g, "确定", 1, screenOffsetY + 320 - glyphSize + 1, 0);
        g.setColor(0xFFFFFF);
        drawString(g, "确定", 0, screenOffsetY + 320 - glyphSize, 0);
    }

    private static void drawBackLabel(Graphics g) {
        g.setColor(0x000000);
        drawString(g, "返回", 240 - stringWidth("返回") + 1, screenOffsetY + 320 - glyphSize + 1, 0);
        g.setColor(0xFFFFFF);
        drawString(g, "返回", 240 - stringWidth("返回"), screenOffsetY + 320 - glyphSize, 0);
    }

    /**
     * Bottom-right label placed from the bottom of the full screen, since its caller, the pause
     * screen, is not shifted.
     */
    private static void drawCancelLabel(Graphics g) {
        g.setColor(0x000000);
        drawString(g, "取消", 240 - stringWidth("取消") + 1, 320 - glyphSize + 1, 0);
        g.setColor(0xFFFFFF);
        drawString(g, "取消", 240 - stringWidth("取消"), 320 - glyphSize, 0);
    }

    public static void drawCloseLabel(Graphics g) {
        g.setColor(0x000000);
        drawString(g, "关闭", 240 - stringWidth("关闭") + 1, screenOffsetY + 320 - glyphSize + 1, 0);
        g.setColor(0xFFFFFF);
        drawString(g, "关闭", 240 - stringWidth("关闭"), screenOffsetY + 320 - glyphSize, 0);
    }

    /**
     * Sets classCheckResult only when the lookup throws.
     */
    private static void checkClasses() {
        try {
            Class.forName(new String(new byte[]{88, 77, 101, 115, 115, 97, 103, 101}));
            return;
        } catch (Exception e) {
            classCheckResult = "";
            return;
        }
    }

    /**
     * Pushes an overlay unless it is null or already on the stack (by equals), growing the array
     * by 4 when full, and gives it this canvas.
     */
    private void addOverlay(Dialog overlay) {
        if (overlay == null) {
            return;
        }
        for (int i = 0; i < overlayCount; i++) {
            if (overlay.equals(overlays[i])) {
                return;
            }
        }
        if (overlays.length == overlayCount) {
            Dialog[] newOverlays = new Dialog[overlayCount + 4];
            System.arraycopy(overlays, 0, newOverlays, 0, overlayCount);
            overlays = newOverlays;
        }
        overlay.canvas = this;
        overlays[overlayCount] = overlay;
        overlayCount++;
    }

    /**
     * Removes by identity, keeping the order of the others.
     */
    public final void removeOverlay(Dialog overlay) {
        for (int i = 0; i < overlayCount; i++) {
            Dialog o = overlays[i];
            if (o == overlay) {
                removeOverlayAt(i);
                return;
            }
        }
    }

    private void removeOverlayAt(int index) {
        int numToMove = overlayCount - 1 - index;
        System.arraycopy(overlays, index + 1, overlays, index, numToMove);
        overlays[--overlayCount] = null;
    }

    /**
     * Makes the overlay visible; exclusive hides every other overlay first. onTop sets
     * overlayOnTop for the game input and pause menu checks.
     */
    private void activateOverlay(Dialog overlay, boolean onTop, boolean exclusive) {
        if (exclusive) {
            for (int i = 0; i < overlayCount; i++) {
                overlays[i].visible = false;
            }
        }
        overlay.visible = true;
        overlayOnTop = onTop;
    }

    public final Dialog getTopOverlay() {
        if (overlayCount >= 1) {
            return overlays[overlayCount - 1];
        }
        return null;
    }

    /**
     * Converts an anchored position into a top-left one with anchorOffset and draws with TOP |
     * LEFT.
     */
    private static void drawRegionInternal(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        int position = anchorOffset(anchor, transform, width, height);
        g.drawRegion(image, srcX, srcY, width, height, transform, x - ((short) (position >> 16) & 0xFFFF), y - (short) (position & 0xFFFF), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        drawRegionInternal(g, image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Draws one frame of a grid image laid out row by row: with a 198-wide image and 99 × 28
     * frames there are 2 columns, and frame 3 comes from (99, 28). Frame -1 draws nothing.
     */
    private static void drawFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
        if (frame == -1) {
            return;
        }
        int columns = image.getWidth() / frameWidth;
        int srcX = frame % columns * frameWidth;
        int srcY = frame / columns * frameHeight;
        drawRegion(g, image, srcX, srcY, frameWidth, frameHeight, transform, x, y, anchor);
    }

    /**
     * Pads the text with leading zeros to minLength ("7" with 3 gives "007"), anchors the whole
     * run, then draws each character's column of the strip image; characters not in digits leave a
     * gap.
     */
    private static void drawDigits(Graphics g, Image image, String text, String digits, int x, int y, int charWidth, int charHeight, int anchor, int spacing, int minLength) {
        StringBuffer strbuffer = new StringBuffer();
        strbuffer.append(text);
        for (int k = strbuffer.length(); k < minLength; k++) {
            strbuffer.insert(0, "0");
        }
        String padded = strbuffer.toString();
        int l = padded.length();
        int position = anchorOffset(anchor, 0, l * charWidth + spacing, charHeight);
        int posx = x - ((position & ~0xFFFF) >> 16);
        int posy = y - (position & 0xFFFF);
        int i = 0;
        while (i < l) {
            int index;
            if ((index = digits.indexOf(padded.charAt(i))) != -1) {
                drawRegion(g, image, index * charWidth, 0, charWidth, charHeight, 0, posx, posy, 0);
            }
            i++;
            posx += charWidth + spacing;
        }
    }

    /**
     * Digits come from image 22 as 7 × 9 cells.
     */
    private static void drawNumber(Graphics g, String str, int x, int y, int anchor, int spacing, int minLength) {
        drawDigits(g, getImage(22), str, "0123456789", x, y, charSpacing, 9, anchor, spacing, minLength);
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    // 按锚点返回偏移量：高 16 位为 x，低 16 位为 y
    private static int anchorOffset(int anchor, int transform, int width, int height) {
        // Anchor bits are those of Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM, and
        // BASELINE (64) is rejected. Transforms with bit 4 set rotate by 90 degrees, so width and
        // height swap. HCENTER | TOP with width 50 gives 25 << 16.
        int offsetX = 0;
        int offsetY = 0;
        if ((transform & 4) != 0) {
            int swap = width;
            width = height;
            height = swap;
        }
        if ((anchor & 0x40) != 0) {
            throw new IllegalArgumentException();
        }
        if ((anchor & 1) != 0) {
            offsetX = width >> 1;
        } else if ((anchor & 8) != 0) {
            offsetX = width;
        }
        if ((anchor & 2) != 0) {
            offsetY = height >> 1;
        } else if ((anchor & 0x20) != 0) {
            offsetY = height;
        }
        return offsetX << 16 | offsetY;
    }

    /**
     * Forgets all key state, the queue and the live mask, so keys still physically down count as
     * up until pressed again; the pressed bits are added to keysReleased.
     */
    public static synchronized void clearKeys() {
        keysReleased |= keysPressed;
        lastTapKeys = 0;
        doubleTapKeys = 0;
        keysPressed = 0;
        keysHeld = 0;
        tickCounter = 0;
        keyMask = 0;
        repeatCounter = 0;
        for (int i = 0; i < 32; i++) {
            keyQueue[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
    }

    /**
     * Called from pressKey and releaseKey, which hold the class lock. A full ring drops the
     * snapshot.
     */
    private static boolean enqueueKeys(int mask) {
        if ((queueHead + 1) % 32 == queueTail) {
            return false;
        }
        keyQueue[queueHead] = mask;
        queueHead = (queueHead + 1) % 32;
        return true;
    }

    /**
     * Returns the oldest queued snapshot, or the live mask when the queue is empty so held keys
     * stay held. With one snapshot per frame, a press and release within one frame are still seen
     * on separate frames.
     */
    private static synchronized int dequeueKeys() {
        if (queueHead == queueTail) {
            return keyMask;
        }
        int mask = keyQueue[queueTail];
        queueTail = (queueTail + 1) % 32;
        return mask;
    }

    /**
     * Derives edges by comparing the snapshot with last frame's held keys. A press of the same
     * mask within four frames of the previous one counts as a double tap.
     */
    private static void updateKeys() {
        int keyNew = dequeueKeys();
        keysPressed = ~keysHeld & keyNew;
        keysReleased = keysHeld & ~keyNew;
        keysHeld = keyNew;
        tickCounter++;
        if (keysHeld != 0) {
            if (repeatCounter > 3) {
                repeatCounter = 0;
            }
            repeatCounter++;
        }
        if (keysPressed != 0) {
            if (lastTapKeys != 0 && tickCounter < 4 && lastTapKeys == keysPressed) {
                doubleTapKeys = keysPressed;
                lastTapKeys = 0;
                return;
            }
            tickCounter = 0;
            doubleTapKeys = 0;
            lastTapKeys = keysPressed;
            return;
        }
        if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }

    public static boolean isKeyHeld(int keymask) {
        if ((keysHeld & keymask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyHeld() {
        if (keysHeld != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keymask) {
        if ((keysPressed & keymask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int keymask) {
        if ((keysReleased & keymask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Key events arrive on the UI thread and touch shared state only through the synchronized
     * pressKey and releaseKey.
     */
    public final void keyPressed(int keyCode) {
        repeatCounter = 0;
        pressKey(mapKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKey(mapKey(keyCode));
    }

    private static synchronized void pressKey(int mask) {
        keyMask |= mask;
        enqueueKeys(keyMask);
    }

    private static synchronized void releaseKey(int mask) {
        repeatCounter = 0;
        keyMask &= ~mask;
        enqueueKeys(keyMask);
    }

    // 把键码转换为按键掩码
    private int mapKey(int keyCode) {
        // getGameAction can throw for a code it does not know; that is logged and the key is
        // treated as having no game action.
        int mask = 0;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
            logError(ex, "gmk IllegalArgumentException");
        }
        switch (action) {
            case Canvas.UP:
                mask = 4;
                break;
            case Canvas.LEFT:
                mask = 1;
                break;
            case Canvas.RIGHT:
                mask = 2;
                break;
            case Canvas.DOWN:
                mask = 8;
                break;
            case Canvas.FIRE:
                mask = 16;
                break;
            default:
                break;
        }
        int code = Math.abs(keyCode);
        // This parses as (no game action and key 5) or code 20 or code 26, so the last two always
        // mean fire.
        if (mask == 0 && code == Canvas.KEY_NUM5 || code == 20 || code == 26) {
            return 16;
        }
        // Soft keys are matched by absolute value, so codes -6 and 6 both count as the left soft
        // key.
        if (code == leftSoftKey) {
            return 32;
        }
        if (code == rightSoftKey) {
            return 64;
        }
        // Number keys are used only when the platform gave no game action; 2, 4, 6 and 8 map onto
        // the direction bits.
        if (mask == 0) {
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    mask = 8192;
                    break;
                case Canvas.KEY_STAR:
                    mask = 4096;
                    break;
                case Canvas.KEY_NUM0:
                    mask = 2048;
                    break;
                case Canvas.KEY_NUM1:
                    mask = 128;
                    break;
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;
                case Canvas.KEY_NUM3:
                    mask = 256;
                    break;
                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;
                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;
                case Canvas.KEY_NUM7:
                    mask = 512;
                    break;
                case Canvas.KEY_NUM8:
                    mask = 8;
                    break;
                case Canvas.KEY_NUM9:
                    mask = 1024;
                    break;
                default:
                    break;
            }
        }
        return mask;
    }

    // 按宽度和分隔符拆分文本，并替换主角名字
    public static String[] splitText(String text, Font font, int width, char separator) {
        ObjectList lines = new ObjectList();
        StringBuffer sb = new StringBuffer();
        // The name swap runs only once heroName is a different object from the literal; each
        // occurrence is replaced, and the search goes on after the two-character name.
        if (heroName != "艾亚") {
            while (true) {
                int i;
                if ((i = text.indexOf("艾亚")) == -1) {
                    sb.append(text);
                    text = sb.toString();
                    break;
                }
                sb.append(text.substring(0, i) + heroName);
                text = text.substring(i + 2);
            }
        }
        try {
            // A separator is appended so the last line is flushed. Break points are recorded at
            // narrow spaces or commas, at separators and at every wide character, so CJK text may
            // break anywhere.
            String rest = text + separator;
            int breakIndex = 0;
            int beginIndex = 0;
            for (int j = 0; j < rest.length(); j++) {
                char ch = rest.charAt(j);
                boolean isSeparator = ch == separator;
                if ((ch == ' ' || ch == ',') && isNarrow(ch) || isSeparator || !isNarrow(ch)) {
                    breakIndex = j;
                }
                boolean overflow = font.stringWidth(rest.substring(beginIndex, j + 1)) > width;
                // On overflow the line is cut just before the character that overflowed, whatever
                // break point was recorded earlier. A separator ends the line and is dropped, and
                // a doubled separator gives an empty line. With 12-px characters and width = 24,
                // three wide characters split two and one.
                if (overflow || isSeparator) {
                    if (overflow) {
                        breakIndex = j;
                    }
                    lines.add(rest.substring(beginIndex, breakIndex));
                    if (isSeparator) {
                        beginIndex = breakIndex + 1;
                    } else {
                        beginIndex = breakIndex;
                    }
                }
            }
        } catch (Exception ex) {
            // An exception is logged and the lines found so far are returned.
            logError(ex, "subS");
        }
        String[] result = new String[lines.size];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps to width - 2, leaving the last two pixels for the scroll bar; textHeight counts one
     * spare line, e.g. 10 lines of 18 give 198.
     */
    private void setupText(String text, int color, int offset, int width, int height, int step, boolean autoScroll, boolean hideScrollBar) {
        scrollOffset = offset;
        textLines = splitText(text, fontDefault, width - 2, '^');
        textWidth = width;
        textViewHeight = height;
        textHeight = (textLines.length + 1) * lineHeight;
        scrollStep = step;
        this.autoScroll = autoScroll;
        textColor = color;
        this.hideScrollBar = hideScrollBar;
    }

    /**
     * Up and down (4 and 8) move by scrollStep, clamped to 0 and textHeight - textViewHeight; text
     * that fits the view does not scroll down.
     */
    private void handleTextScroll() {
        int step = scrollStep;
        if (isKeyPressed(4) && scrollOffset > 0) {
            scrollOffset -= step;
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                return;
            }
        } else if (isKeyPressed(8) && textHeight > textViewHeight) {
            scrollOffset += step;
            if (isTextAtEnd()) {
                scrollOffset = textHeight - textViewHeight;
            }
        }
    }

    private void autoScrollText() {
        if (autoScroll) {
            scrollOffset += scrollStep;
            if (isTextAtEnd()) {
                scrollOffset = textHeight - textViewHeight;
            }
        }
    }

    private boolean isTextAtEnd() {
        if (scrollOffset >= textHeight - textViewHeight) {
            return true;
        }
        return false;
    }

    /**
     * Lines are drawn inside a clip of the view. The scroll bar thumb is view² / textHeight high
     * at view × offset / textHeight, e.g. view 262, text 400 and offset 138 give a 171-high thumb
     * at 90.
     */
    private void drawText(Graphics g, int x, int y) {
        int barHeight = textViewHeight * textViewHeight / textHeight;
        g.setClip(x, y, textWidth, textViewHeight);
        g.setColor(textColor);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], x, y + -scrollOffset + i * lineHeight, 0);
        }
        if (textHeight > textViewHeight && !hideScrollBar) {
            g.setColor(0x929292);
            g.fillRect(x + textWidth - 2, y, 1, textViewHeight + 1);
            g.setColor(0x2270FF);
            g.fillRect(x + textWidth - 2, y + textViewHeight * scrollOffset / textHeight, 1, barHeight);
        }
        // The clip goes back to the full screen.
        g.setClip(0, 0, 240, 320);
    }

    private static void logError(Exception e, String s) {
        e.printStackTrace();
        System.out.println("error !!!" + s);
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * Releases every key currently down.
     */
    public final void pointerReleased(int x, int y) {
        releaseKey(keyMask);
    }

    // 读取点阵字库
    private static void loadFont(String path) throws Exception {
        // Font file: UTF string of covered characters, size byte, int byte count, then the glyph
        // data; wide characters advance by the size and narrow ones by half.
        DataInputStream dis;
        String chars = (dis = new DataInputStream("".getClass().getResourceAsStream(path))).readUTF();
        fontSize = dis.readByte();
        glyphSize = fontSize;
        wideCharWidth = fontSize;
        narrowCharWidth = fontSize / 2;
        int length;
        byte[] data = new byte[length = dis.readInt()];
        dis.readFully(data);
        dis.close();
        glyphChars = chars;
        glyphData = data;
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor, false, false);
    }

    /**
     * Anchors use stringWidth and lineHeight. Characters with a glyph advance by the bitmap widths
     * and others are drawn with the system font at its own width; the coloured path draws wide
     * glyphs 2 pixels lower and, when cycling, moves textColorPhase on once per call.
     */
    private static void drawString(Graphics g, String text, int x, int y, int anchor, boolean colored, boolean cycleColors) {
        if (anchor != 0) {
            int offset = anchorOffset(anchor, 0, stringWidth(text), lineHeight);
            x -= (short) (offset >> 16) & 0xFFFF;
            y -= (short) (offset & 0xFFFF);
        }
        if (colored) {
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                boolean narrow = isNarrow(c);
                if (drawColorGlyph(g, c, x, y + (narrow ? 0 : 2))) {
                    x += (narrow ? narrowCharWidth : wideCharWidth);
                } else {
                    x += fontDefault.charWidth(c);
                }
            }
            if (cycleColors) {
                textColorPhase++;
                if (textColorPhase >= colorCount) {
                    textColorPhase = 0;
                    return;
                }
            }
        } else {
            for (int j = 0; j < text.length(); ++j) {
                char c = text.charAt(j);
                boolean narrow = isNarrow(c);
                if (drawGlyph(g, c, x, y)) {
                    x += (narrow ? narrowCharWidth : wideCharWidth);
                } else {
                    x += fontDefault.charWidth(c);
                }
            }
        }
    }

    /**
     * Everything below U+00FF counts as half width.
     */
    private static boolean isNarrow(char c) {
        if (c < '\u00ff') {
            return true;
        }
        return false;
    }

    /**
     * Uses the same advances as drawString, so anchored text lines up.
     */
    public static int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (glyphChars.indexOf(c) == -1) {
                width += fontDefault.charWidth(c);
            } else if (isNarrow(c)) {
                width += narrowCharWidth;
            } else {
                width += wideCharWidth;
            }
        }
        return width;
    }

    /**
     * Row i of a glyph is two bytes: columns 0 to 7 are bits 7 to 0 of the first and columns 8 to
     * 15 bits 7 to 0 of the second, so glyphs can be up to 16 wide. Each set bit becomes a
     * one-pixel line; a character without a glyph is drawn with the system font and false is
     * returned.
     */
    private static boolean drawGlyph(Graphics g, char c, int x, int y) {
        int offset;
        if ((offset = glyphChars.indexOf(c) * (glyphSize << 1)) < 0) {
            g.drawChar(c, x, y, 0);
            return false;
        }
        int py = y;
        int i = 0;
        while (i < glyphSize) {
            int px = x;
            int j = 0;
            while (j < glyphSize) {
                if (j < 8 ? (1 << 7 - j & glyphData[offset + (i << 1)]) != 0 : (1 << 15 - j & glyphData[offset + (i << 1) + 1]) != 0) {
                    g.drawLine(px, py, px, py);
                }
                j++;
                px++;
            }
            i++;
            py++;
        }
        return true;
    }

    private static boolean drawColorGlyph(Graphics g, char c, int x, int y) {
        int offset;
        if ((offset = glyphChars.indexOf(c) * (glyphSize << 1)) < 0) {
            g.drawChar(c, x, y, 0);
            return false;
        }
        for (int i = 0; i < glyphSize; ++i) {
            for (int j = 0; j < glyphSize; ++j) {
                if (j < 8 ? (1 << 7 - j & glyphData[offset + (i << 1)]) != 0 : (1 << 15 - j & glyphData[offset + (i << 1) + 1]) != 0) {
                    // Each pixel row takes its colour from colorCycle, shifted by textColorPhase,
                    // so the colours roll down the text as the phase advances.
                    g.setColor(colorCycle[(i + textColorPhase) % colorCount]);
                    g.drawLine(j + x, i + y, j + x, i + y);
                }
            }
        }
        return true;
    }

    /**
     * Frame sizes come from sprite 3's sequenceInfo, 5 values per entry, with the width at offset
     * 1 and the height at offset 2 read as unsigned bytes.
     */
    private static int getFrameWidth(int i) {
        loadSprite(3);
        if (statusIcons == null) {
            statusIcons = new Sprite();
            statusIcons.spawn(0, 3, 0, 0);
        }
        return statusIcons.frameSet.sequenceInfo[1 + i * 5] & 0xFF;
    }

    private static int getFrameHeight(int i) {
        loadSprite(3);
        if (statusIcons == null) {
            statusIcons = new Sprite();
            statusIcons.spawn(0, 3, 0, 0);
        }
        return statusIcons.frameSet.sequenceInfo[2 + i * 5] & 0xFF;
    }

    // 交替淡入淡出显示多页剧情文字
    public static void showStory(GameCanvas lg, final String[] pages, final Sprite storySprite, final int spritePage, final boolean closeAtEnd, final Object callback, String tag) {
        // Shows story pages as two alternating text layers that fade in and out. Each brightness
        // peak waits for fire or the right soft key, and the left soft key ends the story at once.
        // storySprite appears once the next page index reaches spritePage, or at the end when
        // spritePage is past the last page.
        Dialog o2;
        (o2 = new Dialog(lg, tag, 0, 0, 240, 208) {
            public int brightA;
            public int brightB;
            public int stepB;
            public int stepA;
            public boolean showSprite;
            public boolean finished;
            public boolean waitingClose;
            public int nextPage;
            public String[] currentLines;
            public String[] nextLines;

            {
                // Layer A (current page) starts nearly bright and rising, layer B (next page) dim
                // and falling; both bounce between 8 and 240 in steps of 8.
                brightA = 210;
                brightB = 40;
                stepB = -8;
                stepA = 8;
                nextPage = -1;
                currentLines = GameCanvas.splitText(pages[extent], GameCanvas.fontDefault, 238, '^');
                nextLines = new String[0];
            }

            // Only the top overlay reacts. Fire is tested before 48, so only the left soft key
            // reaches finish.
            public final void update() {
                if (GameCanvas.getInstance().getTopOverlay() != this) {
                    return;
                }
                if (GameCanvas.isKeyPressed(16)) {
                    waitingClose = false;
                    return;
                }
                if (GameCanvas.isKeyPressed(48)) {
                    GameCanvas.clearKeys();
                    finish();
                    return;
                }
                if (GameCanvas.isKeyPressed(64)) {
                    GameCanvas.clearKeys();
                    waitingClose = false;
                }
            }

            // Marks the story done, closes it when closeAtEnd is set, and resumes the calling
            // sprite's script.
            private void finish() {
                finished = true;
                if (closeAtEnd) {
                    close();
                }
                if (callback != null && callback instanceof Sprite) {
                    ((Sprite) callback).resumeScript();
                }
            }

            // The dimmer layer is drawn first so the brighter one lies on top.
            public final void drawContent(Graphics g) {
                int color = g.getColor();
                int n = GameCanvas.lineHeight * currentLines.length;
                int n2 = GameCanvas.lineHeight * nextLines.length;
                int n3 = height - n >> 1;
                int n4 = height - n2 >> 1;
                g.setColor(0);
                g.fillRect(0, 0, 240, 208);
                if (storySprite != null) {
                    if (spritePage >= pages.length) {
                        if (finished && spritePage != -1) {
                            showSprite = true;
                        }
                    } else if (spritePage != -1 && spritePage == nextPage) {
                        showSprite = true;
                    }
                    if (showSprite) {
                        storySprite.updateFrame();
                        storySprite.paint(g, x + 120, y + 104);
                    }
                }
                if (pages != null && !finished) {
                    if (brightA < brightB) {
                        g.setColor(brightA, brightA, brightA);
                        for (int i = 0; i < currentLines.length; ++i) {
                            g.drawString(currentLines[i], x + width / 2, y + n3 + i * GameCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.setColor(brightB, brightB, brightB);
                        for (int i = 0; i < nextLines.length; ++i) {
                            g.drawString(nextLines[i], x + width / 2, y + n4 + i * GameCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        g.setColor(brightB, brightB, brightB);
                        for (int i = 0; i < nextLines.length; ++i) {
                            g.drawString(nextLines[i], x + width / 2, y + n4 + i * GameCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.setColor(brightA, brightA, brightA);
                        for (int i = 0; i < currentLines.length; ++i) {
                            g.drawString(currentLines[i], x + width / 2, y + n3 + i * GameCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    // When A peaks, the next page is loaded into B and, past the first page, the
                    // story waits; when A bottoms out, A moves to the next page and the story
                    // finishes on the last one. B's peaks and troughs advance the pages the same
                    // way.
                    if (!waitingClose && !finished) {
                        brightA += stepA;
                        brightB += stepB;
                        if (brightA <= GameCanvas.abs(stepB) || brightA >= 240) {
                            stepA = -stepA;
                        }
                        if (brightB <= GameCanvas.abs(stepB) || brightB >= 240) {
                            stepB = -stepB;
                        }
                        if (brightA >= 240) {
                            if (nextPage < pages.length - 1) {
                                nextPage++;
                                nextLines = GameCanvas.splitText(pages[nextPage], GameCanvas.fontDefault, 238, '^');
                            }
                            if (extent != 0) {
                                waitingClose = true;
                            }
                        } else if (brightA <= GameCanvas.abs(stepB)) {
                            if (extent < pages.length - 1) {
                                extent++;
                                currentLines = GameCanvas.splitText(pages[extent], GameCanvas.fontDefault, 238, '^');
                            }
                            if (extent + 1 >= pages.length) {
                                finish();
                            }
                        }
                        if (brightB >= 240) {
                            if (extent < pages.length - 1) {
                                extent++;
                                currentLines = GameCanvas.splitText(pages[extent], GameCanvas.fontDefault, 238, '^');
                            }
                            if (extent != 0) {
                                waitingClose = true;
                            }
                        } else if (brightB <= GameCanvas.abs(stepB) && nextPage < pages.length - 1) {
                            nextPage++;
                            nextLines = GameCanvas.splitText(pages[nextPage], GameCanvas.fontDefault, 238, '^');
                        }
                    }
                }
                g.setColor(color);
                if (waitingClose) {
                    GameCanvas.drawCloseLabel(g);
                }
            }
        }).extent = 0;
        // Shown exclusively and not on top, so game input goes to it.
        lg.addOverlay(o2);
        lg.activateOverlay(o2, false, true);
    }

    // 过关结算
    public final void showLevelResult(GameCanvas lg, String tag, final Object callback) {
        // Result panel after a level: it freezes play and shows time, bombs, lives and kills. On
        // the right soft key it leaves for the menu at zero lives or, on a cleared stage, saves
        // and loads the next level; at level 24 it runs the callback's next command once and
        // returns to the menu after that.
        Dialog overlay = new Dialog(lg, tag, 5, 5, 240, 208) {

            // Flag 8 freezes the player and every monster while the panel is up.
            public final void onSuspend() {
                Sprite.player.setFlag(8, true);
                for (int i = 0; i < GameCanvas.monsters.size; ++i) {
                    ((Sprite) GameCanvas.monsters.get(i)).setFlag(8, true);
                }
            }

            public final void update() {
                if (GameCanvas.isKeyPressed(64)) {
                    if (Sprite.lives == 0) {
                        GameCanvas.this.changeState(4, 6, null);
                    } else if (GameCanvas.isStageCleared()) {
                        GameCanvas.this.saveGame();
                        if (GameCanvas.currentLevel != 24) {
                            GameCanvas.currentLevel++;
                            GameCanvas.this.changeState(10, 7, null);
                        } else if (!GameCanvas.gameWonFlag) {
                            ((Sprite) callback).nextCommand();
                            GameCanvas.gameWonFlag = true;
                        } else {
                            GameCanvas.this.changeState(4, 7, null);
                        }
                    }
                    // The panel closes on the right soft key whatever the outcome, even when
                    // neither condition holds.
                    close();
                }
            }

            public final void onAction() {
            }

            public final void drawContent(Graphics g) {
                // setColor ignores the top byte, so -1 is white and the negative values are plain
                // RGB.
                g.setColor(-1464970);
                g.fillRect(50, 60, 140, 140);
                g.setColor(-15048038);
                g.drawRect(49, 59, 141, 141);
                g.setColor(-1);
                g.drawString("闯关时间", 60, 100, 0);
                g.drawString(String.valueOf(GameCanvas.elapsedMinutes), 143, 100, 0);
                // From 9 minutes on, the colon and the seconds move 10 pixels right.
                if (GameCanvas.elapsedMinutes < 9L) {
                    g.drawString("：", 153, 98, 0);
                    g.drawString(String.valueOf(GameCanvas.elapsedSeconds), 160, 100, 0);
                } else {
                    g.drawString("：", 163, 98, 0);
                    g.drawString(String.valueOf(GameCanvas.elapsedSeconds), 170, 100, 0);
                }
                g.drawString("使用爆弹", 60, 118, 0);
                g.drawString(String.valueOf(GameCanvas.bombsPlaced), 143, 118, 0);
                g.drawString("剩余生命", 60, 136, 0);
                g.drawString(String.valueOf(Sprite.lives), 143, 136, 0);
                g.drawString("杀敌数量", 60, 154, 0);
                g.drawString(String.valueOf(GameCanvas.killCount), 143, 154, 0);
                g.setColor(0);
                g.drawString(GameCanvas.this.islandNames[GameCanvas.currentLevel / 5] + (GameCanvas.currentLevel % 5 + 1), 68, 70, 0);
                g.drawString("确定", 154, 175, 0);
            }
        };
        lg.addOverlay(overlay);
        lg.activateOverlay(overlay, false, true);
    }

    /**
     * Shows image 38 on black; any key runs the callback's next command and closes it.
     */
    public static void showImageOverlay(GameCanvas lg, String tag, final Object callback) {
        Dialog overlay = new Dialog(lg, tag, 5, 5, 240, 208) {
            public int offsetX;
            public int offsetY;

            {
                offsetX = -5;
                offsetY = 60;
            }

            public final void onSuspend() {
            }

            public final void update() {
                if (GameCanvas.anyKeyPressed()) {
                    ((Sprite) callback).nextCommand();
                    close();
                }
            }

            public final void onAction() {
            }

            public final void drawContent(Graphics graphics) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(GameCanvas.getImage(38), x + offsetX,
                        y + offsetY, 0);
            }
        };
        lg.addOverlay(overlay);
        lg.activateOverlay(overlay, false, true);
    }

    // 逐字显示的对话框
    public static void showDialogue(GameCanvas lg, String title,
                                    String text, int iconIndex, final boolean iconRight, final Object callback,
                                    String tag) {
        // Typed dialogue: text is wrapped at 229 pixels and shown two lines per page, one
        // character every second frame. Fire first completes the page, then moves to the next
        // page, and after the last one closes the dialogue, releases the portrait and resumes the
        // script.
        if (overlayIconIds == null) {
            GameCanvas.textIconIndex = -1;
        } else {
            GameCanvas.textIconIndex = iconIndex;
        }
        textPageIndex = 0;
        if (title != null) {
            if (heroName != "艾亚" && title.equals("艾亚")) {
                textTitle = heroName;
            } else {
                textTitle = title;
            }
        }
        textPages = splitText(text, fontDefault, 229, '^');
        textLineCount = textPages.length;
        clearKeys();
        Dialog overlay = new Dialog(lg, tag, 0, 0, 240, 208) {
            public short tick;
            public int line;
            public StringBuffer typed;
            public int typedLength;

            {
                typed = new StringBuffer();
            }

            public final void onSuspend() {
            }

            // The page count is textLineCount / 2 rounded up: 5 lines give 3 pages, so hasMore
            // holds while the page index plus one is below 3.
            public final void update() {
                if (GameCanvas.isKeyPressed(16)) {
                    int index = GameCanvas.textPageIndex * 2 + line;
                    boolean typing = typed.length() < GameCanvas.textPages[index].length();
                    int odd = GameCanvas.textLineCount % 2;
                    boolean hasMore = GameCanvas.textPageIndex + 1 < (odd == 0 ? 0 : 1) + GameCanvas.textLineCount / 2;
                    // Completing a page jumps to its second line, or, on a last page with an odd
                    // line count, to its only line.
                    if (typing) {
                        line = 1;
                        if (!hasMore) {
                            line = odd == 0 ? 1 : odd - 1;
                        }
                        int full = GameCanvas.textPageIndex * 2 + line;
                        typed = new StringBuffer(GameCanvas.textPages[full]);
                        typedLength = typed.length();
                        return;
                    }
                    if (hasMore) {
                        line = 0;
                        typedLength = 0;
                        typed.delete(0, typed.capacity());
                        GameCanvas.textPageIndex++;
                        tick = 0;
                        return;
                    }
                    // After the last page the shared dialogue state is cleared before the script
                    // resumes.
                    close();
                    GameCanvas.textPageIndex = 0;
                    GameCanvas.textLineCount = 0;
                    GameCanvas.textTitle = null;
                    GameCanvas.textPages = null;
                    if (GameCanvas.textIconIndex != -1) {
                        GameCanvas.releaseImage(GameCanvas.overlayIconIds[GameCanvas.textIconIndex]);
                    }
                    if (callback != null && callback instanceof Sprite) {
                        ((Sprite) callback).resumeScript();
                    }
                }
            }

            // Each draw is one tick. Once the first line is one character short of complete,
            // typing moves to the second line and the first is drawn whole from textPages.
            public final void drawContent(Graphics graphics) {
                int color = graphics.getColor();
                tick++;
                int index = GameCanvas.textPageIndex * 2 + line;
                if (typedLength == GameCanvas.textPages[index].length() - 1 && line < 1 && index + 1 < GameCanvas.textPages.length) {
                    line++;
                    typed.delete(0, typed.capacity());
                    typedLength = 0;
                } else if (tick % 2 == 0 && typedLength < GameCanvas.textPages[index].length()) {
                    typed.append(GameCanvas.textPages[index].charAt(typedLength));
                    typedLength++;
                }
                // iconRight puts the title at the right and draws the portrait mirrored (transform
                // 2 is TRANS_MIRROR) 70 pixels from the right edge.
                if (iconRight) {
                    if (GameCanvas.textTitle != null) {
                        int titleWidth = GameCanvas.fontDefault.stringWidth(GameCanvas.textTitle) + 4;
                        int titleX = width - 15 - titleWidth;
                        graphics.setColor(-8303828);
                        graphics.fillRect(x + titleX, y + GameCanvas.textBoxY, titleWidth, GameCanvas.textRowHeight);
                        graphics.setColor(16777215);
                        graphics.drawRect(x + titleX, y + GameCanvas.textBoxY, titleWidth, GameCanvas.textRowHeight);
                        graphics.setColor(16777215);
                        graphics.drawString(GameCanvas.textTitle, x + titleX + 6, y + GameCanvas.textBoxY, 0);
                    }
                    if (GameCanvas.textIconIndex != -1) {
                        Image image = GameCanvas.getImage(GameCanvas.overlayIconIds[GameCanvas.textIconIndex]);
                        GameCanvas.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), 2, x + width - 70, y + GameCanvas.textIconY + 10, 0);
                    }
                } else {
                    if (GameCanvas.textTitle != null) {
                        int titleWidth = GameCanvas.fontDefault.stringWidth(GameCanvas.textTitle) + 4;
                        graphics.setColor(-8303828);
                        graphics.fillRect(x + 0, x + GameCanvas.textBoxY, titleWidth, GameCanvas.textRowHeight);
                        graphics.setColor(16777215);
                        graphics.drawRect(x + 0, x + GameCanvas.textBoxY, titleWidth, GameCanvas.textRowHeight);
                        graphics.setColor(16777215);
                        graphics.drawString(GameCanvas.textTitle, x + 0 + 4, y + GameCanvas.textBoxY, 0);
                    }
                    if (GameCanvas.textIconIndex != -1) {
                        graphics.drawImage(GameCanvas.getImage(GameCanvas.overlayIconIds[GameCanvas.textIconIndex]), x + 0, y + GameCanvas.textIconY + 10, 0);
                    }
                }
                graphics.setColor(-8303828);
                graphics.fillRect(x + 0, x + GameCanvas.textBottom, y + 239, GameCanvas.textBoxHeight);
                graphics.setColor(16777215);
                graphics.drawRect(x + 0, x + GameCanvas.textBottom, y + 239, GameCanvas.textBoxHeight);
                graphics.setColor(16777215);
                for (int i = 0; i < 2; ++i) {
                    int lineIndex = GameCanvas.textPageIndex * 2 + i;
                    if (line == i) {
                        graphics.drawString(typed.toString(), x + 0 + 10, y + GameCanvas.textBottom + GameCanvas.lineHeight * i + 3, 0);
                    } else if (i < line && lineIndex < GameCanvas.textPages.length) {
                        graphics.drawString(GameCanvas.textPages[lineIndex], x + 0 + 8, y + GameCanvas.textBottom + GameCanvas.lineHeight * i + 3, 0);
                    }
                }
                graphics.setColor(color);
            }
        };
        lg.addOverlay(overlay);
        // Not exclusive, so other overlays stay visible beneath.
        lg.activateOverlay(overlay, false, false);
    }

    // 确认框，buttons：0 确定和返回，1 仅确定，2 仅返回
    public static void showConfirm(GameCanvas lg, final String title, final String message, final int flagIndex, final int buttons, final boolean large, final Object callback, final String tag) {
        // The box size is frame 21 of sprite 3, or frame 2 when large, and the box is centred in
        // the 240 × 208 view.
        int n3 = getFrameWidth(21);
        int n4 = getFrameHeight(21);
        if (large) {
            n3 = getFrameWidth(2);
            n4 = getFrameHeight(2);
        }
        final int boxWidth = n3;
        final int boxHeight = n4;
        Dialog overlay = new Dialog(lg, tag, 240 - boxWidth >> 1, 208 - boxHeight >> 1, 240, 208) {
            public int scrollX;

            {
                scrollX = boxWidth / 2;
            }

            // extent records the answer, 1 for OK and 0 for back. The flag and the script are
            // updated only when callback is a Sprite, and an OK on the "newGame" tag starts a
            // fresh game.
            public final void update() {
                boolean done = false;
                if (buttons == 0) {
                    if (GameCanvas.isKeyPressed(48)) {
                        GameCanvas.clearKeys();
                        extent = 1;
                        done = true;
                    } else if (GameCanvas.isKeyPressed(64)) {
                        GameCanvas.clearKeys();
                        extent = 0;
                        done = true;
                    }
                } else if (buttons == 1) {
                    if (GameCanvas.isKeyPressed(48)) {
                        GameCanvas.clearKeys();
                        extent = 1;
                        done = true;
                    }
                } else if (buttons == 2 && GameCanvas.isKeyPressed(64)) {
                    GameCanvas.clearKeys();
                    extent = 0;
                    done = true;
                }
                if (done) {
                    close();
                    if (callback != null && callback instanceof Sprite) {
                        if (flagIndex != -1) {
                            GameCanvas.flags[flagIndex] = extent;
                        }
                        ((Sprite) callback).resumeScript();
                    }
                    if (extent == 1 && tag != null && tag.equals("newGame")) {
                        GameCanvas.getInstance().newGameFlag = true;
                        GameCanvas.getInstance().changeState(10, 7, null);
                    }
                }
            }

            // Large boxes wrap the message; small ones scroll a too-wide message left 3 pixels a
            // frame, restarting at the box width once it has fully passed.
            public final void drawContent(Graphics g) {
                if (large) {
                    panel.setAction(2, false);
                } else {
                    panel.setAction(21, false);
                }
                int color = g.getColor();
                panel.updateFrame();
                panel.paint(g, x + 0, y + 0);
                g.setColor(16777215);
                GameCanvas.drawString(g, title, x + boxWidth / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
                if (large) {
                    String[] lines = GameCanvas.splitText(message, GameCanvas.fontDefault, boxWidth - 8, '^');
                    for (int i = 0; i < lines.length; ++i) {
                        g.drawString(lines[i], x + boxWidth / 2, y + 30 + i * GameCanvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (GameCanvas.fontDefault.stringWidth(message) > boxWidth - GameCanvas.charWidthCjk) {
                    g.setClip(x + 4, y + 30, boxWidth - 4, boxHeight);
                    g.drawString(message, x + scrollX + boxWidth / 2, y + 30, Graphics.HCENTER | Graphics.TOP);
                    g.setClip(0, 0, 240, 208);
                    scrollX -= 3;
                    if (scrollX + GameCanvas.fontDefault.stringWidth(message) < 0) {
                        scrollX = boxWidth;
                    }
                } else {
                    g.drawString(message, x + boxWidth / 2, y + 30, Graphics.HCENTER | Graphics.TOP);
                }
                if (buttons == 0) {
                    super.drawOkButton(g);
                    super.drawCancelButton(g);
                } else if (buttons == 1) {
                    super.drawOkButton(g);
                } else if (buttons == 2) {
                    super.drawCancelButton(g);
                }
                g.setColor(color);
            }
        };
        lg.addOverlay(overlay);
        lg.activateOverlay(overlay, false, true);
    }

    // 操作教学：提示按下指定方向键
    public static void showTutorial(GameCanvas lg, final String message, int flagIndex, final int keyBit, final Object callback, String tag) {
        // Tutorial: an arrow next to the player shows the direction to press. Once that key is
        // held, the player moves for seven frames, then on the ninth is frozen facing that way,
        // the overlay closes and the script continues.
        clearKeys();
        final Sprite arrow = new Sprite().spawn(-1, 20, 0, 0);

        int b;
        // keyBit 2 is up, 3 down, 0 left and 1 right; any other bit leaves the arrow unplaced.
        if ((b = 1 << keyBit) == 4) {
            arrow.setAction(0, true);
            arrow.x = Sprite.player.x + 10;
            arrow.baseY = Sprite.player.y - 30;
            arrow.y = arrow.baseY;
        } else if (b == 8) {
            arrow.setAction(1, true);
            arrow.x = Sprite.player.x + 10;
            arrow.baseY = Sprite.player.y + 20;
            arrow.y = arrow.baseY;
        } else if (b == 1) {
            arrow.setAction(2, true);
            arrow.x = Sprite.player.x - 10;
            arrow.baseY = Sprite.player.y;
            arrow.y = arrow.baseY;
        } else if (b == 2) {
            arrow.setAction(3, true);
            arrow.x = Sprite.player.x + 30;
            arrow.baseY = Sprite.player.y;
            arrow.y = arrow.baseY;
        }

        Dialog overlay;
        (overlay = new Dialog(lg, tag, 0, 0, 240, 208) {
            public int activeKey;

            {
                activeKey = 0;
            }

            public final void onSuspend() {
                Sprite.player.setFlag(8, true);
                Sprite.canAct = false;
            }

            // Other keys are cleared until the wanted one is held. pressTimer passes 8 on the
            // ninth frame after that, when the facing is set, movement zeroed, the overlay closed,
            // and acting and moving allowed again.
            public final void update() {
                if (GameCanvas.isKeyHeld(1 << keyBit) && activeKey == 0) {
                    GameCanvas.pressTimer = 0;
                    activeKey = 1 << keyBit;
                } else if (GameCanvas.anyKeyPressed()) {
                    GameCanvas.clearKeys();
                }
                if (activeKey != 0) {
                    Sprite.player.setFlag(8, false);
                    GameCanvas.pressTimer++;
                    if (GameCanvas.pressTimer < 8) {
                        Sprite.player.handleInput();
                    }
                }
                if (GameCanvas.isKeyReleased(activeKey)) {
                    Sprite.player.setFlag(8, false);
                    if (activeKey != 4 && activeKey != 8 && activeKey != 1 && activeKey != 2) {
                        Sprite.player.handleKeyRelease();
                    }
                }
                if (GameCanvas.pressTimer > 8) {
                    Sprite.player.setFlag(8, true);
                    if (activeKey == 4) {
                        Sprite.player.setAnim(3, false, true);
                    } else if (activeKey == 8) {
                        Sprite.player.setAnim(0, false, true);
                    } else if (activeKey == 1) {
                        Sprite.player.setAnim(2, false, true);
                    } else if (activeKey == 2) {
                        Sprite.player.setAnim(1, false, true);
                    }
                    Sprite.player.dx = Sprite.player.dy = 0;
                }
                if (GameCanvas.pressTimer > 8) {
                    activeKey = 0;
                    GameCanvas.pressTimer = 0;
                    close();
                    ((Sprite) callback).nextCommand();
                    Sprite.canAct = true;
                    Sprite.canMove = true;
                }
            }

            // For key bits 1 and 8 (masks 2 and 256), movement is blocked while pressTimer is
            // below 8.
            public final void onAction() {
                if ((1 << keyBit == 256 || 1 << keyBit == 2) && Sprite.canMove && GameCanvas.pressTimer < 8) {
                    Sprite.canMove = false;
                }
            }

            // Draws a banner whose message scrolls left 3 pixels a frame from x 240, and the arrow
            // at its world position minus the camera.
            public final void drawContent(Graphics g) {
                int color = g.getColor();
                g.setColor(193, 106, 19);
                g.fillRect(x + 0, y + 0, 240, GameCanvas.lineHeight * 2);
                g.fillRect(x + 0, y + 0, 240, GameCanvas.lineHeight * 2);
                g.setColor(16777215);
                g.drawRect(x - 1, y + 0, 241, GameCanvas.lineHeight * 2);
                g.drawString(message, x + extent, y + 0
                        + (GameCanvas.lineHeight * 2 - GameCanvas.lineHeight >> 1), 0);
                arrow.updateFrame();
                arrow.paint(g, x + arrow.x - GameCanvas.getCameraX(), y + arrow.y
                        - GameCanvas.getCameraY());
                g.setColor(color);
                extent -= 3;
                if (extent + GameCanvas.stringWidth(message) < 0) {
                    extent = 240;
                }
            }
        }).extent = 240;

        lg.addOverlay(overlay);
        lg.activateOverlay(overlay, false, true);
    }

    // 选择菜单，结果写入 flags
    public static void showChoice(GameCanvas lg, final String[] items, final int flagIndex, final Object callback) {
        // Vertical list on sprite 3 frames, the highlighted row using action 1. Select writes the
        // index into flags[flagIndex]; the right soft key writes the last index, so the last item
        // doubles as cancel. Results are written only when there is a callback.
        final int itemWidth = getFrameWidth(0);
        int itemHeight = getFrameHeight(0);
        final int rowHeight = itemHeight + 4;
        int totalHeight = rowHeight * items.length;
        Dialog overlay = new Dialog(lg, null, 240 - itemWidth >> 1, 208 - totalHeight >> 1, 240, 208) {

            // extent is the highlighted index, wrapping at both ends.
            public final void update() {
                if (GameCanvas.isKeyPressed(4)) {
                    extent--;
                    if (extent == -1) {
                        extent = (short) (byte) (items.length - 1);
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(8)) {
                    extent++;
                    if (extent == items.length) {
                        extent = 0;
                        return;
                    }
                } else if (GameCanvas.isKeyPressed(48)) {
                    GameCanvas.getInstance().getTopOverlay().close();
                    if (callback != null) {
                        GameCanvas.flags[flagIndex] = extent;
                        if (callback != null) {
                            if (callback instanceof Sprite) {
                                ((Sprite) callback).resumeScript();
                                return;
                            }
                            return;
                        }
                    }
                } else if (GameCanvas.isKeyPressed(64)) {
                    close();
                    if (callback != null && callback instanceof Sprite) {
                        GameCanvas.flags[flagIndex] = (short) (items.length - 1);
                        ((Sprite) callback).resumeScript();
                    }
                }
            }

            public final void drawContent(Graphics graphics) {
                panel.setAction(0, false);
                panel.updateFrame();
                int color = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                for (int i = 0; i < items.length; ++i) {
                    if (extent == i) {
                        panel.setAction(1, true);
                    } else {
                        panel.setAction(0, true);
                    }
                    panel.paint(graphics, x + 0, y + i * rowHeight);
                    GameCanvas.drawString(graphics, items[i], x + itemWidth / 2, y + 4 + i * rowHeight, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(color);
            }
        };
        lg.addOverlay(overlay);
        lg.activateOverlay(overlay, false, false);
    }

    // 输入主角名字：TextBox 以给定文字开头，按确定后 heroName 取其文字，画布回到前台，脚本继续
    public static void showInput(final GameCanvas lg, String text, final Sprite callback) {
        // Up to 16 characters of any kind; the listener runs on the UI thread.
        final TextBox box = new TextBox(null, text, 16, TextField.ANY);
        box.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                heroName = box.getString();
                Display.getDisplay(lg.connection).setCurrent(lg);
                callback.resumeScript();
            }
        });
        Display.getDisplay(lg.connection).setCurrent(box);
    }

    private void exit() {
        exitRequested = true;
    }

    /**
     * The exit prompt is state 100, which paint handles without a load; savedState lets a "no"
     * return unchanged.
     */
    private void confirmExit() {
        savedState = currentState;
        currentState = 100;
        clearKeys();
    }

    public static boolean isStageCleared() {
        // A stage counts as cleared once the monsters list is empty.
        if (monsters.size == 0) {
            return true;
        }
        return false;
    }

    /**
     * Writes one record into store DLZ0: version, level, then statistics in exactly the order
     * loadGame reads them, several values more than once, and last the flag count and flags.
     * Record 1 is replaced, or added when the store is empty, which gives it id 1.
     */
    public final void saveGame() {
        try {
            RecordStore gameRecord = RecordStore.openRecordStore("DLZ" + 0, true);
            ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(saveStream);
            dos.writeShort(saveVersion);
            dos.writeShort(currentLevel);
            dos.writeInt(Sprite.player.x);
            dos.writeInt(Sprite.player.y);
            dos.writeInt(Sprite.bombs);
            dos.writeInt(Sprite.shields);
            dos.writeInt(Sprite.lives);
            dos.writeBoolean(gameWonFlag);
            dos.writeByte(saveByte);
            dos.writeInt(Sprite.player.x);
            dos.writeInt(Sprite.player.y);
            dos.writeInt(Sprite.bombs);
            dos.writeInt(Sprite.shields);
            dos.writeInt(Sprite.lives);
            dos.writeBoolean(gameWonFlag);
            dos.writeBoolean(Sprite.spareFlag);
            dos.writeInt(Sprite.typeCountA);
            dos.writeInt(Sprite.playerState);
            dos.writeBoolean(Sprite.keyLock);
            dos.writeBoolean(Sprite.skipPending);
            dos.writeInt(Sprite.moveSpeed);
            dos.writeInt(Sprite.moveSpeedMax);
            dos.writeInt(Sprite.power);
            dos.writeInt(Sprite.powerMax);
            dos.writeInt(Sprite.baseCount);
            dos.writeInt(Sprite.typeCountB);
            dos.writeInt(Sprite.bonusCount);
            dos.writeInt(Sprite.speedLevel);
            dos.writeInt(Sprite.speedMax);
            dos.writeInt(Sprite.bombs);
            dos.writeInt(Sprite.lifeMax);
            dos.writeInt(Sprite.shields);
            dos.writeInt(Sprite.dropMax);
            dos.writeInt(Sprite.lives);
            dos.writeInt(Sprite.bombs);
            dos.writeInt(Sprite.shields);
            dos.writeInt(Sprite.power);
            dos.writeInt(Sprite.speedLevel);
            dos.writeBoolean(gameWonFlag);
            dos.writeByte(saveByte);
            dos.writeShort(flags.length);
            for (int i = 0; i < flags.length; i++) {
                dos.writeShort(flags[i]);
            }

            byte[] gameByteRecord = saveStream.toByteArray();
            if (gameRecord.getNumRecords() > 0) {
                gameRecord.setRecord(1, gameByteRecord, 0, gameByteRecord.length);
            } else {
                gameRecord.addRecord(gameByteRecord,
                        0, gameByteRecord.length);
            }

            gameRecord.closeRecordStore();
            dos.close();
            return;
        } catch (Exception ex) {
            logError(ex, " ");
            return;
        }
    }

    /**
     * Reads record 1 in saveGame's order. Player positions are skipped, later copies of a value
     * overwrite earlier ones, and a flag count above 100 throws after the earlier fields are set;
     * errors are logged.
     */
    private void loadGame() {
        try {
            RecordStore gameRecord;
            byte[] gameByteRecord = (gameRecord = RecordStore.openRecordStore("DLZ" + 0, false)).getRecord(1);
            ByteArrayInputStream saveStream = new ByteArrayInputStream(gameByteRecord);
            DataInputStream dis = new DataInputStream(saveStream);
            saveVersion = dis.readShort();
            currentLevel = dis.readShort();
            dis.readInt();
            dis.readInt();
            Sprite.bombs = dis.readInt();
            Sprite.shields = dis.readInt();
            Sprite.lives = dis.readInt();
            gameWonFlag = dis.readBoolean();
            saveByte = dis.readByte();
            dis.readInt();
            dis.readInt();
            Sprite.bombs = dis.readInt();
            Sprite.shields = dis.readInt();
            Sprite.lives = dis.readInt();
            gameWonFlag = dis.readBoolean();
            Sprite.spareFlag = dis.readBoolean();
            Sprite.typeCountA = dis.readInt();
            Sprite.playerState = dis.readInt();
            Sprite.keyLock = dis.readBoolean();
            Sprite.skipPending = dis.readBoolean();
            Sprite.moveSpeed = dis.readInt();
            Sprite.moveSpeedMax = dis.readInt();
            Sprite.power = dis.readInt();
            Sprite.powerMax = dis.readInt();
            Sprite.baseCount = dis.readInt();
            Sprite.typeCountB = dis.readInt();
            Sprite.bonusCount = dis.readInt();
            Sprite.speedLevel = dis.readInt();
            Sprite.speedMax = dis.readInt();
            Sprite.bombs = dis.readInt();
            Sprite.lifeMax = dis.readInt();
            Sprite.shields = dis.readInt();
            Sprite.dropMax = dis.readInt();
            Sprite.lives = dis.readInt();
            Sprite.bombs = dis.readInt();
            Sprite.shields = dis.readInt();
            Sprite.power = dis.readInt();
            Sprite.speedLevel = dis.readInt();
            gameWonFlag = dis.readBoolean();
            saveByte = dis.readByte();
            short flagCount = dis.readShort();
            for (int i = 0; i < flagCount; i++) {
                flags[i] = dis.readShort();
            }

            gameRecord.closeRecordStore();
            dis.close();
            fileBuffer = null;
            System.gc();
            return;
        } catch (Exception ex) {
            logError(ex, "!");
            return;
        }
    }

    /**
     * hasSaveData becomes true only when record 1 reads back; a missing store leaves it as it was.
     */
    private void checkSave() {
        RecordStore gameRecord = null;
        try {
            (gameRecord = RecordStore.openRecordStore("DLZ" + 0, false)).getRecord(1);
            gameRecord.closeRecordStore();
            System.gc();
            hasSaveData = true;
        } catch (Exception ex) {
            // 没有存档
        }
        if (gameRecord != null) {
            try {
                gameRecord.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void clearLevel() {
        tileCounts = null;
        levelWidths = null;
        levelHeights = null;
        tileFlagsA = null;
        tileFlagsB = null;
        levelTiles = null;
    }

    /**
     * Level file: layer count byte, then per layer a flag byte, two dimension shorts, tile width
     * and height bytes and the cells, two bytes each except in the last layer, which has one
     * signed byte each.
     */
    private static void loadLevel(short level) {
        try {
            currentLevel = level;
            DataInputStream dis;
            levelCount = (dis = openPackedResource(pathS, level)).readUnsignedByte();
            levelTileFlags = new byte[levelCount];
            levelWidths = new short[levelCount];
            levelHeights = new short[levelCount];
            tileFlagsA = new byte[levelCount];
            tileFlagsB = new byte[levelCount];
            cropTileX = new short[levelCount];
            cropTileY = new short[levelCount];
            levelTiles = new short[levelCount][][];
            for (int i = 0; i < levelCount; ++i) {
                levelTileFlags[i] = dis.readByte();
                levelHeights[i] = dis.readShort();
                levelWidths[i] = dis.readShort();
                tileFlagsA[i] = dis.readByte();
                tileFlagsB[i] = dis.readByte();
                levelTiles[i] = new short[levelWidths[i]][levelHeights[i]];
                // 最后一层每格一个字节，其余每格两个字节
                if (i + 1 == levelCount) {
                    for (int j = 0; j < levelWidths[i]; ++j) {
                        for (int k = 0; k < levelHeights[i]; ++k) {
                            levelTiles[i][j][k] = (short) dis.readByte();
                        }
                    }
                } else {
                    for (int j = 0; j < levelWidths[i]; ++j) {
                        for (int k = 0; k < levelHeights[i]; ++k) {
                            levelTiles[i][j][k] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
            fileBuffer = null;
            System.gc();
        } catch (Exception ex) {
            logError(ex, "");
        }
        tileSetHalfW = (byte) (tileFlagsA[0] / 2);
        tileSetHalfH = (byte) (tileFlagsB[0] / 2);
    }

    /**
     * Computes the world and buffer sizes from layers 0 and 1, so a level needs at least two
     * layers, then creates the black wrap-around buffer and loads the tile images.
     */
    private static void initLevelBuffer() {
        levelCols = levelWidths[0];
        levelRows = levelHeights[0];
        tileWidth = tileFlagsA[0];
        tileHeight = tileFlagsB[0];
        bufferTileWidth = levelRows * tileWidth;
        bufferTileHeight = levelCols * tileHeight;
        layer2Cols = levelWidths[1];
        layer2Rows = levelHeights[1];
        layer2TileW = tileFlagsA[1];
        layer2TileH = tileFlagsB[1];
        layer2Count = layer2Cols * layer2TileW;
        GameCanvas.bufferWidth = 240 + 240 % GameCanvas.tileWidth;
        GameCanvas.bufferWidth = bufferWidth / GameCanvas.tileWidth * GameCanvas.tileWidth + GameCanvas.tileWidth;
        GameCanvas.bufferHeight = 208 + 208 % GameCanvas.tileHeight;
        GameCanvas.bufferHeight = bufferHeight / GameCanvas.tileHeight * GameCanvas.tileHeight + GameCanvas.tileHeight;
        GameCanvas.bufferRowCount = GameCanvas.bufferHeight / GameCanvas.tileHeight;
        GameCanvas.bufferColCount = GameCanvas.bufferWidth / GameCanvas.tileWidth;
        if (GameCanvas.bufferedRender) {
            GameCanvas.levelBuffer = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            GameCanvas.levelBufferGraphics = GameCanvas.levelBuffer.getGraphics();
            GameCanvas.levelBufferGraphics.setColor(0);
            GameCanvas.levelBufferGraphics.fillRect(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
        }
        loadTileImages();
        GameCanvas.redrawAll = true;
    }

    /**
     * Runs only while tileImages is null, as after releaseLevel. Consecutive entries naming the
     * same image share it; tileCounts[i] is the image width divided by tileFlagsA[i].
     */
    private static void loadTileImages() {
        if (GameCanvas.tileImages == null) {
            GameCanvas.tileImages = new Image[GameCanvas.tileRegionData[GameCanvas.currentLevel].length];
            GameCanvas.tileCounts = new byte[GameCanvas.tileImages.length];
            for (int i = 0; i < GameCanvas.tileImages.length; ++i) {
                try {
                    short n = GameCanvas.tileRegionData[GameCanvas.currentLevel][i];
                    if (i > 0 && GameCanvas.tileRegionData[GameCanvas.currentLevel][i - 1] == n) {
                        GameCanvas.tileImages[i] = GameCanvas.tileImages[i - 1];
                        GameCanvas.cropTileX[i] = (short) GameCanvas.tileImages[i - 1].getWidth();
                        GameCanvas.cropTileY[i] = (short) GameCanvas.tileImages[i - 1].getHeight();
                    } else {
                        GameCanvas.tileImages[i] = Image.createImage("/" + GameCanvas.tileImageNames[n]);
                        GameCanvas.cropTileX[i] = (short) GameCanvas.tileImages[i].getWidth();
                        GameCanvas.cropTileY[i] = (short) GameCanvas.tileImages[i].getHeight();
                    }
                } catch (IOException ex) {
                    logError(ex, "/" + GameCanvas.tileImageNames[GameCanvas.tileRegionData[GameCanvas.currentLevel][i]]);
                }
                GameCanvas.tileCounts[i] = (byte) (GameCanvas.tileImages[i].getWidth() / GameCanvas.tileFlagsA[i]);
            }
        }
    }

    private static void releaseLevel() {
        GameCanvas.levelTiles = null;
        GameCanvas.tileImages = null;
        GameCanvas.levelWidths = null;
        GameCanvas.levelHeights = null;
        GameCanvas.tileFlagsA = null;
        GameCanvas.tileFlagsB = null;
        GameCanvas.levelBuffer = null;
        GameCanvas.levelBufferGraphics = null;
        System.gc();
    }

    // 地图绘制：缓冲模式下只补画新露出的行列，再按环绕方式贴到屏幕
    private void drawMap(Graphics g) {
        // The visible tile range is clamped to layer 0's dimensions.
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int viewX = getCameraX();
        int viewY = getCameraY();
        int viewW = getViewWidth();
        int viewH = getViewHeight();

        int startCol = viewX / GameCanvas.tileWidth;
        int endCol = (viewX + viewW) / GameCanvas.tileWidth;
        int startRow = viewY / GameCanvas.tileHeight;
        int endRow = (viewY + viewH) / GameCanvas.tileHeight;

        if (startRow < 0) startRow = 0;
        if (endRow >= GameCanvas.levelCols) endRow = GameCanvas.levelCols - 1;
        if (startCol < 0) startCol = 0;
        if (endCol >= GameCanvas.levelRows) endCol = GameCanvas.levelRows - 1;
        // After a full redraw, only columns or rows that newly came into view are drawn: moving
        // right draws from drawEndCol + 1, moving left up to drawStartCol - 1, and likewise for
        // rows.
        if (GameCanvas.bufferedRender) {
            if (GameCanvas.redrawAll) {
                GameCanvas.drawStartCol = startCol;
                GameCanvas.drawEndCol = endCol;
                GameCanvas.drawStartRow = startRow;
                GameCanvas.drawEndRow = endRow;
                drawTiles(GameCanvas.levelBufferGraphics, GameCanvas.drawStartCol, GameCanvas.drawStartRow, GameCanvas.drawEndCol, GameCanvas.drawEndRow, true, 0, 0);
                GameCanvas.redrawAll = false;
            } else {
                if (startCol != GameCanvas.drawStartCol || endCol != GameCanvas.drawEndCol) {
                    if (endCol > GameCanvas.drawEndCol) {
                        drawTiles(GameCanvas.levelBufferGraphics, GameCanvas.drawEndCol + 1, startRow, endCol, endRow, true, 0, 0);
                    } else {
                        drawTiles(GameCanvas.levelBufferGraphics, startCol, startRow, GameCanvas.drawStartCol - 1, endRow, true, 0, 0);
                    }
                    GameCanvas.drawStartCol = startCol;
                    GameCanvas.drawEndCol = endCol;
                }
                if (startRow != GameCanvas.drawStartRow || endRow != GameCanvas.drawEndRow) {
                    if (endRow > GameCanvas.drawEndRow) {
                        drawTiles(GameCanvas.levelBufferGraphics, startCol, GameCanvas.drawEndRow + 1, endCol, endRow, true, 0, 0);
                    } else {
                        drawTiles(GameCanvas.levelBufferGraphics, startCol, startRow, endCol, GameCanvas.drawStartRow - 1, true, 0, 0);
                    }
                    GameCanvas.drawStartRow = startRow;
                    GameCanvas.drawEndRow = endRow;
                }
            }

            // The view's edges are taken modulo the buffer size; when the end falls before the
            // start the view wraps and is drawn in two or four pieces. With a 256-wide buffer and
            // camera x 300 the view spans 44 to 28: a 212-wide piece from 44, and a 28-wide piece
            // from 0 placed at x 212.
            int offSetEndX = viewX % GameCanvas.bufferWidth;
            int offSetEndY = viewY % GameCanvas.bufferHeight;
            int offSetStartX = (viewX + viewW) % GameCanvas.bufferWidth;
            int offSetStartY = (viewY + viewH) % GameCanvas.bufferHeight;
            if (offSetStartX > offSetEndX) {
                if (offSetStartY > offSetEndY) {
                    drawRegion(g, GameCanvas.levelBuffer, offSetEndX, offSetEndY, viewW, viewH, 0, GameCanvas.shakeX, 0 + GameCanvas.shakeY, 0);
                } else {
                    drawRegion(g, GameCanvas.levelBuffer, offSetEndX, offSetEndY, viewW, viewH - offSetStartY, 0, GameCanvas.shakeX, 0 + GameCanvas.shakeY, 0);
                    drawRegion(g, GameCanvas.levelBuffer, offSetEndX, 0, viewW, offSetStartY, 0, GameCanvas.shakeX, 0 + viewH - offSetStartY + GameCanvas.shakeY, 0);
                }
            } else if (offSetStartY > offSetEndY) {
                drawRegion(g, GameCanvas.levelBuffer, offSetEndX, offSetEndY, viewW - offSetStartX, viewH, 0, GameCanvas.shakeX, 0 + GameCanvas.shakeY, 0);
                drawRegion(g, GameCanvas.levelBuffer, 0, offSetEndY, offSetStartX, viewH, 0, GameCanvas.shakeX + viewW - offSetStartX, 0 + GameCanvas.shakeY, 0);
            } else {
                drawRegion(g, GameCanvas.levelBuffer, offSetEndX, offSetEndY, viewW - offSetStartX, viewH - offSetStartY, 0, GameCanvas.shakeX, 0 + GameCanvas.shakeY, 0);
                drawRegion(g, GameCanvas.levelBuffer, offSetEndX, 0, viewW - offSetStartX, offSetStartY, 0, GameCanvas.shakeX, 0 + viewH - offSetStartY + GameCanvas.shakeY, 0);
                drawRegion(g, GameCanvas.levelBuffer, 0, offSetEndY, offSetStartX, viewH - offSetStartY, 0, GameCanvas.shakeX + viewW - offSetStartX, 0 + GameCanvas.shakeY, 0);
                drawRegion(g, GameCanvas.levelBuffer, 0, 0, offSetStartX, offSetStartY, 0, GameCanvas.shakeX + viewW - offSetStartX, 0 + viewH - offSetStartY + GameCanvas.shakeY, 0);
            }
        } else {
            // Without the buffer, both layers are drawn straight to the screen.
            drawTiles(g, startCol, startRow, endCol, endRow, false, viewX, viewY);
        }
        // The clip size saved at the start is restored.
        g.setClip(0, 0, clipWidth, clipHeight);
    }

    // 图块值：低 12 位为图块号加一，高 4 位为翻转方式
    private static void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow, boolean buffered, int viewX, int viewY) {
        // Buffered drawing puts only layer 0 into the buffer at wrapped positions; direct drawing
        // puts layers 0 and 1 at world position minus camera. Tile value 0x2005 gives tile 4 with
        // transform 2; a tile number of 0 (index -1) is filled black in layer 0 and skipped in
        // layer 1.
        graphics.setColor(0);
        if (buffered) {
            for (int i = startRow; i <= endRow; ++i) {
                for (int j = startCol; j <= endCol; ++j) {
                    short tile = levelTiles[0][i][j];
                    int tileIndex = (tile & 0xFFF) - 1;
                    int transform = (tile & 0xF000) >> 12;
                    int bufferX = j % GameCanvas.bufferColCount * GameCanvas.tileWidth;
                    int bufferY = i % GameCanvas.bufferRowCount * GameCanvas.tileHeight;
                    int srcX = tileIndex % GameCanvas.tileCounts[0] * GameCanvas.tileWidth;
                    int srcY = tileIndex / GameCanvas.tileCounts[0] * GameCanvas.tileHeight;
                    if (tileIndex >= 0) {
                        drawRegion(levelBufferGraphics, tileImages[0], srcX, srcY, tileWidth, tileHeight, transform, bufferX, bufferY, 0);
                    } else {
                        GameCanvas.levelBufferGraphics.setColor(0);
                        GameCanvas.levelBufferGraphics.fillRect(bufferX, bufferY, tileWidth, tileHeight);
                    }
                }
            }
        } else {
            for (int i = startRow; i <= endRow; ++i) {
                for (int j = startCol; j <= endCol; ++j) {
                    short tile = levelTiles[0][i][j];
                    int tileIndex = (tile & 0xFFF) - 1;
                    int transform = (tile & 0xF000) >> 12;
                    int screenX = j * GameCanvas.tileWidth - viewX;
                    int screenY = i * GameCanvas.tileHeight - viewY;
                    int srcX = tileIndex % GameCanvas.tileCounts[0] * GameCanvas.tileWidth;
                    int srcY = tileIndex / GameCanvas.tileCounts[0] * GameCanvas.tileHeight;
                    if (tileIndex >= 0) {
                        drawRegion(graphics, tileImages[0], srcX, srcY, tileWidth, tileHeight, transform, screenX, screenY, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(screenX, screenY, tileWidth, tileHeight);
                    }
                    short tile1 = levelTiles[1][i][j];
                    int tileIndex1 = (tile1 & 0xFFF) - 1;
                    int transform1 = (tile1 & 0xF000) >> 12;
                    int screenX2 = j * GameCanvas.tileWidth - viewX;
                    int screenY2 = i * GameCanvas.tileHeight - viewY;
                    int srcX1 = tileIndex1 % GameCanvas.tileCounts[1] * GameCanvas.tileWidth;
                    int srcY1 = tileIndex1 / GameCanvas.tileCounts[1] * GameCanvas.tileHeight;
                    if (tileIndex1 >= 0) {
                        drawRegion(graphics, tileImages[1], srcX1, srcY1, tileWidth, tileHeight, transform1, screenX2, screenY2, 0);
                    }
                }
            }
        }
    }
}
