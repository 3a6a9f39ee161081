import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton renderer. Most draw methods paint through the shared graphics field, so it must be set
 * before they are called.
 */
public final class GameEngine {
    public static GameEngine instance = new GameEngine();
    final int itemHeight;
    private int frameIndex;
    protected Graphics graphics;
    protected int offsetX;
    protected int offsetY;
    public int mode;
    private Image image;
    private int[] colors;
    private int[] pixels;
    final long cellPos;
    private int height;
    private int paintResult;
    final int horizonY;
    final int baseX;
    final int capacity;
    final int cellStep;
    final int baseY2;
    final int bottomY2;
    private int distance;
    final long cursorPos;
    private int w2This;

    final void drawBackdrop() {
        Graphics g = this.graphics;

        // Positions here are in 8.8 fixed point (pixels shifted left by 8), so 6144 and 81920
        // below are the pixels 24 and 320.
        int x = toPixels((int) (Actor.instance.ry >> 32)) << 8;
        int y = toPixels((int) (Actor.instance.ry)) << 8;
        // Dividing the remaining distance by 25 makes the 25 loop passes walk from the actor
        // toward that point in equal steps.
        int stepX = (6144 - x) / 25;
        int stepY = (81920 - y) / 25;
        g.setColor(16777215);
        int lift = 46080;
        int prevX = x;
        int prevY = y;
        int seed = ElapsedTimer.nextRandom();
        int sizeFixed = 2048;

        // Incremented once per call, so the two-colour pattern below flips every frame.
        this.distance++;

        // Runs 25 times, with step going from 24 down to 0. Lift starts at 180 px and falls about
        // 4.8 px per pass, reaching 64 px on the last one.
        for (int step = 25; --step >= 0; lift -= 1228) {

            // On the first pass the quadratic term equals lift (180*180/180 = 180). It then
            // shrinks faster than lift, down to 64*64/180 = 22 on the last pass.
            int curve = Actor.instance.scaledValue((lift >> 8) * (lift >> 8) / 180, 6144);
            int rise = curve + Actor.instance.scaledValue(lift >> 8, 6144);

            // Addition binds before &, so this is the parity of step + distance. It alternates
            // colours along the trail and between frames.
            g.setColor((step + this.distance & 1) == 0 ? 15658751 : 12303359);
            // sizeFixed falls from 8.0 by 81/256 per pass, so size goes from 8 to 0 (2048 - 24*81
            // = 104, which shifts down to 0).
            int size = sizeFixed >> 8;
            // On the nearer half, (a + b) >> 9 averages the previous and current points and
            // converts them to pixels, filling the gap between them.
            if (step < 12) {
                g.fillRect(prevX + x >> 9, prevY + (y - rise) >> 9, 7, 7);
            }

            g.fillRect((x >> 8) - (step + this.distance & 1), (y - rise >> 8) + (step + this.distance & 1), 6 + (size >> 1), 7 + (size >> 1));
            g.fillRect((x >> 8) - (size >> 1) - (step + this.distance & 1), (y - rise >> 8) - (size >> 1), 4 + (size >> 1), 5 + (size >> 1));
            g.setColor((step + this.distance & 1) == 0 ? 12303359 : 16777215);
            g.fillRect((x >> 8) - (size >> 1) + (step + this.distance & 1), (y - rise >> 8) + (size >> 2) + 1, 5 + (size >> 2), 4 + (size >> 2));
            g.fillRect(x >> 8, y - rise >> 8, 3, 3);
            // rotate the random bits by two to get the next jitter value
            seed = seed >> 2 | (seed & 3) << 30;
            // Capping by size makes the jitter fade out as the trail narrows.
            int jitter = min(size, seed & 7);
            g.drawLine((prevX >> 8) - (jitter & 1), (prevY >> 8) + jitter, (x >> 8) + (jitter & 1), (y - rise >> 8) + jitter);
            prevX = x;
            prevY = y - rise;
            x += stepX;
            y += stepY;
            sizeFixed -= 81;

        }

        // The shift applies to the whole sum, e.g. (3 + 120 - px) >> 4. With the actor at (120,
        // 160) both offsets are 0, and the layer moves opposite the actor at 1/16 horizontally and
        // 1/32 vertically.
        drawAnchored(this.graphics, 57, 3 + (120 - toPixels((int) (Actor.instance.ry >> 32)) >> 4), 4 + (160 - toPixels((int) (Actor.instance.ry)) >> 5), 240, 320, 0);

    }


