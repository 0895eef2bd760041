import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    //字符库的状态
    private static byte charLibState = 0;
    //字符库
    private static byte[][] charLib;
    //字符个数
    private static int charCount = 0;
    //字符索引
    private static short[][] charIndex;
    private static Image pageImage = null;
    private static boolean loaded = false;
    //为 true 时用 drawLine 画字形，否则用 fillRect
    private static boolean drawAsLines = true;
    //字符串表
    private static short[][] shortTables;
    //字形表
    private static byte[][] byteTables;
    //字符串显示缓冲
    private static short[][] tileTable = new short[2][60];
    //字符个数
    private static int[] slotIndex = new int[2];
    //画布的宽度和高度
    private static int screenWidth, screenHeight;
    //off-screen offset
    private static int offsetX, offsetY;
    private static int stageIndex;
    private static int selectionIndex;
    private static int scoreIndex;
    //标题、评级和声音询问图片
    private static Image titleImage, gradeImage, soundPromptImage;
    //背景图片
    private static Image backgroundImage;
    //logo 图片
    private static Image[] logoImages;
    //过渡图片
    private static Image transitionImage1, transitionImage2;
    //3个logo的X坐标
    private static int[] columnX;
    private static int[] symbolIds;
    //logo的类型和Y坐标
    private static int[][] boardCells;
    //声音
    private static Player midiPlayer;
    public static int levelCount = 0;
    public static Graphics graphics;
    private static int phase;
    //各区域的裁剪范围，每个区域7个值
    private static int[] regionBounds;

    public static int pressedIndex;
    public static int hoverIndex;

    public static void drawTableString(int index, int x, int y, int flags, int slot, int color) {
        graphics.setColor(color);
        int clipY;
        int clipHeight;
        // Slot -1 clips to the full 204-pixel height; otherwise the clip Y and height come from
        // entries 5 and 6 of that region's 7 values.
        if (slot == -1) {
            clipY = 0;
            clipHeight = 204;
        } else {
            int slotBase = slot * 7;
            clipY = regionBounds[slotBase + 5];
            clipHeight = regionBounds[slotBase + 6];
        }
        graphics.setClip(0, clipY, 176, clipHeight);

        int lineCount = 0;
        int width = 0;
        for (int k = 0; k < shortTables[index].length; k++) {
            if (shortTables[index][k] == 0) {
                lineCount++;
            } else if (shortTables[index][k] < 72) {
                width += 6;
            } else {
                width += 12;
            }
        }
        lineCount++;
        // The flags use the MIDP Graphics anchor bits: 2 (VCENTER) or 64 (BASELINE) centers the
        // block vertically, 32 (BOTTOM) puts it above y, 1 (HCENTER) centers it and 8 (RIGHT) ends
        // it at x.
        if ((flags & 66) != 0) {
            y -= (lineCount * 13) >> 1;
        } else if ((flags & 32) != 0) {
            y -= lineCount * 13;
        }
        if ((flags & 1) != 0) {
            // Several lines are aligned on the widest line; one line is aligned on the summed
            // width from the loop above.
            if (lineCount > 1) {
                x -= tableStringWidth(index) >> 1;
            } else {
                x -= width >> 1;
            }
        } else if ((flags & 8) != 0) {
            if (lineCount > 1) {
                x -= tableStringWidth(index);
            } else {
                x -= width;
            }
        }
        drawIndexed(index, x, y);
        // Resets the clip to the full 176x204 area so later drawing is not cut to this region.
        graphics.setClip(0, 0, 176, 204);
    }
    
    public static void drawSlotString(int index, int x, int y, int flags, int color) {
        int lineCount = 0;
        int count = slotIndex[index];
        int rowX = 0;
        int rowY = 0;

        int width = 0;
        for (int k = 0; k < count; k++) {
            if (tileTable[index][k] == 0) {
                lineCount++;
            } else if (tileTable[index][k] < 72) {
                width += 6;
            } else {
                width += 12;
            }
        }
        lineCount++;
        if ((flags & 66) != 0) {
            y -= (lineCount * 13) >> 1;
        } else if ((flags & 32) != 0) {
            y -= lineCount * 13;
        }
        if ((flags & 1) != 0) {
            if (lineCount > 1) {
                x -= slotStringWidth(index) >> 1;
            } else {
                x -= width >> 1;
            }
        } else if ((flags & 8) != 0) {
            if (lineCount > 1) {
                x -= slotStringWidth(index);
            } else {
                x -= width;
            }
        }
        graphics.setColor(color);
        try {
            for (int k = 0; k < count; k++) {
                if (tileTable[index][k] == 0) {
                    rowY += 13;
                    rowX = 0;
                } else {
                    drawGlyph(tileTable[index][k], x + rowX, y + rowY);
                    if (tileTable[index][k] < 72) {
                        rowX += 6;
                    } else {
                        rowX += 12;
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println("err in chPurposeStringIndexDraw " + t.toString());
        }
    }

    public static void appendTableString(int slot, int sourceIndex) {
        int len = shortTables[sourceIndex].length;
        for (int k = 0; k < len; k++) {
            // A slot holds at most 60 codes, so going past that throws
            // ArrayIndexOutOfBoundsException.
            tileTable[slot][slotIndex[slot] + k] = shortTables[sourceIndex][k];
        }
        slotIndex[slot] += len;
    }

    public static void appendChar(int slotIndexSel, int value) {
        tileTable[slotIndexSel][slotIndex[slotIndexSel]] = (short) value;
        slotIndex[slotIndexSel]++;
    }

    public static void appendDigits(int slot, String text) {
        int textLen = text.length();
        for (int k = 0; k < textLen; k++) {
            // '0'..'9' become codes 3..12; for example, "42" appends 7 and then 5 to slot 0.
            short charValue = (short) (3 + text.charAt(k) - '0');
            tileTable[0][slotIndex[0] + k] = charValue;
        }
        slotIndex[0] += textLen;
    }
    
    private static void appendLetters(int slot, String text) {
        int textLen = text.length();
        for (int k = 0; k < textLen; k++) {
            // 'A'..'Z' become codes 46..71, so every letter falls below 72 and measures as
            // half-width.
            short charValue = (short) (46 + text.charAt(k) - 'A');
            tileTable[0][slotIndex[0] + k] = charValue;
        }
        slotIndex[0] += textLen;
    }

    private static void removeChar(int slot, int sourcePos) {
        // Shifts the codes after sourcePos one place left. On an empty slot the loop does not run
        // and the count drops to -1.
        int len = slotIndex[slot] - 1;
        for (int k = sourcePos; k < len; k++) {
            tileTable[slot][k] = tileTable[slot][k + 1];
        }
        slotIndex[slot]--;
    }
    
    private static void insertDigits(int slot, int sourcePos, String text) {
        int num = text.length();
        for (int k = 0; k < num; k++) {
            short charCode = (short) (3 + text.charAt(k) - '0');
            int pos = sourcePos + k;
            // Each digit moves the tail one place to the right before it is written. For example,
            // [A, B] with "7" inserted at 1 becomes [A, 7, B].
            for (int k2 = slotIndex[0]; k2 > pos; k2--) {
                tileTable[0][k2] = tileTable[0][k2 - 1];
            }
            tileTable[0][pos] = charCode;
            slotIndex[0]++;
        }
    }

    private static void appendTablePrefix(int slot, int sourcePos, int destPos, int length) {
        int len = length;
        for (int k = 0; k < len; k++) {
            tileTable[slot][slotIndex[slot] + k] = shortTables[sourcePos][k];
        }
        slotIndex[slot] += len;
    }

    public static void clearSlot(int pos) {
        // Only the count is reset; the old codes stay in tileTable, and readers never go past
        // slotIndex.
        slotIndex[pos] = 0;
    }

    /**
     * Counts code-13 markers starting from 1. It returns 0 when there are fewer markers, which
     * cannot be told apart from a marker at position 0.
     */
    private static int nthMarkerIndex(int tableIndex, int newLineNum) {
        int count = 0;
        for (int k = 0; k < shortTables[tableIndex].length; k++) {
            if (shortTables[tableIndex][k] == 13) {
                count++;
                if (count == newLineNum) {
                    return k;
                }
            }
        }
        return 0;
    }

    //字形数据：横线段数、竖线段数，之后每段依次为 x、y、长度
    private static void drawGlyph(int index, int x, int y) {
        byte horizontalCount = byteTables[index][0];
        byte verticalCount = byteTables[index][1];
        for (int k = 0; k < horizontalCount; k++) {
            int startX = x + byteTables[index][2 + k * 3];
            int startY = y + byteTables[index][2 + k * 3 + 1];
            // The end point is inclusive, so a length of 1 draws one pixel. drawLine and fillRect
            // cover the same pixels.
            int endX = startX + byteTables[index][2 + k * 3 + 2] - 1;
            if (drawAsLines) {
                graphics.drawLine(startX, startY, endX, startY);
            } else {
                graphics.fillRect(startX, startY, endX - startX + 1, 1);
            }
        }
        for (int k = 0; k < verticalCount; k++) {
            int startX = x + byteTables[index][2 + horizontalCount * 3 + k * 3];
            int startY = y + byteTables[index][2 + horizontalCount * 3 + k * 3 + 1];
            int endY = startY + byteTables[index][2 + horizontalCount * 3 + k * 3 + 2] - 1;
            if (drawAsLines) {
                graphics.drawLine(startX, startY, startX, endY);
            } else {
                graphics.fillRect(startX, startY, 1, endY - startY + 1);
            }
        }
    }

    public static int tableStringHeight(int purposeStringIndex) {
        int length = shortTables[purposeStringIndex].length;
        int lineCount = 1;
        for (int k = 0; k < length; k++) {
            if (shortTables[purposeStringIndex][k] == 0) {
                lineCount++;
            }
        }
        // Every line takes 13 px, but the last line's 2-pixel gap is dropped, so two lines measure
        // 24.
        return (lineCount * 13) - 2;
    }

    private static int slotStringHeight(int slot) {
        int length = slotIndex[slot];
        int lineCount = 1;
        for (int k = 0; k < length; k++) {
            if (tileTable[slot][k] == 0) {
                lineCount++;
            }
        }
        return (lineCount * 13) - 2;
    }

    private static int tableStringWidth(int purposeStringIndex) {
        int length = shortTables[purposeStringIndex].length;
        int maxWidth = 0;
        // The first line starts at 1 and later lines start at 0, so one line of two narrow codes
        // measures 13.
        int currentWidth = 1;
        for (int k = 0; k < length; k++) {
            if (shortTables[purposeStringIndex][k] == 0) {
                if (maxWidth < currentWidth) {
                    maxWidth = currentWidth;
                }
                currentWidth = 0;
            } else if (shortTables[purposeStringIndex][k] < 72) {
                currentWidth += 6;
            } else {
                currentWidth += 12;
            }
        }
        if (maxWidth < currentWidth) {
            maxWidth = currentWidth;
        }
        return maxWidth;
    }

    private static int slotStringWidth(int slot) {
        int length = slotIndex[slot];
        int maxWidth = 0;
        int currentWidth = 1;
        for (int k = 0; k < length; k++) {
            if (tileTable[slot][k] == 0) {
                if (maxWidth < currentWidth) {
                    maxWidth = currentWidth;
                }
                currentWidth = 0;
            } else if (tileTable[slot][k] < 72) {
                currentWidth += 6;
            } else {
                currentWidth += 12;
            }
        }
        if (maxWidth < currentWidth) {
            maxWidth = currentWidth;
        }
        return maxWidth;
    }

    private static void drawRepeated(Graphics g, Image img, int x, int y, int height) {
        // Draws the image every 2 px, height / 2 times; an odd height drops the last row.
        for (int j = 0; j < height / 2; j++) {
            g.drawImage(img,x,y+(j<<1),20);
        }
    }

    private static void drawScrolled(Graphics g, Image img, int x, int y, int offset) {
        // A 50x59 window: a larger offset scrolls the image upward inside it.
        g.setClip(x, y, 50, 59);
        g.drawImage(img, x, y - offset, 20);
        g.setClip(0, 0, 176, 204);
    }

    private static void loadCharLib(String string) {
        InputStream in = null;

        charLibState = 0;
        int receivedBytes = 0;
        try {
            in = Effects.indexData.getClass().getResourceAsStream(string);
            // charCount must be set before this runs; while it is 0 the library is empty.
            charLib = new byte[charCount][];

            for (int k = 0; k < charCount; k++) {
                // Each count is built from two nibbles, high nibble first; for example, 1 then 2
                // gives 18.
                int horizontalCount = (readNibble(in) << 4) + readNibble(in);
                int verticalCount = (readNibble(in) << 4) + readNibble(in);

                charLib[k] = new byte[2 + horizontalCount * 3 + verticalCount * 3];
                charLib[k][0] = (byte) horizontalCount;
                charLib[k][1] = (byte) verticalCount;

                for (int j = 0; j < horizontalCount; j++) {
                    charLib[k][2 + j * 3] = readNibble(in);
                    charLib[k][2 + j * 3 + 1] = readNibble(in);
                    charLib[k][2 + j * 3 + 2] = readNibble(in);
                }
                for (int j = 0; j < verticalCount; j++) {
                    charLib[k][2 + horizontalCount * 3 + j * 3] = readNibble(in);
                    charLib[k][2 + horizontalCount * 3 + j * 3 + 1] = readNibble(in);
                    charLib[k][2 + horizontalCount * 3 + j * 3 + 2] = readNibble(in);
                }
                receivedBytes++;
            }
            new StringBuffer().append("gp characterLib.bin loading over....totalNum is :").append(receivedBytes).toString();
        } catch (Exception e) {
            System.out.println("error in chCharacterLibLoad " + e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                System.out.println("characterLib.bin loading over...."+e.toString());
            }
        }
    }

    private static void loadStringIndex(String filename) {
        InputStream in = null;
        DataInputStream dis = null;

        try {
            in = Effects.indexData.getClass().getResourceAsStream(filename);
            dis = new DataInputStream(in);
            
            // The format is a big-endian short entry count, then for each entry a short length
            // followed by that many short codes.
            charIndex = new short[dis.readShort()][];
            for (int i = 0; i < charIndex.length; i++) {
                int entryLength = dis.readShort();
                charIndex[i] = new short[entryLength];
                for (int j = 0; j < entryLength; j++) {
                    charIndex[i][j] = dis.readShort();
                }
            }
            new StringBuffer().append(filename).append(" gp load String Index Over....").toString();

        } catch (Throwable t) {
            System.out.println("gp error in gpCharacterLibLoad" + t.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Throwable tt) {
                System.out.println("error in close" + tt.toString());
            }
        }
    }
   
    private static void drawIndexString(int stringIndex, int xPos, int yPos, int controlFlags, int color) {
        // Indices of 1000 and above are moved down by 1000, so 1005 and 5 select the same entry.
        if (stringIndex >= 1000) {
            stringIndex -= 1000;
        }
        graphics.setColor(color);
        int drawX = xPos;
        int index = stringIndex;

        int length = 0;
        int count = 0;
        for (int k = 0; k < charIndex[index].length; k++) {
            if (charIndex[index][k] == 0) {
                length++;
            } else {
                // Every glyph in this table is 12 px wide, whatever its code.
                count += 12;
            }
        }
        length++;
        if ((controlFlags & 66) != 0) {
            yPos -= (length * 13) >> 1;
        } else if ((controlFlags & 32) != 0) {
            yPos -= length * 13;
        }
        if ((controlFlags & 1) != 0) {
            // For several lines, fixed shifts of 71 and 143 are used instead of measuring the
            // lines.
            if (length > 1) {
                drawX -= 71;
            } else {
                drawX -= count >> 1;
            }
        } else if ((controlFlags & 8) != 0) {
            if (length > 1) {
                drawX -= 143;
            } else {
                drawX -= count;
            }
        }
        int k = 0;
        int y = 0;
        try {
            int total = charIndex[index].length;
            for (int pos = 0; pos < total; pos++) {
                if (charIndex[index][pos] == 0) {
                    y += 13;
                    k = 0;
                } else {
                    short glyph = charIndex[index][pos];
                    int glyphY = yPos + y;
                    int glyphX = drawX + k;
                    // A code here indexes charLib directly and uses the same segment layout as
                    // drawGlyph.
                    byte horizontalCount = charLib[glyph][0];
                    byte verticalCount = charLib[glyph][1];
                    for (int h = 0; h < horizontalCount; h++) {
                        int startX = charLib[glyph][2 + h * 3] + glyphX;
                        int startY = charLib[glyph][2 + h * 3 + 1] + glyphY;
                        byte segmentLength = charLib[glyph][2 + h * 3 + 2];
                        if (drawAsLines) {
                            graphics.drawLine(startX, startY, startX + segmentLength - 1, startY);
                        } else {
                            graphics.fillRect(startX, startY, segmentLength, 1);
                        }
                    }
                    for (int v = 0; v < verticalCount; v++) {
                        int startX = charLib[glyph][2 + horizontalCount * 3 + v * 3] + glyphX;
                        int startY = charLib[glyph][2 + horizontalCount * 3 + v * 3 + 1] + glyphY;
                        byte segmentLength = charLib[glyph][2 + horizontalCount * 3 + v * 3 + 2];
                        if (drawAsLines) {
                            graphics.drawLine(startX, startY, startX, startY + segmentLength - 1);
                        } else {
                            graphics.fillRect(startX, startY, 1, segmentLength);
                        }
                    }
                    k += 12;
                }
            }
        } catch (Throwable t) {
            System.out.println("err in chDrawStringIndex " + t.toString());
        }
    }
 
    private static int indexStringHeight(int index) {
        if (index >= 1000) {
            index -= 1000;
        }
        int length = charIndex[index].length;
        int lineCount = 1;
        for (int j = 0; j < length; j++) {
            if (charIndex[index][j] == 0) {
                lineCount++;
            }
        }
        // Unlike the table and slot heights, the last line's gap is kept here, so two lines
        // measure 26.
        return lineCount * 13;
    }
    
    private static void drawBoard(Graphics g, int index) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);       
        g.drawImage(backgroundImage, offsetX, offsetY, 20);
        //-1 表示该列不显示
        for (int column = 0; column < 3; column++) {
            // Each row holds three (type, y) pairs at positions 2c and 2c+1. Type 3 uses column
            // 0's X and type 4 uses column 2's X.
            if (boardCells[index][column << 1] != -1) {
                int logoX = columnX[column];
                if (boardCells[index][column << 1] == 3) {
                    logoX = columnX[0];
                } else if (boardCells[index][column << 1] == 4) {
                    logoX = columnX[2];
                }
                // For type 5, the second value is matched against symbolIds to pick an image drawn
                // at a fixed Y. A value that matches none of them draws nothing.
                if (boardCells[index][column << 1] == 5) {
                    // Moves the transition images 1 px left in columns 1 and 2.
                    int hshift[] = {0, -1, -1};
                    int shift = hshift[column];
                    if (boardCells[index][(column << 1) + 1] == symbolIds[0]) {
                        g.drawImage(transitionImage1, logoX + shift + offsetX, 73 + offsetY, 17);
                    } else if (boardCells[index][(column << 1) + 1] == symbolIds[1]) {
                        g.drawImage(logoImages[boardCells[index][column << 1]], logoX + offsetX, 100 + offsetY, 3);
                    } else if (boardCells[index][(column << 1) + 1] == symbolIds[2]) {
                        g.drawImage(transitionImage2, logoX + shift + offsetX, 72 + offsetY, 17);
                    }
                } else {                    
                    g.drawImage(logoImages[boardCells[index][column << 1]], logoX + offsetX, boardCells[index][(column << 1) + 1] + 100 + offsetY, 3);
                }
            }
        }
    }

    //暂停指定的毫秒数
    private static void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            System.out.println("error in delay" + e.toString());
        }
    }

    private static void clearResources() {
        titleImage = null;
        soundPromptImage = null;
        gradeImage = null;
        boardCells = null;
        backgroundImage = null;
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }
            logoImages = null;
        }
        transitionImage1 = null;
        transitionImage2 = null;
        try {
            if (midiPlayer != null) {
                // A started player is stopped and deallocated before close. If any call throws,
                // midiPlayer stays non-null.
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                    midiPlayer.deallocate();
                    midiPlayer.close();
                    midiPlayer = null;
                } else {
                    midiPlayer.close();
                    midiPlayer = null;
                }
            }
        } catch (Exception e) {
            System.out.println("error in gplus_clear: " + e.toString());
        }
        // Asks for the freed images and player to be collected.
        System.gc();
    }

    private static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            System.out.println("error in gplus_URL: " + e.toString());
        }
    }

    private static void forceExit(MIDlet midlet) {
        try {
            midlet.notifyDestroyed();
        } catch (Exception e) {
            System.out.println("error in gplus_GameOverInForce: " + e.toString());
        }
    }

    //初始化数据
    private static final void init() {

        phase = 0;

        pressedIndex = -1;
        hoverIndex = -1;
        // If any image fails to load, the later images are never loaded and the screen size stays
        // 0, because everything sits in one try.
        try {
            titleImage = Image.createImage("/gplus_gameTitle.png");
            gradeImage = Image.createImage("/gplus_gameGrade.png");
            soundPromptImage = Image.createImage("/gplus_soundAsk.png");
            logoImages = new Image[6];
            backgroundImage = Image.createImage("/gplus_bg.png");
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image.createImage("/gplus_logo" + i + ".png");
            }
            transitionImage1 = Image.createImage("/gplus_trans1.png");
            transitionImage2 = Image.createImage("/gplus_trans2.png");
           
            stageIndex = 0;
            scoreIndex = 0;
            selectionIndex = 0;
            // Sound has its own try, so a sound failure still leaves the images and screen size
            // set.
            try {
                //背景音乐
                midiPlayer = Manager.createPlayer(Effects.indexData.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
                midiPlayer.realize();
                VolumeControl volumeControl = (VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl");
                if (volumeControl != null) {
                    // The level runs from 0 to 100.
                    volumeControl.setLevel(60);
                }
            } catch (Exception e) {
                System.out.println("error in gplus_initSound: " + e.toString());
            }

            //保持整个游戏的中画布的大小和画纸一致
            screenWidth = 176;
            screenHeight = 204;
            offsetX = (screenWidth - 176) / 2;
            // Integer division gives (204 - 208) / 2 = -2, so everything placed with offsetY is
            // drawn 2 pixels higher; offsetX works out to 0.
            offsetY = (screenHeight - 208) / 2;
        } catch (Exception ioe) {
            System.out.println("there is a error when init........." + ioe.toString());
        }
    }

    
}
