#!/usr/bin/env python3
"""Writes the game's data files /db, /outfits and /images under src/main/resources/.

Python 3, standard library only. Run from anywhere:
    python3 tools/make_db.py

The rows carry the screens the game reaches: the loader (screen 0), the wait screens, the
main menu (screen 32) and the screens its rows open. A screen without a row has no commands,
no worker (255) and no text. The sprites are blank (transparent) placeholders of the size the
painter draws them.

Formats (as GameInit.loadDatabase, GameInit.loadOutfits and GameCanvas2.loadNextImage read them):
  /db       3 unchecked bytes, table count; per table: column count, one width byte (1-4) per
            column, u16 row count, then the values row by row, big-endian.
  /outfits  3 unchecked bytes; u16 outfit count, per outfit: u16 id, u16 part length + parts,
            u16 frame count + u16 image index per frame; u16 palette count, per palette: u16
            entry count + 3 bytes (RGB) per entry; u16 image count, per image 5 bytes: u16
            palette, flags byte (high nibble: palette override, low: orientation), u16 group.
  /images   5 unchecked bytes; per image group: a type byte, then for type 2 u16 width, u16
            height and one palette index per pixel (the game encodes it to PNG), for any other
            type u16 length and a PNG file as it is. These are all PNGs (type 1).
"""

import os
import struct

from make_resources import blank_png

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RESOURCES = os.path.join(ROOT, "src", "main", "resources")

NONE = 255          # table 0 worker byte: no worker thread
LOADER = 2          # worker 2: fonts, /outfits, the four text boxes, then event 48

# ---------------------------------------------------------------------------
# Table 0: one row per screen id 0-72.
# (tick, leave, enter, ready commands), (animated, worker, timeout ms), (kind, scroller, text id)
# kind 1 = scrolling text in text box <scroller> (0: the page box under the header), text id + 59
# (0 = built by the game); kind 2 = fixed-row list.
# ---------------------------------------------------------------------------
SCREENS = {
    0:  ((0, 0, 0, 28), (0, LOADER, 0), (0, 0, 0)),   # start screen; ready: command 28 (painter's bar tables), then the loader worker
    1:  ((0, 0, 0, 0),  (0, NONE, 0),   (2, 0, 0)),   # help choice, two rows (firstIndex)
    3:  ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # help page for the row picked on 1
    8:  ((0, 0, 0, 0),  (0, NONE, 0),   (0, 0, 0)),   # settings list: 音乐, 音效, 清除记录 with their checkboxes
    9:  ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 9)),   # settings saved: text 68
    13: ((0, 0, 0, 0),  (0, NONE, 0),   (0, 0, 0)),   # start menu: 继续游戏 (when saved), 重新开始, 新手教学
    15: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 1)),   # sound question, 是/否: text 60
    25: ((30, 0, 0, 0), (0, NONE, 0),   (0, 0, 0)),   # wait screen: command 30 loads "gamedata" and the menu sprites, then event 45
    32: ((0, 0, 41, 0), (0, NONE, 0),   (0, 0, 0)),   # main menu (logo header); enter: command 41, music track 0
    33: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 15)),  # exit prompt under the logo: text 74
    35: ((31, 0, 0, 0), (0, NONE, 0),   (0, 0, 0)),   # wait screen: command 31 loads the play sprites and, once, /levels; then event 45
    48: ((0, 0, 56, 41), (0, NONE, 0),  (2, 0, 0)),   # mini-game list, six rows (secondIndex); enter 56 (not a delivery), ready 41 (menu music)
    56: ((0, 0, 0, 0),  (0, NONE, 0),   (2, 0, 0)),   # help list: three topics and the rules of the open mini-games (thirdIndex)
    58: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # help page: text 51 + thirdIndex
    60: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # about page (text 77)
    63: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 8)),   # records cleared: text 67
    64: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 7)),   # clear the records? 是/否: text 66
    65: ((37, 0, 27, 0), (0, NONE, 0),  (0, 0, 0)),   # wait screen: command 27, then 37 saves "gamedata" and raises event 45 after a second
    67: ((37, 0, 27, 0), (0, NONE, 0),  (0, 0, 0)),   # the same, after the settings
}

def screen_row(screen):
    (tick, leave, enter, ready), (animated, worker, timeout), (kind, scroller, text) = \
        SCREENS.get(screen, ((0, 0, 0, 0), (0, NONE, 0), (0, 0, 0)))
    col0 = tick | leave << 8 | enter << 16 | ready << 24
    col1 = animated | worker << 8 | timeout << 16
    col2 = kind | scroller << 8 | text << 16
    return [col0, col1, col2]


