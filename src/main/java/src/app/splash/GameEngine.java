import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    public static GameEngine instance = new GameEngine();
    final int itemHeight;
    private int maxScroll;
    private int lineSpacing;
    private int padding;
    protected Graphics graphics;
    private boolean dirty;
    private int cursorY;
    private int offsetY;
    protected int width;
    protected int height;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    public  int count;
    private Image image;
    private byte[] barWidths;
    private byte[] barHeights;
    private int progressX;
    private int frameCounter2;
    private int[] highlightColors;
    private int[] textColors;
    private int[] shadeColors;
    int lastState;
    final long startTime;
    private int menuTop;
    private int tabHeight;
    private int tabIndex;
    int leaderResultType;
    private boolean scrolling;
    private int chartScale;
    private int chartHeight;
    final int chartTop;
    final int footerY;
    final int footerHeight;
    final int cellBaseWidth;
    final int cellStep;
    final int iconSize;
    final int iconTop;
    private final int marginX;
    private final int marginY;
    private int animTick;
    final long endTime;
    final int listHeight;
    private int visibleRows;
    private String[] promoLines;
    private int blinkPeriod;
    private int chartTopRow;
    private final int gridScale;
    private final int minGridSize;
    private Image promoImage;

    public GameEngine() {
        itemHeight = 43;
        maxScroll = 3840;
        lineSpacing = 11;
        padding = 15;
        barWidths = new byte[28];
        barHeights = new byte[28];
        progressX = 0;
        frameCounter2 = 0;
        highlightColors = new int[]{5598651, 16772812, 12661043};
        textColors = new int[]{17612, 16777215, 15073280};
        int[] darkColors = {204, 13421772, 13369344};
        int[] brightColors = {255, 16777215, 16711680};
        shadeColors = new int[]{13931341, 2312591};
        startTime = GameCanvas.instance.startTime;
        menuTop = 71;
        tabHeight = 22;
        chartScale = 256;
        chartHeight = 174;
        // 320 - 174 = 146.
        chartTop = 320 - chartHeight;
        footerY = 247;
        footerHeight = 24;
        cellBaseWidth = 16;
        cellStep = 42;
        iconSize = 52;
        iconTop = 83;
        marginX = 26;
        marginY = 46;
        endTime = GameCanvas.instance.endTime;
        listHeight = 192;
        visibleRows = 7;
        promoLines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
                "\uff27\uff21\uff2d\uff25\uff33.\uff25\uff38\uff21\uff2d\uff30\uff2c\uff25",
                "wap.games.example"};
        (new String[1])[0] = "\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5417\uff1f";
        blinkPeriod = 8;
        gridScale   = GameCanvas.fixedMul(GameCanvas.fixedMul(49152, 25 << 12), GameCanvas.fixedMul(49152, 25 << 12));
        minGridSize = GameCanvas.fixedMul(GameCanvas.fixedMul(49152, 15 << 12), GameCanvas.fixedMul(49152, 15 << 12));
    }

    private int drawText(int font, String text, int anchor) {
        if (text == null) return 0;
        int x = 0;
        int y = 0;

        // Bits follow the MIDP anchor constants: 8 right, 1 horizontal center, 32 bottom, 2
        // vertical center, 64 baseline. x and y start at the frame's left or top edge.
        if ((anchor & 8) != 0) {
            x += this.width;
        } else if ((anchor & 1) != 0) {
            x += this.width / 2;
        }

        if ((anchor & 0x20) != 0) {
            y += this.height;
        } else if ((anchor & 2) != 0) {
            y += this.height / 2;
        } else if ((anchor & 0x40) != 0) {
            y += GameCanvas.instance.getBaseline(font);
        }

        return Renderer.instance.drawTextDefault(font, text, x, y, anchor);
    }

    // Packed rectangle: bits 48-63 x, 32-47 y, 16-31 width, 0-15 height.
    final void drawAtPacked(long coordsPacked, int mapOp1, int mapOp2) {

        int square16x1 = (int) coordsPacked;
        int widthPart  = (int) (coordsPacked >> 16);
        int square16x4 = (int) (coordsPacked >> 32);
        int square16x5 = (int) (coordsPacked >> 48);

        widthPart &= 0xFFFF;
        square16x1 &= 0xFFFF;
        square16x4 &= 0xFFFF;
        square16x5 &= 0xFFFF;
        // Packed x and y are absolute screen positions; subtracting the open frames' origin makes
        // them relative to the enclosing frame. For example 15728743 unpacks to x 0, y 0, width
        // 240, height 103. mapOp1 and mapOp2 move only the translation, so everything drawn inside
        // is moved with it.
        square16x4 -= offsetY;
        square16x5 -= cursorY;
        pushTransform(square16x5 + mapOp1, square16x4 + mapOp2, widthPart, square16x1, square16x5, square16x4);
    }

    final void drawRowLine(int color, int top, int boxWidth_, int boxCount) {
        // Unlike drawAtPacked, top is relative to the current frame; the new frame is 240 wide and
        // boxCount high.
        pushTransform(0, top, 240, boxCount, 0, top);
    }

    private void fillBackground(int color) {
        graphics.setColor(0x000000 ^ color);
        graphics.fillRect(0, 0, width, height);
    }

    private static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    final void restoreClip(Graphics g) {
        setClip(g, clipX, clipY, clipW, clipH);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawHLine(Graphics g, int left, int y, int right) {
        g.drawLine(left, y, right, y);
    }

    private static void drawVLine(Graphics g, int x, int top, int bottom) {
        g.drawLine(x, top, x, bottom);
    }

    // Each frame on the stack holds x, y, dx, dy, width, height.
    private void pushTransform(int x, int y, int w, int h, int dx, int dy) {
        GameCanvas.instance.slotFlags[count++] = x;
        GameCanvas.instance.slotFlags[count++] = y;
        GameCanvas.instance.slotFlags[count++] = dx;
        GameCanvas.instance.slotFlags[count++] = dy;
        GameCanvas.instance.slotFlags[count++] = w;
        width = w;
        GameCanvas.instance.slotFlags[count++] = h;
        height = h;
        graphics.translate(x, y);
        // clipRect intersects with the parent's clip, so a child frame can never draw outside its
        // parent.
        clipRect(graphics, 0, 0, w, h);
        // cursorY and offsetY add up the x and y of every open frame, without the mapOp shift, so
        // drawAtPacked can make absolute packed coordinates relative to the innermost frame.
        cursorY += dx;
        offsetY += dy;
    }

    /**
     * Pops one six-int frame. It skips the frame's width and height, then reads back dy, dx, y and
     * x to undo its translation and origin. Width, height and clip come back from the parent's
     * entry just below. The clip is reset to the parent's whole rectangle, so each pop must match
     * exactly one earlier push.
     */
    final void popTransform() {
        count -= 2;

        int dy = GameCanvas.instance.slotFlags[--count];
        int dx = GameCanvas.instance.slotFlags[--count];
        int y  = GameCanvas.instance.slotFlags[--count];
        int x  = GameCanvas.instance.slotFlags[--count];

        int h = height = GameCanvas.instance.slotFlags[count - 1];
        int w = width  = GameCanvas.instance.slotFlags[count - 2];
        graphics.translate(-x, -y);
        setClip(graphics, 0, 0, w, h);
        cursorY -= dx;
        offsetY -= dy;
    }

    final boolean isReady() {
        // True when the screen is dirty or the game is paused.
        if (! dirty && ! GameCanvas.instance.isPaused()) return false;
        return true;
    }

    final void drawScreen(boolean full, String leaderString, String difficulty) {

        // The full frame is redrawn only when isReady or the selected value changed; otherwise
        // only the logo is repainted, and only when full is set.
        if (!isReady() && GameCanvas.instance.getValue() == lastState) {
            if (full) {
                drawAtPacked(15728743L, 0, 0);
                drawLogo();
                popTransform();
            }
        } else {
            drawFrame(full, leaderString, difficulty);
            drawFooter(true, 1998225);
            // Remembered so the next call can skip the full redraw if nothing changed.
            lastState = GameCanvas.instance.getValue();
        }

        {
            int current   = GameCanvas.instance.getValue();
            int maxCount  = GameCanvas.instance.getRowHeight();
            // Keeps the 6-row window around the selection. With current 9 and chartTopRow 0 the
            // window moves to rows 4 to 9.
            if (current < chartTopRow) {
                chartTopRow = current;
            }
            if (current >= chartTopRow + 6) {
                chartTopRow = current - 6 + 1;
            }
            // Stops the window running past the last row. With 5 rows it clamps to 0 instead of
            // -1.
            if (chartTopRow + 6 > maxCount) {
                chartTopRow = max(0, maxCount - 6);
            }
        }

        {
            int maxElements = min(6, GameCanvas.instance.getRowHeight());

            drawAtPacked(11259484412838059L, 0, 0);

            for (int i = 0; i < maxElements; i++) {

                int element = i + chartTopRow;
                boolean selected = element == GameCanvas.instance.getValue();

                drawAtPacked(11259484412837916L, 0, i * GameCanvas.rowSpan(11259484412837916L) + 1);

                int bg;
                int border1;
                int border2;
                int border3;
                int border4;
                if (selected){
                    bg = 14823468;
                    border1 = 9386800;
                    border2 = 7939883;
                    border3 = 9974069;
                    border4 = 16756124;
                } else {
                    bg = 2930899;
                    border1 = 3966115;
                    border2 = 3046026;
                    border3 = 3966876;
                    border4 = 7463934;
                }

                Graphics g = graphics;

                drawAtPacked(23362921293479960L, 0, 0);
                g.setColor(1310720);
                g.fillRect(2, 0, width - 2, height);
                drawVLine(g, 0, 2,		  height - 3);
                drawVLine(g, 1, 1,		  height - 2);
                popTransform();

                drawAtPacked(23925879836704788L, 0, 0);
                g.setColor(bg);
                g.fillRect(1, 0, width - 1, height);

                drawVLine(g, 0, 1,		  height - 2);

                g.setColor(border1);
                drawHLine(g, 1, 0, 	  width);

                g.setColor(border3);
                drawVLine(g, 0, 1,		  height - 2);

                g.setColor(border2);
                drawHLine(g, 1, height - 1,  width);

                g.setColor(border4);
                drawHLine(g, 2, 1,		  width);

                drawVLine(g, 1, 2, 	  (height / 4));
                popTransform();

                drawAtPacked(25896204673220628L, 0, 0);
                drawText(0, GameCanvas.instance.getLabel(element), 6);
                popTransform();

                int flags = GameCanvas.instance.getFlags(element);

                // The top four bits pick the cell decoration. 0x80000000 is a negative int, but it
                // still matches the masked value exactly.
                switch (flags & 0xF0000000) {
                    case 0x80000000:
                    case 0x10000000:
                        drawAtPacked(11259484402221084L, 0, 0);
                        if ((flags & 0xF0000000) == 0x10000000) {
                            Graphics box = graphics;
                            box.setColor(1310720);
                            box.fillRect(10, 4, 17, 21);
                            drawVLine(box, 8, 6, 22);
                            drawVLine(box, 9, 5, 23);
                            drawVLine(box, 28, 6, 22);
                            drawVLine(box, 27, 5, 23);
                            box.setColor(1998225);
                            box.fillRect(11, 6, 15, 17);
                            drawVLine(box, 10, 7, 21);
                            drawVLine(box, 26, 7, 21);
                        }
                        if ((flags & 1) != 0) {
                            drawSprite(graphics, 6, 22, 12);
                        }
                        popTransform();
                        break;
                    case 0x40000000:
                        drawAtPacked(11259484402221084L, 0, 0);
                        // The low 24 bits of the flags pick the sprite frame.
                        drawSpriteFrame(graphics, 23, 0, 0, flags & 0xffffff);
                        popTransform();
                        break;
                    default:
                        break;
                }
                popTransform();
            }
            popTransform();
            if (chartTopRow >= 0) {
                drawAtPacked(29274625939603464L, 0, 0);
                Renderer.drawStripes(true, 1040, 14758191);
                popTransform();
                drawAtPacked(33778225566973960L, 0, 0);
                Renderer.drawStripes(false, 1040, 14758191);
                popTransform();
            }
            if (chartTopRow < GameCanvas.instance.getRowHeight() - 6) {
                drawAtPacked(33778225566973960L, 0, 0);
                Renderer.drawStripes(false, 1040, 14758191);
                popTransform();
                drawAtPacked(29274625939603464L, 0, 0);
                Renderer.drawStripes(true, 1040, 14758191);
                popTransform();
            }
        }
    }

    /**
     * Mixes two RGB colors; param1 weighs color1 and param2 weighs color2. The result never has
     * alpha bits, and param1 + param2 of zero throws ArithmeticException.
     */
    final int blendColor(int color1, int param1, int color2, int param2) {
        int max = param1 + param2;
        // Share of color2 out of 256; equal weights give 128.
        int fix1 = (param2 << 8) / max;
        // Red and blue are done together in one int, then masked. Example: black and 0xFF00FF with
        // equal weights gives 0x7F007F.
        int fix2 = (color2 & 0xff00ff) - (color1 & 0xff00ff);
        int fix3 = (fix2 * fix1) >> 8;
        int tmp1 = (fix3) + (color1 & 0xff00ff);
        int final1 = tmp1 & 0xff00ff;
        int fix4 = (color2 & 0xff00) - (color1 & 0xff00);
        int fix5 = (fix4 * fix1) >> 8;
        int tmp2 = fix5 + (color1 & 0xff00);
        int final2 = tmp2& 0xff00;
        return final1 | final2;
    }

    private void drawLogo() {
		Graphics g2=this.graphics;

		// Loaded once and kept; if loading fails, the next call tries again.
		if(image==null) {
			try {
				image=Image.createImage("/logo.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Anchor 3 centers the image 64 pixels above the frame's bottom.
		g2.drawImage(image,width/2,height-63-1, 3);
    }

    private void drawFrame(boolean full, String timeString, String challengeString) {
        drawFrameFull(full, timeString, challengeString, true);
    }

    private void drawFrameFull(boolean full, String timeString, String challengeString, boolean usePalette) {
        Graphics g = graphics;

        drawAtPacked(15728743L, 0, 0);
        fillBackground(2930646);
        g.setColor(1998225);

        int spiralBase = 35436324;
        Renderer.drawArcSpiral(g, width /  15, height,        spiralBase / 300, width / 25, width / 22, width / 65, width / 22, -width / 34);
        Renderer.drawArcSpiral(g,  width / 5,   height,        spiralBase / 256, width / 25,  width / 16,  width / 30,  width / 35,  width / 15);
        Renderer.drawArcSpiral(g, width * 97 / 128, height,        spiralBase / 200, width / 25, width / 13, width / 30, width / 35,  width / 6);

        int barX = 0;
        int bottom = height;
        int barIndex = 0;
        byte barWidth;
        do {
            // Widths and heights repeat every 28 bars until barX reaches the frame's right edge.
            barWidth = barWidths[barIndex % 28];
            byte barHeight = barHeights[barIndex % 28];
            g.fillRect(barX, bottom - barHeight, barWidth, barHeight);
            barIndex++;
        } while ((barX += barWidth) < this.width);

        if (full) {
        	drawLogo();
        } else if (timeString != null || challengeString != null) {

        	int gameDetailWidth=4;

            // From here, pushes and pops are uneven on purpose: the 433 frame is popped at 438,
            // and the two pops at 479 and 480 close the inner text frame and the 426 frame.
            drawAtPacked(10133137827299380L, 0, 0);
            g.setColor(1310720);
            g.fillRect(2, 0, width - gameDetailWidth, height);
            drawVLine(g, 0, 2,		  height - 3);
            drawVLine(g, 1, 1,		  height - 2);
            drawVLine(g, width - 1, 2,		  height - 3);
            drawVLine(g, width - 2, 1,		  height - 2);
            drawAtPacked(11259054913486892L, 0, 0);
            g.setColor(16695305);
            g.fillRect(1, 0, width - 2, height);
            drawVLine(g, 0, 1,		  height - 2);
            drawVLine(g, width - 1, 1,		  height - 2);
            popTransform();

            drawSprite(g, 7, width / 14, height / 4);
            drawSprite(g, 7, width * 940 / 1024, height * 3 / 10);
            drawSprite(g, 7, width * 890 / 1024, height * 3 / 5);

            if (timeString == null || challengeString == null) {
              	drawAtPacked(11259054913486892L, 0, 0);

                int width_ = width;
                int areaHeight = height;
                int penY  = 0;

                int textHeight = GameCanvas.instance.layoutLines(width_, areaHeight, timeString, 0, 0);
                int line = 0;
                int start = 0;
                int font = -1;
                while (true) {
                    short break_;
                    // At most 20 lines; a negative entry ends the list, and each entry is that
                    // line's length in characters.
                    if (line >= 20 || (break_ = GameCanvas.instance.lineBreaks[line]) < 0) {
                        break;
                    }
                    font = GameCanvas.pickBreakWidth(font, timeString, start, 0, 0);
                    int w = GameCanvas.instance.getFontHeight(font);
                    if (line == 0) {
                        // Anchor 3 centers each line on penY, so adding half a line height lines
                        // up the block's top. With area 60, text 30 and line 15, lines are
                        // centered at 22 and 37.
                        penY = penY + areaHeight / 2 - textHeight / 2 + w / 2;
                    }
                    drawTextRange(g, font, timeString, start, break_, 0, penY, 3,
                    		GameCanvas.instance.isWrapKey(timeString, start, break_), width_);
                    penY += w;
                    start += break_;
                    line++;
                }
            } else {
                drawAtPacked(16607092353400852L, 0, 0);
                drawText(0, timeString, 3);

                popTransform();
                drawAtPacked(13229482828759060L, 0, 0);
                drawText(1, challengeString, 3);
            }
            	popTransform();
            	popTransform();
        }
        popTransform();

		// 240 by 320 frame shifted down 103 pixels, so it fills everything below the header.
		drawAtPacked(15728960L, 0, 103);
		fillBackground(1998225);
		popTransform();
    }

    private void drawFooter(boolean reverse, int mask) {
        if (reverse) {
            // Footer strip: x 0, y 296, 240 by 24, ending at the screen's bottom edge.
            drawAtPacked(1271326048280L, 0, 0);
            fillBackground(mask);
            popTransform();
        }
        drawAtPacked(1271326048280L, 0, 0);
        // Inner label area at x 4, y 297, 232 by 23. Anchor 6 puts a label on the left edge and
        // anchor 10 on the right, both centered vertically.
        drawAtPacked(1127175527333911L, 0, 0);
        drawText(0, GameCanvas.instance.getLeftSoftLabel(), 6);
        drawText(0, GameCanvas.instance.getRightSoftLabel(), 10);
        popTransform();
        popTransform();
    }

    final void drawOverlay(boolean darken, String string, String detail) {
        if (isReady()) {
            drawFrame(darken, string, detail);
            GameFont font;
            if ((font = GameCanvas.instance.currentFont()) != null) {
                drawAtPacked(442397360309L, 0, 0);
                drawRowLine(0, 1, 240, 179);
                fillBackground(16777215);
                popTransform();
                graphics.setColor(16777215);
                drawHLine(graphics, 1, 0,		  238);
                drawHLine(graphics, 1, 180,		  238);
                drawRowLine(0, 5, 240, 170);
                fillBackground(15591376);
                popTransform();
                graphics.setColor(15591376);
                drawHLine(graphics, 2, 		3,		  		236);
                drawHLine(graphics, 1,        		4,		 		238);
                drawHLine(graphics, 1, 175, 		238);
                drawHLine(graphics, 2, 176,  		236);

                popTransform();
            }

            drawTitleBar(true, false);
            drawFooter(true, 1998225);
            return;
        }
        if (darken) {
            drawAtPacked(15728743L, 0, 0);
            drawLogo();
            popTransform();
        }
    }

    final void drawProgress(String message) {

        if (isReady()) {
            drawFrame(false, null, null);
            drawFooter(true, 1998225);
        }
        Graphics g = graphics;

        if (message != null) {
            drawAtPacked(8726454434005016L, 0, 0);
            drawText(0, message, 3);
            popTransform();
        }

        drawAtPacked(13229955275030545L, 0, 0);
        fillBackground(0x000000);
        g.setColor(0xffffff);
        g.drawRect(0, 0, width - 1, height - 1);

        // With no total yet, the bar shows 3 of 5 as a placeholder.
        int total = GameCanvas.instance.progress[0];
        int done = GameCanvas.instance.progress[1];
        int newprogress;
        if (total == 0) {
            done = 3;
            total = 5;
        }
        // Inner width excludes the two-pixel border on each side. For the 144-wide bar frame, 140
        // * 3 / 5 gives 84.
        newprogress = (width - 4) * min(done, total) / total;

        g.setColor(0xffffff);
        if (newprogress == 0) {
            progressX = 0;
            frameCounter2 =  0;
        }
        // The bar grows 40 pixels per call until it passes the target and never shrinks; only a
        // target of 0 resets it.
        if (newprogress >= frameCounter2) {
            if (progressX <= newprogress) {
                g.fillRect(2, 2, progressX, height - 4);
                progressX += 0x28;
            } else {
                g.fillRect(2, 2, newprogress, height - 4);
            }
            frameCounter2 = newprogress;
        } else {
            g.fillRect(2, 2, frameCounter2, height - 4);
        }
        popTransform();
    }

    private void drawBackdrop2() {

        if (GameCanvas.instance.isPaused()) {
            drawFrameFull(false, null, null, false);
        }
        drawFooter(false, 1998225);
    }

    private void drawTabBar(int offset_y, int h, boolean darken, boolean scroll, boolean line) {

        Graphics g = graphics;

        if (offset_y != 0 || isReady() || scroll) {

			drawAtPacked(1069462585391L, 0, offset_y);
            fillBackground(15591376);
            g.setColor(16777215);
            drawHLine(g, 1, 1,		  238);
            drawHLine(g, 0, 2,		  240);
            // Lines whose ends meet draw one or two pixels, rounding the top corners.
            drawHLine(g, 0, 3,		  1);
            drawHLine(g, 238, 3,		  240);
            drawHLine(g, 0, 4,		  0);
            drawHLine(g, 239, 4,		  240);
            popTransform();

            {
				drawAtPacked(1271326048280L, 0, offset_y);
                fillBackground(15591376);
                popTransform();

                if (offset_y == 0) {

					drawAtPacked(1262736113668L, 0, offset_y);
                    // Dashes are 6 pixels wide every 12 pixels: a dark top row over a white bottom
                    // row.
                    for (int i = 2; i < 240; i += 12) {
                        g.setColor(12169877);
                        g.fillRect(i, 0, 6, 2);
                        g.setColor(16777215);
                        g.fillRect(i, 2, 6, 2);
                    }
                    popTransform();
                }
            }
        }

        if (offset_y == 0) {
            drawTitleBar(false, line);
        }

        drawAtPacked(1126874867826752L, 0, offset_y);
        drawSpriteFrame(g, 16, 0, 0, h);
        popTransform();

    }

    private void drawGameIcons(int o6, int offset_y, int state_y, int mapId) {

        Graphics g = graphics;
        // mapId must be at least 79 to index the region tables.
        int regionCount = GameCanvas.instance.regionCounts[mapId - 79];
        for (int i = 0; i < regionCount; i++) {
            // Each region packs left, top, right and bottom into one byte each.
            int rect = GameCanvas.instance.regionRects[mapId - 79][i];
            // Arithmetic shift: a left byte of 128 or more comes out negative.
            int left = rect >> 24;
            int top = rect >> 16 & 0xff;
            int right = rect >> 8 & 0xff;
            int bottom = rect & 0xff;
            // Scales region units to pixels. A left of 55 maps to x 107, drawn at 120 after the
            // 13-pixel offset.
            int x = left * 214 / 110;
            int y = top * 189 / 80;
            g.setColor(10066329);
            // Plus one because right and bottom are inclusive.
            g.fillRect(x + 13, y + 42, right * 214 / 110 - x + 1, bottom * 189 / 80 - y + 1);
        }
    }

    /**
     * Draws four two-pixel-thick corner brackets, each arm a third of its side. For left 0 and
     * right 90 the arms end at 30 and start at 60.
     */
    private void drawFrameBorder(int left, int top, int right, int bottom) {
        Graphics g = graphics;
        int x1 = left;
        int x2 = x1 + (right - x1) / 3;
        int x5 = right;
        int x4 = x5 - (x5 - left) / 3;
        int y1 = top;
        int y2 = y1 + (bottom - top) / 3;
        int y5 = bottom;
        int y4 = y5 - (y5 - top) / 3;
        drawHLine(g, x1, y1, 		  x2);
        drawHLine(g, x1, y1 + 1, 	 x2 - 1);
        drawVLine(g, x1, y1, 		  y2);
        drawVLine(g, x1 + 1, y1,		  y2 - 1);

        drawHLine(g, x4, y1, 		  x5);
        drawHLine(g, x4 + 1, y1 + 1,		  x5);
        drawVLine(g, x5, y1, 		  y2);
        drawVLine(g, x5 - 1, y1,		  y2 - 1);

        drawHLine(g, x1, y5, 		  x2);
        drawHLine(g, x1, y5 - 1,		  x2 - 1);
        drawVLine(g, x1, y4, 		  y5);
        drawVLine(g, x1 + 1, y4 + 1,		  y5);

        drawHLine(g, x4, y5, 		  x5);
        drawHLine(g, x4 + 1, y5 - 1,		  x5);
        drawVLine(g, x5, y4, 		  y5);
        drawVLine(g, x5 - 1, y4 + 1,		  y5);
    }

}
