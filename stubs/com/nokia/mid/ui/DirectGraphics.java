// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project so the game
// compiles and runs on a plain MIDP 2.0 emulator; it is not the vendor's code. Only the
// members the game uses are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws the whole image flipped and/or rotated (counter-clockwise, flips first) and places
     * the result by anchor, as Graphics.drawImage places an image.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
