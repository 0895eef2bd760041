import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    private static short[][] shortTables = new short[2][60];
    private static int[] slotIndex = new int[2];
    private static boolean active = false;
    private static int highlightWidth;
    private static int highlightHeight;
    private static Image highlightImage;
    private static Image themeHighlightImage;
    private static Image altThemeHighlightImage;
    private static Image overlayImage;
    private static int posX;
    private static int posY;
    private static Image frameImage;
    private static Image panelImage;
    private static Image badgeImage;
    private static Image markerImage;
    private static int frameCount;
    private static final int[][] axisTable;
    public static final int[] valueTable;
    // Three shorts per item: label, value (-1 for none), flags
    // (bit 0: has value, bits 4-10: level, bit 15: locked).
    private static short[] menuItems;
    /**
     * Indexed by the 7-bit level stored in bits 4-10 of an item's flags.
     */
    public static final int[] levelValues;
    public static final int[] keyStates;
    public static Graphics graphics;
    public static boolean indicatorVisible;
    private static Image backgroundImage;
    private static Image barCapImage;
    private static Image buttonFrontImage;
    private static Image buttonBackImage;
    private static Image darkButtonFrontImage;
    private static Image darkButtonBackImage;
    private static Image redButtonFrontImage;
    private static Image redButtonBackImage;
    private static Image cornerImage;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image chartImage;
    private static Image smallChartImage;
    private static Image iconStrip;
    public static Image[] entryImages;
    private static Image boardFrameImage;
    private static Image cellStrip;
    private static byte lockMask;
    public static int theme;
    private static final int[] typeColors;
    public static FontSet defaultFont;
    public static FontSet altFont;
    public static final byte[] defaultFontData;
    public static final byte[] altFontData;
    private static int itemCount;
    private static boolean numberedItems;
    private static short[] itemIds;
    private static byte[] itemOffsets;
    private static int listY;
    private static int selectedIndex;
    public static int screen;
    private static String[] entryTexts;
    private static int[] entryData;
    public static int[][] unitData;
    private static String[] unitTexts;
    private static int firstVisible;
    private static int lastVisible;
    private static boolean toggled;
    private static int compareColor;
    private static int[][] cellLayouts;
    private static int headerHeight;
    public static int actionLabel;
    public static Slot[] slots;
    public static int displayFlags;

    private static final void drawBar(int y, int width, boolean withIcon) {
        graphics.setColor(2236962);
        if (withIcon) {
            graphics.drawImage(barCapImage, 17, y, 20);
            graphics.fillRect(28, y + 2, width, 11);
            graphics.drawRegion(barCapImage, 0, 0, 11, 15, 3, width + 28, y, 20);
        }
        // The right part is always drawn and grows leftwards from x = 148. The left part, drawn
        // only with the icon, grows rightwards from x = 28.
        graphics.drawRegion(barCapImage, 0, 0, 11, 15, 2, 148, y, 20);
        graphics.fillRect(148 - width, y + 2, width, 11);
        graphics.drawRegion(barCapImage, 0, 0, 11, 15, 1, 137 - width, y, 20);
    }

    private static final void drawButton(int style, int x, int y, int w1, int w2, boolean flip) {
        Image frontImage;
        Image backImage;
        int edgeColor;
        int fillColor;
        int shadeColor;
        int lightColor;
        int shadowColor;
        switch (style) {
            case 1:
                frontImage = redButtonFrontImage;
                backImage = redButtonBackImage;
                edgeColor = 15658734;
                fillColor = 12255317;
                shadeColor = 14483558;
                lightColor = 16716168;
                shadowColor = 10027076;
                break;
            case 2:
                frontImage = darkButtonFrontImage;
                backImage = darkButtonBackImage;
                edgeColor = 1118481;
                fillColor = 4473924;
                shadeColor = 5592405;
                lightColor = 6710886;
                shadowColor = 3355443;
                break;
            default:
                frontImage = buttonFrontImage;
                backImage = buttonBackImage;
                edgeColor = 2236962;
                fillColor = 11184810;
                shadeColor = 13421772;
                lightColor = 15658734;
                shadowColor = 7829367;
                break;
        }
        int totalWidth = w1 + w2;
        int shift = 0;
        int startX = x;
        // A flipped button extends leftwards from x, and its end images are mirrored onto the left
        // side.
        if (flip) {
            shift = w2;
            startX -= totalWidth;
        }
        graphics.setColor(edgeColor);
        graphics.fillRect(startX, y, totalWidth, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(startX, y + 1, totalWidth, 10);
        graphics.setColor(shadeColor);
        graphics.fillRect(startX, y + 3, totalWidth, 7);
        graphics.setColor(lightColor);
        graphics.fillRect(startX, y + 4, totalWidth, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x - shift, y + 5, w2, 3);
        graphics.setColor(shadowColor);
        graphics.fillRect(x - shift, y + 6, w2, 7);
        graphics.fillRect(startX, y + 9, totalWidth, 4);
        graphics.setColor(edgeColor);
        graphics.fillRect(startX, y + 11 + 2, totalWidth, 1);
        if (!flip) {
            graphics.drawImage(frontImage, startX + w2, y, 20);
            graphics.drawImage(backImage, startX + totalWidth, y, 20);
            return;
        }
        graphics.drawRegion(frontImage, 0, 0, 13, 12, 2, x - 13 - w2, y, 20);
        graphics.drawRegion(backImage, 0, 0, 10, 12, 2, startX - 10, y, 20);
    }

    private static final void drawScrollArrows(int count, int x, int topY, int bottomY, int flags) {
        if (firstVisible > 0) {
            // The up arrow shows only when rows are scrolled off the top, and the down arrow only
            // when rows remain below lastVisible.
            graphics.drawRegion(arrowImage, 0, 0, 9, 6, 1, x, topY, 0x10 | flags);
        }
        if (lastVisible < count) {
            graphics.drawImage(arrowImage, x, bottomY, 0x10 | flags);
        }
    }

    private static final void drawCursor(int index, int x, int destX, int y) {
        int selected = 0;
        if (index == selectedIndex) {
            selected = 1;
        }
        if (selected == 0) {
            return;
        }
        int offset;
        // Themes 4 and 5 use their own cursor and highlight frames except on screen 28.
        if (theme == 4 && screen != 28) {
            offset = 1;
        } else if (theme == 5 && screen != 28) {
            offset = 2;
        } else {
            offset = 0;
        }
        graphics.setClip(x, y, 8, 6);
        // cursorImage is a strip of 8 px frames, one per theme. The clip shows only the chosen
        // frame, and the right-hand copy is mirrored.
        graphics.drawImage(cursorImage, x - (offset << 3), y, 20);
        // Restores the full 176x204 screen clip so later drawing is not cut to the cursor cell.
        graphics.setClip(0, 0, 176, 204);
        graphics.drawRegion(cursorImage, offset << 3, 0, 8, 6, 2, destX, y, 20);
    }

    private static final void drawBackground(int mode, int rgb) {
        if (backgroundImage == null) {
            // No background image: fade the top and bottom bands from rgb to black.
            int r = rgb >> 16 & 0xff;
            int g = rgb >> 8 & 0xff;
            int bl = rgb & 0xff;
            int dr = 0 - r;
            int dg = 0 - g;
            int db = 0 - bl;
            for (int row = 0; row < 42; row++) {
                int t;
                // t runs from 0 to 249 out of 256, so row 21 (t = 128) is about halfway from rgb
                // to black. Each row is drawn in both bands, rows 0-41 and 162-203, mirrored.
                int cr = ((t = (row << 8) / 42) * dr >> 8) + r;
                graphics.setColor(cr, (t * dg >> 8) + g, (t * db >> 8) + bl);
                graphics.fillRect(0, row, 176, 1);
                graphics.fillRect(0, 203 - row, 176, 1);
            }
            graphics.setColor(0);
            // The middle 120 rows, between the two bands, are plain black.
            graphics.fillRect(0, 42, 176, 120);
            return;
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    private static final void drawAltText(int value, int y) {
        // Switches to the alternate font only for this string. The default font is restored so
        // that later text is unaffected.
        setDataSource(altFont, altFontData);
        drawAlignedString(value, 88, y, 3, 16777215);
        setDataSource(defaultFont, defaultFontData);
    }

    private static final void drawListTitle(int value) {
        int y = listY - 15;
        if (headerHeight != 0) {
            // With a header, the title sits above the header and a 10 px gap. Without one, it sits
            // 3 px higher than the rows.
            y -= headerHeight + 8 + 2;
        } else {
            y -= 3;
        }
        setDataSource(altFont, altFontData);
        drawAlignedString(value, 88, y + 7, 3, 16777215);
        setDataSource(defaultFont, defaultFontData);
    }

    private static final void setItemLevel(int slot, int level) {
        int pos = slot * 3 + 2;
        // Clears bits 4-10 and stores the level there. The level must be 0-127. Larger values
        // spill into bit 11 and up, including the lock bit 15.
        menuItems[pos] = (short) (menuItems[pos] & ~0x7f0 | level << 4);
    }

    private static final void setItemLabel(int slot, int value) {
        menuItems[slot * 3] = (short) value;
    }

    private static final void setItemLocked(int slot, boolean locked) {
        int pos = slot * 3 + 2;
        if (locked) {
            menuItems[pos] |= 0x8000;
            return;
        }
        menuItems[pos] &= ~0x8000;
    }

    private static final void setItemLevelMasked(int slot, byte mask, int level) {
        // If any bit of mask is set in lockMask, the item shows level 27 whatever level was
        // passed.
        if ((lockMask & mask) == 0) {
            setItemLevel(slot, level);
            return;
        }
        setItemLevel(slot, 27);
    }

    private static final void initList(int startY) {
        // A leading -1 means: {-1, count, id} expands to count copies of id.
        if (itemIds[0] == -1) {
            // In an expanded list every row shares one menu item, and drawList adds the row number
            // to its label.
            numberedItems = true;
            itemCount = itemIds[1];
            short fillValue = itemIds[2];
            itemIds = new short[itemCount];
            for (int i = 0; i < itemCount; i++) {
                itemIds[i] = fillValue;
            }
        } else {
            numberedItems = false;
            itemCount = itemIds.length;
        }
        itemOffsets = new byte[itemCount];
        selectedIndex = 0;
        for (int i = 0; i < itemCount; i++) {
            int pos = itemIds[i] * 3;
            if (selectedIndex == i) {
                // The scan skips locked items. When the row at selectedIndex is locked,
                // selectedIndex moves on and the next row is tested, so the first unlocked row
                // starts selected. If every row is locked, selectedIndex ends at itemCount.
                if ((menuItems[pos + 2] & 0x8000) == 0) {
                    if ((menuItems[pos + 2] & 1) != 0) {
                        itemOffsets[i] = 4;
                        continue;
                    }
                    itemOffsets[i] = 20;
                    continue;
                }
                selectedIndex++;
            }
            itemOffsets[i] = 0;
        }
        // Only a selected, unlocked row whose flags have bit 0 set and bit 1 clear gets no action
        // label; any other unlocked selection gets 301.
        if (selectedIndex < itemCount && (menuItems[itemIds[selectedIndex] * 3 + 2] & 3) != 1) {
            actionLabel = 301;
        } else {
            actionLabel = -1;
        }
        firstVisible = 0;
        int visible;
        if (itemCount > 7) {
            lastVisible = firstVisible + 7;
            visible = 7;
        } else {
            lastVisible = itemCount;
            visible = itemCount;
        }
        if (startY == -1) {
            // Centres the visible rows vertically on the 204 px screen; with 7 rows, (204 - 84) >>
            // 1 = 60.
            listY = 204 - visible * 12 >> 1;
            return;
        }
        listY = startY;
    }

    private static final void drawIndicator() {
        if (indicatorVisible) {
            drawAlignedString(140, 164, 32, 10, 16777215);
        }
    }

    private static final void drawList(String[] ss) {
        int y = listY;
        for (int row = firstVisible; row < lastVisible; row++) {
            int base = itemIds[row] * 3;
            int mark = itemOffsets[row];
            int limit;
            if ((menuItems[base + 2] & 1) != 0) {
                limit = 4;
            } else {
                limit = 20;
            }
            // Slide the selected entry towards its indent, others back to 0.
            if ((menuItems[base + 2] & 0x8000) == 0) {
                if (row == selectedIndex) {
                    if (mark < limit) {
                        // Eases the indent by 100/256 of the remaining gap each frame, so 0 goes
                        // to 7, 12, 15, 16, 17, 18 and then stops, because (20 - 18) * 100 >> 8 is
                        // 0; the indent can settle up to 2 px short of its limit.
                        mark += (limit - mark) * 100 >> 8;
                    }
                } else if (mark > 0) {
                    mark -= 2;
                }
            }
            if (row == selectedIndex) {
                Image highlight;
                if (theme == 4 && screen != 28) {
                    highlight = themeHighlightImage;
                } else if (theme == 5 && screen != 28) {
                    highlight = altThemeHighlightImage;
                } else {
                    highlight = highlightImage;
                }
                fillImageColumns(graphics, highlight, 0, y + 12 - highlightHeight, highlightWidth);
            }
            int value = 0;
            if (ss == null) {
                value = menuItems[base];
            }
            if (numberedItems) {
                value += row;
            }
            if (ss != null) {
                // On screen 82, the first 3 characters of each string are dropped, and the text
                // starts 24 px to the right of the purpose text.
                if (screen == 82) {
                    slotIndex[0] = 0;
                    appendIndexedRange(0, 156, 0, 2);
                    drawPurposeText(0, mark + 12, y + 6, 6, 16777215);
                    drawText(ss[value].substring(3), mark + 36, y + 6, 6);
                } else {
                    drawText(ss[value], mark + 12, y + 6, 6);
                }
            } else if (value >= 1000) {
                drawCharIndex(value, mark + 12, y + 6 + 1, 6, 16711680);
            } else {
                drawAlignedString(value, mark + 12, y + 6 + 1, 6, 16777215);
            }
            // Items with a value show cursor arrows, which appear only on the selected row, and
            // the value for their level.
            if ((menuItems[base + 2] & 1) != 0) {
                drawCursor(row, 77, 157, y + 3);
                Object placeholder = null;
                int bits = menuItems[base + 2] >> 4 & 0x7f;
                if (menuItems[base + 1] != -1) {
                    drawAlignedString(menuItems[base + 1] + levelValues[bits], 121, y + 6, 3, 16777215);
                } else {
                    drawText(String.valueOf(levelValues[bits]), 121, y + 6, 3);
                }
            }
            // Stores the indent so the slide continues on the next frame.
            itemOffsets[row] = (byte) mark;
            y += 12;
        }
        if (itemCount > 7) {
            // Arrows appear only when the list is longer than the 7 visible rows.
            drawScrollArrows(itemCount, 166, listY - 6, y, 4);
        }
    }

    private static final void drawFrameLines(int topY, int bottomY, byte flags) {
        graphics.setColor(15658734);
        graphics.fillRect(0, topY - 3, 176, 1);
        graphics.fillRect(0, bottomY + 2, 176, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, topY - 2, 176, 2);
        graphics.fillRect(0, bottomY, 176, 2);
        // Bit 0 of flags adds the bottom-left corner; bit 1 adds the top-right corner, rotated 180
        // degrees.
        if ((flags & 1) != 0) {
            graphics.drawImage(cornerImage, 0, bottomY + 3, 36);
        }
        if ((flags & 2) != 0) {
            graphics.drawRegion(cornerImage, 0, 0, 12, 12, 3, 164, topY - 3, 20);
        }
    }

    private static final void drawIcon(int x, int y, int frame, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, 16, 10);
        // iconStrip holds 9 px tall frames. The clip keeps the chosen frame inside the 1 px
        // border.
        graphics.setClip(x + 1, y + 1, 15, 9);
        graphics.drawImage(iconStrip, x + 1, y + 1 - frame * 9, 20);
        graphics.setClip(0, 0, 176, 204);
    }

    private static final void drawUnitInfo(int index, int y, int kind, boolean fromEntryData, boolean showLines) {
        int x;
        int textX;
        int color;
        int style;
        // Slot 0 with no kind, or kind 4, is drawn on the left in red; every other unit is drawn
        // on the right in blue.
        if (kind == -1 && index == 0 || kind == 4) {
            x = 10;
            textX = 32;
            color = 13369361;
            style = 4;
        } else {
            x = 149;
            textX = 144;
            color = 2285055;
            style = 8;
        }
        String label;
        int statValue;
        if (fromEntryData) {
            // entryData holds 5 ints per entry and entryTexts holds 2 strings per entry, with the
            // label in the odd slot.
            drawIcon(x, y, entryData[selectedIndex * 5 + 1], 7829367);
            label = entryTexts[(selectedIndex << 1) + 1];
            statValue = entryData[selectedIndex * 5 + 3];
        } else {
            graphics.drawImage(entryImages[index], x, y, 20);
            label = unitTexts[(index << 1) + 1];
            statValue = unitData[index][3];
        }
        drawText(label, textX, y + 5, 2 | style);
        if (showLines) {
            // Five 4-bit stats, one per chart axis.
            int stats = statValue;
            graphics.setColor(color);
            // The start point is axis 4, so the five segments close the polygon. Each stat is
            // 0-15, giving a radius of 19-64 in units where an axis direction of 64 is full
            // length.
            int px = 3 * (stats >> 16 & 0xf) + 19;
            int cx = 88 + (px * axisTable[4][1] >> 6);
            int cy = 81 + (px * axisTable[4][2] >> 6);
            for (int i = 0; i < 5; i++) {
                int radius = 3 * (stats >> (i << 2) & 0xf) + 19;
                int nx = 88 + (radius * axisTable[i][1] >> 6);
                int ny = 81 + (radius * axisTable[i][2] >> 6);
                graphics.drawLine(cx, cy, nx, ny);
                cx = nx;
                cy = ny;
            }
        }
    }

    private static final void drawRange(int y, int left, int right) {
        drawText("-", 88, y + 6, 3);
        drawText(String.valueOf(left), 81, y + 6, 10);
        drawText(String.valueOf(right), 95, y + 6, 6);
    }

    private static final void drawPanel(int x, int y, int w, int h) {
        graphics.setColor(4473924);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(15658734);
        graphics.drawRect(x - 2, y - 3, w + 3, h + 5);
        graphics.setColor(8952200);
        graphics.drawRect(x - 1, y - 2, w + 1, h + 3);
        graphics.fillRect(x - 1, y - 1, w + 1, 1);
        graphics.fillRect(x - 1, y + h, w + 1, 1);
    }

    private static final void drawChartLabels() {
        graphics.drawImage(chartImage, 88, 81, 3);
        for (int i = 0; i < 5; i++) {
            drawAlignedString(axisTable[i][0], 88 + axisTable[i][1] + axisTable[i][3], 81 + axisTable[i][2] + axisTable[i][4], 33, 16777215);
        }
    }

    private static final boolean isSelectable(Slot slot) {
        // Kind 0 is always selectable. Kinds 11 and up are selectable only in state 1, and kinds
        // 1-10 never are.
        if (slot.kind != 0 && (slot.kind < 11 || slot.state != 1)) {
            return false;
        }
        return true;
    }

    private static final void drawChart(byte[] shape, byte[] nextShape, int variant, boolean flag) {
        int baseX;
        int baseY;
        if (variant == 1) {
            baseX = 88;
            baseY = 61;
            graphics.drawImage(chartImage, 88, 61, 3);
        } else {
            baseX = 145;
            baseY = 100;
            graphics.drawImage(smallChartImage, 145, 100, 3);
        }
        for (int i = 0; i < 5; i++) {
            int value;
            // With flag set, axis 2 shows label 51 and takes its length from shape[5], so shapes
            // then need six entries.
            if (i == 2 && flag) {
                value = 51;
            } else {
                value = axisTable[i][0];
            }
            // For a variant v, columns v and v+1 of axisTable give an axis direction, and columns
            // v+2 and v+3 give the label offset. Column 0 holds the label.
            drawAlignedString(value, baseX + axisTable[i][variant] + axisTable[i][variant + 2], baseY + axisTable[i][variant + 1] + axisTable[i][variant + 3], 33, 16777215);
        }
        byte[] current = shape;
        graphics.setColor(14483473);
        // Draw the first shape, then the second one (if any) in the compare color.
        while (true) {
            int radius = 3 * current[4] + 19;
            int cx = baseX + (radius * axisTable[4][variant] >> 6);
            int cy = baseY + (radius * axisTable[4][variant + 1] >> 6);
            for (int i = 0; i < 5; i++) {
                byte p;
                if (i == 2 && flag) {
                    p = current[5];
                } else {
                    p = current[i];
                }
                int len = p * 3 + 19;
                int nx = baseX + (len * axisTable[i][variant] >> 6);
                int ny = baseY + (len * axisTable[i][variant + 1] >> 6);
                graphics.drawLine(cx, cy, nx, ny);
                cx = nx;
                cy = ny;
            }
            // Stops after the second shape, or after the first when there is no second shape or it
            // is the same array.
            if (current == nextShape || nextShape == null) {
                return;
            }
            current = nextShape;
            graphics.setColor(compareColor);
        }
    }

    private static final void drawBoard(int index, int x, int y, int mask, boolean mirrored) {
        int[] sizes = cellLayouts[index];
        int base = index << 4;
        // One quarter of the frame is drawn four times, mirrored or rotated about (x, y), to build
        // a symmetric 76x50 frame.
        graphics.drawRegion(boardFrameImage, 0, 0, 38, 25, 0, x + 1, y + 1, 40);
        graphics.drawRegion(boardFrameImage, 0, 0, 38, 25, 2, x, y + 1, 36);
        graphics.drawRegion(boardFrameImage, 0, 0, 38, 25, 1, x + 1, y, 24);
        graphics.drawRegion(boardFrameImage, 0, 0, 38, 25, 3, x, y, 20);
        // Each cell uses three layout values: x offset, y offset, type.
        int k = 0;
        // Each board has 11 cells, so cellLayouts[index] needs 33 values. Slots are spaced 16 per
        // board, so cell c of board index is slots[index * 16 + c].
        for (int cell = 0; cell < 11; cell++) {
            int baseX = x - 3;
            int cx;
            if (mirrored) {
                cx = baseX - sizes[k++];
            } else {
                cx = baseX + sizes[k++];
            }
            int cy = y - 3 - sizes[k++];
            int cellIdx;
            // Masked cells show strip frame 4 unless bit 2 of displayFlags is set. Otherwise the
            // frame comes from the cell's type bit.
            if ((displayFlags & 4) == 0 && (mask & 1 << cell) != 0) {
                cellIdx = 4;
            } else {
                cellIdx = bitIndex(sizes[k]);
            }
            k++;
            graphics.setClip(cx, cy, 7, 7);
            graphics.drawImage(cellStrip, cx - cellIdx * 7, cy, 20);
            if (slots[base + cell].crossedOut) {
                graphics.setColor(0);
                graphics.drawLine(cx, cy, cx + 7, cy + 7);
            }
        }
        graphics.setClip(0, 0, 176, 204);
    }

    private static final void drawTypeTag(int type, int x, int y) {
        graphics.setColor(3359795);
        graphics.fillRect(x, y, 22, 12);
        graphics.setColor(typeColors[bitIndex(type)]);
        graphics.fillRect(x, y + 10, 22, 2);
        // type must be a single bit. Any other value shows label 0.
        drawAlignedString(1 == type ? 317
                : 2 == type ? 314
                : 4 == type ? 319 : 8 == type ? 316 : 16 == type ? 320 : 32 == type ? 318 : 128 == type ? 321 : 64 == type ? 315 : 0,
                x + 11, y + 6, 3, 16777215);
    }

    private static final void handleListKeys() {
        // Bits in keyStates[4]: 0x201 moves up, 0x8002 moves down, 0x280c flips toggled. Up is
        // tested first, so it wins when both are held.
        if ((keyStates[4] & 0x201) != 0) {
            // Wrapping assumes a 16-entry list seen 9 rows at a time. Moving up past the top jumps
            // to rows 7-15 with the last row selected, and moving down past row 15 returns to rows
            // 0-8.
            if (--selectedIndex < firstVisible) {
                if (firstVisible > 0) {
                    firstVisible--;
                    lastVisible--;
                    return;
                }
                lastVisible = 16;
                firstVisible = 7;
                selectedIndex = lastVisible - 1;
                return;
            }
        } else if ((keyStates[4] & 0x8002) != 0) {
            if (++selectedIndex >= lastVisible) {
                if (lastVisible < 16) {
                    firstVisible++;
                    lastVisible++;
                    return;
                }
                firstVisible = 0;
                lastVisible = 9;
                selectedIndex = 0;
                return;
            }
        } else if ((keyStates[4] & 0x280c) != 0) {
            toggled = !toggled;
        }
    }
}
