import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static short[][] tileTable = new short[2][60];
    private static int[] slotIndex = new int[2];
    private static int currentScreen2 = 0;
    public static int levelCount = 0;
    private static boolean paused = false;
    private static Image backImage;
    private static int frameTick, frameLimit;
    private static int[] valueTable;
    private static byte[] itemCodes;
    private static final int[] creditIds;
    private static final int creditCount;
    public static final int[] counters;
    public static final int[] keyStates;
    public static Graphics graphics;
    public static Image[] spriteImages;
    private static RecordStore recordStore;
    public static byte retryCount;
    public static AudioPlayer audioPlayer;
    public static AudioPlayer bannerRight;
    public static final byte[] bannerTextLeft;
    public static final byte[] bannerTextRight;
    public static int baseValue;
    private static int currentIndex;
    private static int maxIndex;
    private static int roundLimit;
    private static int bitShift;
    private static int[] cellWeights;
    private static int playerCount;
    private static short[] cellRanks;
    private static byte[] lineup;
    private static byte decodeFlags;
    private static int codeLength;
    private static byte[] edgeWeights;
    // Entries: bits 0-19 key, bits 20-22 state, bits 23 and up a count.
    private static int[] checkTable;
    public static int lives;
    private static int eventIndex;
    public static int menuSelection;
    private static int kickTimer;
    private static int cursorIndex;
    public static short currentKey;
    public static int playerIndex;
    private static int menuPage;
    public static int activeSlot;
    public static int[][] slotData;
    private static String[] labelTable;
    private static int scrollStart, scrollEnd;
    public static int pressedIndex;
    public static int hoverIndex;
    public static Slot[] entries;


    /**
     * With 0x4 set, maxIndex only moves on every second call, because 0x8 toggles at the end of
     * each call.
     */
    private static final void advanceRound(boolean sort) {
        if((decodeFlags & 0x4) == 0 || (decodeFlags & 0x8) != 0) {
            maxIndex++;
        }
        // In the last round every flag but 0x20 is cleared.
        if(maxIndex == roundLimit - 1) {
            decodeFlags &= 0x20;
            counters[10] = 1;
        }
        if(sort) {
            // With 0x8 and 0x10 both set, the lineup is cut to half, keeping nodes whose value
            // equals maxIndex - bitShift. fixed1 holds exactly half, so at most that many may
            // match.
            if((decodeFlags & 0x18) == 0x18) {
                int half;
                int[] fixed1 = new int[half = (playerCount >> 1)];
                int items = 0;
                for(int i = 0; i < playerCount; i++) {
                    byte node;

                    if(cellRanks[(node = lineup[i]) * 3] == (maxIndex - bitShift)) {
                        fixed1[items++] = node;
                    }
                }
                lineup = new byte[half];
                int index;
                // Shuffle the kept entries into the new lineup
                for(int i = 0; i < half; i++) {
                    // A taken slot is marked -1 and drawn again, so each kept node lands exactly
                    // once.
                    do {
                        index = BitReader.readBits(half);
                    } while((lineup[i] = (byte) fixed1[index]) == -1);
                    fixed1[index] = -1;
                }
                playerCount = half;
            }
        }
        if((decodeFlags & 0x10) != 0) {
            if(maxIndex == roundLimit - 2) {
                decodeFlags &= ~0x10;
            }
        }
        if((decodeFlags & 0x4) != 0) {
            // Toggles 0x8 while 0x4 is set; otherwise 0x8 is cleared.
            decodeFlags = (byte) ((decodeFlags & ~0x8) | ((decodeFlags & 0x8) ^ 0x8));
        } else {
            decodeFlags &= ~0x8;
        }
    }


    private static final int pickColor(int index) {
        if(index == currentIndex) {
            return 0x99DDEE;
        }
        return 0xEEEEEE;
    }


    private static final void drawBits(int x, int y, int size, int node, int depth, boolean flip) {

        int lane = node;
        if((decodeFlags & 0x20) != 0) {
            lane = lineup[lane];
        }
        int excess;
        // Only the levels a node has reached are drawn. excess is how far its value is above
        // (roundLimit - bitShift) - (codeLength + 1).
        if((excess = (cellRanks[lane * 3] - ((roundLimit - bitShift) - (codeLength + 1)))) > 0) {
            graphics.setColor(0xFF0000);
            for(int i = 0; i < excess; i++) {
                // Levels past depth draw a 29-pixel run at the same point.
                if(i >= depth) {
                    if(!flip) {
                        graphics.fillRect(x, y, 29, 1);
                    } else {
                        graphics.fillRect((x - 29), y, 29, 1);
                    }
                    continue;
                }
                if(flip) {
                    x -= 7;
                }
                graphics.fillRect(x, y, 7, 1);
                if(!flip) {
                    x += 7;
                }
                // Bit i of the leaf number picks up or down at level i. The step doubles each
                // level, so lines from sibling leaves meet.
                if((node & (1 << i)) != 0) {
                    graphics.drawLine(x, y, x, (y - size));
                    y -= size;
                } else {
                    graphics.drawLine(x, y, x, (y + size));
                    y += size;
                }
                size <<= 1;
            }
        }
    }


    /**
     * Draws one half of a bracket. Height is 80 pixels at level 0 and halves per level. Children
     * get span*2 and span*2+1, so leaves are numbered top to bottom; flip offsets them by
     * 1<<depth. Example depth 2: leaves 0-3, or 4-7 when flipped.
     */
    private static final void drawTreeNode(int x, int y, int span, int level, int depth, boolean flip) {
        final int len = (80 >> level);
        final int top = y - (len >> 1);
        final int bottom = y + (len >> 1);
        final int left = x;

        graphics.setColor(0x666666);
        graphics.drawLine(left, top, left, bottom);
        if(!flip) {
            x -= 7;
        }
        graphics.fillRect(x, top, 7, 1);
        graphics.fillRect(x, bottom, 7, 1);
        if(flip) {
            x += 7;
        }

        int next = span << 1;
        if((++level) < depth) {
            drawTreeNode(x, top, next, level, depth, flip);
            drawTreeNode(x, bottom, next + 1, level, depth, flip);
            return;
        }
        if(flip) {
            next += 1 << depth;
        }
        final int first = next++;
        drawBits(x, top, (len >> 1), first, depth, flip);
        drawBits(x, bottom, (len >> 1), next, depth, flip);
        if(!flip) {
            x -= 19;
        }
        final int topLabelY = top - 6;
        final int bottomLabelY = bottom - 6;
        int id1 = first;
        int id2 = next;
        // With 0x20 set, positions map through lineup to node ids.
        if((decodeFlags & 0x20) != 0) {
            id1 = lineup[first];
            id2 = lineup[next];
        }
        graphics.setColor(pickColor(id1));
        graphics.drawRect(x, topLabelY, (17 + 1), (11 + 1));
        drawMeter((x + 1), (topLabelY + 1), cellWeights[id1 * 3 + 1], 0);

        graphics.setColor(pickColor(id2));
        graphics.drawRect(x, bottomLabelY, (17 + 1), (11 + 1));
        drawMeter((x + 1), (bottomLabelY + 1), cellWeights[id2 * 3 + 1], 0);
    }


    private static final void addEdgeWeight(int a, int b, short w1, short w2) {
        int lo, hi;
        short wLo, wHi;
        int sign;
        if(a < b) {
            lo = a;
            wLo = w1;
            hi = b;
            wHi = w2;
            sign = -w2;
        } else {
            lo = b;
            wLo = w2;
            hi = a;
            wHi = w1;
            sign = w2;
        }
        final int q;
        // Every group of four nodes owns 18 bytes. itemCodes gives the lower node's offset inside
        // its group, and each higher partner adds 3, so each (lo, hi) pair has its own three-byte
        // record. Needs lo < hi.
        int idx = ((q = lo >> 2) * (3 * 3 * 2) + itemCodes[lo - (q << 2)] + (hi - lo - 1) * 3);
        // The first byte moves by 3 toward whichever of lo and hi had the larger value; equal
        // values leave it as is.
        if(wLo > wHi) {
            edgeWeights[idx] += 3;
        } else if(wLo < wHi) {
            edgeWeights[idx] -= 3;
        }
        final byte[] w = edgeWeights;
        w[(idx + 1)] += (wLo - wHi);

        // The third byte always gets the second argument's value, negated when b is the higher
        // index.
        w[(idx + 2)] += sign;
    }


    public static final boolean isGameOver() {
        // True only when bits 0x2, 0x4 and 0x8 are all set.
        if(((decodeFlags & 0xE) == 0xE)) {
            return true;
        }
        return false;
    }


    /**
     * Arguments are row offsets. Returns 0 or 1 when the sums of columns 1 and 2 plus extra
     * differ, 32 or 33 when only the column 2 comparison differs, and -1 otherwise. extra, when
     * given, needs two elements.
     */
    public static final int compareNodes(final int nodeA, final int nodeB, final int[] extra) {
        int extraA = 0;
        int extraB = 0;
        if(extra != null) {
            extraA = extra[0];
            extraB = extra[1];
        }
        int diff;
        if((diff = (cellRanks[nodeA + 1] + cellRanks[nodeA + 2] + extraA) - (cellRanks[nodeB + 1] + cellRanks[nodeB + 2] + extraB)) > 0) {
            return 0;
        }
        if(diff < 0) {
            return 1;
        }
        if((diff = (cellRanks[nodeA + 2] - (cellRanks[nodeB + 2] + extraB))) > 0) {
            return 32;
        }
        if(diff < 0) {
            return 33;
        }
        return -1;
    }


    /**
     * Selection sort writing node indices into lineup[from..to), highest column 0 first. Rows of
     * cellRanks are 7 shorts apart here.
     */
    private static final void sortNodes(final int from, final int to) {
        int used = 0;
        for(int pos = from; to != pos; pos++) {
            short score, tie;
            short bestTie = -128;
            short bestScore = -1;
            short extra, bestExtra = -1;
            int best = -1;
            for(int j = from; to != j; j++) {
                // used is an int bit set, so from and to must stay below 32.
                if((used & (1 << j)) != 0) {
                    continue;
                }
                final int base = j * 7;
                score = cellRanks[base];
                tie = cellRanks[base + 6];
                extra = cellRanks[base + 4];
                if(score > bestScore) {
                    bestScore = score;
                    bestTie = tie;
                    bestExtra = extra;
                    best = j;
                    continue;
                }
                if(score == bestScore) {
                    bestScore = score;
                    int candidate = j;
                    final int current = best;
                    boolean prefer;
                    // Only in round bitShift-1 with flag 0x2 set do the pairwise records settle a
                    // tie in column 0. Any negative byte lets the later node win outright.
                    if((decodeFlags & 0x2) != 0 && maxIndex == bitShift - 1) {
                        int q;
                        // Same pair index as addEdgeWeight. best was found at an earlier j, so
                        // candidate is always the higher index.
                        int idx = ((q = current >> 2) * (3 * 3 * 2) + itemCodes[current - (q << 2)] + (candidate - current - 1) * 3);
                        prefer = (edgeWeights[idx] < 0 || edgeWeights[idx + 1] < 0 || edgeWeights[idx + 2] < 0);
                    } else {
                        prefer = false;
                    }
                    // Otherwise column 6 decides, then column 4; a full tie keeps the earlier
                    // node.
                    if(!prefer && tie <= bestTie) {
                        if(tie == bestTie) {
                            bestTie = tie;
                            if(extra > bestExtra) {
                                bestExtra = extra;
                                bestScore = score;
                                best = j;
                                continue;
                            }
                            continue;
                        }
                        continue;
                    }
                    bestTie = tie;
                    bestExtra = extra;
                    best = j;
                    continue;
                }
            }
            lineup[pos] = (byte) best;
            used |= (1 << best);
        }
    }


    /**
     * nodeA and nodeB are row offsets, already multiplied by 7. Column 0 gains 3 for the larger
     * delta, or 1 each on a tie, matching the 3*s1+s2 rebuilt in readNodes.
     */
    private static final void updateNodeStats(int nodeA, int nodeB, short delta1, short delta2) {
        cellRanks[(nodeA + 4)] += delta1;
        cellRanks[(nodeA + 5)] += delta2;
        cellRanks[(nodeA + 6)] += delta1;
        cellRanks[(nodeA + 6)] -= delta2;
        cellRanks[(nodeB + 4)] += delta2;
        cellRanks[(nodeB + 5)] += delta1;
        cellRanks[(nodeB + 6)] += delta2;
        cellRanks[(nodeB + 6)] -= delta1;
        if(delta1 > delta2) {
            cellRanks[(nodeA + 1)]++;
            cellRanks[(nodeA)] += 3;
            cellRanks[(nodeB + 3)]++;
        } else if(delta2 > delta1) {
            cellRanks[(nodeB + 1)]++;
            cellRanks[(nodeB)] += 3;
            cellRanks[(nodeA + 3)]++;
        } else {
            cellRanks[(nodeB + 2)]++;
            cellRanks[(nodeB)]++;
            cellRanks[(nodeA + 2)]++;
            cellRanks[(nodeA)]++;
        }
    }


    /**
     * Builds one round of pairings for 2n entries as a rotation. Entry 0 stays in front[0], and
     * the other 2n-1 values cycle through 1..2n-1, shifted by maxIndex. Example n=2, maxIndex=0:
     * front=[0,1], back=[3,2], result=[0,3,1,2]. Values are stored as bytes, so 2n must stay below
     * 128.
     */
    private static final byte[] buildPermutation(final int n) {
        final int twice = n << 1;
        final byte[] front = new byte[n];
        final byte[] back = new byte[n];
        final byte[] result = new byte[twice];
        byte next = (byte) (twice - maxIndex % twice);
        front[0] = (byte) 0;
        for(int i = 1; i < n; i++) {
            // Wraps from 2n straight to 1, so 0 appears only in front[0].
            if((next) == twice) {
                next = (byte) 1;
            }
            front[i] = (byte) next++;
        }
        for(int i = n; i-- > 0; ) {
            if((next) == twice) {
                next = (byte) 1;
            }
            back[i] = (byte) next++;
        }
        for(int i = 0; i < n; i++) {
            final int k = i << 1;
            // Flag 0x8 swaps the order inside each pair.
            if((decodeFlags & 0x8) != 0) {
                result[k] = back[i];
                result[(k + 1)] = front[i];
            } else {
                result[k] = front[i];
                result[(k + 1)] = back[i];
            }
        }
        return result;
    }


    /**
     * Each node takes 6 bytes: two unsigned bytes for columns 1 and 2, then big-endian 16-bit
     * values for columns 4 and 5. Columns 0, 3 and 6 are derived, never stored. Example: s1=5,
     * s2=2, maxIndex=10 gives column 3 = 3 and column 0 = 17.
     */
    private static final int readNodes(final byte[] data, int pos) {
        for(int i = 0; playerCount != i; i++) {
            short s1 = (short) (data[pos++] & 0xFF);
            short s2 = (short) (data[pos++] & 0xFF);
            short s3 = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            short s4 = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
            final int base = i * 7;
            cellRanks[(base + 1)] = s1;
            cellRanks[(base + 2)] = s2;
            cellRanks[(base + 4)] = s3;
            cellRanks[(base + 5)] = s4;
            // Depends on maxIndex being set before this is called.
            cellRanks[(base + 3)] = (short) (maxIndex - s1 - s2);
            cellRanks[base] = (short) (s1 * 3 + s2);
            cellRanks[(base + 6)] = (short) (s3 - s4);
        }
        return pos;
    }


    /**
     * Mirror of readNodes. Columns 1 and 2 are cut to one byte, so values above 255 do not survive
     * a round trip.
     */
    private static final int writeNodes(final byte[] data, int pos) {
        for(int i = 0; playerCount != i; i++) {
            final int base = i * 7;
            data[pos++] = (byte) cellRanks[(base + 1)];
            data[pos++] = (byte) cellRanks[(base + 2)];
            short s1;
            data[pos++] = (byte) ((s1 = cellRanks[(base + 4)]) >> 8);
            data[pos++] = (byte) s1;
            short s2;
            data[pos++] = (byte) ((s2 = cellRanks[(base + 5)]) >> 8);
            data[pos++] = (byte) s2;
        }
        return pos;
    }


    /**
     * With prune, an entry loses its state unless the state has 0x4 or both low bits. Then entries
     * with neither state nor count are dropped, and order is kept.
     */
    private static final void compactSprites(final boolean prune) {
        if(checkTable == null) {
            return;
        }
        final int length = checkTable.length;
        int kept = 0;
        for(int i = 0; i < length; i++) {
            int entry = checkTable[i];
            byte flags;
            if(prune && ((flags = (byte) ((entry & 0x7 << 20) >> 20)) & 0x4) != 0x4 && (flags & 0x3) != 0x3) {
                entry &= ~(0x7 << 20);
            }

            if((entry & ~0xFFFFF) != 0) {
                checkTable[kept++] = entry;
            }
        }
        final int[] trimmed = new int[kept];
        System.arraycopy(checkTable, 0, trimmed, 0, kept);
        checkTable = trimmed;
    }


    private static final void rebuildSprites() {
        final int selfBase = slotData[playerIndex][0];
        final int otherBase = slotData[activeSlot][0];
        int count;
        if(GameState.slots[0] != null) {
            count = (GameState.slotCounts[0] + GameState.slotCounts[1]);
        } else {
            count = 0;
        }
        for(int i = 0; count + 16 != i; i++) {
            int flagBits;
            int key;

            {
                if(i < 16) {
                    int pageFlags;
                    if((pageFlags = entries[menuPage + i].flags) == 0) {
                        continue;
                    }
                    key = (selfBase << 4) + entries[menuPage + i].delay;
                    final int state;
                    if((pageFlags & 0x4) != 0x4 && (pageFlags & 0x3) != 0x3) {
                        if((pageFlags & 0x10) != 0) {
                            state = 4;
                        } else {
                            if((pageFlags & 0x1) != 0) {
                                pageFlags |= 0x2;
                            }
                            if((pageFlags & 0x8) != 0) {
                                state = pageFlags | 0x1;
                            } else {
                                state = pageFlags & ~0x1;
                            }
                        }
                    } else {
                        state = 0;
                    }
                    // Bits 3 and 4 of state are masked off before it goes into bits 20-22.
                    flagBits = (state & ~(0x3 << 3)) << 20;
                } else {
                    final Slot ld;
                    if((ld = GameState.slots[i - 16]).ownerIndex == playerIndex) {
                        key = (selfBase << 4) + ld.delay;
                    } else {
                        key = (otherBase << 4) + ld.delay;
                    }
                    flagBits = 0x1 << 23;
                }
            }

            if(checkTable != null) {
                final int length;
                int j = length = checkTable.length;
                while(j-- > 0) {
                    int existing = checkTable[j] & 0xFFFFF;
                    if(existing == key) {
                        if(i < 16) {
                            // Page entries replace the state of a matching key; slot entries add
                            // one to its count instead.
                            checkTable[j] &= ~(0x7 << 20);
                            checkTable[j] |= flagBits;
                        } else {
                            checkTable[j] += flagBits;
                        }
                        break;
                    }
                }
                // No match: the table grows by one entry and is copied each time.
                if(j < 0) {
                    final int[] old = checkTable;
                    checkTable = new int[length + 1];
                    System.arraycopy(old, 0, checkTable, 0, length);
                    checkTable[length] = (key | flagBits);
                }
                continue;
            }
            checkTable = new int[1];
            checkTable[0] = (key | flagBits);
        }
    }


    private static final void addSpriteEntries(final int[] counts, final int pairA, final int pairB) {
        // Only counts[0] and counts[1] decide the early exit; the keys come from counts[4..9].
        if(counts[0] == 0 && counts[1] == 0) {
            return;
        }
        int n;
        if(checkTable == null) {
            n = 0;
        } else {
            n = checkTable.length;
        }
        final int baseA = cellWeights[pairA * 3];
        final int baseB = cellWeights[pairB * 3];
        for(int i = 0; i < 3 * 2; i++) {
            final int count;
            if((count = counts[i + 4]) != 0) {
                int key;
                // Pair A takes keys base*16 + 10, 9 and 8 from counts[4..6]; pair B does the same
                // from counts[7..9].
                if(i < 3) {
                    key = (baseA << 4) + 10 - i;
                } else {
                    key = (baseB << 4) + 10 - (i - 3);
                }
                int j;
                for(j = 0; j < n; j++) {

                    int existing = (checkTable[j] & 0xFFFFF);
                    int unused = 0;
                    if(existing == key) {
                        // Touches only the count field; the state bits stay as they were.
                        checkTable[j] += count << 23;
                        break;
                    }
                }
                if(j == n) {
                    final int[] old = checkTable;
                    checkTable = new int[++n];
                    if(0 != j) {
                        System.arraycopy(old, 0, checkTable, 0, j);
                    }
                    checkTable[j] = (key | count << 23);
                }
            }
        }
    }


    // Orders the entries by their count, highest first
    private static final void sortSprites() {
        if(checkTable == null) {
            return;
        }
        int length = checkTable.length;
        while(length-- > 1) {
            // Unsigned shift, so a count reaching bit 31 still sorts as large. Each pass pulls the
            // smallest remaining count to the end; equal counts have no set order.
            int low = checkTable[length] >>> 23;
            int k = length;
            while(k-- > 0) {
                final int other = checkTable[k] >>> 23;
                if(low > other) {
                    low = other;

                    int tmp = checkTable[length];
                    checkTable[length] = checkTable[k];
                    checkTable[k] = tmp;
                }
            }
        }
    }


    /**
     * mode sets the starting frame count in lives and the full panel height in eventIndex; screen
     * -1 keeps the current screen.
     */
    public static final void setMode(int screen, int mode) {
        if(screen != -1) {
            currentScreen2 = screen;
        }
        kickTimer = mode;
        switch (mode) {
            case 1: {
                lives = 22;
                eventIndex = 23;
                break;
            }
            case 2: {
                lives = 22;
                eventIndex = 17;
                break;
            }
            case 3: {
                lives = 49;
                eventIndex = 26;
                break;
            }
            case 4: {
                lives = 22;
                eventIndex = 17 + getIndexHeight(menuSelection) + 16;
                break;
            }
            default: {
                lives = 33;
                eventIndex = 17;
            }
        }
    }


    public static final void drawMenu(final int offset, final boolean flag) {
        if(0 == lives) {
            return;
        }
        final int fixed1;
        // fixed1 delays the animation: mode 3 waits 5 frames (49 down to 44), mode 4 waits 9, and
        // the default waits 11.
        if(kickTimer == 3) {
            fixed1 = 24 - 2;
        } else if(kickTimer == 4) {
            fixed1 = 6 - 15;
        } else {
            fixed1 = 0;
        }
        if((lives - fixed1) <= 24 - 2) {
            int span;
            // Opens over three frames (span 0, half, full as lives - fixed1 goes 22, 21, 20) and
            // closes with lives*eventIndex/2. Example eventIndex 17: 0, 8, 17.
            if(lives - fixed1 >= 24 - 4) {
                span = ((24 - 2) - lives + fixed1) * eventIndex / 2;
            } else if(2 < lives) {
                span = eventIndex;
            } else {
                span = (lives * eventIndex) / 2;
            }
            final int top;
            final int bottom = (top = 102 - (span >> 1)) + span;
            if(2 < lives && (lives - fixed1) < (24 - 4)) {
                final int barWidth;
                // Bars grow in three steps (42, 85, 128) and shrink the same way while lives goes
                // from 5 to 3.
                if((lives - fixed1) >= 50 - 33) {
                    barWidth = (((24 - 4) - lives + fixed1) << 7) / 3;
                } else if(5 < lives) {
                    barWidth = 128;
                } else {
                    barWidth = ((lives - 2) << 7) / 3;
                }
                graphics.setColor(0xCCCCCC);
                graphics.fillRect(176 - barWidth, top - 1, barWidth, 1);
                graphics.fillRect(176 - barWidth + 2, top - 3, barWidth, 1);
                graphics.fillRect(0, bottom + 0, barWidth, 1);
                graphics.fillRect(0, bottom + 2, barWidth - 2, 1);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(176 - barWidth + 1, top - 2, barWidth, 1);
                graphics.fillRect(0, bottom + 1, barWidth - 1, 1);
                // Content shows only once the panel and bars are fully open.
                if(5 < lives && (lives - fixed1) < (50 - 33)) {
                    switch (kickTimer) {
                        case 1: {
                            // (1<<1)|1 is VCENTER|HCENTER; 17 below is HCENTER|TOP.
                            graphics.drawImage(GameState.stageImage, (176) / 2, 102, (1 << 1) | 1);
                            break;
                        }
                        case 3: {
                            final int y1 = top + (baseValue | 1);
                            final int y2 = bottom - 1 - baseValue;
                            graphics.drawImage(spriteImages[0], 15, y1, (1 << 1) | 1);
                            graphics.drawImage(spriteImages[1], 176 - 15, y2, (1 << 1) | 1);
                            drawText(labelTable[0], 15 + 15, y1, 0x02 | 0x04);
                            drawText(labelTable[2], ((176 - 15) - 15), y2, 0x02 | 0x08);
                            break;
                        }
                        case 5: {
                            graphics.setColor(GameState.highlightColor);
                            graphics.fillRect(176 / 2 - 4, (102 - 6), 8, 12);
                            graphics.setColor(0);
                            graphics.drawRect(176 / 2 - 5, 95, 9, 13);
                            break;
                        }
                        default: {
                            drawDifficulty(bannerRight, bannerTextRight);
                            drawAlignedString(currentScreen2, 176 / 2, 102, (1 << 1) | 1, 0xFFFFFF);
                            drawDifficulty(audioPlayer, bannerTextLeft);
                            break;
                        }
                        case 4: {
                            drawDifficulty(bannerRight, bannerTextRight);
                            drawAlignedString(currentScreen2, 176 / 2, top + 8, 17, 0xFFFFFF);
                            final int y = top + 8 + 8 + baseValue;
                            drawDifficulty(audioPlayer, bannerTextLeft);
                            drawIndexedText(menuSelection, 176 / 2, y, 17, -1, 0);
                            break;
                        }
                    }
                }
            }
        }
        // When flag is set and GameState.ended is true, the counter stops.
        if(!flag || !GameState.ended) {
            // Mode 4 holds at lives 6 until one of bits 0x1030 is set for this player, resetting
            // the press state each frame.
            if(4 == kickTimer && 6 == lives && 0 == (keyStates[4 + playerIndex] & 0x1030)) {
                hoverIndex = 301;
                pressedIndex = -1;
                return;
            }
            lives--;
            if(16 == currentKey) {
                if(0 == lives) {
                    if(4 == kickTimer) {
                        // Runs once, on the frame lives reaches 0.
                        if(0 == GameState.stage || 7 == GameState.stage || 11 == GameState.stage) {
                            GameState.showResult();
                        }
                    } else if((400) == currentScreen2) {
                        // Stages past 7 go to showEnding instead of nextStage.
                        GameState.savedStage = (GameState.stage += 1);
                        GameState.shownStage = GameState.stage;
                        if(7 < GameState.stage) {
                            GameState.showEnding();
                        } else {
                            GameState.nextStage();
                        }
                    }
                } else if((24 - 7) == lives && (400) == currentScreen2) {
                    Effects.play(5, false);
                }
            }
        }
    }


    /**
     * creditIds holds pairs whose second element groups entries and must not decrease. scrollEnd
     * becomes the first entry of the next group.
     */
    private static final void updateRangeFromStart(final int start) {
        scrollStart = start;
        final int startValue = creditIds[(scrollStart << 1) + 1];
        for(int k = scrollStart; k < creditCount; k++) {
            if(creditIds[(k << 1) + 1] > startValue) {
                scrollEnd = k;
                return;
            }
        }
        scrollEnd = creditCount;
    }


    private static final void updateRangeFromEnd(final int end) {
        scrollEnd = end;
        // Reads the group of entry end-1, so end must be at least 1.
        final int endValue = creditIds[(scrollEnd << 1) - 1];
        for(int k = scrollEnd; k-- > 0; ) {
            if(creditIds[(k << 1) + 1] < endValue) {
                scrollStart = k + 1;
                return;
            }
        }
        scrollStart = 0;
    }


    // Moves the cursor in a grid of count items, step per row, span rows, three rows visible
    private static final void advanceCursor(final int count, final int step, final int span, final boolean wrap) {
        if((keyStates[4] & 0x2008) != 0) {
            // Crossing a row end wraps to that row's start. Example step 4: 3 goes to 0.
            if(++cursorIndex % step == 0) {
                cursorIndex -= step;
                return;
            } else if(cursorIndex >= count) {
                // Past the end of a partly filled last row it also returns to the row start.
                // Example count 10, step 4: 9 goes to 8.
                cursorIndex -= (count % step);
                return;
            }
        } else if((keyStates[4] & 0x804) != 0) {
            if(cursorIndex % step != 0) {
                cursorIndex--;
                return;
            } else if((cursorIndex += step - 1) >= count) {
                cursorIndex = count - 1;
                return;
            }
        } else if((keyStates[4] & 0x8203) != 0) {
            if((keyStates[4] & 0x201) != 0) {
                if(cursorIndex >= step) {
                    if((cursorIndex -= step) < scrollStart) {
                        scrollStart -= step;
                    }
                } else {
                    // Up from the top row jumps to the last row. If that column is empty there, it
                    // goes to the last item when wrapping or with more than three rows, else one
                    // row higher.
                    if((cursorIndex += (step * (span - 1))) >= count) {
                        if(wrap || span > 3) {
                            cursorIndex = count - 1;
                        } else {
                            cursorIndex -= step;
                        }
                    }
                    if(span > 3) {
                        scrollStart = (span - 3) * step;
                    }
                }
            } else if((cursorIndex += step) < count) {
                if(cursorIndex >= scrollEnd) {
                    scrollStart += step;
                }
            } else {
                if(wrap || span > 3) {
                    // Down past the grid returns to the top row; landing in the empty part of the
                    // last row goes to the last item.
                    if(cursorIndex >= span * step) {
                        cursorIndex %= step;
                        scrollStart = 0;
                    } else {
                        cursorIndex = count - 1;
                        if(span > 3) {
                            scrollStart = (span - 3) * step;
                        }
                    }
                } else {
                    cursorIndex %= step;
                    scrollStart = 0;
                }
            }
            // Three rows are visible. scrollEnd only changes on vertical moves.
            scrollEnd = scrollStart + step * 3;
        }
    }
}
