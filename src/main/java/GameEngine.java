/*
 * Paints every screen of the game into a logical 240 x 320 area. paintScreen runs under
 * GameCanvas2's lock and steps the game when it is not paused. When a repaint is due, it resets
 * the frame stack and picks a painter by screenId: menus, lists, the map, the city, the mini-games
 * and the splash. Nested drawing areas come from packed rectangles: drawAtPacked and pushRowFrame
 * push a translate-and-clip frame onto GameCanvas2.clipStack, and popTransform undoes the newest
 * one. Most painters read and change state held on GameCanvas2.instance, such as clocks, ticks,
 * cell states, piece positions and scores, and they draw sprites through drawFrame and
 * drawAnchored. The dirty flag, copied from fullRedrawPending, lets painters leave static parts
 * alone until a full redraw is asked for or the game is paused.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton renderer. Most draw methods paint through the shared graphics field, so it must be set
 * before they are called. drawLanes, drawBackdrop(Graphics) and drawSelection(Graphics) draw on the
 * Graphics they are given.
 *
 * This class paints the screen chosen by GameCanvas2.instance.screenId onto a fixed 240 x 320
 * area.
 */
public final class GameEngine {

    /** 共用實例 */
    public static GameEngine instance = new GameEngine();
    /**
     * Spacing between the three dashed lane lines in drawGrid. The first line sits at x 120 - 43 -
     * 1 = 76, the next ones at 119 and 162.
     */
    final int itemHeight;
    /**
     * Length of the city time bar in city ticks. drawScene and the map screen pass 3840 minus the
     * ticks since levelStartTick as the bar value, so the bar empties after 3840 ticks.
     */
    private int timeBarMax;
    private int lineSpacing;
    private int padding;
    /**
     * Target of the frame stack and of most draw calls. paintScreen assigns it at the start of
     * every drawn pass, before any painter runs.
     */
    protected Graphics graphics;
    /**
     * Copied from fullRedrawPending at the start of a drawn pass and cleared after it. While it is
     * set, needsFullRedraw reports true, so painters repaint their static parts.
     */
    private boolean dirty;
    /**
     * Sum of the unshifted frame positions of all open frames, kept in step by pushTransform and
     * popTransform.
     */
    private int originX;
    private int originY;
    /**
     * Size of the innermost open frame. Painters that fill, centre or scale by the frame read
     * these instead of fixed numbers.
     */
    protected int width;
    protected int height;
    /**
     * Single saved-clip slot, written by saveClip and read by restoreClip. A second saveClip
     * before the restore replaces the saved rectangle, so saves do not nest.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    /**
     * Next free index in GameCanvas2.clipStack. paintScreen resets it to 0 and pushes the 240 x
     * 320 base size, and each open frame adds six entries.
     */
    public  int count;
    /**
     * Logo image, loaded on first use by drawLogo and then kept for later passes.
     */
    private Image image;
    /**
     * Skyline bar widths and heights, read by drawFrameFull and drawWaveform with an index taken
     * modulo 28 and filled by initTables.
     */
    private byte[] barWidths;
    private byte[] barHeights;
    /**
     * Animated width of the loading bar. It grows by 40 px per drawProgress call until it passes
     * the real fill width.
     */
    private int progressX;
    /**
     * Last fill width drawProgress painted. A smaller new width keeps this one on screen.
     */
    private int shownProgress;
    private int[] highlightColors;
    /**
     * One colour per owner group, indexed 0 to 2 by the map markers, the unit squares and
     * drawNode.
     */
    private int[] textColors;
    /**
     * Fill colours for map layers 9 and 10, indexed by layer - 9.
     */
    private int[] shadeColors;
    /**
     * Selection value at the last full drawScreen pass. A change forces the header and footer to
     * be painted again.
     */
    int lastState;
    /**
     * Read once from GameCanvas2.instance.boardTopLeft in the constructor. drawGrid lays out the
     * board edges and lane dashes from it.
     */
    final long topLeftPos;
    /**
     * Rows kept free below the city view for the tab bar and footer. 320 - 71 leaves 249, which is
     * where the 47-row tab bar frame starts; it reaches the footer at row 296.
     */
    private int menuTop;
    /**
     * Subtracted from slideOffset in tick, so the tab bar only starts to lift once the offset
     * passes 22.
     */
    private int tabHeight;
    private int tabIndex;
    int leaderResultType;
    private boolean scrolling;
    private int chartScale;
    /**
     * Height of the ground band at the bottom of the board screens. With 174 the band starts at
     * chartTop 146.
     */
    private int chartHeight;
    final int chartTop;
    /**
     * Row on which lane pieces land and the catcher sits, in drawLanes and drawSelection.
     */
    final int footerY;
    /**
     * Together with cellBaseWidth, cellStep, iconSize and iconTop, this sets the slot grid used by
     * drawSlot, drawCells and drawBoard. Column c starts at x 24 + 16 + 42c + 2 = 42 + 42c, and
     * row r starts at y 52 + 83r.
     */
    final int footerHeight;
    final int cellBaseWidth;
    final int cellStep;
    final int iconSize;
    final int iconTop;
    /**
     * Centre x and lower edge y of the track drawn by drawBackdrop(Graphics).
     */
    private final int marginX;
    private final int marginY;
    /**
     * Counts from 0 to 18 in drawBackdrop(Graphics). The ellipses start that many pixels higher,
     * so they climb one 18-px step and then wrap.
     */
    private int animTick;
    final long bottomRightPos;
    final int listHeight;
    /**
     * Arm length of the aim crosshair in drawCrosshair(Graphics).
     */
    private int visibleRows;
    /**
     * Lines shown by drawConfirmDialog in both of its variants.
     */
    private String[] promoLines;
    private int blinkPeriod;
    /**
     * Index of the top row of drawScreen's six-row window; it is kept between calls.
     */
    private int firstVisibleRow;
    private final int gridScale;
    private final int minGridSize;
    private Image promoImage;
    public int mode;
    private int flags;
    private int baseline;
    private int focusIndex;
    /**
     * Frame time for sprite 79 in drawBackdrop(Graphics), advanced by one on each call.
     */
    private int frameCounter;
    private int frameIndex;
    private int[] pixels;
    /**
     * Advanced once per drawBackdrop() call. Its low bit, added to each step index, swaps the two
     * trail colours from frame to frame.
     */
    private int trailPhase;
    private int w2This;

