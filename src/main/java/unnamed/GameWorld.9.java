/*
 * Screen-state logic for a MIDP game canvas, all held in static fields. Each screen has an init
 * method that builds lists and text into shared statics, and a draw method run every frame that
 * paints the screen and reads input through chooseLayer, pickItem and the flag checks. A choice is
 * passed on by calling setLayoutArgs with a request code and an argument. Reset methods clear the
 * state again, so a screen's init must run before its draw and before its reset. The quest, NPC,
 * item and look screens share the quest progress fields activeGroup, activeSlot, completedMask and
 * choiceFlags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
  private static int blinkCounter = 0;
  private static int frameCount = 0;
  public static int frameCounter = 0;
  private static Graphics bufferGraphics;
  public static Graphics graphics;
  private static boolean paused = false;
  private static int mapCellCount = 0;
  private static boolean mapReady;
  private static int mapSheet;
  private static int mapScrollY;
  private static short itemIndex;
  private static short itemMod;
  private static boolean blinkState;
  private static int dragStartX;
  private static int dragStartY;
  private static int scrollOffset;
  private static int scrollMax;
  private static int cameraY2;
  private static int npcNameId;
  private static int npcRowA;
  private static int currentLevel;
  private static int currentStage;
  private static int currentWorld;
  private static int cursorVelY;
  private static int activeCount;
  private static int menuOffset;
  private static boolean dragging;
  private static short pageIconId;
  private static int toastTimer;
  private static int toastY;
  private static int hoverTimer;
  private static short moneyIconId;
  private static short pageTextId;
  public static byte[] dataBuffer;
  public static byte gameMode;
  public static byte gameSubMode;
  private static short[] itemIds;
  private static short[][] questIds;
  private static short[][][] questBranches;
  private static short[][][][] questChoices;
  private static int completedMask;
  private static byte[][] choiceFlags;
  private static int activeGroup = -1;
  private static int lastQuest = -1;
  private static int activeSlot;
  private static boolean dirtyA;
  public static int cameraX2;
  private static int[] bufferC = null;
  private static final int[] buttonSizes = {8, 12};
  public static byte[] keyBuffer = new byte[16];
  private static int activeSlot2;
  private static boolean arrowsVisible;
  private static Image2[] handleCache = new Image2[10];
  private static int npcId = 0;
  private static short npcIconA = -1;
  private static short npcIconB = -1;
  private static Image2 headerElement = null;
  private static Image2 titleElement = null;
  private static int titleWidth = 207;
  private static int titleLines;
  private static int statusA;
  private static int statusB;
  private static int statusIconA;
  private static int statusIconB;
  private static byte[] npcMenuBytes;
  private static short[] npcMenuIds;
  private static Image2 emptyElement;
  private static short emptyTextId = 236;
  private static Image2 questElement;
  private static Image2 prevElement;
  private static Image2 currentElement;
  private static Image2 bottomElement;
  private static Image2 topElement;
  private static short questArg;
  private static Image2[] questElements;
  private static int questTextH;
  private static int questTextLimit;
  private static int questPageCount;
  private static int questPageIndex;
  private static short[] itemMenuIds;
  private static byte[] itemMenuBytes;
  private static int menuPageCount = 4;
  private static boolean menuDirty = false;
  private static int menuPage = 0;
  private static short[] animFrames = {212, 213, 212, 212, 215, 214, 212};
  private static byte[] animOrder = {1, 5, 4, 6, 2, 0, 3};
  private static int toggleState = 0;
  private static short[] iconGroupA = {222, 224, 225, 223};
  private static short[] iconGroupB = {226, 228, 229, 227};
  private static int[][] menuGroups;
  private static short[] mainMenuIds;
  private static int mainMenuSelected;
  private static boolean lookPending;
  private static boolean downPressed;
  private static byte[] lookBackup;
  private static boolean lookChanged;
  private static int[] lookSlotsA;
  private static int[] menuFlags;
  private static int[][] columnIcons;
  private static int lookIndex;
  private static short[][] lookColors;
  private static Appearance currentMap;
  private static int[][] levelOptions;
  private static short[] classIcons;
  private static byte[] hwLookup;
  private static int cursorTarget;
  private static int argA;
  private static int[] hudItemIds;
  private static int[] hudSlotIds;
  private static short[] labelTexts;
  private static short[] labelTextsB;
  private static short[] itemCosts;
  private static byte[] animData;
  private static byte[] frameData;
  private static int[] animFrames2;
  private static int[] animOffsets;
  public static boolean[] visibleFlags;
  private static int[][] lookTableA;
  private static int[][] lookTableB;
  public static Sim[] buildings;
  public static byte[] pendingBytes;
  private static int choiceCursor;
  public static byte soundVolume;
  public static byte musicVolume;
  public static byte vibration;
  public static byte language;
  public static byte controlScheme;
  public static byte hintLevel;
  public static byte saveSlot;
  public static ScriptPlayer[] units;
  public static short[] itemCodes;
  public static short[][] dialogTexts;
  public static int dialogIndex;
  private static int lookStage;
  public static boolean debugOverlay;
  private static boolean audioReady;

  /**
   * Relies on initNpcState having set headerElement, titleElement, titleLines and the four status
   * values. Each icon is bottom-aligned to the taller of the two by adding maxH minus its own
   * height to y. Its label is anchored just right of the wider icon.
   */
  private static void drawPairPanel() {
    updateTimer();
    updateBlink();
    handleCache[0] = headerElement;
    drawFrame(-50);
    int itemA = getItemLevel(npcId, 2);
    int itemB = getItemLevel(npcId, 3);
    int sheetHeightA = getFrameHeight(hudSlotIds[itemA]);
    int sheetHeightB = getFrameHeight(hudItemIds[itemB]);
    int sheetWidthA = getFrameWidth(hudSlotIds[itemA]);
    int sheetWidthB = getFrameWidth(hudItemIds[itemB]);
    Image2 imageA = getHandle(iconGroupA[itemA]);
    Image2 imageB = getHandle(labelTextsB[itemB]);
    int totalW = Math.max(sheetWidthA + GameUtil.textWidth(imageA, 0), sheetWidthB + GameUtil.textWidth(imageB, 0));
    totalW += 2;
    int maxH = Math.max(sheetHeightA, sheetHeightB);
    int maxW = Math.max(sheetWidthA, sheetWidthB);
    // Centres the wider icon-plus-label row on x 88, half the 176-pixel width. For example, widths
    // 20+40 and 30+20 give totalW 62, so baseX is 88-31 = 57.
    int baseX = 88 - (totalW >> 1);
    GameUtil.drawWrapped(titleElement, titleWidth, 141, 0, 0, titleLines, 88, 27, 17);
    int y = 27 + (GameUtil.lineHeight(0) * titleLines + 4);
    drawSeparator(y);
    y += 4;
    y += maxH - sheetHeightA;
    drawAt(hudSlotIds[itemA], baseX, y);
    y += sheetHeightA;
    int i = baseX + maxW + 4;
    int j = y;
    GameUtil.drawTextAnchored(i, j, imageA, 0, 36);
    y += 2;
    y += maxH - sheetHeightB;
    drawAt(hudItemIds[itemB], baseX, y);
    y += sheetHeightB;
    i = baseX + maxW + 4;
    j = y;
    GameUtil.drawTextAnchored(i, j, imageB, 0, 36);
    y += 4;
    drawSeparator(y);
    y += 12;
    GameUtil.drawTextAnchored(88, y, getHandle(206), 0, 33);
    y += 2;
    drawBar(22, y, 132, 1, statusA, 15, statusIconA, npcIconA);
    y += buttonSizes[1];
    int i2 = statusIconB;
    int i3 = npcIconB;
    y += 2;
    drawBar(22, y, 132, 1, statusB, 15, i2, i3);
    i = buttonSizes[1];
    // A zero from chooseLayer sends request 18, the same request main-menu entry 235 sends.
    if (chooseLayer(-1, 0) == 0) {
      setLayoutArgs(18, 0);
    }
    presentFrame();
  }

  /**
   * Precomputes everything drawPairPanel needs, so the per-frame draw makes no look-ups beyond the
   * item levels and frame sizes.
   */
  private static void initNpcState(int id) {
    logMessage(0, "StateISNPC_init() < start >");

    npcId = id;

    npcIconA = getStatLevel(0, npcId, false);
    npcIconB = getStatLevel(0, npcId, true);

    statusA = getRangeScore(0, npcId, false);
    // Any positive score is forced to 100<<16 (6553600), a full value in 16.16 form. Zero or
    // negative scores pass through unchanged.
    if (statusA > 0) {
      statusA = (100 << 16);
    }
    statusIconA = getSlotState(npcId, false);

    statusB = getRangeScore(0, npcId, true);
    if (statusB > 0) {
      statusB = (100 << 16);
    }
    statusIconB = getSlotState(npcId, true);

    int kind = getItemLevel(npcId, 1);
    // Finds the index whose animOrder entry equals the NPC's kind and uses the matching animFrames
    // entry. For example, kind 5 sits at index 1, which selects text 213. There is no break, so
    // the last match wins. If no entry matches, titleElement and titleLines keep their previous
    // values.
    for (int i = 0; i < animOrder.length; i++) {
      if (kind == animOrder[i]) {
        titleElement = GameUtil.substitute(getHandle(titleWidth), getHandle(animFrames[i]).toString());
        titleLines = GameUtil.layoutLines(titleElement, titleWidth, 141, 0);
      }
    }

    // The header is template 205 filled with two parts: the NPC's cost text and the classIcons
    // text chosen by item level 4.
    Image2[] parts = new Image2[2];
    parts[0] = GameUtil.loadText(getItemCost(npcId));
    parts[1] = GameUtil.loadText(classIcons[getItemLevel(npcId, 4)]);
    headerElement = GameUtil.compose(getHandle(205), parts);
    completeInit();

    logFormatted(0, "StateISNPC_init() < end >, time = {0}", 0);
  }

  private static void drawNpcMenu() {
    updateTimer();
    updateBlink();

    drawBackground();
    drawFrame(235);

    // A null npcMenuBytes is how initNpcList marks an empty list. In that case only the wrapped
    // empty-list message is drawn.
    if (npcMenuBytes != null) {
      int m = -1;
      if ((m = pickItem(22, 23, 132, 164, npcMenuIds, 5)) != -1) {
        // The stored byte is the 1-based NPC number, passed on with request 17.
        setLayoutArgs(17, npcMenuBytes[m]);
      } else if (chooseLayer(-1, 0) == 0) {
        setLayoutArgs(6, 0);
      }
    } else {
      GameUtil.drawWrapped(emptyElement, emptyTextId, 132, 0, 0, GameUtil.lastLineCount, 88, 23, 17);
    }

    // chooseLayer gets 1 when a list is shown and -1 when it is empty. Either way, a zero result
    // sends request 6.
    int u = -1;
    if (npcMenuBytes != null) {
      u = 1;
    }
    int v;
    if ((v = chooseLayer(u, 0)) == 0) {
      setLayoutArgs(6, 0);
    }

    presentFrame();
  }

  /**
   * Makes two passes over the same test: the first counts entries, the second fills arrays sized
   * to exactly that count. visibleFlags must be at least as long as itemCosts.
   */
  private static void initNpcList() {
    logMessage(0, "StateISNPCList_init() < start >");

    int count = 0;
    for (int i = 0; i < itemCosts.length; i++) {
      if (getRankIndex(0, i + 1) > 0 || visibleFlags[i]) {
        count++;
      }
    }
    if (count > 0) {
      npcMenuBytes = new byte[count];
      npcMenuIds = new short[count];
      int out = 0;
      for (int i = 0; i < itemCosts.length; i++) {
        if (getRankIndex(0, i + 1) > 0 || visibleFlags[i]) {
          // Entries are stored 1-based to match the getRankIndex(0, i + 1) test. For example, if
          // indexes 0 and 3 qualify, the bytes are {1, 4} and the ids are {itemCosts[0],
          // itemCosts[3]}.
          npcMenuBytes[out] = (byte) (i + 1);
          npcMenuIds[out] = itemCosts[i];
          out++;
        }
      }
    } else {
      npcMenuBytes = null;
      npcMenuIds = null;
      // The empty text is laid out here once, so drawNpcMenu can draw it using
      // GameUtil.lastLineCount.
      emptyElement = GameUtil.loadText(emptyTextId);
      GameUtil.layoutLines(emptyElement, emptyTextId, 132, 0);
    }
    completeInit();
    logFormatted(0, "StateISNPCList_init() < end >, time = {0}", 0);
  }

  private static void resetScreen() {
    clearAll();
  }

  private static void drawQuestList() {
    updateTimer();
    updateBlink();
    drawFrame(232);
    drawScrollable(17, 33, 142, 18, questElement, -1, 5, true);

    bottomElement = GameUtil.cachedText(203, bottomElement);
    GameUtil.drawText(17, 29, bottomElement, 0);
    graphics.setColor(11944222);
    drawSegment(17, 38, 17 + 142, 38);
    // The page text is drawn only when the current page holds an element. Pages past the filled
    // ones in initQuest stay null.
    if (!GameUtil.textEquals(currentElement, (Image2) null)) {
      drawTextBox(17, 66, 142, 111, currentElement, -2, 5);
    }

    topElement = GameUtil.cachedText(204, topElement);
    GameUtil.drawText(17, 62, topElement, 0);
    graphics.setColor(11944222);
    drawSegment(17, 71, 17 + 142, 71);
    if (!GameUtil.textEquals(prevElement, (Image2) null)) {
      GameUtil.drawTextAnchored(142 + 17, 62, prevElement, 0, 8);
    }
    int arrowY = 121;
    // The arrows show only when there is an earlier or later page and arrowsVisible is set.
    if (questPageCount > 1 && questPageIndex > 0 && arrowsVisible) {
      drawAt(606, 14, arrowY);
    }
    if (questPageCount > 1 && questPageIndex < questPageCount - 1 && arrowsVisible) {
      drawAt(607, 162, arrowY);
    }

    if (chooseLayer(-1, 0) == 0) {
      // Backing out returns to cursorTarget. Targets 0 and 16 are replaced with request 0 and
      // argument 4.
      if (cursorTarget == 0 || cursorTarget == 16) {
        setLayoutArgs(0, 4);
      } else {
        setLayoutArgs(cursorTarget, 0);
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
    logMessage(0, "StateISQuest_init() < start >");
    stopBuffers();

    questArg = (short) id;
    short questKey = questArg;
    // The title comes from the active branch only for the current quest, with dirtyA clear, and
    // when activeSlot is inside that group's branches. Otherwise a fixed text is used. dirtyA must
    // be read here before the next block clears it.
    if (questKey == -1 && !dirtyA) {
      if (activeGroup != -1 && activeSlot != -1 && activeSlot < questBranches[activeGroup].length) {
        questElement = getHandleFromBranch(questBranches[activeGroup][activeSlot]);
      } else {
        int id2 = 199;
        questElement = GameUtil.loadText(id2);
      }
    } else {
      int id3 = 198;
      questElement = GameUtil.loadText(id3);
    }

    Image2[] elems = null;
    int group = questArg;
    // For the current quest, a set dirtyA is used up once and shows lastQuest instead of the
    // active group. With no active group, a single fixed text page is shown.
    if (group == -1) {
      if (dirtyA) {
        dirtyA = false;
        group = lastQuest;
      } else if (activeGroup == -1) {
        int id4 = 200;
        elems = new Image2[]{GameUtil.loadText(id4)};
      } else {
        group = activeGroup;
      }
    }
    if (elems == null) {
      // Page 0 is the quest intro and each further page is the branch picked by choiceFlags. For
      // the active group, filling stops after activeSlot. For example, with activeSlot 2 and 4
      // choices, pages 1 and 2 are filled and pages 3 and 4 stay null. A choice flag of -2 also
      // ends the filling.
      elems = new Image2[questChoices[group].length + 1];
      elems[0] = getHandleFromBranch(questIds[group]);
      for (int i = 1; i < elems.length && (activeGroup == -1 || i <= activeSlot || activeGroup != group); i++) {
        int computed = choiceFlags[group][i - 1];
        if (computed == -2) {
          break;
        }
        elems[i] = getHandleFromBranch(questChoices[group][i - 1][computed]);
      }
    }

    questElements = elems;
    questPageCount = 0;
    questPageIndex = 0;
    if (questElements != null && !GameUtil.textEquals(questElements[0], (Image2) null)) {
      // Counts only the leading non-null pages, so the example above gives questPageCount 3.
      for (int i = 0; i < questElements.length && !GameUtil.textEquals(questElements[i], (Image2) null); i++) {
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
      byte[] temp = getSlotLinks();

      if (temp != null) {
        int i2 = 11;
        while (--i2 >= 0) {
          for (int i3 = 0; i3 < temp.length && i2 != temp[i3]; i3++) {
            removeUnit(i2);
          }
        }
      }
      // Only when returning to target 0 or 16 are the pending bytes and the choice cursor cleared.
      pendingBytes = null;
      choiceCursor = 0;
    }
    completeInit();
    logFormatted(0, "StateISQuest_init() < end >, time = {0}", 0);
  }

  private static void updateQuestPage() {
    // The label is rebuilt only when there are several pages. With a single page, prevElement is
    // left as it was.
    if (questPageCount > 1) {
      // "page x / y" label
      prevElement = GameUtil.loadText(123);
      prevElement = GameUtil.concat(prevElement, GameUtil.fromInt(questPageIndex + 1));
      prevElement = GameUtil.concat(prevElement, GameUtil.loadText(125));
      prevElement = GameUtil.concat(prevElement, GameUtil.fromInt(questPageCount));
      prevElement = GameUtil.concat(prevElement, GameUtil.loadText(124));
    }
    currentElement = questElements[questPageIndex];
    if (!GameUtil.textEquals(currentElement, (Image2) null)) {
      // Stores the laid-out height for the scrolling text box, and resetScroll then starts the new
      // page at the top.
      questTextH = GameUtil.layoutLines(currentElement, -2, 142, 0);
      questTextLimit = 13;
    }
    resetScroll();
  }

  /**
   * The -1 values mark the quest view as not set up. They are the same value initQuest sets when
   * there is no current quest.
   */
  private static void clearQuestRefs() {
    prevElement = null;
    currentElement = null;
    questElement = null;
    questTextH = -1;
    questPageIndex = -1;
    questPageCount = -1;
  }

  private static void drawItemMenu() {
    updateBlink();
    drawFrame(232);

    int item = -1;
    int u = -1;
    if (itemMenuIds != null) {
      item = pickItem(18, 23, 140, 164, itemMenuIds, 5);
      u = 1;
    }
    if (chooseLayer(u, 0) == 0) {
      setLayoutArgs(6, 0);
    }
    if (item != -1) {
      // The chosen byte is a bit index from completedMask. It is matched against menuGroups, and
      // the first group that contains it wins.
      int computed = itemMenuBytes[item];
      int intended = -1;
      for (int g = 0; g < menuGroups.length; g++) {
        for (int c = 0; c < menuGroups[g].length; c++) {
          if (menuGroups[g][c] == computed) {
            intended = g;
            break;
          }
        }
        if (intended != -1) {
          break;
        }
      }
      // Resource set 9, 10 or 11 is loaded only when the target group differs from the current
      // one. A bit index found in no group (-1) falls to set 11.
      if (intended != getCurrentGroup()) {
        if (intended == 0) {
          GameUtil.loadResources(9);
        } else if (intended == 1) {
          GameUtil.loadResources(10);
        } else {
          GameUtil.loadResources(11);
        }
      }
      // Sends request 4 with that quest group, the same code main-menu entry 231 sends with -1.
      setLayoutArgs(4, computed);
    }

    presentFrame();
  }

  private static void buildItemList() {
    stopBuffers();
    int mask = completedMask;
    int count = 0;
    // Counts the set bits of completedMask. For example, a mask of binary 1010 gives 2.
    while (mask != 0) {
      count += (mask & 1);
      mask >>= 1;
    }
    if (count == 0) {
      itemMenuIds = null;
      itemMenuBytes = null;
    } else {
      itemMenuIds = new short[count];
      itemMenuBytes = new byte[count];
      int out = 0;
      // Only bits 0 to 9 are scanned. The mask from the example gives bytes {1, 3} and ids
      // {itemIds[1], itemIds[3]}.
      for (int i = 0; i < 10; i++) {
        if (((1 << i) & completedMask) != 0) {
          itemMenuIds[out] = itemIds[i];
          itemMenuBytes[out] = (byte) i;
          out++;
        }
      }
    }
  }

  private static void resetItemList() {
    clearAll();
    itemMenuIds = null;
    itemMenuBytes = null;
    // updateStatus runs on reset only when argA is 6.
    if (argA == 6) {
      updateStatus();
    }
  }

  private static void drawSettingsMenu() {
    updateTimer();
    updateBlink();
    drawFrame(233);
    // menuDirty is set just before the check below, so paging input is read on every frame.
    menuDirty = true;
    if (true != false) {
      // Pages 0 to 2 each show one slot at full width. The last page, 3 of menuPageCount 4, shows
      // the option bars.
      if (menuPage < 3) {
        drawNpcSlot(menuPage, 10, 28, 156, 154);
      } else {
        drawSlotOptions(28, 154);
      }
      if (menuPage > 0 && arrowsVisible) {
        drawAt(606, 10, 102);
      }
      if (menuPage < menuPageCount - 1 && arrowsVisible) {
        drawAt(607, 166, 102);
      }
    } else {
      for (int i = 0; i < 3; i++) {
        drawNpcSlot(i, 10 + i * 52, 28, 52, 77);
      }
      drawSlotOptions(105, 77);
    }

    if (chooseLayer(-1, 0) == 0) {
      setLayoutArgs(6, 0);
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

  private static void drawNpcSlot(int index, int x, int y, int w, int h) {
    int imageID = hudItemIds[index];
    // The top is worked out from 28 and the height, not from y. For example, h 154 gives 28 + 43 =
    // 71.
    int itemY = 28 + (h - 68) / 2;
    int iconW = getFrameWidth(imageID);
    // Centres the icon in the slot. With x 10, w 156 and an icon 30 wide, it is drawn at 10 + 78 -
    // 15 = 73.
    drawAt(imageID, x + w / 2 - iconW / 2, itemY);
    itemY += 18;
    drawLabel(x, itemY, w, 12, labelTexts[index], 0);
    itemY += 12;
    int starW = buttonSizes[0];
    int starX = x + w / 2 - starW / 2;
    int starY = itemY;
    int percent = animOffsets[index];

    // The stored percentage and 100 are both shifted into 16.16 form before fixedDiv. For example,
    // 50 is passed as 50<<16 against 100<<16.
    drawBar(starX, starY, 30, 0, fixedDiv(percent << 16, 100 << 16), 47, 1, -1);
  }

  private static void drawSlotOptions(int x, int y) {
    int badgeH = buttonSizes[1];
    int barLen = 74;
    int gap = 8;
    int pad = 2;
    // Despite its name, startX is used as the vertical position of both rows. With (28, 154) it is
    // 28 + 77 - (12+8+2)/2 = 94.
    int startX = x + y / 2 - (badgeH + gap + pad) / 2;
    drawBar(88, startX, barLen, 1, fixedDiv(animFrames2[0] << 16, 100 << 16), 14, 2, -1);
    drawBar(14, startX, barLen, 1, fixedDiv(animFrames2[1] << 16, 100 << 16), 29, 0, -1);
    // Moves down one badge height plus 2 for the label row under the bars.
    startX += buttonSizes[1] + 2;
    GameUtil.drawTextAnchored(162, startX, getHandle(274), 0, 24);
    int startX2 = 14;
    GameUtil.drawTextAnchored(startX2, startX, getHandle(275), 0, 20);
  }

  private static void toggleFlag(int id) {
    clearAll();
    // XOR with 1 flips toggleState between 0 and 1 on each call.
    toggleState ^= 1;
    int toggled = toggleState;
    setLayoutArgs(1, id);
  }

  private static void drawHeader(int id) {
    // A non-negative id is drawn as an image item. A negative id gets a filled colour-1 bar with a
    // label, as drawPairPanel does with -50.
    if (id >= 0) {
      drawImageItem(5, 5, 166, 10, id, 0);
      return;
    }
    int colorIdx = 1;
    fillRectColor(5, 5, 166, 10, colorIdx);
    drawLabel(5, 5, 166, 10, id, 0);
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
    logMessage(0, "StateMenuArchetype_init() < start >");
    completeInit();
    logFormatted(0, "StateMenuArchetype_init() < end >, time = {0}", 0);
    // Stored after completeInit, from item level 2 of entry 0.
    activeSlot2 = getItemLevel(0, 2);
  }

  private static void resetArchetypeMenu() {
    clearAll();
  }

  private static void drawChoiceMenu() {
    updateTimer();
    updateBlink();
    drawBackground();
    drawHeader(219);
    // The returned index picks the matching description from iconGroupB, which runs parallel to
    // iconGroupA, and is also saved in frameData[2].
    int selected = pickItemWithIds(5, 22, 166, 0, iconGroupA, hudSlotIds, 5000, 8, 1, 0);
    int y = 22 + (computeListHeight(iconGroupA, hudSlotIds, false) - 6 + 7);
    drawStyled(5, y, 166, 185 - y, iconGroupB[selected], 1, true);
    frameData[2] = (byte) selected;
    int r;
    // A result of 1 sends request 12 and a result of 0 sends request 9.
    if ((r = chooseLayerIfEnabled(1, 0, true)) == 1) {
      setLayoutArgs(12, 0);
    } else if (r == 0) {
      setLayoutArgs(9, 0);
    }
    presentFrame();
  }

  private static void clearLookState() {
    stopBuffers();
  }

  private static void drawMainMenu() {
    updateTimer();
    updateBlink();
    if (chooseLayer(1, 0) == 0) {
      setLayoutArgs(0, 0);
    }

    drawMap();
    // Centres the list vertically on y 102 using its computed height.
    int y = 102 - computeListHeight(mainMenuIds, null, true) / 2;
    if ((mainMenuSelected = pickListItem(49, y, 79, 0, mainMenuIds, 5000, 5, 1, 0)) >= 0 && mainMenuSelected < mainMenuIds.length) {
      short entry = mainMenuIds[mainMenuSelected];
      // The switch is on the text id, not the index. Entries that initIngameMenu set to -2 fall
      // through to default and do nothing.
      switch (entry) {
        case 231:
          setLayoutArgs(4, -1);
          break;
        case 232:
          setLayoutArgs(19, 0);
          break;
        case 233:
          setLayoutArgs(20, 0);
          break;
        case 234:
          setLayoutArgs(21, 0);
          break;
        case 235:
          setLayoutArgs(18, 0);
          break;
        case 237:
          setLayoutArgs(16, 1);
          break;
        default:
          break;
      }
    }
    presentFrame();
  }

  private static void initIngameMenu() {
    logMessage(0, "StateMenuIngame_init() < start >");

    // Entries 0, 1 and 5 are hidden with -2. Entry 0 needs an active quest group and entry 1 needs
    // at least one completed bit.
    mainMenuIds[0] = (activeGroup != -1) ? (short) 231 : (short) -2;
    mainMenuIds[1] = (completedMask != 0) ? (short) 232 : (short) -2;
    mainMenuIds[5] = -2;
    // audioReady is true only while startBuffers runs, and only when bufferC has not been created
    // yet.
    if (bufferC == null) {
      audioReady = true;
      startBuffers();
      audioReady = false;
    }
    completeInit();
    logFormatted(0, "StateMenuIngame_init() < end >, time = {0}", 0);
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
      return getItemLevel(0, 5) != 0;
    }
    return (menuFlags[group] >> (row * 12 + col) & 1) > 0;
  }

  private static void initLookMenu(int mode) {
    logMessage(0, "StateMenuLook_init() < start >");
    // audioReady is kept true for the whole setup and restored to its saved value at the end.
    boolean audioSaved = audioReady;
    audioReady = true;
    int m = 8;
    GameUtil.loadResources(8);

    int r;
    // Item level 4 decides the table: values of 4 or more use lookTableB. The table is chosen
    // before mode -1000 raises r.
    if ((r = getItemLevel(0, 4)) >= 4) {
      levelOptions = lookTableB;
    } else {
      levelOptions = lookTableA;
    }

    if (mode == -1000) {
      // Values below 4 are raised by 4 and stored in frameData[4]. For example, 1 becomes 5, and r
      // then indexes hwLookup and lookColors with 5.
      if (r < 4) {
        frameData[4] = (byte) (r + 4);
        r += 4;
      }
      byte anchor = hwLookup[r];
      frameData[1] = anchor;
      frameData[5] = (byte) 0;

      byte[] selected = {-1, -1, 40, 44, 68, 48, 52, 56, 60, 64};
      // The copy starts at index 2, so the two -1 entries are never written and animData keeps its
      // first two bytes.
      for (int i = 2; i < selected.length; i++) {
        animData[i] = selected[i];
      }
      enqueueEvent(1, 276, 277, 0);
      lookPending = true;
    } else if (mode == -1002) {
      // Keeps a full copy of animData taken before any editing, and lookChanged starts cleared.
      lookBackup = new byte[animData.length];
      for (int i = 0; i < lookBackup.length; i++) {
        lookBackup[i] = animData[i];
      }
      downPressed = true;
      lookChanged = false;
    }

    // When lookStage is 3, the palette, images and Appearance are not rebuilt and the existing
    // ones stay in use.
    if (lookStage != 3) {
      int[] selected = buildPalette(animData, true);
      if (selected != null) {
        cachePalette(618, selected);
      }

      int[] slots = lookSlotsA;
      for (int j = 0; j < slots.length; j++) {
        loadImage(slots[j]);
      }

      int[][] columns = columnIcons;
      for (int i = 0; i < columns.length; i++) {
        for (int j = 0; j < columns[i].length; j++) {
          loadImage(columns[i][j]);
        }
      }
      byte group = getItemLevel(0, 0);
      // The Appearance is picked by the group from item level 0 and by the possibly raised r, then
      // prepared and activated in that order.
      currentMap = Appearance.create(lookColors[group][r], 17895696);
      currentMap.prepare();
      currentMap.activate();
    }

    // Resets the selection, then selects the first enabled column. r is the flag-set index and
    // group is the row. If no column is enabled, lookIndex stays -1.
    lookIndex = -1;
    byte group = getItemLevel(0, 0);
    for (int i = 0; i < 12; i++) {
      if (isMenuOptionEnabled(r, group, i)) {
        setSelectedColumn(i, true);
        break;
      }
    }

    completeInit();
    audioReady = audioSaved;
    logFormatted(0, "StateMenuLook_init() < end >, time = {0}", 0);
  }
}
