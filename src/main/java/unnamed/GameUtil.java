package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text and font system: text groups loaded by number, strings fetched by id into Text
 * objects, "{n}" substitution, word wrapping, and drawing through GameWorld.graphics with the
 * device's own fonts.
 *
 * <p>Data files, read with GameWorld.loadResource(name) (the packed file whose id is the CRC-16
 * of the name, else the plain resource "/" + name). All numbers are big-endian.
 *
 * <pre>
 * "text_langs"  u8 language count (a missing file means one language).
 *
 * "text_L_N"    group N (0..15) in language L (0..languageCount-1), e.g. "text_0_3":
 *   u8   font face   Font.FACE_SYSTEM 0, FACE_MONOSPACE 32, FACE_PROPORTIONAL 64;
 *                    255 means the group has no font (and the next 5 bytes are still present)
 *   u8   font style  Font.STYLE_PLAIN 0, or a sum of BOLD 1, ITALIC 2, UNDERLINED 4
 *   u8   font size   Font.SIZE_SMALL 8, SIZE_MEDIUM 0, SIZE_LARGE 16
 *   u24  text colour 0xRRGGBB
 *   u16  first text id held by this group
 *   u16  string count n
 *   n x  string, as written by DataOutputStream.writeUTF (u16 byte length, modified UTF-8);
 *        string i is text id first + i.
 * </pre>
 *
 * <p>Strings are stored as UTF-16 codes. Code 10 ('\n') starts a new line. "{0}" to "{9}" (any
 * number of digits) are replaced by the arguments of combine, substitute and getTextWithValue.
 * Text ids not held by any loaded group give an empty text.
 *
 * <p>Font n is the font of group n, so a font can be used only while its group is loaded; an
 * absent font falls back to font 0, and without group 0 to the device's default font in white.
 * Group 0 is loaded by init and holds the font and texts needed before anything else.
 *
 * <p>Anchors are the Graphics anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
 * BOTTOM 32, BASELINE 64). VCENTER centres the text on y; no horizontal bit means LEFT and no
 * vertical bit means TOP.
 */
public final class GameUtil
{
    /** Number of group slots; group numbers run from 0 to 15. */
    private static final int GROUPS = 16;

    /** Line limit meaning "all lines" for drawWrapped. */
    public static int allLinesLimit = 10000;

    /** Number of languages, read by init. */
    public static int languageCount = 1;

    /** Line count found by the last countLines call. */
    public static int lastLineCount;

    /** The font of each loaded group, indexed by font (= group) number; null where none. */
    public static Font[] fonts = new Font[GROUPS];

    /** Text colour (0xRRGGBB) of each group's font. */
    private static int[] fontColors = new int[GROUPS];

    /** Current language. */
    private static int language;

    /** Which groups are loaded. */
    private static boolean[] loaded = new boolean[GROUPS];

    /** First text id of each loaded group. */
    private static int[] firstIds = new int[GROUPS];

    /** Strings of each loaded group, or null. */
    private static String[][] strings = new String[GROUPS][];

    /** Line layout scratch: start and end (exclusive) code index of each line. */
    private static int[] lineStarts = new int[16];
    private static int[] lineEnds = new int[16];

    private GameUtil()
    {
    }

    // ---- groups and languages ----

    /** Reads the language count and loads group 0. */
    public static void init()
    {
        byte[] data = GameWorld.loadResource("text_langs");
        languageCount = data != null && data.length > 0 ? Math.max(1, data[0] & 0xff) : 1;
        if (language >= languageCount) {
            language = 0;
        }
        load(0);
    }

    public static boolean isLoaded(int group)
    {
        return group >= 0 && group < GROUPS && loaded[group];
    }

    /**
     * Loads a group in the current language; a group already loaded is kept. A missing file
     * leaves the group loaded but empty.
     */
    public static void load(int group)
    {
        if (group < 0 || group >= GROUPS || loaded[group]) {
            return;
        }
        loaded[group] = true;
        strings[group] = null;
        fonts[group] = null;
        byte[] data = GameWorld.loadResource("text_" + language + "_" + group);
        if (data == null || data.length == 0) {
            System.out.println("GameUtil.load(): WARNING! No data for text group " + group);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int face = in.readUnsignedByte();
            int style = in.readUnsignedByte();
            int size = in.readUnsignedByte();
            int color = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
            if (face != 255) {
                try {
                    fonts[group] = Font.getFont(face, style, size);
                } catch (Exception e) {
                    fonts[group] = Font.getDefaultFont();
                }
                fontColors[group] = color;
            }
            firstIds[group] = in.readUnsignedShort();
            String[] list = new String[in.readUnsignedShort()];
            for (int i = 0; i < list.length; i++) {
                list[i] = in.readUTF();
            }
            strings[group] = list;
            in.close();
        } catch (Exception e) {
            System.out.println("GameUtil.load(): ERROR! Bad data in text group " + group);
        }
    }

    /** Frees a group's strings and font. */
    public static void unload(int group)
    {
        if (group < 0 || group >= GROUPS) {
            return;
        }
        loaded[group] = false;
        strings[group] = null;
        fonts[group] = null;
    }

