package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated look of a sim or object: a list of frames, each shown for a number of milliseconds
 * and made of parts drawn through GameWorld's sprite table (GameWorld.drawSprite).
 *
 * Data format. Each appearance is its own file in the bfc container, and its id is the file id,
 * read whole with GameWorld.loadFileBytes(id). All values are big-endian signed 16-bit words:
 * <pre>
 *   frameCount              number of frames, at least 1
 *   loops                   0 = repeat forever; n &gt; 0 = play n times, then stay on the last
 *                           frame and report isFinished()
 *   then frameCount frames:
 *     duration              milliseconds the frame is shown; 0 or less holds the frame forever
 *     partCount             number of parts, drawn in file order (back first)
 *     then partCount parts of four words:
 *       sprite              GameWorld sprite index, or an offset added to a part-list base
 *       x, y                where the sprite's anchor goes, relative to the appearance's origin;
 *                           x is negated when the appearance is drawn mirrored
 *       slot                0 to 7; picks the part-list entry, see below
 * </pre>
 * Part lists. The flags given to create hold one 4-bit part-list index per slot (slot s uses bits
 * 4s to 4s+3). Index 0 means the part's sprite is an absolute sprite index. Any other index i adds
 * parts[i] of the part list the appearance is drawn with to the part's sprite; the part is skipped
 * when there is no list, the list is too short, or parts[i] is negative (an absent layer). Index 0
 * of a list is therefore never a base (the lists in GameWorld keep a flag or 0 there).
 * create(id) uses 0x76543210, so slot s reads parts[s]; the look previews pass 0x01111110, so slots
 * 1 to 6 all read parts[1] and slots 0 and 7 are absolute.
 */
public class Appearance {
    /** Part-list indices used by create(id): slot s reads parts[s]. */
    private static final int DEFAULT_FLAGS = 0x76543210;
    /** Width and height of the world view that isOnScreen tests against. */
    private static final int VIEW_WIDTH = 176;
    private static final int VIEW_HEIGHT = 204;

    /** The canvas drawCached renders into, and what it currently shows. */
    private static Image cacheImage;
    private static int cacheSprite = -1;
    private static Appearance cacheOwner;
    private static int cacheKey;
    private static int cacheFrame;
    private static boolean cacheMirror;

    private final short id;
    private final int flags;
    /** Number of plays before finishing, 0 for endless. */
    private final int loops;
    private final short[] durations;
    /** Index in partData of each frame's first part; entry frameCount ends the last frame. */
    private final int[] frameStarts;
    /** Four words per part: sprite, x, y, slot. */
    private final short[] partData;

    /** Part list last drawn with; used to resolve slots when images are loaded or bounds taken. */
    private short[] parts;
    private int frame;
    private int elapsed;
    private int plays;
    private boolean playing;
    private boolean finished;
    private boolean flipped;

    private Appearance(short id, int flags, byte[] data) {
        this.id = id;
        this.flags = flags;
        int pos = 0;
        int frameCount = word(data, pos);
        this.loops = word(data, pos + 2);
        pos += 4;
        durations = new short[frameCount];
        frameStarts = new int[frameCount + 1];
        // The parts are counted first so partData can be allocated once.
        int total = 0;
        int scan = pos;
        for (int f = 0; f < frameCount; ++f) {
            int count = word(data, scan + 2);
            scan += 4 + count * 8;
            total += count;
        }
        partData = new short[total * 4];
        int p = 0;
        for (int f = 0; f < frameCount; ++f) {
            durations[f] = (short) word(data, pos);
            int count = word(data, pos + 2);
            pos += 4;
            frameStarts[f] = p;
            for (int i = count * 4; --i >= 0; ) {
                partData[p++] = (short) word(data, pos);
                pos += 2;
            }
        }
        frameStarts[frameCount] = p;
        playing = true;
    }

    /** Reads the big-endian signed short at pos. */
    private static int word(byte[] data, int pos) {
        return (short) (data[pos] << 8 & 0xff00 | data[pos + 1] & 0xff);
    }

    /**
     * Loads the appearance file with this id, playing from its first frame; null when the file is
     * missing or has no frames.
     */
    public static Appearance create(short id) {
        return create(id, DEFAULT_FLAGS);
    }

    /**
     * As create(id), with flags holding the part-list index of each slot (4 bits per slot).
     */
    public static Appearance create(short id, int flags) {
        byte[] data = GameWorld.loadFileBytes(id);
        if (data == null || data.length < 4 || word(data, 0) < 1) {
            return null;
        }
        return new Appearance(id, flags, data);
    }

    /** The id the appearance was created from. */
    public int getId() {
        return id;
    }

    public int getFrameCount() {
        return durations.length;
    }

    /**
     * Jumps to frame n (wrapped into range) with its full duration ahead; a finished appearance
     * may play again.
     */
    public void setFrame(int n) {
        n %= durations.length;
        if (n < 0) {
            n += durations.length;
        }
        frame = n;
        elapsed = 0;
        finished = false;
    }

    /** Sets the mirroring used by draw(x, y), draw(x, y, parts) and isOnScreen. */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** Resumes playing from the current frame. */
    public void start() {
        playing = true;
        finished = false;
    }

    /**
     * Plays again from the first frame and reloads the images, so a palette cached since the last
     * release is used.
     */
    public void restart() {
        frame = 0;
        elapsed = 0;
        plays = 0;
        finished = false;
        playing = true;
        loadImages();
    }

