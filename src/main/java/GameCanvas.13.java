import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static short[][] tileTable = new short[2][60];
    private static int[] slotIndex = new int[2];
    private static int currentScreen2 = 0;
    public static int levelCount = 0;
    private static boolean paused = false;
    private static int frameTick;
    private static int cursorX2;
    private static int cursorY;
    private static Image background;
    private static Image ballImage;
    private static Image backgroundImage;
    private static Image buttonImage2;
    private static Image backImage;
    private static byte[][] animData;
    private static int animStep;
    private static int animLimit;
    private static long startTime;
    private static boolean menuReady;
    private static Image bgTop;
    private static Image titleImage;
    private static Image barImage2;
    private static Image[] cardImages;
    private static Image arrowImage4;
    private static Player musicPlayer;
    private static int menuTop;
    public static final int[] colorTable;
    private static int colorCount;
    private static short[] shortBuffer;
    public static final int[] counters;
    private static short[][] animFrames;
    public static final int[] keyStates;
    public static Graphics graphics;
    public static boolean demoMode;
    private static Image arrowImage;
    private static InputStream resourceStream;
    public static byte[] resourceBytes;
    private static byte flags;
    public static int selectedIndex;
    private static byte level;
    public static int hintCount;
    private static int difficultyA;
    private static int difficultyB;
    private static boolean answerCorrect;
    private static int[] regionBounds;
    public static AudioPlayer audioPlayer;
    public static AudioPlayer bannerRight;
    public static final byte[] bannerTextLeft;
    public static final byte[] bannerTextRight;
    private static int resumeState;
    private static int maxIndex;
    private static int[] cellWeights;
    public static byte[] displayOrder;
    private static boolean decodeDone;
    private static short[] currentFrame;
    private static String[] itemNames;
    private static int cursorIndex;
    private static long startTime2;
    private static int lastKey;
    public static int currentScreen;
    private static int nextState;
    private static int animPhase2;
    private static String currentText;
    public static short currentKey;
    public static short direction;
    private static int difficulty;
    private static String[] commentary;
    public static int playerIndex;
    public static int activeSlot;
    private static int[] slotIndices;
    private static int[] slotAlt;
    public static int[][] slotData;
    private static int[] aiFlags;
    private static int highlightColor;
    private static int lastChoice;
    private static int menuEvent;
    private static int anchorY;
    private static int anchorYAlt;
    private static int ballY;
    private static int extraHeight;
    public static int pressedIndex;
    public static int hoverIndex;
    public static Slot[] entries;
    private static short baseScore;
    private static short scoreSum;
    private static char[] alphabet;
    private static byte[] nameIndices;
    private static byte[] savedName;
    public static int cellFlags;
    private static int frameDelay;
    private static long clockBase;
    public static int dirtyFlags;

    private static final void initNameEntry() {
        cursorIndex = 0;
        highlightColor = 8960972;

        // savedName is filled only once, so edits survive leaving and re-entering this screen.
        if (savedName == null) {
            animPhase2 = 0;
            scoreSum = 0;
            currentText = entries[lastChoice].name;
            savedName = new byte[6];
            System.arraycopy(entries[lastChoice].stats, 0, savedName, 0, 6);

            for (int i = 0; i < 6; i++) {
                byte value;

                // Even counters hold each stat's value and the next odd counter its upper limit:
                // value + pool + 1, capped at 16. Value 5 with baseScore 3 gives 9; value 12 with
                // baseScore 4 gives 16.
                counters[20 + (i << 1)] = value = savedName[i];
                scoreSum += value;

                if (value + baseScore < 15) {
                    counters[20 + (i << 1) + 1] = value + baseScore + 1;
                } else {
                    counters[20 + (i << 1) + 1] = 16;
                }
            }
        }

        currentFrame = animFrames[52];
        initList(85);
        hoverIndex = -1;
        pressedIndex = 3;
    }

    private static final void updateNameEntry() {
        updateInputMode();

        if (currentFrame[cursorIndex] == 101 && menuEvent == 0) {

            /* default start values */

            animPhase2 = scoreSum;

            for (int i = 0; i < 6; i++) {
                counters[20 + (i << 1)] = 0;
                savedName[i] = 0;

                if (baseScore + animPhase2 < 15) {
                    counters[20 + (i << 1) + 1] = baseScore + animPhase2 + 1;
                } else {
                    counters[20 + (i << 1) + 1] = 16;
                }
            }

            menuEvent = -1;
        } else {
            if (menuEvent == 0 && currentFrame[cursorIndex] == 102) {

                /* save */

                baseScore += animPhase2;
                animPhase2 = 0;
                System.arraycopy(savedName, 0, entries[lastChoice].stats, 0, 6);
                entries[lastChoice].name = currentText;
            }

            processInput(true);

            // Rows 94..99 must sit at list positions 0..5, since cursorIndex picks the stat in
            // savedName.
            if (currentFrame[cursorIndex] >= 94 && currentFrame[cursorIndex] <= 99) {
                if ((keyStates[4] & 0x280c) != 0) {
                    savedName[cursorIndex] = (byte) counters[20 + (cursorIndex << 1)];

                    int sum = 0;

                    for (int i = 0; i < 6; i++) {
                        sum += savedName[i];
                    }

                    // The pool is what was not spent: scoreSum 20 with stats adding up to 17
                    // leaves 3, which also raises every stat's limit.
                    animPhase2 = scoreSum - sum;
                    int value;

                    for (int i = 0; i < 6; i++) {

                        if ((value = counters[20 + (i << 1)]) + baseScore + animPhase2 < 15) {
                            counters[20 + (i << 1) + 1] = value + baseScore + animPhase2 + 1;
                        } else {
                            counters[20 + (i << 1) + 1] = 16;
                        }
                    }
                }
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanels(117, anchorYAlt);
            drawTab(18, 42, false);
            drawText(currentText, 20, 25, 6);
            slotIndex[0] = 0;
            appendText(0, String.valueOf(baseScore + animPhase2));
            appendChar(0, 2);
            appendIndexedString(0, 27);
            drawPurposeText(0, 145, 25, 10, 16777215);
            drawShape(entries[lastChoice].stats, savedName, 1, currentFrame[cursorIndex] == 99);
        }

        drawList(null);
        drawHints();
    }

    private static final void encodeNameIndices() {
        cursorIndex = 0;
        hoverIndex = 301;
        pressedIndex = 3;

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
            drawPanels(116, anchorYAlt);
        }

        if (dirtyFlags != 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 70, 176, 65);
            drawBar(70, 135, (byte) 3);
            graphics.setColor(10066329);
            setDataSource(bannerRight, bannerTextRight);

            int x = 11;

            // Twelve columns 13 px apart from x = 11; the last starts at 154 and ends at 165.
            for (int i = 0; i < 12; i++) {
                drawText(String.valueOf(alphabet[nameIndices[i]]), x + 5, 107, 33);
                graphics.fillRect(x, 109, 11, 2);

                if (cursorIndex == i) {
                    // Transform 1 mirrors and turns the arrow by 180 degrees, so the upper copy
                    // points the other way from the lower one.
                    graphics.drawRegion(arrowImage, 0, 0, 9, 6, 1, x + 1, 87, 20);
                    graphics.drawImage(arrowImage, x + 1, 113, 20);
                }

                x += 13;
            }

            setDataSource(audioPlayer, bannerTextLeft);
        }

        drawHints();
    }

    private static final void initLevelSelect() {
        difficulty = maxIndex / 8;
        currentFrame = animFrames[53];
        initList(45);

        if (commentary == null) {
            openResource("/o");
            loadResourceData(0, 23180);
            decodeResourceData();
            commentary = new String[32];

            int i = 32;

            while (i-- > 0) {
                int offset;

                offset = cellWeights[i];

                try {
                    offset += 149;

                    // Each text begins with a 2-byte big-endian length that readUTF reads again,
                    // so 2 is added to cover it. A text that fails to decode leaves its entry
                    // null.
                    int length = ((resourceBytes[offset] & 255) << 8 | resourceBytes[offset + 1] & 255) + 2;
                    String text = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, offset, length)));

                    commentary[i] = text;
                } catch (Throwable ignored) {
                    continue;
                }
            }
        }

        releaseResources();
        itemNames = new String[8];
        buildMenu(8, 104);
        pressedIndex = 3;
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
                loadResourceData(0, 23180);
                decodeResourceData();
                readTeamHeader(activeSlot, cellWeights[index]);
                releaseResources();
                buildCellImage(activeSlot);
            }
        }

        if (dirtyFlags != 0) {
            drawBackground(0, 6715272);
            drawPanels(115, anchorY);
            fillImageColumns(graphics, background, 0, 38, cursorY);
            drawAlignedString(105 + difficulty, 88, 38 - cursorY, 3, 16777215);
            drawCursor(cursorIndex, 30, 138, 35 - cursorY);
        }

        drawList(itemNames);
        drawHints();
    }

    private static final void initAimSelect() {
        // A zero stack means nothing to return to, so the start screens are pushed first.
        if (startTime2 == 0L) {
            pushStartState();
        }

        GameState.placedSlots = null;
        GameState.slotBytes = null;
        GameState.cachedData = null;
        GameState.cachedTable = null;
        clearSession();
        // Aims come in pages of five, and the page opened is the one holding the highest unlocked
        // aim.
        difficulty = (maxIndex = level) / 5;
        currentFrame = animFrames[57];
        initList(45);

        if (commentary == null) {
            commentary = new String[20];

            int i = 20;

            while (i-- > 0) {
                commentary[i] = new StringBuffer().append("aim ").append(i + 1).toString();
            }
        }

        itemNames = new String[20];
        buildMenu(5, 109);
        pressedIndex = 3;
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
                loadResourceData(0, 23180);
                decodeResourceData();
                readTeamHeader(0, (bytes[pos++] & 255) << 8 | bytes[pos++] & 255);
                slotIndices[0] = slotData[0][1];
                buildCellImage(0);
                readTeamHeader(1, (bytes[pos++] & 255) << 8 | bytes[pos++] & 255);
                slotIndices[1] = slotData[1][1];
                buildCellImage(1);
                reloadSlots();
                aiFlags[0] = 0;
                aiFlags[1] = 1;
                GameState.placedSlots = new Slot[5];
                GameState.slotBytes = new byte[10];
                GameState.tallies[0] = GameState.tallies[1] = GameState.tallies[2] = GameState.tallies[3] = 0;
                // Tallies 4 and 5 start at 5 and 0..3 at 0 before the listed entries are placed.
                GameState.tallies[4] = GameState.tallies[5] = 5;
                hintCount = bytes[pos++];
                difficultyA = bytes[pos++];
                difficultyB = bytes[pos++];

                int count = bytes[pos++];

                for (; 0 != count; count--) {
                    byte b;
                    Slot slot;

                    (slot = entries[b = bytes[pos++]]).team = b / 16;
                    GameState.placeSlot(slot.team, slot, bytes[pos++]);
                }

                releaseResources();
                setDataSource(audioPlayer, bannerTextLeft);
                slotIndex[1] = 0;

                if (0 != hintCount) {
                    appendIndexedString(1, 278 + hintCount);
                    appendChar(1, 0);

                    if (GameState.tallies[0] < GameState.tallies[1]) {
                        appendIndexedString(1, 292);
                    } else {
                        appendIndexedString(1, 293);
                    }

                    appendChar(1, 0);
                }

                appendIndexedString(1, 287 + difficultyB);
                appendChar(1, 0);
                appendIndexedString(1, 284 + (difficultyA >> 1));
            }
        }

        drawBackground(0, 6715272);
        drawPanels(278, anchorY);
        fillImageColumns(graphics, background, 0, 38, cursorY);
        drawAlignedString(105 + difficulty, 88, 38 - cursorY, 3, 16777215);
        drawCursor(cursorIndex, 30, 138, 35 - cursorY);
        drawList(itemNames);
        drawHints();
    }

    private static final void initRoundResult() {
        if (menuEvent == -1) {
            paused = true;
            startTime2 = 0L;
            endRound(true);
            pressedIndex = -1;

            if (answerCorrect) {
                int i = 0;
                slotIndex[0] = 0;
                appendIndexedString(0, 283);

                // An aim unlocks the next one only when the highest unlocked aim is won, and never
                // past 19, so at most 20 aims open.
                if (level < 19 && selectedIndex == level) {
                    level++;
                    saveHeader();
                }

                Effects.play(8);
            } else {
                int i = 0;
                slotIndex[0] = 0;
                appendIndexedString(0, 282);
                Effects.play(9);
            }
        } else {
            pressedIndex = 3;
        }

        setDataSource(bannerRight, bannerTextRight);

        int width = getIndexWidth(278);

        setDataSource(audioPlayer, bannerTextLeft);
        // Centres label, a 6 px gap and the 22 px number box on x = 88. With a label 40 px wide
        // the box starts at 88 - 34 + 43 + 3 = 100 and the label ends at 94.
        animPhase2 = 88 - (width + 6 + 22 >> 1) + width + 3;
        (regionBounds = new int[7])[0] = -1;
        regionBounds[1] = 9;
        regionBounds[4] = getBufferHeight(1);
        regionBounds[5] = 132;
        regionBounds[6] = 48;

        // Text shorter than the 48 px clip is centred on y = 156 with VCENTER | LEFT; longer text
        // starts at the clip top, y = 132, with TOP | LEFT.
        if (regionBounds[4] < regionBounds[6]) {
            regionBounds[2] = 156;
            regionBounds[3] = 6;
        } else {
            regionBounds[2] = 132;
            regionBounds[3] = 20;
        }

        ballY = 30;
        hoverIndex = 301;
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
            if (startTime2 == 0L) {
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
            setDataSource(bannerRight, bannerTextRight);
            drawAlignedString(278, animPhase2 - 3, anchorY, 10, 16777215);
            drawText(String.valueOf(selectedIndex + 1), animPhase2 + 14, anchorY, 3);
            setDataSource(audioPlayer, bannerTextLeft);
            resetState();
            updateTitleScreen2Helper();

            if (0L == startTime2) {
                setDataSource(bannerRight, bannerTextRight);
                drawPurposeText(0, 88, 81, 3, 16777215);
                setDataSource(audioPlayer, bannerTextLeft);
            } else {
                graphics.setColor(7829367);
                graphics.fillRect(0, 48, 176, 53);
                drawBar(48, 101, (byte) 0);
                drawCells(0, 44, 74, 0, false);
                drawCells(1, 132, 74, 0, true);
            }

            if (!paused) {
                fillImageColumns(graphics, background, 0, 121, cursorY);
                drawAlignedString(103, 88, 121 - cursorY, 3, 16777215);
            }
        }

        if (!paused) {
            graphics.setColor(2236962);
            graphics.fillRect(2, 131, 172, 50);

            int left = regionBounds[1];
            int top = regionBounds[2];
            int anchorFlags = regionBounds[3];
            int color = 16777215;
            int anchor = anchorFlags;
            int y = top;
            int x = left;
            int offset = 0;
            int clipY = regionBounds[5];
            int clipHeight = regionBounds[6];

            graphics.setClip(0, clipY, 176, clipHeight);
            drawPurposeText(1, x, y, anchor, color);
            // Restores the full 176 x 204 clip so later drawing is not cut to the text box.
            graphics.setClip(0, 0, 176, 204);
        }

        drawHints();
    }

    private static final void setupTurnAnimation() {
        if (currentKey == 64 && lastKey == 61) {
            resumeState = cellFlags;
        }

        extraHeight = 0;

        if (currentKey == 16) {
            if (direction == -1) {
                currentFrame = animFrames[19];
            } else {
                currentFrame = animFrames[18];
            }
        } else if ((currentKey & 132) != 0) {
            currentFrame = animFrames[17];
        } else {
            if (currentKey == 32) {
                currentFrame = animFrames[20];
                setSlotLocked(85, GameState.moveCount > 2);
            } else if (currentKey == 64) {
                currentFrame = animFrames[21];
            } else {
                currentFrame = animFrames[16];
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
        if ((currentKey & 224) != 0) {
            setSlotValue(62, 44);
        } else if (currentKey == 4) {
            setSlotValue(62, 334);
        } else if (currentKey == 16) {
            setSlotValue(62, 335);
        } else {
            setSlotValue(62, 333);
        }

        initList(-1);
        pressedIndex = 3;
        frameDelay = 12;
        // The same bits are set by every full board redraw here.
        dirtyFlags |= 208;
        ballY = 0;
    }

    private static final void updateTurnAnimation() {
        if (currentKey == 32) {
            // Once the count reaches 0, the list input is enabled again.
            if (ballY > 0) {
                ballY--;
            } else {
                pressedIndex = 3;
            }
        }

        if (ballY == 0) {
            updateInputMode();

            if (menuEvent == 0 && currentFrame[cursorIndex] == 89) {
                ballY = 16;
                menuEvent = -1;
                pressedIndex = -1;
                hoverIndex = -1;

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
                saveHeader();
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
        if (ballY > 0) {
            graphics.setColor(7829367);
            graphics.fillRect(0, 87, 176, 30);
            drawBar(87, 117, (byte) 0);
            drawIndexedText(98, 88, 102, 3, -1, 0);
        }

        drawHints();
    }

    private static final void startLevelEnd() {
        startTime2 = 0L;
        frameDelay = 11;
        GameState.roundOver = false;
        GameState.optionDisabled = counters[8] == 0;
        dirtyFlags |= 208;

        if ((currentKey & 148) == 0) {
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

    private static final void handleEndMenu() {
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

    private static final void resetRedraw() {
        frameDelay = 11;
        dirtyFlags |= 208;
    }

    private static final void handleSelect() {
        if (GameState.gameOver) {
            GameState.drawBoard();
        } else {
            changeState(-1);
        }
    }

    private static final void loadDisclaimer() {
        openResource("/0");
        drawFrameText(bannerTextLeft, 5854, 127);
        (audioPlayer = new AudioPlayer(1, GameState.readData(5981, 508), null)).setImage(0, GameState.loadImage(6489, 1056));

        AudioPlayer player = audioPlayer;
        byte[] bytes = GameState.readData(7545, 456);
        int index = 0;
        Object unused = null;

        player.tables[0] = bytes;
        audioPlayer.buildTable(0);
        setDataSource(audioPlayer, bannerTextLeft);
        releaseResources();
        currentText = null;

        int offset = 0;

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
                Object unused2 = null;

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
        ballY = 36;
    }

    private static final void drawDisclaimerTimer() {
        // With no text, only a white screen is drawn and the timer does not run.
        if (currentText == null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);

            return;
        }

        if (dirtyFlags != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            drawPurposeText(0, 88, 102, 3, 0);
        }

        (new StringBuffer()).append("s_iGameMenuTimer: ").append(ballY).toString();

        if (--ballY < 0) {
            changeState(2);
        }
    }

    private static final void updateTitleScreen2() {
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
            drawPanels(140, anchorY);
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
        startTime2 = startTime2 << 7 | (long) state;
    }

    private static final int popState() {
        // An empty stack is 0 and pops as state 0, so a pushed state 0 cannot be told apart from
        // an empty stack.
        int state = (int) (startTime2 & 127L);

        startTime2 >>>= 7;

        return state;
    }

    private static final void pushStartState() {
        startTime2 = 0L;
        pushState(4);

        // State 5 sits above 4, so popping from 5 returns to 4.
        if ((currentKey & 6123) != 0) {
            pushState(5);
        }

        loadHintImage();
    }

    public final void run() {
        ((Canvas) this).repaint();

        // One frame lasts 1000 / frameDelay ms (12 gives 83 ms, 11 gives 90 ms), so frameDelay
        // must never be 0; the loop spins until then and leaves clockBase at the time it stopped.
        long nextTime = clockBase + 1000 / frameDelay;

        Thread.yield();

        while ((clockBase = System.currentTimeMillis()) < nextTime) {
        }
    }
}
