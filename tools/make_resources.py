#!/usr/bin/env python3
"""Generates the resource files under src/main/resources/.

Python 3, standard library only. Run from anywhere:
    python3 tools/make_resources.py

Each section is a separate function called from main():
  - splash(): blank placeholder images for app.splash.SplashCanvas and the
    splash jingle /logo/sound1.mid
  - music():  the game music /res000.mid ... /res008.mid (exact byte lengths,
    see GameCanvas2.trackLengths)
"""

import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RESOURCES = os.path.join(ROOT, "src", "main", "resources")


def write_file(rel_path, data):
    """Writes bytes to src/main/resources/<rel_path>, creating folders."""
    path = os.path.join(RESOURCES, rel_path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    return path


# ---------------------------------------------------------------------------
# PNG writing (zlib + struct)
# ---------------------------------------------------------------------------

def _png_chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))


def blank_png(width, height, rgba=(0, 0, 0, 0)):
    """A width x height RGBA PNG filled with one colour (default: fully transparent)."""
    row = b"\x00" + bytes(rgba) * width          # filter type 0 + pixels
    raw = row * height
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)  # 8 bit, RGBA
    return (b"\x89PNG\r\n\x1a\n"
            + _png_chunk(b"IHDR", ihdr)
            + _png_chunk(b"IDAT", zlib.compress(raw, 9))
            + _png_chunk(b"IEND", b""))


# ---------------------------------------------------------------------------
# MIDI writing (Standard MIDI File, format 0)
# ---------------------------------------------------------------------------

TICKS_PER_QUARTER = 96


def vlq(value):
    """MIDI variable-length quantity."""
    out = [value & 0x7f]
    value >>= 7
    while value:
        out.append(0x80 | (value & 0x7f))
        value >>= 7
    return bytes(reversed(out))


def meta_event(kind, data, delta=0):
    return vlq(delta) + bytes([0xff, kind]) + vlq(len(data)) + data


def track_start(program=0, tempo_us=500000):
    """Tempo and program change at time 0."""
    return (meta_event(0x51, struct.pack(">I", tempo_us)[1:])
            + b"\x00" + bytes([0xc0, program]))


def note_events(notes, ticks, velocity=96):
    """Each note is on for `ticks` and followed directly by the next."""
    out = b""
    for n in notes:
        out += b"\x00" + bytes([0x90, n, velocity])
        out += vlq(ticks) + bytes([0x80, n, 0])
    return out


END_OF_TRACK = b"\x00\xff\x2f\x00"


def padding_events(size):
    """Text meta events (delta 0) that take exactly `size` bytes (size >= 4)."""
    out = b""
    while size:
        # one event: 1 (delta) + 2 (FF 01) + len(vlq(n)) + n bytes
        n = size - 4
        if n > 127:
            n = size - 5
            if n < 128:          # 132 bytes cannot be one event: 128 + 4
                n = 124
        if n > 16383:
            n = 16383 - 8
        event = meta_event(0x01, (b"-" * n))
        assert len(event) <= size and (size - len(event) == 0 or size - len(event) >= 4)
        out += event
        size -= len(event)
    return out


def smf0(track_body, total_length=None):
    """Format-0 file with one track; padded with text events to total_length."""
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, TICKS_PER_QUARTER)
    body = track_body
    if total_length is not None:
        pad = total_length - len(header) - 8 - len(body) - len(END_OF_TRACK)
        if pad:
            assert pad >= 4, "track too long for the target length"
            body += padding_events(pad)
    body += END_OF_TRACK
    data = header + b"MTrk" + struct.pack(">I", len(body)) + body
    if total_length is not None:
        assert len(data) == total_length, (len(data), total_length)
    return data


# ---------------------------------------------------------------------------
# splash and music
# ---------------------------------------------------------------------------

def splash():
    """Blank images for SplashCanvas (240x320 screen) and the jingle.

    Sizes, from the draw calls in SplashCanvas / GameEngine.drawLogo:
      /logo.png        240x128: centred at (120, 80) above the star row at y 160;
                       GameEngine draws it centred 64 px above the bottom, so
                       128 high fills exactly the bottom 128 px there.
      /logo/star0.png  40x18: label left-anchored at x 45, must end before the
                       first star at x 90.
      /logo/star1,2    18x18: lit/unlit stars every 20 px from x 90, VCENTER at
                       y 160 (2 px gap).
      /logo/ask0.png   180x32: question, bottom-centred at (120, 274).
      /logo/ask1.png   4x3: tiled every 4 px from y 287, reaching the key
                       zones that start below y 290.
      /logo/ask2,3     68x28: bottom-corner labels anchored at (2, 318) and
                       (238, 318): the pointer zones x<70 / x>170, y>290.
      /logo/ani0.png   176x200: background; centre column x 88 = 176/2
                       (outer columns 35/140), centre line y 100 = 200/2.
      /logo/ani1..6    48x54: column sprites, centred on x 35/88/140 (53 px
                       apart) and y 100 (+offsets); 54 high = 2*(100-73),
                       matching ani7 drawn from top 73.
      /logo/ani7.png   48x54: drawn from top y 73.
      /logo/ani8.png   48x56: drawn from top y 72 (centred on 100 too).
    All are fully transparent.
    """
    images = {
        "/logo.png": (240, 128),
        "/logo/star0.png": (40, 18),
        "/logo/star1.png": (18, 18),
        "/logo/star2.png": (18, 18),
        "/logo/ask0.png": (180, 32),
        "/logo/ask1.png": (4, 3),
        "/logo/ask2.png": (68, 28),
        "/logo/ask3.png": (68, 28),
        "/logo/ani0.png": (176, 200),
        "/logo/ani7.png": (48, 54),
        "/logo/ani8.png": (48, 56),
    }
    for i in range(1, 7):
        images["/logo/ani%d.png" % i] = (48, 54)
    for name, (w, h) in sorted(images.items()):
        write_file(name, blank_png(w, h))
    # the more-games dialog draws /last.png centred on the 240x320 screen (GameEngine.drawConfirmDialog)
    write_file("/last.png", blank_png(240, 320))

    # Short jingle: C major arpeggio up, a held top note.
    q = TICKS_PER_QUARTER
    body = track_start(program=0, tempo_us=400000)
    body += note_events([60, 64, 67], q // 2)
    body += note_events([72], q * 2)
    write_file("/logo/sound1.mid", smf0(body))


# Byte lengths read by MidiPlayer (GameCanvas2.trackLengths).
TRACK_LENGTHS = [1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576]


def music():
    """/res000.mid ... /res008.mid: a simple 8-note phrase repeated, padded
    with a text meta event to the exact length MidiPlayer reads."""
    phrase = [60, 62, 64, 65, 67, 65, 64, 62]       # up and down a C scale
    programs = [0, 0, 48, 0, 24, 73, 40, 0, 0]
    for i, length in enumerate(TRACK_LENGTHS):
        notes = [n + (i % 5) - 2 for n in phrase]    # each track a bit apart
        start = track_start(program=programs[i])
        phrase_events = note_events(notes, TICKS_PER_QUARTER // 2)
        fixed = 14 + 8 + len(start) + len(END_OF_TRACK)
        repeats = max(1, (length - fixed - 4) // len(phrase_events))
        while fixed + repeats * len(phrase_events) + 4 > length:
            repeats -= 1
        write_file("/res%03d.mid" % i, smf0(start + phrase_events * repeats, length))


def main():
    splash()
    music()


if __name__ == "__main__":
    main()
