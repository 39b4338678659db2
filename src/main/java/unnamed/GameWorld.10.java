/*
 * Static screen handlers for a game canvas: a look editor with a category list, a row of options
 * per category and a live preview, plus name entry, a pause or main menu, a profession picker and
 * a more-games popup. Each screen has an enter, a per-frame update and a leave routine. The update
 * routines draw the screen, read the pressed key flags and call setLayoutArgs to pick the next
 * state and sub-state. All state is held in static fields shared by the screens: animData carries
 * the edited look values, frameData the selection bytes, lookBackup a snapshot for undo, and
 * currentMap the preview theme.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
   private static int frameTicks = 0;
   private static int tickCount = 0;
   public static int frameNumber = 0;
   private static int keyStates = 0;
   private static int keysReleased = 0;
   private static int keysLatched = 0;
   public static Graphics graphics;
   private static final int[][] emptyTables = {new int[0], new int[0]};
   private static int scrollY = 0;
   private static int scrollX;
   private static short barTitle;
   private static int screenWidth;
   private static int screenHeight;
   private static int softKeyFlags;
   private static short[] softKeyLabels = new short[2];
   private static boolean softKeysVisible;
   private static boolean softKeysLocked = false;
   private static int dialogResult;
   private static boolean dialogActive;
   private static short dialogTitle;
   private static short dialogText;
   private static byte dialogLeftCommand;
   private static byte dialogRightCommand;
   private static byte dialogType = -1;
   private static Sprite[] dialogLines;
   private static int dialogLineCount;
   private static long dialogStartTime;
   private static Sprite[] tooltipLines;
   private static int tooltipCount;
   private static byte tooltipStyle;
   private static boolean tooltipShown = false;
   private static boolean tooltipFading = false;
   private static boolean tooltipPinned = false;
   private static short[] menuItemIds;
   private static short menuSelection;
   public static byte[] saveData;
   public static byte language;
   private static boolean firstRun = true;
   public static byte soundVolume;
   /**
    * Time step handed each frame to tickQueue, easeTowards and currentMap.update, so every
    * animation advances by 40 per frame.
    */
   private static int frameDelay = 40;
   public static int highScore;
   /**
    * While this stays null, every entry into the pause menu runs startBuffers again.
    */
   private static int[] pauseData = null;
   public static byte[] keyBuffer = new byte[16];
   private static int professionGroup;
   private static boolean blinkVisible;
   private static Sprite[] dialogTexts = new Sprite[10];
   private static boolean redrawBackground = false;
   public static byte gameMode;
   /**
    * Indexed by getSetting(0, 2) in enterNameMenu, so that setting must lie in 0..3.
    */
   private static short[] typeNameIds = {222, 224, 225, 223};
   /**
    * When set, the look editor hides its back key, and confirming clears the flag and calls
    * setMenuMode before leaving.
    */
   private static boolean lookPending;
   private static boolean editingInGame;
   /**
    * Snapshot of animData taken before an in-game edit; the back key copies it back, and
    * setSelectedRow compares against it to set lookChanged.
    */
   private static byte[] lookBackup;
   private static boolean lookChanged;
   private static boolean hasLeft;
   private static boolean hasRight;
   /**
    * One icon per look category, indexed 0..11 in the same order isMenuOptionEnabled is asked
    * about.
    */
   private static int[] lookIconIds;
   private static short[][][] tileSets;
   private static short[] lookOrder;
   private static int lookCount;
   private static int[][] levelCounts;
   private static int[][] columnIcons;
   private static int selectedItemHeight;
   private static int itemHeight;
   private static int columnsWidth;
   private static int lookIndex;
   private static int selectedRow;
   private static int rowCount;
   private static short[][] lookColors;
   private static ColorTheme currentMap;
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
   private static int optionLeftArrowX;
   private static int optionRightArrowX;
   private static int optionsLeft;
   private static int optionsRight;
   private static int rowsHeight;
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
    * animData[c - 2]; value v picks colorTable entries 4v..4v+3.
    */
   private static int[][] levelOptions;
   private static boolean cursorShown;
   private static short nameChar;
   private static int nameCursor;
   private static Sprite nameMenu;
   private static ColorTheme nameMap;
   private static short[] nameTiles;
   private static boolean pauseFlag;
   private static short[] pauseItems;
   private static short[] professionIds;
   private static short[] classNameIds;
   private static short[] professionIcons;
   private static byte[] professionIndex;
   private static byte[] professionCodes;
   private static byte[] professionOrder;
   private static int professionSel;
   private static PopupScreen menuHandler;
   private static Object[] menuData;
   private static boolean moreGamesPending;
   private static boolean moreGamesReady;
   public static boolean suspended;
   /**
    * Read by the leave routines to decide how much to free before the next state starts.
    */
   private static int nextState;
   private static int nextSubState;
   private static Sprite nameSprite;
   private static byte[] animData;
   private static byte[] frameData;
   public static ColorTheme[] themes;
   private static short[] menuLabels;
   private static int[] colorTable;
   public static short[] questIds;
   public static short[] questStates;
   public static int questCount;
   public static short[] questRewards;
   public static Building[] buildings;
   public static byte currentLevel;
   public static byte currentArea;
   public static byte currentQuest;
   public static Unit[] units;
   public static short[][] mapLayers;
   public static boolean levelLoaded;
   /**
    * Raised only for the span of the loading work in enterNameMenu and enterPauseMenu.
    */
   private static boolean panelOpen;

   /**
    * Leaves the look editor: it frees the category and option icons and the preview, unless the
    * next state is 3, then resets the in-game edit flags and clears the screen.
    */
   private static void leaveLevel() {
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

         currentMap.releaseImages();
         currentMap = null;
         GameUtil.clearLayer(8);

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

      clearAll();
   }

   /**
    * One frame of the look editor: it advances timers and scroll easing, redraws, then applies key
    * input and the soft-key result.
    */
   private static void updatePlaying() {
      updateTimer();
      updateBlink();
      tickQueue(frameDelay);
      columnPos = easeTowards(columnPos, columnScroll, frameDelay, 8);
      rowPos = easeTowards(rowPos, rowScroll, frameDelay, 8);
      currentMap.update(frameDelay);
      drawLevelMap();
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
      int key = chooseLayerIfEnabled(confirmLabel, backLabel, true);
      if (key == 1) {
         if (lookPending) {
            lookPending = false;
            setMenuMode(getSetting(0, 1));
            setLayoutArgs(0, -1);
         } else if (editingInGame) {
            setLayoutArgs(0, -1);
         } else {
            setLayoutArgs(10, 0);
         }
      } else if (key == 0) {
         // During an in-game edit, back undoes the changes and returns to state 0, sub-state -1;
         // outside of one it goes to state 11.
         if (editingInGame) {
            if (lookChanged) {
               // restore the look the player had before editing
               for(int i = 0; i < lookBackup.length; ++i) {
                  animData[i] = lookBackup[i];
               }

               lookChanged = false;
            }

            setLayoutArgs(0, -1);
         } else {
            setLayoutArgs(11, 0);
         }
      }

      presentFrame();
   }

   /**
    * Fills the whole 176x204 screen with one solid background colour.
    */
   private static void drawPanel() {
      fillArea(0, 0, 176, 204, 0, 3541516);
   }

   /**
    * Draws the editor: the framed list of enabled categories with up/down arrows, the option box
    * with the category label, the scrolled row of options, and the preview at (105, 161).
    */
   private static void drawLevelMap() {
      byte type = getSetting(0, 0);
      byte profession = getSetting(0, 4);
      byte variant = getSetting(0, 5);
      drawPanel();
      drawBar(220);
      drawFrame(5, listFrameY, listFrameWidth, listFrameHeight, 1);
      if (hasLeft) {
         drawAt(604, arrowX, arrowUpY);
      }

      if (hasRight) {
         drawAt(605, arrowX, arrowDownY);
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
               drawAt(692, listX, y);
            }

            drawAt(icon, listX, y);
            if (lookIndex == look) {
               y += selectedItemHeight + 3;
            } else {
               y += itemHeight + 3;
            }
         }
      }

      resetClip();
      drawFrame(optionBoxX, optionBoxY, optionBoxWidth, 28, 1);
      graphics.setColor(11944222);
      drawLine(optionBoxX, optionDividerY, optionBoxX + optionBoxWidth, optionDividerY);
      short label = menuLabels[lookIndex];
      // For type 0, category 5 shows label 342 instead of its usual entry in menuLabels.
      if (type == 0 && lookIndex == 5) {
         label = 342;
      }

      int labelWidth = optionBoxWidth - 10;
      drawAnimatedIcon(optionCenterX - (labelWidth >> 1), optionLabelY - 4, labelWidth, 8, label, 0);
      if (selectedRow > 0) {
         drawAt(608, optionLeftArrowX, optionRowY);
      }

      if (selectedRow < rowCount - 1) {
         drawAt(609, optionRightArrowX, optionRowY);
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
            // Each colour set uses four consecutive colorTable entries: three stripes and then the
            // frame colour. For example, set 3 uses entries 12, 13 and 14 for the stripes and
            // entry 15 for the frame.
            int colorIndex = colorSet << 2;
            // With rowHeight 14 the swatch is 14 wide, and each stripe is (14 - 2) / 3 = 4 pixels.
            int stripeWidth = (width - 2) / 3;
            int stripeX = x;

            for(int stripe = 0; stripe < 3; ++stripe) {
               graphics.setColor(colorTable[colorIndex]);
               fillRect(stripeX + 2, top + 2, stripeWidth, height - 2);
               stripeX += stripeWidth;
               ++colorIndex;
            }

            // A selected swatch gets two outer outlines in the highlight colour and an inner one
            // in its own frame colour; an unselected one gets two outlines in its frame colour.
            graphics.setColor(frameColor != -1 ? frameColor : colorTable[colorIndex]);
            drawOutline(x, top, width, height);
            drawOutline(x + 1, top + 1, width - 2, height - 2);
            if (frameColor != -1) {
               graphics.setColor(colorTable[colorIndex]);
               drawOutline(x + 2, top + 2, width - 4, height - 4);
            }
         } else {
            switch(lookIndex) {
            case 0:
               icon = columnIcons[lookIndex][row];
               if (row == selectedRow) {
                  drawAt(704, x + (rowHeight >> 1), optionRowY);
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
                  drawAt(704, x + (rowHeight >> 1), optionRowY);
               }
               break;
            }
            default:
               break;
            }

            if (icon != -1) {
               drawAt(icon, x + (rowHeight >> 1), optionRowY);
            }
         }

         // Each option takes rowHeight plus a 3-pixel gap, which is the spacing layoutRows uses.
         x += rowHeight + 3;
      }

      resetClip();
      currentMap.draw(105, 161, tileSets[type][variant]);
   }

   /**
    * Moves the category cursor. The requested index goes through chooseLayer(index, 0, 11), and
    * the search then walks in the direction of the move to the nearest enabled category. If none
    * is found the old index stays, and nothing else happens when the index is unchanged.
    */
   private static void setSelectedColumn(int index, boolean refresh) {
      int previous = lookIndex;
      lookIndex = chooseLayer(index, 0, 11);
      boolean found = false;
      byte type = getSetting(0, 0);
      byte profession = getSetting(0, 4);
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

      // hasLeft and hasRight control the up and down arrows in drawLevelMap, showing whether more
      // enabled categories lie on either side.
      hasLeft = false;

      for(int look = lookIndex - 1; look >= 0; --look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            hasLeft = true;
            break;
         }
      }

      hasRight = false;

      for(int look = lookIndex + 1; look < 12; ++look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            hasRight = true;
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
      // With refresh set, a non-null palette built from animData is cached under 618 and the
      // preview images are reloaded so they use it.
      if (refresh && (palette = buildPalette(animData, true)) != null) {
         cachePalette(618, palette);
         currentMap.releaseImages();
         currentMap.loadImages();
         reorderShorts(lookOrder);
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
            if (levelOptions[lookIndex - 2][row] == animData[lookIndex - 2]) {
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
            row = getSetting(0, 0);
            rowHeight = 14;
            break;
         case 1:
            row = getSetting(0, 5);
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
    * Moves the option cursor through chooseLayer(row, 0, rowCount - 1). It returns early when the
    * row is unchanged, unless force is set, which the category switch uses to apply its initial
    * row.
    */
   private static void setSelectedRow(int row, boolean force) {
      int previous = selectedRow;
      if ((selectedRow = chooseLayer(row, 0, rowCount - 1)) == previous && !force) {
         return;
      }

      layoutRows();
      // Swatch categories store the chosen value in animData, and during an in-game edit they
      // rescan the whole backup, so choosing the original value again clears lookChanged.
      if (lookIndex >= 2) {
         animData[lookIndex - 2] = (byte)levelOptions[lookIndex - 2][selectedRow];
         if (editingInGame) {
            lookChanged = false;

            for(int i = 0; i < lookBackup.length; ++i) {
               if (lookBackup[i] != animData[i]) {
                  lookChanged = true;
               }
            }
         }

         if (lookIndex == 4) {
            getSetting(0, 4);
         }

         int[] palette = buildPalette(animData, true);
         if (palette != null) {
            cachePalette(618, palette);
            // Category 2 only reorders lookOrder after caching the palette; the other swatch
            // categories also reload the preview images.
            if (lookIndex == 2) {
               reorderShorts(lookOrder);
               return;
            }

            currentMap.releaseImages();
            currentMap.loadImages();
         }

         return;
      }

      switch(lookIndex) {
      // Category 0 records the row in frameData[0], and replaces the preview theme when lookColors
      // gives a colour id different from the current one.
      case 0:
         frameData[0] = (byte)selectedRow;
         if (currentMap.getColorId() != lookColors[getSetting(0, 0)][getSetting(0, 4)]) {
            currentMap = ColorTheme.create(lookColors[getSetting(0, 0)][getSetting(0, 4)], 17895696);
            currentMap.releaseImages();
            currentMap.loadImages();
         }

         reorderShorts(lookOrder);
         return;
      case 1:
         // Category 1 records the row in frameData[5] and redoes the column layout.
         frameData[5] = (byte)selectedRow;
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
      byte profession = getSetting(0, 4);
      byte type = getSetting(0, 0);
      int position = 0;

      for(int look = 0; look < 12; ++look) {
         if (isMenuOptionEnabled(profession, type, look)) {
            if (look == lookIndex) {
               position = lookCount;
            }

            ++lookCount;
         }
      }

      columnsWidth = selectedItemHeight + (lookCount - 1) * itemHeight + (lookCount + 2) * 3;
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
      int overflow = (columnsWidth - (listBottom - listTop)) << 16;
      // When the list is taller than the visible span, the target is -offset * overflow /
      // columnsWidth, so the scroll moves in proportion to the selection. For example, heights
      // 20/16, 5 items and a 80-pixel span give a width of 105 and an overflow of 25; selecting
      // the last item (offset 86) gives about -20 pixels. Otherwise the list is centred.
      if (overflow > 0) {
         columnScroll = -fixedDiv(fixedMul(offset << 16, overflow), columnsWidth << 16);
      } else {
         columnScroll = (listBottom - listTop - columnsWidth) << 16 >> 1;
      }
   }

   /**
    * Same scroll calculation for the option row. Row 0 uses offset -3, and a row that fits is
    * centred between the two arrow positions.
    */
   private static void layoutRows() {
      rowsHeight = rowCount * rowHeight + (rowCount + 2) * 3;
      rowScroll = 0;
      int offset = -3;
      if (selectedRow > 0) {
         offset = selectedRow * rowHeight + (selectedRow - 1) * 3;
      }

      // fixed-point 16.16 scroll target
      int overflow = (rowsHeight - (optionsRight - optionsLeft) + 3) << 16;
      if (overflow > 0) {
         rowScroll = -fixedDiv(fixedMul(offset << 16, overflow), rowsHeight << 16);
      } else {
         rowScroll = (optionRightArrowX - optionLeftArrowX - rowsHeight) << 16 >> 1;
      }
   }

   private static void enterNameMenu(int subState) {
      // Sub-state 7 finishes name entry: it frees slots, resets the popup and writes the chosen
      // letter at the cursor, since the blink may have left '?' there. The name is cut to
      // nameCursor + 1 characters, then quest data is loaded and control goes to state 0,
      // sub-state -1.
      if (subState == 7) {
         panelOpen = true;
         GameUtil.releaseSlot(1);
         GameUtil.releaseSlot(2);
         GameUtil.releaseSlot(3);
         GameUtil.releaseSlot(4);
         resetMoreGames();
         GameUtil.setCharAt(nameSprite, nameCursor, nameChar);
         nameSprite.setLength(nameCursor + 1);
         setPending(0, 0, 0, 0);
         initQuestTables();
         loadQuestData();
         panelOpen = false;
         setLayoutArgs(0, -1);
      } else {
         logMessage(0, "StateMenuName_init() < start >");
         // Starts with eight spaces, the cursor on the first slot and the letter 'A'; the title
         // pairs the group name and the class name.
         nameCursor = 0;
         nameChar = 65;
         nameSprite = new Sprite(8, 0);
         nameSprite.setLength(8);

         for(int i = 0; i < 8; ++i) {
            GameUtil.setCharAt(nameSprite, i, (short)32);
         }

         Sprite title = getHandle(221);
         byte group = getSetting(0, 2);
         byte profession = getSetting(0, 4);
         Sprite groupName = getHandle(typeNameIds[group]);
         Sprite className = getHandle(classNameIds[profession]);
         nameMenu = GameUtil.makeMenu(title, new Sprite[]{groupName, className});
         byte type = getSetting(0, 0);
         byte lookProfession = getSetting(0, 4);
         byte variant = getSetting(0, 5);
         nameMap = ColorTheme.create(lookColors[type][lookProfession], 17895696);
         // Loads a separate preview theme for this screen with the current look palette;
         // exitNameMenu frees it.
         int[] palette = buildPalette(animData, true);
         if (palette != null) {
            cachePalette(618, palette);
            nameMap.releaseImages();
            nameMap.loadImages();
            reorderShorts(lookOrder);
         }

         nameTiles = tileSets[type][variant];
         initTimer();
         logFormatted(0, "StateMenuName_init() < end >, time = {0}", 0);
      }

   }

   private static void exitNameMenu() {
      if (nameMap != null) {
         nameMap.releaseImages();
         nameMap = null;
      }

      closeDialog();
      clearAll();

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
      if (!updateDialog()) {
         // blinking cursor: the current letter or '?'
         short shown = (cursorShown = blinkVisible) ? nameChar : (short)63;
         GameUtil.setCharAt(nameSprite, nameCursor, shown);
         drawPanel();
         dialogTexts[0] = nameMenu;
         drawBox(5, 5, 166, 12, -50, 0);
         drawFrame(22, 27, 132, 12, 0);
         GameUtil.drawMenuSprite(88, 33, nameSprite, 0, 3);
         nameMap.draw(88, 161, nameTiles);
         boolean erased = false;
         // Flag 16 commits the letter and advances, at most to slot 7. The next slot's letter is
         // reused only if it is 'A'..'Z'; otherwise it becomes 'A'.
         if (isFlagPressed(16)) {
            if (nameCursor < 7) {
               GameUtil.setCharAt(nameSprite, nameCursor, nameChar);
               ++nameCursor;
               if ((nameChar = GameUtil.getCharAt(nameSprite, nameCursor)) < 65 || nameChar > 90) {
                  nameChar = 65;
               }
            }
         } else if (isFlagPressed(12)) {
            if (nameCursor > 0) {
               GameUtil.setCharAt(nameSprite, nameCursor, (short)32);
               --nameCursor;
               nameChar = GameUtil.getCharAt(nameSprite, nameCursor);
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

         int key = chooseLayerIfEnabled(1, 0, true);
         if (key == 1) {
            openDialog(4, 12, 7, -1, -500, -1, -1);
         } else if (key == 0 && !erased) {
            setLayoutArgs(10, 0);
         }
      }

      if (redrawBackground) {
         drawBackground();
      }

      renderDialog();
      presentFrame();
   }

   /**
    * One frame of the menu list. The list is centred on y 102, and the choice is dispatched by the
    * id of the chosen item, not by its position.
    */
   private static void updateMainMenu() {
      updateTimer();
      drawMap();
      updateBlink();
      if (!updateDialog()) {
         int choice = pickListItem(49, 102 - (computeListHeight(pauseItems, null, true) >> 1), 79, 0, pauseItems, 5000, 5, -1, -1);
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
                  saveAim(false);
                  break;
               default:
                  break;
               }

               pauseFlag = false;
               if (firstRun) {
                  openDialog(1, 1, 0, 1, 1, 0, 1);
                  break;
               }

               loadQuestData();
               setLayoutArgs(1, 0);
               break;
            case 113:
               openDialog(0, -1, 0, 1, -500, -1, -1);
               break;
            case 216:
               setLayoutArgs(1, 7);
               break;
            case 217:
               setLayoutArgs(1, 8);
               break;
            default:
               break;
            }
         }

         // Soft key 1 returning 0 leaves the menu the same way as the resume item.
         if (getSoftKey(1, 0) == 0) {
            backOrPlay();
         }
      }

      renderDialog();
      presentFrame();
   }

   private static void exitMenu() {
      clearAll();
      setLayoutArgs(5, 0);
   }

   /**
    * Returns to state 0, using sub-state 2 once if the pause menu was entered with mode 1; the
    * flag is cleared so that happens only once.
    */
   private static void backOrPlay() {
      if (pauseFlag) {
         pauseFlag = false;
         setLayoutArgs(0, 2);
      } else {
         setLayoutArgs(0, 0);
      }

   }

   private static void enterPauseMenu(int mode) {
      logMessage(0, "StateMenuPause_init() < start >");
      if (mode == 1) {
         pauseFlag = true;
      }

      // Buffers are started only while pauseData is still null.
      if (pauseData == null) {
         panelOpen = true;
         startBuffers();
         panelOpen = false;
      }

      Loader.flush();
      initTimer();
      logFormatted(0, "StateMenuPause_init() < end >, time = {0}", 0);
   }

   private static void leaveGame() {
      clearAll();
      closeDialog();
      // Going to state 1, other than its sub-states 7 and 8, tears down building 0, the loaded
      // resources and the script.
      if (nextState == 1 && nextSubState != 7 && nextSubState != 8) {
         buildings[0].destroy();
         buildings[0] = null;
         releaseResources();
         deinitScript();
      }

   }

   private static void enterProfessionMenu() {
      logMessage(0, "StateMenuProfession_init() < start >");
      // Any positive profession setting collapses to 1; zero and negatives are kept as they are.
      if ((professionGroup = getSetting(0, 4)) > 0) {
         professionGroup = 1;
      }

      initTimer();
      logFormatted(0, "StateMenuProfession_init() < end >, time = {0}", 0);
   }

   private static void exitStateMenu() {
      clearAll();
   }

   private static void updateProfessionMenu() {
      updateTimer();
      updateBlink();
      drawBackground();
      drawBar(218);
      professionSel = pickItemAt(5, 25, 166, 0, professionIds, 5000, 8, 1, 0);
      // The description box fills the space from just below the list down to y 185, and shows the
      // entry in professionIcons for the highlighted item.
      int top = 25 + (computeListHeight(professionIds, null, false) + 10 - 6);
      drawStyled(5, top, 166, 185 - top, professionIcons[professionSel], 1, true);
      int key = chooseLayerIfEnabled(1, 0, true);
      if (key == 1) {
         // Confirming maps the highlighted item through professionIndex and
         // professionOrder/professionCodes into frameData[4] and frameData[1], then goes to state
         // 9.
         frameData[4] = professionIndex[professionSel];
         frameData[1] = professionCodes[professionOrder[professionSel]];
         setMenuMode(getSetting(0, 1));
         setLayoutArgs(9, 0);
      } else if (key == 0) {
         setLayoutArgs(1, 0);
      }

      presentFrame();
   }

   /**
    * Does nothing while suspended. Otherwise it runs and draws the popup, and returns to state 1
    * once the popup is no longer visible.
    */
   private static void updateAdScreen() {
      if (!suspended) {
         menuHandler.update();
      }

      if (!suspended && menuHandler.isVisible()) {
         menuHandler.draw(graphics);
      }

      if (!suspended && !menuHandler.isVisible()) {
         setLayoutArgs(1, 0);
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
         menuHandler = new MoreGamesPopup(176, 204);
         if (menuData == null) {
            menuData = new Object[5];
         }

         GameUtil.loadLayer(3);
         GameUtil.loadLayer(4);

         // All five item slots use menuItems[3] except slot 2, which uses menuItems[4].
         for(int i = 0; i < 5; ++i) {
            menuData[i] = GameUtil.menuItems[3];
         }

         menuData[2] = GameUtil.menuItems[4];
         menuHandler.setItems(menuData);
         menuHandler.open(loadResource("moregames"));
         moreGamesReady = menuHandler.isReady();
      }

      return moreGamesReady;
   }

   private static void showMoreGames() {
      GameUtil.resetLayer(12);
      // Falls back to state 1 when the popup never became ready.
      if (!menuHandler.isReady()) {
         setLayoutArgs(1, 0);
      } else {
         menuHandler.open("MAIN_MENU");
      }

   }

   private static void resetMoreGames() {
      // Re-arms the popup so the next isMoreGamesReady call rebuilds it from scratch, and drops
      // the old handler and data so they can be collected.
      moreGamesPending = true;
      moreGamesReady = false;
      GameUtil.releaseSlot(3);
      GameUtil.releaseSlot(4);
      menuHandler = null;
      menuData = null;
      collectGarbage();
      clearAll();
      GameUtil.clearLayer(12);

      for(int pass = 0; pass < 2; ++pass) {
         collectGarbage();
      }

   }
}
