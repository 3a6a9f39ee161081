import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    public static GameEngine instance = new GameEngine();

    private int focusIndex;
    private int secondaryIndex;
    protected int frameBase;
    public int displayState;
    private int[] cellHeights;
    private String[] labels;

    private void showStatus() {
        TextBuilder.setBuffer(GameCanvas2.loadString(0x96));

        int start = GameCanvas2.instance.formatNumber(GameCanvas2.instance.timeLimit, GameCanvas2.instance.charBuffer, false);

        // The formatted digits sit in charBuffer[start..10], so the length is 0xb - start.
        TextBuilder.replacePlaceholder(GameCanvas2.instance.buffer2, 0, String.valueOf(GameCanvas2.instance.charBuffer, start, 0xb - start));

        // Copy the time text out now, because the next setBuffer reuses buffer2 and would
        // overwrite it.
        String before = GameCanvas2.instance.buffer2.toString();

        TextBuilder.setBuffer(GameCanvas2.loadString(0x95));

        TextBuilder.replacePlaceholder(GameCanvas2.instance.buffer2, 0, String.valueOf(GameCanvas2.instance.levelIndex + 1));

        drawMessage(GameCanvas2.instance.buffer2.toString(), before, 3000);
    }

    /* ================================================================== *
     *  Card drawing
     *
     *  Each card is drawn as a filled rect + darker inner panel + two
     *  1x1 dots at the top corners of the panel.  The color is supplied
     *  by the caller.
     * ================================================================== */

    private static void drawCard(Graphics graphics, int col, int row, int color) {

        // Columns are 42 pixels apart and rows 83, so col 1, row 0 gives x = 84, y = 52.
        int x = 0x28 + (col * 0x2a) + 2, y = 0x34 + (row * 0x53), w = 0x1b, h = 0x28;
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, w, h);

        // inner darker panel
        graphics.setColor((color & 0xfefefe) >> 1);
        // The 0xfefefe mask halves each channel without a low bit spilling into the next one:
        // 0x010000 becomes 0, not 0x008000.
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

    static int getElapsedTicks() {
        return ElapsedTimer.nextRandom();
    }

    private static long packCoords(int x, int y) {
        // Masking y stops a negative y from sign-extending over x in the high word.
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

    static void drawFrame(Graphics graphics, int index, int x, int y, int anchor) {
        GameCanvas2.instance.drawFrame(graphics, index, GameCanvas2.instance.chunks[index], x, y, anchor);

    }

    // Flag bits in byte 2 of the chunk select whether the full or half offset is applied on each axis.
    static void drawAnchored(Graphics graphics, int index, int baseX, int baseY, int offsetX, int offsetY, int anchor) {
        byte[] chunk = GameCanvas2.instance.chunks[index];
        byte flags = chunk[2];
        // The full offset (bits 8 and 0x20) wins over the half offset (bits 1 and 2) when both are
        // set.
        if ((flags & 8) > 0) baseX += offsetX;
        else if ((flags & 1) > 0) baseX += offsetX >> 1;

        if ((flags & 0x20) > 0) baseY += offsetY;
        else if ((flags & 2) > 0) baseY += offsetY >> 1;

        GameCanvas2.instance.drawFrame(graphics, index, GameCanvas2.instance.chunks[index], baseX, baseY, anchor);
    }

}
