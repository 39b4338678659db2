#!/usr/bin/env python3
"""Builds the game's data resources from the readable sources in data/.

Usage (from anywhere):
    python3 tools/gendata.py            # writes src/main/resources/head.bfc, 0.bfc, 1.bfc, ...
    python3 tools/gendata.py --list     # also prints every file with its id, container, offset, size

Only the Python 3 standard library is used.

What the game reads (see GameWorld.initFileTable/openFile/readBytes):
  /head.bfc  u16 count, then per file: id u16, version u8, offset u24, container u8, size u24
             (all big-endian).
  /N.bfc     container N: the files' bytes at their offsets.
A file's id is either a number or crc16(name) (GameWorld.crc16: CRC-16/CCITT, start 0xFFFF,
polynomial 0x1021, each char fed as two bytes, high byte first), e.g. loadResource("moregames").

data/files.txt lists every file: its id (number or "name"), container, kind and source;
each source file says in its own header comment who reads it and in what format.
The generator checks that no two files share an id, that no palette opens container 0 and that
offsets and sizes fit in 24 bits; every file lies wholly inside its container.
"""

import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "data")
OUT = os.path.join(ROOT, "src", "main", "resources")


# ---------------------------------------------------------------------------------------------
# ids

def _crc16_table():
    table = []
    for entry in range(256):
        crc = 0
        bits = entry << 8
        for _ in range(8):
            if (crc ^ bits) & 0x8000:
                crc = (crc << 1) ^ 0x1021
            else:
                crc <<= 1
            bits <<= 1
            crc &= 0xFFFF
        table.append(crc)
    return table


CRC16_TABLE = _crc16_table()


def crc16(name):
    """Same value as GameWorld.crc16(name), as an unsigned 16-bit number."""
    crc = 0xFFFF
    for ch in name:
        c = ord(ch)
        crc = (CRC16_TABLE[((c >> 8) ^ (crc >> 8)) & 0xFF] ^ (crc << 8)) & 0xFFFF
        crc = (CRC16_TABLE[((c & 0xFF) ^ (crc >> 8)) & 0xFF] ^ (crc << 8)) & 0xFFFF
    return crc


def file_id(token):
    """A number (decimal or 0x.., may be negative as the Java short) or "name" -> u16 id."""
    if token.startswith('"') and token.endswith('"'):
        return crc16(token[1:-1])
    return int(token, 0) & 0xFFFF


def as_short(u16):
    return u16 - 0x10000 if u16 >= 0x8000 else u16


# ---------------------------------------------------------------------------------------------
# reading the text sources

def read_lines(path):
    """Yields (line number, fields) with '#' comments and blank lines removed."""
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.split("#", 1)[0].strip()
            if line:
                yield number, line.split()


def build_words(path):
    """Numbers file: each number is written big-endian. '@8', '@16' (the default) and '@32'
    switch the width of the numbers after them; '"name"' writes crc16(name) as 16 bits."""
    out = bytearray()
    width = 16
    for number, fields in read_lines(path):
        for tok in fields:
            if tok in ("@8", "@16", "@32"):
                width = int(tok[1:])
                continue
            try:
                value = file_id(tok) if tok.startswith('"') else int(tok, 0)
                if width == 8:
                    out += struct.pack(">B", value & 0xFF)
                elif width == 16:
                    out += struct.pack(">H", value & 0xFFFF)
                else:
                    out += struct.pack(">I", value & 0xFFFFFFFF)
            except ValueError:
                sys.exit("%s:%d: not a number: %s" % (path, number, tok))
    return bytes(out)


def build_text(path):
    """Plain bytes of the file (UTF-8), without the '#' comment lines."""
    with open(path, encoding="utf-8") as f:
        lines = [l for l in f if not l.startswith("#")]
    return "".join(lines).encode("utf-8")


# ---------------------------------------------------------------------------------------------
# images

