#!/usr/bin/env python3
"""Writes src/main/resources/go, the bundled resource ThemeManager.loadResources reads.

Six sections, each a big-endian int length and then that many bytes, in this order:
  0 icon sheet      PNG, one row of square tiles; the tile size is the sheet height
                    (setSheetBytes). Tiles 0-56 are drawn (drawIcon maps 2015/2016 to 55/56).
  1 emoticon strip  PNG, one row of square frames; frame n at x = n*height (drawBanner).
                    Frames 0-43, one per "0.N." key of ThemeManager.colorIndexMap.
  2-4 alert sounds  Standard MIDI files (AudioPlayer plays them as audio/midi).
  5 splash overlay  PNG drawn centred on the loading screen (LoadingScreen).
The art is placeholder only: a plain grey disc per icon/emoticon cell, a transparent
splash, and MIDI files that hold one rest and no notes.

Usage: python3 tools/make_go.py [output path]
"""
import os
import struct
import sys
import zlib

ICON_SIZE, ICON_COUNT = 16, 57
EMO_SIZE, EMO_COUNT = 16, 44


def png(width, height, pixel):
    """RGBA PNG; pixel(x, y) returns an (r, g, b, a) tuple."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width))
                   for y in range(height))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def disc_strip(size, count, radius, grey):
    """count square cells in one row, each a centred grey disc on transparent ground."""
    def pixel(x, y):
        dx, dy = x % size - (size - 1) / 2.0, y - (size - 1) / 2.0
        inside = dx * dx + dy * dy <= radius * radius
        return (grey, grey, grey, 255) if inside else (0, 0, 0, 0)
    return png(size * count, size, pixel)


def silent_midi():
    """Format 0, one track, 96 ticks per quarter: a quarter-note rest, then end of track."""
    track = b"\x60\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(here, "..", "src", "main", "resources", "go")
    sections = [
        disc_strip(ICON_SIZE, ICON_COUNT, 5, 0x99),
        disc_strip(EMO_SIZE, EMO_COUNT, 6.5, 0xC0),
        silent_midi(),
        silent_midi(),
        silent_midi(),
        png(1, 1, lambda x, y: (0, 0, 0, 0)),
    ]
    with open(out, "wb") as f:
        for data in sections:
            f.write(struct.pack(">i", len(data)) + data)


if __name__ == "__main__":
    main()