    /**
     * Returns a saved language choice if it is valid; otherwise -1 - the language to use by
     * default (0), telling the caller the player has not chosen yet.
     */
    public static int resolveLanguage(int saved)
    {
        if (saved >= 0 && saved < languageCount) {
            return saved;
        }
        return -1;
    }

    /** Makes lang the current language, reloading every loaded group in it. */
    public static void selectLanguage(int lang)
    {
        if (lang < 0 || lang >= languageCount) {
            lang = 0;
        }
        if (lang == language) {
            return;
        }
        language = lang;
        for (int group = 0; group < GROUPS; group++) {
            if (loaded[group]) {
                loaded[group] = false;
                load(group);
            }
        }
    }

    // ---- building texts ----

    /** The string of a text id from the loaded groups, or null. */
    private static String lookup(int id)
    {
        for (int group = 0; group < GROUPS; group++) {
            String[] list = strings[group];
            if (list != null && id >= firstIds[group] && id < firstIds[group] + list.length) {
                return list[id - firstIds[group]];
            }
        }
        return null;
    }

    /** A new Text holding text id; empty when no loaded group has it. */
    public static Text loadText(int id)
    {
        return cachedText(id, null);
    }

    /** Fills into with text id and returns it; a null into gets a new Text. */
    public static Text cachedText(int id, Text into)
    {
        if (into == null) {
            into = new Text();
        }
        String s = lookup(id);
        into.set(s == null ? "" : s);
        return into;
    }

    /**
     * Text id with "{0}" replaced by value in decimal. The key prompt passes 1; a text without
     * "{0}" is returned as it is.
     */
    public static Text getTextWithValue(int id, int value)
    {
        return combine(loadText(id), new Text[]{formatNumber(value, 1)});
    }

    /** value in decimal, with leading zeros up to minDigits digits. */
    public static Text formatNumber(int value, int minDigits)
    {
        long v = value;
        String digits = String.valueOf(v < 0 ? -v : v);
        StringBuffer sb = new StringBuffer();
        if (v < 0) {
            sb.append('-');
        }
        for (int i = digits.length(); i < minDigits; i++) {
            sb.append('0');
        }
        return new Text(sb.append(digits).toString());
    }

    /** A new Text of a followed by b; null counts as empty. */
    public static Text concat(Text a, Text b)
    {
        Text out = new Text((a == null ? 0 : a.length) + (b == null ? 0 : b.length), 0);
        if (a != null) {
            out.append(a, 0, a.length);
        }
        if (b != null) {
            out.append(b, 0, b.length);
        }
        return out;
    }

    /** A new Text of a followed by the characters of s. */
    public static Text concat(Text a, String s)
    {
        return concat(a, new Text(s == null ? "" : s));
    }

    /** A new Text of template with "{0}" replaced by s (null counts as empty). */
    public static Text substitute(Text template, String s)
    {
        return combine(template, new Text[]{new Text(s == null ? "" : s)});
    }

    /**
     * A new Text of template with each "{n}" replaced by args[n]. A placeholder with no matching
     * argument is kept as written; a null argument counts as empty.
     */
    public static Text combine(Text template, Text[] args)
    {
        Text out = new Text(template == null ? 0 : template.length + 16, 0);
        if (template == null) {
            return out;
        }
        short[] c = template.codes;
        int n = template.length;
        int i = 0;
        while (i < n) {
            if (c[i] == '{') {
                int j = i + 1;
                int index = 0;
                while (j < n && c[j] >= '0' && c[j] <= '9') {
                    index = index * 10 + (c[j] - '0');
                    j++;
                }
                if (j > i + 1 && j < n && c[j] == '}' && args != null && index < args.length) {
                    Text arg = args[index];
                    if (arg != null) {
                        out.append(arg, 0, arg.length);
                    }
                    i = j + 1;
                    continue;
                }
            }
            out.append(c[i]);
            i++;
        }
        return out;
    }

