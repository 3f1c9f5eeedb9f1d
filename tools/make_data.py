#!/usr/bin/env python3
"""Write the game's placeholder data set into src/main/resources/.

Files: gameconfig, config.pak, img0.pak, cover.pak, button.pak, talk.pak, sound.pak, about.txt, logo0.png.
Paks: s16 N, N x {s16 L; L bytes}; every data byte stored as (plain + 2N + 1) mod 256, N and L unshifted.
Art is solid-colour RGBA PNGs, text is short and plain, sounds are 8 kHz 8-bit mono PCM WAV tones.
Run from anywhere: python3 tools/make_data.py (standard library only; output is deterministic).

Level bodies (tiles 16x16; cell = (column, row), row 0 at the top; objects stand on the floor of
the cell below them; p = param; floor/ledge rows are tiles of group 0: 0 sky, 1 solid, 2 one-way):

  body   levels  size   floor                ledge (one-way)     objects (template@cell pP)
  INTRO  0       40x20  rows 12-19, all cols row 9, cols 24-27  player 0@(2,11); crate 26@(8,11) p2;
                                                                 enemy 4@(14,11); trigger 33@(20,11) p1;
                                                                 exit 29@(38,11)
  FIELD  1-22    100x20 rows 12-19, all cols row 9, cols 24-27  as INTRO at cols 2-20 (0, 26 p2, 4, 33 p1),
                                                                 but exit 29@(0,11) (2 cells left of start);
                                                                 platforms 28@(30,9) p0x03 right 3,
                                                                 28@(36,11) p0x43 up 3, 28@(40,9) p0x82 diag
                                                                 up-right 2, 28@(44,6) p0xC2 diag down-right 2;
                                                                 barrel 23@(48,11); breakable 24@(50,11);
                                                                 breakable 25@(52,11) p2; enemies 2@(56,8),
                                                                 3@(60,11), 5@(64,11), 6@(68,11), 7@(72,11),
                                                                 8@(76,11), 9@(80,7) p1, 10@(84,7) p1,
                                                                 13@(88,11), 14@(92,11), 15@(96,11)
  ARENA  23      15x20  row 19 only          none                player 0@(2,18); boss 22@(7,4) p2 (talk 2);
                                                                 exit 29@(13,18)

Enemies use spawner kind 0 (param bits 5-7 = 0). Each level's template list = what it places or spawns
(shots, pickups 27, effects 31, boss minions 11 4 2 12 and 19) + 0 1 30 31 34, + 32 in level 0.
"""
import io, os, struct, wave, zlib, math

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- containers
def png(w, h, rgba):
    """A solid-colour w x h RGBA PNG."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    raw = (b'\0' + bytes(rgba) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pak(entries):
    """Bundle: s16 N, N x {s16 L, L shifted bytes}; shift = 2N+1."""
    delta = 2 * len(entries) + 1
    out = struct.pack('>h', len(entries))
    for e in entries:
        assert len(e) < 32768, 'pak entry too large'
        out += struct.pack('>h', len(e)) + bytes((b + delta) & 255 for b in e)
    return out


def wav(freq, secs, rate=8000):
    """A short 8-bit mono PCM tone with a linear fade-out."""
    n = int(rate * secs)
    data = bytes(int(128 + 60 * (1 - i / n) * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    buf = io.BytesIO()
    with wave.open(buf, 'wb') as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(rate); w.writeframes(data)
    return buf.getvalue()


# ---------------------------------------------------------------- img0.pak (22 images)
IMAGES = [png(16, 16, (120, 170, 255, 255)),   # 0 tile sky (opaque)
          png(16, 16, (110, 70, 30, 255)),     # 1 tile ground
          png(16, 16, (200, 160, 90, 255))]    # 2 tile ledge
IMAGES += [png(6, 8, (255, 255, 20 * d, 255)) for d in range(10)]  # 3-12 digits 0-9
IMAGES += [png(16, 16, (220, 40, 40, 255)),    # 13 generic sprite
           png(16, 32, (40, 80, 220, 255)),    # 14 player
           png(120, 24, (40, 40, 40, 255)),    # 15 HUD panel
           png(96, 16, (255, 220, 0, 255)),    # 16 level-up banner
           png(8, 4, (255, 255, 255, 255)),    # 17 dialog pointer
           png(160, 60, (120, 0, 0, 255)),     # 18 game-over screen
           png(1, 1, (0, 0, 0, 0)),            # 19 transparent (exit, trigger)
           png(48, 48, (150, 40, 170, 255)),   # 20 boss
           png(96, 64, (30, 120, 50, 96))]     # 21 intro scenery
GEN, PLAYER, HUD, UI0, CLEAR, BOSS, SCENERY = 13, 14, 15, 16, 19, 20, 21


# ---------------------------------------------------------------- templates
def template(runs, type_, layer, depth, frames, anims, facing=2):
    """u8 K; runs {pak, first, n}; type, layer, s8 depth, facing;
    F frames {u8 image, s8 dx, s8 dy, u8 B, B boxes {s32 mask, s8 x, s8 y, u8 w, u8 h}}; A anims {u8 n, n x u8 frame}."""
    out = bytes([sum(r[2] for r in runs)]) + b''.join(bytes(r) for r in runs)
    out += struct.pack('>BBbB', type_, layer, depth, facing) + bytes([len(frames)])
    out += b''.join(struct.pack('>BbbB', i, dx, dy, len(b)) + b''.join(struct.pack('>ibbBB', *x) for x in b)
                    for i, dx, dy, b in frames) + bytes([len(anims)])
    return out + b''.join(bytes([len(a)] + a) for a in anims)


def sprite(t, layer, depth, boxes, lengths, img=GEN, w=16, h=16, quiet=(), quiet_boxes=None):
    """One image centred on the feet line, animations of the given lengths. Frame 0 has the boxes; the animations
    in quiet show frame 1, the same image with quiet_boxes (default: box 0 that no attack hits and that hurts nobody)."""
    frames = [(0, -w // 2, -h, boxes)]
    if quiet:
        frames.append((0, -w // 2, -h, quiet_boxes or [(boxes[0][0] & 0xFFFF,) + boxes[0][1:]] + boxes[1:]))
    return template([(0, img, 1)], t, layer, depth, frames, [[int(a in quiet)] * n for a, n in enumerate(lengths)])


BODY, ENEMY, SHOT, PROP = (0, -8, -16, 16, 16), 0x30003, 0x30001, 0x20001
SIGHT, CLOSE, MUZZLE = (0, -112, -48, 224, 64), (0, -48, -32, 96, 48), (0, 8, -10, 2, 2)
TRIGGER_BOX = (0, -8, -32, 16, 32)


def enemy(t, boxes, lengths, dying=()):
    """dying: the animations of its death (GameScene's behaviour row 6, and row 5 where row 6 leads there)."""
    return sprite(t, 5, 6, [(ENEMY,) + BODY[1:]] + boxes, lengths, quiet=dying)


def shot(t, n_anims):
    return sprite(t, 5, 7, [(SHOT, -4, -8, 8, 8)], [2] * n_anims, quiet=(1,))


TEMPLATES = {
    0: sprite(0, 3, 10, [(0x10007, -8, -32, 16, 32), (0, 6, -28, 16, 16)],   # body, companion anchor
              [2, 8, 2, 2, 2, 2, 2, 2, 2, 10, 6, 6, 6, 2, 2, 2, 1, 1, 1, 4], PLAYER, 16, 32),
    1: sprite(1, 3, 12, [BODY], [2, 6, 4, 3, 8, 2], quiet=(1, 3),                 # attack box in anims 1 and 3
              quiet_boxes=[BODY, (0x20000, -8, -16, 24, 16)]),
    2: enemy(2, [(0, -80, -64, 160, 128)], [2, 2]),
    3: enemy(3, [], [4, 4, 4, 4], (3,)),
    4: enemy(4, [], [4, 4, 4, 4], (3,)),
    5: enemy(5, [SIGHT, CLOSE, MUZZLE], [2, 4, 2], (2,)),
    6: enemy(6, [SIGHT, CLOSE, MUZZLE], [2, 4, 2], (2,)),
    7: enemy(7, [SIGHT, CLOSE], [2, 4, 2], (2,)),
    8: enemy(8, [SIGHT, CLOSE, MUZZLE], [2, 4, 2], (2,)),
    9: enemy(9, [], [2]),
    10: enemy(10, [], [2, 4], (1,)),
    11: enemy(11, [], [2, 2, 4, 2], (2, 3)),                                     # 3: its shadows' death
    12: enemy(12, [MUZZLE], [2, 2, 2, 4, 10], (3,)),
    13: enemy(13, [(0, -64, -32, 128, 48), MUZZLE], [2, 4]),
    14: enemy(14, [SIGHT, CLOSE, MUZZLE], [2, 4, 2], (2,)),
    15: enemy(15, [SIGHT, CLOSE, MUZZLE], [2, 4, 2], (2,)),
    16: shot(16, 1), 17: shot(17, 1), 18: shot(18, 2), 19: shot(19, 2), 20: shot(20, 1), 21: shot(21, 2),
    22: sprite(22, 5, 6, [(0x30000, -24, -48, 48, 48)], [2, 2], BOSS, 48, 48, quiet=(1,)),       # 1: death
    23: sprite(23, 2, 4, [(PROP,) + BODY[1:]], [2, 2]),
    24: sprite(24, 2, 4, [(PROP,) + BODY[1:]], [2, 3, 2], quiet=(1,)),        # 1: broken, its pieces
    25: sprite(25, 2, 4, [(PROP,) + BODY[1:]], [2, 3], quiet=(1,)),
    26: sprite(26, 2, 4, [(PROP,) + BODY[1:]], [2, 2], quiet=(1,)),           # 1: open
    27: template([(0, GEN, 1)], 27, 6, 8, [(0, -8, -16, [(3, -4, -8, 8, 8)])], [[0]]),
    28: sprite(28, 0, 2, [(2,) + BODY[1:], (3, -8, -17, 16, 2)], [1]),          # one-way top, rider sensor
    29: sprite(29, 7, 0, [TRIGGER_BOX], [1], CLEAR, 0, 0),
    30: template([(0, HUD, 1)], 30, 7, 0, [(0, 0, 0, [(0, 20, 4, 60, 4), (0, 20, 10, 60, 3), (0, 20, 15, 60, 2),
                                                     (0, 4, 8, 1, 1), (0, 100, 8, 1, 1)])], [[0]]),
    31: sprite(31, 9, 20, [(0, -8, -8, 16, 16)], [4, 4, 3]),
    32: template([(0, SCENERY, 1)], 32, 7, 0, [(0, 0, -64, [(0, 0, -64, 96, 64)])], [[0], [0]]),
    33: sprite(33, 7, 0, [TRIGGER_BOX], [1], CLEAR, 0, 0),
    34: template([(0, 3, 10), (0, UI0, 3)], 34, 7, 0,                          # digits 0-9, banner, pointer, game over
                 [(i, 0, 0, [(0, 0, 0, 1, 1)]) for i in (0, 10, 11, 12)], [[0], [1], [2], [3]]),
}

# ---------------------------------------------------------------- levels
SPAWNS = {5: [16], 6: [17], 8: [18], 13: [19], 14: [20], 15: [21], 12: [19], 22: [11, 4, 2, 12],
          23: [27], 24: [27], 25: [27], 26: [27]}


def template_list(objects, intro):
    todo, used = [o[0] for o in objects], {0, 1, 30, 31, 34} | ({32} if intro else set())
    while todo:
        t = todo.pop()
        if t not in used:
            used.add(t)
        todo += [s for s in SPAWNS.get(t, []) if s not in used]
    return sorted(used)


def level(w, h, floor_top, ledge, objects, intro=False):
    """Header, reversed-raster cells, empty flag/overlay lists, objects (one per group), template list."""
    grid = [[1 if y >= floor_top else 0 for x in range(w)] for y in range(h)]
    for x in ledge:
        grid[9][x] = 2
    cells = bytes(c for row in grid for c in row)[::-1]
    objs = struct.pack('>h', len(objects)) + b''.join(struct.pack('>BBBBb', t, 1, x, y, p) for t, x, y, p in objects)
    types = template_list(objects, intro)
    flags = 20 + len(cells)
    tail = b'\0\0' + b'\0\0' + objs + bytes([len(types)] + types)
    end = flags + 4 + len(objs)
    head = struct.pack('>5HBbBBBBBBbb', flags, flags + 2, flags + 4, end, end, 0, -1, 0, 0, 0, 0, w, h, 16, 16)
    return head + cells + tail


NEAR = [(0, 2, 11, 0), (26, 8, 11, 2), (4, 14, 11, 0), (33, 20, 11, 1)]
INTRO = level(40, 20, 12, range(24, 28), NEAR + [(29, 38, 11, 0)], intro=True)
FIELD = level(100, 20, 12, range(24, 28), NEAR + [
    (29, 0, 11, 0), (28, 30, 9, 0x03), (28, 36, 11, 0x43), (28, 40, 9, 0x82 - 256), (28, 44, 6, 0xC2 - 256),
    (23, 48, 11, 0), (24, 50, 11, 0), (25, 52, 11, 2),
    (2, 56, 8, 0), (3, 60, 11, 0), (5, 64, 11, 0), (6, 68, 11, 0), (7, 72, 11, 0), (8, 76, 11, 0),
    (9, 80, 7, 1), (10, 84, 7, 1), (13, 88, 11, 0), (14, 92, 11, 0), (15, 96, 11, 0)])
ARENA = level(15, 20, 19, [], [(0, 2, 18, 0), (22, 7, 4, 2), (29, 13, 18, 0)])
LEVELS = [INTRO] + [FIELD] * 22 + [ARENA]
GROUP = bytes([3, 0, 0, 3, 0x01, 0x20])   # tiles img0 #0-2, attributes 0 (empty), 1 (solid), 2 (one-way)

# ---------------------------------------------------------------- gameconfig
ATTRS = [(0, 0, 0, 0, 0), (1, 0, 0, 16, 16), (2, 0, 0, 16, 4)]
SECTIONS = [0, len(LEVELS), len(LEVELS) + 1, len(LEVELS) + 1]   # levels, group start, layer start, template start
GAMECONFIG = (bytes([len(ATTRS)]) + b''.join(struct.pack('>ibbBB', *a) for a in ATTRS)
              + bytes([len(SECTIONS)] + SECTIONS) + bytes([1, len(IMAGES)]))

# ---------------------------------------------------------------- text
TALK = ['1\nWhere are we?\n0\nInside the castle walls.',
        '0\nThere is writing on the wall.\n1\nIt says: turn back.',
        '2\nYou will not pass!\n1\nWe will see.']
TALK += ['0\n...'] * (20 - len(TALK))
TALK += ['The castle is quiet again.|Thank you for playing.',
         '\n'.join('Chapter %d' % (c + 1) for c in range(8))]
STORY = 'Long ago an evil castle rose from the marsh.|A hero and a small spirit set out to bring it down.'
ABOUT = 'Evil Castle placeholder data\nMade by tools/make_data.py'

FILES = {
    'gameconfig': GAMECONFIG,
    'config.pak': pak(LEVELS + [GROUP] + [TEMPLATES[i] for i in range(35)]),
    'img0.pak': pak(IMAGES),
    'cover.pak': pak([png(1, 1, (0, 0, 0, 255)), png(8, 8, (255, 255, 255, 255)), png(160, 40, (200, 30, 30, 255)),
                      png(240, 320, (20, 20, 60, 255)), png(120, 16, (230, 230, 230, 255)), STORY.encode()]),
    'button.pak': pak([png(32, 16, (60 + 30 * i, 60, 160, 255)) for i in range(6)]),
    'talk.pak': pak([t.encode() for t in TALK]),
    'sound.pak': pak([wav(440, 0.3), wav(220, 0.2), wav(880, 0.1)]),  # title music, boss moves, companion attack
    'about.txt': ABOUT.encode(),
    'logo0.png': png(120, 60, (255, 255, 255, 255)),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))
