import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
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
    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static short[][] tileTable = new short[2][60];
    private static int[] slotIndex = new int[2];

    private static int timer;
    private static byte mode2;
    private static boolean drawAsLines = true;
    private static int currentScreen2 = 0;
    public static int mode = 0;
    private static boolean paused = false;

    private static int cursorX;
    private static int cursorX2;
    private static int cursorY;
    private static int cursorY2;
    private static int countdown;
    private static int scrollOffset;

    private static Image background;
    private static Image bgImage;
    private static Image coinImage;
    private static Image ballImage;
    private static Image frameImage;
    private static Image frameOverlay;
    private static Image imgButton;
    private static Image imgCursorB;
    private static Image backgroundImage;
    private static Image buttonImage2;
    private static Image backImage;
    private static int menuOffset;

    private static byte[][] animData;
    private static short[][] animIndex;
    private static int animFrame;
    private static int animTimer;
    private static int animSpeed;
    private static int animPhase;
    private static int animCount;
    private static int animStep;
    private static int animLimit;
    private static long startTime;

    private static boolean soundOn;
    private static boolean isFirstRun;
    private static boolean menuReady;
    private static Image bgTop;
    private static Image titleImage;
    private static Image arrowImage3;
    private static Image barImage2;
    private static Image[] cardImages;
    private static Image frameImage2;
    private static Image arrowImage4;
    private static Image confirmImage;
    private static Image exitImage;
    private static Image imgGround;

    private static int[] xPositions;
    private static int[] drawPalette;
    private static int[] itemWidths;
    private static int phase;
    private static int[][] formationTable;

    private static Player musicPlayer;
    private static int menuTop;
    private static byte[] itemCodes;
    private static byte[] indexTable;
    private static final int[][] dirTable;
    private static final int[] sizeTable;

    public static final int[] colorTable;
    private static int colorCount;
    private static int modeCount;
    private static int colCount;
    private static final int[] bandTable;
    private static final String[] menuLabels;
    private static final int[] rankTable;
    private static final String[] authorTable;
    private static int[] codeTable;
    private static final int[] pairTable;
    private static final int[] leagueCoords;
    private static final int[] creditIds;
    private static final int creditCount;
    private static short[] shortBuffer;
    private static int[] demoIds;
    public static final int[] counters;
    private static short[][] animFrames;
    private static final int[] keyTable;
    public static int keyState;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String platformUrl;
    private static byte demoType;
    private static boolean hasSave;
    private static String upSellUrl;

    private static Image backgroundImage2;
    private static Image pitchImage;
    private static Image crowdImage;
    private static Image scoreImage;
    private static Image backgroundImage3;
    private static Image tabIcon;
    private static Image buttonSkinA;
    private static Image buttonSkinB;
    private static Image buttonSkinC;
    private static Image buttonSkinD;
    private static Image buttonSkinE;
    private static Image buttonSkinF;
    private static Image barImage;
    private static Image[] frameImages;
    private static Image arrowImage;
    private static Image markerImage;
    private static Image menuBgImage;
    private static Image footerImage;
    private static Image markImage;
    private static Image noteImage;
    private static Image gridImage;
    private static Image fontImage;
    public static Image buttonImage;
    public static Image[] spriteImages;
    private static Image arrowImage2;
    private static Image iconImage;
    private static Image dialogImage;
    private static Image boardImage;
    private static Image cellImage;
    private static Image flagImage;

    private static InputStream resourceStream;
    private static int streamPos;
    public static byte[] resourceBytes;
    public static byte[] boardData;
    public static int[] colorTable2;

    private static RecordStore recordStore;
    private static int flagBits;
    private static byte gameType;
    private static short saveChecksum;
    private static int[][] gridCoords;
    private static byte flags;
    public static byte retryCount;
    private static int cupSize;
    private static int leagueSize;
    private static int recordC;
    private static int recordD;
    private static int[] offsetTable;
    public static int screenMode;
    private static final int[] lookupTable;
    private static final int[] cellColors;
    private static final int[] columnIcons;
    public static int selectedIndex;
    private static byte level;
    public static int hintCount;
    private static int difficultyA;
    private static int difficultyB;
    private static boolean answerCorrect;
    private static int[] layoutValues;
    private static String[] labels;
    private static String[] hints;
    private static AudioPlayer loader;
    public static AudioPlayer audioPlayer;
    public static AudioPlayer bannerRight;
    private static byte[] charWidths;
    public static final byte[] bannerTextLeft;
    public static final byte[] bannerTextRight;
    public static int baseValue;
    private static int resumeState;
    private static int currentIndex;
    public static int activePlayer;
    private static int maxIndex;
    private static int roundLimit;
    private static int bitShift;
    private static int[] cellWeights;
    private static int playerCount;
    private static int extraCount;
    private static int opponentCount;
    private static short[] cellRanks;
    private static byte[] lineup;
    public static byte[] displayOrder;
    private static byte[] answerData;
    private static int bitPosition;
    private static byte decodeFlags;
    private static boolean decodeDone;
    private static int codeLength;
    private static byte[] edgeWeights;
    private static int[] lengthTable;
    private static boolean hasNext;
    private static boolean extraUnlocked;
    private static int[] checkTable;
    public static int lives;
    private static int eventIndex;
    public static int menuSelection;
    private static int kickTimer;
    private static int itemCount;
    private static boolean wrapList;
    private static short[] currentFrame;
    private static byte[] itemMarks;
    private static String[] itemNames;
    private static int baseY;
    private static int cursorIndex;
    private static int animTimer2;
    private static long startTime2;
    private static int lastKey;
    public static int currentScreen;
    private static int nextState;
    private static int animPhase2;
    private static String currentText;
    public static short currentKey;
    public static short direction;
    private static int loadStep;
    private static int difficulty;
    private static String[] commentary;
    private static int[] entryData;
    private static int dataSize;
    public static int playerIndex;
    private static int menuPage;
    public static int activeSlot;
    private static int[] slotIndices;
    private static int[] slotAlt;
    public static int[][] slotData;
    private static String[] labelTable;
    private static int fadeTimer;
    private static int scrollTimer;
    private static int blinkTimer;
    private static int availableMask;
    private static int columns;
    private static int[] aiFlags;
    private static int fadeAlpha;
    private static int scrollStart;
    private static int scrollEnd;
    private static boolean dirty;
    private static int highlightColor;
    private static int lastChoice;
    public static int pairCount;
    public static byte[] labelChars;
    public static byte[] rowMaps;
    public static byte[] tactics;
    private static int[][] paletteRows;
    private static int menuEvent;
    private static int anchorY;
    private static int anchorYAlt;
    private static int ballY;
    private static long nextFrameDeadline;
    private static int titleY;
    private static int titleOffset;
    public static int helpLine;
    public static int playerCount2;
    public static int pressedIndex;
    public static int hoverIndex;
    public static Slot[] entries;
    private static int[] decodeTable;
    private static int pendingAction;
    private static int confirmTarget;
    private static int codeValue;
    private static short checksum;
    private static short baseScore;
    private static short scoreSum;
    private static int[] extraValues;
    private static String[] extraNames;
    private static char[] alphabet;
    private static byte[] nameIndices;
    private static byte[] savedName;
    public static int cellFlags;
    private static int frameDelay;
    private static long clockBase;
    public static int dirtyFlags;

    private Image backBuffer = null;
    private Graphics backGraphics = null;

    static {
        int[] sizes = { 279, 221, 259 };
        countdown = 0;
        scrollOffset = 0;
        menuOffset = 30;
        animCount = 0;
        animStep = 0;
        animLimit = 0;
        soundOn = true;
        isFirstRun = false;
        menuReady = false;
        frameImage2 = null;
        arrowImage4 = null;
        xPositions = new int[] { 35, 88, 140 };
        drawPalette = new int[] { 16, 14, 5, 1, -3, -2, 2 };
        itemWidths = new int[] { 18, 15, -2, 0 };
        int[] offsets = { 16, 12, 2, -8, -12 };
        phase = 40;
        // Rows copy the values of drawPalette, itemWidths and phase at class initialisation, so
        // later changes to those arrays or to phase do not reach this table. Most rows hold 7
        // values and two hold an eighth.
        formationTable = new int[][] {
                { 2, drawPalette[6], 0, drawPalette[6], 1, drawPalette[6], phase },
                { 2, drawPalette[2], 0, drawPalette[2], 1, drawPalette[2], 200 },
                { 2, drawPalette[1], 0, drawPalette[1], 1, drawPalette[1], phase },
                { 2, drawPalette[0], 0, drawPalette[0], 1, drawPalette[0], phase, 2 },
                { -1, itemWidths[0], -1, itemWidths[0], -1, itemWidths[0], phase },
                { -1, itemWidths[0], 5, itemWidths[0], -1, itemWidths[0], phase },
                { -1, itemWidths[0], 5, itemWidths[1], -1, itemWidths[0], phase },
                { -1, itemWidths[0], 5, itemWidths[2], -1, itemWidths[0], phase },
                { -1, itemWidths[0], 5, itemWidths[3], -1, itemWidths[0], phase },
                { -1, itemWidths[0], 5, itemWidths[0], -1, itemWidths[0], phase },
                { -1, itemWidths[0], 5, itemWidths[1], 5, itemWidths[0], phase, 1 },
                { -1, itemWidths[0], 5, itemWidths[2], 5, itemWidths[1], phase },
                { 5, itemWidths[0], 5, itemWidths[3], 5, itemWidths[2], phase },
                { 5, itemWidths[1], 5, itemWidths[0], 5, itemWidths[3], phase },
                { 5, itemWidths[2], 5, itemWidths[1], 5, itemWidths[0], phase },
                { 5, itemWidths[3], 5, itemWidths[2], 5, itemWidths[1], phase },
                { 5, itemWidths[0], 5, itemWidths[3], 5, itemWidths[2], phase },
                { 5, itemWidths[1], 5, itemWidths[0], 5, itemWidths[3], phase },
                { 5, itemWidths[2], 2, drawPalette[0], 5, itemWidths[0], phase },
                { 5, itemWidths[3], 2, drawPalette[1], 5, itemWidths[1], phase },
                { 5, itemWidths[0], 2, drawPalette[2], 5, itemWidths[2], phase },
                { 5, itemWidths[1], 2, drawPalette[3], 5, itemWidths[3], phase },
                { 5, itemWidths[2], 2, drawPalette[4], 5, itemWidths[0], phase },
                { 5, itemWidths[3], 2, drawPalette[5], 5, itemWidths[1], phase },
                { 3, drawPalette[0], 2, drawPalette[6], 5, itemWidths[2], phase },
                { 3, drawPalette[1], 2, drawPalette[6], 5, itemWidths[3], phase },
                { 3, drawPalette[2], 2, drawPalette[6], 5, itemWidths[0], phase },
                { 3, drawPalette[3], 2, drawPalette[6], 5, itemWidths[1], phase },
                { 3, drawPalette[4], 2, drawPalette[6], 5, itemWidths[2], phase },
                { 3, drawPalette[5], 2, drawPalette[6], 5, itemWidths[3], phase },
                { 4, drawPalette[0], 2, drawPalette[6], 3, drawPalette[6], phase },
                { 4, drawPalette[1], 2, drawPalette[6], 3, drawPalette[6], phase },
                { 4, drawPalette[2], 2, drawPalette[6], 3, drawPalette[6], phase },
                { 4, drawPalette[6], 2, drawPalette[6], 3, drawPalette[6], 1000 } };
        String[] debugLabels = { "Update", "Display", "U. Coach", "U. Steering", "U. Players", "D. Engine",
                "D. Elements", "D. Fx", "D. Interface" };
        itemCodes = new byte[] { 0, 9, 15 };
        // Six groups of four, each a permutation of 0 to 3.
        indexTable = new byte[] { 1, 2, 3, 0, 0, 1, 2, 3, 2, 0, 1, 3, 0, 2, 3, 1, 2, 1, 0, 3, 1, 0, 3, 2 };
        dirTable = new int[][] { { 49, 0, -18, 0, -1, 0, -15, 0, -1 }, { 54, 18, -4, 7, -5, 15, -3, 5, -1 },
                { 50, 10, 17, 12, 1, 8, 14, 6, 8 }, { 52, -10, 17, -12, 1, -8, 14, -6, 8 },
                { 53, -18, -4, -7, -5, -15, -3, -5, -1 } };
        sizeTable = new int[] { 156, 0, 16 };
        // colorTable must be assigned before its length is read. colorCount is 4, so modeCount is
        // 6 and colCount is 107 + 6 + 10 = 123.
        colorCount = (colorTable = new int[] { 13421772, 15658734, 7829367, 11184810 }).length;
        modeCount = 1 + colorCount + 1;
        colCount = 107 + modeCount + 10;
        bandTable = new int[] { 134, 243, 349, 507, 715 };
        menuLabels = new String[] { "Kim", "Lou", "Max", "Ned", "Ola" };
        rankTable = new int[] { 21499, 15420, 13602, 10513, 8250 };
        authorTable = new String[] { "Pat", "Ray", "Sam", "Tom", "Uma" };
        codeTable = new int[] { 178, 178, 186, 186, 184, 183, 173, 173, 175, 174, 179, 179, 170, 170, 189, 171, 171,
                304, 185, 304, 170, 170, 188, 171, 187, 304, 177, 304, 190, 190, 176, 172, 172, 172, 182, 181 };
        pairTable = new int[] { 226, 1, 227, 3, 230, 1, 231, 3 };
        leagueCoords = new int[] { 209, 1, 210, 1, 211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 2, 219, 1,
                220, 2, 222, 2, 224, 1 };
        // creditIds is read as pairs, so its 50 values give creditCount 25. Keep the array length
        // even or the last value is dropped from the count.
        creditCount = (creditIds = new int[] { -1, 0, 432, 0, 20, 0, 21, 0, 22, 1, 0, 1, 1, 1, 2, 2, 3, 2, 4, 3, 5,
                3, 6, 4, 7, 4, 8, 4, 9, 4, 10, 4, 11, 5, 12, 5, 13, 5, 14, 5, 15, 6, 16, 6, 17, 6, 18, 6, 19, 7 }).length >> 1;
        shortBuffer = new short[] { 160, -1, 368, 346, -1, 80, 144, -1, 104, 145, -1, 2472, 57, -1, 128, 150, -1,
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
        // Must stay after leagueCoords and pairTable are assigned, because their pair counts (13
        // and 4) are fixed into entries here when the class initialises.
        animFrames = new short[][] { { 78, 79 }, { 81, 80 }, { 1, 27, 106, 110, 54, 6, 7, 10 }, { 0, 1, 27, 106, 54, 6, 7, 10 },
                { 1, 27, 8, 106, 54, 6, 7, 10 }, { 0, 1, 27, 8, 106, 54, 6, 7, 10 }, { 2, 3, 4, 108, 90, 83 },
                { 25, 24, 26 }, { 13, 14, 15, 17, 18 }, { 13, 14, 15, 19 }, { 20, 21, 22, 23 }, { 14, 15, 51, 52 },
                { 15 }, { 14, 15 }, { 13, 14, 82, 53, 15, 55 }, { 11, 12 }, { 62, 63, 64, 85, 6, 7, 66, 10 },
                { 62, 6, 66, 10 }, { 62, 65, 6, 66, 10 }, { 62, 6, 66, 10 }, { 62, 63, 89, 85, 6, 7, 67, 66, 10 },
                { 62, 63, 64, 6, 7, 67, 66, 10 }, { 82, 53, 15 }, { 51, 52, 82, 53, 15 }, { 82, 15 }, { 21, 22 },
                { 62, 64, 68, 69, 66, 10 }, { 0, 62, 64, 68, 69, 66, 10 }, { 70, 68, 69, 23 }, { 71, 73, 68, 69, 23 },
                { 71, 73, 23 }, { 28, 29 }, { 37, 38 }, { 30, 38 }, { 30, 36 }, { 41, 42 }, { 39, 40 },
                { 43, 44, 45, 46 }, { 31, 32, 33, 34, 35 }, { 47, 48 }, { 75, 48, 23 }, { 74, 75, 48, 23 }, { 49, 50, 84 },
                { 72, 73, 87, 23 }, { 56, 57, 58, 9 }, { 56, 57, 58 }, { -1, (short) (leagueCoords.length >> 1), 59 }, { -1, 18, 60 },
                { -1, (short) (pairTable.length >> 1), 61 }, { 86, 87, 88 }, { -1, 4, 91 }, { 92, 93 },
                { 94, 95, 96, 97, 98, 99, 101, 100, 102 }, { -1, 8, 103 }, { 71, 105, 68, 69, 23 }, { 105, 68, 69, 23 },
                { 5, 107 }, { -1, 5, 103 } };
        keyTable = new int[] { 95, 94, 89, 90, 91, 92, 429, 430, 257, 252, 253, 254, 255, 256, 362, 360 };
        keyStates = new int[10];
        spriteImages = new Image[2];
        gridCoords = new int[][] { { 11125, 926 }, { 12051, 1088 }, { 13139, 1162 }, { 13139, 1162 }, { 13139, 1162 },
                { 13139, 1162 }, { 9001, 852 }, { 9853, 1272 }, { 5208, 1270 }, { 3768, 1440 }, { 7530, 1471 },
                { 6478, 1052 }, { 6478, 1052 }, { 6478, 1052 }, { 17447, 1251 }, { 18698, 1535 } };
        screenMode = -1;
        lookupTable = new int[] { 0, 294, 1, 254, 2, 253, 3, 256, 4, 255, 5, 56 };
        cellColors = new int[] { 15654161, 3394781, 1162086, 16720435 };
        columnIcons = new int[] { 265, 266, 260, 264, 263, 261, 262 };
        bannerTextLeft = new byte[256];
        bannerTextRight = new byte[256];
        lastKey = -1;
        currentScreen = -1;
        nextState = -1;
        slotIndices = new int[2];
        slotAlt = new int[2];
        slotData = new int[2][];
        labelTable = new String[4];
        aiFlags = new int[2];
        lastChoice = -1;
        paletteRows = new int[2][];
        dirtyFlags = -1;
    }

    /**
     * Loads the glyph-code strings used by drawAlignedString and drawCharString into shortTables.
     */
    private static void loadCharIndex(final String s) {
        DataInputStream dataInputStream = null;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = GameApp.indexData.getClass().getResourceAsStream(s);
            final DataInputStream dataInputStream2 = dataInputStream = new DataInputStream(resourceAsStream);
            // The file holds a big-endian short count, then for each entry a short length followed
            // by that many shorts.
            final short count = dataInputStream2.readShort();
            // The table always has 445 slots whatever count says. Slots at or above count stay
            // null. A count above 445 throws inside the loop, the catch swallows it, and the
            // entries already read stay loaded.
            GameCanvas.shortTables = new short[445][];
            for (int i = 0; i < count; ++i) {
                final short length = dataInputStream2.readShort();
                GameCanvas.shortTables[i] = new short[length];
                for (int j = 0; j < length; ++j) {
                    GameCanvas.shortTables[i][j] = dataInputStream2.readShort();
                }
            }
            new StringBuffer().append(s).append(" load String Index Over....").toString();
        } catch (Throwable ex) {
            new StringBuffer().append("error in chCharacterLibLoad").append(ex.toString()).toString();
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
        // mode2 and timer are shared static state, so nibble pairing carries over between calls
        // and between streams. mode2 must be 0 when a new stream starts, or the first value
        // returned is the low nibble of a byte from the earlier stream.
        if (GameCanvas.mode2 == 0) {
            // At end of stream read() returns -1, which yields 15 for both nibbles instead of an
            // error. For example, byte 0xA7 gives 10 and then 7.
            GameCanvas.timer = inputStream.read();
            GameCanvas.mode2 = 1;
            return (byte) ((GameCanvas.timer & 0xF0) >> 4);
        }
        GameCanvas.mode2 = 0;
        return (byte) (GameCanvas.timer & 0xF);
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
        for (int length = GameCanvas.shortTables[stringIndex].length, i = 0; i < length; ++i) {
            if (GameCanvas.shortTables[stringIndex][i] == 0) {
                ++lineCount;
            } else if (GameCanvas.shortTables[stringIndex][i] < 72) {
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
                x -= getIndexWidth(stringIndex) >> 1;
            } else {
                x -= width >> 1;
            }
        } else if ((anchor & 0x8) != 0x0) {
            if (lineCount > 1) {
                x -= getIndexWidth(stringIndex);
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
            for (int length = GameCanvas.shortTables[index].length, i = 0; i < length; ++i) {
                // Code 0 moves down one 13 px line and back to the starting x. These advances must
                // match the measurement in drawAlignedString, or aligned text drifts.
                if (GameCanvas.shortTables[index][i] == 0) {
                    offsetY += 13;
                    offsetX = 0;
                } else {
                    drawShape(GameCanvas.shortTables[index][i], x + offsetX, y + offsetY);
                    if (GameCanvas.shortTables[index][i] < 72) {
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

}
