/*
 * Renders the game's screens on a MIDP canvas: the tile map (through a wrapping off-screen back
 * buffer), the status bar, the main menu and the paged text screens. drawMap works out the visible
 * tile range from the camera, has drawTileRange paint only newly exposed rows and columns into
 * backBuffer, then copies up to four pieces of that buffer to the screen with drawMapRegion. Tile
 * lookup goes through tileOffset and the two-byte entries of tileData. tileFlipFlags turns mirror
 * bits into Nokia DirectGraphics transforms and rewrites the shared clipOffsetX/clipOffsetY.
 * updateMenu and updatePageMenu run once per frame, read key state and switch screenState2; text
 * goes through drawText and drawPagedText.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: map and tile drawing, text and soft-key rendering,
// the status bar, the main menu, and the paged info screens.
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean rotateSupported = true;
    /**
     * DirectGraphics for bufferGraphics, used by drawTileRange to draw mirrored tiles into the
     * back buffer.
     */
    private static DirectGraphics bufferDirect;
    public static DirectGraphics directGraphics;
    public static boolean busy = false;
    public static boolean dirty = false;
    public boolean initialized = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean mapReady;
    public static int cameraX;
    public static int cameraY;
    /**
     * Frame counter for the page screen: 0 clears the screen, 1 draws the page, later values draw
     * nothing, so setting it to 0 forces one repaint.
     */
    private static int initTicks;
    public static Random random = new Random();
    private static Font font;
    private static short fontHeight;
    public static Graphics graphics;
    private static Graphics bufferGraphics;
    public static int gameKeyState;
    public static int gameKeyMask;
    public static int screenState2 = 995;
    public static boolean loaded;
    /**
     * Only tileData[0] is read. Each map cell has a two-byte entry (flags, then the low eight bits
     * of the tile index) per layer, and layer 0 sits tileOffsets[0] bytes after layer 1.
     */
    private static byte[][] tileData = new byte[1][];
    public static int[] mapColumns;
    public static int[] mapRows;
    private static int[] tileOffsets;
    /**
     * Tiles per row of each sheet: index 0 goes with tileImages[0] (layer 1), index 1 with
     * tileImages[1] (layer 0).
     */
    private static int[] tileWidths = new int[2];
    private static Image[] tileImages = new Image[3];
    private static Image backBuffer;
    private static Image[] menuImages = new Image[4];
    private static int bufferWidth;
    private static int bufferHeight;
    public static int tileSize = 16;
    public static int tileHeight = 16;
    /**
     * Tile range last painted into backBuffer; drawMap compares it with the new range to find
     * which columns and rows still need drawing.
     */
    private int lastLeft;
    private int lastRight;
    private int lastTop;
    private int lastBottom;
    public static boolean needsRedraw = true;
    /**
     * -1 means no page change is pending, 1 means next page, 2 means previous page; drawPagedText
     * consumes it.
     */
    private static byte scrollDirection;
    public static int[] frameOffsets;
    private static int[] defaultStats;
    public static int[] menuPositions;
    private static boolean hasExtraOption;
    private static String soundLabel;
    public static int levelIndex;
    /**
     * Number of text lines scrolled off the top of the page window, changed in steps of 8 (one
     * page).
     */
    private static byte scriptFlag;
    private static boolean scrollPending;
    private static boolean soundOn;
    private static byte pageType;
    private static boolean pending;
    private int loadPhase;
    private static int[] counts;
    private static boolean scriptLoaded;
    private static Image levelImage;
    private static Image[] guiImages;
    private static Image[] buttonImages;
    /**
     * Scratch values shared between the tile loops and tileFlipFlags: the loops store the tile's
     * source offset here, tileFlipFlags mirrors it in place, and the DirectGraphics draw then
     * reads it back, so that order must be kept.
     */
    private static int clipOffsetX;
    private static int clipOffsetY;
    private int[] levelScores;
    private int[] levelTimes;
    private int menuCursor;
    private static int pendingState;
    private static int pageIndex;
    private static int pageCount;
    private boolean exitFlag;
    public static int bonusCount;
    private int creditsPhase;
    private int creditsScroll;
    private static int actionState;
    public static boolean bannerShown;
    public static int dialogIndex;
    private static int cycleCount;
    private static Image arrowImage;
    private static Image footerImage;

    public static void resetMenu() {
        // -1 keeps the page-screen frame counter away from its clear (0) and draw (1) values.
        initTicks = -1;
        scriptLoaded = true;
        screenState2 = 9;
    }

    private void drawStatusBar() {
        graphics.drawImage(guiImages[0], 0, 0, 0);
        // The clip height is fixed at 23, and the top edge is lowered by the unfilled share of
        // frameOffsets[1]/frameOffsets[2], so only part of guiImages[1] shows. For example, with
        // 10 of 23: 42 - 10*23/23 = 32, leaving rows 32..54 visible.
        graphics.setClip(62, 42 - frameOffsets[1] * 23 / frameOffsets[2], 23, 23);
        graphics.drawImage(guiImages[1], 62, 19, 0);
        graphics.setClip(124, 42 - frameOffsets[3] * 23 / frameOffsets[4], 23, 23);
        graphics.drawImage(guiImages[1], 101, 19, 0);
        // The width scales frameOffsets[7]/frameOffsets[8] onto 39 pixels; for example, 5 of 10
        // gives 19 by integer division.
        drawImageClipped(guiImages[3], 2, 45, frameOffsets[7] * 39 / frameOffsets[8], 3, 0, 0);
        drawNumber(levelImage, frameOffsets[0], 20, 54, 7, 10, 1);
        if (!bannerShown) {
            drawBottomBar(buttonImages[0], buttonImages[3]);
        }
    }

    private void drawMap(int x, int y) {
        // Level 99 draws every visible tile straight into the back buffer each frame and copies
        // the whole 240x320 area, skipping the incremental ring-buffer path below.
        if (levelIndex == 99) {
            Graphics buffer = bufferGraphics;
            fillScreen(0);
            DirectGraphics directBuffer = bufferDirect;
            int startCol;
            // The range includes one tile more than fits on screen, because a camera position that
            // is not tile-aligned shows a partial tile at each edge; 240/16 = 15 gives 16 columns.
            int endCol = (startCol = x / tileSize) + screenWidth / tileSize;
            int startRow;
            int endRow = (startRow = y / tileHeight) + screenHeight / tileHeight;
            if (mapReady) {
                if (tileImages[2] != null && (levelIndex <= 8 || levelIndex == 20 || levelIndex == 21 || levelIndex == 23)) {
                    buffer.setClip(0, 0, screenWidth, screenHeight);
                }
                for (int row = startRow; row <= endRow; row++) {
                    for (int col = startCol; col <= endCol; col++) {
                        int tileOff;
                        if ((tileOff = tileOffset(col, row)) != -1) {
                            int px = col * tileSize - x;
                            int py = row * tileHeight - y;
                            buffer.setClip(px, py, tileSize, tileHeight);
                            for (byte layer = 0; layer <= 1; layer++) {
                                int adj = 0;
                                if (layer <= 0) {
                                    adj = tileOffsets[0];
                                }
                                byte flags;
                                // A cell layer is skipped when either its flags byte or its index
                                // byte is -1.
                                if (tileData[0][tileOff + adj + 1] != -1 && (flags = tileData[0][tileOff + adj]) != -1) {
                                    int cols = layer == 1 ? tileWidths[0] : tileWidths[1];
                                    int idx;
                                    // Bit 0 of the flags adds 256 to the index. For example, flags
                                    // 1 and index byte 5 with 16 columns give idx 261, sy =
                                    // 261/16*16 = 256 and sx = 261%16*16 = 80.
                                    int sy = (idx = (tileData[0][tileOff + adj + 1] & 0xff) + ((flags & 1) << 8)) / cols * tileHeight;
                                    int sx;
                                    clipOffsetX = sx = idx % cols * tileSize;
                                    clipOffsetY = sy;
                                    if (layer > 0) {
                                        if ((flags & 0xc0) == 0) {
                                            // The clip is one cell, so drawing the whole sheet
                                            // shifted by (sx, sy) shows only the chosen tile;
                                            // anchor 20 is TOP|LEFT.
                                            buffer.drawImage(tileImages[0], px - sx, py - sy, 20);
                                        } else {
                                            tileFlipFlags(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                        }
                                    } else if ((flags & 0xc0) == 0) {
                                        buffer.drawImage(tileImages[1], px - sx, py - sy, 20);
                                    } else {
                                        tileFlipFlags(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            drawImageClipped(backBuffer, 0, 0, 240, 320, 0, 0);
            return;
        }
        fillScreen(16777215);
        Graphics buffer = bufferGraphics;
        int startCol;
        int endCol = (startCol = x / tileSize) + screenWidth / tileSize;
        int startRow;
        int endRow = (startRow = y / tileHeight) + screenHeight / tileHeight;
        // A full redraw repaints the whole visible range. It also updates the last range, so the
        // two incremental blocks below find nothing to do this frame.
        if (needsRedraw) {
            needsRedraw = false;
            drawTileRange(buffer, startCol, startRow, endCol, endRow);
            lastLeft = startCol;
            lastRight = endCol;
            lastTop = startRow;
            lastBottom = endRow;
        }
        // Only the newly exposed columns and rows are drawn into the wrapping back buffer.
        if (lastLeft != startCol) {
            int fromCol;
            int toCol;
            // Moving right exposes columns after the old right edge, and moving left exposes
            // columns before the old left edge; rows are handled the same way below. The ring
            // holds the range only when bufferWidth is at least (screenWidth / tileSize + 1) *
            // tileSize, which is 256 with the defaults.
            if (lastLeft < startCol) {
                fromCol = lastRight + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = lastLeft - 1;
            }
            drawTileRange(buffer, fromCol, startRow, toCol, endRow);
            lastLeft = startCol;
            lastRight = endCol;
        }
        if (lastTop != startRow) {
            int fromRow;
            int toRow;
            if (lastTop < startRow) {
                fromRow = lastBottom + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = lastTop - 1;
            }
            drawTileRange(buffer, startCol, fromRow, endCol, toRow);
            lastTop = startRow;
            lastBottom = endRow;
        }
        // Camera coordinates are folded into the ring buffer. For example, with bufferWidth 256
        // and x = 100, srcX is 100 and srcRight is 340 % 256 = 84, so the view wraps horizontally.
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int srcRight = (x + screenWidth) % bufferWidth;
        int srcBottom = (y + screenHeight) % bufferHeight;
        // Without wrap on an axis the view is one piece; with wrap it splits at the buffer edge.
        // In the example above, 156 columns are copied from 100..255 to screen x 0, and 84 columns
        // from 0..83 to screen x 156.
        if (srcRight > srcX) {
            if (srcBottom > srcY) {
                drawMapRegion(srcX, srcY, screenWidth, screenHeight, 0, 0);
                return;
            }
            drawMapRegion(srcX, srcY, screenWidth, screenHeight - srcBottom, 0, 0);
            drawMapRegion(srcX, 0, screenWidth, srcBottom, 0, screenHeight - srcBottom);
            return;
        }
        if (srcBottom > srcY) {
            drawMapRegion(srcX, srcY, screenWidth - srcRight, screenHeight, 0, 0);
            drawMapRegion(0, srcY, srcRight, screenHeight, screenWidth - srcRight, 0);
            return;
        }
        // Wrapping on both axes needs four pieces, one per corner of the ring buffer.
        drawMapRegion(srcX, srcY, screenWidth - srcRight, screenHeight - srcBottom, 0, 0);
        drawMapRegion(srcX, 0, screenWidth - srcRight, srcBottom, 0, screenHeight - srcBottom);
        drawMapRegion(0, srcY, srcRight, screenHeight - srcBottom, screenWidth - srcRight, 0);
        drawMapRegion(0, 0, srcRight, srcBottom, screenWidth - srcRight, screenHeight - srcBottom);
    }

    private static void drawMapRegion(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // The clip limits the copy to one destination rectangle; the image is then offset so
        // buffer point (srcX, srcY) lands on (dstX, dstY).
        graphics.setClip(dstX, dstY, width, height);
        graphics.clipRect(dstX, dstY, width, height);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 20);
    }

    private static void drawTileRange(Graphics target, int startCol, int startRow, int endCol, int endRow) {
        DirectGraphics directBuffer = bufferDirect;
        // Start positions wrap modulo the buffer size, so a tile always lands at its fixed
        // ring-buffer slot no matter how far the map has scrolled.
        int py = startRow * tileHeight % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int px = startCol * tileSize % bufferWidth;
            for (int col = startCol; col <= endCol; col++) {
                int tileOff = tileOffset(col, row);
                // The clip is set to the cell even for off-map cells, and nothing is drawn there,
                // so such slots keep whatever was drawn into them before.
                target.setClip(px, py, tileSize, tileHeight);
                if (tileOff != -1) {
                    for (int layer = 0; layer <= 1; layer++) {
                        int adj = 0;
                        if (layer <= 0) {
                            adj = tileOffsets[0];
                        }
                        byte flags;
                        // Unlike the level-99 path, only the flags byte is checked against -1
                        // here.
                        if ((flags = tileData[0][tileOff + adj]) != -1) {
                            int cols = layer == 1 ? tileWidths[0] : tileWidths[1];
                            int idx;
                            int sy = (idx = (tileData[0][tileOff + adj + 1] & 0xff) + ((flags & 1) << 8)) / cols * tileHeight;
                            int sx;
                            clipOffsetX = sx = idx % cols * tileSize;
                            clipOffsetY = sy;
                            if (layer > 0) {
                                if ((flags & 0xc0) == 0) {
                                    target.drawImage(tileImages[0], px - sx, py - sy, 20);
                                } else {
                                    // tileFlipFlags must run before the draw, because it rewrites
                                    // clipOffsetX/clipOffsetY to the tile's position in the
                                    // mirrored sheet.
                                    int flipFlags = tileFlipFlags(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                    try {
                                        // An exception from the DirectGraphics draw is swallowed,
                                        // so that tile is left unpainted for this pass instead of
                                        // stopping the whole range.
                                        directBuffer.drawImage(tileImages[0], px - clipOffsetX, py - clipOffsetY, 20, flipFlags);
                                    } catch (Exception ex) {}
                                }
                            } else if ((flags & 0xc0) == 0) {
                                target.drawImage(tileImages[1], px - sx, py - sy, 20);
                            } else {
                                int flipFlags = tileFlipFlags(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                try {
                                    directBuffer.drawImage(tileImages[1], px - clipOffsetX, py - clipOffsetY, 20, flipFlags);
                                } catch (Exception ex) {}
                            }
                        }
                    }
                }
                // Stepping wraps at the buffer edge, so a range that crosses the ring's seam
                // continues from x 0.
                if ((px += tileSize) >= bufferWidth) {
                    px -= bufferWidth;
                }
            }
            if ((py += tileHeight) >= bufferHeight) {
                py -= bufferHeight;
            }
        }
    }

    // Maps the tile's mirror bits (0x40, 0x80) to DirectGraphics transform flags
    // and mirrors the source offsets inside the tile sheet accordingly.
    private static int tileFlipFlags(int flags, int width, int height) {
        int result = 0;
        // Mirroring the whole sheet moves a tile at x to width - x - tileSize. For example, with a
        // sheet 256 wide, sx 80 becomes 256 - 80 - 16 = 160. Both bits together mirror both axes,
        // which with rotateSupported is expressed as a 180-degree rotation.
        if ((flags & 0x40) != 0) {
            if ((flags & 0x80) != 0) {
                result = 0 | (rotateSupported ? 180 : 3);
                clipOffsetX = width - clipOffsetX - tileSize;
                clipOffsetY = height - clipOffsetY - tileHeight;
            } else {
                result = 0 | (rotateSupported ? 8192 : 2);
                clipOffsetX = width - clipOffsetX - tileSize;
            }
        } else if ((flags & 0x80) != 0) {
            result = 0 | (rotateSupported ? 16384 : 1);
            clipOffsetY = height - clipOffsetY - tileHeight;
        }
        return result;
    }

    /**
     * Returns the byte offset of the cell's layer-1 entry, or -1 off the map. Shift binds looser
     * than +, so col 3, row 2 in a 10-column map gives (2*10 + 3) << 1 = 46.
     */
    private static int tileOffset(int col, int row) {
        if (col >= 0 && col < mapColumns[0] && row >= 0 && row < mapRows[0]) {
            return row * mapColumns[0] + col << 1;
        }
        return -1;
    }

    /**
     * The type is bits 1..5 of the layer-1 flags byte. Stored type 2 is reported as 1 and stored
     * type 1 as 3; for example, flags 0x04 give type 2 and return 1. Cells above the map report 3,
     * and cells beside or below it report 1.
     */
    public static byte getTileType(int col, int row) {
        if (col >= 0 && col < mapColumns[0] && row < mapRows[0]) {
            if (row < 0) {
                return 3;
            }
            byte type;
            if ((type = (byte) ((tileData[0][row * mapColumns[0] + col << 1] & 0x3e) >> 1)) == 2) {
                return 1;
            }
            if (type == 1) {
                return 3;
            }
            return type;
        }
        return 1;
    }

    private static void drawText(String text, int x, int y, int color, int altColor) {
        // x of -1 centres the text. For example, a 100-pixel string on a 240 screen starts at x
        // 70.
        if (x == -1) {
            x = (screenWidth - font.stringWidth(text)) / 2;
        }
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The color set from altColor is replaced at once by color, so the text is drawn in color
        // only.
        if (altColor >= 0) {
            graphics.setColor(altColor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            // Soft-key labels sit fontHeight + 8 pixels above the bottom edge; the right one is
            // right-aligned with a 2-pixel margin.
            drawText(left, 3, screenHeight - fontHeight - 8, 16777215, 16777215);
        }
        if (right != null) {
            drawText(right, screenWidth - font.stringWidth(right) - 2, screenHeight - fontHeight - 8, 16777215, 16777215);
        }
    }

    private static void drawBottomBar(Image left, Image right) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left != null) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pins the images to the two
            // bottom corners.
            graphics.drawImage(left, 0, screenHeight, 36);
        }
        if (right != null) {
            graphics.drawImage(right, screenWidth, screenHeight, 40);
        }
    }

    private void startGame() {
        menuCursor = 0;
        loadPhase = 0;
        // Resources are released before state 5 is entered and its images are loaded with
        // loadImagesForState(2).
        releaseImages();
        cycleCount = 0;
        dialogIndex = 0;
        scriptLoaded = false;
        pending = false;
        screenState2 = 5;
        loadImagesForState(2);
        if (soundOn) {
            playMusic("soundopen", true, 1);
        }
    }

    private void resetLevel() {
        // counts[0..3] are zeroed here and counts[4] is set to 1 further down.
        for (int index = 0; index < 4; index++) {
            counts[index] = 0;
        }
        // Copies defaultStats element by element, so defaultStats must be at least as long as
        // frameOffsets.
        for (int index = 0; index < frameOffsets.length; index++) {
            frameOffsets[index] = defaultStats[index];
        }
        releaseImages(2);
        counts[4] = 1;
        menuPositions[1] = 70;
        // The starting position's second value depends on bannerShown, so bannerShown must already
        // be set when this runs.
        if (bannerShown) {
            menuPositions[2] = 447;
        } else {
            menuPositions[2] = 367;
        }
        levelIndex = 0;
        loadPhase = 0;
        actionState = 0;
        bonusCount = 0;
        creditsPhase = 0;
        creditsScroll = 0;
        scrollDirection = -1;
        MenuController.reset();
    }

    private void updateMenu() {
        fillScreen(0);
        graphics.drawImage(menuImages[0], screenWidth / 2 - menuImages[0].getWidth() / 2, 0, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int baseY = screenHeight - footerImage.getHeight();
        graphics.drawImage(footerImage, screenWidth >> 1, baseY - 10, 17);
        // menuImages[1] is a vertical strip of seven frames. Clipping to one frame and shifting
        // the image up by menuCursor frames shows the current option; with a height of 140, cursor
        // 3 is drawn at baseY - 60.
        int cursorH = menuImages[1].getHeight() / 7;
        int cursorW = menuImages[1].getWidth();
        graphics.setClip(centerX - (cursorW >> 1), baseY, cursorW, cursorH);
        // The cursor is drawn before the keys are read, so a move shows on the next frame.
        graphics.drawImage(menuImages[1], centerX, baseY - menuCursor * cursorH, 17);
        int optionCount;
        if (hasExtraOption) {
            optionCount = 7;
        } else {
            optionCount = 6;
        }
        int arrowGap = cursorW;
        // Up and down wrap around, for example from 0 to optionCount - 1. Each press also widens
        // the arrow gap by 5 pixels for this frame.
        if (isGameKeyDown(4112)) {
            arrowGap = cursorW + 5;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = optionCount - 1;
            }
        }
        if (isGameKeyDown(8256)) {
            arrowGap = cursorW + 5;
            menuCursor++;
            if (menuCursor >= optionCount) {
                menuCursor = 0;
            }
        }
        int arrowSpan = arrowGap + 10;
        int arrowY = baseY;
        int arrowX = centerX;
        graphics.setClip(arrowX - 26 - (arrowSpan >> 1), arrowY, 26, 25);
        graphics.drawImage(arrowImage, arrowX - 26 - (arrowSpan >> 1), arrowY, 0);
        graphics.setClip(arrowX + (arrowSpan >> 1), arrowY, 26, 25);
        graphics.drawImage(arrowImage, arrowX - 26 + (arrowSpan >> 1), arrowY, 0);
        if (isGameKeyDown(49184)) {
            switch (menuCursor) {
                case 0:
                    bannerShown = false;
                    // Option 0: when loadProgress returns true, the state becomes 104; otherwise a
                    // fresh start enters state 75.
                    if (loadProgress()) {
                        screenState2 = 104;
                        resetLevel();
                        return;
                    }
                    bonusCount = 0;
                    resetLevel();
                    setState(75);
                    screenState2 = 75;
                    MenuController.reset();
                    return;
                case 1:
                    resetLevel();
                    // resetLevel has just set levelIndex to 0, so the restored values come from
                    // entry 0 of levelScores and levelTimes.
                    if (loadProgress()) {
                        menuPositions[1] = levelScores[levelIndex];
                        menuPositions[2] = levelTimes[levelIndex];
                        screenState2 = 2;
                        bannerShown = false;
                        MenuController.reset();
                        System.out.println(new StringBuffer("ssssssssssssssssssssa = ").append(frameOffsets[2]).append(",")
                                .append(frameOffsets[1]).toString());
                        return;
                    }
                    // When loadProgress returns false, this follows the same path as option 0,
                    // which calls loadProgress a second time.
                    bannerShown = false;
                    if (loadProgress()) {
                        screenState2 = 104;
                        resetLevel();
                        return;
                    }
                    bonusCount = 0;
                    resetLevel();
                    setState(75);
                    screenState2 = 75;
                    MenuController.reset();
                    return;
                case 2:
                    screenState2 = -5;
                    pauseGame();
                    break;
                case 3:
                    openPage(3);
                    return;
                case 4:
                    openPage(4);
                    return;
                case 5:
                    openPage(5);
                    return;
                // With six options the cursor never reaches 6, so this case is reached only when
                // hasExtraOption is set.
                case 6:
                    if (hasExtraOption) {
                        screenState2 = -7;
                        pauseGame();
                        exitFlag = false;
                        return;
                    }
                    screenState2 = 0;
                    return;
                default:
                    break;
            }
        }
    }

    private static void openPage(int type) {
        initTicks = 0;
        // The page type is one less than the argument, so openPage(3) opens the sound page (type
        // 2), and 4 and 5 open the two three-page text screens (types 3 and 4).
        pageType = (byte) (type - 1);
        screenState2 = 11;
    }

    private void updatePageMenu() {
        // Going back returns to state 5, or to pendingState if one was set; page index, scroll and
        // direction are reset so the next page screen opens at page 1.
        if (isGameKeyDown(65536)) {
            if (pendingState == 0) {
                screenState2 = 5;
            } else {
                screenState2 = pendingState;
                pendingState = 0;
            }
            scrollDirection = -1;
            pageIndex = 0;
            scriptFlag = 0;
            if (pendingState != 0) {
                screenState2 = 5;
            }
            return;
        }
        if (pageType != 3 && pageType != 4) {
            // Toggling sound sets initTicks to 0, so the new label is drawn on the next frame. The
            // music key depends on whether a pendingState is set.
            if (pageType == 2 && isGameKeyDown(49184)) {
                soundOn = !soundOn;
                initTicks = 0;
                if (!soundOn) {
                    pauseGame();
                } else if (pendingState == 0) {
                    playMusic("soundopen", true, 1);
                } else {
                    playMusic("soundin", true, 1);
                }
            }
        } else {
            System.out.println(new StringBuffer("s_byPag e ========").append(scrollDirection).toString());
            // Key bits 0x404 ask for the previous page and the 49184 mask for the next one. Both
            // restart the frame counter so the page is redrawn once.
            if (((gameKeyState & 0x404) != 0 ? 1 : 0) != 0) {
                scrollDirection = 2;
                initTicks = 0;
            } else if (isGameKeyDown(51488)) {
                scrollDirection = 1;
                initTicks = 0;
            }
        }
        if (initTicks == 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else if (initTicks == 1) {
            if (pageType == 4) {
                pageCount = 3;
                drawPagedText("\u5173\u4e8e^\u4ed9\u754c\u4e4b\u7f18-^\u5929\u547d\u5c11\u5e74^\u793a\u4f8b^\u6e38\u620f^\u5de5\u4f5c\u5ba4^\u5ba2\u670d\u7535\u8bdd\uff1a^0000-00000000 ^\u5ba2\u670d\u90ae\u7bb1\uff1a^support^@mail.example",
                        16770143);
            } else if (pageType == 3) {
                pageCount = 3;
                drawPagedText("\u5e2e\u52a9^\u6570\u5b57\u952e4/6\u6216\u5de6\u53f3\u65b9\u5411\u952e^\u63a7\u5236\u4eba\u7269\u5de6\u53f3\u79fb\u52a8.^\u6570\u5b57\u952e2\u6216\u4e0a\u65b9\u5411\u952e^\u63a7\u5236\u4eba\u7269\u5411\u4e0a\u8df3\u8dc3.^\u8fde\u7eed\u6309\u4e24\u6b21^\u6570\u5b57\u952e2\u6216^\u4e0a\u65b9\u5411\u952e\u4e3a2\u6bb5\u8df3.^0\u952e\uff1a\u5fc5\u6740.^\u5de6\u8f6f\u952e\u4e3a^\u786e\u5b9a/\u6e38\u620f\u4e2d^\u8c03\u51fa\u5b50\u83dc\u5355.^\u53f3\u8f6f\u952e^\u4e3a\u8fd4\u56de.",
                        16770143);
            } else if (pageType == 2) {
                pageCount = 1;
                drawPagedText(soundLabel = soundOn ? "\u97f3\u4e50\uff1a\u5f00\u542f" : "\u97f3\u4e50\uff1a\u5173\u95ed", 16770143);
            }
            // The left soft key appears on the text pages unless this is the last page or a
            // forward move is still pending.
            if ((pageType == 3 || pageType == 4) && pageIndex + 1 != pageCount && scrollDirection != 1) {
                drawSoftKeys("\u4e0b\u4e00\u9875", null);
            }
            if (pageType == 2) {
                drawSoftKeys("\u786e\u5b9a", null);
            }
            drawSoftKeys(null, "\u8fd4\u56de");
            String pageText;
            // The page number, such as "2/3", is centred on the bottom line.
            drawText(pageText = new StringBuffer(String.valueOf(pageIndex + 1)).append("/").append(pageCount).toString(), -1, screenHeight - fontHeight, 0, 16777215);
        }
        initTicks++;
    }

    // Draws '^'-separated lines, eight per page, scrolled by scriptFlag lines.
    private static void drawPagedText(String text, int extra) {
        int start = 0;
        // A pending move is applied only when the previous draw did not reach the end of the text.
        // Forward stops at the last page; a backward move after the end was reached goes through
        // the second branch. Each move shifts scriptFlag by 8 lines.
        if (scrollDirection != -1 && !scrollPending) {
            if (scrollDirection == 1) {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    scriptFlag += 8;
                }
            } else if (pageIndex > 0) {
                pageIndex--;
                scriptFlag -= 8;
            }
            resetScroll();
        } else if (scrollPending && scriptFlag > 0 && scrollDirection == 2 && pageIndex > 0) {
            scriptFlag -= 8;
            pageIndex--;
            resetScroll();
        }
        // Lines scrolled off sit above the window and are skipped. For example, with fontHeight 15
        // (a 16-pixel step) and scriptFlag 8, the first line starts at y = 2 - 128 and the ninth
        // line lands at y = 2.
        int y = 2 - scriptFlag * (fontHeight + 1);
        scrollPending = false;
        int lineEnd;
        do {
            // The window ends after eight line steps: 2 + (fontHeight + 1) * 8, which is 130 in
            // the example. Returning here leaves scrollPending false.
            if (y >= 2 + (fontHeight + 1 << 3)) {
                return;
            }
            // Character 94 is '^'. The last segment runs to the end of the string.
            if ((lineEnd = text.indexOf(94, start)) == -1) {
                lineEnd = text.length();
            }
            String line = text.substring(start, lineEnd);
            if (y >= 2) {
                // Each line is drawn twice, once offset one pixel right and down in a second
                // colour as a shadow, then centred in the main colour.
                drawText(line, (screenWidth - font.stringWidth(line)) / 2 + 1, y + 1, 4473924, 0);
                drawText(line, -1, y, 16770143, -1);
            }
            y += fontHeight + 1;
        } while ((start = lineEnd + 1) <= text.length());
        // Only reached when the whole text has been drawn within the window; this blocks further
        // forward moves.
        scrollPending = true;
    }

    private static void resetScroll() {
        // While the page screen (state 11) is active the direction is kept, so drawPagedText keeps
        // seeing it on later redraws.
        if (screenState2 != 11) {
            scrollDirection = -1;
        }
    }
}
