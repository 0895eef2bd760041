#!/usr/bin/env python3
"""make_resources.py - writes every resource file the game loads, in its plainest working form.

Run from anywhere: python3 tools/make_resources.py
Output: src/main/resources/ (the jar root). Python 3 standard library only; deterministic.

What it makes (layouts: the comments of the classes that read them):
  /0 /j /k /l /m /n /o /p /q /r /v  archives, each exactly the size its reads imply;
                                    images are blank (transparent) placeholder PNGs padded to
                                    their slot, palette templates have PLTE where the code patches it
  /characterLib.bin, /drawTextLinesIndex.bin      vector glyphs (nibble runs) + 445 strings "T<id>"
  /gp_characterLib.bin, /gp_drawTextLinesIndex.bin the same glyphs + 6 strings "G100<k>"
  /x, /y                            readUTF strings "X<k>", "Y<k>"
  /gplus_*.png                      blank intro / exit screen images
  /sound1.mid, /s<id>.mid           one-note MIDI files
Game data is generated: 128 teams "TEAM <i>" with 16 players "P<i> <k>" each, 10 formation groups.
No /disclaimer is written (the game treats it as optional).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FILES = {}


def u16(v):
    return struct.pack('>H', v)


def u24(v):
    return struct.pack('>I', v)[1:]


def utf(s):
    b = s.encode('ascii')
    return u16(len(b)) + b


# ---------------------------------------------------------------- PNG
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, size=None, pixels=None, depth=1, plte=None, trns=None):
    """One PNG, padded to exactly size bytes. Without plte: 1-bit grey, colour 0 transparent.
    With plte (list of RGB): colour type 3 and PLTE as the 2nd chunk (data from byte 41);
    trns = alpha per entry. pixels(x, y) gives the colour index (default 0 = transparent)."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        bits = 0
        nbits = 0
        for x in range(w):
            bits = (bits << depth) | (pixels(x, y) if pixels else 0)
            nbits += depth
            if nbits == 8:
                raw.append(bits)
                bits = nbits = 0
        if nbits:
            raw.append(bits << (8 - nbits))
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3 if plte else 0, 0, 0, 0))
    if plte:
        head += chunk(b'PLTE', b''.join(bytes(c) for c in plte))
        head += chunk(b'tRNS', bytes(trns if trns else [0]))
    else:
        head += chunk(b'tRNS', b'\x00\x00')
    body = chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b'')
    data = head + body
    if size is None:
        return data
    pad = size - len(data)
    assert pad >= 0, ('PNG too large for its slot', w, h, len(data), size)
    if pad >= 20:  # an ancillary text chunk fills the slot
        data = head + chunk(b'tEXt', b'Comment\0' + b' ' * (pad - 20)) + body
    else:  # a few zero bytes after IEND
        data += bytes(pad)
    assert len(data) == size
    return data


def blank(size, w=72, h=72):
    return png(w, h, size)


def archive(name, size, slots):
    """slots: list of (offset, bytes); checks order and overlap, zero-fills gaps, exact size."""
    buf = bytearray(size)
    end = 0
    for off, data in slots:
        assert off >= end and off + len(data) <= size, (name, off, len(data))
        buf[off:off + len(data)] = data
        end = off + len(data)
    FILES[name] = bytes(buf)


