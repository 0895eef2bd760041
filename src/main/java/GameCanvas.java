import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state lives in static fields, so every instance of this canvas shares it; only the
 * back buffer fields below are per instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Filled by loadCharIndex and null until then, so drawing any string before loading throws.
     */
    private static byte[][] glyphSegments;
    //字符串表
    private static short[][] textTable;
    //字符串显示缓冲
    private static short[][] textBuffers = new short[2][60];
    //字符个数
    private static int[] slotIndex = new int[2];

    private static int nibbleByte;
    private static byte nibbleHalf;
    //为 true 时用 drawLine 画字形，否则用 fillRect
    private static boolean drawAsLines = true;
    private static int bannerTextId = 0;
    public static int mode = 0;
    private static boolean paused = false;

    private static int cursorX2;
    private static int countdown;
    public static int scrollOffset = 0;

    private static Image background;
    private static Image frameImage;
    private static Image backgroundImage;
    private static Image backImage;

    private static long startTime;

    private static boolean awaitingSoundAnswer;
    private static boolean soundWanted;
    private static boolean menuReady;
    private static Image titleImage;
    private static Image confirmImage;
    private static Image exitImage;
    private static Image imgGround;

    private static int[] xPositions;
    private static int[] introLogoYs;
    private static int[] transitionCodes;
    private static int introFrameMillis;
    private static int[][] introFrames;

    private static int menuTop;
    private static byte[] pairOffsets;
    private static byte[] indexTable;
    private static final int[][] dirTable;
    private static final int[] logoFadeRgb;
    // colours of the loading progress bar, one per line
    public static final int[] colorTable;
    private static final int[] timeRecordValues;
    private static final String[] timeRecordNames;
    private static final int[] scoreRecordValues;
    private static final String[] scoreRecordNames;

    /** pairs of text ids, two per entry */
    private static int[] codeTable;

    /** pairs of (text id, line count) */
    private static final int[] pairTable;

    /** pairs of (text id, line count) */
    private static final int[] pageTexts;

    /** pairs; the first of each is a text id */
    private static final int[] creditIds;
    private static final int creditCount;
    private static short[] menuItemData;
    private static int[] demoIds;
    public static final int[] counters;
    private static short[][] menuLists;
    private static final int[] trophyTitleIds;
	/** 控制按键 */
	public static int keyState;
    /**
     * Per-frame key state derived from keyState in paint; see the index notes there.
     */
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String platformUrl;
    private static byte demoType;
    private static boolean upSellEnabled;
    private static String upSellUrl;

    private static Image pitchImage;
    private static Image crowdImage;
    private static Image scoreImage;
    private static Image[] kitPreviews;
    private static Image arrowImage;
    private static Image menuBgImage;
    private static Image markImage;
    public static Image buttonImage;
    public static Image[] flagImages;
    private static Image boardImage;

    private static InputStream resourceStream;
    private static int streamPos;
    public static byte[] resourceBytes;
    public static byte[] boardData;
    public static int[] crcTable;

    private static RecordStore recordStore;
    private static int flagBits;
    private static byte gameType;
    private static short trophyBits;
    private static int[][] trophyImageRanges;
    private static byte flags;
    public static byte retryCount;
    private static int cupSize;
    private static int leagueSize;
    private static int scSize;
    private static int uefaSize;
    public static int screenMode;

    /** pairs of (entry id, text id) */
    private static final int[] lookupTable;
    private static final int[] cellColors;
    private static final int[] columnTitleIds;
    public static int selectedIndex;
    private static byte level;
    public static int aimHint;
    private static int aimConcedeLimit;
    private static int aimType;
    private static int[] layoutValues;
    private static String[] labels;
    private static String[] hints;
    public static BitmapFont defaultFont;
    public static BitmapFont titleFont;
    public static final byte[] defaultFontFrames;
    public static final byte[] titleFontFrames;
    private static int savedPaintCount;
    private static int currentIndex;
    public static int userMatch;
    private static int currentRound;
    private static int roundLimit;
    private static int groupStageRounds;
    private static int[] teamInfo;
    private static int activeTeamCount;
    private static int extraCount;
    private static int allTeamCount;
    private static short[] teamStats;
    private static byte[] teamOrder;
    public static byte[] displayOrder;
    /**
     * Per-match result bytes of the last played round, 8 per match.
     */
    private static byte[] roundResults;
    private static int matchCount;
    private static byte competitionFlags;
    private static boolean competitionOver;
    private static int bracketDepth;
    private static byte[] headToHead;
    private static int[] otherTierIds;
    private static boolean inTopTier;
    private static boolean tierChanged;
    // Entries: bits 0-19 key, bits 20-22 state, bits 23 and up a count.
    private static int[] playerStats;
    public static int bannerTimer;
    private static int bannerHeight;
    public static int bannerBodyId;
    private static int bannerType;
    private static int itemCount;
    private static short[] menuItems;
    private static String[] itemNames;
    private static int baseY;
    private static int cursorIndex;
    private static int shownPicture;
    private static long stateStack;
    private static int previousScreen;
    public static int currentScreen;
    private static int nextState;
    private static int animPhase2;
    private static String currentText;
    public static short matchMode;
    public static short savedMatchMode;
    private static int loadStep;
    private static int difficulty;
    private static String[] entryNames;
    private static int[] entryData;
    private static int dataSize;
    public static int playerIndex;
    private static int menuPage;
    public static int activeSlot;
    private static int[] slotIndices;
    private static int[] slotAlt;

	/** 队伍信息 */
	public static int [][] slotData;
    private static String[] labelTable;
    private static int gridRows;
    private static int gridCellCount;
    private static int gridLeft;
    private static int availableMask;
    private static int columns;
    private static int[] kitChoice;
    private static int kitCycle;
    private static int scrollStart;
    private static int scrollEnd;
    private static int highlightColor;
    private static int lastChoice;
    public static byte[] formationCounts;
    private static int[][] formationLayouts;
    private static int menuEvent;
    private static int anchorY;
    private static int anchorYAlt;
    private static int menuTimer;
    private static long nextFrameDeadline;
    private static int titleTextId;
    public static int halfTimeTitleId;
    public static int continueTextId;
    public static int rightSoftkeyText;
    public static int leftSoftkeyText;
    public static Slot[] entries;
    private static int[] recordTable;
    private static int challengePhase;
    private static int challengeRound;
    private static int challengeScore;
    private static short teamPoints;
    private static short freePoints;
    private static short scoreSum;
    private static int[] extraValues;
    private static String[] extraNames;
    private static char[] alphabet;
    private static byte[] nameIndices;
    private static byte[] editedStats;
    public static int paintCount;
    private static int framesPerSecond;
    private static long clockBase;
    public static int dirtyFlags;

    private Image backBuffer = null;
    private Graphics backGraphics = null;
    //字符库的状态
    //字符库
    private static byte[][] charLib;
    //字符个数
    private static int charCount = 621;
    //字符索引
    private static short[][] charIndex;
    private static boolean loaded = false;
    private static int screenWidth;
    private static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static int introStage;
    private static int introTicks;
    private static int introFrame;
    private static Image gradeImage;
    private static Image soundPromptImage;
    //背景图片
    private static Image introBackgroundImage;
    //logo 图片
    private static Image[] logoImages;
    private static Image transitionImage1;
    private static Image transitionImage2;
    //声音
    private static Player midiPlayer;
	
	
	private static int teamOffset;
    private static int[] groupOffsets;
	private static int extraHeight;
    private static boolean redraw;
    private static Image extraImage;
    private static Image competitionLogo;
    private static Image menuBackground;
    private static Image headerImage;
    private static Image cursorImage;
    private static Image smallChartImage;
    private static Image fieldImage;
    private static Image flagSheet;
    private static Image panelImage;
    private static Image cupImage;
    private static Image softkeyImage;
    private static boolean challengeWon;
    private static BitmapFont font;
    private static byte[] charFrames;
    public static int fontHeight;
    private static boolean specialCupLoaded;
    private static byte[] itemOffsets;
    private static int firstVisible;
    private static int lastVisible;
    public static byte[] formationInfo;
    public static byte[] formationData;
    private static int boxWidth;
    private static Image overlayImage;
    public static Image[] images;
    private static int teamPoolSize;
    public static int selectedSlot;
    public static int counter = 0;
    private static int menuPadding;
    private static Image panelAltImage;
    private static Image highlightImage;
    private static Image highlightAltImage;
    private static Image tabImage;
    private static Image selectionImage;
    private static Image stripeImage;
    private static Image tabAltImage;
    private static Image barAltImage;
    private static Image splashImage;
    private static Image barCapImage;
    private static Image buttonFrontImage;
    private static Image buttonBackImage;
    private static Image boardAltImage;
    private static Image tableImage;
    private static Image menuImage;
    private static Image menuAltImage;
    private static Image boxImage;
    public static int markerHeight;
    private static int listOffset;
    private static boolean showStamina;
    private static short budget;
    private static int textWidth;
    private static int frameStyle;
    private static int loadingTextY;
    private static int listTop;
    private static int listSpan;
    private static String titleText;
    private static int[] matchParticipants = new int[2];
	private static int slotOffset;
	public static int partnerCount;
    private static int highlightWidth;
    private static int highlightHeight;
    private static boolean numberedItems;
    private static boolean toggled;
    private static int compareColor;
    public static int displayFlags;

    static {
        countdown = 0;
        scrollOffset = 0;
        awaitingSoundAnswer = true;
        soundWanted = false;
        menuReady = false;
        xPositions = new int[] { 35, 88, 140 };
        introLogoYs = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        transitionCodes = new int[] { 18, 15, -2, 0 };
        introFrameMillis = 40;
        // Rows copy the values of introLogoYs, transitionCodes and introFrameMillis at class initialisation, so
        // later changes to those arrays or to introFrameMillis do not reach this table. Most rows hold 7
        // values and two hold an eighth.
        introFrames = new int[][] {
                { 2, introLogoYs[6], 0, introLogoYs[6], 1, introLogoYs[6], introFrameMillis },
                { 2, introLogoYs[2], 0, introLogoYs[2], 1, introLogoYs[2], 200 },
                { 2, introLogoYs[1], 0, introLogoYs[1], 1, introLogoYs[1], introFrameMillis },
                { 2, introLogoYs[0], 0, introLogoYs[0], 1, introLogoYs[0], introFrameMillis, 2 },
                { -1, transitionCodes[0], -1, transitionCodes[0], -1, transitionCodes[0], introFrameMillis },
                { -1, transitionCodes[0], 5, transitionCodes[0], -1, transitionCodes[0], introFrameMillis },
                { -1, transitionCodes[0], 5, transitionCodes[1], -1, transitionCodes[0], introFrameMillis },
                { -1, transitionCodes[0], 5, transitionCodes[2], -1, transitionCodes[0], introFrameMillis },
                { -1, transitionCodes[0], 5, transitionCodes[3], -1, transitionCodes[0], introFrameMillis },
                { -1, transitionCodes[0], 5, transitionCodes[0], -1, transitionCodes[0], introFrameMillis },
                { -1, transitionCodes[0], 5, transitionCodes[1], 5, transitionCodes[0], introFrameMillis, 1 },
                { -1, transitionCodes[0], 5, transitionCodes[2], 5, transitionCodes[1], introFrameMillis },
                { 5, transitionCodes[0], 5, transitionCodes[3], 5, transitionCodes[2], introFrameMillis },
                { 5, transitionCodes[1], 5, transitionCodes[0], 5, transitionCodes[3], introFrameMillis },
                { 5, transitionCodes[2], 5, transitionCodes[1], 5, transitionCodes[0], introFrameMillis },
                { 5, transitionCodes[3], 5, transitionCodes[2], 5, transitionCodes[1], introFrameMillis },
                { 5, transitionCodes[0], 5, transitionCodes[3], 5, transitionCodes[2], introFrameMillis },
                { 5, transitionCodes[1], 5, transitionCodes[0], 5, transitionCodes[3], introFrameMillis },
                { 5, transitionCodes[2], 2, introLogoYs[0], 5, transitionCodes[0], introFrameMillis },
                { 5, transitionCodes[3], 2, introLogoYs[1], 5, transitionCodes[1], introFrameMillis },
                { 5, transitionCodes[0], 2, introLogoYs[2], 5, transitionCodes[2], introFrameMillis },
                { 5, transitionCodes[1], 2, introLogoYs[3], 5, transitionCodes[3], introFrameMillis },
                { 5, transitionCodes[2], 2, introLogoYs[4], 5, transitionCodes[0], introFrameMillis },
                { 5, transitionCodes[3], 2, introLogoYs[5], 5, transitionCodes[1], introFrameMillis },
                { 3, introLogoYs[0], 2, introLogoYs[6], 5, transitionCodes[2], introFrameMillis },
                { 3, introLogoYs[1], 2, introLogoYs[6], 5, transitionCodes[3], introFrameMillis },
                { 3, introLogoYs[2], 2, introLogoYs[6], 5, transitionCodes[0], introFrameMillis },
                { 3, introLogoYs[3], 2, introLogoYs[6], 5, transitionCodes[1], introFrameMillis },
                { 3, introLogoYs[4], 2, introLogoYs[6], 5, transitionCodes[2], introFrameMillis },
                { 3, introLogoYs[5], 2, introLogoYs[6], 5, transitionCodes[3], introFrameMillis },
                { 4, introLogoYs[0], 2, introLogoYs[6], 3, introLogoYs[6], introFrameMillis },
                { 4, introLogoYs[1], 2, introLogoYs[6], 3, introLogoYs[6], introFrameMillis },
                { 4, introLogoYs[2], 2, introLogoYs[6], 3, introLogoYs[6], introFrameMillis },
                { 4, introLogoYs[6], 2, introLogoYs[6], 3, introLogoYs[6], 1000 } };
        pairOffsets = new byte[] { 0, 9, 15 };
        // Six groups of four, each a permutation of 0 to 3.
        indexTable = new byte[] { 1, 2, 3, 0, 0, 1, 2, 3, 2, 0, 1, 3, 0, 2, 3, 1, 2, 1, 0, 3, 1, 0, 3, 2 };
        dirTable = new int[][] { { 49, 0, -18, 0, -1, 0, -15, 0, -1 }, { 54, 18, -4, 7, -5, 15, -3, 5, -1 },
                { 50, 10, 17, 12, 1, 8, 14, 6, 8 }, { 52, -10, 17, -12, 1, -8, 14, -6, 8 },
                { 53, -18, -4, -7, -5, -15, -3, -5, -1 } };
        logoFadeRgb = new int[] { 156, 0, 16 };
        colorTable = new int[] { 13421772, 15658734, 7829367, 11184810 };
        timeRecordValues = new int[] { 134, 243, 349, 507, 715 };
        timeRecordNames = new String[] { "Kim", "Lou", "Max", "Ned", "Ola" };
        scoreRecordValues = new int[] { 21499, 15420, 13602, 10513, 8250 };
        scoreRecordNames = new String[] { "Pat", "Ray", "Sam", "Tom", "Uma" };
        codeTable = new int[] { 178, 178, 186, 186, 184, 183, 173, 173, 175, 174, 179, 179, 170, 170, 189, 171, 171,
                304, 185, 304, 170, 170, 188, 171, 187, 304, 177, 304, 190, 190, 176, 172, 172, 172, 182, 181 };
        pairTable = new int[] { 226, 1, 227, 3, 230, 1, 231, 3 };
        pageTexts = new int[] { 209, 1, 210, 1, 211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 2, 219, 1,
                220, 2, 222, 2, 224, 1 };
        // creditIds is read as pairs, so its 50 values give creditCount 25. Keep the array length
        // even or the last value is dropped from the count.
        creditCount = (creditIds = new int[] { -1, 0, 432, 0, 20, 0, 21, 0, 22, 1, 0, 1, 1, 1, 2, 2, 3, 2, 4, 3, 5,
                3, 6, 4, 7, 4, 8, 4, 9, 4, 10, 4, 11, 5, 12, 5, 13, 5, 14, 5, 15, 6, 16, 6, 17, 6, 18, 6, 19, 7 }).length >> 1;
        menuItemData = new short[] { 160, -1, 368, 346, -1, 80, 144, -1, 104, 145, -1, 2472, 57, -1, 128, 150, -1,
                4744, 308, -1, 208, 169, -1, 240, 162, -1, 384, 0, -1, 352, 124, -1, 400, 250, -1, 2, 251, -1, 0, 142,
                275, 1, 104, 105, 33, 83, 84, 129, 433, 434, 129, 126, 441, 161, 350, 351, 193, 365, 367, 225, 312, -1,
                96, 48, -1, 704, 47, -1, 720, 270, -1, 64, 147, -1, 16808, 146, -1, 18856, 148, -1, 20904, 149, -1, 22952,
                299, -1, 416, 267, -1, 0, 295, -1, 668, 252, -1, 2700, 253, -1, 12956, 254, -1, 15004, 255, -1, 17052, 256,
                -1, 19100, 55, -1, 2700, 295, -1, 512, 55, -1, 528, 95, -1, 4764, 94, -1, 6812, 429, -1, 8844, 430, -1,
                10892, 89, -1, 12956, 90, -1, 15004, 91, -1, 17052, 92, -1, 19100, 302, -1, 608, 337, -1, 496, 152, -1,
                10888, 153, -1, 14984, 307, -1, 289, 225, 248, 257, 237, 248, 97, 269, -1, 912, 123, -1, 928, 143, -1, 256,
                83, -1, 288, 238, -1, 272, 144, -1, 304, 191, -1, 336, 234, -1, 320, 333, -1, 2, 330, -1, 992, 127, -1, 736,
                348, -1, 2, 270, -1, 800, 41, -1, 1168, 271, -1, 768, 165, -1, 784, 313, -1, 96, 322, -1, 688, 399, -1, 192,
                366, -1, 640, 303, -1, 576, 259, -1, 576, 273, -1, 816, -1, -1, 0, 84, -1, 16388, 85, -1, 16388, 249, -1,
                8244, 248, -1, 8244, 349, 248, 65, 10, -1, 1040, 154, -1, -19832, 339, -1, 1056, 141, -1, 1184, 30, -1, 1136,
                12, -1, -31616, 157, -1, 0, 155, -1, 25800, 324, -1, 1232, 155, -1, 1232, 302, -1, 1280, 111, -1, 321, 121,
                -1, 353, 113, -1, 385, 118, -1, 417, 120, -1, 449, 114, -1, 481, 116, -1, 1264, 119, -1, 0, 157, -1, 2, -1,
                -1, -32768, -1, -1, 672, 155, -1, 1216, 374, -1, 1296, 151, -1, 8392, 156, -1, 7464, -1, -1, 1328, 1002, -1,
                1360 };
        demoIds = new int[] { 2, 24, 25, 26, 27, 5, 107, 13, 17, 18, 49, 50, 86, 55, 108, 90, 84, 88, 87 };
        counters = new int[] { 1, 3, 0, 3, 0, 2, 0, 2, 0, 2, 1, 2, 0, 5, 0, 2, 1, 2, 1, 12, 0, 16, 0, 16, 0, 16, 0,
                16, 0, 16, 0, 16 };
        // Must stay after pageTexts and pairTable are assigned, because their pair counts (13
        // and 4) are fixed into entries here when the class initialises.
        menuLists = new short[][] { { 78, 79 }, { 81, 80 }, { 1, 27, 106, 110, 54, 6, 7, 10 }, { 0, 1, 27, 106, 54, 6, 7, 10 },
                { 1, 27, 8, 106, 54, 6, 7, 10 }, { 0, 1, 27, 8, 106, 54, 6, 7, 10 }, { 2, 3, 4, 108, 90, 83 },
                { 25, 24, 26 }, { 13, 14, 15, 17, 18 }, { 13, 14, 15, 19 }, { 20, 21, 22, 23 }, { 14, 15, 51, 52 },
                { 15 }, { 14, 15 }, { 13, 14, 82, 53, 15, 55 }, { 11, 12 }, { 62, 63, 64, 85, 6, 7, 66, 10 },
                { 62, 6, 66, 10 }, { 62, 65, 6, 66, 10 }, { 62, 6, 66, 10 }, { 62, 63, 89, 85, 6, 7, 67, 66, 10 },
                { 62, 63, 64, 6, 7, 67, 66, 10 }, { 82, 53, 15 }, { 51, 52, 82, 53, 15 }, { 82, 15 }, { 21, 22 },
                { 62, 64, 68, 69, 66, 10 }, { 0, 62, 64, 68, 69, 66, 10 }, { 70, 68, 69, 23 }, { 71, 73, 68, 69, 23 },
                { 71, 73, 23 }, { 28, 29 }, { 37, 38 }, { 30, 38 }, { 30, 36 }, { 41, 42 }, { 39, 40 },
                { 43, 44, 45, 46 }, { 31, 32, 33, 34, 35 }, { 47, 48 }, { 75, 48, 23 }, { 74, 75, 48, 23 }, { 49, 50, 84 },
                { 72, 73, 87, 23 }, { 56, 57, 58, 9 }, { 56, 57, 58 }, { -1, (short) (pageTexts.length >> 1), 59 }, { -1, 18, 60 },
                { -1, (short) (pairTable.length >> 1), 61 }, { 86, 87, 88 }, { -1, 4, 91 }, { 92, 93 },
                { 94, 95, 96, 97, 98, 99, 101, 100, 102 }, { -1, 8, 103 }, { 71, 105, 68, 69, 23 }, { 105, 68, 69, 23 },
                { 5, 107 }, { -1, 5, 103 } };
        trophyTitleIds = new int[] { 95, 94, 89, 90, 91, 92, 429, 430, 257, 252, 253, 254, 255, 256, 362, 360 };
        keyStates = new int[10];
        flagImages = new Image[2];
        trophyImageRanges = new int[][] { { 11125, 926 }, { 12051, 1088 }, { 13139, 1162 }, { 13139, 1162 }, { 13139, 1162 },
                { 13139, 1162 }, { 9001, 852 }, { 9853, 1272 }, { 5208, 1270 }, { 3768, 1440 }, { 7530, 1471 },
                { 6478, 1052 }, { 6478, 1052 }, { 6478, 1052 }, { 17447, 1251 }, { 18698, 1535 } };
        screenMode = -1;
        lookupTable = new int[] { 0, 294, 1, 254, 2, 253, 3, 256, 4, 255, 5, 56 };
        cellColors = new int[] { 15654161, 3394781, 1162086, 16720435 };
        columnTitleIds = new int[] { 265, 266, 260, 264, 263, 261, 262 };
        defaultFontFrames = new byte[256];
        titleFontFrames = new byte[256];
        previousScreen = -1;
        currentScreen = -1;
        nextState = -1;
        slotIndices = new int[2];
        slotAlt = new int[2];
        slotData = new int[2][];
        labelTable = new String[4];
        kitChoice = new int[2];
        lastChoice = -1;
        formationLayouts = new int[2][];
        dirtyFlags = -1;
    }

    /**
     * Loads the glyph-code strings used by drawAlignedString and drawCharString into textTable.
     */
    private static void loadCharIndex(final String s) {
        DataInputStream dataInputStream = null;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = GameMidlet.instance.getClass().getResourceAsStream(s);
            dataInputStream = new DataInputStream(resourceAsStream);
            // The file holds a big-endian short count, then for each entry a short length followed
            // by that many shorts.
            final short count = dataInputStream.readShort();
            // The table always has 445 slots whatever count says. Slots at or above count stay
            // null. A count above 445 throws inside the loop, the catch swallows it, and the
            // entries already read stay loaded.
            GameCanvas.textTable = new short[445][];
            for (int i = 0; i < count; ++i) {
                final short length = dataInputStream.readShort();
                GameCanvas.textTable[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    GameCanvas.textTable[i][j] = dataInputStream.readShort();
                }
            }
        } catch (Throwable ex) {
        } finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            } catch (Throwable t) {
                // A failure while closing is only printed and does not reach the caller.
                System.out.println(new StringBuffer().append("error in close").append(t.toString()).toString());
            }
        }
    }

    // Reads one 4-bit value per call: the high nibble of a fresh byte, then its low nibble.
    private static byte readNibble(final InputStream inputStream) throws IOException {
        // nibbleHalf and nibbleByte are shared static state, so nibble pairing carries over between calls
        // and between streams. nibbleHalf must be 0 when a new stream starts, or the first value
        // returned is the low nibble of a byte from the earlier stream.
        if (GameCanvas.nibbleHalf == 0) {
            // At end of stream read() returns -1, which yields 15 for both nibbles instead of an
            // error. For example, byte 0xA7 gives 10 and then 7.
            GameCanvas.nibbleByte = inputStream.read();
            GameCanvas.nibbleHalf = 1;
            return (byte) ((GameCanvas.nibbleByte & 0xF0) >> 4);
        }
        GameCanvas.nibbleHalf = 0;
        return (byte) (GameCanvas.nibbleByte & 0xF);
    }

    /**
     * Draws string entry index at x, y in color, shifting the whole multi-line block to honour the
     * anchor bits.
     */
    public static void drawAlignedString(final int index, int x, int y, int anchor, final int color) {
        graphics.setColor(color);
        final int stringIndex = index;
        int lineCount = 0;
        int width = 0;
        // The entry must be loaded and non-null, or this loop throws and nothing here catches it.
        // Code 0 is a line break. Codes below 72 advance 6 px and all others 12 px. The summed
        // width spans every line, so it is only used for single-line strings.
        for (int length = GameCanvas.textTable[stringIndex].length, i = 0; i < length; ++i) {
            if (GameCanvas.textTable[stringIndex][i] == 0) {
                ++lineCount;
            } else if (GameCanvas.textTable[stringIndex][i] < 72) {
                width += 6;
            } else {
                width += 12;
            }
        }
        // Lines = breaks + 1. A trailing 0 still adds an empty line that counts toward vertical
        // alignment.
        ++lineCount;
        // Anchor bits follow Graphics. 0x02 VCENTER and 0x40 BASELINE both centre on the block
        // height, 0x20 BOTTOM raises y by the full height, and TOP or no bit leaves y alone. Lines
        // are 13 px tall, so two lines with VCENTER move y up by 13.
        if ((anchor & 0x42) != 0x0) {
            y -= lineCount * 13 >> 1;
        } else if ((anchor & 0x20) != 0x0) {
            y -= lineCount * 13;
        }
        // 0x01 HCENTER and 0x08 RIGHT shift x, while LEFT or no bit leaves it. For one line of
        // codes 10, 80, 5 the width is 6+12+6 = 24, so HCENTER moves x left by 12.
        if ((anchor & 0x1) != 0x0) {
            // Multi-line strings take their width from getIndexWidth, because the summed width
            // above covers all lines rather than one.
            if (lineCount > 1) {
                x -= tableStringWidth(stringIndex) >> 1;
            } else {
                x -= width >> 1;
            }
        } else if ((anchor & 0x8) != 0x0) {
            if (lineCount > 1) {
                x -= tableStringWidth(stringIndex);
            } else {
                x -= width;
            }
        }
        drawCharString(stringIndex, x, y);
    }

    /**
     * Draws the glyphs of one entry starting at x, y, with no alignment applied.
     */
    private static void drawCharString(final int index, final int x, int y) {
        int offsetX = 0;
        int offsetY = 0;
        try {
            // Unlike the measuring loop in drawAlignedString, failures here are caught and
            // printed. These include a bad index, a null entry or a drawShape error. Drawing stops
            // at the failing glyph, and earlier glyphs stay drawn.
            for (int length = GameCanvas.textTable[index].length, i = 0; i < length; ++i) {
                // Code 0 moves down one 13 px line and back to the starting x. These advances must
                // match the measurement in drawAlignedString, or aligned text drifts.
                if (GameCanvas.textTable[index][i] == 0) {
                    offsetY += 13;
                    offsetX = 0;
                } else {
                    drawGlyph(GameCanvas.textTable[index][i], x + offsetX, y + offsetY);
                    if (GameCanvas.textTable[index][i] < 72) {
                        offsetX += 6;
                    } else {
                        offsetX += 12;
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println(new StringBuffer().append("err in chDrawStringIndex ").append(t.toString()).toString());
        }
    }

    public static void drawIndexedText(int index, int x, int y, int flags, int slot, int color) {
        graphics.setColor(color);
        int clipY;
        int clipHeight;
        // Slot -1 clips to the full 204-pixel height; otherwise the clip Y and height come from
        // entries 5 and 6 of that region's 7 values.
        if (slot == -1) {
            clipY = 0;
            clipHeight = 204;
        } else {
            int slotBase = slot * 7;
            clipY = layoutValues[slotBase + 5];
            clipHeight = layoutValues[slotBase + 6];
        }
        graphics.setClip(0, clipY, 176, clipHeight);

        int lineCount = 0;
        int width = 0;
        for (int k = 0; k < textTable[index].length; k++) {
            if (textTable[index][k] == 0) {
                lineCount++;
            } else if (textTable[index][k] < 72) {
                width += 6;
            } else {
                width += 12;
            }
        }
        lineCount++;
        // The flags use the MIDP Graphics anchor bits: 2 (VCENTER) or 64 (BASELINE) centers the
        // block vertically, 32 (BOTTOM) puts it above y, 1 (HCENTER) centers it and 8 (RIGHT) ends
        // it at x.
        if ((flags & 66) != 0) {
            y -= (lineCount * 13) >> 1;
        } else if ((flags & 32) != 0) {
            y -= lineCount * 13;
        }
        if ((flags & 1) != 0) {
            // Several lines are aligned on the widest line; one line is aligned on the summed
            // width from the loop above.
            if (lineCount > 1) {
                x -= tableStringWidth(index) >> 1;
            } else {
                x -= width >> 1;
            }
        } else if ((flags & 8) != 0) {
            if (lineCount > 1) {
                x -= tableStringWidth(index);
            } else {
                x -= width;
            }
        }
        drawCharString(index, x, y);
        // Resets the clip to the full 176x204 area so later drawing is not cut to this region.
        graphics.setClip(0, 0, 176, 204);
    }
    
    public static void drawBufferText(int index, int x, int y, int flags, int color) {
        int lineCount = 0;
        int count = slotIndex[index];
        int rowX = 0;
        int rowY = 0;

        int width = 0;
        for (int k = 0; k < count; k++) {
            if (textBuffers[index][k] == 0) {
                lineCount++;
            } else if (textBuffers[index][k] < 72) {
                width += 6;
            } else {
                width += 12;
            }
        }
        lineCount++;
        if ((flags & 66) != 0) {
            y -= (lineCount * 13) >> 1;
        } else if ((flags & 32) != 0) {
            y -= lineCount * 13;
        }
        if ((flags & 1) != 0) {
            if (lineCount > 1) {
                x -= slotStringWidth(index) >> 1;
            } else {
                x -= width >> 1;
            }
        } else if ((flags & 8) != 0) {
            if (lineCount > 1) {
                x -= slotStringWidth(index);
            } else {
                x -= width;
            }
        }
        graphics.setColor(color);
        try {
            for (int k = 0; k < count; k++) {
                if (textBuffers[index][k] == 0) {
                    rowY += 13;
                    rowX = 0;
                } else {
                    drawGlyph(textBuffers[index][k], x + rowX, y + rowY);
                    if (textBuffers[index][k] < 72) {
                        rowX += 6;
                    } else {
                        rowX += 12;
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println("err in chPurposeStringIndexDraw " + t.toString());
        }
    }

    public static void appendIndexedString(int slot, int sourceIndex) {
        int len = textTable[sourceIndex].length;
        for (int k = 0; k < len; k++) {
            // A slot holds at most 60 codes, so going past that throws
            // ArrayIndexOutOfBoundsException.
            textBuffers[slot][slotIndex[slot] + k] = textTable[sourceIndex][k];
        }
        slotIndex[slot] += len;
    }

    public static void appendChar(int slot, int value) {
        textBuffers[slot][slotIndex[slot]] = (short) value;
        slotIndex[slot]++;
    }

    public static void appendDigits(int slot, String text) {
        int textLen = text.length();
        for (int k = 0; k < textLen; k++) {
            // '0'..'9' become codes 3..12; for example, "42" appends 7 and then 5 to slot 0.
            textBuffers[0][slotIndex[0] + k] = (short) (3 + text.charAt(k) - '0');
        }
        slotIndex[0] += textLen;
    }
    
    private static void appendLetters(int slot, String text) {
        int textLen = text.length();
        for (int k = 0; k < textLen; k++) {
            // 'A'..'Z' become codes 46..71, so every letter falls below 72 and measures as
            // half-width.
            textBuffers[0][slotIndex[0] + k] = (short) (46 + text.charAt(k) - 'A');
        }
        slotIndex[0] += textLen;
    }

    private static void removeAt(int slot, int sourcePos) {
        // Shifts the codes after sourcePos one place left. On an empty slot the loop does not run
        // and the count drops to -1.
        int len = slotIndex[slot] - 1;
        for (int k = sourcePos; k < len; k++) {
            textBuffers[slot][k] = textBuffers[slot][k + 1];
        }
        slotIndex[slot]--;
    }
    
    private static void insertDigits(int slot, int sourcePos, String text) {
        int num = text.length();
        for (int k = 0; k < num; k++) {
            short charCode = (short) (3 + text.charAt(k) - '0');
            int pos = sourcePos + k;
            // Each digit moves the tail one place to the right before it is written. For example,
            // [A, B] with "7" inserted at 1 becomes [A, 7, B].
            for (int k2 = slotIndex[0]; k2 > pos; k2--) {
                textBuffers[0][k2] = textBuffers[0][k2 - 1];
            }
            textBuffers[0][pos] = charCode;
            slotIndex[0]++;
        }
    }

    private static void appendIndexedRange(int slot, int sourcePos, int destPos, int length) {
        int len = length;
        for (int k = 0; k < len; k++) {
            textBuffers[slot][slotIndex[slot] + k] = textTable[sourcePos][k];
        }
        slotIndex[slot] += len;
    }

    public static void clearBuffer(int pos) {
        // Only the count is reset; the old codes stay in textBuffers, and readers never go past
        // slotIndex.
        slotIndex[pos] = 0;
    }

    /**
     * Counts code-13 markers starting from 1. It returns 0 when there are fewer markers, which
     * cannot be told apart from a marker at position 0.
     */
    private static int findLineBreak(int tableIndex, int newLineNum) {
        int count = 0;
        for (int k = 0; k < textTable[tableIndex].length; k++) {
            if (textTable[tableIndex][k] == 13) {
                count++;
                if (count == newLineNum) {
                    return k;
                }
            }
        }
        return 0;
    }

    //字形数据：横线段数、竖线段数，之后每段依次为 x、y、长度
    private static void drawGlyph(int index, int x, int y) {
        byte horizontalCount = glyphSegments[index][0];
        byte verticalCount = glyphSegments[index][1];
        for (int k = 0; k < horizontalCount; k++) {
            int startX = x + glyphSegments[index][2 + k * 3];
            int startY = y + glyphSegments[index][2 + k * 3 + 1];
            // The end point is inclusive, so a length of 1 draws one pixel. drawLine and fillRect
            // cover the same pixels.
            int endX = startX + glyphSegments[index][2 + k * 3 + 2] - 1;
            if (drawAsLines) {
                graphics.drawLine(startX, startY, endX, startY);
            } else {
                graphics.fillRect(startX, startY, endX - startX + 1, 1);
            }
        }
        for (int k = 0; k < verticalCount; k++) {
            int startX = x + glyphSegments[index][2 + horizontalCount * 3 + k * 3];
            int startY = y + glyphSegments[index][2 + horizontalCount * 3 + k * 3 + 1];
            int endY = startY + glyphSegments[index][2 + horizontalCount * 3 + k * 3 + 2] - 1;
            if (drawAsLines) {
                graphics.drawLine(startX, startY, startX, endY);
            } else {
                graphics.fillRect(startX, startY, 1, endY - startY + 1);
            }
        }
    }

    public static int getIndexHeight(int purposeStringIndex) {
        int length = textTable[purposeStringIndex].length;
        int lineCount = 1;
        for (int k = 0; k < length; k++) {
            if (textTable[purposeStringIndex][k] == 0) {
                lineCount++;
            }
        }
        // Every line takes 13 px, but the last line's 2-pixel gap is dropped, so two lines measure
        // 24.
        return (lineCount * 13) - 2;
    }

    private static int getBufferHeight(int slot) {
        int length = slotIndex[slot];
        int lineCount = 1;
        for (int k = 0; k < length; k++) {
            if (textBuffers[slot][k] == 0) {
                lineCount++;
            }
        }
        return (lineCount * 13) - 2;
    }

    private static int tableStringWidth(int purposeStringIndex) {
        int length = textTable[purposeStringIndex].length;
        int maxWidth = 0;
        // The first line starts at 1 and later lines start at 0, so one line of two narrow codes
        // measures 13.
        int currentWidth = 1;
        for (int k = 0; k < length; k++) {
            if (textTable[purposeStringIndex][k] == 0) {
                if (maxWidth < currentWidth) {
                    maxWidth = currentWidth;
                }
                currentWidth = 0;
            } else if (textTable[purposeStringIndex][k] < 72) {
                currentWidth += 6;
            } else {
                currentWidth += 12;
            }
        }
        if (maxWidth < currentWidth) {
            maxWidth = currentWidth;
        }
        return maxWidth;
    }

    private static int slotStringWidth(int slot) {
        int length = slotIndex[slot];
        int maxWidth = 0;
        int currentWidth = 1;
        for (int k = 0; k < length; k++) {
            if (textBuffers[slot][k] == 0) {
                if (maxWidth < currentWidth) {
                    maxWidth = currentWidth;
                }
                currentWidth = 0;
            } else if (textBuffers[slot][k] < 72) {
                currentWidth += 6;
            } else {
                currentWidth += 12;
            }
        }
        if (maxWidth < currentWidth) {
            maxWidth = currentWidth;
        }
        return maxWidth;
    }

    private static void fillImageColumns(Graphics g, Image img, int x, int y, int height) {
        // Draws the image every 2 px, height / 2 times; an odd height drops the last row.
        for (int j = 0; j < height / 2; j++) {
            g.drawImage(img,x,y+(j<<1),20);
        }
    }

    private static void drawTile(Graphics g, Image img, int x, int y, int offset) {
        // A 50x59 window: a larger offset scrolls the image upward inside it.
        g.setClip(x, y, 50, 59);
        g.drawImage(img, x, y - offset, 20);
        g.setClip(0, 0, 176, 204);
    }

    private static void loadCharLib(String string) {
        InputStream in = null;

        try {
            in = GameMidlet.instance.getClass().getResourceAsStream(string);
            // charCount must be set before this runs; while it is 0 the library is empty.
            charLib = new byte[charCount][];

            for (int k = 0; k < charCount; k++) {
                // Each count is built from two nibbles, high nibble first; for example, 1 then 2
                // gives 18.
                int horizontalCount = (readNibble(in) << 4) + readNibble(in);
                int verticalCount = (readNibble(in) << 4) + readNibble(in);

                charLib[k] = new byte[2 + horizontalCount * 3 + verticalCount * 3];
                charLib[k][0] = (byte) horizontalCount;
                charLib[k][1] = (byte) verticalCount;

                for (int j = 0; j < horizontalCount; j++) {
                    charLib[k][2 + j * 3] = readNibble(in);
                    charLib[k][2 + j * 3 + 1] = readNibble(in);
                    charLib[k][2 + j * 3 + 2] = readNibble(in);
                }
                for (int j = 0; j < verticalCount; j++) {
                    charLib[k][2 + horizontalCount * 3 + j * 3] = readNibble(in);
                    charLib[k][2 + horizontalCount * 3 + j * 3 + 1] = readNibble(in);
                    charLib[k][2 + horizontalCount * 3 + j * 3 + 2] = readNibble(in);
                }
            }
        } catch (Exception e) {
            System.out.println("error in chCharacterLibLoad " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                System.out.println("characterLib.bin loading over...."+e.toString());
            }
        }
    }

    private static void loadCharLibIndex(String filename) {
        InputStream in = null;
        DataInputStream dis = null;

        try {
            in = GameMidlet.instance.getClass().getResourceAsStream(filename);
            dis = new DataInputStream(in);
            
            // The format is a big-endian short entry count, then for each entry a short length
            // followed by that many short codes.
            charIndex = new short[dis.readShort()][];
            for (int i = 0; i < charIndex.length; i++) {
                int entryLength = dis.readShort();
                charIndex[i] = new short[entryLength];
                for (int j = 0; j < entryLength; j++) {
                    charIndex[i][j] = dis.readShort();
                }
            }

        } catch (Throwable t) {
            System.out.println("gp error in gpCharacterLibLoad" + t.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Throwable tt) {
                System.out.println("error in close" + tt.toString());
            }
        }
    }
   
    private static void drawCharIndex(int stringIndex, int xPos, int yPos, int controlFlags, int color) {
        // Indices of 1000 and above are moved down by 1000, so 1005 and 5 select the same entry.
        if (stringIndex >= 1000) {
            stringIndex -= 1000;
        }
        graphics.setColor(color);
        int drawX = xPos;
        int index = stringIndex;

        int lineCount = 0;
        int width = 0;
        for (int k = 0; k < charIndex[index].length; k++) {
            if (charIndex[index][k] == 0) {
                lineCount++;
            } else {
                // Every glyph in this table is 12 px wide, whatever its code.
                width += 12;
            }
        }
        lineCount++;
        if ((controlFlags & 66) != 0) {
            yPos -= (lineCount * 13) >> 1;
        } else if ((controlFlags & 32) != 0) {
            yPos -= lineCount * 13;
        }
        if ((controlFlags & 1) != 0) {
            // For several lines, fixed shifts of 71 and 143 are used instead of measuring the
            // lines.
            if (lineCount > 1) {
                drawX -= 71;
            } else {
                drawX -= width >> 1;
            }
        } else if ((controlFlags & 8) != 0) {
            if (lineCount > 1) {
                drawX -= 143;
            } else {
                drawX -= width;
            }
        }
        int k = 0;
        int y = 0;
        try {
            int total = charIndex[index].length;
            for (int pos = 0; pos < total; pos++) {
                if (charIndex[index][pos] == 0) {
                    y += 13;
                    k = 0;
                } else {
                    short glyph = charIndex[index][pos];
                    int glyphY = yPos + y;
                    int glyphX = drawX + k;
                    // A code here indexes charLib directly and uses the same segment layout as
                    // drawGlyph.
                    byte horizontalCount = charLib[glyph][0];
                    byte verticalCount = charLib[glyph][1];
                    for (int h = 0; h < horizontalCount; h++) {
                        int startX = charLib[glyph][2 + h * 3] + glyphX;
                        int startY = charLib[glyph][2 + h * 3 + 1] + glyphY;
                        byte segmentLength = charLib[glyph][2 + h * 3 + 2];
                        if (drawAsLines) {
                            graphics.drawLine(startX, startY, startX + segmentLength - 1, startY);
                        } else {
                            graphics.fillRect(startX, startY, segmentLength, 1);
                        }
                    }
                    for (int v = 0; v < verticalCount; v++) {
                        int startX = charLib[glyph][2 + horizontalCount * 3 + v * 3] + glyphX;
                        int startY = charLib[glyph][2 + horizontalCount * 3 + v * 3 + 1] + glyphY;
                        byte segmentLength = charLib[glyph][2 + horizontalCount * 3 + v * 3 + 2];
                        if (drawAsLines) {
                            graphics.drawLine(startX, startY, startX, startY + segmentLength - 1);
                        } else {
                            graphics.fillRect(startX, startY, 1, segmentLength);
                        }
                    }
                    k += 12;
                }
            }
        } catch (Throwable t) {
            System.out.println("err in chDrawStringIndex " + t.toString());
        }
    }
 
    private static int getIndexTextHeight(int index) {
        if (index >= 1000) {
            index -= 1000;
        }
        int length = charIndex[index].length;
        int lineCount = 1;
        for (int j = 0; j < length; j++) {
            if (charIndex[index][j] == 0) {
                lineCount++;
            }
        }
        // Unlike the table and slot heights, the last line's gap is kept here, so two lines
        // measure 26.
        return lineCount * 13;
    }
    
    private static void drawIntroFrame(Graphics g, int index) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);       
        g.drawImage(introBackgroundImage, offsetX, offsetY, 20);
        //-1 表示该列不显示
        for (int column = 0; column < 3; column++) {
            // Each row holds three (type, y) pairs at positions 2c and 2c+1. Type 3 uses column
            // 0's X and type 4 uses column 2's X.
            if (introFrames[index][column << 1] != -1) {
                int logoX = xPositions[column];
                if (introFrames[index][column << 1] == 3) {
                    logoX = xPositions[0];
                } else if (introFrames[index][column << 1] == 4) {
                    logoX = xPositions[2];
                }
                // For type 5, the second value is matched against transitionCodes to pick an image drawn
                // at a fixed Y. A value that matches none of them draws nothing.
                if (introFrames[index][column << 1] == 5) {
                    // Moves the transition images 1 px left in columns 1 and 2.
                    int hshift[] = {0, -1, -1};
                    int shift = hshift[column];
                    if (introFrames[index][(column << 1) + 1] == transitionCodes[0]) {
                        g.drawImage(transitionImage1, logoX + shift + offsetX, 73 + offsetY, 17);
                    } else if (introFrames[index][(column << 1) + 1] == transitionCodes[1]) {
                        g.drawImage(logoImages[introFrames[index][column << 1]], logoX + offsetX, 100 + offsetY, 3);
                    } else if (introFrames[index][(column << 1) + 1] == transitionCodes[2]) {
                        g.drawImage(transitionImage2, logoX + shift + offsetX, 72 + offsetY, 17);
                    }
                } else {                    
                    g.drawImage(logoImages[introFrames[index][column << 1]], logoX + offsetX, introFrames[index][(column << 1) + 1] + 100 + offsetY, 3);
                }
            }
        }
    }

    //暂停指定的毫秒数
    private static void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            System.out.println("error in delay" + e.toString());
        }
    }

    private static void releaseIntroResources() {
        titleImage = null;
        soundPromptImage = null;
        gradeImage = null;
        introFrames = null;
        introBackgroundImage = null;
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
            logoImages = null;
        }
        transitionImage1 = null;
        transitionImage2 = null;
        try {
            if (midiPlayer != null) {
                // A started player is stopped and deallocated before close. If any call throws,
                // midiPlayer stays non-null.
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                    midiPlayer.deallocate();
                    midiPlayer.close();
                    midiPlayer = null;
                } else {
                    midiPlayer.close();
                    midiPlayer = null;
                }
            }
        } catch (Exception e) {
            System.out.println("error in gplus_clear: " + e.toString());
        }
        // Asks for the freed images and player to be collected.
        System.gc();
    }

    private static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            System.out.println("error in gplus_URL: " + e.toString());
        }
    }

    private static void notifyGameOver(MIDlet midlet) {
        try {
            midlet.notifyDestroyed();
        } catch (Exception e) {
            System.out.println("error in gplus_GameOverInForce: " + e.toString());
        }
    }

    //初始化数据
    private static final void enterState84() {

        introFrameMillis = 0;

        rightSoftkeyText = -1;
        leftSoftkeyText = -1;
        // If any image fails to load, the later images are never loaded and the screen size stays
        // 0, because everything sits in one try.
        try {
            titleImage = Image.createImage("/gplus_gameTitle.png");
            gradeImage = Image.createImage("/gplus_gameGrade.png");
            soundPromptImage = Image.createImage("/gplus_soundAsk.png");
            logoImages = new Image[6];
            introBackgroundImage = Image.createImage("/gplus_bg.png");
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage("/gplus_logo" + i + ".png");
            }
            transitionImage1 = Image.createImage("/gplus_trans1.png");
            transitionImage2 = Image.createImage("/gplus_trans2.png");
           
            introStage = 0;
            introFrame = 0;
            introTicks = 0;
            // Effects has its own try, so a sound failure still leaves the images and screen size
            // set.
            try {
                //背景音乐
                midiPlayer = Manager.createPlayer(GameMidlet.instance.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                midiPlayer.realize();
                VolumeControl volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (volumeControl != null) {
                    // The level runs from 0 to 100.
                    volumeControl.setLevel(60);
                }
            } catch (Exception e) {
                System.out.println("error in gplus_initSound: " + e.toString());
            }

            //保持整个游戏的中画布的大小和画纸一致
            screenWidth = 176;
            screenHeight = 204;
            offsetX = (screenWidth - 176) / 2;
            // Integer division gives (204 - 208) / 2 = -2, so everything placed with offsetY is
            // drawn 2 pixels higher; offsetX works out to 0.
            offsetY = (screenHeight - 208) / 2;
        } catch (Exception ioe) {
            System.out.println("there is a error when init........." + ioe.toString());
        }
    }
	
	public GameCanvas(MIDlet midlet) {
		GameCanvas.midlet = midlet;
		String demoModeStr = midlet.getAppProperty("ms-demoMode");
		// Demo mode needs both properties. Mode 2 keeps the URL, mode 1 clears it, and parse
		// errors leave demoMode false.
		if (demoModeStr != null && (platformUrl=GameCanvas.midlet.getAppProperty("ms-demoUrl")) != null) {
			try {
				int t=Integer.parseInt(demoModeStr);
				if(t==2){
					demoMode = true;
				}else if(t==1){
					demoMode = true;
					platformUrl=null;
				}
				String demoType=GameCanvas.midlet.getAppProperty("Glu-Demo-Type");
				if(demoType!=null){
					if(Byte.parseByte(demoType)==1){
						GameCanvas.demoType=1;
					}
				}
			} catch(Throwable e) {}
		}
		if(demoMode){
			// Every id in demoIds is locked. demoIds is cleared afterwards, so this path can run
			// only once.
			int i=demoIds.length;
			while(i-->0) {
				setSlotLocked(demoIds[i], true);
			}
			switch(GameCanvas.demoType){
			case 0:
				setItemLevel(0x03, 0x4b);
				break;
			case 1:
				menuLists[28][0]=0;
				counters[0]=0;
				break;
			default:
				break;
			}
		}
		demoIds=null;
		String u=GameCanvas.midlet.getAppProperty("ms-upSell");
		if(u!=null&&(upSellUrl=GameCanvas.midlet.getAppProperty("ms-upSellUrl"))!=null){
			try{
				int t=Integer.parseInt(u);
				if(t==2){
					upSellEnabled=true;
				}else if(t==1){
					upSellEnabled=true;
					upSellUrl=null;
				}
			}catch(Throwable x){
			}
		}
		keyState = 0;
		keyStates[0] = 0;
		keyStates[1] = 0;
		keyStates[2] = 0;
		// Because keyStates[0] was just set to 0, this sets every bit, giving -1.
		keyStates[3] = ~keyStates[0];
		keyStates[4] = 0;
		keyStates[5] = 0;
		keyStates[6] = 0;
		keyStates[7] = 0;
		keyStates[8] = 0;
		keyStates[9] = 0;
		framesPerSecond = 12;
		changeState(64);
		this.setFullScreenMode(true);
		// The MIDlet is destroyed unless Media-Price is present and MIDlet-Vendor equals the fixed
		// value.
		if(GameCanvas.midlet.getAppProperty("Media-Price")==null
				||!GameCanvas.midlet.getAppProperty("MIDlet-Vendor").equals("EXAMPLEVENDOR")){
			GameCanvas.midlet.notifyDestroyed();
		}
		this.backBuffer = Image.createImage(176, 204);
	}

	static private final void updateIntro() {
		updateInputMode();
		if (awaitingSoundAnswer) {
			// 0x20 is the bit for key -6, and 0x40 is the bit for keys -7, -8 and -11.
			if ((keyStates[4] & 0x20) != 0) {
				awaitingSoundAnswer = false;
				soundWanted = true;
			} else if ((keyStates[4] & 0x40) != 0) {
				awaitingSoundAnswer = false;
				soundWanted = false;
			}
		}
		switch (introStage) {
		case 0:
			introStage++;
			break;
		case 1:
		case 2:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2,
					33);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(gradeImage, screenWidth / 2, screenHeight / 2, 17);
			if (introStage == 1) {
				// Stage 1 lasts 16 ticks before the sound prompt appears.
				if (introTicks < 15)
					introTicks++;
				else {
					introTicks = 0;
					introStage++;
					awaitingSoundAnswer = true;
				}
				break;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(soundPromptImage, screenWidth / 2, screenHeight,
					33);
			if (!awaitingSoundAnswer)
				introStage++;
			break;
		case 3:
			// The delay is the frame's own value plus 30, then padded until introFrameMillis ms have passed
			// since the previous frame started.
			GameCanvas.delay(introFrames[introFrame][6] + 30);
			if (startTime != 0L) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime < introFrameMillis)
					GameCanvas.delay(introFrameMillis - (int) (currentTime - startTime));
			}
			startTime = System.currentTimeMillis();
			// The title images are released and the chosen music starts only on the first frame.
			if (++introFrame == 1) {
				titleImage = null;
				soundPromptImage = null;
				System.gc();
				try {
					if (soundWanted && midiPlayer != null)
						midiPlayer.start();
				} catch (Exception exception) {
					System.out
							.println(new StringBuffer()
									.append(
											"error in splash_playSound").append(
											exception.toString()).toString());
				}
			}
			if (introFrame < introFrames.length)
				drawIntroFrame(graphics, introFrame);
			else {
				introFrame = 0;
				menuReady = true;
				System.gc();
				introStage++;
			}
			break;
		default:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			menuReady = true;
			System.gc();
			break;
		}
		if (menuReady)
			changeState(2);
	}
	static private final void resetMenu() {
		itemCount = 0;
		rightSoftkeyText = 3;
		leftSoftkeyText = 301;
		menuTop = 45;
	}

	static private final void updateMenu() {
		updateInputMode();
		// menuEvent is set to -1 after opening the URL so it is not opened again.
		if (menuEvent == 0) {
			openUrl(midlet,"http://portal.example/gamecms/go/jpgd");
			notifyGameOver(midlet);
			menuEvent = -1;
		} else if (menuEvent == 1) {
			changeState(-1);
		}
		
		// The panel is redrawn only while dirtyFlags is nonzero. The text is centred at x 88, half
		// of the 176-pixel width.
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			extraHeight = getIndexTextHeight(0x3ec) + getIndexTextHeight(0x3ed) + 4;
			graphics.setColor(0x777777);
            graphics.fillRect(0, menuTop, 176, extraHeight);
            drawCharIndex(0x3ec, 88, menuTop + 2, 17, 0);
            drawCharIndex(0x3ed, 88, menuTop + 2 + 13, 17, 0);
			drawBar(menuTop, menuTop + extraHeight, (byte) 1);
		}
		drawHints();
	}
	
    static private final void enterState86() {
		itemCount = 0;
		rightSoftkeyText = 3;
		leftSoftkeyText = 301;
        // The shape and index arrays are released and collected before the images below are
        // loaded.
        if (glyphSegments != null) {
            for (int i = 0; i < glyphSegments.length; i++) {
                glyphSegments[i] = null;
            }

            glyphSegments = null;
        }

        if (textTable != null) {
            for (int i = 0; i < textTable.length; i++) {
                textTable[i] = null;
            }

            textTable = null;
        }
        System.gc();
        releaseIntroResources();
        try {

			if(imgGround == null)
				imgGround = Image.createImage("/gplus_last.png");
			if(confirmImage == null)
				confirmImage = Image.createImage("/gplus_confirm.png");
			if(exitImage == null)
				exitImage = Image.createImage("/gplus_exit.png");
        }
        catch(Exception e) {
        	System.out.println(new StringBuffer().append("there is a error when gLoadLast.........").append(e.toString()).toString());
        }
	}
	
    static private final void updateExitScreen()
    {
		updateInputMode();
		if ((keyStates[4] & 0x20) != 0) {
			openUrl(midlet,"http://portal.example/gamecms/go/jpgd");
			notifyGameOver(midlet);
		} else if ((keyStates[4] & 0x40) != 0) {
			notifyGameOver(midlet);
		}
		if (dirtyFlags == 0) {
			return;
		}
    	graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if(imgGround != null)
			graphics.drawImage(imgGround, screenWidth/2, screenHeight/2, 3);
		graphics.setColor(0xffffff);
		graphics.drawString("更多精彩游戏", screenWidth / 2, (screenHeight / 2) - 25, 17);
		graphics.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2, 17);
		graphics.drawString("wap.games.example ", screenWidth / 2, (screenHeight / 2) + 25, 17);
		if(confirmImage != null)
			graphics.drawImage(confirmImage, 0, screenHeight - 4, 36);
		if(exitImage != null)
			graphics.drawImage(exitImage, screenWidth - exitImage.getWidth(), screenHeight - 4, 36);
    }
    

	final public static void clearInputFlag(){
		keyStates[2] = 0;
	}

	// maps a device key code to its bit in keyState
    private final static int keyMask(final int key)
    {
    	// Each key has its own bit so several held keys can combine in keyState. Unknown codes map
    	// to 0 and leave keyState unchanged.
    	switch (key) {
			case -1: return 0x00001;
			case -2: return 0x00002;
			case -3: return 0x00004;
			case -4: return 0x00008;
			case -5: return 0x00010;
			case -6: return 0x00020;
			case -7:
			case -8: return 0x00040;
			case -11: return 0x00040;
			case 48: return 0x00080;//0
			case 49: return 0x00100;//1
			case 50: return 0x00200;//2
			case 51: return 0x00400;//3
			case 52: return 0x00800;//4
			case 53: return 0x01000;//5
			case 54: return 0x02000;//6
			case 55: return 0x04000;//7
			case 56: return 0x08000;//8
			case 57: return 0x10000;//9
			case 35: return 0x20000;//#
			case 42: return 0x40000;//*
			default: return 0x00000;
		}
    }
	public final void keyPressed(final int key)
	{
		keyState |= keyMask(key);
	}
	public final void keyReleased(final int key)
	{
		keyState &= ~keyMask(key);
	}

	private static void advanceInput()
	{
		keyStates[4]=keyStates[3];
		keyStates[9]=keyStates[0];
	}

    public static final byte[] readBytes(final int offset,final int size) {
        try {
			// The stream only moves forward: offset must not be below streamPos, because the skip
			// is relative to the current position.
			while (streamPos < offset) streamPos += resourceStream.skip(offset - streamPos);
		} catch (Throwable e) {}
        byte[] bs = new byte[size];
        // read may return fewer bytes than requested, so the loop repeats until size bytes are in
        // place.
        for (int n = 0; n != size;) {
        	try {
				n += resourceStream.read(bs, n, size - n);
			} catch (Throwable e) {}
        }
        // streamPos has to match the real stream position so the next skip is computed correctly.
        streamPos += size;
        return bs;
    }

    public static final void readResource(final int offset,final int length) {
        // Dropping the old buffer first lets it be collected before the new one is allocated.
        resourceBytes = null;
        resourceBytes = readBytes(offset, length);
    }
    
    private static void readPendingBytes(final int offset, final int length) {
        boardData = null;
        boardData = readBytes(offset, length);
    }

    public static final void releaseResources() {
        closeStream();
        resourceBytes = null;
        boardData = null;
        crcTable = null;
    }
    
    public static final void closeStream() {
        if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {}
		}
        resourceStream = null;
	}

    public static final Image imageFromResource(final int offset,final int length) {
        return Image.createImage(resourceBytes, offset, length);
    }
    
    public static final void openResource(final String name) {
        resourceStream = GameMidlet.instance.getClass().getResourceAsStream(name);
        streamPos = 0;
    }
    
    
	private final static void loadSquads(boolean two,boolean rand)
	{
		// The player's team occupies entries teamOffset to teamOffset + 15, either 0-15 or 16-31.
		menuPage=slotOffset=listOffset=teamOffset=16*playerIndex;
		slotData[0][2]|=0x1000;
		if(two)
			slotData[1][2]|=0x1000;
        openResource("/o");
        // 0x5A8C = 23180 bytes are read from the start of /o.
        readResource(0x0, (0x5A<<8)+0x8C);
        closeStream();
		int cnt=two?32:16;
		int []off=new int[cnt];
		int i=0,t=0,base=0;
		for(i=0; i<cnt; i++)
		{
			if(i==0)
			{
				t=0;
				base=slotData[0][0]+116;
			}else if(i==16)
			{
				t=0;
				base=slotData[1][0]+116;
			}
			// Offsets are 16-bit big-endian values, two bytes per entry, starting at the team body
			// + 116. t restarts at i == 16 for the second team.
			off[i]=((resourceBytes[base+t++]&0x00ff)<<8)|(resourceBytes[base+t++]&0x00ff);
		}
		releaseResources();
		entries=new Slot[cnt];
		int lim=0;
		int l2=0;
		int side=0;
		int pos=0;
		int n;
        openResource("/p");
        // 0x7FB6 = 32694 bytes are read from the start of /p.
        readResource(0x0, (0x7F<<8)+0xB6);
        closeStream();
		int val;
		for(n=0; n<cnt; n++)
		{
			// In random mode, lim and l2 = 8 - lim are set again at the start of each team. They
			// cap how many entries can get state 0 or state 2, and any other entry gets state 1.
			if(rand&&(n==0||n==16))
			{
				lim=3+GameMath.random(3);
				l2=8-lim;
			}
			if(n==16)
			{
				// Entries from 16 onward belong to the second team, which gets group 1 and row 11.
				side=1;
				pos=11;
			}
			entries[n]=new Slot(n&0x0F);
			Slot e=entries[n];
			i=off[n];
			e.team=side;
			e.slotNo=n;
			e.row=pos;
			// For the player's 16 entries under key 0x1000, the value comes from extraValues. i
			// still skips the 3 stored bytes so the fields after it stay aligned.
			if((matchMode==0x1000)&&n>=teamOffset&&n<(teamOffset+16))
			{
				val=extraValues[n-teamOffset];
				i+=3;
			}else
			{
				// This is a 24-bit big-endian value. The loop below splits it into six nibbles
				// with the lowest in digits[0], so 0x123456 gives digits[0] = 6 and digits[5] = 1.
				val=((resourceBytes[i++]&0xFF)<<16)|((resourceBytes[i++]&0xFF)<<8)|(resourceBytes[i++]&0xFF);
			}
			for(t=6; t-->0; )
			{
				e.stats[t]=(byte)((val>>(t<<2))&0xF);
			}
			// The high nibble selects one bit of positionBit and the low nibble is flagIndex. For
			// example, byte 0x35 gives positionBit 8 and flagIndex 5.
			e.positionBit=1<<((resourceBytes[i]&0xF0)>>4);
			e.flagIndex=resourceBytes[i++]&0x0F;
			e.flags=resourceBytes[i++];
            try {
                // readUTF needs its 2-byte length prefix, so the stream length is the stored
                // length plus 2.
                val = ((resourceBytes[i] & 0xFF) << 8) | (resourceBytes[i + 1] & 0xFF);
                val += 2;
                if ((matchMode==0x1000)&&n>=teamOffset&&n<(teamOffset+16)&&extraNames[n-teamOffset] != null) {
                    e.name = extraNames[n-teamOffset];
                } else {
                    e.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, i, val)));
                }
            } catch (Throwable th) {
            }
			if(rand)
			{
				int r=GameMath.random(3);
				if(lim>0&&r==1)
				{
					e.state=0;
					lim--;
				}else if(l2>0&&r==2)
				{
					e.state=2;
					l2--;
				}else
					e.state=1;
			}else
				e.state=1;
		}
		releaseResources();
	}
    
	private final static void loadTactics()
	{
		Slot.header=new byte[11<<2];
        // Random states are used only when matchMode has none of the bits in 0xe0 set.
        loadSquads(true,(matchMode&0xe0)==0);
        if(matchMode!=0x20)
        {
	        if(playerStats!=null)
	        {
	        	int cid=teamInfo[currentIndex*3];
	        	int n0=playerStats.length;
	        	while(n0-->0)
	        	{
	        		int n1;
	        		byte b;
	        		// Each playerStats entry packs three fields: bits 4-19 hold the id compared
	        		// with cid, bits 20-22 hold b, and bits 0-3 hold the slot id. For example,
	        		// 0x312345 gives id 0x1234, b 3 and slot 5. Entries with b == 0 are ignored.
	        		if((((n1=playerStats[n0])&0x000FFFF0)>>4)==cid&&((b=(byte)((n1&0x700000)>>20))!=0))
	        		{
	        			int n2=0x0f&n1;
	        			n1=16;
	        			while(n1-->0)
	        			{
	        				Slot e;
	        				if(n2==(e=entries[teamOffset+n1]).id)
	        				{
	        					e.status=b;
	        					// An entry is marked when bit 2 of b is set or both low bits are
	        					// set, so b values 3 through 7 mark it.
	        					if((b&4)==4||(b&3)==3)
	        						e.marked=true;
	        					break;
	        				}
	        			}
	        		}
	        	}
	        }
	        // t is formationIndex(...) * 32, a row offset into formationData. For i >= 1,
	        // formationData[t + i*3 - 1] supplies the bit number for entry i, and entry 0 always uses bit 0.
	        int t=formationIndex(slotData[playerIndex][2])<<5;
	        int i=0, k=0, i2=0, k2, msk=0;
	        for(i=0; i<11; i++)
	        {
	        	if(!entries[teamOffset+i].marked)
	        		continue;
	        	for(k=0;k<3;k++)
	        	{
	        		if(k==0)
	        			msk=i==0?1:1<<formationData[t+i*3-1];
	        		else if(k==1)
	        		{
	        			// The single bit from k == 0 is widened to the group that holds it: 0xc0,
	        			// 0x38 or 6. Pass k == 2 accepts any positionBit.
	        			msk=(msk&0xc0)!=0?0xc0:(msk&0x38)!=0?0x38:6;
	        		}
	        		else
	        			msk=-1;
	        		for(i2=11; i2<16; i2++)
	        		{
	        			Slot e;
	        			if((e=entries[teamOffset+i2]).marked)
	        				continue;
	        			k2=msk&e.positionBit;
	        			if(k2!=0)
	        			{
	        				// Only the first unmarked entry among 11-15 that matches is swapped
	        				// in. Setting i2 = 16 and k = 3 ends both inner loops for this i.
	        				swapEntries(teamOffset+i,teamOffset+i2);
	        				i2=16;
	        				k=3;
	        			}
	        		}
	        	}
	        }	        	
        }
	}

    public static final Image loadImageAt(int offset,int size) {
        readResource(offset, size);
        return imageFromResource(0, size);
    }

    // copies a chunk into the image data and rewrites the CRC-32 that follows it
    static Image makeCrcImage(int offset,int sourceOffset,int len) {
        // The len bytes from boardData at sourceOffset overwrite resourceBytes at offset before the
        // checksum is taken, so the CRC includes the new bytes.
        System.arraycopy(boardData, sourceOffset, resourceBytes, offset, len);
        int endOfData = offset + len;
        // The 256-entry CRC table is built only when crcTable is null. releaseResources clears
        // it, so the table is rebuilt on the next call after that.
        if (null == crcTable) {
            crcTable = new int[256];
            for (int n = 0; n != 256; ++n) {
                int crc = n;
                for (int n2 = 8; n2 != 0; --n2) {
                    if (0 == (crc & 1)) {
                        crc >>>= 1;
                    } else {
                        // This is the reflected CRC-32 polynomial. Each table entry is the CRC of
                        // one byte value after eight shift steps.
                        crc = (0xEDB88320 ^ crc >>> 1);
                    }
                }
                crcTable[n] = crc;
            }
        }
        int crc = -1;
        // The CRC-32 covers resourceBytes from index 0x25 up to endOfData, and the result is
        // written big-endian into the four bytes that follow. resourceBytes must therefore have
        // room for endOfData + 4.
        for (int n = 0x25; n != endOfData; ++n) {
            crc = (crc >>> 8 ^ crcTable[(crc ^ resourceBytes[n]) & 0xFF]);
        }
        crc = ~crc;
        resourceBytes[endOfData] = (byte)(crc >> 24);
        resourceBytes[endOfData + 1] = (byte)(crc >> 16);
        resourceBytes[endOfData + 2] = (byte)(crc >> 8);
        resourceBytes[endOfData + 3] = (byte)(crc >> 0);
        return imageFromResource(0, resourceBytes.length);
    }

    /**
     * Buffer size depends on the record name, and unknown names get 262 bytes. An empty fgc, fkc
     * or cnf store gets its defaults, saved there. If opening or reading fails, or another store
     * is empty, the freshly allocated buffer is returned.
     */
    private static final byte[] loadRecord(String name)
    {
		byte [] data;
        if(name.equals("fkcp"))
        	data=new byte[ 9 ];
		else if(name.equals("fgc"))
			data = new byte[25];
		else if(name.equals("fkc"))
			data = new byte[25];
		else if(name.equals("cnf"))
			data = new byte[21];
		else if(name.equals("cup"))
			data = new byte[cupSize];
		else if(name.equals("sc"))
			data = new byte[scSize];
		else if(name.equals("lg"))
			data = new byte[leagueSize];
		else if(name.equals("uefa"))
			data = new byte[uefaSize];
		else
			data = new byte[262];
        try
        {
             recordStore = RecordStore.openRecordStore(name, true);
             if(recordStore.getNumRecords() > 0)
             {
                 // Only record 1 is ever read or written.
                 recordStore.getRecord(1, data, 0);
             } else
			if(name.equals("fgc"))
			{
				data = buildDefaultRecords(true);
				saveRecord("fgc",data,25);
			} else
			if(name.equals("fkc"))
			{
				data = buildDefaultRecords(false);
				saveRecord("fkc",data,25);
			} else
			if(name.equals("cnf"))
			{
				data = buildConfig();
				saveRecord("cnf",data,21);
			}
             recordStore.closeRecordStore();
        } catch( Throwable e){}
        return data;
    }
    
    /**
     * This replaces record 1 if it exists, otherwise it adds it. Errors are ignored.
     */
    private static final void saveRecord(String name, byte[] rec, int length)
    {
        try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, rec, 0, length);
			} else {
				recordStore.addRecord(rec, 0, length);
			}

			recordStore.closeRecordStore();

		} catch (Throwable th) {
		}
	}
    
    private static final void deleteRecord(String name)
    {
        try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable e) {
		}
	}

	private static final void readTeamHeader(int id,int body)
	{
		slotData[id]=new int[5];
		slotData[id][0]=body;
		slotData[id][1]=resourceBytes[body]&0xff;
		slotData[id][2]=((resourceBytes[body+112]&0x000000ff)<<6);
		slotData[id][3]=((resourceBytes[body+(113+0)]&0x000000ff)<<16)
		|((resourceBytes[body+(113+1)]&0x000000ff)<<8)
		|((resourceBytes[body+(113+2)]&0x000000ff));
		slotData[id][4]=resourceBytes[body+148]&0x000000ff;
	    try {
			// Two length-prefixed UTF strings start at body + 149 and fill labelTable slots 2*id
			// and 2*id + 1. Read errors leave those slots unchanged.
			int i=body+149, lim=(((resourceBytes[i]&0xff)<<8)|(resourceBytes[i+1]&0xff))+2;
			labelTable[id<<1]=DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, i, lim)));
            i+=lim;
            lim=(((resourceBytes[i]&0xff)<<8)|(resourceBytes[i+1]&0xff))+2;
            labelTable[(id<<1)+1]=
            DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, i, lim)));
		} catch (Throwable e) {}
	}
	
	private static final void loadGroupTeams(int idx)
	{
		int body, end;
        openResource("/m");
        // 0x38F = 911 bytes are read starting at offset 0x50A = 1290.
        readResource(0x50A,(0x03<<8)+0x8F);
        closeStream();
        // The byte at groupOffsets[idx] is the team count. Each team gets two name slots.
        int nLen=(dataSize=resourceBytes[groupOffsets[idx]]&0xff)<<1;
        String []names=new String[nLen];
		int[] data=new int[dataSize*5];
		body=groupOffsets[idx]+1;
    	int r, cnt=0, pos=0;
        openResource("/o");
        readPendingBytes(0x0, (0x5A<<8)+0x8C);
        closeStream();
		int ui;
        for(r=0; r<dataSize; r++)
		{
			// Each team is a 16-bit big-endian offset into the /o data. The fields below use the
			// same layout readTeamHeader uses.
			ui=((resourceBytes[body++]&0x000000ff)<<8)|((resourceBytes[body++]&0x000000ff));
			data[pos++]=ui;
			data[pos++]=boardData[ui]&0x000000ff;
			data[pos++]=((boardData[ui+112]&0x000000ff)<<6);
			data[pos++]=((boardData[ui+(113+0)]&0x000000ff)<<16)
						|((boardData[ui+(113+1)]&0x000000ff)<<8)
						|((boardData[ui+(113+2)]&0x000000ff));
			data[pos++]=boardData[ui+148]&0x000000ff;
            try {
                ui += 149;
                end = (((boardData[ui] & 0xff) << 8) | (boardData[ui + 1] & 0xff)) + 2;
                names[cnt << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(boardData, ui, end)));
                ui += end;
                end = (((boardData[ui] & 0xff) << 8) | (boardData[ui + 1] & 0xff)) + 2;
                names[(cnt << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(boardData, ui, end)));
            } catch (Throwable th) {
            }
            cnt++;
		}
		releaseResources();
		entryNames=names;
		entryData=data;
	}

	private static final int teamDataOffset(int body,int n)
	{
		// This reads the n-th 16-bit big-endian value after a one-byte count, so n = 2 reads
		// body+5 and body+6.
		n=body+1+(n<<1);
		return
		((resourceBytes[n++]&0x000000ff)<<8)
		| (resourceBytes[n]&0x000000ff);
	}

    private static final void loadCommonResources() {
        labels = loadStrings('x', 18);
        hints = loadStrings('y', 60);
        openResource("/m");
        readResource(0, 1290);
        closeStream();
        int pos = 0;
        groupOffsets = new int[11];
        for (int n = 0; n < 11; n++) {
            // Eleven big-endian 16-bit offsets fill the first 22 bytes, which is why the image
            // below starts at 22. 22 + 1268 = 1290, the length read above.
            groupOffsets[n] = (resourceBytes[pos++] & 0xff) << 8 | resourceBytes[pos++] & 0xff;
        }
        fieldImage = Image.createImage(resourceBytes, 22, 1268);
        releaseResources();
        openResource("/n");
        flagSheet = loadImageAt(0, 5643);
        releaseResources();
        openResource("/k");
        headerImage = loadImageAt(3495, 184);
        if (demoMode) {
            extraImage = loadImageAt(3679, 89);
        }
        titleImage = loadImageAt(16141, 1306);
        releaseResources();
    }

    private static final void loadMenuImages(boolean full) {
        if (full) {
            // Formations are loaded before buildFormation in prepareMenu reads them.
            loadFormations();
        }
        openResource("/l");
        menuBackground = loadImageAt(0, 111);
        if (full) {
            panelImage = loadImageAt(111, 149);
            frameImage = loadImageAt(260, 358);
            smallChartImage = loadImageAt(618, 200);
            cursorImage = loadImageAt(818, 171);
        }
        releaseResources();
    }

    private static final void prepareMenu(boolean full) {
        GameState.prepare();
        loadMenuImages(full);
        if (full) {
            formationLayouts[0] = buildFormation(0);
            formationLayouts[1] = buildFormation(1);
        }
        nextState = 12;
    }

    private static final void prepareMatch() {
        // Runs only while no entries exist. Random teams are chosen only if none were selected,
        // and only then is side 0's flag built here.
        if (entries == null) {
            kitChoice[0] = 0;
            kitChoice[1] = 1;
            if (slotIndices[0] == -1) {
                // no teams chosen: pick two different teams from one group
                openResource("/m");
                readResource(1290, 911);
                int group;
                if (GameMath.random(2) == 0) {
                    group = 0;
                } else {
                    group = 6;
                }
                int groupOffset = groupOffsets[group];
                int firstPick = GameMath.random(resourceBytes[groupOffset] & 0xff);
                int firstTeam = teamDataOffset(groupOffset, firstPick);
                int groupSize = resourceBytes[groupOffset] & 0xff;
                int secondPick;
                // Draws again until the second pick differs from the first, so this loops forever
                // unless the group holds at least two teams.
                while ((secondPick = GameMath.random(groupSize)) == firstPick) {}
                int secondTeam = teamDataOffset(groupOffset, secondPick);
                releaseResources();
                openResource("/o");
                readResource(0, 23180);
                closeStream();
                readTeamHeader(0, firstTeam);
                readTeamHeader(1, secondTeam);
                int firstKit = firstTeam + 1;
                int secondKit;
                // The second team's alternate kit bytes start 33 bytes after its main ones.
                int secondAltKit = (secondKit = secondTeam + 1) + 33;
                int kitDistance = 0;
                int altKitDistance = 0;
                // compare the kit colours of both teams
                for (int n = 0; 33 != n; n++) {
                    int colour = resourceBytes[firstKit + n] & 0xff;
                    kitDistance += GameMath.abs(colour - (resourceBytes[secondKit + n] & 0xff));
                    altKitDistance += GameMath.abs(colour - (resourceBytes[secondAltKit + n] & 0xff));
                }
                // 2112 is 33 × 64, an average difference below 64 per byte. The second side
                // switches to kit index 0 only when its alternate bytes are within that bound and
                // closer to the first team's bytes than its main bytes.
                if (altKitDistance < 2112 && altKitDistance < kitDistance) {
                    kitChoice[1] = 0;
                }
                releaseResources();
                createFlag(0);
                counters[12] = GameMath.random(counters[13]);
            }
            createFlag(1);
            loadTactics();
        }
    }

    private static void loadCompetitionLogo() {
        // Loads only once, and only while GameState.mode is -1. resetCompetition clears the logo for
        // mode 2048 and sets screenMode to -1 first, so the default logo is loaded.
        if (competitionLogo == null && GameState.mode == -1) {
            openResource("/j");
            if (screenMode == 4) {
                competitionLogo = loadImageAt(3571, 128);
            } else if (screenMode == 5) {
                competitionLogo = loadImageAt(3699, 128);
            } else {
                competitionLogo = loadImageAt(3454, 117);
            }
            releaseResources();
        }
    }

    private static final void releaseMenuImages() {
        panelImage = null;
        frameImage = null;
        smallChartImage = null;
        cursorImage = null;
        formationLayouts[0] = null;
        formationLayouts[1] = null;
    }

    private static final void releaseAll() {
        formationData = null;
        formationCounts = null;
        formationInfo = null;
        releaseMenuImages();
        GameState.reload(true);
    }

    public static final void startGame(boolean withMenu) {
        GameState.release();
        entries = null;
        loadCommonResources();
        if (withMenu) {
            loadMenuImages(true);
        }
    }

    private static final void clearSession() {
        entries = null;
        slotIndices[0] = -1;
        slotIndices[1] = -1;
        slotData[0] = null;
        slotData[1] = null;
        formationLayouts[0] = null;
        formationLayouts[1] = null;
        flagImages = null;
    }

    private static final void resetCompetition() {
        counters[12] = 0;
        counters[10] = 1;
        // Value 3 of option 2 requires bit 0 of flagBits in mode 4096 and otherwise falls back
        // to 1.
        if (matchMode == 4096 && (flagBits & 1) == 0 && counters[2] == 3) {
            counters[2] = 1;
        }
        if (matchMode == 2048) {
            competitionLogo = null;
        }
        playerIndex = 0;
        activeSlot = 1;
        savedMatchMode = -1;
        matchMode = 0;
        screenMode = -1;
        loadCompetitionLogo();
        // a competition left in the middle passes no pairings to the next (a saved one reloads its own)
        releaseCompetition();
        entryData = null;
        entryNames = null;
        slotIndices[0] = -1;
        slotIndices[1] = -1;
        slotAlt[0] = -1;
        slotAlt[1] = -1;
        flagImages = null;
        entries = null;
        slotData[0] = null;
        slotData[1] = null;
        
    }

    private static final void processInput(boolean updateSoftkey) {
        if (menuEvent == 1) {
            changeState(-1);
            return;
        }
        // cursorIndex equal to itemCount means no entry is selected, as fillPageMenu sets it.
        if (cursorIndex >= itemCount) {
            return;
        }
        // Menu entries take three shorts each, and the third is a flag word. Bit 15 marks a
        // disabled entry, bits 0-1 its kind, bits 2-3 what a selection stores, bits 4-10 a screen
        // or option index, and bits 11-14 a field number.
        short item = menuItemData[menuItems[cursorIndex] * 3 + 2];
        if (menuEvent == 0) {
            if ((item & 2) != 0) {
                if (65 == menuItems[cursorIndex]) {
                    GameState.abandon();
                }
                menuEvent = 1;
                changeState(-1);
            } else {
                changeState(item >> 4 & 0x7f);
            }
            // the item's type bits decide what the selection stores
            switch (item & 0xc) {
                case 4:
                    counters[item >> 11 & 0xf] = cursorIndex;
                    break;
                case 8:
                    // The field number becomes a single mode bit; for example, field 8 gives 256
                    // and field 11 gives 2048.
                    matchMode = (short) (1 << (item >> 11 & 0xf));
                    break;
                case 12:
                    screenMode = item >> 11 & 0xf;
                    break;
                default:
                    break;
            }
        } else if ((keyStates[4] & 0x8203) != 0) {
            // move up or down, skipping disabled items
            do {
                if ((keyStates[4] & 0x8002) != 0) {
                    cursorIndex = (cursorIndex + 1) % itemCount;
                } else if (--cursorIndex < 0) {
                    cursorIndex = itemCount - 1;
                }
            } while ((menuItemData[menuItems[cursorIndex] * 3 + 2] & 0x8000) != 0);
            // Only seven rows are visible. The window follows the selection; for example,
            // selecting entry 9 with lastVisible 7 gives firstVisible 3 and lastVisible 10.
            if (itemCount > 7) {
                if (cursorIndex < firstVisible) {
                    firstVisible = cursorIndex;
                } else if (cursorIndex >= lastVisible) {
                    firstVisible = cursorIndex - 7 + 1;
                }
                lastVisible = firstVisible + 7;
            }
        } else if ((item & 3) == 1 && (keyStates[4] & 0x280c) != 0) {
            // left/right cycles the value of an option item
            int option = item >> 4 & 0x7f;
            // An option's value count is stored in the slot right after its value and must be
            // positive for the wrap to work.
            int value = counters[option];
            int valueCount = counters[option + 1];
            if ((keyStates[4] & 0x2008) != 0) {
                value = (value + 1) % valueCount;
            } else if (--value < 0) {
                value = valueCount - 1;
            }
            counters[option] = value;
            // Changing option 4 starts sound at value 1 and stops it at any other value.
            if (option == 4) {
                if (value == 1) {
                    Effects.play(0, false);
                } else {
                    Effects.stop();
                }
            }
        }
        if (updateSoftkey) {
            // The left softkey label shows only for entries that are not option items.
            if ((menuItemData[menuItems[cursorIndex] * 3 + 2] & 3) != 1) {
                leftSoftkeyText = 301;
                return;
            }
            leftSoftkeyText = -1;
        }
    }

    private static final boolean moveSelection(int pageCount) {
        if ((keyStates[4] & 0x280c) != 0) {
            if ((keyStates[4] & 0x2008) != 0) {
                if (++difficulty == pageCount) {
                    difficulty = 0;
                }
            } else if (--difficulty < 0) {
                difficulty = pageCount - 1;
            }
            return true;
        }
        return false;
    }

    private static final void buildMenu(int itemCount, int itemId) {
        int first = difficulty * itemCount;
        // current is the current round's position on this difficulty. Entries after it get item 103, and
        // the entry at it is selected and indented by 20. For example, with 8 entries per difficulty on
        // difficulty 1 and currentRound 10, current is 2.
        int current = currentRound - first;
        cursorIndex = 0;
        for (int n = 0; n < itemCount; n++) {
            itemOffsets[n] = 0;
            if (n > current) {
                menuItems[n] = 103;
            } else {
                if (n == current) {
                    cursorIndex = n;
                    itemOffsets[cursorIndex] = 20;
                }
                menuItems[n] = (short) itemId;
            }
            itemNames[n] = entryNames[first + n];
        }
        // If the current round lies before this difficulty nothing is selected. If it lies past this
        // difficulty, the first entry is selected and indented.
        if (current < 0) {
            cursorIndex = itemCount;
        } else if (current >= itemCount) {
            cursorIndex = 0;
            itemOffsets[cursorIndex] = 20;
        }
        if (itemCount > 7) {
            if (cursorIndex >= 7 && cursorIndex < itemCount) {
                firstVisible = cursorIndex - 7 + 1;
            } else {
                firstVisible = 0;
            }
            lastVisible = firstVisible + 7;
        }
        leftSoftkeyText = -1;
    }

    private static final void drawTable(int rows, int top) {
        // Each row is 24 pixels high. Seven 20-pixel stat columns start at x 36 and end at 36 +
        // 140 = 176, the full width.
        int tableHeight = rows * 24;
        drawPanel(0, 0, top, 176, 10, false);
        graphics.setColor(2236962);
        graphics.fillRect(0, top + 12, 176, tableHeight);
        graphics.setColor(13369361);
        graphics.fillRect(0, top + 12, 176, 1);
        // Once every round is played the header shows roundLimit rather than currentRound + 1,
        // which would run past it.
        if ((competitionFlags & 1) != 0 && currentRound >= roundLimit) {
            slotIndex[0] = 0;
            appendIndexedString(0, 99);
            removeAt(0, 1);
            insertDigits(0, 1, String.valueOf(roundLimit));
            drawBufferText(0, 2, top + 6, 6, 0);
        } else {
            slotIndex[0] = 0;
            appendIndexedString(0, 99);
            removeAt(0, 1);
            insertDigits(0, 1, String.valueOf(currentRound + 1));
            drawBufferText(0, 2, top + 6, 6, 0);
        }
        int columnX = 36;
        for (int column = 0; column < 7; column++) {
            drawAlignedString(columnTitleIds[column], columnX + 10, top + 6, 3, 0);
            if ((column & 1) != 0) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(13421772);
            }
            graphics.fillRect(columnX, top + 13, 20, tableHeight);
            columnX += 20;
        }
        int rowY = top + 13;
        for (int row = 0; row < rows; row++) {
            int entry = firstVisible + row;
            String number;
            // With bit 0 of competitionFlags set, numbering restarts at 1 every four rows: 1 to 4, then
            // 1 to 4 again.
            if ((competitionFlags & 1) != 0) {
                number = String.valueOf((firstVisible + row & 3) + 1);
            } else {
                number = String.valueOf(firstVisible + row + 1);
            }
            drawString(new StringBuffer().append(number).append('.').toString(), 14, rowY + 15, 40);
            drawIcon(15, rowY + 2, teamInfo[teamOrder[entry] * 3 + 1], 0);
            drawString(entryNames[teamOrder[entry]], 23, rowY + 15, 17);
            int cellX = 36;
            for (int column = 0; column < 7; column++) {
                // highlight the player's own team
                if (teamOrder[entry] == currentIndex) {
                    if ((column & 1) != 0) {
                        graphics.setColor(7838122);
                    } else {
                        graphics.setColor(10083822);
                    }
                    graphics.fillRect(cellX, rowY, 20, 24);
                    graphics.setColor(2236962);
                }
                // Each team has seven stat shorts, and its flag index is the second of its three
                // teamInfo ints.
                drawString(String.valueOf(teamStats[teamOrder[entry] * 7 + column]), cellX + 10, rowY + 12, 3);
                cellX += 20;
            }
            graphics.setColor(2236962);
            graphics.fillRect(36, rowY + 23, 176, 1);
            rowY += 24;
        }
        int bottom = rowY;
        graphics.setColor(6710869);
        graphics.fillRect(0, bottom, 176, 3);
        graphics.setColor(15658734);
        graphics.fillRect(0, bottom + 1, 176, 1);
    }

    public static final void drawHints() {
        if (rightSoftkeyText != -1) {
            graphics.drawImage(softkeyImage, 176, 204, 40);
            drawAlignedString(rightSoftkeyText, 171, 206, 40, 0);
        }
        if (leftSoftkeyText != -1) {
            // The left softkey uses the right one's graphic mirrored (transform 2), anchored
            // bottom-left instead of bottom-right.
            graphics.drawRegion(softkeyImage, 0, 0, 50, 11, 2, 0, 204, 36);
            drawAlignedString(leftSoftkeyText, 5, 206, 36, 0);
        }
    }

    private static void updateInputMode() {
        // menuEvent 0 is read by handleMenu as a selection and 1 as going back.
        if (leftSoftkeyText != -1 && (keyStates[4] & 0x1030) != 0) {
            menuEvent = 0;
        }
        if (rightSoftkeyText != -1 && (keyStates[4] & 0x40) != 0) {
            menuEvent = 1;
        }
    }

    /**
     * The first matching bit group decides the result, checked from bit 0 upward. No matching bits
     * also yields 0.
     */
    private static final int bitIndex(int positionBits) {
        if ((positionBits & 1) != 0) {
            return 0;
        }
        if ((positionBits & 6) != 0) {
            return 1;
        }
        if ((positionBits & 0x38) != 0) {
            return 2;
        }
        if ((positionBits & 0xc0) != 0) {
            return 3;
        }
        return 0;
    }

    public static final void swapEntries(int first, int second) {
        Slot player;
        (player = entries[first]).slotNo = second;
        entries[second].slotNo = first;
        entries[first] = entries[second];
        entries[second] = player;
    }

    private static final void loadCupImage(int offset, int length, int wonTitle, int title, boolean won) {
        cupImage = loadImageAt(offset, length);
        if (won) {
            titleTextId = wonTitle;
            return;
        }
        titleTextId = title;
    }

    private static final void loadTrophyImage(boolean won) {
        int trophyBit = 0;
        openResource("/k");
        // The special cup sets no trophy bit, and its image is not loaded again once
        // specialCupLoaded is set.
        if (matchMode == 1024 && tierChanged) {
            if (!specialCupLoaded) {
                cupImage = loadImageAt(20233, 2316);
            }
        } else {
            switch (screenMode) {
                case 0:
                    if (matchMode == 256) {
                        loadCupImage(5208, 1270, 69, 257, won);
                        trophyBit = 256;
                        break;
                    }
                    loadCupImage(17447, 1251, 71, 361, won);
                    trophyBit = 16384;
                    break;
                case 1:
                    if (matchMode == 256) {
                        loadCupImage(3768, 1440, 64, 252, won);
                        trophyBit = 512;
                        break;
                    }
                    loadCupImage(18698, 1535, 70, 359, won);
                    // Trophy bits: 1 and 2 for competitions 2 and 3, 4 << slot for mode 512 (bits
                    // 2-5), 64 and 128 for competitions 4 and 5, 256 and 512 for mode 256, 1024 <<
                    // slot (bits 10-13), and 16384 and 32768 otherwise. Bit 15 is the sign bit of
                    // the short.
                    trophyBit = 0 | 0x8000;
                    break;
                case 2:
                    loadCupImage(11125, 926, 63, 95, won);
                    trophyBit = 1;
                    break;
                case 3:
                    loadCupImage(12051, 1088, 62, 94, won);
                    trophyBit = 2;
                    break;
                case 4:
                    loadCupImage(9001, 852, 72, 429, won);
                    trophyBit = 64;
                    break;
                case 5:
                    loadCupImage(9853, 1272, 73, 430, won);
                    trophyBit = 128;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    {
                        int slot = screenMode - 6;
                        if (matchMode == 512) {
                            loadCupImage(13139, 1162, slot + 58, slot + 89, won);
                            trophyBit = 0 | 4 << slot;
                            break;
                        }
                        if (screenMode == 6) {
                            loadCupImage(7530, 1471, slot + 65, slot + 253, won);
                        } else {
                            loadCupImage(6478, 1052, slot + 65, slot + 253, won);
                        }
                        trophyBit = 0 | 1024 << slot;
                        break;
                    }
                default:
                    break;
            }
        }
        // A trophy bit is recorded only for a won cup. An unknown screenMode leaves both the bit
        // and cupImage unchanged.
        if (won) {
            trophyBits |= trophyBit;
        }
        releaseResources();
    }

    private static final void chooseTitleText() {
        switch (matchMode) {
            case 256:
                titleTextId = 147;
                return;
            case 512:
                titleTextId = 146;
                return;
            case 1024:
                titleTextId = 148;
                return;
            case 2048:
                titleTextId = 149;
                return;
            default:
                titleTextId = 273;
                return;
        }
    }

    private static final void selectTeam(int side, int team) {
        slotData[side] = new int[5];
        for (int n = 0; n < 5; n++) {
            slotData[side][n] = entryData[team * 5 + n];
        }
        labelTable[side << 1] = entryNames[team << 1];
        labelTable[(side << 1) + 1] = entryNames[(team << 1) + 1];
        createFlag(side);
    }

    private static void createFlag(int side) {
        if (flagImages == null) {
            flagImages = new Image[2];
        }
        flagImages[side] = cropFrame(flagSheet, slotData[side][1], 17, 11, 9);
    }

    // copies one frame of a vertical strip into a new image with a grey border
    public static final Image cropFrame(Image image, int index, int width, int height, int step) {
        Image frame;
        Graphics graphics;
        (graphics = (frame = Image.createImage(width, height)).getGraphics()).drawImage(image, 1, 1 + index * -step, 20);
        graphics.setColor(7829367);
        graphics.drawRect(0, 0, width - 1, height - 1);
        return frame;
    }

    public static final void loadFormations() {
        openResource("/r");
        readResource(0, 808);
        closeStream();
        // total is a byte, so the formation count must stay below 128. Otherwise total << 5 is
        // negative and the array allocation throws.
        byte total = 0;
        formationCounts = new byte[20];
        formationInfo = new byte[30];
        int pos = 0;
        int readCount = 0;
        int group = 0;
        // each group has three info bytes followed by its formation count
        while (group < 10) {
            if (readCount == 0) {
                int infoPos = group * 3;
                formationInfo[infoPos++] = resourceBytes[pos++];
                formationInfo[infoPos++] = resourceBytes[pos++];
                formationInfo[infoPos] = resourceBytes[pos++];
                readCount = 1;
                continue;
            }
            formationCounts[group] = resourceBytes[pos++];
            formationCounts[group + 10] = total;
            total += formationCounts[group];
            group++;
            readCount = 0;
        }
        int length;
        // Each formation record is 32 bytes.
        formationData = new byte[length = total << 5];
        int n = 0;
        while (length != n) {
            formationData[n++] = resourceBytes[pos++];
        }
        releaseResources();
    }

    /**
     * With bit 12 set, the group comes from bits 8-11 and the variant from bits 6-7. Otherwise
     * they come from bits 2-5 and bits 0-1. The result is the group's start plus the variant.
     */
    public static final int formationIndex(int formationBits) {
        if ((formationBits & 0x1000) != 0) {
            return formationCounts[(formationBits >> 8 & 0xf) + 10] + (formationBits >> 6 & 3);
        }
        return formationCounts[(formationBits >> 2 & 0xf) + 10] + (formationBits & 3);
    }

    // builds x, y and role bit for the goalkeeper and ten field entries
    private static final int[] buildFormation(int side) {
        int[] formation = new int[33];
        int index = formationIndex(slotData[side][2]);
        int pos = 0;
        pos++;
        // The goalkeeper is fixed at (-34, 0) with role bit 1. Only the ten field entries come
        // from the data.
        formation[0] = -34;
        pos++;
        formation[1] = 0;
        pos++;
        formation[2] = 1;
        int dataPos = index << 5;
        for (int n = 1; n < 11; n++) {
            // Signed bytes are scaled by 37/128 and 24/128 with rounding. For example, 100 gives
            // 3764 >> 7 = 29 and 2464 >> 7 = 19.
            formation[pos++] = formationData[dataPos++] * 37 + 64 >> 7;
            formation[pos++] = formationData[dataPos++] * 24 + 64 >> 7;
            formation[pos++] = 1 << formationData[dataPos++];
        }
        return formation;
    }

    private static final void layoutMenuItem(int slot, int textId, int x, int maxWidth, int count, boolean fitToText) {
        // Each slot takes seven ints: text id, y, current x, anchor, total width, left edge, and
        // box width minus one.
        int base = slot * 7;
        layoutValues[base] = textId;
        layoutValues[base + 4] = tableStringWidth(textId);
        layoutValues[base + 5] = x + 1;
        int anchor;
        int textY;
        // Texts 227 and 231 are left-anchored at y 10. All others are centred at y 88.
        if (textId != 227 && textId != 231) {
            anchor = 1;
            textY = 88;
        } else {
            anchor = 4;
            textY = 10;
        }
        if (count > 1) {
            layoutValues[base + 1] = textY;
            for (int n = 1; n < count; n++) {
                // Consecutive text ids are joined with an 8-pixel gap between parts.
                layoutValues[base + 4] += 8 + tableStringWidth(textId + n);
            }
            // Text too wide for its box starts one pixel inside the left edge and is scrolled
            // later. Otherwise it is centred in the box.
            if (layoutValues[base + 4] > maxWidth) {
                boxWidth = maxWidth;
                layoutValues[base + 2] = layoutValues[base + 5] + 1;
            } else {
                if (fitToText) {
                    boxWidth = layoutValues[base + 4] + 10;
                } else {
                    boxWidth = maxWidth;
                }
                layoutValues[base + 2] = layoutValues[base + 5] + (boxWidth - layoutValues[base + 4] >> 1);
            }
            layoutValues[base + 3] = 0x10 | anchor;
        } else {
            layoutValues[base + 1] = textY;
            if (layoutValues[base + 4] > maxWidth) {
                boxWidth = maxWidth;
                layoutValues[base + 2] = layoutValues[base + 5] + 1;
                layoutValues[base + 3] = 17;
            } else {
                if (fitToText) {
                    boxWidth = layoutValues[base + 4] + 10;
                } else {
                    boxWidth = maxWidth;
                }
                layoutValues[base + 2] = x + (boxWidth >> 1);
                layoutValues[base + 3] = 2 | anchor;
            }
        }
        layoutValues[base + 6] = boxWidth - 1;
        // Scrolling waits 30 calls before the first step.
        menuTimer = 30;
    }

    // moves a text that is wider than its box one pixel left, wrapping around
    private static final void tickMenuItem(int slot) {
        int base = slot * 7;
        if (layoutValues[base + 4] > layoutValues[base + 6]) {
            if (menuTimer == 0) {
                int textX = layoutValues[base + 2];
                textX--;
                // Once the text's right end passes the box's left edge, it restarts at the box's
                // right edge.
                if (textX + layoutValues[base + 4] < layoutValues[base + 5] + 1) {
                    textX = layoutValues[base + 5] + layoutValues[base + 6];
                }
                layoutValues[base + 2] = textX;
                return;
            }
            menuTimer--;
        }
    }

    private static final void reloadSlots() {
        loadTactics();
        formationLayouts[0] = buildFormation(0);
        formationLayouts[1] = buildFormation(1);
    }

    private static final void loadSelectedImage() {
        openResource("/k");
        // Shows the stored trophy only if bit difficulty of trophyBits is set, and a fixed placeholder
        // image otherwise.
        if ((trophyBits & 1 << difficulty) != 0) {
            cupImage = loadImageAt(trophyImageRanges[difficulty][0], trophyImageRanges[difficulty][1]);
        } else {
            cupImage = loadImageAt(22549, 212);
        }
        releaseResources();
    }

    /**
     * Applies only in mode 8. It returns true when the challenge ended and screen 83 was opened.
     */
    public static final boolean checkChallenge(boolean matchOver) {
        if (8 == matchMode) {
            if (matchOver) {
                // Success requires the low two bits of GameState.resultFlags to equal playerIndex.
                if (playerIndex == (GameState.resultFlags & 3)) {
                    switch (aimType) {
                        case 1:
                        case 2:
                        case 3:
                            // Types 1-3 need at least 2, 3 or 4 goals, and type 4 a lead of at
                            // least 3. Any other type counts as won.
                            challengeWon = aimType - 1 + 2 <= GameState.goals[0];
                            break;
                        case 4:
                            challengeWon = 3 <= GameState.goals[0] - GameState.goals[1];
                            break;
                        default:
                            challengeWon = true;
                            break;
                    }
                } else {
                    challengeWon = false;
                }
                changeState(83);
                return true;
            }
            // Exceeding the time limit ends the challenge as lost, even while the match continues.
            if (aimConcedeLimit < GameState.time) {
                challengeWon = false;
                changeState(83);
                return true;
            }
        }
        return false;
    }

    // reads a list of keys and maps each key to its position, -1 elsewhere
    private static final void readInto(byte[] map, int offset, int length) {
        readResource(offset, length);
        for (int n = 0; n < map.length; n++) {
            map[n] = -1;
        }
        // The map must be longer than the largest key byte. With duplicate keys the last position
        // wins, and positions above 127 wrap to negative bytes.
        for (int n = 0; n < length; n++) {
            map[resourceBytes[n] & 0xff] = (byte) n;
        }
    }

    public static final void setDataSource(BitmapFont newFont, byte[] newCharFrames) {
        font = newFont;
        charFrames = newCharFrames;
        fontHeight = newFont.frameHeight(0, 0);
    }

    public static final int charWidth(char ch) {
        // charFrames is indexed by character code, so the character must be within its length.
        return font.frameWidth(0, charFrames[ch]);
    }

    /**
     * Gives the pixel width of text as drawString lays it out; null or empty text gives 0.
     * Example: glyphs 6 and 5 pixels wide measure 6 + 5 - 1 = 10.
     */
    public static final int textWidth(String text) {
        if (text == null) {
            return 0;
        }
        int length;
        if ((length = text.length()) == 0) {
            return 0;
        }
        char[] chars = new char[length];
        text.getChars(0, length, chars, 0);
        int width = 0;
        int index = length;
        while (index-- > 0) {
            char ch;
            if ((ch = chars[index]) != ' ' && ch != '|') {
                byte glyph;
                // Characters with no glyph (-1) use the glyph at index 90 instead.
                if ((glyph = charFrames[ch]) == -1) {
                    glyph = charFrames[90];
                }
                width += font.frameWidth(0, glyph);
                continue;
            }
            // spaces and line breaks are 4 pixels wide
            width += 4;
        }
        // glyphs overlap by one pixel
        return width - (length - 1);
    }

    private static final String[] loadStrings(char name, int count) {
        String[] strings = new String[count];
        DataInputStream stream = new DataInputStream(GameMidlet.instance.getClass()
                .getResourceAsStream(new StringBuffer().append('/').append(String.valueOf(name)).toString()));
        int index = 0;
        while (index < count) {
            try {
                strings[index] = stream.readUTF();
                index++;
            } catch (Throwable e1) {
                // Fails as a whole: if any of the count strings cannot be read, it returns null
                // rather than a partial array.
                return null;
            }
        }
        return strings;
    }

    // Counts the lines of a text; lines are always separated by '|'.
    private static final int countLines(String text, char delimiter) {
        // A text with no '|' still counts as one line, so "" gives 1 and "a|b|c" gives 3.
        int count = 0;
        int pos = 0;
        do {
            pos = text.indexOf(124, pos);
            count++;
            if (pos != -1) {
                pos++;
            }
        } while (pos != -1);
        return count;
    }

    private static int segmentsHeight(String text) {
        // Lines are 4 pixels apart with no gap after the last. Example: 3 lines at fontHeight 10
        // give 3 * 14 - 4 = 38.
        return countLines(text, '|') * (fontHeight + 4) - 4;
    }

    private static final void drawButton(int index) {
        // Each button takes seven ints in layoutValues; only the first four, the box bounds, are
        // used here.
        int base = index * 7;
        drawIndexedText(layoutValues[base], layoutValues[base + 1], layoutValues[base + 2], layoutValues[base + 3], index, 16777215);
    }

    private static void drawMultiline(String text, char delimiter, int x, int y, int anchor, int reserved) {
        int lines = countLines(text, '|');
        int length = text.length();
        int start = 0;
        // A block centred with 0x42 moves up by half its height, and one anchored with 0x20 moves
        // up by all of it, so later lines hang below the first.
        if ((anchor & 0x42) != 0) {
            y -= lines * fontHeight + (lines - 1 << 2) >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= lines * fontHeight + (lines - 1 << 2);
        }
        // Bits 0x32 are cleared and 0x10 is added below, so each line is drawn from its top while
        // keeping the block's horizontal anchor.
        int lineAnchor = anchor ^ anchor & 0x32;
        graphics.setClip(0, 0, 176, 204);
        int end;
        // Drawing stops once a line starts at or below 204, and lines wholly above 0 are skipped.
        for (; start < length && y < 204; start = end + 1, y += fontHeight + 4) {
            if ((end = text.indexOf(124, start)) == -1) {
                end = length;
            }
            if (y + fontHeight >= 0) {
                drawString(text.substring(start, end), x, y, lineAnchor | 0x10);
            }
        }
        graphics.setClip(0, 0, 176, 204);
    }

    public static final void drawString(String text, int x, int y, int anchor) {
        int length;
        char[] chars = new char[length = text.length()];
        // per character: glyph index (-1 for blanks) and advance width
        int[][] glyphs = new int[length][2];
        int totalWidth = 0;
        text.getChars(0, length, chars, 0);
        for (int index = 0; index < length; index++) {
            if (chars[index] != ' ' && chars[index] != '|') {
                byte glyph;
                if ((glyph = charFrames[chars[index] & 0xff]) == -1) {
                    glyph = charFrames[90];
                }
                glyphs[index][0] = glyph;
                glyphs[index][1] = font.frameWidth(0, glyph);
                totalWidth += glyphs[index][1];
            } else {
                glyphs[index][0] = -1;
                glyphs[index][1] = 4;
                totalWidth += 4;
            }
        }
        int width = totalWidth - (length - 1);
        // 0x42 centres and 0x20 bottom-aligns vertically; 1 centres and 8 right-aligns
        // horizontally. The width already subtracts the one-pixel overlap between glyphs.
        if ((anchor & 0x42) != 0) {
            y -= fontHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeight;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        for (int index = 0; index < length; index++) {
            if (glyphs[index][0] != -1) {
                font.frame = glyphs[index][0];
                // frameOffset must be recomputed whenever frame changes, each frame spanning 4 *
                // partsPerFrame entries.
                font.frameOffset = font.frameBase + font.frame * (4 * font.partsPerFrame);
                font.draw(x, y, 0, false);
            }
            // Advancing by width - 1 gives the same overlap that textWidth subtracts.
            x += glyphs[index][1] - 1;
        }
    }

    private static final byte[] buildConfig() {
        int versionHash = midlet.getAppProperty("MIDlet-Version").hashCode();
        byte[] bs;
        (bs = new byte[21])[0] = (byte) (versionHash >> 24);
        bs[1] = (byte) (versionHash >> 16);
        bs[2] = (byte) (versionHash >> 8);
        bs[3] = (byte) versionHash;
        bs[4] = gameType;
        // counters[8] goes into bit 0, counters[6] into bit 1, counters[2] from bit 2 and counters[0]
        // from bit 4. counters[2] must stay below 4, or its bits run into those of counters[0].
        bs[6] = (byte) (counters[8] + (counters[6] << 1) + (counters[2] << 2) + (counters[0] << 4));
        bs[7] = retryCount;
        bs[8] = level;
        bs[9] = (byte) flagBits;
        bs[10] = flags;
        // Each progress value and trophyBits keeps only its low 16 bits, big-endian. flagBits
        // keeps only its low 8 bits.
        bs[11] = (byte) (cupSize >> 8);
        bs[12] = (byte) cupSize;
        bs[13] = (byte) (leagueSize >> 8);
        bs[14] = (byte) leagueSize;
        bs[15] = (byte) (scSize >> 8);
        bs[16] = (byte) scSize;
        bs[17] = (byte) (uefaSize >> 8);
        bs[18] = (byte) uefaSize;
        bs[19] = (byte) (trophyBits >> 8);
        bs[20] = (byte) trophyBits;
        return bs;
    }

    public static final void saveConfig() {
        saveRecord("cnf", buildConfig(), 21);
    }

    private static final void saveRoster() {
        byte[] bs;
        (bs = new byte[262])[0] = (byte) currentRound;
        bs[1] = (byte) (teamPoints >> 8);
        bs[2] = (byte) teamPoints;
        int slotValue = slotData[playerIndex][3];
        bs[3] = (byte) (slotValue >> 16);
        bs[4] = (byte) (slotValue >> 8);
        bs[5] = (byte) slotValue;
        // 16 three-byte scores, followed by length-prefixed names
        int scorePos = 6;
        // Names start after 6 header bytes and 16 three-byte scores (6 + 48 = 54). The 16 length
        // bytes and all name bytes must fit in the remaining 208 bytes, or arraycopy throws.
        int namePos = 54;
        for (int index = 0; index < 16; index++) {
            int score = extraValues[index];
            bs[scorePos++] = (byte) (score >> 16);
            bs[scorePos++] = (byte) (score >> 8);
            bs[scorePos++] = (byte) score;
            int length;
            if (extraNames[index] != null) {
                byte[] bytes;
                // getBytes uses the platform default encoding, and the length is kept in a single
                // byte.
                length = (bytes = extraNames[index].getBytes()).length;
                bs[namePos++] = (byte) length;
                System.arraycopy(bytes, 0, bs, namePos, length);
            } else {
                // A missing name is stored as a zero length byte.
                namePos++;
                length = 0;
            }
            namePos += length;
        }
        saveRecord("et", bs, 262);
        // The config is saved again so that flag 0x20 records that the event record exists.
        flags |= 0x20;
        saveConfig();
    }

    private static final void clearRoster() {
        // The event flag and unlock bit 4 are cleared first. A failed delete, such as for a
        // missing store, is ignored and the config is saved anyway.
        flags &= ~0x20;
        flagBits &= ~4;
        try {
            RecordStore.deleteRecordStore("et");
        } catch (Throwable e1) {}
        saveConfig();
    }

    private static final byte[] buildDefaultRecords(boolean cup) {
        byte[] bs = new byte[25];
        openResource("/m");
        readResource(1290, 911);
        closeStream();
        teamPoolSize = resourceBytes[groupOffsets[0]] & 0xff;
        int pos = groupOffsets[0] + 1;
        openResource("/o");
        readPendingBytes(0, 23180);
        closeStream();
        int[] picked = new int[5];
        int[] choices = new int[5];
        // The five draws may repeat.
        for (int index = 0; index < 5; index++) {
            choices[index] = GameMath.random(teamPoolSize);
        }
        int count = 0;
        for (int team = 0; team < teamPoolSize; team++) {
            for (int index = 0; index < 5; index++) {
                if (choices[index] == team) {
                    // Picks come out in ascending team order, not in the order drawn, and a team
                    // drawn twice yields two entries.
                    picked[count++] = (resourceBytes[pos++] & 0xff) << 8 | resourceBytes[pos++] & 0xff;
                }
            }
        }
        releaseResources();
        int out = 0;
        // Five 5-byte entries: an index, a 16-bit picked value and a 16-bit value from the cup or
        // league table. This makes 25 bytes, the layout loadFixtureRecord reads.
        for (int index = 0; index < 5; index++) {
            bs[out] = (byte) index;
            bs[out + 1] = (byte) (picked[index] >> 8);
            bs[out + 2] = (byte) picked[index];
            if (cup) {
                bs[out + 3] = (byte) (timeRecordValues[index] >> 8);
                bs[out + 4] = (byte) timeRecordValues[index];
            } else {
                bs[out + 3] = (byte) (scoreRecordValues[index] >> 8);
                bs[out + 4] = (byte) scoreRecordValues[index];
            }
            out += 5;
        }
        return bs;
    }

    private static final void loadRecordTable(boolean cup) {
        byte[] bs;
        if (cup) {
            bs = loadRecord("fgc");
        } else {
            bs = loadRecord("fkc");
        }
        recordTable = new int[15];
        int out = 0;
        for (int pos = 0; pos < 25; pos += 5) {
            // The index byte is read signed; the two 16-bit fields are read unsigned and
            // big-endian.
            recordTable[out] = bs[pos];
            recordTable[out + 1] = ((bs[pos + 1] & 0xff) << 8) + (bs[pos + 2] & 0xff);
            recordTable[out + 2] = ((bs[pos + 3] & 0xff) << 8) + (bs[pos + 4] & 0xff);
            out += 3;
        }
    }

    private static final void setupCompetition(byte flagsOverride) {
        competitionOver = false;
        matchCount = 0;
        groupStageRounds = 0;
        extraCount = 0;
        competitionFlags = 0;
        playerStats = null;
        int count;
        int resultCount;
        // Competitions 512 and 2048 take the cup-style branch; every other code builds a
        // round-robin table.
        if ((matchMode & 0xa00) != 0) {
            int resultsPerTeam;
            if (screenMode < 6) {
                competitionFlags |= 1;
                switch (screenMode) {
                    case 3:
                        count = 16;
                        roundLimit = 6;
                        bracketDepth = 2;
                        groupStageRounds = 3;
                        break;
                    case 4:
                        count = 32;
                        roundLimit = 10;
                        bracketDepth = 1;
                        groupStageRounds = 6;
                        competitionFlags |= 6;
                        break;
                    case 5:
                        count = 48;
                        extraCount = 8;
                        roundLimit = 11;
                        bracketDepth = 1;
                        groupStageRounds = 6;
                        competitionFlags |= 6;
                        break;
                    default:
                        count = 32;
                        roundLimit = 7;
                        bracketDepth = 3;
                        groupStageRounds = 3;
                        break;
                }
                // -1 keeps the flags derived above. Any other value replaces them entirely,
                // including bit 1, which picks the group layout over the knockout one.
                if (flagsOverride != -1) {
                    competitionFlags = flagsOverride;
                }
                if ((competitionFlags & 1) != 0) {
                    resultsPerTeam = 7;
                    activeTeamCount = count;
                    teamOrder = new byte[count];
                    int index = activeTeamCount;
                    while (index-- > 0) {
                        teamOrder[index] = (byte) index;
                    }
                    if ((competitionFlags & 2) != 0) {
                        // A group table is kept only when bit 2 is set, 18 bytes per group of
                        // four.
                        headToHead = new byte[(activeTeamCount >> 2) * 18];
                    }
                    counters[10] = 0;
                } else {
                    resultsPerTeam = 3;
                    // Knockout play keeps half the entrants plus the extra teams, then folds
                    // extraCount to zero. Example: 48 entrants and 8 extra give 32.
                    count = (count >> 1) + extraCount;
                    extraCount = 0;
                    if ((competitionFlags & 0x20) != 0) {
                        // With flag 0x20 the field halves each round after groupStageRounds and stops
                        // halving two rounds before the end. Example: 16 teams, groupStageRounds 3 and
                        // currentRound 4 leave 16 >> 1 = 8.
                        if (currentRound >= roundLimit - 2) {
                            activeTeamCount = count >> roundLimit - 2 - groupStageRounds;
                        } else {
                            activeTeamCount = count >> currentRound - groupStageRounds;
                        }
                        teamOrder = new byte[activeTeamCount];
                    } else {
                        activeTeamCount = count;
                    }
                    if ((competitionFlags & 4) == 0) {
                        counters[10] = 1;
                    } else {
                        counters[10] = 0;
                    }
                }
            } else {
                resultsPerTeam = 3;
                count = 16;
                activeTeamCount = 16;
                roundLimit = 4;
                bracketDepth = 3;
                counters[10] = 1;
            }
            // Results hold seven values per team in group and table play, and three in knockout
            // play.
            resultCount = count * resultsPerTeam;
        } else {
            if (matchMode == 1024) {
                count = 16;
                // 16 teams at seven stats each.
                resultCount = 112;
                roundLimit = 15;
                inTopTier = false;
                otherTierIds = new int[16];
                teamOrder = new byte[16];
                int index = 16;
                while (index-- > 0) {
                    teamOrder[index] = (byte) index;
                }
                tierChanged = false;
            } else {
                if (screenMode >= 6) {
                    count = 20;
                    roundLimit = 38;
                    competitionFlags |= 4;
                } else {
                    count = 16;
                    roundLimit = 15;
                }
                resultCount = count * 7;
                teamOrder = new byte[count];
                int index = count;
                while (index-- > 0) {
                    teamOrder[index] = (byte) index;
                }
            }
            activeTeamCount = count;
            bracketDepth = 0;
            counters[10] = 0;
        }
        // teamInfo holds three ints per team, for the teams plus any extra ones. allTeamCount is fixed
        // here, and later loops rely on it.
        teamInfo = new int[(allTeamCount = count + extraCount) * 3];
        teamStats = new short[resultCount];
    }

    private static final void releaseCompetition() {
        // entryNames is left as is; loadTeamNames reads names only while it is null.
        teamInfo = null;
        teamStats = null;
        teamOrder = null;
        displayOrder = null;
        roundResults = null;
        headToHead = null;
        otherTierIds = null;
        playerStats = null;
        competitionFlags = 0;
        tierChanged = false;
        inTopTier = false;
    }

    private static final int getModeIndex() {
        // Returns -1 for types that have no menu entry.
        switch (screenMode) {
            case 0:
            case 2:
                return 0;
            case 3:
                return 8;
            case 6:
                return 2;
            case 7:
                return 1;
            case 8:
                return 4;
            case 9:
                return 3;
            default:
                return -1;
        }
    }

    private static final void assignEntrant(int from, int to, String[] names, int[] data, int ownIndex) {
        // Tracks the player's team so currentIndex stays correct after reordering.
        if (from == ownIndex) {
            currentIndex = to;
        }
        names[to] = entryNames[from];
        int source = from * 3;
        int target = to * 3;
        data[target] = teamInfo[source];
        data[target + 1] = teamInfo[source + 1];
        data[target + 2] = teamInfo[source + 2];
    }

    private static final void setEntrants(int count, String[] names, int[] data) {
        // Keeps the given arrays by reference and clears extraCount; teamStats are new, three per
        // team.
        activeTeamCount = count;
        extraCount = 0;
        allTeamCount = activeTeamCount + extraCount;
        entryNames = names;
        teamInfo = data;
        teamStats = new short[count * 3];
    }

    private static final String readTeamName(int offset) {
        try {
            offset += 149;
            // A 2-byte block length sits at offset+149, and the name follows that block. The + 2
            // keeps the UTF string's own 2-byte length prefix, which readUTF needs.
            int start = offset + (((resourceBytes[offset] & 0xff) << 8 | resourceBytes[offset + 1] & 0xff) + 2);
            int length = ((resourceBytes[start] & 0xff) << 8 | resourceBytes[start + 1] & 0xff) + 2;
            return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, start, length)));
        } catch (Throwable e1) {
            // Any read past the data, or bad encoding, yields null instead of a name.
            return null;
        }
    }

    private static final void loadEntryNames() {
        // Names load once, so an array already set by setTeams or loadCompetition is kept.
        if (entryNames != null) {
            return;
        }
        openResource("/o");
        readResource(0, 23180);
        closeStream();
        entryNames = new String[allTeamCount];
        for (int index = 0; index < allTeamCount; index++) {
            entryNames[index] = readTeamName(teamInfo[index * 3]);
        }
        releaseResources();
    }

    private static final void simulateMatch(int home, int away, int[] out) {
        int homeStats = teamInfo[home * 3 + 2];
        int awayStats = teamInfo[away * 3 + 2];
        // Each strength starts at 5 and adds five 4-bit skills, so it lies between 5 and 80 and
        // the roll range is never zero.
        int homeStrength = 5;
        int awayStrength = 5;
        // five 4-bit skill values per team
        for (int shift = 0; shift < 5; shift++) {
            homeStrength += homeStats >> (shift << 2) & 0xf;
            awayStrength += awayStats >> (shift << 2) & 0xf;
        }
        int bonus;
        if (GameMath.random(6) == 5) {
            bonus = GameMath.random(3);
        } else {
            bonus = 0;
        }
        int roll;
        int awayGoals;
        int homeGoals;
        // The roll spans one and a half times the combined strength. Below homeStrength is a home
        // win, below the sum is an away win, and the remaining third is a draw. Example: strengths
        // 40 and 20 give a range of 90 with cut points at 40 and 60.
        if ((roll = GameMath.random(homeStrength + awayStrength + (homeStrength + awayStrength >> 1))) < homeStrength) {
            // The loser's score comes from nextInt(2), and the winner always scores at least one
            // more. The occasional bonus only widens the winner's margin.
            homeGoals = (awayGoals = GameMath.random(2)) + 1 + GameMath.random(3 - awayGoals + bonus);
        } else if (roll < homeStrength + awayStrength) {
            awayGoals = (homeGoals = GameMath.random(2)) + 1 + GameMath.random(3 - homeGoals + bonus);
        } else {
            awayGoals = homeGoals = GameMath.random(2);
        }
        out[0] = homeGoals;
        out[1] = awayGoals;
        // Goals are added with ++ to out[4..6] for home and out[7..9] for away. The caller must
        // pass at least 10 zeroed entries, and out[2] and out[3] are not written.
        if (homeGoals != 0) {
            while (homeGoals-- > 0) {
                out[4 + GameMath.random(3)]++;
            }
        }
        if (awayGoals != 0) {
            int remaining = awayGoals;
            while (remaining-- > 0) {
                out[7 + GameMath.random(3)]++;
            }
        }
    }

    private static final void clearRecordStores(boolean all) {
        // Each matchMode code has its own store, flags bit and progress counter, and
        // all resets every one. A missing store is ignored.
        if (matchMode == 512 || all) {
            flags &= ~2;
            cupSize = 0;
            try {
                RecordStore.deleteRecordStore("cup");
            } catch (Throwable e1) {}
        }
        if (matchMode == 256 || all) {
            flags &= ~1;
            leagueSize = 0;
            try {
                RecordStore.deleteRecordStore("lg");
            } catch (Throwable e1) {}
        }
        if (matchMode == 1024 || all) {
            flags &= ~4;
            scSize = 0;
            try {
                RecordStore.deleteRecordStore("sc");
            } catch (Throwable e1) {}
        }
        if (matchMode == 2048 || all) {
            flags &= ~8;
            uefaSize = 0;
            try {
                RecordStore.deleteRecordStore("uefa");
            } catch (Throwable e1) {}
        }
        saveConfig();
    }

    // Builds the round label in text buffer 0.
    private static final String appendRound(int roundNumber, int groupRounds, String text) {
        // Only the group-stage branch inserts text. Every branch writes into buffer 0 and returns
        // an empty string.
        if ((competitionFlags & 1) != 0 && currentRound < groupRounds) {
            appendIndexedString(0, 79);
            appendChar(0, 1);
            appendIndexedString(0, 99);
            removeAt(0, slotIndex[0] - 2);
            insertDigits(0, slotIndex[0] - 1, text);
            return "";
        }
        if (roundNumber == 1) {
            appendIndexedString(0, 74);
            return "";
        }
        if ((competitionFlags & 4) != 0) {
            appendDigits(0, "1");
            appendChar(0, 17);
            appendDigits(0, String.valueOf(roundNumber));
            appendChar(0, 2);
            appendIndexedString(0, 74);
            if ((competitionFlags & 8) != 0) {
                appendChar(0, 1);
                appendIndexedString(0, 78);
                return "";
            }
            appendChar(0, 1);
            appendIndexedString(0, 77);
            return "";
        }
        appendDigits(0, "1");
        appendChar(0, 17);
        appendDigits(0, String.valueOf(roundNumber));
        appendChar(0, 2);
        appendIndexedString(0, 74);
        return "";
    }

    private static final void loadSave() {
        byte[] bs;
        if (matchMode == 512) {
            bs = loadRecord("cup");
        } else if (matchMode == 256) {
            bs = loadRecord("lg");
        } else if (matchMode == 1024) {
            bs = loadRecord("sc");
        } else {
            bs = loadRecord("uefa");
        }
        // header: type and option, currentRound, mode flags, player slot
        screenMode = (bs[0] & 0xf0) >> 4;
        counters[2] = bs[0] & 0xf;
        currentRound = bs[1] & 0xff;
        // bs[2] is passed as the override so the saved flags win over the derived ones. A stored
        // 0xFF reads as -1 and leaves the derived flags in place.
        setupCompetition(competitionFlags = bs[2]);
        currentIndex = bs[3] & 0xff;
        int pos = 4;
        openResource("/o");
        readResource(0, 23180);
        closeStream();
        entryNames = new String[allTeamCount];
        // Each team is a 2-byte big-endian offset into the "/o" data. The name, the byte at the
        // offset and the 24-bit skills at offset+113 are all read from there, so the data must
        // stay loaded until releaseResourceData.
        for (int index = 0; allTeamCount != index; index++) {
            int offset = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
            int base = index * 3;
            teamInfo[base] = offset;
            teamInfo[base + 1] = resourceBytes[offset] & 0xff;
            teamInfo[base + 2] = (resourceBytes[offset + 113] & 0xff) << 16 | (resourceBytes[offset + 113 + 1] & 0xff) << 8 | resourceBytes[offset + 113 + 2] & 0xff;
            entryNames[index] = readTeamName(offset);
        }
        releaseResources();
        // The sections after the team ids must be read in the order they were written. Cup-style
        // competitions hold group or knockout data, the others hold points and standings, and the
        // pending teamStats come last.
        if ((matchMode & 0xa00) != 0) {
            if ((competitionFlags & 1) != 0) {
                if ((competitionFlags & 2) != 0) {
                    for (int index = 0; index < headToHead.length; index++) {
                        headToHead[index] = bs[pos++];
                    }
                }
                pos = readStandings(bs, pos);
            } else {
                if ((competitionFlags & 0x20) != 0) {
                    for (int index = 0; index < teamOrder.length; index++) {
                        teamOrder[index] = bs[pos++];
                    }
                }
                for (int index = 0; allTeamCount != index; index++) {
                    int base = index * 3;
                    teamStats[base] = (short) (bs[pos++] & 0xff);
                    teamStats[base + 1] = (short) (bs[pos++] & 0xff);
                    teamStats[base + 2] = (short) (bs[pos++] & 0xff);
                }
            }
        } else {
            if (matchMode != 256) {
                for (int index = 0; activeTeamCount != index; index++) {
                    otherTierIds[index] = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
                }
                // A marker byte of 15 reverses the order, so the last two rows count as the final
                // places below.
                if (bs[pos++] == 15) {
                    inTopTier = true;
                }
            }
            pos = readStandings(bs, pos);
        }
        int pendingCount;
        if ((pendingCount = bs[pos++] & 0xff) != 0) {
            playerStats = new int[pendingCount];
            for (int index = 0; pendingCount != index; index++) {
                playerStats[index] = (bs[pos++] & 0xff) << 24 | (bs[pos++] & 0xff) << 16 | (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
            }
        }
        // Group standings are sorted in blocks of four teams, one block per group.
        if ((competitionFlags & 1) != 0) {
            int groups = activeTeamCount >> 2;
            for (int group = 0; groups != group; group++) {
                int first = group << 2;
                sortStandings(first, first + 4);
            }
        } else if ((matchMode & 0x500) != 0) {
            sortStandings(0, activeTeamCount);
            // The final is reached only in matchMode 1024, on its last round, with the player in
            // the first two rows, or in the last two when the order is reversed.
            if (matchMode == 1024 && currentRound == roundLimit
                    && (!inTopTier && (teamOrder[0] == currentIndex || teamOrder[1] == currentIndex)
                            || inTopTier && (teamOrder[15] == currentIndex || teamOrder[14] == currentIndex))) {
                tierChanged = true;
            }
        }
        if (matchMode == 2048) {
            competitionLogo = null;
            loadCompetitionLogo();
        }
    }

    private static final void drawPanel(int x, int y, int anchor) {
        // 8 right-aligns and 1 centres horizontally; 0x20 bottom-aligns and 2 centres vertically.
        // The panel is always 176x108.
        if ((anchor & 8) != 0) {
            x -= 176;
        } else if ((anchor & 1) != 0) {
            x -= 88;
        }
        if ((anchor & 0x20) != 0) {
            y -= 108;
        } else if ((anchor & 2) != 0) {
            y -= 54;
        }
        graphics.setColor(4144959);
        graphics.fillRect(x, y, 176, 108);
        // scanline stripes
        graphics.setColor(5789784);
        // Stripes fall on every second row, and the 2-pixel borders drawn afterwards cover the top
        // and bottom stripes.
        for (int offset = 0; offset < 106; offset += 2) {
            graphics.fillRect(x, y + offset, 176, 1);
        }
        graphics.setColor(14535884);
        graphics.fillRect(x, y, 176, 2);
        graphics.fillRect(x, y + 108 - 2, 176, 2);
    }


    /**
     * With 0x4 set, currentRound only moves on every second call, because 0x8 toggles at the end of
     * each call.
     */
    private static final void advanceRound(boolean sort) {
        if((competitionFlags & 0x4) == 0 || (competitionFlags & 0x8) != 0) {
            currentRound++;
        }
        // In the last round every flag but 0x20 is cleared.
        if(currentRound == roundLimit - 1) {
            competitionFlags &= 0x20;
            counters[10] = 1;
        }
        if(sort) {
            // With 0x8 and 0x10 both set, the teamOrder is cut to half, keeping nodes whose value
            // equals currentRound - groupStageRounds. keptNodes holds exactly half, so at most that many may
            // match.
            if((competitionFlags & 0x18) == 0x18) {
                int half;
                int[] keptNodes = new int[half = (activeTeamCount >> 1)];
                int items = 0;
                for(int i = 0; i < activeTeamCount; i++) {
                    byte node;

                    if(teamStats[(node = teamOrder[i]) * 3] == (currentRound - groupStageRounds)) {
                        keptNodes[items++] = node;
                    }
                }
                teamOrder = new byte[half];
                int index;
                // Shuffle the kept entries into the new teamOrder
                for(int i = 0; i < half; i++) {
                    // A taken slot is marked -1 and drawn again, so each kept node lands exactly
                    // once.
                    do {
                        index = GameMath.random(half);
                    } while((teamOrder[i] = (byte) keptNodes[index]) == -1);
                    keptNodes[index] = -1;
                }
                activeTeamCount = half;
            }
        }
        if((competitionFlags & 0x10) != 0) {
            if(currentRound == roundLimit - 2) {
                competitionFlags &= ~0x10;
            }
        }
        if((competitionFlags & 0x4) != 0) {
            // Toggles 0x8 while 0x4 is set; otherwise 0x8 is cleared.
            competitionFlags = (byte) ((competitionFlags & ~0x8) | ((competitionFlags & 0x8) ^ 0x8));
        } else {
            competitionFlags &= ~0x8;
        }
    }


    private static final int pickColor(int index) {
        if(index == currentIndex) {
            return 0x99DDEE;
        }
        return 0xEEEEEE;
    }


    private static final void drawBits(int x, int y, int size, int node, int depth, boolean flip) {

        int lane = node;
        if((competitionFlags & 0x20) != 0) {
            lane = teamOrder[lane];
        }
        int excess;
        // Only the levels a node has reached are drawn. excess is how far its value is above
        // (roundLimit - groupStageRounds) - (bracketDepth + 1).
        if((excess = (teamStats[lane * 3] - ((roundLimit - groupStageRounds) - (bracketDepth + 1)))) > 0) {
            graphics.setColor(0xFF0000);
            for(int i = 0; i < excess; i++) {
                // Levels past depth draw a 29-pixel run at the same point.
                if(i >= depth) {
                    if(!flip) {
                        graphics.fillRect(x, y, 29, 1);
                    } else {
                        graphics.fillRect((x - 29), y, 29, 1);
                    }
                    continue;
                }
                if(flip) {
                    x -= 7;
                }
                graphics.fillRect(x, y, 7, 1);
                if(!flip) {
                    x += 7;
                }
                // Bit i of the leaf number picks up or down at level i. The step doubles each
                // level, so lines from sibling leaves meet.
                if((node & (1 << i)) != 0) {
                    graphics.drawLine(x, y, x, (y - size));
                    y -= size;
                } else {
                    graphics.drawLine(x, y, x, (y + size));
                    y += size;
                }
                size <<= 1;
            }
        }
    }


    /**
     * Draws one half of a bracket. Height is 80 pixels at level 0 and halves per level. Children
     * get span*2 and span*2+1, so leaves are numbered top to bottom; flip offsets them by
     * 1<<depth. Example depth 2: leaves 0-3, or 4-7 when flipped.
     */
    private static final void drawTreeNode(int x, int y, int nodeIndex, int level, int depth, boolean flip) {
        final int len = (80 >> level);
        final int top = y - (len >> 1);
        final int bottom = y + (len >> 1);
        final int left = x;

        graphics.setColor(0x666666);
        graphics.drawLine(left, top, left, bottom);
        if(!flip) {
            x -= 7;
        }
        graphics.fillRect(x, top, 7, 1);
        graphics.fillRect(x, bottom, 7, 1);
        if(flip) {
            x += 7;
        }

        int next = nodeIndex << 1;
        if((++level) < depth) {
            drawTreeNode(x, top, next, level, depth, flip);
            drawTreeNode(x, bottom, next + 1, level, depth, flip);
            return;
        }
        if(flip) {
            next += 1 << depth;
        }
        final int first = next++;
        drawBits(x, top, (len >> 1), first, depth, flip);
        drawBits(x, bottom, (len >> 1), next, depth, flip);
        if(!flip) {
            x -= 19;
        }
        final int topLabelY = top - 6;
        final int bottomLabelY = bottom - 6;
        int id1 = first;
        int id2 = next;
        // With 0x20 set, positions map through teamOrder to node ids.
        if((competitionFlags & 0x20) != 0) {
            id1 = teamOrder[first];
            id2 = teamOrder[next];
        }
        graphics.setColor(pickColor(id1));
        graphics.drawRect(x, topLabelY, (17 + 1), (11 + 1));
        drawIcon((x + 1), (topLabelY + 1), teamInfo[id1 * 3 + 1], 0);

        graphics.setColor(pickColor(id2));
        graphics.drawRect(x, bottomLabelY, (17 + 1), (11 + 1));
        drawIcon((x + 1), (bottomLabelY + 1), teamInfo[id2 * 3 + 1], 0);
    }


    private static final void addHeadToHead(int a, int b, short w1, short w2) {
        int lo, hi;
        short wLo, wHi;
        int sign;
        if(a < b) {
            lo = a;
            wLo = w1;
            hi = b;
            wHi = w2;
            sign = -w2;
        } else {
            lo = b;
            wLo = w2;
            hi = a;
            wHi = w1;
            sign = w2;
        }
        final int groupNo;
        // Every group of four nodes owns 18 bytes. pairOffsets gives the lower node's offset inside
        // its group, and each higher partner adds 3, so each (lo, hi) pair has its own three-byte
        // record. Needs lo < hi.
        int idx = ((groupNo = lo >> 2) * (3 * 3 * 2) + pairOffsets[lo - (groupNo << 2)] + (hi - lo - 1) * 3);
        // The first byte moves by 3 toward whichever of lo and hi had the larger value; equal
        // values leave it as is.
        if(wLo > wHi) {
            headToHead[idx] += 3;
        } else if(wLo < wHi) {
            headToHead[idx] -= 3;
        }
        final byte[] w = headToHead;
        w[(idx + 1)] += (wLo - wHi);

        // The third byte always gets the second argument's value, negated when b is the higher
        // index.
        w[(idx + 2)] += sign;
    }


    public static final boolean isGameOver() {
        // True only when bits 0x2, 0x4 and 0x8 are all set.
        if(((competitionFlags & 0xE) == 0xE)) {
            return true;
        }
        return false;
    }


    /**
     * Arguments are row offsets. Returns 0 or 1 when the sums of columns 1 and 2 plus extra
     * differ, 32 or 33 when only the column 2 comparison differs, and -1 otherwise. extra, when
     * given, needs two elements.
     */
    public static final int compareNodes(final int nodeA, final int nodeB, final int[] extra) {
        int extraA = 0;
        int extraB = 0;
        if(extra != null) {
            extraA = extra[0];
            extraB = extra[1];
        }
        int diff;
        if((diff = (teamStats[nodeA + 1] + teamStats[nodeA + 2] + extraA) - (teamStats[nodeB + 1] + teamStats[nodeB + 2] + extraB)) > 0) {
            return 0;
        }
        if(diff < 0) {
            return 1;
        }
        if((diff = (teamStats[nodeA + 2] - (teamStats[nodeB + 2] + extraB))) > 0) {
            return 32;
        }
        if(diff < 0) {
            return 33;
        }
        return -1;
    }


    /**
     * Selection sort writing node indices into teamOrder[from..to), highest column 0 first. Rows of
     * teamStats are 7 shorts apart here.
     */
    private static final void sortStandings(final int from, final int to) {
        int used = 0;
        for(int pos = from; to != pos; pos++) {
            short score, tie;
            short bestTie = -128;
            short bestScore = -1;
            short extra, bestExtra = -1;
            int best = -1;
            for(int j = from; to != j; j++) {
                // used is an int bit set, so from and to must stay below 32.
                if((used & (1 << j)) != 0) {
                    continue;
                }
                final int base = j * 7;
                score = teamStats[base];
                tie = teamStats[base + 6];
                extra = teamStats[base + 4];
                if(score > bestScore) {
                    bestScore = score;
                    bestTie = tie;
                    bestExtra = extra;
                    best = j;
                    continue;
                }
                if(score == bestScore) {
                    bestScore = score;
                    int candidate = j;
                    final int current = best;
                    boolean prefer;
                    // Only in round groupStageRounds-1 with flag 0x2 set do the pairwise records settle a
                    // tie in column 0. Any negative byte lets the later node win outright.
                    if((competitionFlags & 0x2) != 0 && currentRound == groupStageRounds - 1) {
                        int groupNo;
                        // Same pair index as addHeadToHead. best was found at an earlier j, so
                        // candidate is always the higher index.
                        int idx = ((groupNo = current >> 2) * (3 * 3 * 2) + pairOffsets[current - (groupNo << 2)] + (candidate - current - 1) * 3);
                        prefer = (headToHead[idx] < 0 || headToHead[idx + 1] < 0 || headToHead[idx + 2] < 0);
                    } else {
                        prefer = false;
                    }
                    // Otherwise column 6 decides, then column 4; a full tie keeps the earlier
                    // node.
                    if(!prefer && tie <= bestTie) {
                        if(tie == bestTie) {
                            bestTie = tie;
                            if(extra > bestExtra) {
                                bestExtra = extra;
                                bestScore = score;
                                best = j;
                                continue;
                            }
                            continue;
                        }
                        continue;
                    }
                    bestTie = tie;
                    bestExtra = extra;
                    best = j;
                    continue;
                }
            }
            teamOrder[pos] = (byte) best;
            used |= (1 << best);
        }
    }


    /**
     * nodeA and nodeB are row offsets, already multiplied by 7. Column 0 gains 3 for the larger
     * delta, or 1 each on a tie, matching the 3*s1+s2 rebuilt in readNodes.
     */
    private static final void addMatchResult(int nodeA, int nodeB, short delta1, short delta2) {
        teamStats[(nodeA + 4)] += delta1;
        teamStats[(nodeA + 5)] += delta2;
        teamStats[(nodeA + 6)] += delta1;
        teamStats[(nodeA + 6)] -= delta2;
        teamStats[(nodeB + 4)] += delta2;
        teamStats[(nodeB + 5)] += delta1;
        teamStats[(nodeB + 6)] += delta2;
        teamStats[(nodeB + 6)] -= delta1;
        if(delta1 > delta2) {
            teamStats[(nodeA + 1)]++;
            teamStats[(nodeA)] += 3;
            teamStats[(nodeB + 3)]++;
        } else if(delta2 > delta1) {
            teamStats[(nodeB + 1)]++;
            teamStats[(nodeB)] += 3;
            teamStats[(nodeA + 3)]++;
        } else {
            teamStats[(nodeB + 2)]++;
            teamStats[(nodeB)]++;
            teamStats[(nodeA + 2)]++;
            teamStats[(nodeA)]++;
        }
    }


    /**
     * Builds one round of pairings for 2n entries as a rotation. Entry 0 stays in front[0], and
     * the other 2n-1 values cycle through 1..2n-1, shifted by currentRound, so the rounds repeat
     * after 2n-1. Example n=2, currentRound=0:
     * front=[0,1], back=[3,2], result=[0,3,1,2]. Values are stored as bytes, so 2n must stay below
     * 128.
     */
    private static final byte[] createPairs(final int n) {
        final int twice = n << 1;
        final byte[] front = new byte[n];
        final byte[] back = new byte[n];
        final byte[] result = new byte[twice];
        byte next = (byte) (twice - currentRound % (twice - 1));
        front[0] = 0;
        for(int i = 1; i < n; i++) {
            // Wraps from 2n straight to 1, so 0 appears only in front[0].
            if((next) == twice) {
                next = 1;
            }
            front[i] = next++;
        }
        for(int i = n; i-- > 0; ) {
            if((next) == twice) {
                next = 1;
            }
            back[i] = next++;
        }
        for(int i = 0; i < n; i++) {
            final int k = i << 1;
            // Flag 0x8 swaps the order inside each pair.
            if((competitionFlags & 0x8) != 0) {
                result[k] = back[i];
                result[(k + 1)] = front[i];
            } else {
                result[k] = front[i];
                result[(k + 1)] = back[i];
            }
        }
        return result;
    }


    /**
     * Each node takes 6 bytes: two unsigned bytes for columns 1 and 2, then big-endian 16-bit
     * values for columns 4 and 5. Columns 0, 3 and 6 are derived, never stored. Example: wins=5,
     * draws=2, currentRound=10 gives column 3 = 3 and column 0 = 17.
     */
    private static final int readStandings(final byte[] data, int pos) {
        for(int i = 0; activeTeamCount != i; i++) {
            short wins = (short) (data[pos++] & 0xFF);
            short draws = (short) (data[pos++] & 0xFF);
            short goalsFor = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            short goalsAgainst = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            final int base = i * 7;
            teamStats[(base + 1)] = wins;
            teamStats[(base + 2)] = draws;
            teamStats[(base + 4)] = goalsFor;
            teamStats[(base + 5)] = goalsAgainst;
            // Depends on currentRound being set before this is called.
            teamStats[(base + 3)] = (short) (currentRound - wins - draws);
            teamStats[base] = (short) (wins * 3 + draws);
            teamStats[(base + 6)] = (short) (goalsFor - goalsAgainst);
        }
        return pos;
    }


    /**
     * Mirror of readStandings. Columns 1 and 2 are cut to one byte, so values above 255 do not survive
     * a round trip.
     */
    private static final int writeTable(final byte[] data, int pos) {
        for(int i = 0; activeTeamCount != i; i++) {
            final int base = i * 7;
            data[pos++] = (byte) teamStats[(base + 1)];
            data[pos++] = (byte) teamStats[(base + 2)];
            short goalsFor;
            data[pos++] = (byte) ((goalsFor = teamStats[(base + 4)]) >> 8);
            data[pos++] = (byte) goalsFor;
            short goalsAgainst;
            data[pos++] = (byte) ((goalsAgainst = teamStats[(base + 5)]) >> 8);
            data[pos++] = (byte) goalsAgainst;
        }
        return pos;
    }


    /**
     * With prune, an entry loses its state unless the state has 0x4 or both low bits. Then entries
     * with neither state nor count are dropped, and order is kept.
     */
    private static final void compactPlayerStats(final boolean prune) {
        if(playerStats == null) {
            return;
        }
        final int length = playerStats.length;
        int kept = 0;
        for(int i = 0; i < length; i++) {
            int entry = playerStats[i];
            byte flags;
            if(prune && ((flags = (byte) ((entry & 0x7 << 20) >> 20)) & 0x4) != 0x4 && (flags & 0x3) != 0x3) {
                entry &= ~(0x7 << 20);
            }

            if((entry & ~0xFFFFF) != 0) {
                playerStats[kept++] = entry;
            }
        }
        final int[] trimmed = new int[kept];
        System.arraycopy(playerStats, 0, trimmed, 0, kept);
        playerStats = trimmed;
    }


    private static final void addMatchStats() {
        final int selfBase = slotData[playerIndex][0];
        final int otherBase = slotData[activeSlot][0];
        int count;
        if(GameState.scorers[0] != null) {
            count = (GameState.scorerCounts[0] + GameState.scorerCounts[1]);
        } else {
            count = 0;
        }
        for(int i = 0; count + 16 != i; i++) {
            int flagBits;
            int key;

            {
                if(i < 16) {
                    int pageFlags;
                    if((pageFlags = entries[menuPage + i].status) == 0) {
                        continue;
                    }
                    key = (selfBase << 4) + entries[menuPage + i].id;
                    final int state;
                    if((pageFlags & 0x4) != 0x4 && (pageFlags & 0x3) != 0x3) {
                        if((pageFlags & 0x10) != 0) {
                            state = 4;
                        } else {
                            if((pageFlags & 0x1) != 0) {
                                pageFlags |= 0x2;
                            }
                            if((pageFlags & 0x8) != 0) {
                                state = pageFlags | 0x1;
                            } else {
                                state = pageFlags & ~0x1;
                            }
                        }
                    } else {
                        state = 0;
                    }
                    // Bits 3 and 4 of state are masked off before it goes into bits 20-22.
                    flagBits = (state & ~(0x3 << 3)) << 20;
                } else {
                    final Slot scorer;
                    if((scorer = GameState.scorers[i - 16]).team == playerIndex) {
                        key = (selfBase << 4) + scorer.id;
                    } else {
                        key = (otherBase << 4) + scorer.id;
                    }
                    flagBits = 0x1 << 23;
                }
            }

            if(playerStats != null) {
                final int length;
                int j = length = playerStats.length;
                while(j-- > 0) {
                    int existing = playerStats[j] & 0xFFFFF;
                    if(existing == key) {
                        if(i < 16) {
                            // Page entries replace the state of a matching key; slot entries add
                            // one to its count instead.
                            playerStats[j] &= ~(0x7 << 20);
                            playerStats[j] |= flagBits;
                        } else {
                            playerStats[j] += flagBits;
                        }
                        break;
                    }
                }
                // No match: the table grows by one entry and is copied each time.
                if(j < 0) {
                    final int[] old = playerStats;
                    playerStats = new int[length + 1];
                    System.arraycopy(old, 0, playerStats, 0, length);
                    playerStats[length] = (key | flagBits);
                }
                continue;
            }
            playerStats = new int[1];
            playerStats[0] = (key | flagBits);
        }
    }


    private static final void addSimulatedScorers(final int[] counts, final int pairA, final int pairB) {
        // Only counts[0] and counts[1] decide the early exit; the keys come from counts[4..9].
        if(counts[0] == 0 && counts[1] == 0) {
            return;
        }
        int n;
        if(playerStats == null) {
            n = 0;
        } else {
            n = playerStats.length;
        }
        final int baseA = teamInfo[pairA * 3];
        final int baseB = teamInfo[pairB * 3];
        for(int i = 0; i < 3 * 2; i++) {
            final int count;
            if((count = counts[i + 4]) != 0) {
                int key;
                // Pair A takes keys base*16 + 10, 9 and 8 from counts[4..6]; pair B does the same
                // from counts[7..9].
                if(i < 3) {
                    key = (baseA << 4) + 10 - i;
                } else {
                    key = (baseB << 4) + 10 - (i - 3);
                }
                int j;
                for(j = 0; j < n; j++) {

                    int existing = (playerStats[j] & 0xFFFFF);
                    if(existing == key) {
                        // Touches only the count field; the state bits stay as they were.
                        playerStats[j] += count << 23;
                        break;
                    }
                }
                if(j == n) {
                    final int[] old = playerStats;
                    playerStats = new int[++n];
                    if(0 != j) {
                        System.arraycopy(old, 0, playerStats, 0, j);
                    }
                    playerStats[j] = (key | count << 23);
                }
            }
        }
    }


    // Orders the entries by their count, highest first
    private static final void sortPlayerStats() {
        if(playerStats == null) {
            return;
        }
        int length = playerStats.length;
        while(length-- > 1) {
            // Unsigned shift, so a count reaching bit 31 still sorts as large. Each pass pulls the
            // smallest remaining count to the end; equal counts have no set order.
            int low = playerStats[length] >>> 23;
            int k = length;
            while(k-- > 0) {
                final int other = playerStats[k] >>> 23;
                if(low > other) {
                    low = other;

                    int tmp = playerStats[length];
                    playerStats[length] = playerStats[k];
                    playerStats[k] = tmp;
                }
            }
        }
    }


    /**
     * type sets the starting frame count in bannerTimer and the full panel height in bannerHeight; textId
     * -1 keeps the current text.
     */
    public static final void showBanner(int textId, int type) {
        if(textId != -1) {
            bannerTextId = textId;
        }
        bannerType = type;
        switch (type) {
            case 1: {
                bannerTimer = 22;
                bannerHeight = 23;
                break;
            }
            case 2: {
                bannerTimer = 22;
                bannerHeight = 17;
                break;
            }
            case 3: {
                bannerTimer = 49;
                bannerHeight = 26;
                break;
            }
            case 4: {
                bannerTimer = 22;
                bannerHeight = 17 + getIndexHeight(bannerBodyId) + 16;
                break;
            }
            default: {
                bannerTimer = 33;
                bannerHeight = 17;
            }
        }
    }


    public static final void updateBanner(final int offset, final boolean flag) {
        if(0 == bannerTimer) {
            return;
        }
        final int delay;
        // delay delays the animation: mode 3 waits 5 frames (49 down to 44), mode 4 waits 9, and
        // the default waits 11.
        if(bannerType == 3) {
            delay = 24 - 2;
        } else if(bannerType == 4) {
            delay = 6 - 15;
        } else {
            delay = 0;
        }
        if((bannerTimer - delay) <= 24 - 2) {
            int span;
            // Opens over three frames (span 0, half, full as bannerTimer - delay goes 22, 21, 20) and
            // closes with bannerTimer*bannerHeight/2. Example bannerHeight 17: 0, 8, 17.
            if(bannerTimer - delay >= 24 - 4) {
                span = ((24 - 2) - bannerTimer + delay) * bannerHeight / 2;
            } else if(2 < bannerTimer) {
                span = bannerHeight;
            } else {
                span = (bannerTimer * bannerHeight) / 2;
            }
            final int top;
            final int bottom = (top = 102 - (span >> 1)) + span;
            if(2 < bannerTimer && (bannerTimer - delay) < (24 - 4)) {
                final int barWidth;
                // Bars grow in three steps (42, 85, 128) and shrink the same way while bannerTimer goes
                // from 5 to 3.
                if((bannerTimer - delay) >= 50 - 33) {
                    barWidth = (((24 - 4) - bannerTimer + delay) << 7) / 3;
                } else if(5 < bannerTimer) {
                    barWidth = 128;
                } else {
                    barWidth = ((bannerTimer - 2) << 7) / 3;
                }
                graphics.setColor(0xCCCCCC);
                graphics.fillRect(176 - barWidth, top - 1, barWidth, 1);
                graphics.fillRect(176 - barWidth + 2, top - 3, barWidth, 1);
                graphics.fillRect(0, bottom + 0, barWidth, 1);
                graphics.fillRect(0, bottom + 2, barWidth - 2, 1);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(176 - barWidth + 1, top - 2, barWidth, 1);
                graphics.fillRect(0, bottom + 1, barWidth - 1, 1);
                // Content shows only once the panel and bars are fully open.
                if(5 < bannerTimer && (bannerTimer - delay) < (50 - 33)) {
                    switch (bannerType) {
                        case 1: {
                            // (1<<1)|1 is VCENTER|HCENTER; 17 below is HCENTER|TOP.
                            graphics.drawImage(GameState.stageImage, (176) / 2, 102, (1 << 1) | 1);
                            break;
                        }
                        case 3: {
                            final int y1 = top + (fontHeight | 1);
                            final int y2 = bottom - 1 - fontHeight;
                            graphics.drawImage(flagImages[0], 15, y1, (1 << 1) | 1);
                            graphics.drawImage(flagImages[1], 176 - 15, y2, (1 << 1) | 1);
                            drawString(labelTable[0], 15 + 15, y1, 0x02 | 0x04);
                            drawString(labelTable[2], ((176 - 15) - 15), y2, 0x02 | 0x08);
                            break;
                        }
                        case 5: {
                            graphics.setColor(GameState.highlightColor);
                            graphics.fillRect(176 / 2 - 4, (102 - 6), 8, 12);
                            graphics.setColor(0);
                            graphics.drawRect(176 / 2 - 5, 95, 9, 13);
                            break;
                        }
                        default: {
                            setDataSource(titleFont, titleFontFrames);
                            drawAlignedString(bannerTextId, 176 / 2, 102, (1 << 1) | 1, 0xFFFFFF);
                            setDataSource(defaultFont, defaultFontFrames);
                            break;
                        }
                        case 4: {
                            setDataSource(titleFont, titleFontFrames);
                            drawAlignedString(bannerTextId, 176 / 2, top + 8, 17, 0xFFFFFF);
                            final int y = top + 8 + 8 + fontHeight;
                            setDataSource(defaultFont, defaultFontFrames);
                            drawIndexedText(bannerBodyId, 176 / 2, y, 17, -1, 0);
                            break;
                        }
                    }
                }
            }
        }
        // When flag is set and GameState.ended is true, the counter stops.
        if(!flag || !GameState.ended) {
            // Mode 4 holds at bannerTimer 6 until one of bits 0x1030 is set for this player, resetting
            // the press state each frame.
            if(4 == bannerType && 6 == bannerTimer && 0 == (keyStates[4 + playerIndex] & 0x1030)) {
                leftSoftkeyText = 301;
                rightSoftkeyText = -1;
                return;
            }
            bannerTimer--;
            if(16 == matchMode) {
                if(0 == bannerTimer) {
                    if(4 == bannerType) {
                        // Runs once, on the frame bannerTimer reaches 0.
                        if(0 == GameState.stage || 7 == GameState.stage || 11 == GameState.stage) {
                            GameState.showResult();
                        }
                    } else if(GameState.TEXT_STAGE_DONE == bannerTextId) {
                        // Stages past 7 go to showEnding instead of nextStage.
                        GameState.savedStage = (GameState.stage += 1);
                        GameState.shownStage = GameState.stage;
                        if(7 < GameState.stage) {
                            GameState.showEnding();
                        } else {
                            GameState.nextStage();
                        }
                    }
                } else if((24 - 7) == bannerTimer && GameState.TEXT_STAGE_DONE == bannerTextId) {
                    Effects.play(5, false);
                }
            }
        }
    }


    /**
     * creditIds holds pairs whose second element groups entries and must not decrease. scrollEnd
     * becomes the first entry of the next group.
     */
    private static final void updateRangeFromStart(final int start) {
        scrollStart = start;
        final int startValue = creditIds[(scrollStart << 1) + 1];
        for(int k = scrollStart; k < creditCount; k++) {
            if(creditIds[(k << 1) + 1] > startValue) {
                scrollEnd = k;
                return;
            }
        }
        scrollEnd = creditCount;
    }


    private static final void updateRangeFromEnd(final int end) {
        scrollEnd = end;
        // Reads the group of entry end-1, so end must be at least 1.
        final int endValue = creditIds[(scrollEnd << 1) - 1];
        for(int k = scrollEnd; k-- > 0; ) {
            if(creditIds[(k << 1) + 1] < endValue) {
                scrollStart = k + 1;
                return;
            }
        }
        scrollStart = 0;
    }


    // Moves the cursor in a grid of count items, step per row, span rows, three rows visible
    private static final void advanceCursor(final int count, final int step, final int span, final boolean wrap) {
        if((keyStates[4] & 0x2008) != 0) {
            // Crossing a row end wraps to that row's start. Example step 4: 3 goes to 0.
            if(++cursorIndex % step == 0) {
                cursorIndex -= step;
                return;
            } else if(cursorIndex >= count) {
                // Past the end of a partly filled last row it also returns to the row start.
                // Example count 10, step 4: 9 goes to 8.
                cursorIndex -= (count % step);
                return;
            }
        } else if((keyStates[4] & 0x804) != 0) {
            if(cursorIndex % step != 0) {
                cursorIndex--;
                return;
            } else if((cursorIndex += step - 1) >= count) {
                cursorIndex = count - 1;
                return;
            }
        } else if((keyStates[4] & 0x8203) != 0) {
            if((keyStates[4] & 0x201) != 0) {
                if(cursorIndex >= step) {
                    if((cursorIndex -= step) < scrollStart) {
                        scrollStart -= step;
                    }
                } else {
                    // Up from the top row jumps to the last row. If that column is empty there, it
                    // goes to the last item when wrapping or with more than three rows, else one
                    // row higher.
                    if((cursorIndex += (step * (span - 1))) >= count) {
                        if(wrap || span > 3) {
                            cursorIndex = count - 1;
                        } else {
                            cursorIndex -= step;
                        }
                    }
                    if(span > 3) {
                        scrollStart = (span - 3) * step;
                    }
                }
            } else if((cursorIndex += step) < count) {
                if(cursorIndex >= scrollEnd) {
                    scrollStart += step;
                }
            } else {
                if(wrap || span > 3) {
                    // Down past the grid returns to the top row; landing in the empty part of the
                    // last row goes to the last item.
                    if(cursorIndex >= span * step) {
                        cursorIndex %= step;
                        scrollStart = 0;
                    } else {
                        cursorIndex = count - 1;
                        if(span > 3) {
                            scrollStart = (span - 3) * step;
                        }
                    }
                } else {
                    cursorIndex %= step;
                    scrollStart = 0;
                }
            }
            // Three rows are visible. scrollEnd only changes on vertical moves.
            scrollEnd = scrollStart + step * 3;
        }
    }

    /**
     * Flag bits: 1 draws the status markers, 2 enables the marked-row and partner display, 4
     * switches to the budget layout with stat totals. Everything except the markers is drawn only
     * when dirtyFlags is non-zero, so the blinking markers can be refreshed without repainting
     * the list.
     */
    private static final void drawPlayerList(byte flags) {
        // Slot index of the cursor row. Rows are relative to listOffset.
        int index = cursorIndex + listOffset;
        if (dirtyFlags != 0) {
            if ((flags & 4) != 0) {
                drawTab(18, 42, false);
                slotIndex[0] = 0;
                appendDigits(0, String.valueOf(freePoints));
                appendChar(0, 2);
                appendIndexedString(0, 27);
                drawBufferText(0, 145, 25, 10, 16777215);
            } else {
                drawTab(18, 23, false);
                drawEntry(playerIndex, 20, 8, false, false);
            }
            drawScrollArrows(16, 110, 65, 183, 8);
            if ((flags & 2) != 0 && lastChoice != -1) {
                // Compares the marked slot's stats against the cursor slot's stats.
                drawShape(entries[listOffset + lastChoice].stats, entries[index].stats, 5,
                        isRegionEnabled(entries[listOffset + lastChoice]) || isRegionEnabled(entries[index]));
            } else {
                drawShape(entries[index].stats, null, 5, isRegionEnabled(entries[index]));
            }
            int y = 136;
            drawTypeTag(entries[index].positionBit, 133, 136);
            int bit = 0;
            int shown = 0;
            // up to three skill icons; empty boxes fill the rest
            while (shown < 3) {
                if (bit >= 8) {
                    y += 14;
                    graphics.setColor(15658734);
                    graphics.drawRect(132, y - 1, 23, 13);
                    graphics.setColor(7829367);
                    graphics.fillRect(133, y, 22, 12);
                    shown++;
                } else {
                    int color;
                    if ((color = entries[index].flags & 1 << bit) != 0) {
                        y += 14;
                        drawTypeTag(color, 133, y);
                        shown++;
                    }
                    graphics.setColor(15658734);
                    graphics.drawRect(132, y - 1, 23, 13);
                }
                bit++;
            }
        }
        int iconX;
        int nameX;
        int textX;
        if ((flags & 4) != 0) {
            iconX = 4;
            nameX = 27;
            textX = 30;
        } else {
            iconX = 16;
            nameX = 39;
            textX = 42;
        }
        // Rows start at y 73 and are 12 px apart.
        int rowY = 73;
        for (int row = firstVisible; row < lastVisible; row++) {
            int entryIndex = listOffset + row;
            if (dirtyFlags != 0) {
                int background = 7829367;
                if ((row & 1) != 0) {
                    background = 4473924;
                }
                int rowColor;
                if (cursorIndex != row) {
                    if ((flags & 2) != 0 && lastChoice == row) {
                        rowColor = 14483473;
                    } else if ((row & 1) != 0) {
                        // Rows 0 to 10 use a different colour set from rows 11 and up.
                        if (row < 11) {
                            rowColor = 7829367;
                        } else {
                            rowColor = 6719590;
                        }
                    } else if (row < 11) {
                        rowColor = 13421772;
                    } else {
                        rowColor = 10083720;
                    }
                } else {
                    rowColor = highlightColor;
                    Slot slot;
                    if ((flags & 2) != 0 && (slot = entries[index].partner) != null) {
                        graphics.setColor(15658734);
                        graphics.fillRect(79, 47, 95, 14);
                        drawTypeTag(slot.positionBit, 80, 48);
                        if (cursorIndex < 11) {
                            graphics.setColor(10083720);
                        } else {
                            graphics.setColor(13421772);
                        }
                        graphics.fillRect(103, 48, 70, 12);
                        drawString(slot.name, 138, 54, 3);
                    }
                }
                graphics.setColor(background);
                if ((flags & 4) != 0) {
                    graphics.fillRect(102, rowY, 11, 12);
                    int total = 0;
                    int stat = 6;
                    // Sums hPositions[0] to hPositions[5].
                    while (stat-- > 0) {
                        total += entries[entryIndex].stats[stat];
                    }
                    drawString(String.valueOf(total), 107, rowY + 6, 3);
                } else {
                    // The flags are 9 px wide side by side in one strip, so the strip is shifted
                    // and clipped to a 9x9 window. For example, flagIndex 3 draws the strip at x =
                    // 5 - 27 = -22, which shows strip columns 27 to 35. The clip is then reset to
                    // the full screen.
                    graphics.setClip(5, rowY + 1, 9, 9);
                    graphics.drawImage(tabImage, 5 - entries[entryIndex].flagIndex * 9, rowY + 1, 20);
                    graphics.setClip(0, 0, 176, 204);
                }
                if (showStamina) {
                    graphics.setColor(3355443);
                    graphics.fillRect(iconX, rowY, 22, 12);
                    graphics.setColor(12303291);
                    graphics.fillRect(iconX, rowY + 2, 22, 7);
                    // stamina is 16.16 fixed point; red below half
                    if (entries[entryIndex].stamina < 32768) {
                        graphics.setColor(13378082);
                    } else {
                        graphics.setColor(3381555);
                    }
                    // Evaluates as (22 * stamina) >> 16. For example, stamina 49152 (0.75) gives
                    // 1081344 >> 16 = 16 px of the 22 px bar.
                    graphics.fillRect(iconX, rowY + 2, 22 * entries[entryIndex].stamina >> 16, 7);
                    graphics.setColor(15658734);
                    graphics.drawRect(iconX, rowY + 2, 22, 7);
                } else if (row < 11) {
                    // Rows below 11 take their icon from the third int of the row's three-int
                    // record in formationLayouts.
                    drawTypeTag(formationLayouts[playerIndex][row * 3 + 2], iconX, rowY);
                } else {
                    drawTypeTag(entries[entryIndex].positionBit, iconX, rowY);
                }
                if (cursorIndex != row) {
                    if ((flags & 2) != 0 && lastChoice == row) {
                        graphics.setColor(14483473);
                        graphics.fillRect(nameX, rowY, 74, 12);
                    } else if (rowColor == 6719590 || rowColor == 10083720) {
                        fillImageColumns(graphics, stripeImage, nameX, rowY, 12);
                    }
                } else {
                    Image cursor;
                    if (screenMode == 4) {
                        cursor = highlightImage;
                    } else if (screenMode == 5) {
                        cursor = markImage;
                    } else {
                        cursor = selectionImage;
                    }
                    fillImageColumns(graphics, cursor, nameX, rowY, 12);
                }
                drawString(entries[entryIndex].name, textX, rowY + 6, 6);
            }
            if ((flags & 1) != 0) {
                byte status;
                // The checks are ordered by priority: 0x10 before 4, then the low two bits. Marker
                // bits: 2 draws a red bar, 4 a yellow bar, and 1 makes that bar blink. 0x10 draws
                // a second yellow bar 2 px lower, and 8 makes that second bar blink. For example,
                // 21 (0x15) is a blinking yellow bar plus a steady second bar.
                int marker;
                if ((status = entries[entryIndex].status) == 0) {
                    marker = 0;
                } else if ((status & 0x10) != 0) {
                    marker = 2;
                } else if ((status & 4) != 0) {
                    marker = 3;
                } else if ((status & 3) == 0) {
                    marker = 4;
                } else if ((status & 8) != 0) {
                    marker = 21;
                } else if ((status & 3) == 3) {
                    marker = 29;
                } else {
                    marker = 5;
                }
                // odd markers blink with the paintCount counter
                if ((marker & 6) != 0 && ((marker & 1) == 0 || (paintCount & 6) != 0)) {
                    if ((marker & 2) != 0) {
                        graphics.setColor(GameState.RED);
                    } else {
                        graphics.setColor(GameState.YELLOW);
                    }
                    // Subtraction binds tighter than shift, so this is (12 - markerHeight) >> 1.
                    // For example, markerHeight 8 centres the bar 2 px into the row.
                    graphics.fillRect(105, rowY + (12 - markerHeight >> 1), 6, markerHeight);
                    graphics.setColor(0);
                    graphics.drawRect(105, rowY + (12 - markerHeight >> 1), 5, markerHeight - 1);
                }
                if ((marker & 0x10) != 0 && ((marker & 8) == 0 || (paintCount & 6) != 0)) {
                    graphics.setColor(GameState.YELLOW);
                    graphics.fillRect(103, rowY + (12 - markerHeight >> 1) + 2, 6, markerHeight);
                    graphics.setColor(0);
                    graphics.drawRect(103, rowY + (12 - markerHeight >> 1) + 2, 5, markerHeight - 1);
                }
            }
            rowY += 12;
        }
    }

    private static final void drawTopBar() {
        drawTab(30, 23, true);
        drawEntry(0, 32, -1, false, false);
        drawEntry(1, 32, -1, false, false);
        drawString("-", 88, 37, 3);
        setDataSource(titleFont, titleFontFrames);
        // The two scores sit either side of the dash at x 88: home right-aligned at 83, away
        // left-aligned at 93.
        drawString(String.valueOf(GameState.goals[0]), 83, 37, 10);
        drawString(String.valueOf(GameState.goals[1]), 93, 37, 6);
        setDataSource(defaultFont, defaultFontFrames);
    }

    /**
     * Uses text buffer 1 centred in a box of extraHeight, which must be set before this is
     * called.
     */
    private static final void drawMessage(int y) {
        graphics.setColor(7829367);
        graphics.fillRect(0, y, 176, extraHeight);
        drawBar(y, y + extraHeight, (byte) 0);
        drawBufferText(1, 88, y + (extraHeight >> 1), 3, 0);
    }

    private static final int drawRankingRow(int y, int rank, int icon, String name, String value) {
        drawString(new StringBuffer().append(rank).append(" .").toString(), 19, y + 6, 10);
        drawIcon(24, y + 1, icon, 0);
        drawString(name, 49, y + 6, 6);
        drawString(value, 174, y + 6, 10);
        // Each ranking row is 13 px tall. The caller continues from the returned y.
        y += 13;
        graphics.setColor(2236962);
        return y;
    }

    private static final void drawBottomBar() {
        // Extra scores are shown only after period 3. goals[2] and goals[3] are masked to 0..255.
        // In period 5, goals[4] and goals[5] are added on top.
        if (GameState.period > 3) {
            int home = GameState.goals[2] & 0xff;
            int away = GameState.goals[3] & 0xff;
            if (GameState.period == 5) {
                home += GameState.goals[4];
                away += GameState.goals[5];
            }
            String homeText = String.valueOf(home);
            String awayText = String.valueOf(away);
            drawString("-", 128, 52, 3);
            drawString(homeText, 123, 52, 10);
            drawString(awayText, 133, 52, 6);
            // The brackets are offset by the digit widths so they hug numbers of any length.
            drawString("( ", 123 - textWidth(homeText), 52, 10);
            drawString(" )", 133 + textWidth(awayText), 52, 6);
            drawAlignedString(311, 145 + textWidth(awayText), 52, 6, 16777215);
        }
    }

    /**
     * Loads squad entries 21 down to 0 while "/v" is open. load must run between openResource and
     * closeResource.
     */
    private static final void loadSquad() {
        openResource("/v");
        int i = 22;
        do {
            i--;
            GameState.squad[i].load(i);
        } while (0 != i);
        releaseResources();
    }

    private static final void runInit() {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 204);
        // Steps 1 to 8 fade the logo background. Steps 9 to 16 show one image, steps 17 to 24 show
        // four tiles, and the step after that loads the game assets.
        if (++menuTimer < 9) {
            // fade from white towards the logo colour
            int red = 255 - ((255 - logoFadeRgb[0]) * menuTimer >> 3);
            int green = 255 - ((255 - logoFadeRgb[1]) * menuTimer >> 3);
            int blue = 255 - ((255 - logoFadeRgb[2]) * menuTimer >> 3);
            graphics.setColor(red, green, blue);
            graphics.fillRect(42, 91, 100, 21);
            graphics.drawImage(pitchImage, 42, 91, 20);
            return;
        }
        if (menuTimer < 9) {
            graphics.drawImage(splashImage, 42, 91, 20);
            return;
        }
        if (menuTimer < 17) {
            // Each image is loaded only on the first step of its phase and reused for the rest of
            // that phase.
            if (menuTimer == 9) {
                openResource("/0");
                splashImage = loadImageAt(633, 2114);
                releaseResources();
            }
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
            graphics.drawImage(splashImage, 20, 62, 20);
            return;
        }
        if (menuTimer < 25) {
            if (menuTimer == 17) {
                openResource("/0");
                splashImage = loadImageAt(2747, 3107);
                releaseResources();
            }
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
            drawTile(graphics, splashImage, 25, 28, 59);
            drawTile(graphics, splashImage, 100, 28, 118);
            drawTile(graphics, splashImage, 25, 116, 177);
            drawTile(graphics, splashImage, 100, 116, 236);
            return;
        }
        // Jumps the counter past every splash phase. From here the state changes only once
        // clockBase reaches nextFrameDeadline: gameType 1 goes to state 0, any other value to state
        // 1.
        menuTimer = 65;
        openResource("/0");
        readInto(titleFontFrames, 8001, 60);
        titleFont = new BitmapFont(1, readBytes(8061, 240), null);
        titleFont.setImage(0, loadImageAt(8301, 910));
        titleFont.tables[0] = readBytes(9211, 216);
        titleFont.buildTable(0);
        GameState.init();
        scoreImage = loadImageAt(29070, 2298);
        releaseResources();
        // The title position is offset by half the kit sprite's first frame width.
        anchorY = 14 + (titleFont.frameWidth(0, 0) >> 1);
        anchorYAlt = 3 + (titleFont.frameWidth(0, 0) >> 1);
        // Every loadImage below reads from "/j", so it has to stay open until closeResource.
        openResource("/j");
        boxImage = loadImageAt(0, 100);
        arrowImage = loadImageAt(100, 248);
        softkeyImage = loadImageAt(348, 145);
        menuImage = loadImageAt(493, 120);
        menuAltImage = loadImageAt(613, 135);
        buttonFrontImage = loadImageAt(748, 104);
        buttonBackImage = loadImageAt(852, 235);
        boardAltImage = loadImageAt(1087, 103);
        tableImage = loadImageAt(1190, 223);
        barCapImage = loadImageAt(1413, 149);
        background = loadImageAt(1562, 168);
        panelAltImage = loadImageAt(1730, 166);
        highlightImage = loadImageAt(1896, 164);
        highlightAltImage = loadImageAt(2060, 163);
        tabImage = loadImageAt(2223, 119);
        selectionImage = loadImageAt(2342, 169);
        stripeImage = loadImageAt(2511, 121);
        tabAltImage = loadImageAt(2632, 164);
        backgroundImage = loadImageAt(2796, 169);
        markImage = loadImageAt(2965, 156);
        barAltImage = loadImageAt(3121, 155);
        menuPadding = 6;
        // the card markers in the player lists: the second, 2 px lower, ends on the 12 px row's edge
        markerHeight = 8;
        GameState.overlayImage = loadImageAt(3276, 178);
        releaseResources();
        if (clockBase >= nextFrameDeadline && menuTimer >= 65) {
            if (gameType == 1) {
                changeState(0);
                return;
            }
            changeState(1);
            return;
        }
    }

    private static final void runTitle() {
        updateInputMode();
        processInput(true);
        // Bit 0 alone does not repaint the body. Soft keys and the frame finish are still done
        // every call.
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6583430);
            drawHeading(83, anchorY);
            drawIndexedText(82, 88, 140, 17, -1, 0);
        }
        drawList(null);
        drawHints();
    }

    private static final void runStartup() {
        updateInputMode();
        menuEvent = 0;
        processInput(true);
        changeState(3);
    }

    private static final void runSplash() {
        drawBackground(0, 6715272);
        graphics.drawImage(scoreImage, 0, 0, 20);
        if (demoMode) {
            drawAlignedString(140, 5, 5, 20, 16777215);
        }
        // blinking prompt
        if (paintCount % 12 < 6) {
            drawAlignedString(328, 88, 152, 3, 0);
        }
        if (keyStates[4] != 0) {
            changeState(4);
        }
    }

    private static final void drawLogo() {
        updateInputMode();
        // Only at the top menu level. Item id 0 opens platformUrl and item id 8 opens
        // upSellUrl. Any exception from platformRequest is swallowed, so the state still moves
        // to 63.
        if (platformUrl != null && menuEvent == 0 && menuItems[cursorIndex] == 0) {
            try {
                midlet.platformRequest(platformUrl);
            } catch (Throwable ignored) {}
            changeState(63);
        } else if (upSellEnabled && upSellUrl != null && menuEvent == 0 && menuItems[cursorIndex] == 8) {
            try {
                midlet.platformRequest(upSellUrl);
            } catch (Throwable ignored) {}
            changeState(63);
        } else {
            processInput(true);
        }
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(270, anchorY);
            drawBanner();
        }
        drawList(null);
        drawHints();
    }

    private static final void runDialog() {
        updateInputMode();
        processInput(true);
        // cursorIndex is checked against itemCount before menuItems is read. Items 90 and
        // 108 load help text into buffer 0 and size the box to its height plus 10. Any other
        // selection clears the text.
        if ((keyStates[4] & 0x8203) != 0 && cursorIndex < itemCount) {
            if (menuItems[cursorIndex] == 90) {
                slotIndex[0] = 0;
                appendIndexedString(0, pageTexts[22]);
                extraHeight = getBufferHeight(0) + 10;
            } else if (menuItems[cursorIndex] == 108) {
                slotIndex[0] = 0;
                appendIndexedString(0, pageTexts[24]);
                extraHeight = getBufferHeight(0) + 10;
            } else {
                slotIndex[0] = 0;
            }
        }
        drawBackground(0, 6715272);
        drawHeading(346, anchorY);
        drawBanner();
        drawList(null);
        // The help text stays on screen across frames until a different item is selected.
        if (slotIndex[0] != 0) {
            drawBufferText(0, 88, 130 + (extraHeight >> 1), 3, 16777215);
        }
        drawHints();
    }

    private static final void loadTeamData() {
        // Runs only at top menu level when matchMode is exactly 4096. It always picks team 0.
        if (menuEvent == 0 && matchMode == 4096) {
            playerIndex = 0;
            openResource("/m");
            readResource(1290, 911);
            closeStream();
            // Skips the section's first byte plus two more, then reads a big-endian 16-bit value.
            // For example, bytes 0x01 0x2C give 300.
            int pos = groupOffsets[7] + 1 + 2;
            int teamData = (resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff;
            // The 32 ladder opponents follow a count byte and count 16-bit entries. For example, a count
            // of 5 starts the table at section start + 1 + 10.
            int idPos = groupOffsets[6] + 1 + ((resourceBytes[groupOffsets[6]] & 0xff) << 1);
            teamInfo = new int[32];
            int i = 32;
            // 32 big-endian 16-bit values
            while (i-- > 0) {
                teamInfo[i] = (resourceBytes[idPos++] & 0xff) << 8 | resourceBytes[idPos++] & 0xff;
            }
            releaseResources();
            // teamData and teamInfo come from the "/m" block and are read before the "/o" block
            // is loaded.
            openResource("/o");
            readResource(0, 23180);
            closeStream();
            readTeamHeader(playerIndex, teamData);
            createFlag(playerIndex);
            releaseResources();
        }
    }

    /**
     * Runs one loading step per call and advances loadStep, so the screen redraws between steps.
     * Step 22 and any step past 24 only move the bar. The order matters: step 13 reads colours
     * from boardData before step 14 replaces it.
     */
    private static final void runLoad() {
        drawBackground(0, 0x667788);
        switch (loadStep) {
            case 0:
                prepareMatch();
                break;
            case 1:
                // before loading the match resources, release the menu resources
                titleImage = null;
                cupImage = null;
                kitPreviews = null;
                menuItems = null;
                entryData = null;
                entryNames = null;
                labels = null;
                hints = null;
                releaseMenuImages();
                break;
            case 2:
                GameState.initPitch();
                break;
            case 3:
                GameState.initPlayers();
                break;
            case 4:
                GameState.resetMatch(false);
                GameState.initTeams();
                break;
            case 5:
                GameState.initBall();
                break;
            case 6:
                GameState.initCamera();
                break;
            case 7:
                GameState.initTactics();
                break;
            case 8:
                GameState.initReferee();
                break;
            case 9:
                GameState.initCrowd();
                break;
            case 10:
                Effects.init();
                break;
            case 11:
                openResource("/v");
                GameState.loadGraphics();
                break;
            case 12:
                GameState.spriteSets = new Image[1][];
                GameState.spriteSets[0] = GameState.loadImages(1622, 4643);
                GameState.spriteData = readBytes(6265, 88);

                GameState.playerImages = new Image[3][];
                GameState.playerImages[2] = GameState.loadImages(6353, 2091);
                readPendingBytes(8444, 6);
                GameState.playerImages[1] = GameState.loadFrames(44, 0, 3, 6);
                GameState.playerImages[0] = GameState.loadFrames(44, 3, 3, 6);
                GameState.playerData = readBytes(8450, 40);

                GameState.kitImages = new Image[3][];
                GameState.kitData = new byte[3][];
                GameState.kitImages[2] = GameState.loadImages(8490, 6661);
                GameState.kitData[2] = readBytes(15151, 88);

                break;
            case 13: {
                // kit colours of both teams; the away team switches kit on a clash
                int indexA = (slotData[0][4] >> (kitChoice[0] << 2) & 0x7) * 6;
                int indexB;
                if ((indexB = (slotData[1][4] >> (kitChoice[1] << 2) & 0x7) * 6) == indexA) {
                    // On a clash the away team takes its other kit. 1 - kitChoice[1] is evaluated
                    // before the shift, so the shift is 4 or 0.
                    indexB = (slotData[1][4] >> (1 - kitChoice[1] << 2) & 0x7) * 6;
                }
                // Indices run 0..7, so the last entry ends at byte 47 of these 48.
                readPendingBytes(15239, 48);

                // Colours are packed as 0xRRGGBB: entries 0 and 1 are team 0's two colours, and 2
                // and 3 are team 1's.
                GameState.kitColors[0] = ((boardData[indexA] & 0xff) << 16) | ((boardData[indexA + 1] & 0xff) << 8) | (boardData[indexA + 2] & 0xff);
                GameState.kitColors[1] = ((boardData[indexA + 3] & 0xff) << 16) | ((boardData[indexA + 4] & 0xff) << 8) | (boardData[indexA + 5] & 0xff);
                GameState.kitColors[2] = ((boardData[indexB] & 0xff) << 16) | ((boardData[indexB + 1] & 0xff) << 8) | (boardData[indexB + 2] & 0xff);
                GameState.kitColors[3] = ((boardData[indexB + 3] & 0xff) << 16) | ((boardData[indexB + 4] & 0xff) << 8) | (boardData[indexB + 5] & 0xff);
                releaseResources();
                break;
            }
            case 14: {
                openResource("/n");
                buttonImage = loadImageAt(5643, 2728);
                GameState.loadInterface();
                releaseResources();
                openResource("/o");
                // the 33 byte records of both teams, read in stream order
                final byte[] kitRecords = new byte[66];
                // Each team block starts at slotData[t][0]. Its kit records follow one header byte
                // and are 33 bytes each, so kitChoice 1 at base 100 starts at 134. Team 0's
                // trailing bytes at base + 67 lie after both of its records.
                int offsetA = slotData[0][0] + 1 + kitChoice[0] * 33;
                int offsetB = slotData[1][0] + 1 + kitChoice[1] * 33;
                // Reads go through the opened stream in ascending offset order. The lower kit
                // record is read first, and team 0's 45 bytes at base + 67 are read only once
                // nothing before them is still needed. Example: with bases 100 and 400, team 0's
                // record is read, then bytes 167..211, then team 1's record.
                if (slotData[0][0] == slotData[1][0]) {
                    if (offsetA >= offsetB) {
                        System.arraycopy(readBytes(offsetB, 33), 0, kitRecords, 33, 33);
                        // Both teams chose the same record, so it is read once and copied into the
                        // home half.
                        if (offsetA == offsetB) {
                            System.arraycopy(kitRecords, 33, kitRecords, 0, 33);
                        } else {
                            System.arraycopy(readBytes(offsetA, 33), 0, kitRecords, 0, 33);
                        }
                    } else {
                        System.arraycopy(readBytes(offsetA, 33), 0, kitRecords, 0, 33);
                        System.arraycopy(readBytes(offsetB, 33), 0, kitRecords, 33, 33);
                    }
                    readPendingBytes(slotData[0][0] + 67, 45);
                } else if (slotData[0][0] > slotData[1][0]) {
                    System.arraycopy(readBytes(offsetB, 33), 0, kitRecords, 33, 33);
                    System.arraycopy(readBytes(offsetA, 33), 0, kitRecords, 0, 33);

                    readPendingBytes(slotData[0][0] + 67, 45);
                } else {
                    System.arraycopy(readBytes(offsetA, 33), 0, kitRecords, 0, 33);
                    readPendingBytes(slotData[0][0] + 67, 45);
                    System.arraycopy(readBytes(offsetB, 33), 0, kitRecords, 33, 33);
                }

                closeStream();
                openResource("/q");
                // The first 9 bytes of each team's record become its code, at 0..8 and 9..17.
                System.arraycopy(kitRecords, 0, GameState.teamCodes, 0, 9);
                System.arraycopy(kitRecords, 33, GameState.teamCodes, 9, 9);

                // From here on, boardData holds the two 33-byte records, home at 0 and away at 33,
                // not the colour table used in step 13.
                boardData = kitRecords;

                readResource(854, 30995);

                GameState.kitImages[0] = GameState.loadFrames(47, 0, 33, 36);
                GameState.kitImages[1] = GameState.loadFrames(47, 33, 33, 36);

                GameState.kitData[0] = readBytes(31849, 318);
                // Both teams share one array, so a change through either index shows in both.
                GameState.kitData[1] = GameState.kitData[0];
                releaseResources();
                break;
            }
            case 15:
                loadSquad();
                break;
            case 16:
                new GameState();
                break;
            case 17:
                GameState.initMatch();
                break;
            case 18:
                GameState.initState();
                break;
            case 19:
                GameState.initTimers();
                break;
            case 20:
                GameState.initScores();
                break;
            case 21:
                GameState.setPeriod(0);
                break;
            case 23:
                GameState.startMatch();
                break;
            case 24:
                changeState(-1);
                break;
            default:
                break;
        }
        loadStep++;

        // Draw the loading caption.
        drawAlignedString(268, 88, 97, 33, 0xffffff);

        // Draw the progress panel.
        drawPanel(24, 107, 127, frameStyle);

        // Draw the progress bar.
        int y = 108;
        // The bar grows five pixels per completed step, one row per colour from y 108. After step
        // 24 it is 125 wide, starting at x 25.
        final int width = loadStep * 5;
        for (int i = 0; i < colorTable.length; i++) {
            graphics.setColor(colorTable[i]);
            graphics.fillRect(25, y++, width, 1);
        }

        if (slotIndex[0] != 0) {
            drawBufferText(0, 88, loadingTextY, 17, 0xffffff);
        }

        // The collection and short sleep after each step let freed images be reclaimed before the
        // next load. An interrupt is ignored.
        try {
            System.gc();
            Thread.sleep(20L);
        } catch (Exception e) {
        }
    }

    /**
     * menuEvent 1 returns to the previous state and 0 moves on. With no bannerTimer left, input is
     * skipped and the screen moves on at once.
     */
    private static final void drawMainMenu() {
        if (bannerTimer <= 0) {
            menuEvent = 0;
        } else {
            updateInputMode();
        }
        if (menuEvent == 1) {
            releaseCompetition();
            changeState(-1);
        } else if (menuEvent == 0) {
            // 0x0500 covers keys 256 and 1024, which go to state 36. Otherwise bit 0 of
            // competitionFlags chooses 37 over 35.
            if ((matchMode & 0x0500) != 0) {
                changeState(36);
            } else if ((competitionFlags & 0x01) != 0) {
                changeState(37);
            } else {
                changeState(35);
            }
            // the draw is made: back from the competition leads to the menus, as after a round
            pushStartState();
        }

        // Unlike the other screens, any dirty bit repaints the background here.
        if (dirtyFlags != 0) {
            drawBackground(0, 0x667788);
        }

        drawPanel(0, 102, 6);
        graphics.drawImage(cupImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

        // draw left/right softkeys
        setDataSource(titleFont, titleFontFrames);
        updateBanner(102, false);
        setDataSource(defaultFont, defaultFontFrames);
        drawHints();
    }

    private static final void drawSelectionScreen() {
        updateInputMode();

        // update
        if (menuEvent == 0) {
            // 0x0f00 covers keys 256, 512, 1024 and 2048.
            if ((matchMode & 0x0f00) != 0) {
                changeState(28);
            } else {
                changeState(40);
            }
        } else {
            processInput(false);
        }

        // draw background first
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawHeading(158, anchorY);
            drawBanner();
            if ((matchMode & 0x0f00) == 0) {
                // The preview box sits under the current row, 12 pixels per row: baseY 30 and
                // cursorIndex 2 give y 60. The image is a column of 40-pixel frames, counters[12] picks
                // one, and the clip is reset to the full 176x204 screen afterwards.
                final int y = baseY + cursorIndex * 12 + 6;
                graphics.setClip(54, y + 3, 68, 40);
                graphics.drawImage(menuBgImage, 54, y + 3 - counters[12] * 40, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 204);
            }
        }

        // draw menu items
        drawList(null);
        // draw hints
        drawHints();
    }

    private static final void drawDialogScreen() {
        updateInputMode();

        processInput(true);

        // draw background first
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawHeading(0x39, anchorY);
            drawBanner();
        }

        // draw menu items
        drawList(null);
        // draw hints
        drawHints();
    }

    /**
     * Key 32 shows the fkcp record and key 4096 clears the text. Any other key loads the cup, lg,
     * sc or uefa record and builds the stage title from it.
     */
    private static final void setupStage() {
        menuItems = menuLists[31];
        if (matchMode == 32) {
            titleTextId = 0x10;
            setSlotValue(28, 40);
            setItemLevel(28, 40);
            setItemLevel(29, 6);
            final byte[] record = loadRecord("fkcp");
            challengePhase = (record[0] & 0xFF);
            challengeRound = (record[1] & 0xFF);
            // Bytes 2 and 3 form a big-endian value, e.g. 0x01 0x2C gives 300.
            challengeScore = ((record[2] & 0xFF) << 8) + (record[3] & 0xFF);
            slotIndex[0] = 0;
            appendIndexedString(0, 14);
            appendChar(0, 2);
            appendDigits(0, String.valueOf(challengePhase + 1));
            appendChar(0, 2);
            appendChar(0, 1);
            appendChar(0, 2);
            appendIndexedString(0, 35);
            appendChar(0, 2);
            appendDigits(0, String.valueOf(challengeRound));
            appendChar(0, 0);
            appendIndexedString(0, 31);
            appendChar(0, 2);
            appendDigits(0, String.valueOf(challengeScore));
            appendChar(0, 1);
            appendIndexedString(0, 18);
            appendChar(0, 2);
            appendIndexedString(0, 19 + (record[8] & 0xFF));
        } else if (matchMode == 4096) {
            titleTextId = 0x9b;
            setSlotValue(28, 298);
            setItemLevel(28, 76);
            setItemLevel(29, 76);
            currentText = null;
            slotIndex[0] = 0;
        } else {
            releaseCompetition();
            chooseTitleText();
            screenMode = -1;
            byte[] data;

            if (matchMode == 512) {
                data = loadRecord("cup");
            } else if (matchMode == 256) {
                data = loadRecord("lg");
            } else if (matchMode == 1024) {
                data = loadRecord("sc");
            } else {
                data = loadRecord("uefa");
            }
            // The high nibble is the stage type, and the low nibble is the logo index added to
            // string 105.
            byte type = (byte) ((data[0] & 0xF0) >> 4);
            final int logo = data[0] & 0x0F;

            // currentRound is stored 0-based and shown as currentRound + 1.
            currentRound = (data[1] & 0xFF);
            competitionFlags = data[2];

            // title of the current stage
            title: {
                switch (type) {
                    case 1:
                        if (matchMode != 256) {
                            slotIndex[0] = 0;
                            appendIndexedString(0, 359);
                            appendChar(0, 1);
                            appendIndexedString(0, 99);
                            appendChar(0, 2);
                            appendDigits(0, String.valueOf(currentRound + 1));
                            break title;
                        }
                        break;
                    case 2:
                        slotIndex[0] = 0;
                        appendIndexedString(0, 95);
                        appendChar(0, 0);
                        // Additive operators bind tighter than the shift, so this is 16 >>
                        // (currentRound - 2): currentRound 3 gives 8, and 4 gives 4.
                        appendRound(16 >> currentRound - 3 + 1, 3, String.valueOf(currentRound + 1));
                        break title;
                    case 3:
                        slotIndex[0] = 0;
                        appendIndexedString(0, 94);
                        appendChar(0, 0);
                        appendRound(8 >> currentRound - 3 + 1, 3, String.valueOf(currentRound + 1));
                        break title;
                    case 4:
                        slotIndex[0] = 0;
                        appendIndexedString(0, 429);
                        appendChar(0, 0);
                        appendRound(16 >> currentRound - 6 + 1, 6, String.valueOf(currentRound + 1));
                        break title;
                    case 5:
                        slotIndex[0] = 0;
                        appendIndexedString(0, 430);
                        appendChar(0, 0);
                        appendRound(32 >> currentRound - 6 + 1, 6, String.valueOf(currentRound + 1));
                        break title;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (matchMode == 512) {
                            slotIndex[0] = 0;
                            appendIndexedString(0, 89 + (type - 6));
                            appendChar(0, 0);
                            // This is 16 >> (currentRound + 1): currentRound 0 gives 8, and 1 gives 4.
                            appendRound(16 >> currentRound + 1, 0, String.valueOf(currentRound + 1));
                            break title;
                        }
                        break;
                    default:
                        if (matchMode == 256) {
                            slotIndex[0] = 0;
                            appendIndexedString(0, 257);
                            appendChar(0, 1);
                            appendIndexedString(0, 99);
                            appendChar(0, 2);
                            appendDigits(0, String.valueOf(currentRound + 1));
                            break title;
                        }
                        slotIndex[0] = 0;
                        appendIndexedString(0, 361);
                        appendChar(0, 1);
                        appendIndexedString(0, 99);
                        appendChar(0, 2);
                        appendDigits(0, String.valueOf(currentRound + 1));
                        break title;
                }
                slotIndex[0] = 0;
                appendIndexedString(0, 55);
                appendChar(0, 1);
                appendIndexedString(0, 99);
                appendChar(0, 2);
                appendDigits(0, String.valueOf(currentRound + 1));
            }

            appendChar(0, 0);
            appendIndexedString(0, 104);
            appendChar(0, 2);
            appendIndexedString(0, logo + 105);

            if (matchMode == 2048) {
                competitionLogo = null;
                loadCompetitionLogo();
            }

            // 0xa00 covers keys 512 and 2048.
            if ((matchMode & 0xa00) != 0) {
                if (matchMode == 512) {
                    setSlotValue(28, 297);
                } else {
                    setSlotValue(28, 300);
                }
                if ((competitionFlags & 0x01) != 0) {
                    setItemLevel(29, 37);
                } else if ((competitionFlags & 0x10) != 0) {
                    setItemLevel(29, 30);
                } else {
                    setItemLevel(29, 35);
                }
            } else if ((matchMode == 1024) && (currentRound == 15)) {
                setSlotValue(28, 299);
                setItemLevel(29, 54);
            } else {
                setSlotValue(28, 299);
                setItemLevel(29, 36);
            }
            setItemLevel(28, 26);
            slotData[0] = null;
            slotData[1] = null;
        }
        initList(45);

        /* init variables */
        cursorIndex = 1;
        leftSoftkeyText = 301;
        rightSoftkeyText = 3;
    }

    private static final void drawResultScreen() {
        updateInputMode();
        processInput(true);
        // draw background first
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawHeading(titleTextId, anchorY);
        }

        if (dirtyFlags != 0) {
            if (menuItems[cursorIndex] == 29) {
                slotIndex[0] = 0;
            } else if (matchMode == 32) {
                slotIndex[0] = 0;
                appendIndexedString(0, 37);
            } else {
                slotIndex[0] = 0;
                appendIndexedString(0, 296);
            }

            if (slotIndex[0] != 0) {
                extraHeight = getBufferHeight(0) + 10;
                graphics.setColor(0xcccccc);
                drawBufferText(0, 88, 125, 17, 0x000000);
            }
        }

        // draw menu items
        drawList(null);
        drawHints();
    }

    private static final void advanceStage() {
        if (4 == screenMode) {
            Effects.stop();
        }
        currentRound = 0;
        if (matchMode == 2048) {
            competitionLogo = null;
        }
        screenMode = -1;
        loadCompetitionLogo();
        chooseTitleText();
        slotAlt[playerIndex] = -1;
        switch (matchMode) {
            case 256:
                menuItems = menuLists[33];
                break;
            case 512:
                menuItems = menuLists[32];
                break;
            case 1024:
                menuItems = menuLists[34];
                break;
            case 2048:
                menuItems = menuLists[35];
                animPhase2 = 0;
                break;
            default:
                break;
        }
        initList(45);
        shownPicture = cursorIndex;
        rightSoftkeyText = 3;
    }

    /**
     * draw score screen
     */
    private static final void paintIntro() {
        updateInputMode();
        processInput(true);

        // draw background first
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawHeading(titleTextId, anchorY);
            if (matchMode == 2048) {
                // slide the picture of the selected entry in, and the old one out
                if (menuItems[cursorIndex] == menuItems[shownPicture]) {
                    if (animPhase2 < 69) {
                        animPhase2 += 12;
                    }
                } else {
                    if (animPhase2 > 0) {
                        animPhase2 -= 25;
                    } else {
                        shownPicture = cursorIndex;
                    }
                }
                // Pictures are 69x70 and stacked vertically, so slot k starts at row k * 70.
                if (animPhase2 >= 69) {
                    graphics.drawRegion(titleImage, 0, shownPicture * 70, 69, 70, 0, 88, 180, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    if (animPhase2 > 0) {
                        // Narrower widths draw one-pixel columns centred on the 176-wide screen,
                        // column j sampling source column j * 69 / width. Width 36 starts at x 70,
                        // and its column 18 reads source column 34.
                        final int x = (176 - animPhase2) >> 1;
                        int j = animPhase2;
                        while (j-- > 0) {
                            graphics.drawRegion(titleImage, j * 69 / animPhase2, shownPicture * 70, 1, 70, 0, x + j, 180, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        // draw menu items
        drawList(null);
        drawHints();
    }

    private static final void enterState32() {
        slotAlt[playerIndex] = -1;

        if (currentScreen == 33) {
            if (matchMode == 512) {
                menuItems = menuLists[37];
            } else {
                menuItems = menuLists[38];
            }
        } else {
            menuItems = menuLists[36];
        }
        initList(45);
        rightSoftkeyText = 3;

        animPhase2 = 0;
    }

    private static final void drawRankingScreen() {
        updateInputMode();
        processInput(true);

        // draw background first
        if (dirtyFlags != 0) {
            drawBackground(0, 0x667788);

            if (matchMode == 512) {
                drawHeading(338, anchorY);
            } else {
                drawHeading(340, anchorY);
            }
        }
        // draw menu items
        drawList(null);
        drawHints();
    }

    /**
     * Fills teamInfo with three ints per slot: the team id, the byte at that id, and a 0xRRGGBB
     * colour from id + 113. The player's team goes in one random slot and opponents fill the rest,
     * and entryNames takes each slot's label.
     */
    private static final void shuffleOpponents() {
        leftSoftkeyText = 347;
        rightSoftkeyText = 3;
        loadTrophyImage(false);
        showBanner(titleTextId, 2);
        setupCompetition((byte) -1);
        // put the player's team in a random slot
        final int slotOffset = (currentIndex = GameMath.random(activeTeamCount)) * 3;
        teamInfo[slotOffset] = slotData[playerIndex][0];
        teamInfo[slotOffset + 1] = slotData[playerIndex][1];
        teamInfo[slotOffset + 2] = slotData[playerIndex][3];

        entryNames = new String[allTeamCount];
        entryNames[currentIndex] = labelTable[(playerIndex << 1) + 1];
        final int ownId = teamInfo[currentIndex * 3];

        openResource("/m");
        readResource(1290, 911);
        closeStream();

        int modeIndex;
        // A result of -1 falls back to list 6.
        if ((modeIndex = getModeIndex()) == -1) {
            modeIndex = 6;
        }

        // groupOffsets[m] points at a count byte followed by that many big-endian 16-bit ids.
        int offset = groupOffsets[modeIndex] + 1;
        int length;
        int[] ids;

        if (counters[14] == 0) {
            ids = new int[length = (resourceBytes[groupOffsets[modeIndex]] & 0xff)];

            for (int j = 0; j < length; j++) {
                ids[j] = ((resourceBytes[offset++] & 0xff) << 8)
                        | (resourceBytes[offset++] & 0xff);
            }
            if (matchMode == 1024) {
                int n = activeTeamCount;

                while (n-- > 0) {
                    int ndx;
                    int chosenId;
                    do {
                        ndx = GameMath.random(length);
                    } while ((chosenId = ids[ndx]) == -1 || chosenId == ownId);

                    otherTierIds[n] = chosenId;

                    // remove the chosen team from the list
                    ids[ndx] = -1;
                }
            }
        } else {
            // choose opponents
            final int maxCount = resourceBytes[groupOffsets[modeIndex]] & 0xff;

            final int countSlots = (matchMode == 1024)
                    ? (activeTeamCount << 1)
                    : allTeamCount;

            ids = new int[length = allTeamCount - 1];

            // When the list holds more ids than the slots need, every list except 6 skips its
            // first maxCount ids, two bytes each.
            if (maxCount > countSlots && modeIndex != 6) {
                offset += maxCount << 1;
            }

            for (int n = 0; n < countSlots - 1; n++) {
                int chooseId;
                // skip the player's own team
                while ((chooseId = ((resourceBytes[offset++] & 0xff) << 8)
                        | (resourceBytes[offset++] & 0xff)) == ownId) {
                }

                // With key 1024 the first activeTeamCount ids go to otherTierIds and the rest to ids.
                if (matchMode != 1024) {
                    ids[n] = chooseId;
                } else if (n < activeTeamCount) {
                    otherTierIds[n] = chooseId;
                } else {
                    ids[n - activeTeamCount] = chooseId;
                }
            }
        }

        openResource("/o");
        readResource(0, 23180);
        closeStream();

        // Ids are byte offsets into the /o data just read. Every slot but the player's needs an id
        // that is still unused and not ownId, or the random retry never ends.
        int slot = allTeamCount;

        while (slot-- > 0) {
            if (slot != currentIndex) {
                int ndx;
                int randomId;
                do {
                    ndx = GameMath.random(length);
                } while ((randomId = ids[ndx]) == -1 || randomId == ownId);

                final int cell = slot * 3;
                teamInfo[cell] = randomId;
                teamInfo[cell + 1] = resourceBytes[randomId] & 0xFF;

                teamInfo[cell + 2] = ((resourceBytes[randomId + 113] & 0xFF) << 16)
                        | ((resourceBytes[randomId + 113 + 1] & 0xFF) << 8)
                        | (resourceBytes[randomId + 113 + 2] & 0xFF);

                entryNames[slot] = readTeamName(randomId);
                // remove the chosen team from the list
                ids[ndx] = -1;
            }
        }

        releaseResources();
    }

    /**
     * Returns at once, with the text buffer emptied, unless menuEvent is 0.
     */
    private static final void exitStage() {
        currentText = null;
        slotIndex[0] = 0;
        if (menuEvent != 0) {
            return;
        }

        if (matchMode == 32) {

            if (menuItems[cursorIndex] == 28) {
                return;
            }
            final byte fkcpData[] = loadRecord("fkcp");

            slotAlt[playerIndex] = fkcpData[4] & 0xFF;

            // The fkcp record holds the player's slotAlt in byte 4, the player's team id in bytes
            // 5-6, the choice in byte 7 and the value for counters[2] in byte 8.
            int ownTeamId = ((fkcpData[5] & 0xFF) << 8) + (fkcpData[6] & 0xFF);
            int selectedId = fkcpData[7] & 0xFF;
            openResource("/m");
            readResource(1290, 911);
            final int entryOffset = groupOffsets[7] + 1;
            // The opponent is the first id of list 7.
            final int opponentId = ((resourceBytes[entryOffset] & 0xFF) << 8) | (resourceBytes[entryOffset + 1] & 0xFF);
            releaseResources();
            openResource("/o");
            readResource(0, 23180);
            closeStream();
            readTeamHeader(playerIndex, ownTeamId);
            readTeamHeader(activeSlot, opponentId);
            releaseResources();
            reloadSlots();
            createFlag(playerIndex);
            createFlag(activeSlot);
            // Choice 11 is swapped with position 0 and higher choices with position 10. Choices
            // below 11 are passed on unchanged.
            if (selectedId >= 11) {
                if (selectedId == 11) {
                    lastChoice = 0;
                } else {
                    lastChoice = 10;
                }

                swapEntries(lastChoice, selectedId);

                GameState.selectedIndex = lastChoice;

            } else {
                GameState.selectedIndex = selectedId;
            }

            GameState.phase = challengePhase;
            GameState.round = challengeRound;
            GameState.score = challengeScore;
            counters[2] = fkcpData[8] & 0xFF;

        } else if (matchMode == 4096) {

            if (menuItems[cursorIndex] == 28) {
                clearRoster();
                pushStartState();
            } else {
                final byte[] header = loadRecord("et");
                currentRound = header[0];

                // The et header holds currentRound in byte 0, the teamPoints in bytes 1-2 and a colour
                // in bytes 3-5. Sixteen 3-byte counts fill bytes 6..53, and sixteen
                // length-prefixed names start at 54. A length of 0 or less leaves that name null.
                teamPoints = (short) (((header[1] & 0xFF) << 8) + (header[2] & 0xFF));
                slotData[playerIndex][3] = ((header[3] & 0xFF) << 16) | ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                extraValues = new int[16];
                extraNames = new String[16];
                int offset = 6;
                int stringOffset = 54;

                for (int i = 0; i < 16; ++i) {
                    extraValues[i] = ((header[offset++] & 0xFF) << 16) | ((header[offset++] & 0xFF) << 8) | (header[offset++] & 0xFF);
                    byte len;
                    if ((len = header[stringOffset++]) > 0) {
                        // Decoded with the platform's default charset.
                        extraNames[i] = new String(header, stringOffset, len);
                    }

                    stringOffset += len;
                }
            }

        } else {
            if (menuItems[cursorIndex] == 28) {
                clearRecordStores(false);
                pushStartState();
            } else {
                loadSave();
            }
        }
    }

    private static final void drawSummaryPanel() {
        updateInputMode();
        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            if (playerStats != null && !competitionOver) {
                changeState(30);
            } else {
                changeState(38);
            }
        }
        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(93, anchorY);
            // The box grows with bracketDepth: 14 px wider and 80 >> step taller per step. Example:
            // bracketDepth 2 gives 128 by 137, centred on 88,102.
            int width = bracketDepth * 14 + 100;
            int height = 17;
            for (int step = 0; step < bracketDepth; step++) {
                height += 80 >> step;
            }
            int left = 88 - (width >> 1);
            int top = 102 - (height >> 1);
            drawPanel(left, top, width, height);
            graphics.setColor(2236962);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(6710886);
            graphics.fillRect(59, 102, 58, 1);
            drawTreeNode(59, 102, 0, 0, bracketDepth, false);
            drawTreeNode(117, 102, 0, 0, bracketDepth, true);
            // The clip exposes one 39 by 44 cell. Anchor 17 is HCENTER | TOP, and shifting the
            // image up by frame * 44 brings the chosen row into the cell.
            graphics.setClip(68, 80, 39, 44);
            // frame row of the sprite sheet (44 px high) for the game type
            int frame;
            switch (screenMode) {
                case 2:
                    frame = 2;
                    break;
                case 3:
                    frame = 3;
                    break;
                case 4:
                    frame = 0;
                    break;
                case 5:
                    frame = 1;
                    break;
                default:
                    frame = 4;
                    break;
            }
            graphics.drawImage(boardImage, 88, 80 - frame * 44, 17);
            // Restores the full 176 by 204 clip for later drawing.
            graphics.setClip(0, 0, 176, 204);
        }
        drawHints();
    }

    private static final void initListWindow() {
        listSpan = 5;
        int ownRow = 0;
        for (int index = 0; index < activeTeamCount; index++) {
            if (teamOrder[index] == currentIndex) {
                ownRow = index;
                break;
            }
        }
        firstVisible = 0;
        // scroll so that the player's row is centred where possible
        int half = listSpan >> 1;
        if ((listSpan & 1) == 0) {
            half--;
        }
        // Example: with 16 participants and the player at 10, rows 8 to 12 show. With the player
        // at 14 the window is pinned to the end, rows 11 to 15.
        if (ownRow >= half) {
            if (ownRow < activeTeamCount - 1 - half) {
                firstVisible = ownRow - half;
            } else {
                firstVisible = activeTeamCount - listSpan;
            }
        }
        lastVisible = firstVisible + listSpan;
        rightSoftkeyText = 3;
        // The right soft key is hidden only in the last round when no roundResults exist.
        if (currentRound == roundLimit && roundResults == null) {
            leftSoftkeyText = -1;
        } else {
            leftSoftkeyText = 301;
        }
        refreshScreen();
    }

    private static final void updateListScreen() {
        updateInputMode();
        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            // The screen goes on to state 30 only while the first ranking has a nonzero score and
            // rounds remain.
            if (playerStats != null && (playerStats[0] & ~0x7fffff) >>> 23 != 0 && currentRound < roundLimit) {
                changeState(30);
            } else {
                changeState(38);
            }
        } else if ((keyStates[4] & 0x201) != 0 && firstVisible > 0) {
            lastVisible = --firstVisible + listSpan;
        } else if ((keyStates[4] & 0x8002) != 0 && lastVisible < activeTeamCount) {
            lastVisible = ++firstVisible + listSpan;
        }
        // Bit 0 of dirtyFlags on its own does not repaint this screen.
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(259, anchorY);
            int listTopY;
            int barTop;
            int barBottom;
            // Type 1024 draws a leg header first, which pushes the list 13 px down.
            if (matchMode == 1024) {
                drawPanel(1, 0, 35, 151, 0, false);
                fillImageColumns(graphics, background, 0, 41, menuPadding);
                if (inTopTier) {
                    drawAlignedString(438, 88, 41 - menuPadding, 3, 16777215);
                } else {
                    drawAlignedString(439, 88, 41 - menuPadding, 3, 16777215);
                }
                listTopY = 48;
                barTop = 41;
                barBottom = 185;
            } else {
                listTopY = 35;
                barTop = 28;
                barBottom = 172;
            }
            drawTable(listSpan, listTopY);
            drawScrollArrows(activeTeamCount, 168, barTop, barBottom, 1);
        }
        drawHints();
    }

    private static final void updateGroupScreen() {
        int groupCount = activeTeamCount >> 2;
        updateInputMode();
        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            if (currentRound != groupStageRounds) {
                if (playerStats != null && !competitionOver) {
                    changeState(30);
                } else {
                    changeState(38);
                }
            } else {
                if (!competitionOver) {
                    if ((competitionFlags & 2) != 0) {
                        // draw the knockout displayOrder: group winners against runners-up
                        int entrantCount = (activeTeamCount >> 1) + extraCount;
                        int groups = activeTeamCount >> 2;
                        int halfCount;
                        int[] winners = new int[halfCount = entrantCount >> 1];
                        int[] runnersUp = new int[halfCount];
                        for (int group = 0; group < groups; group++) {
                            winners[group] = teamOrder[group << 2];
                            runnersUp[group] = teamOrder[(group << 2) + 1];
                        }
                        for (int extra = 0; extra < extraCount >> 1; extra++) {
                            winners[groups + extra] = activeTeamCount + (extra << 1);
                            runnersUp[groups + extra] = activeTeamCount + (extra << 1) + 1;
                        }
                        int pairTotal = entrantCount >> 1;
                        String[] names = new String[entrantCount];
                        int[] entrantInfo = new int[entrantCount * 3];
                        teamOrder = new byte[entrantCount];
                        int ownIndex = currentIndex;
                        GameMath.setSeed(currentIndex);
                        // Only pairTotal - 2 pairs are drawn at random. Each pick therefore still
                        // has at least three candidates left, and the rejection loops always find
                        // a runner-up at a different index. GameMath is seeded with currentIndex, so
                        // the same player always gets the same draw. Example: 16 participants and
                        // no bonus entrants give 8 entrants and 4 pairs, 2 of them drawn here.
                        for (int pair = 0; pair < pairTotal - 2; pair++) {
                            int slot = pair << 1;
                            int winnerIndex;
                            int winner;
                            do {
                                winnerIndex = GameMath.random(halfCount);
                            } while ((winner = winners[winnerIndex]) == -1);
                            winners[winnerIndex] = -1;
                            int runnerUpIndex;
                            int runnerUp;
                            // An equal index holds the runner-up of the winner's own group (or the
                            // partner bonus entrant), and that entry is never drawn against it.
                            do {
                                runnerUpIndex = GameMath.random(halfCount);
                            } while ((runnerUp = runnersUp[runnerUpIndex]) == -1 || winnerIndex == runnerUpIndex);
                            runnersUp[runnerUpIndex] = -1;
                            teamOrder[slot] = (byte) slot;
                            assignEntrant(winner, slot, names, entrantInfo, ownIndex);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            assignEntrant(runnerUp, slot + 1, names, entrantInfo, ownIndex);
                        }
                        // the last two pairs are placed so that no runner-up meets its own group winner
                        int[] lastWinners = {-1, -1};
                        int winnerCount = 0;
                        int[] lastRunnersUp = {-1, -1};
                        int runnerUpCount = 0;
                        // A runner-up that shares an index with a remaining winner is put in the
                        // opposite slot of lastRunnersUp, moving any runner-up already there. Each
                        // of the final two pairs then joins entries from different indexes.
                        for (int index = 0; index < pairTotal; index++) {
                            if (winners[index] != -1) {
                                lastWinners[winnerCount] = winners[index];
                                winners[index] = -1;
                                if (runnersUp[index] != -1) {
                                    if (lastRunnersUp[1 - winnerCount] != -1) {
                                        lastRunnersUp[winnerCount] = lastRunnersUp[1 - winnerCount];
                                    } else {
                                        runnerUpCount = winnerCount;
                                    }
                                    lastRunnersUp[1 - winnerCount] = runnersUp[index];
                                    runnersUp[index] = -1;
                                }
                                winnerCount++;
                            } else if (runnersUp[index] != -1) {
                                lastRunnersUp[runnerUpCount++] = runnersUp[index];
                                runnersUp[index] = -1;
                            }
                        }
                        int next = 0;
                        for (int pair = pairTotal - 2; pair < pairTotal; pair++) {
                            int slot = pair << 1;
                            teamOrder[slot] = (byte) slot;
                            assignEntrant(lastWinners[next], slot, names, entrantInfo, ownIndex);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            assignEntrant(lastRunnersUp[next++], slot + 1, names, entrantInfo, ownIndex);
                        }
                        setEntrants(entrantCount, names, entrantInfo);
                        headToHead = null;
                        // Clears bits 1 and 8 and sets 0x10 and 0x20. initPairings then takes the
                        // pairs slot by slot from teamOrder instead of building group
                        // pairs.
                        competitionFlags = (byte) (competitionFlags & ~9 | 0x10 | 0x20);
                    } else {
                        counters[10] = 1;
                        int entrantCount;
                        int[] entrants = new int[entrantCount = (activeTeamCount >> 1) + extraCount];
                        // Every eight participants, two groups of four, yield four entrants.
                        // Position 0 of the first group meets position 5, and position 4 meets
                        // position 1, in opposite halves of the entrant list. activeTeamCount
                        // must be a multiple of 8, or index + 5 runs past the array. Example: 16
                        // participants give entrants[0]=order[0], [1]=order[5], [4]=order[1],
                        // [5]=order[4].
                        int position = 0;
                        for (int index = 0; index < activeTeamCount; index += 8) {
                            entrants[position] = teamOrder[index];
                            entrants[position + 1] = teamOrder[index + 5];
                            entrants[position + (entrantCount >> 1)] = teamOrder[index + 1];
                            entrants[position + (entrantCount >> 1) + 1] = teamOrder[index + 4];
                            position += 2;
                        }
                        String[] names = new String[entrantCount];
                        int[] entrantInfo = new int[entrantCount * 3];
                        int ownIndex = currentIndex;
                        for (int entrant = 0; entrant < entrantCount; entrant++) {
                            assignEntrant(entrants[entrant], entrant, names, entrantInfo, ownIndex);
                        }
                        setEntrants(entrantCount, names, entrantInfo);
                        teamOrder = null;
                        competitionFlags &= ~9;
                    }
                    if ((competitionFlags & 0x10) != 0) {
                        changeState(29);
                    } else {
                        changeState(35);
                    }
                    compactPlayerStats(true);
                    pushStartState();
                    return;
                }
                changeState(38);
            }
        } else if ((keyStates[4] & 0x804) != 0) {
            // Each step moves a whole group of four rows and wraps at both ends. groupCount - 1 <<
            // 2 parses as (groupCount - 1) << 2, the first row of the last group. Example: 8
            // groups wrap to 28.
            if ((firstVisible -= 4) < 0) {
                firstVisible = groupCount - 1 << 2;
            }
        } else if ((keyStates[4] & 0x2008) != 0 && (firstVisible += 4) > groupCount - 1 << 2) {
            firstVisible = 0;
        }
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(93, anchorY);
            Image header;
            if (screenMode == 4) {
                header = panelAltImage;
            } else if (screenMode == 5) {
                header = backgroundImage;
            } else {
                header = background;
            }
            fillImageColumns(graphics, header, 0, 51, menuPadding);
            // The group letter counts up from 'A', one per four rows.
            char letter = (char) (65 + (firstVisible >> 2));
            slotIndex[0] = 0;
            appendLetters(0, String.valueOf(letter));
            appendIndexedString(0, 167);
            drawBufferText(0, 88, 51 - menuPadding, 3, 16777215);
            drawCursor(0, 50, 118, 48 - menuPadding);
            drawTable(4, 58);
        }
        drawHints();
    }

    private static final void updateCountdown() {
        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanel(0, 102, 6);
            drawAlignedString(110, 88, 102, 3, 16777215);
        }
        // The screen stays until menuTimer, counted down once per frame, reaches zero. No input
        // is read meanwhile.
        if (menuTimer != 0) {
            menuTimer--;
            return;
        }
        if ((competitionFlags & 0x10) != 0) {
            changeState(30);
        } else {
            changeState(35);
        }
        pushStartState();
    }

    private static final void showMessageScreen() {
        updateInputMode();
        processInput(true);
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(titleTextId, anchorY);
        }
        // Paragraphs are drawn every frame, outside the redraw check, so scrolled text updates.
        drawList(null);
        drawHints();
    }

    private static final void paintRankings() {
        updateInputMode();
        if (menuEvent == 1) {
            changeState(-1);
        }
        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(337, anchorY);
            int rowY = 45;
            int rowCount;
            if (playerStats.length > 5) {
                rowCount = 5;
            } else {
                rowCount = playerStats.length;
            }
            // each entry packs the score in the top 9 bits, the record index in bits 4..19
            // and the name slot in the low 4 bits
            int entry;
            // Rows stop at the first entry whose top 9 bits are zero, and at most five are shown.
            for (int rank = 0; rank < rowCount && ((entry = playerStats[rank]) & ~0x7fffff) >>> 23 != 0; rank++) {
                int index;
                // resourceBytes at nameOffset holds a big-endian 16-bit offset into boardData, to
                // which five is added.
                int nameOffset = (index = (entry & 0xffff0) >> 4) + 116 + ((entry & 0xf) << 1);
                int textOffset = ((resourceBytes[nameOffset] & 0xff) << 8 | resourceBytes[nameOffset + 1] & 0xff) + 5;
                try {
                    // The length prefix plus its own two bytes is the span readUTF consumes,
                    // because readUTF reads that prefix first.
                    int textLength = ((boardData[textOffset] & 0xff) << 8 | boardData[textOffset + 1] & 0xff) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(boardData, textOffset, textLength)));
                    rowY = drawRankingRow(rowY, rank + 1, resourceBytes[index] & 0xff, name, Integer.toString((entry & ~0x7fffff) >>> 23));
                } catch (Throwable ignored) {}
            }
        }
        drawHints();
    }

    private static final void initPairings() {
        // the match load (loadStep 1) drops the names; the results of the round show them
        loadEntryNames();
        if (!competitionOver && currentRound != roundLimit) {
            leftSoftkeyText = 301;
        } else {
            leftSoftkeyText = -1;
        }
        if (stateStack != 0L) {
            if (displayOrder == null) {
                if ((matchMode & 0xa00) != 0) {
                    int groupSize;
                    if ((competitionFlags & 0x11) != 0) {
                        matchCount = activeTeamCount >> 1;
                        groupSize = -1;
                    } else {
                        // The shift is by roundLimit - currentRound, since minus binds tighter than
                        // >>. Example: 16 participants, roundLimit 3 and currentRound 1 give blocks
                        // of 4 and matchCount 2. Each block supplies one entrant.
                        int blockSize = activeTeamCount >> roundLimit - currentRound;
                        matchCount = (byte) (activeTeamCount / (blockSize << 1));
                        groupSize = blockSize;
                    }
                    if ((competitionFlags & 1) != 0) {
                        int groups = activeTeamCount >> 2;
                        displayOrder = new byte[matchCount << 1];
                        byte[] pattern;
                        if ((competitionFlags & 2) != 0) {
                            int offset = currentRound << 2;
                            // Each group of four adds its base to the round's four-byte pattern,
                            // so a pattern value of 3 in group 2 becomes participant 11.
                            pattern = new byte[] {indexTable[offset], indexTable[offset + 1], indexTable[offset + 2], indexTable[offset + 3]};
                        } else {
                            pattern = createPairs(2);
                        }
                        for (int group = 0; groups != group; group++) {
                            int base = group << 2;
                            for (int member = 0; 4 != member; member++) {
                                displayOrder[base + member] = (byte) (pattern[member] + base);
                            }
                        }
                    } else if ((competitionFlags & 0x10) != 0) {
                        displayOrder = new byte[matchCount << 1];
                        for (int pair = 0; pair < matchCount; pair++) {
                            int slot = pair << 1;
                            if ((competitionFlags & 8) != 0) {
                                displayOrder[slot] = teamOrder[slot + 1];
                                displayOrder[slot + 1] = teamOrder[slot];
                            } else {
                                displayOrder[slot] = teamOrder[slot];
                                displayOrder[slot + 1] = teamOrder[slot + 1];
                            }
                        }
                    } else {
                        // take from each block the first entrant still in the tournament
                        int slotCount;
                        displayOrder = new byte[slotCount = matchCount << 1];
                        int minRound = currentRound - groupStageRounds;
                        int blockStart = 0;
                        int slot = 0;
                        while (slotCount != slot) {
                            int member = 0;
                            while (groupSize != member) {
                                int entrant;
                                if ((competitionFlags & 0x20) != 0) {
                                    entrant = teamOrder[blockStart + member];
                                } else {
                                    entrant = blockStart + member;
                                }
                                // An entrant whose first teamStats value is below currentRound -
                                // groupStageRounds is passed over. The first one at or above it fills the
                                // slot, and the scan moves to the next block.
                                if (teamStats[entrant * 3] < minRound) {
                                    member++;
                                    continue;
                                }
                                // With bit 8 the later-found entrant takes the even slot and the
                                // earlier one moves to the odd slot, swapping the pair.
                                if ((competitionFlags & 8) != 0 && (slot & 1) != 0) {
                                    displayOrder[slot] = displayOrder[slot - 1];
                                    displayOrder[slot - 1] = (byte) entrant;
                                } else {
                                    displayOrder[slot] = (byte) entrant;
                                }
                                slot++;
                                break;
                            }
                            blockStart += groupSize;
                        }
                    }
                } else {
                    if (matchMode == 256) {
                        if (screenMode >= 6) {
                            matchCount = 10;
                        } else {
                            matchCount = 8;
                        }
                    } else {
                        matchCount = 8;
                    }
                    displayOrder = createPairs(matchCount);
                }
                // If the player is in no pair, userMatch keeps its earlier value.
                for (int pair = 0; pair < matchCount; pair++) {
                    if (displayOrder[pair << 1] == currentIndex || displayOrder[(pair << 1) + 1] == currentIndex) {
                        userMatch = pair;
                        break;
                    }
                }
            }
            rightSoftkeyText = 3;
        } else {
            rightSoftkeyText = -1;
        }
        int maxRows;
        int rowHeight;
        // Row heights follow the drawing below: 19 px per pair, plus 14 px per extra line. One
        // qualifier line gives 33, and a qualifier line plus a second score line gives 47.
        if (roundResults != null && roundResults[0] != -1) {
            if ((competitionFlags & 2) != 0) {
                maxRows = 3;
                rowHeight = 47;
            } else {
                maxRows = 4;
                rowHeight = 33;
            }
        } else if (roundResults == null && (competitionFlags & 0xe) == 14) {
            maxRows = 4;
            rowHeight = 33;
        } else {
            maxRows = 7;
            rowHeight = 19;
        }
        firstVisible = 0;
        int rows;
        if (matchCount > maxRows) {
            rows = maxRows;
            int half = maxRows >> 1;
            if ((rows & 1) == 0) {
                half--;
            }
            if (userMatch >= half) {
                if (userMatch < matchCount - 1 - half) {
                    firstVisible = userMatch - half;
                } else {
                    firstVisible = matchCount - rows;
                }
            }
        } else {
            rows = matchCount;
        }
        lastVisible = firstVisible + rows;
        // listTop centres the rows on y 113. Here listSpan holds the bottom y of the list, not a
        // row count as on the teamStats screen. Example: 7 rows of 19 span 127 px, so listTop is
        // 50 and listSpan is 177.
        listSpan = (listTop = 113 - (rows * rowHeight - 6 >> 1)) + rows * rowHeight - 6;
        switch (matchMode) {
            case 512:
            case 2048:
                {
                    slotIndex[0] = 0;
                    appendRound(matchCount, groupStageRounds, String.valueOf(currentRound + 1));
                    break;
                }
            case 1024:
                slotIndex[0] = 0;
                if (inTopTier) {
                    appendIndexedString(0, 438);
                    titleText = new StringBuffer().append(titleText).append(String.valueOf(1)).toString();
                } else {
                    appendIndexedString(0, 439);
                    titleText = new StringBuffer().append(titleText).append(String.valueOf(2)).toString();
                }
                appendChar(0, 1);
                appendIndexedString(0, 99);
                // The round number replaces the character just before the last one of text 99.
                removeAt(0, slotIndex[0] - 2);
                insertDigits(0, slotIndex[0] - 1, String.valueOf(currentRound + 1));
                break;
            default:
                slotIndex[0] = 0;
                appendIndexedString(0, 99);
                // Here the round number replaces the character at index 1 of text 99.
                removeAt(0, 1);
                insertDigits(0, 1, String.valueOf(currentRound + 1));
                break;
        }
        refreshScreen();
    }

    private static final void updateBoardCursor() {
        int rows = lastVisible - firstVisible;
        updateInputMode();
        if (menuEvent == 1) {
            changeState(-1);
        } else {
            if (menuEvent == 0) {
                // Clearing displayOrder and roundResults below makes initPairings build them afresh on its
                // next call.
                if (stateStack == 0L) {
                    if ((matchMode & 0x500) != 0) {
                        changeState(36);
                        currentRound++;
                    } else if ((competitionFlags & 1) != 0) {
                        changeState(37);
                        currentRound++;
                    } else {
                        if ((competitionFlags & 0x10) != 0) {
                            if ((competitionFlags & 8) != 0) {
                                changeState(29);
                            } else {
                                changeState(30);
                            }
                        } else {
                            changeState(35);
                        }
                        advanceRound(false);
                    }
                    displayOrder = null;
                    roundResults = null;
                    pushStartState();
                    return;
                }
                int slot = userMatch << 1;
                playerIndex = 0;
                // playerIndex is 1 when the player is listed second. matchParticipants is indexed
                // by side, so each side gets the entrant from that position of the pair.
                if (displayOrder[slot + 1] == currentIndex) {
                    playerIndex = 1;
                }
                activeSlot = 1 - playerIndex;
                matchParticipants[playerIndex] = displayOrder[slot + playerIndex];
                matchParticipants[activeSlot] = displayOrder[slot + activeSlot];
                openResource("/o");
                readResource(0, 23180);
                closeStream();
                readTeamHeader(playerIndex, teamInfo[currentIndex * 3]);
                readTeamHeader(activeSlot, teamInfo[matchParticipants[activeSlot] * 3]);
                releaseResources();
                createFlag(playerIndex);
                createFlag(activeSlot);
                changeState(42);
                return;
            }
            if ((keyStates[4] & 0x8203) != 0) {
                if ((keyStates[4] & 0x201) != 0 && firstVisible > 0) {
                    firstVisible--;
                } else if ((keyStates[4] & 0x8002) != 0 && lastVisible < matchCount) {
                    firstVisible++;
                }
                lastVisible = firstVisible + rows;
            }
        }
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(272, anchorY);
            Image header;
            if (screenMode == 4) {
                header = panelAltImage;
            } else if (screenMode == 5) {
                header = backgroundImage;
            } else {
                header = background;
            }
            fillImageColumns(graphics, header, 0, listTop - 17, menuPadding);
            drawBufferText(0, 88, listTop - 17, 3, 16777215);
            drawScrollArrows(matchCount, 88, listTop - 7, listSpan + 1, 1);
            int rowY = listTop;
            for (int row = 0; row < rows; row++) {
                int pair;
                // roundResults hold 8 bytes per pair
                int resultBase = (pair = row + firstVisible) << 3;
                byte first = displayOrder[pair << 1];
                byte second = displayOrder[(pair << 1) + 1];
                if (pair == userMatch) {
                    graphics.setColor(10083822);
                    fillImageColumns(graphics, highlightImage, 0, rowY, 13);
                } else if (roundResults != null && roundResults[0] != -1 || (competitionFlags & 0xe) == 14) {
                    graphics.setColor(7829367);
                } else {
                    graphics.setColor(13421772);
                }
                drawIcon(23, rowY + 1, teamInfo[first * 3 + 1], 0);
                drawString(entryNames[first], 44, rowY + 6, 6);
                drawIcon(136, rowY + 1, teamInfo[second * 3 + 1], 0);
                drawString(entryNames[second], 132, rowY + 6, 10);
                // Byte 0 is the qualifier's participant index, -1 until it is set, and bytes 2 and
                // 3 are the score. Bytes 6 and 7 are a second score shown with bit 2. A byte 1 of
                // 16 adds the score in bytes 4 and 5. A single remaining pair draws no qualifier
                // line.
                if (roundResults != null) {
                    drawScore(rowY, roundResults[resultBase + 2], roundResults[resultBase + 3]);
                    if (roundResults[resultBase] != -1 && matchCount != 1) {
                        graphics.setColor(13421772);
                        if ((competitionFlags & 2) != 0) {
                            rowY += 14;
                            drawAlignedString(1, 58, rowY + 6, 10, 16777215);
                            drawScore(rowY, roundResults[resultBase + 6], roundResults[resultBase + 7]);
                        }
                        rowY += 14;
                        String label = new StringBuffer().append(entryNames[roundResults[resultBase]]).append(" (Q)").toString();
                        if (roundResults[resultBase + 1] != 0) {
                            if (roundResults[resultBase + 1] == 16) {
                                drawString(label, 58, rowY + 6, 10);
                                drawAlignedString(329, 118, rowY + 6, 6, 16777215);
                                drawScore(rowY, roundResults[resultBase + 4], roundResults[resultBase + 5]);
                            } else {
                                drawString("-", 88, rowY + 6, 3);
                                drawString(label, 73, rowY + 6, 10);
                                drawAlignedString(329, 118, rowY + 6, 6, 16777215);
                            }
                        } else {
                            drawString(label, 88, rowY + 6, 3);
                        }
                    }
                } else {
                    drawString("-", 88, rowY + 6, 3);
                    if ((competitionFlags & 0xe) == 14) {
                        rowY += 14;
                        graphics.setColor(13421772);
                        drawAlignedString(1, 58, rowY + 6, 10, 16777215);
                        drawScore(rowY, teamStats[first * 3 + 2], teamStats[second * 3 + 1]);
                    }
                }
                rowY += 19;
            }
        }
        drawHints();
    }

    private static final void updateTrainingMenu() {
        updateInputMode();
        processInput(true);
        drawBackground(0, 6715272);
        drawHeading(374, anchorY);
        drawList(null);
        drawHints();
    }

    private static final void selectBoardImage() {
        if ((matchMode & 4) != 0) {
            menuItems = menuLists[11];
        } else if ((matchMode & 0x10) != 0) {
            menuItems = menuLists[12];
        } else {
            // Resources are released here only when stateStack is zero.
            if (stateStack == 0L) {
                pushStartState();
                pushState(65);
                pushState(40);
                pushState(41);
                if (matchMode == 32) {
                    pushState(66);
                } else {
                    pushState(40);
                    pushState(41);
                    pushState(42);
                }
                collectGarbage();
            }
            menuItems = menuLists[13];
        }
        initList(45);
        leftSoftkeyText = 301;
        rightSoftkeyText = 3;
    }

    private static final void updateOptionsScreen() {
        updateInputMode();
        if (menuEvent == 0) {
            // Type 32 resets the Slot values before returning to state 6.
            if (matchMode == 32) {
                GameState.points = 0;
                GameState.challengeStage = 1;
                GameState.challengeFlags = 0;
            }
            changeState(6);
        } else {
            processInput(false);
        }
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(158, anchorY);
        }
        drawList(null);
        drawHints();
    }

    private static final void enterState13() {
        if (matchMode == 0) {
            menuItems = menuLists[14];
            initList(45);
        } else {
            if (matchMode == 4) {
                menuItems = menuLists[23];
            } else if (matchMode == 128) {
                menuItems = menuLists[24];
            } else {
                menuItems = menuLists[22];
            }
            if (previousScreen == 60) {
                // options over a match draw their rows with the cursor image, which the match released
                loadMenuImages(true);
            }
            initList(-1);
            dirtyFlags |= 0xd0;
        }
        rightSoftkeyText = 3;
    }

    private static final void updateOptionsMenu() {
        updateInputMode();
        processInput(true);
        // Any flag but bit 0 repaints the backdrop. Bit 0 alone redraws only the list and hints.
        if ((dirtyFlags & ~1) != 0) {
            // With matchMode 0 the menu backdrop is drawn. Otherwise the game scene stays behind
            // with a bottom label.
            if (matchMode == 0) {
                drawBackground(0, 6715272);
                drawHeading(308, anchorY);
                drawBanner();
            } else {
                GameState.drawBoard();
                drawBottomLabel(308);
            }
        }
        drawList(null);
        drawHints();
    }

    private static final void enterHelpTopic() {
        if (currentScreen == 18) {
            menuItems = menuLists[47];
            // animPhase2 keeps the heading text id that updateHelpTopic passes to drawHeading.
            animPhase2 = 83;
        } else if (currentScreen == 16) {
            menuItems = menuLists[46];
            animPhase2 = 143;
        } else {
            menuItems = menuLists[48];
            animPhase2 = 238;
        }

        initList(45);
        rightSoftkeyText = 3;
    }

    private static final void updateHelpTopic() {
        updateInputMode();
        processInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(animPhase2, anchorY);
            drawBanner();
        }

        drawList(null);
        drawHints();
    }

    private static final void enterState21() {
        // Fourteen values hold two laid-out items, where the single-item screens use seven.
        layoutValues = new int[14];

        int tupleBase;
        // Each entry has two text ids, at codeTable[2 * cursorIndex] and the next slot. Entry 3
        // uses codeTable[6] and [7].
        layoutMenuItem(0, codeTable[tupleBase = (cursorIndex << 1)], 48, 50, 0, false);
        layoutMenuItem(1, codeTable[tupleBase + 1], 125, 50, 0, false);

        leftSoftkeyText = -1;
        rightSoftkeyText = 3;
    }

    private static final void updateCarouselMenu() {
        updateInputMode();
        if (menuEvent == 1) {
            changeState(-1);
        } else if ((keyStates[4] & 0x280c) != 0) {
            if ((keyStates[4] & 0x2008) != 0) {
                cursorIndex = (cursorIndex + 1) % itemCount;
            } else {
                if (--cursorIndex < 0)
                    cursorIndex = itemCount - 1;
            }

            int tupleBase = (cursorIndex << 1);
            // Both items are laid out again so they follow the new cursor.
            layoutMenuItem(0, codeTable[tupleBase], 48, 50, 0, false);
            layoutMenuItem(1, codeTable[tupleBase + 1], 125, 50, 0, false);
        } else {
            tickMenuItem(0);
            tickMenuItem(1);
        }

        // Here any dirty flag, bit 0 included, repaints the whole screen.
        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            Image buttonImage;
            if (screenMode == 4)
                buttonImage = panelAltImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;

            fillImageColumns(graphics, buttonImage, 0, 12 + menuPadding - scrollOffset, menuPadding);

            // Headings for these entries are consecutive text ids from 191.
            drawAlignedString(191 + cursorIndex, 88, 12 - scrollOffset, 3, 0xFFFFFF);
            drawCursor(cursorIndex, 16, 152, 9 - scrollOffset);
            drawButton(0, 0, 33, 131, 0, false);
            drawAlignedString(85, 12, 39, 6, 0);
            drawButton(0, 0, 110, 131, 0, false);
            drawAlignedString(84, 12, 116, 6, 0);
        }

        drawButton(0);
        drawButton(1);
        drawHints();
    }

    private static final void enterHelpMenu() {
        if (previousScreen == 60)
            loadMenuImages(false);

        // Frame 44 is used only when both hints and labels are present.
        if (hints != null && labels != null) {
            menuItems = menuLists[44];
        } else {
            menuItems = menuLists[45];
        }

        initList(45);
        rightSoftkeyText = 3;
    }

    private static final void updateHelpMenu() {
        updateInputMode();
        processInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(169, anchorY);
            drawBanner();
        }

        drawList(null);
        drawHints();
    }

    private static final void enterState19() {
        layoutValues = new int[7];

        if (currentScreen == 20) {
            // Screen 20 reads pairTable, other screens read pageTexts. The second value of a
            // pair is the entry's line count.
            animPhase2 = pairTable[(cursorIndex << 1) + 1];
            layoutMenuItem(0, pairTable[cursorIndex << 1], 48, 115, animPhase2, true);
            // titleTextId is the first heading text id. The heading shown is titleTextId + cursorIndex, e.g.
            // 236 for entry 2 on screen 20.
            titleTextId = 234;
        } else {
            animPhase2 = pageTexts[(cursorIndex << 1) + 1];
            layoutMenuItem(0, pageTexts[cursorIndex << 1], 48, 115, animPhase2, true);
            titleTextId = 144;
        }

        leftSoftkeyText = -1;
        rightSoftkeyText = 3;
    }

    private static final void updateHelpPages() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
        } else if ((keyStates[4] & 0x280c) != 0) {
            if ((keyStates[4] & 0x2008) != 0) {
                cursorIndex = (cursorIndex + 1) % itemCount;
            } else {
                if (--cursorIndex < 0)
                    cursorIndex = itemCount - 1;
            }
            if (currentScreen == 20) {
                animPhase2 = pairTable[(cursorIndex << 1) + 1];
                layoutMenuItem(0, pairTable[cursorIndex << 1], 48, 115, animPhase2, true);
            } else {
                animPhase2 = pageTexts[(cursorIndex << 1) + 1];
                layoutMenuItem( 0, pageTexts[cursorIndex << 1], 48, 115, animPhase2, true);
            }
        } else {
            tickMenuItem(0);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            Image buttonImage;
            if (screenMode == 4)
                buttonImage = panelAltImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;

            fillImageColumns(graphics, buttonImage, 0, 36, menuPadding);
            drawAlignedString(titleTextId + cursorIndex, 88, 36 - menuPadding, 3, 0xFFFFFF);

            drawCursor(cursorIndex, 30, 138, 33 - menuPadding);
        }

        // animPhase2 holds the line count of the selected entry, taken from the second value of
        // its pair.
        if (animPhase2 > 1) {
            // multi-line entry: some lines start with an inline icon
            int tileIndex = layoutValues[0];
            // Entry text ids run on from layoutValues[0]. layoutValues[1] and [2] are the left x
            // and top y.
            int y = layoutValues[2];

            for (int i = 0; i < animPhase2; i++) {
                int x = layoutValues[1];
                // Text ids 227 to 229, 232 and 233 start with an icon, and their text moves to x =
                // 25. Each branch clips to the layout area (top layoutValues[5], height
                // layoutValues[6]); drawIndexedText sets that clip again for the line's text.
                switch (tileIndex + i) {
                    case 227:
                    case 228:
                    case 229:
                        graphics.setClip(0, layoutValues[5], 176, layoutValues[6]);
                        graphics.clipRect(x, y, 8, 5);
                        // The strip moves up 5 pixels per line index i inside the 8x5 clip. The
                        // row shown follows the line's place in the entry, not its text id.
                        graphics.drawImage(GameState.iconStrip, x, y - i * 5, 20);
                        x = 25;
                        break;
                    case 232:
                        graphics.setClip(0, layoutValues[5], 176, layoutValues[6]);
                        GameState.drawSmallIcon(x + 2, y + 2);
                        x = 25;
                        break;
                    case 233:
                        graphics.setClip(0, layoutValues[5], 176, layoutValues[6]);
                        GameState.drawFramedIcon(x + 2, y + 2, 0);
                        x = 25;
                        break;
                }
                drawIndexedText(tileIndex + i, x, y, layoutValues[3], 0, 0xFFFFFF);
                // Lines are spaced 8 pixels plus the height of each line's text.
                y += 8 + getIndexHeight(tileIndex + i);
            }
        } else {
            drawButton(0);
        }

        drawHints();
    }

    private static final void enterState22() {
        difficulty = 3;
        cursorIndex = 0;

        leftSoftkeyText = -1;
        rightSoftkeyText = 3;
    }

    /** Updates and paints the credits screen and its pages. */
    private static final void updateCreditsScreen() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
        } else if ((keyStates[4] & 0x804) != 0) {
            // difficulty is the credits page here. Back steps go 3, 2, 1, 0 and wrap from the
            // start of page 0 to page 3. Forward steps go the other way round.
            switch (difficulty) {
                case 0:
                    if (scrollStart == 0) {
                        difficulty = 3;
                    } else {
                        updateRangeFromEnd(scrollStart);
                    }
                    break;
                case 1:
                    // From the start of page 1, back goes to the last range of page 0, which ends
                    // at creditCount.
                    if (scrollStart == 0) {
                        difficulty = 0;
                        updateRangeFromEnd(creditCount);
                    } else {
                        // scrollStart counts pairs and a page shows two of them, so each step
                        // moves one page.
                        scrollStart -= 2;
                    }
                    break;
                case 3:
                    difficulty = 2;
                    break;
                case 2:
                    difficulty = 1;
                    // Going back into page 1 opens its last page.
                    scrollStart = 16;
                    break;

            }
        } else if ((keyStates[4] & 0x2008) != 0) {
            switch (difficulty) {
                case 0:
                    // Forward past the last credit range goes to the first page of page 1.
                    if (scrollEnd >= creditCount) {
                        difficulty = 1;
                        scrollStart = 0;
                    } else {
                        updateRangeFromStart(scrollEnd);
                    }
                    break;
                case 1:
                    if (scrollStart >= 16) {
                        difficulty = 2;
                    } else {
                        scrollStart += 2;
                    }
                    break;
                case 2:
                    difficulty = 3;
                    break;
                case 3:
                    difficulty = 0;
                    updateRangeFromStart(0);
                    break;
            }
        } else if (menuEvent == 1) {
            changeState(-1);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(0, anchorY);

            fillImageColumns(graphics, background, 0, 31 + countdown, menuPadding);
            drawCursor(0, 40, 128, 31 - menuPadding);

            final int TEXT_COLOR = 0x777777;
            graphics.setColor(TEXT_COLOR);
            int y = 44;
            String t;
            switch (difficulty) {
                case 0:
                    drawAlignedString(440, 88, 34 - menuPadding, 3, 0xFFFFFF);

                    for (int i = scrollStart; i < scrollEnd; i++) {
                        // Entry 0 is a fixed title string rather than a text id.
                        if (i == 0) {
                            t = "PES2011";
                        } else {
                            int stringIndex;
                            // Text id 432 is replaced by the version line, with the MIDlet-Build
                            // property added when the descriptor has one.
                            if ((stringIndex = creditIds[i << 1]) == 432) {
                                t = ("version 1.0.0");
                                String buildNumber;
                                if ((buildNumber = midlet.getAppProperty("MIDlet-Build")) != null)
                                    t = (t + " - Build ") + buildNumber;
                            } else
                                t = hints[stringIndex];

                        }
                        // Each entry sits centred in its own block, whose height is the text
                        // height plus 10. y is the top of that block.
                        extraHeight = segmentsHeight(t) + 10;
                        drawMultiline(t, '|', 8, y + (extraHeight >> 1), 6, -1);

                        y += extraHeight + 0;
                    }
                    break;
                case 1:
                    drawAlignedString(88, 88, 34 - menuPadding, 3, 0xFFFFFF);

                    pagePairs:
                    {
                        // at most two headings with the lines that follow them
                        int k = 2;

                        // Odd i are labels and even i are headings, both indexed by i >> 1. k
                        // allows two headings, so a page shows at most two pairs. With scrollStart
                        // 4 it shows hints[46], labels[4], hints[47], labels[5]. The loop ends at
                        // 36, so the last page starts at scrollStart 16, where forward paging
                        // stops.
                        for (int i = scrollStart << 1; i < 36; i++) {
                            if ((i & 1) != 0) {
                                t = labels[i >> 1];
                            } else {
                                if ((k--) <= 0) {
                                    break pagePairs;
                                }
                                t = hints[42 + (i >> 1)];
                            }

                            extraHeight = segmentsHeight(t) + 8;

                            if ((i & 1) != 0) {
                                drawMultiline(t, '|', 88, y + (extraHeight >> 1), 3, -1);
                                y += (extraHeight + 8);
                            } else {
                                drawMultiline(t, '|', 8, y + (extraHeight >> 1), 6, -1);
                                y += extraHeight + 0;
                            }
                        }
                    }
                    break;
                case 2:
                    drawAlignedString(88, 88, 34 - menuPadding, 3, 0xFFFFFF);
                    extraHeight = getIndexHeight(100) + 32;

                    drawIndexedText(100, 88, 44 + (extraHeight >> 1), 3, -1, 0xFFFFFF);
                    break;
                case 3:
                    // Any exception while drawing this page is caught, so the colour reset and the
                    // hints below still run.
                    try {
                        drawAlignedString(443, 88, 34 - menuPadding, 3, 0xFFFFFF);

                        extraHeight = 7 + 11 + 4 + 73;
                        graphics.setColor(0xFFFFFF);

                        graphics.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 8, 57, 20);
                        drawCharIndex(1000, 8, 102, 20, 0xFFFFFF);
                        drawString("4000000000", 8, 115, 20);

                        drawCharIndex(1001, 8, 128, 20, 0xFFFFFF);
                        drawString("support@publisher.example", 8, 141, 20);
                    } catch (Exception ex) {
                    }

                    graphics.setColor(TEXT_COLOR);
                    break;
            }
        }
        drawHints();
    }

    private static final void enterLinkScreen() {
        itemCount = 0;
        layoutValues = new int[7];
        int index = 0;

        if (currentScreen == 24) {
            index = 163;

            leftSoftkeyText = -1;
            rightSoftkeyText = 3;
        } else if ((stateStack & 127) == previousScreen) {
            index = 161;

            leftSoftkeyText = -1;
            rightSoftkeyText = 3;
        } else {
            leftSoftkeyText = 301;

            // Without platformUrl, updateLinkScreen has nothing to open. So text 161 is shown and
            // rightSoftkeyText is set to -1.
            if (platformUrl == null) {
                index = 161;
                rightSoftkeyText = -1;
            } else {
                index = 159;
                if (previousScreen == 25) {
                    rightSoftkeyText = 124;
                } else {
                    rightSoftkeyText = 347;
                }
            }
        }

        layoutMenuItem(0, index, 45, 130, 0, true);
    }

    private static final void updateLinkScreen() {
        updateInputMode();

        // menuEvent -1 means no choice yet, so the item keeps ticking.
        if (menuEvent == -1) {
            tickMenuItem(0);
        } else if (platformUrl != null && menuEvent == 0) {
            try {
                // Any Throwable from platformRequest is ignored, and the screen moves to state 63
                // either way.
                midlet.platformRequest(platformUrl);
            } catch (Throwable t) {
            }
            changeState(63);
        } else {
            changeState(-1);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);

            if (currentScreen == 24)
                drawHeading(162, anchorY);
            else
                drawHeading(160, anchorY);
            graphics.setColor(7829367);

            graphics.fillRect(0, 45, 176, extraHeight);
            drawButton(0);

            drawBar(45, 45 + extraHeight, (byte) 1);
        }

        drawHints();
    }

    private static final void enterQuitQuestion() {
        menuItems = menuLists[15];
        int textId;
        if (currentScreen == 25) {
            setItemLevel(12, 86);
            titleTextId = 124;
            if (matchMode == 32)
                textId = 24;
            else
                textId = 125;
        } else {
            setItemLevel(12, 4);
            titleTextId = 270;
            if (matchMode == 32)
                textId = 29;
            else
                textId = 336;
        }

        if (matchMode == 32) {
            slotIndex[1] = 0;
            appendIndexedString(1, textId);
        } else if (matchMode != 0 && (matchMode & 0x94) == 0 && !demoMode) {
            if ((matchMode & 0x100b) != 0) {
                // Keeps only the text before the second break, then removes the first break from
                // it.
                int firstBreak = findLineBreak(textId, 1);
                int secondBreak = findLineBreak(textId, 2);
                // Buffer 1 restarts at index 0 before each append, so no text from an earlier
                // screen is left in it.
                slotIndex[1] = 0;
                appendIndexedRange(1, textId, 0, secondBreak);
                removeAt(1, firstBreak);
            } else {
                int firstBreak = findLineBreak(textId, 1);
                int secondBreak = findLineBreak(textId, 2);
                slotIndex[1] = 0;
                appendIndexedString(1, textId);
                // Both breaks are removed, the later one first, so the earlier position still
                // holds when its turn comes.
                removeAt(1, secondBreak);
                removeAt(1, firstBreak);
            }
        } else {
            // Only the text before the first line break is used.
            int firstBreak = findLineBreak(textId, 1);
            slotIndex[1] = 0;
            appendIndexedRange(1, textId, 0, firstBreak);
        }

        // The message block is the text height plus 10.
        extraHeight = getBufferHeight(1) + 10;
        // Outside previousScreen 60 the list starts below the message block. With 60 the list keeps its
        // default place and baseY moves down by half the block. updateQuitQuestion then draws the
        // message just above it, over the game scene.
        if (previousScreen != 60) {
            initList(45 + extraHeight + 8);
        } else {
            initList(-1);
            baseY += (extraHeight + 8) >> 1;
        }
        rightSoftkeyText = 3;
    }

    private static final void updateQuitQuestion() {
        updateInputMode();
        processInput(true);
        if ((dirtyFlags & ~1) != 0) {
            if (previousScreen != 60) {
                drawBackground(0, 6715272);
                drawHeading(titleTextId, anchorY);
                drawMessage(48);
            } else {
                GameState.drawBoard();
                drawBottomLabel(titleTextId);
                drawMessage(baseY - extraHeight - 5);
            }
        }

        drawList(null);
        drawHints();
    }

    private static final void initGridSelect() {
        if ((matchMode & 0xf00) != 0) {
            columns = 3;
            gridCellCount = 5;
            // Mask 62 leaves bit 0 out, giving five cells. 63 gives six.
            availableMask = 62;
            gridLeft = 33;
        } else {
            columns = 3;
            gridCellCount = 6;
            availableMask = 63;
            gridLeft = 33;
        }

        // gridRows is the row count, rounded up. Five or six cells in three columns both give 2
        // rows.
        gridRows = gridCellCount / columns;
        if (gridCellCount % columns != 0)
            gridRows++;

        rightSoftkeyText = 3;
        leftSoftkeyText = 301;
        animPhase2 = 0;
        cursorIndex = 0;

        // A stateStack of 0 starts the choice afresh: both sides are cleared and the start state
        // is pushed.
        if (stateStack == 0) {
            slotData[0] = null;
            slotData[1] = null;
            slotAlt[0] = -1;
            slotAlt[1] = -1;
            slotIndices[0] = -1;
            slotIndices[1] = -1;
            pushStartState();

            if (matchMode == 2)
                pushState(26);
            else if ((matchMode & 0xe0) != 0)
                pushState(65);
        } else if (slotAlt[playerIndex] != -1) {
            int i = -1;
            if (slotAlt[activeSlot] != -1) {
                i = slotAlt[activeSlot];
                slotAlt[activeSlot] = -1;
            } else if (slotData[playerIndex] == null) {
                i = slotAlt[playerIndex];
                slotAlt[playerIndex] = -1;
            }

            if (!demoMode && i > -1) {
                // move the cursor onto the previously chosen entry
                int k = 0;

                // The entry id i must occur in lookupTable, or this walk runs off the end of the
                // array. cursorIndex ends as the number of available entries before the match,
                // which is its grid position. With mask 62 and a match at k = 3, entries 1 and 2
                // count, so cursorIndex is 2.
                while (i != lookupTable[k << 1]) {
                    if ((availableMask & (1 << k)) != 0) {
                        animPhase2 = k;
                        cursorIndex++;
                    }
                    k++;
                }
            }
        }

        if (slotAlt[playerIndex] != -1)
            titleTextId = 341;
        else if (matchMode == 256)
            titleTextId = 340;
        else
            titleTextId = 342;
    }

    private static final void updateGridScreen() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            changeState(41);
        } else if (!demoMode) {
            advanceCursor(gridCellCount, columns, gridRows, true);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(titleTextId, anchorY);
            if (slotData[playerIndex] != null) {
                drawTab(33, 23, true);
                drawEntry(playerIndex, 35, -1, false, false);
            }

            drawBar(80, 80 + gridRows * 42, (byte) 3);

            int cellX = gridLeft;
            int cellY = 85;
            int bit = 0;
            int shown = 0;

            // Only set bits of availableMask are drawn. The mask must hold at least gridCellCount
            // set bits, or this loop never ends.
            while (shown < gridCellCount) {
                if ((availableMask & 1 << bit) != 0) {
                    if (cursorIndex == shown) {
                        // Keeps the bit under the cursor, because the heading below is looked up
                        // from it.
                        animPhase2 = bit;
                        graphics.setColor(15658734);
                        graphics.drawRect(cellX - 3, cellY - 3, 35, 37);
                        graphics.setColor(13369361);
                        graphics.drawRect(cellX - 2, cellY - 2, 33, 35);
                    }

                    int icon = bit;
                    int y = cellY;
                    int x = cellX;
                    graphics.setColor(6715238);
                    graphics.setClip(x, y, 30, 32);
                    // fieldImage is a vertical strip of 32-pixel cells. Shifting it up by icon * 32
                    // inside the 30x32 clip shows cell icon.
                    graphics.drawImage(fieldImage, x, y - (icon << 5), 20);
                    // In demo mode every cell but the first is covered with extraImage in
                    // 10-pixel steps.
                    if (demoMode && icon != 0) {
                        for (int rowY = y; rowY < y + 32; rowY += 10) {
                            graphics.drawImage(extraImage, x, rowY, 20);
                        }
                    }

                    // Restores the full-screen clip before the next cell.
                    graphics.setClip(0, 0, 176, 204);
                    ++shown;

                    if (shown % columns != 0) {
                        cellX += 40;
                    } else {
                        cellX = gridLeft;
                        // A shorter last row is shifted by half a cell step (20 of 40) to centre
                        // it. With five cells in three columns, the second row starts at
                        // gridLeft + 20.
                        if (gridCellCount - shown < columns) {
                            cellX += 20;
                        }
                        cellY += 42;
                    }
                }

                ++bit;
            }


            Image buttonImage;
            if (screenMode == 4)
                buttonImage = panelAltImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;

            fillImageColumns(graphics, buttonImage, 0, 70, menuPadding);

            drawCursor(cursorIndex, 30, 138, 67 - menuPadding);
            drawAlignedString(lookupTable[(animPhase2 << 1) + 1], 88, 70 - menuPadding, 3, 0xFFFFFF);
        }
        drawHints();
    }

    private static final void enterTeamSelect() {
        leftSoftkeyText = 301;
        rightSoftkeyText = 3;
        // The cursor is restored from the stored choice, and that choice is cleared so it must be
        // picked again.
        if (slotIndices[activeSlot] != -1) {
            if ((matchMode & 20) != 0) {
                cursorIndex = slotIndices[playerIndex];
                slotIndices[playerIndex] = -1;
                slotData[playerIndex] = null;

                flagImages = null;
            } else {
                cursorIndex = slotIndices[activeSlot];
                flagImages[activeSlot] = null;
            }

            slotIndices[activeSlot] = -1;
            slotData[activeSlot] = null;
        } else if (slotIndices[playerIndex] != -1 && slotAlt[activeSlot] == -1) {
            cursorIndex = slotIndices[playerIndex];
            slotIndices[playerIndex] = -1;
            slotData[playerIndex] = null;
            flagImages = null;
        } else {
            cursorIndex = 0;
        }

        if (slotIndices[playerIndex] == -1) {
            titleTextId = 342;
            loadGroupTeams(slotAlt[playerIndex]);
        } else {
            titleTextId = 341;
            loadGroupTeams(slotAlt[activeSlot]);
        }

        // gridRows is the count of eight-entry rows, rounded up. 20 entries give 3 rows.
        gridRows = dataSize / 8;
        if (dataSize % 8 != 0)
            gridRows++;

        int rows;
        // In demo mode only one row counts.
        if (demoMode == false)
            rows = gridRows;
        else
            rows = 1;

        // show at most three rows of eight, keeping the cursor's row visible
        if (rows > 3) {
            // The window starts at the cursor's row. If that would run past the data, it is pinned
            // to the last three rows. With 40 entries and the cursor on 35, 32 + 24 > 40, so
            // scrollStart becomes 16 and entries 16 to 39 show.
            scrollStart = (cursorIndex / 8) << 3;
            if (scrollStart + 24 > dataSize)
                scrollStart = (rows - 3) << 3;
        } else {
            scrollStart = 0;
        }

        scrollEnd = scrollStart + 24;
        if (scrollEnd > dataSize)
            scrollEnd = dataSize;
    }

    private static final void updateTeamSelect() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            if (slotData[playerIndex] == null) {
                slotIndices[playerIndex] = cursorIndex;
                selectTeam(playerIndex, slotIndices[playerIndex]);

                if ((matchMode & 0xf00) != 0)
                    changeState(34);
                else if ((matchMode & 20) != 0) {
                    // When matchMode has a bit of 20 set, the other side takes the same team.
                    slotIndices[activeSlot] = slotIndices[playerIndex];
                    selectTeam(activeSlot, slotIndices[activeSlot]);
                    changeState(12);
                } else if ((matchMode & 96) != 0) {
                    slotIndices[activeSlot] = 0;

                    // Reads a 16-bit big-endian team id at groupOffsets[7] + 1 of /m. That resource
                    // is released before /o is opened for the team header.
                    openResource("/m");
                    readResource(1290, 911);
                    int entryOffset = groupOffsets[7] + 1;
                    int teamId = ((resourceBytes[entryOffset] & 255) << 8)
                            | (resourceBytes[entryOffset + 1] & 255);
                    releaseResources();
                    openResource("/o");
                    readResource(0, 23180);
                    readTeamHeader(activeSlot, teamId);
                    releaseResources();

                    createFlag(activeSlot);

                    pushState(41);
                    if (matchMode == 32)
                        changeState(66);
                    else
                        changeState(43);
                } else
                    changeState(40);
            } else {
                slotIndices[activeSlot] = cursorIndex;
                selectTeam(activeSlot, slotIndices[activeSlot]);
                changeState(42);
            }

            // On confirm, entryData is dropped and the method returns, so nothing is drawn from it
            // after the state change.
            entryData = null;
            return;
        } else if (!demoMode) {
            advanceCursor(dataSize, 8, gridRows, false);
        } else if (demoType != 1) {
            advanceCursor(7, 8, 1, false);
        } else {
            advanceCursor(2, 8, 1, false);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(titleTextId, anchorY);
            drawTab(33, 23, true);
            drawLayout();

            if (slotData[playerIndex] == null)
                drawEntry(playerIndex, 35, -1, true, true);
            else {
                drawEntry(playerIndex, 35, -1, false, true);
                drawEntry(activeSlot, 35, -1, true, true);
            }

            Image buttonImage;
            if (screenMode == 4)
                buttonImage = panelAltImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;
            fillImageColumns(graphics, buttonImage, 0, 89 + 24, menuPadding);
            drawString(entryNames[cursorIndex << 1], 88, 113 - menuPadding, 3);
            drawCursor(cursorIndex, 26, 142, 110 - menuPadding);

            int listHeight;
            // The list area shows at most three 17-pixel rows.
            if (gridRows > 3)
                listHeight = 51;
            else
                listHeight = gridRows * 17;

            int index = 0;

            while (index + scrollStart < dataSize && index + scrollStart < scrollEnd) {
                int item = index + scrollStart;
                // Eight entries per row, 22 pixels apart, with rows 17 pixels apart.
                int x = 2 + 22 * (index % 8);
                int y = 126 + 17 * (index / 8);
                // The triple frame marks entry slotIndices[0] only when both sides share the same
                // slotAlt.
                if (slotIndices[0] == item && slotAlt[0] == slotAlt[1]) {
                    graphics.setColor(15658734);
                    graphics.drawRect(x - 3, y - 3, 22, 16);
                    graphics.setColor(13369361);
                    graphics.drawRect(x - 2, y - 2, 20, 14);
                    graphics.setColor(6684672);
                    graphics.drawRect(x - 1, y - 1, 18, 12);
                }

                if (cursorIndex == item) {
                    graphics.setColor(13421772);
                    graphics.drawRect(x - 2, y - 2, 20, 14);
                }

                // entryData holds five values per entry, and the meter uses the second.
                drawIcon(x, y, entryData[item * 5 + 1], 0);
                if (demoMode && (demoType != 1 && index >= 7 || demoType == 1 && index >= 2)) {
                    graphics.setClip(x + 1, y + 1, 15, 9);
                    graphics.drawImage(extraImage, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, 176, 204);
                }

                ++index;
            }

            drawScrollArrows(dataSize, 166, 113, listHeight + 123 + 4, 4);
        }

        drawHints();
    }

	private static final void loadAssets() {
		// entries is null on a fresh entry, so kitCycle restarts at 1 with the flags at 0 and 1,
		// the pair the updateKitScreen formula gives for 1.
		if (entries == null) {
			kitCycle = 1;
			kitChoice[0] = 0;
			kitChoice[1] = 1;
		}
		if (kitPreviews == null) {
			openResource("/o");
			kitPreviews = new Image[8];
			boardData = new byte[132];
			int chunk0Len = slotData[0][0] + 1;
			int chunk1Len = slotData[1][0] + 1;
			// Entries are read in increasing order whichever side holds the lower one. Each is 66
			// bytes: side 0 fills bytes 0-65 of boardData and side 1 fills 66-131.
			if (chunk0Len < chunk1Len) {
				System.arraycopy(readBytes(chunk0Len, 66), 0, boardData, 0, 66);
				System.arraycopy(readBytes(chunk1Len, 66), 0, boardData, 66, 66);
			} else {
				System.arraycopy(readBytes(chunk1Len, 66), 0, boardData, 66, 66);
				// both sides use the same entry: share the data already read
				if (chunk1Len == chunk0Len) {
					System.arraycopy(boardData, 66, boardData, 0, 66);
				} else {
					System.arraycopy(readBytes(chunk0Len, 66), 0, boardData, 0, 66);
				}
			}
			closeStream();
			openResource("/q");
			readResource(0, 632);
			kitPreviews[0] = makeCrcImage(56, 0, 33);
			kitPreviews[1] = makeCrcImage(56, 33, 33);
			kitPreviews[4] = makeCrcImage(56, 66, 33);
			kitPreviews[5] = makeCrcImage(56, 99, 33);
			// The second block starts at 0x278, which is 632, right where the first 632-byte read
			// ends.
			readResource(0x278, 222);
			kitPreviews[2] = makeCrcImage(50, 0, 27);
			kitPreviews[3] = makeCrcImage(50, 33, 27);
			kitPreviews[6] = makeCrcImage(50, 66, 27);
			kitPreviews[7] = makeCrcImage(50, 99, 27);
			releaseResources();
		}
		rightSoftkeyText = 3;
		leftSoftkeyText = 301;
	}

	private static final void updateKitScreen() {
		updateInputMode();
		if (menuEvent == 1) {
			// Dropping these makes loadAssets reload the images and board data on the next entry.
			kitPreviews = null;
			entries = null;
			if (matchMode > 128) {
				slotData[activeSlot] = null;
				flagImages[activeSlot] = null;
				slotIndices[activeSlot] = -1;
			}
			changeState(-1);
			return;
		}
		if (menuEvent == 0) {
			if (matchMode == 128) {
				changeState(12);
			} else {
				changeState(43);
			}
		} else if ((keyStates[4] & 0x280c) != 0) {
			if ((keyStates[4] & 0x2008) != 0)
				kitCycle--;
			else if ((keyStates[4] & 0x804) != 0)
				kitCycle++;
			// Bit 1 of kitCycle and of kitCycle + 1 give the two side flags, so consecutive
			// values cycle through all four pairs: 0 gives 0,0; 1 gives 0,1; 2 gives 1,1; 3 gives
			// 1,0. The & 1 keeps this working after kitCycle goes negative.
			kitChoice[0] = kitCycle >> 1 & 1;
			kitChoice[1] = kitCycle + 1 >> 1 & 1;
		}
		if (paintCount % 2 == 0)
			animPhase2 = ++animPhase2 % 6;
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawHeading(343, anchorY);
			drawTab(33, 23, true);
			drawLayout();
			drawEntry(0, 35, -1, false, true);
			drawEntry(1, 35, -1, false, true);
			Image sideImage;
			if (screenMode == 4)
				sideImage = panelAltImage;
			else if (screenMode == 5)
				sideImage = backgroundImage;
			else
				sideImage = background;
			fillImageColumns(graphics, sideImage, 0, 107 + menuPadding, menuPadding);
			drawAlignedString(431, 88, 113 - menuPadding, 3, 0xffffff);
			drawCursor(cursorIndex, 26, 142, 110 - menuPadding);
			drawBar(123, 169, (byte) 3);
		}
		drawAlignedString(363 + kitChoice[0], 32, 133, 24, 0xffffff);
		drawAlignedString(363 + kitChoice[1], 144, 133, 20, 0xffffff);
		// right-hand frame is drawn mirrored
		graphics.drawImage(kitPreviews[2 + kitChoice[0]], 26, 143, 0x11);
		// Transform 2 mirrors the image horizontally. Anchor 17 is top centre, the same as 0x11
		// above.
		graphics.drawRegion(kitPreviews[6 + kitChoice[1]], 0, 0, 15, 22, 2, 150, 143, 17);
		graphics.setClip(48, 132, 18, 28);
		// Each image is a vertical strip of 28-pixel cells. The clip shows one cell, and the
		// offset picks cell animPhase2 (0-5), which advances every second frame.
		graphics.drawImage(kitPreviews[0 + kitChoice[0]], 48, 132 - animPhase2 * 28, 20);
		graphics.setClip(110, 132, 18, 28);
		graphics.drawImage(kitPreviews[4 + kitChoice[1]], 110, 132 - animPhase2 * 28, 20);
		// Restores the full-screen clip so later drawing is not cut to the last cell.
		graphics.setClip(0, 0, 176, 204);
		drawHints();
	}

	private static final void enterPreMatchMenu() {
		// The state stack is only pushed on the first pass, while stateStack is still 0.
		if (stateStack == 0) {
			pushStartState();
			if (matchMode == 0x1000) {
				pushState(76);
				pushState(80);
				pushState(42);
			} else {
				if (matchMode == 64)
					pushState(65);
				else
					pushState(26);
				pushState(40);
				pushState(41);
				if (matchMode != 64) {
					pushState(40);
					pushState(41);
					pushState(42);
				}
			}
		}
		if (entries == null)
			reloadSlots();
		setItemLevel(20, 6);
		menuItems = menuLists[10];
		boolean useShort;
		if ((matchMode & 0xf00) != 0) {
			int unlockedCount = 0;
			for (int idx = 11; idx-- > 0;)
				if (!entries[slotOffset + idx].marked)
					unlockedCount++;
			// The short variant needs at least 7 of the 11 entries starting at slotOffset to be
			// unlocked.
			useShort = unlockedCount >= 7;
		} else {
			useShort = true;
		}
		// menuItems is the shared menuLists[10] array, so this write persists. Both branches
		// set element 0 every time, so the result never depends on an earlier visit.
		if (useShort)
			menuItems[0] = 20;
		else
			menuItems[0] = 76;
		initList(45);
		rightSoftkeyText = 3;
	}

	private static final void updatePreMatchMenu() {
		updateInputMode();
		if (matchMode == 64 && (keyStates[4] & 0x40) != 0) {
			clearSession();
			changeState(-1);
			return;
		}
		processInput(true);
		// Bit 0 alone does not trigger the full background redraw.
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawHeading(274, anchorY);
			drawPauseDetails();
		}
		drawList(null);
		drawHints();
	}

	private static final void resetSelection() {
		cursorIndex = 0;
		leftSoftkeyText = -1;
		rightSoftkeyText = 3;
		firstVisible = 0;
		lastVisible = 9;
		lastChoice = -1;
		highlightColor = 0xdd0011;
	}

	private static final void updateBoardSwap() {
		updateInputMode();
		if ((keyStates[4] & 0x40) != 0)
			changeState(-1);
		else if ((keyStates[4] & 0x1010) != 0) {
			// The first press remembers the cell and changes the highlight, and the second press
			// acts on both. The early returns below leave the first pick pending.
			if (lastChoice == -1) {
				lastChoice = cursorIndex;
				highlightColor = 0x88bbcc;
			} else {
				if (lastChoice != cursorIndex) {
					int cursorSlot = cursorIndex + slotOffset;
					int targetSlot = lastChoice + slotOffset;
					// both picks on the same side of slot 11: swap them directly
					if ((lastChoice < 11) ^ (cursorIndex >= 11))
						swapEntries(targetSlot, cursorSlot);
					else {
						Slot first, second;
						// The pick below slot 11 is always taken as first, whichever was chosen
						// first.
						if (lastChoice < 11) {
							first = entries[targetSlot];
							second = entries[cursorSlot];
						} else {
							first = entries[cursorSlot];
							second = entries[targetSlot];
						}
						// A slot already in state 2 cannot be the second of a swap or pair.
						if (second.state == 2)
							return;
						if (first.marked || second.marked)
							return;
						if (GameState.pairingData == null)
							swapEntries(targetSlot, cursorSlot);
						else if (first.partner != null) {
							if (second.partner != first)
								return;
							first.state = 0;
							first.partner = null;
							second.state = 0;
							second.partner = null;
							partnerCount--;
						} else {
							if (second.partner != null || partnerCount >= 3)
								return;
							first.state = 2;
							first.partner = second;
							second.state = 1;
							second.partner = first;
							partnerCount++;
						}
					}
				}
				lastChoice = -1;
				highlightColor = 0xdd0011;
			}
		} else
			handleInput();
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawHeading(48, anchorYAlt);
		}
		drawPlayerList((byte) 3);
		// With no pending pick, lastChoice is -1. Java masks the shift count, so this becomes 1 <<
		// 31 and marks no cell in the low bits.
		drawBoard(playerIndex, 40, 43, 1 << cursorIndex | 1 << lastChoice, false);
		drawHints();
	}

	private static final void enterFormationScreen() {

		int rowInfo;
		int rowCount;
		// Flag 0x1000 selects row 0 and takes the count from bits 8-11. Otherwise bits 2-5 hold
		// the row code, and the cursor is code + 1 because row 0 is the header.
		if (((rowInfo = slotData[playerIndex][2]) & 0x1000) != 0) {
			rowCount = rowInfo >> 8 & 0xf;
			cursorIndex = 0;
		} else
			cursorIndex = (rowCount = rowInfo >> 2 & 0xf) + 1;
		(menuItems = new short[55])[0] = 101;
		menuItems[1] = (short) (rowInfo >> 8 & 0xf);
		menuItems[2] = 1;
		menuItems[3] = (short) (rowInfo >> 6 & 3);
		menuItems[4] = 0;
		for (int k = 0; k < 10; k++) {
			int base = (k + 1) * 5;
			menuItems[base] = -1;
			menuItems[base + 1] = (short) k;
			menuItems[base + 2] = formationCounts[k];
			if (cursorIndex == k + 1)
				menuItems[base + 3] = (short) (rowInfo & 3);
			else
				menuItems[base + 3] = 0;
			menuItems[base + 4] = 0;
		}
		// The window shows 7 rows and keeps the cursor in view. For example, cursor 9 gives
		// scrollStart 3 and scrollEnd 10.
		scrollEnd = (scrollStart = GameMath.max(0, cursorIndex - 6)) + 7;
		(layoutValues = new int[7])[0] = rowCount + 128;
		layoutValues[1] = 91;
		layoutValues[2] = 122;
		layoutValues[3] = 20;
		layoutValues[4] = getIndexHeight(layoutValues[0]);
		layoutValues[5] = 122;
		layoutValues[6] = 64;
		menuTimer = 30;
		leftSoftkeyText = -1;
		rightSoftkeyText = 3;
	}

	private static final void updateFormationScreen() {
		int base = 5 * cursorIndex;
		updateInputMode();
		if (menuEvent == 1)
			changeState(-1);
		else if ((keyStates[4] & 0x201) != 0 && cursorIndex > 0 || (keyStates[4] & 0x8002) != 0 && cursorIndex < 10) {
			if (cursorIndex != 0)
				menuItems[base + 3] = 0;
			if ((keyStates[4] & 0x8002) != 0) {
				cursorIndex++;
				// The window only scrolls while its end is below 11, the row count, so it never
				// runs past the last row.
				if (scrollEnd < 11 && cursorIndex == scrollEnd)
					scrollEnd = ++scrollStart + 7;
			} else {
				cursorIndex--;
				if (scrollStart > 0 && cursorIndex < scrollStart)
					scrollEnd = --scrollStart + 7;
			}
			short slotCode = menuItems[5 * cursorIndex + 1];
			// 0xfc0 keeps bits 6-11 and clears the 0x1000 flag, the row code in bits 2-5 and the
			// variant in bits 0-1, so the new row starts at variant 0.
			slotData[playerIndex][2] &= 0xfc0;
			if (cursorIndex == 0)
				slotData[playerIndex][2] |= 0x1000;
			else
				slotData[playerIndex][2] |= slotCode << 2;
			formationLayouts[playerIndex] = buildFormation(playerIndex);
			layoutValues[0] = slotCode + 128;
			layoutValues[2] = 122;
			layoutValues[4] = getIndexHeight(layoutValues[0]);
			menuTimer = 30;
		} else if ((keyStates[4] & 0x280c) != 0 && menuItems[base + 2] > 1) {
			int value = menuItems[base + 3];
			if ((keyStates[4] & 0x804) != 0)
				if (value > 0)
					value--;
				else
					value = menuItems[base + 2] - 1;
			else {
				value++;
				// Variants wrap both ways. With 3 variants, left from 0 gives 2 and right from 2
				// gives 0.
				value %= menuItems[base + 2];
			}
			// Only bits 0-1 hold the variant, so a row's variant count from formationCounts must not
			// exceed 4.
			slotData[playerIndex][2] = slotData[playerIndex][2] & ~3 | value;
			formationLayouts[playerIndex] = buildFormation(playerIndex);
			menuItems[base + 3] = (short) value;
		} else
			tickMenuItem(0);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawHeading(47, anchorYAlt);
			drawTab(20, 23, true);
			drawEntry(0, 22, -1, false, false);
			drawEntry(1, 22, -1, false, false);
			Image chromeImage;
			if (screenMode == 4)
				chromeImage = highlightImage;
			else if (screenMode == 5)
				chromeImage = markImage;
			else
				chromeImage = selectionImage;
			fillImageColumns(graphics, chromeImage, 95, 111, menuPadding);
			drawAlignedString(103, 126, 111 - menuPadding, 3, 0xffffff);
			drawPanel(90, 121, 84, 66);
		}
		int rowY = 105;
		for (int row = scrollStart; row < scrollEnd; row++) {
			int rowBase = row * 5;
			int rowShade = menuItems[rowBase + 4];
			if (menuItems[rowBase + 2] != 0) {
				if (row == cursorIndex) {
					if (rowShade < 6)
						rowShade += ((6 - rowShade) * 100 >> 8);
				} else if (rowShade > 0)
					rowShade -= 2;
			}
			if (row == cursorIndex) {
				Image cursorImage;
				if (screenMode == 4)
					cursorImage = highlightAltImage;
				else if (screenMode == 5)
					cursorImage = barAltImage;
				else
					cursorImage = tabAltImage;
				fillImageColumns(graphics, cursorImage, 44 - cursorX2 / 2, rowY, 12);
			}
			if (menuItems[rowBase] != -1) {
				slotIndex[0] = 0;
				appendIndexedString(0, menuItems[rowBase]);
			} else {
				int charBase = menuItems[rowBase + 1] * 3;
				slotIndex[0] = 0;
				appendDigits(0, String.valueOf(formationInfo[charBase]));
				appendChar(0, 1);
				appendDigits(0, String.valueOf(formationInfo[charBase + 1]));
				appendChar(0, 1);
				appendDigits(0, String.valueOf(formationInfo[charBase + 2]));
			}
			if (menuItems[rowBase + 2] > 1) {
				appendChar(0, 2);
				appendLetters(0, String.valueOf('A'));
				appendDigits(0, String.valueOf(menuItems[rowBase + 3]));
				drawCursor(row, rowShade + 16 - 5, rowShade + 64 + 4, rowY + 3);
			}
			drawBufferText(0, rowShade + 44, rowY + 6, 3, 0xffffff);
			menuItems[rowBase + 4] = (short) rowShade;
			rowY += 12;
		}
		if (dirtyFlags != 0) {
			drawBoard(0, 44, 64, 0, false);
			drawBoard(1, 132, 64, 0, true);
			drawScrollArrows(11, 88, 98, 190, 1);
		}
		graphics.setColor(0x222222);
		graphics.fillRect(90, 121, 84, 66);
		drawButton(0);

		if (dirtyFlags != 0) {
			drawScrollArrows(11, 88, 98, 199, 1);
		}
	}

	private static final void enterTacticsMenu() {
		if (previousScreen == 60 || previousScreen == 47) {
			loadMenuImages(true);
			formationLayouts[0] = buildFormation(0);
			formationLayouts[1] = buildFormation(1);
		}
		menuItems = menuLists[25];
		initList(45);
		rightSoftkeyText = 3;
	}

	private static final void updateTacticsMenu() {
		updateInputMode();
		processInput(true);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawHeading(127, anchorY);
		}
		drawList(null);
		drawHints();
	}

	private static final void enterHalfTimeMenu() {
		if (menuEvent == -1)
			loadMenuImages(true);
		if (demoMode && demoType != 2)
			menuItems = menuLists[27];
		else
			menuItems = menuLists[26];
		setSlotLocked(62, demoMode && demoType == 0);
		setSlotValue(62, continueTextId);
		initList(64);
		rightSoftkeyText = -1;
	}

	private static final void updateHalfTimeMenu() {
		updateInputMode();
		if (platformUrl != null && menuEvent == 0 && menuItems[cursorIndex] == 0) {
			try {
				midlet.platformRequest(platformUrl);
			} catch (Throwable ex) {
			}
			changeState(63);
		} else
			processInput(true);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawHeading(halfTimeTitleId, anchorY);
			drawTopBar();
			drawBottomBar();
		}
		drawList(null);
		drawHints();
	}

	private static final void setupScoreView() {
		if (menuEvent == -1) {
			if (matchMode != 128 && (GameState.resultFlags & 2) == 0) {
				// The low two bits of resultFlags are compared with playerIndex to choose sound 8
				// or 9. Nothing plays for key 128 or when bit 1 is set.
				if ((GameState.resultFlags & 3) == playerIndex)
					Effects.play(8);
				else
					Effects.play(9);
			}
			loadMenuImages(true);
			leftSoftkeyText = 301;
			rightSoftkeyText = -1;
		} else {
			leftSoftkeyText = -1;
			rightSoftkeyText = 3;
		}
	}

	private static final void updateStatsScreen() {
		updateInputMode();
		if (menuEvent == 0)
			changeState(51);
		else if (menuEvent == 1)
			changeState(-1);
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawHeading(271, anchorY);
			drawTopBar();
			drawBottomBar();
			int rowY = 70;
			// GameState.stats holds six rows of three ints: two scores and a label id.
			for (int i = 0; i < 18; i += 3) {
				int scoreA = GameState.stats[i];
				int scoreB = GameState.stats[i + 1];
				String suffix;
				// the first row is shown as percentages
				if (i == 0) {
					// Both zero would divide by zero, so the row is shown as 50/50.
					if (scoreA == 0 && scoreB == 0)
						scoreA = scoreB = 50;
					else {
						// scoreB is derived from scoreA so the pair always sums to 100. For
						// example, 1 and 2 give 33 and 67.
						scoreA = scoreA * 100 / (scoreA + scoreB);
						scoreB = 100 - scoreA;
					}
					suffix = " %";
				} else
					suffix = "";
				// i steps by 3, so the rows at i = 3, 9 and 15 get the darker shade.
				if ((i & 1) != 0)
					graphics.setColor(0x777777);
				else
					graphics.setColor(0xcccccc);
				rowY += 8;
				drawAlignedString(GameState.stats[i + 2], 88, rowY, 3, 0xffffff);
				drawString(new StringBuffer().append(scoreA).append(suffix).toString(), 28, rowY, 3);
				drawString(new StringBuffer().append(scoreB).append(suffix).toString(), 148, rowY, 3);
				rowY += 8;
			}
		}
		drawHints();
	}

	private static final void setupScrollView() {
		leftSoftkeyText = -1;
		rightSoftkeyText = 3;
		scrollStart = 0;
		scrollEnd = 7;
	}

	private static final void updateScorersScreen() {
		updateInputMode();
		if (menuEvent == 1) {
			changeState(-1);
			return;
		}
		if ((keyStates[4] & 0x201) != 0 && scrollStart > 0)
			scrollEnd = --scrollStart + 7;
		else if ((keyStates[4] & 0x8002) != 0 && scrollEnd < GameState.scorerCounts[0] + GameState.scorerCounts[1])
			scrollEnd = ++scrollStart + 7;
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawHeading(165, anchorY);
			drawTopBar();
			drawBottomBar();
			int playerRow = scrollStart;
			if (GameState.scorers[playerRow] == null)
				;
			else {
				int rowY = 73;
				while (true) {
					// Each row has two bytes in slotCodes: an unsigned code and a team. Codes of
					// 128 and above are shown less 128 with a plus mark, so 130 shows as 2.
					int code = GameState.scorerCodes[playerRow << 1] & 0xff;
					byte team = GameState.scorerCodes[(playerRow << 1) + 1];
					graphics.drawImage(flagImages[team], 15, rowY + 2, 20);
					String label;
					drawString(label = GameState.scorers[playerRow].name, 40, rowY += 7, 6);
					if (team != GameState.scorers[playerRow].team)
						drawAlignedString(0xa6, 40 + label.length() * 6, rowY, 6, 0xffffff);
					String codeText;
					if (code >= 128)
						codeText = new StringBuffer().append(code - 128).append(" ' +").toString();
					else
						codeText = new StringBuffer().append(code).append(" '").toString();
					drawString(codeText, 153, rowY, 3);
					rowY += 7;
					graphics.setColor(0x222222);
					rowY++;
					playerRow++;
					// The loop stops at the end of the array, at the first empty slot, or after 7
					// rows.
					if (playerRow >= GameState.scorers.length || GameState.scorers[playerRow] == null || playerRow >= scrollStart + 7)
						break;
				}
				drawScrollArrows(GameState.scorerCounts[0] + GameState.scorerCounts[1], 172, 63, rowY - 1 + 3 + 1, 8);
			}
		}
		drawHints();
	}

	private static final void enterAfterMatchMenu() {

		if (menuEvent == -1)
			loadMenuImages(true);
		if (demoMode && demoType != 2)
			menuItems = menuLists[28];
		else if (matchMode == 2) {
			menuItems = menuLists[29];
			setItemLevel(71, 43);
		} else if (matchMode == 128) {
			menuItems = menuLists[30];
			setItemLevel(71, 12);
		} else if (matchMode == 0x1000) {
			if ((GameState.resultFlags & 1) == playerIndex)
				menuItems = menuLists[55];
			else
				menuItems = menuLists[54];
		} else {
			menuItems = menuLists[28];
			if ((matchMode & 0xf00) != 0) {
				// This writes into the shared menuLists[28]. The other branch also sets element
				// 0, so the value left by an earlier visit is always overwritten.
				menuItems[0] = 77;
				if ((matchMode & 0xa00) != 0)
					setSlotValue(77, 96);
				else
					setSlotValue(77, 258);
				// The first level applies until currentRound reaches the last round, roundLimit - 1.
				if (currentRound < roundLimit - 1)
					setItemLevel(77, 38);
				else
					setItemLevel(77, 54);
			} else {
				menuItems[0] = 70;
				setItemLevel(70, 6);
			}
		}
		initList(64);
		leftSoftkeyText = 301;
		rightSoftkeyText = -1;
	}

	private static final void updateAfterMatchMenu() {
		updateInputMode();
		if (platformUrl != null && menuEvent == 0 && menuItems[cursorIndex] == 0) {
			try {
				midlet.platformRequest(platformUrl);
			} catch (Throwable ex) {
			}
			changeState(63);
		} else
			processInput(true);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawHeading(273, anchorY);
			drawTopBar();
			drawBottomBar();
		}
		drawList(null);
		drawHints();
	}

	private static final void selectTitleImage() {
		Effects.play(10);
		leftSoftkeyText = 301;
		rightSoftkeyText = -1;
		difficulty = 0;
		if (matchMode == 0x1000) {
			showBanner(81, 2);
			slotIndex[0] = 0;
			appendIndexedString(0, 112);
		} else {
			showBanner(titleTextId, 2);
			loadTrophyImage(true);
			if (!tierChanged) {
				slotIndex[0] = 0;
				appendIndexedString(0, 80);
				appendChar(0, 0);
				appendIndexedString(0, titleTextId);
			} else if (!inTopTier) {
				slotIndex[0] = 0;
				appendIndexedString(0, 76);
			} else {
				slotIndex[0] = 0;
				appendIndexedString(0, 75);
			}
		}
		saveConfig();
		loadCompetitionLogo();
	}

	private static final void drawStartScreen() {
		updateInputMode();
		if (menuEvent == 0) {
			if (bannerTimer > 0) {

				// Confirming with bannerTimer left clears them and consumes the event instead of leaving
				// the screen.
				bannerTimer = 0;
				menuEvent = -1;
			} else {
				changeState(-1);
			}
		}
		if (dirtyFlags != 0)
			drawBackground(0, 0x667788);
		drawPanel(0, 102, 6);
		if (cupImage != null)
			graphics.drawImage(cupImage, 88, 102, 3);
		if (bannerTimer > 0) {
			// The data source is swapped for this draw only and restored afterwards.
			setDataSource(titleFont, titleFontFrames);
			updateBanner(102, false);
			setDataSource(defaultFont, defaultFontFrames);
		} else if (difficulty == 0)
			drawBufferText(0, 88, 102, 3, 0xffffff);
		drawHints();
	}

	private static final void enterUnlockNotice() {
		saveConfig();
		Effects.play(10);
		leftSoftkeyText = 301;
		rightSoftkeyText = -1;
		difficulty = 0;
		loadCompetitionLogo();
	}

	private static final void updateUnlockNotice() {
		updateInputMode();
		if (menuEvent == 0)
			changeState(-1);
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawPanel(0, 102, 6);
			setDataSource(titleFont, titleFontFrames);
			drawAlignedString(5, 88, 92, 33, 0xffffff);
			setDataSource(defaultFont, defaultFontFrames);
			drawBufferText(1, 88, 96, 17, 0);
		}
		drawHints();
	}

	private static final void setupGameOverMenu() {
		loadEntryNames();
		if ((matchMode & 0xa00) != 0)
			titleTextId = 96;
		else
			titleTextId = 258;
		if (matchMode == 0x400 && !competitionOver) {
			menuItems = menuLists[41];
			setSlotValue(75, 259);
			setItemLevel(75, 36);
		} else {
			menuItems = menuLists[40];
			if ((matchMode & 0xa00) != 0) {
				if ((competitionFlags & 1) != 0)
					setItemLevel(75, 37);
				else if ((competitionFlags & 0x10) != 0)
					setItemLevel(75, 38);
				else
					setItemLevel(75, 35);
				setSlotValue(75, 93);
			} else {
				setSlotValue(75, 259);
				setItemLevel(75, 36);
			}
		}
		initList(45);
		rightSoftkeyText = -1;
		loadCompetitionLogo();
	}

    private static final void updateState54() {

        updateInputMode();

        processInput(true);

        // Any dirty bit except bit 0 repaints the background and panels. drawList and drawHints
        // still run on every frame.
        if ((dirtyFlags & -2) != 0) {

            drawBackground(0, 6715272);
            drawHeading(titleTextId, anchorY);

        }

        drawList(null);
        drawHints();
    }

    private static final void resetDelay() {
        menuTimer = 16;
        loadCompetitionLogo();
    }

    private static final void tickCountdown() {
        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanel(0, 102, 6);
            drawAlignedString(98, 88, 102, 3, 16777215);
        }

        // Counts down from the 16 set in setup, so the state changes on the seventeenth call.
        if (menuTimer != 0) {
            --menuTimer;
        } else {
            changeState(-1);
        }
    }

    private static final void enterRecordsMenu() {

        menuItems = menuLists[49];
        initList(45);
        rightSoftkeyText = 3;
    }

    private static final void updateRecordsMenu() {

        updateInputMode();

        processInput(true);

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHeading(269, anchorY);
            drawBanner();

        }

        drawList(null);
        drawHints();

    }

    private static final void enterState74() {
        leftSoftkeyText = -1;
        rightSoftkeyText = 3;
        difficulty = 0;
        loadSelectedImage();
    }

    private static final void updateState74() {

        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
            return;
        }
        if (moveSelection(16)) {
            loadSelectedImage();
            return;
        }

        if (dirtyFlags != 0) {
            int x = 1;


            drawBackground(0, 6715272);
            drawHeading(141, anchorY);
            fillImageColumns(graphics, background, 0, 42, menuPadding);
            drawAlignedString(trophyTitleIds[difficulty], 88, 40 - menuPadding + 2, 3, 16777215);
            drawCursor(cursorIndex, 16, 152, 37 - menuPadding + 2);
            drawPanel(88, 50, 17);
            graphics.drawImage(cupImage, 88, 104, 3);
            graphics.setColor(13421772);
            graphics.fillRect(0, 165, 176, 12);
            drawBar(165, 177, (byte) 0);

            // one box per stage: current, completed or still locked
            for (int i = 0; i < 16; ++i) {
                int fillColor;
                if (difficulty == i) {
                    graphics.setColor(10031377);
                    fillColor = 15636753;
                } else if ((trophyBits & 1 << i) != 0) {
                    graphics.setColor(4500189);
                    fillColor = 30651;
                } else {
                    graphics.setColor(8952200);
                    fillColor = 7829367;
                }

                graphics.drawRect(x, 167, 7, 7);
                graphics.setColor(fillColor);
                graphics.fillRect(x + 1, 168, 6, 6);
                x += 11;
            }
        }

        drawHints();
    }

    private static final void enterResetQuestion() {

        menuItems = menuLists[15];
        setItemLevel(12, 59);
        extraHeight = getIndexHeight(332) + 10;
        initList(-1);
        rightSoftkeyText = 3;
    }

    private static final void updateState58() {

        updateInputMode();
        processInput(true);

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHeading(123, anchorY);
            slotIndex[1] = 0;
            appendIndexedString(1, 332);
            drawMessage(48);
        }

        drawList(null);
        drawHints();
    }

    private static final void resetGameState() {
        // Clearing trophyBits clears every stage-completed bit shown on screen 74.
        trophyBits = 0;
        flagBits = 0;
        retryCount = 0;
        level = 0;


        if (counters[2] == 3) {
            counters[2] = 0;
        }

        counters[3] = 3;
        setSlotLocked(84, true);
        setSlotLocked(88, true);
        flags &= -17;
        // Rewrites both 25-byte record tables with their setup data, so the saved times and scores
        // restart.
        saveRecord("fgc", buildDefaultRecords(true), 25);
        saveRecord("fkc", buildDefaultRecords(false), 25);
        clearRecordStores(true);
        clearRoster();

        menuTimer = 16;
        popState();
    }

    private static final void tickResetNotice() {

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanel(0, 102, 6);
            drawIndexedText(97, 88, 102, 3, -1, 0);
        }

        // Uses the menuTimer of 16 that resetGameState sets before popping the state.
        if (menuTimer != 0) {
            --menuTimer;
        } else {
            changeState(-1);
        }
    }

    private static final void enterState65() {

        menuItems = menuLists[42];
        updateSlot(49, (byte) 16, 40);
        initList(45);
        if (cursorIndex < itemCount) {
            slotIndex[0] = 0;
            // Takes the first value of each pair in pageTexts, starting at index 16. Only rows
            // below itemCount have a text.
            appendIndexedString(0, pageTexts[16 + (cursorIndex << 1)]);
            extraHeight = getBufferHeight(0) + 10;
        }

        rightSoftkeyText = 3;

    }

    private static final void paintRound() {

        updateInputMode();
        processInput(true);
        // When the cursor moves, the text is rebuilt and bit 32 forces a full repaint with the new
        // height.
        if ((keyStates[4] & 33283) != 0 && cursorIndex < itemCount) {
            slotIndex[0] = 0;
            appendIndexedString(0, pageTexts[16 + (cursorIndex << 1)]);
            extraHeight = getBufferHeight(0) + 10;
            dirtyFlags |= 32;
        }
        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHeading(10, anchorY);
            drawBanner();
            if (cursorIndex < itemCount) {
                drawBufferText(0, 88, 130 + (extraHeight >> 1), 3, 16777215);
            }
        }
        drawList(null);
        drawHints();
    }

    private static final void enterState66() {
        if (GameState.mode != -1) {
            if (matchMode == 32) {
                cursorIndex = GameState.selectedIndex;
            } else {
                cursorIndex = GameState.currentSlot.displayIndex;
            }

            loadMenuImages(true);
            formationLayouts[0] = buildFormation(0);
            formationLayouts[1] = buildFormation(1);
        } else {
            cursorIndex = 0;
            reloadSlots();
        }

        leftSoftkeyText = 301;
        rightSoftkeyText = 3;
        firstVisible = 0;
        lastVisible = 9;
        highlightColor = 14483473;
    }

    private static final void handleSelectInput() {

        updateInputMode();

        if ((keyStates[4] & 64) == 0) {
            if ((keyStates[4] & 4144) != 0) {
                if (matchMode == 32) {
                    highlightColor = 8960972;

                    if (GameState.mode == -1) {
                        // Rows 11 and beyond are not picked directly. Row 11 is swapped into row 0
                        // and any later row into row 10, and that target becomes the selection.
                        if (cursorIndex >= 11) {
                            if (cursorIndex == 11) {
                                lastChoice = 0;
                            } else {
                                lastChoice = 10;
                            }

                            swapEntries(lastChoice, cursorIndex);
                            GameState.selectedIndex = lastChoice;
                        } else {
                            GameState.selectedIndex = cursorIndex;
                        }

                        changeState(12);
                    } else {
                        if (cursorIndex >= 11) {
                            if (cursorIndex == 11) {
                                lastChoice = 0;
                            } else {
                                lastChoice = 10;
                            }

                            // Rows are offset by menuPage into entries.
                            Slot slot = entries[lastChoice + menuPage];
                            slot.partner = entries[cursorIndex + menuPage];
                            GameState.applySwap(slot);
                            GameState.selectedIndex = lastChoice;
                        } else {
                            GameState.selectedIndex = cursorIndex;
                        }

                        // The old current slot must be benched before currentSlot is reassigned.
                        // Otherwise the flag would land on the new slot, which is then unbenched.
                        GameState.currentSlot.benched = true;
                        GameState.changed = true;
                        GameState.currentSlot = GameState.lineup[GameState.selectedIndex];
                        GameState.currentSlot.benched = false;
                        changeState(-1);
                    }
                } else if (cursorIndex != 0 && cursorIndex < 11 && !entries[cursorIndex + menuPage].benched) {
                    highlightColor = 8960972;
                    if (cursorIndex != GameState.currentSlot.position) {
                        if (GameState.mode == 10) {
                            GameState.substitutePlayer(entries[cursorIndex + menuPage]);
                        } else if (GameState.mode == 6) {
                            GameState.swapPlayer(entries[cursorIndex + menuPage]);
                        } else if (GameState.mode == 14) {
                            GameState.replacePlayer(entries[cursorIndex + menuPage]);
                        }

                        GameState.refresh(true);
                    }

                    changeState(-1);
                }
            }

            handleInput();
            if (matchMode != 32) {
                if (cursorIndex != 0 && cursorIndex < 11) {
                    leftSoftkeyText = 301;
                } else {
                    leftSoftkeyText = -1;
                }
            }

            if (dirtyFlags != 0) {
                drawBackground(0, 6715272);
                drawHeading(339, anchorYAlt);
            }

            drawPlayerList((byte) 1);
            drawBoard(playerIndex, 40, 43, 1 << cursorIndex, false);
            drawHints();
        } else {
            if (GameState.mode == -1) {
                clearSession();
            }

            changeState(-1);
        }
    }

    private static final void enterState67() {

        loadMenuImages(true);
        leftSoftkeyText = 301;
        rightSoftkeyText = -1;
        GameState.reset();
        flags &= -17;
        saveConfig();
    }

    private static final void paintResults() {
        updateInputMode();
        if (menuEvent == 0) {
            if (GameState.roundIndex >= GameState.roundCount - 1) {
                startGame(true);
                loadRecordTable(false);
                changeState(71);
                // recordTable[14] holds the value of the fifth and lowest-placed entry. A higher
                // score qualifies for the table, and the table is released once the check is done.
                if (GameState.totalScore > recordTable[14]) {
                    pushState(nextState);
                    pushState(56);
                    nextState = 69;
                }

                recordTable = null;
            } else {
                changeState(-1);
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(17, anchorY);
            int subtotalBase = 16 + fontHeight * 3;
            fillImageColumns(graphics, background, 0, 31 + menuPadding, menuPadding);
            drawAlignedString(152, 10, 31, 6, 16777215);
            drawString(new StringBuffer().append(Integer.toString(GameState.roundIndex + 1)).append('/').append(Integer.toString(GameState.roundCount)).toString(), 125, 31, 10);
            drawAlignedString(23, 10, 44, 20, 16777215);
            // shotDistance carries 8 fractional bits. Example: 2560 shows as 10.
            drawString(Integer.toString(GameState.shotDistance >> 8), 70, 47, 20);
            // The unit label starts after the digits, at 6 pixels per digit.
            drawAlignedString(25, Integer.toString(GameState.shotDistance >> 8).length() * 6 + 70, 44, 20, 16777215);
            drawString(Integer.toString(GameState.distancePoints), 150, 47, 24);
            int rowY = 47 + fontHeight + 4;
            drawAlignedString(15, 10, rowY - 3, 20, 16777215);
            // Maps shotAngle 0..64 to 90..0 degrees. Example: 32 shows as 45°.
            drawString(new StringBuffer().append(Integer.toString(90 - GameState.shotAngle * 90 / 64)).append('°').toString(), 70, rowY, 20);
            drawString(Integer.toString(GameState.anglePoints), 150, rowY, 24);
            rowY += fontHeight + 4;
            drawAlignedString(45, 10, rowY - 3, 20, 16777215);
            drawString(GameState.indexData(), 70, rowY, 20);
            drawString(Integer.toString(GameState.timePoints), 150, rowY, 24);
            int blockY = subtotalBase + 49;
            drawButton(0, 176, blockY, 151, 0, true);
            drawAlignedString(32, 40, blockY + 6, 6, 16777215);
            drawString(Integer.toString(GameState.subtotal), 150, blockY + 6, 10);
            drawAlignedString(27, 162, blockY + 6, 6, 16777215);
            blockY += 18;
            blockY += 4;
            drawAlignedString(35, 10, blockY - 3, 20, 16777215);
            drawString(new StringBuffer().append('#').append(Integer.toString(GameState.rank)).toString(), 70, blockY, 20);
            // out of the 11 of the kicker's side that GameState.scoreRound ranks him among
            drawString("/ 11", 110, blockY, 20);
            drawString(Integer.toString(GameState.rankPoints), 150, blockY, 24);
            blockY += 4 + fontHeight;
            String factorText;
            int secondIcon;
            int firstIcon;
            // Flags 3 and 2 of the round select the icons and the multiplier: both set gives 1.0,
            // only flag 3 gives 0.7, only flag 2 gives 0.5, neither gives 0.3.
            if (GameState.roundInfo[GameState.roundIndex][3] == 1 && GameState.roundInfo[GameState.roundIndex][2] == 1) {
                firstIcon = 38;
                secondIcon = 38;
                factorText = "x 1.0";
            } else if (GameState.roundInfo[GameState.roundIndex][3] == 1 && GameState.roundInfo[GameState.roundIndex][2] == 0) {
                firstIcon = 38;
                secondIcon = 39;
                factorText = "x 0.7";
            } else if (GameState.roundInfo[GameState.roundIndex][3] == 0 && GameState.roundInfo[GameState.roundIndex][2] == 1) {
                firstIcon = 39;
                secondIcon = 38;
                factorText = "x 0.5";
            } else {
                firstIcon = 39;
                secondIcon = 39;
                factorText = "x 0.3";
            }

            drawAlignedString(51, 10, blockY - 3, 20, 16777215);
            drawAlignedString(firstIcon, 70, blockY - 3, 20, 16777215);
            // fontHeight + 4 >> 1 parses as (fontHeight + 4) >> 1. The two half steps around the
            // bonus row add up to one full row step; for example, fontHeight 12 gives 8 and 8.
            drawString(factorText, 110, blockY += fontHeight + 4 >> 1, 20);
            drawString(Integer.toString(GameState.bonusPoints), 150, blockY, 24);
            blockY += fontHeight + 4 >> 1;
            drawAlignedString(36, 10, blockY - 3, 20, 16777215);
            drawAlignedString(secondIcon, 70, blockY - 3, 20, 16777215);
            blockY += 4 + fontHeight;
            String difficultyText = "";
            switch (counters[2]) {
                case 0:
                    difficultyText = "x 0.8";
                    break;
                case 1:
                    difficultyText = "x 1.0";
                    break;
                case 2:
                    difficultyText = "x 1.2";
                    break;
                // Any counters[2] value above 2 shows as 1.4. resetGameState drops a value of 3
                // back to 0.
                default:
                    difficultyText = "x 1.4";
            }

            drawAlignedString(18, 10, blockY - 3, 20, 16777215);
            // The label id follows counters[2], so ids 19 onward must stay in difficulty order.
            drawAlignedString(19 + counters[2], 70, blockY - 3, 20, 16777215);
            drawString(difficultyText, 110, blockY, 20);
            drawString(Integer.toString(GameState.difficultyPoints), 150, blockY, 24);
            blockY += fontHeight + 10;
            drawButton(0, 176, blockY, 151, 0, true);
            drawAlignedString(33, 40, blockY + 6, 6, 16777215);
            drawString(Integer.toString(GameState.difficultyPoints), 150, blockY + 6, 10);
            drawAlignedString(27, 162, blockY + 6, 6, 16777215);
            blockY += 15;
            fillImageColumns(graphics, background, 0, blockY + 6 + menuPadding, menuPadding);
            blockY += 6;
            drawAlignedString(34, 40, blockY, 6, 16777215);
            drawString(Integer.toString(GameState.totalScore), 150, blockY, 10);
            drawAlignedString(27, 162, blockY, 6, 16777215);
        }

        drawHints();
    }

    private static final void closeDialog() {
        startGame(true);
        leftSoftkeyText = 301;
        rightSoftkeyText = -1;
        loadCompetitionLogo();
    }

    private static final void updateConfirm() {

        updateInputMode();
        if (menuEvent == 0) {
            if (GameState.finished[playerIndex] == 0) {
                changeState(70);
            } else {
                changeState(72);
                loadRecordTable(true);
                // For times the fifth entry is the slowest, so only a smaller total time
                // qualifies.
                if (GameState.totalTime < recordTable[14]) {
                    pushState(nextState);
                    pushState(56);
                    nextState = 69;
                }
                recordTable = null;
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanel(0, 102, 6);
            drawHeading(154, anchorY);
            if (GameState.finished[playerIndex] == 0) {
                setDataSource(titleFont, titleFontFrames);
                drawAlignedString(13, 88, 97, 33, 16777215);
                setDataSource(defaultFont, defaultFontFrames);
                drawIndexedText(11, 88, 101, 17, -1, 0);
            } else {
                setDataSource(titleFont, titleFontFrames);
                drawAlignedString(437, 88, 97, 33, 16777215);
                setDataSource(defaultFont, defaultFontFrames);
                drawString(GameState.indexData(), 88, 101, 17);
            }
        }

        drawHints();
    }

    private static final void saveTable() {
        int result;
        if (matchMode == 64) {
            loadRecordTable(true);
            result = GameState.totalTime;
        } else {
            loadRecordTable(false);
            result = GameState.totalScore;
        }

        // shift lower entries down to make room for the new one
        int row;
        // Inserts the new result into a five-entry table stored as 15 ints (name index, team,
        // value per entry), working upward from the fourth entry. The fifth entry is always
        // overwritten by the shift. The time table stays ascending and breaks when result > value;
        // the score table stays descending and breaks when result < value. Example: times
        // 10,20,30,40,50 with result 25 end as 10,20,25,30,40.
        for (row = 9; row >= 0; row -= 3) {
            int rowValue = recordTable[row + 2];
            if (matchMode == 64 && result > rowValue || matchMode == 32 && result < rowValue) {
                break;
            }
            recordTable[row + 3] = recordTable[row];
            recordTable[row + 3 + 1] = recordTable[row + 1];
            recordTable[row + 3 + 2] = rowValue;
        }

        // If the loop ran through every entry, row is -3 here, so the new entry lands at index 0.
        // Name index 5 is the one updateSaveList shows as "You".
        recordTable[row + 3] = 5;
        recordTable[row + 3 + 1] = slotData[playerIndex][0];
        recordTable[row + 3 + 2] = result;
        byte[] data = new byte[25];
        int offset = 0;

        // each entry packs into 5 bytes: name, 16-bit team, 16-bit value
        for (int index = 0; index < 15; offset += 5) {
            data[offset] = (byte) recordTable[index++];
            data[offset + 1] = (byte) (recordTable[index] >> 8);
            data[offset + 2] = (byte) (recordTable[index++] & 255);
            data[offset + 3] = (byte) (recordTable[index] >> 8);
            data[offset + 4] = (byte) (recordTable[index++] & 255);
        }

        if (matchMode == 64) {
            saveRecord("fgc", data, 25);
            animPhase2 = 154;
        } else {
            saveRecord("fkc", data, 25);
            animPhase2 = 28;
        }

        recordTable = null;
        leftSoftkeyText = 301;
        rightSoftkeyText = -1;
        loadCompetitionLogo();

    }

    private static final void showRecordResult() {
        updateInputMode();
        if (menuEvent == 0) {
            changeState(-1);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(animPhase2, anchorY);
            drawPanel(0, 102, 6);
            setDataSource(titleFont, titleFontFrames);
            drawAlignedString(81, 88, 97, 33, 16777215);
            setDataSource(defaultFont, defaultFontFrames);
            String prefix = "";
            drawAlignedString(26, 88, 101, 17, 16777215);
            if (matchMode == 64) {
                drawString(new StringBuffer().append(prefix).append(GameState.indexData()).toString(), 88, 114, 17);
            } else {
                String scoreText;
                drawString(scoreText = new StringBuffer().append(prefix).append(Integer.toString(GameState.totalScore)).toString(), 88, 114, 17);
                // Places the points label just right of the centred score, at 12 pixels per
                // character.
                drawAlignedString(27, 88 + scoreText.length() * 12 / 2, 114, 17, 16777215);
            }
        }

        drawHints();
    }

    private static final void enterState70() {
        menuItems = menuLists[43];
        if (matchMode == 32) {
            setItemLevel(72, 12);
            menuItems[2] = 87;
            animPhase2 = 152;
        } else {
            setItemLevel(72, 43);
            menuItems[2] = 88;
            animPhase2 = 154;
        }
        initList(45);
        rightSoftkeyText = -1;
    }

    private static final void handleAlertInput() {

        updateInputMode();
        processInput(true);

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawHeading(animPhase2, anchorY);
        }

        drawList(null);
        drawHints();
    }

    private static final void enterRecordTable() {

        if (currentScreen == 72) {
            animPhase2 = 154;
            loadRecordTable(true);
        } else {
            animPhase2 = 30;
            loadRecordTable(false);
        }

        // Only previousScreen 57 or 70 opens this screen with no left soft key text and right soft key text 3.
        if (previousScreen != 57 && previousScreen != 70) {

            leftSoftkeyText = 301;
            rightSoftkeyText = -1;


        } else {

            leftSoftkeyText = -1;
            rightSoftkeyText = 3;
        }


        openResource("/o");
        readResource(0, 23180);
        closeStream();


    }

    private static final void updateRecordTable() {
        updateInputMode();
        if (menuEvent == 0) {
            changeState(70);
            return;
        }
        if (menuEvent == 1) {
            changeState(-1);
            return;
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(animPhase2, anchorY);
            int rowY = 45;

            for (int rank = 0; rank < 5; ++rank) {
                int entry = rank * 3;
                int nameIndex;
                String name;
                // Name index 5 marks the player's own entry. Other indices look up the time or
                // score name table, and the middle value indexes a byte in resourceBytes.
                if ((nameIndex = recordTable[entry]) == 5) {
                    name = "You";
                } else if (currentScreen == 72) {
                    name = timeRecordNames[nameIndex];
                } else {
                    name = scoreRecordNames[nameIndex];
                }

                String value;
                if (currentScreen == 72) {
                    value = GameState.formatTime(recordTable[entry + 2]);
                } else {
                    value = Integer.toString(recordTable[entry + 2]) + ' ' + "points";
                }

                rowY = drawRankingRow(rowY, rank + 1, resourceBytes[recordTable[entry + 1]] & 255, name, value);
            }
        }

        drawHints();
    }

    private static final void enterState73() {
        menuItems = menuLists[15];
        if (matchMode == 32) {
            setItemLevel(12, 12);
        } else {
            setItemLevel(12, 43);
        }
        extraHeight = getIndexHeight(42) + 10;
        initList(-1);
        // Moves the list down by half the text height plus 8, making room for the text drawn above
        // it.
        baseY += (extraHeight + 8) >> 1;
        rightSoftkeyText = 3;
    }

    private static final void updateHighScoreLayout() {
        updateInputMode();
        processInput(true);


        if ((dirtyFlags & -2) != 0) {
            GameState.drawBoard();
            drawBottomLabel(43);
            slotIndex[1] = 0;
            appendIndexedString(1, 42);
            drawMessage(baseY - extraHeight - 5);
        }

        drawList(null);
        drawHints();
    }

    private static final void enterOwnTeamMenu() {
        // The clock starts only once, while stateStack is still 0.
        if (stateStack == 0L) {
            pushStartState();
        }

        lastChoice = 0;
        entries = null;
        // With flag bit 32 set, the existing extraValues and extraNames are kept; otherwise 16
        // fresh slots are allocated and currentRound is reset.
        if ((flags & 32) != 0) {
            menuItems = menuLists[51];
        } else {
            currentRound = 0;
            extraValues = new int[16];
            extraNames = new String[16];
            menuItems = menuLists[50];
        }

        initList(45);
        rightSoftkeyText = 3;
    }

    private static final void updateOwnTeamMenu() {
        updateInputMode();
        processInput(true);

        // A row whose frame value is 93 triggers no loading.
        if (menuEvent == 0 && menuItems[cursorIndex] != 93) {

            openResource("/m");


            if (menuItems[cursorIndex] == 91) {
                if (cursorIndex == 3) {
                    teamPoints = 540;
                } else {
                    readResource(2201, 219);
                    // The entries follow the 75 threshold bytes that handleTeamInput reads from
                    // this same block. At 48 bytes per entry, cursor index 2 ends exactly at byte
                    // 219, the length passed to readResource. Index 3 uses the fixed teamPoints
                    // instead of reading.
                    int offset = 75 + cursorIndex * 48;

                    // 16 packed 24-bit values per entry
                    for (int i = 0; i < 16; ++i) {
                        // Big-endian 3-byte values, the same 24-bit layout that handleTeamInput
                        // packs from player stats. They are copied out before the next
                        // readResource, whose bytes are also taken from resourceBytes.
                        extraValues[i] = (resourceBytes[offset++] & 255) << 16 | (resourceBytes[offset++] & 255) << 8 | resourceBytes[offset++] & 255;
                    }

                    teamPoints = 0;
                }
            }

            readResource(2420, 56);
            alphabet = new char[56];

            for (int i = 0; i < 56; ++i) {
                alphabet[i] = (char) (resourceBytes[i] & 255);
            }

            releaseResources();
            // Keeps the teamPoints so that handleTeamInput can restore it before saving the roster.
            freePoints = teamPoints;

            loadSquads(false, false);

            formationLayouts[0] = buildFormation(0);
        }

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            if ((flags & 32) != 0) {
                drawHeading(155, anchorY);
            } else {
                drawHeading(323, anchorY);

            }

        }

        drawList(null);
        drawHints();
    }

    private static final void initScrollWindow() {
        cursorIndex = lastChoice;
        firstVisible = cursorIndex - 4;
        lastVisible = firstVisible + 9;
        // Shows a 9-row window with the cursor fourth from the top, clamped to rows 0..16.
        // Example: cursor 14 gives 10..19, which clamps to 7..16; cursor 2 gives -2, which clamps
        // to 0..9.
        if (firstVisible < 0) {
            firstVisible = 0;
            lastVisible = 9;
        } else if (lastVisible > 16) {
            lastVisible = 16;
            firstVisible = 7;
        }

        highlightColor = 14483473;
        leftSoftkeyText = 301;
        rightSoftkeyText = 3;
    }

    private static final void handleTeamInput() {
        updateInputMode();
        if ((keyStates[4] & 64) != 0) {
            changeState(-1);
        } else if ((keyStates[4] & 32) != 0) {
            teamPoints = freePoints;

            // pack the six 4-bit stats of each player
            for (int player = 0; player < 16; ++player) {
                byte[] stats = entries[menuPage + player].stats;
                int packed = 0;
                // Six stats of 4 bits each fill 24 bits; stats above 15 are masked. Example: stats
                // 1,2,3,4,5,6 pack to 0x654321.
                for (int stat = 0; stat < 6; ++stat) {
                    packed |= (stats[stat] & 15) << (stat << 2);
                }

                extraValues[player] = packed;
                extraNames[player] = entries[menuPage + player].name;
            }

            openResource("/m");
            readResource(2201, 219);
            closeStream();
            int offset = 0;
            int rating = 0;

            // rate the team per stat against 15 thresholds each
            for (int stat = 0; stat != 5; ++stat) {
                int total = 0;
                for (int player = 0; player != 16; ++player) {
                    total += entries[menuPage + player].stats[stat];
                }

                // This local shadows the static field level, which is left unchanged here.
                int level = 0;
                int end = offset + 15;
                // Counts how many of this stat's 15 threshold bytes, read unsigned, are at or
                // below the squad total, giving a level of 0 to 15. offset keeps advancing across
                // stats, so the five stats use the first 75 bytes of the block.
                for (; end != offset; ++offset) {
                    if ((resourceBytes[offset] & 255) <= total) {
                        ++level;
                    }
                }

                rating |= level << (stat << 2);
            }

            slotData[playerIndex][3] = rating;
            releaseResources();
            saveRoster();
            changeState(-1);
            // The current nextState is pushed before nextState is replaced with 56.
            pushState(nextState);
            nextState = 56;
        } else if ((keyStates[4] & 4112) != 0) {
            lastChoice = cursorIndex;
            changeState(78);
        } else {
            handleInput();
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(155, anchorYAlt);
        }

        drawPlayerList((byte) 4);
        drawBoard(playerIndex, 40, 43, 1 << cursorIndex, false);
        drawHints();
    }

    private static final void enterState78() {
        cursorIndex = 0;
        highlightColor = 8960972;

        // editedStats is filled only once, so edits survive leaving and re-entering this screen.
        if (editedStats == null) {
            animPhase2 = 0;
            scoreSum = 0;
            currentText = entries[lastChoice].name;
            editedStats = new byte[6];
            System.arraycopy(entries[lastChoice].stats, 0, editedStats, 0, 6);

            for (int i = 0; i < 6; i++) {
                byte value;

                // Even counters hold each stat's value and the next odd counter its upper limit:
                // value + pool + 1, capped at 16. Value 5 with freePoints 3 gives 9; value 12 with
                // freePoints 4 gives 16.
                counters[20 + (i << 1)] = value = editedStats[i];
                scoreSum += value;

                if (value + freePoints < 15) {
                    counters[20 + (i << 1) + 1] = value + freePoints + 1;
                } else {
                    counters[20 + (i << 1) + 1] = 16;
                }
            }
        }

        menuItems = menuLists[52];
        initList(85);
        leftSoftkeyText = -1;
        rightSoftkeyText = 3;
    }

    private static final void updatePlayerStats() {
        updateInputMode();

        if (menuItems[cursorIndex] == 101 && menuEvent == 0) {

            /* default start values */

            animPhase2 = scoreSum;

            for (int i = 0; i < 6; i++) {
                counters[20 + (i << 1)] = 0;
                editedStats[i] = 0;

                if (freePoints + animPhase2 < 15) {
                    counters[20 + (i << 1) + 1] = freePoints + animPhase2 + 1;
                } else {
                    counters[20 + (i << 1) + 1] = 16;
                }
            }

            menuEvent = -1;
        } else {
            if (menuEvent == 0 && menuItems[cursorIndex] == 102) {

                /* save */

                freePoints += animPhase2;
                animPhase2 = 0;
                System.arraycopy(editedStats, 0, entries[lastChoice].stats, 0, 6);
                entries[lastChoice].name = currentText;
            }

            processInput(true);

            // Rows 94..99 must sit at list positions 0..5, since cursorIndex picks the stat in
            // editedStats.
            if (menuItems[cursorIndex] >= 94 && menuItems[cursorIndex] <= 99) {
                if ((keyStates[4] & 0x280c) != 0) {
                    editedStats[cursorIndex] = (byte) counters[20 + (cursorIndex << 1)];

                    int sum = 0;

                    for (int i = 0; i < 6; i++) {
                        sum += editedStats[i];
                    }

                    // The pool is what was not spent: scoreSum 20 with stats adding up to 17
                    // leaves 3, which also raises every stat's limit.
                    animPhase2 = scoreSum - sum;
                    int value;

                    for (int i = 0; i < 6; i++) {

                        if ((value = counters[20 + (i << 1)]) + freePoints + animPhase2 < 15) {
                            counters[20 + (i << 1) + 1] = value + freePoints + animPhase2 + 1;
                        } else {
                            counters[20 + (i << 1) + 1] = 16;
                        }
                    }
                }
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(117, anchorYAlt);
            drawTab(18, 42, false);
            drawString(currentText, 20, 25, 6);
            slotIndex[0] = 0;
            appendDigits(0, String.valueOf(freePoints + animPhase2));
            appendChar(0, 2);
            appendIndexedString(0, 27);
            drawBufferText(0, 145, 25, 10, 16777215);
            drawShape(entries[lastChoice].stats, editedStats, 1, menuItems[cursorIndex] == 99);
        }

        drawList(null);
        drawHints();
    }

    private static final void encodeNameIndices() {
        cursorIndex = 0;
        leftSoftkeyText = 301;
        rightSoftkeyText = 3;

        int length;
        char[] chars = new char[length = currentText.length()];

        currentText.getChars(0, length, chars, 0);
        nameIndices = new byte[12];

        // map each character to its position in the alphabet
        for (int i = 0; i < 12 && i < length; i++) {
            int index = 0;

            // The search has no end bound, so every character of currentText must occur in
            // alphabet. Names shorter than 12 leave trailing zeros, which show as alphabet[0] and
            // vanish in the trim on save; characters past 12 are dropped.
            while (alphabet[index++] != chars[i]) {
            }

            nameIndices[i] = (byte) (index - 1);
        }
    }

    private static final void updateNameCursor() {
        updateInputMode();

        if (menuEvent != -1) {
            changeState(-1);

            if (menuEvent == 0) {
                String text = "";

                for (int i = 0; i < 12; i++) {
                    text = new StringBuffer().append(text).append(alphabet[nameIndices[i]]).toString();
                }

                String trimmed;

                // A name that is blank after trimming keeps the previous name.
                if ((trimmed = text.trim()).length() > 0) {
                    currentText = trimmed;
                }
            }

            return;
        }

        if ((keyStates[4] & 0x2008) != 0) {
            cursorIndex = (cursorIndex + 1) % 12;
        } else if ((keyStates[4] & 0x804) != 0) {
            if (cursorIndex == 0) {
                cursorIndex = 12;
            }

            cursorIndex--;
        } else if ((keyStates[4] & 0x8203) != 0) {
            int value = nameIndices[cursorIndex];

            if ((keyStates[4] & 0x8002) != 0) {
                // Letter indices wrap within 0..55, so alphabet must hold at least 56 characters.
                value = (value + 1) % 56;
            } else {
                if (value == 0) {
                    value = 56;
                }

                value--;
            }

            nameIndices[cursorIndex] = (byte) value;
        }

        // Bit 0 alone redraws just the editing strip, not the background and panels.
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawHeading(116, anchorYAlt);
        }

        if (dirtyFlags != 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 70, 176, 65);
            drawBar(70, 135, (byte) 3);
            graphics.setColor(10066329);
            setDataSource(titleFont, titleFontFrames);

            int x = 11;

            // Twelve columns 13 px apart from x = 11; the last starts at 154 and ends at 165.
            for (int i = 0; i < 12; i++) {
                drawString(String.valueOf(alphabet[nameIndices[i]]), x + 5, 107, 33);
                graphics.fillRect(x, 109, 11, 2);

                if (cursorIndex == i) {
                    // Transform 1 mirrors and turns the arrow by 180 degrees, so the upper copy
                    // points the other way from the lower one.
                    graphics.drawRegion(arrowImage, 0, 0, 9, 6, 1, x + 1, 87, 20);
                    graphics.drawImage(arrowImage, x + 1, 113, 20);
                }

                x += 13;
            }

            setDataSource(defaultFont, defaultFontFrames);
        }

        drawHints();
    }

    private static final void enterState80() {
        difficulty = currentRound / 8;
        menuItems = menuLists[53];
        initList(45);

        if (entryNames == null) {
            openResource("/o");
            readResource(0, 23180);
            closeStream();
            entryNames = new String[32];

            int i = 32;

            while (i-- > 0) {
                int offset;

                offset = teamInfo[i];

                try {
                    offset += 149;

                    // Each text begins with a 2-byte big-endian length that readUTF reads again,
                    // so 2 is added to cover it. A text that fails to decode leaves its entry
                    // null.
                    int length = ((resourceBytes[offset] & 255) << 8 | resourceBytes[offset + 1] & 255) + 2;
                    entryNames[i] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, offset, length)));
                } catch (Throwable ignored) {
                    continue;
                }
            }
        }

        releaseResources();
        itemNames = new String[8];
        buildMenu(8, 104);
        rightSoftkeyText = 3;
    }

    private static final void updateLevelSelect() {
        updateInputMode();

        if (moveSelection(4)) {
            buildMenu(8, 104);
        } else {
            processInput(true);

            if (menuEvent == 0) {
                counters[2] = difficulty;
                // The chosen team goes to the slot opposite the player's.
                activeSlot = 1 - playerIndex;

                // Eight levels per page: page 2 with cursor 3 selects level 19.
                int index = (difficulty << 3) + cursorIndex;

                slotIndices[activeSlot] = index;
                openResource("/o");
                readResource(0, 23180);
                closeStream();
                readTeamHeader(activeSlot, teamInfo[index]);
                releaseResources();
                createFlag(activeSlot);
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(115, anchorY);
            fillImageColumns(graphics, background, 0, 38, menuPadding);
            drawAlignedString(105 + difficulty, 88, 38 - menuPadding, 3, 16777215);
            drawCursor(cursorIndex, 30, 138, 35 - menuPadding);
        }

        drawList(itemNames);
        drawHints();
    }

    private static final void enterState82() {
        // A zero stack means nothing to return to, so the start screens are pushed first.
        if (stateStack == 0L) {
            pushStartState();
        }

        GameState.scorers = null;
        GameState.scorerCodes = null;
        GameState.cachedData = null;
        GameState.cachedTable = null;
        clearSession();
        // Aims come in pages of five, and the page opened is the one holding the highest unlocked
        // aim.
        difficulty = (currentRound = level) / 5;
        menuItems = menuLists[57];
        initList(45);

        if (entryNames == null) {
            entryNames = new String[20];

            int i = 20;

            while (i-- > 0) {
                entryNames[i] = new StringBuffer().append("aim ").append(i + 1).toString();
            }
        }

        itemNames = new String[20];
        buildMenu(5, 109);
        rightSoftkeyText = 3;
    }

    private static final void updateAimSelect() {
        updateInputMode();

        if (moveSelection(4)) {
            buildMenu(5, 109);
        } else {
            processInput(true);

            if (menuEvent == 0) {
                int index;

                selectedIndex = index = cursorIndex + difficulty * 5;
                openResource("/m");

                byte[] bytes = readBytes(2476, 198);

                releaseResources();

                int pos = 0;

                // Records are variable length: two 16-bit team offsets, hint, difficulty A,
                // difficulty B, a count byte and count pairs of (entry, position), 8 + 2 * count
                // bytes in all. Skipping walks that many records forward, so the count byte must
                // stay below 128 or the sign-extended shift moves backwards.
                for (; 0 != index; index--) {
                    pos += 7;
                    pos += bytes[pos] << 1;
                    pos++;
                }

                openResource("/o");
                readResource(0, 23180);
                closeStream();
                readTeamHeader(0, (bytes[pos++] & 255) << 8 | bytes[pos++] & 255);
                slotIndices[0] = slotData[0][1];
                createFlag(0);
                readTeamHeader(1, (bytes[pos++] & 255) << 8 | bytes[pos++] & 255);
                slotIndices[1] = slotData[1][1];
                createFlag(1);
                reloadSlots();
                kitChoice[0] = 0;
                kitChoice[1] = 1;
                GameState.scorers = new Slot[5];
                GameState.scorerCodes = new byte[10];
                GameState.scorerCounts[0] = GameState.scorerCounts[1] = 0;
                GameState.goals[0] = GameState.goals[1] = GameState.goals[2] = GameState.goals[3] = 0;
                // Tallies 4 and 5 start at 5 and 0..3 at 0 before the listed entries are placed.
                GameState.goals[4] = GameState.goals[5] = 5;
                aimHint = bytes[pos++];
                aimConcedeLimit = bytes[pos++];
                aimType = bytes[pos++];

                int count = bytes[pos++];

                for (; 0 != count; count--) {
                    byte b;
                    Slot slot;

                    (slot = entries[b = bytes[pos++]]).team = b / 16;
                    GameState.placeSlot(slot.team, slot, bytes[pos++]);
                }

                releaseResources();
                setDataSource(defaultFont, defaultFontFrames);
                slotIndex[1] = 0;

                if (0 != aimHint) {
                    appendIndexedString(1, 278 + aimHint);
                    appendChar(1, 0);

                    if (GameState.goals[0] < GameState.goals[1]) {
                        appendIndexedString(1, 292);
                    } else {
                        appendIndexedString(1, 293);
                    }

                    appendChar(1, 0);
                }

                appendIndexedString(1, 287 + aimType);
                appendChar(1, 0);
                appendIndexedString(1, 284 + (aimConcedeLimit >> 1));
            }
        }

        drawBackground(0, 6715272);
        drawHeading(278, anchorY);
        fillImageColumns(graphics, background, 0, 38, menuPadding);
        drawAlignedString(105 + difficulty, 88, 38 - menuPadding, 3, 16777215);
        drawCursor(cursorIndex, 30, 138, 35 - menuPadding);
        drawList(itemNames);
        drawHints();
    }

    private static final void enterState83() {
        if (menuEvent == -1) {
            paused = true;
            stateStack = 0L;
            loadMenuImages(true);
            rightSoftkeyText = -1;

            if (challengeWon) {
                slotIndex[0] = 0;
                appendIndexedString(0, 283);

                // An aim unlocks the next one only when the highest unlocked aim is won, and never
                // past 19, so at most 20 aims open.
                if (level < 19 && selectedIndex == level) {
                    level++;
                    saveConfig();
                }

                Effects.play(8);
            } else {
                slotIndex[0] = 0;
                appendIndexedString(0, 282);
                Effects.play(9);
            }
        } else {
            rightSoftkeyText = 3;
        }

        setDataSource(titleFont, titleFontFrames);

        int width = tableStringWidth(278);

        setDataSource(defaultFont, defaultFontFrames);
        // Centres label, a 6 px gap and the 22 px number box on x = 88. With a label 40 px wide
        // the box starts at 88 - 34 + 43 + 3 = 100 and the label ends at 94.
        animPhase2 = 88 - (width + 6 + 22 >> 1) + width + 3;
        (layoutValues = new int[7])[0] = -1;
        layoutValues[1] = 9;
        layoutValues[4] = getBufferHeight(1);
        layoutValues[5] = 132;
        layoutValues[6] = 48;

        // Text shorter than the 48 px clip is centred on y = 156 with VCENTER | LEFT; longer text
        // starts at the clip top, y = 132, with TOP | LEFT.
        if (layoutValues[4] < layoutValues[6]) {
            layoutValues[2] = 156;
            layoutValues[3] = 6;
        } else {
            layoutValues[2] = 132;
            layoutValues[3] = 20;
        }

        menuTimer = 30;
        leftSoftkeyText = 301;
    }

    private static final void updateRoundResult() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);

            return;
        }

        if (menuEvent == 0) {
            // With an empty stack, screen 82 is pushed and 56 opened, so 82 is reached when 56
            // returns.
            if (stateStack == 0L) {
                pushState(82);
                nextState = 56;
            } else {
                changeState(6);
            }

            return;
        }

        tickMenuItem(0);

        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            graphics.setColor(15658734);
            graphics.fillRect(animPhase2 + 3, anchorY - 8, 22, 16);
            graphics.setColor(7829367);
            graphics.fillRect(animPhase2 + 4, anchorY - 7, 20, 14);
            graphics.setColor(13421772);
            graphics.fillRect(animPhase2 + 5, anchorY - 6, 18, 6);
            graphics.setColor(11184810);
            graphics.fillRect(animPhase2 + 5, anchorY, 18, 6);
            setDataSource(titleFont, titleFontFrames);
            drawAlignedString(278, animPhase2 - 3, anchorY, 10, 16777215);
            drawString(String.valueOf(selectedIndex + 1), animPhase2 + 14, anchorY, 3);
            setDataSource(defaultFont, defaultFontFrames);
            drawTopBar();
            drawBottomBar();

            if (0L == stateStack) {
                setDataSource(titleFont, titleFontFrames);
                drawBufferText(0, 88, 81, 3, 16777215);
                setDataSource(defaultFont, defaultFontFrames);
            } else {
                graphics.setColor(7829367);
                graphics.fillRect(0, 48, 176, 53);
                drawBar(48, 101, (byte) 0);
                drawBoard(0, 44, 74, 0, false);
                drawBoard(1, 132, 74, 0, true);
            }

            if (!paused) {
                fillImageColumns(graphics, background, 0, 121, menuPadding);
                drawAlignedString(103, 88, 121 - menuPadding, 3, 16777215);
            }
        }

        if (!paused) {
            graphics.setColor(2236962);
            graphics.fillRect(2, 131, 172, 50);

            graphics.setClip(0, layoutValues[5], 176, layoutValues[6]);
            drawBufferText(1, layoutValues[1], layoutValues[2], layoutValues[3], 16777215);
            // Restores the full 176 x 204 clip so later drawing is not cut to the text box.
            graphics.setClip(0, 0, 176, 204);
        }

        drawHints();
    }

    private static final void enterPauseMenu() {
        if (matchMode == 64 && previousScreen == 61) {
            savedPaintCount = paintCount;
        }

        extraHeight = 0;

        if (matchMode == 16) {
            if (savedMatchMode == -1) {
                menuItems = menuLists[19];
            } else {
                menuItems = menuLists[18];
            }
        } else if ((matchMode & 132) != 0) {
            menuItems = menuLists[17];
        } else {
            if (matchMode == 32) {
                menuItems = menuLists[20];
                setSlotLocked(85, GameState.moveCount > 2);
            } else if (matchMode == 64) {
                menuItems = menuLists[21];
            } else {
                menuItems = menuLists[16];
                // The option stays locked unless it is the player's turn, a slot is selected whose
                // selection or score index is 3, 7 or 8, and the player's side counter is 0.
                setSlotLocked(85, GameState.currentPlayer != playerIndex || GameState.selectedSlot == null || (GameState.selectedSlot.selectionIndex != 8 && GameState.selectedSlot.scoreIndex != 8 && GameState.selectedSlot.selectionIndex != 3 && GameState.selectedSlot.scoreIndex != 3 && GameState.selectedSlot.selectionIndex != 7 && GameState.selectedSlot.scoreIndex != 7) || Slot.sideCounters[3 + playerIndex] > 0);
            }

            if (GameState.itemCount > 0 && GameState.items != null) {
                setSlotLocked(63, false);
            } else {
                setSlotLocked(63, true);
            }
        }

        // Keys 32, 64 and 128 share one label; 224 is their mask.
        if ((matchMode & 224) != 0) {
            setSlotValue(62, 44);
        } else if (matchMode == 4) {
            setSlotValue(62, 334);
        } else if (matchMode == 16) {
            setSlotValue(62, 335);
        } else {
            setSlotValue(62, 333);
        }

        initList(-1);
        rightSoftkeyText = 3;
        framesPerSecond = 12;
        // The same bits are set by every full board redraw here.
        dirtyFlags |= 208;
        menuTimer = 0;
    }

    private static final void updatePauseMenu() {
        if (matchMode == 32) {
            // Once the count reaches 0, the list input is enabled again.
            if (menuTimer > 0) {
                menuTimer--;
            } else {
                rightSoftkeyText = 3;
            }
        }

        if (menuTimer == 0) {
            updateInputMode();

            if (menuEvent == 0 && menuItems[cursorIndex] == 89) {
                menuTimer = 16;
                menuEvent = -1;
                rightSoftkeyText = -1;
                leftSoftkeyText = -1;

                byte[] data;

                (data = new byte[9])[0] = (byte) GameState.phase;
                data[1] = (byte) GameState.round;
                data[2] = (byte) (GameState.score >> 8);
                data[3] = (byte) GameState.score;
                data[4] = (byte) slotAlt[playerIndex];
                data[5] = (byte) (slotData[playerIndex][0] >> 8);
                data[6] = (byte) slotData[playerIndex][0];
                data[7] = (byte) GameState.selectedSlot.id;
                data[8] = (byte) counters[2];
                saveRecord("fkcp", data, 9);
                // Bit 16 of flags is set and written with the header after the record is saved.
                flags |= 16;
                saveConfig();
            } else {
                processInput(true);
            }
        }

        if ((dirtyFlags & ~1) != 0) {
            GameState.drawBoard();
            drawBottomLabel(309);
        }

        drawList(null);

        // For 16 frames after saving, the notice is drawn and input is ignored; with key 32 the
        // count then falls one per frame.
        if (menuTimer > 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 87, 176, 30);
            drawBar(87, 117, (byte) 0);
            drawIndexedText(98, 88, 102, 3, -1, 0);
        }

        drawHints();
    }

    private static final void enterState61() {
        stateStack = 0L;
        framesPerSecond = 11;
        GameState.roundOver = false;
        GameState.optionDisabled = counters[8] == 0;
        dirtyFlags |= 208;

        if ((matchMode & 148) == 0) {
            if (GameState.resultCode == 0 || GameState.resultCode == 16) {
                Effects.play(5, true);

                return;
            }

            if (GameState.resultType == 3 && 0 != (GameState.resultFlags & 12)) {
                Effects.play(5, false);

                return;
            }
        }
    }

    private static final void runMatch() {
        // gameOver wins over roundOver. The change only sets nextState, so the step and board
        // drawing still run this frame.
        if (GameState.gameOver) {
            changeState(62);
        } else if (GameState.roundOver) {
            changeState(60);
        }

        GameState.step();
        GameState.drawBoard();
    }

    private static final void enterState62() {
        framesPerSecond = 11;
        dirtyFlags |= 208;
    }

    private static final void handleSelect() {
        if (GameState.gameOver) {
            GameState.drawBoard();
        } else {
            changeState(-1);
        }
    }

    private static final void enterState64() {
        openResource("/0");
        readInto(defaultFontFrames, 5854, 127);
        (defaultFont = new BitmapFont(1, readBytes(5981, 508), null)).setImage(0, loadImageAt(6489, 1056));

        defaultFont.tables[0] = readBytes(7545, 456);
        defaultFont.buildTable(0);
        setDataSource(defaultFont, defaultFontFrames);
        releaseResources();
        currentText = null;

        slotIndex[0] = 0;
        slotIndex[1] = 0;
        openResource("/disclaimer");

        if (resourceStream != null) {
            try {
                byte[] data = new byte[resourceStream.available()];

                resourceStream.read(data);
                currentText = new String(data);
            } catch (IOException ignored) {
            }
        }

        releaseResources();

        // Without a disclaimer resource the screen is skipped to state 84.
        if (currentText == null) {
            changeState(84);

            return;
        }

        int lastSpace = 0;
        int lastBreak = 0;
        int length = currentText.length();

        // strip carriage returns, turn line feeds into '|' and wrap lines wider than 165 pixels
        for (int i = 0; i < length; i++) {
            // A carriage return is cut out and the character after it is checked at the same
            // index, so CR LF leaves a single '|'.
            if (currentText.indexOf(13, i) == i) {
                length = (currentText = new StringBuffer().append(currentText.substring(0, i)).append(currentText.substring(i + 1, length)).toString()).length();
            }

            if (currentText.indexOf(10, i) == i) {
                length = (currentText = new StringBuffer().append(currentText.substring(0, i)).append('|').append(currentText.substring(i + 1, length)).toString()).length();
                lastBreak = i;
            } else if (currentText.charAt(i) == ' ' || currentText.charAt(i) == '|') {
                int indexOf = currentText.indexOf(32, lastSpace + 1);
                String segment = currentText.substring(lastBreak, indexOf);

                // When the text from the last break to the next space is wider than 165 px, the
                // previous space becomes '|' and starts a new line.
                if (textWidth(segment) > 165) {
                    lastBreak = lastSpace;
                    currentText = new StringBuffer().append(currentText.substring(0, lastBreak)).append('|').append(currentText.substring(lastBreak + 1, length)).toString();
                }

                lastSpace = indexOf;
                i = indexOf;
            }
        }

        // The text stays up for 36 frames before state 2 opens.
        menuTimer = 36;
    }

    private static final void paintDisclaimer() {
        // With no text, only a white screen is drawn and the timer does not run.
        if (currentText == null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);

            return;
        }

        if (dirtyFlags != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            drawBufferText(0, 88, 102, 3, 0);
        }


        if (--menuTimer < 0) {
            changeState(2);
        }
    }

    private static final void updateState75() {
        updateInputMode();

        if (menuEvent == 0) {
            changeState(26);
            // changeState(26) pushes the current screen and popState drops it again, so 26
            // replaces this screen with no way back to it.
            popState();
        } else if (menuEvent == 1) {
            changeState(-1);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawHeading(140, anchorY);
            slotIndex[1] = 0;
            appendIndexedString(1, 102);
            drawMessage(102 - (extraHeight >> 1));
        }

        drawHints();
    }

    public static final void changeState(int newState) {
        if (newState == -1) {
            // -1 returns to the screen saved by the last push; any other value also saves the
            // current screen so a later -1 comes back here.
            nextState = popState();
        } else {
            nextState = newState;
            pushState(currentScreen);
        }
    }

    // state stack packed into a long, 7 bits per entry
    private static final void pushState(int state) {
        // The screen stack lives in one long, 7 bits per entry, newest in the low bits, so states
        // must be 0..127 and only nine entries fit in 63 bits; a deeper push shifts the oldest
        // out. Pushing 4 then 5 gives (4 << 7) | 5 = 517.
        stateStack = stateStack << 7 | state;
    }

    private static final int popState() {
        // An empty stack is 0 and pops as state 0, so a pushed state 0 cannot be told apart from
        // an empty stack.
        int state = (int) (stateStack & 127L);

        stateStack >>>= 7;

        return state;
    }

    private static final void pushStartState() {
        stateStack = 0L;
        pushState(4);

        // State 5 sits above 4, so popping from 5 returns to 4.
        if ((matchMode & 6123) != 0) {
            pushState(5);
        }

        loadCompetitionLogo();
    }

    public final void run() {
        repaint();

        // One frame lasts 1000 / framesPerSecond ms (12 gives 83 ms, 11 gives 90 ms), so framesPerSecond
        // must never be 0; the loop spins until then and leaves clockBase at the time it stopped.
        long nextTime = clockBase + 1000 / framesPerSecond;

        Thread.yield();

        while ((clockBase = System.currentTimeMillis()) < nextTime) {
        }
    }

    /**
     * Each call is one frame. First the exit and entry actions of a pending state change run, then
     * the current screen's update, then the back buffer is copied to the screen.
     */
    public final void paint(Graphics g) {
        graphics = g;
        paintCount++;

        // From here on the shared graphics field points at the back buffer, so every drawing
        // helper renders off screen. oldGraphics keeps the screen context passed in.
        backGraphics = backBuffer.getGraphics();
        Graphics oldGraphics = graphics;
        graphics = backGraphics;

        // Key bookkeeping: [0] holds the keys down now and [3] its complement. [4] keeps only
        // press bits whose key is still down, and [9] keeps only bits whose key is up. [5] and [6]
        // are one-frame signals, so they are cleared before they are recomputed.
        keyStates[0] = keyState;
        keyStates[3] = ~keyStates[0];
        keyStates[4] &= keyStates[0];
        keyStates[9] &= keyStates[3];
        keyStates[5] = 0;
        keyStates[6] = 0;

        // [7] remembers the last key pattern seen. While the same pattern stays down, [8] is still
        // 0, so [6] repeats it from the second held frame on. A re-press after only one or two
        // idle frames also sets [6].
        if (keyStates[4] != 0) {
            if (keyStates[4] != keyStates[7]) {
                keyStates[7] = keyStates[4];
            }
            else if (keyStates[8] < 3) {
                keyStates[6] = keyStates[7];
            }

            keyStates[8] = 0;
        }
        else {
            // [8] counts idle frames since the last press. [5] fires exactly once, on the third
            // idle frame, with the last pattern. For example, a tap followed by three idle frames
            // gives one [5], and further idle frames give no more.
            keyStates[8]++;

            if (keyStates[8] == 3) {
                keyStates[5] = keyStates[7];
            }
        }

        int heldKeys;

        // [1] latches the held keys that fall in this mask and keeps them for 8 idle frames after
        // release. [2] counts 8 down to 0, and [1] is cleared on the ninth idle frame.
        if ((heldKeys = keyStates[0] & 0x1ef0f) != 0) {
            keyStates[1] = heldKeys;
            keyStates[2] = 8;
        }
        else if (keyStates[2] != 0) {
            keyStates[2]--;
        }
        else {
            keyStates[1] = 0;
        }

        // A state change runs the exit code of the old state before currentScreen changes, so exit
        // code can still read both states. Exit code may redirect nextState, and entry uses the
        // redirected value.
        if (nextState != currentScreen) {

            switch (currentScreen) {
                case 1:
                    gameType = 1;
                    saveConfig();

                    break;

                case 2:
                    pitchImage = null;
                    crowdImage = null;
                    // The pitch and crowd images are dropped before the menu assets load, so both
                    // sets are never referenced at once.
                    loadCommonResources();
                    loadMenuImages(true);

                    break;

                case 3:
                    scoreImage = null;

                    break;

                case 5:
                    loadTeamData();

                    break;

                case 6:
                    currentText = null;
                    clearBuffer(0);
                    keyState = 0;

                    break;

                case 13:
                    saveConfig();

                    break;

                case 15:
                    // Resources are released only when leaving for state 60.
                    if (nextState == 60) {
                        releaseAll();
                    }

                    break;

                case 19:
                case 20:
                    layoutValues = null;

                    break;

                case 21:
                    layoutValues = null;

                    break;

                case 25:
                case 50:
                    currentText = null;
                    clearBuffer(1);

                    // No game starts when the screen was left with a nonzero menuEvent or was
                    // entered from state 4 (previousScreen still holds the state before this one).
                    if (menuEvent == 0 && previousScreen != 4) {
                        startGame(true);

                        if (demoMode && (demoType != 2) && (currentScreen != 25)) {
                            pushState(nextState);
                            nextState = 23;
                        }
                    }

                    break;

                case 26:
                    saveConfig();

                    // Entry loads menuBgImage only for matchMode up to 128, so it is kept for
                    // keys with any 0xf00 bit.
                    if ((matchMode & 0xf00) == 0) {
                        menuBgImage = null;
                    }

                    break;

                case 27:
                    exitStage();

                    break;

                case 28:
                    Effects.stop();

                    if (menuEvent == 0) {
                        if (screenMode == 0) {
                            slotAlt[playerIndex] = 0;

                            break;
                        }

                        if (matchMode == 2048) {
                            if (4 == screenMode) {
                                // In screenMode 4 this blocks the paint thread for 350 before
                                // effect 7; an interruption only shortens the wait.
                                try {
                                    Thread.sleep(350L);
                                } catch (Exception ignored) {
                                }

                                Effects.playEffect(7);
                            }

                            competitionLogo = null;
                            loadCompetitionLogo();
                        }
                    }

                    break;

                case 31:
                    releaseResources();

                    break;

                case 32:
                case 33:
                    if (menuEvent == 0) {
                        titleTextId = menuItemData[menuItems[cursorIndex] * 3];
                        slotAlt[playerIndex] = getModeIndex();
                        currentRound = 0;
                    }

                    break;

                case 34:
                    if (menuEvent == 0) {
                        clearSession();
                    }


                    break;

                case 35:
                    boardImage = null;

                    break;

                case 40:
                    if (menuEvent == 0) {
                        int value;

                        if (!demoMode) {
                            // Only even entries of lookupTable are used, indexed by animPhase2.
                            value = lookupTable[animPhase2 << 1];
                        } else if (demoType != 1) {
                            value = 9;
                        } else {
                            value = 10;
                        }

                        // With no data in the user's slot the value goes there; otherwise it goes
                        // to activeSlot.
                        if (slotData[playerIndex] == null) {
                            slotAlt[playerIndex] = value;

                            break;
                        }

                        slotAlt[activeSlot] = value;
                    }

                    break;

                case 43:
                    if (menuEvent == 0 && menuItems[cursorIndex] == 76) {
                        GameState.selectMode(3);
                    }

                    break;

                case 45:
                    layoutValues = null;

                    break;

                case 46:
                    if (nextState == 60) {
                        releaseAll();
                    }

                    break;

                case 47:
                    setSlotLocked(62, false);

                    if (menuEvent == 1) {
                        GameState.setPaused(true);
                        releaseAll();
                    }

                    break;

                case 51: {
                    short item;

                    if (((item = menuItems[cursorIndex]) != 68) && (item != 69) && (item != 0)) {
                        stateStack = 0L;

                        if (demoMode && (demoType != 2)) {
                            pushState(nextState);
                            nextState = 23;
                        }

                        if (matchMode == 4096) {
                            if ((flagBits & 4) == 0 && (GameState.resultFlags & 1) == playerIndex
                                    && slotIndices[activeSlot] == currentRound) {
                                // The counter stops at 31. Reaching it sets flagBits bit 4, which
                                // blocks further advances.
                                if (currentRound < 31) {
                                    currentRound++;
                                } else {
                                    flagBits |= 4;
                                }

                                teamPoints += 5;
                                saveRoster();

                                pushState(nextState);
                                pushState(56);
                                nextState = 52;
                            }
                        } else if ((matchMode & 0xf00) != 0) {
                            int savedRound = currentRound;
                            byte savedFlags = 0;
                            int outcome;

                            // The knockout path runs only when matchMode has neither 0x100 nor
                            // 0x400 set and competitionFlags bit 1 is clear. Every other competition
                            // falls through to the league path below.
                            if ((matchMode & 0x500) == 0 && (competitionFlags & 1) == 0) {
                                // knockout rounds: play every pairing of this round
                                savedFlags = competitionFlags;
                                int result = 0;
                                // Each match gets 8 bytes. [0] is the winner team id, or -1 while
                                // undecided. [1] holds the 0x30 bits of the result. [2] and [3]
                                // are home and away goals, [4] and [5] are shoot-out counts, and
                                // [6] and [7] are the two sides' accumulated goals.
                                roundResults = new byte[matchCount << 3];

                                for (int match = 0; matchCount != match; match++) {
                                    int base = match << 3;
                                    byte home = displayOrder[match << 1];
                                    byte away = displayOrder[(match << 1) + 1];
                                    int winner = -1;

                                    // The match at index userMatch was played by the user, so
                                    // its goals come from GameState.goals instead of being
                                    // generated. playerIndex and activeSlot each pick side 0 or 1
                                    // of that match.
                                    if (userMatch == match) {
                                        byte opponent = displayOrder[(userMatch << 1) + activeSlot];
                                        int ownRow = currentIndex * 3;
                                        int opponentRow = opponent * 3;

                                        roundResults[base + 2 + playerIndex] = GameState.goals[playerIndex];
                                        roundResults[base + 4 + playerIndex] = (byte)
                                                ((GameState.goals[2 + playerIndex] & 0xff)
                                                        + GameState.goals[4 + playerIndex]);
                                        teamStats[ownRow + 1 + playerIndex] += GameState.goals[playerIndex];

                                        roundResults[base + 2 + activeSlot] = GameState.goals[activeSlot];
                                        roundResults[base + 4 + activeSlot] = (byte)
                                                ((GameState.goals[2 + activeSlot] & 0xff)
                                                        + GameState.goals[4 + activeSlot]);
                                        teamStats[opponentRow + 1 + activeSlot] += GameState.goals[activeSlot];

                                        // With competitionFlags bit 4 set, a tie is only settled while
                                        // bit 8 is also set. Otherwise the goals stay accumulated
                                        // in rows +1 and +2 and the winner stays -1.
                                        if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) {
                                            int winnerRow;

                                            if ((GameState.resultFlags & 1) == playerIndex) {
                                                winnerRow = ownRow;
                                                winner = currentIndex;
                                            } else {
                                                winnerRow = opponentRow;
                                                winner = opponent;
                                                result = 1;
                                            }

                                            roundResults[base + 1] = (byte) (GameState.resultFlags & 0x30);
                                            roundResults[base + 6 + playerIndex] = (byte)
                                                    (teamStats[ownRow + 1] + teamStats[ownRow + 2]);
                                            roundResults[base + 6 + activeSlot] = (byte)
                                                    (teamStats[opponentRow + 1] + teamStats[opponentRow + 2]);
                                            // Each team owns 3 teamStats entries: [row] counts
                                            // ties won, and [row+1] and [row+2] add up goals
                                            // scored as home and as away. The totals restart at 0
                                            // once a team wins a tie.
                                            teamStats[winnerRow]++;
                                            teamStats[winnerRow + 1] = 0;
                                            teamStats[winnerRow + 2] = 0;
                                        }

                                        addMatchStats();
                                    } else {
                                        int[] scores = new int[10];
                                        int homeRow = home * 3;
                                        int awayRow = away * 3;
                                        simulateMatch(home, away, scores);

                                        roundResults[base + 2] = (byte) scores[0];
                                        teamStats[homeRow + 1] += (short) scores[0];

                                        roundResults[base + 3] = (byte) scores[1];
                                        teamStats[awayRow + 2] += (short) scores[1];

                                        // When isGameOver() holds, the tie is settled by
                                        // compareNodes on the accumulated rows, and -1 means a
                                        // draw (2). Otherwise a single result decides the tie, but
                                        // only while flag 4 is clear.
                                        if (isGameOver()) {
                                            if ((winner = compareNodes(homeRow, awayRow, null)) == -1) {
                                                winner = 2;
                                            }
                                        } else if ((competitionFlags & 4) == 0) {
                                            if (scores[0] > scores[1]) {
                                                winner = 0;
                                            } else if (scores[0] < scores[1]) {
                                                winner = 1;
                                            } else {
                                                winner = 2;
                                            }
                                        }

                                        if (winner == 2) {
                                            // draw: decide by a shoot-out weighted with both teams' strength
                                            int homeStrength = teamInfo[home * 3 + 2];
                                            int awayStrength = teamInfo[away * 3 + 2];
                                            int homeSum = 5;
                                            int awaySum = 5;

                                            // Each strength word packs five 4-bit values, and each
                                            // side starts from a base of 5. For example, 0x12345
                                            // adds 5+4+3+2+1, giving homeSum 20.
                                            for (int shift = 0; shift < 5; shift++) {
                                                homeSum += homeStrength >> (shift << 2) & 0xf;
                                                awaySum += awayStrength >> (shift << 2) & 0xf;
                                            }

                                            int pick = GameMath.random(homeSum + awaySum);
                                            int low;
                                            int high = (low = GameMath.random(8)) + 1;

                                            if (low < 4) {
                                                high += GameMath.random(2);
                                            }

                                            // The home side gets the higher shoot-out count when
                                            // pick falls below homeSum. The loser gets low and the
                                            // winner gets low+1, plus an extra GameMath.random(2) when
                                            // low is under 4.
                                            if (pick < homeSum) {
                                                scores[3] = low;
                                                scores[2] = high;
                                            } else {
                                                scores[2] = low;
                                                scores[3] = high;
                                            }

                                            roundResults[base + 4] = (byte) scores[2];
                                            roundResults[base + 5] = (byte) scores[3];

                                            // 16 and 17 carry bit 0x10, which marks a shoot-out
                                            // result, and the low bit gives the side. A draw value
                                            // of 2 therefore never reaches the side test below.
                                            if (scores[2] > scores[3]) {
                                                winner = 16;
                                            } else {
                                                winner = 17;
                                            }
                                        }

                                        if (winner != -1) {
                                            roundResults[base + 6] = (byte) (teamStats[homeRow + 1] + teamStats[homeRow + 2]);
                                            roundResults[base + 7] = (byte) (teamStats[awayRow + 1] + teamStats[awayRow + 2]);
                                            roundResults[base + 1] = (byte) (winner & 0x30);

                                            int winnerRow;

                                            // The winner starts as a side code (0, 1, 16 or 17)
                                            // and is turned into a team id here, before being
                                            // stored at [base].
                                            if ((winner & 1) == 0) {
                                                winner = home;
                                                winnerRow = homeRow;
                                            } else {
                                                winner = away;
                                                winnerRow = awayRow;
                                            }

                                            teamStats[winnerRow]++;
                                            teamStats[winnerRow + 1] = 0;
                                            teamStats[winnerRow + 2] = 0;
                                        }

                                        addSimulatedScorers(scores, home, away);
                                    }

                                    // This stays -1 when flag 4 holds the tie open.
                                    roundResults[base] = (byte) winner;
                                }

                                // result 0 means the user is still in the competition, 1 means the
                                // user's opponent won, and 2 means the last round (roundLimit) was
                                // reached.
                                if (result == 0) {
                                    advanceRound(true);

                                    if (currentRound == roundLimit) {
                                        result = 2;
                                    }
                                }

                                sortPlayerStats();
                                compactPlayerStats(false);
                                outcome = result;
                            } else {
                                // league rounds: play every pairing and re-sort the tables
                                roundResults = new byte[matchCount << 3];

                                for (int match = 0; matchCount != match; match++) {
                                    int base = match << 3;
                                    byte home = displayOrder[match << 1];
                                    byte away = displayOrder[(match << 1) + 1];

                                    // League matches never record a winner.
                                    roundResults[base] = -1;

                                    if (userMatch == match) {
                                        roundResults[base + 2] = GameState.goals[0];
                                        roundResults[base + 3] = GameState.goals[1];

                                        addMatchResult(home * 7, away * 7, GameState.goals[0],
                                                GameState.goals[1]);

                                        addMatchStats();

                                        if ((competitionFlags & 2) != 0) {
                                            addHeadToHead(home, away, GameState.goals[0],
                                                    GameState.goals[1]);
                                        }
                                    } else {
                                        int[] scores = new int[10];
                                        simulateMatch(home, away, scores);
                                        roundResults[base + 2] = (byte) scores[0];
                                        roundResults[base + 3] = (byte) scores[1];

                                        addMatchResult(home * 7, away * 7, (short) scores[0], (short) scores[1]);
                                        addSimulatedScorers(scores, home, away);

                                        if ((competitionFlags & 2) != 0) {
                                            addHeadToHead(home, away, (short) scores[0], (short) scores[1]);
                                        }
                                    }
                                }

                                int result = 0;

                                if ((competitionFlags & 1) != 0) {
                                    // In group mode teams come in groups of 4 and each group is
                                    // sorted on its own. For example, activeTeamCount 32 gives 8
                                    // groups.
                                    int groups = activeTeamCount >> 2;

                                    for (int group = 0; groups != group; group++) {
                                        int first = group << 2;

                                        sortStandings(first, first + 4);
                                    }

                                    // This rounds currentIndex down to its group's first slot; 13
                                    // gives 12.
                                    int groupStart = currentIndex >> 2 << 2;

                                    // This test runs before currentRound is incremented, so it applies
                                    // in round groupStageRounds-1. The user is out unless it holds one of
                                    // the first two teamOrder places of its group.
                                    if (currentRound == groupStageRounds - 1 && teamOrder[groupStart] != currentIndex
                                            && teamOrder[groupStart + 1] != currentIndex) {
                                        result = 1;
                                    }
                                } else {
                                    sortStandings(0, activeTeamCount);
                                }

                                if (result == 0) {
                                    if (((matchMode & 0x100) != 0) && ((competitionFlags & 4) != 0)) {
                                        // This toggles bit 8 and leaves every other bit alone. For
                                        // example, 0x0C becomes 0x04, and 0x04 becomes 0x0C.
                                        competitionFlags = (byte)
                                                ((competitionFlags & -9) | ((competitionFlags & 8) ^ 8));
                                    }

                                    if (++currentRound == roundLimit) {
                                        if (teamOrder[0] == currentIndex && (matchMode != 1024 || inTopTier)) {
                                            result = 2;
                                        } else if (matchMode == 1024) {
                                            // For matchMode 1024, tierChanged is set by the
                                            // first two places without inTopTier, or by places 14
                                            // and 15 with inTopTier. Any other finish ends the
                                            // season with result 0 instead of 1.
                                            if ((!inTopTier && ((teamOrder[0] == currentIndex) || (teamOrder[1] == currentIndex)))
                                                    || (inTopTier
                                                            && ((teamOrder[15] == currentIndex)
                                                                    || (teamOrder[14] == currentIndex)))) {
                                                tierChanged = true;
                                            }
                                        } else {
                                            result = 1;
                                        }
                                    }
                                }

                                sortPlayerStats();
                                compactPlayerStats(false);
                                outcome = result;
                            }

                            // Any final outcome marks the competition finished and clears its
                            // stored records instead of saving progress.
                            if (outcome != 0) {
                                competitionOver = true;
                                clearRecordStores(false);
                            }

                            if (outcome == 1) {
                                nextState = 54;
                            }

                            pushState(nextState);
                            nextState = 56;

                            if (outcome != 1) {
                                if (outcome == 0) {
                                    // save the competition progress
                                    int checkCount;

                                    if (playerStats == null) {
                                        checkCount = 0;
                                    } else {
                                        checkCount = playerStats.length;
                                    }

                                    // The fixed part is 4 header bytes, 2 per opponent, 1 count
                                    // byte and 4 per playerStats entry. For example, 16 opponents
                                    // and 2 entries give 4+32+1+8 = 45.
                                    int size = 4 + (allTeamCount << 1) + 1 + (checkCount << 2);
                                    int length;
                                    int flag;
                                    String name;

                                    if (matchMode == 256) {
                                        length = size + activeTeamCount * 6;
                                        flag = 1;
                                        name = "lg";
                                    } else if (matchMode == 1024) {
                                        // The league layout reserves activeTeamCount*6 bytes for
                                        // writeTable. This one also reserves the 2 bytes per team
                                        // and the inTopTier byte that this branch writes itself.
                                        length = size + ((activeTeamCount << 3) + 1);
                                        flag = 4;
                                        name = "sc";
                                    } else {
                                        if ((competitionFlags & 1) != 0) {
                                            if ((competitionFlags & 2) != 0) {
                                                size += headToHead.length;
                                            }

                                            length = size + activeTeamCount * 6;
                                        } else {
                                            if ((competitionFlags & 0x20) != 0) {
                                                size += teamOrder.length;
                                            }

                                            length = size + allTeamCount * 3;
                                        }

                                        if (matchMode == 512) {
                                            flag = 2;
                                            name = "cup";
                                        } else {
                                            flag = 8;
                                            name = "uefa";
                                        }
                                    }

                                    byte[] v = new byte[length];
                                    int p = 0;

                                    // counters[2] is loaded as a 2-bit value and shares byte 0
                                    // with the low nibble of screenMode. Byte 0 is read back the
                                    // same way at startup.
                                    v[p++] = (byte) (((screenMode & 0xf) << 4) + counters[2]);
                                    v[p++] = (byte) currentRound;
                                    v[p++] = competitionFlags;
                                    v[p++] = (byte) currentIndex;

                                    // Team ids are stored big-endian in 16 bits, one per opponent,
                                    // taken from the first entry of each teamInfo row.
                                    for (int i = 0; allTeamCount != i; i++) {
                                        int row = i * 3;
                                        v[p++] = (byte) (teamInfo[row] >> 8);
                                        v[p++] = (byte) teamInfo[row];
                                    }

                                    int end;

                                    if (matchMode == 256) {
                                        end = writeTable(v, p);
                                        leagueSize = length;
                                    } else if (matchMode == 1024) {
                                        for (int i = 0; activeTeamCount != i; i++) {
                                            v[p++] = (byte) (otherTierIds[i] >> 8);
                                            v[p++] = (byte) otherTierIds[i];
                                        }

                                        if (inTopTier) {
                                            v[p++] = 15;
                                        } else {
                                            v[p++] = 0;
                                        }

                                        end = writeTable(v, p);
                                        scSize = length;
                                    } else {
                                        if ((competitionFlags & 1) != 0) {
                                            if ((competitionFlags & 3) == 3) {
                                                for (int i = 0; i < headToHead.length; i++) {
                                                    v[p++] = headToHead[i];
                                                }
                                            }

                                            end = writeTable(v, p);
                                        } else {
                                            if ((competitionFlags & 0x20) != 0) {
                                                for (int i = 0; i < teamOrder.length; i++) {
                                                    v[p++] = teamOrder[i];
                                                }
                                            }

                                            // The knockout layout stores teamStats as single
                                            // bytes, so values above 127 wrap when read back.
                                            for (int i = 0; allTeamCount != i; i++) {
                                                int row = i * 3;
                                                v[p++] = (byte) teamStats[row];
                                                v[p++] = (byte) teamStats[row + 1];
                                                v[p++] = (byte) teamStats[row + 2];
                                            }

                                            end = p;
                                        }

                                        if (matchMode == 512) {
                                            cupSize = length;
                                        } else {
                                            uefaSize = length;
                                        }
                                    }

                                    // The entry count is stored as one byte and each entry as 4
                                    // big-endian bytes. The length above reserves exactly these
                                    // 1+4*checkCount bytes.
                                    v[end++] = (byte) checkCount;

                                    for (int i = 0; checkCount != i; ++i) {
                                        v[end++] = (byte) (playerStats[i] >> 24);
                                        v[end++] = (byte) (playerStats[i] >> 16);
                                        v[end++] = (byte) (playerStats[i] >> 8);
                                        v[end++] = (byte) playerStats[i];
                                    }

                                    flags |= flag;

                                    saveRecord(name, v, length);
                                    saveConfig();

                                    // The saved record keeps competitionFlags as they stood after the
                                    // round, but the in-memory flags go back to the value captured
                                    // before the knockout loop.
                                    if ((matchMode & 0xa00) != 0 && (competitionFlags & 1) == 0) {
                                        competitionFlags = savedFlags;
                                    }

                                    // Likewise the in-memory round goes back to its pre-round
                                    // value, except when a 1024 season has reached roundLimit.
                                    if ((matchMode != 1024) || (currentRound < roundLimit)) {
                                        currentRound = savedRound;
                                    }
                                } else {
                                    pushState(nextState);
                                    nextState = 52;
                                }

                                int flagByteBitsCopy = flagBits;
                                boolean bonusUnlocked = false;

                                if (competitionOver) {
                                    boolean won;

                                    // The league-style competitions count as won by finishing
                                    // first. Knockouts count as won once the user has won
                                    // roundLimit-groupStageRounds ties.
                                    if ((matchMode & 0x500) != 0) {
                                        won = teamOrder[0] == currentIndex;
                                    } else {
                                        won = teamStats[currentIndex * 3] == roundLimit - groupStageRounds;
                                    }

                                    if (won) {
                                        // The first win while counters[2] is 2 sets flagBits bit 1
                                        // and counters[3] to 4. Startup re-applies counters[3]
                                        // from the same bit.
                                        if ((flagBits & 1) == 0 && counters[2] == 2) {
                                            flagBits |= 1;
                                            counters[3] = 4;
                                            bonusUnlocked = true;
                                        }

                                        titleTextId = 81;
                                    }
                                } else if ((matchMode == 1024) && tierChanged) {
                                    if (!inTopTier) {
                                        titleTextId = 81;
                                    } else {
                                        titleTextId = 399;
                                    }

                                    pushState(nextState);
                                    nextState = 52;
                                }

                                if (flagBits != flagByteBitsCopy) {
                                    clearBuffer(1);
                                    appendIndexedString(1, 6);
                                    appendChar(1, 0);

                                    if (bonusUnlocked) {
                                        appendIndexedString(1, 8);
                                        appendChar(1, 0);
                                    }
                                }
                            }
                        } else {
                            // friendly match
                            boolean unlocked = false;

                            if (!demoMode) {
                                int flagByteBitsCopy = flagBits;

                                // Bit 2 is set by the first friendly the user wins. It unlocks
                                // slots 84 and 88, and startup repeats that unlock from the saved
                                // bit.
                                if ((flagBits & 2) == 0 && GameState.goals[playerIndex] > GameState.goals[activeSlot]) {
                                    flagBits |= 2;
                                    unlocked = true;
                                    setSlotLocked(84, false);
                                    setSlotLocked(88, false);
                                }

                                if (flagBits != flagByteBitsCopy) {
                                    if (stateStack == 0L) {
                                        pushState(nextState);
                                        nextState = 56;
                                    }

                                    pushState(nextState);
                                    nextState = 53;
                                    titleTextId = 81;
                                    clearBuffer(1);
                                    appendIndexedString(1, 6);
                                    appendChar(1, 0);

                                    if (unlocked) {
                                        appendIndexedString(1, 7);
                                        appendChar(1, 0);
                                    }
                                }
                            }
                        }

                        startGame(false);
                    }

                    break;
                }

                case 52:
                    clearBuffer(1);

                    break;

                case 53:
                    clearBuffer(1);

                    break;

                case 54:
                    if (menuItems[cursorIndex] == 74) {
                        clearSession();

                        int first;

                        // The two teams kept in place are the first two teamOrder entries, or entries
                        // 14 and 15 when inTopTier is set. They are read before inTopTier can flip
                        // below.
                        if (inTopTier) {
                            first = 14;
                        } else {
                            first = 0;
                        }

                        byte qualifierA = teamOrder[first];
                        byte qualifierB = teamOrder[first + 1];

                        // tierChanged flips inTopTier for the new season.
                        if (tierChanged) {
                            inTopTier = !inTopTier;
                        }

                        openResource("/o");
                        readResource(0, 23180);
                        closeStream();

                        int row = 0;

                        for (int team = 0; team < activeTeamCount; team++) {
                            int previousId = teamInfo[row];

                            // With tierChanged, every team except the two listed ones is
                            // replaced; without it, only those two are. The replaced id is moved
                            // into otherTierIds, so the two arrays swap teams.
                            if (tierChanged ^ (qualifierA == team || qualifierB == team)) {
                                int id = otherTierIds[team];
                                teamInfo[row++] = id;
                                teamInfo[row++] = resourceBytes[id] & 0xff;
                                // The team record gives one byte at id and a 24-bit big-endian
                                // value at id+113..id+115. The shoot-out reads its low 20 bits as
                                // strength.
                                teamInfo[row++] = (resourceBytes[id + 113] & 0xff) << 16
                                        | (resourceBytes[id + 113 + 1] & 0xff) << 8
                                        | resourceBytes[id + 113 + 2] & 0xff;
                                entryNames[team] = readTeamName(id);
                                otherTierIds[team] = previousId;
                            } else {
                                row += 3;
                            }

                            teamOrder[team] = (byte) team;
                        }

                        releaseResources();
                        currentRound = 0;
                        // 112 entries fit 16 teams of 7 stats each, the row width addMatchResult
                        // is called with.
                        teamStats = new short[112];
                        tierChanged = false;
                        playerStats = null;
                    }

                    break;

                case 60:
                    if (menuEvent == 1) {
                        if (matchMode == 32 && GameState.codePending) {
                            GameState.setCode(11);
                            GameState.codePending = false;

                            break;
                        }

                        if (matchMode == 64) {
                            // paintCount otherwise counts paint calls; this exit overwrites it with
                            // savedPaintCount.
                            paintCount = savedPaintCount;

                            break;
                        }

                        if (matchMode == 4) {
                            GameState.reset(false, true);

                            break;
                        }

                        if (matchMode == 16) {
                            // counters[8] is the bit unpacked from byte 6 of the cnf record.
                            GameState.optionDisabled = counters[8] == 0;
                            GameState.refresh();
                        }

                        break;
                    }

                    if (menuItems[cursorIndex] == 63) {
                        GameState.setFlag(false);
                    }

                    break;

                case 61:
                    keyStates[4] = 0;
                    Effects.stop();

                    break;

                case 64: {
                    graphics.setColor(0);

                    InputStream is = null;

                    nibbleHalf = 0;

                    try {
                        is = GameMidlet.instance.getClass().getResourceAsStream("/characterLib.bin");
                        glyphSegments = new byte[621][];
                        new StringBuffer().append("available is :").append(is.available()).toString();

                        // Each of the 621 entries has two counts, then 3 values per horizontal and 3
                        // per vertical segment. For example, counts 2 and 1 give 2+3*3 = 11 bytes.
                        for (int i = 0; i < 621; i++) {
                            // Each count is built from two readNibble results, the high one first,
                            // so each count is at most 255 when both are below 16.
                            int horizontalCount = (readNibble(is) << 4) + readNibble(is);
                            int verticalCount = (readNibble(is) << 4) + readNibble(is);
                            glyphSegments[i] = new byte[2 + 3 * (horizontalCount + verticalCount)];
                            glyphSegments[i][0] = (byte) horizontalCount;
                            glyphSegments[i][1] = (byte) verticalCount;

                            for (int j = 0; j < horizontalCount; j++) {
                                glyphSegments[i][2 + j * 3] = readNibble(is);
                                glyphSegments[i][2 + j * 3 + 1] = readNibble(is);
                                glyphSegments[i][2 + j * 3 + 2] = readNibble(is);
                            }

                            for (int j = 0; j < verticalCount; j++) {
                                glyphSegments[i][2 + horizontalCount * 3 + j * 3] = readNibble(is);
                                glyphSegments[i][2 + horizontalCount * 3 + j * 3 + 1] = readNibble(is);
                                glyphSegments[i][2 + horizontalCount * 3 + j * 3 + 2] = readNibble(is);
                            }

                        }

                    } catch (Exception e) {
                        // On any failure, including a missing resource, loading stops and the
                        // remaining glyphSegments entries stay null. The text tables below still
                        // load.
                        System.out.println(new StringBuffer().append("error in chCharacterLibLoad ")
                                .append(e.toString())
                                .toString());
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("characterLib.bin loading over....")
                                    .append(e.toString())
                                    .toString());
                        }
                    }

                    loadCharIndex("/drawTextLinesIndex.bin");

                    loadCharLib("/gp_characterLib.bin");

                    loadCharLibIndex("/gp_drawTextLinesIndex.bin");

                    currentText = null;
                    slotIndex[0] = 0;

                    break;
                }

                case 65:
                    clearBuffer(0);

                    break;

                case 66:
                    if (GameState.mode != -1) {
                        releaseAll();
                    }

                    break;

                case 67:
                    if (GameState.roundIndex < GameState.roundCount - 1) {
                        releaseAll();
                    }

                    break;

                case 70:
                    if (menuItems[cursorIndex] != 72 && menuItems[cursorIndex] != 73) {
                        break;
                    }

                    stateStack = 0L;

                    break;

                case 71:
                case 72:
                    releaseResources();
                    recordTable = null;

                    break;

                case 73:
                    if (menuEvent == 0) {
                        startGame(true);
                        stateStack = 0L;
                    }

                    break;

                case 74:

                    break;

                case 78:
                    if (menuEvent == 1) {
                        editedStats = null;
                    }

                    break;

                case 79:
                    nameIndices = null;

                    break;

                case 80:
                    itemNames = null;

                    break;

                case 82:
                    itemNames = null;

                    break;

                case 83:
                    if (rightSoftkeyText == -1) {
                        startGame(false);
                        paused = false;
                    }

                    break;

                case 84:
                    releaseIntroResources();

                    break;

                default:
                    break;
            }

            // previousScreen holds the previous state for code that runs after the switch.
            previousScreen = currentScreen;

            switch (currentScreen = nextState) {
                case 0:
                    stateStack = 0L;
                    menuItems = menuLists[1];
                    initList(-1);

                    if (soundWanted) {
                        cursorIndex = 1;
                    } else {
                        cursorIndex = 0;
                    }

                    rightSoftkeyText = -1;

                    break;

                case 1:
                    stateStack = 0L;
                    menuItems = menuLists[0];
                    initList(-1);
                    rightSoftkeyText = -1;

                    break;

                case 2: {
                    openResource("/0");
                    pitchImage = loadImageAt(0, 243);
                    crowdImage = loadImageAt(243, 390);
                    releaseResources();

                    String jadVer = midlet.getAppProperty("MIDlet-Version");
                    byte[] cnfRecord;

                    // Layout of the cnf record: bytes 0-3 hold a big-endian hash of the
                    // MIDlet-Version property, and 4 holds gameType. Byte 6 packs four counters, 7
                    // holds retryCount, 8 level, and 9 and 10 flagBits and flags. Bytes 11-18 hold
                    // four 16-bit sizes and 19-20 the checksum.
                    cnfRecord = loadRecord("cnf");

                    // a stored configuration from another version is discarded
                    if (jadVer.hashCode() != ((cnfRecord[0] & 255) << 24)
                            + ((cnfRecord[1] & 255) << 16)
                            + ((cnfRecord[2] & 255) << 8)
                            + (cnfRecord[3] & 255)) {
                        // -17 clears only bit 0x10 of flags.
                        flags &= -17;
                        deleteRecord("fgc");
                        deleteRecord("fkc");

                        clearRecordStores(true);
                    } else {
                        gameType = cnfRecord[4];
                        // Example: a byte of 0x2D unpacks as counters[8]=1, counters[6]=0,
                        // counters[2]=3 and counters[0]=2.
                        counters[8] = cnfRecord[6] & 1;
                        counters[6] = (cnfRecord[6] >> 1) & 1;
                        counters[2] = (cnfRecord[6] >> 2) & 3;
                        counters[0] = (cnfRecord[6] >> 4) & 3;
                        retryCount = cnfRecord[7];
                        level = cnfRecord[8];
                        flagBits = cnfRecord[9] & 255;

                        flags = cnfRecord[10];
                        cupSize = ((cnfRecord[11] & 255) << 8)
                                + (cnfRecord[12] & 255);
                        leagueSize = ((cnfRecord[13] & 255) << 8)
                                + (cnfRecord[14] & 255);
                        scSize = ((cnfRecord[15] & 255) << 8)
                                + (cnfRecord[16] & 255);
                        uefaSize = ((cnfRecord[17] & 255) << 8)
                                + (cnfRecord[18] & 255);
                        trophyBits = (short) (((cnfRecord[19] & 255) << 8)
                                + (cnfRecord[20] & 255));

                        if (!demoMode) {
                            if ((flagBits & 1) != 0) {
                                counters[3] = 4;
                            }

                            if ((flagBits & 2) != 0) {
                                setSlotLocked(84, false);
                                setSlotLocked(88, false);
                            }
                        }
                    }

                    menuTimer = -1;
                    // The startup screen waits until 1500 past clockBase.
                    nextFrameDeadline = clockBase + 1500L;

                    break;
                }

                case 3:
                    Effects.playEffect(6);

                    break;

                case 4:
                    if (4 == screenMode) {
                        Effects.stop();
                    }

                    stateStack = 0L;

                    if (upSellEnabled) {
                        if (demoMode) {
                            menuItems = menuLists[5];
                        } else {
                            menuItems = menuLists[4];
                        }
                    } else if (demoMode && (demoType != 2)) {
                        menuItems = menuLists[3];
                    } else {
                        menuItems = menuLists[2];
                    }

                    initList(45);
                    updateSlot(27, (byte) 8, 26);
                    rightSoftkeyText = -1;
                    resetCompetition();

                    break;

                case 5:
                    resetCompetition();
                    updateSlot(24, (byte) 1, 26);
                    updateSlot(25, (byte) 2, 26);
                    updateSlot(26, (byte) 4, 26);
                    updateSlot(90, (byte) 32, 76);
                    menuItems = menuLists[6];
                    initList(45);

                    if (cursorIndex < itemCount
                            && ((menuItems[cursorIndex] == 90) || (menuItems[cursorIndex] == 108))) {
                        if (menuItems[cursorIndex] == 90) {
                            clearBuffer(0);
                            appendIndexedString(0, pageTexts[22]);
                        } else {
                            clearBuffer(0);
                            appendIndexedString(0, pageTexts[24]);
                        }

                        extraHeight = (getBufferHeight(0) + 10);
                    } else {
                        clearBuffer(0);
                    }

                    rightSoftkeyText = 3;

                    break;

                case 6:
                    loadStep = -1;

                    if (Effects.getState() >= 6) {
                        Effects.stop();
                    }

                    stateStack = 0L;
                    pushState(61);

                    if (1 == matchMode) {
                        clearBuffer(0);
                        appendIndexedString(0, 104);
                        appendChar(0, 2);
                        appendIndexedString(0, 105 + counters[2]);
                        appendChar(0, 0);
                        appendIndexedString(0, 142);
                        appendChar(0, 2);
                        appendIndexedString(0, 275 + counters[0]);
                    } else {
                        currentText = null;
                        clearBuffer(0);
                    }

                    // Outside demo mode, the matchMode values masked by 0x1f0b get at most 3 such
                    // redirects. retryCount is saved through saveHeader, so the limit holds across
                    // restarts.
                    if (demoType != 2 && (demoMode || ((matchMode & 0x1f0b) != 0 && retryCount < 3))) {
                        savedMatchMode = matchMode;
                        matchMode = 16;
                        retryCount++;
                        saveConfig();
                    }

                    competitionLogo = null;

                    break;

                case 8:
                    menuItems = menuLists[7];
                    initList(45);
                    leftSoftkeyText = -1;
                    rightSoftkeyText = 3;

                    break;

                case 12:
                    selectBoardImage();

                    break;

                case 13:
                    enterState13();

                    break;

                case 15:
                    enterHelpMenu();

                    break;

                case 16:
                    enterHelpTopic();

                    break;

                case 17:
                    enterHelpTopic();

                    break;

                case 18:
                    enterHelpTopic();

                    break;

                case 19:
                    enterState19();

                    break;

                case 20:
                    enterState19();

                    break;

                case 21:
                    enterState21();

                    break;

                case 22:
                    enterState22();

                    break;

                case 23:
                    enterLinkScreen();

                    break;

                case 24:
                    enterLinkScreen();

                    break;

                case 25:
                    enterQuitQuestion();

                    break;

                case 26:
                    // Keys above 128 use table 9 and load no background image.
                    if (matchMode > 128) {
                        menuItems = menuLists[9];
                    } else {
                        menuItems = menuLists[8];
                        openResource("/k");
                        menuBgImage = loadImageAt(0, 3495);
                        releaseResources();
                    }

                    initList(45);
                    rightSoftkeyText = 3;
                    leftSoftkeyText = 301;

                    break;

                case 27:
                    setupStage();

                    break;

                case 28:
                    advanceStage();

                    break;

                case 29:
                    menuTimer = 16;

                    break;

                case 30:
                    chooseTitleText();
                    menuItems = menuLists[39];
                    initList(45);
                    rightSoftkeyText = 3;

                    break;

                case 31:
                    leftSoftkeyText = -1;
                    rightSoftkeyText = 3;
                    openResource("/o");
                    readResource(0, 23180);
                    closeStream();
                    openResource("/p");
                    readPendingBytes(0, 32694);
                    closeStream();

                    break;

                case 32:
                    enterState32();

                    break;

                case 33:
                    enterState32();

                    break;

                case 34:
                    shuffleOpponents();

                    break;

                case 35:
                    leftSoftkeyText = 301;
                    rightSoftkeyText = 3;
                    openResource("/k");
                    boardImage = loadImageAt(14301, 1840);
                    releaseResources();

                    break;

                case 36:
                    initListWindow();

                    break;

                case 37:
                    cursorIndex = 0;
                    firstVisible = currentIndex >> 2 << 2;
                    leftSoftkeyText = 301;
                    rightSoftkeyText = 3;
                    refreshScreen();

                    break;

                case 38:
                    initPairings();

                    break;

                case 40:
                    initGridSelect();

                    break;

                case 41:
                    enterTeamSelect();

                    break;

                case 42:
                    loadAssets();

                    break;

                case 43:
                    enterPreMatchMenu();

                    break;

                case 44:
                    resetSelection();

                    break;

                case 45:
                    enterFormationScreen();

                    break;

                case 46:
                    enterTacticsMenu();

                    break;

                case 47:
                    enterHalfTimeMenu();

                    break;

                case 48:
                    setupScoreView();

                    break;

                case 49:
                    setupScrollView();

                    break;

                case 50:
                    enterQuitQuestion();

                    break;

                case 51:
                    enterAfterMatchMenu();

                    break;

                case 52:
                    selectTitleImage();

                    break;

                case 53:
                    enterUnlockNotice();

                    break;

                case 54:
                    setupGameOverMenu();

                    break;

                case 56:
                    resetDelay();

                    break;

                case 57:
                    enterRecordsMenu();

                    break;

                case 58:
                    enterResetQuestion();

                    break;

                case 59:
                    resetGameState();

                    break;

                case 60:
                    enterPauseMenu();

                    break;

                case 61:
                    enterState61();

                    break;

                case 62:
                    enterState62();

                    break;

                case 63:
                    saveConfig();

                    break;

                case 64:
                    enterState64();

                    break;

                case 65:
                    enterState65();

                    break;

                case 66:
                    enterState66();

                    break;

                case 67:
                    enterState67();

                    break;

                case 68:
                    closeDialog();

                    break;

                case 69:
                    saveTable();

                    break;

                case 70:
                    enterState70();

                    break;

                case 71:
                    enterRecordTable();

                    break;

                case 72:
                    enterRecordTable();

                    break;

                case 73:
                    enterState73();

                    break;

                case 74:
                    enterState74();

                    break;

                case 75:
                    extraHeight = (getIndexHeight(102) + 10);
                    leftSoftkeyText = 301;
                    rightSoftkeyText = 3;

                    break;

                case 76:
                    enterOwnTeamMenu();

                    break;

                case 77:
                    initScrollWindow();

                    break;

                case 78:
                    enterState78();

                    break;

                case 79:
                    encodeNameIndices();

                    break;

                case 80:
                    enterState80();

                    break;

                case 81:
                    menuItems = menuLists[56];
                    initList(45);
                    leftSoftkeyText = -1;
                    rightSoftkeyText = 3;

                    break;

                case 82:
                    enterState82();

                    break;

                case 83:
                    enterState83();

                    break;

                case 84:
                    enterState84();

                    break;

                case 85:
                    resetMenu();

                    break;

                case 86:
                    enterState86();

                    break;

                default:
                    break;
            }

            // menuEvent is cleared after every transition, so a value set while a screen runs is
            // read only by that screen's exit.
            menuEvent = -1;
        }

        // Per-frame update of the current state, drawing into the back buffer.
        switch (currentScreen) {
            case 0:
                runStartup();

                break;

            case 1:
                runTitle();

                break;

            case 2:
                runInit();

                break;

            case 3:
                runSplash();

                break;

            case 4:
                drawLogo();

                break;

            case 5:
                runDialog();

                break;

            case 6:
                runLoad();

                break;

            case 8:
                drawDialogScreen();

                break;

            case 12:
                updateOptionsScreen();

                break;

            case 13:
                updateOptionsMenu();

                break;

            case 15:
                updateHelpMenu();

                break;

            case 16:
            case 17:
            case 18:
                updateHelpTopic();

                break;

            case 19:
            case 20:
                updateHelpPages();

                break;

            case 21:
                updateCarouselMenu();

                break;

            case 22:
                updateCreditsScreen();

                break;

            case 23:
            case 24:
                updateLinkScreen();

                break;

            case 25:
            case 50:
                updateQuitQuestion();

                break;

            case 26:
                drawSelectionScreen();

                break;

            case 27:
                drawResultScreen();

                break;

            case 28:
                paintIntro();

                break;

            case 29:
                updateCountdown();

                break;

            case 30:
                showMessageScreen();

                break;

            case 31:
                paintRankings();

                break;

            case 32:
            case 33:
                drawRankingScreen();

                break;

            case 34:
                drawMainMenu();

                break;

            case 35:
                drawSummaryPanel();

                break;

            case 36:
                updateListScreen();

                break;

            case 37:
                updateGroupScreen();

                break;

            case 38:
                updateBoardCursor();

                break;

            case 40:
                updateGridScreen();

                break;

            case 41:
                updateTeamSelect();

                break;

            case 42:
                updateKitScreen();

                break;

            case 43:
                updatePreMatchMenu();

                break;

            case 44:
                updateBoardSwap();

                break;

            case 45:
                updateFormationScreen();

                break;

            case 46:
                updateTacticsMenu();

                break;

            case 47:
                updateHalfTimeMenu();

                break;

            case 48:
                updateStatsScreen();

                break;

            case 49:
                updateScorersScreen();

                break;

            case 51:
                updateAfterMatchMenu();

                break;

            case 52:
                drawStartScreen();

                break;

            case 53:
                updateUnlockNotice();

                break;

            case 54:
                updateState54();

                break;

            case 56:
                tickCountdown();

                break;

            case 57:
                updateRecordsMenu();

                break;

            case 58:
                updateState58();

                break;

            case 59:
                tickResetNotice();

                break;

            case 60:
                updatePauseMenu();

                break;

            case 61:
                runMatch();

                break;

            case 62:
                handleSelect();

                break;

            case 63:
                midlet.notifyDestroyed();

                break;

            case 64:
                paintDisclaimer();

                break;

            case 65:
                paintRound();

                break;

            case 66:
                handleSelectInput();

                break;

            case 67:
                paintResults();

                break;

            case 68:
                updateConfirm();

                break;

            case 69:
                showRecordResult();

                break;

            case 70:
                handleAlertInput();

                break;

            case 71:
            case 72:
                updateRecordTable();

                break;

            case 73:
                updateHighScoreLayout();

                break;

            case 74:
                updateState74();

                break;

            case 75:
                updateState75();

                break;

            case 76:
                updateOwnTeamMenu();

                break;

            case 77:
                handleTeamInput();

                break;

            case 78:
                updatePlayerStats();

                break;

            case 79:
                updateNameCursor();

                break;

            case 80:
                updateLevelSelect();

                break;

            case 81:
                updateTrainingMenu();

                break;

            case 82:
                updateAimSelect();

                break;

            case 83:
                updateRoundResult();

                break;

            case 84:
                updateIntro();

                break;

            case 85:
                updateMenu();

                break;

            case 86:
                updateExitScreen();

                break;

            default:
                break;
        }

        advanceInput();
        // The whole 176x220 screen is cleared to black, and the buffer is drawn 8 pixels down from
        // the top.
        oldGraphics.setClip(0, 0, 176, 220);
        oldGraphics.setColor(0);
        oldGraphics.fillRect(0, 0, 176, 220);
        oldGraphics.drawImage(backBuffer, 0, 8, Graphics.TOP | Graphics.LEFT);
        // Each painted frame queues this Runnable again, which keeps the frame loop going.
        GameMidlet.display.callSerially(this);
    }

    /**
     * Leaving the screen stops effects, and in state 61 it also marks the session as interrupted.
     */
    public final void hideNotify() {
        Effects.stop();

        if (currentScreen == 61) {
            GameState.interrupted = true;
        }
    }

    public final void showNotify() {
        Effects.resume();
        // Key state is cleared so no key stays reported as held across the hide. The forced
        // repaint runs paint at once, which queues the next frame.
        keyState = 0;
        repaint();
        serviceRepaints();
    }

    private static final void drawTab(int y, int width, boolean withIcon) {
        graphics.setColor(2236962);
        if (withIcon) {
            graphics.drawImage(barCapImage, 17, y, 20);
            graphics.fillRect(28, y + 2, width, 11);
            graphics.drawRegion(barCapImage, 0, 0, 11, 15, 3, width + 28, y, 20);
        }
        // The right part is always drawn and grows leftwards from x = 148. The left part, drawn
        // only with the icon, grows rightwards from x = 28.
        graphics.drawRegion(barCapImage, 0, 0, 11, 15, 2, 148, y, 20);
        graphics.fillRect(148 - width, y + 2, width, 11);
        graphics.drawRegion(barCapImage, 0, 0, 11, 15, 1, 137 - width, y, 20);
    }

    private static final void drawButton(int style, int x, int y, int w1, int w2, boolean flip) {
        Image frontImage;
        Image backImage;
        int edgeColor;
        int fillColor;
        int shadeColor;
        int lightColor;
        int shadowColor;
        switch (style) {
            case 1:
                frontImage = menuImage;
                backImage = menuAltImage;
                edgeColor = 15658734;
                fillColor = 12255317;
                shadeColor = 14483558;
                lightColor = 16716168;
                shadowColor = 10027076;
                break;
            case 2:
                frontImage = boardAltImage;
                backImage = tableImage;
                edgeColor = 1118481;
                fillColor = 4473924;
                shadeColor = 5592405;
                lightColor = 6710886;
                shadowColor = 3355443;
                break;
            default:
                frontImage = buttonFrontImage;
                backImage = buttonBackImage;
                edgeColor = 2236962;
                fillColor = 11184810;
                shadeColor = 13421772;
                lightColor = 15658734;
                shadowColor = 7829367;
                break;
        }
        int totalWidth = w1 + w2;
        int shift = 0;
        int startX = x;
        // A flipped button extends leftwards from x, and its end images are mirrored onto the left
        // side.
        if (flip) {
            shift = w2;
            startX -= totalWidth;
        }
        graphics.setColor(edgeColor);
        graphics.fillRect(startX, y, totalWidth, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(startX, y + 1, totalWidth, 10);
        graphics.setColor(shadeColor);
        graphics.fillRect(startX, y + 3, totalWidth, 7);
        graphics.setColor(lightColor);
        graphics.fillRect(startX, y + 4, totalWidth, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x - shift, y + 5, w2, 3);
        graphics.setColor(shadowColor);
        graphics.fillRect(x - shift, y + 6, w2, 7);
        graphics.fillRect(startX, y + 9, totalWidth, 4);
        graphics.setColor(edgeColor);
        graphics.fillRect(startX, y + 11 + 2, totalWidth, 1);
        if (!flip) {
            graphics.drawImage(frontImage, startX + w2, y, 20);
            graphics.drawImage(backImage, startX + totalWidth, y, 20);
            return;
        }
        graphics.drawRegion(frontImage, 0, 0, 13, 12, 2, x - 13 - w2, y, 20);
        graphics.drawRegion(backImage, 0, 0, 10, 12, 2, startX - 10, y, 20);
    }

    private static final void drawScrollArrows(int count, int x, int topY, int bottomY, int flags) {
        if (firstVisible > 0) {
            // The up arrow shows only when rows are scrolled off the top, and the down arrow only
            // when rows remain below lastVisible.
            graphics.drawRegion(arrowImage, 0, 0, 9, 6, 1, x, topY, 0x10 | flags);
        }
        if (lastVisible < count) {
            graphics.drawImage(arrowImage, x, bottomY, 0x10 | flags);
        }
    }

    private static final void drawCursor(int index, int x, int destX, int y) {
        if (index != cursorIndex) {
            return;
        }
        int offset;
        // Themes 4 and 5 use their own cursor and highlight frames except on currentScreen 28.
        if (screenMode == 4 && currentScreen != 28) {
            offset = 1;
        } else if (screenMode == 5 && currentScreen != 28) {
            offset = 2;
        } else {
            offset = 0;
        }
        graphics.setClip(x, y, 8, 6);
        // cursorImage is a strip of 8 px frames, one per screenMode. The clip shows only the chosen
        // frame, and the right-hand copy is mirrored.
        graphics.drawImage(cursorImage, x - (offset << 3), y, 20);
        // Restores the full 176x204 screen clip so later drawing is not cut to the cursor cell.
        graphics.setClip(0, 0, 176, 204);
        graphics.drawRegion(cursorImage, offset << 3, 0, 8, 6, 2, destX, y, 20);
    }

    private static final void drawBackground(int mode, int rgb) {
        if (competitionLogo == null) {
            // No background image: fade the top and bottom bands from rgb to black.
            int r = rgb >> 16 & 0xff;
            int g = rgb >> 8 & 0xff;
            int bl = rgb & 0xff;
            int dr = 0 - r;
            int dg = 0 - g;
            int db = 0 - bl;
            for (int row = 0; row < 42; row++) {
                int t;
                // t runs from 0 to 249 out of 256, so row 21 (t = 128) is about halfway from rgb
                // to black. Each row is drawn in both bands, rows 0-41 and 162-203, mirrored.
                int cr = ((t = (row << 8) / 42) * dr >> 8) + r;
                graphics.setColor(cr, (t * dg >> 8) + g, (t * db >> 8) + bl);
                graphics.fillRect(0, row, 176, 1);
                graphics.fillRect(0, 203 - row, 176, 1);
            }
            graphics.setColor(0);
            // The middle 120 rows, between the two bands, are plain black.
            graphics.fillRect(0, 42, 176, 120);
            return;
        }
        graphics.drawImage(competitionLogo, 0, 0, 20);
    }

    private static final void drawHeading(int value, int y) {
        // Switches to the alternate font only for this string. The default font is restored so
        // that later text is unaffected.
        setDataSource(titleFont, titleFontFrames);
        drawAlignedString(value, 88, y, 3, 16777215);
        setDataSource(defaultFont, defaultFontFrames);
    }

    private static final void drawBottomLabel(int value) {
        int y = baseY - 15;
        if (extraHeight != 0) {
            // With a header, the title sits above the header and a 10 px gap. Without one, it sits
            // 3 px higher than the rows.
            y -= extraHeight + 8 + 2;
        } else {
            y -= 3;
        }
        setDataSource(titleFont, titleFontFrames);
        drawAlignedString(value, 88, y + 7, 3, 16777215);
        setDataSource(defaultFont, defaultFontFrames);
    }

    private static final void setItemLevel(int slot, int level) {
        int pos = slot * 3 + 2;
        // Clears bits 4-10 and stores the level there. The level must be 0-127. Larger values
        // spill into bit 11 and up, including the lock bit 15.
        menuItemData[pos] = (short) (menuItemData[pos] & ~0x7f0 | level << 4);
    }

    private static final void setSlotValue(int slot, int value) {
        menuItemData[slot * 3] = (short) value;
    }

    private static final void setSlotLocked(int slot, boolean locked) {
        int pos = slot * 3 + 2;
        if (locked) {
            menuItemData[pos] |= 0x8000;
            return;
        }
        menuItemData[pos] &= ~0x8000;
    }

    private static final void updateSlot(int slot, byte mask, int level) {
        // If any bit of mask is set in flags, the item shows level 27 whatever level was
        // passed.
        if ((flags & mask) == 0) {
            setItemLevel(slot, level);
            return;
        }
        setItemLevel(slot, 27);
    }

    private static final void initList(int startY) {
        // A leading -1 means: {-1, count, id} expands to count copies of id.
        if (menuItems[0] == -1) {
            // In an expanded list every row shares one menu item, and drawList adds the row number
            // to its label.
            numberedItems = true;
            itemCount = menuItems[1];
            short fillValue = menuItems[2];
            menuItems = new short[itemCount];
            for (int i = 0; i < itemCount; i++) {
                menuItems[i] = fillValue;
            }
        } else {
            numberedItems = false;
            itemCount = menuItems.length;
        }
        itemOffsets = new byte[itemCount];
        cursorIndex = 0;
        for (int i = 0; i < itemCount; i++) {
            int pos = menuItems[i] * 3;
            if (cursorIndex == i) {
                // The scan skips locked items. When the row at cursorIndex is locked,
                // cursorIndex moves on and the next row is tested, so the first unlocked row
                // starts selected. If every row is locked, cursorIndex ends at itemCount.
                if ((menuItemData[pos + 2] & 0x8000) == 0) {
                    if ((menuItemData[pos + 2] & 1) != 0) {
                        itemOffsets[i] = 4;
                        continue;
                    }
                    itemOffsets[i] = 20;
                    continue;
                }
                cursorIndex++;
            }
            itemOffsets[i] = 0;
        }
        // Only a selected, unlocked row whose flags have bit 0 set and bit 1 clear gets no action
        // label; any other unlocked selection gets 301.
        if (cursorIndex < itemCount && (menuItemData[menuItems[cursorIndex] * 3 + 2] & 3) != 1) {
            leftSoftkeyText = 301;
        } else {
            leftSoftkeyText = -1;
        }
        firstVisible = 0;
        int visible;
        if (itemCount > 7) {
            lastVisible = firstVisible + 7;
            visible = 7;
        } else {
            lastVisible = itemCount;
            visible = itemCount;
        }
        if (startY == -1) {
            // Centres the visible rows vertically on the 204 px screen; with 7 rows, (204 - 84) >>
            // 1 = 60.
            baseY = 204 - visible * 12 >> 1;
            return;
        }
        baseY = startY;
    }

    private static final void drawBanner() {
        if (demoMode) {
            drawAlignedString(140, 164, 32, 10, 16777215);
        }
    }

    private static final void drawList(String[] itemLabels) {
        int y = baseY;
        for (int row = firstVisible; row < lastVisible; row++) {
            int base = menuItems[row] * 3;
            int mark = itemOffsets[row];
            int limit;
            if ((menuItemData[base + 2] & 1) != 0) {
                limit = 4;
            } else {
                limit = 20;
            }
            // Slide the selected entry towards its indent, others back to 0.
            if ((menuItemData[base + 2] & 0x8000) == 0) {
                if (row == cursorIndex) {
                    if (mark < limit) {
                        // Eases the indent by 100/256 of the remaining gap each frame, so 0 goes
                        // to 7, 12, 15, 16, 17, 18 and then stops, because (20 - 18) * 100 >> 8 is
                        // 0; the indent can settle up to 2 px short of its limit.
                        mark += (limit - mark) * 100 >> 8;
                    }
                } else if (mark > 0) {
                    mark -= 2;
                }
            }
            if (row == cursorIndex) {
                Image highlight;
                if (screenMode == 4 && currentScreen != 28) {
                    highlight = panelAltImage;
                } else if (screenMode == 5 && currentScreen != 28) {
                    highlight = backgroundImage;
                } else {
                    highlight = background;
                }
                fillImageColumns(graphics, highlight, 0, y + 12 - highlightHeight, highlightWidth);
            }
            int value = 0;
            if (itemLabels == null) {
                value = menuItemData[base];
            }
            if (numberedItems) {
                value += row;
            }
            if (itemLabels != null) {
                // On currentScreen 82, the first 3 characters of each string are dropped, and the text
                // starts 24 px to the right of the purpose text.
                if (currentScreen == 82) {
                    slotIndex[0] = 0;
                    appendIndexedRange(0, 156, 0, 2);
                    drawBufferText(0, mark + 12, y + 6, 6, 16777215);
                    drawString(itemLabels[value].substring(3), mark + 36, y + 6, 6);
                } else {
                    drawString(itemLabels[value], mark + 12, y + 6, 6);
                }
            } else if (value >= 1000) {
                drawCharIndex(value, mark + 12, y + 6 + 1, 6, 16711680);
            } else {
                drawAlignedString(value, mark + 12, y + 6 + 1, 6, 16777215);
            }
            // Items with a value show cursor arrows, which appear only on the selected row, and
            // the value for their level.
            if ((menuItemData[base + 2] & 1) != 0) {
                drawCursor(row, 77, 157, y + 3);
                int counterIndex = menuItemData[base + 2] >> 4 & 0x7f;
                if (menuItemData[base + 1] != -1) {
                    drawAlignedString(menuItemData[base + 1] + counters[counterIndex], 121, y + 6, 3, 16777215);
                } else {
                    drawString(String.valueOf(counters[counterIndex]), 121, y + 6, 3);
                }
            }
            // Stores the indent so the slide continues on the next frame.
            itemOffsets[row] = (byte) mark;
            y += 12;
        }
        if (itemCount > 7) {
            // Arrows appear only when the list is longer than the 7 visible rows.
            drawScrollArrows(itemCount, 166, baseY - 6, y, 4);
        }
    }

    private static final void drawBar(int topY, int bottomY, byte flags) {
        graphics.setColor(15658734);
        graphics.fillRect(0, topY - 3, 176, 1);
        graphics.fillRect(0, bottomY + 2, 176, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, topY - 2, 176, 2);
        graphics.fillRect(0, bottomY, 176, 2);
        // Bit 0 of flags adds the bottom-left corner; bit 1 adds the top-right corner, rotated 180
        // degrees.
        if ((flags & 1) != 0) {
            graphics.drawImage(boxImage, 0, bottomY + 3, 36);
        }
        if ((flags & 2) != 0) {
            graphics.drawRegion(boxImage, 0, 0, 12, 12, 3, 164, topY - 3, 20);
        }
    }

    private static final void drawIcon(int x, int y, int frame, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, 16, 10);
        // flagSheet holds 9 px tall frames. The clip keeps the chosen frame inside the 1 px
        // border.
        graphics.setClip(x + 1, y + 1, 15, 9);
        graphics.drawImage(flagSheet, x + 1, y + 1 - frame * 9, 20);
        graphics.setClip(0, 0, 176, 204);
    }

    private static final void drawEntry(int index, int y, int kind, boolean fromEntryData, boolean showLines) {
        int x;
        int textX;
        int color;
        int style;
        // Slot 0 with no kind, or kind 4, is drawn on the left in red; every other unit is drawn
        // on the right in blue.
        if (kind == -1 && index == 0 || kind == 4) {
            x = 10;
            textX = 32;
            color = 13369361;
            style = 4;
        } else {
            x = 149;
            textX = 144;
            color = 2285055;
            style = 8;
        }
        String label;
        int statValue;
        if (fromEntryData) {
            // entryData holds 5 ints per entry and entryNames holds 2 strings per entry, with the
            // label in the odd slot.
            drawIcon(x, y, entryData[cursorIndex * 5 + 1], 7829367);
            label = entryNames[(cursorIndex << 1) + 1];
            statValue = entryData[cursorIndex * 5 + 3];
        } else {
            graphics.drawImage(flagImages[index], x, y, 20);
            label = labelTable[(index << 1) + 1];
            statValue = slotData[index][3];
        }
        drawString(label, textX, y + 5, 2 | style);
        if (showLines) {
            // Five 4-bit stats, one per chart axis.
            graphics.setColor(color);
            // The start point is axis 4, so the five segments close the polygon. Each stat is
            // 0-15, giving a radius of 19-64 in units where an axis direction of 64 is full
            // length.
            int px = 3 * (statValue >> 16 & 0xf) + 19;
            int cx = 88 + (px * dirTable[4][1] >> 6);
            int cy = 81 + (px * dirTable[4][2] >> 6);
            for (int i = 0; i < 5; i++) {
                int radius = 3 * (statValue >> (i << 2) & 0xf) + 19;
                int nx = 88 + (radius * dirTable[i][1] >> 6);
                int ny = 81 + (radius * dirTable[i][2] >> 6);
                graphics.drawLine(cx, cy, nx, ny);
                cx = nx;
                cy = ny;
            }
        }
    }

    private static final void drawScore(int y, int left, int right) {
        drawString("-", 88, y + 6, 3);
        drawString(String.valueOf(left), 81, y + 6, 10);
        drawString(String.valueOf(right), 95, y + 6, 6);
    }

    private static final void drawPanel(int x, int y, int w, int h) {
        graphics.setColor(4473924);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(15658734);
        graphics.drawRect(x - 2, y - 3, w + 3, h + 5);
        graphics.setColor(8952200);
        graphics.drawRect(x - 1, y - 2, w + 1, h + 3);
        graphics.fillRect(x - 1, y - 1, w + 1, 1);
        graphics.fillRect(x - 1, y + h, w + 1, 1);
    }

    private static final void drawLayout() {
        graphics.drawImage(smallChartImage, 88, 81, 3);
        for (int i = 0; i < 5; i++) {
            drawAlignedString(dirTable[i][0], 88 + dirTable[i][1] + dirTable[i][3], 81 + dirTable[i][2] + dirTable[i][4], 33, 16777215);
        }
    }

    private static final boolean isRegionEnabled(Slot slot) {
        // Kind 0 is always selectable. Kinds 11 and up are selectable only in state 1, and kinds
        // 1-10 never are.
        if (slot.kind != 0 && (slot.kind < 11 || slot.state != 1)) {
            return false;
        }
        return true;
    }

    private static final void drawShape(byte[] shape, byte[] nextShape, int variant, boolean flag) {
        int baseX;
        int baseY;
        if (variant == 1) {
            baseX = 88;
            baseY = 61;
            graphics.drawImage(smallChartImage, 88, 61, 3);
        } else {
            baseX = 145;
            baseY = 100;
            graphics.drawImage(smallChartImage, 145, 100, 3);
        }
        for (int i = 0; i < 5; i++) {
            int value;
            // With flag set, axis 2 shows label 51 and takes its length from shape[5], so shapes
            // then need six entries.
            if (i == 2 && flag) {
                value = 51;
            } else {
                value = dirTable[i][0];
            }
            // For a variant v, columns v and v+1 of dirTable give an axis direction, and columns
            // v+2 and v+3 give the label offset. Column 0 holds the label.
            drawAlignedString(value, baseX + dirTable[i][variant] + dirTable[i][variant + 2], baseY + dirTable[i][variant + 1] + dirTable[i][variant + 3], 33, 16777215);
        }
        byte[] current = shape;
        graphics.setColor(14483473);
        // Draw the first shape, then the second one (if any) in the compare color.
        while (true) {
            int radius = 3 * current[4] + 19;
            int cx = baseX + (radius * dirTable[4][variant] >> 6);
            int cy = baseY + (radius * dirTable[4][variant + 1] >> 6);
            for (int i = 0; i < 5; i++) {
                byte p;
                if (i == 2 && flag) {
                    p = current[5];
                } else {
                    p = current[i];
                }
                int len = p * 3 + 19;
                int nx = baseX + (len * dirTable[i][variant] >> 6);
                int ny = baseY + (len * dirTable[i][variant + 1] >> 6);
                graphics.drawLine(cx, cy, nx, ny);
                cx = nx;
                cy = ny;
            }
            // Stops after the second shape, or after the first when there is no second shape or it
            // is the same array.
            if (current == nextShape || nextShape == null) {
                return;
            }
            current = nextShape;
            graphics.setColor(compareColor);
        }
    }

    private static final void drawBoard(int index, int x, int y, int mask, boolean mirrored) {
        int[] sizes = formationLayouts[index];
        int base = index << 4;
        // One quarter of the frame is drawn four times, mirrored or rotated about (x, y), to build
        // a symmetric 76x50 frame.
        graphics.drawRegion(panelImage, 0, 0, 38, 25, 0, x + 1, y + 1, 40);
        graphics.drawRegion(panelImage, 0, 0, 38, 25, 2, x, y + 1, 36);
        graphics.drawRegion(panelImage, 0, 0, 38, 25, 1, x + 1, y, 24);
        graphics.drawRegion(panelImage, 0, 0, 38, 25, 3, x, y, 20);
        // Each cell uses three layout values: x offset, y offset, type.
        int k = 0;
        // Each board has 11 cells, so formationLayouts[index] needs 33 values. Slots are spaced 16 per
        // board, so cell c of board index is entries[index * 16 + c].
        for (int cell = 0; cell < 11; cell++) {
            int baseX = x - 3;
            int cx;
            if (mirrored) {
                cx = baseX - sizes[k++];
            } else {
                cx = baseX + sizes[k++];
            }
            int cy = y - 3 - sizes[k++];
            int cellIdx;
            // Masked cells show strip frame 4 unless bit 2 of displayFlags is set. Otherwise the
            // frame comes from the cell's type bit.
            if ((displayFlags & 4) == 0 && (mask & 1 << cell) != 0) {
                cellIdx = 4;
            } else {
                cellIdx = bitIndex(sizes[k]);
            }
            k++;
            graphics.setClip(cx, cy, 7, 7);
            graphics.drawImage(frameImage, cx - cellIdx * 7, cy, 20);
            if (entries[base + cell].marked) {
                graphics.setColor(0);
                graphics.drawLine(cx, cy, cx + 7, cy + 7);
            }
        }
        graphics.setClip(0, 0, 176, 204);
    }

    private static final void drawTypeTag(int type, int x, int y) {
        graphics.setColor(3359795);
        graphics.fillRect(x, y, 22, 12);
        graphics.setColor(cellColors[bitIndex(type)]);
        graphics.fillRect(x, y + 10, 22, 2);
        // type must be a single bit. Any other value shows label 0.
        drawAlignedString(1 == type ? 317
                : 2 == type ? 314
                : 4 == type ? 319 : 8 == type ? 316 : 16 == type ? 320 : 32 == type ? 318 : 128 == type ? 321 : 64 == type ? 315 : 0,
                x + 11, y + 6, 3, 16777215);
    }

    private static final void handleInput() {
        // Bits in keyStates[4]: 0x201 moves up, 0x8002 moves down, 0x280c flips toggled. Up is
        // tested first, so it wins when both are held.
        if ((keyStates[4] & 0x201) != 0) {
            // Wrapping assumes a 16-entry list seen 9 rows at a time. Moving up past the top jumps
            // to rows 7-15 with the last row selected, and moving down past row 15 returns to rows
            // 0-8.
            if (--cursorIndex < firstVisible) {
                if (firstVisible > 0) {
                    firstVisible--;
                    lastVisible--;
                    return;
                }
                lastVisible = 16;
                firstVisible = 7;
                cursorIndex = lastVisible - 1;
                return;
            }
        } else if ((keyStates[4] & 0x8002) != 0) {
            if (++cursorIndex >= lastVisible) {
                if (lastVisible < 16) {
                    firstVisible++;
                    lastVisible++;
                    return;
                }
                firstVisible = 0;
                lastVisible = 9;
                cursorIndex = 0;
                return;
            }
        } else if ((keyStates[4] & 0x280c) != 0) {
            toggled = !toggled;
        }
    }
    private static final void collectGarbage() {
        System.gc();
    }

    /**
     * Forces a full redraw of the screen that was just entered (the entries of states 36, 37 and
     * 38).
     */
    private static final void refreshScreen() {
        dirtyFlags |= 0xd0;
    }

    /**
     * The two teams of the coming match, between the heading and the list of state 43.
     */
    private static final void drawPauseDetails() {
        drawString(labelTable[0], 4, 37, 6);
        drawString(labelTable[2], 172, 37, 10);
    }

    /**
     * A 12 px heading strip at (x, y), width wide; style 1 is the darker one. indent shifts the
     * strip's left end, and flipped mirrors that shift to the right end.
     */
    private static final void drawPanel(int style, int x, int y, int width, int indent, boolean flipped) {
        graphics.setColor(style == 0 ? 0x556677 : 0x334455);
        graphics.fillRect(flipped ? x : x + indent, y, width - indent, 12);
    }

    /**
     * For GameState, at load step 7: null unless the match is the second leg of a two-legged tie;
     * then the array holds the goals each side (0, 1) scored in the first leg and its away goals
     * (2, 3), so that the tie is decided as compareNodes decides the simulated ones.
     */
    public static final int[] knockoutTie() {
        if ((matchMode & 0xf00) == 0 || (matchMode & 0x500) != 0 || (competitionFlags & 1) != 0
                || (competitionFlags & 0xc) != 0xc) {
            return null;
        }
        // what each team scored in the first leg (teamStats rows +1 and +2, as the knockout
        // branch at the exit of state 51 adds them up; +2 holds the away goals)
        int[] carried = new int[4];
        int ownRow = currentIndex * 3;
        int opponentRow = displayOrder[(userMatch << 1) + activeSlot] * 3;
        carried[playerIndex] = teamStats[ownRow + 1] + teamStats[ownRow + 2];
        carried[activeSlot] = teamStats[opponentRow + 1] + teamStats[opponentRow + 2];
        carried[2 + playerIndex] = teamStats[ownRow + 2];
        carried[2 + activeSlot] = teamStats[opponentRow + 2];
        return carried;
    }
}
