/**
 * Tutorial requests of level 0. GameCanvas.keyReleased turns each into its dialog once.
 */
public class Hints {
    /** Set when level 0 starts: the next key release opens dialog 6. */
    public static boolean firstPending;
    /** Set when an enemy of level 0 is beaten: the next key release opens dialog 8. */
    public static boolean secondPending;
}
