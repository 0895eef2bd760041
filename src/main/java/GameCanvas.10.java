import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static short[][] shortTables;
    private static short[][] tileTable = new short[2][60];
    private static int[] slotIndex = new int[2];
    public static int levelCount = 0;
    private static boolean paused = false;
    private static int frameTick;
    private static int cursorY;
    private static int countdown;
    private static int scrollOffset;
    private static Image background;
    private static Image bgImage;
    private static Image ballImage;
    private static Image backgroundImage;
    private static Image buttonImage2;
    private static Image backImage;
    private static byte[][] animData;
    private static int animStep;
    private static int animLimit;
    private static boolean soundOn;
    private static boolean menuReady;
    private static Image bgTop;
    private static Image titleImage;
    private static Image arrowImage3;
    private static int[] drawPalette;
    private static int[] itemWidths;
    private static byte[] itemCodes;
    private static final String[] menuLabels;

    /** pairs of text ids, two per entry */
    private static int[] codeTable;

    /** pairs of (text id, line count) */
    private static final int[] pairTable;

    /** pairs of (text id, line count) */
    private static final int[] leagueCoords;

    /** pairs; the first of each is a text id */
    private static final int[] creditIds;
    private static final int creditCount;
    private static short[][] animFrames;
    public static int keyState;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean demoMode;
    private static String platformUrl;
    private static byte demoType;
    private static Image backgroundImage2;
    private static Image gridImage;
    public static Image[] spriteImages;
    public static byte[] resourceBytes;
    private static int[] offsetTable;
    public static int screenMode;

    /** pairs of (entry id, text id) */
    private static final int[] lookupTable;
    private static int[] layoutValues;
    private static String[] labels;
    private static String[] hints;
    private static int itemCount;
    private static short[] currentFrame;
    private static int baseY;
    private static int cursorIndex;
    private static long startTime2;
    private static int lastKey;
    public static int currentScreen;
    private static int animPhase2;
    public static short currentKey;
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
    private static int titleY;
    private static int extraHeight;
    public static int pressedIndex;
    public static int hoverIndex;
    private static int pendingAction;
    private static int confirmTarget;
    public static int dirtyFlags;

    private static final void updateTitleScreen() {
        updateInputMode();
        processInput(true);
        // Any flag but bit 0 repaints the backdrop. Bit 0 alone redraws only the list and hints.
        if ((dirtyFlags & ~1) != 0) {
            // With currentKey 0 the menu backdrop is drawn. Otherwise the game scene stays behind
            // with a bottom label.
            if (currentKey == 0) {
                drawBackground(0, 6715272);
                drawPanels(308, anchorY);
                drawBanner();
            } else {
                GameState.drawScene();
                drawBottomLabel(308);
            }
        }
        drawList((String[])null);
        drawHints();
    }

    private static final void initTeamPanel() {
        if (currentScreen == 18) {
            currentFrame = animFrames[47];
            // animPhase2 keeps the heading text id that updateOptionsScreen2 passes to drawPanels.
            animPhase2 = 83;
        } else if (currentScreen == 16) {
            currentFrame = animFrames[46];
            animPhase2 = 143;
        } else {
            currentFrame = animFrames[48];
            animPhase2 = 238;
        }

        initList(45);
        pressedIndex = 3;
    }

    private static final void updateOptionsScreen2() {
        updateInputMode();
        processInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawPanels(animPhase2, anchorY);
            drawBanner();
        }

        drawList((String[])null);
        drawHints();
    }

    private static final void initSlotLayout() {
        // Fourteen values hold two laid-out items, where the single-item screens use seven.
        layoutValues = new int[14];

        int tupleBase;
        // Each entry has two text ids, at codeTable[2 * cursorIndex] and the next slot. Entry 3
        // uses codeTable[6] and [7].
        layoutMenuItem(0, codeTable[tupleBase = (cursorIndex << 1)], 48, 50, 0, false);
        layoutMenuItem(1, codeTable[tupleBase + 1], 125, 50, 0, false);

        hoverIndex = -1;
        pressedIndex = 3;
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
                buttonImage = bgImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;

            fillImageColumns(graphics, buttonImage, 0, 12 + cursorY - scrollOffset, cursorY);

            // Headings for these entries are consecutive text ids from 191.
            drawAlignedString(191 + cursorIndex, 88, 12 - scrollOffset, 3, 0xFFFFFF);
            drawCursor(cursorIndex, 16, 152, 9 - scrollOffset);
            drawButton(0, 0, 33, 131, 0, false);
            drawAlignedString(85, 12, 39, 6, 0);
            drawButton(0, 0, 110, 131, 0, false);
            drawAlignedString(84, 12, 116, 6, 0);
        }

        drawSlotFrame(0);
        drawSlotFrame(1);
        drawHints();
    }

    private static final void initPlayerSelect() {
        if (lastKey == 60)
            loadLevel(false);

        // Frame 44 is used only when both hints and labels are present.
        if (hints != null && labels != null) {
            currentFrame = animFrames[44];
        } else {
            currentFrame = animFrames[45];
        }

        initList(45);
        pressedIndex = 3;
    }

    private static final void updateSettingsScreen2() {
        updateInputMode();
        processInput(true);

        if ((dirtyFlags & ~1) != 0) {
            drawBackground(0, 6715272);
            drawPanels(169, anchorY);
            drawBanner();
        }

        drawList((String[])null);
        drawHints();
    }

    private static final void initVersusMenu() {
        layoutValues = new int[7];

        if (currentScreen == 20) {
            // Screen 20 reads pairTable, other screens read leagueCoords. The second value of a
            // pair is the entry's line count.
            animPhase2 = pairTable[(cursorIndex << 1) + 1];
            layoutMenuItem(0, pairTable[cursorIndex << 1], 48, 115, animPhase2, true);
            // titleY is the first heading text id. The heading shown is titleY + cursorIndex, e.g.
            // 236 for entry 2 on screen 20.
            titleY = 234;
        } else {
            animPhase2 = leagueCoords[(cursorIndex << 1) + 1];
            layoutMenuItem(0, leagueCoords[cursorIndex << 1], 48, 115, animPhase2, true);
            titleY = 144;
        }

        hoverIndex = -1;
        pressedIndex = 3;
    }

    private static final void updateVersusMenu() {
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
                animPhase2 = leagueCoords[(cursorIndex << 1) + 1];
                layoutMenuItem( 0, leagueCoords[cursorIndex << 1], 48, 115, animPhase2, true);
            }
        } else {
            tickMenuItem(0);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            Image buttonImage;
            if (screenMode == 4)
                buttonImage = bgImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;

            fillImageColumns(graphics, buttonImage, 0, 36, cursorY);
            drawAlignedString(titleY + cursorIndex, 88, 36 - cursorY, 3, 0xFFFFFF);

            drawCursor(cursorIndex, 30, 138, 33 - cursorY);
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
                // layoutValues[6]). That clip stays set for the text drawn after it.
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
            drawSlotFrame(0);
        }

        drawHints();
    }

    private static final void resetListCursor() {
        difficulty = 3;
        cursorIndex = 0;

        hoverIndex = -1;
        pressedIndex = 3;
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
                    scrollStart = 17;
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
            drawPanels(0, anchorY);

            fillImageColumns(graphics, background, 0, 31 + countdown, cursorY);
            drawCursor(0, 40, 128, 31 - cursorY);

            final int TEXT_COLOR = 0x777777;
            graphics.setColor(TEXT_COLOR);
            int y = 44;
            String t;
            switch (difficulty) {
                case 0:
                    drawAlignedString(440, 88, 34 - cursorY, 3, 0xFFFFFF);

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
                    drawAlignedString(88, 88, 34 - cursorY, 3, 0xFFFFFF);

                    BranchStatement:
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
                                    break BranchStatement;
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
                    drawAlignedString(88, 88, 34 - cursorY, 3, 0xFFFFFF);
                    extraHeight = getIndexHeight(100) + 32;

                    drawIndexedText(100, 88, 44 + (extraHeight >> 1), 3, -1, 0xFFFFFF);
                    break;
                case 3:
                    // Any exception while drawing this page is caught, so the colour reset and the
                    // hints below still run.
                    try {
                        drawAlignedString(443, 88, 34 - cursorY, 3, 0xFFFFFF);

                        extraHeight = 7 + 11 + 4 + 73;
                        graphics.setColor(0);
                        graphics.setColor(0xFFFFFF);

                        graphics.drawString("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", 8, 57, 20);
                        drawCharIndex(1000, 8, 102, 20, 0xFFFFFF);
                        drawText("4000000000", 8, 115, 20);

                        drawCharIndex(1001, 8, 128, 20, 0xFFFFFF);
                        drawText("support@publisher.example", 8, 141, 20);
                    } catch (Exception ex) {
                        new StringBuffer().append("kefuxinxi err ").append(ex.toString()).toString();
                    }

                    graphics.setColor(TEXT_COLOR);
                    break;
            }
        }
        drawHints();
    }

    private static final void initStartMenu() {
        itemCount = 0;
        layoutValues = new int[7];
        int index = 0;

        if (currentScreen == 24) {
            index = 163;

            hoverIndex = -1;
            pressedIndex = 3;
        } else if ((startTime2 & 127) == lastKey) {
            index = 161;

            hoverIndex = -1;
            pressedIndex = 3;
        } else {
            hoverIndex = 301;

            // Without platformUrl, updateLinkScreen has nothing to open. So text 161 is shown and
            // pressedIndex is set to -1.
            if (platformUrl == null) {
                index = 161;
                pressedIndex = -1;
            } else {
                index = 159;
                if (lastKey == 25) {
                    pressedIndex = 124;
                } else {
                    pressedIndex = 347;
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
                drawPanels(162, anchorY);
            else
                drawPanels(160, anchorY);
            graphics.setColor(7829367);

            graphics.fillRect(0, 45, 176, extraHeight);
            drawSlotFrame(0);

            drawBar(45, 45 + extraHeight, (byte) 1);
        }

        drawHints();
    }

    private static final void initMatchSetup() {
        currentFrame = animFrames[15];
        int textId;
        if (currentScreen == 25) {
            setSlotLevel(12, 86);
            titleY = 124;
            if (currentKey == 32)
                textId = 24;
            else
                textId = 125;
        } else {
            setSlotLevel(12, 4);
            titleY = 270;
            if (currentKey == 32)
                textId = 29;
            else
                textId = 336;
        }

        if (currentKey == 32) {
            slotIndex[1] = 0;
            appendIndexedString(1, textId);
        } else if (currentKey != 0 && (currentKey & 0x94) == 0 && !demoMode) {
            if ((currentKey & 0x100b) != 0) {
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

        int bufferHeight = getBufferHeight(1);
        // The message block is the text height plus 10.
        extraHeight = bufferHeight + 10;
        // Outside lastKey 60 the list starts below the message block. With 60 the list keeps its
        // default place and baseY moves down by half the block. updateResultScreen then draws the
        // message just above it, over the game scene.
        if (lastKey != 60) {
            initList(45 + extraHeight + 8);
        } else {
            initList(-1);
            baseY += (extraHeight + 8) >> 1;
        }
        pressedIndex = 3;
    }

    private static final void updateResultScreen() {
        updateInputMode();
        processInput(true);
        if ((dirtyFlags & ~1) != 0) {
            if (lastKey != 60) {
                drawBackground(0, 6715272);
                drawPanels(titleY, anchorY);
                drawMessage(48);
            } else {
                GameState.drawScene();
                drawBottomLabel(titleY);
                drawMessage(baseY - extraHeight - 5);
            }
        }

        drawList((String[])null);
        drawHints();
    }

    private static final void initGridSelect() {
        if ((currentKey & 0xf00) != 0) {
            columns = 3;
            scrollTimer = 5;
            // Mask 62 leaves bit 0 out, giving five cells. 63 gives six.
            availableMask = 62;
            blinkTimer = 33;
        } else {
            columns = 3;
            scrollTimer = 6;
            availableMask = 63;
            blinkTimer = 33;
        }

        // fadeTimer is the row count, rounded up. Five or six cells in three columns both give 2
        // rows.
        fadeTimer = scrollTimer / columns;
        if (scrollTimer % columns != 0)
            fadeTimer++;

        pressedIndex = 3;
        hoverIndex = 301;
        animPhase2 = 0;
        cursorIndex = 0;

        // A startTime2 of 0 starts the choice afresh: both sides are cleared and the start state
        // is pushed.
        if (startTime2 == 0) {
            slotData[0] = null;
            slotData[1] = null;
            slotAlt[0] = -1;
            slotAlt[1] = -1;
            slotIndices[0] = -1;
            slotIndices[1] = -1;
            pushStartState();

            if (currentKey == 2)
                pushState(26);
            else if ((currentKey & 0xe0) != 0)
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
            titleY = 341;
        else if (currentKey == 256)
            titleY = 340;
        else
            titleY = 342;
    }

    private static final void updateGridScreen() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            changeState(41);
        } else if (!demoMode) {
            advanceCursor(scrollTimer, columns, fadeTimer, true);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanels(titleY, anchorY);
            if (slotData[playerIndex] != null) {
                drawTab(33, 23, true);
                drawEntry(playerIndex, 35, -1, false, false);
            }

            drawBar(80, 80 + fadeTimer * 42, (byte) 3);

            int cellX = blinkTimer;
            int cellY = 85;
            int bit = 0;
            int shown = 0;

            // Only set bits of availableMask are drawn. The mask must hold at least scrollTimer
            // set bits, or this loop never ends.
            while (shown < scrollTimer) {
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
                    // gridImage is a vertical strip of 32-pixel cells. Shifting it up by icon * 32
                    // inside the 30x32 clip shows cell icon.
                    graphics.drawImage(gridImage, x, y - (icon << 5), 20);
                    // In demo mode every cell but the first is covered with backgroundImage2 in
                    // 10-pixel steps.
                    if (demoMode && icon != 0) {
                        for (int rowY = y; rowY < y + 32; rowY += 10) {
                            graphics.drawImage(backgroundImage2, x, rowY, 20);
                        }
                    }

                    // Restores the full-screen clip before the next cell.
                    graphics.setClip(0, 0, 176, 204);
                    ++shown;

                    if (shown % columns != 0) {
                        cellX += 40;
                    } else {
                        cellX = blinkTimer;
                        // A shorter last row is shifted by half a cell step (20 of 40) to centre
                        // it. With five cells in three columns, the second row starts at
                        // blinkTimer + 20.
                        if (scrollTimer - shown < columns) {
                            cellX += 20;
                        }
                        cellY += 42;
                    }
                }

                ++bit;
            }


            Image buttonImage;
            if (screenMode == 4)
                buttonImage = bgImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;

            fillImageColumns(graphics, buttonImage, 0, 70, cursorY);

            drawCursor(cursorIndex, 30, 138, 67 - cursorY);
            drawAlignedString(lookupTable[(animPhase2 << 1) + 1], 88, 70 - cursorY, 3, 0xFFFFFF);
        }
        drawHints();
    }

    private static final void initSaveSlots() {
        hoverIndex = 301;
        pressedIndex = 3;
        // The cursor is restored from the stored choice, and that choice is cleared so it must be
        // picked again.
        if (slotIndices[activeSlot] != -1) {
            if ((currentKey & 20) != 0) {
                cursorIndex = slotIndices[playerIndex];
                slotIndices[playerIndex] = -1;
                slotData[playerIndex] = null;

                spriteImages = null;
            } else {
                cursorIndex = slotIndices[activeSlot];
                spriteImages[activeSlot] = null;
            }

            slotIndices[activeSlot] = -1;
            slotData[activeSlot] = null;
        } else if (slotIndices[playerIndex] != -1 && slotAlt[activeSlot] == -1) {
            cursorIndex = slotIndices[playerIndex];
            slotIndices[playerIndex] = -1;
            slotData[playerIndex] = null;
            spriteImages = null;
        } else {
            cursorIndex = 0;
        }

        if (slotIndices[playerIndex] == -1) {
            titleY = 342;
            reloadSlots(slotAlt[playerIndex]);
        } else {
            titleY = 341;
            reloadSlots(slotAlt[activeSlot]);
        }

        // fadeTimer is the count of eight-entry rows, rounded up. 20 entries give 3 rows.
        fadeTimer = dataSize / 8;
        if (dataSize % 8 != 0)
            fadeTimer++;

        int rows;
        // In demo mode only one row counts.
        if (demoMode == false)
            rows = fadeTimer;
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

    private static final void updateSaveSlots() {
        updateInputMode();

        if (menuEvent == 1) {
            changeState(-1);
        } else if (menuEvent == 0) {
            if (slotData[playerIndex] == null) {
                slotIndices[playerIndex] = cursorIndex;
                selectTeam(playerIndex, slotIndices[playerIndex]);

                if ((currentKey & 0xf00) != 0)
                    changeState(34);
                else if ((currentKey & 20) != 0) {
                    // When currentKey has a bit of 20 set, the other side takes the same team.
                    slotIndices[activeSlot] = slotIndices[playerIndex];
                    selectTeam(activeSlot, slotIndices[activeSlot]);
                    changeState(12);
                } else if ((currentKey & 96) != 0) {
                    slotIndices[activeSlot] = 0;

                    // Reads a 16-bit big-endian team id at offsetTable[7] + 1 of /m. That resource
                    // is released before /o is opened for the team header.
                    openResource("/m");
                    readResource(1290, 911);
                    int entryOffset = offsetTable[7] + 1;
                    int teamId = ((resourceBytes[entryOffset] & 255) << 8)
                            | (resourceBytes[entryOffset + 1] & 255);
                    releaseResources();
                    openResource("/o");
                    readResource(0, 23180);
                    readTeamHeader(activeSlot, teamId);
                    releaseResources();

                    buildCellImage(activeSlot);

                    pushState(41);
                    if (currentKey == 32)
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
            advanceCursor(dataSize, 8, fadeTimer, false);
        } else if (demoType != 1) {
            advanceCursor(7, 8, 1, false);
        } else {
            advanceCursor(2, 8, 1, false);
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanels(titleY, anchorY);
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
                buttonImage = bgImage;
            else if (screenMode == 5)
                buttonImage = backgroundImage;
            else
                buttonImage = background;
            fillImageColumns(graphics, buttonImage, 0, 89 + 24, cursorY);
            drawText(commentary[cursorIndex << 1], 88, 113 - cursorY, 3);
            drawCursor(cursorIndex, 26, 142, 110 - cursorY);

            int listHeight;
            // The list area shows at most three 17-pixel rows.
            if (fadeTimer > 3)
                listHeight = 51;
            else
                listHeight = fadeTimer * 17;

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
                drawMeter(x, y, entryData[item * 5 + 1], 0);
                if (demoMode && (demoType != 1 && index >= 7 || demoType == 1 && index >= 2)) {
                    graphics.setClip(x + 1, y + 1, 15, 9);
                    graphics.drawImage(backgroundImage2, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, 176, 204);
                }

                ++index;
            }

            drawScrollArrows(dataSize, 166, 113, listHeight + 123 + 4, 4);
        }

        drawHints();
    }
}