    /** Stops playing and frees the images; restart or loadImages brings them back. */
    public void release() {
        playing = false;
        releaseImages();
        if (cacheOwner == this) {
            cacheOwner = null;
        }
    }

    /**
     * Advances the animation by ms milliseconds, possibly over several frames. At the end of the
     * last frame it wraps, unless the record's play count is used up: then it stays on the last
     * frame and isFinished turns true.
     */
    public void update(int ms) {
        if (!playing || finished) {
            return;
        }
        elapsed += ms;
        int duration;
        while ((duration = durations[frame]) > 0 && elapsed >= duration) {
            elapsed -= duration;
            if (++frame >= durations.length) {
                if (loops != 0 && ++plays >= loops) {
                    frame = durations.length - 1;
                    elapsed = 0;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The sprite a part of the current part list shows, or -1 when the part is skipped.
     */
    private int resolve(int part) {
        int sprite = partData[part];
        int index = flags >>> ((partData[part + 3] & 7) << 2) & 0xf;
        if (index == 0) {
            return sprite;
        }
        if (parts == null || index >= parts.length || parts[index] < 0) {
            return -1;
        }
        return parts[index] + sprite;
    }

    /** Loads the images of every frame's sprites. */
    public void loadImages() {
        for (int p = 0; p < partData.length; p += 4) {
            GameWorld.loadImage(resolve(p));
        }
    }

    /** Frees the images of every frame's sprites. */
    public void releaseImages() {
        for (int p = 0; p < partData.length; p += 4) {
            GameWorld.releaseImage(resolve(p));
        }
    }

    /**
     * True when any part of the current frame, placed at (x, y) with the set mirroring, overlaps
     * the 176 by 204 world view.
     */
    public boolean isOnScreen(int x, int y) {
        for (int p = frameStarts[frame], end = frameStarts[frame + 1]; p < end; p += 4) {
            int sprite = resolve(p);
            if (sprite < 0) {
                continue;
            }
            int width = GameWorld.getFrameWidth(sprite);
            int offsetX = GameWorld.getFrameOffsetX(sprite);
            int left;
            if (flipped) {
                left = x - partData[p + 1] - (width - offsetX);
            } else {
                left = x + partData[p + 1] - offsetX;
            }
            int top = y + partData[p + 2] - GameWorld.getFrameOffsetY(sprite);
            if (left < VIEW_WIDTH && left + width > 0 && top < VIEW_HEIGHT
                    && top + GameWorld.getFrameHeight(sprite) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Draws the current frame with its origin at (x, y), using the set mirroring. */
    public void draw(int x, int y) {
        drawFrame(x, y, flipped);
    }

    /** Draws the current frame with its origin at (x, y), mirrored when mirror is true. */
    public void draw(int x, int y, boolean mirror) {
        drawFrame(x, y, mirror);
    }

    /**
     * Draws the current frame using partList for the slots; the list stays in use for later
     * draws, loadImages and isOnScreen.
     */
    public void draw(int x, int y, short[] partList) {
        parts = partList;
        drawFrame(x, y, flipped);
    }

    /**
     * Draws every part of the current frame; a part's image is built first if it was released.
     */
    private void drawFrame(int x, int y, boolean mirror) {
        for (int p = frameStarts[frame], end = frameStarts[frame + 1]; p < end; p += 4) {
            int sprite = resolve(p);
            if (sprite >= 0) {
                GameWorld.loadImage(sprite);
                GameWorld.drawSprite(sprite, mirror ? x - partData[p + 1] : x + partData[p + 1], y + partData[p + 2], mirror, 0);
            }
        }
    }

    /**
     * Draws the current frame through a canvas the size of sprite canvasSprite, anchored like that
     * sprite. The frame is rendered into the canvas only when the canvas last showed something
     * else (another appearance, key, frame or mirroring), and the canvas is then drawn at (x, y).
     * A non-null partList replaces the part list as in draw(x, y, partList). The canvas is a
     * mutable image, so it starts white where no part covers it.
     */
    public void drawCached(int x, int y, boolean mirror, short[] partList, int canvasSprite, int key) {
        if (partList != null) {
            parts = partList;
        }
        int offsetX = GameWorld.getFrameOffsetX(canvasSprite);
        int offsetY = GameWorld.getFrameOffsetY(canvasSprite);
        if (cacheImage == null || cacheSprite != canvasSprite) {
            cacheImage = Image.createImage(GameWorld.getFrameWidth(canvasSprite), GameWorld.getFrameHeight(canvasSprite));
            cacheSprite = canvasSprite;
            cacheOwner = null;
        }
        if (cacheOwner != this || cacheKey != key || cacheFrame != frame || cacheMirror != mirror) {
            Graphics screen = GameWorld.graphics;
            Graphics canvas = cacheImage.getGraphics();
            canvas.setColor(0xffffff);
            canvas.fillRect(0, 0, cacheImage.getWidth(), cacheImage.getHeight());
            GameWorld.graphics = canvas;
            try {
                drawFrame(offsetX, offsetY, mirror);
            } finally {
                GameWorld.graphics = screen;
            }
            cacheOwner = this;
            cacheKey = key;
            cacheFrame = frame;
            cacheMirror = mirror;
        }
        GameWorld.graphics.drawImage(cacheImage, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
