import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static short[][] textBuffers = new short[2][60];
    private static int[] textLengths = new int[2];
    private static boolean layoutReady = false;
    private static int frameCounter;
    private static Image backgroundImage;
    private static Image logoImage;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static Image overlayImage;
    private static int[] layoutData;
    private static final int[] cupFixtureValues;
    private static final String[] labelStrings;
    private static final int[] leagueFixtureValues;
    public static final int[] options;
    private static MIDlet midlet;
    public static Graphics graphics;
    public static boolean repaintNeeded;
    private static String statusText;
    private static Image cachedImage;
    public static Image screenImage;
    public static Image[] images;
    private static InputStream resourceStream;
    public static byte[] resourceData;
    private static int unlockFlags;
    private static byte languageIndex;
    private static short bestScore;
    private static byte savedGameFlags;
    public static byte difficulty;
    private static int cupProgress;
    private static int leagueProgress;
    private static int superCupProgress;
    private static int uefaProgress;
    private static int[] resourceOffsets;
    public static int competitionType;
    private static byte selectedTeam;
    private static int[] buttonRects;
    private static BitmapFont font;
    private static byte[] glyphIndex;
    public static int fontHeight;
    private static int playerTeamSlot;
    private static int round;
    private static int roundCount;
    private static int groupShift;
    /**
     * Three ints per team: a resource offset, the byte at that offset, and five 4-bit skills
     * packed into 24 bits.
     */
    private static int[] teams;
    private static int teamCount;
    private static int extraTeams;
    private static int totalTeams;
    private static short[] results;
    private static byte[] teamOrder;
    public static byte[] matchData;
    private static byte[] scheduleData;
    private static int matchIndex;
    private static byte modeFlags;
    private static boolean matchPlayed;
    private static int matchesPerRound;
    private static byte[] groupTable;
    private static int[] teamPoints;
    private static boolean reversedOrder;
    private static boolean finalReached;
    private static int[] pendingResults;
    public static short competition;
    private static String[] teamNames;
    private static int teamPoolSize;
    public static int selectedSlot;
    public static int[][] slotData;
    private static int[] fixtureData;
    private static short eventSeason;
    private static int[] eventScores;
    private static String[] eventNames;

    /**
     * Gives the pixel width of text as drawString lays it out; null or empty text gives 0.
     * Example: glyphs 6 and 5 pixels wide measure 6 + 5 - 1 = 10.
     */
    public static final int textWidth(String text) {
        if (text == null) {
            return 0;
        }
        int length;
        if ((length = text.length()) == 0) {
            return 0;
        }
        char[] chars = new char[length];
        text.getChars(0, length, chars, 0);
        int width = 0;
        int index = length;
        while (index-- > 0) {
            char ch;
            if ((ch = chars[index]) != ' ' && ch != '|') {
                byte glyph;
                // Characters with no glyph (-1) use the glyph at index 90 instead.
                if ((glyph = glyphIndex[ch]) == -1) {
                    glyph = glyphIndex[90];
                }
                width += font.frameWidth(0, glyph);
                continue;
            }
            // spaces and line breaks are 4 pixels wide
            width += 4;
        }
        // glyphs overlap by one pixel
        return width - (length - 1);
    }

    private static final String[] loadStrings(char name, int count) {
        String[] strings = new String[count];
        DataInputStream stream = new DataInputStream(GameMidlet.instance.getClass()
                .getResourceAsStream(new StringBuffer().append('/').append(String.valueOf(name)).toString()));
        int index = 0;
        while (index < count) {
            try {
                strings[index] = stream.readUTF();
                index++;
            } catch (Throwable e1) {
                // Fails as a whole: if any of the count strings cannot be read, it returns null
                // rather than a partial array.
                return null;
            }
        }
        return strings;
    }

    // Counts the lines of a text; lines are always separated by '|'.
    private static final int countLines(String text, char delimiter) {
        // A text with no '|' still counts as one line, so "" gives 1 and "a|b|c" gives 3.
        int count = 0;
        int pos = 0;
        do {
            pos = text.indexOf(124, pos);
            count++;
            if (pos != -1) {
                pos++;
            }
        } while (pos != -1);
        return count;
    }

    private static int textBlockHeight(String text) {
        // Lines are 4 pixels apart with no gap after the last. Example: 3 lines at fontHeight 10
        // give 3 * 14 - 4 = 38.
        return countLines(text, '|') * (fontHeight + 4) - 4;
    }

    private static final void drawButton(int index) {
        // Each button takes seven ints in buttonRects; only the first four, the box bounds, are
        // used here.
        int base = index * 7;
        drawBox(buttonRects[base], buttonRects[base + 1], buttonRects[base + 2], buttonRects[base + 3], index, 16777215);
    }

    private static void drawTextBlock(String text, char delimiter, int x, int y, int anchor, int reserved) {
        int lines = countLines(text, '|');
        int length = text.length();
        int start = 0;
        // A block centred with 0x42 moves up by half its height, and one anchored with 0x20 moves
        // up by all of it, so later lines hang below the first.
        if ((anchor & 0x42) != 0) {
            y -= lines * fontHeight + (lines - 1 << 2) >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= lines * fontHeight + (lines - 1 << 2);
        }
        // Bits 0x32 are cleared and 0x10 is added below, so each line is drawn from its top while
        // keeping the block's horizontal anchor.
        int lineAnchor = anchor ^ anchor & 0x32;
        graphics.setClip(0, 0, 176, 204);
        int end;
        // Drawing stops once a line starts at or below 204, and lines wholly above 0 are skipped.
        for (; start < length && y < 204; start = end + 1, y += fontHeight + 4) {
            if ((end = text.indexOf(124, start)) == -1) {
                end = length;
            }
            if (y + fontHeight >= 0) {
                drawString(text.substring(start, end), x, y, lineAnchor | 0x10);
            }
        }
        graphics.setClip(0, 0, 176, 204);
    }

    public static final void drawString(String text, int x, int y, int anchor) {
        int length;
        char[] chars = new char[length = text.length()];
        // per character: glyph index (-1 for blanks) and advance width
        int[][] glyphs = new int[length][2];
        int totalWidth = 0;
        text.getChars(0, length, chars, 0);
        for (int index = 0; index < length; index++) {
            if (chars[index] != ' ' && chars[index] != '|') {
                byte glyph;
                if ((glyph = glyphIndex[chars[index] & 0xff]) == -1) {
                    glyph = glyphIndex[90];
                }
                glyphs[index][0] = glyph;
                glyphs[index][1] = font.frameWidth(0, glyph);
                totalWidth += glyphs[index][1];
            } else {
                glyphs[index][0] = -1;
                glyphs[index][1] = 4;
                totalWidth += 4;
            }
        }
        int width = totalWidth - (length - 1);
        // 0x42 centres and 0x20 bottom-aligns vertically; 1 centres and 8 right-aligns
        // horizontally. The width already subtracts the one-pixel overlap between glyphs.
        if ((anchor & 0x42) != 0) {
            y -= fontHeight >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= fontHeight;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        for (int index = 0; index < length; index++) {
            if (glyphs[index][0] != -1) {
                font.frame = glyphs[index][0];
                // frameOffset must be recomputed whenever frame changes, each frame spanning 4 *
                // partsPerFrame entries.
                font.frameOffset = font.frameBase + font.frame * (4 * font.partsPerFrame);
                font.draw(x, y, 0, false);
            }
            // Advancing by width - 1 gives the same overlap that textWidth subtracts.
            x += glyphs[index][1] - 1;
        }
    }

    private static final byte[] buildConfig() {
        int versionHash = midlet.getAppProperty("MIDlet-Version").hashCode();
        byte[] bs;
        (bs = new byte[21])[0] = (byte) (versionHash >> 24);
        bs[1] = (byte) (versionHash >> 16);
        bs[2] = (byte) (versionHash >> 8);
        bs[3] = (byte) versionHash;
        bs[4] = languageIndex;
        // options[8] goes into bit 0, options[6] into bit 1, options[2] from bit 2 and options[0]
        // from bit 4. options[2] must stay below 4, or its bits run into those of options[0].
        bs[6] = (byte) (options[8] + (options[6] << 1) + (options[2] << 2) + (options[0] << 4));
        bs[7] = difficulty;
        bs[8] = selectedTeam;
        bs[9] = (byte) unlockFlags;
        bs[10] = savedGameFlags;
        // Each progress value and bestScore keeps only its low 16 bits, big-endian. unlockFlags
        // keeps only its low 8 bits.
        bs[11] = (byte) (cupProgress >> 8);
        bs[12] = (byte) cupProgress;
        bs[13] = (byte) (leagueProgress >> 8);
        bs[14] = (byte) leagueProgress;
        bs[15] = (byte) (superCupProgress >> 8);
        bs[16] = (byte) superCupProgress;
        bs[17] = (byte) (uefaProgress >> 8);
        bs[18] = (byte) uefaProgress;
        bs[19] = (byte) (bestScore >> 8);
        bs[20] = (byte) bestScore;
        return bs;
    }

    public static final void saveConfig() {
        saveRecord("cnf", buildConfig(), 21);
    }

    private static final void saveEventRecord() {
        byte[] bs;
        (bs = new byte[262])[0] = (byte) round;
        bs[1] = (byte) (eventSeason >> 8);
        bs[2] = (byte) eventSeason;
        int slotValue = slotData[selectedSlot][3];
        bs[3] = (byte) (slotValue >> 16);
        bs[4] = (byte) (slotValue >> 8);
        bs[5] = (byte) slotValue;
        // 16 three-byte scores, followed by length-prefixed names
        int scorePos = 6;
        // Names start after 6 header bytes and 16 three-byte scores (6 + 48 = 54). The 16 length
        // bytes and all name bytes must fit in the remaining 208 bytes, or arraycopy throws.
        int namePos = 54;
        for (int index = 0; index < 16; index++) {
            int score = eventScores[index];
            bs[scorePos++] = (byte) (score >> 16);
            bs[scorePos++] = (byte) (score >> 8);
            bs[scorePos++] = (byte) score;
            int length;
            if (eventNames[index] != null) {
                byte[] bytes;
                // getBytes uses the platform default encoding, and the length is kept in a single
                // byte.
                length = (bytes = eventNames[index].getBytes()).length;
                bs[namePos++] = (byte) length;
                System.arraycopy(bytes, 0, bs, namePos, length);
            } else {
                // A missing name is stored as a zero length byte.
                namePos++;
                length = 0;
            }
            namePos += length;
        }
        saveRecord("et", bs, 262);
        // The config is saved again so that flag 0x20 records that the event record exists.
        savedGameFlags |= 0x20;
        saveConfig();
    }

    private static final void deleteEventRecord() {
        // The event flag and unlock bit 4 are cleared first. A failed delete, such as for a
        // missing store, is ignored and the config is saved anyway.
        savedGameFlags &= ~0x20;
        unlockFlags &= ~4;
        String storeName = "et";
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Throwable e1) {}
        saveConfig();
    }

    private static final byte[] buildFixtureRecord(boolean cup) {
        byte[] bs = new byte[25];
        openResource("/m");
        readResource(1290, 911);
        finishResourceRead();
        teamPoolSize = resourceData[resourceOffsets[0]] & 0xff;
        int pos = resourceOffsets[0] + 1;
        openResource("/o");
        loadResourceRange(0, 23180);
        finishResourceRead();
        int[] picked = new int[5];
        int[] choices = new int[5];
        // The five draws may repeat.
        for (int index = 0; index < 5; index++) {
            choices[index] = Rng.nextInt(teamPoolSize);
        }
        int count = 0;
        for (int team = 0; team < teamPoolSize; team++) {
            for (int index = 0; index < 5; index++) {
                if (choices[index] == team) {
                    // Picks come out in ascending team order, not in the order drawn, and a team
                    // drawn twice yields two entries.
                    picked[count++] = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
                }
            }
        }
        releaseResourceData();
        int out = 0;
        // Five 5-byte entries: an index, a 16-bit picked value and a 16-bit value from the cup or
        // league table. This makes 25 bytes, the layout loadFixtureRecord reads.
        for (int index = 0; index < 5; index++) {
            bs[out] = (byte) index;
            bs[out + 1] = (byte) (picked[index] >> 8);
            bs[out + 2] = (byte) picked[index];
            if (cup) {
                bs[out + 3] = (byte) (cupFixtureValues[index] >> 8);
                bs[out + 4] = (byte) cupFixtureValues[index];
            } else {
                bs[out + 3] = (byte) (leagueFixtureValues[index] >> 8);
                bs[out + 4] = (byte) leagueFixtureValues[index];
            }
            out += 5;
        }
        return bs;
    }

    private static final void loadFixtureRecord(boolean cup) {
        byte[] bs;
        if (cup) {
            bs = loadRecord("fgc");
        } else {
            bs = loadRecord("fkc");
        }
        fixtureData = new int[15];
        int out = 0;
        for (int pos = 0; pos < 25; pos += 5) {
            // The index byte is read signed; the two 16-bit fields are read unsigned and
            // big-endian.
            fixtureData[out] = bs[pos];
            fixtureData[out + 1] = ((bs[pos + 1] & 0xff) << 8) + (bs[pos + 2] & 0xff);
            fixtureData[out + 2] = ((bs[pos + 3] & 0xff) << 8) + (bs[pos + 4] & 0xff);
            out += 3;
        }
    }

    private static final void setupCompetition(byte flagsOverride) {
        matchPlayed = false;
        matchIndex = 0;
        groupShift = 0;
        extraTeams = 0;
        modeFlags = 0;
        pendingResults = null;
        int count;
        int resultCount;
        // Competitions 512 and 2048 take the cup-style branch; every other code builds a
        // round-robin table.
        if ((competition & 0xa00) != 0) {
            int resultsPerTeam;
            if (competitionType < 6) {
                modeFlags |= 1;
                switch (competitionType) {
                    case 3:
                        count = 16;
                        roundCount = 6;
                        matchesPerRound = 2;
                        groupShift = 3;
                        break;
                    case 4:
                        count = 32;
                        roundCount = 10;
                        matchesPerRound = 1;
                        groupShift = 6;
                        modeFlags |= 6;
                        break;
                    case 5:
                        count = 48;
                        extraTeams = 8;
                        roundCount = 11;
                        matchesPerRound = 1;
                        groupShift = 6;
                        modeFlags |= 6;
                        break;
                    default:
                        count = 32;
                        roundCount = 7;
                        matchesPerRound = 3;
                        groupShift = 3;
                        break;
                }
                // -1 keeps the flags derived above. Any other value replaces them entirely,
                // including bit 1, which picks the group layout over the knockout one.
                if (flagsOverride != -1) {
                    modeFlags = flagsOverride;
                }
                if ((modeFlags & 1) != 0) {
                    resultsPerTeam = 7;
                    teamCount = count;
                    teamOrder = new byte[count];
                    int index = teamCount;
                    while (index-- > 0) {
                        teamOrder[index] = (byte) index;
                    }
                    if ((modeFlags & 2) != 0) {
                        // A group table is kept only when bit 2 is set, 18 bytes per group of
                        // four.
                        groupTable = new byte[(teamCount >> 2) * 18];
                    }
                    options[10] = 0;
                } else {
                    resultsPerTeam = 3;
                    // Knockout play keeps half the entrants plus the extra teams, then folds
                    // extraTeams to zero. Example: 48 entrants and 8 extra give 32.
                    count = (count >> 1) + extraTeams;
                    extraTeams = 0;
                    if ((modeFlags & 0x20) != 0) {
                        // With flag 0x20 the field halves each round after groupShift and stops
                        // halving two rounds before the end. Example: 16 teams, groupShift 3 and
                        // round 4 leave 16 >> 1 = 8.
                        if (round >= roundCount - 2) {
                            teamCount = count >> roundCount - 2 - groupShift;
                        } else {
                            teamCount = count >> round - groupShift;
                        }
                        teamOrder = new byte[teamCount];
                    } else {
                        teamCount = count;
                    }
                    if ((modeFlags & 4) == 0) {
                        options[10] = 1;
                    } else {
                        options[10] = 0;
                    }
                }
            } else {
                resultsPerTeam = 3;
                count = 16;
                teamCount = 16;
                roundCount = 4;
                matchesPerRound = 3;
                options[10] = 1;
            }
            // Results hold seven values per team in group and table play, and three in knockout
            // play.
            resultCount = count * resultsPerTeam;
        } else {
            if (competition == 1024) {
                count = 16;
                // 16 teams at seven results each.
                resultCount = 112;
                roundCount = 15;
                reversedOrder = false;
                teamPoints = new int[16];
                teamOrder = new byte[16];
                int index = 16;
                while (index-- > 0) {
                    teamOrder[index] = (byte) index;
                }
                finalReached = false;
            } else {
                if (competitionType >= 6) {
                    count = 20;
                    roundCount = 38;
                    modeFlags |= 4;
                } else {
                    count = 16;
                    roundCount = 15;
                }
                resultCount = count * 7;
                teamOrder = new byte[count];
                int index = count;
                while (index-- > 0) {
                    teamOrder[index] = (byte) index;
                }
            }
            teamCount = count;
            matchesPerRound = 0;
            options[10] = 0;
        }
        // teams holds three ints per team, for the teams plus any extra ones. totalTeams is fixed
        // here, and later loops rely on it.
        teams = new int[(totalTeams = count + extraTeams) * 3];
        results = new short[resultCount];
    }

    private static final void clearCompetition() {
        // teamNames is left as is; loadTeamNames reads names only while it is null.
        teams = null;
        results = null;
        teamOrder = null;
        matchData = null;
        scheduleData = null;
        groupTable = null;
        teamPoints = null;
        pendingResults = null;
        modeFlags = 0;
        finalReached = false;
        reversedOrder = false;
    }

    private static final int menuIndexForCompetitionType() {
        // Returns -1 for types that have no menu entry.
        switch (competitionType) {
            case 0:
            case 2:
                return 0;
            case 3:
                return 8;
            case 6:
                return 2;
            case 7:
                return 1;
            case 8:
                return 4;
            case 9:
                return 3;
            default:
                return -1;
        }
    }

    private static final void copyTeam(int from, int to, String[] names, int[] data, int playerIndex) {
        // Tracks the player's team so playerTeamSlot stays correct after reordering.
        if (from == playerIndex) {
            playerTeamSlot = to;
        }
        names[to] = teamNames[from];
        int source = from * 3;
        int target = to * 3;
        data[target] = teams[source];
        data[target + 1] = teams[source + 1];
        data[target + 2] = teams[source + 2];
    }

    private static final void setTeams(int count, String[] names, int[] data) {
        // Keeps the given arrays by reference and clears extraTeams; results are new, three per
        // team.
        teamCount = count;
        extraTeams = 0;
        totalTeams = teamCount + extraTeams;
        teamNames = names;
        teams = data;
        results = new short[count * 3];
    }

    private static final String readTeamName(int offset) {
        try {
            offset += 149;
            // A 2-byte block length sits at offset+149, and the name follows that block. The + 2
            // keeps the UTF string's own 2-byte length prefix, which readUTF needs.
            int start = offset + (((resourceData[offset] & 0xff) << 8 | resourceData[offset + 1] & 0xff) + 2);
            int length = ((resourceData[start] & 0xff) << 8 | resourceData[start + 1] & 0xff) + 2;
            return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceData, start, length)));
        } catch (Throwable e1) {
            // Any read past the data, or bad encoding, yields null instead of a name.
            return null;
        }
    }

    private static final void loadTeamNames() {
        // Names load once, so an array already set by setTeams or loadCompetition is kept.
        if (teamNames != null) {
            return;
        }
        openResource("/o");
        readResource(0, 23180);
        finishResourceRead();
        teamNames = new String[totalTeams];
        for (int index = 0; index < totalTeams; index++) {
            teamNames[index] = readTeamName(teams[index * 3]);
        }
        releaseResourceData();
    }

    private static final void simulateMatch(int home, int away, int[] out) {
        int homeStats = teams[home * 3 + 2];
        int awayStats = teams[away * 3 + 2];
        // Each strength starts at 5 and adds five 4-bit skills, so it lies between 5 and 80 and
        // the roll range is never zero.
        int homeStrength = 5;
        int awayStrength = 5;
        // five 4-bit skill values per team
        for (int shift = 0; shift < 5; shift++) {
            homeStrength += homeStats >> (shift << 2) & 0xf;
            awayStrength += awayStats >> (shift << 2) & 0xf;
        }
        int bonus;
        if (Rng.nextInt(6) == 5) {
            bonus = Rng.nextInt(3);
        } else {
            bonus = 0;
        }
        int roll;
        int awayGoals;
        int homeGoals;
        // The roll spans one and a half times the combined strength. Below homeStrength is a home
        // win, below the sum is an away win, and the remaining third is a draw. Example: strengths
        // 40 and 20 give a range of 90 with cut points at 40 and 60.
        if ((roll = Rng.nextInt(homeStrength + awayStrength + (homeStrength + awayStrength >> 1))) < homeStrength) {
            // The loser's score comes from nextInt(2), and the winner always scores at least one
            // more. The occasional bonus only widens the winner's margin.
            homeGoals = (awayGoals = Rng.nextInt(2)) + 1 + Rng.nextInt(3 - awayGoals + bonus);
        } else if (roll < homeStrength + awayStrength) {
            awayGoals = (homeGoals = Rng.nextInt(2)) + 1 + Rng.nextInt(3 - homeGoals + bonus);
        } else {
            awayGoals = homeGoals = Rng.nextInt(2);
        }
        out[0] = homeGoals;
        out[1] = awayGoals;
        // Goals are added with ++ to out[4..6] for home and out[7..9] for away. The caller must
        // pass at least 10 zeroed entries, and out[2] and out[3] are not written.
        if (homeGoals != 0) {
            while (homeGoals-- > 0) {
                out[4 + Rng.nextInt(3)]++;
            }
        }
        if (awayGoals != 0) {
            int remaining = awayGoals;
            while (remaining-- > 0) {
                out[7 + Rng.nextInt(3)]++;
            }
        }
    }

    private static final void deleteCompetitionRecords(boolean all) {
        // Each competition code has its own store, savedGameFlags bit and progress counter, and
        // all resets every one. A missing store is ignored.
        if (competition == 512 || all) {
            savedGameFlags &= ~2;
            cupProgress = 0;
            String storeName = "cup";
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Throwable e1) {}
        }
        if (competition == 256 || all) {
            savedGameFlags &= ~1;
            leagueProgress = 0;
            String storeName = "lg";
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Throwable e1) {}
        }
        if (competition == 1024 || all) {
            savedGameFlags &= ~4;
            superCupProgress = 0;
            String storeName = "sc";
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Throwable e1) {}
        }
        if (competition == 2048 || all) {
            savedGameFlags &= ~8;
            uefaProgress = 0;
            String storeName = "uefa";
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Throwable e1) {}
        }
        saveConfig();
    }

    // Builds the round label in text buffer 0.
    private static final String buildRoundLabel(int roundNumber, int groupRounds, String text) {
        // Only the group-stage branch inserts text. Every branch writes into buffer 0 and returns
        // an empty string.
        if ((modeFlags & 1) != 0 && round < groupRounds) {
            appendMessage(0, 79);
            appendSpaces(0, 1);
            appendMessage(0, 99);
            markPosition(0, textLengths[0] - 2);
            insertString(0, textLengths[0] - 1, text);
            return "";
        }
        if (roundNumber == 1) {
            appendMessage(0, 74);
            return "";
        }
        if ((modeFlags & 4) != 0) {
            appendString(0, "1");
            appendSpaces(0, 17);
            appendString(0, String.valueOf(roundNumber));
            appendSpaces(0, 2);
            appendMessage(0, 74);
            if ((modeFlags & 8) != 0) {
                appendSpaces(0, 1);
                appendMessage(0, 78);
                return "";
            }
            appendSpaces(0, 1);
            appendMessage(0, 77);
            return "";
        }
        appendString(0, "1");
        appendSpaces(0, 17);
        appendString(0, String.valueOf(roundNumber));
        appendSpaces(0, 2);
        appendMessage(0, 74);
        return "";
    }

    private static final void loadCompetition() {
        byte[] bs;
        if (competition == 512) {
            bs = loadRecord("cup");
        } else if (competition == 256) {
            bs = loadRecord("lg");
        } else if (competition == 1024) {
            bs = loadRecord("sc");
        } else {
            bs = loadRecord("uefa");
        }
        // header: type and option, round, mode flags, player slot
        competitionType = (bs[0] & 0xf0) >> 4;
        options[2] = bs[0] & 0xf;
        round = bs[1] & 0xff;
        // bs[2] is passed as the override so the saved flags win over the derived ones. A stored
        // 0xFF reads as -1 and leaves the derived flags in place.
        setupCompetition(modeFlags = bs[2]);
        playerTeamSlot = bs[3] & 0xff;
        int pos = 4;
        openResource("/o");
        readResource(0, 23180);
        finishResourceRead();
        teamNames = new String[totalTeams];
        // Each team is a 2-byte big-endian offset into the "/o" data. The name, the byte at the
        // offset and the 24-bit skills at offset+113 are all read from there, so the data must
        // stay loaded until releaseResourceData.
        for (int index = 0; totalTeams != index; index++) {
            int offset = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
            int base = index * 3;
            teams[base] = offset;
            teams[base + 1] = resourceData[offset] & 0xff;
            teams[base + 2] = (resourceData[offset + 113] & 0xff) << 16 | (resourceData[offset + 113 + 1] & 0xff) << 8 | resourceData[offset + 113 + 2] & 0xff;
            teamNames[index] = readTeamName(offset);
        }
        releaseResourceData();
        // The sections after the teams must be read in the order they were written. Cup-style
        // competitions hold group or knockout data, the others hold points and standings, and the
        // pending results come last.
        if ((competition & 0xa00) != 0) {
            if ((modeFlags & 1) != 0) {
                if ((modeFlags & 2) != 0) {
                    for (int index = 0; index < groupTable.length; index++) {
                        groupTable[index] = bs[pos++];
                    }
                }
                pos = readStandings(bs, pos);
            } else {
                if ((modeFlags & 0x20) != 0) {
                    for (int index = 0; index < teamOrder.length; index++) {
                        teamOrder[index] = bs[pos++];
                    }
                }
                for (int index = 0; totalTeams != index; index++) {
                    int base = index * 3;
                    results[base] = (short) (bs[pos++] & 0xff);
                    results[base + 1] = (short) (bs[pos++] & 0xff);
                    results[base + 2] = (short) (bs[pos++] & 0xff);
                }
            }
        } else {
            if (competition != 256) {
                for (int index = 0; teamCount != index; index++) {
                    teamPoints[index] = (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
                }
                // A marker byte of 15 reverses the order, so the last two rows count as the final
                // places below.
                if (bs[pos++] == 15) {
                    reversedOrder = true;
                }
            }
            pos = readStandings(bs, pos);
        }
        int pendingCount;
        if ((pendingCount = bs[pos++] & 0xff) != 0) {
            pendingResults = new int[pendingCount];
            for (int index = 0; pendingCount != index; index++) {
                pendingResults[index] = (bs[pos++] & 0xff) << 24 | (bs[pos++] & 0xff) << 16 | (bs[pos++] & 0xff) << 8 | bs[pos++] & 0xff;
            }
        }
        // Group standings are sorted in blocks of four teams, one block per group.
        if ((modeFlags & 1) != 0) {
            int groups = teamCount >> 2;
            for (int group = 0; groups != group; group++) {
                int first = group << 2;
                sortTeams(first, first + 4);
            }
        } else if ((competition & 0x500) != 0) {
            sortTeams(0, teamCount);
            // The final is reached only in competition 1024, on its last round, with the player in
            // the first two rows, or in the last two when the order is reversed.
            if (competition == 1024 && round == roundCount
                    && (!reversedOrder && (teamOrder[0] == playerTeamSlot || teamOrder[1] == playerTeamSlot)
                            || reversedOrder && (teamOrder[15] == playerTeamSlot || teamOrder[14] == playerTeamSlot))) {
                finalReached = true;
            }
        }
        if (competition == 2048) {
            cachedImage = null;
            initUefaView();
        }
    }

    private static final void drawPanel(int x, int y, int anchor) {
        // 8 right-aligns and 1 centres horizontally; 0x20 bottom-aligns and 2 centres vertically.
        // The panel is always 176x108.
        if ((anchor & 8) != 0) {
            x -= 176;
        } else if ((anchor & 1) != 0) {
            x -= 88;
        }
        if ((anchor & 0x20) != 0) {
            y -= 108;
        } else if ((anchor & 2) != 0) {
            y -= 54;
        }
        graphics.setColor(4144959);
        graphics.fillRect(x, y, 176, 108);
        // scanline stripes
        graphics.setColor(5789784);
        // Stripes fall on every second row, and the 2-pixel borders drawn afterwards cover the top
        // and bottom stripes.
        for (int offset = 0; offset < 106; offset += 2) {
            graphics.fillRect(x, y + offset, 176, 1);
        }
        graphics.setColor(14535884);
        graphics.fillRect(x, y, 176, 2);
        graphics.fillRect(x, y + 108 - 2, 176, 2);
    }
}
