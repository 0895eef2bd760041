// BitmapFont: a sprite font; each frame (glyph) is made of parts cut from a font image.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the glyph frames of a sprite font by cutting rectangles ("modules") out of one image per
 * slot. The caller fills tables[slot] with 4-byte module records, calls buildTable to decode them
 * into modules, and attaches the image with setImage; until both are in place, draw does nothing
 * and the size queries return 0. A frame is partsPerFrame consecutive 4-byte part records in
 * frames, each naming a module and its offset. frameSize walks a frame's parts to find its
 * bounding box and leaves the box's left or top edge in boxMin, which draw reads when it mirrors a
 * frame.
 */
public class BitmapFont {
    // per image slot: module table, 4 bytes per module (x, y, w, h)
    public byte[][] tables;
    // the frame set by the caller, and where its parts start in frames
    public int frame;
    /**
     * frameOffset is a byte index into frames, not a frame number. draw reads its parts from here,
     * but takes the mirrored width from frame through frameBase. The two only agree when
     * frameOffset equals frameBase + frame * 4 * partsPerFrame.
     */
    public int frameOffset;
    // start of frame 0 in frames, and parts per frame (4 bytes each)
    public int frameBase;
    /**
     * Every frame has the same number of parts, so a frame's start is found by multiplication
     * rather than through an index table.
     */
    public int partsPerFrame;

    // 4 bytes per part: module, dx, dy, flags (bit 0 = mirrored)
    private byte[] frames;
    // optional table, not used by any caller (always null)
    private byte[] extra;
    private Image[] images;
    // per image slot: module rectangles decoded from tables by buildTable
    private int[][] modules;
    // left (or top) edge of the box found by the last frameSize call
    private int boxMin;

    /**
     * n is the number of image slots; each slot gets its own table, image and decoded module
     * array. With partsPerFrame at 1, frame f starts at byte frameBase + 4 * f until the caller
     * changes these fields.
     */
    public BitmapFont(int n, byte[] frames, byte[] extra) {
        this.frames = frames;
        this.extra = extra;
        tables = new byte[n][];
        images = new Image[n];
        modules = new int[n][];
        frameBase = 0;
        partsPerFrame = 1;
    }

    public void setImage(int slot, Image image) {
        images[slot] = image;
    }

    // decodes tables[slot] into module rectangles
    public void buildTable(int slot) {
        byte[] t = tables[slot];
        // Trailing bytes that do not fill a whole 4-byte record are dropped: a 10-byte table gives
        // 2 modules, and only 8 bytes are copied.
        int count = t.length >> 2;
        int[] m = new int[count << 2];
        for (int i = 0; i < count << 2; i++) {
            // Masking with 0xff reads each byte as 0..255, so coordinates and sizes above 127 do
            // not turn negative.
            m[i] = t[i] & 0xff;
        }
        modules[slot] = m;
    }

    public int frameWidth(int slot, int f) {
        return frameSize(slot, f, 0);
    }

    public int frameHeight(int slot, int f) {
        return frameSize(slot, f, 1);
    }

    // width (axis 0) or height (axis 1) of the box around all parts of frame f
    private int frameSize(int slot, int f, int axis) {
        int[] m = modules[slot];
        boxMin = 0;
        if (m == null || f < 0) {
            return 0;
        }
        // Each part takes 4 bytes. Example: with frameBase 0 and partsPerFrame 3, frame 2 starts
        // at 0 + 2 * 12 = 24.
        int off = frameBase + f * (4 * partsPerFrame);
        int min = 0;
        int max = 0;
        for (int p = 0; p < partsPerFrame; p++, off += 4) {
            // A frame that runs past the end of frames is cut short; the parts already read still
            // define the box.
            if (off + 3 >= frames.length) {
                break;
            }
            int mod = (frames[off] & 0xff) << 2;
            // A part naming a module beyond the decoded table is skipped and does not widen the
            // box. If part 0 is skipped this way, min and max stay 0, so the box always includes
            // the origin.
            if (mod + 3 >= m.length) {
                continue;
            }
            // dx (axis 0) or dy (axis 1) is read as a signed byte, so parts may sit left of or
            // above the frame's origin.
            int d = frames[off + 1 + axis];
            int size = m[mod + 2 + axis];
            // p == 0 seeds min and max from the first part; every later part can only widen the
            // box.
            if (p == 0 || d < min) {
                min = d;
            }
            if (p == 0 || d + size > max) {
                max = d + size;
            }
        }
        boxMin = min;
        // Example: a part at dx -2 with width 5 and one at dx 4 with width 6 give min -2 and max
        // 10, so the width is 12 and boxMin is -2.
        return max - min;
    }

    // draws the frame at frameOffset with its top-left at (x,y) into GameCanvas.graphics
    public void draw(int x, int y, int slot, boolean mirror) {
        Graphics g = GameCanvas.graphics;
        Image img = images[slot];
        int[] m = modules[slot];
        if (g == null || img == null || m == null) {
            return;
        }
        // a mirrored frame is flipped inside its own box (left edge boxMin)
        int edges = mirror ? frameWidth(slot, frame) + 2 * boxMin : 0;
        int off = frameOffset;
        for (int p = 0; p < partsPerFrame; p++, off += 4) {
            // off < 0 guards against a negative frameOffset set by the caller; the end check stops
            // at the last whole part record.
            if (off < 0 || off + 3 >= frames.length) {
                break;
            }
            int mod = (frames[off] & 0xff) << 2;
            if (mod + 3 >= m.length) {
                continue;
            }
            int w = m[mod + 2];
            int h = m[mod + 3];
            // empty modules and rectangles outside the image are skipped
            if (w == 0 || h == 0 || m[mod] + w > img.getWidth() || m[mod + 1] + h > img.getHeight()) {
                // Module values are 0..255, so only the far edges can fall outside the image; such
                // parts are dropped rather than passed to drawRegion.
                continue;
            }
            int dx = frames[off + 1];
            int dy = frames[off + 2];
            // This is an XOR: a part already mirrored in the frame data is drawn unmirrored when
            // the whole frame is mirrored, and the reverse.
            boolean flip = ((frames[off + 3] & 1) != 0) != mirror;
            if (mirror) {
                // edges - dx - w reflects the part about the centre of the box. Example: with
                // boxMin -2 and width 12, edges is 8, so a part at dx -2 with width 5 moves to 8 +
                // 2 - 5 = 5. Its right edge, 10, then lies on the box's right edge.
                dx = edges - dx - w;
            }
            // The TOP | LEFT anchor keeps (x + dx, y + dy) as the part's top-left corner, even
            // when the region is mirrored.
            g.drawRegion(img, m[mod], m[mod + 1], w, h,
                    flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }
}
