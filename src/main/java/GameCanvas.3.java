/*
 * Drives every screen of the game from one per-frame method. drawScene turns the held-key bits
 * into this frame's new presses, then dispatches on screenState2 to draw the current screen and
 * pick the next one. Screens hand over by writing a new value into screenState2: 0x3e3 loads
 * splash images, 0x3e4 plays the splash and the sound question, 3 loads the game step by step, 5
 * runs updateMenu and 7 runs a level. Most state is static and shared with Scene, Dialog and
 * MenuController through fields such as levelIndex, menuPositions and frameOffsets. The Graphics
 * passed in is kept in the static graphics field only while one call runs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas whose drawScene is the single frame step for all screens. Its fields carry state between
 * frames, so a value written in one case is often read by another case on a later frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean busy = false;
    public static boolean dirty = false;
    public boolean initialized = false;
    /**
     * Default screen size. The init state copies it into canvasWidth and canvasHeight and picks
     * its layout from the width: 128 selects the short splash, and 240 selects the wide button
     * spacing.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean flagJ;

    public static int cameraX;
    public static int cameraY;

    /**
     * Read only by state 1. A value of 2 fills the screen white; any other value fills it black.
     */
    private static int menuIndex = 0;
    /**
     * Nonzero once the loading state has done its first black fill. It is set to 1 again when
     * loading ends.
     */
    private static int initTicks = 0;
    public static Random random = new Random();
    private static Scene scene;
    private static Font font;
    private static short fontHeight;

    public static Graphics graphics;
    private static Graphics bufferGraphics;
    /**
     * Bit set of keys currently held. drawScene compares it with gameKeyMask to find new presses,
     * and wipes it at the end of a frame when keyClearFlag is nonzero.
     */
    private static int heldKeys;
    /**
     * Keys that went down since the previous frame. It is recomputed at the start of every
     * drawScene call, so it is only meaningful inside that frame.
     */
    public static int gameKeyState;
    /**
     * heldKeys as seen on the previous frame, used as the mask of keys that were already down.
     */
    public static int gameKeyMask;
    /**
     * Checked after the screen switch. Nonzero wipes heldKeys, and the flag is always reset to 0
     * right after the check.
     */
    private static int keyClearFlag;
    /**
     * Current screen id for drawScene's switch. It starts at 0x3e3 so the first frame loads the
     * splash images. Values with no case hit default, which draws nothing.
     */
    public static int screenState2 = 0x3e3;
    public static boolean loaded = false;
    public static int[] mapColumns;
    public static int[] mapRows;
    /**
     * Off-screen image for the map, built in loading step 4 with a two-tile margin. bufferGraphics
     * and bufferDirect both draw into it.
     */
    private static Image backBuffer;
    private static DirectGraphics bufferDirect;
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * tileSize and tileHeight must stay powers of two, because the buffer size is rounded down to
     * a tile multiple with & ~(size - 1).
     */
    public static int tileSize = 16;
    public static int tileHeight = 16;
    public static int scrollOffset2 = 0;
    public static DirectGraphics directGraphics;
    /**
     * Shared with other classes. Before a chapter restarts, the return paths copy slot 2 into slot
     * 1 and slot 4 into slot 3.
     */
    public static int[] frameOffsets;
    /**
     * Slots 1 and 2 are rewritten per chapter before a restart. The end of the credits sets all
     * three slots.
     */
    public static int[] menuPositions;
    /**
     * Which resource the loading state builds on the next frame. Values 0 to 4 are steps; 5 or
     * more ends loading.
     */
    private static int loadStep;
    /**
     * Levels are grouped seven to a chapter. levelIndex / 7 gives cycleCount, and 7 * cycleCount
     * gives the chapter's first level, e.g. 9 gives chapter 1 and first level 7.
     */
    public static int levelIndex = 0;
    /**
     * Whether music may play. It is set by both sound questions and restored from savedSound when
     * the pause screen is left.
     */
    private static boolean soundOn;
    /**
     * While true, the level screen only redraws the map, the scene and the dialog; Scene.update is
     * not called and the leave keys are not read.
     */
    public static boolean dialogActive;

    /**
     * Screen restored when the pause screen 0x65 is dismissed with the 0x10000 key bit.
     */
    private int savedState;
    /**
     * Set true when play resumes from pause or when the sound question is answered. The
     * channel-exit screen sets it false before exiting.
     */
    private boolean active;
    private boolean savedSound;
    private static Image[] buttonImages;


    public static boolean flagS;
    /**
     * Screen to go to after the pause screen or the return-to-menu prompt. 0 means none, and both
     * screens clear it once used.
     */
    private static int pendingState;
    /**
     * Chooses where the exit prompt and the help screen return to. False returns to the menu (5);
     * true returns to state 14, and help clears it on the way.
     */
    private boolean exitFlag;
    private static Image backdrop;
    /**
     * Clip and fill size used only by the three exit screens, while their text is placed with
     * canvasWidth and canvasHeight.
     */
    private static int clipWidth, clipHeight;
    private String[] menuItems;
    private String[] endingLines;
    public static int bonusCount;
    /**
     * When skipFrame is false, the level screen calls fillScreen(frameDelay) between the map and
     * the scene sprites, so frameDelay is passed where the other calls pass a colour.
     */
    private static boolean skipFrame;
    private static int frameDelay;
    public static boolean flagY;
    private static Player music;
    /**
     * Credits page 0..2. It also indexes creditsText, so creditsText needs at least three entries.
     */
    private int creditsPhase = 0;
    /**
     * Vertical scroll of the credits picture in pixels. In phases 0 and 2, a value of 0 means
     * waiting for the first prompt.
     */
    private int creditsScroll = 0;
    private String[] creditsText;
    private boolean soundPlayed;
    /**
     * Set by either answer to the sound question. While true, the splash advances actionIndex
     * through actionTable once per frame.
     */
    private boolean musicEnabled;
    /**
     * Splash phase flag. While true, the logo shows on black for 20 frames.
     */
    private boolean flashing;
    /**
     * Splash phase flag. While true, the sound question waits for an answer.
     */
    private boolean askingSound;
    /**
     * Frame counter reused by every splash phase. A phase resets it to 0 when it ends.
     */
    private int splashTicks;
    private Image gameLogo;
    private Image soundAskImage;
    private Image background;
    private Image[] logoImages;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * leftHeld answers yes to the sound question, and rightHeld answers no, in addition to the key
     * bits.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    /**
     * Three x positions laid out around the screen centre by the init state.
     */
    private int[] buttonX;
    private int baseY;
    /**
     * actionIndex steps through actionTable during the splash, stops the phase at length - 1, and
     * is reset to 0 when the splash leaves for loading.
     */
    private int[][] actionTable;
    private static int actionIndex;
    private Image bannerImage;
    private Image gemImage;
    private boolean splashActive;
    /**
     * Passed to drawStatsPanel by state 14. It is 0 when the level was left with the 0x8000 bit
     * and 1 with the 0x10000 bit.
     */
    private int soundChoice;
    /**
     * While true, the tutorial banner runs. The level screen ignores its leave keys and draws the
     * teach hint, and state 2 draws the banner dialog until dialogIndex reaches 8.
     */
    public static boolean bannerShown;
    /**
     * One blurb per chapter, indexed by cycleCount in state 75.
     */
    private String[] chapterTexts;
    public static int dialogIndex;
    public static int animTick;
    /**
     * Pixel scroll of the chapter blurb in state 75. It resets to 0 after five text lines, and on
     * every chapter change.
     */
    private int chapterIndex;
    /**
     * Current chapter, 0..2, taken from levelIndex / 7 or changed in state 75.
     */
    private static int cycleCount;
    private Image iconImage;
    private Image numImage;
    /**
     * Images used by state 75. Index 1 is drawn full screen at 0,0, index 2 at a position chosen
     * by chapter, and index 3 at up to two fixed spots.
     */
    private Image[] choogImages;
    /**
     * Checked when state 75 is confirmed. A value of 14 opens the stats panel instead of starting
     * a game, and is reset to 0.
     */
    private int animFrame;
    private Image[] levelImages;
    /**
     * Frame counter of cut-scene 0x6b. Its range selects the phase: below 180, below 260, below
     * 350. Every counter in the group below is reused with a new meaning in each phase.
     */
    private int sceneTick;
    private int bobIndex;
    /**
     * Y offsets cycled one entry per frame to bob levelImages[1] in the first cut-scene phase.
     */
    private int[] bobOffsets;
    /**
     * Start point and spacing, per animation frame, of the five diagonal cells drawn in the first
     * cut-scene phase.
     */
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemySize;
    private int animationFrame;
    private int frameIndex;
    private int frameStep;
    private int levelIndex2;
    /**
     * Per-frame speed table for the slide-ins of cut-scene phases two and three. Indexes stop at
     * the last entry, so the final speed repeats.
     */
    private int[] jumpHeights;
    /**
     * x (fallOffsets) and y (fadeLevels) of each 25 px sprite frame in the first cut-scene phase.
     * A y of 240, 225 or 227 also selects the sheet column.
     */
    private int[] fallOffsets;
    private int[] fadeLevels;
    /**
     * Highest chapter reachable in state 75. Values below 2 also draw overlay images: two when it
     * is 0 or less, one when it is 1.
     */
    private static int bannerLevel;
    private String[] helpTexts;
    private int pageIndex2;
    private String[] aboutTexts;
    private int pageIndex22;

    /**
     * Performs one frame. It computes new key presses, binds graphics to gfx, sets the full clip
     * and the font, runs the case for screenState2, and then clears the held keys if asked. Any
     * exception is printed and swallowed, which skips the key clearing and the release of graphics
     * at the end; the next frame runs as usual.
     */
    private void drawScene(Graphics gfx) {
        // 本帧新按下的键
        gameKeyState = ~gameKeyMask & heldKeys;
        // New presses are bits set now but not last frame. E.g. previous 0x8000 and now 0x18000
        // give gameKeyState 0x10000. Updating the mask afterwards makes a held key count only on
        // its first frame.
        gameKeyMask = heldKeys;

        graphics = gfx;

        // DirectGraphics view of this frame's Graphics, obtained from DirectUtils for callers that
        // need its extra drawing calls.
        directGraphics = DirectUtils.getDirectGraphics(gfx);

        // Every frame starts with the full-screen clip; cases that narrow the clip restore it
        // themselves.
        setClipRect(0, 0, screenWidth, screenHeight);

        graphics.setFont(font);

        try {
            switch (screenState2) {
                // Exit confirmation, with yes drawn on the left and no on the right. The 49184 bit
                // mask moves on to the channel notice -6. The 0x10000 mask returns to the menu, or
                // to state 14 when exitFlag is set, and restarts the matching music.
                case -7:// 退出确认
                    Graphics g = graphics;

                    try {
                        // backdrop is loaded on first use and shared by the three exit screens. A
                        // load failure is ignored and leaves it null.
                        if (backdrop == null)
                            backdrop = Image.createImage("/last.png");
                    } catch (Exception ex) {
                    }
                    g.setClip(0, 0, clipWidth, clipHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, clipWidth, clipHeight);
                    g.setColor(0xffffff);
                    g.drawString("是否退出？", (canvasWidth - font.stringWidth("是否退出？")) >> 1, canvasHeight >> 1, 0);
                    g.drawString("是", 0, canvasHeight - 25, 0);
                    g.drawString("否", canvasWidth - font.stringWidth("否"), canvasHeight - 25, 0);
                    // Strings are centred with (width - stringWidth) >> 1, e.g. a width of 240 and
                    // a 60 px string give x 90.
                    if (isGameKeyDown(49184)) {
                        screenState2 = -6;
                    } else if (isGameKeyDown(0x10000)) {
                        // Drop the backdrop so the next exit screen loads it again.
                        backdrop = null;
                        if (!exitFlag) {
                            screenState2 = 5;
                            if (soundOn) {
                                playMusic("soundopen", true, 1);
                            }
                        } else {
                            screenState2 = 14;
                            if (soundOn)
                                playMusic("soundin", true, 1);
                        }
                    }
                    break;
                // Channel notice. The 49184 mask exits the game, and the 0x10000 mask goes to
                // state 0.
                case -6:
                    Graphics g2 = graphics;
                    try {
                        if (backdrop == null)
                            backdrop = Image.createImage("/last.png");
                    } catch (Exception e) {
                    }
                    g2.setClip(0, 0, clipWidth, clipHeight);
                    g2.setColor(0);
                    g2.fillRect(0, 0, clipWidth, clipHeight);
                    g2.drawImage(backdrop, 0, 0, 0);
                    g2.setColor(0xffffff);
                    g2.drawString("更多精彩游戏", (canvasWidth - font.stringWidth("更多精彩游戏")) >> 1, (canvasHeight >> 1) - 30, 0);
                    g2.drawString("尽在游戏频道", (canvasWidth - font.stringWidth("尽在游戏频道")) >> 1, canvasHeight >> 1, 0);
                    g2.drawString("wap.portal.example", (canvasWidth - font.stringWidth("wap.portal.example")) >> 1, (canvasHeight >> 1) + 30, 0);
                    g2.drawString("确定", 0, canvasHeight - 25, 0);
                    g2.drawString("退出", canvasWidth - font.stringWidth("确定") - 1, canvasHeight - 25, 0);
                    if (isGameKeyDown(49184)) {
                        cMIDlet.instance.exitGame();
                    } else if (isGameKeyDown(0x10000)) {
                        screenState2 = 0;
                    }
                    break;
                // Asks whether to visit the channel and exit. The 49184 mask clears active and
                // exits; the 0x10000 mask frees the backdrop, returns to the menu and restarts its
                // music.
                case -5:
                    Graphics g3 = graphics;
                    try {
                        if (backdrop == null)
                            backdrop = Image.createImage("/last.png");
                    } catch (Exception e) {
                    }
                    g3.setClip(0, 0, clipWidth, clipHeight);
                    g3.setColor(0);
                    g3.fillRect(0, 0, clipWidth, clipHeight);
                    g3.drawImage(backdrop, 0, 0, 0);
                    g3.setColor(0xffffff);
                    g3.drawString("确定访问游戏", (canvasWidth - font.stringWidth("确定访问游戏")) >> 1, (canvasHeight >> 1) - 30, 0);
                    g3.drawString("频道并退出？", (canvasWidth - font.stringWidth("频道并退出？")) >> 1, canvasHeight >> 1, 0);
                    g3.drawString("确定", 0, canvasHeight - 25, 0);
                    g3.drawString("返回", canvasWidth - font.stringWidth("确定") - 1, canvasHeight - 25, 0);
                    if (isGameKeyDown(49184)) {
                        active = false;
                        cMIDlet.instance.exitGame();
                    } else if (isGameKeyDown(0x10000)) {
                        backdrop = null;
                        screenState2 = 5;
                        if (soundOn)
                            playMusic("soundopen", true, 1);
                    }
                    break;
                // Blank screen: cleared black, then filled again, white only when menuIndex is 2.
                case 1:
                    GameCanvas gameCanvas = this;
                    //清屏
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (menuIndex != 3 && menuIndex == 2) {
                        gameCanvas.fillScreen(0xffffff);
                    } else {
                        gameCanvas.fillScreen(0x000000);
                    }
                    break;
                // Chapter restart. While the banner tutorial runs, each frame draws the banner
                // dialog until dialogIndex reaches 8; then the tutorial images and flag are
                // dropped, the chapter is rebuilt, and updateState runs.
                case 2:
                    if (bannerShown) {
                        if (dialogIndex == 8) {
                            numImage = null;
                            iconImage = null;
                            bannerShown = false;
                            dialogIndex = 0;
                            // Copy the stored values into slots 1 and 3 before the chapter
                            // restarts.
                            frameOffsets[1] = frameOffsets[2];
                            frameOffsets[3] = frameOffsets[4];
                            // Chapter from level: levelIndex 9 gives cycleCount 1, so
                            // menuPositions[1] becomes 60. A levelIndex of 21 or more gives a
                            // chapter with no case, which leaves menuPositions as it was.
                            switch (cycleCount = levelIndex / 7) {
                                case 0:
                                    menuPositions[1] = 30;
                                    menuPositions[2] = 367;
                                    break;
                                case 1:
                                    menuPositions[1] = 60;
                                    menuPositions[2] = 367;
                                    break;
                                case 2:
                                    menuPositions[1] = 60;
                                    menuPositions[2] = 367;
                                    break;
                            }
                            // Rewind to the chapter's first level, e.g. 9 becomes 7.
                            levelIndex = 7 * cycleCount;
                            updateState();
                        } else {
                            drawBannerDialog();
                        }
                    } else {
                        updateState();
                    }
                    break;
                // Loading runs one resource step per frame, so each frame can still show the
                // loading text.
                case 3:
                    GameCanvas gameCanvas2 = this;
                    if (initTicks <= 0) {
                        gameCanvas2.fillScreen(0x000000);
                        initTicks = 1;
                    }
                    // 分步加载资源
                    int i2 = loadStep;
                    // Step 0 loads nothing; it only puts the loading text on screen before the
                    // first heavy step.
                    if (i2 == 0) {
                    } else if (i2 == 1) {
                        gameCanvas2.loadImagesForState(3);
                    } else if (i2 == 2) {
                        scene = new Scene();
                    } else if (i2 >= 3 && i2 <= 4) {
                        if (i2 == 3) {
                            gameCanvas2.loadLevelData();
                        } else {
                            // Buffer is the screen plus two tiles each way, rounded down to a tile
                            // multiple. With width 240 and tileSize 16: (240 + 32) & ~15 = 272.
                            // The height is (320 - 16 + 32) & ~15 = 336.
                            bufferWidth = (screenWidth + (tileSize << 1)) & ~(tileSize - 1);//对齐到图块大小
                            bufferHeight = (screenHeight - 16 + (tileHeight << 1)) & ~(tileHeight - 1);
                            backBuffer = Image.createImage(bufferWidth, bufferHeight);
                            // The Graphics is stored first, then wrapped in DirectGraphics, so
                            // both draw into backBuffer.
                            bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics = backBuffer.getGraphics());
                        }
                    } else {
                        // Past step 4, loading is done: go to the menu and break before the
                        // loading text is drawn.
                        screenState2 = 5;
                        if (soundOn) {
                            gameCanvas2.playMusic("soundopen", true, 1);
                        }
                        initTicks = 1;
                        break;
                    }
                    gameCanvas2.fillScreen(0x000000);

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    // Centred as if it were six glyphs wide, using one CJK glyph's width times
                    // six.
                    graphics.drawString("正在加载中...", (screenWidth - font.charWidth('哈') * 6) >> 1,
                            (screenHeight - fontHeight) >> 1, 0);
                    // Reached only when the step did not throw. An exception jumps to the catch
                    // and leaves loadStep as it was, so the same step is tried again next frame.
                    loadStep++;
                    break;
                // Shows the current levelIndex in red on black. This state reads no keys, so it
                // only changes when other code changes screenState2.
                case 4:
                    GameCanvas gameCanvas3 = this;
                    setClipRect(0, 0, screenWidth, screenHeight);
                    gameCanvas3.fillScreen(0x000000);
                    graphics.setColor(0xff0000);
                    graphics.drawString("请选择关卡：" + levelIndex, 0, screenHeight / 2, 0);
                    break;
                case 5:
                    updateMenu();
                    break;
                // Level play. While a dialog is up, only the map, the scene and the dialog are
                // drawn, and the scene is not updated.
                case 7:
                    GameCanvas gameCanvas6 = this;
                    if (dialogActive) {
                        gameCanvas6.drawMap(Scene.viewX, Scene.viewY);
                        Scene.render();
                        gameCanvas6.drawDialog();
                    } else {
                        // Either leave key opens the stats panel (14) and records which one it was
                        // in soundChoice. While the banner shows, the break ends the whole frame
                        // before the scene is updated or drawn.
                        if (isGameKeyDown(0x8000)) {
                            if (bannerShown) {
                                break;
                            }
                            screenState2 = 14;
                            gameCanvas6.loadImagesForState(1);
                            gameCanvas6.soundChoice = 0;
                        }
                        if (isGameKeyDown(0x10000)) {
                            if (bannerShown) {
                                break;
                            }
                            gameCanvas6.loadImagesForState(1);
                            screenState2 = 14;
                            gameCanvas6.soundChoice = 1;
                        }
                        // Draw order matters: the map first, then the optional fill, then the
                        // scene sprites, floating numbers and status bar on top.
                        scene.update();
                        gameCanvas6.drawMap(Scene.viewX, Scene.viewY);
                        if (!skipFrame) {
                            gameCanvas6.fillScreen(frameDelay);
                        }
                        Scene.render();
                        gameCanvas6.drawExpFloats();
                        gameCanvas6.drawStatusBar();
                        // Restore the full clip before the hint and fade, because the calls above
                        // may have narrowed it.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // The teach hint shows only while the banner tutorial is on and
                        // dialogIndex is at most 8.
                        if (bannerShown && dialogIndex <= 8)
                            gameCanvas6.drawTeachHint();
                        if (flagS) {
                            // fadeTransition gets screenWidth / 16 (15 on a 240 px screen) and 3.
                            gameCanvas6.fadeTransition(screenWidth / 16, 3);
                        }
                    }
                    break;
                case 9:
                    drawMenu();
                    break;
                case 11:
                    updatePageMenu();
                    break;
                case 12:
                    // The story text is rewrapped every frame to half the screen width and handed
                    // to drawScrollText. The result is stored in menuItems.
                    menuItems = wrapText("传说在几千年前,黑暗王朝的使节满载着黄金路过这片海域时,不幸遇到了强烈的暴风雨,沉入海底,有人说,他们遇到并没有遇到暴风雨,而是亡灵的召唤...几千年来,无数人为了找寻那份宝藏而葬身这片海域,但灵魂却久久不能安息...人们把那个充满恐惧与邪恶的地方称为黑暗之海...", screenWidth >> 1);
                    drawScrollText(menuItems);
                    break;
                case 13:
                    // The ending text contains a '\n' before its last phrase, which wrapText
                    // receives as part of the string.
                    endingLines = wrapText("幽灵大魔王死后,突然间海域上的黑气散去,船长的尸体也瞬间蒸发.船长帕克找到了传说中的宝藏,但是,是什么让亡灵船长在这里守护了几千年?他的背后还隐藏着什么呢?\n未完待续", screenWidth >> 1);
                    drawScrollText(endingLines);
                    break;
                case 14:
                    // soundChoice tells the panel which key led here from the level.
                    drawStatsPanel(soundChoice);
                    break;
                // Chapter select. It draws the backdrop, a scrolling blurb for the chapter, a
                // chapter marker and overlays, then handles chapter change, confirm and cancel.
                case 75:
                    graphics.drawImage(choogImages[1], 0, 0, 0);
                    String[] text = wrapText(chapterTexts[cycleCount], 190);
                    graphics.setColor(0);

                    // The blurb is clipped to the strip from y 240 to 312.
                    graphics.setClip(0, 240, screenWidth, 72);

                    for(int i = 0; i < text.length; ++i) {
                        // Anchor 0x11 is horizontal centre and top. Each line is drawn twice, five
                        // line heights apart, so the text wraps around with no gap while it
                        // scrolls.
                        graphics.drawString(text[i], screenWidth >> 1, 245 + i * font.getHeight() - chapterIndex, 0x11);
                        graphics.drawString(text[i], screenWidth >> 1, 245 + (i + 5) * font.getHeight() - chapterIndex, 0x11);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    switch(cycleCount) {
                        case 0:
                            graphics.drawImage(choogImages[2], 19, 146, 0);
                            break;
                        case 1:
                            graphics.drawImage(choogImages[2], 68, 78, 0);
                            break;
                        case 2:
                            graphics.drawImage(choogImages[2], 129, 82, 0);
                    }

                    // bannerLevel 0 or less draws both overlays, 1 draws only the second, and 2 or
                    // more draws none.
                    if (bannerLevel < 2) {
                        if (bannerLevel <= 0) {
                            graphics.drawImage(choogImages[3], 60, 90, 0);
                        }

                        graphics.drawImage(choogImages[3], 123, 92, 0);
                    }

                    drawBottomBar(buttonImages[1], buttonImages[2]);
                    // The blurb scrolls one pixel every second frame. animTick alternates 1, 0
                    // because it is zeroed whenever the increment makes it even.
                    if (++animTick % 2 == 0) {
                        animTick = 0;
                        ++this.chapterIndex;
                    }

                    // After five lines of scroll, the second copy sits where the first started, so
                    // the reset is seamless. With a 16 px font that is at 81 px, about 162 frames.
                    if (chapterIndex > font.getHeight() * 5) {
                        chapterIndex = 0;
                    }

                    // The 8256 mask moves to the next chapter, limited by bannerLevel and by 2.
                    // The 4112 mask moves back, down to 0. Either change restarts the blurb
                    // scroll.
                    if (isGameKeyDown(8256)) {// 8256
                        chapterIndex = 0;
                        animTick = 0;
                        if (cycleCount < bannerLevel && cycleCount < 2) {
                            ++cycleCount;
                        }
                    } else if (isGameKeyDown(4112)) { //4112
                        chapterIndex = 0;
                        animTick = 0;
                        if (cycleCount > 0) {
                            --cycleCount;
                        }
                    }

                    // Confirm loads the images, resets the scene and frees the images with
                    // releaseImages(0). It then opens the stats panel when animFrame is 14, or
                    // starts the game otherwise.
                    if (isGameKeyDown(65536)) { //65536
                        int i = levelIndex;
                        loadImages();
                        Scene.reset();
                        chapterIndex = animTick = 0;
                        releaseImages(0);
                        if (animFrame == 14) {
                            screenState2 = 14;
                            animFrame = 0;
                            loadImagesForState(1);
                        } else {
                            startGame();
                        }
                    } else if (isGameKeyDown(32768) || isGameKeyDown(16416)) { //32768  16416
                        chapterIndex = animTick = 0;
                        screenState2 = 2;
                        flagY = false;
                        frameOffsets[1] = frameOffsets[2];
                        frameOffsets[3] = frameOffsets[4];
                        releaseImages(0);
                        switch(cycleCount) {
                            case 0:
                                menuPositions[1] = 30;
                                menuPositions[2] = 367;
                                break;
                            case 1:
                                menuPositions[1] = 60;
                                menuPositions[2] = 367;
                                break;
                            case 2:
                                menuPositions[1] = 70;
                                menuPositions[2] = 367;
                        }
                        levelIndex = 7 * cycleCount;
                    }
                    break;
                // Pause screen. The 0x10000 mask resumes: it restores savedState and savedSound
                // and picks the music by where play was. A pendingState of 14 or 5 then overrides
                // the restored state and is cleared.
                case 0x65:// 暂停
                    Graphics g8 = graphics;
                    g8.setClip(0, 0, screenWidth, screenHeight);
                    g8.setColor(0);
                    g8.fillRect(0, 0, screenWidth, screenHeight);
                    g8.setColor(0xffffff);
                    g8.drawString("暂停", screenWidth / 2 - 10, screenHeight / 2 - 10, 0);
                    g8.drawString("返回", screenWidth - 48, screenHeight - 28, 0);
                    if (isGameKeyDown(0x10000)) {
                        active = true;

                        screenState2 = savedState;
                        soundOn = savedSound;
                        if (soundOn) {
                            // Menu music plays unless play returns to the level or the stats
                            // panel. In those cases a pendingState of 0x6b still gets menu music,
                            // and anything else gets the in-game track.
                            if (pendingState != 7 && savedState != 7 && savedState != 14) {
                                playMusic("soundopen", true, 1);
                            } else if (pendingState == 0x6b) {
                                playMusic("soundopen", true, 1);
                            } else {
                                playMusic("soundin", true, 1);
                            }
                        }
                        if (pendingState == 14 || pendingState == 5) {
                            screenState2 = pendingState;
                            pendingState = 0;
                        }
                    }
                    break;
                // Credits in three phases: phase 0 scrolls the picture up, phase 1 scrolls it back
                // down, and phase 2 scrolls up again. Each phase waits for Dialog prompts at its
                // start and end. Black bars above y 34 and from y 178 down leave a 144 px window.
                case 0x67:
                    Graphics g9 = graphics;
                    GameCanvas gameCanvas7 = this;
                    switch (creditsPhase) {
                        case 0:
                            drawImageClipped(null, 0, 34 - gameCanvas7.creditsScroll, screenWidth, screenHeight, 0, 0);
                            g9.setClip(0, 0, screenWidth, screenHeight);
                            g9.setColor(0);
                            g9.fillRect(0, 0, screenWidth, 34);
                            g9.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            // A creditsScroll of 0 means waiting; the first prompt starts the
                            // scroll by setting it to 1.
                            if (gameCanvas7.creditsScroll == 0 && Dialog.showPrompt(g9, false, 0)) {
                                gameCanvas7.creditsScroll = 1;
                            }
                            if (gameCanvas7.creditsScroll >= ((Image) null).getHeight() - 5 - 144) {
                                // At the end, both MenuController.isReady and a second prompt are
                                // needed before the next phase.
                                if (MenuController.isReady() && Dialog.showPrompt(g9, true, 2)) {
                                    gameCanvas7.creditsPhase++;
                                    MenuController.reset();
                                }
                            } else if (gameCanvas7.creditsScroll != 0) {
                                gameCanvas7.creditsScroll++;
                            }
                            break;
                        case 1:
                            drawImageClipped(null, 0, 34 - gameCanvas7.creditsScroll, screenWidth, screenHeight, 0, 0);
                            g9.setClip(0, 0, screenWidth, screenHeight);
                            g9.setColor(0);
                            g9.fillRect(0, 0, screenWidth, 34);
                            g9.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            // Phase 1 treats 143 as its waiting value. After a prompt it counts
                            // down by one per frame to 0, then waits for the end prompts.
                            if (gameCanvas7.creditsScroll == 143 && Dialog.showPrompt(g9, false, 0)) {
                                gameCanvas7.creditsScroll = 142;
                            }
                            if (gameCanvas7.creditsScroll == 0) {
                                if (MenuController.isReady() && Dialog.showPrompt(g9, true, 2)) {
                                    gameCanvas7.creditsScroll = 0;
                                    gameCanvas7.creditsPhase++;
                                    MenuController.reset();
                                }
                            } else if (gameCanvas7.creditsScroll != 143) {
                                gameCanvas7.creditsScroll--;
                            }
                            break;
                        case 2:
                            drawImageClipped(null, 0, 34 - gameCanvas7.creditsScroll, screenWidth, screenHeight, 0, 0);
                            g9.setClip(0, 0, screenWidth, screenHeight);
                            g9.setColor(0);
                            g9.fillRect(0, 0, screenWidth, 34);
                            g9.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            if (gameCanvas7.creditsScroll == 0 && Dialog.showPrompt(g9, false, 0)) {
                                gameCanvas7.creditsScroll = 1;
                            }
                            if (gameCanvas7.creditsScroll >= ((Image) null).getHeight() - 5 - 190) {
                                if (MenuController.isReady() && Dialog.showPrompt(g9, true, 2)) {
                                    // The last phase returns to state 2 at level 17, chapter 2 by
                                    // levelIndex / 7, with its own menuPositions.
                                    gameCanvas7.creditsScroll = 0;
                                    screenState2 = 2;
                                    levelIndex = 17;
                                    menuPositions[0] = 0;
                                    menuPositions[1] = 144;
                                    menuPositions[2] = 527;
                                    MenuController.reset();
                                }
                            } else if (gameCanvas7.creditsScroll != 0) {
                                gameCanvas7.creditsScroll++;
                            }
                            break;
                    }
                    g9.setClip(0, 0, screenWidth, screenHeight);
                    // creditsPhase also selects the caption, drawn in white in a box 20 px from
                    // each side and 120 px high near the bottom.
                    MenuController.drawWrappedText(g9, gameCanvas7.creditsText[gameCanvas7.creditsPhase],
                            20, screenHeight - 130, screenWidth - 40, 120, 0xffffff, 1, 1);
                    break;
                // Warns that a new game clears saved progress. Yes deletes the record store,
                // ignoring a store that does not exist, and then calls loadProgress. The 0x10000
                // bit starts the game instead.
                case 0x68:
                    GameCanvas gameCanvas8 = this;
                    gameCanvas8.fillScreen(0x000000);
                    graphics.setColor(0xffffff);
                    graphics.setFont(font);
                    graphics.drawString("开始新的游戏将会清空", screenWidth >> 1, 0x2, 0x11);
                    graphics.drawString("以前的游戏记录，包括", screenWidth >> 1, 0x16, 0x11);
                    graphics.drawString("关卡和等级。是否开始", screenWidth >> 1, 0x2a, 0x11);
                    graphics.drawString("新的游戏？", screenWidth >> 1, 0x3e, 0x11);
                    drawSoftKeys("是", "否");
                    if (isGameKeyDown(0x8000)) {
                        try {
                            RecordStore.deleteRecordStore("wudangkkkk999");
                        } catch (RecordStoreNotFoundException ex) {
                        } catch (RecordStoreException ex) {
                        }
                        bannerShown = false;
                        // If loadProgress still returns true, the screen stays here. Otherwise
                        // bonusCount is zeroed and play moves to 0x4b, which is 75, the chapter
                        // select.
                        if (loadProgress()) {
                            screenState2 = 0x68;
                            gameCanvas8.resetLevel();
                            break;
                        } else {
                            bonusCount = 0;
                            gameCanvas8.resetLevel();
                            gameCanvas8.setState(0x4b);
                            screenState2 = 0x4b;
                            MenuController.reset();
                        }
                    } else if ((gameKeyState & 0x10000) != 0) {
                        gameCanvas8.startGame();
                    }
                    break;
                // Intro cut-scene driven by sceneTick. Below 180 it shows a backdrop with an
                // animated sprite, a bobbing image and diagonal cells. From 180 to 259 two images
                // slide in vertically, and from 260 to 349 two images slide in from the right.
                // After that a prompt goes to the menu.
                case 0x6b:
                    GameCanvas gameCanvas9 = this;
                    gameCanvas9.fillScreen(0x000000);
                    if (gameCanvas9.sceneTick < 0xb4) {
                        graphics.drawImage(gameCanvas9.levelImages[0], 0, 0, 0);
                        if (gameCanvas9.sceneTick > 6 && gameCanvas9.sceneTick < 140) {
                            // A sprite y of 240, 225 or 227 picks sheet column 1, 2 or 3. Each
                            // column is 25 px wide, so the image is shifted left by frameStep * 25
                            // inside a 25 x 25 clip.
                            if (gameCanvas9.fadeLevels[gameCanvas9.frameIndex] == 240) {
                                gameCanvas9.frameStep = 0x1;
                            } else if (gameCanvas9.fadeLevels[gameCanvas9.frameIndex] == 0xe1) {
                                gameCanvas9.frameStep = 0x2;
                            } else if (gameCanvas9.fadeLevels[gameCanvas9.frameIndex] == 0xe3) {
                                gameCanvas9.frameStep = 0x3;
                            }
                            // Ticks 7..59 play the sprite at its own position, and ticks 71..139
                            // replay it 150 px further left. Ticks 60..70 draw no sprite.
                            if (gameCanvas9.sceneTick < 0x3c) {
                                graphics.setClip(gameCanvas9.fallOffsets[gameCanvas9.frameIndex], gameCanvas9.fadeLevels[gameCanvas9.frameIndex], 0x19, 0x19);
                                graphics.drawImage(gameCanvas9.levelImages[0x3], gameCanvas9.fallOffsets[gameCanvas9.frameIndex] - gameCanvas9.frameStep * 0x19, gameCanvas9.fadeLevels[gameCanvas9.frameIndex], 0);
                                // For sprite frames 4..6, a second 24 px sprite alternates between
                                // its two columns at x 190, y 244.
                                if (gameCanvas9.frameIndex >= 0x4 && gameCanvas9.frameIndex <= 0x6) {
                                    graphics.setClip(0xbe, 0xf4, 0x18, 0x18);
                                    graphics.drawImage(gameCanvas9.levelImages[0x5], 0xbe - (gameCanvas9.frameIndex % 2 == 0 ? 0x18 : 0), 0xf4, 0);
                                }
                                // levelIndex2 divides the rate, so frameIndex advances once every
                                // five frames.
                                if (gameCanvas9.levelIndex2++ % 5 == 0) {
                                    gameCanvas9.frameIndex++;
                                }
                                // Running out of frames or reaching tick 59 moves sceneTick to 60
                                // (61 after the increment at the end) and rewinds the counters for
                                // the replay.
                                if (gameCanvas9.frameIndex == gameCanvas9.fadeLevels.length || gameCanvas9.sceneTick == 0x3b) {
                                    gameCanvas9.sceneTick = 0x3c;
                                    gameCanvas9.frameIndex = 0;
                                    gameCanvas9.frameStep = 0;
                                    gameCanvas9.levelIndex2 = 0;
                                }
                            } else {
                                if (gameCanvas9.sceneTick > 0x46) {
                                    graphics.setClip(gameCanvas9.fallOffsets[gameCanvas9.frameIndex] - 0x96, gameCanvas9.fadeLevels[gameCanvas9.frameIndex], 0x19, 0x19);
                                    graphics.drawImage(gameCanvas9.levelImages[0x3], gameCanvas9.fallOffsets[gameCanvas9.frameIndex] - gameCanvas9.frameStep * 0x19 - 0x96, gameCanvas9.fadeLevels[gameCanvas9.frameIndex], 0);
                                    if (gameCanvas9.levelIndex2++ % 5 == 0) {
                                        gameCanvas9.frameIndex++;
                                    }
                                    // Ends the replay by moving sceneTick to 140, which stops the
                                    // sprite block on later frames.
                                    if (gameCanvas9.frameIndex == gameCanvas9.fadeLevels.length || gameCanvas9.sceneTick == 0x8b) {
                                        gameCanvas9.sceneTick = 0x8c;
                                        gameCanvas9.levelIndex2 = 0;
                                    }
                                }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Bob levelImages[1] by cycling through bobOffsets, one entry per frame,
                        // wrapping to 0.
                        graphics.drawImage(gameCanvas9.levelImages[1], 0x2d, 0xa7 + gameCanvas9.bobOffsets[gameCanvas9.bobIndex], 0);
                        gameCanvas9.bobIndex++;
                        if (gameCanvas9.bobIndex >= gameCanvas9.bobOffsets.length) {
                            gameCanvas9.bobIndex = 0;
                        }
                        graphics.drawImage(gameCanvas9.levelImages[2], 0, screenHeight - 70, 0);
                        // From tick 7, draw five 23 px cells along a diagonal, each step
                        // (enemySize + 23) right and up. The image is shifted left by i * 23, so
                        // cell i shows frame i of the strip. E.g. i = 2 clips at enemyX + 2 *
                        // (size + 23) and draws the image 46 px to the left of that.
                        if (gameCanvas9.sceneTick > 6 && gameCanvas9.animationFrame < gameCanvas9.enemyX.length) {
                            for (int i = 0; i < 5; i++) {
                                graphics.setClip(gameCanvas9.enemyX[gameCanvas9.animationFrame] + (gameCanvas9.enemySize[gameCanvas9.animationFrame] + 0x17) * i, gameCanvas9.enemyY[gameCanvas9.animationFrame] - (gameCanvas9.enemySize[gameCanvas9.animationFrame] + 0x17) * i, 0x17, 0x17);
                                graphics.drawImage(gameCanvas9.levelImages[4], gameCanvas9.enemyX[gameCanvas9.animationFrame] + (gameCanvas9.enemySize[gameCanvas9.animationFrame] + 0x17) * i - i * 0x17, gameCanvas9.enemyY[gameCanvas9.animationFrame] - (gameCanvas9.enemySize[gameCanvas9.animationFrame] + 0x17) * i, 0);
                            }
                            // Advance to the next cell set every third tick; every 90 ticks it
                            // goes back to the first set.
                            if (gameCanvas9.sceneTick % 3 == 0) {
                                gameCanvas9.animationFrame++;
                            }
                        }
                        if (gameCanvas9.sceneTick % 90 == 0) {
                            gameCanvas9.animationFrame = 0;
                        }
                        // After tick 150, a Dialog prompt skips to phase two and clears the
                        // counters that phase reuses.
                        if (gameCanvas9.sceneTick > 0x96) {
                            if (Dialog.showPrompt(graphics, true, 2)) {
                                gameCanvas9.sceneTick = 0xb4;
                                gameCanvas9.animationFrame = 0;
                                gameCanvas9.frameIndex = 0;
                                gameCanvas9.frameStep = 0;
                                gameCanvas9.bobIndex = 0;
                            }
                        }
                    } else if (gameCanvas9.sceneTick < 0x104) {
                        // Phase two: animationFrame grows by jumpHeights entries until it reaches
                        // screenHeight, then stays clamped. frameIndex stops at the last table
                        // entry.
                        if (gameCanvas9.animationFrame < screenHeight) {
                            gameCanvas9.animationFrame += gameCanvas9.jumpHeights[gameCanvas9.frameIndex];
                            if (gameCanvas9.frameIndex < gameCanvas9.jumpHeights.length - 1) {
                                gameCanvas9.frameIndex++;
                            }
                        } else {
                            gameCanvas9.animationFrame = screenHeight;
                        }
                        // Anchor 0x11 is horizontal centre and top. After tick 240, levelIndex2
                        // grows by 15 per frame and moves both images left.
                        graphics.drawImage(gameCanvas9.levelImages[6], (screenWidth >> 1) - gameCanvas9.levelIndex2, screenHeight - gameCanvas9.animationFrame, 0x11);
                        // Once the first image is past step 7, the second drops from y 0 to 50,
                        // using jumpHeights from index 8 on.
                        if (gameCanvas9.frameIndex > 0x7) {
                            graphics.drawImage(gameCanvas9.levelImages[7], (screenWidth >> 1) - gameCanvas9.levelIndex2, gameCanvas9.bobIndex, 0x11);
                            if (gameCanvas9.bobIndex < 0x32) {
                                gameCanvas9.bobIndex += gameCanvas9.jumpHeights[gameCanvas9.frameStep + 0x8];
                                if (gameCanvas9.frameStep + 0x8 < gameCanvas9.jumpHeights.length - 1) {
                                    gameCanvas9.frameStep++;
                                }
                            } else {
                                gameCanvas9.bobIndex = 0x32;
                            }
                        }
                        if (gameCanvas9.sceneTick > 0xf0) {
                            gameCanvas9.levelIndex2 += 0xf;
                        }
                        // The last tick of phase two rewinds the shared counters for phase three.
                        if (gameCanvas9.sceneTick == 0x103) {
                            gameCanvas9.animationFrame = 0;
                            gameCanvas9.frameIndex = 0;
                            gameCanvas9.frameStep = 0;
                            gameCanvas9.bobIndex = 0;
                            gameCanvas9.levelIndex2 = 0;
                        }
                    } else if (gameCanvas9.sceneTick < 0x15e) {
                        // Phase three uses the same slide, but horizontally from the right edge to
                        // the centre, with jumpHeights from index 4 on.
                        if (gameCanvas9.animationFrame < screenWidth >> 1) {
                            gameCanvas9.animationFrame += gameCanvas9.jumpHeights[gameCanvas9.frameIndex + 0x4];
                            if (gameCanvas9.frameIndex + 0x4 < gameCanvas9.jumpHeights.length - 1) {
                                gameCanvas9.frameIndex++;
                            }
                        } else {
                            gameCanvas9.animationFrame = screenWidth >> 1;
                        }
                        graphics.drawImage(gameCanvas9.levelImages[8], screenWidth - gameCanvas9.animationFrame, 0, 0x11);
                        if (gameCanvas9.frameIndex > 0x4) {
                            if (gameCanvas9.levelIndex2 < screenWidth >> 1) {
                                gameCanvas9.levelIndex2 += gameCanvas9.jumpHeights[gameCanvas9.frameStep + 0x4];
                                if (gameCanvas9.frameStep + 0x4 < gameCanvas9.jumpHeights.length - 1) {
                                    gameCanvas9.frameStep++;
                                }
                            } else {
                                gameCanvas9.levelIndex2 = screenWidth >> 1;
                            }
                            graphics.drawImage(gameCanvas9.levelImages[9], screenWidth - gameCanvas9.levelIndex2, 0x28, 0x11);
                        }
                        // After tick 320, a prompt leaves for the menu and frees the cut-scene
                        // images.
                        if (gameCanvas9.sceneTick > 0x140 && Dialog.showPrompt(graphics, true, 2)) {
                            screenState2 = 5;
                            gameCanvas9.releaseImages(0x3);
                        }
                    }
                    // sceneTick keeps counting after 350, and from then on only the black fill is
                    // drawn.
                    gameCanvas9.sceneTick++;
                    break;
                case 0x9b:
                    Graphics g10 = gfx;
                    GameCanvas gameCanvas10 = this;
                    g10.setColor(0);
                    g10.fillRect(0, 0, gameCanvas10.canvasWidth, gameCanvas10.canvasHeight);
                    // Graphics.setColor keeps only the low 24 bits, so 0xFFFFFFFF draws white.
                    g10.setColor(0xFFFFFFFF);
                    switch (gameCanvas10.pageIndex2) {
                        case 0:
                            for (int i = 0; i < 6; i++) {
                                g10.drawString(gameCanvas10.helpTexts[i],
                                        (gameCanvas10.canvasWidth - font.stringWidth(gameCanvas10.helpTexts[i])) >> 1, 10 + i * 20, 0);
                            }
                            break;
                        case 1:
                            int i5 = 1;
                            for (int i3 = 6; i3 < 13; i3++) {
                                g10.drawString(gameCanvas10.helpTexts[i3],
                                        (gameCanvas10.canvasWidth - font.stringWidth(gameCanvas10.helpTexts[i3])) >> 1, 10 + i5 * 20, 0);
                                i5++;
                            }
                            break;
                    }
                    if (gameCanvas10.pageIndex2 == 0) {
                        g10.drawString("下一页", 0, gameCanvas10.canvasHeight - 20, 0);
                    } else {
                        g10.drawString("上一页", 0, gameCanvas10.canvasHeight - 20, 0);
                    }
                    g10.drawString("返回", gameCanvas10.canvasWidth - 40, gameCanvas10.canvasHeight - 25, 0);

                    if (isGameKeyDown(0x8000)) {
                        gameCanvas10.pageIndex2++;
                        // Wraps 1 back to 0, so the same key both advances and returns to the
                        // first page.
                        gameCanvas10.pageIndex2 = gameCanvas10.pageIndex2 > 1 ? 0 : gameCanvas10.pageIndex2;
                    } else {
                        if (isGameKeyDown(0x10000)) {
                            if (gameCanvas10.exitFlag) {
                                gameCanvas10.exitFlag = false;
                                screenState2 = 5;
                            } else {
                                screenState2 = 14;
                            }
                        }
                    }
                    break;
                case 0x9c:
                    Graphics g13 = gfx;
                    GameCanvas gameCanvas12 = this;
                    g13.setColor(0);
                    g13.fillRect(0, 0, gameCanvas12.canvasWidth, gameCanvas12.canvasHeight);
                    g13.setColor(0xFFFFFFFF);
                    int i8 = 1;
                    switch (gameCanvas12.pageIndex22) {
                        case 0:
                            for (int i6 = 0; i6 < 5; i6++) {
                                g13.drawString(gameCanvas12.aboutTexts[i6],
                                        (gameCanvas12.canvasWidth - font.stringWidth(gameCanvas12.aboutTexts[i6])) >> 1, 10 + i6 * 20, 0);
                            }
                            break;
                        case 1:
                            for (int i4 = 5; i4 < 8; i4++) {
                                g13.drawString(gameCanvas12.aboutTexts[i4],
                                        (gameCanvas12.canvasWidth - font.stringWidth(gameCanvas12.aboutTexts[i4])) >> 1, 10 + i8 * 20, 0);
                                i8++;
                            }
                            break;
                    }
                    if (gameCanvas12.pageIndex22 == 0) {
                        g13.drawString("下一页", 0, gameCanvas12.canvasHeight - 20, 0);
                    } else {
                        g13.drawString("上一页", 0, gameCanvas12.canvasHeight - 20, 0);
                    }
                    g13.drawString("返回", gameCanvas12.canvasWidth - 40, gameCanvas12.canvasHeight - 25, 0);
                    if (isGameKeyDown(0x8000)) {
                        gameCanvas12.pageIndex22++;
                        gameCanvas12.pageIndex22 = gameCanvas12.pageIndex22 > 1 ? 0 : gameCanvas12.pageIndex22;
                    } else if (isGameKeyDown(0x10000)) {
                        screenState2 = 5;
                    }
                    break;
                // Sound question outside the splash. Either answer goes to loading (3) and sets
                // soundOn; only yes starts music. It reads the new-press bits directly.
                case 0xd8:
                    GameCanvas aa = this;
                    aa.fillScreen(0);
                    drawText("是否开启音乐？", -1, screenHeight - fontHeight - 12, 0xffe45f, 0);
                    drawSoftKeys("是", "否");
                    if ((gameKeyState & 0x8000) != 0) {
                        screenState2 = 0x3;
                        soundOn = true;
                        aa.playMusic("soundopen", true, 1);
                    } else if ((gameKeyState & 0x10000) != 0) {
                        screenState2 = 0x3;
                        soundOn = false;
                    }
                    break;
                // Return-to-menu prompt. The 0x10000 mask goes back to pendingState; the 0x8000
                // mask clears it and calls startGame.
                case 0x1f4:
                    fillScreen(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString("是否返回主菜单？", screenWidth >> 1, 0x3e, 0x11);
                    drawSoftKeys("是", "否");
                    if (isGameKeyDown(0x10000)) {
                        screenState2 = pendingState;
                        pendingState = 0;
                    } else if (isGameKeyDown(0x8000)) {
                        pendingState = 0;
                        startGame();
                    }
                    break;
                // One-frame init. It copies the screen size, loads the splash images for that
                // width and lays out the buttons, then hands over to 0x3e4 on the next frame. Load
                // errors are ignored, so the splash goes on with whatever images loaded.
                case 0x3e3:
                    GameCanvas gameCanvas4 = this;
                    gameCanvas4.fillScreen(0x000000);
                    canvasWidth = screenWidth;
                    gameCanvas4.canvasHeight = screenHeight;
                    // A 128 px wide screen takes the short splash, with only the logo and two
                    // plates.
                    if (gameCanvas4.canvasWidth == 128) {//判断屏幕宽度大小
                        gameCanvas4.splashActive = true;
                        try {
                            gameCanvas4.logoImages = new Image[6];
                            gameCanvas4.gameLogo = Image.createImage("/gameLogo.png");//Logo
                            gameCanvas4.logoImages[2] = Image.createImage("/logo2.png");
                            gameCanvas4.logoImages[4] = Image.createImage("/logo4.png");
                        } catch (Exception err) {
                        }
                    } else {
                        try {
                            gameCanvas4.gameLogo = Image.createImage("/gameLogo.png");
                            gameCanvas4.background = Image.createImage("/d_bg.png");//闪屏背景
                            gameCanvas4.soundAskImage = Image.createImage("/d_soundAsk.png");//音乐询问贴图
                            gameCanvas4.logoImages = new Image[6];
                            for (int k = 0; k < 6; k++) {
                                gameCanvas4.logoImages[k] = Image.createImage("/logo" + k + ".png");
                            }
                            gameCanvas4.bannerImage = Image.createImage("/logo51.png");
                            gameCanvas4.gemImage = Image.createImage("/logo52.png");
                        } catch (Exception err) {
                            System.out.println("there is a error when init");
                        }

                        // Button spacing is 70 at width 240 and 53 otherwise. Width 240 gives
                        // buttonX 48, 120, 190, and a 320 px height gives baseY 80.
                        int length;
                        if (gameCanvas4.canvasWidth == 240) {
                            length = 70;
                        } else {
                            length = 53;
                        }

                        gameCanvas4.buttonX[0] = gameCanvas4.canvasWidth / 2 - (2 + length);//按键
                        gameCanvas4.buttonX[1] = gameCanvas4.canvasWidth / 2;
                        gameCanvas4.buttonX[2] = gameCanvas4.canvasWidth / 2 + length;
                        gameCanvas4.baseY = gameCanvas4.canvasHeight / 2 - 80;
                    }

                    screenState2 = 0x3e4;
                    break;
                // Splash. The short path (128 px) shows ticks 1..20 the logo on black, 21..40
                // logo2 on white and 41..70 logo4, then loading. The long path shows the logo for
                // 20 frames, then the sound question, then the actionTable steps, then sprites
                // until it leaves for loading.
                case 0x3e4:// 闪屏
                    Graphics g5 = graphics;
                    GameCanvas gameCanvas5 = this;
                    if (splashActive) {
                        gameCanvas5.splashTicks++;
                        g5.setClip(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                        System.out.println("sound_index= " + gameCanvas5.splashTicks);
                        if (gameCanvas5.splashTicks > 70) {
                            gameCanvas5.gameLogo = null;
                            gameCanvas5.logoImages[4] = null;
                            gameCanvas5.logoImages[2] = null;
                            screenState2 = 0x3;
                            actionIndex = 0;
                        } else {
                            if (gameCanvas5.splashTicks > 40) {
                                g5.setColor(0xffffff);
                                g5.fillRect(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                                // Anchor 3 is horizontal and vertical centre, so the plate is
                                // centred 10 px above the middle.
                                g5.drawImage(gameCanvas5.logoImages[4], gameCanvas5.canvasWidth / 2, gameCanvas5.canvasHeight / 2 - 10, 3);
                            } else {
                                if (gameCanvas5.splashTicks > 20) {
                                    g5.setColor(0xffffff);
                                    g5.fillRect(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                                    g5.drawImage(gameCanvas5.logoImages[2], gameCanvas5.canvasWidth / 2, gameCanvas5.canvasHeight / 2 - 10, 3);
                                } else {
                                    if (gameCanvas5.splashTicks > 0) {//Logo闪屏
                                        g5.setColor(0);
                                        g5.fillRect(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                                        g5.drawImage(gameCanvas5.gameLogo, gameCanvas5.canvasWidth / 2, gameCanvas5.canvasHeight / 2, 3);
                                    }
                                }
                            }
                        }
                    } else {
                        g5.setClip(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                        if (gameCanvas5.flashing) {//黑底Logo
                            g5.setColor(0);
                            g5.fillRect(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                            g5.drawImage(gameCanvas5.gameLogo, gameCanvas5.canvasWidth / 2, gameCanvas5.canvasHeight / 2, 3);
                            if (gameCanvas5.flashing) {
                                gameCanvas5.splashTicks++;
                                if (gameCanvas5.splashTicks > 20) {
                                    gameCanvas5.flashing = false;
                                    gameCanvas5.splashTicks = 0;
                                }
                            }
                        } else {
                            if (gameCanvas5.askingSound) {//音乐询问
                                g5.setColor(0);
                                g5.fillRect(0, 0, gameCanvas5.canvasWidth, gameCanvas5.canvasHeight);
                                g5.drawImage(gameCanvas5.gameLogo, gameCanvas5.canvasWidth / 2, gameCanvas5.canvasHeight / 2, 3);
                                gameCanvas5.splashTicks++;
                                g5.setColor(0xff0000);
                                // Anchor 36 is bottom and left, so the question image sits on the
                                // bottom-left corner.
                                g5.drawImage(gameCanvas5.soundAskImage, 0, gameCanvas5.canvasHeight, 36);
                                g5.setColor(0xffffff);

                                // Yes turns sound on and calls playMusic with sound1, and no turns
                                // it off. Both drop the logo and question images and move on to
                                // the actionTable phase.
                                if (isGameKeyDown(0x8000) || gameCanvas5.leftHeld) {
                                    gameCanvas5.active = true;
                                    soundOn = true;
                                    gameCanvas5.soundPlayed = true;
                                    gameCanvas5.musicEnabled = true;
                                    gameCanvas5.askingSound = false;
                                    gameCanvas5.gameLogo = null;
                                    gameCanvas5.soundAskImage = null;
                                    gameCanvas5.playMusic("sound1", false, 1);
                                    System.out.println("播放声音");
                                } else {
                                    if (isGameKeyDown(0x10000) || gameCanvas5.rightHeld) {
                                        gameCanvas5.active = true;
                                        soundOn = false;
                                        gameCanvas5.soundPlayed = false;
                                        gameCanvas5.musicEnabled = true;
                                        gameCanvas5.askingSound = false;
                                        gameCanvas5.gameLogo = null;
                                        gameCanvas5.soundAskImage = null;
                                    }
                                }
                            } else if (gameCanvas5.musicEnabled) {
                                // One table step per frame. The phase ends at length - 1, e.g. a
                                // 10-entry table ends when actionIndex reaches 9.
                                if (++actionIndex >= gameCanvas5.actionTable.length - 1) {
                                    gameCanvas5.musicEnabled = false;
                                    gameCanvas5.splashTicks = 0;
                                }
                                gameCanvas5.paintSprites(g5);
                            } else {
                                g5.setColor(0);
                                g5.fillRect(0, 0, g5.getClipWidth(), g5.getClipHeight());
                                gameCanvas5.paintSprites(g5);
                                gameCanvas5.splashTicks++;
                                System.out.println("sound_index= " + gameCanvas5.splashTicks);
                                // Leave for loading after 70 frames, or after 20 once sound is off
                                // or the player is in state 300 (Player.PREFETCHED, so no longer
                                // playing). Each exit also drops every splash image.
                                if (gameCanvas5.splashTicks > 70) {
                                    screenState2 = 0x3;
                                    gameCanvas5.gameLogo = null;
                                    gameCanvas5.soundAskImage = null;
                                    gameCanvas5.background = null;
                                    gameCanvas5.logoImages = null;
                                    gameCanvas5.bannerImage = null;
                                    gameCanvas5.gemImage = null;
                                    actionIndex = 0;
                                }
                                if (gameCanvas5.splashTicks > 20 && (!gameCanvas5.soundPlayed || music.getState() == 300)) {
                                    screenState2 = 0x3;
                                    gameCanvas5.gameLogo = null;
                                    gameCanvas5.soundAskImage = null;
                                    gameCanvas5.background = null;
                                    gameCanvas5.logoImages = null;
                                    gameCanvas5.bannerImage = null;
                                    gameCanvas5.gemImage = null;
                                    actionIndex = 0;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Clearing happens after the switch, so this frame's cases still saw the held keys.
            if (keyClearFlag != 0) {
                heldKeys = 0;
            }
            keyClearFlag = 0;
            // graphics is only valid during this call; it is dropped so it is not used outside a
            // frame.
            graphics = null;
        } catch (Exception e) {
            // An exception skips the lines above, leaving graphics set and keyClearFlag unchanged
            // until a later frame completes.
            e.printStackTrace();
        }
    }

}
