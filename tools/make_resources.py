#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources, in the layouts the fensaro
code reads (GameResources, AnimatedSprite, RaceScreen, SoundPlayer):

  /data.bin            texts, image lists, animation tables and the RaceScreen track
  /res0.ama            image frames: blank PNG rectangles of each group's size
  /olympics2006.ini    settings read by GameResources.loadKeyBindings
  /*.mid               silent MIDI sounds

Run from the project root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Image groups (ids 0..35 of table 636): (width, height, frame count).
GROUPS = {
    0: (24, 24, 21), 1: (12, 12, 2), 2: (12, 12, 2), 3: (16, 16, 12),
    5: (10, 8, 2), 6: (8, 8, 1), 7: (8, 40, 1), 8: (16, 16, 10), 9: (40, 8, 1),
    10: (132, 60, 1), 11: (16, 16, 16), 12: (40, 16, 1), 13: (8, 8, 2), 14: (16, 16, 2),
    15: (24, 32, 13), 16: (60, 14, 1), 17: (16, 16, 2), 18: (16, 16, 14), 19: (24, 32, 15),
    21: (100, 30, 1), 22: (12, 12, 3), 23: (8, 6, 4), 25: (32, 16, 1), 27: (60, 14, 1),
    29: (32, 32, 4), 30: (16, 16, 1), 33: (100, 50, 1), 34: (100, 50, 1),
}
GROUP_COUNT = 36
RECORDS = 21  # table 708: one entry per frame index, all pointing to one plain record

# Image lists (table at 0): position -> image groups loaded there; each list owns the positions up
# to the next one's.
LISTS = {0: [33], 3: [34], 6: [3, 16, 21, 22, 23, 25, 27, 29], 20: [15],
         23: [5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 30], 37: [17, 18, 19], 45: [0, 1, 2]}
POSITIONS = 51
TEXTS = 265

# Texts the code writes into or reads as data; every other text is its id, "T<id>".
SPECIAL_TEXTS = {
    196: "1",                 # player count digit, overwritten in place
    212: "0-_+@.,?!1abc2-def3-ghi4-jkl5-mno6-pqrs7tuv8-wxyz9",  # keys 0-9, 5 characters each
    225: "T225 1",            # last character is overwritten with a digit
    227: "T227   ",           # a clock is written from byte 7 on
    246: "T246  1",           # byte 6 is overwritten with the turn digit
}
# Room the code needs after a text's start (bytes before the next text, less one).
CAPACITY = {196: 2, 197: 24, 198: 12, 199: 12, 200: 12, 211: 9, 216: 7, 227: 15}
CAPACITY.update({i: 3 for i in range(60, 70)})
CAPACITY.update({i: 9 for i in range(70, 80)})
CAPACITY.update({i: 12 for i in range(80, 90)})

# RaceScreen track: sections of segments, 7 vertices (x, y, z) each; a marker vertex ends one.
TRACK_START, TRACK_END = 6369, 13631
LONG_SECTIONS = [6369 + 1056 * k for k in range(6)]
SHORT_SECTIONS = [12705, 13005, 13305]
SEGMENT_LENGTH = 300
ACROSS = [-500, -300, -100, 100, 300, 500]  # x of vertices 0-5 across the road
MARKER = 1234


def png(width, height, rgb=(192, 192, 192)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def make_images():
    """res0.ama and each group's first frame index in its offset table."""
    frames, first = [], {}
    for gid in range(GROUP_COUNT):
        w, h, n = GROUPS.get(gid, (8, 8, 1))
        first[gid] = len(frames)
        frames += [png(w, h)] * n
    table_len = 4 + 4 * (len(frames) + 1)
    offsets, pos = [], table_len
    for f in frames:
        offsets.append(pos)
        pos += len(f)
    body = struct.pack(">i", len(frames)) + b"".join(struct.pack(">i", o) for o in offsets + [pos]) + b"".join(frames)
    return struct.pack(">i", len(body)) + body, first


def make_data(first):
    data = bytearray(708 + 2 * RECORDS)  # the tables at 0, 102, 632, 636 and 708

    def put_u16(at, value):
        struct.pack_into(">H", data, at, value)

    def append(blob):
        at = len(data)
        data.extend(blob)
        return at

    record = append(b"\x00\x00\x00")
    for i in range(RECORDS):
        put_u16(708 + 2 * i, record)

    put_u16(632, append(bytes(10)))  # CannonGame: 5 (dx, dy) pairs
    put_u16(634, append(bytes(16)))  # CannonGame: 8 (dx, dy) pairs

    for gid in range(GROUP_COUNT):
        w, h, n = GROUPS.get(gid, (8, 8, 1))
        put_u16(636 + 2 * gid, append(struct.pack(">BhHBBB", 0, 0, first[gid], n, w, h)))

    end = append(b"\xff")
    for pos in range(POSITIONS):
        put_u16(2 * pos, end)
    for pos, groups in LISTS.items():
        put_u16(2 * pos, append(b"\x00"))  # counter
        for i, gid in enumerate(groups):
            put_u16(2 * (pos + 1 + i), append(bytes([gid])))

    for tid in range(TEXTS):
        text = SPECIAL_TEXTS.get(tid, "T%d" % tid).encode("ascii")
        room = max(CAPACITY.get(tid, 0), len(text))
        put_u16(102 + 2 * tid, append(text + bytes(room + 1 - len(text))))

    assert len(data) <= TRACK_START, len(data)
    data.extend(bytes(TRACK_START - len(data)))
    data.extend(bytes(TRACK_END - TRACK_START + 1))
    for start, count in [(s, 25) for s in LONG_SECTIONS] + [(s, 7) for s in SHORT_SECTIONS]:
        at = start
        for seg in range(count):
            z = seg * SEGMENT_LENGTH
            for x in ACROSS + [0]:
                struct.pack_into(">hhh", data, at, x, 0, z)
                at += 6
        struct.pack_into(">hhh", data, at, MARKER, 0, 0)
    return struct.pack(">i", len(data)) + bytes(data)


def silent_midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"  # tempo, then end one beat later
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    ama, first = make_images()
    files = {"data.bin": make_data(first), "res0.ama": ama,
             "olympics2006.ini": b"// NAME: value, one a line (GameResources.loadKeyBindings)\nMAX_FPS: 20\n"}
    for name in ["Theme_polyphonic", "Checkpoint_polyphonic", "Countdown_polyphonic", "CurlHit", "Happy_mono", "Sad_mono"]:
        files[name + ".mid"] = silent_midi()
    for name, blob in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(blob)


if __name__ == "__main__":
    main()
