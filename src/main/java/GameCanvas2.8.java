import java.io.DataInputStream;

// Game canvas: level loading, tile access and the per-frame world update.
// Its other members are declared elsewhere in the class.
public final class GameCanvas2 implements Runnable
{
    boolean active;
    static GameCanvas2 instance;

    protected final byte[] buffer;
    private DataInputStream input;

    byte[][] layers;

    private long frameStart;
    private long elapsed2;

    int[] counts;
    short[] shortTable;
    private int[] lineLengths;

    private Thread[] workers;

    private int[] colBuffer;
    private ElapsedTimer clock2;
    private int nextState;
    boolean dirty2;
    private ScrollingText board;

    private boolean dirty;

    final long startTime;
    private byte[] cellData;

    private byte cursorTile;
    boolean armed;
    int count;
    int msgBase;

    final String[] msgTexts;

    final byte[] kinds;

    private boolean inTick;

    Player2 player;
    private boolean loaded;

    private byte[] tileBytes;

    final byte[] spawnX;
    final byte[] spawnY;
    int cellW;
    int cellH;
    int stepX;
    int stepY;
    int[] codes;
    byte[] codeTypes;
    byte[][] frames;
    private int codeCount;
    int tick;

    private boolean drawPending;

    final ElapsedTimer clock;
    long gold;

    short[] costs;
    private boolean[] busyFlags;
    int level;
    int lastTick;

    int[][] sequences;
    int[] sequenceLengths;

    private byte[][] header;
    byte[][] maskA;

    byte[][] colTable;
    byte unitCount;
    int[] ages;
    private int limit;
    Player2[] actors;
    int activeUnits;
    Tower[] items;
    int itemCount;
    private byte[] cellFlags2;

    long cursor3;

