import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static short[][] lineBuffers = new short[2][60];
    private static int[] textLengths = new int[2];
    private static int frameCount;
    private static byte screenState;
    private static boolean firstFrame = true;
    private static int keyRepeat = 0;
    public static int scrollOffset = 0;
    private static boolean paused = false;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewStep;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image arrowImage;
    private static byte[][] layerData;
    private static int loadProgress;
    private static boolean redraw;
    private static Image ballImage;
    private static Image shadowImage;
    private static Image goalImage;
    private static Image netImage;
    private static Image markerImage;
    private static short[] menuItemData;
    public static final int[] options;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics screenGraphics;
    public static boolean extendedMode;
    private static Image extraImage;
    private static Image competitionLogo;
    private static Image menuBackground;
    private static Image[] cupImages;
    private static Image headerImage;
    private static Image cursorImage;
    private static Image buttonImage;
    private static Image fieldImage;
    private static Image flagSheet;
    public static Image[] teamFlags;
    private static Image panelImage;
    private static Image titleImage;
    private static Image cupImage;
    private static Image frameImage;
    private static Image softkeyImage;
    public static byte[] resourceData;
    private static int unlockFlags;
    private static short trophyFlags;
    private static int[][] trophyOffsets;
    private static int[] groupOffsets;
    public static int competition;
    private static final int[] tableHeaderIds;
    private static int timeLimit;
    private static int challengeType;
    private static boolean challengeWon;
    private static int[] scrollTexts;
    private static String[] stringTableX;
    private static String[] stringTableY;
    private static FontSprite font;
    private static byte[] charFrames;
    public static int fontHeight;
    private static int playerTeam;
    private static int currentRound;
    private static int roundCount;
    private static int[] teamInfo;
    private static short[] tableStats;
    private static byte[] tableOrder;
    private static byte leagueFlags;
    private static boolean specialCupLoaded;
    private static boolean specialCupUnlocked;
    private static int menuCount;
    private static short[] menuItems;
    private static byte[] menuItemOffsets;
    private static String[] menuLabels;
    private static int menuIndex;
    public static short gameMode;
    public static short nextMode;
    private static int page;
    private static String[] teamNames;
    private static int[] teamTable;
    public static int humanSide;
    public static int cpuSide;
    private static int[] selectedTeams;
    private static int[] previousTeams;
    public static int[][] sideTeams;
    private static String[] sideNames;
    private static int[] kitIndices;
    private static int listTop;
    private static int listBottom;
    public static byte[] formationInfo;
    public static byte[] formationCounts;
    public static byte[] formationData;
    private static int[][] sideFormations;
    private static int menuAction;
    private static int scrollDelay;
    private static int titleTextId;
    private static int boxWidth;
    public static int rightSoftkey;
    public static int leftSoftkey;
    public static Player[] players;
    private static int[] roundData;
    private static String[] roundNames;
    private static int nextState;

    private static final void loadCommonResources() {
        stringTableX = loadStrings('x', 18);
        stringTableY = loadStrings('y', 60);
        openResource("/m");
        readResource(0, 1290);
        unpackResource();
        int pos = 0;
        groupOffsets = new int[11];
        for (int n = 0; n < 11; n++) {
            // Eleven big-endian 16-bit offsets fill the first 22 bytes, which is why the image
            // below starts at 22. 22 + 1268 = 1290, the length read above.
            groupOffsets[n] = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
        }
        fieldImage = Image.createImage(resourceData, 22, 1268);
        closeResource();
        openResource("/n");
        flagSheet = loadImage(0, 5643);
        closeResource();
        openResource("/k");
        headerImage = loadImage(3495, 184);
        if (extendedMode) {
            extraImage = loadImage(3679, 89);
        }
        titleImage = loadImage(16141, 1306);
        closeResource();
    }

    private static final void loadMenuImages(boolean full) {
        if (full) {
            // Formations are loaded before buildFormation in prepareMenu reads them.
            loadFormations();
        }
        openResource("/l");
        menuBackground = loadImage(0, 111);
        if (full) {
            panelImage = loadImage(111, 149);
            frameImage = loadImage(260, 358);
            buttonImage = loadImage(618, 200);
            cursorImage = loadImage(818, 171);
        }
        closeResource();
    }

    private static final void prepareMenu(boolean full) {
        Match.prepare();
        loadMenuImages(full);
        if (full) {
            sideFormations[0] = buildFormation(0);
            sideFormations[1] = buildFormation(1);
        }
        nextState = 12;
    }

    private static final void prepareMatch() {
        // Runs only while no players exist. Random teams are chosen only if none were selected,
        // and only then is side 0's flag built here.
        if (players == null) {
            kitIndices[0] = 0;
            kitIndices[1] = 1;
            if (selectedTeams[0] == -1) {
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
                int firstPick = GameMath.random(resourceData[groupOffset] & 0xff);
                int firstTeam = teamDataOffset(groupOffset, firstPick);
                int groupSize = resourceData[groupOffset] & 0xff;
                int secondPick;
                // Draws again until the second pick differs from the first, so this loops forever
                // unless the group holds at least two teams.
                while ((secondPick = GameMath.random(groupSize)) == firstPick) {}
                int secondTeam = teamDataOffset(groupOffset, secondPick);
                closeResource();
                openResource("/o");
                readResource(0, 23180);
                unpackResource();
                loadSideTeam(0, firstTeam);
                loadSideTeam(1, secondTeam);
                int firstKit = firstTeam + 1;
                int secondKit;
                // The second team's alternate kit bytes start 33 bytes after its main ones.
                int secondAltKit = (secondKit = secondTeam + 1) + 33;
                int kitDistance = 0;
                int altKitDistance = 0;
                // compare the kit colours of both teams
                for (int n = 0; 33 != n; n++) {
                    int colour = resourceData[firstKit + n] & 0xff;
                    kitDistance += GameMath.abs(colour - (resourceData[secondKit + n] & 0xff));
                    altKitDistance += GameMath.abs(colour - (resourceData[secondAltKit + n] & 0xff));
                }
                // 2112 is 33 × 64, an average difference below 64 per byte. The second side
                // switches to kit index 0 only when its alternate bytes are within that bound and
                // closer to the first team's bytes than its main bytes.
                if (altKitDistance < 2112 && altKitDistance < kitDistance) {
                    kitIndices[1] = 0;
                }
                closeResource();
                createFlag(0);
                options[12] = GameMath.random(options[13]);
            }
            createFlag(1);
            createPlayers();
        }
    }

    private static void loadCompetitionLogo() {
        // Loads only once, and only while Match.state is -1. resetCompetition clears the logo for
        // mode 2048 and sets competition to -1 first, so the default logo is loaded.
        if (competitionLogo == null && Match.state == -1) {
            openResource("/j");
            if (competition == 4) {
                competitionLogo = loadImage(3571, 128);
            } else if (competition == 5) {
                competitionLogo = loadImage(3699, 128);
            } else {
                competitionLogo = loadImage(3454, 117);
            }
            closeResource();
        }
    }

    private static final void releaseMenuImages() {
        panelImage = null;
        frameImage = null;
        buttonImage = null;
        cursorImage = null;
        sideFormations[0] = null;
        sideFormations[1] = null;
    }

    private static final void releaseFormations() {
        formationData = null;
        formationCounts = null;
        formationInfo = null;
        releaseMenuImages();
        Match.reload(true);
    }

    public static final void reloadResources(boolean withMenu) {
        Match.release();
        players = null;
        loadCommonResources();
        if (withMenu) {
            loadMenuImages(true);
        }
    }

    private static final void clearTeams() {
        players = null;
        selectedTeams[0] = -1;
        selectedTeams[1] = -1;
        sideTeams[0] = null;
        sideTeams[1] = null;
        sideFormations[0] = null;
        sideFormations[1] = null;
        teamFlags = null;
    }

    private static final void resetCompetition() {
        options[12] = 0;
        options[10] = 1;
        // Value 3 of option 2 requires bit 0 of unlockFlags in mode 4096 and otherwise falls back
        // to 1.
        if (gameMode == 4096 && (unlockFlags & 1) == 0 && options[2] == 3) {
            options[2] = 1;
        }
        if (gameMode == 2048) {
            competitionLogo = null;
        }
        humanSide = 0;
        cpuSide = 1;
        nextMode = -1;
        gameMode = 0;
        competition = -1;
        loadCompetitionLogo();
        teamTable = null;
        teamNames = null;
        roundData = null;
        roundNames = null;
        selectedTeams[0] = -1;
        selectedTeams[1] = -1;
        previousTeams[0] = -1;
        previousTeams[1] = -1;
        teamFlags = null;
        cupImages = null;
        players = null;
        sideTeams[0] = null;
        sideTeams[1] = null;
        resetMenu();
    }

    private static final void handleMenu(boolean updateSoftkey) {
        if (menuAction == 1) {
            openScreen(-1);
            return;
        }
        // menuIndex equal to menuCount means no entry is selected, as fillPageMenu sets it.
        if (menuIndex >= menuCount) {
            return;
        }
        // Menu entries take three shorts each, and the third is a flag word. Bit 15 marks a
        // disabled entry, bits 0-1 its kind, bits 2-3 what a selection stores, bits 4-10 a screen
        // or option index, and bits 11-14 a field number.
        short item = menuItemData[menuItems[menuIndex] * 3 + 2];
        if (menuAction == 0) {
            if ((item & 2) != 0) {
                if (65 == menuItems[menuIndex]) {
                    Match.abandon();
                }
                menuAction = 1;
                openScreen(-1);
            } else {
                openScreen(item >> 4 & 0x7f);
            }
            // the item's type bits decide what the selection stores
            switch (item & 0xc) {
                case 4:
                    options[item >> 11 & 0xf] = menuIndex;
                    break;
                case 8:
                    // The field number becomes a single mode bit; for example, field 8 gives 256
                    // and field 11 gives 2048.
                    gameMode = (short) (1 << (item >> 11 & 0xf));
                    break;
                case 12:
                    competition = item >> 11 & 0xf;
                    break;
                default:
                    break;
            }
        } else if ((keyStates[4] & 0x8203) != 0) {
            // move up or down, skipping disabled items
            do {
                if ((keyStates[4] & 0x8002) != 0) {
                    menuIndex = (menuIndex + 1) % menuCount;
                } else if (--menuIndex < 0) {
                    menuIndex = menuCount - 1;
                }
            } while ((menuItemData[menuItems[menuIndex] * 3 + 2] & 0x8000) != 0);
            // Only seven rows are visible. The window follows the selection; for example,
            // selecting entry 9 with listBottom 7 gives listTop 3 and listBottom 10.
            if (menuCount > 7) {
                if (menuIndex < listTop) {
                    listTop = menuIndex;
                } else if (menuIndex >= listBottom) {
                    listTop = menuIndex - 7 + 1;
                }
                listBottom = listTop + 7;
            }
        } else if ((item & 3) == 1 && (keyStates[4] & 0x280c) != 0) {
            // left/right cycles the value of an option item
            int option = item >> 4 & 0x7f;
            // An option's value count is stored in the slot right after its value and must be
            // positive for the wrap to work.
            int value = options[option];
            int valueCount = options[option + 1];
            if ((keyStates[4] & 0x2008) != 0) {
                value = (value + 1) % valueCount;
            } else if (--value < 0) {
                value = valueCount - 1;
            }
            options[option] = value;
            // Changing option 4 starts sound at value 1 and stops it at any other value.
            if (option == 4) {
                if (value == 1) {
                    Sound.play(0, false);
                } else {
                    Sound.stop();
                }
            }
        }
        if (updateSoftkey) {
            // The left softkey label shows only for entries that are not option items.
            if ((menuItemData[menuItems[menuIndex] * 3 + 2] & 3) != 1) {
                leftSoftkey = 301;
                return;
            }
            leftSoftkey = -1;
        }
    }

    private static final boolean cyclePage(int pageCount) {
        if ((keyStates[4] & 0x280c) != 0) {
            if ((keyStates[4] & 0x2008) != 0) {
                if (++page == pageCount) {
                    page = 0;
                }
            } else if (--page < 0) {
                page = pageCount - 1;
            }
            return true;
        }
        return false;
    }

    private static final void fillPageMenu(int itemCount, int itemId) {
        int first = page * itemCount;
        // current is the current round's position on this page. Entries after it get item 103, and
        // the entry at it is selected and indented by 20. For example, with 8 entries per page on
        // page 1 and currentRound 10, current is 2.
        int current = currentRound - first;
        menuIndex = 0;
        for (int n = 0; n < itemCount; n++) {
            menuItemOffsets[n] = 0;
            if (n > current) {
                menuItems[n] = 103;
            } else {
                if (n == current) {
                    menuIndex = n;
                    menuItemOffsets[menuIndex] = 20;
                }
                menuItems[n] = (short) itemId;
            }
            menuLabels[n] = teamNames[first + n];
        }
        // If the current round lies before this page nothing is selected. If it lies past this
        // page, the first entry is selected and indented.
        if (current < 0) {
            menuIndex = menuCount;
        } else if (current >= itemCount) {
            menuIndex = 0;
            menuItemOffsets[menuIndex] = 20;
        }
        if (itemCount > 7) {
            if (menuIndex >= 7 && menuIndex < menuCount) {
                listTop = menuIndex - 7 + 1;
            } else {
                listTop = 0;
            }
            listBottom = listTop + 7;
        }
        leftSoftkey = -1;
    }

    private static final void drawTable(int rows, int top) {
        // Each row is 24 pixels high. Seven 20-pixel stat columns start at x 36 and end at 36 +
        // 140 = 176, the full width.
        int tableHeight = rows * 24;
        drawPanel(0, 0, top, 176, 10, false);
        screenGraphics.setColor(2236962);
        screenGraphics.fillRect(0, top + 12, 176, tableHeight);
        screenGraphics.setColor(13369361);
        screenGraphics.fillRect(0, top + 12, 176, 1);
        // Once every round is played the header shows roundCount rather than currentRound + 1,
        // which would run past it.
        if ((leagueFlags & 1) != 0 && currentRound >= roundCount) {
            int columnX = 0;
            textLengths[0] = 0;
            appendText(0, 99);
            appendChar(0, 1);
            appendString(0, 1, String.valueOf(roundCount));
            drawTextBuffer(0, 2, top + 6, 6, 0);
        } else {
            int columnX = 0;
            textLengths[0] = 0;
            appendText(0, 99);
            appendChar(0, 1);
            appendString(0, 1, String.valueOf(currentRound + 1));
            drawTextBuffer(0, 2, top + 6, 6, 0);
        }
        int columnX = 36;
        for (int column = 0; column < 7; column++) {
            drawText(tableHeaderIds[column], columnX + 10, top + 6, 3, 0);
            if ((column & 1) != 0) {
                screenGraphics.setColor(7829367);
            } else {
                screenGraphics.setColor(13421772);
            }
            screenGraphics.fillRect(columnX, top + 13, 20, tableHeight);
            columnX += 20;
        }
        int rowY = top + 13;
        for (int row = 0; row < rows; row++) {
            int entry = listTop + row;
            String number;
            // With bit 0 of leagueFlags set, numbering restarts at 1 every four rows: 1 to 4, then
            // 1 to 4 again.
            if ((leagueFlags & 1) != 0) {
                number = String.valueOf((listTop + row & 3) + 1);
            } else {
                number = String.valueOf(listTop + row + 1);
            }
            drawString(new StringBuffer().append(number).append('.').toString(), 14, rowY + 15, 40);
            drawFlag(15, rowY + 2, teamInfo[tableOrder[entry] * 3 + 1], 0);
            drawString(teamNames[tableOrder[entry]], 23, rowY + 15, 17);
            int cellX = 36;
            for (int column = 0; column < 7; column++) {
                // highlight the player's own team
                if (tableOrder[entry] == playerTeam) {
                    if ((column & 1) != 0) {
                        screenGraphics.setColor(7838122);
                    } else {
                        screenGraphics.setColor(10083822);
                    }
                    screenGraphics.fillRect(cellX, rowY, 20, 24);
                    screenGraphics.setColor(2236962);
                }
                // Each team has seven stat shorts, and its flag index is the second of its three
                // teamInfo ints.
                drawString(String.valueOf(tableStats[tableOrder[entry] * 7 + column]), cellX + 10, rowY + 12, 3);
                cellX += 20;
            }
            screenGraphics.setColor(2236962);
            screenGraphics.fillRect(36, rowY + 23, 176, 1);
            rowY += 24;
        }
        int bottom = rowY;
        screenGraphics.setColor(6710869);
        screenGraphics.fillRect(0, bottom, 176, 3);
        screenGraphics.setColor(15658734);
        screenGraphics.fillRect(0, bottom + 1, 176, 1);
    }

    public static final void drawSoftkeys() {
        if (rightSoftkey != -1) {
            screenGraphics.drawImage(softkeyImage, 176, 204, 40);
            drawText(rightSoftkey, 171, 206, 40, 0);
        }
        if (leftSoftkey != -1) {
            // The left softkey uses the right one's graphic mirrored (transform 2), anchored
            // bottom-left instead of bottom-right.
            screenGraphics.drawRegion(softkeyImage, 0, 0, 50, 11, 2, 0, 204, 36);
            drawText(leftSoftkey, 5, 206, 36, 0);
        }
    }

    private static void handleSoftkeys() {
        // menuAction 0 is read by handleMenu as a selection and 1 as going back.
        if (leftSoftkey != -1 && (keyStates[4] & 0x1030) != 0) {
            menuAction = 0;
        }
        if (rightSoftkey != -1 && (keyStates[4] & 0x40) != 0) {
            menuAction = 1;
        }
    }

    /**
     * The first matching bit group decides the result, checked from bit 0 upward. No matching bits
     * also yields 0.
     */
    private static final int positionGroup(int positionBits) {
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

    public static final void swapPlayers(int first, int second) {
        Player player;
        (player = players[first]).slot = second;
        players[second].slot = first;
        players[first] = players[second];
        players[second] = player;
    }

    private static final void loadCupImage(int offset, int length, int wonTitle, int title, boolean won) {
        cupImage = loadImage(offset, length);
        if (won) {
            titleTextId = wonTitle;
            return;
        }
        titleTextId = title;
    }

    private static final void loadCupTrophy(boolean won) {
        int trophyBit = 0;
        openResource("/k");
        // The special cup sets no trophy bit, and its image is not loaded again once
        // specialCupLoaded is set.
        if (gameMode == 1024 && specialCupUnlocked) {
            if (!specialCupLoaded) {
                cupImage = loadImage(20233, 2316);
            }
        } else {
            switch (competition) {
                case 0:
                    if (gameMode == 256) {
                        loadCupImage(5208, 1270, 69, 257, won);
                        trophyBit = 256;
                        break;
                    }
                    loadCupImage(17447, 1251, 71, 361, won);
                    trophyBit = 16384;
                    break;
                case 1:
                    if (gameMode == 256) {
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
                        int slot = competition - 6;
                        if (gameMode == 512) {
                            loadCupImage(13139, 1162, slot + 58, slot + 89, won);
                            trophyBit = 0 | 4 << slot;
                            break;
                        }
                        if (competition == 6) {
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
        // A trophy bit is recorded only for a won cup. An unknown competition leaves both the bit
        // and cupImage unchanged.
        if (won) {
            trophyFlags |= trophyBit;
        }
        closeResource();
    }

    private static final void selectModeTitle() {
        switch (gameMode) {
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

    private static final void assignTeam(int side, int team) {
        sideTeams[side] = new int[5];
        for (int n = 0; n < 5; n++) {
            sideTeams[side][n] = teamTable[team * 5 + n];
        }
        sideNames[side << 1] = teamNames[team << 1];
        sideNames[(side << 1) + 1] = teamNames[(team << 1) + 1];
        createFlag(side);
    }

    private static void createFlag(int side) {
        if (teamFlags == null) {
            teamFlags = new Image[2];
        }
        teamFlags[side] = cropFrame(flagSheet, sideTeams[side][1], 17, 11, 9);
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
        unpackResource();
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
                formationInfo[infoPos++] = resourceData[pos++];
                formationInfo[infoPos++] = resourceData[pos++];
                formationInfo[infoPos] = resourceData[pos++];
                readCount = 1;
                continue;
            }
            formationCounts[group] = resourceData[pos++];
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
            formationData[n++] = resourceData[pos++];
        }
        closeResource();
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

    // builds x, y and role bit for the goalkeeper and ten field players
    private static final int[] buildFormation(int side) {
        int[] formation = new int[33];
        int index = formationIndex(sideTeams[side][2]);
        int pos = 0;
        pos++;
        // The goalkeeper is fixed at (-34, 0) with role bit 1. Only the ten field players come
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

    private static final void setupScrollText(int slot, int textId, int x, int maxWidth, int count, boolean fitToText) {
        // Each slot takes seven ints: text id, y, current x, anchor, total width, left edge, and
        // box width minus one.
        int base = slot * 7;
        scrollTexts[base] = textId;
        scrollTexts[base + 4] = textWidth(textId);
        scrollTexts[base + 5] = x + 1;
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
            scrollTexts[base + 1] = textY;
            for (int n = 1; n < count; n++) {
                // Consecutive text ids are joined with an 8-pixel gap between parts.
                scrollTexts[base + 4] += 8 + textWidth(textId + n);
            }
            // Text too wide for its box starts one pixel inside the left edge and is scrolled
            // later. Otherwise it is centred in the box.
            if (scrollTexts[base + 4] > maxWidth) {
                boxWidth = maxWidth;
                scrollTexts[base + 2] = scrollTexts[base + 5] + 1;
            } else {
                if (fitToText) {
                    boxWidth = scrollTexts[base + 4] + 10;
                } else {
                    boxWidth = maxWidth;
                }
                scrollTexts[base + 2] = scrollTexts[base + 5] + (boxWidth - scrollTexts[base + 4] >> 1);
            }
            scrollTexts[base + 3] = 0x10 | anchor;
        } else {
            scrollTexts[base + 1] = textY;
            if (scrollTexts[base + 4] > maxWidth) {
                boxWidth = maxWidth;
                scrollTexts[base + 2] = scrollTexts[base + 5] + 1;
                scrollTexts[base + 3] = 17;
            } else {
                if (fitToText) {
                    boxWidth = scrollTexts[base + 4] + 10;
                } else {
                    boxWidth = maxWidth;
                }
                scrollTexts[base + 2] = x + (boxWidth >> 1);
                scrollTexts[base + 3] = 2 | anchor;
            }
        }
        scrollTexts[base + 6] = boxWidth - 1;
        // Scrolling waits 30 calls before the first step.
        scrollDelay = 30;
    }

    // moves a text that is wider than its box one pixel left, wrapping around
    private static final void scrollText(int slot) {
        int base = slot * 7;
        if (scrollTexts[base + 4] > scrollTexts[base + 6]) {
            if (scrollDelay == 0) {
                int textX = scrollTexts[base + 2];
                textX--;
                // Once the text's right end passes the box's left edge, it restarts at the box's
                // right edge.
                if (textX + scrollTexts[base + 4] < scrollTexts[base + 5] + 1) {
                    textX = scrollTexts[base + 5] + scrollTexts[base + 6];
                }
                scrollTexts[base + 2] = textX;
                return;
            }
            scrollDelay--;
        }
    }

    private static final void rebuildPlayers() {
        createPlayers();
        sideFormations[0] = buildFormation(0);
        sideFormations[1] = buildFormation(1);
    }

    private static final void loadTrophyImage() {
        openResource("/k");
        // Shows the stored trophy only if bit page of trophyFlags is set, and a fixed placeholder
        // image otherwise.
        if ((trophyFlags & 1 << page) != 0) {
            cupImage = loadImage(trophyOffsets[page][0], trophyOffsets[page][1]);
        } else {
            cupImage = loadImage(22549, 212);
        }
        closeResource();
    }

    /**
     * Applies only in mode 8. It returns true when the challenge ended and screen 83 was opened.
     */
    public static final boolean checkChallenge(boolean matchOver) {
        if (8 == gameMode) {
            if (matchOver) {
                // Success requires the low two bits of Match.flags to equal humanSide.
                if (humanSide == (Match.flags & 3)) {
                    switch (challengeType) {
                        case 1:
                        case 2:
                        case 3:
                            // Types 1-3 need at least 2, 3 or 4 goals, and type 4 a lead of at
                            // least 3. Any other type counts as won.
                            challengeWon = challengeType - 1 + 2 <= Match.scores[0];
                            break;
                        case 4:
                            challengeWon = 3 <= Match.scores[0] - Match.scores[1];
                            break;
                        default:
                            challengeWon = true;
                            break;
                    }
                } else {
                    challengeWon = false;
                }
                openScreen(83);
                return true;
            }
            // Exceeding the time limit ends the challenge as lost, even while the match continues.
            if (timeLimit < Match.time) {
                challengeWon = false;
                openScreen(83);
                return true;
            }
        }
        return false;
    }

    // reads a list of keys and maps each key to its position, -1 elsewhere
    private static final void loadIndexMap(byte[] map, int offset, int length) {
        readResource(offset, length);
        for (int n = 0; n < map.length; n++) {
            map[n] = -1;
        }
        // The map must be longer than the largest key byte. With duplicate keys the last position
        // wins, and positions above 127 wrap to negative bytes.
        for (int n = 0; n < length; n++) {
            map[resourceData[n] & 0xff] = (byte) n;
        }
    }

    public static final void setFont(FontSprite newFont, byte[] newCharFrames) {
        font = newFont;
        charFrames = newCharFrames;
        fontHeight = newFont.frameHeight(0, 0);
    }

    public static final int charWidth(char ch) {
        // charFrames is indexed by character code, so the character must be within its length.
        return font.frameWidth(0, charFrames[ch]);
    }
}
