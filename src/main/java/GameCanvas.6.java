/*
 * Runs the in-game screens of a MIDP canvas game: the pause and status panel, staged level
 * loading, the tutorial badge, and touch-to-key mapping. Most state is static and shared: the
 * current Graphics, the font, image arrays and gameState, which picks what each frame draws. Image
 * sets are loaded and freed per state, through setState or through loadImagesForState with
 * releaseImages, so only one screen's artwork is held at a time. advanceLoad is meant to be called
 * repeatedly, moving through stages kept in loadStep, and it ends by switching gameState to 7.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static DirectGraphics directGraphics;
    public static boolean running = false;
    public static boolean paused = false;
    public boolean frameLocked = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean loadingStarted;
    public static int cameraX;
    public static int cameraY;
    private static int levelEnterFlag;
    private static Scene scene;
    private static Font font;
    private static short fontHeight;
    public static Graphics graphics;
    private static int repeatKeyFlags;
    /**
     * Current screen; the code here tests it against 5, 7, 14, 75, 107 and 500, and both setState
     * and the pause menu write it.
     */
    public static int gameState = 995;
    /**
     * Number of tileSize-wide columns in each of the first two tile sheets, set at load stage 2; a
     * 320-pixel-wide sheet gives 320 / 16 = 20.
     */
    private static int[] tileCols = new int[2];
    private static Image[] paoImages = new Image[3];
    private static Image[] menuImages = new Image[4];
    public static int tileSize = 16;
    public static int tileHeight = 16;
    public static int scrollOffsetY = 0;
    public static boolean needsRedraw = true;
    public static Image backgroundImage;
    public static Image foregroundImage;
    public static Image overlayImage;
    public static int[] playerStats;
    public static int mapIndex;
    private static byte scriptFlag;
    private static boolean musicEnabled;
    /**
     * Stage reached by advanceLoad: 0, 1, 2 and 7 have their own work, 8 finishes, and other
     * values only step forward.
     */
    private int loadStep;
    private static int dialogIndex2;
    private long frameStartTime;
    private static byte[] scriptData;
    private static boolean bSkipAnim;
    static Image[] effectImages;
    private static Image[] buttonImages;
    /**
     * gameState saved before leaving the pause menu for another page, so that page can return to
     * it.
     */
    private static int returnState;
    private boolean exitRequested;
    /**
     * Highlighted pause-menu row, kept in 0..5 by the up/down wrap-around in drawStatsPanel.
     */
    private int menuSelect;
    public static int globalCounter;
    /**
     * Cleared at load stage 0, so it must already be allocated when advanceLoad starts.
     */
    private static int[] hitTimers;
    private static boolean findID;
    private static int eventCounter;
    private boolean leftSoftKeyDown;
    private boolean rightSoftKeyDown;
    private int menuY;
    private int textOffsetX;
    private int btnOffsetY;
    private int[] chapterLevels;
    public static int dialogIndex;
    /**
     * In the pause panel, values from 30 up keep the saved-message box on screen, and the count
     * resets to 0 once it passes 60.
     */
    public static int drawStateCounter;
    private int lastDialogIndex;
    private Image effectBg;
    private Image heroTeamImg;
    private Image[] tileImages;
    private Image[] pauseMenuImages;
    private Image bgImage2;
    private int previousMenuState;
    private static Image arrowImage;
    private static Image frameImage;
    private Image[] pictureImages;
    private String[] pictureNames;
    /**
     * Animation counter for the tutorial badge, cycling 0..9; bShy / 6 gives frame 0 for six calls
     * and frame 1 for four.
     */
    private int bShy;
    /**
     * Holds the state being left only while setState runs; it is -1 otherwise.
     */
    private int previousState;

    /**
     * Draws one frame of the pause panel over the live map. Mode 1 shows the player's stats as
     * text only; any other mode shows the six-row menu, handles navigation and confirm, and shows
     * the save message.
     */
    private void drawStatsPanel(int mode) {
        menuY = 85;
        textOffsetX = 10;
        btnOffsetY = 15;

        // This mask is also what pointerPressed raises for the right soft-key area. Closing here
        // frees the panel images before returning, so nothing below may draw with them in this
        // frame.
        if (isGameKeyDown(65536)) {
            Scene.resume();
            gameState = 7;
            drawStateCounter = 0;
            repeatKeyFlags = 0;
            releaseImages(1);
            if (!musicEnabled) {
                pauseGame();
                return;
            }
            playMusic("soundin", true, 1);
            return;
        }
        
        // The map and scene are redrawn behind the panel on every frame, so the panel always sits
        // on a fresh background.
        drawMap(Scene.mapX, Scene.mapY);
        scene.init();
        drawStatusBar();
        graphics.drawImage(pauseMenuImages[0], (screenWidth >> 1) + 5, (screenHeight >> 1) + 10, 3);
        
        drawBottomBar(null, buttonImages[2]);
        
        if (mode == 1) {
            // The column starts left of centre by twice the width of a two-character label, plus
            // 10.
            drawText(new StringBuffer("等级:").append(playerStats[0]).toString(),
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + textOffsetX,
                    menuY, 16777215, 16777215);
            drawText(new StringBuffer("生命:").append(playerStats[1]).append("/").append(playerStats[2]).toString(),
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + textOffsetX,
                    fontHeight + 2 + menuY, 16777215, 16777215);
            // Rows are fontHeight + 2 apart; "fontHeight + 2 << 1" is (fontHeight + 2) * 2,
            // because + binds tighter than <<. With fontHeight 16 the rows fall at y 85, 103, 121,
            // 139 and 157.
            drawText(new StringBuffer("攻击:").append(playerStats[5]).toString(),
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + textOffsetX,
                    (fontHeight + 2 << 1) + menuY, 16777215, 16777215);
            drawText(new StringBuffer("防御:").append(playerStats[6]).toString(),
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + textOffsetX,
                    (fontHeight + 2) * 3 + menuY, 16777215, 16777215);
            drawText(new StringBuffer("经验:").append(playerStats[7]).append("/").append(playerStats[8]).toString(),
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + textOffsetX,
                    (fontHeight + 2 << 2) + menuY, 16777215, 16777215);
            return;
        }
        
        drawBottomBar(buttonImages[1], buttonImages[2]);
        graphics.drawImage(pauseMenuImages[1], screenWidth >> 1, (screenHeight >> 2) + btnOffsetY, 17);
        
        // With screenHeight 320 this gives 80 + 72 = 152, and 167 after btnOffsetY. That is the
        // same y as menu row 3 (80 + 3 * 24 + 15), so the icon sits on the music row.
        int panelY = (screenHeight >> 2) + 72;
        // Picks a 24x24 cell from the key sheet: source x 0 when music is on and 24 when off, with
        // source y 24 for the unselected look.
        drawImageClipped(pauseMenuImages[3], (screenWidth >> 1) + 15, panelY + btnOffsetY, 24, 24, musicEnabled ? 0 : 24, 24);
        
        // Highlighted row: redraw the menu strip clipped to the selected entry
        graphics.setClip(0, (screenHeight >> 2) + menuSelect * 24 + btnOffsetY, screenWidth, 24);
        graphics.drawImage(pauseMenuImages[2], screenWidth >> 1, (screenHeight >> 2) + btnOffsetY, 17);
        
        // When the music row is selected, the icon is redrawn from source row 0 inside the
        // highlight clip.
        if (menuSelect == 3) {
            drawImageClipped(pauseMenuImages[3], (screenWidth >> 1) + 15, panelY + btnOffsetY, 24, 24, musicEnabled ? 0 : 24, 0);
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The selection marker is drawn at the selected row's y, 80 + menuSelect * 24 + 15 on a
        // 320-high screen.
        graphics.drawImage(bgImage2, screenWidth >> 1, (screenHeight >> 2) + menuSelect * 24 + btnOffsetY, 17);

        // On the music row, a left or right key flips the setting; the assignment inside the
        // condition flips the value and tests the new one in one step.
        if (menuSelect == 3 && (isGameKeyDown(8256) || isGameKeyDown(4112))) {
            if (musicEnabled = !musicEnabled) {
                playMusic("soundin", true, 1);
            } else {
                pauseGame();
            }
        }
        
        // Up from row 0 wraps to row 5, and down from row 5 wraps to row 0. Both reset
        // drawStateCounter, so moving the selection hides the save message.
        if (isGameKeyDown(1028)) {
            drawStateCounter = 0;
            --menuSelect;
            if (menuSelect < 0) {
                menuSelect = 5;
            }
        } else if (isGameKeyDown(2304)) {
            drawStateCounter = 0;
            ++menuSelect;
            if (menuSelect > 5) {
                menuSelect = 0;
            }
        }
        
        // Confirm acts on the highlighted row.
        if (isGameKeyDown(49184)) {
            switch (menuSelect) {
                case 0:
                    gameState = 7;
                    repeatKeyFlags = 0;
                    if (!musicEnabled) {
                        pauseGame();
                        break;
                    }
                    playMusic("soundin", true, 1);
                    break;
                case 1:
                    // Setting the counter to 30 starts the save-message box drawn at the end of
                    // this method.
                    saveProgress();
                    drawStateCounter = 30;
                    break;
                case 2:
                    // The current state is remembered before switching to 75, and that screen's
                    // images are loaded right after the panel images are freed.
                    previousMenuState = gameState;
                    gameState = 75;
                    releaseImages(1);
                    loadImagesForState(0);
                    break;
                case 3:
                    musicEnabled = !musicEnabled;
                    if (!musicEnabled) {
                        pauseGame();
                        break;
                    }
                    playMusic("soundin", true, 1);
                    break;
                case 4:
                    // Keeps the state to come back to before leaving the menu.
                    returnState = gameState;
                    openPage(4);
                    MenuController.setActive(false);
                    break;
                case 5:
                    returnState = gameState;
                    gameState = 500;
                    MenuController.setActive(false);
                    break;
                case 9:
                    gameState = 0;
                    unloadLevel();
                    MenuController.setActive(false);
                    break;
                case 7:
                    gameState = -7;
                    pauseGame();
                    exitRequested = true;
                    System.gc();
            }
        }
        
        // "Saved" message box
        if (drawStateCounter >= 30) {
            // The box spans x 5 to screenWidth - 5 and y 50 to 80; its text is centred at
            // panelWidth / 2, which is 115 on a 240-wide screen.
            int panelWidth = screenWidth - 10;
            int clipH = 30;
            graphics.setClip(5, 50, panelWidth, clipH);
            graphics.setColor(0);
            graphics.fillRect(5, 50, panelWidth, clipH);
            graphics.setColor(-1);
            graphics.drawRect(5, 50, panelWidth, clipH);
            graphics.setColor(-1);
            graphics.drawString("保存成功", panelWidth >> 1, clipH + Font.getDefaultFont().getHeight(), 17);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Starting at 30, the box stays up for 31 more frames until the count passes 60.
            ++drawStateCounter;
            if (drawStateCounter > 60) {
                drawStateCounter = 0;
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth by adding up character widths from the current
     * font. A line is cut at a newline, which is dropped, or when the running width reaches
     * maxWidth, and then the character at the cut begins the next line. For example, with 8-pixel
     * characters and maxWidth 20 the widths run 8, 16, 24, so the first line holds two characters.
     */
    private static String[] wrapText(String text, int maxWidth) {
        int n = 0;
        int m = 0;
        Vector paragraphs = new Vector();
        // The added newline makes the loop flush the last segment, so empty text gives one empty
        // line.
        String src = new StringBuffer(String.valueOf(text)).append('\n').toString();
        int j = 0;
        while (j < src.length()) {
            m += font.charWidth(src.charAt(j));
            if (m >= maxWidth || src.charAt(j) == '\n') {
                paragraphs.addElement(new String(src.substring(n, j)));
                n = j;
                if (src.charAt(j) == '\n') {
                    ++n;
                }
                m = 0;
            }
            ++j;
        }
        String[] result = new String[paragraphs.size()];
        for (int k = 0; k < paragraphs.size(); ++k) {
            result[k] = (String) paragraphs.elementAt(k);
        }
        return result;
    }

    // Loads the level in stages, one stage per call
    private void advanceLoad() {
        frameStartTime = 40L;
        loadingStarted = true;
        
        // Stage 0 resets event and dialog state and loads the script into Scene. It returns before
        // the increment at the end, so this method itself never moves loadStep past 0.
        if (loadStep == 0) {
            eventCounter = 0;
            findID = false;
            int i = 0;
            while (i < hitTimers.length) {
                hitTimers[i] = 0;
                ++i;
            }
            dialogIndex2 = 0;
            bSkipAnim = false;
            scriptFlag = 0;
            loadScript("/script.bin");
            Scene.stageIndex = 0;
            Scene.loadData(scriptData, scriptData.length);
            Scene.setActive(false);
            Scene.setActive(false);
            
            if (levelEnterFlag == 0) {
                needsRedraw = true;
                levelEnterFlag = 1;
            }
            
            // For a 240-wide screen the first argument is 15.
            fadeTransition(screenWidth / 16, 1);
            return;
        }
        
        // Stage 1 resets the camera, replaces the level data and tile data, then jumps straight to
        // stage 2.
        if (loadStep == 1) {
            cameraY = cameraX = 0;
            scrollOffsetY = 0;
            needsRedraw = true;
            System.out.println(new StringBuffer("加图没").append(mapIndex).toString());
            unloadLevel();
            loadLevel();
            loadTileData("/p.bin");
            System.out.println("加载 死你 ");
            loadStep = 2;
            return;
        }
        
        if (loadStep == 2) {
            try {
                // Each tile sheet is loaded only once. If loading fails, the exception is
                // swallowed and tileCols keeps its old values.
                if (paoImages[0] == null) {
                    paoImages[0] = Image.createImage("/" + "level3_tile" + ".png");
                }
                if (paoImages[1] == null) {
                    paoImages[1] = Image.createImage("/" + "level3_0_tile" + ".png");
                }
                tileCols[0] = paoImages[0].getWidth() / tileSize;
                tileCols[1] = paoImages[1].getWidth() / tileSize;
            } catch (Exception e) {}

            scene.load();
            Scene.prepare();
            Scene.mapX = 0;
            Scene.mapY = 160;
            Scene.layers[0].startX = 17920;
            Scene.layers[0].endX = 114432;
            Scene.layers[0].flags[0] = false;
            // There is no return here, so the same call goes on into stage 7.
            loadStep = 7;
        }
        
        // Stage 7 draws the first frame of the level, fades in with mode 2 and opens dialog 0. It
        // returns without advancing.
        if (loadStep == 7) {
            drawMap(Scene.mapX, Scene.mapY);
            scene.init();
            fadeTransition(screenWidth / 16, 2);
            startDialog(0);
            return;
        }
        
        // Stage 8 resets the loader for the next level and enters play state 7. Music restarts
        // only when it is enabled.
        if (loadStep == 8) {
            loadStep = 0;
            levelEnterFlag = 0;
            if (musicEnabled) {
                playMusic("soundin", true, 1);
            }
            gameState = 7;
            Scene.moveTo(-1, -1);
            return;
        }
        
        // Reached only for stages with no block above (3 to 6, or values past 8), each of which
        // moves on by one.
        ++loadStep;
    }

    /**
     * Draws the tutorial badge for the current dialog. Both images load on first use, and bShy
     * switches the badge between two 36-pixel-high frames. The number inside moves 5 pixels down
     * on the second frame.
     */
    private void drawTeachHint() {
        try {
            if (effectBg == null) {
                effectBg = Image.createImage("/" + "teach_k" + ".png");
            }
            if (heroTeamImg == null) {
                heroTeamImg = Image.createImage("/" + "num_2" + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        ++bShy;
        if (bShy > 9) {
            bShy = 0;
        }
        
        // Dialog 8 shows no badge. Dialogs 4 and 5 show two badges, each reading 2. Every other
        // dialog shows one badge at (100, 90) with chapterLevels[dialogIndex], so that array needs
        // an entry for the index.
        if (dialogIndex != 8) {
            if (dialogIndex != 4 && dialogIndex != 5) {
                int x = 100;
                int y = 90;
                drawImageClipped(this.effectBg, x, y, 44, 36, 0, 36 * (bShy / 6));
                drawNumber(this.heroTeamImg, chapterLevels[dialogIndex], x + 17, y + 2 + (bShy / 6) * 5, 9, 12, 0);
            } else {
                // The two badges sit side by side around the centre; with screenWidth 240 and a
                // 44-wide image they start at x 76 and 120.
                int x = screenWidth / 2 - this.effectBg.getWidth();
                int y = 90;
                drawImageClipped(this.effectBg, x, y, 44, 36, 0, 36 * (bShy / 6));
                drawNumber(this.heroTeamImg, 2, x + 18 - 1, y + 2 + (bShy / 6) * 5, 9, 12, 0);
                x = screenWidth / 2;
                drawImageClipped(this.effectBg, x, y, 44, 36, 0, 36 * (bShy / 6));
                drawNumber(this.heroTeamImg, 2, x + 18 - 1, y + 2 + (bShy / 6) * 5, 9, 12, 0);
            }
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        if (lastDialogIndex != dialogIndex) {
            lastDialogIndex = dialogIndex;
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads the artwork of one screen. Set 0 first frees the scene and the play images, then loads
     * the same set setState loads for 75. Set 1 always re-creates the pause images, while sets 2
     * and 3 load only what is missing. An IOException skips any loads that remain in that call.
     */
    private void loadImagesForState(int state) {
        try {
            if (state == 0) {
                scene.release();
                foregroundImage = null;
                overlayImage = null;
                arrowImage = null;
                backgroundImage = null;
                effectImages[0] = null;

                for (int i = 0; i < 4; ++i) {
                    if (tileImages[i] == null) {
                        tileImages[i] = Image.createImage("/choog" + i + ".png");
                    }
                    if (buttonImages[i] == null) {
                        buttonImages[i] = Image.createImage("/butt" + i + ".png");
                    }
                }

                if (arrowImage == null) {
                    arrowImage = Image.createImage("/arrow.png");
                }
            }
            
            if (state == 1) {
                pauseMenuImages[0] = Image.createImage("/UIbeijing.png");
                pauseMenuImages[3] = Image.createImage("/inmuKey.png");
                bgImage2 = Image.createImage("/" + "baoshi" + ".png");
                pauseMenuImages[1] = Image.createImage("/inmu0.png");
                pauseMenuImages[2] = Image.createImage("/inmu1.png");
            }
            
            if (state == 2) {
                if (menuImages[0] == null) {
                    menuImages[0] = Image.createImage("/" + "splash" + ".png");
                }
                if (menuImages[1] == null) {
                    menuImages[1] = Image.createImage("/menu.png");
                }
                if (arrowImage == null) {
                    arrowImage = Image.createImage("/" + "arrow" + ".png");
                }
                if (frameImage == null) {
                    frameImage = Image.createImage("/" + "ui_kuang" + ".png");
                }
            }
            
            if (state == 3) {
                if (pictureImages[0] == null) {
                    for (int i = 0; i < 10; ++i) {
                        pictureImages[i] = Image.createImage(pictureNames[i]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the sets loaded by loadImagesForState, then asks for a collection so the memory comes
     * back before the next set loads. Set 3 also drops the pictureImages array itself, not only
     * its entries.
     */
    private void releaseImages(int state) {
        switch (state) {
            case 0:
                for (int j = 0; j < 4; ++j) {
                    tileImages[j] = null;
                }
                arrowImage = null;
                break;
            case 1:
                pauseMenuImages[0] = null;
                pauseMenuImages[1] = null;
                pauseMenuImages[2] = null;
                pauseMenuImages[3] = null;
                break;
            case 2:
                menuImages[0] = null;
                menuImages[1] = null;
                arrowImage = null;
                frameImage = null;
                break;
            case 3:
                for (int i = 0; i < 10; ++i) {
                    pictureImages[i] = null;
                }
                pictureImages = null;
                break;
        }
        System.gc();
    }

    // Switches state, freeing the old state's images and loading the new one's
    private void setState(int nextState) {
        // The old state is kept just long enough for the first switch to pick which images to
        // free.
        previousState = gameState;
        gameState = nextState;
        int curState = previousState;
        switch (curState) {
            case 5:
                menuImages[0] = null;
                menuImages[1] = null;
                arrowImage = null;
                frameImage = null;
                break;
            case 75:
                for (int k = 0; k < 4; ++k) {
                    tileImages[k] = null;
                    buttonImages[k] = null;
                }
                arrowImage = null;
                break;
            case 107:
                for (int ix = 0; ix < 10; ++ix) {
                    pictureImages[ix] = null;
                }
                break;
            case 14:
                for (int i = 0; i < 4; ++i) {
                    pauseMenuImages[i] = null;
                }
                break;
        }
        try {
            // Only images that are still null are created, so entering a state whose images are
            // already loaded costs nothing. Any loading error is ignored and leaves the rest of
            // the set unloaded.
            switch (gameState) {
                case 5:
                    if (menuImages[0] == null) {
                        menuImages[0] = Image.createImage("/" + "splash" + ".png");
                    }
                    if (menuImages[1] == null) {
                        menuImages[1] = Image.createImage("/" + "menu" + ".png");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/" + "arrow" + ".png");
                    }
                    if (frameImage == null) {
                        frameImage = Image.createImage("/" + "ui_kuang" + ".png");
                    }
                    break;
                case 75:
                    for (int j = 0; j < 4; ++j) {
                        if (tileImages[j] == null) {
                            tileImages[j] = Image.createImage("/choog" + j + ".png");
                        }
                        if (buttonImages[j] == null) {
                            buttonImages[j] = Image.createImage("/butt" + j + ".png");
                        }
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/arrow.png");
                    }
                    break;
                case 107:
                    if (pictureImages[0] == null) {
                        for (int i = 0; i < 10; ++i) {
                            pictureImages[i] = Image.createImage(pictureNames[i]);
                        }
                    }
                    break;
            }
        } catch (Exception e) {}
        previousState = -1;
    }

    /**
     * Maps touch areas to keys. The bottom-left and bottom-right areas are 67 by 29 pixels (x
     * 1..67 and y 291..319 on a 240x320 screen), and each sends two soft-key codes. A 20-pixel
     * square at the top right sends 48, the Canvas code for the 0 key.
     */
    protected final void pointerPressed(int x, int y) {
        System.out.println(new StringBuffer("x =").append(x).append(", y ==").append(y).toString());
        if (x > 0 && x < 68 && y > screenHeight - 30 && y < screenHeight) {
            leftSoftKeyDown = true;
            isGameKeyDown(32768);
            keyPressed(-6);
            keyPressed(-21);
            System.out.println("DO_KEY(LEFT)");
        } else if (x > screenWidth - 68 && x < screenWidth && y > screenHeight - 30 && y < screenHeight) {
            rightSoftKeyDown = true;
            isGameKeyDown(65536);
            keyPressed(-7);
            keyPressed(-22);
            System.out.println("DO_KEY(RIGHT)");
        } else if (x > screenWidth - 20 && y > 0 && x < screenWidth && y < 20) {
            keyPressed(48);
        }
    }

    /**
     * Releases all four soft-key codes and both flags on any release, whichever area was pressed.
     */
    protected final void pointerReleased(int x, int y) {
        rightSoftKeyDown = false;
        leftSoftKeyDown = false;
        keyReleased(-6);
        keyReleased(-21);
        keyReleased(-7);
        keyReleased(-22);
    }

    /**
     * The cast to T is unchecked and erased, so thrown leaves as it is, even a checked exception,
     * without the caller declaring it. The RuntimeException return type only lets callers write
     * "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
