import java.io.DataInputStream;

public final class GameCanvas2
        implements Runnable {

    boolean running;
    private boolean drawing;
    protected Screen display;
    private DataInputStream input;
    private boolean chunkPending;
    private boolean flagX;
    private boolean flagY;
    private boolean flagZ;
    private boolean flagA;
    private boolean flagB;
    private long frameStart;
    private long inputReleased;
    private long elapsed2;
    int[] counts;
    private int[] colBuffer;
    private Clock clock2;
    int state;
    private int nextState;
    boolean[] optionFlags;
    private boolean flagF;
    StringBuffer buffer2;
    Unit[] effects;
    Player player;
    int scoreBase;
    byte[][] mapData;
    int tick;
    private boolean drawPending;
    final Clock clock;
    int levelType;
    int orderReward;
    int comboReward;
    int levelIndex;
    int cameraZoom;
    int selectedSlot;
    private int selectedIndex;
    int baseOffset;
    int[] enemyX;
    int roundNumber;
    int saveMoney2;
    int comboCount2;
    int roundNumber2;
    public int frameCount;
    Board board;
    int cameraX;
    int cameraY;
    int cameraMode;
    private int fromX;
    private int fromY;
    int smoothX;
    int smoothY;
    private int timerX;
    private int timerY;
    private int prevToX;
    private int prevToY;
    private int toX;
    private int toY;
    private int anchorX;
    int anchorY;
    int viewX;
    int viewY;
    int[] randomA;
    boolean bonusOn;
    private boolean[] laneFlags;
    int lastIndex;
    int level;
    int saveMoney;
    int comboCount;
    int lastTick;
    private boolean finished;
    int[] counters;
    int[][] sequences;
    int[] sequenceLengths;
    public int levelA;
    public int levelB;
    private long lastKey;
    boolean wonFlag;
    private static int[] thresholds = {
            853, 1706
    };
    private byte[][] header;
    byte[][] maskA;
    byte[][] colTable;
    byte unitCount;
    byte[] cellFlags;
    byte[] cellValues;
    int[] ages;
    private int lastActionTime;
    private int lastHashTime;
    private int lastHash;
    private int limit;
    byte attemptCount;
    Unit[] units;
    boolean firstRun;
    private long cameraTick;
    long cursor3;

    final void updateSmoothing() {
        // Ease the smoothed coordinates towards the anchor (8.8 fixed point).
        smoothX = (anchorX << 8) + ((smoothX - (anchorX << 8)) * 110 >> 8);
        // Same easing as X but keeps 130/256 of the gap per call, so Y settles more slowly than X.
        smoothY = (anchorY << 8) + ((smoothY - (anchorY << 8)) * 130 >> 8);
        // A second easing stage chases the already smoothed value, giving a two-pole lag instead
        // of a single exponential step.
        fromX = smoothX + ((fromX - smoothX) * 110 >> 8);
        fromY = smoothY + ((fromY - smoothY) * 130 >> 8);
        // The 8.8 values are scaled by 42 and 83 here, so a one-unit move of the anchor shifts the
        // view by 42/256 and 83/256 pixels respectively.
        int sx = 10240 + 42 * fromX + 512;
        int sy = 13312 + 83 * fromY;
        int constX = 3712;
        int constY = 8064;
        sx += constX;
        sy += constY;
        // When a timer runs out, pick a new random jitter target.
        timerX -= 15;
        // Each call drops the timer by 15 from 90, so a new X target is picked on every seventh
        // call.
        if (timerX < 0) {
            timerX = 90;
            prevToX = toX;
            // readBits(12) gives 0..4095; modulo 1024 minus 512 keeps the target in -512..511,
            // which is at most two pixels after the final shift.
            toX = readBits(12) % 1024 - 512;
        }
        timerY -= 15;
        if (timerY < 0) {
            timerY = 90;
            prevToY = toY;
            toY = readBits(12) % 1024 - 512;
        }
        // Blend from the previous jitter target to the current one.
        int f = ease(timerX, 255);
        int jitterX = prevToX + ((toX - prevToX) * f >> 8);
        int f2 = ease(timerY, 255);
        int jitterY = prevToY + ((toY - prevToY) * f2 >> 8);
        sx += jitterX;
        sy += jitterY;
        // The 8.8 sum is turned into whole pixels here; everything above stays in fixed point to
        // keep sub-pixel motion.
        viewX = sx >> 8;
        viewY = sy >> 8;
    }

    // Tries up to three random slots and takes a free one that lies at least 5 away from every occupied slot.
    final void fillSlot(int flags) {
        int iterations = 0;
        int strayMask = 0;
        // The mask records which of the four slots were drawn, so the loop also stops once every
        // slot has been seen, although at most three draws happen anyway.
        while (strayMask != 0xF && iterations < 3) {
            int candidate = readBits(2);
            strayMask |= 1 << candidate;
            ++iterations;
            if (enemyX[candidate] == 0) {
                int minDist = Integer.MAX_VALUE;
                for (int row = 4; --row >= 0; ) {
                    if (row != candidate && randomA[row] != 0) {
                        // The slot position is baseOffset + (candidate + 1) * 13 + 41; for
                        // candidate 0 that is baseOffset + 54. The occupied distance is measured
                        // against this position.
                        minDist = min(abs(randomA[row]
                                        - (baseOffset + ((candidate + 1) * 13 + 31 + 10))),
                                minDist);
                    }
                }
                if (minDist >= 5) {
                    // Bit 16 marks the slot as taken, so even a zero flags value leaves enemyX
                    // non-zero and the slot counts as occupied.
                    enemyX[candidate] = 0x10000 | flags;
                    randomA[candidate] = baseOffset + ((candidate + 1) * 13 + 31 + 10);
                    return;
                }
            }
        }
    }

    final int getScoreFlag() {
        return saveMoney;
    }

    final void resetCounters() {
        this.level = 0;
        this.saveMoney = 0;
        this.comboCount = 0;
        this.lastTick = 0;
        for (int ai = 0; ai < 7; ai++) {
            this.counters[ai] = 0;
        }
        if (this.player != null && this.player.active) {
            this.player.deactivate();
        }
        this.unitCount = 0;
        this.lastActionTime = 0;
        this.attemptCount = 0;
    }

    final boolean isFinished() {
        // Finished once the money reaches the weight stored for the current level in column 7 of
        // table 21.
        if (this.saveMoney >= this.getWeight(this.level)) {
            return true;
        }
        return false;
    }

    public final boolean isDone() {
        return this.finished;
    }

    final int getWeight(int i) {
        return tileAt(21, i, 7);
    }

    private void playSetA() {
        this.playStep(81);
        this.playStep(82);
        this.playStep(83);
        this.playStep(84);
    }

    private void playSetB() {
        this.playStep(85);
        this.playStep(86);
        this.playStep(87);
        this.playStep(88);
    }

    final void playSequence() {
        // Levels 5 and 6 replay the level 1 and 2 steps before their own set, so higher levels
        // build on the lower layouts.
        switch (this.level) {
            default:
                break;
            case 2: {
                this.playStep(80);
                break;
            }
            case 1: {
                this.playStep(79);
                break;
            }
            case 3: {
                this.playSetB();
                break;
            }
            case 4: {
                this.playSetA();
                break;
            }
            case 5: {
                this.playStep(79);
                this.playStep(80);
                this.playSetB();
                break;
            }
            case 6: {
                this.playStep(79);
                this.playStep(80);
                this.playSetA();
                break;
            }
            case 0: {
                break;
            }
        }
    }

    private void fillRect(int x1, int y1, int x2, int y2, byte value) {
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                // Floor tiles are never overwritten, so rectangles only paint over non-floor
                // cells.
                if (this.isFloorTile(x, y)) continue;
                this.setTile(x, y, value);
            }
        }
    }

    private void playStep(int step) {
        // Step numbers start at 79, so 79 indexes row 0 of the sequence tables.
        int count = this.sequenceLengths[step - 79];
        for (int i = 0; i < count; ++i) {
            int code;
            int cityA;
            int num2A;
            int cityB;
            int num2B;
            // Each entry packs x1, y1, x2, y2 into one byte each.
            cityA = (code = this.sequences[step - 79][i]) >> 24;
            num2A = code >> 16 & 0xFF;
            cityB = code >> 8 & 0xFF;
            num2B = code & 0xFF;
            if (step == 80) {
                // Step 80 draws a framed box: horizontal edges use value 2, vertical edges value
                // 1, and the inside is filled with 67.
                this.fillRect(cityA + 1, num2A, cityB - 1, num2A, (byte) 2);
                this.fillRect(cityA + 1, num2B, cityB - 1, num2B, (byte) 2);
                this.fillRect(cityA, num2A + 1, cityA, num2B - 1, (byte) 1);
                this.fillRect(cityB, num2A + 1, cityB, num2B - 1, (byte) 1);
                this.fillRect(cityA + 1, num2A + 1, cityB - 1, num2B - 1, (byte) 67);
                continue;
            }
            if (step == 79) {
                // A plain strip gets value 2 when it is wider than it is tall, and 1 otherwise.
                this.fillRect(cityA, num2A, cityB, num2B, cityB - cityA > num2B - num2A ? (byte) 2 : 1);
                continue;
            }
            if (step == 82 || step == 86 || step == 84 || step == 88) {
                byte byA;
                byte byB;
                if (step == 82 || step == 86) {
                    byA = 74;
                    byB = 72;
                } else {
                    byA = 71;
                    byB = 73;
                }
                for (int j = num2A; j <= num2B; ++j) {
                    int n;
                    // Odd rows start one cell to the right, so the two values alternate in a
                    // checker pattern.
                    for (int k = n = cityA + ((j & 1) != 0 ? 1 : 0); k <= cityB; ++k) {
                        byte aByte = (k - n & 1) == 0 ? byA : byB;
                        // The last column is written only when it would get the second value, so
                        // the first value never ends a row.
                        if (k != cityB || k == cityB && aByte == byB) {
                            this.setTile(k, j, aByte);
                        }
                    }
                }
                continue;
            }
            byte byA;
            byte byB;
            if (step == 81 || step == 85) {
                byA = 75;
                byB = 77;
            } else {
                byA = 78;
                byB = 76;
            }
            for (int j = cityA; j <= cityB; ++j) {
                int n;
                // This is the same checker pattern with the axes swapped: the alternation runs
                // along y for each column.
                for (int k = n = num2A + ((j & 1) != 0 ? 1 : 0); k <= num2B; ++k) {
                    byte aByte = (k - n & 1) == 0 ? byA : byB;
                    if (k != num2B || k == num2B && aByte == byB) {
                        this.setTile(j, k, aByte);
                    }
                }
            }
        }
    }

    final int getLastIndex() {
        // Zero means no index is stored, so the player's kind is returned instead; stored values
        // are offset by one.
        if (this.lastIndex == 0) {
            return this.player.kind;
        }
        return this.lastIndex - 1;
    }

    static int sumPrefix(int[] ints, int steps, int n) {
        for (int i = 0; i <= steps; ++i) {
            // MIN_VALUE entries are skipped as blanks. The bound is inclusive, so steps + 1
            // elements are read.
            if (ints[i] == Integer.MIN_VALUE) continue;
            n += ints[i];
        }
        return n;
    }

    final int getLevel(boolean fin) {
        int n2;
        int n3;
        int n;
        if (this.levelA < 7) {
            n3 = this.tileAt(21, this.levelA, 13);
        } else {
            // This fixed packed value stands in for levelA 7 and above, which are not in table 21.
            n3 = 136942619;
        }
        // Three bits per sub-level.
        for (n2 = 7, n = 0; n < this.levelB; ++n) {
            n2 <<= 3;
        }
        // For example, with levelB 2 the mask is 7 << 6 = 448, and the field read is bits 6..8.
        n3 = (n3 & n2) >> this.levelB * 3;
        // Values 4..7 mean the same sub-level with a finished bit set; fin removes that bit.
        if (fin && n3 >= 4) {
            return n3 - 4;
        }
        return n3;
    }

    private void updateState() {
        int cityA;
        int cityB;
        if (this.levelA < 7) {
            cityA = this.tileAt(21, this.levelA, 11);
            cityB = this.tileAt(21, this.levelA, 12);
        } else {
            cityA = 0x3D;
            cityB = 0x1D;
        }
        long l = this.levelKey(cityA, cityB);
        // The heavy reload runs only when the level key changes, so repeated calls for the same
        // level just refresh the text and the win flag.
        if (this.lastKey != l) {
            GameInit.beginReload();
            this.clearActors();
            this.flushQueue();
            this.clearBlocks();
            this.clearItems();
            this.cameraTick = 0L;
            this.moveCursor(l);
            this.updateViewport();
            this.markDirty();
            GameInit.endReload();
            this.lastKey = l;
        }
        Label font;
        if ((font = this.currentFont()) != null) {
            font.setText(TextBuilder.getDifficultyName());
        }
        // A raw field value of 4 or more, with the finished bit, marks the level as won.
        if (this.getLevel(false) >= 4) {
            this.wonFlag = true;
        }
        this.refresh(true);
    }

    private void initState() {
        this.wonFlag = false;
        this.lastKey = 0L;
        this.firstRun = true;
        this.clock.resume();
        this.drainList();
        this.updateState();
    }

    final void updateUnits() {
        for (int i = 0; i < this.unitCount; ++i) {
            Unit h2 = this.units[i];
            switch (this.state) {
                default:
                    break;
                case 5: {
                    // Only units near the player react.
                    if (h2.posX - 49152 <= this.player.posX
                            && h2.posX + 49152 >= this.player.posX
                            && h2.posY - 49152 <= ((Actor) this.player).posY
                            && h2.posY + 49152 >= ((Actor) this.player).posY) {
                        if (h2.kind - 6 == this.player.kind) {
                            // A 2000 ms cooldown since the last action stops one unit from
                            // triggering twice in a row.
                            if (this.clock.getElapsed() - this.lastActionTime > 2000) {
                                int n = h2.getIndex();
                                this.selectedIndex = n;
                                this.levelType = this.cellValues[n];
                                if (this.level == 6) {
                                    // Level 6 is treated as level 5 for this index.
                                    this.levelIndex = this.level - 1;
                                } else {
                                    this.levelIndex = this.level;
                                }
                                // Zoom starts at 720 for ages up to 853 and falls linearly to 240
                                // at age 2559; for example, age 1706 gives 240 + 480 * 853 / 1706
                                // = 480. Beyond that age the value drops below 240.
                                this.cameraZoom = 240 + 480 * (1706 - max(0, this.ages[n] - 853)) / 1706;
                                int n3 = typeToGroup(this.cellValues[n]);
                                byte byA = this.cellFlags[n];
                                byte byB = this.maskA[n3][byA];
                                byte byC = this.colTable[n3][byA];
                                int nInt = byB;
                                int nInt2 = byC;
                                // Search outwards ring by ring for the nearest floor tile.
                                int radius = 1;
                                int cNum;
                                // This loop has no bound: it ends only if some ring holds a floor
                                // tile.
                                while (true) {
                                    if (this.isFloorTile(nInt - radius, nInt2)) {
                                        cNum = this.tileSlot(nInt - radius, nInt2);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt + radius, nInt2)) {
                                        cNum = this.tileSlot(nInt + radius, nInt2);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt, nInt2 - radius)) {
                                        cNum = this.tileSlot(nInt, nInt2 - radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt, nInt2 + radius)) {
                                        cNum = this.tileSlot(nInt, nInt2 + radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt - radius, nInt2 - radius)) {
                                        cNum = this.tileSlot(nInt - radius, nInt2 - radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt - radius, nInt2 + radius)) {
                                        cNum = this.tileSlot(nInt - radius, nInt2 + radius);
                                        break;
                                    }
                                    if (this.isFloorTile(nInt + radius, nInt2 + radius)) {
                                        cNum = this.tileSlot(nInt + radius, nInt2 + radius);
                                        break;
                                    }
                                    if (!this.isFloorTile(nInt + radius, nInt2 - radius)) {
                                        radius++;
                                        continue;
                                    }
                                    cNum = this.tileSlot(nInt + radius, nInt2 - radius);
                                    break;
                                }
                                this.selectedSlot = cNum;
                                this.drawPending = true;
                                this.nextState = 0x29;
                                return;
                            }
                        } else {
                            // Repeat the message only for another unit or after a pause.
                            int n = h2.posX << 16 | h2.posY;
                            if (n != this.lastHash || this.clock.getElapsed() - this.lastHashTime > 4600) {
                                this.lastHashTime = this.clock.getElapsed();
                                this.lastHash = n;
                                this.addMessage(getString(119), typeToGroup(this.cellValues[h2.getIndex()]));
                            }
                        }
                    }
                }
            }
        }
    }

    private void syncUnits() {
        for (int i = 0; i < this.unitCount; ++i) {
            int n = typeToGroup(this.cellValues[i]);
            byte byB = this.cellFlags[i];
            this.units[i].init(n + 6, this.maskA[n][byB], this.colTable[n][byB], i);
            this.units[i].setIndex(i);
        }
    }

    final void spawnUnits() {
        int cNum = tileAt(21, this.level, 8);
        for (int i = 0; i < cNum; ++i) {
            this.spawnUnit(false);
        }
    }

    final void clearUnits() {
        for (int i = 0; i < 5; ++i) {
            if (this.units[i].active) {
                this.units[i].deactivate();
            }
        }
        this.unitCount = 0;
    }

    private void addUnitEntry(int group, int index, byte x, byte y) {
        int o = 0;
        for (int m = 0; m < index; ++m) {
            o += this.header[group][m];
        }
        for (; this.maskA[group][o] != -1; ++o) {
        }
        this.maskA[group][o] = x;
        this.colTable[group][o] = y;
    }

    final int countUnitsOfType(int inType) {
        int count = 0;
        for (int k = 0; k < this.unitCount; ++k) {
            if (typeToGroup(this.cellValues[k]) != inType) continue;
            ++count;
        }
        return count;
    }

    final void spawnUnit(boolean stageSpawn) {
        int n;
        // After 1280 ticks without a reset of lastTick the cap rises to 5; level 0 waits until
        // three attempts are done first.
        int n2 = this.tick > this.lastTick + 3840 - 2560
                && (this.level != 0 || this.level == 0 && this.attemptCount >= 3) ? 5 : tileAt(21, this.level, 9);
        if (this.unitCount < n2) {
            if (this.level == 0 && this.attemptCount < 3) {
                // The first three units of level 0 come in a fixed order of types 0, 2, 1, then
                // the rest are random.
                n = this.attemptCount == 0 ? 0 : (this.attemptCount == 1 ? 2 : 1);
            } else {
                int roll = randomInt(100);
                n = 0;
                // Columns 1..7 of table 21 hold rising cumulative thresholds, and the type is how
                // many of them the 0..99 roll has passed.
                for (int jj = 0; jj <= 6 && roll >= this.tileAt(21, this.level, jj + 1); ++jj) {
                    ++n;
                }
            }
            byte n3 = typeToGroup(n);
            // Higher levels unlock more entries of the group: one header block per two levels, up
            // to three blocks.
            int n4 = clamp(this.level / 2, 0, 2);
            int mm = 0;
            for (int m = 0; m <= n4; ++m) {
                mm += this.header[n3][m];
            }
            // Pick a random unused entry of the group that is not right next to the player.
            int o = -1;
            // This keeps drawing until a free entry lies more than 5 cells from the player on some
            // axis; if every entry is excluded it never returns.
            while (true) {
                int n11 = randomInt(mm);
                boolean bl = false;
                int k = 0;
                while (k < this.unitCount) {
                    if (typeToGroup(this.cellValues[k]) == n3 && this.cellFlags[k] == n11) {
                        bl = true;
                        break;
                    }
                    ++k;
                }
                if (!bl && (abs(this.maskA[n3][n11] - this.playerCellX()) > 5 || abs(this.colTable[n3][n11] - this.playerCellY()) > 5)) {
                    o = n11;
                }
                if (o != -1) break;
            }
            byte byA = (byte) o;
            this.cellFlags[this.unitCount] = byA;
            this.cellValues[this.unitCount] = (byte) n;
            this.ages[this.unitCount] = 0;
            byte cell = this.maskA[n3][byA];
            byte cellB = this.colTable[n3][byA];
            this.units[this.unitCount].init(n3 + 6, cell, cellB, this.unitCount);
            ++this.unitCount;
            if (stageSpawn) {
                TextBuilder.lookupString(getString(n3 + 142));
                TextBuilder.replacePlaceholder(this.buffer2, 0, getString(cell >= 40 && cell <= 70 && cellB >= 25 && cellB <= 55 ? 137 : (cell <= 40 && !crossesLine(cell, cellB, 0, 0, 40, 25) && crossesLine(cell, cellB, 0, 80, 40, 55) ? 141 : (cell >= 70 && !crossesLine(cell, cellB, 70, 25, 110, 0) && crossesLine(cell, cellB, 70, 55, 110, 80) ? 139 : (cellB <= 25 ? 138 : 140)))));
                this.addMessage(this.buffer2.toString(), n3);
            }
        }
        n = this.tick > this.lastTick + 3840 - 2560 ? 1 : 0;
        // The next spawn comes 16 * (base + 0..10) ticks later, three times sooner once the idle
        // threshold is passed.
        this.limit = this.tick + 16 * (tileAt(21, this.level, 10) + randomInt(11)) / (n != 0 ? 3 : 1);
    }

    final int getUnitLevel(int idx) {
        int n = this.ages[idx];
        int n2 = 1;
        // Ages of 853 and 1706 raise the level to 2 and 3; this matches the zoom ramp above.
        for (int i = 0; i < 2 && n >= thresholds[i]; ++i) {
            n2++;
        }
        return n2;
    }

    static byte typeToGroup(int group) {
        byte by;
        switch (group) {
            default: {
                by = 2;
                break;
            }
            case 2:
            case 5: {
                by = 1;
                break;
            }
            case 0:
            case 3: {
                by = 0;
                break;
            }
        }
        return by;
    }

    private int applyDamage(int idx, boolean castle, boolean angry) {
        int n;
        if (castle) {
            ++this.attemptCount;
            n = this.orderReward;
            this.comboCount += this.comboReward;
        } else {
            // A failed delivery costs 450..750 in steps of 50.
            n = -(9 + randomInt(7)) * 50;
        }
        if (angry && !castle) {
            byte byA = typeToGroup(this.cellValues[idx]);
            this.addMessage(getString(120), byA);
        }
        // Remove the unit and move the freed one to the end of the pool.
        Unit h2 = this.units[idx];
        if (h2.active) {
            h2.deactivate();
        }
        // Later entries move down one place so the arrays stay packed in 0..unitCount-1, and each
        // unit's stored index is updated to its new place.
        for (int i = idx + 1; i < this.unitCount; ++i) {
            this.ages[i - 1] = this.ages[i];
            this.cellFlags[i - 1] = this.cellFlags[i];
            this.cellValues[i - 1] = this.cellValues[i];
            this.units[i - 1] = this.units[i];
            this.units[i - 1].setIndex(i - 1);
        }
        // The removed Unit object is put back at the end, so the pool keeps every instance for
        // reuse.
        this.units[this.unitCount - 1] = h2;
        --this.unitCount;
        this.saveMoney += n;
        return n;
    }
}
