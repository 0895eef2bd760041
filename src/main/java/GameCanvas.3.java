import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

	public static final int [] colorTable;

	public static final int [] counters;

	public static int mode = 0;

	public static byte[] resourceBytes;

	public static int [] colorTable2;

	public static Image buttonImage;

	public static Graphics graphics;

	private static byte[][] shapeData;

	private static short [][] indexData;
	
	private static short[][] tileTable = new short[2][60];
	
	private static int[] slotIndex = new int[2];
	
	private static int frameTick;

	private static int [] demoIds;
	private static byte demoType;
	
	private static String [] labelTable;

	private static MIDlet midlet;
	
	private static RecordStore recordStore;
	private static byte storeState;
	private static int [] entryData;
	public static byte[] boardData;
	private static InputStream resourceStream;
	private static int streamPos;
	
	private static int [] checkTable;

	private static int[] cellWeights;

	private static String[] commentary;

	private static int dataSize;

	private static int currentIndex;

	private static byte gameType;
	
	public static int playerIndex;
	
	private static int teamOffset;
	
	private static int cupSize;
	
	private static int leagueSize;
	
	private static int recordC;
	
	private static int recordD;
	
	private static int [] offsetTable;

	private static Slot [] entries;

	public static short currentKey;

	/** 队伍信息 */
	public static int [][] slotData;
	
	public static int pressedIndex;
	public static int hoverIndex;
	
	private static int[] extraValues;
	private static String[] extraNames;

	private static final String[] menuLabels;

	private static int menuTop;
	private static int extraHeight;

	private static short[][] animFrames;

	private static int frameDelay;
	
	private static byte[][] animData;
	
	private static boolean drawAsLines = true;
	
	public static final int []keyStates;
	
	private static int phase;
	public static boolean demoMode;
	private static String platformUrl;
	private static boolean hasSave;
	private static String upSellUrl;
	/** 控制按键 */
	public static int keyState;
	private static boolean paused = false;
	private static int [][] boardCells;

	private static Image background, bgImage, frameImage, frameOverlay;
	
	private static Image backgroundImage;
	private static Image buttonImage2;
	
	private static Image backImage;

	public static int dirtyFlags;

	private static int stageIndex, selectionIndex, scoreIndex;

	private static long startTime;

	private static boolean soundOn, isFirstRun, menuReady;

	private static Image titleImage, gradeImage, soundPromptImage, confirmImage, exitImage, imgGround;

	private static Player musicPlayer;

	public static byte [] tactics;

	private static int menuEvent;

	private static int itemCount;

	private static int screenWidth, screenHeight;
	
	public GameCanvas(MIDlet midlet) {
		GameCanvas.midlet = midlet;
		String demoModeStr = midlet.getAppProperty("ms-demoMode");
		// Demo mode needs both properties. Mode 2 keeps the URL, mode 1 clears it, and parse
		// errors leave demoMode false.
		if (demoModeStr != null && (platformUrl=GameCanvas.midlet.getAppProperty("ms-demoUrl")) != null) {
			try {
				int t=Integer.parseInt(demoModeStr);
				if(t==2){
					demoMode = true;
				}else if(t==1){
					demoMode = true;
					platformUrl=null;
				}
				String demoType=GameCanvas.midlet.getAppProperty("Glu-Demo-Type");
				if(demoType!=null){
					if(Byte.parseByte(demoType)==1){
						GameCanvas.demoType=1;
					}
				}
			} catch(Throwable e) {}
		}
		if(demoMode){
			// Every id in demoIds is locked. demoIds is cleared afterwards, so this path can run
			// only once.
			int i=demoIds.length;
			while(i-->0) {
				setLocked(demoIds[i], true);
			}
			switch(GameCanvas.demoType){
			case 0:
				setDemoLimit(0x03, 0x4b);
				break;
			case 1:
				animFrames[28][0]=0;
				counters[0]=0;
				break;
			default:
				break;
			}
		}
		demoIds=null;
		String u=GameCanvas.midlet.getAppProperty("ms-upSell");
		if(u!=null&&(upSellUrl=GameCanvas.midlet.getAppProperty("ms-upSellUrl"))!=null){
			try{
				int t=Integer.parseInt(u);
				if(t==2){
					hasSave=true;
				}else if(t==1){
					hasSave=true;
					upSellUrl=null;
				}
			}catch(Throwable x){
			}
		}
		keyState = 0;
		keyStates[0] = 0;
		keyStates[1] = 0;
		keyStates[2] = 0;
		// Because keyStates[0] was just set to 0, this sets every bit, giving -1.
		keyStates[3] = ~keyStates[0];
		keyStates[4] = 0;
		keyStates[5] = 0;
		keyStates[6] = 0;
		keyStates[7] = 0;
		keyStates[8] = 0;
		keyStates[9] = 0;
		frameDelay = 12;
		changeState(64);
		this.setFullScreenMode(true);
		// The MIDlet is destroyed unless Media-Price is present and MIDlet-Vendor equals the fixed
		// value.
		if(GameCanvas.midlet.getAppProperty("Media-Price")==null
				||!GameCanvas.midlet.getAppProperty("MIDlet-Vendor").equals("EXAMPLEVENDOR")){
			GameCanvas.midlet.notifyDestroyed();
		}
		this.backBuffer = Image.createImage(176, 204);
	}
	
    private Image backBuffer = null;

	static private final void updateIntro() {
		updateInputMode();
		if (soundOn) {
			// 0x20 is the bit for key -6, and 0x40 is the bit for keys -7, -8 and -11.
			if ((keyStates[4] & 0x20) != 0) {
				soundOn = false;
				isFirstRun = true;
			} else if ((keyStates[4] & 0x40) != 0) {
				soundOn = false;
				isFirstRun = false;
			}
			new StringBuffer().append("splash_isSoundOn: ").append(
					isFirstRun).toString();
		}
		Graphics graphics = GameCanvas.graphics;
		new StringBuffer().append("splash_totalStep: ").append(
				stageIndex).toString();
		switch (stageIndex) {
		case 0:
			stageIndex++;
			break;
		case 1:
		case 2:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2,
					33);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(gradeImage, screenWidth / 2, screenHeight / 2, 17);
			if (stageIndex == 1) {
				// Stage 1 lasts 16 ticks before the sound prompt appears.
				if (selectionIndex < 15)
					selectionIndex++;
				else {
					selectionIndex = 0;
					stageIndex++;
					soundOn = true;
				}
				break;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(soundPromptImage, screenWidth / 2, screenHeight,
					33);
			if (!soundOn)
				stageIndex++;
			break;
		case 3:
			// The delay is the frame's own value plus 30, then padded until phase ms have passed
			// since the previous frame started.
			GameCanvas.delay(boardCells[scoreIndex][6] + 30);
			if (startTime != 0L) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime < (long) phase)
					GameCanvas.delay(phase - (int) (currentTime - startTime));
			}
			startTime = System.currentTimeMillis();
			// The title images are released and the chosen music starts only on the first frame.
			if (++scoreIndex == 1) {
				titleImage = null;
				soundPromptImage = null;
				System.gc();
				try {
					if (isFirstRun && musicPlayer != null)
						musicPlayer.start();
				} catch (Exception exception) {
					System.out
							.println(new StringBuffer()
									.append(
											"error in splash_playSound").append(
											exception.toString()).toString());
				}
			}
			if (scoreIndex < boardCells.length)
				drawFrame(graphics, scoreIndex);
			else {
				scoreIndex = 0;
				menuReady = true;
				System.gc();
				stageIndex++;
			}
			break;
		default:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			menuReady = true;
			System.gc();
			break;
		}
		if (menuReady)
			changeState(2);
	}
	static private final void resetMenu() {
		itemCount = 0;
		pressedIndex = 3;
		hoverIndex = 301;
		menuTop = 45;
	}

	static private final void updateMenu() {
		updateInputMode();
		// menuEvent is set to -1 after opening the URL so it is not opened again.
		if (menuEvent == 0) {
			openUrl(midlet,"http://portal.example/gamecms/go/jpgd");
			notifyGameOver(midlet);
			menuEvent = -1;
		} else if (menuEvent == 1) {
			changeState(-1);
		}
		
		// The panel is redrawn only while dirtyFlags is nonzero. The text is centred at x 88, half
		// of the 176-pixel width.
		if (dirtyFlags != 0) {
			drawBackground(0, 0x667788);
			extraHeight = getIndexTextHeight(0x3ec) + getIndexTextHeight(0x3ed) + 4;
			graphics.setColor(0x777777);
            graphics.fillRect(0, menuTop, 176, extraHeight);
            drawCharIndex(0x3ec, 88, menuTop + 2, 17, 0);
            drawCharIndex(0x3ed, 88, menuTop + 2 + 13, 17, 0);
			drawBar(menuTop, menuTop + extraHeight, (byte) 1);
		}
		drawHints();
	}
	
    static private final void loadImages() {
		itemCount = 0;
		pressedIndex = 3;
		hoverIndex = 301;
        // The shape and index arrays are released and collected before the images below are
        // loaded.
        if (shapeData != null) {
            for (int i = 0; i < shapeData.length; i++) {
                shapeData[i] = null;
            }

            shapeData = null;
        }

        if (indexData != null) {
            for (int i = 0; i < indexData.length; i++) {
                indexData[i] = null;
            }

            indexData = null;
        }
        System.gc();
        releaseResources2();
        try {

			if(imgGround == null)
				imgGround = Image.createImage("/gplus_last.png");
			if(confirmImage == null)
				confirmImage = Image.createImage("/gplus_confirm.png");
			if(exitImage == null)
				exitImage = Image.createImage("/gplus_exit.png");
        }
        catch(Exception e) {
        	System.out.println(new StringBuffer().append("there is a error when gLoadLast.........").append(e.toString()).toString());
        }
	}
	
    static private final void drawTitle()
    {
		updateInputMode();
		if ((keyStates[4] & 0x20) != 0) {
			openUrl(midlet,"http://portal.example/gamecms/go/jpgd");
			notifyGameOver(midlet);
		} else if ((keyStates[4] & 0x40) != 0) {
			notifyGameOver(midlet);
		}
		if (dirtyFlags == 0) {
			return;
		}
    	Graphics graphics = GameCanvas.graphics;
    	graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if(imgGround != null)
			graphics.drawImage(imgGround, screenWidth/2, screenHeight/2, 3);
		graphics.setColor(0xffffff);
		graphics.drawString("更多精彩游戏", screenWidth / 2, (screenHeight / 2) - 25, 17);
		graphics.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2, 17);
		graphics.drawString("wap.games.example ", screenWidth / 2, (screenHeight / 2) + 25, 17);
		if(confirmImage != null)
			graphics.drawImage(confirmImage, 0, screenHeight - 4, 36);
		if(exitImage != null)
			graphics.drawImage(exitImage, screenWidth - exitImage.getWidth(), screenHeight - 4, 36);
    }
    

	final public static void clearInputFlag(){
		keyStates[2] = 0;
	}

	// maps a device key code to its bit in keyState
    private final static int keyMask(final int key)
    {
    	// Each key has its own bit so several held keys can combine in keyState. Unknown codes map
    	// to 0 and leave keyState unchanged.
    	switch (key) {
			case -1: return 0x00001;
			case -2: return 0x00002;
			case -3: return 0x00004;
			case -4: return 0x00008;
			case -5: return 0x00010;
			case -6: return 0x00020;
			case -7:
			case -8: return 0x00040;
			case -11: return 0x00040;
			case 48: return 0x00080;//0
			case 49: return 0x00100;//1
			case 50: return 0x00200;//2
			case 51: return 0x00400;//3
			case 52: return 0x00800;//4
			case 53: return 0x01000;//5
			case 54: return 0x02000;//6
			case 55: return 0x04000;//7
			case 56: return 0x08000;//8
			case 57: return 0x10000;//9
			case 35: return 0x20000;//#
			case 42: return 0x40000;//*
			default: return 0x00000;
		}
    }
	public final void keyPressed(final int key)
	{
		keyState |= keyMask(key);
	}
	public final void keyReleased(final int key)
	{
		keyState &= ~keyMask(key);
	}

	private static void advanceInput()
	{
		keyStates[4]=keyStates[3];
		keyStates[9]=keyStates[0];
	}

    public static final byte[] readBytes(final int offset,final int size) {
        try {
			// The stream only moves forward: offset must not be below streamPos, because the skip
			// is relative to the current position.
			streamPos += resourceStream.skip(offset - streamPos);
		} catch (Throwable e) {}
        byte[] bs = new byte[size];
        // read may return fewer bytes than requested, so the loop repeats until size bytes are in
        // place.
        for (int n = 0; n != size;) {
        	try {
				n += resourceStream.read(bs, n, size - n);
			} catch (Throwable e) {}
        }
        // streamPos has to match the real stream position so the next skip is computed correctly.
        streamPos += size;
        return bs;
    }

    public static final void readResource(final int offset,final int length) {
        // Dropping the old buffer first lets it be collected before the new one is allocated.
        resourceBytes = null;
        resourceBytes = readBytes(offset, length);
    }
    
    private static void readPendingBytes(final int offset, final int length) {
        boardData = null;
        boardData = readBytes(offset, length);
    }

    public static final void releaseResources() {
        closeStream();
        resourceBytes = null;
        boardData = null;
        colorTable2 = null;
    }
    
    public static final void closeStream() {
        if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {}
		}
        resourceStream = null;
	}

    public static final Image imageFromResource(final int offset,final int length) {
        return Image.createImage(resourceBytes, offset, length);
    }
    
    public static final void openResource(final String name) {
        resourceStream = GameMidlet.instance.getClass().getResourceAsStream(name);
        streamPos = 0;
    }
    
    
	private final static void loadSquads(boolean two,boolean rand)
	{
		// The player's team occupies entries teamOffset to teamOffset + 15, either 0-15 or 16-31.
		teamOffset=16*playerIndex;
		slotData[0][2]|=0x1000;
		if(two)
			slotData[1][2]|=0x1000;
        openResource("/o");
        // 0x5A8C = 23180 bytes are read from the start of /o.
        readResource(0x0, (0x5A<<8)+0x8C);
        closeStream();
		int cnt=two?32:16;
		int []off=new int[cnt];
		int i=0,t=0,base=0;
		for(i=0; i<cnt; i++)
		{
			if(i==0)
			{
				t=0;
				base=slotData[0][0]+116;
			}else if(i==16)
			{
				t=0;
				base=slotData[1][0]+116;
			}
			// Offsets are 16-bit big-endian values, two bytes per entry, starting at the team body
			// + 116. t restarts at i == 16 for the second team.
			off[i]=((int)(resourceBytes[base+t++]&0x00ff)<<8)|(resourceBytes[base+t++]&0x00ff);
		}
		releaseResources();
		entries=new Slot[cnt];
		int lim=0;
		int l2=0;
		int fwd=0;
		int pos=0;
		int n;
        openResource("/p");
        // 0x7FB6 = 32694 bytes are read from the start of /p.
        readResource(0x0, (0x7F<<8)+0xB6);
        closeStream();
		int val;
		for(n=0; n<cnt; n++)
		{
			// In random mode, lim and l2 = 8 - lim are set again at the start of each team. They
			// cap how many entries can get state 0 or state 2, and any other entry gets state 1.
			if(rand&&(n==0||n==16))
			{
				lim=3+BitReader.readBits(3);
				l2=8-lim;
			}
			if(n==16)
			{
				// Entries from 16 onward belong to the second team, which gets group 1 and row 11.
				fwd=1;
				pos=11;
			}
			entries[n]=new Slot(n&0x0F);
			Slot e=entries[n];
			i=off[n];
			e.group=fwd;
			e.slotNo=n;
			e.row=pos;
			// For the player's 16 entries under key 0x1000, the value comes from extraValues. i
			// still skips the 3 stored bytes so the fields after it stay aligned.
			if((currentKey==0x1000)&&n>=teamOffset&&n<(teamOffset+16))
			{
				val=extraValues[n-teamOffset];
				i+=3;
			}else
			{
				// This is a 24-bit big-endian value. The loop below splits it into six nibbles
				// with the lowest in digits[0], so 0x123456 gives digits[0] = 6 and digits[5] = 1.
				val=(((int)resourceBytes[i++]&0xFF)<<16)|(((int)resourceBytes[i++]&0xFF)<<8)|(resourceBytes[i++]&0xFF);
			}
			for(t=6; t-->0; )
			{
				e.digits[t]=(byte)((val>>(t<<2))&0xF);
			}
			// The high nibble selects one bit of colorMask and the low nibble is colorIndex. For
			// example, byte 0x35 gives colorMask 8 and colorIndex 5.
			e.colorMask=1<<(((int)resourceBytes[i]&0xF0)>>4);
			e.colorIndex=resourceBytes[i++]&0x0F;
			e.flags=resourceBytes[i++];
            try {
                // readUTF needs its 2-byte length prefix, so the stream length is the stored
                // length plus 2.
                val = ((resourceBytes[i] & 0xFF) << 8) | (resourceBytes[i + 1] & 0xFF);
                val += 2;
                if ((currentKey==0x1000)&&n>=teamOffset&&n<(teamOffset+16)&&extraNames[n-teamOffset] != null) {
                    e.name = extraNames[n-teamOffset];
                } else {
                    e.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, i, val)));
                }
            } catch (Throwable th) {
            }
			if(rand)
			{
				int r=BitReader.readBits(3);
				if(lim>0&&r==1)
				{
					e.state=0;
					lim--;
				}else if(l2>0&&r==2)
				{
					e.state=2;
					l2--;
				}else
					e.state=1;
			}else
				e.state=1;
		}
		releaseResources();
	}
    
	private final static void loadTactics()
	{
		Slot.header=new byte[11<<2];
        // Random states are used only when currentKey has none of the bits in 0xe0 set.
        loadSquads(true,(currentKey&0xe0)==0);
        if(currentKey!=0x20)
        {
	        if(checkTable!=null)
	        {
	        	int cid=cellWeights[currentIndex*3];
	        	int n0=checkTable.length;
	        	while(n0-->0)
	        	{
	        		int n1;
	        		byte b;
	        		// Each checkTable entry packs three fields: bits 4-19 hold the id compared
	        		// with cid, bits 20-22 hold b, and bits 0-3 hold the slot id. For example,
	        		// 0x312345 gives id 0x1234, b 3 and slot 5. Entries with b == 0 are ignored.
	        		if((((n1=checkTable[n0])&0x000FFFF0)>>4)==cid&&((b=(byte)((n1&0x700000)>>20))!=0))
	        		{
	        			int n2=0x0f&n1;
	        			n1=16;
	        			while(n1-->0)
	        			{
	        				Slot e;
	        				if(n2==(e=entries[teamOffset+n1]).id)
	        				{
	        					e.bits=b;
	        					// An entry is marked when bit 2 of b is set or both low bits are
	        					// set, so b values 3 through 7 mark it.
	        					if((b&4)==4||(b&3)==3)
	        						e.marked=true;
	        					break;
	        				}
	        			}
	        		}
	        	}
	        }
	        // t is lookupWidth(...) * 32, a row offset into tactics. For i >= 1, tactics[t + i*3 -
	        // 1] supplies the bit number for entry i, and entry 0 always uses bit 0.
	        int t=lookupWidth(slotData[playerIndex][2])<<5;
	        int i=0, k=0, i2=0, k2, msk=0;
	        for(i=0; i<11; i++)
	        {
	        	if(!entries[teamOffset+i].marked)
	        		continue;
	        	for(k=0;k<3;k++)
	        	{
	        		if(k==0)
	        			msk=i==0?1:1<<tactics[t+i*3-1];
	        		else if(k==1)
	        		{
	        			// The single bit from k == 0 is widened to the group that holds it: 0xc0,
	        			// 0x38 or 6. Pass k == 2 accepts any colorMask.
	        			msk=(msk&0xc0)!=0?0xc0:(msk&0x38)!=0?0x38:6;
	        		}
	        		else
	        			msk=-1;
	        		for(i2=11; i2<16; i2++)
	        		{
	        			Slot e;
	        			if((e=entries[teamOffset+i2]).marked)
	        				continue;
	        			k2=msk&e.colorMask;
	        			if(k2!=0)
	        			{
	        				// Only the first unmarked entry among 11-15 that matches is swapped
	        				// in. Setting i2 = 16 and k = 3 ends both inner loops for this i.
	        				swapEntries(teamOffset+i,teamOffset+i2);
	        				i2=16;
	        				k=3;
	        			}
	        		}
	        	}
	        }	        	
        }
	}

    public static final Image loadImageAt(int offset,int size) {
        readResource(offset, size);
        Image img = imageFromResource(0, size);
        return img;
    }

    // copies a chunk into the image data and rewrites the CRC-32 that follows it
    private static Image makeCrcImage(int offset,int size2,int len) {
        // The len bytes from boardData at size2 overwrite resourceBytes at offset before the
        // checksum is taken, so the CRC includes the new bytes.
        System.arraycopy(boardData, size2, resourceBytes, offset, len);
        int endOfData = offset + len;
        // The 256-entry CRC table is built only when colorTable2 is null. releaseResources clears
        // it, so the table is rebuilt on the next call after that.
        if (null == colorTable2) {
            colorTable2 = new int[256];
            for (int n = 0; n != 256; ++n) {
                int crc = n;
                for (int n2 = 8; n2 != 0; --n2) {
                    if (0 == (crc & 1)) {
                        crc >>>= 1;
                    } else {
                        // This is the reflected CRC-32 polynomial. Each table entry is the CRC of
                        // one byte value after eight shift steps.
                        crc = (0xEDB88320 ^ crc >>> 1);
                    }
                }
                colorTable2[n] = crc;
            }
        }
        int crc = -1;
        // The CRC-32 covers resourceBytes from index 0x25 up to endOfData, and the result is
        // written big-endian into the four bytes that follow. resourceBytes must therefore have
        // room for endOfData + 4.
        for (int n = 0x25; n != endOfData; ++n) {
            crc = (crc >>> 8 ^ colorTable2[(crc ^ resourceBytes[n]) & 0xFF]);
        }
        crc = ~crc;
        resourceBytes[endOfData] = (byte)(crc >> 24);
        resourceBytes[endOfData + 1] = (byte)(crc >> 16);
        resourceBytes[endOfData + 2] = (byte)(crc >> 8);
        resourceBytes[endOfData + 3] = (byte)(crc >> 0);
        Image img = imageFromResource(0, resourceBytes.length);
        return img;
    }

    /**
     * Buffer size depends on the record name, and unknown names get 262 bytes. If opening or
     * reading fails, the freshly allocated buffer is returned.
     */
    private static final byte[] loadRecord(String name)
    {
		byte [] data;
        if(name.equals("fkcp"))
        	data=new byte[ 9 ];
		else if(name.equals("fgc"))
			data = new byte[25];
		else if(name.equals("fkc"))
			data = new byte[25];
		else if(name.equals("cnf"))
			data = new byte[21];
		else if(name.equals("cup"))
			data = new byte[cupSize];
		else if(name.equals("sc"))
			data = new byte[recordC];
		else if(name.equals("lg"))
			data = new byte[leagueSize];
		else if(name.equals("uefa"))
			data = new byte[recordD];
		else
			data = new byte[262];
        try
        {
             recordStore = RecordStore.openRecordStore(name, true);
             if(recordStore.getNumRecords() > 0)
             {
                 // Only record 1 is ever read or written.
                 recordStore.getRecord(1, data, 0);
             } else
			if(name.equals("fgc"))
			{
				data = buildSetupData(true);
				saveRecord("fgc",data,25);
			} else
			if(name.equals("fkc"))
			{
				data = buildSetupData(false);
				saveRecord("fkc",data,25);
			} else
			{
				data = buildSaveHeader();
				saveRecord("cnf",data,21);
			}
             recordStore.closeRecordStore();
        } catch( Throwable e){}
        return data;
    }
    
    /**
     * This replaces record 1 if it exists, otherwise it adds it. Errors are ignored.
     */
    private static final void saveRecord(String name, byte[] rec, int length)
    {
        try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, rec, 0, length);
			} else {
				recordStore.addRecord(rec, 0, length);
			}

			recordStore.closeRecordStore();

		} catch (Throwable th) {
		}
	}
    
    private static final void deleteRecord(String name)
    {
        try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable e) {
		}
	}

	private static final void readTeamHeader(int id,int body)
	{
		slotData[id]=new int[5];
		slotData[id][0]=body;
		slotData[id][1]=resourceBytes[body]&0xff;
		slotData[id][2]=((int)(resourceBytes[body+112]&0x000000ff)<<6);
		slotData[id][3]=(((int)resourceBytes[body+(113+0)]&0x000000ff)<<16)
		|(((int)resourceBytes[body+(113+1)]&0x000000ff)<<8)
		|(((int)resourceBytes[body+(113+2)]&0x000000ff));
		slotData[id][4]=resourceBytes[body+148]&0x000000ff;
	    try {
			// Two length-prefixed UTF strings start at body + 149 and fill labelTable slots 2*id
			// and 2*id + 1. Read errors leave those slots unchanged.
			int i=body+149, lim=((((int)(resourceBytes[i])&0xff)<<8)|((int)(resourceBytes[i+1])&0xff))+2;
			labelTable[id<<1]=DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, i, lim)));
            i+=lim;
            lim=((((int)(resourceBytes[i])&0xff)<<8)|((int)(resourceBytes[i+1])&0xff))+2;
            labelTable[(id<<1)+1]=
            DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, i, lim)));
		} catch (Throwable e) {}
	}
	
	private static final void loadTeamList(int idx)
	{
		int body, end;
        openResource("/m");
        // 0x38F = 911 bytes are read starting at offset 0x50A = 1290.
        readResource(0x50A,(0x03<<8)+0x8F);
        closeStream();
        // The byte at offsetTable[idx] is the team count. Each team gets two name slots.
        int nLen=(dataSize=resourceBytes[offsetTable[idx]]&0xff)<<1;
        String []names=new String[nLen];
		int[] data=new int[dataSize*5];
		body=offsetTable[idx]+1;
    	int r, cnt=0, pos=0;
        openResource("/o");
        readPendingBytes(0x0, (0x5A<<8)+0x8C);
        closeStream();
		int ui;
        for(r=0; r<dataSize; r++)
		{
			// Each team is a 16-bit big-endian offset into the /o data. The fields below use the
			// same layout readTeamHeader uses.
			ui=(((int)resourceBytes[body++]&0x000000ff)<<8)|(((int)resourceBytes[body++]&0x000000ff));
			data[pos++]=ui;
			data[pos++]=boardData[ui]&0x000000ff;
			data[pos++]=((int)(boardData[ui+112]&0x000000ff)<<6);
			data[pos++]=(((int)boardData[ui+(113+0)]&0x000000ff)<<16)
						|(((int)boardData[ui+(113+1)]&0x000000ff)<<8)
						|(((int)boardData[ui+(113+2)]&0x000000ff));
			data[pos++]=boardData[ui+148]&0x000000ff;
            try {
                ui += 149;
                end = ((((int) (boardData[ui]) & 0xff) << 8) | ((int) (boardData[ui + 1]) & 0xff)) + 2;
                names[cnt << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(boardData, ui, end)));
                ui += end;
                end = ((((int) (boardData[ui]) & 0xff) << 8) | ((int) (boardData[ui + 1]) & 0xff)) + 2;
                names[(cnt << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(boardData, ui, end)));
            } catch (Throwable th) {
            }
            cnt++;
		}
		releaseResources();
		commentary=names;
		entryData=data;
	}

	private static final int readShort2(int body,int n)
	{
		// This reads the n-th 16-bit big-endian value after a one-byte count, so n = 2 reads
		// body+5 and body+6.
		n=body+1+(n<<1);
		return
		(((int)resourceBytes[n++]&0x000000ff)<<8)
		| ((int)resourceBytes[n]&0x000000ff);
	}
}
