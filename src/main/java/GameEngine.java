import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    protected Graphics graphics;
    public static GameEngine instance = new GameEngine();
    final int mode;
    public int count;
    private Image image;
    private int clipX;
    private boolean dirty;
    private byte[] barWidths;
    private byte[] barHeights;
    protected int width;
    protected int height;
    private int flags;
    private int cursorY;
    private int baseline;
    private int focusIndex;
    final long packedOffset;
    private int barWidth;
    private int panelWidth;
    private int barHeight;
    private int baseOffset;
    final int horizonY;
    final int baseX;
    final int capacity;
    final int cellStep;
    final int baseY2;
    final int bottomY2;
    final int slotHeight;

    public static String labelFor(int i2) {
        // Any nonzero i2 selects text 42.
        return GameCanvas2.getText(i2 == 0 ? 44 : 42);
    }

    final void initTables() {
        int i2 = 0;
        int n6 = Integer.MAX_VALUE;
        while (i2 < 28) {
            // Values are stored through a byte cast, so anything above 127 wraps. The minimum is
            // taken from the wrapped byte.
            byte b2 = this.barWidths[i2] = (byte) (GameCanvas2.absValue(GameCanvas2.instance.xOffset(i2 * 36, 8)) + 8);
            byte b3 = this.barHeights[i2] = (byte) (GameCanvas2.absValue(GameCanvas2.instance.xOffset(i2 * 45, 20)) + GameCanvas2.absValue(GameCanvas2.instance.yOffset(i2 * 76, 25)));
            ++i2;
            if (b3 < n6) {
                n6 = b3;
            }
        }
        // This subtracts one less than the smallest height, so the smallest nonzero entry becomes
        // 1. For example, 5, 7, 9 becomes 1, 3, 5. Zero entries are left unchanged. If the minimum
        // is itself 0, n7 is -1 and every other entry grows by one.
        int n7 = n6 - 1;
        int i3 = 0;
        while (i3 < 28) {
            if (this.barHeights[i3] != 0) {
                final byte[] barHeights = this.barHeights;
                final int n8 = i3;
                barHeights[n8] -= (byte) n7;
            }
            ++i3;
        }
    }

    private void showHint() {
        this.drawOverlay(false, (GameCanvas2.instance.getScreenId() == 60) ? GameCanvas2.getText(30) : null, null);
    }

    private void resetScreen() {
        // A levelType outside 0 to 5 draws no scene, but the status and footer still follow.
        switch (GameCanvas2.instance.levelType) {
            case 0: {
                SceneRenderer.renderGameFrame();
                break;
            }
            case 1: {
                SceneRenderer.renderMapView(true);
                break;
            }
            case 2: {
                SceneRenderer.drawPanel(true);
                break;
            }
            case 3: {
                SceneRenderer.renderSummary(true);
                break;
            }
            case 4: {
                SceneRenderer.drawIndicators();
                break;
            }
            case 5: {
                SceneRenderer.drawSimpleFrame();
                break;
            }
        }
        // drawAtPacked is paired with popTransform after the drawing it wraps, as in saveAndShow
        // and showPage.
        this.drawAtPacked(15728960L, 0, 0);
        // The flag is set only when no trigger is set and scoreBase has reached timeLimit.
        instance.drawStatus(true, GameCanvas2.instance.lives, GameCanvas2.instance.cameraZoom, GameCanvas2.instance.scoreBase, GameCanvas2.instance.getScreenId() != 69, 720, !GameCanvas2.instance.hasTrigger && GameCanvas2.instance.scoreBase >= GameCanvas2.instance.timeLimit, 14758191, true);
        this.popTransform();
        this.drawFooter(false, 15591376);
    }

    private void refreshIfChanged() {
        // Redraws only when ready or when smoothedValue differs from saveMoney.
        if (this.isReady() || GameCanvas2.instance.smoothedValue != GameCanvas2.instance.saveMoney) {
            GameCanvas2.instance.progress = this.barHeight;
            this.drawScene(false, true, true, true, true, true);
            this.drawTabBar(0, GameCanvas2.instance.player.kind, true, false, false);
            this.drawFooter(false, 15591376);
        }
    }

    private void tick() {
        if (GameCanvas2.instance.startTime != 0) {
            // startTime 0 means no timed sequence, so the whole scene is redrawn. Otherwise
            // progress is clamped at 0, and after 300 elapsed the page is shown in place of the
            // sliding tab bar.
            final int elapsed = GameCanvas2.instance.clock.getElapsed() - GameCanvas2.instance.startTime;
            final int n = GameCanvas2.instance.scaleX(elapsed) - this.baseOffset;
            if (n >= 0) {
                GameCanvas2.instance.progress = n;
            }
            else {
                GameCanvas2.instance.progress = 0;
            }
            this.drawScene(false, true, true, false, true, true);
            if (elapsed >= 300) {
                this.showPage(GameCanvas2.instance.player.kind, true);
            }
            else {
                this.saveAndShow(n, GameCanvas2.instance.player.kind);
            }
        }
        else {
            this.drawScene(true, true, true, true, true, true);
        }
    }

    private void drawTitle() {
        if (GameCanvas2.instance.getScreenId() == 45) {
            this.drawOverlay(false, GameCanvas2.getText(27), GameCanvas2.getText(45 + GameCanvas2.instance.levelType));
        }
        else {
            this.drawOverlay(false, null, null);
        }
    }

    // Scales a fixed-point coordinate down to screen pixels.
    private static int toPixels(final int n) {
        // 12 << 12 is 49152, so this divides by 2048. For example, 49152 becomes 24 pixels. n * 24
        // overflows int once |n| passes about 89 million.
        return n * 24 / (12 << 12);
    }

    final void drawTextAt(final int n, final int n2, final int n3) {
        this.saveClip(this.graphics);
        final int n4 = 16;
        // Clip width is 16 minus the distance baseOffset - n3, centred on n. A distance of 6 gives
        // 10 px. A distance of 16 or more gives 0 px. The clip is left saved, and paint restores
        // it, so each call must be followed by paint.
        final int n5 = n4 - GameCanvas2.minOf(n4, GameCanvas2.instance.baseOffset - n3);
        this.setClip(this.graphics, n - n5 / 2, n2 - 20, n5, 20);
    }

    final void paint() {
        this.restoreClip(this.graphics);
    }

    private void saveAndShow(final int n, final int n2) {
        // The tab-bar offset shrinks from barHeight toward 0 as n grows.
        final int n3 = this.barHeight - n;
        this.drawAtPacked(15728960L, 0, 0);
        instance.drawTabBar(n3, n2, true, false, false);
        this.popTransform();
    }

    private void showPage(final int n, final boolean b) {
        this.drawAtPacked(15728960L, 0, 0);
        instance.drawTabBar(0, n, true, b, false);
        this.popTransform();
    }

    final void drawCrosshair(final Effects effects, final int n, final int n2) {
        final Graphics graphics = this.graphics;
        // n3 is 17, 15, 12, 10 for n = 0 to 3. The radius n6 is twice that, and it also rotates
        // the four 26-degree arcs.
        final int n3 = 12 - (n * 10 >> 2) + 5;
        final Effects effects2 = effects;
        final int n4 = effects2.viewX;
        final int n5 = effects2.viewY;
        final int n6 = n3 * 24 / 12;
        final int n7 = n6 << 1;
        graphics.setColor(16763955);
        graphics.fillArc(n4 - n6 + 1, n5 - n6, n7, n7, 90 - 15 + n2 + n6, 26);
        graphics.fillArc(n4 - n6, n5 - n6, n7, n7, 180 - 15 + n2 + n6, 26);
        graphics.fillArc(n4 - n6 + 1, n5 - n6, n7, n7, 270 - 15 + n2 + n6, 26);
        graphics.fillArc(n4 - n6 + 1, n5 - n6, n7, n7, 360 - 15 + n2 + n6, 26);
        graphics.fillRect(n4 - 2, n5 - 2, 5, 5);
        // The crossed lines only appear for n below 3, and the centre dot only for n = 2.
        if (n < 3) {
            graphics.setColor(16746530);
            drawLine(graphics, n4 - GameCanvas2.instance.xOffset(n6 + n, 10), n5 - GameCanvas2.instance.yOffset(n6 + n, 10), n4 + GameCanvas2.instance.xOffset(n6 + n, 10), n5 + GameCanvas2.instance.yOffset(n6 + n, 10));
            drawLine(graphics, n4 - GameCanvas2.instance.xOffset(n6 + 90 + n, 10), n5 - GameCanvas2.instance.yOffset(n6 + 90 + n, 10), n4 + GameCanvas2.instance.xOffset(n6 + 90 + n, 10), n5 + GameCanvas2.instance.yOffset(n6 + 90 + n, 10));
        }
        if (n == 2) {
            graphics.setColor(16720384);
            graphics.fillRect(n4 - 1, n5 - 1, 3, 3);
        }
    }

    final void drawShadow(final Effects effects, final int n) {
        final Effects effects2 = effects;
        // data packs an x offset in its high 32 bits and a y offset in its low 32. Both are scaled
        // by n/256. target is post-incremented, so every call advances the frame.
        final int pixelX = effects2.pixelX + ((int)(effects2.data >> 32) * n >> 8);
        final Effects effects3 = effects;
        this.drawFrame(this.graphics, 85, GameCanvas2.fromFixed(pixelX), GameCanvas2.fromFixed(effects3.pixelY + ((int)effects3.data * n >> 8)), effects.target++);
    }

    final void drawLabel(final Effects effects, final int n) {
        final int formatNumber = GameCanvas2.instance.formatNumber(effects.value, GameCanvas2.instance.charBuffer, false);
        final Graphics graphics = this.graphics;
        final char[] charBuffer = GameCanvas2.instance.charBuffer;
        // The digits sit at the tail of charBuffer, starting at the index formatNumber returns, so
        // length minus it is the digit count.
        final int n2 = charBuffer.length - formatNumber;
        final Effects effects2 = effects;
        // Keeps x within centerX + 15 to centerX + 225.
        final int clamp = GameCanvas2.clamp(effects2.viewX, GameCanvas2.instance.centerX + 10 + 5, GameCanvas2.instance.centerX + 240 - 10 - 5);
        final Effects effects3 = effects;
        // Lift grows with n squared. n = 256 raises the text 9 px and n = 128 raises it 2 px.
        SceneRenderer.drawObjectText(0, graphics, charBuffer, formatNumber, n2, clamp, effects3.viewY - ((n * n >> 8) * 9 >> 8), 3);
    }

    final void drawSprite(final Effects effects, final int n) {
        final int formatNumber = GameCanvas2.instance.formatNumber(effects.value, GameCanvas2.instance.charBuffer, false);
        final Graphics graphics = this.graphics;
        final char[] charBuffer = GameCanvas2.instance.charBuffer;
        final int n2 = charBuffer.length - formatNumber;
        final Player2 instance = GameCanvas2.instance.player;
        final int viewX = instance.viewX;
        final Player2 instance2 = GameCanvas2.instance.player;
        SceneRenderer.drawObjectText(0, graphics, charBuffer, formatNumber, n2, viewX, instance2.viewY - ((n * n >> 8) * 9 >> 8), 3);
    }

    final void drawBar(final Effects effects, final int n) {
        final Graphics graphics = this.graphics;
        final Effects effects2 = effects;
        final int viewX = effects2.viewX;
        final Effects effects3 = effects;
        this.drawDigits(graphics, viewX, effects3.viewY, effects.target, n);
    }

    private void drawDigits(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.drawNumber(graphics, n, n2, n3, n4, 3368464, 10013524);
    }

    private void drawNumber(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Each byte of n3 contributes its low nibble, scaled by n4/16, and bytes 0 to 3 feed the
        // four marks in turn. Nibble 15 times 15 is 225, which stays inside its byte. Once n4 is
        // above 17 a product can pass 255 and carry into the next byte's field. The low bit of n3
        // picks between the two colours.
        final int n7 = (n3 & 0xF0F0F0F) * n4 >> 4;
        final int n8 = (n3 & 0xF0F0F0) * n4 >> 4;
        graphics.setColor((n3 & 0x1) == 0x0 ? n5 : n6);
        this.drawCornerMarks(graphics, n + (n7 & 0xF), n2 - (n8 >> 4 & 0xF), n7, n7 + 1);
        this.drawCornerMarks(graphics, n - (n7 >> 8 & 0xF), n2 + (n8 >> 12 & 0xF), n7 >> 8, (n7 >> 7) + 1);
        this.drawCornerMarks(graphics, n + (n7 >> 16 & 0xF), n2 - (n8 >> 20 & 0xF), n7 >> 16, (n7 >> 15) + 1);
        this.drawCornerMarks(graphics, n - (n7 >> 24 & 0xF), n2 + (n8 >> 28 & 0xF), n8 >> 12, (n8 >> 12) + 1);
    }

    private void drawButton(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final boolean b) {
        this.drawNumber(graphics, n, n2, n3, 7, b ? 2496536 : 7759976, b ? 5851467 : 11114891);
    }

    final void drawTiles(final Effects effects, final int n, final int n2, final int n3) {
        final Effects effects2 = effects;
        final int viewX = effects2.viewX;
        final Effects effects3 = effects;
        final int viewY = effects3.viewY;
        final Graphics graphics = GameCanvas2.instance.getGraphics();
        // Visits every 24-px cell within 15 px of the view point. Cells are drawn into a 264x360
        // wrapped surface, with the clip limited to one cell.
        for (int i = (viewX - 15) / 24; i <= (viewX + 15) / 24; ++i) {
            for (int j = (viewY - 15) / 24; j <= (viewY + 15) / 24; ++j) {
                final int cellFlags = GameCanvas2.instance.cellFlags(i, j);
                if (cellFlags != 0 && !GameCanvas2.isWalkable(cellFlags, GameCanvas2.instance.tileAt(i, j))) {
                    this.saveClip(graphics);
                    this.setClip(graphics, i * 24 % 264, j * 24 % 360, 24, 24);
                    // Kinds 64 to 69 map to piece types 0 to 5, and drawPieceType draws only for
                    // types 0 to 2.
                    if (effects.kind >= 64 && effects.kind <= 69) {
                        this.drawPieceType(effects.kind - 64, graphics, viewX % 264, viewY % 360, n, n2, 15);
                    }
                    else if (effects.kind == 48) {
                        fillDigits(graphics, viewX % 264, viewY % 360, n, n2, 15);
                    }
                    else if (effects.kind == 50) {
                        instance.drawDigits(graphics, viewX % 264, viewY % 360, n, 15);
                    }
                    this.restoreClip(graphics);
                }
            }
        }
    }

    final void drawPiece(final int n, final Effects effects, final int n2, final int n3, final int n4) {
        this.drawPieceType(n, this.graphics, effects.viewX, effects.viewY, n2, n3, n4);
    }

    final void drawPieceType(final int n, final Graphics graphics, final int n2, final int n3, int n4, final int n5, final int n6) {
        switch (n) {
            case 0: {
                graphics.setColor(n5);
                int n7 = 4;
                while (--n7 >= 0) {
                    // Each pass uses one byte of n4: the low nibble times 64 is the angle and the
                    // high nibble times n6 is the radius. n4 then shifts right by 8, so four
                    // passes read all four bytes.
                    final int n8 = (n4 & 0xF) << 6;
                    final int n9 = (n4 & 0xF0) * n6;
                    final int n10 = GameCanvas2.instance.xOffset(n8, n9) >> 8;
                    final int n11 = GameCanvas2.instance.yOffset(n8, n9) >> 8;
                    final int n12 = n4 >> 1;
                    final int n13 = n3 + n11;
                    final int n14 = n2 + n10;
                    // Three bits of n4 >> 1 select a 4-bit entry from each constant. Each entry
                    // minus one is a half-extent of the stroke.
                    final int n15 = (74273 >> ((n12 & 0x7) << 2) & 0xF) - 1;
                    final int n16 = (19013888 >> ((n12 & 0x7) << 2) & 0xF) - 1;
                    drawLine(graphics, n14 - n15, n13 - n16, n14 + n15, n13 + n16);
                    n4 >>= 8;
                }
                break;
            }
            case 1: {
                this.drawNumber(graphics, n2, n3, n4, n6, n5, n5);
                break;
            }
            case 2: {
                fillDigits(graphics, n2, n3, n4, n5, n6);
                break;
            }
        }
    }

    final void drawGlyph(final Effects effects, final int n, final int n2, final int n3) {
        final Graphics graphics = this.graphics;
        final Effects effects2 = effects;
        final int viewX = effects2.viewX;
        final Effects effects3 = effects;
        fillDigits(graphics, viewX, effects3.viewY, n, n2, n3);
    }

    private static void fillDigits(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(n4);
        final int n6 = (n3 & 0xF0F0F0F) * n5 >> 4;
        final int n7 = (n3 & 0xF0F0F0) * n5 >> 4;
        graphics.fillRect(n + (n6 & 0xF), n2 - (n7 >> 4 & 0xF), 3, 2);
        graphics.fillRect(n - (n6 >> 8 & 0xF), n2 + (n7 >> 12 & 0xF) - 2, 2, 3);
        graphics.fillRect(n + (n6 >> 16 & 0xF), n2 - (n7 >> 20 & 0xF), 2, 2);
        graphics.fillRect(n - (n6 >> 24 & 0xF), n2 - (n6 & 0xF), 3, 3);
    }

    final void drawHealth(final Effects effects, final int n, final int n2, final int n3, final int n4) {
        final Effects effects2 = effects;
        final int n5 = toPixels(effects2.pixelX) + n3;
        final Effects effects3 = effects;
        final int n6 = toPixels(effects3.pixelY) + n4;
        this.graphics.setColor(12451835);
        // With n2 = 100, a cross is drawn for n from 21 to 79, and a single point otherwise.
        if (n > n2 / 5 && n < n2 * 4 / 5) {
            drawVLine(this.graphics, n5, n6 - 1, n6 + 1);
            drawHLine(this.graphics, n5 - 1, n6, n5 + 1);
        }
        else {
            drawVLine(this.graphics, n5, n6, n6);
        }
    }

    final void drawMotion(final Effects effects, final int n) {
        final Effects effects2 = effects;
        // value packs an x target in its low 16 bits and a sign-extended y in its high 16. n = 128
        // applies the whole difference from target. The frame index is n >> 7.
        final int n2 = effects2.viewX + (((effects2.value & 0xFFFF) - effects2.target) * n >> 7);
        final Effects effects3 = effects;
        this.drawFrame(this.graphics, 61, n2, effects3.viewY + (((effects3.value >> 16) - effects3.target) * n >> 7), n >> 7);
    }

    final void drawSparkles(final Effects effects) {
        final Graphics graphics = this.graphics;
        for (int i = 0; i < 5; ++i) {
            final int randomBelow = GameCanvas2.instance.randomBelow(4);
            graphics.setColor((randomBelow == 1) ? 12303359 : ((randomBelow == 2) ? 12303359 : ((randomBelow == 3) ? 16777215 : 15658751)));
            final int n = GameCanvas2.instance.readBits(2) + 1;
            final int n2 = GameCanvas2.instance.readBits(2) + 1;
            final Effects effects2 = effects;
            final int viewX = effects2.viewX - n + ElapsedTimer.nextRandom() % 4;
            final Effects effects3 = effects;
            graphics.fillRect(viewX, effects3.viewY + ElapsedTimer.nextRandom() % 4 - 2, n << 1, n2 << 1);
        }
    }

    final void drawDots(final Effects effects, final int n) {
        final Graphics graphics = this.graphics;
        final Effects effects2 = effects;
        final int viewX = effects2.viewX;
        final Effects effects3 = effects;
        this.drawPair(graphics, viewX, effects3.viewY, effects.target, effects.value, n);
    }

    final void drawPips(final Effects effects, final int n, final int n2, final int n3) {
        final Graphics graphics = this.graphics;
        final Effects effects2 = effects;
        final int viewX = effects2.viewX;
        final Effects effects3 = effects;
        this.drawPair(graphics, viewX, effects3.viewY, n, n2, n3);
    }

    private void drawPair(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setColor(n4);
        // Each nibble minus 7 is an offset from -7 to 8, scaled by n5/16 and then grown by half.
        // With nibble 15 and n5 16 this is 8, then 12. With nibble 0 it is -7, then -7 + (-4) =
        // -11, because the arithmetic shift rounds down.
        final int n6 = ((n3 >> 4 & 0xF) - 7) * n5 >> 4;
        final int n7 = ((n3 >> 8 & 0xF) - 7) * n5 >> 4;
        final int n8 = ((n3 >> 16 & 0xF) - 7) * n5 >> 4;
        final int n9 = ((n3 >> 20 & 0xF) - 7) * n5 >> 4;
        final int n10 = n6 + (n6 >> 1);
        final int n11 = n7 + (n7 >> 1);
        final int n12 = n8 + (n8 >> 1);
        final int n13 = n9 + (n9 >> 1);
        final int n14 = n3 & 0x7;
        final int n15 = n3 >> 12 & 0x7;
        drawLine(graphics, n + n10 - ((74273 >> (n14 << 2) & 0xF) - 1), n2 + n11 - ((19013888 >> (n14 << 2) & 0xF) - 1), n + n10, n2 + n11);
        drawLine(graphics, n + n12 - ((74273 >> (n15 << 2) & 0xF) - 1), n2 + n13 - ((19013888 >> (n15 << 2) & 0xF) - 1), n + n12, n2 + n13);
    }

    final void drawCount(final int n, final int n2) {
        this.drawFrame(this.graphics, 48, n, n2, GameCanvas2.instance.baseOffset);
    }

    final void drawPanels(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        this.drawPanel(graphics, n, 24, n3, n4, n5, n6);
        // The second pair mirrors across the 240-px width. For example, n3 = 10 puts it at x =
        // 206.
        this.drawPanel(graphics, n, 24, 240 - n3 - 24, n4, n7, n8);
    }

    private void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.drawFrame(graphics, n, n3, n4, n5);
        // The second frame mirrors across the 320-px height using the panel size n2.
        this.drawFrame(graphics, n, n3, 320 - n4 - n2, n6);
    }

    final void drawMarker(final long n, final boolean b, final int i) {
        // i = 0 picks frame 49, i = 1 picks 50, and any other i picks 51.
        this.drawFrame(this.graphics, (i == 0) ? 49 : ((i == 1) ? 50 : 51), GameCanvas2.fromFixed(GameCanvas2.xPart(n)) - 12, GameCanvas2.fromFixed(GameCanvas2.yPart(n)) - 22, b ? 0 : 1);
    }

    final void drawBox(final long n) {
        this.graphics.setColor(4473924);
        // The fill spans x - 13 to x + 9. The two 43-px lines sit just outside it at x - 14 and x
        // + 10.
        this.graphics.fillRect(GameCanvas2.fromFixed(GameCanvas2.xPart(n)) - 1 - 12, GameCanvas2.fromFixed(GameCanvas2.yPart(n)) + 2 - 22, 23, 45);
        drawVLine(this.graphics, GameCanvas2.fromFixed(GameCanvas2.xPart(n)) - 2 - 12, GameCanvas2.fromFixed(GameCanvas2.yPart(n)) + 3 - 22, GameCanvas2.fromFixed(GameCanvas2.yPart(n)) + 3 - 22 + 43 - 1);
        drawVLine(this.graphics, GameCanvas2.fromFixed(GameCanvas2.xPart(n)) - 2 + 12, GameCanvas2.fromFixed(GameCanvas2.yPart(n)) + 3 - 22, GameCanvas2.fromFixed(GameCanvas2.yPart(n)) + 3 - 22 + 43 - 1);
    }

    public final void drawCounter(final int n, final int n2, int n3) {
        final int pixelX = toPixels(n);
        final int pixelY = toPixels(n2);
        final int n4 = pixelX - GameCanvas2.instance.centerX;
        int n5 = pixelX;
        // Clamps x to at most centerX + 43.
        if (n4 > 43) {
            n5 = 43 + GameCanvas2.instance.centerX;
        }
        // Frames 87 and 88 bracket frame 86 only when n3 is not -1.
        if (n3 != -1) {
            this.drawFrame(this.graphics, 87, n5, pixelY, n3);
        }
        this.drawFrame(this.graphics, 86, n5, pixelY);
        if (n3 != -1) {
            this.drawFrame(this.graphics, 88, n5, pixelY, n3);
        }
    }

    final void drawBoard(final Graphics graphics) {
        this.saveClip(graphics);
        this.clipRect(graphics, 53, 0, 187, 320 - this.panelWidth);
        graphics.setColor(8947831);
        graphics.setColor(12303274);
        this.drawWaveform(graphics, 0, this.horizonY - 26, 12);
        graphics.setColor(8947831);
        this.drawWaveform(graphics, 0, this.horizonY - 26, 2);
        int n;
        // The step is at least 1 so the loop always advances. n is assigned in the body before the
        // step is evaluated.
        for (int i = 48; i < 222; i += GameCanvas2.atLeast(n / 2, 1)) {
            n = i / 2 + GameCanvas2.instance.xOffset(90 + i * 13, 10);
            final int n2 = GameCanvas2.instance.yOffset(n, 5);
            final int n3 = (i % 3 == 0) ? GameCanvas2.instance.xOffset(n + n2 + i % 10, 10) : 0;
            graphics.setColor(5662526);
            graphics.fillArc(i - 30 + n2, 117 - n3, n, n, 0, 360);
            graphics.fillArc(i - 20 + n3, 117 - n2 - 2, n, n, 0, 360);
        }
        int n4;
        // Same size sequence as the first pass, inset by 1 px and 2 px smaller, so each inner disc
        // lines up with its outer one.
        for (int j = 48; j < 222; j += GameCanvas2.atLeast(n4 / 2, 1)) {
            n4 = j / 2 + GameCanvas2.instance.xOffset(90 + j * 13, 10);
            final int n5 = GameCanvas2.instance.yOffset(n4, 5);
            final int n6 = (j % 3 == 0) ? GameCanvas2.instance.xOffset(n5 + n4 + j % 10, 10) : 0;
            graphics.setColor(11256899);
            graphics.fillArc(j + 1 - 30 + n5, 118 - n6, n4 - 2, n4 - 2, 0, 360);
            graphics.fillArc(j + 1 - 20 + n6, 118 - n5 - 2, n4 - 2, n4 - 2, 0, 360);
        }
        this.restoreClip(graphics);
        // Full height here, so the three frames at x = 83, 143 and 203 are not cut by the panel.
        this.clipRect(graphics, 53, 0, 187, 320);
        for (int k = 0; k < 3; ++k) {
            this.drawFrame(graphics, 47, 53 + k * 60 + 30, this.horizonY + this.panelWidth / 5);
        }
        this.restoreClip(graphics);
    }

    final void drawSpiral(final Graphics graphics) {
        this.saveClip(graphics);
        this.clipRect(graphics, 48, 0, 192, 320 - this.panelWidth);
        graphics.setColor(7829367);
        SceneRenderer.drawArcSpiral(graphics, 180, 320 - this.panelWidth, GameCanvas2.instance.getTime() / 260, 10, 16, 8, 4, 10);
        this.restoreClip(graphics);
    }

    final void drawLives(final Graphics graphics) {
        // Three frames spaced by a quarter of barWidth - 5. barWidth 85 gives y = 11, 31, 51.
        final int n = (this.barWidth - 5) / 4;
        for (int i = 0; i < 3; ++i) {
            this.drawFrame(graphics, 63, 49, 5 + (i + 1) * n - 14);
        }
    }

    private void drawMeter(final Actor actor, final int n, final int n2) {
        final int n3 = n2 - 52;
        // 3584 / 256 is 14, so a timer of 150 fills the 14-px bar and 75 fills 7 px. A timer above
        // 150 draws wider than the background.
        final int n4 = actor.timer * 3584 / 150 >> 8;
        graphics.setColor(16777215);
        graphics.fillRect(n - 7, n3 - 26, 14, 5);
        graphics.setColor(actor.isIdle() ? 16711680 : 255);
        graphics.fillRect(n - 7, n3 - 26, n4, 5);
        this.drawFrame(graphics, 71, n - 1 - 7, n3 - 1 - 26);
    }

    // Upper half of a packed pair of ints.
    static int getHigh(final long n) {
        return (int)(n >> 32);
    }

    // Lower half of a packed pair of ints.
    static int getLow(final long n) {
        return (int)n;
    }

    private void drawSlot(final int n, final int n2) {
        // offsetY2 packs fixed-point x in its high 32 bits and y in its low 32, as getHigh and
        // getLow split them.
        final int pixelX = toPixels((int)(GameCanvas2.instance.offsetY2 >> 32));
        final int pixelY = toPixels((int)GameCanvas2.instance.offsetY2);
        int n3 = this.baseX + this.capacity + this.cellStep * n + 2;
        int n4 = this.baseY2 + this.bottomY2 * n2;
        this.saveClip(this.graphics);
        this.clipRect(this.graphics, n3, n4, 29, 42);
        // The slot shakes by a pixel only while the point stored in offsetY2 lies strictly inside
        // its 29x42 rectangle.
        if (pixelX > n3 && pixelX < n3 + 29 && pixelY > n4 && pixelY < n4 + 42) {
            n3 += ElapsedTimer.nextRandom() % 2;
            n4 += GameCanvas2.instance.readBits(1);
        }
        if (GameCanvas2.instance.baseOffset - GameCanvas2.instance.offsetU < 4 && GameCanvas2.instance.offsetV == 1) {
            // Slide distance out of 37 px inside the 42-px slot. With offsetV 1, d = baseOffset -
            // offsetU. d = 0 gives 37 and d = 3 gives 9.
            n4 += (4 - (GameCanvas2.instance.baseOffset - GameCanvas2.instance.offsetU)) * 37 >> 2;
        }
        else if (GameCanvas2.instance.offsetV == 2) {
            // With offsetV 2 the distance grows with d: d = 3 gives (4 * 37) >> 4 = 9.
            n4 += (GameCanvas2.instance.baseOffset - GameCanvas2.instance.offsetU + 1) * 37 >> 4;
        }
        if (GameCanvas2.instance.offsetW < -10) {
            // Maps offsetW from -40 to -10 onto 37 down to about 0. At -40 it is 37, at -25 it is
            // 19, and at -11 it is 2.
            n4 += 37 - ((GameCanvas2.instance.offsetW - -40 << 8) / 30 * 37 >> 8);
        }
        this.drawAnchored(this.graphics, 78, n3, n4, 29, 42, (GameCanvas2.instance.offsetV == 3) ? (GameCanvas2.instance.baseOffset - GameCanvas2.instance.offsetU) : 0);
        this.restoreClip(this.graphics);
    }
}
