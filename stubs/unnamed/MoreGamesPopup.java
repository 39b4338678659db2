/*
 * Stand-in for the more-games ad service. The original popup came from a third-party ad service
 * and is not rebuilt here: this is a plain panel that shows a short text and closes on any key,
 * so that the game's own more-games state (state 14) runs through to its end.
 *
 * open(byte[]) takes the "moregames" file that GameWorld.loadResource returns: UTF-8 lines of
 * "key=value" (data/moregames.txt). The value of a "text" line is shown as the panel's text;
 * without one a default line is shown. Other keys (such as "count") are the service's and unused.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A centred box with one line of text, opened by open(String) and closed by any key.
 */
public final class MoreGamesPopup {

    private static final String DEFAULT_TEXT = "More games coming soon";

    private final int width;
    private final int height;
    private Object[] items;
    private String text = DEFAULT_TEXT;
    private boolean ready;
    private boolean visible;

    /** Creates a closed popup for a screen of width by height pixels. */
    public MoreGamesPopup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Keeps the images the service would draw its entries with; the stand-in does not draw them. */
    public void setItems(Object[] items) {
        this.items = items;
    }

    /** Takes the service's configuration; afterwards the popup is ready to be shown. */
    public void open(byte[] config) {
        if (config != null && config.length > 0) {
            String lines;
            try {
                lines = new String(config, "UTF-8");
            } catch (Exception e) {
                lines = new String(config);
            }
            int start = 0;
            while (start < lines.length()) {
                int end = lines.indexOf('\n', start);
                if (end < 0) {
                    end = lines.length();
                }
                String line = lines.substring(start, end).trim();
                if (line.startsWith("text=") && line.length() > 5) {
                    text = line.substring(5).trim();
                }
                start = end + 1;
            }
        }
        ready = true;
    }

    /** Shows the popup at the named placement (the stand-in has only one look). */
    public void open(String placement) {
        if (ready) {
            visible = true;
        }
    }

    /** Whether open(byte[]) has run, so the more-games entry can be offered. */
    public boolean isReady() {
        return ready;
    }

    /** Whether the popup is on screen. */
    public boolean isVisible() {
        return visible;
    }

    /** Per-frame update; the stand-in has nothing to animate. */
    public void update() {
    }

    /** Draws the panel: a framed box in the middle of the screen with the text centred in it. */
    public void draw(Graphics g) {
        if (!visible) {
            return;
        }
        Font font = Font.getDefaultFont();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int boxH = font.getHeight() * 2 + 8;
        int boxY = (height - boxH) / 2;
        g.setColor(0x404040);
        g.fillRect(4, boxY, width - 8, boxH);
        g.setColor(0xFFFFFF);
        g.drawRect(4, boxY, width - 9, boxH - 1);
        g.setFont(font);
        g.drawString(text, width / 2, boxY + 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press any key", width / 2, boxY + 4 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Any key closes a visible popup and returns 1; otherwise the key is not used and 0 is
     * returned.
     */
    public int handleKey(int keyCode) {
        if (!visible) {
            return 0;
        }
        visible = false;
        return 1;
    }
}
