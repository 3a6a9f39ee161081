#!/usr/bin/env python3
"""Writes /levels, the city map, under src/main/resources/.

Python 3, standard library only. Run from anywhere:
    python3 tools/make_levels.py

Format (as GameCanvas2.loadLevel reads it): u16 payload length, then the payload:
  2 bytes      not read
  12 bytes     order-location counts by column: h[0][t] h[1][t] h[2][t] for t = 0..3, where
               h[g][t] counts the tiles 29 + 3g + t (group g, tier t) and h[g][3] is their sum
  8800 bytes   cell bytes, row by row (110 x 80): bits 0-5 the kind (0 void, 1-36 district
               ground, 37-45 road, 47 square where critters roam; 0-36 stop the vehicles)
  8800 bytes   tile bytes, the same order: 1-11 breakable blocks (11 with its 20-25 decor breaks
               as one), 26-28 the start of vehicle 0-2, 29-37 order locations
  2 bytes      region grid width and height, 1 x 1
  1 byte       code count, 0; then one empty frame list per region
  10 lists     the per-level rectangle lists (length byte, then x0 y0 x1 y1 per rectangle): empty

The map: roads three cells wide at rows 4, 24, 44, 64 and columns 4, 34, 64, 94 join everything,
ending a cell inside the map's edge;
between them the districts of the five areas the order messages name (centre, north, east,
south, west), each in its own table-11 group; a square at the centre. The garage, with the three
vehicle starts, is on the top road. Order locations lie on the top lane of the horizontal roads,
next to the districts above them, spread over the map: eight of tier 0, four of tier 1 and four
of tier 2 for each group.
"""

import os
import random
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RESOURCES = os.path.join(ROOT, "src", "main", "resources")

W, H = 110, 80
ROAD = 37
SQUARE = 47
ROAD_ROWS = (4, 24, 44, 64)
ROAD_COLUMNS = (4, 34, 64, 94)
STARTS = ((10, 5), (14, 5), (18, 5))        # tiles 26, 27, 28: vehicles 0, 1, 2
PER_TIER = (8, 4, 4)                        # order locations per group and tier
BLOCKS = {(30, 45): 1, (50, 25): 2, (80, 46): 3, (20, 65): 5, (100, 26): 6, (44, 6): 7}
DECOR = {(70, 45): 11, (71, 45): 20, (72, 45): 21}   # a tile-11 block with its decor


def district(x, y):
    """Ground kind by area (the areas of the order messages, GameCanvas2.spawnUnit): centre
    group 0, north 1, east 2, south 5, west 4 (group = (kind - 1) % 18 / 3)."""
    if 40 <= x <= 70 and 25 <= y <= 55:
        return 1
    if y <= 25:
        return 4
    if x >= 70:
        return 7
    if y >= 55:
        return 16
    return 13


def make_map():
    cells = [[district(x, y) for x in range(W)] for y in range(H)]
    tiles = [[0] * W for _ in range(H)]
    for y in range(1, H - 1):               # the roads end a cell inside the map's edge, where a
        for x in range(1, W - 1):           # vehicle stops before its sparks would leave the map
            if any(r <= y < r + 3 for r in ROAD_ROWS) or any(c <= x < c + 3 for c in ROAD_COLUMNS):
                cells[y][x] = ROAD
    for y in range(32, 44):                 # the square, open to the road at row 44
        for x in range(44, 58):
            cells[y][x] = SQUARE
    for kind, (x, y) in enumerate(STARTS):
        tiles[y][x] = 26 + kind
    for (x, y), tile in list(BLOCKS.items()) + list(DECOR.items()):
        tiles[y][x] = tile

    # order locations: the top lane of each horizontal road, away from the crossings
    spots = [(x, r) for r in ROAD_ROWS for x in range(8, 108, 6)
             if not any(c - 1 <= x <= c + 3 for c in ROAD_COLUMNS)
             and all(abs(x - sx) > 2 or abs(r - sy) > 2 for sx, sy in STARTS)
             and (x, r) not in BLOCKS and (x, r) not in DECOR]
    random.Random(7).shuffle(spots)
    counts = [[0] * 4 for _ in range(3)]
    for tier, per_group in enumerate(PER_TIER):
        for group in range(3):
            for _ in range(per_group):
                x, y = spots.pop()
                tiles[y][x] = 29 + 3 * group + tier
                counts[group][tier] += 1
                counts[group][3] += 1
    return cells, tiles, counts


def make_levels():
    cells, tiles, counts = make_map()
    payload = bytearray(2)
    for tier in range(4):
        payload += bytes(counts[group][tier] for group in range(3))
    payload += bytes(v for row in cells for v in row)
    payload += bytes(v for row in tiles for v in row)
    payload += bytes([1, 1, 0, 0])          # 1 x 1 region grid, no codes, one empty frame list
    payload += bytes(10)                    # ten empty rectangle lists
    assert len(payload) <= 65080
    return struct.pack(">H", len(payload)) + bytes(payload)


def main():
    data = make_levels()
    path = os.path.join(RESOURCES, "levels")
    with open(path, "wb") as f:
        f.write(data)
    print("%s: %d bytes" % (os.path.relpath(path, ROOT), len(data)))


if __name__ == "__main__":
    main()
