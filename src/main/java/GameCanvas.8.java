import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every screen drawn here shares one set of state.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /* ---------------- Fields ---------------- */

    // text buffers and their current lengths
    private static short[][] textBuffers = new short[2][60];
    private static int[] textLengths = new int[2];
    private static int timer;
    private static byte pendingByte;
    private static boolean loaded = false;
    private static int frameCounter;
    private static int cursorX;
    private static int cursorX2;
    private static int cursorY;
    private static int scrollY;
    private static Image soundPromptImage;
    private static Image gradeImage;
    private static Image buttonImage2;
    private static int blinkCounter;
    private static byte[][] recordData;
    private static int stepCounter;
    private static int keyRepeat;
    private static int keyCode;
    private static int lastKeyCode;
    private static long lastTime;
    private static Image backgroundImage;
    private static Image titleImage;
    private static Image arrowImage;
    private static Image panelImage;
    private static Image iconImage;
    private static Image softkeyImage;
    private static Image cursorImage;
    // colours of the loading progress bar, one per line
    public static final int[] colorTable;
    private static int textWidth;
    private static int frameStyle;
    private static int loadingTextY;
    private static final String[] menuLabels;
    public static final int[] counters;
    private static short[][] animFrames;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String statusText;
    private static Image backgroundImage2;
    private static Image backgroundImage3;
    private static Image barImage;
    private static Image[] frameImages;
    private static Image menuBgImage;
    private static Image footerImage;
    private static Image gridImage;
    private static Image fontImage;
    public static Image buttonImage;
    public static Image[] spriteImages;
    private static Image slideImage;
    private static Image dialogImage;
    private static Image scrollImage;
    private static Image bannerImage;
    private static InputStream resourceStream;
    public static byte[] resourceBytes;
    public static byte[] teamData;
    private static short resourceId;
    private static int[][] tileMap;
    private static int[] offsetTable;
    public static int screenMode;
    private static int menuCount;
    private static String[] labels;
    private static String[] hints;
    public static AudioPlayer bannerLeft;
    public static AudioPlayer bannerRight;
    public static final byte[] bannerTextLeft;
    public static final byte[] bannerTextRight;
    private static int stageCount;
    private static int currentIndex;
    private static int maxIndex;
    private static int stageIndex;
    private static int groupIndex;
    private static int[] cellWeights;
    private static int playerCount;
    private static int itemCount;
    private static int opponentCount;
    private static int teamCount;
    private static byte decodeFlags;
    private static int[] lengthTable;
    public static int lives;
    private static int phase;
    private static short[] currentFrame;
    private static int baseY;
    private static int activeSlot;
    private static int animTimer2;
    public static int currentScreen;
    private static int animPhase2;
    private static String currentText;
    public static short currentKey;
    private static int loadStep;
    private static String[] commentary;
    private static int[] entryData;
    public static int playerIndex;
    public static int opponentIndex;
    private static int[] slotAlt;
    public static int[][] teamInfo;
    private static String[] labelTable;
    private static int[] kitChoice;
    private static int lastChoice;
    private static int menuEvent;
    private static int anchorY;
    private static int titleY;
    private static int extraHeight;
    public static int pressedIndex;
    public static int hoverIndex;
    private static int pendingAction;
    private static int confirmTarget;
    private static int codeValue;
    private static short checksum;
    private static int[] recordCounts;
    private static String[] mapTiles;
    public static int dirtyFlags;

    /**
     * Runs one loading step per call and advances loadStep, so the screen redraws between steps.
     * Step 22 and any step past 24 only move the bar. The order matters: step 13 reads colours
     * from teamData before step 14 replaces it.
     */
    private static final void executeLoadingStep() {
        new StringBuffer().append("sGameStateDisplayMenuLoadingExecute, step: ").append(loadStep).toString();
        drawBackground(0, 0x667788);
        switch (loadStep) {
            case 0:
                initBoard();
                break;
            case 1:
                // before loading the match resources, release the menu resources
                barImage = null;
                footerImage = null;
                fontImage = null;
                backgroundImage2 = null;
                slideImage = null;
                gridImage = null;
                dialogImage = null;
                frameImages = null;
                currentFrame = null;
                entryData = null;
                commentary = null;
                labels = null;
                hints = null;
                releaseLevelImages();
                break;
            case 2:
                MatchEngine.initPitch();
                break;
            case 3:
                MatchEngine.initPlayers();
                break;
            case 4:
                MatchEngine.resetMatch(false);
                MatchEngine.initTeams();
                break;
            case 5:
                MatchEngine.initBall();
                break;
            case 6:
                MatchEngine.initCamera();
                break;
            case 7:
                MatchEngine.initTactics();
                break;
            case 8:
                MatchEngine.initReferee();
                break;
            case 9:
                MatchEngine.initCrowd();
                break;
            case 10:
                SoundManager.init();
                break;
            case 11:
                openResource("/v");
                MatchEngine.loadGraphics();
                break;
            case 12:
                MatchEngine.spriteSets = new Image[1][];
                MatchEngine.spriteSets[0] = MatchEngine.loadImages(1622, 4643);
                MatchEngine.spriteData = MatchEngine.readData(6265, 88);

                MatchEngine.playerImages = new Image[3][];
                MatchEngine.playerImages[2] = MatchEngine.loadImages(6353, 2091);
                readPendingBytes(8444, 6);
                MatchEngine.playerImages[1] = MatchEngine.loadFrames(44, 0, 3, 6);
                MatchEngine.playerImages[0] = MatchEngine.loadFrames(44, 3, 3, 6);
                MatchEngine.playerData = MatchEngine.readData(8450, 40);

                MatchEngine.kitImages = new Image[3][];
                MatchEngine.kitData = new byte[3][];
                MatchEngine.kitImages[2] = MatchEngine.loadImages(8490, 6661);
                MatchEngine.kitData[2] = MatchEngine.readData(15151, 88);

                break;
            case 13: {
                // kit colours of both teams; the away team switches kit on a clash
                int indexA = (teamInfo[0][4] >> (kitChoice[0] << 2) & 0x7) * 6;
                int indexB;
                if ((indexB = (teamInfo[1][4] >> (kitChoice[1] << 2) & 0x7) * 6) == indexA) {
                    // On a clash the away team takes its other kit. 1 - kitChoice[1] is evaluated
                    // before the shift, so the shift is 4 or 0.
                    indexB = (teamInfo[1][4] >> (1 - kitChoice[1] << 2) & 0x7) * 6;
                }
                // Indices run 0..7, so the last entry ends at byte 47 of these 48.
                readPendingBytes(15239, 48);

                // Colours are packed as 0xRRGGBB: entries 0 and 1 are team 0's two colours, and 2
                // and 3 are team 1's.
                MatchEngine.kitColors[0] = ((teamData[indexA] & 0xff) << 16) | ((teamData[indexA + 1] & 0xff) << 8) | (teamData[indexA + 2] & 0xff);
                MatchEngine.kitColors[1] = ((teamData[indexA + 3] & 0xff) << 16) | ((teamData[indexA + 4] & 0xff) << 8) | (teamData[indexA + 5] & 0xff);
                MatchEngine.kitColors[2] = ((teamData[indexB] & 0xff) << 16) | ((teamData[indexB + 1] & 0xff) << 8) | (teamData[indexB + 2] & 0xff);
                MatchEngine.kitColors[3] = ((teamData[indexB + 3] & 0xff) << 16) | ((teamData[indexB + 4] & 0xff) << 8) | (teamData[indexB + 5] & 0xff);
                releaseResources();
                break;
            }
            case 14: {
                openResource("/n");
                buttonImage = loadImageAt(5643, 2728);
                MatchEngine.loadInterface();
                releaseResources();
                openResource("/o");
                // the 33 byte records of both teams, read in stream order
                final byte[] byID = new byte[66];
                // Each team block starts at teamInfo[t][0]. Its kit records follow one header byte
                // and are 33 bytes each, so kitChoice 1 at base 100 starts at 134. Team 0's
                // trailing bytes at base + 67 lie after both of its records.
                int offsetA = teamInfo[0][0] + 1 + kitChoice[0] * 33;
                int offsetB = teamInfo[1][0] + 1 + kitChoice[1] * 33;
                // Reads go through the opened stream in ascending offset order. The lower kit
                // record is read first, and team 0's 45 bytes at base + 67 are read only once
                // nothing before them is still needed. Example: with bases 100 and 400, team 0's
                // record is read, then bytes 167..211, then team 1's record.
                if (teamInfo[0][0] == teamInfo[1][0]) {
                    if (offsetA >= offsetB) {
                        System.arraycopy(readBytes(offsetB, 33), 0, byID, 33, 33);
                        // Both teams chose the same record, so it is read once and copied into the
                        // home half.
                        if (offsetA == offsetB) {
                            System.arraycopy(byID, 33, byID, 0, 33);
                        } else {
                            System.arraycopy(readBytes(offsetA, 33), 0, byID, 0, 33);
                        }
                    } else {
                        System.arraycopy(readBytes(offsetA, 33), 0, byID, 0, 33);
                        System.arraycopy(readBytes(offsetB, 33), 0, byID, 33, 33);
                    }
                    readPendingBytes(teamInfo[0][0] + 67, 45);
                } else if (teamInfo[0][0] > teamInfo[1][0]) {
                    System.arraycopy(readBytes(offsetB, 33), 0, byID, 33, 33);
                    System.arraycopy(readBytes(offsetA, 33), 0, byID, 0, 33);

                    readPendingBytes(teamInfo[0][0] + 67, 45);
                } else {
                    System.arraycopy(readBytes(offsetA, 33), 0, byID, 0, 33);
                    readPendingBytes(teamInfo[0][0] + 67, 45);
                    System.arraycopy(readBytes(offsetB, 33), 0, byID, 33, 33);
                }

                closeStream();
                openResource("/q");
                // The first 9 bytes of each team's record become its code, at 0..8 and 9..17.
                System.arraycopy(byID, 0, MatchScreen.teamCodes, 0, 9);
                System.arraycopy(byID, 33, MatchScreen.teamCodes, 9, 9);

                // From here on, teamData holds the two 33-byte records, home at 0 and away at 33,
                // not the colour table used in step 13.
                teamData = byID;

                readResource(854, 30995);

                MatchEngine.kitImages[0] = MatchEngine.loadFrames(47, 0, 33, 36);
                MatchEngine.kitImages[1] = MatchEngine.loadFrames(47, 33, 33, 36);

                MatchEngine.kitData[0] = MatchEngine.readData(31849, 318);
                // Both teams share one array, so a change through either index shows in both.
                MatchEngine.kitData[1] = MatchEngine.kitData[0];
                releaseResources();
                break;
            }
            case 15:
                prepareLoadStep();
                break;
            case 16:
                new MatchScreen();
                break;
            case 17:
                MatchEngine.initMatch();
                break;
            case 18:
                MatchEngine.initState();
                break;
            case 19:
                MatchEngine.initTimers();
                break;
            case 20:
                MatchEngine.initScores();
                break;
            case 21:
                MatchEngine.setPeriod(0);
                break;
            case 23:
                MatchEngine.startMatch();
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
        drawFrame(24, 107, 127, frameStyle);

        // Draw the progress bar.
        int y = 108;
        // The bar grows five pixels per completed step, one row per colour from y 108. After step
        // 24 it is 125 wide, starting at x 25.
        final int width = loadStep * 5;
        for (int i = 0; i < colorTable.length; i++) {
            graphics.setColor(colorTable[i]);
            graphics.fillRect(25, y++, width, 1);
        }

        if (textLengths[0] != 0) {
            drawPurposeText(0, 88, loadingTextY, 17, 0xffffff);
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
     * menuEvent 1 returns to the previous state and 0 moves on. With no lives left, input is
     * skipped and the screen moves on at once.
     */
    private static final void drawMainMenu() {
        if (lives <= 0) {
            menuEvent = 0;
        } else {
            updateInputMode();
        }
        if (menuEvent == 1) {
            releaseDecoder();
            changeState(-1);
        } else if (menuEvent == 0) {
            // 0x0500 covers keys 256 and 1024, which go to state 36. Otherwise bit 0 of
            // decodeFlags chooses 37 over 35.
            if ((currentKey & 0x0500) != 0) {
                changeState(36);
            } else if ((decodeFlags & 0x01) != 0) {
                changeState(37);
            } else {
                changeState(35);
            }
        }

        // Unlike the other screens, any dirty bit repaints the background here.
        if (dirtyFlags != 0) {
            drawBackground(0, 0x667788);
        }

        drawMenuFrame(0, 102, 6);
        graphics.drawImage(dialogImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

        // draw left/right softkeys
        setDataSource(bannerRight, bannerTextRight);
        drawMenu(102, false);
        setDataSource(bannerLeft, bannerTextLeft);
        drawHints();
    }

    private static final void drawSelectionScreen() {
        updateInputMode();

        // update
        if (menuEvent == 0) {
            // 0x0f00 covers keys 256, 512, 1024 and 2048.
            if ((currentKey & 0x0f00) != 0) {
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
            drawPanels(158, anchorY);
            drawBanner();
            if ((currentKey & 0x0f00) == 0) {
                // The preview box sits under the current row, 12 pixels per row: baseY 30 and
                // phase 2 give y 60. The image is a column of 40-pixel frames, counters[12] picks
                // one, and the clip is reset to the full 176x204 screen afterwards.
                final int y = baseY + phase * 12 + 6;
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
            drawPanels(0x39, anchorY);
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
        currentFrame = animFrames[31];
        if (currentKey == 32) {
            titleY = 0x10;
            setSlotValue(28, 40);
            setSlotLevel(28, 40);
            setSlotLevel(29, 6);
            final byte[] id = loadRecord("fkcp");
            pendingAction = (id[0] & 0xFF);
            confirmTarget = (id[1] & 0xFF);
            // Bytes 2 and 3 form a big-endian value, e.g. 0x01 0x2C gives 300.
            codeValue = ((id[2] & 0xFF) << 8) + (id[3] & 0xFF);
            textLengths[0] = 0;
            appendString(0, 14);
            appendSeparator(0, 2);
            appendText(0, String.valueOf(pendingAction + 1));
            appendSeparator(0, 2);
            appendSeparator(0, 1);
            appendSeparator(0, 2);
            appendString(0, 35);
            appendSeparator(0, 2);
            appendText(0, String.valueOf(confirmTarget));
            appendSeparator(0, 0);
            appendString(0, 31);
            appendSeparator(0, 2);
            appendText(0, String.valueOf(codeValue));
            appendSeparator(0, 1);
            appendString(0, 18);
            appendSeparator(0, 2);
            appendString(0, 19 + (id[8] & 0xFF));
        } else if (currentKey == 4096) {
            titleY = 0x9b;
            setSlotValue(28, 298);
            setSlotLevel(28, 76);
            setSlotLevel(29, 76);
            currentText = null;
            textLengths[0] = 0;
        } else {
            releaseDecoder();
            chooseImageId();
            screenMode = -1;
            byte[] data;

            if (currentKey == 512) {
                data = loadRecord("cup");
            } else if (currentKey == 256) {
                data = loadRecord("lg");
            } else if (currentKey == 1024) {
                data = loadRecord("sc");
            } else {
                data = loadRecord("uefa");
            }
            // The high nibble is the stage type, and the low nibble is the logo index added to
            // string 105.
            byte type = (byte) ((data[0] & 0xF0) >> 4);
            final int logo = data[0] & 0x0F;

            // maxIndex is stored 0-based and shown as maxIndex + 1.
            maxIndex = (data[1] & 0xFF);
            decodeFlags = data[2];

            // title of the current stage
            title: {
                switch (type) {
                    case 1:
                        if (currentKey != 256) {
                            textLengths[0] = 0;
                            appendString(0, 359);
                            appendSeparator(0, 1);
                            appendString(0, 99);
                            appendSeparator(0, 2);
                            appendText(0, String.valueOf(maxIndex + 1));
                            break title;
                        }
                        break;
                    case 2:
                        textLengths[0] = 0;
                        appendString(0, 95);
                        appendSeparator(0, 0);
                        // Additive operators bind tighter than the shift, so this is 16 >>
                        // (maxIndex - 2): maxIndex 3 gives 8, and 4 gives 4.
                        appendRound(16 >> maxIndex - 3 + 1, 3, String.valueOf(maxIndex + 1));
                        break title;
                    case 3:
                        textLengths[0] = 0;
                        appendString(0, 94);
                        appendSeparator(0, 0);
                        appendRound(8 >> maxIndex - 3 + 1, 3, String.valueOf(maxIndex + 1));
                        break title;
                    case 4:
                        textLengths[0] = 0;
                        appendString(0, 429);
                        appendSeparator(0, 0);
                        appendRound(16 >> maxIndex - 6 + 1, 6, String.valueOf(maxIndex + 1));
                        break title;
                    case 5:
                        textLengths[0] = 0;
                        appendString(0, 430);
                        appendSeparator(0, 0);
                        appendRound(32 >> maxIndex - 6 + 1, 6, String.valueOf(maxIndex + 1));
                        break title;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (currentKey == 512) {
                            textLengths[0] = 0;
                            appendString(0, 89 + (type - 6));
                            appendSeparator(0, 0);
                            // This is 16 >> (maxIndex + 1): maxIndex 0 gives 8, and 1 gives 4.
                            appendRound(16 >> maxIndex + 1, 0, String.valueOf(maxIndex + 1));
                            break title;
                        }
                        break;
                    default:
                        if (currentKey == 256) {
                            textLengths[0] = 0;
                            appendString(0, 257);
                            appendSeparator(0, 1);
                            appendString(0, 99);
                            appendSeparator(0, 2);
                            appendText(0, String.valueOf(maxIndex + 1));
                            break title;
                        }
                        textLengths[0] = 0;
                        appendString(0, 361);
                        appendSeparator(0, 1);
                        appendString(0, 99);
                        appendSeparator(0, 2);
                        appendText(0, String.valueOf(maxIndex + 1));
                        break title;
                }
                textLengths[0] = 0;
                appendString(0, 55);
                appendSeparator(0, 1);
                appendString(0, 99);
                appendSeparator(0, 2);
                appendText(0, String.valueOf(maxIndex + 1));
            }

            appendSeparator(0, 0);
            appendString(0, 104);
            appendSeparator(0, 2);
            appendString(0, logo + 105);

            if (currentKey == 2048) {
                backgroundImage3 = null;
                loadHintImage();
            }

            // 0xa00 covers keys 512 and 2048.
            if ((currentKey & 0xa00) != 0) {
                if (currentKey == 512) {
                    setSlotValue(28, 297);
                } else {
                    setSlotValue(28, 300);
                }
                if ((decodeFlags & 0x01) != 0) {
                    setSlotLevel(29, 37);
                } else if ((decodeFlags & 0x10) != 0) {
                    setSlotLevel(29, 30);
                } else {
                    setSlotLevel(29, 35);
                }
            } else if ((currentKey == 1024) && (maxIndex == 15)) {
                setSlotValue(28, 299);
                setSlotLevel(29, 54);
            } else {
                setSlotValue(28, 299);
                setSlotLevel(29, 36);
            }
            setSlotLevel(28, 26);
            teamInfo[0] = null;
            teamInfo[1] = null;
        }
        initList(45);

        /* init variables */
        activeSlot = 1;
        hoverIndex = 301;
        pressedIndex = 3;
    }

    private static final void drawResultScreen() {
        updateInputMode();
        processInput(true);
        // draw background first
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawPanels(titleY, anchorY);
        }

        if (dirtyFlags != 0) {
            if (currentFrame[activeSlot] == 29) {
                textLengths[0] = 0;
            } else if (currentKey == 32) {
                textLengths[0] = 0;
                appendString(0, 37);
            } else {
                textLengths[0] = 0;
                appendString(0, 296);
            }

            if (textLengths[0] != 0) {
                extraHeight = getBufferHeight(0) + 10;
                graphics.setColor(0xcccccc);
                drawPurposeText(0, 88, 125, 17, 0x000000);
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
        maxIndex = 0;
        if (currentKey == 2048) {
            backgroundImage3 = null;
        }
        screenMode = -1;
        loadHintImage();
        chooseImageId();
        slotAlt[playerIndex] = -1;
        switch (currentKey) {
            case 256:
                currentFrame = animFrames[33];
                break;
            case 512:
                currentFrame = animFrames[32];
                break;
            case 1024:
                currentFrame = animFrames[34];
                break;
            case 2048:
                currentFrame = animFrames[35];
                animPhase2 = 0;
                break;
            default:
                break;
        }
        initList(45);
        animTimer2 = activeSlot;
        pressedIndex = 3;
    }

    /**
     * draw score screen
     */
    private static final void drawProgressScreen() {
        updateInputMode();
        processInput(true);

        // draw background first
        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawPanels(titleY, anchorY);
            if (currentKey == 2048) {
                // slide the picture of the selected entry in, and the old one out
                if (currentFrame[activeSlot] == currentFrame[animTimer2]) {
                    if (animPhase2 < 69) {
                        animPhase2 += 12;
                    }
                } else {
                    if (animPhase2 > 0) {
                        animPhase2 -= 25;
                    } else {
                        animTimer2 = activeSlot;
                    }
                }
                // Pictures are 69x70 and stacked vertically, so slot k starts at row k * 70.
                if (animPhase2 >= 69) {
                    graphics.drawRegion(slideImage, 0, animTimer2 * 70, 69, 70, 0, 88, 180, Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    if (animPhase2 > 0) {
                        // Narrower widths draw one-pixel columns centred on the 176-wide screen,
                        // column j sampling source column j * 69 / width. Width 36 starts at x 70,
                        // and its column 18 reads source column 34.
                        final int x = (176 - animPhase2) >> 1;
                        int j = animPhase2;
                        while (j-- > 0) {
                            graphics.drawRegion(slideImage, j * 69 / animPhase2, animTimer2 * 70, 1, 70, 0, x + j, 180, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        // draw menu items
        drawList(null);
        drawHints();
    }

    private static final void prepareNextStage() {
        slotAlt[playerIndex] = -1;

        if (currentScreen == 33) {
            if (currentKey == 512) {
                currentFrame = animFrames[37];
            } else {
                currentFrame = animFrames[38];
            }
        } else {
            currentFrame = animFrames[36];
        }
        initList(45);
        pressedIndex = 3;

        animPhase2 = 0;
    }

    private static final void drawRankingScreen() {
        updateInputMode();
        processInput(true);

        // draw background first
        if (dirtyFlags != 0) {
            drawBackground(0, 0x667788);

            if (currentKey == 512) {
                drawPanels(338, anchorY);
            } else {
                drawPanels(340, anchorY);
            }
        }
        // draw menu items
        drawList(null);
        drawHints();
    }

    /**
     * Fills cellWeights with three ints per slot: the team id, the byte at that id, and a 0xRRGGBB
     * colour from id + 113. The player's team goes in one random slot and opponents fill the rest,
     * and commentary takes each slot's label.
     */
    private static final void shuffleOpponents() {
        hoverIndex = 347;
        pressedIndex = 3;
        setMode(false);
        setPanel(titleY, 2);
        setHighlight((byte) -1);
        // put the player's team in a random slot
        final int slotOffset = (currentIndex = BitReader.random(playerCount)) * 3;
        cellWeights[slotOffset] = teamInfo[playerIndex][0];
        cellWeights[slotOffset + 1] = teamInfo[playerIndex][1];
        cellWeights[slotOffset + 2] = teamInfo[playerIndex][3];

        commentary = new String[opponentCount];
        commentary[currentIndex] = labelTable[(playerIndex << 1) + 1];
        final int ownId = cellWeights[currentIndex * 3];

        openResource("/m");
        readResource(1290, 911);
        closeStream();

        int modeIndex;
        // A result of -1 falls back to list 6.
        if ((modeIndex = getModeIndex()) == -1) {
            modeIndex = 6;
        }

        // offsetTable[m] points at a count byte followed by that many big-endian 16-bit ids.
        int offset = offsetTable[modeIndex] + 1;
        int length;
        int[] ids;

        if (counters[14] == 0) {
            ids = new int[length = (resourceBytes[offsetTable[modeIndex]] & 0xff)];

            for (int j = 0; j < length; j++) {
                ids[j] = ((resourceBytes[offset++] & 0xff) << 8)
                        | (resourceBytes[offset++] & 0xff);
            }
            if (currentKey == 1024) {
                int n = playerCount;

                while (n-- > 0) {
                    int ndx;
                    int chosenId;
                    do {
                        ndx = BitReader.random(length);
                    } while ((chosenId = ids[ndx]) == -1 || chosenId == ownId);

                    lengthTable[n] = chosenId;

                    // remove the chosen team from the list
                    ids[ndx] = -1;
                }
            }
        } else {
            // choose opponents
            final int maxCount = resourceBytes[offsetTable[modeIndex]] & 0xff;

            final int countSlots = (currentKey == 1024)
                    ? (playerCount << 1)
                    : opponentCount;

            ids = new int[length = opponentCount - 1];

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

                // With key 1024 the first playerCount ids go to lengthTable and the rest to ids.
                if (currentKey != 1024) {
                    ids[n] = chooseId;
                } else if (n < playerCount) {
                    lengthTable[n] = chooseId;
                } else {
                    ids[n - playerCount] = chooseId;
                }
            }
        }

        openResource("/o");
        readResource(0, 23180);
        closeStream();

        // Ids are byte offsets into the /o data just read. Every slot but the player's needs an id
        // that is still unused and not ownId, or the random retry never ends.
        int slot = opponentCount;

        while (slot-- > 0) {
            if (slot != currentIndex) {
                int ndx;
                int randomId;
                do {
                    ndx = BitReader.random(length);
                } while ((randomId = ids[ndx]) == -1 || randomId == ownId);

                final int cell = slot * 3;
                cellWeights[cell] = randomId;
                cellWeights[cell + 1] = resourceBytes[randomId] & 0xFF;

                cellWeights[cell + 2] = ((resourceBytes[randomId + 113] & 0xFF) << 16)
                        | ((resourceBytes[randomId + 113 + 1] & 0xFF) << 8)
                        | (resourceBytes[randomId + 113 + 2] & 0xFF);

                commentary[slot] = readEntryName(randomId);
                // remove the chosen team from the list
                ids[ndx] = -1;
            }
        }

        releaseResources();
    }

    /**
     * Returns at once, with the text buffer emptied, unless menuEvent is 0.
     */
    private static final void loadStageData() {
        currentText = null;
        int index = 0;
        textLengths[0] = 0;
        if (menuEvent != 0) {
            return;
        }

        if (currentKey == 32) {

            if (currentFrame[activeSlot] == 28) {
                return;
            }
            final byte gData[] = loadRecord("fkcp");

            slotAlt[playerIndex] = gData[4] & 0xFF;

            // The fkcp record holds the player's slotAlt in byte 4, the player's team id in bytes
            // 5-6, the choice in byte 7 and the value for counters[2] in byte 8.
            int idA = ((gData[5] & 0xFF) << 8) + (gData[6] & 0xFF);
            int idB = gData[7] & 0xFF;
            openResource("/m");
            readResource(1290, 911);
            final int entryOffset = offsetTable[7] + 1;
            // The opponent is the first id of list 7.
            final int opponentId = ((resourceBytes[entryOffset] & 0xFF) << 8) | (resourceBytes[entryOffset + 1] & 0xFF);
            releaseResources();
            openResource("/o");
            readResource(0, 23180);
            closeStream();
            readTeamHeader(playerIndex, idA);
            readTeamHeader(opponentIndex, opponentId);
            releaseResources();
            reloadSlots();
            buildCellImage(playerIndex);
            buildCellImage(opponentIndex);
            // Choice 11 is swapped with position 0 and higher choices with position 10. Choices
            // below 11 are passed on unchanged.
            if (idB >= 11) {
                if (idB == 11) {
                    lastChoice = 0;
                } else {
                    lastChoice = 10;
                }

                swapEntries(lastChoice, idB);

                MatchEngine.lastChoice = lastChoice;

            } else {
                MatchEngine.lastChoice = idB;
            }

            MatchEngine.pendingAction = pendingAction;
            MatchEngine.confirmTarget = confirmTarget;
            MatchEngine.codeValue = codeValue;
            counters[2] = gData[8] & 0xFF;

        } else if (currentKey == 4096) {

            if (currentFrame[activeSlot] == 28) {
                clearTable();
                pushStartState();
            } else {
                final byte[] header = loadRecord("et");
                maxIndex = header[0];

                // The et header holds maxIndex in byte 0, the checksum in bytes 1-2 and a colour
                // in bytes 3-5. Sixteen 3-byte counts fill bytes 6..53, and sixteen
                // length-prefixed names start at 54. A length of 0 or less leaves that name null.
                checksum = (short) (((header[1] & 0xFF) << 8) + (header[2] & 0xFF));
                teamInfo[playerIndex][3] = ((header[3] & 0xFF) << 16) | ((header[4] & 0xFF) << 8) | (header[5] & 0xFF);
                recordCounts = new int[16];
                mapTiles = new String[16];
                int offset = 6;
                int stringOffset = 54;

                for (int i = 0; i < 16; ++i) {
                    recordCounts[i] = ((header[offset++] & 0xFF) << 16) | ((header[offset++] & 0xFF) << 8) | (header[offset++] & 0xFF);
                    byte len;
                    if ((len = header[stringOffset++]) > 0) {
                        // Decoded with the platform's default charset.
                        mapTiles[i] = new String(header, stringOffset, len);
                    }

                    stringOffset += len;
                }
            }

        } else {
            if (currentFrame[activeSlot] == 28) {
                clearRecordStores(false);
                pushStartState();
            } else {
                loadSave();
            }
        }
    }

}
