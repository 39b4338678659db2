/*
 * A single game canvas that keeps all of its state in static fields and draws its interface
 * pieces: scrolling lists, message boxes, yes/no dialogs, tutorial pages and a timed info panel.
 * Per-frame update methods draw through beginFrame/endFrame and move the game on by calling
 * changeState with an action and argument that a caller stored earlier. A yes/no dialog is opened
 * by openConfirm, painted by drawConfirm and answered in updateConfirm, which then runs a stored
 * action or calls closeConfirm. Messages are queued into a four-slot ring by queueMessage, made
 * due by updateMessageTimer, and shown and popped by updateMessage. Theme and level resources are
 * swapped or released in bulk by updateTheme and unloadLevel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
    /**
     * The one canvas object; closeConfirm uses it to flush the last frame before shutting down.
     */
    private static GameWorld instance;
    private static int gameState = 0;
    private static int nextGameState = 0;
    public static int frameCounter = 0;
    private static int stateTimer = 0;
    private static int subState = 0;
    private static int nextSubState = 0;
    private static int loadStep = 0;
    private static int loadTarget = 0;
    // Key codes grouped by logical key
    private static short[][] keyCodeMap = {{53, -20, -22}, {48}, {-21}, {52, -2}, {54, -5}, {50, -1}, {56, -6}, {49}, {51},
            {55}, {57}};
    private static final int[] directionMap = {0, 2, 5, 7, 3, 1, 6, 4};
    private static Graphics graphicsContext;
    public static Graphics graphics;
    private static boolean paused = false;
    private static final int[][] layerData = {new int[0], new int[0]};
    private static boolean loaded;
    private static int loadOffset = 0;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static short[] menuEntries;
    private static short[] levelShortData;
    private static short menuEntryCount;
    public static byte[] recordData;
    private static byte[] levelByteData;
    public static byte volumeLevel;
    public static byte languageIndex;
    private static int[] levelIntData;
    private static short[] loadedImageIds = new short[2];
    // Milliseconds per frame
    private static int frameTime = 40;
    public static int score;
    /**
     * Index 1 (12 px) sets the info panel's two text lines: 8 + 2*12 + 8 = 40 px.
     */
    private static final int[] fontHeights = {8, 12};
    public static byte[] scratchBytes = new byte[16];
    private static int textStyle = Assets.defaultTextStyle;
    /**
     * Index of the highlighted list row, kept across frames; -1 means none, and drawList then
     * gives it to the first selectable row it draws.
     */
    private static int listSelection;
    /**
     * The last row drawList saw that was selectable or hidden; key 32 moves the selection back to
     * it.
     */
    private static int lastSelectable;
    private static boolean blinkState;
    /**
     * System time in ms after which updateBlink flips blinkState; starting at 0, the first call
     * flips at once.
     */
    private static long blinkDeadline;
    private static Text[] textCache = new Text[10];
    private static byte hudStyle;
    private static int hudColor;
    private static int hudTimer;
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
    private static int infoPanelAnimWidth;
    private static int infoPanelAnimHeight;
    /**
     * infoPanelWidth, infoPanelHeight and their animated copies are 16.16 fixed point; 5767168 is
     * 88 << 16, an 88 px panel.
     */
    private static int infoPanelWidth;
    private static int infoPanelHeight;
    private static boolean barSlide;
    /**
     * Also 16.16 fixed point: a hidden bar sits at 34 << 16, a shown bar at 0.
     */
    private static int barOffset;
    /**
     * Dialog text per confirmType; openConfirm measures the entry and drawConfirm draws it.
     */
    private static short[] confirmTextIds = {114, 115, 116, 117, 118};
    private static boolean confirmActive = false;
    private static int confirmType = -1;
    private static boolean confirmClosed = false;
    private static boolean confirmScrollable = false;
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
    private static int tutorialTime;
    private static int tutorialPageTime;
    private static byte tutorialNextAction;
    private static int tutorialNextArg;
    /**
     * Tutorial index stored by setTutorialPending; -1 after resetTutorials means none is waiting.
     */
    private static byte tutorialPending;
    private static int tutorialPendingTime;
    // Text ids of each tutorial's pages
    private static int[][] tutorialTextIds = {{320, 321, 322, 323}, {324, 325, 326}, {327, 328, 329}, {330, 331, 332},
            {333, 334, 335}};
    /**
     * Indexed by message type alongside messageNextArgs: after dismissal, type 0 calls
     * changeState(0, 6), type 1 calls (9, 0) and type 2 calls (13, 1).
     */
    private static int[] messageNextActions = {0, 9, 13};
    private static int[] messageNextArgs = {6, 0, 1};
    // Ring buffer of queued messages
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
    public static byte gameMode;
    /**
     * Theme index whose resource group is loaded, or -1 while none is loaded.
     */
    private static int loadedThemeSet = -1;
    private static int[] secondaryImageIds;
    private static int[] primaryImageIds;
    public static Sprite[] sprites;
    public static int objectCount;
    /**
     * Parallel arrays with objectCount entries. A negative objectResourceIds entry has no
     * resource. Flag bit 1 means the entry is an image id, and bit 2 means it indexes
     * objectSprites.
     */
    private static short[] objectTypes;
    private static short[] objectStates;
    public static int[] objectXs;
    public static int[] objectYs;
    public static short[] objectWidths;
    public static short[] objectHeights;
    private static short[] objectFrames;
    private static byte[] objectLayers;
    private static short[] objectTimers;
    private static short[] objectFlags;
    private static short[] objectResourceIds;
    private static Sprite[] objectSprites;
    private static short[] objectLinks;
    public static int levelId;
    public static Entity[] entities;
    public static byte[] entityStates;
    private static short[] scriptData;
    public static byte areaIndex;
    public static byte zoneIndex;
    public static byte weatherType;
    public static byte timeOfDay;
    public static Actor[] actors;
    public static short[] actorIds;
    public static short[][] actorPaths;
    public static int activeDialog;
    public static int activeDialogArg;
    public static boolean dialogVisible;

    // Draws a selectable list and returns the index of the chosen item, or -1
    private static int drawList(int x, int y, int width, int height, int titleId, short[] items, int[] icons, int mode, int style, int leftKey, int rightKey) {
        // Kept so that onSelectionChanged runs only when this frame's input moved the highlight.
        int previousSelection = listSelection;
        // -2 is the "absent" marker for both the title and item entries; absent items take no row.
        boolean hasTitle = titleId != -2;
        int maxIconHeight = 0;
        if (icons != null) {
            maxIconHeight = maxImageHeight(icons);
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
        int current = listSelection != -1 ? listSelection : firstItem;
        // The title row uses 10 px of the given height.
        if (hasTitle && height > 0) {
            height -= 10;
        }
        // A height of 0 or less means unbounded: 9999 rows, so the list never scrolls.
        int visibleRows = height > 0 ? height / rowHeight : 9999;
        int halfRows = visibleRows >> 1;
        int itemCount = countVisibleItems(items);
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
            drawFrameEdge(x, y, width, frameHeight, 0);
        }
        if (hasTitle) {
            drawListRow(x, y, width, 10, false, titleId, 3, 0);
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
                    indent = getImageWidth(icons[i]) + 2;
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
                if (listSelection == -1 && selectable) {
                    listSelection = i;
                }
                if (listSelection == i) {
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
                    if (isKeyPressed(32)) {
                        listSelection = lastSelectable;
                        clearKeys();
                    } else if (isKeyPressed(64)) {
                        listSelection = -1;
                        clearKeys();
                    } else if (isKeyPressed(confirmKeys)) {
                        keyState = 4;
                    }
                }
                if (!hidden) {
                    drawListRow(x, rowY, width - scrollBarWidth, rowHeight, listSelection == i, items[i], rowTextStyle, indent);
                }
                // Hidden rows count too, so stepping back can reach a row above the window.
                if (selectable || hidden) {
                    lastSelectable = i;
                }
                if (keyState == confirmLevel) {
                    chosen = i;
                }
                if (visible) {
                    if (icons != null && icons[i] >= 0) {
                        int icon = icons[i];
                        int iconHeight = getImageHeight(icon);
                        // Centers the icon in the row; subtracting the odd bit raises odd heights
                        // by one. Row 10, icon 7: rowY + 5 - 3 - 1 = rowY + 1.
                        drawImage(icon, x + 1, rowY + (rowHeight >> 1) - (iconHeight >> 1) - (iconHeight & 1));
                    }
                    drawnRows++;
                    rowY += rowHeight;
                }
                // rowY has already moved past the row, so the divider goes 1 px above the
                // separated last row.
                if (separated) {
                    graphics.setColor(11944222);
                    int lineY = rowY - rowHeight - 1;
                    drawLine(x, lineY, x + width, lineY);
                }
            }
        }
        // With style bit 1 and soft keys given, pressing the left soft key chooses the highlighted
        // row even without a confirm key.
        if ((style & 1) != 0 && chosen == -1 && (leftKey != -1 || rightKey != -1) && drawSoftKeys(leftKey, rightKey) == leftKey && listSelection != -1) {
            chosen = listSelection;
        }
        if (previousSelection != listSelection) {
            onSelectionChanged();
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
            drawRect(barX, barY, scrollBarWidth, barHeight);
            drawRect(barX, thumbY, scrollBarWidth, thumbHeight);
        }
        return chosen;
    }

    // Centered box with a title bar and a (possibly scrolling) body text
    private static void drawMessageBox(int width, int titleId, int textId, int textParam) {
        Text text = getText(textId);
        // Title 10 px, 8 px per wrapped line, 6 px padding: 3 lines give 40 px, capped at 163.
        int height = 10 + (Assets.countLines(text, textId, width - 6, 0) << 3) + 6;
        if (height > 163) {
            height = 163;
        }
        // Centered on (88, 102), the middle of the 176x204 area that openConfirm also uses.
        int left = 88 - (width >> 1);
        int top = 102 - (height >> 1);
        drawFrameEdge(left, top, width, height, 1);
        drawCenteredText(left, top, width, 10, titleId, 0);
        fillPanel(left, top + 10, width, height - 10, 0, false);
        int textWidth = width - 6;
        Text body = getText(textId);
        int lines = Assets.countLines(body, textId, textWidth, 0);
        // Parsed as (lines+1)*8 against the body height. When the text does not fit, as after the
        // 163 cap (20 lines: 168 > 157), it scrolls instead of being drawn wrapped.
        if (lines + 1 << 3 > height - 6) {
            drawScrollingText(left, top + 10, height - 10, lines, textWidth, body, textId, 0);
            return;
        }
        drawWrappedText(left + 3, top + 10, textWidth, height - 10, textId, 0, 0, textStyle, textParam, 0);
    }

    private static void drawDialogFrame(int x, int y, int width, int height, int style) {
        drawFrameEdge(x, y, width, height, style);
    }

    private static int getListHeight(short[] items, int[] icons, boolean option) {
        // Matches drawList's row height (at least 10 px or the tallest icon) times the real items,
        // plus 6 px.
        return countVisibleItems(items) * Math.max(maxImageHeight(icons), 10) + 6;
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
        // Drops pending touch, soft-key and key input, then empties the text cache so texts are
        // fetched again.
        clearTouch();
        resetSoftKeys();
        clearKeys();
        if (textCache != null) {
            for (int i = 0; i < textCache.length; i++) {
                textCache[i] = null;
            }
        }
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
        hudColor = 13369344;
        hudStyle = 2;
        hudTimer = 0;
        barSlide = false;
        barOffset = 0;
        infoPanelId = -1;
        infoPanelTimer = -1;
        infoPanelWidth = 0;
        infoPanelAnimWidth = 0;
        infoPanelHeight = 0;
        infoPanelAnimHeight = 0;
        logFormat(0, "Hud_init() < end >, time = {0}", 0);
    }

    // Shows the info panel for an entry; -1 hides it
    private static void showInfoPanel(int id) {
        // A real id is shown only while no dialog is active; -1, or an active dialog, hides the
        // panel and resets its size and timer.
        if (id != -1 && activeDialog == -1) {
            // Layout is worked out only when the id changes; asking again for the shown id just
            // restarts the 5000 timer.
            if (id != infoPanelId) {
                infoPanelId = id;
                // Attributes 2 and 3 of the entry index primaryImageIds and secondaryImageIds.
                infoPrimaryImage = primaryImageIds[getAttribute(infoPanelId, 2)];
                infoSecondaryImage = secondaryImageIds[getAttribute(infoPanelId, 3)];
                infoPrimaryWidth = getImageWidth(infoPrimaryImage);
                infoPrimaryHeight = getImageHeight(infoPrimaryImage);
                infoSecondaryWidth = getImageWidth(infoSecondaryImage);
                infoSecondaryHeight = getImageHeight(infoSecondaryImage);
                infoContentHeight = 6 + infoPrimaryHeight + infoSecondaryHeight;
                infoTextHeight = 8 + (fontHeights[1] << 1) + 8;
                infoImageColumn = 4 + Math.max(infoPrimaryWidth, infoSecondaryWidth);
                // With image widths 20 and 30, the column is 34, the text area 88 - 34 = 54 and
                // the text width 50; everything is placed from x = 88.
                infoTextAreaWidth = (5767168 >> 16) - infoImageColumn;
                infoTextWidth = infoTextAreaWidth - 4;
                infoPrimaryX = 88 + (infoImageColumn - infoPrimaryWidth >> 1);
                infoSecondaryX = 88 + (infoImageColumn - infoSecondaryWidth >> 1);
                infoTextCenterX = 88 + infoImageColumn + (infoTextAreaWidth >> 1);
                infoTextX = infoTextCenterX - (infoTextWidth >> 1);
                infoPanelHeight = Math.max(infoContentHeight, infoTextHeight) << 16;
                infoPanelWidth = 5767168;
                infoPanelTimer = 5000;
                return;
            }
            if (id == infoPanelId) {
                infoPanelTimer = 5000;
            }
            return;
        }
        infoPanelHeight = 0;
        infoPanelWidth = 0;
        infoPanelTimer = 0;
        infoPanelId = -1;
    }

    public static void setSoftBarVisible(boolean visible) {
        if (!visible) {
            barSlide = true;
            // max(34, 16) is 34, so a hidden bar slides by 34 px in 16.16 form.
            barOffset = Math.max(34, 16) << 16;
            return;
        }
        barSlide = false;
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
        Text text = getText(confirmTextIds[confirmType]);
        // Text is wrapped to 134 px, the 140 px box minus 3 px padding on each side.
        int lines = Assets.countLines(text, -1, 134, 0);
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
        clearKeys();
    }

    private static void drawConfirm() {
        // Cleared on every draw, so confirmClosed is true only from a closeConfirm until the next
        // drawConfirm.
        confirmClosed = false;
        if (!confirmActive) {
            return;
        }
        prepareOverlay();
        drawDialogFrame(confirmX, confirmY, confirmWidth, confirmHeight, 0);
        short textId = confirmTextIds[confirmType];
        if (confirmScrollable) {
            drawWrappedText(confirmTextX, confirmTextY, confirmTextWidth, confirmTextHeight, textId, 0, 0, textStyle, 3, 0);
        } else {
            drawCenteredText(confirmTextX, confirmTextY, confirmTextWidth, confirmTextHeight, textId, 0);
        }
        // Soft key 1 is yes and 0 is no, the same pair that updateConfirm polls.
        drawSoftKeys(1, 0);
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
        if ((key = pollSoftKeys(1, 0, true)) == 1) {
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
        // Touch input is dropped every frame while the dialog is open, even when no key was
        // pressed.
        clearTouch();
        return true;
    }

    private static void closeConfirm() {
        if (!confirmActive) {
            return;
        }
        // With result 0 nothing happens and the dialog stays open.
        switch (confirmResult) {
            case 3:
                paintScreen();
                instance.flushGraphics();
                shutdown();
                // falls through
            case 1:
            case 2:
                confirmActive = false;
                clearKeys();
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
        // The view is reset even for -1, so startTutorial(-1) only clears it.
        resetTutorialView();
        if (index == -1) {
            return;
        }
        tutorialState = 0;
        tutorialIndex = (byte) index;
        // Marked as seen when it starts, not when it finishes.
        tutorialSeenMask |= (short) (1 << index);
        tutorialPage = 0;
        // Asset group 7 stays loaded until finishTutorial unloads it after state 2.
        Assets.load(7);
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
        Assets.unload(7);
        collectGarbage();
        collectGarbage();
    }

    // Pages advance every 10 seconds or on key press
    private static void updateTutorial() {
        beginFrame();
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
                tutorialPageTime = tutorialTime + frameTime;
                changeState(15, -1);
            }
        }
        // Clipped to the 144x96 text box at (16, 54) so page text cannot spill, then the box is
        // marked for repaint.
        saveClip();
        setClip(16, 54, 144, 96);
        if (tutorialState == 0) {
            drawTextPage(16, 54, 144, 96, tutorialTextId, 2, true);
        }
        restoreClip();
        invalidateRect(16, 54, 144, 96);
        int key;
        if ((key = pollSoftKeys(4, 5, true)) == 4) {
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
        tutorialTime += frameTime;
        endFrame();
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

    private static void updateMessage() {
        beginFrame();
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
        if (drawSoftKeys(1, -1) == 1 || isKeyPressed(1)) {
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
        endFrame();
    }

    // Swaps the loaded resource set (9, 10 or 11) when the theme changes
    private static void updateTheme() {
        int theme;
        // Resources are swapped only when the theme index changes: 0 loads group 9, 1 loads 10 and
        // any other value loads 11.
        if ((theme = getThemeIndex()) != loadedThemeSet) {
            Assets.unload(9);
            Assets.unload(10);
            Assets.unload(11);
            // Marked as none while the groups are swapped, and set only after the new group is
            // loaded.
            loadedThemeSet = -1;
            collectGarbage();
            collectGarbage();
            if (theme == 0) {
                Assets.load(9);
            } else if (theme == 1) {
                Assets.load(10);
            } else {
                Assets.load(11);
            }
            loadedThemeSet = theme;
            return;
        }
    }

    private static void unloadLevel() {
        // stopLevel runs before anything is released.
        stopLevel();
        if (entities != null) {
            // Releases entity slots 10 down to 0.
            int i = 11;
            while (--i >= 0) {
                releaseEntity(i);
            }
        }
        entityStates = null;
        if (objectSprites != null) {
            for (int i = 0; i < objectCount; i++) {
                short resource;
                if ((resource = objectResourceIds[i]) >= 0) {
                    // Bit 1 means the resource is an image id; bit 2 means a sprite slot, which is
                    // released and set to null.
                    if ((objectFlags[i] & 1) != 0) {
                        releaseImage(resource);
                    } else if ((objectFlags[i] & 2) != 0) {
                        objectSprites[resource].release();
                        objectSprites[resource] = null;
                    }
                }
            }
        }
        // The object arrays are set to null only after their resources are released, since the
        // release loop reads them.
        objectSprites = null;
        objectYs = null;
        objectXs = null;
        objectLinks = null;
        objectFrames = null;
        objectFlags = null;
        objectResourceIds = null;
        objectTimers = null;
        objectHeights = null;
        objectWidths = null;
        objectStates = null;
        objectTypes = null;
        objectLayers = null;
        collectGarbage();
        scriptData = null;
        // Releases the two image ids recorded in loadedImageIds.
        for (int i = 0; i < 2; i++) {
            releaseImage(loadedImageIds[i]);
        }
        levelIntData = null;
        levelShortData = null;
        levelByteData = null;
        resetLevelState(true);
        releaseImages(610, 2);
        releaseImages(612, 6);
        collectGarbage();
        collectGarbage();
    }
}
