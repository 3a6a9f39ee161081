import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameInit {

    public static GameInit instance = new GameInit();

    static void placePlayer(int index) {
        Game.world.player.placeAt(index, index,
            Game.world.spawnX[index], Game.world.spawnY[index],
            0, 0, 0, 0);
    }

    static void createActors() {
        // Both actor slots are always replaced with new objects, and the active count starts at 0.
        for(int idx = 1; idx >= 0; --idx) {
            Game.world.actors[idx] = new Player2(Game.world);
        }
        Game.world.activeUnits = 0;
    }

    private final void fastInitScreen() {
        Game.world.saveMoney = 0;
        Game.world.comboCount = 3;
        Game.world.lastTick = Game.world.tick;
        Game.world.attemptCount = 0;
        initPool();
        Game.world.spawnUnits();
        Game.world.playSequence();
        Game.world.levelWeight = Game.world.getWeight(Game.world.level);
    }

    public static void setupOrigin() {
        Game.world.originX = Game.toFixed(864);
        Game.world.originY = Game.toFixed(624);
        // The cursor starts a fixed 120 by 160 units away from the origin.
        int x = Game.world.originX + Game.toFixed(120);
        int y = Game.world.originY + Game.toFixed(160);
        Game.world.moveCursor(Game.toPosition(x, y));
        Game.world.updateViewport();
    }

    private static void initPool() {
        // The five units are created only once per world; later calls only refresh them.
        if(!Game.world.initialized) {
            for(int i = 0; i < 5; ++i) {
                Game.world.units[i] = new Effects(Game.world, -1);
            }

            Game.world.initialized = true;
        }

        Game.world.refreshUnits();
    }

    static void cleanupObjects() {
        // Once the 64 effects exist, later calls only flush the queue and leave the pool as it is.
        if(Game.world.buffersReady) {
            Game.world.flushQueue();
            return;
        }

        for(int i = 63; i >= 0; --i) {
            Game.world.effectPool[i] = new Effects(Game.world, i);
        }

        Game.world.effectCount = 0;
        Game.world.buffersReady = true;
    }

    static void initEff() {
        for(int i = 0; i < 15; ++i) {
            Game.world.msgTexts[i] = null;
        }

        Game.world.count = 0;
        Game.world.msgBase = -1;
        Game.world.armed = true;
    }

    static void initTable() {
        // The array is allocated only once; later calls refill it in place.
        if(Game.world.grid3d == null) {
            Game.world.grid3d = new long[4][16][8];
        }

        for(int table = 0; table < 4; ++table) {
            // Each table has 8 outline points: four corners, then the top and bottom midpoints,
            // then the right and left midpoints, all centered on the origin.
            int halfWidth = Game.world.tileAt(8, table, 1) / 2;
            int halfHeight = Game.world.tileAt(8, table, 0) / 2;
            Game.world.grid3d[table][0][0] = Game.toPosition(halfWidth, -halfHeight);
            Game.world.grid3d[table][0][1] = Game.toPosition(-halfWidth, -halfHeight);
            Game.world.grid3d[table][0][2] = Game.toPosition(-halfWidth, halfHeight);
            Game.world.grid3d[table][0][3] = Game.toPosition(halfWidth, halfHeight);
            Game.world.grid3d[table][0][4] = Game.toPosition(0, halfHeight);
            Game.world.grid3d[table][0][5] = Game.toPosition(0, -halfHeight);
            Game.world.grid3d[table][0][6] = Game.toPosition(halfWidth, 0);
            Game.world.grid3d[table][0][7] = Game.toPosition(-halfWidth, 0);

            // every further step is the base outline rotated by a quarter of -90 degrees more
            for(int step = 1; step < 16; ++step) {
                int angle = Game.angleAt(0, step * -90 / 4);

                for(int corner = 0; corner < 8; ++corner) {
                    Game.world.grid3d[table][step][corner] = Game.world.rotate(Game.world.grid3d[table][0][corner], angle);
                }
            }
        }
    }

    static void alphaChange() {
        Painter.instance.refresh();
    }

    static void createArray() {
        for(int i = 0; i < 4; ++i) {
            Game.world.blocks[i] = new Player2(Game.world);
        }

        Game.world.blockCount = 0;
    }

    static void fillArray() {
        for(int idx = 1; idx >= 0; --idx) {
            Game.world.items[idx] = new Tower(Game.world);
        }

        Game.world.itemCount = 0;
    }

    /**
     * Mode 0 starts a new game and saves it to "gamedata". Mode 1 loads "emmagf", resets the
     * player and its counter, and saves both records. Any other mode resumes from "emmagf".
     */
    final void loadLvl() {
        // Stats are created only the first time, when there is no player yet.
        if(Game.world.player == null) {
            Game.world.initStats();
        }

        Game.world.scoreBase = 0;
        Game.world.roundNumber = 0;
        Game.world.loadLevel();
        initEff();
        initScreen();
        initPool();
        Game.world.resetSmooth();
        if(Game.world.mode == 0) {
            Game.world.resetCounters();
            fastInitScreen();
            Game.world.gameLoaded = false;
            Game.world.saveGameData("gamedata");
        } else {
            if(Game.world.mode == 1) {
                Game.world.loadGameData("emmagf");
                if(Game.world.player.active) {
                    Game.world.player.reset();
                }

                // Only the counter for the current level is cleared.
                Game.world.counters[Game.world.level] = 0;
                // A lastLevel of 2 in the loaded data steps back one level before the screen is
                // rebuilt.
                if(Game.world.lastLevel == 2) {
                    Game.world.lastLevel = 4;
                    Game.world.level--;
                }

                fastInitScreen();
                Game.world.gameLoaded = true;
                Game.world.lastLevel = 1;
                Game.world.saveGameData("gamedata");
                Game.world.saveGameData("emmagf");
            } else {
                Game.world.loadGameData("emmagf");
                if(Game.world.unitCount == 0) {
                    Game.world.spawnUnit(false);
                }

                // States 2 and 3 rebuild the screen in full; any other state only replays the
                // sequence and recomputes the weight.
                if(Game.world.lastLevel != 2) {
                    if(Game.world.lastLevel != 3) {
                        Game.world.playSequence();
                        Game.world.levelWeight = Game.world.getWeight(Game.world.level);
                    } else {
                        fastInitScreen();
                    }
                } else {
                    fastInitScreen();
                }

                // This runs after the branch above, so state 2 still takes the full rebuild before
                // it is marked loaded and saved as state 4.
                if(Game.world.lastLevel == 2) {
                    Game.world.gameLoaded = true;
                    Game.world.lastLevel = 4;
                    Game.world.saveGameData("gamedata");
                    Game.world.saveGameData("emmagf");
                }
            }
        }

        Game.world.randomizeTable();
    }

    static void initScreen() {
        for(int i = 0; i < 3; ++i) {
            if(Game.world.effects[i] == null) {
                Game.world.effects[i] = new Effects(Game.world, -1);
                Game.world.effects[i].spriteId = 69;
                Game.world.effects[i].delay = 0;
            } else if(Game.world.effects[i] != null && Game.world.effects[i].active) {
                Game.world.effects[i].reset();
            }

            Game.world.effects[i].setOffset(0, 0);
        }

    }

    static void reset0() {
        int i = Game.world.enemyX.length;
        while(--i >= 0) {
            Game.world.enemyX[i] = 0;
        }

        Game.world.shotCount = 0;
        Game.world.hitCount = 0;
        int currentSlot = Game.findSlot(Game.fromFixed(Game.floorOf(Game.world.offsetY2)), Game.fromFixed(Game.ceilOf(Game.world.offsetY2)));
        int slot;

        // pick a slot that differs from both the previous and the current one
        do {
            slot = Game.world.randomBelow(12);
        } while(Game.world.lastSlot == slot || currentSlot == slot);

        Game.world.lastSlot = slot;
        Game.world.offsetU = Game.world.baseOffset;
        Game.world.offsetV = 1;
        Game.world.offsetW = 0;
    }

    static void acumulate() {
        if(Game.world.hasTrigger) {
            // Because the result has comboCount subtracted from it, movesLeft is set relative to
            // the current combo count.
            Game.world.movesLeft = Game.randomRange(5, Game.world.comboCount + (Game.world.randomBelow(3) + 1)) - Game.world.comboCount;
        } else {
            Game.world.movesLeft = 0;
        }

        Game.world.drainList();
        if(!Game.world.hasTrigger) {
            Game.world.levelIndex = 0;
        }

    }

    static void updatePlayer() {
        SceneRenderer.flushBackBuffer();
        Game.world.lastEvent = -1;
        Game.world.pendingScore = 0;
        Game.world.bonusCount = 0;
        Game.world.selectionKey = 0;
        Game.world.selectionRow = -1;
        Game.world.selectionDir = false;
        Game.world.hoverIndex = 0;
        Game.world.screen2 = Actor.newScreen(Game.world);
        Game.world.applyBonus();
    }

    static void scroll() {
        int i = Game.world.enemyX.length;
        while(--i >= 0) {
            Game.world.enemyX[i] = 0;
        }

        Game.world.gold = 1055531162992640L;
        Game.world.offsetY2 = 1055531162992640L;
        Game.world.shotCount = 0;
        SceneRenderer.drawHud();
    }

    static void tick() {
        SceneRenderer.renderBackBuffer();
        Game.world.hud = Actor.createHud(Game.world);
    }

    static void end0() {
        int i = Game.world.enemyX.length;
        while(--i >= 0) {
            Game.world.enemyX[i] = 0;
        }

        Game.world.graphics.setColor(13493499);
        Game.world.graphics.fillRect(0, 0, 264, 360);
        int stripeY = Game.world.readBits(4);
        Game.world.graphics.setColor(12303274);
        Painter.instance.drawStripe(Game.world.graphics, 0, 267, stripeY + 6);
        Game.world.graphics.setColor(8947831);
        Painter.instance.drawStripe(Game.world.graphics, 0, 267, stripeY);
        SceneRenderer.instance.drawBackdrop(Game.world.graphics, 240);
        Painter.instance.drawOverlay(Game.world.graphics);
    }

    static void heights() {
        // For a 240-pixel short side this gives (240 + 1 - 46) / 4 = 48 wave samples.
        Game.world.waveCount = (Game.minOf(320, 240) + 1 - 46) / 4;
        Game.world.costs = new short[Game.world.waveCount];
        Game.world.heights = new short[Game.world.waveCount];
        Game.world.phase = 0;
        Game.world.tickA = 0;
        Game.world.tickB = 0;
        Game.world.angleA = 0;
        Game.world.angleB = 45;
        Game.world.startA = 2048;
        Game.world.endA = 2816;
        Game.world.startB = 2048;
        Game.world.endB = 2816;
        SceneRenderer.renderBackBuffer();

        for(int w = 0; w < Game.world.waveCount; ++w) {
            // Each sample moves the angle down by 30; when it drops below 0 it wraps to 90 and a
            // new segment starts, so a segment spans four samples.
            Game.world.angleA -= 30;
            if(Game.world.angleA < 0) {
                Game.world.angleA = 90;
                Game.world.startA = Game.world.endA;
                // The new endpoint is (0..5 + 9) << 8, which lies between 2304 and 3584 in 8.8
                // fixed point. The previous endpoint becomes the start, so adjacent segments join
                // up.
                Game.world.endA = Game.world.readBits(7) % 6 + 9 << 8;
            }

            Game.world.angleB -= 30;
            if(Game.world.angleB < 0) {
                Game.world.angleB = 90;
                Game.world.startB = Game.world.endB;
                Game.world.endB = Game.world.readBits(7) % 6 + 9 << 8;
            }

            // The value is interpolated from start to end by scale(angle, 255) / 256.
            Game.world.costs[w] = (short)(Game.world.startA + ((Game.world.endA - Game.world.startA) * Game.world.scale(Game.world.angleA, 255) >> 8));
            Game.world.heights[w] = (short)(Game.world.startB + ((Game.world.endB - Game.world.startB) * Game.world.scale(Game.world.angleB, 255) >> 8));
        }

        Game.world.waveState = 3;
    }

    static void setupOverlay() {
        SceneRenderer.drawBase(Game.world.graphics);
        Game.world.overlay = Actor.createOverlay(Game.world);
    }

    static void updateOutfit() {
        Game.world.updateAll();
        Game.world.pendingScore = 0;
        Game.world.bonusCount = 0;
        Game.world.selectionKey = 0;
        Game.world.selectionRow = -1;
        Game.world.selectionDir = false;
        Game.world.hoverIndex = 0;
        Game.world.screen2.setState(0);
    }

    final void newLevel() {
        Game.world.updateAll();
        reset0();
    }

    static void loadNameTable() {
        Painter.instance.beginFrame(Game.world.graphics, true);
        Painter.instance.drawLayer(Game.world.graphics);
        Painter.instance.endFrame(Game.world.graphics);
        Actor.frameTick = 0;

        // Errors from closing the old screen are ignored, so the reference is still cleared below.
        try {
            if(Game.world.mainScreen != null) {
                Game.world.mainScreen.close();
            }
        } catch (Exception e) {
        }

        Game.world.mainScreen = null;
        Game.world.updateAll();
        Game.world.offsetZ = Game.world.tileAt(18, Game.world.levelIndex, 1);
        Game.world.offsetAA = Game.world.tileAt(18, Game.world.levelIndex, 2);
        Game.world.offsetAB = Game.world.tileAt(18, Game.world.levelIndex, 3);
        Game.world.gold2 = 0L;
        Game.world.elapsed = 0;
        long gameLevel = Actor.cellToX(Actor.mode);
        // Cells whose state is not 2 have their seed mixed with a fixed constant before it is
        // applied.
        if(Actor.getCellState(Actor.mode) != 2) {
            gameLevel = Game.mixSeed(gameLevel, GameConstants.seedD);
        }

        Game.world.hud.apply(gameLevel);
    }

    static void resetProgress() {
        int i = Game.world.enemyX.length;
        while(--i >= 0) {
            Game.world.enemyX[i] = 0;
        }

        Game.world.progress = 0;
        Game.world.progressTotal = 0;
        Game.world.progressStep = 0;
        // The speeds are table values times 16 / 10; a value of 5 gives 8.
        Game.world.speedLow = (Game.world.tileAt(19, Game.world.levelIndex, 1) << 4) / 10;
        Game.world.speedMid = (Game.world.tileAt(19, Game.world.levelIndex, 2) << 4) / 10;
        Game.world.speedHigh = (Game.world.tileAt(19, Game.world.levelIndex, 3) << 4) / 10;
        // The limit draws on three quarters of speedMid, halved, added to 30.
        Game.world.speedLimit = Game.randomRange(32, 30 + ((Game.world.speedMid >> 1) + (Game.world.speedMid >> 2) >> 1));
    }

    static void resetEnemies() {
        Game.world.updateAll();
        Game.world.tickB = -2;

        for(int i = 0; i < 4; ++i) {
            Game.world.enemyX[i] = 0;
            Game.world.enemyY[i] = 0;
            Game.world.enemyState[i] = 0;
        }

        Game.world.roundLimit = Game.world.tileAt(15, Game.world.levelIndex, 1);
        Game.world.setScreen(28);
    }

    static void resetActors() {
        Game.world.lastEvent = -1;
        Game.world.updateAll();
        Actor.scrollX = 0;
        Actor.scrollY = 0;
        Actor.resetSlot(Game.world, 0);
        Actor.resetSlot(Game.world, 1);
        Actor.resetSlot(Game.world, 2);
        Actor.difficulty = (byte)Game.world.tileAt(17, Game.world.levelIndex, 2);
        Game.world.overlay.clear();
        Game.world.overlay.setVisible(true);
        Game.world.hoverIndex = 0;
    }

    static final void initDisplay() {
        // If the loader fails, the display and canvas are still set up.
        try {
            Game.world.loader = new Loader(Game.world.sourceName, Game.world.sourceType);
            if(Game.world.loader != null) {
                Loader.start(0);
            }
        } catch (Exception e) {
        }

        Game.world.display = Display.getDisplay(Game.world.midlet);
        Game.world.canvas = GameScreen.create();

        try {
            // some devices report the left soft key (-6) as a game action
            if(((Canvas)Game.world.canvas).getGameAction(-6) == 6) {
                Game.world.softKeysSwapped = true;
            }
        } catch (Exception e) {
        }
    }

    static void loadOutfits() {
        try {
            Class gameClass = Game.world.getClass();
            DataInputStream stream = new DataInputStream(gameClass.getResourceAsStream("/outfits"));
            // The three header bytes are skipped without being checked.
            stream.skipBytes(3);
            int outfitCount = stream.readUnsignedShort();

            for(int i = 0; i < outfitCount; ++i) {
                int outfitId = stream.readUnsignedShort();
                int partLength = stream.readUnsignedShort();
                byte[] parts = new byte[partLength];
                Game.readFully(stream, parts, 0, partLength);
                int colorCount = stream.readUnsignedShort();
                byte[] colors = new byte[colorCount << 1];
                Game.readFully(stream, colors, 0, colorCount << 1);

                // packed as: part length, parts, color count, colors
                byte[] packed = new byte[partLength + 4 + (colorCount << 1)];
                // The buffer is stored before it is filled; it is fully written before the next
                // outfit is read.
                Game.world.outfits[outfitId] = packed;
                packed[0] = (byte)(partLength >> 8);
                packed[1] = (byte)partLength;
                System.arraycopy(parts, 0, packed, 2, partLength);
                packed[partLength + 2] = (byte)(colorCount >> 8);
                packed[partLength + 3] = (byte)colorCount;
                System.arraycopy(colors, 0, packed, partLength + 4, colorCount << 1);
            }

            Game.world.paletteCount = stream.readUnsignedShort();
            Game.world.palettes = new byte[Game.world.paletteCount][];

            for(int i = 0; i < Game.world.paletteCount; ++i) {
                // Each palette entry takes three bytes, so a count of 16 reads 48 bytes.
                int length = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[length];
                Game.readFully(stream, palette, 0, length);
                Game.world.palettes[i] = palette;
            }

            Game.world.spriteCount = stream.readUnsignedShort();
            Game.world.spriteInfo = new byte[Game.world.spriteCount][];
            Game.world.spriteFlags = new byte[Game.world.spriteCount];
            Game.world.spriteImages = new Image[Game.world.spriteCount];

            for(int i = 0; i < Game.world.spriteCount; ++i) {
                byte[] info = new byte[5];
                Game.readFully(stream, info, 0, 5);
                Game.world.spriteInfo[i] = info;
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    protected static void initFonts() {
        // The first font is bold and the second plain, both small system fonts.
        Game.world.fonts[0] = Font.getFont(0, 1, 8);
        Game.world.fonts[1] = Font.getFont(0, 0, 8);
    }

    static void loadDatabase() {
        Game.world.loadResource("/db");
        // Table records start at offset 4, right after the byte that holds the table count.
        int pos = 4;
        // The table count and each column count are read as signed bytes, so the resource must
        // keep them at 127 or below, or the array sizes turn negative.
        byte tableCount = Game.world.resourceData[3];
        Game.world.tables = new int[tableCount][];
        Game.world.tableColumns = new int[tableCount];

        for(int table = 0; table < tableCount; ++table) {
            byte columnCount = Game.world.resourceData[pos++];
            byte[] widths = new byte[columnCount];

            for(int column = 0; column < columnCount; ++column) {
                widths[column] = Game.world.resourceData[pos++];
            }

            // Each row count is a two-byte big-endian unsigned value; masking both bytes with 0xff
            // keeps a high byte of 0x80 or more from turning negative.
            int rowCount = (Game.world.resourceData[pos++] & 0xff) << 8 | Game.world.resourceData[pos++] & 0xff;
            // The values are stored row by row, so cell (row, column) sits at row * columnCount +
            // column. That is why tableColumns is kept next to each table.
            int[] values = new int[rowCount * columnCount];
            int index = 0;

            for(int row = 0; row < rowCount; ++row) {
                for(int column = 0; column < columnCount; ++column) {
                    int value = 0;

                    // big-endian; only the first byte keeps its sign
                    for(int b = 0; b < widths[column]; ++b) {
                        int shifted = value << 8;
                        int next = Game.world.resourceData[pos++];
                        if(b > 0) {
                            next &= 0xff;
                        }

                        value = shifted | next;
                    }

                    values[index++] = value;
                }
            }

            Game.world.tables[table] = values;
            Game.world.tableColumns[table] = columnCount;
        }
    }

    static void registerTile(Tile tile, int slot, long position, int layer, int width, int height) {
        tile.init(position, 1, width, height);
        Game.world.tiles[slot] = tile;
    }

    static void initFlags() {
        // All flags are cleared first; the table below then overwrites entries 1 to 72, and flag
        // 52 is changed again at the end through setFlag.
        Game.world.resetFlags();
        Game.world.flags[1] = 288L;
        Game.world.flags[2] = 0L;
        Game.world.flags[3] = 512L;
        Game.world.flags[4] = 257L;
        Game.world.flags[5] = 192L;
        Game.world.flags[6] = 0L;
        Game.world.flags[7] = 65793L;
        Game.world.flags[8] = 637534496L;
        Game.world.flags[9] = 1L;
        Game.world.flags[10] = 18371051808L;
        Game.world.flags[11] = 1L;
        Game.world.flags[12] = 1L;
        Game.world.flags[13] = 3670304L;
        Game.world.flags[14] = 24L;
        Game.world.flags[15] = 24L;
        Game.world.flags[16] = 0L;
        Game.world.flags[17] = 0L;
        Game.world.flags[18] = 1L;
        Game.world.flags[19] = 0L;
        Game.world.flags[20] = 1L;
        Game.world.flags[21] = 0L;
        Game.world.flags[22] = 1L;
        Game.world.flags[23] = 1L;
        Game.world.flags[24] = 1L;
        Game.world.flags[25] = 0L;
        Game.world.flags[26] = 0L;
        Game.world.flags[27] = 8591507488L;
        Game.world.flags[28] = 24L;
        Game.world.flags[29] = 1L;
        Game.world.flags[30] = 0L;
        Game.world.flags[31] = 0L;
        Game.world.flags[32] = 34791752736L;
        Game.world.flags[33] = 24L;
        Game.world.flags[34] = 0L;
        Game.world.flags[35] = 0L;
        Game.world.flags[36] = 24L;
        Game.world.flags[37] = 24L;
        Game.world.flags[38] = 0L;
        Game.world.flags[39] = 0L;
        Game.world.flags[40] = 0L;
        Game.world.flags[41] = 24L;
        Game.world.flags[42] = 135169L;
        Game.world.flags[43] = 135169L;
        Game.world.flags[44] = 0L;
        Game.world.flags[45] = 512L;
        Game.world.flags[46] = 24L;
        Game.world.flags[47] = 1L;
        Game.world.flags[48] = 288L;
        Game.world.flags[49] = 0L;
        Game.world.flags[50] = 49152L;
        Game.world.flags[51] = 0L;
        Game.world.flags[52] = 0L;
        Game.world.flags[53] = 206158430208L;
        Game.world.flags[54] = 0L;
        Game.world.flags[55] = 256L;
        Game.world.flags[56] = 288L;
        Game.world.flags[57] = 0L;
        Game.world.flags[58] = 512L;
        Game.world.flags[59] = 0L;
        Game.world.flags[60] = 256L;
        Game.world.flags[61] = 256L;
        Game.world.flags[62] = 256L;
        Game.world.flags[63] = 1L;
        Game.world.flags[64] = 24L;
        Game.world.flags[65] = 0L;
        Game.world.flags[66] = 0L;
        Game.world.flags[67] = 0L;
        Game.world.flags[68] = 262272L;
        Game.world.flags[69] = 262272L;
        Game.world.flags[70] = 0L;
        Game.world.flags[71] = 262272L;
        Game.world.flags[72] = 0L;
        Game.world.setFlag(52, false);
    }
}