    final void drawIcon(int x, int y) {
        drawFrame(graphics, 65, x, y, 0);
    }

    final void drawCursor(long position, boolean selected, boolean raised) {
        // A raised cursor sits 7 px higher and uses frame 0 or 1 according to selection. An
        // unraised one always uses frame 2.
        int yOffset = raised ? -7 : 0;
        drawFrame(graphics, 64, Actor.fromFixed(Actor.toScreenX(position)), Actor.fromFixed(Actor.toScreenY(position)) + yOffset, raised ? selected ? 0 : 1 : 2);
    }

    final void drawShadow(long position) {
        int yOffset = 0;
        // Uses the same 7 px lift as a raised cursor in drawCursor.
        if (GameState.getCellState(GameState.mode) == 2) {
            yOffset = -7;
        }


        long at = Actor.packPosition(Actor.instance.originX, Actor.instance.originY);
        position = Actor.offsetPosition(position, at);
        graphics.setColor(4473924);
        graphics.fillArc(Actor.fromFixed(Actor.toScreenX(position)) - 10, Actor.fromFixed(Actor.toScreenY(position)) + yOffset - 13, 20, 10, 0, 360);
    }

    final void drawToken(int x, int y, boolean active) {
        drawFrame(graphics, 68, x, y, active ? 1 : 0);
    }

    final void drawShadowAt(int x, int y, boolean tall) {
        graphics.setColor(4473924);

        // A tall shadow is 26 px high and ends at y (top at y - 26). A short one is 13 px high and
        // centred on y (top at y - 6).
        int shadowHeight = 13 * (tall ? 2 : 1);
        int top = y - shadowHeight / (tall ? 1 : 2);
        graphics.fillArc(x - 13, top, 26, shadowHeight, 0, 360);
    }

    final void drawPiece(long position, int phase) {
        // Advances every second tick of Actor.instance.x and cycles through frames 0-3. The sum
        // must stay non-negative, because % keeps the sign.
        int frame = (Actor.instance.x + phase) >> 1;
        frame %= 4;
        drawFrame(graphics, 54, Actor.fromFixed(Actor.toScreenX(position)), Actor.fromFixed(Actor.toScreenY(position)), frame);
    }

    //draw Blob
    final void drawBlob(long position) {
        graphics.setColor(4473924);
        int screenX = Actor.fromFixed(Actor.toScreenX(position)) - 8;
        int screenY = Actor.fromFixed(Actor.toScreenY(position)) + 8;

        graphics.fillArc(screenX, screenY, 15, 6, 0, 360);
    }

    final void drawMarker2(long position, boolean active, int state) {
        // state 2 blinks: skipped on every other pair of frames
        if (state == 2 && (Actor.instance.x / 2 & 1) == 0) {
            return;
        }

        drawFrame(graphics, 52, Actor.fromFixed(Actor.toScreenX(position)), Actor.fromFixed(Actor.toScreenY(position)), active ? 1 : 0);

    }

    final void drawTimerMark(int x, int y, int startTime) {
        int angle = (Actor.instance.x - startTime) * 36;
        y -= Actor.toScreenX(Actor.instance.scaledValue(angle, 15));
        drawFrame(graphics, 67, x, y, 0);
    }

