// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project so the game
// compiles and runs on a plain MIDP 2.0 emulator; it is not the vendor's code. Only the
// members the game uses are here; drawing goes through MIDP 2 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // Sprite transform for (mirror, clockwise quarter turns): TRANS_NONE, ROT90, ROT180, ROT270,
    // then TRANS_MIRROR, MIRROR_ROT90, MIRROR_ROT180, MIRROR_ROT270.
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /** Maps a Nokia manipulation to the Sprite transform that draws the same picture. */
    static int transform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int ccw = (manipulation & 0x1ff) % 360;
        // A vertical flip is a horizontal mirror turned 180 degrees; both flips are a 180 turn.
        int cw = (360 - ccw + (flipV ? 180 : 0)) % 360;
        return TRANSFORMS[(flipH != flipV ? 4 : 0) + cw / 90];
    }
}
