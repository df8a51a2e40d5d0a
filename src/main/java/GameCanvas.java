/*
 * Declares a final Canvas that is also a Runnable; the shown part is the game's field state and a
 * static initializer that seeds its tables. Almost every field is static, so all code using the
 * class shares one copy, however many canvas objects exist. The static block runs once, when the
 * class is first used and before any constructor, filling the stat rows, experience thresholds,
 * music content types and starting counters and flags. Fields it leaves alone keep Java defaults:
 * zero, false or null.
 */
import com.nokia.mid.ui.DirectGraphics;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
     * The only starting value given here is 1; every other mode value comes from code outside this
     * block.
     */
    private static int mode = 1;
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
    private static int menuIndex;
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
    private static int keyClearFlag;
    private static int keyCooldown;
    public static int screenState2 = 995;
    public static boolean loaded;
    private static boolean hidden;
    /**
     * The outer array has one slot, but that row is null until a byte array is stored in it, so
     * reading tileData[0][i] first throws.
     */
    private static byte[][] tileData = new byte[1][];
    public static int[] map;
    public static int[] mapLayer;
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
    public static boolean needsRedraw2 = true;
    private static byte scrollDirection;
    public static Image hpSmallImage;
    public static Image npc1Image;
    public static Image bgImage;
    public static Image npc3Image;
    public static Image peopleImage;
    public static Image bishaImage;
    public static Image ceoImage;
    public static Image frameImage;
    public static Image bishaIcon;
    public static Image drugImage;
    public static int[] frameOffsets;
    private static int[] defaultStats;
    public static int playerCount;
    public static int[] menuPositions;
    private static boolean hasExtraOption;
    private static boolean hintShown;
    private static String soundLabel;
    private static int frameCounter;
    private long frameStartTime;
    private static int loadStep;
    public static int levelIndex;
    private static byte scriptFlag;
    private static boolean scrollPending;
    private static boolean soundOn;
    private static byte pageType;
    public static boolean dialogActive;
    private static boolean pending;
    private static Image dialogFrameImage;
    private int loadPhase;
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
    private long frameDelay2;
    private static byte[] scriptBytes;
    private static int[] counts;
    private static boolean scriptLoaded;
    public static boolean optionFlag;
    static Image[] overlayImages;
    private static Image levelImage;
    private static Image[] guiImages;
    private static Image[] buttonImages;
    public static boolean screenFlag;
    private static int clipOffsetX;
    private static int clipOffsetY;
    private int[] levelTable;
    private int scrollTarget;
    private int[] levelScores;
    private int[] levelTimes;
    private int menuCursor;
    private static int pendingState;
    private static int pageIndex;
    private static int pageCount;
    private boolean exitFlag;
    private static Image backdrop;
    private static int clipWidth;
    private static int clipHeight;
    private String[] menuItems;
    private String[] endingLines;
    private String[] optionItems;
    private int menuIndex2;
    private int scrollOffset;
    private int optionIndex;
    private int screenState;
    private int menuIndex3;
    private long waveTick;
    public static int bonusCount;
    private static int[] levelBonus;
    private static boolean skipFrame;
    private static int frameDelay;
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
    private boolean musicEnabled;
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
    private int[] buttonX;
    private int[] yVelocities;
    private int[] spriteTypes;
    private int baseY;
    private static int bulletLimit;
    private int[][] actionTable;
    private static int actionIndex;
    private Image bannerImage;
    private Image gemImage;
    private boolean splashActive;
    private int soundChoice;
    private int menuY;
    private int lineSpacing;
    private int buttonOffsetY;
    public static boolean bannerShown;
    private String[] chapterTexts;
    private int[] chapterLevels;
    public static int dialogIndex;
    public static int animTick;
    private int chapterIndex;
    private int lastDialogIndex;
    private static int cycleCount;
    private Image iconImage;
    private Image numImage;
    private Image[] choogImages;
    private Image[] backImages;
    private Image baoshiImage;
    private int animFrame;
    private static Image arrowImage;
    private static Image footerImage;
    private Image[] levelImages;
    private String[] levelImagePaths;
    private int sceneTick;
    private int bobIndex;
    private int[] bobOffsets;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemySize;
    private int animationFrame;
    private int frameIndex;
    private int frameStep;
    private int levelIndex2;
    private int[] jumpHeights;
    private int[] fallOffsets;
    private int[] fadeLevels;
    private int previousState;
    private static int bannerLevel;
    private String[] helpTexts;
    private int pageIndex2;
    private String[] aboutTexts;
    private int pageIndex22;

    static {
        byte[] chapterFlags = {1, 4, 6, 8, 10};
        // Three rows of nine values, so value k of row r sits at index r*9+k. For example, row 1's
        // second value, 500, is at index 10.
        int[] stats = {1, 100, 100, 100, 100, 30, 16, 0, 60,
                1, 500, 500, 80, 80, 25, 7, 0, 60,
                1, 500, 500, 60, 60, 30, 8, 0, 60};
        // Assigned the literal directly, so writes through frameOffsets change these very values.
        // That array and defaultStats never share storage.
        frameOffsets = stats;
        // Same nine-column layout as frameOffsets. Rows 1 and 2 are identical; row 0 differs only
        // at index 1 (50 instead of 100) and index 3 (80 instead of 100).
        int[] baseStats = {1, 50, 100, 80, 100, 30, 16, 0, 60,
                1, 500, 500, 80, 80, 25, 7, 0, 60,
                1, 500, 500, 60, 60, 30, 8, 0, 60};
        defaultStats = baseStats;
        // Set to 3 here, which matches the three rows in each stat table above.
        playerCount = 3;
        // Three slots, all zero until assigned.
        menuPositions = new int[3];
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
        overlayImages = new Image[3];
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
        skipFrame = true;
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
        actionIndex = 0;
        // Starts true, while dialogIndex, animTick, cycleCount and bannerLevel below all begin at
        // zero.
        bannerShown = true;
        dialogIndex = 0;
        animTick = 0;
        cycleCount = 0;
        bannerLevel = 0;
    }

}