    final void drawGrid(Graphics g) {
        for (int row = 0; row <= 13; row++) {
            for (int col = 0; col <= 10; col++) {
                drawFrame(g, 46, col * 24, row * 24);
            }
        }

        int count = 10;
        while (--count >= 0) {
            drawButton(g, Actor.instance.randomInt(10) * 24, Actor.instance.randomInt(13) * 24, ElapsedTimer.nextRandom(), 7, false);
        }
        drawButton(g, 60, 50, ElapsedTimer.nextRandom(), 7, false);


        // cellPos packs x in the upper 32 bits and y in the lower 32.
        drawPanels(g, 32, 24, (int) (this.cellPos >> 32) - 24, (int) this.cellPos, 4, 12, 4, 12);

        drawPanels(g, 32, 24, (int) (this.cellPos >> 32) - 24, (int) this.cellPos + 24, 5, 5, 5, 5);
        drawPanels(g, 30, 24, (int) (this.cellPos >> 32), (int) this.cellPos, 16, 19, 17, 18);

        drawPanels(g, 30, 24, (int) (this.cellPos >> 32) - 48, (int) this.cellPos, 14, 11, 14, 11);

        // A do-while always draws at least once. The position is decremented before drawing, and
        // the loop stops only after reaching 0 or below, so the last strip may sit partly above
        // the top edge.
        int y = (int) this.cellPos;
        do {
            y -= 24;
            drawPanels(g, 30, 24, (int) (this.cellPos >> 32), y, 7, 7, 13, 13);
        } while (y > 0);
        y = (int) this.cellPos - 24;
        do {
            y -= 24;
            drawPanels(g, 32, 24, (int) (this.cellPos >> 32) - 24, y, 11, 11, 11, 11);
        } while (y > 0);
        int x = (int) (this.cellPos >> 32);
        do {
            x -= 24;
            drawPanels(g, 32, 24, x, (int) this.cellPos - 24, 11, 11, 11, 11);
        } while (x > 0);
        y = (int) this.cellPos - 19;
        do {
            y -= 24;
            x = (int) (this.cellPos >> 32) - 19;
            while (x > 0) {
                x -= 24;
                drawPanels(g, 36, 24, x, y, 0, 0, 0, 0);
            }
        } while (y > 0);

        g.setColor(16772829);
        // Three dashed lines, itemHeight apart, starting at 120 - itemHeight - 1.
        x = 120 - this.itemHeight - 1;
        for (int lane = 0; lane < 3; lane++) {
            int topY = (int) this.cellPos - 20;
            int bottomY = (int) this.cursorPos + 5;
            // Both dash columns advance 30 px per pass (15 px dash, 15 px gap). Only topY bounds
            // the loop, so the lower column gets the same number of dashes as the upper one.
            while (topY > 0) {
                g.fillRect(x, topY, 2, 15);
                g.fillRect(x, bottomY, 2, 15);
                topY -= 30;
                bottomY += 30;
            }
            x += this.itemHeight;
        }
        drawSideBorders(g, 1, (int) this.cellPos - 80);
        drawSideBorders(g, 1, (int) this.cellPos - 24);
        drawSideBorders(g, 1, (int) this.cursorPos + 64);
        drawSideBorders(g, 1, 360);
    }

    public final void drawFlag(int x, int y, boolean animated) {
        int frame = 0;
        if (animated) {
            frame = Actor.instance.x >> 1;
        }

        drawFrame(graphics, 92, x, y, frame);
    }

    final void drawSymbol(int x, int y, int type, boolean active) {
        int frame = 0;
        // Types 1, 2 and 4 map to frames 3, 2 and 1. Any other type uses frame 0.
        switch (type) {
            case 1:
                frame = 3;
                break;
            case 2:
                frame = 2;
                break;
            case 4:
                frame = 1;
                break;
            default:
                break;
        }
        int px = toPixels(x);
        int py = toPixels(y);
        // For type 4, frame 91 is drawn before the base so it lies beneath it. For other types it
        // is drawn last, on top.
        if (type == 4) {
            drawFrame(graphics, 91, px, py, frame);
        }
        drawFrame(graphics, 89, px, py, frame);
        if (active) {
            drawFrame(graphics, 90, px, py, frame);
        }
        if (type != 4) {
            drawFrame(graphics, 91, px, py, frame);
        }

    }

    final void drawSelection(int x, int y, long position) {
        drawSelectionWith(x, y, position, true);
    }

    final void drawSelectionWith(int x, int y, long position, boolean clipped) {

        // Limits drawing to a 189 px wide band starting at centerX + 51. The saved clip must be
        // restored before returning.
        if (clipped) {
            saveClip(graphics);
            setClip(graphics, Actor.instance.centerX + 48 + 3, Actor.instance.viewOffsetY, 240 - 51, 320);

        }

        drawShadowAt(x, y, false);

        // The frame index is half of Actor.instance.x, so it advances every second tick.
        drawFrame(graphics, 65, x, y, Actor.instance.x >> 1);

        if (clipped) {
            restoreClip(graphics);
        }

    }