    /**
     * Sets the fixed layout numbers. GameCanvas2.instance must already exist: the board corners
     * are copied from it, and the static instance field builds this object when the class is
     * initialised.
     */
    public GameEngine() {
        itemHeight = 43;
        timeBarMax = 3840;
        lineSpacing = 11;
        padding = 15;
        barWidths = new byte[28];
        barHeights = new byte[28];
        progressX = 0;
        shownProgress = 0;
        highlightColors = new int[]{5598651, 16772812, 12661043};
        textColors = new int[]{17612, 16777215, 15073280};
        int[] darkColors = {204, 13421772, 13369344};
        int[] brightColors = {255, 16777215, 16711680};
        shadeColors = new int[]{13931341, 2312591};
        topLeftPos = GameCanvas2.instance.boardTopLeft;
        menuTop = 71;
        tabHeight = 22;
        chartScale = 256;
        chartHeight = 174;
        // 320 - 174 = 146, so the ground band fills the bottom 174 rows.
        chartTop = 320 - chartHeight;
        footerY = 247;
        footerHeight = 24;
        cellBaseWidth = 16;
        cellStep = 42;
        iconSize = 52;
        iconTop = 83;
        marginX = 26;
        marginY = 46;
        bottomRightPos = GameCanvas2.instance.boardBottomRight;
        listHeight = 192;
        visibleRows = 7;
        promoLines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
                "\uff27\uff21\uff2d\uff25\uff33.\uff25\uff38\uff21\uff2d\uff30\uff2c\uff25",
                "wap.games.example"};
        blinkPeriod = 8;
        gridScale   = GameCanvas2.fixedMul(GameCanvas2.fixedMul(49152, 25 << 12), GameCanvas2.fixedMul(49152, 25 << 12));
        minGridSize = GameCanvas2.fixedMul(GameCanvas2.fixedMul(49152, 15 << 12), GameCanvas2.fixedMul(49152, 15 << 12));
    }

    /**
     * Finds the anchor point in the current frame from MIDP anchor bits. RIGHT (8) moves x to the
     * frame width and HCENTER (1) to half of it. BOTTOM (32) and VCENTER (2) move y the same way,
     * and BASELINE (64) moves it down by the font's baseline. With anchor 3 in a 122 x 20 frame
     * the point is (61, 10). The anchor itself is passed on and drawTextDefault's result is
     * returned. Null text draws nothing and returns 0.
     */
    private int drawText(int font, String text, int anchor) {
        if (text == null) return 0;
        int x = 0;
        int y = 0;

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
            y += GameCanvas2.instance.getBaseline(font);
        }

        return SceneRenderer.instance.drawTextDefault(font, text, x, y, anchor);
    }

    // Packed rectangle: bits 48-63 x, 32-47 y, 16-31 width, 0-15 height.
    final void drawAtPacked(long coordsPacked, int shiftX, int shiftY) {

        int frameHeight = (int) coordsPacked;
        int frameWidth  = (int) (coordsPacked >> 16);
        int frameY = (int) (coordsPacked >> 32);
        int frameX = (int) (coordsPacked >> 48);

        // Each shift leaves the higher fields in the upper bits, and masking drops them, so every
        // field reads as an unsigned value from 0 to 65535.
        frameWidth &= 0xFFFF;
        frameHeight &= 0xFFFF;
        frameY &= 0xFFFF;
        frameX &= 0xFFFF;
        // Packed x and y are absolute screen positions; subtracting the open frames' origin makes
        // them relative to the enclosing frame. For example 15728743 unpacks to x 0, y 0, width
        // 240, height 103. shiftX and shiftY move only the translation, so everything drawn inside
        // is moved with it.
        frameY -= originY;
        frameX -= originX;
        pushTransform(frameX + shiftX, frameY + shiftY, frameWidth, frameHeight, frameX, frameY);
    }

    /**
     * Pushes a frame that keeps the parent's x and starts top rows down. drawOverlay uses it for
     * the 179- and 170-row bands inside its text box.
     */
    final void pushRowFrame(int color, int top, int frameWidth, int frameHeight) {
        // Unlike drawAtPacked, top is relative to the current frame; the new frame is 240 wide and
        // frameHeight high.
        pushTransform(0, top, 240, frameHeight, 0, top);
    }

    /**
     * Fills the whole current frame; the clip set by pushTransform keeps the fill inside it. XOR
     * with 0 leaves color unchanged.
     */
    private void fillBackground(int color) {
        graphics.setColor(0x000000 ^ color);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Intersects the current clip with the rectangle, as MIDP clipRect does, so it can only shrink
     * the drawable area. setClip below replaces the clip outright and can widen it.
     */
    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /**
     * Stores the current clip in the single slot; restoreClip later reapplies it through setClip.
     */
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
        // The size is stored last, so popTransform finds the parent's width and height just below
        // the entries it removes.
        GameCanvas2.instance.clipStack[count++] = x;
        GameCanvas2.instance.clipStack[count++] = y;
        GameCanvas2.instance.clipStack[count++] = dx;
        GameCanvas2.instance.clipStack[count++] = dy;
        GameCanvas2.instance.clipStack[count++] = w;
        width = w;
        GameCanvas2.instance.clipStack[count++] = h;
        height = h;
        // translate adds to the existing translation, so x and y are relative to the parent frame.
        // The clipRect that follows intersects, which keeps the child inside the parent's clip.
        graphics.translate(x, y);
        clipRect(graphics, 0, 0, w, h);
        // originX and originY add up the x and y of every open frame, without the shiftX/shiftY, so
        // drawAtPacked can make absolute packed coordinates relative to the innermost frame.
        originX += dx;
        originY += dy;
    }

    /**
     * Undoes the newest frame. It skips that frame's size, reads dy, dx, y and x, and takes the
     * parent's size from the two entries now on top. For the outermost frame these are the 240 and
     * 320 that paintScreen pushes first. The clip becomes the whole parent rectangle, not any
     * narrower clip set inside it.
     */
    final void popTransform() {
        count -= 2;

        int dy = GameCanvas2.instance.clipStack[--count];
        int dx = GameCanvas2.instance.clipStack[--count];
        int y  = GameCanvas2.instance.clipStack[--count];
        int x  = GameCanvas2.instance.clipStack[--count];

        int h = height = GameCanvas2.instance.clipStack[count - 1];
        int w = width  = GameCanvas2.instance.clipStack[count - 2];
        graphics.translate(-x, -y);
        setClip(graphics, 0, 0, w, h);
        originX -= dx;
        originY -= dy;
    }

    /**
     * True while the pass is a full redraw (dirty is set) or the game is paused.
     */
    final boolean needsFullRedraw() {
        if (! dirty && ! GameCanvas2.instance.isPaused()) return false;
        return true;
    }

    /**
     * Draws a list menu: the header and footer when needed, then up to six rows built from
     * GameCanvas2's labels and flags with the selected row highlighted, and finally stripe marks
     * under the list.
     */
    final void drawScreen(boolean withLogo, String title, String subtitle) {

        // The full frame is redrawn only when needsFullRedraw or the selected value changed; otherwise
        // only the logo is repainted, and only when withLogo is set.
        if (!needsFullRedraw() && GameCanvas2.instance.getValue() == lastState) {
            if (withLogo) {
                drawAtPacked(15728743L, 0, 0);
                drawLogo();
                popTransform();
            }
        } else {
            drawFrame(withLogo, title, subtitle);
            drawFooter(true, 1998225);
            lastState = GameCanvas2.instance.getValue();
        }

        {
            int selectedRow   = GameCanvas2.instance.getValue();
            int rowCount  = GameCanvas2.instance.getRowCount();
            // Keeps the 6-row window around the selection. With selectedRow 9 and firstVisibleRow 0 the
            // window moves to rows 4 to 9.
            if (selectedRow < firstVisibleRow) {
                firstVisibleRow = selectedRow;
            }
            if (selectedRow >= firstVisibleRow + 6) {
                firstVisibleRow = selectedRow - 6 + 1;
            }
            if (firstVisibleRow + 6 > rowCount) {
                firstVisibleRow = max(0, rowCount - 6);
            }
        }

        {
            // At most six rows are drawn. With 4 rows only 4 are drawn, and the window keeps
            // firstVisibleRow at 0.
            int shownRows = min(6, GameCanvas2.instance.getRowCount());

            // List area x 40, y 113, 200 x 171. It moves the origin to (40, 113) for the rows
            // inside.
            drawAtPacked(11259484412838059L, 0, 0);

            for (int i = 0; i < shownRows; i++) {

                int row = i + firstVisibleRow;
                boolean selected = row == GameCanvas2.instance.getValue();

                // Each row rectangle carries the list's own x and y, so after origin subtraction
                // it starts at the list corner. The shift alone places row i, stepping by lowShort
                // of the same packed value plus one.
                drawAtPacked(11259484412837916L, 0, i * GameCanvas2.lowShort(11259484412837916L) + 1);

                int fillColor;
                int topColor;
                int bottomColor;
                int leftColor;
                int glintColor;
                // The selected row and the other rows differ only in these five colours.
                if (selected){
                    fillColor = 14823468;
                    topColor = 9386800;
                    bottomColor = 7939883;
                    leftColor = 9974069;
                    glintColor = 16756124;
                } else {
                    fillColor = 2930899;
                    topColor = 3966115;
                    bottomColor = 3046026;
                    leftColor = 3966876;
                    glintColor = 7463934;
                }

                Graphics g = graphics;

                // Shadow box at x 83, y 116, 157 x 24. Because the origin still holds the list
                // corner, that is 43, 3 inside the row.
                drawAtPacked(23362921293479960L, 0, 0);
                g.setColor(1310720);
                g.fillRect(2, 0, width - 2, height);
                drawVLine(g, 0, 2,		  height - 3);
                drawVLine(g, 1, 1,		  height - 2);
                popTransform();

                // Row face at x 85, y 118, 155 x 20, two pixels right of and below the shadow box.
                drawAtPacked(23925879836704788L, 0, 0);
                g.setColor(fillColor);
                g.fillRect(1, 0, width - 1, height);

                drawVLine(g, 0, 1,		  height - 2);

                g.setColor(topColor);
                drawHLine(g, 1, 0, 	  width);

                g.setColor(leftColor);
                drawVLine(g, 0, 1,		  height - 2);

                g.setColor(bottomColor);
                drawHLine(g, 1, height - 1,  width);

                g.setColor(glintColor);
                drawHLine(g, 2, 1,		  width);

                drawVLine(g, 1, 2, 	  (height / 4));
                popTransform();

                // Label area 52, 5 inside the row, 148 x 20. Anchor 6 is LEFT with VCENTER.
                drawAtPacked(25896204673220628L, 0, 0);
                drawText(0, GameCanvas2.instance.getLabel(row), 6);
                popTransform();

                int rowFlags = GameCanvas2.instance.getFlags(row);

                // The top nibble of the row flags picks the icon. 0x80000000 and 0x10000000 open
                // the icon cell, and only 0x10000000 paints the box. 0x40000000 draws sprite 23.
                // Any other value draws no icon.
                switch (rowFlags & 0xF0000000) {
                    case 0x80000000:
                    case 0x10000000:
                        // Icon cell at the row's corner, 38 x 28.
                        drawAtPacked(11259484402221084L, 0, 0);
                        if ((rowFlags & 0xF0000000) == 0x10000000) {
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
                        // Bit 0 adds sprite 6 at (22, 12) inside the icon cell, on top of the box
                        // when both are present.
                        if ((rowFlags & 1) != 0) {
                            drawFrame(graphics, 6, 22, 12);
                        }
                        popTransform();
                        break;
                    case 0x40000000:
                        drawAtPacked(11259484402221084L, 0, 0);
                        // The low 24 bits of the rowFlags pick the sprite frame.
                        drawFrame(graphics, 23, 0, 0, rowFlags & 0xffffff);
                        popTransform();
                        break;
                    default:
                        break;
                }
                popTransform();
            }
            popTransform();
            // Two 16 x 8 stripe frames at y 286, one at x 104 and one at x 120, just under the
            // list.
            if (firstVisibleRow >= 0) {
                drawAtPacked(29274625939603464L, 0, 0);
                SceneRenderer.drawStripes(true, 1040, 14758191);
                popTransform();
                drawAtPacked(33778225566973960L, 0, 0);
                SceneRenderer.drawStripes(false, 1040, 14758191);
                popTransform();
            }
            // When rows remain below the window, the same pair is painted again, with the two
            // frames opened in the opposite order.
            if (firstVisibleRow < GameCanvas2.instance.getRowCount() - 6) {
                drawAtPacked(33778225566973960L, 0, 0);
                SceneRenderer.drawStripes(false, 1040, 14758191);
                popTransform();
                drawAtPacked(29274625939603464L, 0, 0);
                SceneRenderer.drawStripes(true, 1040, 14758191);
                popTransform();
            }
        }
    }

    /**
     * Mixes two RGB colors; weight1 weighs color1 and weight2 weighs color2. The result never has
     * alpha bits, and weight1 + weight2 of zero throws ArithmeticException.
     */
    final int blendColor(int color1, int weight1, int color2, int weight2) {
        int totalWeight = weight1 + weight2;
        // weight2 as a share of 256: weights 1 and 3 give (3 << 8) / 4 = 192.
        int share2 = (weight2 << 8) / totalWeight;
        // Red and blue share one int, masked to 0xff00ff, so one multiply moves both. The
        // difference may be negative, and >> keeps its sign. Blending 0x000000 toward 0x0000FF at
        // share 128 gives 255 * 128 >> 8 = 127.
        int redBlueDiff = (color2 & 0xff00ff) - (color1 & 0xff00ff);
        int redBlueStep = (redBlueDiff * share2) >> 8;
        int redBlue = (redBlueStep) + (color1 & 0xff00ff);
        // The mask keeps only the red and blue byte positions, so any bits the multiply spread
        // between them are dropped.
        int redBlueMasked = redBlue & 0xff00ff;
        int greenDiff = (color2 & 0xff00) - (color1 & 0xff00);
        int greenStep = (greenDiff * share2) >> 8;
        int green = greenStep + (color1 & 0xff00);
        int greenMasked = green& 0xff00;
        return redBlueMasked | greenMasked;
    }

    /**
     * Draws the logo centred in the current frame. The image is loaded from /logo.png on the first
     * call. If loading throws, the trace is printed and image stays null, so the next call tries
     * the load again.
     */
    private void drawLogo() {
		Graphics g=this.graphics;

		if(image==null) {
			try {
				image=Image.createImage("/logo.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The anchor centers the image 64 pixels above the frame's bottom.
		g.drawImage(image,width/2,height-63-1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Paints the 103-row header and the coloured area below it through drawFrameFull.
     */
    private void drawFrame(boolean withLogo, String title, String subtitle) {
        drawFrameFull(withLogo, title, subtitle, true);
    }

    /**
     * Paints a 240 x 103 header with three spirals and a skyline, then either the logo or a title
     * panel. It then fills the rest of the screen below row 103.
     */
    private void drawFrameFull(boolean withLogo, String title, String subtitle, boolean usePalette) {
        Graphics g = graphics;

        drawAtPacked(15728743L, 0, 0);
        fillBackground(2930646);
        g.setColor(1998225);

        int spiralBase = 35436324;
        // In the 240-wide header the spiral centres fall at x 16, 48 and 181 on the bottom edge.
        // The other arguments scale with width in the same way.
        SceneRenderer.drawArcSpiral(g, width /  15, height,        spiralBase / 300, width / 25, width / 22, width / 65, width / 22, -width / 34);
        SceneRenderer.drawArcSpiral(g,  width / 5,   height,        spiralBase / 256, width / 25,  width / 16,  width / 30,  width / 35,  width / 15);
        SceneRenderer.drawArcSpiral(g, width * 97 / 128, height,        spiralBase / 200, width / 25, width / 13, width / 30, width / 35,  width / 6);

        int barX = 0;
        int bottom = height;
        int barIndex = 0;
        byte barWidth;
        // Bars rise from the bottom edge, taking barWidths and barHeights in turn and wrapping
        // after 28, until the running x reaches the frame width. The do-while paints at least one
        // bar. initTables must have filled the tables first, because a zero width never advances
        // barX.
        do {
            barWidth = barWidths[barIndex % 28];
            byte barHeight = barHeights[barIndex % 28];
            g.fillRect(barX, bottom - barHeight, barWidth, barHeight);
            barIndex++;
        } while ((barX += barWidth) < this.width);

        // The logo wins over text: title and subtitle are ignored when withLogo is set.
        if (withLogo) {
        	drawLogo();
        } else if (title != null || subtitle != null) {

        	int sideInsets=4;

            // From here, pushes and pops are uneven on purpose: the 11259054913486892 frame is popped
            // after its fill, and the two pops after the text close the inner text frame and this one.
            drawAtPacked(10133137827299380L, 0, 0);
            g.setColor(1310720);
            g.fillRect(2, 0, width - sideInsets, height);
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

            // After the inner pop, width and height are the outer panel's 168 and 52, so the three
            // sprite-7 frames land at (12, 13), (154, 15) and (146, 31).
            drawFrame(g, 7, width / 14, height / 4);
            drawFrame(g, 7, width * 940 / 1024, height * 3 / 10);
            drawFrame(g, 7, width * 890 / 1024, height * 3 / 5);

            if (title == null || subtitle == null) {
              	drawAtPacked(11259054913486892L, 0, 0);

                int areaWidth = width;
                int areaHeight = height;
                int penY  = 0;

                // layoutLines wraps title to the area and returns the total height. The line
                // lengths go into lineLengths, and the loop stops at a negative entry or after 20
                // lines.
                int textHeight = GameCanvas2.instance.layoutLines(areaWidth, areaHeight, title, 0, 0);
                int line = 0;
                int start = 0;
                int font = -1;
                while (true) {
                    short lineLength;
                    if (line >= 20 || (lineLength = GameCanvas2.instance.lineLengths[line]) < 0) {
                        break;
                    }
                    // lineFont carries the font from one line to the next, starting from -1.
                    font = GameCanvas2.lineFont(font, title, start, 0, 0);
                    int lineHeight = GameCanvas2.instance.getFontHeight(font);
                    if (line == 0) {
                        // Only the first line sets the start, which centres the block. With area
                        // 44, text 30 and line height 15, the first centre is 22 - 15 + 7 = 14.
                        penY = penY + areaHeight / 2 - textHeight / 2 + lineHeight / 2;
                    }
                    drawText(g, font, title, start, lineLength, 0, penY, 3,
                    		GameCanvas2.instance.hasSoftHyphen(title, start, lineLength), areaWidth);
                    penY += lineHeight;
                    start += lineLength;
                    line++;
                }
            } else {
                // Title band at x 59, y 16, 122 x 20 and subtitle band at x 47, y 37, 146 x 20.
                // Relative to the outer panel these are 23, 7 and 11, 28.
                drawAtPacked(16607092353400852L, 0, 0);
                drawText(0, title, 3);

                popTransform();
                drawAtPacked(13229482828759060L, 0, 0);
                drawText(1, subtitle, 3);
            }
            	popTransform();
            	popTransform();
        }
        popTransform();

		// The full-screen rectangle is shifted down 103 rows, so the fill covers everything under
		// the header.
		drawAtPacked(15728960L, 0, 103);
		fillBackground(1998225);
		popTransform();
    }

    /**
     * Paints the soft-key footer at x 0, y 296, 240 x 24: an optional coloured strip, then the
     * left and right labels in an inner frame at x 4, y 297, 232 x 23, which is 4, 1 inside the
     * footer. Anchors 6 and 10 put the labels at the left and right edges, centred vertically.
     */
    private void drawFooter(boolean fillStrip, int stripColor) {
        if (fillStrip) {
            drawAtPacked(1271326048280L, 0, 0);
            fillBackground(stripColor);
            popTransform();
        }
        drawAtPacked(1271326048280L, 0, 0);
        drawAtPacked(1127175527333911L, 0, 0);
        drawText(0, GameCanvas2.instance.getLeftSoftLabel(), 6);
        drawText(0, GameCanvas2.instance.getRightSoftLabel(), 10);
        popTransform();
        popTransform();
    }

    /**
     * On a full redraw, paints the header, a bordered box for any current scrolling text, the text
     * with its scroll marks, and the footer. On other passes only the logo is repainted, and only
     * when withLogo is set.
     */
    final void drawOverlay(boolean withLogo, String title, String subtitle) {
        if (needsFullRedraw()) {
            drawFrame(withLogo, title, subtitle);
            ScrollingText scroller;
            if ((scroller = GameCanvas2.instance.currentScrollingText()) != null) {
                // Box area y 103, 240 x 181, directly under the header.
                drawAtPacked(442397360309L, 0, 0);
                // Rows 1 to 179 of the box are filled. The lines at rows 0 and 180 stop one pixel
                // short of each side, which rounds the corners.
                pushRowFrame(0, 1, 240, 179);
                fillBackground(16777215);
                popTransform();
                graphics.setColor(16777215);
                drawHLine(graphics, 1, 0,		  238);
                drawHLine(graphics, 1, 180,		  238);
                // A second band, rows 5 to 174, with two short lines above and below it for its
                // rounded ends.
                pushRowFrame(0, 5, 240, 170);
                fillBackground(15591376);
                popTransform();
                graphics.setColor(15591376);
                drawHLine(graphics, 2, 		3,		  		236);
                drawHLine(graphics, 1,        		4,		 		238);
                drawHLine(graphics, 1, 175, 		238);
                drawHLine(graphics, 2, 176,  		236);

                popTransform();
            }

            // drawOverlay(true, false) paints the text and its scroll stripes.
            drawOverlay(true, false);
            drawFooter(true, 1998225);
            return;
        }
        if (withLogo) {
            drawAtPacked(15728743L, 0, 0);
            drawLogo();
            popTransform();
        }
    }

    /**
     * Paints the loading screen: header and footer on a full redraw, an optional centred message
     * at x 31, y 170, 176 x 24, and a bordered bar at x 47, y 147, 144 x 17 whose fill area is 140
     * px wide.
     */
    final void drawProgress(String message) {

        if (needsFullRedraw()) {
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

        // loadProgress[0] is the total and [1] the done count. A zero total shows a fixed 3 of 5,
        // which is 140 * 3 / 5 = 84 px.
        int total = GameCanvas2.instance.loadProgress[0];
        int done = GameCanvas2.instance.loadProgress[1];
        int filledWidth;
        if (total == 0) {
            done = 3;
            total = 5;
        }
        // done is capped at total, so the fill never passes the 140-px area; 2 of 10 gives 28 px.
        filledWidth = (width - 4) * min(done, total) / total;

        g.setColor(0xffffff);
        // A zero fill restarts the grow-in animation.
        if (filledWidth == 0) {
            progressX = 0;
            shownProgress =  0;
        }
        // For a fill of 84 px, successive calls paint 0, 40 and 80 px, then the real 84 once
        // progressX has passed it. A fill smaller than shownProgress keeps painting the older,
        // wider bar.
        if (filledWidth >= shownProgress) {
            if (progressX <= filledWidth) {
                g.fillRect(2, 2, progressX, height - 4);
                progressX += 0x28;
            } else {
                g.fillRect(2, 2, filledWidth, height - 4);
            }
            shownProgress = filledWidth;
        } else {
            g.fillRect(2, 2, shownProgress, height - 4);
        }
        popTransform();
    }

    /**
     * Leaves the screen as it is, adding only a header when paused and the footer labels without
     * their strip.
     */
    private void drawEmptyScreen() {

        if (GameCanvas2.instance.isPaused()) {
            drawFrameFull(false, null, null, false);
        }
        drawFooter(false, 1998225);
    }

    /**
     * Paints the tab bar band (y 249, 240 x 47) and the footer strip, both moved down by slideY;
     * these static parts are repainted only while sliding, on a full redraw or when forced. It
     * then draws the active tab's sprite in its 52 x 64 frame at x 4, y 227.
     */
    private void drawTabBar(int slideY, int activeTab, boolean darken, boolean forceRedraw, boolean moreDots) {

        Graphics g = graphics;

        if (slideY != 0 || needsFullRedraw() || forceRedraw) {

			drawAtPacked(1069462585391L, 0, slideY);
            fillBackground(15591376);
            g.setColor(16777215);
            // The white lines on rows 1 to 4 trace the band's top edge and its two corners.
            drawHLine(g, 1, 1,		  238);
            drawHLine(g, 0, 2,		  240);
            drawHLine(g, 0, 3,		  1);
            drawHLine(g, 238, 3,		  240);
            drawHLine(g, 0, 4,		  0);
            drawHLine(g, 239, 4,		  240);
            popTransform();

            {
				drawAtPacked(1271326048280L, 0, slideY);
                fillBackground(15591376);
                popTransform();

                if (slideY == 0) {

					drawAtPacked(1262736113668L, 0, slideY);
                    // Twenty two-tone dashes, 6 px wide and 12 px apart from x 2, fill the 4-row
                    // strip at y 294. They are drawn only when the bar is at rest.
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

        // Scrolling text and its more-below dots are drawn only while the bar is not moving.
        if (slideY == 0) {
            drawOverlay(false, moreDots);
        }

        drawAtPacked(1126874867826752L, 0, slideY);
        drawFrame(g, 16, 0, 0, activeTab);
        popTransform();

    }

    /**
     * Fills one map's rectangles in grey on the map screen. mapId - 79 indexes regionCounts and
     * regionRects, so ids from 79 up are expected. Map cells (110 x 80) are scaled onto the 214 x
     * 189 board drawn at (13, 42); left 55 maps to 107 and then to screen x 120.
     */
    private void drawMapZones(int boardX, int boardY, int boardHeight, int mapId) {

        Graphics g = graphics;
        int regionCount = GameCanvas2.instance.regionCounts[mapId - 79];
        for (int i = 0; i < regionCount; i++) {
            // Each region packs left, top, right and bottom into one byte each.
            int rect = GameCanvas2.instance.regionRects[mapId - 79][i];
            int left = rect >> 24;
            int top = rect >> 16 & 0xff;
            int right = rect >> 8 & 0xff;
            int bottom = rect & 0xff;
            int x = left * 214 / 110;
            int y = top * 189 / 80;
            g.setColor(10066329);
            // The width runs to right's scaled position plus one, so left 0 and right 10 cover 20
            // px, from 0 to 19.
            g.fillRect(x + 13, y + 42, right * 214 / 110 - x + 1, bottom * 189 / 80 - y + 1);
        }
    }

    /**
     * Draws four corner brackets of a rectangle, each arm a third of its side and two pixels
     * thick. For left 0 and right 30 the top arms span 0 to 10 and 20 to 30.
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

    public static String labelFor(int row) {
        // Any nonzero row selects text 42.
        return GameCanvas2.textAt(row == 0 ? 44 : 42);
    }

    /**
     * Fills the 28-entry skyline tables from scaled cosine and sine values. absInt keeps each term
     * non-negative, so every width is at least 8. Heights are stored as bytes. This must run
     * before drawFrameFull or drawWaveform reads the tables.
     */
    final void initTables() {
        int i = 0;
        int minHeight = Integer.MAX_VALUE;
        while (i < 28) {
            this.barWidths[i] = (byte) (GameCanvas2.absInt(GameCanvas2.instance.cosScaled(i * 36, 8)) + 8);
            byte barHeight = this.barHeights[i] = (byte) (GameCanvas2.absInt(GameCanvas2.instance.cosScaled(i * 45, 20)) + GameCanvas2.absInt(GameCanvas2.instance.sinScaled(i * 76, 25)));
            ++i;
            if (barHeight < minHeight) {
                minHeight = barHeight;
            }
        }
        // This subtracts one less than the smallest height, so the smallest nonzero entry becomes
        // 1. For example, 5, 7, 9 becomes 1, 3, 5. Zero entries are left unchanged. If the minimum
        // is itself 0, shift is -1 and every other entry grows by one.
        int shift = minHeight - 1;
        int j = 0;
        while (j < 28) {
            if (this.barHeights[j] != 0) {
                this.barHeights[j] -= (byte) shift;
            }
            ++j;
        }
    }

    /**
     * Screen 60 shows text 30 as the overlay title; every other screen shows the overlay with no
     * text.
     */
    private void showHint() {
        this.drawOverlay(false, (GameCanvas2.instance.getScreenId() == 60) ? GameCanvas2.textAt(30) : null, null);
    }

    /**
     * Paints the current mini-game scene, its status strip inside the full-screen frame, and the
     * footer labels without a strip.
     */
    private void drawGameplay() {
        // A miniGameType outside 0 to 5 draws no scene, but the status and footer still follow.
        switch (GameCanvas2.instance.miniGameType) {
            case 0: {
                SceneRenderer.paintBoxesGame();
                break;
            }
            case 1: {
                SceneRenderer.paintStainsGame(true);
                break;
            }
            case 2: {
                SceneRenderer.paintMachinesGame(true);
                break;
            }
            case 3: {
                SceneRenderer.paintRatsGame(true);
                break;
            }
            case 4: {
                SceneRenderer.paintShelvesGame();
                break;
            }
            case 5: {
                SceneRenderer.paintDropsGame();
                break;
            }
        }
        // drawAtPacked is paired with popTransform after the drawing it wraps, as in drawSlidingTabBar
        // and showPage.
        this.drawAtPacked(15728960L, 0, 0);
        // The flag is set only when no trigger is set and roundScore has reached passScore.
        instance.drawStatus(true, GameCanvas2.instance.roundTimeLeft, GameCanvas2.instance.roundLength, GameCanvas2.instance.roundScore, GameCanvas2.instance.getScreenId() != 69, 720, !GameCanvas2.instance.fromDelivery && GameCanvas2.instance.roundScore >= GameCanvas2.instance.passScore, 14758191, true);
        this.popTransform();
        this.drawFooter(false, 15591376);
    }

    /**
     * Used by city screens 20 and 22: repaints the scene above the 71-row reserve, the tab bar for
     * the player's vehicle kind, and the footer.
     */
    private void refreshIfChanged() {
        // Redraws only when ready or when shownMoney differs from levelMoney.
        if (this.needsFullRedraw() || GameCanvas2.instance.shownMoney != GameCanvas2.instance.levelMoney) {
            GameCanvas2.instance.bottomInset = this.menuTop;
            this.drawScene(false, true, true, true, true, true);
            this.drawTabBar(0, GameCanvas2.instance.playerVehicle.kind, true, false, false);
            this.drawFooter(false, 15591376);
        }
    }

    /**
     * Used by city screens 19 and 21: paints the whole scene, or, during a timed tab slide, the
     * scene above a sliding bar.
     */
    private void tick() {
        if (GameCanvas2.instance.tabSlideStart != 0) {
            // tabSlideStart 0 means no timed sequence, so the whole scene is redrawn. Otherwise
            // progress is clamped at 0, and after 300 elapsed the page is shown in place of the
            // sliding tab bar.
            final int elapsed = GameCanvas2.instance.levelClock.getElapsed() - GameCanvas2.instance.tabSlideStart;
            // slideOffset turns elapsed time into a lift, and the first 22 units of it are taken
            // up by tabHeight.
            final int slide = GameCanvas2.instance.slideOffset(elapsed) - this.tabHeight;
            if (slide >= 0) {
                GameCanvas2.instance.bottomInset = slide;
            }
            else {
                GameCanvas2.instance.bottomInset = 0;
            }
            this.drawScene(false, true, true, false, true, true);
            if (elapsed >= 300) {
                this.showPage(GameCanvas2.instance.playerVehicle.kind, true);
            }
            else {
                this.drawSlidingTabBar(slide, GameCanvas2.instance.playerVehicle.kind);
            }
        }
        else {
            this.drawScene(true, true, true, true, true, true);
        }
    }

    /**
     * Paints the page body above the tab bar: the rows 0 to 320 - progress that the game's view
     * keeps clear of it. world shows the back buffer at the view offset, but only when full is set
     * or the screen is ready; otherwise the picture from the last pass stays. actors draws the
     * objects over it, and status adds the strip with the idle bar (steady when awake) and the
     * money (with a sign when sign is set).
     */
    private void drawScene(boolean full, boolean status, boolean actors, boolean awake, boolean sign, boolean world) {
        GameCanvas2 game = GameCanvas2.instance;
        Graphics g = this.graphics;
        // Frame covering rows 0 to 320 - bottomInset. An inset of 71 leaves 249 rows, ending where
        // the tab bar starts.
        this.pushRowFrame(0, 0, 240, 320 - game.bottomInset);
        if (world && (full || this.needsFullRedraw())) {
            // Dirty cells are painted into the back buffer before the buffer is copied out.
            if (game.groundDirty) {
                this.drawGround(game);
            }
            // The back buffer wraps every 264 x 360 pixels, so the view may take up to four parts
            // of it.
            int x = game.viewLeft % 264;
            int y = game.viewTop % 360;
            g.drawImage(game.backImage, -x, -y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.backImage, 264 - x, -y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.backImage, -x, 360 - y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(game.backImage, 264 - x, 360 - y, Graphics.TOP | Graphics.LEFT);
        }
        if (actors) {
            // Actors are drawn in world pixels. The view translation is applied for processAll and
            // removed right after, so the frame stack's translation is unchanged.
            g.translate(-game.viewLeft, -game.viewTop);
            this.processAll();
            g.translate(game.viewLeft, game.viewTop);
        }
        this.popTransform();
        if (status) {
            this.drawAtPacked(15728960L, 0, 0);
            // The status value counts down: 3840 minus the city ticks since levelStartTick,
            // against a total and maximum of 3840.
            this.drawStatus(false, this.timeBarMax - (game.cityTick - game.levelStartTick), this.timeBarMax, game.levelMoney, awake, this.timeBarMax, sign, 10329501, true);
            this.popTransform();
        }
    }

    /**
     * Screen 45 shows text 27 above the mini-game's name, text 45 + miniGameType. Every other
     * screen gets the plain overlay.
     */
    private void drawTitle() {
        if (GameCanvas2.instance.getScreenId() == 45) {
            this.drawOverlay(false, GameCanvas2.textAt(27), GameCanvas2.textAt(45 + GameCanvas2.instance.miniGameType));
        }
        else {
            this.drawOverlay(false, null, null);
        }
    }

    // Scales a fixed-point coordinate down to screen pixels.
    static int toPixels(final int fixed) {
        // 12 << 12 is 49152, so this divides by 2048. For example, 49152 becomes 24 pixels. fixed * 24
        // overflows int once |fixed| passes about 89 million.
        return fixed * 24 / (12 << 12);
    }

    final void beginShrinkClip(final int x, final int y, final int startTick) {
        this.saveClip(this.graphics);
        final int fullWidth = 16;
        // Clip width is 16 minus the distance roundTick - startTick, centred on x. A distance of 6 gives
        // 10 px. A distance of 16 or more gives 0 px. The clip is left saved, and paint restores
        // it, so each call must be followed by paint.
        final int clipWidth = fullWidth - GameCanvas2.minInt(fullWidth, GameCanvas2.instance.roundTick - startTick);
        this.setClip(this.graphics, x - clipWidth / 2, y - 20, clipWidth, 20);
    }

    final void endShrinkClip() {
        this.restoreClip(this.graphics);
    }

    private void drawSlidingTabBar(final int slide, final int activeTab) {
        // The tab-bar offset shrinks from menuTop toward 0 as slide grows.
        final int slideY = this.menuTop - slide;
        this.drawAtPacked(15728960L, 0, 0);
        instance.drawTabBar(slideY, activeTab, true, false, false);
        this.popTransform();
    }

    private void showPage(final int activeTab, final boolean forceRedraw) {
        this.drawAtPacked(15728960L, 0, 0);
        instance.drawTabBar(0, activeTab, true, forceRedraw, false);
        this.popTransform();
    }

    final void drawCrosshair(final Effects effects, final int step, final int angle) {
        final Graphics graphics = this.graphics;
        // size is 17, 15, 12, 10 for step = 0 to 3. The radius is twice that, and it also rotates
        // the four 26-degree arcs.
        final int size = 12 - (step * 10 >> 2) + 5;
        final int centerX = effects.viewX;
        final int centerY = effects.viewY;
        final int radius = size * 24 / 12;
        final int diameter = radius << 1;
        graphics.setColor(16763955);
        // The four arcs sit a quarter turn apart. Each starts 15 degrees before its quadrant and
        // is turned by angle + radius, and all but the second are moved one pixel right.
        graphics.fillArc(centerX - radius + 1, centerY - radius, diameter, diameter, 90 - 15 + angle + radius, 26);
        graphics.fillArc(centerX - radius, centerY - radius, diameter, diameter, 180 - 15 + angle + radius, 26);
        graphics.fillArc(centerX - radius + 1, centerY - radius, diameter, diameter, 270 - 15 + angle + radius, 26);
        graphics.fillArc(centerX - radius + 1, centerY - radius, diameter, diameter, 360 - 15 + angle + radius, 26);
        graphics.fillRect(centerX - 2, centerY - 2, 5, 5);
        // The crossed lines only appear for step below 3, and the centre dot only for step = 2.
        if (step < 3) {
            graphics.setColor(16746530);
            drawLine(graphics, centerX - GameCanvas2.instance.cosScaled(radius + step, 10), centerY - GameCanvas2.instance.sinScaled(radius + step, 10), centerX + GameCanvas2.instance.cosScaled(radius + step, 10), centerY + GameCanvas2.instance.sinScaled(radius + step, 10));
            drawLine(graphics, centerX - GameCanvas2.instance.cosScaled(radius + 90 + step, 10), centerY - GameCanvas2.instance.sinScaled(radius + 90 + step, 10), centerX + GameCanvas2.instance.cosScaled(radius + 90 + step, 10), centerY + GameCanvas2.instance.sinScaled(radius + 90 + step, 10));
        }
        if (step == 2) {
            graphics.setColor(16720384);
            graphics.fillRect(centerX - 1, centerY - 1, 3, 3);
        }
    }

    final void drawShadow(final Effects effects, final int progress) {
        // data packs an x offset in its high 32 bits and a y offset in its low 32. Both are scaled
        // by progress/256. target is post-incremented, so every call advances the frame.
        final int pixelX = effects.pixelX + ((int)(effects.data >> 32) * progress >> 8);
        this.drawFrame(this.graphics, 85, GameCanvas2.worldToPixels(pixelX), GameCanvas2.worldToPixels(effects.pixelY + ((int)effects.data * progress >> 8)), effects.target++);
    }

    final void drawLabel(final Effects effects, final int progress) {
        final int digitStart = GameCanvas2.instance.formatCash(effects.value, GameCanvas2.instance.numberChars, false);
        final Graphics graphics = this.graphics;
        final char[] digits = GameCanvas2.instance.numberChars;
        // The digits sit at the tail of numberChars, starting at the index formatCash returns, so
        // length minus it is the digit count.
        final int digitCount = digits.length - digitStart;
        // Keeps x within viewLeft + 15 to viewLeft + 225.
        final int textX = GameCanvas2.clampInt(effects.viewX, GameCanvas2.instance.viewLeft + 10 + 5, GameCanvas2.instance.viewLeft + 240 - 10 - 5);
        // Lift grows with progress squared. progress = 256 raises the text 9 px and progress = 128 raises it 2 px.
        SceneRenderer.drawObjectText(0, graphics, digits, digitStart, digitCount, textX, effects.viewY - ((progress * progress >> 8) * 9 >> 8), 3);
    }

    /**
     * Like drawLabel, but the digits rise from the player vehicle's view position and are not
     * clamped to the view.
     */
    final void drawPlayerLabel(final Effects effects, final int progress) {
        final int digitStart = GameCanvas2.instance.formatCash(effects.value, GameCanvas2.instance.numberChars, false);
        final Graphics graphics = this.graphics;
        final char[] digits = GameCanvas2.instance.numberChars;
        final int digitCount = digits.length - digitStart;
        final int viewX = GameCanvas2.instance.playerVehicle.viewX;
        SceneRenderer.drawObjectText(0, graphics, digits, digitStart, digitCount, viewX, GameCanvas2.instance.playerVehicle.viewY - ((progress * progress >> 8) * 9 >> 8), 3);
    }

    /**
     * progress becomes the stroke scale, so the marks spread further out as it grows.
     */
    final void drawEffectStrokes(final Effects effects, final int progress) {
        final Graphics graphics = this.graphics;
        final int viewX = effects.viewX;
        this.drawGreenStrokes(graphics, viewX, effects.viewY, effects.target, progress);
    }

    private void drawGreenStrokes(final Graphics graphics, final int x, final int y, final int bits, final int scale) {
        this.drawStrokes(graphics, x, y, bits, scale, 3368464, 10013524);
    }

    private void drawStrokes(final Graphics graphics, final int x, final int y, final int bits, final int scale, final int evenColor, final int oddColor) {
        // Each byte of bits contributes its low nibble, scaled by scale/16, and bytes 0 to 3 feed the
        // four marks in turn. Nibble 15 times 15 is 225, which stays inside its byte. Once scale is
        // above 17 a product can pass 255 and carry into the next byte's field. The low bit of bits
        // picks between the two colours.
        final int lowNibbles = (bits & 0xF0F0F0F) * scale >> 4;
        final int highNibbles = (bits & 0xF0F0F0) * scale >> 4;
        graphics.setColor((bits & 0x1) == 0x0 ? evenColor : oddColor);
        // Each mark is placed from one byte's nibbles. Bytes 0 and 2 move right and up, bytes 1
        // and 3 move left and down.
        this.drawCornerMarks(graphics, x + (lowNibbles & 0xF), y - (highNibbles >> 4 & 0xF), lowNibbles, lowNibbles + 1);
        this.drawCornerMarks(graphics, x - (lowNibbles >> 8 & 0xF), y + (highNibbles >> 12 & 0xF), lowNibbles >> 8, (lowNibbles >> 7) + 1);
        this.drawCornerMarks(graphics, x + (lowNibbles >> 16 & 0xF), y - (highNibbles >> 20 & 0xF), lowNibbles >> 16, (lowNibbles >> 15) + 1);
        this.drawCornerMarks(graphics, x - (lowNibbles >> 24 & 0xF), y + (highNibbles >> 28 & 0xF), highNibbles >> 12, (highNibbles >> 12) + 1);
    }

    /**
     * Draws the strokes at a fixed scale of 7, in one of two colour pairs chosen by dark.
     */
    private void drawGreyStrokes(final Graphics graphics, final int x, final int y, final int bits, final int scale, final boolean dark) {
        this.drawStrokes(graphics, x, y, bits, 7, dark ? 2496536 : 7759976, dark ? 5851467 : 11114891);
    }

    /**
     * Repaints an effect into the back buffer for each 24-px cell that overlaps the 31 x 31 square
     * around it and is neither empty nor solid. Each cell is clipped to where the buffer keeps it,
     * (i * 24 % 264, j * 24 % 360), and the effect is drawn at its view position wrapped the same
     * way. For viewX 100 the columns run from 85 / 24 = 3 to 115 / 24 = 4.
     */
    final void drawTiles(final Effects effects, final int bits, final int color, final int scale) {
        final int viewX = effects.viewX;
        final int viewY = effects.viewY;
        final Graphics graphics = GameCanvas2.instance.getGraphics();
        for (int i = (viewX - 15) / 24; i <= (viewX + 15) / 24; ++i) {
            for (int j = (viewY - 15) / 24; j <= (viewY + 15) / 24; ++j) {
                final int cellFlags = GameCanvas2.instance.cellKind(i, j);
                if (cellFlags != 0 && !GameCanvas2.isSolid(cellFlags, GameCanvas2.instance.tileAt(i, j))) {
                    this.saveClip(graphics);
                    this.setClip(graphics, i * 24 % 264, j * 24 % 360, 24, 24);
                    // Kinds 64 to 69 map to piece types 0 to 5, kind 48 to specks and kind 50 to
                    // green strokes. The scale is fixed at 15 here.
                    if (effects.kind >= 64 && effects.kind <= 69) {
                        this.drawPieceType(effects.kind - 64, graphics, viewX % 264, viewY % 360, bits, color, 15);
                    }
                    else if (effects.kind == 48) {
                        fillSpecks(graphics, viewX % 264, viewY % 360, bits, color, 15);
                    }
                    else if (effects.kind == 50) {
                        instance.drawGreenStrokes(graphics, viewX % 264, viewY % 360, bits, 15);
                    }
                    this.restoreClip(graphics);
                }
            }
        }
    }

    final void drawPiece(final int type, final Effects effects, final int bits, final int color, final int scale) {
        this.drawPieceType(type, this.graphics, effects.viewX, effects.viewY, bits, color, scale);
    }

    final void drawPieceType(final int type, final Graphics graphics, final int x, final int y, int bits, final int color, final int scale) {
        // Type 0 draws four short lines placed by angle and radius, type 1 four corner marks and
        // type 2 four specks. Any other type draws nothing.
        switch (type) {
            case 0: {
                graphics.setColor(color);
                int i = 4;
                while (--i >= 0) {
                    // Each pass uses one byte of bits: the low nibble times 64 is the angle and the
                    // high nibble times scale is the radius. bits then shifts right by 8, so four
                    // passes read all four bytes.
                    final int angle = (bits & 0xF) << 6;
                    final int radius = (bits & 0xF0) * scale;
                    // dx and dy are the scaled cosine and sine of the angle at that radius,
                    // divided by 256.
                    final int dx = GameCanvas2.instance.cosScaled(angle, radius) >> 8;
                    final int dy = GameCanvas2.instance.sinScaled(angle, radius) >> 8;
                    // shape takes bits 1 to 3 of the current byte; the shift by 8 at the end of
                    // the loop brings in the next byte.
                    final int shape = bits >> 1;
                    final int strokeY = y + dy;
                    final int strokeX = x + dx;
                    // Three bits of shape select a 4-bit entry from each constant. Each entry
                    // minus one is a half-extent of the stroke.
                    final int halfWidth = (74273 >> ((shape & 0x7) << 2) & 0xF) - 1;
                    final int halfHeight = (19013888 >> ((shape & 0x7) << 2) & 0xF) - 1;
                    drawLine(graphics, strokeX - halfWidth, strokeY - halfHeight, strokeX + halfWidth, strokeY + halfHeight);
                    bits >>= 8;
                }
                break;
            }
            case 1: {
                this.drawStrokes(graphics, x, y, bits, scale, color, color);
                break;
            }
            case 2: {
                fillSpecks(graphics, x, y, bits, color, scale);
                break;
            }
        }
    }

    final void drawGlyph(final Effects effects, final int bits, final int color, final int scale) {
        final Graphics graphics = this.graphics;
        final int viewX = effects.viewX;
        fillSpecks(graphics, viewX, effects.viewY, bits, color, scale);
    }

    /**
     * Four small rectangles placed from the nibbles of bits, the same way drawStrokes places its
     * marks, and scaled by scale / 16. The fourth one reuses byte 0's low nibble for its y.
     */
    private static void fillSpecks(final Graphics graphics, final int x, final int y, final int bits, final int color, final int scale) {
        graphics.setColor(color);
        final int lowNibbles = (bits & 0xF0F0F0F) * scale >> 4;
        final int highNibbles = (bits & 0xF0F0F0) * scale >> 4;
        graphics.fillRect(x + (lowNibbles & 0xF), y - (highNibbles >> 4 & 0xF), 3, 2);
        graphics.fillRect(x - (lowNibbles >> 8 & 0xF), y + (highNibbles >> 12 & 0xF) - 2, 2, 3);
        graphics.fillRect(x + (lowNibbles >> 16 & 0xF), y - (highNibbles >> 20 & 0xF), 2, 2);
        graphics.fillRect(x - (lowNibbles >> 24 & 0xF), y - (lowNibbles & 0xF), 3, 3);
    }

    final void drawTwinkle(final Effects effects, final int elapsed, final int lifetime, final int dx, final int dy) {
        // toPixels turns the fixed-point position into pixels before the offsets are added.
        final int x = toPixels(effects.pixelX) + dx;
        final int y = toPixels(effects.pixelY) + dy;
        this.graphics.setColor(12451835);
        // With lifetime = 100, a cross is drawn for elapsed from 21 to 79, and a single point otherwise.
        if (elapsed > lifetime / 5 && elapsed < lifetime * 4 / 5) {
            drawVLine(this.graphics, x, y - 1, y + 1);
            drawHLine(this.graphics, x - 1, y, x + 1);
        }
        else {
            drawVLine(this.graphics, x, y, y);
        }
    }

    final void drawMotion(final Effects effects, final int progress) {
        // value packs an x target in its low 16 bits and a sign-extended y in its high 16. progress = 128
        // applies the whole difference from target. The frame index is progress >> 7.
        final int x = effects.viewX + (((effects.value & 0xFFFF) - effects.target) * progress >> 7);
        this.drawFrame(this.graphics, 61, x, effects.viewY + (((effects.value >> 16) - effects.target) * progress >> 7), progress >> 7);
    }

    /**
     * Five small rectangles in random light colours. Each has sides of twice a random half-size
     * and is scattered a few pixels around the effect's view position.
     */
    final void drawSparkles(final Effects effects) {
        final Graphics graphics = this.graphics;
        for (int i = 0; i < 5; ++i) {
            final int shade = GameCanvas2.instance.randomBelow(4);
            graphics.setColor((shade == 1) ? 12303359 : ((shade == 2) ? 12303359 : ((shade == 3) ? 16777215 : 15658751)));
            final int halfWidth = GameCanvas2.instance.readBits(2) + 1;
            final int halfHeight = GameCanvas2.instance.readBits(2) + 1;
            final int x = effects.viewX - halfWidth + ElapsedTimer.nextRandom() % 4;
            graphics.fillRect(x, effects.viewY + ElapsedTimer.nextRandom() % 4 - 2, halfWidth << 1, halfHeight << 1);
        }
    }

    /**
     * drawDots takes the bit pattern and colour from the effect itself; drawPips takes them as
     * arguments.
     */
    final void drawDots(final Effects effects, final int scale) {
        final Graphics graphics = this.graphics;
        final int viewX = effects.viewX;
        this.drawPair(graphics, viewX, effects.viewY, effects.target, effects.value, scale);
    }

    final void drawPips(final Effects effects, final int bits, final int color, final int scale) {
        final Graphics graphics = this.graphics;
        final int viewX = effects.viewX;
        this.drawPair(graphics, viewX, effects.viewY, bits, color, scale);
    }

    private void drawPair(final Graphics graphics, final int x, final int y, final int bits, final int color, final int scale) {
        graphics.setColor(color);
        // Each nibble minus 7 is an offset from -7 to 8, scaled by scale/16 and then grown by half.
        // With nibble 15 and scale 16 this is 8, then 12. With nibble 0 it is -7, then -7 + (-4) =
        // -11, because the arithmetic shift rounds down.
        final int rawDx1 = ((bits >> 4 & 0xF) - 7) * scale >> 4;
        final int rawDy1 = ((bits >> 8 & 0xF) - 7) * scale >> 4;
        final int rawDx2 = ((bits >> 16 & 0xF) - 7) * scale >> 4;
        final int rawDy2 = ((bits >> 20 & 0xF) - 7) * scale >> 4;
        final int dx1 = rawDx1 + (rawDx1 >> 1);
        final int dy1 = rawDy1 + (rawDy1 >> 1);
        final int dx2 = rawDx2 + (rawDx2 >> 1);
        final int dy2 = rawDy2 + (rawDy2 >> 1);
        // The low three bits and bits 12 to 14 pick each line's shape from the same nibble tables
        // drawPieceType uses, and each line ends at its offset point.
        final int shape1 = bits & 0x7;
        final int shape2 = bits >> 12 & 0x7;
        drawLine(graphics, x + dx1 - ((74273 >> (shape1 << 2) & 0xF) - 1), y + dy1 - ((19013888 >> (shape1 << 2) & 0xF) - 1), x + dx1, y + dy1);
        drawLine(graphics, x + dx2 - ((74273 >> (shape2 << 2) & 0xF) - 1), y + dy2 - ((19013888 >> (shape2 << 2) & 0xF) - 1), x + dx2, y + dy2);
    }

    /**
     * Sprite 48, with roundTick as its frame time.
     */
    final void drawCount(final int x, final int y) {
        this.drawFrame(this.graphics, 48, x, y, GameCanvas2.instance.roundTick);
    }

    /**
     * Each side is a top frame and a bottom frame, drawn by drawPanel.
     */
    final void drawPanels(final Graphics graphics, final int sprite, final int size, final int x, final int y, final int topLeftFrame, final int bottomLeftFrame, final int topRightFrame, final int bottomRightFrame) {
        this.drawPanel(graphics, sprite, 24, x, y, topLeftFrame, bottomLeftFrame);
        // The second pair mirrors across the 240-px width. For example, x = 10 puts it at x =
        // 206.
        this.drawPanel(graphics, sprite, 24, 240 - x - 24, y, topRightFrame, bottomRightFrame);
    }

    private void drawPanel(final Graphics graphics, final int sprite, final int size, final int x, final int y, final int topFrame, final int bottomFrame) {
        this.drawFrame(graphics, sprite, x, y, topFrame);
        // The second frame mirrors across the 320-px height using the panel size.
        this.drawFrame(graphics, sprite, x, 320 - y - size, bottomFrame);
    }

    final void drawMarker(final long position, final boolean grounded, final int variant) {
        // variant = 0 picks frame 49, variant = 1 picks 50, and any other variant picks 51.
        this.drawFrame(this.graphics, (variant == 0) ? 49 : ((variant == 1) ? 50 : 51), GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - 12, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) - 22, grounded ? 0 : 1);
    }

    /**
     * Grey 23 x 45 block with one-pixel rails 14 px left and 10 px right of the position. It uses
     * the same -12, -22 offset as drawMarker.
     */
    final void drawBox(final long position) {
        this.graphics.setColor(4473924);
        this.graphics.fillRect(GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - 1 - 12, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + 2 - 22, 23, 45);
        drawVLine(this.graphics, GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - 2 - 12, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + 3 - 22, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + 3 - 22 + 43 - 1);
        drawVLine(this.graphics, GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - 2 + 12, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + 3 - 22, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + 3 - 22 + 43 - 1);
    }

    public final void drawCounter(final int fixedX, final int fixedY, int frame) {
        final int pixelX = toPixels(fixedX);
        final int pixelY = toPixels(fixedY);
        final int offsetX = pixelX - GameCanvas2.instance.viewLeft;
        int x = pixelX;
        // Clamps x to at most viewLeft + 43.
        if (offsetX > 43) {
            x = 43 + GameCanvas2.instance.viewLeft;
        }
        // Frames 87 and 88 bracket frame 86 only when frame is not -1.
        if (frame != -1) {
            this.drawFrame(this.graphics, 87, x, pixelY, frame);
        }
        this.drawFrame(this.graphics, 86, x, pixelY);
        if (frame != -1) {
            this.drawFrame(this.graphics, 88, x, pixelY, frame);
        }
    }

    /**
     * Paints the board's upper band, x 53 to 240 and rows 0 to 145. It draws two waveform layers
     * and two rows of overlapping circles, then three sprite-47 frames.
     */
    final void drawBoard(final Graphics graphics) {
        this.saveClip(graphics);
        this.clipRect(graphics, 53, 0, 187, 320 - this.chartHeight);
        graphics.setColor(8947831);
        graphics.setColor(12303274);
        // The first waveform starts from index 13 and the second from index 3, because
        // drawWaveform advances the index before reading it. Both fill from row 120 down to the
        // clip edge at 146.
        this.drawWaveform(graphics, 0, this.chartTop - 26, 12);
        graphics.setColor(8947831);
        this.drawWaveform(graphics, 0, this.chartTop - 26, 2);
        int size;
        // The step is at least 1 so the loop always advances. size is assigned in the body before the
        // step is evaluated.
        for (int i = 48; i < 222; i += GameCanvas2.maxInt(size / 2, 1)) {
            size = i / 2 + GameCanvas2.instance.cosScaled(90 + i * 13, 10);
            final int wobbleA = GameCanvas2.instance.sinScaled(size, 5);
            final int wobbleB = (i % 3 == 0) ? GameCanvas2.instance.cosScaled(size + wobbleA + i % 10, 10) : 0;
            graphics.setColor(5662526);
            graphics.fillArc(i - 30 + wobbleA, 117 - wobbleB, size, size, 0, 360);
            graphics.fillArc(i - 20 + wobbleB, 117 - wobbleA - 2, size, size, 0, 360);
        }
        int innerSize;
        for (int j = 48; j < 222; j += GameCanvas2.maxInt(innerSize / 2, 1)) {
            innerSize = j / 2 + GameCanvas2.instance.cosScaled(90 + j * 13, 10);
            final int wobbleA = GameCanvas2.instance.sinScaled(innerSize, 5);
            final int wobbleB = (j % 3 == 0) ? GameCanvas2.instance.cosScaled(wobbleA + innerSize + j % 10, 10) : 0;
            graphics.setColor(11256899);
            graphics.fillArc(j + 1 - 30 + wobbleA, 118 - wobbleB, innerSize - 2, innerSize - 2, 0, 360);
            graphics.fillArc(j + 1 - 20 + wobbleB, 118 - wobbleA - 2, innerSize - 2, innerSize - 2, 0, 360);
        }
        // After the restore, the clip is narrowed again only to x 53 onward, at full height, so
        // the three frames can reach below row 146. 53 + 30 + k * 60 gives x 83, 143 and 203, and
        // 146 + 174 / 5 gives y 180.
        this.restoreClip(graphics);
        this.clipRect(graphics, 53, 0, 187, 320);
        for (int k = 0; k < 3; ++k) {
            this.drawFrame(graphics, 47, 53 + k * 60 + 30, this.chartTop + this.chartHeight / 5);
        }
        this.restoreClip(graphics);
    }

    /**
     * Clips to x 48 onward above chartTop and draws one spiral at (180, 146). Its phase follows
     * the clock, advancing one unit per 260 of getClockTime.
     */
    final void drawSpiral(final Graphics graphics) {
        this.saveClip(graphics);
        this.clipRect(graphics, 48, 0, 192, 320 - this.chartHeight);
        graphics.setColor(7829367);
        SceneRenderer.drawArcSpiral(graphics, 180, 320 - this.chartHeight, GameCanvas2.instance.getClockTime() / 260, 10, 16, 8, 4, 10);
        this.restoreClip(graphics);
    }

    final void drawLives(final Graphics graphics) {
        // Three frames spaced by a quarter of height - 5. height 85 gives y = 11, 31, 51.
        final int spacing = (this.height - 5) / 4;
        for (int i = 0; i < 3; ++i) {
            this.drawFrame(graphics, 63, 49, 5 + (i + 1) * spacing - 14);
        }
    }

    /**
     * Draws an actor's timer bar 78 px above y, centred on x. It paints a white 14 x 5 back, then
     * a fill of timer * 14 / 150 px (timer 150 fills it, 75 gives 7) in a colour chosen by isIdle,
     * and sprite 71 as the frame.
     */
    private void drawMeter(final Actor actor, final int x, final int y) {
        final int top = y - 52;
        final int fillWidth = actor.timer * 3584 / 150 >> 8;
        graphics.setColor(16777215);
        graphics.fillRect(x - 7, top - 26, 14, 5);
        graphics.setColor(actor.isIdle() ? 16711680 : 255);
        graphics.fillRect(x - 7, top - 26, fillWidth, 5);
        this.drawFrame(graphics, 71, x - 1 - 7, top - 1 - 26);
    }

    // Upper half of a packed pair of ints.
    static int getHigh(final long packed) {
        return (int)(packed >> 32);
    }

    // Lower half of a packed pair of ints.
    static int getLow(final long packed) {
        return (int)packed;
    }

    private void drawSlot(final int column, final int row) {
        // routeEnd packs fixed-point x in its high 32 bits and y in its low 32, as getHigh and
        // getLow split them.
        final int pixelX = toPixels((int)(GameCanvas2.instance.routeEnd >> 32));
        final int pixelY = toPixels((int)GameCanvas2.instance.routeEnd);
        // Slot corner from the grid: column 1, row 2 gives x 84 and y 218.
        int slotLeft = this.footerHeight + this.cellBaseWidth + this.cellStep * column + 2;
        int slotTop = this.iconSize + this.iconTop * row;
        // The clip keeps the shaking and sliding sprite inside its 29 x 42 slot.
        this.saveClip(this.graphics);
        this.clipRect(this.graphics, slotLeft, slotTop, 29, 42);
        // The slot shakes by a pixel only while the point stored in routeEnd lies strictly inside
        // its 29x42 rectangle.
        if (pixelX > slotLeft && pixelX < slotLeft + 29 && pixelY > slotTop && pixelY < slotTop + 42) {
            slotLeft += ElapsedTimer.nextRandom() % 2;
            slotTop += GameCanvas2.instance.readBits(1);
        }
        if (GameCanvas2.instance.roundTick - GameCanvas2.instance.slotPhaseTick < 4 && GameCanvas2.instance.slotPhase == 1) {
            // Slide distance out of 37 px inside the 42-px slot. With slotPhase 1, d = roundTick -
            // slotPhaseTick. d = 0 gives 37 and d = 3 gives 9.
            slotTop += (4 - (GameCanvas2.instance.roundTick - GameCanvas2.instance.slotPhaseTick)) * 37 >> 2;
        }
        else if (GameCanvas2.instance.slotPhase == 2) {
            // With slotPhase 2 the distance grows with d: d = 3 gives (4 * 37) >> 4 = 9.
            slotTop += (GameCanvas2.instance.roundTick - GameCanvas2.instance.slotPhaseTick + 1) * 37 >> 4;
        }
        if (GameCanvas2.instance.routeCost < -10) {
            // Maps routeCost from -40 to -10 onto 37 down to about 0. At -40 it is 37, at -25 it is
            // 19, and at -11 it is 2.
            slotTop += 37 - ((GameCanvas2.instance.routeCost - -40 << 8) / 30 * 37 >> 8);
        }
        // During slotPhase 3 the frame time counts ticks since slotPhaseTick; in other phases it
        // is 0.
        this.drawAnchored(this.graphics, 78, slotLeft, slotTop, 29, 42, (GameCanvas2.instance.slotPhase == 3) ? (GameCanvas2.instance.roundTick - GameCanvas2.instance.slotPhaseTick) : 0);
        this.restoreClip(this.graphics);
    }

    /**
     * 依各槽位的狀態更新並繪製移動中的方塊。
     * 狀態打包為：位 24–31 車道、位 20–23 跨度、位 16–19 移動型別、低 16 位步數；
     * 位置打包為 y << 16 | x。
     */
    public final void drawLanes(Graphics graphics) {
        // One save covers the whole pass: each clipRect below narrows from it, and each
        // restoreClip returns to it.
        saveClip(graphics);
        // Four slots. Each keeps a packed state in cellStates and a packed position in piecePositions, and 0
        // means empty.
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.instance.cellStates[i] != 0) {
                int state = GameCanvas2.instance.cellStates[i];
                // >>> keeps the lane byte unsigned.
                int lane = state >>> 24;
                int span = state >> 20 & 15;
                int moveType = state >> 16 & 15;
                int moveStep = state & '\uffff';
                // Type 1 appears at its row and flies down to the lanes, type 2 hops between
                // lanes, and type 3 travels off to the right. Other types are left as they are.
                // This method only reads moveStep or resets it to 0.
                switch (moveType) {
                    case 1: {
                        int[] states = GameCanvas2.instance.cellStates;
                        // Steps 0 to 28: sprite 84 slides in from x 34 by two pixels per step and
                        // reaches x 58 at step 12. It shows frame 1 before step 8, frame 2 for
                        // steps 8 and 9, then frame 0. Slot 3 is never drawn in these steps.
                        if (moveStep <= 28) {
                            if (i != 3) {
                                clipRect(graphics, 51, GameCanvas2.instance.rowYs[i] - 22 - 3, 182, 29);
                                drawFrame(graphics, 84, 58 + (moveStep < 12 ? -(24 - (moveStep << 1)) : 0),
                                        GameCanvas2.instance.rowYs[i],
                                        moveStep < 10 ? moveStep < 8 ? 1 : 2 : 0);
                                restoreClip(graphics);
                            }
                        } else if (moveStep < 31) {
                            if (i != 3) {
                                clipRect(graphics, 51, GameCanvas2.instance.rowYs[i] - 22 - 3, 182, 29);
                                int rowTop = GameCanvas2.instance.rowYs[i];
                                drawFrame(graphics, 84, 58, rowTop + (3 - (31 - moveStep)), 1);
                                restoreClip(graphics);
                            }
                        } else if (moveStep == 31) {
                            if (i != 3) {
                                clipRect(graphics, 51, GameCanvas2.instance.rowYs[i] - 22 - 3, 182, 28);
                                drawFrame(graphics, 84, 58, GameCanvas2.instance.rowYs[i], 0);
                                restoreClip(graphics);
                            }
                        } else if (moveStep <= (i + 1) * 13 + 31 + 10 + 3) {
                            boolean drawSprite = true;
                            boolean withClip = false;
                            // The first ten flight steps (32 to 41) stay clipped to the row band,
                            // and slot 3's sprite is hidden during them.
                            if (moveStep <= 41) {
                                if (i == 3) {
                                    drawSprite = false;
                                }
                                withClip = true;
                                clipRect(graphics, 51, GameCanvas2.instance.rowYs[i] - 45 - 3, 182, 51);
                            }
                            // 沿弧線從所在列飛向目標槽位
                            int progress = (moveStep - 31 << 8) / ((i + 1) * 13 + 10);
                            // Slot 0 at step 42 has progress (11 << 8) / 23 = 122 of 256. Its
                            // target x is 58 + 34 = 92; slot 3's is 58 + 137 = 195.
                            int targetX = 58 + (i + 1) * 172 / 5;
                            int x = 58 + ((targetX - 58) * GameCanvas2.instance.sinScaled(progress * 90 >> 8, 255) >> 8);
                            // y blends a straight line to footerY with a 17px arc above the row. The
                            // blend weight shifts from the arc to the line as progress grows.
                            int lineY = GameCanvas2.instance.rowYs[i]
                                    + ((footerY - GameCanvas2.instance.rowYs[i]) * progress >> 8);
                            int arcY = GameCanvas2.instance.rowYs[i]
                                    + GameCanvas2.instance.cosScaled(((256 - progress) * 180 >> 8) + 90, 17);
                            int y = arcY + ((lineY - arcY)
                                    * (255 - GameCanvas2.instance.sinScaled(90 + (progress * 90 >> 8), 255)) >> 8);
                            // The packed position feeds drawSelection, which reads x from the low
                            // 16 bits.
                            GameCanvas2.instance.piecePositions[i] = y << 16 | x;
                            if (drawSprite) {
                                int frame;
                                // For the first 8 * (i + 1) flight steps the sprite cycles frames
                                // 0 to 3, changing every two steps. After that it holds frame 3.
                                if (moveStep - 31 < (i + 1 << 3)) {
                                    frame = moveStep - 31 >> 1 & 3;
                                } else {
                                    frame = 3;
                                }
                                drawFrame(graphics, 83, x, y, frame);
                            }
                            if (withClip) {
                                restoreClip(graphics);
                            }
                            // From the landing step on, a catcher in lane i takes the piece, which
                            // restarts at step 0 from lane i + 1 with span i + 2. Slots 0 and 1
                            // (lane + span of 3 and 5) become type-2 hops and score tableCell 1.
                            // Slots 2 and 3 (7 and 9) pass 5 and leave as type 3, scoring cell 0.
                            if (moveStep >= (i + 1) * 13 + 31 + 10) {
                                if (GameCanvas2.instance.catcherLane == i) {
                                    lane = i + 1;
                                    span = i + 2;
                                    if (lane + span > 5) {
                                        // x * 49152 / 24 turns pixels back into world units, 2048
                                        // per pixel, before the play origin is added; for example,
                                        // 92 px becomes 188416.
                                        GameCanvas2.instance.addScore(
                                                packCoords(x * 49152 / 24 + GameCanvas2.instance.playOriginX,
                                                        y * 49152 / 24 + GameCanvas2.instance.playOriginY),
                                                GameCanvas2.instance.tableCell(14, 0, 0));
                                        moveType = 3;
                                    } else {
                                        GameCanvas2.instance.addScore(
                                                packCoords(x * 49152 / 24 + GameCanvas2.instance.playOriginX,
                                                        y * 49152 / 24 + GameCanvas2.instance.playOriginY),
                                                GameCanvas2.instance.tableCell(14, 0, 1));
                                        moveType = 2;
                                    }
                                    GameCanvas2.instance.lastCatchTick = GameCanvas2.instance.roundTick;
                                    moveStep = 0;
                                } else if (moveStep >= (i + 1) * 13 + 31 + 10 + 3) {
                                    GameCanvas2.instance.addScore(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.playOriginX,
                                                    y * 49152 / 24 + GameCanvas2.instance.playOriginY),
                                            -GameCanvas2.instance.tableCell(14, 0, 2));
                                    lane = i + 1;
                                    state = 0;
                                    GameCanvas2.instance.piecePositions[i] = 0;
                                    GameCanvas2 game = GameCanvas2.instance;
                                    GameCanvas2 curve = GameCanvas2.instance;
                                    Actor.spawnDrop(game, x, y,
                                            y - (arcY + ((lineY - arcY) * (255 - curve.sinScaled(90
                                                    + ((moveStep - 31 - 1 << 8) / ((i + 1) * 13 + 10) * 90 >> 8),
                                                    255)) >> 8)));
                                }
                            }
                        } else {
                            // Past the extra steps the slot is simply cleared.
                            GameCanvas2.instance.piecePositions[i] = 0;
                            state = 0;
                        }
                        // Repack the state. Clearing state writes 0, which frees the slot. Every
                        // case must finish through this line so its changes persist.
                        states[i] = state != 0 ? lane << 24 | span << 20 | moveType << 16 | moveStep : 0;
                        break;
                    }
                    case 2: {
                        int[] states = GameCanvas2.instance.cellStates;
                        // A hop across span lanes lasts 5 + span * 9 steps, which is 23 for span
                        // 2, followed by three extra steps.
                        if (moveStep <= 5 + span * 9 + 3) {
                            // 34 matches the lane spacing 172/5, so the horizontal travel is
                            // span lanes. The sine terms ease it from its lane to
                            // the landing lane.
                            int x = 58 + lane * 34 + (GameCanvas2.instance.sinScaled(90
                                    + (180 - ((min(moveStep, 5 + span * 9) << 8) / (5 + span * 9) * 180 >> 8)),
                                    span * 34 >> 1)
                                    + (GameCanvas2.instance.sinScaled((moveStep << 8) / (5 + span * 9) * 90 >> 8,
                                            span * 34) - (span * 34 >> 1))
                                    >> 1) + (span * 34 >> 1);
                            // arcY is cosScaled at an angle that sweeps from 270 at step 0 to 90
                            // at the landing step, with amplitude span * 17.
                            int arcY = GameCanvas2.instance.cosScaled(
                                    90 + (180 - ((moveStep << 8) / (5 + span * 9) * 180 >> 8)), span * 34 >> 1);
                            drawFrame(graphics, 83, x, footerY + arcY, 3);
                            GameCanvas2.instance.piecePositions[i] = footerY + arcY << 16 | x;
                            // Type 2 hops span lanes over 5+span*9 steps. It is
                            // caught only if the active slot is the landing lane (catcherLane+1 ==
                            // lane+span).
                            if (moveStep >= 5 + span * 9 && GameCanvas2.instance.catcherLane + 1 == lane + span) {
                                lane += span;
                                moveStep = 0;
                                // A catch landing beyond lane 4 leaves to the right as type 3 and
                                // scores cell 0. Otherwise the piece hops again from its new lane
                                // and scores cell 1.
                                if (lane > 4) {
                                    GameCanvas2.instance.addScore(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.playOriginX,
                                                    (footerY + arcY) * 49152 / 24 + GameCanvas2.instance.playOriginY),
                                            GameCanvas2.instance.tableCell(14, 0, 0));
                                    moveType = 3;
                                } else {
                                    GameCanvas2.instance.addScore(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.playOriginX,
                                                    (footerY + arcY) * 49152 / 24 + GameCanvas2.instance.playOriginY),
                                            GameCanvas2.instance.tableCell(14, 0, 1));
                                    moveType = 2;
                                }
                                GameCanvas2.instance.lastCatchTick = GameCanvas2.instance.roundTick;
                            } else if (moveStep == 5 + span * 9 + 3) {
                                lane += span;
                                if (GameCanvas2.instance.catcherLane + 1 != lane) {
                                    GameCanvas2.instance.addScore(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.playOriginX,
                                                    (footerY + arcY) * 49152 / 24 + GameCanvas2.instance.playOriginY),
                                            -GameCanvas2.instance.tableCell(14, 0, 3));
                                    GameCanvas2.instance.piecePositions[i] = 0;
                                    state = 0;
                                    Actor.spawnDrop(GameCanvas2.instance, x, footerY + arcY,
                                            GameCanvas2.instance.cosScaled(270, span * 34 >> 1)
                                                    - GameCanvas2.instance.cosScaled(261, span * 34 >> 1));
                                }
                            }
                        } else {
                            GameCanvas2.instance.piecePositions[i] = 0;
                            state = 0;
                            int x = GameCanvas2.instance.sinScaled(270, span * 34 >> 1)
                                    + (GameCanvas2.instance.sinScaled(270, span * 34) - (span * 34 >> 1)) >> 1;
                            int arcY = GameCanvas2.instance.cosScaled(270, span * 34 >> 1);
                            Actor.spawnDrop(GameCanvas2.instance, x, footerY + arcY,
                                    arcY - GameCanvas2.instance.cosScaled(261, span * 34 >> 1));
                        }
                        states[i] = state != 0 ? lane << 24 | span << 20 | moveType << 16 | moveStep : 0;
                        break;
                    }
                    case 3: {
                        int[] states = GameCanvas2.instance.cellStates;
                        // Type 3 moves like a hop but over 5 + span * 10 steps, and this case
                        // never catches it.
                        int x = 58 + lane * 34 + (GameCanvas2.instance.sinScaled(90
                                + (180 - ((moveStep << 8) / (5 + span * 10) * 180 >> 8)), span * 34 >> 1)
                                + (GameCanvas2.instance.sinScaled((moveStep << 8) / (5 + span * 10) * 90 >> 8,
                                        span * 34) - (span * 34 >> 1)) >> 1)
                                + (span * 34 >> 1);
                        // 飛出螢幕右緣後清除
                        if (x - 17 >= 240) {
                            state = 0;
                            GameCanvas2.instance.piecePositions[i] = 0;
                        } else {
                            int arcY = GameCanvas2.instance.cosScaled(
                                    90 + (180 - ((moveStep << 8) / (5 + span * 10) * 180 >> 8)), span * 34 >> 1);
                            // (4 - moveStep) >> 1 & 3 steps backward every two steps: steps 0 to 7
                            // show frames 2, 1, 1, 0, 0, 3, 3 and 2.
                            drawFrame(graphics, 83, x, footerY + arcY, 4 - moveStep >> 1 & 3);
                            GameCanvas2.instance.piecePositions[i] = footerY + arcY << 16 | x;
                        }
                        states[i] = state != 0 ? lane << 24 | span << 20 | moveType << 16 | moveStep : 0;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /** 繪製選中格子光框 */
    public final void drawCursor(int x, int y) {
        drawFrame(graphics, 83, x, y, 3);
    }

    /** 繪製格子陰影 */
    public final void drawShadow(int x, int y) {
        // The 26 x 13 ellipse is centred on x.
        graphics.setColor(0x444444);
        // The ellipse top is clamped so it never sits above footerY+20 plus the view offset.
        graphics.fillArc(x - (26 >> 1), max(y - (13 >> 1), footerY + 20 + GameCanvas2.instance.viewTop), 26, 13, 0, 360);
    }

    /**
     * 逐行裁剪繪製四段方塊的升起效果
     */
    private void drawStack(int x, int y, int count) {
        Graphics graphics = this.graphics;
        // Each call picks random frames for four layers: sprites 58, 59, 59 and 58 at x, x + 10, x
        // + 18 and x + 26.
        int layerAFrame = GameCanvas2.instance.readBits(4) % 3;
        int baseAFrame = GameCanvas2.instance.readBits(4) % 6;
        int fillAFrame = GameCanvas2.instance.readBits(4) % 6;
        int lidAFrame = GameCanvas2.instance.readBits(4) % 3 + 3;
        // count * 19 / 14 rows are revealed: count 14 gives 19 rows and count 17 gives 23.
        int shownRows = count * 19 / 14;
        saveClip(graphics);
        // Per-row shift of the sprites in 1/256 px. 19 rows give 0, 10 rows give 256 (one pixel
        // per row), and 23 rows give -113.
        int progressStep = (19 - shownRows << 8) / 9;
        int raisePy = y + 3 << 8;
        for (int i = 0; i < shownRows; i++) {
            int sliceX = x;
            // Each pass clips to a single pixel row, counting up from y + 2, so the stack is
            // revealed from the bottom up.
            clipRect(graphics, 0, y + 3 - (i + 1), 240, 1);
            drawFrame(graphics, 58, sliceX, raisePy >> 8, layerAFrame);
            sliceX += 10;
            drawFrame(graphics, 59, sliceX, raisePy >> 8, baseAFrame);
            sliceX += 8;
            drawFrame(graphics, 59, sliceX, raisePy >> 8, fillAFrame);
            sliceX += 8;
            drawFrame(graphics, 58, sliceX, raisePy >> 8, lidAFrame);
            raisePy += progressStep;
            restoreClip(graphics);
        }
    }

    /**
     * 繪製軌道區域背景特效
     */
    final void drawBackdrop(Graphics graphics) {
        // 每 4 幀推進一次兩組插值，並把結果寫入環形緩衝
        if (++GameCanvas2.instance.trackScroll > 3) {
            // Each phase counts 90, 60, 30, 0. When it goes below 0 it resets to 90 and takes a
            // new target, so a target lasts four pushes. Targets are readBits(7) % 6 + 9 pixels in
            // 8.8 fixed point.
            GameCanvas2.instance.leftPhase -= 30;
            if (GameCanvas2.instance.leftPhase < 0) {
                GameCanvas2.instance.leftPhase = 90;
                GameCanvas2.instance.leftFrom = GameCanvas2.instance.leftTo;
                GameCanvas2.instance.leftTo = GameCanvas2.instance.readBits(7) % 6 + 9 << 8;
            }
            GameCanvas2.instance.rightPhase -= 30;
            if (GameCanvas2.instance.rightPhase < 0) {
                GameCanvas2.instance.rightPhase = 90;
                GameCanvas2.instance.rightFrom = GameCanvas2.instance.rightTo;
                GameCanvas2.instance.rightTo = GameCanvas2.instance.readBits(7) % 6 + 9 << 8;
            }
            // Each pushed value moves from the old target toward the new one, weighted by
            // cosScaled(phase, 255) >> 8, and is stored as a short.
            GameCanvas2.instance.trackLeft[GameCanvas2.instance.trackHead] = (short) (GameCanvas2.instance.leftFrom
                    + ((GameCanvas2.instance.leftTo - GameCanvas2.instance.leftFrom)
                    * GameCanvas2.instance.cosScaled(GameCanvas2.instance.leftPhase, 255) >> 8));
            GameCanvas2.instance.trackRight[GameCanvas2.instance.trackHead] = (short) (GameCanvas2.instance.rightFrom
                    + ((GameCanvas2.instance.rightTo - GameCanvas2.instance.rightFrom)
                    * GameCanvas2.instance.cosScaled(GameCanvas2.instance.rightPhase, 255) >> 8));
            // The ring index wraps at trackLength.
            GameCanvas2.instance.trackHead = (GameCanvas2.instance.trackHead + 1) % GameCanvas2.instance.trackLength;
            GameCanvas2.instance.trackScroll = 0;
        }
        // animTick runs from 0 to 18 and then starts over.
        this.animTick++;
        if (this.animTick > 18) {
            this.animTick = 0;
        }
        int top = marginY;
        // Newest entry; an index of -1 wraps to the last slot.
        int ringIndex = (GameCanvas2.instance.trackHead - 1) % GameCanvas2.instance.trackLength;
        if (0 > ringIndex) ringIndex = GameCanvas2.instance.trackLength - 1;
        // Strips are 4px tall and drawn upward from marginY. Subtracting trackScroll scrolls them
        // 1px per call between pushes.
        int stripY = top - GameCanvas2.instance.trackScroll;
        int widen = 0;
        // Strips are drawn upward until one lies wholly above row 0, each reading an older entry.
        // widen adds 50/256 px per strip on each side, so higher strips are wider. With a left
        // value of 2560 (10 px) the first strip starts at 26 - 10 = 16.
        while (stripY + 4 > 0) {
            widen += 50;
            int stripX = marginX - (GameCanvas2.instance.trackLeft[ringIndex] + widen >> 8);
            int stripWidth = GameCanvas2.instance.trackLeft[ringIndex] + GameCanvas2.instance.trackRight[ringIndex] + (widen << 1) >> 8;
            graphics.setColor(0x443344);
            graphics.fillRect(stripX, stripY, stripWidth, 4);
            graphics.setColor(0x445555);
            // The inner band is inset 3px. Subtracting ringIndex&3 adds 0 to 3px of per-entry jitter to
            // its width.
            graphics.fillRect(stripX + 3, stripY, stripWidth - 7 - (ringIndex & 3), 4);
            stripY -= 4;
            if (0 > --ringIndex) ringIndex = GameCanvas2.instance.trackLength - 1;
        }
        // 每次向上推進 18px，繪製 3 個橢圓
        int ellipseY = marginY - this.animTick;
        graphics.setColor(0x887788);
        while (ellipseY > 0) {
            ellipseY -= 18;
            // Ellipse size grows with distance from marginY: 18 px away gives width 3, and 36 px
            // gives width 5.
            int ellipseWidth = (marginY - ellipseY) / 10 + 2;
            graphics.fillArc(marginX - ellipseWidth / 2,
                    ellipseY,
                    ellipseWidth,
                    (marginY - ellipseY) / 16 + 2,
                    0, 360);

            // 約 ~200/256
            graphics.fillArc(marginX - (ellipseWidth * 200 >> 8),
                    ellipseY + 1,
                    ellipseWidth * 160 >> 8,
                    (marginY - ellipseY) / 20 + 2,
                    0, 360);

            // 約 ~160/256
            graphics.fillArc(marginX,
                    ellipseY + 1,
                    ellipseWidth * 160 >> 8,
                    (marginY - ellipseY) / 20 + 2,
                    0, 360);
        }

        // 底部中央的動畫圖塊
        drawAnchored(graphics, 79, marginX - 11,
                marginY - 7,
                240,
                320,
                frameCounter++);
    }

    /** 繪製滑動選中框和提示光效 */
    final void drawSelection(Graphics graphics) {
        // Draws the catcher under its lane; catcherLane 0 gives x 58 + 34 - 27 = 65. It sits one
        // pixel lower on the tick right after a catch.
        int x = 58 + (GameCanvas2.instance.catcherLane + 1) * 172 / 5 - 27;
        int y = footerY + (GameCanvas2.instance.lastCatchTick == GameCanvas2.instance.roundTick - 1 ? 1 : 0);
        drawAnchored(graphics, 80, x, y, 240, 320, 0);
        drawAnchored(graphics, 81, x, y, 240, 320, 0);
        // Pieces that overlap the catcher's 55-px span get sprite 82 drawn through a 10-px column
        // at their x. The column narrows near the right edge to 244 - pieceX.
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.instance.piecePositions[i] != 0) {
                int pieceX = GameCanvas2.instance.piecePositions[i] & '\uffff';
                if (pieceX + 4 > x && pieceX - 4 < x + 55) {
                    saveClip(graphics);
                    clipRect(graphics, pieceX - 4, 0, min(10, 240 - pieceX + 4), 320);
                    drawFrame(graphics, 82, x, y);
                    restoreClip(graphics);
                }
            }
        }
        // A bonusSlot of -1 means no marker. Otherwise the hover marker blinks above that lane at
        // footerY.
        if (GameCanvas2.instance.bonusSlot != -1) {
            drawHoverMarker(this.graphics, 58 + (GameCanvas2.instance.bonusSlot + 1) * 172 / 5, footerY, 0, 0, 50);
        }
    }

    /** 繪製選中方塊（含扭動動畫） */
    final void drawPiece(long cell, int step, boolean showShadow, boolean fast, boolean lit) {
        // frames counts ticks since step, capped at 20 when fast and 10 otherwise, and sinScaled
        // of frames * 9 gives the lift. A zero lift picks the flat frame 0 or 2, any other lift
        // frame 1 or 3; lit adds 2.
        int shadow = 0;
        if (showShadow) {
            int frames = min(GameCanvas2.instance.roundTick - step, fast ? 20 : 10);
            shadow = -GameCanvas2.instance.sinScaled(frames * 9, 10);
        }
        drawFrame(graphics, 55, GameCanvas2.worldToPixels(GameCanvas2.hiInt(cell)),
                GameCanvas2.worldToPixels(GameCanvas2.loInt(cell)) + shadow,
                shadow == 0 ? (lit ? 2 : 0) : (lit ? 3 : 1));
    }

    /** 繪製方塊陰影 */
    final void drawPieceShadow(long cell, int step, boolean showShadow, boolean fast) {
        // The shadow uses the same lift as drawPiece, and the ellipse is resized by a third of it.
        int shadow = 0;
        if (showShadow) {
            int frames = min(GameCanvas2.instance.roundTick - step, fast ? 20 : 10);
            shadow = -GameCanvas2.instance.sinScaled(frames * 9, 10);
        }
        graphics.setColor(0x444444);
        graphics.fillArc(GameCanvas2.worldToPixels(GameCanvas2.hiInt(cell)) - (18 >> 1),
                GameCanvas2.worldToPixels(GameCanvas2.loInt(cell)),
                (22 + shadow / 3),
                11 + shadow / 3,
                0, 360);
    }

    /** 繪製底部邊界方框裝飾 */
    final void drawBorderMarks() {
        Graphics graphics = this.graphics;
        drawFrame(graphics, 47, 15, 340);
        drawFrame(graphics, 47, 52, 360);
        drawFrame(graphics, 47, 20, 370);
        drawFrame(graphics, 47, 188, 380);
        drawFrame(graphics, 47, 223, 370);
    }

    /** 繪製車道背景軌道 */
    final void drawTrack(long cell, boolean shifted) {
        // 每 4 幀換一組動畫幀
        int frame = 1 + (GameCanvas2.instance.roundTick / 4 & 0x3);
        // roundTick 9 gives 9 / 4 = 2, so frame 3. shifted forces frame 0.
        if (shifted) {
            frame = 0;
        }
        drawFrame(graphics, 53, GameCanvas2.worldToPixels(GameCanvas2.hiInt(cell)),
                GameCanvas2.worldToPixels(GameCanvas2.loInt(cell)) - 10,
                frame);
    }

    /** 繪製格子陰影 */
    final void drawGroundShadow(long cell) {
        graphics.setColor(0x444444);
        graphics.fillArc(GameCanvas2.worldToPixels(GameCanvas2.hiInt(cell)) - 12,
                GameCanvas2.worldToPixels(GameCanvas2.loInt(cell)) + 3,
                26,
                10,
                0, 360);
    }

    /** 繪製隨步數伸縮的黑色遮罩條，步數達到 16 時回傳 true */
    final boolean fadeBar(int cx, int bottom, int step, boolean expand) {
        // The width is step capped at 16, or 16 minus that when shrinking: step 4 gives 4 px when
        // expanding and 12 px when shrinking. The bar is 20 px tall, ends at bottom and is centred
        // on cx.
        int h = GameCanvas2.minInt(16, step);
        if (!expand) {
            h = 16 - h;
        }
        graphics.setColor(0);
        graphics.fillRect(cx - (h / 2), bottom - 20, h, 20);
        if (step >= 16) {
            return true;
        }
        return false;
    }

    /** 繪製當前選中的角色 */
    final void drawSelectedPiece() {
        // Only a selector of subtype 3 gets its meter drawn here.
        if (GameCanvas2.instance.selector != null && GameCanvas2.instance.selector.subtype == 3) {
            int px = GameCanvas2.worldToPixels(GameCanvas2.instance.selector.pixelX);
            int py = GameCanvas2.worldToPixels(GameCanvas2.instance.selector.pixelY);
            drawMeter(GameCanvas2.instance.selector, px, py);
        }
    }

    /** 在指定位置繪製角色（當前選中者除外） */
    final void drawAt(Actor actor, int x, int y) {
        // The selector is skipped here; its meter comes from drawSelectedPiece.
        if (actor.equals(GameCanvas2.instance.selector)) {
            return;
        }
        drawMeter(actor, x, y);
    }

    /** 在裁剪區域內繪製效果框 */
    final void drawOverlay(int x, int y) {
        // The clip is given in world coordinates: a 192-px band starting at viewLeft + 48. The
        // frame alternates between 0 and 1 each tick.
        saveClip(graphics);
        setClip(graphics, GameCanvas2.instance.viewLeft + 48, GameCanvas2.instance.viewTop,
                192, 320);
        drawFrame(graphics, 66, x, y, GameCanvas2.instance.roundTick % 2);
        restoreClip(graphics);
    }

    /**
     * Draws a 25-step trail from the point in routeEnd toward (24, 320) in 8.8 fixed point, where
     * 6144 and 81920 are 24 and 320 px. Each step moves 1/25 of the way and rises by two sine
     * terms of lift, which falls from 46080 (180) by 1228 per step. sizeFixed shrinks from 8 px by
     * 81/256 per step. Colours alternate per step and per call through trailPhase.
     */
    final void drawBackdrop() {
        Graphics g = this.graphics;

        int x = toPixels((int) (GameCanvas2.instance.routeEnd >> 32)) << 8;
        int y = toPixels((int) (GameCanvas2.instance.routeEnd)) << 8;
        int stepX = (6144 - x) / 25;
        int stepY = (81920 - y) / 25;
        g.setColor(16777215);
        int lift = 46080;
        int prevX = x;
        int prevY = y;
        int seed = ElapsedTimer.nextRandom();
        int sizeFixed = 2048;

        this.trailPhase++;

        for (int step = 25; --step >= 0; lift -= 1228) {

            int curve = GameCanvas2.instance.sinScaled((lift >> 8) * (lift >> 8) / 180, 6144);
            int rise = curve + GameCanvas2.instance.sinScaled(lift >> 8, 6144);

            g.setColor((step + this.trailPhase & 1) == 0 ? 15658751 : 12303359);
            int size = sizeFixed >> 8;
            // Only the last 12 steps add a rectangle halfway to the previous point; >> 9 halves
            // the sum of two 8.8 values.
            if (step < 12) {
                g.fillRect(prevX + x >> 9, prevY + (y - rise) >> 9, 7, 7);
            }

            g.fillRect((x >> 8) - (step + this.trailPhase & 1), (y - rise >> 8) + (step + this.trailPhase & 1), 6 + (size >> 1), 7 + (size >> 1));
            g.fillRect((x >> 8) - (size >> 1) - (step + this.trailPhase & 1), (y - rise >> 8) - (size >> 1), 4 + (size >> 1), 5 + (size >> 1));
            g.setColor((step + this.trailPhase & 1) == 0 ? 12303359 : 16777215);
            g.fillRect((x >> 8) - (size >> 1) + (step + this.trailPhase & 1), (y - rise >> 8) + (size >> 2) + 1, 5 + (size >> 2), 4 + (size >> 2));
            g.fillRect(x >> 8, y - rise >> 8, 3, 3);
            // rotate the random bits by two to get the next jitter value
            seed = seed >>> 2 | (seed & 3) << 30;
            int jitter = min(size, seed & 7);
            g.drawLine((prevX >> 8) - (jitter & 1), (prevY >> 8) + jitter, (x >> 8) + (jitter & 1), (y - rise >> 8) + jitter);
            prevX = x;
            prevY = y - rise;
            x += stepX;
            y += stepY;
            sizeFixed -= 81;

        }

        // Sprite 57 shifts slightly against the routeEnd point: a point at x 40, y 80 places it at
        // 3 + (80 >> 4) = 8 and 4 + (80 >> 5) = 6.
        drawAnchored(this.graphics, 57, 3 + (120 - toPixels((int) (GameCanvas2.instance.routeEnd >> 32)) >> 4), 4 + (160 - toPixels((int) (GameCanvas2.instance.routeEnd)) >> 5), 240, 320, 0);

    }


    final void drawIcon(int x, int y) {
        drawFrame(graphics, 65, x, y, 0);
    }

    /**
     * raised lifts the sprite 7 px and picks frame 0 when selected and 1 otherwise. A cursor that
     * is not raised uses frame 2.
     */
    final void drawCursor(long position, boolean selected, boolean raised) {
        int yOffset = raised ? -7 : 0;
        drawFrame(graphics, 64, GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)), GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + yOffset, raised ? selected ? 0 : 1 : 2);
    }

    /**
     * When the selected slot's state is 2, the shadow moves up 7 px.
     */
    final void drawShadow(long position) {
        int yOffset = 0;
        if (Actor.getCellState(Actor.selectedSlot) == 2) {
            yOffset = -7;
        }


        long hudOrigin = GameCanvas2.packLong(GameCanvas2.instance.playOriginX, GameCanvas2.instance.playOriginY);
        // The position is made relative to the play origin before it is converted to pixels.
        position = GameCanvas2.subFixed(position, hudOrigin);
        graphics.setColor(4473924);
        graphics.fillArc(GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - 10, GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + yOffset - 13, 20, 10, 0, 360);
    }

    final void drawToken(int x, int y, boolean active) {
        drawFrame(graphics, 68, x, y, active ? 1 : 0);
    }

    /**
     * tall doubles the ellipse to 26 rows and puts its bottom on y. Otherwise it is 13 rows with
     * its top at y - 6.
     */
    final void drawShadowAt(int x, int y, boolean tall) {
        graphics.setColor(4473924);

        int shadowHeight = 13 * (tall ? 2 : 1);
        int top = y - shadowHeight / (tall ? 1 : 2);
        graphics.fillArc(x - 13, top, 26, shadowHeight, 0, 360);
    }

    final void drawPiece(long position, int phase) {
        // Advances every second tick of GameCanvas2.instance.roundTick and cycles through frames 0-3. The sum
        // must stay non-negative, because % keeps the sign.
        int frame = (GameCanvas2.instance.roundTick + phase) >> 1;
        frame %= 4;
        drawFrame(graphics, 54, GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)), GameCanvas2.worldToPixels(GameCanvas2.loInt(position)), frame);
    }

    //draw Blob
    final void drawBlob(long position) {
        graphics.setColor(4473924);
        int screenX = GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)) - 8;
        int screenY = GameCanvas2.worldToPixels(GameCanvas2.loInt(position)) + 8;

        graphics.fillArc(screenX, screenY, 15, 6, 0, 360);
    }

    final void drawPlatform(long position, boolean active, int state) {
        // state 2 blinks: skipped on every other pair of frames
        if (state == 2 && (GameCanvas2.instance.roundTick / 2 & 1) == 0) {
            return;
        }

        drawFrame(graphics, 52, GameCanvas2.worldToPixels(GameCanvas2.hiInt(position)), GameCanvas2.worldToPixels(GameCanvas2.loInt(position)), active ? 1 : 0);

    }

    final void drawTimerMark(int x, int y, int startTime) {
        int angle = (GameCanvas2.instance.roundTick - startTime) * 36;
        y -= GameCanvas2.hiInt(GameCanvas2.instance.sinScaled(angle, 15));
        drawFrame(graphics, 67, x, y, 0);
    }

    /**
     * Lays out the board background: 11 x 14 tiles of sprite 46, ten random grey stroke clusters
     * plus one at (60, 50), the mirrored edge panels around topLeftPos, three dashed lane lines,
     * and green strokes along both sides.
     */
    final void drawGrid(Graphics g) {
        for (int row = 0; row <= 13; row++) {
            for (int col = 0; col <= 10; col++) {
                drawFrame(g, 46, col * 24, row * 24);
            }
        }

        int remaining = 10;
        // remaining counts from 9 down to 0, so ten clusters are drawn.
        while (--remaining >= 0) {
            drawGreyStrokes(g, GameCanvas2.instance.randomBelow(10) * 24, GameCanvas2.instance.randomBelow(13) * 24, ElapsedTimer.nextRandom(), 7, false);
        }
        drawGreyStrokes(g, 60, 50, ElapsedTimer.nextRandom(), 7, false);


        // topLeftPos packs x in the upper 32 bits and y in the lower 32.
        drawPanels(g, 32, 24, (int) (this.topLeftPos >> 32) - 24, (int) this.topLeftPos, 4, 12, 4, 12);

        drawPanels(g, 32, 24, (int) (this.topLeftPos >> 32) - 24, (int) this.topLeftPos + 24, 5, 5, 5, 5);
        drawPanels(g, 30, 24, (int) (this.topLeftPos >> 32), (int) this.topLeftPos, 16, 19, 17, 18);

        drawPanels(g, 30, 24, (int) (this.topLeftPos >> 32) - 48, (int) this.topLeftPos, 14, 11, 14, 11);

        int y = (int) this.topLeftPos;
        // These do-while loops run at least once and step 24 px up (or left) until the coordinate
        // reaches 0 or less.
        do {
            y -= 24;
            drawPanels(g, 30, 24, (int) (this.topLeftPos >> 32), y, 7, 7, 13, 13);
        } while (y > 0);
        y = (int) this.topLeftPos - 24;
        do {
            y -= 24;
            drawPanels(g, 32, 24, (int) (this.topLeftPos >> 32) - 24, y, 11, 11, 11, 11);
        } while (y > 0);
        int x = (int) (this.topLeftPos >> 32);
        do {
            x -= 24;
            drawPanels(g, 32, 24, x, (int) this.topLeftPos - 24, 11, 11, 11, 11);
        } while (x > 0);
        y = (int) this.topLeftPos - 19;
        do {
            y -= 24;
            x = (int) (this.topLeftPos >> 32) - 19;
            while (x > 0) {
                x -= 24;
                drawPanels(g, 36, 24, x, y, 0, 0, 0, 0);
            }
        } while (y > 0);

        g.setColor(16772829);
        // Lane lines at x 76, 119 and 162, 43 px apart. Each has 15-px dashes every 30 px, going
        // up from topLeftPos y - 20 and down from bottomRightPos y + 5, with the same count in
        // both directions.
        x = 120 - this.itemHeight - 1;
        for (int lane = 0; lane < 3; lane++) {
            int topY = (int) this.topLeftPos - 20;
            int bottomY = (int) this.bottomRightPos + 5;
            while (topY > 0) {
                g.fillRect(x, topY, 2, 15);
                g.fillRect(x, bottomY, 2, 15);
                topY -= 30;
                bottomY += 30;
            }
            x += this.itemHeight;
        }
        drawSideBorders(g, 1, (int) this.topLeftPos - 80);
        drawSideBorders(g, 1, (int) this.topLeftPos - 24);
        drawSideBorders(g, 1, (int) this.bottomRightPos + 64);
        drawSideBorders(g, 1, 360);
    }

    public final void drawFlag(int x, int y, boolean animated) {
        int frame = 0;
        if (animated) {
            frame = GameCanvas2.instance.roundTick >> 1;
        }

        drawFrame(graphics, 92, x, y, frame);
    }

    /**
     * Maps type 1, 2 and 4 to frames 3, 2 and 1, and any other type to 0. Sprite 91 is drawn under
     * sprite 89 for type 4 and over it otherwise; when active, sprite 90 goes between them.
     */
    final void drawSymbol(int x, int y, int type, boolean active) {
        int frame = 0;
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

        // Limits drawing to a 189 px wide band starting at viewLeft + 51. The saved clip must be
        // restored before returning.
        if (clipped) {
            saveClip(graphics);
            setClip(graphics, GameCanvas2.instance.viewLeft + 48 + 3, GameCanvas2.instance.viewTop, 240 - 51, 320);

        }

        drawShadowAt(x, y, false);

        // The frame index is half of GameCanvas2.instance.roundTick, so it advances every second tick.
        drawFrame(graphics, 65, x, y, GameCanvas2.instance.roundTick >> 1);

        if (clipped) {
            restoreClip(graphics);
        }

    }


    /**
     * Paints the left 48-px sidebar in the district colour (tableCell(11, districtGroup, 6)) with
     * two sprite-70 decorations at random spots clipped to it. It also paints a strip below height
     * and four edge lines at x 49 to 52, the last of them black.
     */
    final void drawSidebar(Graphics g) {
        g.setColor(5592405);
        g.fillRect(0, height - 16, 72, 39);
        // Ten vertical lines from x 72 to 81, each 4 px shorter than the one before.
        for (int i = 0; i < 10 && height - 16 <= height - 16 + 48 - 9 - (i << 2); ++i) {
            drawVLine(g, i + 48 + 24, height - 16, height - 16 + 48 - 9 - (i << 2));
        }

        g.setColor(0);
        g.fillRect(0, 0, 49, height + 1);

        final int baseColor = GameCanvas2.instance.tableCell(11, GameCanvas2.instance.districtGroup, 6);
        g.setColor(baseColor);

        g.fillRect(0, 0, 48, height);
        saveClip(g);
        setClip(g, 0, 0, 48, height);

        drawFrame(g, 70, GameCanvas2.instance.readBits(10) % 48, 0 + GameCanvas2.instance.randomBelow(height));
        drawFrame(g, 70, GameCanvas2.instance.readBits(10) % 48, 0 + GameCanvas2.instance.randomBelow(height));

        restoreClip(g);
        g.setColor(0);
        g.fillRect(0, height + 1, 48, 11);

        g.setColor(12303291);
        g.fillRect(-1, height + 1, 48, 10);
        g.setColor(6710886);
        g.fillRect(0, height + 1, 47, 3);
        g.setColor(0);
        int edgeColor = GameCanvas2.instance.tableCell(11, GameCanvas2.instance.districtGroup, 1);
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

    /**
     * Paints three rows of two 16 x 22 buttons at x -9 and x 19; row r ends at 5 + (r + 1) *
     * spacing. With height 85 the spacing is 20 and the rows end at 25, 45 and 65. A five-line
     * divider and sprite 69 sit at 4/5 of the height.
     */
    final void drawButtons(Graphics g) {
        int spacing = (height - 5) / 4;

        for (int row = 0; row < 3; ++row) {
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

    /**
     * Repaints the button faces of drawButtons in color, with a darker body.
     */
    final void drawBevels(Graphics g, int color) {

        int spacing = (height - 5) / 4;

        for (int row = 0; row < 3; ++row) {
            int x = 0 - 9;
            int col = 0;

            while (col < 2) {
                // darker shade: halve each channel
                g.setColor((color & 0xfefefe) >> 1);
                // The mask on the line above clears each channel's low bit, so the shift cannot
                // move it into the channel below; 0x808080 becomes 0x404040.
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
            // Rows of 24 px tiles start 2 px below the strip and continue until chartHeight px are
            // covered. For example, chartHeight 120 gives a 30 px strip with a 12 px dark band,
            // and 5 tile rows from chartTop + 32.
            while (offset < chartHeight) {
                drawFrame(g, 46, x, chartTop + chartHeight / 4 + offset + 2);

                offset += 24;
            }
        }

        if (tilesOnly) {
            return;
        }
        g.setColor(14667716);
        g.fillRect(0, chartTop, 240, chartHeight / 4);
        g.setColor(5980468);
        g.fillRect(0, chartTop, 240, chartHeight / 10);
        g.setColor(9667183);
        drawHLine(g, 0, chartTop + chartHeight / 4 - 3, 240);

        // Ten tick marks, 30 px apart, on the strip's lower edge.
        for (int i = 0; i < 10; ++i) {
            drawVLine(g, i * 30, chartTop + chartHeight / 4 - 3, chartTop + chartHeight / 4);
        }
        g.setColor(8741971);
        drawHLine(g, 0, chartTop + chartHeight / 4 + 1, 240);
        g.setColor(5193280);
        drawHLine(g, 0, chartTop + chartHeight / 4, 240);
    }

    final void drawEdges(Graphics g, int x, int y) {
        drawFrame(g, 47, 1, y);
        drawFrame(g, 47, 239, y);
    }

    /**
     * Four random green stroke clusters at x 1 and four at x 239, all at row y.
     */
    void drawSideBorders(Graphics g, int x, int y) {

        for (int i = 0; i < 4; ++i) {
            drawGreenStrokes(g, 1, y, ElapsedTimer.nextRandom(), 15);
        }

        for (int i = 0; i < 4; ++i) {
            drawGreenStrokes(g, 239, y, ElapsedTimer.nextRandom(), 15);
        }

    }

    /**
     * Paints every cell in the slot grid from its state: the top byte is the kind and the low 16
     * bits are its progress. Cards are tinted by blending grey toward 16753957 by a random shade,
     * and stacks rise with progress. The target slot is drawn last in its cell so it sits on top.
     */
    final void drawCells() {
        Graphics g = this.graphics;

        for (int index = 0; index < GameCanvas2.instance.cellStates.length; ++index) {
            int cell = GameCanvas2.instance.cellStates[index];

            if (cell != 0) {
                // the top byte holds the cell type, the low 16 bits its progress
                int type = cell >> 24;
                int value = cell & 0xffff;

                // Column index & 3 and row index >> 2, so the grid is four cells wide; index 5 is
                // column 1, row 1, at (84, 135).
                int cellX = this.footerHeight + this.cellBaseWidth + this.cellStep * (index & 3) + 2;
                int cellY = this.iconSize + this.iconTop * (index >> 2);
                if (type == 2) {
                    // Below 74 only the card flickers. From 74 to 77 a stack grows (74 gives size
                    // 1, 77 gives 11), 78 gives 17, and later values give 10 - (value - 78) + 3
                    // plus a random bit.
                    if (value < 74) {
                        int shade = min(255, value + GameCanvas2.instance.readBits(9) % value);
                        drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                    } else {
                        int stackSize;
                        if (value < 78) {
                            stackSize = ((4 - (78 - value)) * 450 >> 7) + 1;
                        } else if (value == 78) {
                            stackSize = 17;
                        } else {
                            stackSize = 10 - (value - 78) + 3 + GameCanvas2.instance.readBits(1);
                        }

                        drawStack(cellX, cellY, stackSize);
                        int shade = 128 + GameCanvas2.instance.readBits(7);
                        drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                    }
                } else if (value < 58) {
                    int shade = value + GameCanvas2.instance.readBits(8) % (255 - value);
                    drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                } else {
                    int shade = 128 + GameCanvas2.instance.readBits(7);
                    drawCard(g, index & 3, index >> 2, blendColor(7829367, 256 - shade, 16753957, shade));
                    // Above 128, two sprite-60 strips rise beside the card. They are 42 * (value -
                    // 128) / 164 px tall, plus one on alternate ticks, capped at 42; value 210
                    // gives 21.
                    if (value > 128) {
                        saveClip(g);
                        clipRect(g, cellX - 5, cellY, 40, 42);
                        int barHeight = min(42, 42 * (value - 128) / 164 + (GameCanvas2.instance.roundTick + index + 1 & 1));
                        drawAnchored(g, 60, cellX + 1 - 5 + 1, cellY, 11, barHeight, GameCanvas2.instance.roundTick);
                        drawAnchored(g, 60, cellX - 1 + 29 - 5 - 1, cellY, 11, barHeight, GameCanvas2.instance.roundTick + 1);
                        restoreClip(g);
                    }

                    int stackSize;
                    // The stack size rises from 5 at value 58 to 14 at 127, plus a random 0 or 1.
                    // From 128 on it is 13 plus a random remainder of 3.
                    if (value < 128) {
                        stackSize = 5 + ((value - 58 << 8) * 10 / 70 >> 8) + GameCanvas2.instance.randomBelow(2);
                    } else {
                        stackSize = 13 + GameCanvas2.instance.readBits(4) % 3;
                    }

                    drawStack(cellX, cellY, stackSize);
                }

                if (GameCanvas2.instance.targetSlot == index) {
                    drawSlot(GameCanvas2.instance.targetSlot & 3, GameCanvas2.instance.targetSlot >> 2);
                }
            } else if (GameCanvas2.instance.targetSlot == index) {
                drawSlot(GameCanvas2.instance.targetSlot & 3, GameCanvas2.instance.targetSlot >> 2);
            }
        }

    }

    final void drawCrosshair(Graphics g) {

        int centerX = GameCanvas2.instance.aimX;
        int centerY = GameCanvas2.instance.aimY;
        g.setColor(3211056);
        // Each arm is visibleRows long and starts 3 + recoil px from the centre, so a larger
        // recoil spreads the arms apart.
        g.fillRect(centerX - (3 + this.visibleRows) - GameCanvas2.instance.recoil, centerY - 1, this.visibleRows, 2);
        g.fillRect(centerX + 3 + GameCanvas2.instance.recoil, centerY - 1, this.visibleRows, 2);
        g.fillRect(centerX - 1, centerY - (3 + this.visibleRows) - GameCanvas2.instance.recoil, 2, this.visibleRows);
        g.fillRect(centerX - 1, centerY + 3 + GameCanvas2.instance.recoil, 2, this.visibleRows);

        drawLine(
                g,
                centerX - this.visibleRows - GameCanvas2.instance.recoil,
                centerY - 3,
                centerX - 3,
                centerY - this.visibleRows - GameCanvas2.instance.recoil);
        drawLine(
                g,
                centerX + (this.visibleRows - 1) + GameCanvas2.instance.recoil,
                centerY - 3,
                centerX + 2,
                centerY - this.visibleRows - GameCanvas2.instance.recoil);
        drawLine(
                g,
                centerX - this.visibleRows - GameCanvas2.instance.recoil,
                centerY + 2,
                centerX - 3,
                centerY + (this.visibleRows - 1) + GameCanvas2.instance.recoil);
        drawLine(
                g,
                centerX + (this.visibleRows - 1) + GameCanvas2.instance.recoil,
                centerY + 2,
                centerX + 2,
                centerY + (this.visibleRows - 1) + GameCanvas2.instance.recoil);
    }

    private int frameCount;
    private int animFrame;
    /**
     * Number of splash images screen 66 has already shown.
     */
    private int splashesShown;
    /**
     * Elapsed time at which the current splash image was loaded.
     */
    int splashStartTime;
    private Image bgImage;
    private int secondaryIndex;
    protected int frameBase;
    public int displayState;

    /**
     * Draws each occupied slot's sprite through an 84-row clip around the slot. The low three bits
     * give the type, bit 3 a flag and bits 4 to 11 a counter; for type 1, bits 24 and 25 pick one
     * of icons 73 to 76. Types 2 and 4 use icon 76 and the rest icon 78. Every type except 3 gets
     * sprite 72 drawn on top.
     */
    final void drawBoard() {
        Graphics graphics = this.graphics;
        int index;
        for (index = 0; index < GameCanvas2.instance.cellStates.length; index++) {
            int tile;
            if ((tile = GameCanvas2.instance.cellStates[index]) == 0) {
                continue;
            }
            int type = tile & 7;
            int row = (tile & 0xff0) >> 4;
            int icon = 78;
            if (type == 1) {
                icon = 73;
            } else if (type == 2 || type == 4) {
                icon = 76;
            }
            if (type == 1) {
                icon += tile >> 24 & 3;
            }
            // Flagged type-3 slots are skipped when the counter's low two bits are 2 or 3, so they
            // appear for two counts out of four.
            if ((tile & 8) != 0 && type == 3 && (row & 3) > 1) {
                continue;
            }
            int offset = GameCanvas2.instance.getSlotOffset(index);
            int x = footerHeight + cellBaseWidth + cellStep * (index & 3) + 2;
            // A type-2 slot whose counter equals burstAge is drawn 2 px lower, and one whose
            // counter is burstAge + 1 is drawn 1 px lower.
            if (type == 2 && row == GameCanvas2.instance.burstAge) {
                offset += 2;
            } else if (type == 2 && row == GameCanvas2.instance.burstAge + 1) {
                offset++;
            }
            saveClip(graphics);
            clipRect(graphics, 0, iconSize + iconTop * (index >> 2) - 42, 240, 84);
            drawAnchored(graphics, icon, x, offset, 29, 42, 0);
            if (type != 3) {
                // The flag moves sprite 72 by a sine of the counter, 10 degrees per count,
                // starting from 110 degrees at count 30.
                if ((tile & 8) != 0) {
                    offset += GameCanvas2.instance.sinScaled(110 + (row - 30) * 10, 37);
                }
                drawAnchored(graphics, 72, x, offset, 29, 42, 0);
            }
            restoreClip(graphics);
        }
        // A bonusSlot of -1 means no slot is highlighted.
        if (GameCanvas2.instance.bonusSlot != -1) {
            index = GameCanvas2.instance.bonusSlot;
            drawHoverMarker(graphics, footerHeight + cellBaseWidth + cellStep * (index & 3) + 2, iconSize + iconTop * (index >> 2), 29, 42, 30);
        }
    }

    // The x and y offsets for each of the 8 directions are packed as 4-bit values in the two constants.
    private void drawCornerMarks(Graphics graphics, int x, int y, int shapeA, int shapeB) {
        drawLine(
                graphics,
                x - ((74273 >> ((shapeA & 7) << 2) & 0xf) - 1),
                y - ((19013888 >> ((shapeA & 7) << 2) & 0xf) - 1),
                x + ((74273 >> ((shapeB & 7) << 2) & 0xf) - 1),
                y + ((19013888 >> ((shapeB & 7) << 2) & 0xf) - 1));
    }

    // Walks the line from (x3, y3) to (x1, y1) Bresenham-style and fills from it toward x2 or y2.
    private void drawThickLine(int x1, int y1, int x2, int y2, int x3, int y3) {
        Graphics graphics = this.graphics;
        boolean steep = GameCanvas2.absInt(y1 - y3) > GameCanvas2.absInt(x1 - x3);
        int temp;
        // Steep lines swap axes so the loop walks the longer one. The endpoints are then ordered
        // so i runs upward from x3 to x1.
        if (steep) {
            temp = x3;
            x3 = y3;
            y3 = temp;
            temp = x1;
            x1 = y1;
            y1 = temp;
        }
        if (x3 > x1) {
            temp = x3;
            x3 = x1;
            x1 = temp;
            temp = y3;
            y3 = y1;
            y1 = temp;
        }
        int dx = x1 - x3;
        int dy = GameCanvas2.absInt(y1 - y3);
        int error = 0;
        int inc = dy;
        int cur = y3;
        int last = 0;
        int clipX = graphics.getClipX();
        int clipWidth = graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int dir;
        if (y1 > y3) {
            dir = 1;
        } else {
            dir = -1;
        }
        int on = 1;
        int run = 0;
        // on flips each time cur changes, so every other run is filled. While the distance left to
        // x1 is larger than the run just counted, a one-wide rect toward y2 (or x2) is used and
        // the run resets; otherwise a line is drawn.
        for (int i = x3; i <= x1; i++) {
            if (steep) {
                if (last != cur) {
                    if (on != 0) {
                        if (GameCanvas2.absInt(i - x1) > run) {
                            if (clipX <= cur && cur < clipX + clipWidth) {
                                graphics.drawRect(cur < cur + dir ? cur : cur + dir, i < y2 ? i : y2, 1, GameCanvas2.absInt(i - y2));
                            }
                            run = 0;
                        } else if (clipX <= cur && cur <= clipX + clipWidth) {
                            drawLine(graphics, cur, i, cur, y2);
                        }
                    }
                    on = on == 0 ? 1 : 0;
                    last = cur;
                } else {
                    run++;
                }
                if (i == x1 && clipX <= cur && cur <= clipX + clipWidth) {
                    drawLine(graphics, cur, i, cur, y2);
                }
            } else {
                if (last != cur) {
                    if (on != 0) {
                        if (GameCanvas2.absInt(i - x1) > run) {
                            if (clipY <= cur && cur < clipY + clipHeight) {
                                graphics.drawRect(i < x2 ? i : x2, cur < cur + dir ? cur : cur + dir, GameCanvas2.absInt(i - x2), 1);
                            }
                            run = 0;
                        } else if (clipY <= cur && cur <= clipY + clipHeight) {
                            drawLine(graphics, i, cur, x2, cur);
                        }
                    }
                    on = on == 0 ? 1 : 0;
                    last = cur;
                } else {
                    run++;
                }
                if (i == x1 && clipY <= cur && cur <= clipY + clipHeight) {
                    drawLine(graphics, i, cur, x2, cur);
                }
            }
            // Bresenham step: error grows by dy, and once twice the error reaches dx, cur moves
            // one pixel and dx is subtracted.
            error += inc;
            if (error << 1 >= dx) {
                cur += dir;
                error -= dx;
            }
        }
    }

    /**
     * Paints a full-screen dialog on black: the optional dialogImage centred, promoLines stacked
     * 20 px apart around the middle, and the two soft-key labels in the bottom corners. The two
     * variants differ only in their labels. With three lines, the first sits at height / 2 - 50.
     */
    private void drawConfirmDialog(Graphics graphics, int width, int height, boolean confirm) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (GameCanvas2.instance.dialogImage != null) {
            graphics.drawImage(GameCanvas2.instance.dialogImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(16746530);
        String[] labels = null;
        String left = null;
        String right = null;
        if (confirm) {
            labels = this.promoLines;
            left = "\u786e\u5b9a";
            right = "\u8fd4\u56de";
        } else {
            labels = this.promoLines;
            left = "\u662f";
            right = "\u5426";
        }
        for (int i = 0; i < labels.length; i++) {
            graphics.drawString(labels[i], width >> 1, (height >> 1) - labels.length * 10 + i * 20 - 20, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.drawString(left, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(right, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Entry point for each paint. It shows a dialog if one is up; otherwise it steps the game,
     * repaints the current screen when needsRepaint says so, fires any stored key, and draws a
     * soft-key bar while paused.
     */
    final void paintScreen(Graphics g, int width, int height) {
        // Ticking and drawing happen while holding lock, so they do not interleave with other
        // code synchronised on that lock.
        synchronized (GameCanvas2.instance.lock) {
            // A dialog replaces everything else, and the game does not step while one is shown.
            if (GameCanvas2.instance.promoDialogShown) {
                drawConfirmDialog(g, width, height, true);
                return;
            }
            if (GameCanvas2.instance.quitDialogShown) {
                drawConfirmDialog(g, width, height, false);
                return;
            }
            // The game steps before drawing, so this pass shows the new state.
            if (!GameCanvas2.instance.isPaused()) {
                GameCanvas2.instance.updateClock();
                GameCanvas2.instance.tick();
                GameCanvas2.instance.releaseKeyLatches();
            }
            // The clip is reset to the whole canvas, so no clip from an earlier pass carries over.
            setClip(g, 0, 0, width, height);
            // paintTime is refreshed with the current time on every pass that reaches this point,
            // whether or not the slot is redrawn.
            GameCanvas2.instance.paintTime = GameCanvas2.instance.getClockTime();
            // repaintPending is cleared before any painter runs.
            if (GameCanvas2.instance.needsRepaint()) {
                GameCanvas2.instance.repaintPending = false;
                // fullRedrawPending is consumed here. Its value applies to this pass only, and this.dirty is
                // cleared again once the slot has been drawn.
                this.dirty = GameCanvas2.instance.fullRedrawPending;
                GameCanvas2.instance.fullRedrawPending = false;
                // The frame stack is reset: count and the origin start at zero on every drawn
                // pass.
                this.graphics = g;
                this.count = 0;
                this.originX = 0;
                this.originY = 0;
                // The logical size here is always 240 x 320, whatever width and height were passed
                // in; those parameters only reach setClip and the dialogs. Both values are also
                // recorded in clipStack, which advances count by two from zero.
                GameCanvas2.instance.clipStack[this.count++] = 240;
                this.width = 240;
                GameCanvas2.instance.clipStack[this.count++] = 320;
                this.height = 320;
                // A paused pass starts from a black screen.
                if (GameCanvas2.instance.isPaused()) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 240, 320);
                }
                // Each screenId picks a painter. Ids without a case, such as 36, fall to default
                // and draw nothing.
                switch (GameCanvas2.instance.screenId) {
                    case 1:
                        drawScreen(false, GameCanvas2.textAt(27), null);
                        break;
                    case 2:
                        SceneRenderer.showStatusPanel();
                        break;
                    case 3:
                        // Screen 3 shows title text 27 over text 44 for help row 0 and text 42 for
                        // any other row, the same pair labelFor returns.
                        if (GameCanvas2.instance.getScreenId() == 3) {
                            int messageId;
                            if (TextBuilder.helpChoiceRow == 0) {
                                messageId = 44;
                            } else {
                                messageId = 42;
                            }
                            drawOverlay(false, GameCanvas2.textAt(27), GameCanvas2.textAt(messageId));
                            break;
                        }
                        drawOverlay(false, null, null);
                        break;
                    case 4: {
                        int highlighted;
                        // A vehicleChoice of 0 means nobody is picked, and then the current
                        // player's units pulse. Otherwise vehicleChoice - 1 is the player index.
                        // The highlight frame goes on the cursor when nobody is picked and on the
                        // chosen player's marker otherwise.
                        if (GameCanvas2.instance.vehicleChoice == 0) {
                            highlighted = GameCanvas2.instance.playerVehicle.kind;
                        } else {
                            highlighted = GameCanvas2.instance.vehicleChoice - 1;
                        }
                        boolean noSelection = GameCanvas2.instance.vehicleChoice == 0;
                        Graphics gfx = this.graphics;
                        // the static board is only redrawn when needed or every 16th frame
                        boolean redraw = needsFullRedraw() || GameCanvas2.instance.frameNumber % 16 == 0;
                        if (redraw) {
                            // Map frame x 0, y 0, 240 x 249, above the tab bar band.
                            drawAtPacked(15728889L, 0, 0);
                            fillBackground(9394979);
                            // Grid columns every 240 / 7 = 34 px starting at x 29, and rows every
                            // 249 / 6 = 41 px starting at y 13.
                            int columnStep = this.width / 7;
                            int rowStep = this.height / 6;
                            gfx.setColor(12154157);
                            for (int x = columnStep * 6 / 7; x < this.width; x += columnStep) {
                                drawVLine(gfx, x, 0, this.height);
                            }
                            for (int y = rowStep / 3; y < this.height; y += rowStep) {
                                drawHLine(gfx, 0, y, this.width);
                            }
                            // map coordinates (110 x 80) are scaled onto the 214 x 189 board at (13, 42)
                            for (int layer = 9; layer <= 10; layer++) {
                                int regionCount = GameCanvas2.instance.tableRows(layer);
                                gfx.setColor(this.shadeColors[layer - 9]);
                                for (int region = 0; region < regionCount; region++) {
                                    int tile = GameCanvas2.instance.tableCell(layer, region, 0);
                                    int left = tile >> 24;
                                    int top = tile >> 16 & 0xff;
                                    int tileWidth = tile >> 8 & 0xff;
                                    int tileHeight = tile & 0xff;
                                    // A tile at left 55, top 40 starts at (107 + 13, 94 + 42) =
                                    // (120, 136).
                                    int x1 = left * 214 / 110;
                                    int y1 = top * 189 / 80;
                                    gfx.fillRect(x1 + 13, y1 + 42, 214 * (left + tileWidth) / 110 - x1,
                                            189 * (top + tileHeight) / 80 - y1);
                                }
                            }
                            // The mission chooses the extra zone maps: 80 for missions 2, 5 and 6;
                            // 81 to 84 for missions 4 and 6; 85 to 88 for missions 3 and 5.
                            int level = GameCanvas2.instance.mission;
                            if (level == 2 || level == 5 || level == 6) {
                                drawMapZones(13, 42, 189, 80);
                            }
                            if (level == 4 || level == 6) {
                                drawMapZones(13, 42, 189, 81);
                                drawMapZones(13, 42, 189, 82);
                                drawMapZones(13, 42, 189, 83);
                                drawMapZones(13, 42, 189, 84);
                            }
                            if (level == 3 || level == 5) {
                                drawMapZones(13, 42, 189, 85);
                                drawMapZones(13, 42, 189, 86);
                                drawMapZones(13, 42, 189, 87);
                                drawMapZones(13, 42, 189, 88);
                            }
                            int markerCount = GameCanvas2.instance.playerVehicle.inWorld ? 4 : 3;
                            for (int marker = 0; marker < markerCount; marker++) {
                                // Index 3 is the cursor, not a player marker, and it only comes up
                                // when playerVehicle.inWorld raises the count to 4. Indexes 0..2 read
                                // startCellX, startCellY and textColors.
                                if (marker == 3) {
                                    // The cursor sprite shows the player's vehicle kind. Its
                                    // corner frame is drawn only when nobody is picked, once in
                                    // black one pixel down and right, then once in colour.
                                    int cursorX = 214 * GameCanvas2.instance.getPlayerX() / 110 + 13;
                                    int cursorYPos = 189 * GameCanvas2.instance.getPlayerY() / 80 + 42;
                                    int current = GameCanvas2.instance.playerVehicle.kind;
                                    drawFrame(this.graphics, 12, cursorX, cursorYPos, current);
                                    int left = cursorX - 9 - 6;
                                    int top = cursorYPos - 5 - 6 - 2;
                                    int right = cursorX + 9 + 6 - 2;
                                    int bottom = cursorYPos + 5 + 6;
                                    if (noSelection) {
                                        this.graphics.setColor(0);
                                        drawFrameBorder(left + 1, top + 1, right + 1, bottom + 1);
                                        this.graphics.setColor(16770048);
                                        drawFrameBorder(left, top, right, bottom);
                                    }
                                } else {
                                    // Start cell scaled like the tiles and moved 6 px up and left.
                                    int centerX = 214 * GameCanvas2.instance.startCellX[marker] / 110 - 6 + 13;
                                    int centerY = 189 * GameCanvas2.instance.startCellY[marker] / 80 - 6 + 42;
                                    int color = this.textColors[marker];
                                    boolean highlight = !noSelection && highlighted == marker;
                                    Graphics markerGraphics = this.graphics;
                                    markerGraphics.setColor(color);
                                    markerGraphics.fillRect(centerX - 6, centerY - 4, 13, 9);
                                    // roof of the marker, narrowing by two pixels per row
                                    int row = 1;
                                    for (int span = 16; span >= 0; span -= 2) {
                                        markerGraphics.setColor(0);
                                        drawHLine(markerGraphics, centerX - span / 2, centerY - 4 - row, centerX + span / 2);
                                        if (span != 0) {
                                            markerGraphics.setColor(color);
                                            drawHLine(markerGraphics, centerX - span / 2 + 1, centerY - 4 - row,
                                                    centerX + span / 2 - 1);
                                        }
                                        row++;
                                    }
                                    markerGraphics.setColor(0);
                                    drawHLine(markerGraphics, centerX - 6, centerY + 4 + 1, centerX + 6);
                                    drawVLine(markerGraphics, centerX - 6 - 1, centerY - 4, centerY + 4);
                                    drawVLine(markerGraphics, centerX + 6 + 1, centerY - 4, centerY + 4);
                                    markerGraphics.setColor(3751978);
                                    drawHLine(markerGraphics, centerX - 6 + 1, centerY + 4 + 2, centerX + 6 + 1);
                                    drawHLine(markerGraphics, centerX + 6 + 1, centerY + 4 + 1, centerX + 6 + 1);
                                    drawHLine(markerGraphics, centerX + 6 + 2, centerY - 4, centerX + 6 + 3);
                                    drawVLine(markerGraphics, centerX + 6 + 2, centerY - 4 + 1, centerY + 4 + 1);
                                    if (highlight) {
                                        int left = centerX - 6 - 8;
                                        int top = centerY - 12 - 8;
                                        int right = centerX + 6 + 8;
                                        int bottom = centerY + 4 + 8;
                                        markerGraphics.setColor(0);
                                        drawFrameBorder(left + 1, top + 1, right + 1, bottom + 1);
                                        markerGraphics.setColor(16770048);
                                        drawFrameBorder(left, top, right, bottom);
                                    }
                                }
                            }
                            popTransform();
                            // blinkOn flips every 16 frames, giving a 32-frame cycle. While it is
                            // on, the meter shows the money; otherwise it shows the level's money
                            // goal.
                            boolean blinkOn = GameCanvas2.instance.frameNumber / 16 % 2 == 0;
                            int meterValue = blinkOn ? GameCanvas2.instance.getLevelMoney() : GameCanvas2.instance.moneyGoal;
                            GameCanvas2.instance.setSmooth(meterValue);
                            drawAtPacked(15728960L, 0, 0);
                            drawStatus(false, this.timeBarMax - (GameCanvas2.instance.cityTick - GameCanvas2.instance.levelStartTick),
                                    this.timeBarMax, meterValue, true, this.timeBarMax,
                                    blinkOn && GameCanvas2.instance.levelMoney >= GameCanvas2.instance.moneyGoal, 10329501, true);
                            popTransform();
                            // Mission title, text 78 + mission, centred at x 120 on a filled box
                            // ending at row 20, with sprite 11 at each end.
                            String title = GameCanvas2.textAt(78 + GameCanvas2.instance.mission);
                            int titleWidth = GameCanvas2.instance.stringWidth(1, title);
                            int titleX = 120 - titleWidth / 2;
                            gfx.setColor(15591376);
                            int fontHeight = GameCanvas2.instance.getFontHeight(1);
                            int titleY = 20 - fontHeight - 1;
                            gfx.fillRect(titleX, titleY, titleWidth, fontHeight);
                            gfx.setColor(3751978);
                            drawHLine(gfx, titleX, titleY + fontHeight, titleX + titleWidth);
                            drawFrame(gfx, 11, titleX - 22, 6, 0);
                            drawFrame(gfx, 11, titleX + titleWidth, 6, 1);
                            SceneRenderer.instance.drawText(1, gfx, title, titleX + titleWidth / 2, 20, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        // Units are repainted on every pass, not only when the board is redrawn.
                        drawAtPacked(15728889L, 0, 0);
                        for (int unit = 0; unit < GameCanvas2.instance.orderCount; unit++) {
                            byte owner = GameCanvas2.typeToGroup(GameCanvas2.instance.orderTypes[unit]);
                            byte slot = GameCanvas2.instance.orderLocations[unit];
                            byte gridX = GameCanvas2.instance.locationX[owner][slot];
                            byte gridY = GameCanvas2.instance.locationY[owner][slot];
                            int size = GameCanvas2.instance.getUnitLevel(unit);
                            int unitX = gridX * 214 / 110 + 13;
                            int unitY = gridY * 189 / 80 + 42;
                            int baseColor = this.textColors[owner];
                            int unitColor;
                            if (owner != highlighted) {
                                unitColor = baseColor;
                            } else {
                                // pulse the highlighted player's units once per second
                                int phase;
                                // phase rises from 0 to 500 and falls back over each second.
                                // blendColor then darkens toward 0 by (500 - phase) / 500, so
                                // phase 250 shows half brightness and phase 500 the full colour.
                                if ((phase = GameCanvas2.instance.getElapsedTime() % 1000) > 500) {
                                    phase = 1000 - phase;
                                }
                                unitColor = blendColor(baseColor, phase, 0, 500 - phase);
                            }
                            gfx.setColor(unitColor);
                            Graphics unitGraphics = this.graphics;
                            // The half-size grows with size in integer steps. Size 1 gives
                            // half 3, a 7-pixel square. Size 4 gives (6 + 8) / 2 = 7, and size 10
                            // gives 15, a 31-pixel square.
                            int half = (6 + (size - 1) * 24 / 9) / 2;
                            int side = half << 1;
                            unitGraphics.fillRect(unitX - half, unitY - half, side + 1, side + 1);
                            unitGraphics.setColor(0);
                            drawHLine(unitGraphics, unitX - half, unitY - half - 1, unitX + half);
                            drawHLine(unitGraphics, unitX - half, unitY + half + 1, unitX + half);
                            drawVLine(unitGraphics, unitX - half - 1, unitY - half, unitY + half);
                            drawVLine(unitGraphics, unitX + half + 1, unitY - half, unitY + half);
                            unitGraphics.setColor(3751978);
                            drawHLine(unitGraphics, unitX - half + 1, unitY + half + 2, unitX + half + 1);
                            drawHLine(unitGraphics, unitX + half + 1, unitY + half + 1, unitX + half + 1);
                            drawVLine(unitGraphics, unitX + half + 2, unitY - half + 1, unitY + half + 1);
                        }
                        popTransform();
                        // The tab bar, the two 7 x 11 arrow frames at x 71 and x 225 (y 267), and
                        // the footer are drawn only on a board redraw.
                        if (redraw) {
                            drawTabBar(0, highlighted, true, false, true);
                            drawAtPacked(19985870103183371L, 0, 0);
                            drawArrow(true);
                            popTransform();
                            drawAtPacked(63333016516624395L, 0, 0);
                            drawArrow(false);
                            popTransform();
                            drawFooter(false, 1998225);
                        }
                        break;
                    }
                    case 5: {
                        // An area message slides the tab bar with its ticker up over the city,
                        // holds it there and slides it away again (messageOffset).
                        int slide = GameCanvas2.instance.messageOffset();
                        GameCanvas2.instance.bottomInset = max(slide, 0);
                        drawScene(true, true, true, true, true, true);
                        if (GameCanvas2.instance.messageCount > 0) {
                            drawSlidingTabBar(slide, GameCanvas2.instance.playerVehicle.kind);
                        }
                        drawFooter(false, 15591376);
                        break;
                    }
                    case 6:
                        SceneRenderer.showTip();
                        break;
                    case 7:
                        drawOverlay(false, GameCanvas2.textAt(45 + GameCanvas2.instance.miniGameType), null);
                        break;
                    case 8:
                        drawScreen(false, GameCanvas2.textAt(31), null);
                        break;
                    case 9:
                        drawOverlay(false, GameCanvas2.textAt(31), null);
                        break;
                    case 10:
                        drawScreen(false, GameCanvas2.textAt(0), null);
                        break;
                    case 11:
                        drawOverlay(false, GameCanvas2.textAt(0), null);
                        break;
                    case 12:
                        drawOverlay(false, GameCanvas2.textAt(41), GameCanvas2.textAt(29));
                        break;
                    case 13:
                        drawScreen(false, GameCanvas2.textAt(25), null);
                        break;
                    case 14:
                        drawOverlay(false, GameCanvas2.textAt(25), null);
                        break;
                    case 15:
                        drawOverlay(false, GameCanvas2.textAt(25), null);
                        break;
                    case 16:
                        SceneRenderer.showHint();
                        break;
                    case 17: {
                        int level = GameCanvas2.instance.mission;
                        if (needsFullRedraw()) {
                            drawFrame(false, GameCanvas2.textAt(level + 78), GameCanvas2.textAt(level + 85));
                        }
                        break;
                    }
                    case 18:
                        drawOverlay(false, GameCanvas2.textAt(117), GameCanvas2.textAt(85 + GameCanvas2.instance.mission));
                        break;
                    case 19:
                        tick();
                        break;
                    case 20:
                        refreshIfChanged();
                        break;
                    case 21:
                        tick();
                        break;
                    case 22:
                        refreshIfChanged();
                        break;
                    case 23:
                        drawOverlay(false, GameCanvas2.textAt(GameCanvas2.instance.isFinished() ? 121 : 122),
                                GameCanvas2.textAt(85 + GameCanvas2.instance.mission));
                        break;
                    case 24:
                        drawOverlay(false, GameCanvas2.textAt(113), null);
                        break;
                    case 25:
                        drawProgress(GameCanvas2.textAt(2));
                        break;
                    case 26:
                        drawProgress(GameCanvas2.textAt(2));
                        break;
                    case 27: {
                        // When done, the subtitle index drops by one, to 84 + mission instead of
                        // 85 + mission.
                        boolean done = GameCanvas2.instance.isDone();
                        drawScreen(false, GameCanvas2.textAt(done ? 121 : 122),
                                GameCanvas2.textAt(85 + GameCanvas2.instance.mission + (done ? -1 : 0)));
                        break;
                    }
                    case 28: {
                        boolean done = GameCanvas2.instance.isDone();
                        drawOverlay(false, GameCanvas2.textAt(done ? 121 : 122),
                                GameCanvas2.textAt(85 + GameCanvas2.instance.mission + (done ? -1 : 0)));
                        break;
                    }
                    case 29:
                        drawOverlay(false, GameCanvas2.textAt(107), null);
                        break;
                    case 30:
                        SceneRenderer.showSummary();
                        break;
                    case 31:
                        SceneRenderer.showRanking();
                        break;
                    case 32:
                        drawScreen(true, null, null);
                        // This slot resets moneyGoal to 0 on every repaint.
                        GameCanvas2.instance.moneyGoal = 0;
                        break;
                    case 33:
                        drawOverlay(true, null, null);
                        break;
                    case 34:
                        drawProgress(GameCanvas2.textAt(2));
                        break;
                    case 35:
                        SceneRenderer.showAlert();
                        break;
                    case 37:
                        drawOverlay(false, null, null);
                        break;
                    case 38:
                        drawEmptyScreen();
                        break;
                    case 39:
                        drawEmptyScreen();
                        break;
                    case 40:
                        drawProgress(GameCanvas2.textAt(2));
                        break;
                    case 41:
                        drawOverlay(false, GameCanvas2.textAt(0), null);
                        break;
                    case 42:
                        // The city stops above the tab bar, whose panel is painted on a ready frame.
                        GameCanvas2.instance.bottomInset = this.menuTop;
                        // Case 42 shows the status strip with sessionActive as its sign flag; case
                        // 43 below leaves the strip out.
                        instance.drawScene(true, true, false, false, GameCanvas2.instance.sessionActive, true);
                        instance.drawTabBar(0, GameCanvas2.instance.getLevel(true), true, false, false);
                        instance.drawFooter(false, 15591376);
                        break;
                    case 43:
                        GameCanvas2.instance.bottomInset = this.menuTop;
                        instance.drawScene(true, false, false, false, false, true);
                        instance.drawTabBar(0, GameCanvas2.instance.getLevel(true), true, false, false);
                        instance.drawFooter(false, 15591376);
                        break;
                    case 44:
                        drawTitle();
                        break;
                    case 45:
                        drawTitle();
                        break;
                    case 46:
                        drawOverlay(false, GameCanvas2.textAt(0), null);
                        break;
                    case 47:
                        drawOverlay(true, null, null);
                        break;
                    case 48:
                        drawScreen(false, GameCanvas2.textAt(26), null);
                        break;
                    case 49:
                        drawProgress(GameCanvas2.textAt(2));
                        break;
                    case 50:
                        drawOverlay(false, GameCanvas2.textAt(45 + GameCanvas2.instance.miniGameType), null);
                        break;
                    case 51:
                        SceneRenderer.showOptions();
                        break;
                    case 56:
                        SceneRenderer.showCredits();
                        break;
                    case 57:
                        SceneRenderer.instance.refreshPanel();
                        break;
                    case 58:
                        SceneRenderer.showStatusPanel();
                        break;
                    case 59:
                        showHint();
                        break;
                    case 60:
                        showHint();
                        break;
                    case 61:
                        drawOverlay(false, GameCanvas2.textAt(39), null);
                        break;
                    case 62:
                        drawOverlay(false, GameCanvas2.textAt(40), null);
                        break;
                    case 63:
                        drawOverlay(false, GameCanvas2.textAt(31), null);
                        break;
                    case 64:
                        drawOverlay(false, GameCanvas2.textAt(31), null);
                        break;
                    case 65:
                        drawProgress(GameCanvas2.textAt(1));
                        break;
                    case 66:
                        // This is the splash step. splashesShown counts the splash images already shown, and
                        // only the first one is shown. splashStartTime holds the elapsed time at
                        // which the image was loaded.
                        if (this.splashesShown < 1) { //splash
                            int time = GameCanvas2.instance.getElapsedTime();
                            if (this.bgImage == null) {
                                clearScreen();
                                this.bgImage = GameCanvas2.loadImage("/title.png" + (this.splashesShown + 1 + 2));
                                this.splashStartTime = time;
                            } else {
                                if (needsFullRedraw()) {
                                    clearScreen();
                                }
                                // After 3000 ms the image is dropped and counted, so the next pass
                                // reaches clearScreen below.
                                if (time - this.splashStartTime > 3000) {
                                    this.splashesShown++;
                                    this.bgImage = null;
                                }
                            }
                            if (this.bgImage != null) {
                                this.graphics.drawImage(this.bgImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                        }
                        clearScreen();
                        break;
                    case 67:
                        SceneRenderer.showPrompt();
                        break;
                    case 68:
                        drawGameplay();
                        if (GameCanvas2.instance.fromDelivery) {
                            // The message string changes each second; for example, 2500 ms elapsed
                            // selects string 147. The strings from 145 on must cover the whole
                            // time fromDelivery stays set.
                            drawMessage(GameCanvas2.textAt(GameCanvas2.instance.getElapsedTime() / 1000 + 145), "", 1000);
                            break;
                        }
                        showStatus();
                        break;
                    case 69:
                        drawGameplay();
                        break;
                    case 70:
                        drawGameplay();
                        SceneRenderer.drawRoundResult();
                        break;
                    case 71:
                        drawGameplay();
                        showStatus();
                        break;
                    case 72:
                        drawGameplay();
                        SceneRenderer.drawRoundResult();
                        break;
                    default:
                        break;
                }
                // dirty is cleared once the screen is drawn, so needsFullRedraw reports false
                // again until the next full request or a pause.
                this.dirty = false;
                GameCanvas2.instance.screenPainted = true;
            }
            // This runs on every paint, including passes where needsRepaint() is false.
            GameCanvas2.instance.fireStoredKey();
            if (GameCanvas2.instance.isPaused()) {
                // soft-key bar shown while paused
                int barHeight = min(44, 106);
                g.setColor(0);
                g.fillRect(0, 320 - barHeight, 240, barHeight);
                g.setColor(13421772);
                drawLine(g, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
                g.setFont(GameCanvas2.getDefaultFont());
                g.drawString("\u6682\u505c", 120, 320 - barHeight + 6, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u7ee7\u7eed", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
            }
            return;
        }
    }

    /**
     * Draws tile number index from a sheet laid out row by row. A 96-px-wide image with 24-px
     * tiles has 4 columns, so index 6 is read from (48, 24).
     */
    static void drawTile(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image, int index, int transform) {
        int columns = image.getWidth() / tileWidth;
        g.drawRegion(image, index % columns * tileWidth, index / columns * tileHeight, tileWidth, tileHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Drawing routines for actors, panels, text and overlays, together with the static
    // update helpers that walk the actor list.

    final void drawNode(Hero node, int unit) {
        // Draws three rotating arcs around a node in its owner's colour. The arc length grows with
        // the order's age, the circle pulses between 36 and 60 px over two seconds, and the arcs
        // turn once every 1300 ms.
        int screenX = screenX(node.position);
        int screenY = screenY(node.position);
        int color = this.textColors[GameCanvas2.typeToGroup(GameCanvas2.instance.orderTypes[unit])];
        int age = GameCanvas2.instance.orderAges[unit];
        int time = GameCanvas2.instance.levelClock.getElapsed() % 2000;
        if (time > 1000) {
            time = 2000 - time;
        }
        // The arc length is in degrees; age 2560 gives 5 + 75 = 80.
        int arcAngle = 5 + age * 75 / 2560;
        int pulse = 24 + time * 24 / 1000;
        int spin = (GameCanvas2.instance.levelClock.getElapsed() % 1300) * 360 / 1300;
        this.graphics.setColor(color);
        int size = pulse + 12;
        for (int i = 0; i < 3; i++) {
            // Three arcs sit 120° apart. Each is centred in its slot by (120 - arcAngle) / 2, so
            // an 80° arc spans 20..100 within its slot.
            this.graphics.fillArc(screenX - (size >> 1), screenY - (size >> 1), size, size, (spin + (i * 120) + ((120 - arcAngle) >> 1)) % 360, arcAngle);
        }
    }

    static int screenX(long xy) {
        // World units are 2048 per pixel (49152 / 24), so 49152 maps to 24 px. The product must
        // fit in an int, so |hiInt(xy)| must stay below Integer.MAX_VALUE / 24.
        return (GameCanvas2.hiInt(xy) * 24) / 49152;
    }

    static int screenY(long xy) {
        return (GameCanvas2.loInt(xy) * 24) / 49152;
    }

    /**
     * Draws a ship sprite, an optional damage gauge, two spinning pods on either side and a white
     * dot in its base facing. angle counts sixteenths of a turn: angle * 360 >> 4 turns 4 into 90
     * degrees.
     */
    final void drawShip(Player2 ship, int angle, boolean hurt, int charge) {
        Graphics g = this.graphics;
        int sx = screenX(ship.position);
        int sy = screenY(ship.position);
        // For 750 ms after lockStartTick, a hurt kind-1 ship spawns three pairs of effects near
        // probeBackRight on each call, each within about 3 px (6144 world units) of it.
        if (hurt && ship.kind == 1 && GameCanvas2.instance.levelClock.getElapsed() - Player2.lockStartTick < 750) {
            int remaining = 3;
            while (true) {
                int i = remaining;
                remaining = i - 1;
                if (i <= 0) {
                    break;
                }
                long where = GameCanvas2.addFixed(ship.probeBackRight, GameCanvas2.packLong(-6144 + 12288 * (GameCanvas2.nextRandom() % 128) / 128, -6144 + 12288 * (GameCanvas2.nextRandom() % 128) / 128));
                Effects.spawnAtRandom(where, 0, 360, 2);
                Effects.spawnAtRandom(where, 0, 360, 3);
            }
        }
        drawFrame(g, (ship.kind + 14) - 1, sx, sy, angle);
        if (hurt && charge <= 1000) {
            drawGauge(sx, sy, 1000, charge);
        }
        g.setColor(9352161);
        int spokes = ship.kind == 2 ? 5723984 : 3487024;
        int phase = GameCanvas2.instance.cityTick * 7;
        int segs = hurt ? GameCanvas2.instance.cityTick / 2 % 6 >= 3 ? GameCanvas2.instance.cityTick / 2 % 6 << 1 : (6 - (GameCanvas2.instance.cityTick / 2 % 6)) << 1 : (GameCanvas2.instance.cityTick + 4) & 7;
        int firstPodX = GameCanvas2.instance.sinScaled((angle * 360) >> 4, 1280);
        int firstPodY = GameCanvas2.instance.cosScaled((angle * 360) >> 4, 1280);
        // Pod offsets in 8.8 fixed point: 1280 (5 px) along the heading, and 2048 (8 px) sideways
        // for kind 1 or 3584 (14 px) for kind 2. The second pod uses the opposite side.
        if (ship.kind == 1) {
            firstPodX -= GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 2048);
            firstPodY -= GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 2048);
        } else if (ship.kind == 2) {
            firstPodX -= GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 3584);
            firstPodY -= GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 3584);
        }
        int firstDx = firstPodX >> 8;
        int firstDy = firstPodY >> 8;
        int firstSpokeX = GameCanvas2.instance.sinScaled(phase, (spokes >> (segs << 4)) & 15);
        int firstSpokeY = GameCanvas2.instance.cosScaled(phase, (spokes >> (segs << 4)) & 15);
        drawLine(g, (sx - firstSpokeX) - firstDx, (sy - firstSpokeY) - firstDy, (firstSpokeX + sx) - firstDx, (firstSpokeY + sy) - firstDy);
        drawLine(g, (sx - firstSpokeY) - firstDx, firstSpokeX + sy - firstDy, (firstSpokeY + sx) - firstDx, (sy - firstSpokeX) - firstDy);
        drawFrame(g, hurt ? 17 : 19, sx - firstDx, sy - firstDy, GameCanvas2.instance.cityTick);
        g.setColor(16085104);
        int secondPhase = phase + 45;
        int secondSegs = hurt ? GameCanvas2.instance.cityTick / 2 % 6 >= 3 ? GameCanvas2.instance.cityTick / 2 % 6 << 1 : (6 - (GameCanvas2.instance.cityTick / 2 % 6)) << 1 : GameCanvas2.instance.cityTick & 7;
        int secondSpokeX = GameCanvas2.instance.sinScaled(secondPhase, (spokes >> (secondSegs << 4)) & 15);
        int secondSpokeY = GameCanvas2.instance.cosScaled(secondPhase, (spokes >> (secondSegs << 4)) & 15);
        int secondPodX = GameCanvas2.instance.sinScaled((angle * 360) >> 4, 1280);
        int secondPodY = GameCanvas2.instance.cosScaled((angle * 360) >> 4, 1280);
        if (ship.kind == 1) {
            secondPodX += GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 2048);
            secondPodY += GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 2048);
        } else if (ship.kind == 2) {
            secondPodX += GameCanvas2.instance.sinScaled(((angle * 360) >> 4) + 90, 3584);
            secondPodY += GameCanvas2.instance.cosScaled(((angle * 360) >> 4) + 90, 3584);
        }
        int secondDx = secondPodX >> 8;
        int secondDy = secondPodY >> 8;
        drawLine(g, (sx - secondSpokeX) + secondDx, (sy - secondSpokeY) + secondDy, secondSpokeX + sx + secondDx, secondSpokeY + sy + secondDy);
        drawLine(g, (sx - secondSpokeY) + secondDx, secondSpokeX + sy + secondDy, secondSpokeY + sx + secondDx, (sy - secondSpokeX) + secondDy);
        drawFrame(g, hurt ? 18 : 20, sx + secondDx, sy + secondDy, GameCanvas2.instance.cityTick);
        g.setColor(16777215);
        // White 3 x 3 dot 48 px from the centre in the baseFacing >> 2 direction.
        g.fillRect((sx + GameCanvas2.instance.cosScaled(ship.baseFacing >> 2, 48)) - 1, (sy - GameCanvas2.instance.sinScaled(ship.baseFacing >> 2, 48)) - 1, 3, 3);
    }

    final void drawBody(Player2 ship, int angle, int frame) {
        int sx = screenX(ship.position);
        int sy = screenY(ship.position);
        drawFrame(this.graphics, frame + 24, sx, sy, angle);
    }

    final void drawMarker(Hero node, int frame) {
        int sx = screenX(node.position);
        int sy = screenY(node.position);
        drawFrame(this.graphics, 10, sx, sy, frame);
    }

    final void drawTrail(int color, long a, long b) {
        // Both ends are wrapped into the 264 x 360 back buffer, like drawGround's cells.
        int ax = toPixels((int) (a >> 32)) % 264;
        int ay = toPixels((int) a) % 360;
        int bx = toPixels((int) (b >> 32)) % 264;
        int by = toPixels((int) b) % 360;
        // only segments that stay within one 24px cell are drawn
        if (GameCanvas2.absInt(ax - bx) > 24 || GameCanvas2.absInt(ay - by) > 24 || ax / 24 != bx / 24 || ay / 24 != by / 24 || b == 0L) {
            return;
        }
        Graphics g = GameCanvas2.instance.getGraphics();
        if (g == null) {
            return;
        }
        g.setColor(color);
        // Three lines from points jittered around a to b thicken the segment.
        for (int i = 0; i < 3; i++) {
            drawLine(g, (ax - 1) + GameCanvas2.instance.randomBelow(3), (ay - 1) + GameCanvas2.instance.randomBelow(3), bx, by);
        }
    }

    /**
     * Fills from bottomY to the bottom of the 240 x 320 area, then stacks bars above it from x to
     * 240. It returns the height of the tallest bar.
     */
    final int drawWaveform(Graphics g, int x, int bottomY, int barIndex) {
        g.fillRect(0, bottomY, 240, 320 - bottomY);
        int tallest = 0;
        while (x < 240) {
            // barIndex is advanced before it is read, so the first bar uses index barIndex + 1. Both tables
            // need 28 entries, and their widths must be positive or the loop never reaches 240.
            barIndex++;
            barIndex %= 28;
            int barWidth = this.barWidths[barIndex];
            int barHeight = this.barHeights[barIndex];
            if (barHeight > tallest) {
                tallest = barHeight;
            }
            g.fillRect(x, bottomY - barHeight, barWidth, barHeight);
            x += barWidth;
        }
        // Mini-games 1 and 3 add two sprite-47 frames anchored at x -107 and x 107 over the whole
        // area.
        if (GameCanvas2.instance.miniGameType == 3 || GameCanvas2.instance.miniGameType == 1) {
            drawAnchored(g, 47, (-155) + 48, 40, 240, 320, 0);
            drawAnchored(g, 47, 155 - 48, 40, 240, 320, 0);
        }
        return tallest;
    }

    /**
     * Brings the back buffer up to date for the 11 x 15 cells from the view's top-left cell: each
     * cell that isTileDirty reports is painted where the buffer keeps it, (col * 24 % 264, row *
     * 24 % 360). Roads (kinds 37 to 45) are drawn with their own outfit, every other kind in its
     * district colour, and the blocks with their icons. The window it holds is then recorded.
     */
    private void drawGround(GameCanvas2 game) {
        Graphics g = game.getGraphics();
        // Rows stop at 80 and columns at 110, the size of the map.
        for (int row = game.viewRowStart; row < game.viewRowStart + 15 && row < 80; row++) {
            for (int col = game.viewColStart; col < game.viewColStart + 11 && col < 110; col++) {
                if (!game.isTileDirty(col, row)) {
                    continue;
                }
                int x = col * 24 % 264;
                int y = row * 24 % 360;
                // The clip is set to the cell, so road tiles and icons stay inside it.
                setClip(g, x, y, 24, 24);
                int kind = game.cellKind(col, row);
                // Kinds 37 to 45 are road tiles drawn from sprite kind. For other kinds lookupCell
                // gives the fill, with bit 6 of cellValue choosing its variant.
                if (kind >= 37 && kind <= 45) {
                    drawTile(g, col, row, x, y, 0, kind, false);
                } else {
                    g.setColor(game.lookupCell(kind, (game.cellValue(col, row) & 64) != 0));
                    g.fillRect(x, y, 24, 24);
                }
                int tile = game.tileAt(col, row);
                if (tile >= 1 && tile <= 11 || tile >= 20 && tile <= 25) {
                    SceneRenderer.drawIcon(g, x, y, tile);
                }
            }
        }
        // The buffer-wide clip is put back, the window is recorded, and every dirty flag is
        // cleared, including flags outside the window.
        setClip(g, 0, 0, 264, 360);
        game.viewCol = game.viewColStart;
        game.viewRow = game.viewRowStart;
        for (int i = 0; i < game.dirtyTiles.length; i++) {
            game.dirtyTiles[i] = false;
        }
        game.fullRedraw = false;
        game.groundDirty = false;
    }

    /**
     * The frame comes from the cell's low nibble. A value of 15 escapes to 15 + the high nibble,
     * so frames run up to 30.
     */
    private void drawTile(Graphics g, int col, int row, int x, int y, int scr, int sprite, boolean sel) {
        int frame = GameCanvas2.instance.lowNibble(col, row);
        if (frame == 15) {
            frame = 15 + GameCanvas2.instance.highNibble(col, row);
        }
        drawFrame(g, sprite, x, y, frame);
    }

    private void drawMessage(String head, String body, int period) {
        pushRowFrame(0, 0, 240, 320);
        int time = GameCanvas2.instance.getElapsedTime();
        // period must be nonzero. angle sweeps 0..289, holds at 90 from 90 to 180, and is then
        // shifted down to 91..199 and clamped at 180. The text slides from the top to mid-screen
        // (160), pauses, and then exits at the bottom.
        int angle = (time % period) * 290 / period;
        if (angle > 90 && angle <= 180) {
            angle = 90;
        } else if (angle > 180) {
            angle -= 90;
        }
        // With period 1000: 250 ms gives 72; 500 ms gives 145, which is held at 90; 900 ms gives
        // 261, which is shifted to 171.
        int clampedAngle = GameCanvas2.clampInt(angle, 0, 180);
        int textY = GameCanvas2.absInt(GameCanvas2.instance.sinScaled(clampedAngle, 160));
        // Past 90 the text moves into the lower half, mirrored around row 160.
        if (clampedAngle > 90) {
            textY = 320 - textY;
        }
        if (head != null) {
            SceneRenderer.instance.drawText(0, this.graphics, head, 240 / 2, textY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (body != null) {
            SceneRenderer.instance.drawText(0, this.graphics, body, 240 / 2, GameCanvas2.instance.getFontHeight(0) + textY, Graphics.HCENTER | Graphics.VCENTER);
        }
        popTransform();
    }

    final void drawHoverMarker(Graphics g, int x, int y, int w, int h, int duration) {
        int elapsed = GameCanvas2.instance.roundTick - GameCanvas2.instance.bonusTick;
        // With duration 256, the button is steady for elapsed values 40..200; outside that window
        // it shows only on odd roundTick values, so it blinks.
        if ((elapsed >= duration * 40 >> 8 && elapsed <= duration * 200 >> 8) || (GameCanvas2.instance.roundTick & 1) != 0) {
            drawAnchored(g, 48, x, y, w, h, 0);
        }
    }

    /**
     * Paints the slot-grid screen. It fills x 24 to 216 in the district colour with one random
     * decoration per quadrant and adds edge lines in black and the district colour and a top
     * strip. It then draws 3 x 4 framed slots at (42 + 42c, 52 + 83r), the layout drawCells uses.
     */
    final void drawPanel(Graphics g) {
        saveClip(g);
        g.setClip(24, 0, 192, 320);
        g.setColor(GameCanvas2.instance.tableCell(11, GameCanvas2.instance.districtGroup, 6));
        g.fillRect(24, 0, 192, 320);
        int by = 0;
        // one decoration per quadrant, snapped to a 12x5 grid
        for (int i = 0; i < 4; i++) {
            int qx = i < 2 ? 96 : 0;
            int qy = (i & 1) == 1 ? 120 : 0;
            int rx = qx + (GameCanvas2.instance.randomBelow(96) + 24);
            int ry = qy + (GameCanvas2.instance.randomBelow(120) + 40);
            // Snapped down to multiples of 12 in x and 5 in y.
            int bx = rx - rx % 12;
            by = ry - ry % 5;
            drawFrame(g, 56, bx, by);
        }
        restoreClip(g);
        int shade = GameCanvas2.instance.tableCell(11, GameCanvas2.instance.districtGroup, 5);
        g.setColor(0);
        drawVLine(g, 24, 0, 320);
        drawVLine(g, 216, 0, 320);
        g.setColor(GameCanvas2.instance.tableCell(11, GameCanvas2.instance.districtGroup, 1));
        drawVLine(g, 25, 0, 320);
        drawVLine(g, 215, 0, 320);
        g.setColor(11184810);
        g.fillRect(25, 0, 191, 5);
        g.setColor(16777215);
        g.fillRect(26, 1, 188, 2);
        g.setColor(shade);
        g.fillRect(25, 5, 191, 2);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                int bx = 40 + (col * 42) + 2;
                by = 52 + (row * 83);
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
                g.setColor(GameCanvas2.instance.tableCell(11, GameCanvas2.instance.districtGroup, 1));
                g.fillRect(bx - 2, by + 42 + 5, 33, 2);
            }
        }
        // by still holds the last slot row, 218, so the bottom strip sits at row 292.
        int y = by + 74;
        g.setColor(11184810);
        g.fillRect(25, y, 191, 5);
        g.setColor(16777215);
        g.fillRect(26, y + 1, 188, 2);
        g.setColor(shade);
        g.fillRect(25, y + 5, 191, 2);
    }

    /**
     * Paints the status strip inside the full-screen frame: a white outline at x 64, y 15, 149 x
     * 10 and an inner bar at x 64, y 17, 147 x 6, then sprite 9 at (59, 20). It adds the smoothed
     * number in a box at x 143, y 27, 70 x 20, and during delivery one 9 x 9 icon per landed
     * bonus.
     */
    private void drawStatus(boolean rendererClock, int value, int total, int target, boolean noBlink, int max, boolean withSign, int barColor, boolean showNumber) {
        Graphics g = this.graphics;
        drawAtPacked(18014462943756298L, 0, 0);
        g.setColor(16777215);
        g.fillRect(0, 0, this.width - 1, this.height);
        // A fill of width - 1 plus a one-pixel column cut short at both ends rounds the right end.
        g.fillRect(this.width - 1, 0 + 1, 1, this.height - 2);
        popTransform();
        drawAtPacked(18014471533559814L, 0, 0);
        g.setColor(13428735);
        g.fillRect(0, 0, this.width - 1, this.height);
        g.fillRect(this.width - 1, 0 + 1, 1, this.height - 2);
        int time = rendererClock ? GameCanvas2.instance.roundClock.getElapsed() : GameCanvas2.instance.levelClock.getElapsed();
        int barWidth = 0;
        // The bar shows steadily when noBlink or when value exceeds one sixth of total; otherwise it
        // blinks on a 300 ms period.
        if (noBlink || value * 6 > total || ((time / 300) & 1) != 0) {
            g.setColor(barColor);
            // The fill is width * value / max: half of 3840 in the 147-px bar gives 73 px.
            barWidth = total != 0 ? (this.width * value) / max : 0;
            g.fillRect(0, 0, barWidth - 1, this.height);
            g.fillRect(barWidth - 1, 0 + 1, 1, this.height - 2);
        }
        popTransform();
        drawAtPacked(15728960L, 0, 0);
        drawFrame(this.graphics, 9, 59, 20);
        popTransform();
        if (showNumber) {
            drawAtPacked(40251037638328340L, 0, 0);
            int start = GameCanvas2.instance.formatCash(GameCanvas2.instance.smoothValue(target), GameCanvas2.instance.numberChars, withSign);
            SceneRenderer.drawObjectText(0, this.graphics, GameCanvas2.instance.numberChars, start, GameCanvas2.instance.numberChars.length - start, this.width, this.height, Graphics.BOTTOM | Graphics.RIGHT);
            popTransform();
        } else {
            GameCanvas2.instance.smoothValue(target);
        }
        if (GameCanvas2.instance.fromDelivery) {
            // Icons already landed are comboCount + bonusesCaught minus the flames still in
            // flight. Each one is drawn 10 px further right, starting at x 68, y 30.
            int iconCount = GameCanvas2.instance.comboCount + GameCanvas2.instance.bonusesCaught;
            int inFlight = Effects.flameCount;
            int landed = iconCount - inFlight;
            for (int i = 0; i < landed; i++) {
                drawAtPacked(19140427265933321L, i * 10, 0);
                drawFrame(g, 8, 0, 0);
                popTransform();
            }
        }
    }

    /**
     * Draws one laid-out line. It trims trailing blanks, handles soft hyphens and the split at an
     * 'r' tag, and applies the alignment marker. It then draws the text outside brace tags piece
     * by piece.
     */
    final void drawText(Graphics g, int style, String str, int from, int len, int x, int y, int align, boolean softHyphens, int clipWidth) {
        // drop trailing blanks, tabs and separators
        while (len > 0) {
            char c = str.charAt((from + len) - 1);
            if (c != ' ' && c != '\t' && c != '|') {
                break;
            }
            len--;
        }
        // Underscores are dropped, except one in the last position, which becomes '-': "hy_phen_"
        // becomes "hyphen-".
        if (softHyphens) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < len; i++) {
                char ch = str.charAt(from + i);
                if (ch != '_') {
                    buf.append(ch);
                } else if (i == len - 1) {
                    buf.append('-');
                }
            }
            str = buf.toString();
            // The indexes now refer to the rebuilt string, so from restarts at 0.
            from = 0;
            len = str.length();
        }
        int end = from + len;
        // The first pass stops three characters past an 'r' tag. The rest is drawn by the
        // recursive call at the end, right-aligned at the clip width.
        int tagIndex = GameCanvas2.findTag(str, 'r', from, end);
        if (tagIndex >= from) {
            end = tagIndex + 3;
        }
        // alignMarker 'c' forces centring. Any other nonzero marker forces left alignment, and 'i'
        // also indents by 24 px.
        if (GameCanvas2.instance.alignMarker != 0) {
            if (GameCanvas2.instance.alignMarker == 'c') {
                align = align | Graphics.HCENTER;
                align &= ~(Graphics.LEFT | Graphics.RIGHT);
            } else {
                align = align | Graphics.LEFT;
                align &= ~(Graphics.HCENTER | Graphics.RIGHT);
                if (GameCanvas2.instance.alignMarker == 'i') {
                    x += 24;
                }
            }
        }
        // x becomes the anchor point within the clip width: half of it for centred text, all of it
        // for right-aligned text.
        if ((align & Graphics.HCENTER) != 0) {
            x += clipWidth / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x += clipWidth;
        }
        int pos = from;
        // 123 is '{' and 125 is '}'. Only text outside brace pairs is drawn, and x accumulates
        // the width returned for each piece.
        int brace = str.indexOf(123, pos);
        while (brace >= 0 && brace < end) {
            x += SceneRenderer.drawObjectText(style, g, str, pos, brace - pos, x, y, align);
            pos = str.indexOf(125, pos);
            if (pos < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (str.charAt(pos - 1) == 't') {
                // A tag whose last character is 't' acts as a tab stop and moves x to the next
                // multiple of 24; for example, 30 becomes 48.
                x = ((x / 24) + 1) * 24;
            }
            pos = pos + 1;
            brace = str.indexOf(123, pos);
        }
        SceneRenderer.drawObjectText(style, g, str, pos, end - pos, x, y, align);
        if (end < from + len) {
            drawText(g, style, str, end, (from + len) - end, 0, y, Graphics.RIGHT | Graphics.TOP, softHyphens, clipWidth);
        }
    }

    private void drawArrow(boolean pointsLeft) {
        Graphics g = this.graphics;
        g.setColor(0);
        for (int i = 0; i < this.width; i++) {
            // Column i is 1 + 2i tall and centred vertically. When pointsLeft is true, the tip is at
            // the left; otherwise it is mirrored to the right.
            g.fillRect(pointsLeft ? i : this.width - i - 1, (this.height / 2) - i, 1, 1 + (i << 1));
        }
    }

    final void drawGauge(int x, int y, int maxValue, int value) {
        int blink;
        int time;
        // When busy, the renderer clock and roundTick drive the gauge instead of the game clock
        // and tick.
        if (GameCanvas2.instance.isBusy()) {
            blink = GameCanvas2.instance.roundTick;
            time = GameCanvas2.instance.roundClock.getElapsed();
        } else {
            blink = GameCanvas2.instance.cityTick;
            time = GameCanvas2.instance.levelClock.getElapsed();
        }
        // Even ticks paint white; odd ticks use computeColor's value for the current time.
        int color = blink % 2 == 0 ? 16777215 : GameCanvas2.instance.computeColor(16711680, time, 2);
        // maxValue must be nonzero; the ellipse height grows as value approaches maxValue.
        int arcHeight = GameCanvas2.instance.sinScaled((value * 90) / maxValue, 24 * GameCanvas2.randomBetween(11, 15));
        // Past half of maxValue, the arc rotation doubles.
        int spin = value > maxValue / 2 ? value << 1 : value;
        int halfWidth = arcHeight / 2;
        int arcStart = (spin / 2) % 360;
        Graphics g = this.graphics;
        g.setColor(color);
        int arcWidth = halfWidth << 1;
        int top = y - (arcHeight / 2);
        // Three 45-degree arcs, 120 degrees apart, drawn as i counts 2, 1, 0.
        int i = 2;
        while (true) {
            int i2 = i;
            i = i2 - 1;
            if (i2 >= 0) {
                g.drawArc(x - halfWidth, top, arcWidth, arcHeight, arcStart, 45);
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

    /**
     * Renders every in-view actor, whatever its priority.
     */
    final void processAll() {
        processRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Walks the active list from getFirstEntity and renders each actor that is in view and has a
     * priority from lower to upper, inclusive.
     */
    static void processRange(int lower, int upper) {
        Hero actor = GameCanvas2.instance.getFirstEntity();
        while (true) {
            if (actor != null) {
                // The successor is read before render(), so the walk follows the link as it stood
                // before the call, even if render() changes it.
                Hero next = actor.getNextActive();
                if (actor.inView) {
                    int priority = actor.getPriority();
                    if (priority >= lower && priority <= upper) {
                        actor.render();
                    }
                }
                actor = next;
            } else {
                return;
            }
        }
    }

    /**
     * Calls renderShadow on every active actor, whether or not it is in view.
     */
    static void updateAll() {
        Hero actor = GameCanvas2.instance.getFirstEntity();
        while (true) {
            if (actor != null) {
                // The successor is taken before renderShadow() for the same reason as in processRange.
                Hero next = actor.getNextActive();
                actor.renderShadow();
                actor = next;
            } else {
                return;
            }
        }
    }

    /**
     * Paints the current scrolling text, if there is one, and its marks. With top set, it adds a
     * stripe at x 104, plus one at x 120 when more text lies below. Without top, and with bottom
     * set and more text below, it adds three 2 x 2 dots at the bottom centre of the tab bar band.
     */
    private void drawOverlay(boolean top, boolean bottom) {
        ScrollingText text = GameCanvas2.instance.currentScrollingText();
        if (text == null) {
            return;
        }
        text.paint(this.graphics);
        if (top && ScrollingText.hasMoreBelow()) {
            drawAtPacked(33778225566973960L, 0, 0);
            SceneRenderer.drawTopStripes();
            popTransform();
            drawAtPacked(29274625939603464L, 0, 0);
            SceneRenderer.drawBottomStripes();
        } else if (top) {
            drawAtPacked(29274625939603464L, 0, 0);
            SceneRenderer.drawBottomStripes();
        } else if (!bottom || !ScrollingText.hasMoreBelow()) {
            return;
        } else {
            drawAtPacked(1069462585391L, 0, 0);
            this.graphics.setColor(0);
            int x = (this.width / 2) - 3;
            for (int i = 0; i < 3; i++) {
                this.graphics.fillRect(x + 1, (this.height - 2) - 1, 2, 2);
                x += 3;
            }
        }
        popTransform();
    }

    private void showStatus() {
        TextBuilder.setBuffer(GameCanvas2.textAt(0x96));

        int start = GameCanvas2.instance.formatCash(GameCanvas2.instance.passScore, GameCanvas2.instance.numberChars, false);

        // The formatted digits sit in numberChars[start..10], so the length is 0xb - start.
        TextBuilder.replacePlaceholder(GameCanvas2.instance.textBuffer, 0, String.valueOf(GameCanvas2.instance.numberChars, start, 0xb - start));

        // Copy the time text out now, because the next setBuffer reuses textBuffer and would
        // overwrite it.
        String goalText = GameCanvas2.instance.textBuffer.toString();

        TextBuilder.setBuffer(GameCanvas2.textAt(0x95));

        // Text 0x95 receives the round number, roundLevel + 1, and the message cycles every 3000
        // ms.
        TextBuilder.replacePlaceholder(GameCanvas2.instance.textBuffer, 0, String.valueOf(GameCanvas2.instance.roundLevel + 1));

        drawMessage(GameCanvas2.instance.textBuffer.toString(), goalText, 3000);
    }

    /* ================================================================== *
     *  Card drawing
     *
     *  Each card is drawn as a filled rect + darker inner panel + two
     *  1x1 dots at the top corners of the panel.  The color is supplied
     *  by the caller.
     * ================================================================== */

    private static void drawCard(Graphics graphics, int col, int row, int color) {

        // Slot position from the shared grid: 0x28 + 2 + 0x2a * col = 42 + 42col and 0x34 + 0x53 *
        // row = 52 + 83row, so col 2, row 1 gives (126, 135). The card body is 27 x 40, drawn one
        // pixel in.
        int x = 0x28 + (col * 0x2a) + 2, y = 0x34 + (row * 0x53), w = 0x1b, h = 0x28;
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, w, h);

        // inner darker panel
        graphics.setColor((color & 0xfefefe) >> 1);
        graphics.fillRect(x + 4, y + 0xa, w - 6, h - 8);

        // 1x1 corner dots at the top of the panel
        graphics.setColor(color);
        graphics.fillRect(x + 4, y + 0xa, 1, 1);
        graphics.fillRect((x + 4) + (w - 6) - 1, y + 0xa, 1, 1);

    }

    static int max(int a, int b) {
        if (a > b) return a;
        return b;

    }

    static int min(int a, int b) {
        if (a < b) return a;
        return b;

    }

    static int randomInt() {
        return ElapsedTimer.nextRandom();
    }

    /**
     * y is masked so a negative value cannot sign-extend over x: x 1, y -1 gives
     * 0x00000001FFFFFFFF.
     */
    private static long packCoords(int x, int y) {
        return (((long) x) << 32) | (y & 0xFFFFFFFFL);

    }

    private static int clamp(int value, int lo, int hi) {
        if (value < lo) return lo;
        if (value > hi) return hi;
        return value;

    }

    final void drawFrame(Graphics graphics, int index, int x, int y) {
        drawFrame(graphics, index, x, y, 0);

    }

    /**
     * Passes the sprite's outfit record from outfits to GameCanvas2.drawFrame, together with the
     * point and time.
     */
    static void drawFrame(Graphics graphics, int index, int x, int y, int time) {
        GameCanvas2.instance.drawFrame(graphics, index, GameCanvas2.instance.outfits[index], x, y, time);

    }

    // Flag bits in byte 2 of the chunk select whether the full or half offset is applied on each axis.
    static void drawAnchored(Graphics graphics, int index, int baseX, int baseY, int offsetX, int offsetY, int time) {
        byte[] chunk = GameCanvas2.instance.outfits[index];
        byte flags = chunk[2];
        // Flag 8 adds the whole offset and flag 1 adds half of it; if both are set, 8 wins. Flags
        // 0x20 and 2 do the same for y. With offsetX 29 and flag 1, x grows by 14.
        if ((flags & 8) > 0) baseX += offsetX;
        else if ((flags & 1) > 0) baseX += offsetX >> 1;

        if ((flags & 0x20) > 0) baseY += offsetY;
        else if ((flags & 2) > 0) baseY += offsetY >> 1;

        GameCanvas2.instance.drawFrame(graphics, index, GameCanvas2.instance.outfits[index], baseX, baseY, time);
    }
}
