import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing routines for actors, panels, text and overlays, together with the static
// update helpers that walk the actor list.
public final class GameEngine {

    public static GameEngine instance = new GameEngine();
    final int itemHeight;
    private int focusIndex;
    protected Graphics graphics;
    private boolean dirty;
    private int cursorY;
    protected int width;
    protected int height;
    public int count;
    private Image image;
    private byte[] barWidths;
    private byte[] barHeights;
    private int[] cellHeights;
    private int[] gridColors;
    final long cellPos;
    private int baseOffset;
    final int capacity;

    final void drawNode(Hero node, int mode) {
        int screenX = screenX(node.position);
        int screenY = screenY(node.position);
        int color = this.cellHeights[GameCanvas2.typeToGroup(GameCanvas2.instance.cellValues[mode])];
        int costSq = GameCanvas2.instance.ages[mode];
        // These lines form a triangle wave that rises from 0 to 1000 and falls back over 2000 ms;
        // 1500 gives 500.
        int time = GameCanvas2.instance.clock.getTime() % 2000;
        if (time > 1000) {
            time = 2000 - time;
        }
        // The arc length is in degrees; costSq 2560 gives 5 + 75 = 80.
        int ringRadius = 5 + costSq * 75 / 2560;
        int pulse = 24 + time * 24 / 1000;
        // The pattern makes one full turn every 1300 ms.
        int spin = (GameCanvas2.instance.clock.getTime() % 1300) * 360 / 1300;
        this.graphics.setColor(color);
        int size = pulse + 12;
        for (int i6 = 0; i6 < 3; i6++) {
            // Three arcs sit 120° apart. Each is centred in its slot by (120 - ringRadius) / 2, so
            // an 80° arc spans 20..100 within its slot.
            this.graphics.fillArc(screenX - (size >> 1), screenY - (size >> 1), size, size, (spin + (i6 * 120) + ((120 - ringRadius) >> 1)) % 360, ringRadius);
        }
    }

    static int screenX(long xy) {
        // World units are 2048 per pixel (49152 / 24), so 49152 maps to 24 px. The product must
        // fit in an int, so |xOf| must stay below Integer.MAX_VALUE / 24.
        return (GameCanvas2.xOf(xy) * 24) / 49152;
    }

    static int screenY(long xy) {
        return (GameCanvas2.yOf(xy) * 24) / 49152;
    }