    final void drawSidebar(Graphics g) {
        g.setColor(5592405);
        g.fillRect(0, height - 16, 72, 39);
        // The lines at x 72-81 shorten by 4 px per column, from 39 px down to 3, forming a slanted
        // edge.
        for (int i = 0; i < 10 && height - 16 <= height - 16 + 48 - 9 - (i << 2); ++i) {
            drawVLine(g, i + 48 + 24, height - 16, height - 16 + 48 - 9 - (i << 2));
        }

        g.setColor(0);
        // This black fill is one pixel wider than the coloured panel drawn next, leaving a black
        // edge at x 48.
        g.fillRect(0, 0, 49, height + 1);

        final int baseColor = Actor.instance.tileAt(11, Actor.instance.selectedSlot, 6);
        g.setColor(baseColor);

        g.fillRect(0, 0, 48, height);
        saveClip(g);
        // The clip keeps the two randomly placed frames inside the 48 px panel.
        setClip(g, 0, 0, 48, height);

        drawFrame(g, 70, Actor.instance.readBits(10) % 48, 0 + Actor.instance.randomInt(height));
        drawFrame(g, 70, Actor.instance.readBits(10) % 48, 0 + Actor.instance.randomInt(height));

        restoreClip(g);
        g.setColor(0);
        g.fillRect(0, height + 1, 48, 11);

        g.setColor(12303291);
        g.fillRect(-1, height + 1, 48, 10);
        g.setColor(6710886);
        g.fillRect(0, height + 1, 47, 3);
        g.setColor(0);
        int edgeColor = Actor.instance.tileAt(11, Actor.instance.selectedSlot, 1);
        // Four edge lines at x 49-52, each 2 px shorter than the one before. The fourth is black.
        for (int i = 1; i < 5; ++i) {
            g.setColor(edgeColor);
            if (i == 4) {
                g.setColor(0);
            }
            drawVLine(g, i + 48, 0, height - (i << 1) + 10);
        }
        g.setColor(5592405);
        drawVLine(g, 49, height - 2, height + 7);
        drawVLine(g, 51, height - 4, height + 5);
        g.setColor(0);
        drawLine(g, 48, height, 52, height - 7);
        drawLine(g, 48, height + 10, 52, height + 3);
        drawVLine(g, 50, height - 44, height + 8);
    }

    final void drawButtons(Graphics g) {
        // Button rows end at 5 + (row + 1) * spacing. For example, height 205 gives spacing 50 and
        // row bottoms at 55, 105 and 155.
        int spacing = (height - 5) / 4;

        for (int row = 0; row < 3; ++row) {
            // Two buttons per row, at x -9 and 19, so the first one is partly off the left edge.
            int x = 0 - 9;
            int col = 0;

            while (col < 2) {
                g.setColor(16777215);
                g.fillRect(x, 5 + (row + 1) * spacing - 22, 16, 22);
                g.setColor(3355443);
                g.fillRect(x + 1, 5 + (row + 1) * spacing - 22 + 1, 14, 22);
                g.setColor(6710886);
                g.fillRect(x + 1, 5 + (row + 1) * spacing - 22 + 1, 14, 3);
                g.fillRect(x + 1, 5 + (row + 1) * spacing - 22 + 1, 1, 22);
                g.fillRect(x + 15 - 1, 5 + (row + 1) * spacing - 22 + 1, 1, 22);
                g.fillRect(x + 2, 9 + (row + 1) * spacing - 22, 1, 1);
                g.fillRect(x + 15 - 2, 9 + (row + 1) * spacing - 22, 1, 1);
                g.setColor(10066329);
                drawHLine(g, x, 5 + (row + 1) * spacing - 22 - 1, x + 15);
                drawVLine(g, x - 1, 5 + (row + 1) * spacing - 22, 5 + (row + 1) * spacing - 1);
                drawVLine(g, x + 1 + 15, 5 + (row + 1) * spacing - 22, 5 + (row + 1) * spacing);
                drawVLine(g, x, 5 + (row + 1) * spacing - 22, 5 + (row + 1) * spacing - 22);
                drawVLine(g, x + 15, 5 + (row + 1) * spacing - 22, 5 + (row + 1) * spacing - 22);
                g.setColor(13369344);
                g.fillRect(x - 1, 5 + (row + 1) * spacing - 22 + 22, 18, 3);
                g.setColor(15610658);
                g.fillRect(x - 1, 5 + (row + 1) * spacing - 22 + 22, 17, 2);
                g.setColor(2236962);
                drawHLine(g, x - 1, 8 + (row + 1) * spacing - 22 + 22, x + 15 + 1);
                x += 28;
                ++col;
            }

            drawVLine(g, 50, 5 + (row + 1) * spacing - 11 - 20, 5 + (row + 1) * spacing - 11);
        }

        g.setColor(10066329);
        // The divider sits at four fifths of height, e.g. 164 for height 205.
        drawHLine(g, 0, (height << 2) / 5, 48);
        g.setColor(16777215);
        drawHLine(g, 0, (height << 2) / 5 + 1, 48);
        g.setColor(4473924);
        drawHLine(g, 0, (height << 2) / 5 + 2, 48);
        g.setColor(8947848);
        drawHLine(g, 0, (height << 2) / 5 + 3, 48);
        g.setColor(0);
        drawHLine(g, 0, (height << 2) / 5 + 4, 48);
        g.setColor(8947848);
        drawVLine(g, 49, (height << 2) / 5 + 1, (height << 2) / 5 + 3);
        drawFrame(g, 69, 50, (height << 2) / 5 + 4);
    }

