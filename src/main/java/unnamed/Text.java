package unnamed;

/**
 * An editable run of glyph codes. Each code is one UTF-16 character value (32 is a space, 65 is
 * 'A', 10 breaks the line). Only the first length codes are in use; the array may be longer, so a
 * Text can be refilled without allocating. GameUtil loads, builds, measures and draws these.
 */
public final class Text
{
    /** The codes; entries from length on are spare capacity. */
    short[] codes;
    /** Number of codes in use. */
    int length;

    /** An empty text with room for 16 codes; it grows when filled with more. */
    public Text()
    {
        this(16, 0);
    }

    /**
     * An empty text with room for capacity codes, and length codes in use (all spaces). A player's
     * name, for example, is a Text of capacity 8.
     */
    public Text(int capacity, int length)
    {
        codes = new short[Math.max(capacity, length)];
        setLength(length);
    }

    /** A text holding the characters of s. */
    Text(String s)
    {
        this(s.length(), 0);
        set(s);
    }

    /**
     * Sets the number of codes in use. Growing keeps the existing codes and fills the new ones
     * with spaces.
     */
    public void setLength(int newLength)
    {
        if (newLength < 0) {
            newLength = 0;
        }
        ensureCapacity(newLength);
        for (int i = length; i < newLength; i++) {
            codes[i] = 32;
        }
        length = newLength;
    }

    /** Number of codes in use. */
    public int size()
    {
        return length;
    }

    /** Makes room for at least capacity codes, keeping the ones in use. */
    void ensureCapacity(int capacity)
    {
        if (codes.length < capacity) {
            short[] grown = new short[capacity];
            System.arraycopy(codes, 0, grown, 0, length);
            codes = grown;
        }
    }

    /** Replaces the contents with the characters of s. */
    void set(String s)
    {
        int n = s.length();
        ensureCapacity(n);
        for (int i = 0; i < n; i++) {
            codes[i] = (short) s.charAt(i);
        }
        length = n;
    }

    /** Adds one code at the end. */
    void append(int code)
    {
        if (length >= codes.length) {
            ensureCapacity((length << 1) + 8);
        }
        codes[length++] = (short) code;
    }

    /** Adds the codes from..to-1 of other at the end. */
    void append(Text other, int from, int to)
    {
        ensureCapacity(length + (to - from));
        for (int i = from; i < to; i++) {
            codes[length++] = other.codes[i];
        }
    }

    /** The codes in use, as characters. */
    public String toString()
    {
        return toString(0, length);
    }

    /** The codes from..to-1, as characters. */
    String toString(int from, int to)
    {
        char[] chars = new char[to - from];
        for (int i = from; i < to; i++) {
            chars[i - from] = (char) codes[i];
        }
        return new String(chars);
    }
}
