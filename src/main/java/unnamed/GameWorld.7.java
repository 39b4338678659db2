/*
 * Advances and draws one game frame in updateFrame, which reads and writes the class's static
 * fields as shared state. Each call first steps the dialog, timers, unit scripts and a three-entry
 * order queue. Unless an action is pending or the world is exiting, it then moves the cursor and
 * its tooltip, animates objects and effects, drives the party, scrolls the camera, drifts the
 * party's stats, slides the HUD panels and draws the map. Finally gameMode selects map input, the
 * action menu or a timed minigame, and the dialog is rendered and the frame presented.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {

    private static int blinkCounter = 0;

    private static int frameCount = 0;

    public static int frameCounter = 0;

    private static int hitCount = 0;

    private static int keysPressedPrev = 0;
    private static int keysHeldNow = 0;

    private static int hintIndex = 0;

    private static short[][] itemTypeTable = {{53, -20, -22}, {48}, {-21}, {52, -2}, {54, -5}, {50, -1}, {56, -6}, {49}, {51},
            {55}, {57}};

    public static Graphics graphics;

    private static final int[][] spawnLists = {new int[0], new int[0]};

    private static boolean dirtyFlag;

    /**
     * Incremented at the start of every updateFrame call, so it counts frames.
     */
    private static int mapCellCount = 0;

    // Scroll position of the view (16.16 fixed point)
    private static int cameraX;
    private static int cameraY;

    // True while the view is still scrolling towards its target
    private static boolean isLoading;

    // Largest scroll position of the view
    private static int cameraMaxX;
    private static int cameraMaxY;

    // Object the view follows; -1 follows the cursor, -2 a fixed point
    private static short cameraTarget;

    /**
     * Vertical camera target of the last world update in 16.16, stored before the 102-unit
     * centring offset is removed.
     */
    private static int cameraY2;

    /**
     * Shifts the camera target off centre. A positive bias b leaves the target b from the scroll
     * origin (88 - 88 + b cancels the centring). A negative bias leaves it 176 + b from the
     * origin, since 88 is subtracted twice. Zero keeps it centred. The vertical bias works the
     * same way around 102, so a negative one gives 204 + b.
     */
    private static int cameraBiasX;
    private static int cameraBiasY;

    // Cursor position, velocity, requested movement and drag destination (16.16 fixed point)
    private static int cursorPosX;
    private static int cursorPosY;
    private static int cursorVelX;
    private static int cursorVelY;
    private static int cursorInputX;
    private static int cursorInputY;
    private static int cursorDestX;
    private static int cursorDestY;

    /**
     * Set while the cursor glides toward cursorDestX/cursorDestY. During the glide the velocity is
     * applied with a step of 1 instead of the frame step, and new direction keys only latch
     * clickLatched. The glide ends once the cursor passes its destination.
     */
    private static boolean dragging;

    /**
     * Object under the cursor, or -1. Indices below objectCount are map objects; higher ones are
     * party members offset by objectCount. While it is set and the cursor gets no input, the
     * cursor is snapped onto this object every frame.
     */
    private static short pageIconId;

    /**
     * Set to 350 on each directional move and counted down by the frame step. While it is
     * positive, the hover is kept and clickLatched stays set.
     */
    private static int hoverTimer;

    /**
     * Index into cursorFrames, recomputed every world update: 1 while an object is hovered, 0
     * otherwise.
     */
    private static short pageTextId;

    private static short[] cursorFrames = new short[2];
    /**
     * When true, map mode neither draws the cursor nor reads direction or click keys.
     */
    private static boolean aimEnabled;

    /**
     * Tooltip lifetime: set to 1000 when a tooltip opens and reduced by the frame step, and the
     * step that brings it to zero or below hides the tooltip. A new tooltip is only built while it
     * is exactly 0. A directional move resets it to 0.
     */
    private static int doubleClickTimer;

    /**
     * True while the hover tooltip is shown. Map mode draws the tooltip box beside the cursor only
     * while it is set.
     */
    private static boolean soundOn;

    /**
     * Object the tooltip text was last built for. Text and size are recomputed only when the
     * hovered object differs from it.
     */
    private static short lastHovered;

    /** Tooltip string resource ID. */
    private static short tooltipTarget;

    /** Tooltip width in pixels. */
    private static byte tooltipWidth;

    /** Tooltip height in pixels. */
    private static byte tooltipHeight;

    private static short[] gCost;

    private static short[] nodeIndex;

    private static short lastIndex;

    private static short bonusCount;

    public static byte[] dataBuffer;

    public static byte currentStage3;

    private static boolean soundEnabled = true;

    public static byte difficulty;

    private static boolean exiting = false;

    /**
     * Counts down by the frame step. Each time it reaches zero it resets to 1000 and every kind-2
     * entry of the active slot reports an event. With the default step of 40 that happens once
     * every 25 frames.
     */
    private static int turnTimer = 1000;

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

    /**
     * Selected slot group, or -1. Slot events run only while both this and activeSlot differ from
     * -1.
     */
    private static int activeGroup = -1;

    private static int activeSlot;

    /**
     * While false, map mode advances holdTimer for a pending action; while true, that timer is
     * left alone.
     */
    private static boolean dirtyA;

    /**
     * One-shot request: the next frame with an active group and slot calls fireSlotEvents once and
     * clears the flag.
     */
    private static boolean dirtyB;

    /**
     * Advanced by the frame step at the start of every frame, before any mode-specific work;
     * rightTimer likewise.
     */
    private static ColorTheme leftTimer;

    private static ColorTheme rightTimer;

    /**
     * Upper cursor bounds: the cursor is kept between 471859 (7.2 in 16.16) and this value minus
     * the same margin.
     */
    private static int viewOffsetX;
    private static int viewOffsetY;

    /**
     * Time step that every timer in updateFrame advances by per call; 40 by default.
     */
    private static int frameDelay = 40;

    /**
     * Speed factor passed to fixedMul for the camera glide and for the HUD panel slide speeds.
     */
    public static int cameraX2;

    // Tile under the cursor (16.16 fixed point)
    private static int pickTileX;
    private static int pickTileY;

    /**
     * One of the two results updateCamera leaves behind. updateFrame copies it into an object's
     * tileX entry or into the camera target column.
     */
    public static short bestScore;

    /**
     * The other updateCamera result, copied into tileY or into the camera target row.
     */
    public static short cameraPanY;

    public static byte[] statusBytes = new byte[16];

    /**
     * Scratch pair reused for the cursor snap point and for the remaining distance to a drag
     * destination.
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
    private static int menuLayout;

    /**
     * Row returned by layoutMenu; negative means no row is chosen.
     */
    private static int menuSelection;

    /**
     * 0 makes handleMenuInput run with direction -1; any other value gives 1.
     */
    private static int menuScrollMode;

    private static int[] menuItemData = new int[32];

    /**
     * While set, the action menu is laid out again every menu frame and the message timer does not
     * count down.
     */
    private static boolean menuDirty = true;

    private static short[] menuItems = new short[32];

    /**
     * Title string of the action menu, taken from the clicked object before the menu opens.
     */
    private static int menuTitleId = -2;

    private static int menuScroll;

    /**
     * Ids handed to unlockItem, one per player stat, for each stat flagged low while musicState is
     * 3.
     */
    private static final byte[] soundChannels = {2, 3, 4};

    /**
     * Width of each stat's warning label. The warning panel is the sum of the active widths with a
     * gap of 3 between neighbours.
     */
    private static short[] labelWidths = {11, 11, 9};

    /**
     * When set, stops the music state from turning back toward 0 while a stat is low.
     */
    private static boolean musicLoop;

    /**
     * Low flag per player stat with hysteresis: set below 8960, cleared above 8960, and left
     * unchanged at exactly 8960.
     */
    private static boolean[] channelActive = new boolean[3];

    /**
     * Four-state cycle. State 0 slides musicVolume down to its floor and then enters 3. State 3
     * unlocks the low-stat channels. State 1 slides the volume up to its ceiling and then enters
     * 2. State 2 waits. With no low stat, states 0 and 3 move to 1.
     */
    private static byte musicState;

    /**
     * 16.16 value held between 11862016 (181) and 13369344 (204) by the musicState slide.
     */
    private static int musicVolume;

    /**
     * Current width of the stat warning panel in 16.16, sliding toward targetLevel.
     */
    private static int panelSize = 0;

    private static int targetLevel = 0;

    /**
     * Message panel height in whole units plus a 3-unit gap, or 0 when the panel is closed.
     */
    private static int hudOffset;

    private static int infoPanelHeight;

    /**
     * 20 while the order-queue panel is open or still moving, and 0 once it has fully closed.
     */
    private static int hudHeight;

    /**
     * Counts down by the frame step while menuDirty is false. Below zero it clears messageId; at
     * zero or below both message panel targets shrink to 0.
     */
    private static int messageTimer;

    private static int messageId;

    /**
     * Current message panel width in 16.16, sliding toward messagePanelTargetW at twice the speed
     * of the height.
     */
    private static int messagePanelW;

    private static int messagePanelH;

    private static int messagePanelTargetW;

    private static int messagePanelTargetH;

    /**
     * Order-queue panel height in 16.16, sliding toward queuePanelTargetH.
     */
    private static int queuePanelH;

    private static int queuePanelTargetH;

    /**
     * Recomputed each frame as fixedMul(cameraX2, 2097152), where 2097152 is 32 in 16.16.
     */
    private static int panelSpeed;

    /**
     * While true, gameTicks and penaltyTimer stand still and party stats do not drift.
     */
    private static boolean hasOverlay;

    /**
     * Time a pending action has waited; reset to 0 whenever none is pending.
     */
    private static int holdTimer;

    /**
     * Action waiting to open screen 15, or -1. While it is 0 or more the world update is skipped;
     * actions 1 and 2 also switch gameMode to 3 when they fire.
     */
    private static byte pendingAction;

    /**
     * Wait after which the pending action fires; holdTimer must exceed it.
     */
    private static int holdThreshold;

    /**
     * 0 is map input, 1 the action menu, 2 a timed minigame. In mode 3 the other party members'
     * scripts are not updated. Only modes 0 and 1 let a stopped player set autoAttack.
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
    private static int dirX2;
    private static int dirY2;

    /**
     * Maps the level from getItemLevel(0, 4) to the startLevel argument used when a player stat
     * hits zero.
     */
    private static byte[] hwLookup;

    /**
     * Set to 10000 while the player unit is in state 0 or 2, then drained by the frame step. Until
     * it runs out, the player's stat warnings and zero-stat restart are skipped.
     */
    private static int penaltyTimer;

    /**
     * Drift table with 8 entries per stat: entry 1 is the base rate, entries 4 and 5 the low and
     * high thresholds, and entries 6 and 7 the rate multipliers below and above them.
     */
    private static short[] armorLevels;

    /**
     * Accumulates frame steps; once past 500 it resets and every party member's stats drift once.
     */
    private static int gameTicks;

    /**
     * Three stats per party slot, each clamped to 0..25600 (100 << 8).
     */
    private static short[][] stats;

    /**
     * Rank bitmask per slot. An item whose slot has the bit for the clicked unit's rank is left
     * off that unit's menu.
     */
    private static short[] itemSlots;

    /**
     * Item number held by each itemSlots entry, searched linearly when a unit menu is built.
     */
    private static short[] itemSlotIds;

    public static ColorTheme[] themes;

    /**
     * Owner ids for 25 effect slots, kept in step with effectTypes, effectSprites2 and
     * effectElapsed.
     */
    private static short[] effectIds2;

    private static ColorTheme[] effectSprites2;

    /**
     * Kind of each effect slot. Kind 16 is timed by effectElapsed and ends at 1100; every other
     * kind ends when its sprite finishes.
     */
    private static byte[] effectTypes;

    private static short[] effectElapsed;

    public static int objectCount;

    private static short[] unitFlags;

    /**
     * Per-object bits: 8 mirrors offsets and swaps the size axes, 0x10 stops animation, and 0x40
     * marks a moved object whose tile position must be refreshed.
     */
    private static short[] objectFlags;

    /**
     * Positions in 16.16 whose integer part is the map cell. Entries from objectCount onward
     * belong to party members.
     */
    public static int[] objectX;

    public static int[] objectY;

    /**
     * When set, an animated object advances its entries in effectIds/effectSprites instead of its
     * handler.
     */
    private static boolean[] activeFlags;

    /**
     * Position used for cursor snapping and non-object camera targets, indexed like objectX.
     */
    public static short[] tileX;

    public static short[] tileY;

    /**
     * Two packed byte extents per object. The camera target moves back by a quarter of each, since
     * size << 14 is size / 4 in 16.16. Mirrored objects swap the bytes.
     */
    private static short[] objectSizes;

    /**
     * Offset of each object's record in objectTable.
     */
    private static short[] frameIds;

    /**
     * Bit 2 marks objects that are animated every frame.
     */
    private static short[] objectKinds;

    /**
     * Index of each object's animation handler in handlers.
     */
    private static short[] objectSlots;

    private static ColorTheme[] handlers;

    /**
     * Bit 2 asks the next world update to refresh moved objects' tile positions; bit 1 is then set
     * if any object had moved.
     */
    public static int cameraX4;

    /**
     * Object records reached through frameIds. Entry 0 is the title, entry 1 the cell count, and
     * entry 5 holds flags whose bit 4 allows the -3 row. Entry 9 is a packed snap offset, entry 10
     * a linked item or a negative value, and from entry 11 there is one packed offset per cell.
     */
    private static short[] objectTable;

    /**
     * Item records reached through itemIndex. Entry 1 holds flags: bit 2 offers the item on unit
     * menus and bits 0x3f8 give its category.
     */
    public static short[] itemData;

    public static short[] itemIndex;

    public static byte cursorDir;

    /**
     * Owner ids for 10 unit effects, run from effectSprites while the owner's activeFlags entry is
     * set.
     */
    private static int[] effectIds;

    private static ColorTheme[] effectSprites;

    /**
     * Party characters. Entry 0's idleness advances the order queue, and its position at
     * objectCount decides whether the player stands on an object.
     */
    public static Bullet[] buildings;

    /**
     * Three indices into buildings, units and stats. Entries 1 and 2 get the periodic companion
     * re-evaluation.
     */
    public static byte[] activeSlots;

    public static byte cursorX;

    /**
     * Unit index treated as a companion on its click menu, the same as units for which isCompanion
     * is true.
     */
    public static byte dirFlagH;

    public static byte activeIndex;

    /**
     * Accumulates frame steps; music state 2 returns to 0 only once it exceeds 2500.
     */
    private static int turnCounter;

    /**
     * Counts frame steps up to 20000; after that an idle buildings[0] gets flags from
     * computeFlags(0) every frame.
     */
    private static int bonusTimer;

    /**
     * Once the accumulated steps pass 3000, the companions are re-evaluated and the count restarts
     * at 0.
     */
    private static int monsterTimer;

    /**
     * Script runner updated every frame just before the player's script.
     */
    private static ScriptPlayer defaultUnit;

    /**
     * Script players per party slot; units[0] is the player whose state feeds the order queue.
     */
    public static ScriptPlayer[] units;

    /**
     * Order queue of up to three entries, kept in step with itemCodes and queueA to queueC; entry
     * 0 is the running order.
     */
    private static short[] commandIds;

    /**
     * Target of each queued order; an entry freed by the queue shift is set to -1.
     */
    public static short[] itemCodes;

    private static byte[] queueA;

    private static byte[] queueB;

    private static byte[] queueC;

    /**
     * Number of queued orders, from 0 to 3.
     */
    private static byte commandCount;

    /**
     * Set when the player's state is -1 in modes 0 or 1. Menu commands execute only while it is
     * set, and choosing a row whose menuSlotExtra is not -1 clears it.
     */
    private static boolean autoAttack;

    /**
     * When set, the queue drops its head order as soon as buildings[0] is idle.
     */
    private static boolean paused2;

    /**
     * Command per menu row: -1 opens a submenu, -2 examines the hovered object, and any other
     * value is executed.
     */
    private static short[] fontWidths;

    /**
     * Per menu row; any value other than -1 clears autoAttack when the row is chosen.
     */
    private static short[] menuSlotExtra;

    /**
     * When handleMenuInput returns 0 with this set, submenu -1 opens instead of the menu closing.
     */
    private static boolean menuLocked;

    private static short lastTarget;

    /**
     * Pairs of key and menu entry. For three special object ids, each pair whose key differs from
     * difficulty and passes isAvailable adds its entry.
     */
    private static short[] linkedItems;

    /**
     * Minigame 3's countdown. Like stepCounter, stealTimer, horseTimer and combatTimer, it
     * accumulates the frame step while its minigame runs and resolves it once past its limit.
     */
    private static int brewTimer;

    private static boolean attackRollV;

    /**
     * Party character whose animation is reset to 0 when combat ends.
     */
    private static int attackerIndex;

    /**
     * Combat result: 0 on success, 2 on failure.
     */
    private static int attackOutcome;

    private static int combatTimer;

    private static int stepCounter;

    private static boolean attackRollA;

    private static int horseTimer;

    private static boolean attackRollC;

    private static int stealTimer;

    private static boolean attackRollG;

    /**
     * Last argument of every minigame notifyEvent call.
     */
    private static short minigameParam;

    /**
     * Selects which of the five minigames mode 2 runs, 0 to 4.
     */
    public static int extraCount;

    /**
     * Accumulates frame steps. Once over 1000, its whole thousands move into clockLimit and the
     * remainder stays, so 1040 adds 1 and leaves 40.
     */
    private static int clockStart;

    private static int clockLimit;

    public static int resultCode;

    public static boolean debugOverlay;

    /**
     * The order of the steps matters. Scripts and the queue update first. The world update runs
     * next, and is skipped while an action is pending or exiting. Mode handling then reads the
     * cursor and panels the world update just refreshed, and rendering comes last.
     */
    private static void updateFrame() {
        if (++mapCellCount > 5) {
            byte difficultyCopy = difficulty;
        }
        updateBlink();
        // Its result decides whether map input, the queue tick and the hold timer run this frame.
        boolean dialogActive = updateDialog();
        updateTimer();
        int frameStep;
        // Every timer this frame uses the same step: the value of frameDelay at call time.
        int step = frameStep = frameDelay;
        leftTimer.update(step);
        rightTimer.update(step);
        // Slot events need both a group and a slot selected.
        if (activeGroup != -1 && activeSlot != -1) {
            if (dirtyB) {
                dirtyB = false;
                fireSlotEvents();
            }
            if ((turnTimer -= step) <= 0) {
                turnTimer = 1000;
                int length = slotType[activeGroup][activeSlot].length;
                for (int slot = 0; slot < length; slot++) {
                    // Only kind-2 entries report, each passing its parameter and its rank index to
                    // notifyEvent.
                    if (slotType[activeGroup][activeSlot][slot] == 2) {
                        short param = slotParams[activeGroup][activeSlot][slot][1];
                        notifyEvent(2, param, getRankIndex(0, param), -1, -1);
                    }
                }
            }
        }
        int stepCopy = frameStep;
        // Scripts advance before the queue logic, so getState below reads the state after this
        // frame's update.
        defaultUnit.update(stepCopy);
        ScriptPlayer player;
        (player = units[0]).update(stepCopy);
        ScriptPlayer playerCopy = player;
        short[] cmdIds = commandIds;
        short[] itemCodeArr = itemCodes;
        byte[] qaArr = queueA;
        byte[] qbArr = queueB;
        byte[] qcArr = queueC;
        short currentAction = playerCopy.getState();
        // With orders queued, the queue only moves in paused2 mode. With none, a player running an
        // action records it as entry 0.
        if (commandCount > 0) {
            if (paused2) {
                if (buildings[0].isIdle()) {
                    // Drop the finished order and start the next queued one
                    commandCount--;
                    // Entries 1 and 2 shift down. The vacated entry is marked free only in
                    // itemCodes; for example, three orders drop to two and itemCodes[2] becomes
                    // -1.
                    for (int shift = 0; shift < 2; shift++) {
                        cmdIds[shift] = cmdIds[shift + 1];
                        itemCodeArr[shift] = itemCodeArr[shift + 1];
                        qaArr[shift] = qaArr[shift + 1];
                        qbArr[shift] = qbArr[shift + 1];
                        qcArr[shift] = qcArr[shift + 1];
                    }
                    itemCodeArr[commandCount] = -1;
                    if (commandCount > 0) {
                        // The new head order is dispatched at once; an emptied queue sends
                        // nothing.
                        dispatchOrder(cmdIds[0], itemCodeArr[0], qaArr[0], qbArr[0], qcArr[0]);
                    }
                } else if (cmdIds[0] != playerCopy.getState()) {}
            }
        } else if (!playerCopy.isBusy() && playerCopy.hasAction()) {
            // Record the player's current action as an order
            cmdIds[0] = currentAction;
            // Stored as a global id; toLocalId turns it back when the HUD slot is selected.
            itemCodeArr[0] = toGlobalId(playerCopy.targetId);
            qaArr[0] = playerCopy.params[0];
            qbArr[0] = playerCopy.params[1];
            qcArr[0] = playerCopy.params[2];
            commandCount = 1;
        }
        // A running player selects its target's HUD slot when that target is a party unit. A
        // stopped player (state -1) is put into state 24.
        if (player.getState() != -1) {
            if (isUnitIndex(itemCodes[0])) {
                selectHudSlot(toLocalId(itemCodes[0]));
            }
        } else {
            if (!autoAttack && (gameMode == 0 || gameMode == 1)) {
                boolean autoFlag = true;
                autoAttack = true;
            }
            player.setState(24);
        }
        if (gameMode != 3) {
            ScriptPlayer[] players = units;
            for (int idx = 1; idx < 3; idx++) {
                ScriptPlayer other;
                (other = players[activeSlots[idx]]).update(stepCopy);
            }
        }
        boolean wasExiting = exiting;
        int hasPending;
        // hasPending is reused by map mode below, where a pending action also blocks input.
        if ((hasPending = pendingAction >= 0 ? 1 : 0) == 0 && !wasExiting) {
            int frameDelay2 = frameDelay;
            int dtA = frameDelay2;
            int dtB = frameDelay2;
            int dtC = frameDelay2;
            // With no direction and no drag, velocity is zeroed; if an object is hovered, the
            // cursor jumps to its snap point.
            if (cursorInputX == 0 && cursorInputY == 0 && !dragging) {
                cursorVelY = 0;
                cursorVelX = 0;
                if (pageIconId >= 0) {
                    // Snap the cursor onto the hovered object
                    short pageIconA = pageIconId;
                    short pageIconB = pageIconId;
                    int[] tp = tempPos;
                    short target = pageIconB;
                    short baseX = tileX[target];
                    short baseY = tileY[target];
                    int newX;
                    int newY;
                    if (target < objectCount) {
                        short packed;
                        // The low byte holds the x offset and the high byte the y offset. Each is
                        // sign-extended, and the << 6 >> 7 pair halves it arithmetically, so 0x14
                        // gives 10 and 0xEC gives -10. Mirrored objects negate x.
                        int offset = (byte) (packed = objectTable[frameIds[target] + 9]) << 6 >> 7;
                        newX = baseX + ((objectFlags[target] & 8) != 0 ? -offset : offset);
                        newY = baseY + ((byte) (packed >> 8 & 0xff) << 6 >> 7);
                    } else {
                        // Party members use Bullet's per-index snap offsets instead.
                        int idx = target - objectCount;
                        newX = baseX + Bullet.offsetX[idx];
                        newY = baseY + Bullet.offsetY[idx];
                    }
                    tp[0] = newX;
                    tp[1] = newY;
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
            if (dragging) {
                dtC = 1;
            }
            // Keeps the cursor 471859 (7.2 units) inside each edge of the 0..viewOffset range.
            cursorPosX = clampInt(cursorPosX + cursorVelX * dtC, 471859, viewOffsetX - 471859);
            cursorPosY = clampInt(cursorPosY + cursorVelY * dtC, 471859, viewOffsetY - 471859);
            // Key input lasts one frame unless a drag needs it for the whole glide.
            if (!dragging) {
                cursorInputY = 0;
                cursorInputX = 0;
            }
            int hideTooltip = 0;
            if (pageIconId != -1) {
                if (hoverTimer > 0) {
                    hoverTimer -= dtB;
                }
                // Only the step that crosses zero hides the tooltip; later frames see a value of 0
                // or below and do nothing.
                if (doubleClickTimer > 0 && (doubleClickTimer -= dtB) <= 0) {
                    hideTooltip = 1;
                }
                // A new tooltip is considered only without a drag, with none shown, and with the
                // timer at exactly 0.
                if (!dragging && !soundOn && doubleClickTimer == 0) {
                    short hovered = pageIconId;
                    int startedHold;
                    if (lastHovered != hovered) {
                        lastHovered = hovered;
                        tooltipTarget = 0;
                        int textWidth;
                        // Party members use getItemCost as text. Map objects get a tooltip only
                        // when bit 2 of getUnitAttack is set, using getUnitDefense. The width is
                        // the text width plus 10; the height is fixed at 14.
                        if (isUnitIndex(hovered)) {
                            tooltipTarget = getItemCost(hovered - objectCount);
                            tooltipWidth = (byte) ((textWidth = GameUtil.textWidth(getHandle(tooltipTarget), 0)) + 10);
                            tooltipHeight = 14;
                            startedHold = 1;
                        } else if ((getUnitAttack(hovered) & 2) == 0) {
                            startedHold = 0;
                        } else {
                            tooltipTarget = getUnitDefense(hovered);
                            tooltipWidth = (byte) ((textWidth = GameUtil.textWidth(getHandle(tooltipTarget), 0)) + 10);
                            tooltipHeight = 14;
                            startedHold = 1;
                        }
                    } else {
                        startedHold = 0;
                    }
                    // Opening a tooltip starts its 1000-unit lifetime and marks it shown.
                    if (startedHold != 0) {
                        doubleClickTimer = 1000;
                        soundOn = true;
                    }
                }
            } else {
                hideTooltip = 1;
            }
            if (hideTooltip != 0) {
                soundOn = false;
            }
            if (dragging) {
                // Stop once the cursor has passed its destination
                tempPos[0] = cursorDestX - cursorPosX;
                tempPos[1] = cursorDestY - cursorPosY;
                tempVel[0] = cursorVelX;
                tempVel[1] = cursorVelY;
                // A negative dot product means the remaining distance points against the velocity,
                // so the destination was passed. For example, remaining (-1, 0) against velocity
                // (3145, 0) gives -3145, and the cursor is placed exactly on the destination.
                if (dotProduct(tempPos, tempVel) < 0) {
                    dragging = false;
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
            if (!dragging && hoverTimer <= 0 && (dirX2 != 0 || dirY2 != 0)) {
                pageIconId = -1;
                hoverTimer = 0;
            }
            short hoveredCopy = pageIconId;
            if (pageIconId != -1) {
                int cursorFrame = 1;
                pageTextId = (short) 1;
            } else {
                int cursorFrame = 0;
                pageTextId = (short) 0;
            }
            int stepA = dtA;
            int stepB = dtA;
            short[] flags = objectFlags;
            short[] unitFlagArr = unitFlags;
            short[] slots = objectSlots;
            short[] kinds = objectKinds;
            boolean[] active = activeFlags;
            ColorTheme[] handlerArr = handlers;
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
                            if (effectIds[effect] == effectOwner) {
                                effectSprites[effect].update(elapsed);
                                if (effectSprites[effect].isFinished()) {
                                    endUnitEffect(effectIds[effect]);
                                }
                            }
                        }
                        continue;
                    }
                    handlerArr[slots[obj]].update(stepB);
                }
            }
            // Party animations advance every frame; the full character update follows after the AI
            // below.
            for (int member = 0; member < 3; member++) {
                buildings[activeSlots[member]].animate(stepB);
            }
            int stepC = stepA;
            Bullet[] chars = buildings;
            // Every 3000 units the companions are re-evaluated. One failing checkState(647) has
            // its action cleared. Otherwise computeFlags chooses new flags, with bit 4 removed in
            // active mode, and nothing is applied when no flags remain.
            if ((monsterTimer += stepC) > 3000) {
                monsterTimer = 0;
                int countA = objectCount;
                for (int idx = 1; idx < 3; idx++) {
                    byte slotId = activeSlots[idx];
                    if (!chars[slotId].checkState(647)) {
                        chars[slotId].clearAction();
                    } else {
                        int flagsFor = computeFlags(slotId);
                        if (isActiveMode()) {
                            flagsFor &= ~4;
                        }
                        if (flagsFor != 0) {
                            chars[slotId].applyFlags(flagsFor);
                        }
                    }
                }
            }
            Bullet leader = chars[0];
            // With soundEnabled set, the leader waits 20000 units, then gets fresh flags whenever
            // idle, with the low three bits cleared in active mode. Without it, the leader's
            // action is cleared and the update loop below starts at party entry 1.
            if (soundEnabled) {
                if ((bonusTimer > 20000 ? 1 : 0) != 0) {
                    if (leader.isIdle()) {
                        int flagsFor = computeFlags(0);
                        if (isActiveMode()) {
                            flagsFor &= ~7;
                        }
                        leader.applyFlags(flagsFor);
                    }
                } else {
                    bonusTimer += stepC;
                }
            } else {
                leader.clearAction();
            }
            int first = soundEnabled ? 0 : 1;
            int countB = objectCount;
            for (; first < 3; first++) {
                chars[activeSlots[first]].update(stepC);
            }
            if ((cameraX4 & 2) != 0) {
                // Refresh the tile position of every object that moved
                short[] flags2 = objectFlags;
                int[] posXs = objectX;
                int[] posYs = objectY;
                short[] tilesX = tileX;
                short[] tilesY = tileY;
                int moved = 0;
                int obj2 = objectCount;
                while (--obj2 >= 0) {
                    if ((flags2[obj2] & 0x40) != 0) {
                        moved = 1;
                        flags2[obj2] &= ~0x40;
                        // updateCamera leaves its result in bestScore and cameraPanY, which become
                        // the object's tile position.
                        updateCamera(posXs[obj2], posYs[obj2]);
                        tilesX[obj2] = bestScore;
                        tilesY[obj2] = cameraPanY;
                    }
                }
                if (moved != 0) {
                    // Bit 1 reports that tile positions changed; clearing bit 2 means the refresh
                    // runs again only when requested.
                    cameraX4 |= 1;
                }
                cameraX4 &= ~2;
            }
            turnCounter += stepA;
            int targetX;
            int targetY;
            // -1 follows the cursor and -2 a fixed point at (88, 102). Map objects use their
            // corner converted through updateCamera; other indices use their tile position raised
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
                updateCamera(cornerX, cornerY);
                targetX = bestScore << 16;
                targetY = cameraPanY << 16;
            } else {
                targetX = tileX[cameraTarget] << 16;
                targetY = tileY[cameraTarget] - 20 << 16;
            }
            cameraY2 = targetY;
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
            int unusedX = 0;
            int unusedY = 0;
            int moveX;
            int moveY;
            // isLoading records whether the camera is still moving.
            if (deltaX == 0 && deltaY == 0) {
                moveY = 0;
                moveX = 0;
                isLoading = false;
            } else {
                // Otherwise the camera moves a share of the remaining distance each frame:
                // fixedMul with 98304 (1.5 in 16.16), then cameraX2. The steps shrink as the
                // camera closes in.
                moveX = fixedMul(cameraX2, fixedMul(deltaX, 98304));
                moveY = fixedMul(cameraX2, fixedMul(deltaY, 98304));
                isLoading = true;
            }
            cameraX = clampInt(cameraX + moveX, 0, cameraMaxX);
            cameraY = clampInt(cameraY + moveY, 0, cameraMaxY);
            int clockStepA = dtA;
            int clockStepB = dtA;
            // Only totals above 1000 carry; exactly 1000 waits for the next frame.
            if ((clockStart += dtA) > 1000) {
                int seconds = clockStart / 1000;
                clockStart -= seconds * 1000;
                int previousClock = clockLimit;
                clockLimit += seconds;
            }
            // In minigame mode the player's slot is left out of the stat drift.
            int skipPlayer = gameMode == 2 ? 1 : 0;
            int regenStep = clockStepB;
            if (!hasOverlay) {
                gameTicks += regenStep;
                if (penaltyTimer > 0) {
                    penaltyTimer = Math.max(0, penaltyTimer - regenStep);
                }
                if (gameTicks > 500) {
                    // Drift the stats of each party member
                    gameTicks = 0;
                    short[] rates = armorLevels;
                    int member = 3;
                    while (--member >= 0) {
                        byte slotId = activeSlots[member];
                        // Slots whose unit is in state 0 are skipped as well.
                        if (skipPlayer != 0 && slotId == 0 || units[slotId] != null && units[slotId].getState() == 0) {
                            continue;
                        }
                        short[] memberStats = stats[slotId];
                        int stat = 0;
                        int base = 0;
                        while (stat < 3) {
                            // On difficulty 2, companions' stat 1 does not drift.
                            if (slotId == 0 || difficulty != 2 || stat != 1) {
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
                                    if ((playerState = units[0].getState()) != 0 && playerState != 2) {
                                        if (penaltyTimer <= 0) {
                                            short[] heroStats;
                                            // When stat 0 or stat 1 reaches 0, the HUD is reset,
                                            // both stats are refilled to 19200, and the level
                                            // chosen through hwLookup starts.
                                            if ((heroStats = stats[0])[1] == 0 || heroStats[0] == 0) {
                                                drawHudRow(4);
                                                selectHudSlot(-1);
                                                clearUnlock(22);
                                                heroStats[0] = 19200;
                                                heroStats[1] = 19200;
                                                byte level = getItemLevel(0, 4);
                                                startLevel((int) hwLookup[level]);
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
                            endEffect(effectIds2[effect], effectTypes[effect]);
                        }
                        break;
                    default:
                        if (effectSprites2[effect] != null) {
                            effectSprites2[effect].update(effectStep);
                            if (effectSprites2[effect].isFinished()) {
                                endEffect(effectIds2[effect], effectTypes[effect]);
                            }
                        }
                        break;
                }
            }
            panelSpeed = fixedMul(cameraX2, 2097152);
            short[] playerStats = stats[0];
            int anyLow = 0;
            // The hysteresis keeps a flag steady while its stat sits exactly on 8960.
            for (int stat = 0; stat < 3; stat++) {
                if (playerStats[stat] < 8960) {
                    channelActive[stat] = true;
                    anyLow = 1;
                } else if (playerStats[stat] > 8960) {
                    channelActive[stat] = false;
                }
            }
            // While the music state is 2, the warning panel keeps its size.
            if (musicState != 2) {
                if (anyLow == 0) {
                    targetLevel = 0;
                } else {
                    // Example: with stats 0 and 2 low, 3 + 11 + 3 + 9 = 26; removing the leading
                    // gap gives 23.
                    int width = 0;
                    for (int channel = 0; channel < 3; channel++) {
                        if (channelActive[channel]) {
                            width += 3 + labelWidths[channel];
                        }
                    }
                    if (width > 0) {
                        width -= 3;
                    }
                    int widthCopy = width;
                    targetLevel = width << 16;
                }
                // Within max(1 unit, 2 × panelSpeed) the panel snaps to its target; otherwise it
                // moves one panelSpeed toward it.
                int maxStep = Math.max(65536, panelSpeed << 1);
                if (Math.abs(targetLevel - panelSize) <= maxStep) {
                    panelSize = targetLevel;
                } else {
                    int dir = 1;
                    if (targetLevel < panelSize) {
                        dir = -1;
                    }
                    panelSize += dir * panelSpeed;
                }
            }
            // With no low stat and the state at 2, nothing changes.
            if (anyLow != 0 || musicState != 2) {
                switch (musicState) {
                    case 0:
                        if (anyLow == 0) {
                            musicState = 1;
                        }
                        // Fades down to the floor of 181 in 16.16, then enters state 3.
                        if ((musicVolume -= panelSpeed) <= 11862016) {
                            musicVolume = 11862016;
                            musicState = 3;
                        }
                        break;
                    case 1:
                        if (!musicLoop && anyLow != 0) {
                            musicState = 0;
                        }
                        // Rises to the ceiling of 204 in 16.16, then rests in state 2.
                        if ((musicVolume += panelSpeed) >= 13369344) {
                            musicVolume = 13369344;
                            musicState = 2;
                        }
                        break;
                    case 2:
                        // The low warning restarts only after turnCounter passes 2500.
                        if (!musicLoop && anyLow != 0 && turnCounter > 2500) {
                            drawHudRow(4);
                            musicState = 0;
                        }
                        break;
                    case 3:
                        // Each low stat's channel id goes to unlockItem together with 750, every
                        // frame this state lasts.
                        for (int channel = 0; channel < 3; channel++) {
                            if (channelActive[channel]) {
                                unlockItem(soundChannels[channel], 0, 750);
                            }
                        }
                        if (anyLow == 0) {
                            musicState = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The timer only runs while the menu is not dirty; an expired or missing message
            // closes the panel in both directions.
            if (!menuDirty && (messageTimer -= frameDelay) < 0) {
                messageId = -1;
            }
            if (messageTimer <= 0 || messageId < 0) {
                messagePanelTargetW = 0;
                messagePanelTargetH = 0;
            }
            // 2621440 is 40 in 16.16; the width moves at twice this speed and the height at this
            // speed.
            int messageSpeed = fixedMul(cameraX2, 2621440);
            int maxMessageStep = Math.max(65536, messageSpeed << 2);
            if (Math.abs(messagePanelTargetW - messagePanelW) <= maxMessageStep) {
                messagePanelW = messagePanelTargetW;
            } else {
                int dir = 1;
                if (messagePanelTargetW < messagePanelW) {
                    dir = -1;
                }
                messagePanelW += dir * (messageSpeed << 1);
            }
            if (Math.abs(messagePanelTargetH - messagePanelH) <= maxMessageStep) {
                messagePanelH = messagePanelTargetH;
            } else {
                int dir = 1;
                if (messagePanelTargetH < messagePanelH) {
                    dir = -1;
                }
                messagePanelH += dir * messageSpeed;
            }
            int messageHCopy;
            if ((hudOffset = (messageHCopy = messagePanelH) >> 16) > 0) {
                hudOffset += 3;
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
            if (messagePanelW > 0) {
                int messageWCopy;
                int limit = 176 - ((messageWCopy = messagePanelW) >> 16) - 2 - 6;
                if (queueHeight > limit) {
                    queueHeight = limit;
                }
            }
            int queueHeightCopy = queueHeight;
            queuePanelTargetH = queueHeight << 16;
            int maxQueueStep = Math.max(65536, panelSpeed << 2);
            if (Math.abs(queuePanelTargetH - queuePanelH) <= maxQueueStep) {
                queuePanelH = queuePanelTargetH;
            } else {
                int dir = 1;
                if (queuePanelTargetH < queuePanelH) {
                    dir = -1;
                }
                queuePanelH += dir * (panelSpeed << 1);
            }
            // hudHeight drops to 0 only once the queue panel has fully closed.
            if (queuePanelH == queuePanelTargetH && queuePanelH == 0) {
                hudHeight = 0;
            } else {
                hudHeight = 20;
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
                        drawCursor(cursorFrames[pageTextId], screenX, screenY);
                        if (soundOn) {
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
                            fillBox(boxX, boxY, width, height);
                            graphics.setColor(2624001);
                            drawBox(boxX, boxY, width - 1, height - 1);
                            GameUtil.drawText(boxX + (width >> 1), boxY + (height >> 1) - 4 + 1, getHandle(tooltipTarget), 0, 17);
                        }
                    }
                    // Results 2 and 3 open screens 6 and 5 and skip cursor handling for this
                    // frame.
                    switch (checkKeys(2, 3)) {
                        case 2:
                            openScreen(6, 0);
                            break;
                        case 3:
                            openScreen(5, 0);
                            break;
                        default:
                            if (!aimEnabled) {
                                int clicked = 0;
                                // A latch set during a drag expires with hoverTimer.
                                if (clickLatched && hoverTimer <= 0) {
                                    clickLatched = false;
                                }
                                dirY2 = 0;
                                dirX2 = 0;
                                // Mask 648 sets dirX2 to -1 and 1296 sets it to 1; 416 sets dirY2
                                // to 1 and 1600 sets it to -1. The first of each pair wins.
                                if (isKeyHeld(648)) {
                                    dirX2 = -1;
                                } else if (isKeyHeld(1296)) {
                                    dirX2 = 1;
                                }
                                if (isKeyHeld(416)) {
                                    dirY2 = 1;
                                } else if (isKeyHeld(1600)) {
                                    dirY2 = -1;
                                }
                                // A click counts only when no direction is held.
                                if (dirX2 == 0 && dirY2 == 0) {
                                    if (isKeyPressed(1)) {
                                        clicked = 1;
                                    }
                                } else if (!clickLatched) {
                                    int moveX = dirX2;
                                    int moveY = dirY2;
                                    int moveXCopy = moveX;
                                    hoverTimer = 350;
                                    boolean latched;
                                    if (dragging) {
                                        latched = true;
                                    } else {
                                        doubleClickTimer = 0;
                                        if (moveXCopy != 0) {
                                            // Each held direction requests 3145 per unit of step.
                                            // The y sign is flipped, so dirY2 of 1 lowers
                                            // cursorPosY and moves the cursor up on screen.
                                            cursorInputX = moveXCopy > 0 ? 3145 : -3145;
                                        }
                                        if (moveY != 0) {
                                            cursorInputY = moveY > 0 ? -3145 : 3145;
                                        }
                                        if (!dragging) {
                                            moveCursor();
                                        }
                                        latched = false;
                                    }
                                    // During a drag, a direction only latches input until
                                    // hoverTimer expires.
                                    clickLatched = latched;
                                }
                                if (clicked != 0) {
                                    debugLog(0, "PMCanvas.Cursor_clickedOnItem()( {0} )", pageIconId);
                                    int onItem;
                                    // Clicking an object stops any drag and builds its action
                                    // menu; clicking empty ground falls through to the walk order
                                    // below.
                                    if (pageIconId >= 0) {
                                        dragging = false;
                                        onItem = 1;
                                    } else {
                                        onItem = 0;
                                    }
                                    if (onItem != 0) {
                                        // Build the action menu for the clicked object
                                        short itemId = pageIconId;
                                        debugLog(0, "ScriptHelper_processClickOnItem( {0} )", itemId);
                                        resetMenu();
                                        clearMenuItems();
                                        menuLocked = false;
                                        int commandIndex;
                                        if ((commandIndex = findCommand(itemId, itemCodes, commandCount)) >= 0) {
                                            short[] queuedIds = commandIds;
                                        }
                                        boolean isUnit = isUnitIndex(itemId);
                                        // An object already targeted by a queued order gets only
                                        // its title and the single row (-2, 152).
                                        if (commandIndex >= 0) {
                                            short titleId;
                                            if (isUnit) {
                                                short itemCopy = itemId;
                                                titleId = getItemCost((byte) (itemId - objectCount));
                                            } else {
                                                titleId = getUnitDefense(itemId);
                                            }
                                            short titleA = titleId;
                                            short titleB = titleId;
                                            menuTitleId = titleId;
                                            addMenuItem(-2, 152, (byte) -1);
                                        } else if (isUnit) {
                                            short itemCopy = itemId;
                                            int unitIndex;
                                            short titleId = getItemCost(unitIndex = itemId - objectCount);
                                            lastTarget = titleId;
                                            short titleCopy = titleId;
                                            menuTitleId = titleId;
                                            // An occupied party member offers only entry 125. A
                                            // companion (dirFlagH or isCompanion) shows its
                                            // actions, or entry 5 if it has none. Any other member
                                            // shows its actions and every bit-2 item its rank may
                                            // use.
                                            boolean occupied = buildings[unitIndex].isOccupied();
                                            int companion = unitIndex != dirFlagH && !isCompanion(unitIndex) ? 0 : 1;
                                            int showActions = !occupied ? 1 : 0;
                                            int showItems = !occupied && companion == 0 ? 1 : 0;
                                            int actionCount = 0;
                                            int[] actions;
                                            if (showActions != 0 && (actions = getActionList(unitIndex)) != null) {
                                                // Action lists are triples of id, data and icon,
                                                // ending at the array end or at an id of -1.
                                                for (int entry = 0; entry < actions.length && actions[entry] != -1; entry += 3) {
                                                    addMenuOption(actions[entry], actions[entry + 1], (byte) actions[entry + 2], -1);
                                                    actionCount++;
                                                }
                                            }
                                            if (showItems != 0) {
                                                short[] data = itemData;
                                                short[] offsets = itemIndex;
                                                for (int item = 0; item < 159; item++) {
                                                    short itemFlags;
                                                    if (((itemFlags = data[offsets[item] + 1]) & 2) != 0) {
                                                        int unitCopy = unitIndex;
                                                        int itemCopy2 = item;
                                                        int slot = -1;
                                                        for (int candidate = 0; candidate < itemSlotIds.length; candidate++) {
                                                            if (itemSlotIds[candidate] == itemCopy2) {
                                                                slot = candidate;
                                                                break;
                                                            }
                                                        }
                                                        int rankBit;
                                                        // An item is left out only when its slot exists and
                                                        // has this unit's rank bit set.
                                                        if ((slot != -1 && ((rankBit = 1 << getRankIndex(0, unitCopy)) & itemSlots[slot]) != 0 ? 0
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
                                                            addMenuOption(item, 0, getItemIcon(item), category);
                                                        }
                                                    }
                                                }
                                            } else if (occupied) {
                                                addMenuOption(125, 0, (byte) -1, -1);
                                            } else if (companion != 0 && actionCount == 0) {
                                                addMenuOption(5, 0, (byte) -1, -1);
                                            }
                                            selectHudSlot(unitIndex);
                                        } else {
                                            // Map objects get their record's title, their script
                                            // actions, the linked item, pair entries for three
                                            // special ids, and the -3 row when allowed.
                                            short objectId = itemId;
                                            short[] table = objectTable;
                                            short frame = frameIds[objectId];
                                            short title = table[frame];
                                            short titleA = title;
                                            short titleB = title;
                                            menuTitleId = title;
                                            short localId;
                                            int[] actions;
                                            if ((actions = getActionList(localId = toLocalId(objectId))) != null) {
                                                for (int entry = 0; entry < actions.length && actions[entry] != -1; entry += 3) {
                                                    addMenuItem(actions[entry], actions[entry + 1], (byte) actions[entry + 2]);
                                                }
                                            }
                                            short linked;
                                            // A negative link means no linked item.
                                            if ((linked = table[frame + 10]) >= 0) {
                                                addMenuItem(linked, itemData[itemIndex[linked]], getItemIcon(linked));
                                            }
                                            short objectCopy = objectId;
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
                                                    if (linkedItems[pair << 1] != difficulty && isAvailable((int) linkedItems[pair << 1])) {
                                                        addMenuItem(linkedItems[(pair << 1) + 1], 0, (byte) -1);
                                                    }
                                                }
                                            }
                                            short heldTarget;
                                            // With bit 4 set in the record's flags and the leader
                                            // not already targeting this object, the row (-3, 153)
                                            // is added unless the player stands on one of the
                                            // object's cells.
                                            if ((table[frame + 5] & 4) != 0 && ((heldTarget = buildings[0].getTargetId()) == -1 || heldTarget != objectId)) {
                                                short objectCopy2 = objectId;
                                                int unusedFlag = 0;
                                                int standing;
                                                // Is the player standing on one of the object's cells?
                                                adjacency: {
                                                    if (!buildings[0].isMoving()) {
                                                        int[] posXs = objectX;
                                                        int[] posYs = objectY;
                                                        int cellX = posXs[objectCopy2] >> 16;
                                                        int cellY = posYs[objectCopy2] >> 16;
                                                        short frame2 = frameIds[objectCopy2];
                                                        short[] table2;
                                                        short cellCount = (table2 = objectTable)[frame2 + 1];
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
                                                    addMenuItem(-3, 153, getItemIcon(-3));
                                                }
                                            }
                                        }
                                        // The menu is finished, marked for layout with scroll
                                        // reset, and opened by switching to mode 1.
                                        finishMenuItems();
                                        boolean dirtyCopy = true;
                                        menuDirty = true;
                                        int scrollReset = 0;
                                        menuScroll = 0;
                                        setGameMode((byte) 1);
                                        break;
                                    }
                                    // Clicked on the ground: walk there unless a party member stands on that tile
                                    int posX = cursorPosX;
                                    int posY = cursorPosY;
                                    int posXCopy = posX;
                                    // The cursor is offset by (4, 2) units and projected onto two
                                    // skewed axes with 0.447 and 0.894 (29308 and 58617), then
                                    // divided by 468937, about 7.16.
                                    int relX = posX - 262144;
                                    int relY = posY - 131072;
                                    pickTileX = fixedDiv(fixedMul(relX, 29308) - fixedMul(relY, -58617), 468937);
                                    pickTileY = fixedDiv(fixedMul(relX, -29308) + fixedMul(relY, 58617), 468937);
                                    // Adding 32768, half a unit, before >> 16 rounds to the
                                    // nearest tile.
                                    int tileCol = pickTileX + 32768 >> 16;
                                    int tileRow = pickTileY + 32768 >> 16;
                                    // The walk order is sent only to a walkable tile that no
                                    // standing party member occupies; moving members do not block
                                    // it.
                                    if (isWalkable(tileCol, tileRow)) {
                                        int rowCopy = tileRow;
                                        int colCopy = tileCol;
                                        byte[] slotsArr = activeSlots;
                                        Bullet[] party = buildings;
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
                    exiting = false;
                    showTransition(1, 0, 0, -1, 0, 0, -1);
                    return;
                }
                if (!dialogActive) {
                    // The queue ticks only without a dialog.
                    tickQueue(frameStep);
                    if (!dirtyA) {
                        int elapsed = frameStep;
                        int expired;
                        if (pendingAction < 0) {
                            holdTimer = 0;
                            expired = 0;
                        } else if ((holdTimer += elapsed) > holdThreshold) {
                            if (pendingAction == 1 || pendingAction == 2) {
                                setGameMode((byte) 3);
                            }
                            byte action = pendingAction;
                            int screenId = 15;
                            openScreen(15, action);
                            pendingAction = -1;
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
                    if (menuDirty) {
                        int menuX = 48;
                        int menuY = 0;
                        switch (menuLayout) {
                            case 0:
                                menuX = 92;
                                menuY = 6 + infoPanelHeight;
                                break;
                            case 1:
                                menuX = 5;
                                if (hudOffset <= 0 && hudHeight <= 0) {
                                    break;
                                }
                                menuY = 6 + Math.max(hudOffset, hudHeight);
                                break;
                            default:
                                break;
                        }
                        if (getMenuHeight() < 185 - menuY) {
                            // A short menu is centred in the space down to 185. For example, menuY
                            // 6 with a height of 100 adds (179 - 100) >> 1 = 39.
                            menuY += 185 - menuY - getMenuHeight() >> 1;
                        }
                        if (messagePanelH >= messagePanelTargetH) {
                            menuSelection = layoutMenu(menuX, menuY, 79, 185 - menuY, menuTitleId, menuItems, menuItemData, 5000, 5, -1, -1);
                        }
                    }
                    int done = 0;
                    int direction = 1;
                    if (menuScrollMode == 0) {
                        direction = -1;
                    }
                    int inputResult;
                    // A result of 0 closes the menu, unless menuLocked, in which case submenu -1
                    // opens and the menu stays.
                    if ((inputResult = handleMenuInput(direction, 0, true)) == 0) {
                        if (menuLocked) {
                            openSubmenu(-1);
                            break;
                        }
                        done = 1;
                    }
                    int selection = menuSelection;
                    // A chosen row runs its command, examines the object or opens a submenu; only
                    // a submenu keeps the menu open.
                    if (done == 0 && selection >= 0) {
                        short itemId = pageIconId;
                        int selectionCopy = selection;
                        short command;
                        int handled;
                        if ((command = fontWidths[selection]) != -1) {
                            if (command != -2) {
                                if (autoAttack) {
                                    executeCommand(command, itemId);
                                }
                                if ((byte) menuSlotExtra[selectionCopy] != -1) {
                                    boolean autoFlag = false;
                                    autoAttack = false;
                                }
                            } else {
                                examineItem(itemId);
                            }
                            handled = 1;
                        } else {
                            openSubmenu(selectionCopy);
                            handled = 0;
                        }
                        if (handled != 0) {
                            done = 1;
                        }
                    }
                    // Closing returns to map mode.
                    if (done != 0) {
                        exitMenu();
                        setGameMode((byte) 0);
                        closeMenu();
                    }
                    break;
                }
            case 2:
                // In minigame mode the queue keeps running while extraCount picks which countdown
                // resolves.
                tickQueue(frameStep);
                switch (extraCount) {
                    case 0:
                        if ((stepCounter += frameDelay) > 4000) {
                            // Success needs nextRandom() % 100 below 75. It plays sound 5, sets
                            // animation 11 and reports 1; failure sets animation 19 and reports 0.
                            // Either way the mode returns to 0.
                            if (attackRollA = nextRandom() % 100 < 75) {
                                playSound(5);
                            }
                            if (attackRollA) {
                                buildings[0].setAnimation(11);
                                notifyEvent(1, -1, 0, 1, minigameParam);
                                int outcome = 1;
                                // This minigame reports through addReward rather than setOutcome.
                                addReward(1, 1);
                            } else {
                                buildings[0].setAnimation(19);
                                notifyEvent(1, -1, 0, 0, minigameParam);
                                int outcome = 2;
                                addReward(2, 1);
                            }
                            setTrainingActive(false);
                            setGameMode((byte) 0);
                            hideMinigame();
                            setMinigameState(false);
                        }
                        break;
                    case 1:
                        // Resolves after 2000 units, half the limit of minigames 0 and 2.
                        if ((stealTimer += frameDelay) > 2000) {
                            if (attackRollG = nextRandom() % 100 < 75) {
                                playSound(5);
                            }
                            if (attackRollG) {
                                buildings[0].setAnimation(11);
                                notifyEvent(1, -1, 1, 1, minigameParam);
                                setOutcome(1);
                            } else {
                                buildings[0].setAnimation(19);
                                notifyEvent(1, -1, 1, 0, minigameParam);
                                setOutcome(2);
                            }
                            setStealActive(false);
                            setGameMode((byte) 0);
                            hideMinigame();
                            setMinigameState(false);
                        }
                        break;
                    case 2:
                        if ((horseTimer += frameDelay) > 4000) {
                            if (attackRollC = nextRandom() % 100 < 75) {
                                playSound(5);
                            }
                            if (attackRollC) {
                                buildings[0].setAnimation(11);
                                notifyEvent(1, -1, 2, 1, minigameParam);
                                setOutcome(1);
                            } else {
                                buildings[0].setAnimation(19);
                                notifyEvent(1, -1, 2, 0, minigameParam);
                                setOutcome(2);
                            }
                            setHorseActive(false);
                            setGameMode((byte) 0);
                            hideMinigame();
                            setMinigameState(false);
                        }
                        break;
                    case 3:
                        if ((brewTimer += frameDelay) > 2000) {
                            if (attackRollV = nextRandom() % 100 < 75) {
                                playSound(5);
                            }
                            if (attackRollV) {
                                buildings[0].setAnimation(11);
                                notifyEvent(1, -1, 3, 1, minigameParam);
                                setOutcome(1);
                            } else {
                                buildings[0].setAnimation(19);
                                notifyEvent(1, -1, 3, 0, minigameParam);
                                setOutcome(2);
                            }
                            setBrewActive(false);
                            setGameMode((byte) 0);
                            hideMinigame();
                            setMinigameState(false);
                        }
                        break;
                    case 4:
                        // Combat waits 5000 units and then resets both characters' animations to 0
                        // instead of playing a result animation.
                        if ((combatTimer += frameDelay) > 5000) {
                            attackOutcome = 2;
                            if (nextRandom() % 100 < 75) {
                                attackOutcome = 0;
                            }
                            if (attackOutcome == 0) {
                                playSound(5);
                            }
                            if (attackOutcome == 0) {
                                notifyEvent(1, -1, 4, 1, minigameParam);
                                setOutcome(1);
                            } else if (attackOutcome == 2) {
                                notifyEvent(1, -1, 4, 0, minigameParam);
                                setOutcome(2);
                            }
                            buildings[attackerIndex].setAnimation(0);
                            buildings[0].setAnimation(0);
                            setGameMode((byte) 0);
                            setCombatActive(false);
                            hideMinigame();
                            setMinigameState(false);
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
        renderDialog();
        presentFrame();
    }

}
