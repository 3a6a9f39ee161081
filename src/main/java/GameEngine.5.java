import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class paints the screen chosen by SceneRenderer.instance.currentSlot onto a fixed 240 x 320
 * area.
 */
public final class GameEngine {

    /**
     * This is the shared instance; cases 42 and 43 draw through it rather than through this.
     */
    public static GameEngine instance = new GameEngine();

    final int boxWidth;
    private int meterLength;
    private int frameCount;
    private int animFrame;
    protected Graphics graphics;
    private boolean dirty;
    private int cursorY;
    private int offsetY;
    protected int width;
    protected int height;
    public int count;
    private byte[] barHeights;
    private int focusIndex;
    private int[] colors;
    private int[] gridColors;
    final long startTime;
    private int gap;
    int selectedIndex;
    final int itemHeight;
    final int itemSpacing;
    final int itemCount;
    private String[] labels;
    private Image bgImage;

    final void paintScreen(Graphics g, int width, int height) {
        // Ticking and drawing happen while holding inputLock, so they do not interleave with other
        // code synchronised on that lock.
        synchronized (SceneRenderer.instance.inputLock) {
            // Both dialog states return before ticking, so the game does not advance while either
            // dialog is shown. They also skip the pause bar and the stored-key firing.
            if (SceneRenderer.instance.inEndScreen) {
                drawConfirmDialog(g, width, height, true);
                return;
            }
            if (SceneRenderer.instance.active) {
                drawConfirmDialog(g, width, height, false);
                return;
            }
            // State advances only when not paused. The frame is still painted, so the paused
            // screen stays up.
            if (!SceneRenderer.instance.isPaused()) {
                SceneRenderer.instance.updateView();
                SceneRenderer.instance.tick();
                SceneRenderer.instance.releaseKeyLatches();
            }
            setClip(g, 0, 0, width, height);
            // pending is refreshed with the current time on every pass that reaches this point,
            // whether or not the slot is redrawn.
            SceneRenderer.instance.pending = SceneRenderer.instance.getTime();
            if (SceneRenderer.instance.shouldRepaint()) {
                SceneRenderer.instance.dirty2 = false;
                // dirty3 is consumed here. Its value applies to this pass only, and this.dirty is
                // cleared again once the slot has been drawn.
                this.dirty = SceneRenderer.instance.dirty3;
                SceneRenderer.instance.dirty3 = false;
                this.graphics = g;
                this.count = 0;
                this.cursorY = 0;
                this.offsetY = 0;
                // The logical size here is always 240 x 320, whatever width and height were passed
                // in; those parameters only reach setClip and the dialogs. Both values are also
                // recorded in slotFlags, which advances count by two from zero.
                SceneRenderer.instance.slotFlags[this.count++] = 240;
                this.width = 240;
                SceneRenderer.instance.slotFlags[this.count++] = 320;
                this.height = 320;
                // While paused, the area is cleared to black before the slot draws over it.
                if (SceneRenderer.instance.isPaused()) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 240, 320);
                }
                switch (SceneRenderer.instance.currentSlot) {
                    case 1:
                        drawScreen(false, SceneRenderer.getString(27), null);
                        break;
                    case 2:
                        Screens.showStatusPanel();
                        break;
                    case 3:
                        if (SceneRenderer.instance.getMode() == 3) {
                            int messageId;
                            if (Settings.mode == 0) {
                                messageId = 44;
                            } else {
                                messageId = 42;
                            }
                            drawOverlay(false, SceneRenderer.getString(27), SceneRenderer.getString(messageId));
                            break;
                        }
                        drawOverlay(false, null, null);
                        break;
                    case 4: {
                        int highlighted;
                        // A selectedPlayer of 0 means nobody is picked, and then the current
                        // player's units pulse. Otherwise selectedPlayer - 1 is the player index.
                        // The highlight frame goes on the cursor when nobody is picked and on the
                        // chosen player's marker otherwise.
                        if (SceneRenderer.instance.selectedPlayer == 0) {
                            highlighted = SceneRenderer.instance.match.currentPlayer;
                        } else {
                            highlighted = SceneRenderer.instance.selectedPlayer - 1;
                        }
                        boolean noSelection = SceneRenderer.instance.selectedPlayer == 0;
                        Graphics gfx = this.graphics;
                        // the static board is only redrawn when needed or every 16th frame
                        boolean redraw = isReady() || SceneRenderer.instance.frameCounter % 16 == 0;
                        if (redraw) {
                            pushTransform(15728889L, 0, 0);
                            fillBackground(9394979);
                            int columnStep = this.width / 7;
                            int rowStep = this.height / 6;
                            gfx.setColor(12154157);
                            // With the fixed 240 x 320 size, columnStep is 34 and rowStep is 53.
                            // Vertical lines fall at x = 29, 63, 97, ... and horizontal lines at y
                            // = 17, 70, 123, ...
                            for (int x = columnStep * 6 / 7; x < this.width; x += columnStep) {
                                drawVLine(gfx, x, 0, this.height);
                            }
                            for (int y = rowStep / 3; y < this.height; y += rowStep) {
                                drawHLine(gfx, 0, y, this.width);
                            }
                            // map coordinates (110 x 80) are scaled onto the 214 x 189 board at (13, 42)
                            for (int layer = 9; layer <= 10; layer++) {
                                int regionCount = SceneRenderer.instance.levelColumns(layer);
                                gfx.setColor(this.gridColors[layer - 9]);
                                for (int region = 0; region < regionCount; region++) {
                                    int tile = SceneRenderer.instance.tileAt(layer, region, 0);
                                    // The top byte uses an arithmetic shift with no mask, so a
                                    // value of 128 or more comes out negative. The other three
                                    // fields are masked to 0..255.
                                    int left = tile >> 24;
                                    int top = tile >> 16 & 0xff;
                                    int tileWidth = tile >> 8 & 0xff;
                                    int tileHeight = tile & 0xff;
                                    // Each edge is scaled on its own, and the size is the
                                    // difference of the scaled edges, so neighbouring regions meet
                                    // without rounding gaps. For left 10 and width 5, x1 = 2140 /
                                    // 110 = 19 and the right edge is 3210 / 110 = 29, giving a
                                    // drawn width of 10. Scaling the width directly, 5 * 214 /
                                    // 110, would give 9.
                                    int x1 = left * 214 / 110;
                                    int y1 = top * 189 / 80;
                                    gfx.fillRect(x1 + 13, y1 + 42, 214 * (left + tileWidth) / 110 - x1,
                                            189 * (top + tileHeight) / 80 - y1);
                                }
                            }
                            int level = SceneRenderer.instance.level;
                            if (level == 2 || level == 5 || level == 6) {
                                drawZone(13, 42, 189, 80);
                            }
                            if (level == 4 || level == 6) {
                                drawZone(13, 42, 189, 81);
                                drawZone(13, 42, 189, 82);
                                drawZone(13, 42, 189, 83);
                                drawZone(13, 42, 189, 84);
                            }
                            if (level == 3 || level == 5) {
                                drawZone(13, 42, 189, 85);
                                drawZone(13, 42, 189, 86);
                                drawZone(13, 42, 189, 87);
                                drawZone(13, 42, 189, 88);
                            }
                            int markerCount = SceneRenderer.instance.match.extraSlot ? 4 : 3;
                            for (int marker = 0; marker < markerCount; marker++) {
                                // Index 3 is the cursor, not a player marker, and it only comes up
                                // when match.extraSlot raises the count to 4. Indexes 0..2 read
                                // markerX, markerY and colors.
                                if (marker == 3) {
                                    int cursorX = 214 * SceneRenderer.instance.getCursorX() / 110 + 13;
                                    int cursorYPos = 189 * SceneRenderer.instance.getCursorY() / 80 + 42;
                                    int current = SceneRenderer.instance.match.currentPlayer;
                                    drawSprite(this.graphics, 12, cursorX, cursorYPos, current);
                                    int left = cursorX - 9 - 6;
                                    int top = cursorYPos - 5 - 6 - 2;
                                    int right = cursorX + 9 + 6 - 2;
                                    int bottom = cursorYPos + 5 + 6;
                                    // The cursor frame is drawn only when no player is selected. A
                                    // black copy one pixel down and right gives it a shadow.
                                    if (noSelection) {
                                        this.graphics.setColor(0);
                                        drawFrameBorder(left + 1, top + 1, right + 1, bottom + 1);
                                        this.graphics.setColor(16770048);
                                        drawFrameBorder(left, top, right, bottom);
                                    }
                                } else {
                                    int centerX = 214 * SceneRenderer.instance.markerX[marker] / 110 - 6 + 13;
                                    int centerY = 189 * SceneRenderer.instance.markerY[marker] / 80 - 6 + 42;
                                    int color = this.colors[marker];
                                    // A marker is highlighted only when a player is explicitly
                                    // selected and that player's index matches this marker.
                                    boolean highlight = !noSelection && highlighted == marker;
                                    Graphics markerGraphics = this.graphics;
                                    markerGraphics.setColor(color);
                                    markerGraphics.fillRect(centerX - 6, centerY - 4, 13, 9);
                                    // roof of the marker, narrowing by two pixels per row
                                    int row = 1;
                                    // This draws nine rows with spans 16, 14, ..., 0. Each row is
                                    // drawn black, then refilled with the marker colour one pixel
                                    // in from each end, which leaves a black outline. At span 0
                                    // only the black apex pixel remains.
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
                            // on, the meter shows the target value; otherwise it shows the paused
                            // value.
                            boolean blinkOn = SceneRenderer.instance.frameCounter / 16 % 2 == 0;
                            int meterValue = blinkOn ? SceneRenderer.instance.getTargetValue() : SceneRenderer.instance.paused;
                            SceneRenderer.instance.setShownValue(meterValue);
                            pushTransform(15728960L, 0, 0);
                            drawMeter(false, this.meterLength - (SceneRenderer.instance.timeLimit - SceneRenderer.instance.timeUsed),
                                    this.meterLength, meterValue, true, this.meterLength,
                                    blinkOn && SceneRenderer.instance.maxValue >= SceneRenderer.instance.paused, 10329501, true);
                            popTransform();
                            // Level titles start at string 78, and the matching subtitles used
                            // elsewhere start at string 85.
                            String title = SceneRenderer.getString(78 + SceneRenderer.instance.level);
                            int titleWidth = SceneRenderer.instance.stringWidth(1, title);
                            // The title is centred on x = 120, half the 240-pixel width. Its
                            // background strip is fontHeight rows tall and ends two pixels above y
                            // = 20, with the underline at y = 19.
                            int titleX = 120 - titleWidth / 2;
                            gfx.setColor(15591376);
                            int fontHeight = SceneRenderer.instance.fontHeight(1);
                            int titleY = 20 - fontHeight - 1;
                            gfx.fillRect(titleX, titleY, titleWidth, fontHeight);
                            gfx.setColor(3751978);
                            drawHLine(gfx, titleX, titleY + fontHeight, titleX + titleWidth);
                            drawSprite(gfx, 11, titleX - 22, 6, 0);
                            drawSprite(gfx, 11, titleX + titleWidth, 6, 1);
                            // Anchor 33 (HCENTER | BOTTOM) puts the bottom of the text on y = 20,
                            // matching the strip above.
                            Screens.instance.drawText(1, gfx, title, titleX + titleWidth / 2, 20, 33);
                        }
                        pushTransform(15728889L, 0, 0);
                        // Units are drawn on every pass, including frames where the board behind
                        // them is not repainted.
                        for (int unit = 0; unit < SceneRenderer.instance.unitCount; unit++) {
                            byte owner = SceneRenderer.ownerOf(SceneRenderer.instance.unitTypes[unit]);
                            byte slot = SceneRenderer.instance.unitSlots[unit];
                            byte gridX = SceneRenderer.instance.slotX[owner][slot];
                            byte gridY = SceneRenderer.instance.slotY[owner][slot];
                            int size = SceneRenderer.instance.unitSize(unit);
                            int unitX = gridX * 214 / 110 + 13;
                            int unitY = gridY * 189 / 80 + 42;
                            int baseColor = this.colors[owner];
                            int unitColor;
                            if (owner != highlighted) {
                                unitColor = baseColor;
                            } else {
                                // pulse the highlighted player's units once per second
                                int phase;
                                // The fold turns the position within each second into a triangle
                                // wave. It is 0 at the start of the second, rises to 500 at 500 ms
                                // and falls back to 0 at 1000 ms. The two weights passed to
                                // blendColor always sum to 500, and at 250 ms both are 250.
                                if ((phase = SceneRenderer.instance.getElapsedTime() % 1000) > 500) {
                                    phase = 1000 - phase;
                                }
                                unitColor = blendColor(baseColor, phase, 0, 500 - phase);
                            }
                            gfx.setColor(unitColor);
                            Graphics unitGraphics = this.graphics;
                            // The half-size grows with unitSize in integer steps. Size 1 gives
                            // half 3, a 7-pixel square. Size 4 gives (6 + 8) / 2 = 7, and size 10
                            // gives 15, a 31-pixel square.
                            int half = (6 + (size - 1) * 24 / 9) / 2;
                            int side = half << 1;
                            // Width and height are side + 1 because the square covers unitX - half
                            // through unitX + half inclusive. The black outline sits one pixel
                            // outside that, and the shadow lines sit two pixels out on the right
                            // and bottom.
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
                        if (redraw) {
                            drawTabBar(0, highlighted, true, false, true);
                            pushTransform(19985870103183371L, 0, 0);
                            drawLegend(true);
                            popTransform();
                            pushTransform(63333016516624395L, 0, 0);
                            drawLegend(false);
                            popTransform();
                            drawFooter(false, 1998225);
                        }
                        break;
                    }
                    case 5:
                        drawScene(true, true, true, true, true, true);
                        drawFooter(false, 15591376);
                        break;
                    case 6:
                        Screens.showTip();
                        break;
                    case 7:
                        drawOverlay(false, SceneRenderer.getString(45 + SceneRenderer.instance.levelType), null);
                        break;
                    case 8:
                        drawScreen(false, SceneRenderer.getString(31), null);
                        break;
                    case 9:
                        drawOverlay(false, SceneRenderer.getString(31), null);
                        break;
                    case 10:
                        drawScreen(false, SceneRenderer.getString(0), null);
                        break;
                    case 11:
                        drawOverlay(false, SceneRenderer.getString(0), null);
                        break;
                    case 12:
                        drawOverlay(false, SceneRenderer.getString(41), SceneRenderer.getString(29));
                        break;
                    case 13:
                        drawScreen(false, SceneRenderer.getString(25), null);
                        break;
                    case 14:
                        drawOverlay(false, SceneRenderer.getString(25), null);
                        break;
                    case 15:
                        drawOverlay(false, SceneRenderer.getString(25), null);
                        break;
                    case 16:
                        Screens.showHint();
                        break;
                    case 17: {
                        int level = SceneRenderer.instance.level;
                        if (isReady()) {
                            drawFrame(false, SceneRenderer.getString(level + 78), SceneRenderer.getString(level + 85));
                        }
                        break;
                    }
                    case 18:
                        drawOverlay(false, SceneRenderer.getString(117), SceneRenderer.getString(85 + SceneRenderer.instance.level));
                        break;
                    case 19:
                        drawStatsScreen();
                        break;
                    case 20:
                        drawScoreScreen();
                        break;
                    case 21:
                        drawStatsScreen();
                        break;
                    case 22:
                        drawScoreScreen();
                        break;
                    case 23:
                        drawOverlay(false, SceneRenderer.getString(SceneRenderer.instance.isFinished() ? 121 : 122),
                                SceneRenderer.getString(85 + SceneRenderer.instance.level));
                        break;
                    case 24:
                        drawOverlay(false, SceneRenderer.getString(113), null);
                        break;
                    case 25:
                        drawProgress(SceneRenderer.getString(2));
                        break;
                    case 26:
                        drawProgress(SceneRenderer.getString(2));
                        break;
                    case 27: {
                        boolean done = SceneRenderer.instance.isDone();
                        drawScreen(false, SceneRenderer.getString(done ? 121 : 122),
                                SceneRenderer.getString(85 + SceneRenderer.instance.level + (done ? -1 : 0)));
                        break;
                    }
                    case 28: {
                        boolean done = SceneRenderer.instance.isDone();
                        drawOverlay(false, SceneRenderer.getString(done ? 121 : 122),
                                SceneRenderer.getString(85 + SceneRenderer.instance.level + (done ? -1 : 0)));
                        break;
                    }
                    case 29:
                        drawOverlay(false, SceneRenderer.getString(107), null);
                        break;
                    case 30:
                        Screens.showSummary();
                        break;
                    case 31:
                        Screens.showRanking();
                        break;
                    case 32:
                        drawScreen(true, null, null);
                        // This slot resets paused to 0 on every repaint.
                        SceneRenderer.instance.paused = 0;
                        break;
                    case 33:
                        drawOverlay(true, null, null);
                        break;
                    case 34:
                        drawProgress(SceneRenderer.getString(2));
                        break;
                    case 35:
                        Screens.showAlert();
                        break;
                    case 37:
                        drawOverlay(false, null, null);
                        break;
                    case 38:
                        drawBackdrop2();
                        break;
                    case 39:
                        drawBackdrop2();
                        break;
                    case 40:
                        drawProgress(SceneRenderer.getString(2));
                        break;
                    case 41:
                        drawOverlay(false, SceneRenderer.getString(0), null);
                        break;
                    case 42:
                        instance.drawScene(true, true, false, false, SceneRenderer.instance.wonFlag, true);
                        instance.drawTabBar(0, SceneRenderer.instance.getLevel(true), true, false, false);
                        instance.drawFooter(false, 15591376);
                        break;
                    case 43:
                        instance.drawScene(true, false, false, false, false, true);
                        instance.drawTabBar(0, SceneRenderer.instance.getLevel(true), true, false, false);
                        instance.drawFooter(false, 15591376);
                        break;
                    case 44:
                        drawTitle();
                        break;
                    case 45:
                        drawTitle();
                        break;
                    case 46:
                        drawOverlay(false, SceneRenderer.getString(0), null);
                        break;
                    case 47:
                        drawOverlay(true, null, null);
                        break;
                    case 48:
                        drawScreen(false, SceneRenderer.getString(26), null);
                        break;
                    case 49:
                        drawProgress(SceneRenderer.getString(2));
                        break;
                    case 50:
                        drawOverlay(false, SceneRenderer.getString(45 + SceneRenderer.instance.levelType), null);
                        break;
                    case 51:
                        Screens.showOptions();
                        break;
                    case 56:
                        Screens.showCredits();
                        break;
                    case 57:
                        Screens.instance.refreshPanel();
                        break;
                    case 58:
                        Screens.showStatusPanel();
                        break;
                    case 59:
                        drawListScreen();
                        break;
                    case 60:
                        drawListScreen();
                        break;
                    case 61:
                        drawOverlay(false, SceneRenderer.getString(39), null);
                        break;
                    case 62:
                        drawOverlay(false, SceneRenderer.getString(40), null);
                        break;
                    case 63:
                        drawOverlay(false, SceneRenderer.getString(31), null);
                        break;
                    case 64:
                        drawOverlay(false, SceneRenderer.getString(31), null);
                        break;
                    case 65:
                        drawProgress(SceneRenderer.getString(1));
                        break;
                    case 66:
                        // This is the splash step. gap counts the splash images already shown, and
                        // only the first one is shown. selectedIndex holds the elapsed time at
                        // which the image was loaded.
                        if (this.gap < 1) { //splash
                            int time = SceneRenderer.instance.getElapsedTime();
                            if (this.bgImage == null) {
                                clearScreen();
                                this.bgImage = SceneRenderer.loadImage("/title.png" + (this.gap + 1 + 2));
                                this.selectedIndex = time;
                            } else {
                                if (isReady()) {
                                    clearScreen();
                                }
                                // After more than 3000 ms the image is dropped and gap advances,
                                // so the next pass takes the clearScreen branch below.
                                if (time - this.selectedIndex > 3000) {
                                    this.gap++;
                                    this.bgImage = null;
                                }
                            }
                            if (this.bgImage != null) {
                                // Anchor 3 (HCENTER | VCENTER) centres the image on the middle of
                                // the 240 x 320 area.
                                this.graphics.drawImage(this.bgImage, 120, 160, 3);
                            }
                            break;
                        }
                        clearScreen();
                        break;
                    case 67:
                        Screens.showPrompt();
                        break;
                    case 68:
                        resetScreen();
                        if (SceneRenderer.instance.hasTrigger) {
                            // The message string changes each second; for example, 2500 ms elapsed
                            // selects string 147. The strings from 145 on must cover the whole
                            // time hasTrigger stays set.
                            drawMessage(SceneRenderer.getString(SceneRenderer.instance.getElapsedTime() / 1000 + 145), "", 1000);
                            break;
                        }
                        showStatus();
                        break;
                    case 69:
                        resetScreen();
                        break;
                    case 70:
                        resetScreen();
                        Screens.drawTitleScreen();
                        break;
                    case 71:
                        resetScreen();
                        showStatus();
                        break;
                    case 72:
                        resetScreen();
                        Screens.drawTitleScreen();
                        break;
                    default:
                        break;
                }
                this.dirty = false;
                SceneRenderer.instance.painted = true;
            }
            // This runs on every paint, including passes where shouldRepaint is false.
            SceneRenderer.instance.fireStoredKey();
            if (SceneRenderer.instance.isPaused()) {
                // soft-key bar shown while paused
                int barHeight = softKeyHeight(44, 106);
                g.setColor(0);
                g.fillRect(0, 320 - barHeight, 240, barHeight);
                g.setColor(13421772);
                drawLine(g, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
                g.setFont(SceneRenderer.getFont());
                // Anchor 17 (HCENTER | TOP) centres the first label in the bar. Anchor 36 (BOTTOM
                // | LEFT) puts the second label in the bottom-left corner.
                g.drawString("\u6682\u505c", 120, 320 - barHeight + 6, 17);
                g.drawString("\u7ee7\u7eed", 2, 318, 36);
            }
            return;
        }
    }

    /**
     * This draws cell index from a sheet laid out row by row in cells of tileWidth x tileHeight. A
     * 64-pixel-wide image with 16-pixel cells has 4 columns, so index 5 is read from (16, 16). A
     * tileWidth of 0, or an image narrower than one cell, divides by zero. Anchor 20 (TOP | LEFT)
     * places the cell's top-left corner at (x, y).
     */
    static void drawTile(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image, int index, int transform) {
        int columns = image.getWidth() / tileWidth;
        g.drawRegion(image, index % columns * tileWidth, index / columns * tileHeight, tileWidth, tileHeight, transform, x, y, 20);
    }

}
