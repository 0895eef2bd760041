// Slot: one footballer of a squad; also the player object used during a match.
public class Slot {
    // 11 x 4 bytes, reset by loadTactics before the squads are built
    public static byte[] header;
    // per-side counters of the match (index 3 + side is read by the pause menu)
    public static int[] sideCounters = new int[6];

    // player id within the team (0..15)
    public int id;
    // side 0 or 1
    public int team;
    // index in GameCanvas.entries
    public int slotNo;
    // 0 for side 0, 11 for side 1
    public int row;
    // six 4-bit skills
    public byte[] stats;
    // position bit: GK 1, DEF 6, MID 0x38, FWD 0xC0
    public int positionBit;
    // the player's flag in the 9 px flag strip (0..15), from the player record
    public int flagIndex;
    // extra position / skill icon bits from the player record
    public byte flags;
    public String name;
    // card / injury bits
    public byte status;
    // unavailable (suspended)
    public boolean marked;
    // 0..2; in substitutions 2 = going off, 1 = coming on, 0 = none
    public int state;
    // substitution partner
    public Slot partner;
    public boolean benched;
    // lineup row during a match
    public int position;
    public int displayIndex;
    public int selectionIndex;
    public int scoreIndex;
    // 16.16 fixed point, 1.0 = fresh
    public int stamina;
    public int kind;
    // kick-off position on the pitch (from /v, see load)
    public int x;
    public int y;

    public Slot(int id) {
        this.id = id;
        stats = new byte[6];
    }

    /**
     * Called for i = 21 down to 0 while "/v" is open (GameCanvas.loadPlayers). i is the on-pitch
     * index: 0..10 home, 11..21 away. The 4-byte records are stored from i = 21 up to i = 0 so the
     * stream only moves forward: record i is at 15287 + 4 * (21 - i).
     */
    public void load(int i) {
        byte[] b = GameCanvas.readBytes(15287 + ((21 - i) << 2), 4);
        x = (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
        y = (short) (((b[2] & 0xff) << 8) | (b[3] & 0xff));
        // fresh state for the match
        position = i % 11;
        displayIndex = position;
        selectionIndex = 0;
        scoreIndex = 0;
        stamina = 1 << 16;
        benched = false;
    }
}