def png_chunk(kind, payload):
    body = kind + payload
    return struct.pack(">I", len(payload)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def blank_png(width, height):
    """A fully transparent width x height PNG: 8-bit indexed, one palette entry, made
    transparent by tRNS. MIDP's Image.createImage(byte[], int, int) reads it."""
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
    rows = b"".join(b"\x00" + b"\x00" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", ihdr) + png_chunk(b"PLTE", b"\xff\x00\xff")
            + png_chunk(b"tRNS", b"\x00") + png_chunk(b"IDAT", zlib.compress(rows, 9))
            + png_chunk(b"IEND", b""))


def solid_png(width, height, rgb):
    """An opaque width x height PNG of one colour 0xRRGGBB (placeholder art that shows where a
    frame is drawn, e.g. map tiles)."""
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
    rows = b"".join(b"\x00" + b"\x00" * width for _ in range(height))
    plte = bytes([(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF])
    return (b"\x89PNG\r\n\x1a\n" + png_chunk(b"IHDR", ihdr) + png_chunk(b"PLTE", plte)
            + png_chunk(b"IDAT", zlib.compress(rows, 9)) + png_chunk(b"IEND", b""))


def png_template():
    """File -8473, GameWorld.pngTemplate, used by buildImage to rebuild a compact image into a
    PNG: bytes 0-28 signature and IHDR up to its CRC (width, height, colour type are patched in),
    29-41 a tRNS chunk with palette index 0 transparent (appended when the palette's flag bit 0
    is set), 42-45 "PLTE", 46-49 "IDAT", 50-51 unused, 52-63 the IEND chunk."""
    ihdr = struct.pack(">IIBBBBB", 0, 0, 8, 3, 0, 0, 0)
    head = b"\x89PNG\r\n\x1a\n" + struct.pack(">I", 13) + b"IHDR" + ihdr      # 29 bytes
    trns = png_chunk(b"tRNS", b"\x00")                                         # 13 bytes
    t = head + trns + b"PLTE" + b"IDAT" + b"\x00\x00" + png_chunk(b"IEND", b"")
    assert len(t) == 64
    return t


def build_palette(path):
    """Palette file read by buildImage (compact images): flag u8 (bit 0: index 0 is
    transparent), u16 count-1, i32 CRC-32 of "PLTE" + entries, then count x (r, g, b)."""
    flag = 0
    colors = []
    for number, fields in read_lines(path):
        if fields[0] == "flag":
            flag = int(fields[1], 0)
        else:
            colors.extend(int(tok, 0) for tok in fields)
    entries = b"".join(struct.pack(">BBB", (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF) for c in colors)
    crc = zlib.crc32(b"PLTE" + entries) & 0xFFFFFFFF
    return struct.pack(">BHI", flag, len(colors) - 1, crc) + entries


def silent_wav(millis):
    """A silent RIFF WAVE file: PCM, mono, 8 kHz, 8 bits (silence is 0x80), millis long. Sound
    plays it through MMAPI as "audio/x-wav"."""
    rate = 8000
    samples = b"\x80" * max(1, rate * millis // 1000)
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(samples)) + samples)
    if len(samples) & 1:
        body += b"\x00"
    return b"RIFF" + struct.pack("<I", len(body)) + body


# ---------------------------------------------------------------------------------------------
# the sprite table (file 4278) and its images

def build_sprites(path, extra, container):
    """Reads data/sprites.txt (format in its header) and returns file 4278's bytes.
    Also adds one blank PNG per image to `extra`."""
    count = None
    default = None
    frames = {}
    colours = {}         # frame -> 0xRRGGBB of a solid image, or None for a blank one
    images = []          # (type, name, width, height, colour)
    palette = None
    for number, fields in read_lines(path):
        kind = fields[0]
        nums = fields[1:]
        if kind == "count":
            count = int(nums[0])
        elif kind == "palette":
            palette = nums[0]
        elif kind == "default":
            default = [int(x) for x in nums]
        elif kind == "frame":
            fid = int(nums[0])
            w, h, ax, ay = (int(x) for x in nums[1:5])
            transform = int(nums[5]) if len(nums) > 5 else 0
            itype = int(nums[6]) if len(nums) > 6 else 0
            colour = int(nums[7], 0) if len(nums) > 7 else None
            if fid in frames:
                sys.exit("%s:%d: frame %d listed twice" % (path, number, fid))
            frames[fid] = (w, h, ax, ay, transform, itype)
            colours[fid] = colour
        else:
            sys.exit("%s:%d: unknown line kind %s" % (path, number, kind))
    if count is None or default is None or palette is None:
        sys.exit("%s: needs 'count', 'default' and 'palette' lines" % path)
    for fid in frames:
        if fid >= count:
            sys.exit("%s: frame %d is not below count %d" % (path, fid, count))

    # Image 0 is the shared blank image of the default frames; every listed frame gets its own.
    dw, dh, dax, day = default
    images.append((0, "img_default", dw, dh, None))
    frame_image = {}
    for fid in sorted(frames):
        w, h, ax, ay, transform, itype = frames[fid]
        frame_image[fid] = len(images)
        images.append((itype, "img_%d" % fid, w, h, colours.get(fid)))

    out = bytearray(struct.pack(">hhh", count, len(images), count))
    # Frame record: image index, source x, source y, part index (frame n uses part n).
    for fid in range(count):
        out += struct.pack(">hhhh", frame_image.get(fid, 0), 0, 0, fid)
    # Part record: width, height, transform (bit 0 mirror, bits 1-2 quarter turns), anchor x, y.
    for fid in range(count):
        w, h, ax, ay, transform, _ = frames.get(fid, (dw, dh, dax, day, 0, 0))
        out += struct.pack(">hhhhh", w, h, transform, ax, ay)
    # Image record: flags byte (bits 0-2: 0 = image file, 3 = blank mutable image), image file
    # id, palette file id.
    pal_id = file_id(palette)
    for itype, name, w, h, colour in images:
        out += struct.pack(">bhh", itype, as_short(crc16(name)), as_short(pal_id))
        if itype == 0:
            png = blank_png(w, h) if colour is None else solid_png(w, h, colour)
            extra.append((crc16(name), container, png, "png %dx%d" % (w, h), '"%s"' % name))
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# level files (GameWorld.levelResourceIds 2000-2002)

def build_level(path):
    """data/level_N.txt -> a level file read by the full load of state 0 (dispatchStateEvent,
    "SimWorldData_init"); the format is in the header of data/level_0.txt."""
    rows = cols = None
    low = high = None
    rects = []
    layer = None
    layer_fill = 0
    layer_border = None
    tiles = []
    objects = []
    spawns = []
    kinds = []
    draw_index = 0
    for number, fields in read_lines(path):
        kind, nums = fields[0], [int(x, 0) for x in fields[1:]]
        if kind == "size":
            rows, cols = nums
        elif kind == "fill":
            low = nums
        elif kind == "high":
            high = nums[0]
        elif kind == "rect":
            rects.append(nums)
        elif kind == "layer":
            layer = nums
        elif kind == "layerfill":
            layer_fill = nums[0]
        elif kind == "layerborder":
            layer_border = nums[0]
        elif kind == "tiles":
            tiles = nums
        elif kind == "object":
            objects.append(nums[:4])
        elif kind == "spawn":
            spawns.append(nums)
        elif kind == "unitkinds":
            kinds = nums
        elif kind == "drawindex":
            draw_index = nums[0]
        else:
            sys.exit("%s:%d: unknown line kind %s" % (path, number, kind))
    if rows is None or low is None or layer is None:
        sys.exit("%s: needs 'size', 'fill' and 'layer' lines" % path)
    if not spawns or len(spawns) > 15 or len(objects) > 255 or len(kinds) > 255 or len(tiles) > 2:
        sys.exit("%s: 1-15 spawns, at most 255 objects and unit kinds, 2 tile bases" % path)
    if not 0 < rows < 128 or not 0 < cols < 128:
        sys.exit("%s: rows and columns must be 1..127" % path)
    out = bytearray(struct.pack(">HHH", len(spawns), len(objects), (len(kinds) << 8) | draw_index))
    out += struct.pack(">bb", rows, cols)
    # Cells: low words; "fill A B" alternates A and B like a checker board, "rect" overrides.
    cells = []
    for r in range(rows):
        for c in range(cols):
            cells.append(low[(r + c) % len(low)])
    for r0, c0, r1, c1, value in rects:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                cells[r * cols + c] = value
    out += b"".join(struct.pack(">H", v & 0xFFFF) for v in cells)
    # High words: runs of (u8 count, u16 value), all cells the same value.
    runs = bytearray()
    left = rows * cols
    while left > 0:
        n = min(left, 255)
        runs += struct.pack(">BH", n, (high or 0) & 0xFFFF)
        left -= n
    out += struct.pack(">H", len(runs)) + runs
    # Layer (walk grid): width, height, origin x, origin y, then (count, value) runs.
    w, h, x0, y0 = layer
    out += struct.pack(">bbbb", w, h, x0, y0)
    grid = []
    for y in range(h):
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            grid.append(layer_border if edge and layer_border is not None else layer_fill)
    i = 0
    while i < len(grid):
        n = 1
        while i + n < len(grid) and grid[i + n] == grid[i] and n < 127:
            n += 1
        out += struct.pack(">bb", n, grid[i])
        i += n
    out += struct.pack(">H", len(tiles)) + b"".join(struct.pack(">H", t) for t in tiles)
    for otype, flags, x, y in objects:
        if flags & 4:
            sys.exit("%s: object flag 0x04 (extra entries) is not written" % path)
        out += struct.pack(">HHbb", otype, flags, y, x)
    for sp in spawns:
        x, y, facing = sp
        out += struct.pack(">HH", (x & 0xFF) | (y & 0xFF) << 8, facing & 0xFFFF)
    out += b"".join(struct.pack(">H", k & 0xFFFF) for k in kinds)
    return bytes(out)


# ---------------------------------------------------------------------------------------------

def build_appearances(path, extra, container):
    """data/appearances.txt -> one file per appearance (format in that file's header)."""
    current = None
    blocks = []
    for number, fields in read_lines(path):
        if fields[0] == "appearance":
            current = {"id": file_id(fields[1]), "label": fields[1], "loops": 0, "frames": []}
            blocks.append(current)
        elif current is None:
            sys.exit("%s:%d: 'appearance ID' must come first" % (path, number))
        elif fields[0] == "loops":
            current["loops"] = int(fields[1])
        elif fields[0] == "frame":
            nums = [int(x) for x in fields[1:]]
            if (len(nums) - 1) % 4:
                sys.exit("%s:%d: a frame is a duration and parts of 4 numbers" % (path, number))
            current["frames"].append(nums)
        else:
            sys.exit("%s:%d: unknown line kind %s" % (path, number, fields[0]))
    for b in blocks:
        if not b["frames"]:
            sys.exit("%s: appearance %s has no frame" % (path, b["label"]))
        out = bytearray(struct.pack(">hh", len(b["frames"]), b["loops"]))
        for nums in b["frames"]:
            parts = nums[1:]
            out += struct.pack(">hh", nums[0], len(parts) // 4)
            out += b"".join(struct.pack(">h", v) for v in parts)
        extra.append((b["id"], container, bytes(out), "appearance", b["label"]))


def build_texts(path, extra, container):
    """data/texts.txt -> "text_langs" and "text_L_N" files (format in that file's header)."""
    languages = 1
    fonts = {}
    texts = {}          # language -> {id: string}
    language = 0
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            kind, _, rest = line.strip().partition(" ")
            if kind == "languages":
                languages = int(rest)
            elif kind == "language":
                language = int(rest)
            elif kind == "font":
                g, face, style, size, color = rest.split()[:5]
                fonts[int(g)] = (int(face), int(style), int(size), int(color, 0))
            elif kind.isdigit():
                tid = int(kind)
                table = texts.setdefault(language, {})
                if tid in table:
                    sys.exit("%s:%d: text %d given twice" % (path, number, tid))
                table[tid] = rest.strip().replace("\\n", "\n")
            else:
                sys.exit("%s:%d: unknown line: %s" % (path, number, line))
    extra.append((crc16("text_langs"), container, bytes([languages]), "texts", '"text_langs"'))
    for lang in range(languages):
        table = texts.get(lang, {})
        top = max(table) if table else -1
        for group in range(16):
            face, style, size, color = fonts.get(group, (255, 0, 0, 0))
            out = bytearray(struct.pack(">BBB", face, style, size) + color.to_bytes(3, "big"))
            if group == 0:
                # Group 0 (loaded by GameUtil.init, never unloaded) holds every text id from 0 up;
                # ids with no line get "[id]" so a missing text shows where it is used.
                strings = [table.get(i, "[%d]" % i) for i in range(top + 1)]
            else:
                strings = []
            out += struct.pack(">HH", 0, len(strings))
            for text in strings:
                raw = java_utf(text)
                out += struct.pack(">H", len(raw)) + raw
            name = "text_%d_%d" % (lang, group)
            extra.append((crc16(name), container, bytes(out), "texts", '"%s"' % name))


def java_utf(text):
    """Modified UTF-8 as DataOutputStream.writeUTF writes it (NUL as C0 80, supplementary
    characters as two surrogates of 3 bytes each)."""
    out = bytearray()
    data = text.encode("utf-16-be", "surrogatepass")
    for i in range(0, len(data), 2):
        c = data[i] << 8 | data[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def load_manifest():
    entries = []
    for number, fields in read_lines(os.path.join(DATA, "files.txt")):
        if len(fields) < 3:
            sys.exit("files.txt:%d: needs id, container, kind [source]" % number)
        entries.append((fields[0], int(fields[1]), fields[2], fields[3] if len(fields) > 3 else None))
    return entries


def main():
    files = []          # (u16 id, container, bytes, kind, label)
    for ident, container, kind, source in load_manifest():
        extra = []      # files made along with this one (the sprite table's images)
        path = os.path.join(DATA, source) if source and source != "-" else None
        fid = file_id(ident) if ident != "-" else None
        if kind == "words":
            data = build_words(path)
        elif kind == "text":
            data = build_text(path)
        elif kind == "palette":
            data = build_palette(path)
        elif kind == "pngtemplate":
            data = png_template()
        elif kind == "sprites":
            data = build_sprites(path, extra, container)
        elif kind == "texts":
            build_texts(path, extra, container)
            data = None
        elif kind == "appearances":
            build_appearances(path, extra, container)
            data = None
        elif kind in ("scripts", "quests"):
            # Action scripts (27937) and quest tables (27405): tools/scripts.py assembles and
            # checks them from data/scripts.txt and data/quests.txt (formats in their headers).
            import scripts
            try:
                data = scripts.build_scripts(path) if kind == "scripts" else scripts.build_quests(path)
            except scripts.SourceError as e:
                sys.exit("%s: %s" % (source, e))
        elif kind == "level":
            data = build_level(path)
        elif kind == "wav":
            data = silent_wav(int(source))
        elif kind == "raw":
            with open(path, "rb") as f:
                data = f.read()
        else:
            sys.exit("files.txt: unknown kind %s" % kind)
        if data is not None:
            files.append((fid, container, data, kind, ident))
        files.extend(extra)

    seen = {}
    for fid, container, data, kind, label in files:
        if fid in seen:
            sys.exit("id %d of %s collides with %s" % (as_short(fid), label, seen[fid]))
        seen[fid] = label

    # Lay the containers out in list order. Container 0 must not start with a palette: buildImage's
    # palette cache treats offset 0 in container 0 as an empty slot.
    containers = {}
    index = []
    for fid, container, data, kind, label in files:
        blob = containers.setdefault(container, bytearray())
        if container == 0 and not blob and kind == "palette":
            sys.exit("a palette may not be the first file of container 0")
        if len(blob) + len(data) > 0xFFFFFF or len(data) > 0xFFFFFF:
            sys.exit("container %d too large for 24-bit offsets" % container)
        index.append((fid, 0, len(blob), container, len(data), label, kind))
        blob += data

    os.makedirs(OUT, exist_ok=True)
    head = bytearray(struct.pack(">H", len(index)))
    for fid, version, offset, container, size, label, kind in index:
        head += struct.pack(">HB", fid, version) + offset.to_bytes(3, "big")
        head += struct.pack(">B", container) + size.to_bytes(3, "big")
    with open(os.path.join(OUT, "head.bfc"), "wb") as f:
        f.write(head)
    for number, blob in containers.items():
        with open(os.path.join(OUT, "%d.bfc" % number), "wb") as f:
            f.write(blob)

    if "--list" in sys.argv:
        for fid, version, offset, container, size, label, kind in index:
            print("%7d %-22s container %d offset %7d size %6d  %s" % (as_short(fid), label, container, offset, size, kind))
    print("wrote head.bfc (%d files) and %s to %s" % (len(index), ", ".join("%d.bfc" % n for n in sorted(containers)), OUT))


if __name__ == "__main__":
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    main()
