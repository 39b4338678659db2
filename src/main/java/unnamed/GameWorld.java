/*
 * Gathers the runtime state of a MIDP game screen into static fields on one GameCanvas subclass
 * that is also a Runnable. It covers input, map view, path search, units, text, menus, battle, AI,
 * effects and resource loading. Related values are kept as parallel arrays: the same index in
 * unitX, unitY, unitOwner and unitHealth, for example, describes one entry, so those arrays must
 * be allocated to matching lengths and changed together. Fixed tables of text ids, colours and
 * layouts are filled in when the class is initialised. Every other field starts at the Java
 * default (zero, false or null) and has to be assigned before it is read. Because every field is
 * static, any GameWorld object and any other class share one copy of each value, and creating
 * another instance resets nothing.
 */
package unnamed;

import dk.PMMIDlet;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Declared final, so no subclass can override its behaviour. As a GameCanvas it draws through the
 * off-screen buffer that MIDP gives that class. As a Runnable it can be handed to a Thread.
 */
public final class GameWorld extends GameCanvas implements Runnable {

    /**
     * Starts null and holds at most one GameWorld reference for the whole class; being static, it
     * outlives any single screen object.
     */
    private static GameWorld instance;
    /**
     * Public and static, so any class can read or replace the MIDlet reference; it is null until
     * something assigns it.
     */
    public static PMMIDlet midlet = null;

    private static int blinkCounter = 0;
    private static int frameCount = 0;
    /**
     * Public, unlike the private frameCount beside it, so code outside this class can read or
     * reset this counter directly.
     */
    public static int frameCounter = 0;
    private static int keysReleased = 0;
    private static int hitCount = 0;
    private static int keysPressedPrev = 0;
    private static int keysHeldNow = 0;
    private static int hintIndex = 0;

