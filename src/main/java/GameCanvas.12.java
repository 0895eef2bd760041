import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static short[][] layoutTables;
    private static short[][] textBuffers = new short[2][60];
    private static int[] slotIndex = new int[2];
    private static int levelCount = 0;
    public static int tickCount = 0;
    private static boolean paused = false;
    private static int scrollOffset;
    private static int panelX;
    private static int cursorY;
    private static int panelY;
    private static int panelHeight;
    private static Image background;
    private static Image backgroundImage;
    private static Image buttonImage2;
    private static Image backImage;
    private static int menuOffset;
    private static byte[][] animData;
    private static int animStep;
    private static long lastTime;
    private static Image bgTop;
    private static Image titleImage;
    private static Image arrowImage3;
    private static Image[] cardImages;
    private static Image arrowImage4;
    private static int phase;
    private static Player musicPlayer;
    public static final int[] colorTable;
    private static int menuCount;
    private static final String[] timeRankNames;
    private static final String[] authorTable;
    private static final int[] leagueCoords;
    private static short[] frameOffsets;
    public static final int[] counters;
    private static short[][] animFrames;
    private static final int[] stageTitleIds;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static Image screenImage;
    private static Image dialogImage;
    public static byte[] resourceBytes;
    private static int flagBits;
    private static short saveChecksum;
    private static byte flags;
    public static byte retryCount;
    private static byte level;

    public static AudioPlayer audioPlayer;
    public static AudioPlayer bannerRight;
    public static final byte[] bannerTextLeft;
    public static final byte[] bannerTextRight;

    public static int baseValue;
    private static int maxIndex;
    private static int itemCount;
    private static short[] currentFrame;
    private static int baseY;
    private static int cursorIndex;
    private static long startTime2;
    private static int lastKey;
    public static int currentScreen;
    private static int nextState;
    private static int animPhase2;
    public static short currentKey;
    private static int difficulty;
    private static String[] labelCache;
    public static int playerIndex;
    private static int menuPage;
    public static int[][] slotData;
    private static int scrollStart;
    private static int scrollEnd;
    private static boolean dirty;
    private static int highlightColor;
    private static int lastChoice;
    private static int[][] shortTables;
    private static int menuEvent;
    private static int anchorY;
    private static int anchorYAlt;
    private static int ballY;
    private static int titleY;
    private static int extraHeight;
    public static int pressedIndex;
    public static int hoverIndex;
    public static Slot[] entries;
    private static int[] decodeTable;
    private static short checksum;
    private static short baseScore;
    private static short paletteIndex;
    private static int[] extraValues;
    private static String[] extraNames;
    private static char[] alphabet;
    public static int dirtyFlags;

    private static final void updateTitleFrame() {

        updateInputMode();

        processInput(true);

        // Any dirty bit except bit 0 repaints the background and panels. drawList and drawHints
        // still run on every frame.
        if ((dirtyFlags & -2) != 0) {

            drawBackground(0, 6715272);
            drawPanels(titleY, anchorY);

        }

        drawList((String[]) null);
        drawHints();
    }

    private static final void setupCountdown() {
        ballY = 16;
        loadHintImage();
    }

    private static final void tickCountdown() {
        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawFrame(0, 102, 6);
            drawAlignedString(98, 88, 102, 3, 16777215);
        }

        // Counts down from the 16 set in setup, so the state changes on the seventeenth call.
        if (ballY != 0) {
            --ballY;
        } else {
            changeState(-1);
        }
    }

    private static final void setupTitleFrame() {

        currentFrame = animFrames[49];
        initList(45);
        pressedIndex = 3;
    }

    private static final void updateLoading() {

        updateInputMode();

        processInput(true);

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawPanels(269, anchorY);
            drawBanner();

        }

        drawList((String[]) null);
        drawHints();

    }

    private static final void setupSettings() {
        hoverIndex = -1;
        pressedIndex = 3;
        difficulty = 0;
        loadSelectedImage();
    }

    private static final void updateSettings() {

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
            drawPanels(141, anchorY);
            fillImageColumns(graphics, background, 0, 42, cursorY);
            drawAlignedString(stageTitleIds[difficulty], 88, 40 - cursorY + 2, 3, 16777215);
            drawCursor(cursorIndex, 16, 152, 37 - cursorY + 2);
            drawFrame(88, 50, 17);
            graphics.drawImage(dialogImage, 88, 104, 3);
            graphics.setColor(13421772);
            graphics.fillRect(0, 165, 176, 12);
            drawBar(165, 177, (byte) 0);

            // one box per stage: current, completed or still locked
            for (int i = 0; i < 16; ++i) {
                int fillColor;
                if (difficulty == i) {
                    graphics.setColor(10031377);
                    fillColor = 15636753;
                } else if ((saveChecksum & 1 << i) != 0) {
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

    private static final void setupLevelLayout() {

        currentFrame = animFrames[15];
        setSlotLevel(12, 59);
        extraHeight = getIndexHeight(332) + 10;
        initList(-1);
        pressedIndex = 3;
    }

    private static final void updateLevelLayout() {

        updateInputMode();
        processInput(true);

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawPanels(123, anchorY);
            slotIndex[1] = 0;
            appendIndexedString(1, 332);
            drawDivider(48);
        }

        drawList((String[]) null);
        drawHints();
    }

    private static final void resetGameState() {
        // Clearing saveChecksum clears every stage-completed bit shown on the settings screen.
        saveChecksum = 0;
        flagBits = 0;
        retryCount = 0;
        level = 0;


        if (counters[2] == 3) {
            counters[2] = 0;
        }

        counters[3] = 3;
        updateSetting(84, true);
        updateSetting(88, true);
        flags &= -17;
        // Rewrites both 25-byte record tables with their setup data, so the saved times and scores
        // restart.
        writeRecord("fgc", buildSetupData(true), 25);
        writeRecord("fkc", buildSetupData(false), 25);
        clearRecordStores(true);
        clearTable();

        ballY = 16;
        popState();
    }

    private static final void updateMessage() {

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawFrame(0, 102, 6);
            drawIndexedText(97, 88, 102, 3, -1, 0);
        }

        // Uses the ballY of 16 that resetGameState sets before popping the state.
        if (ballY != 0) {
            --ballY;
        } else {
            changeState(-1);
        }
    }

    private static final void setupRoundLabels() {

        currentFrame = animFrames[42];
        updateSlot(49, (byte) 16, 40);
        initList(45);
        if (cursorIndex < itemCount) {
            slotIndex[0] = 0;
            // Takes the first value of each pair in leagueCoords, starting at index 16. Only rows
            // below itemCount have a text.
            appendIndexedString(0, leagueCoords[16 + (cursorIndex << 1)]);
            extraHeight = getBufferHeight(0) + 10;
        }

        pressedIndex = 3;

    }

    private static final void paintRound() {

        updateInputMode();
        processInput(true);
        // When the cursor moves, the text is rebuilt and bit 32 forces a full repaint with the new
        // height.
        if ((keyStates[4] & 33283) != 0 && cursorIndex < itemCount) {
            slotIndex[0] = 0;
            appendIndexedString(0, leagueCoords[16 + (cursorIndex << 1)]);
            extraHeight = getBufferHeight(0) + 10;
            dirtyFlags |= 32;
        }
        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawPanels(10, anchorY);
            drawBanner();
            if (cursorIndex < itemCount) {
                drawBuffer(0, 88, 130 + (extraHeight >> 1), 3, 16777215);
            }
        }
        drawList((String[]) null);
        drawHints();
    }

    private static final void enterSelect() {
        if (GameState.mode != -1) {
            if (currentKey == 32) {
                cursorIndex = GameState.selectedIndex;
            } else {
                cursorIndex = GameState.currentSlot.displayIndex;
            }

            loadLevel(true);
        } else {
            cursorIndex = 0;
            reloadSlots();
        }

        hoverIndex = 301;
        pressedIndex = 3;
        scrollStart = 0;
        scrollEnd = 9;
        highlightColor = 14483473;
        dirty = false;
    }

    private static final void handleSelectInput() {

        updateInputMode();

        if ((keyStates[4] & 64) == 0) {
            if ((keyStates[4] & 4144) != 0) {
                if (currentKey == 32) {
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
                            slot.swapTarget = entries[cursorIndex + menuPage];
                            GameState.applySwap(slot);
                            GameState.selectedIndex = lastChoice;
                        } else {
                            GameState.selectedIndex = cursorIndex;
                        }

                        // The old current slot must be benched before currentSlot is reassigned.
                        // Otherwise the flag would land on the new slot, which is then unbenched.
                        GameState.currentSlot.benched = true;
                        GameState.changed = true;
                        GameState.currentSlot = GameState.slots[GameState.selectedIndex];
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
            if (currentKey != 32) {
                if (cursorIndex != 0 && cursorIndex < 11) {
                    hoverIndex = 301;
                } else {
                    hoverIndex = -1;
                }
            }

            if (dirtyFlags != 0) {
                drawBackground(0, 6715272);
                drawPanels(339, anchorYAlt);
            }

            setFlag((byte) 1);
            drawCells(playerIndex, 40, 43, 1 << cursorIndex, false);
            drawHints();
        } else {
            if (GameState.mode == -1) {
                clearSession();
            }

            changeState(-1);
        }
    }

    private static final void exitToMain() {

        loadLevel(true);
        hoverIndex = 301;
        pressedIndex = -1;
        GameState.reset();
        flags &= -17;
        saveHeader();
    }

    private static final void paintResults() {
        updateInputMode();
        if (menuEvent == 0) {
            if (GameState.roundIndex >= GameState.roundCount - 1) {
                startGame(true);
                loadTables(false);
                changeState(71);
                // decodeTable[14] holds the value of the fifth and lowest-placed entry. A higher
                // score qualifies for the table, and the table is released once the check is done.
                if (GameState.totalScore > decodeTable[14]) {
                    pushState(nextState);
                    pushState(56);
                    nextState = 69;
                }

                decodeTable = null;
            } else {
                changeState(-1);
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanels(17, anchorY);
            int subtotalBase = 16 + baseValue * 3;
            fillImageColumns(graphics, background, 0, 31 + cursorY, cursorY);
            drawAlignedString(152, 10, 31, 6, 16777215);
            drawText(new StringBuffer().append(Integer.toString(GameState.roundIndex + 1)).append('/').append(Integer.toString(GameState.roundCount)).toString(), 125, 31, 10);
            drawAlignedString(23, 10, 44, 20, 16777215);
            // shotDistance carries 8 fractional bits. Example: 2560 shows as 10.
            drawText(Integer.toString(GameState.shotDistance >> 8), 70, 47, 20);
            // The unit label starts after the digits, at 6 pixels per digit.
            drawAlignedString(25, Integer.toString(GameState.shotDistance >> 8).length() * 6 + 70, 44, 20, 16777215);
            drawText(Integer.toString(GameState.distancePoints), 150, 47, 24);
            int rowY = 47 + baseValue + 4;
            drawAlignedString(15, 10, rowY - 3, 20, 16777215);
            // Maps shotAngle 0..64 to 90..0 degrees. Example: 32 shows as 45°.
            drawText(new StringBuffer().append(Integer.toString(90 - GameState.shotAngle * 90 / 64)).append('°').toString(), 70, rowY, 20);
            drawText(Integer.toString(GameState.anglePoints), 150, rowY, 24);
            rowY += baseValue + 4;
            drawAlignedString(45, 10, rowY - 3, 20, 16777215);
            drawText(GameState.indexData(), 70, rowY, 20);
            drawText(Integer.toString(GameState.timePoints), 150, rowY, 24);
            int blockY = subtotalBase + 49;
            drawButton(0, 176, blockY, 151, 0, true);
            drawAlignedString(32, 40, blockY + 6, 6, 16777215);
            drawText(Integer.toString(GameState.subtotal), 150, blockY + 6, 10);
            drawAlignedString(27, 162, blockY + 6, 6, 16777215);
            blockY += 18;
            blockY += 4;
            drawAlignedString(35, 10, blockY - 3, 20, 16777215);
            drawText(new StringBuffer().append('#').append(Integer.toString(GameState.rank)).toString(), 70, blockY, 20);
            drawText(new StringBuffer().append("/ ").append(Integer.toString(GameState.rank)).toString(), 110, blockY, 20);
            drawText(Integer.toString(GameState.rankPoints), 150, blockY, 24);
            blockY += 4 + baseValue;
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
            // baseValue + 4 >> 1 parses as (baseValue + 4) >> 1. The two half steps around the
            // bonus row add up to one full row step; for example, baseValue 12 gives 8 and 8.
            drawText(factorText, 110, blockY += baseValue + 4 >> 1, 20);
            drawText(Integer.toString(GameState.bonusPoints), 150, blockY, 24);
            blockY += baseValue + 4 >> 1;
            drawAlignedString(36, 10, blockY - 3, 20, 16777215);
            drawAlignedString(secondIcon, 70, blockY - 3, 20, 16777215);
            blockY += 4 + baseValue;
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
            drawText(difficultyText, 110, blockY, 20);
            drawText(Integer.toString(GameState.difficultyPoints), 150, blockY, 24);
            blockY += baseValue + 10;
            drawButton(0, 176, blockY, 151, 0, true);
            drawAlignedString(33, 40, blockY + 6, 6, 16777215);
            drawText(Integer.toString(GameState.difficultyPoints), 150, blockY + 6, 10);
            drawAlignedString(27, 162, blockY + 6, 6, 16777215);
            blockY += 15;
            fillImageColumns(graphics, background, 0, blockY + 6 + cursorY, cursorY);
            blockY += 6;
            drawAlignedString(34, 40, blockY, 6, 16777215);
            drawText(Integer.toString(GameState.totalScore), 150, blockY, 10);
            drawAlignedString(27, 162, blockY, 6, 16777215);
        }

        drawHints();
    }

    private static final void closeDialog() {
        startGame(true);
        hoverIndex = 301;
        pressedIndex = -1;
        loadHintImage();
    }

    private static final void updateConfirm() {

        updateInputMode();
        if (menuEvent == 0) {
            if (GameState.finished[playerIndex] == 0) {
                changeState(70);
            } else {
                changeState(72);
                loadTables(true);
                // For times the fifth entry is the slowest, so only a smaller total time
                // qualifies.
                if (GameState.totalTime < decodeTable[14]) {
                    pushState(nextState);
                    pushState(56);
                    nextState = 69;
                }
                decodeTable = null;
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawFrame(0, 102, 6);
            drawPanels(154, anchorY);
            if (GameState.finished[playerIndex] == 0) {
                setDataSource(bannerRight, bannerTextRight);
                drawAlignedString(13, 88, 97, 33, 16777215);
                setDataSource(audioPlayer, bannerTextLeft);
                drawIndexedText(11, 88, 101, 17, -1, 0);
            } else {
                setDataSource(bannerRight, bannerTextRight);
                drawAlignedString(437, 88, 97, 33, 16777215);
                setDataSource(audioPlayer, bannerTextLeft);
                drawText(GameState.indexData(), 88, 101, 17);
            }
        }

        drawHints();
    }

    private static final void saveTable() {
        int result;
        if (currentKey == 64) {
            loadTables(true);
            result = GameState.totalTime;
        } else {
            loadTables(false);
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
            int rowValue = decodeTable[row + 2];
            if (currentKey == 64 && result > rowValue || currentKey == 32 && result < rowValue) {
                break;
            }
            decodeTable[row + 3] = decodeTable[row];
            decodeTable[row + 3 + 1] = decodeTable[row + 1];
            decodeTable[row + 3 + 2] = rowValue;
        }

        // If the loop ran through every entry, row is -3 here, so the new entry lands at index 0.
        // Name index 5 is the one updateSaveList shows as "You".
        decodeTable[row + 3] = 5;
        decodeTable[row + 3 + 1] = slotData[playerIndex][0];
        decodeTable[row + 3 + 2] = result;
        byte[] data = new byte[25];
        int offset = 0;

        // each entry packs into 5 bytes: name, 16-bit team, 16-bit value
        for (int index = 0; index < 15; offset += 5) {
            data[offset] = (byte) decodeTable[index++];
            data[offset + 1] = (byte) (decodeTable[index] >> 8);
            data[offset + 2] = (byte) (decodeTable[index++] & 255);
            data[offset + 3] = (byte) (decodeTable[index] >> 8);
            data[offset + 4] = (byte) (decodeTable[index++] & 255);
        }

        if (currentKey == 64) {
            writeRecord("fgc", data, 25);
            animPhase2 = 154;
        } else {
            writeRecord("fkc", data, 25);
            animPhase2 = 28;
        }

        decodeTable = null;
        hoverIndex = 301;
        pressedIndex = -1;
        loadHintImage();

    }

    private static final void showRecordResult() {
        updateInputMode();
        if (menuEvent == 0) {
            changeState(-1);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanels(animPhase2, anchorY);
            drawFrame(0, 102, 6);
            setDataSource(bannerRight, bannerTextRight);
            drawAlignedString(81, 88, 97, 33, 16777215);
            setDataSource(audioPlayer, bannerTextLeft);
            String prefix = "";
            drawAlignedString(26, 88, 101, 17, 16777215);
            if (currentKey == 64) {
                drawText(new StringBuffer().append(prefix).append(GameState.indexData()).toString(), 88, 114, 17);
            } else {
                String scoreText;
                drawText(scoreText = new StringBuffer().append(prefix).append(Integer.toString(GameState.totalScore)).toString(), 88, 114, 17);
                // Places the points label just right of the centred score, at 12 pixels per
                // character.
                drawAlignedString(27, 88 + scoreText.length() * 12 / 2, 114, 17, 16777215);
            }
        }

        drawHints();
    }

    private static final void setupEndFrame() {
        currentFrame = animFrames[43];
        if (currentKey == 32) {
            setSlotLevel(72, 12);
            currentFrame[2] = 87;
            animPhase2 = 152;
        } else {
            setSlotLevel(72, 43);
            currentFrame[2] = 88;
            animPhase2 = 154;
        }
        initList(45);
        pressedIndex = -1;
    }

    private static final void handleAlertInput() {

        updateInputMode();
        processInput(true);

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            drawPanels(animPhase2, anchorY);
        }

        drawList((String[]) null);
        drawHints();
    }

    private static final void startSave() {

        if (currentScreen == 72) {
            animPhase2 = 154;
            loadTables(true);
        } else {
            animPhase2 = 30;
            loadTables(false);
        }

        // Only lastKey 57 or 70 opens this screen with no hover index and pressed index 3.
        if (lastKey != 57 && lastKey != 70) {

            hoverIndex = 301;
            pressedIndex = -1;


        } else {

            hoverIndex = -1;
            pressedIndex = 3;
        }


        openResource("/o");
        readResource(0, 23180);
        closeStream();


    }

    private static final void updateSaveList() {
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
            drawPanels(animPhase2, anchorY);
            int rowY = 45;

            for (int rank = 0; rank < 5; ++rank) {
                int entry = rank * 3;
                int nameIndex;
                String name;
                // Name index 5 marks the player's own entry. Other indices look up the time or
                // score name table, and the middle value indexes a byte in resourceBytes.
                if ((nameIndex = decodeTable[entry]) == 5) {
                    name = "You";
                } else if (currentScreen == 72) {
                    name = timeRankNames[nameIndex];
                } else {
                    name = authorTable[nameIndex];
                }

                String value;
                if (currentScreen == 72) {
                    value = GameState.formatTime(decodeTable[entry + 2]);
                } else {
                    value = Integer.toString(decodeTable[entry + 2]) + ' ' + "points";
                }

                rowY = drawScoreRow(rowY, rank + 1, resourceBytes[decodeTable[entry + 1]] & 255, name, value);
            }
        }

        drawHints();
    }

    private static final void setupHighScoreLayout() {
        currentFrame = animFrames[15];
        if (currentKey == 32) {
            setSlotLevel(12, 12);
        } else {
            setSlotLevel(12, 43);
        }
        extraHeight = getIndexHeight(42) + 10;
        initList(-1);
        // Moves the list down by half the text height plus 8, making room for the text drawn above
        // it.
        baseY += (extraHeight + 8) >> 1;
        pressedIndex = 3;
    }

    private static final void updateHighScoreLayout() {
        updateInputMode();
        processInput(true);


        if ((dirtyFlags & -2) != 0) {
            GameState.drawScoreboard();
            drawBottomLabel(43);
            slotIndex[1] = 0;
            appendIndexedString(1, 42);
            drawDivider(baseY - extraHeight - 5);
        }

        drawList((String[]) null);
        drawHints();
    }

    private static final void setupTeamMenu() {
        // The clock starts only once, while startTime2 is still 0.
        if (startTime2 == 0L) {
            startClock();
        }

        lastChoice = 0;
        entries = null;
        labelCache = null;
        // With flag bit 32 set, the existing extraValues and extraNames are kept; otherwise 16
        // fresh slots are allocated and maxIndex is reset.
        if ((flags & 32) != 0) {
            currentFrame = animFrames[51];
        } else {
            maxIndex = 0;
            extraValues = new int[16];
            extraNames = new String[16];
            currentFrame = animFrames[50];
        }

        initList(45);
        pressedIndex = 3;
    }

    private static final void loadLevelData() {
        updateInputMode();
        processInput(true);

        // A row whose frame value is 93 triggers no loading.
        if (menuEvent == 0 && currentFrame[cursorIndex] != 93) {

            openResource("/m");


            if (currentFrame[cursorIndex] == 91) {
                if (cursorIndex == 3) {
                    checksum = 540;
                } else {
                    readResource(2201, 219);
                    // The entries follow the 75 threshold bytes that handleTeamInput reads from
                    // this same block. At 48 bytes per entry, cursor index 2 ends exactly at byte
                    // 219, the length passed to readResource. Index 3 uses the fixed checksum
                    // instead of reading.
                    int offset = 75 + cursorIndex * 48;

                    // 16 packed 24-bit values per entry
                    for (int i = 0; i < 16; ++i) {
                        // Big-endian 3-byte values, the same 24-bit layout that handleTeamInput
                        // packs from player stats. They are copied out before the next
                        // readResource, whose bytes are also taken from resourceBytes.
                        extraValues[i] = (resourceBytes[offset++] & 255) << 16 | (resourceBytes[offset++] & 255) << 8 | resourceBytes[offset++] & 255;
                    }

                    checksum = 0;
                }
            }

            readResource(2420, 56);
            alphabet = new char[56];

            for (int i = 0; i < 56; ++i) {
                alphabet[i] = (char) (resourceBytes[i] & 255);
            }

            releaseResources();
            // Keeps the checksum so that handleTeamInput can restore it before saving the roster.
            baseScore = checksum;

            loadSquads(false, false);

            shortTables[0] = buildEnvelope(0);
        }

        if ((dirtyFlags & -2) != 0) {
            drawBackground(0, 6715272);
            if ((flags & 32) != 0) {
                drawPanels(155, anchorY);
            } else {
                drawPanels(323, anchorY);

            }

        }

        drawList((String[]) null);
        drawHints();
    }

    private static final void enterTeamSelect() {
        cursorIndex = lastChoice;
        scrollStart = cursorIndex - 4;
        scrollEnd = scrollStart + 9;
        // Shows a 9-row window with the cursor fourth from the top, clamped to rows 0..16.
        // Example: cursor 14 gives 10..19, which clamps to 7..16; cursor 2 gives -2, which clamps
        // to 0..9.
        if (scrollStart < 0) {
            scrollStart = 0;
            scrollEnd = 9;
        } else if (scrollEnd > 16) {
            scrollEnd = 16;
            scrollStart = 7;
        }

        highlightColor = 14483473;
        dirty = false;
        hoverIndex = 301;
        pressedIndex = 3;
    }

    private static final void handleTeamInput() {
        updateInputMode();
        if ((keyStates[4] & 64) != 0) {
            changeState(-1);
        } else if ((keyStates[4] & 32) != 0) {
            checksum = baseScore;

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
            drawPanels(155, anchorYAlt);
        }

        setFlag((byte) 4);
        drawCells(playerIndex, 40, 43, 1 << cursorIndex, false);
        drawHints();
    }

}
