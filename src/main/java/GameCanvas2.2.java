import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 implements Runnable {
    static GameCanvas2 instance;
    int frameBudgetMs = 100;
    protected final byte[] buffer;
    protected GameScreen display;
    protected Display midletDisplay;

    public int[] midiLengths = new int[]{1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576};
    int[] progress;
    private DataInputStream input;

    private int visibleMask;
    private int cursor2;
    private int rangeStart;
    private int rangeEnd;

    private boolean hasDrawn;
    private boolean drawing;
    private boolean flagX;
    private boolean flagY;
    private long cursorPos;
    private boolean flagZ;

    byte[][] chunks;
    byte[][] tileData;
    byte[][] layers;
    int paletteCount;
    Image[] frameImages;
    byte[] frameNeeded;
    int frameTotal;
    private boolean chunkPending;
    private int frameType;
    private int frameWidth;
    private int frameHeight;
    private int chunkLength;
    private byte[] mapFlags;
    private boolean flagB;
    Font[] fonts;
    private byte[][] shadowOffsets;
    private long lastTickTime;
    private long lastFrameTime;
    private int[] crcTable;
    int currentState;
    private int[] colBuffer;
    private int subState;
    private boolean suspended;
    private boolean resumePending;
    boolean running;

    Image backImage;
    Graphics graphics;

    private int pendingFlags;
    private int doneFlags;

    // Loads resources in time slices; returns true once everything is loaded and at least a second has passed.
    private boolean pumpLoad(int targetCell) {
        int cellIndex = 0;
        int cellStep = 1;
        int cellA = -1;
        int cellB = -1;
        int cellTarget = targetCell;
        GameCanvas2 self = this;
        long now = System.currentTimeMillis();
        // First call of a loading pass: this records the start time and turns the pending request
        // bits into work bits (1 game data, 2 saved state, 4 back buffer). progress[0] is the
        // total step count and progress[1] the completed count.
        if (!self.flagZ) {
            self.cursorPos = now;
            GameCanvas2 loader = instance;
            int count = 0;
            if ((loader.pendingFlags & 2) != 0) {
                loader.doneFlags |= 2;
                count++;
            }
            if ((loader.pendingFlags & 1) != 0) {
                loader.doneFlags |= 1;
                count++;
            }
            if (loader.backImage == null) {
                loader.doneFlags |= 4;
                count++;
            }
            loader.pendingFlags = 0;
            self.flagY = (count == 0);
            if (!self.flagY) {
                self.progress[0] = count;
                self.progress[1] = 0;
            }
            self.flagZ = true;
        }
        // A new mask, or any leftover range, restarts the per-frame bookkeeping. This call only
        // resets state and returns false; loading happens on later calls.
        if (cellTarget != self.visibleMask || -1 != self.rangeStart || -1 != self.rangeEnd) {
            self.visibleMask = cellTarget;
            self.rangeStart = -1;
            self.rangeEnd = -1;
            int pending = 0;
            if (self.flagY) {
                self.progress[0] = 0;
                self.progress[1] = 0;
            }
            for (int i = 0; i < self.frameTotal; i++) {
                self.frameNeeded[i] = 0;
            }
            // Only entries 5..92 can be active, because isFrameActive rejects indices 4 and below.
            // A frame is needed if any active entry references it.
            for (int i = 0; i < 93; i++) {
                if (self.isFrameActive(i)) {
                    int fc = self.getFrameCount(i);
                    for (int j = 0; j < fc; j++) {
                        int fi = self.getFrameIndex(i, j);
                        self.frameNeeded[fi] = 1;
                    }
                }
            }
            // Frames that are no longer needed are dropped so they can be collected. Needed frames
            // that are already loaded are kept, so pending counts only the missing ones.
            for (int i = 0; i < self.frameTotal; i++) {
                if (self.frameNeeded[i] == 0) {
                    self.frameImages[i] = null;
                } else if (self.frameImages[i] == null) {
                    pending++;
                }
            }
            // Loading restarts from frame 0. chunkPending makes loadNextImage skip the data of
            // unneeded groups.
            self.cursor2 = 0;
            self.chunkPending = true;
            self.drawing = (pending == 0);
            self.flagX = true;
            self.hasDrawn = true;
            self.progress[0] += pending;
            return false;
        }
        // The work steps run one after another while each one reports progress. The loop yields
        // once frameBudgetMs has passed since this call began, so a single call stays roughly
        // within one frame's time.
        if (!self.hasDrawn || !self.drawing || !self.flagX || !self.flagY) {
            while (true) {
                boolean changed = false;
                if (!self.drawing)                { self.drawing    = self.loadAllImages(); changed = true; }
                else if (!self.flagX)             { self.flagX      = true;                 changed = true; }
                else if (!self.hasDrawn)          { self.hasDrawn   = true;                 changed = true; }
                else if (!self.flagY) {
                    GameCanvas2 loader = instance;
                    if ((loader.doneFlags & 1) != 0) {
                        loader.loadGameData("gamedata");
                        loader.doneFlags &= ~1;
                        loader.progress[1]++;
                    } else if ((loader.doneFlags & 2) != 0) {
                        GameInit.instance.loadGameState();
                        loader.doneFlags &= ~2;
                        loader.progress[1]++;
                    } else if ((loader.doneFlags & 4) != 0) {
                        if (loader.backImage == null) {
                            loader.backImage = Image.createImage(264, 360);
                            loader.graphics  = loader.backImage.getGraphics();
                        }
                        loader.doneFlags &= ~4;
                        loader.progress[1]++;
                    }
                    // Each pass handles one work bit in the order 1, 2, 4. flagY becomes true only
                    // when no bits remain.
                    self.flagY = (loader.doneFlags == 0);
                    changed = true;
                }
                if (!changed) break;
                if (System.currentTimeMillis() - now >= (long) self.frameBudgetMs) return false;
            }
            return false;
        }
        // Even when everything is already loaded, the loading screen stays up at least 1000 ms
        // from the first call. The reset of flagZ lets the next load start fresh.
        if (now - self.cursorPos >= 1000L) {
            self.flagZ = false;
            return true;
        }
        return false;
    }

    final int loadResourceSize(String resourceName) {
        int bytesRead = 0;
        try {
            DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));
            // Reads at most 65080 bytes into the shared buffer. A missing resource or a read error
            // returns 0.
            bytesRead = GameCanvas2.readFully(data, this.buffer, 0, 65080);
            data.close();
        } catch (Exception resourceReadEx) {
        }
        return bytesRead;
    }

    private int loadHeader(String fileName, int bytesToRead, boolean append) {
        int bytesLoaded = 0;
        Object stream = null;

        try {
            DataInputStream dataStream = new DataInputStream(instance.getClass().getResourceAsStream(fileName));

            // The first unsigned short is the payload length, so up to 65535 bytes are read into
            // the shared buffer.
            bytesLoaded = dataStream.readUnsignedShort();

            if (bytesLoaded > 0) {
                GameCanvas2.readFully(dataStream, this.buffer, 0, bytesLoaded);
            }

            dataStream.close();
        } catch (Exception readEx) {
        }

        return bytesLoaded;
    }

    // Reads up to length bytes from the start of dest; returns the number of bytes read.
    static int readFully(DataInputStream stream, byte[] dest, int offset, int length) throws IOException {
        int total = 0;
        int count = 0;
        do {
            total += count;
            // Stops when the length is reached or read returns 0 or -1. A -1 is never added,
            // because the sum happens at the top of the next pass.
            count = stream.read(dest, total + 0, length - total);
        } while (total < length && count > 0);
        return total;
    }

    private boolean loadAllImages() {
        // Stops after the first frame actually loaded, so each call decodes at most one image
        // while skipping the unneeded frames.
        for (boolean loaded = false; this.cursor2 < this.frameTotal && !loaded; loaded = this.loadNextImage()) {
        }

        // After the last frame the stream is closed and the direction counts are derived. This
        // requires the first frame of every active entry to be loaded.
        if (this.cursor2 == this.frameTotal) {
            try {
                this.input.close();
            } catch (Exception closeEx) {
            }

            this.input = null;

            for (int index = 0; index < 93; ++index) {
                if (this.isFrameActive(index)) {
                    int frameCount = this.getFrameCount(index);
                    if (frameCount > 0) {
                        Image frameImage = this.getFrameImage(index, 0);
                        byte[] frameData_var = this.chunks[index];
                        // A header word of 7 means a tiled entry. Its direction count comes from
                        // the cells in the sheet, or from the frame count when the cell width is
                        // 0. Other entries have 4-byte frame records after a 9-byte header. For
                        // example, a word of 47 gives (47-7)/4 = 10 frames.
                        int fIPlusDelta = ((frameData_var[0] & 255) << 8 | frameData_var[1] & 255) - 7;
                        if (fIPlusDelta != 0) {
                            frameData_var[8] = (byte) (fIPlusDelta / 4);
                        } else {
                            int cellWidth = frameData_var[6] & 255;
                            int cellHeight = frameData_var[7] & 255;
                            // Example: a 64x32 sheet with 16x16 cells gives 4*2 = 8 cells.
                            int cellCount = cellWidth == 0 ? frameCount : frameImage.getWidth() / cellWidth * (frameImage.getHeight() / cellHeight);
                            frameData_var[8] = (byte) cellCount;
                        }
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean loadNextImage() {
        boolean loaded = false;
        Image frameImage = null;

        try {
            if (this.input == null) {
                this.input = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                this.input.skipBytes(5);
            }

            int frameFlags = this.getFrameFlags(this.cursor2);
            // A change in group flags from the previous frame means a new group in the /images
            // stream. If the previous group's data was never consumed, it is skipped here so the
            // stream stays aligned.
            if (this.cursor2 != 0 && frameFlags != this.getFrameFlags(this.cursor2 - 1)) {
                this.flagB = false;
                if (this.chunkPending) {
                    int imgLen;
                    this.frameType = this.input.readUnsignedByte();
                    // Type 2 groups store a width and height followed by width*height bytes. Other
                    // types store a 16-bit byte length.
                    if (this.frameType == 2) {
                        this.frameWidth = this.input.readUnsignedShort();
                        this.frameHeight = this.input.readUnsignedShort();
                        imgLen = this.frameWidth * this.frameHeight;
                    } else {
                        imgLen = this.input.readUnsignedShort();
                    }

                    this.input.skipBytes(imgLen);
                }

                this.chunkPending = true;
            }

            // Consecutive frames with the same group flags reuse the data already read, so the
            // stream is read only for the first loaded frame of a group.
            boolean hasPrev = this.hasPreviousFrame(frameFlags, this.cursor2);
            if (this.frameNeeded[this.cursor2] == 1 && this.frameImages[this.cursor2] == null) {
                this.chunkPending = false;

                if (!hasPrev) {
                    this.frameType = this.input.readUnsignedByte();
                }

                if (this.frameType == 2) {
                    int colorMode = (this.tileData[this.cursor2][0] & 255) << 8 | this.tileData[this.cursor2][1] & 255;
                    int paletteFlags = this.tileData[this.cursor2][2] & 255;
                    if (!hasPrev) {
                        this.frameWidth = this.input.readUnsignedShort();
                        this.frameHeight = this.input.readUnsignedShort();
                        this.mapFlags = new byte[this.frameWidth * this.frameHeight];
                        this.flagB = true;
                        GameCanvas2.readFully(this.input, this.mapFlags, 0, this.frameWidth * this.frameHeight);
                    }

                    // The high nibble of the flags byte selects a 1-based palette override. A
                    // value of 0, or one above paletteCount, keeps the palette chosen by
                    // colorMode. The nibble is then cleared before the flags are passed on.
                    byte[] palette = this.layers[colorMode];
                    byte highBits = (byte) (paletteFlags & 240);
                    if (highBits != 0) {
                        int k = (paletteFlags & 240) >> 4;
                        if (k > 0 && k <= this.paletteCount) {
                            palette = this.layers[k - 1];
                        }

                        paletteFlags &= -241;
                    }

                    int outLen = this.drawTileLength(this.buffer, this.mapFlags, this.frameWidth, this.frameHeight, palette, paletteFlags, true);
                    frameImage = Image.createImage(this.buffer, 0, outLen);
                }

                if (frameImage == null) {
                    int tileFlags = this.tileData[this.cursor2][2] & 255;
                    int paletteIndex = (tileFlags & 240) >> 4;
                    if (paletteIndex > 0 && paletteIndex <= this.paletteCount) {
                        frameImage = this.readPngImage(hasPrev, this.layers[paletteIndex - 1]);
                    } else {
                        if (!hasPrev) {
                            this.chunkLength = this.input.readUnsignedShort();
                            GameCanvas2.readFully(this.input, this.buffer, 0, this.chunkLength);
                            this.flagB = true;
                            this.mapFlags = null;
                        } else if (this.mapFlags != null) {
                            // Restores the saved chunk bytes at offset 41 before reuse. This
                            // undoes a palette substitution made for an earlier frame of the same
                            // group.
                            System.arraycopy(this.mapFlags, 0, this.buffer, 41, this.mapFlags.length);
                        }

                        frameImage = Image.createImage(this.buffer, 0, this.chunkLength);
                    }
                }

                loaded = true;
                ++this.progress[1];
                this.frameImages[this.cursor2] = frameImage;
            }
        } catch (Exception loadEx) {
        }

        ++this.cursor2;
        return loaded;
    }

    private boolean isFrameActive(int frameIndex) {
        boolean active = frameIndex > 4 && this.chunks[frameIndex] != null;
        if (active) {
            int flags = this.tileAt(6, frameIndex, 0);
            active = (flags & this.visibleMask) != 0 || this.rangeStart <= frameIndex && frameIndex <= this.rangeEnd;
        }

        return active;
    }

    private boolean hasPreviousFrame(int frameFlags, int frameIndex) {
        boolean hasPrev = false;
        // Recurses back through the group until it finds a loaded frame. Without flagB set, the
        // buffer holds no usable data.
        if (this.flagB && frameIndex > 0 && frameFlags == this.getFrameFlags(frameIndex - 1)) {
            hasPrev = this.frameImages[frameIndex - 1] != null ? true : this.hasPreviousFrame(frameFlags, frameIndex - 1);
        }

        return hasPrev;
    }

    private int getFrameFlags(int frameIndex) {
        byte[] data = this.tileData[frameIndex];
        return (data[3] & 255) << 8 | data[4] & 255;
    }

    private int getFrameCount(int frameIndex) {
        byte[] data = this.chunks[frameIndex];
        int offset = (data[0] & 255) << 8 | data[1] & 255;
        return (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    private int getFrameIndex(int frameIndex, int dirIndex) {
        byte[] data = this.chunks[frameIndex];
        int offset = (data[0] & 255) << 8 | data[1] & 255;
        int index = offset + 4 + (dirIndex << 1);
        return (data[index] & 255) << 8 | data[index + 1] & 255;
    }

    private Image getFrameImage(int frameIndex, int dirIndex) {
        int index = this.getFrameIndex(frameIndex, dirIndex);
        return this.frameImages[index];
    }

    // Replaces the PLTE chunk of the buffered PNG with the given palette and recomputes its CRC.
    private Image readPngImage(boolean hasPrev, byte[] palette) {
        try {
            if (!hasPrev) {
                this.chunkLength = this.input.readUnsignedShort();
                GameCanvas2.readFully(this.input, this.buffer, 0, this.chunkLength);
                this.flagB = true;
            }

            int offset = 8;
            // Walks the PNG chunk list starting after the 8-byte signature. Each chunk is a 4-byte
            // length, a 4-byte type, the data and a 4-byte CRC. The loop stops when the type at
            // offset+4 matches the end constant, so a buffer without that chunk would run past its
            // end.
            while (this.readInt32(offset + 4) != 1229278788) {
                int dirIndex = this.readInt32(offset);
                offset += 4;
                int val = this.readInt32(offset);
                offset += 4;
                if (val == 1347179589) {
                    if (!hasPrev) {
                        // The original chunk data plus its CRC is kept in mapFlags so that later
                        // frames sharing this buffer can restore it. The length is dirIndex, the
                        // chunk's data length.
                        this.mapFlags = new byte[dirIndex + 4];
                        System.arraycopy(this.buffer, offset, this.mapFlags, 0, dirIndex + 4);
                    }

                    // The palette must hold at least dirIndex bytes, or arraycopy throws and the
                    // frame is lost.
                    System.arraycopy(palette, 0, this.buffer, offset, dirIndex);
                    offset += dirIndex;
                    // The CRC covers the 4 type bytes plus the data, so it starts 4 bytes before
                    // the data. For a 48-byte palette that is 52 bytes.
                    int col = (int) this.crc32(this.buffer, offset - dirIndex - 4, dirIndex + 4);
                    // Stores the CRC big-endian in the 4 bytes right after the data, lowest byte
                    // last.
                    for (int i = 3; i >= 0; --i) {
                        this.buffer[offset + i] = (byte) col;
                        col >>>= 8;
                    }

                    offset += 4;
                } else {
                    offset += dirIndex + 4;
                }
            }

            return Image.createImage(this.buffer, 0, this.chunkLength);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    final void drawFrame(Graphics target, int list, byte[] view, int playerX, int playerY, int topX) {
        int x = playerX + view[4];
        int y = playerY + view[5];
        int dim_v7 = view[6] & 255;
        int dim_v3 = view[7] & 255;
        byte align = view[2];
        int dirs = view[8] & 255;
        if (dirs == 0) {
            return;
        }

        byte speedByte = view[3];
        // If the high bit of the speed byte is set, the low 7 bits are multiplied by 10. For
        // example, 0x85 gives 50 and 0x05 gives 5. A speed of 0 always shows frame 0.
        int speed = (speedByte & 128) != 0 ? (speedByte & 127) * 10 : speedByte & 127;
        int frame = speed > 0 ? topX / speed % dirs : 0;
        int transform = 0;
        int type = (view[0] & 255) << 8 | view[1] & 255;
        // For non-tiled entries, each frame record is 4 bytes: image index, transform, dx and dy.
        // The transform keeps its low nibble and bits above 7.
        if (type != 7) {
            transform = view[9 + (frame << 2) + 1] & -241;
            x += view[9 + (frame << 2) + 2];
            y += view[9 + (frame << 2) + 3];
            frame = view[9 + (frame << 2)];
        }

        if (dim_v7 == 0) {
            Image frameImage = this.getFrameImage(list, frame);
            if (transform != 0) {
                target.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, x, y, align);
            } else {
                target.drawImage(frameImage, x, y, align);
            }
        } else {
            // Anchor bits 8 and 1 shift by the full or half width; bits 32 and 2 do the same for
            // the height.
            if ((8 & align) > 0) {
                x -= dim_v7;
            } else if ((1 & align) > 0) {
                x -= dim_v7 / 2;
            }

            if ((32 & align) > 0) {
                y -= dim_v3;
            } else if ((2 & align) > 0) {
                y -= dim_v3 / 2;
            }

            // Odd transforms swap the axes, so width and height trade places.
            if (transform % 2 == 1) {
                int swap = dim_v7;
                dim_v7 = dim_v3;
                dim_v3 = swap;
            }

            Image tileImage;
            if ((tileImage = this.getFrameImage(list, 0)) != null) {
                GameEngine.drawTiled(target, x, y, dim_v7, dim_v3, tileImage, frame, transform);
            }
        }
    }

    private int readInt32(int offset) {
        int value = 0;

        for (int i = 0; i < 4; ++i) {
            value = value << 8 | this.buffer[offset++] & 255;
        }

        return value;
    }

    static Font getDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    private int charWidth2(int level, char ch) {
        return this.fonts[level].charWidth(ch);
    }

    final int stringWidth(int level, Object text) {
        return text instanceof String ? this.substringWidth2(1, text, 0, ((String) text).length()) : this.substringWidth2(1, text, 0, ((char[]) (char[]) text).length);
    }

    private int substringWidth2(int level, Object text, int offset, int len) {
        if (text instanceof String) {
            return this.fonts[level].substringWidth((String) text, 0, len);
        }
        return this.fonts[level].charsWidth((char[]) text, 0, len);
    }

    final int getBaseline(int level) {
        return this.fonts[level].getBaselinePosition();
    }

    final int getFontHeight(int level) {
        return this.fonts[level].getHeight();
    }

    final int drawText(int level, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        if (level == 1) {
            graphics.setColor(3438688);
        } else {
            graphics.setColor(0xffddaa);
        }
        Font font = this.fonts[level];
        graphics.setFont(font);

        // The vertical-center bit is turned into a top anchor, and y is moved up by half the font
        // height.
        if ((anchor & 2) != 0) {
            anchor = (anchor ^ 2) | 16;
            y -= this.getFontHeight(level) / 2;
        }
        int width;
        if (text instanceof String) {
            String str = (String) text;
            if (level == 0) {
                // This one label gets a single offset shadow and a different top color instead of
                // the outline.
                if (str.equals("更多游戏")) {
                    graphics.setColor(0xff8822);
                    graphics.drawSubstring(str, offset, length, x + 1, y + 1, anchor);
                    graphics.setColor(0xff0000);
                } else {
                    // Level 0 text is drawn once at each shadow offset in the current color, then
                    // once more on top in the highlight color.
                    for (int i = 0; i < this.shadowOffsets.length; i++) {
                        graphics.drawSubstring(str, offset, length, x + this.shadowOffsets[i][0], y + this.shadowOffsets[i][1], anchor);
                    }
                    graphics.setColor(0xff8822);
                }
            }
            graphics.drawSubstring(str, offset, length, x, y, anchor);
            width = font.substringWidth(str, offset, length);
        } else {
            char[] charArray = (char[]) (char[]) text;
            if (level == 0) {
                for (int i = 0; i < this.shadowOffsets.length; i++) {
                    graphics.drawChars(charArray, offset, length, x + this.shadowOffsets[i][0], y + this.shadowOffsets[i][1], anchor);
                }
                graphics.setColor(0xff8822);
            }
            graphics.drawChars(charArray, offset, length, x, y, anchor);
            width = font.charsWidth(charArray, offset, length);
        }
        return width;
    }
}
