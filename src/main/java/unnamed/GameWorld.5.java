/*
 * Draws menu widgets on a 176 by 204 pixel area through the shared static graphics: framed boxes,
 * item rows, single-line text that slides sideways when too wide, and wrapped text that either
 * scrolls up on its own or scrolls by key with blinking arrows. Items go into fixed 32-entry
 * arrays where -2 marks an empty entry, and the list pickers hand those arrays to drawScrollList.
 * The 8-slot tables hold a separate sideways-slide state per text id, while one global set of
 * scroll fields drives the vertical scroll, so only one block scrolls at a time. Every routine
 * paints immediately and assumes graphics is already set for the frame.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Drawing helpers for item slots, framed boxes, scrollable lists and text blocks.
// The remaining members of this class are declared in its other parts.
public final class GameWorld extends GameCanvas implements Runnable {
    private static GameWorld instance;
    private static int frameCount = 0;
    public static int frameCounter = 0;
    public static Graphics graphics;
    private static boolean paused = false;
    public static byte[] dataBuffer;
    public static byte currentStage;
    public static byte difficulty;
    public static int cameraX2;
    public static byte[] keyBuffer = new byte[16];
    private static int focusIndex;
    private static int itemCount2;
    /**
     * Icon per item entry, parallel to items; -1 means no icon.
     */
    private static int[] itemIcons = new int[32];
    private static int[] iconIds = {571, 576, 574};
    private static boolean enabled = true;
    /**
     * Item codes; -2 marks an empty entry, and both clearItems and countFilled rely on that value.
     */
    private static short[] items = new short[32];
    /**
     * -2 means no selection; any other value makes layoutList ask computeListHeight to reserve for
     * one.
     */
    private static int lastSelectedItem = -2;
    private static int defaultColor = GameUtil.lineLimit;
    /**
     * The 8 slide slots: slotTags holds the text id, slotProgress and slotLimit hold a 16.16 pixel
     * shift and its maximum, slotState holds 0 for pause at start, 2 for moving and 1 for pause at
     * end, and slotTime holds the last state change in milliseconds.
     */
    private static int[] slotTags = new int[8];
    private static int[] slotProgress = new int[8];
    private static int[] slotState = new int[8];
    private static long[] slotTime = new long[8];
    private static int[] slotLimit = new int[8];
    private static int slotCursor = 0;
    private static int barWidth2 = 0;
    /**
     * A single save slot, so saveClip and restoreClip cannot nest: a second save before the
     * restore overwrites the first.
     */
    private static int[] savedClip = new int[4];
    private static int activeSlot2;
    private static int pendingSlot;
    /**
     * Manual scroll line, -1 until first drawn; scrollOffset2, scrollTime and scrollState are the
     * automatic vertical scroll, with the same 0, 2, 1 states as the slide slots.
     */
    private static int scrollPos;
    private static int scrollOffset2;
    private static long scrollTime;
    private static int scrollState;
    private static boolean blinkState;
    private static int[][] colorPairs = {{3153945, 9974294}, {3153945, 6955792}, {11370548, 11370548}};
    private static int[] frameColors = {11370548, 11370548, 11370548};
    private static int[] frameHighlights = {12352786, 7948833, 12352786};
    /**
     * One row per style 0 to 5: color pair index, font selector, 0 for one sliding line or 1 for
     * wrapped text, and anchor flags for drawText.
     */
    private static byte[][] layoutParams = {{1, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 1, 3}, {2, 0, 0, 0}, {2, 0, 1, 0}, {2, 0, 1, 0}};
    public static short[] summaryList;
    public static short[] detailList;
    public static byte menuState;
    public static byte menuLevel;
    public static byte menuPage;
    public static Entity[] entities;
    public static short[] entryIds;
    public static short[][] entryTable;
    public static int summaryCount;
    public static int summaryIndex;
    public static boolean summaryShown;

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
     * Appends at itemCount2 without a bounds check, so at most 32 items fit between calls to
     * clearItems.
     */
    private static void addItem(int itemCode, int iconIndex) {
        int slot = itemCount2;
        itemCount2++;
        items[slot] = (short) itemCode;
        itemIcons[slot] = -1;
        if (iconIndex >= 0) {
            itemIcons[slot] = iconIds[iconIndex];
        }
        // Adding an item clears focus and all slide and scroll state, so the list starts over from
        // a still state.
        focusIndex = -1;
        resetState2();
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static int layoutList() {
        int[] icons = itemIcons;
        return computeListHeight(items, icons, lastSelectedItem != -2);
    }

    private static void clearItems() {
        itemCount2 = 0;
        lastSelectedItem = -2;
        int i = 0;
        short[] list = items;
        for (i = 0; i < list.length; i++) {
            list[i] = -2;
        }
        focusIndex = -1;
        clearAll();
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
    private static void drawAnimatedIcon(int x, int y, int width, int height, int iconId, int frame) {
        if (iconId == -1) {
            return;
        }
        TextEntry sprite;
        int spriteWidth;
        // Text narrower than the box is drawn centered with anchor 3 and needs no slot.
        if ((spriteWidth = GameUtil.textWidth(sprite = getHandle(iconId), frame)) < width) {
            GameUtil.drawText(x + (width >> 1), y + (height + 1 >> 1), sprite, frame, 3);
            return;
        }
        // Overflow plus 6 pixels for the 3 pixel margin on each side; for text 120 wide in a box
        // 100 wide this is 26, so at full shift the text ends at x+97, 3 pixels inside the right
        // edge.
        barWidth2 = spriteWidth - width + 6;
        saveClip();
        // Only the horizontal extent is clipped; the full screen height stays visible.
        setClipRegion(x, 0, width, 204);
        x += 3;
        int currentId = iconId;
        int slot = 0;
        int i = 0;
        while (true) {
            if (i < 8) {
                if (slotTags[i] != currentId) {
                    i++;
                    continue;
                }
                long now;
                // A slot whose tag matches iconId continues its animation from the time stored
                // last frame.
                long elapsed = (now = System.currentTimeMillis()) - slotTime[slot = i];
                switch (slotState[slot]) {
                    case 0:
                        if (elapsed > 1200L) {
                            slotState[slot] = 2;
                            slotTime[slot] = now;
                        }
                        break;
                    case 1:
                        if (elapsed > 1200L) {
                            slotState[slot] = 0;
                            slotTime[slot] = now;
                            slotProgress[slot] = 0;
                        }
                        break;
                    case 2:
                        slotTime[slot] = now;
                        // The elapsed milliseconds become 16.16 fixed point, and fixedMul scales
                        // them by 500 to give this frame's advance, so the speed follows real time
                        // and not the frame rate.
                        elapsed = (int)elapsed << 16;
                        int step = fixedMul((int)elapsed, 500);
                        slotProgress[slot] += step;
                        if (slotProgress[slot] > slotLimit[slot]) {
                            slotProgress[slot] = slotLimit[slot];
                            slotState[slot] = 1;
                            slotTime[slot] = now;
                        }
                        break;
                }
                // i is reused here: it takes the 16.16 progress, and the integer pixel shift lands
                // in slot.
                i = slotProgress[i];
                slot = i >> 16;
                break;
            }
            int newId = currentId;
            // No slot matched, so the cursor moves on before use and takes over the next slot in
            // turn, replacing whatever id held it; a new slot starts with a shift of 0.
            if (++slotCursor >= 8) {
                slotCursor = 0;
            }
            slot = slotCursor;
            slotTags[slot] = newId;
            slotProgress[slot] = 0;
            slotTime[slot] = System.currentTimeMillis();
            slotLimit[slot] = barWidth2 << 16;
            slot = 0;
            break;
        }
        int shift = slot;
        // Anchor 6 draws left-aligned and centered vertically, moved left by the current shift.
        GameUtil.drawText(x - shift, y + (height + 1 >> 1), sprite, frame, 6);
        restoreClip();
    }

    /**
     * -999 in slotTags frees every slot, since drawAnimatedIcon returns early for id -1 before any
     * lookup.
     */
    private static void resetSlotTable() {
        int i;
        if (slotProgress != null) {
            for (i = 0; i < 8; i++) {
                slotProgress[i] = 0;
                slotTags[i] = -999;
            }
        }
    }

    private static void drawTextBlock(int x,int y, int w, int h,TextEntry sprite, int index, int align , int min, int max) {
        drawText(x, y, w, h, sprite, index, align, min, max, 0, 0, 0);
    }

    /**
     * Draws the text for iconId with font 0, no start line, the given line limit and anchor flags,
     * and no insets.
     */
    private static void drawIconAt(int x, int y, int width, int height, int iconId, int spriteType,
                                   int align, int max, int flags, int frame) {
        drawText(x, y, width, height, getHandle(iconId), iconId, 0, 0, max, flags, 0, 0);
    }

    /**
     * offset and scale are horizontal and vertical insets taken from both sides; align is passed
     * as the font selector to setFont, countLines and drawText; min and max go to drawLines as the
     * line range.
     */
    private static void drawText(int x,int y, int width, int height, TextEntry sprite ,int index,int align, int min, int max , int flags, int offset, int scale) {
        x += offset;
        y += scale;
        width -= offset << 1;
        height -= scale << 1;
        if ((flags & 1) != 0) {
            x += width >> 1;
        } else if ((flags & 8) != 0) {
            x += width;
        }
        // Bit 0x20 moves y to the bottom edge unless 0x40 is also set.
        if ((flags & 0x40) == 0 && (flags & 0x20) != 0) {
            y += height;
        }
        GameUtil.setFont(align);
        int lineCount = GameUtil.countLines(sprite, index, width, align);
        if ((flags & 2) != 0) {
            // Bit 2 centers the whole block vertically: with height 40, 12 pixel lines and 2
            // lines, y moves down by 8, after which the flags switch to top anchoring (0x10)
            // because y already marks the top.
            y += height - GameUtil.lineHeight() * lineCount >> 1;
            flags = (flags ^ 2) | 0x10;
        }
        if (lineCount > 1) {
            GameUtil.drawLines(sprite, index, width, align, min, max, x, y, flags);
            return;
        }
        int temp = x;
        if ((flags & 4) != 0) {
            // For one line, bit 4 turns into horizontal centering at the middle of the box.
            flags = (flags & ~4) | 1;
            temp += width >> 1;
        }
        GameUtil.drawText(temp, y, sprite, align, flags);
    }

    private static void resetScroll() {
        scrollPos = -1;
        scrollOffset2 = 0;
        scrollTime = 0;
        scrollState = 1;
    }

    private static void resetState2() {
        activeSlot2 = -1;
        pendingSlot = -1;
        resetScroll();
        resetSlotTable();
    }

    private static void drawItemBox(int x, int y, int width, int height, boolean focused, int context, int style, int padding) {
        // Text id 311 always gets the gradient row, whatever the style.
        if (context == 311) {
            int gradientTop = focused ? 12303291 : 24371;
            fillGradient(x, y, width, height, gradientTop, 5085229);
            graphics.setColor(11944222);
            drawSegment(x, y + height - 1, x + width, y + height - 1);
            int context2 = context;
            drawTextClipped(x, y, width, height, context2, 0);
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
            int context2 = context;
            drawTextClipped(x, y, width, innerHeight, context2, 0);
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
        if (style != 2 && (style != 3 || style == 3 && itemCount2 > 0)) {
            graphics.setColor(11944222);
            int bottom = y + height - 1;
            drawSegment(x, bottom, x + width, bottom);
        }
        drawTextClipped(x + padding, y, width - padding, height, context, 0);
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
     * Always one sliding line at frame 0; align is not forwarded.
     */
    private static void drawTextClipped(int x, int y, int width, int height, int text, int align) {
        drawAnimatedIcon(x, y, width, height, text, 0);
    }

    // Index into colorPairs for a box style.
    private static int mapAlignment(int type) {
        // Matches the first column of layoutParams for styles 0 to 5, so a scrolling box gets the
        // same frame colors as a still one.
        switch (type) {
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

    private static void drawLayoutItem(int x, int y, int width, int height,TextEntry sprite, int iconId, int type) {
        drawFramed(x, y, width, height, layoutParams[type][0]);
        // Style 5 moves its content down 5 pixels inside the frame.
        if (type == 5) {
            y += 5;
        }
        // A zero third column means one sliding line inside a 3 pixel inset; otherwise wrapped
        // text with 3 pixel insets and defaultColor as the line limit.
        if (layoutParams[type][2] == 0) {
            drawAnimatedIcon(x + 3, y + 3, width - 6, height - 6, iconId, layoutParams[type][1]);
            return;
        }
        drawText(x, y, width, height, sprite, iconId, layoutParams[type][1], 0, defaultColor, layoutParams[type][3], 3, 3);
    }

    private static void drawScrollable(int x, int y, int width, int height, TextEntry sprite, int iconId, int style, boolean scrolling) {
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
            // This path looks the text up by iconId and draws it in place of the passed sprite.
            drawLayoutItem(x, y, width, height, getHandle(iconId), iconId, style);
            return;
        }
        int innerW = width - 6;
        int innerH = height;
        if (style == 5) {
            innerH -= 4;
        }
        byte dirCode = layoutParams[style][1];
        int lineCount = GameUtil.countLines(sprite, iconId, innerW, dirCode);
        // Text that fills the inner height exactly also counts as overflowing.
        if (innerH <= lineCount * GameUtil.fontHeight(dirCode)) {
            if (scrolling) {
                drawFramed(x, y, width, height, mapAlignment(style));
                if (style == 5) {
                    y += 5;
                }
                drawSlidingText(x, y, height, lineCount, innerW, sprite, iconId, style);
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
            drawFramed(x, y, width, height, mapAlignment(style));
            // For height 100, a 12 pixel font and a top inset of 6: (100-6-6)/12 gives 7 visible
            // lines, so 10 lines make maxScroll 3.
            int visibleLines = (height - 6 - topInset) / GameUtil.fontHeight(dirCode);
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
                drawAt(604, x + (width >> 1), arrowY);
            }
            drawTextBlock(x + 3, y + topInset + 3, width - 6, height - 6, sprite, iconId, dirCode, scrollPos, visibleLines);
            if (remaining > 0 && blinkState) {
                drawAt(605, x + (width >> 1), y + height - 3 + 3);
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
        drawLayoutItem(x, y, width, height, sprite, iconId, style);
    }

    // Text taller than its box scrolls up on its own, pausing at both ends.
    private static void drawSlidingText(int x, int y, int totalHeight, int lineCount, int textWidth,TextEntry sprite, int iconId, int style) {
        byte dirCode;
        int lineHeight = GameUtil.fontHeight(dirCode = layoutParams[style][1]);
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
                    scrollOffset2 = 0;
                }
                break;
            case 2:
                scrollTime = now;
                elapsed = (int)elapsed << 16;
                step = fixedMul((int)elapsed, 500);
                if ((scrollOffset2 += step) > maxScroll) {
                    scrollOffset2 = maxScroll;
                    scrollState = 1;
                    scrollTime = now;
                }
                break;
        }
        // The clip spans the full width and stops 3 pixels above the box bottom so lines leave the
        // frame cleanly; resetClip afterwards drops it, not restoreClip.
        setClipRegion(0, y, 176, totalHeight - 3);
        drawTextBlock(x + 3, y + 3 - (scrollOffset2 >> 16), textWidth, visibleHeight, sprite, iconId, dirCode, 0, defaultColor);
        resetClip();
    }

    private static void drawStyled(int x, int y, int width, int height, int iconId, int style, boolean scrolling) {
        // Always passes true, so overflowing text scrolls on its own.
        drawScrollable(x, y, width, height, getHandle(iconId), iconId, style, true);
    }

    /**
     * Forwards to drawScrollList with fixed y 28 and height 154, no id array, 5002 and 5 where
     * pickItemAt passes cols and itemH, and -1 for the last two.
     */
    private static int pickItem(int x, int y, int w, int h, short[] list, int cols) {
        int startY2 = 28;
        int height = 154;
        return drawScrollList(x, startY2, w, height, -2, list, null, 5002, 5, -1, -1);
    }

    /**
     * Returns the largest getFrameHeight(level)+1 over non-negative entries, 0 for null or
     * all-negative input; for {-1, 3} it is getFrameHeight(3)+1.
     */
    private static int maxLevel(int[] levels) {
        int max = 0;
        if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
                int level;
                if ((level = levels[i]) >= 0) {
                    max = Math.max(max, getFrameHeight(level) + 1);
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
     * Uses only y, list, backIcon and iconScale from the caller; x 49, width 79, height 0, 5000
     * and 5 are fixed.
     */
    private static int pickListItem(int x, int y, int w, int h, short[] list, int cols, int itemH, int backIcon, int iconScale) {
        int startX = 49;
        int listWidth = 79;
        int listHeight = 0;
        int offset = 5000;
        return pickItemWithIds(startX, y, listWidth, listHeight, list, null, offset, 5, backIcon, iconScale);
    }

    private static int pickItemAt(int x, int y, int w, int h, short[] list, int cols, int itemH, int backIcon, int iconScale) {
        return drawScrollList(x, y, w, h, -2, list, null, cols, itemH, backIcon, iconScale);
    }

    private static int pickItemWithIds(int x, int y, int w, int h, short[] list, int[] ids, int offset, int cols, int backIcon, int iconScale) {
        return drawScrollList(x, y, w, h, -2, list, ids, offset, cols, backIcon, iconScale);
    }

    private static void drawPlain(int x, int y, int width, int height, TextEntry sprite, int iconId, int align) {
        // False picks key scrolling with arrows when the text overflows.
        drawScrollable(x, y, width, height, sprite, iconId, align, false);
    }

    private static void drawImageItem(int x, int y, int width, int height, int iconId, int align) {
        drawPlain(x, y, width, height, getHandle(iconId), iconId, align);
    }
}