# ---------------------------------------------------------------------------
# Table 1: kind per trigger index (label: UiStrings.texts[trigger + 3]).
# 0 left soft key, 1 right soft key, 2 list row, 3 key 0, 4 the "-8" action, 5 FIRE.
# ---------------------------------------------------------------------------
TRIGGER_KINDS = [
    5,  # 0  继续 (FIRE; the left soft key falls back to it)
    0,  # 1  (no label)
    0,  # 2  (no label)
    0,  # 3  是
    1,  # 4  否
    5,  # 5  选择 (FIRE; shown on the left soft key)
    0,  # 6  地图
    1,  # 7  菜单
    1,  # 8  返回
    5,  # 9  确定 (FIRE)
    1,  # 10 退出
    0,  # 11 (no label)
    5,  # 12 下页 (the text boxes' page key, FIRE)
    0,  # 13 (no label)
    0,  # 14 重玩
    1,  # 15 返回
    5,  # 16 开始
    1,  # 17 跳过
    4,  # 18 退出
    2,  # 19 继续游戏
    2,  # 20 重新开始
    2,  # 21 新手教学
    2,  # 22 开始游戏 (main menu row)
    2,  # 23 小游戏 (main menu row)
    2,  # 24 帮助 (main menu row)
    2,  # 25 音乐
    2,  # 26 音效
    2,  # 27 关于 (main menu row)
    2,  # 28 设置 (main menu row)
    2,  # 29 清除记录
    2,  # 30 重玩本关
    0,  # 31 (no label)
    0,  # 32 (no label)
    2,  # 33 主菜单
    2,  # 34 返回主菜单
    2,  # 35 更多游戏 (main menu row, put third)
    2,  # 36 游戏简介
    2,  # 37 版本信息
]

# ---------------------------------------------------------------------------
# Tables 2 and 3: action lists (action 73 + list index) and their steps. A list runs its first
# step whose condition holds: that step's command, then its next action (another list, too).
# Conditions: 13 true, +128 negates (GameCanvas2.checkCondition).
# ---------------------------------------------------------------------------
ACTION_LISTS = [
    [(13, 63, 65)],     # 73: clear the records (command 63), then the wait screen that saves them
]

# ---------------------------------------------------------------------------
# Table 4: events. Key screen | event << 16; value condition | command << 8 | action << 16.
# Actions: 1-72 switch screen, -1 quit, -2 activate the selected row, -4 back.
# ---------------------------------------------------------------------------
EVENTS = [
    # screen, event, condition, command, action
    (0, 48, 0, 0, 25),    # loader finished -> wait screen 25
    (25, 45, 0, 0, 32),   # menu data loaded -> main menu
    (32, 5, 0, 0, -2),    # main menu, 选择: activate the selected row
    (32, 10, 0, 0, 33),   # main menu, 退出: exit prompt
#   (32, 22, 0, 0, 35),   # row 开始游戏 -> wait screen, then the start menu
    (32, 23, 0, 0, 48),   # row 小游戏 -> mini-game list
    (32, 24, 0, 0, 56),   # row 帮助 -> help list
    (32, 27, 0, 0, 60),   # row 关于 -> about page
    (32, 28, 0, 0, 8),    # row 设置 -> settings
    (33, 3, 0, 0, -1),    # exit prompt, 是: quit
    (33, 4, 0, 0, -4),    # exit prompt, 否: back
    (35, 45, 0, 0, 13),   # play data loaded -> start menu
    (13, 5, 0, 0, -2),    # start menu, 选择
    (13, 8, 0, 0, 32),    # start menu, 返回: main menu
    (48, 8, 0, 0, 32),    # mini-game list, 返回: main menu
    (56, 5, 0, 0, 58),    # help list, 选择: help page
    (56, 8, 0, 0, -4),    # help list, 返回: back
    (58, 9, 0, 0, -4),    # help page, 确定: back
    (1, 5, 0, 0, 3),      # help choice, 选择: help page
    (1, 8, 0, 0, -4),     # help choice, 返回: back
    (3, 9, 0, 0, -4),     # help page, 确定: back
    (60, 8, 0, 0, -4),    # about page, 返回: back
    (8, 5, 0, 0, -2),     # settings, 选择
    (8, 25, 0, 42, -3),   # row 音乐: command 42 turns the music on or off
    (8, 26, 0, 0, 15),    # row 音效: ask, 是 turns it on (command 43), 否 off (command 44)
    (8, 29, 0, 0, 64),    # row 清除记录: ask first
    (8, 8, 0, 0, 67),     # settings, 返回: save them, say so, main menu
    (15, 3, 0, 43, -4),
    (15, 4, 0, 44, -4),
    (64, 3, 0, 27, 73),   # 是: command 27, then list 73 clears the records
    (64, 4, 0, 0, -4),
    (65, 45, 0, 0, 63),
    (63, 0, 0, 0, 8),
    (67, 45, 0, 0, 9),
    (9, 0, 0, 0, 32),
]