# ---------------------------------------------------------------- 5x7 glyph shapes
# 7 rows of 5 bits per glyph (bit 4 = left column)
SHAPES = {
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F', '3': '1F02040201110E',
    '4': '02060A121F0202', '5': '1F101E0101110E', '6': '0608101E11110E', '7': '1F010204080808',
    '8': '0E11110E11110E', '9': '0E11110F01020C',
    'A': '0E1111111F1111', 'B': '1E11111E11111E', 'C': '0E11101010110E', 'D': '1C12111111121C',
    'E': '1F10101E10101F', 'F': '1F10101E101010', 'G': '0E11101711110F',
    'H': '1111111F111111', 'I': '0E04040404040E', 'J': '0702020202120C',
    'K': '11121418141211', 'L': '1010101010101F', 'M': '111B1515111111', 'N': '11111915131111',
    'O': '0E11111111110E', 'P': '1E11111E101010', 'Q': '0E11111115120D',
    'R': '1E11111E141211', 'S': '0F10100E01011E', 'T': '1F040404040404', 'U': '1111111111110E',
    'V': '11111111110A04', 'W': '1111111515150A', 'X': '11110A040A1111',
    'Y': '1111110A040404', 'Z': '1F01020408101F',
    '.': '00000000000C0C', ':': '000C0C000C0C00',
    ';': '000C0C000C0408', '-': '0000001F000000', '+': '0004041F040400', '/': '00010204081000',
    "'": '0C040800000000', '!': '04040404040004', '?': '0E110102040004', '(': '02040808080402',
    '&': '0C12140815120D', '%': '18190204081303', '*': '0004150E150400',
    '#': '0A0A1F0A1F0A0A', '@': '0E11010D15150E', '=': '00001F001F0000',
    '<': '02040810080402', '[': '0E08080808080E', '"': '0A0A0A00000000', '$': '040F140E051E04',
    '^': '040A1100000000', '`': '08040200000000', '{': '02040408040402', '|': '04040404040404', '~': '00000815020000',
}
# glyphs drawn as another glyph's cell: mirrored, or moved down by dy pixels
MIRROR = {')': '(', '\\': '/', '>': '<', ']': '[', '}': '{'}
SHIFT = {'_': ('-', 3), ',': ("'", 4)}


def rows(ch):
    s = SHAPES[ch]
    return [int(s[i:i + 2], 16) for i in range(0, 14, 2)]


def on(ch, x, y):
    return 0 <= x < 5 and 0 <= y < 7 and (rows(ch)[y] >> (4 - x)) & 1


# ---------------------------------------------------------------- bitmap fonts (/0)
ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-'&!?/()+,:*#@%=_;"  # /m name entry, 56 chars
FONT_B = ALPHABET[1:] + '\\<>[]'                                      # 60 glyphs
LATIN = ''.join(chr(c) for c in range(0xC0, 0xE1))                    # 33 accented capitals
LATIN_BASE = 'AAAAAAACEEEEIIIIDNOOOOOXOUUUUYPSA'
FONT_A = FONT_B + '"$^`{|}~' + ''.join(chr(c) for c in range(ord('a'), ord('z') + 1)) + LATIN  # 127
assert len(ALPHABET) == 56 and len(FONT_B) == 60 and len(FONT_A) == 127 and len(set(FONT_A)) == 127
CELL_W, CELL_H, COLS = 7, 8, 16   # 5x7 glyph + 1 px shadow; w 7 = 6 px advance after the 1 px overlap


def glyph_source(ch):
    """(shape char, mirrored, dy) a glyph is drawn from."""
    if ch in MIRROR:
        return MIRROR[ch], 1, 0
    if ch in SHIFT:
        return SHIFT[ch][0], 0, SHIFT[ch][1]
    if 'a' <= ch <= 'z':
        return ch.upper(), 0, 0
    if ch in LATIN:
        return LATIN_BASE[LATIN.index(ch)], 0, 0
    return ch, 0, 0


