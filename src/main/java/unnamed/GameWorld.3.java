/*
 * Keeps a game canvas's shared state in static fields and works on it in three ways: a throttled
 * loading animation, an A* route search over a tile grid, and loading quest tables from a file of
 * big-endian words. The grid is layerTypes, bonusCount2 cells wide and mapHeight tall, placed at
 * map origin currentStage3/mapOffsetY, and type 3 means blocked. The save methods block tiles for
 * a while and log the old types in mapLinks so restoreTiles can put them back; findPath reads the
 * same grid and writes its route into dataBuffer. initQuestTables must run before loadQuestData,
 * because it builds choiceFlags and the slot tables that loadQuestData copies into the save arrays
 * before calling saveState.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas
  implements Runnable
{
  private static GameWorld instance;
  public static int frameCounter = 0;
  private static int keysReleased = 0;
  private static int hintIndex = 0;

  public static Graphics graphics;
  private static long lastFrameTime;
  private static Image2[] dotLabels;
  private static int animTimer;
  private static byte animFrame;

  /**
   * Unit steps by direction index: 0 is +x, 1 is +y, 2 is -x, 3 is -y. findPath rotates through
   * them by adding an offset and wrapping at 4.
   */
  private static byte[] dirX = new byte[] { 1, 0, -1, 0 };
  private static byte[] dirY = new byte[] { 0, 1, 0, -1 };
  private static int cursorIndex;
  /**
   * Open list of packed nodes for findPath; cursorIndex is the number of live entries.
   */
  private static short[] itemIds2;
  /**
   * fCost, gCost and cameFrom are indexed by the compact slot from nodeSlot, not by map cell.
   */
  private static short[] fCost;
  private static short[] gCost;
  private static short[] cameFrom;
  /**
   * Maps a map-relative cell (x + indexStride * y) to its slot; -1 means the cell has not been
   * touched in the current search.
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
   * Undo log for blocked tiles: entry n uses indices 2n and 2n+1 for the cell index and its
   * previous type, and lastMode counts the entries.
   */
  private static short[] mapLinks;
  private static byte lastMode;
  /**
   * Row-major tile types, bonusCount2 per row; 3 blocks movement, and 0 and 1 get cheaper step
   * costs in moveCost.
   */
  private static byte[] layerTypes;
  private static byte bonusCount2;
  private static byte mapHeight;
  public static byte currentStage3;
  public static byte mapOffsetY;

  private static short[] enemyPositions = new short[8];
  private static byte[] levelData = new byte[10];
  private static byte[] paletteData = new byte[6];
  private static short[] tileIds = new short[22];
  private static short[] itemPositions = new short[3];
  private static byte[] levelScript;
  private static boolean[] doorStates;

  private static int mapWidth;
  private static short currentKeyMask = 34;
  private static boolean[] flagsArray = new boolean[1];
  private static int levelIndex = 0;

  private static short[] mapTypes;
  private static short[] mapTargets;
  private static byte[] mapCounts;
  private static short[] mapParams;
  private static short[] itemIds;
  private static short[][] questIds;
  private static int[] mapFlagsA;
  private static int[] mapFlagsB;
  private static short[][][] questBranches;
  private static byte[][] slotCounts;
  private static boolean[][][] slotEnabled;
  private static byte[][][] slotType;
  private static short[][][][] slotParams;
  private static short[][][] slotEvents;
  private static byte[][] linkCounts;
  private static short[][][][] questChoices;
  private static short[][][] slotTargets;
  private static boolean[][][] slotDone;
  private static byte[][][] slotLinks;

  private static int completedMask;
  private static byte[][] choiceFlags;
  private static byte[] listIds;

  private static int activeGroup = -1;
  private static int lastQuest = -1;
  private static int activeSlot;

  private static Appearance leftTimer;
  private static Appearance rightTimer;

  public static byte[] keyBuffer = new byte[16];
  private static short[][] stats;
  private static short[][] slotTable;
  private static Image2 spriteSheet;
  private static byte[] animData;
  private static byte[] frameData;

  public static Appearance sprites[];
  public static short frameX[];
  public static short cellPositions[];
  public static int cameraX4;
  public static short unitSlots[];
  public static short cursorTiles[];
  public static byte phase;
  public static Sim[] buildings;
  public static byte animationPhase;

  // Draws one frame of the loading animation, at most every 200 ms.
  private static void drawLoadingFrame()
  {
    long l;
    if ((l = System.currentTimeMillis()) - lastFrameTime < 200L)
      return;
    lastFrameTime = l;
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
    GameUtil.drawImage(88, 102, dotLabels[animFrame], 0, 17);
  }

  public static void fillArea()
  {
    GameLogic.process();
  }


  private static void renderFrame()
  {
    drawLoadingFrame();
    ((GameCanvas) instance).flushGraphics();
    clearInput();
  }

  // Packs map-relative coordinates into one node value: x in the high byte, y in the low byte.
  private static short packNode(int x, int y)
  {
    // Example: with origin (10,5), cell (13,7) packs to (3 << 8) | 2 = 770. The relative y must
    // stay within 0..255 or it spills into the x byte.
    return (short) ((x - currentStage3 << 8) | (y - mapOffsetY));
  }

  // A* search over the tile grid. The path is written to dataBuffer as x/y byte pairs;
  // returns its length in bytes, or -1 when no path is found.
  public static int findPath(int startX, int startY, int goalX, int goalY, byte dir, boolean first)
  {
    // A blocked goal, or one outside the map (tileAt gives 3), fails at once without searching.
    if (tileAt(goalX, goalY) == 3)
      return -1;

    cursorIndex = 0;
    lastIndex = 0;

    // Every cell starts unslotted, so slots from an earlier search are not reused.
    short[] array = nodeIndex;
    int i1 = array.length;
    while (--i1 >= 0)
      array[i1] = -1;

    currentStage2 = packNode(startX, startY);
    bonusCount = packNode(goalX, goalY);
    // The goal is kept in map-relative form because heuristic compares it with packed nodes.
    goalDx = goalX - currentStage3;
    goalDy = goalY - mapOffsetY;

    pushOpen(currentStage2);
    setGCost(currentStage2, (short) 0);
    setFCost(currentStage2, heuristic(currentStage2));
    // The start's parent is this marker value; path rebuilding stops when it reaches it.
    setParent(currentStage2, (short) 30920);

    // tmp is the offset added to the direction index on every expansion after the first.
    byte tmp = directionOf(startX, startY, goalX, goalY);

    while (cursorIndex > 0)
    {
      // pick the open node with the lowest f cost
      short bestF = 32767;
      // Linear scan for the lowest f; on ties the earliest open entry wins.
      int bestIndex = -1;
      int i;
      for (i = 0; i < cursorIndex; i++)
      {
        short node;
        int idx = nodeSlot(node = itemIds2[i]);
        short f;
        if ((f = fCost[idx]) < bestF)
        {
          bestF = f;
          bestIndex = i;
        }
      }

      short current;
      if ((current = itemIds2[bestIndex]) == bonusCount)
      {
        // walk back from the goal, then reverse the pairs into start-to-goal order
        byte[] out = dataBuffer;
        short node = bonusCount;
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
        // Returns a byte count; each pair in dataBuffer is map-relative x then y, and dataBuffer
        // must hold len bytes.
        return len;
      }

      short popped = current;
      int k;
      // Removes the chosen node by shifting later entries down, keeping the open list in insertion
      // order.
      for (k = 0; k < cursorIndex; k++)
      {
        if (itemIds2[k] != popped)
          continue;

        for (int m = k; m < cursorIndex - 1; m++)
          itemIds2[m] = itemIds2[m + 1];
        cursorIndex--;
        break;
      }

      // Makes sure the expanded node owns a slot.
      int idx = (current >> 8) + indexStride * (current & 0xFF);
      if (nodeIndex[idx] == -1)
      {
        nodeIndex[idx] = lastIndex;
        lastIndex++;
      }

      int curX = current >> 8;
      int curY = current & 0xFF;
      for (int dir2 = 0; dir2 < 4; dir2++)
      {
        int dirIdx;
        // On the first expansion the offset is dir and dir2 0 and 3 are skipped, so only dir+1 and
        // dir+2 are tried. With dir 0 that means +y and -x only.
        if (!first)
          dirIdx = dir2 + tmp;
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
        if (!(nx >= 0 && ny >= 0 && nx < bonusCount2 && ny < mapHeight) || (tile = layerTypes[bonusCount2 * ny + nx]) == 3)
          continue;
        // The search gives up once 230 slots are used. Each new slot is checked here first, so
        // slot numbers stay within 0..229.
        if (lastIndex >= 230)
          return -1;
        short nb = (short) (nx << 8 | ny);

        short nbCopy = nb;
        int nbIdx = (nbCopy >> 8) + indexStride * (nbCopy & 0xFF);
        // A slot is assigned the first time any cost or parent is written, so only cells never
        // reached before are expanded here.
        if (nodeIndex[nbIdx] == -1)
        {
          short cmp = nbCopy;
          boolean found = false;
          for (int k2 = 0; k2 < cursorIndex; k2++)
            if (itemIds2[k2] == cmp)
            {
              found = true;
              break;
            }

          if (found)
          {
            int newG = getGCost(current) + moveCost(tile);
            if (newG > getGCost(nbCopy))
            {
              setParent(nbCopy, current);
              setGCost(nbCopy, (short) newG);
              setFCost(nbCopy, (short) (newG + heuristic(nbCopy)));
            }
          }
          else
          {
            setParent(nbCopy, current);
            // Example: entering a type-1 tile from a node with g 20 gives g 28; with the goal 2
            // steps away, f is 28 + 30 = 58.
            short g = (short) (getGCost(current) + moveCost(tile));
            short h = heuristic(nbCopy);
            setGCost(nbCopy, g);
            setFCost(nbCopy, (short) (g + h));
            pushOpen(nbCopy);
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
      id = lastIndex;
      nodeIndex[idx] = id;
      lastIndex++;
    }
    return id;
  }

  // Tile type at a map position; anything outside the map counts as blocked (3).
  private static int tileAt(int x, int y)
  {
    // Converts absolute coordinates to map-relative ones before the bounds check.
    x -= currentStage3;
    y -= mapOffsetY;
    if (x >= 0 && y >= 0 && x < bonusCount2 && y < mapHeight)
      return layerTypes[bonusCount2 * y + x];
    return 3;
  }

  private static void pushOpen(short node)
  {
    // No capacity check here. Every push follows the assignment of a fresh slot, so findPath's
    // 230-slot cap also limits the open list.
    itemIds2[cursorIndex] = node;
    cursorIndex++;
  }

  private static short moveCost(int dir)
  {
    // Receives a tile type, not a direction: type 0 costs 10, type 1 costs 8, anything else 12.
    if (dir == 0)
      return 10;
    if (dir == 1)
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
    x -= currentStage3;
    y -= mapOffsetY;
    int i2 = lastMode << 1;
    int i4 = bonusCount2 * y + x;
    short i3 = (short) layerTypes[i4];
    mapLinks[i2] = (short) i4;
    mapLinks[i2 + 1] = i3;
    layerTypes[i4] = 3;
    lastMode++;
  }

  public static void saveHorizontalRun(int x1, int x2, int y, int skip1, int skip2)
  {
    short[] array = mapLinks;
    byte[] typeMap = layerTypes;
    x1 -= currentStage3;
    x2 -= currentStage3;
    y -= mapOffsetY;
    skip1 -= currentStage3;
    skip2 -= currentStage3;
    // Ends are swapped so a run can be given in either direction. For example, x1 7 and x2 4
    // covers columns 4 to 7, four cells.
    if (x1 > x2)
    {
      int i5 = x1;
      x1 = x2;
      x2 = i5;
    }
    int i4 = lastMode << 1;
    int i5 = bonusCount2 * y + x1;
    int count = x2 - x1 + 1;
    for (int i3 = 0; i3 < count; i3++)
    {
      // A cell is left alone when its offset in the run, counted from the lower end, equals skip1
      // or skip2 after they are shifted by the origin.
      if (i3 == skip1 || i3 == skip2)
        continue;
      int i6 = i5 + i3;
      array[i4] = (short) i6;
      array[i4 + 1] = (short) typeMap[i6];
      typeMap[i6] = 3;
      lastMode++;
      i4 += 2;
    }
  }

  public static void saveVerticalRun(int y1, int y2, int x, int skip1, int skip2)
  {
    short[] array = mapLinks;
    byte[] typeMap = layerTypes;
    x -= currentStage3;
    y1 -= mapOffsetY;
    y2 -= mapOffsetY;
    skip1 -= mapOffsetY;
    skip2 -= mapOffsetY;
    if (y1 > y2)
    {
      int i5 = y1;
      y1 = y2;
      y2 = i5;
    }
    int i5 = lastMode << 1;
    int i6 = bonusCount2 * y1 + x;
    int n = y2 - y1 + 1;
    for (int i = 0; i < n; i++)
    {
      // Skipped cells still move the cell index down one row, because here i6 is advanced step by
      // step rather than computed from the loop offset.
      if (i == skip1 || i == skip2)
      {
        i6 += bonusCount2;
        continue;
      }
      array[i5] = (short) i6;
      array[i5 + 1] = (short) typeMap[i6];
      typeMap[i6] = 3;
      lastMode++;
      i5 += 2;
      i6 += bonusCount2;
    }
  }

  public static void saveRect(int x1, int y1, int x2, int y2)
  {
    short[] array = mapLinks;
    byte[] typeMap = layerTypes;
    x1 -= currentStage3;
    x2 -= currentStage3;
    y1 -= mapOffsetY;
    y2 -= mapOffsetY;
    if (x1 > x2)
    {
      int i4 = x1;
      x1 = x2;
      x2 = i4;
    }
    if (y1 > y2)
    {
      int i3 = y1;
      y1 = y2;
      y2 = i3;
    }
    int i2 = lastMode << 1;
    int i3 = bonusCount2 * y1 + x1;
    int n = y2 - y1 + 1;
    int i4 = x2 - x1 + 1;
    // Logs and blocks every cell of the inclusive rectangle, one entry per cell. A 2 by 3
    // rectangle adds 6 entries.
    for (int row = 0; row < n; row++)
    {
      for (int col = 0; col < i4; col++)
      {
        int cell = i3 + col;
        array[i2] = (short) cell;
        array[i2 + 1] = (short) typeMap[cell];
        typeMap[cell] = 3;
        lastMode++;
        i2 += 2;
      }
      i3 += bonusCount2;
    }
  }

  // Puts back every tile type saved by the record/save methods, newest first.
  public static void restoreTiles()
  {
    // An empty log leaves the map untouched.
    if (lastMode == 0)
      return;
    short[] array = mapLinks;
    byte[] typeMap = layerTypes;
    // Newest entries are undone first, so a cell logged twice ends with its earliest saved type.
    // For example, recordTile then an overlapping saveRect logs the original type and then 3;
    // restoring writes 3, then the original.
    for (int i2 = lastMode - 1; i2 >= 0; i2--)
    {
      int n = i2 << 1;
      typeMap[array[n]] = (byte) array[n + 1];
    }
    // Clearing the count empties the log for the next round of blocking.
    lastMode = 0;
  }


  private static void loadQuestData()
  {
    stopBuffers();

    // Flattens the 2 by 11 slotTable into the 22 entries of tileIds.
    int p = 0;
    for (int i2 = 0; i2 < 2; i2++)
      for (int i3 = 0; i3 < 11; i3++)
        tileIds[p++] = slotTable[i2][i3];

    for (int i2 = 0; i2 < 3; i2++)
      itemPositions[i2] = stats[0][i2];

    p = 0;
    // Sums the row lengths of choiceFlags. After initQuestTables these are the mapCounts values,
    // so the total is their sum.
    for (int i2 = 0; i2 < 10; i2++)
    {
      int length = choiceFlags[i2].length;
      for (int b = 0; b < length; b++)
        p++;
    }
    levelScript = new byte[p];
    fillBytes(levelScript, -1);

    // Copies the choice rows one after another into levelScript, map 0 first.
    p = 0;
    for (int i2 = 0; i2 < 10; i2++)
    {
      for (int j = 0; j < choiceFlags[i2].length; j++)
        levelScript[p++] = choiceFlags[i2][j];
    }

    // The enabled flags of the active slot are copied only when both activeGroup and activeSlot
    // are set.
    if (activeGroup != -1 && activeSlot != -1)
    {
      int length = slotEnabled[activeGroup][activeSlot].length;

      doorStates = new boolean[length];
      for (int i2 = 0; i2 < length; i2++)
        doorStates[i2] = slotEnabled[activeGroup][activeSlot][i2];
    }

    saveState();

    // levelData, paletteData, enemyPositions and flagsArray each hold exactly one block of 10, 6,
    // 8 and 1 entries, so levelIndex must be 0.
    flagsArray[levelIndex] = true;

    for (int slot = levelIndex * 10, i3 = 0; slot < levelIndex * 10 + 10; i3++)
    {
      levelData[slot] = animData[i3];
      slot++;
    }

    for (int slot = levelIndex * 6, i2 = 0; slot < levelIndex * 6 + 6; i2++)
    {
      paletteData[slot] = frameData[i2];
      slot++;
    }

    // Unused enemy entries stay -1. spriteSheet.size() must not exceed 8, or the fill loop runs
    // past the block.
    for (int slot = levelIndex << 3; slot < (levelIndex << 3) + 8; slot++)
      enemyPositions[slot] = -1;
    for (int slot = levelIndex << 3, i2 = 0; slot < (levelIndex << 3) + spriteSheet.size(); i2++)
    {
      enemyPositions[slot] = GameUtil.valueAt(spriteSheet, i2);
      slot++;
    }

    saveState();
  }


  private static void initQuestTables()
  {
    // Resets the map width and key mask, then rebuilds every quest table for 10 maps from the
    // file.
    mapWidth = 4194304;
    currentKeyMask = 34;

    initGameTime();
    clearEffects();


    logMessage(0, "Quest_init() < start >");


    mapTypes = new short[10];
    mapTargets = new short[10];
    mapCounts = new byte[10];
    mapParams = new short[10];
    itemIds = new short[10];
    questIds = new short[10][];
    mapFlagsA = new int[10];
    mapFlagsB = new int[10];
    questBranches = new short[10][][];
    slotCounts = new byte[10][];
    linkCounts = new byte[10][];
    slotEnabled = new boolean[10][][];
    slotType = new byte[10][][];
    slotParams = new short[10][][][];
    slotEvents = new short[10][][];
    slotTargets = new short[10][][];
    slotDone = new boolean[10][][];
    questChoices = new short[10][][][];
    slotLinks = new byte[10][][];

    collectGarbage();
    collectGarbage();

    // every value in the quest table is stored as a big-endian 16-bit word
    int i;
    int pos = 0, idCount;
    byte haloc = 0;
    short idx2 = 0;

    // Per map the file holds: type, target, entry count, param, id count n, item id, n+1 quest
    // ids, two 32-bit flag words, then one record per entry.
    byte[] raw = loadFileBytes((short) 27405);
    for (i = 0; i < 10; i++)
    {
      // Example: bytes 0x01 0x2C make (1 << 8) | 44 = 300.
      mapTypes[i] = (short)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      mapTargets[i] = (short)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      // The entry count is kept as a byte; it sizes every per-entry array below and choiceFlags
      // later.
      haloc = mapCounts[i] = (byte)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      mapParams[i] = (short)( (raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      idCount = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      itemIds[i] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
      pos += 2;

      // Counted lists hold one more value than their count: a count of 2 reads three ids, six
      // bytes.
      questIds[i] = new short[idCount + 1];
      for (int q = 0; q < idCount + 1; q++)
      {
        questIds[i][q] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;
      }

      // Four bytes, high first. For example, 00 00 01 00 gives 256.
      mapFlagsA[i] = (int)((raw[pos] << 24 & ~0xFFFFFF) | (raw[pos + 1] << 16 & 0xFF0000) | (raw[pos + 2] << 8 & 0xFF00) | (raw[pos + 3] & 0xFF));
      pos += 4;

      mapFlagsB[i] = (int)((raw[pos] << 24 & ~0xFFFFFF) | (raw[pos + 1] << 16 & 0xFF0000) | (raw[pos + 2] << 8 & 0xFF00) | (raw[pos + 3] & 0xFF));
      pos += 4;

      questBranches[i] = new short[haloc][];
      slotCounts[i] = new byte[haloc];
      linkCounts[i] = new byte[haloc];
      slotEnabled[i] = new boolean[haloc][];
      slotType[i] = new byte[haloc][];
      slotParams[i] = new short[haloc][][];
      slotEvents[i] = new short[haloc][];
      slotTargets[i] = new short[haloc][];
      slotDone[i] = new boolean[haloc][];
      questChoices[i] = new short[haloc][][];
      slotLinks[i] = new byte[haloc][];

      for (int j = 0; j < haloc; j++)
      {
        short idx3 = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;

        questBranches[i][j] = new short[idx3 + 1];
        for (int q = 0; q < idx3 + 1; q++)
        {
          questBranches[i][j][q] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;
        }

        // Each entry record: a branch count n and n+1 branch words, then a slot count and that
        // many slot records.
        byte b = slotCounts[i][j] = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;

        slotEnabled[i][j] = new boolean[b];
        slotType[i][j] = new byte[b];
        slotParams[i][j] = new short[b][];
        slotEvents[i][j] = new short[b];

        for (int sIdx = 0; sIdx < b; sIdx++)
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

          slotEvents[i][j][sIdx] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;
        }

        // Only the second byte of this word is used as the link count, though both bytes are
        // skipped.
        byte idx4 = linkCounts[i][j] = (byte) raw[pos+1];

        pos += 2;

        slotTargets[i][j] = new short[idx4];
        slotDone[i][j] = new boolean[idx4];
        questChoices[i][j] = new short[idx4][];

        for (int link = 0; link < idx4; link++)
        {
          slotTargets[i][j][link] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;

          short flag = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          // A link counts as done only when its word is exactly 1.
          slotDone[i][j][link] = flag == 1;
          pos += 2;

          idx2 = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
          pos += 2;

          questChoices[i][j][link] = new short[idx2 + 1];
          for (int idx = 0; idx < idx2 + 1; idx++)
          {
            questChoices[i][j][link][idx] = (short) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
            pos += 2;
          }
        }

        byte idx5 = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
        pos += 2;

        // Entries with a zero or negative link-byte count get null instead of an empty array.
        if (idx5 > 0)
        {
          slotLinks[i][j] = new byte[idx5];
          for (int link = 0; link < idx5; link++)
          {
            slotLinks[i][j][link] = (byte) ((raw[pos] << 8 & 0xFF00) | (raw[pos + 1] & 0xFF));
            pos += 2;
          }
        }
        else
        {
          slotLinks[i][j] = null;
        }
      }
    }


    // Both timer appearances are loaded and prepared during init.
    leftTimer = Appearance.load((short) -24285);
    leftTimer.prepare();
    rightTimer = Appearance.load((short) 14277);
    rightTimer.prepare();


    // No quest group, quest or slot is active after init, which keeps loadQuestData from copying
    // door states until one is chosen.
    activeGroup = -1;
    lastQuest = -1;
    activeSlot = -1;
    completedMask = 0;

    // The 15-entry list is allocated only once and reset to -1 on every init.
    if (listIds == null)
      listIds = new byte[15];
    fillBytes(listIds, -1);

    // One choice byte per entry of each map, all starting at -1; loadQuestData flattens these rows
    // into levelScript.
    choiceFlags = new byte[10][];
    for (i = 0; i < choiceFlags.length; i++)
    {
      choiceFlags[i] = new byte[mapCounts[i]];
      for (int j = 0; j < choiceFlags[i].length; j++)
        choiceFlags[i][j] = -1;
    }

    logFormatted(0, "Quest_init() < end >, time = {0}", 0);

    resetInput();
    initHud();

    collectGarbage();
    collectGarbage();
  }

}
