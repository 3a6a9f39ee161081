import javax.microedition.lcdui.Graphics;

/**
 * Shared drawing helper. Apart from drawLanes, drawBackdrop and drawSelection, the methods draw on
 * the graphics field, so it must be set before they are called.
 */
public final class GameEngine {
    /** 共用實例 */
    public static GameEngine instance = new GameEngine();
    private int focusIndex;
    private int baseline;
    protected Graphics graphics;
    private boolean dirty;
    protected int width;
    protected int height;
    public int count;
    private byte[] barHeights;
    private int[] cellHeights;
    final int baseY;
    final int capacity;
    private final int centerX;
    private final int bottomY;
    private int frameCounter;
    private String[] labels;


    /**
     * 依各槽位的狀態更新並繪製移動中的方塊。
     * 狀態打包為：位 24–31 車道、位 20–23 跨度、位 16–19 移動型別、低 16 位步數；
     * 位置打包為 y << 16 | x。
     */
    public final void drawLanes(Graphics graphics) {
        saveClip(graphics);
        // Four slots. Each keeps a packed state in enemyX and a packed position in enemyY, and 0
        // means empty.
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.instance.enemyX[i] != 0) {
                int enemy = GameCanvas2.instance.enemyX[i];
                int packedAlive = enemy >>> 24;
                int packedLevel = enemy >> 20 & 15;
                int moveType = enemy >> 16 & 15;
                int moveStep = enemy & '\uffff';
                switch (moveType) {
                    case 1: {
                        int[] states = GameCanvas2.instance.enemyX;
                        // Steps 0 to 28 are the rise behind the row. Slot 3 is never drawn during
                        // these steps. The x offset reaches 58 at step 12: step 0 gives 34 and
                        // step 11 gives 56. Frames 1, 2 and 0 apply below 8, at 8 to 9, and from
                        // 10 on.
                        if (moveStep <= 28) {
                            if (i != 3) {
                                clipRect(graphics, 51, GameCanvas2.instance.rowY[i] - 22 - 3, 182, 29);
                                drawFrame(graphics, 84, 58 + (moveStep < 12 ? -(24 - (moveStep << 1)) : 0),
                                        GameCanvas2.instance.rowY[i],
                                        moveStep < 10 ? moveStep < 8 ? 1 : 2 : 0);
                                restoreClip(graphics);
                            }
                        } else if (moveStep < 31) {
                            if (i != 3) {
                                clipRect(graphics, 51, GameCanvas2.instance.rowY[i] - 22 - 3, 182, 29);
                                int rowTop = GameCanvas2.instance.rowY[i];
                                // Steps 29 and 30 settle the sprite 1px and then 2px below the
                                // row.
                                drawFrame(graphics, 84, 58, rowTop + (3 - (31 - moveStep)), 1);
                                restoreClip(graphics);
                            }
                        } else if (moveStep == 31) {
                            if (i != 3) {
                                clipRect(graphics, 51, GameCanvas2.instance.rowY[i] - 22 - 3, 182, 28);
                                drawFrame(graphics, 84, 58, GameCanvas2.instance.rowY[i], 0);
                                restoreClip(graphics);
                            }
                        } else if (moveStep <= (i + 1) * 13 + 31 + 10 + 3) {
                            boolean drawSprite = true;
                            boolean withClip = false;
                            if (moveStep <= 41) {
                                if (i == 3) {
                                    drawSprite = false;
                                }
                                withClip = true;
                                clipRect(graphics, 51, GameCanvas2.instance.rowY[i] - 45 - 3, 182, 51);
                            }
                            // 沿弧線從所在列飛向目標槽位
                            int progress = (moveStep - 31 << 8) / ((i + 1) * 13 + 10);
                            int targetX = 58 + (i + 1) * 172 / 5;
                            int x = 58 + ((targetX - 58) * GameCanvas2.instance.sineScaled(progress * 90 >> 8, 255) >> 8);
                            // y blends a straight line to baseY with a 17px arc above the row. The
                            // blend weight shifts from the arc to the line as progress grows.
                            int lineY = GameCanvas2.instance.rowY[i]
                                    + ((baseY - GameCanvas2.instance.rowY[i]) * progress >> 8);
                            int arcY = GameCanvas2.instance.rowY[i]
                                    + GameCanvas2.instance.cosineScaled(((256 - progress) * 180 >> 8) + 90, 17);
                            int y = arcY + ((lineY - arcY)
                                    * (255 - GameCanvas2.instance.sineScaled(90 + (progress * 90 >> 8), 255)) >> 8);
                            GameCanvas2.instance.enemyY[i] = y << 16 | x;
                            if (drawSprite) {
                                int frame;
                                // The sprite spins for the first (i+1)*8 steps, then holds frame
                                // 3.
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
                            // The catch window opens when the flight ends. Without a catch, the
                            // piece lingers 3 more steps (the bound checked above) and is then
                            // dropped as a miss.
                            if (moveStep >= (i + 1) * 13 + 31 + 10) {
                                if (GameCanvas2.instance.activeSlot == i) {
                                    // On a catch the piece leaves lane i+1 with span i+2. Slots 0
                                    // and 1 give sums 3 and 5, so they bounce on as type 2. Slots
                                    // 2 and 3 give 7 and 9, above 5, so they exit as type 3.
                                    packedAlive = i + 1;
                                    packedLevel = i + 2;
                                    if (packedAlive + packedLevel > 5) {
                                        GameCanvas2.instance.addPopup(
                                                packCoords(x * 49152 / 24 + GameCanvas2.instance.worldOffsetX,
                                                        y * 49152 / 24 + GameCanvas2.instance.worldOffsetY),
                                                GameCanvas2.instance.tableValue(14, 0, 0));
                                        moveType = 3;
                                    } else {
                                        GameCanvas2.instance.addPopup(
                                                packCoords(x * 49152 / 24 + GameCanvas2.instance.worldOffsetX,
                                                        y * 49152 / 24 + GameCanvas2.instance.worldOffsetY),
                                                GameCanvas2.instance.tableValue(14, 0, 1));
                                        moveType = 2;
                                    }
                                    GameCanvas2.instance.delay = GameCanvas2.instance.baseOffset;
                                    moveStep = 0;
                                } else if (moveStep >= (i + 1) * 13 + 31 + 10 + 3) {
                                    GameCanvas2.instance.addPopup(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.worldOffsetX,
                                                    y * 49152 / 24 + GameCanvas2.instance.worldOffsetY),
                                            -GameCanvas2.instance.tableValue(14, 0, 2));
                                    packedAlive = i + 1;
                                    enemy = 0;
                                    GameCanvas2.instance.enemyY[i] = 0;
                                    GameCanvas2 game = GameCanvas2.instance;
                                    GameCanvas2 curve = GameCanvas2.instance;
                                    // The last argument is the vertical change since the previous
                                    // step, recomputed with moveStep-1, so the dropped actor keeps
                                    // the piece's motion.
                                    Actor.spawnAt(game, x, y,
                                            y - (arcY + ((lineY - arcY) * (255 - curve.sineScaled(90
                                                    + ((moveStep - 31 - 1 << 8) / ((i + 1) * 13 + 10) * 90 >> 8),
                                                    255)) >> 8)));
                                }
                            }
                        } else {
                            GameCanvas2.instance.enemyY[i] = 0;
                            enemy = 0;
                        }
                        // Repack the state. Clearing enemy writes 0, which frees the slot. Every
                        // case must finish through this line so its changes persist.
                        states[i] = enemy != 0 ? packedAlive << 24 | packedLevel << 20 | moveType << 16 | moveStep : 0;
                        break;
                    }
                    case 2: {
                        int[] states = GameCanvas2.instance.enemyX;
                        if (moveStep <= 5 + packedLevel * 9 + 3) {
                            // 34 matches the lane spacing 172/5, so the horizontal travel is
                            // packedLevel lanes. The sine terms ease it from lane packedAlive to
                            // the landing lane.
                            int x = 58 + packedAlive * 34 + (GameCanvas2.instance.sineScaled(90
                                    + (180 - ((min(moveStep, 5 + packedLevel * 9) << 8) / (5 + packedLevel * 9) * 180 >> 8)),
                                    packedLevel * 34 >> 1)
                                    + (GameCanvas2.instance.sineScaled((moveStep << 8) / (5 + packedLevel * 9) * 90 >> 8,
                                            packedLevel * 34) - (packedLevel * 34 >> 1))
                                    >> 1) + (packedLevel * 34 >> 1);
                            int arcY = GameCanvas2.instance.cosineScaled(
                                    90 + (180 - ((moveStep << 8) / (5 + packedLevel * 9) * 180 >> 8)), packedLevel * 34 >> 1);
                            drawFrame(graphics, 83, x, baseY + arcY, 3);
                            GameCanvas2.instance.enemyY[i] = baseY + arcY << 16 | x;
                            // Type 2 hops packedLevel lanes over 5+packedLevel*9 steps. It is
                            // caught only if the active slot is the landing lane (activeSlot+1 ==
                            // packedAlive+packedLevel).
                            if (moveStep >= 5 + packedLevel * 9 && GameCanvas2.instance.activeSlot + 1 == packedAlive + packedLevel) {
                                packedAlive += packedLevel;
                                moveStep = 0;
                                // A landing lane above 4 is off the last slot, so the piece flies
                                // out as type 3 instead of bouncing again.
                                if (packedAlive > 4) {
                                    GameCanvas2.instance.addPopup(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.worldOffsetX,
                                                    (baseY + arcY) * 49152 / 24 + GameCanvas2.instance.worldOffsetY),
                                            GameCanvas2.instance.tableValue(14, 0, 0));
                                    moveType = 3;
                                } else {
                                    GameCanvas2.instance.addPopup(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.worldOffsetX,
                                                    (baseY + arcY) * 49152 / 24 + GameCanvas2.instance.worldOffsetY),
                                            GameCanvas2.instance.tableValue(14, 0, 1));
                                    moveType = 2;
                                }
                                GameCanvas2.instance.delay = GameCanvas2.instance.baseOffset;
                            } else if (moveStep == 5 + packedLevel * 9 + 3) {
                                packedAlive += packedLevel;
                                if (GameCanvas2.instance.activeSlot + 1 != packedAlive) {
                                    GameCanvas2.instance.addPopup(
                                            packCoords(x * 49152 / 24 + GameCanvas2.instance.worldOffsetX,
                                                    (baseY + arcY) * 49152 / 24 + GameCanvas2.instance.worldOffsetY),
                                            -GameCanvas2.instance.tableValue(14, 0, 3));
                                    GameCanvas2.instance.enemyY[i] = 0;
                                    enemy = 0;
                                    Actor.spawnAt(GameCanvas2.instance, x, baseY + arcY,
                                            GameCanvas2.instance.cosineScaled(270, packedLevel * 34 >> 1)
                                                    - GameCanvas2.instance.cosineScaled(261, packedLevel * 34 >> 1));
                                }
                            }
                        } else {
                            GameCanvas2.instance.enemyY[i] = 0;
                            enemy = 0;
                            int x = GameCanvas2.instance.sineScaled(270, packedLevel * 34 >> 1)
                                    + (GameCanvas2.instance.sineScaled(270, packedLevel * 34) - (packedLevel * 34 >> 1)) >> 1;
                            int arcY = GameCanvas2.instance.cosineScaled(270, packedLevel * 34 >> 1);
                            Actor.spawnAt(GameCanvas2.instance, x, baseY + arcY,
                                    arcY - GameCanvas2.instance.cosineScaled(261, packedLevel * 34 >> 1));
                        }
                        states[i] = enemy != 0 ? packedAlive << 24 | packedLevel << 20 | moveType << 16 | moveStep : 0;
                        break;
                    }
                    case 3: {
                        int[] states = GameCanvas2.instance.enemyX;
                        int x = 58 + packedAlive * 34 + (GameCanvas2.instance.sineScaled(90
                                + (180 - ((moveStep << 8) / (5 + packedLevel * 10) * 180 >> 8)), packedLevel * 34 >> 1)
                                + (GameCanvas2.instance.sineScaled((moveStep << 8) / (5 + packedLevel * 10) * 90 >> 8,
                                        packedLevel * 34) - (packedLevel * 34 >> 1)) >> 1)
                                + (packedLevel * 34 >> 1);
                        // 飛出螢幕右緣後清除
                        if (x - 17 >= 240) {
                            enemy = 0;
                            GameCanvas2.instance.enemyY[i] = 0;
                        } else {
                            int arcY = GameCanvas2.instance.cosineScaled(
                                    90 + (180 - ((moveStep << 8) / (5 + packedLevel * 10) * 180 >> 8)), packedLevel * 34 >> 1);
                            // This parses as ((4-moveStep)>>1)&3, so the frame changes every 2
                            // steps.
                            drawFrame(graphics, 83, x, baseY + arcY, 4 - moveStep >> 1 & 3);
                            GameCanvas2.instance.enemyY[i] = baseY + arcY << 16 | x;
                        }
                        states[i] = enemy != 0 ? packedAlive << 24 | packedLevel << 20 | moveType << 16 | moveStep : 0;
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
        graphics.setColor(0x444444);
        // The ellipse top is clamped so it never sits above baseY+20 plus the view offset.
        graphics.fillArc(x - (26 >> 1), max(y - (13 >> 1), baseY + 20 + GameCanvas2.instance.viewOffsetY), 26, 13, 0, 360);
    }

