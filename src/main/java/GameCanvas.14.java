import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Single canvas that runs the whole game as numbered screen states. All state lives in static
 * fields shared with the helper methods.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private Image backBuffer = null;
    private Graphics backGraphics = null;

    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static short[][] tileTable = new short[2][60];
    private static int[] slotIndex = new int[2];
    private static int timer;
    private static byte mode2;
    public static int levelCount = 0;

    private static boolean paused = false;
    private static int cursorX;
    private static int lastX;
    private static int scrollOffset;
    private static Image backgroundImage;
    private static Image buttonImage2;
    private static Image backImage;
    private static int animTimer;
    private static int animPhase;
    private static int animCount;
    private static boolean soundOn;

    private static boolean isFirstRun;

    private static Image bgTop;
    private static Image titleImage;
    private static Image barImage2;
    private static Image arrowImage4;

    private static int colCount;
    private static final String[] menuLabels;
    private static final int[] offsets;
    private static final int creditCount;

    private static short[] shortBuffer;

    public static final int[] counters;

    private static short[][] cellTables;
    public static int keyState;
    /**
     * Per-frame key state derived from keyState in paint; see the index notes there.
     */
    public static final int[] keyStates;

    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static byte demoType;

    private static boolean hasSave;

    private static Image pitchImage;
    private static Image crowdImage;
    private static Image scoreImage;
    private static Image backgroundImage3;
    private static Image menuBgImage;
    private static Image fontImage;
    public static Image[] spriteImages;
    private static Image arrowImage2;
    private static Image hudImage;
    private static Image dialogImage;
    private static Image boardImage;
    private static Image cellImage;

    private static Image flagImage;

    private static InputStream resourceStream;
    public static byte[] resourceBytes;
    public static int[] colorTable2;
    private static RecordStore recordStore;
    private static int flagBits;
    private static byte gameType;
    private static short saveChecksum;
    private static byte flags;
    public static byte retryCount;
    private static int cupSize;
    private static int leagueSize;
    private static int recordC;
    private static int recordD;
    public static int screenMode;
    private static final int[] lookupTable;
    private static byte level;
    private static int pairCount;
    private static int[] regionBounds;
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
    /**
     * Per-match result bytes of the last played round, 8 per match.
     */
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
    private static int eventIndex;
    private static int kickTimer;
    private static int itemCount;
    private static short[] currentFrame;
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

    private static int dataSize;
    public static int playerIndex;
    private static int menuPage;
    public static int activeSlot;
    private static int[] slotIndices;
    private static int[] slotAlt;
    public static int[][] slotData;
    private static int fadeTimer;
    private static int scrollTimer;
    private static int blinkTimer;

    private static int availableMask;
    private static int columns;
    private static int fadeAlpha;
    private static int scrollStart;
    private static int scrollEnd;
    private static int highlightColor;
    private static int lastChoice;
    private static int menuEvent;
    private static int anchorY;
    private static int anchorYAlt;
    private static int ballY;
    private static long nextFrameDeadline;
    private static int titleY;
    private static int extraHeight;
    public static int pressedIndex;
    public static int hoverIndex;
    private static int[] decodeTable;
    private static int pendingAction;
    private static int confirmTarget;
    private static int codeValue;
    private static short checksum;
    private static byte[] nameIndices;
    private static byte[] savedName;
    public static int cellFlags;
    private static int frameDelay;
    private static long clockBase;

    /**
     * Each call is one frame. First the exit and entry actions of a pending state change run, then
     * the current screen's update, then the back buffer is copied to the screen.
     */
    public final void paint(Graphics g) {
        graphics = g;
        cellFlags++;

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

        int tmp;

        // [1] latches the held keys that fall in this mask and keeps them for 8 idle frames after
        // release. [2] counts 8 down to 0, and [1] is cleared on the ninth idle frame.
        if ((tmp = keyStates[0] & 0x1ef0f) != 0) {
            keyStates[1] = tmp;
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
            new StringBuffer().append("Exit state: ").append(currentScreen).toString();

            switch (currentScreen) {
                case 1:
                    gameType = 1;
                    saveHeader();

                    break;

                case 2:
                    pitchImage = null;
                    crowdImage = null;
                    // The pitch and crowd images are dropped before the menu assets load, so both
                    // sets are never referenced at once.
                    loadStartupAssets();
                    loadMenuAssets(true);

                    break;

                case 3:
                    scoreImage = null;

                    break;

                case 5:
                    resetScreen();

                    break;

                case 6:
                    currentText = null;
                    clearBuffer(0);
                    keyState = 0;

                    break;

                case 13:
                    saveHeader();

                    break;

                case 15:
                    // Resources are released only when leaving for state 60.
                    if (nextState == 60) {
                        releaseAll();
                    }

                    break;

                case 19:
                case 20:
                    regionBounds = null;

                    break;

                case 21:
                    regionBounds = null;

                    break;

                case 25:
                case 50:
                    currentText = null;
                    clearBuffer(1);

                    // No game starts when the screen was left with a nonzero menuEvent or was
                    // entered from state 4 (lastKey still holds the state before this one).
                    if (menuEvent == 0 && lastKey != 4) {
                        startGame(true);

                        if (demoMode && (demoType != 2) && (currentScreen != 25)) {
                            pushState(nextState);
                            nextState = 23;
                        }
                    }

                    break;

                case 26:
                    saveHeader();

                    // Entry loads menuBgImage only for currentKey up to 128, so it is kept for
                    // keys with any 0xf00 bit.
                    if ((currentKey & 0xf00) == 0) {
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

                        if (currentKey == 2048) {
                            if (4 == screenMode) {
                                // In screenMode 4 this blocks the paint thread for 350 before
                                // effect 7; an interruption only shortens the wait.
                                try {
                                    Thread.sleep(350L);
                                } catch (Exception ignored) {
                                }

                                Effects.playEffect(7);
                            }

                            backgroundImage3 = null;
                            restoreImages();
                        }
                    }

                    break;

                case 31:
                    closeResource();

                    break;

                case 32:
                case 33:
                    if (menuEvent == 0) {
                        titleY = shortBuffer[currentFrame[cursorIndex] * 3];
                        slotAlt[playerIndex] = pickResult();
                        maxIndex = 0;
                    }

                    break;

                case 34:
                    if (menuEvent == 0) {
                        resetTeamData();
                    }

                    dialogImage = null;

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
                    if (menuEvent == 0 && currentFrame[cursorIndex] == 76) {
                        GameState.selectMode(3);
                    }

                    break;

                case 45:
                    regionBounds = null;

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

                    if (((item = currentFrame[cursorIndex]) != 68) && (item != 69) && (item != 0)) {
                        startTime2 = 0L;

                        if (demoMode && (demoType != 2)) {
                            pushState(nextState);
                            nextState = 23;
                        }

                        if (currentKey == 4096) {
                            if ((flagBits & 4) == 0 && (GameState.resultFlags & 1) == playerIndex
                                    && slotIndices[activeSlot] == maxIndex) {
                                // The counter stops at 31. Reaching it sets flagBits bit 4, which
                                // blocks further advances.
                                if (maxIndex < 31) {
                                    maxIndex++;
                                } else {
                                    flagBits |= 4;
                                }

                                checksum += 5;
                                saveTable();

                                pushState(nextState);
                                pushState(56);
                                nextState = 52;
                            }
                        } else if ((currentKey & 0xf00) != 0) {
                            int savedRound = maxIndex;
                            byte savedFlags = 0;
                            int outcome;

                            // The knockout path runs only when currentKey has neither 0x100 nor
                            // 0x400 set and decodeFlags bit 1 is clear. Every other competition
                            // falls through to the league path below.
                            if ((currentKey & 0x500) == 0 && (decodeFlags & 1) == 0) {
                                // knockout rounds: play every pairing of this round
                                savedFlags = decodeFlags;
                                int result = 0;
                                // Each match gets 8 bytes. [0] is the winner team id, or -1 while
                                // undecided. [1] holds the 0x30 bits of the result. [2] and [3]
                                // are home and away goals, [4] and [5] are shoot-out counts, and
                                // [6] and [7] are the two sides' accumulated goals.
                                answerData = new byte[bitPosition << 3];

                                for (int match = 0; bitPosition != match; match++) {
                                    int base = match << 3;
                                    byte home = displayOrder[match << 1];
                                    byte away = displayOrder[(match << 1) + 1];
                                    int winner = -1;

                                    // The match at index activePlayer was played by the user, so
                                    // its goals come from GameState.loaded instead of being
                                    // generated. playerIndex and activeSlot each pick side 0 or 1
                                    // of that match.
                                    if (activePlayer == match) {
                                        byte opponent = displayOrder[(activePlayer << 1) + activeSlot];
                                        int ownRow = currentIndex * 3;
                                        int opponentRow = opponent * 3;

                                        answerData[base + 2 + playerIndex] = (byte) GameState.loaded[playerIndex];
                                        answerData[base + 4 + playerIndex] = (byte)
                                                ((GameState.loaded[2 + playerIndex] & 0xff)
                                                        + GameState.loaded[4 + playerIndex]);
                                        cellRanks[ownRow + 1 + playerIndex] += (short) GameState.loaded[playerIndex];

                                        answerData[base + 2 + activeSlot] = (byte) GameState.loaded[activeSlot];
                                        answerData[base + 4 + activeSlot] = (byte)
                                                ((GameState.loaded[2 + activeSlot] & 0xff)
                                                        + GameState.loaded[4 + activeSlot]);
                                        cellRanks[opponentRow + 1 + activeSlot] += (short) GameState.loaded[activeSlot];

                                        // With decodeFlags bit 4 set, a tie is only settled while
                                        // bit 8 is also set. Otherwise the goals stay accumulated
                                        // in rows +1 and +2 and the winner stays -1.
                                        if ((decodeFlags & 4) == 0 || (decodeFlags & 8) != 0) {
                                            int winnerRow;

                                            if ((GameState.resultFlags & 1) == playerIndex) {
                                                winnerRow = ownRow;
                                                winner = currentIndex;
                                            } else {
                                                winnerRow = opponentRow;
                                                winner = opponent;
                                                result = 1;
                                            }

                                            answerData[base + 1] = (byte) (GameState.resultFlags & 0x30);
                                            answerData[base + 6 + playerIndex] = (byte)
                                                    (cellRanks[ownRow + 1] + cellRanks[ownRow + 2]);
                                            answerData[base + 6 + activeSlot] = (byte)
                                                    (cellRanks[opponentRow + 1] + cellRanks[opponentRow + 2]);
                                            // Each team owns 3 cellRanks entries: [row] counts
                                            // ties won, and [row+1] and [row+2] add up goals
                                            // scored as home and as away. The totals restart at 0
                                            // once a team wins a tie.
                                            cellRanks[winnerRow]++;
                                            cellRanks[winnerRow + 1] = 0;
                                            cellRanks[winnerRow + 2] = 0;
                                        }

                                        rebuildSprites();
                                    } else {
                                        int[] scores = new int[10];
                                        int homeRow = home * 3;
                                        int awayRow = away * 3;
                                        decodeSymbols(home, away, scores);

                                        answerData[base + 2] = (byte) scores[0];
                                        cellRanks[homeRow + 1] += (short) scores[0];

                                        answerData[base + 3] = (byte) scores[1];
                                        cellRanks[awayRow + 2] += (short) scores[1];

                                        // When isGameOver() holds, the tie is settled by
                                        // compareNodes on the accumulated rows, and -1 means a
                                        // draw (2). Otherwise a single result decides the tie, but
                                        // only while flag 4 is clear.
                                        if (isGameOver()) {
                                            if ((winner = compareNodes(homeRow, awayRow, null)) == -1) {
                                                winner = 2;
                                            }
                                        } else if ((decodeFlags & 4) == 0) {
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
                                            int homeStrength = cellWeights[home * 3 + 2];
                                            int awayStrength = cellWeights[away * 3 + 2];
                                            int homeSum = 5;
                                            int awaySum = 5;

                                            // Each strength word packs five 4-bit values, and each
                                            // side starts from a base of 5. For example, 0x12345
                                            // adds 5+4+3+2+1, giving homeSum 20.
                                            for (int shift = 0; shift < 5; shift++) {
                                                homeSum += homeStrength >> (shift << 2) & 0xf;
                                                awaySum += awayStrength >> (shift << 2) & 0xf;
                                            }

                                            int pick = BitReader.readBits(homeSum + awaySum);
                                            int low;
                                            int high = (low = BitReader.readBits(8)) + 1;

                                            if (low < 4) {
                                                high += BitReader.readBits(2);
                                            }

                                            // The home side gets the higher shoot-out count when
                                            // pick falls below homeSum. The loser gets low and the
                                            // winner gets low+1, plus an extra readBits(2) when
                                            // low is under 4.
                                            if (pick < homeSum) {
                                                scores[3] = low;
                                                scores[2] = high;
                                            } else {
                                                scores[2] = low;
                                                scores[3] = high;
                                            }

                                            answerData[base + 4] = (byte) scores[2];
                                            answerData[base + 5] = (byte) scores[3];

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
                                            answerData[base + 6] = (byte) (cellRanks[homeRow + 1] + cellRanks[homeRow + 2]);
                                            answerData[base + 7] = (byte) (cellRanks[awayRow + 1] + cellRanks[awayRow + 2]);
                                            answerData[base + 1] = (byte) (winner & 0x30);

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

                                            cellRanks[winnerRow]++;
                                            cellRanks[winnerRow + 1] = 0;
                                            cellRanks[winnerRow + 2] = 0;
                                        }

                                        addSpriteEntries(scores, home, away);
                                    }

                                    // This stays -1 when flag 4 holds the tie open.
                                    answerData[base] = (byte) winner;
                                }

                                // result 0 means the user is still in the competition, 1 means the
                                // user's opponent won, and 2 means the last round (roundLimit) was
                                // reached.
                                if (result == 0) {
                                    advanceRound(true);

                                    if (maxIndex == roundLimit) {
                                        result = 2;
                                    }
                                }

                                sortSprites();
                                compactSprites(false);
                                outcome = result;
                            } else {
                                // league rounds: play every pairing and re-sort the tables
                                answerData = new byte[bitPosition << 3];

                                for (int match = 0; bitPosition != match; match++) {
                                    int base = match << 3;
                                    byte home = displayOrder[match << 1];
                                    byte away = displayOrder[(match << 1) + 1];

                                    // League matches never record a winner.
                                    answerData[base] = -1;

                                    if (activePlayer == match) {
                                        answerData[base + 2] = (byte) GameState.loaded[0];
                                        answerData[base + 3] = (byte) GameState.loaded[1];

                                        updateNodeStats(home * 7, away * 7, (short) GameState.loaded[0],
                                                (short) GameState.loaded[1]);

                                        rebuildSprites();

                                        if ((decodeFlags & 2) != 0) {
                                            addEdgeWeight(home, away, (short) GameState.loaded[0],
                                                    (short) GameState.loaded[1]);
                                        }
                                    } else {
                                        int[] scores = new int[10];
                                        decodeSymbols(home, away, scores);
                                        answerData[base + 2] = (byte) scores[0];
                                        answerData[base + 3] = (byte) scores[1];

                                        updateNodeStats(home * 7, away * 7, (short) scores[0], (short) scores[1]);
                                        addSpriteEntries(scores, home, away);

                                        if ((decodeFlags & 2) != 0) {
                                            addEdgeWeight(home, away, (short) scores[0], (short) scores[1]);
                                        }
                                    }
                                }

                                int result = 0;

                                if ((decodeFlags & 1) != 0) {
                                    // In group mode teams come in groups of 4 and each group is
                                    // sorted on its own. For example, playerCount 32 gives 8
                                    // groups.
                                    int groups = playerCount >> 2;

                                    for (int group = 0; groups != group; group++) {
                                        int first = group << 2;

                                        sortNodes(first, first + 4);
                                    }

                                    // This rounds currentIndex down to its group's first slot; 13
                                    // gives 12.
                                    int groupStart = currentIndex >> 2 << 2;

                                    // This test runs before maxIndex is incremented, so it applies
                                    // in round bitShift-1. The user is out unless it holds one of
                                    // the first two lineup places of its group.
                                    if (maxIndex == bitShift - 1 && lineup[groupStart] != currentIndex
                                            && lineup[groupStart + 1] != currentIndex) {
                                        result = 1;
                                    }
                                } else {
                                    sortNodes(0, playerCount);
                                }

                                if (result == 0) {
                                    if (((currentKey & 0x100) != 0) && ((decodeFlags & 4) != 0)) {
                                        // This toggles bit 8 and leaves every other bit alone. For
                                        // example, 0x0C becomes 0x04, and 0x04 becomes 0x0C.
                                        decodeFlags = (byte)
                                                ((decodeFlags & -9) | ((decodeFlags & 8) ^ 8));
                                    }

                                    if (++maxIndex == roundLimit) {
                                        if (lineup[0] == currentIndex && (currentKey != 1024 || hasNext)) {
                                            result = 2;
                                        } else if (currentKey == 1024) {
                                            // For currentKey 1024, extraUnlocked is set by the
                                            // first two places without hasNext, or by places 14
                                            // and 15 with hasNext. Any other finish ends the
                                            // season with result 0 instead of 1.
                                            if ((!hasNext && ((lineup[0] == currentIndex) || (lineup[1] == currentIndex)))
                                                    || (hasNext
                                                            && ((lineup[15] == currentIndex)
                                                                    || (lineup[14] == currentIndex)))) {
                                                extraUnlocked = true;
                                            }
                                        } else {
                                            result = 1;
                                        }
                                    }
                                }

                                sortSprites();
                                compactSprites(false);
                                outcome = result;
                            }

                            // Any final outcome marks the competition finished and clears its
                            // stored records instead of saving progress.
                            if (outcome != 0) {
                                decodeDone = true;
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

                                    if (checkTable == null) {
                                        checkCount = 0;
                                    } else {
                                        checkCount = checkTable.length;
                                    }

                                    // The fixed part is 4 header bytes, 2 per opponent, 1 count
                                    // byte and 4 per checkTable entry. For example, 16 opponents
                                    // and 2 entries give 4+32+1+8 = 45.
                                    int size = 4 + (opponentCount << 1) + 1 + (checkCount << 2);
                                    int length;
                                    int flag;
                                    String name;

                                    if (currentKey == 256) {
                                        length = size + playerCount * 6;
                                        flag = 1;
                                        name = "lg";
                                    } else if (currentKey == 1024) {
                                        // The league layout reserves playerCount*6 bytes for
                                        // writeTable. This one also reserves the 2 bytes per team
                                        // and the hasNext byte that this branch writes itself.
                                        length = size + ((playerCount << 3) + 1);
                                        flag = 4;
                                        name = "sc";
                                    } else {
                                        if ((decodeFlags & 1) != 0) {
                                            if ((decodeFlags & 2) != 0) {
                                                size += edgeWeights.length;
                                            }

                                            length = size + playerCount * 6;
                                        } else {
                                            if ((decodeFlags & 0x20) != 0) {
                                                size += lineup.length;
                                            }

                                            length = size + opponentCount * 3;
                                        }

                                        if (currentKey == 512) {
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
                                    v[p++] = (byte) maxIndex;
                                    v[p++] = decodeFlags;
                                    v[p++] = (byte) currentIndex;

                                    // Team ids are stored big-endian in 16 bits, one per opponent,
                                    // taken from the first entry of each cellWeights row.
                                    for (int i0 = 0; opponentCount != i0; i0++) {
                                        int row = i0 * 3;
                                        v[p++] = (byte) (cellWeights[row] >> 8);
                                        v[p++] = (byte) cellWeights[row];
                                    }

                                    int end;

                                    if (currentKey == 256) {
                                        end = writeTable(v, p);
                                        leagueSize = length;
                                    } else if (currentKey == 1024) {
                                        for (int i1 = 0; playerCount != i1; i1++) {
                                            v[p++] = (byte) (lengthTable[i1] >> 8);
                                            v[p++] = (byte) lengthTable[i1];
                                        }

                                        if (hasNext) {
                                            v[p++] = 15;
                                        } else {
                                            v[p++] = 0;
                                        }

                                        end = writeTable(v, p);
                                        recordC = length;
                                    } else {
                                        if ((decodeFlags & 1) != 0) {
                                            if ((decodeFlags & 3) == 3) {
                                                for (int i1 = 0; i1 < edgeWeights.length; i1++) {
                                                    v[p++] = edgeWeights[i1];
                                                }
                                            }

                                            end = writeTable(v, p);
                                        } else {
                                            if ((decodeFlags & 0x20) != 0) {
                                                for (int i1 = 0; i1 < lineup.length; i1++) {
                                                    v[p++] = lineup[i1];
                                                }
                                            }

                                            // The knockout layout stores cellRanks as single
                                            // bytes, so values above 127 wrap when read back.
                                            for (int i2 = 0; opponentCount != i2; i2++) {
                                                int row = i2 * 3;
                                                v[p++] = (byte) cellRanks[row];
                                                v[p++] = (byte) cellRanks[row + 1];
                                                v[p++] = (byte) cellRanks[row + 2];
                                            }

                                            end = p;
                                        }

                                        if (currentKey == 512) {
                                            cupSize = length;
                                        } else {
                                            recordD = length;
                                        }
                                    }

                                    // The entry count is stored as one byte and each entry as 4
                                    // big-endian bytes. The length above reserves exactly these
                                    // 1+4*checkCount bytes.
                                    v[end++] = (byte) checkCount;

                                    for (int i2 = 0; checkCount != i2; ++i2) {
                                        v[end++] = (byte) (checkTable[i2] >> 24);
                                        v[end++] = (byte) (checkTable[i2] >> 16);
                                        v[end++] = (byte) (checkTable[i2] >> 8);
                                        v[end++] = (byte) checkTable[i2];
                                    }

                                    flags |= flag;

                                    saveRecord(name, v, length);
                                    saveHeader();

                                    // The saved record keeps decodeFlags as they stood after the
                                    // round, but the in-memory flags go back to the value captured
                                    // before the knockout loop.
                                    if ((currentKey & 0xa00) != 0 && (decodeFlags & 1) == 0) {
                                        decodeFlags = savedFlags;
                                    }

                                    // Likewise the in-memory round goes back to its pre-round
                                    // value, except when a 1024 season has reached roundLimit.
                                    if ((currentKey != 1024) || (maxIndex < roundLimit)) {
                                        maxIndex = savedRound;
                                    }
                                } else {
                                    pushState(nextState);
                                    nextState = 52;
                                }

                                int flagByteBitsCopy = flagBits;
                                boolean r = false;

                                if (decodeDone) {
                                    boolean won;

                                    // The league-style competitions count as won by finishing
                                    // first. Knockouts count as won once the user has won
                                    // roundLimit-bitShift ties.
                                    if ((currentKey & 0x500) != 0) {
                                        won = lineup[0] == currentIndex;
                                    } else {
                                        won = cellRanks[currentIndex * 3] == roundLimit - bitShift;
                                    }

                                    if (won) {
                                        // The first win while counters[2] is 2 sets flagBits bit 1
                                        // and counters[3] to 4. Startup re-applies counters[3]
                                        // from the same bit.
                                        if ((flagBits & 1) == 0 && counters[2] == 2) {
                                            flagBits |= 1;
                                            counters[3] = 4;
                                            r = true;
                                        }

                                        titleY = 81;
                                    }
                                } else if ((currentKey == 1024) && extraUnlocked) {
                                    if (!hasNext) {
                                        titleY = 81;
                                    } else {
                                        titleY = 399;
                                    }

                                    pushState(nextState);
                                    nextState = 52;
                                }

                                if (flagBits != flagByteBitsCopy) {
                                    clearBuffer(1);
                                    appendIndexedString(1, 6);
                                    setLineStyle(1, 0);

                                    if (r) {
                                        appendIndexedString(1, 8);
                                        setLineStyle(1, 0);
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
                                if ((flagBits & 2) == 0 && GameState.loaded[playerIndex] > GameState.loaded[activeSlot]) {
                                    flagBits |= 2;
                                    unlocked = true;
                                    setSlotLocked(84, false);
                                    setSlotLocked(88, false);
                                }

                                if (flagBits != flagByteBitsCopy) {
                                    if (startTime2 == 0L) {
                                        pushState(nextState);
                                        nextState = 56;
                                    }

                                    pushState(nextState);
                                    nextState = 53;
                                    titleY = 81;
                                    clearBuffer(1);
                                    appendIndexedString(1, 6);
                                    setLineStyle(1, 0);

                                    if (unlocked) {
                                        appendIndexedString(1, 7);
                                        setLineStyle(1, 0);
                                    }
                                }
                            }
                        }

                        startGame(false);
                    }

                    break;
                }

                case 52:
                    dialogImage = null;
                    clearBuffer(1);

                    break;

                case 53:
                    clearBuffer(1);

                    break;

                case 54:
                    if (currentFrame[cursorIndex] == 74) {
                        resetTeamData();

                        int first;

                        // The two teams kept in place are the first two lineup entries, or entries
                        // 14 and 15 when hasNext is set. They are read before hasNext can flip
                        // below.
                        if (hasNext) {
                            first = 14;
                        } else {
                            first = 0;
                        }

                        byte qualifierA = lineup[first];
                        byte qualifierB = lineup[first + 1];

                        // extraUnlocked flips hasNext for the new season.
                        if (extraUnlocked) {
                            hasNext = !hasNext;
                        }

                        openResource("/o");
                        loadTeamData(0, 23180);
                        releaseData();

                        int row = 0;

                        for (int team = 0; team < playerCount; team++) {
                            int previousId = cellWeights[row];

                            // With extraUnlocked, every team except the two listed ones is
                            // replaced; without it, only those two are. The replaced id is moved
                            // into lengthTable, so the two arrays swap teams.
                            if (extraUnlocked ^ (qualifierA == team || qualifierB == team)) {
                                int id = lengthTable[team];
                                cellWeights[row++] = id;
                                cellWeights[row++] = resourceBytes[id] & 0xff;
                                // The team record gives one byte at id and a 24-bit big-endian
                                // value at id+113..id+115. The shoot-out reads its low 20 bits as
                                // strength.
                                cellWeights[row++] = (resourceBytes[id + 113] & 0xff) << 16
                                        | (resourceBytes[id + 113 + 1] & 0xff) << 8
                                        | resourceBytes[id + 113 + 2] & 0xff;
                                commentary[team] = readTeamName(id);
                                lengthTable[team] = previousId;
                            } else {
                                row += 3;
                            }

                            lineup[team] = (byte) team;
                        }

                        closeResource();
                        maxIndex = 0;
                        // 112 entries fit 16 teams of 7 stats each, the row width updateNodeStats
                        // is called with.
                        cellRanks = new short[112];
                        extraUnlocked = false;
                        checkTable = null;
                    }

                    break;

                case 60:
                    if (menuEvent == 1) {
                        if (currentKey == 32 && GameState.codePending) {
                            GameState.setCode(11);
                            GameState.codePending = false;

                            break;
                        }

                        if (currentKey == 64) {
                            // cellFlags otherwise counts paint calls; this exit overwrites it with
                            // resumeState.
                            cellFlags = resumeState;

                            break;
                        }

                        if (currentKey == 4) {
                            GameState.reset(false, true);

                            break;
                        }

                        if (currentKey == 16) {
                            // counters[8] is the bit unpacked from byte 6 of the cnf record.
                            GameState.settingDisabled = counters[8] == 0;
                            GameState.refresh();
                        }

                        break;
                    }

                    if (currentFrame[cursorIndex] == 63) {
                        GameState.setFlag(false);
                    }

                    break;

                case 61:
                    keyStates[4] = 0;
                    Effects.stop();

                    break;

                case 64: {
                    graphics.setColor(0);

                    String path = "/characterLib.bin";
                    InputStream is = null;

                    int totalNum = 0;

                    mode2 = 0;

                    try {
                        is = Effects.indexData.getClass().getResourceAsStream(path);
                        byteTables = new byte[621][];
                        new StringBuffer().append("available is :").append(is.available()).toString();

                        // Each of the 621 entries has two counts, then 3 values per point and 3
                        // per offline item. For example, counts 2 and 1 give 2+3*3 = 11 bytes.
                        for (int i = 0; i < 621; i++) {
                            // Each count is built from two readNibble results, the high one first,
                            // so each count is at most 255 when both are below 16.
                            int pointNum = (readNibble(is) << 4) + readNibble(is);
                            int offlineNum = (readNibble(is) << 4) + readNibble(is);
                            byteTables[i] = new byte[2 + 3 * (pointNum + offlineNum)];
                            byteTables[i][0] = (byte) pointNum;
                            byteTables[i][1] = (byte) offlineNum;

                            for (int j = 0; j < pointNum; j++) {
                                byteTables[i][2 + j * 3] = readNibble(is);
                                byteTables[i][2 + j * 3 + 1] = readNibble(is);
                                byteTables[i][2 + j * 3 + 2] = readNibble(is);
                            }

                            for (int j = 0; j < offlineNum; j++) {
                                byteTables[i][2 + pointNum * 3 + j * 3] = readNibble(is);
                                byteTables[i][2 + pointNum * 3 + j * 3 + 1] = readNibble(is);
                                byteTables[i][2 + pointNum * 3 + j * 3 + 2] = readNibble(is);
                            }

                            totalNum++;
                        }

                        new StringBuffer().append("characterLib.bin loading over....totalNum is :")
                                .append(totalNum)
                                .toString();
                    } catch (Exception e) {
                        // On any failure, including a missing resource, loading stops and the
                        // remaining byteTables entries stay null. The text tables below still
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

                    String textLinesIndexDataFile = "/drawTextLinesIndex.bin";
                    loadCharIndex(textLinesIndexDataFile);

                    String textLinesDataFile = "/gp_characterLib.bin";
                    loadCharLib(textLinesDataFile);

                    String textLinesIndexDataFile2 = "/gp_drawTextLinesIndex.bin";
                    loadCharIndex2(textLinesIndexDataFile2);

                    currentText = null;
                    slotIndex[0] = 0;

                    break;
                }

                case 65:
                    clearBuffer(0);

                    break;

                case 66:
                    if (GameState.selectedIndex != -1) {
                        releaseAll();
                    }

                    break;

                case 67:
                    if (GameState.position < GameState.mode - 1) {
                        releaseAll();
                    }

                    break;

                case 70:
                    if (currentFrame[cursorIndex] != 72 && currentFrame[cursorIndex] != 73) {
                        break;
                    }

                    startTime2 = 0L;

                    break;

                case 71:
                case 72:
                    closeResource();
                    decodeTable = null;

                    break;

                case 73:
                    if (menuEvent == 0) {
                        startGame(true);
                        startTime2 = 0L;
                    }

                    break;

                case 74:
                    dialogImage = null;

                    break;

                case 78:
                    if (menuEvent == 1) {
                        savedName = null;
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
                    if (pressedIndex == -1) {
                        startGame(false);
                        paused = false;
                    }

                    break;

                case 84:
                    exitState84();

                    break;

                default:
                    break;
            }

            // lastKey holds the previous state for code that runs after the switch.
            lastKey = currentScreen;
            new StringBuffer().append("Enter state: ").append(nextState).toString();

            switch (currentScreen = nextState) {
                case 0:
                    startTime2 = 0L;
                    currentFrame = cellTables[1];
                    initList(-1);

                    if (isFirstRun) {
                        cursorIndex = 1;
                    } else {
                        cursorIndex = 0;
                    }

                    pressedIndex = -1;

                    break;

                case 1:
                    startTime2 = 0L;
                    currentFrame = cellTables[0];
                    initList(-1);
                    pressedIndex = -1;

                    break;

                case 2: {
                    openResource("/0");
                    pitchImage = loadImageAt(0, 243);
                    crowdImage = loadImageAt(243, 390);
                    closeResource();

                    String jadVer = midlet.getAppProperty("MIDlet-Version");
                    byte[] tmpV;

                    // Layout of the cnf record: bytes 0-3 hold a big-endian hash of the
                    // MIDlet-Version property, and 4 holds gameType. Byte 6 packs four counters, 7
                    // holds retryCount, 8 level, and 9 and 10 flagBits and flags. Bytes 11-18 hold
                    // four 16-bit sizes and 19-20 the checksum.
                    tmpV = loadRecord("cnf");

                    // a stored configuration from another version is discarded
                    if (jadVer.hashCode() != ((tmpV[0] & 255) << 24)
                            + ((tmpV[1] & 255) << 16)
                            + ((tmpV[2] & 255) << 8)
                            + (tmpV[3] & 255)) {
                        // -17 clears only bit 0x10 of flags.
                        flags &= -17;
                        deleteRecord("fgc");
                        deleteRecord("fkc");

                        clearRecordStores(true);
                    } else {
                        gameType = tmpV[4];
                        // Example: a byte of 0x2D unpacks as counters[8]=1, counters[6]=0,
                        // counters[2]=3 and counters[0]=2.
                        counters[8] = tmpV[6] & 1;
                        counters[6] = (tmpV[6] >> 1) & 1;
                        counters[2] = (tmpV[6] >> 2) & 3;
                        counters[0] = (tmpV[6] >> 4) & 3;
                        retryCount = tmpV[7];
                        level = tmpV[8];
                        flagBits = tmpV[9] & 255;

                        flags = tmpV[10];
                        cupSize = ((tmpV[11] & 255) << 8)
                                + (tmpV[12] & 255);
                        leagueSize = ((tmpV[13] & 255) << 8)
                                + (tmpV[14] & 255);
                        recordC = ((tmpV[15] & 255) << 8)
                                + (tmpV[16] & 255);
                        recordD = ((tmpV[17] & 255) << 8)
                                + (tmpV[18] & 255);
                        saveChecksum = (short) (((tmpV[19] & 255) << 8)
                                + (tmpV[20] & 255));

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

                    ballY = -1;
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

                    startTime2 = 0L;

                    if (hasSave) {
                        if (demoMode) {
                            currentFrame = cellTables[5];
                        } else {
                            currentFrame = cellTables[4];
                        }
                    } else if (demoMode && (demoType != 2)) {
                        currentFrame = cellTables[3];
                    } else {
                        currentFrame = cellTables[2];
                    }

                    initList(45);
                    updateSlot(27, (byte) 8, 26);
                    pressedIndex = -1;
                    resetState();

                    break;

                case 5:
                    resetState();
                    updateSlot(24, (byte) 1, 26);
                    updateSlot(25, (byte) 2, 26);
                    updateSlot(26, (byte) 4, 26);
                    updateSlot(90, (byte) 32, 76);
                    currentFrame = cellTables[6];
                    initList(45);

                    if (cursorIndex < itemCount
                            && ((currentFrame[cursorIndex] == 90) || (currentFrame[cursorIndex] == 108))) {
                        if (currentFrame[cursorIndex] == 92) {
                            clearBuffer(0);
                            appendIndexedString(0, offsets[22]);
                        } else {
                            clearBuffer(0);
                            appendIndexedString(0, offsets[24]);
                        }

                        extraHeight = (getBufferHeight(0) + 10);
                    } else {
                        clearBuffer(0);
                    }

                    pressedIndex = 3;

                    break;

                case 6:
                    loadStep = -1;

                    if (Effects.getState() >= 6) {
                        Effects.stop();
                    }

                    startTime2 = 0L;
                    pushState(61);

                    if (1 == currentKey) {
                        clearBuffer(0);
                        appendIndexedString(0, 104);
                        setLineStyle(0, 2);
                        appendIndexedString(0, 105 + counters[2]);
                        setLineStyle(0, 0);
                        appendIndexedString(0, 142);
                        setLineStyle(0, 2);
                        appendIndexedString(0, 275 + counters[0]);
                    } else {
                        currentText = null;
                        clearBuffer(0);
                    }

                    // Outside demo mode, the currentKey values masked by 0x1f0b get at most 3 such
                    // redirects. retryCount is saved through saveHeader, so the limit holds across
                    // restarts.
                    if (demoType != 2 && (demoMode || ((currentKey & 0x1f0b) != 0 && retryCount < 3))) {
                        direction = currentKey;
                        currentKey = 16;
                        retryCount++;
                        saveHeader();
                    }

                    backgroundImage3 = null;

                    break;

                case 8:
                    currentFrame = cellTables[7];
                    initList(45);
                    hoverIndex = -1;
                    pressedIndex = 3;

                    break;

                case 12:
                    selectBoardImage();

                    break;

                case 13:
                    enterState13();

                    break;

                case 15:
                    initPlayerSelect();

                    break;

                case 16:
                    initTeamPanel();

                    break;

                case 17:
                    initTeamPanel();

                    break;

                case 18:
                    initTeamPanel();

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
                    initStartMenu();

                    break;

                case 24:
                    initStartMenu();

                    break;

                case 25:
                    initMatchSetup();

                    break;

                case 26:
                    // Keys above 128 use table 9 and load no background image.
                    if (currentKey > 128) {
                        currentFrame = cellTables[9];
                    } else {
                        currentFrame = cellTables[8];
                        openResource("/k");
                        menuBgImage = loadImageAt(0, 3495);
                        closeResource();
                    }

                    initList(45);
                    pressedIndex = 3;
                    hoverIndex = 301;

                    break;

                case 27:
                    setupStage();

                    break;

                case 28:
                    advanceStage();

                    break;

                case 29:
                    ballY = 16;

                    break;

                case 30:
                    enterState30();
                    currentFrame = cellTables[39];
                    initList(45);
                    pressedIndex = 3;

                    break;

                case 31:
                    hoverIndex = -1;
                    pressedIndex = 3;
                    openResource("/o");
                    loadTeamData(0, 23180);
                    releaseData();
                    openResource("/p");
                    loadPlayerData(0, 32694);
                    releaseData();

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
                    hoverIndex = 301;
                    pressedIndex = 3;
                    openResource("/k");
                    boardImage = loadImageAt(14301, 1840);
                    closeResource();

                    break;

                case 36:
                    initListWindow();

                    break;

                case 37:
                    cursorIndex = 0;
                    scrollStart = currentIndex >> 2 << 2;
                    hoverIndex = 301;
                    pressedIndex = 3;
                    enterState37();

                    break;

                case 38:
                    initBoardLayout();

                    break;

                case 40:
                    initGridSelect();

                    break;

                case 41:
                    initSaveSlots();

                    break;

                case 42:
                    loadAssets();

                    break;

                case 43:
                    prepareNewGameMenu();

                    break;

                case 44:
                    resetSelection();

                    break;

                case 45:
                    setupTileSelector();

                    break;

                case 46:
                    setupOptions();

                    break;

                case 47:
                    setupLeaderboardMenu();

                    break;

                case 48:
                    setupScoreView();

                    break;

                case 49:
                    setupScrollView();

                    break;

                case 50:
                    initMatchSetup();

                    break;

                case 51:
                    setupCreditsScreen();

                    break;

                case 52:
                    selectTitleImage();

                    break;

                case 53:
                    resetToMenu();

                    break;

                case 54:
                    setupGameOverMenu();

                    break;

                case 56:
                    resetDelay();

                    break;

                case 57:
                    setupTitleFrame();

                    break;

                case 58:
                    setupLevelLayout();

                    break;

                case 59:
                    resetGameState();

                    break;

                case 60:
                    setupTurnAnimation();

                    break;

                case 61:
                    enterState61();

                    break;

                case 62:
                    enterState62();

                    break;

                case 63:
                    saveHeader();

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
                    enterState68();

                    break;

                case 69:
                    enterState69();

                    break;

                case 70:
                    enterState70();

                    break;

                case 71:
                    startSave();

                    break;

                case 72:
                    startSave();

                    break;

                case 73:
                    enterState73();

                    break;

                case 74:
                    enterState74();

                    break;

                case 75:
                    extraHeight = (getIndexHeight(102) + 10);
                    hoverIndex = 301;
                    pressedIndex = 3;

                    break;

                case 76:
                    resetSaveData();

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
                    currentFrame = cellTables[56];
                    initList(45);
                    hoverIndex = -1;
                    pressedIndex = 3;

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
                    enterState85();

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
                updateTitleScreen();

                break;

            case 15:
                updateSettingsScreen2();

                break;

            case 16:
            case 17:
            case 18:
                updateOptionsScreen2();

                break;

            case 19:
            case 20:
                updateVersusMenu();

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
                updateResultScreen();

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
                drawEntryList();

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
                updateMemoryBoard();

                break;

            case 38:
                updateBoardCursor();

                break;

            case 40:
                updateGridScreen();

                break;

            case 41:
                updateSaveSlots();

                break;

            case 42:
                runMainScreen();

                break;

            case 43:
                updatePauseScreen();

                break;

            case 44:
                updateBoardSwap();

                break;

            case 45:
                updateTileSelector();

                break;

            case 46:
                updateSettingsScreen();

                break;

            case 47:
                updateAboutScreen();

                break;

            case 48:
                drawScoreScreen();

                break;

            case 49:
                drawPlayerList();

                break;

            case 51:
                updateCreditsScreen2();

                break;

            case 52:
                drawStartScreen();

                break;

            case 53:
                drawHelpOverlay();

                break;

            case 54:
                updateState54();

                break;

            case 56:
                tickCountdown();

                break;

            case 57:
                paintPause();

                break;

            case 58:
                updateState58();

                break;

            case 59:
                tickDeath();

                break;

            case 60:
                updateTurnAnimation();

                break;

            case 61:
                handleEndMenu();

                break;

            case 62:
                handleSelect();

                break;

            case 63:
                midlet.notifyDestroyed();

                break;

            case 64:
                paintGameOver();

                break;

            case 65:
                paintAlert();

                break;

            case 66:
                paintScoreList();

                break;

            case 67:
                paintHighScore();

                break;

            case 68:
                closeDialog();

                break;

            case 69:
                paintRound();

                break;

            case 70:
                paintResults();

                break;

            case 71:
            case 72:
                handleSaveInput();

                break;

            case 73:
                handleSelectInput();

                break;

            case 74:
                updateState74();

                break;

            case 75:
                updateState75();

                break;

            case 76:
                updateScoreInput();

                break;

            case 77:
                updateNameCursor();

                break;

            case 78:
                updateLevelSelect();

                break;

            case 79:
                updateAimSelect();

                break;

            case 80:
                updateRoundResult();

                break;

            case 81:
                paintAimBoard();

                break;

            case 82:
                paintBoardSwap();

                break;

            case 83:
                paintBoardRoundReset();

                break;

            case 84:
                updateIntro();

                break;

            case 85:
                resetMenu();

                break;

            case 86:
                drawTitle();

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
        Effects.display.callSerially(this);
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
}
