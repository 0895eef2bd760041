import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tournament screens. Each init method sets up a screen once. Each paint method handles input,
 * repaints when redrawFlags asks, and ends with endFrame. The screen is 176 by 204.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Two text buffers of up to 60 chars, with their used lengths in textLengths.
     */
    private static short[][] textBuffers = new short[2][60];
    private static int[] textLengths = new int[2];
    private static boolean stateFlag = false;
    private static int scrollX;
    private static int scrollY;
    private static Image defaultHeaderImage;
    private static Image headerImageType4;
    private static Image overlayImage;
    private static Image highlightImage;
    private static Image headerImageType5;
    private static Image iconsImage;
    private static byte[][] byteTables;
    private static int frameCounter;
    private static Image borderImage;
    private static Image backgroundImage;
    private static byte[] roundPatterns;
    public static final int[] gameValues;
    private static short[][] menuDefinitions;
    public static final int[] keyStates;
    public static Graphics graphics;
    private static Image typeSprites;
    public static byte[] indexData;
    public static byte[] stringData;
    public static int gameType;
    public static MatchEngine matchEngine;
    private static int playerId;
    public static int playerPairIndex;
    private static int currentRound;
    private static int lastRound;
    private static int drawRound;
    /**
     * Three ints per participant: the value given to setSideTeam at i * 3 and the icon at i * 3 +
     * 1.
     */
    private static int[] participantInfo;
    private static int participantCount;
    private static int bonusEntrants;
    /**
     * Three shorts per participant. The first is compared with the round when building knockout
     * pairs.
     */
    private static short[] standings;
    private static byte[] participantOrder;
    /**
     * Two participant indexes per pair.
     */
    public static byte[] pairings;
    private static byte[] results;
    private static int pairCount;
    private static byte tournamentFlags;
    private static boolean eliminated;
    private static int expandSteps;
    private static byte[] groupTable;
    private static boolean firstLeg;
    private static int[] rankings;
    private static int animFrame;
    private static int animTimer;
    private static int animStep;
    private static short[] currentMenu;
    private static int listTop;
    private static int listLeft;
    private static int listRight;
    private static long tournamentSeed;
    private static int menuIndex;
    private static int menuOffset;
    private static int listSpan;
    private static String titleText;
    public static short tournamentType;
    private static int cursorX;
    private static int cursorY;
    private static String[] participantNames;
    private static int selectedItem;
    public static int playerSide;
    public static int opponentSide;
    private static int[] matchParticipants;
    private static int listFirst;
    private static int listLast;
    private static int menuAction;
    private static int titleY;
    private static int dialogTitleY;
    private static int delayTicks;
    private static int messageTextId;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int redrawFlags;

    private static final void paintTypeDialog() {
        handleMenuInput();
        if (menuAction == 1) {
            setState(-1);
        } else if (menuAction == 0) {
            if (rankings != null && !eliminated) {
                setState(30);
            } else {
                setState(38);
            }
        }
        if (redrawFlags != 0) {
            fillBackground(0, 6715272);
            drawTitle(93, dialogTitleY);
            // The box grows with expandSteps: 14 px wider and 80 >> step taller per step. Example:
            // expandSteps 2 gives 128 by 137, centred on 88,102.
            int width = expandSteps * 14 + 100;
            int height = 17;
            for (int step = 0; step < expandSteps; step++) {
                height += 80 >> step;
            }
            int left = 88 - (width >> 1);
            int top = 102 - (height >> 1);
            drawFrame(left, top, width, height);
            graphics.setColor(2236962);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(6710886);
            graphics.fillRect(59, 102, 58, 1);
            drawConnector(59, 102, 0, 0, expandSteps, false);
            drawConnector(117, 102, 0, 0, expandSteps, true);
            // The clip exposes one 39 by 44 cell. Anchor 17 is HCENTER | TOP, and shifting the
            // image up by frame * 44 brings the chosen row into the cell.
            graphics.setClip(68, 80, 39, 44);
            Graphics target = graphics;
            Image image = typeSprites;
            // frame row of the sprite sheet (44 px high) for the game type
            int frame;
            switch (gameType) {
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
            target.drawImage(image, 88, 80 - frame * 44, 17);
            // Restores the full 176 by 204 clip for later drawing.
            graphics.setClip(0, 0, 176, 204);
        }
        endFrame();
    }

    private static final void initStandings() {
        listSpan = 5;
        int playerIndex = 0;
        for (int index = 0; index < participantCount; index++) {
            if (participantOrder[index] == playerId) {
                playerIndex = index;
                break;
            }
        }
        listFirst = 0;
        // scroll so that the player's row is centred where possible
        int half = listSpan >> 1;
        if ((listSpan & 1) == 0) {
            half--;
        }
        // Example: with 16 participants and the player at 10, rows 8 to 12 show. With the player
        // at 14 the window is pinned to the end, rows 11 to 15.
        if (playerIndex >= half) {
            if (playerIndex < participantCount - 1 - half) {
                listFirst = playerIndex - half;
            } else {
                listFirst = participantCount - listSpan;
            }
        }
        listLast = listFirst + listSpan;
        leftSoftKey = 3;
        // The right soft key is hidden only in the last round when no results exist.
        if (currentRound == lastRound && results == null) {
            rightSoftKey = -1;
        } else {
            rightSoftKey = 301;
        }
        refreshScreen();
    }

    private static final void paintStandings() {
        handleMenuInput();
        if (menuAction == 1) {
            setState(-1);
        } else if (menuAction == 0) {
            // The screen goes on to state 30 only while the first ranking has a nonzero score and
            // rounds remain.
            if (rankings != null && (rankings[0] & ~0x7fffff) >>> 23 != 0 && currentRound < lastRound) {
                setState(30);
            } else {
                setState(38);
            }
        } else if ((keyStates[4] & 0x201) != 0 && listFirst > 0) {
            listLast = --listFirst + listSpan;
        } else if ((keyStates[4] & 0x8002) != 0 && listLast < participantCount) {
            listLast = ++listFirst + listSpan;
        }
        // Bit 0 of redrawFlags on its own does not repaint this screen.
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTitle(259, titleY);
            int listTopY;
            int barTop;
            int barBottom;
            // Type 1024 draws a leg header first, which pushes the list 13 px down.
            if (tournamentType == 1024) {
                drawPanel(1, 0, 35, 151, 0, false);
                drawHeader(graphics, defaultHeaderImage, 0, 41, scrollY);
                if (firstLeg) {
                    drawString(438, 88, 41 - scrollY, 3, 16777215);
                } else {
                    drawString(439, 88, 41 - scrollY, 3, 16777215);
                }
                listTopY = 48;
                barTop = 41;
                barBottom = 185;
            } else {
                listTopY = 35;
                barTop = 28;
                barBottom = 172;
            }
            drawList(listSpan, listTopY);
            drawScrollBar(participantCount, 168, barTop, barBottom, 1);
        }
        endFrame();
    }

    private static final void paintGroupDraw() {
        int groupCount = participantCount >> 2;
        handleMenuInput();
        if (menuAction == 1) {
            setState(-1);
        } else if (menuAction == 0) {
            if (currentRound != drawRound) {
                if (rankings != null && !eliminated) {
                    setState(30);
                } else {
                    setState(38);
                }
            } else {
                if (!eliminated) {
                    if ((tournamentFlags & 2) != 0) {
                        // draw the knockout pairings: group winners against runners-up
                        int entrantCount = (participantCount >> 1) + bonusEntrants;
                        int groups = participantCount >> 2;
                        int halfCount;
                        int[] winners = new int[halfCount = entrantCount >> 1];
                        int[] runnersUp = new int[halfCount];
                        for (int group = 0; group < groups; group++) {
                            winners[group] = participantOrder[group << 2];
                            runnersUp[group] = participantOrder[(group << 2) + 1];
                        }
                        for (int extra = 0; extra < bonusEntrants >> 1; extra++) {
                            winners[groups + extra] = participantCount + (extra << 1);
                            runnersUp[groups + extra] = participantCount + (extra << 1) + 1;
                        }
                        int pairTotal = entrantCount >> 1;
                        String[] names = new String[entrantCount];
                        int[] entrantInfo = new int[entrantCount * 3];
                        participantOrder = new byte[entrantCount];
                        int seed = playerId;
                        RandomGen.setSeed((long) playerId);
                        // Only pairTotal - 2 pairs are drawn at random. Each pick therefore still
                        // has at least three candidates left, and the rejection loops always find
                        // a runner-up at a different index. RandomGen is seeded with playerId, so
                        // the same player always gets the same draw. Example: 16 participants and
                        // no bonus entrants give 8 entrants and 4 pairs, 2 of them drawn here.
                        for (int pair = 0; pair < pairTotal - 2; pair++) {
                            int slot = pair << 1;
                            int winnerIndex;
                            int winner;
                            do {
                                winnerIndex = RandomGen.nextInt(halfCount);
                            } while ((winner = winners[winnerIndex]) == -1);
                            winners[winnerIndex] = -1;
                            int runnerUpIndex;
                            int runnerUp;
                            // An equal index holds the runner-up of the winner's own group (or the
                            // partner bonus entrant), and that entry is never drawn against it.
                            do {
                                runnerUpIndex = RandomGen.nextInt(halfCount);
                            } while ((runnerUp = runnersUp[runnerUpIndex]) == -1 || winnerIndex == runnerUpIndex);
                            runnersUp[runnerUpIndex] = -1;
                            participantOrder[slot] = (byte) slot;
                            assignEntrant(winner, slot, names, entrantInfo, seed);
                            participantOrder[slot + 1] = (byte) (slot + 1);
                            assignEntrant(runnerUp, slot + 1, names, entrantInfo, seed);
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
                            participantOrder[slot] = (byte) slot;
                            assignEntrant(lastWinners[next], slot, names, entrantInfo, seed);
                            participantOrder[slot + 1] = (byte) (slot + 1);
                            assignEntrant(lastRunnersUp[next++], slot + 1, names, entrantInfo, seed);
                        }
                        setEntrants(entrantCount, names, entrantInfo);
                        groupTable = null;
                        // Clears bits 1 and 8 and sets 0x10 and 0x20. initPairings then takes the
                        // pairs slot by slot from participantOrder instead of building group
                        // pairs.
                        tournamentFlags = (byte) (tournamentFlags & ~9 | 0x10 | 0x20);
                    } else {
                        gameValues[10] = 1;
                        int entrantCount;
                        int[] entrants = new int[entrantCount = (participantCount >> 1) + bonusEntrants];
                        // Every eight participants, two groups of four, yield four entrants.
                        // Position 0 of the first group meets position 5, and position 4 meets
                        // position 1, in opposite halves of the entrant list. participantCount
                        // must be a multiple of 8, or index + 5 runs past the array. Example: 16
                        // participants give entrants[0]=order[0], [1]=order[5], [4]=order[1],
                        // [5]=order[4].
                        int position = 0;
                        for (int index = 0; index < participantCount; index += 8) {
                            entrants[position] = participantOrder[index];
                            entrants[position + 1] = participantOrder[index + 5];
                            entrants[position + (entrantCount >> 1)] = participantOrder[index + 1];
                            entrants[position + (entrantCount >> 1) + 1] = participantOrder[index + 4];
                            position += 2;
                        }
                        String[] names = new String[entrantCount];
                        int[] entrantInfo = new int[entrantCount * 3];
                        int seed = playerId;
                        for (int entrant = 0; entrant < entrantCount; entrant++) {
                            assignEntrant(entrants[entrant], entrant, names, entrantInfo, seed);
                        }
                        setEntrants(entrantCount, names, entrantInfo);
                        participantOrder = null;
                        tournamentFlags &= ~9;
                    }
                    if ((tournamentFlags & 0x10) != 0) {
                        setState(29);
                    } else {
                        setState(35);
                    }
                    saveProgress(true);
                    resetInput();
                    return;
                }
                setState(38);
            }
        } else if ((keyStates[4] & 0x804) != 0) {
            // Each step moves a whole group of four rows and wraps at both ends. groupCount - 1 <<
            // 2 parses as (groupCount - 1) << 2, the first row of the last group. Example: 8
            // groups wrap to 28.
            if ((listFirst -= 4) < 0) {
                listFirst = groupCount - 1 << 2;
            }
        } else if ((keyStates[4] & 0x2008) != 0 && (listFirst += 4) > groupCount - 1 << 2) {
            listFirst = 0;
        }
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTitle(93, titleY);
            Image header;
            if (gameType == 4) {
                header = headerImageType4;
            } else if (gameType == 5) {
                header = headerImageType5;
            } else {
                header = defaultHeaderImage;
            }
            drawHeader(graphics, header, 0, 51, scrollY);
            int row = 0;
            // The group letter counts up from 'A', one per four rows.
            char letter = (char) (65 + (listFirst >> 2));
            textLengths[0] = 0;
            appendText(0, String.valueOf(letter));
            appendTextId(0, 167);
            drawBuffer(0, 88, 51 - scrollY, 3, 16777215);
            drawBufferBox(0, 50, 118, 48 - scrollY);
            drawList(4, 58);
        }
        endFrame();
    }

    private static final void paintWaiting() {
        if (redrawFlags != 0) {
            fillBackground(0, 6715272);
            drawMessageBox(0, 102, 6);
            drawString(110, 88, 102, 3, 16777215);
        }
        // The screen stays until delayTicks, counted down once per frame, reaches zero. No input
        // is read meanwhile.
        if (delayTicks != 0) {
            delayTicks--;
            return;
        }
        if ((tournamentFlags & 0x10) != 0) {
            setState(30);
        } else {
            setState(35);
        }
        resetInput();
    }

    private static final void paintMessage() {
        handleMenuInput();
        updateTextScroll(true);
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTitle(messageTextId, titleY);
        }
        // Paragraphs are drawn every frame, outside the redraw check, so scrolled text updates.
        drawParagraphs((String[]) null);
        endFrame();
    }

    private static final void paintRankings() {
        handleMenuInput();
        if (menuAction == 1) {
            setState(-1);
        }
        if (redrawFlags != 0) {
            fillBackground(0, 6715272);
            drawTitle(337, titleY);
            int rowY = 45;
            int rowCount;
            if (rankings.length > 5) {
                rowCount = 5;
            } else {
                rowCount = rankings.length;
            }
            // each entry packs the score in the top 9 bits, the record index in bits 4..19
            // and the name slot in the low 4 bits
            int entry;
            // Rows stop at the first entry whose top 9 bits are zero, and at most five are shown.
            for (int rank = 0; rank < rowCount && ((entry = rankings[rank]) & ~0x7fffff) >>> 23 != 0; rank++) {
                int index;
                // indexData at nameOffset holds a big-endian 16-bit offset into stringData, to
                // which five is added.
                int nameOffset = (index = (entry & 0xffff0) >> 4) + 116 + ((entry & 0xf) << 1);
                int textOffset = ((indexData[nameOffset] & 0xff) << 8 | indexData[nameOffset + 1] & 0xff) + 5;
                try {
                    // The length prefix plus its own two bytes is the span readUTF consumes,
                    // because readUTF reads that prefix first.
                    int textLength = ((stringData[textOffset] & 0xff) << 8 | stringData[textOffset + 1] & 0xff) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(stringData, textOffset, textLength)));
                    rowY = drawRankingRow(rowY, rank + 1, indexData[index] & 0xff, name, Integer.toString((entry & ~0x7fffff) >>> 23));
                } catch (Throwable ignored) {}
            }
        }
        endFrame();
    }

    private static final void initPairings() {
        if (!eliminated && currentRound != lastRound) {
            rightSoftKey = 301;
        } else {
            rightSoftKey = -1;
        }
        if (tournamentSeed != 0L) {
            if (pairings == null) {
                if ((tournamentType & 0xa00) != 0) {
                    int size;
                    if ((tournamentFlags & 0x11) != 0) {
                        pairCount = participantCount >> 1;
                        size = -1;
                    } else {
                        // The shift is by lastRound - currentRound, since minus binds tighter than
                        // >>. Example: 16 participants, lastRound 3 and currentRound 1 give blocks
                        // of 4 and pairCount 2. Each block supplies one entrant.
                        int blockSize = participantCount >> lastRound - currentRound;
                        pairCount = (byte) (participantCount / (blockSize << 1));
                        size = blockSize;
                    }
                    int groupSize = size;
                    if ((tournamentFlags & 1) != 0) {
                        int groups = participantCount >> 2;
                        pairings = new byte[pairCount << 1];
                        Object pending = null;
                        byte[] pattern;
                        if ((tournamentFlags & 2) != 0) {
                            int offset = currentRound << 2;
                            // Each group of four adds its base to the round's four-byte pattern,
                            // so a pattern value of 3 in group 2 becomes participant 11.
                            byte[] roundPattern = {roundPatterns[offset], roundPatterns[offset + 1], roundPatterns[offset + 2], roundPatterns[offset + 3]};
                            Object previous = null;
                            pattern = roundPattern;
                        } else {
                            pattern = createPairs(2);
                        }
                        for (int group = 0; groups != group; group++) {
                            int base = group << 2;
                            for (int member = 0; 4 != member; member++) {
                                pairings[base + member] = (byte) (pattern[member] + base);
                            }
                        }
                    } else if ((tournamentFlags & 0x10) != 0) {
                        pairings = new byte[pairCount << 1];
                        for (int pair = 0; pair < pairCount; pair++) {
                            int slot = pair << 1;
                            if ((tournamentFlags & 8) != 0) {
                                pairings[slot] = participantOrder[slot + 1];
                                pairings[slot + 1] = participantOrder[slot];
                            } else {
                                pairings[slot] = participantOrder[slot];
                                pairings[slot + 1] = participantOrder[slot + 1];
                            }
                        }
                    } else {
                        // take from each block the first entrant still in the tournament
                        int slotCount;
                        pairings = new byte[slotCount = pairCount << 1];
                        int minRound = currentRound - drawRound;
                        int blockStart = 0;
                        int slot = 0;
                        while (slotCount != slot) {
                            int member = 0;
                            while (groupSize != member) {
                                int entrant;
                                if ((tournamentFlags & 0x20) != 0) {
                                    entrant = participantOrder[blockStart + member];
                                } else {
                                    entrant = blockStart + member;
                                }
                                // An entrant whose first standings value is below currentRound -
                                // drawRound is passed over. The first one at or above it fills the
                                // slot, and the scan moves to the next block.
                                if (standings[entrant * 3] < minRound) {
                                    member++;
                                    continue;
                                }
                                // With bit 8 the later-found entrant takes the even slot and the
                                // earlier one moves to the odd slot, swapping the pair.
                                if ((tournamentFlags & 8) != 0 && (slot & 1) != 0) {
                                    pairings[slot] = pairings[slot - 1];
                                    pairings[slot - 1] = (byte) entrant;
                                } else {
                                    pairings[slot] = (byte) entrant;
                                }
                                slot++;
                                break;
                            }
                            blockStart += groupSize;
                        }
                    }
                } else {
                    if (tournamentType == 256) {
                        if (gameType >= 6) {
                            pairCount = 10;
                        } else {
                            pairCount = 8;
                        }
                    } else {
                        pairCount = 8;
                    }
                    pairings = createPairs(pairCount);
                }
                // If the player is in no pair, playerPairIndex keeps its earlier value.
                for (int pair = 0; pair < pairCount; pair++) {
                    if (pairings[pair << 1] == playerId || pairings[(pair << 1) + 1] == playerId) {
                        playerPairIndex = pair;
                        break;
                    }
                }
            }
            leftSoftKey = 3;
        } else {
            leftSoftKey = -1;
        }
        int maxRows;
        int rowHeight;
        // Row heights follow the drawing below: 19 px per pair, plus 14 px per extra line. One
        // qualifier line gives 33, and a qualifier line plus a second score line gives 47.
        if (results != null && results[0] != -1) {
            if ((tournamentFlags & 2) != 0) {
                maxRows = 3;
                rowHeight = 47;
            } else {
                maxRows = 4;
                rowHeight = 33;
            }
        } else if (results == null && (tournamentFlags & 0xe) == 14) {
            maxRows = 4;
            rowHeight = 33;
        } else {
            maxRows = 7;
            rowHeight = 19;
        }
        listFirst = 0;
        int rows;
        if (pairCount > maxRows) {
            rows = maxRows;
            int half = maxRows >> 1;
            if ((rows & 1) == 0) {
                half--;
            }
            if (playerPairIndex >= half) {
                if (playerPairIndex < pairCount - 1 - half) {
                    listFirst = playerPairIndex - half;
                } else {
                    listFirst = pairCount - rows;
                }
            }
        } else {
            rows = pairCount;
        }
        listLast = listFirst + rows;
        // listTop centres the rows on y 113. Here listSpan holds the bottom y of the list, not a
        // row count as on the standings screen. Example: 7 rows of 19 span 127 px, so listTop is
        // 50 and listSpan is 177.
        listSpan = (listTop = 113 - (rows * rowHeight - 6 >> 1)) + rows * rowHeight - 6;
        switch (tournamentType) {
            case 512:
            case 2048:
                {
                    textLengths[0] = 0;
                    composeTitle(pairCount, drawRound, String.valueOf(currentRound + 1));
                    break;
                }
            case 1024:
                textLengths[0] = 0;
                if (firstLeg) {
                    appendTextId(0, 438);
                    titleText = new StringBuffer().append(titleText).append(String.valueOf(1)).toString();
                } else {
                    appendTextId(0, 439);
                    titleText = new StringBuffer().append(titleText).append(String.valueOf(2)).toString();
                }
                appendSeparator(0, 1);
                appendTextId(0, 99);
                // The round number replaces the character just before the last one of text 99.
                removeAt(0, textLengths[0] - 2);
                insertText(0, textLengths[0] - 1, String.valueOf(currentRound + 1));
                break;
            default:
                textLengths[0] = 0;
                appendTextId(0, 99);
                // Here the round number replaces the character at index 1 of text 99.
                removeAt(0, 1);
                insertText(0, 1, String.valueOf(currentRound + 1));
                break;
        }
        refreshScreen();
    }

    private static final void paintPairings() {
        int rows = listLast - listFirst;
        handleMenuInput();
        if (menuAction == 1) {
            setState(-1);
        } else {
            if (menuAction == 0) {
                // Clearing pairings and results below makes initPairings build them afresh on its
                // next call.
                if (tournamentSeed == 0L) {
                    if ((tournamentType & 0x500) != 0) {
                        setState(36);
                        currentRound++;
                    } else if ((tournamentFlags & 1) != 0) {
                        setState(37);
                        currentRound++;
                    } else {
                        if ((tournamentFlags & 0x10) != 0) {
                            if ((tournamentFlags & 8) != 0) {
                                setState(29);
                            } else {
                                setState(30);
                            }
                        } else {
                            setState(35);
                        }
                        finishTournament(false);
                    }
                    pairings = null;
                    results = null;
                    resetInput();
                    return;
                }
                int slot = playerPairIndex << 1;
                playerSide = 0;
                // playerSide is 1 when the player is listed second. matchParticipants is indexed
                // by side, so each side gets the entrant from that position of the pair.
                if (pairings[slot + 1] == playerId) {
                    playerSide = 1;
                }
                opponentSide = 1 - playerSide;
                matchParticipants[playerSide] = pairings[slot + playerSide];
                matchParticipants[opponentSide] = pairings[slot + opponentSide];
                loadResource("/o");
                loadSection(0, 23180);
                prepareMatch();
                setSideTeam(playerSide, participantInfo[playerId * 3]);
                setSideTeam(opponentSide, participantInfo[matchParticipants[opponentSide] * 3]);
                startMatch();
                loadSide(playerSide);
                loadSide(opponentSide);
                setState(42);
                return;
            }
            if ((keyStates[4] & 0x8203) != 0) {
                if ((keyStates[4] & 0x201) != 0 && listFirst > 0) {
                    listFirst--;
                } else if ((keyStates[4] & 0x8002) != 0 && listLast < pairCount) {
                    listFirst++;
                }
                listLast = listFirst + rows;
            }
        }
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTitle(272, titleY);
            Image header;
            if (gameType == 4) {
                header = headerImageType4;
            } else if (gameType == 5) {
                header = headerImageType5;
            } else {
                header = defaultHeaderImage;
            }
            drawHeader(graphics, header, 0, listTop - 17, scrollY);
            drawBuffer(0, 88, listTop - 17, 3, 16777215);
            drawScrollBar(pairCount, 88, listTop - 7, listSpan + 1, 1);
            int rowY = listTop;
            for (int row = 0; row < rows; row++) {
                int pair;
                // results hold 8 bytes per pair
                int resultBase = (pair = row + listFirst) << 3;
                byte first = pairings[pair << 1];
                byte second = pairings[(pair << 1) + 1];
                if (pair == playerPairIndex) {
                    graphics.setColor(10083822);
                    drawHeader(graphics, highlightImage, 0, rowY, 13);
                } else if (results != null && results[0] != -1 || (tournamentFlags & 0xe) == 14) {
                    graphics.setColor(7829367);
                } else {
                    graphics.setColor(13421772);
                }
                drawIcon(23, rowY + 1, participantInfo[first * 3 + 1], 0);
                drawText(participantNames[first], 44, rowY + 6, 6);
                drawIcon(136, rowY + 1, participantInfo[second * 3 + 1], 0);
                drawText(participantNames[second], 132, rowY + 6, 10);
                // Byte 0 is the qualifier's participant index, -1 until it is set, and bytes 2 and
                // 3 are the score. Bytes 6 and 7 are a second score shown with bit 2. A byte 1 of
                // 16 adds the score in bytes 4 and 5. A single remaining pair draws no qualifier
                // line.
                if (results != null) {
                    drawScore(rowY, results[resultBase + 2], results[resultBase + 3]);
                    if (results[resultBase] != -1 && pairCount != 1) {
                        graphics.setColor(13421772);
                        if ((tournamentFlags & 2) != 0) {
                            rowY += 14;
                            drawString(1, 58, rowY + 6, 10, 16777215);
                            drawScore(rowY, results[resultBase + 6], results[resultBase + 7]);
                        }
                        rowY += 14;
                        String label = new StringBuffer().append(participantNames[results[resultBase]]).append(" (Q)").toString();
                        if (results[resultBase + 1] != 0) {
                            if (results[resultBase + 1] == 16) {
                                drawText(label, 58, rowY + 6, 10);
                                drawString(329, 118, rowY + 6, 6, 16777215);
                                drawScore(rowY, results[resultBase + 4], results[resultBase + 5]);
                            } else {
                                drawText("-", 88, rowY + 6, 3);
                                drawText(label, 73, rowY + 6, 10);
                                drawString(329, 118, rowY + 6, 6, 16777215);
                            }
                        } else {
                            drawText(label, 88, rowY + 6, 3);
                        }
                    }
                } else {
                    drawText("-", 88, rowY + 6, 3);
                    if ((tournamentFlags & 0xe) == 14) {
                        rowY += 14;
                        graphics.setColor(13421772);
                        drawString(1, 58, rowY + 6, 10, 16777215);
                        drawScore(rowY, standings[first * 3 + 2], standings[second * 3 + 1]);
                    }
                }
                rowY += 19;
            }
        }
        endFrame();
    }

    private static final void paintInfo() {
        handleMenuInput();
        updateTextScroll(true);
        fillBackground(0, 6715272);
        drawTitle(374, titleY);
        drawParagraphs((String[]) null);
        endFrame();
    }

    private static final void initResultsMenu() {
        if ((tournamentType & 4) != 0) {
            currentMenu = menuDefinitions[11];
        } else if ((tournamentType & 0x10) != 0) {
            currentMenu = menuDefinitions[12];
        } else {
            // Resources are released here only when tournamentSeed is zero.
            if (tournamentSeed == 0L) {
                resetInput();
                releaseResource(65);
                releaseResource(40);
                releaseResource(41);
                if (tournamentType == 32) {
                    releaseResource(66);
                } else {
                    releaseResource(40);
                    releaseResource(41);
                    releaseResource(42);
                }
                collectGarbage();
            }
            currentMenu = menuDefinitions[13];
        }
        openMenu(45);
        rightSoftKey = 301;
        leftSoftKey = 3;
    }

    private static final void paintEndMessage() {
        handleMenuInput();
        if (menuAction == 0) {
            // Type 32 resets the Slot values before returning to state 6.
            if (tournamentType == 32) {
                Slot.points = 0;
                Slot.stage = 1;
                Slot.flags = 0;
            }
            setState(6);
        } else {
            updateTextScroll(false);
        }
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTitle(158, titleY);
        }
        drawParagraphs((String[]) null);
        endFrame();
    }

    private static final void initMainMenu() {
        if (tournamentType == 0) {
            currentMenu = menuDefinitions[14];
            openMenu(45);
        } else {
            if (tournamentType == 4) {
                currentMenu = menuDefinitions[23];
            } else if (tournamentType == 128) {
                currentMenu = menuDefinitions[24];
            } else {
                currentMenu = menuDefinitions[22];
            }
            openMenu(-1);
            redrawFlags |= 0xd0;
        }
        leftSoftKey = 3;
    }
}