    final void drawShip(Player2 ship, int angle, boolean hurt, int charge) {
        Graphics g = this.graphics;
        int sx = screenX(((Hero) ship).position);
        int sy = screenY(((Hero) ship).position);
        if (hurt && ship.kind == 1 && GameCanvas2.instance.clock.getTime() - Player2.startTick < 750) {
            int cnt = 3;
            // The post-decrement loop runs exactly three times.
            while (true) {
                int i = cnt;
                cnt = i - 1;
                if (i <= 0) {
                    break;
                }
                // For non-negative random values, each axis is offset by -6144..6048 world units,
                // which is about ±3 px.
                long where = GameCanvas2.offsetPosition(ship.probeBackRight, GameCanvas2.packPosition(-6144 + 12288 * (GameCanvas2.nextRandom() % 128) / 128, -6144 + 12288 * (GameCanvas2.nextRandom() % 128) / 128));
                Effects.spawnAtRandom(where, 0, 360, 2);
                Effects.spawnAtRandom(where, 0, 360, 3);
            }
        }
        drawFrame(g, (ship.kind + 14) - 1, sx, sy, angle);
        if (hurt && charge <= 1000) {
            drawGauge(sx, sy, 1000, charge);
        }
        int dmgit = 0;
        int expgit = 0;
        g.setColor(9352161);
        int spokes = ship.kind == 2 ? 5723984 : 3487024;
        int phase = GameCanvas2.instance.tick * 7;
        // When hurt, tick / 2 % 6 runs 0..5 and maps to 12, 10, 8, 6, 8, 10, a back-and-forth
        // sequence of even values; otherwise (tick + 4) & 7 cycles 0..7.
        int segs = hurt ? GameCanvas2.instance.tick / 2 % 6 >= 3 ? GameCanvas2.instance.tick / 2 % 6 << 1 : (6 - (GameCanvas2.instance.tick / 2 % 6)) << 1 : (GameCanvas2.instance.tick + 4) & 7;
        // angle is in sixteenths of a turn, so angle 4 gives 90°.
        int ofsx = GameCanvas2.instance.sinScaled((angle * 360) >> 4, 1280);
        int ofsy = GameCanvas2.instance.cosScaled((angle * 360) >> 4, 1280);
        if (ship.kind == 1) {
            // The first pod subtracts the perpendicular offset and the second adds it, which
            // places the pods on opposite sides of the ship.
            ofsx -= GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 2048);
            ofsy -= GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 2048);
        } else if (ship.kind == 2) {
            ofsx -= GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 3584);
            ofsy -= GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 3584);
        }
        int ofsx2 = ofsx >> 8;
        int ofsy2 = ofsy >> 8;
        // A Java int shift uses only the low five bits of its count, so segs << 4 reads bits 0-3
        // of spokes when segs is even and bits 16-19 when it is odd.
        int ofsx3 = GameCanvas2.instance.sinScaled(phase, (spokes >> (segs << 4)) & 15);
        int ofsy3 = GameCanvas2.instance.cosScaled(phase, (spokes >> (segs << 4)) & 15);
        drawLine(g, (sx - ofsx3) - ofsx2, (sy - ofsy3) - ofsy2, (ofsx3 + sx) - ofsx2, (ofsy3 + sy) - ofsy2);
        drawLine(g, (sx - ofsy3) - ofsx2, ofsx3 + sy - ofsy2, (ofsy3 + sx) - ofsx2, (sy - ofsx3) - ofsy2);
        drawFrame(g, hurt ? 17 : 19, sx - ofsx2, sy - ofsy2, GameCanvas2.instance.tick);
        g.setColor(16085104);
        // The second pod's spokes are turned 45°, and when not hurt its segment count lacks the
        // +4, so it runs out of step with the first.
        int phase2 = phase + 45;
        int segs2 = hurt ? GameCanvas2.instance.tick / 2 % 6 >= 3 ? GameCanvas2.instance.tick / 2 % 6 << 1 : (6 - (GameCanvas2.instance.tick / 2 % 6)) << 1 : GameCanvas2.instance.tick & 7;
        int ofsx4 = GameCanvas2.instance.sinScaled(phase2, (spokes >> (segs2 << 4)) & 15);
        int ofsy4 = GameCanvas2.instance.cosScaled(phase2, (spokes >> (segs2 << 4)) & 15);
        int ofsx5 = GameCanvas2.instance.sinScaled((angle * 360) >> 4, 1280);
        int ofsy5 = GameCanvas2.instance.cosScaled((angle * 360) >> 4, 1280);
        if (ship.kind == 1) {
            ofsx5 += GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 2048);
            ofsy5 += GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 2048);
        } else if (ship.kind == 2) {
            ofsx5 += GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 3584);
            ofsy5 += GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 3584);
        }
        int ofsx6 = ofsx5 >> 8;
        int ofsy6 = ofsy5 >> 8;
        drawLine(g, (sx - ofsx4) + ofsx6, (sy - ofsy4) + ofsy6, ofsx4 + sx + ofsx6, ofsy4 + sy + ofsy6);
        drawLine(g, (sx - ofsy4) + ofsx6, ofsx4 + sy + ofsy6, ofsy4 + sx + ofsx6, (sy - ofsx4) + ofsy6);
        drawFrame(g, hurt ? 18 : 20, sx + ofsx6, sy + ofsy6, GameCanvas2.instance.tick);
        g.setColor(16777215);
        // The y term subtracts because screen y grows downward.
        g.fillRect((sx + GameCanvas2.instance.cosScaled(ship.baseFacing >> 2, 48)) - 1, (sy - GameCanvas2.instance.sinScaled(ship.baseFacing >> 2, 48)) - 1, 3, 3);
    }

    final void drawBody(Player2 ship, int angle, int frame) {
        int sx = screenX(((Hero) ship).position);
        int sy = screenY(((Hero) ship).position);
        drawFrame(this.graphics, frame + 24, sx, sy, angle);
    }

    final void drawMarker(Hero node, int frame) {
        int sx = screenX(node.position);
        int sy = screenY(node.position);
        drawFrame(this.graphics, 10, sx, sy, frame);
    }

    final void drawTrail(int color, long a, long b) {
        int ax = toPixels((int) (a >> 32)) % 264;
        int ay = toPixels((int) a) % 360;
        int bx = toPixels((int) (b >> 32)) % 264;
        int by = toPixels((int) b) % 360;
        // only segments that stay within one 24px cell are drawn
        if (GameCanvas2.absValue(ax - bx) > 24 || GameCanvas2.absValue(ay - by) > 24 || ax / 24 != bx / 24 || ay / 24 != by / 24 || b == 0L) {
            return;
        }
        // The canvas graphics are used here instead of this.graphics; when there are none, the
        // trail is skipped.
        Graphics g = GameCanvas2.instance.getGraphics();
        if (g == null) {
            return;
        }
        g.setColor(color);
        for (int i = 0; i < 3; i++) {
            drawLine(g, (ax - 1) + GameCanvas2.instance.randomBelow(3), (ay - 1) + GameCanvas2.instance.randomBelow(3), bx, by);
        }
    }

    final int drawWaveform(Graphics g, int x, int bottomY, int ser) {
        // The fill uses whatever colour the caller set.
        g.fillRect(0, bottomY, 240, 320 - bottomY);
        int hmax = 0;
        while (x < 240) {
            // ser is advanced before it is read, so the first bar uses index ser + 1. Both tables
            // need 28 entries, and their widths must be positive or the loop never reaches 240.
            ser++;
            ser %= 28;
            int hw = this.barWidths[ser];
            int hh = this.barHeights[ser];
            if (hh > hmax) {
                hmax = hh;
            }
            g.fillRect(x, bottomY - hh, hw, hh);
            x += hw;
        }
        if (GameCanvas2.instance.levelType == 3 || GameCanvas2.instance.levelType == 1) {
            drawAnchored(g, 47, (-155) + 48, 40, 240, 320, 0);
            drawAnchored(g, 47, 155 - 48, 40, 240, 320, 0);
        }
        // This returns the tallest bar drawn, or 0 if x already starts at 240 or beyond.
        return hmax;
    }

    private void drawTile(Graphics g, int col, int row, int x, int y, int scr, int mode, boolean sel) {
        int c0 = GameCanvas2.instance.lowNibble(col, row);
        // A low nibble of 15 is an escape: the high nibble then selects a frame from 15 to 30.
        if (c0 == 15) {
            c0 = 15 + GameCanvas2.instance.highNibble(col, row);
        }
        drawFrame(g, mode, x, y, c0);
    }

    private void drawMessage(String head, String body, int margin) {
        drawRowLine(0, 0, 240, 320);
        int time = GameCanvas2.instance.getElapsedTime();
        // margin must be nonzero. orient sweeps 0..289, holds at 90 from 90 to 180, and is then
        // shifted down to 91..199 and clamped at 180. The text slides from the top to mid-screen
        // (160), pauses, and then exits at the bottom.
        int orient = (time % margin) * 290 / margin;
        if (orient > 90 && orient <= 180) {
            orient = 90;
        } else if (orient > 180) {
            orient -= 90;
        }
        int orient2 = GameCanvas2.clamp(orient, 0, 180);
        int cury = GameCanvas2.absValue(GameCanvas2.instance.sinScaled(orient2, 160));
        if (orient2 > 90) {
            cury = 320 - cury;
        }
        if (head != null) {
            SceneRenderer.instance.drawText(0, this.graphics, head, 240 / 2, cury, 1 | 2);
        }
        if (body != null) {
            SceneRenderer.instance.drawText(0, this.graphics, body, 240 / 2, GameCanvas2.instance.getFontHeight(0) + cury, 1 | 2);
        }
        popTransform();
    }

    final void drawButton(Graphics g, int x, int y, int w, int h, int visible) {
        int elapsed = GameCanvas2.instance.baseOffset - GameCanvas2.instance.prevHover;
        // With visible 256, the button is steady for elapsed values 40..200; outside that window
        // it shows only on odd baseOffset values, so it blinks.
        if ((elapsed >= visible * 40 >> 8 && elapsed <= visible * 200 >> 8) || (GameCanvas2.instance.baseOffset & 1) != 0) {
            drawAnchored(g, 48, x, y, w, h, 0);
        }
    }

    final void drawPanel(Graphics g) {
        saveClip(g);
        g.setClip(24, 0, 192, 320);
        g.setColor(GameCanvas2.instance.tileAt(11, GameCanvas2.instance.selectedSlot, 6));
        g.fillRect(24, 0, 192, 320);
        int by = 0;
        // one decoration per quadrant, snapped to a 12x5 grid
        for (int i = 0; i < 4; i++) {
            // i values 0 and 1 use the right half and 2 and 3 use the left; odd i uses the lower
            // half.
            int qx = i < 2 ? 96 : 0;
            int qy = (i & 1) == 1 ? 120 : 0;
            int rx = qx + (GameCanvas2.instance.randomBelow(96) + 24);
            int ry = qy + (GameCanvas2.instance.randomBelow(120) + 40);
            int bx = rx - rx % 12;
            by = ry - ry % 5;
            drawFrame(g, 56, bx, by);
        }
        // The clip is restored first because it ends at x = 215, and the border at x = 216 would
        // otherwise be cut off.
        restoreClip(g);
        int shade = GameCanvas2.instance.tileAt(11, GameCanvas2.instance.selectedSlot, 5);
        g.setColor(0);
        drawVLine(g, 24, 0, 320);
        drawVLine(g, 216, 0, 320);
        g.setColor(GameCanvas2.instance.tileAt(11, GameCanvas2.instance.selectedSlot, 1));
        drawVLine(g, 25, 0, 320);
        drawVLine(g, 215, 0, 320);
        g.setColor(11184810);
        g.fillRect(25, 0, 191, 5);
        g.setColor(16777215);
        g.fillRect(26, 1, 188, 2);
        g.setColor(shade);
        g.fillRect(25, 5, 191, 2);
        for (int i2 = 0; i2 < 3; i2++) {
            for (int j = 0; j < 4; j++) {
                int bx = 40 + (j * 42) + 2;
                by = 52 + (i2 * 83);
                g.setColor(7829367);
                g.fillRect(bx, by, 29, 42);
                g.setColor(4473924);
                g.fillRect(bx + 4, by + 10, 21, 32);
                g.setColor(7829367);
                g.fillRect(bx + 4, by + 10, 1, 1);
                g.fillRect(bx + 4 + 21 - 1, by + 10, 1, 1);
                g.setColor(16777215);
                g.fillRect(bx - 2, by - 2, 33, 2);
                g.fillRect(bx - 2, by - 2, 2, 44);
                g.fillRect(bx + 29, by - 2, 2, 44);
                g.setColor(8406609);
                drawHLine(g, bx, by, bx + 29 - 1);
                drawVLine(g, bx, by, by + 42);
                drawVLine(g, bx + 29 - 1, by, by + 42);
                drawHLine(g, bx - 2, by - 3, bx + 29 + 1);
                drawVLine(g, bx - 3, by - 2, by + 42);
                drawVLine(g, bx + 29 + 2, by - 2, by + 42);
                drawLine(g, bx - 2, by - 2, bx - 1, by - 1);
                drawLine(g, bx + 29 + 1, by - 2, bx + 29, by - 1);
                g.setColor(13382451);
                g.fillRect(bx - 3, by + 42 + 1, 35, 3);
                g.setColor(10030090);
                drawHLine(g, bx - 1, by + 42 + 3, bx + 29 + 1);
                g.setColor(0);
                drawHLine(g, bx - 2, by + 42, bx + 29 + 1);
                drawHLine(g, bx - 2, by + 42 + 4, bx + 29 + 1);
                drawVLine(g, bx - 3, by + 42 + 1, by + 42 + 3);
                drawVLine(g, bx - 3 + 29 + 5, by + 42 + 1, by + 42 + 3);
                g.setColor(GameCanvas2.instance.tileAt(11, GameCanvas2.instance.selectedSlot, 1));
                g.fillRect(bx - 2, by + 42 + 5, 33, 2);
            }
        }
        // by still holds the last panel row, 52 + 2 * 83 = 218, so the lower rule sits at y = 292.
        int y = by + 74;
        g.setColor(11184810);
        g.fillRect(25, y, 191, 5);
        g.setColor(16777215);
        g.fillRect(26, y + 1, 188, 2);
        g.setColor(shade);
        g.fillRect(25, y + 5, 191, 2);
    }

    private void drawStatus(boolean size, int value, int total, int target, boolean awake, int max, boolean hide, int nframes, boolean selected) {
        int awake2 = value;
        int nframes2 = total;
        int max2 = target;
        Graphics g = this.graphics;
        drawAtPacked(18014462943756298L, 0, 0);
        g.setColor(16777215);
        g.fillRect(0, 0, this.width - 1, this.height);
        // Together with the rectangle above, this column forms a right edge with its corner pixels
        // left out.
        g.fillRect(this.width - 1, 0 + 1, 1, this.height - 2);
        popTransform();
        drawAtPacked(18014471533559814L, 0, 0);
        g.setColor(13428735);
        g.fillRect(0, 0, this.width - 1, this.height);
        g.fillRect(this.width - 1, 0 + 1, 1, this.height - 2);
        int time = size ? GameCanvas2.instance.renderer.getTime() : GameCanvas2.instance.clock.getTime();
        int barw = 0;
        // The bar shows steadily when awake or when value exceeds one sixth of total; otherwise it
        // blinks on a 300 ms period.
        if (awake || awake2 * 6 > nframes2 || ((time / 300) & 1) != 0) {
            g.setColor(nframes);
            // The width is width * value / max, so max must be nonzero whenever total is.
            barw = nframes2 != 0 ? (this.width * awake2) / max : 0;
            g.fillRect(0, 0, barw - 1, this.height);
            g.fillRect(barw - 1, 0 + 1, 1, this.height - 2);
        }
        popTransform();
        drawAtPacked(15728960L, 0, 0);
        drawFrame(this.graphics, 9, 59, 20);
        popTransform();
        if (selected) {
            drawAtPacked(40251037638328340L, 0, 0);
            int u = GameCanvas2.instance.formatNumber(GameCanvas2.instance.smoothValue(max2), GameCanvas2.instance.charBuffer, hide);
            SceneRenderer.drawObjectText(0, this.graphics, GameCanvas2.instance.charBuffer, u, GameCanvas2.instance.charBuffer.length - u, this.width, this.height, 40);
            popTransform();
        } else {
            GameCanvas2.instance.smoothValue(max2);
        }
        if (GameCanvas2.instance.hasTrigger) {
            int icon = GameCanvas2.instance.comboCount + GameCanvas2.instance.roundNumber;
            int lvl = Effects.flameCount;
            int dif = icon - lvl;
            // One icon is drawn every 10 px for each unit the sum exceeds flameCount; none are
            // drawn when the difference is 0 or less.
            for (int i = 0; i < dif; i++) {
                drawAtPacked(19140427265933321L, i * 10, 0);
                drawFrame(g, 8, 0, 0);
                popTransform();
            }
        }
    }

    final void drawText(Graphics g, int start, String str, int wrap, int len, int self, int icon, int align, boolean font, int orient) {
        // drop trailing blanks, tabs and separators
        while (len > 0) {
            char c = str.charAt((wrap + len) - 1);
            if (c != ' ' && c != '\t' && c != '|') {
                break;
            }
            len--;
        }
        if (font) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char c2 = str.charAt(wrap + i);
                // Underscores are dropped, except that a final one becomes a hyphen at the break.
                if (c2 != '_') {
                    buf.append(c2);
                } else if (i == len - 1) {
                    buf.append('-');
                }
            }
            str = buf.toString();
            // The indexes now refer to the rebuilt string, so wrap restarts at 0.
            wrap = 0;
            len = str.length();
        }
        int mx = wrap + len;
        int skip2 = GameCanvas2.findTag(str, 'r', wrap, mx);
        // Text more than three characters past the 'r' tag goes to the recursive call below, which
        // starts again at offset 0.
        if (skip2 >= wrap) {
            mx = skip2 + 3;
        }
        if (GameCanvas2.instance.marker != 0) {
            // Bit values follow Graphics: 1 is HCENTER, 4 is LEFT and 8 is RIGHT. Marker 'c'
            // forces centring; any other marker forces left alignment, and 'i' also indents by 24.
            if (GameCanvas2.instance.marker == 'c') {
                align = align | 1;
                align &= ~0xc;
            } else {
                align = align | 4;
                align &= ~9;
                if (GameCanvas2.instance.marker == 'i') {
                    self += 24;
                }
            }
        }
        if ((align & 1) != 0) {
            self += orient / 2;
        } else if ((align & 8) != 0) {
            self += orient;
        }
        int i2 = wrap;
        // 123 is '{' and 125 is '}'. Only text outside brace pairs is drawn, and self accumulates
        // the width returned for each piece.
        int q = str.indexOf(123, i2);
        while (q >= 0 && q < mx) {
            self += SceneRenderer.drawObjectText(start, g, str, i2, q - i2, self, icon, align);
            i2 = str.indexOf(125, i2);
            if (i2 < 0 || i2 >= mx) {
                i2 = mx;
                break;
            }
            if (str.charAt(i2 - 1) == 't') {
                // A tag whose last character is 't' acts as a tab stop and moves self to the next
                // multiple of 24; for example, 30 becomes 48.
                self = ((self / 24) + 1) * 24;
            }
            i2 = i2 + 1;
            q = str.indexOf(123, i2);
        }
        int i3 = i2;
        SceneRenderer.drawObjectText(start, g, str, i3, mx - i3, self, icon, align);
        if (mx < wrap + len) {
            drawText(g, start, str, mx, (wrap + len) - mx, 0, icon, 8 | 16, font, orient);
        }
    }

    private void drawArrow(boolean arrow) {
        Graphics g = this.graphics;
        g.setColor(0);
        for (int i = 0; i < this.width; i++) {
            // Column i is 1 + 2i tall and centred vertically. When arrow is true, the tip is at
            // the left; otherwise it is mirrored to the right.
            g.fillRect(arrow ? i : this.width - i - 1, (this.height / 2) - i, 1, 1 + (i << 1));
        }
    }

    final void drawGauge(int x, int y, int hmax, int hval) {
        int blink;
        int time;
        // When busy, the renderer clock and baseOffset drive the gauge instead of the game clock
        // and tick.
        if (GameCanvas2.instance.isBusy()) {
            blink = GameCanvas2.instance.baseOffset;
            time = GameCanvas2.instance.renderer.getTime();
        } else {
            blink = GameCanvas2.instance.tick;
            time = GameCanvas2.instance.clock.getTime();
        }
        int color = blink % 2 == 0 ? 16777215 : GameCanvas2.instance.computeColor(16711680, time, 2);
        // hmax must be nonzero; the ellipse height grows as hval approaches hmax.
        int ytilt = GameCanvas2.instance.sinScaled((hval * 90) / hmax, 24 * GameCanvas2.randomBetween(11, 15));
        // Past half of hmax, the arc rotation doubles.
        int xtilt = hval > hmax / 2 ? hval << 1 : hval;
        int ytilt2 = ytilt / 2;
        int arcStart = (xtilt / 2) % 360;
        Graphics g = this.graphics;
        g.setColor(color);
        int wid = ytilt2 << 1;
        int hit = y - (ytilt / 2);
        // This loop runs three times, drawing 45° arcs 120° apart.
        int i = 2;
        while (true) {
            int i2 = i;
            i = i2 - 1;
            if (i2 >= 0) {
                g.drawArc(x - ytilt2, hit, wid, ytilt, arcStart, 45);
                arcStart = (arcStart + 120) % 360;
            } else {
                return;
            }
        }
    }

    private void clearScreen() {
        setClip(this.graphics, 0, 0, 240, 320);
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, 240, 320);
    }

    final void processAll() {
        // The full int range includes every priority.
        processRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    static void processRange(int lower, int upper) {
        Hero cur = GameCanvas2.instance.getHead();
        while (true) {
            Hero cur2 = cur;
            if (cur2 != null) {
                // The successor is fetched before render(), so the walk does not depend on the
                // current actor's links after it has been processed.
                Hero nxt = cur2.getNextActive();
                if (cur2.inView) {
                    int frame = cur2.getPriority();
                    if (frame >= lower && frame <= upper) {
                        cur2.render();
                    }
                }
                cur = nxt;
            } else {
                return;
            }
        }
    }

    static void updateAll() {
        Hero cur = GameCanvas2.instance.getHead();
        while (true) {
            Hero cur2 = cur;
            if (cur2 != null) {
                // The successor is taken before onSpawn() for the same reason as in processRange.
                Hero nxt = cur2.getNextActive();
                cur2.onSpawn();
                cur = nxt;
            } else {
                return;
            }
        }
    }

    private void drawOverlay(boolean top, boolean bottom) {
        ScrollingText sc = GameCanvas2.instance.currentFont();
        if (sc == null) {
            return;
        }
        sc.paint(this.graphics);
        // Each drawAtPacked is paired with a popTransform. The early returns happen before any
        // push, so they need no pop.
        if (top && ScrollingText.isActive()) {
            drawAtPacked(33778225566973960L, 0, 0);
            SceneRenderer.drawTopStripes();
            popTransform();
            drawAtPacked(29274625939603464L, 0, 0);
            SceneRenderer.drawBottomStripes();
        } else if (top) {
            drawAtPacked(29274625939603464L, 0, 0);
            SceneRenderer.drawBottomStripes();
        } else if (!bottom || !ScrollingText.isActive()) {
            return;
        } else {
            drawAtPacked(1069462585391L, 0, 0);
            this.graphics.setColor(0);
            // Three 2×2 dots, 3 px apart, are centred near the bottom edge.
            int x = (this.width / 2) - 3;
            for (int i = 0; i < 3; i++) {
                this.graphics.fillRect(x + 1, (this.height - 2) - 1, 2, 2);
                x += 3;
            }
        }
        popTransform();
    }

}
