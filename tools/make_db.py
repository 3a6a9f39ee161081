#!/usr/bin/env python3
"""Writes the game's data files /db, /outfits and /images under src/main/resources/.

Python 3, standard library only. Run from anywhere:
    python3 tools/make_db.py

The rows carry the screens the game reaches: the loader (screen 0), the wait screens, the
main menu (screen 32) and the screens its rows open. A screen without a row has no commands,
no worker (255) and no text. The sprites are placeholders of the size the painter draws them:
blank (transparent), or one flat colour where a piece must be seen.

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

import make_levels
from make_resources import blank_png

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RESOURCES = os.path.join(ROOT, "src", "main", "resources")

NONE = 255          # table 0 worker byte: no worker thread
LOADER = 2          # worker 2: fonts, /outfits, the four text boxes, then event 48

# ---------------------------------------------------------------------------
# Table 0: one row per screen id 0-72.
# (tick, leave, enter, ready commands), (animated, worker, timeout ms), (kind, scroller, text id)
# animated 1 = painted every frame (else only when something marks the screen dirty)
# kind 1 = scrolling text in text box <scroller> (0: the page box under the header), text id + 59
# (0 = built by the game); kind 2 = fixed-row list.
# ---------------------------------------------------------------------------
SCREENS = {
    0:  ((0, 0, 0, 28), (0, LOADER, 0), (0, 0, 0)),   # start screen; ready: command 28 (painter's bar tables), then the loader worker
    1:  ((0, 0, 0, 0),  (0, NONE, 0),   (2, 0, 0)),   # help choice, two rows (helpChoiceRow)
    3:  ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # help page for the row picked on 1
    4:  ((2, 0, 1, 0),  (1, NONE, 0),   (1, 3, 0)),   # worker pick on the board: enter 1 (its music), tick 2 (left/right), its text in the strip
    5:  ((12, 8, 0, 33), (1, NONE, 0), (1, 1, 0)),    # the city: ready 33 (clock, music), tick 12, leave 8 (clock stops, the 2 s before a job starts, the vehicle answers the keys again)
    7:  ((0, 0, 67, 0), (0, NONE, 0),   (1, 0, 0)),   # a customer's job: enter 67 (music off, the vehicle stops), its text (101 + type)
    8:  ((0, 0, 0, 0),  (0, NONE, 0),   (0, 0, 0)),   # settings list: 音乐, 音效, 清除记录 with their checkboxes
    9:  ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 9)),   # settings saved: text 68
    10: ((0, 0, 40, 0), (0, NONE, 0),   (0, 0, 0)),   # the city's pause menu: enter 40 (music off)
    11: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 10)),  # a mini-game paused: text 69
    13: ((0, 0, 41, 0), (0, NONE, 0),   (0, 0, 0)),   # start menu: 继续游戏 (when saved), 重新开始, 新手教学; the menu music
    14: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 3)),   # a new game loses the saved one? 是/否: text 62
    15: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 1)),   # sound question, 是/否: text 60
    16: ((11, 0, 0, 0), (0, NONE, 0),   (0, 0, 0)),   # wait screen after a delivery: tick 11 reloads the city's sprites, then event 45
    17: ((0, 0, 0, 0),  (0, NONE, 2500), (0, 0, 0)),  # level card 第N关 and its name, 2.5 s
    18: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # the level's task and goal (text 92 + level)
    19: ((9, 8, 7, 0),  (1, NONE, 0),   (1, 1, 0)),   # time is up: enter 7 (the vehicle stops), tick 9 slides the tab bar up, then event 45
    23: ((0, 19, 18, 0), (0, NONE, 0),  (1, 0, 0)),   # the level's result 成功!/失败!: enter 18 (a jingle), leave 19 (the next load's mode), text 110
    24: ((0, 0, 25, 0), (0, NONE, 0),   (1, 0, 0)),   # all levels done: enter 25 (a jingle), text 114
    25: ((30, 0, 0, 0), (0, NONE, 0),   (0, 0, 0)),   # wait screen: command 30 loads "gamedata" and the menu sprites, then event 45
    26: ((10, 0, 36, 0), (0, NONE, 0),  (0, 0, 0)),   # wait screen: enter 36 (clears the world), tick 10 loads the level, then event 44 (briefing) or 43
    27: ((0, 0, 24, 0), (0, NONE, 0),   (0, 0, 0)),   # the menu after a won level: 继续游戏, 重新开始, 主菜单
    28: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 11)),  # a lost level: try again? 是/否, text 70
    29: ((0, 4, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # the accounts after a delivery (text 108); leave 4 clears the round's money
    31: ((38, 0, 26, 0), (0, NONE, 0),  (0, 0, 0)),   # wait screen: enter 26, tick 38 saves "gamedata" and "emmagf", then event 45
    32: ((0, 0, 41, 0), (0, NONE, 0),   (0, 0, 0)),   # main menu (logo header); enter: command 41, music track 0
    33: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 15)),  # exit prompt under the logo: text 74
    35: ((31, 0, 0, 0), (0, NONE, 0),   (0, 0, 0)),   # wait screen: command 31 loads the play sprites and, once, /levels; then event 45
    40: ((29, 0, 36, 0), (0, NONE, 0),  (0, 0, 0)),   # wait screen back to the main menu: enter 36 (clears the world), tick 29 (menu sprites), then event 45
    41: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 5)),   # back to the main menu? 是/否: text 64
    42: ((0, 0, 47, 0), (1, NONE, 0),   (1, 2, 0)),   # level briefing over the city: enter 47, its pages in the strip
    43: ((0, 0, 46, 0), (1, NONE, 0),   (1, 2, 0)),   # the tutorial pages over the city: enter 46
    45: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # a mini-game's rules (text 54 + type)
    46: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 6)),   # play the level again? 是/否: text 65
    48: ((0, 0, 56, 41), (0, NONE, 0),  (2, 0, 0)),   # mini-game list, six rows (miniGameRow); enter 56 (not a delivery), ready 41 (menu music)
    49: ((76, 0, 75, 0), (0, NONE, 0),  (0, 0, 0)),   # wait screen: enter 75 (music off, bonus set), tick 76 loads the mini-game's sprites, then event 45
    50: ((0, 0, 55, 0), (0, NONE, 0),   (1, 0, 0)),   # a mini-game's result: enter 55 (best score, first clear, all six), its text
    56: ((0, 0, 0, 0),  (0, NONE, 0),   (2, 0, 0)),   # help list: three topics and the rules of the open mini-games (helpTopicRow)
    58: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # help page: text 51 + helpTopicRow
    60: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 0)),   # about page (text 77)
    63: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 8)),   # records cleared: text 67
    64: ((0, 0, 0, 0),  (0, NONE, 0),   (1, 0, 7)),   # clear the records? 是/否: text 66
    65: ((37, 0, 27, 0), (0, NONE, 0),  (0, 0, 0)),   # wait screen: command 27, then 37 saves "gamedata" and raises event 45 after a second
    67: ((37, 0, 27, 0), (0, NONE, 0),  (0, 0, 0)),   # the same, after the settings
    68: ((64, 0, 79, 74), (1, NONE, 3000), (0, 0, 0)),  # a delivery's countdown 准备/预备/开始!: enter 79, tick 64, ready 74 (music), 3 s
    69: ((80, 78, 77, 52), (1, NONE, 0), (0, 0, 0)),  # mini-game play: enter 77, tick 80 (the round's end raises 51 or 49), leave 78, ready 52
    70: ((81, 0, 0, 0), (1, NONE, 0),   (0, 0, 0)),   # 时间到!/成功!/失败! and the score: tick 81 raises event 50 after 2.9 s
    71: ((65, 0, 79, 74), (1, NONE, 0), (0, 0, 0)),   # the round banner 第N轮 and its target: enter 79, tick 65 (event 53 after 4.5 s), ready 74
    72: ((82, 0, 0, 0), (1, NONE, 0),   (0, 0, 0)),   # a passed round's title: tick 82 raises event 52 after 2.9 s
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
    0,  # 18 退出 (left soft key, in a mini-game)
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
    [(4, 0, 14),        # 74: 重新开始: with a saved game ask first,
     (13, 15, 26)],     #     else a new game (command 15) through the loading screen
    [(14, 71, 68),      # 75: set the mini-game up (command 71): a delivery counts down,
     (13, 71, 71)],     #     one from the list shows its round banner
    [(14, 0, 16),       # 76: after a delivery back through the city's wait screen,
     (13, 0, 50)],      #     else the result page
    [(3, 0, 24),        # 77: after the last level the end page,
     (5, 0, 27),        #     a won level its menu,
     (13, 0, 28)],      #     a lost one the question
    [(3, 0, 24),        # 78: 继续游戏: a finished game shows its end page again,
     (13, 14, 26)],     #     else the saved game resumes (command 14) through the loading screen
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
    (32, 22, 0, 0, 35),   # row 开始游戏 -> wait screen, then the start menu
    (32, 23, 0, 0, 48),   # row 小游戏 -> mini-game list
    (32, 24, 0, 0, 56),   # row 帮助 -> help list
    (32, 27, 0, 0, 60),   # row 关于 -> about page
    (32, 28, 0, 0, 8),    # row 设置 -> settings
    (33, 3, 0, 0, -1),    # exit prompt, 是: quit
    (33, 4, 0, 0, -4),    # exit prompt, 否: back
    (35, 45, 0, 0, 13),   # play data loaded -> start menu
    (13, 5, 0, 0, -2),    # start menu, 选择
    (13, 8, 0, 0, 32),    # start menu, 返回: main menu
    (13, 19, 4, 0, 78),   # row 继续游戏, only with a saved game (condition 4): list 78
    (13, 20, 0, 0, 74),   # row 重新开始
    (13, 21, 0, 0, 43),   # row 新手教学
    (14, 3, 0, 15, 26),   # 是: a new game
    (14, 4, 0, 0, -4),
    (26, 44, 0, 0, 17),   # level loaded -> level card
    (26, 43, 0, 0, 4),    # a level resumed mid-way -> worker pick
    (17, 38, 0, 0, 18),   # the card's time is up -> the task
    (18, 0, 0, 0, 42),    # 继续 -> briefing
    (42, 12, 135, 50, -3),  # 下页 while not on the last page (condition 7 negated): next page
    (42, 0, 7, 49, 4),    # 继续 on the last page: end of the briefing (command 49) -> worker pick
    (42, 17, 0, 49, 4),   # 跳过
    (43, 12, 135, 50, -3),
    (43, 0, 7, 49, 13),   # the tutorial's end -> start menu
    (43, 17, 0, 49, 13),
    (4, 0, 0, 21, 5),     # worker pick, 继续: place the worker's vehicle (command 21) -> the city
    (4, 8, 0, 0, -4),     # 返回
    (5, 6, 0, 0, 4),      # the city, 地图: the board
    (5, 7, 0, 0, 10),     # the city, 菜单: the pause menu (the clock stops as the city is left)
    (10, 5, 0, 0, -2),
    (10, 8, 0, 0, -4),    # 返回: back to the city
    (10, 24, 0, 0, 1),    # 帮助
    (10, 25, 0, 42, -3),  # 音乐
    (10, 26, 0, 0, 15),   # 音效
    (10, 30, 0, 0, 46),   # 重玩本关
    (10, 34, 0, 0, 41),   # 返回主菜单
    (46, 3, 0, 13, 26),   # 是: this level again (command 13)
    (46, 4, 0, 0, -4),
    (41, 3, 0, 0, 40),    # 是: the main menu
    (41, 4, 0, 0, -4),
    (5, 41, 0, 39, 7),    # at a customer of the vehicle's kind: a delivery (command 39) -> the job
    (5, 42, 0, 0, 19),    # the level's time is up
    (7, 16, 0, 0, 49),    # the job, 开始: load its mini-game
    (7, 8, 0, 56, 5),     # 返回: no delivery (command 56) -> the city
    (16, 45, 0, 0, 29),   # the city's sprites are back -> the accounts
    (29, 0, 0, 56, 5),    # 继续: the delivery is over (command 56) -> the city
    (19, 45, 0, 0, 23),   # the tab bar is up -> the result
    (23, 0, 0, 16, 31),   # 继续: the goal reached? (command 16) -> saved
    (31, 45, 0, 0, 77),   # saved -> list 77
    (27, 5, 0, 0, -2),
    (27, 19, 5, 14, 26),  # 继续游戏 (won): the next level (command 14)
    (27, 20, 0, 13, 26),  # 重新开始: this level again (command 13)
    (27, 33, 0, 0, 40),   # 主菜单
    (28, 3, 0, 13, 26),   # 是: again (command 13)
    (28, 4, 0, 0, 40),    # 否: the main menu
    (24, 0, 0, 0, 40),    # 继续: the main menu
    (40, 45, 0, 0, 32),
    (48, 8, 0, 0, 32),    # mini-game list, 返回: main menu
    (48, 5, 0, 54, 45),   # 选择: this game (command 54) -> its rules
    (45, 9, 0, 0, 49),    # 确定 -> load it
    (49, 45, 0, 0, 75),   # loaded: set the game up (list 75)
    (71, 53, 0, 0, 69),   # the banner's time is up -> play
    (71, 49, 0, 0, 70),   # ten rounds passed -> the end title
    (68, 38, 0, 0, 69),   # the countdown's time is up -> play
    (69, 51, 0, 0, 72),   # a round passed (from the list)
    (69, 49, 0, 0, 70),   # a round failed, or a delivery's round ended
    (72, 52, 0, 66, 71),  # next round (command 66) -> its banner
    (70, 50, 0, 72, 76),  # the end: tear the game down (command 72), then list 76
    (50, 14, 0, 71, 71),  # 重玩: set the game up again -> banner
    (50, 15, 0, 0, 48),   # 返回: the list
    (11, 0, 0, 52, -4),   # 继续: back to the round
]
for screen in (68, 69, 71):
    EVENTS += [
        (screen, 7, 0, 68, 11),   # 菜单: pause the round -> pause page
        (screen, 18, 0, 51, 70),  # 退出: end the round (command 51) -> the end title
    ]
EVENTS += [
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
MENU = 1 | 2       # loaded for the menus (command 30 asks for 1) and kept by every later load
PLAY = 2           # loaded for play (commands 29, 31, 10, 11 and 76 all ask for 2 among others)
SPRITE_MASKS = {
    6:  MENU,   # checkbox tick (settings rows 音乐/音效)
    7:  MENU,   # header ornaments (drawFrameFull with a title: screens 1, 3, 60)
    37: PLAY,   # road ground
    8: PLAY, 9: PLAY, 10: PLAY, 11: PLAY, 12: PLAY, 13: PLAY, 14: PLAY, 15: PLAY, 16: PLAY,
    17: PLAY, 18: PLAY, 19: PLAY, 20: PLAY, 24: PLAY, 25: PLAY, 26: PLAY, 61: PLAY,
    30: PLAY, 32: PLAY, 36: PLAY,
    **dict((i, PLAY) for i in range(46, 93) if i != 61),   # the mini-games
    23: MENU,   # main-menu row icons, frames 0-5 (getFlags on screen 32)
}

# ---------------------------------------------------------------------------
# Outfits: id -> (anchor, speed, dx, dy, [(image, transform, dx, dy) per frame], [images]);
# an image is (width, height) for a blank one or (width, height, (r, g, b)) for a flat colour.
# Frame counts are left 0 in the file; the image loader sets them once the images are in.
# ---------------------------------------------------------------------------
WORKER_COLOURS = [(0, 68, 204), (255, 255, 255), (230, 0, 0)]   # GameEngine.textColors
POD = (3, 0, 0, 0, [(0, 0, 0, 0)], [(4, 4, (40, 40, 40))])


def vehicle(colour):
    """Heading 0-15 (0 east, 4 north, 8 west, 12 south): one 18 x 12 body, turned a quarter
    (transform 5) for the headings nearer north or south."""
    return (3, 1, 0, 0, [(0, 0 if (i + 2) // 4 % 2 == 0 else 5, 0, 0) for i in range(16)],
            [(18, 12, colour)])


def sprite(width, height, colour=None, frames=1, anchor=3, speed=1):
    """One image (flat colour, or blank without one) for every frame; anchor 3 centres it."""
    return (anchor, speed, 0, 0, [(0, 0, 0, 0)] * frames,
            [(width, height, colour) if colour else (width, height)])


OUTFITS = {
    6:  (3, 0, 0, 0, [(0, 0, 0, 0)], [(13, 13, (255, 255, 255))]),     # checkbox tick, centred
    7:  (3, 0, 0, 0, [(0, 0, 0, 0)], [(9, 9)]),                        # ornament, centred
    # the city (screens 5, 19-22, 42, 43) and the worker-pick board (screen 4)
    8:  (20, 0, 0, 0, [(0, 0, 0, 0)], [(9, 9, (255, 200, 0))]),          # combo icon in the status strip
    9:  (3, 0, -9, 0, [(0, 0, 0, 0)], [(16, 16, (255, 200, 0))]),        # status icon left of the time bar
    10: (3, 0, 0, 0, [(0, 0, 0, 0)], [(8, 8, (140, 90, 40))]),          # critter
    11: (20, 1, 0, 0, [(0, 0, 0, 0), (0, 0, 0, 0)], [(22, 14)]),        # ends of the board's title strip
    12: (3, 1, 0, 0, [(i, 0, 0, 0) for i in range(3)],                  # board cursor per vehicle kind
         [(16, 12, colour) for colour in WORKER_COLOURS]),
    13: vehicle(WORKER_COLOURS[0]),                                     # the player's vehicles, 16 headings
    14: vehicle(WORKER_COLOURS[1]),
    15: vehicle(WORKER_COLOURS[2]),
    16: (20, 1, 4, 10, [(i, 0, 0, 0) for i in range(4)],               # tab icon: the worker or the page
         [(44, 44, colour) for colour in WORKER_COLOURS + [(255, 200, 0)]]),
    17: POD, 18: POD, 19: POD, 20: POD,                                 # the vehicles' pods
    24: vehicle((48, 48, 48)),                                          # traffic, 16 headings
    25: vehicle((32, 96, 32)),
    26: vehicle((96, 32, 96)),
    61: (3, 1, 0, 0, [(0, 0, 0, 0)] * 3, [(3, 3, (255, 255, 160))]),    # spark
    # the mini-games (screens 68-72, SceneRenderer's painter per type, GameEngine's pieces)
    30: sprite(24, 24, (150, 150, 170), 20, anchor=20),                # type 0 and 5 boards: lane cells
    32: sprite(24, 24, (170, 150, 150), 13, anchor=20),
    36: sprite(24, 24, (150, 170, 150), anchor=20),
    46: sprite(24, 24, (200, 200, 210), anchor=20),                    # board tile
    47: sprite(6, 6, (80, 80, 80)),                                    # edge and board marks
    48: sprite(10, 10, (255, 230, 0), speed=0),                        # bonus and hover marker
    49: sprite(24, 44, (170, 110, 50), 2),                             # type 0 and 5 movers
    50: sprite(24, 44, (170, 110, 50), 2),
    51: sprite(24, 44, (170, 110, 50), 2),
    52: sprite(36, 10, (0, 68, 204), 2),                               # type 0 paddle
    53: sprite(14, 14, (220, 60, 60), 5),                              # type 0 items
    54: sprite(14, 14, (60, 160, 60), 4),
    55: sprite(14, 14, (60, 60, 220), 4),
    56: sprite(12, 5, (120, 120, 120), anchor=20),                     # type 1 board decor
    57: sprite(240, 320),                                              # type 1 overlay
    58: sprite(10, 19, (120, 90, 60), 6, anchor=36),                   # type 1 stacks, drawn row by row
    59: sprite(8, 19, (150, 110, 70), 6, anchor=36),
    60: sprite(11, 42, (60, 140, 220), speed=0, anchor=36),            # type 1 rising bar
    62: sprite(12, 12, (255, 140, 0), 4),                              # lane items
    63: sprite(12, 12, (220, 40, 40)),                                 # lives
    64: sprite(20, 20, (0, 68, 204), 3),                               # type 2 selector
    65: sprite(16, 16, (140, 70, 30), speed=0),                        # type 2 units
    66: sprite(12, 12, (60, 160, 60), 2),
    67: sprite(12, 12, (60, 60, 220)),
    68: sprite(12, 12, (220, 200, 40), 2),
    69: sprite(16, 16, (100, 100, 100)),                               # buttons
    70: sprite(4, 4, (90, 90, 90)),                                    # sidebar decor
    71: sprite(16, 7, anchor=20),                                      # meter frame
    72: sprite(29, 42),                                                # type 3 card overlay
    73: sprite(27, 40, (200, 60, 60)),                                 # type 3 cards
    74: sprite(27, 40, (60, 160, 60)),
    75: sprite(27, 40, (60, 60, 200)),
    76: sprite(27, 40, (220, 200, 40)),
    77: sprite(240, 320),                                              # type 3 overlay
    78: sprite(27, 40, (150, 150, 150)),                               # type 1 and 3 slot
    79: sprite(240, 320, speed=0),                                     # type 4 overlay
    80: sprite(55, 20, (0, 68, 204), anchor=20),                       # type 4 catcher, its rim and
    81: sprite(55, 4, (120, 170, 255), anchor=20),                     # where a piece crosses it
    82: sprite(55, 10, (90, 90, 90), anchor=20),
    83: sprite(14, 14, (60, 120, 220), 4),                             # type 4 falling pieces
    84: sprite(182, 29, (215, 215, 200), 3, anchor=20),                # type 4 lanes
    85: sprite(10, 10, (60, 120, 220), speed=0),                       # type 4 drops
    86: sprite(24, 24, (120, 60, 120)),                                # type 5 rings
    87: sprite(8, 8, (220, 120, 220), 4),
    88: sprite(8, 8, (220, 120, 220), 4),
    89: sprite(20, 20, (0, 68, 204), 4),                               # type 5 arrow, the load it
    90: sprite(12, 12, (255, 230, 0), 4),                              # carries and its overlay
    91: sprite(20, 20, frames=4),
    92: sprite(10, 10, (255, 230, 0), speed=0),                        # type 5 cursor
    # road ground (cell kind 37, GameEngine.drawGround): 20 frames by the neighbours, one grey cell
    37: (20, 1, 0, 0, [(0, 0, 0, 0)] * 20, [(24, 24, (112, 112, 112))]),
    # row icon per frame; frame 1 is also the tick of a cleared mini-game (screen 48)
    23: (20, 1, 5, 0, [(i, 0, 0, 0) for i in range(6)], [(28, 28, (255, 224, 64))] * 6),
}


# ---------------------------------------------------------------------------
# Play tables (GameCanvas2.tableCell(table, row, column)). Tables 5, 7 and 13 are not read.
# ---------------------------------------------------------------------------
# Table 8: vehicles, rows 0-2 the player's kinds, row 3 the traffic (Player2.initialize):
# width and length in world units (49152 = one 24 px cell; GameInit.initTable lays the length
# along the heading), turn rate, mass (4096 = 1), grip, brake drag, top speed squared, the speed
# squared where the throttle step changes, the throttle steps below and above it, 1 = grip grows
# with speed.
VEHICLE = [24576, 36864, 40, 4096, 3000, 400, 65536, 16384, 400, 300, 0]
VEHICLES = [VEHICLE, VEHICLE, VEHICLE, VEHICLE[:6] + [16384] + VEHICLE[7:]]

# Table 11: colours per district group 0-5, row 6 the mini-games played from the list:
# 0 and 1 the ground (1, or 0 for a cell with bit 6), 5 a shade, 6 the base of a mini-game's board.
DISTRICT_COLOURS = [
    (0xC8B482, 0x8C7850, 0xE6DCBE),     # 0 centre: sand
    (0x9CC878, 0x648C46, 0xD2E6BE),     # 1 north: green
    (0xC89696, 0x8C5A5A, 0xE6CDCD),     # 2 east: rose
    (0x7AA0C8, 0x4A6A8C, 0xC3D7EB),     # 3 the square: blue
    (0xC8C878, 0x8C8C46, 0xE6E6BE),     # 4 west: yellow
    (0xA088C0, 0x6A5A8C, 0xD7CDE6),     # 5 south: purple
    (0xB4B4B4, 0x787878, 0xDCDCDC),     # 6 the list's mini-games: grey
]
DISTRICTS = [[ground, ground, 0, 0, 0, shade, base] for ground, shade, base in DISTRICT_COLOURS]

# Table 12: breakable blocks, rows 0-10 tiles 1-11, row 11 the decor tiles 20-25: hit margin
# (world units), shape 0-2 (icon and debris), colour, mass, impulse scale (4096 = 1).
BLOCK_COLOURS = [0xE07020, 0x20A0E0, 0xE0C020, 0x60C040, 0xC04040, 0x8060E0,
                 0x40C0C0, 0xE060A0, 0xA0A0A0, 0x806040, 0x604020, 0x40A040]
BLOCKS = [[24576, i % 3, colour, 4096, 8192] for i, colour in enumerate(BLOCK_COLOURS)]

# Table 21: one row per level 0-6, and row 7 (a finished game) as the last level. Columns: 0 not
# read; 1-6 rising thresholds of a 0-99 roll, the order's mini-game type being how many it passed
# (6 = 100: none past type 5); 7 the money goal, above what a level's orders pay when their rounds
# score half their target (tables 15-20, row = level), below what they pay just past it; 8 the orders
# at the start (and the fewest); 9 the most orders at once (at most 5); 10 the next order after
# 16 * (this + 0..10) ticks; 11, 12 the cell the briefing shows; 13 the briefing pages' tab frames,
# 3 bits a page (0 plain).
LEVELS = [
    # goal  start  most  next  briefing cell
    (1000, 2, 3, 24, 12, 8),
    (1200, 2, 3, 22, 50, 30),
    (1500, 2, 4, 20, 85, 30),
    (1800, 3, 4, 18, 55, 40),
    (2000, 3, 5, 16, 20, 50),
    (2200, 3, 5, 14, 85, 70),
    (2300, 3, 4, 14, 55, 40),
]
TYPE_THRESHOLDS = [17, 34, 50, 67, 84, 100]
LEVEL_ROWS = [[0] + TYPE_THRESHOLDS + [goal, start, most, nxt, x, y, 0]
              for goal, start, most, nxt, x, y in LEVELS]
LEVEL_ROWS.append(LEVEL_ROWS[-1])

# Tables 14-20: the mini-games (GameCanvas2.setupMiniGame and the type code). Table 14 a row per
# type (row 0 type 4, 1 type 1, 2 type 5, 3 type 2, 4 type 3, 5 type 0): the points of its scores
# and penalties (x 5 into the round's money). Tables 15-20 a row per round (roundLevel: the round
# played from the list, 0-10, or the level in the city): column 0 the round's target / 50, then
# what the type spawns, faster round by round. No period may be 0 (it divides).
POINTS = [
    [4, 2, 2, 2],       # type 4: a catch, a bounce; a miss, a wrong landing
    [4, 1, 2, 2],       # type 1: a cleared slot, the wave's bonus per target; a wrong slot, an overflow
    [2, 4, 2, 1],       # type 5: a cursor picked up, one delivered (+2 a row); hit carrying, hit empty
    [6, 0, 2, 0],       # type 2: a unit pushed home; one timed out
    [4, 6, 2, 2],       # type 3: a hit, a late hit; a wrong hit, a burst
    [2, 4, 2, 0],       # type 0: an item through, a bounce; a box on an item
]
ROUNDS = range(11)
TARGETS = {         # column 0 per round: about half of what a careful player scores at first, more later
    15: [2, 2, 3, 3, 4, 4, 5, 6, 7, 8, 8],
    16: [1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6],
    17: [1, 2, 2, 3, 4, 5, 7, 8, 10, 12, 12],
    18: [1, 2, 2, 2, 2, 3, 3, 4, 4, 5, 5],      # the type adds (1 + round / 2) * 50 to it
    19: [3, 4, 4, 5, 6, 8, 10, 12, 15, 18, 18],
    20: [3, 4, 4, 5, 6, 7, 9, 9, 10, 11, 11],
}
GAME_TABLES = {
    15: [[max(12, 30 - 2 * r)] for r in ROUNDS],                                      # type 4: drop period
    16: [[4 + r // 2] for r in ROUNDS],                                               # type 1: targets
    17: [[max(12, 30 - 2 * r), 7] for r in ROUNDS],                                   # type 5: unit period, rings
    18: [[3 + r // 3, max(50, 80 - 3 * r), 30] for r in ROUNDS],                      # type 2: units, life, idle %
    19: [[max(8, 20 - r), max(12, 30 - r), max(16, 40 - 2 * r)] for r in ROUNDS],     # type 3: three periods
    20: [[10 + 2 * r, 1 + r // 4, 1, r // 5] for r in ROUNDS],                        # type 0: boxes, items
}
for t in GAME_TABLES:
    GAME_TABLES[t] = [[target] + row for target, row in zip(TARGETS[t], GAME_TABLES[t])]


def board_regions():
    """Table 9: the districts as the worker-pick board draws them (left << 24 | top << 16 |
    width << 8 | height, in cells): the blocks between the roads of /levels."""
    def spans(roads, size):
        edges = [0] + [e for r in roads for e in (r, r + 3)] + [size]
        return [(edges[i], edges[i + 1] - edges[i]) for i in range(0, len(edges), 2)]
    return [[x << 24 | y << 16 | w << 8 | h] for y, h in spans(make_levels.ROAD_ROWS, make_levels.H)
            for x, w in spans(make_levels.ROAD_COLUMNS, make_levels.W)]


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
        # a step's next action is read unsigned (GameCanvas2.runAction): 0 stays, no -1 to -4
        assert all(action >= 0 for cond, cmd, action in action_list)
        steps += [[cond | cmd << 8 | action << 16] for cond, cmd, action in action_list]
    tables = [
        table([4, 4, 4], [screen_row(s) for s in range(73)]),       # 0 screens
        table([1], [[k] for k in TRIGGER_KINDS]),                    # 1 trigger kinds
        table([1], [[r] for r in firsts]),                           # 2 action lists
        table([4], steps),                                           # 3 action steps
        table([4, 4], events),                                       # 4 events
        table([1], []),                                              # 5 (not read)
        table([4], [[SPRITE_MASKS.get(i, 0)] for i in range(93)]),   # 6 outfit load masks
        table([1], []),                                              # 7 (not read)
        table([4] * 11, VEHICLES),                                   # 8 vehicles
        table([4], board_regions()),                                 # 9 board: districts
        table([4], []),                                              # 10 board: water (none)
        table([4] * 7, DISTRICTS),                                   # 11 district colours
        table([4] * 5, BLOCKS),                                      # 12 breakable blocks
        table([1], []),                                              # 13 (not read)
        table([4] * 4, POINTS),                                      # 14 mini-game points
    ] + [table([4] * len(GAME_TABLES[t][0]), GAME_TABLES[t]) for t in range(15, 21)] + [
        table([4] * 14, LEVEL_ROWS),                                 # 21 levels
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
