import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The typing text of the dialog box. drawDialog calls begin once a frame, then drawText with the
 * line of the open dialog. The text is wrapped to the box width with the current font, and at
 * '^'; the lines that fit the box height make a page, typed out SPEED characters a frame. A '#'
 * at the very end of a text is not drawn: it says the next dialog index follows on, which
 * advance reports once the dialog closes.
 */
public class TextBox {

    private static final int SPEED = 2;
    private static final char CHAIN = '#';

    // The wrapped text, null until drawText wraps a new one
    private static String text;
    private static String[] lines;
    private static int lineCount;
    private static int perPage;
    // First line of the current page, its length in characters, and how many are typed
    private static int page;
    private static int pageChars;
    private static int shown;
    // Set by a text that ends with CHAIN, cleared by advance
    private static boolean chained;

    // One frame of typing
    public static void begin() {
        shown += SPEED;
    }

    /**
     * Draws the typed part of the current page, one line per font height from x, y. style is the
     * drawString anchor of each line (0 is top left).
     */
    public static void drawText(Graphics g, String s, int style, int x, int y, int width, int height) {
        Font f = g.getFont();
        if (lines == null || s != text) {
            wrap(f, s, width);
            perPage = Math.max(1, height / f.getHeight());
            turnTo(0);
        }
        int left = shown;
        for (int i = page; i < page + perPage && i < lineCount && left > 0; i++) {
            String line = lines[i];
            g.drawString(left < line.length() ? line.substring(0, left) : line, x, y, style);
            left -= line.length();
            y += f.getHeight();
        }
    }

    // Whether the current page is typed out whole
    public static boolean isComplete() {
        return shown >= pageChars;
    }

    // Shows the current page whole at once
    public static void finish() {
        shown = pageChars;
    }

    // Turns to the next page and types it from the start, if there is one
    public static boolean hasMorePages() {
        if (lines == null || page + perPage >= lineCount) {
            return false;
        }
        turnTo(page + perPage);
        return true;
    }

    // Hiding drops the text: the next drawText starts a new one from its first page
    public static void setVisible(boolean visible) {
        if (!visible) {
            lines = null;
            text = null;
        }
    }

    /**
     * Whether the dialog that just closed chains to the next index. Only the first call after a
     * close answers true; a second call right after returns false.
     */
    public static boolean advance() {
        boolean next = chained;
        chained = false;
        return next;
    }

    private static void turnTo(int first) {
        page = first;
        shown = 0;
        pageChars = 0;
        for (int i = first; i < first + perPage && i < lineCount; i++) {
            pageChars += lines[i].length();
        }
    }

    // Breaks s into lines no wider than width, and at '^'; empty lines are dropped
    private static void wrap(Font f, String s, int width) {
        text = s;
        int n = s.length();
        chained = n > 0 && s.charAt(n - 1) == CHAIN;
        if (chained) {
            n--;
        }
        lines = new String[n + 1];
        lineCount = 0;
        int start = 0;
        int w = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '^') {
                addLine(s, start, i);
                start = i + 1;
                w = 0;
                continue;
            }
            int cw = f.charWidth(c);
            if (w + cw > width && i > start) {
                addLine(s, start, i);
                start = i;
                w = 0;
            }
            w += cw;
        }
        addLine(s, start, n);
    }

    private static void addLine(String s, int from, int to) {
        if (to > from) {
            lines[lineCount++] = s.substring(from, to);
        }
    }
}
