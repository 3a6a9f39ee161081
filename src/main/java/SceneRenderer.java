/*
 * Draws several mini-game screens and their shared decorations onto the engine's Graphics: a
 * banded vertical gradient, wedge-shaped stripes, a wobbling stack of arcs, icons and a bouncing
 * round-result text. Each paint*Game method opens with pushRowFrame and closes with popTransform,
 * draws backImage in screen space, then shifts by the negated viewLeft/viewTop so the engine draws
 * world objects, and shifts back before any screen-space overlay. Graphics.translate is
 * cumulative, so every shift must be undone within the same method. Result-screen strings are
 * built in TextBuilder's shared textBuffer before drawText passes them on as a character range.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneRenderer {
   /**
    * Shared singleton; the static methods use it to reach the instance methods drawBackdrop and
    * drawText.
    */
   public static SceneRenderer instance = new SceneRenderer();

   /**
    * Paints the gradient only in the side margins, x 0 to 24 and 216 to 240, leaving the middle of
    * the 240-pixel-wide screen untouched.
    */
   final void drawBackdrop(Graphics g, int height) {
      fillGradient(g, height, 24, 216, 2263278, 13493499);
   }

   // Vertical gradient in 16 bands; colour channels and band height use 16.16 fixed point.
   private static void fillGradient(Graphics g, int height, int leftWidth, int rightX, int topColor, int bottomColor) {
      // Each channel is moved into bits 16 to 23, so it is the channel value in 16.16 fixed point
      // and the per-band steps keep their fractions.
      int y = 0;
      int red = topColor & 16711680;
      int green = topColor << 8 & 16711680;
      int blue = topColor << 16 & 16711680;
      int bands = 16;
      int redStep = ((bottomColor & 16711680) - red) / 16;
      int greenStep = ((bottomColor << 8 & 16711680) - green) / 16;
      int blueStep = ((bottomColor << 16 & 16711680) - blue) / 16;
      // Band positions are also fixed point, so truncated band edges tile exactly. For example,
      // height 100 gives 6.25 px per band: rows 0-6, 6-12, 12-18, then 18-25.
      int bandHeight = (height << 16) / 16;

      // Runs 16 times, colouring band k with the top colour plus k steps.
      while (--bands >= 0) {
         g.setColor(green >> 16 << 8 | red & 16711680 | blue >> 16);
         g.fillRect(0, y >> 16, leftWidth, (y + bandHeight >> 16) - (y >> 16));
         // A leftWidth of 240 covers the full width, so the right strip is skipped.
         if (leftWidth != 240) {
            g.fillRect(rightX, y >> 16, 240 - rightX, (y + bandHeight >> 16) - (y >> 16));
         }

         y += bandHeight;
         red += redStep;
         green += greenStep;
         blue += blueStep;
      }
   }

   /**
    * Fills one row per screen row, each inset by one more pixel per side. At width 240, the dark
    * row reaches 2 px at row 119 and stops. The second colour is inset two pixels further and
    * starts at row 1, so it leaves a two-pixel edge on each side.
    */
   static void drawStripes(boolean fromBottom, int shadowColor, int color) {
      Graphics g = GameEngine.instance.graphics;

      for (int row = 0; row < GameEngine.instance.height; row++) {
         g.setColor(1040);
         int width;
         if ((width = GameEngine.instance.width - (row << 1)) > 0) {
            // With fromBottom set, row r is drawn at height - r - 1, mirroring the wedge upward
            // from the bottom edge.
            g.fillRect(row, fromBottom ? GameEngine.instance.height - row - 1 : row, width, 1);
         }

         if (row >= 1) {
            g.setColor(color);
            if ((width = GameEngine.instance.width - (row + 2 << 1)) > 0) {
               g.fillRect(row + 2, fromBottom ? GameEngine.instance.height - row - 1 : row, width, 1);
            }
         }
      }
   }

   static void drawTopStripes() {
      // Draws the top wedge only when hasMoreBelow returns true.
      if (ScrollingText.hasMoreBelow()) {
         drawStripes(false, 1040, 14758191);
      }
   }

   static void drawBottomStripes() {
      // Draws the bottom wedge only when hasMoreAbove returns true.
      if (ScrollingText.hasMoreAbove()) {
         drawStripes(true, 1040, 14758191);
      }
   }

   /**
    * Draws filled circles from startY up past -endSize. Size, wave argument and drift are each
    * spread linearly over startY / step steps. Example: startSize 20 gives step 11, and with
    * startY 110 that is 10 steps. endSize 4 then gives a sizeStep of -409 in 8.8. startSize below
    * 2 or startY below step makes the divisor zero and throws ArithmeticException.
    */
   static void drawArcSpiral(Graphics g, int x, int startY, int phase, int startSize, int endSize, int waveSpeed, int phaseStep, int drift) {
      // Size, wave argument and drift offset are kept in 8.8 fixed point, so steps smaller than a
      // pixel add up.
      int size = startSize << 8;
      int step = startSize * 150 >> 8;
      int sizeStep = (endSize - startSize << 8) / (startY / step);
      int wavePos = 0;
      int waveStep = (waveSpeed << 8) / (startY / step);
      int driftStep = (drift << 8) / (startY / step);
      int offset = 0;

      for (int y = startY; y >= -endSize; y -= step) {
         // The x position is offset plus two sinScaled terms, the second quartered, shifted out of
         // 8.8. Subtracting size >> 9, half the diameter, centres each circle on that x.
         g.fillArc(
            x - (offset + GameCanvas2.instance.sinScaled(phase * 10, wavePos) + (GameCanvas2.instance.sinScaled(phase * 25 + 60, wavePos) >> 2) >> 8) - (size >> 9),
            y,
            size >> 8,
            size >> 8,
            0,
            360
         );
         size += sizeStep;
         wavePos += waveStep;
         phase -= phaseStep;
         offset -= driftStep;
      }
   }

   final int drawText(int style, Graphics g, String text, int x, int y, int anchor) {
      // Draws the whole string as the range 0 to length; a null text throws on length().
      return drawObjectText(style, g, text, 0, text.length(), x, y, anchor);
   }

   final int drawTextDefault(int style, String text, int x, int y, int anchor) {
      return this.drawText(style, GameEngine.instance.graphics, text, x, y, anchor);
   }

   /**
    * Returns whatever GameCanvas2.drawText returns for the range start to end.
    */
   static int drawObjectText(int style, Graphics g, Object text, int start, int end, int x, int y, int anchor) {
      return GameCanvas2.instance.drawText(style, g, text, start, end, x, y, anchor);
   }

   /**
    * Reads tile and colour from table 12, columns 1 and 2. The row is iconId - 1, so ids start at
    * 1, while ids 20 to 25 all share row 11.
    */
   static void drawIcon(Graphics g, int x, int y, int iconId) {
      int tile;
      int color;
      if (iconId >= 20 && iconId <= 25) {
         tile = GameCanvas2.instance.tableCell(12, 11, 1);
         color = GameCanvas2.instance.tableCell(12, 11, 2);
      } else {
         tile = GameCanvas2.instance.tableCell(12, iconId - 1, 1);
         color = GameCanvas2.instance.tableCell(12, iconId - 1, 2);
      }

      // Icons 1 and 2 get an extra pass in a fixed colour beneath the others.
      if (iconId == 1 || iconId == 2) {
         GameEngine.instance.drawPieceType(tile, g, x + 12, y + 12, GameEngine.randomInt(), 10035763, 12);
      }

      // Three passes centred in a 24-pixel cell, each with a fresh random int: the table colour,
      // then two darker masked-and-shifted variants.
      GameEngine.instance.drawPieceType(tile, g, x + 12, y + 12, GameEngine.randomInt(), color, 12);
      GameEngine.instance.drawPieceType(tile, g, x + 12, y + 12, GameEngine.randomInt(), (color & 16646910) >> 1, 12);
      GameEngine.instance.drawPieceType(tile, g, x + 12, y + 12, GameEngine.randomInt(), color & 8355711, 12);
      // Icon 4 also gets frame 21 at the cell's top-left corner.
      if (iconId == 4) {
         GameEngine.drawFrame(g, 21, x, y, 8);
      }
   }

   public static void showCredits() {
      GameEngine.instance.drawScreen(false, GameCanvas2.textAt(27), null);
   }

   public static void showStatusPanel() {
      if (GameCanvas2.instance.getScreenId() == 58) {
         // Screen 58 shows a second line picked by helpTopicRow from strings starting at 42.
         GameEngine.instance.drawOverlay(false, GameCanvas2.textAt(27), GameCanvas2.textAt(42 + TextBuilder.helpTopicRow));
      } else {
         GameEngine.instance.drawOverlay(false, null, null);
      }
   }

   /**
    * Instance wrapper around showStatusPanel.
    */
   public final void refreshPanel() {
      showStatusPanel();
   }

   public static void showSummary() {
      GameEngine.instance.drawProgress(null);
   }

   public static void showRanking() {
      GameEngine.instance.drawProgress(GameCanvas2.textAt(1));
   }

   public static void showOptions() {
      GameEngine.instance.drawProgress(GameCanvas2.textAt(1));
   }

   public static void showPrompt() {
      GameEngine.instance.drawProgress(GameCanvas2.textAt(1));
   }

   public static void showAlert() {
      GameEngine.instance.drawProgress(GameCanvas2.textAt(1));
   }

   public static void showHint() {
      GameEngine.instance.drawProgress(GameCanvas2.textAt(1));
   }

   public static void showTip() {
      GameEngine.instance.drawProgress(GameCanvas2.textAt(1));
   }

   static void paintBoxesGame() {
      // The full 240x320 frame pushed here is released by popTransform at the end.
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      GameEngine.instance.graphics.drawImage(GameCanvas2.instance.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // World objects are drawn shifted by the view origin; the matching translate below restores
      // screen coordinates for the edges.
      GameEngine.instance.graphics.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.updateAll();
      GameEngine.instance.processAll();
      GameEngine.instance.drawSelectedPiece();
      GameEngine.instance.graphics.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      // The edges are drawn in screen space at rows derived from topLeftPos and bottomRightPos,
      // plus one fixed row at 360.
      GameEngine.instance.drawEdges(GameEngine.instance.graphics, 1, GameEngine.getLow(GameEngine.instance.topLeftPos) - 80);
      GameEngine.instance.drawEdges(GameEngine.instance.graphics, 1, GameEngine.getLow(GameEngine.instance.topLeftPos) - 24);
      GameEngine.instance.drawEdges(GameEngine.instance.graphics, 1, GameEngine.getLow(GameEngine.instance.bottomRightPos) + 64);
      GameEngine.instance.drawEdges(GameEngine.instance.graphics, 1, 360);
      GameEngine.instance.popTransform();
   }

   static void drawBoxesBoard() {
      GameEngine.instance.drawGrid(GameCanvas2.instance.graphics);
   }

   static void paintStainsGame(boolean active) {
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      Graphics g;
      (g = GameEngine.instance.graphics).drawImage(GameCanvas2.instance.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The left column of slots is footerHeight wide and never takes the active state.
      GameEngine.instance.drawCells();
      GameCanvas2.instance.paintSlots(g, 0, 0, GameEngine.instance.footerHeight, 320, false);
      // The right column starts one pixel past footerHeight plus listHeight and is one pixel narrower,
      // and only it takes the active state.
      GameCanvas2.instance.paintSlots(g, GameEngine.instance.footerHeight + GameEngine.instance.listHeight + 1, 0, GameEngine.instance.footerHeight - 1, 320, active);
      // A bonusSlot of -1 means no marker. Otherwise the low two bits give the column and the rest
      // the row; slot 6, for example, is column 2, row 1.
      if (GameCanvas2.instance.bonusSlot != -1) {
         GameEngine.instance.drawHoverMarker(
            GameEngine.instance.graphics,
            GameEngine.instance.footerHeight + GameEngine.instance.cellBaseWidth + GameEngine.instance.cellStep * (GameCanvas2.instance.bonusSlot & 3) + 2,
            GameEngine.instance.iconSize + GameEngine.instance.iconTop * (GameCanvas2.instance.bonusSlot >> 2),
            29,
            42,
            100
         );
      }

      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      // World objects are processed in two ranges split at 1000, with the backdrop drawn in screen
      // space between them. The first range lies under the backdrop and the second on top of it.
      GameEngine.processRange(0, 1000);
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      GameEngine.instance.drawBackdrop();
      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.processRange(1000, Integer.MAX_VALUE);
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      GameEngine.instance.popTransform();
   }

   static void drawStainsBoard() {
      GameCanvas2.instance.graphics.setColor(13493499);
      // Both side columns are filled footerHeight wide in the same colour; the setColor above also
      // covers the second fillRect.
      GameCanvas2.instance.graphics.fillRect(0, 0, GameEngine.instance.footerHeight, 320);
      Graphics g = GameCanvas2.instance.graphics;
      g.fillRect(240 - GameEngine.instance.footerHeight, 0, GameEngine.instance.footerHeight, 320);
      int barIndex = GameCanvas2.instance.readBits(4);
      GameCanvas2.instance.graphics.setColor(12303274);
      // Draws two waveforms on baseline 267, the second at barIndex and the first six higher. The
      // backdrop is then sized to stop at the top of the taller one.
      int barHeight = GameEngine.instance.drawWaveform(GameCanvas2.instance.graphics, 0, 267, barIndex + 6);
      GameCanvas2.instance.graphics.setColor(8947831);
      barHeight = GameEngine.max(barHeight, GameEngine.instance.drawWaveform(GameCanvas2.instance.graphics, 0, 267, barIndex));
      instance.drawBackdrop(GameCanvas2.instance.graphics, 267 - barHeight);
      GameEngine.instance.drawPanel(GameCanvas2.instance.graphics);
   }

   static void paintMachinesGame(boolean active) {
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      Graphics g;
      (g = GameEngine.instance.graphics).drawImage(GameCanvas2.instance.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      GameCanvas2.instance.paintSlots(g, 53, 0, 187, 320, active);
      // Dividing the clock by 6 slows the pulse. The result weights a blend between two fixed
      // colours, with 255 - pulse going to the first.
      int time = GameCanvas2.instance.getClockTime() / 6;
      int pulse = GameCanvas2.instance.cosScaled(time, 100) + 105;
      int color = GameEngine.instance.blendColor(6710886, 255 - pulse, 10013524, pulse);
      GameEngine.instance.drawBevels(g, color);
      GameEngine.instance.drawShadow(GameCanvas2.instance.selector.position);
      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.instance.processAll();
      GameEngine.instance.drawSelectedPiece();
      GameEngine.instance.drawBorderMarks();
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      GameEngine.instance.drawSpiral(g);
      GameEngine.instance.popTransform();
   }

   static void renderBackBuffer() {
      Graphics g = GameCanvas2.instance.graphics;
      GameEngine.setClip(g, 0, 0, 240, 320);
      int boundary = GameEngine.instance.chartTop;
      fillGradient(g, boundary - 26, 240, 0, 2263278, 13493499);
      GameEngine.instance.drawBackground(GameCanvas2.instance.graphics, false);
      GameEngine.instance.drawBoard(GameCanvas2.instance.graphics);
      GameEngine.instance.drawSidebar(GameCanvas2.instance.graphics);
      GameEngine.instance.drawButtons(GameCanvas2.instance.graphics);
      GameEngine.instance.drawLives(GameCanvas2.instance.graphics);
   }

   static void paintRatsGame(boolean active) {
      Graphics g = GameEngine.instance.graphics;
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      g.drawImage(GameCanvas2.instance.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (GameCanvas2.instance.flashLevel > 0) {
         // The blend weights flashLevel against 7 - flashLevel, so higher flash levels shift the
         // gradient's top colour toward the second colour.
         int color = GameEngine.instance.blendColor(2263278, 7 - GameCanvas2.instance.flashLevel, 15606323, GameCanvas2.instance.flashLevel);
         fillGradient(g, 240, 24, 217, color, 13493499);
      }

      GameCanvas2.instance.paintSlots(GameEngine.instance.graphics, 0, 0, GameEngine.instance.footerHeight, 320, false);
      // The right column ends exactly at x 240 and is one pixel narrower than the left.
      int rightX = 240 - GameEngine.instance.footerHeight + 1;
      GameCanvas2.instance.paintSlots(GameEngine.instance.graphics, rightX, 0, GameEngine.instance.footerHeight - 1, 320, active);
      GameCanvas2.instance.updateAim();
      GameEngine.instance.drawBoard();
      GameEngine.instance.drawCrosshair(g);
      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.instance.processAll();
      GameEngine.instance.drawSelectedPiece();
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      // Unary minus binds before the shift, so the image moves a quarter of the aim's offset from
      // x 120. aimX 200 gives 20, and aimX 40 gives -20.
      int sceneX = -(120 - GameCanvas2.instance.aimX) >> 2;
      int sceneY = GameCanvas2.instance.aimRow + GameCanvas2.instance.recoil;
      GameEngine.drawAnchored(g, 77, sceneX, sceneY, 240, 320, 0);
      GameEngine.instance.popTransform();
   }

   static void paintShelvesGame() {
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      Graphics g;
      (g = GameEngine.instance.graphics).drawImage(GameCanvas2.instance.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      GameEngine.instance.drawSpiral(g);
      int shade = GameCanvas2.instance.readBits(7) + 120;
      // The tint's brightness follows shade, which adds 120 to a readBits(7) value.
      GameEngine.instance.drawBevels(g, shade * 16711782 >> 8 & 16711935 | shade * 136 & 65280);
      GameEngine.setClip(g, 0, 0, 240, 320);
      g.setColor(4473924);

      // Each entry packs a depth in the high half and an x position in the low half.
      for (int i = 0; i < 4; i++) {
         // A zero entry is an empty slot and gets no shadow.
         if (GameCanvas2.instance.piecePositions[i] != 0) {
            int packed;
            int depth = (packed = GameCanvas2.instance.piecePositions[i]) >> 16;
            int x = packed & 65535;
            // Depth is clamped to 1..footerY, so the shadow grows from 10x5 to 26x13 pixels. At
            // half of footerY it is 18x9. footerY must be nonzero.
            int scale = GameEngine.min(GameEngine.max(1, depth), GameEngine.instance.footerY);
            int width = 10 + scale * 16 / GameEngine.instance.footerY;
            int height = 5 + scale * 8 / GameEngine.instance.footerY;
            g.fillArc(x - (width >> 1), GameEngine.instance.footerY + 20 - (height >> 1), width, height, 0, 360);
         }
      }

      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.updateAll();
      GameEngine.instance.processAll();
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      // The clip is reset after engine drawing so the screen-space layers below cover the whole
      // screen.
      GameEngine.setClip(g, 0, 0, 240, 320);
      GameEngine.instance.drawBackdrop(g);
      GameEngine.instance.drawLanes(g);
      GameEngine.instance.drawSelection(g);
      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.instance.drawSelectedPiece();
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      GameEngine.setClip(g, 0, 0, 240, 320);
      GameEngine.instance.popTransform();
   }

   static void paintDropsGame() {
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      Graphics g;
      (g = GameEngine.instance.graphics).drawImage(GameCanvas2.instance.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.translate(-GameCanvas2.instance.viewLeft, -GameCanvas2.instance.viewTop);
      GameEngine.updateAll();
      GameEngine.instance.processAll();
      GameEngine.instance.drawSelectedPiece();
      g.translate(GameCanvas2.instance.viewLeft, GameCanvas2.instance.viewTop);
      GameEngine.instance.popTransform();
   }

   static void drawGrid(Graphics g) {
      GameEngine.setClip(g, 0, 0, 240, 320);

      for (int row = 0; row <= 13; row++) {
         for (int column = 0; column <= 10; column++) {
            // An 11x14 grid of 24-pixel tiles covers 264x336, slightly more than the 240x320
            // screen.
            GameEngine.instance.drawFrame(g, 46, 24 * column, 24 * row);
         }
      }

      int y = 0;

      // y is incremented before use, so the panel column runs from y 24 to 320 at
      // getHigh(topLeftPos).
      do {
         GameEngine.instance
            .drawPanels(g, 30, 24, GameEngine.getHigh(GameEngine.instance.topLeftPos), y += 24, 7, 7, 13, 13);
      } while (y < 320);

      y = 0;

      do {
         y += 24;
         int x = GameEngine.getHigh(GameEngine.instance.topLeftPos);

         // Fills columns leftward in 24-pixel steps until x drops to 0 or below, so the last
         // column may start off screen.
         while (x > 0) {
            GameEngine.instance.drawPanels(g, 32, 24, x -= 24, y, 11, 11, 11, 11);
         }
      } while (y < 320);

      g.setColor(16772829);
      // Three 2-pixel dashed lines, itemHeight apart, with the middle one at x 119-120 so the set
      // is symmetric about the centre. Each dash is 12 px long and repeats every 48 px.
      int lineX = 120 - GameEngine.instance.itemHeight - 1;

      for (int line = 0; line < 3; line++) {
         int dashY = 5;

         while (true) {
            if (dashY >= 320) {
               break;
            }

            g.fillRect(lineX, dashY, 2, 12);
            dashY += 48;
         }

         lineX += GameEngine.instance.itemHeight;
      }
   }

   static void drawRoundResult() {
      GameEngine.instance.pushRowFrame(0, 0, 240, 320);
      String text;
      if (GameCanvas2.instance.fromDelivery) {
         text = GameCanvas2.textAt(148);
      } else if (GameCanvas2.instance.roundPassed) {
         text = GameCanvas2.textAt(121);
      } else {
         text = GameCanvas2.textAt(122);
      }

      int baseY = 160;
      int elapsed = GameCanvas2.instance.getElapsedTime();
      // For the first 1500 time units, angle runs 0 to 540 and the amplitude decays linearly from
      // 160 to 0. baseY is 160 minus the absolute cosScaled value, so the text bounces and settles
      // at 160.
      if (elapsed < 1500) {
         int angle = 540 * GameCanvas2.instance.getElapsedTime();
         angle /= 1500;
         int amplitude = 160 * (1500 - GameCanvas2.instance.getElapsedTime());
         amplitude = GameCanvas2.instance.cosScaled(angle, amplitude / 1500);
         baseY = 160 - GameCanvas2.absInt(amplitude);
      }

      Graphics g = GameEngine.instance.graphics;
      // Except after a delivery, the title is raised one font height to make room for the two
      // score lines.
      int titleY = baseY - (GameCanvas2.instance.fromDelivery ? 0 : GameCanvas2.instance.getFontHeight(0));
      instance.drawText(0, g, text, 120, titleY, Graphics.TOP | Graphics.HCENTER);
      if (!GameCanvas2.instance.fromDelivery) {
         text = GameCanvas2.textAt(151);
         TextBuilder.setBuffer(text);
         int start = GameCanvas2.instance.formatCash(GameCanvas2.instance.roundScore, GameCanvas2.instance.numberChars, false);
         StringBuffer buffer = GameCanvas2.instance.textBuffer;
         char[] digits = GameCanvas2.instance.numberChars;
         // formatCash writes digits right-aligned ending at index 11 and returns the first digit
         // index.
         text = String.valueOf(digits, start, 11 - start);
         // Fills placeholder {0} of string 151 with the formatted roundScore; the same steps
         // follow for passScore in string 152.
         TextBuilder.replacePlaceholder(buffer, 0, text);
         text = GameCanvas2.instance.textBuffer.toString();
         instance.drawText(0, g, text, 120, baseY, Graphics.TOP | Graphics.HCENTER);
         text = GameCanvas2.textAt(152);
         TextBuilder.setBuffer(text);
         start = GameCanvas2.instance.formatCash(GameCanvas2.instance.passScore, GameCanvas2.instance.numberChars, false);
         buffer = GameCanvas2.instance.textBuffer;
         digits = GameCanvas2.instance.numberChars;
         text = String.valueOf(digits, start, 11 - start);
         TextBuilder.replacePlaceholder(buffer, 0, text);
         text = GameCanvas2.instance.textBuffer.toString();
         instance.drawText(0, g, text, 120, baseY + GameCanvas2.instance.getFontHeight(0), Graphics.TOP | Graphics.HCENTER);
      }

      GameEngine.instance.popTransform();
   }
}
