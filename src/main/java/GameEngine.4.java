import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    public static GameEngine instance = new GameEngine();

    private int clipW;
	private int focusIndex;
	
	protected int width;
	protected int height;

	private String[] labels;

    public int count;

    final int baseX;
    final int capacity;
    final int cellStep;
    final int baseY2;
    final int bottomY2;

    protected Graphics graphics;

    /**
     * Tiles use bits 0-2 for type, bit 3 as a flag and bits 4-11 as row. Slots are laid out four
     * per row: index 6 is column 2 (6 & 3) on row 1 (6 >> 2).
     */
    final void drawBoard() {
        Graphics graphics = this.graphics;
        int index;
        for (index = 0; index < GameCanvas2.instance.slots.length; index++) {
            int tile;
            if ((tile = GameCanvas2.instance.slots[index]) == 0) {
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
            // Flagged type-3 tiles are not drawn while the low two bits of their row are 2 or 3.
            if ((tile & 8) != 0 && type == 3 && (row & 3) > 1) {
                continue;
            }
            int offset = GameCanvas2.instance.getSlotOffset(index);
            int x = baseX + capacity + cellStep * (index & 3) + 2;
            // A type-2 tile is shifted down 2 pixels on the current row and 1 pixel on the row
            // after it.
            if (type == 2 && row == GameCanvas2.instance.currentRow) {
                offset += 2;
            } else if (type == 2 && row == GameCanvas2.instance.currentRow + 1) {
                offset++;
            }
            // Each tile is clipped to an 84-pixel band centred on its cell row. The clip is
            // restored afterwards so it does not carry over to the next tile.
            saveClip(graphics);
            clipRect(graphics, 0, baseY2 + bottomY2 * (index >> 2) - 42, 240, 84);
            drawAnchored(graphics, icon, x, offset, 29, 42, 0);
            if (type != 3) {
                if ((tile & 8) != 0) {
                    offset += GameCanvas2.instance.waveOffset(110 + (row - 30) * 10, 37);
                }
                drawAnchored(graphics, 72, x, offset, 29, 42, 0);
            }
            restoreClip(graphics);
        }
        // A hoverSlot of -1 means no slot is highlighted.
        if (GameCanvas2.instance.hoverSlot != -1) {
            index = GameCanvas2.instance.hoverSlot;
            drawButton(graphics, baseX + capacity + cellStep * (index & 3) + 2, baseY2 + bottomY2 * (index >> 2), 29, 42, 30);
        }
    }

    // The x and y offsets for each of the 8 directions are packed as 4-bit values in the two constants.
    private void drawCornerMarks(Graphics graphics, int x, int y, int shapeA, int shapeB) {
        // The nibble read is biased by one, so it yields offsets from -1 to 14. Shape A's offset
        // is subtracted and shape B's is added.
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
        boolean steep = GameCanvas2.abs(y1 - y3) > GameCanvas2.abs(x1 - x3);
        int temp;
        // Swapping the axes keeps the loop on the longer axis. After the swap, i is the original y
        // and cur is the original x.
        if (steep) {
            temp = x3;
            x3 = y3;
            y3 = temp;
            temp = x1;
            x1 = y1;
            y1 = temp;
        }
        // Ordering the endpoints lets the loop always count upward.
        if (x3 > x1) {
            temp = x3;
            x3 = x1;
            x1 = temp;
            temp = y3;
            y3 = y1;
            y1 = temp;
        }
        int dx = x1 - x3;
        int dy = GameCanvas2.abs(y1 - y3);
        int px = 0;
        int inc = dy;
        int cur = y3;
        // Because last starts at 0, a starting cur of 0 is not counted as a change.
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
        for (int i = x3; i <= x1; i++) {
            if (steep) {
                if (last != cur) {
                    if (on != 0) {
                        if (GameCanvas2.abs(i - x1) > run) {
                            if (clipX <= cur && cur < clipX + clipWidth) {
                                graphics.drawRect(cur < cur + dir ? cur : cur + dir, i < y2 ? i : y2, 1, GameCanvas2.abs(i - y2));
                            }
                            run = 0;
                        } else if (clipX <= cur && cur <= clipX + clipWidth) {
                            drawLine(graphics, cur, i, cur, y2);
                        }
                    }
                    // Only every other change of cur is filled.
                    on = on == 0 ? 1 : 0;
                    last = cur;
                } else {
                    run++;
                }
                // The final step is always filled, whatever the on state.
                if (i == x1 && clipX <= cur && cur <= clipX + clipWidth) {
                    drawLine(graphics, cur, i, cur, y2);
                }
            } else {
                if (last != cur) {
                    if (on != 0) {
                        if (GameCanvas2.abs(i - x1) > run) {
                            if (clipY <= cur && cur < clipY + clipHeight) {
                                graphics.drawRect(i < x2 ? i : x2, cur < cur + dir ? cur : cur + dir, GameCanvas2.abs(i - x2), 1);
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
            px += inc;
            // Doubling the error means the minor axis steps once the error passes half of dx.
            if (px << 1 >= dx) {
                cur += dir;
                px -= dx;
            }
        }
    }

    private void drawConfirmDialog(Graphics graphics, int width, int height, boolean confirm) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (GameCanvas2.instance.endImage != null) {
            graphics.drawImage(GameCanvas2.instance.endImage, width >> 1, height >> 1, 3);
        }
        graphics.setColor(16746530);
        String[] labels = null;
        String left = null;
        String right = null;
        // Both branches show the same labels. Only the soft-key texts differ.
        if (confirm) {
            labels = this.labels;
            left = "\u786e\u5b9a";
            right = "\u8fd4\u56de";
        } else {
            labels = this.labels;
            left = "\u662f";
            right = "\u5426";
        }
        for (int i = 0; i < labels.length; i++) {
            // The labels form a centred column spaced 20 pixels apart. With 3 labels and a height
            // of 320, they sit at y 110, 130 and 150.
            graphics.drawString(labels[i], width >> 1, (height >> 1) - labels.length * 10 + i * 20 - 20, 17);
        }
        graphics.drawString(left, 2, height - 2, 36);
        graphics.drawString(right, width - 2, height - 2, 40);
    }

}
