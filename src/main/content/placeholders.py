#!/usr/bin/env python3
"""Makes the images that placeholders.txt lists, inside a staged content tree.

Usage: placeholders.py <placeholders.txt> <stage dir> <drawable dir>

A "WxH #RRGGBB" line gives a plain solid-colour PNG (8-bit RGB, written here, byte for byte the
same on every run); a "res:<file>" line copies that file from the app's drawable folder. A path
starting with "events/*/" is made in every event folder of the stage.
"""
import os
import shutil
import struct
import sys
import zlib


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    row = b"\x00" + bytes(rgb) * width  # filter type 0, then the pixels
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def main(manifest, stage, drawables):
    events = sorted(name for name in os.listdir(os.path.join(stage, "events"))
                    if os.path.isdir(os.path.join(stage, "events", name)))
    for number, line in enumerate(open(manifest, encoding="utf-8"), 1):
        # Whole-line comments only: the colours start with "#" too.
        if not line.strip() or line.lstrip().startswith("#"):
            continue
        fields = line.split()
        path, source = fields[0], fields[1:]
        if path.startswith("events/*/"):
            targets = ["events/%s/%s" % (event, path[len("events/*/"):]) for event in events]
        else:
            targets = [path]
        for target in targets:
            folder = os.path.join(stage, os.path.dirname(target))
            if not os.path.isdir(folder):
                sys.exit("%s:%d: no package folder %s" % (manifest, number, os.path.dirname(target)))
            if len(source) == 1 and source[0].startswith("res:"):
                shutil.copyfile(os.path.join(drawables, source[0][4:]), os.path.join(stage, target))
            elif len(source) == 2 and "x" in source[0] and source[1].startswith("#") and len(source[1]) == 7:
                width, height = (int(n) for n in source[0].split("x"))
                colour = bytes.fromhex(source[1][1:])
                with open(os.path.join(stage, target), "wb") as f:
                    f.write(png(width, height, colour))
            else:
                sys.exit("%s:%d: cannot read %r" % (manifest, number, line.strip()))


if __name__ == "__main__":
    main(*sys.argv[1:4])
