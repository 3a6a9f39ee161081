/**
 * Pooled visual effect. slot is its index in GameCanvas2.instance.units, or -1 for an effect
 * created outside the pool. Only pooled effects change unitTotal.
 */
final class Effects extends Hero {

    /**
     * Lowered by one whenever an effect of kind 68 leaves the world.
     */
    static int flameCount;
    protected int target;
    protected int value;
    /**
     * Kept equal to the array index by the swap in removeFromWorld.
     */
    private int slot;
    /**
     * Set from currentTick by init and by a kind-69 restart; expiry and render progress measure
     * elapsed time from it.
     */
    private int startTick;

    Effects(GameCanvas2 world, int slot) {
        super(world, 36, 0, 0L);
        this.slot = slot;
    }

    // --- Static spawn methods ---------------------------------------------

    static void dispatch(int type, int subtype, long data, long position,
                         int target, int value) {
        // Pool of 64 is full: drop the new effect if its type may be dropped
        if (GameCanvas2.instance.unitTotal >= 64 && isExpendable(type)) {
            return;
        }

        // Try to find a recyclable effect slot
        if (GameCanvas2.instance.unitTotal >= 64) {
            // Reached only with a full pool and a kind for which isExpendable is false. The
            // highest-index entry whose kind isExpendable accepts is overwritten in place.
            for (int i = GameCanvas2.instance.unitTotal - 1; i >= 0; i--) {
                // Scans downward from unitTotal - 1 and reuses the first entry whose kind
                // isExpendable accepts; if no entry has such a kind, control falls through to the
                // fallback.
                Effects effect = GameCanvas2.instance.units[i];
                if (!isExpendable(effect.kind)) continue;
                // The reused entry keeps its slot, and if it is in the world init only moves it,
                // so unitTotal is unchanged.
                GameCanvas2.instance.units[i].init(type, subtype, data, position, target, value);
                return;
            }
        }

        // Allocate a new effect slot if available
        if (GameCanvas2.instance.unitTotal < 64) {
            // Index unitTotal is the first free entry, and placing it through init raises
            // unitTotal.
            Effects effect = GameCanvas2.instance.units[GameCanvas2.instance.unitTotal];
            effect.init(type, subtype, data, position, target, value);
            return;
        }

        // Fallback: create an effect outside the pool
        Effects effect = new Effects(GameCanvas2.instance, -1);
        // Reached with a full pool holding only kinds isExpendable rejects; slot -1 keeps this
        // effect out of unitTotal.
        effect.init(type, subtype, data, position, target, value);
    }

    static int randomPalette() {
        int hue1 = GameCanvas2.instance.readBits(15) % 360;
        int hue2 = GameCanvas2.instance.readBits(15) % 360;
        // Sector field is 7 - ((h - 35) / 45 & 7). Division truncates toward zero, so h from 0 to
        // 79 all give 7, and h = 80 gives 6. Bits 0-11 hold sector, cos+7 and sin+7 for hue1, and
        // bits 12-23 hold the same for hue2.
        return 7 - ((hue1 - 35) / 45 & 7) | GameCanvas2.instance.cosScaled(hue1, 7) + 7 << 4 | GameCanvas2.instance.sinScaled(hue1, 7) + 7 << 8 | 7 - ((hue2 - 35) / 45 & 7) << 12 | GameCanvas2.instance.cosScaled(hue2, 7) + 7 << 16 | GameCanvas2.instance.sinScaled(hue2, 7) + 7 << 20;
    }