    /**
     * The first call parses the level buffer and builds all tables; later calls only reset
     * transient tiles and high bits, so the parsed tables are reused.
     */
    final void loadLevel()
    {
        if (loaded)
        {
            // clear the transient tiles inside every stored rectangle
            for (int l = 0; l < 10; l++)
            {
                int len = sequenceLengths[l];
                for (int i = 0; i < len; i++)
                {
                    int rect = sequences[l][i];
                    // Each rectangle packs four bytes as x0, y0, x1, y1 from high to low; x0 takes
                    // no mask, so a top byte of 128 or more gives a negative column.
                    int x0 = (rect >> 24);
                    int y0 = (rect >> 16) & 0xff;
                    int x1 = (rect >> 8) & 0xff;
                    int y1 = rect & 0xff;
                    for (int x = x0; x <= x1; x++)
                        for (int y = y0; y <= y1; y++)
                        {
                            byte tile;
                            if ((tile = baseTileAt(x, y)) == 1 || tile == 2 || tile == 67 || tile >= 71 && tile <= 78)
                                setTile(x, y, (byte)0);
                        }

                }

            }

            // 8799 is the last index of the 110 by 80 grid (110 * 80 = 8800); this clears the high
            // bit of every tile, which isCompatible treats as never joining a region.
            for (int j = 8799; j >= 0; j--)
                tileBytes[j] &= 127;

        } else
        {
            // The level buffer is read strictly in order: header triples, 8800 cell values, 8800
            // tile bytes, grid size, codes, frames, then ten sequences. Reordering any read shifts
            // every later field.
            loadHeader("/levels", 0, false);
            int i = 2;
            // Bytes are stored by column: each of four header columns takes one byte for each of
            // the three rows.
            for (int header = 0; header < 4; header++)
            {
                this.header[0][header] = buffer[i++];
                this.header[1][header] = buffer[i++];
                this.header[2][header] = buffer[i++];
            }

            for (int header = 0; header < 3; header++)
            {
                int count1 = 0;
                for (int layer = 0; layer < 3; layer++)
                    count1 += this.header[header][layer];

                // Array size is the sum of the first three header bytes of that row, e.g. 2 + 3 +
                // 1 gives 6.
                this.maskA[header] = new byte[count1];
                this.colTable[header] = new byte[count1];
            }

            // The fourth header byte of each row sets how many leading entries start at -1; a
            // value above the row's array size would index past its end.
            int max1 = max(this.header[0][3], max(this.header[1][3], this.header[2][3]));
            for (int header = 0; header < max1; header++)
            {
                for (int layer = 0; layer < 3; layer++)
                {
                    if (header < this.header[layer][3])
                    {
                        this.maskA[layer][header] = -1;
                        this.colTable[layer][header] = -1;
                    }
                }

            }

            for (int row = 0; row < 80; row++)
            {
                for (int col2 = 0; col2 < 110; col2++)
                {
                    byte val = buffer[i];
                    int row2 = row;
                    int col = col2;
                    Hero lj;
                    if ((lj = nodeAtCell(col, row2)) != null)
                    {
                        // follow the chain to its last node and store the value there
                        byte next;
                        // A negative nextIndex links to another node; the value is written into
                        // the last node, whose index is still non-negative.
                        while ((next = lj.nextIndex) < 0)
                            lj = nodeAt(next);
                        lj.nextIndex = val;
                    } else
                    {
                        cellData[row2 * 110 + col] = val;
                    }
                    markCell(col, row2);
                    i++;
                }

            }

            for (byte row = 0; row < 80; row++)
            {
                for (byte col = 0; col < 110; col++)
                {
                    byte idx = buffer[i];
                    tileBytes[row * 110 + col] = idx;
                    // Tile codes 26 to 28 mark the three spawn points; 29 to 37 are three groups
                    // of three unit entries, split by group and slot.
                    if (idx >= 26 && idx <= 28)
                    {
                        spawnX[idx - 26] = col;
                        spawnY[idx - 26] = row;
                    } else if (idx >= 29 && idx <= 37)
                        if (idx >= 29 && idx <= 31)
                            addUnitEntry(0, idx - 29, col, row);
                        else if (idx >= 32 && idx <= 34)
                            addUnitEntry(1, idx - 32, col, row);
                        else if (idx >= 35 && idx <= 37)
                            addUnitEntry(2, idx - 35, col, row);
                    i++;
                }

            }

            cellW = buffer[i++];
            cellH = buffer[i++];
            int cells = cellW * cellH;
            // Integer division, so a 110 by 80 grid with cellW 4 gives stepX 27 and drops the
            // remainder; cellW or cellH of 0 throws ArithmeticException.
            stepX = 110 / cellW;
            stepY = 80 / cellH;
            byte val;
            // With the high bit set the count is the low seven bits plus 128, e.g. byte 0x85 gives
            // 133; otherwise the byte is the count itself.
            if (((val = buffer[i++]) & 0x80) != 0)
                codeCount = (val & 0x7f) + 128;
            else
                codeCount = val;
            codes = new int[codeCount];
            codeTypes = new byte[codeCount];
            for (int code = 0; code < codeCount; code++)
            {
                // Buffer bytes are signed and are not masked, so a negative lower byte
                // sign-extends over the higher bytes of the result.
                codes[code] = (buffer[i++] << 24) | (buffer[i++] << 16) | (buffer[i++] << 8) | buffer[i++];
                codeTypes[code] = buffer[i++];
            }

            frames = new byte[cells][];
            for (int f = 0; f < cells; f++)
            {
                // Signed lengths: a length byte of 128 or more is negative and array creation
                // throws NegativeArraySizeException.
                int len = buffer[i++];
                frames[f] = new byte[len];
                for (int j = 0; j < len; j++)
                    frames[f][j] = buffer[i++];

            }

            for (int h = 0; h < 10; h++)
            {
                int len = buffer[i++];
                sequences[h] = new int[len];
                sequenceLengths[h] = len;
                for (int k = 0; k < len; k++)
                    sequences[h][k] = (buffer[i++] << 24) | (buffer[i++] << 16) | (buffer[i++] << 8) | buffer[i++];

            }


            // Runs only after both grids are loaded, because matchesTile reads neighbours of every
            // cell.
            for (int row = 0; row < 80; row++)
            {
                for (int col2 = 0; col2 < 110; col2++)
                {
                    int tile = cellValue(col2, row) & 0x3f;
                    // first diagonal neighbour (1..4) that does not match this tile, 0 if all match
                    int corner = !matchesTile(col2 - 1, row - 1, tile, false) ? 1
                            : !matchesTile(col2 + 1, row - 1, tile, false) ? 2
                            : !matchesTile(col2 + 1, row + 1, tile, false) ? 3
                            : !matchesTile(col2 - 1, row + 1, tile, false) ? 4 : 0;
                    int bits = 0;
                    if (matchesTile(col2, row - 1, tile, false))
                        bits |= 1;
                    if (matchesTile(col2 + 1, row, tile, false))
                        bits |= 2;
                    if (matchesTile(col2 - 1, row, tile, false))
                        bits |= 8;
                    if (matchesTile(col2, row + 1, tile, false))
                        bits |= 4;
                    // High nibble holds the first mismatching diagonal (1 to 4), low nibble the
                    // matching sides: 1 up, 2 right, 4 down, 8 left. Example: corner 2 with up and
                    // left matching gives 0x29.
                    cellFlags2[row * 110 + col2] = (byte)((corner << 4) + bits);

                }

            }

            // These set-up calls run once per session, after the tables they may read are filled.
            GameInit.initBuffers();

            GameInit.buildRotationTable();

            GameInit.initSlots();

            GameInit.initParticles();

            GameInit.initEffects();

            loaded = true;
        }
    }

