/*
 * Keeps sprite and image tables in static arrays and draws frames from them onto the shared
 * graphics, turning and mirroring each frame in quarter turns. A sprite index picks an image
 * collection through imageIndex and a frame record through orderTable; the frame record gives
 * size, anchor offset and a built-in transform, while frameA and frameB give the source corner
 * inside the image. Images are created lazily on first draw or by explicit load calls, and release
 * calls drop them so their memory can be reclaimed. A ten-slot palette cache stores RGB colours
 * with a PNG-style checksum, keyed by the file a collection comes from. The graphics field must be
 * set before anything is drawn, and console logging is gated by a level.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld
extends GameCanvas
implements Runnable {
    public static int frameCounter = 0;
    // drawRegion transform per index (quarter turns * 2, plus 1 when mirrored)
    private static final int[] keyOrder = {0, 2, 5, 7, 3, 1, 6, 4};
    public static Graphics graphics;
    public static byte[] dataBuffer;
    public static byte[] keyBuffer = new byte[16];
    public static byte clampCheck;
    public static byte bannerStyle;
    public static byte fixedPointBit;
    public static Group[] crowdGroups;
    public static short[] itemCodes;
    public static short[][] frameTable;
    private static int[] fileOffsets;
    private static byte[] fileHostIds;
    /**
     * cacheKeyA and cacheKeyB together identify the file a cache slot holds; both zero marks the
     * slot free.
     */
    private static int[] cacheKeyA;
    private static int[] cacheKeyB;
    private static byte[][] cacheData;
    private static byte[] cacheFlags;
    private static int[] cacheCounts;
    private static int[] cacheSizes;
    /**
     * imageIndex maps a sprite index to its image collection, and orderTable maps it to its frame
     * record; the frame tables below are indexed by that record.
     */
    private static short[] imageIndex;
    private static short[] orderTable;
    private static short[] frameC;
    private static short[] frameD;
    private static short[] frameTransforms;
    private static short[] frameE;
    private static short[] frameF;
    /**
     * frameA and frameB are indexed by the sprite index itself, not by the frame record, and give
     * the source corner in the image.
     */
    private static short[] frameA;
    private static short[] frameB;
    private static Image[] images;
    private static byte[] collectionFlags;
    private static short[] imageW;
    private static short[] imageH;

    /**
     * n is the sprite index, n2 and n3 the anchor point on screen, bl requests mirroring and n4 is
     * a rotation in degrees; a negative n draws nothing.
     */
    public static void drawSprite(int n, int n2, int n3, boolean bl, int n4) {
        if (n < 0) {
            return;
        }
        short s = GameWorld.imageIndex[n];
        short s2 = GameWorld.orderTable[n];
        if (GameWorld.images[s] == null) {
            GameWorld.loadImage(s2);
        }
        // the frame's own transform: bit 0 mirrors, bits 1-2 add quarter turns
        if (GameWorld.frameTransforms[s2] != 0) {
            bl |= (GameWorld.frameTransforms[s2] & 1) > 0;
            n4 += 45 * (GameWorld.frameTransforms[s2] & 6);
        }
        int n6;
        // Only collections of type 0 or 3 are drawn; any other type is silently skipped.
        if ((n6 = GameWorld.collectionFlags[s] & 7) == 0 || n6 == 3) {
            short width = GameWorld.frameC[s2];
            short height = GameWorld.frameD[s2];
            int offsetX = GameWorld.frameE[s2];
            int offsetY = GameWorld.frameF[s2];
            // Rounds the angle to the nearest quarter turn, wraps it to 0 to 3 and shifts it left
            // to leave bit 0 for the mirror flag; for example 100 degrees gives 145 / 90 = 1, so
            // n7 = 2, or 3 when mirrored.
            int n7 = ((n4 + 45) / 90 & 3) << 1;
            if (bl) {
                n7 |= 1;
            }
            // move the anchor offset along with the rotated/mirrored frame
            switch (n7) {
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
            // Subtracting the adjusted offset places the frame's anchor pixel on (n2, n3); anchor
            // 0 means the top-left corner in MIDP.
            GameWorld.graphics.drawRegion(GameWorld.images[s], GameWorld.frameA[n], GameWorld.frameB[n], width, height, keyOrder[n7], n2 - offsetX, n3 - offsetY, 0);
        }
    }

    public static int getFrameWidth(int n) {
        short s = GameWorld.orderTable[n];
        return GameWorld.frameC[s];
    }

    public static int getFrameHeight(int n) {
        short s = GameWorld.orderTable[n];
        return GameWorld.frameD[s];
    }

    /**
     * A negative index gives a zero offset, matching drawSprite, which draws nothing for negative
     * indices.
     */
    public static int getFrameOffsetX(int n) {
        if (n >= 0) {
            short s = GameWorld.orderTable[n];
            return GameWorld.frameE[s];
        }
        return 0;
    }

    public static int getFrameOffsetY(int n) {
        if (n >= 0) {
            short s = GameWorld.orderTable[n];
            return GameWorld.frameF[s];
        }
        return 0;
    }

    public static void loadImage(int n) {
        if (n < 0) {
            return;
        }
        short s = GameWorld.imageIndex[n];
        short s2 = GameWorld.orderTable[n];
        if (GameWorld.images[s] == null) {
            if (s2 == 2530 || s2 == 2052 || s2 == 1574) {
                System.out.println("LOADING LEG IMAGE: " + s2 + " collection: " + s);
            }
            int n2;
            // Type 0 builds the image from the collection's stored width and height; type 3 makes
            // a blank mutable image the size of the frame; other types stay null.
            if ((n2 = GameWorld.collectionFlags[s] & 7) == 0) {
                GameWorld.images[s] = GameWorld.buildImage(GameWorld.imageW[s], GameWorld.imageH[s]);
                return;
            }
            if (n2 == 3) {
                GameWorld.images[s] = Image.createImage(GameWorld.frameC[s2], GameWorld.frameD[s2]);
            }
        }
    }

    /**
     * A null nArray clears the slot for this collection's file; otherwise the slot is filled with
     * the colours and their checksum.
     */
    private static void cachePalette(int n, int[] nArray) {
        short s = GameWorld.imageIndex[n];
        int n2 = GameWorld.collectionFlags[s];
        switch (n2 & 7) {
            case 0: {
                int n3 = GameWorld.findFileIndex(GameWorld.imageH[s]);
                int n4 = 0;
                int n5 = -1;
                // reuse the slot already holding this file, else the first free one
                for (n4 = 0; n4 < 10; ++n4) {
                    // Scanning keeps going after a free slot is found, so a slot already holding
                    // this file wins over an earlier free one.
                    if (GameWorld.cacheKeyB[n4] == GameWorld.fileHostIds[n3] && GameWorld.cacheKeyA[n4] == GameWorld.fileOffsets[n3] || n5 < 0 && GameWorld.cacheKeyB[n4] == 0 && GameWorld.cacheKeyA[n4] == 0) {
                        n5 = n4;
                    }
                }
                if (nArray == null) {
                    GameWorld.cacheKeyB[n5] = 0;
                    GameWorld.cacheKeyA[n5] = 0;
                    GameWorld.cacheData[n5] = null;
                    return;
                }
                GameWorld.cacheKeyB[n5] = GameWorld.fileHostIds[n3];
                GameWorld.cacheKeyA[n5] = GameWorld.fileOffsets[n3];
                GameWorld.cacheFlags[n5] = 1;
                GameWorld.cacheCounts[n5] = nArray.length;
                GameWorld.cacheData[n5] = new byte[nArray.length * 3];
                n4 = 0;
                for (int i = 0; i < nArray.length; ++i) {
                    // Each colour keeps only its red, green and blue bytes, so 0xFF112233 is
                    // stored as 0x11, 0x22, 0x33 and alpha is dropped.
                    GameWorld.cacheData[n5][n4++] = (byte)(nArray[i] >> 16);
                    GameWorld.cacheData[n5][n4++] = (byte)(nArray[i] >> 8);
                    GameWorld.cacheData[n5][n4++] = (byte)nArray[i];
                }
                // checksum over the "PLTE" chunk type followed by the RGB entries
                n4 = GameWorld.crc32(-1, new byte[]{80, 76, 84, 69});
                n4 = GameWorld.crc32(n4, GameWorld.cacheData[n5]);
                // Starting at all ones and inverting the result follows the PNG chunk checksum
                // convention; cacheSizes holds that finished checksum.
                GameWorld.cacheSizes[n5] = ~n4;
                break;
            }
        }
    }

    public static void releaseImage(int n) {
        if (n < 0) {
            return;
        }
        GameWorld.images[GameWorld.imageIndex[n]] = null;
    }

    /**
     * Loads a run of n2 sprites starting at n, so loadImages(5, 3) loads sprites 5, 6 and 7.
     */
    private static void loadImages(int n, int n2) {
        n2 += n;
        for (int i = n; i < n2; ++i) {
            GameWorld.loadImage(i);
        }
    }

    /**
     * Releases the same kind of run as loadImages, clearing every collection those sprites use.
     */
    private static void releaseImages(int n, int n2) {
        n2 += n;
        for (int i = n; i < n2; ++i) {
            GameWorld.releaseImage(i);
        }
    }
/**
 * Prints only when logLevel is zero or below.
 */
public static void logMessage(int logLevel, String message) {
    if (logLevel <= 0) {
        System.out.println(message);
    }
}

/**
 * Replaces only the first "{0}" in the format, so "hp {0}" with 7 prints "hp 7"; a format without
 * it is printed unchanged.
 */
public static void logFormatted(int logLevel, String format, int value) {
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

    public static void logDetailed(int logLevel, String unused1, int unused2, int unused3) {
    }

    public static void logExtended(int logLevel, String unused1, int unused2, int unused3, int unused4) {
    }
}
