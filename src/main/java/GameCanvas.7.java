import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas for a 176x204 display. All state is static, so it holds one game and one
 * screen at a time. Screens are chosen by setState and screenId, and drawn through the shared gfx.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static short[][] byteArrays;
    /**
     * Two text buffers, index 0 and 1, each with room for 60 break entries. lineCounts holds how
     * many are in use, and setting a count to 0 empties that buffer.
     */
    private static short[][] lineBreaks = new short[2][60];
    private static int[] lineCounts = new int[2];
    private static byte loadStage;
    public static int counter = 0;
    private static boolean initialized = false;
    private static int menuRows;
    private static int menuGap;
    private static int menuWidth;
    private static int menuPadding;
    private static int menuLines;
    private static int menuMargin;
    private static Image panelImage;
    private static Image panelAltImage;
    private static Image highlightImage;
    private static Image highlightAltImage;
    private static Image tabImage;
    private static Image selectionImage;
    private static Image stripeImage;
    private static Image tabAltImage;
    private static Image barImage;
    private static Image markImage;
    private static Image barAltImage;
    private static byte[][] dataBlocks;
    private static int scrollOffset;
    private static int scrollLimit;
    private static long startTime;
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image[] iconImages;
    private static Player musicPlayer;
    private static int lastKey;
    private static final int[] fadeColor;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static final int[] textIds;
    private static final int dataOffset;
    public static int menuResult;
    public static final int[] keyStates;
    private static MIDlet midlet;
    public static Graphics gfx;
    public static boolean soundEnabled;
    private static String moreGamesUrl;
    private static boolean extraLinkEnabled;
    private static String extraLinkUrl;
    private static Image publisherLogo;
    private static Image splashImage;
    private static Image titleImage;
    private static Image headerImage;
    private static Image footerImage;
    private static Image boardImage;
    private static Image boardAltImage;
    private static Image tableImage;
    private static Image menuImage;
    private static Image menuAltImage;
    private static Image boxImage;
    private static Image frameImage;
    private static Image flagStrip;
    private static Image arrowImage;
    private static Image starImage;
    private static Image ballImage;
    private static Image cardImage;
    private static Image pitchImage;
    private static Image buttonImage;
    public static byte[] resourceData;
    private static byte startMode;
    private static int[] sectionOffsets;
    public static int screenId;
    public static SpriteSet altKitSprite;
    public static SpriteSet kitSprite;
    public static final byte[] altKitColors;
    public static final byte[] kitColors;
    public static int markerHeight;
    private static int[] teamColors;
    private static int menuItemCount;
    private static short[] menuItems;
    private static int selectedIndex;
    public static short gameFlags;
    public static int teamIndex;
    private static int listOffset;
    private static int[] teamStates;
    private static int firstVisible;
    private static int lastVisible;
    private static boolean showStamina;
    private static int cursorColor;
    private static int markedIndex;
    private static int[][] lineups;
    private static int menuDepth;
    private static int titleX;
    private static int titleY;
    private static int splashStep;
    private static long splashEndTime;
    private static int textBoxHeight;
    public static Slot[] slots;
    private static short budget;
    public static int tick;
    private static long currentTime;
    public static int redrawFlags;

    /**
     * Flag bits: 1 draws the status markers, 2 enables the marked-row and partner display, 4
     * switches to the budget layout with stat totals. Everything except the markers is drawn only
     * when redrawFlags is non-zero, so the blinking markers can be refreshed without repainting
     * the list.
     */
    private static final void drawPlayerList(byte flags) {
        // Slot index of the cursor row. Rows are relative to listOffset.
        int index = selectedIndex + listOffset;
        if (redrawFlags != 0) {
            if ((flags & 4) != 0) {
                drawHeader(18, 42, false);
                lineCounts[0] = 0;
                appendString(0, String.valueOf(budget));
                appendGap(0, 2);
                appendText(0, 27);
                drawLines(0, 145, 25, 10, 16777215);
            } else {
                drawHeader(18, 23, false);
                drawTeamName(teamIndex, 20, 8, false, false);
            }
            drawFrame(16, 110, 65, 183, 8);
            if ((flags & 2) != 0 && markedIndex != -1) {
                // Compares the marked slot's stats against the cursor slot's stats.
                drawStatBars(slots[listOffset + markedIndex].hPositions, slots[index].hPositions, 5,
                        isRegionEnabled(slots[listOffset + markedIndex]) || isRegionEnabled(slots[index]));
            } else {
                drawStatBars(slots[index].hPositions, null, 5, isRegionEnabled(slots[index]));
            }
            int y = 136;
            drawIcon(slots[index].clipEnabled, 133, 136);
            int bit = 0;
            int shown = 0;
            // up to three skill icons; empty boxes fill the rest
            while (shown < 3) {
                if (bit >= 8) {
                    y += 14;
                    gfx.setColor(15658734);
                    gfx.drawRect(132, y - 1, 23, 13);
                    gfx.setColor(7829367);
                    gfx.fillRect(133, y, 22, 12);
                    shown++;
                } else {
                    int color;
                    if ((color = slots[index].skills & 1 << bit) != 0) {
                        y += 14;
                        drawIcon(color, 133, y);
                        shown++;
                    }
                    gfx.setColor(15658734);
                    gfx.drawRect(132, y - 1, 23, 13);
                }
                bit++;
            }
        }
        int iconX;
        int nameX;
        int textX;
        if ((flags & 4) != 0) {
            iconX = 4;
            nameX = 27;
            textX = 30;
        } else {
            iconX = 16;
            nameX = 39;
            textX = 42;
        }
        // Rows start at y 73 and are 12 px apart.
        int rowY = 73;
        for (int row = firstVisible; row < lastVisible; row++) {
            int slotIndex = listOffset + row;
            if (redrawFlags != 0) {
                int background = 7829367;
                if ((row & 1) != 0) {
                    background = 4473924;
                }
                int rowColor;
                if (selectedIndex != row) {
                    if ((flags & 2) != 0 && markedIndex == row) {
                        rowColor = 14483473;
                    } else if ((row & 1) != 0) {
                        // Rows 0 to 10 use a different colour set from rows 11 and up.
                        if (row < 11) {
                            rowColor = 7829367;
                        } else {
                            rowColor = 6719590;
                        }
                    } else if (row < 11) {
                        rowColor = 13421772;
                    } else {
                        rowColor = 10083720;
                    }
                } else {
                    rowColor = cursorColor;
                    Slot slot;
                    if ((flags & 2) != 0 && (slot = slots[index].partner) != null) {
                        gfx.setColor(15658734);
                        gfx.fillRect(79, 47, 95, 14);
                        drawIcon(slot.clipEnabled, 80, 48);
                        if (selectedIndex < 11) {
                            gfx.setColor(10083720);
                        } else {
                            gfx.setColor(13421772);
                        }
                        gfx.fillRect(103, 48, 70, 12);
                        drawString(slot.name, 138, 54, 3);
                    }
                }
                gfx.setColor(background);
                if ((flags & 4) != 0) {
                    gfx.fillRect(102, rowY, 11, 12);
                    int total = 0;
                    int stat = 6;
                    // Sums hPositions[0] to hPositions[5].
                    while (stat-- > 0) {
                        total += slots[slotIndex].hPositions[stat];
                    }
                    drawString(String.valueOf(total), 107, rowY + 6, 3);
                } else {
                    // The flags are 9 px wide side by side in one strip, so the strip is shifted
                    // and clipped to a 9x9 window. For example, flagIndex 3 draws the strip at x =
                    // 5 - 27 = -22, which shows strip columns 27 to 35. The clip is then reset to
                    // the full screen.
                    gfx.setClip(5, rowY + 1, 9, 9);
                    gfx.drawImage(flagStrip, 5 - slots[slotIndex].flagIndex * 9, rowY + 1, 20);
                    gfx.setClip(0, 0, 176, 204);
                }
                if (showStamina) {
                    gfx.setColor(3355443);
                    gfx.fillRect(iconX, rowY, 22, 12);
                    gfx.setColor(12303291);
                    gfx.fillRect(iconX, rowY + 2, 22, 7);
                    // stamina is 16.16 fixed point; red below half
                    if (slots[slotIndex].stamina < 32768) {
                        gfx.setColor(13378082);
                    } else {
                        gfx.setColor(3381555);
                    }
                    // Evaluates as (22 * stamina) >> 16. For example, stamina 49152 (0.75) gives
                    // 1081344 >> 16 = 16 px of the 22 px bar.
                    gfx.fillRect(iconX, rowY + 2, 22 * slots[slotIndex].stamina >> 16, 7);
                    gfx.setColor(15658734);
                    gfx.drawRect(iconX, rowY + 2, 22, 7);
                } else if (row < 11) {
                    // Rows below 11 take their icon from the third int of the row's three-int
                    // record in lineups.
                    drawIcon(lineups[teamIndex][row * 3 + 2], iconX, rowY);
                } else {
                    drawIcon(slots[slotIndex].clipEnabled, iconX, rowY);
                }
                if (selectedIndex != row) {
                    if ((flags & 2) != 0 && markedIndex == row) {
                        gfx.setColor(14483473);
                        gfx.fillRect(nameX, rowY, 74, 12);
                    } else if (rowColor == 6719590 || rowColor == 10083720) {
                        drawRowImage(gfx, stripeImage, nameX, rowY, 12);
                    }
                } else {
                    Image cursor;
                    if (screenId == 4) {
                        cursor = highlightImage;
                    } else if (screenId == 5) {
                        cursor = markImage;
                    } else {
                        cursor = selectionImage;
                    }
                    drawRowImage(gfx, cursor, nameX, rowY, 12);
                }
                drawString(slots[slotIndex].name, textX, rowY + 6, 6);
            }
            if ((flags & 1) != 0) {
                byte status;
                // The checks are ordered by priority: 0x10 before 4, then the low two bits. Marker
                // bits: 2 draws a red bar, 4 a yellow bar, and 1 makes that bar blink. 0x10 draws
                // a second yellow bar 2 px lower, and 8 makes that second bar blink. For example,
                // 21 (0x15) is a blinking yellow bar plus a steady second bar.
                int marker;
                if ((status = slots[slotIndex].status) == 0) {
                    marker = 0;
                } else if ((status & 0x10) != 0) {
                    marker = 2;
                } else if ((status & 4) != 0) {
                    marker = 3;
                } else if ((status & 3) == 0) {
                    marker = 4;
                } else if ((status & 8) != 0) {
                    marker = 21;
                } else if ((status & 3) == 3) {
                    marker = 29;
                } else {
                    marker = 5;
                }
                // odd markers blink with the tick counter
                if ((marker & 6) != 0 && ((marker & 1) == 0 || (tick & 6) != 0)) {
                    if ((marker & 2) != 0) {
                        gfx.setColor(16711680);
                    } else {
                        gfx.setColor(16768256);
                    }
                    // Subtraction binds tighter than shift, so this is (12 - markerHeight) >> 1.
                    // For example, markerHeight 8 centres the bar 2 px into the row.
                    gfx.fillRect(105, rowY + (12 - markerHeight >> 1), 6, markerHeight);
                    gfx.setColor(0);
                    gfx.drawRect(105, rowY + (12 - markerHeight >> 1), 5, markerHeight - 1);
                }
                if ((marker & 0x10) != 0 && ((marker & 8) == 0 || (tick & 6) != 0)) {
                    gfx.setColor(16768256);
                    gfx.fillRect(103, rowY + (12 - markerHeight >> 1) + 2, 6, markerHeight);
                    gfx.setColor(0);
                    gfx.drawRect(103, rowY + (12 - markerHeight >> 1) + 2, 5, markerHeight - 1);
                }
            }
            rowY += 12;
        }
    }

    private static final void drawScoreHeader() {
        drawHeader(30, 23, true);
        drawTeamName(0, 32, -1, false, false);
        drawTeamName(1, 32, -1, false, false);
        drawString("-", 88, 37, 3);
        drawSprite(kitSprite, kitColors);
        // The two scores sit either side of the dash at x 88: home right-aligned at 83, away
        // left-aligned at 93.
        drawString(String.valueOf(GameState.goals[0]), 83, 37, 10);
        drawString(String.valueOf(GameState.goals[1]), 93, 37, 6);
        drawSprite(altKitSprite, altKitColors);
    }

    /**
     * Uses text buffer 1 centred in a box of textBoxHeight, which must be set before this is
     * called.
     */
    private static final void drawTextBox(int y) {
        gfx.setColor(7829367);
        gfx.fillRect(0, y, 176, textBoxHeight);
        drawRowRange(y, y + textBoxHeight, (byte) 0);
        drawLines(1, 88, y + (textBoxHeight >> 1), 3, 0);
    }

    private static final int drawRankingRow(int y, int rank, int icon, String name, String value) {
        drawString(new StringBuffer().append(rank).append(" .").toString(), 19, y + 6, 10);
        drawBadge(24, y + 1, icon, 0);
        drawString(name, 49, y + 6, 6);
        drawString(value, 174, y + 6, 10);
        // Each ranking row is 13 px tall. The caller continues from the returned y.
        y += 13;
        gfx.setColor(2236962);
        return y;
    }

    private static final void drawExtraScore() {
        // Extra scores are shown only after period 3. goals[2] and goals[3] are masked to 0..255.
        // In period 5, goals[4] and goals[5] are added on top.
        if (GameState.period > 3) {
            int home = GameState.goals[2] & 0xff;
            int away = GameState.goals[3] & 0xff;
            if (GameState.period == 5) {
                home += GameState.goals[4];
                away += GameState.goals[5];
            }
            String homeText = String.valueOf(home);
            String awayText = String.valueOf(away);
            drawString("-", 128, 52, 3);
            drawString(homeText, 123, 52, 10);
            drawString(awayText, 133, 52, 6);
            // The brackets are offset by the digit widths so they hug numbers of any length.
            drawString("( ", 123 - textWidth(homeText), 52, 10);
            drawString(" )", 133 + textWidth(awayText), 52, 6);
            drawText(311, 145 + textWidth(awayText), 52, 6, 16777215);
        }
    }

    /**
     * Loads squad entries 21 down to 0 while "/v" is open. load must run between openResource and
     * closeResource.
     */
    private static final void loadPlayers() {
        openResource("/v");
        int i = 22;
        do {
            i--;
            GameState.squad[i].load(i);
        } while (0 != i);
        closeResource();
    }

    private static final void updateSplash() {
        gfx.setClip(0, 0, 176, 204);
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 176, 204);
        // Steps 1 to 8 fade the logo background. Steps 9 to 16 show one image, steps 17 to 24 show
        // four tiles, and the step after that loads the game assets.
        if (++splashStep < 9) {
            // fade from white towards the logo colour
            int red = 255 - ((255 - fadeColor[0]) * splashStep >> 3);
            int green = 255 - ((255 - fadeColor[1]) * splashStep >> 3);
            int blue = 255 - ((255 - fadeColor[2]) * splashStep >> 3);
            gfx.setColor(red, green, blue);
            gfx.fillRect(42, 91, 100, 21);
            gfx.drawImage(publisherLogo, 42, 91, 20);
            return;
        }
        if (splashStep < 9) {
            gfx.drawImage(splashImage, 42, 91, 20);
            return;
        }
        if (splashStep < 17) {
            // Each image is loaded only on the first step of its phase and reused for the rest of
            // that phase.
            if (splashStep == 9) {
                openResource("/0");
                splashImage = loadImage(633, 2114);
                closeResource();
            }
            Graphics graphics = gfx;
            Image image = splashImage;
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
            graphics.drawImage(image, 20, 62, 20);
            return;
        }
        if (splashStep < 25) {
            if (splashStep == 17) {
                openResource("/0");
                splashImage = loadImage(2747, 3107);
                closeResource();
            }
            Graphics graphics = gfx;
            Image image = splashImage;
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 204);
            drawTile(graphics, image, 25, 28, 59);
            drawTile(graphics, image, 100, 28, 118);
            drawTile(graphics, image, 25, 116, 177);
            drawTile(graphics, image, 100, 116, 236);
            return;
        }
        // Jumps the counter past every splash phase. From here the state changes only once
        // currentTime reaches splashEndTime: startMode 1 goes to state 0, any other value to state
        // 1.
        splashStep = 65;
        openResource("/0");
        readInto(kitColors, 8001, 60);
        kitSprite = new SpriteSet(1, GameState.readBytes(8061, 240), null);
        kitSprite.setFrameData(0, GameState.readData(8301, 910));
        SpriteSet sprite = kitSprite;
        byte[] palette = GameState.readBytes(9211, 216);
        sprite.palettes[0] = palette;
        kitSprite.buildImages(0);
        Preloader.init();
        titleImage = loadImage(29070, 2298);
        closeResource();
        // The title position is offset by half the kit sprite's first frame width.
        titleX = 14 + (kitSprite.frameWidth(0, 0) >> 1);
        titleY = 3 + (kitSprite.frameWidth(0, 0) >> 1);
        // Every loadImage below reads from "/j", so it has to stay open until closeResource.
        openResource("/j");
        boxImage = loadImage(0, 100);
        frameImage = loadImage(100, 248);
        buttonImage = loadImage(348, 145);
        menuImage = loadImage(493, 120);
        menuAltImage = loadImage(613, 135);
        footerImage = loadImage(748, 104);
        boardImage = loadImage(852, 235);
        boardAltImage = loadImage(1087, 103);
        tableImage = loadImage(1190, 223);
        headerImage = loadImage(1413, 149);
        panelImage = loadImage(1562, 168);
        panelAltImage = loadImage(1730, 166);
        highlightImage = loadImage(1896, 164);
        highlightAltImage = loadImage(2060, 163);
        tabImage = loadImage(2223, 119);
        selectionImage = loadImage(2342, 169);
        stripeImage = loadImage(2511, 121);
        tabAltImage = loadImage(2632, 164);
        barImage = loadImage(2796, 169);
        markImage = loadImage(2965, 156);
        barAltImage = loadImage(3121, 155);
        menuRows = 3;
        menuWidth = 30;
        menuPadding = 6;
        menuGap = 2;
        menuMargin = 4;
        menuLines = 3;
        GameState.overlayImage = loadImage(3276, 178);
        closeResource();
        if (currentTime >= splashEndTime && splashStep >= 65) {
            if (startMode == 1) {
                setState(0);
                return;
            }
            setState(1);
            return;
        }
    }

    private static final void updateMessageScreen() {
        beginFrame();
        updateMenu(true);
        // Bit 0 alone does not repaint the body. Soft keys and the frame finish are still done
        // every call.
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6583430);
            drawPanel(83);
            drawWrappedText(82, 88, 140, 17, -1, 0);
        }
        drawSoftKeys((String[]) null);
        finishFrame();
    }

    private static final void returnToMenu() {
        beginFrame();
        menuDepth = 0;
        updateMenu(true);
        setState(3);
    }

    private static final void paintTitle() {
        fillBackground(0, 6715272);
        gfx.drawImage(titleImage, 0, 0, 20);
        if (soundEnabled) {
            drawText(140, 5, 5, 20, 16777215);
        }
        // blinking prompt
        if (tick % 12 < 6) {
            drawText(328, 88, 152, 3, 0);
        }
        if (keyStates[4] != 0) {
            setState(4);
        }
    }

    private static final void updateMainMenu() {
        beginFrame();
        // Only at the top menu level. Item id 0 opens moreGamesUrl and item id 8 opens
        // extraLinkUrl. Any exception from platformRequest is swallowed, so the state still moves
        // to 63.
        if (moreGamesUrl != null && menuDepth == 0 && menuItems[selectedIndex] == 0) {
            try {
                midlet.platformRequest(moreGamesUrl);
            } catch (Throwable ignored) {}
            setState(63);
        } else if (extraLinkEnabled && extraLinkUrl != null && menuDepth == 0 && menuItems[selectedIndex] == 8) {
            try {
                midlet.platformRequest(extraLinkUrl);
            } catch (Throwable ignored) {}
            setState(63);
        } else {
            updateMenu(true);
        }
        if ((redrawFlags & ~1) != 0) {
            fillBackground(0, 6715272);
            drawTitleBar(270, titleX);
            drawMenuItems();
        }
        drawSoftKeys((String[]) null);
        finishFrame();
    }

    private static final void updateSettingsMenu() {
        beginFrame();
        updateMenu(true);
        // selectedIndex is checked against menuItemCount before menuItems is read. Items 90 and
        // 108 load help text into buffer 0 and size the box to its height plus 10. Any other
        // selection clears the text.
        if ((keyStates[4] & 0x8203) != 0 && selectedIndex < menuItemCount) {
            if (menuItems[selectedIndex] == 90) {
                lineCounts[0] = 0;
                appendText(0, textIds[22]);
                textBoxHeight = textHeight(0) + 10;
            } else if (menuItems[selectedIndex] == 108) {
                lineCounts[0] = 0;
                appendText(0, textIds[24]);
                textBoxHeight = textHeight(0) + 10;
            } else {
                lineCounts[0] = 0;
            }
        }
        fillBackground(0, 6715272);
        drawTitleBar(346, titleX);
        drawMenuItems();
        drawSoftKeys((String[]) null);
        // The help text stays on screen across frames until a different item is selected.
        if (lineCounts[0] != 0) {
            drawLines(0, 88, 130 + (textBoxHeight >> 1), 3, 16777215);
        }
        finishFrame();
    }

    private static final void loadTeamData() {
        // Runs only at top menu level when gameFlags is exactly 4096. It always picks team 0.
        if (menuDepth == 0 && gameFlags == 4096) {
            teamIndex = 0;
            teamStates[teamIndex] = 2;
            openResource("/m");
            readBlock(1290, 911);
            unpackBlock();
            // Skips the section's first byte plus two more, then reads a big-endian 16-bit value.
            // For example, bytes 0x01 0x2C give 300.
            int pos = sectionOffsets[7] + 1 + 2;
            int teamData = (resourceData[pos] & 0xff) << 8 | resourceData[pos + 1] & 0xff;
            // The colour table follows a count byte and count 16-bit entries. For example, a count
            // of 5 starts the table at section start + 1 + 10.
            int colorPos = sectionOffsets[6] + 1 + ((resourceData[sectionOffsets[6]] & 0xff) << 1);
            teamColors = new int[32];
            int i = 32;
            // 32 big-endian 16-bit values
            while (i-- > 0) {
                teamColors[i] = (resourceData[colorPos++] & 0xff) << 8 | resourceData[colorPos++] & 0xff;
            }
            closeResource();
            // teamData and teamColors come from the "/m" block and are read before the "/o" block
            // is loaded.
            openResource("/o");
            readBlock(0, 23180);
            unpackBlock();
            loadTeam(teamIndex, teamData);
            prepareTeam(teamIndex);
            closeResource();
        }
    }
}