    static boolean isWalkable(int i, int cellVal)
    {
        // With i == 0 or any i from 0 to 36 the result is true whatever cellVal is; otherwise
        // cellVal 63 to 70 or 71 to 78 decides it.
        if (i == 0 || i >= 0 && i <= 36 || cellVal >= (67 - 4) && cellVal <= (67 + 3) || cellVal >= 71 && cellVal <= 78)
            return true;
        return false;
    }

    // Whether the tile at (col, row) joins a region of the given tile type; tiles with the high bit set never do.
    private boolean isCompatible(int col, int row, int tileType)
    {
        byte tile;
        // A negative byte means the high bit is set, the mark left by stampTile during a fill, so
        // filled tiles stop the recursion.
        if ((tile = tileAt(col, row)) < 0)
            return false;
        if (tileType == tile)
            return true;
        if (tileType == 11)
        {
            if (tile >= 20 && tile <= 25)
                return true;
            else
                return false;
        }
        if (tileType == 20)
        {
            if (tile == 11 || tile == 20 || tile == 24 || tile == 25)
                return true;
            else
                return false;
        }
        if (tileType == 21)
        {
            if (tile == 11 || tile == 21 || tile == 22 || tile == 23)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Recursive four-way fill; it ends because each stamped tile gets its high bit set, and its
     * depth grows with the region size.
     */
    private void fillRegion(int col, int row, long cix, boolean flag, boolean flag1)
    {
        int tileIdx = tileAt(col, row) & 0x7f;
        stampTile(tileIdx, col, row, flag, flag1);
        if (isCompatible(col - 1, row, tileIdx))
            fillRegion(col - 1, row, cix, false, flag1);
        if (isCompatible(col + 1, row, tileIdx))
            fillRegion(col + 1, row, cix, false, flag1);
        if (isCompatible(col, row - 1, tileIdx))
            fillRegion(col, row - 1, cix, false, flag1);
        if (isCompatible(col, row + 1, tileIdx))
            fillRegion(col, row + 1, cix, false, flag1);
    }

    final void applyTile(int tileIdx, int col, int row, long cix, boolean flag, boolean flag1)
    {
        // Tiles 9, 10 and 11 spread over their whole connected region; every other tile is stamped
        // at one cell.
        if (tileIdx != 11 && tileIdx != 10 && tileIdx != 9)
            stampTile(tileIdx, col, row, flag, flag1);
        else
            fillRegion(col, row, 0L, flag, flag1);
    }

    final byte tileAt(int col, int row)
    {
        // No bounds check: col must be 0 to 109 and row 0 to 79, or a neighbouring row is read or
        // the array index throws.
        return tileBytes[col + row * 110];
    }

    private byte baseTileAt(int col, int row)
    {
        return (byte)(tileAt(col, row) & 0x7f);
    }

    private void setTile(int col, int row, byte tile)
    {
        tileBytes[col + row * 110] = tile;
    }

    private void update(boolean countTick, boolean spawnExtras, boolean updateWorld)
    {
        drawPending = false;
        if (countTick)
        {
            // After 3840 ticks with no change to lastTick, state 42 is queued; lastTick must be
            // reset elsewhere to avoid this.
            if (tick - lastTick >= 3840)
                nextState = 42;
            tick++;
        }
        if (spawnExtras && activeUnits < 2)
        {
            int cellX = toCell((int)(cursor3 >> 32));
            int cellY = toCell((int)cursor3);
            int col = cellX - 5;
            int row = cellY - 7;
            // try one spot on each side of the cursor
            for (int attempt = 0; attempt < 4; attempt++)
            {
                int x;
                int y;
                if (attempt == 0)
                {
                    x = col + nextInt(11);
                    y = cellY - 10;
                } else
                if (attempt == 1)
                {
                    x = col + nextInt(11);
                    y = cellY + 10;
                } else
                if (attempt == 2)
                {
                    x = cellX - 8;
                    y = row + nextInt(15);
                } else
                {
                    x = cellX + 8;
                    y = row + nextInt(15);
                }
                // Keeps a three-cell margin from every edge, so the neighbour scans below, which
                // reach four cells from x or y, stay inside the grid.
                if (x > 2 && x < 107 && y > 2 && y < 77)
                {
                    boolean placed = false;
                    if (activeUnits < 2)
                    {
                        int side;
                        if (isSpecialTile(cellFlags(x, y), true))
                        {
                            int vert = 0;
                            int horiz = 0;
                            // Bit 7 is the farthest cell left or above, bit 0 the farthest right
                            // or below, and the centre cell is skipped, so eight bits cover
                            // offsets -4 to +4.
                            for (int i = 7, k = 0; k <= 8; k++)
                            {
                                if (k == 4)
                                    continue;
                                if (isSpecialTile(cellFlags(x - 4 + k, y), false))
                                    horiz |= 1 << i;
                                if (isSpecialTile(cellFlags(x, y - 4 + k), false))
                                    vert |= 1 << i;
                                i--;
                            }

                            // Long runs are tested before short ones, and horizontal before
                            // vertical; the first matching pattern sets the side flag (1, 4, 2 or
                            // 8).
                            if ((horiz & 0xfc) == 120)
                                side = 1;
                            else
                            if ((horiz & 0x3f) == 30)
                                side = 4;
                            else
                            if ((vert & 0xfc) == 120)
                                side = 2;
                            else
                            if ((vert & 0x3f) == 30)
                                side = 8;
                            else
                            if ((horiz & 0x78) == 48)
                                side = 1;
                            else
                            if ((horiz & 0x1e) == 12)
                                side = 4;
                            else
                            if ((vert & 0x78) == 48)
                                side = 2;
                            else
                            if ((vert & 0x1e) == 12)
                                side = 8;
                            else
                                side = 0;
                        } else
                            side = 0;
                        if (side != 0 && isAreaClear(x, y, 1) && isFreeSpace(toCellCenter(x), toCellCenter(y), 98304, null, false, false))
                        {
                            // Only two actor and two item slots exist, matching the limits of 2
                            // checked before.
                            for (int slot = 1; slot >= 0; slot--)
                                if (!actors[slot].active)
                                {
                                    actors[slot].activate(3, 3, x, y, 0, side, true, 0, 0, GameCanvas2.instance.nextInt(3));
                                    activeUnits++;
                                    placed = true;
                                    break;
                                }

                        }
                    }
                    // An item is tried only where no actor was placed at this spot.
                    if (!placed && itemCount < 2 && isMoveableTile(x, y) && isAreaClear(x, y, 0)
                            && isFreeSpace(toCellCenter(x), toCellCenter(y), 98304, null, false, false))
                    {
                        for (int slot = 1; slot >= 0; slot--)
                            if (!items[slot].active)
                            {
                                items[slot].place(cellCenter(x, y), 1 << nextInt(4), 0);
                                itemCount++;
                                break;
                            }

                    }
                }
            }

        }
        updateActors();
        resolveOverlaps(true);
        if (updateWorld)
        {
            if (!drawPending)
            {
                for (int unit = 0; unit < unitCount; unit++)
                    if (++ages[unit] >= 2560)
                    {
                        int damage = applyDamage(unit, false, true);
                        Effects.playEffect(52, 0, 0L, ((Hero) (player)).heroId, 2000, damage);
                    }

                if (tick >= limit)
                    spawnUnit(true);
                if (unitCount < lookupValue(21, level, 8))
                    spawnUnit(true);
            }
            // msgBase -1 means a message was just dropped; one update passes before the next is
            // shown.
            if (msgBase == -1)
            {
                msgBase = 0;
            } else
            if (count > 0)
            {
                if (msgBase == 0)
                {
                    if (armed)
                    {
                        msgBase = clock.getElapsed();
                        inTick = false;
                        ScrollingText text;
                        if ((text = currentFont()) != null)
                            text.setText(TextBuilder.getTitleText());
                    }
                } else
                {
                    int elapsed;
                    // The message is drawn from 300 to 2300 after it starts and removed at 2600;
                    // between 2300 and 2600 nothing changes.
                    if ((elapsed = clock.getElapsed() - msgBase) >= 300 && elapsed <= 2300)
                    {
                        if (!inTick)
                        {
                            markDirty(true);
                            inTick = true;
                        }
                    } else
                    if (elapsed >= 2600)
                    {
                        // drop the oldest message
                        for (int l = 1; l < count; l++)
                        {
                            msgTexts[l - 1] = msgTexts[l];
                            kinds[l - 1] = kinds[l];
                        }

                        // Clearing the last slot releases the string and leaves count slots in
                        // use.
                        msgTexts[count - 1] = null;
                        count--;
                        msgBase = -1;
                    }
                }
            }
            updateCamera();
        }
    }
}
