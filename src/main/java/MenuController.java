import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The typed caption of the credits screen. drawWrappedText types it out a few characters a frame;
 * reset starts it again from its first character.
 */
public class MenuController {

    // Characters of the caption typed so far
    private static int shown;
    private static boolean ready;

    // Restarts the caption
    public static void reset() {
        shown = 0;
        ready = false;
    }

    // Leaving a screen (active false) drops its caption, so the next one is typed from the start
    public static void setActive(boolean active) {
        if (!active) {
            reset();
        }
    }

    // Whether the caption is typed out whole
    public static boolean isReady() {
        return ready;
    }

    /**
     * Types text out inside the box x, y, width, height in colour color: speed characters more
     * each frame, lines wrapped at width with the current font and at '^', lineGap extra pixels
     * between lines. Lines below the box are cut off.
     */
    public static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int color,
            int speed, int lineGap) {
        shown += speed;
        if (shown >= text.length()) {
            shown = text.length();
            ready = true;
        }
        Font f = g.getFont();
        g.setClip(x, y, width, height);
        g.setColor(color);
        int cx = x;
        int cy = y;
        for (int i = 0; i < shown; i++) {
            char c = text.charAt(i);
            int cw = f.charWidth(c);
            if (c == '^' || cx + cw > x + width) {
                cx = x;
                cy += f.getHeight() + lineGap;
                if (c == '^') {
                    continue;
                }
            }
            g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
            cx += cw;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