    final void drawBevels(Graphics g, int color) {

        // Same geometry as drawButtons. These bevels only line up with those buttons while both
        // methods stay in step.
        int spacing = (height - 5) / 4;

        for (int row = 0; row < 3; ++row) {
            int x = 0 - 9;
            int col = 0;

            while (col < 2) {
                // darker shade: halve each channel
                g.setColor((color & 0xfefefe) >> 1);
                g.fillRect(x + 1, 5 + (row + 1) * spacing - 22 + 1, 14, 22);
                g.setColor(color);
                g.fillRect(x + 1, 5 + (row + 1) * spacing - 22 + 1, 14, 3);
                g.fillRect(x + 1, 5 + (row + 1) * spacing - 22 + 1, 1, 22);
                g.fillRect(x + 15 - 1, 5 + (row + 1) * spacing - 22 + 1, 1, 22);
                g.fillRect(x + 2, 9 + (row + 1) * spacing - 22, 1, 1);
                g.fillRect(x + 15 - 2, 9 + (row + 1) * spacing - 22, 1, 1);
                x += 28;
                ++col;
            }
        }

    }

    final void drawBackground(Graphics g, boolean tilesOnly) {
        for (int x = 0; x < 240; x += 24) {
            int offset = 0;
            // Rows of 24 px tiles start 2 px below the strip and continue until paintResult px are
            // covered. For example, paintResult 120 gives a 30 px strip with a 12 px dark band,
            // and 5 tile rows from horizonY + 32.
            while (offset < paintResult) {
                drawFrame(g, 46, x, horizonY + paintResult / 4 + offset + 2);

                offset += 24;
            }
        }

        // With tilesOnly the method stops after the tiles and leaves the strip unpainted.
        if (tilesOnly) {
            return;
        }
        g.setColor(14667716);
        g.fillRect(0, horizonY, 240, paintResult / 4);
        g.setColor(5980468);
        g.fillRect(0, horizonY, 240, paintResult / 10);
        g.setColor(9667183);
        drawHLine(g, 0, horizonY + paintResult / 4 - 3, 240);

        for (int i = 0; i < 10; ++i) {
            drawVLine(g, i * 30, horizonY + paintResult / 4 - 3, horizonY + paintResult / 4);
        }
        g.setColor(8741971);
        drawHLine(g, 0, horizonY + paintResult / 4 + 1, 240);
        g.setColor(5193280);
        drawHLine(g, 0, horizonY + paintResult / 4, 240);
    }

    final void drawEdges(Graphics g, int x, int y) {
        drawFrame(g, 47, 1, y);
        drawFrame(g, 47, 239, y);
    }

    private void drawSideBorders(Graphics g, int x, int y) {

        for (int i = 0; i < 4; ++i) {
            drawDigits(g, 1, y, ElapsedTimer.nextRandom(), 15);
        }

        for (int i = 0; i < 4; ++i) {
            drawDigits(g, 239, y, ElapsedTimer.nextRandom(), 15);
        }

    }

