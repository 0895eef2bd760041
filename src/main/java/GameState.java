// GameState: the match engine (loading of the match resources, match state read by GameCanvas).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one football match and its challenge variants for GameCanvas. The canvas calls the loading
 * steps one per frame, then step each frame of state 61 and drawBoard to paint, and reads the
 * public statics for its screens. All state is static: players are indices 0..21, side 0 first,
 * with each keeper at index 0 of its side, and positions are ints in 1/16 pixel. step branches on
 * GameCanvas.matchMode (32 free kicks, 64 time challenge, 16 training) and on flow. Menus change
 * the line-up through reload, refresh and setTaker; the replay swaps recorded positions into the
 * live arrays while drawing.
 */
public class GameState {
    // the engine object of the running match (set by the constructor, load step 16)
    public static GameState instance;

    // -1 = no match running; 0 = match running; 10 / 6 / 14 = set-piece taker choice
    public static int mode = -1;
    /**
     * gameOver stops step. finish sets it; drawBoard clears it in state 62 once the final banner
     * has gone, and setFlag sets it to hold state 62 during a replay.
     */
    public static boolean gameOver;
    /**
     * roundOver is set when the pause key or interrupted stops a frame; step does nothing while it
     * holds. resetMatch and startMatch clear it.
     */
    public static boolean roundOver;
    /**
     * interrupted is set from outside the engine; the next step turns it into roundOver.
     */
    public static boolean interrupted;
    public static boolean optionDisabled;

    // result of the match; resultCode 1 once the final whistle has gone (0 = the match is on)
    public static int resultCode;
    public static int resultType;
    // bit 0 winner side, bit 1 a draw (no jingle), bits 2-3 see startLevelEnd,
    // bit 4 (0x10) decided by a shoot-out, bit 5 (0x20) by away goals
    public static int resultFlags;
    // [side] goals (extra time included), [2+side] shoot-out goals of the first five kicks each,
    // [4+side] sudden-death shoot-out goals
    public static byte[] goals = new byte[6];
    // 0 / 1 halves, 2 / 3 extra-time halves, 4 shoot-out, 5 sudden death
    public static int period;
    // the match minute; in an aim (matchMode 8) the goals the user's side has conceded since
    // the scenario's kick-off, which GameCanvas.checkChallenge compares with the aim's limit
    // (aimConcedeLimit, 0..5): conceding more loses the aim at once
    public static int time;
    // the match minute shown on the scoreboard (time outside aims)
    private static int clockMinute;
    /**
     * aimConceded counts the goals conceded by the user's side since initScores; setMinute copies
     * it into time while an aim is running.
     */
    private static int aimConceded;
    // match statistics: 6 rows of (side 0, side 1, text id)
    public static int[] stats = new int[18];
    // scorers: one row per goal; scorerCodes holds (minute, credited side) per row
    public static Slot[] scorers;
    /**
     * The two counts add up to the number of rows used in scorers, which is how addScorer finds
     * the next free row.
     */
    public static int[] scorerCounts = new int[2];
    /**
     * Two bytes per row: scorerCodes[2 * row] is the minute (or the free-kick round number) and
     * scorerCodes[2 * row + 1] the credited side.
     */
    public static byte[] scorerCodes;
    // the scorer list used by the last match started (see initScores)
    private static Slot[] usedScorers;

    public static Object cachedData;
    public static Object cachedTable;
    // non-null while substitutions are paired during a match
    public static Object pairingData;
    /**
     * items holds the replay buffer, an int[REPLAY_FRAMES][48], once record runs. resetMatch drops
     * it, so each match records from empty.
     */
    public static Object items;
    /**
     * itemCount is the number of recorded frames in items, at most REPLAY_FRAMES.
     */
    public static int itemCount;

    // set-piece taker / substitutions
    public static int selectedIndex = -1;
    /**
     * currentSlot and selectedSlot point at the user's chosen set-piece taker or free-kick kicker;
     * bringOn moves them on to a substitute who replaces that player.
     */
    public static Slot currentSlot;
    public static Slot selectedSlot;
    // the human side's lineup by row (the GameCanvas.entries objects)
    public static Slot[] lineup;
    /**
     * changed is set whenever a substitution or taker choice alters the line-up; reset() clears
     * it.
     */
    public static boolean changed;
    /**
     * codePending is true from setupRound until the free kick is shot.
     */
    public static boolean codePending;
    /**
     * moveCount goes to 0 when a free-kick round is set up and to 1 when it is shot.
     */
    public static int moveCount;
    /**
     * currentPlayer is the side that last had the ball in play; markTaker and setupRound set it to
     * the user's side.
     */
    public static int currentPlayer;

    // free-kick challenge (saved in the "fkcp" record)
    public static int phase;
    public static int round;
    /**
     * score mirrors totalScore after each round, so the saved record can resume with the points so
     * far.
     */
    public static int score;
    // reset to 0 / 1 / 0 when a free-kick challenge ends
    public static int points;
    // set to 1 by GameCanvas (state 12) when a new score challenge is chosen; startMatch
    // clears it, so a challenge resumed from the fkcp record keeps phase / round / score
    public static int challengeStage;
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
    /**
     * finished[side] is 1 once that side has scored TIME_GOALS in the time challenge;
     * timeChallengeOver recomputes it each frame.
     */
    public static int[] finished = new int[2];

    // banners and training stages
    public static Image stageImage;
    public static int highlightColor;
    public static boolean ended;
    public static int stage;
    public static int savedStage;
    /**
     * stage is the training stage now played. savedStage and shownStage are reset with it at
     * startMatch and otherwise moved on by GameCanvas.
     */
    public static int shownStage;

    // loaded at startup (init) and by GameCanvas from /j
    public static Image iconStrip;
    /**
     * overlayImage is not set by any code in this class.
     */
    public static Image overlayImage;
    private static Image[] helpIcons;

    // the 22 players on the pitch: 0..10 home, 11..21 away
    public static Slot[] squad;

    // match graphics and their frame tables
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

    /**
     * instance refers to the last GameState constructed; every other field is static, so the
     * object itself carries no state.
     */
    public GameState() {
        instance = this;
    }

    // ---------------------------------------------------------------------------------------
    // Startup

