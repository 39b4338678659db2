/*
 * Drives a staged start-up and holds nearly all game state in static fields shared by every
 * method. runStep runs one numbered loading step per call: it reads binary resources through
 * openFile and readShort into sprite, sine, item, object and appearance tables, computes menu
 * layout, and allocates the simulation structures. The steps depend on their order: step 5 fills
 * itemCosts, itemLevels and priceTable, which getItemCost, getItemLevel and computeFlags read, and
 * step 6 fills appearanceBasics, which step 7 turns into sprites. initGameTime creates the arrays
 * that the small mutators below update, and those mutators clamp every value to a fixed range.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {

    private static GameWorld instance;
    public static int ticks = 0;
    private static int viewMode = 0;
    private static int viewSubMode = 0;
    public static Graphics graphics;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTarget;
    private static boolean redrawNeeded;
    private static short pendingTextId;
    private static byte currentSlot = -1;
    private static Image2[] colors;
    private static int textCount;
    private static long menuTime;
    private static Image2[] objectLabels;
    private static int menuIndex;
    private static byte menuPage;
    private static boolean noSaveData = false;
    private static boolean coreLoaded = false;
    private static int directionIndex;
    /**
     * Paired with dirY, index 0 to 3 gives the unit steps (x+1), (y+1), (x-1) and (y-1) in turn,
     * so stepping the index by one rotates through the four neighbours.
     */
    private static byte[] dirX = {1, 0, -1, 0};
    private static byte[] dirY = {0, 1, 0, -1};
    private static int nodeCount;
    private static short[] pathNodes;
    private static short[] mapStates;
    private static short[] pathSteps;
    private static short[] pathData;
    private static short[] squares;
    private static int queueHead;
    private static short queueValue;
    private static int queueTail;
    public static byte[] tileFlags;
    private static short[] furnitureGroupData;
    private static byte currentMapType;
    private static byte[] squareFlags;
    private static byte mapRows;
    private static byte mapColumns;
    private static short[] tileSprites = {66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75, 76, 77,
            78, 0, 0, 0};
    public static byte progressionStage;
    private static int progressionValue;
    public static int lastKey;
    public static byte[] keyBuffer = new byte[16];
    private static int count;
    private static int[] itemIcons = new int[32];
    private static short[] items = new short[32];
    private static int selectedItem = -2;
    private static byte[] statusFlags = new byte[4];
    private static short[] statusValues = new short[4];
    private static short[] statusTargets = new short[4];
    private static short[] statusTimers = new short[4];
    private static int statusTotal;
    private static int statusScore;
    private static int statusBonus;
    private static int statusTime;
    private static int fontHeight;
    private static int smallFontHeight;
    private static int titleHeight;
    private static int panelLeft;
    private static int headerHeight;
    private static int panelWidth;
    private static int headerCenterY;
    private static int arrowLeftX;
    private static int arrowRightX;
    private static int innerLeft;
    private static int innerRight;
    private static int titleCenterY;
    private static int panelTop;
    private static int listLeft;
    private static int panelHeight;
    private static int panelCenterY;
    private static int iconRight;
    private static int iconCenterX;
    private static int labelCenterX;
    private static int scrollTop;
    private static int scrollBottom;
    private static int scrollInnerTop;
    private static int scrollInnerBottom;
    private static int loadStep;
    private static int previousState;
    private static int nextState;
    private static int nextStateArg;
    private static short[] levelMasks;
    private static short[] levelShifts;
    private static short[] priceTable;
    private static int mCost;
    private static short[][] mAppearanceProgress;
    public static int bonusTime;
    private static short[] itemCosts;
    private static short[] itemLevels;
    private static byte[][] itemTable;
    private static short[][] levelSum;
    private static byte[] wallStates;
    private static int[] mStatus;
    private static int[] mCapacity;
    private static boolean[] activeFlags;
    private static int activeFlagCount;
    public static boolean[] mResult;
    private static byte[] districtAnimationFlags;
    private static short[] appearanceBasics;
    public static Appearance[] sprites;
    private static int[] appearanceData;
    private static short[][] appearanceLists;
    public static short[] defaultAppearanceList;
    public static short[] appearanceListSizes;
    public static int[] palette;
    private static short[] objectData;
    private static short[] objectOverrides;
    public static short[] objectLists;
    public static short[] objectListOffsets;
    public static Sim[] sims;
    private static int[] simSlots;
    public static byte selectionX;
    public static byte selectionY;
    private static ScriptPlayer regionalEffects;
    public static ScriptPlayer[] units;
    private static short[] miniScriptEntryDuration;
    public static short[] miniScriptEntryTime;
    private static byte[] miniScriptLayerCount;
    private static byte[] miniScriptCurrentEntry;
    private static byte[] miniScriptVarInc;
    private static short[] pendingIds;
    private static short[] pendingValues;
    private static byte pendingCount;
    private static short[][] gridValues;
    private static short[][] gridTimes;
    private static byte[][] gridFlags;
    private static short[] eventIds;
    private static short[] eventTimes;
    private static short[] eventArgs;
    private static byte eventCount;
    private static short eventCursor;
    private static int dayCounter;
    private static int timeOfDay;
    private static boolean timeStopped;
    private static long randomSeed;
    private static int[] sineTable;
    private static int[] shiftedSineTable;
    public static int currentState;
    private static int fileLength;
    private static boolean isLoading;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[] softKeyWidths;
    private static int[] softKeyHeights;
    private static int[] softKeyImages;
    private static int spriteFrameCount;
    private static short[] frameParts;
    private static short[] frameSizes;
    private static short[] partImages;
    private static short[] partX;
    private static short[] partY;
    private static short[] partWidths;
    private static short[] partHeights;
    private static short[] frameX;
    private static short[] frameY;
    private static int spriteImageCount;
    private static Image[] images;
    private static byte[] imageFlags;
    private static short[] imageWidths;
    private static short[] imageHeights;

    /**
     * Runs the step numbered by loadStep's old value, then leaves loadStep one higher, so repeated
     * calls walk the steps in order. Values with no case, such as 8, -1 or anything above 10, only
     * advance the counter. Steps 0 to 3 also repaint the loading screen.
     */
    private static void runStep() {
        int n = loadStep++;
        // Runs before every step so that memory freed by the previous step is reclaimed before the
        // next large allocation.
        collectGarbage();
        switch (n) {
            case 0:
                // coreLoaded makes step 0 do its work once, even if the sequence is restarted
                // through resetStepOnZero.
                if (!coreLoaded) {
                    initResources();
                    Localization.init();
                    Localization.preload(3);
                    Localization.preload(4);
                    collectGarbage();
                    coreLoaded = true;
                }
                break;
            case 1: {
                // Masking keeps the low 31 bits, so the seed is never negative.
                randomSeed = (int) (System.currentTimeMillis() & 2147483647L);
                openFile((short) 4278);
                // The file starts with three counts in this order: frames, images and parts. Three
                // record blocks follow: four shorts per frame, five per part, and one byte plus
                // two shorts per image.
                spriteFrameCount = readShort();
                spriteImageCount = readShort();
                short partCount = readShort();
                frameParts = new short[spriteFrameCount];
                frameX = new short[spriteFrameCount];
                frameY = new short[spriteFrameCount];
                frameSizes = new short[spriteFrameCount];
                partImages = new short[partCount];
                partX = new short[partCount];
                partY = new short[partCount];
                partWidths = new short[partCount];
                partHeights = new short[partCount];
                images = new Image[spriteImageCount];
                imageFlags = new byte[spriteImageCount];
                imageWidths = new short[spriteImageCount];
                imageHeights = new short[spriteImageCount];
                for (n = 0; n < spriteFrameCount; ++n) {
                    frameParts[n] = readShort();
                    frameX[n] = readShort();
                    frameY[n] = readShort();
                    frameSizes[n] = readShort();
                }
                for (n = 0; n < partCount; ++n) {
                    partImages[n] = readShort();
                    partX[n] = readShort();
                    partY[n] = readShort();
                    partWidths[n] = readShort();
                    partHeights[n] = readShort();
                }
                for (n = 0; n < spriteImageCount; ++n) {
                    imageFlags[n] = readByte();
                    imageWidths[n] = readShort();
                    imageHeights[n] = readShort();
                }
                // The sine tables are built once and kept across restarts. Each stored value is
                // the file's short multiplied by 4. shiftedSineTable holds the same values moved
                // 90 entries along; for example, shifted[90] equals sineTable[0] and shifted[0]
                // equals sineTable[270].
                if (sineTable == null) {
                    shiftedSineTable = new int[360];
                    sineTable = new int[360];
                    openFile((short) 31687);
                    for (n = 0; n < 360; ++n) {
                        sineTable[n] = readShort() << 2;
                        shiftedSineTable[(n + 90) % 360] = sineTable[n];
                    }
                }
                // Dropping the old arrays before allocating new ones lets their memory be
                // reclaimed first.
                softKeyImages = null;
                softKeyWidths = null;
                softKeyHeights = null;
                softKeyImages = new int[6];
                softKeyWidths = new int[6];
                softKeyHeights = new int[6];
                leftSoftKey = -1;
                rightSoftKey = -1;
                n = 0;
                // soft key images use the ids 588 to 593
                for (int imageId = 588; n < 6; ++n, ++imageId) {
                    int key = n;
                    if (softKeyImages == null) {
                        System.out.println("PMCanvas.PMSoftKey_set(): WARNING! You must use .init() before you can use .set()!");
                    } else if (key >= 0 && key < softKeyImages.length) {
                        softKeyImages[key] = imageId;
                        softKeyWidths[key] = getFrameWidth(imageId);
                        softKeyHeights[key] = getFrameHeight(imageId);
                    } else {
                        System.out.println("PMCanvas.PMSoftKey_set(): WARNING! Image not set. Check in resource.xml that the feature SoftKey has KeyCount defined.");
                    }
                    // Every one of the six ids is loaded, whichever branch above ran.
                    loadImage(imageId);
                }
                break;
            }
            case 2:
                logMessage(0, "EaText_init() < start >");
                textCount = 0;
                // Ten Image2 objects are created by counting down from 9 to 0.
                colors = new Image2[10];
                n = 10;
                while (--n >= 0) {
                    colors[n] = new Image2();
                }
                Localization.loadGroup(3);
                Localization.loadGroup(5);
                logFormatted(0, "EaText_init() < end >, time = {0}", 0);
                break;
            case 3:
                resetState2();
                loadImages(604, 6);
                loadImages(596, 8);
                menuTime = 0L;
                objectLabels = new Image2[4];
                initDotLabels();
                menuIndex = 0;
                menuPage = 0;
                // noSaveData is true when loadState reports failure. Steps 4 and 9 use it to
                // choose between a fresh state and a restored one.
                noSaveData = !loadState();
                break;
            case 4: {
                // With no save data, the slot becomes -1 before it is resolved.
                if (noSaveData) currentSlot = -1;
                int b = 0;
                byte sl;
                // A negative result encodes the slot as -1 - sl, so -3 becomes slot 2, and b
                // records that case. b is cleared again when Localization.count is 1 or less.
                // Pending id 7 then gets 1 when b is 0 and 0 otherwise.
                if ((sl = (byte) Localization.resolve(currentSlot)) < 0) {
                    sl = (byte) (-1 - sl);
                    b = 1;
                }
                Localization.select(sl);
                initDotLabels();
                currentSlot = sl;
                if (Localization.count <= 1) b = 0;
                setPending(7, b == 0 ? 1 : 0);
                break;
            }
            case 5: {
                // isLoading stays true until the end of step 9.
                isLoading = true;
                logMessage(0, "SimItemData_init() < start >");
                collectGarbage();
                priceTable = loadFileShorts((short) 24172);
                itemCosts = new short[10];
                itemLevels = new short[10];
                itemTable = new byte[11][10];
                openFile((short) -24395);
                // Each of the ten records holds a cost, a level word and ten shorts. The ten
                // shorts are narrowed to bytes, so only their low 8 bits are kept. Row 10 of
                // itemTable is never read from the file and stays zero.
                for (n = 0; n < 10; ++n) {
                    itemCosts[n] = readShort();
                    itemLevels[n] = readShort();
                    for (int i = 0; i < 10; ++i) {
                        itemTable[n][i] = (byte) readShort();
                    }
                }
                wallStates = new byte[6];
                // Wall states are reset before initGameTime. getItemLevel reads them for segment
                // 0.
                loadDirections();
                initGameTime();
                logFormatted(0, "SimItemData_init() < end >, time = {0}", 0);
                initItemTables();
                logMessage(0, "SimObjectData_init() < start >");
                collectGarbage();
                byte[] data = loadFileBytes((short) -4122);
                objectData = new short[144];
                n = 0;
                int base = 0;
                // nine object records of 16 shorts, read as big-endian values
                for (int i = 0; i < 9; ++i) {
                    // Each value is big-endian. Masking with 0xff00 and 0xff removes the sign
                    // extension of the byte. In the header, bits 0-2 are the optional count, bits
                    // 3-5 the parameter count, and bits 8-9 go to slot 7. For example, header
                    // 0x0119 gives 1 optional value, 3 parameters and slot 7 = 1.
                    int header = data[n] << 8 & 0xff00 | data[n + 1] & 0xff;
                    n += 2;
                    int optionalCount = header & 7;
                    int paramCount = (header & 0x38) >> 3;
                    objectData[base + 7] = (short) ((header & 0x300) >> 8);
                    objectData[base] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    // One optional value is considered. It is read into slot 10 only when
                    // optionalCount is above 0; otherwise slot 10 gets -1 and no bytes are
                    // consumed.
                    for (int cs = 0; cs <= 0; ++cs) {
                        int value = cs < optionalCount ? data[n] << 8 & 0xff00 | data[n + 1] & 0xff : -1;
                        if (value >= 0) {
                            n += 2;
                        }
                        objectData[base + 10 + cs] = (short) value;
                    }
                    objectData[base + 8] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectData[base + 9] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    // Parameters go to slots 11 to 15. Slots beyond paramCount get 0 and consume
                    // no bytes, so the record length varies with the header.
                    for (int cs = 0, slot = base + 11; cs < 5; ++cs, ++slot) {
                        int value = 0;
                        if (cs < paramCount) {
                            value = data[n] << 8 & 0xff00 | data[n + 1] & 0xff;
                            n += 2;
                        }
                        objectData[slot] = (short) value;
                    }
                    // The 16 slots are not in file order: slot 1 holds the parameter count, and
                    // slots 5, 6, 2, 3 and 4 are filled from the last five words of the record.
                    objectData[base + 1] = (short) paramCount;
                    objectData[base + 5] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectData[base + 6] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectData[base + 2] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectData[base + 3] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectData[base + 4] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    base += 16;
                }
                collectGarbage();
                data = loadFileBytes((short) 10303);
                objectOverrides = new short[15];
                base = 0;
                n = 0;
                // Five records of three shorts. The first keeps only the low byte of its header
                // word.
                for (int i = 0; i < 5; ++i) {
                    int header = data[n] << 8 & 0xff00 | data[n + 1] & 0xff;
                    n += 2;
                    objectOverrides[base] = (short) (header & 0xff);
                    objectOverrides[base + 1] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectOverrides[base + 2] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    base += 3;
                }
                collectGarbage();
                objectLists = loadFileShorts((short) 27937);
                objectListOffsets = new short[159];
                n = 0;
                // each list holds its length at offset 2 and is followed by the next one
                for (int i = 0; i < 159; ++i) {
                    objectListOffsets[i] = (short) n;
                    // Each list takes three header shorts plus the length stored at offset 2. For
                    // example, a list at 0 with length 4 places the next list at 7.
                    n += objectLists[n + 2] + 3;
                }
                logFormatted(0, "SimObjectData_init() < end >, time = {0}", 0);
                break;
            }
            case 6: {
                logMessage(0, "SimAppearanceData_init() < start >");
                int[] loaded;
                // If the file is missing, appearanceData is left null. Otherwise it holds
                // fileLength / 4 ints, and any trailing bytes past a multiple of four are not
                // read.
                if (!openFile((short) 12804)) {
                    System.out.println("PMCanvas.PMFile_fileToShortArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
                    loaded = null;
                } else {
                    loaded = new int[fileLength / 4];
                    for (n = 0; n < loaded.length; ++n) {
                        loaded[n] = readInt();
                    }
                }
                appearanceData = loaded;
                openFile((short) -22541);
                appearanceBasics = new short[84];
                int base = 0;
                // Each of the 28 records starts with one short. The appearance kind then decides
                // what else is read: kind 0 reads both sprite ids, kind 1 reads only the first,
                // and kind 2 reads only the second. Any other kind reads nothing, and the fresh
                // array leaves both ids at 0.
                for (n = 0; n < 28; ++n) {
                    appearanceBasics[base] = readShort();
                    switch (getAppearanceKind(n)) {
                        case 0:
                            appearanceBasics[base + 1] = readShort();
                            appearanceBasics[base + 2] = readShort();
                            break;
                        case 1:
                            appearanceBasics[base + 1] = readShort();
                            appearanceBasics[base + 2] = 0;
                            break;
                        case 2:
                            appearanceBasics[base + 1] = 0;
                            appearanceBasics[base + 2] = readShort();
                            break;
                        default:
                            break;
                    }
                    base += 3;
                }
                // Two slots per basics entry, filled in step 7.
                sprites = new Appearance[56];
                logFormatted(0, "SimAppearanceData_init() < end >, time = {0}", 0);
                logMessage(0, "SimAppearanceBank_init() < start >");
                districtAnimationFlags = new byte[3];
                fillBytes(districtAnimationFlags, -1);
                logFormatted(0, "SimAppearanceBank_init() < end >, time = {0}", 0);
                logMessage(0, "SimAppearanceList_init() < start >");
                for (n = 0; n < appearanceListSizes.length; ++n) {
                    // the list sizes are not needed here
                }
                // Each of the three lists starts as a copy of defaultAppearanceList. The copy
                // needs that list to hold at most 12 entries.
                appearanceLists = new short[3][12];
                for (n = 0; n < 3; ++n) {
                    for (int i = 0; i < defaultAppearanceList.length; ++i) {
                        appearanceLists[n][i] = defaultAppearanceList[i];
                    }
                }
                logFormatted(0, "SimAppearanceList_init() < end >, time = {0}", 0);
                clearEffects();
                layoutColumns();
                layoutRows();
                fontHeight = 14;
                smallFontHeight = 14;
                titleHeight = 14;
                // The layout is derived from fixed margins. Traced through: panelLeft 26,
                // headerHeight 20, panelWidth 152, arrows at 32 and 172, inner edges 38 and 166,
                // panelTop 35, panelHeight 136 and centre 103. Because >> binds looser than + and
                // -, iconRight 38 gives iconCenterX 26 + (12 >> 1) = 32 and labelCenterX 54 - (16
                // >> 1) = 46. The scroll bounds are 45 to 161, with inner bounds 48 to 158.
                panelLeft = 10 + 6 + 10;
                headerHeight = titleHeight + 6;
                panelWidth = 178 - panelLeft;
                headerCenterY = 5 + (headerHeight >> 1);
                arrowLeftX = panelLeft + 3 + 3;
                arrowRightX = panelLeft + panelWidth - 6;
                innerLeft = arrowLeftX + 3 + 3;
                innerRight = arrowRightX - 3 - 3;
                titleCenterY = 5 + (headerHeight >> 1);
                panelTop = 15 + headerHeight;
                listLeft = panelLeft;
                panelHeight = 171 - panelTop;
                panelCenterY = panelTop + (panelHeight >> 1);
                iconRight = listLeft + 12;
                iconCenterX = listLeft + (iconRight - listLeft >> 1);
                labelCenterX = listLeft + 28 - (listLeft + 28 - iconRight >> 1);
                scrollTop = panelTop + 10;
                scrollBottom = panelTop + panelHeight - 10;
                scrollInnerTop = scrollTop + 3;
                scrollInnerBottom = scrollBottom - 3;
                break;
            }
            case 7: {
                int base = 0;
                int slot = 0;
                n = 0;
                // each basics entry holds a normal and a damaged sprite id
                while (n < 28) {
                    // Slot 2n takes the normal id and slot 2n+1 the damaged id. A zero id leaves
                    // its slot null. The record's first short is not used here.
                    short normal = appearanceBasics[base + 1];
                    short damaged = appearanceBasics[base + 2];
                    if (normal != 0) {
                        sprites[slot] = Appearance.create(normal);
                    }
                    if (damaged != 0) {
                        sprites[slot + 1] = Appearance.create(damaged);
                    }
                    ++n;
                    slot += 2;
                    base += 3;
                }
                loadImage(567);
                collectGarbage();
                break;
            }
            case 9: {
                // Clears the four status slots and their totals before initHud builds the HUD.
                for (n = 4; --n >= 0; ) {
                    statusFlags[n] = 0;
                    statusTargets[n] = 0;
                    statusValues[n] = 0;
                    statusTimers[n] = 0;
                }
                statusTime = 0;
                statusBonus = 0;
                statusScore = 0;
                statusTotal = 0;
                initHud();
                pathNodes = new short[230];
                nodeCount = 0;
                mapStates = new short[230];
                pathSteps = new short[230];
                pathData = new short[230];
                tileFlags = new byte[115];
                furnitureGroupData = new short[160];
                currentMapType = (byte) 0;
                squares = null;
                squareFlags = null;
                // Units get ids 0 to 10, and regionalEffects is created with id 12.
                units = new ScriptPlayer[11];
                for (n = 0; n < 11; ++n) {
                    units[n] = new ScriptPlayer(n);
                }
                regionalEffects = new ScriptPlayer(12);
                miniScriptEntryDuration = new short[3];
                miniScriptEntryTime = new short[3];
                miniScriptLayerCount = new byte[3];
                miniScriptCurrentEntry = new byte[3];
                miniScriptVarInc = new byte[3];
                initQueue();
                pendingIds = new short[28];
                pendingValues = new short[28];
                pendingCount = 0;
                eventIds = new short[28];
                eventTimes = new short[28];
                eventArgs = new short[28];
                eventCount = 0;
                eventCursor = 0;
                gridValues = new short[7][8];
                gridTimes = new short[7][8];
                gridFlags = new byte[7][8];
                sims = new Sim[11];
                n = 11;
                while (--n >= 0)
                    sims[n] = null;
                Sim.resetAll();
                simSlots = new int[15];
                logMessage(0, "ContextMenu_init() < start >");
                // -2 in items and -1 in itemIcons mark empty entries. selectedItem uses -2 in the
                // same way for no selection.
                for (n = 0; n < items.length; ++n) {
                    items[n] = -2;
                    itemIcons[n] = -1;
                }
                selectedItem = -2;
                count = 2;
                logFormatted(0, "ContextMenu_init() < end >, time = {0}", 0);
                // The slot chosen in step 4 is kept aside while the state is reset or loaded. It
                // is put back before saveState writes the state.
                byte savedSlot = currentSlot;
                boolean reset = noSaveData;
                logMessage(0, "Progression_init() < start >");
                progressionStage = 1;
                if (reset) resetState();
                else loadState();
                progressionValue = 4194304;
                logFormatted(0, "Progression_init() < end >, time = {0}", 0);
                currentSlot = savedSlot;
                saveState();
                loadSounds();
                isLoading = false;
                break;
            }
            case 10:
                // Step 10 requests state 7 with argument 2 through the same path as applyLayout.
                setLayoutArgs(7, 2);
                break;
            default:
                break;
        }
        // loading screen with a progress bar for the first steps
        if (loadStep < 5) {
            graphics.setColor(9266272);
            fillRect(0, 0, 176, 204);
            graphics.setColor(13548469);
            fillRect(41, 92, 94, 20);
            if (loadStep > 0) {
                if ((n = loadStep * 22) > 88) n = 88;
                graphics.setColor(0);
                fillRect(44, 95, n, 14);
            }
            presentFrame();
        }
    }

    /**
     * Setting -1 means the next runStep call only draws an empty loading screen, and the call
     * after that runs step 0 again.
     */
    private static void resetStepOnZero(int n) {
        if (n == 0) loadStep = -1;
    }

    public static void applyLayout(int n, int n2) {
        setLayoutArgs(n, n2);
    }

    /**
     * Remembers the current state as the previous one and stores the requested state and argument
     * before queueing them with setPending.
     */
    public static void setLayoutArgs(int pH, int n2) {
        previousState = currentState;
        nextState = pH;
        nextStateArg = n2;
        setPending(pH, n2);
    }

    /**
     * All six wall states start at 0 except index 5, which starts at 1. The array is created if
     * step 5 has not run.
     */
    private static void loadDirections() {
        if (wallStates == null) wallStates = new byte[6];
        fillBytes(wallStates, 0);
        wallStates[5] = (byte) 1;
    }

    /**
     * Id 0 has a fixed cost of 4. Ids 1 to 10 read itemCosts at index id - 1.
     */
    private static short getItemCost(int i) {
        if (i == 0) return (short) 4;
        return itemCosts[i - 1];
    }

    /**
     * Segment 0 reads the wall state directly. Other segments extract a bit field from itemLevels
     * using the direction's mask and shift; for example, with mask 0x00F0 and shift 4, a level
     * word of 0x1234 gives 3.
     */
    public static byte getItemLevel(int segmentId, int direction) {
        if (segmentId == 0) return wallStates[direction];
        short mask = levelMasks[direction];
        short shift = levelShifts[direction];
        return (byte) ((itemLevels[segmentId - 1] & mask) >> shift);
    }

    /**
     * The gauge stays within 0 to 100; for example, 95 plus 10 gives 100.
     */
    public static void addGauge(int n, int gain) {
        mCapacity[n] = clampInt(mCapacity[n] + gain, 0, 100);
    }

    /**
     * Queues effect 10 for index 0 and effect 11 for any other index, then clamps the status to 0
     * to 100.
     */
    public static void addEnergy(int levelNr, int dLevel) {
        if (levelNr == 0) {
            addEffect(0, 10, -1);
        } else {
            addEffect(0, 11, -1);
        }
        mStatus[levelNr] = clampInt(mStatus[levelNr] + dLevel, 0, 100);
    }

    private static void initGameTime() {
        logMessage(0, "GameTime_init() < start >");
        dayCounter = 0;
        timeOfDay = 840;
        timeStopped = false;
        logFormatted(0, "GameTime_init() < end >, time = {0}", 0);
        // The values are 24320 minus ((r % 39 - 20) << 8), capped at 25600. A remainder of 0 gives
        // 29440, which is capped to 25600, and a remainder of 38 gives 19712.
        if (mAppearanceProgress == null) mAppearanceProgress = new short[11][3];
        int n = 11;
        while (--n >= 0) {
            int n4 = 3;
            while (--n4 >= 0)
                mAppearanceProgress[n][n4] = (short) Math.min(25600, 24320 - (nextRandom() % 39 - 20 << 8));
        }
        mCost = 0;
        bonusTime = 5;
        levelSum = new short[2][11];
        // Every entry of levelSum starts at -101.
        for (int totPoints = 0; totPoints < 2; totPoints++) {
            for (int i3 = 0; i3 < 11; i3++) {
                levelSum[totPoints][i3] = -101;
            }
        }
        activeFlags = new boolean[15];
        activeFlagCount = 0;
        mStatus = new int[2];
        mCapacity = new int[3];
        mResult = new boolean[10];
    }

    /**
     * The sum is clamped to 0 to 25600, the same cap used when the values were first randomised.
     */
    public static void addTileValue(int n, int n2, int v) {
        v += mAppearanceProgress[n][n2];
        mAppearanceProgress[n][n2] = (short) clampInt(v, 0, 25600);
    }

    /**
     * priceTable is read as records 8 shorts apart, one per progress value. When progress value k
     * is below record k's word 3, record k's word 2 is OR-ed into the result.
     */
    private static int computeFlags(int i) {
        short[] sProgress = mAppearanceProgress[i];
        short[] prices = priceTable;
        int flags = 0;
        int appearanceVarIndex = 0;
        for (int condIndex = 0; appearanceVarIndex < 3; condIndex += 8) {
            if (sProgress[appearanceVarIndex] < prices[condIndex + 3])
                flags |= prices[condIndex + 2];
            ++appearanceVarIndex;
        }
        return flags;
    }

    public static void addTime(int dT) {
        addEffect(0, 16, dT);
        // The total is capped at 30000; for example, 29990 plus 20 gives 30000.
        bonusTime = (short) ((bonusTime + dT > 30000) ? 30000 : bonusTime + dT);
    }

    /**
     * Has no effect once three flags are active. Otherwise it sets the flag and recounts all 15,
     * so setting a flag that is already set leaves the count unchanged.
     */
    public static void markFlag(int n) {
        if (activeFlagCount >= 3) return;
        activeFlags[n] = true;
        activeFlagCount = 0;
        int n5 = 0;
        while (n5 < 15) {
            if (activeFlags[n5]) activeFlagCount++;
            n5++;
        }
    }

    /**
     * Always clears the flag, then recounts all 15 so that activeFlagCount stays equal to the
     * number of set flags.
     */
    public static void clearFlag(int n) {
        activeFlags[n] = false;
        activeFlagCount = 0;
        int n5 = 0;
        while (n5 < 15) {
            if (activeFlags[n5]) activeFlagCount++;
            n5++;
        }
    }
}
