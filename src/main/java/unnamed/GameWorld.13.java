/*
 * Keeps the game world in parallel static arrays indexed by one global id: map objects use ids 0
 * to objectCount-1, and the unit in slot s uses objectCount+s, with its Sim held in buildings[s].
 * Positions in objectX and heightTable are 16.16 fixed point, so >>16 gives the tile. unitMarks
 * records which approach cells or directions of each id are reserved; markOccupied, clearOccupied,
 * canAccept and findDirection all read or write it. populateUnits places units through spawnUnit,
 * and orders reach buildings[0] through dispatchOrder or a three-entry queue. A separate menu
 * stack, built by pushStack and switched by restoreState, lists item entries.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {

    public static int frameCounter = 0;
    public static short cameraPanY;
    private static int menuOffset;
    private static short lastTarget;
    private static boolean autoAttack;
    private static int lastSelectedItem = -2;
    /**
     * Bit n is set once spawn point n of scoreTable2 has been used, so spawnUnit avoids putting
     * two units on one point.
     */
    private static int choiceCursor;
    private static int activeCount;
    /**
     * Spawn points: each entry packs a signed x tile in the low byte, a signed y tile in the next
     * byte and a facing in the third; zero means no point. Entry 0 is always used for slot 0.
     */
    private static int scoreTable2[];
    private static short lastIndex;
    public static short itemCodes[];
    private static short savedIds[];
    private static short commandIds[];
    private static short pageIconId;
    private static boolean paused2;
    private static short gCost[];
    private static short fCost[];
    private static short cameFrom[];
    private static short nodeIndex[];
    private static byte listIds[];
    public static short bestScore;
    private static int menuIndex;
    public static int objectCount;
    private static short unitFlags[];
    private static short objectFlags[];
    /**
     * X position of each global id in 16.16 fixed point; heightTable holds the matching y.
     */
    public static int objectX[];
    public static int heightTable[];
    private static boolean activeFlags[];
    public static short frameX[];
    public static short cellPositions[];
    private static short objectSizes[];
    /**
     * Per global id bitmask of reserved approach cells (objects) or directions (units); zero means
     * nothing is reserved.
     */
    private static byte unitMarks[];
    private static short frameIds[];
    private static short drawOrder[];
    private static short objectTable[];
    public static short bitMasks[];
    public static short bitIndex[];
    public static byte cursorDir;
    private static byte markBit;
    private static int effectIds[];
    private static Appearance effectSprites[];
    /**
     * Sim for each unit slot 0..10, null when not spawned; slot 0 is reset and re-placed rather
     * than released.
     */
    public static Sim buildings[];
    /**
     * Number of units spawned so far; spawnUnit refuses new spawns once it reaches 3.
     */
    private static byte unitListSize;
    /**
     * Slot numbers of the spawned units, filled in ascending order at the end of populateUnits.
     */
    public static byte activeSlots[];
    private static byte spawnRange;
    private static short unitKinds[];
    public static byte cursorX;
    public static byte dirDown;
    public static byte dirFlagH;
    public static byte activeIndex;
    public static ScriptPlayer units[];
    /**
     * queueA, queueB and queueC hold the start x, start y and slot of each queued order, in step
     * with commandIds and itemCodes.
     */
    private static byte queueA[];
    private static byte queueB[];
    private static byte queueC[];
    private static byte commandCount;
    private static boolean menuLocked;
    private static byte savedSize;
    private static byte savedMode;
    private static long lastTimeMs;
    /**
     * Returns the index of the candidate step from the tile of id mode that lies closest, by
     * Manhattan distance, to the tile (x, y). Objects offer the cells listed in objectTable after
     * their frame entry, and units offer four axis steps. Candidates that are reserved (when flag
     * is set) or not walkable are skipped, and cursorDir is returned when none remain. Example for
     * a unit with step 1, dx=3 and dy=0: direction 0 scores |1-3|=2, direction 2 scores |-1-3|=4,
     * so 0 wins.
     */
    public static int findDirection(int mode, int x, int y, boolean flag, int current)
    {
        int x1 = objectX[mode] >> 16;
        int y1 = heightTable[mode] >> 16;
        int dx = x - x1;
        int dy = y - y1;
        int best = cursorDir;
        // Start at the largest int, so the first walkable candidate always replaces it.
        int bestStep = 0x7fffffff;
        if(mode < objectCount)
        {
            short obj = frameIds[mode];
            int mirror = (objectFlags[mode] & 0x8) != 0 ? 1 : 0;
            // objectTable[obj+1] is the cell count, and the cells start at obj+11, one short per
            // cell.
            int count = objectTable[obj + 1];
            int pointer = obj + 11;
            for(int k = 0; k < count; k++, pointer++)
            {
                if(flag && (unitMarks[mode] & 1 << k) != 0)
                    continue;
                // each cell packs a signed x and y offset, swapped when the object is mirrored
                short cell = objectTable[pointer];
                int sx = mirror == 0 ? (byte)cell : (byte)(cell >> 8 & 0xff);
                int sy = mirror == 0 ? (byte)(cell >> 8 & 0xff) : (byte)cell;
                if(!isWalkable(x1 + sx, y1 + sy))
                    continue;
                int s = Math.abs(sx - dx);
                s += Math.abs(sy - dy);
                if(s < bestStep)
                {
                    bestStep = s;
                    best = k;
                }
            }

        } else
        {
            // Bit 0 of current selects a two-tile step instead of a one-tile step.
            byte step = (current & 1) != 0 ? (byte)2 : (byte)1;
            // Directions are tried from 3 down to 0, and a tie keeps the earlier candidate because
            // the test is strict, so ties favour the higher direction.
            for(int d = 4; --d >= 0;)
            {
                if(flag && (unitMarks[mode] & 1 << d) != 0)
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
                if(s < bestStep)
                {
                    bestStep = s;
                    best = d;
                }
            }

        }
        return best;
    }

    /**
     * Reserves bit for id mode and returns true only if something changed. Units, and objects
     * whose getUnitAttack value has bit 32 set, reserve one bit per approach; other objects take a
     * single occupant by storing markBit, and only while no mark is set.
     */
    public static boolean markOccupied(int mode, int bit)
    {
        short kind = isUnitIndex(mode) ? (short)32 : getUnitAttack(mode);
        if((kind & 32) != 0)
        {
            if((unitMarks[mode] & 1 << bit) == 0)
            {
                unitMarks[mode] |= 1 << bit;
                return true;
            }
        } else
        if(unitMarks[mode] == 0)
        {
            unitMarks[mode] = markBit;
            return true;
        }
        return false;
    }

    /**
     * Undoes markOccupied: multi-slot ids clear just the given bit, while single-occupant objects
     * are cleared entirely.
     */
    public static void clearOccupied(int mode, int bit)
    {
        short kind = isUnitIndex(mode) ? (short)32 : getUnitAttack(mode);
        if((kind & 32) != 0)
            unitMarks[mode] &= ~(1 << bit);
        else
            unitMarks[mode] = 0;
    }

    public static final boolean isFree(int mode)
    {
        if(unitMarks[mode] == 0)
            return true;
        return false;
    }

    /**
     * True while at least one of the t slots is unreserved, where t is 4 for units or the object's
     * cell count. Example with t=4: the full mask is 15, so marks of 7 accept and marks of 15
     * refuse.
     */
    public static boolean canAccept(int mode)
    {
        if(isFree(mode))
            return true;
        int t = isUnitIndex(mode) ? 4 : objectTable[frameIds[mode] + 1];
        if(unitMarks[mode] < (1 << t) - 1)
            return true;
        return false;
    }

    /**
     * Returns the global id of a spawned unit with no reservations, or -1. The caller's preferred
     * id next is tried first, if it names a unit slot that has a Sim. After that the three active
     * slots are scanned in a random rotation, skipping slot named and slots whose Sim is
     * unavailable.
     */
    public static int findFreeUnit(int named, int next, boolean mode)
    {
        int total = objectCount;
        Sim unitArray[] = buildings;
        if(next != -1 && next >= total && unitArray[next - total] != null)
        {
            canAccept(next);
            if(isFree(next))
                return next;
        }
        // Rotating start: with index 2 the loop visits cursors 1, 0, then 2.
        int index = nextRandom() % 3;
        for(int i = 3; --i >= 0;)
        {
            int cursor = index + i;
            if(cursor >= 3)
                cursor -= 3;
            byte slot = activeSlots[cursor];
            if(slot == named || !unitArray[slot].isAvailable())
                continue;
            int itemId = slot + total;
            canAccept(itemId);
            if(isFree(itemId))
                return itemId;
        }

        return -1;
    }

    /**
     * Despite the parameter names, scans map objects rather than units and returns the closest
     * accepting object to the unit in slot mode, or -1. An object qualifies when bit 0x10 of its
     * unitFlags is set, its objectTable word at frame+6 shares a bit with props, and canAccept
     * allows it.
     */
    public static int findNearestUnit(int props, int mode, boolean judge)
    {
        int unitList[] = objectX;
        int game[] = heightTable;
        short k[] = unitFlags;
        short avaliableUnits[] = objectTable;
        short next[] = frameIds;
        int num = objectCount;
        int currentLine = 0x7fffffff;
        int soldier = -1;
        int r1x = unitList[mode + num];
        int r1y = game[mode + num];
        for(int k1 = 0; k1 < num; k1++)
        {
            if((k[k1] & 0x10) == 0 || (props & avaliableUnits[next[k1] + 6]) == 0 || !canAccept(k1))
                continue;
            int r2x = unitList[k1];
            int r2y = game[k1];
            int x = r2x - r1x;
            int y = r2y - r1y;
            // + binds tighter than >>, so the 16.16 Manhattan sum is turned into whole tiles;
            // equal distances keep the lower index.
            int c = Math.abs(x) + Math.abs(y) >> 16;
            if(c < currentLine)
            {
                soldier = k1;
                currentLine = c;
            }
        }

        if(soldier != -1)
            return soldier;
        return -1;
    }

    /**
     * Starts a looping effect sprite for a local id in one of 10 slots. An id that already has an
     * effect is ignored, and when all slots are taken the request is dropped without notice.
     * activeFlags is set on the matching global id.
     */
    public static void addEffect(int createTile, int spriteType)
    {
        for(int k = 0; k < 10; k++)
            if(effectIds[k] == createTile)
                return;

        for(int k = 0; k < 10; k++)
            if(effectIds[k] == -1)
            {
                effectIds[k] = createTile;
                effectSprites[k] = Appearance.create((short)spriteType);
                effectSprites[k].start();
                effectSprites[k].setFrame(0);
                short globalId = toGlobalId(createTile);
                activeFlags[globalId] = true;
                return;
            }

    }

    /**
     * Clears every slot holding createTile and resets its activeFlags entry.
     */
    public static void removeEffect(int createTile)
    {
        for(int k = 0; k < 10; k++)
            if(effectIds[k] == createTile)
            {
                short globalId = toGlobalId(createTile);
                activeFlags[globalId] = false;
                effectIds[k] = -1;
                effectSprites[k] = null;
            }

    }

    /**
     * Places the unit of slot units on a spawn point and creates or re-places its Sim. A false
     * return tells populateUnits to stop spawning: the cap of 3 is reached, no id slot is free, or
     * the spawn point is empty. A true return means the unit was placed or skipped (out of range,
     * already present, or held back by the difficulty check).
     */
    private static boolean spawnUnit(int units)
    {
        collectGarbage();
        collectGarbage();
        collectGarbage();
        if(units < 0 || units >= 11)
            return true;
        if(unitListSize >= 3)
            return false;
        if(units == dirFlagH && difficulty != activeIndex)
            return true;
        collectGarbage();
        // Only slot 0 gets past this test with a Sim present; it is reset and re-placed below.
        if(buildings[units] != null)
            if(units == 0)
                buildings[0].reset();
            else
                return true;
        byte app = allocSlot(units);
        if(app == -1)
            return false;
        int tries = 0;
        if(units != 0)
        {
            lastTimeMs = (int)(System.currentTimeMillis() & 0x7fffffffL);
            // For a non-negative random value the point is 1..spawnRange-2; for example,
            // spawnRange 6 gives points 1 to 4.
            int iterator = spawnRange - 2;
            int max100tries = 100;
            // pick a spawn point not used yet, giving up after 100 attempts
            do
            {
                tries = nextRandom() % iterator + 1;
            } while((choiceCursor & 1 << tries) != 0 && --max100tries > 0);
        }
        // An empty spawn point stops the whole population pass.
        if(scoreTable2[tries] == 0)
            return false;
        // spawn point packs x, y and facing in its low three bytes
        int x = (byte)scoreTable2[tries] << 16;
        int y = (byte)(scoreTable2[tries] >> 8 & 0xff) << 16;
        byte dir = (byte)(scoreTable2[tries] >> 16 & 0xff);
        // Global id of the unit.
        int slot = objectCount + units;
        unitFlags[slot] = units == 0 ? (short)64 : (short)65;
        objectFlags[slot] &= ~0x10;
        cameraX4 |= 2;
        objectX[slot] = x;
        heightTable[slot] = y;
        drawOrder[slot] = (short)slot;
        Sim.timers[units] = 0;
        Sim.delays[units] = -20;
        objectSizes[slot] = 257;
        // The else branch only runs for slot 0, because any other existing Sim returned earlier.
        if(buildings[units] == null)
            buildings[units] = new Sim(units, (short)slot, dir, app);
        else
            buildings[0].place((short)slot, dir);
        if(units == dirFlagH)
        {
            buildings[units].setAction(13);
            buildings[units].setPhase(1);
        }
        unitListSize++;
        // The point is marked even when 100 tries ran out on used points.
        choiceCursor |= 1 << tries;
        return true;
    }

    /**
     * Releases a spawned unit; slot 0 is never removed.
     */
    private static void removeUnit(int units)
    {
        if(unitListSize < 0 || units == 0)
            return;
        if(buildings[units] == null)
            return;
        buildings[units].release();
        buildings[units] = null;
        unitListSize--;
        collectGarbage();
    }

    /**
     * Fills the world in a fixed order of priorities: the player slot 0 unless players is set, the
     * locked dirDown unit, dirFlagH, linked slots at the current difficulty, slots 9 and 8 on
     * difficulty 1, and slots whose type appears in listIds. Then comes one random rotation over
     * all 11 slots, and finally random picks until a spawn fails. Once any spawnUnit returns
     * false, the later phases are skipped.
     */
    private static void populateUnits(boolean players)
    {
        boolean proceed = true;
        if(!players)
            spawnUnit(0);
        if(dirDown != -1)
        {
            spawnUnit(dirDown);
            // Assumes spawnUnit created this Sim; if it declined, buildings[dirDown] can still be
            // null here.
            buildings[dirDown].setLocked(true);
        }
        spawnUnit(dirFlagH);
        byte ptr[];
        if((ptr = getSlotLinks()) != null)
        {
            for(int k = 0; k < ptr.length; k++)
                if(getItemLevel(ptr[k], 1) == difficulty && !spawnUnit(ptr[k]))
                {
                    proceed = false;
                    break;
                }

        }
        if(difficulty == 1)
        {
            spawnUnit(9);
            spawnUnit(8);
        }
        for(int k = 1; k < 11; k++)
        {
            boolean listed = false;
            for(int i = 0; i < listIds.length; i++)
            {
                if(listIds[i] == -1 || mapTypes[listIds[i]] != k)
                    continue;
                listed = true;
                break;
            }

            if(listed && getItemLevel(k, 1) == difficulty && !spawnUnit(k))
            {
                proceed = false;
                break;
            }
        }

        if(proceed)
        {
            int ptr2 = nextRandom() % 11;
            int ptr3 = ptr2 + 11;
            for(int k = ptr2; k < ptr3; k++)
            {
                int unit = k;
                if(unit >= 11)
                    unit -= 11;
                if(unit == 0 || unit == dirDown)
                    continue;
                if(getItemLevel(unit, 1) != difficulty)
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
            boolean goUp = true;
            do
            {
                int k = nextRandom() % 11;
                if(buildings[k] == null)
                    goUp = spawnUnit(k);
            } while(goUp);
        }
        // Rebuilt from the non-null Sims in ascending slot order.
        activeSlots = new byte[3];
        int k = 0;
        for(int i = 0; i < 11; i++)
            if(buildings[i] != null)
                activeSlots[k++] = (byte)i;

    }

    /**
     * For each active unit, centres the camera on it and stores the resulting bestScore and
     * cameraPanY as that unit's frameX and cellPositions. Bit 0 of cameraX4 is then set.
     */
    private static void resetUnitPositions()
    {
        compactFreeSlots();
        int unitX[] = objectX;
        int activeY[] = heightTable;
        short movedX[] = frameX;
        short movedY[] = cellPositions;
        int k = 3;
        int totalIds = objectCount;
        do
        {
            if(--k < 0)
                break;
            byte currentIndex = activeSlots[k];
            int globalIndex = currentIndex + totalIds;
            int x = unitX[globalIndex];
            int y = activeY[globalIndex];
            updateCamera(x, y);
            movedX[globalIndex] = bestScore;
            movedY[globalIndex] = cameraPanY;
        } while(true);
        cameraX4 |= 1;
    }

    private static short getInitialCode(int index)
    {
        return (short)scoreTable2[0];
    }

    public static final short getUnitKind(int index)
    {
        return unitKinds[index];
    }

    public static final Sim getUnit(int index)
    {
        return buildings[index];
    }

    public static final void setUnitValue(int index, int value)
    {
        buildings[index].setAction(value);
    }

    public static final boolean isUnitReady(int mode)
    {
        return buildings[mode].isReady();
    }

    public static final boolean isUnitDone(int index)
    {
        return buildings[index].isIdle();
    }

    public static final void setUnitMode(int mode, int value)
    {
        buildings[mode].setMode(value);
    }

    public static final void stopUnit(int level)
    {
        buildings[level].setLocked(true);
    }

    public static final boolean isUnitAlive(int slot)
    {
        return buildings[slot].isAlive();
    }

    public static void refreshUnits()
    {
        for(int k = 1; k < 3; k++)
            buildings[activeSlots[k]].setLocked(false);

    }

    /**
     * Object ids become (difficulty+1)<<12 plus the low 12 bits of the index, and unit ids become
     * their slot. Example: difficulty 0, object 5 gives 0x1005.
     */
    public static short toLocalId(int mode)
    {
        if(mode < 0)
            return -1;
        if(mode < objectCount)
            return (short)((difficulty + 1 << 12) | mode & 0xfff);
        return (short)(mode - objectCount);
    }

    /**
     * Reverses toLocalId. A non-zero high nibble marks an object, giving 0x1005 -> 5; otherwise a
     * slot, giving slot 2 with objectCount 40 -> 42. -1 stays -1.
     */
    public static short toGlobalId(int deviceId)
    {
        if(deviceId == -1)
            return -1;
        if((deviceId & 0xf000) != 0)
            return (short)(deviceId & 0xfff);
        return (short)(deviceId + objectCount);
    }

    public static final boolean isUnitBusy(int index)
    {
        return buildings[index].motion.isBusy();
    }

    public static final boolean isUnitIndex(int mode)
    {
        if(mode >= objectCount)
            return true;
        return false;
    }

    public static final byte toSlot(int index)
    {
        return (byte)(index - objectCount);
    }

    /**
     * Returns the direction from units to ditherList. Object targets are first shifted back by
     * half their size: the low size byte is the width and the high byte the height, each times
     * half a tile in 16.16. Example: size 0x0302 moves x by one tile and y by 1.5 tiles.
     */
    public static byte getAngleBetween(int units, int ditherList)
    {
        int x1 = objectX[units];
        int y1 = heightTable[units];
        int x2 = objectX[ditherList];
        int y2 = heightTable[ditherList];
        if(ditherList >= objectCount)
            return directionOf(x1, y1, x2, y2);
        int size = objectSizes[ditherList] & 0xffff;
        return directionOf(x1, y1, x2 - ((size & 0xff) << 15), y2 - ((size & 0xff00) << 7));
    }

    private static void resetTurn()
    {
        bonusTimer = 0;
        if(buildings != null && buildings[0] != null)
            buildings[0].cancelAction();
    }

    /**
     * Stores a rectangle one tile larger on every side than the straight line between the slot 0
     * unit and id mode. The line is vertical when both share a column and otherwise horizontal
     * along the slot 0 row. Example: (2,5) to (6,9) gives x 1..7 and y 4..6.
     */
    public static void computeBounds(int mode)
    {
        int x1 = objectX[objectCount] >> 16;
        int y1 = heightTable[objectCount] >> 16;
        int x2 = objectX[mode] >> 16;
        int y2 = heightTable[mode] >> 16;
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
        bannerStyle = (byte)(top - 1);
        animationPhase = (byte)(right + 1);
        boundMaxY = (byte)(bottom + 1);
    }

    /**
     * Resets the default and every ScriptPlayer, then re-enables the order queue and marks it
     * ready.
     */
    private static void deinitScript()
    {
        logMessage(0, "ScriptHelper_deinit() < start >");
        defaultUnit.reset();
        int k = units.length;
        do
        {
            if(--k < 0)
                break;
            units[k].reset();
        } while(true);
        setQueueFlags(true, true);
        logMessage(0, "ScriptHelper_deinit() < end >");
    }

    /**
     * Picks the side for the highlight of pageIconId by comparing cursorShift*8 - frameX with 102.
     * Example: cursorShift 30 and frameX 100 give 140 > 102, so the offset is +46 tiles in 16.16
     * and menuIndex is 0.
     */
    private static void updateHighlight()
    {
        short mode;
        if((mode = pageIconId) == -1)
            return;
        boolean is1up = 102 < (cursorShift << 3) - frameX[mode];
        npcNameId = (is1up ? 46 : -46) << 16;
        menuIndex = (byte)(is1up ? 0 : 1);
    }

    /**
     * Pushes an unsaved entry with no sub-queue; a zero count falls back to the item's bitMasks
     * value.
     */
    private static void enqueueAction(int bitIndex, int count, byte state)
    {
        pushStack(bitIndex, 0, state, (byte)-1, false);
        if(count == 0)
            count = bitMasks[GameWorld.bitIndex[bitIndex]];
        addItem(count, state);
    }

    /**
     * With offset >= 0, puts item into the first free (-1) of the 8 cells in sub-queue row offset
     * and pushes a row entry whose value comes from stackTurns. Otherwise it pushes item directly
     * with target, defaulting to its bitMasks value. Pushes are saved (override), so restoreState
     * can rebuild them.
     */
    private static void queueAction(int item, int target, byte flag, int offset)
    {
        int goal;
        byte queue;
        int dst;
        if(offset >= 0)
        {
            goal = -1;
            queue = -1;
            for(int k = 0; k < 8; k++)
            {
                if(queueA2[offset][k] >= 0)
                    continue;
                queueA2[offset][k] = (short)item;
                queueB2[offset][k] = bitMasks[bitIndex[item]];
                queueFlags[offset][k] = flag;
                if(flag != -1)
                    queue = 0;
                break;
            }

            dst = stackTurns[offset];
        } else
        {
            goal = item;
            queue = flag;
            if(target == 0)
                target = bitMasks[bitIndex[item]];
            dst = target;
        }
        // An entry for the same row already on the stack blocks a second push. A top-level push
        // reads back 255 from the -1 offset, so it never matches.
        for(int k = slotCount; --k >= 0;)
            if(offset == (menuSlotExtra[k] >> 8 & 0xff))
                return;

        pushStack(goal, dst, queue, (byte)offset, true);
        addItem(dst, queue);
    }

    /**
     * With offset >= 0, opens the sub-queue row stored in that stack entry. It keeps focusIndex,
     * locks the menu, and rebuilds the stack from the row's cells without saving them. Otherwise
     * it unlocks the menu and rebuilds the top-level stack from the saved arrays.
     */
    private static void restoreState(int offset)
    {
        if(offset >= 0)
        {
            savedMode = (byte)focusIndex;
            clearItems();
            menuLocked = true;
            byte k = (byte)(menuSlotExtra[offset] >> 8 & 0xff);
            lastSelectedItem = stackTurns[k];
            slotCount = 0;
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
            lastSelectedItem = lastTarget;
            slotCount = savedSize;
            for(int k = 0; k < savedSize; k++)
            {
                fontWidths[k] = savedIds[k];
                menuSlotExtra[k] = savedFlags[k];
                addItem(savedTargets[k], (byte)menuSlotExtra[k]);
            }

            activeSlot2 = savedMode;
        }
        updateHighlight();
    }

    public static boolean issueOrder(int unit, int target)
    {
        return dispatchOrder(unit, target, (byte)0, (byte)0, (byte)0);
    }

    /**
     * Sends an order to buildings[0]. If that Sim is idle the order starts at once through
     * units[0], and a target that is a unit is put into mode 2. If it is busy and the queue is
     * enabled, the order is queued instead; otherwise it is dropped. Always returns true.
     */
    private static boolean dispatchOrder(int unit, int target, byte startX, byte startY, byte slot)
    {
        resetTurn();
        Sim subject = buildings[0];
        if(subject.isIdle())
        {
            subject.setStep(0);
            if(target == -1 || unit == -3)
                subject.setTarget(target, getTargetFlag(unit));
            if(target != -1 && isUnitIndex(target))
                setUnitMode((byte)(target - objectCount), 2);
            units[0].startAction((short)unit, (short)target, startX, startY, slot);
        } else
        if(autoAttack)
        {
            // queue holds three orders; when full the last one is overwritten
            int pos = commandCount != 3 ? commandCount++ : 2;
            commandIds[pos] = (short)unit;
            itemCodes[pos] = (short)target;
            queueA[pos] = startX;
            queueB[pos] = startY;
            queueC[pos] = slot;
        }
        return true;
    }

    /**
     * Stops the builder and removes target from the order queue. If target is at position 0, only
     * the builder's mode is reset and the entry stays. A later entry is removed by shifting the
     * rest left; for example, count 3 and pos 1 give count 2, [2] copied to [1], and itemCodes[2]
     * = -1.
     */
    public static void cancelQueued(int target)
    {
        resetTurn();
        if(target == -1)
            return;
        Sim builder = buildings[0];
        builder.setStep(0);
        builder.setTarget(-1, 0);
        if(commandCount > 0)
        {
            int pos = indexOfShort(target, itemCodes, commandCount);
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
                    itemCodes[k] = itemCodes[k + 1];
                    queueA[k] = queueA[k + 1];
                    queueB[k] = queueB[k + 1];
                    queueC[k] = queueC[k + 1];
                }

                itemCodes[commandCount] = -1;
            }
        }
    }

    /**
     * Returns 1 for units carrying bit mask 1024 or for unit 23, else 0; negative units give 0.
     */
    public static byte getTargetFlag(int unit)
    {
        if(unit < 0)
            return 0;
        int flags = 0;
        if(hasBitMask(unit, 1024))
            flags = 1;
        else
        if(unit == 23)
            flags = 1;
        return (byte)flags;
    }

    /**
     * Empties both stacks and sets every cell of sub-queue rows 0..6 to -1, the free marker
     * queueAction looks for.
     */
    private static void clearStack()
    {
        slotCount = 0;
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
     * Packs flags into the low byte and offset into the high byte of menuSlotExtra. Example: flags
     * 3 with offset 2 gives 0x0203, and offset -1 gives high byte 0xFF. With override the entry is
     * also copied to the saved arrays, and savedSize becomes this entry's position plus one.
     */
    private static void pushStack(int item, int target, byte flagsX, byte offset, boolean override)
    {
        menuSlotExtra[slotCount] = (short)((flagsX & 0xff) | ((offset << 8) & 0xff00));
        fontWidths[slotCount] = (short)item;
        if(override)
        {
            savedFlags[slotCount] = menuSlotExtra[slotCount];
            savedIds[slotCount] = fontWidths[slotCount];
            savedTargets[slotCount] = (short)target;
            savedSize = (byte)(slotCount + 1);
        }
        slotCount++;
    }

    /**
     * Empties the three-entry order queue and sets it enabled and ready.
     */
    private static void initQueue()
    {
        commandCount = 0;
        paused2 = true;
        autoAttack = true;
        int count = 3;
        do
        {
            if(--count < 0)
                break;
            commandIds[count] = -1;
            itemCodes[count] = -1;
            queueA[count] = queueB[count] = queueC[count] = 0;
        } while(true);
    }

    public static final void setQueueFlags(boolean autoAttack1, boolean paused1)
    {
        autoAttack = autoAttack1;
        paused2 = paused1;
    }

    private static void setPlayerInputLock(boolean flag)
    {
        autoAttack = flag;
    }

    public static final boolean isQueueEnabled()
    {
        return autoAttack;
    }

    public static final boolean isQueueReady()
    {
        return paused2;
    }

    public static Graphics graphics;
    private static int npcNameId;
    private static int currentStage;
    private static int cursorVelY;
    private static int scrollOffset;
    private static int tickCount;
    private static short[] openList;
    public static byte[] dataBuffer;
    public static byte currentStage3;
    public static byte difficulty;
    private static short[] mapTypes;
    private static byte cursorShift = 0;
    public static byte[] keyBuffer = new byte[16];
    private static int focusIndex;
    private static int activeSlot2;
    public static byte gameMode;
    public static boolean[] visibleFlags;
    public static short[] cellIds;
    public static short[] listB;
    public static int cameraX3;
    public static int cameraX4;
    private static int bonusTimer;
    public static byte boundMinX;
    public static byte bannerStyle;
    public static byte animationPhase;
    public static byte boundMaxY;
    private static ScriptPlayer defaultUnit;
    /**
     * Item id of each menu stack entry, in step with menuSlotExtra.
     */
    private static short[] fontWidths;
    private static short[] menuSlotExtra;
    private static byte slotCount;
    /**
     * Sub-queue rows of 8 cells each: item ids here, counts in queueB2, flags in queueFlags; -1
     * marks a free cell.
     */
    private static short queueA2[][];
    private static short queueB2[][];
    private static byte queueFlags[][];
    /**
     * Snapshot of the top-level stack (targets, packed flags, and savedIds), restored by
     * restoreState.
     */
    private static short[] savedTargets;
    private static short[] savedFlags;
    /**
     * Value pushed as the target of each sub-queue row, indexed by row.
     */
    private static short[] stackTurns;

}