    // called while "/0" is open, after the font reads (stream at 9427)
    public static void init() {
        // Both reads depend on /0 still being the open resource at these offsets, so init has to
        // run before GameCanvas moves on to its next read.
        iconStrip = GameCanvas.loadImageAt(9427, 512);
        // loadImages cuts the strip into square frames: frame 0 is the small icon, and frames 1
        // onwards are the framed ones that drawFramedIcon indexes.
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
        // An index outside the strip, or icons not yet loaded, draws nothing rather than throwing.
        if (helpIcons != null && n >= 0 && n < helpIcons.length) {
            GameCanvas.graphics.drawImage(helpIcons[n], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The plain match: pitch, players and ball (private to the engine)

    // the pitch in pixels, (0,0) = centre spot, x runs from goal to goal; posts at y = +-22;
    // penalty area 64 deep and 160 wide, goal area 22 deep and 80 wide
    private static final int HALF_LENGTH = 240, HALF_WIDTH = 150, GOAL_WIDTH = 22, SPOT = 44;
    /**
     * AREA_WIDTH and BOX_WIDTH are half widths: the areas are drawn 2 * width tall, and inArea
     * tests y against plus and minus width.
     */
    private static final int AREA_DEPTH = 64, AREA_WIDTH = 80, BOX_DEPTH = 22, BOX_WIDTH = 40;
    // positions and speeds are kept in 1/16 pixel
    private static final int UNIT = 16;

    // text ids: banners, and the six statistics rows from 401 on (possession, shots, shots on
    // target, passes, tackles won, corners)
    private static final int TEXT_GOAL = 370, TEXT_HALF_TIME = 371, TEXT_FULL_TIME = 372;
    /**
     * TEXT_STATS + r names statistics row r, so the six row ids run from 401 to 406.
     */
    private static final int TEXT_EXTRA_TIME = 373, TEXT_PENALTIES = 375, TEXT_STATS = 401;

    // frames of a half for match length counters[0] = 0, 1, 2 (a frame is about 1/11 s)
    private static final int[] HALF_FRAMES = { 660, 1320, 2640 };
    // the first minute of periods 0..3 (and the end of period 3)
    private static final int[] MINUTE = { 0, 45, 90, 105, 120 };

    // the flow of the match
    private static final int PLAY = 0, RESTART = 1, GOAL = 2, BREAK = 3, HALF_TIME = 4;
    /**
     * PLAY runs play; RESTART, GOAL and BREAK run waitFrame until wait reaches 0; HALF_TIME
     * freezes step until setPaused; SHOOTOUT runs stepShootout; OVER sends the match on to its
     * statistics.
     */
    private static final int SHOOTOUT = 5, OVER = 6;

    // keys (GameCanvas.keyStates bits): arrows and the digits around '5'
    private static final int KEY_UP = 0x1 | 0x200 | 0x100 | 0x400;
    /**
     * Some digit bits appear in two masks (0x100 is in both KEY_UP and KEY_LEFT, 0x4000 in
     * KEY_DOWN and KEY_LEFT), so one such key moves the player diagonally.
     */
    private static final int KEY_DOWN = 0x2 | 0x8000 | 0x4000 | 0x10000;
    private static final int KEY_LEFT = 0x4 | 0x800 | 0x100 | 0x4000;
    private static final int KEY_RIGHT = 0x8 | 0x2000 | 0x400 | 0x10000;
    /**
     * FIRE and PAUSE are tested in keyStates[4], while movement reads keyStates[0].
     */
    private static final int KEY_FIRE = 0x10 | 0x1000;
    private static final int KEY_PAUSE = 0x20 | 0x40;

    // players 0..21 (0 and 11 the keepers): position, facing (16 = one pixel) and speed
    private static int[] px, py, faceX, faceY, speed;
    // kick-off place of each player, relative to its side's attack (x < 0 its own half), px
    private static int[] placeX, placeY;
    // +1 when the side attacks towards x > 0 in this period, else -1
    private static int[] attack = new int[2];

    // the ball: position, velocity, the player who has it (-1 none), the last to touch it
    private static int ballX, ballY, ballVX, ballVY;
    /**
     * Only one player owns the ball at a time. roll keeps an owned ball 5 px in front of its
     * owner, and kick, restart and sendOff set owner back to -1.
     */
    private static int owner = -1;
    private static int lastTouch = -1;
    // the last kicker may not touch the ball again for kickGuard frames; no tackle for stealGuard
    private static int kicker = -1;
    /**
     * kick sets kickGuard to 5, so roll does not hand the ball straight back to the kicker. take
     * sets stealGuard to 10, which blocks tackles on the new owner. Both count down once per frame
     * of play.
     */
    private static int kickGuard, stealGuard;
    // frames the owner has had the ball; a set piece must be played before the taker moves
    private static int holdTime;
    /**
     * setPiece holds from the moment a restart's taker gets the ball until he plays it. Meanwhile
     * the user's taker can turn but not walk, tackles are off, and the ball is played on
     * automatically after holdTime runs out.
     */
    private static boolean setPiece;
    // the ball is a shot (the keeper has one try to stop it), or a pass by passSide
    private static boolean shot, keeperTried;
    /**
     * passSide is set by pass after its kick. It turns into a counted pass only if a team-mate of
     * that side takes the loose ball (take).
     */
    private static int passSide = -1;

    // the user's side, the player it controls now, the difficulty (0..3)
    private static int user, difficulty;
    /**
     * ctrl is -1 between kick-offs; chooseControlled picks a player on the next frame of play.
     */
    private static int ctrl = -1;
    // the second leg of a two-legged tie: each side's first-leg goals (0, 1) and its away goals
    // so far (2, 3); else null
    private static int[] carried;

    /**
     * wait counts down the frames of a RESTART, GOAL or BREAK, and the shoot-out's own stages;
     * when it reaches 0, the next step of the flow is taken.
     */
    private static int flow, wait;
    // what follows a break: 1 the half-time menu, else the period to start
    private static int afterBreak;
    // frames played in this period, its length, and the length of a half
    private static int clock, periodFrames, halfFrames;

    // the restart after the wait: side, spot (px), taker; fromCentre for a kick-off
    private static int restartSide, restartX, restartY;
    /**
     * taker is the player who walks to the restart spot and gets the ball when wait runs out.
     */
    private static int taker = -1;
    /**
     * fromCentre makes placeOf use the plain kick-off places, so everyone lines up in their own
     * half during a kick-off.
     */
    private static boolean fromCentre;

    // per side counts: [row * 2 + side], rows as the statistics
    private static int[] counts = new int[12];

    // shoot-out: kicks taken per side, the kicking side, stage (0 aim, 1 ball on its way,
    // 2 result), the kick's aim and the keeper's dive (-1 up, 0 middle, 1 down)
    private static int[] kicks = new int[2];
    /**
     * kicks counts every penalty a side has taken, sudden death included; setupKick uses it to
     * pick the next taker.
     */
    private static int kickSide, kickStage, aim, dive;

    // camera centre in px
    private static int camX, camY;

    // the formation tables (GameCanvas drops its own when menus are left)
    private static byte[] formations, formationStarts;

    // ---------------------------------------------------------------------------------------
    // Loading steps (GameCanvas.executeLoadingStep), one per frame

    // step 2: the player and ball arrays
    public static void initPitch() {
        // Every per-player array has 22 entries, one per index 0..21; all later steps rely on that
        // size.
        px = new int[22];
        py = new int[22];
        faceX = new int[22];
        faceY = new int[22];
        speed = new int[22];
        placeX = new int[22];
        placeY = new int[22];
    }

    // step 3: the 22 on-pitch players are the first 11 entries of each side
    public static void initPlayers() {
        // Side 0 fills its places from entries 0..10 and side 1 from entries 16..26; entries
        // 11..15 are side 0's bench.
        Slot[] entries = GameCanvas.entries;
        squad = new Slot[22];
        for (int i = 0; i < 22; i++) {
            // Example: i = 13 is side 1's third player, n = 16 + 2 = 18.
            int n = (i / 11) * 16 + i % 11;
            if (entries != null && n < entries.length && entries[n] != null) {
                squad[i] = entries[n];
            } else {
                // A missing entry gets a placeholder Slot numbered by its place, with its team
                // set, so later code can index squad without null checks.
                squad[i] = new Slot(i % 11);
                squad[i].team = i / 11;
            }
        }
        // side 0 is the human side; its rows are entries 0..15
        lineup = entries;
    }

    // step 4: a new match (keepScore false: the counts start from zero)
    public static void resetMatch(boolean keepScore) {
        gameOver = false;
        roundOver = false;
        flow = RESTART;
        wait = 0;
        items = null;
        itemCount = 0;
        // replayAt -1 stops a replay that might still be playing back.
        replayAt = -1;
        // fouls and sentOff are new arrays each match, so bookings and red cards do not carry over
        // inside the engine.
        fouls = new int[22];
        sentOff = new boolean[22];
        if (!keepScore) {
            // keepScore true leaves the statistics counts and shoot-out kicks as they were.
            for (int i = 0; i < 12; i++) {
                counts[i] = 0;
            }
            kicks[0] = kicks[1] = 0;
        }
    }

    // step 4: the user's side, the difficulty and the players' speeds
    public static void initTeams() {
        // user is the low bit of playerIndex: side 0 or 1.
        user = GameCanvas.playerIndex & 1;
        difficulty = GameCanvas.counters[2];
        // The formation tables are only replaced when GameCanvas still holds both, so a match
        // keeps the last tables it saw.
        if (GameCanvas.formationData != null && GameCanvas.formationCounts != null) {
            formations = GameCanvas.formationData;
            formationStarts = GameCanvas.formationCounts;
        }
        // setSpeeds reads squad, filled at step 3, and uses skill 8 wherever a slot is missing.
        setSpeeds();
    }

    // step 5
    public static void initBall() {
        // The ball starts loose at the centre spot, with no previous kicker or pass.
        ballX = ballY = ballVX = ballVY = 0;
        owner = -1;
        lastTouch = -1;
        kicker = -1;
        shot = false;
        passSide = -1;
    }

    // step 6
    public static void initCamera() {
        camX = camY = 0;
    }

    // step 7: the first leg of a second leg
    public static void initTactics() {
        // carried is null unless this match is the second leg of a tie.
        carried = GameCanvas.knockoutTie();
    }

    // step 8: the length of a half from the match settings
    public static void initReferee() {
        int n = GameCanvas.counters[0];
        // A match length outside 0..2 is clamped, so HALF_FRAMES is always indexed within bounds.
        halfFrames = HALF_FRAMES[n < 0 ? 0 : n > 2 ? 2 : n];
    }

    // step 9: the crowd is the looping sound 5 that GameCanvas starts on entering the match
    public static void initCrowd() {}

    // step 11, "/v" just opened: must stay below 1622
    public static void loadGraphics() {
        // pitchTiles is cut into square frames from the first 1622 bytes of /v.
        pitchTiles = loadImages(0, 1622);
    }

    // step 14, "/n" open after GameCanvas read up to 8371
    public static void loadInterface() {
        stageImage = GameCanvas.loadImageAt(8371, 1024);
    }

    // step 17: kick-off places (the squad records of /v were read at step 15)
    public static void initMatch() {
        // setPlaces needs squad (step 3) and the formation tables (step 4) in place.
        setPlaces();
    }

    // step 18
    public static void initState() {
        // With no controlled player and no set piece pending, the first frame of play chooses its
        // own player.
        ctrl = -1;
        currentPlayer = -1;
        setPiece = false;
    }

    // step 19
    public static void initTimers() {
        clock = wait = kickGuard = stealGuard = 0;
    }

    // step 20: clear the result, unless an aim scenario has just placed goals in a new list
    public static void initScores() {
        // scorers == usedScorers means the list belongs to the last match started, so it is
        // cleared and reallocated. A list that placeSlot built since then is kept, together with
        // its goals; a null list is also allocated here.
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
        // resultCode 0 tells GameCanvas that the match is on.
        resultCode = 0;
        resultType = 0;
        resultFlags = 0;
        aimConceded = 0;
        // setMinute(0) also puts aimConceded (now 0) into time during an aim.
        setMinute(0);
    }

    private static void setMinute(int m) {
        clockMinute = m;
        // During an aim, time carries the goals conceded rather than the minute; clockMinute keeps
        // the real minute for the scoreboard.
        time = GameCanvas.matchMode == 8 ? aimConceded : m;
    }

    // start period p: ends are changed every half, side p & 1 kicks off
    public static void setPeriod(int p) {
        period = p;
        clock = 0;
        // Periods 4 and 5 are the shoot-out: the ends, length and minute of the last period are
        // left as they are.
        if (p >= 4) {
            startShootout();
            return;
        }
        // Side 0 attacks towards x > 0 in periods 0 and 2; both sides turn round in periods 1 and
        // 3.
        attack[0] = (p & 1) == 0 ? 1 : -1;
        attack[1] = -attack[0];
        // Extra-time halves are a third of a half: with match length 0, 660 frames a half and 220
        // an extra-time half.
        periodFrames = p < 2 ? halfFrames : halfFrames / 3;
        if (GameCanvas.matchMode == 64) {
            // the time challenge has no half time: the clock of the challenge ends it
            periodFrames = 0x7fffffff;
        }
        // setMinute maps clock 0..periodFrames onto MINUTE[p]..MINUTE[p+1]. With the challenge's
        // huge periodFrames, the minute stays at MINUTE[p] for any realistic clock.
        setMinute(MINUTE[p]);
        // Side 0 kicks off periods 0 and 2, side 1 periods 1 and 3.
        kickOff(p & 1);
    }

    // step 23
    public static void startMatch() {
        // This marks the list as this match's, so the next initScores clears it unless placeSlot
        // has replaced it by then.
        usedScorers = scorers;
        gameOver = false;
        roundOver = false;
        interrupted = false;
        ended = false;
        mode = 0;
        // substitutions are paired in the line-up screen (44) during a plain match only
        int k = GameCanvas.matchMode;
        // Only whether pairingData is null matters: applySubstitutions returns at once when it is
        // null, which is the case in the free-kick, training and time challenges.
        pairingData = k == 32 || k == 16 || k == 64 ? null : "subs";
        // The partner count and every partner link of side 0's entries start from zero, so
        // substitutions paired in an earlier match are not made in this one.
        GameCanvas.partnerCount = 0;
        for (int i = 0; GameCanvas.entries != null && i < 16 && i < GameCanvas.entries.length; i++) {
            if (GameCanvas.entries[i] != null) {
                GameCanvas.entries[i].partner = null;
            }
        }
        if (GameCanvas.matchMode == 32) {
            startFreeKicks();
        } else if (GameCanvas.matchMode == 16) {
            // Training starts at stage 0 with no briefing shown, no task done and no holder or
            // goals recorded.
            stage = savedStage = shownStage = 0;
            briefing = false;
            briefedStage = -1;
            stageDone = false;
            stageHolder = -1;
            stageGoals = 0;
        } else if (GameCanvas.matchMode == 64) {
            // The time challenge counts its frames from zero.
            challengeFrames = 0;
            totalTime = 0;
            finished[0] = 0;
            finished[1] = 0;
        }
        // the teams banner; the kick-off waits for it
        if (GameCanvas.flagImages != null && GameCanvas.flagImages.length > 1) {
            GameCanvas.showBanner(-1, 3);
        }
        // wait = 45 holds the RESTART flow set by resetMatch, so the kick-off waits 45 frames,
        // behind the banner.
        wait = 45;
    }

    // ---------------------------------------------------------------------------------------
    // The match itself

    // one frame of state 61
    public static void step() {
        // (at half time GameCanvas shows its menu 47 until setPaused)
        if (mode == -1 || squad == null || gameOver || roundOver || flow == HALF_TIME) {
            // At half time step stops early, so the clock, the replay and the camera all freeze
            // while menu 47 is shown.
            return;
        }
        // Either the pause key or an outside interruption ends this frame and sets roundOver; step
        // then does nothing until that flag is cleared.
        if (interrupted || (GameCanvas.keyStates[4] & KEY_PAUSE) != 0) {
            interrupted = false;
            roundOver = true;
            return;
        }
        // Every running frame is recorded, including restarts, waits and free kicks, so a replay
        // shows the last REPLAY_FRAMES frames whatever was happening.
        record();
        if (GameCanvas.matchMode == 32) {
            // The free-kick challenge runs on its own stages, not on flow.
            stepFreeKick();
            follow();
            return;
        }
        // The time challenge can end in any flow, before the rest of the frame runs.
        if (GameCanvas.matchMode == 64 && timeChallengeOver()) {
            return;
        }
        if (flow == OVER) {
            // the final whistle has been shown (state 62): the statistics follow
            mode = -1;
            // checkChallenge(true) decides where a challenge match goes after the final whistle;
            // for a plain match it returns false, and state 48 follows.
            if (!GameCanvas.checkChallenge(true)) {
                GameCanvas.changeState(48);
            }
            return;
        }
        // In training, a briefing in progress replaces the drill: nothing moves but the camera.
        if (GameCanvas.matchMode == 16 && !ended && brief()) {
            follow();
            return;
        }
        if (flow == SHOOTOUT) {
            stepShootout();
        } else if (flow == PLAY) {
            play();
            if (GameCanvas.matchMode == 16) {
                checkStage();
            }
            // When a challenge condition ends the match during play, mode -1 stops further steps
            // and the camera is left where it is.
            if (GameCanvas.checkChallenge(false)) {
                mode = -1;
                return;
            }
        } else {
            // RESTART, GOAL and BREAK all wait here; waitFrame moves the players and moves the
            // flow on when wait runs out.
            waitFrame();
        }
        follow();
    }

    // a restart, a goal or a break: the players walk back while the wait runs
    private static void waitFrame() {
        for (int i = 0; i < 22; i++) {
            // A player who has been sent off stays parked off the pitch.
            if (sentOff[i]) {
                continue;
            }
            if (i == taker && flow == RESTART) {
                // the taker walks to the spot and keeps facing into the pitch
                int fx = faceX[i];
                // The taker aims for a point 5 px behind the spot, against the way he faces:
                // facing 16 is one pixel, so facing * 5 is 5 px.
                int fy = faceY[i];
                moveTo(i, restartX * UNIT - fx * 5, restartY * UNIT - fy * 5, speed[i]);
                // moveTo turns him towards the spot; restoring the facing keeps him looking into
                // the pitch for the kick.
                faceX[i] = fx;
                faceY[i] = fy;
            } else {
                // Everyone else walks to their place; placeOf gives kick-off places during goals,
                // breaks and kick-offs, and play places otherwise.
                moveTo(i, placeOf(i, true), placeOf(i, false), speed[i]);
            }
        }
        // The walk goes on while wait > 0; the last frame of the wait falls through to start the
        // next phase.
        if (--wait > 0) {
            return;
        }
        if (flow == RESTART) {
            // the taker has the ball on the spot
            if (taker >= 0) {
                // The taker is snapped onto his exact place in case the walk did not reach it in
                // time.
                px[taker] = restartX * UNIT - faceX[taker] * 5;
                py[taker] = restartY * UNIT - faceY[taker] * 5;
                take(taker);
                // setPiece is set after take, which clears it, so the taker keeps the ball until
                // he plays it.
                setPiece = true;
            }
            // the whistle and the crowd at a kick-off
            if (fromCentre && Effects.getState() != 5) {
                // Effects.getState returns the id now playing, so the crowd loop is only started
                // when sound 5 is not already on.
                Effects.play(5, true);
            }
            flow = PLAY;
        } else if (flow == GOAL) {
            // After a goal, the side that conceded (not restartSide, which scored) kicks off.
            kickOff(1 - restartSide);
        } else if (flow == BREAK) {
            if (afterBreak == 1) {
                flow = HALF_TIME;
                // the half-time menu's title and its "continue" row
                GameCanvas.halfTimeTitleId = TEXT_HALF_TIME;
                // GameCanvas shows menu 47 with these texts; setPaused then starts period 1 when
                // it is continued.
                GameCanvas.continueTextId = 333;
                GameCanvas.changeState(47);
            } else {
                // Extra time, its second half and the shoot-out start straight after their break;
                // there is no menu between them.
                setPeriod(afterBreak);
            }
        }
    }

    private static void play() {
        // Movement uses keyStates[0] and FIRE keyStates[4], the same split as the pause key in
        // step.
        int keys = GameCanvas.keyStates[0];
        boolean fire = (GameCanvas.keyStates[4] & KEY_FIRE) != 0;
        // The controlled player is chosen before anyone moves, so the user steers the right player
        // in this same frame.
        chooseControlled();
        // A loose ball still counts as possession for the side that touched it last.
        int poss = owner >= 0 ? owner : lastTouch;
        if (poss >= 0) {
            // Statistics row 0 gets one count per frame of possession, not per event.
            counts[poss / 11]++;
            currentPlayer = poss / 11;
        }
        // Players move before tackles and roll, so the ball follows its owner's new position in
        // this same frame.
        for (int i = 0; i < 22; i++) {
            if (sentOff[i]) {
                continue;
            }
            if (i == ctrl) {
                userPlayer(keys, fire);
            } else if (i == owner) {
                cpuOwner(i);
            } else {
                runTo(i);
            }
        }
        // holdTime only counts while someone owns the ball; take resets it.
        if (owner >= 0) {
            holdTime++;
            tackles();
        }
        // roll also hands a loose ball to a player, so an owner set here can already be tackled
        // next frame.
        roll();
        // Both guards count down once per frame of play and stop at 0.
        kickGuard = kickGuard > 0 ? kickGuard - 1 : 0;
        stealGuard = stealGuard > 0 ? stealGuard - 1 : 0;
        // checkBall may switch flow to RESTART, GOAL or BREAK; the clock then stops for the rest
        // of the frame.
        checkBall();
        if (flow == PLAY) {
            clock++;
            // Example: in period 1 at match length 1, clock 660 of 1320 gives 45 + 660 * 45 / 1320
            // = 67.
            setMinute(MINUTE[period] + clock * (MINUTE[period + 1] - MINUTE[period]) / periodFrames);
            if (clock >= periodFrames) {
                // The period ends on its last frame even with the ball in play.
                endPeriod();
            }
        }
    }

    // the user steers its player nearest the ball, or the one with the ball
    private static void chooseControlled() {
        // The user always controls his own side's ball owner.
        if (owner >= 0 && owner / 11 == user) {
            ctrl = owner;
            return;
        }
        // The search starts at index 1 of the side, so the keeper is never chosen here; he is only
        // steered when he has the ball.
        int best = nearest(user * 11 + 1, user * 11 + 11, ballX, ballY);
        int bestD = distance(best, ballX, ballY);
        // keep the current one unless another is clearly nearer
        if (ctrl < 0 || ctrl / 11 != user || ctrl % 11 == 0
                || bestD + 12 * UNIT < distance(ctrl, ballX, ballY)) {
            // The current player is kept unless another is more than 12 px nearer the ball, which
            // stops the control flicking between two players at almost equal distance. A keeper or
            // a player of the other side is always replaced.
            ctrl = best;
        }
    }

    private static void userPlayer(int keys, boolean fire) {
        // Right wins over left and down over up when both are held.
        int dx = (keys & KEY_RIGHT) != 0 ? 1 : (keys & KEY_LEFT) != 0 ? -1 : 0;
        int dy = (keys & KEY_DOWN) != 0 ? 1 : (keys & KEY_UP) != 0 ? -1 : 0;
        int i = ctrl;
        if (dx != 0 || dy != 0) {
            // diagonals at 11/16 so the speed stays the same
            int f = dx != 0 && dy != 0 ? 11 : 16;
            // Facing gets length 16 straight or 11 per axis on a diagonal, so it stays roughly one
            // pixel long either way.
            faceX[i] = dx * f;
            faceY[i] = dy * f;
            // A set-piece taker with the ball can turn to aim his pass but cannot walk.
            if (!(setPiece && i == owner)) {
                // A player with the ball runs at 7/8 of his speed.
                int sp = i == owner ? speed[i] * 7 / 8 : speed[i];
                // Example: speed 46 straight ahead moves 16 * 46 / 16 = 46 units, just under 3 px
                // a frame.
                px[i] += dx * f * sp / 16;
                py[i] += dy * f * sp / 16;
                keepOnPitch(i);
            }
        }
        if (i == owner) {
            if (fire) {
                // Within 130 px of the middle of the goal he attacks, and not at a set piece, FIRE
                // shoots; otherwise it passes.
                if (distance(i, attack[user] * HALF_LENGTH * UNIT, 0) < 130 * UNIT && !setPiece) {
                    // up / down aim at a post, otherwise anywhere in the goal
                    int y = GameMath.random(2 * GOAL_WIDTH - 11) - GOAL_WIDTH + 6;
                    // Holding up or down aims at a post (18 px off centre); otherwise y is a
                    // random 0..32 - 16, anywhere from -16 to +16.
                    shoot(i, dy != 0 ? dy * (GOAL_WIDTH - 4) : y);
                } else {
                    // The pass goes in the way the player faces.
                    pass(i, faceX[i], faceY[i]);
                }
            } else if (holdTime > 60 && (setPiece || i % 11 == 0)) {
                // a set piece or the keeper's ball is played on after about 5 s
                pass(i, attack[user] * 16, 0);
            }
        } else if (fire && owner >= 0 && stealGuard == 0 && !setPiece
                && distance(i, ballX, ballY) < 12 * UNIT && GameMath.random(100) < 50) {
            // a tackle
            counts[8 + user]++;
            // A tackle counts in statistics row 4 even when it turns out to be a foul; only a
            // clean tackle wins the ball.
            if (!foul(i)) {
                take(i);
            }
        }
    }

    // an opponent with the ball: dribble towards goal, pass when pressed, shoot when near
    private static void cpuOwner(int i) {
        int side = i / 11;
        int a = attack[side];
        // A computer set-piece taker or keeper never dribbles: it passes forward after 8 frames.
        if (setPiece || i % 11 == 0) {
            if (holdTime > 8) {
                pass(i, a * 16, 0);
            }
            return;
        }
        int goalX = a * HALF_LENGTH * UNIT;
        int near = nearestOpponent(i);
        // Within 130 px of goal the computer shoots one frame in three, so it rarely carries the
        // ball much closer.
        if (distance(i, goalX, 0) < 130 * UNIT && GameMath.random(3) == 0) {
            // The target y is a random 0..34 - 17, between -17 and +17 of the goal's centre.
            shoot(i, GameMath.random(2 * GOAL_WIDTH - 9) - GOAL_WIDTH + 5);
            return;
        }
        int y = 0;
        // The nearest opponent within 24 px counts as pressing only when he stands ahead, in the
        // direction of attack.
        if (distance(i, px[near], py[near]) < 24 * UNIT && (px[near] - px[i]) * a > 0) {
            // a defender in front: pass now and then, else go round him
            if (GameMath.random(4) == 0) {
                // One frame in four under pressure the ball is passed forward; otherwise the
                // carrier turns 50 px away from the defender's side.
                pass(i, a * 16, 0);
                return;
            }
            y = py[near] < py[i] ? 50 : -50;
        }
        // The target is the goal line's x, with y moved by the sidestep, at 7/8 speed.
        moveTo(i, goalX, py[i] + y * UNIT, speed[i] * 7 / 8);
    }

    // everyone else: keeper, chaser or formation place
    private static void runTo(int i) {
        int side = i / 11;
        int a = attack[side];
        // Keepers are index 0 of each side and follow their own rules.
        if (i % 11 == 0) {
            // the keeper stays on his line between ball and goal, and comes for a loose ball
            // in his goal area
            int lineX = -a * (HALF_LENGTH - 8) * UNIT;
            // A keeper comes for a loose ball only in his goal area (22 px deep, 40 px half width)
            // and never while a shot is on.
            if (owner < 0 && !shot && inArea(side, ballX, ballY, BOX_DEPTH, BOX_WIDTH)) {
                moveTo(i, ballX, ballY, speed[i]);
            } else {
                // By default he stands at a quarter of the ball's y, so he shades towards the
                // ball's side of the goal.
                int y = ballY / 4;
                // ballVX * a < 0 means the ball is moving towards this keeper's own goal; he then
                // moves to where it will cross his line. The number of frames comes from integer
                // division.
                if (shot && ballVX * a < 0) {
                    // where the shot will cross his line
                    y = ballY + ballVY * ((lineX - ballX) / ballVX);
                }
                // He stays within 24 px of the centre of his line, two px outside each post.
                y = clamp(y, -(GOAL_WIDTH + 2) * UNIT, (GOAL_WIDTH + 2) * UNIT);
                moveTo(i, lineX, y, speed[i]);
            }
            return;
        }
        // Only the computer's side sends its nearest outfield player to chase a ball it does not
        // have; the user's side chases only with the controlled player.
        if (side != user && (owner < 0 || owner / 11 != side)
                && i == nearest(side * 11 + 1, side * 11 + 11, ballX, ballY)) {
            // run to where the ball will be in a few frames
            moveTo(i, ballX + ballVX * 4, ballY + ballVY * 4, speed[i]);
            // Aiming 4 frames ahead makes the chaser cut the ball off rather than trail it.
            return;
        }
        // Everyone else walks to a formation place at 3/4 of his speed.
        moveTo(i, placeOf(i, true), placeOf(i, false), speed[i] * 3 / 4);
    }

    // the place of player i in the current play (x or y, 1/16 px): the kick-off place moved up
    // with the ball, further when its side has the ball, and drawn a quarter towards the ball's y
    private static int placeOf(int i, boolean wantX) {
        int side = i / 11;
        int a = attack[side];
        // During goals, breaks and kick-offs everyone takes the plain kick-off place, mirrored to
        // the side's attack.
        if (flow == GOAL || flow == BREAK || fromCentre && flow == RESTART) {
            return wantX ? a * placeX[i] * UNIT : a * placeY[i] * UNIT;
        }
        if (wantX) {
            // t is the ball's x in px as seen by this side, from -240 at its own goal line to 240
            // at the other.
            int t = clamp(a * ballX / UNIT, -HALF_LENGTH, HALF_LENGTH);
            // The shift (t + 240) * 5 / 16 runs from 0 with the ball on the own goal line, through
            // 75 at the centre, to 150 at the other goal line.
            int x = placeX[i] + (t + HALF_LENGTH) * 5 / 16;
            if (owner >= 0 && owner / 11 == side) {
                // A side with the ball pushes 20 px further up.
                x += 20;
            }
            if (i % 11 == 0) {
                // The keeper's place does not move with the ball.
                x = placeX[i];
            }
            // The place is kept between 20 px from the own goal line and 30 px from the other,
            // then mirrored back to pitch x.
            return a * clamp(x, -HALF_LENGTH + 20, HALF_LENGTH - 30) * UNIT;
        }
        int y = a * placeY[i] * UNIT;
        // Moving a quarter of the way to the ball's y pulls the shape towards the ball's side of
        // the pitch.
        return y + (ballY - y) / 4;
    }

    // the one of players from..to-1 nearest (x, y)
    private static int nearest(int from, int to, int x, int y) {
        int best = from;
        for (int i = from + 1; i < to; i++) {
            // On a tie the lower index wins. Players sent off stand far off the pitch, so they are
            // never the nearest.
            if (distance(i, x, y) < distance(best, x, y)) {
                best = i;
            }
        }
        return best;
    }

    private static int nearestOpponent(int i) {
        // from is the first index of the other side: 11 for side 0, 0 for side 1.
        int from = (1 - i / 11) * 11;
        return nearest(from, from + 11, px[i], py[i]);
    }

    // opponents next to the ball may win it
    private static void tackles() {
        // No tackles while the new owner is protected or a set piece is waiting.
        if (stealGuard > 0 || setPiece) {
            return;
        }
        int side = owner / 11;
        int from = (1 - side) * 11;
        for (int j = from; j < from + 11; j++) {
            // Only opponents within 7 px of the ball can try.
            if (distance(j, ballX, ballY) >= 7 * UNIT) {
                continue;
            }
            // Chance per frame in percent: the user's controlled player 8, his other players 5, a
            // computer player 5 + 3 * difficulty (5 to 14).
            int chance = j / 11 == user ? (j == ctrl ? 8 : 5) : 5 + 3 * difficulty;
            if (j % 11 == 0 && inArea(j / 11, ballX, ballY, AREA_DEPTH, AREA_WIDTH)) {
                // A keeper in his own penalty area gets 10 more.
                chance += 10;
            }
            if (GameMath.random(100) < chance) {
                counts[8 + j / 11]++;
                if (!foul(j)) {
                    take(j);
                }
                // After the first successful try the loop stops, so at most one tackle happens per
                // frame.
                return;
            }
        }
    }

    // Fouls and bookings. A tackle from behind the ball carrier (against the way he faces) is
    // a foul: his side gets a free kick there. Every third foul of the same player is booked:
    // banner type 5 in the card's colour (highlightColor), and Slot.status gets 1 for a yellow,
    // 8 for a yellow on top of one carried from earlier matches (status 2), 0x10 for the red of
    // a second yellow. A player sent off leaves the pitch for the rest of the match (GameCanvas
    // carries the status into suspensions).
    static final int YELLOW = 0xffde00, RED = 0xff0000;
    /**
     * fouls counts each place's fouls this match; every third is booked.
     */
    private static int[] fouls = new int[22];
    private static boolean[] sentOff = new boolean[22];

    private static boolean foul(int j) {
        int o = owner;
        // The dot product of (tackler - owner) with the owner's facing is negative when the
        // tackler is behind him. Example: owner facing (16, 0), tackler 48 units behind: -48 * 16
        // < 0, a foul.
        if (o < 0 || (px[j] - px[o]) * faceX[o] + (py[j] - py[o]) * faceY[o] >= 0) {
            return false;
        }
        int side = o / 11;
        // The free kick's spot is kept 2 px inside the lines.
        int x = clamp(ballX / UNIT, 2 - HALF_LENGTH, HALF_LENGTH - 2);
        int y = clamp(ballY / UNIT, 2 - HALF_WIDTH, HALF_WIDTH - 2);
        // restart gives the free kick (kind 7) to the fouled side and picks its taker.
        restart(side, x, y, false, 7);
        if (++fouls[j] % 3 == 0) {
            book(j);
        }
        return true;
    }

    private static void book(int j) {
        Slot p = squad[j];
        // Neither bit 1 nor bit 8 set means no yellow yet this match. With bit 2 (a yellow carried
        // from earlier matches) the new one is recorded as 8, otherwise as 1.
        if ((p.status & 9) == 0) {
            p.status |= (p.status & 2) != 0 ? 8 : 1;
            highlightColor = YELLOW;
        } else {
            // A second yellow adds 0x10, the red, and the player leaves the pitch at once.
            p.status |= 0x10;
            highlightColor = RED;
            p.marked = true; // the line-up pairs him for no substitution
            sendOff(j, true);
        }
        // Banner type 5 shows the card in highlightColor, just set above.
        GameCanvas.showBanner(-1, 5);
    }

    // the line-up may have moved a player sent off (status 0x10): his new place stays empty
    // and the one who takes his old place plays
    private static void followSentOff() {
        for (int i = 0; i < 22; i++) {
            // The flag is only flipped where it disagrees with the slot's status, so a repeated
            // call changes nothing.
            if (((squad[i].status & 0x10) != 0) != sentOff[i]) {
                sendOff(i, !sentOff[i]);
            }
        }
    }

    // place j leaves the pitch (off) or is taken again, at its place
    private static void sendOff(int j, boolean off) {
        sentOff[j] = off;
        // A player taken off is parked 1000 px beyond the touchline, out of every distance test; a
        // player brought back reappears at his place in the current play.
        px[j] = off ? 0 : placeOf(j, true);
        py[j] = off ? -(HALF_WIDTH + 1000) * UNIT : placeOf(j, false);
        // Control, the ball and the taker role are released so nothing refers to a player who is
        // off.
        if (off && ctrl == j) {
            ctrl = -1;
        }
        if (off && owner == j) {
            owner = -1;
        }
        if (off && taker == j) {
            // The new taker is his side's outfield player nearest the ball.
            taker = nearest(j / 11 * 11 + 1, j / 11 * 11 + 11, ballX, ballY);
        }
    }

    // player i gets the ball
    private static void take(int i) {
        // A pass only counts when a team-mate takes a loose ball while passSide is set; an
        // interception clears passSide without counting.
        if (passSide >= 0 && passSide == i / 11 && owner < 0) {
            counts[6 + passSide]++;
        }
        passSide = -1;
        owner = i;
        lastTouch = i;
        // An owned ball has no speed of its own; roll puts it in front of the owner every frame.
        ballVX = ballVY = 0;
        holdTime = 0;
        setPiece = false;
        shot = false;
        // The new owner cannot be tackled for 10 frames.
        stealGuard = 10;
        if (i / 11 == user) {
            // The user's receiver becomes the controlled player at once.
            ctrl = i;
        }
    }

    // the ball leaves player i at sp (1/16 px a frame) towards (x, y)
    private static void kick(int i, int x, int y, int sp) {
        int dx = x - ballX;
        int dy = y - ballY;
        // The velocity is scaled to sp along the direction. Example: a target 300 units ahead and
        // 400 across gives d = 500, and sp 112 gives (67, 89).
        int d = isqrt(dx * dx + dy * dy);
        if (d == 0) {
            // A zero direction kicks the ball straight along the side's attack at full speed.
            dx = attack[i / 11];
            d = 1;
        }
        ballVX = dx * sp / d;
        ballVY = dy * sp / d;
        owner = -1;
        kicker = i;
        lastTouch = i;
        // The kicker is ignored by roll for 5 frames, long enough for the ball to leave him.
        kickGuard = 5;
        // Playing the ball ends any set-piece taker choice.
        markTaker(-1, 0);
        setPiece = false;
        // shot is cleared here and set again by shoot after its kick.
        shot = false;
        keeperTried = false;
        passSide = -1;
    }

    // a shot at the goal point y (px); skill and difficulty decide how far it is off
    private static void shoot(int i, int y) {
        int side = i / 11;
        int skill = squad[i].stats[1];
        // the spread grows with the distance
        int spread = (side == user ? 14 : 18 - 2 * difficulty) - skill / 2;
        // User: 14 - skill / 2; computer: 18 - 2 * difficulty - skill / 2; at least 4, plus 1 per
        // 16 px from the goal. Example: user skill 10, 96 px out: 9 + 6 = 15, so the aim moves by
        // -7..+7.
        spread = (spread < 4 ? 4 : spread)
                + distance(i, attack[side] * HALF_LENGTH * UNIT, 0) / (16 * UNIT);
        y += GameMath.random(spread) - spread / 2;
        // Every shot counts in row 1; it counts in row 2 (on target) only when its y lands between
        // the posts.
        counts[2 + side]++;
        if (y > -GOAL_WIDTH && y < GOAL_WIDTH) {
            counts[4 + side]++;
        }
        // The ball is aimed 8 px behind the goal line, at 14 px a frame.
        kick(i, attack[side] * (HALF_LENGTH + 8) * UNIT, y * UNIT, 14 * UNIT);
        shot = true;
    }

    // a pass to the best placed team-mate in direction (dx, dy) (16ths), else to any, else the
    // ball is played into space that way
    private static void pass(int i, int dx, int dy) {
        int j = mate(i, dx, dy);
        if (j < 0) {
            // With nobody in the chosen direction, any team-mate 20..200 px away is tried.
            j = mate(i, 0, 0);
        }
        if (j < 0) {
            // With nobody at all, the ball is played 60 px along (dx, dy) (16ths) at 7 px a frame.
            kick(i, ballX + dx * 60, ballY + dy * 60, 7 * UNIT);
            return;
        }
        int d = distance(j, px[i], py[i]) / UNIT;
        // Speed is the distance in px plus 40, in 1/16 px a frame, kept within 4..12 px a frame.
        // Example: a mate 80 px away gets 120 units, 7.5 px a frame.
        kick(i, px[j], py[j], clamp(d + 40, 4 * UNIT, 12 * UNIT));
        // passSide is set after kick, which clears it, so the pass can still be counted by take.
        passSide = i / 11;
    }

    // the team-mate 20..200 px away, within 60 degrees of (dx, dy) unless that is (0, 0), that
    // is most in that direction, nearest and least marked; -1 if none
    private static int mate(int i, int dx, int dy) {
        int best = -1;
        int bestScore = 0;
        for (int j = i / 11 * 11 + 1; j < i / 11 * 11 + 11; j++) {
            int vx = (px[j] - px[i]) / UNIT;
            int vy = (py[j] - py[i]) / UNIT;
            int d = isqrt(vx * vx + vy * vy);
            // cos in 16ths: 8 = 60 degrees
            int cos = d == 0 ? 0 : (vx * dx + vy * dy) / d;
            // Skipped: the passer himself, mates under 20 or over 200 px away, and with a
            // direction given, mates more than 60 degrees off it. For (0, 0), cos is 0 for
            // everyone and no direction test is made.
            if (j == i || d < 20 || d > 200 || (dx != 0 || dy != 0) && cos < 8) {
                continue;
            }
            // free is the gap in px between the mate and his nearest opponent.
            int free = distance(nearestOpponent(j), px[j], py[j]) / UNIT;
            // Each 16th of cos adds 8, each 4 px of distance costs 1, and space adds up to 40.
            // Example: straight ahead (16), 100 px away, 30 px free: 128 - 25 + 30 = 133.
            int score = cos * 8 - d / 4 + (free < 40 ? free : 40);
            if (best < 0 || score > bestScore) {
                best = j;
                bestScore = score;
            }
        }
        return best;
    }

    // the ball: with its owner, or rolling and slowing down, picked up by the nearest player
    private static void roll() {
        if (owner >= 0) {
            // The ball sits 5 px in front of its owner.
            ballX = px[owner] + faceX[owner] * 5;
            ballY = py[owner] + faceY[owner] * 5;
            return;
        }
        ballX += ballVX;
        ballY += ballVY;
        // A rolling ball loses 1/16 of its speed each frame.
        ballVX -= ballVX / 16;
        ballVY -= ballVY / 16;
        if (ballVX < 4 && ballVX > -4 && ballVY < 4 && ballVY > -4) {
            ballVX = ballVY = 0;
        }
        // Outside PLAY the ball rolls on but nobody collects it.
        if (flow != PLAY) {
            return;
        }
        int best = -1;
        int bestD = 0;
        for (int j = 0; j < 22; j++) {
            // The kicker cannot stop his own kick while kickGuard runs.
            if (j == kicker && kickGuard > 0) {
                continue;
            }
            // A keeper reaches 10 px, anyone else 6 px; the nearest in reach gets the chance.
            int reach = j % 11 == 0 ? 10 * UNIT : 6 * UNIT;
            int d = distance(j, ballX, ballY);
            if (d < reach && (best < 0 || d < bestD)) {
                best = j;
                bestD = d;
            }
        }
        if (best < 0) {
            return;
        }
        int v = isqrt(ballVX * ballVX + ballVY * ballVY);
        // A shot that reaches the defending keeper gets one save attempt; on a miss it rolls on
        // past him.
        if (shot && best % 11 == 0 && best / 11 != kicker / 11) {
            // the keeper has one try at a shot
            if (keeperTried) {
                return;
            }
            keeperTried = true;
            // Save chance in percent: the user's keeper 60, the computer's 45 + 10 * difficulty.
            int save = best / 11 == user ? 60 : 45 + 10 * difficulty;
            if (GameMath.random(100) >= save) {
                return;
            }
            if (GameMath.random(3) == 0) {
                // tipped round the post
                corner(1 - best / 11);
                return;
            }
        } else if (v > 10 * UNIT && GameMath.random(100) >= 30) {
            // a fast ball is hard to stop
            return;
        }
        take(best);
    }

    // goal, goal line or touchline
    private static void checkBall() {
        if (flow != PLAY) {
            return;
        }
        if (ballX > HALF_LENGTH * UNIT || ballX < -HALF_LENGTH * UNIT) {
            // end is the goal line crossed; side is the team that attacks that end.
            int end = ballX > 0 ? 1 : -1;
            int side = attack[0] == end ? 0 : 1;
            // Between the posts it is a goal, whoever touched it last.
            if (ballY > -GOAL_WIDTH * UNIT && ballY < GOAL_WIDTH * UNIT) {
                scored(side);
            } else if (lastTouch >= 0 && lastTouch / 11 != side) {
                corner(side);
            } else {
                // Otherwise it is a goal kick for the defenders, taken by their keeper, 22 px in
                // front of the line on the ball's half of the goal.
                restart(1 - side, end * (HALF_LENGTH - BOX_DEPTH), ballY > 0 ? 14 : -14, true, 0);
            }
        } else if (ballY > HALF_WIDTH * UNIT || ballY < -HALF_WIDTH * UNIT) {
            // a throw-in
            int side = lastTouch >= 0 ? 1 - lastTouch / 11 : 0;
            // The throw-in goes to the side that did not touch the ball last, or to side 0 if
            // nobody has; its spot is kept 2 px inside the goal lines.
            int x = clamp(ballX / UNIT, 2 - HALF_LENGTH, HALF_LENGTH - 2);
            restart(side, x, ballY > 0 ? HALF_WIDTH : -HALF_WIDTH, false, 8);
        }
    }

    // a corner for side, on the side of the goal where the ball is
    private static void corner(int side) {
        // Statistics row 5 counts corners.
        counts[10 + side]++;
        // The corner is taken 1 px inside the corner flag, on the ball's half of the pitch.
        int y = ballY > 0 ? HALF_WIDTH - 1 : 1 - HALF_WIDTH;
        // x is 1 px inside the goal line that the side attacks.
        restart(side, attack[side] * (HALF_LENGTH - 1), y, false, 3);
    }

    // the ball is out: side restarts from (x, y) px; the keeper takes goal kicks; kind is the
    // set piece's (markTaker)
    private static void restart(int side, int x, int y, boolean keeper, int kind) {
        owner = -1;
        ballX = x * UNIT;
        ballY = y * UNIT;
        ballVX = ballVY = 0;
        shot = false;
        passSide = -1;
        restartSide = side;
        restartX = x;
        restartY = y;
        // A goal kick is taken by the keeper (side * 11); anything else by the side's nearest
        // outfield player.
        taker = keeper ? side * 11 : nearest(side * 11 + 1, side * 11 + 11, ballX, ballY);
        fromCentre = false;
        // the taker faces into the pitch, towards the other goal
        int fx = attack[side] * HALF_LENGTH / 2 - x;
        // The taker faces a point halfway into the other half. Example: a corner at (239, 149) for
        // a side attacking x > 0: (120 - 239, -149) = (-119, -149), d = 190, so the facing is
        // (-10, -12).
        int fy = -y;
        int d = isqrt(fx * fx + fy * fy);
        // Facing is kept at length 16; a taker standing on that point faces straight along x.
        faceX[taker] = d == 0 ? 16 : fx * 16 / d;
        faceY[taker] = d == 0 ? 0 : fy * 16 / d;
        flow = RESTART;
        // The taker gets 15 frames to walk to the spot; kickOff overrides this with 20.
        wait = 15;
        // markTaker runs last, because it reads taker.
        markTaker(side, kind);
    }

    // a restart of side's: kind 3 corner, 7 free kick, 8 throw-in (0 none: kick-off, goal
    // kick). The user's taker carries the kind as selectionIndex and mode names the choice
    // (10 / 6 / 14) until the ball is played, so the pause menu offers another taker (item 85,
    // state 66)
    private static void markTaker(int side, int kind) {
        // An earlier choice is closed first, and its taker's selectionIndex is cleared.
        if (mode > 0) {
            mode = 0;
            if (selectedSlot != null) {
                selectedSlot.selectionIndex = 0;
            }
        }
        // A choice is only offered for the user's own corners, free kicks and throw-ins, never
        // during the free-kick challenge.
        if (side != user || kind == 0 || mode != 0 || GameCanvas.matchMode == 32) {
            return;
        }
        currentSlot = selectedSlot = squad[taker];
        selectedSlot.selectionIndex = kind;
        currentPlayer = side;
        // Corners name mode 10, free kicks 6 and throw-ins 14.
        mode = kind == 3 ? 10 : kind == 7 ? 6 : 14;
    }

    // side kicks off from the centre spot; everyone goes back to the kick-off places
    private static void kickOff(int side) {
        for (int i = 0; i < 22; i++) {
            if (sentOff[i]) {
                continue;
            }
            // Kick-off places are relative to each side's attack, so multiplying by attack mirrors
            // them onto the pitch.
            px[i] = attack[i / 11] * placeX[i] * UNIT;
            py[i] = attack[i / 11] * placeY[i] * UNIT;
            faceX[i] = attack[i / 11] * 16;
            faceY[i] = 0;
        }
        // restart picks the taker (the nearest to the centre spot) and sets RESTART; the lines
        // below then put him at the ball.
        restart(side, 0, 0, false, 0);
        // The taker stands 5 px inside his own half, facing the other goal.
        px[taker] = -attack[side] * 5 * UNIT;
        py[taker] = 0;
        faceX[taker] = attack[side] * 16;
        faceY[taker] = 0;
        // lastTouch -1 keeps the kick-off out of possession and scorer credit until someone
        // touches the ball.
        lastTouch = -1;
        ctrl = -1;
        fromCentre = true;
        // The kick-off waits 20 frames instead of restart's 15.
        wait = 20;
    }

    // a goal for side: counted, the scorer listed, a banner, then the other side kicks off
    private static void scored(int side) {
        goals[side]++;
        // A goal against the user's side raises aimConceded, and setMinute copies it into time at
        // once, so an aim can be lost on this goal.
        if (side != user) {
            aimConceded++;
            setMinute(clockMinute);
        }
        // The goal is credited to the last player to touch the ball, even a defender, and listed
        // under the side that scored.
        if (lastTouch >= 0) {
            addScorer(squad[lastTouch], side, minute());
        }
        // the ball stays in the net
        owner = -1;
        // The ball is put 4 px behind the goal line it crossed, and stays there until the
        // kick-off.
        ballX = (ballX > 0 ? HALF_LENGTH + 4 : -HALF_LENGTH - 4) * UNIT;
        ballVX = ballVY = 0;
        flow = GOAL;
        restartSide = side;
        // After 40 frames waitFrame lets the other side kick off.
        wait = 40;
        // Sound 8 plays for a user's goal, 9 for one conceded.
        Effects.play(side == user ? 8 : 9);
        // a training stage just done keeps its banner (400), whose end counts the stage on
        if (!stageDone) {
            // A goal that completes a training stage keeps the stage banner instead of the goal
            // banner.
            GameCanvas.showBanner(TEXT_GOAL, 0);
        }
    }

    // one row of the scorer list (the arrays grow when full)
    private static void addScorer(Slot s, int side, int minute) {
        int row = scorerCounts[0] + scorerCounts[1];
        // When the list is full, both arrays grow by 10 rows; the rows already there are copied
        // over.
        if (row >= scorers.length) {
            Slot[] rows = new Slot[row + 10];
            byte[] codes = new byte[row * 2 + 20];
            System.arraycopy(scorers, 0, rows, 0, row);
            System.arraycopy(scorerCodes, 0, codes, 0, row * 2);
            // usedScorers follows the new array, so initScores still sees it as this match's list
            // and clears it next time.
            usedScorers = scorers = rows;
            scorerCodes = codes;
        }
        scorers[row] = s;
        // The minute is stored as a byte; minutes up to 120 fit.
        scorerCodes[row << 1] = (byte) minute;
        scorerCodes[(row << 1) + 1] = (byte) side;
        scorerCounts[side]++;
    }

    // the whistle at the end of a period: half time, extra time, penalties or full time
    private static void endPeriod() {
        // Each period ends with the whistle sound, which also stops the looping crowd.
        Effects.play(5);
        owner = -1;
        ballVX = ballVY = 0;
        // The statistics are filled at every period end, so the half-time menu can show them.
        fillStats();
        // level: on aggregate and away goals in a second leg; then extra time when the match
        // settings' row (counters[10]) is on, and a shoot-out after it or after a second leg
        boolean level = carried == null ? goals[0] == goals[1]
                : goals[0] + carried[0] == goals[1] + carried[1] && carried[2] == carried[3] + goals[1];
        // After period 0 comes half time, with the menu.
        if (period == 0) {
            breakThen(1, TEXT_HALF_TIME);
        } else if (period == 2) {
            // Between the two halves of extra time there is a break without a banner.
            breakThen(3, -1);
        } else if (level && period == 1 && GameCanvas.counters[10] != 0) {
            breakThen(2, TEXT_EXTRA_TIME);
        } else if (level && (period == 3 || period == 1 && carried != null)) {
            breakThen(4, TEXT_PENALTIES);
        } else {
            // Any other case ends the match, a draw included.
            finish();
        }
    }

    private static void breakThen(int next, int text) {
        flow = BREAK;
        afterBreak = next;
        // The break lasts 33 frames before waitFrame moves on.
        wait = 33;
        if (text >= 0) {
            GameCanvas.showBanner(text, 0);
        }
    }

    // full time: the result is filled in and state 62 shows the final banner
    private static void finish() {
        int a = goals[0] + (carried != null ? carried[0] : 0);
        int b = goals[1] + (carried != null ? carried[1] : 0);
        // 0x10: decided by a shoot-out, 0x20: by away goals
        int decided = 0;
        // After a shoot-out the result is the shoot-out score, from both its parts.
        if (period >= 4) {
            a = (goals[2] & 0xff) + goals[4];
            b = (goals[3] & 0xff) + goals[5];
            decided = 0x10;
        } else if (a == b && carried != null) {
            a = carried[2];
            b = carried[3] + goals[1];
            decided = 0x20;
        }
        // a draw: bit 1, and bit 0 names the other side so no check reads it as a win
        resultFlags = a > b ? 0 : a < b ? 1 : 2 | (1 - user);
        // The draw value in resultFlags: with user 0, a draw gives 2 | 1 = 3.
        resultFlags |= decided;
        fillStats();
        owner = -1;
        ctrl = -1;
        // resultCode 1 and flow OVER take effect after the final banner: drawBoard clears
        // gameOver, and the next step moves on to state 48.
        resultCode = 1;
        flow = OVER;
        gameOver = true;
        Effects.play(5);
        GameCanvas.showBanner(TEXT_FULL_TIME, 0);
    }

    // statistics rows: (side 0, side 1, text id)
    private static void fillStats() {
        // Row r of stats is (counts[2r], counts[2r + 1], 401 + r).
        for (int r = 0; r < 6; r++) {
            stats[r * 3] = counts[r * 2];
            stats[r * 3 + 1] = counts[r * 2 + 1];
            stats[r * 3 + 2] = TEXT_STATS + r;
        }
    }

    // the minute shown for a goal now (1..45 in the first half, and so on)
    private static int minute() {
        // Goals in a shoot-out are listed at minute 120.
        if (period >= 4) {
            return 120;
        }
        // The +1 makes the first frame minute 1. Example: period 0 at clock 659 of 660 gives 659 *
        // 45 / 660 + 1 = 45.
        int m = MINUTE[period] + clock * (MINUTE[period + 1] - MINUTE[period]) / periodFrames + 1;
        // It never shows more than the period's last minute.
        return m > MINUTE[period + 1] ? MINUTE[period + 1] : m;
    }
    // a PNG cut into a vertical strip of square frames (side = width)
    public static Image[] loadImages(int offset, int length) {
        GameCanvas.readResource(offset, length);
        Image sheet = GameCanvas.imageFromResource(0, length);
        int w = sheet.getWidth();
        // The strip is cut into squares as tall as the image is wide; an image wider than it is
        // tall gives one frame.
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
        // The frames all have the same height; rows that do not fill a whole frame are dropped.
        return cutFrames(GameCanvas.makeCrcImage(pngOffset, src, len), n);
    }

    /**
     * Each frame is a copy of one horizontal band of the sheet, taken without a transform.
     */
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
    // Penalty shoot-out: five kicks each at the x > 0 goal, then sudden death. The user aims its
    // kicks with up / down and FIRE, and dives its keeper with up / down.

    private static void startShootout() {
        // Both the first-five and the sudden-death tallies start from zero; side 0 kicks first.
        goals[2] = goals[3] = goals[4] = goals[5] = 0;
        kickSide = 0;
        owner = -1;
        ctrl = -1;
        setupKick();
    }

    // the next taker at the spot, the other side's keeper on his line, everyone else waits at
    // the halfway line
    private static void setupKick() {
        flow = SHOOTOUT;
        kickStage = 0;
        // A user's kick waits up to 66 frames for FIRE; a computer kick goes after 20.
        wait = kickSide == user ? 66 : 20;
        for (int i = 0; i < 22; i++) {
            // Everyone is lined up near the halfway line: side 0 at -4 px and side 1 at +4 px, 14
            // px apart from y -70 to +70.
            px[i] = ((i / 11) * 8 - 4) * UNIT;
            py[i] = ((i % 11) * 14 - 70) * UNIT;
            faceX[i] = 16;
            faceY[i] = 0;
        }
        int keeper = (1 - kickSide) * 11;
        // Takers come down from index 10 to 1 and then start again: kicks 0 is player 10, kicks 9
        // is player 1, kicks 10 is player 10 again. The keeper never takes a kick.
        taker = kickSide * 11 + 10 - kicks[kickSide] % 10;
        // The taker stands 8 px behind the spot; the defending keeper stands 2 px in front of his
        // line, facing out.
        px[taker] = (HALF_LENGTH - SPOT - 8) * UNIT;
        py[taker] = 0;
        px[keeper] = (HALF_LENGTH - 2) * UNIT;
        py[keeper] = 0;
        faceX[keeper] = -16;
        ballX = (HALF_LENGTH - SPOT) * UNIT;
        ballY = ballVX = ballVY = 0;
        lastTouch = taker;
        aim = dive = 0;
    }

    private static void stepShootout() {
        int keys = GameCanvas.keyStates[0];
        // Down wins over up when both are held.
        int upDown = (keys & KEY_DOWN) != 0 ? 1 : (keys & KEY_UP) != 0 ? -1 : 0;
        int keeper = (1 - kickSide) * 11;
        if (kickStage == 0) {
            if (kickSide == user) {
                // While waiting, the user's aim follows whatever he holds.
                aim = upDown;
            }
            wait--;
            // The kick goes when the wait runs out or, for the user's kick, as soon as FIRE is
            // pressed.
            if (wait > 0 && !(kickSide == user && (GameCanvas.keyStates[4] & KEY_FIRE) != 0)) {
                return;
            }
            // the computer picks its side at random; the user's keeper dives as held
            aim = kickSide == user ? aim : GameMath.random(3) - 1;
            // On the user's kick his keeper is not involved, so the dive is random. On a computer
            // kick, the user's keeper dives the way he holds at the moment the kick is taken.
            dive = kickSide == user ? GameMath.random(3) - 1 : upDown;
            // The kick aims 16 px off centre (or at the centre) plus a random -3..+3 px.
            int y = aim * (GOAL_WIDTH - 6) + GameMath.random(7) - 3;
            // now and then one goes wide
            if (GameMath.random(12) == 0) {
                // One kick in twelve goes wide, 6 px outside the post on the aimed side.
                y = aim >= 0 ? GOAL_WIDTH + 6 : -GOAL_WIDTH - 6;
            }
            // The penalty flies at 12 px a frame towards a point 8 px behind the line.
            kick(taker, (HALF_LENGTH + 8) * UNIT, y * UNIT, 12 * UNIT);
            kickStage = 1;
            return;
        }
        if (kickStage == 1) {
            ballX += ballVX;
            ballY += ballVY;
            // The keeper dives at 3 px a frame towards the chosen side.
            moveTo(keeper, (HALF_LENGTH - 2) * UNIT, dive * (GOAL_WIDTH - 6) * UNIT, 3 * UNIT);
            if (ballX < HALF_LENGTH * UNIT) {
                return;
            }
            // The kick is judged when it reaches the goal line.
            boolean in = ballY > -GOAL_WIDTH * UNIT && ballY < GOAL_WIDTH * UNIT;
            // A kick on target is saved only when the dive matches the aim, and then three times
            // in four.
            boolean saved = in && dive == aim && GameMath.random(4) != 0;
            if (in && !saved) {
                // Goals from the first five kicks go to goals[2 + side], sudden-death goals to
                // goals[4 + side].
                goals[(period == 4 ? 2 : 4) + kickSide]++;
                Effects.play(kickSide == user ? 8 : 9);
                GameCanvas.showBanner(TEXT_GOAL, 0);
            } else {
                ballVX = ballVY = 0;
            }
            // Every kick counts, scored or not.
            kicks[kickSide]++;
            kickStage = 2;
            wait = 30;
            return;
        }
        // The ball rolls on to 6 px behind the line and stops there; a saved or missed kick
        // already has no speed.
        if (ballX < (HALF_LENGTH + 6) * UNIT) {
            ballX += ballVX;
        }
        // The result stays on screen for 30 frames before the next kick.
        if (--wait > 0) {
            return;
        }
        int a = (goals[2] & 0xff) + goals[4];
        int b = (goals[3] & 0xff) + goals[5];
        if (period == 4) {
            // decided when one side cannot catch up any more
            int leftA = 5 - kicks[0];
            int leftB = 5 - kicks[1];
            // The shoot-out ends as soon as one side could not catch up even by scoring all its
            // remaining kicks. Example: 3 goals against 0, with 1 kick left to the leader and 2 to
            // the other: 0 + 2 < 3.
            if (a + leftA < b || b + leftB < a) {
                finish();
                return;
            }
            if (leftA == 0 && leftB == 0) {
                // Still level after five kicks each: sudden death.
                period = 5;
            }
        } else if (kicks[0] == kicks[1] && a != b) {
            finish();
            return;
        }
        // The sides kick in turn.
        kickSide = 1 - kickSide;
        setupKick();
    }

    // ---------------------------------------------------------------------------------------
    // Drawing: the visible part of the pitch, players, ball, score and clock (176 x 204)

    public static void drawBoard() {
        Graphics g = GameCanvas.graphics;
        // All match drawing is clipped to the 176 x 204 board.
        g.setClip(0, 0, 176, 204);
        // Before the players are loaded, the board is a plain green field.
        if (squad == null || px == null) {
            g.setColor(0x349034);
            g.fillRect(0, 0, 176, 204);
            return;
        }
        int[] replay = null;
        // The recorded positions are swapped into the live arrays for this drawing only, and
        // swapped back after the score is drawn.
        if (replayAt >= 0 && GameCanvas.currentScreen == 62) {
            replay = ((int[][]) items)[(replayStart + replayAt) % REPLAY_FRAMES];
            swapFrame(replay);
        }
        // the pitch in 40 px stripes
        int left = camX - 88;
        // left and top map pitch pixels to the screen: a pitch point (x, y) is drawn at (x - left,
        // y - top).
        int top = camY - 108;
        for (int x = -HALF_LENGTH - 80; x < HALF_LENGTH + 80; x += 40) {
            // Stripes alternate by x / 40, and are drawn 80 px beyond each goal line so the
            // board's edges are covered.
            g.setColor(((x / 40) & 1) == 0 ? 0x3a9a3a : 0x349034);
            g.fillRect(x - left, 0, 40, 204);
        }
        g.setColor(0xffffff);
        // The outline, the halfway line, the centre circle and the centre spot are all drawn in
        // white.
        g.drawRect(-HALF_LENGTH - left, -HALF_WIDTH - top, 2 * HALF_LENGTH, 2 * HALF_WIDTH);
        g.drawLine(-left, -HALF_WIDTH - top, -left, HALF_WIDTH - top);
        g.drawArc(-36 - left, -36 - top, 72, 72, 0, 360);
        g.fillRect(-1 - left, -1 - top, 3, 3);
        for (int end = -1; end <= 1; end += 2) {
            int line = end * HALF_LENGTH - left;
            // For the end at x > 0 the area extends back from the line; for the other end it
            // starts at the line.
            int area = end > 0 ? line - AREA_DEPTH : line;
            int box = end > 0 ? line - BOX_DEPTH : line;
            g.drawRect(area, -AREA_WIDTH - top, AREA_DEPTH, 2 * AREA_WIDTH);
            g.drawRect(box, -BOX_WIDTH - top, BOX_DEPTH, 2 * BOX_WIDTH);
            // The penalty spot lies SPOT px inside the goal line.
            g.fillRect(line - end * SPOT - 1, -1 - top, 3, 3);
            // the goal: a net behind the line between the posts
            int net = end > 0 ? line + 1 : line - 8;
            g.setColor(0xdddddd);
            // The net is 8 px deep behind the goal line, with a grey line every 4 px.
            g.fillRect(net, -GOAL_WIDTH - top, 8, 2 * GOAL_WIDTH);
            g.setColor(0xaaaaaa);
            for (int y = -GOAL_WIDTH + 4; y < GOAL_WIDTH; y += 4) {
                g.drawLine(net, y - top, net + 7, y - top);
            }
            g.setColor(0xffffff);
            // The posts are 3 x 3 squares just outside the goal mouth.
            g.fillRect(line - 1, -GOAL_WIDTH - 2 - top, 3, 3);
            g.fillRect(line - 1, GOAL_WIDTH - top, 3, 3);
        }
        for (int i = 0; i < 22; i++) {
            // All 22 are drawn; a player sent off is parked so far off the pitch that he falls
            // outside the clip.
            drawPlayer(g, i, px[i] / UNIT - left, py[i] / UNIT - top);
        }
        // the ball and its shadow
        int bx = ballX / UNIT - left;
        int by = ballY / UNIT - top;
        g.setColor(0x206020);
        // The shadow is drawn first and offset down, so the ball seems to sit above the grass.
        g.fillArc(bx - 1, by - 1, 5, 3, 0, 360);
        g.setColor(0xffffff);
        g.fillArc(bx - 2, by - 3, 5, 5, 0, 360);
        g.setColor(0);
        g.drawArc(bx - 2, by - 3, 5, 5, 0, 360);
        // The score bar is drawn over the pitch but before the banners.
        drawScore(g);
        if (replay != null) {
            swapFrame(replay);
            // Each drawing advances the replay by one recorded frame. At its end gameOver is
            // cleared, which lets state 62 move on.
            if (++replayAt >= itemCount) {
                replayAt = -1;
                gameOver = false;
            }
            return;
        }
        // goal / half time / full time banners
        int screen = GameCanvas.currentScreen;
        // Banners are only updated in the match states 61 and 62.
        if (GameCanvas.bannerTimer > 0 && (screen == 61 || screen == 62)) {
            // the ending banner of the tutorial stays up during play, not at full time
            GameCanvas.updateBanner(0, flow != OVER);
        }
        // state 62 shows the final banner, then the match goes on to the statistics
        if (gameOver && screen == 62 && GameCanvas.bannerTimer == 0) {
            // gameOver is cleared here, which lets GameCanvas leave state 62.
            gameOver = false;
        }
    }

    // feet at (x, y): legs, shorts, shirt and head; the user's player has a marker
    private static void drawPlayer(Graphics g, int i, int x, int y) {
        int side = i / 11;
        // kitColors holds the primary and secondary colours of each side, two entries per side.
        int shirt = kitColors[side * 2];
        int shorts = kitColors[side * 2 + 1];
        if (i % 11 == 0) {
            // keepers wear the second colour and black
            shirt = shorts;
            // Keepers wear black shorts.
            shorts = 0x202020;
        }
        g.setColor(0x202020);
        g.fillRect(x - 2, y - 3, 2, 3);
        g.fillRect(x + 1, y - 3, 2, 3);
        g.setColor(shorts);
        g.fillRect(x - 3, y - 6, 7, 3);
        g.setColor(shirt);
        g.fillRect(x - 3, y - 11, 7, 5);
        g.setColor(0);
        // The black outline frames the shirt and shorts together.
        g.drawRect(x - 4, y - 12, 8, 9);
        g.setColor(0xf0c8a0);
        g.fillArc(x - 2, y - 16, 5, 5, 0, 360);
        // A yellow triangle above the head marks the controlled player.
        if (i == ctrl) {
            g.setColor(0xffff00);
            g.fillTriangle(x - 3, y - 22, x + 3, y - 22, x, y - 18);
        }
    }

    // the score and the clock in a bar at the top
    private static void drawScore(Graphics g) {
        g.setColor(0);
        // The bar is 12 px high across the whole board, with a chip of each side's primary colour
        // at either end.
        g.fillRect(0, 0, 176, 12);
        g.setColor(kitColors[0]);
        g.fillRect(3, 3, 10, 6);
        g.setColor(kitColors[2]);
        g.fillRect(163, 3, 10, 6);
        StringBuffer s = new StringBuffer().append(goals[0]).append(" - ").append(goals[1]);
        if (period >= 4) {
            // During a shoot-out its score follows the match score in brackets, combining both
            // shoot-out tallies per side.
            s.append(" (").append((goals[2] & 0xff) + goals[4]).append(" - ")
                    .append((goals[3] & 0xff) + goals[5]).append(')');
        }
        GameCanvas.drawString(s.toString(), 88, 2, 1);
        // The clock shows clockMinute, so an aim still shows the minute while time holds the goals
        // conceded.
        GameCanvas.drawString(new StringBuffer().append(clockMinute).append('\'').toString(), 156, 2, 8);
    }

    // the camera follows the ball and stays over the pitch
    private static void follow() {
        // The camera covers a third of the way to the ball each frame, so it eases after fast
        // balls.
        camX += (ballX / UNIT - camX) / 3;
        camY += (ballY / UNIT - camY) / 3;
        // The camera centre is kept within plus or minus 168 px in x and 70 px in y.
        camX = clamp(camX, -HALF_LENGTH - 16 + 88, HALF_LENGTH + 16 - 88);
        camY = clamp(camY, -HALF_WIDTH - 16 + 96, HALF_WIDTH + 16 - 96);
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    // moves player i up to sp (1/16 px) towards (x, y) and turns it that way
    private static void moveTo(int i, int x, int y, int sp) {
        int dx = x - px[i];
        int dy = y - py[i];
        int d = isqrt(dx * dx + dy * dy);
        // The facing only turns when the target is more than 2 px away, so a player arriving at
        // his place does not spin.
        if (d > 2 * UNIT) {
            faceX[i] = dx * 16 / d;
            faceY[i] = dy * 16 / d;
        }
        // Within one step, the player lands exactly on the target instead of overshooting.
        if (d <= sp) {
            px[i] = x;
            py[i] = y;
        } else {
            px[i] += dx * sp / d;
            py[i] += dy * sp / d;
        }
        // Every move is clamped to the pitch plus a margin.
        keepOnPitch(i);
    }

    /**
     * Players may stand up to 8 px beyond the lines, enough for corners, throw-ins and the ball in
     * the net.
     */
    private static void keepOnPitch(int i) {
        px[i] = clamp(px[i], (-HALF_LENGTH - 8) * UNIT, (HALF_LENGTH + 8) * UNIT);
        py[i] = clamp(py[i], (-HALF_WIDTH - 8) * UNIT, (HALF_WIDTH + 8) * UNIT);
    }

    // (x, y) is in the area (depth x half width, px) in front of side's own goal
    private static boolean inArea(int side, int x, int y, int depth, int width) {
        // ax is x measured towards this side's own goal, in px; it is inside the area when within
        // depth of that goal line.
        int ax = -attack[side] * x / UNIT;
        return ax > HALF_LENGTH - depth && y < width * UNIT && y > -width * UNIT;
    }

    /**
     * The distance is in 1/16 px, like the positions.
     */
    private static int distance(int i, int x, int y) {
        int dx = px[i] - x;
        int dy = py[i] - y;
        return isqrt(dx * dx + dy * dy);
    }

    /**
     * An integer square root by Newton's method, rounded down. Example v = 50: 25, 13, 8, 7, 7, so
     * the result is 7. Zero and negative inputs give 0.
     */
    private static int isqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        int x = v;
        int y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + v / x) >> 1;
        }
        return x;
    }

    /**
     * When lo > hi, hi wins for values above hi.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // speeds from the first skill, lower for the computer's side on the easier levels
    private static void setSpeeds() {
        for (int i = 0; i < 22; i++) {
            // Speed is 36 plus half the first skill, in 1/16 px a frame; a missing slot counts as
            // skill 8, which gives 40.
            int sp = 36 + (squad != null && squad[i] != null ? squad[i].stats[0] : 8) / 2;
            if (i / 11 != user) {
                // The computer's side runs at 80% to 98% of that, by difficulty; the user's side
                // gets 6 more. Example: skill 10 gives 41; the computer at difficulty 0 gets 32,
                // the user 47.
                sp = sp * (80 + 6 * difficulty) / 100;
            } else {
                sp += 6;
            }
            speed[i] = sp;
        }
    }

    // kick-off places: the chosen formation (a record of 10 x (x, y, role) signed bytes), else
    // the squad records of /v (side 1's are turned round to its own attack)
    private static void setPlaces() {
        for (int side = 0; side < 2; side++) {
            int at = -1;
            if (formations != null && formationStarts != null && GameCanvas.slotData != null
                    && GameCanvas.slotData[side] != null) {
                // The third value of slotData[side] selects the formation record, in one of two
                // bit layouts chosen by bit 0x1000.
                int bits = GameCanvas.slotData[side][2];
                if ((bits & 0x1000) != 0) {
                    at = formationStarts[(bits >> 8 & 0xf) + 10] + (bits >> 6 & 3);
                } else {
                    at = formationStarts[(bits >> 2 & 0xf) + 10] + (bits & 3);
                }
                // The record index times 32 is its byte offset; records are 32 bytes, of which 30
                // are read.
                at <<= 5;
                // A record that would read past the table is ignored, and the squad's own
                // positions are used instead.
                if (at < 0 || at + 30 > formations.length) {
                    at = -1;
                }
            }
            for (int n = 0; n < 11; n++) {
                int i = side * 11 + n;
                int a = side == 0 ? 1 : -1;
                if (n == 0) {
                    // The keeper's place is 10 px in front of his own goal line.
                    placeX[i] = 10 - HALF_LENGTH;
                    placeY[i] = 0;
                } else if (at >= 0) {
                    // Formation x is moved back by 90 px and kept between 20 px off the own goal
                    // line and 12 px short of halfway; y is stretched by 6/5.
                    placeX[i] = clamp(formations[at + (n - 1) * 3] - 90, 20 - HALF_LENGTH, -12);
                    placeY[i] = formations[at + (n - 1) * 3 + 1] * 6 / 5;
                } else {
                    // Side 1's squad positions are negated, so they are read from its own attack.
                    placeX[i] = clamp(a * squad[i].x, 20 - HALF_LENGTH, -12);
                    placeY[i] = a * squad[i].y;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Menus around a match

    public static void prepare() {
        // Menus over a match: the match graphics stay loaded (nothing is freed, so reload has
        // nothing to restore).
    }

    // back to the match from its menus: the line-up or the formation may have been changed
    public static void reload(boolean flag) {
        // Without a running match and its players there is nothing to re-apply.
        if (mode == -1 || squad == null || GameCanvas.entries == null) {
            return;
        }
        if (GameCanvas.matchMode == 32) {
            // back from the score sheet (67): the next free kick
            if (fkStage == FK_SHOWN) {
                // reload only moves on to the next round once the sheet for the current round has
                // been shown.
                roundIndex++;
                setupRound();
            }
            return;
        }
        // a player swapped in takes the place of the one he replaces
        applySubstitutions();
        // Substitutions run first, so initPlayers rebuilds squad from the swapped entries.
        // followSentOff then re-syncs the red cards, and speeds and places are recomputed for the
        // new players.
        initPlayers();
        followSentOff();
        setSpeeds();
        setPlaces();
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
        // squad null stops step, reload and refresh until a new match is loaded.
        squad = null;
        lineup = null;
        currentSlot = null;
        selectedSlot = null;
        pairingData = null;
        // mode -1 marks that no match is running.
        mode = -1;
    }

    // the match is left from the pause menu (item 65): it ends now, as it stands
    public static void abandon() {
        if (mode != -1 && squad != null && flow != OVER) {
            // A running match gets its result as it stands; a match already over only has mode
            // reset.
            finish();
        } else {
            mode = -1;
        }
    }

    // an aim scenario: a goal already scored (scorer, side, minute) before kick-off
    public static void placeSlot(int team, Slot s, byte minute) {
        // An aim's first goal creates a small 5-row list. Because it is not usedScorers,
        // initScores keeps it with its goals.
        if (scorers == null) {
            scorers = new Slot[5];
            scorerCodes = new byte[10];
        }
        int row = 0;
        // The new goal goes in the first empty row.
        while (row < scorers.length && scorers[row] != null) {
            row++;
        }
        // A goal placed into an empty list starts the per-side counts from zero.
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
        // The goal counts even if the list is already full and the scorer cannot be listed.
        goals[team]++;
    }

    // the half-time menu (47) is left with "continue": the second half starts
    public static void setPaused(boolean paused) {
        // Only the half-time pause starts the second half; other calls do nothing.
        if (paused && flow == HALF_TIME && squad != null) {
            setPeriod(1);
        }
    }

    // 3 = the match is forfeited (fewer than 7 fit players, item 76): lost 0-3, not played
    public static void selectMode(int m) {
        resultType = m;
        if (m != 3) {
            return;
        }
        int other = 1 - (GameCanvas.playerIndex & 1);
        // scorers null makes initScores allocate and clear everything before the forfeit score is
        // set.
        scorers = null;
        initScores();
        resultType = m;
        // The other side wins 3-0; resultFlags names it as the winner.
        goals[other] = 3;
        resultFlags = other;
        period = 1;
        // The forfeit is recorded as a full match: second half, minute 90.
        setMinute(90);
    }

    // ---------------------------------------------------------------------------------------
    // Substitutions, the set-piece taker choice, replays, training stages and challenges

    // row of s in the user's entries (0..15, from GameCanvas.teamOffset), or -1
    private static int rowOf(Slot s) {
        Slot[] e = GameCanvas.entries;
        // The user's rows start at 16 * user in entries.
        int base = 16 * user;
        for (int r = 0; e != null && s != null && r < 16 && base + r < e.length; r++) {
            if (e[base + r] == s) {
                return r;
            }
        }
        return -1;
    }

    // the bench player `on` (entries 11..15) takes row r of the user's side: the two entries
    // change places and the new player gets the old one's place on the pitch
    private static void bringOn(int r, Slot on) {
        Slot[] e = GameCanvas.entries;
        int b = rowOf(on);
        // Only a starter (rows 0..10) can go off, and only a bench player (rows 11..15) can come
        // on; anything else is ignored.
        if (r < 0 || r >= 11 || b < 11) {
            return;
        }
        Slot off = e[16 * user + r];
        // The entries change places first; the new player then takes over the place, team and row
        // of the one he replaces.
        GameCanvas.swapEntries(16 * user + r, 16 * user + b);
        on.x = off.x;
        on.y = off.y;
        on.position = off.position;
        on.displayIndex = off.displayIndex;
        on.team = off.team;
        on.row = off.row;
        on.selectionIndex = 0;
        on.scoreIndex = 0;
        on.stamina = 1 << 16;
        on.benched = false;
        // Both partner links are cleared, so the same pairing is not made twice.
        off.partner = null;
        on.partner = null;
        // A taker or kicker who goes off is replaced by the new player in the selection too.
        if (currentSlot == off) {
            currentSlot = on;
        }
        if (selectedSlot == off) {
            selectedSlot = on;
        }
        if (squad != null && squad[11 * user + r] == off) {
            // squad is updated at once, so the pitch has the new player even before refresh or
            // reload rebuilds it.
            squad[11 * user + r] = on;
        }
        changed = true;
    }

    // the substitutions paired in the line-up screen (44; state 2 = going off with its partner
    // coming on) are made: at most 3 a match, counted by GameCanvas.partnerCount, which stays
    // up so a made substitution is not given back. The player sent off keeps state 2, so he
    // cannot come on again.
    static void applySubstitutions() {
        Slot[] e = GameCanvas.entries;
        // Substitutions are only made while pairing is on for this match.
        if (e == null || pairingData == null) {
            return;
        }
        for (int r = 0; r < 11 && 16 * user + r < e.length; r++) {
            Slot off = e[16 * user + r];
            // Only a starter marked as going off (state 2) who has a partner is replaced.
            if (off != null && off.state == 2 && off.partner != null) {
                bringOn(r, off.partner);
            }
        }
    }

    // free-kick challenge (state 66): s (row 0 or 10) is replaced by its partner from the bench
    public static void applySwap(Slot s) {
        // Nothing happens unless the slot has a partner paired from the bench.
        if (s != null && s.partner != null) {
            bringOn(rowOf(s), s.partner);
        }
    }

    // state 66 during a set piece (mode 10 / 6 / 14): the chosen player becomes the taker; he
    // goes to the ball (or, with the ball already placed, changes places with the old taker)
    private static void setTaker(Slot s) {
        if (s == null) {
            return;
        }
        // Only a player of the taker's own side, other than the taker, can take over, and only
        // while a set-piece choice is open.
        for (int i = 0; mode > 0 && squad != null && taker >= 0 && i < 22; i++) {
            if (squad[i] == s && i != taker && i / 11 == taker / 11) {
                // The set-piece kind moves to the new taker and is cleared on the old one.
                s.selectionIndex = squad[taker].selectionIndex;
                squad[taker].selectionIndex = 0;
                // If the old taker already has the ball on the spot, the two swap positions, so
                // the new taker stands at the ball and is both owner and controlled player.
                if (owner == taker) {
                    swapPlaces(i, taker);
                    owner = lastTouch = ctrl = i;
                }
                taker = i;
                break;
            }
        }
        currentSlot = selectedSlot = s;
        int r = rowOf(s);
        if (r >= 0 && r < 11) {
            // selectedIndex only changes for players in the starting rows.
            selectedIndex = r;
        }
        changed = true;
    }

    private static void swapPlaces(int i, int j) {
        // The array references are swapped in place, so the engine's own arrays change.
        int[][] a = {px, py, faceX, faceY};
        for (int k = 0; k < 4; k++) {
            int v = a[k][i];
            a[k][i] = a[k][j];
            a[k][j] = v;
        }
    }

    public static void substitutePlayer(Slot s) {
        // All three entry points from the pause menu make the chosen player the taker.
        setTaker(s);
    }

    public static void swapPlayer(Slot s) {
        setTaker(s);
    }

    public static void replacePlayer(Slot s) {
        setTaker(s);
    }

    // back from the pause menu (training) / after the taker changed: the line-up changes
    // made in the menus are applied to the engine's players
    public static void refresh() {
        // With no argument, speeds are recomputed too.
        refresh(true);
    }

    public static void refresh(boolean flag) {
        if (mode == -1 || squad == null) {
            return;
        }
        // Paired substitutions are made first; then the user's pitch places are refilled from
        // entries rows 0..10.
        applySubstitutions();
        Slot[] e = GameCanvas.entries;
        for (int i = 0; i < 11 && e != null && 16 * user + i < e.length; i++) {
            if (e[16 * user + i] != null) {
                squad[11 * user + i] = e[16 * user + i];
            }
        }
        // Red cards are re-synced after the refill, since a player sent off may have changed rows.
        followSentOff();
        if (flag) {
            // flag false keeps the current speeds.
            setSpeeds();
        }
    }

    // the score sheet (67) is shown: nothing of the line-up to re-apply
    public static void reset() {
        changed = false;
    }

    // back from the pause menu (matchMode 4): line-up and formation changes are applied
    public static void reset(boolean a, boolean b) {
        // b applies the line-up and then recomputes the kick-off places for a changed formation.
        if (b) {
            refresh(true);
            setPlaces();
        }
    }

    // 11 (the pause menu left with back while a kick is waiting): the kick is set up again,
    // its clock from zero, so the time in the pause menu does not count
    public static void setCode(int code) {
        // setupRound also draws a new spot for the round, and resets the aiming clock.
        if (code == 11 && GameCanvas.matchMode == 32 && fkStage == FK_AIM) {
            setupRound();
        }
    }

    // Replay (pause item 63, state 62): step records the last REPLAY_FRAMES frames in items
    // (x, y of the 22 players, then the ball and the camera); itemCount says how many there are
    private static final int REPLAY_FRAMES = 60;
    /**
     * replayStart is the ring slot of the oldest recorded frame; replayAt is the playback
     * position, or -1 when no replay is running.
     */
    private static int replayStart, replayAt = -1;

    private static void record() {
        int[][] frames = (int[][]) items;
        if (frames == null) {
            // A new buffer is made on the first frame of a match, since resetMatch drops items.
            items = frames = new int[REPLAY_FRAMES][48];
            itemCount = replayStart = 0;
        }
        // The frame is written to the slot after the newest. Once the buffer is full, the oldest
        // slot is overwritten and replayStart moves on. Example: after 61 frames, replayStart is
        // 1.
        int[] f = frames[(replayStart + itemCount) % REPLAY_FRAMES];
        if (itemCount < REPLAY_FRAMES) {
            itemCount++;
        } else {
            replayStart = (replayStart + 1) % REPLAY_FRAMES;
        }
        for (int i = 0; i < 22; i++) {
            f[i] = px[i];
            f[22 + i] = py[i];
        }
        // Slots 44..47 hold the ball and the camera, so a replay also reproduces the camera's
        // path.
        f[44] = ballX;
        f[45] = ballY;
        f[46] = camX;
        f[47] = camY;
    }

    // exchanges the positions on the pitch with frame f (twice restores both)
    private static void swapFrame(int[] f) {
        // Positions and frame values are exchanged, not copied, so calling it twice with the same
        // frame leaves both as they were.
        for (int i = 0; i < 22; i++) {
            int x = px[i];
            px[i] = f[i];
            f[i] = x;
            x = py[i];
            py[i] = f[22 + i];
            f[22 + i] = x;
        }
        int x = ballX;
        ballX = f[44];
        f[44] = x;
        x = ballY;
        ballY = f[45];
        f[45] = x;
        x = camX;
        camX = f[46];
        f[46] = x;
        x = camY;
        camY = f[47];
        f[47] = x;
    }

    // false: the recording is played back in state 62, which stays while gameOver does; the
    // recording then goes on
    public static void setFlag(boolean flag) {
        // Any true flag, or an empty recording, cancels the replay.
        replayAt = flag || itemCount == 0 ? -1 : 0;
        if (replayAt == 0) {
            // gameOver holds state 62 and stops step until drawBoard reaches the last recorded
            // frame.
            gameOver = true;
        }
    }

    // Training (matchMode 16): stages 0..7, each a small task played on the running match:
    // 0 / 4 reach the ball, 1 / 5 pass it to a team-mate, 2 / 6 shoot, 3 / 7 score. A task done
    // shows banner 400; at its end GameCanvas.updateBanner counts the stage on (stage, savedStage,
    // shownStage) and calls nextStage, or showEnding after the last one.
    static final int TEXT_STAGE_DONE = 400;
    /**
     * stageDone is set when the task is done and cleared by startStage; while it is set,
     * checkStage stops testing.
     */
    private static boolean stageDone;
    /**
     * stageHolder is the user's player last seen with the ball in a passing task; stageGoals is
     * the user's goals when the stage started.
     */
    private static int stageHolder = -1, stageGoals;

    // The briefing of stages 0 and 7 (banner type 4: title 402 / 403 and text 404 / 405): the
    // drill waits for it, and once a key has closed it GameCanvas.updateBanner calls showResult
    static final int TEXT_BRIEF_TITLE = 402, TEXT_BRIEF = 404;
    /**
     * briefing stays true from showing the briefing until showResult; step skips play meanwhile.
     */
    private static boolean briefing;
    /**
     * briefedStage keeps the briefing to once per stage.
     */
    private static int briefedStage = -1;

    private static boolean brief() {
        // The briefing waits for any other banner to finish first.
        if (!briefing && (stage == 0 || stage == 7) && briefedStage != stage
                && GameCanvas.bannerTimer == 0) {
            briefing = true;
            briefedStage = stage;
            // stage / 7 is 0 for stage 0 and 1 for stage 7, which selects the text and title pair.
            GameCanvas.bannerBodyId = TEXT_BRIEF + stage / 7;
            GameCanvas.showBanner(TEXT_BRIEF_TITLE + stage / 7, 4);
        }
        return briefing;
    }

    // the drill of the stage starts (again): the user's side kicks off
    public static void showResult() {
        // After the briefing the drill starts with a kick-off.
        briefing = false;
        startStage();
    }

    // the last stage is done: the banner stays (GameCanvas stops its count while ended)
    public static void showEnding() {
        // ended stops checkStage and the briefing; the ending banner then stays up during play.
        ended = true;
        stageDone = true;
        GameCanvas.showBanner(TEXT_STAGE_DONE, 0);
    }

    // the stage's picture (banner type 1, stageImage) opens it; the briefing of stage 7 comes
    // first (step)
    public static void nextStage() {
        // Stage 7 starts from its briefing through showResult instead.
        if (stage != 7) {
            startStage();
            // (screen 0, not 400: the banner's end must not count the stage on again)
            GameCanvas.showBanner(0, 1);
        }
    }

    private static void startStage() {
        stageDone = false;
        stageHolder = -1;
        // The goals already scored are noted, so only a new goal completes a scoring task.
        stageGoals = goals[user];
        // No kick-off once the match is over.
        if (squad != null && flow != OVER) {
            kickOff(user);
        }
    }

    // one frame of training: is the task of the stage done?
    private static void checkStage() {
        // A task is only tested in open play, once per stage.
        if (stageDone || ended || flow != PLAY) {
            return;
        }
        boolean done;
        // Stages 4..7 repeat the tasks of 0..3.
        int task = stage & 3;
        boolean held = owner >= 0 && owner / 11 == user;
        if (task == 0) {
            // in open play: not the kick-off or restart the user's side takes
            done = held && !setPiece;
        } else if (task == 1) {
            // A pass is done when the ball is held by a different user's player than the one who
            // last had it. Example: player 5 holds it, then player 8 receives it.
            done = held && stageHolder >= 0 && owner != stageHolder;
            if (held) {
                stageHolder = owner;
            }
        } else if (task == 2) {
            // shot stays true from the shot until someone takes the ball, so a shot counts as soon
            // as it is struck.
            done = shot && lastTouch >= 0 && lastTouch / 11 == user;
        } else {
            // Only a goal scored after the stage started counts.
            done = goals[user] > stageGoals;
        }
        if (done) {
            stageDone = true;
            GameCanvas.showBanner(TEXT_STAGE_DONE, 0);
        }
    }

    // the current challenge time as text: the time taken over the last free kick, s.t
    // (score challenge), or the whole time challenge, m:ss
    public static String indexData() {
        if (GameCanvas.matchMode == 32) {
            // shotTime is in tenths: 42 is shown as 4.2 s.
            return new StringBuffer().append(shotTime / 10).append('.').append(shotTime % 10)
                    .append(" s").toString();
        }
        return formatTime(totalTime);
    }

    // a time in seconds (the unit of totalTime and of the fgc table, whose defaults run from
    // 134 to 715) as m:ss
    public static String formatTime(int t) {
        // A negative time is shown as 0:00.
        if (t < 0) {
            t = 0;
        }
        int s = t % 60;
        // Seconds below 10 get a leading zero: 134 becomes 2:14.
        return new StringBuffer().append(t / 60).append(':').append(s < 10 ? "0" : "")
                .append(s).toString();
    }

    // ---------------------------------------------------------------------------------------
    // Score challenge (matchMode 32): five free kicks, each scored on a sheet (state 67).
    // The kicker is the lineup row chosen in state 66 (selectedIndex). UP / DOWN (or LEFT /
    // RIGHT) move the aim along the goal mouth, FIRE shoots. A goal scores points for the
    // distance (50 a metre), the angle (20 per 1/64 of a right angle off straight), the time
    // taken (1000 less 10 a tenth of a second) and the kicker's rank in his team by shooting
    // (100 a place below the best), on the scale of the default fkc table (8250..21499).
    // FPS: GameCanvas runs at 12 frames a second (framesPerSecond). roundInfo[r] = { distance px, side offset px,
    // quick (shot inside 5 s), scored }; scored and quick give x1.0, scored only x0.7, quick
    // only x0.5, neither x0.3 (the bonus row). The difficulty (counters[2]) then gives x0.8 to
    // x1.4; the result is the round's points, added to totalScore. phase / round / score are
    // what the fkcp record saves: the next round, the goals so far and totalScore.

    private static final int ROUNDS = 5, FPS = 12;
    /**
     * FK_AIM waits for FIRE, FK_FLIGHT carries the ball to the goal, FK_DONE lets it roll for 30
     * frames, and FK_SHOWN means the score sheet is up until reload starts the next round.
     */
    private static final int FK_AIM = 0, FK_FLIGHT = 1, FK_DONE = 2, FK_SHOWN = 3;
    /**
     * fkStage -1 means no round is set up yet; the first free-kick frame after the wait sets one
     * up.
     */
    private static int fkStage = -1, fkFrames, fkAim, fkTaker, fkTarget, fkWait;
    private static boolean fkGoal;
    /**
     * shotTime is the aiming time in tenths of a second.
     */
    private static int shotTime;
    /**
     * challengeFrames counts the frames of the time challenge, not counting goal celebrations.
     */
    private static int challengeFrames;

    private static void startFreeKicks() {
        // A newly chosen challenge starts from round 0 with no goals or points; a resumed one
        // keeps them.
        if (challengeStage == 1) {
            phase = 0;
            round = 0;
            score = 0;
        }
        challengeStage = 0;
        roundCount = ROUNDS;
        roundInfo = new int[ROUNDS][4];
        // A stored round beyond the last starts again at round 0.
        roundIndex = phase < ROUNDS ? phase : 0;
        totalScore = score;
        // The first round is set up by stepFreeKick, once the kick-off wait of startMatch has run
        // out.
        fkStage = -1;
    }

    // the ball on its spot for round roundIndex, the kicker behind it, the keeper in goal
    private static void setupRound() {
        int r = roundIndex;
        int end = attack[user];
        // The spot is 64 + 10r px from the goal line plus up to 15 px more, and up to 15 + 10r px
        // to either side. Example: round 2 is 84..99 px out and up to 35 px off centre.
        int dist = 64 + r * 10 + GameMath.random(16);
        int y = GameMath.random(16 + r * 10);
        if (GameMath.random(2) == 0) {
            y = -y;
        }
        roundInfo[r][0] = dist;
        roundInfo[r][1] = y;
        flow = PLAY;
        owner = -1;
        ballX = end * (HALF_LENGTH - dist) * UNIT;
        ballY = y * UNIT;
        ballVX = ballVY = 0;
        // By default player 9 of the user's side kicks, unless the slot chosen in state 66 is on
        // the pitch.
        fkTaker = user * 11 + 9;
        Slot kickerSlot = lineup != null && selectedIndex >= 0 && selectedIndex < lineup.length
                ? lineup[selectedIndex] : null;
        for (int i = user * 11; i < user * 11 + 11; i++) {
            if (kickerSlot != null && squad[i] == kickerSlot) {
                fkTaker = i;
            }
        }
        currentSlot = selectedSlot = squad[fkTaker];
        currentPlayer = user;
        // Everyone else stands at the kick-off places.
        for (int i = 0; i < 22; i++) {
            px[i] = attack[i / 11] * placeX[i] * UNIT;
            py[i] = attack[i / 11] * placeY[i] * UNIT;
        }
        // The kicker stands 6 px behind the ball, facing the goal; the keeper stands 4 px off his
        // line, in the middle.
        px[fkTaker] = ballX - end * 6 * UNIT;
        py[fkTaker] = ballY;
        faceX[fkTaker] = end * 16;
        faceY[fkTaker] = 0;
        int keeper = (1 - user) * 11;
        px[keeper] = end * (HALF_LENGTH - 4) * UNIT;
        py[keeper] = 0;
        // the distance to the middle of the goal (105 m over the 480 px pitch, 8.8 fixed point)
        int gx = dist;
        int d = isqrt(gx * gx + y * y);
        // Example: dist 80 and y 0 give 80 * 105 * 256 / 480 = 4480, which is 17.5 m.
        shotDistance = d * 105 * 256 / (2 * HALF_LENGTH);
        // the angle off straight in 1/64ths of a right angle
        int a = 0;
        int ay = y < 0 ? -y : y;
        // a counts the steps of 90/64 degrees that fit below the angle whose tangent is ay / gx: 0
        // for a spot straight in front, about 32 for 45 degrees.
        while (a < 64 && Math.tan(Math.toRadians((a + 1) * 90.0 / 64)) * gx <= ay) {
            a++;
        }
        shotAngle = a;
        fkAim = 0;
        fkFrames = 0;
        fkWait = 0;
        fkGoal = false;
        moveCount = 0;
        codePending = true;
        // FK_AIM starts the aiming clock (fkFrames) on the next frame.
        fkStage = FK_AIM;
    }

    private static void stepFreeKick() {
        // The 45-frame kick-off wait of startMatch runs first.
        if (wait > 0) {
            wait--;
            return;
        }
        if (fkStage < 0) {
            setupRound();
        }
        int end = attack[user];
        if (fkStage == FK_AIM) {
            fkFrames++;
            int keys = GameCanvas.keyStates[0];
            // The aim moves 1 px a frame and stays within 28 px of the goal's centre, wide of both
            // posts.
            if ((keys & (KEY_UP | KEY_LEFT)) != 0 && fkAim > -GOAL_WIDTH - 6) {
                fkAim--;
            }
            if ((keys & (KEY_DOWN | KEY_RIGHT)) != 0 && fkAim < GOAL_WIDTH + 6) {
                fkAim++;
            }
            if ((GameCanvas.keyStates[4] & KEY_FIRE) != 0) {
                // FIRE shoots at once; shootFreeKick moves the stage on to FK_FLIGHT.
                shootFreeKick(end);
            }
        } else if (fkStage == FK_FLIGHT) {
            ballX += ballVX;
            ballY += ballVY;
            int keeper = (1 - user) * 11;
            int gx = end * (HALF_LENGTH - 4) * UNIT;
            // The ball is judged when it reaches the keeper's line, 4 px off the goal line.
            if ((end > 0 && ballX >= gx) || (end < 0 && ballX <= gx)) {
                // The keeper reaches 6 + 2 * difficulty px either way, plus 4 when the aiming took
                // over 5 s. Example: difficulty 1 and a quick shot give reach 8; a keeper at 10
                // saves a shot to 15.
                int reach = 6 + 2 * difficulty + (shotTime > 50 ? 4 : 0);
                int t = fkTarget - py[keeper] / UNIT;
                boolean saved = t > -reach && t < reach;
                // A shot that is not saved only scores if its target lies between the posts.
                fkGoal = !saved && fkTarget > -GOAL_WIDTH && fkTarget < GOAL_WIDTH;
                if (saved) {
                    // A save sends the ball back at a quarter of its speed.
                    ballVX = -ballVX / 4;
                    ballVY = ballVY / 2;
                } else if (fkGoal) {
                    goals[user]++;
                    // round counts the challenge's goals, which the saved record keeps.
                    round++;
                    // The scorer row's minute holds the round number, 1..5.
                    addScorer(squad[fkTaker], user, roundIndex + 1);
                    Effects.play(8);
                    GameCanvas.showBanner(TEXT_GOAL, 0);
                }
                fkStage = FK_DONE;
                fkWait = 30;
            }
        } else if (fkStage == FK_DONE) {
            ballX += ballVX;
            ballY += ballVY;
            // The ball slows by an eighth each frame while the result is shown.
            ballVX -= ballVX / 8;
            ballVY -= ballVY / 8;
            if (fkGoal) {
                // A goal keeps the ball in the net, 6 px behind the line.
                ballX = clamp(ballX, -(HALF_LENGTH + 6) * UNIT, (HALF_LENGTH + 6) * UNIT);
            }
            if (--fkWait <= 0) {
                scoreRound();
                fkStage = FK_SHOWN;
                // After 30 frames the round is scored and state 67 shows the sheet.
                GameCanvas.changeState(67);
            }
        }
    }

    private static void shootFreeKick(int end) {
        codePending = false;
        moveCount++;
        // At 12 frames a second, 60 frames of aiming give 50 tenths, 5.0 s.
        shotTime = fkFrames * 10 / FPS;
        // A kicker without skill values counts as skill 8.
        int skill = squad[fkTaker].stats != null && squad[fkTaker].stats.length > 1
                ? squad[fkTaker].stats[1] : 8;
        // Spread is 12 - skill / 2 plus 1 per 24 px of distance, at least 2. Example: skill 10 at
        // 96 px gives 11, so the shot lands -5..+5 px off the aim.
        int spread = 12 - skill / 2 + roundInfo[roundIndex][0] / 24;
        if (spread < 2) {
            spread = 2;
        }
        fkTarget = fkAim + GameMath.random(spread) - spread / 2;
        // the keeper guesses: towards the aim more often on higher difficulties
        int keeper = (1 - user) * 11;
        // With probability (3 + 2 * difficulty) / 10 the keeper covers the aim; otherwise he picks
        // a random point across the goal. He moves there at once, at least 4 px inside each post.
        int guess = GameMath.random(10) < 3 + 2 * difficulty ? fkAim
                : GameMath.random(2 * GOAL_WIDTH) - GOAL_WIDTH;
        py[keeper] = clamp(guess, -GOAL_WIDTH + 4, GOAL_WIDTH - 4) * UNIT;
        int dx = end * (HALF_LENGTH - 4) * UNIT - ballX;
        int dy = fkTarget * UNIT - ballY;
        // The distance is taken in whole px; the ball then flies at 10 px a frame towards the
        // target.
        int d = isqrt(dx / UNIT * (dx / UNIT) + dy / UNIT * (dy / UNIT));
        int sp = 10 * UNIT;
        // At zero distance the ball flies straight along the attack.
        ballVX = d == 0 ? end * sp : dx / UNIT * sp / d;
        ballVY = d == 0 ? 0 : dy / UNIT * sp / d;
        fkStage = FK_FLIGHT;
    }

    // the score sheet of round roundIndex (state 67)
    private static void scoreRound() {
        int r = roundIndex;
        // A shot inside 5.0 s counts as quick.
        roundInfo[r][2] = shotTime < 50 ? 1 : 0;
        roundInfo[r][3] = fkGoal ? 1 : 0;
        // The whole metres of shotDistance (8.8 fixed point) are used.
        int metres = shotDistance >> 8;
        distancePoints = fkGoal ? metres * 50 : 0;
        anglePoints = fkGoal ? shotAngle * 20 : 0;
        // Points come only from a goal. Example: 17 m, angle 10 and 3.0 s give 850 + 200 + 700 =
        // 1750.
        timePoints = fkGoal ? Math.max(0, 1000 - shotTime * 10) : 0;
        subtotal = distancePoints + anglePoints + timePoints;
        // the kicker's place in his side by shooting skill
        rank = 1;
        int mine = skillOf(fkTaker);
        // rank is 1 plus the number of the side's players with more shooting skill than the
        // kicker.
        for (int i = user * 11; i < user * 11 + 11; i++) {
            if (i != fkTaker && skillOf(i) > mine) {
                rank++;
            }
        }
        // Each place below the best is worth 100 points for a goal.
        rankPoints = fkGoal ? (rank - 1) * 100 : 0;
        int factor = roundInfo[r][3] == 1 ? (roundInfo[r][2] == 1 ? 10 : 7)
                : (roundInfo[r][2] == 1 ? 5 : 3);
        // Example: 1750 + 100 for rank 2 in a quick goal is 1850 * 10 / 10 = 1850.
        bonusPoints = (subtotal + rankPoints) * factor / 10;
        int level = GameCanvas.counters[2];
        // Difficulty 0..3 multiplies by 0.8, 1.0, 1.2 or 1.4; values outside that range are
        // clamped.
        difficultyPoints = bonusPoints * (8 + 2 * (level < 0 ? 0 : level > 3 ? 3 : level)) / 10;
        totalScore += difficultyPoints;
        score = totalScore;
        phase = r + 1;
        // After the last round the saved round, goals and score go back to zero, so the saved
        // record starts a fresh challenge; totalScore keeps the final points for the sheet.
        if (r >= roundCount - 1) {
            // the challenge is over: a new one starts from the first round
            phase = 0;
            round = 0;
            score = 0;
        }
    }

    private static int skillOf(int i) {
        // A player without skill values counts as 0, so he never ranks above the kicker.
        return squad[i] != null && squad[i].stats != null && squad[i].stats.length > 1
                ? squad[i].stats[1] : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Time challenge (matchMode 64): a match with no half time in which the user's side must
    // score TIME_GOALS goals; totalTime is the time taken, in seconds (paused time does not
    // count, step does not run then). finished[side] = 1 once that side has scored them.
    // The challenge ends there, or after TIME_LIMIT tenths, and state 68 shows it.

    private static final int TIME_GOALS = 3, TIME_LIMIT = 900;

    private static boolean timeChallengeOver() {
        // The time spent celebrating a goal is not counted.
        if (flow != GOAL) {
            challengeFrames++;
        }
        // totalTime is whole seconds at 12 frames a second.
        totalTime = challengeFrames / FPS;
        for (int side = 0; side < 2; side++) {
            // finished is recomputed each frame from the goals, for both sides.
            finished[side] = goals[side] >= TIME_GOALS ? 1 : 0;
        }
        // The challenge ends once the user's goal celebration is over, or when totalTime reaches
        // TIME_LIMIT.
        if ((finished[user] == 1 && flow != GOAL) || totalTime >= TIME_LIMIT) {
            mode = -1;
            gameOver = false;
            // mode -1 stops step, and gameOver stays false, so the match is left straight for
            // state 68.
            GameCanvas.changeState(68);
            return true;
        }
        return false;
    }
}
