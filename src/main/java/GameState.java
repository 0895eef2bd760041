// GameState: the match engine (loading of the match resources, match state read by GameCanvas).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {
    // the engine object of the running match (set by the constructor, load step 16)
    public static GameState instance;

    // -1 = no match running; 0 = match running; 10 / 6 / 14 = set-piece taker choice
    public static int mode = -1;
    public static boolean gameOver;
    public static boolean roundOver;
    public static boolean interrupted;
    public static boolean optionDisabled;

    // result of the match
    public static int resultCode;
    public static int resultType;
    // bit 0 winner side, bit 1 no jingle, bits 2-3 see startLevelEnd, bits 4-5 extra time / shoot-out
    public static int resultFlags;
    // [side] goals, [2+side] extra-time goals, [4+side] shoot-out goals
    public static byte[] goals = new byte[6];
    public static int period;
    public static int time;
    // match statistics: 6 rows of (side 0, side 1, text id)
    public static int[] stats = new int[18];
    // scorers: one row per goal; scorerCodes holds (minute, credited side) per row
    public static Slot[] scorers;
    public static int[] scorerCounts = new int[2];
    public static byte[] scorerCodes;
    // the scorer list used by the last match started (see initScores)
    private static Slot[] usedScorers;

    public static Object cachedData;
    public static Object cachedTable;
    // non-null while substitutions are paired during a match
    public static Object pairingData;
    public static Object items;
    public static int itemCount;

    // set-piece taker / substitutions
    public static int selectedIndex = -1;
    public static Slot currentSlot;
    public static Slot selectedSlot;
    // the human side's lineup by row (the GameCanvas.entries objects)
    public static Slot[] lineup;
    public static boolean changed;
    public static boolean codePending;
    public static int moveCount;
    public static int currentPlayer;

    // free-kick challenge (saved in the "fkcp" record)
    public static int phase;
    public static int round;
    public static int score;
    // reset to 0 / 1 / 0 when a free-kick challenge ends
    public static int points;
    public static int challengeStage = 1;
    public static int challengeFlags;

    // free-kick / timed challenge score sheet
    public static int roundIndex;
    public static int roundCount;
    public static int totalScore;
    public static int totalTime;
    // 8.8 fixed point
    public static int shotDistance;
    // 0..64
    public static int shotAngle;
    public static int distancePoints;
    public static int anglePoints;
    public static int timePoints;
    public static int subtotal;
    public static int rank;
    public static int rankPoints;
    public static int bonusPoints;
    public static int difficultyPoints;
    public static int[][] roundInfo;
    public static int[] finished = new int[2];

    // banners and training stages
    public static Image stageImage;
    public static int highlightColor;
    public static boolean ended;
    public static int stage;
    public static int savedStage;
    public static int shownStage;

    // loaded at startup (init) and by GameCanvas from /j
    public static Image iconStrip;
    public static Image overlayImage;
    private static Image[] helpIcons;

    // the 22 players on the pitch: 0..10 home, 11..21 away
    public static Slot[] squad;

    // match graphics and their frame tables (see /work/mt/formats.md)
    public static Image[] pitchTiles;
    public static Image[][] spriteSets;
    public static Image[][] playerImages;
    public static Image[][] kitImages;
    public static byte[] spriteData;
    public static byte[] playerData;
    public static byte[][] kitData;
    // 0xRRGGBB: home primary, home secondary, away primary, away secondary
    public static int[] kitColors = new int[4];
    // first 9 bytes (3 colours) of each side's kit record
    public static byte[] teamCodes = new byte[18];

    public GameState() {
        instance = this;
    }

    // ---------------------------------------------------------------------------------------
    // Startup

    // called while "/0" is open, after the font reads (stream at 9427)
    public static void init() {
        iconStrip = GameCanvas.loadImageAt(9427, 512);
        helpIcons = loadImages(9939, 1024);
    }

    // help text 232
    public static void drawSmallIcon(int x, int y) {
        drawIcon(0, x, y);
    }

    // help text 233
    public static void drawFramedIcon(int x, int y, int frame) {
        drawIcon(1 + frame, x, y);
    }

    private static void drawIcon(int n, int x, int y) {
        if (helpIcons != null && n >= 0 && n < helpIcons.length) {
            GameCanvas.graphics.drawImage(helpIcons[n], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Loading steps (GameCanvas.executeLoadingStep), one per frame

    public static void initPitch() {
        // match logic: see issue 'Match engine'
    }

    // step 3: the 22 on-pitch players are the first 11 entries of each side
    public static void initPlayers() {
        Slot[] entries = GameCanvas.entries;
        squad = new Slot[22];
        for (int i = 0; i < 22; i++) {
            int n = (i / 11) * 16 + i % 11;
            if (entries != null && n < entries.length && entries[n] != null) {
                squad[i] = entries[n];
            } else {
                squad[i] = new Slot(i % 11);
                squad[i].team = i / 11;
            }
        }
        // side 0 is the human side; its rows are entries 0..15
        lineup = entries;
    }

    public static void resetMatch(boolean flag) {
        // match logic: see issue 'Match engine'
    }

    public static void initTeams() {
        // match logic: see issue 'Match engine'
    }

    public static void initBall() {
        // match logic: see issue 'Match engine'
    }

    public static void initCamera() {
        // match logic: see issue 'Match engine'
    }

    public static void initTactics() {
        // match logic: see issue 'Match engine'
    }

    public static void initReferee() {
        // match logic: see issue 'Match engine'
    }

    public static void initCrowd() {
        // match logic: see issue 'Match engine'
    }

    // step 11, "/v" just opened: must stay below 1622
    public static void loadGraphics() {
        pitchTiles = loadImages(0, 1622);
    }

    // step 14, "/n" open after GameCanvas read up to 8371
    public static void loadInterface() {
        stageImage = GameCanvas.loadImageAt(8371, 1024);
    }

    public static void initMatch() {
        // match logic: see issue 'Match engine'
    }

    public static void initState() {
        // match logic: see issue 'Match engine'
    }

    public static void initTimers() {
        // match logic: see issue 'Match engine'
    }

    // step 20: clear the result, unless an aim scenario has just placed goals in a new list
    public static void initScores() {
        if (scorers == null || scorers == usedScorers) {
            for (int i = 0; i < 6; i++) {
                goals[i] = 0;
            }
            scorers = new Slot[20];
            scorerCodes = new byte[40];
            scorerCounts[0] = 0;
            scorerCounts[1] = 0;
        }
        for (int i = 0; i < 18; i++) {
            stats[i] = 0;
        }
        resultCode = 0;
        resultType = 0;
        resultFlags = 0;
        time = 0;
    }

    public static void setPeriod(int p) {
        period = p;
        // match logic (kick-off of the period): see issue 'Match engine'
    }

    // step 23
    public static void startMatch() {
        usedScorers = scorers;
        gameOver = false;
        roundOver = false;
        interrupted = false;
        ended = false;
        mode = 0;
    }

    // a PNG cut into a vertical strip of square frames (side = width)
    public static Image[] loadImages(int offset, int length) {
        GameCanvas.readResource(offset, length);
        Image sheet = GameCanvas.imageFromResource(0, length);
        int w = sheet.getWidth();
        int n = sheet.getHeight() / w;
        if (n < 1) {
            n = 1;
        }
        return cutFrames(sheet, n);
    }

    /**
     * Palette swap of the PNG still in resourceBytes: boardData[src..src+len) replaces the
     * palette bytes at pngOffset, the PLTE CRC after them is rewritten, and the image is cut into
     * n frames of equal height.
     */
    public static Image[] loadFrames(int pngOffset, int src, int len, int n) {
        byte[] png = GameCanvas.resourceBytes;
        System.arraycopy(GameCanvas.boardData, src, png, pngOffset, len);
        int end = pngOffset + len;
        if (GameCanvas.colorTable2 == null) {
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[i] = c;
            }
            GameCanvas.colorTable2 = table;
        }
        int[] table = GameCanvas.colorTable2;
        // the CRC covers the chunk type "PLTE" (byte 37) and the palette
        int crc = -1;
        for (int i = 37; i < end; i++) {
            crc = (crc >>> 8) ^ table[(crc ^ png[i]) & 0xff];
        }
        crc = ~crc;
        png[end] = (byte) (crc >> 24);
        png[end + 1] = (byte) (crc >> 16);
        png[end + 2] = (byte) (crc >> 8);
        png[end + 3] = (byte) crc;
        Image sheet = Image.createImage(png, 0, png.length);
        return cutFrames(sheet, n);
    }

    private static Image[] cutFrames(Image sheet, int n) {
        if (n <= 1) {
            return new Image[] { sheet };
        }
        int w = sheet.getWidth();
        int h = sheet.getHeight() / n;
        Image[] frames = new Image[n];
        for (int i = 0; i < n; i++) {
            frames[i] = Image.createImage(sheet, 0, i * h, w, h, 0);
        }
        return frames;
    }

    // ---------------------------------------------------------------------------------------
    // Menus around a match

    public static void prepare() {
        // Menus over a match: the match graphics stay loaded (nothing is freed, so reload has
        // nothing to restore).
    }

    public static void reload(boolean flag) {
        // nothing was freed by prepare()
    }

    // back to the main menus: drop the match data
    public static void release() {
        pitchTiles = null;
        spriteSets = null;
        playerImages = null;
        kitImages = null;
        spriteData = null;
        playerData = null;
        kitData = null;
        stageImage = null;
        squad = null;
        lineup = null;
        currentSlot = null;
        selectedSlot = null;
        pairingData = null;
        mode = -1;
    }

    // the match is quit from the menu
    public static void abandon() {
        mode = -1;
        // match logic (what quitting does to the result): see issue 'Match engine'
    }

    // an aim scenario: a goal already scored (scorer, side, minute) before kick-off
    public static void placeSlot(int team, Slot s, byte minute) {
        if (scorers == null) {
            scorers = new Slot[5];
            scorerCodes = new byte[10];
        }
        int row = 0;
        while (row < scorers.length && scorers[row] != null) {
            row++;
        }
        if (row == 0) {
            scorerCounts[0] = 0;
            scorerCounts[1] = 0;
        }
        if (row < scorers.length) {
            scorers[row] = s;
            scorerCodes[row << 1] = minute;
            scorerCodes[(row << 1) + 1] = (byte) team;
            scorerCounts[team]++;
        }
        goals[team]++;
    }

    // ---------------------------------------------------------------------------------------
    // The match itself

    public static void step() {
        // match logic: see issue 'Match engine'
    }

    public static void drawBoard() {
        // match logic: see issue 'Match engine'
    }

    public static void applySwap(Slot s) {
        // match logic: see issue 'Match engine'
    }

    public static void substitutePlayer(Slot s) {
        // match logic: see issue 'Match engine'
    }

    public static void swapPlayer(Slot s) {
        // match logic: see issue 'Match engine'
    }

    public static void replacePlayer(Slot s) {
        // match logic: see issue 'Match engine'
    }

    public static void refresh() {
        // match logic: see issue 'Match engine'
    }

    public static void refresh(boolean flag) {
        // match logic: see issue 'Match engine'
    }

    public static void reset() {
        // match logic: see issue 'Match engine'
    }

    public static void reset(boolean a, boolean b) {
        // match logic: see issue 'Match engine'
    }

    public static void setCode(int code) {
        // match logic: see issue 'Match engine'
    }

    public static void setFlag(boolean flag) {
        // match logic: see issue 'Match engine'
    }

    public static void selectMode(int m) {
        // match logic: see issue 'Match engine'
    }

    public static void setPaused(boolean paused) {
        // match logic: see issue 'Match engine'
    }

    public static void showResult() {
        // match logic: see issue 'Match engine'
    }

    public static void showEnding() {
        // match logic: see issue 'Match engine'
    }

    public static void nextStage() {
        // match logic: see issue 'Match engine'
    }

    // the current challenge time as text
    public static String indexData() {
        // match logic: see issue 'Match engine' (time unit not decided; shows the raw value)
        return String.valueOf(totalTime);
    }

    // a stored table time as text
    public static String formatTime(int t) {
        // match logic: see issue 'Match engine' (time unit not decided; shows the raw value)
        return String.valueOf(t);
    }
}