    /**
     * The ten listed kinds are never dropped or overwritten by dispatch; e.g. kind 45 from spawnAt
     * with a full pool goes on to the scan instead of returning.
     */
    private static boolean isExpendable(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 42:
            case 45:
            case 52:
            case 69:
                return false;
            default:
                return true;
        }
    }

    static void spawnAt(int x, int y, int value) {
        // For kind 45, target is the lifetime: 700 plus randomBelow(400) ticks. render divides by
        // it.
        dispatch(45, 0, 0L, GameCanvas2.packLong(x, y),
                700 + GameCanvas2.instance.randomBelow(400), value);
    }

    static void spawnAtRandom(long position, int baseAngle, int range, int size) {
        // % keeps the sign of nextRandom(), and range must be nonzero or ArithmeticException is
        // thrown.
        int angle = baseAngle + (ElapsedTimer.nextRandom() % range);
        // Each coordinate is offset by size; value packs y in the high 16 bits and x in the low
        // 16, e.g. x = 3, y = 17 gives (17 << 16) | 3 = 1114115.
        int x = GameCanvas2.instance.cosScaled(angle, size) + size;
        int y = GameCanvas2.instance.sinScaled(angle, size) + size;
        dispatch(46, 0, 0L, position, size, y << 16 | x);
    }

    static void spawnBurst(long position, int target, int unused) {
        int colorIndex = GameCanvas2.instance.readBits(2);
        int color = 15658751;
        // Values other than 1, 2 or 3 keep the default colour; 1 and 2 map to the same colour.
        switch (colorIndex) {
            case 1: color = 12303359; break;
            case 2: color = 12303359; break;
            case 3: color = 16777215; break;
        }

        // A nonzero target gives subtype 0 with two angles, each target plus a 6-bit draw, packed
        // like randomPalette; e.g. angle1 = 100 gives sector 7 - (65 / 45 & 7) = 6.
        if (target != 0) {
            int angle1 = target + (GameCanvas2.instance.readBits(6) & 63);
            int angle2 = target + (GameCanvas2.instance.readBits(6) & 63);
            int params = 7 - ((angle1 - 35) / 45 & 7)
                    | GameCanvas2.instance.cosScaled(angle1, 7) + 7 << 4
                    | GameCanvas2.instance.sinScaled(angle1, 7) + 7 << 8
                    | 7 - ((angle2 - 35) / 45 & 7) << 12
                    | GameCanvas2.instance.cosScaled(angle2, 7) + 7 << 16
                    | GameCanvas2.instance.sinScaled(angle2, 7) + 7 << 20;
            dispatch(47, 0, 0L, position, params, color);
        } else {
            // Subtype 1 keeps a random target, and render draws it with drawGlyph at ((elapsed <<
            // 4) / 200) >> 1, which runs 0 to 8.
            dispatch(47, 1, 0L, position, GameCanvas2.nextRandom(), color);
        }
    }

    static void spawnPulse(long position, int angle) {
        // Each axis draws its own random speed
        long velocity = GameCanvas2.packLong(
                GameCanvas2.instance.cosScaled(angle, GameCanvas2.pixelsToWorld(40 - GameCanvas2.instance.readBits(3))),
                GameCanvas2.instance.sinScaled(angle, GameCanvas2.pixelsToWorld(40 - GameCanvas2.instance.readBits(3))));
        dispatch(44, 0, velocity, position, 0, 0);
    }

    /**
     * Three kind-48 effects at one point, each with its own random target and colour, lasting 400
     * ticks.
     */
    static void spawnMarkers(long position) {
        spawnFixed(position, 13920512);
        spawnFixed(position, 14737408);
        spawnFixed(position, 14737632);
    }

    static void spawnFixed(long position, int color) {
        dispatch(48, 0, 0L, position, GameCanvas2.nextRandom(), color);
    }

    // --- Positioning ------------------------------------------------------

    final void placeAt(int x, int y) {
        super.placeAt(x, y);
        if (slot >= 0) {
            GameCanvas2.instance.unitTotal++;
        }
    }

    final void setPosition(long position) {
        super.setPosition(position);
        if (slot >= 0) {
            GameCanvas2.instance.unitTotal++;
        }
    }

    final void removeFromWorld() {
        // No tiles are drawn while the world is busy; kinds 48 and 50 pass (target, value) and
        // kinds 64 to 67 pass the same fields as (value, target).
        if (!super.world.isBusy()) {
            switch (kind) {
                case 48:
                    GameEngine.instance.drawTiles(this, target, value, 15);
                    break;
                case 50:
                    GameEngine.instance.drawTiles(this, target, value, 15);
                    break;
                case 64:
                case 65:
                case 66:
                case 67:
                    GameEngine.instance.drawTiles(this, value, target, 15);
                    break;
            }
        }
        super.removeFromWorld();

        if (slot >= 0) {
            // Swap with last effect in array
            GameCanvas2.instance.units[slot] = GameCanvas2.instance.units[GameCanvas2.instance.unitTotal - 1];
            GameCanvas2.instance.units[GameCanvas2.instance.unitTotal - 1] = this;
            // Both slot updates read unitTotal before the decrement; when slot already equals
            // unitTotal - 1 the swap changes nothing but the count.
            GameCanvas2.instance.units[slot].slot = slot;
            slot = GameCanvas2.instance.unitTotal - 1;
            GameCanvas2.instance.unitTotal--;
        }

        if (kind == 68) {
            flameCount--;
        }
    }

    private void init(int type, int subtype, long data, long position,
                       int target, int value) {
        kind = type;
        this.subtype = subtype;
        this.data = data;
        this.target = target;
        this.value = value;
        startTick = currentTick();

        // A detached effect joins through setPosition, raising unitTotal when pooled; an attached
        // one only moves, and if the position is unchanged updatePosition returns before
        // re-sorting for the new kind's priority.
        if (!inWorld) {
            setPosition(position);
        } else {
            updatePosition(position);
        }
    }

    // --- Game loop --------------------------------------------------------

    public final void update() {
        // Check visibility
        updateVisibility(tileX, tileY);

        // Off-view effects are removed at once unless their kind is 0, 1, 2, 6, 7, 8 or 69; kinds
        // 42, 45 and 52 are removed here although isExpendable rejects them.
        if (!inView) {
            boolean shouldRemove = true;
            switch (kind) {
                case 0: case 1: case 2: case 6: case 7: case 8: case 69:
                    shouldRemove = false;
                    break;
            }
            if (shouldRemove) {
                removeFromWorld();
                return;
            }
        }

        // Timed effect expiration
        switch (kind) {
            case 42: case 44: case 45: case 46: case 47:
            case 48: case 49: case 50: case 52: case 64:
            case 65: case 66: case 67: case 68:
                // The strict test keeps an effect through the tick where elapsed equals its
                // lifetime; kind 69 is not listed, and updateAiming uses its lifetime to end a
                // twinkle instead.
                int elapsed = currentTick() - startTick;
                if (elapsed > getLifetime()) {
                    removeFromWorld();
                    return;
                }
                break;
        }
    }

    /**
     * Kinds 6, 7 and 8 count as in view up to two cells past the view edge in updateVisibility.
     */
    protected final int getSize() {
        switch (kind) {
            case 6:
            case 7:
            case 8:
                return 2;
            default:
                return 1;
        }
    }

    public final boolean isBlocking() {
        return isExpendable(kind);
    }

    public final int getTarget() {
        return target;
    }

    public final void setTarget(int target) {
        this.target = target;
    }

    public final void reinit(int type, int x, int y, int newTarget) {
        target = newTarget;
        kind = type;
        subtype = 0;
        data = 0L;
        // Subtype and data are cleared, but value and startTick keep their previous contents. A
        // unit already in the world only moves, as in init.
        if (!inWorld) {
            placeAt(x, y);
        } else {
            updatePosition(GameCanvas2.instance.cellCenter(x, y));
        }
    }

    /**
     * Kinds 45 and 52 use the target set at spawn, such as 700 plus randomBelow(400) for spawnAt;
     * unlisted kinds return 0.
     */
    private final int getLifetime() {
        switch (kind) {
            case 66: return 600;
            case 42: return 200;
            case 52: case 45: return target;
            case 64: return 600;
            case 65: return 600;
            case 46: return 400;
            case 68: return 1000;
            case 47: return 200;
            case 49: return 700;
            case 44: return 600;
            case 48: return 400;
            case 67: return 600;
            case 50: return 1000;
            case 69: return 500;
            default: return 0;
        }
    }

    /**
     * updatePosition keeps the world list ascending by this value, so kind 68 with the largest int
     * sorts after 45 and 52, which sort after 44.
     */
    public final int getPriority() {
        switch (kind) {
            case 6: case 7: case 8: return 3;
            case 68: return Integer.MAX_VALUE;
            case 45: case 52: return 2147483646;
            case 64: case 65: case 66: case 67: case 50: return 2;
            case 46: case 47: case 48: case 49: case 51: case 69: return 0;
            case 44: return 2147483642;
            default: return 1;
        }
    }

    public final void render() {
        // Progress is elapsed time shifted left and divided by the lifetime, for ranges 0 to 16,
        // 256 or 512; e.g. kind 46 at 100 of 400 ticks gives (100 << 8) / 400 = 64.
        switch (kind) {
            case 64: case 65: case 66: case 67:
                GameEngine.instance.drawPiece(kind - 64, this, value, target,
                        (currentTick() - startTick << 4) / getLifetime());
                break;
            case 42:
                // One frame step per 50 ticks, so 0 to 4 over a 200-tick life.
                GameEngine.instance.drawCrosshair(this,
                        (currentTick() - startTick) / 50, value);
                break;
            case 46:
                GameEngine.instance.drawMotion(this,
                        (currentTick() - startTick << 8) / getLifetime());
                break;
            case 45:
                GameEngine.instance.drawLabel(this,
                        (currentTick() - startTick << 9) / getLifetime());
                break;
            case 6: case 7: case 8:
                GameEngine.instance.drawNode(this, target);
                break;
            case 52:
                GameEngine.instance.drawPlayerLabel(this,
                        (currentTick() - startTick << 9) / getLifetime());
                break;
            case 51:
                GameEngine.instance.drawSparkles(this);
                // Three pip rows advance with cityTick at different rates, wrapped to 16 phases;
                // at cityTick 10 they give (4200 >> 8) % 16 = 0, (3500 >> 8) % 16 = 13 and (3200
                // >> 8) % 16 = 12.
                GameEngine.instance.drawPips(this, subtype, 15658751,
                        (GameCanvas2.instance.cityTick * 420 >> 8) % 16);
                GameEngine.instance.drawPips(this, value, 12303359,
                        (GameCanvas2.instance.cityTick * 350 >> 8) % 16);
                GameEngine.instance.drawPips(this, target, 12303359,
                        (GameCanvas2.instance.cityTick * 320 >> 8) % 16);
                break;
            case 49: case 50:
                GameEngine.instance.drawEffectStrokes(this,
                        (currentTick() - startTick << 4) / getLifetime());
                break;
            case 48:
                GameEngine.instance.drawGlyph(this, target, value,
                        (currentTick() - startTick << 4) / getLifetime());
                break;
            case 47:
                if (subtype == 0) {
                    GameEngine.instance.drawDots(this,
                            (currentTick() - startTick << 4) / getLifetime());
                } else {
                    GameEngine.instance.drawGlyph(this, target, value,
                            (currentTick() - startTick << 4) / getLifetime() >> 1);
                }
                break;
            case 44:
                GameEngine.instance.drawShadow(this,
                        (currentTick() - startTick << 8) / getLifetime());
                break;
            case 69:
                // Only a twinkling effect draws; target >> 16 restores the signed high offset and
                // the short cast restores the signed low one.
                if (value == 1) {
                    GameEngine.instance.drawTwinkle(this,
                            currentTick() - startTick, getLifetime(),
                            target >> 16, (short) target);
                }
                break;
            case 68:
                GameEngine.instance.drawGauge(GameCanvas2.worldToPixels(pixelX),
                        GameCanvas2.worldToPixels(pixelY), getLifetime(),
                        getLifetime() - (currentTick() - startTick));
                break;
        }
    }

    public final void updateAiming() {
        switch (kind) {
            case 69:
                // Kind 69 alternates between idle (value 0) and twinkling (value 1); idle picks
                // one random cell in view and starts only if cellValue there is 48, otherwise
                // trying again on a later call.
                if (value == 0) {
                    int cellX = GameCanvas2.instance.viewColStart
                            + GameCanvas2.instance.randomBelow(GameCanvas2.instance.viewColEnd - GameCanvas2.instance.viewColStart);
                    int cellY = GameCanvas2.instance.viewRowStart
                            + GameCanvas2.instance.randomBelow(GameCanvas2.instance.viewRowEnd - GameCanvas2.instance.viewRowStart);
                    if (GameCanvas2.instance.cellValue(cellX, cellY) == 48) {
                        updatePosition(GameCanvas2.instance.cellCenter(cellX, cellY));
                        value = 1;
                        startTick = currentTick();
                        // The low offset is masked to 16 bits so a negative value cannot spill
                        // into the high half; e.g. -7 and 5 read back as target >> 16 = -7 and
                        // (short) target = 5.
                        target = GameCanvas2.instance.randomBelow(20) - 10 << 16
                                | GameCanvas2.instance.randomBelow(20) - 10 & '\uffff';
                    }
                } else if (value == 1 && currentTick() - startTick > getLifetime()) {
                    // After the lifetime the effect goes idle with cleared offsets and stays at
                    // its last cell until the next successful pick.
                    value = 0;
                    target = 0;
                }
                break;
        }
    }
}
