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
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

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

    /**
     * Key bit masks for this frame and the previous one; a fresh press is a bit set in keysDown
     * and clear in keysPrevious.
     */
    private static int keysDown = 0;
    private static int keysPrevious = 0;
    /**
     * Public, unlike the private keysPrevious beside it, so code outside this class can read or
     * reset these pending key bits directly.
     */
    public static int keysPending = 0;
    private static int keysReleased = 0;
    private static int keysDownAlt = 0;
    private static int keysPreviousAlt = 0;
    private static int keysPendingAlt = 0;
    private static int keysReleasedAlt = 0;

    /**
     * Eleven rows of different lengths (three, one, one, two, two, two, two, then four rows of
     * one). Code walking this table has to use each row's own length rather than a fixed width.
     * The field is not final, so whole rows can be swapped at run time.
     */
    private static short[][] keyCodesByBit = {{53, -20, -22}, {48}, {-21}, {52, -2}, {54, -5}, {50, -1}, {56, -6},
            {49}, {51}, {55}, {57}};
    /**
     * Holds each value from 0 to 7 exactly once, so reading through it visits all eight directions
     * without repeats. final fixes only the array reference; its elements can still be written,
     * which would break that one-to-one mapping.
     */
    private static final int[] spriteTransforms = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics graphicsContext;
    /**
     * Current drawing target for every draw helper; graphicsContext keeps the screen's Graphics so
     * setGraphicsTarget(-1) can return to it.
     */
    public static Graphics graphics;
    private static boolean soundsLoaded = false;
    /**
     * Both rows are zero-length, so a loop over either runs no times, and reading element 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[][] randomSoundSets = {new int[0], new int[0]};
    private static boolean dirtyFlag;
    /**
     * Incremented at the start of every updateFrame call, so it counts frames.
     */
    private static int entryFrameCount = 0;
    /**
     * Camera offset in 16.16 fixed point, set by centerCamera so the focus point sits mid-screen.
     */
    private static int cameraX;
    private static int cameraY;
    // True while the view is still scrolling towards its target
    private static boolean cameraMoving;
    // Largest scroll position of the view
    private static int cameraMaxX;
    private static int cameraMaxY;
    // Object the view follows; -1 follows the cursor, -2 a fixed point
    private static short cameraTarget;
    /**
     * The value -8 marks that savedCameraTarget has already been moved into cameraTarget by restoreCameraTarget.
     */
    private static short savedCameraTarget;
    private static boolean focusSaved;
    /**
     * Vertical camera target of the last world update in 16.16, stored before the 102-unit
     * centring offset is removed.
     */
    private static int cameraTargetY;
    private static int scrollOffset;
    private static int currentScreen;
    /**
     * Shifts the camera target off centre. A positive bias b leaves the target b from the scroll
     * origin (88 - 88 + b cancels the centring). A negative bias leaves it 176 + b from the
     * origin, since 88 is subtracted twice. Zero keeps it centred. The vertical bias works the
     * same way around 102, so a negative one gives 204 + b.
     */
    private static int cameraBiasX;
    private static int cameraBiasY;
    /**
     * Cursor position in 16.16 fixed point; updateCursorSnap shifts it right by 16 to get pixels.
     */
    private static int cursorPosX;
    private static int cursorPosY;
    /**
     * Direction of cursor travel; when both are zero updateCursorSnap searches for nothing.
     */
    private static int cursorVelX;
    private static int cursorVelY;
    /**
     * Offset from the cursor to the chosen snap point in 16.16 fixed point, set when a snap target
     * is found.
     */
    private static int cursorInputX;
    private static int cursorInputY;
    private static int cursorDestX;
    private static int cursorDestY;
    /**
     * Set while the cursor glides toward cursorDestX/cursorDestY. During the glide the velocity is
     * applied with a step of 1 instead of the frame step, and new direction keys only latch
     * clickLatched. The glide ends once the cursor passes its destination.
     */
    private static boolean cursorGliding;
    /**
     * Object under the cursor, or -1. Indices below objectCount are map objects; higher ones are
     * party members offset by objectCount. While it is set and the cursor gets no input, the
     * cursor is snapped onto this object every frame.
     */
    private static short snapTarget;
    /**
     * Pixel position of the best candidate seen so far during updateCursorSnap.
     */
    private static int snapPointX;
    private static int snapPointY;
    /**
     * Set to 350 on each directional move and counted down by the frame step. While it is
     * positive, the hover is kept and clickLatched stays set.
     */
    private static int hoverTimer;
    /**
     * Index into cursorFrames, recomputed every world update: 1 while an object is hovered, 0
     * otherwise.
     */
    private static short cursorFrameIndex;
    private static short[] cursorFrames = new short[2];
    /**
     * When true, map mode neither draws the cursor nor reads direction or click keys.
     */
    private static boolean aimEnabled;
    private static boolean cursorImagesLoaded = false;
    /**
     * Tooltip lifetime: set to 1000 when a tooltip opens and reduced by the frame step, and the
     * step that brings it to zero or below hides the tooltip. A new tooltip is only built while it
     * is exactly 0. A directional move resets it to 0.
     */
    private static int tooltipTimer;
    /**
     * True while the hover tooltip is shown. Map mode draws the tooltip box beside the cursor only
     * while it is set.
     */
    private static boolean tooltipShown;
    /**
     * Object the tooltip text was last built for. Text and size are recomputed only when the
     * hovered object differs from it.
     */
    private static short lastHovered;
    /** Tooltip string resource ID. */
    private static short tooltipTextId;
    /** Tooltip width in pixels. */
    private static byte tooltipWidth;
    /** Tooltip height in pixels. */
    private static byte tooltipHeight;
    /**
     * Starts at -1, which can never equal an array index, so a comparison against any real menu
     * number fails until this is set.
     */
    private static byte languageIndex = -1;
    private static Text[] textPool;
    private static int textPoolIndex;
    private static long lastFrameTime;
    private static Text[] dotLabels;
    private static int animTimer;
    private static byte animFrame;
    private static boolean noSaveData = false;
    private static boolean saveMissing = false;
    private static boolean initDone = false;
    /**
     * Holds a saved sound volume. The options screen stores Sound.getVolume() here
     * when sound is switched off and restores it with Sound.setVolume when sound is switched back on.
     */
    private static int savedVolume;
    /**
     * Paired with directionDy by index, this gives the four unit steps (1,0), (0,1), (-1,0) and
     * (0,-1). Indices i and (i + 2) & 3 always point in opposite directions; for example, 1 gives
     * (0,1) and 3 gives (0,-1).
     */
    private static byte[] dirX = {1, 0, -1, 0};
    private static byte[] dirY = {0, 1, 0, -1};
    private static int openCount;
    /**
     * openList, fCost, gCost and cameFrom stay null until they are allocated, so
     * touching any of them earlier throws NullPointerException. Because they are read by a shared
     * index, they need equal lengths.
     */
    private static short[] openList;
    /**
     * fCost, gCost and cameFrom are indexed by the compact slot from nodeSlot, not by map cell.
     */
    private static short[] fCost;
    private static short[] gCost;
    private static short[] cameFrom;
    /**
     * Allocated alongside layerTypes with one entry per layer cell (width × height) during a full
     * level load.
     */
    private static short[] nodeIndex;
    private static short nodeSlotCount;
    /**
     * Goal cell relative to the layer origin (layerOriginX, layerOriginY), set by findPath for its
     * heuristic.
     */
    private static int goalDx;
    private static int goalDy;
    private static short goalNode;
    private static short startNode;
    private static int indexStride;
    /**
     * Public and null until assigned; findPath writes the found path here as x/y byte pairs, which
     * Sim.findPath reads.
     */
    public static byte[] pathBuffer;
    /**
     * Undo log for blocked tiles: entry n uses indices 2n and 2n+1 for the cell index and its
     * previous type, and tileUndoCount counts the entries.
     */
    private static short[] tileUndoLog;
    private static byte tileUndoCount;
    /**
     * Layer grid of width × height bytes, decoded from (count, value) runs in the level file. The
     * row width is also kept in indexStride.
     */
    private static byte[] layerTypes;
    /**
     * Receives the layer width during a full load. layerRows, layerOriginX and layerOriginY take
     * the layer height and the next two header bytes, in that order.
     */
    private static byte layerCols;
    private static byte layerRows;
    public static byte layerOriginX;
    public static byte layerOriginY;
    /**
     * Lines up index by index with unlockTextIds; both have 26 entries. At indices 5 to 14 both
     * hold -1. At 15 to 17 this table holds 0 while the right one holds 119 to 121. At 23 to 25
     * this one holds 0 and the right one -1. Adding an entry to one table without the other shifts
     * every later pair.
     */
    private static short[] unlockTitleIds = {66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75,
            76, 77, 78, 0, 0, 0};
    /**
     * Each of its 26 entries pairs with the same index in unlockTitleIds. Indices 0 to 4 run 79 to 83
     * against 66 to 70 on the left, a constant gap of 13. Indices 18 to 22 run 87 to 91 against 74
     * to 78, also a gap of 13.
     */
    private static short[] unlockTextIds = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121,
            87, 88, 89, 90, 91, -1, -1, -1};
    private static boolean freeWill = true;
    private static boolean askToSave = true;
    public static byte currentLevel;
    private static boolean savePromptPending = false;
    /**
     * These initial sizes only matter before the first load, because loadGame replaces each array
     * with one of the saved length.
     */
    private static short[] savedNames = new short[8];
    /**
     * Ten bytes per save slot, copied over the default palette template when the slot screen
     * builds a preview.
     */
    private static byte[] savedPalettes = new byte[10];
    /**
     * Six bytes per save slot: character at +0, rank at +2, class at +4 and frame set at +5.
     */
    private static byte[] savedSimInfo = new byte[6];
    /**
     * Two rows of 11 values, copied into relationships row by row when a save slot is loaded.
     */
    private static short[] savedRelations = new short[22];
    /**
     * Three values, copied into simNeeds[0] when a save slot is loaded.
     */
    private static short[] savedPlayerStats = new short[3];
    /**
     * Flat byte stream that is spread across the ten chosenLinks rows, in row order, when a save
     * slot is loaded.
     */
    private static byte[] savedChosenLinks;
    private static boolean[] savedSlotEnabled;
    /**
     * Used as a bit set of unlocked items: bit n set means item n is unlocked, so item indexes
     * must stay below 32.
     */
    private static int unlockedItems;
    /**
     * Base value 34, kept in a non-final field, so it can be moved at run time without touching
     * the tables that store ids directly.
     */
    private static short availableLevelMask = 34;
    /**
     * A one-element array rather than a plain boolean. Any code holding this array reference can
     * change element 0, and every other holder then sees the new value.
     */
    private static boolean[] slotUsed = new boolean[1];
    private static int currentSaveSlot = 0;
    /**
     * ruleTutorials, ruleQuests, ruleLevels, ruleNextActions, ruleNextArgs and ruleLevelMasks are six parallel
     * four-entry tables, so rule n is described by element n of each. ruleQuests holds an int
     * array of required quests per rule, each currently one entry long. applyUnitRules fires a rule
     * whose tutorial is unseen once all its quests are done.
     */
    private static byte[] ruleTutorials = {1, 2, 3, 4};
    private static int[][] ruleQuests = {{5}, {7}, {8}, {9}};
    private static int[] ruleLevels = {-1, 2, -1, -1};
    private static int[] ruleNextActions = {9, 0, 0, 0};
    private static int[] ruleNextArgs = {-1000, -1, 0, 0};
    /**
     * Value each rule stores into availableLevelMask: 123 and 127 for the first two, -1 for the last two.
     */
    private static short[] ruleLevelMasks = {123, 127, -1, -1};
    /**
     * Starts at 1000, a non-final value that can be changed at run time.
     */
    private static int turnTimer = 1000;
    /**
     * Per-group arrays indexed by group number: questGivers is the sequence id matched by
     * triggerSequence, questStartActions is the action started on activation, questStepCounts is the number of
     * steps, and questNeedsA and questNeedsB hold prerequisite and gating bits.
     */
    private static short[] questGivers;
    private static short[] questStartActions;
    private static byte[] questStepCounts;
    private static short[] questLabels;
    private static short[] questNames;
    private static short[][] questIntros;
    private static int[] questNeedsA;
    private static int[] questNeedsB;
    private static short[][][] stepTitles;
    private static byte[][] slotCounts;
    /**
     * Slot tables are indexed [group][step][i]; for a given i, slotType holds
     * the kind and slotParams holds its values, with element 0 compared to a minigame id.
     */
    private static boolean[][][] slotEnabled;
    /**
     * Slot entry kinds indexed by group, slot and entry; only kind 2 takes part in the periodic
     * turnTimer event.
     */
    private static byte[][][] slotType;
    /**
     * Parameters matching slotType entry for entry; for a kind-2 entry, element 1 is passed to
     * notifyEvent and getRankIndex.
     */
    private static short[][][][] slotParams;
    private static short[][][] slotHandlers;
    private static byte[][] linkCounts;
    private static short[][][][] linkPages;
    private static short[][][] linkActions;
    private static boolean[][][] linkDone;
    private static byte[][][] stepSpawns;
    /**
     * One bit per group, set when the group's last step is passed; read by isQuestDone.
     */
    private static int completedMask;
    /**
     * Indexed [group][step]; holds the chosen entry, or -2 when the step after a done entry is
     * reached.
     */
    private static byte[][] chosenLinks;
    /**
     * Ids of the groups that can be started; the first -1 ends the list.
     */
    private static byte[] offeredQuests;
    /**
     * Key/value pairs at even/odd indexes, built by buildChoiceList and searched by findPairValue.
     */
    private static int[] pendingPairs;
    /**
     * A value of -1 means no trigger cell is selected, which skips the trigger scan in
     * initMinigame.
     */
    private static int activeGroup = -1;
    private static int lastCompletedQuest = -1;
    private static int activeStep;
    /**
     * While false, map mode advances tutorialTime for a pending action; while true, that timer is
     * left alone.
     */
    private static boolean showCompletedQuest;
    /**
     * One-shot request: the next frame with an active group and slot calls fireSlotEvents once and
     * clears the flag.
     */
    private static boolean slotsChanged;
    /**
     * Advanced by the frame step at the start of every frame, before any mode-specific work;
     * rightTimer likewise.
     */
    private static Appearance leftTimer;
    private static Appearance rightTimer;
    /**
     * gateProfessions, gateFlags and gateQuests pair up by position. The masks equal 1 << 30 and 1
     * << 29, single separate bits, so OR-ing them together never lets one hide the other.
     */
    private static int[] gateProfessions = {0, 2};
    private static int[] gateFlags = {1073741824, 536870912};
    private static int[] gateQuests = {0, 1};
    /**
     * Map width (mapCols) and height (mapRows) in cells. They come from the two bytes
     * right after the level header.
     */
    private static byte mapCols = 0;
    private static byte mapRows = 0;
    /**
     * Map extent in 16.16 fixed point: columns × 8 for mapExtentX and rows × 4 for mapExtentY.
     */
    private static int mapExtentX;
    private static int mapExtentY;
    /**
     * Colour used to clear a cache block before its tiles are drawn; a negative value skips the
     * clear, so the block image keeps its old pixels under the new tiles.
     */
    private static int clearColor;
    /**
     * One packed int per map cell, rows × columns long. The low 16 bits come from the cell table
     * and the high 16 bits from the run-length block.
     */
    private static int[] mapCells;
    /**
     * Receives, in order, the 16-bit values that follow the layer grid in the level file.
     */
    private static short[] tileFirstIds = new short[2];
    /**
     * Two image ids taken from the levelTileImages row of currentLevel during a full load.
     * tileImageCounts holds the matching sizes.
     */
    private static short[] tileImageBases = new short[2];
    private static short[] tileImageCounts = new short[2];
    /**
     * Three rows of six shorts. Within every row the third value is the first plus the second; for
     * example, 8 + 111 = 119 and 168 + 111 = 279. The first value steps by 160 from row to row.
     * Keep the third value in step when editing the first or second.
     */
    private static short[][] levelTileImages = {{8, 111, 119, 49, -1, 0}, {168, 111, 279, 49, -1, 0},
            {328, 111, 439, 49, -1, 0}};
    /**
     * File id of each level's map file, indexed by the level number like levelTileImages.
     */
    private static final short[] levelResourceIds = {2000, 2001, 2002};
    /**
     * Fixed at 40 at start-up, but not final, so it can be changed at run time.
     */
    private static int frameDelay = 40;
    /**
     * Speed factor passed to fixedMul for the camera glide and for the HUD panel slide speeds.
     */
    public static int timeScale;
    private static long lastTick;
    /**
     * Block cache, one entry per slot: blockCacheX holds the block's map x, blockCacheY its map y and
     * blockCacheStamp the stamp of its last use. The lowest stamp is evicted first, and slot s renders
     * into image id s + 1742.
     */
    private static int[] blockCacheX;
    private static int[] blockCacheY;
    /**
     * While this stays null, every entry into the pause menu runs startBuffers again.
     */
    private static int[] blockCacheStamp = null;
    /**
     * Stamp written into blockCacheStamp when a block is drawn; drawMap increments it once per call.
     */
    private static int blockCacheClock;
    // Tile under the cursor (16.16 fixed point)
    private static int pickTileCol;
    private static int pickTileRow;
    /**
     * Read right after projectToView, together with projectResultY. Both are shifted to 16.16
     * to give the cursor fields and the camera corner.
     */
    public static short projectResultX;
    /**
     * The other projectToScreen result, copied into tileY or into the camera target row.
     */
    public static short projectResultY;
    /**
     * Two entries, 8 and 12; any index outside 0 to 1 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] buttonSizes = {8, 12};
    /**
     * All four values are below 2^24, so each fits the 0xRRGGBB form that Graphics.setColor(int)
     * takes without touching the top byte.
     */
    private static final int[] colorTable = {16386839, 127128, 54015, 10121262};
    /**
     * Sixteen public byte slots, zero-filled at start-up, that any class can read or write.
     */
    public static byte[] standPos = new byte[16];
    /**
     * Shared scratch vectors that updateCursorSnap overwrites on every candidate: tempPos holds
     * the cursor velocity, tempVel the offset to the candidate.
     */
    private static int[] tempPos = new int[2];
    /**
     * Scratch pair holding the cursor velocity for the overshoot test against tempPos.
     */
    private static int[] tempVel = new int[2];
    /**
     * Chooses the menu anchor. 0 places it at x 92 below the info panel. 1 places it at x 5 below
     * the taller of the message and queue panels. Any other value places it at x 48 from the top.
     */
    private static int menuSide;
    /**
     * Row returned by layoutMenu; negative means no row is chosen.
     */
    private static int menuSelection;
    /**
     * Number of items in the menu list; 0 makes handleMenuInput run with direction -1, any other
     * value gives 1.
     */
    private static int menuItemCount;
    /**
     * items and itemIcons both have 32 slots, so one index can address both; that
     * breaks if either array is resized alone.
     */
    private static int[] itemIcons = new int[32];
    /**
     * Three ids in the order 571, 576, 574, not ascending, so code stepping through this table
     * reads them in that order.
     */
    private static int[] iconIds = {571, 576, 574};
    /**
     * While set, the action menu is laid out again every menu frame and the message timer does not
     * count down.
     */
    private static boolean menuLayoutDirty = true;
    /**
     * Item codes; -2 marks an empty entry, and both clearItems and countFilled rely on that value.
     */
    private static short[] items = new short[32];
    /**
     * Starts at -2 rather than -1, so it differs from both zero and -1 until a real value is
     * stored.
     */
    private static int lastSelectedItem = -2;
    /**
     * Copies GameUtil.allLinesLimit once, when this class is initialised. Because it is an int,
     * later changes to the source field are not reflected here.
     */
    private static int allLines = GameUtil.allLinesLimit;
    /**
     * slideTextIds, slideShift, slideState, slideTime and slideMaxShift are five parallel arrays of
     * eight slots each, so at most eight entries fit at once. Start times are longs, which suits
     * millisecond clock values.
     */
    private static int[] slideTextIds = new int[8];
    private static int[] slideShift = new int[8];
    private static int[] slideState = new int[8];
    private static long[] slideTime = new long[8];
    private static int[] slideMaxShift = new int[8];
    /**
     * slideNext and slideOverflow both start at zero; slideNext wraps before it reaches 8
     * to fit the slot arrays.
     */
    private static int slideNext = 0;
    private static int slideOverflow = 0;
    /**
     * Four ints, zero-filled at start-up; the clip set by setClipRegion is
     * kept by Graphics and only copied here by saveClip.
     */
    private static int[] savedClip = new int[4];
    /**
     * Index of the highlighted list row, kept across frames; -1 means none, and drawList then
     * gives it to the first selectable row it draws.
     */
    private static int highlightedRow;
    /**
     * The last row drawList saw that was selectable or hidden; key 32 moves the selection back to
     * it.
     */
    private static int lastSelectableRow;
    /**
     * Manual scroll line, -1 until first drawn; autoScrollOffset, scrollTime and scrollState are the
     * automatic vertical scroll, with the same 0, 2, 1 states as the slide slots.
     */
    private static int scrollPos;
    private static int autoScrollOffset;
    private static long scrollTime;
    private static int scrollState;
    private static boolean blinkState;
    /**
     * System time in ms after which updateBlink flips blinkState; starting at 0, the first call
     * flips at once.
     */
    private static long blinkDeadline;
    /**
     * Three rows of two colours. In row 2 both values are equal, so blending between them gives
     * one solid colour.
     */
    private static int[][] colorPairs = {{3153945, 9974294}, {3153945, 6955792}, {11370548, 11370548}};
    /**
     * All three border entries hold the same value, while frameHighlights below repeats only at indices
     * 0 and 2.
     */
    private static int[] frameColors = {11370548, 11370548, 11370548};
    private static int[] frameHighlights = {12352786, 7948833, 12352786};
    /**
     * Six rows of four bytes. Rows 4 and 5 are identical ({2, 0, 1, 0}), so choosing either gives
     * the same layout.
     */
    private static byte[][] layoutParams = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 0, 0, 0}, {2, 0, 1, 0},
            {2, 0, 1, 0}};
    /**
     * Ten slots that all start null; each must be filled before it is drawn.
     */
    private static Text[] handleCache = new Text[10];
    /**
     * statWarningItems, statLabelIds, statLabelWidths and statLow each have three entries and
     * pair by index, e.g. item 2 with label 494 and width 11. statWarningItems is final in reference
     * only.
     */
    private static final byte[] statWarningItems = {2, 3, 4};
    /**
     * Per stat, the label image and its width, read in parallel by index.
     */
    private static short[] statLabelIds = {494, 495, 496};
    /**
     * Width of each stat's warning label. The warning panel is the sum of the active widths with a
     * gap of 3 between neighbours.
     */
    private static short[] statLabelWidths = {11, 11, 9};
    /**
     * When set, stops the music state from turning back toward 0 while a stat is low.
     */
    private static boolean inMinigame;
    /**
     * Low flag per player stat with hysteresis: set below 8960, cleared above 8960, and left
     * unchanged at exactly 8960.
     */
    private static boolean[] statLow = new boolean[3];
    /**
     * Four-state cycle. State 0 slides statPanelY down to its floor and then enters 3. State 3
     * unlocks the low-stat channels. State 1 slides the volume up to its ceiling and then enters
     * 2. State 2 waits. With no low stat, states 0 and 3 move to 1.
     */
    private static byte statPanelState;
    /**
     * 16.16 value held between 11862016 (181) and 13369344 (204) by the statPanelState slide.
     */
    private static int statPanelY;
    /**
     * Current width of the stat warning panel in 16.16, sliding toward statPanelTargetWidth.
     */
    private static int statPanelWidth = 0;
    private static int statPanelTargetWidth = 0;
    /**
     * Ten consecutive ids, 497 to 506, so id = 497 + index holds for every entry.
     */
    private static short[] commandIcons = {497, 498, 499, 500, 501, 502, 503, 504, 505, 506};
    /**
     * Message panel height in whole units plus a 3-unit gap, or 0 when the panel is closed.
     */
    private static int infoPanelSpace;
    private static int livesBoxBottom;
    /**
     * 20 while the order-queue panel is open or still moving, and 0 once it has fully closed.
     */
    private static int queuePanelSpace;
    /**
     * Counts down by the frame step while menuLayoutDirty is false. Below zero it clears infoPanelId; at
     * zero or below both message panel targets shrink to 0.
     */
    private static int infoPanelTimer;
    private static int infoPanelId;
    private static int infoPrimaryImage;
    private static int infoSecondaryImage;
    private static int infoPrimaryWidth;
    private static int infoPrimaryHeight;
    private static int infoPrimaryX;
    private static int infoSecondaryWidth;
    private static int infoSecondaryHeight;
    private static int infoSecondaryX;
    private static int infoContentHeight;
    private static int infoTextHeight;
    private static int infoImageColumn;
    private static int infoTextAreaWidth;
    private static int infoTextWidth;
    private static int infoTextX;
    private static int infoTextCenterX;
    /**
     * Current info panel width in 16.16, sliding toward infoPanelTargetW at twice the speed
     * of the height.
     */
    private static int infoPanelW;
    private static int infoPanelH;
    /**
     * infoPanelTargetW, infoPanelTargetH and their animated copies are 16.16 fixed point; 5767168 is
     * 88 << 16, an 88 px panel.
     */
    private static int infoPanelTargetW;
    private static int infoPanelTargetH;
    private static short rankTextId;
    private static short statLeft;
    private static short statRight;
    private static int statLeftValue;
    /**
     * Order-queue panel size in 16.16, sliding toward queuePanelTarget.
     */
    private static int queuePanelSize;
    private static int queuePanelTarget;
    /**
     * Recomputed each frame as fixedMul(timeScale, 2097152), where 2097152 is 32 in 16.16.
     */
    private static int panelSpeed;
    /**
     * While true, gameTicks and penaltyTimer stand still and party stats do not drift.
     */
    private static boolean softBarHidden;
    /**
     * Also 16.16 fixed point: a hidden bar sits at 34 << 16, a shown bar at 0.
     */
    private static int barOffset;
    /**
     * Five consecutive ids, 114 to 118; an index n gives 114 + n.
     */
    private static short[] confirmTextIds = {114, 115, 116, 117, 118};
    private static boolean confirmActive = false;
    private static int confirmType = -1;
    private static boolean confirmClosed = false;
    private static boolean confirmScrollable = false;
    /**
     * Every field from here through confirmNoExtra starts at -1, outside any array index. A
     * test for a non-negative value therefore tells a set value from an unset one.
     */
    private static int confirmWidth = -1;
    private static int confirmHeight = -1;
    private static int confirmX = -1;
    private static int confirmY = -1;
    private static int confirmTextWidth = -1;
    private static int confirmTextHeight = -1;
    private static int confirmTextX = -1;
    private static int confirmTextY = -1;
    private static int confirmYesAction = -1;
    private static int confirmYesArg = -1;
    private static int confirmYesExtra = -1;
    private static int confirmNoAction = -1;
    private static int confirmNoArg = -1;
    private static int confirmNoExtra = -1;
    /**
     * 0 means no answer yet, 1 means close only, 2 means an action ran, and 3 means yes on type 1,
     * which makes closeConfirm shut down.
     */
    private static byte confirmResult;
    private static byte tutorialIndex;
    /**
     * One bit per tutorial index, set by startTutorial and tested by isTutorialSeen.
     */
    private static short tutorialSeenMask;
    private static byte tutorialPage;
    private static short tutorialTextId;
    /**
     * 0 while pages are shown; 2 after updateTutorial finishes, the only state in which
     * finishTutorial unloads.
     */
    private static byte tutorialState;
    /**
     * Time a pending action has waited; reset to 0 whenever none is pending.
     */
    private static int tutorialTime;
    private static int tutorialPageTime;
    private static byte tutorialNextAction;
    private static int tutorialNextArg;
    /**
     * Tutorial index stored by setTutorialPending; -1 after resetTutorials means none is waiting.
     */
    private static byte tutorialPending;
    /**
     * Wait after which the pending action fires; tutorialTime must exceed it.
     */
    private static int tutorialPendingTime;
    /**
     * Five rows of different lengths (four, then four rows of three) whose ids run on without gaps
     * from 320 to 335 across the rows. Code must use each row's own length.
     */
    private static int[][] tutorialTextIds = {{320, 321, 322, 323}, {324, 325, 326}, {327, 328, 329}, {330, 331, 332},
            {333, 334, 335}};
    /**
     * Indexed by message type, like messageNextArgs: when a message is dismissed, updateMessage
     * calls changeState(messageNextActions[type], messageNextArgs[type]).
     */
    private static int[] messageNextActions = {0, 9, 13};
    private static int[] messageNextArgs = {6, 0, 1};
    /**
     * messageTypes, messageTitleIds, messageTextIds and messageDurations are four parallel arrays of four slots each,
     * zero-filled at start-up.
     */
    private static byte[] messageTypes = new byte[4];
    private static short[] messageTitleIds = new short[4];
    private static short[] messageTextIds = new short[4];
    private static short[] messageDurations = new short[4];
    /**
     * Tail is the next slot queueMessage writes, head is the slot updateMessage shows; both wrap
     * modulo 4, and count stays between 0 and 4.
     */
    private static int messageTail;
    private static int messageHead;
    private static int messageCount;
    private static int messageTimer;
    /**
     * 0 is map input, 1 the action menu, 2 a timed minigame. In mode 3 the other party members'
     * scripts are not updated. Only modes 0 and 1 let a stopped player set queueEnabled.
     */
    public static byte gameMode;
    /**
     * Set when a direction is pressed during a drag. Until hoverTimer runs out, further direction
     * keys are ignored.
     */
    private static boolean clickLatched;
    /**
     * Direction keys read in map mode, each -1, 0 or 1. The next world update still sees them and
     * drops the hover once hoverTimer has run out.
     */
    private static int heldDirX;
    private static int heldDirY;
    /**
     * Starts at -1, a value that never equals a valid index, unlike nextState, which defaults to
     * 0.
     */
    private static int loadedThemeSet = -1;
    /**
     * Three win ids, 42 to 44, and, on the next line, three lose ids, 50 to 52, each consecutive,
     * so an index 0 to 2 selects from either table.
     */
    private static short[] HINT_IDS_A = {42, 43, 44};
    private static short[] HINT_IDS_B = {50, 51, 52};
    /**
     * -1 until enterState first sets it: 0 language pick, 1 sound question, 2 splash, 3 title.
     */
    private static int state = -1;
    /**
     * Step of the title sequence in state 3: slide in, wait for input, slide out.
     */
    private static int subState = 0;
    /**
     * Milliseconds since the state or title step began, accumulated by updateState from wall-clock
     * time.
     */
    private static int stateElapsed;
    private static long stateStartMillis;
    private static boolean introShown = false;
    private static int selectedItem = 0;
    private static short[] itemIcons2;
    private static short[] itemLabels;
    private static byte[] itemCounts;
    /**
     * Icons column of the inventory list beside itemIdsA: 2 + the item's itemCounts entry, or -1
     * on an empty row.
     */
    private static int[] inventoryRowIcons;
    private static short[] shopIcons;
    private static short[] shopTexts;
    private static int npcId = 0;
    /**
     * barLabelA and barLabelB start at -1, which no array index can equal, while npcId
     * starts at 0.
     */
    private static short barLabelA = -1;
    private static short barLabelB = -1;
    private static Text headerElement = null;
    private static Text titleElement = null;
    private static int kindTemplateId = 207;
    private static int titleLines;
    private static int statusA = 0;
    private static int barValueA;
    private static int barValueB;
    private static int barColorA;
    private static int barColorB;
    private static byte[] npcMenuBytes;
    private static short[] itemIdsA;
    private static Text emptyElement;
    private static short emptyTextId = 236;
    private static byte inventoryPage = 0;
    private static Text questTitle;
    private static Text questPageLabel;
    private static Text questPageText;
    private static Text questCaption;
    private static Text logCaption;
    private static short questArg;
    private static Text[] questElements;
    private static int questTextH;
    private static int fontHeight;
    private static int questPageCount;
    private static int questPageIndex;
    private static short[] itemCodes;
    private static byte[] itemMenuBytes;
    /**
     * Starts at 4; being non-final, it can be changed at run time.
     */
    private static int menuPageCount = 4;
    private static boolean menuDirty = false;
    private static int menuPage = 0;
    /**
     * kindTextIds and kindCodes each have seven entries. kindCodes holds each
     * value from 0 to 6 exactly once, so reading through it reaches every kind once. Text id 212
     * is shared by indices 0, 2, 3 and 6.
     */
    private static short[] kindTextIds = {212, 213, 212, 212, 215, 214, 212};
    private static byte[] kindCodes = {1, 5, 4, 6, 2, 0, 3};
    private static int toggleState;
    private static int actionIndex = 0;
    private static boolean menuFromGame = false;
    /**
     * Main-menu entry ids. The menu switches on these values (216, 217, 310–314), so the order of
     * entries does not matter to the handler. Entries 0–2 are replaced by -2 when their conditions
     * hold.
     */
    private static short[] frontMenuIds = {312, 313, 311, 216, 217, 314, 310};
    /**
     * helpTitles and helpTexts both start with 246; the second and third ids differ by one between this table
     * and the alternative (242 and 243, 244 and 245).
     */
    private static short[] helpTitles = {246, 242, 244};
    private static short[] helpTexts = {246, 243, 245};
    /**
     * Pairs with subTopicTexts by index, and every text id is the title id plus one (247 and 248
     * up to 253 and 254).
     */
    private static short[] subTopicTitles = {247, 249, 251, 253};
    private static short[] subTopicTexts = {248, 250, 252, 254};
    /**
     * Five entries; the first four are -2 and only the last holds a real id, 316.
     */
    private static short[] optionItems = {-2, -2, -2, -2, 316};
    private static short[] MENU_NEW_ITEMS = {96};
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
     * Assigned the same array object as helpTitles rather than a copy, and the next line does
     * the same for the alternative table. Writing an element through either name changes the
     * default table too, until a different array is assigned here.
     */
    private static short[] helpListTitles = helpTitles;
    private static short[] helpListTexts = helpTexts;
    private static Text aboutText;
    /**
     * Every slot array from here to slotFrames has exactly one slot, so index 0 is the only
     * valid one. selectedSlotItem starts at -1.
     */
    private static Text[] slotTexts = new Text[1];
    private static byte[] slotClasses = new byte[1];
    private static byte[] slotCharacters = new byte[1];
    private static byte[] slotTypes = new byte[1];
    /**
     * One animated preview per save slot. It is created when the slot screen opens and is stopped
     * and dropped when the menu is left.
     */
    private static Appearance[] slotPreviews = new Appearance[1];
    private static byte[][] slotPalettes = new byte[1][];
    private static short[][] slotFrames = new short[1][];
    private static int selectedSlotItem = -1;
    /**
     * Four ids, and every entry of typeDescIds equals the entry at the same index here plus 4
     * (222 and 226, 224 and 228).
     */
    private static short[] typeNameIds = {222, 224, 225, 223};
    private static short[] typeDescIds = {226, 228, 229, 227};
    private static int[][] menuGroups;
    private static short[] mainMenuIds;
    private static int mainMenuSelected;
    /**
     * When set, the look editor hides its back key, and confirming clears the flag and calls
     * setMenuMode before leaving.
     */
    private static boolean lookPending;
    private static boolean editingInGame;
    /**
     * Snapshot of playerPalette taken before an in-game edit; the back key copies it back, and
     * setSelectedRow compares against it to set lookChanged.
     */
    private static byte[] lookBackup;
    private static boolean lookChanged;
    private static boolean hasLookAbove;
    private static boolean hasLookBelow;
    /**
     * One icon per look category, indexed 0..11 in the same order isMenuOptionEnabled is asked
     * about.
     */
    private static int[] lookIconIds;
    private static short[][][] tileSets;
    private static short[] lookOrder;
    private static int[] menuFlags;
    private static int lookCount;
    private static int[][] levelCounts;
    private static int[][] columnIcons;
    private static int selectedItemHeight;
    private static int itemHeight;
    private static int columnsHeight;
    private static int lookIndex;
    private static int selectedRow;
    private static int rowCount;
    private static int itemWidth;
    private static short[][] lookColors;
    private static Appearance lookPreview;
    private static int listFrameY;
    private static int listFrameWidth;
    private static int listFrameHeight;
    private static int arrowX;
    private static int arrowUpY;
    private static int arrowDownY;
    private static int listTop;
    private static int listBottom;
    private static int listX;
    private static int optionBoxX;
    private static int optionBoxY;
    private static int optionBoxWidth;
    private static int optionCenterX;
    private static int optionDividerY;
    private static int optionLabelY;
    private static int optionRowY;
    private static int rowArrowLeftX;
    private static int rowArrowRightX;
    private static int optionsLeft;
    private static int optionsRight;
    private static int rowsWidth;
    private static int rowHeight;
    /**
     * columnPos, columnScroll, rowPos and rowScroll are 16.16 fixed-point offsets; the positions
     * ease toward the scroll targets, and drawing uses only the integer part (>> 16).
     */
    private static int columnPos;
    private static int columnScroll;
    private static int rowPos;
    private static int rowScroll;
    /**
     * Row i of category c (c >= 2) offers value levelOptions[c - 2][i], which is stored in
     * playerPalette[c - 2]; value v picks colorsValue entries 4v..4v+3.
     */
    private static int[][] levelOptions;
    private static boolean cursorShown;
    private static short nameChar;
    private static int nameCursor;
    private static Text nameMenu;
    private static Appearance namePreview;
    private static short[] nameTiles;
    private static boolean pauseFlag;
    private static short[] pauseItems;
    private static short[] professionIds;
    private static short[] classNameIds;
    private static short[] professionDescIds;
    private static byte[] professionIndex;
    /**
     * Maps the level from getLookField(0, 4) to the startLevel argument used when a player stat
     * hits zero.
     */
    private static byte[] professionStartLevels;
    private static byte[] professionOrder;
    private static int cursorTarget;
    private static MoreGamesPopup moreGamesPopup;
    private static Object[] moreGamesFonts;
    private static boolean moreGamesPending;
    private static boolean moreGamesReady;
    public static boolean suspended;
    /**
     * Read by the leave routines to decide how much to free before the next state starts.
     */
    private static int nextState;
    private static int nextStateArg;
    /**
     * Set to 10000 while the player unit is in state 0 or 2, then drained by the frame step. Until
     * it runs out, the player's stat warnings and zero-stat restart are skipped.
     */
    private static int penaltyTimer;
    private static int popupOffset;
    private static int[] hudItemIds;
    private static int[] typeIconIds;
    private static short[] labelTexts;
    /** Bit mask of each field packed in a simLooks word (getLookField's field argument). */
    private static short[] itemLevelMasks;
    /** Shift of the lowest set bit of each itemLevelMasks entry. */
    private static short[] itemLevelShifts;
    /**
     * Drift table with 8 entries per stat: entry 1 is the base rate, entries 4 and 5 the low and
     * high thresholds, and entries 6 and 7 the rate multipliers below and above them.
     */
    private static short[] statDriftTable;
    /**
     * Accumulates frame steps; once past 500 it resets and every party member's stats drift once.
     */
    private static int gameTicks;
    private static short[] levelNameIds;
    private static int eventIndex;
    /**
     * Three stats per party slot, each clamped to 0..25600 (100 << 8).
     */
    private static short[][] simNeeds;
    public static int money;
    private static short[] simNameIds;
    private static short[] simLooks;
    private static byte[][] simPalettes;
    /**
     * Two rows of per-item levels; a positive entry in row 1 switches the rank calculation to
     * rankThresholdB.
     */
    private static short[][] relationships;
    private static Text playerName;
    private static byte[] playerPalette;
    private static byte[] playerLook;
    private static int[] energyLevels;
    private static int[] gaugeValues;
    private static boolean[] inventoryFlags;
    private static int inventoryCount;
    /**
     * Public player tables, null until assigned, that other classes can read or replace.
     */
    public static byte[] stageData;
    public static boolean[] knownSims;
    /**
     * Rank bitmask per slot. An item whose slot has the bit for the clicked unit's rank is left
     * off that unit's menu.
     */
    private static short[] hiddenRankMasks;
    /**
     * Item number of each hiddenRankMasks slot, searched linearly when a unit menu is built.
     */
    private static short[] moveIds;
    private static byte[] moveScores;
    private static short[] specialIds;
    private static boolean[] specialFlags;
    private static byte[][] rowBonus;
    private static byte[][] colBonus;
    private static byte[][][] levelBonus;
    private static byte[][] slotConfig;
    private static short[] rankNameIds;
    private static int[] rankThresholdA;
    private static int[] rankThresholdB;
    /**
     * recentLevels holds the ids of recently scored objects, recentTimes holds the gameClock at
     * which each row was last used, and recentHistory holds up to 10 past move values per row,
     * newest at index 0.
     */
    private static int[] recentLevels;
    private static int[] recentTimes;
    private static int[][] recentHistory;
    private static int[] upgradeIds;
    private static int[] downgradeIds;
    private static int activeId;
    private static int activeValue;
    private static int activeRank;
    private static boolean flagged;
    private static int moveDelta;
    private static int playerType;
    private static int targetType;
    private static int playerLevel;
    private static int targetLevel;
    private static int[] paletteSlots;
    /**
     * Per slot: -1 means free, 0 means the base palette, and a positive value n selects
     * simPalettes[n - 1].
     */
    private static byte[] slotSimIds;
    private static short[] appearanceBasics;
    private static short[] itemSlotBuffer;
    /**
     * Public and null until allocated; other classes can index into these appearances directly.
     */
    public static Appearance[] sprites;
    /** Label text id for each look category of the look menu. */
    private static short[] menuLabels;
    private static int[] colorsValue;
    private static int[][] lookTableA;
    private static int[][] lookTableB;
    private static final short[] effectSpriteIds;
    /**
     * Owner character index for each of the 25 effect slots, -1 when free; live entries always sit
     * before free ones.
     */
    private static short[] effectOwners;
    private static Appearance[] effectSprites;
    /**
     * Kind of each effect slot. Kind 16 is timed by effectElapsed and ends at 1100; every other
     * kind ends when its sprite finishes.
     */
    private static byte[] effectTypes;
    private static short[] effectX;
    private static short[] effectElapsed;
    private static Text[] effectTexts;
    private static short[][][] tileMapA;
    private static short[] tileMapB;
    private static short[][][] tileMapC;
    private static int[][][] tileLayouts;
    /**
     * One row per slot: index 0 is set to 1 when built, and indices 1..11 hold the first frame id
     * of each layer, or -1 when the layer is absent.
     */
    private static short[][] tileCache;
    /**
     * Default contents of every tileCache row, copied in from index 0 when the rows are set up, so
     * it may hold at most 12 entries.
     */
    public static short[] defaultAppearanceList;
    public static short[] layerFrameCounts;
    /**
     * Length of every per-object array: objectCount plus 11 extra entries, set during a full level
     * load. It bounds the default-filling loop.
     */
    public static int entryCount;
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
     * X position of each global id in 16.16 fixed point; objectY holds the matching y.
     */
    public static int[] objectX;
    /**
     * Y position of each object in 16.16 fixed point, taken from the record's y byte.
     */
    public static int[] objectY;
    /**
     * Cleared to false for every object read from the level file.
     */
    private static boolean[] activeFlags;
    /**
     * Position used for cursor snapping and non-object camera targets, indexed like objectX.
     */
    public static short[] projectedX;
    public static short[] projectedY;
    /**
     * Two packed byte extents per object. The camera target moves back by a quarter of each, since
     * size << 14 is size / 4 in 16.16. Mirrored objects swap the bytes.
     */
    private static short[] objectSizes;
    /**
     * Per global id bitmask of reserved approach cells (objects) or directions (units); zero means
     * nothing is reserved.
     */
    private static byte[] unitMarks;
    /**
     * Offset of each object's record in objectRecords.
     */
    private static short[] objectRecordOffsets;
    /**
     * Bit 2 marks objects that are animated every frame.
     */
    private static short[] objectKinds;
    /**
     * Index of each object's animation handler in objectSprites.
     */
    private static short[] objectSlots;
    private static Appearance[] objectSprites;
    /**
     * Object indices in drawing order, back first; a negative entry ends the list.
     */
    private static short[] drawOrder;
    /**
     * Bit 2 asks the next world update to refresh moved objects' tile positions; bit 1 is then set
     * if any object had moved.
     */
    public static int positionFlags;
    private static short nextObjectId;
    private static short nextSpriteSlot;
    /**
     * Object records reached through objectRecordOffsets. Entry 0 is the title, entry 1 the cell count, and
     * entry 5 holds flags whose bit 4 allows the -3 row. Entry 9 is a packed snap offset, entry 10
     * a linked item or a negative value, and from entry 11 there is one packed offset per cell.
     */
    private static short[] objectRecords;
    private static short[] objectOverrides;
    /**
     * Action records reached through actionOffsets. Entry 1 holds flags: bit 2 offers the action on unit
     * menus and bits 0x3f8 give its category.
     */
    public static short[] actionData;
    public static short[] actionOffsets;
    public static byte noDirection;
    private static byte markBit;
    /**
     * Owner ids for 10 unit effects, run from unitEffectSprites while the owner's activeFlags entry is
     * set.
     */
    private static int[] unitEffectOwners;
    private static Appearance[] unitEffectSprites;
    /**
     * First drawOrder position considered by the depth sort.
     */
    private static short drawIndex;
    /**
     * Public array that is null until assigned. Each slot holds a Sim reference, and empty
     * slots stay null.
     */
    public static Sim[] sims;
    /**
     * Number of units spawned so far; spawnUnit refuses new spawns once it reaches 3.
     */
    private static byte spawnedCount;
    /**
     * Slot numbers of the spawned units, filled in ascending order at the end of populateUnits.
     */
    public static byte[] activeSlots;
    private static int[] spawnPoints;
    private static byte spawnPointCount;
    /**
     * Bit n is set once spawn point n of spawnPoints has been used, so spawnUnit avoids putting
     * two units on one point.
     */
    private static int usedSpawnPoints;
    private static short[] unitKinds;
    public static byte unitKindCount;
    public static byte lockedUnit;
    /**
     * Unit index treated as a companion on its click menu, the same as units for which isUnitRecruited
     * is true.
     */
    public static byte stockedSimId;
    public static byte stockedLevel;
    /**
     * Accumulates frame steps; music state 2 returns to 0 only once it exceeds 2500.
     */
    private static int turnCounter;
    /**
     * Counts frame steps up to 20000; after that an idle sims[0] gets flags from
     * computeFlags(0) every frame.
     */
    private static int leaderAiDelay;
    /**
     * Once the accumulated steps pass 3000, the companions are re-evaluated and the count restarts
     * at 0.
     */
    private static int companionTimer;
    public static byte boundMinX;
    public static byte boundMinY;
    public static byte boundMaxX;
    public static byte boundMaxY;
    private static short[] lightTable;
    /**
     * Script runner updated every frame just before the player's script.
     */
    private static ScriptPlayer defaultUnit;
    /**
     * Public and null until assigned; one script runner per sim slot (11), indexed like
     * sims.
     */
    public static ScriptPlayer[] scriptPlayers;
    /**
     * Order queue of up to three entries, kept in step with commandTargets and commandStartX to commandSlots; entry
     * 0 is the running order.
     */
    private static short[] commandIds;
    /**
     * Target of each queued order; an entry freed by the queue shift is set to -1.
     */
    public static short[] commandTargets;
    /**
     * commandStartX, commandStartY and commandSlots hold the start x, start y and slot of each queued order, in step
     * with commandIds and commandTargets.
     */
    private static byte[] commandStartX;
    private static byte[] commandStartY;
    private static byte[] commandSlots;
    /**
     * Number of queued orders, from 0 to 3.
     */
    private static byte commandCount;
    /**
     * Set when the player's state is -1 in modes 0 or 1. Menu commands execute only while it is
     * set, and choosing a row whose stackFlags is not -1 clears it.
     */
    private static boolean queueEnabled;
    /**
     * When set, the queue drops its head order as soon as sims[0] is idle.
     */
    private static boolean queueReady;
    /**
     * Item id of each menu stack entry, in step with stackFlags.
     */
    private static short[] stackItemIds;
    /**
     * Per menu row; a low byte other than -1 clears queueEnabled when the row is chosen.
     */
    private static short[] stackFlags;
    private static byte stackSize;
    /**
     * Sub-queue rows of 8 cells each: item ids here, counts in queueB2, flags in queueFlags; -1
     * marks a free cell.
     */
    private static short[][] queueA2;
    private static short[][] queueB2;
    private static byte[][] queueFlags;
    /**
     * When pollSoftKeysOrFire returns 0 with this set, submenu -1 opens instead of the menu closing.
     */
    private static boolean menuLocked;
    /**
     * Snapshot of the top-level stack (savedTargets, savedFlags and savedItemIds), restored by
     * restoreState.
     */
    private static short[] savedTargets;
    private static short[] savedFlags;
    private static short[] savedItemIds;
    private static byte savedSize;
    private static short eventCursor;
    private static byte savedMode;
    /**
     * Built-in scripts for actions -3 and below (ScriptPlayer reads entry -(action + 3)).
     */
    public static short[][] builtinScripts;
    /**
     * Pairs of key and menu entry. For three special object ids, each pair whose key differs from
     * currentLevel and passes isAvailable adds its entry.
     */
    private static short[] linkedItems;
    /**
     * Value pushed as the target of each sub-queue row, indexed by row.
     */
    private static short[] templateCosts;
    /**
     * Minigame 3's countdown. Like forgeProgress, stealProgress, horseProgress and combatProgress, it
     * accumulates the frame step while its minigame runs and resolves it once past its limit.
     */
    private static int brewingProgress;
    private static boolean brewingSuccess;
    /**
     * Party character whose animation is reset to 0 when combat ends.
     */
    private static int combatOpponent;
    /**
     * Combat result: 0 on success, 2 on failure.
     */
    private static int attackOutcome;
    private static int combatProgress;
    private static int forgeProgress;
    private static boolean forgeSuccess;
    private static int horseProgress;
    private static boolean horseSuccess;
    private static byte stealTargetDirection;
    private static int stealTarget;
    private static int stealProgress;
    private static boolean stealSuccess;
    /**
     * Last argument of every minigame notifyEvent call.
     */
    private static short minigameParam;
    /**
     * Selects which of the five minigames mode 2 runs, 0 to 4.
     */
    public static int currentMinigame;
    /**
     * Accumulates frame steps. Once over 1000, its whole thousands move into gameClock and the
     * remainder stays, so 1040 adds 1 and leaves 40.
     */
    private static int clockMillis;
    private static int gameClock;
    private static boolean stateChanged;
    private static long randomSeed;
    /**
     * Null until loading step 1 reads it; shiftedSineTable holds the same values 90 entries along.
     */
    private static int[] sineTable;
    private static int[] shiftedSineTable;
    private static boolean hasPendingRequest;
    private static int previousState;
    public static int currentState;
    private static int pendingState;
    private static int pendingStateArg;
    public static boolean interrupted;
    /**
     * Time at which the previous frame finished pacing, measured after any sleep so the next
     * frame's budget starts from there.
     */
    private static long frameStartTime;
    private static long frameEndTime;
    private static boolean vibrationEnabled;
    /**
     * Null until a stream is opened; openContainerId and streamPosition track the open one.
     */
    private static DataInputStream inputStream;
    /**
     * Size in bytes of the file most recently opened by openFile; initFileTable also leaves it
     * holding the last index entry's size.
     */
    private static int dataSize;
    /**
     * Raised only for the span of the loading work in enterNameMenu and enterPauseMenu.
     */
    private static boolean renderWhileLoading;
    /**
     * Byte offset of the shared stream within the currently open container, kept in step by every
     * read helper.
     */
    private static int streamPosition;
    /**
     * Container number of the open stream, or -1 when none is open, so openFile never reuses a
     * closed stream.
     */
    private static int openContainerId;
    /**
     * fileIds, fileVersions, fileOffsets, fileHostIds and fileSizes are parallel arrays with one
     * slot per index entry, all of length fileCount.
     */
    private static short[] fileIds;
    private static byte[] fileVersions;
    private static int[] fileOffsets;
    private static byte[] fileHostIds;
    private static int[] fileSizes;
    private static int fileCount;
    /**
     * Must be set before initFileTable, since every table entry is derived from it.
     */
    private static int crcPolynomial;
    /**
     * Needs 256 slots, one per byte value; initFileTable fills it and crc16 reads it.
     */
    private static int[] crc16Table;
    /**
     * Record name that saveState passes with the packed bytes.
     */
    private static String recordName;
    /**
     * Soft key label indices recorded by the poll methods; -1 means no label is drawn on that
     * side.
     */
    private static int rightSoftKey;
    private static int leftSoftKey;
    /**
     * Parallel arrays indexed by soft key id, giving each label's icon, width and height for
     * placement in drawSoftKeys.
     */
    private static int[] softKeyWidths;
    private static int[] softKeyHeights;
    private static int[] softKeyImages;
    /**
     * Loaded once, on the first image that needs conversion, and kept for every later one.
     */
    private static byte[] pngTemplate;
    /**
     * The palette currently in use, set by the cache lookup in buildImage and read while the PNG
     * is assembled.
     */
    private static int paletteFlags;
    private static int paletteSize;
    private static int paletteCrc;
    private static byte[] paletteBytes;
    /**
     * Fourteen parallel cache slots; a slot matches a palette resource when both its offset and
     * its bank match.
     */
    private static int[] paletteCacheOffsets;
    private static int[] paletteCacheBanks;
    private static byte[][] paletteCacheData;
    private static byte[] paletteCacheFlags;
    private static int[] paletteCacheSizes;
    private static int[] paletteCacheCrcs;
    /**
     * Next palette cache slot for buildImage; starts at 10, so misses rotate through slots 10 to
     * 13 while slots 0 to 9 stay as cachePalette filled them.
     */
    private static int paletteCacheNext;
    /**
     * Built on the first crc32 call and kept.
     */
    private static int[] crc32Table;
    /** Number of sprite frames, read by loading step 1. */
    private static int spriteFrameCount;
    /**
     * spriteCollections maps a sprite index to its image collection, and frameRecords maps it to its frame
     * record; the frame tables below are indexed by that record.
     */
    private static short[] spriteCollections;
    private static short[] frameRecords;
    private static short[] regionWidths;
    private static short[] regionHeights;
    private static short[] frameTransforms;
    private static short[] regionOffsetX;
    private static short[] regionOffsetY;
    /**
     * spriteSrcX and spriteSrcY are indexed by the sprite index itself, not by the frame record, and give
     * the source corner in the image.
     */
    private static short[] spriteSrcX;
    private static short[] spriteSrcY;
    private static int spriteImageCount;
    /**
     * One Image per image collection, null until loadImage creates it.
     */
    private static Image[] images;
    private static byte[] collectionFlags;
    private static short[] imageResources;
    private static short[] paletteResources;
    /**
     * Starts at zero with the other image counters and is not tied to the array lengths above.
     */
    private static int loadCounter;

    /** Restores the saved game state; values are stored little-endian. */
    private static boolean loadGame() {
        byte[] data;
        // A missing or unreadable record returns false before any field is changed.
        if ((data = loadRecord(recordName)) == null) {
            return false;
        }
        int offset = 0;
        try {
            // Each int is four bytes, low byte first; for example 2C 01 00 00 gives 0x12C, which
            // is 300. The masks strip the sign extension that Java adds to negative bytes before
            // shifting.
            money = (data[0] & 0xff) + (data[1] << 8 & 0xff00) + (data[2] << 16 & 0xff0000) + (data[3] << 24 & ~0xffffff);
            offset += 4;
            inventoryCount = (data[4] & 0xff) + (data[5] << 8 & 0xff00) + (data[6] << 16 & 0xff0000) + (data[7] << 24 & ~0xffffff);
            offset += 4;
            gameTicks = (data[8] & 0xff) + (data[9] << 8 & 0xff00) + (data[10] << 16 & 0xff0000) + (data[11] << 24 & ~0xffffff);
            offset += 4;
            activeGroup = (data[12] & 0xff) + (data[13] << 8 & 0xff00) + (data[14] << 16 & 0xff0000) + (data[15] << 24 & ~0xffffff);
            offset += 4;
            lastCompletedQuest = (data[16] & 0xff) + (data[17] << 8 & 0xff00) + (data[18] << 16 & 0xff0000) + (data[19] << 24 & ~0xffffff);
            offset += 4;
            activeStep = (data[20] & 0xff) + (data[21] << 8 & 0xff00) + (data[22] << 16 & 0xff0000) + (data[23] << 24 & ~0xffffff);
            offset += 4;
            completedMask = (data[24] & 0xff) + (data[25] << 8 & 0xff00) + (data[26] << 16 & 0xff0000) + (data[27] << 24 & ~0xffffff);
            offset += 4;
            unlockedItems = (data[28] & 0xff) + (data[29] << 8 & 0xff00) + (data[30] << 16 & 0xff0000) + (data[31] << 24 & ~0xffffff);
            offset += 4;
            // Two-byte values are cast to short, so FF FF restores as -1.
            availableLevelMask = (short) ((data[32] & 0xff) + (data[33] << 8 & 0xff00));
            offset += 2;
            tutorialSeenMask = (short) ((data[34] & 0xff) + (data[35] << 8 & 0xff00));
            offset += 2;
            // Eight one-byte fields follow, at offsets 36 to 43.
            languageIndex = data[36];
            offset++;
            lockedUnit = data[37];
            offset++;
            stockedSimId = data[38];
            offset++;
            stockedLevel = data[39];
            offset++;
            currentLevel = data[40];
            offset++;
            // A boolean is true only when its byte is exactly 1; any other value reads as false.
            vibrationEnabled = data[41] == 1;
            offset++;
            freeWill = data[42] == 1;
            offset++;
            askToSave = data[43] == 1;
            offset++;
            // The fixed header ends here: 32 bytes of ints, 4 of shorts, 8 single bytes and this
            // 4-byte length, so offset is 48 whether or not a script follows.
            int levelDataLength = (data[44] & 0xff) + (data[45] << 8 & 0xff00) + (data[46] << 16 & 0xff0000)
                    + (data[47] << 24 & ~0xffffff);
            offset += 4;
            // The byte arrays become null when their saved length is zero or negative, rather than
            // empty.
            savedPalettes = null;
            if (levelDataLength > 0) {
                savedPalettes = new byte[levelDataLength];
                for (int i = 0; i < levelDataLength; i++) {
                    savedPalettes[i] = data[i + 48];
                }
                // This equals offset plus levelDataLength, because offset is already 48 here.
                offset = levelDataLength + 48;
            }
            int paletteDataLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedSimInfo = null;
            if (paletteDataLength > 0) {
                savedSimInfo = new byte[paletteDataLength];
                for (int i = 0; i < paletteDataLength; i++) {
                    savedSimInfo[i] = data[offset + i];
                }
                offset += paletteDataLength;
            }
            int animDataLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            playerPalette = null;
            if (animDataLength > 0) {
                playerPalette = new byte[animDataLength];
                for (int i = 0; i < animDataLength; i++) {
                    playerPalette[i] = data[offset + i];
                }
                offset += animDataLength;
            }
            int frameDataLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            playerLook = null;
            if (frameDataLength > 0) {
                playerLook = new byte[frameDataLength];
                for (int i = 0; i < frameDataLength; i++) {
                    playerLook[i] = data[offset + i];
                }
                offset += frameDataLength;
            }
            int levelScriptLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedChosenLinks = null;
            if (levelScriptLength > 0) {
                savedChosenLinks = new byte[levelScriptLength];
                for (int i = 0; i < levelScriptLength; i++) {
                    savedChosenLinks[i] = data[offset + i];
                }
                offset += levelScriptLength;
            }
            int flagsArrayLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            // The boolean, short and int arrays are always allocated, so a zero length gives an
            // empty array, and a negative length throws and makes the load return false.
            slotUsed = new boolean[flagsArrayLength];
            if (flagsArrayLength > 0) {
                for (int i = 0; i < flagsArrayLength; i++) {
                    slotUsed[i] = data[offset + i] == 1;
                }
                offset += flagsArrayLength;
            }
            int collisionFlagsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            inventoryFlags = new boolean[collisionFlagsLength];
            if (collisionFlagsLength > 0) {
                for (int i = 0; i < collisionFlagsLength; i++) {
                    inventoryFlags[i] = data[offset + i] == 1;
                }
                offset += collisionFlagsLength;
            }
            int visibleFlagsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            knownSims = new boolean[visibleFlagsLength];
            if (visibleFlagsLength > 0) {
                for (int i = 0; i < visibleFlagsLength; i++) {
                    knownSims[i] = data[offset + i] == 1;
                }
                offset += visibleFlagsLength;
            }
            int doorStatesLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedSlotEnabled = new boolean[doorStatesLength];
            if (doorStatesLength > 0) {
                for (int i = 0; i < doorStatesLength; i++) {
                    savedSlotEnabled[i] = data[offset + i] == 1;
                }
                offset += doorStatesLength;
            }
            int enemyPositionsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedNames = new short[enemyPositionsLength];
            if (enemyPositionsLength > 0) {
                for (int i = 0; i < enemyPositionsLength; i++) {
                    // Two bytes per element, low byte first; element i starts at offset + 2*i.
                    savedNames[i] = (short) ((data[offset + (i << 1)] & 0xff) + (data[offset + (i << 1) + 1] << 8 & 0xff00));
                }
                offset += enemyPositionsLength << 1;
            }
            int itemPositionsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedPlayerStats = new short[itemPositionsLength];
            if (itemPositionsLength > 0) {
                for (int i = 0; i < itemPositionsLength; i++) {
                    savedPlayerStats[i] = (short) ((data[offset + (i << 1)] & 0xff) + (data[offset + (i << 1) + 1] << 8 & 0xff00));
                }
                offset += itemPositionsLength << 1;
            }
            int tileIdsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedRelations = new short[tileIdsLength];
            if (tileIdsLength > 0) {
                for (int i = 0; i < tileIdsLength; i++) {
                    savedRelations[i] = (short) ((data[offset + (i << 1)] & 0xff) + (data[offset + (i << 1) + 1] << 8 & 0xff00));
                }
                offset += tileIdsLength << 1;
            }
            int animFrames2Length = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            energyLevels = new int[animFrames2Length];
            if (animFrames2Length > 0) {
                for (int i = 0; i < animFrames2Length; i++) {
                    // Four bytes per element, low byte first; element i starts at offset + 4*i.
                    energyLevels[i] = (data[offset + (i << 2)] & 0xff) + (data[offset + (i << 2) + 1] << 8 & 0xff00)
                            + (data[offset + (i << 2) + 2] << 16 & 0xff0000) + (data[offset + (i << 2) + 3] << 24 & ~0xffffff);
                }
                offset += animFrames2Length << 2;
            }
            int animOffsetsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            gaugeValues = new int[animOffsetsLength];
            if (animOffsetsLength > 0) {
                for (int i = 0; i < animOffsetsLength; i++) {
                    gaugeValues[i] = (data[offset + (i << 2)] & 0xff) + (data[offset + (i << 2) + 1] << 8 & 0xff00)
                            + (data[offset + (i << 2) + 2] << 16 & 0xff0000) + (data[offset + (i << 2) + 3] << 24 & ~0xffffff);
                }
                offset += animOffsetsLength << 2;
            }
            int globalCountersLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            // This is the last section, so offset is not advanced after it.
            ScriptPlayer.globalCounters = new int[globalCountersLength];
            if (globalCountersLength > 0) {
                for (int i = 0; i < globalCountersLength; i++) {
                    ScriptPlayer.globalCounters[i] = (data[offset + (i << 2)] & 0xff) + (data[offset + (i << 2) + 1] << 8 & 0xff00)
                            + (data[offset + (i << 2) + 2] << 16 & 0xff0000) + (data[offset + (i << 2) + 3] << 24 & ~0xffffff);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void saveRecord(byte[] data, String name) {
        RecordStore store = null;
        try {
            // Passing true creates the store if it does not exist, so the first save always has a
            // store to write to.
            if ((store = RecordStore.openRecordStore(name, true)) != null) {
                // An empty store gets its first record, which RMS numbers 1; later saves overwrite
                // record 1 in place.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
                store = null;
            }
            return;
        } catch (Exception e) {
            System.out.println("PMCanvas.PMStorage_save(): WARNING! Save failed.");
            // A store still open here failed to write; it is closed as in loadRecord.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {}
            }
            return;
        }
    }

    private static byte[] loadRecord(String name) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // Opening with create set to true makes an empty store on first run; getRecord(1) then
            // throws, and the method returns null.
            if ((store = RecordStore.openRecordStore(name, true)) != null) {
                data = store.getRecord(1);
                store.closeRecordStore();
                // Clearing store marks it closed, so the close below runs only when an exception
                // came after the open.
                store = null;
            }
        } catch (Exception e) {
            data = null;
            System.out.println("PMCanvas.PMStorage_load(): WARNING! Load failed.");
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        return data;
    }

    /** Remembers the soft key labels to draw and returns the one whose key was pressed, or -1. */
    private static int pollSoftKeys(int rightKey, int leftKey) {
        rightSoftKey = rightKey;
        leftSoftKey = leftKey;
        // The right soft key is checked first, so it wins when both bits are reported pressed.
        if (isFlagPressed(2048)) {
            return rightKey;
        }
        if (isFlagPressed(4096)) {
            return leftKey;
        }
        return -1;
    }

    private static int pollSoftKeysOrFire(int rightKey, int leftKey, boolean unusedFlag) {
        rightSoftKey = rightKey;
        leftSoftKey = leftKey;
        if (isFlagPressed(2048)) {
            return rightKey;
        }
        if (isFlagPressed(4096)) {
            return leftKey;
        }
        // a fresh press of key bit 0 also confirms the right soft key
        if (rightKey >= 0 && (keysDown & 1) > 0 && (keysPrevious & 1) == 0) {
            return rightKey;
        }
        return -1;
    }

    private static void drawSoftKeys() {
        // With no icon table nothing is drawn, and the recorded labels are kept.
        if (softKeyImages == null) {
            return;
        }
        if (rightSoftKey >= 0) {
            // The right label's right edge is placed at x 174 and the bottoms of both labels at y
            // 202; the left label starts at x 2.
            drawIcon(softKeyImages[rightSoftKey], 174 - softKeyWidths[rightSoftKey], 202 - softKeyHeights[rightSoftKey]);
            // Resetting after drawing means a label shows only on frames in which a poll method
            // set it again.
            rightSoftKey = -1;
        }
        if (leftSoftKey >= 0) {
            drawIcon(softKeyImages[leftSoftKey], 2, 202 - softKeyHeights[leftSoftKey]);
            leftSoftKey = -1;
        }
    }

    /** Big-endian bytes of a value. */
    private static byte[] intToBytes(int value) {
        byte[] data;
        (data = new byte[4])[0] = (byte) (value >>> 24);
        data[1] = (byte) (value >> 16);
        data[2] = (byte) (value >> 8);
        data[3] = (byte) value;
        return data;
    }

    public static Image loadImage(String imageName, String paletteName) {
        return buildImage(crc16(imageName), crc16(paletteName));
    }

    /**
     * Loads an image resource. Data that is not already a PNG is rebuilt into one
     * from a template, with the palette taken from a cached palette resource.
     */
    private static Image buildImage(short imageResource, short paletteResource) {
        byte[] data;
        if ((data = loadFileBytes(imageResource)) == null) {
            return null;
        }
        // The first two bytes are compared with the first two bytes of the PNG signature, 0x89 and
        // 'P', as signed Java bytes.
        if (data[0] != -119 && data[1] != 80) {
            byte[] source = data;
            if (pngTemplate == null) {
                pngTemplate = loadFileBytes((short) -8473);
            }
            // The compact source has an 18-byte header and then the raw pixel data.
            int pixelLength = source.length - 18;
            // The size is the 33-byte signature and header, the pixel chunk with 16 bytes of
            // overhead, and a closing 12 bytes; a 1018-byte source gives 1000 pixel bytes and 33 +
            // 1016 + 12 = 1061.
            int pngLength = 33 + (pixelLength + 12 + 4) + 12;
            int indexed;
            // PNG colour type 3 is indexed colour, and only that type gets a palette chunk.
            if ((indexed = source[0] == 3 ? 1 : 0) != 0) {
                // The cache is keyed by where the palette resource sits, its offset and bank, and
                // not by its id.
                int slot = findFileIndex(paletteResource);
                int resourceOffset = fileOffsets[slot];
                byte bank = fileHostIds[slot];
                int cacheIndex = 0;
                while (true) {
                    // The cache is searched linearly; a hit copies the slot's palette into the
                    // current palette fields.
                    if (cacheIndex < 14) {
                        if (paletteCacheOffsets[cacheIndex] != resourceOffset || paletteCacheBanks[cacheIndex] != bank) {
                            cacheIndex++;
                            continue;
                        }
                        paletteFlags = paletteCacheFlags[cacheIndex];
                        paletteSize = paletteCacheSizes[cacheIndex];
                        paletteCrc = paletteCacheCrcs[cacheIndex];
                        paletteBytes = paletteCacheData[cacheIndex];
                    } else {
                        // On a miss the palette is read from the resource into the next slot: a
                        // flag byte, an entry count, a CRC, then three bytes per entry.
                        int nextSlot = paletteCacheNext;
                        openFile(paletteResource);
                        paletteCacheFlags[nextSlot] = readByte();
                        // The stored word is the count minus one, so a stored 15 means 16 entries.
                        paletteCacheSizes[nextSlot] = 1 + readShort();
                        paletteCacheCrcs[nextSlot] = readInt();
                        paletteCacheData[nextSlot] = new byte[paletteCacheSizes[nextSlot] * 3];
                        readBytes(paletteCacheData[nextSlot], 0, paletteCacheData[nextSlot].length);
                        paletteCacheOffsets[nextSlot] = resourceOffset;
                        paletteCacheBanks[nextSlot] = bank;
                        paletteFlags = paletteCacheFlags[nextSlot];
                        paletteSize = paletteCacheSizes[nextSlot];
                        paletteCrc = paletteCacheCrcs[nextSlot];
                        paletteBytes = paletteCacheData[nextSlot];
                        // slots 0-9 stay fixed, 10-13 are reused in turn
                        if (++paletteCacheNext >= 14) {
                            paletteCacheNext = 10;
                        }
                    }
                    // The palette chunk adds 12 bytes of overhead plus three per entry, and 13
                    // more when flag bit 0 is set; 16 entries with the flag set add 12 + 48 + 13 =
                    // 73 bytes.
                    pngLength += 12 + paletteSize * 3 + 13 * (paletteFlags & 1);
                    break;
                }
            }
            byte[] png = new byte[pngLength];
            // The template supplies the signature and the header chunk up to its CRC; the source
            // fills in the variable fields.
            System.arraycopy(pngTemplate, 0, png, 0, 29);
            // The source gives the low two bytes of width and height, and bytes 6 to 9 carry the
            // header chunk's CRC.
            png[18] = source[2];
            png[19] = source[3];
            png[22] = source[4];
            png[23] = source[5];
            png[29] = source[6];
            png[30] = source[7];
            png[31] = source[8];
            png[32] = source[9];
            // The source's first byte becomes the header's colour type field.
            png[25] = source[0];
            int offset = 33;
            if (indexed != 0) {
                // The palette chunk's length field is three bytes per entry; its type field comes
                // from template bytes 42 to 45.
                System.arraycopy(intToBytes(paletteSize * 3), 0, png, 33, 4);
                png[37] = pngTemplate[42];
                png[38] = pngTemplate[43];
                png[39] = pngTemplate[44];
                png[40] = pngTemplate[45];
                System.arraycopy(paletteBytes, 0, png, 41, paletteBytes.length);
                offset = 41 + paletteBytes.length;
                // The palette CRC read from the resource is written big-endian after the entries.
                System.arraycopy(intToBytes(paletteCrc), 0, png, offset, 4);
                offset += 4;
                // Flag bit 0 appends template bytes 29 to 41 after the palette, which matches the
                // 13 bytes counted in the size.
                if ((paletteFlags & 1) == 1) {
                    System.arraycopy(pngTemplate, 29, png, offset, 13);
                    offset += 13;
                }
            }
            // The data chunk's length covers the pixels plus the four source bytes 14 to 17
            // appended after them.
            System.arraycopy(intToBytes(pixelLength + 4), 0, png, offset, 4);
            System.arraycopy(pngTemplate, 46, png, offset + 4, 4);
            System.arraycopy(source, 18, png, offset + 8, pixelLength);
            // After the pixels come source bytes 14 to 17, then source bytes 10 to 13 as the chunk
            // CRC, then template bytes 52 to 63 as the closing 12 bytes.
            int tailOffset = offset + (pixelLength + 8);
            System.arraycopy(source, 14, png, tailOffset, 4);
            System.arraycopy(source, 10, png, tailOffset + 4, 4);
            System.arraycopy(pngTemplate, 52, png, tailOffset + 8, 12);
            // Drops this reference to the palette; the cache slot still holds the array.
            paletteBytes = null;
            data = png;
        }
        Image image = Image.createImage(data, 0, data.length);
        // The source and PNG buffers are garbage once the image exists, so a collection is
        // requested right away.
        System.gc();
        sleep(10L);
        return image;
    }

    private static int crc32(int crc, byte[] buf) {
        // The 256-entry table is built lazily, then shared by all later calls.
        if (crc32Table == null) {
            crc32Table = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i;
                for (int bit = 0; bit < 8; bit++) {
                    // This is the reflected CRC-32 polynomial; each entry is the byte's remainder
                    // after eight shift steps.
                    value = (value & 1) > 0 ? 0xedb88320 ^ value >>> 1 : value >>> 1;
                }
                crc32Table[i] = value;
            }
        }
        for (int i = 0; i < buf.length; i++) {
            // The running value is neither inverted before nor after, so the caller supplies the
            // start value and any final inversion.
            crc = crc32Table[(crc ^ buf[i]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    private static void drawIcon(int icon, int x, int y) {
        drawSprite(icon, x, y, false, 0);
    }
   /**
    * Leaves the look editor: it frees the category and option icons and the preview, unless the
    * next state is 3, then resets the in-game edit flags and clears the screen.
    */
   private static void exitLookMenu() {
      if (nextState != 3) {
         int[] icons = lookIconIds;

         for(int look = 0; look < icons.length; ++look) {
            releaseImage(icons[look]);
         }

         int[][] columns = columnIcons;

         for(int column = 0; column < columns.length; ++column) {
            for(int row = 0; row < columns[column].length; ++row) {
               releaseImage(columns[column][row]);
            }
         }

         lookPreview.releaseImages();
         lookPreview = null;
         GameUtil.unload(8);

         // Two collection passes, so memory held by the images just released can be reclaimed
         // before the next state loads.
         for(int pass = 0; pass < 2; ++pass) {
            collectGarbage();
         }
      }

      if (editingInGame) {
         // addEffect runs only when an in-game edit ends with a look that differs from the backup.
         if (lookChanged) {
            addEffect(0, 16, -50);
         }

         editingInGame = false;
         lookChanged = false;
      }

      resetUi();
   }

   /**
    * One frame of the look editor: it advances timers and scroll easing, redraws, then applies key
    * input and the soft-key result.
    */
   private static void updateLookMenu() {
      updateTimer();
      updateBlink();
      updateMessageTimer(frameDelay);
      columnPos = approachInt(columnPos, columnScroll, frameDelay, 8);
      rowPos = approachInt(rowPos, rowScroll, frameDelay, 8);
      lookPreview.update(frameDelay);
      drawLookMenu();
      // Flags 32 and 64 step to the previous or next enabled category; flags 8 and 16 step the
      // option row.
      if (isFlagPressed(32)) {
         setSelectedColumn(lookIndex - 1, false);
      } else if (isFlagPressed(64)) {
         setSelectedColumn(lookIndex + 1, false);
      }

      if (isFlagPressed(8)) {
         setSelectedRow(selectedRow - 1, false);
      } else if (isFlagPressed(16)) {
         setSelectedRow(selectedRow + 1, false);
      }

      // Soft-key labels: 0 is back and 1 is confirm, and -1 hides a key. Back is hidden while
      // lookPending is set, and confirm is hidden during an in-game edit until something changes.
      int backLabel = 0;
      int confirmLabel = 1;
      if (lookPending) {
         backLabel = -1;
      }

      if (editingInGame && !lookChanged) {
         confirmLabel = -1;
      }

      // A result of 1 means confirm and 0 means back; any other value leaves the screen as it is.
      int key = pollSoftKeysOrFire(confirmLabel, backLabel, true);
      if (key == 1) {
         if (lookPending) {
            lookPending = false;
            setMenuMode(getLookField(0, 1));
            changeState(0, -1);
         } else if (editingInGame) {
            changeState(0, -1);
         } else {
            changeState(10, 0);
         }
      } else if (key == 0) {
         // During an in-game edit, back undoes the changes and returns to state 0, sub-state -1;
         // outside of one it goes to state 11.
         if (editingInGame) {
            if (lookChanged) {
               // restore the look the player had before editing
               for(int i = 0; i < lookBackup.length; ++i) {
                  playerPalette[i] = lookBackup[i];
               }

               lookChanged = false;
            }

            changeState(0, -1);
         } else {
            changeState(11, 0);
         }
      }

      presentFrame();
   }

   /**
    * Fills the whole 176x204 screen with one solid background colour.
    */
   private static void drawPanel() {
      fillGradient(0, 0, 176, 204, 0, 3541516);
   }

   /**
    * Draws the editor: the framed list of enabled categories with up/down arrows, the option box
    * with the category label, the scrolled row of options, and the preview at (105, 161).
    */
   private static void drawLookMenu() {
      byte type = getLookField(0, 0);
      byte profession = getLookField(0, 4);
      byte variant = getLookField(0, 5);
      drawPanel();
      drawHeader(220);
      drawFramed(5, listFrameY, listFrameWidth, listFrameHeight, 1);
      if (hasLookAbove) {
         drawIcon(604, arrowX, arrowUpY);
      }

      if (hasLookBelow) {
         drawIcon(605, arrowX, arrowDownY);
      }

      // Clips to the list frame with one pixel of margin above and below, so scrolled items do not
      // spill over the frame.
      setClipRegion(5, listTop - 1, listFrameWidth, listBottom - listTop + 2);
      int y = listTop - 1 + (columnPos >> 16);
      int icon = -1;

      // Disabled categories take no space. The selected one gets highlight 692 behind its icon and
      // advances y by selectedItemHeight + 3 instead of itemHeight + 3, matching the sizes
      // layoutColumns assumes.
      for(int look = 0; look < 12; ++look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            icon = lookIconIds[look];
            if (lookIndex == look) {
               drawIcon(692, listX, y);
            }

            drawIcon(icon, listX, y);
            if (lookIndex == look) {
               y += selectedItemHeight + 3;
            } else {
               y += itemHeight + 3;
            }
         }
      }

      resetClip();
      drawFramed(optionBoxX, optionBoxY, optionBoxWidth, 28, 1);
      graphics.setColor(11944222);
      drawSegment(optionBoxX, optionDividerY, optionBoxX + optionBoxWidth, optionDividerY);
      short label = menuLabels[lookIndex];
      // For type 0, category 5 shows label 342 instead of its usual entry in menuLabels.
      if (type == 0 && lookIndex == 5) {
         label = 342;
      }

      int labelWidth = optionBoxWidth - 10;
      drawSlidingLine(optionCenterX - (labelWidth >> 1), optionLabelY - 4, labelWidth, 8, label, 0);
      if (selectedRow > 0) {
         drawIcon(608, rowArrowLeftX, optionRowY);
      }

      if (selectedRow < rowCount - 1) {
         drawIcon(609, rowArrowRightX, optionRowY);
      }

      int extra = 1;
      // When the last row is selected the clip is one pixel wider, so its right edge is drawn in
      // full.
      if (selectedRow == rowCount - 1) {
         extra = 2;
      }

      setClipRegion(optionsLeft, optionDividerY, optionsRight - optionsLeft + extra, optionBoxY + 28 - optionDividerY);
      int x = optionsLeft + (rowPos >> 16);

      for(int row = 0; row < rowCount; ++row) {
         // Categories 2 and up draw colour swatches; categories 0 and 1 draw icons.
         if (lookIndex >= 2) {
            // colour swatch: three stripes and a frame
            int colorSet = levelOptions[lookIndex - 2][row];
            int frameColor = -1;
            if (row == selectedRow) {
               frameColor = 11944222;
            }

            int top = optionRowY - (rowHeight >> 1);
            int height = rowHeight;
            int width = Math.max(5, rowHeight);
            // Each colour set uses four consecutive colorsValue entries: three stripes and then the
            // frame colour. For example, set 3 uses entries 12, 13 and 14 for the stripes and
            // entry 15 for the frame.
            int colorIndex = colorSet << 2;
            // With rowHeight 14 the swatch is 14 wide, and each stripe is (14 - 2) / 3 = 4 pixels.
            int stripeWidth = (width - 2) / 3;
            int stripeX = x;

            for(int stripe = 0; stripe < 3; ++stripe) {
               graphics.setColor(colorsValue[colorIndex]);
               fillRect(stripeX + 2, top + 2, stripeWidth, height - 2);
               stripeX += stripeWidth;
               ++colorIndex;
            }

            // A selected swatch gets two outer outlines in the highlight colour and an inner one
            // in its own frame colour; an unselected one gets two outlines in its frame colour.
            graphics.setColor(frameColor != -1 ? frameColor : colorsValue[colorIndex]);
            drawOutline(x, top, width, height);
            drawOutline(x + 1, top + 1, width - 2, height - 2);
            if (frameColor != -1) {
               graphics.setColor(colorsValue[colorIndex]);
               drawOutline(x + 2, top + 2, width - 4, height - 4);
            }
         } else {
            switch(lookIndex) {
            case 0:
               icon = columnIcons[lookIndex][row];
               if (row == selectedRow) {
                  drawIcon(704, x + (rowHeight >> 1), optionRowY);
               }
               break;
            case 1: {
               int offset = 0;
               // For type 1, category 1 takes its icons from columnIcons[2] instead of
               // columnIcons[1].
               if (type == 1) {
                  offset = 1;
               }

               icon = columnIcons[lookIndex + offset][row];
               if (row == selectedRow) {
                  drawIcon(704, x + (rowHeight >> 1), optionRowY);
               }
               break;
            }
            default:
               break;
            }

            if (icon != -1) {
               drawIcon(icon, x + (rowHeight >> 1), optionRowY);
            }
         }

         // Each option takes rowHeight plus a 3-pixel gap, which is the spacing layoutRows uses.
         x += rowHeight + 3;
      }

      resetClip();
      lookPreview.draw(105, 161, tileSets[type][variant]);
   }

   /**
    * Moves the category cursor. The requested index goes through clampInt(index, 0, 11), and
    * the search then walks in the direction of the move to the nearest enabled category. If none
    * is found the old index stays, and nothing else happens when the index is unchanged.
    */
   private static void setSelectedColumn(int index, boolean refresh) {
      int previous = lookIndex;
      lookIndex = clampInt(index, 0, 11);
      boolean found = false;
      byte type = getLookField(0, 0);
      byte profession = getLookField(0, 4);
      if (lookIndex > previous) {
         for(int look = lookIndex; look < 12; ++look) {
            if (isMenuOptionEnabled(profession, type, look)) {
               lookIndex = look;
               found = true;
               break;
            }
         }
      } else if (lookIndex < previous) {
         for(int look = lookIndex; look >= 0; --look) {
            if (isMenuOptionEnabled(profession, type, look)) {
               lookIndex = look;
               found = true;
               break;
            }
         }
      }

      // hasLookAbove and hasLookBelow control the up and down arrows in drawLookMenu, showing whether more
      // enabled categories lie on either side.
      hasLookAbove = false;

      for(int look = lookIndex - 1; look >= 0; --look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            hasLookAbove = true;
            break;
         }
      }

      hasLookBelow = false;

      for(int look = lookIndex + 1; look < 12; ++look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            hasLookBelow = true;
            break;
         }
      }

      if (!found) {
         lookIndex = previous;
      }

      if (lookIndex == previous) {
         return;
      }

      int[] palette;
      // With refresh set, a non-null palette built from playerPalette is cached under 618 and the
      // preview images are reloaded so they use it.
      if (refresh && (palette = buildPalette(playerPalette, true)) != null) {
         cachePalette(618, palette);
         lookPreview.releaseImages();
         lookPreview.loadImages();
         reloadImages(lookOrder);
      }

      if (lookIndex >= 2) {
         rowCount = levelOptions[lookIndex - 2].length;
         // Option height is 60% of the space under the divider, bumped to even so rowHeight >> 1
         // centres exactly. For example, a 15-pixel space gives 9, which becomes 10.
         if ((rowHeight = (optionBoxY + 28 - optionDividerY) * 6 / 10) % 2 == 1) {
            ++rowHeight;
         }

         boolean selected = false;

         // Preselects the row whose value matches the stored look; if no row matches, row 0 is
         // forced instead.
         for(int row = 0; row < levelOptions[lookIndex - 2].length; ++row) {
            if (levelOptions[lookIndex - 2][row] == playerPalette[lookIndex - 2]) {
               setSelectedRow(row, true);
               selected = true;
               break;
            }
         }

         if (!selected) {
            setSelectedRow(0, true);
         }
      } else {
         // Categories 0 and 1 take their row count from levelCounts, start on the row stored in
         // settings 0 and 5, and use a fixed height of 14.
         rowCount = levelCounts[lookIndex].length;
         byte row = 0;
         switch(lookIndex) {
         case 0:
            row = getLookField(0, 0);
            rowHeight = 14;
            break;
         case 1:
            row = getLookField(0, 5);
            rowHeight = 14;
            break;
         default:
            break;
         }

         setSelectedRow(row, true);
      }

      layoutColumns();
   }

   /**
    * Moves the option cursor through clampInt(row, 0, rowCount - 1). It returns early when the
    * row is unchanged, unless force is set, which the category switch uses to apply its initial
    * row.
    */
   private static void setSelectedRow(int row, boolean force) {
      int previous = selectedRow;
      if ((selectedRow = clampInt(row, 0, rowCount - 1)) == previous && !force) {
         return;
      }

      layoutRows();
      // Swatch categories store the chosen value in playerPalette, and during an in-game edit they
      // rescan the whole backup, so choosing the original value again clears lookChanged.
      if (lookIndex >= 2) {
         playerPalette[lookIndex - 2] = (byte)levelOptions[lookIndex - 2][selectedRow];
         if (editingInGame) {
            lookChanged = false;

            for(int i = 0; i < lookBackup.length; ++i) {
               if (lookBackup[i] != playerPalette[i]) {
                  lookChanged = true;
               }
            }
         }

         if (lookIndex == 4) {
            getLookField(0, 4);
         }

         int[] palette = buildPalette(playerPalette, true);
         if (palette != null) {
            cachePalette(618, palette);
            // Category 2 only reorders lookOrder after caching the palette; the other swatch
            // categories also reload the preview images.
            if (lookIndex == 2) {
               reloadImages(lookOrder);
               return;
            }

            lookPreview.releaseImages();
            lookPreview.loadImages();
         }

         return;
      }

      switch(lookIndex) {
      // Category 0 records the row in playerLook[0], and replaces the preview theme when lookColors
      // gives a colour id different from the current one.
      case 0:
         playerLook[0] = (byte)selectedRow;
         if (lookPreview.getId() != lookColors[getLookField(0, 0)][getLookField(0, 4)]) {
            lookPreview.releaseImages();
            lookPreview = Appearance.create(lookColors[getLookField(0, 0)][getLookField(0, 4)], 17895696);
            lookPreview.loadImages();
         }

         reloadImages(lookOrder);
         return;
      case 1:
         // Category 1 records the row in playerLook[5] and redoes the column layout.
         playerLook[5] = (byte)selectedRow;
         layoutColumns();
         break;
      default:
         return;
      }
   }

   /**
    * Works out the list scroll target. It counts the enabled categories, finds where the selected
    * one sits among them, and measures the total height with 3-pixel gaps.
    */
   private static void layoutColumns() {
      lookCount = 0;
      byte profession = getLookField(0, 4);
      byte type = getLookField(0, 0);
      int position = 0;

      for(int look = 0; look < 12; ++look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            if (look == lookIndex) {
               position = lookCount;
            }

            ++lookCount;
         }
      }

      columnsHeight = selectedItemHeight + (lookCount - 1) * itemHeight + (lookCount + 2) * 3;
      int offset = 0;
      // offset is the top of the selected item. The last item adds 3 so that its trailing gap is
      // included when the list is scrolled to its end.
      if (position > 0) {
         offset = selectedItemHeight + (position - 1) * itemHeight + (position + 1) * 3;
      }

      if (position == lookCount - 1) {
         offset += 3;
      }

      // fixed-point 16.16 scroll target
      int overflow = (columnsHeight - (listBottom - listTop)) << 16;
      // When the list is taller than the visible span, the target is -offset * overflow /
      // columnsHeight, so the scroll moves in proportion to the selection. For example, heights
      // 20/16, 5 items and a 80-pixel span give a columnsHeight of 105 and an overflow of 25; selecting
      // the last item (offset 86) gives about -20 pixels. Otherwise the list is centred.
      if (overflow > 0) {
         columnScroll = -fixedDiv(fixedMul(offset << 16, overflow), columnsHeight << 16);
      } else {
         columnScroll = (listBottom - listTop - columnsHeight) << 16 >> 1;
      }
   }

   /**
    * Same scroll calculation for the option row. Row 0 uses offset -3, and a row that fits is
    * centred between the two arrow positions.
    */
   private static void layoutRows() {
      rowsWidth = rowCount * rowHeight + (rowCount + 2) * 3;
      rowScroll = 0;
      int offset = -3;
      if (selectedRow > 0) {
         offset = selectedRow * rowHeight + (selectedRow - 1) * 3;
      }

      // fixed-point 16.16 scroll target
      int overflow = (rowsWidth - (optionsRight - optionsLeft) + 3) << 16;
      if (overflow > 0) {
         rowScroll = -fixedDiv(fixedMul(offset << 16, overflow), rowsWidth << 16);
      } else {
         rowScroll = (rowArrowRightX - rowArrowLeftX - rowsWidth) << 16 >> 1;
      }
   }

   private static void enterNameMenu(int subState) {
      // Sub-state 7 finishes name entry: it frees slots, resets the popup and writes the chosen
      // letter at the cursor, since the blink may have left '?' there. The name is cut to
      // nameCursor + 1 characters, then quest data is loaded and control goes to state 0,
      // sub-state -1.
      if (subState == 7) {
         renderWhileLoading = true;
         GameUtil.unload(1);
         GameUtil.unload(2);
         GameUtil.unload(3);
         GameUtil.unload(4);
         resetMoreGames();
         GameUtil.setCharAt(playerName, nameCursor, nameChar);
         playerName.setLength(nameCursor + 1);
         setTutorialPending(0, 0, 0, 0);
         initQuestTables();
         loadQuestData();
         renderWhileLoading = false;
         changeState(0, -1);
      } else {
         log(0, "StateMenuName_init() < start >");
         // Starts with eight spaces, the cursor on the first slot and the letter 'A'; the title
         // pairs the group name and the class name.
         nameCursor = 0;
         nameChar = 65;
         playerName = new Text(8, 0);
         playerName.setLength(8);

         for(int i = 0; i < 8; ++i) {
            GameUtil.setCharAt(playerName, i, 32);
         }

         Text title = getHandle(221);
         byte group = getLookField(0, 2);
         byte profession = getLookField(0, 4);
         Text groupName = getHandle(typeNameIds[group]);
         Text className = getHandle(classNameIds[profession]);
         nameMenu = GameUtil.combine(title, new Text[]{groupName, className});
         byte type = getLookField(0, 0);
         byte lookProfession = getLookField(0, 4);
         byte variant = getLookField(0, 5);
         namePreview = Appearance.create(lookColors[type][lookProfession], 17895696);
         // Loads a separate preview theme for this screen with the current look palette;
         // exitNameMenu frees it.
         int[] palette = buildPalette(playerPalette, true);
         if (palette != null) {
            cachePalette(618, palette);
            namePreview.releaseImages();
            namePreview.loadImages();
            reloadImages(lookOrder);
         }

         nameTiles = tileSets[type][variant];
         initTimer();
         log(0, "StateMenuName_init() < end >, time = {0}", 0);
      }

   }

   private static void exitNameMenu() {
      if (namePreview != null) {
         namePreview.releaseImages();
         namePreview = null;
      }

      closeConfirm();
      resetUi();

      for(int pass = 0; pass < 2; ++pass) {
         collectGarbage();
      }

   }

   /**
    * One frame of name entry while no dialog is consuming input: it draws the name with a blinking
    * cursor and the preview, then edits the letters from key flags.
    */
   private static void updateNameEntry() {
      updateTimer();
      updateBlink();
      if (!updateConfirm()) {
         // blinking cursor: the current letter or '?'
         short shown = (cursorShown = blinkState) ? nameChar : (short)63;
         GameUtil.setCharAt(playerName, nameCursor, shown);
         drawPanel();
         handleCache[0] = nameMenu;
         drawTextById(5, 5, 166, 12, -50, 0);
         drawFramed(22, 27, 132, 12, 0);
         GameUtil.drawText(88, 33, playerName, 0, 3);
         namePreview.draw(88, 161, nameTiles);
         boolean erased = false;
         // Flag 16 commits the letter and advances, at most to slot 7. The next slot's letter is
         // reused only if it is 'A'..'Z'; otherwise it becomes 'A'.
         if (isFlagPressed(16)) {
            if (nameCursor < 7) {
               GameUtil.setCharAt(playerName, nameCursor, nameChar);
               ++nameCursor;
               if ((nameChar = GameUtil.getCharAt(playerName, nameCursor)) < 65 || nameChar > 90) {
                  nameChar = 65;
               }
            }
         } else if (isFlagPressed(12)) {
            if (nameCursor > 0) {
               GameUtil.setCharAt(playerName, nameCursor, 32);
               --nameCursor;
               nameChar = GameUtil.getCharAt(playerName, nameCursor);
               erased = true;
            }
         } else if (isFlagPressed(64)) {
            // Flags 64 and 32 cycle the letter through 'A'..'Z', wrapping at both ends.
            ++nameChar;
            if (nameChar > 90) {
               nameChar = 65;
            }
         } else if (isFlagPressed(32)) {
            --nameChar;
            if (nameChar < 65) {
               nameChar = 90;
            }
         }

         int key = pollSoftKeysOrFire(1, 0, true);
         if (key == 1) {
            openConfirm(4, 12, 7, -1, -500, -1, -1);
         } else if (key == 0 && !erased) {
            changeState(10, 0);
         }
      }

      if (confirmClosed) {
         drawBackground();
      }

      drawConfirm();
      presentFrame();
   }

   /**
    * One frame of the menu list. The list is centred on y 102, and the choice is dispatched by the
    * id of the chosen item, not by its position.
    */
   private static void updatePauseMenu() {
      updateTimer();
      drawMap();
      updateBlink();
      if (!updateConfirm()) {
         int choice = pickListItem(49, 102 - (getListHeight(pauseItems, null, true) >> 1), 79, 0, pauseItems, 5000, 5, -1, -1);
         if (choice != -1) {
            switch(pauseItems[choice]) {
            case 110:
               backOrPlay();
               break;
            case 111:
               loadQuestData();
               backOrPlay();
               break;
            case 112:
               // The item with id 112 first drops game mode 2 back to 0. On the first run it opens
               // a dialog; otherwise it loads quest data and goes to state 1.
               switch(gameMode) {
               case 2:
                  setMode((byte)0);
                  clearInput();
                  restoreCameraTarget(false);
                  break;
               default:
                  break;
               }

               pauseFlag = false;
               if (askToSave) {
                  openConfirm(1, 1, 0, 1, 1, 0, 1);
                  break;
               }

               loadQuestData();
               changeState(1, 0);
               break;
            case 113:
               openConfirm(0, -1, 0, 1, -500, -1, -1);
               break;
            case 216:
               changeState(1, 7);
               break;
            case 217:
               changeState(1, 8);
               break;
            default:
               break;
            }
         }

         // Soft key 1 returning 0 leaves the menu the same way as the resume item.
         if (pollSoftKeys(1, 0) == 0) {
            backOrPlay();
         }
      }

      drawConfirm();
      presentFrame();
   }

   private static void exitMenu() {
      resetUi();
      changeState(5, 0);
   }

   /**
    * Returns to state 0, using sub-state 2 once if the pause menu was entered with mode 1; the
    * flag is cleared so that happens only once.
    */
   private static void backOrPlay() {
      if (pauseFlag) {
         pauseFlag = false;
         changeState(0, 2);
      } else {
         changeState(0, 0);
      }

   }

   private static void enterPauseMenu(int mode) {
      log(0, "StateMenuPause_init() < start >");
      if (mode == 1) {
         pauseFlag = true;
      }

      // Buffers are started only while blockCacheStamp is still null.
      if (blockCacheStamp == null) {
         renderWhileLoading = true;
         startBuffers();
         renderWhileLoading = false;
      }

      Sound.flush();
      initTimer();
      log(0, "StateMenuPause_init() < end >, time = {0}", 0);
   }

   private static void exitPauseMenu() {
      resetUi();
      closeConfirm();
      // Going to state 1, other than its sub-states 7 and 8, tears down building 0, the loaded
      // resources and the script.
      if (nextState == 1 && nextStateArg != 7 && nextStateArg != 8) {
         sims[0].release();
         sims[0] = null;
         unloadLevel();
         deinitScript();
      }

   }

   private static void enterProfessionMenu() {
      log(0, "StateMenuProfession_init() < start >");
      // Any positive profession setting collapses to 1; zero and negatives are kept as they are.
      if ((menuSide = getLookField(0, 4)) > 0) {
         menuSide = 1;
      }

      initTimer();
      log(0, "StateMenuProfession_init() < end >, time = {0}", 0);
   }

   private static void exitProfessionMenu() {
      resetUi();
   }

   private static void updateProfessionMenu() {
      updateTimer();
      updateBlink();
      drawBackground();
      drawHeader(218);
      cursorTarget = pickItemAt(5, 25, 166, 0, professionIds, 5000, 8, 1, 0);
      // The description box fills the space from just below the list down to y 185, and shows the
      // entry in professionDescIds for the highlighted item.
      int top = 25 + (getListHeight(professionIds, null, false) + 10 - 6);
      drawStyled(5, top, 166, 185 - top, professionDescIds[cursorTarget], 1, true);
      int key = pollSoftKeysOrFire(1, 0, true);
      if (key == 1) {
         // Confirming maps the highlighted item through professionIndex and
         // professionOrder/professionStartLevels into playerLook[4] and playerLook[1], then goes to state
         // 9.
         playerLook[4] = professionIndex[cursorTarget];
         playerLook[1] = professionStartLevels[professionOrder[cursorTarget]];
         setMenuMode(getLookField(0, 1));
         changeState(9, 0);
      } else if (key == 0) {
         changeState(1, 0);
      }

      presentFrame();
   }

   /**
    * Does nothing while suspended. Otherwise it runs and draws the popup, and returns to state 1
    * once the popup is no longer visible.
    */
   private static void updateAdScreen() {
      if (!suspended) {
         moreGamesPopup.update();
      }

      if (!suspended && moreGamesPopup.isVisible()) {
         moreGamesPopup.draw(graphics);
      }

      if (!suspended && !moreGamesPopup.isVisible()) {
         changeState(1, 0);
      }

      if (!suspended) {
         presentFrame();
      }

   }

   private static boolean isMoreGamesReady() {
      // The popup is built only on the first call after resetMoreGames; later calls return the
      // cached readiness.
      if (moreGamesPending) {
         moreGamesPending = false;
         moreGamesPopup = new MoreGamesPopup(176, 204);
         if (moreGamesFonts == null) {
            moreGamesFonts = new Object[5];
         }

         GameUtil.load(3);
         GameUtil.load(4);

         // All five item slots use font 3 except slot 2, which uses font 4.
         for(int i = 0; i < 5; ++i) {
            moreGamesFonts[i] = GameUtil.fonts[3];
         }

         moreGamesFonts[2] = GameUtil.fonts[4];
         moreGamesPopup.setItems(moreGamesFonts);
         moreGamesPopup.open(loadResource("moregames"));
         moreGamesReady = moreGamesPopup.isReady();
      }

      return moreGamesReady;
   }

   private static void showMoreGames() {
      GameUtil.unload(12);
      // Falls back to state 1 when the popup never became ready.
      if (!moreGamesPopup.isReady()) {
         changeState(1, 0);
      } else {
         moreGamesPopup.open("MAIN_MENU");
      }

   }

   private static void resetMoreGames() {
      // Re-arms the popup so the next isMoreGamesReady call rebuilds it from scratch, and drops
      // the old handler and data so they can be collected.
      moreGamesPending = true;
      moreGamesReady = false;
      GameUtil.unload(3);
      GameUtil.unload(4);
      moreGamesPopup = null;
      moreGamesFonts = null;
      collectGarbage();
      resetUi();
      GameUtil.unload(12);

      for(int pass = 0; pass < 2; ++pass) {
         collectGarbage();
      }

   }
    /**
     * Runs the step numbered by nameCursor's old value (the field doubles as the loading step counter), then leaves nameCursor one higher, so repeated
     * calls walk the steps in order. Values with no case, such as 8, -1 or anything above 10, only
     * advance the counter. Steps 0 to 3 also repaint the loading screen.
     */
    private static void runStep() {
        int n = nameCursor++;
        // Runs before every step so that memory freed by the previous step is reclaimed before the
        // next large allocation.
        collectGarbage();
        switch (n) {
            case 0:
                // initDone makes step 0 do its work once, even if the sequence is restarted
                // through resetStepOnZero.
                if (!initDone) {
                    initFileTable();
                    GameUtil.init();
                    GameUtil.load(3);
                    GameUtil.load(4);
                    collectGarbage();
                    initDone = true;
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
                spriteCollections = new short[spriteFrameCount];
                spriteSrcX = new short[spriteFrameCount];
                spriteSrcY = new short[spriteFrameCount];
                frameRecords = new short[spriteFrameCount];
                regionWidths = new short[partCount];
                regionHeights = new short[partCount];
                frameTransforms = new short[partCount];
                regionOffsetX = new short[partCount];
                regionOffsetY = new short[partCount];
                images = new Image[spriteImageCount];
                collectionFlags = new byte[spriteImageCount];
                imageResources = new short[spriteImageCount];
                paletteResources = new short[spriteImageCount];
                for (n = 0; n < spriteFrameCount; ++n) {
                    spriteCollections[n] = readShort();
                    spriteSrcX[n] = readShort();
                    spriteSrcY[n] = readShort();
                    frameRecords[n] = readShort();
                }
                for (n = 0; n < partCount; ++n) {
                    regionWidths[n] = readShort();
                    regionHeights[n] = readShort();
                    frameTransforms[n] = readShort();
                    regionOffsetX[n] = readShort();
                    regionOffsetY[n] = readShort();
                }
                for (n = 0; n < spriteImageCount; ++n) {
                    collectionFlags[n] = readByte();
                    imageResources[n] = readShort();
                    paletteResources[n] = readShort();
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
                rightSoftKey = -1;
                leftSoftKey = -1;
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
                log(0, "EaText_init() < start >");
                textPoolIndex = 0;
                // Ten Text objects are created by counting down from 9 to 0.
                textPool = new Text[10];
                n = 10;
                while (--n >= 0) {
                    textPool[n] = new Text();
                }
                GameUtil.load(3);
                GameUtil.load(5);
                log(0, "EaText_init() < end >, time = {0}", 0);
                break;
            case 3:
                resetListState();
                loadImages(604, 6);
                loadImages(596, 8);
                lastFrameTime = 0L;
                dotLabels = new Text[4];
                initDotLabels();
                animTimer = 0;
                animFrame = 0;
                // saveMissing is true when loadGame reports failure. Steps 4 and 9 use it to
                // choose between a fresh state and a restored one.
                saveMissing = !loadGame();
                break;
            case 4: {
                // With no save data, languageIndex becomes -1 before it is resolved.
                if (saveMissing) languageIndex = -1;
                int askLanguage = 0;
                byte language;
                // A negative result encodes the language as -1 - language, so -3 becomes language 2, and askLanguage
                // records that case. askLanguage is cleared again when GameUtil.languageCount is 1 or less.
                // Pending id 7 then gets 1 when askLanguage is 0 and 0 otherwise.
                if ((language = (byte) GameUtil.resolveLanguage(languageIndex)) < 0) {
                    language = (byte) (-1 - language);
                    askLanguage = 1;
                }
                GameUtil.selectLanguage(language);
                initDotLabels();
                languageIndex = language;
                if (GameUtil.languageCount <= 1) askLanguage = 0;
                setPending(7, askLanguage == 0 ? 1 : 0);
                break;
            }
            case 5: {
                // renderWhileLoading stays true until the end of step 9.
                renderWhileLoading = true;
                log(0, "SimItemData_init() < start >");
                collectGarbage();
                statDriftTable = loadFileShorts((short) 24172);
                simNameIds = new short[10];
                simLooks = new short[10];
                simPalettes = new byte[11][10];
                openFile((short) -24395);
                // Each of the ten records holds a name text id, a look word and ten shorts. The ten
                // shorts are narrowed to bytes, so only their low 8 bits are kept. Row 10 of
                // simPalettes is never read from the file and stays zero.
                for (n = 0; n < 10; ++n) {
                    simNameIds[n] = readShort();
                    simLooks[n] = readShort();
                    for (int i = 0; i < 10; ++i) {
                        simPalettes[n][i] = (byte) readShort();
                    }
                }
                playerLook = new byte[6];
                // Look fields are reset before initGameTime. getLookField reads them for sim
                // 0.
                resetPlayerLook();
                initGameTime();
                log(0, "SimItemData_init() < end >, time = {0}", 0);
                // No tutorial is pending at start; loadGame restores the seen mask later.
                resetTutorials();
                log(0, "SimObjectData_init() < start >");
                collectGarbage();
                byte[] data = loadFileBytes((short) -4122);
                objectRecords = new short[144];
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
                    objectRecords[base + 7] = (short) ((header & 0x300) >> 8);
                    objectRecords[base] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    // One optional value is considered. It is read into slot 10 only when
                    // optionalCount is above 0; otherwise slot 10 gets -1 and no bytes are
                    // consumed.
                    for (int cs = 0; cs <= 0; ++cs) {
                        int value = cs < optionalCount ? data[n] << 8 & 0xff00 | data[n + 1] & 0xff : -1;
                        if (value >= 0) {
                            n += 2;
                        }
                        objectRecords[base + 10 + cs] = (short) value;
                    }
                    objectRecords[base + 8] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectRecords[base + 9] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    // Parameters go to slots 11 to 15. Slots beyond paramCount get 0 and consume
                    // no bytes, so the record length varies with the header.
                    for (int cs = 0, slot = base + 11; cs < 5; ++cs, ++slot) {
                        int value = 0;
                        if (cs < paramCount) {
                            value = data[n] << 8 & 0xff00 | data[n + 1] & 0xff;
                            n += 2;
                        }
                        objectRecords[slot] = (short) value;
                    }
                    // The 16 slots are not in file order: slot 1 holds the parameter count, and
                    // slots 5, 6, 2, 3 and 4 are filled from the last five words of the record.
                    objectRecords[base + 1] = (short) paramCount;
                    objectRecords[base + 5] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectRecords[base + 6] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectRecords[base + 2] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectRecords[base + 3] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
                    n += 2;
                    objectRecords[base + 4] = (short) (data[n] << 8 & 0xff00 | data[n + 1] & 0xff);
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
                actionData = loadFileShorts((short) 27937);
                actionOffsets = new short[159];
                n = 0;
                // each list holds its length at offset 2 and is followed by the next one
                for (int i = 0; i < 159; ++i) {
                    actionOffsets[i] = (short) n;
                    // Each list takes three header shorts plus the length stored at offset 2. For
                    // example, a list at 0 with length 4 places the next list at 7.
                    n += actionData[n + 2] + 3;
                }
                log(0, "SimObjectData_init() < end >, time = {0}", 0);
                break;
            }
            case 6: {
                log(0, "SimAppearanceData_init() < start >");
                int[] loaded;
                // If the file is missing, colorsValue is left null. Otherwise it holds
                // the file length / 4 ints, and any trailing bytes past a multiple of four are not
                // read.
                if (!openFile((short) 12804)) {
                    System.out.println("PMCanvas.PMFile_fileToShortArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
                    loaded = null;
                } else {
                    loaded = new int[dataSize / 4];
                    for (n = 0; n < loaded.length; ++n) {
                        loaded[n] = readInt();
                    }
                }
                colorsValue = loaded;
                openFile((short) -22541);
                appearanceBasics = new short[84];
                int base = 0;
                // Each of the 28 records starts with one short. The appearance kind then decides
                // what else is read: kind 0 reads both sprite ids, kind 1 reads only the first,
                // and kind 2 reads only the second. Any other kind reads nothing, and the fresh
                // array leaves both ids at 0.
                for (n = 0; n < 28; ++n) {
                    appearanceBasics[base] = readShort();
                    switch (getItemType(n)) {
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
                log(0, "SimAppearanceData_init() < end >, time = {0}", 0);
                log(0, "SimAppearanceBank_init() < start >");
                slotSimIds = new byte[3];
                fillBytes(slotSimIds, -1);
                log(0, "SimAppearanceBank_init() < end >, time = {0}", 0);
                log(0, "SimAppearanceList_init() < start >");
                for (n = 0; n < layerFrameCounts.length; ++n) {
                    // the list sizes are not needed here
                }
                // Each of the three lists starts as a copy of defaultAppearanceList. The copy
                // needs that list to hold at most 12 entries.
                tileCache = new short[3][12];
                for (n = 0; n < 3; ++n) {
                    for (int i = 0; i < defaultAppearanceList.length; ++i) {
                        tileCache[n][i] = defaultAppearanceList[i];
                    }
                }
                log(0, "SimAppearanceList_init() < end >, time = {0}", 0);
                clearEffects();
                layoutColumns();
                layoutRows();
                selectedItemHeight = 14;
                itemHeight = 14;
                itemWidth = 14;
                // The layout is derived from fixed margins. Traced through: listFrameY 26,
                // listFrameWidth 20, listFrameHeight 152, arrows at 32 and 172, inner edges 38 and 166,
                // optionBoxX 35, optionBoxWidth 136 and centre 103. Because >> binds looser than + and
                // -, optionDividerY 38 gives optionLabelY 26 + (12 >> 1) = 32 and optionRowY 54 - (16
                // >> 1) = 46. The scroll bounds are 45 to 161, with inner bounds 48 to 158.
                listFrameY = 10 + 6 + 10;
                listFrameWidth = itemWidth + 6;
                listFrameHeight = 178 - listFrameY;
                arrowX = 5 + (listFrameWidth >> 1);
                arrowUpY = listFrameY + 3 + 3;
                arrowDownY = listFrameY + listFrameHeight - 6;
                listTop = arrowUpY + 3 + 3;
                listBottom = arrowDownY - 3 - 3;
                listX = 5 + (listFrameWidth >> 1);
                optionBoxX = 15 + listFrameWidth;
                optionBoxY = listFrameY;
                optionBoxWidth = 171 - optionBoxX;
                optionCenterX = optionBoxX + (optionBoxWidth >> 1);
                optionDividerY = optionBoxY + 12;
                optionLabelY = optionBoxY + (optionDividerY - optionBoxY >> 1);
                optionRowY = optionBoxY + 28 - (optionBoxY + 28 - optionDividerY >> 1);
                rowArrowLeftX = optionBoxX + 10;
                rowArrowRightX = optionBoxX + optionBoxWidth - 10;
                optionsLeft = rowArrowLeftX + 3;
                optionsRight = rowArrowRightX - 3;
                break;
            }
            case 7: {
                int base = 0;
                int slot = 0;
                n = 0;
                // each basics entry holds a front-view and a back-view appearance id
                while (n < 28) {
                    // Slot 2n takes the front-view id and slot 2n+1 the back-view id. A zero id leaves
                    // its slot null. The record's first short is not used here.
                    short frontId = appearanceBasics[base + 1];
                    short backId = appearanceBasics[base + 2];
                    if (frontId != 0) {
                        sprites[slot] = Appearance.create(frontId);
                    }
                    if (backId != 0) {
                        sprites[slot + 1] = Appearance.create(backId);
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
                    messageTypes[n] = 0;
                    messageTextIds[n] = 0;
                    messageTitleIds[n] = 0;
                    messageDurations[n] = 0;
                }
                messageTimer = 0;
                messageCount = 0;
                messageHead = 0;
                messageTail = 0;
                initHud();
                openList = new short[230];
                openCount = 0;
                fCost = new short[230];
                gCost = new short[230];
                cameFrom = new short[230];
                pathBuffer = new byte[115];
                tileUndoLog = new short[160];
                tileUndoCount = (byte) 0;
                nodeIndex = null;
                layerTypes = null;
                // Units get ids 0 to 10, and regionalEffects is created with id 12.
                scriptPlayers = new ScriptPlayer[11];
                for (n = 0; n < 11; ++n) {
                    scriptPlayers[n] = new ScriptPlayer(n);
                }
                defaultUnit = new ScriptPlayer(12);
                commandIds = new short[3];
                commandTargets = new short[3];
                commandStartX = new byte[3];
                commandStartY = new byte[3];
                commandSlots = new byte[3];
                initQueue();
                stackItemIds = new short[28];
                stackFlags = new short[28];
                stackSize = 0;
                savedTargets = new short[28];
                savedFlags = new short[28];
                savedItemIds = new short[28];
                savedSize = 0;
                eventCursor = 0;
                queueA2 = new short[7][8];
                queueB2 = new short[7][8];
                queueFlags = new byte[7][8];
                sims = new Sim[11];
                n = 11;
                while (--n >= 0)
                    sims[n] = null;
                Sim.resetAll();
                spawnPoints = new int[15];
                log(0, "ContextMenu_init() < start >");
                // -2 in items and -1 in itemIcons mark empty entries. selectedItem uses -2 in the
                // same way for no selection.
                for (n = 0; n < items.length; ++n) {
                    items[n] = -2;
                    itemIcons[n] = -1;
                }
                lastSelectedItem = -2;
                menuSelection = 2;
                log(0, "ContextMenu_init() < end >, time = {0}", 0);
                // The slot chosen in step 4 is kept aside while the state is reset or loaded. It
                // is put back before saveState writes the state.
                byte savedSlot = languageIndex;
                boolean reset = saveMissing;
                log(0, "Progression_init() < start >");
                currentLevel = 1;
                if (reset) resetState();
                else loadGame();
                unlockedItems = 4194304;
                log(0, "Progression_init() < end >, time = {0}", 0);
                languageIndex = savedSlot;
                saveState();
                loadSounds();
                renderWhileLoading = false;
                break;
            }
            case 10:
                // Step 10 requests state 7 with argument 2 through the same path as requestState.
                changeState(7, 2);
                break;
            default:
                break;
        }
        // loading screen with a progress bar for the first steps
        if (nameCursor < 5) {
            graphics.setColor(9266272);
            fillRect(0, 0, 176, 204);
            graphics.setColor(13548469);
            fillRect(41, 92, 94, 20);
            if (nameCursor > 0) {
                if ((n = nameCursor * 22) > 88) n = 88;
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
    private static void resetStepOnZero(int arg) {
        if (arg == 0) nameCursor = -1;
    }

    public static void requestState(int state, int arg) {
        changeState(state, arg);
    }

    /**
     * Remembers the current state as the previous one and stores the requested state and argument
     * before queueing them with setPending.
     */
    public static void changeState(int state, int arg) {
        cursorTarget = currentState;
        nextState = state;
        nextStateArg = arg;
        setPending(state, arg);
    }

    /**
     * All six look fields start at 0 except index 5, which starts at 1. The array is created if
     * step 5 has not run.
     */
    private static void resetPlayerLook() {
        if (playerLook == null) playerLook = new byte[6];
        fillBytes(playerLook, 0);
        playerLook[5] = (byte) 1;
    }

    /**
     * Sim 0 has the fixed name text id 4. Sims 1 to 10 read simNameIds at index sim - 1.
     */
    private static short getSimNameId(int sim) {
        if (sim == 0) return (short) 4;
        return simNameIds[sim - 1];
    }

    /**
     * Sim 0 reads the player's look field directly. Other sims extract a bit field from simLooks
     * using the field's mask and shift; for example, with mask 0x00F0 and shift 4, a level
     * word of 0x1234 gives 3.
     */
    public static byte getLookField(int sim, int field) {
        if (sim == 0) return playerLook[field];
        short mask = itemLevelMasks[field];
        short shift = itemLevelShifts[field];
        return (byte) ((simLooks[sim - 1] & mask) >> shift);
    }

    /**
     * Script op 74: stores value as field 0 of a sim's record, the field getLookField(sim, 0) reads
     * back: playerLook[0] for sim 0, otherwise the masked bit field of simLooks[sim - 1].
     */
    public static void setSimLevel(short sim, byte value) {
        if (sim == 0) {
            playerLook[0] = value;
            return;
        }
        short mask = itemLevelMasks[0];
        short shift = itemLevelShifts[0];
        simLooks[sim - 1] = (short) (simLooks[sim - 1] & ~mask | value << shift & mask);
    }

    /**
     * The gauge stays within 0 to 100; for example, 95 plus 10 gives 100.
     */
    public static void addGauge(int gauge, int gain) {
        gaugeValues[gauge] = clampInt(gaugeValues[gauge] + gain, 0, 100);
    }

    /**
     * Queues effect 10 for index 0 and effect 11 for any other index, then clamps the status to 0
     * to 100.
     */
    public static void addEnergy(int index, int delta) {
        if (index == 0) {
            addEffect(0, 10, -1);
        } else {
            addEffect(0, 11, -1);
        }
        energyLevels[index] = clampInt(energyLevels[index] + delta, 0, 100);
    }

    private static void initGameTime() {
        log(0, "GameTime_init() < start >");
        clockMillis = 0;
        gameClock = 840;
        stateChanged = false;
        log(0, "GameTime_init() < end >, time = {0}", 0);
        // The values are 24320 minus ((r % 39 - 20) << 8), capped at 25600. A remainder of 0 gives
        // 29440, which is capped to 25600, and a remainder of 38 gives 19712.
        if (simNeeds == null) simNeeds = new short[11][3];
        int sim = 11;
        while (--sim >= 0) {
            int motive = 3;
            while (--motive >= 0)
                simNeeds[sim][motive] = (short) Math.min(25600, 24320 - (nextRandom() % 39 - 20 << 8));
        }
        gameTicks = 0;
        money = 5;
        relationships = new short[2][11];
        // Every entry of relationships starts at -101.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 11; col++) {
                relationships[row][col] = -101;
            }
        }
        inventoryFlags = new boolean[15];
        inventoryCount = 0;
        energyLevels = new int[2];
        gaugeValues = new int[3];
        knownSims = new boolean[10];
    }

    /**
     * The sum is clamped to 0 to 25600, the same cap used when the values were first randomised.
     */
    public static void addMotive(int sim, int motive, int amount) {
        amount += simNeeds[sim][motive];
        simNeeds[sim][motive] = (short) clampInt(amount, 0, 25600);
    }

    /**
     * statDriftTable is read as records 8 shorts apart, one per progress value. When progress value k
     * is below record k's word 3, record k's word 2 is OR-ed into the result.
     */
    private static int computeFlags(int sim) {
        short[] motives = simNeeds[sim];
        short[] conditions = statDriftTable;
        int flags = 0;
        int motive = 0;
        for (int record = 0; motive < 3; record += 8) {
            if (motives[motive] < conditions[record + 3])
                flags |= conditions[record + 2];
            ++motive;
        }
        return flags;
    }

    public static void addMoney(int amount) {
        addEffect(0, 16, amount);
        // The total is capped at 30000; for example, 29990 plus 20 gives 30000.
        money = (short) ((money + amount > 30000) ? 30000 : money + amount);
    }

    /**
     * Has no effect once three flags are active. Otherwise it sets the flag and recounts all 15,
     * so setting a flag that is already set leaves the count unchanged.
     */
    public static void giveItem(int item) {
        if (inventoryCount >= 3) return;
        inventoryFlags[item] = true;
        inventoryCount = 0;
        int i = 0;
        while (i < 15) {
            if (inventoryFlags[i]) inventoryCount++;
            i++;
        }
    }

    /**
     * Always clears the flag, then recounts all 15 so that inventoryCount stays equal to the
     * number of set flags.
     */
    public static void takeItem(int item) {
        inventoryFlags[item] = false;
        inventoryCount = 0;
        int i = 0;
        while (i < 15) {
            if (inventoryFlags[i]) inventoryCount++;
            i++;
        }
    }
	/**
	 * Returns false only when the repeat penalty changed the delta; object 0, an unknown move and
	 * an unpenalised move all return true.
	 */
	public static boolean applyMove(int objectId, int moveValue) {
		if (objectId == 0) {
			return true;
		}

		activeId = objectId;
		activeValue = moveValue;

		// The type and item attributes of object 0 and of the target become the row and column
		// indices for rowBonus, colBonus and levelBonus below.
		playerType = getLookField(0, 2);
		targetType = getLookField(activeId, 2);
		playerLevel = getLookField(0, 3);
		targetLevel = getLookField(activeId, 3);
		activeRank = getRankIndex(0, activeId);

		// A target at rank 0 has both of its values zeroed before it is scored.
		if (activeRank == 0) {
			resetHealth(activeId, 0);
			resetBonus(activeId, 0);
		}

		int moveIndex = -1;
		// Searches from the end, so if a move value appears twice the higher index wins.
		for (int i = moveIds.length; --i >= 0; ) {
			if (moveIds[i] == activeValue) {
				moveIndex = i;
				break;
			}
		}

		// -1000 marks an unknown move; moveScores holds 9 entries per move indexed by rank, e.g.
		// move index 2 at rank 3 reads entry 21.
		if (moveIndex == -1) {
			moveDelta = -1000;
		} else {
			int segment = activeRank + moveIndex * 9;
			moveDelta = moveScores[segment];
		}

		if (moveDelta == -1000) {
			return true;
		}

		// flagged takes its value from specialFlags at the target's rank, not at i; if no special
		// id matches, it keeps the value it already had.
		for (int i = 0; i < specialIds.length; i++) {
			if (moveValue == specialIds[i]) {
				flagged = specialFlags[activeRank];
			}
		}

		moveDelta += rowBonus[targetType][playerType];

		moveDelta += colBonus[playerLevel][targetLevel];

		// Each offset falls into one of three equal bands of 0..100 (16.16 fixed point)
		byte[] indices = new byte[3];
		// Worked example: the band width is 100/3, so an offset of 50 passes the 0 and 33.3
		// boundaries but not 66.7 and gives band 1, while an offset of 0 passes none and stays in
		// band 0.
		for (int i = 0; i < gaugeValues.length; i++) {
			int value = gaugeValues[i] << 16;
			int step = fixedDiv(100 << 16, indices.length << 16);
			int rangeValue = 0;
			for (int k = 0; k < indices.length; k++) {
				if (value > fixedMul(k << 16, step)) {
					rangeValue = k;
				}
			}

			moveDelta += levelBonus[i][rangeValue][targetLevel];
		}

		int newDelta = moveDelta;
		int historyRow = -1;
		// Looks for an existing history row for this object; the last match wins.
		for(int i = recentLevels.length - 1; i >= 0; i--) {
			if(recentLevels[i] == activeId) {
				historyRow = i;
				break;
			}
		}
		if(historyRow != -1) {
			recentTimes[historyRow] = gameClock;
			// Shifts the history right by one, dropping the oldest entry at index 9, before the
			// new move is stored at index 0.
			for(int k = 9; k > 0; k--) {
				recentHistory[historyRow][k] = recentHistory[historyRow][k - 1];
			}
			recentHistory[historyRow][0] = activeValue;

			// Repeating the same move, or using it too often, turns its effect against the player
			boolean same = true;
			// same means entries 1 and 2 both equal the move, i.e. this is its third use in a row;
			// otherwise almostSame counts the current use plus matches in entries 1..9 and
			// triggers at 6.
			for(int i = 1; i < 3; i++) {
				if(recentHistory[historyRow][i] != activeValue) {
					same = false;
					break;
				}
			}
			boolean almostSame = false;
			if(!same) {
				int addUp = 1;
				for(int i = 1; i < 10; i++) {
					if(recentHistory[historyRow][i] == activeValue && ++addUp >= 6) {
						almostSame = true;
						break;
					}
				}
			}
			// A positive delta flips its sign and a negative one doubles, e.g. 4 becomes -4 and -3
			// becomes -6; 0 stays 0 and so counts as unchanged.
			if(same || almostSame) {
				if(newDelta > 0) {
					newDelta = -newDelta;
				} else {
					newDelta <<= 1;
				}
			}
		} else {
			// With no row for this object, the row among the first five whose time stamp is oldest
			// and below gameClock (row 0 when none is below) is reused and its history restarted
			// with this move.
			int oldestTime = gameClock;
			int oldestRow = 0;
			for(int k = 0; k < 5; k++) {
				if(recentTimes[k] < oldestTime) {
					oldestRow = k;
					oldestTime = recentTimes[k];
				}
			}
			recentTimes[oldestRow] = gameClock;
			recentLevels[oldestRow] = activeId;
			recentHistory[oldestRow][0] = activeValue;
			final int MAX_HISTORY_UNITS = 10;
			for(int i = 1; i < MAX_HISTORY_UNITS; i++) {
				recentHistory[oldestRow][i] = 0;
			}
		}
		boolean penalised = newDelta != moveDelta;
		moveDelta = newDelta;

		if(penalised) {
			return false;
		}
		return true;
	}
	/**
	 * Picks an effect id from the delta in steps of 5, e.g. a delta of 12 passes 0, 5 and 10 and
	 * ends on upgradeIds[2]; negative deltas walk downgradeIds the same way, and a zero delta
	 * picks none.
	 */
	public static void commitMove() {
		int effectId = -1;
		int threshold = 0;
		if(moveDelta > 0) {
			for(int i = 0; i < upgradeIds.length; i++) {
				if(moveDelta > threshold) {
					effectId = upgradeIds[i];
					threshold += 5;
				} else {
					break;
				}
			}
		} else if(moveDelta < 0) {
			for(int i = 0; i < downgradeIds.length; i++) {
				if(moveDelta < threshold) {
					effectId = downgradeIds[i];
					threshold -= 5;
				} else {
					break;
				}
			}
		}
		// A flagged move changes only the secondary value and any other move only the primary one.
		if (flagged) {
			adjustStats(activeId, 0, moveDelta);
		} else {
			adjustStats(activeId, moveDelta, 0);
		}

		for(int i = 0; i < slotConfig[targetLevel].length; ++i) {
			addGauge(i, slotConfig[targetLevel][i]);
		}

		// The rank is read again after the change; when it differs, event 2 reports the new rank,
		// and a rank of 6 or more replaces the chosen effect with 13.
		int newRank = getRankIndex(0, activeId);
		if(newRank != activeRank) {
			notifyEvent(2, activeId, newRank, -1, -1);
			if(newRank >= 6) {
				effectId = 13;
			}
		}

		if(effectId != -1) {
			addEffect(activeId, effectId, -1);
		}
		
		// === RESET ===
		activeValue = 0;
		moveDelta = 0;
		flagged = false;
		activeId = 0;
		activeRank = 0;
	}

	/**
	 * Only group 0 has ranks. A positive secondary value switches to rankThresholdB with a base of
	 * 5; the rank then grows by one for each threshold the value reaches, e.g. with thresholds
	 * {-50,-20,0,40,80} a primary of 45 gives 4.
	 */
	public static int getRankIndex(int itemGroup, int slotId) {
		int rankIndex = 0;
		if (itemGroup == 0) {
			short primary = relationships[0][slotId];
			short secondary = relationships[1][slotId];
			short value = primary;
			int[] thresholds = rankThresholdA;
			if (secondary > 0) {
				rankIndex = 5;
				value = secondary;
				thresholds = rankThresholdB;
			}
			for (int i = 0; i < thresholds.length; i++) {
				if (value >= thresholds[i]) {
					rankIndex++;
				}
			}
		}
		return rankIndex;
	}

	/**
	 * The rank index is the offset plus one past the last threshold reached, so the result comes
	 * from rankNameIds; a primary of -101 (outside projection) or a secondary of 0 or less gives
	 * rankNameIds[0].
	 */
	private static short getStatLevel(int itemGroup, int slotId, boolean isProjection) {
		short base = relationships[0][slotId];

		if (base == -101 && !isProjection) {
			return rankNameIds[0];
		}
		short value = base;
		int offset = 0;
		int[] thresholds = rankThresholdA;

		if (isProjection) {
			base = relationships[1][slotId];
			if (base <= 0) {
				return rankNameIds[0];
			}
			value = base;
			offset = 5;
			thresholds = rankThresholdB;
		}
		int rankIndex = 0;
		for (int i = 0; i < thresholds.length; i++) {
			if (value >= thresholds[i]) {
				rankIndex = offset + (i + 1);
			}
		}
		return rankNameIds[rankIndex];
	}
	
	/**
	 * Rank 0 returns the constant 259 rather than a table entry. Without projection, a
	 * non-negative value indexes from 4 upward by how many thresholds above the last zero
	 * threshold it exceeds, capped at 5, and a negative value uses 1; with projection the index is
	 * 7 plus the highest of the first three B thresholds reached, capped at the table end.
	 */
	private static short getStatBonus(int itemGroup, int slotId, boolean isProjection) {
		int rank = getRankIndex(0, slotId);
		
		if (rank == 0) {
			return 259;
		}
		int rankIndex = 0;
		if (!isProjection) {
			short value = relationships[0][slotId];
			int zeroIndex = 0;
			for (int i = 0; i < 5; i++) {
				if (rankThresholdA[i] == 0) {
					zeroIndex = i;
				}
			}
			if (value >= 0) {
				for (int i = zeroIndex; i < 5; i++) {
					if (value > rankThresholdA[i]) {
						rankIndex = 4 + (i - zeroIndex);
					}
				}
				rankIndex = Math.min(rankIndex, 5);
			} else {
				rankIndex = 1;
			}
		} else {
			short base = relationships[1][slotId];
			if (base <= 0) {
				rankIndex = 0;
			} else {
				for (int i = 0; i < 3; i++) {
					if (base >= rankThresholdB[i]) {
						rankIndex = 7 + i;
					}
				}
				rankIndex = Math.min(rankIndex, rankNameIds.length - 1);
			}
		}
		return rankNameIds[rankIndex];
	}

	/**
	 * Returns how far the value has moved through its current threshold band, in 16.16 form, with
	 * 100 once past the last band; e.g. 50 between thresholds 40 and 80 has passed 10 of 40.
	 */
	private static int getRangeScore(int itemGroup, int slotId, boolean isProjection) {
		short base = relationships[0][slotId];
		if (base == -101 && !isProjection) {
			return 0 << 16;
		}
		int value = 0;
		int min = 0;
		int max = 0;

		if (isProjection) {
			base = relationships[1][slotId];
			if (base <= 0) {
				return 0 << 16;
			}
			// Projected ranks start at 6, so subtracting 6 gives the lower edge of the band in
			// rankThresholdB; rank 8 is already the top.
			int rank = getRankIndex(0, slotId);

			value = base << 16;
			if (rank == 8) {
				return 100 << 16;
			}
			rank -= 6;

			min = rankThresholdB[rank] << 16;

			max = rankThresholdB[rank + 1] << 16;
		} else {
			if (base >= 0) {
				if (base > rankThresholdA[4]) {
					return 100 << 16;
				}
				value = base << 16;

				for (int i = 0; i < 4; i++) {
					if (rankThresholdA[i] >= 0 && base > rankThresholdA[i]) {
						min = rankThresholdA[i] << 16;
						max = rankThresholdA[i + 1] << 16;
					}
				}
			} else {
				// Negative values use magnitudes, so the score grows as the value moves further
				// below zero, and anything below rankThresholdA[1] counts as full.
				if (base < rankThresholdA[1]) {
					return 100 << 16;
				}
				for (int i = 2; i < 4 && base <= rankThresholdA[i] && rankThresholdA[i] <= 0; i++) {
					if (base < rankThresholdA[i]) {
						value = Math.abs(base) << 16;

						min = Math.abs(rankThresholdA[i]) << 16;

						max = Math.abs(rankThresholdA[i - 1]) << 16;
					}
				}
			}
		}

		// A zero-width band, such as when no band was found and min and max both stay 0, returns 0
		// instead of dividing by zero.
		if (max - min == 0) {
			return 0;
		}
		return scaleToPercent(value - min, max - min);
	}
	
	/**
	 * The primary is kept in -100..150 and the secondary in -1..150 after each change; a target at
	 * rank 0 is zeroed first.
	 */
	private static void adjustStats(int slot, int primaryDelta, int secondaryDelta) {
		int rank = getRankIndex(0, slot);
		if (rank == 0) {
			resetHealth(slot, 0);
			resetBonus(slot, 0);
		}

		int value = relationships[0][slot];
		value += primaryDelta;

		value = clampInt(value, -100, 150);
		relationships[0][slot] = (short) value;

		value = relationships[1][slot];
		value += secondaryDelta;

		value = clampInt(value, -1, 150);
		relationships[1][slot] = (short) value;
	}
	
	// Resets the primary value of a slot
	private static void resetHealth(int slot, int value2) {
		relationships[0][slot] = (short) clampInt(0, -100, 150);
	}
	// Resets the secondary value of a slot
	private static void resetBonus(int slot, int value2) {
		relationships[1][slot] = 0;
	}
	/**
	 * Sim 0 always takes slot 0; any other sim takes the first free slot of 1 or 2, and -1 means
	 * both are taken.
	 */
	public static byte addPlayer(int sim) {
		if (sim == 0) {
			slotSimIds[0] = (byte) sim;
			return 0;
		}

		for (int i = 1; i < 3; i++) {
			if (slotSimIds[i] == -1) {
				slotSimIds[i] = (byte) sim;

				return (byte)i;
			}
		}
		return -1;
	}

	/**
	 * Player palettes copy entries 2 and 3 from the base palette before use. After the palette is
	 * cached, the old frames are released and each present layer's frames are loaded, with a
	 * garbage collection every 12 loads.
	 */
	public static void loadSlot(int index) {
		if (slotSimIds[index] == -1) {
			return;
		}

		int paletteIndex = slotSimIds[index];
		byte[] palette;
		if (paletteIndex == 0) {
			palette = playerPalette;
		} else {
			paletteIndex--;
			simPalettes[paletteIndex][2] = playerPalette[2];
			simPalettes[paletteIndex][3] = playerPalette[3];
			palette = simPalettes[paletteIndex];
		}

		int[] paletteColors = buildPalette(palette, false);
		cachePalette(paletteSlots[index], paletteColors);
		unmarkTiles(index);
		int loadCount = 0;
		for (int i = 0; i < 11; i++) {
			if (tileCache[index][i + 1] != -1) {
				for (int k = 0; k < layerFrameCounts[i]; k++) {
					loadImage(tileCache[index][i + 1] + k);
					if (loadCount++ > 10) {
						loadCount = 0;
						collectGarbage();
					}
				}
			}
		}
	}
	
	/**
	 * Marks the slot free and releases its layer frames; tileCache keeps its old ids until
	 * rebuilt.
	 */
	public static void freeSlot(byte slot) {
		slotSimIds[slot] = -1;
		unmarkTiles(slot);
	}
	/**
	 * Each type has 3 shorts in appearanceBasics: a bit field, then two frame values. The returned
	 * array is shared and is overwritten by the next call.
	 */
	public static short[] getItemFrame(int type) {
		type = type * 3;
		itemSlotBuffer[0] = appearanceBasics[type + 1];
		itemSlotBuffer[1] = appearanceBasics[type + 2];
		return itemSlotBuffer;
	}

	/**
	 * Bits 2..5 of the first word hold four flags; flag 1, for example, tests bit 3.
	 */
	public static boolean hasItemFlag(int type, int flag) {
		type = type * 3;
		if (((short)(((appearanceBasics[type] & 0x3C) >>2) >> flag & 0x1) > 0)) {
			return true;
		} else {
			return false;
		}
	}
	// === ITEM DATA ACCESS ===
	// Returns the raw type field (bits 0-1) from the appearance table entry
	public static int getItemType(int anim) {
		return appearanceBasics[anim*3] & 0x3;
	}
	
	// Returns bits 8-15 of the appearance table entry
	public static int getAnimLevel(int anim) {
		return ((appearanceBasics[anim*3] >>8) & 0xFF);
	}
	
	// Returns bits 6-7 of the appearance table entry
	public static int getItemColor(int anim) {
		return ((appearanceBasics[anim*3] & 0xC0) >>6);
	}
	
	// === PALETTE OPERATIONS ===
	private static int[] buildPalette(byte[] colorSets, boolean setAlphaFlag) {
		if (colorSets == null) {
			return null;
		}
		int listLength = 41;
		if (setAlphaFlag) {
			listLength++;
		}

		int[] palette = new int[listLength];
		palette[0] = 0xFF00FF;
		listLength = palette.length;
		if (setAlphaFlag) {
			listLength--;
		}
		int i = 1;
		for (int j = 0; i < listLength; j++,i += 4) {
			int colorIndex = (colorSets[j] << 2);

			palette[i + 0] = colorsValue[colorIndex + 0];
			palette[i + 1] = colorsValue[colorIndex + 1];
			palette[i + 2] = colorsValue[colorIndex + 2];
			palette[i + 3] = colorsValue[colorIndex + 3];
		}
		if (setAlphaFlag) {
			palette[palette.length - 1] = 4210761;
		}
		return palette;
	}
	
	/**
	 * Drops any old effect data and allocates 25 empty slots, marking owner and type -1, then
	 * loads the effect images.
	 */
	private static void clearEffects() {
		if (effectSprites != null) {
			for (int i = 0; i < effectSprites.length; i++) {
				effectSprites[i] = null;
			}
			effectSprites = null;
			effectOwners = null;
			effectTypes = null;
			effectX = null;
			effectElapsed = null;
			for (int i = 0; i < effectTexts.length; i++) {
				effectTexts[i] = null;
			}
			effectTexts = null;
		}
		effectSprites = new Appearance[25];
		effectOwners = new short[25];
		for (int i = effectOwners.length; --i >= 0; ) {
			effectOwners[i] = -1;
		}
		effectTypes = new byte[25];
		fillBytes(effectTypes, -1);
		
		effectX = new short[25];
		effectElapsed = new short[25];
		effectTexts = new Text[25];
        loadImages(569, 19);
	}
	
	/**
	 * Uses the first free slot; since live slots are packed at the front, scanning slots below i
	 * covers every live effect. Effect 16 gets a floating image with a random horizontal offset;
	 * when all 25 slots are full the effect is dropped.
	 */
	public static void addEffect(int charIndex, int effect, int value) {
		short[] owners = effectOwners;
		byte[] types = effectTypes;
		for (int i = 0; i < 25; i++) {
			if (owners[i] == -1) {
				if (effect != 16) {
					// The same effect is not shown twice on one character
					for (int k = 0; k < i; k++) {
						if (owners[k] == charIndex && types[k] == effect) {
							return;
						}
					}
                    effectSprites[i] = Appearance.create(effectSpriteIds[effect]);
	            } else {
	            	effectX[i] = (short) (nextRandom() % 12 - 6);
					effectElapsed[i] = 0;
					
					effectTexts[i] = GameUtil.getTextWithValue(65, value);
                }
				owners[i] = (short) charIndex;
				types[i] = (byte) effect;
				return;
			}
		}
	}
	
	/**
	 * An owner of -1000 matches every owner. Each match shifts the later slots down one and clears
	 * the last, and i is stepped back so the slot that moved in is checked too.
	 */
	public static void removeEffect(int owner, int type) {
		int i2;
		for (int i = 0; i < effectOwners.length; i++) {
			if (effectTypes[i] == type && (effectOwners[i] == owner || owner == -1000)) {
				effectOwners[i] = -1;
				effectSprites[i] = null;
				effectTypes[i] = -1;
				effectX[i] = -1;
				effectElapsed[i] = -1;
				effectTexts[i] = null;
				for (i2 = i; i2 < effectOwners.length - 1; i2++) {
					effectOwners[i2] = effectOwners[i2 + 1];
					effectSprites[i2] = effectSprites[i2 + 1];
					effectTypes[i2] = effectTypes[i2 + 1];
					effectX[i2] = effectX[i2 + 1];
					effectElapsed[i2] = effectElapsed[i2 + 1];
					effectTexts[i2] = effectTexts[i2 + 1];
				}
				effectOwners[effectOwners.length - 1] = -1;
				effectSprites[effectSprites.length - 1] = null;
				effectTexts[effectTexts.length - 1] = null;
				effectTypes[effectTypes.length - 1] = -1;
				effectX[effectX.length - 1] = -1;
				effectElapsed[effectElapsed.length - 1] = -1;
				i--;
			}
		}
	}
	
	/**
	 * Type 2 on a character below 11 whose building is raised is drawn 5 pixels higher; type 16
	 * drifts upward as its elapsed time goes from 0 to 1100.
	 */
	public static void drawEffects(int charIndex, int offsetX, int offsetY) {
		for (int i = 0; i < effectOwners.length; i++) {
			if (effectOwners[i] == charIndex) {
				switch (effectTypes[i]) {
				case 2:
					if (effectSprites[i] != null) {
						if (charIndex < 11) {
							if (sims[charIndex] != null && sims[charIndex].isInStocks()) {
								effectSprites[i].draw(offsetX, offsetY - 5);
								break;
							}
						}
						effectSprites[i].draw(offsetX, offsetY);
					}
					break;
				case 16:
					int y = 10 - lerpInt(0, 20, effectElapsed[i], 1100);
					GameUtil.drawText(offsetX + effectX[i], offsetY + y, effectTexts[i], 0, 33);
					break;
				default:
					if (effectSprites[i] != null) {
						effectSprites[i].draw(offsetX, offsetY);
					}
					break;
				}
			}
		}
	}
	
	// === TILE CACHING ===
	public static void rebuildTileCache(int slotIndex) {
        if (slotSimIds[slotIndex] == -1) {
            return;
        }
		
        byte classIndex = getLookField(slotSimIds[slotIndex], 4);
        byte type = getLookField(slotSimIds[slotIndex], 0);
        byte sim = slotSimIds[slotIndex];
		
        tileCache[slotIndex][0] = 1;
        int[] idxList = tileLayouts[classIndex][type];
		for (int i = 0; i < 9; i++) {
			if (idxList[i] != -1) {
                tileCache[slotIndex][i + 1] = tileMapA[slotIndex][i][idxList[i]];
            } else {
                tileCache[slotIndex][i + 1] = -1;
            }
		}
        if (idxList[9] != -1) {
            tileCache[slotIndex][10] = tileMapB[idxList[9]];
        } else {
            tileCache[slotIndex][10] = -1;
        }
        
        int idx = getLookField(sim, 5) - 1;
        if (idx != -1) {
            tileCache[slotIndex][11] = tileMapC[slotIndex][type][idx];
        } else {
            tileCache[slotIndex][11] = -1;
        }
	}
	
	public static short[] getTileCache(int slotIndex) {
        return tileCache[slotIndex];
	}
	
	/**
	 * Releases every frame of each present layer except layer 9, with a garbage collection every
	 * 12 releases.
	 */
	private static void unmarkTiles(int slot) {
		int loadCount = 0;
		for (int i = 0; i < 11; i++) {
            if (i != 9 && tileCache[slot][i + 1] != -1) {
				for (int k = 0; k < layerFrameCounts[i]; k++) {
					releaseImage(tileCache[slot][i + 1] + k);
					if (loadCount++ > 10) {
						loadCount = 0;
						collectGarbage();
					}
				}
			}
		}
	}
	
	/* Compact drawing order */
	private static void compactDrawOrder() {
		short[] order = drawOrder;
		int count = order.length;
		for (int j, k = 0; k < count; k++) {
			if (order[k] < 0) {
				for (j = k + 1; j < count; j++) {
					if (order[j] >= 0) {
						order[k] = order[j];
						order[j] = -1;
						
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears every occurrence of the id, then packs the remaining entries.
	 */
	public static void removeFromDrawOrder(int id) {
	    short[] order = drawOrder;
		int count = order.length;
		for (int j = 0; j < count; j++) {
	        if (order[j] == id) {
	            order[j] = -1;
	        }
	    }
		compactDrawOrder();
	}
	/**
	 * actionOffsets gives the offset of an index's record, and its mask is stored one place after that
	 * offset.
	 */
	public static boolean hasBitMask(int idx, int mask) {
		int offset = actionOffsets[idx] + 1;
		if ((mask & actionData[offset]) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * objectRecordOffsets holds each unit's offset into objectRecords; the record stores defense at +0, the state
	 * count at +1, attack at +5, range at +10 and one packed offset per state from +11.
	 */
	private static short getUnitAttack(int idx) {
		return objectRecords[objectRecordOffsets[idx] + 5];
	}
	private static short getUnitDefense(int idx) {
		return objectRecords[objectRecordOffsets[idx]];
	}
	public static final short getUnitRange(int idx, int dir) {
		return objectRecords[objectRecordOffsets[idx] + 10];
	}
	public static void setUnitFlag(int unitIndex, boolean active) {
		if (active) {
			unitFlags[unitIndex] |= 1;
		} else {
			// -2 has every bit set except bit 0, so only the active flag is cleared.
			unitFlags[unitIndex] &= -2;
		}
	}
	/**
	 * Writes the next x, y and facing into buffer[0..2] and returns true; a state at or past the
	 * unit's state count returns false and leaves buffer as it was.
	 */
	public static boolean computeUnitMove(int unitID, int state, byte[] buffer, int targetFlag) {
		int dy = 0;
		int dx = 0;

		byte facing;
		if (unitID < objectCount) {
			int ptr = objectRecordOffsets[unitID];

			if (state >= objectRecords[ptr + 1]) {
				return false;
			}
			short offsets = objectRecords[ptr + 11 + state];
			int size = objectSizes[unitID] & 0xFFFF;
			// The low byte of objectSizes is the width and the high byte the height; both are
			// halved.
			int halfWidth = (size & 0xFF) >> 1;
			int halfHeight = (size & 0xFF00) >> 9;
			// Bit 3 swaps the two offset bytes
			if ((objectFlags[unitID] & 8) != 0) {
				dx = (byte) (offsets >> 8 & 0xFF);
				dy = (byte) offsets;
			} else {
				dx = (byte) offsets;
				dy = (byte) (offsets >> 8 & 0xFF);
			}
			// Wider units prefer vertical facings, e.g. halfWidth 8 and halfHeight 4 with dy -6 gives
			// facing 1 because -6 is below -4; taller units test dx first.
			if (halfWidth > halfHeight) {
				if (dy > 0) {
					facing = 3;
				} else if (dy < -halfHeight) {
					facing = 1;
				} else {
					if (dx > 0) {
						facing = 2;
					} else {
						facing = 0;
					}
				}
			} else {
				if (dx > 0) {
					facing = 2;
				} else if (dx < -halfWidth) {
					facing = 0;
				} else {
					if (dy > 0) {
						facing = 3;
					} else {
						facing = 1;
					}
				}
			}
		} else {
			// Indices at or past objectCount move 1 or 2 steps by the parity of targetFlag in the
			// state's direction and then face the opposite way.
			int speed = ((targetFlag & 1) == 0) ? 1 : 2;

			switch (state) {
			case 0:
				dx = speed;
				break;
			case 1:
				dy = speed;
				break;
			case 2:
				dx = -speed;
				break;
			case 3:
				dy = -speed;
				break;
			default:
				break;
			}

			// Opposite direction
			facing = (byte) ((state + 2) & 3);
		}

		// Positions are 16.16 values, so shifting by 16 gives whole tiles, and the result is cut
		// to a byte.
		buffer[0] = (byte) ((objectX[unitID] >> 16) + dx);
		buffer[1] = (byte) ((objectY[unitID] >> 16) + dy);
		buffer[2] = facing;
		return true;
	}

    /**
     * Returns the index of the candidate step from the tile of targetId that lies closest, by
     * Manhattan distance, to the tile (x, y). Objects offer the cells listed in objectRecords after
     * their frame entry, and units offer four axis steps. Candidates that are reserved (when skipReserved
     * is set) or not walkable are skipped, and noDirection is returned when none remain. Example for
     * a unit with step 1, dx=3 and dy=0: direction 0 scores |1-3|=2, direction 2 scores |-1-3|=4,
     * so 0 wins.
     */
    public static int findDirection(int targetId, int x, int y, boolean skipReserved, int targetFlag)
    {
        int x1 = objectX[targetId] >> 16;
        int y1 = objectY[targetId] >> 16;
        int dx = x - x1;
        int dy = y - y1;
        int best = noDirection;
        // Start at the largest int, so the first walkable candidate always replaces it.
        int bestDistance = 0x7fffffff;
        if(targetId < objectCount)
        {
            short obj = objectRecordOffsets[targetId];
            int mirror = (objectFlags[targetId] & 0x8) != 0 ? 1 : 0;
            // objectRecords[obj+1] is the cell count, and the cells start at obj+11, one short per
            // cell.
            int count = objectRecords[obj + 1];
            int pointer = obj + 11;
            for(int k = 0; k < count; k++, pointer++)
            {
                if(skipReserved && (unitMarks[targetId] & 1 << k) != 0)
                    continue;
                // each cell packs a signed x and y offset, swapped when the object is mirrored
                short cell = objectRecords[pointer];
                int sx = mirror == 0 ? (byte)cell : (byte)(cell >> 8 & 0xff);
                int sy = mirror == 0 ? (byte)(cell >> 8 & 0xff) : (byte)cell;
                if(!isWalkable(x1 + sx, y1 + sy))
                    continue;
                int s = Math.abs(sx - dx);
                s += Math.abs(sy - dy);
                if(s < bestDistance)
                {
                    bestDistance = s;
                    best = k;
                }
            }

        } else
        {
            // Bit 0 of targetFlag selects a two-tile step instead of a one-tile step.
            byte step = (targetFlag & 1) != 0 ? (byte)2 : (byte)1;
            // Directions are tried from 3 down to 0, and a tie keeps the earlier candidate because
            // the test is strict, so ties favour the higher direction.
            for(int d = 4; --d >= 0;)
            {
                if(skipReserved && (unitMarks[targetId] & 1 << d) != 0)
                    continue;
                int sx = 0;
                int sy = 0;
                switch(d)
                {
                case 0:
                    sx = step;
                    break;

                case 1:
                    sy = step;
                    break;

                case 2:
                    sx = -step;
                    break;

                case 3:
                    sy = -step;
                    break;
                }
                if(!isWalkable(x1 + sx, y1 + sy))
                    continue;
                int s = Math.abs(sx - dx);
                s += Math.abs(sy - dy);
                if(s < bestDistance)
                {
                    bestDistance = s;
                    best = d;
                }
            }

        }
        return best;
    }

    /**
     * Reserves bit for targetId and returns true only if something changed. Units, and objects
     * whose getUnitAttack value has bit 32 set, reserve one bit per approach; other objects take a
     * single occupant by storing markBit, and only while no mark is set.
     */
    public static boolean markOccupied(int targetId, int bit)
    {
        short kind = isUnitIndex(targetId) ? 32 : getUnitAttack(targetId);
        if((kind & 32) != 0)
        {
            if((unitMarks[targetId] & 1 << bit) == 0)
            {
                unitMarks[targetId] |= 1 << bit;
                return true;
            }
        } else
        if(unitMarks[targetId] == 0)
        {
            unitMarks[targetId] = markBit;
            return true;
        }
        return false;
    }

    /**
     * Undoes markOccupied: multi-slot ids clear just the given bit, while single-occupant objects
     * are cleared entirely.
     */
    public static void clearOccupied(int targetId, int bit)
    {
        short kind = isUnitIndex(targetId) ? 32 : getUnitAttack(targetId);
        if((kind & 32) != 0)
            unitMarks[targetId] &= ~(1 << bit);
        else
            unitMarks[targetId] = 0;
    }

    public static final boolean isFree(int id)
    {
        if(unitMarks[id] == 0)
            return true;
        return false;
    }

    /**
     * True while at least one of the t slots is unreserved, where t is 4 for units or the object's
     * cell count. Example with t=4: the full mask is 15, so marks of 7 accept and marks of 15
     * refuse.
     */
    public static boolean canAccept(int id)
    {
        if(isFree(id))
            return true;
        int t = isUnitIndex(id) ? 4 : objectRecords[objectRecordOffsets[id] + 1];
        if(unitMarks[id] < (1 << t) - 1)
            return true;
        return false;
    }

    /**
     * Returns the global id of a spawned unit with no reservations, or -1. The caller's preferred
     * id, preferredId, is tried first, if it names a unit slot that has a Sim. After that the three active
     * slots are scanned in a random rotation, skipping excludedSlot and slots whose Sim is
     * unavailable.
     */
    public static int findFreeUnit(int excludedSlot, int preferredId, boolean unusedFlag)
    {
        int total = objectCount;
        Sim unitArray[] = sims;
        if(preferredId != -1 && preferredId >= total && unitArray[preferredId - total] != null)
        {
            canAccept(preferredId);
            if(isFree(preferredId))
                return preferredId;
        }
        // Rotating start: with index 2 the loop visits cursors 1, 0, then 2.
        int index = nextRandom() % 3;
        for(int i = 3; --i >= 0;)
        {
            int cursor = index + i;
            if(cursor >= 3)
                cursor -= 3;
            byte slot = activeSlots[cursor];
            if(slot == excludedSlot || !unitArray[slot].isAvailable())
                continue;
            int unitId = slot + total;
            canAccept(unitId);
            if(isFree(unitId))
                return unitId;
        }

        return -1;
    }

    /**
     * Scans map objects (not units) and returns the closest
     * accepting object to the unit in slot unitSlot, or -1. An object qualifies when bit 0x10 of its
     * unitFlags is set, its objectRecords word at its record offset + 6 shares a bit with props, and canAccept
     * allows it.
     */
    public static int findNearestObject(int props, int unitSlot, boolean unusedFlag)
    {
        int xs[] = objectX;
        int ys[] = objectY;
        short flags[] = unitFlags;
        short data[] = objectRecords;
        short recordOffsets[] = objectRecordOffsets;
        int count = objectCount;
        int bestDistance = 0x7fffffff;
        int nearest = -1;
        int r1x = xs[unitSlot + count];
        int r1y = ys[unitSlot + count];
        for(int obj = 0; obj < count; obj++)
        {
            if((flags[obj] & 0x10) == 0 || (props & data[recordOffsets[obj] + 6]) == 0 || !canAccept(obj))
                continue;
            int r2x = xs[obj];
            int r2y = ys[obj];
            int x = r2x - r1x;
            int y = r2y - r1y;
            // + binds tighter than >>, so the 16.16 Manhattan sum is turned into whole tiles;
            // equal distances keep the lower index.
            int c = Math.abs(x) + Math.abs(y) >> 16;
            if(c < bestDistance)
            {
                nearest = obj;
                bestDistance = c;
            }
        }

        if(nearest != -1)
            return nearest;
        return -1;
    }

    /**
     * Starts a looping effect sprite for a local id in one of 10 slots. An id that already has an
     * effect is ignored, and when all slots are taken the request is dropped without notice.
     * activeFlags is set on the matching global id.
     */
    public static void addEffect(int localId, int spriteType)
    {
        for(int k = 0; k < 10; k++)
            if(unitEffectOwners[k] == localId)
                return;

        for(int k = 0; k < 10; k++)
            if(unitEffectOwners[k] == -1)
            {
                unitEffectOwners[k] = localId;
                unitEffectSprites[k] = Appearance.create((short)spriteType);
                unitEffectSprites[k].start();
                unitEffectSprites[k].setFrame(0);
                short globalId = toGlobalId(localId);
                activeFlags[globalId] = true;
                return;
            }

    }

    /**
     * Clears every slot holding localId and resets its activeFlags entry.
     */
    public static void removeEffect(int localId)
    {
        for(int k = 0; k < 10; k++)
            if(unitEffectOwners[k] == localId)
            {
                short globalId = toGlobalId(localId);
                activeFlags[globalId] = false;
                unitEffectOwners[k] = -1;
                unitEffectSprites[k] = null;
            }

    }

    /**
     * Places the unit of slot unitSlot on a spawn point and creates or re-places its Sim. A false
     * return tells populateUnits to stop spawning: the cap of 3 is reached, no id slot is free, or
     * the spawn point is empty. A true return means the unit was placed or skipped (out of range,
     * already present, or held back by the stocked-level check).
     */
    private static boolean spawnUnit(int unitSlot)
    {
        collectGarbage();
        collectGarbage();
        collectGarbage();
        if(unitSlot < 0 || unitSlot >= 11)
            return true;
        if(spawnedCount >= 3)
            return false;
        if(unitSlot == stockedSimId && currentLevel != stockedLevel)
            return true;
        collectGarbage();
        // Only unit 0 gets past this test with a Sim present; it is reset and re-placed below.
        if(sims[unitSlot] != null)
            if(unitSlot == 0)
                sims[0].reset();
            else
                return true;
        byte appSlot = addPlayer(unitSlot);
        if(appSlot == -1)
            return false;
        int spawnPoint = 0;
        if(unitSlot != 0)
        {
            randomSeed = (int)(System.currentTimeMillis() & 0x7fffffffL);
            // For a non-negative random value the point is 1..spawnPointCount-2; for example,
            // spawnPointCount 6 gives points 1 to 4.
            int pointCount = spawnPointCount - 2;
            int triesLeft = 100;
            // pick a spawn point not used yet, giving up after 100 attempts
            do
            {
                spawnPoint = nextRandom() % pointCount + 1;
            } while((usedSpawnPoints & 1 << spawnPoint) != 0 && --triesLeft > 0);
        }
        // An empty spawn point stops the whole population pass.
        if(spawnPoints[spawnPoint] == 0)
            return false;
        // spawn point packs x, y and facing in its low three bytes
        int x = (byte)spawnPoints[spawnPoint] << 16;
        int y = (byte)(spawnPoints[spawnPoint] >> 8 & 0xff) << 16;
        byte dir = (byte)(spawnPoints[spawnPoint] >> 16 & 0xff);
        // Global id of the unit.
        int globalId = objectCount + unitSlot;
        unitFlags[globalId] = unitSlot == 0 ? (short)64 : (short)65;
        objectFlags[globalId] &= ~0x10;
        positionFlags |= 2;
        objectX[globalId] = x;
        objectY[globalId] = y;
        drawOrder[globalId] = (short)globalId;
        Sim.timers[unitSlot] = 0;
        Sim.delays[unitSlot] = -20;
        objectSizes[globalId] = 257;
        // The else branch only runs for unit 0, because any other existing Sim returned earlier.
        if(sims[unitSlot] == null)
            sims[unitSlot] = new Sim(unitSlot, (short)globalId, dir, appSlot);
        else
            sims[0].place((short)globalId, dir);
        if(unitSlot == stockedSimId)
        {
            sims[unitSlot].setAction(13);
            sims[unitSlot].setPhase(1);
        }
        spawnedCount++;
        // The point is marked even when 100 attempts ran out on used points.
        usedSpawnPoints |= 1 << spawnPoint;
        return true;
    }

    /**
     * Releases a spawned unit; slot 0 is never removed.
     */
    private static void removeUnit(int unitSlot)
    {
        if(spawnedCount < 0 || unitSlot == 0)
            return;
        if(sims[unitSlot] == null)
            return;
        sims[unitSlot].release();
        sims[unitSlot] = null;
        spawnedCount--;
        collectGarbage();
    }

    /**
     * Fills the world in a fixed order of priorities: the player slot 0 unless keepPlayer is set, the
     * locked unit lockedUnit, stockedSimId, linked slots at the current level, slots 9 and 8 on
     * level 1, and slots whose type appears in offeredQuests. Then comes one random rotation over
     * all 11 slots, and finally random picks until a spawn fails. Once any spawnUnit returns
     * false, the later phases are skipped.
     */
    private static void populateUnits(boolean keepPlayer)
    {
        boolean proceed = true;
        if(!keepPlayer)
            spawnUnit(0);
        if(lockedUnit != -1)
        {
            spawnUnit(lockedUnit);
            // spawnUnit may decline, leaving sims[lockedUnit] null.
            if(sims[lockedUnit] != null)
                sims[lockedUnit].setRecruited(true);
        }
        spawnUnit(stockedSimId);
        byte links[];
        if((links = getSlotLinks()) != null)
        {
            for(int k = 0; k < links.length; k++)
                if(getLookField(links[k], 1) == currentLevel && !spawnUnit(links[k]))
                {
                    proceed = false;
                    break;
                }

        }
        if(currentLevel == 1)
        {
            spawnUnit(9);
            spawnUnit(8);
        }
        for(int k = 1; k < 11; k++)
        {
            boolean listed = false;
            for(int i = 0; i < offeredQuests.length; i++)
            {
                if(offeredQuests[i] == -1 || questGivers[offeredQuests[i]] != k)
                    continue;
                listed = true;
                break;
            }

            if(listed && getLookField(k, 1) == currentLevel && !spawnUnit(k))
            {
                proceed = false;
                break;
            }
        }

        if(proceed)
        {
            int startSlot = nextRandom() % 11;
            int endSlot = startSlot + 11;
            for(int k = startSlot; k < endSlot; k++)
            {
                int unit = k;
                if(unit >= 11)
                    unit -= 11;
                if(unit == 0 || unit == lockedUnit)
                    continue;
                if(getLookField(unit, 1) != currentLevel)
                    continue;
                if(!spawnUnit(unit))
                {
                    proceed = false;
                    break;
                }
            }

        }
        if(proceed)
        {
            // Ends only when spawnUnit returns false, for example once three units are counted.
            boolean spawned = true;
            do
            {
                int k = nextRandom() % 11;
                if(sims[k] == null)
                    spawned = spawnUnit(k);
            } while(spawned);
        }
        // Rebuilt from the non-null Sims in ascending slot order.
        activeSlots = new byte[3];
        int k = 0;
        for(int i = 0; i < 11; i++)
            if(sims[i] != null)
                activeSlots[k++] = (byte)i;

    }

    /**
     * For each active unit, centres the camera on it and stores the resulting projectResultX and
     * projectResultY as that unit's projectedX and projectedY. Bit 0 of positionFlags is then set.
     */
    private static void resetUnitPositions()
    {
        compactDrawOrder();
        int unitX[] = objectX;
        int unitY[] = objectY;
        short projX[] = projectedX;
        short projY[] = projectedY;
        int k = 3;
        int totalIds = objectCount;
        do
        {
            if(--k < 0)
                break;
            byte slot = activeSlots[k];
            int globalIndex = slot + totalIds;
            int x = unitX[globalIndex];
            int y = unitY[globalIndex];
            projectToScreen(x, y);
            projX[globalIndex] = projectResultX;
            projY[globalIndex] = projectResultY;
        } while(true);
        positionFlags |= 1;
    }

    private static short getPlayerSpawnPoint(int index)
    {
        return (short)spawnPoints[0];
    }

    public static final short getUnitKind(int index)
    {
        return unitKinds[index];
    }

    public static final Sim getUnit(int index)
    {
        return sims[index];
    }

    public static final void setUnitAction(int index, int value)
    {
        sims[index].setAction(value);
    }

    public static final boolean isUnitWalking(int slot)
    {
        return sims[slot].isMoving();
    }

    public static final boolean isUnitIdle(int index)
    {
        return sims[index].isIdle();
    }

    public static final void setUnitMode(int slot, int value)
    {
        sims[slot].setMode(value);
    }

    public static final void recruitUnit(int slot)
    {
        sims[slot].setRecruited(true);
    }

    public static final boolean isUnitRecruited(int slot)
    {
        return sims[slot].isRecruited();
    }

    public static void releaseParty()
    {
        for(int k = 1; k < 3; k++)
            sims[activeSlots[k]].setRecruited(false);

    }

    /**
     * Object ids become (currentLevel+1)<<12 plus the low 12 bits of the index, and unit ids become
     * their slot. Example: level 0, object 5 gives 0x1005.
     */
    public static short toLocalId(int globalId)
    {
        if(globalId < 0)
            return -1;
        if(globalId < objectCount)
            return (short)((currentLevel + 1 << 12) | globalId & 0xfff);
        return (short)(globalId - objectCount);
    }

    /**
     * Reverses toLocalId. A non-zero high nibble marks an object, giving 0x1005 -> 5; otherwise a
     * slot, giving slot 2 with objectCount 40 -> 42. -1 stays -1.
     */
    public static short toGlobalId(int localId)
    {
        if(localId == -1)
            return -1;
        if((localId & 0xf000) != 0)
            return (short)(localId & 0xfff);
        return (short)(localId + objectCount);
    }

    public static final boolean isUnitBusy(int index)
    {
        return sims[index].isMoving();
    }

    public static final boolean isUnitIndex(int id)
    {
        if(id >= objectCount)
            return true;
        return false;
    }

    public static final byte toSlot(int index)
    {
        return (byte)(index - objectCount);
    }

    /**
     * Returns the direction from units to toId. Object targets are first shifted back by
     * half their size: the low size byte is the width and the high byte the height, each times
     * half a tile in 16.16. Example: size 0x0302 moves x by one tile and y by 1.5 tiles.
     */
    public static byte getAngleBetween(int fromId, int toId)
    {
        int x1 = objectX[fromId];
        int y1 = objectY[fromId];
        int x2 = objectX[toId];
        int y2 = objectY[toId];
        if(toId >= objectCount)
            return directionOf(x1, y1, x2, y2);
        int size = objectSizes[toId] & 0xffff;
        return directionOf(x1, y1, x2 - ((size & 0xff) << 15), y2 - ((size & 0xff00) << 7));
    }

    private static void resetTurn()
    {
        leaderAiDelay = 0;
        if(sims != null && sims[0] != null)
            sims[0].clearAction();
    }

    /**
     * Stores a rectangle one tile larger on every side than the straight line between the slot 0
     * unit and targetId. The line is vertical when both share a column and otherwise horizontal
     * along the slot 0 row. Example: (2,5) to (6,9) gives x 1..7 and y 4..6.
     */
    public static void computeBounds(int targetId)
    {
        int x1 = objectX[objectCount] >> 16;
        int y1 = objectY[objectCount] >> 16;
        int x2 = objectX[targetId] >> 16;
        int y2 = objectY[targetId] >> 16;
        byte left;
        byte right;
        byte top;
        byte bottom;
        if(x1 == x2)
        {
            if(y1 < y2)
            {
                top = (byte)y1;
                bottom = (byte)y2;
            } else
            {
                top = (byte)y2;
                bottom = (byte)y1;
            }
            left = (byte)x1;
            right = (byte)x1;
        } else
        {
            if(x1 < x2)
            {
                left = (byte)x1;
                right = (byte)x2;
            } else
            {
                left = (byte)x2;
                right = (byte)x1;
            }
            top = (byte)y1;
            bottom = (byte)y1;
        }
        boundMinX = (byte)(left - 1);
        boundMinY = (byte)(top - 1);
        boundMaxX = (byte)(right + 1);
        boundMaxY = (byte)(bottom + 1);
    }

    /**
     * Resets the default and every ScriptPlayer, then re-enables the order queue and marks it
     * ready.
     */
    private static void deinitScript()
    {
        log(0, "ScriptHelper_deinit() < start >");
        defaultUnit.reset();
        int k = scriptPlayers.length;
        do
        {
            if(--k < 0)
                break;
            scriptPlayers[k].reset();
        } while(true);
        setQueueFlags(true, true);
        log(0, "ScriptHelper_deinit() < end >");
    }

    /**
     * Picks the side for the highlight of snapTarget by comparing mapCols*8 - projectedX with 102.
     * Example: mapCols 30 and projectedX 100 give 140 > 102, so the offset is +46 tiles in 16.16
     * and menuSide (the menu side) is 0.
     */
    private static void updateHighlight()
    {
        short targetId;
        if((targetId = snapTarget) == -1)
            return;
        boolean roomOnRight = 102 < (mapCols << 3) - projectedX[targetId];
        cameraBiasY = (roomOnRight ? 46 : -46) << 16;
        menuSide = roomOnRight ? 0 : 1;
    }

    /**
     * Pushes an unsaved entry with no sub-queue; a zero count falls back to the item's actionData
     * value.
     */
    private static void enqueueAction(int bitIndex, int count, byte state)
    {
        pushStack(bitIndex, 0, state, (byte)-1, false);
        if(count == 0)
            count = actionData[GameWorld.actionOffsets[bitIndex]];
        addItem(count, state);
    }

    /**
     * With offset >= 0, puts item into the first free (-1) of the 8 cells in sub-queue row offset
     * and pushes a row entry whose value comes from templateCosts[offset]. Otherwise it pushes item directly
     * with target, defaulting to its actionData value. Pushes are saved (override), so restoreState
     * can rebuild them.
     */
    private static void queueAction(int item, int target, byte flag, int offset)
    {
        int entryItem;
        byte entryFlag;
        int entryValue;
        if(offset >= 0)
        {
            entryItem = -1;
            entryFlag = -1;
            for(int k = 0; k < 8; k++)
            {
                if(queueA2[offset][k] >= 0)
                    continue;
                queueA2[offset][k] = (short)item;
                queueB2[offset][k] = actionData[actionOffsets[item]];
                queueFlags[offset][k] = flag;
                if(flag != -1)
                    entryFlag = 0;
                break;
            }

            entryValue = templateCosts[offset];
        } else
        {
            entryItem = item;
            entryFlag = flag;
            if(target == 0)
                target = actionData[actionOffsets[item]];
            entryValue = target;
        }
        // An entry for the same row already on the stack blocks a second push. A top-level push
        // reads back 255 from the -1 offset, so it never matches.
        for(int k = stackSize; --k >= 0;)
            if(offset == (stackFlags[k] >> 8 & 0xff))
                return;

        pushStack(entryItem, entryValue, entryFlag, (byte)offset, true);
        addItem(entryValue, entryFlag);
    }

    /**
     * With offset >= 0, opens the sub-queue row stored in that stack entry. It keeps menuSelection,
     * locks the menu, and rebuilds the stack from the row's cells without saving them. Otherwise
     * it unlocks the menu and rebuilds the top-level stack from the saved arrays.
     */
    private static void restoreState(int offset)
    {
        if(offset >= 0)
        {
            savedMode = (byte)menuSelection;
            clearItems();
            menuLocked = true;
            byte k = (byte)(stackFlags[offset] >> 8 & 0xff);
            lastSelectedItem = templateCosts[k];
            stackSize = 0;
            for(int i = 0; i < 8; i++)
                if(queueA2[k][i] >= 0)
                {
                    pushStack(queueA2[k][i], 0, queueFlags[k][i], (byte)-1, false);
                    addItem(queueB2[k][i], queueFlags[k][i]);
                }

        } else
        {
            menuLocked = false;
            clearItems();
            lastSelectedItem = eventCursor;
            stackSize = savedSize;
            for(int k = 0; k < savedSize; k++)
            {
                stackItemIds[k] = savedItemIds[k];
                stackFlags[k] = savedFlags[k];
                addItem(savedTargets[k], (byte)stackFlags[k]);
            }

            highlightedRow = savedMode;
        }
        updateHighlight();
    }

    public static boolean issueOrder(int action, int target)
    {
        return dispatchOrder(action, target, (byte)0, (byte)0, (byte)0);
    }

    /**
     * Sends an order to sims[0]. If that Sim is idle the order starts at once through
     * scriptPlayers[0], and a target that is a unit is put into mode 2. If it is busy and the queue is
     * enabled, the order is queued instead; otherwise it is dropped. Always returns true.
     */
    private static boolean dispatchOrder(int action, int target, byte startX, byte startY, byte slot)
    {
        resetTurn();
        Sim subject = sims[0];
        if(subject.isIdle())
        {
            subject.setStep(0);
            if(target == -1 || action == -3)
                subject.setTarget(target, getTargetFlag(action));
            if(target != -1 && isUnitIndex(target))
                setUnitMode((byte)(target - objectCount), 2);
            scriptPlayers[0].startAction((short)action, (short)target, startX, startY, slot);
        } else
        if(queueEnabled)
        {
            // queue holds three orders; when full the last one is overwritten
            int pos = commandCount != 3 ? commandCount++ : 2;
            commandIds[pos] = (short)action;
            commandTargets[pos] = (short)target;
            commandStartX[pos] = startX;
            commandStartY[pos] = startY;
            commandSlots[pos] = slot;
        }
        return true;
    }

    /**
     * Stops the builder and removes target from the order queue. If target is at position 0, only
     * the builder's mode is reset and the entry stays. A later entry is removed by shifting the
     * rest left; for example, count 3 and pos 1 give count 2, [2] copied to [1], and commandTargets[2]
     * = -1.
     */
    public static void cancelQueued(int target)
    {
        resetTurn();
        if(target == -1)
            return;
        Sim builder = sims[0];
        builder.setStep(0);
        builder.setTarget(-1, 0);
        if(commandCount > 0)
        {
            int pos = indexOfShort(target, commandTargets, commandCount);
            if(pos == 0)
            {
                builder.setMode(0);
            } else
            if(pos > 0)
            {
                commandCount--;
                for(int k = pos; k < commandCount; k++)
                {
                    commandIds[k] = commandIds[k + 1];
                    commandTargets[k] = commandTargets[k + 1];
                    commandStartX[k] = commandStartX[k + 1];
                    commandStartY[k] = commandStartY[k + 1];
                    commandSlots[k] = commandSlots[k + 1];
                }

                commandTargets[commandCount] = -1;
            }
        }
    }

    /**
     * Returns 1 for actions carrying bit mask 1024 or for action 23, else 0; negative actions give 0.
     */
    public static byte getTargetFlag(int action)
    {
        if(action < 0)
            return 0;
        int flags = 0;
        if(hasBitMask(action, 1024))
            flags = 1;
        else
        if(action == 23)
            flags = 1;
        return (byte)flags;
    }

    /**
     * Empties both stacks and sets every cell of sub-queue rows 0..6 to -1, the free marker
     * queueAction looks for.
     */
    private static void clearStack()
    {
        stackSize = 0;
        savedSize = 0;
        for(int i = 7; --i >= 0;)
        {
            short fill[] = queueA2[i];
            byte fillB[] = queueFlags[i];
            for(int j = 8; --j >= 0;)
            {
                fill[j] = -1;
                fillB[j] = -1;
            }

        }

    }

    /**
     * Packs flags into the low byte and offset into the high byte of stackFlags. Example: flags
     * 3 with offset 2 gives 0x0203, and offset -1 gives high byte 0xFF. With override the entry is
     * also copied to the saved arrays, and savedSize becomes this entry's position plus one.
     */
    private static void pushStack(int item, int target, byte flagsX, byte offset, boolean override)
    {
        stackFlags[stackSize] = (short)((flagsX & 0xff) | ((offset << 8) & 0xff00));
        stackItemIds[stackSize] = (short)item;
        if(override)
        {
            savedFlags[stackSize] = stackFlags[stackSize];
            savedItemIds[stackSize] = stackItemIds[stackSize];
            savedTargets[stackSize] = (short)target;
            savedSize = (byte)(stackSize + 1);
        }
        stackSize++;
    }

    /**
     * Empties the three-entry order queue and sets it enabled and ready.
     */
    private static void initQueue()
    {
        commandCount = 0;
        queueReady = true;
        queueEnabled = true;
        int count = 3;
        do
        {
            if(--count < 0)
                break;
            commandIds[count] = -1;
            commandTargets[count] = -1;
            commandStartX[count] = commandStartY[count] = commandSlots[count] = 0;
        } while(true);
    }

    public static final void setQueueFlags(boolean enabled, boolean ready)
    {
        queueEnabled = enabled;
        queueReady = ready;
    }

    private static void setQueueEnabled(boolean enabled)
    {
        queueEnabled = enabled;
    }

    public static final boolean isQueueEnabled()
    {
        return queueEnabled;
    }

    public static final boolean isQueueReady()
    {
        return queueReady;
    }

    /**
     * The finish handlers call endMinigame(false) only when isPlayer is false; endMinigame(false)
     * never calls them back, so they cannot recurse.
     */
    private static void finishBrewing(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    private static void finishCombat(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    private static void finishForge(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
        // forgeProgress is cleared on every forge finish, whichever way it was called.
        forgeProgress = 0;
    }
    
    private static void finishHorseKeeping(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    private static void finishStealing(boolean isPlayer) {
        if (!isPlayer) endMinigame(false);
    }
    
    /**
     * Every id from 0 to 4 sets scrollLimit to 204 and positions the camera by the player's cell;
     * any other id takes the else branch and points the camera at target.
     */
    public static void initMinigame(int minigame, int param, int target) {
        log(0, "Minigame_init() < start >");
        currentMinigame = minigame;
        minigameParam = (short) param;
        
        int scrollLimit = -1;
        // Scans the current trigger set for a matching minigame trigger; the result is not used
        if (activeGroup != -1 && activeStep != -1) {
            int length = slotEnabled[activeGroup][activeStep].length;
            for (int i = 0; i < length
                    && (!slotEnabled[activeGroup][activeStep][i]
                        || slotType[activeGroup][activeStep][i] != 1
                        || slotParams[activeGroup][activeStep][i][0] != minigame); i++) {
            }
        }
        
        switch (minigame) {
            case 0:
                log(0, "MGForge_init() < start >");
                sims[0].setAnimation(9);
                scrollLimit = 204;
                break;
            case 1:
                log(0, "MGStealing_init() < start >");
                stealProgress = 0;
                stealTarget = (byte) (target - objectCount);
                // The starting direction is stored before the turn below, which maps d to (d + 2)
                // & 3, so 0 and 2 swap and 3 becomes 1.
                stealTargetDirection = sims[stealTarget].facing;
                sims[0].setAnimation(27);
                // Turn the target to face the opposite way
                sims[stealTarget].setOrientation((byte) (stealTargetDirection + 2 & 3));
                scrollLimit = 204;
                break;
            case 2:
                log(0, "MGHorseKeeping_init() < start >");
                horseProgress = 0;
                scrollLimit = 204;
                break;
            case 3:
                log(0, "MGBrewing_init() < start >");
                sims[0].setAnimation(3);
                brewingProgress = 0;
                scrollLimit = 204;
                break;
            case 4:
                log(0, "MGCombat_init() < start >");
                combatProgress = 0;
                combatOpponent = toLocalId(target);
                sims[combatOpponent].setAnimation(8);
                sims[0].setAnimation(7);
                scrollLimit = 204;
                break;
            default:
                break;
        }
        
        if (scrollLimit != -1) {
            cameraTarget = toGlobalId(0);
            // cameraTargetY is 16.16 fixed point, so >> 16 gives whole units; with a cell position of
            // 300 and a camera at 50, distance is 270, which is 66 past the limit, and
            // cameraBiasY becomes 66 << 16.
            int distance = projectedY[cameraTarget] - (cameraTargetY >> 16) + 20;
            if (distance - scrollLimit > 0) {
                cameraBiasY = (distance - scrollLimit) << 16;
            }
        } else {
            if (!focusSaved) {
                savedCameraTarget = cameraTarget;
                focusSaved = false;
            }
            cameraTarget = (short) target;
        }
        
        queueEnabled = false;
        inMinigame = true;
        statPanelState = 1;
        setMode((byte) 2);
        
        log(0, "Minigame_init() < end >, time = {0}", 0);
    }
    
    /**
     * Clears cameraBiasY and cameraTarget and marks no minigame as running before any handler
     * runs; handlers run only when runHandlers is true.
     */
    private static void endMinigame(boolean runHandlers) {
        setQueueFlags(true, true);
        cameraBiasY = 0;
        cameraTarget = -1;
        resetTurn();
        inMinigame = false;
        if (runHandlers) {
            switch (currentMinigame) {
                case 0:
                    finishForge(true);
                    break;
                case 1:
                    finishStealing(true);
                    break;
                case 2:
                    finishHorseKeeping(true);
                    break;
                case 3:
                    finishBrewing(true);
                    break;
                case 4:
                    finishCombat(true);
                    break;
                default:
                    break;
            }
        }

        // Cleared after the switch because the switch reads currentMinigame to pick the handler.
        currentMinigame = -1;
    }
    
    // 16.16 fixed-point multiplication
    public static final int fixedMul(int value, int factor) {
        // The product is formed in a long so the 32-bit inputs cannot overflow before the shift;
        // 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
        return (int) (((long) value * factor) >> 16);
    }
    
    // 16.16 fixed-point division
    public static final int fixedDiv(int dividend, int divisor) {
        // A zero divisor gives Integer.MAX_VALUE whatever the dividend's sign, instead of throwing
        // ArithmeticException.
        if (divisor == 0) {
            return Integer.MAX_VALUE;
        }

        // The dividend is widened and shifted first to keep the fraction, so 1.0 / 2.0 is (65536
        // << 16) / 131072 = 32768, which is 0.5; a quotient outside int range is cut to its low 32
        // bits.
        long result = ((long) dividend << 16) / divisor;
        return (int) result;
    }
    
    // 48-bit linear congruential generator, top 8 bits
    public static final int nextRandom() {
        // The seed update is kept to 48 bits by the mask, so the shift of 40 leaves values from 0
        // to 255.
        return (int) ((randomSeed = (randomSeed * 25214903917L + 11) & 0xFFFFFFFFFFFFL) >>> 40);
    }
    
    // 48-bit linear congruential generator, top 16 bits
    private static int nextRandomBits() {
        // It shares randomSeed with nextRandom, so calls to either method advance the same
        // sequence.
        return (int) ((randomSeed = (randomSeed * 25214903917L + 11) & 0xFFFFFFFFFFFFL) >>> 32);
    }
    
    /**
     * Stores both values before raising hasPendingRequest, so the flag is only set after
     * pendingState and pendingStateArg hold the new values.
     */
    private static void setPending(int state, int arg) {
        pendingState = state;
        pendingStateArg = arg;
        hasPendingRequest = true;
    }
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
                        int initMode = pendingStateArg;
                        boolean collectAfter = false;
                        log(0, "StateInGame_init( {0} ) < start >", initMode);
                        // Image groups are released before collectGarbage so the collection can
                        // reclaim their memory ahead of any loading.
                        releaseImages(618, 60);
                        releaseImages(678, 1);
                        releaseImages(679, 1);
                        releaseImages(680, 25);
                        collectGarbage();
                        updateTheme();
                        boolean colorsNeeded = false;
                        boolean runLevelScript = false;
                        // firstEntry is true while menu flag 0 is unset. On first entry,
                        // setTutorialPending gets 5 as its third argument when a full load is under way
                        // and 0 otherwise; 5 is also the init mode that sets runLevelScript below.
                        boolean firstEntry = !isTutorialSeen(0);
                        if (firstEntry) {
                            setTutorialPending(0, 0, initMode == -1 ? 5 : 0, 0);
                        }
                        int mode = 0;
                        // Full load. renderWhileLoading stays true only for the duration of the load and
                        // is set back to false before this branch ends. The level index is
                        // currentLevel, which also picks the levelTileImages row, the resource id and the
                        // level script.
                        if (initMode == -1) {
                            collectAfter = true;
                            renderWhileLoading = true;
                            collectGarbage();
                            collectGarbage();
                            byte level = currentLevel;
                            log(0, "SimWorldData_init() < start >");
                            collectGarbage();
                            for (int n = 0; n < 2; n++) {
                                // Even columns give ids and odd columns give sizes (n << 1 and n
                                // << 1 plus 1). For level 1 this yields ids 168 and 279 with
                                // sizes 111 and 49, and each id is loaded as an image.
                                tileImageBases[n] = levelTileImages[level][n << 1];
                                tileImageCounts[n] = levelTileImages[level][(n << 1) + 1];
                                loadImage(tileImageBases[n]);
                            }
                            // clearColor defaults to -1; only the listed difficulties replace it,
                            // so level 1 keeps -1.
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
                            log(0, "SimWorld_init() < start >");
                            drawIndex = drawIndexValue;
                            // The score table and the unit-kind list are zeroed and their counters
                            // reset. This makes the appends later in the load start at index 0.
                            spawnedCount = 0;
                            int length = spawnPoints.length;
                            while (--length >= 0) {
                                spawnPoints[length] = 0;
                            }
                            spawnPointCount = 0;
                            usedSpawnPoints = 0;
                            unitKinds = new short[unitKindTotal];
                            length = unitKinds.length;
                            while (--length >= 0) {
                                unitKinds[length] = 0;
                            }
                            unitKindCount = 0;
                            log(0, "SimObject_init() < start >");
                            // Every per-object array is sized objectCount + 11. Level objects take
                            // ids 0 to objectCount - 1 in file order. The 11 further entries get
                            // the same defaults but no record.
                            objectCount = firstObjects + secondObjects;
                            int total = objectCount + 11;
                            entryCount = total;
                            unitFlags = new short[total];
                            objectFlags = new short[total];
                            objectX = new int[total];
                            objectY = new int[total];
                            activeFlags = new boolean[total];
                            projectedX = new short[total];
                            projectedY = new short[total];
                            objectSizes = new short[total];
                            unitMarks = new byte[total];
                            objectRecordOffsets = new short[total];
                            objectSlots = new short[total];
                            objectKinds = new short[total];
                            drawOrder = new short[total];
                            positionFlags = 3;
                            log(0, "SimObject_init() < end >, time = {0}", 0);
                            unitEffectOwners = new int[10];
                            fillInts(unitEffectOwners, -1);
                            unitEffectSprites = new Appearance[10];
                            turnCounter = 0;
                            leaderAiDelay = 0;
                            log(0, "SimActorInteraction_init() < start >");
                            recentLevels = new int[5];
                            recentTimes = new int[5];
                            recentHistory = new int[5][10];
                            moveScores = loadFileBytes((short) -26973);
                            log(0, "SimActorInteraction_init() < end >, time = {0}", 0);
                            companionTimer = 0;
                            log(0, "SimWorld_init() < end >, time = {0}", 0);
                            // Defaults for every entry: objectFlags 80 (0x50), zero positions and
                            // sizes, and -1 in projectedY, projectedX and drawOrder. The record
                            // loop below overwrites only the level-object entries.
                            for (int n = 0; n < entryCount; n++) {
                                objectFlags[n] = 80;
                                objectY[n] = 0;
                                objectX[n] = 0;
                                projectedY[n] = -1;
                                projectedX[n] = -1;
                                objectSizes[n] = 0;
                                unitMarks[n] = 0;
                                drawOrder[n] = -1;
                            }
                            nextObjectId = 0;
                            nextSpriteSlot = 0;
                            // The map block starts at byte 6, right after the three header words.
                            // It holds one byte of rows, one of columns, then rows × columns
                            // big-endian 16-bit cell values. Both dimension bytes are signed, so a
                            // value above 127 reads as negative.
                            int pos = 6;
                            byte rows = data[pos++];
                            byte cols = data[pos++];
                            int cellCount = cols * rows;
                            mapCols = cols;
                            mapRows = rows;
                            // Shifting by 3 and then 16 gives columns × 8 in fixed point, so 20
                            // columns give 160 << 16. cameraMaxX and cameraMaxY then subtract 176
                            // << 16 (11534336) and 204 << 16 (13369344) from these extents.
                            mapExtentX = cols << 3 << 16;
                            mapExtentY = rows << 2 << 16;
                            cameraMaxX = mapExtentX - 11534336;
                            cameraMaxY = mapExtentY - 13369344;
                            // mapCells is filled through the local alias cells. This loop sets
                            // only the low 16 bits of each cell.
                            int[] cells = mapCells = new int[cellCount];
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
                            layerCols = layerWidth;
                            layerRows = layerHeight;
                            layerOriginX = stageValue;
                            layerOriginY = offsetValue;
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
                                tileFirstIds[n] = (short) (data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff);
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
                                // Ids come from nextObjectId, so the array index equals the
                                // record's position in the file, and drawOrder starts as the
                                // identity order.
                                short id = nextObjectId;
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
                                objectY[id] = posY << 16;
                                drawOrder[id] = id;
                                int tableIndex = 0;
                                short size = 0;
                                // Flag 0x10 selects objectRecords, with 16 entries per type: size at
                                // +4, kind type at +7, slot at +8. Otherwise flag 0x20 selects
                                // objectOverrides, with 3 entries per type: kind type at +0, slot at
                                // +1, size at +2. With neither flag, everything stays 0.
                                if ((flags & 0x10) != 0) {
                                    tableIndex = objectType << 4;
                                    size = objectRecords[tableIndex + 4];
                                } else if ((flags & 0x20) != 0) {
                                    tableIndex = objectType * 3;
                                    size = objectOverrides[tableIndex + 2];
                                }
                                // A mirrored object swaps the two bytes of its size. The cast
                                // keeps only the low 16 bits, so 0x0A05 becomes 0x050A.
                                objectSizes[id] = !mirrored ? size : (short) (size >> 8 | size << 8);
                                objectRecordOffsets[id] = (short) tableIndex;
                                short slot = 0;
                                int kind = 0;
                                short kindType = 0;
                                if ((flags & 0x10) != 0) {
                                    kindType = objectRecords[tableIndex + 7];
                                    slot = objectRecords[tableIndex + 8];
                                } else if ((flags & 0x20) != 0) {
                                    kindType = objectOverrides[tableIndex];
                                    slot = objectOverrides[tableIndex + 1];
                                }
                                // Kind type 0 gives kind 1, whose slot is loaded as an image
                                // later. Type 1 gives kind 2, an animation whose slot is replaced
                                // by the next nextSpriteSlot index, so those slots run 0, 1, 2 and
                                // index objectSprites directly. Type 2 gives kind 4; other types leave
                                // kind 0.
                                switch (kindType) {
                                    case 0:
                                        kind = 1;
                                        break;
                                    case 1:
                                        kind = 2;
                                        slot = nextSpriteSlot++;
                                        break;
                                    case 2:
                                        kind = 4;
                                        break;
                                    default:
                                        break;
                                }
                                objectSlots[id] = slot;
                                objectKinds[id] = (short) kind;
                                nextObjectId++;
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
                            // other than -1, which is how objectSprites gets its length. Kind-2 slots
                            // come from nextSpriteSlot and are never -1, so each objectSprites[slot] write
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
                            objectSprites = new Appearance[animatedCount];
                            // Each spawn entry is four bytes: a low and a high 16-bit word joined
                            // into one int and appended to spawnPoints at spawnPointCount. Low 0x0001
                            // and high 0x0002 store 0x00020001.
                            for (int n = 0; n < spawnCount; n++) {
                                int low = data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff;
                                int high = data[objPos + 2] << 8 & 0xff00 | data[objPos + 3] & 0xff;
                                objPos += 4;
                                spawnPoints[spawnPointCount++] = low & 0xffff | high << 16;
                            }
                            // Reading continues from objPos. The level layout is therefore header,
                            // map cells, cell runs, layer, tile values, objects, spawns and
                            // finally these unit kinds.
                            for (int n = 0; n < unitKindTotal; n++) {
                                short unitKind = (short) (data[objPos] << 8 & 0xff00 | data[objPos + 1] & 0xff);
                                unitKinds[unitKindCount++] = unitKind;
                                objPos += 2;
                            }
                            // New map data: map blocks cached from the previous level are stale.
                            resetBuffers();
                            // getPlayerSpawnPoint packs x in the low byte and y in the next byte. Each
                            // is cast to byte, so values above 127 turn negative, and is then
                            // shifted into 16.16. A code of 0x0305 centres on (5 << 16, 3 << 16).
                            short cursorStart = getPlayerSpawnPoint(0);
                            log(0, "Cursor_init( startPos ) < start >");
                            resetAim();
                            // Cursor images 0 and 1 are loaded on the first full load only.
                            // Nothing here resets cursorImagesLoaded, so later loads reuse them.
                            if (!cursorImagesLoaded) {
                                cursorImagesLoaded = true;
                                loadImage(0);
                                loadImage(1);
                                cursorFrames[0] = 0;
                                cursorFrames[1] = 1;
                                cursorFrameIndex = 0;
                            }
                            projectToView((byte) cursorStart << 16, (byte) (cursorStart >> 8 & 0xff) << 16);
                            // cursorPosX and cursorPosY take projectResultX and projectResultY as they
                            // stand right after the centring call, shifted to 16.16.
                            cursorPosX = projectResultX << 16;
                            cursorPosY = projectResultY << 16;
                            resetSnap();
                            log(0, "Cursor_init( startPos ) < end >, time = {0}", 0);
                            short cameraStart = getPlayerSpawnPoint(0);
                            log(0, "Camera_init() < start >");
                            resetAim();
                            projectToView((byte) cameraStart << 16, (byte) (cameraStart >> 8 & 0xff) << 16);
                            // The camera repeats the same centring. Its corner then sits 88 << 16
                            // (5767168) left of and 102 << 16 (6684672) above that point.
                            cameraX = (projectResultX << 16) - 5767168;
                            cameraY = (projectResultY << 16) - 6684672;
                            cameraTarget = -1;
                            savedCameraTarget = -8;
                            log(0, "Camera_init() < end >, time = {0}", 0);
                            // Second pass over the level objects. Kind bit 0x01 loads the slot as
                            // an image. Kind bit 0x02 builds an animation from the table chosen by
                            // the 0x10/0x20 flags and stores it at objectSprites[slot]. Objects with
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
                                short tableIndex = objectRecordOffsets[obj];
                                short slot;
                                if ((slot = objectSlots[obj]) != -1) {
                                    short kind;
                                    if (((kind = objectKinds[obj]) & 1) != 0) {
                                        loadImage(slot);
                                    } else if ((kind & 2) != 0) {
                                        if (table == 0) {
                                            animId = objectRecords[tableIndex + 8];
                                        } else if (table == 1) {
                                            animId = objectOverrides[tableIndex + 1];
                                        }
                                        Appearance anim = Appearance.create(animId);
                                        objectSprites[slot] = anim;
                                        if (anim != null) {
                                            // The animation follows the mirrored bit 0x08 set in
                                            // objectFlags earlier, restarts, and jumps to a random
                                            // frame so copies of one animation do not play in
                                            // step. When create returns null, that objectSprites entry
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
                            log(0, "SimWorldData_init() < end >, time = {0}", 0);
                            collectGarbage();
                            collectGarbage();
                            log(0, "ScriptHelper_init() < start >");
                            clearStack();
                            initQueue();
                            log(0, "ScriptHelper_init() < end >, time = {0}", 0);
                            removeEffect(-1000, 15);
                            loadImages(610, 2);
                            loadImages(612, 6);
                            startBuffers();
                            renderWhileLoading = false;
                            clearInput();
                            colorsNeeded = true;
                            // After a full load, colour ranges are always rebuilt, and the level
                            // script runs at once unless this is the first entry.
                            runLevelScript = !firstEntry;
                        } else {
                            // Non-loading entries reuse the loaded level. Mode 2 enters mode 2; 4
                            // rebuilds units and cursor snapping with renderWhileLoading held true
                            // meanwhile; 5 only reruns the level script; 6 enters mode 2 only when
                            // currentMinigame is not -1.
                            switch (initMode) {
                                case 2:
                                    mode = 2;
                                    break;
                                case 4:
                                    colorsNeeded = true;
                                    renderWhileLoading = true;
                                    populateUnits(true);
                                    resetUnitPositions();
                                    updateCursorSnap();
                                    startBuffers();
                                    renderWhileLoading = false;
                                    collectAfter = true;
                                    break;
                                case 5:
                                    runLevelScript = true;
                                    break;
                                case 6:
                                    if (currentMinigame != -1) {
                                        mode = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (runLevelScript) {
                            log(0, "ScriptHelper: OnLevelInit() < start >");
                            // The script id comes from ScriptPlayer.levelScriptIds indexed by
                            // currentLevel, the same index that picked the level resource.
                            short script = ScriptPlayer.levelScriptIds[currentLevel];
                            defaultUnit.tryStartAction(script);
                            log(0, "ScriptHelper: OnLevelInit() < end >");
                        }
                        if (colorsNeeded) {
                            refreshOptions();
                        }
                        // entryFrameCount is cleared on every entry except the first. Timers and
                        // event counters are then reset before setMode applies the mode chosen
                        // above.
                        if (!firstEntry) {
                            entryFrameCount = 0;
                        }
                        initTimer();
                        clickLatched = false;
                        heldDirX = 0;
                        heldDirY = 0;
                        setMode((byte) mode);
                        log(0, "StateInGame_init() < end >, time = {0}", 0);
                        if (collectAfter) {
                            collectGarbage();
                        }
                        break;
                    }
                    case 1:
                        updateFrame();
                        break;
                    case 2:
                        log(3, "StateInGame deinit() < START >");
                        // Leaving play depends on gameMode. In mode 1, an active session is saved
                        // and player input is locked. In mode 3, resources and the script are
                        // released and setMode(-1) is applied. Dialogs and shared state are
                        // cleared in every case.
                        switch (gameMode) {
                            case 1:
                                if (isEnabled()) {
                                    initMapState();
                                    setQueueEnabled(true);
                                }
                                break;
                            case 3:
                                unloadLevel();
                                deinitScript();
                                setMode((byte) -1);
                                log(3, "StateInGame deinit() < ONLEVELCHANGEUNLOAD! >");
                                break;
                            default:
                                break;
                        }
                        closeConfirm();
                        resetUi();
                        // Buffers are stopped and memory collected unless nextState is 3, 0, 16, 6 or
                        // 5; for those values the buffers keep running.
                        if (nextState != 3 && nextState != 0 && nextState != 16 && nextState != 6 && nextState != 5) {
                            stopBuffers();
                            collectGarbage();
                        }
                        log(3, "StateInGame deinit() < END >");
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (phase) {
                    case 0: {
                        // pendingStateArg selects a screen (0 main, 3 about, 4 save slots) or an action:
                        // 7 and 8 open options and help from the game, 9 and 10 end a delete
                        // prompt, 11 resets save data. menuPage takes the mode first and is
                        // overwritten where the mode is an action.
                        int initMode = pendingStateArg;
                        log(0, "StateMenu_init() < start >");
                        menuPage = initMode;
                        // Each page starts with no highlight, so its list highlights its first
                        // row; a row index left from another list may name a hidden row.
                        highlightedRow = -1;
                        switch (initMode) {
                            case 0: {
                                // Entries 0 and 1 are restored to 312 and 313 before their tests,
                                // so a -2 left from an earlier visit does not stick. Entries 0, 1
                                // and 2 become -2 when save flag 0 is set, when all slots are
                                // empty and when more-games is not ready, respectively.
                                if (!isMoreGamesReady()) {
                                    frontMenuIds[2] = -2;
                                }
                                menuPage = 0;
                                stockedLevel = -1;
                                stockedSimId = -1;
                                lockedUnit = -1;
                                frontMenuIds[0] = 312;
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
                                    frontMenuIds[0] = -2;
                                }
                                frontMenuIds[1] = 313;
                                if (allFlagsClear()) {
                                    frontMenuIds[1] = -2;
                                }
                                break;
                            }
                            case 3:
                                // The about text is text 315 formatted with the MIDlet-Version
                                // property from the application descriptor.
                                aboutText = GameUtil.loadText(315);
                                aboutText = GameUtil.substitute(aboutText,
                                        midlet.getAppProperty("MIDlet-Version"));
                                break;
                            case 4:
                                selectedSlotItem = -1;
                                // Builds the list entry for save slot 0. It defaults to 318; when
                                // the slot is in use it becomes slot - 50 (here -50) and gets a
                                // description text, rank and class data, and an animated preview.
                                // handleCache keeps the text in both cases.
                                for (int slot = 0; slot <= 0; slot++) {
                                    slotItems[slot] = 318;
                                    loadGame();
                                    if (isFlagSet(slot)) {
                                        int lineCount = 0;
                                        // Each slot owns eight entries of savedNames from slot
                                        // × 8, and every entry other than -1 counts as a line. The
                                        // lines are copied from the front of the block, so the
                                        // used entries are expected to come first.
                                        int first = slot << 3;
                                        for (int n = first; n < first + 8; n++) {
                                            if (savedNames[n] != -1) {
                                                lineCount++;
                                            }
                                        }
                                        slotTexts[slot] = new Text(lineCount, 0);
                                        slotTexts[slot].setLength(lineCount);
                                        int n = first;
                                        int line = 0;
                                        while (n < first + lineCount) {
                                            GameUtil.setCharAt(slotTexts[slot], line, savedNames[n]);
                                            n++;
                                            line++;
                                        }
                                        slotItems[slot] = (short) (slot - 50);
                                        // Character and frame set pick slotFrames from tileSets.
                                        // Character and class pick the preview look id from
                                        // lookColors.
                                        int base = slot * 6;
                                        slotClasses[slot] = savedSimInfo[base + 4];
                                        slotCharacters[slot] = savedSimInfo[base];
                                        slotTypes[slot] = savedSimInfo[base + 2];
                                        byte frameSet = savedSimInfo[base + 5];
                                        slotFrames[slot] = tileSets[slotCharacters[slot]][frameSet];
                                        // Each slot gets a fresh ten-byte template, and every byte
                                        // of it is then overwritten from savedPalettes starting at
                                        // slot × 10; slot 0 copies savedPalettes[0..9].
                                        slotPalettes[slot] = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                                        int paletteBase = slot * 10;
                                        int src = paletteBase;
                                        int dst = 0;
                                        while (src < paletteBase + slotPalettes[slot].length) {
                                            slotPalettes[slot][dst] = savedPalettes[src];
                                            src++;
                                            dst++;
                                        }
                                        short lookId = lookColors[slotCharacters[slot]][slotClasses[slot]];
                                        slotPreviews[slot] = Appearance.create(lookId, 17895696);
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
                                menuPage = 1;
                                stopBuffers();
                                break;
                            case 8:
                                menuFromGame = true;
                                menuPage = 2;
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
                                    slotUsed[deleteSlot] = false;
                                    saveState();
                                }
                                deleteMode = false;
                                if (allFlagsClear()) {
                                    toggleFlag(0);
                                } else {
                                    toggleFlag(4);
                                }
                                menuPage = 4;
                                break;
                            }
                            case 11:
                                resetState();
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
                        log(0, "StateMenu_init() < end >, time = {0}", 0);
                        break;
                    }
                    case 1:
                        // Timers and blink advance every frame. The current screen runs only when
                        // updateConfirm returns false, so an open dialog takes all input, while
                        // drawConfirm and presentFrame run regardless.
                        updateTimer();
                        updateBlink();
                        if (!updateConfirm()) {
                            switch (menuPage) {
                                case 0: {
                                    drawBackground();
                                    drawTitle(88, 5);
                                    boolean quit = false;
                                    int choice;
                                    // pickItemAt returns the picked index or -1. The action is
                                    // chosen by the id stored at that index, so an entry set to -2
                                    // matches no case.
                                    if ((choice = pickItemAt(49, 51, 79, 134, frontMenuIds, 5000, 5, 1, -1)) != -1) {
                                        switch (frontMenuIds[choice]) {
                                            case 216:
                                                toggleFlag(1);
                                                break;
                                            case 217:
                                                helpListTitles = helpTitles;
                                                helpListTexts = helpTexts;
                                                toggleFlag(2);
                                                break;
                                            case 310:
                                                quit = true;
                                                break;
                                            case 311:
                                                changeState(14, 0);
                                                break;
                                            case 312:
                                                // The loop runs once for slot 0: when save flag 0 is
                                                // clear, currentSaveSlot becomes 0 before
                                                // changeState(11, 0) is called.
                                                for (int slot = 0; slot <= 0; slot++) {
                                                    if (!isFlagSet(0)) {
                                                        currentSaveSlot = 0;
                                                        break;
                                                    }
                                                }
                                                changeState(11, 0);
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
                                        // updateConfirm.
                                        openConfirm(0, -1, 0, 1, -500, 0, 0);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Labels are rebuilt each frame from the live settings. Entry
                                    // 4 is 316 only outside the game and -2 inside it.
                                    optionItems[0] = (short) (Sound.enabled ? 93 : 94);
                                    optionItems[1] = (short) (isVibrationEnabled() ? 104 : 103);
                                    optionItems[2] = (short) (freeWill ? 105 : 106);
                                    optionItems[3] = (short) (askToSave ? 107 : 108);
                                    optionItems[4] = menuFromGame ? (short) -2 : (short) 316;
                                    drawTitleBackground();
                                    int choice;
                                    // The list is centred on y = 102: with a list height of 80 it
                                    // starts at 102 - 40 = 62.
                                    if ((choice = pickListItem(49, 102 - (getListHeight(optionItems, null, true) >> 1),
                                            79, 0, optionItems, 5000, 5, -1, -1)) != -1) {
                                        switch (choice) {
                                            case 0:
                                                Sound.enabled = !Sound.enabled;
                                                // Playback changes only while soundsLoaded is set. Turning
                                                // sound on restores the volume kept in savedVolume,
                                                // records it again and plays sound 0. Turning it
                                                // off stores the current volume in savedVolume, sets the
                                                // volume to 0 and stops.
                                                if (soundsLoaded) {
                                                    Sound.pause();
                                                    if (Sound.enabled) {
                                                        Sound.setVolume(savedVolume);
                                                        savedVolume = Sound.getVolume();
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
                                                    savedVolume = Sound.getVolume();
                                                    Sound.setVolume(0);
                                                    Sound.stop();
                                                }
                                                break;
                                            case 1: {
                                                boolean enabled = !isVibrationEnabled();
                                                vibrationEnabled = enabled;
                                                if (enabled) {
                                                    startVibration(2);
                                                }
                                                break;
                                            }
                                            case 2:
                                                freeWill = !freeWill;
                                                break;
                                            case 3:
                                                askToSave = !askToSave;
                                                break;
                                            case 4:
                                                openConfirm(3, 1, 11, -1, -500, 0, 0);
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
                                    if (pollSoftKeys(1, 0) == 0) {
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
                                    // Help has two levels, held in helpListTitles and helpListTexts.
                                    // Picking title 246 swaps in the sub-topic arrays and
                                    // preselects the first sub-topic text. Any other pick shows
                                    // its text on screen 5.
                                    int choice = pickItem(18, 23, 140, 164, helpListTitles, 5);
                                    int nav = pollSoftKeys(1, 0);
                                    if (choice != -1) {
                                        helpTitleId = helpListTitles[choice];
                                        highlightedRow = 0;
                                        if (helpTitleId == 246) {
                                            helpListTitles = subTopicTitles;
                                            helpListTexts = subTopicTexts;
                                            helpTextId = subTopicTexts[highlightedRow];
                                            toggleFlag(2);
                                            break;
                                        }
                                        helpTextId = helpListTexts[choice];
                                        toggleFlag(5);
                                        break;
                                    }
                                    // Leaving depends on which array helpListTitles points to. From
                                    // the top list it exits the menu. From the sub-topic list it
                                    // restores the top arrays and stays on screen 2.
                                    if (nav == 0) {
                                        if (helpListTitles == helpTitles) {
                                            if (menuFromGame) {
                                                menuFromGame = false;
                                                exitMenu();
                                                break;
                                            }
                                            toggleFlag(0);
                                            break;
                                        }
                                        helpListTitles = helpTitles;
                                        helpListTexts = helpTexts;
                                        highlightedRow = -1;
                                        toggleFlag(2);
                                    }
                                    break;
                                }
                                case 3:
                                    drawFrame(314);
                                    drawPlain(15, 33, 146, 142, aboutText, 315, 4);
                                    // The about screen has no list, so pollSoftKeys gets -1 as its
                                    // first argument and only the leave result 0 is handled.
                                    if (pollSoftKeys(-1, 0) == 0) {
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
                                    drawHeader(313);
                                    slotItems[slotItems.length - 1] = deleteMode ? (short) -2 : (short) 317;
                                    int style = deleteMode ? 5000 : 5001;
                                    int choice;
                                    // A new selection that is not -1 and at most 0 rebuilds that
                                    // slot's palette, caches it as image 618, and restarts the
                                    // preview so it starts over in its own colours.
                                    if ((choice = pickItemAt(5, 23, 44, 0, slotItems, style, 8, -1, -1)) != selectedSlotItem
                                            && choice != -1 && choice <= 0) {
                                        selectedSlotItem = choice;
                                        int[] palette;
                                        if (slotPreviews[choice] != null
                                                && (palette = buildPalette(slotPalettes[choice], true)) != null) {
                                            cachePalette(618, palette);
                                            slotPreviews[choice].release();
                                            slotPreviews[choice].restart();
                                        }
                                    }
                                    int slot = choice;
                                    // For a used slot, the 112 × 16 box at (59, 23) shows the rank
                                    // icon and class text. Both are centred on y = 31, the icon's
                                    // top being 31 minus half its height.
                                    if (choice >= 0 && slot <= 0 && isFlagSet(slot)) {
                                        drawFramed(59, 23, 112, 16, 0);
                                        if (!GameUtil.textEquals(slotTexts[slot], null)) {
                                            int icon = typeIconIds[slotTypes[slot]];
                                            int iconSpan = getFrameWidth(icon);
                                            short classTextId = classNameIds[slotClasses[slot]];
                                            Text classText = getHandle(classTextId);
                                            int textWidth = GameUtil.textWidth(classText, 0);
                                            int iconY = 31 - getFrameHeight(icon) / 2;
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
                                                drawTextClipped(textOffset + 59, 23, 112 - textOffset, 16, classTextId, 0);
                                            }
                                            drawIcon(icon, iconX, iconY);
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
                                    if ((nav = pollSoftKeys(confirmKey, 0)) == 0) {
                                        if (deleteMode) {
                                            deleteMode = false;
                                            slotItems[1] = 317;
                                            highlightedRow = 0;
                                            break;
                                        }
                                        toggleFlag(0);
                                        break;
                                    }
                                    // Processing continues only with a choice, and only when
                                    // pollSoftKeys returned 1 or, with confirm offered,
                                    // isFlagPressed(1) holds. Anything else ends this frame's slot
                                    // handling.
                                    if (nav != 1 && (confirmKey == -1 || !isFlagPressed(1)) || choice == -1) {
                                        break;
                                    }
                                    // Index 1 enters delete mode, points highlightedRow at the first
                                    // used slot (0 if none) and sets entry 1 to -2.
                                    if (choice == 1) {
                                        deleteMode = true;
                                        highlightedRow = 0;
                                        for (int n = 0; n <= 0; n++) {
                                            if (isFlagSet(n)) {
                                                highlightedRow = n;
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
                                            openConfirm(2, 1, 9, 1, 1, 10, -1);
                                            break;
                                        }
                                        if (isFlagSet(choice)) {
                                            // Loading a slot: text packs 1–4 are unloaded and
                                            // level state is cleared before loadState. On failure
                                            // the menu returns to the main screen; on success the
                                            // slot's saved arrays are copied into their live
                                            // tables and the level is rebuilt.
                                            currentSaveSlot = choice;
                                            renderWhileLoading = true;
                                            GameUtil.unload(1);
                                            GameUtil.unload(2);
                                            GameUtil.unload(3);
                                            GameUtil.unload(4);
                                            resetMoreGames();
                                            initQuestTables();
                                            boolean loaded;
                                            if (!loadGame()) {
                                                loaded = false;
                                            } else {
                                                int lineCount = 0;
                                                int first = currentSaveSlot << 3;
                                                for (int n = first; n < first + 8; n++) {
                                                    if (savedNames[n] != -1) {
                                                        lineCount++;
                                                    }
                                                }
                                                playerName = new Text(lineCount, 0);
                                                playerName.setLength(lineCount);
                                                int n = first;
                                                int line = 0;
                                                while (n < first + lineCount) {
                                                    GameUtil.setCharAt(playerName, line, savedNames[n]);
                                                    n++;
                                                    line++;
                                                }
                                                // savedRelations holds two rows of 11, with row r, column c
                                                // at r × 11 + c. savedPlayerStats fills entries 0–2 of
                                                // simNeeds[0].
                                                for (int row = 0; row < 2; row++) {
                                                    for (int col = 0; col < 11; col++) {
                                                        relationships[row][col] = savedRelations[row * 11 + col];
                                                    }
                                                }
                                                for (int k = 0; k < 3; k++) {
                                                    simNeeds[0][k] = savedPlayerStats[k];
                                                }
                                                int scriptPos = 0;
                                                // savedChosenLinks is read as one flat stream across ten
                                                // chosenLinks rows of differing lengths. Rows of
                                                // lengths 3 and 2 would take bytes 0–2 and 3–4.
                                                for (int row = 0; row < 10; row++) {
                                                    for (int col = 0; col < chosenLinks[row].length; col++) {
                                                        chosenLinks[row][col] = savedChosenLinks[scriptPos++];
                                                    }
                                                }
                                                // savedSlotEnabled is copied only when activeGroup and
                                                // activeStep are both set (not -1), and only as many
                                                // entries as that slotEnabled row holds.
                                                if (activeGroup != -1 && activeStep != -1) {
                                                    int length = slotEnabled[activeGroup][activeStep].length;
                                                    for (int k = 0; k < length; k++) {
                                                        slotEnabled[activeGroup][activeStep][k] = savedSlotEnabled[k];
                                                    }
                                                }
                                                // The order here matters: progress is restored
                                                // before the level is prepared, colour ranges are
                                                // built after that, and only then is progress
                                                // applied and the HUD refreshed.
                                                restoreSlotData();
                                                fireSlotEvents();
                                                refreshOptions();
                                                applyUnitRules(false);
                                                initHud();
                                                loaded = true;
                                            }
                                            // On success, music stops and changeState(0, -1) is
                                            // called. renderWhileLoading returns to false on both
                                            // outcomes.
                                            if (loaded) {
                                                Sound.stop();
                                                changeState(0, -1);
                                            } else {
                                                toggleFlag(0);
                                            }
                                            renderWhileLoading = false;
                                        }
                                    }
                                    break;
                                }
                                case 5:
                                    drawFrame(217);
                                    // Help text page showing the title and text ids chosen on
                                    // screen 2. Leaving returns to screen 2 with whichever help
                                    // arrays are active.
                                    drawTextById(15, 33, 146, 4, helpTitleId, 3);
                                    drawTextById(15, 52, 146, 127, helpTextId, 4);
                                    if (pollSoftKeys(-1, 0) == 0) {
                                        toggleFlag(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawConfirm();
                        presentFrame();
                        break;
                    case 2:
                        closeConfirm();
                        // When nextState is 11, text packs 1–4 are unloaded, playerPalette is reset to the
                        // default ten-byte template and directions are loaded. Image 595 and the
                        // slot 0 preview are released in every case.
                        if (nextState == 11) {
                            GameUtil.unload(1);
                            GameUtil.unload(2);
                            GameUtil.unload(3);
                            GameUtil.unload(4);
                            resetMoreGames();
                            playerPalette = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
                            resetPlayerLook();
                        }
                        releaseImage(595);
                        for (int slot = 0; slot <= 0; slot++) {
                            if (slotPreviews[0] != null) {
                                slotPreviews[0].release();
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
                        log(0, "StateDialog_init() < start >");
                        initTimer();
                        log(0, "StateDialog_init() < end >, time = {0}", 0);
                        break;
                    case 1:
                        updateMessage();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (phase) {
                    case 0:
                        // States 4 to 12 each hand their phases to helpers. The init helpers of
                        // states 4, 5, 7, 8, 9 and 12 receive pendingStateArg; the others take no init
                        // mode.
                        initQuest(pendingStateArg);
                        break;
                    case 1:
                        drawQuestPages();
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
                        enterPauseMenu(pendingStateArg);
                        break;
                    case 1:
                        updatePauseMenu();
                        break;
                    case 2:
                        exitPauseMenu();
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
                        drawIngameMenu();
                        break;
                    case 2:
                        resetUi();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (phase) {
                    case 0:
                        enterState(pendingStateArg);
                        break;
                    case 1:
                        updateState();
                        break;
                    case 2:
                        exitState();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (phase) {
                    case 0:
                        resetStepOnZero(pendingStateArg);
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
                        initLookMenu(pendingStateArg);
                        break;
                    case 1:
                        updateLookMenu();
                        break;
                    case 2:
                        exitLookMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (phase) {
                    case 0:
                        initArchetypeMenu();
                        break;
                    case 1:
                        drawArchetypeMenu();
                        break;
                    case 2:
                        resetArchetypeMenu();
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
                        exitProfessionMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (phase) {
                    case 0:
                        enterNameMenu(pendingStateArg);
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
                        updateAdScreen();
                        break;
                    case 2:
                        resetMoreGames();
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                // State 15 passes pendingStateArg to startTutorial on init and calls finishTutorial on leave.
                switch (phase) {
                    case 0:
                        startTutorial(pendingStateArg);
                        break;
                    case 1:
                        updateTutorial();
                        break;
                    case 2:
                        finishTutorial();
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
                        returnToIngameMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (phase) {
                    case 0:
                        initNpcState(pendingStateArg);
                        break;
                    case 1:
                        drawNpcInfo();
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (phase) {
                    case 0:
                        initNpcList();
                        break;
                    case 1:
                        drawNpcList();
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
                        buildQuestLog();
                        break;
                    case 1:
                        drawQuestLog();
                        break;
                    case 2:
                        resetQuestLog();
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (phase) {
                    case 0:
                        resetMenuPage();
                        break;
                    case 1:
                        drawStatusScreen();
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
                        initInventory();
                        break;
                    case 1:
                        drawInventory();
                        break;
                    case 2:
                        exitInventory();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies the loaded save slot's blocks back into the live look tables, the reverse of what
     * loadQuestData writes: savedPalettes[currentSaveSlot * 10 ..] into playerPalette (look colours) and
     * savedSimInfo[currentSaveSlot * 6 ..] into playerLook (character, start level, rank, class, frame
     * set). The slot screen reads its previews from the same blocks.
     */
    private static void restoreSlotData() {
        if (playerPalette == null || playerPalette.length < 10) {
            playerPalette = new byte[10];
        }
        if (playerLook == null || playerLook.length < 6) {
            playerLook = new byte[6];
        }
        for (int i = 0; i < 10; i++) {
            playerPalette[i] = savedPalettes[currentSaveSlot * 10 + i];
        }
        for (int i = 0; i < 6; i++) {
            playerLook[i] = savedSimInfo[currentSaveSlot * 6 + i];
        }
    }

    /**
     * Init of state 16 (in-game menu entry 237, which initIngameMenu always hides). The state has
     * no update step, so it goes straight back to the in-game menu instead of stalling.
     */
    private static void returnToIngameMenu() {
        changeState(6, 0);
    }
   // Runs one frame and keeps the frame time at no less than 40 ms.
   private static void presentFrame() {
      endFrame();
      processSound();
      drawSoftKeys();
      instance.flushGraphics();
      frameEndTime = System.currentTimeMillis();
      // If the frame took 25 ms, this sleeps the remaining 15 ms; a frame of 40 ms or longer is
      // not delayed.
      if (frameEndTime - frameStartTime < 40L) {
         sleep(40L - (frameEndTime - frameStartTime));
      }

      // Read again after sleeping so the next frame's measurement excludes the pause just taken.
      frameStartTime = System.currentTimeMillis();
   }

   /**
    * Any exception from the sleep, including interruption, is swallowed, so the wait may end
    * early.
    */
   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   public static void collectGarbage() {
      // Free memory is sampled before the collection request so later readings can be compared
      // against it.
      long freeBefore = Runtime.getRuntime().freeMemory();
      System.gc();
      int attempt = 0;

      // Yields up to ten times, returning as soon as free memory reads below the earlier sample;
      // otherwise it simply returns after the tenth yield.
      while(attempt < 10) {
         Thread.yield();
         if (Runtime.getRuntime().freeMemory() < freeBefore) {
            return;
         }

         ++attempt;
      }

   }

   private static boolean isVibrationEnabled() {
      return vibrationEnabled;
   }

   private static void startVibration(int strength) {
      if (strength > 0) {
         // Duration grows linearly with strength: strength 1 gives 125 and strength 2 gives 205; strength zero
         // or below starts nothing.
         int duration = 45 + strength * 80;
         // Vibration starts only while the vibration option is on (vibrationEnabled) and the handset can vibrate.
         if (vibrationEnabled) {
            if (Device.canVibrate()) {
               Device.vibrate(duration);
            }
         }

      }
   }

   /**
    * Linear scan of the index; a missing id is logged and reported as -1, which openFile treats as
    * failure.
    */
   private static int findFileIndex(short fileId) {
      int index = 0;

      while(true) {
         if (index >= fileCount) {
            log(1, "PMCanvas.PMFile_fileNumber(): WARNING! Unable to find file [{0}] in the bfc. Check /res/bfc.log to make sure the file is in the build.", fileId);
            return -1;
         }

         if (fileIds[index] == fileId) {
            return index;
         }

         ++index;
      }
   }

   // Builds the CRC-16 lookup table and reads the file index from /head.bfc.
   private static void initFileTable() {
      // No container is open yet and the tracked position starts at zero, so the first openFile
      // always takes the reopen path.
      openContainerId = -1;
      streamPosition = 0;

      for(int entry = 0; entry < 256; ++entry) {
         int crc = 0;
         // Each table entry is computed MSB-first: the byte sits in the top half of a 16-bit value
         // and is shifted out one bit per round.
         int bits = entry << 8;

         for(int bit = 0; bit < 8; ++bit) {
            int next;
            // When the top bit of the running CRC XOR the data bit is set, the shifted value is
            // XORed with the polynomial.
            if (((crc ^ bits) & 0x8000) != 0) {
               next = crc << 1 ^ crcPolynomial;
            } else {
               next = crc << 1;
            }

            bits <<= 1;
            // Masking keeps the value to 16 bits after each left shift.
            crc = next & 0xffff;
         }

         crc16Table[entry] = crc;
      }

      try {
         // The path is absolute, so the class used to fetch it does not change which resource is
         // read.
         inputStream = new DataInputStream("/head.bfc".getClass().getResourceAsStream("/head.bfc"));
         int count = inputStream.readUnsignedShort();
         // fileCount is set before any entry is read, so a header that ends early leaves the
         // remaining entries zero-filled and the exception is only logged.
         fileCount = count;
         fileIds = new short[count];
         fileVersions = new byte[count];
         fileOffsets = new int[count];
         fileHostIds = new byte[count];
         fileSizes = new int[count];

         // Each entry: id (u16), version (u8), offset (u24), container number (u8), size (u24).
         for(int i = 0; i < count; ++i) {
            // Ids are read unsigned but stored as short, so values above 32767 become negative;
            // crc16 and callers pass shorts, so comparisons stay consistent.
            fileIds[i] = (short)inputStream.readUnsignedShort();
            fileVersions[i] = inputStream.readByte();
            int high = inputStream.readUnsignedByte();
            // Offsets and sizes are 24-bit big-endian, so each can reach at most 16,777,215 bytes.
            fileOffsets[i] = high << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
            fileHostIds[i] = (byte)inputStream.readUnsignedByte();
            high = inputStream.readUnsignedByte();
            fileSizes[i] = dataSize = high << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
         }
      } catch (Exception e) {
         System.out.println("PMCanvas.PMFile_cacheFile(): Exception!");
      }

   }

   /**
    * Computes the CRC-16 used as a file id, starting from 0xFFFF and feeding each char as two
    * bytes, high byte first, through the table.
    */
   private static short crc16(String name) {
      int crc = 65535;
      int i = 0;

      while(i < name.length()) {
         char ch = name.charAt(i);
         byte high = (byte)(ch >> 8);
         // The high byte is folded in first, producing an intermediate 16-bit value.
         int partial = (crc16Table[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
         // The low byte of the char is then folded into that intermediate value to give the CRC
         // for this character.
         crc = (crc16Table[((byte)ch ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
         ++i;
      }

      // Cast to short to match the type of fileIds, which findFileIndex compares against.
      return (short)crc;
   }

   /**
    * Tries the packed store first using the name's CRC as id; only when that lookup fails is the
    * plain resource "/" + name read instead.
    */
   public static byte[] loadResource(String name) {
      byte[] data = loadFileBytes(crc16(name));
      if (data == null) {
         data = readStreamFully(name, null, null, null);
      }

      return data;
   }

   // Reads a plain resource, doubling the buffer until the stream ends.
   private static byte[] readStreamFully(String name, byte[] buffer, InputStream stream, DataInputStream dataStream) {
      // The first call opens the resource; recursive calls pass the open streams along so reading
      // continues where it left off.
      if (dataStream == null || stream == null) {
         stream = name.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString());
         dataStream = new DataInputStream(stream);
      }

      int filled;
      byte[] grown;
      if (buffer == null) {
         filled = 0;
         grown = new byte[2048];
      } else {
         filled = buffer.length;
         // Each recursion doubles capacity and copies what was already read; a 5000-byte resource
         // goes 2048, 4096, then 8192 before the read ends.
         grown = new byte[buffer.length << 1];
         System.arraycopy(buffer, 0, grown, 0, buffer.length);
      }

      try {
         // Fills the buffer completely one byte at a time; a full buffer means more data may
         // follow, so it recurses with a larger one.
         for(; filled < grown.length; ++filled) {
            grown[filled] = dataStream.readByte();
         }

         return readStreamFully(name, grown, stream, dataStream);
      } catch (Exception e) {
         // Any read exception, including the end of the stream, ends reading; the result is
         // trimmed to exactly the bytes read and the stream is closed.
         byte[] result = new byte[filled];

         for(int i = 0; i < filled; ++i) {
            result[i] = grown[i];
         }

         try {
            dataStream.close();
         } catch (Exception closeError) {
         }

         return result;
      }
   }

   /**
    * Reads the whole file as one array of dataSize bytes, or returns null when the id is not in
    * the index or the container cannot be opened.
    */
   public static byte[] loadFileBytes(short fileId) {
      if (!openFile(fileId)) {
         System.out.println(new StringBuffer("PMCanvas.PMFile_fileToByteArray(): WARNING! Unable to find file: ").append(fileId).append(" in the bfc. Check /res/bfc.log to make sure the file is in the build.").toString());
         return null;
      } else {
         // dataSize was just set by openFile for this file, so the array matches the file's
         // recorded size.
         byte[] data = new byte[dataSize];
         readBytes(data, 0, dataSize);
         return data;
      }
   }

   private static short[] loadFileShorts(short fileId) {
      if (!openFile(fileId)) {
         System.out.println("PMCanvas.PMFile_fileToShortArray(): WARNING! Unable to find file in the bfc. Check /res/bfc.log to make sure the file is in the build.");
         return null;
      } else {
         // Values are read big-endian, and an odd trailing byte is ignored: a 7-byte file yields 3
         // shorts.
         int count = dataSize / 2;
         short[] data = new short[count];

         for(int i = 0; i < data.length; ++i) {
            data[i] = readShort();
         }

         return data;
      }
   }

   // Positions the stream at the start of the file, skipping forward in the open container when possible.
   private static boolean openFile(short fileId) {
      // When renderWhileLoading is set, a frame is rendered before any file access.
      if (renderWhileLoading) {
         renderFrame();
      }

      int index;
      if ((index = findFileIndex(fileId)) == -1) {
         return false;
      } else {
         dataSize = fileSizes[index];
         // Reuse is possible only when the same container is open and the target has not been
         // passed, since the stream can only move forward; at position 1000 with a target of 1500
         // it skips 500, but a target of 800 forces a reopen.
         if (openContainerId == fileHostIds[index] && streamPosition <= fileOffsets[index]) {
            int remaining = fileOffsets[index] - streamPosition;
            // The tracked position is moved to the target before skipping, so it assumes the skip
            // completes.
            streamPosition += remaining;

            try {
               // skip may move fewer bytes than asked, so it repeats until the whole gap is
               // covered.
               for(; remaining > 0; remaining = (int)(remaining - inputStream.skip(remaining))) {
               }

               return true;
            } catch (Exception e) {
               return true;
            }
         } else {
            try {
               // The previous container is closed and marked as none before a different one is
               // opened.
               if (inputStream != null) {
                  try {
                     inputStream.close();
                     openContainerId = -1;
                  } catch (Exception e) {
                  }

                  inputStream = null;
               }

               // Containers are named by their number, so container 3 is read from /3.bfc.
               inputStream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(fileHostIds[index]).append(".bfc").toString()));
               // A fresh stream is moved to the file's offset, skipping until the whole offset is
               // covered, after which the tracked state describes this container.
               for(int remaining = fileOffsets[index]; remaining > 0; remaining = (int)(remaining - inputStream.skip(remaining))) {
               }
               openContainerId = fileHostIds[index];
               streamPosition = fileOffsets[index];
               return true;
            } catch (Exception e) {
               System.out.println("PMCanvas.PMFile_openFile(): ERROR! Exception caught.");
               return false;
            }
         }
      }
   }

   /**
    * streamPosition is advanced by the full length before reading, so openFile's later skip
    * arithmetic assumes the whole read succeeded; on an exception null is returned.
    */
   private static byte[] readBytes(byte[] buffer, int offset, int length) {
      streamPosition += length;
      int read = 0;

      try {
         while(length > 0) {
            // read may return fewer bytes than requested, so it loops until the requested length
            // has been consumed.
            read = inputStream.read(buffer, offset, length);
            length -= read;
            offset += read;
         }

         return buffer;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads a big-endian short and advances the tracked position by two; any exception yields -1.
    */
   private static short readShort() {
      streamPosition += 2;

      try {
         return inputStream.readShort();
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Returns 0 to 255 on success, so -1 reliably marks a failed read here.
    */
   private static int readUnsignedByte() {
      ++streamPosition;

      try {
         return inputStream.readUnsignedByte();
      } catch (Exception e) {
         return -1;
      }
   }

   private static byte readByte() {
      ++streamPosition;

      try {
         return inputStream.readByte();
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Reads a big-endian int and advances the tracked position by four; any exception yields -1.
    */
   private static int readInt() {
      streamPosition += 4;

      try {
         return inputStream.readInt();
      } catch (Exception e) {
         return -1;
      }
   }

   // Serialises the game state little-endian: a 48-byte header, then each array as a 4-byte length followed by its items.
   private static void saveState() {
      // 104 covers the 44 fixed header bytes plus a 4-byte length for each of the 15 arrays; each
      // array's items are then added, with shorts counted as two bytes and ints as four.
      int length = 104;
      if (savedPalettes != null) {
         length = 104 + savedPalettes.length;
      }

      if (savedSimInfo != null) {
         length += savedSimInfo.length;
      }

      if (playerPalette != null) {
         length += playerPalette.length;
      }

      if (playerLook != null) {
         length += playerLook.length;
      }

      if (savedChosenLinks != null) {
         length += savedChosenLinks.length;
      }

      if (slotUsed != null) {
         length += slotUsed.length;
      }

      if (inventoryFlags != null) {
         length += inventoryFlags.length;
      }

      if (knownSims != null) {
         length += knownSims.length;
      }

      if (savedSlotEnabled != null) {
         length += savedSlotEnabled.length;
      }

      if (savedNames != null) {
         // With the initial eight entries, savedNames adds 16 bytes.
         length += savedNames.length << 1;
      }

      if (savedPlayerStats != null) {
         length += savedPlayerStats.length << 1;
      }

      if (savedRelations != null) {
         length += savedRelations.length << 1;
      }

      if (energyLevels != null) {
         length += energyLevels.length << 2;
      }

      if (gaugeValues != null) {
         length += gaugeValues.length << 2;
      }

      if (ScriptPlayer.globalCounters != null) {
         length += ScriptPlayer.globalCounters.length << 2;
      }

      // The array is sized exactly from the sum above, so each array written below must keep the
      // same length it had when the sum was taken.
      byte[] data = new byte[length];
      int pos = 0;
      // Each header step advances pos by one alongside its fixed index, so pos is 44 when the
      // first array's length is written.
      pos = pos + 1;
      // Ints are stored in four bytes, least significant first.
      data[0] = (byte)money;
      pos = pos + 1;
      data[1] = (byte)(money >> 8);
      pos = pos + 1;
      data[2] = (byte)(money >> 16);
      pos = pos + 1;
      data[3] = (byte)(money >>> 24);
      pos = pos + 1;
      data[4] = (byte)inventoryCount;
      pos = pos + 1;
      data[5] = (byte)(inventoryCount >> 8);
      pos = pos + 1;
      data[6] = (byte)(inventoryCount >> 16);
      pos = pos + 1;
      data[7] = (byte)(inventoryCount >>> 24);
      pos = pos + 1;
      data[8] = (byte)gameTicks;
      pos = pos + 1;
      data[9] = (byte)(gameTicks >> 8);
      pos = pos + 1;
      data[10] = (byte)(gameTicks >> 16);
      pos = pos + 1;
      data[11] = (byte)(gameTicks >>> 24);
      pos = pos + 1;
      data[12] = (byte)activeGroup;
      pos = pos + 1;
      data[13] = (byte)(activeGroup >> 8);
      pos = pos + 1;
      data[14] = (byte)(activeGroup >> 16);
      pos = pos + 1;
      data[15] = (byte)(activeGroup >>> 24);
      pos = pos + 1;
      data[16] = (byte)lastCompletedQuest;
      pos = pos + 1;
      data[17] = (byte)(lastCompletedQuest >> 8);
      pos = pos + 1;
      data[18] = (byte)(lastCompletedQuest >> 16);
      pos = pos + 1;
      data[19] = (byte)(lastCompletedQuest >>> 24);
      pos = pos + 1;
      data[20] = (byte)activeStep;
      pos = pos + 1;
      data[21] = (byte)(activeStep >> 8);
      pos = pos + 1;
      data[22] = (byte)(activeStep >> 16);
      pos = pos + 1;
      data[23] = (byte)(activeStep >>> 24);
      pos = pos + 1;
      data[24] = (byte)completedMask;
      pos = pos + 1;
      data[25] = (byte)(completedMask >> 8);
      pos = pos + 1;
      data[26] = (byte)(completedMask >> 16);
      pos = pos + 1;
      data[27] = (byte)(completedMask >>> 24);
      pos = pos + 1;
      data[28] = (byte)unlockedItems;
      pos = pos + 1;
      data[29] = (byte)(unlockedItems >> 8);
      pos = pos + 1;
      data[30] = (byte)(unlockedItems >> 16);
      pos = pos + 1;
      data[31] = (byte)(unlockedItems >>> 24);
      pos = pos + 1;
      // availableLevelMask and tutorialSeenMask are shorts and take only two bytes each.
      data[32] = (byte)availableLevelMask;
      pos = pos + 1;
      data[33] = (byte)(availableLevelMask >> 8);
      pos = pos + 1;
      data[34] = (byte)tutorialSeenMask;
      pos = pos + 1;
      data[35] = (byte)(tutorialSeenMask >> 8);
      pos = pos + 1;
      // These five byte fields are copied as-is into single bytes.
      data[36] = languageIndex;
      pos = pos + 1;
      data[37] = lockedUnit;
      pos = pos + 1;
      data[38] = stockedSimId;
      pos = pos + 1;
      data[39] = stockedLevel;
      pos = pos + 1;
      data[40] = currentLevel;
      pos = pos + 1;
      // Booleans are stored as one byte, 1 for true and 0 for false.
      data[41] = (byte)(vibrationEnabled ? 1 : 0);
      pos = pos + 1;
      data[42] = (byte)(freeWill ? 1 : 0);
      pos = pos + 1;
      data[43] = (byte)(askToSave ? 1 : 0);
      // A null array is recorded with a length of zero and no items, so a reader cannot tell null
      // from empty.
      if (savedPalettes == null) {
         length = 0;
      } else {
         length = savedPalettes.length;
      }

      pos = pos + 1;
      data[44] = (byte)length;
      pos = pos + 1;
      data[45] = (byte)(length >> 8);
      pos = pos + 1;
      data[46] = (byte)(length >> 16);
      pos = pos + 1;
      data[47] = (byte)(length >>> 24);

      int i;
      // From here on pos advances with every byte, so each array follows directly after its own
      // length field.
      for(i = 0; i < length; data[pos++] = savedPalettes[i++]) {
      }

      if (savedSimInfo == null) {
         length = 0;
      } else {
         length = savedSimInfo.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = savedSimInfo[i++]) {
      }

      if (playerPalette == null) {
         length = 0;
      } else {
         length = playerPalette.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = playerPalette[i++]) {
      }

      if (playerLook == null) {
         length = 0;
      } else {
         length = playerLook.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = playerLook[i++]) {
      }

      if (savedChosenLinks == null) {
         length = 0;
      } else {
         length = savedChosenLinks.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = savedChosenLinks[i++]) {
      }

      if (slotUsed == null) {
         length = 0;
      } else {
         length = slotUsed.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      // Boolean arrays use one byte per element, holding 1 or 0.
      for(i = 0; i < length; data[pos++] = (byte)(slotUsed[i++] ? 1 : 0)) {
      }

      if (inventoryFlags == null) {
         length = 0;
      } else {
         length = inventoryFlags.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = (byte)(inventoryFlags[i++] ? 1 : 0)) {
      }

      if (knownSims == null) {
         length = 0;
      } else {
         length = knownSims.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = (byte)(knownSims[i++] ? 1 : 0)) {
      }

      if (savedSlotEnabled == null) {
         length = 0;
      } else {
         length = savedSlotEnabled.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; data[pos++] = (byte)(savedSlotEnabled[i++] ? 1 : 0)) {
      }

      if (savedNames == null) {
         length = 0;
      } else {
         length = savedNames.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      // Short arrays are written two bytes per element, low byte first.
      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)savedNames[i];
         data[pos++] = (byte)(savedNames[i] >> 8);
      }

      if (savedPlayerStats == null) {
         length = 0;
      } else {
         length = savedPlayerStats.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)savedPlayerStats[i];
         data[pos++] = (byte)(savedPlayerStats[i] >> 8);
      }

      if (savedRelations == null) {
         length = 0;
      } else {
         length = savedRelations.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)savedRelations[i];
         data[pos++] = (byte)(savedRelations[i] >> 8);
      }

      if (energyLevels == null) {
         length = 0;
      } else {
         length = energyLevels.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)energyLevels[i];
         data[pos++] = (byte)(energyLevels[i] >> 8);
         data[pos++] = (byte)(energyLevels[i] >> 16);
         data[pos++] = (byte)(energyLevels[i] >>> 24);
      }

      if (gaugeValues == null) {
         length = 0;
      } else {
         length = gaugeValues.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)gaugeValues[i];
         data[pos++] = (byte)(gaugeValues[i] >> 8);
         data[pos++] = (byte)(gaugeValues[i] >> 16);
         data[pos++] = (byte)(gaugeValues[i] >>> 24);
      }

      if (ScriptPlayer.globalCounters == null) {
         length = 0;
      } else {
         length = ScriptPlayer.globalCounters.length;
      }

      data[pos++] = (byte)length;
      data[pos++] = (byte)(length >> 8);
      data[pos++] = (byte)(length >> 16);
      data[pos++] = (byte)(length >>> 24);

      for(i = 0; i < length; ++i) {
         data[pos++] = (byte)ScriptPlayer.globalCounters[i];
         data[pos++] = (byte)(ScriptPlayer.globalCounters[i] >> 8);
         data[pos++] = (byte)(ScriptPlayer.globalCounters[i] >> 16);
         data[pos++] = (byte)(ScriptPlayer.globalCounters[i] >>> 24);
      }

      // The fully packed buffer is handed over under recordName in one call.
      saveRecord(data, recordName);
   }
    /**
     * spriteId is the sprite index, (x, y) the anchor point on screen, mirrored requests mirroring and angle is
     * a rotation in degrees; a negative n draws nothing.
     */
    public static void drawSprite(int spriteId, int x, int y, boolean mirrored, int angle) {
        if (spriteId < 0) {
            return;
        }
        short collection = GameWorld.spriteCollections[spriteId];
        short frame = GameWorld.frameRecords[spriteId];
        if (GameWorld.images[collection] == null) {
            GameWorld.loadImage(spriteId);
        }
        // the transform stored with the frame: bit 0 mirrors, bits 1-2 add quarter turns
        if (GameWorld.frameTransforms[frame] != 0) {
            mirrored |= (GameWorld.frameTransforms[frame] & 1) > 0;
            angle += 45 * (GameWorld.frameTransforms[frame] & 6);
        }
        int type;
        // Only collections of type 0 or 3 are drawn; any other type is silently skipped.
        if ((type = GameWorld.collectionFlags[collection] & 7) == 0 || type == 3) {
            short width = GameWorld.regionWidths[frame];
            short height = GameWorld.regionHeights[frame];
            int offsetX = GameWorld.regionOffsetX[frame];
            int offsetY = GameWorld.regionOffsetY[frame];
            // Rounds the angle to the nearest quarter turn, wraps it to 0 to 3 and shifts it left
            // to leave bit 0 for the mirror flag; for example 100 degrees gives 505 / 90 = 5, so
            // transform = 2, or 3 when mirrored. Adding 360 after the remainder keeps a negative angle
            // on its own quarter turn, so -90 gives 3.
            int transform = ((angle % 360 + 405) / 90 & 3) << 1;
            if (mirrored) {
                transform |= 1;
            }
            // move the anchor offset along with the rotated/mirrored frame
            switch (transform) {
                case 1: {
                    offsetX = width - offsetX;
                    break;
                }
                // A 10 by 20 frame anchored at (3, 5) turned a quarter keeps its anchor over the
                // same pixel at (20 - 5, 3) = (15, 3).
                case 2: {
                    int tmp = offsetX;
                    offsetX = height - offsetY;
                    offsetY = tmp;
                    break;
                }
                case 3: {
                    int tmp = offsetX;
                    offsetX = height - offsetY;
                    offsetY = width - tmp;
                    break;
                }
                case 4: {
                    offsetX = width - offsetX;
                    offsetY = height - offsetY;
                    break;
                }
                case 5: {
                    offsetY = height - offsetY;
                    break;
                }
                case 6: {
                    int tmp = offsetX;
                    offsetX = offsetY;
                    offsetY = width - tmp;
                    break;
                }
                case 7: {
                    int tmp = offsetX;
                    offsetX = offsetY;
                    offsetY = tmp;
                    break;
                }
                default:
                    break;
            }
            // Subtracting the adjusted offset places the anchor pixel of the frame on (x, y); anchor
            // 0 means the top-left corner in MIDP.
            GameWorld.graphics.drawRegion(GameWorld.images[collection], GameWorld.spriteSrcX[spriteId], GameWorld.spriteSrcY[spriteId], width, height, spriteTransforms[transform], x - offsetX, y - offsetY, 0);
        }
    }

    public static int getFrameWidth(int spriteId) {
        short frame = GameWorld.frameRecords[spriteId];
        return GameWorld.regionWidths[frame];
    }

    public static int getFrameHeight(int spriteId) {
        short frame = GameWorld.frameRecords[spriteId];
        return GameWorld.regionHeights[frame];
    }

    /**
     * A negative index gives a zero offset, matching drawSprite, which draws nothing for negative
     * indices.
     */
    public static int getFrameOffsetX(int spriteId) {
        if (spriteId >= 0) {
            short frame = GameWorld.frameRecords[spriteId];
            return GameWorld.regionOffsetX[frame];
        }
        return 0;
    }

    public static int getFrameOffsetY(int spriteId) {
        if (spriteId >= 0) {
            short frame = GameWorld.frameRecords[spriteId];
            return GameWorld.regionOffsetY[frame];
        }
        return 0;
    }

    public static void loadImage(int spriteId) {
        if (spriteId < 0) {
            return;
        }
        short collection = GameWorld.spriteCollections[spriteId];
        short frame = GameWorld.frameRecords[spriteId];
        if (GameWorld.images[collection] == null) {
            if (frame == 2530 || frame == 2052 || frame == 1574) {
                System.out.println("LOADING LEG IMAGE: " + frame + " collection: " + collection);
            }
            int type;
            // Type 0 builds the image from the image and palette resources of the collection; type 3 makes
            // a blank mutable image the size of the frame; other types stay null.
            if ((type = GameWorld.collectionFlags[collection] & 7) == 0) {
                GameWorld.images[collection] = GameWorld.buildImage(GameWorld.imageResources[collection], GameWorld.paletteResources[collection]);
                return;
            }
            if (type == 3) {
                GameWorld.images[collection] = Image.createImage(GameWorld.regionWidths[frame], GameWorld.regionHeights[frame]);
            }
        }
    }

    /**
     * A null colors clears the slot for the file of this collection; otherwise the slot is filled with
     * the colours and their CRC.
     */
    private static void cachePalette(int spriteId, int[] colors) {
        short collection = GameWorld.spriteCollections[spriteId];
        int flags = GameWorld.collectionFlags[collection];
        switch (flags & 7) {
            case 0: {
                int fileIndex = GameWorld.findFileIndex(GameWorld.paletteResources[collection]);
                int n4 = 0;
                int slot = -1;
                // reuse the slot already holding this file, else the first free one
                for (n4 = 0; n4 < 10; ++n4) {
                    // Scanning keeps going after a free slot is found, so a slot already holding
                    // this file wins over an earlier free one.
                    if (GameWorld.paletteCacheBanks[n4] == GameWorld.fileHostIds[fileIndex] && GameWorld.paletteCacheOffsets[n4] == GameWorld.fileOffsets[fileIndex] || slot < 0 && GameWorld.paletteCacheBanks[n4] == 0 && GameWorld.paletteCacheOffsets[n4] == 0) {
                        slot = n4;
                    }
                }
                if (colors == null) {
                    GameWorld.paletteCacheBanks[slot] = 0;
                    GameWorld.paletteCacheOffsets[slot] = 0;
                    GameWorld.paletteCacheData[slot] = null;
                    return;
                }
                GameWorld.paletteCacheBanks[slot] = GameWorld.fileHostIds[fileIndex];
                GameWorld.paletteCacheOffsets[slot] = GameWorld.fileOffsets[fileIndex];
                GameWorld.paletteCacheFlags[slot] = 1;
                GameWorld.paletteCacheSizes[slot] = colors.length;
                GameWorld.paletteCacheData[slot] = new byte[colors.length * 3];
                n4 = 0;
                for (int i = 0; i < colors.length; ++i) {
                    // Each colour keeps only its red, green and blue bytes, so 0xFF112233 is
                    // stored as 0x11, 0x22, 0x33 and alpha is dropped.
                    GameWorld.paletteCacheData[slot][n4++] = (byte)(colors[i] >> 16);
                    GameWorld.paletteCacheData[slot][n4++] = (byte)(colors[i] >> 8);
                    GameWorld.paletteCacheData[slot][n4++] = (byte)colors[i];
                }
                // CRC over the "PLTE" chunk type followed by the RGB entries
                n4 = GameWorld.crc32(-1, new byte[]{80, 76, 84, 69});
                n4 = GameWorld.crc32(n4, GameWorld.paletteCacheData[slot]);
                // Starting at all ones and inverting the result follows the PNG chunk CRC
                // convention; paletteCacheCrcs holds that finished CRC.
                GameWorld.paletteCacheCrcs[slot] = ~n4;
                break;
            }
        }
    }

    public static void releaseImage(int spriteId) {
        if (spriteId < 0) {
            return;
        }
        GameWorld.images[GameWorld.spriteCollections[spriteId]] = null;
    }

    /**
     * Loads a run of count sprites starting at n, so loadImages(5, 3) loads sprites 5, 6 and 7.
     */
    private static void loadImages(int first, int count) {
        count += first;
        for (int i = first; i < count; ++i) {
            GameWorld.loadImage(i);
        }
    }

    /**
     * Releases the same kind of run as loadImages, clearing every collection those sprites use.
     */
    private static void releaseImages(int first, int count) {
        count += first;
        for (int i = first; i < count; ++i) {
            GameWorld.releaseImage(i);
        }
    }
/**
 * Prints only when logLevel is zero or below.
 */
public static void log(int logLevel, String message) {
    if (logLevel <= 0) {
        System.out.println(message);
    }
}

/**
 * Replaces only the first "{0}" in the format, so "hp {0}" with 7 prints "hp 7"; a format without
 * it is printed unchanged.
 */
public static void log(int logLevel, String format, int value) {
    if (logLevel <= 0) {
        String valueStr = Integer.toString(value);
        String placeholder = "{" + 0 + "}";

        int placeholderIndex = format.indexOf(placeholder, 0);
        if (placeholderIndex < 0) {
            System.out.println(format);
        } else {
            String part1 = format.substring(0, placeholderIndex);
            String part2 = format.substring(placeholderIndex + placeholder.length(), format.length());
            System.out.println(part1 + valueStr + part2);
        }
    }
}

    public static void log(int logLevel, String unused1, int unused2, int unused3) {
    }

    public static void log(int logLevel, String unused1, int unused2, int unused3, int unused4) {
    }
    static {
        // Splits the ids 0 to 9 into groups of six, two and two.
        menuGroups = new int[][]{{0, 1, 2, 3, 4, 5}, {6, 7}, {8, 9}};
        mainMenuIds = new short[]{231, 232, 233, 234, 235, 237};
        lookPending = false;
        lookIconIds = new int[]{680, 683, 682, 681, 684, 685, 686, 687, 688, 689, 690, 691};
        tileSets = new short[][][]{{{0, 652, -1}, {0, 652, 652}}, {{0, 634, -1}, {0, 634, 634}}};
        lookOrder = new short[]{652, 634};
        menuFlags = new int[]{1044735, 0, 6813311, 0, 10439156, 0, 15158900, 0};
        levelCounts = new int[][]{{0, 1}, {0, 1}};
        columnIcons = new int[][]{{693, 694}, {695, 696, 697, 698}, {700, 701, 702, 703}};
        selectedRow = -1;
        rowCount = -1;
        lookColors = new short[][]{{-13501, -1, -3130, -1, 169, -1, -5088, -1},
                {24575, -1, -23296, -1, -6299, -1, 20268, -1}};
        cursorShown = false;
        nameChar = 0;
        nameCursor = 0;
        nameMenu = null;
        namePreview = null;
        pauseItems = new short[]{110, 111, 216, 217, 112, 113};
        professionIds = new short[]{255, 257};
        classNameIds = new short[]{255, 0, 257, 0, 210, 0, 211, 0};
        professionDescIds = new short[]{256, 258};
        professionIndex = new byte[]{0, 2};
        professionStartLevels = new byte[]{1, -1, 1, -1, 0, -1, 0};
        professionOrder = new byte[]{0, 2};
        moreGamesPopup = null;
        moreGamesFonts = null;
        moreGamesPending = true;
        moreGamesReady = false;
        suspended = false;
        hudItemIds = new int[]{598, 596, 597};
        typeIconIds = new int[]{601, 602, 599, 600};
        labelTexts = new short[]{268, 269, 270};
        levelNameIds = new short[]{271, 272, 273};
        // Each mask is paired with the shift of its lowest set bit, so (v & mask) >> shift pulls
        // out one field; for example 1792 >> 8 is 7, a three-bit field, and 48 >> 4 is 3, a
        // two-bit field.
        itemLevelMasks = new short[]{1, 14, 48, 192, 1792, 14336};
        itemLevelShifts = new short[]{0, 1, 4, 6, 8, 11};
        playerPalette = new byte[]{15, 5, 16, 20, 24, 28, 15, 32, 36, 15};
        stageData = new byte[]{1, 2, 4};
        hiddenRankMasks = new short[]{0, 0, 0, 0, 1, 1, 15, 31, 0, 2, 0, 15, 63, 0, 0, 57, 125, 8, 255, 0, 0};
        moveIds = new short[]{6, 5, 7, 4, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
                122, 123, 124};
        specialIds = new short[]{113, 114, 115, 116};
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
        rankNameIds = new short[]{259, 260, 261, 262, 263, 264, 265, 266, 267};
        // Thresholds rise from -100 to 120; rankThresholdB repeats the top three of
        // rankThresholdA.
        rankThresholdA = new int[]{-100, -50, 0, 50, 120};
        rankThresholdB = new int[]{0, 50, 120};
        upgradeIds = new int[]{4, 5, 6};
        downgradeIds = new int[]{7, 8, 9};
        paletteSlots = new int[]{707, 1052, 1397};
        itemSlotBuffer = new short[]{0, 0};
        menuLabels = new short[]{336, 339, 338, 337, 340, 341, 343, 344, 345, 346, 347, 348};
        lookTableA = new int[][]{{11, 0, 14, 15, 13}, {7, 6, 5, 4}, {16, 17, 18, 19}, {20, 21, 22, 23},
                {24, 25, 26, 27}, {28, 29, 30, 31}, {-1}, {32, 33, 34, 35}, {36, 37, 38, 39}, {-1}};
        lookTableB = new int[][]{{11, 0, 14, 15, 13}, {-1}, {40, 41, 42, 43}, {44, 45, 46, 47}, {68, 69, 70, 71},
                {48, 49, 50, 51}, {52, 53, 54, 55, 10, 3, 8, 11, 12, 0, 1, 2}, {56, 57, 58, 59}, {60, 61, 62, 63},
                {64, 65, 66, 67, 10, 3, 8, 11, 12, 0, 1, 2}};
        effectSpriteIds = new short[]{-17016, -8441, 14277, -24285, 23204, 13643, -3269, 29825, -19555, -8281, -31063,
                -20770, 9195, -1343, -15752, 18517, 14221, 13638, -5914, 32354};
        // The three sets have the same shape, and every id in the second and third set is 345 more
        // than the one before it, matching the steps in paletteSlots and tileMapC; for example 784
        // + 345 = 1129 and 1129 + 345 = 1474.
        tileMapA = new short[][][]{{{707}, {784}, {849, 866, 883}, {900}, {923}, {1007}, {962}, {963}, {1002}},
                {{1052}, {1129}, {1194, 1211, 1228}, {1245}, {1268}, {1352}, {1307}, {1308}, {1347}},
                {{1397}, {1474}, {1539, 1556, 1573}, {1590}, {1613}, {1697}, {1652}, {1653}, {1692}}};
        tileMapB = new short[]{705, -1, -1, 706};
        tileMapC = new short[][][]{{{817}, {833}}, {{1162}, {1178}}, {{1507}, {1523}}};
        // Odd entries are empty, and in every non-empty entry the two rows differ only at index 7,
        // where the first row has -1 and the second has 0.
        tileLayouts = new int[][][]{{{-1, 0, -1, 0, 0, 0, -1, -1, -1, -1}, {-1, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
                {new int[0], new int[0]}, {{0, 0, -1, 0, 0, 0, -1, -1, -1, -1}, {0, 0, -1, 0, 0, 0, -1, 0, -1, -1}},
                {new int[0], new int[0]}, {{-1, 0, 2, 0, 0, 0, -1, -1, 0, 3}, {-1, 0, 2, 0, 0, 0, -1, 0, 0, 3}},
                {new int[0], new int[0]}, {{0, 0, 1, 0, 0, 0, -1, -1, 0, 0}, {0, 0, 1, 0, 0, 0, -1, 0, 0, 0}},
                {new int[0], new int[0]}};
        // Mostly the first tile ids of the first set, but the third entry is 866, the middle id of
        // {849, 866, 883}, and the last two come from tileMapB and tileMapC.
        defaultAppearanceList = new short[]{707, 784, 866, 900, 923, 1007, 962, 963, 1002, 705, 833};
        layerFrameCounts = new short[]{77, 33, 17, 23, 39, 45, 1, 39, 5, 1, 16};
        // -1 in these index fields means no entry is selected.
        noDirection = -1;
        markBit = 127;
        lockedUnit = -1;
        stockedSimId = -1;
        stockedLevel = -1;
        turnCounter = 0;
        stackFlags = new short[]{-9459, 602, 29703};
        builtinScripts = new short[][]{{14, 16, 30, 0}, {2, 50, 0, 76, 11, -4}};
        linkedItems = new short[]{0, 14, 1, 13, 2, 34};
        templateCosts = new short[]{140, 141, 142, 143, 144, 145, 146};
        currentMinigame = -1;
        // With hasPendingRequest true and currentState -2, run's first pass takes the change branch, so
        // dispatchStateEvent(-2, 2) runs before the first real state is entered.
        hasPendingRequest = true;
        currentState = -2;
        vibrationEnabled = true;
        inputStream = null;
        renderWhileLoading = false;
        streamPosition = -1;
        openContainerId = -1;
        crcPolynomial = 4129;
        crc16Table = new int[256];
        recordName = "PMDATA";
        paletteCacheOffsets = new int[14];
        paletteCacheBanks = new int[14];
        paletteCacheData = new byte[14][];
        paletteCacheFlags = new byte[14];
        paletteCacheSizes = new int[14];
        paletteCacheCrcs = new int[14];
        paletteCacheNext = 10;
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
     * When the canvas is hidden, held keys are dropped and interrupted is set, so run's next pass
     * draws the suspend screen instead of updating the state; sound is stopped and released.
     */
    public final void hideNotify() {
        keysPending = 0;
        interrupted = true;
        Sound.stopAll();
        Sound.releaseAll();
        Sound.stopAll();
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
        setPending(8, 0);
        // Cleared after the first state request so the loop starts with state handling rather than
        // the suspend screen.
        interrupted = false;
        do {
            if (interrupted) {
                System.out.println("Waiting for user to return from external event...");
                // Suspend-screen resources are prepared only on the first suspension.
                if (!initDone) {
                    initFileTable();
                    GameUtil.init();
                    initDone = true;
                }
                graphics.setColor(0);
                fillRect(0, 0, 176, 204);
                graphics.setColor(13128498);
                // A 40-pixel band from y 82 to 122 is centred on y 102, half of the 204-pixel
                // height, and the key prompt at (88, 102) sits at the screen centre.
                fillRect(0, 82, 176, 40);
                int labelId;
                // A negative key label id falls back to text 0.
                if ((labelId = Device.getKeyLabelId()) < 0) {
                    labelId = 0;
                }
                GameUtil.drawText(88, 102, GameUtil.getTextWithValue(labelId, 1), 0, 3);
                // Bit 1 is row 0 of keyCodesByBit (codes 53, -20, -22) and must be newly pressed;
                // isHeld(2048) rejects a -22 press, because keyPressed also sets 0x800 for that
                // code. clearInput keeps the resuming press away from the state.
                if (!interrupted || isFlagPressed(1) && !isHeld(2048)) {
                    interrupted = false;
                    clearInput();
                    resumeGame();
                }
                drawSoftKeys();
                instance.flushGraphics();
                // endFrame runs after the flush so the next pass sees fresh key edges.
                endFrame();
            } else if (hasPendingRequest) {
                // Leave the old state, then enter the requested one
                dispatchStateEvent(currentState, 2);
                // The old state is recorded before currentState is overwritten by the enter call
                // below.
                previousState = currentState;
                hasPendingRequest = false;
                dispatchStateEvent(currentState = pendingState, 0);
                // Keys pressed during the old state are not carried into the new one.
                clearInput();
            } else {
                dispatchStateEvent(currentState, 1);
            }
        } while (currentState != -1);
        System.out.println("Exiting game");
        Sound.stopAll();
        Sound.releaseAll();
        midlet.exitApp();
    }

    /**
     * Leaves the suspend screen. hideNotify released every sound, so clearing soundsLoaded makes the next
     * playSound load the effects again.
     */
    private static void resumeGame() {
        soundsLoaded = false;
    }

    // Advances the per-frame key state after a short sleep
    private static void endFrame() {
        // Sleeps 5 ms, then shifts the key masks. A key pressed and released within one frame sets
        // its bit in both keysPending and keysReleased, so it is copied into keysDown for
        // this frame and only then cleared, and a short tap still registers for exactly one frame.
        sleep(5L);
        keysPrevious = keysDown;
        keysDown = keysPending;
        // Locked against keyReleased, so a release between the two statements is not lost.
        synchronized (GameWorld.class) {
            keysPending &= ~keysReleased;
            keysReleased = 0;
        }
        // The same two-frame shift for the alternate mask set that isHeld and isFlagPressed read
        // when bit 31 of their mask is set.
        keysPreviousAlt = keysDownAlt;
        keysDownAlt = keysPendingAlt;
        keysPendingAlt = keysPendingAlt;
        keysReleasedAlt = 0;
        // Bit 2 is row 1 of keyCodesByBit (code 48); pressing it prints free memory.
        if (isFlagPressed(2)) {
            System.out.println(new StringBuffer().append("Free memory: ").append(Runtime.getRuntime().freeMemory())
                    .toString());
        }
    }

    // Maps a key code to its input bit
    private static int keyToBit(int gameKey) {
        // Row i of keyCodesByBit yields bit 1 << i; for example 48 sits in row 1 and gives 2, and
        // -5 sits in row 4 and gives 16.
        for (int i = 0; i < keyCodesByBit.length; i++) {
            for (int j = 0; j < keyCodesByBit[i].length; j++) {
                if (gameKey == keyCodesByBit[i][j]) {
                    return 1 << i;
                }
            }
        }
        // Unmatched codes get bit 0x40000000, above the eleven row bits, so they set no bit that
        // the row masks test.
        return 0x40000000;
    }

    protected final void keyPressed(int gameKey) {
        // In state 14, while neither interrupted nor suspended is set, keys also go to moreGamesPopup;
        // a result of 1 (the popup closed) records whether it is still ready.
        if (moreGamesPopup != null && currentState == 14 && !interrupted && !suspended) {
            if (moreGamesPopup.handleKey(gameKey) == 1) {
                moreGamesReady = moreGamesPopup.isReady();
            }
        }
        keysPending |= keyToBit(gameKey);
        super.keyPressed(gameKey);
        // 0x800 is set in both keysPending and keysReleased, so endFrame shows it for one frame
        // and then clears it; this marks a press as coming from -22.
        if (gameKey == -22) {
            keysReleased |= 0x800;
            keysPending |= 0x800;
        }
        // For -21 its own row bit, 4, is marked released at once, and 0x1000 is set the same way,
        // so both last only one frame.
        if (gameKey == -21) {
            keysReleased |= 4;
            keysReleased |= 0x1000;
            keysPending |= 0x1000;
        }
    }

    /**
     * The bit is not cleared here; endFrame clears it after snapshotting, so a held bit is always
     * seen for at least one frame.
     */
    protected final void keyReleased(int gameKey) {
        synchronized (GameWorld.class) {
            keysReleased |= keyToBit(gameKey);
        }
        super.keyReleased(gameKey);
    }

    /**
     * Bit 31 of the mask selects the keysDownAlt set; otherwise the current frame snapshot in
     * keysDown is tested.
     */
    private static boolean isHeld(int mask) {
        if ((mask & 0x80000000) != 0) {
            if ((keysDownAlt & (mask & 0x7fffffff)) > 0) {
                return true;
            }
            return false;
        }
        if ((keysDown & mask) != 0) {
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
            if ((keysDownAlt & keyMask) != 0 && (keysPreviousAlt & keyMask) == 0) {
                return true;
            }
            return false;
        }
        if ((keysDown & mask) != 0 && (keysPrevious & mask) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops every pending, held and released bit, so nothing pressed before the call counts as a
     * press afterwards.
     */
    private static void clearInput() {
        keysDown = 0;
        keysPrevious = 0;
        keysPending = 0;
        keysReleased = 0;
        keysDownAlt = 0;
        keysPreviousAlt = 0;
        keysPendingAlt = 0;
        keysReleasedAlt = 0;
    }

    /**
     * -1 returns drawing to the screen; any other id draws into the images entry that spriteCollections
     * maps it to.
     */
    private static void setGraphicsTarget(int gfxId) {
        if (gfxId == -1) {
            graphics = graphicsContext;
            return;
        }
        short rsId = spriteCollections[gfxId];
        graphics = images[rsId].getGraphics();
        getFrameWidth(gfxId);
        getFrameHeight(gfxId);
    }

    /**
     * Fills with whatever colour was last set on the current target.
     */
    private static void fillRect(int x, int y, int w, int h) {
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
     * Loads effects into slots 0 to 3 and sets soundsLoaded to true, which playSound treats as the sign
     * that loading is done.
     */
    private static void loadSounds() {
        Sound.load(0, "ui_toggle", Sound.TYPE_WAV);
        Sound.load(2, "sfx_lose_minigame", Sound.TYPE_WAV);
        Sound.load(3, "sfx_quest_complete", Sound.TYPE_WAV);
        Sound.load(1, "sfx_win_minigame", Sound.TYPE_WAV);
        soundsLoaded = true;
    }

    private static boolean playSoundById(int fxId) {
        return playSound(fxId, 1);
    }

    /**
     * The first call loads all four effects, and later calls skip loading; the result is
     * Sound.play's.
     */
    private static boolean playSound(int fxId, int loop) {
        if (!soundsLoaded) {
            loadSounds();
        }
        return Sound.play(fxId, 1);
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
        cameraBiasY = 0;
        cameraBiasX = 0;
        currentScreen = 0;
        scrollOffset = 0;
        cameraY = 0;
        cameraX = 0;
        focusSaved = false;
        cameraMoving = false;
    }

    private static void restoreCameraTarget(boolean force) {
        // Moves savedCameraTarget into cameraTarget once, leaving -8 behind so a second call changes nothing.
        if (!focusSaved && savedCameraTarget != -8) {
            cameraTarget = savedCameraTarget;
            savedCameraTarget = -8;
        }
    }

    public static void setCameraTarget(int target) {
        // Narrowed to short, so values outside 16 bits wrap.
        cameraTarget = (short) target;
    }

    // Centres the camera on the given focus point
    public static void centerCamera(int x, int y) {
        projectToScreen(x, y);
        // Subtracting 88 << 16 and 102 << 16, half of 176 by 204, puts the focus at the screen
        // centre; for example projectResultX 200 gives cameraX = 112 << 16.
        cameraX = (projectResultX << 16) - 5767168;
        cameraY = (projectResultY << 16) - 6684672;
    }

    public static final boolean isCameraMoving() {
        return cameraMoving;
    }

    /**
     * -1 in snapTarget and lastHovered means nothing is targeted or hovered.
     */
    private static void resetSnap() {
        cursorInputY = 0;
        cursorInputX = 0;
        snapTarget = -1;
        aimEnabled = false;
        cursorGliding = false;
        hoverTimer = 0;
        lastHovered = -1;
        tooltipShown = false;
        tooltipTimer = 0;
        tooltipTextId = 0;
        cursorFrameIndex = 0;
    }

    // Picks the nearest visible item in the cursor's direction of travel
    private static void updateCursorSnap() {
        short[] order = drawOrder;
        short[] flags = unitFlags;
        short[] posX = projectedX;
        short[] posY = projectedY;
        short[] objFlags = objectFlags;
        short[] objTable = objectRecords;
        short[] frames = objectRecordOffsets;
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
            int idx = entryCount;
            int cx = cursorPosX >> 16;
            int cy = cursorPosY >> 16;
            int num = objectCount;

            // Walks drawOrder from its last entry down to 0; because the comparison is strict, on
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
                        // The first objectCount indexes take their snap point from an anchor value in
                        // objectRecords; the rest use Sim's offsets, indexed from 0 by subtracting
                        // objectCount.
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
                            tempVel[0] = (lox << 16) - cursorPosX;
                            tempVel[1] = (lyn << 16) - cursorPosY;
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
            log(0, "PMCanvas.Cursor_setupSnapOnItem() - {0}", target);
            // Stores the snap point and the remaining offset to it in 16.16, then sets snapping.
            cursorDestX = snapPointX << 16;
            cursorDestY = snapPointY << 16;
            cursorInputX = cursorDestX - cursorPosX;
            cursorInputY = cursorDestY - cursorPosY;
            cursorGliding = true;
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
    private static Text getHandle(int textId) {
        if (textId < 0) {
            // Valid negative ids run from -50 to -41, one per handleCache entry.
            return handleCache[textId + 50];
        }
        // The slot advances before use and wraps after 9, so ten results in a row stay distinct
        // and the eleventh reuses the first slot.
        if (++textPoolIndex >= 10) {
            textPoolIndex = 0;
        }
        return GameUtil.cachedText(textId, textPool[textPoolIndex]);
    }

    private static void initDotLabels() {
        // Builds text 92 followed by zero to three dots into dotLabels entries 0 to 3, so
        // dotLabels must already hold at least four entries.
        Text dotImg = GameUtil.loadText(92);
        dotLabels[0] = dotImg;
        dotLabels[1] = GameUtil.concat(dotImg, ".");
        dotLabels[2] = GameUtil.concat(dotImg, "..");
        dotLabels[3] = GameUtil.concat(dotImg, "...");
    }
  // Draws one frame of the loading animation, at most every 200 ms.
  private static void drawLoadingFrame()
  {
    long now;
    if ((now = System.currentTimeMillis()) - lastFrameTime < 200L)
      return;
    lastFrameTime = now;
    graphics.setColor(9266272);
    fillRect(0, 0, 176, 204);
    // Each drawn frame adds 200, so the third draw reaches 600 and advances the dot frame, which
    // changes about every 600 ms.
    if ((animTimer += 200) >= 500)
    {
      // Post-increment: when animFrame was 3 it wraps to 0, so frames cycle 0 to 3 and dotLabels
      // needs four images.
      if (animFrame++ >= 3)
        animFrame = 0;
      animTimer = 0;
    }
    // 88,102 is the middle of the 176 by 204 area cleared above.
    GameUtil.drawText(88, 102, dotLabels[animFrame], 0, 17);
  }

  public static void processSound()
  {
    Sound.process();
  }

  private static void renderFrame()
  {
    drawLoadingFrame();
    instance.flushGraphics();
    clearInput();
  }

  // Packs map-relative coordinates into one node value: x in the high byte, y in the low byte.
  private static short packNode(int x, int y)
  {
    // Example: with origin (10,5), cell (13,7) packs to (3 << 8) | 2 = 770. The relative y must
    // stay within 0..255 or it spills into the x byte.
    return (short) ((x - layerOriginX << 8) | (y - layerOriginY));
  }

  // A* search over the tile grid. The path is written to pathBuffer as x/y byte pairs;
  // returns its length in bytes, or -1 when no path is found.
  public static int findPath(int startX, int startY, int goalX, int goalY, byte dir, boolean first)
  {
    // A blocked goal, or one outside the map (tileAt gives 3), fails at once without searching.
    if (tileAt(goalX, goalY) == 3)
      return -1;

    openCount = 0;
    nodeSlotCount = 0;

    // Every cell starts unslotted, so slots from an earlier search are not reused.
    int cell = nodeIndex.length;
    while (--cell >= 0)
      nodeIndex[cell] = -1;

    startNode = packNode(startX, startY);
    goalNode = packNode(goalX, goalY);
    // The goal is kept in map-relative form because heuristic compares it with packed nodes.
    goalDx = goalX - layerOriginX;
    goalDy = goalY - layerOriginY;

    pushOpen(startNode);
    setGCost(startNode, (short) 0);
    setFCost(startNode, heuristic(startNode));
    // The start's parent is this marker value; path rebuilding stops when it reaches it.
    setParent(startNode, (short) 30920);

    // goalDir is the offset added to the direction index on every expansion after the first.
    byte goalDir = directionOf(startX, startY, goalX, goalY);

    while (openCount > 0)
    {
      // pick the open node with the lowest f cost
      short bestF = 32767;
      // Linear scan for the lowest f; on ties the earliest open entry wins.
      int bestIndex = -1;
      int i;
      for (i = 0; i < openCount; i++)
      {
        int idx = nodeSlot(openList[i]);
        short f;
        if ((f = fCost[idx]) < bestF)
        {
          bestF = f;
          bestIndex = i;
        }
      }

      short current;
      if ((current = openList[bestIndex]) == goalNode)
      {
        // walk back from the goal, then reverse the pairs into start-to-goal order
        byte[] out = pathBuffer;
        short node = goalNode;
        short len = 0;
        // The start node is written too, since its parent is the marker. len counts bytes, two per
        // node.
        while (node != 30920)
        {
          out[len] = (byte) (node >> 8);
          out[len + 1] = (byte) node;
          int idx = nodeSlot(node);
          node = cameFrom[idx];
          len += 2;
        }

        // Swaps whole pairs from both ends. With 4 nodes (len 8), pairs at 0 and 6 swap, then 2
        // and 4; with 3 nodes (len 6) the middle pair at 2 swaps with itself.
        int half = len >> 1;
        for (short j = 0; j < half; j += 2)
        {
          byte t1 = out[j];
          byte t2 = out[j + 1];
          out[j] = out[len - 2 - j];
          out[j + 1] = out[len - 1 - j];
          out[len - 2 - j] = t1;
          out[len - 1 - j] = t2;
        }
        // Returns a byte count; each pair in pathBuffer is map-relative x then y, and pathBuffer
        // must hold len bytes.
        return len;
      }

      int k;
      // Removes the chosen node by shifting later entries down, keeping the open list in insertion
      // order.
      for (k = 0; k < openCount; k++)
      {
        if (openList[k] != current)
          continue;

        for (int m = k; m < openCount - 1; m++)
          openList[m] = openList[m + 1];
        openCount--;
        break;
      }

      // Makes sure the expanded node owns a slot.
      int idx = (current >> 8) + indexStride * (current & 0xFF);
      if (nodeIndex[idx] == -1)
      {
        nodeIndex[idx] = nodeSlotCount;
        nodeSlotCount++;
      }

      int curX = current >> 8;
      int curY = current & 0xFF;
      for (int dir2 = 0; dir2 < 4; dir2++)
      {
        int dirIdx;
        // On the first expansion the offset is dir and dir2 0 and 3 are skipped, so only dir+1 and
        // dir+2 are tried. With dir 0 that means +y and -x only.
        if (!first)
          dirIdx = dir2 + goalDir;
        else
        {
          dirIdx = dir2 + dir;
          if (dir2 == 0 || dir2 == 3)
            continue;
        }
        if (dirIdx >= 4)
          dirIdx -= 4;

        int nx = curX + dirX[dirIdx];
        int ny = curY + dirY[dirIdx];
        byte tile;
        // Bounds are checked in map-relative units. Blocked tiles are skipped, and the tile type
        // is kept to price the step.
        if (!(nx >= 0 && ny >= 0 && nx < layerCols && ny < layerRows) || (tile = layerTypes[layerCols * ny + nx]) == 3)
          continue;
        // The search gives up once 230 slots are used. Each new slot is checked here first, so
        // slot numbers stay within 0..229.
        if (nodeSlotCount >= 230)
          return -1;
        short neighbor = (short) (nx << 8 | ny);

        int nbIdx = (neighbor >> 8) + indexStride * (neighbor & 0xFF);
        // A slot is assigned the first time any cost or parent is written, so only cells never
        // reached before are expanded here.
        if (nodeIndex[nbIdx] == -1)
        {
          boolean found = false;
          for (int k2 = 0; k2 < openCount; k2++)
            if (openList[k2] == neighbor)
            {
              found = true;
              break;
            }

          if (found)
          {
            int newG = getGCost(current) + moveCost(tile);
            if (newG > getGCost(neighbor))
            {
              setParent(neighbor, current);
              setGCost(neighbor, (short) newG);
              setFCost(neighbor, (short) (newG + heuristic(neighbor)));
            }
          }
          else
          {
            setParent(neighbor, current);
            // Example: entering a type-1 tile from a node with g 20 gives g 28; with the goal 2
            // steps away, f is 28 + 30 = 58.
            short g = (short) (getGCost(current) + moveCost(tile));
            short h = heuristic(neighbor);
            setGCost(neighbor, g);
            setFCost(neighbor, (short) (g + h));
            pushOpen(neighbor);
          }
        }
      }

      // Later expansions try all four directions, rotated by tmp.
      first = false;
    }
    // The open list ran empty without reaching the goal.
    return -1;
  }

  private static boolean isWalkable(int x, int y)
  {
    // Takes absolute coordinates; cells outside the map count as blocked through tileAt.
    if (tileAt(x, y) != 3)
      return true;

    return false;
  }

  // Returns the compact slot of a node, assigning the next free one on first use.
  private static int nodeSlot(short node)
  {
    // Calling this assigns a slot as a side effect, so reads and writes both mark the node as
    // reached.
    int idx = (node >> 8) + indexStride * (node & 0xff);
    short id;
    if ((id = nodeIndex[idx]) == -1)
    {
      id = nodeSlotCount;
      nodeIndex[idx] = id;
      nodeSlotCount++;
    }
    return id;
  }

  // Tile type at a map position; anything outside the map counts as blocked (3).
  private static int tileAt(int x, int y)
  {
    // Converts absolute coordinates to map-relative ones before the bounds check.
    x -= layerOriginX;
    y -= layerOriginY;
    if (x >= 0 && y >= 0 && x < layerCols && y < layerRows)
      return layerTypes[layerCols * y + x];
    return 3;
  }

  private static void pushOpen(short node)
  {
    // No capacity check here. Every push follows the assignment of a fresh slot, so findPath's
    // 230-slot cap also limits the open list.
    openList[openCount] = node;
    openCount++;
  }

  private static short moveCost(int tileType)
  {
    // Receives a tile type, not a direction: type 0 costs 10, type 1 costs 8, anything else 12.
    if (tileType == 0)
      return 10;
    if (tileType == 1)
      return 8;
    return 12;
  }

  // Manhattan distance to the goal, scaled by 15.
  private static short heuristic(short node)
  {
    // Manhattan distance times 15. Example: 3 columns and 2 rows from the goal gives (3 + 2) * 15
    // = 75.
    int dx = goalDx - (node >> 8);
    int dy = goalDy - (node & 0xff);
    if (dx < 0)
      dx = -dx;
    if (dy < 0)
      dy = -dy;
    return (short)((dx + dy) * 15);
  }

  private static void setParent(short node, short parent)
  {
    int idx = nodeSlot(node);
    cameFrom[idx] = parent;
  }

  private static void setFCost(short node, short value)
  {
    int idx = nodeSlot(node);
    fCost[idx] = value;
  }

  private static void setGCost(short node, short value)
  {
    int idx = nodeSlot(node);
    gCost[idx] = value;
  }

  private static short getGCost(short node)
  {
    int idx = nodeSlot(node);
    return gCost[idx];
  }

  // Marks a tile as blocked, remembering its old type so restoreTiles can undo it.
  public static void recordTile(int x, int y)
  {
    // Takes absolute coordinates and appends one undo entry at the end of the log before blocking
    // the cell.
    x -= layerOriginX;
    y -= layerOriginY;
    int logPos = tileUndoCount << 1;
    int cell = layerCols * y + x;
    short oldType = layerTypes[cell];
    tileUndoLog[logPos] = (short) cell;
    tileUndoLog[logPos + 1] = oldType;
    layerTypes[cell] = 3;
    tileUndoCount++;
  }

  public static void saveHorizontalRun(int x1, int x2, int y, int skip1, int skip2)
  {
    short[] undoLog = tileUndoLog;
    byte[] typeMap = layerTypes;
    x1 -= layerOriginX;
    x2 -= layerOriginX;
    y -= layerOriginY;
    skip1 -= layerOriginX;
    skip2 -= layerOriginX;
    // Ends are swapped so a run can be given in either direction. For example, x1 7 and x2 4
    // covers columns 4 to 7, four cells.
    if (x1 > x2)
    {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }
    int logPos = tileUndoCount << 1;
    int runStart = layerCols * y + x1;
    int count = x2 - x1 + 1;
    for (int offset = 0; offset < count; offset++)
    {
      // A cell is left alone when its offset in the run, counted from the lower end, equals skip1
      // or skip2 after they are shifted by the origin.
      if (offset == skip1 || offset == skip2)
        continue;
      int cell = runStart + offset;
      undoLog[logPos] = (short) cell;
      undoLog[logPos + 1] = typeMap[cell];
      typeMap[cell] = 3;
      tileUndoCount++;
      logPos += 2;
    }
  }

  public static void saveVerticalRun(int y1, int y2, int x, int skip1, int skip2)
  {
    short[] undoLog = tileUndoLog;
    byte[] typeMap = layerTypes;
    x -= layerOriginX;
    y1 -= layerOriginY;
    y2 -= layerOriginY;
    skip1 -= layerOriginY;
    skip2 -= layerOriginY;
    if (y1 > y2)
    {
      int tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    int logPos = tileUndoCount << 1;
    int cell = layerCols * y1 + x;
    int count = y2 - y1 + 1;
    for (int i = 0; i < count; i++)
    {
      // Skipped cells still move the cell index down one row, because here cell is advanced step by
      // step rather than computed from the loop offset.
      if (i == skip1 || i == skip2)
      {
        cell += layerCols;
        continue;
      }
      undoLog[logPos] = (short) cell;
      undoLog[logPos + 1] = typeMap[cell];
      typeMap[cell] = 3;
      tileUndoCount++;
      logPos += 2;
      cell += layerCols;
    }
  }

  public static void saveRect(int x1, int y1, int x2, int y2)
  {
    short[] undoLog = tileUndoLog;
    byte[] typeMap = layerTypes;
    x1 -= layerOriginX;
    x2 -= layerOriginX;
    y1 -= layerOriginY;
    y2 -= layerOriginY;
    if (x1 > x2)
    {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }
    if (y1 > y2)
    {
      int tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    int logPos = tileUndoCount << 1;
    int rowStart = layerCols * y1 + x1;
    int rows = y2 - y1 + 1;
    int cols = x2 - x1 + 1;
    // Logs and blocks every cell of the inclusive rectangle, one entry per cell. A 2 by 3
    // rectangle adds 6 entries.
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        int cell = rowStart + col;
        undoLog[logPos] = (short) cell;
        undoLog[logPos + 1] = typeMap[cell];
        typeMap[cell] = 3;
        tileUndoCount++;
        logPos += 2;
      }
      rowStart += layerCols;
    }
  }

  // Puts back every tile type saved by the record/save methods, newest first.
  public static void restoreTiles()
  {
    // An empty log leaves the map untouched.
    if (tileUndoCount == 0)
      return;
    short[] undoLog = tileUndoLog;
    byte[] typeMap = layerTypes;
    // Newest entries are undone first, so a cell logged twice ends with its earliest saved type.
    // For example, recordTile then an overlapping saveRect logs the original type and then 3;
    // restoring writes 3, then the original.
    for (int entry = tileUndoCount - 1; entry >= 0; entry--)
    {
      int pos = entry << 1;
      typeMap[undoLog[pos]] = (byte) undoLog[pos + 1];
    }
    // Clearing the count empties the log for the next round of blocking.
    tileUndoCount = 0;
  }

  private static void loadQuestData()
  {
    stopBuffers();

    // Flattens the 2 by 11 relationships into the 22 entries of savedRelations.
    int p = 0;
    for (int i2 = 0; i2 < 2; i2++)
      for (int i3 = 0; i3 < 11; i3++)
        savedRelations[p++] = relationships[i2][i3];

    for (int i2 = 0; i2 < 3; i2++)
      savedPlayerStats[i2] = simNeeds[0][i2];

    p = 0;
    // Sums the row lengths of chosenLinks. After initQuestTables these are the questStepCounts values,
    // so the total is their sum.
    for (int i2 = 0; i2 < 10; i2++)
    {
      int length = chosenLinks[i2].length;
      for (int b = 0; b < length; b++)
        p++;
    }
    savedChosenLinks = new byte[p];
    fillBytes(savedChosenLinks, -1);

    // Copies the choice rows one after another into savedChosenLinks, map 0 first.
    p = 0;
    for (int i2 = 0; i2 < 10; i2++)
    {
      for (int j = 0; j < chosenLinks[i2].length; j++)
        savedChosenLinks[p++] = chosenLinks[i2][j];
    }

    // The enabled flags of the active slot are copied only when both activeGroup and activeStep
    // are set.
    if (activeGroup != -1 && activeStep != -1)
    {
      int length = slotEnabled[activeGroup][activeStep].length;

      savedSlotEnabled = new boolean[length];
      for (int i2 = 0; i2 < length; i2++)
        savedSlotEnabled[i2] = slotEnabled[activeGroup][activeStep][i2];
    }

    saveState();

    // savedPalettes, savedSimInfo, savedNames and slotUsed each hold exactly one block of 10, 6,
    // 8 and 1 entries, so currentSaveSlot must be 0.
    slotUsed[currentSaveSlot] = true;

    for (int slot = currentSaveSlot * 10, i3 = 0; slot < currentSaveSlot * 10 + 10; i3++)
    {
      savedPalettes[slot] = playerPalette[i3];
      slot++;
    }

    for (int slot = currentSaveSlot * 6, i2 = 0; slot < currentSaveSlot * 6 + 6; i2++)
    {
      savedSimInfo[slot] = playerLook[i2];
      slot++;
    }

    // Unused name entries stay -1. playerName.size() must not exceed 8, or the fill loop runs
    // past the block.
    for (int slot = currentSaveSlot << 3; slot < (currentSaveSlot << 3) + 8; slot++)
      savedNames[slot] = -1;
    for (int slot = currentSaveSlot << 3, i2 = 0; slot < (currentSaveSlot << 3) + playerName.size(); i2++)
    {
      savedNames[slot] = GameUtil.getCharAt(playerName, i2);
      slot++;
    }

    saveState();
  }

  private static void initQuestTables()
  {
    // Resets unlockedItems and availableLevelMask, then rebuilds every quest table for 10 maps from the
    // file.
    unlockedItems = 4194304;
    availableLevelMask = 34;

    initGameTime();
    clearEffects();

    log(0, "Quest_init() < start >");

    questGivers = new short[10];
    questStartActions = new short[10];
    questStepCounts = new byte[10];
    questLabels = new short[10];
    questNames = new short[10];
    questIntros = new short[10][];
    questNeedsA = new int[10];
    questNeedsB = new int[10];
    stepTitles = new short[10][][];
    slotCounts = new byte[10][];
    linkCounts = new byte[10][];
    slotEnabled = new boolean[10][][];
    slotType = new byte[10][][];
    slotParams = new short[10][][][];
    slotHandlers = new short[10][][];
    linkActions = new short[10][][];
    linkDone = new boolean[10][][];
    linkPages = new short[10][][][];
    stepSpawns = new byte[10][][];

    collectGarbage();
    collectGarbage();

    // every value in the quest table is stored as a big-endian 16-bit word
    int i;
    int pos = 0, idCount;
    byte entryCount = 0;
    short choiceCount = 0;

    // Per map the file holds: type, target, entry count, param, id count n, item id, n+1 quest
    // ids, two 32-bit flag words, then one record per entry.
    byte[] raw = loadFileBytes((short) 27405);
    for (i = 0; i < 10; i++)
    {
      // Example: bytes 0x01 0x2C make (1 << 8) | 44 = 300.
      questGivers[i] = (short)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      questStartActions[i] = (short)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      // The entry count is kept as a byte; it sizes every per-entry array below and chosenLinks
      // later.
      entryCount = questStepCounts[i] = (byte)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      questLabels[i] = (short)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      idCount = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      questNames[i] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      // Counted lists hold one more value than their count: a count of 2 reads three ids, six
      // bytes.
      questIntros[i] = new short[idCount + 1];
      for (int q = 0; q < idCount + 1; q++)
      {
        questIntros[i][q] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;
      }

      // Four bytes, high first. For example, 00 00 01 00 gives 256.
      questNeedsA[i] = (raw[pos] << 24 & ~0xFFFFFF) | (raw[pos + 1] << 16 & 0xFF0000) | (raw[pos + 2] << 8 & 0xFF00) | (raw[pos + 3] & 0xFF);
      pos += 4;

      questNeedsB[i] = (raw[pos] << 24 & ~0xFFFFFF) | (raw[pos + 1] << 16 & 0xFF0000) | (raw[pos + 2] << 8 & 0xFF00) | (raw[pos + 3] & 0xFF);
      pos += 4;

      stepTitles[i] = new short[entryCount][];
      slotCounts[i] = new byte[entryCount];
      linkCounts[i] = new byte[entryCount];
      slotEnabled[i] = new boolean[entryCount][];
      slotType[i] = new byte[entryCount][];
      slotParams[i] = new short[entryCount][][];
      slotHandlers[i] = new short[entryCount][];
      linkActions[i] = new short[entryCount][];
      linkDone[i] = new boolean[entryCount][];
      linkPages[i] = new short[entryCount][][];
      stepSpawns[i] = new byte[entryCount][];

      for (int j = 0; j < entryCount; j++)
      {
        short branchCount = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;

        stepTitles[i][j] = new short[branchCount + 1];
        for (int q = 0; q < branchCount + 1; q++)
        {
          stepTitles[i][j][q] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;
        }

        // Each entry record: a branch count n and n+1 branch words, then a slot count and that
        // many slot records.
        byte slotCount = slotCounts[i][j] = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;

        slotEnabled[i][j] = new boolean[slotCount];
        slotType[i][j] = new byte[slotCount];
        slotParams[i][j] = new short[slotCount][];
        slotHandlers[i][j] = new short[slotCount];

        for (int sIdx = 0; sIdx < slotCount; sIdx++)
        {
          // The flag word is enabled when positive: 1 gives true, 0 gives false.
          int flag = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          slotEnabled[i][j][sIdx] = flag > 0;
          pos += 2;

          byte type = slotType[i][j][sIdx] = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;

          // Type 0 slots carry four params and types 1 and 2 carry three. Other types get no param
          // array, and their slotParams entry stays null.
          switch (type)
          {
          case 0:
            slotParams[i][j][sIdx] = new short[4];
            for (int p2 = 0; p2 < 4; p2++)
            {
              slotParams[i][j][sIdx][p2] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
              pos += 2;
            }
            break;
          case 1:
            slotParams[i][j][sIdx] = new short[3];
            for (int p2 = 0; p2 < 3; p2++)
            {
              slotParams[i][j][sIdx][p2] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
              pos += 2;
            }
            break;
          case 2:
            slotParams[i][j][sIdx] = new short[3];
            for (int p2 = 0; p2 < 3; p2++)
            {
              slotParams[i][j][sIdx][p2] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
              pos += 2;
            }
            break;
          default:
            break;
          }

          slotHandlers[i][j][sIdx] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;
        }

        // Only the second byte of this word is used as the link count, though both bytes are
        // skipped.
        byte linkCount = linkCounts[i][j] = raw[pos+1];

        pos += 2;

        linkActions[i][j] = new short[linkCount];
        linkDone[i][j] = new boolean[linkCount];
        linkPages[i][j] = new short[linkCount][];

        for (int link = 0; link < linkCount; link++)
        {
          linkActions[i][j][link] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;

          short flag = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          // A link counts as done only when its word is exactly 1.
          linkDone[i][j][link] = flag == 1;
          pos += 2;

          choiceCount = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;

          linkPages[i][j][link] = new short[choiceCount + 1];
          for (int idx = 0; idx < choiceCount + 1; idx++)
          {
            linkPages[i][j][link][idx] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
            pos += 2;
          }
        }

        byte linkByteCount = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;

        // Entries with a zero or negative link-byte count get null instead of an empty array.
        if (linkByteCount > 0)
        {
          stepSpawns[i][j] = new byte[linkByteCount];
          for (int link = 0; link < linkByteCount; link++)
          {
            stepSpawns[i][j][link] = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
            pos += 2;
          }
        }
        else
        {
          stepSpawns[i][j] = null;
        }
      }
    }

    // Both timer appearances are created and their images loaded during init.
    leftTimer = Appearance.create((short) -24285);
    leftTimer.loadImages();
    rightTimer = Appearance.create((short) 14277);
    rightTimer.loadImages();

    // No quest group, quest or slot is active after init, which keeps loadQuestData from copying
    // door states until one is chosen.
    activeGroup = -1;
    lastCompletedQuest = -1;
    activeStep = -1;
    completedMask = 0;

    // The 15-entry list is allocated only once and reset to -1 on every init.
    if (offeredQuests == null)
      offeredQuests = new byte[15];
    fillBytes(offeredQuests, -1);

    // One choice byte per entry of each map, all starting at -1; loadQuestData flattens these rows
    // into savedChosenLinks.
    chosenLinks = new byte[10][];
    for (i = 0; i < chosenLinks.length; i++)
    {
      chosenLinks[i] = new byte[questStepCounts[i]];
      for (int j = 0; j < chosenLinks[i].length; j++)
        chosenLinks[i][j] = -1;
    }

    log(0, "Quest_init() < end >, time = {0}", 0);

    resetUi();
    initHud();

    collectGarbage();
    collectGarbage();
  }

	/**
	 * saveState runs last, so the stored state reflects the freshly reset quest tables and flags.
	 */
	private static void resetState() {
		freeWill = true;
		askToSave = true;
		languageIndex = -1;
		initQuestTables();
		for (int i = 0; i <= 0; i++) {
			slotUsed[i] = false;
		}
		saveState();
	}

	private static boolean isFlagSet(int index) {
		return slotUsed[index];
	}

	private static boolean allFlagsClear() {
		for (int i = 0; i <= 0; i++) {
			if (slotUsed[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * dirtyFlag is cleared only when the mode really changes; setting the same mode again leaves
	 * it alone.
	 */
	private static void setMenuMode(int mode) {
		if (mode != currentLevel) {
			dirtyFlag = false;
		}
		currentLevel = (byte) mode;
	}

	/**
	 * For example, the initial mask 34 has bits 1 and 5 set, so only isButtonDown(1) and
	 * isButtonDown(5) return true.
	 */
	public static final boolean isButtonDown(int bit) {
		if ((availableLevelMask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Idempotent: once the item's bit is set, later calls return before enqueueing the event
	 * again.
	 */
	public static void unlockItem(int itemIndex, int extra, int level) {
		if ((unlockedItems & 1 << itemIndex) != 0) {
			return;
		}
		queueMessage(0, unlockTitleIds[itemIndex], unlockTextIds[itemIndex], level);
		unlockedItems |= 1 << itemIndex;
		// Unlocking item 0 or 1 sets both bits 0 and 1, so a later unlock of the other one
		// enqueues nothing.
		if (itemIndex == 0 || itemIndex == 1) {
			unlockedItems = (unlockedItems |= 1) | 2;
		}
	}

	public static boolean isItemUnlocked(int itemIndex) {
		if ((unlockedItems & 1 << itemIndex) != 0) {
			return true;
		}
		return false;
	}

	private static void clearUnlock(int index) {
		unlockedItems &= ~(1 << index);
	}

	/**
	 * 34 is the initial mask and 123 is ruleLevelMasks[0]; every other mask, including 127, maps to 2.
	 */
	private static int currentScreenType() {
		switch (availableLevelMask) {
		case 34:
			return 0;
		case 123:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * Does nothing without an active group or when arg2 is 12. Every enabled entry of the current
	 * step whose type equals eventType is tested. Type 0 matches on arg1 and arg2. Type 1 matches
	 * on arg2 and arg3, and kinds 1 and 4 also check arg4, where a stored 0 accepts any value.
	 * Type 2 fires once arg2 reaches the stored threshold. Several entries can fire for one event.
	 */
	public static void notifyEvent(int eventType, int arg1, int arg2, int arg3, int arg4) {
		if (activeGroup != -1 && arg2 != 12) {
			int count = slotEnabled[activeGroup][activeStep].length;
			for (int index = 0; index < count; index++) {
				if (slotEnabled[activeGroup][activeStep][index]
						&& slotType[activeGroup][activeStep][index] == eventType) {
					short[] params = slotParams[activeGroup][activeStep][index];
					short handler = slotHandlers[activeGroup][activeStep][index];
					boolean matched = false;
					switch (eventType) {
					case 0:
						matched = params[1] == arg1 && params[0] == arg2;
						break;
					case 1:
						if (params[0] == 4 || params[0] == 1) {
							matched = params[0] == arg2 && params[1] == arg3
									&& (params[2] == arg4 || params[2] == 0);
						} else {
							matched = params[0] == arg2 && params[1] == arg3;
						}
						break;
					case 2:
						matched = params[1] == arg1 && params[2] <= arg2;
						break;
					}
					if (handler != -1 && matched) {
						defaultUnit.tryStartAction(handler);
					}
				}
			}
		}
	}

	/**
	 * Only groups already offered in offeredQuests can start, and the scan stops at the first -1.
	 */
	public static boolean triggerSequence(int sequenceId) {
		startVibration(4);
		boolean result = false;
		for (int i = 0; i < offeredQuests.length; i++) {
			if (offeredQuests[i] == -1) {
				return result;
			}
			if (questGivers[offeredQuests[i]] == sequenceId) {
				// A group always starts at step 0, and its step entries are marked through
				// fireSlotEvents before its start action runs.
				activeGroup = offeredQuests[i];
				activeStep = 0;
				fireSlotEvents();
				if (defaultUnit.tryStartAction(questStartActions[activeGroup])) {
					result = true;
				}
				changeState(4, -1);
				// With a group now active, refreshOptions fills offeredQuests with -1 and returns early,
				// so the scan meets -1 next and no second group starts.
				refreshOptions();
			}
		}
		return result;
	}

	/**
	 * With no active group, returns {12, questLabels[id], 0} for the first listed group of the given
	 * type, or null. Otherwise returns triples (id, param 2, param 3) for type-0 entries whose id
	 * passes hasBitMask, and puts the other matching entries into pendingPairs as key/value pairs.
	 */
	private static int[] buildChoiceList(int typeId) {
		pendingPairs = null;
		if (activeGroup == -1) {
			int count = 0;
			for (int idx = 0; idx < offeredQuests.length && offeredQuests[idx] != -1; idx++) {
				if (offeredQuests[idx] == -1) {
					continue;
				}
				byte listId = offeredQuests[idx];
				if (questGivers[listId] == typeId) {
					return new int[] { 12, questLabels[listId], 0 };
				}
			}
			return null;
		}
		int length;
		int[] choices;
		// Three ints per entry and two per pair, pre-filled with -1, so unused tails read as -1.
		fillInts(choices = new int[(length = slotType[activeGroup][activeStep].length) * 3], -1);
		fillInts(pendingPairs = new int[length << 1], -1);
		int choiceIdx = 0;
		int pairIdx = 0;
		for (int slot = 0; slot < length; slot++) {
			if (slotEnabled[activeGroup][activeStep][slot]) {
				short[] params = slotParams[activeGroup][activeStep][slot];
				if (slotType[activeGroup][activeStep][slot] == 0) {
					short slotValue;
					if ((slotValue = params[1]) != typeId) {
						// a zero value matches any type below 11
						if (typeId >= 11 || slotValue != 0) {
							continue;
						}
					}
					if (hasBitMask(params[0], 1)) {
						choices[choiceIdx] = params[0];
						choices[choiceIdx + 1] = params[2];
						choices[choiceIdx + 2] = params[3];
						choiceIdx += 3;
					} else {
						pendingPairs[pairIdx] = params[0];
						pendingPairs[pairIdx + 1] = params[3];
						pairIdx += 2;
					}
				} else if (slotType[activeGroup][activeStep][slot] == 1) {
					short kind = params[0];
					short param = params[2];
					boolean ok = true;
					switch (kind) {
					case 0:
						pendingPairs[pairIdx] = 25;
						break;
					case 1:
						if (param == typeId || param == 0) {
							pendingPairs[pairIdx] = 31;
						} else {
							ok = false;
						}
						break;
					case 2:
						pendingPairs[pairIdx] = 32;
						break;
					case 3:
						pendingPairs[pairIdx] = 26;
						break;
					case 4:
						if (param == typeId || param == 0) {
							pendingPairs[pairIdx] = 35;
						} else {
							ok = false;
						}
						break;
					}
					if (ok) {
						pendingPairs[pairIdx + 1] = 0;
						pairIdx += 2;
					}
				}
			}
		}
		return choices;
	}

	/**
	 * Returns the value of the first pair whose key matches, cut to a byte, or -1 when there is no
	 * such pair or no pair list.
	 */
	private static byte findPairValue(int key) {
		if (pendingPairs != null) {
			for (int i = 0; i < pendingPairs.length; i += 2) {
				if (pendingPairs[i] == key) {
					return (byte) pendingPairs[i + 1];
				}
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the list of groups that can be started. It stays empty while a group is active, and
	 * groups already done are never offered.
	 */
	private static void refreshOptions() {
		for (int i = 0; i < offeredQuests.length; i++) {
			offeredQuests[i] = -1;
		}
		removeEffect(-1000, 3);
		if (activeGroup != -1) {
			return;
		}
		int listCount = 0;
		for (int groupIdx = 0; groupIdx < 10; groupIdx++) {
			boolean match = false;
			boolean allowed = true;
			if (!isQuestDone(groupIdx)) {
				for (int maskIdx = 0; maskIdx < gateProfessions.length; maskIdx++) {
					// For example, a group with bit 1073741824 set in questNeedsB is offered only
					// when getLookField(0, 4) returns gateProfessions[0], which is 0.
					if ((questNeedsB[groupIdx] & gateFlags[maskIdx]) <= 0) {
						continue;
					}
					allowed = false;
					if (getLookField(0, 4) == gateProfessions[maskIdx]) {
						match = true;
						break;
					}
				}
				// This gate applies only while no gateFlags bit has already decided the group.
				if (allowed && (questNeedsB[groupIdx] & 0x1000000) > 0) {
					for (int k = 0; k < gateProfessions.length; k++) {
						allowed = false;
						if (getLookField(0, 4) == gateProfessions[k] && isQuestDone(gateQuests[k])) {
							match = true;
							break;
						}
					}
				}
				// Each set bit k of questNeedsA, for k below 10, names a quest that must already be
				// done.
				if (allowed) {
					match = true;
					for (int k = 0; k < 10; k++) {
						if (k < 32) {
							if ((questNeedsA[groupIdx] & 1 << k) > 0 && !isQuestDone(k)) {
								match = false;
								break;
							}
						} else {
							k -= 32;
							if ((questNeedsB[groupIdx] & 1 << k) > 0 && !isQuestDone(k)) {
								match = false;
								break;
							}
						}
					}
				}
				// These two bits override every earlier result: 0x4000000 needs energyLevels[0]
				// above energyLevels[1], and 0x2000000 needs it at or below.
				if ((questNeedsB[groupIdx] & 0x4000000) != 0 && energyLevels[0] <= energyLevels[1]) {
					match = false;
				}
				if ((questNeedsB[groupIdx] & 0x2000000) != 0 && energyLevels[0] > energyLevels[1]) {
					match = false;
				}
				if (match) {
					offeredQuests[listCount] = (byte) groupIdx;
					listCount++;
					addEffect(questGivers[groupIdx], 3, -1);
					// Filling offeredQuests ends the scan, so groups with higher indexes are not offered
					// that time.
					if (listCount >= offeredQuests.length) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Bit questIndex of completedMask; indexes must stay below 32.
	 */
	private static boolean isQuestDone(int questIndex) {
		if ((completedMask & 1 << questIndex) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the previous marks with removeEffect(-1000, 2) and then calls addEffect for the target of each
	 * enabled entry: params[1] for type 0, params[1] for type 2 when params[0] is 0, and params[2]
	 * for type-1 entries of kind 4.
	 */
	private static void fireSlotEvents() {
		if (activeGroup == -1 || activeStep == -1) {
			return;
		}
		removeEffect(-1000, 2);
		boolean[] enabledFlags = slotEnabled[activeGroup][activeStep];
		short[][] params = slotParams[activeGroup][activeStep];
		for (int slotIdx = 0; slotIdx < enabledFlags.length; slotIdx++) {
			if (enabledFlags[slotIdx]) {
				byte type;
				if ((type = slotType[activeGroup][activeStep][slotIdx]) == 0) {
					addEffect(params[slotIdx][1], 2, -1);
				} else if (type == 2) {
					short first = params[slotIdx][0];
					short second = params[slotIdx][1];
					if (first == 0) {
						addEffect(second, 2, -1);
					}
				} else if (type == 1 && params[slotIdx][0] == 4) {
					addEffect(params[slotIdx][2], 2, -1);
				}
			}
		}
	}

	/**
	 * Needs an active group and a valid entry index. The step advances before the target action
	 * starts. The group completes when the chosen entry was marked done or when the new step
	 * reaches questStepCounts.
	 */
	public static boolean selectChoice(int choice) {
		startVibration(4);
		boolean result = false;
		boolean wasDone = linkDone[activeGroup][activeStep][choice];
		chosenLinks[activeGroup][activeStep] = (byte) choice;
		short target = linkActions[activeGroup][activeStep][choice];
		activeStep++;
		if (defaultUnit.tryStartAction(target)) {
			result = true;
		}
		if (wasDone) {
			chosenLinks[activeGroup][activeStep] = -2;
		}
		if (activeStep < questStepCounts[activeGroup] && !wasDone) {
			fireSlotEvents();
			changeState(4, -1);
		} else {
			removeEffect(-1000, 2);
			startVibration(6);
			// The bit is set before refreshOptions and applyUnitRules run, so both already see
			// this group as done.
			completedMask |= 1 << activeGroup;
			lastCompletedQuest = activeGroup;
			activeGroup = -1;
			activeStep = -1;
			showCompletedQuest = true;
			refreshOptions();
			applyUnitRules(true);
			changeState(4, -1);
		}
		return result;
	}

	/**
	 * A rule fires when its menu flag is not set and every quest in its group list is done. For
	 * example, once quest 5 is done, rule 0 sets availableLevelMask to 123, which makes
	 * currentScreenType return 1, and calls setPending(1, 9, -1000, 0).
	 */
	private static void applyUnitRules(boolean fromQuest) {
		for (int idx = 0; idx < ruleTutorials.length; idx++) {
			if (!isTutorialSeen(ruleTutorials[idx])) {
				boolean ok = true;
				for (int j = 0; j < ruleQuests[idx].length; j++) {
					if (!isQuestDone(ruleQuests[idx][j])) {
						ok = false;
					}
				}
				if (ok) {
					availableLevelMask = ruleLevelMasks[idx];
					if (ruleLevels[idx] != -1) {
						setMenuMode(ruleLevels[idx]);
					}
					setTutorialPending(ruleTutorials[idx], ruleNextActions[idx], ruleNextArgs[idx], 0);
				}
			}
		}
		if (fromQuest && askToSave) {
			savePromptPending = true;
		}
	}

	/**
	 * Writes into the current step of the active group, so a group must be active.
	 */
	public static void setSlotEnabled(int slot, boolean enabled) {
		slotEnabled[activeGroup][activeStep][slot] = enabled;
		slotsChanged = true;
	}

	private static byte[] getSlotLinks() {
		if (activeGroup >= 0 && activeStep >= 0) {
			return stepSpawns[activeGroup][activeStep];
		}
		return null;
	}

	/**
	 * A single id returns its image directly; with more ids, the first is the head and the rest
	 * are the arguments passed to GameUtil.combine. The array must have at least one id.
	 */
	private static Text buildFunction(short[] ids) {
		int argCount;
		if ((argCount = ids.length - 1) > 0) {
			Text head = GameUtil.loadText(ids[0]);
			Text[] args = new Text[argCount];
			for (int j = 0; j < argCount; j++) {
				args[j] = GameUtil.loadText(ids[j + 1]);
			}
			Text result = GameUtil.combine(head, args);
			// Clears the local argument slots once combine has returned.
			for (int j = 0; j < argCount; j++) {
				args[j] = null;
			}
			return result;
		}
		return GameUtil.loadText(ids[0]);
	}

	/**
	 * lastTick is set 24 ms in the past, so the first updateTimer sees at least that much elapsed
	 * time.
	 */
	private static void initTimer() {
		frameDelay = 40;
		timeScale = fixedMul(frameDelay << 16, 65);
		lastTick = System.currentTimeMillis() - 24L;
	}

	/**
	 * The clamp keeps a stalled or very fast frame from giving a step below 12 or above 200 ms;
	 * for example, 300 ms elapsed is treated as 200.
	 */
	private static void updateTimer() {
		long now;
		int delta;
		if ((delta = (int) ((now = System.currentTimeMillis()) - lastTick)) < 12) {
			delta = 12;
		} else if (delta > 200) {
			delta = 200;
		}
		lastTick = now;
		frameDelay = delta;
		timeScale = fixedMul(frameDelay << 16, 65);
	}

	public static void releaseResources2() {
	}

	public static int getDirtyCount() {
		return 0;
	}

	/**
	 * Counts down from the last index, so an empty array is left unchanged.
	 */
	private static void fillInts(int[] values, int value) {
		int length = values.length;
		while (--length >= 0) {
			values[length] = -1;
		}
	}

	private static void fillBytes(byte[] values, int value) {
		int length = values.length;
		while (--length >= 0) {
			values[length] = (byte) value;
		}
	}

	/**
	 * Searches only the first count elements, from the end, so the last matching index among them
	 * is returned.
	 */
	private static int indexOfShort(int target, short[] values, int count) {
		int index = count;
		while (--index >= 0) {
			if (values[index] == target) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Does nothing when the buffers already exist. It allocates three 30-entry buffers, sizes the
	 * parts of frames 1742 to 1771 (via frameRecords) to the 45 x 41 map blocks, and then loads
	 * images 1742 to 1771, calling renderFrame between loads when renderWhileLoading is set.
	 */
	private static void startBuffers() {
		if (blockCacheStamp != null) {
			return;
		}
		collectGarbage();
		blockCacheStamp = new int[30];
		blockCacheX = new int[30];
		blockCacheY = new int[30];
		for (int i = 0; i < 30; i++) {
			short id = frameRecords[i + 1742];
			regionWidths[id] = 45;
			regionHeights[id] = 41;
		}
		for (int i = 0; i < 30; i++) {
			if (renderWhileLoading) {
				renderFrame();
			}
			loadImage(i + 1742);
			collectGarbage();
		}
		resetBuffers();
	}

	/**
	 * Every blockCacheY entry becomes -131072000, which is -2000 << 16, and every blockCacheStamp entry
	 * becomes 0.
	 */
	private static void resetBuffers() {
		blockCacheClock = 0;
		if (blockCacheStamp != null) {
			int[] bufB = blockCacheY;
			int[] bufC = blockCacheStamp;
			int length = blockCacheStamp.length;
			for (int i = 0; i < length; i++) {
				bufB[i] = -131072000;
				bufC[i] = 0;
			}
		}
	}

	/**
	 * Reverses startBuffers by releasing the same 30 images, then drops the buffers so that
	 * startBuffers can allocate them again.
	 */
	private static void stopBuffers() {
		if (blockCacheStamp == null) {
			return;
		}
		collectGarbage();
		for (int i = 0; i < 30; i++) {
			releaseImage(i + 1742);
			collectGarbage();
		}
		blockCacheStamp = null;
		blockCacheX = null;
		blockCacheY = null;
		collectGarbage();
	}

	// Projects map coordinates to isometric screen offsets relative to the camera.
	private static void projectToView(int mapX, int mapY) {
		// mapX - mapY gives the screen x and mapX + mapY gives the screen y. Shifting right by 16
		// turns the fixed-point result into whole units before the margins 4 and 2 are added.
		int isoX = fixedMul(fixedMul(mapX - mapY, 58617), 586171);
		int isoY = fixedMul(fixedMul(mapX + mapY, 29308), 586171);
		projectResultX = (short) (4 + (isoX - cameraX >> 16));
		projectResultY = (short) (2 + (isoY - cameraY >> 16));
	}

	/**
	 * Same projection as projectToView, but without subtracting the camera position.
	 */
	public static void projectToScreen(int mapX, int mapY) {
		int isoX = fixedMul(fixedMul(mapX - mapY, 58617), 586171);
		int isoY = fixedMul(fixedMul(mapX + mapY, 29308), 586171);
		projectResultX = (short) (4 + (isoX >> 16));
		projectResultY = (short) (2 + (isoY >> 16));
	}

	/**
	 * Releases every listed image in reverse order and then loads them in forward order, so each
	 * one is reloaded.
	 */
	private static void reloadImages(short[] ids) {
		int length = ids.length;
		while (--length >= 0) {
			releaseImage(ids[length]);
		}
		for (int i = 0; i < ids.length; i++) {
			loadImage(ids[i]);
		}
	}

	/**
	 * Step is clamped to the range 0 to total. For example, from 10 to 20 with step 3 of 4 gives
	 * 10 + 10 * 3 / 4 = 17, and the integer division truncates.
	 */
	private static int lerpInt(int from, int to, int step, int total) {
		if (step >= total) {
			return to;
		}
		if (step <= 0) {
			return from;
		}
		return from + (to - from) * step / total;
	}

	/**
	 * Values are 16.16 fixed-point. A gap smaller than one unit (65536) snaps to the target.
	 * Otherwise the step is delta * rate / 256, with a minimum of ±1 and never past the target.
	 * For example, 0 toward 655360 at rate 64 moves 163840.
	 */
	private static int approachInt(int current, int target, int rate, int extra) {
		if (current != target) {
			int delta;
			if (Math.abs(delta = target - current) < 65536) {
				return target;
			}
			int step;
			if ((step = delta * rate >> 8) == 0) {
				step = delta > 0 ? 1 : (delta < 0 ? -1 : 0);
			} else if (delta > 0 && current + step > target || delta < 0 && current + step < target) {
				step = delta;
			}
			current += step;
		}
		return current;
	}

	/**
	 * Draws a horizontal bar by default, and flag 0x20 swaps thickness and length to make it
	 * vertical. value is a 16.16 percentage of 100. Flag 0x10 fills from the right, and vertical
	 * bars fill from the bottom, or with 0x10 from the top. Flags 1, 2, 4 and 8 add black left,
	 * right, top and bottom edges, and the icon is drawn only on horizontal bars.
	 */
	private static void drawBar(int x, int y, int width, int sizeIndex, int value, int flags, int colorIndex,
			int textId) {
		int size = buttonSizes[sizeIndex];
		if ((flags & 0x20) > 0) {
			size = width;
			width = buttonSizes[sizeIndex];
		}
		int baseColor = colorTable[3];
		graphics.setColor(baseColor);
		fillRect(x, y, width, size);
		int fillColor = colorTable[colorIndex];
		graphics.setColor(fillColor);
		int ratio = fixedDiv(value, 100 << 16);
		if ((flags & 0x20) > 0) {
			int filled = fixedMul(size << 16, ratio) >> 16;
			if ((flags & 0x10) > 0) {
				fillRect(x, y, width, filled);
			} else {
				fillRect(x, y + size - filled, width, filled);
			}
		} else {
			int filled = fixedMul(width << 16, ratio) >> 16;
			if ((flags & 0x10) > 0) {
				fillRect(x + width - filled, y, filled, size);
			} else {
				fillRect(x, y, filled, size);
			}
		}
		graphics.setColor(0);
		if ((flags & 1) > 0) {
			drawSegment(x, y, x, y + size);
		}
		if ((flags & 2) > 0) {
			drawSegment(x + width, y, x + width, y + size);
		}
		if ((flags & 4) > 0) {
			drawSegment(x, y, x + width, y);
		}
		if ((flags & 8) > 0) {
			drawSegment(x, y + size, x + width + 1, y + size);
		}
		if (textId != -1 && (flags & 0x20) == 0) {
			drawSlidingLine(x + 3, y, width - 3, size, textId, 0);
		}
	}

	/**
	 * The previous color is restored afterwards, so the caller's drawing color is unchanged.
	 */
	private static void drawHighlightLine(int y) {
		int color = graphics.getColor();
		graphics.setColor(14269252);
		drawSegment(14, y, 163, y);
		graphics.setColor(color);
	}

	/**
	 * With useAlt, returns 1 for a positive alternate entry and 3 otherwise. Without it, returns 2
	 * for zero, 1 for positive and 0 for negative.
	 */
	private static int getSlotState(int index, boolean useAlt) {
		if (useAlt) {
			if (relationships[1][index] > 0) {
				return 1;
			}
		} else {
			if (relationships[0][index] == 0 || relationships[0][index] == 0) {
				return 2;
			}
			if (relationships[0][index] > 0) {
				return 1;
			}
			if (relationships[0][index] < 0) {
				return 0;
			}
		}
		return 3;
	}

	private static int clampInt(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Products are formed in long before the shift, so two 16.16 vectors give a 16.16 result
	 * without intermediate int overflow.
	 */
	private static int dotProduct(int[] first, int[] second) {
		return (int) ((long) first[0] * second[0] + (long) first[1] * second[1] >> 16);
	}

	/**
	 * Computes value * 100 / scale using fixedMul and fixedDiv.
	 */
	private static int scaleToPercent(int value, int scale) {
		return fixedDiv(fixedMul(value, 100 << 16), scale);
	}

	public static final int randomRange(int min, int max) {
		return nextRandomBits() % (max - min + 1) + min;
	}

	/**
	 * All four edges are inclusive.
	 */
	public static final boolean isInsideRect(int x, int y, int left, int top, int right, int bottom) {
		if (left <= x && x <= right && top <= y && y <= bottom) {
			return true;
		}
		return false;
	}

	/**
	 * 0 is +x, 1 is +y, 2 is -x and 3 is -y. The longer axis decides, and equal lengths go to the
	 * y axis. For example, (0,0) to (3,-5) gives 3, and identical points give 2.
	 */
	public static byte directionOf(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy;
		if ((dy = y2 - y1) == 0) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dx == 0) {
			if (dy > 0) {
				return 1;
			}
			return 3;
		}
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dy > 0) {
			return 1;
		}
		return 3;
	}

	/**
	 * Masking with 3 wraps around; for example, 3 + 2 = 5 and 5 & 3 = 1.
	 */
	public static final byte opposeDirection(int dir) {
		return (byte) (dir + 2 & 3);
	}

	/**
	 * Wraps modulo 4, so negative deltas also work; for example, 0 + -1 becomes 3.
	 */
	public static final byte addDirection(int dir, int delta) {
		return (byte) (dir + delta & 3);
	}
    /**
     * Paints everything outside the rectangle in one color, then draws three outlines stepping 1
     * pixel outward each to give a 3 pixel border.
     */
    private static void drawSurround(int x,int y, int width, int height) {
        graphics.setColor(10255960);
        if (y >= 0) {
            fillRect(0, 0, 176, y);
        }
        if (y + height < 204) {
            // The height of 204 overshoots the bottom, which the clip trims.
            fillRect(0, y + height, 176, 204);
        }
        if (x >= 0) {
            fillRect(0, y, x, height);
        }
        if (x + width < 176) {
            fillRect(x + width, y, 176, height);
        }
        graphics.setColor(5121304);
        for (int i = 0; i < 3; i++) {
            drawOutline(x - i, y - i, width + i * 2, height + i * 2);
        }
    }

    /**
     * Appends at menuItemCount without a bounds check, so at most 32 items fit between calls to
     * clearItems.
     */
    private static void addItem(int itemCode, int iconIndex) {
        int slot = menuItemCount;
        menuItemCount++;
        items[slot] = (short) itemCode;
        itemIcons[slot] = -1;
        if (iconIndex >= 0) {
            itemIcons[slot] = iconIds[iconIndex];
        }
        // Adding an item clears focus and all slide and scroll state, so the list starts over from
        // a still state.
        menuSelection = -1;
        resetListState();
    }

    private static boolean isEnabled() {
        return menuLayoutDirty;
    }

    private static int getMenuListHeight() {
        return getListHeight(items, itemIcons, lastSelectedItem != -2);
    }

    private static void clearItems() {
        menuItemCount = 0;
        lastSelectedItem = -2;
        int i = 0;
        short[] list = items;
        for (i = 0; i < list.length; i++) {
            list[i] = -2;
        }
        menuSelection = -1;
        resetUi();
    }

    /**
     * Only one clip can be saved at a time; see savedClip.
     */
    private static void saveClip() {
        int[] clip = savedClip;
        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
    }

    private static void restoreClip() {
        int[] clip = savedClip;
        setClipRegion(clip[0], clip[1], clip[2], clip[3]);
    }

    // Text wider than its box slides sideways; each of the 8 slots keeps the slide state of one text id.
    private static void drawSlidingLine(int x, int y, int width, int height, int textId, int font) {
        if (textId == -1) {
            return;
        }
        Text text;
        int fullWidth;
        // Text narrower than the box is drawn centered with anchor 3 and needs no slot.
        if ((fullWidth = GameUtil.textWidth(text = getHandle(textId), font)) < width) {
            GameUtil.drawText(x + (width >> 1), y + (height + 1 >> 1), text, font, 3);
            return;
        }
        // Overflow plus 6 pixels for the 3 pixel margin on each side; for text 120 wide in a box
        // 100 wide this is 26, so at full shift the text ends at x+97, 3 pixels inside the right
        // edge.
        slideOverflow = fullWidth - width + 6;
        saveClip();
        // Only the horizontal extent is clipped; the full screen height stays visible.
        setClipRegion(x, 0, width, 204);
        x += 3;
        int slot = 0;
        int i = 0;
        while (true) {
            if (i < 8) {
                if (slideTextIds[i] != textId) {
                    i++;
                    continue;
                }
                long now;
                // A slot whose tag matches textId continues its animation from the time stored
                // last frame.
                long elapsed = (now = System.currentTimeMillis()) - slideTime[slot = i];
                switch (slideState[slot]) {
                    case 0:
                        if (elapsed > 1200L) {
                            slideState[slot] = 2;
                            slideTime[slot] = now;
                        }
                        break;
                    case 1:
                        if (elapsed > 1200L) {
                            slideState[slot] = 0;
                            slideTime[slot] = now;
                            slideShift[slot] = 0;
                        }
                        break;
                    case 2:
                        slideTime[slot] = now;
                        // The elapsed milliseconds become 16.16 fixed point, and fixedMul scales
                        // them by 500 to give this frame's advance, so the speed follows real time
                        // and not the frame rate.
                        elapsed = (int)elapsed << 16;
                        int step = fixedMul((int)elapsed, 500);
                        slideShift[slot] += step;
                        if (slideShift[slot] > slideMaxShift[slot]) {
                            slideShift[slot] = slideMaxShift[slot];
                            slideState[slot] = 1;
                            slideTime[slot] = now;
                        }
                        break;
                }
                // i is reused here: it takes the 16.16 progress, and the integer pixel shift lands
                // in slot.
                i = slideShift[i];
                slot = i >> 16;
                break;
            }
            // No slot matched, so the cursor moves on before use and takes over the next slot in
            // turn, replacing whatever id held it; a new slot starts with a shift of 0.
            if (++slideNext >= 8) {
                slideNext = 0;
            }
            slot = slideNext;
            slideTextIds[slot] = textId;
            slideShift[slot] = 0;
            slideState[slot] = 0;
            slideTime[slot] = System.currentTimeMillis();
            slideMaxShift[slot] = slideOverflow << 16;
            slot = 0;
            break;
        }
        // Anchor 6 draws left-aligned and centered vertically, moved left by the current shift.
        GameUtil.drawText(x - slot, y + (height + 1 >> 1), text, font, 6);
        restoreClip();
    }

    /**
     * -999 in slideTextIds frees every slot, since drawSlidingLine returns early for id -1 before any
     * lookup.
     */
    private static void resetSlotTable() {
        int i;
        if (slideShift != null) {
            for (i = 0; i < 8; i++) {
                slideShift[i] = 0;
                slideTextIds[i] = -999;
            }
        }
    }

    private static void drawTextBlock(int x,int y, int w, int h,Text text, int textId, int font , int firstLine, int maxLines) {
        drawText(x, y, w, h, text, textId, font, firstLine, maxLines, 0, 0, 0);
    }

    /**
     * Draws the text for textId with font 0, no start line, the given line limit and anchor flags,
     * and no insets.
     */
    private static void drawTextAt(int x, int y, int width, int height, int textId, int spriteType,
                                   int align, int max, int flags, int frame) {
        drawText(x, y, width, height, getHandle(textId), textId, 0, 0, max, flags, 0, 0);
    }

    /**
     * insetX and insetY are horizontal and vertical insets taken from both sides; font is passed
     * as the font selector to setFont, countLines and drawText; firstLine and maxLines go to GameUtil.drawWrapped as the
     * line range.
     */
    private static void drawText(int x,int y, int width, int height, Text text ,int textId,int font, int firstLine, int maxLines , int flags, int insetX, int insetY) {
        x += insetX;
        y += insetY;
        width -= insetX << 1;
        height -= insetY << 1;
        if ((flags & 1) != 0) {
            x += width >> 1;
        } else if ((flags & 8) != 0) {
            x += width;
        }
        // Bit 0x20 moves y to the bottom edge unless 0x40 is also set.
        if ((flags & 0x40) == 0 && (flags & 0x20) != 0) {
            y += height;
        }
        GameUtil.setFont(font);
        int lineCount = GameUtil.countLines(text, textId, width, font);
        if ((flags & 2) != 0) {
            // Bit 2 centers the whole block vertically: with height 40, 12 pixel lines and 2
            // lines, y moves down by 8, after which the flags switch to top anchoring (0x10)
            // because y already marks the top.
            y += height - GameUtil.fontHeight(font) * lineCount >> 1;
            flags = (flags ^ 2) | 0x10;
        }
        if (lineCount > 1) {
            GameUtil.drawWrapped(text, textId, width, font, firstLine, maxLines, x, y, flags);
            return;
        }
        int lineX = x;
        if ((flags & 4) != 0) {
            // For one line, bit 4 turns into horizontal centering at the middle of the box.
            flags = (flags & ~4) | 1;
            lineX += width >> 1;
        }
        GameUtil.drawText(lineX, y, text, font, flags);
    }

    private static void resetScroll() {
        scrollPos = -1;
        autoScrollOffset = 0;
        scrollTime = 0;
        scrollState = 1;
    }

    private static void resetListState() {
        highlightedRow = -1;
        lastSelectableRow = -1;
        resetScroll();
        resetSlotTable();
    }

    private static void drawItemBox(int x, int y, int width, int height, boolean focused, int textId, int style, int padding) {
        // Text id 311 always gets the gradient row, whatever the style.
        if (textId == 311) {
            int gradientTop = focused ? 12303291 : 24371;
            fillGradient(x, y, width, height, gradientTop, 5085229);
            graphics.setColor(11944222);
            drawSegment(x, y + height - 1, x + width, y + height - 1);
            drawTextClipped(x, y, width, height, textId, 0);
            return;
        }
        // Style 5 draws 3 pixel bars just outside the left and right edges and leaves the bottom 2
        // pixels unpainted.
        if (style == 5) {
            int innerHeight = height - 2;
            int[] colors = focused ? frameHighlights : frameColors;
            int colorLeft = colors[0];
            graphics.setColor(colorLeft);
            fillRect(x - 3, y, 3, innerHeight);
            fillRect(x + width, y, 3, innerHeight);
            int colorMid = colors[1];
            graphics.setColor(colorMid);
            fillRect(x, y, width, innerHeight);
            drawTextClipped(x, y, width, innerHeight, textId, 0);
            return;
        }
        // Style 3 uses one fill color whether focused or not.
        if (style != 3) {
            if (focused) {
                fillRectColor(x, y, width, height, 13128498);
            } else {
                fillRectColor(x, y, width, height, 9974294);
            }
        } else {
            fillRectColor(x, y, width, height, 6955792);
        }
        // The bottom divider is left out for style 2, and for style 3 while no items are present.
        if (style != 2 && (style != 3 || style == 3 && menuItemCount > 0)) {
            graphics.setColor(11944222);
            int bottom = y + height - 1;
            drawSegment(x, bottom, x + width, bottom);
        }
        drawTextClipped(x + padding, y, width - padding, height, textId, 0);
    }

    private static void fillRectColor(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        fillRect(x, y, width, height);
    }

    private static void drawFramed(int x, int y, int width, int height, int pairIndex) {
        drawBox(x, y, width, height, pairIndex, true);
    }

    /**
     * Outlined boxes draw a 3 pixel border outside the rectangle in pair[0], so the drawn area is
     * 6 pixels wider and taller than the arguments; pair 2 uses the same color for both, which
     * makes border and fill look like one block.
     */
    private static void drawBox(int x, int y, int width, int height, int pairIndex, boolean outlined) {
        if (outlined) {
            int[] pair = colorPairs[pairIndex];
            int colorOuter = pair[0];
            graphics.setColor(colorOuter);
            int left = x - 3;
            int top = y - 3;
            fillRect(left, top, width + 6, 3);
            fillRect(left, y + height, width + 6, 3);
            fillRect(left, top, 3, height + 6);
            fillRect(x + width, top, 3, height + 6);
            int colorInner = pair[1];
            graphics.setColor(colorInner);
            fillRect(x, y, width, height);
            return;
        }
        fillRectColor(x, y, width, height, colorPairs[pairIndex][1]);
    }

    /**
     * Always one sliding line in font 0; align is not forwarded.
     */
    private static void drawTextClipped(int x, int y, int width, int height, int text, int align) {
        drawSlidingLine(x, y, width, height, text, 0);
    }

    // Index into colorPairs for a box style.
    private static int framePairForStyle(int style) {
        // Matches the first column of layoutParams for styles 0 to 5, so a scrolling box gets the
        // same frame colours as a still one.
        switch (style) {
            case 0:
                return 1;
            case 1:
            case 2:
                return 0;
            case 3:
            case 4:
            case 5:
                return 2;
            default:
                return 0;
        }
    }

    private static void drawLayoutItem(int x, int y, int width, int height,Text text, int textId, int style) {
        drawFramed(x, y, width, height, layoutParams[style][0]);
        // Style 5 moves its content down 5 pixels inside the frame.
        if (style == 5) {
            y += 5;
        }
        // A zero third column means one sliding line inside a 3 pixel inset; otherwise wrapped
        // text with 3 pixel insets and allLines as the line limit.
        if (layoutParams[style][2] == 0) {
            drawSlidingLine(x + 3, y + 3, width - 6, height - 6, textId, layoutParams[style][1]);
            return;
        }
        drawText(x, y, width, height, text, textId, layoutParams[style][1], 0, allLines, layoutParams[style][3], 3, 3);
    }

    private static void drawScrollable(int x, int y, int width, int height, Text text, int textId, int style, boolean scrolling) {
        int mode;
        // Styles 0 and 3 always show one sliding line and never scroll vertically.
        switch (style) {
            case 0:
            case 3:
                mode = 0;
                break;
            case 1:
            case 2:
            case 4:
            case 5:
                mode = 1;
                break;
            default:
                mode = 0;
                break;
        }
        if (mode == 0) {
            // This path looks the text up by textId and draws it in place of the passed sprite.
            drawLayoutItem(x, y, width, height, getHandle(textId), textId, style);
            return;
        }
        int innerW = width - 6;
        // The text is drawn with 3 pixel insets on every side, so it has height - 6 to fit in.
        int innerH = height - 6;
        if (style == 5) {
            innerH -= 4;
        }
        byte font = layoutParams[style][1];
        int lineCount = GameUtil.countLines(text, textId, innerW, font);
        // Text that fills the inner height exactly also counts as overflowing.
        if (innerH <= lineCount * GameUtil.fontHeight(font)) {
            if (scrolling) {
                drawFramed(x, y, width, height, framePairForStyle(style));
                if (style == 5) {
                    y += 5;
                }
                drawSlidingText(x, y, height, lineCount, innerW, text, textId, style);
                return;
            }
            // Manual scrolling with arrows and keys
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            int fifthFlag = style == 5 ? 1 : 0;
            // Style 5 reserves 13 pixels at the top for its 5 pixel shift and the up arrow, other
            // styles 6.
            int topInset = fifthFlag == 0 ? 6 : 13;
            drawFramed(x, y, width, height, framePairForStyle(style));
            // For height 100, a 12 pixel font and a top inset of 6: (100-6-6)/12 gives 7 visible
            // lines, so 10 lines make maxScroll 3.
            int visibleLines = (height - 6 - topInset) / GameUtil.fontHeight(font);
            int maxScroll = lineCount - visibleLines;
            int remaining = maxScroll - scrollPos;
            // The up arrow appears only when lines are hidden above and blinkState is true; the
            // down arrow below follows the same rule for lines hidden below.
            if (scrollPos != 0 && blinkState) {
                int arrowY = y + 3;
                if (fifthFlag != 0) {
                    arrowY += 6;
                } else {
                    arrowY -= 3;
                }
                drawIcon(604, x + (width >> 1), arrowY);
            }
            drawTextBlock(x + 3, y + topInset + 3, width - 6, height - 6, text, textId, font, scrollPos, visibleLines);
            if (remaining > 0 && blinkState) {
                drawIcon(605, x + (width >> 1), y + height - 3 + 3);
            }
            // Keys are read after drawing, so a step shows on the next frame; both ends clamp,
            // keeping scrollPos between 0 and maxScroll.
            if (isFlagPressed(32)) {
                scrollPos = Math.max(--scrollPos, 0);
            }
            if (isFlagPressed(64)) {
                scrollPos = Math.min(++scrollPos, maxScroll);
            }
            return;
        }
        // Text that fits is drawn as wrapped text with no scrolling.
        drawLayoutItem(x, y, width, height, text, textId, style);
    }

    // Text taller than its box scrolls up on its own, pausing at both ends.
    private static void drawSlidingText(int x, int y, int totalHeight, int lineCount, int textWidth,Text text, int textId, int style) {
        byte font;
        int lineHeight = GameUtil.fontHeight(font = layoutParams[style][1]);
        int visibleHeight = totalHeight - 6;
        int contentHeight = lineCount * lineHeight;
        // The scroll range in 16.16: 8 lines of 12 pixels in a box 60 high leave 54 visible, so
        // the text climbs 45 pixels.
        int maxScroll = (contentHeight - visibleHeight + 3) << 16;
        long now;
        // scrollTime and scrollState are global, so two auto-scrolling blocks on screen would
        // share one position; resetScroll starts the next block from the top.
        long elapsed = (now = System.currentTimeMillis()) - scrollTime;
        int step;
        switch (scrollState) {
            case 0:
                if (elapsed > 1200L) {
                    scrollState = 2;
                    scrollTime = now;
                }
                break;
            case 1:
                if (elapsed > 1200L) {
                    scrollState = 0;
                    scrollTime = now;
                    autoScrollOffset = 0;
                }
                break;
            case 2:
                scrollTime = now;
                elapsed = (int)elapsed << 16;
                step = fixedMul((int)elapsed, 500);
                if ((autoScrollOffset += step) > maxScroll) {
                    autoScrollOffset = maxScroll;
                    scrollState = 1;
                    scrollTime = now;
                }
                break;
        }
        // The clip spans the full width and stops 3 pixels above the box bottom so lines leave the
        // frame cleanly; resetClip afterwards drops it, not restoreClip.
        setClipRegion(0, y, 176, totalHeight - 3);
        drawTextBlock(x + 3, y + 3 - (autoScrollOffset >> 16), textWidth, visibleHeight, text, textId, font, 0, allLines);
        resetClip();
    }

    private static void drawStyled(int x, int y, int width, int height, int textId, int style, boolean scrolling) {
        // Always passes true, so overflowing text scrolls on its own.
        drawScrollable(x, y, width, height, getHandle(textId), textId, style, true);
    }

    /**
     * Forwards to drawList with fixed y 28 and height 154, no id array, 5002 and 5 where
     * pickItemAt passes mode and style, and -1 for the last two.
     */
    private static int pickItem(int x, int y, int w, int h, short[] list, int cols) {
        return drawList(x, 28, w, 154, -2, list, null, 5002, 5, -1, -1);
    }

    /**
     * Returns the largest getFrameHeight(icon)+1 over non-negative entries, 0 for null or
     * all-negative input; for {-1, 3} it is getFrameHeight(3)+1.
     */
    private static int getMaxIconHeight(int[] icons) {
        int max = 0;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                int icon;
                if ((icon = icons[i]) >= 0) {
                    max = Math.max(max, getFrameHeight(icon) + 1);
                }
            }
        }
        return max;
    }

    /**
     * Counts entries that are not the -2 empty marker.
     */
    private static int countFilled(short[] list) {
        int count = 0;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != -2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses only y, list, leftKey and rightKey from the caller; x 49, width 79, height 0, 5000
     * and 5 are fixed.
     */
    private static int pickListItem(int x, int y, int w, int h, short[] list, int cols, int itemH, int leftKey, int rightKey) {
        int startX = 49;
        int listWidth = 79;
        int listHeight = 0;
        int mode = 5000;
        return pickItemWithIds(startX, y, listWidth, listHeight, list, null, mode, 5, leftKey, rightKey);
    }

    private static int pickItemAt(int x, int y, int w, int h, short[] list, int mode, int style, int leftKey, int rightKey) {
        return drawList(x, y, w, h, -2, list, null, mode, style, leftKey, rightKey);
    }

    private static int pickItemWithIds(int x, int y, int w, int h, short[] list, int[] icons, int mode, int style, int leftKey, int rightKey) {
        return drawList(x, y, w, h, -2, list, icons, mode, style, leftKey, rightKey);
    }

    private static void drawPlain(int x, int y, int width, int height, Text text, int textId, int style) {
        // False picks key scrolling with arrows when the text overflows.
        drawScrollable(x, y, width, height, text, textId, style, false);
    }

    private static void drawTextById(int x, int y, int width, int height, int textId, int style) {
        drawPlain(x, y, width, height, getHandle(textId), textId, style);
    }
    // Draws a selectable list and returns the index of the chosen item, or -1
    private static int drawList(int x, int y, int width, int height, int titleId, short[] items, int[] icons, int mode, int style, int leftKey, int rightKey) {
        // Kept so that resetScroll runs only when this frame's input moved the highlight.
        int previousSelection = highlightedRow;
        // -2 is the "absent" marker for both the title and item entries; absent items take no row.
        boolean hasTitle = titleId != -2;
        int maxIconHeight = 0;
        if (icons != null) {
            maxIconHeight = getMaxIconHeight(icons);
        }
        // First real item; stays -1 if every entry is -2.
        int firstItem = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != -2) {
                firstItem = i;
                break;
            }
        }
        // Rows are at least 10 px, or as tall as the tallest icon.
        int rowHeight = Math.max(maxIconHeight, 10);
        int current = highlightedRow != -1 ? highlightedRow : firstItem;
        // The title row uses 10 px of the given height.
        if (hasTitle && height > 0) {
            height -= 10;
        }
        // A height of 0 or less means unbounded: 9999 rows, so the list never scrolls.
        int visibleRows = height > 0 ? height / rowHeight : 9999;
        int halfRows = visibleRows >> 1;
        int itemCount = countFilled(items);
        boolean scrolling = itemCount > visibleRows;
        int scrollBarWidth = scrolling ? 6 : 0;
        int shownRows = scrolling ? visibleRows : itemCount;
        int topItem;
        // Keeps the selection near the middle once it is past half a window. With 5 visible rows,
        // halfRows 2, 10 items and firstItem 0: current 6 gives topItem min(max(0,4),5) = 4, and
        // current 9 gives 5, so the last window stays full.
        if (current - firstItem >= halfRows && visibleRows < itemCount) {
            topItem = Math.min(Math.max(firstItem, current - firstItem - halfRows), itemCount - visibleRows + firstItem);
            Math.min(visibleRows, itemCount - topItem);
        } else {
            topItem = firstItem;
            Math.min(itemCount, visibleRows);
        }
        int chosen = -1;
        // With style bit 8 the highlighted row is reported as chosen every frame (keyState 2);
        // otherwise a confirm key must raise it to 4.
        int confirmLevel = (style & 8) != 0 ? 2 : 4;
        int rowY = y;
        int frameHeight = rowHeight * shownRows;
        if (hasTitle) {
            frameHeight += 10;
        }
        // Mode 5001 adds a 12 px gap before the last row; mode 5002 draws no frame and uses text
        // style 5.
        if (mode == 5001) {
            frameHeight += 12;
        }
        if (mode != 5002) {
            drawFramed(x, y, width, frameHeight, 0);
        }
        if (hasTitle) {
            drawItemBox(x, y, width, 10, false, titleId, 3, 0);
            rowY += 10;
        }
        int drawnRows = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != -2) {
                boolean visible = i >= topItem && drawnRows < shownRows;
                // Rows outside the window get 0x20 | 0x40, so they are neither selectable nor
                // drawn, but the loop still walks them.
                int hiddenFlags = visible ? 0 : 96;
                int indent = 0;
                boolean separated = mode == 5001 && i == itemCount - 1;
                if (icons != null && icons[i] >= 0) {
                    indent = getFrameWidth(icons[i]) + 2;
                }
                if (separated) {
                    rowY += 12;
                }
                int rowTextStyle = mode == 5002 ? 5 : 0;
                int itemStyle = style | hiddenFlags;
                int keyState = 1;
                boolean selectable = (itemStyle & 0x20) == 0;
                boolean hidden = (itemStyle & 0x40) != 0;
                // With no highlight yet, the first selectable row takes it, including right after
                // key 64 clears it earlier in this same loop.
                if (highlightedRow == -1 && selectable) {
                    highlightedRow = i;
                }
                if (highlightedRow == i) {
                    keyState = 2;
                }
                int confirmKeys = 0;
                // Style bit 4 accepts key mask 1 as confirm and style bit 1 adds 0x800; with
                // neither, the mask is 0.
                if ((itemStyle & 4) != 0) {
                    confirmKeys = 1;
                }
                if ((itemStyle & 1) != 0) {
                    confirmKeys |= 0x800;
                }
                if (keyState == 2) {
                    // Key 32 steps back to the previous selectable or hidden row. Key 64 clears
                    // the highlight so the next selectable row in this pass claims it. Keys are
                    // cleared so the move happens only once.
                    if (isFlagPressed(32)) {
                        highlightedRow = lastSelectableRow;
                        clearInput();
                    } else if (isFlagPressed(64)) {
                        highlightedRow = -1;
                        clearInput();
                    } else if (isFlagPressed(confirmKeys)) {
                        keyState = 4;
                    }
                }
                if (!hidden) {
                    drawItemBox(x, rowY, width - scrollBarWidth, rowHeight, highlightedRow == i, items[i], rowTextStyle, indent);
                }
                // Hidden rows count too, so stepping back can reach a row above the window.
                if (selectable || hidden) {
                    lastSelectableRow = i;
                }
                if (keyState == confirmLevel) {
                    chosen = i;
                }
                if (visible) {
                    if (icons != null && icons[i] >= 0) {
                        int icon = icons[i];
                        int iconHeight = getFrameHeight(icon);
                        // Centers the icon in the row; subtracting the odd bit raises odd heights
                        // by one. Row 10, icon 7: rowY + 5 - 3 - 1 = rowY + 1.
                        drawIcon(icon, x + 1, rowY + (rowHeight >> 1) - (iconHeight >> 1) - (iconHeight & 1));
                    }
                    drawnRows++;
                    rowY += rowHeight;
                }
                // rowY has already moved past the row, so the divider goes 1 px above the
                // separated last row.
                if (separated) {
                    graphics.setColor(11944222);
                    int lineY = rowY - rowHeight - 1;
                    drawSegment(x, lineY, x + width, lineY);
                }
            }
        }
        // With style bit 1 and soft keys given, pressing the left soft key chooses the highlighted
        // row even without a confirm key.
        if ((style & 1) != 0 && chosen == -1 && (leftKey != -1 || rightKey != -1) && pollSoftKeys(leftKey, rightKey) == leftKey && highlightedRow != -1) {
            chosen = highlightedRow;
        }
        // A moved highlight restarts the scrolling of the description box drawn for the new row.
        if (previousSelection != highlightedRow) {
            resetScroll();
        }
        if (scrolling) {
            int barY = hasTitle ? y + 10 : y;
            int barHeight = shownRows * rowHeight;
            int barX = x + width - scrollBarWidth;
            if (mode == 5002) {
                barHeight -= 2;
                barX += 3;
            }
            // The thumb is sized and placed in proportion. A 50 px bar with 5 of 10 rows shown
            // gives a 25 px thumb; at item 9 it sits (50-25)*9/9 = 25 px down.
            int thumbHeight = barHeight * shownRows / itemCount;
            int thumbY = barY + (barHeight - thumbHeight) * (current - firstItem) / (itemCount - 1);
            graphics.setColor(9120787);
            fillRect(barX, barY, scrollBarWidth, barHeight);
            graphics.setColor(15028263);
            fillRect(barX, thumbY, scrollBarWidth, thumbHeight);
            graphics.setColor(1118481);
            drawOutline(barX, barY, scrollBarWidth, barHeight);
            drawOutline(barX, thumbY, scrollBarWidth, thumbHeight);
        }
        return chosen;
    }

    // Centered box with a title bar and a (possibly scrolling) body text
    private static void drawMessageBox(int width, int titleId, int textId, int textParam) {
        Text text = getHandle(textId);
        // Title 10 px, 8 px per wrapped line, 6 px padding: 3 lines give 40 px, capped at 163.
        int height = 10 + (GameUtil.countLines(text, textId, width - 6, 0) << 3) + 6;
        if (height > 163) {
            height = 163;
        }
        // Centered on (88, 102), the middle of the 176x204 area that openConfirm also uses.
        int left = 88 - (width >> 1);
        int top = 102 - (height >> 1);
        drawFramed(left, top, width, height, 1);
        drawTextClipped(left, top, width, 10, titleId, 0);
        drawBox(left, top + 10, width, height - 10, 0, false);
        int textWidth = width - 6;
        Text body = getHandle(textId);
        int lines = GameUtil.countLines(body, textId, textWidth, 0);
        // Parsed as (lines+1)*8 against the body height. When the text does not fit, as after the
        // 163 cap (20 lines: 168 > 157), it scrolls instead of being drawn wrapped.
        if (lines + 1 << 3 > height - 6) {
            drawSlidingText(left, top + 10, height - 10, lines, textWidth, body, textId, 0);
            return;
        }
        drawTextAt(left + 3, top + 10, textWidth, height - 10, textId, 0, 0, allLines, textParam, 0);
    }

    private static void drawDialogFrame(int x, int y, int width, int height, int style) {
        drawFramed(x, y, width, height, style);
    }

    private static int getListHeight(short[] items, int[] icons, boolean option) {
        // Matches drawList's row height (at least 10 px or the tallest icon) times the real items,
        // plus 6 px.
        return countFilled(items) * Math.max(getMaxIconHeight(icons), 10) + 6;
    }

    // Toggles the blink state every 500 ms
    private static void updateBlink() {
        long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) > blinkDeadline) {
            blinkDeadline = currentTimeMillis + 500L;
            blinkState = !blinkState;
        }
    }

    private static void resetUi() {
        // Drops the list highlight and scroll state, soft-key and key input, then empties the text
        // cache so texts are fetched again.
        resetListState();
        resetSoftKeys();
        clearInput();
        if (handleCache != null) {
            for (int i = 0; i < handleCache.length; i++) {
                handleCache[i] = null;
            }
        }
    }

    /**
     * Forgets the soft-key labels recorded by the last poll, so none is drawn until a poll sets it
     * again.
     */
    private static void resetSoftKeys() {
        rightSoftKey = -1;
        leftSoftKey = -1;
    }

    private static void initHud() {
        // Loads the HUD images and starts with the info panel hidden (id -1) and the soft bar
        // shown (offset 0).
        log(0, "Hud_init() < start >");
        loadImage(488);
        loadImage(490);
        loadImage(491);
        loadImage(492);
        loadImage(493);
        loadImage(497);
        statPanelY = 13369344;
        statPanelState = 2;
        statPanelWidth = 0;
        softBarHidden = false;
        barOffset = 0;
        infoPanelId = -1;
        infoPanelTimer = -1;
        infoPanelTargetW = 0;
        infoPanelW = 0;
        infoPanelTargetH = 0;
        infoPanelH = 0;
        log(0, "Hud_init() < end >, time = {0}", 0);
    }

    // Shows the info panel for an entry; -1 hides it
    private static void showInfoPanel(int id) {
        // A real id is shown only while no dialog is active; -1, or an active dialog, hides the
        // panel and resets its size and timer.
        if (id != -1 && currentMinigame == -1) {
            // Layout is worked out only when the id changes; asking again for the shown id just
            // restarts the 5000 timer.
            if (id != infoPanelId) {
                infoPanelId = id;
                // Attributes 2 and 3 of the entry index primaryImageIds and secondaryImageIds.
                infoPrimaryImage = typeIconIds[getLookField(infoPanelId, 2)];
                infoSecondaryImage = lookIconIds[getLookField(infoPanelId, 3)];
                infoPrimaryWidth = getFrameWidth(infoPrimaryImage);
                infoPrimaryHeight = getFrameHeight(infoPrimaryImage);
                infoSecondaryWidth = getFrameWidth(infoSecondaryImage);
                infoSecondaryHeight = getFrameHeight(infoSecondaryImage);
                infoContentHeight = 6 + infoPrimaryHeight + infoSecondaryHeight;
                infoTextHeight = 8 + (buttonSizes[1] << 1) + 8;
                infoImageColumn = 4 + Math.max(infoPrimaryWidth, infoSecondaryWidth);
                // With image widths 20 and 30, the column is 34, the text area 88 - 34 = 54 and
                // the text width 50; everything is placed from x = 88.
                infoTextAreaWidth = (5767168 >> 16) - infoImageColumn;
                infoTextWidth = infoTextAreaWidth - 4;
                infoPrimaryX = 88 + (infoImageColumn - infoPrimaryWidth >> 1);
                infoSecondaryX = 88 + (infoImageColumn - infoSecondaryWidth >> 1);
                infoTextCenterX = 88 + infoImageColumn + (infoTextAreaWidth >> 1);
                infoTextX = infoTextCenterX - (infoTextWidth >> 1);
                infoPanelTargetH = Math.max(infoContentHeight, infoTextHeight) << 16;
                infoPanelTargetW = 5767168;
                infoPanelTimer = 5000;
                return;
            }
            if (id == infoPanelId) {
                infoPanelTimer = 5000;
            }
            return;
        }
        infoPanelTargetH = 0;
        infoPanelTargetW = 0;
        infoPanelTimer = 0;
        infoPanelId = -1;
    }

    public static void setSoftBarVisible(boolean visible) {
        if (!visible) {
            softBarHidden = true;
            // max(34, 16) is 34, so a hidden bar slides by 34 px in 16.16 form.
            barOffset = Math.max(34, 16) << 16;
            return;
        }
        softBarHidden = false;
        barOffset = 0;
    }

    // Opens a yes/no dialog; -500 as an action just closes the dialog
    private static void openConfirm(int type, int yesAction, int yesArg, int yesExtra, int noAction, int noArg, int noExtra) {
        // Only one dialog at a time: a second open request is ignored while one is active.
        if (confirmActive) {
            return;
        }
        confirmType = type;
        confirmActive = true;
        confirmYesAction = yesAction;
        confirmYesArg = yesArg;
        confirmYesExtra = yesExtra;
        confirmNoAction = noAction;
        confirmNoArg = noArg;
        confirmNoExtra = noExtra;
        confirmResult = 0;
        Text text = getHandle(confirmTextIds[confirmType]);
        // Text is wrapped to 134 px, the 140 px box minus 3 px padding on each side.
        int lines = GameUtil.countLines(text, -1, 134, 0);
        confirmWidth = 140;
        // Parsed as (lines+1)*8 + 6; two lines give 30 px.
        confirmHeight = (lines + 1 << 3) + 6;
        // Parsed as (176-140) >> 1 = 18; with height 30, y is (204-30) >> 1 = 87.
        confirmX = 176 - confirmWidth >> 1;
        confirmY = 204 - confirmHeight >> 1;
        // Multi-line text is drawn wrapped; a single line is centered.
        confirmScrollable = lines > 1;
        confirmTextWidth = confirmWidth - 6;
        confirmTextHeight = confirmHeight - 6;
        confirmTextX = confirmX + 3;
        confirmTextY = confirmY + 3;
        // Clears keys so the press that opened the dialog cannot answer it.
        clearInput();
    }

    private static void drawConfirm() {
        // Cleared on every draw, so confirmClosed is true only from a closeConfirm until the next
        // drawConfirm.
        confirmClosed = false;
        if (!confirmActive) {
            return;
        }
        // The dialog is placed in screen coordinates, so a clip left by the state's drawing is
        // dropped first.
        resetClip();
        drawDialogFrame(confirmX, confirmY, confirmWidth, confirmHeight, 0);
        short textId = confirmTextIds[confirmType];
        if (confirmScrollable) {
            drawTextAt(confirmTextX, confirmTextY, confirmTextWidth, confirmTextHeight, textId, 0, 0, allLines, 3, 0);
        } else {
            drawTextClipped(confirmTextX, confirmTextY, confirmTextWidth, confirmTextHeight, textId, 0);
        }
        // Soft key 1 is yes and 0 is no, the same pair that updateConfirm polls.
        pollSoftKeys(1, 0);
    }

    /**
     * Returns true while a dialog is open, so callers can skip their own input handling that
     * frame.
     */
    private static boolean updateConfirm() {
        if (!confirmActive) {
            return false;
        }
        int key;
        if ((key = pollSoftKeysOrFire(1, 0, true)) == 1) {
            confirmResult = 1;
            // A stored action other than -500 is run with changeState and leaves the dialog open;
            // the result it records is what closeConfirm acts on when it runs.
            if (confirmYesAction != -500) {
                confirmResult = 2;
                if (confirmType == 1) {
                    confirmResult = 3;
                }
                changeState(confirmYesAction, confirmYesArg);
            } else {
                closeConfirm();
            }
        } else if (key == 0) {
            confirmResult = 1;
            if (confirmNoAction != -500) {
                confirmResult = 2;
                changeState(confirmNoAction, confirmNoArg);
            } else {
                closeConfirm();
            }
        }
        // The list highlight and scroll state are dropped every frame while the dialog is open,
        // even when no key was pressed.
        resetListState();
        return true;
    }

    private static void closeConfirm() {
        if (!confirmActive) {
            return;
        }
        // With result 0 nothing happens and the dialog stays open.
        switch (confirmResult) {
            case 3:
                // Type 1 (the save prompt) answered yes: the current frame is shown with its soft
                // keys, then the game is saved, which takes a while.
                drawSoftKeys();
                instance.flushGraphics();
                loadQuestData();
                // falls through
            case 1:
            case 2:
                confirmActive = false;
                clearInput();
                confirmClosed = true;
                break;
            default:
                break;
        }
        confirmResult = 0;
    }

    private static void resetTutorials() {
        tutorialIndex = 0;
        tutorialSeenMask = 0;
        tutorialPending = -1;
    }

    private static boolean isTutorialSeen(int index) {
        // Tests the tutorial's bit; indexes above 15 do not fit the short mask.
        if ((tutorialSeenMask & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    private static void startTutorial(int index) {
        // The view is reset even for -1, so startTutorial(-1) only clears it: the page change in
        // updateTutorial re-enters state 15 with -1 so the next page scrolls from the top.
        resetListState();
        if (index == -1) {
            return;
        }
        tutorialState = 0;
        tutorialIndex = (byte) index;
        // Marked as seen when it starts, not when it finishes.
        tutorialSeenMask |= (short) (1 << index);
        tutorialPage = 0;
        // Asset group 7 stays loaded until finishTutorial unloads it after state 2.
        GameUtil.load(7);
        tutorialTextId = (short) tutorialTextIds[tutorialIndex][0];
        requestRepaint();
        tutorialPageTime = 0;
        tutorialTime = 0;
    }

    private static void setTutorialPending(int tutorial, int nextAction, int nextArg, int unused) {
        tutorialPending = (byte) tutorial;
        tutorialNextAction = (byte) nextAction;
        tutorialNextArg = nextArg;
        tutorialPendingTime = 0;
        tutorialTime = 0;
    }

    private static void finishTutorial() {
        if (tutorialState != 2) {
            return;
        }
        GameUtil.unload(7);
        collectGarbage();
        collectGarbage();
    }

    // Full-screen repaint hook of a dirty-rectangle scheme; every frame is flushed whole here.
    private static void requestRepaint() {
    }

    // Dirty-rectangle hook; presentFrame flushes the whole screen, so no region is tracked.
    private static void invalidateRect(int x, int y, int width, int height) {
    }

    // Pages advance every 10 seconds or on key press
    private static void updateTutorial() {
        updateTimer();
        boolean finished = false;
        // Times count frames of frameTime ms, not wall time. After more than 10000 ms on a page it
        // moves on; going past the last page finishes the tutorial.
        if (tutorialState == 0 && tutorialTime - tutorialPageTime > 10000) {
            if (++tutorialPage >= tutorialTextIds[tutorialIndex].length) {
                finished = true;
            } else {
                tutorialTextId = (short) tutorialTextIds[tutorialIndex][tutorialPage];
                // Set to the value tutorialTime reaches after this frame's increment, so the new
                // page gets its full 10 s.
                tutorialPageTime = tutorialTime + frameDelay;
                changeState(15, -1);
            }
        }
        // Clipped to the 144x96 text box at (16, 54) so page text cannot spill, then the box is
        // marked for repaint.
        saveClip();
        setClipRegion(16, 54, 144, 96);
        if (tutorialState == 0) {
            drawStyled(16, 54, 144, 96, tutorialTextId, 2, true);
        }
        restoreClip();
        invalidateRect(16, 54, 144, 96);
        int key;
        if ((key = pollSoftKeysOrFire(4, 5, true)) == 4) {
            if (tutorialState == 0) {
                // Pushes the page time past 10000, so the next frame turns the page: page time 0
                // and time 400 become 10400, then 10440 > 10000.
                tutorialTime += 10000;
            }
        } else if (key == 5) {
            finished = true;
        }
        // Both a skip (key 5) and the end of the pages run the action stored by
        // setTutorialPending.
        if (finished) {
            tutorialState = 2;
            changeState(tutorialNextAction, tutorialNextArg);
        }
        tutorialTime += frameDelay;
        presentFrame();
    }

    public static boolean queueMessage(int type, int titleId, int textId, int duration) {
        // With four messages queued, the new one is dropped and false is returned.
        if (messageCount < 4) {
            messageTypes[messageTail] = (byte) type;
            messageTitleIds[messageTail] = (short) titleId;
            messageTextIds[messageTail] = (short) textId;
            messageDurations[messageTail] = (short) duration;
            messageTail = (messageTail + 1) % 4;
            messageCount++;
            return true;
        }
        return false;
    }

    private static void updateMessageTimer(int elapsed) {
        if (messageCount > 0) {
            // The check comes before the timer advances, so a duration of 0 triggers on the first
            // call; the timer then starts again from 0.
            if (messageTimer >= messageDurations[messageHead]) {
                messageTimer = 0;
                changeState(3, 0);
            }
            messageTimer += elapsed;
            return;
        }
        // With an empty queue the timer stays at 0, so the next message gets its full duration.
        messageTimer = 0;
    }

    // Per-type hook before an info box (type 0); the box itself is drawn by drawMessageBox.
    private static void prepareInfoMessage() {
    }

    // Per-type hook before a warning box (type 1); the box itself is drawn by drawMessageBox.
    private static void prepareWarningMessage() {
    }

    private static void updateMessage() {
        updateTimer();
        switch (messageTypes[messageHead]) {
            case 0:
                prepareInfoMessage();
                break;
            case 1:
                prepareWarningMessage();
                break;
            default:
                break;
        }
        // Types 0 and 1 get a 140 px box; other types draw nothing but still wait for dismissal.
        switch (messageTypes[messageHead]) {
            case 0:
            case 1:
                drawMessageBox(140, messageTitleIds[messageHead], messageTextIds[messageHead], 6);
                break;
            default:
                break;
        }
        // The yes soft key or key bit 1 dismisses the message.
        if (pollSoftKeys(1, -1) == 1 || isFlagPressed(1)) {
            // The next action is read before the slot is cleared, because clearing sets its type
            // to 0.
            int nextAction = messageNextActions[messageTypes[messageHead]];
            int nextArg = messageNextArgs[messageTypes[messageHead]];
            if (messageCount > 0) {
                messageTypes[messageHead] = 0;
                messageTextIds[messageHead] = 0;
                messageTitleIds[messageHead] = 0;
                messageDurations[messageHead] = 0;
                messageHead = (messageHead + 1) % 4;
                messageCount--;
            }
            changeState(nextAction, nextArg);
        }
        presentFrame();
    }

    // Swaps the loaded resource set (9, 10 or 11) when the theme changes
    private static void updateTheme() {
        int theme;
        // Resources are swapped only when the theme index changes: 0 loads group 9, 1 loads 10 and
        // any other value loads 11.
        if ((theme = currentScreenType()) != loadedThemeSet) {
            GameUtil.unload(9);
            GameUtil.unload(10);
            GameUtil.unload(11);
            // Marked as none while the groups are swapped, and set only after the new group is
            // loaded.
            loadedThemeSet = -1;
            collectGarbage();
            collectGarbage();
            if (theme == 0) {
                GameUtil.load(9);
            } else if (theme == 1) {
                GameUtil.load(10);
            } else {
                GameUtil.load(11);
            }
            loadedThemeSet = theme;
            return;
        }
    }

    // Hook run before a level is released; nothing in this build keeps running at that point.
    private static void stopLevel() {
    }

    private static void unloadLevel() {
        // stopLevel runs before anything is released.
        stopLevel();
        if (sims != null) {
            // Releases entity slots 10 down to 0.
            int i = 11;
            while (--i >= 0) {
                removeUnit(i);
            }
        }
        activeSlots = null;
        if (objectSprites != null) {
            for (int i = 0; i < objectCount; i++) {
                short resource;
                if ((resource = objectSlots[i]) >= 0) {
                    // Bit 1 means the resource is an image id; bit 2 means a sprite slot, which is
                    // released and set to null.
                    if ((objectKinds[i] & 1) != 0) {
                        releaseImage(resource);
                    } else if ((objectKinds[i] & 2) != 0) {
                        objectSprites[resource].release();
                        objectSprites[resource] = null;
                    }
                }
            }
        }
        // The object arrays are set to null only after their resources are released, since the
        // release loop reads them.
        objectSprites = null;
        objectY = null;
        objectX = null;
        drawOrder = null;
        objectSizes = null;
        objectKinds = null;
        objectSlots = null;
        objectRecordOffsets = null;
        projectedY = null;
        projectedX = null;
        objectFlags = null;
        unitFlags = null;
        unitMarks = null;
        collectGarbage();
        unitKinds = null;
        // Releases the two image ids recorded in tileImageBases.
        for (int i = 0; i < 2; i++) {
            releaseImage(tileImageBases[i]);
        }
        mapCells = null;
        nodeIndex = null;
        layerTypes = null;
        // Ends a minigame that was still running, with its finish handler.
        endMinigame(true);
        releaseImages(610, 2);
        releaseImages(612, 6);
        collectGarbage();
        collectGarbage();
    }
    /**
     * The order of the steps matters. Scripts and the queue update first. The world update runs
     * next, and is skipped while an action is pending or exiting. Mode handling then reads the
     * cursor and panels the world update just refreshed, and rendering comes last.
     */
    private static void updateFrame() {
        if (++entryFrameCount > 5) {
            byte difficultyCopy = currentLevel;
        }
        updateBlink();
        // Its result decides whether map input, the queue tick and the hold timer run this frame.
        boolean dialogActive = updateConfirm();
        updateTimer();
        int frameStep;
        // Every timer this frame uses the same step: the value of frameDelay at call time.
        int step = frameStep = frameDelay;
        leftTimer.update(step);
        rightTimer.update(step);
        // Slot events need both a group and a slot selected.
        if (activeGroup != -1 && activeStep != -1) {
            if (slotsChanged) {
                slotsChanged = false;
                fireSlotEvents();
            }
            if ((turnTimer -= step) <= 0) {
                turnTimer = 1000;
                int length = slotType[activeGroup][activeStep].length;
                for (int slot = 0; slot < length; slot++) {
                    // Only kind-2 entries report, each passing its parameter and its rank index to
                    // notifyEvent.
                    if (slotType[activeGroup][activeStep][slot] == 2) {
                        short param = slotParams[activeGroup][activeStep][slot][1];
                        notifyEvent(2, param, getRankIndex(0, param), -1, -1);
                    }
                }
            }
        }
        int stepCopy = frameStep;
        // Scripts advance before the queue logic, so getState below reads the state after this
        // frame's update.
        defaultUnit.tick(stepCopy);
        ScriptPlayer player;
        (player = scriptPlayers[0]).tick(stepCopy);
        ScriptPlayer playerCopy = player;
        short[] cmdIds = commandIds;
        short[] targetIds = commandTargets;
        byte[] orderStartX = commandStartX;
        byte[] orderStartY = commandStartY;
        byte[] orderSlot = commandSlots;
        short currentAction = playerCopy.getCurrentAction();
        // With orders queued, the queue only moves in queueReady mode. With none, a player running an
        // action records it as entry 0.
        if (commandCount > 0) {
            if (queueReady) {
                if (sims[0].isIdle()) {
                    // Drop the finished order and start the next queued one
                    commandCount--;
                    // Entries 1 and 2 shift down. The vacated entry is marked free only in
                    // targetIds; for example, three orders drop to two and targetIds[2] becomes
                    // -1.
                    for (int shift = 0; shift < 2; shift++) {
                        cmdIds[shift] = cmdIds[shift + 1];
                        targetIds[shift] = targetIds[shift + 1];
                        orderStartX[shift] = orderStartX[shift + 1];
                        orderStartY[shift] = orderStartY[shift + 1];
                        orderSlot[shift] = orderSlot[shift + 1];
                    }
                    targetIds[commandCount] = -1;
                    if (commandCount > 0) {
                        // The new head order is dispatched at once; an emptied queue sends
                        // nothing.
                        dispatchOrder(cmdIds[0], targetIds[0], orderStartX[0], orderStartY[0], orderSlot[0]);
                    }
                } else if (cmdIds[0] != playerCopy.getCurrentAction()) {}
            }
        } else if (!playerCopy.isIdleState() && playerCopy.isFreeState()) {
            // Record the player's current action as an order
            cmdIds[0] = currentAction;
            // Stored as a global id; toLocalId turns it back when the HUD slot is selected.
            targetIds[0] = toGlobalId(playerCopy.actionTarget);
            orderStartX[0] = playerCopy.targetPos[0];
            orderStartY[0] = playerCopy.targetPos[1];
            orderSlot[0] = playerCopy.targetPos[2];
            commandCount = 1;
        }
        // A running player selects its target's HUD slot when that target is a party unit. A
        // stopped player (state -1) is put into state 24.
        if (player.getCurrentAction() != -1) {
            if (isUnitIndex(commandTargets[0])) {
                showInfoPanel(toLocalId(commandTargets[0]));
            }
        } else {
            if (!queueEnabled && (gameMode == 0 || gameMode == 1)) {
                queueEnabled = true;
            }
            player.replaceAction(24);
        }
        if (gameMode != 3) {
            ScriptPlayer[] players = scriptPlayers;
            for (int idx = 1; idx < 3; idx++) {
                ScriptPlayer other;
                (other = players[activeSlots[idx]]).tick(stepCopy);
            }
        }
        boolean wasExiting = savePromptPending;
        int hasPending;
        // hasPending is reused by map mode below, where a pending action also blocks input.
        if ((hasPending = tutorialPending >= 0 ? 1 : 0) == 0 && !wasExiting) {
            int frameDelay2 = frameDelay;
            int dtA = frameDelay2;
            int dtB = frameDelay2;
            int dtC = frameDelay2;
            // With no direction and no drag, velocity is zeroed; if an object is hovered, the
            // cursor jumps to its snap point.
            if (cursorInputX == 0 && cursorInputY == 0 && !cursorGliding) {
                cursorVelY = 0;
                cursorVelX = 0;
                if (snapTarget >= 0) {
                    // Snap the cursor onto the hovered object
                    int[] snapPos = tempPos;
                    short target = snapTarget;
                    short baseX = projectedX[target];
                    short baseY = projectedY[target];
                    int newX;
                    int newY;
                    if (target < objectCount) {
                        short packed;
                        // The low byte holds the x offset and the high byte the y offset. Each is
                        // sign-extended, and the << 6 >> 7 pair halves it arithmetically, so 0x14
                        // gives 10 and 0xEC gives -10. Mirrored objects negate x.
                        int offset = (byte) (packed = objectRecords[objectRecordOffsets[target] + 9]) << 6 >> 7;
                        newX = baseX + ((objectFlags[target] & 8) != 0 ? -offset : offset);
                        newY = baseY + ((byte) (packed >> 8 & 0xff) << 6 >> 7);
                    } else {
                        // Party members use Sim's per-index snap offsets instead.
                        int idx = target - objectCount;
                        newX = baseX + Sim.offsetX[idx];
                        newY = baseY + Sim.offsetY[idx];
                    }
                    snapPos[0] = newX;
                    snapPos[1] = newY;
                    // The snap point is in whole units; the shift by 16 makes it 16.16.
                    cursorPosX = tempPos[0] << 16;
                    cursorPosY = tempPos[1] << 16;
                }
            } else {
                cursorVelX = cursorInputX;
                cursorVelY = cursorInputY;
            }
            // A drag moves by its velocity once per frame. Otherwise velocity is multiplied by the
            // step, so 3145 * 40 = 125800, about 1.9 units per frame.
            if (cursorGliding) {
                dtC = 1;
            }
            // Keeps the cursor 471859 (7.2 units) inside each edge of the 0..viewOffset range.
            cursorPosX = clampInt(cursorPosX + cursorVelX * dtC, 471859, mapExtentX - 471859);
            cursorPosY = clampInt(cursorPosY + cursorVelY * dtC, 471859, mapExtentY - 471859);
            // Key input lasts one frame unless a drag needs it for the whole glide.
            if (!cursorGliding) {
                cursorInputY = 0;
                cursorInputX = 0;
            }
            int hideTooltip = 0;
            if (snapTarget != -1) {
                if (hoverTimer > 0) {
                    hoverTimer -= dtB;
                }
                // Only the step that crosses zero hides the tooltip; later frames see a value of 0
                // or below and do nothing.
                if (tooltipTimer > 0 && (tooltipTimer -= dtB) <= 0) {
                    hideTooltip = 1;
                }
                // A new tooltip is considered only without a drag, with none shown, and with the
                // timer at exactly 0.
                if (!cursorGliding && !tooltipShown && tooltipTimer == 0) {
                    short hovered = snapTarget;
                    int showTooltip;
                    if (lastHovered != hovered) {
                        lastHovered = hovered;
                        tooltipTextId = 0;
                        int textWidth;
                        // Party members use getSimNameId as text. Map objects get a tooltip only
                        // when bit 2 of getUnitAttack is set, using getUnitDefense. The width is
                        // the text width plus 10; the height is fixed at 14.
                        if (isUnitIndex(hovered)) {
                            tooltipTextId = getSimNameId(hovered - objectCount);
                            tooltipWidth = (byte) ((textWidth = GameUtil.textWidth(getHandle(tooltipTextId), 0)) + 10);
                            tooltipHeight = 14;
                            showTooltip = 1;
                        } else if ((getUnitAttack(hovered) & 2) == 0) {
                            showTooltip = 0;
                        } else {
                            tooltipTextId = getUnitDefense(hovered);
                            tooltipWidth = (byte) ((textWidth = GameUtil.textWidth(getHandle(tooltipTextId), 0)) + 10);
                            tooltipHeight = 14;
                            showTooltip = 1;
                        }
                    } else {
                        showTooltip = 0;
                    }
                    // Opening a tooltip starts its 1000-unit lifetime and marks it shown.
                    if (showTooltip != 0) {
                        tooltipTimer = 1000;
                        tooltipShown = true;
                    }
                }
            } else {
                hideTooltip = 1;
            }
            if (hideTooltip != 0) {
                tooltipShown = false;
            }
            if (cursorGliding) {
                // Stop once the cursor has passed its destination
                tempPos[0] = cursorDestX - cursorPosX;
                tempPos[1] = cursorDestY - cursorPosY;
                tempVel[0] = cursorVelX;
                tempVel[1] = cursorVelY;
                // A negative dot product means the remaining distance points against the velocity,
                // so the destination was passed. For example, remaining (-1, 0) against velocity
                // (3145, 0) gives -3145, and the cursor is placed exactly on the destination.
                if (dotProduct(tempPos, tempVel) < 0) {
                    cursorGliding = false;
                    cursorPosX = cursorDestX;
                    cursorPosY = cursorDestY;
                    cursorVelY = 0;
                    cursorVelX = 0;
                    cursorInputY = 0;
                    cursorInputX = 0;
                }
            }
            // The hover is dropped only after a direction was pressed and hoverTimer has run out,
            // so a short tap keeps the object selected for 350 units.
            if (!cursorGliding && hoverTimer <= 0 && (heldDirX != 0 || heldDirY != 0)) {
                snapTarget = -1;
                hoverTimer = 0;
            }
            if (snapTarget != -1) {
                cursorFrameIndex = 1;
            } else {
                cursorFrameIndex = 0;
            }
            int stepA = dtA;
            int stepB = dtA;
            short[] flags = objectFlags;
            short[] slots = objectSlots;
            short[] kinds = objectKinds;
            boolean[] active = activeFlags;
            Appearance[] appearances = objectSprites;
            int obj = objectCount;
            // Counting down visits every map object; objects flagged 0x10 or without kind bit 2
            // are skipped.
            while (--obj >= 0) {
                if ((flags[obj] & 0x10) == 0 && (kinds[obj] & 2) != 0) {
                    // Objects with their active flag set run their effect slots instead of their
                    // handler; a finished effect is ended through endUnitEffect.
                    if (active[obj]) {
                        short localId = toLocalId(obj);
                        int elapsed = stepB;
                        short effectOwner = localId;
                        // All 10 slots are scanned, so one owner may hold several effects.
                        for (int effect = 0; effect < 10; effect++) {
                            if (unitEffectOwners[effect] == effectOwner) {
                                unitEffectSprites[effect].update(elapsed);
                                if (unitEffectSprites[effect].isFinished()) {
                                    removeEffect(unitEffectOwners[effect]);
                                }
                            }
                        }
                        continue;
                    }
                    appearances[slots[obj]].update(stepB);
                }
            }
            // Party animations advance every frame; the full character update follows after the AI
            // below.
            for (int member = 0; member < 3; member++) {
                sims[activeSlots[member]].animate(stepB);
            }
            int stepC = stepA;
            Sim[] partySims = sims;
            // Every 3000 units the companions are re-evaluated. One failing checkState(647) has
            // its action cleared. Otherwise computeFlags chooses new flags, with bit 4 removed in
            // minigame mode, and nothing is applied when no flags remain.
            if ((companionTimer += stepC) > 3000) {
                companionTimer = 0;
                for (int idx = 1; idx < 3; idx++) {
                    byte slotId = activeSlots[idx];
                    if (!partySims[slotId].checkState(647)) {
                        partySims[slotId].clearAction();
                    } else {
                        int flagsFor = computeFlags(slotId);
                        if (isMinigameMode()) {
                            flagsFor &= ~4;
                        }
                        if (flagsFor != 0) {
                            partySims[slotId].applyFlags(flagsFor);
                        }
                    }
                }
            }
            Sim leader = partySims[0];
            // With freeWill set, the leader waits 20000 units, then gets fresh flags whenever
            // idle, with the low three bits cleared in minigame mode. Without it, the leader's
            // action is cleared and the update loop below starts at party entry 1.
            if (freeWill) {
                if ((leaderAiDelay > 20000 ? 1 : 0) != 0) {
                    if (leader.isIdle()) {
                        int flagsFor = computeFlags(0);
                        if (isMinigameMode()) {
                            flagsFor &= ~7;
                        }
                        leader.applyFlags(flagsFor);
                    }
                } else {
                    leaderAiDelay += stepC;
                }
            } else {
                leader.clearAction();
            }
            int first = freeWill ? 0 : 1;
            for (; first < 3; first++) {
                partySims[activeSlots[first]].update(stepC);
            }
            if ((positionFlags & 2) != 0) {
                // Refresh the projected (screen) position of every object that moved
                short[] flags2 = objectFlags;
                int[] posXs = objectX;
                int[] posYs = objectY;
                short[] tilesX = projectedX;
                short[] tilesY = projectedY;
                int moved = 0;
                int obj2 = objectCount;
                while (--obj2 >= 0) {
                    if ((flags2[obj2] & 0x40) != 0) {
                        moved = 1;
                        flags2[obj2] &= ~0x40;
                        // projectToScreen leaves its result in projectResultX and projectResultY, which become
                        // the object's tile position.
                        projectToScreen(posXs[obj2], posYs[obj2]);
                        tilesX[obj2] = projectResultX;
                        tilesY[obj2] = projectResultY;
                    }
                }
                if (moved != 0) {
                    // Bit 1 reports that tile positions changed; clearing bit 2 means the refresh
                    // runs again only when requested.
                    positionFlags |= 1;
                }
                positionFlags &= ~2;
            }
            turnCounter += stepA;
            int targetX;
            int targetY;
            // -1 follows the cursor and -2 a fixed point at (88, 102). Map objects use their
            // corner converted through projectToScreen; other indices use their tile position raised
            // by 20.
            if (cameraTarget == -1) {
                targetX = cursorPosX;
                targetY = cursorPosY;
            } else if (cameraTarget == -2) {
                targetX = 5767168;
                targetY = 6684672;
            } else if (cameraTarget < objectCount) {
                int posX = objectX[cameraTarget];
                int posY = objectY[cameraTarget];
                int size = objectSizes[cameraTarget] & 0xffff;
                int cornerX;
                int cornerY;
                if ((objectFlags[cameraTarget] & 8) != 0) {
                    // A byte of 8 gives 8 << 14, which is 2 units in 16.16; mirrored objects take
                    // x from the high byte.
                    cornerX = posX - ((size >> 8 & 0xff) << 14);
                    cornerY = posY - ((size & 0xff) << 14);
                } else {
                    cornerX = posX - ((size & 0xff) << 14);
                    cornerY = posY - ((size >> 8 & 0xff) << 14);
                }
                projectToScreen(cornerX, cornerY);
                targetX = projectResultX << 16;
                targetY = projectResultY << 16;
            } else {
                targetX = projectedX[cameraTarget] << 16;
                targetY = projectedY[cameraTarget] - 20 << 16;
            }
            cameraTargetY = targetY;
            // Subtracting (88, 102) in 16.16 puts the target at that point of the view.
            int scrollX = targetX - 5767168;
            int scrollY = targetY - 6684672;
            if (cameraBiasX != 0) {
                scrollX += cameraBiasX > 0 ? 5767168 - cameraBiasX : -(5767168 + cameraBiasX);
            }
            if (cameraBiasY != 0) {
                scrollY += cameraBiasY > 0 ? 6684672 - cameraBiasY : -(6684672 + cameraBiasY);
            }
            // Scroll stays within 0..cameraMaxX and 0..cameraMaxY.
            int clampedX = clampInt(scrollX, 0, cameraMaxX);
            int clampedY = clampInt(scrollY, 0, cameraMaxY);
            int deltaX = clampedX - cameraX;
            int deltaY = clampedY - cameraY;
            int absX = deltaX >= 0 ? deltaX : -deltaX;
            int absY = deltaY >= 0 ? deltaY : -deltaY;
            // Distances under 157286 (2.4 units) on an axis are ignored, so the camera stops
            // instead of creeping.
            if (absX < 157286) {
                deltaX = 0;
            }
            if (absY < 157286) {
                deltaY = 0;
            }
            int moveX;
            int moveY;
            // cameraMoving records whether the camera is still moving.
            if (deltaX == 0 && deltaY == 0) {
                moveY = 0;
                moveX = 0;
                cameraMoving = false;
            } else {
                // Otherwise the camera moves a share of the remaining distance each frame:
                // fixedMul with 98304 (1.5 in 16.16), then timeScale. The steps shrink as the
                // camera closes in.
                moveX = fixedMul(timeScale, fixedMul(deltaX, 98304));
                moveY = fixedMul(timeScale, fixedMul(deltaY, 98304));
                cameraMoving = true;
            }
            cameraX = clampInt(cameraX + moveX, 0, cameraMaxX);
            cameraY = clampInt(cameraY + moveY, 0, cameraMaxY);
            int clockStepB = dtA;
            // Only totals above 1000 carry; exactly 1000 waits for the next frame.
            if ((clockMillis += dtA) > 1000) {
                int seconds = clockMillis / 1000;
                clockMillis -= seconds * 1000;
                gameClock += seconds;
            }
            // In minigame mode the player's slot is left out of the stat drift.
            int skipPlayer = gameMode == 2 ? 1 : 0;
            int regenStep = clockStepB;
            if (!softBarHidden) {
                gameTicks += regenStep;
                if (penaltyTimer > 0) {
                    penaltyTimer = Math.max(0, penaltyTimer - regenStep);
                }
                if (gameTicks > 500) {
                    // Drift the stats of each party member
                    gameTicks = 0;
                    short[] rates = statDriftTable;
                    int member = 3;
                    while (--member >= 0) {
                        byte slotId = activeSlots[member];
                        // Slots whose unit is in state 0 are skipped as well.
                        if (skipPlayer != 0 && slotId == 0 || scriptPlayers[slotId] != null && scriptPlayers[slotId].getCurrentAction() == 0) {
                            continue;
                        }
                        short[] memberStats = simNeeds[slotId];
                        int stat = 0;
                        int base = 0;
                        while (stat < 3) {
                            // On level 2, companions' stat 1 does not drift.
                            if (slotId == 0 || currentLevel != 2 || stat != 1) {
                                int rate;
                                // Example: a base rate of 2 gives 512, plus randomRange(-12, 0).
                                // Below the low threshold the change is scaled by entry 6 and
                                // above the high one by entry 7. The result is added after >> 8,
                                // so a change of 500 raises the stat by 1.
                                int change = (rate = rates[base + 1] << 8) + randomRange(-12, 0);
                                short value;
                                if ((value = memberStats[stat]) < rates[base + 4]) {
                                    change = fixedMul(change, rates[base + 6] << 8);
                                } else if (value > rates[base + 5]) {
                                    change = fixedMul(change, rates[base + 7] << 8);
                                }
                                memberStats[stat] = (short) clampInt(value + (change >> 8), 0, 25600);
                                if (slotId == 0) {
                                    int statIndex = stat;
                                    short playerState;
                                    // Warnings and the restart apply only in player states other
                                    // than 0 and 2 and with no penalty running; states 0 and 2
                                    // restart the 10000 penalty.
                                    if ((playerState = scriptPlayers[0].getCurrentAction()) != 0 && playerState != 2) {
                                        if (penaltyTimer <= 0) {
                                            short[] heroStats;
                                            // When stat 0 or stat 1 reaches 0, the HUD is reset,
                                            // both stats are refilled to 19200, and the level
                                            // chosen through professionStartLevels starts.
                                            if ((heroStats = simNeeds[0])[1] == 0 || heroStats[0] == 0) {
                                                startVibration(4);
                                                showInfoPanel(-1);
                                                clearUnlock(22);
                                                heroStats[0] = 19200;
                                                heroStats[1] = 19200;
                                                byte level = getLookField(0, 4);
                                                startLevel(professionStartLevels[level]);
                                            }
                                            short current = heroStats[statIndex];
                                            // For stat 1, values below 2560 unlock item 21 and
                                            // values from 2560 up to 7680 unlock item 20. Values
                                            // above 7680 clear 20, and values above 2560 clear 21.
                                            // Stat 0 mirrors this with items 19 and 18.
                                            if (statIndex == 1) {
                                                if (current < 2560) {
                                                    if (!isItemUnlocked(21)) {
                                                        unlockItem(21, 0, 0);
                                                    }
                                                } else if (current < 7680 && !isItemUnlocked(20)) {
                                                    unlockItem(20, 0, 0);
                                                }
                                                if (current > 7680) {
                                                    clearUnlock(20);
                                                }
                                                if (current > 2560) {
                                                    clearUnlock(21);
                                                }
                                            } else if (statIndex == 0) {
                                                if (current < 2560) {
                                                    if (!isItemUnlocked(19)) {
                                                        unlockItem(19, 0, 0);
                                                    }
                                                } else if (current < 7680 && !isItemUnlocked(18)) {
                                                    unlockItem(18, 0, 0);
                                                }
                                                if (current > 7680) {
                                                    clearUnlock(18);
                                                }
                                                if (current > 2560) {
                                                    clearUnlock(19);
                                                }
                                            }
                                        }
                                    } else {
                                        penaltyTimer = 10000;
                                    }
                                }
                            }
                            stat++;
                            base += 8;
                        }
                    }
                }
            }
            int effectStep = dtA;
            // All 25 slots run every frame. Kind 16 is a plain timer ending at 1100; other kinds
            // end with their sprite, and slots without a sprite are skipped.
            for (int effect = 0; effect < 25; effect++) {
                switch (effectTypes[effect]) {
                    case 16:
                        effectElapsed[effect] += effectStep;
                        if (effectElapsed[effect] >= 1100) {
                            removeEffect(effectOwners[effect], effectTypes[effect]);
                        }
                        break;
                    default:
                        if (effectSprites[effect] != null) {
                            effectSprites[effect].update(effectStep);
                            if (effectSprites[effect].isFinished()) {
                                removeEffect(effectOwners[effect], effectTypes[effect]);
                            }
                        }
                        break;
                }
            }
            panelSpeed = fixedMul(timeScale, 2097152);
            short[] playerStats = simNeeds[0];
            int anyLow = 0;
            // The hysteresis keeps a flag steady while its stat sits exactly on 8960.
            for (int stat = 0; stat < 3; stat++) {
                if (playerStats[stat] < 8960) {
                    statLow[stat] = true;
                    anyLow = 1;
                } else if (playerStats[stat] > 8960) {
                    statLow[stat] = false;
                }
            }
            // While the music state is 2, the warning panel keeps its size.
            if (statPanelState != 2) {
                if (anyLow == 0) {
                    statPanelTargetWidth = 0;
                } else {
                    // Example: with stats 0 and 2 low, 3 + 11 + 3 + 9 = 26; removing the leading
                    // gap gives 23.
                    int width = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        if (statLow[channel]) {
                            width += 3 + statLabelWidths[channel];
                        }
                    }
                    if (width > 0) {
                        width -= 3;
                    }
                    statPanelTargetWidth = width << 16;
                }
                // Within max(1 unit, 2 × panelSpeed) the panel snaps to its target; otherwise it
                // moves one panelSpeed toward it.
                int maxStep = Math.max(65536, panelSpeed << 1);
                if (Math.abs(statPanelTargetWidth - statPanelWidth) <= maxStep) {
                    statPanelWidth = statPanelTargetWidth;
                } else {
                    int dir = 1;
                    if (statPanelTargetWidth < statPanelWidth) {
                        dir = -1;
                    }
                    statPanelWidth += dir * panelSpeed;
                }
            }
            // With no low stat and the state at 2, nothing changes.
            if (anyLow != 0 || statPanelState != 2) {
                switch (statPanelState) {
                    case 0:
                        if (anyLow == 0) {
                            statPanelState = 1;
                        }
                        // Fades down to the floor of 181 in 16.16, then enters state 3.
                        if ((statPanelY -= panelSpeed) <= 11862016) {
                            statPanelY = 11862016;
                            statPanelState = 3;
                        }
                        break;
                    case 1:
                        if (!inMinigame && anyLow != 0) {
                            statPanelState = 0;
                        }
                        // Rises to the ceiling of 204 in 16.16, then rests in state 2.
                        if ((statPanelY += panelSpeed) >= 13369344) {
                            statPanelY = 13369344;
                            statPanelState = 2;
                        }
                        break;
                    case 2:
                        // The low warning restarts only after turnCounter passes 2500.
                        if (!inMinigame && anyLow != 0 && turnCounter > 2500) {
                            startVibration(4);
                            statPanelState = 0;
                        }
                        break;
                    case 3:
                        // Each low stat's channel id goes to unlockItem together with 750, every
                        // frame this state lasts.
                        for (int channel = 0; channel < 3; channel++) {
                            if (statLow[channel]) {
                                unlockItem(statWarningItems[channel], 0, 750);
                            }
                        }
                        if (anyLow == 0) {
                            statPanelState = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The timer only runs while the menu is not dirty; an expired or missing message
            // closes the panel in both directions.
            if (!menuLayoutDirty && (infoPanelTimer -= frameDelay) < 0) {
                infoPanelId = -1;
            }
            if (infoPanelTimer <= 0 || infoPanelId < 0) {
                infoPanelTargetW = 0;
                infoPanelTargetH = 0;
            }
            // 2621440 is 40 in 16.16; the width moves at twice this speed and the height at this
            // speed.
            int messageSpeed = fixedMul(timeScale, 2621440);
            int maxMessageStep = Math.max(65536, messageSpeed << 2);
            if (Math.abs(infoPanelTargetW - infoPanelW) <= maxMessageStep) {
                infoPanelW = infoPanelTargetW;
            } else {
                int dir = 1;
                if (infoPanelTargetW < infoPanelW) {
                    dir = -1;
                }
                infoPanelW += dir * (messageSpeed << 1);
            }
            if (Math.abs(infoPanelTargetH - infoPanelH) <= maxMessageStep) {
                infoPanelH = infoPanelTargetH;
            } else {
                int dir = 1;
                if (infoPanelTargetH < infoPanelH) {
                    dir = -1;
                }
                infoPanelH += dir * messageSpeed;
            }
            if ((infoPanelSpace = infoPanelH >> 16) > 0) {
                infoPanelSpace += 3;
            }
            // The first order takes 21 and each further order 15, so three orders need 51. When
            // the message panel is open, this is capped at 176 minus its width minus 8.
            int queueHeight = 0;
            if (commandCount > 0) {
                queueHeight += 21;
            }
            for (int order = 1; order < commandCount; order++) {
                queueHeight += 15;
            }
            if (infoPanelW > 0) {
                int limit = 176 - (infoPanelW >> 16) - 2 - 6;
                if (queueHeight > limit) {
                    queueHeight = limit;
                }
            }
            queuePanelTarget = queueHeight << 16;
            int maxQueueStep = Math.max(65536, panelSpeed << 2);
            if (Math.abs(queuePanelTarget - queuePanelSize) <= maxQueueStep) {
                queuePanelSize = queuePanelTarget;
            } else {
                int dir = 1;
                if (queuePanelTarget < queuePanelSize) {
                    dir = -1;
                }
                queuePanelSize += dir * (panelSpeed << 1);
            }
            // queuePanelSpace drops to 0 only once the queue panel has fully closed.
            if (queuePanelSize == queuePanelTarget && queuePanelSize == 0) {
                queuePanelSpace = 0;
            } else {
                queuePanelSpace = 20;
            }
            // The map is drawn after every position and panel of this frame has moved.
            drawMap();
        }
        switch (gameMode) {
            case 0:
                // Map input runs only with no dialog and no pending action.
                if (!dialogActive && hasPending == 0) {
                    if (!aimEnabled) {
                        // Screen position is the cursor minus the scroll, converted from 16.16 to
                        // whole pixels.
                        int screenX = cursorPosX - cameraX >> 16;
                        int screenY = cursorPosY - cameraY >> 16;
                        drawIcon(cursorFrames[cursorFrameIndex], screenX, screenY);
                        if (tooltipShown) {
                            int tipY = screenY;
                            int tipX = screenX;
                            byte width = tooltipWidth;
                            byte height = tooltipHeight;
                            // The box sits above and to the left of the cursor: its width plus 4
                            // to the left and its height plus 2 above. The text is centred
                            // horizontally in it.
                            int boxX = tipX - (width + 4);
                            int boxY = tipY - (height + 2);
                            graphics.setColor(13128498);
                            fillRect(boxX, boxY, width, height);
                            graphics.setColor(2624001);
                            drawOutline(boxX, boxY, width - 1, height - 1);
                            GameUtil.drawText(boxX + (width >> 1), boxY + (height >> 1) - 4 + 1, getHandle(tooltipTextId), 0, 17);
                        }
                    }
                    // Results 2 and 3 open screens 6 and 5 and skip cursor handling for this
                    // frame.
                    switch (pollSoftKeys(2, 3)) {
                        case 2:
                            changeState(6, 0);
                            break;
                        case 3:
                            changeState(5, 0);
                            break;
                        default:
                            if (!aimEnabled) {
                                int clicked = 0;
                                // A latch set during a drag expires with hoverTimer.
                                if (clickLatched && hoverTimer <= 0) {
                                    clickLatched = false;
                                }
                                heldDirY = 0;
                                heldDirX = 0;
                                // Mask 648 sets heldDirX to -1 and 1296 sets it to 1; 416 sets heldDirY
                                // to 1 and 1600 sets it to -1. The first of each pair wins.
                                if (isHeld(648)) {
                                    heldDirX = -1;
                                } else if (isHeld(1296)) {
                                    heldDirX = 1;
                                }
                                if (isHeld(416)) {
                                    heldDirY = 1;
                                } else if (isHeld(1600)) {
                                    heldDirY = -1;
                                }
                                // A click counts only when no direction is held.
                                if (heldDirX == 0 && heldDirY == 0) {
                                    if (isFlagPressed(1)) {
                                        clicked = 1;
                                    }
                                } else if (!clickLatched) {
                                    int moveX = heldDirX;
                                    int moveY = heldDirY;
                                    int moveXCopy = moveX;
                                    hoverTimer = 350;
                                    boolean latched;
                                    if (cursorGliding) {
                                        latched = true;
                                    } else {
                                        tooltipTimer = 0;
                                        if (moveXCopy != 0) {
                                            // Each held direction requests 3145 per unit of step.
                                            // The y sign is flipped, so heldDirY of 1 lowers
                                            // cursorPosY and moves the cursor up on screen.
                                            cursorInputX = moveXCopy > 0 ? 3145 : -3145;
                                        }
                                        if (moveY != 0) {
                                            cursorInputY = moveY > 0 ? -3145 : 3145;
                                        }
                                        if (!cursorGliding) {
                                            updateCursorSnap();
                                        }
                                        latched = false;
                                    }
                                    // During a drag, a direction only latches input until
                                    // hoverTimer expires.
                                    clickLatched = latched;
                                }
                                if (clicked != 0) {
                                    log(0, "PMCanvas.Cursor_clickedOnItem()( {0} )", snapTarget);
                                    int onItem;
                                    // Clicking an object stops any drag and builds its action
                                    // menu; clicking empty ground falls through to the walk order
                                    // below.
                                    if (snapTarget >= 0) {
                                        cursorGliding = false;
                                        onItem = 1;
                                    } else {
                                        onItem = 0;
                                    }
                                    if (onItem != 0) {
                                        // Build the action menu for the clicked object
                                        short itemId = snapTarget;
                                        log(0, "ScriptHelper_processClickOnItem( {0} )", itemId);
                                        clearStack();
                                        clearItems();
                                        menuLocked = false;
                                        int commandIndex;
                                        if ((commandIndex = indexOfShort(itemId, commandTargets, commandCount)) >= 0) {
                                            short[] queuedIds = commandIds;
                                        }
                                        boolean isUnit = isUnitIndex(itemId);
                                        // An object already targeted by a queued order gets only
                                        // its title and the single row (-2, 152).
                                        if (commandIndex >= 0) {
                                            short titleId;
                                            if (isUnit) {
                                                titleId = getSimNameId((byte) (itemId - objectCount));
                                            } else {
                                                titleId = getUnitDefense(itemId);
                                            }
                                            lastSelectedItem = titleId;
                                            enqueueAction(-2, 152, (byte) -1);
                                        } else if (isUnit) {
                                            int unitIndex;
                                            short titleId = getSimNameId(unitIndex = itemId - objectCount);
                                            eventCursor = titleId;
                                            lastSelectedItem = titleId;
                                            // An occupied party member offers only entry 125. A
                                            // companion (stockedSimId or isUnitRecruited) shows its
                                            // actions, or entry 5 if it has none. Any other member
                                            // shows its actions and every bit-2 item its rank may
                                            // use.
                                            boolean occupied = sims[unitIndex].isOccupied();
                                            int companion = unitIndex != stockedSimId && !isUnitRecruited(unitIndex) ? 0 : 1;
                                            int showActions = !occupied ? 1 : 0;
                                            int showItems = !occupied && companion == 0 ? 1 : 0;
                                            int actionCount = 0;
                                            int[] actions;
                                            if (showActions != 0 && (actions = buildChoiceList(unitIndex)) != null) {
                                                // Action lists are triples of id, data and icon,
                                                // ending at the array end or at an id of -1.
                                                for (int entry = 0; entry < actions.length && actions[entry] != -1; entry += 3) {
                                                    queueAction(actions[entry], actions[entry + 1], (byte) actions[entry + 2], -1);
                                                    actionCount++;
                                                }
                                            }
                                            if (showItems != 0) {
                                                short[] data = actionData;
                                                short[] offsets = actionOffsets;
                                                for (int item = 0; item < 159; item++) {
                                                    short itemFlags;
                                                    if (((itemFlags = data[offsets[item] + 1]) & 2) != 0) {
                                                        int unitCopy = unitIndex;
                                                        int itemCopy2 = item;
                                                        int slot = -1;
                                                        for (int candidate = 0; candidate < moveIds.length; candidate++) {
                                                            if (moveIds[candidate] == itemCopy2) {
                                                                slot = candidate;
                                                                break;
                                                            }
                                                        }
                                                        int rankBit;
                                                        // An item is left out only when its slot exists and
                                                        // has this unit's rank bit set.
                                                        if ((slot != -1 && ((rankBit = 1 << getRankIndex(0, unitCopy)) & hiddenRankMasks[slot]) != 0 ? 0
                                                                : 1) != 0) {
                                                            int category = -1;
                                                            // The category is the index of the lowest set bit
                                                            // among bits 3 to 9, so flags of 0x20 give 2.
                                                            if ((itemFlags & 0x3f8) != 0) {
                                                                int bits = (itemFlags & 0x3f8) >> 3;
                                                                int bit;
                                                                for (bit = 0; bit < 7 && (bits & 1) == 0; bit++, bits >>= 1) {}
                                                                category = bit;
                                                            }
                                                            queueAction(item, 0, findPairValue(item), category);
                                                        }
                                                    }
                                                }
                                            } else if (occupied) {
                                                queueAction(125, 0, (byte) -1, -1);
                                            } else if (companion != 0 && actionCount == 0) {
                                                queueAction(5, 0, (byte) -1, -1);
                                            }
                                            showInfoPanel(unitIndex);
                                        } else {
                                            // Map objects get their record's title, their script
                                            // actions, the linked item, pair entries for three
                                            // special ids, and the -3 row when allowed.
                                            short objectId = itemId;
                                            short[] table = objectRecords;
                                            short frame = objectRecordOffsets[objectId];
                                            short title = table[frame];
                                            lastSelectedItem = title;
                                            short localId;
                                            int[] actions;
                                            if ((actions = buildChoiceList(localId = toLocalId(objectId))) != null) {
                                                for (int entry = 0; entry < actions.length && actions[entry] != -1; entry += 3) {
                                                    enqueueAction(actions[entry], actions[entry + 1], (byte) actions[entry + 2]);
                                                }
                                            }
                                            short linked;
                                            // A negative link means no linked item.
                                            if ((linked = table[frame + 10]) >= 0) {
                                                enqueueAction(linked, actionData[actionOffsets[linked]], findPairValue(linked));
                                            }
                                            int special;
                                            switch (toLocalId(objectId)) {
                                                case 4107:
                                                case 8198:
                                                case 12299:
                                                    special = 1;
                                                    break;
                                                default:
                                                    special = 0;
                                                    break;
                                            }
                                            if (special != 0) {
                                                // Each pair occupies two entries, key first.
                                                int pairs = linkedItems.length >> 1;
                                                for (int pair = 0; pair < pairs; pair++) {
                                                    if (linkedItems[pair << 1] != currentLevel && isButtonDown(linkedItems[pair << 1])) {
                                                        enqueueAction(linkedItems[(pair << 1) + 1], 0, (byte) -1);
                                                    }
                                                }
                                            }
                                            short heldTarget;
                                            // With bit 4 set in the record's flags and the leader
                                            // not already targeting this object, the row (-3, 153)
                                            // is added unless the player stands on one of the
                                            // object's cells.
                                            if ((table[frame + 5] & 4) != 0 && ((heldTarget = sims[0].nextTargetId()) == -1 || heldTarget != objectId)) {
                                                short objectCopy2 = objectId;
                                                int standing;
                                                // Is the player standing on one of the object's cells?
                                                adjacency: {
                                                    if (!sims[0].isMoving()) {
                                                        int[] posXs = objectX;
                                                        int[] posYs = objectY;
                                                        int cellX = posXs[objectCopy2] >> 16;
                                                        int cellY = posYs[objectCopy2] >> 16;
                                                        short frame2 = objectRecordOffsets[objectCopy2];
                                                        short[] table2;
                                                        short cellCount = (table2 = objectRecords)[frame2 + 1];
                                                        int flipped = (objectFlags[objectCopy2] & 8) != 0 ? 1 : 0;
                                                        int cell = 0;
                                                        int cellIndex = frame2 + 11;
                                                        int countCopy = objectCount;
                                                        // Each cell offset is a packed byte pair added to
                                                        // the object's cell, with x from the low byte unless
                                                        // mirrored.
                                                        while (cell < cellCount) {
                                                            short offset = table2[cellIndex];
                                                            int checkX;
                                                            int checkY;
                                                            if (flipped != 0) {
                                                                checkX = cellX + (byte) (offset >> 8 & 0xff);
                                                                checkY = cellY + (byte) offset;
                                                            } else {
                                                                checkX = cellX + (byte) offset;
                                                                checkY = cellY + (byte) (offset >> 8 & 0xff);
                                                            }
                                                            // The player's position is the objectX/objectY entry
                                                            // at objectCount.
                                                            int playerObj = countCopy + 0;
                                                            if (posXs[playerObj] >> 16 == checkX && posYs[playerObj] >> 16 == checkY) {
                                                                standing = 1;
                                                                break adjacency;
                                                            }
                                                            cell++;
                                                            cellIndex++;
                                                        }
                                                    }
                                                    // Reached when no cell matches or the leader is
                                                    // moving, so a moving leader never counts as
                                                    // standing.
                                                    standing = 0;
                                                }
                                                if (standing == 0) {
                                                    enqueueAction(-3, 153, findPairValue(-3));
                                                }
                                            }
                                        }
                                        // The menu is finished, marked for layout with scroll
                                        // reset, and opened by switching to mode 1.
                                        updateHighlight();
                                        menuLayoutDirty = true;
                                        scrollPos = 0;
                                        setMode((byte) 1);
                                        break;
                                    }
                                    // Clicked on the ground: walk there unless a party member stands on that tile
                                    int posX = cursorPosX;
                                    int posY = cursorPosY;
                                    // The cursor is offset by (4, 2) units and projected onto two
                                    // skewed axes with 0.447 and 0.894 (29308 and 58617), then
                                    // divided by 468937, about 7.16.
                                    int relX = posX - 262144;
                                    int relY = posY - 131072;
                                    pickTileCol = fixedDiv(fixedMul(relX, 29308) - fixedMul(relY, -58617), 468937);
                                    pickTileRow = fixedDiv(fixedMul(relX, -29308) + fixedMul(relY, 58617), 468937);
                                    // Adding 32768, half a unit, before >> 16 rounds to the
                                    // nearest tile.
                                    int tileCol = pickTileCol + 32768 >> 16;
                                    int tileRow = pickTileRow + 32768 >> 16;
                                    // The walk order is sent only to a walkable tile that no
                                    // standing party member occupies; moving members do not block
                                    // it.
                                    if (isWalkable(tileCol, tileRow)) {
                                        int rowCopy = tileRow;
                                        int colCopy = tileCol;
                                        Sim[] party = sims;
                                        int[] posXs = objectX;
                                        int[] posYs = objectY;
                                        int member = 0;
                                        int count = objectCount;
                                        while (true) {
                                            int occupiedFlag;
                                            if (member < 3) {
                                                byte slotId;
                                                int objIndex = (slotId = activeSlots[member]) + count;
                                                if (party[slotId].isMoving() || posXs[objIndex] >> 16 != colCopy || posYs[objIndex] >> 16 != rowCopy) {
                                                    member++;
                                                    continue;
                                                }
                                                occupiedFlag = 1;
                                            } else {
                                                occupiedFlag = 0;
                                            }
                                            if (occupiedFlag == 0) {
                                                // Order -3 carries the tile column and row as its
                                                // byte arguments, with no target.
                                                dispatchOrder(-3, -1, (byte) tileCol, (byte) tileRow, (byte) -1);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                // An exit request ends with a transition and returns, so the queue, hold timer,
                // dialog and frame present are skipped.
                if (wasExiting) {
                    savePromptPending = false;
                    openConfirm(1, 0, 0, -1, 0, 0, -1);
                    return;
                }
                if (!dialogActive) {
                    // The queue ticks only without a dialog.
                    updateMessageTimer(frameStep);
                    if (!showCompletedQuest) {
                        int elapsed = frameStep;
                        int expired;
                        if (tutorialPending < 0) {
                            tutorialTime = 0;
                            expired = 0;
                        } else if ((tutorialTime += elapsed) > tutorialPendingTime) {
                            if (tutorialPending == 1 || tutorialPending == 2) {
                                setMode((byte) 3);
                            }
                            byte action = tutorialPending;
                            changeState(15, action);
                            tutorialPending = -1;
                            expired = 1;
                        } else {
                            expired = 0;
                        }
                        if (expired != 0) {
                            // Firing the action returns before the dialog is rendered and the
                            // frame presented.
                            return;
                        }
                    }
                }
                break;
            case 1:
                {
                    // Layout is redone while the menu is dirty, and is held back until the message
                    // panel has finished growing.
                    if (menuLayoutDirty) {
                        int menuX = 48;
                        int menuY = 0;
                        switch (menuSide) {
                            case 0:
                                menuX = 92;
                                menuY = 6 + livesBoxBottom;
                                break;
                            case 1:
                                menuX = 5;
                                if (infoPanelSpace <= 0 && queuePanelSpace <= 0) {
                                    break;
                                }
                                menuY = 6 + Math.max(infoPanelSpace, queuePanelSpace);
                                break;
                            default:
                                break;
                        }
                        if (getMenuListHeight() < 185 - menuY) {
                            // A short menu is centred in the space down to 185. For example, menuY
                            // 6 with a height of 100 adds (179 - 100) >> 1 = 39.
                            menuY += 185 - menuY - getMenuListHeight() >> 1;
                        }
                        if (infoPanelH >= infoPanelTargetH) {
                            menuSelection = drawList(menuX, menuY, 79, 185 - menuY, lastSelectedItem, items, itemIcons, 5000, 5, -1, -1);
                        }
                    }
                    int done = 0;
                    int direction = 1;
                    if (menuItemCount == 0) {
                        direction = -1;
                    }
                    int inputResult;
                    // A result of 0 closes the menu, unless menuLocked, in which case submenu -1
                    // opens and the menu stays.
                    if ((inputResult = pollSoftKeysOrFire(direction, 0, true)) == 0) {
                        if (menuLocked) {
                            restoreState(-1);
                            break;
                        }
                        done = 1;
                    }
                    int selection = menuSelection;
                    // A chosen row runs its command, examines the object or opens a submenu; only
                    // a submenu keeps the menu open.
                    if (done == 0 && selection >= 0) {
                        short itemId = snapTarget;
                        int selectionCopy = selection;
                        short command;
                        int handled;
                        if ((command = stackItemIds[selection]) != -1) {
                            if (command != -2) {
                                if (queueEnabled) {
                                    issueOrder(command, itemId);
                                }
                                if ((byte) stackFlags[selectionCopy] != -1) {
                                    queueEnabled = false;
                                }
                            } else {
                                cancelQueued(itemId);
                            }
                            handled = 1;
                        } else {
                            restoreState(selectionCopy);
                            handled = 0;
                        }
                        if (handled != 0) {
                            done = 1;
                        }
                    }
                    // Closing returns to map mode.
                    if (done != 0) {
                        initMapState();
                        setMode((byte) 0);
                        resetSnap();
                    }
                    break;
                }
            case 2:
                // In minigame mode the queue keeps running while extraCount picks which countdown
                // resolves. The left soft key pauses it: the pause menu's mode 1 returns here
                // through init mode 2.
                updateMessageTimer(frameStep);
                if (pollSoftKeys(-1, 3) == 3) {
                    changeState(5, 1);
                }
                switch (currentMinigame) {
                    case 0:
                        if ((forgeProgress += frameDelay) > 4000) {
                            // Success needs nextRandom() % 100 below 75. It plays sound 5, sets
                            // animation 11 and reports 1; failure sets animation 19 and reports 0.
                            // Either way the mode returns to 0.
                            if (forgeSuccess = nextRandom() % 100 < 75) {
                                playSoundById(5);
                            }
                            if (forgeSuccess) {
                                sims[0].setAnimation(11);
                                notifyEvent(1, -1, 0, 1, minigameParam);
                                // playSound(n, 1) here is the same call the other minigames make through playSoundById(n).
                                playSound(1, 1);
                            } else {
                                sims[0].setAnimation(19);
                                notifyEvent(1, -1, 0, 0, minigameParam);
                                playSound(2, 1);
                            }
                            finishForge(false);
                            setMode((byte) 0);
                            clearInput();
                            restoreCameraTarget(false);
                        }
                        break;
                    case 1:
                        // Resolves after 2000 units, half the limit of minigames 0 and 2.
                        if ((stealProgress += frameDelay) > 2000) {
                            if (stealSuccess = nextRandom() % 100 < 75) {
                                playSoundById(5);
                            }
                            if (stealSuccess) {
                                sims[0].setAnimation(11);
                                notifyEvent(1, -1, 1, 1, minigameParam);
                                playSoundById(1);
                            } else {
                                sims[0].setAnimation(19);
                                notifyEvent(1, -1, 1, 0, minigameParam);
                                playSoundById(2);
                            }
                            finishStealing(false);
                            setMode((byte) 0);
                            clearInput();
                            restoreCameraTarget(false);
                        }
                        break;
                    case 2:
                        if ((horseProgress += frameDelay) > 4000) {
                            if (horseSuccess = nextRandom() % 100 < 75) {
                                playSoundById(5);
                            }
                            if (horseSuccess) {
                                sims[0].setAnimation(11);
                                notifyEvent(1, -1, 2, 1, minigameParam);
                                playSoundById(1);
                            } else {
                                sims[0].setAnimation(19);
                                notifyEvent(1, -1, 2, 0, minigameParam);
                                playSoundById(2);
                            }
                            finishHorseKeeping(false);
                            setMode((byte) 0);
                            clearInput();
                            restoreCameraTarget(false);
                        }
                        break;
                    case 3:
                        if ((brewingProgress += frameDelay) > 2000) {
                            if (brewingSuccess = nextRandom() % 100 < 75) {
                                playSoundById(5);
                            }
                            if (brewingSuccess) {
                                sims[0].setAnimation(11);
                                notifyEvent(1, -1, 3, 1, minigameParam);
                                playSoundById(1);
                            } else {
                                sims[0].setAnimation(19);
                                notifyEvent(1, -1, 3, 0, minigameParam);
                                playSoundById(2);
                            }
                            finishBrewing(false);
                            setMode((byte) 0);
                            clearInput();
                            restoreCameraTarget(false);
                        }
                        break;
                    case 4:
                        // Combat waits 5000 units and then resets both characters' animations to 0
                        // instead of playing a result animation.
                        if ((combatProgress += frameDelay) > 5000) {
                            attackOutcome = 2;
                            if (nextRandom() % 100 < 75) {
                                attackOutcome = 0;
                            }
                            if (attackOutcome == 0) {
                                playSoundById(5);
                            }
                            if (attackOutcome == 0) {
                                notifyEvent(1, -1, 4, 1, minigameParam);
                                playSoundById(1);
                            } else if (attackOutcome == 2) {
                                notifyEvent(1, -1, 4, 0, minigameParam);
                                playSoundById(2);
                            }
                            sims[combatOpponent].setAnimation(0);
                            sims[0].setAnimation(0);
                            setMode((byte) 0);
                            finishCombat(false);
                            clearInput();
                            restoreCameraTarget(false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Dialog and frame presentation come last; the early returns above skip both for that
        // frame.
        drawConfirm();
        presentFrame();
    }

    private static void drawMap() {
        resetClip();
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        // The block cache is created lazily on the first draw.
        if (blockCacheStamp == null) {
            startBuffers();
        }
        // Fallback grid origin, used when no cached block is visible.
        int startX = camX - 22;
        int startY = camY - 20;
        // align the cache grid to a cached block that is still on screen
        int bufIndex = 0;
        // Looks for a cached block overlapping the view. Its position is then stepped back in
        // whole blocks until it lies at or above-left of the camera, so the new grid lines up with
        // the cached one and those blocks are reused, not redrawn. Example: a block at x 100 with
        // the camera at 30 steps 100, 55, 10.
        while (bufIndex < blockCacheX.length) {
            int bx = blockCacheX[bufIndex];
            int by = blockCacheY[bufIndex];
            if (bx - camX >= 176 || by - camY >= 204 || bx - camX + 45 < 0 || by - camY + 41 < 0) {
                bufIndex++;
                continue;
            }
            startX = bx;
            for (startY = by; startY > camY; startY -= 41) {}
            for (; startX > camX; startX -= 45) {}
            break;
        }
        // Walks the grid of block positions covering the view, left to right, then top to bottom.
        for (int ly = startY; ly < camY + 204; ly += 41) {
            for (int lx = startX; lx < camX + 176; lx += 45) {
                // reuse the block already cached here, else the least recently used one
                int bestCost = 999999;
                int bestSlot = -1;
                // One pass finds both an exact position match and the slot with the smallest
                // stamp. A match breaks out with cost -1, which marks that no redraw is needed.
                for (int slot = 0; slot < blockCacheX.length; slot++) {
                    if (blockCacheStamp[slot] < bestCost) {
                        bestCost = blockCacheStamp[slot];
                        bestSlot = slot;
                    }
                    if (blockCacheX[slot] == lx && blockCacheY[slot] == ly) {
                        bestSlot = slot;
                        bestCost = -1;
                        break;
                    }
                }
                // Cache miss: the chosen slot is overwritten with this block's tiles, drawn into
                // image slot + 1742 until setGraphicsTarget(-1) restores the screen.
                if (bestCost >= 0) {
                    int tileY = ly;
                    int tileX = lx;
                    int slot = bestSlot;
                    setGraphicsTarget(slot + 1742);
                    int originY = tileY;
                    int originX = tileX;
                    if (clearColor >= 0) {
                        int color = clearColor;
                        graphics.setColor(color);
                        fillRect(0, 0, 176, 204);
                    }
                    int[] cells = mapCells;
                    short[] firstIds = tileFirstIds;
                    short[] baseIds = tileImageBases;
                    // Cells are 8 pixels wide and 4 high, so a pixel origin maps to a cell by >> 3
                    // and >> 2. Then 7 columns and 12 rows cover a 45 by 41 block at any offset,
                    // clipped to the map edges. Example: origin (100, 50) gives columns 12 to 18
                    // and rows 12 to 23.
                    int startCol = Math.max(0, originX >> 3);
                    int startRow = Math.max(0, originY >> 2);
                    byte cols = mapCols;
                    byte rows = mapRows;
                    int endCol = startCol + 5 + 2;
                    int endRow = startRow + 10 + 2;
                    if (endCol > cols) {
                        endCol = cols;
                    }
                    if (endRow > rows) {
                        endRow = rows;
                    }
                    int row = startRow;
                    int rowBase = startRow * cols;
                    while (row < endRow) {
                        int cellIndex = rowBase + startCol;
                        int col = startCol;
                        while (col < endCol) {
                            // Cell position relative to the block origin, so tiles land in block
                            // coordinates.
                            int dx = (col << 3) - originX;
                            int dy = (row << 2) - originY;
                            int info = cells[cellIndex];
                            // each cell packs two tiles of 16 bits: id, layer and flip bits; the
                            // shift brings the upper tile entry into the low 16 bits for the
                            // second pass, also after a skipped layer-2 entry
                            for (int half = 0; half < 2; half++, info >>= 16) {
                                int cellId;
                                // Low 10 bits hold the tile id plus one, with 0 meaning empty;
                                // bits 10-11 hold the layer and bits 14-15 the orientation.
                                // Example: 0x4003 is tile 2 on layer 0 with orientation 1. Layer 2
                                // draws nothing.
                                if ((cellId = info & 0x3ff) > 0) {
                                    cellId--;
                                    int layer;
                                    if ((layer = (info & 0xc00) >> 10) == 2) {
                                        continue;
                                    }
                                    // Map id to image id: subtract the layer's first map id, then
                                    // add its base image id.
                                    int frame = cellId - firstIds[layer];
                                    int drawId = frame + baseIds[layer];
                                    // Orientations 1 to 3 call drawSprite with a mirror flag and a
                                    // 0 or 180 argument, shifting the anchor by the cell width 8
                                    // and/or height 4.
                                    switch ((info & 0xc000) >> 14) {
                                        case 0:
                                            drawIcon(drawId, dx, dy);
                                            break;
                                        case 1:
                                            drawSprite(drawId, dx + 8, dy, true, 0);
                                            break;
                                        case 2:
                                            drawSprite(drawId, dx, dy + 4, true, 180);
                                            break;
                                        case 3:
                                            drawSprite(drawId, dx + 8, dy + 4, false, 180);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            col++;
                            cellIndex++;
                        }
                        row++;
                        rowBase += cols;
                    }
                    // Records the block's position so later frames find it by exact match.
                    blockCacheX[slot] = tileX;
                    blockCacheY[slot] = tileY;
                    setGraphicsTarget(-1);
                }
                // Every visible block, cached or fresh, is drawn at its map position minus the
                // camera and stamped with the current value, so blocks used this frame are the
                // last to be evicted.
                drawIcon(bestSlot + 1742, blockCacheX[bestSlot] - camX, blockCacheY[bestSlot] - camY);
                blockCacheStamp[bestSlot] = blockCacheClock;
            }
        }
        blockCacheClock++;
        // re-sort the draw order so that objects behind are drawn first
        if ((positionFlags & 1) != 0) {
            short[] order = drawOrder;
            short[] flags = objectFlags;
            int[] posX = objectX;
            int[] posY = objectY;
            short[] sizes = objectSizes;
            int first = drawIndex;
            int length = order.length;
            short objA;
            // For each object A, later objects B that overlap it are moved to just before A, with
            // insertAt advancing past each move, so they are drawn earlier and appear behind A.
            for (; first < length && (objA = order[first]) >= 0; first++) {
                int x1 = posX[objA];
                int y1 = posY[objA];
                int size1 = sizes[objA] & 0xffff;
                int left1 = x1 - ((size1 & 0xff) << 15);
                int top1 = y1 - ((size1 & 0xff00) << 7);
                int insertAt = first;
                for (int next = first + 1; next < length; next++) {
                    short objB;
                    if ((objB = order[next]) >= 0) {
                        int x2 = posX[objB];
                        int y2 = posY[objB];
                        int size2 = sizes[objB] & 0xffff;
                        int left2 = x2 - ((size2 & 0xff) << 15);
                        int top2 = y2 - ((size2 & 0xff00) << 7);
                        // B moves when its x range overlaps A's and A's y is below B's top, or
                        // when their y ranges overlap and A's x is right of B's left edge.
                        if (left2 < x1 && x2 > left1 || x2 > left1 && x2 < x1) {
                            if (y1 > top2) {
                                short moved = order[next];
                                for (int z = next; z > insertAt; z--) {
                                    order[z] = order[z - 1];
                                }
                                order[insertAt] = moved;
                                insertAt++;
                            }
                        } else if ((top2 < y1 && y2 > top1 || y2 > top1 && y2 < y1) && x1 > left2) {
                            short moved = order[next];
                            for (int z = next; z > insertAt; z--) {
                                order[z] = order[z - 1];
                            }
                            order[insertAt] = moved;
                            insertAt++;
                        }
                    }
                }
            }
            // Clears the request so sorting runs once per request, not every frame.
            positionFlags &= ~1;
        }
        short[] order = drawOrder;
        short[] posX = projectedX;
        short[] posY = projectedY;
        short[] flags = objectFlags;
        short[] kinds = objectKinds;
        short[] slots = objectSlots;
        boolean[] active = activeFlags;
        short[] table = objectRecords;
        short[] frames = objectRecordOffsets;
        Appearance[] appearances = objectSprites;
        Sim[] partySims = sims;
        int viewX = cameraX >> 16;
        int viewY = cameraY >> 16;
        int drawCount = entryCount;
        int mapObjectCount = objectCount;
        short obj;
        // Walks at most objectCount entries and stops early at a negative one; objects with flag 0x10
        // are skipped.
        drawLoop: for (int index = 0; index < drawCount && (obj = order[index]) >= 0; index++) {
            short objFlags;
            if (((objFlags = flags[obj]) & 0x10) == 0) {
                int screenX = posX[obj] - viewX;
                int screenY = posY[obj] - viewY;
                if (obj < mapObjectCount) {
                    short slot = slots[obj];
                    // Kind bit 2 draws through the Appearance picked by objectSlots; other
                    // units draw a frame id directly.
                    if ((kinds[obj] & 2) != 0) {
                        if (appearances[slot].isOnScreen(screenX, screenY)) {
                            // Active objects draw the effect sprite whose key matches. If none of
                            // the 10 keys match, the object is not drawn this frame. Example:
                            // object 5 at currentLevel 0 has key 5 | 1 << 12 = 4101.
                            if (active[obj]) {
                                int key = obj & 0xfff | currentLevel + 1 << 12;
                                int effect = 0;
                                while (true) {
                                    if (effect >= 10) {
                                        continue drawLoop;
                                    }
                                    if (unitEffectOwners[effect] == key) {
                                        unitEffectSprites[effect].draw(screenX, screenY, (objFlags & 8) != 0);
                                        continue drawLoop;
                                    }
                                    effect++;
                                }
                            }
                            // Bit 0x40 in entry 5 of the object's frame record selects drawCached,
                            // passing the same object key.
                            if ((table[frames[obj] + 5] & 0x40) != 0) {
                                appearances[slot].drawCached(screenX, screenY, (objFlags & 8) != 0, null, 568, obj & 0xfff | currentLevel + 1 << 12);
                            } else {
                                appearances[slot].draw(screenX, screenY, (objFlags & 8) != 0);
                            }
                        }
                    } else {
                        boolean flip = (objFlags & 8) != 0;
                        int frameW;
                        // Frame-drawn units are culled by their centre: the sprite is drawn only
                        // if the centre lies within half its size of the view. When mirrored, the
                        // x offset counts from the right edge. Example: width 20 and offset 4
                        // become offset 16, so screenX 10 gives centre 10 - 16 + 10 = 4.
                        int halfW = (frameW = getFrameWidth(slot)) >> 1;
                        int halfH = getFrameHeight(slot) >> 1;
                        int offsetX = getFrameOffsetX(slot);
                        if (flip) {
                            offsetX = frameW - offsetX;
                        }
                        int centerX = screenX - offsetX + halfW;
                        int centerY = screenY - getFrameOffsetY(slot) + halfH;
                        if ((centerX < 0 ? -centerX <= halfW : centerX - 176 < halfW) && (centerY < 0 ? -centerY <= halfH : centerY - 204 < halfH)) {
                            drawSprite(slot, screenX, screenY, flip, 0);
                        }
                    }
                } else {
                    Sim sim;
                    // Non-null partySims entries are drawn only for x from -15 to 191 and y from -39 to 243.
                    if ((sim = partySims[obj - mapObjectCount]) != null
                            && ((screenX >= 0 ? screenX - 176 : -screenX) < 16 && (screenY >= 0 ? screenY - 204 : -screenY) < 40)) {
                        sim.draw(screenX, screenY);
                    }
                }
            }
        }
        resetClip();
        // money box
        int boxY = infoPanelSpace + 6;
        int boxH = Math.max(8, 4) + 4;
        int textY = boxY + (boxH >> 1);
        Text livesText;
        int boxW = GameUtil.textWidth(livesText = GameUtil.getTextWithValue(65, money), 0) + 4 + 6;
        int boxX;
        fillRectColor(boxX = 176 - boxW - 6, boxY, boxW, boxH, 0);
        livesBoxBottom = boxY + boxH + 3;
        GameUtil.drawText(boxX + 2, textY, livesText, 0, 6);
        drawIcon(490, boxX + boxW - 2, boxY + 2);
        // The music panel is centred: a width of 100 gives x = (176 - 100) >> 1 = 38. Its fill
        // tile repeats every 2 pixels inside an 18-pixel clip, and the end caps are drawn outside
        // the clip.
        if (statPanelState != 2) {
            int panelY = statPanelY >> 16;
            int panelW = statPanelWidth >> 16;
            int panelX;
            int fillX = panelX = 176 - panelW >> 1;
            drawIcon(491, panelX, panelY);
            setClipRegion(panelX, panelY, panelW, 18);
            do {
                drawIcon(493, fillX, panelY);
                fillX += 2;
            } while (fillX < panelX + panelW);
            int labelX = panelX;
            // Only active channels take space, so their labels pack left to right with a 3 pixel
            // gap.
            for (int channel = 0; channel < 3; channel++) {
                if (statLow[channel]) {
                    drawIcon(statLabelIds[channel], labelX, panelY + 9);
                    labelX += statLabelWidths[channel] + 3;
                }
            }
            resetClip();
            drawIcon(492, panelX + panelW, panelY);
        }
        // The top-right info panel shows while the idle timer runs with an item selected, or while
        // its size still moves toward its target. It is skipped at zero size.
        if (infoPanelTimer > 0 && infoPanelId >= 0 || infoPanelW != infoPanelTargetW || infoPanelH != infoPanelTargetH) {
            int panelH = infoPanelH >> 16;
            int panelW = infoPanelW >> 16;
            int panelX = 176 - panelW;
            if (panelH != 0 || panelW != 0) {
                fillRectColor(panelX, 0, panelW, panelH, 0);
                drawBox(panelX, 0, infoImageColumn, panelH, 1, false);
                // Contents appear only once the panel has reached its target size.
                if (infoPanelW == infoPanelTargetW && infoPanelH == infoPanelTargetH) {
                    graphics.setColor(14269252);
                    drawSegment(panelX + infoImageColumn, 0, panelX + infoImageColumn, panelH);
                    int titleLineY = 0 + (panelH - infoContentHeight >> 1) + 2;
                    drawIcon(infoPrimaryImage, infoPrimaryX, titleLineY);
                    int countLineY = titleLineY + (2 + infoPrimaryHeight);
                    drawIcon(infoSecondaryImage, infoSecondaryX, countLineY);
                    int item = infoPanelId;
                    int rank = 0;
                    // Rank counts the thresholds the item's level meets. A positive level in row 1
                    // starts the count at 5 and uses the second table. Example: level 7 against
                    // thresholds 3, 6 and 9 gives rank 2. rankNameIds needs an entry for every
                    // reachable rank.
                    short levelA = relationships[0][item];
                    short levelB = relationships[1][item];
                    int[] thresholds = rankThresholdA;
                    short level = levelA;
                    if (levelB > 0) {
                        rank = 5;
                        thresholds = rankThresholdB;
                        level = levelB;
                    }
                    for (int step = 0; step < thresholds.length; step++) {
                        if (level >= thresholds[step]) {
                            rank++;
                        }
                    }
                    rankTextId = rankNameIds[rank];
                    drawSlidingLine(infoTextX, 2, infoTextWidth, 8, rankTextId, 0);
                    statLeftValue = getSlotState(infoPanelId, false);
                    statLeft = getStatBonus(0, infoPanelId, false);
                    drawBar(infoTextX, 12, infoTextWidth, 1, getRangeScore(0, infoPanelId, false), 15, statLeftValue, statLeft);
                    // The second bar sits buttonSizes[1] plus 2 pixels below the first, at y
                    // 26.
                    int barY = 12 + buttonSizes[1];
                    barY += 2;
                    statRight = getStatBonus(0, infoPanelId, true);
                    drawBar(infoTextX, barY, infoTextWidth, 1, getRangeScore(0, infoPanelId, true), 15, 1, statRight);
                }
            }
        }
        // Command bar along the top left, 17 pixels high, clipped to its animated width.
        if (stackSize != 0 || queuePanelSize != queuePanelTarget) {
            int barW = queuePanelSize >> 16;
            fillRectColor(0, 0, barW, 17, 0);
            setClipRegion(0, 0, barW, 17);
            int offset = 0;
            int drawX = 2;
            for (int cmd = 0; cmd < stackSize; cmd++) {
                int cmdIndex = cmd;
                short command = commandIds[cmdIndex];
                // For the first command, a current command of -4 on scriptPlayers[0] replaces the listed
                // one, so icon 9 is shown.
                if (cmdIndex == 0) {
                    short current = scriptPlayers[0].getCurrentAction();
                    if (command != current) {
                        switch (current) {
                            case -4:
                                command = -4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                int icon;
                // Commands map to one of ten icon numbers that index commandIcons; unlisted commands
                // get 2.
                switch (command) {
                    case -4:
                        icon = 9;
                        break;
                    case -3:
                    case 13:
                    case 14:
                    case 34:
                        icon = 0;
                        break;
                    case 0:
                        icon = 7;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 125:
                        icon = 1;
                        break;
                    case 11:
                        icon = 4;
                        break;
                    case 12:
                        icon = 6;
                        break;
                    case 26:
                        icon = 3;
                        break;
                    case 31:
                        icon = 8;
                        break;
                    case 32:
                        icon = 5;
                        break;
                    default:
                        icon = 2;
                        break;
                }
                int iconIndex = icon;
                if (icon >= 0) {
                    // The first command uses a wider frame (488, step 19) than the rest (489, step
                    // 15); drawing stops once x passes the bar width.
                    drawIcon(cmd == 0 ? 488 : 489, drawX, 2);
                    drawIcon(commandIcons[iconIndex], drawX + 6, 8);
                    if ((drawX += cmd == 0 ? 19 : 15) > barW) {
                        break;
                    }
                }
            }
            resetClip();
        }
        // Surround inset by barOffset at top and bottom, leaving a centred band of height 204 minus
        // twice the inset.
        if (softBarHidden) {
            int inset = barOffset >> 16;
            drawSurround(0, inset, 176, 204 - (inset << 1));
        }
    }

    private static void initMapState() {
        menuLayoutDirty = false;
        cameraBiasY = 0;
    }

    private static void setMode(byte newMode) {
        gameMode = newMode;
    }

    /**
     * True only while gameMode is 2.
     */
    private static boolean isMinigameMode() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Passes mapId to setMenuMode, switches to mode 3 and requests layout 0 with -1 as its second
     * argument.
     */
    public static void startLevel(int mapId) {
        setMenuMode(mapId);
        setMode((byte) 3);
        changeState(0, -1);
    }

    public static void showTip() {
        // Picks one of the hint ids by nextRandom() modulo the table length and shows it with id
        // 41; showAlternateTip does the same with the second table and id 49.
        int index = nextRandom() % HINT_IDS_A.length;
        queueMessage(0, 41, HINT_IDS_A[index], 0);
    }

    public static void showAlternateTip() {
        int index = nextRandom() % HINT_IDS_B.length;
        queueMessage(0, 49, HINT_IDS_B[index], 0);
    }

    /**
     * Loads resources 1 and 2 if missing, plus the splash image 594 for state 2. It then restarts
     * the elapsed clock and clears key state, so input from the previous state does not carry
     * over.
     */
    private static void enterState(int newState) {
        state = newState;
        if (!GameUtil.isLoaded(1)) {
            GameUtil.load(1);
        }
        if (!GameUtil.isLoaded(2)) {
            GameUtil.load(2);
        }
        if (state == 2) {
            loadImage(594);
        }
        stateStartMillis = System.currentTimeMillis();
        stateElapsed = 0;
        clearInput();
    }

    private static void exitState() {
        // Releases image 594 when leaving state 3, then clears everything through resetUi.
        if (state == 3) {
            releaseImage(594);
        }
        resetUi();
    }

    private static void updateState() {
        // Adds the wall-clock time since the last call to stateElapsed, then draws the current
        // state; each path presents exactly one frame.
        long currentTimeMillis = System.currentTimeMillis();
        stateElapsed += (int) (currentTimeMillis - stateStartMillis);
        stateStartMillis = currentTimeMillis;
        updateBlink();
        switch (state) {
            case 0:
                {
                    drawBackground();
                    int choice;
                    // Menu height is 10 per item plus 10, centred vertically: one item gives (204
                    // - 20) >> 1 = 92. Confirmation means an item was chosen or flag 1 is pressed.
                    int confirmed = (choice = drawList(49, 204 - (MENU_NEW_ITEMS.length * 10 + 10) >> 1, 79, 0, 95, MENU_NEW_ITEMS, null, 5000, 5, 1, -1)) == -1
                            && !isFlagPressed(1) ? 0 : 1;
                    // pollSoftKeys returning 1 also proceeds. The choice is then stored in
                    // languageIndex and applied, settings are saved and applied, and layout 7 is
                    // requested.
                    if (pollSoftKeys(1, -1) != 1 && confirmed == 0) {
                        break;
                    }
                    GameUtil.selectLanguage(languageIndex = (byte) choice);
                    saveState();
                    // The loading label is rebuilt in the chosen language.
                    initDotLabels();
                    changeState(7, 1);
                    break;
                }
            case 1:
                {
                    drawBackground();
                    drawMessageBox(79, 101, 102, 3);
                    int answer;
                    // An answer other than -1 sets Sound.enabled (1 means yes), makes room for 4
                    // sound slots and keeps the volume in savedVolume. A no also sets the volume to 0
                    // before applying.
                    if ((answer = pollSoftKeysOrFire(1, 0, true)) != -1) {
                        Sound.enabled = answer == 1;
                        Sound.prepare(4);
                        savedVolume = Sound.getVolume();
                        if (!Sound.enabled) {
                            Sound.setVolume(0);
                        }
                        Sound.apply();
                        changeState(8, 1);
                    }
                    break;
                }
            case 2:
                // Splash image centred on the screen. onIntroShown runs once after 300 ms, and
                // state 3 is set directly, without enterState, once stateElapsed passes 3000 ms.
                graphics.setColor(0);
                fillRect(0, 0, 176, 204);
                drawIcon(594, 88, 102);
                if (!introShown) {
                    if (stateElapsed > 300) {
                        introShown = true;
                        onIntroShown();
                    }
                    break;
                }
                if (stateElapsed > 3000) {
                    state = 3;
                    stateElapsed = 0;
                }
                break;
            case 3:
                drawTitleBackground();
                // Each title step presents its own frame and returns, skipping the final
                // presentFrame.
                switch (subState) {
                    case 0:
                        {
                            // title slides in
                            int titleTop = lerpInt(-36, 84, stateElapsed, 1400);
                            // The title slides from y -36 to 84 over 1400 ms; the step advances
                            // only when lerpInt returns exactly 84.
                            drawTitle(88, titleTop);
                            if (titleTop == 84) {
                                subState = 1;
                            }
                            presentFrame();
                            return;
                        }
                    case 1:
                        {
                            drawTitle(88, 84);
                            int promptY = 130;
                            // The prompt blinks with a 1400 ms period: visible from 700 to 1399
                            // ms, hidden from 1400 to 2099, and so on. A negative key label id
                            // falls back to 0.
                            if ((stateElapsed / 700 & 1) > 0) {
                                int labelId;
                                if ((labelId = Device.getKeyLabelId()) < 0) {
                                    labelId = 0;
                                }
                                Text prompt;
                                GameUtil.drawText(88 - GameUtil.textWidth(prompt = GameUtil.getTextWithValue(labelId, 1), 0) / 2, 130, prompt, 0);
                            }
                            // Flag 1 with key 2048 up starts the slide-out; stateElapsed is zeroed
                            // so its timing starts fresh.
                            if (isFlagPressed(1) && !isHeld(2048)) {
                                stateElapsed = 0;
                                subState = 2;
                            }
                            presentFrame();
                            return;
                        }
                    case 2:
                        {
                            // title slides out
                            int titleTop = lerpInt(84, 5, stateElapsed, 900);
                            // The title slides up to y 5 over 900 ms, then layout 1 is requested.
                            drawTitle(88, titleTop);
                            if (titleTop == 5) {
                                changeState(1, 0);
                            }
                            presentFrame();
                            return;
                        }
                    default:
                        presentFrame();
                        return;
                }
            default:
                break;
        }
        presentFrame();
    }

    // One-time hook 300 ms into the splash; all loading is already done by runStep, so it is empty.
    private static void onIntroShown() {
    }

    private static void drawTitle(int x, int y) {
        loadImage(595);
        drawIcon(595, 88, y);
        GameUtil.drawText(75, y + 14, getHandle(13), 1, 40);
        GameUtil.drawText(88, y + 32, getHandle(14), 2, 33);
    }

    /**
     * Draws the item list at (17, 23), 142 wide, with the selected item's description box below it
     * reaching down to y 185. Example: a list height of 40 puts the box at y 67 with height 118.
     */
    private static void drawInventory() {
        updateBlink();
        updateTimer();
        drawBackground();
        drawFrame(234);
        selectedItem = pickItemWithIds(17, 23, 142, 0, itemIdsA, inventoryRowIcons, 5000, 8, -1, -1);
        int boxY = 23 + (getListHeight(itemIdsA, inventoryRowIcons, false) + 10 - 6);
        drawTextById(17, boxY, 142, 185 - boxY, itemCodes[selectedItem], 1);
        // pollSoftKeys returning 0 leaves for layout 6.
        if (pollSoftKeys(-1, 0) == 0) {
            changeState(6, 0);
        }
        presentFrame();
    }

    /**
     * Fills three rows with default ids 278 and 279 and order -1. It then overwrites rows in turn
     * with the icon, label and 2 + count of each set flag among the first 15 inventoryFlags.
     * Example: flags 2 and 9 set fill rows 0 and 1 from table entries 2 and 9.
     */
    private static void initInventory() {
        stopBuffers();
        log(0, "StateISInventory_init() < start >");
        GameUtil.load(4);
        itemCodes = new short[3];
        itemIdsA = new short[3];
        inventoryRowIcons = new int[3];
        for (int i = 0; i < 3; i++) {
            itemIdsA[i] = 278;
            itemCodes[i] = 279;
            inventoryRowIcons[i] = -1;
        }
        itemCounts = loadFileBytes((short) 13907);
        itemIcons2 = loadFileShorts((short) 14453);
        itemLabels = loadFileShorts((short) -11209);
        if (inventoryCount > 0) {
            int index = 0;
            for (int bit = 0; bit < 15; bit++) {
                if (inventoryFlags[bit]) {
                    itemIdsA[index] = itemIcons2[bit];
                    itemCodes[index] = itemLabels[bit];
                    inventoryRowIcons[index] = 2 + itemCounts[bit];
                    index++;
                }
            }
        }
        loadImages(2, 4);
        initTimer();
        log(0, "StateISInventory_init() < end >, time = {0}", 0);
    }

    /**
     * Undoes initInventory: releases the images, drops the loaded tables, unloads pack 4, clears
     * state and calls collectGarbage twice.
     */
    private static void exitInventory() {
        releaseImages(2, 4);
        itemCounts = null;
        itemIcons2 = null;
        itemLabels = null;
        GameUtil.unload(4);
        resetUi();
        collectGarbage();
        collectGarbage();
    }
  /**
   * Relies on initNpcState having set headerElement, titleElement, titleLines and the four status
   * values. Each icon is bottom-aligned to the taller of the two by adding maxH minus its own
   * height to y. Its label is anchored just right of the wider icon.
   */
  private static void drawNpcInfo() {
    updateTimer();
    updateBlink();
    handleCache[0] = headerElement;
    drawFrame(-50);
    int itemA = getLookField(npcId, 2);
    int itemB = getLookField(npcId, 3);
    int sheetHeightA = getFrameHeight(typeIconIds[itemA]);
    int sheetHeightB = getFrameHeight(hudItemIds[itemB]);
    int sheetWidthA = getFrameWidth(typeIconIds[itemA]);
    int sheetWidthB = getFrameWidth(hudItemIds[itemB]);
    Text labelA = getHandle(typeNameIds[itemA]);
    Text labelB = getHandle(levelNameIds[itemB]);
    int totalW = Math.max(sheetWidthA + GameUtil.textWidth(labelA, 0), sheetWidthB + GameUtil.textWidth(labelB, 0));
    totalW += 2;
    int maxH = Math.max(sheetHeightA, sheetHeightB);
    int maxW = Math.max(sheetWidthA, sheetWidthB);
    // Centres the wider icon-plus-label row on x 88, half the 176-pixel width. For example, widths
    // 20+40 and 30+20 give totalW 62, so baseX is 88-31 = 57.
    int baseX = 88 - (totalW >> 1);
    GameUtil.drawWrapped(titleElement, kindTemplateId, 141, 0, 0, titleLines, 88, 27, 17);
    int y = 27 + (GameUtil.fontHeight(0) * titleLines + 4);
    drawHighlightLine(y);
    y += 4;
    y += maxH - sheetHeightA;
    drawIcon(typeIconIds[itemA], baseX, y);
    y += sheetHeightA;
    int labelX = baseX + maxW + 4;
    int labelY = y;
    GameUtil.drawText(labelX, labelY, labelA, 0, 36);
    y += 2;
    y += maxH - sheetHeightB;
    drawIcon(hudItemIds[itemB], baseX, y);
    y += sheetHeightB;
    labelX = baseX + maxW + 4;
    labelY = y;
    GameUtil.drawText(labelX, labelY, labelB, 0, 36);
    y += 4;
    drawHighlightLine(y);
    y += 12;
    GameUtil.drawText(88, y, getHandle(206), 0, 33);
    y += 2;
    drawBar(22, y, 132, 1, barValueA, 15, barColorA, barLabelA);
    y += buttonSizes[1];
    y += 2;
    drawBar(22, y, 132, 1, barValueB, 15, barColorB, barLabelB);
    // A zero from pollSoftKeys sends request 18, the same request main-menu entry 235 sends.
    if (pollSoftKeys(-1, 0) == 0) {
      changeState(18, 0);
    }
    presentFrame();
  }

  /**
   * Precomputes everything drawNpcInfo needs, so the per-frame draw makes no look-ups beyond the
   * item levels and frame sizes.
   */
  private static void initNpcState(int id) {
    log(0, "StateISNPC_init() < start >");

    npcId = id;

    barLabelA = getStatLevel(0, npcId, false);
    barLabelB = getStatLevel(0, npcId, true);

    barValueA = getRangeScore(0, npcId, false);
    // Any positive score is forced to 100<<16 (6553600), a full value in 16.16 form. Zero or
    // negative scores pass through unchanged.
    if (barValueA > 0) {
      barValueA = (100 << 16);
    }
    barColorA = getSlotState(npcId, false);

    barValueB = getRangeScore(0, npcId, true);
    if (barValueB > 0) {
      barValueB = (100 << 16);
    }
    barColorB = getSlotState(npcId, true);

    int kind = getLookField(npcId, 1);
    // Finds the index whose kindCodes entry equals the NPC's kind and uses the matching kindTextIds
    // entry. For example, kind 5 sits at index 1, which selects text 213. There is no break, so
    // the last match wins. If no entry matches, titleElement and titleLines keep their previous
    // values.
    for (int i = 0; i < kindCodes.length; i++) {
      if (kind == kindCodes[i]) {
        titleElement = GameUtil.substitute(getHandle(kindTemplateId), getHandle(kindTextIds[i]).toString());
        titleLines = GameUtil.countLines(titleElement, kindTemplateId, 141, 0);
      }
    }

    // The header is template 205 filled with two parts: the NPC's name text and the classNameIds
    // text chosen by look field 4.
    Text[] parts = new Text[2];
    parts[0] = GameUtil.loadText(getSimNameId(npcId));
    parts[1] = GameUtil.loadText(classNameIds[getLookField(npcId, 4)]);
    headerElement = GameUtil.combine(getHandle(205), parts);
    initTimer();

    log(0, "StateISNPC_init() < end >, time = {0}", 0);
  }

  private static void drawNpcList() {
    updateTimer();
    updateBlink();

    drawBackground();
    drawFrame(235);

    // A null npcMenuBytes is how initNpcList marks an empty list. In that case only the wrapped
    // empty-list message is drawn.
    if (npcMenuBytes != null) {
      int picked = -1;
      if ((picked = pickItem(22, 23, 132, 164, itemIdsA, 5)) != -1) {
        // The stored byte is the 1-based NPC number, passed on with request 17.
        changeState(17, npcMenuBytes[picked]);
      } else if (pollSoftKeys(-1, 0) == 0) {
        changeState(6, 0);
      }
    } else {
      GameUtil.drawWrapped(emptyElement, emptyTextId, 132, 0, 0, GameUtil.lastLineCount, 88, 23, 17);
    }

    // pollSoftKeys gets 1 when a list is shown and -1 when it is empty. Either way, a zero result
    // sends request 6.
    int rightKey = -1;
    if (npcMenuBytes != null) {
      rightKey = 1;
    }
    if (pollSoftKeys(rightKey, 0) == 0) {
      changeState(6, 0);
    }

    presentFrame();
  }

  /**
   * Makes two passes over the same test: the first counts entries, the second fills arrays sized
   * to exactly that count. knownSims must be at least as long as simNameIds.
   */
  private static void initNpcList() {
    log(0, "StateISNPCList_init() < start >");

    int count = 0;
    for (int i = 0; i < simNameIds.length; i++) {
      if (getRankIndex(0, i + 1) > 0 || knownSims[i]) {
        count++;
      }
    }
    if (count > 0) {
      npcMenuBytes = new byte[count];
      itemIdsA = new short[count];
      int out = 0;
      for (int i = 0; i < simNameIds.length; i++) {
        if (getRankIndex(0, i + 1) > 0 || knownSims[i]) {
          // Entries are stored 1-based to match the getRankIndex(0, i + 1) test. For example, if
          // indexes 0 and 3 qualify, the bytes are {1, 4} and the ids are {simNameIds[0],
          // simNameIds[3]}.
          npcMenuBytes[out] = (byte) (i + 1);
          itemIdsA[out] = simNameIds[i];
          out++;
        }
      }
    } else {
      npcMenuBytes = null;
      itemIdsA = null;
      // The empty text is laid out here once, so drawNpcList can draw it using
      // GameUtil.lastLineCount.
      emptyElement = GameUtil.loadText(emptyTextId);
      GameUtil.countLines(emptyElement, emptyTextId, 132, 0);
    }
    initTimer();
    log(0, "StateISNPCList_init() < end >, time = {0}", 0);
  }

  private static void resetScreen() {
    resetUi();
  }

  private static void drawQuestPages() {
    updateTimer();
    updateBlink();
    drawFrame(232);
    drawScrollable(17, 33, 142, 18, questTitle, -1, 5, true);

    questCaption = GameUtil.cachedText(203, questCaption);
    GameUtil.drawText(17, 29, questCaption, 0);
    graphics.setColor(11944222);
    drawSegment(17, 38, 17 + 142, 38);
    // The page text is drawn only when the current page holds an element. Pages past the filled
    // ones in initQuest stay null.
    if (!GameUtil.textEquals(questPageText, null)) {
      drawPlain(17, 66, 142, 111, questPageText, -2, 5);
    }

    logCaption = GameUtil.cachedText(204, logCaption);
    GameUtil.drawText(17, 62, logCaption, 0);
    graphics.setColor(11944222);
    drawSegment(17, 71, 17 + 142, 71);
    if (!GameUtil.textEquals(questPageLabel, null)) {
      GameUtil.drawText(142 + 17, 62, questPageLabel, 0, 8);
    }
    int arrowY = 121;
    // The arrows show only when there is an earlier or later page and blinkState is set.
    if (questPageCount > 1 && questPageIndex > 0 && blinkState) {
      drawIcon(606, 14, arrowY);
    }
    if (questPageCount > 1 && questPageIndex < questPageCount - 1 && blinkState) {
      drawIcon(607, 162, arrowY);
    }

    if (pollSoftKeys(-1, 0) == 0) {
      // Backing out returns to cursorTarget. Targets 0 and 16 are replaced with request 0 and
      // argument 4.
      if (cursorTarget == 0 || cursorTarget == 16) {
        changeState(0, 4);
      } else {
        changeState(cursorTarget, 0);
      }
    } else if (questPageCount > 1) {
      int prevPageIndex = questPageIndex;
      boolean prev = isFlagPressed(8);
      boolean next = isFlagPressed(16);
      if (prev && questPageCount > 1 && questPageIndex > 0) {
        questPageIndex = Math.max(questPageIndex - 1, 0);
      }
      if (next && questPageCount > 1 && questPageIndex < questPageCount - 1) {
        // The guard already keeps the index below questPageCount - 1, so after the step it is at
        // most questPageCount - 1.
        questPageIndex = Math.min(questPageIndex + 1, questPageCount);
      }
      // Text is laid out again only when the page actually changed, not on every frame.
      if (questPageIndex != prevPageIndex) {
        updateQuestPage();
      }
    }
    presentFrame();
  }

  /**
   * An id of -1 means the current quest. Any other id picks that quest group directly.
   */
  private static void initQuest(int id) {
    log(0, "StateISQuest_init() < start >");
    stopBuffers();

    questArg = (short) id;
    short questKey = questArg;
    // The title comes from the active branch only for the current quest, with showCompletedQuest clear, and
    // when activeStep is inside that group's branches. Otherwise a fixed text is used. showCompletedQuest must
    // be read here before the next block clears it.
    if (questKey == -1 && !showCompletedQuest) {
      if (activeGroup != -1 && activeStep != -1 && activeStep < stepTitles[activeGroup].length) {
        questTitle = buildFunction(stepTitles[activeGroup][activeStep]);
      } else {
        questTitle = GameUtil.loadText(199);
      }
    } else {
      questTitle = GameUtil.loadText(198);
    }

    Text[] elems = null;
    int group = questArg;
    // For the current quest, a set showCompletedQuest is used up once and shows lastCompletedQuest instead of the
    // active group. With no active group, a single fixed text page is shown.
    if (group == -1) {
      if (showCompletedQuest) {
        showCompletedQuest = false;
        group = lastCompletedQuest;
      } else if (activeGroup == -1) {
        elems = new Text[]{GameUtil.loadText(200)};
      } else {
        group = activeGroup;
      }
    }
    if (elems == null) {
      // Page 0 is the quest intro and each further page is the branch picked by chosenLinks. For
      // the active group, filling stops after activeStep. For example, with activeStep 2 and 4
      // choices, pages 1 and 2 are filled and pages 3 and 4 stay null. A choice flag of -2 also
      // ends the filling.
      elems = new Text[linkPages[group].length + 1];
      elems[0] = buildFunction(questIntros[group]);
      for (int i = 1; i < elems.length && (activeGroup == -1 || i <= activeStep || activeGroup != group); i++) {
        int choice = chosenLinks[group][i - 1];
        if (choice == -2) {
          break;
        }
        elems[i] = buildFunction(linkPages[group][i - 1][choice]);
      }
    }

    questElements = elems;
    questPageCount = 0;
    questPageIndex = 0;
    if (questElements != null && !GameUtil.textEquals(questElements[0], null)) {
      // Counts only the leading non-null pages, so the example above gives questPageCount 3.
      for (int i = 0; i < questElements.length && !GameUtil.textEquals(questElements[i], null); i++) {
        questPageCount += 1;
      }
    }
    questPageIndex = 0;
    if (questArg == -1) {
      // When showing the current quest, the view opens on the newest page.
      questPageIndex = questPageCount - 1;
    }
    updateQuestPage();

    if (cursorTarget == 0 || cursorTarget == 16) {
      byte[] links = getSlotLinks();

      if (links != null) {
        int unit = 11;
        while (--unit >= 0) {
          // Units that no slot link names are removed, each once.
          int linkIndex = 0;
          for (; linkIndex < links.length && unit != links[linkIndex]; linkIndex++) {
          }
          if (linkIndex == links.length) {
            removeUnit(unit);
          }
        }
      }
      // Only when returning to target 0 or 16 are the pending bytes and the choice cursor cleared.
      activeSlots = null;
      usedSpawnPoints = 0;
    }
    initTimer();
    log(0, "StateISQuest_init() < end >, time = {0}", 0);
  }

  private static void updateQuestPage() {
    // The label is rebuilt only when there are several pages. With a single page, questPageLabel is
    // left as it was.
    if (questPageCount > 1) {
      // "page x / y" label
      questPageLabel = GameUtil.loadText(123);
      questPageLabel = GameUtil.concat(questPageLabel, GameUtil.formatNumber(questPageIndex + 1, 1));
      questPageLabel = GameUtil.concat(questPageLabel, GameUtil.loadText(125));
      questPageLabel = GameUtil.concat(questPageLabel, GameUtil.formatNumber(questPageCount, 1));
      questPageLabel = GameUtil.concat(questPageLabel, GameUtil.loadText(124));
    }
    questPageText = questElements[questPageIndex];
    if (!GameUtil.textEquals(questPageText, null)) {
      // Stores the laid-out height for the scrolling text box, and resetScroll then starts the new
      // page at the top.
      questTextH = GameUtil.countLines(questPageText, -2, 142, 0);
      fontHeight = 13;
    }
    resetScroll();
  }

  /**
   * The -1 values mark the quest view as not set up. They are the same value initQuest sets when
   * there is no current quest.
   */
  private static void clearQuestRefs() {
    questPageLabel = null;
    questPageText = null;
    questTitle = null;
    questTextH = -1;
    questPageIndex = -1;
    questPageCount = -1;
  }

  private static void drawQuestLog() {
    updateBlink();
    drawFrame(232);

    int item = -1;
    int rightKey = -1;
    if (itemCodes != null) {
      item = pickItem(18, 23, 140, 164, itemCodes, 5);
      rightKey = 1;
    }
    if (pollSoftKeys(rightKey, 0) == 0) {
      changeState(6, 0);
    }
    if (item != -1) {
      // The chosen byte is a bit index from completedMask. It is matched against menuGroups, and
      // the first group that contains it wins.
      int questGroup = itemMenuBytes[item];
      int theme = -1;
      for (int g = 0; g < menuGroups.length; g++) {
        for (int c = 0; c < menuGroups[g].length; c++) {
          if (menuGroups[g][c] == questGroup) {
            theme = g;
            break;
          }
        }
        if (theme != -1) {
          break;
        }
      }
      // Resource set 9, 10 or 11 is loaded only when the target group differs from the current
      // one. A bit index found in no group (-1) falls to set 11.
      if (theme != currentScreenType()) {
        if (theme == 0) {
          GameUtil.load(9);
        } else if (theme == 1) {
          GameUtil.load(10);
        } else {
          GameUtil.load(11);
        }
      }
      // Sends request 4 with that quest group, the same code main-menu entry 231 sends with -1.
      changeState(4, questGroup);
    }

    presentFrame();
  }

  private static void buildQuestLog() {
    stopBuffers();
    int mask = completedMask;
    int count = 0;
    // Counts the set bits of completedMask. For example, a mask of binary 1010 gives 2.
    while (mask != 0) {
      count += (mask & 1);
      mask >>= 1;
    }
    if (count == 0) {
      itemCodes = null;
      itemMenuBytes = null;
    } else {
      itemCodes = new short[count];
      itemMenuBytes = new byte[count];
      int out = 0;
      // Only bits 0 to 9 are scanned. The mask from the example gives bytes {1, 3} and ids
      // {questNames[1], questNames[3]}.
      for (int i = 0; i < 10; i++) {
        if (((1 << i) & completedMask) != 0) {
          itemCodes[out] = questNames[i];
          itemMenuBytes[out] = (byte) i;
          out++;
        }
      }
    }
  }

  private static void resetQuestLog() {
    resetUi();
    itemCodes = null;
    itemMenuBytes = null;
    // updateTheme runs on reset only when nextState is 6.
    if (nextState == 6) {
      updateTheme();
    }
  }

  private static void drawStatusScreen() {
    updateTimer();
    updateBlink();
    drawFrame(233);
    // menuDirty is set just before the check below, so paging input is read on every frame.
    menuDirty = true;
    if (true) {
      // Pages 0 to 2 each show one slot at full width. The last page, 3 of menuPageCount 4, shows
      // the option bars.
      if (menuPage < 3) {
        drawStatusSlot(menuPage, 10, 28, 156, 154);
      } else {
        drawStatusBars(28, 154);
      }
      if (menuPage > 0 && blinkState) {
        drawIcon(606, 10, 102);
      }
      if (menuPage < menuPageCount - 1 && blinkState) {
        drawIcon(607, 166, 102);
      }
    } else {
      for (int i = 0; i < 3; i++) {
        drawStatusSlot(i, 10 + i * 52, 28, 52, 77);
      }
      drawStatusBars(105, 77);
    }

    if (pollSoftKeys(-1, 0) == 0) {
      changeState(6, 0);
    }
    if (menuDirty) {
      // When both flags are pressed in the same frame, stepping back takes priority.
      if (isFlagPressed(8) && menuPage > 0) {
        menuPage -= 1;
      } else {
        if (isFlagPressed(16)) {
          if (menuPage < menuPageCount - 1) {
            menuPage += 1;
          }
        }
      }
    }
    presentFrame();
  }

  private static void resetMenuPage() {
    menuPage = 0;
  }

  private static void drawStatusSlot(int index, int x, int y, int w, int h) {
    int imageID = hudItemIds[index];
    // The top is worked out from 28 and the height, not from y. For example, h 154 gives 28 + 43 =
    // 71.
    int itemY = 28 + (h - 68) / 2;
    int iconW = getFrameWidth(imageID);
    // Centres the icon in the slot. With x 10, w 156 and an icon 30 wide, it is drawn at 10 + 78 -
    // 15 = 73.
    drawIcon(imageID, x + w / 2 - iconW / 2, itemY);
    itemY += 18;
    drawTextClipped(x, itemY, w, 12, labelTexts[index], 0);
    itemY += 12;
    int starW = buttonSizes[0];
    int starX = x + w / 2 - starW / 2;
    int starY = itemY;
    int percent = gaugeValues[index];

    // The stored percentage and 100 are both shifted into 16.16 form before fixedDiv. For example,
    // 50 is passed as 50<<16 against 100<<16.
    drawBar(starX, starY, 30, 0, fixedDiv(percent << 16, 100 << 16), 47, 1, -1);
  }

  private static void drawStatusBars(int top, int height) {
    int badgeH = buttonSizes[1];
    int barLen = 74;
    int gap = 8;
    int pad = 2;
    // rowY is the vertical position of both rows. With (28, 154) it is
    // 28 + 77 - (12+8+2)/2 = 94.
    int rowY = top + height / 2 - (badgeH + gap + pad) / 2;
    drawBar(88, rowY, barLen, 1, fixedDiv(energyLevels[0] << 16, 100 << 16), 14, 2, -1);
    drawBar(14, rowY, barLen, 1, fixedDiv(energyLevels[1] << 16, 100 << 16), 29, 0, -1);
    // Moves down one badge height plus 2 for the label row under the bars.
    rowY += buttonSizes[1] + 2;
    GameUtil.drawText(162, rowY, getHandle(274), 0, 24);
    GameUtil.drawText(14, rowY, getHandle(275), 0, 20);
  }

  private static void toggleFlag(int id) {
    resetUi();
    // XOR with 1 flips actionIndex between 0 and 1 on each call.
    actionIndex ^= 1;
    changeState(1, id);
  }

  private static void drawHeader(int id) {
    // A non-negative id is drawn as an image item. A negative id gets a filled colour-1 bar with a
    // label, as drawNpcInfo does with -50.
    if (id >= 0) {
      drawTextById(5, 5, 166, 10, id, 0);
      return;
    }
    int colorIdx = 1;
    fillRectColor(5, 5, 166, 10, colorIdx);
    drawTextClipped(5, 5, 166, 10, id, 0);
  }

  /**
   * Paints a frame of bands around a 166 by 162 content area at (5, 23) on the 176 by 204 screen:
   * 23 rows at the top, 23 rows from y 181 at the bottom, and 5 columns at each side. The header
   * is drawn into the top band, and then the content area is filled with colour index 0.
   */
  private static void drawFrame(int id) {
    graphics.setColor(9266272);

    fillRect(0, 0, 176, 23);
    fillRect(0, 23 + 158, 176, 23);
    fillRect(0, 0, 5, 23 + 181);
    fillRect(176 - 5, 0, 5, 23 + 181);
    drawHeader(id);
    int x = 5;
    int y = 23;
    fillRectColor(x, y, 176 - 5 - x, 162, 0);
  }

  private static void fillGradient(int x, int y, int w, int h, int colorA, int colorB) {
    // Splits both 0xRRGGBB colours into 0-255 channels so each can be blended on its own.
    int ar = ((colorA & 0xff0000) >> 16);
    int ag = ((colorA & 0x00ff00) >> 8);
    int ab = ((colorA & 0x0000ff));
    int br = ((colorB & 0xff0000) >> 16);
    int bg = ((colorB & 0x00ff00) >> 8);
    int bb = ((colorB & 0x0000ff));

    saveClip();
    setClipRegion(x, y, w, h);
    // Fills bands 5 rows high, each using the colour at its first row, blended by i/h. For
    // example, white to black with h 204 at i 100 gives 255 + (-255*100)/204 = 255 - 125 = 130.
    // The clip keeps the last band from painting past h.
    for (int i = 0; i < h; i += 5) {
      int dr = ((ar + (br - ar) * i / h) & 0xFF);
      int dg = ((ag + (bg - ag) * i / h) & 0xFF);
      int db = ((ab + (bb - ab) * i / h) & 0xFF);
      graphics.setColor(dr, dg, db);
      fillRect(x, i + y, w, 5);
    }
    restoreClip();
  }

  private static void drawBackground() {
    fillGradient(0, 0, 176, 23 + 181, 0xFFFFFF, 0x000000);
  }

  private static void drawTitleBackground() {
    fillGradient(0, 0, 176, 23 + 181, 0xFFFFFF, 5195340);
  }

  private static void initArchetypeMenu() {
    log(0, "StateMenuArchetype_init() < start >");
    initTimer();
    log(0, "StateMenuArchetype_init() < end >, time = {0}", 0);
    // Stored after initTimer, from item level 2 of entry 0.
    highlightedRow = getLookField(0, 2);
  }

  private static void resetArchetypeMenu() {
    resetUi();
  }

  private static void drawArchetypeMenu() {
    updateTimer();
    updateBlink();
    drawBackground();
    drawHeader(219);
    // The returned index picks the matching description from typeDescIds, which runs parallel to
    // typeNameIds, and is also saved in playerLook[2].
    int selected = pickItemWithIds(5, 22, 166, 0, typeNameIds, typeIconIds, 5000, 8, 1, 0);
    int y = 22 + (getListHeight(typeNameIds, typeIconIds, false) - 6 + 7);
    drawStyled(5, y, 166, 185 - y, typeDescIds[selected], 1, true);
    playerLook[2] = (byte) selected;
    int key;
    // A result of 1 sends request 12 and a result of 0 sends request 9.
    if ((key = pollSoftKeysOrFire(1, 0, true)) == 1) {
      changeState(12, 0);
    } else if (key == 0) {
      changeState(9, 0);
    }
    presentFrame();
  }

  private static void clearLookState() {
    stopBuffers();
  }

  private static void drawIngameMenu() {
    updateTimer();
    updateBlink();
    if (pollSoftKeys(1, 0) == 0) {
      changeState(0, 0);
    }

    drawMap();
    // Centres the list vertically on y 102 using its computed height.
    int y = 102 - getListHeight(mainMenuIds, null, true) / 2;
    if ((mainMenuSelected = pickListItem(49, y, 79, 0, mainMenuIds, 5000, 5, 1, 0)) >= 0 && mainMenuSelected < mainMenuIds.length) {
      short entry = mainMenuIds[mainMenuSelected];
      // The switch is on the text id, not the index. Entries that initIngameMenu set to -2 fall
      // through to default and do nothing.
      switch (entry) {
        case 231:
          changeState(4, -1);
          break;
        case 232:
          changeState(19, 0);
          break;
        case 233:
          changeState(20, 0);
          break;
        case 234:
          changeState(21, 0);
          break;
        case 235:
          changeState(18, 0);
          break;
        case 237:
          changeState(16, 1);
          break;
        default:
          break;
      }
    }
    presentFrame();
  }

  private static void initIngameMenu() {
    log(0, "StateMenuIngame_init() < start >");

    // Entries 0, 1 and 5 are hidden with -2. Entry 0 needs an active quest group and entry 1 needs
    // at least one completed bit.
    mainMenuIds[0] = (activeGroup != -1) ? (short) 231 : (short) -2;
    mainMenuIds[1] = (completedMask != 0) ? (short) 232 : (short) -2;
    mainMenuIds[5] = -2;
    // renderWhileLoading is true only while startBuffers runs, and only when blockCacheStamp has not been created
    // yet.
    if (blockCacheStamp == null) {
      renderWhileLoading = true;
      startBuffers();
      renderWhileLoading = false;
    }
    initTimer();
    log(0, "StateMenuIngame_init() < end >, time = {0}", 0);
  }

  /**
   * Columns outside 0 to 11 are never enabled. Column 2 depends only on item level 5. Any other
   * column reads bit row*12+col of menuFlags[group]: for example, row 1 and column 3 read bit 15.
   * Only rows 0 and 1 have all 12 bits inside the 32-bit int.
   */
  private static boolean isMenuOptionEnabled(int group, int row, int col) {
    if (col < 0 || col >= 12) {
      return false;
    }
    if (col == 2) {
      return getLookField(0, 5) != 0;
    }
    return (menuFlags[group] >> (row * 12 + col) & 1) > 0;
  }

  private static void initLookMenu(int mode) {
    log(0, "StateMenuLook_init() < start >");
    // renderWhileLoading is kept true for the whole setup and restored to its saved value at the end.
    boolean audioSaved = renderWhileLoading;
    renderWhileLoading = true;
    GameUtil.load(8);

    int r;
    // Item level 4 decides the table: values of 4 or more use lookTableB. The table is chosen
    // before mode -1000 raises r.
    if ((r = getLookField(0, 4)) >= 4) {
      levelOptions = lookTableB;
    } else {
      levelOptions = lookTableA;
    }

    if (mode == -1000) {
      // Values below 4 are raised by 4 and stored in playerLook[4]. For example, 1 becomes 5, and r
      // then indexes professionStartLevels and lookColors with 5.
      if (r < 4) {
        playerLook[4] = (byte) (r + 4);
        r += 4;
      }
      byte anchor = professionStartLevels[r];
      playerLook[1] = anchor;
      playerLook[5] = 0;

      byte[] defaultLook = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
      // The copy starts at index 2, so the two -1 entries are never written and playerPalette keeps its
      // first two bytes.
      for (int i = 2; i < defaultLook.length; i++) {
        playerPalette[i] = defaultLook[i];
      }
      queueMessage(1, 276, 277, 0);
      lookPending = true;
    } else if (mode == -1002) {
      // Keeps a full copy of playerPalette taken before any editing, and lookChanged starts cleared.
      lookBackup = new byte[playerPalette.length];
      for (int i = 0; i < lookBackup.length; i++) {
        lookBackup[i] = playerPalette[i];
      }
      editingInGame = true;
      lookChanged = false;
    }

    // When previousState is 3, the palette, images and Appearance are not rebuilt and the existing
    // ones stay in use.
    if (previousState != 3) {
      int[] palette = buildPalette(playerPalette, true);
      if (palette != null) {
        cachePalette(618, palette);
      }

      int[] slots = lookIconIds;
      for (int j = 0; j < slots.length; j++) {
        loadImage(slots[j]);
      }

      int[][] columns = columnIcons;
      for (int i = 0; i < columns.length; i++) {
        for (int j = 0; j < columns[i].length; j++) {
          loadImage(columns[i][j]);
        }
      }
      byte group = getLookField(0, 0);
      // The Appearance is picked by the group from item level 0 and by the possibly raised r, then
      // its images loaded and started in that order.
      lookPreview = Appearance.create(lookColors[group][r], 17895696);
      lookPreview.loadImages();
      lookPreview.start();
    }

    // Resets the selection, then selects the first enabled column. r is the flag-set index and
    // group is the row. If no column is enabled, lookIndex stays -1.
    lookIndex = -1;
    byte group = getLookField(0, 0);
    for (int i = 0; i < 12; i++) {
      if (isMenuOptionEnabled(r, group, i)) {
        setSelectedColumn(i, true);
        break;
      }
    }

    initTimer();
    renderWhileLoading = audioSaved;
    log(0, "StateMenuLook_init() < end >, time = {0}", 0);
  }
}