# ---------------------------------------------------------------------------
# Table 6: one row per outfit id 0-92; column 0 = load mask (pumpLoad loads the images of
# the outfits whose mask meets the requested one; command 30 asks for mask 1).
# ---------------------------------------------------------------------------
MENU = 1 | 2
SPRITE_MASKS = {
    6:  MENU,   # checkbox tick (settings rows 音乐/音效)
    7:  MENU,   # header ornaments (drawFrameFull with a title: screens 1, 3, 60)
    23: MENU,   # main-menu row icons, frames 0-5 (getFlags on screen 32)
}

# ---------------------------------------------------------------------------
# Outfits: id -> (anchor, speed, dx, dy, [(image, transform, dx, dy) per frame], [images]);
# an image is (width, height) for a blank one or (width, height, (r, g, b)) for a flat colour.
# Frame counts are left 0 in the file; the image loader sets them once the images are in.
# ---------------------------------------------------------------------------
OUTFITS = {
    6:  (3, 0, 0, 0, [(0, 0, 0, 0)], [(13, 13, (255, 255, 255))]),     # checkbox tick, centred
    7:  (3, 0, 0, 0, [(0, 0, 0, 0)], [(9, 9)]),                        # ornament, centred
    # row icon per frame; frame 1 is also the tick of a cleared mini-game (screen 48)
    23: (20, 1, 5, 0, [(i, 0, 0, 0) for i in range(6)], [(28, 28, (255, 224, 64))] * 6),
}


def table(widths, rows):
    out = bytearray([len(widths)]) + bytes(widths) + struct.pack(">H", len(rows))
    for row in rows:
        for width, value in zip(widths, row):
            out += (value & (1 << 8 * width) - 1).to_bytes(width, "big")
    return bytes(out)


def make_db():
    events = [[screen | event << 16, cond | cmd << 8 | (action & 0xffff) << 16]
              for screen, event, cond, cmd, action in EVENTS]
    firsts, steps = [], []
    for action_list in ACTION_LISTS:
        firsts.append(len(steps))
        steps += [[cond | cmd << 8 | (action & 0xffff) << 16] for cond, cmd, action in action_list]
    tables = [
        table([4, 4, 4], [screen_row(s) for s in range(73)]),       # 0 screens
        table([1], [[k] for k in TRIGGER_KINDS]),                    # 1 trigger kinds
        table([1], [[r] for r in firsts]),                           # 2 action lists
        table([4], steps),                                           # 3 action steps
        table([4, 4], events),                                       # 4 events
        table([1], []),                                              # 5 (not read here)
        table([4], [[SPRITE_MASKS.get(i, 0)] for i in range(93)]),   # 6 outfit load masks
    ]
    return bytes(3) + bytes([len(tables)]) + b"".join(tables)


def make_outfits_and_images():
    outfits = bytearray(bytes(3)) + struct.pack(">H", len(OUTFITS))
    image_sizes = []
    for oid in sorted(OUTFITS):
        anchor, speed, dx, dy, frames, sizes = OUTFITS[oid]
        parts = bytearray([anchor, speed, dx & 255, dy & 255, 0, 0, 0])
        first = len(image_sizes)
        for image, transform, fx, fy in frames:
            parts += bytes([image, transform, fx & 255, fy & 255])
        outfits += struct.pack(">HH", oid, len(parts)) + parts
        outfits += struct.pack(">H", len(sizes))
        for i in range(len(sizes)):
            outfits += struct.pack(">H", first + i)
        image_sizes += sizes
    outfits += struct.pack(">H", 1) + struct.pack(">H", 1) + bytes(3)   # palette 0: one entry
    outfits += struct.pack(">H", len(image_sizes))
    images = bytearray(bytes(5))
    for group, image in enumerate(image_sizes):
        outfits += struct.pack(">HBH", 0, 0, group)                      # palette 0, own group
        png = blank_png(image[0], image[1], tuple(image[2]) + (255,) if len(image) > 2 else (0, 0, 0, 0))
        images += bytes([1]) + struct.pack(">H", len(png)) + png         # type 1: a PNG as it is
    return bytes(outfits), bytes(images)


def write(name, data):
    path = os.path.join(RESOURCES, name)
    os.makedirs(RESOURCES, exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print("%s: %d bytes" % (os.path.relpath(path, ROOT), len(data)))


def main():
    db = make_db()
    assert len(db) <= 65080
    outfits, images = make_outfits_and_images()
    write("db", db)
    write("outfits", outfits)
    write("images", images)


if __name__ == "__main__":
    main()