    /**
     * 逐行裁剪繪製四段方塊的升起效果
     */
    private void drawStack(int x, int y, int count) {
        Graphics graphics = this.graphics;
        int layerAFrame = GameCanvas2.instance.readBits(4) % 3;
        int baseAFrame = GameCanvas2.instance.readBits(4) % 6;
        int fillAFrame = GameCanvas2.instance.readBits(4) % 6;
        // The lid uses frames 3 to 5. The other layers are rerolled on every call.
        int lidAFrame = GameCanvas2.instance.readBits(4) % 3 + 3;
        // Maps count to rows: a count of 14 gives all 19 one-pixel rows.
        int visibleHalfUnits = count * 19 / 14;
        saveClip(graphics);
        // This is the per-row rise in 8.8 fixed point. It is 0 when all 19 rows show, so the stack
        // only drifts while partly raised.
        int progressStep = (19 - visibleHalfUnits << 8) / 9;
        int raisePy = y + 3 << 8;
        for (int i = 0; i < visibleHalfUnits; i++) {
            int sliceX = x;
            // Each pass clips to a single pixel row, moving up from y+2. The four parts sit at x,
            // x+10, x+18 and x+26.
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
        if (++GameCanvas2.instance.tickCount > 3) {
            GameCanvas2.instance.phaseA -= 30;
            if (GameCanvas2.instance.phaseA < 0) {
                GameCanvas2.instance.phaseA = 90;
                GameCanvas2.instance.startA = GameCanvas2.instance.targetA;
                GameCanvas2.instance.targetA = GameCanvas2.instance.readBits(7) % 6 + 9 << 8;
            }
            GameCanvas2.instance.phaseB -= 30;
            if (GameCanvas2.instance.phaseB < 0) {
                GameCanvas2.instance.phaseB = 90;
                GameCanvas2.instance.startB = GameCanvas2.instance.targetB;
                GameCanvas2.instance.targetB = GameCanvas2.instance.readBits(7) % 6 + 9 << 8;
            }
            GameCanvas2.instance.costs[GameCanvas2.instance.writeIndex] = (short) (GameCanvas2.instance.startA
                    + ((GameCanvas2.instance.targetA - GameCanvas2.instance.startA)
                    * GameCanvas2.instance.cosineScaled(GameCanvas2.instance.phaseA, 255) >> 8));
            GameCanvas2.instance.shades[GameCanvas2.instance.writeIndex] = (short) (GameCanvas2.instance.startB
                    + ((GameCanvas2.instance.targetB - GameCanvas2.instance.startB)
                    * GameCanvas2.instance.cosineScaled(GameCanvas2.instance.phaseB, 255) >> 8));
            // This is a ring buffer. The read below starts at the newest entry and walks backwards
            // with the same wrap.
            GameCanvas2.instance.writeIndex = (GameCanvas2.instance.writeIndex + 1) % GameCanvas2.instance.bufferSize;
            GameCanvas2.instance.tickCount = 0;
        }
        GameCanvas2.instance.animTick++;
        if (GameCanvas2.instance.animTick > 18) {
            GameCanvas2.instance.animTick = 0;
        }
        int top = bottomY;
        int got = GameCanvas2.wrapIndex((GameCanvas2.instance.writeIndex - 1) % GameCanvas2.instance.bufferSize);
        if (0 > got) got = GameCanvas2.instance.bufferSize - 1;
        // Strips are 4px tall and drawn upward from bottomY. Subtracting tickCount scrolls them
        // 1px per call between pushes.
        int rendered = top - GameCanvas2.instance.tickCount;
        int accy = 0;
        while (rendered + 4 > 0) {
            // Each older strip is widened by 50/256 px per side, so the band fans out toward the
            // top.
            accy += 50;
            int x2 = centerX - (GameCanvas2.instance.costs[got] + accy >> 8);
            int w = GameCanvas2.instance.costs[got] + GameCanvas2.instance.shades[got] + (accy << 1) >> 8;
            graphics.setColor(0x443344);
            graphics.fillRect(x2, rendered, w, 4);
            graphics.setColor(0x445555);
            // The inner band is inset 3px. Subtracting got&3 adds 0 to 3px of per-entry jitter to
            // its width.
            graphics.fillRect(x2 + 3, rendered, w - 7 - (got & 3), 4);
            rendered -= 4;
            if (0 > --got) got = GameCanvas2.instance.bufferSize - 1;
        }
        // 每次向上推進 18px，繪製 3 個橢圓
        int ayr = bottomY - GameCanvas2.instance.animTick;
        graphics.setColor(0x887788);
        while (ayr > 0) {
            ayr -= 18;
            int x3 = (bottomY - ayr) / 10 + 2;
            graphics.fillArc(centerX - x3 / 2,
                    ayr,
                    x3,
                    (bottomY - ayr) / 16 + 2,
                    0, 360);

            // 約 ~200/256
            graphics.fillArc(centerX - (x3 * 200 >> 8),
                    ayr + 1,
                    x3 * 160 >> 8,
                    (bottomY - ayr) / 20 + 2,
                    0, 360);

            // 約 ~160/256
            graphics.fillArc(centerX,
                    ayr + 1,
                    x3 * 160 >> 8,
                    (bottomY - ayr) / 20 + 2,
                    0, 360);
        }

        // 底部中央的動畫圖塊
        drawAnchored(graphics, 79, centerX - 11,
                bottomY - 7,
                240,
                320,
                frameCounter++);
    }

    /** 繪製滑動選中框和提示光效 */
    final void drawSelection(Graphics graphics) {
        // x is the active slot's centre minus 27, which is the left edge of the 55px box tested
        // below.
        int x = 58 + (GameCanvas2.instance.activeSlot + 1) * 172 / 5 - 27;
        int y = baseY + (GameCanvas2.instance.delay == GameCanvas2.instance.baseOffset - 1 ? 1 : 0);
        drawAnchored(graphics, 80, x, y, 240, 320, 0);
        drawAnchored(graphics, 81, x, y, 240, 320, 0);
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.instance.enemyY[i] != 0) {
                // The low 16 bits of the packed position are the piece's x.
                int iy = GameCanvas2.instance.enemyY[i] & '\uffff';
                if (iy + 4 > x && iy - 4 < x + 55) {
                    saveClip(graphics);
                    // A 10px strip around the piece, clamped to the 240px screen, so panel 82
                    // shows only where a piece crosses the box.
                    clipRect(graphics, iy - 4, 0, min(10, 240 - iy + 4), 320);
                    drawPanelAt(graphics, 82, x, y);
                    restoreClip(graphics);
                }
            }
        }
        // -1 means no slot is hovered.
        if (GameCanvas2.instance.hoverSlot != -1) {
            drawButton(this.graphics, 58 + (GameCanvas2.instance.hoverSlot + 1) * 172 / 5, baseY, 0, 0, 50);
        }
    }

    /** 繪製選中方塊（含扭動動畫） */
    final void drawPiece(long cell, int step, boolean showShadow, boolean fast, boolean lit) {
        int shadow = 0;
        if (showShadow) {
            // angle = frames*9: the fast path reaches 180 degrees and drops back down, while the
            // slow path stops at 90 and stays 10px up. The offset is never positive, because it
            // means lift.
            int animSpeed = min(GameCanvas2.instance.baseOffset - step, fast ? 20 : 10);
            shadow = -GameCanvas2.instance.sineScaled(animSpeed * 9, 10);
        }
        drawFrame(graphics, 55, GameCanvas2.fromFixed(GameCanvas2.toColumn(cell)),
                GameCanvas2.fromFixed(GameCanvas2.toRow(cell)) + shadow,
                shadow == 0 ? (lit ? 2 : 0) : (lit ? 3 : 1));
    }

    /** 繪製方塊陰影 */
    final void drawPieceShadow(long cell, int step, boolean showShadow, boolean fast) {
        int shadow = 0;
        if (showShadow) {
            int animSpeed = min(GameCanvas2.instance.baseOffset - step, fast ? 20 : 10);
            shadow = -GameCanvas2.instance.sineScaled(animSpeed * 9, 10);
        }
        graphics.setColor(0x444444);
        graphics.fillArc(GameCanvas2.fromFixed(GameCanvas2.toColumn(cell)) - (18 >> 1),
                GameCanvas2.fromFixed(GameCanvas2.toRow(cell)),
                (22 + shadow / 3),
                11 + shadow / 3,
                0, 360);
    }

    /** 繪製底部邊界方框裝飾 */
    final void drawBorderMarks() {
        Graphics graphics = this.graphics;
        drawPanelAt(graphics, 47, 15, 340);
        drawPanelAt(graphics, 47, 52, 360);
        drawPanelAt(graphics, 47, 20, 370);
        drawPanelAt(graphics, 47, 188, 380);
        drawPanelAt(graphics, 47, 223, 370);
    }

    /** 繪製車道背景軌道 */
    final void drawTrack(long cell, boolean shifted) {
        // 每 4 幀換一組動畫幀
        int frame = 1 + (GameCanvas2.instance.baseOffset / 4 & 0x3);
        if (shifted) {
            frame = 0;
        }
        drawFrame(graphics, 53, GameCanvas2.fromFixed(GameCanvas2.toColumn(cell)),
                GameCanvas2.fromFixed(GameCanvas2.toRow(cell)) - 10,
                frame);
    }

    /** 繪製格子陰影 */
    final void drawGroundShadow(long cell) {
        graphics.setColor(0x444444);
        graphics.fillArc(GameCanvas2.fromFixed(GameCanvas2.toColumn(cell)) - 12,
                GameCanvas2.fromFixed(GameCanvas2.toRow(cell)) + 3,
                26,
                10,
                0, 360);
    }

    /** 繪製隨步數伸縮的黑色遮罩條，步數達到 16 時回傳 true */
    final boolean fadeBar(int cx, int bottom, int step, boolean expand) {
        int h = GameCanvas2.scaleTo(16, step);
        if (!expand) {
            h = 16 - h;
        }
        graphics.setColor(0);
        graphics.fillRect(cx - (h / 2), bottom - 20, h, 20);
        // Completion depends only on step, so it is the same for expanding and shrinking bars.
        if (step >= 16) {
            return true;
        }
        return false;
    }

    /** 繪製當前選中的角色 */
    final void drawSelectedPiece() {
        // Only a main screen with subtype 3 is drawn here.
        if (GameCanvas2.instance.mainScreen != null && GameCanvas2.instance.mainScreen.subtype == 3) {
            int px = GameCanvas2.fromFixed(GameCanvas2.instance.mainScreen.pixelX);
            int py = GameCanvas2.fromFixed(GameCanvas2.instance.mainScreen.pixelY);
            drawMeter(GameCanvas2.instance.mainScreen, px, py);
        }
    }

    /** 在指定位置繪製角色（當前選中者除外） */
    final void drawAt(Actor actor, int x, int y) {
        // The main screen actor is skipped. drawSelectedPiece draws it when its subtype is 3.
        if (actor.equals(GameCanvas2.instance.mainScreen)) {
            return;
        }
        drawMeter(actor, x, y);
    }

    /** 在裁剪區域內繪製效果框 */
    final void drawOverlay(int x, int y) {
        saveClip(graphics);
        setClip(graphics, GameCanvas2.instance.centerX + 48, GameCanvas2.instance.viewOffsetY,
                192, 320);
        // Alternates frames 0 and 1 on every tick.
        drawFrame(graphics, 66, x, y, GameCanvas2.instance.baseOffset % 2);
        restoreClip(graphics);
    }
}
