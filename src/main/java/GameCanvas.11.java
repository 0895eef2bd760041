import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	private static short[][] tileTable = new short[2][60];
	private static int[] slotIndex = new int[2];
	private static byte charLibState;
	private static int currentScreen2 = 0;
	public static int levelCount = 0;
	private static boolean paused = false;
	private static int frameTick;
	private static int cursorX2;
	private static int cursorY;
	private static Image background;
	private static Image pageImage;
	private static Image coinImage;
	private static Image ballImage;
	private static Image frameOverlay;
	private static Image imgCursorB;
	private static Image backgroundImage;
	private static Image buttonImage2;
	private static Image backImage;
	private static byte[][] charLib;
	private static int animTimer;
	private static int animStep;
	private static int animCounter;
	private static long startTime;
	private static boolean stateFlag;
	private static Image bgTop;
	private static Image titleImage;
	private static Image arrowImage;
	private static Image barImage;
	private static Image[] logoImages;
	private static Image overlayImage;
	private static int[] drawPalette;
	private static int phase;
	private static int menuTop;
	public static final int[] colorTable;
	private static int colorCount;
	private static short[][] animFrames;
	public static final int[] keyStates;
	private static MIDlet midlet;
	public static Graphics graphics;
	public static boolean demoMode;
	private static String platformUrl;
	private static byte demoType;
	private static Image[] frameImages;
	public static Image[] spriteImages;
	private static Image dialogImage;
	public static byte[] boardData;
	public static int screenMode;
	private static int[] layoutValues;
	public static AudioPlayer audioPlayer;
	public static AudioPlayer bannerRight;
	public static final byte[] bannerTextRight;
	public static final byte[] bannerTextLeft;
	private static int maxIndex;
	private static int roundLimit;
	private static byte decodeFlags;
	private static boolean decodeDone;
	private static boolean hasNext;
	private static boolean extraUnlocked;
	public static int lives;
	private static short[] currentFrame;
	private static int cursorIndex;
	private static long startTime2;
	private static int animLimit;
	private static int animPhase2;
	public static short currentKey;
	private static int difficulty;
	public static int playerIndex;
	private static int slotOffset;
	public static int activeSlot;
	private static int[] slotIndices;
	public static int[][] slotData;
	private static int[] aiFlags;
	private static int fadeAlpha;
	private static int scrollStart;
	private static int scrollEnd;
	private static boolean dirty;
	private static int highlightColor;
	private static int lastChoice;
	public static int pairCount;
	public static byte[] labelChars;
	public static byte[] rowMaps;
	private static int[][] paletteRows;
	private static int menuEvent;
	private static int anchorY;
	private static int anchorYAlt;
	private static int ballY;
	private static int modeTitleId;
	public static int helpLine;
	public static int playerCount2;
	public static int softKeyLeft;
	public static int softKeyRight;
	public static Slot[] slots;
	private static int codeValue;
	public static int frameCounter;
	private static int frameDelay;
	public static int dirtyFlags;

	private static final void loadAssets() {
		// slots is null on a fresh entry, so fadeAlpha restarts at 1 with the flags at 0 and 1,
		// the pair the runMainScreen formula gives for 1.
		if (slots == null) {
			fadeAlpha = 1;
			aiFlags[0] = 0;
			aiFlags[1] = 1;
		}
		if (frameImages == null) {
			openResource("/o");
			frameImages = new Image[8];
			boardData = new byte[132];
			int chunk0Len = slotData[0][0] + 1;
			int chunk1Len = slotData[1][0] + 1;
			// Entries are read in increasing order whichever side holds the lower one. Each is 66
			// bytes: side 0 fills bytes 0-65 of boardData and side 1 fills 66-131.
			if (chunk0Len < chunk1Len) {
				System.arraycopy(readBytes(chunk0Len, 66), 0, boardData, 0, 66);
				System.arraycopy(readBytes(chunk1Len, 66), 0, boardData, 66, 66);
			} else {
				System.arraycopy(readBytes(chunk1Len, 66), 0, boardData, 66, 66);
				// both sides use the same entry: share the data already read
				if (chunk1Len == chunk0Len) {
					System.arraycopy(boardData, 66, boardData, 0, 66);
				} else {
					System.arraycopy(readBytes(chunk0Len, 66), 0, boardData, 0, 66);
				}
			}
			closeStream();
			openResource("/q");
			readResource(0, 632);
			frameImages[0] = makeCrcImage(56, 0, 33);
			frameImages[1] = makeCrcImage(56, 33, 33);
			frameImages[4] = makeCrcImage(56, 66, 33);
			frameImages[5] = makeCrcImage(56, 99, 33);
			// The second block starts at 0x278, which is 632, right where the first 632-byte read
			// ends.
			readResource(0x278, 222);
			frameImages[2] = makeCrcImage(50, 0, 27);
			frameImages[3] = makeCrcImage(50, 33, 27);
			frameImages[6] = makeCrcImage(50, 66, 27);
			frameImages[7] = makeCrcImage(50, 99, 27);
			releaseResources();
		}
		softKeyLeft = 3;
		softKeyRight = 301;
	}

	private static final void runMainScreen() {
		updateInputMode();
		if (menuEvent == 1) {
			// Dropping these makes loadAssets reload the images and board data on the next entry.
			frameImages = null;
			slots = null;
			if (currentKey > 128) {
				slotData[activeSlot] = null;
				spriteImages[activeSlot] = null;
				slotIndices[activeSlot] = -1;
			}
			changeState(-1);
			return;
		}
		if (menuEvent == 0) {
			if (currentKey == 128) {
				changeState(12);
			} else {
				changeState(43);
			}
		} else if ((keyStates[4] & 0x280c) != 0) {
			if ((keyStates[4] & 0x2008) != 0)
				fadeAlpha--;
			else if ((keyStates[4] & 0x804) != 0)
				fadeAlpha++;
			// Bit 1 of fadeAlpha and of fadeAlpha + 1 give the two side flags, so consecutive
			// values cycle through all four pairs: 0 gives 0,0; 1 gives 0,1; 2 gives 1,1; 3 gives
			// 1,0. The & 1 keeps this working after fadeAlpha goes negative.
			aiFlags[0] = fadeAlpha >> 1 & 1;
			aiFlags[1] = fadeAlpha + 1 >> 1 & 1;
		}
		if (frameCounter % 2 == 0)
			animPhase2 = ++animPhase2 % 6;
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawPanels(343, anchorY);
			drawTab(33, 23, true);
			drawLayout();
			drawEntry(0, 35, -1, false, true);
			drawEntry(1, 35, -1, false, true);
			Image sideImage;
			if (screenMode == 4)
				sideImage = pageImage;
			else if (screenMode == 5)
				sideImage = backgroundImage;
			else
				sideImage = background;
			drawClippedImage(graphics, sideImage, 0, 107 + cursorY, cursorY);
			drawAlignedString(431, 88, 113 - cursorY, 3, 0xffffff);
			drawCursor(cursorIndex, 26, 142, 110 - cursorY);
			drawBar(123, 169, (byte) 3);
		}
		drawAlignedString(363 + aiFlags[0], 32, 133, 24, 0xffffff);
		drawAlignedString(363 + aiFlags[1], 144, 133, 20, 0xffffff);
		// right-hand frame is drawn mirrored
		graphics.drawImage(frameImages[2 + aiFlags[0]], 26, 143, 0x11);
		// Transform 2 mirrors the image horizontally. Anchor 17 is top centre, the same as 0x11
		// above.
		graphics.drawRegion(frameImages[6 + aiFlags[1]], 0, 0, 15, 22, 2, 150, 143, 17);
		graphics.setClip(48, 132, 18, 28);
		// Each image is a vertical strip of 28-pixel cells. The clip shows one cell, and the
		// offset picks cell animPhase2 (0-5), which advances every second frame.
		graphics.drawImage(frameImages[0 + aiFlags[0]], 48, 132 - animPhase2 * 28, 20);
		graphics.setClip(110, 132, 18, 28);
		graphics.drawImage(frameImages[4 + aiFlags[1]], 110, 132 - animPhase2 * 28, 20);
		// Restores the full-screen clip so later drawing is not cut to the last cell.
		graphics.setClip(0, 0, 176, 204);
		drawHints();
	}

	private static final void prepareNewGameMenu() {
		// The state stack is only pushed on the first pass, while startTime2 is still 0.
		if (startTime2 == 0) {
			pushStartState();
			if (currentKey == 0x1000) {
				pushState(76);
				pushState(80);
				pushState(42);
			} else {
				if (currentKey == 64)
					pushState(65);
				else
					pushState(26);
				pushState(40);
				pushState(41);
				if (currentKey != 64) {
					pushState(40);
					pushState(41);
					pushState(42);
				}
			}
		}
		if (slots == null)
			reloadSlots();
		setSlotLevel(20, 6);
		currentFrame = animFrames[10];
		boolean useShort;
		if ((currentKey & 0xf00) != 0) {
			int unlockedCount = 0;
			for (int idx = 11; idx-- > 0;)
				if (!slots[slotOffset + idx].locked)
					unlockedCount++;
			// The short variant needs at least 7 of the 11 slots starting at slotOffset to be
			// unlocked.
			useShort = unlockedCount >= 7;
		} else {
			useShort = true;
		}
		// currentFrame is the shared animFrames[10] array, so this write persists. Both branches
		// set element 0 every time, so the result never depends on an earlier visit.
		if (useShort)
			currentFrame[0] = 20;
		else
			currentFrame[0] = 76;
		initList(45);
		softKeyLeft = 3;
	}

	private static final void updatePauseScreen() {
		updateInputMode();
		if (currentKey == 64 && (keyStates[4] & 0x40) != 0) {
			clearSession();
			changeState(-1);
			return;
		}
		processInput(true);
		// Bit 0 alone does not trigger the full background redraw.
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawPanels(274, anchorY);
			drawPauseDetails();
		}
		drawList(null);
		drawHints();
	}

	private static final void resetSelection() {
		cursorIndex = 0;
		softKeyRight = -1;
		softKeyLeft = 3;
		scrollStart = 0;
		scrollEnd = 9;
		lastChoice = -1;
		highlightColor = 0xdd0011;
		dirty = false;
	}

	private static final void updateBoardSwap() {
		updateInputMode();
		if ((keyStates[4] & 0x40) != 0)
			changeState(-1);
		else if ((keyStates[4] & 0x1010) != 0) {
			// The first press remembers the cell and changes the highlight, and the second press
			// acts on both. The early returns below leave the first pick pending.
			if (lastChoice == -1) {
				lastChoice = cursorIndex;
				highlightColor = 0x88bbcc;
			} else {
				if (lastChoice != cursorIndex) {
					int cursorSlot = cursorIndex + slotOffset;
					int targetSlot = lastChoice + slotOffset;
					// both picks on the same side of slot 11: swap them directly
					if ((lastChoice < 11) ^ (cursorIndex >= 11))
						swapEntries(targetSlot, cursorSlot);
					else {
						Slot first, second;
						// The pick below slot 11 is always taken as first, whichever was chosen
						// first.
						if (lastChoice < 11) {
							first = slots[targetSlot];
							second = slots[cursorSlot];
						} else {
							first = slots[cursorSlot];
							second = slots[targetSlot];
						}
						// A slot already in state 2 cannot be the second of a swap or pair.
						if (second.state == 2)
							return;
						if (first.locked || second.locked)
							return;
						if (Match.pairingData == null)
							swapEntries(targetSlot, cursorSlot);
						else if (first.partner != null) {
							if (second.partner != first)
								return;
							first.state = 0;
							first.partner = null;
							second.state = 0;
							second.partner = null;
							pairCount--;
						} else {
							if (second.partner != null || pairCount >= 3)
								return;
							first.state = 2;
							first.partner = second;
							second.state = 1;
							second.partner = first;
							pairCount++;
						}
					}
				}
				lastChoice = -1;
				highlightColor = 0xdd0011;
			}
		} else
			handleInput();
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawPanels(48, anchorYAlt);
		}
		drawButtonRow((byte) 3);
		// With no pending pick, lastChoice is -1. Java masks the shift count, so this becomes 1 <<
		// 31 and marks no cell in the low bits.
		drawCells(playerIndex, 40, 43, 1 << cursorIndex | 1 << lastChoice, false);
		drawHints();
	}

	private static final void initBoardRow() {

		int rowInfo;
		int rowCount;
		// Flag 0x1000 selects row 0 and takes the count from bits 8-11. Otherwise bits 2-5 hold
		// the row code, and the cursor is code + 1 because row 0 is the header.
		if (((rowInfo = slotData[playerIndex][2]) & 0x1000) != 0) {
			rowCount = rowInfo >> 8 & 0xf;
			cursorIndex = 0;
		} else
			cursorIndex = (rowCount = rowInfo >> 2 & 0xf) + 1;
		(currentFrame = new short[55])[0] = 101;
		currentFrame[1] = (short) (rowInfo >> 8 & 0xf);
		currentFrame[2] = 1;
		currentFrame[3] = (short) (rowInfo >> 6 & 3);
		currentFrame[4] = 0;
		for (int k = 0; k < 10; k++) {
			int base = (k + 1) * 5;
			currentFrame[base] = -1;
			currentFrame[base + 1] = (short) k;
			currentFrame[base + 2] = (short) rowMaps[k];
			if (cursorIndex == k + 1)
				currentFrame[base + 3] = (short) (rowInfo & 3);
			else
				currentFrame[base + 3] = 0;
			currentFrame[base + 4] = 0;
		}
		// The window shows 7 rows and keeps the cursor in view. For example, cursor 9 gives
		// scrollStart 3 and scrollEnd 10.
		scrollEnd = (scrollStart = MathUtil.max(0, cursorIndex - 6)) + 7;
		(layoutValues = new int[7])[0] = rowCount + 128;
		layoutValues[1] = 91;
		layoutValues[2] = 122;
		layoutValues[3] = 20;
		layoutValues[4] = getIndexHeight(layoutValues[0]);
		layoutValues[5] = 122;
		layoutValues[6] = 64;
		ballY = 30;
		softKeyRight = -1;
		softKeyLeft = 3;
	}

	private static final void updateTileSelector() {
		int base = 5 * cursorIndex;
		updateInputMode();
		if (menuEvent == 1)
			changeState(-1);
		else if ((keyStates[4] & 0x201) != 0 && cursorIndex > 0 || (keyStates[4] & 0x8002) != 0 && cursorIndex < 10) {
			if (cursorIndex != 0)
				currentFrame[base + 3] = 0;
			if ((keyStates[4] & 0x8002) != 0) {
				cursorIndex++;
				// The window only scrolls while its end is below 11, the row count, so it never
				// runs past the last row.
				if (scrollEnd < 11 && cursorIndex == scrollEnd)
					scrollEnd = ++scrollStart + 7;
			} else {
				cursorIndex--;
				if (scrollStart > 0 && cursorIndex < scrollStart)
					scrollEnd = --scrollStart + 7;
			}
			int value = 5 * cursorIndex;
			short slotCode = currentFrame[value + 1];
			// 0xfc0 keeps bits 6-11 and clears the 0x1000 flag, the row code in bits 2-5 and the
			// variant in bits 0-1, so the new row starts at variant 0.
			slotData[playerIndex][2] &= 0xfc0;
			if (cursorIndex == 0)
				slotData[playerIndex][2] |= 0x1000;
			else
				slotData[playerIndex][2] |= slotCode << 2;
			paletteRows[playerIndex] = buildEnvelope(playerIndex);
			layoutValues[0] = slotCode + 128;
			layoutValues[2] = 122;
			layoutValues[4] = getIndexHeight(layoutValues[0]);
			ballY = 30;
		} else if ((keyStates[4] & 0x280c) != 0 && currentFrame[base + 2] > 1) {
			int value = currentFrame[base + 3];
			if ((keyStates[4] & 0x804) != 0)
				if (value > 0)
					value--;
				else
					value = currentFrame[base + 2] - 1;
			else {
				value++;
				// Variants wrap both ways. With 3 variants, left from 0 gives 2 and right from 2
				// gives 0.
				value %= currentFrame[base + 2];
			}
			// Only bits 0-1 hold the variant, so a row's variant count from rowMaps must not
			// exceed 4.
			slotData[playerIndex][2] = slotData[playerIndex][2] & ~3 | value;
			paletteRows[playerIndex] = buildEnvelope(playerIndex);
			currentFrame[base + 3] = (short) value;
		} else
			tickMenuItem(0);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawPanels(47, anchorYAlt);
			drawTab(20, 23, true);
			drawEntry(0, 22, -1, false, false);
			drawEntry(1, 22, -1, false, false);
			Image chromeImage;
			if (screenMode == 4)
				chromeImage = coinImage;
			else if (screenMode == 5)
				chromeImage = buttonImage2;
			else
				chromeImage = frameOverlay;
			drawClippedImage(graphics, chromeImage, 95, 111, cursorY);
			drawAlignedString(103, 126, 111 - cursorY, 3, 0xffffff);
			drawFrame(90, 121, 84, 66);
		}
		int rowY = 105;
		for (int row = scrollStart; row < scrollEnd; row++) {
			int rowBase = row * 5;
			int rowShade = currentFrame[rowBase + 4];
			if (currentFrame[rowBase + 2] != 0) {
				if (row == cursorIndex) {
					if (rowShade < 6)
						rowShade += ((6 - rowShade) * 100 >> 8);
				} else if (rowShade > 0)
					rowShade -= 2;
			}
			if (row == cursorIndex) {
				Image cursorImage;
				if (screenMode == 4)
					cursorImage = ballImage;
				else if (screenMode == 5)
					cursorImage = backImage;
				else
					cursorImage = imgCursorB;
				drawClippedImage(graphics, cursorImage, 44 - cursorX2 / 2, rowY, 12);
			}
			if (currentFrame[rowBase] != -1) {
				slotIndex[0] = 0;
				appendIndexedString(0, currentFrame[rowBase]);
			} else {
				int charBase = currentFrame[rowBase + 1] * 3;
				slotIndex[0] = 0;
				appendDigits(0, String.valueOf(labelChars[charBase]));
				appendChar(0, 1);
				appendDigits(0, String.valueOf(labelChars[charBase + 1]));
				appendChar(0, 1);
				appendDigits(0, String.valueOf(labelChars[charBase + 2]));
			}
			if (currentFrame[rowBase + 2] > 1) {
				appendChar(0, 2);
				appendLetters(0, String.valueOf('A'));
				appendDigits(0, String.valueOf(currentFrame[rowBase + 3]));
				drawCursor(row, rowShade + 16 - 5, rowShade + 64 + 4, rowY + 3);
			}
			drawPurposeText(0, rowShade + 44, rowY + 6, 3, 0xffffff);
			currentFrame[rowBase + 4] = (short) rowShade;
			rowY += 12;
		}
		if (dirtyFlags != 0) {
			drawCells(0, 44, 64, 0, false);
			drawCells(1, 132, 64, 0, true);
			drawScrollArrows(11, 88, 98, 190, 1);
		}
		graphics.setColor(0x222222);
		graphics.fillRect(90, 121, 84, 66);
		drawSlotFrame(0);

		if (dirtyFlags != 0) {
			drawScrollArrows(11, 88, 98, 199, 1);
		}
	}

	private static final void setupOptions() {
		if (animLimit == 60)
			loadLevel(true);
		currentFrame = animFrames[25];
		initList(45);
		softKeyLeft = 3;
	}

	private static final void updateSettingsScreen() {
		updateInputMode();
		processInput(true);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawPanels(127, anchorY);
		}
		drawList(null);
		drawHints();
	}

	private static final void setupLeaderboardMenu() {
		if (menuEvent == -1)
			loadLevel(true);
		if (demoMode && demoType != 2)
			currentFrame = animFrames[27];
		else
			currentFrame = animFrames[26];
		drawButtonBar(62, demoMode && demoType == 0);
		setSlotValue(62, playerCount2);
		initList(64);
		softKeyLeft = -1;
	}

	private static final void updateAboutScreen() {
		updateInputMode();
		if (platformUrl != null && menuEvent == 0 && currentFrame[cursorIndex] == 0) {
			try {
				midlet.platformRequest(platformUrl);
			} catch (Throwable ex) {
			}
			changeState(63);
		} else
			processInput(true);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawPanels(helpLine, anchorY);
			drawTopBar();
			drawBottomBar();
		}
		drawList(null);
		drawHints();
	}

	private static final void handleExitAction() {
		if (menuEvent == -1) {
			if (currentKey != 128 && (Match.resultFlags & 2) == 0) {
				// The low two bits of resultFlags are compared with playerIndex to choose sound 8
				// or 9. Nothing plays for key 128 or when bit 1 is set.
				if ((Match.resultFlags & 3) == playerIndex)
					Sounds.play(8);
				else
					Sounds.play(9);
			}
			loadLevel(true);
			softKeyRight = 301;
			softKeyLeft = -1;
		} else {
			softKeyRight = -1;
			softKeyLeft = 3;
		}
	}

	private static final void drawScoreScreen() {
		updateInputMode();
		if (menuEvent == 0)
			changeState(51);
		else if (menuEvent == 1)
			changeState(-1);
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawPanels(271, anchorY);
			drawTopBar();
			drawBottomBar();
			int rowY = 70;
			// Match.scores holds six rows of three ints: two scores and a label id.
			for (int i = 0; i < 18; i += 3) {
				int scoreA = Match.scores[i];
				int scoreB = Match.scores[i + 1];
				String suffix;
				// the first row is shown as percentages
				if (i == 0) {
					// Both zero would divide by zero, so the row is shown as 50/50.
					if (scoreA == 0 && scoreB == 0)
						scoreA = scoreB = 50;
					else {
						// scoreB is derived from scoreA so the pair always sums to 100. For
						// example, 1 and 2 give 33 and 67.
						scoreA = scoreA * 100 / (scoreA + scoreB);
						scoreB = 100 - scoreA;
					}
					suffix = " %";
				} else
					suffix = "";
				// i steps by 3, so the rows at i = 3, 9 and 15 get the darker shade.
				if ((i & 1) != 0)
					graphics.setColor(0x777777);
				else
					graphics.setColor(0xcccccc);
				rowY += 8;
				drawAlignedString(Match.scores[i + 2], 88, rowY, 3, 0xffffff);
				drawText(new StringBuffer().append(scoreA).append(suffix).toString(), 28, rowY, 3);
				drawText(new StringBuffer().append(scoreB).append(suffix).toString(), 148, rowY, 3);
				rowY += 8;
			}
		}
		drawHints();
	}

	private static final void resetScrollState() {
		softKeyRight = -1;
		softKeyLeft = 3;
		scrollStart = 0;
		scrollEnd = 7;
	}

	private static final void drawPlayerList() {
		updateInputMode();
		if (menuEvent == 1) {
			changeState(-1);
			return;
		}
		if ((keyStates[4] & 0x201) != 0 && scrollStart > 0)
			scrollEnd = --scrollStart + 7;
		else if ((keyStates[4] & 0x8002) != 0 && scrollEnd < Match.teamSizes[0] + Match.teamSizes[1])
			scrollEnd = ++scrollStart + 7;
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawPanels(165, anchorY);
			drawTopBar();
			drawBottomBar();
			int playerRow = scrollStart;
			if (Match.slots[playerRow] == null)
				;
			else {
				int rowY = 73;
				while (true) {
					// Each row has two bytes in slotCodes: an unsigned code and a team. Codes of
					// 128 and above are shown less 128 with a plus mark, so 130 shows as 2.
					int code = Match.slotCodes[playerRow << 1] & 0xff;
					byte team = Match.slotCodes[(playerRow << 1) + 1];
					graphics.drawImage(spriteImages[team], 15, rowY + 2, 20);
					String label;
					drawText(label = Match.slots[playerRow].label, 40, rowY += 7, 6);
					if (team != Match.slots[playerRow].team)
						drawAlignedString(0xa6, 40 + label.length() * 6, rowY, 6, 0xffffff);
					String codeText;
					if (code >= 128)
						codeText = new StringBuffer().append(code - 128).append(" ' +").toString();
					else
						codeText = new StringBuffer().append(code).append(" '").toString();
					drawText(codeText, 153, rowY, 3);
					rowY += 7;
					graphics.setColor(0x222222);
					rowY++;
					playerRow++;
					// The loop stops at the end of the array, at the first empty slot, or after 7
					// rows.
					if (playerRow >= Match.slots.length || Match.slots[playerRow] == null || playerRow >= scrollStart + 7)
						break;
				}
				drawScrollArrows(Match.teamSizes[0] + Match.teamSizes[1], 172, 63, rowY - 1 + 3 + 1, 8);
			}
		}
		drawHints();
	}

	private static final void setupPlayMenu() {

		if (menuEvent == -1)
			loadLevel(true);
		if (demoMode && demoType != 2)
			currentFrame = animFrames[28];
		else if (currentKey == 2) {
			currentFrame = animFrames[29];
			setSlotLevel(71, 43);
		} else if (currentKey == 128) {
			currentFrame = animFrames[30];
			setSlotLevel(71, 12);
		} else if (currentKey == 0x1000) {
			if ((Match.resultFlags & 1) == playerIndex)
				currentFrame = animFrames[55];
			else
				currentFrame = animFrames[54];
		} else {
			currentFrame = animFrames[28];
			if ((currentKey & 0xf00) != 0) {
				// This writes into the shared animFrames[28]. The other branch also sets element
				// 0, so the value left by an earlier visit is always overwritten.
				currentFrame[0] = 77;
				if ((currentKey & 0xa00) != 0)
					setSlotValue(77, 96);
				else
					setSlotValue(77, 258);
				// The first level applies until maxIndex reaches the last round, roundLimit - 1.
				if (maxIndex < roundLimit - 1)
					setSlotLevel(77, 38);
				else
					setSlotLevel(77, 54);
			} else {
				currentFrame[0] = 70;
				setSlotLevel(70, 6);
			}
		}
		initList(64);
		softKeyRight = 301;
		softKeyLeft = -1;
	}

	private static final void updateCreditsScreen2() {
		updateInputMode();
		if (platformUrl != null && menuEvent == 0 && currentFrame[cursorIndex] == 0) {
			try {
				midlet.platformRequest(platformUrl);
			} catch (Throwable ex) {
			}
			changeState(63);
		} else
			processInput(true);
		if ((dirtyFlags & 0xfffffffe) != 0) {
			drawBackground(0, 0x667788);
			drawPanels(273, anchorY);
			drawTopBar();
			drawBottomBar();
		}
		drawList(null);
		drawHints();
	}

	private static final void setupContinueMenu() {
		Sounds.play(10);
		softKeyRight = 301;
		softKeyLeft = -1;
		difficulty = 0;
		if (currentKey == 0x1000) {
			setMode(81, 2);
			slotIndex[0] = 0;
			appendIndexedString(0, 112);
		} else {
			setMode(modeTitleId, 2);
			loadDifficultyImage(true);
			if (!extraUnlocked) {
				slotIndex[0] = 0;
				appendIndexedString(0, 80);
				appendChar(0, 0);
				appendIndexedString(0, modeTitleId);
			} else if (!hasNext) {
				slotIndex[0] = 0;
				appendIndexedString(0, 76);
			} else {
				slotIndex[0] = 0;
				appendIndexedString(0, 75);
			}
		}
		saveHeader();
		loadHintImage();
	}

	private static final void drawStartScreen() {
		updateInputMode();
		if (menuEvent == 0) {
			if (lives > 0) {

				// Confirming with lives left clears them and consumes the event instead of leaving
				// the screen.
				lives = 0;
				menuEvent = -1;
			} else {
				changeState(-1);
			}
		}
		if (dirtyFlags != 0)
			drawBackground(0, 0x667788);
		drawDialogBox(0, 102, 6);
		if (dialogImage != null)
			graphics.drawImage(dialogImage, 88, 102, 3);
		if (lives > 0) {
			// The data source is swapped for this draw only and restored afterwards.
			setDataSource(bannerRight, bannerTextLeft);
			drawMenu(102, false);
			setDataSource(audioPlayer, bannerTextRight);
		} else if (difficulty == 0)
			drawPurposeText(0, 88, 102, 3, 0xffffff);
		drawHints();
	}

	private static final void resetToMenu() {
		saveHeader();
		Sounds.play(10);
		softKeyRight = 301;
		softKeyLeft = -1;
		difficulty = 0;
		loadHintImage();
	}

	private static final void drawHelpOverlay() {
		updateInputMode();
		if (menuEvent == 0)
			changeState(-1);
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			drawDialogBox(0, 102, 6);
			setDataSource(bannerRight, bannerTextLeft);
			drawAlignedString(5, 88, 92, 33, 0xffffff);
			setDataSource(audioPlayer, bannerTextRight);
			drawPurposeText(1, 88, 96, 17, 0);
		}
		drawHints();
	}

	private static final void setupGameOverMenu() {
		loadEntryNames();
		if ((currentKey & 0xa00) != 0)
			modeTitleId = 96;
		else
			modeTitleId = 258;
		if (currentKey == 0x400 && !decodeDone) {
			currentFrame = animFrames[41];
			setSlotValue(75, 259);
			setSlotLevel(75, 36);
		} else {
			currentFrame = animFrames[40];
			if ((currentKey & 0xa00) != 0) {
				if ((decodeFlags & 1) != 0)
					setSlotLevel(75, 37);
				else if ((decodeFlags & 0x10) != 0)
					setSlotLevel(75, 38);
				else
					setSlotLevel(75, 35);
				setSlotValue(75, 93);
			} else {
				setSlotValue(75, 259);
				setSlotLevel(75, 36);
			}
		}
		initList(45);
		softKeyLeft = -1;
		loadHintImage();
	}
}
