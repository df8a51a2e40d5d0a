/*
 * The MIDlet: the platform starts it, and it creates the one GameCanvas, shows it and starts the
 * canvas's run thread. GameCanvas reaches it through midlet and instance (the same object) to
 * set the display and to close the application.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static cMIDlet midlet;
    public static cMIDlet instance;
    private GameCanvas canvas;

    /**
     * Called again after a pause; the canvas and its thread are made only the first time.
     */
    protected void startApp() {
        if (canvas == null) {
            midlet = instance = this;
            canvas = new GameCanvas();
            canvas.show();
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void exitGame() {
        destroyApp(true);
    }
}
