/*
 * Declares a final Canvas that is also a Runnable: the whole game. First come the game's field
 * state and a static initializer that seeds its tables, then the members, grouped by part.
 * Almost every field is static, so all code using the class shares one copy, however many canvas
 * objects exist. The static block runs once, when the
 * class is first used and before any constructor, filling the stat rows, experience thresholds,
 * music content types and starting counters and flags. Fields it leaves alone keep Java defaults:
 * zero, false or null.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * As a Canvas it receives paint and key callbacks from the platform, and as a Runnable it can be
 * handed to a Thread as its body.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Five labels, so a cursor indexing this array must stay within 0 to 4. The field is neither
     * final nor copied, so code elsewhere can replace the array or its entries.
     */
    private static String[] PAUSE_MENU_LABELS = {"返回游戏", "保存游戏", "选择关卡", "游戏帮助", "回主菜单"};

    /**
     * Starts true, and being public and static it can be cleared from any class.
     */
    public static boolean isRunning = true;
    /**
     * DirectGraphics is the Nokia extension of a Graphics context; both such fields stay null
     * until some code obtains one.
     */
    private static DirectGraphics bufferDirect;
    public static DirectGraphics directGraphics;
    public static boolean busy = false;
    private static boolean initialized2 = false;
    public static boolean dirty = false;
    private static boolean musicEnabled2 = false;
    public boolean initialized = false;
    private boolean keyLocked = false;
    private boolean fullScreen = false;
    public static boolean gameOver = false;
    public static boolean levelComplete = false;
    private static boolean dirtyFlag = false;
    private boolean tickPending = false;
    /**
     * The only starting value given here is 1; every other keyLayout value comes from code outside
     * this block.
     */
    private static int keyLayout = 1;
    /**
     * Field initializers and the static block run in source order, so these two values already
     * hold 240 and 320 when the block copies them into clipWidth and clipHeight.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static GameCanvas instance;
    public static boolean stateFlag;
    public static int cameraX;
    public static int cameraY;
    private static int splashPhase;
    private static int initTicks;
    /**
     * A single generator shared by all users of the class; the no-argument constructor seeds it
     * differently on each run, so sequences are not repeatable.
     */
    public static Random random = new Random();
    private static Scene scene;
    private static Font font;
    private static short fontHeight;
    public static Graphics graphics;
    private static Graphics bufferGraphics;
    private static int heldKeys;
    public static int gameKeyState;
    public static int gameKeyMask;
    private static int releasedKeys;
    private static int keyCooldown;
    public static int gameState = 995;
    public static boolean paused;
    private static boolean hidden;
    /**
     * The outer array has one slot, but that row is null until a byte array is stored in it, so
     * reading tileData[0][i] first throws.
     */
    private static byte[][] tileData = new byte[1][];
    public static int[] mapColumns;
    public static int[] mapRows;
    private static int[] tileOffsets;
    /**
     * These image and width arrays only reserve slots: the two widths start at zero and the three
     * tile images and four menu images start null.
     */
    private static int[] tileWidths = new int[2];
    private static Image[] tileImages = new Image[3];
    private static Image backBuffer;
    private static Image[] menuImages = new Image[4];
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Both tile dimensions start at 16 pixels, giving square tiles until one of these public
     * fields is changed.
     */
    public static int tileSize = 16;
    public static int tileHeight = 16;
    private int lastLeft;
    private int lastRight;
    private int lastTop;
    private int lastBottom;
    public static int scrollOffset2 = 0;
    public static boolean needsRedraw = true;
    private static byte pageMove;
    public static Image hpSmallImage;
    public static Image npc1Image;
    public static Image npc2Image;
    public static Image npc3Image;
    public static Image peopleImage;
    public static Image bishaImage;
    public static Image ceoImage;
    public static Image frameImage;
    public static Image bishaIcon;
    public static Image drugImage;
    public static int[] playerStats;
    private static int[] defaultStats;
    public static int playerCount;
    public static int[] heroStart;
    private static boolean hasExtraOption;
    private static boolean hintShown;
    private static String soundLabel;
    private static int frameCounter;
    private long frameStartTime;
    private static int loadStep;
    public static int levelIndex;
    private static byte pageLine;
    private static boolean pageEnded;
    private static boolean soundOn;
    private static byte pageType;
    public static boolean dialogActive;
    private static boolean pending;
    private static Image dialogFrameImage;
    private int loadPhase;
    private int fadeStep;
    public static boolean pendingFade;
    public static boolean pendingReturn;
    private static int dialogLine;
    private String[] dialogLines;
    private int[] dialogFlags;
    private Image[] dialogPortraits;
    private int savedState;
    private boolean active;
    private boolean savedSound;
    private int tickCount;
    private long frameMillis;
    private static byte[] scriptBytes;
    private static int[] counts;
    private static boolean heroDefeated;
    public static boolean optionFlag;
    static Image[] hitImages;
    private static Image levelImage;
    private static Image[] guiImages;
    private static Image[] buttonImages;
    public static boolean screenFlag;
    private static int clipOffsetX;
    private static int clipOffsetY;
    private int[] levelTileSet;
    private int scrollTarget;
    private int[] levelStartX;
    private int[] levelStartY;
    private int menuCursor;
    private static int pendingState;
    private static int pageIndex;
    private static int pageCount;
    private boolean exitFlag;
    private static Image backdrop;
    private static int clipWidth;
    private static int clipHeight;
    private String[] prologueLines;
    private String[] endingLines;
    private String[] messageLines;
    private int scrollDelay;
    private int scrollOffset;
    private int scrollEnded;
    private int scrollSpeed;
    private int pauseRow;
    private long waveTick;
    public static int bonusCount;
    private static int[] levelBonus;
    private static boolean skipFill;
    private static int fillColor;
    private static int[] expFloats;
    private static int expAnimTick;
    private static boolean expActive;
    private static int expCounter;
    private static int[] levelThresholds;
    public static int expGained;
    public static int expNeeded;
    public static boolean levelUpFlag;
    public static int nextLevel;
    public static boolean expFlag;
    public static int expValue;
    /**
     * One shared Player slot, null until some code creates a player, so code calling it must
     * handle the null case.
     */
    private static Player music;
    private static String[] musicTypes;
    private static String currentMusic;
    private int creditsPhase;
    private int creditsScroll;
    private String[] creditsText;
    private static int actionState;
    public static boolean musicReady;
    private boolean soundPlayed;
    private boolean animatingLogo;
    private boolean flashing;
    private boolean askingSound;
    private int splashTicks;
    private Image gameLogo;
    private Image soundAskImage;
    private Image background;
    private Image[] logoImages;
    private int canvasWidth;
    private int canvasHeight;
    private boolean leftHeld;
    private boolean rightHeld;
    private int[] logoX;
    private int[] yVelocities;
    private int[] spriteTypes;
    private int baseY;
    private static int bulletLimit;
    private int[][] logoSteps;
    private static int logoStep;
    private Image bannerImage;
    private Image gemImage;
    private boolean shortSplash;
    private int panelMode;
    private int menuY;
    private int lineSpacing;
    private int buttonOffsetY;
    public static boolean tutorialActive;
    private String[] chapterTexts;
    private int[] chapterLevels;
    public static int tutorialStep;
    public static int animTick;
    private int blurbScroll;
    private int lastTutorialStep;
    private static int chapter;
    private Image iconImage;
    private Image numImage;
    private Image[] chapterImages;
    private Image[] pauseImages;
    private Image baoshiImage;
    private int chapterReturnState;
    private static Image arrowImage;
    private static Image footerImage;
    private Image[] cutImages;
    private String[] cutImagePaths;
    private int sceneTick;
    private int bobIndex;
    private int[] bobOffsets;
    private int[] cellX;
    private int[] cellY;
    private int[] cellGap;
    private int animationFrame;
    private int frameIndex;
    private int frameStep;
    private int sceneCounter;
    private int[] slideSpeeds;
    private int[] spriteX;
    private int[] spriteY;
    private int previousState;
    private static int unlockedChapter;
    private String[] helpTexts;
    private int helpPage;
    private String[] aboutTexts;
    private int aboutPage;

    static {
        byte[] chapterFlags = {1, 4, 6, 8, 10};
        // Three rows of nine values, so value k of row r sits at index r*9+k. For example, row 1's
        // second value, 500, is at index 10.
        int[] stats = {1, 100, 100, 100, 100, 30, 16, 0, 60,
                1, 500, 500, 80, 80, 25, 7, 0, 60,
                1, 500, 500, 60, 60, 30, 8, 0, 60};
        // Assigned the literal directly, so writes through playerStats change these very values.
        // That array and defaultStats never share storage.
        playerStats = stats;
        // Same nine-column layout as playerStats. Rows 1 and 2 are identical; row 0 differs only
        // at index 1 (50 instead of 100) and index 3 (80 instead of 100).
        int[] baseStats = {1, 50, 100, 80, 100, 30, 16, 0, 60,
                1, 500, 500, 80, 80, 25, 7, 0, 60,
                1, 500, 500, 60, 60, 30, 8, 0, 60};
        defaultStats = baseStats;
        // Set to 3 here, which matches the three rows in each stat table above.
        playerCount = 3;
        // Three slots, all zero until assigned.
        heroStart = new int[3];
        hasExtraOption = true;
        hintShown = false;
        (new String[1])[0] = "明熙：蛮…牛…你竟然敢^…竟敢不来！！看我不^抽死你！^";
        soundLabel = "";
        int[][] menuLayouts = {{39, 1, 2, 3, 4, 5, 39, 36}, {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
                {3, 19, 21, 35, 36}, {39, 1, 2, 3, 4, 5, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
        levelIndex = 0;
        soundOn = false;
        dialogActive = false;
        byte[][] scriptGroups = {{15, 16}, {6, 7, 9, 11, 12}};
        // Zero-length, so any indexed read throws until the field is replaced, while loops bounded
        // by its length run no times.
        scriptBytes = new byte[0];
        // Five counters, of which only the last, index 4, starts at one.
        int[] initialCounts = {0, 0, 0, 0, 1};
        counts = initialCounts;
        int[] levelOrder = {1, 2, 3, 4, 5};
        int[] levelRewards = {1, 10, 15, 20, 25, 30, 35, 40, 50, 50};
        String[] optionLabels = {"返回游戏", "返回主菜单", "游戏声音", "游戏帮助", "退出游戏"};
        // Each of these arrays holds only null entries until images are loaded into them, so
        // drawing from a slot before that fails.
        hitImages = new Image[3];
        guiImages = new Image[4];
        buttonImages = new Image[4];
        // Two pages to begin with.
        pageCount = 2;
        // Copies the values, not a link: clipWidth stays 240 and clipHeight stays 320 even if
        // screenWidth or screenHeight change later.
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        bonusCount = 0;
        // Three 72-entry tables, filled in row by row
        int[][] terrainTables = new int[3][];
        terrainTables[0] = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2,
                43, 2, 2, 83, 63, 2, 2, 2, 43,
                3, 2, 13, 83, 2, 2, 2, 3, 43,
                0, 83, 13, 2, 2, 2, 2, 70, 91,
                10, 2, 2, 2, 2, 73, 33, 20, 53,
                23, 2, 2, 2, 33, 73, 2, 23, 53,
                2, 2, 2, 33, 2, 2, 2, 53, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2};
        terrainTables[1] = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2,
                40, 2, 2, 80, 60, 2, 2, 2, 40,
                0, 2, 10, 80, 2, 2, 2, 2, 40,
                0, 80, 10, 2, 2, 2, 2, 30, 90,
                10, 2, 2, 2, 2, 70, 30, 20, 50,
                20, 2, 2, 2, 30, 70, 2, 20, 50,
                2, 2, 2, 30, 2, 2, 2, 50, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2};
        terrainTables[2] = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2,
                43, 2, 2, 73, 63, 2, 2, 2, 43,
                3, 2, 13, 63, 2, 2, 2, 3, 43,
                0, 63, 13, 2, 2, 2, 2, 80, 91,
                10, 2, 2, 2, 2, 83, 53, 20, 33,
                23, 2, 2, 2, 53, 83, 2, 23, 33,
                2, 2, 2, 53, 2, 2, 2, 30, 2,
                2, 2, 2, 2, 2, 2, 2, 2, 2};
        // Twenty-two zeroed entries, valid indices 0 to 21.
        levelBonus = new int[22];
        // Starts true, unlike most flags here, which default to false.
        skipFill = true;
        // Twenty zeroed slots, valid indices 0 to 20 exclusive.
        expFloats = new int[20];
        // Experience needed to reach each level
        levelThresholds = new int[]{0, 132, 440, 830, 1530, 2450, 3570, 5680, 7350, 9250, 11900, 14900, 17500, 20400, 23450, 26750, 33700, 38600, 43780, 50300, 58350, 64640, 72500, 80750, 89430, 101300, 112350, 122500, 133070, 144100, 162000, 174100, 186650, 204900, 220320, 236250, 256600, 275730, 295500, 315900, 339120, 365310, 392370, 418000, 446700, 483570, 534060, 581202, 648000, 714450, 810000};
        // Standard MIME content types: index 0 is a tone sequence, 1 is MIDI and 2 is WAV.
        musicTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        currentMusic = "";
        actionState = 0;
        // Starts at 40; nothing in this block changes it afterwards.
        bulletLimit = 40;
        logoStep = 0;
        // Starts true, while tutorialStep, animTick, chapter and unlockedChapter below all begin at
        // zero.
        tutorialActive = true;
        tutorialStep = 0;
        animTick = 0;
        chapter = 0;
        unlockedChapter = 0;
    }

    /**
     * Sets what the first frames read: the instance that repaintNow uses, the font, the splash
     * phases and the arrays the splash, menus, dialogs and screens index.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        flashing = true;
        askingSound = true;
        frameMillis = 40L;
        pauseImages = new Image[4];
        chapterImages = new Image[4];
        // Dialog lines 0..20; drawDialog picks the speaker by index. A '#' at the end (not drawn)
        // makes TextBox chain to the next index: 0-3, 4-5, 6-7, 8-9, 10-11, 12-13, 14-15, 16-17
        // and 18-19 are conversations. 6 and 8 are the tutorial lines of the first level.
        dialogLines = new String[]{
                "山姆大叔,前面就是黑暗之海了,传说中的宝藏就沉在这片海底。#",
                "船长,听说这里到处都是亡灵,进去的人没有一个活着回来。#",
                "怕什么!我帕克航海二十年,还没见过打不倒的鬼。#",
                "好吧,我来掌舵,你去前面开路。小心那些幽灵!",
                "这些骷髅兵怎么打都打不完,它们是从哪里冒出来的?#",
                "是黑气!海上的黑气让死去的水手都变成了亡灵。",
                "这道坎太高了。对了,连按两次2键就能跳得更高!#",
                "二段跳!船长这身手,一点不减当年啊。",
                "敌人太多了,按0键放出必杀技,不过会消耗MP。#",
                "MP用完了就多吃些药水,别硬拼。",
                "大叔快看,海面上漂着一条破船,船上好像有人。#",
                "那是几千年前黑暗王朝的船!宝藏一定就在附近。",
                "这艘船的船长还站在甲板上……他的身体怎么是透明的?#",
                "是亡灵船长!他守着宝藏几千年了,咱们得小心。",
                "亡灵船长倒下了,可海上的黑气反而更浓了。#",
                "黑气是从海底冒上来的,真正的主人还在下面。",
                "船长,再往下就是海底魔宫了,现在回头还来得及。#",
                "都走到这一步了,不拿到宝藏我绝不回头!",
                "愚蠢的人类,竟敢闯进我的魔宫!你们的灵魂将永远留在黑暗之海!#",
                "少废话!今天就让你这个大魔王重新沉到海底去!",
                "不……不可能……你们以为……这就结束了吗……"};
        // The demon king's lines, which have no portrait, sit at the top of the screen
        dialogFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
        dialogPortraits = new Image[2];

        chapterTexts = new String[]{
                "第一章 黑暗之海:船长帕克和山姆大叔驾船驶入黑暗之海,海面上黑气弥漫,成群的骷髅兵和幽灵挡住了去路。",
                "第二章 亡灵船长:一艘几千年前沉没的黑暗王朝古船浮出海面,守护宝藏的亡灵船长正在甲板上等待着闯入者。",
                "第三章 海底魔宫:亡灵船长倒下了,黑气却越来越浓。追寻黑气的源头,帕克和山姆将直面幽灵大魔王。"};
        // Captions of the picture shown between levels 16 and 17, one per credits phase
        creditsText = new String[]{
                "击败亡灵船长之后,海面上的黑气不但没有散去,反而越来越浓,一股股黑气正从海底翻涌上来。",
                "山姆大叔翻出一张古老的海图,上面画着一座沉在海底的宫殿,那里就是黑暗王朝沉船的地方。",
                "帕克船长带着山姆大叔潜入了深深的海底,向着幽灵大魔王的魔宫出发了……"};

        // Cut-scene 0x6b. spriteX/spriteY: x and y of the 11 sprite frames (y 240, 225
        // or 227 picks sheet column 1, 2, 3); it hops in, stands at x 165 for frames 4..6 beside
        // the second sprite at x 190, then hops on. cellX/cellY/cellGap: 10 cell sets, rising and
        // spreading. slideSpeeds: slowing down; 16 entries, more than spriteY's 11, so
        // counters left over by phase one (no prompt pressed) stay in range.
        cutImagePaths = new String[]{"/cut0.png", "/cut1.png", "/cut2.png", "/cut3.png", "/cut4.png",
                "/cut5.png", "/cut6.png", "/cut7.png", "/cut8.png", "/cut9.png"};
        cutImages = new Image[10];
        bobOffsets = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};
        cellX = new int[]{10, 14, 18, 22, 26, 30, 34, 38, 42, 46};
        cellY = new int[]{250, 244, 238, 232, 226, 220, 214, 208, 202, 196};
        cellGap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        slideSpeeds = new int[]{60, 50, 40, 35, 30, 25, 20, 18, 16, 14, 12, 10, 8, 6, 4, 2};
        spriteX = new int[]{133, 141, 149, 157, 165, 165, 165, 173, 181, 189, 197};
        spriteY = new int[]{240, 225, 227, 240, 240, 240, 240, 225, 227, 240, 240};

        // Splash: the three logo pieces drop into their columns (centre, left, right, four rows
        // apart) and bounce to rest, then flash three times to their finished pictures (kind 5),
        // which stay. Row 0 is never shown.
        logoX = new int[3];
        spriteTypes = new int[]{0, 1, 2};
        logoSteps = new int[27][6];
        {
            int[] drop = {-160, -130, -94, -52, 0, -14, -20, -12, 0, -4, 0};
            int[] start = {5, 1, 9};
            for (int r = 0; r < 27; r++) {
                for (int a = 0; a < 3; a++) {
                    int t = r - start[a];
                    boolean lit = r > 21 && r % 2 == 0;
                    logoSteps[r][a << 1] = t < 0 ? -1 : lit ? 5 : a;
                    logoSteps[r][(a << 1) + 1] = lit ? spriteTypes[a] : t >= 0 && t < drop.length ? drop[t] : 0;
                }
            }
        }

        // Per level: tile sheet (= chapter, 7 levels each), and the hero's start x, y for Continue
        levelTileSet = new int[21];
        levelStartX = new int[21];
        levelStartY = new int[21];
        {
            int[] startX = {30, 60, 70};
            for (int i = 0; i < 21; i++) {
                levelTileSet[i] = i / 7;
                levelStartX[i] = startX[i / 7];
                levelStartY[i] = 367;
            }
            levelStartX[17] = 144;
            levelStartY[17] = 527;
        }
    }

    // Centres the view on x, y, kept inside the map, and draws the map there.
    private void centerCamera(int x, int y) {
        Scene.centre(x, y);
        drawMap(Scene.viewX, Scene.viewY);
    }

    // Draws the tutorial banner's current line; confirm moves on to the next one.
    private void drawBannerDialog() {
        fillScreen(0);
        String[] lines = wrapText(dialogLines[tutorialStep], screenWidth - 20);
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], -1, (screenHeight >> 1) + i * fontHeight, 0xffffff, 0);
        }
        drawSoftKeys("\u786e\u5b9a", null);
        if (isKeyPressed(49184)) {
            tutorialStep++;
        }
    }

    /*
     * Runs a MIDP game canvas. run() works on its own thread: it shows three splash frames, then
     * forces one repaint per frame until gameState becomes 0, and then destroys the MIDlet. Key
     * events are turned into bit masks by mapKey and kept in static key fields, which drawDialog tests
     * through isKeyPressed. Level loading is a step machine in loadLevel that advances one phase per
     * call and relies on fade to cover the screen and to move loadPhase on. Nearly all state is
     * static, so paint, key callbacks and the run thread share the same fields.
     */

    public void show() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(this);
    }

    public static void hide() {
        Display.getDisplay(cMIDlet.midlet).setCurrent(null);
    }

    /**
     * Reads a length-prefixed block: a big-endian short count, then that many bytes into
     * scriptBytes. Any exception is swallowed, leaving scriptBytes as it was or only partly filled.
     */
    private static void loadScript(String scriptFile) {

        try {
           short len;
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(scriptFile));
            len = stream.readShort();
            scriptBytes = new byte[len];
            System.out.println("len1=="+len);
            // A short index is enough because len is itself a short. A negative len makes the
            // array allocation throw, and the catch absorbs that.
            for (short i = 0; i < len;  i++) {
                scriptBytes[i] = stream.readByte();
            }
            stream.close();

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
            graphics.setColor(0);
            setClipRect(0, 0, screenWidth, screenHeight);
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
                    // Branch order sets priority: tutorialActive first, then pendingReturn, then
                    // pendingFade, then the level switch. Only the first that holds runs.
                    if (tutorialActive) {
                        lastTutorialStep = 0;
                        tutorialActive = false;
                        playerStats[1] = playerStats[2];
                        playerStats[3] = playerStats[4];
                        gameState = 75;
                        loadImagesForState(0);
                        levelUpFlag = false;
                        screenFlag = false;
                        heroStart[0] = 0;
                        heroStart[1] = 22;
                        heroStart[2] = 367;
                        // This branch draws a full-screen layer at fadeStep 17 before returning,
                        // so the screen stays covered across the state change.
                        for (int i = 0; i < max; ++i)
                            for (int j = 0; j < screenHeight / 16 + 1; ++j)
                                graphics.fillRect((i << 4) + (16 - fadeStep) / 2, (j << 4) + (16 - fadeStep) / 2, fadeStep, fadeStep);
                        return;
                    } else if (pendingReturn) {
                        pendingReturn = false;
                        gameState = 13;
                        screenFlag = false;
                        // max is reset to the full column count, 15 for 240 pixels, so the fade-in
                        // covers the whole width whatever was passed in.
                        max = screenWidth / 16;
                        outFlag = 2;
                        continue;
                    } else if (pendingFade) {
                        pendingFade = false;
                        gameState = 75;
                        loadImagesForState(0);
                        screenFlag = false;
                        // unlockedChapter is never raised above 2.
                        if (unlockedChapter < 2)
                            ++unlockedChapter;
                        return;
                    } else {
                        // Only the last two decimal digits of nextLevel pick the level; for
                        // example 1207 gives level 7.
                        levelIndex = nextLevel % 100;
                        // Level 17 is reached through the credits, whose end loads it.
                        gameState = levelIndex == 17 ? 0x67 : 2;
                        System.out.println(111111111);
                        screenFlag = false;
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
            for (int j = 0; j < screenHeight / 16 + 1; ++j)
                graphics.fillRect((i << 4) + (16 - fadeStep) / 2, (j << 4) + (16 - fadeStep) / 2, fadeStep, fadeStep);
    }

    /**
     * Drops the level-specific images and calls Scene.release before requesting garbage
     * collection, so loadImages can bring in the next set. hpSmallImage, ceoImage, levelImage,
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
        npc2Image = null;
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
            if (hpSmallImage == null)
                hpSmallImage = Image.createImage("/hp_small.png");
            if (frameImage == null)
                frameImage = Image.createImage("/people.png");
            if (bishaIcon == null)
                bishaIcon = Image.createImage("/bisha.png");
            if (ceoImage == null)
                ceoImage = Image.createImage("/ceo.png");
            if (levelImage == null)
                levelImage = Image.createImage("/level.png");
            // kuang.png is loaded only while tutorialActive is set.
            if (tutorialActive && dialogFrameImage == null)
                dialogFrameImage = Image.createImage("/kuang.png");
            if (arrowImage == null)
                arrowImage = Image.createImage("/arrow.png");
            for (int i = 0; i < 3; ++i)
                if (hitImages[i] == null)
                    hitImages[i] = Image.createImage("/hit_texiao" + (i + 1) + ".png");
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
                if (npc2Image == null)
                    npc2Image = Image.createImage("/npc2.png");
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
            menuImages[0] = Image.createImage(resourceName);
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
        // (screenHeight - 50) / 2, which is 135 on a 320 screen, moving it near the top.
        if (dialogLine < 69 && dialogFlags[dialogLine] == 1) {
            offsetY = -(screenHeight - 50 >> 1);
        }
        if (tutorialActive) {
            graphics.drawImage(dialogFrameImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
        TextBox.begin();
        int portrait = 0;
        String speaker;
        // The dialog index picks the speaker label and the portrait slot. Portrait -1 means no
        // portrait is drawn, as for indexes 18 and 20.
        switch (dialogLine) {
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
        graphics.drawString(speaker, 14, (42 - (fontHeight << 1) >> 1) + screenHeight - 52 + offsetY, 0);
        // The text starts right after the label and gets the width of 11 wide characters minus the
        // label's length, measured with one fixed wide glyph. A 5-character label leaves room for
        // 6 characters, and the height allows two lines.
        TextBox.drawText(graphics, dialogLines[dialogLine], 0, 14 + length * font.charWidth('\u54c8'),
                (42 - (fontHeight << 1) >> 1) + screenHeight - 52 + offsetY,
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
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
                        showDialog(++dialogLine);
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
            dialogLine = index;
            dialogActive = true;
            TextBox.setVisible(false);
        }
    }

    // Loads the current level step by step, one phase per call.
    private void loadLevel() {
        // Sets the run loop's minimum frame time to 40 ms.
        frameMillis = 40L;
        stateFlag = true;
        // Phase 0 stays current until fade has grown its blocks past 16. This branch, including
        // the script reload, therefore runs on every frame of the fade-out.
        if (loadPhase == 0) {
            expCounter = 0;
            expActive = false;
            for (int i = 0; i < expFloats.length; i++) {
                expFloats[i] = 0;
            }
            dialogLine = 0;
            heroDefeated = false;
            pageLine = 0;
            // The script file is chosen by level number, for example /script7.bin for level 7, and
            // parsed by Scene from offset 0.
            loadScript("/script" + levelIndex + ".bin");
            Scene.scriptOffset = 0;
            Scene.parseScript(scriptBytes, scriptBytes.length);
            Scene.setActive(false);
            if (initTicks == 0) {
                needsRedraw = true;
                initTicks = 1;
            }
            fade(screenWidth / 16, 1);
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
        // from levelTileSet; for example a table value of 2 gives /level3_tile.png and
        // /level3_0_tile.png.
        if (loadPhase == 2) {
            try {
                if (tileImages[0] == null) {
                    tileImages[0] = Image.createImage("/level" + (levelTileSet[levelIndex] + 1) + "_tile.png");
                }
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage("/level" + (levelTileSet[levelIndex] + 1) + "_0_tile.png");
                }
                // For example, a 256-pixel-wide tileset with tileSize 16 gives 16 tiles per row.
                tileWidths[0] = tileImages[0].getWidth() / tileSize;
                tileWidths[1] = tileImages[1].getWidth() / tileSize;
            } catch (Exception e) {
            }
            Scene.prepare();
            Scene.initObjects();
            loadPhase = 7;
        }
        // Phase 7 repeats each frame while fade shrinks the blocks, and fade sets loadPhase 8 once
        // fadeStep drops below zero. The repeated showDialog(18) is dropped once that dialog is
        // active.
        if (loadPhase == 7) {
            centerCamera(Scene.startX, Scene.startY);
            Scene.drawActors();
            fade(screenWidth / 16, 2);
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
            if (soundOn) {
                playMusic("soundin", true, 1);
            }
            gameState = 7;
            return;
        }
        loadPhase++;
    }

    // Maps a device key code to the game's key bit mask, depending on the handset key layout.
    private static int mapKey(int keyCode) {
        // The device code is first looked up in the table chosen by keyLayout. Codes not matched
        // there fall through to the shared character table.
        switch (keyLayout) {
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
        if (keyCooldown > 0) {
            return;
        }
        // A code with no key in this layout, such as the other layout's soft-key code that
        // pointerPressed also sends, leaves the held key as it was.
        int key = mapKey(keyCode);
        if (key != 0) {
            heldKeys = key;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key moves the tutorial on: tutorialStep 0 with firstPending opens dialog 6,
        // and step 1 with secondPending opens dialog 8. tutorialStep decides which one applies, so
        // only one fires per release.
        if (Hints.secondPending && tutorialStep == 1) {
            Hints.secondPending = false;
            tutorialStep++;
            showDialog(8);
        } else if (Hints.firstPending && tutorialStep == 0) {
            Hints.firstPending = false;
            tutorialStep++;
            showDialog(6);
        }
        int key = mapKey(keyCode);
        // A key already present in gameKeyMask is cleared from heldKeys at once. Otherwise the
        // release is kept in releasedKeys instead.
        if ((gameKeyMask & key) != 0) {
            heldKeys &= ~key;
            return;
        }
        releasedKeys |= key;
    }

    private static boolean isKeyPressed(int mask) {
        if ((gameKeyState & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void keyRepeated(int keyCode) {
        if (keyCooldown > 0) {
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
            savedSound = soundOn;
            soundOn = false;
            stopMusic();
            savedState = gameState;
            gameState = 101;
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
        if (gameState == 7 && !dialogActive) {
            initTicks = -1;
            gameState = 9;
            keyCooldown = 2;
            gameKeyMask = 0;
            gameKeyState = 0;
            heldKeys = 0;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop iteration draws exactly one frame
     * before its timed wait.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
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
        // splashPhase takes 3, then 1, then 2, each value held through one waitSplash.
        scrollTarget = -8;
        splashPhase = 3;
        waitSplash(1, 600);
        splashPhase = 1;
        waitSplash(1, 600);
        splashPhase = 2;
        waitSplash(1, 600);
        // Each iteration forces one repaint, then busy-waits with yields until frameMillis ms have
        // passed since the frame began. While paused the loop only yields, and while hidden it
        // skips the wait.
        while (gameState != 0) {
            Thread.yield();
            if (!paused) {
                if (keyCooldown > 0) {
                    keyCooldown--;
                }
                frameStartTime = System.currentTimeMillis();
                repaintNow();
                tickCount++;
                if (!hidden) {
                    long elapsed;
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - frameStartTime) < frameMillis && elapsed >= 0L);
                }
            }
        }
        // Leaving the loop, which happens when gameState becomes 0, closes the application.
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static final void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight) {
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    /*
     * Drives every screen of the game from one per-frame method. drawScene turns the held-key bits
     * into this frame's new presses, then dispatches on gameState to draw the current screen and
     * pick the next one. Screens hand over by writing a new value into gameState: 0x3e3 loads
     * splash images, 0x3e4 plays the splash and the sound question, 3 loads the game step by step, 5
     * runs updateMenu and 7 runs a level. Most state is static and shared with Scene, Dialog and
     * MenuController through fields such as levelIndex, heroStart and playerStats. The Graphics
     * passed in is kept in the static graphics field only while one call runs.
     */

    /**
     * Performs one frame. It computes new key presses, binds graphics to gfx, sets the full clip
     * and the font, runs the case for gameState, and then clears the held keys if asked. Any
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
            switch (gameState) {
                // Exit confirmation, with yes drawn on the left and no on the right. The 49184 bit
                // mask moves on to the channel notice -6. The 0x10000 mask returns to the menu, or
                // to state 14 when exitFlag is set, and restarts the matching music.
                case -7:// 退出确认

                    try {
                        // backdrop is loaded on first use and shared by the three exit screens. A
                        // load failure is ignored and leaves it null.
                        if (backdrop == null)
                            backdrop = Image.createImage("/last.png");
                    } catch (Exception ex) {
                    }
                    graphics.setClip(0, 0, clipWidth, clipHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, clipWidth, clipHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString("是否退出？", (canvasWidth - font.stringWidth("是否退出？")) >> 1, canvasHeight >> 1, 0);
                    graphics.drawString("是", 0, canvasHeight - 25, 0);
                    graphics.drawString("否", canvasWidth - font.stringWidth("否"), canvasHeight - 25, 0);
                    // Strings are centred with (width - stringWidth) >> 1, e.g. a width of 240 and
                    // a 60 px string give x 90.
                    if (isKeyPressed(49184)) {
                        gameState = -6;
                    } else if (isKeyPressed(0x10000)) {
                        // Drop the backdrop so the next exit screen loads it again.
                        backdrop = null;
                        if (!exitFlag) {
                            gameState = 5;
                            if (soundOn) {
                                playMusic("soundopen", true, 1);
                            }
                        } else {
                            gameState = 14;
                            if (soundOn)
                                playMusic("soundin", true, 1);
                        }
                    }
                    break;
                // Channel notice. The 49184 mask exits the game, and the 0x10000 mask goes to
                // state 0.
                case -6:
                    try {
                        if (backdrop == null)
                            backdrop = Image.createImage("/last.png");
                    } catch (Exception e) {
                    }
                    graphics.setClip(0, 0, clipWidth, clipHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, clipWidth, clipHeight);
                    graphics.drawImage(backdrop, 0, 0, 0);
                    graphics.setColor(0xffffff);
                    graphics.drawString("更多精彩游戏", (canvasWidth - font.stringWidth("更多精彩游戏")) >> 1, (canvasHeight >> 1) - 30, 0);
                    graphics.drawString("尽在游戏频道", (canvasWidth - font.stringWidth("尽在游戏频道")) >> 1, canvasHeight >> 1, 0);
                    graphics.drawString("wap.portal.example", (canvasWidth - font.stringWidth("wap.portal.example")) >> 1, (canvasHeight >> 1) + 30, 0);
                    graphics.drawString("确定", 0, canvasHeight - 25, 0);
                    graphics.drawString("退出", canvasWidth - font.stringWidth("确定") - 1, canvasHeight - 25, 0);
                    if (isKeyPressed(49184)) {
                        cMIDlet.instance.exitGame();
                    } else if (isKeyPressed(0x10000)) {
                        gameState = 0;
                    }
                    break;
                // Asks whether to visit the channel and exit. The 49184 mask clears active and
                // exits; the 0x10000 mask frees the backdrop, returns to the menu and restarts its
                // music.
                case -5:
                    try {
                        if (backdrop == null)
                            backdrop = Image.createImage("/last.png");
                    } catch (Exception e) {
                    }
                    graphics.setClip(0, 0, clipWidth, clipHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, clipWidth, clipHeight);
                    graphics.drawImage(backdrop, 0, 0, 0);
                    graphics.setColor(0xffffff);
                    graphics.drawString("确定访问游戏", (canvasWidth - font.stringWidth("确定访问游戏")) >> 1, (canvasHeight >> 1) - 30, 0);
                    graphics.drawString("频道并退出？", (canvasWidth - font.stringWidth("频道并退出？")) >> 1, canvasHeight >> 1, 0);
                    graphics.drawString("确定", 0, canvasHeight - 25, 0);
                    graphics.drawString("返回", canvasWidth - font.stringWidth("确定") - 1, canvasHeight - 25, 0);
                    if (isKeyPressed(49184)) {
                        active = false;
                        cMIDlet.instance.exitGame();
                    } else if (isKeyPressed(0x10000)) {
                        backdrop = null;
                        gameState = 5;
                        if (soundOn)
                            playMusic("soundopen", true, 1);
                    }
                    break;
                // Blank screen: cleared black, then filled again, white only when splashPhase is 2.
                case 1:
                    //清屏
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashPhase != 3 && splashPhase == 2) {
                        fillScreen(0xffffff);
                    } else {
                        fillScreen(0x000000);
                    }
                    break;
                // Chapter restart. While the banner tutorial runs, each frame draws the banner
                // dialog until tutorialStep reaches 8; then the tutorial images and flag are
                // dropped, the chapter is rebuilt, and loadLevel runs.
                case 2:
                    if (tutorialActive) {
                        if (tutorialStep == 8) {
                            numImage = null;
                            iconImage = null;
                            tutorialActive = false;
                            tutorialStep = 0;
                            // Copy the stored values into slots 1 and 3 before the chapter
                            // restarts.
                            playerStats[1] = playerStats[2];
                            playerStats[3] = playerStats[4];
                            // Chapter from level: levelIndex 9 gives chapter 1, so
                            // heroStart[1] becomes 60. A levelIndex of 21 or more gives a
                            // chapter with no case, which leaves heroStart as it was.
                            switch (chapter = levelIndex / 7) {
                                case 0:
                                    heroStart[1] = 30;
                                    heroStart[2] = 367;
                                    break;
                                case 1:
                                    heroStart[1] = 60;
                                    heroStart[2] = 367;
                                    break;
                                case 2:
                                    heroStart[1] = 70;
                                    heroStart[2] = 367;
                                    break;
                            }
                            // Rewind to the chapter's first level, e.g. 9 becomes 7.
                            levelIndex = 7 * chapter;
                            loadLevel();
                        } else {
                            drawBannerDialog();
                        }
                    } else {
                        loadLevel();
                    }
                    break;
                // Loading runs one resource step per frame, so each frame can still show the
                // loading text.
                case 3:
                    if (initTicks <= 0) {
                        fillScreen(0x000000);
                        initTicks = 1;
                    }
                    // 分步加载资源
                    // Step 0 loads nothing; it only puts the loading text on screen before the
                    // first heavy step.
                    if (loadStep == 0) {
                    } else if (loadStep == 1) {
                        loadImagesForState(3);
                    } else if (loadStep == 2) {
                        scene = new Scene();
                    } else if (loadStep >= 3 && loadStep <= 4) {
                        if (loadStep == 3) {
                            loadSprites();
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
                        // Past step 4, loading is done: go to the cut-scene, which leads to the
                        // menu, and break before the loading text is drawn.
                        gameState = 0x6b;
                        if (soundOn) {
                            playMusic("soundopen", true, 1);
                        }
                        initTicks = 1;
                        break;
                    }
                    fillScreen(0x000000);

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
                // only changes when other code changes gameState.
                case 4:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    fillScreen(0x000000);
                    graphics.setColor(0xff0000);
                    graphics.drawString("请选择关卡：" + levelIndex, 0, screenHeight / 2, 0);
                    break;
                case 5:
                    updateMenu();
                    break;
                // Level play. While a dialog is up, only the map, the scene and the dialog are
                // drawn, and the scene is not updated.
                case 7:
                    if (dialogActive) {
                        drawMap(Scene.viewX, Scene.viewY);
                        Scene.drawActors();
                        drawDialog();
                    } else {
                        // Either leave key opens the stats panel (14) and records which one it was
                        // in panelMode. While the banner shows, the break ends the whole frame
                        // before the scene is updated or drawn.
                        if (isKeyPressed(0x8000)) {
                            if (tutorialActive) {
                                break;
                            }
                            gameState = 14;
                            loadImagesForState(1);
                            panelMode = 0;
                        }
                        if (isKeyPressed(0x10000)) {
                            if (tutorialActive) {
                                break;
                            }
                            loadImagesForState(1);
                            gameState = 14;
                            panelMode = 1;
                        }
                        // Draw order matters: the map first, then the optional fill, then the
                        // scene sprites, floating numbers and status bar on top.
                        scene.update();
                        drawMap(Scene.viewX, Scene.viewY);
                        if (!skipFill) {
                            fillScreen(fillColor);
                        }
                        Scene.drawActors();
                        drawExpFloats();
                        drawStatusBar();
                        // Restore the full clip before the hint and fade, because the calls above
                        // may have narrowed it.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // The teach hint shows only while the banner tutorial is on and
                        // tutorialStep is at most 8.
                        if (tutorialActive && tutorialStep <= 8)
                            drawTeachHint();
                        if (screenFlag) {
                            // fade gets screenWidth / 16 (15 on a 240 px screen) and 3.
                            fade(screenWidth / 16, 3);
                        }
                    }
                    break;
                case 9:
                    drawPlayStopped();
                    break;
                case 11:
                    updatePageMenu();
                    break;
                case 12:
                    // The story text is rewrapped every frame to half the screen width and handed
                    // to drawScrollText. The result is stored in prologueLines.
                    prologueLines = wrapText("传说在几千年前,黑暗王朝的使节满载着黄金路过这片海域时,不幸遇到了强烈的暴风雨,沉入海底,有人说,他们遇到并没有遇到暴风雨,而是亡灵的召唤...几千年来,无数人为了找寻那份宝藏而葬身这片海域,但灵魂却久久不能安息...人们把那个充满恐惧与邪恶的地方称为黑暗之海...", screenWidth >> 1);
                    drawScrollText(prologueLines);
                    break;
                case 13:
                    // The ending text contains a '\n' before its last phrase, which wrapText
                    // receives as part of the string.
                    endingLines = wrapText("幽灵大魔王死后,突然间海域上的黑气散去,船长的尸体也瞬间蒸发.船长帕克找到了传说中的宝藏,但是,是什么让亡灵船长在这里守护了几千年?他的背后还隐藏着什么呢?\n未完待续", screenWidth >> 1);
                    drawScrollText(endingLines);
                    break;
                case 14:
                    // panelMode tells the panel which key led here from the level.
                    drawPausePanel(panelMode);
                    break;
                // Chapter select. It draws the backdrop, a scrolling blurb for the chapter, a
                // chapter marker and overlays, then handles chapter change, confirm and cancel.
                case 75:
                    graphics.drawImage(chapterImages[1], 0, 0, 0);
                    String[] text = wrapText(chapterTexts[chapter], 190);
                    graphics.setColor(0);

                    // The blurb is clipped to the strip from y 240 to 312.
                    graphics.setClip(0, 240, screenWidth, 72);

                    for(int i = 0; i < text.length; ++i) {
                        // Each line is drawn twice, five line heights apart, so the text wraps
                        // around with no gap while it scrolls.
                        graphics.drawString(text[i], screenWidth >> 1, 245 + i * font.getHeight() - blurbScroll, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString(text[i], screenWidth >> 1, 245 + (i + 5) * font.getHeight() - blurbScroll, Graphics.TOP | Graphics.HCENTER);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    switch(chapter) {
                        case 0:
                            graphics.drawImage(chapterImages[2], 19, 146, 0);
                            break;
                        case 1:
                            graphics.drawImage(chapterImages[2], 68, 78, 0);
                            break;
                        case 2:
                            graphics.drawImage(chapterImages[2], 129, 82, 0);
                    }

                    // unlockedChapter 0 or less draws both overlays, 1 draws only the second, and 2
                    // or more draws none.
                    if (unlockedChapter < 2) {
                        if (unlockedChapter <= 0) {
                            graphics.drawImage(chapterImages[3], 60, 90, 0);
                        }

                        graphics.drawImage(chapterImages[3], 123, 92, 0);
                    }

                    drawBottomBar(buttonImages[1], buttonImages[2]);
                    // The blurb scrolls one pixel every second frame. animTick alternates 1, 0
                    // because it is zeroed whenever the increment makes it even.
                    if (++animTick % 2 == 0) {
                        animTick = 0;
                        ++blurbScroll;
                    }

                    // After five lines of scroll, the second copy sits where the first started, so
                    // the reset is seamless. With a 16 px font that is at 81 px, about 162 frames.
                    if (blurbScroll > font.getHeight() * 5) {
                        blurbScroll = 0;
                    }

                    // The 8256 mask moves to the next chapter, limited by unlockedChapter and by 2.
                    // The 4112 mask moves back, down to 0. Either change restarts the blurb
                    // scroll.
                    if (isKeyPressed(8256)) {// 8256
                        blurbScroll = 0;
                        animTick = 0;
                        if (chapter < unlockedChapter && chapter < 2) {
                            ++chapter;
                        }
                    } else if (isKeyPressed(4112)) { //4112
                        blurbScroll = 0;
                        animTick = 0;
                        if (chapter > 0) {
                            --chapter;
                        }
                    }

                    // Back loads the images, resets the scene and frees the images with
                    // releaseImages(0). It then returns to the pause panel when chapterReturnState
                    // is 14, or to the main menu otherwise.
                    if (isKeyPressed(65536)) { //65536
                        loadImages();
                        Scene.reset();
                        blurbScroll = animTick = 0;
                        releaseImages(0);
                        if (chapterReturnState == 14) {
                            gameState = 14;
                            chapterReturnState = 0;
                            loadImagesForState(1);
                        } else {
                            showMainMenu();
                        }
                    } else if (isKeyPressed(32768) || isKeyPressed(16416)) { //32768  16416
                        blurbScroll = animTick = 0;
                        // The first chapter opens with the prologue, which then loads the level.
                        gameState = chapter == 0 ? 12 : 2;
                        levelUpFlag = false;
                        playerStats[1] = playerStats[2];
                        playerStats[3] = playerStats[4];
                        releaseImages(0);
                        switch(chapter) {
                            case 0:
                                heroStart[1] = 30;
                                heroStart[2] = 367;
                                break;
                            case 1:
                                heroStart[1] = 60;
                                heroStart[2] = 367;
                                break;
                            case 2:
                                heroStart[1] = 70;
                                heroStart[2] = 367;
                        }
                        levelIndex = 7 * chapter;
                    }
                    break;
                // Pause screen. The 0x10000 mask resumes: it restores savedState and savedSound
                // and picks the music by where play was. A pendingState of 14 or 5 then overrides
                // the restored state and is cleared.
                case 0x65:// 暂停
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString("暂停", screenWidth / 2 - 10, screenHeight / 2 - 10, 0);
                    graphics.drawString("返回", screenWidth - 48, screenHeight - 28, 0);
                    if (isKeyPressed(0x10000)) {
                        active = true;

                        gameState = savedState;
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
                            gameState = pendingState;
                            pendingState = 0;
                        }
                    }
                    break;
                // Credits in three phases: phase 0 scrolls the picture up, phase 1 scrolls it back
                // down, and phase 2 scrolls up again. Each phase waits for Dialog prompts at its
                // start and end. Black bars above y 34 and from y 178 down leave a 144 px window.
                case 0x67:
                    switch (creditsPhase) {
                        case 0:
                            drawImageClipped(ceoImage, 0, 34 - creditsScroll, screenWidth, screenHeight, 0, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 34);
                            graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            // A creditsScroll of 0 means waiting; the first prompt starts the
                            // scroll by setting it to 1.
                            if (creditsScroll == 0 && Dialog.showPrompt(graphics, false, 0)) {
                                creditsScroll = 1;
                            }
                            if (creditsScroll >= ceoImage.getHeight() - 5 - 144) {
                                // At the end, both MenuController.isReady and a second prompt are
                                // needed before the next phase.
                                if (MenuController.isReady() && Dialog.showPrompt(graphics, true, 2)) {
                                    creditsPhase++;
                                    MenuController.reset();
                                }
                            } else if (creditsScroll != 0) {
                                creditsScroll++;
                            }
                            break;
                        case 1:
                            drawImageClipped(ceoImage, 0, 34 - creditsScroll, screenWidth, screenHeight, 0, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 34);
                            graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            // Phase 1 treats 143 as its waiting value. After a prompt it counts
                            // down by one per frame to 0, then waits for the end prompts.
                            if (creditsScroll == 143 && Dialog.showPrompt(graphics, false, 0)) {
                                creditsScroll = 142;
                            }
                            if (creditsScroll == 0) {
                                if (MenuController.isReady() && Dialog.showPrompt(graphics, true, 2)) {
                                    creditsScroll = 0;
                                    creditsPhase++;
                                    MenuController.reset();
                                }
                            } else if (creditsScroll != 143) {
                                creditsScroll--;
                            }
                            break;
                        case 2:
                            drawImageClipped(ceoImage, 0, 34 - creditsScroll, screenWidth, screenHeight, 0, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 34);
                            graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
                            if (creditsScroll == 0 && Dialog.showPrompt(graphics, false, 0)) {
                                creditsScroll = 1;
                            }
                            if (creditsScroll >= ceoImage.getHeight() - 5 - 190) {
                                if (MenuController.isReady() && Dialog.showPrompt(graphics, true, 2)) {
                                    // The last phase returns to state 2 at level 17, chapter 2 by
                                    // levelIndex / 7, with its own heroStart.
                                    creditsScroll = 0;
                                    gameState = 2;
                                    levelIndex = 17;
                                    heroStart[0] = 0;
                                    heroStart[1] = 144;
                                    heroStart[2] = 527;
                                    MenuController.reset();
                                }
                            } else if (creditsScroll != 0) {
                                creditsScroll++;
                            }
                            break;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // creditsPhase also selects the caption, drawn in white in a box 20 px from
                    // each side and 120 px high near the bottom.
                    MenuController.drawWrappedText(graphics, creditsText[creditsPhase],
                            20, screenHeight - 130, screenWidth - 40, 120, 0xffffff, 1, 1);
                    break;
                // Warns that a new game clears saved progress. Yes deletes the record store,
                // ignoring a store that does not exist, and then calls loadProgress. The 0x10000
                // bit goes back to the main menu instead.
                case 0x68:
                    fillScreen(0x000000);
                    graphics.setColor(0xffffff);
                    graphics.setFont(font);
                    graphics.drawString("开始新的游戏将会清空", screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("以前的游戏记录，包括", screenWidth >> 1, 22, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("关卡和等级。是否开始", screenWidth >> 1, 42, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("新的游戏？", screenWidth >> 1, 62, Graphics.TOP | Graphics.HCENTER);
                    drawSoftKeys("是", "否");
                    if (isKeyPressed(32768)) {
                        try {
                            RecordStore.deleteRecordStore("wudangkkkk999");
                        } catch (RecordStoreNotFoundException ex) {
                        } catch (RecordStoreException ex) {
                        }
                        tutorialActive = false;
                        // If loadProgress still returns true, the screen stays here. Otherwise
                        // bonusCount is zeroed and play moves to 75, the chapter select.
                        if (loadProgress()) {
                            gameState = 104;
                            resetLevel();
                            break;
                        } else {
                            bonusCount = 0;
                            resetLevel();
                            setState(75);
                            gameState = 75;
                            MenuController.reset();
                        }
                    } else if ((gameKeyState & 65536) != 0) {
                        showMainMenu();
                    }
                    break;
                // Intro cut-scene driven by sceneTick. Below 180 it shows a backdrop with an
                // animated sprite, a bobbing image and diagonal cells. From 180 to 259 two images
                // slide in vertically, and from 260 to 349 two images slide in from the right.
                // After that a prompt goes to the menu.
                case 0x6b:
                    fillScreen(0x000000);
                    if (sceneTick < 180) {
                        graphics.drawImage(cutImages[0], 0, 0, 0);
                        if (sceneTick > 6 && sceneTick < 140) {
                            // A sprite y of 240, 225 or 227 picks sheet column 1, 2 or 3. Each
                            // column is 25 px wide, so the image is shifted left by frameStep * 25
                            // inside a 25 x 25 clip.
                            if (spriteY[frameIndex] == 240) {
                                frameStep = 1;
                            } else if (spriteY[frameIndex] == 225) {
                                frameStep = 2;
                            } else if (spriteY[frameIndex] == 227) {
                                frameStep = 3;
                            }
                            // Ticks 7..59 play the sprite at its own position, and ticks 71..139
                            // replay it 150 px further left. Ticks 60..70 draw no sprite.
                            if (sceneTick < 60) {
                                graphics.setClip(spriteX[frameIndex], spriteY[frameIndex], 25, 25);
                                graphics.drawImage(cutImages[3], spriteX[frameIndex] - frameStep * 25, spriteY[frameIndex], 0);
                                // For sprite frames 4..6, a second 24 px sprite alternates between
                                // its two columns at x 190, y 244.
                                if (frameIndex >= 4 && frameIndex <= 6) {
                                    graphics.setClip(190, 244, 24, 24);
                                    graphics.drawImage(cutImages[5], 190 - (frameIndex % 2 == 0 ? 24 : 0), 244, 0);
                                }
                                // sceneCounter divides the rate, so frameIndex advances once every
                                // five frames.
                                if (sceneCounter++ % 5 == 0) {
                                    frameIndex++;
                                }
                                // Running out of frames or reaching tick 59 moves sceneTick to 60
                                // (61 after the increment at the end) and rewinds the counters for
                                // the replay.
                                if (frameIndex == spriteY.length || sceneTick == 59) {
                                    sceneTick = 60;
                                    frameIndex = 0;
                                    frameStep = 0;
                                    sceneCounter = 0;
                                }
                            } else {
                                if (sceneTick > 70) {
                                    graphics.setClip(spriteX[frameIndex] - 150, spriteY[frameIndex], 25, 25);
                                    graphics.drawImage(cutImages[3], spriteX[frameIndex] - frameStep * 25 - 150, spriteY[frameIndex], 0);
                                    if (sceneCounter++ % 5 == 0) {
                                        frameIndex++;
                                    }
                                    // Ends the replay by moving sceneTick to 140, which stops the
                                    // sprite block on later frames.
                                    if (frameIndex == spriteY.length || sceneTick == 139) {
                                        sceneTick = 140;
                                        sceneCounter = 0;
                                    }
                                }
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Bob cutImages[1] by cycling through bobOffsets, one entry per frame,
                        // wrapping to 0.
                        graphics.drawImage(cutImages[1], 45, 167 + bobOffsets[bobIndex], 0);
                        bobIndex++;
                        if (bobIndex >= bobOffsets.length) {
                            bobIndex = 0;
                        }
                        graphics.drawImage(cutImages[2], 0, screenHeight - 70, 0);
                        // From tick 7, draw five 23 px cells along a diagonal, each step
                        // (cellGap + 23) right and up. The image is shifted left by i * 23, so
                        // cell i shows frame i of the strip. E.g. i = 2 clips at cellX + 2 *
                        // (size + 23) and draws the image 46 px to the left of that.
                        if (sceneTick > 6 && animationFrame < cellX.length) {
                            for (int i = 0; i < 5; i++) {
                                graphics.setClip(cellX[animationFrame] + (cellGap[animationFrame] + 23) * i, cellY[animationFrame] - (cellGap[animationFrame] + 23) * i, 23, 23);
                                graphics.drawImage(cutImages[4], cellX[animationFrame] + (cellGap[animationFrame] + 23) * i - i * 23, cellY[animationFrame] - (cellGap[animationFrame] + 23) * i, 0);
                            }
                            // Advance to the next cell set every third tick; every 90 ticks it
                            // goes back to the first set.
                            if (sceneTick % 3 == 0) {
                                animationFrame++;
                            }
                        }
                        if (sceneTick % 90 == 0) {
                            animationFrame = 0;
                        }
                        // After tick 150, a Dialog prompt skips to phase two and clears the
                        // counters that phase reuses.
                        if (sceneTick > 150) {
                            if (Dialog.showPrompt(graphics, true, 2)) {
                                sceneTick = 180;
                                animationFrame = 0;
                                frameIndex = 0;
                                frameStep = 0;
                                bobIndex = 0;
                            }
                        }
                    } else if (sceneTick < 260) {
                        // Phase two: animationFrame grows by slideSpeeds entries until it reaches
                        // screenHeight, then stays clamped. frameIndex stops at the last table
                        // entry.
                        if (animationFrame < screenHeight) {
                            animationFrame += slideSpeeds[frameIndex];
                            if (frameIndex < slideSpeeds.length - 1) {
                                frameIndex++;
                            }
                        } else {
                            animationFrame = screenHeight;
                        }
                        // After tick 240, sceneCounter grows by 15 per frame and moves both images
                        // left.
                        graphics.drawImage(cutImages[6], (screenWidth >> 1) - sceneCounter, screenHeight - animationFrame, Graphics.TOP | Graphics.HCENTER);
                        // Once the first image is past step 7, the second drops from y 0 to 50,
                        // using slideSpeeds from index 8 on.
                        if (frameIndex > 7) {
                            graphics.drawImage(cutImages[7], (screenWidth >> 1) - sceneCounter, bobIndex, Graphics.TOP | Graphics.HCENTER);
                            if (bobIndex < 50) {
                                bobIndex += slideSpeeds[frameStep + 8];
                                if (frameStep + 8 < slideSpeeds.length - 1) {
                                    frameStep++;
                                }
                            } else {
                                bobIndex = 50;
                            }
                        }
                        if (sceneTick > 240) {
                            sceneCounter += 15;
                        }
                        // The last tick of phase two rewinds the shared counters for phase three.
                        if (sceneTick == 259) {
                            animationFrame = 0;
                            frameIndex = 0;
                            frameStep = 0;
                            bobIndex = 0;
                            sceneCounter = 0;
                        }
                    } else {
                        // Phase three uses the same slide, but horizontally from the right edge to
                        // the centre, with slideSpeeds from index 4 on.
                        if (animationFrame < screenWidth >> 1) {
                            animationFrame += slideSpeeds[frameIndex + 4];
                            if (frameIndex + 4 < slideSpeeds.length - 1) {
                                frameIndex++;
                            }
                        } else {
                            animationFrame = screenWidth >> 1;
                        }
                        graphics.drawImage(cutImages[8], screenWidth - animationFrame, 0, Graphics.TOP | Graphics.HCENTER);
                        if (frameIndex > 4) {
                            if (sceneCounter < screenWidth >> 1) {
                                sceneCounter += slideSpeeds[frameStep + 4];
                                if (frameStep + 4 < slideSpeeds.length - 1) {
                                    frameStep++;
                                }
                            } else {
                                sceneCounter = screenWidth >> 1;
                            }
                            graphics.drawImage(cutImages[9], screenWidth - sceneCounter, 40, Graphics.TOP | Graphics.HCENTER);
                        }
                        // After tick 320, a prompt leaves for the menu and frees the cut-scene
                        // images.
                        if (sceneTick > 320 && Dialog.showPrompt(graphics, true, 2)) {
                            gameState = 5;
                            releaseImages(3);
                        }
                    }
                    // Phase three stays on screen, with its prompt, until the prompt is answered.
                    sceneTick++;
                    break;
                case 0x9b:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    // Graphics.setColor keeps only the low 24 bits, so 0xFFFFFFFF draws white.
                    graphics.setColor(0xFFFFFFFF);
                    switch (helpPage) {
                        case 0:
                            for (int i = 0; i < 6; i++) {
                                graphics.drawString(helpTexts[i],
                                        (canvasWidth - font.stringWidth(helpTexts[i])) >> 1, 10 + i * 20, 0);
                            }
                            break;
                        case 1:
                            int row = 1;
                            for (int i = 6; i < 13; i++) {
                                graphics.drawString(helpTexts[i],
                                        (canvasWidth - font.stringWidth(helpTexts[i])) >> 1, 10 + row * 20, 0);
                                row++;
                            }
                            break;
                    }
                    if (helpPage == 0) {
                        graphics.drawString("下一页", 0, canvasHeight - 20, 0);
                    } else {
                        graphics.drawString("上一页", 0, canvasHeight - 20, 0);
                    }
                    graphics.drawString("返回", canvasWidth - 40, canvasHeight - 25, 0);

                    if (isKeyPressed(0x8000)) {
                        helpPage++;
                        // Wraps 1 back to 0, so the same key both advances and returns to the
                        // first page.
                        helpPage = helpPage > 1 ? 0 : helpPage;
                    } else {
                        if (isKeyPressed(0x10000)) {
                            if (exitFlag) {
                                exitFlag = false;
                                gameState = 14;
                            } else {
                                gameState = 5;
                            }
                        }
                    }
                    break;
                case 0x9c:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    graphics.setColor(0xFFFFFFFF);
                    int row = 1;
                    switch (aboutPage) {
                        case 0:
                            for (int i = 0; i < 5; i++) {
                                graphics.drawString(aboutTexts[i],
                                        (canvasWidth - font.stringWidth(aboutTexts[i])) >> 1, 10 + i * 20, 0);
                            }
                            break;
                        case 1:
                            for (int i = 5; i < 8; i++) {
                                graphics.drawString(aboutTexts[i],
                                        (canvasWidth - font.stringWidth(aboutTexts[i])) >> 1, 10 + row * 20, 0);
                                row++;
                            }
                            break;
                    }
                    if (aboutPage == 0) {
                        graphics.drawString("下一页", 0, canvasHeight - 20, 0);
                    } else {
                        graphics.drawString("上一页", 0, canvasHeight - 20, 0);
                    }
                    graphics.drawString("返回", canvasWidth - 40, canvasHeight - 25, 0);
                    if (isKeyPressed(0x8000)) {
                        aboutPage++;
                        aboutPage = aboutPage > 1 ? 0 : aboutPage;
                    } else if (isKeyPressed(0x10000)) {
                        gameState = 5;
                    }
                    break;
                // Sound question outside the splash. Either answer goes to loading (3) and sets
                // soundOn; only yes starts music. It reads the new-press bits directly.
                case 0xd8:
                    fillScreen(0);
                    drawText("是否开启音乐？", -1, screenHeight - fontHeight - 12, 0xffe45f, 0);
                    drawSoftKeys("是", "否");
                    if ((gameKeyState & 0x8000) != 0) {
                        gameState = 3;
                        soundOn = true;
                        playMusic("soundopen", true, 1);
                    } else if ((gameKeyState & 0x10000) != 0) {
                        gameState = 3;
                        soundOn = false;
                    }
                    break;
                // Return-to-menu prompt. The 0x10000 mask goes back to pendingState; the 0x8000
                // mask clears it and calls showMainMenu.
                case 0x1f4:
                    fillScreen(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawString("是否返回主菜单？", screenWidth >> 1, 62, Graphics.TOP | Graphics.HCENTER);
                    drawSoftKeys("是", "否");
                    if (isKeyPressed(0x10000)) {
                        gameState = pendingState;
                        pendingState = 0;
                    } else if (isKeyPressed(0x8000)) {
                        pendingState = 0;
                        showMainMenu();
                    }
                    break;
                // One-frame init. It copies the screen size, loads the splash images for that
                // width and lays out the buttons, then hands over to 0x3e4 on the next frame. Load
                // errors are ignored, so the splash goes on with whatever images loaded.
                case 0x3e3:
                    fillScreen(0x000000);
                    canvasWidth = screenWidth;
                    canvasHeight = screenHeight;
                    // A 128 px wide screen takes the short splash, with only the logo and two
                    // plates.
                    if (canvasWidth == 128) {//判断屏幕宽度大小
                        shortSplash = true;
                        try {
                            logoImages = new Image[6];
                            gameLogo = Image.createImage("/gameLogo.png");//Logo
                            logoImages[2] = Image.createImage("/logo2.png");
                            logoImages[4] = Image.createImage("/logo4.png");
                        } catch (Exception err) {
                        }
                    } else {
                        try {
                            gameLogo = Image.createImage("/gameLogo.png");
                            background = Image.createImage("/d_bg.png");//闪屏背景
                            soundAskImage = Image.createImage("/d_soundAsk.png");//音乐询问贴图
                            logoImages = new Image[6];
                            for (int k = 0; k < 6; k++) {
                                logoImages[k] = Image.createImage("/logo" + k + ".png");
                            }
                            bannerImage = Image.createImage("/logo51.png");
                            gemImage = Image.createImage("/logo52.png");
                        } catch (Exception err) {
                            System.out.println("there is a error when init");
                        }

                        // Button spacing is 70 at width 240 and 53 otherwise. Width 240 gives
                        // logoX 48, 120, 190, and a 320 px height gives baseY 80.
                        int length;
                        if (canvasWidth == 240) {
                            length = 70;
                        } else {
                            length = 53;
                        }

                        logoX[0] = canvasWidth / 2 - (2 + length);//按键
                        logoX[1] = canvasWidth / 2;
                        logoX[2] = canvasWidth / 2 + length;
                        baseY = canvasHeight / 2 - 80;
                    }

                    gameState = 0x3e4;
                    break;
                // Splash. The short path (128 px) shows ticks 1..20 the logo on black, 21..40
                // logo2 on white and 41..70 logo4, then loading. The long path shows the logo for
                // 20 frames, then the sound question, then the logoSteps steps, then sprites
                // until it leaves for loading.
                case 0x3e4:// 闪屏
                    if (shortSplash) {
                        splashTicks++;
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        System.out.println("sound_index= " + splashTicks);
                        if (splashTicks > 70) {
                            gameLogo = null;
                            logoImages[4] = null;
                            logoImages[2] = null;
                            gameState = 3;
                            logoStep = 0;
                        } else {
                            if (splashTicks > 40) {
                                graphics.setColor(0xffffff);
                                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                                // The plate is centred 10 px above the middle.
                                graphics.drawImage(logoImages[4], canvasWidth / 2, canvasHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                if (splashTicks > 20) {
                                    graphics.setColor(0xffffff);
                                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                                    graphics.drawImage(logoImages[2], canvasWidth / 2, canvasHeight / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    if (splashTicks > 0) {//Logo闪屏
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                                        graphics.drawImage(gameLogo, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                    } else {
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        if (flashing) {//黑底Logo
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            graphics.drawImage(gameLogo, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                            if (flashing) {
                                splashTicks++;
                                if (splashTicks > 20) {
                                    flashing = false;
                                    splashTicks = 0;
                                }
                            }
                        } else {
                            if (askingSound) {//音乐询问
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                                graphics.drawImage(gameLogo, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                                splashTicks++;
                                graphics.setColor(0xff0000);
                                // The question image sits on the bottom-left corner.
                                graphics.drawImage(soundAskImage, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.setColor(0xffffff);

                                // Yes turns sound on and calls playMusic with sound1, and no turns
                                // it off. Both drop the logo and question images and move on to
                                // the logoSteps phase.
                                if (isKeyPressed(0x8000) || leftHeld) {
                                    active = true;
                                    soundOn = true;
                                    soundPlayed = true;
                                    animatingLogo = true;
                                    askingSound = false;
                                    gameLogo = null;
                                    soundAskImage = null;
                                    playMusic("sound1", false, 1);
                                    System.out.println("播放声音");
                                } else {
                                    if (isKeyPressed(0x10000) || rightHeld) {
                                        active = true;
                                        soundOn = false;
                                        soundPlayed = false;
                                        animatingLogo = true;
                                        askingSound = false;
                                        gameLogo = null;
                                        soundAskImage = null;
                                    }
                                }
                            } else if (animatingLogo) {
                                // One table step per frame. The phase ends at length - 1, e.g. a
                                // 10-entry table ends when logoStep reaches 9.
                                if (++logoStep >= logoSteps.length - 1) {
                                    animatingLogo = false;
                                    splashTicks = 0;
                                }
                                paintLogo(graphics);
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                                paintLogo(graphics);
                                splashTicks++;
                                System.out.println("sound_index= " + splashTicks);
                                // Leave for loading after 70 frames, or after 20 once sound is off
                                // or the player is in state 300 (Player.PREFETCHED, so no longer
                                // playing). Each exit also drops every splash image.
                                if (splashTicks > 70) {
                                    gameState = 3;
                                    gameLogo = null;
                                    soundAskImage = null;
                                    background = null;
                                    logoImages = null;
                                    bannerImage = null;
                                    gemImage = null;
                                    logoStep = 0;
                                }
                                if (splashTicks > 20 && (!soundPlayed || music.getState() == Player.PREFETCHED)) {
                                    gameState = 3;
                                    gameLogo = null;
                                    soundAskImage = null;
                                    background = null;
                                    logoImages = null;
                                    bannerImage = null;
                                    gemImage = null;
                                    logoStep = 0;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Clearing happens after the switch, so this frame's cases still saw the held keys.
            if (releasedKeys != 0) {
                heldKeys = 0;
            }
            releasedKeys = 0;
            // graphics is only valid during this call; it is dropped so it is not used outside a
            // frame.
            graphics = null;
        } catch (Exception e) {
            // An exception skips the lines above, leaving graphics set and releasedKeys unchanged
            // until a later frame completes.
            e.printStackTrace();
        }
    }

    /*
     * Renders the game's screens on a MIDP canvas: the tile map (through a wrapping off-screen back
     * buffer), the status bar, the main menu and the paged text screens. drawMap works out the visible
     * tile range from the camera, has drawTileRange paint only newly exposed rows and columns into
     * backBuffer, then copies up to four pieces of that buffer to the screen with drawMapRegion. Tile
     * lookup goes through tileOffset and the two-byte entries of tileData. tileFlipFlags turns mirror
     * bits into Nokia DirectGraphics transforms and rewrites the shared clipOffsetX/clipOffsetY.
     * updateMenu and updatePageMenu run once per frame, read key state and switch gameState; text
     * goes through drawText and drawPagedText.
     */

    public static void showGameOver() {
        // -1 keeps the page-screen frame counter away from its clear (0) and draw (1) values.
        initTicks = -1;
        heroDefeated = true;
        gameState = 9;
    }

    private void drawStatusBar() {
        graphics.drawImage(guiImages[0], 0, 0, 0);
        // The clip height is fixed at 23, and the top edge is lowered by the unfilled share of
        // playerStats[1]/playerStats[2], so only part of guiImages[1] shows. For example, with
        // 10 of 23: 42 - 10*23/23 = 32, leaving rows 32..54 visible.
        graphics.setClip(62, 42 - playerStats[1] * 23 / playerStats[2], 23, 23);
        graphics.drawImage(guiImages[1], 62, 19, 0);
        graphics.setClip(124, 42 - playerStats[3] * 23 / playerStats[4], 23, 23);
        graphics.drawImage(guiImages[1], 101, 19, 0);
        // The width scales playerStats[7]/playerStats[8] onto 39 pixels; for example, 5 of 10
        // gives 19 by integer division.
        drawImageClipped(guiImages[3], 2, 45, playerStats[7] * 39 / playerStats[8], 3, 0, 0);
        drawNumber(levelImage, playerStats[0], 20, 54, 7, 10, 1);
        if (!tutorialActive) {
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
            if (stateFlag) {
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
                                            // shifted by (sx, sy) shows only the chosen tile.
                                            buffer.drawImage(tileImages[0], px - sx, py - sy, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            int flipFlags = tileFlipFlags(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                            directBuffer.drawImage(tileImages[0], px - clipOffsetX, py - clipOffsetY, Graphics.TOP | Graphics.LEFT, flipFlags);
                                        }
                                    } else if ((flags & 0xc0) == 0) {
                                        buffer.drawImage(tileImages[1], px - sx, py - sy, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        int flipFlags = tileFlipFlags(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                        directBuffer.drawImage(tileImages[1], px - clipOffsetX, py - clipOffsetY, Graphics.TOP | Graphics.LEFT, flipFlags);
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
        fillScreen(0xffffff);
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
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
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
                                    target.drawImage(tileImages[0], px - sx, py - sy, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    // tileFlipFlags must run before the draw, because it rewrites
                                    // clipOffsetX/clipOffsetY to the tile's position in the
                                    // mirrored sheet.
                                    int flipFlags = tileFlipFlags(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                    try {
                                        // An exception from the DirectGraphics draw is swallowed,
                                        // so that tile is left unpainted for this pass instead of
                                        // stopping the whole range.
                                        directBuffer.drawImage(tileImages[0], px - clipOffsetX, py - clipOffsetY, Graphics.TOP | Graphics.LEFT, flipFlags);
                                    } catch (Exception ex) {}
                                }
                            } else if ((flags & 0xc0) == 0) {
                                target.drawImage(tileImages[1], px - sx, py - sy, Graphics.TOP | Graphics.LEFT);
                            } else {
                                int flipFlags = tileFlipFlags(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                try {
                                    directBuffer.drawImage(tileImages[1], px - clipOffsetX, py - clipOffsetY, Graphics.TOP | Graphics.LEFT, flipFlags);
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
        // which with isRunning is expressed as a 180-degree rotation.
        if ((flags & 0x40) != 0) {
            if ((flags & 0x80) != 0) {
                result = (isRunning ? 180 : 3);
                clipOffsetX = width - clipOffsetX - tileSize;
                clipOffsetY = height - clipOffsetY - tileHeight;
            } else {
                result = (isRunning ? 8192 : 2);
                clipOffsetX = width - clipOffsetX - tileSize;
            }
        } else if ((flags & 0x80) != 0) {
            result = (isRunning ? 16384 : 1);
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
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            // Soft-key labels sit fontHeight + 8 pixels above the bottom edge; the right one is
            // right-aligned with a 2-pixel margin.
            drawText(left, 3, screenHeight - fontHeight - 8, 0xffffff, 0xffffff);
        }
        if (right != null) {
            drawText(right, screenWidth - font.stringWidth(right) - 2, screenHeight - fontHeight - 8, 0xffffff, 0xffffff);
        }
    }

    private static void drawBottomBar(Image left, Image right) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left != null) {
            // The images are pinned to the two bottom corners.
            graphics.drawImage(left, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            graphics.drawImage(right, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void showMainMenu() {
        menuCursor = 0;
        loadPhase = 0;
        // Resources are released before state 5 is entered and its images are loaded with
        // loadImagesForState(2).
        releaseImages();
        chapter = 0;
        tutorialStep = 0;
        heroDefeated = false;
        pending = false;
        gameState = 5;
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
        // playerStats.
        for (int index = 0; index < playerStats.length; index++) {
            playerStats[index] = defaultStats[index];
        }
        releaseImages(2);
        counts[4] = 1;
        heroStart[1] = 70;
        // The starting position's second value depends on tutorialActive, so tutorialActive must
        // already be set when this runs.
        if (tutorialActive) {
            heroStart[2] = 447;
        } else {
            heroStart[2] = 367;
        }
        levelIndex = 0;
        loadPhase = 0;
        actionState = 0;
        bonusCount = 0;
        creditsPhase = 0;
        creditsScroll = 0;
        pageMove = -1;
        MenuController.reset();
    }

    private void updateMenu() {
        fillScreen(0);
        graphics.drawImage(menuImages[0], screenWidth / 2 - menuImages[0].getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int baseY = screenHeight - footerImage.getHeight();
        graphics.drawImage(footerImage, screenWidth >> 1, baseY - 10, Graphics.TOP | Graphics.HCENTER);
        // menuImages[1] is a vertical strip of seven frames. Clipping to one frame and shifting
        // the image up by menuCursor frames shows the current option; with a height of 140, cursor
        // 3 is drawn at baseY - 60.
        int cursorH = menuImages[1].getHeight() / 7;
        int cursorW = menuImages[1].getWidth();
        graphics.setClip(centerX - (cursorW >> 1), baseY, cursorW, cursorH);
        // The cursor is drawn before the keys are read, so a move shows on the next frame.
        graphics.drawImage(menuImages[1], centerX, baseY - menuCursor * cursorH, Graphics.TOP | Graphics.HCENTER);
        int optionCount;
        if (hasExtraOption) {
            optionCount = 7;
        } else {
            optionCount = 6;
        }
        int arrowGap = cursorW;
        // Up and down wrap around, for example from 0 to optionCount - 1. Each press also widens
        // the arrow gap by 5 pixels for this frame.
        if (isKeyPressed(4112)) {
            arrowGap = cursorW + 5;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = optionCount - 1;
            }
        }
        if (isKeyPressed(8256)) {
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
        if (isKeyPressed(49184)) {
            switch (menuCursor) {
                case 0:
                    tutorialActive = false;
                    // Option 0: when loadProgress returns true, the state becomes 104; otherwise a
                    // fresh start enters state 75.
                    if (loadProgress()) {
                        gameState = 104;
                        resetLevel();
                        return;
                    }
                    bonusCount = 0;
                    resetLevel();
                    setState(75);
                    gameState = 75;
                    MenuController.reset();
                    return;
                case 1:
                    resetLevel();
                    // resetLevel has just set levelIndex to 0, so the restored values come from
                    // entry 0 of levelStartX and levelStartY.
                    if (loadProgress()) {
                        heroStart[1] = levelStartX[levelIndex];
                        heroStart[2] = levelStartY[levelIndex];
                        gameState = 2;
                        tutorialActive = false;
                        MenuController.reset();
                        System.out.println("ssssssssssssssssssssa = " + playerStats[2] + "," + playerStats[1]);
                        return;
                    }
                    // When loadProgress returns false, this follows the same path as option 0,
                    // which calls loadProgress a second time.
                    tutorialActive = false;
                    if (loadProgress()) {
                        gameState = 104;
                        resetLevel();
                        return;
                    }
                    bonusCount = 0;
                    resetLevel();
                    setState(75);
                    gameState = 75;
                    MenuController.reset();
                    return;
                case 2:
                    gameState = -5;
                    stopMusic();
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
                        gameState = -7;
                        stopMusic();
                        exitFlag = false;
                        return;
                    }
                    gameState = 0;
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
        gameState = 11;
    }

    private void updatePageMenu() {
        // Going back returns to state 5, or to pendingState if one was set; page index, scroll and
        // direction are reset so the next page screen opens at page 1.
        if (isKeyPressed(65536)) {
            if (pendingState == 0) {
                gameState = 5;
            } else {
                gameState = pendingState;
                pendingState = 0;
            }
            pageMove = -1;
            pageIndex = 0;
            pageLine = 0;
            if (pendingState != 0) {
                gameState = 5;
            }
            return;
        }
        if (pageType != 3 && pageType != 4) {
            // Toggling sound sets initTicks to 0, so the new label is drawn on the next frame. The
            // music key depends on whether a pendingState is set.
            if (pageType == 2 && isKeyPressed(49184)) {
                soundOn = !soundOn;
                initTicks = 0;
                if (!soundOn) {
                    stopMusic();
                } else if (pendingState == 0) {
                    playMusic("soundopen", true, 1);
                } else {
                    playMusic("soundin", true, 1);
                }
            }
        } else {
            System.out.println("s_byPag e ========" + pageMove);
            // Key bits 0x404 ask for the previous page and the 49184 mask for the next one. Both
            // restart the frame counter so the page is redrawn once.
            if ((gameKeyState & 0x404) != 0) {
                pageMove = 2;
                initTicks = 0;
            } else if (isKeyPressed(51488)) {
                pageMove = 1;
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
                        0xffe45f);
            } else if (pageType == 3) {
                pageCount = 3;
                drawPagedText("\u5e2e\u52a9^\u6570\u5b57\u952e4/6\u6216\u5de6\u53f3\u65b9\u5411\u952e^\u63a7\u5236\u4eba\u7269\u5de6\u53f3\u79fb\u52a8.^\u6570\u5b57\u952e2\u6216\u4e0a\u65b9\u5411\u952e^\u63a7\u5236\u4eba\u7269\u5411\u4e0a\u8df3\u8dc3.^\u8fde\u7eed\u6309\u4e24\u6b21^\u6570\u5b57\u952e2\u6216^\u4e0a\u65b9\u5411\u952e\u4e3a2\u6bb5\u8df3.^0\u952e\uff1a\u5fc5\u6740.^\u5de6\u8f6f\u952e\u4e3a^\u786e\u5b9a/\u6e38\u620f\u4e2d^\u8c03\u51fa\u5b50\u83dc\u5355.^\u53f3\u8f6f\u952e^\u4e3a\u8fd4\u56de.",
                        0xffe45f);
            } else if (pageType == 2) {
                pageCount = 1;
                drawPagedText(soundLabel = soundOn ? "\u97f3\u4e50\uff1a\u5f00\u542f" : "\u97f3\u4e50\uff1a\u5173\u95ed", 0xffe45f);
            }
            // The left soft key appears on the text pages unless this is the last page or a
            // forward move is still pending.
            if ((pageType == 3 || pageType == 4) && pageIndex + 1 != pageCount && pageMove != 1) {
                drawSoftKeys("\u4e0b\u4e00\u9875", null);
            }
            if (pageType == 2) {
                drawSoftKeys("\u786e\u5b9a", null);
            }
            drawSoftKeys(null, "\u8fd4\u56de");
            // The page number, such as "2/3", is centred on the bottom line.
            drawText((pageIndex + 1) + "/" + pageCount, -1, screenHeight - fontHeight, 0xffffff, 0);
        }
        initTicks++;
    }

    // Draws '^'-separated lines, eight per page, scrolled by pageLine lines.
    private static void drawPagedText(String text, int extra) {
        int start = 0;
        // A pending move is applied only when the previous draw did not reach the end of the text.
        // Forward stops at the last page; a backward move after the end was reached goes through
        // the second branch. Each move shifts pageLine by 8 lines.
        if (pageMove != -1 && !pageEnded) {
            if (pageMove == 1) {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    pageLine += 8;
                }
            } else if (pageIndex > 0) {
                pageIndex--;
                pageLine -= 8;
            }
            resetScroll();
        } else if (pageEnded && pageLine > 0 && pageMove == 2 && pageIndex > 0) {
            pageLine -= 8;
            pageIndex--;
            resetScroll();
        }
        // Lines scrolled off sit above the window and are skipped. For example, with fontHeight 15
        // (a 16-pixel step) and pageLine 8, the first line starts at y = 2 - 128 and the ninth
        // line lands at y = 2.
        int y = 2 - pageLine * (fontHeight + 1);
        pageEnded = false;
        int lineEnd;
        do {
            // The window ends after eight line steps: 2 + (fontHeight + 1) * 8, which is 130 in
            // the example. Returning here leaves pageEnded false.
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
                drawText(line, (screenWidth - font.stringWidth(line)) / 2 + 1, y + 1, 0x444444, 0);
                drawText(line, -1, y, 0xffe45f, -1);
            }
            y += fontHeight + 1;
        } while ((start = lineEnd + 1) <= text.length());
        // Only reached when the whole text has been drawn within the window; this blocks further
        // forward moves.
        pageEnded = true;
    }

    private static void resetScroll() {
        // While the page screen (state 11) is active the direction is kept, so drawPagedText keeps
        // seeing it on later redraws.
        if (gameState != 11) {
            pageMove = -1;
        }
    }

    /*
     * Runs a J2ME game canvas. It draws the game-over screen, a scrolling text screen over a
     * wave-distorted splash image, floating experience labels, digit-strip numbers and sprites chosen
     * from an action table, and it keeps progress in a record store. State is shared through static
     * fields that other code reads and writes. The main ones are playerStats for the player's stats,
     * expFloats for the labels, and a single Player for music. Every drawing method uses the static
     * graphics, which must be set before any of them is called.
     */

    /**
     * Writes levelIndex, then every playerStats entry, then unlockedChapter as ints; loadProgress
     * reads them back in exactly this order, so both methods and the length of playerStats must
     * stay in step.
     */
    private static void saveProgress() {
        int savedLevel = levelIndex;
        byte[] data = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            System.out.println("开始记录关卡数" + levelIndex);
            out.writeInt(levelIndex);
            for (int i = 0; i < playerStats.length; i++) {
                out.writeInt(playerStats[i]);
            }
            out.writeInt(unlockedChapter);
            data = buffer.toByteArray();
            buffer.close();
            out.close();
        } catch (Exception ignored) {
        }

        RecordStore rms = null;
        try {
            // Opening with create set to true makes the first save create the store.
            rms = RecordStore.openRecordStore("wudangkkkk999", true);

            // 写入第一条记录（序列化数据）
            if (rms.getNumRecords() > 0) {
                // Record IDs start at 1, so record 1 is the first one ever added, and later saves
                // overwrite it.
                rms.setRecord(1, data, 0, data.length);
            } else {
                rms.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                rms.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        levelIndex = savedLevel;

    }

    /**
     * Returns true only when the store exists and holds a record; opening with create set to false
     * throws when there is no store, and the catch turns that into false.
     */
    private static boolean loadProgress() {
        RecordStore rms = null;
        byte[] data = null;
        try {
            if ((rms = RecordStore.openRecordStore("wudangkkkk999", false))
                    .getNumRecords() > 0) {
                data = rms.getRecord(1);

                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);

                levelIndex = dis.readInt();
                for (int i = 0; i < playerStats.length; i++) {
                    playerStats[i] = dis.readInt();
                }
                // Current HP is set to max after loading, so a loaded game always resumes at full
                // health.
                playerStats[1] = playerStats[2]; // 满血状态

                unlockedChapter = dis.readInt();
                dis.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                rms.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * When heroDefeated is false this shows the map and status bar with one confirm label. When it
     * is true it draws the actors over a tinted screen, adds an outlined centred message and
     * offers two choices.
     */
    private void drawPlayStopped() {
        int i;
        String line;
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        drawMap(Scene.viewX, Scene.viewY);
        if (!heroDefeated) {
            Scene.drawActors();
        }
        drawStatusBar();
        if (heroDefeated) {
            Scene.drawActors();
            fillScreen(0x8c5b08);

            String msg = "宝藏...我的宝藏...!";

            messageLines = wrapText(msg, screenWidth >> 1);
            for (i = 0; i < messageLines.length; i++) {
                line = messageLines[i];
                // Lines stack from one eighth of the height down, e.g. 320 >> 3 = 40, then 40 +
                // font height, and so on.
                int lineY = (screenHeight >> 3) + i * font.getHeight();
                int lineX = (screenWidth - font.stringWidth(line)) / 2;
                // 红色描边，白色正文
                graphics.setFont(font);
                graphics.setColor(0xff0000);
                graphics.drawString(line, lineX + 1, lineY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(line, lineX - 1, lineY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(line, lineX, lineY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(line, lineX, lineY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (!heroDefeated) {
            drawSoftKeys("确认", null);
        } else {
            drawSoftKeys("回主菜单", "重新开始");
        }
        // Key bits 0x10000 and 0x8000 are the two actions shown by the labels above.
        boolean left = (gameKeyState & 0x10000) != 0;
        boolean right = (gameKeyState & 0x8000) != 0;
        if (left) {
            bonusCount = 0;
            // At level 20 or below, HP and MP are refilled and levelIndex is rounded down to a
            // multiple of 7; e.g. 17 gives chapter 2 and levelIndex 14, then state 2.
            if (levelIndex <= 20) {
                gameState = 2;
                playerStats[1] = playerStats[2]; // 满血状态
                playerStats[3] = playerStats[4]; // 满魔状态
                chapter = levelIndex / 7;
                levelIndex = chapter * 7;
            } else {
                showMainMenu();
            }
        } else if (right) {
            bonusCount = 0;
            showMainMenu();
        }
    }

    /**
     * Waits 60 frames (scrollDelay), then scrolls msgs up by scrollSpeed pixels per frame until the
     * text has passed. Once scrollEnded becomes 1 it resets and either returns to the main menu
     * (state 13) or goes to state 2 and drops the splash image.
     */
    private void drawScrollText(String[] msgs) {

        try {
            if (menuImages[0] == null) {
                loadSplashImage(0, "/cn.png");
            }
        } catch (Exception ignored) {
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillScreen(0);
        if (scrollEnded == 0) {
            if (scrollDelay >= 60) {
                graphics.setClip(0, 6, screenWidth, screenHeight - 60);
                graphics.setFont(font);
                for (int i = 0; i < msgs.length; i++) {
                    graphics.setColor(0xFFFFFF);
                    int textY = screenHeight - 30 - scrollOffset + i
                            * (fontHeight + 3);
                    int rgb = 0xFFFFFF;
                    // Lines fade near the edges: textY 300 gives 20/7 = 2, so 0x111111 + 2 *
                    // 0x111111 = 0x333333; textY 80 gives 10, so 0x111111 + 0xA0A0A0 = 0xB2B2B2.
                    if (textY >= 280 && textY <= 320) {
                        rgb = 0x111111 + (Math.abs(textY - 320) / 7) * 0x111111;
                    } else if (textY >= 0 && textY <= 200) {
                        rgb = 0x111111 + (textY / 8) * 0x101010;
                    }
                    drawText(msgs[i], -1, textY, rgb, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                // The black band over the top 30 rows hides text that has scrolled up under it.
                graphics.fillRect(0, 0, screenWidth, 30);
                scrollOffset += scrollSpeed;
                // Scrolling ends past the text height plus a margin; e.g. 10 lines, fontHeight 16
                // and height 320 end after 11 * 16 + 160 = 336 pixels.
                if (scrollOffset > (msgs.length + 1) * fontHeight
                        + screenHeight - 160) {
                    scrollEnded = 1;
                }
            } else {
                scrollDelay++;
            }
        } else {
            scrollDelay = -2;
            if (scrollDelay > 0) {
                scrollDelay--;
            } else {
                scrollEnded = 0;
                scrollOffset = 0;
                if (gameState == 13) {
                    gameState = 5;
                    showMainMenu();
                } else {
                    gameState = 2;
                    menuImages[0] = null;
                }
            }
        }
        // Key bit 0x10000 skips straight to the end.
        if ((gameKeyState & 0x10000) != 0) {
            scrollEnded = 1;
        }
        // Holding any key in mask 0x900 speeds the scroll from 1 to 8 pixels a frame.
        if ((gameKeyMask & 0x900) != 0) {
            scrollSpeed = 8;
        } else {
            scrollSpeed = 1;
        }
        if (gameState != 13 && menuImages[0] != null) {
            graphics.drawImage(menuImages[0], 0 - scrollDelay, 30,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (menuImages[0] != null) {
            Image image = menuImages[0];
            int waveX = 0 - scrollDelay;
            if (360 <= image.getWidth()) {
                image.getHeight();
            }
            waveTick++;
            // 逐行按正弦偏移绘制，形成波动效果
            for (int r = 0; r < 20; r++) {
                int delta = (int) (2 * (r + 20)
                        * Math.sin(2.0 * (20 - r) / (r + 1) + waveTick) / 20.0);
                if (r + delta < 0) {
                    delta = -r;
                } else if (r + delta >= 20) {
                    delta = 20 - r - 1;
                }
                graphics.setClip(waveX, r + 140, 360, 1);
                graphics.drawImage(image, waveX, 30 - delta,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // The top and bottom 30-pixel bars are painted black again so that the image and wave
        // never show in the label areas.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 30);
        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
        if (gameState != 13) {
            drawSoftKeys(null, "跳过");
        } else {
            drawSoftKeys(null, "结束");
        }
    }

    public static void loadNpcImages() {
        try {
            if (npc1Image == null) {
                npc1Image = Image.createImage("/npc1.png");
            }
            if (npc2Image == null) {
                npc2Image = Image.createImage("/npc2.png");
            }
            if (npc3Image == null) {
                npc3Image = Image.createImage("/npc3.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the part of src starting at (srcX, srcY) at dstX, dstY by clipping; width and height
     * both -1 mean the whole image. The clip is left set for the caller to reset.
     */
    public static void drawImageClipped(Image src, int dstX, int dstY,
            int width, int height, int srcX, int srcY) {
        if (width == -1 && height == -1) {
            width = src.getWidth();
            height = src.getHeight();
        }
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(src, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * The image is a strip with digit d at x = d * digitWidth. Values outside 0..99999999 show as
     * 0. Alignment align: 1 puts the right edge at x, 2 centres on x, anything else puts the left
     * edge at x.
     */
    final public static void drawNumber(Image image, int number, int x, int y,
            int digitWidth, int digitHeight, int align) {
        if (number > 99999999 || number < 0) {
            number = 0;
        }
        int i = 0;
        final byte maxDigits = 8;
        int[] digits = new int[maxDigits];
        digits[7] = number / 10000000 % 10;
        digits[6] = number / 1000000 % 10;
        digits[5] = number / 100000 % 10;
        digits[4] = number / 10000 % 10;
        digits[3] = number / 1000 % 10;
        digits[2] = number / 100 % 10;
        digits[1] = number / 10 % 10;
        digits[0] = number % 10;
        // i becomes the count of significant digits, never below 1: for 305 it is 3, for 0 it is
        // 1, so a single 0 is drawn.
        for (i = maxDigits; i > 1; i--) {
            if (digits[i - 1] > 0) {
                break;
            }
        }
        int dx;
        if (align == 1) {
            // e.g. 305 with digitWidth 8 and align = 1 starts at x - 24.
            dx = x - i * digitWidth;
        } else if (align == 2) {
            dx = x - i * digitWidth / align;
        } else {
            dx = x;
        }
        for (int n = 0; n < i; n++) {
            graphics.setClip(dx + n * digitWidth, y, digitWidth, digitHeight);
            graphics.drawImage(image,
                    dx + (n - digits[i - 1 - n]) * digitWidth, y, Graphics.TOP
                            | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * 画经验
     */
    private static void drawExpFloats() {
        // Each live slot is drawn relative to the map and rises 3 pixels per frame. It is cleared
        // once the rise passes 30, i.e. after 11 frames starting from 0. expActive turns off when
        // no slot was drawn and slot 4 is empty.
        String text;
        int num = 0;
        if (!expActive) {
            return;
        }
        if (expFloats[3] == 1) {
            expAnimTick = 1;
        }
        for (int b = 0; b < 5; b++) {
            if (expFloats[b << 2] != 0) {
                text = "经验：" + expFloats[b << 2];

                int textX = expFloats[(b << 2) + 1] - Scene.viewX;
                int textY = expFloats[(b << 2) + 2] - Scene.viewY
                        - expFloats[(b << 2) + 3];
                drawText(text, textX - 30, textY, 0xFFFFFF, 0xFFFFFF);
                num++;
                System.out.println("画几遍？ = " + b);
                expFloats[(b << 2) + 3] += 3;
                expAnimTick += 2;
                if (expFloats[(b << 2) + 3] > 30) {
                    for (int a = 0; a < 4; a++) {
                        expFloats[(b << 2) + a] = 0;
                    }
                }
            } else if (b == 4 && num == 0) {
                expActive = false;
            }
        }
    }

    /**
     * 加经验
     */
    public static void addExperience(int exp, int x, int y) {

        // Takes the first free slot among the first four, or slot 4 when all four are in use. The
        // label starts 60 above y, with rise 1 instead of 0 while actors[0].flags[0] is set, and
        // the experience is then applied.
        int emptyPos;
        System.out.println("加经验");
        expActive = true;

        for (emptyPos = 0; emptyPos < 4; emptyPos++) {
            if (expFloats[emptyPos << 2] == 0) {
                break;
            }
        }
        System.out.println("a = " + emptyPos);
        expFloats[emptyPos << 2] = exp;
        expFloats[(emptyPos << 2) + 1] = x;
        expFloats[(emptyPos << 2) + 2] = y - 60;
        expFloats[(emptyPos << 2) + 3] = 0;
        if (Scene.actors[0].flags[0]) {
            expFloats[(emptyPos << 2) + 3] = 1;
        }
        gainExperience(exp);
        if (levelIndex == 4) {
            expCounter++;
            if (expCounter == 6) {
                expCounter = 0;
            }
        }
        if (levelIndex == 10) {
            expCounter++;
            if (expCounter == 1) {
                expCounter = 0;
            }
        }
        if (levelIndex == 16) {
            expCounter++;
            if (expCounter == 1) {
                expCounter = 0;
            }
        }
    }

    /**
     * 进阶
     */
    private static void gainExperience(int exp) {
        // Adds exp to playerStats[7]. On reaching the threshold, the excess carries over, the
        // level goes up and the stats are rebuilt. E.g. 90 of 100 plus 30 reaches level up with 20
        // carried, and the next pass adds those 20 to the cleared total.
        do {
            playerStats[7] += exp;
            if (playerStats[7] < playerStats[8]) {
                break;
            }
            int overflow = playerStats[7] - playerStats[8];
            playerStats[7] = 0;
            // The next threshold is read with the level before it is incremented, so
            // levelThresholds needs an entry for every level reached.
            playerStats[8] = levelThresholds[playerStats[0]];
            playerStats[0]++;
            playerStats[2] = 120 + 18 * (playerStats[0] - 1)
                    + levelBonus[0]; // 血量
            playerStats[4] = 100 + 15 * (playerStats[0] - 1)
                    + levelBonus[1]; // 魔量

            playerStats[1] = playerStats[2]; // 满血状态
            playerStats[3] = playerStats[4]; // 满魔状态

            // e.g. at level 2 attack is 30 + 16 + 2 + levelBonus[2] = 48 + levelBonus[2].
            playerStats[5] = 30 + 16 * (playerStats[0] - 1)
                    + playerStats[0] + levelBonus[2]; // 攻
            playerStats[6] = 5 + 9 * (playerStats[0] - 1) + playerStats[0]
                    + levelBonus[3]; // 防
            // Every third level raises levelBonus[4].
            if (playerStats[0] % 3 == 0) {
                levelBonus[4]++;
            }
            exp = overflow;
        } while (exp > 0);
    }

    /**
     * 播放音乐
     */
    private void playMusic(String name, boolean loop, int type) {
        // Switches only when name differs from currentMusic. stopMusic releases the old player and
        // clears the name, and the name is set again only after start succeeds, so a failed load
        // is retried on the next call. currentMusic must be non-null.
        if (!currentMusic.equals(name)) {
            stopMusic();
            loadMusic(name, loop, 1);
            try {
                if (music != null) {
                    music.realize();
                    music.prefetch();
                    music.start();
                    currentMusic = name;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads "/" + name + ".mid". If that resource is absent, music is left as it was, which after
     * stopMusic is null. A loop count of -1 repeats the track forever.
     */
    private void loadMusic(String name, boolean loop, int type) {
        try {
            InputStream is;
            if ((is = getClass().getResourceAsStream(
                    "/" + name + ".mid")) != null) {
                music = Manager.createPlayer(is, musicTypes[type]);
                music.realize();
                if (loop) {
                    music.setLoopCount(-1);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopMusic() {
        try {
            // The player is stopped, deallocated and closed in that order, then nulled so that
            // later calls do nothing.
            if (music != null) {
                music.stop();
                music.deallocate();
                music.close();
                music = null;
                currentMusic = "";
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    public static void setActionState(int newState, int base) {
        actionState = newState;
        // Cases 0 and 1 give the six actors after base the same actions. Case 2 puts actor base +
        // 1 10240 units left of actor 0 at the same y and takes cameraY from it.
        switch (newState) {
        case 0:
        case 1: {
            Scene.actors[base + 1].setAction(1, 1);
            Scene.actors[base + 2].setAction(3, 1);
            Scene.actors[base + 3].setAction(1, 1);
            Scene.actors[base + 4].setAction(3, 1);
            Scene.actors[base + 5].setAction(4, 1);
            Scene.actors[base + 6].setAction(5, 1);
            break;
        }
        case 2: {
            Scene.actors[base + 1].x = Scene.actors[0].x - 10240;
            Scene.actors[base + 1].y = Scene.actors[0].y;
            cameraY = Scene.actors[base + 1].cameraY;
            break;
        }
        }
    }

    /**
     * Centres the background and reads three (kind, value) pairs from row logoStep. Kind -1 is
     * skipped, and kinds 3 and 4 use logoX[0] and logoX[2]. Kind 5 picks an image by matching value
     * against spriteTypes; any other kind indexes logoImages, with value as a vertical offset.
     */
    private void paintLogo(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(background, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        for (int a = 0; a < 3; a++) {
            if (logoSteps[logoStep][a << 1] == -1) {
                continue;
            }
            int x = logoX[a];
            if (logoSteps[logoStep][a << 1] == 3) {
                x = logoX[0];
            } else if (logoSteps[logoStep][a << 1] == 4) {
                x = logoX[2];
            }
            if (logoSteps[logoStep][a << 1] == 5) {
                int[] offset = {0, -1, -1};
                if (logoSteps[logoStep][(a << 1) + 1] == spriteTypes[0]) {
                    g.drawImage(bannerImage, x + offset[a], baseY + 55,
                            Graphics.TOP | Graphics.HCENTER);
                } else if (logoSteps[logoStep][(a << 1) + 1] == spriteTypes[1]) {
                    // Here the kind is 5, so logoImages[5] is drawn and the array needs at least
                    // six entries.
                    g.drawImage(logoImages[logoSteps[logoStep][a << 1]],
                            x, baseY + 28 + 55,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else if (logoSteps[logoStep][(a << 1) + 1] == spriteTypes[2]) {
                    g.drawImage(gemImage, x + offset[a], baseY + 55,
                            Graphics.TOP | Graphics.HCENTER);
                }

            } else {
                g.drawImage(logoImages[logoSteps[logoStep][a << 1]], x,
                        logoSteps[logoStep][(a << 1) + 1] + baseY + 28
                                + 55, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /*
     * Runs the in-game screens of a MIDP canvas game: the pause and status panel, staged level
     * loading, the tutorial badge, and touch-to-key mapping. Most state is static and shared: the
     * current Graphics, the font, image arrays and gameState, which picks what each frame draws.
     * Image sets are loaded and freed per state, through setState or through loadImagesForState
     * with releaseImages, so only one screen's artwork is held at a time. advanceLoad, a second
     * copy of loadLevel that nothing calls, moves through stages kept in loadPhase, and it ends by
     * switching gameState to 7.
     */

    /**
     * Draws one frame of the pause panel over the live map. Mode 1 shows the player's stats as
     * text only; any other mode shows the six-row menu, handles navigation and confirm, and shows
     * the save message.
     */
    private void drawPausePanel(int mode) {
        menuY = 85;
        lineSpacing = 10;
        buttonOffsetY = 15;

        // This mask is also what pointerPressed raises for the right soft-key area. Closing here
        // frees the panel images before returning, so nothing below may draw with them in this
        // frame.
        if (isKeyPressed(65536)) {
            Scene.resume();
            gameState = 7;
            animTick = 0;
            heldKeys = 0;
            releaseImages(1);
            if (!soundOn) {
                stopMusic();
                return;
            }
            playMusic("soundin", true, 1);
            return;
        }
        
        // The map and scene are redrawn behind the panel on every frame, so the panel always sits
        // on a fresh background.
        drawMap(Scene.viewX, Scene.viewY);
        Scene.drawActors();
        drawStatusBar();
        graphics.drawImage(pauseImages[0], (screenWidth >> 1) + 5, (screenHeight >> 1) + 10, Graphics.HCENTER | Graphics.VCENTER);
        
        drawBottomBar(null, buttonImages[2]);
        
        if (mode == 1) {
            // The column starts left of centre by twice the width of a two-character label, plus
            // 10.
            drawText("等级:" + playerStats[0],
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + lineSpacing,
                    menuY, 0xffffff, 0xffffff);
            drawText("生命:" + playerStats[1] + "/" + playerStats[2],
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + lineSpacing,
                    fontHeight + 2 + menuY, 0xffffff, 0xffffff);
            // Rows are fontHeight + 2 apart; "fontHeight + 2 << 1" is (fontHeight + 2) * 2,
            // because + binds tighter than <<. With fontHeight 16 the rows fall at y 85, 103, 121,
            // 139 and 157.
            drawText("攻击:" + playerStats[5],
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + lineSpacing,
                    (fontHeight + 2 << 1) + menuY, 0xffffff, 0xffffff);
            drawText("防御:" + playerStats[6],
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + lineSpacing,
                    (fontHeight + 2) * 3 + menuY, 0xffffff, 0xffffff);
            drawText("经验:" + playerStats[7] + "/" + playerStats[8],
                    screenWidth / 2 - (font.stringWidth("状态") << 1) + lineSpacing,
                    (fontHeight + 2 << 2) + menuY, 0xffffff, 0xffffff);
            return;
        }
        
        drawBottomBar(buttonImages[1], buttonImages[2]);
        graphics.drawImage(pauseImages[1], screenWidth >> 1, (screenHeight >> 2) + buttonOffsetY, Graphics.TOP | Graphics.HCENTER);
        
        // With screenHeight 320 this gives 80 + 72 = 152, and 167 after buttonOffsetY. That is the
        // same y as menu row 3 (80 + 3 * 24 + 15), so the icon sits on the music row.
        int panelY = (screenHeight >> 2) + 72;
        // Picks a 24x24 cell from the key sheet: source x 0 when music is on and 24 when off, with
        // source y 24 for the unselected look.
        drawImageClipped(pauseImages[3], (screenWidth >> 1) + 15, panelY + buttonOffsetY, 24, 24, soundOn ? 0 : 24, 24);
        
        // Highlighted row: redraw the menu strip clipped to the selected entry
        graphics.setClip(0, (screenHeight >> 2) + pauseRow * 24 + buttonOffsetY, screenWidth, 24);
        graphics.drawImage(pauseImages[2], screenWidth >> 1, (screenHeight >> 2) + buttonOffsetY, Graphics.TOP | Graphics.HCENTER);
        
        // When the music row is selected, the icon is redrawn from source row 0 inside the
        // highlight clip.
        if (pauseRow == 3) {
            drawImageClipped(pauseImages[3], (screenWidth >> 1) + 15, panelY + buttonOffsetY, 24, 24, soundOn ? 0 : 24, 0);
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The selection marker is drawn at the selected row's y, 80 + pauseRow * 24 + 15 on a
        // 320-high screen.
        graphics.drawImage(baoshiImage, screenWidth >> 1, (screenHeight >> 2) + pauseRow * 24 + buttonOffsetY, Graphics.TOP | Graphics.HCENTER);

        // On the music row, a left or right key flips the setting; the assignment inside the
        // condition flips the value and tests the new one in one step.
        if (pauseRow == 3 && (isKeyPressed(8256) || isKeyPressed(4112))) {
            if (soundOn = !soundOn) {
                playMusic("soundin", true, 1);
            } else {
                stopMusic();
            }
        }
        
        // Up from row 0 wraps to row 5, and down from row 5 wraps to row 0. Both reset
        // animTick, so moving the selection hides the save message.
        if (isKeyPressed(1028)) {
            animTick = 0;
            --pauseRow;
            if (pauseRow < 0) {
                pauseRow = 5;
            }
        } else if (isKeyPressed(2304)) {
            animTick = 0;
            ++pauseRow;
            if (pauseRow > 5) {
                pauseRow = 0;
            }
        }
        
        // Confirm acts on the highlighted row.
        if (isKeyPressed(49184)) {
            switch (pauseRow) {
                case 0:
                    gameState = 7;
                    heldKeys = 0;
                    if (!soundOn) {
                        stopMusic();
                        break;
                    }
                    playMusic("soundin", true, 1);
                    break;
                case 1:
                    // Setting the counter to 30 starts the save-message box drawn at the end of
                    // this method.
                    saveProgress();
                    animTick = 30;
                    break;
                case 2:
                    // The current state is remembered before switching to 75, and that screen's
                    // images are loaded right after the panel images are freed.
                    chapterReturnState = gameState;
                    gameState = 75;
                    releaseImages(1);
                    loadImagesForState(0);
                    break;
                case 3:
                    soundOn = !soundOn;
                    if (!soundOn) {
                        stopMusic();
                        break;
                    }
                    playMusic("soundin", true, 1);
                    break;
                case 4:
                    // Keeps the state to come back to before leaving the menu.
                    pendingState = gameState;
                    openPage(4);
                    MenuController.setActive(false);
                    break;
                case 5:
                    pendingState = gameState;
                    gameState = 500;
                    MenuController.setActive(false);
                    break;
                case 9:
                    gameState = 0;
                    releaseImages();
                    MenuController.setActive(false);
                    break;
                case 7:
                    gameState = -7;
                    stopMusic();
                    exitFlag = true;
                    System.gc();
            }
        }
        
        // "Saved" message box
        if (animTick >= 30) {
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
            graphics.drawString("保存成功", panelWidth >> 1, clipH + Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Starting at 30, the box stays up for 31 more frames until the count passes 60.
            ++animTick;
            if (animTick > 60) {
                animTick = 0;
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
        int lineStart = 0;
        int lineWidth = 0;
        Vector paragraphs = new Vector();
        // The added newline makes the loop flush the last segment, so empty text gives one empty
        // line.
        String src = text + '\n';
        int j = 0;
        while (j < src.length()) {
            lineWidth += font.charWidth(src.charAt(j));
            if (lineWidth >= maxWidth || src.charAt(j) == '\n') {
                paragraphs.addElement(src.substring(lineStart, j));
                lineStart = j;
                if (src.charAt(j) == '\n') {
                    ++lineStart;
                }
                lineWidth = 0;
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
        frameMillis = 40L;
        stateFlag = true;
        
        // Stage 0 resets event and dialog state and loads the script into Scene. It returns before
        // the increment at the end, so this method itself never moves loadPhase past 0.
        if (loadPhase == 0) {
            expCounter = 0;
            expActive = false;
            int i = 0;
            while (i < expFloats.length) {
                expFloats[i] = 0;
                ++i;
            }
            dialogLine = 0;
            heroDefeated = false;
            pageLine = 0;
            loadScript("/script.bin");
            Scene.scriptOffset = 0;
            Scene.parseScript(scriptBytes, scriptBytes.length);
            Scene.setActive(false);
            Scene.setActive(false);
            
            if (initTicks == 0) {
                needsRedraw = true;
                initTicks = 1;
            }
            
            // For a 240-wide screen the first argument is 15.
            fade(screenWidth / 16, 1);
            return;
        }
        
        // Stage 1 resets the camera, replaces the level data and tile data, then jumps straight to
        // stage 2.
        if (loadPhase == 1) {
            cameraY = cameraX = 0;
            scrollOffset2 = 0;
            needsRedraw = true;
            System.out.println("加图没" + levelIndex);
            releaseImages();
            loadImages();
            loadMap("/p.bin");
            System.out.println("加载 死你 ");
            loadPhase = 2;
            return;
        }
        
        if (loadPhase == 2) {
            try {
                // Each tile sheet is loaded only once. If loading fails, the exception is
                // swallowed and tileWidths keeps its old values.
                if (tileImages[0] == null) {
                    tileImages[0] = Image.createImage("/level3_tile.png");
                }
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage("/level3_0_tile.png");
                }
                tileWidths[0] = tileImages[0].getWidth() / tileSize;
                tileWidths[1] = tileImages[1].getWidth() / tileSize;
            } catch (Exception e) {}

            Scene.prepare();
            Scene.initObjects();
            Scene.viewX = 0;
            Scene.viewY = 160;
            Scene.actors[0].x = 17920;
            Scene.actors[0].y = 114432;
            Scene.actors[0].flags[0] = false;
            // There is no return here, so the same call goes on into stage 7.
            loadPhase = 7;
        }
        
        // Stage 7 draws the first frame of the level, fades in with mode 2 and opens dialog 0. It
        // returns without advancing.
        if (loadPhase == 7) {
            drawMap(Scene.viewX, Scene.viewY);
            Scene.drawActors();
            fade(screenWidth / 16, 2);
            showDialog(0);
            return;
        }
        
        // Stage 8 resets the loader for the next level and enters play state 7. Music restarts
        // only when it is enabled.
        if (loadPhase == 8) {
            loadPhase = 0;
            initTicks = 0;
            if (soundOn) {
                playMusic("soundin", true, 1);
            }
            gameState = 7;
            Scene.moveTo(-1, -1);
            return;
        }
        
        // Reached only for stages with no block above (3 to 6, or values past 8), each of which
        // moves on by one.
        ++loadPhase;
    }

    /**
     * Draws the tutorial badge for the current dialog. Both images load on first use, and sceneTick
     * switches the badge between two 36-pixel-high frames. The number inside moves 5 pixels down
     * on the second frame.
     */
    private void drawTeachHint() {
        try {
            if (iconImage == null) {
                iconImage = Image.createImage("/teach_k.png");
            }
            if (numImage == null) {
                numImage = Image.createImage("/num_2.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        ++sceneTick;
        if (sceneTick > 9) {
            sceneTick = 0;
        }
        
        // Dialog 8 shows no badge. Dialogs 4 and 5 show two badges, each reading 2. Every other
        // dialog shows one badge at (100, 90) with chapterLevels[tutorialStep], so that array needs
        // an entry for the index.
        if (tutorialStep != 8) {
            if (tutorialStep != 4 && tutorialStep != 5) {
                int x = 100;
                int y = 90;
                drawImageClipped(iconImage, x, y, 44, 36, 0, 36 * (sceneTick / 6));
                drawNumber(numImage, chapterLevels[tutorialStep], x + 17, y + 2 + (sceneTick / 6) * 5, 9, 12, 0);
            } else {
                // The two badges sit side by side around the centre; with screenWidth 240 and a
                // 44-wide image they start at x 76 and 120.
                int x = screenWidth / 2 - iconImage.getWidth();
                int y = 90;
                drawImageClipped(iconImage, x, y, 44, 36, 0, 36 * (sceneTick / 6));
                drawNumber(numImage, 2, x + 18 - 1, y + 2 + (sceneTick / 6) * 5, 9, 12, 0);
                x = screenWidth / 2;
                drawImageClipped(iconImage, x, y, 44, 36, 0, 36 * (sceneTick / 6));
                drawNumber(numImage, 2, x + 18 - 1, y + 2 + (sceneTick / 6) * 5, 9, 12, 0);
            }
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        
        if (lastTutorialStep != tutorialStep) {
            lastTutorialStep = tutorialStep;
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
                Scene.release();
                bishaIcon = null;
                drugImage = null;
                arrowImage = null;
                frameImage = null;
                hitImages[0] = null;

                for (int i = 0; i < 4; ++i) {
                    if (chapterImages[i] == null) {
                        chapterImages[i] = Image.createImage("/choog" + i + ".png");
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
                pauseImages[0] = Image.createImage("/UIbeijing.png");
                pauseImages[3] = Image.createImage("/inmuKey.png");
                baoshiImage = Image.createImage("/baoshi.png");
                pauseImages[1] = Image.createImage("/inmu0.png");
                pauseImages[2] = Image.createImage("/inmu1.png");
            }
            
            if (state == 2) {
                if (menuImages[0] == null) {
                    menuImages[0] = Image.createImage("/splash.png");
                }
                if (menuImages[1] == null) {
                    menuImages[1] = Image.createImage("/menu.png");
                }
                if (arrowImage == null) {
                    arrowImage = Image.createImage("/arrow.png");
                }
                if (footerImage == null) {
                    footerImage = Image.createImage("/ui_kuang.png");
                }
            }
            
            if (state == 3) {
                if (cutImages[0] == null) {
                    for (int i = 0; i < 10; ++i) {
                        cutImages[i] = Image.createImage(cutImagePaths[i]);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the sets loaded by loadImagesForState, then asks for a collection so the memory comes
     * back before the next set loads. Set 3 also drops the cutImages array itself, not only
     * its entries.
     */
    private void releaseImages(int state) {
        switch (state) {
            case 0:
                for (int j = 0; j < 4; ++j) {
                    chapterImages[j] = null;
                }
                arrowImage = null;
                break;
            case 1:
                pauseImages[0] = null;
                pauseImages[1] = null;
                pauseImages[2] = null;
                pauseImages[3] = null;
                break;
            case 2:
                menuImages[0] = null;
                menuImages[1] = null;
                arrowImage = null;
                footerImage = null;
                break;
            case 3:
                for (int i = 0; i < 10; ++i) {
                    cutImages[i] = null;
                }
                cutImages = null;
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
        switch (previousState) {
            case 5:
                menuImages[0] = null;
                menuImages[1] = null;
                arrowImage = null;
                footerImage = null;
                break;
            case 75:
                for (int k = 0; k < 4; ++k) {
                    chapterImages[k] = null;
                    buttonImages[k] = null;
                }
                arrowImage = null;
                break;
            case 107:
                for (int ix = 0; ix < 10; ++ix) {
                    cutImages[ix] = null;
                }
                break;
            case 14:
                for (int i = 0; i < 4; ++i) {
                    pauseImages[i] = null;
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
                        menuImages[0] = Image.createImage("/splash.png");
                    }
                    if (menuImages[1] == null) {
                        menuImages[1] = Image.createImage("/menu.png");
                    }
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/arrow.png");
                    }
                    if (footerImage == null) {
                        footerImage = Image.createImage("/ui_kuang.png");
                    }
                    break;
                case 75:
                    for (int j = 0; j < 4; ++j) {
                        if (chapterImages[j] == null) {
                            chapterImages[j] = Image.createImage("/choog" + j + ".png");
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
                    if (cutImages[0] == null) {
                        for (int i = 0; i < 10; ++i) {
                            cutImages[i] = Image.createImage(cutImagePaths[i]);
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
        System.out.println("x =" + x + ", y ==" + y);
        if (x > 0 && x < 68 && y > screenHeight - 30 && y < screenHeight) {
            leftHeld = true;
            isKeyPressed(32768);
            keyPressed(-6);
            keyPressed(-21);
            System.out.println("DO_KEY(LEFT)");
        } else if (x > screenWidth - 68 && x < screenWidth && y > screenHeight - 30 && y < screenHeight) {
            rightHeld = true;
            isKeyPressed(65536);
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
        rightHeld = false;
        leftHeld = false;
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
