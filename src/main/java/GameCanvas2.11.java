public final class GameCanvas2 implements Runnable {
    __Entry entry;
    static GameCanvas2 instance;

    public int[] slotFlags = new int[16 * 4 + 8];
    private boolean flagX;
    private long cursorPos;
    private boolean flagZ;
    private boolean chunkPending;
    private byte[] mapFlags;
    private long inputReleased;
    private long frameStart;
    private long elapsed2;
    int[] counts;
    private int[] ids;
    private Thread[] workers;
    private int[] colBuffer;
    private ScrollingText board;
    private boolean flagC;
    private boolean dirty;
    private boolean locked;
    final long seed2;
    private Hero firstEntity;
    private boolean flagF;
    private byte cursorTile;
    boolean dirty4;
    private boolean soundOn;
    private boolean canExit;
    Player2 player;
    long[][][] grid3d;
    final ElapsedTimer clock;
    char[] charBuffer;
    private long[] packedCells;
    Actor screen2;
    long gold;
    long offsetY2;
    int lastSlot;
    Actor mainScreen;
    int frameCount2;
    int offsetZ;
    int offsetAA;
    int saveMoney;
    int[][] sequences;
    byte unitCount;
    byte[] cellValues;
    Player2[] actors;
    int activeUnits;
    Player2[] blocks;
    int blockCount;
    private byte[] rowTable;
    Tower[] items;
    int itemCount;
    private byte[] cellFlags2;
    int viewGridY;
    int viewGridYEnd;
    int viewGridX;
    int viewGridXEnd;
    int viewPad;
    private long cameraTick;
    long cursor3;
    int centerX;
    int viewOffsetY;
    int cursorCol;
    int cursorRow;
    int smoothedValue;
    public boolean useSoftKeys;

    private boolean isFloorTile(int x, int y) {
        int v;
        if ((v = cellFlags(x, y)) >= 1 && v <= 36) {
            return true;
        }
        return false;
    }

    private int cellGroup(int x, int y) {
        return groupOf(cellFlags(x, y));
    }

    final void steerActors(long target, int x, int y) {
        for (int i = 1; i >= 0; i--) {
            if (actors[i].active) {
                long rel = mixPositions(((Hero) actors[i]).position, target);
                // Either axis within 6 tiles is enough, so actors in the same row or column band
                // are steered too. The direction change is a random multiple of 20 in -100..100.
                if (absValue(actors[i].tileX - x) <= 6 || absValue(actors[i].tileY - y) <= 6) {
                    long angle = polarPoint(-angleIndex(rel), 45000);
                    actors[i].direction += ((instance.randomBelow(11) * 5) + -25) << 2;
                    ((Hero) actors[i]).velocity = angle;
                    actors[i].state = 2;
                }
            }
        }
    }

    private void clearActors() {
        for (int i = 1; i >= 0; i--) {
            if (actors[i].active) {
                actors[i].deactivate();
            }
        }
        activeUnits = 0;
    }

    final boolean isFreeSpace(int x, int y, int range, Hero hero, boolean skipType5, boolean skipIdle) {
        Hero mainHero = firstEntity;
        while (mainHero != null) {
            int kind = mainHero.kind;
            if (mainHero != hero && (!skipType5 || kind != 5) && (kind >= 0 && kind <= 4 || kind == 5) && (!skipIdle || kind != 4 || mainHero.state != 0) && mainHero.posX >= x - range && mainHero.posX <= x + range && mainHero.posY >= y - range && mainHero.posY <= y + range) {
                return false;
            }
            mainHero = mainHero.next();
        }
        return true;
    }

    private boolean isAreaClear(int x, int y, int radius) {
        int maxY = y + radius;
        int maxX = x + radius;
        int cy = y - radius;
        while (cy <= maxY) {
            int cx = x - radius;
            while (cx <= maxX) {
                byte tile;
                if ((tile = tileAt(cx, cy)) >= 1 && tile <= 11 || tile == 62 || tile >= 71 && tile <= 78) {
                    return false;
                }
                ++cx;
            }
            ++cy;
        }

        return true;
    }

    static boolean isSpecialTile(int tile, boolean strict) {
        boolean b = tile >= 37 && tile <= 45;
        if (strict && tile == 42) {
            return false;
        }

        return b;
    }

    final boolean removeActor(Player2 actor, boolean force) {
        long cursor3 = this.cursor3;
        // tileSlot is applied to each fixed-point half of the packed cursor. An actor within 11
        // columns and 13 rows of it is treated as on screen.
        int tsx = tileSlot((int) (cursor3 >> 32));
        int tsy = tileSlot((int) cursor3);
        // Unless forced, keep pinned actors and actors close to the cursor.
        if (!force) {
            if (actor.pinned) {
                return false;
            }
            if (absValue(actor.tileX - tsx) < 11) {
                if (absValue(actor.tileY - tsy) < 13) {
                    return false;
                }
            }
        }
        actor.deactivate();
        --activeUnits;
        return true;
    }

    final int axisDelta(int input, boolean horizontal) {
        return horizontal ? scaleA(input) : scaleB(input);
    }

    final void randomizeTable() {
        int i;
        i = 15;
        do {
            rowTable[i] = (byte) randomBelow(3);
            --i;
        } while (i >= 0);
    }

    final void removeFromBlocks(Player2 actor, boolean restoreTiles) {
        for (int i = 0; i < blockCount; i++) {
            if (blocks[i] == actor) {
                blocks[i].deactivate();
                // The two tiles under the block get their high flag bit cleared only when nothing
                // else is within range of it and its state is 0. The second tile is found by
                // stepping from the first along the base tile's direction.
                if (restoreTiles && isFreeSpace(blocks[i].posX, ((Hero) blocks[i]).posY, 98304, actor, false, true) && blocks[i].state == 0) {
                    int hx = actor.tileX;
                    int hy = actor.tileY;
                    byte tile = baseTileAt(hx, hy);
                    clearTileFlag(hx, hy);
                    markCell(hx, hy);
                    int nx = stepX(tile, hx);
                    int ny = stepY(tile, hy);
                    clearTileFlag(nx, ny);
                    markCell(nx, ny);
                }
                // The removed entry is shifted out and the actor is parked just past the live
                // range, so the block pool keeps all its objects and spawnActor can reuse
                // blocks[blockCount].
                for (int next = i + 1; next < blockCount; next++) {
                    blocks[next - 1] = blocks[next];
                }
                blocks[blockCount - 1] = actor;
                --blockCount;
                return;
            }
        }
    }

    private void clearBlocks() {
        for (int i = 0; i < blockCount; i++) {
            if (blocks[i].active) {
                blocks[i].deactivate();
            }
        }
        blockCount = 0;
    }

    static int stepY(int dir, int y) {
        if (dir == 75) {
            return y + 1;
        } else if (dir == 77) {
            return y - 1;
        } else if (dir == 76) {
            return y - 1;
        } else if (dir == 78) {
            return y + 1;
        } else {
            return y;
        }
    }

    static int stepX(int dir, int x) {
        if (dir == 72) {
            return x - 1;
        } else if (dir == 74) {
            return x + 1;
        } else if (dir == 71) {
            return x + 1;
        } else if (dir == 73) {
            return x - 1;
        } else {
            return x;
        }
    }

    final boolean spawnActor(int x, int y, int dir) {
        // Only four blocks can be live at once. Past that the spawn is refused and no tiles are
        // flagged.
        if (blockCount >= 4) {
            return false;
        }
        int nx = stepX(dir, x);
        int ny = stepY(dir, y);
        // Directions 71, 72, 75 and 76 anchor the block on the given cell. The others anchor it on
        // the stepped neighbour.
        int col = dir == 71 || dir == 72 || dir == 75 || dir == 76 ? 1 : 0;
        int cx = col != 0 ? x : nx;
        int cy = col != 0 ? y : ny;
        int table = tableValue(cx, cy);
        int horz = dir >= 71 && dir <= 74 ? 1 : 0;
        int side = horz == 0 && (dir == 76 || dir == 78) ? 1 : 0;
        int negSide = horz != 0 && (dir == 74 || dir == 72) ? 1 : 0;
        setTileFlag(x, y);
        setTileFlag(nx, ny);
        // The mode bits follow the direction: horizontal gives 2 or 8, vertical gives 4 or 1. The
        // velocity passed below has the sign of the step side, at 24576 on the moving axis.
        int mode = horz != 0 ? (negSide != 0 ? 2 : 8) : (side != 0 ? 4 : 1);
        blocks[blockCount].spawn(4, 3, cx, cy, 0, mode, false, horz != 0 ? (negSide != 0 ? -24576 : 24576) : 0, horz != 0 ? 0 : (side != 0 ? -24576 : 24576), table);
        ++blockCount;
        return true;
    }

    private void setTileFlag(int px, int py) {
        // Bit 7 of a tile byte is used as an occupancy flag. It is set here, cleared in
        // clearTileFlag, and the low 7 bits keep the tile id.
        setTile(px, py, (byte) (tileAt(px, py) | 0xffffff80));
        markCell(px, py);
    }

    private void clearTileFlag(int px, int py) {
        setTile(px, py, (byte) (tileAt(px, py) & 127));
        markCell(px, py);
    }

    final int tableValue(int px, int py) {
        // Index example: px=3, py=5 gives 105 % 16 = 9. Negative coordinates would give a negative
        // index.
        return rowTable[((px * py * 7) % 16)];
    }

    private void clearItems() {
        for (int i = 1; i >= 0; i--) {
            if (items[i].active) {
                items[i].deactivate();
            }
        }
        itemCount = 0;
    }

    final boolean isMoveableTile(int x, int y) {
        int v;
        if ((v = cellFlags(x, y)) == 0) {
            return false;
        }
        byte grid = tileAt(x, y);
        if (v == (47) && (grid < (63) || grid > (70)) && (grid < (71) || grid > (78))) {
            return true;
        } else {
            return false;
        }
    }

    final boolean removeItem(Tower item, boolean force) {
        long cursor3 = this.cursor3;
        int tsx = tileSlot((int) (cursor3 >> 32));
        int tsy = tileSlot((int) cursor3);
        // Unless forced, keep pinned items and items close to the cursor.
        if (!force) {
            if (item.pinned) {
                return false;
            }
            if (absValue(item.tileX - tsx) < 11) {
                if (absValue(item.tileY - tsy) < 13) {
                    return false;
                }
            }
        }
        item.deactivate();
        --itemCount;
        return true;
    }

    private void handleCheat(String s) {
        if (s.equals("gamedata")) {
            resetState(true);
            return;
        } else {
            if (s.equals("lunavk")) {
                resetCounters();
            }
            return;
        }
    }

    static int groupOf(int cellvalue) {
        // Values 1..18 map to groups 0..5 in steps of three, and the pattern repeats every 18. A
        // value of 0 gives group 0, because Java's remainder keeps the sign.
        return (cellvalue - 1) % 18 / 3;
    }

    final int lookupCell(int index, boolean flipped) {
        return setTile(11, groupOf(index), flipped ? 0 : 1);
    }

    final int neighbourMask(int x, int y, int type, boolean horzOnly, boolean vertOnly) {
        int m = 0;
        // Only one axis is tested. vertOnly selects up (1) and down (4); otherwise it is right (2)
        // and left (8). horzOnly is not read.
        if (!vertOnly) {
            if (matchesTile(x + 1, y, type, false)) {
                m = 0 | 2;
            }

            if (matchesTile(x - 1, y, type, false)) {
                m |= 8;
            }
        } else {
            if (matchesTile(x, y - 1, type, false)) {
                m = 1;
            }
            if (matchesTile(x, y + 1, type, false)) {
                m |= 4;
            }
        }
        return m;
    }

    final int lowNibble(int px, int py) {
        // The cell arrays are 110 cells wide, and each byte packs two 4-bit values.
        return (cellFlags2[py * 110 + px] & 0x0F);
    }

    final int highNibble(int px, int py) {
        return (cellFlags2[py * 110 + px] & 0xF0) >> 4;
    }

    private boolean matchesTile(int x, int y, int flag, boolean onlyIfDiff) {
        // Only the low 6 bits hold the tile type. An empty cell (0) always counts as a match.
        int tile = (cellValue(x, y) & ((1 << 6) - 1));
        if (onlyIfDiff || flag != tile) {
            if (tile == 0) {
                return true;
            }
            switch (flag) {
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    return (tile >= 37 && tile <= 45);
                case 49:
                    return tile != 48;
                default:
                    return false;
            }
        }
        return true;
    }

    final void addScore(int value, long pos) {
        if (value == 0) {
            return;
        }
        saveMoney += value;
        Effects.spawn(45, 0, 0L, addPositions(pos, packPosition(0, -49152)), 700 + instance.randomBelow(400), value);
    }

    final void updateCamera() {
        cameraTick = clampPosition(addPositions(((Hero) player).velocity, cameraTick), 2);
        moveCursor(addPositions(((Hero) player).position, shiftPosition(cameraTick, 3)));
        updateViewport();
    }

    final void resetCameraTick() {
        cameraTick = 0;
    }

    final void moveCursor(long pos) {
        long cursor3 = this.cursor3;
        // The cursor is stored in fixed point with the column in the high 32 bits and the row in
        // the low 32 bits. The old view cell is taken before the update so a change of cell can be
        // detected.
        int curCol = (fromFixed((int) (cursor3 >> 32)) - (240 >> 1)) / 24;
        int curRow = (fromFixed((int) cursor3) - (320 >> 1)) / 24;
        // The clamp keeps the cursor far enough from the map edges that a half-screen (240 by 320
        // pixels) view around it stays on the map.
        int col = clampInt((int) (pos >> 32), 245760, 5160960);
        int row = clampInt((int) (pos), 327680, 3604480);
        long packPos;
        if ((packPos = packPosition(col, row)) != (this.cursor3)) {
            this.cursor3 = packPos;
            // dirty4 is set only when the top-left view cell changes, not on every sub-cell move,
            // so a redraw follows only a change of cell.
            if (curCol != (fromFixed(col) - (240 >> 1)) / 24 || curRow != (fromFixed(row) - (320 >> 1)) / 24) {
                dirty4 = true;
            }
        }
    }

    final void updateViewport() {
        long cursor3 = this.cursor3;
        cursorCol = fromFixed((int) (cursor3 >> 32));
        cursorRow = fromFixed((int) cursor3);
        centerX = cursorCol - (240 >> 1);
        viewOffsetY = cursorRow - (320 >> 1);
        viewGridY = viewOffsetY / 24;
        viewGridYEnd = gridEnd(viewGridY, viewOffsetY, 320 - viewPad);
        viewGridX = centerX / 24;
        viewGridXEnd = gridEnd(viewGridX, centerX, 240);
        // The offsets are clamped only after the grid ranges are computed, so the grid start cells
        // come from the unclamped values.
        centerX = clampMin(centerX, 0);
        viewOffsetY = clampMin(viewOffsetY, 0);
    }

    // Last grid cell covered when a span of the given length starts at the given pixel offset.
    private static int gridEnd(int start, int offset, int span) {
        int remaining;
        // Example: offset 30 and span 240 leave 18 pixels in the first cell. Then 240 - 18 = 222,
        // which is 9 whole cells plus a remainder, so the result is start + 10.
        int cells = (remaining = span - (24 - offset % 24)) / 24;
        if (remaining % 24 != 0) {
            cells++;
        }
        return start + cells;
    }

    final int computeColor(int index, int phase, int level) {
        int r = 255;
        int g = 0;
        int b = 0;

        // Only the red channel can be non-zero. Its brightness follows phase/2 modulo 180, and
        // index and level are not read.
        int alpha = (phase / 2) % 180;
        int mult = fixedScale(alpha, 1000);

        int rA = r * mult / 1000;
        int gA = g * mult / 1000;
        int bA = b * mult / 1000;
        return rA << 16 | gA << 8 | bA;
    }

    final int smoothValue(int target) {
        if (smoothedValue == Integer.MAX_VALUE) {
            smoothedValue = target;
        }
        if (smoothedValue != target) {
            if (absValue(smoothedValue - target) <= 3) {
                smoothedValue = target;
            } else {
                // Each step moves a quarter of the remaining gap, and the gap closes at once when
                // it is 3 or less. Integer.MAX_VALUE marks "unset", so the first call jumps
                // straight to the target.
                smoothedValue += target - smoothedValue >> 2;
            }
        }
        return smoothedValue;
    }

    final void resetSmooth() {
        smoothedValue = Integer.MAX_VALUE;
    }

    final void setSmooth(int value) {
        smoothedValue = value;
    }

    // Maps device soft-key codes to the game's own key codes.
    private int mapKey(int key) {
        // Key -6 passes through unchanged only when soft keys are enabled. Otherwise it acts like
        // key 21.
        if (key == -6) {
            if (useSoftKeys) {
                return key;
            } else {
                return 1024;
            }
        } else if (key == -21 || key == 21) {
            return 1024;
        } else if (key == -22 || key == 22 || key == -7) {
            return 1025;
        }
        return key;
    }
}
