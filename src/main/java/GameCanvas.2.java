/*
 * Runs a MIDP game canvas. run() works on its own thread: it shows three splash frames, then
 * forces one repaint per frame until screenState2 becomes 0, and then destroys the MIDlet. Key
 * events are turned into bit masks by mapKey and kept in static key fields, which drawDialog tests
 * through isKeyPressed. Level loading is a step machine in loadLevel that advances one phase per
 * call and relies on fade to cover the screen and to move loadPhase on. Nearly all state is
 * static, so paint, key callbacks and the run thread share the same fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static DirectGraphics directGraphics;
    public static boolean busy = false;
    public static boolean dirty = false;
    public boolean initialized = false;
    /**
     * Selects the key layout table in mapKey. Values 1, 2 and 3 pick different device code tables,
     * and any other value leaves only the shared character table.
     */
    private static int mode = 1;
    /**
     * Screen size used for clipping, fades and dialog layout. fade covers SCREEN_HEIGHT / 16 + 1
     * rows, which is 21 for 320.
     */
    public static int SCREEN_WIDTH = 240;
    public static int SCREEN_HEIGHT = 320;
    private static GameCanvas s_instance;
    public static boolean loading;
    public static int cameraX, cameraY;
    private static int menuIndex;
    /**
     * Set to 1 on the first phase-0 call of loadLevel, back to 0 when loading ends, and to -1 by
     * showNotify.
     */
    private static int initTicks;
    private static Scene scene;
    private static Font font;
    private static short fontHeight;

    public static Graphics graphics;
    /**
     * Holds the last mapped key from keyPressed or keyRepeated. Each press replaces the whole
     * value rather than adding bits, and keyReleased clears only the released bits.
     */
    private static int heldKeys;
    public static int currentKeys;
    public static int previousKeys;
    private static int releasedKeys;
    /**
     * While this is above zero, keyPressed and keyRepeated ignore input. run counts it down once
     * per frame, so the value 2 set by showNotify blocks two frames.
     */
    private static int keyLockFrames;

    public void show() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(this);
    }

    public static void hide() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(null);
    }

    /**
     * Reads a length-prefixed block: a big-endian short count, then that many bytes into
     * scriptData. Any exception is swallowed, leaving scriptData as it was or only partly filled.
     */
    private static void loadScript(String scriptFile) {

        try {
           short len;
            DataInputStream stream = new DataInputStream(scriptFile.getClass().getResourceAsStream(scriptFile));
            len = stream.readShort();
            scriptData = new byte[len];
            System.out.println("len1=="+len);
            // A short index is enough because len is itself a short. A negative len makes the
            // array allocation throw, and the catch absorbs that.
            for (short i = 0; i < len;  i++) {
                scriptData[i] = stream.readByte();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Every repaint, including those forced by repaintNow from the run loop, goes through
     * drawScene.
     */
    public final void paint(Graphics g) {
        drawScene(g);
    }

    // Draws the block-shaped screen transition; outFlag 1 fades out, 3 fades out and switches state, other values fade in.
    private void fade(int max, int outFlag) {
        // The loop body runs once, except when the pendingReturn branch switches to outFlag 2 and
        // continues. In that case a finished fade-out turns straight into the first fade-in step
        // within the same call.
        while (true) {
            graphics.setColor(0x0);
            setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Each call moves fadeStep by one. The blocks grow until they reach 16, where each
            // block fills its whole 16-pixel cell. The step to 17 ends the fade-out and sets
            // loadPhase 1 for loadLevel without drawing.
            if (outFlag == 1) {
                ++fadeStep;
                if (fadeStep > 16) {
                    loadPhase = 1;
                    return;
                }
            } else if (outFlag == 3) {
                ++fadeStep;
                if (fadeStep > 16) {
                    // Branch order sets priority: bannerShown first, then pendingReturn, then
                    // pendingFade, then the level switch. Only the first that holds runs.
                    if (bannerShown) {
                        dialogIndex = 0;
                        bannerShown = false;
                        frameOffsets[1] = frameOffsets[2];
                        frameOffsets[3] = frameOffsets[4];
                        screenState2 = 75;
                        loadImagesForState(0);
                        levelFlag = false;
                        sceneFlag = false;
                        menuPositions[0] = 0;
                        menuPositions[1] = 22;
                        menuPositions[2] = 367;
                        // This branch draws a full-screen layer at fadeStep 17 before returning,
                        // so the screen stays covered across the state change.
                        for (int i = 0; i < max; ++i)
                            for (int j = 0; j < SCREEN_HEIGHT / 16 + 1; ++j)
                                graphics.fillRect((i << 4) + (16 - fadeStep) / 2, (j << 4) + (16 - fadeStep) / 2, fadeStep, fadeStep);
                        return;
                    } else if (pendingReturn) {
                        pendingReturn = false;
                        screenState2 = 13;
                        sceneFlag = false;
                        // max is reset to the full column count, 15 for 240 pixels, so the fade-in
                        // covers the whole width whatever was passed in.
                        max = SCREEN_WIDTH / 16;
                        outFlag = 2;
                        continue;
                    } else if (pendingFade) {
                        pendingFade = false;
                        screenState2 = 75;
                        loadImagesForState(0);
                        sceneFlag = false;
                        // bannerLevel is never raised above 2.
                        if (bannerLevel < 2)
                            ++bannerLevel;
                        return;
                    } else {
                        // Only the last two decimal digits of levelCode pick the level; for
                        // example 1207 gives level 7.
                        levelIndex = levelCode % 100;
                        screenState2 = 2;
                        System.out.println(111111111);
                        sceneFlag = false;
                    }
                }
            } else {
                // The fade-in shrinks the blocks. Once fadeStep drops below zero the screen is
                // clear, and loadPhase 8 tells loadLevel to finish.
                --fadeStep;
                if (fadeStep < 0) {
                    loadPhase = 8;
                    return;
                }
            }
            break;
        }
        // Each cell i, j gets a black square of side fadeStep, centred in its 16-pixel cell. With
        // fadeStep 10, cell (1,0) is filled from x 19, y 3, 10 by 10 pixels. At 17 the offset (16
        // - 17) / 2 truncates to 0, so neighbouring blocks overlap by one pixel.
        for (int i = 0; i < max; ++i)
            for (int j = 0; j < SCREEN_HEIGHT / 16 + 1; ++j)
                graphics.fillRect((i << 4) + (16 - fadeStep) / 2, (j << 4) + (16 - fadeStep) / 2, fadeStep, fadeStep);
    }

    /**
     * Top-level screen state. 0 ends the run loop, loadLevel sets 7 when a level is ready,
     * showNotify moves 7 to 9, and hideNotify saves the state and switches to 101.
     */
    public static int screenState2 = 995;

    public static boolean paused;
    private static boolean hidden;

    /**
     * Map cell data, one layer only, filled by loadMap with four bytes per cell.
     */
    private static byte[][] tileData = new byte[1][];
    public static int[] mapColumns;
    public static int[] mapRows;
    public static int tileSize = 16;
    public static int tileHeight = 16;

    public static Image imgHpSmall;
    public static Image imgCeo;
    public static Image frameImage;
    public static Image bishaIcon;
    public static Image drugImage;
    public static int[] frameOffsets;
    /**
     * Tileset images. loadLevel fills slots 0 and 1 in phase 2, and releaseImages clears all
     * three.
     */
    private static Image[] tileImages = new Image[3];
    private static int[] tileOffsets;
    /**
     * Tiles per row of tileImages 0 and 1: the image width divided by tileSize.
     */
    private static int[] tileWidths = new int[2];
    public static int[] menuPositions;
    private static Image[] imgAd = new Image[4];
    public static Image peopleImage;
    public static Image bishaImage;
    public static Image npc1Image;
    public static Image bgImage;
    public static Image npc3Image;

    /**
     * Drops the level-specific images and calls Scene.release before requesting garbage
     * collection, so loadImages can bring in the next set. imgHpSmall, imgCeo, levelImage,
     * arrowImage and the gui and button arrays are kept across levels.
     */
    private static void releaseImages() {
        frameImage = null;
        bishaIcon = null;
        drugImage = null;
        tileImages[0] = null;
        tileImages[1] = null;
        tileImages[2] = null;
        peopleImage = null;
        bishaImage = null;
        npc1Image = null;
        bgImage = null;
        npc3Image = null;
        Scene.release();
        System.gc();
    }

    /**
     * Each image is created only while its field is null, so images kept by releaseImages are not
     * read again. All loads share one try block, so the first failing createImage skips every load
     * after it and those fields stay null.
     */
    private static void loadImages() {
        try {
            if (imgHpSmall == null)
                imgHpSmall = Image.createImage("/hp_small.png");
            if (frameImage == null)
                frameImage = Image.createImage("/people.png");
            if (bishaIcon == null)
                bishaIcon = Image.createImage("/bisha.png");
            if (imgCeo == null)
                imgCeo = Image.createImage("/ceo.png");
            if (levelImage == null)
                levelImage = Image.createImage("/level.png");
            // kuang.png is loaded only while bannerShown is set.
            if (bannerShown && dialogFrameImage == null)
                dialogFrameImage = Image.createImage("/kuang.png");
            if (arrowImage == null)
                arrowImage = Image.createImage("/arrow.png");
            for (int i = 0; i < 3; ++i)
                if (imgAr[i] == null)
                    imgAr[i] = Image.createImage("/hit_texiao" + (i + 1) + ".png");
            if (drugImage == null)
                drugImage = Image.createImage("/drug.png");
            for (int i = 0; i < 4; i++) {
                if (guiImages[i] == null)
                    guiImages[i] = Image.createImage("/Gui_" + (i + 1) + ".png");
                if (buttonImages[i] == null)
                    buttonImages[i] = Image.createImage("/butt" + i + ".png");
            }

            System.out.println("加图成功");
            // Only level 20 loads the three npc images. releaseImages clears these same fields, so
            // the next level load frees them.
            if (levelIndex == 20) {
                if (npc1Image == null)
                    npc1Image = Image.createImage("/npc1.png");
                if (bgImage == null)
                    bgImage = Image.createImage("/npc2.png");
                if (npc3Image == null)
                    npc3Image = Image.createImage("/npc3.png");
            }
        } catch (Exception e) {
        }
        System.gc();

    }

    /**
     * Reports success as a boolean, returning false when Image.createImage throws.
     */
    private static boolean loadSplashImage(int index, String resourceName) {
        try {
            imgAd[0] = Image.createImage(resourceName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws the active dialog line each frame and advances it on the confirm keys. It does nothing
     * until showDialog has set dialogActive.
     */
    private void drawDialog() {
        if (!dialogActive) {
            return;
        }
        int offsetY = 0;
        // Indexes of 69 or more skip the dialogFlags lookup. A flag of 1 lifts the box by
        // (SCREEN_HEIGHT - 50) / 2, which is 135 on a 320 screen, moving it near the top.
        if (dialogIndex2 < 69 && dialogFlags[dialogIndex2] == 1) {
            offsetY = -(SCREEN_HEIGHT - 50 >> 1);
        }
        if (bannerShown) {
            graphics.drawImage(dialogFrameImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT, 33);
        }
        TextBox.begin();
        int portrait = 0;
        String speaker;
        // The dialog index picks the speaker label and the portrait slot. Portrait -1 means no
        // portrait is drawn, as for indexes 18 and 20.
        switch (dialogIndex2) {
            case 0:
            case 2:
                speaker = "\u8239\u957f\u5e15\u514b:";
                portrait = 0;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 16:
                speaker = "\u5c71\u59c6\u5927\u53d4:";
                portrait = 1;
                break;
            case 18:
            case 20:
                speaker = "\u5e7d\u7075\u5927\u9b54\u738b:";
                portrait = -1;
                break;
            default:
                speaker = "\u8239\u957f\u5e15\u514b:";
                break;
        }
        int length = speaker.length();
        graphics.setColor(0);
        // Label and text are centred vertically in a 42-pixel band that starts 52 pixels above the
        // bottom. With fontHeight 16, (42 - 32) / 2 = 5, so y is 273 on a 320 screen.
        graphics.drawString(speaker, 14, (42 - (fontHeight << 1) >> 1) + SCREEN_HEIGHT - 52 + offsetY, 0);
        // The text starts right after the label and gets the width of 11 wide characters minus the
        // label's length, measured with one fixed wide glyph. A 5-character label leaves room for
        // 6 characters, and the height allows two lines.
        TextBox.drawText(graphics, dialogNames[dialogIndex2], 0, 14 + length * font.charWidth('\u54c8'),
                (42 - (fontHeight << 1) >> 1) + SCREEN_HEIGHT - 52 + offsetY,
                (11 - length) * font.charWidth('\u54c8'), fontHeight << 1);
        // Portraits are loaded on first use and cached in dialogPortraits. A failed load is only
        // printed.
        if (portrait != -1 && dialogPortraits[portrait] == null) {
            try {
                dialogPortraits[portrait] = Image.createImage("/tou" + portrait + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (portrait != -1) {
            graphics.drawImage(dialogPortraits[portrait], 0, 145, 0);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(16777215);
        // 49184 is 32768 | 16384 | 32, so codes that mapKey turns into 32768 or 16416, and the
        // digit 5 or the letter g, all confirm. A press on partly shown text finishes it. A press
        // on complete text with no more pages closes the dialog, and if TextBox.advance returns
        // true it chains straight to the next dialog index.
        if (isKeyPressed(49184)) {
            if (TextBox.isComplete()) {
                if (!TextBox.hasMorePages()) {
                    dialogActive = false;
                    TextBox.setVisible(false);
                    if (TextBox.advance()) {
                        showDialog(++dialogIndex2);
                    }
                    TextBox.advance();
                    return;
                }
            } else {
                TextBox.finish();
            }
        }
    }

    /**
     * A request made while a dialog is already active is dropped, not queued. drawDialog clears
     * dialogActive before it chains, which is why its call here takes effect.
     */
    public static void showDialog(int index) {
        if (!dialogActive) {
            dialogIndex2 = index;
            dialogActive = true;
            TextBox.setVisible(false);
        }
    }

    // Loads the current level step by step, one phase per call.
    private void loadLevel() {
        // Sets the run loop's minimum frame time to 40 ms.
        frameDelay2 = 40L;
        loading = true;
        // Phase 0 stays current until fade has grown its blocks past 16. This branch, including
        // the script reload, therefore runs on every frame of the fade-out.
        if (loadPhase == 0) {
            counterS = 0;
            expActive = false;
            for (int i = 0; i < expFloats.length; i++) {
                expFloats[i] = 0;
            }
            dialogIndex2 = 0;
            scriptLoaded = false;
            scriptFlag = 0;
            // The script file is chosen by level number, for example /script7.bin for level 7, and
            // parsed by Scene from offset 0.
            loadScript("/script" + levelIndex + ".bin");
            Scene.scriptOffset = 0;
            Scene.parseScript(scriptData, scriptData.length);
            Scene.setActive(false);
            if (initTicks == 0) {
                needsRedraw = true;
                initTicks = 1;
            }
            fade(SCREEN_WIDTH / 16, 1);
            return;
        }
        // Phase 1 runs once, with the screen fully black. It resets the camera and start position,
        // swaps the image set and reads the map; the map header also sets the tileSize that phase
        // 2 divides by.
        if (loadPhase == 1) {
            cameraX = 0;
            cameraY = 0;
            scrollOffset2 = 0;
            needsRedraw = true;
            Scene.startX = 0;
            Scene.startY = 0;
            System.out.println("\u52a0\u56fe\u6ca1" + levelIndex);
            releaseImages();
            loadImages();
            loadMap("/p" + levelIndex + ".bin");
            loadPhase = 2;
            return;
        }
        // Phase 2 does not return, so it falls into phase 7 in the same call. Tileset names come
        // from levelTable; for example a table value of 2 gives /level3_tile.png and
        // /level3_0_tile.png.
        if (loadPhase == 2) {
            try {
                if (tileImages[0] == null) {
                    tileImages[0] = Image.createImage("/level" + (levelTable[levelIndex] + 1) + "_tile.png");
                }
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage("/level" + (levelTable[levelIndex] + 1) + "_0_tile.png");
                }
                // For example, a 256-pixel-wide tileset with tileSize 16 gives 16 tiles per row.
                tileWidths[0] = tileImages[0].getWidth() / tileSize;
                tileWidths[1] = tileImages[1].getWidth() / tileSize;
            } catch (Exception e) {
            }
            scene.prepare();
            Scene.initObjects();
            loadPhase = 7;
        }
        // Phase 7 repeats each frame while fade shrinks the blocks, and fade sets loadPhase 8 once
        // fadeStep drops below zero. The repeated showDialog(18) is dropped once that dialog is
        // active.
        if (loadPhase == 7) {
            centerCamera(Scene.startX, Scene.startY);
            Scene.refresh();
            fade(SCREEN_WIDTH / 16, 2);
            if (levelIndex == 20) {
                showDialog(18);
            }
            return;
        }
        // Ends loading: the phase and initTicks are reset for the next level, and state 7 hands
        // control to play.
        if (loadPhase == 8) {
            loadPhase = 0;
            initTicks = 0;
            if (soundEnabled) {
                playSound("soundin", true, 1);
            }
            screenState2 = 7;
            return;
        }
        loadPhase++;
    }

    // Maps a device key code to the game's key bit mask, depending on the handset key layout.
    private static int mapKey(int keyCode) {
        // The device code is first looked up in the table chosen by mode. Codes not matched there
        // fall through to the shared character table.
        switch (mode) {
            case 1:
                switch (keyCode) {
                    case -7:
                        return 65536;
                    case -6:
                        return 32768;
                    case -5:
                        // Combined masks carry two bits: 16416 is 16384 | 32, the same 32 returned
                        // for digit 5. Likewise 8256 adds 64 (6), 4112 adds 16 (4), 2304 adds 256
                        // (8) and 1028 adds 4 (2).
                        return 16416;
                    case -4:
                        return 8256;
                    case -3:
                        return 4112;
                    case -2:
                        return 2304;
                    case -1:
                        return 1028;
                    default:
                        break;
                }
                break;
            case 2:
                // Mode 2 ignores the sign of the code, so both 5 and -5 map to 8256.
                switch (Math.abs(keyCode)) {
                    case 1:
                        return 1028;
                    case 2:
                        return 4112;
                    case 5:
                        return 8256;
                    case 6:
                        return 2304;
                    case 20:
                        return 16416;
                    case 21:
                        return 32768;
                    case 22:
                        return 65536;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -22:
                        return 65536;
                    case -21:
                        return 32768;
                    case -5:
                        return 16416;
                    case -4:
                        return 8256;
                    case -3:
                        return 4112;
                    case -2:
                        return 2304;
                    case -1:
                        return 1028;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Character codes 48 to 57 are the digits 0 to 9 with one bit each, 35 is # and 42 is *.
        // Some lower-case letters share a digit's bit, for example 116 (t) with 2. Unknown codes
        // give 0.
        switch (keyCode) {
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 109:
                return 1;
            case 49:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyLockFrames > 0) {
            return;
        }
        heldKeys = mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key moves the tutorial on: guideStep 0 with firstPending opens dialog 6,
        // and step 1 with secondPending opens dialog 8. guideStep decides which one applies, so
        // only one fires per release.
        if (Hints.secondPending && guideStep == 1) {
            Hints.secondPending = false;
            guideStep++;
            showDialog(8);
        } else if (Hints.firstPending && guideStep == 0) {
            Hints.firstPending = false;
            guideStep++;
            showDialog(6);
        }
        int key = mapKey(keyCode);
        // A key already present in previousKeys is cleared from heldKeys at once. Otherwise the
        // release is kept in releasedKeys instead.
        if ((previousKeys & key) != 0) {
            heldKeys &= ~key;
            return;
        }
        releasedKeys |= key;
    }

    private static boolean isKeyPressed(int mask) {
        if ((currentKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void keyRepeated(int keyCode) {
        if (keyLockFrames > 0) {
            return;
        }
        heldKeys = mapKey(keyCode);
    }

    /**
     * Acts only while active is set, and then clears it, so a second hide event cannot overwrite
     * savedState and savedSound with the paused values.
     */
    protected final void hideNotify() {
        if (active) {
            active = false;
            hidden = true;
            paused = true;
            savedSound = soundEnabled;
            soundEnabled = false;
            stopSound();
            savedState = screenState2;
            screenState2 = 101;
        }
    }

    /**
     * Resuming during play (state 7 with no dialog) moves to state 9, clears all key state and
     * locks keys for two frames. This stops a key held across the interruption from acting
     * straight away.
     */
    protected final void showNotify() {
        paused = false;
        hidden = false;
        if (screenState2 == 7 && !dialogActive) {
            initTicks = -1;
            screenState2 = 9;
            keyLockFrames = 2;
            previousKeys = 0;
            currentKeys = 0;
            heldKeys = 0;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop iteration draws exactly one frame
     * before its timed wait.
     */
    private static void repaintNow() {
        ((Canvas) s_instance).repaint();
        ((Canvas) s_instance).serviceRepaints();
    }

    // Repaints once and then holds the picture for 600 ms.
    private static void waitSplash(int count, int duration) {
        // frameCounter starts at -1 and the loop runs while it is at most 0, so the body repaints
        // twice and waits about 1200 ms in all. While paused, the loop only yields.
        long start = System.currentTimeMillis();
        frameCounter = -1;
        while (frameCounter <= 0) {
            Thread.yield();
            if (!paused) {
                repaintNow();
                frameCounter++;
                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - start) < 600L && elapsed >= 0L);
                start = System.currentTimeMillis();
            }
        }
    }

    public final void run() {
        // fontHeight is cached before any frame is drawn, because drawDialog's layout depends on
        // it.
        fontHeight = (short) font.getHeight();
        Thread.yield();
        loadImagesForState(2);
        // menuIndex takes 3, then 1, then 2, each value held through one waitSplash.
        scrollTarget = -8;
        menuIndex = 3;
        waitSplash(1, 600);
        menuIndex = 1;
        waitSplash(1, 600);
        menuIndex = 2;
        waitSplash(1, 600);
        // Each iteration forces one repaint, then busy-waits with yields until frameDelay2 ms have
        // passed since the frame began. While paused the loop only yields, and while hidden it
        // skips the wait.
        while (screenState2 != 0) {
            Thread.yield();
            if (!paused) {
                if (keyLockFrames > 0) {
                    keyLockFrames--;
                }
                frameStartTime = System.currentTimeMillis();
                repaintNow();
                tickCount++;
                if (!hidden) {
                    long elapsed;
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - frameStartTime) < frameDelay2 && elapsed > 0L);
                }
            }
        }
        // Leaving the loop, which happens when screenState2 becomes 0, closes the application.
        cMIDlet.midlet.destroyApp(true);
    }

    // Reads a big-endian unsigned 16-bit value.
    public static int readShort(InputStream stream) throws IOException {
        // At end of stream read returns -1, and -1 & 0xff is 255, so a truncated file reads as
        // 0xFF bytes instead of failing.
        return (stream.read() & 0xff) << 8 | stream.read() & 0xff;
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream or on an exception.
     */
    static int readByte(InputStream stream) {
        try {
            return stream.read();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns length whenever the loop completes, even past end of stream, where each -1 is stored
     * as byte 0xFF. It returns -1 only when an exception such as an index out of range occurs.
     */
    public static int readBytes(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte) stream.read();
            }
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    // Reads a big-endian unsigned 16-bit value from a byte array.
    static final int getShort(byte[] data, int offset) {
        // Bytes are signed, so each half is corrected by 256 when negative. For bytes 0x01 and
        // 0xF0: high is 1, then 256 + (-16) = 240, plus 256 gives 496, which is 0x01F0.
        int high;
        if ((high = data[offset++]) < 0) {
            high += 256;
        }
        int value = (high << 8) + data[offset];
        if (data[offset] < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Reads one map layer: four big-endian shorts set the columns, rows, tileSize and tileHeight,
     * then four bytes per cell follow. Returns 8 header bytes plus the data count, or -1 on any
     * exception.
     */
    private int loadMap(String path) {
        int size = 0;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            tileData = new byte[1][];
            mapColumns = new int[1];
            System.out.println("s_iTileBorderX = " + mapColumns[0]);
            mapRows = new int[1];
            tileOffsets = new int[1];
            for (int layer = 0; layer <= 0; layer++) {
                mapColumns[0] = readShort(in);
                mapRows[0] = readShort(in);
                tileSize = readShort(in);
                tileHeight = readShort(in);
                // layerSize is two bytes per cell and the buffer is twice that. A 15 by 20 map
                // gives layerSize 600 and a 1200-byte buffer, and tileOffsets[0] keeps 600, the
                // start of the second half.
                int layerSize = mapRows[0] * mapColumns[0] << 1;
                int byteCount = layerSize << 1;
                tileOffsets[0] = layerSize;
                tileData[0] = new byte[byteCount];
                size = 8 + readBytes(in, tileData[0], 0, byteCount);
            }
            in.close();
            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads every sprite in /a.bin into Scene.sprites. Each sprite holds an id, 4-byte modules,
     * frames that each have a parts list and an 8-byte rectangle, then animations. Returns the
     * total bytes counted, or 0 if anything throws.
     */
    private int loadSprites() {
        try {
            InputStream in = getClass().getResourceAsStream("/a.bin");
            int count = readShort(in);
            int total = 2;
            Scene.sprites = new SpriteData[count];
            for (int index = 0; index < count; index++) {
                SpriteData sprite = new SpriteData();
                Scene.sprites[index] = sprite;
                sprite.id = readShort(in);
                System.out.println("ID====" + sprite.id);
                int moduleCount = readShort(in);
                sprite.modules = new byte[moduleCount << 2];
                int size = 4 + readBytes(in, sprite.modules, 0, moduleCount << 2);
                int frameCount = readShort(in);
                size += 2;
                sprite.frameRects = new byte[frameCount << 3];
                sprite.frameModules = new byte[frameCount][];
                for (int frame = 0; frame < frameCount; frame++) {
                    // The first byte of each frame is read and discarded. The second is the part
                    // count, and each part takes 4 bytes.
                    readByte(in);
                    int partCount = readByte(in);
                    size += 2;
                    sprite.frameModules[frame] = new byte[partCount << 2];
                    size = size + readBytes(in, sprite.frameModules[frame], 0, partCount << 2)
                            + readBytes(in, sprite.frameRects, frame << 3, 8);
                }
                int animCount = readShort(in);
                size += 2;
                sprite.animLengths = new byte[animCount];
                sprite.animFrames = new byte[animCount][];
                sprite.animFlags = new byte[animCount];
                sprite.animParams = new short[animCount << 2];
                for (int anim = 0; anim < animCount; anim++) {
                    // blockSize counts the bytes after itself: the frame-count byte, two bytes per
                    // frame, the flag byte and the parameter shorts.
                    int blockSize = readByte(in);
                    int frameNum = readByte(in);
                    size += 2;
                    sprite.animLengths[anim] = (byte) frameNum;
                    sprite.animFrames[anim] = new byte[frameNum << 1];
                    size += readBytes(in, sprite.animFrames[anim], 0, frameNum << 1);
                    sprite.animFlags[anim] = (byte) readByte(in);
                    size++;
                    // remaining bytes of the block are 16-bit parameters
                    int paramCount = (blockSize - 1 - (frameNum << 1) - 1) / 2;
                    // For example, blockSize 12 with 3 frames leaves (12 - 1 - 6 - 1) / 2 = 2
                    // parameters. Each animation owns four slots in animParams, starting at anim *
                    // 4.
                    for (int param = 0; param < paramCount; param++) {
                        sprite.animParams[(anim << 2) + param] = (short) readShort(in);
                        size += 2;
                    }
                }
                total = total + size;
            }
            in.close();
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resets the clip to the full screen first, so earlier clipping cannot limit the fill.
     */
    private static void fillScreen(int color) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(color);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static final void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    public static int scrollOffset2 = 0;
    public static int levelIndex;
    public static boolean needsRedraw = true;
    private static int frameCounter;

    private long frameStartTime;

    private static byte scriptFlag;

    private static boolean soundEnabled;
    public static boolean dialogActive;
    private static Image dialogFrameImage;
    /**
     * Current step of loadLevel. Phases 0, 1, 2, 7 and 8 are used, and fade is what sets 1 and 8.
     */
    private int loadPhase;
    /**
     * Side length in pixels of the fade blocks. It counts up past 16 when fading out and down
     * below 0 when fading in.
     */
    private int fadeStep;
    public static boolean pendingFade;
    public static boolean pendingReturn;
    private static int dialogIndex2;
    private String[] dialogNames;
    private int[] dialogFlags;
    private Image[] dialogPortraits;
    private int savedState;
    private boolean active;
    private boolean savedSound;

    private int tickCount;
    /**
     * Minimum milliseconds per frame in the run loop.
     */
    private long frameDelay2;
    private static byte[] scriptData;
    private static boolean scriptLoaded;

    static Image[] imgAr;

    private static Image levelImage;

    private static Image[] guiImages;
    private static Image[] buttonImages;

    public static boolean sceneFlag;

    private int[] levelTable;
    private int scrollTarget;

    private static int[] expFloats;
    private static boolean expActive;
    private static int counterS;

    public static boolean levelFlag;
    public static int levelCode;
    public static boolean bannerShown;
    /**
     * Tutorial progress, advanced from 0 to 1 to 2 by keyReleased.
     */
    public static int guideStep;

    private int dialogIndex;
    private static Image arrowImage;

    /**
     * Raised by the pendingFade branch of fade, never above 2.
     */
    private static int bannerLevel;
}
