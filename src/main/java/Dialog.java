import javax.microedition.lcdui.Graphics;

/**
 * The "press 5" prompt of the credits and the cut-scene.
 */
public class Dialog {

    // Confirm keys: left soft key, fire and key 5
    private static final int CONFIRM = 49184;
    private static final String PROMPT = "按5键继续";
    // Style 0, 1 and 2 put the prompt at the bottom left, centre and right of the screen
    private static final int[] ANCHORS = {Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.HCENTER,
            Graphics.BOTTOM | Graphics.RIGHT};
    private static int ticks;

    /**
     * Without waitForKey it draws nothing and returns true at once. With it, it draws the prompt
     * blinking (8 frames on, 8 off) where style says, and returns true on the frame a confirm key
     * is newly pressed.
     */
    public static boolean showPrompt(Graphics g, boolean waitForKey, int style) {
        if (!waitForKey) {
            return true;
        }
        int w = GameCanvas.screenWidth;
        g.setClip(0, 0, w, GameCanvas.screenHeight);
        if ((ticks++ & 8) == 0) {
            g.setColor(0xffffff);
            // x is 2, the centre or width - 2 for style 0, 1, 2
            g.drawString(PROMPT, 2 + style * (w - 4) / 2, GameCanvas.screenHeight - 2, ANCHORS[style]);
        }
        return (GameCanvas.gameKeyState & CONFIRM) != 0;
    }
}
