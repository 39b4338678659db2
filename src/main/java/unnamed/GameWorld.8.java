/*
 * Draws and drives a 176 by 204 pixel game screen whose state lives entirely in static fields.
 * drawMap renders the scrolling map through a cache of 45 by 41 pixel block images keyed by map
 * position. It then draws units, effects and bullets in a depth-sorted order, followed by HUD
 * panels whose sizes are kept as 16.16 fixed-point values. A small state machine (enterState,
 * updateState, exitState) runs a selection menu, a sound question, a splash image and an animated
 * title before requesting the next layout. The inventory screen follows the same pattern:
 * initInventory loads its tables, enterInventory draws each frame and exitInventory frees them.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
    private static GameWorld instance;
    private static int blinkCounter = 0;
    private static int frameCount = 0;
    public static int frameCounter = 0;
    private static int keysPressedPrev = 0;
    public static Graphics graphics;
    private static int mapCellCount = 0;
    /**
     * Camera position in 16.16 fixed point; drawMap uses only the integer part (>> 16) as the
     * top-left pixel of the view.
     */
    private static int cameraX;
    private static int cameraY;
    private static boolean isLoading;
    private static int dragStartX;
    private static int dragStartY;
    private static short cameraTarget;
    private static short heroY;
    private static int npcNameId;
    private static int menuRows;
    private static int currentScreen;
    private static byte currentSlot = -1;
    private static boolean dialogOpen = false;
    private static int gold;
    private static short bonusCount;
    public static byte[] dataBuffer;
    private static byte mapHeight;
    public static byte statusByte;
    public static byte levelIndex;
    /**
     * Map width in cells, also the row stride of cachedIds; with mapHeightTiles it bounds the
     * cells redrawn into a cache block.
     */
    private static byte cursorShift = 0;
    private static byte mapHeightTiles = 0;
    /**
     * Colour used to clear a cache block before its tiles are drawn; a negative value skips the
     * clear, so the block image keeps its old pixels under the new tiles.
     */
    private static int clearColor;
    /**
     * Map cells in row-major order, one int per 8 by 4 pixel cell, each holding two packed 16-bit
     * tile entries.
     */
    private static int[] cachedIds;
    /**
     * Per layer (0 or 1), the first map tile id of that layer; pendingIds holds the image id that
     * the layer's first tile maps to.
     */
    private static short[] tileOffsetA = new short[2];
    private static short[] pendingIds = new short[2];
    public static int sharedIndex;
    /**
     * Block cache, one entry per slot: bufferA holds the block's map x, bufferB its map y and
     * bufferC the stamp of its last use. The lowest stamp is evicted first, and slot s renders
     * into image id s + 1742.
     */
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC = null;
    /**
     * Stamp written into bufferC when a block is drawn; drawMap increments it once per call.
     */
    private static int cursorIndex2;
    private static final int[] CURSOR_STEP = {8, 12};
    public static byte[] keyBuffer = new byte[16];
    private static boolean enabled = true;
    /**
     * Per music channel, the label image and its width, read in parallel by index.
     */
    private static short[] labelIds = {494, 495, 496};
    private static short[] labelWidths = {11, 11, 9};
    private static boolean[] channelActive = new boolean[3];
    /**
     * A value of 2 hides the music panel; musicVolume and panelSize give the panel's top and width
     * in 16.16 fixed point.
     */
    private static byte musicState;
    private static int musicVolume;
    private static int panelSize = 0;
    /**
     * Icon images indexed by the 0 to 9 icon number chosen for each command in the command bar.
     */
    private static short[] scoreTable = {497, 498, 499, 500, 501, 502, 503, 504, 505, 506};
    private static int hudOffset;
    private static int hudExtra;
    /**
     * While positive, and with idleFlag naming a non-negative item, keeps the top-right info panel
     * open.
     */
    private static int idleTimer;
    private static int idleFlag;
    private static int titleX;
    private static int countX;
    private static int countWidth;
    private static int titleY;
    private static int countY;
    private static int titleHeight;
    private static int barWidth;
    private static int iconX;
    private static int iconY;
    /**
     * Current info panel width (lastPosX) and height (scrollMax2) in 16.16; the panel's contents
     * are drawn only when these equal panTargetX and panTargetY.
     */
    private static int lastPosX;
    private static int scrollMax2;
    private static int panTargetX;
    private static int panTargetY;
    private static short iconFrame;
    private static short statLeft;
    private static short statRight;
    private static int statLeftValue;
    /**
     * Command bar width in 16.16; the bar is drawn while commands exist or while this differs from
     * listSizeOld.
     */
    private static int listSize;
    private static int listSizeOld;
    private static boolean hasOverlay;
    private static int overlayY;
    public static byte gameMode;
    private static short[] HINT_IDS_A = {42, 43, 44};
    private static short[] HINT_IDS_B = {50, 51, 52};
    /**
     * Start-up state: 0 selection menu, 1 sound question, 2 splash image, 3 title sequence; -1
     * until enterState runs.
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
    private static int[] itemOrder;
    private static short[] itemIdsA;
    private static short[] itemIdsB;
    private static short[] MENU_NEW_ITEMS = {96};
    public static int lives;
    /**
     * Two rows of per-item levels; a positive entry in row 1 switches the rank calculation to
     * rankThresholdB.
     */
    private static short[][] slotTable;
    private static boolean[] collisionFlags;
    private static int flagCount;
    private static short[] damageTable;
    private static int[] rankThresholdA;
    private static int[] rankThresholdB;
    public static ColorTheme[] sprites;
    public static short[] cellIds;
    /**
     * Number of drawOrder entries drawMap walks each frame.
     */
    public static int cameraX3;
    /**
     * Object indices below this are units; indices at or above it select buildings[index -
     * objectCount].
     */
    public static int objectCount;
    private static short[] unitFlags;
    /**
     * Bit 0x10 hides an object and bit 8 mirrors it when drawn.
     */
    private static short[] objectFlags;
    public static int[] objectX;
    public static int[] frameX;
    private static boolean[] activeFlags;
    /**
     * Object pixel positions used when drawing, whereas the depth sort uses the 16.16 values in
     * objectX and frameX.
     */
    public static short[] cellPositions;
    public static short[] heightTable;
    /**
     * Packed object size, with the width in the low byte and the height in the high byte, in
     * pixels.
     */
    private static short[] objectSizes;
    private static short[] frameIds;
    private static short[] objectKinds;
    private static short[] objectSlots;
    private static ColorTheme[] handlers;
    /**
     * Object indices in drawing order, back first; a negative entry ends the list.
     */
    private static short[] drawOrder;
    /**
     * Bit 0 requests a depth re-sort on the next drawMap, which clears it after sorting.
     */
    public static int cameraX4;
    private static short[] objectTable;
    /**
     * Keys of up to 10 effect sprites, formed as the object index in the low 12 bits and
     * levelIndex + 1 above them.
     */
    private static int[] effectIds;
    private static ColorTheme[] effectSprites;
    /**
     * First drawOrder position considered by the depth sort.
     */
    private static short drawIndex;
    public static Bullet[] buildings;
    public static byte dirFlagH;
    public static byte activeIndex;
    public static byte boundMinX;
    public static byte bannerStyle;
    public static byte animationPhase;
    public static byte boundMaxY;
    public static ItemDef[] units;
    private static short[] commandIds;
    public static short[] itemCodes;
    private static byte commandCount;
    public static short[][] frameTable;
    public static int lastResult;
    public static boolean debugOverlay;

    private static void drawMap() {
        resetClip();
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        // The block cache is created lazily on the first draw.
        if (bufferC == null) {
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
        while (bufIndex < bufferA.length) {
            int bx = bufferA[bufIndex];
            int by = bufferB[bufIndex];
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
                for (int slot = 0; slot < bufferA.length; slot++) {
                    if (bufferC[slot] < bestCost) {
                        bestCost = bufferC[slot];
                        bestSlot = slot;
                    }
                    if (bufferA[slot] == lx && bufferB[slot] == ly) {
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
                    int cacheHeight = 41;
                    int cacheWidth = 45;
                    int originY = tileY;
                    int originX = tileX;
                    if (clearColor >= 0) {
                        int color = clearColor;
                        graphics.setColor(color);
                        fillRect(0, 0, 176, 204);
                    }
                    int[] cells = cachedIds;
                    short[] firstIds = tileOffsetA;
                    short[] baseIds = pendingIds;
                    // Cells are 8 pixels wide and 4 high, so a pixel origin maps to a cell by >> 3
                    // and >> 2. Then 7 columns and 12 rows cover a 45 by 41 block at any offset,
                    // clipped to the map edges. Example: origin (100, 50) gives columns 12 to 18
                    // and rows 12 to 23.
                    int startCol = Math.max(0, originX >> 3);
                    int startRow = Math.max(0, originY >> 2);
                    byte cols = cursorShift;
                    byte rows = mapHeightTiles;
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
                            // each cell packs two tiles of 16 bits: id, layer and flip bits
                            for (int half = 0; half < 2; half++) {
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
                                            drawAt(drawId, dx, dy);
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
                                // Brings the upper tile entry into the low 16 bits for the second
                                // pass.
                                info >>= 16;
                            }
                            col++;
                            cellIndex++;
                        }
                        row++;
                        rowBase += cols;
                    }
                    // Records the block's position so later frames find it by exact match.
                    bufferA[slot] = tileX;
                    bufferB[slot] = tileY;
                    setGraphicsTarget(-1);
                }
                // Every visible block, cached or fresh, is drawn at its map position minus the
                // camera and stamped with the current value, so blocks used this frame are the
                // last to be evicted.
                drawAt(bestSlot + 1742, bufferA[bestSlot] - camX, bufferB[bestSlot] - camY);
                bufferC[bestSlot] = cursorIndex2;
            }
        }
        cursorIndex2++;
        // re-sort the draw order so that objects behind are drawn first
        if ((cameraX4 & 1) != 0) {
            short[] order = drawOrder;
            short[] flags = objectFlags;
            int[] posX = objectX;
            int[] posY = frameX;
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
            cameraX4 &= ~1;
        }
        short[] order = drawOrder;
        short[] posX = cellPositions;
        short[] posY = heightTable;
        short[] unitFlagsLocal = unitFlags;
        short[] flags = objectFlags;
        short[] kinds = objectKinds;
        short[] slots = objectSlots;
        boolean[] active = activeFlags;
        short[] table = objectTable;
        short[] frames = frameIds;
        ColorTheme[] themes = handlers;
        Bullet[] bullets = buildings;
        int viewX = cameraX >> 16;
        int viewY = cameraY >> 16;
        int drawCount = cameraX3;
        int unitCount = objectCount;
        short obj;
        // Walks at most cameraX3 entries and stops early at a negative one; objects with flag 0x10
        // are skipped.
        drawLoop: for (int index = 0; index < drawCount && (obj = order[index]) >= 0; index++) {
            short objFlags;
            if (((objFlags = flags[obj]) & 0x10) == 0) {
                int screenX = posX[obj] - viewX;
                int screenY = posY[obj] - viewY;
                if (obj < unitCount) {
                    short slot = slots[obj];
                    // Kind bit 2 draws through the ColorTheme handler picked by objectSlots; other
                    // units draw a frame id directly.
                    if ((kinds[obj] & 2) != 0) {
                        if (themes[slot].isOnScreen(screenX, screenY)) {
                            // Active objects draw the effect sprite whose key matches. If none of
                            // the 10 keys match, the object is not drawn this frame. Example:
                            // object 5 at levelIndex 0 has key 5 | 1 << 12 = 4101.
                            if (active[obj]) {
                                int key = obj & 0xfff | levelIndex + 1 << 12;
                                int effect = 0;
                                while (true) {
                                    if (effect >= 10) {
                                        continue drawLoop;
                                    }
                                    if (effectIds[effect] == key) {
                                        effectSprites[effect].draw(screenX, screenY, (objFlags & 8) != 0);
                                        continue drawLoop;
                                    }
                                    effect++;
                                }
                            }
                            // Bit 0x40 in entry 5 of the object's frame record selects drawCached,
                            // passing the same object key.
                            if ((table[frames[obj] + 5] & 0x40) != 0) {
                                themes[slot].drawCached(screenX, screenY, (objFlags & 8) != 0, null, 568, obj & 0xfff | levelIndex + 1 << 12);
                            } else {
                                themes[slot].draw(screenX, screenY, (objFlags & 8) != 0);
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
                    Bullet bullet;
                    // Non-null bullets are drawn only for x from -15 to 191 and y from -39 to 243.
                    if ((bullet = bullets[obj - unitCount]) != null
                            && ((screenX >= 0 ? screenX - 176 : -screenX) < 16 && (screenY >= 0 ? screenY - 204 : -screenY) < 40)) {
                        bullet.draw(screenX, screenY);
                    }
                }
            }
        }
        resetClip();
        // lives box
        int boxY = hudOffset + 6;
        int boxH = Math.max(8, 4) + 4;
        int textY = boxY + (boxH >> 1);
        Image livesText;
        int boxW = GameUtil.textWidth(livesText = GameUtil.getTextWithValue(65, lives), 0) + 4 + 6;
        int boxX;
        fillRectFrame(boxX = 176 - boxW - 6, boxY, boxW, boxH, 0);
        hudExtra = boxY + boxH + 3;
        GameUtil.drawText(boxX + 2, textY, livesText, 0, 6);
        drawAt(490, boxX + boxW - 2, boxY + 2);
        // The music panel is centred: a width of 100 gives x = (176 - 100) >> 1 = 38. Its fill
        // tile repeats every 2 pixels inside an 18-pixel clip, and the end caps are drawn outside
        // the clip.
        if (musicState != 2) {
            int panelY = musicVolume >> 16;
            int panelW = panelSize >> 16;
            int panelX;
            int fillX = panelX = 176 - panelW >> 1;
            drawAt(491, panelX, panelY);
            setClipRegion(panelX, panelY, panelW, 18);
            do {
                drawAt(493, fillX, panelY);
                fillX += 2;
            } while (fillX < panelX + panelW);
            int labelX = panelX;
            // Only active channels take space, so their labels pack left to right with a 3 pixel
            // gap.
            for (int channel = 0; channel < 3; channel++) {
                if (channelActive[channel]) {
                    drawAt(labelIds[channel], labelX, panelY + 9);
                    labelX += labelWidths[channel] + 3;
                }
            }
            resetClip();
            drawAt(492, panelX + panelW, panelY);
        }
        // The top-right info panel shows while the idle timer runs with an item selected, or while
        // its size still moves toward its target. It is skipped at zero size.
        if (idleTimer > 0 && idleFlag >= 0 || lastPosX != panTargetX || scrollMax2 != panTargetY) {
            int panelH = scrollMax2 >> 16;
            int panelW = lastPosX >> 16;
            int panelX = 176 - panelW;
            if (panelH != 0 || panelW != 0) {
                fillRectFrame(panelX, 0, panelW, panelH, 0);
                drawBox(panelX, 0, barWidth, panelH, 1, false);
                // Contents appear only once the panel has reached its target size.
                if (lastPosX == panTargetX && scrollMax2 == panTargetY) {
                    graphics.setColor(14269252);
                    drawLine(panelX + barWidth, 0, panelX + barWidth, panelH);
                    int titleLineY = 0 + (panelH - titleHeight >> 1) + 2;
                    drawAt(titleX, titleY, titleLineY);
                    int countLineY = titleLineY + (2 + countWidth);
                    drawAt(countX, countY, countLineY);
                    int item = idleFlag;
                    int rank = 0;
                    // Rank counts the thresholds the item's level meets. A positive level in row 1
                    // starts the count at 5 and uses the second table. Example: level 7 against
                    // thresholds 3, 6 and 9 gives rank 2. damageTable needs an entry for every
                    // reachable rank.
                    short levelA = slotTable[0][item];
                    short levelB = slotTable[1][item];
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
                    iconFrame = damageTable[rank];
                    drawFramedIcon(iconY, 2, iconX, 8, iconFrame, 0);
                    statLeftValue = getStatBonus(idleFlag, false);
                    statLeft = getRangeScore(0, idleFlag, false);
                    drawStatBar(iconY, 12, iconX, 1, getSlotState(0, idleFlag, false), 15, statLeftValue, statLeft);
                    // The second bar sits one CURSOR_STEP row plus 2 pixels below the first, at y
                    // 26.
                    int barY = 12 + CURSOR_STEP[1];
                    barY += 2;
                    statRight = getRangeScore(0, idleFlag, true);
                    drawStatBar(iconY, barY, iconX, 1, getSlotState(0, idleFlag, true), 15, 1, statRight);
                    int stepHeight = CURSOR_STEP[1];
                }
            }
        }
        // Command bar along the top left, 17 pixels high, clipped to its animated width.
        if (commandCount != 0 || listSize != listSizeOld) {
            int barW = listSize >> 16;
            fillRectFrame(0, 0, barW, 17, 0);
            setClipRegion(0, 0, barW, 17);
            int offset = 0;
            int drawX = 2;
            for (int cmd = 0; cmd < commandCount; cmd++) {
                int cmdIndex = cmd;
                short command = commandIds[cmdIndex];
                // For the first command, a current command of -4 on units[0] replaces the listed
                // one, so icon 9 is shown.
                if (cmdIndex == 0) {
                    short current = units[0].getCommand();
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
                // Commands map to one of ten icon numbers that index scoreTable; unlisted commands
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
                    drawAt(cmd == 0 ? 488 : 489, drawX, 2);
                    drawAt(scoreTable[iconIndex], drawX + 6, 8);
                    if ((drawX += cmd == 0 ? 19 : 15) > barW) {
                        break;
                    }
                }
            }
            resetClip();
        }
        // Surround inset by overlayY at top and bottom, leaving a centred band of height 204 minus
        // twice the inset.
        if (hasOverlay) {
            int inset = overlayY >> 16;
            drawSurround(0, inset, 176, 204 - (inset << 1));
        }
    }

    private static void initMapState() {
        boolean loaded = false;
        enabled = false;
        int target = 0;
        npcNameId = 0 << 16;
    }

    private static void setMode(byte newMode) {
        byte oldMode = gameMode;
        gameMode = newMode;
    }

    /**
     * True only while gameMode is 2.
     */
    private static boolean isActiveMode() {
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
        int noValue = -1;
        int start = 0;
        setLayoutArgs(0, noValue);
    }

    public static void showTip() {
        // Picks one of the hint ids by nextRandom() modulo the table length and shows it with id
        // 41; showAlternateTip does the same with the second table and id 49.
        int index = nextRandom() % HINT_IDS_A.length;
        showMessage(0, 41, HINT_IDS_A[index], 0);
    }

    public static void showAlternateTip() {
        int index = nextRandom() % HINT_IDS_B.length;
        showMessage(0, 49, HINT_IDS_B[index], 0);
    }

    /**
     * Loads resources 1 and 2 if missing, plus the splash image 594 for state 2. It then restarts
     * the elapsed clock and clears key state, so input from the previous state does not carry
     * over.
     */
    private static void enterState(int newState) {
        state = newState;
        if (!GameUtil.isResourceLoaded(1)) {
            GameUtil.loadResource(1);
        }
        if (!GameUtil.isResourceLoaded(2)) {
            GameUtil.loadResource(2);
        }
        if (state == 2) {
            loadImage(594);
        }
        stateStartMillis = System.currentTimeMillis();
        stateElapsed = 0;
        resetKeys();
    }

    private static void exitState() {
        // Releases image 594 when leaving state 3, then clears everything through clearAll.
        if (state == 3) {
            releaseImage(594);
        }
        clearAll();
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
                    int confirmed = (choice = drawMenu(49, 204 - (MENU_NEW_ITEMS.length * 10 + 10) >> 1, 79, 0, 95, MENU_NEW_ITEMS, null, 5000, 5, 1, -1)) == -1
                            && !isFlagPressed(1) ? 0 : 1;
                    // chooseLayer returning 1 also proceeds. The choice is then stored in
                    // currentSlot and applied, settings are saved and applied, and layout 7 is
                    // requested.
                    if (chooseLayer(1, -1) != 1 && confirmed == 0) {
                        break;
                    }
                    GameUtil.applySelection(currentSlot = (byte) choice);
                    saveSettings();
                    applySettings();
                    setLayoutArgs(7, 1);
                    break;
                }
            case 1:
                {
                    drawBackground();
                    drawDialog(79, 101, 102, 3);
                    int answer;
                    // An answer other than -1 sets Sound.enabled (1 means yes), prepares sound 4
                    // and keeps its handle in gold. A no also sets the volume to 0 before
                    // applying.
                    if ((answer = chooseYesNo(1, 0, true)) != -1) {
                        Sound.enabled = answer == 1;
                        Sound.prepare(4);
                        gold = Sound.getHandle();
                        if (!Sound.enabled) {
                            Sound.setVolume(0);
                        }
                        Sound.apply();
                        setLayoutArgs(8, 1);
                    }
                    break;
                }
            case 2:
                // Splash image centred on the screen. onIntroShown runs once after 300 ms, and
                // state 3 is set directly, without enterState, once stateElapsed passes 3000 ms.
                graphics.setColor(0);
                fillRect(0, 0, 176, 204);
                drawAt(594, 88, 102);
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
                            int titleTop = interpolate(-36, 84, stateElapsed, 1400);
                            // The title slides from y -36 to 84 over 1400 ms; the step advances
                            // only when interpolate returns exactly 84.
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
                                Image prompt;
                                GameUtil.drawTextLine(88 - GameUtil.textWidth(prompt = GameUtil.getText(labelId, 1), 0) / 2, 130, prompt, 0);
                            }
                            // Flag 1 with key 2048 up starts the slide-out; stateElapsed is zeroed
                            // so its timing starts fresh.
                            if (isFlagPressed(1) && !isKeyDown(2048)) {
                                stateElapsed = 0;
                                subState = 2;
                            }
                            presentFrame();
                            return;
                        }
                    case 2:
                        {
                            // title slides out
                            int titleTop = interpolate(84, 5, stateElapsed, 900);
                            // The title slides up to y 5 over 900 ms, then layout 1 is requested.
                            drawTitle(88, titleTop);
                            if (titleTop == 5) {
                                setLayoutArgs(1, 0);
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

    private static void drawTitle(int x, int y) {
        loadImage(595);
        drawAt(595, 88, y);
        GameUtil.drawText(75, y + 14, getString(13), 1, 40);
        GameUtil.drawText(88, y + 32, getString(14), 2, 33);
    }

    /**
     * Draws the item list at (17, 23), 142 wide, with the selected item's description box below it
     * reaching down to y 185. Example: a list height of 40 puts the box at y 67 with height 118.
     */
    private static void enterInventory() {
        updateBlink();
        updateTimer();
        drawBackground();
        drawBar(234);
        selectedItem = pickItemWithIds(17, 23, 142, 0, itemIdsA, itemOrder, 5000, 8, -1, -1);
        int boxY = 23 + (computeListHeight(itemIdsA, itemOrder, false) + 10 - 6);
        drawTextBox(17, boxY, 142, 185 - boxY, itemIdsB[selectedItem], 1);
        // chooseLayer returning 0 leaves for layout 6.
        if (chooseLayer(-1, 0) == 0) {
            setLayoutArgs(6, 0);
        }
        presentFrame();
    }

    /**
     * Fills three rows with default ids 278 and 279 and order -1. It then overwrites rows in turn
     * with the icon, label and 2 + count of each set flag among the first 15 collisionFlags.
     * Example: flags 2 and 9 set fill rows 0 and 1 from table entries 2 and 9.
     */
    private static void initInventory() {
        stopBuffers();
        logMessage(0, "StateISInventory_init() < start >");
        int packId = 4;
        GameUtil.loadPack(4);
        itemIdsB = new short[3];
        itemIdsA = new short[3];
        itemOrder = new int[3];
        for (int i = 0; i < 3; i++) {
            itemIdsA[i] = 278;
            itemIdsB[i] = 279;
            itemOrder[i] = -1;
        }
        itemCounts = loadFileBytes((short) 13907);
        itemIcons2 = loadFileShorts((short) 14453);
        itemLabels = loadFileShorts((short) -11209);
        if (flagCount > 0) {
            int index = 0;
            for (int bit = 0; bit < 15; bit++) {
                if (collisionFlags[bit]) {
                    itemIdsA[index] = itemIcons2[bit];
                    itemIdsB[index] = itemLabels[bit];
                    itemOrder[index] = 2 + itemCounts[bit];
                    index++;
                }
            }
        }
        loadImages(2, 4);
        initTimer();
        logFormatted(0, "StateISInventory_init() < end >, time = {0}", 0);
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
        int packId = 4;
        GameUtil.unloadPack(4);
        clearAll();
        collectGarbage();
        collectGarbage();
    }
}
