/*
 * Runs the game's main thread on a full-screen MIDP canvas. run() drives a state machine through
 * handleState, with phase 0 on entry, 1 each frame and 2 on exit, and draws a suspend screen
 * instead while debugOverlay is set. Key callbacks fold key codes into bit masks, and endFrame
 * snapshots those masks once per frame so isHeld and isFlagPressed see one stable view for the
 * whole frame. Drawing helpers all go through the shared graphics field, which setGraphicsTarget
 * points at the screen or an off-screen image. Sound effects load on first play, and
 * updateCursorSnap picks the nearest object ahead of the cursor, with the cursor held in 16.16
 * fixed point.
 */
package unnamed;

import dk.PMMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is static; the constructor stores the canvas in instance so static code can call
 * flushGraphics.
 */
public final class GameWorld extends GameCanvas implements Runnable {
    private static GameWorld instance;
    /**
     * Set by start and used by run to exit the application once the state loop ends.
     */
    public static PMMIDlet midlet = null;
    /**
     * Input bit masks: frameCounter gathers presses as they arrive, endFrame copies it into
     * blinkCounter for the current frame and moves the old blinkCounter into frameCount, so the
     * pair gives this frame and the previous one.
     */
    private static int blinkCounter = 0;
    private static int frameCount = 0;
    public static int frameCounter = 0;
    private static int keysReleased = 0;
    private static int hitCount = 0;
    private static int keysPressedPrev = 0;
    private static int keysHeldNow = 0;
    private static int hintIndex = 0;
    // Key codes grouped by the input bit they set
    private static short[][] itemTypeTable = {{53, -20, -22}, {48}, {-21}, {52, -2}, {54, -5}, {50, -1}, {56, -6},
            {49}, {51}, {55}, {57}};
    private static Graphics graphicsContext;
    /**
     * Current drawing target for every draw helper; graphicsContext keeps the screen's Graphics so
     * setGraphicsTarget(-1) can return to it.
     */
    public static Graphics graphics;
    private static boolean paused = false;
    /**
     * Both sets are empty, so event 4 in playEventSound finds length 0 and plays nothing; the
     * group index must be 0 or 1.
     */
    private static final int[][] randomSoundSets = {new int[0], new int[0]};
    /**
     * Camera offset in 16.16 fixed point, set by centerCamera so the focus point sits mid-screen.
     */
    private static int cameraX;
    private static int cameraY;
    private static boolean cameraMoving;
    private static short cameraTarget;
    /**
     * The value -8 marks that heroY has already been moved into cameraTarget by saveAim.
     */
    private static short heroY;
    private static boolean focusSaved;
    private static int scrollOffset;
    private static int currentScreen;
    private static int menuRows;
    private static int menuOffset;
    /**
     * Cursor position in 16.16 fixed point; updateCursorSnap shifts it right by 16 to get pixels.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Direction of cursor travel; when both are zero updateCursorSnap searches for nothing.
     */
    private static int cursorVelX;
    private static int cursorVelY;
    /**
     * Offset from the cursor to the chosen snap point in 16.16 fixed point, set when a snap target
     * is found.
     */
    private static int snapDeltaX;
    private static int snapDeltaY;
    private static int snapTargetX;
    private static int snapTargetY;
    private static boolean snapping;
    private static short snapTarget;
    /**
     * Pixel position of the best candidate seen so far during updateCursorSnap.
     */
    private static int snapPointX;
    private static int snapPointY;
    private static int snapTimer;
    private static short snapFrame;
    private static boolean aimEnabled;
    private static int pageTimer;
    private static boolean dragging;
    private static short lastHovered;
    private static short pageTextId;
    private static Image2[] frameCache;
    private static int itemCount;
    private static Image2[] dotLabels;
    private static boolean initDone = false;
    private static int indexStride;
    public static byte[] dataBuffer;
    public static byte currentStage3;
    private static short[] keyCodeMap = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121,
            87, 88, 89, 90, 91, -1, -1, -1};
    public static byte difficulty;
    public static int currentLevel;
    public static short focusX;
    public static short focusY;
    public static byte[] keyBuffer = new byte[16];
    /**
     * Shared scratch vectors that updateCursorSnap overwrites on every candidate: tempPos holds
     * the cursor velocity, tempVel the offset to the candidate.
     */
    private static int[] tempPos = new int[2];
    private static int[] tempVel = new int[2];
    /**
     * Fixed handles reached through getHandle with ids -50 to -41.
     */
    private static Image2[] handleCache = new Image2[10];
    private static int[][] menuGroups;
    private static short[] mainMenuIds;
    private static boolean menuShown;
    private static int[] menuTextIds;
    private static short[][][] menuLayouts;
    private static short[] menuTitleIds;
    private static int[] menuColors;
    private static int[][] menuSelections;
    private static int[][] submenuTextIds;
    private static int selectedRow;
    private static int selectedColumn;
    private static short[][] lookColors;
    private static boolean nameInputOpen;
    private static short nameChar;
    private static int nameCursor;
    private static Image2 nameMenu;
    private static Appearance nameMap;
    private static short[] hudLabelIds;
    private static short[] hudSlotPairs;
    private static short[] classIcons;
    private static short[] hudIconIds;
    private static byte[] hudMapA;
    private static byte[] hwLookup;
    private static byte[] hudMapB;
    private static Popup menuHandler;
    private static Object[] moreGamesData;
    private static boolean moreGamesPending;
    private static boolean moreGamesReady;
    public static boolean adDisabled;
    private static int[] hudItemIds;
    private static int[] hudSlotIds;
    private static short[] labelTexts;
    private static short[] labelTextsB;
    private static short[] bitMaskA;
    private static short[] bitShiftA;
    private static byte[] stageValues;
    public static byte[] stageData;
    public static boolean[] unlockedFlags;
    private static short[] specialIds;
    private static short[] itemSlotIds;
    private static short[] itemSlots;
    private static boolean[] specialFlags;
    private static byte[][] rowBonus;
    private static byte[][] colBonus;
    private static byte[][][] levelBonus;
    private static byte[][] slotConfig;
    private static short[] damageTable;
    private static int[] rankThresholdA;
    private static int[] rankThresholdB;
    private static int[] upgradeIds;
    private static int[] downgradeIds;
    private static int[] tileOffsets;
    private static short[] itemSlotBuffer;
    public static Appearance[] sprites;
    private static short[] menuItemIds;
    private static int[][] lookTableA;
    private static int[][] lookTableB;
    private static final short[] spriteIds;
    private static short[][][] tileSets;
    private static short[] extraTiles;
    private static short[][][] altTiles;
    private static int[][][] tileIndexTable;
    public static short[] resourceIds;
    public static short[] listB;
    public static int objectCount;
    public static int cameraX3;
    private static short[] unitFlags;
    private static short[] objectFlags;
    public static int[] objectX;
    public static int[] heightTable;
    public static short[] frameX;
    public static short[] cellPositions;
    private static short[] frameIds;
    private static short[] drawOrder;
    private static short[] objectTable;
    public static short[] bitMasks;
    public static byte currentIndex;
    private static byte markBit;
    public static byte dirDown;
    public static byte activeIndex;
    public static byte targetIndex;
    private static int turnCounter;
    public static byte animationPhase;
    public static byte animationFrame;
    public static byte animationStep;
    private static short[] extraValues;
    public static short[][] paramTable;
    private static short[] keyPairs;
    private static short[] iconIds;
    public static int requestedState;
    private static boolean stateChanged;
    private static int previousState;
    public static int currentState;
    private static int nextState;
    public static boolean debugOverlay;
    private static boolean soundOn;
    private static DataInputStream inputStream;
    private static boolean streamOpen;
    private static int streamPosition;
    private static int currentFileId;
    private static int crcPolynomial;
    private static int[] crcTable2;
    private static String recordName;
    /**
     * Six parallel arrays of 14 entries each, all indexed by the same slot number.
     */
    private static int[] cacheKeyA;
    private static int[] cacheKeyB;
    private static byte[][] cacheData;
    private static byte[] cacheFlags;
    private static int[] cacheCounts;
    private static int[] cacheSizes;
    private static int cacheNext;
    private static short[] imageIndex;
    private static Image[] images;
    private static int loadCounter;

    static {
        // Splits the ids 0 to 9 into groups of six, two and two.
        menuGroups = new int[][]{{0, 1, 2, 3, 4, 5}, {6, 7}, {8, 9}};
        mainMenuIds = new short[]{231, 232, 233, 234, 235, 237};
        menuShown = false;
        menuTextIds = new int[]{680, 683, 682, 681, 684, 685, 686, 687, 688, 689, 690, 691};
        menuLayouts = new short[][][]{{{0, 652, -1}, {0, 652, 652}}, {{0, 634, -1}, {0, 634, 634}}};
        menuTitleIds = new short[]{652, 634};
        menuColors = new int[]{1044735, 0, 6813311, 0, 10439156, 0, 15158900, 0};
        menuSelections = new int[][]{{0, 1}, {0, 1}};
        submenuTextIds = new int[][]{{693, 694}, {695, 696, 697, 698}, {700, 701, 702, 703}};
        selectedRow = -1;
        selectedColumn = -1;
        lookColors = new short[][]{{-13501, -1, -3130, -1, 169, -1, -5088, -1},
                {24575, -1, -23296, -1, -6299, -1, 20268, -1}};
        nameInputOpen = false;
        nameChar = 0;
        nameCursor = 0;
        nameMenu = null;
        nameMap = null;
        hudLabelIds = new short[]{110, 111, 216, 217, 112, 113};
        hudSlotPairs = new short[]{255, 257};
        classIcons = new short[]{255, 0, 257, 0, 210, 0, 211, 0};
        hudIconIds = new short[]{256, 258};
        hudMapA = new byte[]{0, 2};
        hwLookup = new byte[]{1, -1, 1, -1, 0, -1, 0};
        hudMapB = new byte[]{0, 2};
        menuHandler = null;
        moreGamesData = null;
        moreGamesPending = true;
        moreGamesReady = false;
        adDisabled = false;
        hudItemIds = new int[]{598, 596, 597};
        hudSlotIds = new int[]{601, 602, 599, 600};
        labelTexts = new short[]{268, 269, 270};
        labelTextsB = new short[]{271, 272, 273};
        // Each mask is paired with the shift of its lowest set bit, so (v & mask) >> shift pulls
        // out one field; for example 1792 >> 8 is 7, a three-bit field, and 48 >> 4 is 3, a
        // two-bit field.
        bitMaskA = new short[]{1, 14, 48, 192, 1792, 14336};
        bitShiftA = new short[]{0, 1, 4, 6, 8, 11};
        stageValues = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
        stageData = new byte[]{1, 2, 4};
        specialIds = new short[]{0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
        itemSlotIds = new short[]{6, 5, 7, 4, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
                122, 123, 124};
        itemSlots = new short[]{113, 114, 115, 116};
        specialFlags = new boolean[]{true, false, true, true, true, true, true, true, true, true, false, false, true,
                true, true, true, true, true, true, false, false, false, true, true, true, true, true, true, false,
                false, false, false, false, true, true, true};
        // Each row of rowBonus sums to zero, while colBonus and slotConfig are symmetric, so
        // swapping their two indices gives the same value.
        rowBonus = new byte[][]{{0, -3, 3, 0}, {-3, 0, 0, 3}, {0, 3, 0, -3}, {3, 0, -3, 0}};
        colBonus = new byte[][]{{2, 1, 0}, {1, 2, 1}, {0, 1, 2}};
        levelBonus = new byte[][][]{{{1, 0, 0}, {2, 1, 0}, {3, 2, 1}}, {{0, 1, 0}, {1, 2, 1}, {2, 3, 2}},
                {{0, 0, 1}, {0, 1, 2}, {1, 2, 3}}};
        slotConfig = new byte[][]{{1, 0, -1}, {0, 1, 0}, {-1, 0, 1}};
        damageTable = new short[]{259, 260, 261, 262, 263, 264, 265, 266, 267};
        // Thresholds rise from -100 to 120; rankThresholdB repeats the top three of
        // rankThresholdA.
        rankThresholdA = new int[]{-100, -50, 0, 50, 120};
        rankThresholdB = new int[]{0, 50, 120};
        upgradeIds = new int[]{4, 5, 6};
        downgradeIds = new int[]{7, 8, 9};
        tileOffsets = new int[]{707, 1052, 1397};
        itemSlotBuffer = new short[]{0, 0};
        menuItemIds = new short[]{336, 339, 338, 337, 340, 341, 343, 344, 345, 346, 347, 348};
        lookTableA = new int[][]{{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23},
                {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
        lookTableB = new int[][]{{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71},
                {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63},
                {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
        spriteIds = new short[]{-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
                -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
        // The three sets have the same shape, and every id in the second and third set is 345 more
        // than the one before it, matching the steps in tileOffsets and altTiles; for example 784
        // + 345 = 1129 and 1129 + 345 = 1474.
        tileSets = new short[][][]{{{707}, {784}, {849, 866, 883}, {900}, {923}, {1007}, {962}, {963}, {1002}},
                {{1052}, {1129}, {1194, 1211, 1228}, {1245}, {1268}, {1352}, {1307}, {1308}, {1347}},
                {{1397}, {1474}, {1539, 1556, 1573}, {1590}, {1613}, {1697}, {1652}, {1653}, {1692}}};
        extraTiles = new short[]{705, -1, -1, 706};
        altTiles = new short[][][]{{{817}, {833}}, {{1162}, {1178}}, {{1507}, {1523}}};
        // Odd entries are empty, and in every non-empty entry the two rows differ only at index 7,
        // where the first row has -1 and the second has 0.
        tileIndexTable = new int[][][]{{{-1, 0, -1, 0, 0, 0, -1, -1, -1, -1}, {-1, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
                {new int[0], new int[0]}, {{0, 0, -1, 0, 0, 0, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
                {new int[0], new int[0]}, {{-1, 0, 2, 0, 0, 0, -1, -1, 0, 3}, {-1, 0, 2, 0, 0, 0, -1, 0, 0, 3}},
                {new int[0], new int[0]}, {{0, 0, 1, 0, 0, 0, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}},
                {new int[0], new int[0]}};
        // Mostly the first tile ids of the first set, but the third entry is 866, the middle id of
        // {849, 866, 883}, and the last two come from extraTiles and altTiles.
        resourceIds = new short[]{707, 784, 866, 900, 923, 1007, 962, 963, 1002, 705, 833};
        listB = new short[]{77, 33, 17, 23, 39, 45, 1, 39, 5, 1, 16};
        // -1 in these index fields means no entry is selected.
        currentIndex = -1;
        markBit = 127;
        dirDown = -1;
        activeIndex = -1;
        targetIndex = -1;
        turnCounter = 0;
        extraValues = new short[]{-9459, 602, 29703};
        paramTable = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
        keyPairs = new short[]{0, 14, 1, 13, 2, 34};
        iconIds = new short[]{140, 141, 142, 143, 144, 145, 146};
        requestedState = -1;
        // With stateChanged true and currentState -2, run's first pass takes the change branch, so
        // handleState(-2, 2) runs before the first real state is entered.
        stateChanged = true;
        currentState = -2;
        soundOn = true;
        inputStream = null;
        streamOpen = false;
        streamPosition = -1;
        currentFileId = -1;
        crcPolynomial = 4129;
        crcTable2 = new int[256];
        recordName = "PMDATA";
        cacheKeyA = new int[14];
        cacheKeyB = new int[14];
        cacheData = new byte[14][];
        cacheFlags = new byte[14];
        cacheCounts = new int[14];
        cacheSizes = new int[14];
        cacheNext = 10;
        loadCounter = 0;
    }

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased, which
     * the input masks depend on; building a second canvas replaces instance.
     */
    public GameWorld() {
        super(false);
        setFullScreenMode(true);
        instance = this;
    }

    /**
     * When the canvas is hidden, held keys are dropped and debugOverlay is set, so run's next pass
     * draws the suspend screen instead of updating the state; sound is stopped and released.
     */
    public final void hideNotify() {
        frameCounter = 0;
        debugOverlay = true;
        GameLogic.stopAll();
        GameLogic.releaseAll();
        GameLogic.stopAll();
    }

    /**
     * Nothing is resumed here; run leaves the suspend screen only after a key press.
     */
    public final void showNotify() {}

    public final void start(PMMIDlet owner) {
        midlet = owner;
        Thread thread;
        (thread = new Thread(this)).setPriority(5);
        thread.start();
    }

    public final void run() {
        // The screen Graphics is fetched once; setGraphicsTarget(-1) must run before
        // setClipRegion, which draws through the graphics field.
        graphicsContext = getGraphics();
        setGraphicsTarget(-1);
        setClipRegion(0, 0, 176, 204);
        requestState(8, 0);
        // Cleared after the first state request so the loop starts with state handling rather than
        // the suspend screen.
        debugOverlay = false;
        do {
            if (debugOverlay) {
                System.out.println("Waiting for user to return from external event...");
                // Suspend-screen resources are prepared only on the first suspension.
                if (!initDone) {
                    prepareSuspendScreen();
                    GameUtil.init();
                    initDone = true;
                }
                graphics.setColor(0);
                directionOf(0, 0, 176, 204);
                graphics.setColor(13128498);
                // A 40-pixel band from y 82 to 122 is centred on y 102, half of the 204-pixel
                // height, and the progress label at (88, 102) sits at the screen centre.
                directionOf(0, 82, 176, 40);
                int progress;
                // A negative progress is shown as 0.
                if ((progress = Loader.getProgress()) < 0) {
                    progress = 0;
                }
                GameUtil.drawLabel(88, 102, GameUtil.formatNumber(progress, 1), 0, 3);
                // Bit 1 is row 0 of itemTypeTable (codes 53, -20, -22) and must be newly pressed;
                // isHeld(2048) rejects a -22 press, because keyPressed also sets 0x800 for that
                // code. clearInput keeps the resuming press away from the state.
                if (!debugOverlay || isFlagPressed(1) && !isHeld(2048)) {
                    debugOverlay = false;
                    clearInput();
                    resumeGame();
                }
                drawFrameOverlay();
                instance.flushGraphics();
                // endFrame runs after the flush so the next pass sees fresh key edges.
                endFrame();
            } else if (stateChanged) {
                // Leave the old state, then enter the requested one
                handleState(currentState, 2);
                // The old state is recorded before currentState is overwritten by the enter call
                // below.
                previousState = currentState;
                stateChanged = false;
                handleState(currentState = nextState, 0);
                // Keys pressed during the old state are not carried into the new one.
                clearInput();
            } else {
                handleState(currentState, 1);
            }
        } while (currentState != -1);
        System.out.println("Exiting game");
        GameLogic.stopAll();
        GameLogic.releaseAll();
        midlet.exitApp();
    }

    // Advances the per-frame key state after a short sleep
    private static void endFrame() {
        // Sleeps 5 ms, then shifts the key masks. A key pressed and released within one frame sets
        // its bit in both frameCounter and keysReleased, so it is copied into blinkCounter for
        // this frame and only then cleared, and a short tap still registers for exactly one frame.
        waitMillis(5L);
        frameCount = blinkCounter;
        blinkCounter = frameCounter;
        frameCounter &= ~keysReleased;
        keysReleased = 0;
        // The same two-frame shift for the alternate mask set that isHeld and isFlagPressed read
        // when bit 31 of their mask is set.
        keysPressedPrev = hitCount;
        hitCount = keysHeldNow;
        keysHeldNow = keysHeldNow;
        hintIndex = 0;
        // Bit 2 is row 1 of itemTypeTable (code 48); pressing it prints free memory.
        if (isFlagPressed(2)) {
            System.out.println(new StringBuffer().append("Free memory: ").append(Runtime.getRuntime().freeMemory())
                    .toString());
        }
    }

    // Maps a key code to its input bit
    private static int keyToBit(int gameKey) {
        // Row i of itemTypeTable yields bit 1 << i; for example 48 sits in row 1 and gives 2, and
        // -5 sits in row 4 and gives 16.
        for (int i = 0; i < itemTypeTable.length; i++) {
            for (int j = 0; j < itemTypeTable[i].length; j++) {
                if (gameKey == itemTypeTable[i][j]) {
                    return 1 << i;
                }
            }
        }
        // Unmatched codes get bit 0x40000000, above the eleven row bits, so they set no bit that
        // the row masks test.
        return 0x40000000;
    }

    protected final void keyPressed(int gameKey) {
        // In state 14, while not suspended and with adDisabled false, keys also go to menuHandler;
        // a result of 1 records whether its choice was accepted.
        if (menuHandler != null && currentState == 14 && !debugOverlay && !adDisabled) {
            if (menuHandler.handleKey(gameKey) == 1) {
                moreGamesReady = menuHandler.isAccepted();
            }
        }
        frameCounter |= keyToBit(gameKey);
        super.keyPressed(gameKey);
        // 0x800 is set in both frameCounter and keysReleased, so endFrame shows it for one frame
        // and then clears it; this marks a press as coming from -22.
        if (gameKey == -22) {
            keysReleased |= 0x800;
            frameCounter |= 0x800;
        }
        // For -21 its own row bit, 4, is marked released at once, and 0x1000 is set the same way,
        // so both last only one frame.
        if (gameKey == -21) {
            keysReleased |= 4;
            keysReleased |= 0x1000;
            frameCounter |= 0x1000;
        }
    }

    /**
     * The bit is not cleared here; endFrame clears it after snapshotting, so a held bit is always
     * seen for at least one frame.
     */
    protected final void keyReleased(int gameKey) {
        keysReleased |= keyToBit(gameKey);
        super.keyReleased(gameKey);
    }

    /**
     * Bit 31 of the mask selects the hitCount set; otherwise the current frame snapshot in
     * blinkCounter is tested.
     */
    private static boolean isHeld(int mask) {
        if ((mask & 0x80000000) != 0) {
            if ((hitCount & (mask & 0x7fffffff)) > 0) {
                return true;
            }
            return false;
        }
        if ((blinkCounter & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the first frame a bit is set: present in this frame's snapshot and absent from
     * the previous one.
     */
    private static boolean isFlagPressed(int mask) {
        if ((mask & 0x80000000) != 0) {
            int keyMask = mask & 0x7fffffff;
            if ((hitCount & keyMask) != 0 && (keysPressedPrev & keyMask) == 0) {
                return true;
            }
            return false;
        }
        if ((blinkCounter & mask) != 0 && (frameCount & mask) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops every pending, held and released bit, so nothing pressed before the call counts as a
     * press afterwards.
     */
    private static void clearInput() {
        blinkCounter = 0;
        frameCount = 0;
        frameCounter = 0;
        keysReleased = 0;
        hitCount = 0;
        keysPressedPrev = 0;
        keysHeldNow = 0;
        hintIndex = 0;
    }

    /**
     * -1 returns drawing to the screen; any other id draws into the images entry that imageIndex
     * maps it to.
     */
    private static void setGraphicsTarget(int gfxId) {
        if (gfxId == -1) {
            graphics = graphicsContext;
            return;
        }
        short rsId = imageIndex[gfxId];
        graphics = images[rsId].getGraphics();
        getFrameWidth(gfxId);
        getFrameHeight(gfxId);
    }

    /**
     * Fills with whatever colour was last set on the current target.
     */
    private static void directionOf(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawOutline(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    private static void drawSegment(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void setClipRegion(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Restores the full 176 by 204 screen clip.
     */
    private static void resetClip() {
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Loads effects into slots 0 to 3 and sets paused to true, which playSound treats as the sign
     * that loading is done.
     */
    private static void loadSounds() {
        GameLogic.load(0, "ui_toggle", 1);
        GameLogic.load(2, "sfx_lose_minigame", 1);
        GameLogic.load(3, "sfx_quest_complete", 1);
        GameLogic.load(1, "sfx_win_minigame", 1);
        paused = true;
    }

    private static boolean playSoundById(int fxId) {
        return playSound(fxId, 1);
    }

    /**
     * The first call loads all four effects, and later calls skip loading; the result is
     * GameLogic.play's.
     */
    private static boolean playSound(int fxId, int loop) {
        if (!paused) {
            loadSounds();
        }
        return GameLogic.play(fxId, 1);
    }

    /**
     * Event 2 plays slot 3, loaded as "sfx_quest_complete"; event 4 picks a random entry from
     * randomSoundSets[group]; every other event is silent.
     */
    public static void playEventSound(int event, int group) {
        int fxId = -1;
        switch (event) {
            case 2:
                fxId = 3;
                break;
            case 4:
                {
                    int length;
                    if ((length = randomSoundSets[group].length) > 0) {
                        fxId = randomSoundSets[group][nextRandom() % length];
                    }
                    break;
                }
            default:
                break;
        }
        if (fxId != -1) {
            playSound(fxId, 1);
        }
    }

    /**
     * Zeroes the camera offset, scroll and menu counters and clears focusSaved and cameraMoving.
     */
    private static void resetAim() {
        menuOffset = 0;
        menuRows = 0;
        currentScreen = 0;
        scrollOffset = 0;
        cameraY = 0;
        cameraX = 0;
        focusSaved = false;
        cameraMoving = false;
    }

    private static void saveAim(boolean force) {
        // Moves heroY into cameraTarget once, leaving -8 behind so a second call changes nothing.
        if (!focusSaved && heroY != -8) {
            cameraTarget = heroY;
            heroY = -8;
        }
    }

    public static void setCameraTarget(int target) {
        // Narrowed to short, so values outside 16 bits wrap.
        cameraTarget = (short) target;
    }

    // Centres the camera on the given focus point
    public static void centerCamera(int x, int y) {
        setFocus(x, y);
        // Subtracting 88 << 16 and 102 << 16, half of 176 by 204, puts the focus at the screen
        // centre; for example focusX 200 gives cameraX = 112 << 16.
        cameraX = (focusX << 16) - 5767168;
        cameraY = (focusY << 16) - 6684672;
    }

    public static final boolean isCameraMoving() {
        return cameraMoving;
    }

    /**
     * -1 in snapTarget and lastHovered means nothing is targeted or hovered.
     */
    private static void resetSnap() {
        snapDeltaY = 0;
        snapDeltaX = 0;
        snapTarget = -1;
        aimEnabled = false;
        snapping = false;
        snapTimer = 0;
        lastHovered = -1;
        dragging = false;
        pageTimer = 0;
        pageTextId = 0;
        snapFrame = (short) 0;
    }

    // Picks the nearest visible item in the cursor's direction of travel
    private static void updateCursorSnap() {
        short[] order = drawOrder;
        short[] flags = unitFlags;
        short[] posX = frameX;
        short[] posY = cellPositions;
        short[] objFlags = objectFlags;
        short[] objTable = objectTable;
        short[] frames = frameIds;
        byte[] offsetsX = Sim.offsetX;
        byte[] offsetsY = Sim.offsetY;

        // Candidates must lie within 28 pixels of the cursor, compared as squared distances so no
        // square root is needed.
        int minDistSq = 28 * 28;
        short bestIdx = -1;

        tempPos[0] = cursorVelX;
        tempPos[1] = cursorVelY;

        short target;
        // With no motion no search runs, snapTarget becomes -1 and the snapping flag is left as it
        // was.
        if (cursorVelX == 0 && cursorVelY == 0) {
            target = -1;
        } else {
            int idx = objectCount;
            int cx = cursorX >> 16;
            int cy = cursorY >> 16;
            int num = cameraX3;

            // Walks drawOrder from objectCount - 1 down to 0; because the comparison is strict, on
            // equal distance the candidate found first keeps the snap.
            while (--idx >= 0) {
                short candIdx;
                // Negative drawOrder entries and units without flag bit 1 are skipped.
                if ((candIdx = order[idx]) >= 0 && (flags[candIdx] & 1) != 0) {
                    short baseX = posX[candIdx];
                    short baseY = posY[candIdx];
                    int dx = cx - baseX;
                    int dy = cy - baseY;
                    int adx = dx < 0 ? -dx : dx;
                    int ady = dy < 0 ? -dy : dy;

                    // Only candidates within one screen width and height on each axis, and not
                    // exactly under the cursor, are considered.
                    if (adx <= 176 && ady <= 204 && (adx != 0 || ady != 0)) {
                        int lox;
                        int lyn;
                        // The first cameraX3 indexes take their snap point from an anchor value in
                        // objectTable; the rest use Sim's offsets, indexed from 0 by subtracting
                        // cameraX3.
                        if (candIdx < num) {
                            short anchor = objTable[frames[candIdx] + 9];
                            // The low byte is read as signed and halved, rounding down: a low byte
                            // of 20 gives 20 << 6 >> 7 = 10, and -20 gives -10. The high byte on
                            // the next line is treated the same way.
                            int nav = (byte) anchor << 6 >> 7;
                            // Flag bit 8 mirrors the horizontal offset.
                            lox = baseX + ((objFlags[candIdx] & 8) != 0 ? -nav : nav);
                            lyn = baseY + ((byte) (anchor >> 8 & 0xff) << 6 >> 7);
                        } else {
                            lox = baseX + offsetsX[candIdx - num];
                            lyn = baseY + offsetsY[candIdx - num];
                        }

                        dx = cx - lox;
                        dy = cy - lyn;
                        int distSq = dx * dx + dy * dy;

                        if (dx != 0 || dy != 0) {
                            tempVel[0] = (lox << 16) - cursorX;
                            tempVel[1] = (lyn << 16) - cursorY;
                            // A positive dot product between the velocity and the offset to the
                            // point means the point lies ahead of the cursor's motion; points
                            // behind or beside it are ignored.
                            if (dotProduct(tempPos, tempVel) > 0 && distSq < minDistSq) {
                                bestIdx = candIdx;
                                minDistSq = distSq;
                                snapPointX = lox;
                                snapPointY = lyn;
                            }
                        }
                    }
                }
            }
            target = bestIdx;
        }

        snapTarget = target;
        if (target != -1) {
            logFormatted(0, "PMCanvas.Cursor_setupSnapOnItem() - {0}", target);
            // Stores the snap point and the remaining offset to it in 16.16, then sets snapping.
            snapTargetX = snapPointX << 16;
            snapTargetY = snapPointY << 16;
            snapDeltaX = snapTargetX - cursorX;
            snapDeltaY = snapTargetY - cursorY;
            snapping = true;
        }
    }

    public static final short getSnapTarget() {
        return snapTarget;
    }

    public static void setAimEnabled(boolean enabled) {
        aimEnabled = enabled;
        // Turning aim off also clears every snap and hover field through resetSnap.
        if (!enabled) {
            resetSnap();
        }
    }

    public static final boolean isAimEnabled() {
        return aimEnabled;
    }

    // Negative ids index the fixed handles, others reuse a rotating cache slot
    private static Image2 getHandle(int y) {
        if (y < 0) {
            // Valid negative ids run from -50 to -41, one per handleCache entry.
            return handleCache[y + 50];
        }
        // The slot advances before use and wraps after 9, so ten results in a row stay distinct
        // and the eleventh reuses the first slot.
        if (++itemCount >= 10) {
            itemCount = 0;
        }
        return GameUtil.formatNumberInto(y, frameCache[itemCount]);
    }

    private static void initDotLabels() {
        // Builds text 92 followed by zero to three dots into dotLabels entries 0 to 3, so
        // dotLabels must already hold at least four entries.
        Image2 dotImg = GameUtil.loadText(92);
        dotLabels[0] = dotImg;
        dotLabels[1] = GameUtil.appendText(dotImg, ".");
        dotLabels[2] = GameUtil.appendText(dotImg, "..");
        dotLabels[3] = GameUtil.appendText(dotImg, "...");
    }
}
