/*
 * Holds the game's state in static fields and supports it in three areas. It saves that state to a
 * one-record RMS store as little-endian fields and restores it in the same order. It polls the
 * soft keys and draws their labels. It turns compact image resources into PNG bytes the platform
 * can decode. Each frame, pollSoftKeys or pollSoftKeysOrFire must run before drawSoftKeys, because
 * drawing consumes the labels those calls store. buildImage shares the palette fields and the
 * 14-slot palette cache with its palette lookup, so a palette is read from the resources only once
 * per cache slot.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Key bit masks for this frame and the previous one; a fresh press is a bit set in keysDown
     * and clear in keysPrevious.
     */
    private static int keysDown = 0;
    private static int keysPrevious = 0;
    public static int tickCount = 0;
    public static Graphics graphics;
    private static boolean redrawPending;
    private static byte currentSlot = -1;
    public static byte[] buffer;
    private static byte menuIndex;
    private static byte[] scratchBytes;
    private static byte subState;
    private static short[] menuIconIds = {66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75, 76, 77,
            78, 0, 0, 0};
    private static short[] menuIconAltIds = {79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121, 87, 88, 89,
            90, 91, -1, -1, -1};
    private static boolean soundEnabled = true;
    private static boolean vibraEnabled = true;
    public static byte difficulty;
    /**
     * These initial sizes only matter before the first load, because loadGame replaces each array
     * with one of the saved length.
     */
    private static short[] enemyPositions = new short[8];
    private static byte[] levelScript = new byte[10];
    private static byte[] stageData = new byte[6];
    private static short[] actorStates = new short[22];
    private static short[] itemPositions = new short[3];
    private static byte[] stageFlags;
    private static boolean[] visibleFlags;
    private static int mapWidth;
    private static short checksum = 34;
    private static boolean[] flagsArray = new boolean[1];
    private static int completedMask;
    private static int activeGroup = -1;
    private static int lastQuest = -1;
    private static int activeSlot;
    public static int score;
    public static byte[] keyBuffer = new byte[16];
    private static short currentKeyMask;
    private static int gameTicks;
    public static int lives;
    private static byte[] unlockedItems;
    private static byte[] collectedItems;
    private static int[] savedCounters;
    private static int[] savedTimers;
    private static boolean[] localFlags;
    private static int flagCount;
    public static boolean[] unlocked;
    public static byte stage;
    public static byte dirFlagH;
    public static byte activeIndex;
    public static GameObject[] entities;
    public static boolean started;
    private static boolean active;
    private static int[] resourceOffsets;
    private static byte[] resourceBanks;
    private static String recordStoreName;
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
    private static int[] softKeyIcons;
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
    private static byte[] paletteData;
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
     * Starts at the int default 0, so the first ten misses fill slots 0 to 9 and later misses
     * rotate through 10 to 13.
     */
    private static int paletteCacheNext;
    /**
     * Built on the first crc32 call and kept.
     */
    private static int[] crcTable;

    /** Restores the saved game state; values are stored little-endian. */
    private static boolean loadGame() {
        byte[] data;
        // A missing or unreadable record returns false before any field is changed.
        if ((data = loadRecord(recordStoreName)) == null) {
            return false;
        }
        int offset = 0;
        try {
            // Each int is four bytes, low byte first; for example 2C 01 00 00 gives 0x12C, which
            // is 300. The masks strip the sign extension that Java adds to negative bytes before
            // shifting.
            lives = (data[0] & 0xff) + (data[1] << 8 & 0xff00) + (data[2] << 16 & 0xff0000) + (data[3] << 24 & ~0xffffff);
            offset += 4;
            flagCount = (data[4] & 0xff) + (data[5] << 8 & 0xff00) + (data[6] << 16 & 0xff0000) + (data[7] << 24 & ~0xffffff);
            offset += 4;
            gameTicks = (data[8] & 0xff) + (data[9] << 8 & 0xff00) + (data[10] << 16 & 0xff0000) + (data[11] << 24 & ~0xffffff);
            offset += 4;
            activeGroup = (data[12] & 0xff) + (data[13] << 8 & 0xff00) + (data[14] << 16 & 0xff0000) + (data[15] << 24 & ~0xffffff);
            offset += 4;
            lastQuest = (data[16] & 0xff) + (data[17] << 8 & 0xff00) + (data[18] << 16 & 0xff0000) + (data[19] << 24 & ~0xffffff);
            offset += 4;
            activeSlot = (data[20] & 0xff) + (data[21] << 8 & 0xff00) + (data[22] << 16 & 0xff0000) + (data[23] << 24 & ~0xffffff);
            offset += 4;
            completedMask = (data[24] & 0xff) + (data[25] << 8 & 0xff00) + (data[26] << 16 & 0xff0000) + (data[27] << 24 & ~0xffffff);
            offset += 4;
            mapWidth = (data[28] & 0xff) + (data[29] << 8 & 0xff00) + (data[30] << 16 & 0xff0000) + (data[31] << 24 & ~0xffffff);
            offset += 4;
            // Two-byte values are cast to short, so FF FF restores as -1.
            checksum = (short) ((data[32] & 0xff) + (data[33] << 8 & 0xff00));
            offset += 2;
            currentKeyMask = (short) ((data[34] & 0xff) + (data[35] << 8 & 0xff00));
            offset += 2;
            // Eight one-byte fields follow, at offsets 36 to 43.
            currentSlot = data[36];
            offset++;
            stage = data[37];
            offset++;
            dirFlagH = data[38];
            offset++;
            activeIndex = data[39];
            offset++;
            difficulty = data[40];
            offset++;
            // A boolean is true only when its byte is exactly 1; any other value reads as false.
            active = data[41] == 1;
            offset++;
            soundEnabled = data[42] == 1;
            offset++;
            vibraEnabled = data[43] == 1;
            offset++;
            // The fixed header ends here: 32 bytes of ints, 4 of shorts, 8 single bytes and this
            // 4-byte length, so offset is 48 whether or not a script follows.
            int levelScriptLength = (data[44] & 0xff) + (data[45] << 8 & 0xff00) + (data[46] << 16 & 0xff0000)
                    + (data[47] << 24 & ~0xffffff);
            offset += 4;
            // The byte arrays become null when their saved length is zero or negative, rather than
            // empty.
            levelScript = null;
            if (levelScriptLength > 0) {
                levelScript = new byte[levelScriptLength];
                for (int i = 0; i < levelScriptLength; i++) {
                    levelScript[i] = data[i + 48];
                }
                // This equals offset plus levelScriptLength, because offset is already 48 here.
                offset = levelScriptLength + 48;
            }
            int stageDataLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            stageData = null;
            if (stageDataLength > 0) {
                stageData = new byte[stageDataLength];
                for (int i = 0; i < stageDataLength; i++) {
                    stageData[i] = data[offset + i];
                }
                offset += stageDataLength;
            }
            int unlockedItemsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            unlockedItems = null;
            if (unlockedItemsLength > 0) {
                unlockedItems = new byte[unlockedItemsLength];
                for (int i = 0; i < unlockedItemsLength; i++) {
                    unlockedItems[i] = data[offset + i];
                }
                offset += unlockedItemsLength;
            }
            int collectedItemsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            collectedItems = null;
            if (collectedItemsLength > 0) {
                collectedItems = new byte[collectedItemsLength];
                for (int i = 0; i < collectedItemsLength; i++) {
                    collectedItems[i] = data[offset + i];
                }
                offset += collectedItemsLength;
            }
            int stageFlagsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            stageFlags = null;
            if (stageFlagsLength > 0) {
                stageFlags = new byte[stageFlagsLength];
                for (int i = 0; i < stageFlagsLength; i++) {
                    stageFlags[i] = data[offset + i];
                }
                offset += stageFlagsLength;
            }
            int flagsArrayLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            // The boolean, short and int arrays are always allocated, so a zero length gives an
            // empty array, and a negative length throws and makes the load return false.
            flagsArray = new boolean[flagsArrayLength];
            if (flagsArrayLength > 0) {
                for (int i = 0; i < flagsArrayLength; i++) {
                    flagsArray[i] = data[offset + i] == 1;
                }
                offset += flagsArrayLength;
            }
            int localFlagsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            localFlags = new boolean[localFlagsLength];
            if (localFlagsLength > 0) {
                for (int i = 0; i < localFlagsLength; i++) {
                    localFlags[i] = data[offset + i] == 1;
                }
                offset += localFlagsLength;
            }
            int unlockedLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            unlocked = new boolean[unlockedLength];
            if (unlockedLength > 0) {
                for (int i = 0; i < unlockedLength; i++) {
                    unlocked[i] = data[offset + i] == 1;
                }
                offset += unlockedLength;
            }
            int visibleFlagsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            visibleFlags = new boolean[visibleFlagsLength];
            if (visibleFlagsLength > 0) {
                for (int i = 0; i < visibleFlagsLength; i++) {
                    visibleFlags[i] = data[offset + i] == 1;
                }
                offset += visibleFlagsLength;
            }
            int enemyPositionsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            enemyPositions = new short[enemyPositionsLength];
            if (enemyPositionsLength > 0) {
                for (int i = 0; i < enemyPositionsLength; i++) {
                    // Two bytes per element, low byte first; element i starts at offset + 2*i.
                    enemyPositions[i] = (short) ((data[offset + (i << 1)] & 0xff) + (data[offset + (i << 1) + 1] << 8 & 0xff00));
                }
                offset += enemyPositionsLength << 1;
            }
            int itemPositionsLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            itemPositions = new short[itemPositionsLength];
            if (itemPositionsLength > 0) {
                for (int i = 0; i < itemPositionsLength; i++) {
                    itemPositions[i] = (short) ((data[offset + (i << 1)] & 0xff) + (data[offset + (i << 1) + 1] << 8 & 0xff00));
                }
                offset += itemPositionsLength << 1;
            }
            int actorStatesLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            actorStates = new short[actorStatesLength];
            if (actorStatesLength > 0) {
                for (int i = 0; i < actorStatesLength; i++) {
                    actorStates[i] = (short) ((data[offset + (i << 1)] & 0xff) + (data[offset + (i << 1) + 1] << 8 & 0xff00));
                }
                offset += actorStatesLength << 1;
            }
            int savedCountersLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedCounters = new int[savedCountersLength];
            if (savedCountersLength > 0) {
                for (int i = 0; i < savedCountersLength; i++) {
                    // Four bytes per element, low byte first; element i starts at offset + 4*i.
                    savedCounters[i] = (data[offset + (i << 2)] & 0xff) + (data[offset + (i << 2) + 1] << 8 & 0xff00)
                            + (data[offset + (i << 2) + 2] << 16 & 0xff0000) + (data[offset + (i << 2) + 3] << 24 & ~0xffffff);
                }
                offset += savedCountersLength << 2;
            }
            int savedTimersLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            savedTimers = new int[savedTimersLength];
            if (savedTimersLength > 0) {
                for (int i = 0; i < savedTimersLength; i++) {
                    savedTimers[i] = (data[offset + (i << 2)] & 0xff) + (data[offset + (i << 2) + 1] << 8 & 0xff00)
                            + (data[offset + (i << 2) + 2] << 16 & 0xff0000) + (data[offset + (i << 2) + 3] << 24 & ~0xffffff);
                }
                offset += savedTimersLength << 2;
            }
            int savedValuesLength = (data[offset] & 0xff) + (data[offset + 1] << 8 & 0xff00) + (data[offset + 2] << 16 & 0xff0000)
                    + (data[offset + 3] << 24 & ~0xffffff);
            offset += 4;
            // This is the last section, so offset is not advanced after it.
            GameObject.savedValues = new int[savedValuesLength];
            if (savedValuesLength > 0) {
                for (int i = 0; i < savedValuesLength; i++) {
                    GameObject.savedValues[i] = (data[offset + (i << 2)] & 0xff) + (data[offset + (i << 2) + 1] << 8 & 0xff00)
                            + (data[offset + (i << 2) + 2] << 16 & 0xff0000) + (data[offset + (i << 2) + 3] << 24 & ~0xffffff);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void saveRecord(byte[] data, String name) {
        Object unusedStore = null;
        try {
            RecordStore store;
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
            }
            return;
        } catch (Exception e) {
            System.out.println("PMCanvas.PMStorage_save(): WARNING! Save failed.");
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
        if (isKeyPressed(2048)) {
            return rightKey;
        }
        if (isKeyPressed(4096)) {
            return leftKey;
        }
        return -1;
    }

    private static int pollSoftKeysOrFire(int rightKey, int leftKey, boolean unusedFlag) {
        rightSoftKey = rightKey;
        leftSoftKey = leftKey;
        if (isKeyPressed(2048)) {
            return rightKey;
        }
        if (isKeyPressed(4096)) {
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
        if (softKeyIcons == null) {
            return;
        }
        if (rightSoftKey >= 0) {
            // The right label's right edge is placed at x 174 and the bottoms of both labels at y
            // 202; the left label starts at x 2.
            drawIcon(softKeyIcons[rightSoftKey], 174 - softKeyWidths[rightSoftKey], 202 - softKeyHeights[rightSoftKey]);
            // Resetting after drawing means a label shows only on frames in which a poll method
            // set it again.
            rightSoftKey = -1;
        }
        if (leftSoftKey >= 0) {
            drawIcon(softKeyIcons[leftSoftKey], 2, 202 - softKeyHeights[leftSoftKey]);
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
        return buildImage(resourceIndex(imageName), resourceIndex(paletteName));
    }

    /**
     * Loads an image resource. Data that is not already a PNG is rebuilt into one
     * from a template, with the palette taken from a cached palette resource.
     */
    private static Image buildImage(short imageResource, short paletteResource) {
        short paletteId = paletteResource;
        short imageId = imageResource;
        byte[] data;
        if ((data = loadResource(imageResource)) == null) {
            return null;
        }
        // The first two bytes are compared with the first two bytes of the PNG signature, 0x89 and
        // 'P', as signed Java bytes.
        if (data[0] != -119 && data[1] != 80) {
            short paletteKey = (short) paletteId;
            byte[] source = data;
            if (pngTemplate == null) {
                pngTemplate = loadResource((short) -8473);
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
                short paletteResourceId = paletteKey;
                // The cache is keyed by where the palette resource sits, its offset and bank, and
                // not by its id.
                int slot = resourceSlot(paletteKey);
                int resourceOffset = resourceOffsets[slot];
                byte bank = resourceBanks[slot];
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
                        paletteData = paletteCacheData[cacheIndex];
                    } else {
                        // On a miss the palette is read from the resource into the next slot: a
                        // flag byte, an entry count, a CRC, then three bytes per entry.
                        int nextSlot = paletteCacheNext;
                        openResource(paletteResourceId);
                        paletteCacheFlags[nextSlot] = readByte();
                        // The stored word is the count minus one, so a stored 15 means 16 entries.
                        paletteCacheSizes[nextSlot] = 1 + readWord();
                        paletteCacheCrcs[nextSlot] = readInt();
                        paletteCacheData[nextSlot] = new byte[paletteCacheSizes[nextSlot] * 3];
                        readBytes(paletteCacheData[nextSlot], 0, paletteCacheData[nextSlot].length);
                        paletteCacheOffsets[nextSlot] = resourceOffset;
                        paletteCacheBanks[nextSlot] = bank;
                        paletteFlags = paletteCacheFlags[nextSlot];
                        paletteSize = paletteCacheSizes[nextSlot];
                        paletteCrc = paletteCacheCrcs[nextSlot];
                        paletteData = paletteCacheData[nextSlot];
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
                System.arraycopy(paletteData, 0, png, 41, paletteData.length);
                offset = 41 + paletteData.length;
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
            paletteData = null;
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
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i;
                for (int bit = 0; bit < 8; bit++) {
                    // This is the reflected CRC-32 polynomial; each entry is the byte's remainder
                    // after eight shift steps.
                    value = (value & 1) > 0 ? 0xedb88320 ^ value >>> 1 : value >>> 1;
                }
                crcTable[i] = value;
            }
        }
        for (int i = 0; i < buf.length; i++) {
            // The running value is neither inverted before nor after, so the caller supplies the
            // start value and any final inversion.
            crc = crcTable[(crc ^ buf[i]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    private static void drawIcon(int icon, int x, int y) {
        drawSprite(icon, x, y, false, 0);
    }
}