    final void drawCells() {
        Graphics g = this.graphics;

        for (int index = 0; index < Actor.instance.enemyX.length; ++index) {
            int cell = Actor.instance.enemyX[index];

            if (cell != 0) {
                // the top byte holds the cell type, the low 16 bits its progress
                int type = cell >> 24;
                int value = cell & 0xffff;

                // Cells form a grid four wide: index & 3 is the column and index >> 2 the row.
                int cellX = this.baseX + this.capacity + this.cellStep * (index & 3) + 2;
                int cellY = this.baseY2 + this.bottomY2 * (index >> 2);
                if (type == 2) {
                    if (value < 74) {
                        int shade = min(255, value + Actor.instance.readBits(9) % value);
                        // The two blend weights always sum to 256. Capping shade at 255 keeps the
                        // grey weight at least 1.
                        drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                    } else {
                        int stackSize;
                        if (value < 78) {
                            // Values 74-77 give stacks of 1, 4, 8 and 11 (76: 2*450 >> 7 = 7, plus
                            // 1). Value 78 gives 17. Above 78 the size is 13 - (value - 78) plus a
                            // random bit.
                            stackSize = ((4 - (78 - value)) * 450 >> 7) + 1;
                        } else if (value == 78) {
                            stackSize = 17;
                        } else {
                            stackSize = 10 - (value - 78) + 3 + Actor.instance.readBits(1);
                        }

                        drawStack(cellX, cellY, stackSize);
                        int shade = 128 + Actor.instance.readBits(7);
                        drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                    }
                } else if (value < 58) {
                    int shade = cell + Actor.instance.readBits(8) % (255 - value);
                    drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                } else {
                    int shade = 128 + Actor.instance.readBits(7);
                    drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                    if (cell > 128) {
                        saveClip(g);
                        clipRect(g, cellX - 5, cellY, 40, 42);
                        // The bar reaches the full 42 px at value 292 (42*164/164). The parity
                        // term adds a 1 px flicker that alternates between frames and between
                        // neighbouring cells.
                        int barHeight = min(42, 42 * (value - 128) / 164 + (Actor.instance.x + index + 1 & 1));
                        drawAnchored(g, 60, cellX + 1 - 5 + 1, cellY, 11, barHeight, Actor.instance.x);
                        drawAnchored(g, 60, cellX - 1 + 29 - 5 - 1, cellY, 11, barHeight, Actor.instance.x + 1);
                        restoreClip(g);
                    }

                    int stackSize;
                    if (value < 128) {
                        // (value - 58) is scaled by 10/70 in 8.8 fixed point, adding 0 at value 58
                        // and 9 at value 127 to the base of 5.
                        stackSize = 5 + ((value - 58 << 8) * 10 / 70 >> 8) + Actor.instance.randomInt(2);
                    } else {
                        stackSize = 13 + Actor.instance.readBits(4) % 3;
                    }

                    drawStack(cellX, cellY, stackSize);
                }

                // The last-slot highlight is drawn after the cell so it sits on top. It is also
                // drawn on empty cells.
                if (Actor.instance.lastSlot == index) {
                    drawSlot(Actor.instance.lastSlot & 3, Actor.instance.lastSlot >> 2);
                }
            } else if (Actor.instance.lastSlot == index) {
                drawSlot(Actor.instance.lastSlot & 3, Actor.instance.lastSlot >> 2);
            }
        }

    }

    final void drawCrosshair(Graphics g) {

        int centerX = Actor.instance.viewX;
        int centerY = Actor.instance.viewY;
        g.setColor(3211056);
        // Each arm is w2This long and starts 3 + markerExtent px from the centre, so a larger
        // markerExtent spreads the arms apart.
        g.fillRect(centerX - (3 + this.w2This) - Actor.instance.markerExtent, centerY - 1, this.w2This, 2);
        g.fillRect(centerX + 3 + Actor.instance.markerExtent, centerY - 1, this.w2This, 2);
        g.fillRect(centerX - 1, centerY - (3 + this.w2This) - Actor.instance.markerExtent, 2, this.w2This);
        g.fillRect(centerX - 1, centerY + 3 + Actor.instance.markerExtent, 2, this.w2This);

        // The diagonals join the ends of adjacent arms. The 1 px offsets on the right and lower
        // sides match the 2 px wide bars.
        drawLine(
                g,
                centerX - this.w2This - Actor.instance.markerExtent,
                centerY - 3,
                centerX - 3,
                centerY - this.w2This - Actor.instance.markerExtent);
        drawLine(
                g,
                centerX + (this.w2This - 1) + Actor.instance.markerExtent,
                centerY - 3,
                centerX + 2,
                centerY - this.w2This - Actor.instance.markerExtent);
        drawLine(
                g,
                centerX - this.w2This - Actor.instance.markerExtent,
                centerY + 2,
                centerX - 3,
                centerY + (this.w2This - 1) + Actor.instance.markerExtent);
        drawLine(
                g,
                centerX + (this.w2This - 1) + Actor.instance.markerExtent,
                centerY + 2,
                centerX + 2,
                centerY + (this.w2This - 1) + Actor.instance.markerExtent);
    }
}
