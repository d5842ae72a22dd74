#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources: plain single-colour PNGs, the
box-glyph font, silent MIDI tracks, the maps and the data tables in the layouts their readers
expect. Run from the project root: python3 tools/make_resources.py"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(path, w, h, rgb):
    """A plain single-colour PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\x00' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    out(path + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def short_table(rows):
    """DataReader.readShortTable: short row count, then per row a short length and its shorts."""
    data = struct.pack('>h', len(rows))
    for r in rows:
        data += struct.pack('>h', len(r)) + b''.join(struct.pack('>h', v) for v in r)
    return data


def byte_table(rows):
    """DataReader.readTable: short row count, then per row a short length and its bytes."""
    data = struct.pack('>h', len(rows))
    for r in rows:
        data += struct.pack('>h', len(r)) + bytes(v & 255 for v in r)
    return data


def sheet(path, frames, actions, colours):
    """FrameSet / AnimSprite: frames {image, srcX, srcY, w, h, offX, offY}, then the actions;
    image k is a plain PNG of the largest frame drawn from it."""
    for k, rgb in enumerate(colours):
        used = [f for f in frames if f[0] == k] or [(k, 0, 0, 1, 1, 0, 0)]
        png(path + '_' + str(k), max(f[3] for f in used) or 1, max(f[4] for f in used) or 1, rgb)
    out(path + '.hy', short_table(frames) + (short_table(actions) if actions is not None else b''))


def centred(image, w, h):
    return (image, 0, 0, w, h, -(w // 2), -(h // 2))


def midi(path):
    """A silent one-track MIDI file: a single end-of-track event."""
    track = b'\x00\xff\x2f\x00'
    out(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def tile_map(number, w, h, walls):
    """/m/<n>.hy: width, height, two tile bytes per cell (layer 0 ground tile 0, layer 1 the
    wall tile or 63 for empty), then one collision byte per cell (1 = wall)."""
    tiles = bytearray()
    collision = bytearray()
    for y in range(h):
        for x in range(w):
            wall = x in (0, w - 1) or y in (0, h - 1) or (x, y) in walls
            tiles += bytes([0, 0 if wall else 63])
            collision.append(1 if wall else 0)
    out('/m/%d.hy' % number, bytes([w, h]) + bytes(tiles) + bytes(collision))
    png('/m/t%d' % number, 16, 16, [0x3A7D32, 0x6B5A2E, 0x44556B][number])
    png('/m/w%d' % number, 16, 16, 0x777777)


# Boot: logos, cursor, cover, title logo and footer logo.
png('/l/l0', 120, 60, 0x3060C0)
png('/l/l1', 120, 60, 0xC06030)
png('/l/l', 120, 60, 0x30A060)
png('/l/c', 24, 8, 0xFFFFFF)
png('/l/cv', 176, 208, 0x2B3F6B)
png('/l/mt', 130, 40, 0xD8B040)
png('/l/ft', 100, 24, 0xA03030)

# Font: an int length, then 12 bytes per glyph (11 rows, bit 7 leftmost): every glyph a box.
glyph = bytes([0xFE] + [0x82] * 9 + [0xFE, 0])
font = glyph * 128
out('/u/font.hy', struct.pack('>i', len(font)) + font)

for track in (1, 2):
    midi('/u/%dm.mid' % track)

# UI sheet /u/ut: 70 frames; the tab bar 1..5, buttons 17/18 and the title bar 13 larger;
# action 0 the opening animation.
ui = [centred(0, 16, 16) for _ in range(70)]
for tab in range(1, 6):
    ui[tab] = (2, 0, 0, 35 * tab + 1, 18, -88, 0)  # the tab bar, as long as the tab is far
ui[13] = centred(0, 120, 20)
ui[17] = centred(1, 64, 20)
ui[18] = centred(0, 64, 20)
ui[21] = centred(0, 24, 24)
ui[24] = centred(1, 4, 4)
sheet('/u/ut', ui, [[50, 51, 52, 53, 54, 55, 56, 57]], [0x8A6D3B, 0xC03030, 0xD0A040])
sheet('/u/re', [centred(0, 16, 16)], [[0]], [0xD8B040])
# Icons /u/p: item and skill icons over a background frame 0.
sheet('/u/p', [centred(0, 20, 20)] + [centred(1, 14, 14)] * 30, None, [0x505050, 0xE0E0A0])
# HUD /u/h: 0 bottom bar, 1 its front (empty), 2 HP fill, 3 EXP fill, 4/5 top panel.
sheet('/u/h', [(0, 0, 0, 176, 32, -88, -32), (0, 0, 0, 0, 0, 0, 0), (1, 0, 0, 72, 8, 33, 6), (2, 0, 0, 66, 5, 36, 18),
               (3, 0, 0, 110, 28, 0, 0), (3, 0, 0, 110, 28, 0, 0)], None, [0x303030, 0xE03030, 0xE0C030, 0x404860])
# Digit and symbol strips: 10 digits then 6 symbols, cells the sizes SpriteRenderer.spriteSizes
# gives.
for n, (w, h) in enumerate([(19, 21), (6, 8), (6, 7), (17, 16), (8, 12), (5, 7), (24, 31)]):
    png('/u/n%d' % n, w * 16, h, 0xF0E0A0)

# Units: the player, then map object types 0 monster .. 4 story teller; 12 actions of one
# frame, 16x24 standing on their feet. Chest /c/5: action 0 closed, 7 opened.
for name, rgb in (('p', 0x2060FF), ('0', 0xD02020), ('1', 0xF0F0F0), ('2', 0xF0D020), ('3', 0x20D0D0), ('4', 0xD020D0)):
    sheet('/c/' + name, [(0, 0, 0, 16, 24, -8, -24)], [[0]] * 12, [rgb])
sheet('/c/5', [(0, 0, 0, 20, 14, -10, -14), (1, 0, 0, 20, 14, -10, -14)], [[0]] * 7 + [[1]], [0x8B5A2B, 0xFFD700])

# Maps 0..2 and their tilesets.
tile_map(0, 20, 20, {(x, 10) for x in range(1, 8)} | {(16, y) for y in range(11, 16)})
tile_map(1, 16, 16, {(x, 6) for x in range(6, 12)})
tile_map(2, 12, 12, set())

# Story 0: four glyph rows and its background.
out('/s/tt0.hy', short_table([[21, 48, 7, 23, 49, 50], [35, 8, 0, 3], [12, 16, 1, 2, 10], [46, 6, 25, 17]]))
png('/u/tt0', 176, 100, 0x402020)

# Typewriter codes {type, count}, the item table and the menu texts (glyph rows by menu id).
out('/s/nh.hy', byte_table([[1, 1], [2, 3]]))
out('/s/h.hy', short_table([[0, 0, 0]]))
sms = [[] for _ in range(21)]
for i in (1, 2, 3, 4):
    sms[i] = [0, 15, 16, 8][:i + 1]
sms[11] = [21, 48, 7, 23, 49, 50, 1]
sms[12] = [19, 3, 22, 16, 23, 22, 3, 13, 6, 26, 3, 33, 2, 28, 3, 46, 2, 47, 9, 23, 44, 10]
sms[14] = [11, 36, 23, 42, 7, 3, 10, 28]
sms[15] = [11, 16, 7, 27, 1, 13, 23]
sms[20] = [46, 57, 1, 23, 49, 58]
out('/d/sms.hy', short_table(sms))

# Area map /u/wmi.hy: nodes per map id {x, y, w, h, flag (-1: needs the whole-map offer)}, then
# the links between them {x, y, w, h}.
out('/u/wmi.hy', short_table([[60, 120, 120, 80, 0], [260, 100, 100, 100, 0], [160, 260, 80, 60, -1]])
    + short_table([[180, 150, 80, 8], [140, 200, 8, 60]]))
