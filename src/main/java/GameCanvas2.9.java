import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 implements Runnable {
    private boolean active;
    private boolean visible;
    __Entry entry;
    static GameCanvas2 instance;
    protected Display display;
    public MidiPlayer midiPlayer;
    int[] progress;
    private boolean loaded;
    private boolean suspended;
    private boolean dirty;
    int mode;
    private long startTime;
    private long lastTime;
    private long frameTime;
    int[] values;
    private int[] rowData;
    private int[] colData;
    private ElapsedTimer timer;
    private int nextState;
    private Stage stage;
    final long seed;
    final int baseHeight;
    final int maxSlots;
    private Hero firstEntity;
    private Hero[] entityPool;
    Graphics graphics;
    StringBuffer textBuffer;
    boolean gameLoaded;
    boolean gameSaved;
    int menuIndex;
    final byte[] levelData;
    Player2 player;
    private byte[] saveData;
    final byte[] tileMap;
    final byte[] tileFlags;
    int score;
    int[] counters;
    private int phase;
    Effects[] effects;
    int activeEffects;
    boolean levelDone;
    private int bitBuffer;
    private int bitPos;
    private int offsetY;
    private int offsetX;
    private int[] slotModes;
    private long[] timestamps;
    private long[] packedCells;
    private int[] slotTints;
    private int busyTimer;
    final ElapsedTimer renderer;
    int levelType;
    int scoreBase;
    int roundNumber;
    int levelIndex;
    int timeLimit;
    boolean timeUp;
    int movesLeft;
    int hoverSlot;
    int prevHover;
    int originX;
    int originY;
    int baseOffset;
    int[] enemyX;
    int pendingScore;
    int bonusCount;
    int selectionRow;
    boolean selectionDir;
    int selectionKey;
    private byte[] tileCache;
    int remaining;
    int targetCount;
    int lastSlot;
    int clearTick;
    int slotPhase;
    int attemptsLeft;
    int spawnCount;
    int[] slotX;
    int[] slotY;
    int[] slotTimes;
    int centerX;

    // Pushes overlapping players apart until no pair collides any more.
    private void resolveOverlaps(boolean checkSettled) {
        boolean changed = true;
        int bumps = 0;
        // Any collision restarts the whole scan from the first entity, so each pass ends at the
        // first overlapping pair; after 20 bumps both players are bounced as well so the loop can
        // make progress.
        while (changed) {
            changed = false;
            Hero cur = firstEntity;
            while (cur != null && !changed) {
                if (cur.kind >= 0 && cur.kind <= 4) {
                    Player2 pa = (Player2) cur;
                    Hero other = cur.next();
                    while (other != null && !changed) {
                        if (other.kind >= 0 && other.kind <= 4) {
                            Player2 pb = (Player2) other;
                            int dx = abs((int) (pa.position >> 32) - (int) (pb.position >> 32)),
                                    dy = abs((int) pa.position - (int) pb.position);
                            // The cheap box test on the high and low halves of the packed position
                            // gates the collides calls, which run both ways since collision may
                            // not be symmetric.
                            boolean prox = dx <= 125000 && dy <= 125000,
                                    coll = prox && (pa.collides(pb) || pb.collides(pa));
                            if (coll) {
                                changed = true;
                                if (!pa.settled) pa.settle();
                                if (!pb.settled) pb.settle();
                                bumps++;
                                if (bumps > 20) {
                                    pa.bounce();
                                    pb.bounce();
                                }
                            }
                        }
                        other = other.next();
                    }
                }
                cur = cur.next();
            }
        }
        // Players that never collided are finished here, so every player in kinds 0 to 4 leaves
        // this method settled one way or the other.
        for (Hero cur = firstEntity; cur != null; cur = cur.next()) {
            if (cur.kind >= 0 && cur.kind <= 4) {
                Player2 p = (Player2) cur;
                if (!p.settled) p.finish();
            }
        }
        // The recursive call passes false, so the stop and re-resolve happen at most once per
        // outer call.
        if (checkSettled && player.settled) {
            player.stop();
            resolveOverlaps(false);
        }
    }

    private void playEffect(int tileType, int cellX, int cellY, boolean withSound, boolean withFx) {
        // ORing in -128 sets the sign bit of the stored tile byte while keeping the type in the
        // low bits.
        byte tile = (byte) (tileType | -128);
        tileAt(cellX, cellY, tile);
        markCell(cellX, cellY);
        if (withFx) {
            int base = 0, ext = 0;
            // Types 1 to 11 take effect values from row tileType - 1 of table 12, types 20 to 25
            // share row 11; any other type spawns the effect with base 0 plus 64.
            if (tileType >= 1 && tileType <= 11) {

                int idx = 12, i = tileType - 1, j = 1;
                base = tileAt(idx, i, j);
                idx = 12;
                i = tileType - 1;
                j = 2;
                ext = tileAt(idx, i, j);
                if (withSound) {
                    int score = -5;
                    long pos = cellCenter(cellX, cellY);
                    moveToward(score, pos);
                }
            } else if (tileType >= 20 && tileType <= 25) {
                int idx = 12, i = 11, j = 1;
                base = tileAt(idx, i, j);
                idx = 12;
                i = 11;
                j = 2;
                ext = tileAt(idx, i, j);
            }
            int tile2 = base + 64, ext2 = ext;
            long pos = cellCenter(cellX, cellY);
            Effects.spawn(tile2, 0, 0L, pos, ext2, ElapsedTimer.nextRandom());
            // Type 4 adds three extra effects of kind 51 at the same cell centre.
            if (tileType == 4) {
                pos = cellCenter(cellX, cellY);
                for (int i = 0; i < 3; i++) {
                    tile2 = 51;
                    int dir = Effects.randomValue(),
                            sp = Effects.randomValue(),
                            timer = Effects.randomValue();
                    Effects.spawn(tile2, dir, 0L, pos, sp, timer);
                }
            }
        }
    }

    // Bit 1 up, 2 right, 4 down, 8 left; diagonal keys count only when diagonals is set.
    final int readDirections(boolean diagonals) {
        int dirs = 0;
        // The && and || mix groups as (diagonals && 7) || 8 || (diagonals && 9), so the plain key
        // always counts and the corner keys only with diagonals; the first test assigns instead of
        // ORing because dirs is still zero.
        if (diagonals && instance.isKeyHeld(55) || instance.isKeyHeld(56) || diagonals && instance.isKeyHeld(57)) {
            dirs = 4;
        }
        // This one line calls isKeyHeld on this object rather than instance, unlike its
        // neighbours.
        if (diagonals && isKeyHeld(49) || instance.isKeyHeld(50) || diagonals && instance.isKeyHeld(51)) {
            dirs |= 1;
        }
        if (diagonals && instance.isKeyHeld(51) || instance.isKeyHeld(54) || diagonals && instance.isKeyHeld(57)) {
            dirs |= 2;
        }
        if (diagonals && instance.isKeyHeld(49) || instance.isKeyHeld(52) || diagonals && instance.isKeyHeld(55)) {
            dirs |= 8;
        }
        return dirs;
    }

    static boolean isPaused2() {
        return instance.isInputBitSet(8) || instance.isKeyHeld(53);
    }

    // Writes the amount right-aligned into cs with thousands separators; returns the first used index.
    final int formatCash(int amount, char[] cs, boolean withSign) {
        char separator = getText(118).charAt(0);
        // abs of Integer.MIN_VALUE stays negative, so that amount would print only the sign and
        // symbol.
        int value = abs(amount);
        int digits = 0;
        int pos = cs.length;
        // Zero still gets one digit, because the loop below only writes while value is above zero.
        if (value == 0) {
            pos--;
            cs[pos] = '0';
        }
        for (; value > 0; value /= 10) {
            // A separator goes in before every fourth, seventh, and later digit counting from the
            // right, so 1234567 becomes $1,234,567 with the separator taken from text 118.
            if (digits != 0 && digits % 3 == 0) {
                pos--;
                cs[pos] = separator;
            }
            digits++;
            pos--;
            cs[pos] = (char) (48 + value % 10);
        }
        // cs must hold the digits, separators, the dollar sign and an optional sign; otherwise the
        // index goes below zero.
        pos--;
        cs[pos] = '$';
        if (amount < 0) {
            pos--;
            cs[pos] = '-';
        } else if (withSign) {
            pos--;
            cs[pos] = '+';
        }
        return pos;
    }

    private void resetState() {
        MidiPlayer.stopTrack();
        phase = 0;
        progress[0] = 3;
        progress[1] = 1;
    }

    private boolean isFirstPhase() {
        return phase == 1;
    }

    private boolean isLongPhase() {
        return phase > 1 && getElapsedTime() > 1000;
    }

    private void advancePhase() {
        // The second progress entry counts only the first two phase steps.
        if (phase < 2) progress[1]++;
        phase++;
    }

    private void updatePhase() {
        // Phase 1 saves both slots once; later phases switch state to 45 only after a second has
        // elapsed.
        if (isFirstPhase()) {
            gameLoaded = true;
            saveGameData("gamedata");
            saveGameData("emmagf");
        } else if (isLongPhase()) nextState = 45;
        advancePhase();
    }

    // Takes n bits from the random bit buffer, refilling it when it runs out.
    final int readBits(int n) {
        // n must stay below 32 or the mask overflows; with bitPos 28 and n 5, three old bits are
        // read and bitPos ends at 2.
        int mask = (1 << n) - 1;
        int result = (bitBuffer >> bitPos) & mask;
        if (bitPos + n > 31) {
            // When fewer than n bits remain, the low bits of the fresh word are ORed in above...
            // actually into the low bits of result, so the old and new bits overlap rather than
            // concatenate; bitPos becomes the count of bits taken from the new word.
            bitBuffer = ElapsedTimer.nextRandom();
            bitPos = n - (31 - bitPos);
            result |= bitBuffer & ((1 << bitPos) - 1);
        } else bitPos += n;
        return result;
    }

    final void flushQueue() {
        while (activeEffects != 0) effects[0].release();
        Effects.queued = 0;
    }

    static int nextRandom() {
        return ElapsedTimer.nextRandom();
    }

    final void paintSlots(Graphics graphics, int x, int y, int w, int h, boolean fresh) {
        GameEngine.canvas.saveClip(graphics);
        GameEngine.clipRect(graphics, x, 0, w, 320);
        for (int i = 0; i < 10; i++) {
            switch (slotModes[i]) {
                case 1:
                    long cellPos = packedCells[i];
                    int cx = (int) (cellPos >> 32), cy = (int) cellPos;
                    int drawX = projectX(0, cx - offsetX),
                            drawY = projectY(0, cy - offsetY);
                    // Only on fresh frames does the target move and the drawn position step toward
                    // it.
                    if (fresh) {
                        long target = packCell(drawX, drawY);
                        timestamps[i] = moveToward(target, timestamps[i]);
                        packedCells[i] = target;
                    }
                    GameEngine.drawSprite(graphics, 62, fromFixed((int) (timestamps[i] >> 32)), fromFixed((int) timestamps[i]), slotTints[i]);
                    int sx = fromFixed((int) (timestamps[i] >> 32)), sy = fromFixed((int) timestamps[i]);
                    // A sprite that leaves the 260 by 340 area on any side frees its slot.
                    if (sy > 340 || sx > 260) slotModes[i] = 0;
                    if (sx < 0 || sy < 0) slotModes[i] = 0;
                    break;
            }
        }
        GameEngine.canvas.restoreClip(graphics);
    }

    public final boolean isBusy() {
        return busyTimer != 0;
    }

    private int computeHeight() {
        // Shift binds looser than addition, so the whole sum is shifted: levelIndex 4 gives (20 +
        // 10) << 4 = 480, while level 9 is fixed at 720.
        return levelIndex == 9 ? 720 : 20 + ((levelIndex / 2) * 5) << 4;
    }

    private void startBusy() {
        renderer.pause();
        busyTimer = 3;
    }

    private void setupLevel() {
        hoverSlot = -1;
        prevHover = baseOffset = scoreBase = 0;
        switch (levelType) {
            case 0:
                timeLimit = 50 * tileAt(20, levelIndex, 0);
                GameInit.setupType0();
                return;
            case 1:
                timeLimit = 50 * tileAt(16, levelIndex, 0);
                GameInit.instance.setupType1();
                return;
            case 2:
                timeLimit = 50 * tileAt(18, levelIndex, 0) + (1 + levelIndex / 2) * 50;
                GameInit.setupType2();
                return;
            case 3:
                timeLimit = 50 * tileAt(19, levelIndex, 0);
                GameInit.setupType3();
                return;
            case 4:
                timeLimit = 50 * tileAt(15, levelIndex, 0);
                GameInit.setupType4();
                return;
            case 5:
                timeLimit = tileAt(17, levelIndex, 0) * 50;
                GameInit.setupType5();
                return;
        }
    }

    public final void updateAll() {
        Hero cur = firstEntity;
        while (cur != null) {
            Hero next = cur;
            cur = cur.next();
            // next is read before releasing, so the walk survives removal; kinds 9, 12 and 17 are
            // kept.
            if (next.kind != 9 && next.kind != 12 && next.kind != 17) next.release();
        }
    }

    final void nextTurn() {
        hoverSlot = -1;
        prevHover = baseOffset;
        movesLeft--;
        roundNumber++;
        int x = 72 + ((instance.comboCount + instance.roundNumber - 1) * 10);
        Effects.spawn(68, 0, 0L, packCell(instance.originX + toFixed2(x), instance.originY + toFixed2(34)), 0, 0);
        Effects.queued++;
    }

    final void addScore(long pos, int value) {
        int points = value * 5;
        scoreBase += points;
        Effects.showScore((int) (pos >> 32), (int) pos, points);
    }

    final void applyBonus() {
        int sum = 0;
        // A bonus fires when baseOffset - 3 is a multiple of 720 / (count + 1), so a count of 2
        // spawns every 240 steps; a count of zero skips the test and avoids division by zero.
        if (tileAt(20, levelIndex, 3) != 0) if ((baseOffset - 3) % (720 / (tileAt(20, levelIndex, 3) + 1)) == 0) {
            Actor.spawnBonus(instance, 15);
            sum = 1;
        }
        if (tileAt(20, levelIndex, 2) != 0) if ((baseOffset - 3) % (720 / (tileAt(20, levelIndex, 2) + 1)) == 0)
            sum += Actor.spawnBonus(instance, 14);
        if (tileAt(20, levelIndex, 4) != 0) if ((baseOffset - 3) % (720 / (tileAt(20, levelIndex, 4) + 1)) == 0)
            sum += Actor.spawnBonus(instance, 13);
        bonusCount += sum;
    }

    final void removeItem(Actor item) {
        int variant = item.variant;
        Hero cur = firstEntity;
        outer:
        while (cur != null) {
            if (cur instanceof Actor) {
                Actor a2 = (Actor) cur;
                if (a2.kind == 11) if (!cur.equals(item)) if (((Actor) cur).variant == variant) break outer;
            }
            cur = cur.next();
        }
        if (cur == null) tileCache[variant] = 0;
        item.release();
        pendingScore--;
    }

    final void discardItem(Actor item) {
        item.release();
        bonusCount--;
    }

    final void setSelection(long pos, boolean dir) {
        int y = fromFixed((int) (pos >> 32)) - centerX;
        selectionKey = (int) pos;
        // Rows are 43 pixels tall starting at 34; points above 34 round toward zero into row 0.
        selectionRow = (y - 34) / 43;
        this.selectionDir = dir;
    }

    public final boolean isSelected(long pos, boolean dir) {
        int y = fromFixed((int) (pos >> 32)) - centerX;
        int key = (int) pos;
        int row = (y - 34) / 43;
        // A later key matches counter-clockwise selection and an earlier key clockwise; dir picks
        // which of the two must hold.
        boolean ccw = key > selectionKey && !selectionDir,
                cw = key < selectionKey && selectionDir;
        return row == selectionRow && (dir ? cw : ccw);
    }

    public final int getPrimaryCount() {
        return tileAt(14, 5, 0);
    }

    public final int getSecondaryCount() {
        return tileAt(14, 5, 2);
    }

    public final int getTertiaryCount() {
        return tileAt(14, 5, 1);
    }

    private void placeTile(int col, int row, int value) {
        int slot;
        if ((slot = findSlot(col, row)) == -1) {
            Effects.spawnAt(packCell(originX + toFixed2(col), originY + toFixed2(row)), value, 47);
            return;
        }
        // Hitting the slot that is currently hovered ends the turn first.
        if (hoverSlot == slot) nextTurn();
        int slotVal = enemyX[slot];
        if (slotPhase == 1 && slot == lastSlot) if (slotVal == 0) attemptsLeft--;
        if (slotVal == 0) {
            Effects.spawnAt(packCell(originX + toFixed2(col), originY + toFixed2(row)), 0, 47);
            return;
        }
        // Slot values pack kind in the top byte, a middle byte, and a 16-bit count in the low
        // half.
        int kindBits = slotVal >> 24,
                mid = (slotVal >> 16) & 0xff,
                low = slotVal & 0xffff;
        switch (kindBits) {
            case 1:
                low--;
                // A kind-1 slot is cleared when its count drops to zero or to 58; otherwise the
                // reduced count is written back.
                if (low <= 0 || low == 58) {
                    releaseSlot(slot);
                    // The extra score for the target slot is paid only once the last slot clears
                    // at the target count and slot phase is not 2.
                    if (remaining == 0 && targetCount == tileAt(16, levelIndex, 1)) if (slotPhase != 2) {
                        int col8 = lastSlot & 0x00000003;
                        int row9 = lastSlot >> 2;
                        int col7 = 40 + col8 * 42 + 2;
                        int row7 = 52 + row9 * 83;
                        addScore(packCell(originX + toFixed2(col7 + 14), originY + toFixed2(row7)), tileAt(14, 1, 1) * targetCount);
                    }


                    addScore(packCell(originX + toFixed2(col), originY + toFixed2(row)), tileAt(14, 1, 0));
                } else enemyX[slot] = (kindBits << 24) | (mid << 16) | low;
                break;
        }
        Effects.spawnAnimated(packCell(originX + toFixed2(col), originY + toFixed2(row)), value, 65, 6 + readBits(5) % 5);
    }

    private void releaseSlot(int slot) {
        remaining--;
        enemyX[slot] = 0;
        // Slot phase 1 moves to 3 when the last slot clears with the target count reached, and
        // clearTick records when.
        if (remaining == 0) if (slotPhase == 1 && targetCount == tileAt(16, levelIndex, 1)) {
            slotPhase = 3;
            clearTick = baseOffset;
        }
    }

    // Maps a screen point to one of the 4x3 slots, or -1 when it hits none.
    static int findSlot(int col, int row) {
        for (int i = 0; i < 4; i++) {
            int col8 = 40 + i * 42 + 2;
            if (col > col8 && col < col8 + 29) for (int j = 0; j < 3; j++) {
                int row9 = 52 + j * 83;
                // The index packs row in bits 2 and up and column in the low two bits, so column
                // 2, row 1 gives 6; hit boxes are 29 wide and 42 tall with open edges.
                if (row > row9 && row < row9 + 42) return j << 2 | i;
            }
        }
        return -1;
    }

    final void drawSparkles(long pos) {
        int sx = fromFixed((int) (pos >> 32) - originX),
                sy = fromFixed((int) pos - originY) - fromFixed(maxSlots / 2),
                sizeX = fromFixed(maxSlots) * 200 >> 8,
                sizeY = sizeX * 190 >> 8;
        for (int k = 0; k < 4; k++) {
            int angle = readBits(12) % 360,
                    dist = 100 + readBits(12) % 156;
            int px = sx + cosMul(angle, sizeX * dist >> 8),
                    py = sy + sinMul(angle, sizeY * dist >> 8);
            // Sparkle k is drawn with k & 3 lines going upward, but the loop stops after the
            // width-2 line, so k 3 draws two lines.
            for (int r = k & 3; r > 0; r--) {
                int color = readBits(2) == 1 ? 0x88C602 : 0x9ADE07;
                graphics.setColor(color);
                GameEngine.drawHLine(graphics, px - r, py--, px + r - 1);
                if (r == 2) break;
            }
        }
    }

    public final int getCountB() {
        return tileAt(14, 3, 2);
    }

    public final int getCountC() {
        return tileAt(14, 3, 0);
    }

    final void spawnTile(int kind) {
        // The cap of 11 keeps at least one of the 12 slots free, since the pick loop below would
        // spin forever with none free.
        if (spawnCount >= 11) return;
        int slot;
        while (enemyX[slot = readBits(7) % 12] != 0 || hoverSlot == slot) ;
        spawnCount++;
        int value = kind | randomInt(3) << 24;
        enemyX[slot] = value;
    }

    final int getSlotOffset(int slot) {
        int baseRow = 52 + 83 * (slot >> 2),
                state = enemyX[slot],
                kindBits = state & 7,
                level = (state & 0xff0) >> 4,
                extra = 0;
        // Bit 8 of the state selects which offset rule applies; the level sits in bits 4 to 11.
        if ((state & 8) != 0) {
            switch (kindBits) {
                case 1:
                case 2:
                case 4:
                    int t = 37 - (30 - level) + 1;
                    extra = t + (t >> 2);
                    break;
            }
        } else {
            if (level < 4) extra = ((4 - level) * 37) >> 2;
            if ((state & 8) == 0 && (kindBits == 2 || kindBits == 4)) {
                if (level > 42) extra = ((4 - (46 - level)) * 37) >> 2;
            } else if (level > 26) extra = ((4 - (30 - level)) * 37) >> 2;
        }
        return baseRow + extra;
    }
}
