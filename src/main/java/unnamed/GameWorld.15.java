/*
 * Central game canvas that keeps the whole game's state in static fields and runs it as a numbered
 * state machine. dispatchStateEvent takes a state id and a phase (0 enter, 1 every frame, 2
 * leave). Most states hand each phase to one helper, while state 0 (play) and state 1 (front menu)
 * are written out inline. Entering play with init mode -1 parses a level resource into parallel
 * per-object arrays, decodes the map cells and layer grid, creates animations and places cursor
 * and camera; other modes reuse what is already loaded. The init mode reaches every phase-0
 * handler through pendingY, which is read first.
 */
package unnamed;

import dk.PMMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends GameCanvas implements Runnable {
    /**
     * Cast to MIDlet by the menu so the about text can read the MIDlet-Version application
     * property.
     */
    public static PMMIDlet midlet = null;
    private static int blinkCounter = 0;
    private static int frameCount = 0;
    public static int frameCounter = 0;
    private static int keysReleased = 0;
    private static int hitCount = 0;
    private static int keysPressedPrev = 0;
    private static int keysHeldNow = 0;
    private static short[][] itemTypeTable = {{53, -20, -22}, {48}, {-21}, {52, -2}, {54, -5}, {50, -1}, {56, -6}, {49},
            {51}, {55}, {57}};
    private static final int[] keyOrder = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics graphicsContext;
    private static boolean paused = false;
    private static final int[][] spawnLists = {new int[0], new int[0]};
    private static boolean dirtyFlag;
    private static int mapCellCount = 0;
    private static int cameraX;
    private static int cameraY;
    private static boolean isLoading;
    private static int dragStartX;
    private static int dragStartY;
    private static short cameraTarget;
    private static short heroY;
    private static boolean focusSaved;
    private static int scrollOffset;
    private static int scrollMax;
    private static int cameraY2;
    private static int npcNameId;
    private static int currentLevel;
    private static int currentStage;
    private static int cursorVelY;
    private static int activeCount;
    private static int menuOffset;
    private static int menuRows;
    private static int currentScreen;
    private static int cursorOffset;
    private static boolean dragging;
    private static short pageIconId;
    private static int pageTimer;
    private static int pageStep;
    private static int hoverTimer;
    private static short cursorFrame;
    private static short[] cursorFrames = new short[2];
    private static boolean aimEnabled;
    private static boolean cursorImagesLoaded = false;
    private static short tooltipTarget;
    private static byte tooltipWidth;
    private static byte tooltipHeight;
    private static byte currentSlot = -1;
    private static int itemCount;
    private static long lastFrameTime;
    private static Sprite[] dotLabels;
    private static int animTimer;
    private static byte animFrame;
    private static boolean dialogOpen = false;
    private static boolean needsReset = false;
    private static boolean initDone = false;
    /**
     * Holds a saved music playback position. The options screen stores Loader.getPosition() here
     * when music is switched off and resumes from it when music is switched back on.
     */
    private static int gold;
    private static byte[] dirX = {1, 0, -1, 0};
    private static int cursorIndex;
    private static short[] fCost;
    private static short[] cameFrom;
    /**
     * Allocated alongside layerTypes with one entry per layer cell (width × height) during a full
     * level load.
     */
    private static short[] nodeIndex;
    private static short lastIndex;
    private static int goalDx;
    private static int goalDy;
    private static short bonusCount;
    private static short currentStage2;
    private static int indexStride;
    public static byte[] dataBuffer;
    /**
     * Layer grid of width × height bytes, decoded from (count, value) runs in the level file. The
     * row width is also kept in indexStride.
     */
    private static byte[] layerTypes;
    /**
     * Receives the layer width during a full load. mapHeight, currentStage3 and mapOffsetY take
     * the layer height and the next two header bytes, in that order.
     */
    private static byte bonusCount2;
    private static byte mapHeight;
    public static byte currentStage3;
    public static byte mapOffsetY;
    private static short[] keyTable = {66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75, 76,
            77, 78, 0, 0, 0};
    private static boolean soundEnabled = true;
    private static boolean firstRun = true;
    public static byte difficulty;
    /**
     * Eight entries per save slot, starting at slot × 8. Each entry is a text id for one line of
     * that slot's description, or -1 for an unused line.
     */
    private static short[] enemyPositions = new short[8];
    /**
     * Ten bytes per save slot, copied over the default palette template when the slot screen
     * builds a preview.
     */
    private static byte[] levelData = new byte[10];
    /**
     * Six bytes per save slot: character at +0, rank at +2, class at +4 and frame set at +5.
     */
    private static byte[] paletteData = new byte[6];
    /**
     * Two rows of 11 values, copied into slotTable row by row when a save slot is loaded.
     */
    private static short[] tileIds = new short[22];
    /**
     * Three values, copied into stats[0] when a save slot is loaded.
     */
    private static short[] itemPositions = new short[3];
    /**
     * Flat byte stream that is spread across the ten choiceFlags rows, in row order, when a save
     * slot is loaded.
     */
    private static byte[] levelScript;
    private static boolean[] doorStates;
    /**
     * One flag per save slot. A confirmed delete (init mode 9) clears the entry for deleteSlot and
     * then calls saveState.
     */
    private static boolean[] flagsArray = new boolean[1];
    private static int currentSaveSlot = 0;
    private static boolean[][][] slotEnabled;
    private static byte[][] choiceFlags;
    private static int activeGroup = -1;
    private static int activeSlot;
    /**
     * Map width (cursorShift) and height (mapHeightTiles) in cells. They come from the two bytes
     * right after the level header.
     */
    private static byte cursorShift = 0;
    private static byte mapHeightTiles = 0;
    /**
     * Map extent in 16.16 fixed point: columns × 8 for viewOffsetX and rows × 4 for viewOffsetY.
     */
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int clearColor;
    /**
     * One packed int per map cell, rows × columns long. The low 16 bits come from the cell table
     * and the high 16 bits from the run-length block.
     */
    private static int[] cachedIds;
    /**
     * Receives, in order, the 16-bit values that follow the layer grid in the level file.
     */
    private static short[] tileOffsetA = new short[2];
    /**
     * Two image ids taken from the current difficulty's menuItems row during a full load.
     * pendingSizes holds the matching sizes.
     */
    private static short[] pendingIds = new short[2];
    private static short[] pendingSizes = new short[2];
    /**
     * One row per difficulty. During a full load, columns 0–3 are read as two (image id, size)
     * pairs.
     */
    private static short[][] menuItems = {{8, 111, 119, 49, -1, 0}, {168, 111, 279, 49, -1, 0},
            {328, 111, 439, 49, -1, 0}};
    /**
     * Value passed to the slot preview's update call on each frame of the slot screen.
     */
    private static int frameDelay = 40;
    public static int cameraX2;
    /**
     * Read right after updateCameraCentered, together with cameraPanY. Both are shifted to 16.16
     * to give the cursor fields and the camera corner.
     */
    public static short bestScore;
    public static short cameraPanY;
    public static byte[] keyBuffer = new byte[16];
    private static int activeSlot2;
    private static Sprite[] handleCache = new Sprite[10];
    public static byte gameMode;
    private static boolean eventFlag;
    private static int eventTimer;
    private static int eventCounter;
    private static int menuScreen;
    private static boolean menuFromGame = false;
    /**
     * Main-menu entry ids. The menu switches on these values (216, 217, 310–314), so the order of
     * entries does not matter to the handler. Entries 0–2 are replaced by -2 when their conditions
     * hold.
     */
    private static short[] bossFrames = {312, 313, 311, 216, 217, 314, 310};
    private static short[] helpTitles = {246, 242, 244};
    private static short[] helpTexts = {246, 243, 245};
    private static short[] subTopicTitles = {247, 249, 251, 253};
    private static short[] subTopicTexts = {248, 250, 252, 254};
    /**
     * Label ids for the options screen, rewritten every frame from the current settings.
     */
    private static short[] optionItems = {-2, -2, -2, -2, 316};
    /**
     * Slot screen list. Entry 0 is the save slot; the last entry is the delete action, 317
     * normally and -2 in delete mode.
     */
    private static short[] slotItems = new short[2];
    private static boolean deleteMode = false;
    private static int deleteSlot;
    private static int helpTitleId = -1;
    private static int helpTextId = -1;
    /**
     * The help list pair currently shown. Screen 2 compares menuLabelsA with helpTitles by
     * reference to tell the top list from the sub-topic list.
     */
    private static short[] menuLabelsA = helpTitles;
    private static short[] menuLabelsB = helpTexts;
    private static Sprite aboutText;
    private static Sprite[] slotTexts = new Sprite[1];
    private static byte[] slotClasses = new byte[1];
    private static byte[] slotCharacters = new byte[1];
    private static byte[] slotRanks = new byte[1];
    /**
     * One animated preview per save slot. It is created when the slot screen opens and is stopped
     * and dropped when the menu is left.
     */
    private static ColorTheme[] slotPreviews = new ColorTheme[1];
    private static byte[][] slotPalettes = new byte[1][];
    private static short[][] slotFrames = new short[1][];
    private static int selectedSlotItem = -1;
    private static short[][][] tileSets;
    private static short[][] lookColors;
    private static short[] classIcons;
    private static int argA;
    private static int[] hudSlotIds;
    private static short[][] stats;
    private static short[][] slotTable;
    private static Sprite slotInfoText;
    private static byte[] animData;
    private static byte[] transitionTable;
    private static int[] recentLevels;
    private static int[] recentTimes;
    private static int[][] recentHistory;
    public static ColorTheme[] sprites;
    /**
     * Length of every per-object array: objectCount plus 11 extra entries, set during a full level
     * load. It bounds the default-filling loop.
     */
    public static int cameraX3;
    /**
     * Number of objects read from the level file (sum of the two header counts). Only ids below it
     * hold file data.
     */
    public static int objectCount;
    /**
     * Raw 16-bit flags of each object record, exactly as read from the level file.
     */
    private static short[] unitFlags;
    /**
     * Per-object state bits, reset to 0x50 for every entry on load. The record loop then derives
     * bits 0x08 and 0x20 from the file flags.
     */
    private static short[] objectFlags;
    /**
     * X position of each object in 16.16 fixed point; a stored x of 3 becomes 3 << 16.
     */
    public static int[] objectX;
    /**
     * Y position of each object in 16.16 fixed point, taken from the record's y byte.
     */
    public static int[] heightTable;
    /**
     * Cleared to false for every object read from the level file.
     */
    private static boolean[] activeFlags;

    // Runs the init (phase 0), update (phase 1) or deinit (phase 2) step of the given state.
    private static void dispatchStateEvent(int state, int phase) {
        // A negative state id has no handler, so every phase is a no-op for it. Otherwise the
        // outer switch picks the state and the inner switch picks the phase; ids without a case
        // fall to default and do nothing.
        if (state < 0) {
            return;
        }
        switch (state) {
            case 0:
                switch (phase) {
                    case 0: {
                        // The init mode decides the path. -1 performs the full level load below;
                        // 2, 4, 5 and 6 reuse the loaded level; any other value only resets timers
                        // and enters mode 0. collectAfter records whether one more garbage
                        // collection is needed after setup.
                        int initMode = pendingY;
                        boolean collectAfter = false;
                        logFormatted(0, "StateInGame_init( {0} ) < start >", initMode);
                        // Image groups are released before collectGarbage so the collection can
                        // reclaim their memory ahead of any loading.
                        releaseImages(618, 60);
                        releaseImages(678, 1);
                        releaseImages(679, 1);
                        releaseImages(680, 25);
                        collectGarbage();
                        updateStatus();
                        boolean colorsNeeded = false;
                        boolean runLevelScript = false;
                        // firstEntry is true while menu flag 0 is unset. On first entry,
                        // setPending gets 5 as its third argument when a full load is under way
                        // and 0 otherwise; 5 is also the init mode that sets runLevelScript below.
                        boolean firstEntry = !hasMenuFlag(0);
                        if (firstEntry) {
                            setPending(0, 0, initMode == -1 ? 5 : 0, 0);
                        }
                        int mode = 0;
                        // Full load. audioReady stays true only for the duration of the load and
                        // is set back to false before this branch ends. The level index is
                        // difficulty, which also picks the menuItems row, the resource id and the
                        // level script.
                        if (initMode == -1) {
                            collectAfter = true;
                            audioReady = true;
                            collectGarbage();
                            collectGarbage();
                            byte level = difficulty;
                            logMessage(0, "SimWorldData_init() < start >");
                            collectGarbage();
                            for (int n = 0; n < 2; n++) {
                                // Even columns give ids and odd columns give sizes (n << 1 and n
                                // << 1 plus 1). For difficulty 1 this yields ids 168 and 279 with
                                // sizes 111 and 49, and each id is loaded as an image.
                                pendingIds[n] = menuItems[level][n << 1];
                                pendingSizes[n] = menuItems[level][(n << 1) + 1];
                                loadImage(pendingIds[n]);
                            }
                            // clearColor defaults to -1; only the listed difficulties replace it,
                            // so difficulty 1 keeps -1.
                            clearColor = -1;
                            switch (level) {
                                case 0:
                                case 2:
                                case 3:
                                    clearColor = 149366;
                                    break;
                                default:
                                    break;
                            }
                            // level header: counts packed into three 16-bit words
                            byte[] data = loadFileBytes(levelResourceIds[level]);
                            // Each header word is big-endian: the first byte is shifted into bits
                            // 8–15 and the second is masked to 0–255 so its sign is dropped. For
                            // header1 bytes 0x12 0x34 the word is 0x1234, giving firstObjects 0x34
                            // (52) and secondObjects 0x12 (18).
                            int header0 = data[0] << 8 & 0xff00 | data[1] & 0xff;
                            int header1 = data[2] << 8 & 0xff00 | data[3] & 0xff;
                            int header2 = data[4] << 8 & 0xff00 | data[5] & 0xff;
                            // spawnCount uses only the low four bits of header0, so at most 15
                            // spawn entries follow. header2 gives drawIndexValue in its low byte
                            // and unitKindTotal in its high byte.
                            short spawnCount = (short) (header0 & 0xf);
                            short firstObjects = (short) (header1 & 0xff);
                            short secondObjects = (short) (header1 >> 8 & 0xff);
                            short drawIndexValue = (short) (header2 & 0xff);
                            short unitKindTotal = (short) (header2 >> 8 & 0xff);
                            logMessage(0, "SimWorld_init() < start >");
                            drawIndex = drawIndexValue;
                            // The score table and the unit-kind list are zeroed and their counters
                            // reset. This makes the appends later in the load start at index 0.
                            unitListSize = 0;
                            int length = scoreTable2.length;
                            while (--length >= 0) {
                                scoreTable2[length] = 0;
                            }
                            spawnRange = 0;
                            choiceCursor = 0;
                            unitKinds = new short[unitKindTotal];
                            length = unitKinds.length;
                            while (--length >= 0) {
                                unitKinds[length] = 0;
                            }
                            unitKindCount = 0;
                            logMessage(0, "SimObject_init() < start >");
                            // Every per-object array is sized objectCount + 11. Level objects take
                            // ids 0 to objectCount - 1 in file order. The 11 further entries get
                            // the same defaults but no record.
                            objectCount = firstObjects + secondObjects;
                            int total = objectCount + 11;
                            cameraX3 = total;
                            unitFlags = new short[total];
                            objectFlags = new short[total];
                            objectX = new int[total];
                            heightTable = new int[total];
                            activeFlags = new boolean[total];
                            frameX = new short[total];
                            cellPositions = new short[total];
                            objectSizes = new short[total];
                            unitMarks = new byte[total];
                            frameIds = new short[total];
                            objectSlots = new short[total];
                            objectKinds = new short[total];
                            drawOrder = new short[total];
                            cameraX4 = 3;
                            logFormatted(0, "SimObject_init() < end >, time = {0}", 0);
                            effectIds = new int[10];
                            fillInts(effectIds, -1);
                            effectSprites = new ColorTheme[10];
                            turnCounter = 0;
                            bonusTimer = 0;
                            logMessage(0, "SimActorInteraction_init() < start >");
                            recentLevels = new int[5];
                            recentTimes = new int[5];
                            recentHistory = new int[5][10];
                            transitionTable = loadFileBytes((short) -26973);
                            logFormatted(0, "SimActorInteraction_init() < end >, time = {0}", 0);
                            monsterTimer = 0;
                            logFormatted(0, "SimWorld_init() < end >, time = {0}", 0);
                            // Defaults for every entry: objectFlags 80 (0x50), zero positions and
                            // sizes, and -1 in cellPositions, frameX and drawOrder. The record
                            // loop below overwrites only the level-object entries.
                            for (int n = 0; n < cameraX3; n++) {
                                objectFlags[n] = 80;
                                heightTable[n] = 0;
                                objectX[n] = 0;
                                cellPositions[n] = -1;
                                frameX[n] = -1;
                                objectSizes[n] = 0;
                                unitMarks[n] = 0;
                                drawOrder[n] = -1;
                            }
                            unitsCounted = 0;
                            unitsLoaded = 0;
                            // The map block starts at byte 6, right after the three header words.
                            // It holds one byte of rows, one of columns, then rows × columns
                            // big-endian 16-bit cell values. Both dimension bytes are signed, so a
                            // value above 127 reads as negative.
                            int pos = 6;
                            byte rows = data[pos++];
                            byte cols = data[pos++];
                            int cellCount = cols * rows;
                            cursorShift = cols;
                            mapHeightTiles = rows;
                            // Shifting by 3 and then 16 gives columns × 8 in fixed point, so 20
                            // columns give 160 << 16. dragStartX and dragStartY then subtract 176
                            // << 16 (11534336) and 204 << 16 (13369344) from these extents.
                            viewOffsetX = cols << 3 << 16;
                            viewOffsetY = rows << 2 << 16;
                            dragStartX = viewOffsetX - 11534336;
                            dragStartY = viewOffsetY - 13369344;
                            // cachedIds is filled through the local alias cells. This loop sets
                            // only the low 16 bits of each cell.
                            int[] cells = cachedIds = new int[cellCount];
                            for (int n = 0; n < cellCount; n++) {
                                cells[n] = (data[pos] << 8 & 0xff00 | data[pos + 1] & 0xff) & 0xffff;
                                pos += 2;
                            }
                            // skip is a 16-bit byte length counted from runStart. The layer block
                            // is located by this length, not by wherever the run loop stops.
                            int skip = data[pos] << 8 & 0xff00 | data[pos + 1] & 0xff;
                            pos += 2;
                            int runStart = pos;
                            // run-length encoded high words of the cells
                            int cell = 0;
                            // Each run is three bytes: an unsigned count, then a 16-bit value
                            // moved into bits 16–31 and OR-ed into that many consecutive cells.
                            // Because of the do-while, a count of 0 still touches one cell. Count
                            // 3 with value 0x0002 sets bit 17 in three cells.
                            while (cell < cellCount) {
                                int run = data[pos] & 0xff;
                                int high = (data[pos + 1] << 8 & 0xff00 | data[pos + 2] & 0xff) << 16 & ~0xffff;
                                do {
                                    cells[cell++] |= high;
                                } while (--run > 0);
                                pos += 3;
                            }
                            int offset = skip + runStart;
                            // The layer header is four bytes: width, height and two further
                            // values. Width is also stored as indexStride, and width × height
                            // sizes both layerTypes and nodeIndex.
                            byte layerWidth = data[offset++];
                            byte layerHeight = data[offset++];
                            byte stageValue = data[offset++];
                            byte offsetValue = data[offset++];
                            bonusCount2 = layerWidth;
                            mapHeight = layerHeight;
                            currentStage3 = stageValue;
                            mapOffsetY = offsetValue;
                            indexStride = layerWidth;
                            int layerSize = layerWidth * layerHeight;
                            layerTypes = new byte[layerSize];
                            nodeIndex = new short[layerSize];
                            int filled = 0;
                            // Layer cells come as two-byte (count, value) runs. Unlike the cell
                            // runs, the count is not masked, so it is signed, and the do-while
                            // writes the value at least once. A count of 4 with value 2 fills four
                            // cells with 2.
                            while (filled < layerTypes.length) {
                                int run = data[offset];
                                byte value = data[offset + 1];
                                do {
                                    layerTypes[filled++] = value;
                                } while (--run > 0);
                                offset += 2;
                            }
                            // A 16-bit count, then that many big-endian 16-bit values.
                            int tileCount = data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff;
                            offset += 2;
                            for (int n = 0; n < tileCount; n++) {
                                tileOffsetA[n] = (short) (data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff);
                                offset += 2;
                            }
                            int objPos = offset;
                            int objTotal = firstObjects + secondObjects;
                            // Object records come in file order: 16-bit type, 16-bit flags, one
                            // byte y, one byte x. When flag 0x04 is set, a 16-bit count follows,
                            // with two bytes per extra entry that are stepped over and not stored.
                            for (int n = 0; n < objTotal; n++) {
                                short objectType = (short) (data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff);
                                objPos += 2;
                                short flags = (short) (data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff);
                                objPos += 2;
                                // Both position bytes are signed, so a stored 0xFF is -1 and
                                // becomes -1 << 16 after the shift below.
                                byte posY = data[objPos++];
                                short posX = data[objPos++];
                                // Ids come from unitsCounted, so the array index equals the
                                // record's position in the file, and drawOrder starts as the
                                // identity order.
                                short id = unitsCounted;
                                activeFlags[id] = false;
                                unitFlags[id] = flags;
                                // Clearing 0x10 from the default 0x50 leaves 0x40. File flag 0x02
                                // (mirrored) adds 0x08 and file flag 0x08 adds 0x20, so a mirrored
                                // record with both flags ends at 0x68.
                                objectFlags[id] &= ~0x10;
                                boolean mirrored = (flags & 2) != 0;
                                if (mirrored) {
                                    objectFlags[id] |= 8;
                                }
                                if ((flags & 8) != 0) {
                                    objectFlags[id] |= 0x20;
                                }
                                objectX[id] = posX << 16;
                                heightTable[id] = posY << 16;
                                drawOrder[id] = id;
                                int tableIndex = 0;
                                short size = 0;
                                // Flag 0x10 selects objectTable, with 16 entries per type: size at
                                // +4, kind type at +7, slot at +8. Otherwise flag 0x20 selects
                                // objectTable2, with 3 entries per type: kind type at +0, slot at
                                // +1, size at +2. With neither flag, everything stays 0.
                                if ((flags & 0x10) != 0) {
                                    tableIndex = objectType << 4;
                                    size = objectTable[tableIndex + 4];
                                } else if ((flags & 0x20) != 0) {
                                    tableIndex = objectType * 3;
                                    size = objectTable2[tableIndex + 2];
                                }
                                // A mirrored object swaps the two bytes of its size. The cast
                                // keeps only the low 16 bits, so 0x0A05 becomes 0x050A.
                                objectSizes[id] = !mirrored ? size : (short) (size >> 8 | size << 8);
                                frameIds[id] = (short) tableIndex;
                                short slot = 0;
                                int kind = 0;
                                short kindType = 0;
                                if ((flags & 0x10) != 0) {
                                    kindType = objectTable[tableIndex + 7];
                                    slot = objectTable[tableIndex + 8];
                                } else if ((flags & 0x20) != 0) {
                                    kindType = objectTable2[tableIndex];
                                    slot = objectTable2[tableIndex + 1];
                                }
                                // Kind type 0 gives kind 1, whose slot is loaded as an image
                                // later. Type 1 gives kind 2, an animation whose slot is replaced
                                // by the next unitsLoaded index, so those slots run 0, 1, 2 and
                                // index handlers directly. Type 2 gives kind 4; other types leave
                                // kind 0.
                                switch (kindType) {
                                    case 0:
                                        kind = 1;
                                        break;
                                    case 1:
                                        kind = 2;
                                        slot = unitsLoaded++;
                                        break;
                                    case 2:
                                        kind = 4;
                                        break;
                                    default:
                                        break;
                                }
                                objectSlots[id] = slot;
                                objectKinds[id] = (short) kind;
                                unitsCounted++;
                                if ((flags & 4) != 0) {
                                    int extra = data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff;
                                    objPos += 2;
                                    for (int e = 0; e < extra; e++) {
                                        objPos++;
                                        objPos++;
                                    }
                                }
                            }
                            // Counts objects with kind bit 0x02 set, bit 0x01 clear and a slot
                            // other than -1, which is how handlers gets its length. Kind-2 slots
                            // come from unitsLoaded and are never -1, so each handlers[slot] write
                            // below stays in range.
                            int animatedCount = 0;
                            int remaining = objectCount;
                            while (--remaining >= 0) {
                                short slot;
                                short kind;
                                if ((slot = objectSlots[remaining]) != -1
                                        && (((kind = objectKinds[remaining]) & 1) == 0 && (kind & 2) != 0)) {
                                    animatedCount++;
                                }
                            }
                            handlers = new ColorTheme[animatedCount];
                            // Each spawn entry is four bytes: a low and a high 16-bit word joined
                            // into one int and appended to scoreTable2 at spawnRange. Low 0x0001
                            // and high 0x0002 store 0x00020001.
                            for (int n = 0; n < spawnCount; n++) {
                                int low = data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff;
                                int high = data[objPos + 2] << 8 & 0xff00 | data[objPos + 3] & 0xff;
                                objPos += 4;
                                scoreTable2[spawnRange++] = low & 0xffff | high << 16;
                            }
                            // Reading continues from objPos. The level layout is therefore header,
                            // map cells, cell runs, layer, tile values, objects, spawns and
                            // finally these unit kinds.
                            for (int n = 0; n < unitKindTotal; n++) {
                                short unitKind = (short) (data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff);
                                unitKinds[unitKindCount++] = unitKind;
                                objPos += 2;
                            }
                            finishWorldLoad();
                            // getInitialCode packs x in the low byte and y in the next byte. Each
                            // is cast to byte, so values above 127 turn negative, and is then
                            // shifted into 16.16. A code of 0x0305 centres on (5 << 16, 3 << 16).
                            short cursorStart = getInitialCode(0);
                            logMessage(0, "Cursor_init( startPos ) < start >");
                            resetAim();
                            // Cursor images 0 and 1 are loaded on the first full load only.
                            // Nothing here resets cursorImagesLoaded, so later loads reuse them.
                            if (!cursorImagesLoaded) {
                                cursorImagesLoaded = true;
                                loadImage(0);
                                loadImage(1);
                                cursorFrames[0] = 0;
                                cursorFrames[1] = 1;
                                cursorFrame = 0;
                            }
                            updateCameraCentered((byte) cursorStart << 16, (byte) (cursorStart >> 8 & 0xff) << 16);
                            // currentLevel and currentStage take bestScore and cameraPanY as they
                            // stand right after the centring call, shifted to 16.16.
                            currentLevel = bestScore << 16;
                            currentStage = cameraPanY << 16;
                            resetSnap();
                            logFormatted(0, "Cursor_init( startPos ) < end >, time = {0}", 0);
                            short cameraStart = getInitialCode(0);
                            logMessage(0, "Camera_init() < start >");
                            resetAim();
                            updateCameraCentered((byte) cameraStart << 16, (byte) (cameraStart >> 8 & 0xff) << 16);
                            // The camera repeats the same centring. Its corner then sits 88 << 16
                            // (5767168) left of and 102 << 16 (6684672) above that point.
                            cameraX = (bestScore << 16) - 5767168;
                            cameraY = (cameraPanY << 16) - 6684672;
                            cameraTarget = -1;
                            heroY = -8;
                            logFormatted(0, "Camera_init() < end >, time = {0}", 0);
                            // Second pass over the level objects. Kind bit 0x01 loads the slot as
                            // an image. Kind bit 0x02 builds an animation from the table chosen by
                            // the 0x10/0x20 flags and stores it at handlers[slot]. Objects with
                            // slot -1 are skipped.
                            for (int obj = 0; obj < objectCount; obj++) {
                                short flags = unitFlags[obj];
                                short animId = 0;
                                int table = 0;
                                if ((flags & 0x10) != 0) {
                                    table = 0;
                                } else if ((flags & 0x20) != 0) {
                                    table = 1;
                                }
                                short tableIndex = frameIds[obj];
                                short slot;
                                if ((slot = objectSlots[obj]) != -1) {
                                    short kind;
                                    if (((kind = objectKinds[obj]) & 1) != 0) {
                                        loadImage(slot);
                                    } else if ((kind & 2) != 0) {
                                        if (table == 0) {
                                            animId = objectTable[tableIndex + 8];
                                        } else if (table == 1) {
                                            animId = objectTable2[tableIndex + 1];
                                        }
                                        ColorTheme anim = ColorTheme.create(animId);
                                        handlers[slot] = anim;
                                        if (anim != null) {
                                            // The animation follows the mirrored bit 0x08 set in
                                            // objectFlags earlier, restarts, and jumps to a random
                                            // frame so copies of one animation do not play in
                                            // step. When create returns null, that handlers entry
                                            // stays empty.
                                            anim.setFlipped((objectFlags[obj] & 8) != 0);
                                            anim.restart();
                                            anim.setFrame(nextRandomBits() % anim.getFrameCount());
                                        }
                                    }
                                }
                            }
                            populateUnits(false);
                            resetUnitPositions();
                            logFormatted(0, "SimWorldData_init() < end >, time = {0}", 0);
                            collectGarbage();
                            collectGarbage();
                            logMessage(0, "ScriptHelper_init() < start >");
                            clearStack();
                            initQueue();
                            logFormatted(0, "ScriptHelper_init() < end >, time = {0}", 0);
                            removeEffect(-1000, 15);
                            loadImages(610, 2);
                            loadImages(612, 6);
                            startBuffers();
                            audioReady = false;
                            clearInput();
                            colorsNeeded = true;
                            // After a full load, colour ranges are always rebuilt, and the level
                            // script runs at once unless this is the first entry.
                            runLevelScript = !firstEntry;
                        } else {
                            // Non-loading entries reuse the loaded level. Mode 2 enters mode 2; 4
                            // rebuilds units and cursor snapping with audioReady held true
                            // meanwhile; 5 only reruns the level script; 6 enters mode 2 only when
                            // lookRow3 is not -1.
                            switch (initMode) {
                                case 2:
                                    mode = 2;
                                    break;
                                case 4:
                                    colorsNeeded = true;
                                    audioReady = true;
                                    populateUnits(true);
                                    resetUnitPositions();
                                    updateCursorSnap();
                                    startBuffers();
                                    audioReady = false;
                                    collectAfter = true;
                                    break;
                                case 5:
                                    runLevelScript = true;
                                    break;
                                case 6:
                                    if (lookRow3 != -1) {
                                        mode = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (runLevelScript) {
                            logMessage(0, "ScriptHelper: OnLevelInit() < start >");
                            // The script id comes from ItemDef.levelScriptIds indexed by
                            // difficulty, the same index that picked the level resource.
                            short script = ItemDef.levelScriptIds[difficulty];
                            ItemDef.runScript(script);
                            logMessage(0, "ScriptHelper: OnLevelInit() < end >");
                        }
                        if (colorsNeeded) {
                            determineColorRanges();
                        }
                        // mapCellCount is cleared on every entry except the first. Timers and
                        // event counters are then reset before setMode applies the mode chosen
                        // above.
                        if (!firstEntry) {
                            mapCellCount = 0;
                        }
                        initTimer();
                        eventFlag = false;
                        eventTimer = 0;
                        eventCounter = 0;
                        setMode((byte) mode);
                        logFormatted(0, "StateInGame_init() < end >, time = {0}", 0);
                        if (collectAfter) {
                            collectGarbage();
                        }
                        break;
                    }
                    case 1:
                        updateFrame();
                        break;
                    case 2:
                        logMessage(3, "StateInGame deinit() < START >");
                        // Leaving play depends on gameMode. In mode 1, an active session is saved
                        // and player input is locked. In mode 3, resources and the script are
                        // released and setMode(-1) is applied. Dialogs and shared state are
                        // cleared in every case.
                        switch (gameMode) {
                            case 1:
                                if (isSessionActive()) {
                                    saveSession();
                                    setPlayerInputLock(true);
                                }
                                break;
                            case 3:
                                releaseResources();
                                deinitScript();
                                setMode((byte) -1);
                                logMessage(3, "StateInGame deinit() < ONLEVELCHANGEUNLOAD! >");
                                break;
                            default:
                                break;
                        }
                        closeDialog();
                        clearAll();
                        // Buffers are stopped and memory collected unless argA is 3, 0, 16, 6 or
                        // 5; for those values the buffers keep running.
                        if (argA != 3 && argA != 0 && argA != 16 && argA != 6 && argA != 5) {
                            stopBuffers();
                            collectGarbage();
                        }
                        logMessage(3, "StateInGame deinit() < END >");
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (phase) {
                    case 0: {
                        // pendingY selects a screen (0 main, 3 about, 4 save slots) or an action:
                        // 7 and 8 open options and help from the game, 9 and 10 end a delete
                        // prompt, 11 resets save data. menuScreen takes the mode first and is
                        // overwritten where the mode is an action.
                        int initMode = pendingY;
                        logMessage(0, "StateMenu_init() < start >");
                        menuScreen = initMode;
                        switch (initMode) {
                            case 0: {
                                // Entries 0 and 1 are restored to 312 and 313 before their tests,
                                // so a -2 left from an earlier visit does not stick. Entries 0, 1
                                // and 2 become -2 when save flag 0 is set, when all slots are
                                // empty and when more-games is not ready, respectively.
                                if (!isMoreGamesReady()) {
                                    bossFrames[2] = -2;
                                }
                                menuScreen = 0;
                                cached4 = -1;
                                cached3 = -1;
                                cached2 = -1;
                                bossFrames[0] = 312;
                                int slot = 0;
                                boolean allSet;
                                // With one save slot, this loop checks isFlagSet(0) once. If the
                                // flag is set, slot becomes 1 and the slot > 0 test exits with
                                // allSet true; if not, it exits at once with allSet false.
                                while (true) {
                                    if (slot > 0) {
                                        allSet = true;
                                        break;
                                    }
                                    if (!isFlagSet(0)) {
                                        allSet = false;
                                        break;
                                    }
                                    slot++;
                                }
                                if (allSet) {
                                    bossFrames[0] = -2;
                                }
                                bossFrames[1] = 313;
                                if (allSlotsEmpty()) {
                                    bossFrames[1] = -2;
                                }
                                break;
                            }
                            case 3:
                                // The about text is text 315 formatted with the MIDlet-Version
                                // property from the application descriptor.
                                aboutText = GameUtil.loadText(315);
                                aboutText = GameUtil.format(aboutText,
                                        ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
                                break;
                            case 4:
                                selectedSlotItem = -1;
                                // Builds the list entry for save slot 0. It defaults to 318; when
                                // the slot is in use it becomes slot - 50 (here -50) and gets a
                                // description text, rank and class data, and an animated preview.
                                // handleCache keeps the text in both cases.
                                for (int slot = 0; slot <= 0; slot++) {
                                    slotItems[slot] = 318;
                                    loadState();
                                    if (isFlagSet(slot)) {
                                        int lineCount = 0;
                                        // Each slot owns eight entries of enemyPositions from slot
                                        // × 8, and every entry other than -1 counts as a line. The
                                        // lines are copied from the front of the block, so the
                                        // used entries are expected to come first.
                                        int first = slot << 3;
                                        for (int n = first; n < first + 8; n++) {
                                            if (enemyPositions[n] != -1) {
                                                lineCount++;
                                            }
                                        }
                                        slotTexts[slot] = new Sprite(lineCount, 0);
                                        slotTexts[slot].setLength(lineCount);
                                        int n = first;
                                        int line = 0;
                                        while (n < first + lineCount) {
                                            GameUtil.setLine(slotTexts[slot], line, enemyPositions[n]);
                                            n++;
                                            line++;
                                        }
                                        slotItems[slot] = (short) (slot - 50);
                                        // Character and frame set pick slotFrames from tileSets.
                                        // Character and class pick the preview look id from
                                        // lookColors.
                                        int base = slot * 6;
                                        slotClasses[slot] = paletteData[base + 4];
                                        slotCharacters[slot] = paletteData[base];
                                        slotRanks[slot] = paletteData[base + 2];
                                        byte frameSet = paletteData[base + 5];
                                        slotFrames[slot] = tileSets[slotCharacters[slot]][frameSet];
                                        // Each slot gets a fresh ten-byte template, and every byte
                                        // of it is then overwritten from levelData starting at
                                        // slot × 10; slot 0 copies levelData[0..9].
                                        slotPalettes[slot] = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                                        int paletteBase = slot * 10;
                                        int src = paletteBase;
                                        int dst = 0;
                                        while (src < paletteBase + slotPalettes[slot].length) {
                                            slotPalettes[slot][dst] = levelData[src];
                                            src++;
                                            dst++;
                                        }
                                        short lookId = lookColors[slotCharacters[slot]][slotClasses[slot]];
                                        slotPreviews[slot] = ColorTheme.createWithFlags(lookId, 17895696);
                                    }
                                    handleCache[slot] = slotTexts[slot];
                                }
                                // The last list entry is reset to 317, and delete mode ends each
                                // time this screen is entered.
                                slotItems[slotItems.length - 1] = 317;
                                deleteMode = false;
                                break;
                            case 7:
                                // Modes 7 and 8 are entered from inside the game. menuFromGame
                                // makes options and help leave through exitMenu instead of going
                                // to the main screen, and it skips the text and image loading
                                // below.
                                menuFromGame = true;
                                menuScreen = 1;
                                stopBuffers();
                                break;
                            case 8:
                                menuFromGame = true;
                                menuScreen = 2;
                                stopBuffers();
                                break;
                            case 9:
                            case 10: {
                                // Mode 9 clears the used flag of deleteSlot and saves; mode 10
                                // leaves it alone. Either way delete mode ends, and the menu goes
                                // to the main screen if no slot remains, otherwise back to the
                                // slot screen.
                                boolean confirmed = initMode == 9;
                                if (confirmed) {
                                    flagsArray[deleteSlot] = false;
                                    saveState();
                                }
                                deleteMode = false;
                                if (allSlotsEmpty()) {
                                    toggleFlag(0);
                                } else {
                                    toggleFlag(4);
                                }
                                menuScreen = 4;
                                break;
                            }
                            case 11:
                                resetSaveData();
                                toggleFlag(0);
                                break;
                            default:
                                break;
                        }
                        // Text packs 1 and 2 are loaded only if absent, and image 595 only for the
                        // main screen. None of this happens for menus opened from the game.
                        if (!menuFromGame) {
                            if (!GameUtil.isLoaded(1)) {
                                GameUtil.load(1);
                            }
                            if (!GameUtil.isLoaded(2)) {
                                GameUtil.load(2);
                            }
                            if (initMode == 0) {
                                loadImage(595);
                            }
                        }
                        initTimer();
                        logFormatted(0, "StateMenu_init() < end >, time = {0}", 0);
                        break;
                    }
                    case 1:
                        // Timers and blink advance every frame. The current screen runs only when
                        // updateDialog returns false, so an open dialog takes all input, while
                        // renderDialog and presentFrame run regardless.
                        updateTimer();
                        updateBlink();
                        if (!updateDialog()) {
                            switch (menuScreen) {
                                case 0: {
                                    drawBackground();
                                    drawTitlePanel(88, 5);
                                    boolean quit = false;
                                    int choice;
                                    // pickItemAt returns the picked index or -1. The action is
                                    // chosen by the id stored at that index, so an entry set to -2
                                    // matches no case.
                                    if ((choice = pickItemAt(49, 51, 79, 134, bossFrames, 5000, 5, 1, -1)) != -1) {
                                        switch (bossFrames[choice]) {
                                            case 216:
                                                toggleFlag(1);
                                                break;
                                            case 217:
                                                menuLabelsA = helpTitles;
                                                menuLabelsB = helpTexts;
                                                toggleFlag(2);
                                                break;
                                            case 310:
                                                quit = true;
                                                break;
                                            case 311:
                                                setLayoutArgs(14, 0);
                                                break;
                                            case 312:
                                                // The loop runs once for slot 0: when save flag 0 is
                                                // clear, currentSaveSlot becomes 0 before
                                                // setLayoutArgs(11, 0) is called.
                                                for (int slot = 0; slot <= 0; slot++) {
                                                    if (!isFlagSet(0)) {
                                                        currentSaveSlot = 0;
                                                        break;
                                                    }
                                                }
                                                setLayoutArgs(11, 0);
                                                break;
                                            case 313:
                                                toggleFlag(4);
                                                break;
                                            case 314:
                                                toggleFlag(3);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (quit) {
                                        // Quitting opens a dialog rather than acting at once. From
                                        // the next frame the dialog takes input through
                                        // updateDialog.
                                        openDialog(0, -1, 0, 1, -500, 0, 0);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Labels are rebuilt each frame from the live settings. Entry
                                    // 4 is 316 only outside the game and -2 inside it.
                                    optionItems[0] = (short) (Loader.musicEnabled ? 93 : 94);
                                    optionItems[1] = (short) (isActive() ? 104 : 103);
                                    optionItems[2] = (short) (soundEnabled ? 105 : 106);
                                    optionItems[3] = (short) (firstRun ? 107 : 108);
                                    optionItems[4] = menuFromGame ? (short) -2 : (short) 316;
                                    drawPlainBackground();
                                    int choice;
                                    // The list is centred on y = 102: with a list height of 80 it
                                    // starts at 102 - 40 = 62.
                                    if ((choice = pickListItem(49, 102 - (computeListHeight(optionItems, null, true) >> 1),
                                            79, 0, optionItems, 5000, 5, -1, -1)) != -1) {
                                        switch (choice) {
                                            case 0:
                                                Loader.musicEnabled = !Loader.musicEnabled;
                                                // Playback changes only while paused is set. Turning
                                                // music on resumes from the position kept in gold,
                                                // records the new position and plays sound 0.
                                                // Turning it off stores the current position in
                                                // gold, rewinds to 0 and stops.
                                                if (paused) {
                                                    Loader.pause();
                                                    if (Loader.musicEnabled) {
                                                        Loader.playFrom(gold);
                                                        gold = Loader.getPosition();
                                                        if (!menuFromGame && currentState != 15 && currentState != 3
                                                                && currentState != 0 && currentState != 21
                                                                && currentState != 17 && currentState != 18
                                                                && currentState != 4 && currentState != 19
                                                                && currentState != 20 && currentState != 13
                                                                && currentState != 16 && currentState != 6
                                                                && currentState != 5 && currentState != 14
                                                                && currentState != 8 && currentState != 2) {
                                                            playSoundById(0);
                                                            break;
                                                        }
                                                        playSoundById(0);
                                                        break;
                                                    }
                                                    gold = Loader.getPosition();
                                                    Loader.playFrom(0);
                                                    Loader.stop();
                                                }
                                                break;
                                            case 1: {
                                                boolean enabled = !isActive();
                                                active = enabled;
                                                if (enabled) {
                                                    drawHudRow(2);
                                                }
                                                break;
                                            }
                                            case 2:
                                                soundEnabled = !soundEnabled;
                                                break;
                                            case 3:
                                                firstRun = !firstRun;
                                                break;
                                            case 4:
                                                openDialog(3, 1, 11, -1, -500, 0, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        // Any pick in the options list is saved at once with
                                        // saveState, including a pick that only opens a dialog.
                                        saveState();
                                    }
                                    // A result of 0 leaves the screen. From the game it clears
                                    // menuFromGame and returns through exitMenu; otherwise it goes
                                    // to the main screen.
                                    if (chooseLayer(1, 0) == 0) {
                                        if (menuFromGame) {
                                            menuFromGame = false;
                                            exitMenu();
                                            break;
                                        }
                                        toggleFlag(0);
                                    }
                                    break;
                                }
                                case 2: {
                                    drawFrame(217);
                                    // Help has two levels, held in menuLabelsA and menuLabelsB.
                                    // Picking title 246 swaps in the sub-topic arrays and
                                    // preselects the first sub-topic text. Any other pick shows
                                    // its text on screen 5.
                                    int choice = pickItem(18, 23, 140, 164, menuLabelsA, 5);
                                    int nav = chooseLayer(1, 0);
                                    if (choice != -1) {
                                        helpTitleId = menuLabelsA[choice];
                                        activeSlot2 = 0;
                                        if (helpTitleId == 246) {
                                            menuLabelsA = subTopicTitles;
                                            menuLabelsB = subTopicTexts;
                                            helpTextId = subTopicTexts[activeSlot2];
                                            toggleFlag(2);
                                            break;
                                        }
                                        helpTextId = menuLabelsB[choice];
                                        toggleFlag(5);
                                        break;
                                    }
                                    // Leaving depends on which array menuLabelsA points to. From
                                    // the top list it exits the menu. From the sub-topic list it
                                    // restores the top arrays and stays on screen 2.
                                    if (nav == 0) {
                                        if (menuLabelsA == helpTitles) {
                                            if (menuFromGame) {
                                                menuFromGame = false;
                                                exitMenu();
                                                break;
                                            }
                                            toggleFlag(0);
                                            break;
                                        }
                                        menuLabelsA = helpTitles;
                                        menuLabelsB = helpTexts;
                                        activeSlot2 = -1;
                                        toggleFlag(2);
                                    }
                                    break;
                                }
                                case 3:
                                    drawFrame(314);
                                    drawPlain(15, 33, 146, 142, aboutText, 315, 4);
                                    // The about screen has no list, so chooseLayer gets -1 as its
                                    // first argument and only the leave result 0 is handled.
                                    if (chooseLayer(-1, 0) == 0) {
                                        toggleFlag(0);
                                    }
                                    break;
                                case 4: {
                                    // The slot 0 preview advances once per frame. In delete mode
                                    // the last entry becomes -2 and the list uses style 5000
                                    // instead of 5001.
                                    for (int slot = 0; slot <= 0; slot++) {
                                        if (slotPreviews[0] != null) {
                                            slotPreviews[0].update(frameDelay);
                                        }
                                    }
                                    drawPanel();
                                    drawBar(313);
                                    slotItems[slotItems.length - 1] = deleteMode ? (short) -2 : (short) 317;
                                    int style = deleteMode ? 5000 : 5001;
                                    int choice;
                                    // A new selection that is not -1 and at most 0 rebuilds that
                                    // slot's palette, caches it as image 618, and restarts the
                                    // preview so it starts over in its own colours.
                                    if ((choice = pickItemAt(5, 23, 44, 0, slotItems, style, 8, -1, -1)) != selectedSlotItem
                                            && choice <= 0) {
                                        selectedSlotItem = choice;
                                        int[] palette;
                                        if (slotPreviews[choice] != null
                                                && (palette = buildPalette(slotPalettes[choice], true)) != null) {
                                            cachePalette(618, palette);
                                            slotPreviews[choice].stop();
                                            slotPreviews[choice].restart();
                                        }
                                    }
                                    int slot = choice;
                                    // For a used slot, the 112 × 16 box at (59, 23) shows the rank
                                    // icon and class text. Both are centred on y = 31, the icon's
                                    // top being 31 minus half its height.
                                    if (choice >= 0 && slot <= 0 && isFlagSet(slot)) {
                                        drawItemFrame(59, 23, 112, 16, 0);
                                        if (!GameUtil.sameText(slotTexts[slot], (Sprite) null)) {
                                            int icon = hudSlotIds[slotRanks[slot]];
                                            int iconSpan = iconWidth(icon);
                                            short classTextId = classIcons[slotClasses[slot]];
                                            Sprite classText = loadTextById(classTextId);
                                            int textWidth = GameUtil.textWidth(classText, 0);
                                            int iconY = 31 - iconHeight(icon) / 2;
                                            // The row needs the text width plus the icon width
                                            // plus 12. If that fits in 112 the row is centred:
                                            // text 60 and icon 20 give 92, so the icon sits at 59
                                            // + 10 + 3 = 72 and the text at 98. Otherwise the icon
                                            // sits at 62 and the text wraps in the remaining
                                            // width.
                                            int rowWidth = textWidth + iconSpan + 6 + 6;
                                            int iconX;
                                            if (rowWidth < 112) {
                                                iconX = 59 + (112 - rowWidth) / 2 + 3;
                                                GameUtil.drawText(iconX + iconSpan + 6, 31, classText, 0, 6);
                                            } else {
                                                iconX = 62;
                                                int textOffset = iconSpan + 6;
                                                drawTextBox(textOffset + 59, 23, 112 - textOffset, 16, classTextId, 0);
                                            }
                                            drawAt(icon, iconX, iconY);
                                        }
                                        if (slotPreviews[slot] != null) {
                                            slotPreviews[slot].draw(115, 152, slotFrames[slot]);
                                        }
                                    }
                                    int confirmKey = -1;
                                    // Confirm (confirmKey 1) is offered only for the delete entry,
                                    // index 1, or for a slot in use.
                                    if (choice != -1 && (choice == 1 || isFlagSet(choice))) {
                                        confirmKey = 1;
                                    }
                                    int nav;
                                    if ((nav = chooseLayer(confirmKey, 0)) == 0) {
                                        if (deleteMode) {
                                            deleteMode = false;
                                            slotItems[1] = 317;
                                            activeSlot2 = 0;
                                            break;
                                        }
                                        toggleFlag(0);
                                        break;
                                    }
                                    // Processing continues only with a choice, and only when
                                    // chooseLayer returned 1 or, with confirm offered,
                                    // isUnitReady(1) holds. Anything else ends this frame's slot
                                    // handling.
                                    if (nav != 1 && (confirmKey == -1 || !isUnitReady(1)) || choice == -1) {
                                        break;
                                    }
                                    // Index 1 enters delete mode, points activeSlot2 at the first
                                    // used slot (0 if none) and sets entry 1 to -2.
                                    if (choice == 1) {
                                        deleteMode = true;
                                        activeSlot2 = 0;
                                        for (int n = 0; n <= 0; n++) {
                                            if (isFlagSet(n)) {
                                                activeSlot2 = n;
                                                break;
                                            }
                                        }
                                        slotItems[1] = -2;
                                        break;
                                    }
                                    if (isFlagSet(choice)) {
                                        // In delete mode, a used slot opens the delete prompt.
                                        // deleteSlot keeps the choice so init mode 9 knows which
                                        // flag to clear.
                                        if (deleteMode) {
                                            deleteSlot = choice;
                                            openDialog(2, 1, 9, 1, 1, 10, -1);
                                            break;
                                        }
                                        if (isFlagSet(choice)) {
                                            // Loading a slot: text packs 1–4 are unloaded and
                                            // level state is cleared before loadState. On failure
                                            // the menu returns to the main screen; on success the
                                            // slot's saved arrays are copied into their live
                                            // tables and the level is rebuilt.
                                            currentSaveSlot = choice;
                                            audioReady = true;
                                            GameUtil.unload(1);
                                            GameUtil.unload(2);
                                            GameUtil.unload(3);
                                            GameUtil.unload(4);
                                            resetMoreGames();
                                            clearLevelState();
                                            boolean loaded;
                                            if (!loadState()) {
                                                loaded = false;
                                            } else {
                                                int lineCount = 0;
                                                int first = currentSaveSlot << 3;
                                                for (int n = first; n < first + 8; n++) {
                                                    if (enemyPositions[n] != -1) {
                                                        lineCount++;
                                                    }
                                                }
                                                slotInfoText = new Sprite(lineCount, 0);
                                                slotInfoText.setLength(lineCount);
                                                int n = first;
                                                int line = 0;
                                                while (n < first + lineCount) {
                                                    GameUtil.setLine(slotInfoText, line, enemyPositions[n]);
                                                    n++;
                                                    line++;
                                                }
                                                // tileIds holds two rows of 11, with row r, column c
                                                // at r × 11 + c. itemPositions fills entries 0–2 of
                                                // stats[0].
                                                for (int row = 0; row < 2; row++) {
                                                    for (int col = 0; col < 11; col++) {
                                                        slotTable[row][col] = tileIds[row * 11 + col];
                                                    }
                                                }
                                                for (int k = 0; k < 3; k++) {
                                                    stats[0][k] = itemPositions[k];
                                                }
                                                int scriptPos = 0;
                                                // levelScript is read as one flat stream across ten
                                                // choiceFlags rows of differing lengths. Rows of
                                                // lengths 3 and 2 would take bytes 0–2 and 3–4.
                                                for (int row = 0; row < 10; row++) {
                                                    for (int col = 0; col < choiceFlags[row].length; col++) {
                                                        choiceFlags[row][col] = levelScript[scriptPos++];
                                                    }
                                                }
                                                // doorStates is copied only when activeGroup and
                                                // activeSlot are both set (not -1), and only as many
                                                // entries as that slotEnabled row holds.
                                                if (activeGroup != -1 && activeSlot != -1) {
                                                    int length = slotEnabled[activeGroup][activeSlot].length;
                                                    for (int k = 0; k < length; k++) {
                                                        slotEnabled[activeGroup][activeSlot][k] = doorStates[k];
                                                    }
                                                }
                                                // The order here matters: progress is restored
                                                // before the level is prepared, colour ranges are
                                                // built after that, and only then is progress
                                                // applied and the HUD refreshed.
                                                restoreProgress();
                                                prepareLevel();
                                                determineColorRanges();
                                                applyProgress(false);
                                                refreshHud();
                                                loaded = true;
                                            }
                                            // On success, music stops and setLayoutArgs(0, -1) is
                                            // called. audioReady returns to false on both
                                            // outcomes.
                                            if (loaded) {
                                                Loader.stop();
                                                setLayoutArgs(0, -1);
                                            } else {
                                                toggleFlag(0);
                                            }
                                            audioReady = false;
                                        }
                                    }
                                    break;
                                }
                                case 5:
                                    drawFrame(217);
                                    // Help text page showing the title and text ids chosen on
                                    // screen 2. Leaving returns to screen 2 with whichever help
                                    // arrays are active.
                                    drawImageItem(15, 33, 146, 4, helpTitleId, 3);
                                    drawImageItem(15, 52, 146, 127, helpTextId, 4);
                                    if (chooseLayer(-1, 0) == 0) {
                                        toggleFlag(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        renderDialog();
                        presentFrame();
                        break;
                    case 2:
                        closeDialog();
                        // When argA is 11, text packs 1–4 are unloaded, animData is reset to the
                        // default ten-byte template and directions are loaded. Image 595 and the
                        // slot 0 preview are released in every case.
                        if (argA == 11) {
                            GameUtil.unload(1);
                            GameUtil.unload(2);
                            GameUtil.unload(3);
                            GameUtil.unload(4);
                            resetMoreGames();
                            animData = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                            loadDirections();
                        }
                        releaseImage(595);
                        for (int slot = 0; slot <= 0; slot++) {
                            if (slotPreviews[0] != null) {
                                slotPreviews[0].stop();
                                slotPreviews[0] = null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // States 2 and 13 have no handler for any phase.
            case 2:
                break;
            case 3:
                switch (phase) {
                    case 0:
                        logMessage(0, "StateDialog_init() < start >");
                        initTimer();
                        logFormatted(0, "StateDialog_init() < end >, time = {0}", 0);
                        break;
                    case 1:
                        updateDialogState();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case 0:
                        // States 4 to 12 each hand their phases to helpers. The init helpers of
                        // states 4, 5, 7, 8, 9 and 12 receive pendingY; the others take no init
                        // mode.
                        initQuest(pendingY);
                        break;
                    case 1:
                        getItemCost();
                        break;
                    case 2:
                        clearQuestRefs();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (phase) {
                    case 0:
                        enterPauseMenu(pendingY);
                        break;
                    case 1:
                        updateMainMenu();
                        break;
                    case 2:
                        leaveGame();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (phase) {
                    case 0:
                        initIngameMenu();
                        break;
                    case 1:
                        drawMainMenu();
                        break;
                    case 2:
                        clearAll();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case 0:
                        enterState(pendingY);
                        break;
                    case 1:
                        updateState();
                        break;
                    case 2:
                        leaveState();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (phase) {
                    case 0:
                        resetStepOnZero(pendingY);
                        break;
                    case 1:
                        runStep();
                        break;
                    case 2:
                        clearInput();
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (phase) {
                    case 0:
                        initLookMenu(pendingY);
                        break;
                    case 1:
                        updatePlaying();
                        break;
                    case 2:
                        leaveLevel();
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (phase) {
                    case 0:
                        resetLookMenu();
                        break;
                    case 1:
                        updateLookMenu();
                        break;
                    case 2:
                        updateCombat();
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (phase) {
                    case 0:
                        enterProfessionMenu();
                        break;
                    case 1:
                        updateProfessionMenu();
                        break;
                    case 2:
                        exitStateMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (phase) {
                    case 0:
                        enterState2(pendingY);
                        break;
                    case 1:
                        updateNameEntry();
                        break;
                    case 2:
                        exitNameMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                break;
            case 14:
                switch (phase) {
                    case 0:
                        // The leave step of state 14 calls resetMoreGames, the same call the menu
                        // makes before loading a slot.
                        showMoreGames();
                        break;
                    case 1:
                        drawMoreGames();
                        break;
                    case 2:
                        resetMoreGames();
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                // State 15 passes pendingY to selectMenu on init and calls updateStage on leave.
                switch (phase) {
                    case 0:
                        selectMenu(pendingY);
                        break;
                    case 1:
                        updateIntro();
                        break;
                    case 2:
                        updateStage();
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // State 16 has only an init step. States 17 and 20 have no leave step, so nothing
                // is undone when they end.
                switch (phase) {
                    case 0:
                        initCallLack();
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (phase) {
                    case 0:
                        initNpcState(pendingY);
                        break;
                    case 1:
                        drawPairPanel();
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (phase) {
                    case 0:
                        enterNpcMenu();
                        break;
                    case 1:
                        drawNpcMenu();
                        break;
                    case 2:
                        resetScreen();
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (phase) {
                    case 0:
                        enterItemList();
                        break;
                    case 1:
                        drawItemMenu();
                        break;
                    case 2:
                        resetItemList();
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (phase) {
                    case 0:
                        initSettingsMenu();
                        break;
                    case 1:
                        drawSettingsMenu();
                        break;
                    default:
                        break;
                }
                break;
            // State 21 is the highest id handled; larger ids reach default and are ignored in
            // every phase.
            case 21:
                switch (phase) {
                    case 0:
                        initBufferState();
                        break;
                    case 1:
                        setBuffer();
                        break;
                    case 2:
                        clearBufferState();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
