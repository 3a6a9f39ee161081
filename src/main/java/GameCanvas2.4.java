import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 implements Runnable {
    static GameCanvas2 instance;

    // clip rectangles, six ints per pushed entry
    public int[] clipStack = new int[72];

    private boolean flagF;

    private int difficulty = 1;

    byte[][] chunks;

    int status;

    final ScrollingText[] scrollingTexts;

    int selectedIndex;

    boolean active;

    final int widthSetting;

    final int heightSetting;

    final long createdAt;

    Image image;

    boolean optionEnabled;

    boolean allUnlocked;

    private long frameStart, elapsed, elapsed2;

    private boolean[] busyFlags;

    protected final byte[] buffer;

    private int baseValue;

    private int[] queue2;

    char marker;

    private DataInputStream input;

    private int[] ids;

    private int bitShift;

    private byte dispatchRow1;

    int[] counts;

    int currentSlot;

    private String[] levelNames;

    /**
     * Slots 1, 48 and 56 keep their selection in MenuState. Other slots use the per-slot current
     * value.
     */
    public final int getValue() {
        switch (currentSlot) {
            case 1:
                return MenuState.mainMenuChoice;
            case 48:
                return MenuState.optionsChoice;
            case 56:
                return MenuState.levelChoice;
            default:
                return getCurrentValue();
        }
    }

    private void setValue(int value) {
        int previous = getValue();
        switch (currentSlot) {
            case 1:
                MenuState.mainMenuChoice = value;
                break;
            case 48:
                MenuState.optionsChoice = value;
                break;
            case 56:
                MenuState.levelChoice = value;
                break;
            default:
                setCurrentValue(value);
                break;
        }

        // Triggers run only when the stored value actually changes.
        if (value != previous)
            applyTriggers();
    }

    public final int getRowHeight() {
        switch (currentSlot) {
            case 1:
                return 2;
            case 48:
                return 6;
            case 56:
                // The level menu shows 3 fixed rows plus at most 6 level rows. When not all are
                // unlocked, it shows dispatchRow1 + 3.
                return 3 + min(instance.allUnlocked ? 6 : instance.dispatchRow1 + 3, 6);
            default:
                return baseValue;
        }
    }

    public final int getFlags(int index) {
        switch (currentSlot) {
            case 1:
            case 56:
                return 0;
            case 48:
                if (instance.busyFlags[index])
                    return 1073741825;
                return 0;
            default:
                GameCanvas2 canvas = instance;
                if (canvas.currentSlot == 32)
                    if (index < 2)
                        return 0x40000000 | index;
                    else if (index == 2)
                        return 1073741829;
                    else
                        return 0x40000000 | index - 1;
                // Indices beyond baseValue count as kind -128, so no flag is set and queue2 is not
                // read past the entry count.
                int kind = (canvas.baseValue < index) ? -128 : canvas.queue2[index];
                if (kind == 25)
                    return 268435456 | canvas.difficulty;
                if (kind == 26)
                    return 268435456 | (canvas.optionEnabled ? 1 : 0);
                return 0;
        }
    }

    public final String getLabel(int index) {
        switch (currentSlot) {
            case 1:
                return GameEngine.getMenuText(index);
            case 48:
                return getText(index + 45);
            case 56:
                return getText(index + 42);
            default:
                return Texts.strings[queue2[index] + 3];
        }
    }

    /**
     * Compares squared distances in long, so coordinate differences up to about 46340 cannot
     * overflow.
     */
    static boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        long r = radius;
        return dx * dx + dy * dy <= r * r;
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
        }
        return null;
    }

    public final void restart() {
        clearThread(3);
    }

    /**
     * The low byte of the tile must be 1. Bits 8-15 then index scrollingTexts.
     */
    final ScrollingText currentScrollingText() {
        int tile;
        if (((tile = tileAt(0, currentSlot, 2)) & 0xff) != 1)
            return null;
        return scrollingTexts[tile >> 8 & 0xff];
    }

    private static int writeIntLE(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        value >>= 8;
        buf[pos++] = (byte) value;
        value >>= 8;
        buf[pos++] = (byte) value;
        value >>= 8;
        buf[pos++] = (byte) value;
        return pos;
    }

    /**
     * Binary search over a fixed ascending table of 46 entries from 0 to 65536. The key is target
     * shifted left by 4. The search stops early once an entry lies within 572 of the key. If lo
     * meets hi first, it returns the last probe, which may not be the closest entry.
     */
    private int findBreakIndex(int target) {
        if (ids == null)
            ids = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340,
                    17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846,
                    36327, 37837,
                    39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536 };
        int key = target << 4;
        int lo = 0;
        int hi = ids.length - 1;
        int cur = (lo + hi) / 2;

        // binary search until an entry lies close enough to the key
        int val;
        // 572 is about half the first gap in the table (1144), so an entry counts as a match when
        // it is within roughly half a step.
        while (abs((val = ids[cur]) - key) >= 572) {
            if (val > key)
                hi = cur - 1;
            else
                lo = cur + 1;
            cur = (lo + hi) / 2;
            if (lo >= hi)
                break;
        }
        return cur;
    }

    final int tileAt(int layer, int row, int col) {
        // Layer data is stored row-major with counts[layer] columns per row.
        return levelData[layer][counts[layer] * row + col];
    }

    final int levelColumns(int i) {
        return levelData[i].length / counts[i];
    }

    int[][] levelData;

    // 20.12 fixed-point helpers
    static int toFixed(int value) {
        return value << 12;
    }

    /**
     * The product is widened to long before the shift back down, so intermediate results up to
     * 2^63 do not overflow.
     */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b >> 12);
    }

    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * Unlike fixedDiv, the shift stays in int, so num must fit in 19 bits plus sign.
     */
    final int fixedRatio(int num, int den) {
        int a = num << 12;
        return a / den;
    }

    /**
     * Newton iteration in 20.12 fixed point: next = (guess + value/guess) / 2, since 8192 is 2.0.
     * It starts at (value + 1) / 2 and stops when two guesses differ by less than 2 units, or
     * after 14 rounds. A zero guess would divide by zero.
     */
    final int fixedSqrt(int value) {
        int guess = fixedDiv(value + 4096, 8192);
        for (int i = 0; i < 14; i++) {
            int next = fixedDiv(guess + fixedDiv(value, guess), 8192);
            if (abs(guess - next) < 2)
                return next;
            guess = next;
        }
        return guess;
    }

    final void drawText(Graphics g, int leftPad, int topPad, String text, int start, short[] lengths, int lineIdx, int count,
            int a, int b, int bg) {
        int pos = start;
        int logicalLine = -1;
        for (int i = 0; i < count; i++) {
            short runLen = lengths[lineIdx + i];
            scanWrapMode(text, pos + runLen - 2);
            logicalLine = pickBreakWidth(logicalLine, text, pos, a, b);
            int depth;
            // clip to the innermost pushed rectangle, or to the whole screen
            int clip = rectClip((depth = GameEngine.canvas.clipDepth) < 6 ? packRect(0, 0, 240, 320)
                    : packRect(clipStack[depth - 6], clipStack[depth - 5], clipStack[depth - 2], clipStack[depth - 1]));
            GameEngine.canvas.drawTextRun(g, logicalLine, text, pos, runLen, 0, topPad, bg, isWrapKey(text, pos, runLen),
                    clip);
            topPad += getFontHeight(logicalLine);
            pos += runLen;
        }
    }

    /**
     * The first call (current < 0) scans backwards from start. A '{h}' tag before any '|' selects
     * a, otherwise b is used. Later calls keep the current width unless the previous character is
     * '|' (124), which starts a new section.
     */
    static int pickBreakWidth(int current, String text, int start, int a, int b) {
        if (current < 0) {
            int end = text.length() - start;
            if (end > 2) {
                char last = text.charAt(start + 1);
                char secondLast = text.charAt(start + 2);

                for (int i = start; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (c == '{') {
                        if (last == 'h' && secondLast == '}')
                            return a;
                    } else if (c == '|')
                        return b;
                    secondLast = last;
                    last = c;
                }
            }
            return b;
        } else {
            if (start > 0 && text.charAt(start - 1) != 124)
                return current;

            int end = text.length() - start;
            if (end > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h' && text.charAt(start + 2) == '}')
                return a;
            else
                return b;
        }
    }

    static int findTag(String text, char tag, int start, int end) {
        for (int p = text.indexOf('{', start); p >= start && p < end - 2; p = text.indexOf('{', p + 3)) {
            if (text.charAt(p + 1) == tag && text.charAt(p + 2) == '}')
                return p;
        }
        return -1;
    }

    final int layoutLines(int a, int b, String text, int widthA, int widthB) {
        int total = 0;
        int pos = 0;
        int n = 0;
        int logicalLine = -1;

        // Fills at most 20 line lengths, stopping once the height reaches b or the text runs out.
        // Unused entries are set to -1.
        while (n < 20 && pos < text.length() && total < b) {
            logicalLine = pickBreakWidth(logicalLine, text, pos, widthA, widthB);
            int h = getFontHeight(logicalLine);
            lineLengths[n] = (short) measureLine(logicalLine, a, text, pos);
            total += h;
            pos += lineLengths[n];
            n++;
        }
        for (; n < 20; n++) {
            lineLengths[n] = -1;
        }
        return total;
    }

    short[] lineLengths;

    /**
     * Looks only at texts recorded by measureLine, which holds up to 20 entries filled in order,
     * so the first null ends the search.
     */
    final boolean isWrapKey(String text, int pos, int len) {
        if (levelNames == null)
            return false;

        for (int i = 0; i < 20; i++) {
            if (levelNames[i] == null)
                return false;
            else if (levelNames[i].equals(text)) {
                int key = text.indexOf('_', pos);
                if (key >= 0 && key < pos + len)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    final int measureLine(int i, int width, String text, int off) {
        int textLen = text.length();
        if (textLen < 1 || off >= textLen)
            return 0;

        int nextString = 0;
        int j = off;
        char c = ' ';

        // An active '{i}' marker indents the line by one 24-pixel tab stop.
        scanWrapMode(text, off - 2);
        int totalWidth = 'i' == marker ? 24 : 0;
        int lastBreak = -1;
        while (nextString == 0 && totalWidth < width && j < textLen) {
            c = text.charAt(j);
            if (c == '{') {
                for (j++; c != '}' && j < textLen; j++) {
                    c = text.charAt(j);
                    // A 't' inside braces advances to the next multiple of 24. For example, 30
                    // becomes 48.
                    if (c == 't')
                        totalWidth = (totalWidth / 24 + 1) * 24;
                }
                if (j < textLen) {
                    c = text.charAt(j);
                    totalWidth += charWidth2(i, c);
                }
            } else
                totalWidth += charWidth2(i, c);

            if (c != ' ' && c != '\t') {
                if (c == '-' && totalWidth < width) {
                    lastBreak = j;
                    j++;
                    continue;
                }
                // An underscore is a break point that takes no width. The text is recorded once in
                // levelNames so isWrapKey can find it later.
                if (c == '_' && totalWidth < width) {
                    lastBreak = j;
                    if (levelNames == null)
                        levelNames = new String[20];
                    for (int k = 0; k < 20; k++) {
                        if (levelNames[k] == null) {
                            levelNames[k] = text;
                            break;
                        }
                        if (levelNames[k].equals(text)) {
                            break;
                        }
                    }
                    j++;
                    totalWidth -= charWidth2(i, c);
                    continue;
                }
                if (c == '|') {
                    nextString = 1;
                    j++;
                } else if (0 < totalWidth && totalWidth < width) {
                    j++;
                }
                continue;
            }

            // A space before a digit is a break point only if the character before the space is
            // not a digit, so numbers like "1 000" stay on one line. A space before ':', '?' or
            // '!' is never a break point.
            if (j < textLen - 1) {
                char c2 = text.charAt(j + 1);
                if (c2 >= '0' && c2 <= '9') {
                    if (j > 0) {
                        char c3 = text.charAt(j - 1);
                        if (c3 < '0' || c3 > '9')
                            lastBreak = j;
                    }
                } else if (c2 != ':' && c2 != '?' && c2 != '!') {
                    lastBreak = j;
                }
            } else {
                lastBreak = j;
            }
            j++;
        }
        // When the width runs out, trailing blanks are consumed into this line. Otherwise the line
        // is cut just after the last break point.
        if (nextString == 0 && j < textLen) {
            c = text.charAt(j);
            if (c == ' ' || c == '\t') {
                while ((c == ' ' || c == '\t') && j < textLen) {
                    c = text.charAt(j);
                    j++;
                }
                return j - off;
            }
            if (lastBreak > -1)
                j = lastBreak + 1;
        }
        return j - off;
    }

    /**
     * Scans backwards for the nearest '{l}', '{c}' or '{i}' tag. A '|' (124) or reaching the start
     * clears the marker.
     */
    private void scanWrapMode(String text, int end) {
        for (int i = end; i >= 0; i--) {
            if (text.charAt(i) == 124) {
                marker = 0;
                return;
            }
            char c;
            if ((c = text.charAt(i)) == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char m;
                if ((m = text.charAt(i - 1)) == 'l' || m == 'c' || m == 'i') {
                    marker = m;
                    return;
                }
            }
        }

        marker = 0;
    }

    private int[] crcTable;

    private static ScrollingText createFont() {
        ScrollingText lf;
        (lf = new ScrollingText(0)).wordWrap = true;
        return lf;
    }

    private int encodePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int orientation,
            boolean alpha) {

        // PNG signature
        int pos = writeIntBE(out, 0, -1991225785);
        pos = writeIntBE(out, pos, 218765834);
        pos = writeIntBE(out, pos, 13);
        int chunkPos = pos;
        pos = writeIntBE(out, pos, 1229472850);
        pos = writeIntBE(out, pos, width);
        pos = writeIntBE(out, pos, height);
        // bit depth 8, indexed colour, default compression and filter
        pos = writeIntBE(out, pos, 134414336);
        out[pos++] = 0;
        int len = (int) crc32(out, chunkPos, pos - chunkPos);
        pos = writeIntBE(out, pos, len);
        // The PLTE length is the palette byte count, three bytes per entry.
        pos = writeIntBE(out, pos, palette.length);
        chunkPos = pos;
        pos = writeIntBE(out, pos, 1347179589);
        for (int i = 0; i < palette.length; i++)
            out[pos++] = palette[i];
        len = (int) crc32(out, chunkPos, pos - chunkPos);
        pos = writeIntBE(out, pos, len);
        // tRNS holds one alpha byte, so only palette entry 0 gets transparency.
        pos = writeIntBE(out, pos, 1);
        chunkPos = pos;
        pos = writeIntBE(out, pos, 1951551059);
        // palette entry 0 is fully transparent
        out[pos++] = 0;
        len = (int) crc32(out, chunkPos, pos - chunkPos);
        pos = writeIntBE(out, pos, len);
        byte[] data;

        // Bits 0-1 pick a quarter-turn rotation, bit 3 flips vertically and bit 2 flips
        // horizontally, applied in that order on a copy. Rotations index data with width as the
        // stride, so only square images keep their layout.
        if (orientation != 0) {
            data = new byte[width * height];
            switch (orientation & 0x3) {
                case 0:
                    System.arraycopy(pixels, 0, data, 0, width * height);
                    break;
                case 1:
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            data[(height - j - 1) * width + i] = pixels[i * width + j];
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            data[(height - i - 1) * width + (width - j - 1)] = pixels[i * width + j];
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            data[j * width + (width - i - 1)] = pixels[i * width + j];
                        }
                    }
                    break;
            }
            if ((orientation & 0x8) != 0) {
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height / 2; j++) {
                        int i1 = j * width + i;
                        int i2 = (height - j - 1) * width + i;
                        byte tmp = data[i1];
                        data[i1] = data[i2];
                        data[i2] = tmp;
                    }
                }
            }
            if ((orientation & 0x4) != 0) {
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width / 2; j++) {
                        int i1 = i * width + j;
                        int i2 = i * width + width - j - 1;
                        byte tmp = data[i1];
                        data[i1] = data[i2];
                        data[i2] = tmp;
                    }
                }
            }

        } else {
            data = pixels;
        }

        // Stored length is the pixel bytes plus one filter byte per row. A single stored deflate
        // block holds at most 65535 bytes, so width * height + height must stay within that.
        len = data.length + height;
        // IDAT data length adds 2 zlib header bytes, 5 stored-block header bytes and 4 Adler-32
        // bytes, giving 11.
        pos = writeIntBE(out, pos, len + 11);
        chunkPos = pos;
        pos = writeIntBE(out, pos, 1229209940);
        // zlib header followed by a single stored block
        out[pos++] = 120;
        out[pos++] = -38;
        // Block header byte 1 marks this as the final block, stored with no compression. LEN
        // follows little-endian, then NLEN, its ones' complement.
        out[pos++] = (byte) 1;
        out[pos++] = (byte) len;
        out[pos++] = (byte) (len >>> 8);
        out[pos++] = (byte) ((len ^ 0xFFFF) & 0xFF);
        out[pos++] = (byte) (len >>> 8 ^ 0xFF);
        int zlibStart = pos;

        for (int i = 0; i < height; i++) {
            // Filter type 0 (none) comes before each row.
            out[pos++] = (byte) 0;
            System.arraycopy(data, i * width, out, pos, width);
            pos += width;
        }

        // Adler-32 checksum of the stored data
        int s1 = 1;
        int s2 = 0;
        for (int remain = pos - zlibStart, idx = zlibStart; remain > 0;) {
            // 5552 is the largest run of bytes that cannot overflow s2 before the modulo is taken.
            int blockLen = (remain > 5552 ? 5552 : remain);
            remain -= blockLen;
            for (int i = 0; i < blockLen; i++) {
                s1 += out[idx++] & 0xFF;
                s2 += s1;
            }
            s1 = s1 % 65521;
            s2 = s2 % 65521;
        }
        pos = writeIntBE(out, pos, (s2 << 16 | s1));

        len = (int) crc32(out, chunkPos, pos - chunkPos);
        pos = writeIntBE(out, pos, len);
        pos = writeIntBE(out, pos, 0);
        chunkPos = pos;
        pos = writeIntBE(out, pos, 1229278788);
        len = (int) crc32(out, chunkPos, pos - chunkPos);
        pos = writeIntBE(out, pos, len);

        return pos;
    }

    private static int writeIntBE(byte[] out, int pos, int value) {
        out[pos++] = (byte) (value >> 24);
        out[pos++] = (byte) (value >>> 16);
        out[pos++] = (byte) (value >>> 8);
        out[pos++] = (byte) value;
        return pos;
    }

    /**
     * Standard CRC-32 using the reflected polynomial. The table is built lazily on the first call
     * and reused. The result is returned as an unsigned value in a long.
     */
    private long crc32(byte[] data, int off, int len) {
        int c = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int entry = n;
                for (int k = 7; k >= 0; k--) {
                    if ((entry & 1) != 0) {
                        entry = 0xEDB88320 ^ (entry >>> 1);
                    } else {
                        entry = entry >>> 1;
                    }
                }
                crcTable[n] = entry;
            }
        }
        while (--len >= 0) {
            int value = data[off++];
            // A sign-extended byte is harmless here, because the & 0xff after the xor keeps only
            // the low 8 bits.
            c = crcTable[(c ^ value) & 0xff] ^ c >>> 8;
        }
        return ~c & 0xffffffffL;
    }
}