    /**
     * Eleven rows of different lengths (three, one, one, two, two, two, two, then four rows of
     * one). Code walking this table has to use each row's own length rather than a fixed width.
     * The field is not final, so whole rows can be swapped at run time.
     */
    private static short[][] messageBuffer = {{53, -20, -22}, {48}, {-21}, {52, -2}, {54, -5}, {50, -1}, {56, -6},
            {49}, {51}, {55}, {57}};
    /**
     * Holds each value from 0 to 7 exactly once, so reading through it visits all eight directions
     * without repeats. final fixes only the array reference; its elements can still be written,
     * which would break that one-to-one mapping.
     */
    private static final int[] directionOrder = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics graphicsContext;
    public static Graphics graphics;
    private static boolean paused2 = false;
    /**
     * Both rows are zero-length, so a loop over either runs no times, and reading element 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[][] emptyTables = {new int[0], new int[0]};
    private static boolean initialized;
    private static int numOfRAORs = 0;
    private static int viewX;
    private static int viewY;
    private static boolean viewMoving;
    private static int targetX;
    private static int targetY;
    private static short cursorColumn;
    private static short cursorRow;
    private static boolean cursorVisible;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int screenWidth;
    private static int screenHeight;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileCols;
    private static int tileRows;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewOffset;
    private static boolean redrawMap;
    private static short paintCount;
    private static int animFrame;
    private static int animTimer;
    private static int animDelay;
    private static short selectedUnit;
    private static short[] selectionPair = new short[2];
    private static boolean selectionActive;
    private static boolean menuOpen = false;
    private static int menuIndex;
    private static boolean menuChanged;
    private static short menuTop;
    private static short menuCount;
    private static byte menuType;
    private static byte menuState;
    /**
     * Starts at -1, which can never equal an array index, so a comparison against any real menu
     * number fails until this is set.
     */
    private static byte previousMenu = -1;
    private static Image2[] iconImages;
    private static int iconCount;
    private static long lastFrameTime;
    private static Image2[] tileImages;
    private static int tileImageCount;
    private static byte tileSet;
    private static boolean loadingDone = false;
    private static boolean loadingStarted = false;
    private static boolean loadingFailed = false;
    private static int loadProgress;
    /**
     * Paired with directionDy by index, this gives the four unit steps (1,0), (0,1), (-1,0) and
     * (0,-1). Indices i and (i + 2) & 3 always point in opposite directions; for example, 1 gives
     * (0,1) and 3 gives (0,-1).
     */
    private static byte[] directionDx = {1, 0, -1, 0};
    private static byte[] directionDy = {0, 1, 0, -1};
    private static int pathLength;
    /**
     * pathX, pathY, pathCost, pathParent and pathQueue stay null until they are allocated, so
     * touching any of them earlier throws NullPointerException. Because they are read by a shared
     * index, they need equal lengths.
     */
    private static short[] pathX;
    private static short[] pathY;
    private static short[] pathCost;
    private static short[] pathParent;
    private static short[] pathQueue;
    private static short pathStart;
    /**
     * pathHead and pathTail both start at zero, so they compare equal before anything has been
     * stored through them.
     */
    private static int pathHead;
    private static int pathTail;
    private static short pathTargetX;
    private static short pathTargetY;
    private static int pathSteps;
    /**
     * Public and null until assigned, so other classes can reach the same map bytes this class
     * uses.
     */
    public static byte[] mapData;
    private static short[] mapObjects;
    private static byte objectCount;
    private static byte[] objectTypes;
    private static byte activePlayer;
    private static byte playerCount;
    public static byte currentTurn;
    public static byte currentLevel;
    /**
     * Lines up index by index with rightTextIds; both have 26 entries. At indices 5 to 14 both
     * hold -1. At 15 to 17 this table holds 0 while the right one holds 119 to 121. At 23 to 25
     * this one holds 0 and the right one -1. Adding an entry to one table without the other shifts
     * every later pair.
     */
    private static short[] leftTextIds = {66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75,
            76, 77, 78, 0, 0, 0};
    /**
     * Each of its 26 entries pairs with the same index in leftTextIds. Indices 0 to 4 run 79 to 83
     * against 66 to 70 on the left, a constant gap of 13. Indices 18 to 22 run 87 to 91 against 74
     * to 78, also a gap of 13.
     */
    private static short[] rightTextIds = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121,
            87, 88, 89, 90, 91, -1, -1, -1};
    private static boolean aiming = true;
    private static boolean soundOn = true;
    public static byte gameMode;
    private static boolean ready = false;
    private static short[] unitStats = new short[8];
    private static byte[] upgradeLevels = new byte[10];
    private static byte[] resourceCounts = new byte[6];
    private static short[] buildingCosts = new short[22];
    private static short[] scoreValues = new short[3];
    private static byte[] levelStates;
    private static boolean[] levelUnlocked;
    private static int levelIndex;
    /**
     * Base value 34, kept in a non-final field, so it can be moved at run time without touching
     * the tables that store ids directly.
     */
    private static short textBase = 34;
    /**
     * A one-element array rather than a plain boolean. Any code holding this array reference can
     * change element 0, and every other holder then sees the new value.
     */
    private static boolean[] vibrationFlag = new boolean[1];
    private static int optionIndex = 0;
    /**
     * optionIds, optionTexts, optionValues, optionMax, optionMin and optionLabels are six parallel
     * four-entry tables, so option n is described by element n of each. optionTexts holds an int
     * array per option, each currently one entry long. Entry 0 has the widest bounds, from -1000
     * to 9, and entries 2 and 3 have both bounds at 0.
     */
    private static byte[] optionIds = {1, 2, 3, 4};
    private static int[][] optionTexts = {{5}, {7}, {8}, {9}};
    private static int[] optionValues = {-1, 2, -1, -1};
    private static int[] optionMax = {9, 0, 0, 0};
    private static int[] optionMin = {-1000, -1, 0, 0};
    /**
     * Only the first two options carry a label id (123 and 127); the last two hold -1.
     */
    private static short[] optionLabels = {123, 127, -1, -1};
    /**
     * Starts at 1000, a non-final value that can be changed at run time.
     */
    private static int difficulty = 1000;
    private static short[] unitX;
    private static short[] unitY;
    private static byte[] unitOwner;
    private static short[] unitHealth;
    private static short[] unitType;
    private static short[][] unitParams;
    private static int[] unitFlags;
    private static int[] unitTimers;
    private static short[][][] frameData;
    private static byte[][] frameCounts;
    private static boolean[][][] frameFlipped;
    private static byte[][][] frameLayers;
    private static short[][][][] frameParts;
    private static short[][][] animSequences;
    private static byte[][] animLengths;
    private static short[][][][] extraFrameParts;
    private static short[][][] extraAnimSequences;
    private static boolean[][][] extraFrameFlipped;
    private static byte[][][] extraFrameLayers;
    private static int spriteCount;
    private static byte[][] spriteModules;
    private static byte[] spriteFlags;
    private static int[] spriteOffsets;
    private static int loadedSprite = -1;
    private static int requestedSprite = -1;
    private static int spriteState;
    private static boolean spriteDirty;
    private static boolean spriteLocked;
    private static Appearance mainAppearance;
    private static Appearance altAppearance;
    /**
     * layerIndices, layerMasks and layerOrder pair up by position. The masks equal 1 << 30 and 1
     * << 29, single separate bits, so OR-ing them together never lets one hide the other.
     */
    private static int[] layerIndices = {0, 2};
    private static int[] layerMasks = {1073741824, 536870912};
    private static int[] layerOrder = {0, 1};
    private static byte popupType = 0;
    private static byte popupState = 0;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int[] popupLines;
    private static short[] buttonX = new short[2];
    private static short[] buttonY = new short[2];
    private static short[] buttonText = new short[2];
    /**
     * Three rows of six shorts. Within every row the third value is the first plus the second; for
     * example, 8 + 111 = 119 and 168 + 111 = 279. The first value steps by 160 from row to row.
     * Keep the third value in step when editing the first or second.
     */
    private static short[][] buttonRects = {{8, 111, 119, 49, -1, 0}, {168, 111, 279, 49, -1, 0},
            {328, 111, 439, 49, -1, 0}};
    /**
     * Fixed at 40 at start-up, but not final, so it can be changed at run time.
     */
    private static int lineHeight = 40;
    public static int textColor;
    private static long startTime;
    private static int[] sourcePalette;
    private static int[] targetPalette;
    private static int[] fadePalette = null;
    private static int fadeStep;
    private static int fadeSteps;
    private static int fadeColor;
    public static short cameraX;
    public static short cameraY;
    /**
     * Two entries, 8 and 12; any index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] fontSizes = {8, 12};
    /**
     * All four values are below 2^24, so each fits the 0xRRGGBB form that Graphics.setColor(int)
     * takes without touching the top byte.
     */
    private static final int[] highlightColors = {16386839, 127128, 54015, 10121262};
    /**
     * Sixteen public byte slots, zero-filled at start-up, that any class can read or write.
     */
    public static byte[] keyStates = new byte[16];
    private static int[] softKeyX = new int[2];
    private static int[] softKeyY = new int[2];
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    /**
     * messageQueue and messageTextIds both have 32 slots, so one index can address both; that
     * breaks if either array is resized alone.
     */
    private static int[] messageQueue = new int[32];
    /**
     * Three ids in the order 571, 576, 574, not ascending, so code stepping through this table
     * reads them in that order.
     */
    private static int[] loadingTextIds = {571, 576, 574};
    private static boolean firstRun = true;
    private static short[] messageTextIds = new short[32];
    /**
     * Starts at -2 rather than -1, so it differs from both zero and -1 until a real value is
     * stored.
     */
    private static int lastKey = -2;
    /**
     * Copies Constants.defaultValue once, when this class is initialised. Because it is an int,
     * later changes to the source field are not reflected here.
     */
    private static int lineSpacing = Constants.defaultValue;
    /**
     * effectX, effectY, effectType, effectStart and effectDuration are five parallel arrays of
     * eight slots each, so at most eight entries fit at once. Start times are longs, which suits
     * millisecond clock values.
     */
    private static int[] effectX = new int[8];
    private static int[] effectY = new int[8];
    private static int[] effectType = new int[8];
    private static long[] effectStart = new long[8];
    private static int[] effectDuration = new int[8];
    /**
     * effectCount and effectHead both start at zero; any index built from them has to stay below 8
     * to fit the effect arrays.
     */
    private static int effectCount = 0;
    private static int effectHead = 0;
    /**
     * Four ints, zero-filled at start-up; clipX, clipY, clipWidth and clipHeight below are
     * separate fields and are not linked to this array.
     */
    private static int[] clipRect = new int[4];
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static long pauseTime;
    private static int pauseCount;
    private static boolean pauseRequested;
    private static long resumeTime;
    /**
     * Three rows of two colours. In row 2 both values are equal, so blending between them gives
     * one solid colour.
     */
    private static int[][] gradientColors = {{3153945, 9974294}, {3153945, 6955792}, {11370548, 11370548}};
    /**
     * All three border entries hold the same value, while fillColors below repeats only at indices
     * 0 and 2.
     */
    private static int[] borderColors = {11370548, 11370548, 11370548};
    private static int[] fillColors = {12352786, 7948833, 12352786};
    /**
     * Six rows of four bytes. Rows 4 and 5 are identical ({2, 0, 1, 0}), so choosing either gives
     * the same layout.
     */
    private static byte[][] menuLayouts = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 0, 0, 0}, {2, 0, 1, 0},
            {2, 0, 1, 0}};
    /**
     * Ten slots that all start null; each must be filled before it is drawn.
     */
    private static Image2[] menuImages = new Image2[10];
    /**
     * tutorialSteps, tutorialTextIds, tutorialLengths and tutorialSeen each have three entries and
     * pair by index, e.g. step 2 with text 494 and length 11. tutorialSteps is final in reference
     * only.
     */
    private static final byte[] tutorialSteps = {2, 3, 4};
    private static short[] tutorialTextIds = {494, 495, 496};
    private static short[] tutorialLengths = {11, 11, 9};
    private static boolean tutorialActive;
    private static boolean[] tutorialSeen = new boolean[3];
    private static byte tutorialStep;
    private static int tutorialTimer;
    private static int creditsOffset = 0;
    private static int creditsTimer = 0;
    /**
     * Ten consecutive ids, 497 to 506, so id = 497 + index holds for every entry.
     */
    private static short[] creditsTextIds = {497, 498, 499, 500, 501, 502, 503, 504, 505, 506};
    private static int battleAttacker;
    private static int battleDefender;
    private static int attackerX;
    private static int attackerY;
    private static int defenderX;
    private static int defenderY;
    private static int attackPower;
    private static int defensePower;
    private static int damageDealt;
    private static int damageTaken;
    private static int battleTimer;
    private static int battlePhase;
    private static int attackerHealth;
    private static int defenderHealth;
    private static int attackerFrame;
    private static int defenderFrame;
    private static int projectileX;
    private static int projectileY;
    private static int projectileSpeed;
    private static int impactTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int battleResult;
    private static short battleTextId;
    private static short battleIconId;
    private static short battleSoundId;
    private static int flashTimer;
    private static int flashColor;
    private static int flashCount;
    private static int flashDelay;
    private static boolean flashActive;
    private static int flashPhase;
    /**
     * Five consecutive ids, 114 to 118; an index n gives 114 + n.
     */
    private static short[] rankTextIds = {114, 115, 116, 117, 118};
    private static boolean saveRequested = false;
    private static int saveSlot = -1;
    private static boolean loadRequested = false;
    private static boolean deleteRequested = false;
    /**
     * Every tile coordinate from here through lastClickY starts at -1, outside any array index. A
     * test for a non-negative value therefore tells a set coordinate from an unset one.
     */
    private static int selectedTileX = -1;
    private static int selectedTileY = -1;
    private static int hoverTileX = -1;
    private static int hoverTileY = -1;
    private static int moveFromX = -1;
    private static int moveFromY = -1;
    private static int moveToX = -1;
    private static int moveToY = -1;
    private static int attackFromX = -1;
    private static int attackFromY = -1;
    private static int attackToX = -1;
    private static int attackToY = -1;
    private static int lastClickX = -1;
    private static int lastClickY = -1;
    private static byte moveDirection;
    private static byte moveStep;
    private static short moveUnit;
    private static byte moveState;
    private static short moveTarget;
    private static byte attackState;
    private static int moveTimer;
    private static int attackTimer;
    private static byte turnPhase;
    private static int turnTimer;
    private static byte aiState;
    private static int aiTimer;
    /**
     * Five rows of different lengths (four, then four rows of three) whose ids run on without gaps
     * from 320 to 335 across the rows. Code must use each row's own length.
     */
    private static int[][] unitNameTextIds = {{320, 321, 322, 323}, {324, 325, 326}, {327, 328, 329}, {330, 331, 332},
            {333, 334, 335}};
    /**
     * Pairs with sectionCounts by index. The starts are 0, 9 and 13, and the counts 6, 0 and 1.
     * Section 0 covers indices 0 to 5, section 1 is empty, and section 2 is just index 13.
     */
    private static int[] sectionStarts = {0, 9, 13};
    private static int[] sectionCounts = {6, 0, 1};
    /**
     * bonusTypes, bonusValues, bonusX and bonusY are four parallel arrays of four slots each,
     * zero-filled at start-up.
     */
    private static byte[] bonusTypes = new byte[4];
    private static short[] bonusValues = new short[4];
    private static short[] bonusX = new short[4];
    private static short[] bonusY = new short[4];
    private static int bonusCount;
    private static int bonusIndex;
    private static int bonusTimer;
    private static int bonusOffset;
    public static byte gameState;
    private static boolean stateChanged;
    private static int stateTimer;
    private static int nextState;
    /**
     * Starts at -1, a value that never equals a valid index, unlike nextState, which defaults to
     * 0.
     */
    private static int previousState = -1;
    /**
     * Three win ids, 42 to 44, and, on the next line, three lose ids, 50 to 52, each consecutive,
     * so an index 0 to 2 selects from either table.
     */
    private static short[] winTextIds = {42, 43, 44};
    private static short[] loseTextIds = {50, 51, 52};
    /**
     * -1 until a result is chosen; resultTimer and resultPage start at zero.
     */
    private static int resultIndex = -1;
    private static int resultTimer = 0;
    private static int resultScore;
    private static long resultTime;
    private static boolean resultShown = false;
    private static int resultPage = 0;
    private static short[] shopItems;
    private static short[] shopPrices;
    private static byte[] shopStock;
    private static int[] shopFlags;
    private static short[] shopIcons;
    private static short[] shopTexts;
    private static int shopIndex = 0;
    /**
     * shopSelection and shopHover start at -1, which no array index can equal, while shopIndex
     * starts at 0.
     */
    private static short shopSelection = -1;
    private static short shopHover = -1;
    private static Image2 shopImage = null;
    private static Image2 shopIconImage = null;
    private static int shopTitleId = 207;
    private static int shopScroll;
    private static int shopOffset = 0;
    private static int shopX;
    private static int shopY;
    private static int shopWidth;
    private static int shopHeight;
    private static byte[] inventoryCounts;
    private static short[] inventoryItems;
    private static Image2 inventoryImage;
    private static short inventoryTitleId = 236;
    private static byte inventoryPage = 0;
    private static Image2 backgroundImage;
    private static Image2 logoImage;
    private static Image2 frameImage;
    private static Image2 arrowImage;
    private static Image2 cursorImage;
    private static short cursorFrame;
    private static Image2[] fontImages;
    private static int fontWidth;
    private static int fontHeight;
    private static int fontSpacing;
    private static int fontBaseline;
    private static short[] fontWidths;
    private static byte[] fontMap;
    /**
     * Starts at 4; being non-final, it can be changed at run time.
     */
    private static int fontColumns = 4;
    private static boolean fontLoaded = false;
    private static int fontIndex = 0;
    /**
     * actionTextIds, actionOrder and actionIconIds each have seven entries. actionOrder holds each
     * value from 0 to 6 exactly once, so reading through it reaches every action once. Text id 212
     * is shared by indices 0, 2, 3 and 6.
     */
    private static short[] actionTextIds = {212, 213, 212, 212, 215, 214, 212};
    private static byte[] actionOrder = {1, 5, 4, 6, 2, 0, 3};
    private static int actionCount;
    private static int actionIndex = 0;
    private static boolean actionMenuOpen = false;
    private static short[] actionIconIds = {312, 313, 311, 216, 217, 314, 310};
    /**
     * Both yes/no tables start with 246; the second and third ids differ by one between this table
     * and the alternative (242 and 243, 244 and 245).
     */
    private static short[] yesNoTextIds = {246, 242, 244};
    private static short[] yesNoAltTextIds = {246, 243, 245};
    /**
     * Pairs with hintDetailIds by index, and every detail id is the hint id plus one (247 and 248
     * up to 253 and 254).
     */
    private static short[] hintTextIds = {247, 249, 251, 253};
    private static short[] hintDetailIds = {248, 250, 252, 254};
    /**
     * Five entries; the first four are -2 and only the last holds a real id, 316.
     */
    private static short[] helpPages = {-2, -2, -2, -2, 316};
    private static short[] aboutTextIds = {96};
    private static short[] confirmTexts = new short[2];
    private static boolean confirmOpen = false;
    private static int confirmIndex;
    private static int confirmAction = -1;
    private static int confirmResult = -1;
    /**
     * Assigned the same array object as yesNoTextIds rather than a copy, and the next line does
     * the same for the alternative table. Writing an element through either name changes the
     * default table too, until a different array is assigned here.
     */
    private static short[] currentYesNoTextIds = yesNoTextIds;
    private static short[] currentYesNoAltTextIds = yesNoAltTextIds;
    private static Image2 dialogImage;
    /**
     * Every dialog array from here to dialogTexts has exactly one slot, so index 0 is the only
     * valid one. dialogIndex starts at -1.
     */
    private static Image2[] dialogImages = new Image2[1];
    private static byte[] dialogTypes = new byte[1];
    private static byte[] dialogStates = new byte[1];
    private static byte[] dialogOwners = new byte[1];
    private static Appearance[] dialogAppearances = new Appearance[1];
    private static byte[][] dialogData = new byte[1][];
    private static short[][] dialogTexts = new short[1][];
    private static int dialogIndex = -1;
    /**
     * Four ids, and every entry of arrowAltTextIds equals the entry at the same index here plus 4
     * (222 and 226, 224 and 228).
     */
    private static short[] arrowTextIds = {222, 224, 225, 223};
    private static short[] arrowAltTextIds = {226, 228, 229, 227};
    private static int[][] scoreTable;
    private static short[] scoreTexts;
    private static int scoreTotal;
    private static boolean scoreShown;
    private static boolean scoreSaved;
    private static byte[] saveData;
    private static boolean saveExists;
    private static boolean saveLoaded;
    private static boolean saveDirty;
    private static int[] saveOffsets;
    private static short[][][] campaignData;
    private static short[] campaignLevels;
    private static int[] campaignScores;
    private static int campaignIndex;
    private static int[][] campaignStars;
    private static int[][] campaignTimes;
    private static int campaignCount;
    private static int campaignPage;
    private static int campaignX;
    private static int campaignY;
    private static int campaignWidth;
    private static int campaignHeight;
    private static int campaignScroll;
    private static short[][] briefingTexts;
    private static Appearance briefingAppearance;
    private static int briefingLine;
    private static int briefingPage;
    private static int briefingTimer;
    private static int briefingX;
    private static int briefingY;
    private static int briefingWidth;
    private static int briefingHeight;
    private static int briefingScroll;
    private static int portraitX;
    private static int portraitY;
    private static int portraitFrame;
    private static int portraitTimer;
    private static int speakerIndex;
    private static int speakerTimer;
    private static int textCursor;
    private static int textLength;
    private static int textSpeed;
    private static int textTimer;
    private static int textLineCount;
    private static int textLineIndex;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textScroll;
    private static int textDelay;
    private static int[][] textLines;
    private static boolean textFinished;
    private static short textId;
    private static int textColorIndex;
    private static Image2 portraitImage;
    private static Appearance portraitAppearance;
    private static short[] portraitIds;
    private static boolean portraitVisible;
    private static short[] speakerIds;
    private static short[] speakerTexts;
    private static short[] speakerPortraits;
    private static short[] speakerSides;
    private static byte[] dialogueFlags;
    private static byte[] dialogueOrder;
    private static byte[] dialogueEvents;
    private static int dialogueIndex;
    private static Popup popup;
    private static Object[] popupArgs;
    private static boolean popupVisible;
    private static boolean popupClosing;
    public static boolean popupBlocking;
    private static int popupTimer;
    private static int popupResult;
    private static int popupSelection;
    private static int popupOffset;
    private static int[] eventTriggers;
    private static int[] eventParams;
    private static short[] eventTypes;
    private static short[] eventX;
    private static short[] eventY;
    private static short[] eventTargets;
    private static int eventCount;
    private static short[] eventTexts;
    private static int eventIndex;
    private static short[][] eventActions;
    public static int turnNumber;
    private static short[] triggerUnits;
    private static short[] triggerTiles;
    private static byte[][] triggerConditions;
    private static short[][] triggerArgs;
    private static Image2 eventImage;
    private static byte[] eventStates;
    private static byte[] eventOwners;
    private static int[] eventTimes;
    private static int[] eventValues;
    private static boolean[] eventDone;
    private static int eventTimer;
    /**
     * Public player tables, null until assigned, that other classes can read or replace.
     */
    public static byte[] playerTeams;
    public static boolean[] playerIsHuman;
    private static short[] playerGold;
    private static short[] playerIncome;
    private static byte[] playerColors;
    private static short[] playerScores;
    private static boolean[] playerDefeated;
    private static byte[][] playerVisibility;
    private static byte[][] playerExplored;
    private static byte[][][] playerUnitCounts;
    private static byte[][] playerUpgrades;
    private static short[] playerNames;
    private static int[] aiTargetsX;
    private static int[] aiTargetsY;
    private static int[] aiPriorities;
    private static int[] aiOrders;
    private static int[][] aiThreatMap;
    private static int[] aiGroupX;
    private static int[] aiGroupY;
    private static int aiPlayer;
    private static int aiUnitIndex;
    private static int aiStep;
    private static boolean aiThinking;
    private static int aiBestScore;
    private static int aiBestX;
    private static int aiBestY;
    private static int aiBestUnit;
    private static int aiBestAction;
    private static int[] aiScores;
    private static byte[] aiRoles;
    private static short[] aiTargetUnits;
    private static short[] aiTargetTiles;
    /**
     * Public and null until allocated; other classes can index into these appearances directly.
     */
    public static Appearance[] unitAppearances;
    private static short[] unitAppearanceIds;
    private static int[] unitAnimTimes;
    private static int[][] unitAnimFrames;
    private static int[][] unitAnimOffsets;
    private static final short[] terrainDefense;
    private static short[] terrainMoveCost;
    private static Appearance[] terrainAppearances;
    private static byte[] terrainTypes;
    private static short[] terrainTextIds;
    private static short[] terrainIconIds;
    private static Image2[] terrainImages;
    private static short[][][] buildingFrames;
    private static short[] buildingIds;
    private static short[][][] buildingParts;
    private static int[][][] buildingOffsets;
    private static short[][] buildingAnims;
    /**
     * Public and null until allocated; objectX and objectY are read by a shared index, so they
     * need equal lengths.
     */
    public static short[] objectX;
    public static short[] objectY;
    public static int visibleCols;
    public static int visibleRows;
    private static short[] decorX;
    private static short[] decorY;
    public static int[] minimapColors;
    public static int[] minimapShades;
    private static boolean[] minimapVisible;
    public static short[] markerX;
    public static short[] markerY;
    private static short[] markerTypes;
    private static byte[] markerOwners;
    private static short[] markerTimers;
    private static short[] markerFrames;
    private static short[] markerTexts;
    private static Appearance[] markerAppearances;
    private static short[] markerIds;
    public static int markerCount;
    private static short markerIndex;
    private static short markerTarget;
    private static short[] particleX;
    private static short[] particleY;
    public static short[] particleDx;
    public static short[] particleDy;
    public static byte particleCount;
    private static byte particleType;
    private static int[] particleColors;
    private static Appearance[] particleAppearances;
    private static short particleLife;
    /**
     * Public array that is null until assigned. Each slot holds a GameObject reference, and empty
     * slots stay null.
     */
    public static GameObject[] objects;
    private static byte objectIndex;
    public static byte[] objectStates;
    private static int[] objectTimers;
    private static byte objectPhase;
    private static int objectTimer;
    private static short[] objectTexts;
    public static byte windDirection;
    public static byte windStrength;
    public static byte fogLevel;
    public static byte rainLevel;
    private static int weatherX;
    private static int weatherY;
    private static int weatherTimer;
    public static byte seasonIndex;
    public static byte dayIndex;
    public static byte timeOfDay;
    public static byte lightLevel;
    private static short[] lightTable;
    private static Actor activeActor;
    /**
     * Public and null until assigned; actorIds, actorStates, actorTeams and actorFacing are
     * separate arrays and would need matching lengths to pair with it by index.
     */
    public static Actor[] actors;
    private static short[] actorIds;
    public static short[] actorTypes;
    private static byte[] actorStates;
    private static byte[] actorTeams;
    private static byte[] actorFacing;
    private static byte actorCount;
    private static boolean actorsMoving;
    private static boolean actorsVisible;
    private static short[] pathNodesX;
    private static short[] pathNodesY;
    private static byte pathNodeCount;
    private static short[][] reachableTiles;
    private static short[][] attackableTiles;
    private static byte[][] rangeMap;
    private static boolean rangeShown;
    private static short[] rangeX;
    private static short[] rangeY;
    private static short[] rangeCost;
    private static byte rangeType;
    private static short rangeCount;
    private static byte rangeOwner;
    /**
     * Public template table, null until loaded; templatesLoaded starts false.
     */
    public static short[][] unitTemplates;
    private static short[] templateIds;
    private static short[] templateCosts;
    private static int templateCount;
    private static boolean templatesLoaded;
    private static int soundId;
    private static int soundLoops;
    private static int soundPriority;
    private static int soundTimer;
    private static boolean soundPlaying;
    private static int musicId;
    private static boolean musicPlaying;
    private static byte musicVolume;
    private static int musicTimer;
    private static int musicNext;
    private static boolean musicPaused;
    private static short vibrationTime;
    public static int keyCode;
    private static int pressedKey;
    private static int repeatKey;
    private static boolean keyRepeat;
    private static long keyPressTime;
    /**
     * Null until allocated, like keyTimes beside it; keyBufferSize starts at zero.
     */
    private static int[] keyBuffer;
    private static int[] keyTimes;
    private static boolean keyBufferFull;
    private static int keyBufferSize;
    public static int gameActionKey;
    private static int pointerX;
    private static int pointerY;
    public static boolean pointerPressed;
    private static long pointerDownTime;
    private static long pointerUpTime;
    private static boolean pointerDragged;
    /**
     * Null until a stream is opened; resourceOpen starts false and resourceOffset at zero.
     */
    private static DataInputStream resourceStream;
    private static int resourceOffset;
    private static boolean resourceOpen;
    private static int resourceIndex;
    private static int resourceSize;
    private static short[] resourceIds;
    private static byte[] resourceBuffer;
    private static int[] resourceOffsets;
    private static byte[] resourceTypes;
    private static int[] resourceSizes;
    private static int resourceCount;
    private static int resourceLoaded;
    private static int[] resourceCache;
    private static String resourceName;
    private static int textCount;
    private static int textOffset;
    private static int[] textOffsets;
    private static int[] textLengths;
    private static int[] textStarts;
    private static byte[] textData;
    private static int textPos;
    private static int textEnd;
    private static int textIndex;
    private static byte[] charWidths;
    private static int[] charOffsets;
    private static int[] charCodes;
    private static byte[][] glyphData;
    private static byte[] glyphWidths;
    private static int[] glyphX;
    private static int[] glyphY;
    private static int glyphCount;
    private static int[] glyphColors;
    private static int glyphHeight;
    private static short[] imageIds;
    private static short[] imageX;
    private static short[] imageY;
    private static short[] imageWidths;
    private static short[] imageHeights;
    private static short[] imageFrames;
    private static short[] imageFlags;
    private static short[] imageOffsetsX;
    private static short[] imageOffsetsY;
    private static int imageCount;
    /**
     * Uses the platform Image class, while the other image fields here use Image2, so arrays of
     * the two types cannot be mixed.
     */
    private static Image[] images;
    private static byte[] imageStates;
    private static short[] imageRefs;
    private static short[] imageUses;
    /**
     * Starts at zero with the other image counters and is not tied to the array lengths above.
     */
    private static int imageMemory;
}