    /** True when both are null or both hold the same codes. */
    public static boolean textEquals(Text a, Text b)
    {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a.codes[i] != b.codes[i]) {
                return false;
            }
        }
        return true;
    }

    /** Sets code index of t, lengthening t (with spaces) when index is past its end. */
    public static void setCharAt(Text t, int index, int code)
    {
        if (index >= t.length) {
            t.setLength(index + 1);
        }
        t.codes[index] = (short) code;
    }

    /** Code index of t, or a space past its end. */
    public static short getCharAt(Text t, int index)
    {
        if (index < 0 || index >= t.length) {
            return 32;
        }
        return t.codes[index];
    }

    // ---- fonts, measuring and drawing ----

    private static Font getFont(int font)
    {
        if (font >= 0 && font < GROUPS && fonts[font] != null) {
            return fonts[font];
        }
        if (fonts[0] != null) {
            return fonts[0];
        }
        return Font.getDefaultFont();
    }

    private static int getColor(int font)
    {
        if (font >= 0 && font < GROUPS && fonts[font] != null) {
            return fontColors[font];
        }
        if (fonts[0] != null) {
            return fontColors[0];
        }
        return 0xffffff;
    }

    /** Selects a font on GameWorld.graphics. */
    public static void setFont(int font)
    {
        Graphics g = GameWorld.graphics;
        if (g != null) {
            g.setFont(getFont(font));
        }
    }

    /** Height of one line in a font, in pixels. */
    public static int fontHeight(int font)
    {
        return getFont(font).getHeight();
    }

    /** Width of the whole text in a font, in pixels. */
    public static int textWidth(Text t, int font)
    {
        if (t == null || t.length == 0) {
            return 0;
        }
        return getFont(font).stringWidth(t.toString());
    }

    /**
     * Breaks t into lines no wider than width (at spaces where possible, and always at code 10)
     * into lineStarts and lineEnds, and returns the line count.
     */
    private static int layout(Text t, int width, Font f)
    {
        int lines = 0;
        if (t == null) {
            return 0;
        }
        short[] c = t.codes;
        int n = t.length;
        int pos = 0;
        while (pos < n) {
            int start = pos;
            int end = n;
            int next = n;
            int lastSpace = -1;
            int w = 0;
            for (int i = start; i < n; i++) {
                int code = c[i];
                if (code == 10) {
                    end = i;
                    next = i + 1;
                    break;
                }
                int cw = f.charWidth((char) code);
                if (w + cw > width && i > start) {
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = i;
                    }
                    // Spaces at a wrap point are not carried to the next line.
                    while (next < n && c[next] == 32) {
                        next++;
                    }
                    break;
                }
                if (code == 32) {
                    lastSpace = i;
                }
                w += cw;
            }
            if (lines >= lineStarts.length) {
                int[] s = new int[lines << 1];
                int[] e = new int[lines << 1];
                System.arraycopy(lineStarts, 0, s, 0, lines);
                System.arraycopy(lineEnds, 0, e, 0, lines);
                lineStarts = s;
                lineEnds = e;
            }
            lineStarts[lines] = start;
            lineEnds[lines] = end;
            lines++;
            pos = next;
        }
        return lines;
    }

    /**
     * Number of lines t takes when wrapped to width in a font; also stored in lastLineCount. key
     * is the caller's id for the text (a text id, or -1 / -2 for built texts); the layout is
     * worked out afresh on every call, so it does not change the result.
     */
    public static int countLines(Text t, int key, int width, int font)
    {
        return lastLineCount = layout(t, width, getFont(font));
    }

    /**
     * Draws t wrapped to width in a font, lines first to first + maxLines - 1, one fontHeight
     * apart. The horizontal anchor bits place each line on x; the vertical ones place the drawn
     * block on y (BOTTOM puts its bottom there, VCENTER its middle). key is as for countLines.
     */
    public static void drawWrapped(Text t, int key, int width, int font, int first, int maxLines,
                                   int x, int y, int anchor)
    {
        Font f = getFont(font);
        int lines = layout(t, width, f);
        if (first < 0) {
            first = 0;
        }
        int last = maxLines < 0 ? lines : Math.min(lines, first + maxLines);
        int shown = last - first;
        if (shown <= 0) {
            return;
        }
        int lineHeight = f.getHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= shown * lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= shown * lineHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        int h = horizontal(anchor);
        for (int i = first; i < last; i++, y += lineHeight) {
            drawString(t.toString(lineStarts[i], lineEnds[i]), x, y, f, getColor(font), h | Graphics.TOP);
        }
    }

    /** Draws t on one line in a font at x, y with the given anchor. */
    public static void drawText(int x, int y, Text t, int font, int anchor)
    {
        if (t == null || t.length == 0) {
            return;
        }
        Font f = getFont(font);
        int v;
        if ((anchor & Graphics.BOTTOM) != 0) {
            v = Graphics.BOTTOM;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            v = Graphics.BASELINE;
        } else if ((anchor & Graphics.VCENTER) != 0 && (anchor & Graphics.TOP) == 0) {
            // drawString has no VCENTER, so the top is moved up by half the height.
            y -= f.getHeight() >> 1;
            v = Graphics.TOP;
        } else {
            v = Graphics.TOP;
        }
        drawString(t.toString(), x, y, f, getColor(font), horizontal(anchor) | v);
    }

    /** Draws t on one line in a font with its top left corner at x, y. */
    public static void drawText(int x, int y, Text t, int font)
    {
        drawText(x, y, t, font, Graphics.TOP | Graphics.LEFT);
    }

    /** The horizontal part of an anchor: HCENTER, RIGHT or (by default) LEFT. */
    private static int horizontal(int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0) {
            return Graphics.HCENTER;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return Graphics.RIGHT;
        }
        return Graphics.LEFT;
    }

    /** Draws s with a font and colour, leaving the Graphics colour and font as they were. */
    private static void drawString(String s, int x, int y, Font f, int color, int anchor)
    {
        Graphics g = GameWorld.graphics;
        if (g == null || s.length() == 0) {
            return;
        }
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(color);
        g.setFont(f);
        g.drawString(s, x, y, anchor);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}