def font(chars, n_modules, png_size, colour):
    """-> (char map, frame table, font PNG, module table)."""
    shapes = []
    for ch in chars:
        s = glyph_source(ch)[0]
        if s not in shapes:
            shapes.append(s)
    assert len(shapes) <= n_modules, (len(shapes), n_modules)
    frames = b''.join(bytes([shapes.index(s), 0, dy, m]) for s, m, dy in map(glyph_source, chars))
    modules = b''.join(bytes([(i % COLS) * CELL_W, (i // COLS) * CELL_H, CELL_W, CELL_H])
                       for i in range(len(shapes))) + bytes(4 * (n_modules - len(shapes)))
    h = (len(shapes) + COLS - 1) // COLS * CELL_H

    def pix(x, y):
        i = (y // CELL_H) * COLS + x // CELL_W
        if i >= len(shapes):
            return 0
        gx, gy = x % CELL_W, y % CELL_H
        if on(shapes[i], gx, gy):
            return 1
        return 2 if on(shapes[i], gx - 1, gy - 1) else 0
    image = png(COLS * CELL_W, h, png_size, pix, 2, [(0, 0, 0), colour, (32, 32, 32)], [0, 255, 255])
    charmap = bytes(ord(c) for c in chars)
    return charmap, frames, image, modules


# ---------------------------------------------------------------- vector glyphs (nibble runs)
def vector_glyph(shape, y0=3):
    """horizontal runs (x, y, len) of a 5x7 shape, placed at rows y0..y0+6 of the 13 px line."""
    runs = []
    for y, r in enumerate(rows(shape)):
        x = 0
        while x < 5:
            if (r >> (4 - x)) & 1:
                n = 1
                while x + n < 5 and (r >> (4 - x - n)) & 1:
                    n += 1
                runs.append((x, y + y0, n))
                x += n
            else:
                x += 1
    return runs, []


CODES = {1: '-', 17: '/'}          # glyph codes the game appends itself; 2 is a space, 0 a newline
CODES.update({3 + i: str(i) for i in range(10)})
CODES.update({46 + i: chr(65 + i) for i in range(26)})


def code_of(ch):
    return next(c for c, s in CODES.items() if s == ch)


def character_lib(count=621):
    nib = []
    for code in range(count):
        h, v = vector_glyph(CODES[code]) if code in CODES else ([], [])
        nib += [len(h) >> 4, len(h) & 15, len(v) >> 4, len(v) & 15]
        for run in h + v:
            nib += run
    # GameCanvas keeps the nibble phase across files: the total must be even
    assert len(nib) % 2 == 0
    return bytes((nib[i] << 4) | nib[i + 1] for i in range(0, len(nib), 2))


def string_table(strings):
    out = u16(len(strings))
    for s in strings:
        out += u16(len(s)) + b''.join(struct.pack('>h', c) for c in s)
    return out


def text_codes(s):
    return [code_of(c) if c != ' ' else 2 for c in s]


def strings():
    table = [text_codes('T%d' % i) for i in range(445)]
    # 125 and 336: three parts split by code 13 (G10 shows the first one, two or all three)
    for i in (125, 336):
        table[i] = text_codes('T%d' % i) + [13] + text_codes('A') + [13] + text_codes('B')
    return table


# ---------------------------------------------------------------- formations (/r)
# (defenders, midfielders, forwards) per group; counts sum to 24 records
GROUPS = [(4, 4, 2), (4, 3, 3), (3, 5, 2), (4, 5, 1), (3, 4, 3), (5, 3, 2), (5, 4, 1), (4, 2, 4), (3, 3, 4), (3, 6, 1)]
COUNTS = [3, 3, 3, 3, 2, 2, 2, 2, 2, 2]
LINE = {0: (-80, 1, 2), 1: (-10, 3, 4), 2: (60, 6, 7)}   # x, centre role bit, wide role bit


def formation(group, variant):
    """10 field players (x, y, role bit) as signed bytes, +2 unused bytes."""
    rec = []
    for line, n in enumerate(GROUPS[group]):
        x, centre, wide = LINE[line]
        x += variant * 12 * (1 if line else -1)
        for k in range(n):
            y = 0 if n == 1 else -100 + 200 * k // (n - 1)
            role = wide if n > 2 and k in (0, n - 1) else centre
            if line == 1 and n >= 5 and k == n // 2:
                role = 5        # attacking midfielder
            rec.append((x, y, role))
    assert len(rec) == 10
    return rec


def formations():
    head = b''.join(bytes(g) + bytes([c]) for g, c in zip(GROUPS, COUNTS))
    body = b''
    for g, c in enumerate(COUNTS):
        for v in range(c):
            body += b''.join(struct.pack('>bbB', *p) for p in formation(g, v)) + bytes(2)
    return head + body


# ---------------------------------------------------------------- teams (/o) and players (/p)
TEAMS = 128
KITS = [((200, 0, 0), (255, 255, 255)), ((0, 60, 200), (255, 255, 255)), ((0, 140, 40), (255, 255, 255)),
        ((250, 220, 0), (0, 0, 0)), ((255, 255, 255), (0, 0, 0)), ((20, 20, 20), (255, 255, 255)),
        ((255, 130, 0), (0, 0, 0)), ((100, 180, 255), (0, 0, 100))]   # /v kit colour table


def shade(c, f):
    return tuple(min(255, int(v * f)) for v in c)


def kit_record(k):
    """11 palette colours: shirt x3, sleeves x2, shorts x2, socks x2, trim x2."""
    a, b = KITS[k]
    cols = [a, shade(a, .7), shade(a, 1.3), b, shade(b, .7), b, shade(b, .7), a, shade(a, .7), b, shade(b, .7)]
    return b''.join(bytes(c) for c in cols)


def team_kits(i):
    k0 = i % 8
    k1 = (i * 3 + 5) % 8
    return k0, (k1 + 1) % 8 if k1 == k0 else k1


def team_formation(i):
    g = i % 10
    return g, (i // 10) % COUNTS[g]


def player_stats(i, k, strength):
    base = 4 + strength
    vals = [max(1, min(15, base + ((i * 7 + k * 3 + s * 5) % 5) - 2)) for s in range(6)]
    return sum(v << (4 * s) for s, v in enumerate(vals))


def roles(i):
    g, v = team_formation(i)
    return [0] + [r for _, _, r in formation(g, v)] + [0, 1, 3, 4, 6]   # XI then 5 substitutes


def players_and_teams():
    pdata = b''
    poffs = []
    for i in range(TEAMS):
        strength = i % 7
        offs = []
        for k, role in enumerate(roles(i)):
            offs.append(len(pdata))
            pdata += u24(player_stats(i, k, strength)) + bytes([role << 4 | (i + k) % 4, 0]) + utf('P%d %d' % (i, k + 1))
        poffs.append(offs)
    odata = b''
    tids = []
    for i in range(TEAMS):
        tids.append(len(odata))
        k0, k1 = team_kits(i)
        g, v = team_formation(i)
        strength = i % 7
        skills = sum(min(15, 5 + strength + (i + s) % 3) << (4 * s) for s in range(5))
        rec = bytes([i]) + kit_record(k0) + kit_record(k1) + bytes(45) + bytes([g << 2 | v]) + u24(skills)
        rec += b''.join(u16(o) for o in poffs[i]) + bytes([k1 << 4 | k0]) + utf('TEAM %d' % i) * 2
        assert len(rec) >= 149 and rec[149:151] == u16(len('TEAM %d' % i))
        odata += rec
    assert len(odata) <= 23180 and len(pdata) <= 32694, (len(odata), len(pdata))
    return odata, pdata, tids


# ---------------------------------------------------------------- misc data (/m)
def team_lists(tids):
    """911-byte block at /m 1290: per group a count byte and u16 team ids (offsets into /o).
    Draw lists (groups 0-4, 6, 8) hold 60 teams and are followed by 60 more ids, enough for a
    56-team draw whichever way it reads; team 0 is in no list."""
    def ids(first, n):
        return [tids[1 + (first + j) % (TEAMS - 1)] for j in range(n)]

    def lst(first, n, more=0):
        return bytes([n]) + b''.join(u16(t) for t in ids(first, n + more))
    blocks = [lst(0, 60, 60), lst(60, 60, 60), lst(30, 60, 60), lst(100, 24), lst(1, 2), lst(10, 7), lst(20, 2)]
    where = [0, 1, 1, 2, 2, 3, 0, 4, 0, 5, 6]   # group -> block
    data = b''
    starts = []
    for b in blocks:
        starts.append(len(data))
        data += b
    assert len(data) <= 911
    return [starts[w] for w in where], data + bytes(911 - len(data))


def aims(tids):
    counts = [0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1]   # 19 placed goals in all
    out = b''
    for r, n in enumerate(counts):
        out += u16(tids[1 + r]) + u16(tids[40 + r]) + bytes([r % 4, r % 6, r % 5, n])
        for j in range(n):
            out += bytes([(9 + j) if (r + j) % 2 else (25 + j), 15 + 20 * j + r])
    assert len(out) == 198
    return out


def misc(tids):
    offsets, lists = team_lists(tids)
    field = blank(1268, 80, 60)
    thresholds = bytes(30 + 10 * j for _ in range(5) for j in range(15))
    presets = b''
    for p in range(3):
        for k in range(16):
            presets += u24(sum((5 + (k + s + p) % 3) << (4 * s) for s in range(6)))
    aim = aims(tids)
    return b''.join(u16(o) for o in offsets) + field + lists + thresholds + presets + ALPHABET.encode('ascii') + aim


# ---------------------------------------------------------------- palette templates
FIXED = [(0, 0, 0), (0, 0, 0), (240, 200, 160), (255, 255, 255), (128, 128, 128)]


def template(entries, fixed, w, h, size, pixels):
    """indexed PNG: fixed entries first (entry 0 transparent), then the replaced kit entries."""
    plte = FIXED[:fixed] + [(128, 128, 128)] * (entries - fixed)
    return png(w, h, size, pixels, 4, plte, [0] + [255] * (entries - 1))


def kit_pixels(first, cell):
    """a small shirt and shorts per cell, drawn with kit entries first.. (shirt) and first+5 (shorts)."""
    def pix(x, y):
        x0, y0 = x % cell[0], y % cell[1]
        if 3 <= x0 < cell[0] - 3 and 2 <= y0 < cell[1] // 2:
            return first
        if 4 <= x0 < cell[0] - 4 and cell[1] // 2 <= y0 < cell[1] * 3 // 4:
            return min(first + 5, 15)
        return 0
    return pix


# ---------------------------------------------------------------- MIDI
def midi(note):
    track = b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0]) + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- build
def build():
    odata, pdata, tids = players_and_teams()
    mapA, framesA, pngA, modA = font(FONT_A, 114, 1056, (255, 255, 255))
    mapB, framesB, pngB, modB = font(FONT_B, 54, 910, (255, 255, 255))
    archive('/0', 31368, [
        (0, blank(243)), (243, blank(390)), (633, blank(2114)), (2747, blank(3107, 50, 295)),
        (5854, mapA), (5981, framesA), (6489, pngA), (7545, modA),
        (8001, mapB), (8061, framesB), (8301, pngB), (9211, modB),
        (9427, blank(512, 8, 40)), (9939, blank(1024, 12, 36)),        # GameState.init: icons
        (29070, blank(2298, 176, 204))])
    j = [(0, 100), (100, 248), (348, 145), (493, 120), (613, 135), (748, 104), (852, 235), (1087, 103),
         (1190, 223), (1413, 149), (1562, 168), (1730, 166), (1896, 164), (2060, 163), (2223, 119),
         (2342, 169), (2511, 121), (2632, 164), (2796, 169), (2965, 156), (3121, 155), (3276, 178),
         (3454, 117), (3571, 128), (3699, 128)]
    logo = lambda n: png(176, 204, n, plte=[(0x66, 0x77, 0x88)], trns=[255])  # opaque: drawn instead of the gradient
    archive('/j', 3827, [(o, logo(n) if o >= 3454 else blank(n)) for o, n in j])
    k = [(3495, 184), (3679, 89), (3768, 1440), (5208, 1270), (6478, 1052), (7530, 1471), (9001, 852),
         (9853, 1272), (11125, 926), (12051, 1088), (13139, 1162), (14301, 1840),
         (17447, 1251), (18698, 1535), (20233, 2316), (22549, 212)]
    archive('/k', 22761, [(0, blank(3495, 68, 200))] + sorted([(o, blank(n)) for o, n in k] + [(16141, blank(1306, 69, 140))]))
    archive('/l', 989, [(o, blank(n)) for o, n in [(0, 111), (111, 149), (260, 358), (618, 200), (818, 171)]])
    archive('/m', 2674, [(0, misc(tids))])
    archive('/n', 9395, [(0, blank(5643, 15, 9 * TEAMS)), (5643, blank(2728)),
                         (8371, blank(1024, 160, 30))])                          # GameState: stageImage
    archive('/o', 23180, [(0, odata)])
    archive('/p', 32694, [(0, pdata)])
    archive('/q', 32167, [
        (0, template(16, 5, 18, 168, 632, kit_pixels(5, (18, 28)))),      # makeCrcImage(56, k*33, 33)
        (632, template(12, 3, 15, 22, 222, kit_pixels(3, (15, 22)))),     # makeCrcImage(50, k*33, 27)
        (854, template(13, 2, 16, 16 * 36, 30995, kit_pixels(2, (16, 16)))),  # loadFrames(47, 0|33, 33, 36)
        (31849, bytes(318))])
    squad = b''
    for i in range(21, -1, -1):           # record i at 15287 + 4*(21-i): kick-off x, y (4-4-2)
        side, n = divmod(i, 11)
        x, y = formation(0, 0)[n - 1][:2] if n else (-130, 0)
        squad += struct.pack('>hh', 90 - x if side else x - 90, y)
    archive('/v', 15375, [
        (0, blank(1622, 16, 64)), (1622, blank(4643, 16, 64)),
        (6353, template(2, 1, 16, 96, 2091, lambda x, y: 1 if 5 <= x < 11 and 2 <= y % 16 < 14 else 0)),
        (8444, bytes([240, 200, 160, 120, 80, 50])),                       # two skin colours
        (8490, blank(6661, 16, 16 * 36)),
        (15239, b''.join(bytes(a) + bytes(b) for a, b in KITS)), (15287, squad)])
    archive('/r', 808, [(0, formations())])
    lib = character_lib()
    FILES['/characterLib.bin'] = lib
    FILES['/gp_characterLib.bin'] = lib
    FILES['/drawTextLinesIndex.bin'] = string_table(strings())
    FILES['/gp_drawTextLinesIndex.bin'] = string_table([text_codes('G%d' % (1000 + i)) for i in range(6)])
    FILES['/x'] = b''.join(utf('X%d' % i) for i in range(18))
    FILES['/y'] = b''.join(utf('Y%d' % i) for i in range(60))
    for n in ['gameTitle', 'gameGrade', 'soundAsk', 'trans1', 'trans2', 'last', 'confirm', 'exit'] + \
            ['logo%d' % i for i in range(6)]:
        FILES['/gplus_%s.png' % n] = png(72, 72)
    FILES['/gplus_bg.png'] = png(176, 204)
    FILES['/sound1.mid'] = midi(60)
    for i in (0, 5, 6, 7, 8, 9, 10):
        FILES['/s%d.mid' % i] = midi(60 + i)

    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(FILES.items()):
        with open(os.path.join(OUT, name[1:]), 'wb') as f:
            f.write(data)
        print('%-28s %6d' % (name, len(data)))


if __name__ == '__main__':
    build()
