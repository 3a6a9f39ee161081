/*
 * Sets up and resets the game state held in the GameCanvas2 singleton: object pools, lookup
 * tables, fonts, outfit and image data read from resources, and the board and round state of each
 * minigame. loadLvl is the level entry point; it reloads the level, rebuilds the pools, then
 * starts, restarts or resumes according to loadMode and saves to the "gamedata" and "emmagf"
 * records. Each minigame has a setup method that draws its board once and a start...Round method
 * that clears entities and reads per-round values from the database tables by roundLevel.
 * loadDatabase must run before any tableCell call. The setup methods for boxes, machines and drops
 * must run before their round starts, which use the platform, selector and arrowActor they spawn.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameInit {

    /**
     * Eager singleton; it is needed only for the instance methods fastInitScreen, loadLvl and
     * startStainsRound, while everything else is static and works on GameCanvas2.instance.
     */
    public static GameInit instance = new GameInit();

    /**
     * kind is passed as the first two arguments and also picks the start cell, so it must be a
     * valid index into startCellX and startCellY.
     */
    static void placePlayer(int kind) {
        GameCanvas2.instance.playerVehicle.initialize(kind, kind,
            GameCanvas2.instance.startCellX[kind], GameCanvas2.instance.startCellY[kind],
            0, 0, 0, 0);
    }

    /**
     * Both traffic slots, 1 then 0, get fresh Player2 objects and the count drops to 0; objects
     * already in those slots are simply replaced.
     */
    static void createTraffic() {
        for(int idx = 1; idx >= 0; --idx) {
            GameCanvas2.instance.trafficCars[idx] = new Player2(GameCanvas2.instance);
        }
        GameCanvas2.instance.trafficCount = 0;
    }

    /**
     * Resets the per-level counters, starting combo at 3 and timing the level from the current
     * cityTick, then rebuilds the units and customers. moneyGoal is computed last, from the
     * mission value at the time of the call, so a mission changed beforehand by loadLvl is the one
     * used.
     */
    private final void fastInitScreen() {
        GameCanvas2.instance.levelMoney = 0;
        GameCanvas2.instance.comboCount = 3;
        GameCanvas2.instance.levelStartTick = GameCanvas2.instance.cityTick;
        GameCanvas2.instance.deliveredCount = 0;
        // A level played from its start has only its own starting orders, and the vehicle is
        // placed at its start again on the worker pick.
        GameCanvas2.instance.clearUnits();
        // removeFromWorld is called only when the vehicle is in the world.
        if(GameCanvas2.instance.playerVehicle.inWorld) {
            GameCanvas2.instance.playerVehicle.removeFromWorld();
        }
        initCustomers();
        GameCanvas2.instance.spawnUnits();
        GameCanvas2.instance.playSequence();
        GameCanvas2.instance.moneyGoal = GameCanvas2.instance.getMoneyGoal(GameCanvas2.instance.mission);
    }

    /**
     * Origin and cursor offset are each converted separately from pixels with pixelsToWorld: the
     * origin from pixel 864 and 624, the cursor a further 120 and 160 pixels from it.
     */
    public static void setupOrigin() {
        GameCanvas2.instance.playOriginX = GameCanvas2.pixelsToWorld(864);
        GameCanvas2.instance.playOriginY = GameCanvas2.pixelsToWorld(624);
        int x = GameCanvas2.instance.playOriginX + GameCanvas2.pixelsToWorld(120);
        int y = GameCanvas2.instance.playOriginY + GameCanvas2.pixelsToWorld(160);
        // The cursor is moved before updateViewport so the viewport is computed from the new
        // cursor position.
        GameCanvas2.instance.moveCursor(GameCanvas2.packLong(x, y));
        GameCanvas2.instance.updateViewport();
    }

    /**
     * The five customer objects are built only on the first call, guarded by orderPoolReady; every
     * call, first or later, then runs syncUnits.
     */
    private static void initCustomers() {
        if(!GameCanvas2.instance.orderPoolReady) {
            for(int i = 0; i < 5; ++i) {
                GameCanvas2.instance.customers[i] = new Effects(GameCanvas2.instance, -1);
            }

            GameCanvas2.instance.orderPoolReady = true;
        }

        GameCanvas2.instance.syncUnits();
    }

    /**
     * On the first call this builds 64 units, each given its own index from 63 down to 0, and sets
     * poolCreated. Later calls only run clearEffects and return early, leaving unitTotal
     * untouched.
     */
    static void cleanupObjects() {
        if(GameCanvas2.instance.poolCreated) {
            GameCanvas2.instance.clearEffects();
            return;
        }

        for(int i = 63; i >= 0; --i) {
            GameCanvas2.instance.units[i] = new Effects(GameCanvas2.instance, i);
        }

        GameCanvas2.instance.unitTotal = 0;
        GameCanvas2.instance.poolCreated = true;
    }

    /**
     * Empties all 15 label slots and sets messageStart to -1 along with a zero count; it also sets
     * unitsReady to true.
     */
    static void clearMessages() {
        for(int i = 0; i < 15; ++i) {
            GameCanvas2.instance.labels[i] = null;
        }

        GameCanvas2.instance.messageCount = 0;
        GameCanvas2.instance.messageStart = -1;
        GameCanvas2.instance.unitsReady = true;
    }

    /**
     * The outline array is allocated once and reused, so later calls overwrite it in place.
     */
    static void initTable() {
        if(GameCanvas2.instance.outlinePoints == null) {
            GameCanvas2.instance.outlinePoints = new long[4][16][8];
        }

        for(int table = 0; table < 4; ++table) {
            // Integer halving truncates, so a cell value of 7 gives a half-size of 3.
            int halfWidth = GameCanvas2.instance.tableCell(8, table, 1) / 2;
            int halfHeight = GameCanvas2.instance.tableCell(8, table, 0) / 2;
            // Points 0 to 3 are the four corners and points 4 to 7 are the midpoints of the four
            // edges, all centred on the origin.
            GameCanvas2.instance.outlinePoints[table][0][0] = GameCanvas2.packLong(halfWidth, -halfHeight);
            GameCanvas2.instance.outlinePoints[table][0][1] = GameCanvas2.packLong(-halfWidth, -halfHeight);
            GameCanvas2.instance.outlinePoints[table][0][2] = GameCanvas2.packLong(-halfWidth, halfHeight);
            GameCanvas2.instance.outlinePoints[table][0][3] = GameCanvas2.packLong(halfWidth, halfHeight);
            GameCanvas2.instance.outlinePoints[table][0][4] = GameCanvas2.packLong(0, halfHeight);
            GameCanvas2.instance.outlinePoints[table][0][5] = GameCanvas2.packLong(0, -halfHeight);
            GameCanvas2.instance.outlinePoints[table][0][6] = GameCanvas2.packLong(halfWidth, 0);
            GameCanvas2.instance.outlinePoints[table][0][7] = GameCanvas2.packLong(-halfWidth, 0);

            // every further step is the base outline rotated by a quarter of -90 degrees more
            for(int step = 1; step < 16; ++step) {
                // Java integer division truncates toward zero, so step 1 gives -22, step 2 gives
                // -45 and step 3 gives -67 rather than -22.5 and -67.5; step 15 gives -337.
                int angle = GameCanvas2.addAngle(0, step * -90 / 4);

                for(int corner = 0; corner < 8; ++corner) {
                    // Each rotated point comes from the step-0 point, not from the previous step,
                    // so rounding does not build up across steps.
                    GameCanvas2.instance.outlinePoints[table][step][corner] = GameCanvas2.instance.rotateVec(GameCanvas2.instance.outlinePoints[table][0][corner], angle);
                }
            }
        }
    }

    static void initPainterTables() {
        GameEngine.instance.initTables();
    }

    /**
     * Fills all four push-block slots with new Player2 objects and resets their count to 0.
     */
    static void createBlocks() {
        for(int i = 0; i < 4; ++i) {
            GameCanvas2.instance.pushBlocks[i] = new Player2(GameCanvas2.instance);
        }

        GameCanvas2.instance.pushBlockCount = 0;
    }

    /**
     * Fills both roamer slots, 1 then 0, with new Tower objects and resets their count to 0.
     */
    static void createRoamers() {
        for(int idx = 1; idx >= 0; --idx) {
            GameCanvas2.instance.roamers[idx] = new Tower(GameCanvas2.instance);
        }

        GameCanvas2.instance.roamerCount = 0;
    }

    /**
     * loadMode 0 starts a new game and saves it to "gamedata". Mode 1 loads "emmagf", resets the
     * player and its counter, and saves both records. Any other mode resumes from "emmagf".
     */
    final void loadLvl() {
        // The player is created only on the first load; later loads reuse it.
        if(GameCanvas2.instance.playerVehicle == null) {
            GameCanvas2.instance.createPlayer();
        }

        GameCanvas2.instance.roundScore = 0;
        GameCanvas2.instance.bonusesCaught = 0;
        // loadLevel runs before messages, sparkles and customers are rebuilt, and all of this
        // happens in every load mode.
        GameCanvas2.instance.loadLevel();
        clearMessages();
        placeSparkles();
        initCustomers();
        GameCanvas2.instance.resetSmooth();
        // In mode 0, resetCounters runs before fastInitScreen. hasSavedGame is stored as false in
        // "gamedata", so a fresh game is saved with no resume point.
        if(GameCanvas2.instance.loadMode == 0) {
            GameCanvas2.instance.resetCounters();
            fastInitScreen();
            GameCanvas2.instance.hasSavedGame = false;
            GameCanvas2.instance.saveGameData("gamedata");
        } else {
            if(GameCanvas2.instance.loadMode == 1) {
                GameCanvas2.instance.loadGameData("emmagf");
                // The vehicle is reset only if the loaded data left it in the world.
                if(GameCanvas2.instance.playerVehicle.inWorld) {
                    GameCanvas2.instance.playerVehicle.reset();
                }

                // The money is cleared for the mission as loaded, before any step back. For
                // example, with mission 3 and weaponMode 2, moneyByLevel[3] becomes 0, mission
                // becomes 2, and fastInitScreen sets the goal for mission 2.
                GameCanvas2.instance.moneyByLevel[GameCanvas2.instance.mission] = 0;
                // A weaponMode of 2 in the loaded data steps back one level before the screen is
                // rebuilt.
                if(GameCanvas2.instance.weaponMode == 2) {
                    GameCanvas2.instance.weaponMode = 4;
                    GameCanvas2.instance.mission--;
                }

                fastInitScreen();
                GameCanvas2.instance.hasSavedGame = true;
                // weaponMode is overwritten with 1 before both saves, so the 4 assigned above is
                // never written out on this path.
                GameCanvas2.instance.weaponMode = 1;
                GameCanvas2.instance.saveGameData("gamedata");
                GameCanvas2.instance.saveGameData("emmagf");
            } else {
                GameCanvas2.instance.loadGameData("emmagf");
                // If the loaded data has no orders, one unit is spawned before the screen is
                // built.
                if(GameCanvas2.instance.orderCount == 0) {
                    GameCanvas2.instance.spawnUnit(false);
                }

                // A weaponMode of 2 or 3 rebuilds the level through fastInitScreen. Any other
                // value keeps the loaded counters and only replays the sequence and recomputes
                // moneyGoal.
                if(GameCanvas2.instance.weaponMode != 2) {
                    if(GameCanvas2.instance.weaponMode != 3) {
                        GameCanvas2.instance.playSequence();
                        GameCanvas2.instance.moneyGoal = GameCanvas2.instance.getMoneyGoal(GameCanvas2.instance.mission);
                    } else {
                        fastInitScreen();
                    }
                } else {
                    fastInitScreen();
                }

                // This check reads weaponMode after the screen is rebuilt. Only in this case are
                // both records saved, with hasSavedGame true and weaponMode 4.
                if(GameCanvas2.instance.weaponMode == 2) {
                    GameCanvas2.instance.hasSavedGame = true;
                    GameCanvas2.instance.weaponMode = 4;
                    GameCanvas2.instance.saveGameData("gamedata");
                    GameCanvas2.instance.saveGameData("emmagf");
                }
            }
        }

        // Runs last in every mode, after the level and units are in place.
        GameCanvas2.instance.randomizeBlockLooks();
    }

    /**
     * Each of the three sparkles is built once with kind 69 and value 0. On later calls, a sparkle
     * already in the world is removed first. Every sparkle is then placed at 0, 0 on every call.
     */
    static void placeSparkles() {
        for(int i = 0; i < 3; ++i) {
            if(GameCanvas2.instance.sparkles[i] == null) {
                GameCanvas2.instance.sparkles[i] = new Effects(GameCanvas2.instance, -1);
                GameCanvas2.instance.sparkles[i].kind = 69;
                GameCanvas2.instance.sparkles[i].value = 0;
            } else if(GameCanvas2.instance.sparkles[i] != null && GameCanvas2.instance.sparkles[i].inWorld) {
                GameCanvas2.instance.sparkles[i].removeFromWorld();
            }

            GameCanvas2.instance.sparkles[i].placeAt(0, 0);
        }

    }

    /**
     * Starts a new stains wave: it clears every cell, zeroes the counters, picks a new target
     * slot, and records roundTick as the start of phase 1.
     */
    static void resetStainsWave() {
        int i = GameCanvas2.instance.cellStates.length;
        while(--i >= 0) {
            GameCanvas2.instance.cellStates[i] = 0;
        }

        GameCanvas2.instance.occupiedCells = 0;
        GameCanvas2.instance.cellsSpawned = 0;
        // The slot under routeEnd is found by splitting the packed position into its high and low
        // ints and converting each to pixels.
        int currentSlot = GameCanvas2.findSlot(GameCanvas2.worldToPixels(GameCanvas2.hiInt(GameCanvas2.instance.routeEnd)), GameCanvas2.worldToPixels(GameCanvas2.loInt(GameCanvas2.instance.routeEnd)));
        int slot;

        // pick a slot that differs from both the previous and the current one
        do {
            // At most two values are excluded, only one when targetSlot equals currentSlot, so the
            // loop keeps drawing until another value comes up.
            slot = GameCanvas2.instance.randomBelow(12);
        } while(GameCanvas2.instance.targetSlot == slot || currentSlot == slot);

        GameCanvas2.instance.targetSlot = slot;
        GameCanvas2.instance.slotPhaseTick = GameCanvas2.instance.roundTick;
        GameCanvas2.instance.slotPhase = 1;
        GameCanvas2.instance.routeCost = 0;
    }

    static void prepareRound() {
        // With a random 1 to 3 added, the result caps comboCount plus bonusesLeft at 5. Combo 3
        // plus 3 gives min(5, 6) - 3 = 2, and combo 5 gives 0. A combo above 5 gives a negative
        // value, for example 6 gives -1.
        if(GameCanvas2.instance.fromDelivery) {
            // Because the result has comboCount subtracted from it, bonusesLeft is set relative to
            // the current combo count.
            GameCanvas2.instance.bonusesLeft = GameCanvas2.minInt(5, GameCanvas2.instance.comboCount + (GameCanvas2.instance.randomBelow(3) + 1)) - GameCanvas2.instance.comboCount;
        } else {
            GameCanvas2.instance.bonusesLeft = 0;
        }

        GameCanvas2.instance.removeAllEntities();
        // roundLevel is kept for rounds entered from a delivery and reset to 0 otherwise.
        if(!GameCanvas2.instance.fromDelivery) {
            GameCanvas2.instance.roundLevel = 0;
        }

    }

    /**
     * Draws the board, clears the lane and target state, then spawns the platform. startBoxesRound
     * later needs this platform. applyBonus runs only after the platform exists.
     */
    static void setupBoxesGame() {
        SceneRenderer.drawBoxesBoard();
        GameCanvas2.instance.lastLane = -1;
        GameCanvas2.instance.laneActorCount = 0;
        GameCanvas2.instance.pickupCount = 0;
        GameCanvas2.instance.targetTimer = 0;
        GameCanvas2.instance.targetIndex = -1;
        GameCanvas2.instance.targetLocked = false;
        GameCanvas2.instance.lastLaneSpawnTick = 0;
        GameCanvas2.instance.platform = Actor.spawnPlatform(GameCanvas2.instance);
        GameCanvas2.instance.applyBonus();
    }

    static void setupStainsGame() {
        int i = GameCanvas2.instance.cellStates.length;
        while(--i >= 0) {
            GameCanvas2.instance.cellStates[i] = 0;
        }

        // Start and end share the same packed position, so resetStainsWave reads the slot of that
        // position until routeEnd is changed.
        GameCanvas2.instance.routeStart = 1055531162992640L;
        GameCanvas2.instance.routeEnd = 1055531162992640L;
        GameCanvas2.instance.occupiedCells = 0;
        SceneRenderer.drawStainsBoard();
    }

    static void setupMachinesGame() {
        SceneRenderer.renderBackBuffer();
        // startMachinesRound moves this selector, so this method must run first.
        GameCanvas2.instance.selector = Actor.spawnSelector(GameCanvas2.instance);
    }

    /**
     * Clears the cells, then paints the background, two waveforms, the backdrop and the sidebar in
     * that order, each drawn over the previous. The waveform index comes from four bits of
     * readBits, and the first pass is drawn 6 further along.
     */
    static void setupRatsGame() {
        int i = GameCanvas2.instance.cellStates.length;
        while(--i >= 0) {
            GameCanvas2.instance.cellStates[i] = 0;
        }

        GameCanvas2.instance.graphics.setColor(13493499);
        GameCanvas2.instance.graphics.fillRect(0, 0, 264, 360);
        int barIndex = GameCanvas2.instance.readBits(4);
        GameCanvas2.instance.graphics.setColor(12303274);
        GameEngine.instance.drawWaveform(GameCanvas2.instance.graphics, 0, 267, barIndex + 6);
        GameCanvas2.instance.graphics.setColor(8947831);
        GameEngine.instance.drawWaveform(GameCanvas2.instance.graphics, 0, 267, barIndex);
        SceneRenderer.instance.drawBackdrop(GameCanvas2.instance.graphics, 240);
        GameEngine.instance.drawSidebar(GameCanvas2.instance.graphics);
    }

    static void setupShelvesGame() {
        // min(320, 240) is 240, so the length is (241 - 46) / 4 = 195 / 4 = 48 samples.
        GameCanvas2.instance.trackLength = (GameCanvas2.minInt(320, 240) + 1 - 46) / 4;
        GameCanvas2.instance.trackLeft = new short[GameCanvas2.instance.trackLength];
        GameCanvas2.instance.trackRight = new short[GameCanvas2.instance.trackLength];
        GameCanvas2.instance.trackHead = 0;
        GameCanvas2.instance.trackScroll = 0;
        GameCanvas2.instance.lastCatchTick = 0;
        GameCanvas2.instance.leftPhase = 0;
        // The right phase starts at 45 rather than 0, so its target changes fall half a step apart
        // from the left one's.
        GameCanvas2.instance.rightPhase = 45;
        // The initial from and to values equal 8 << 8 and 11 << 8.
        GameCanvas2.instance.leftFrom = 2048;
        GameCanvas2.instance.leftTo = 2816;
        GameCanvas2.instance.rightFrom = 2048;
        GameCanvas2.instance.rightTo = 2816;
        SceneRenderer.renderBackBuffer();

        for(int sample = 0; sample < GameCanvas2.instance.trackLength; ++sample) {
            // Each sample lowers the phase by 30. When it drops below 0, it resets to 90, the old
            // target becomes the start and a new target is read. The phase then runs 90, 60, 30,
            // 0, so each pair covers four samples; the left side's first reset comes at sample 0.
            GameCanvas2.instance.leftPhase -= 30;
            if(GameCanvas2.instance.leftPhase < 0) {
                GameCanvas2.instance.leftPhase = 90;
                GameCanvas2.instance.leftFrom = GameCanvas2.instance.leftTo;
                // Addition binds tighter than the shift, so this is (r % 6 + 9) << 8. A remainder
                // of 0 to 5 gives 2304 to 3584.
                GameCanvas2.instance.leftTo = GameCanvas2.instance.readBits(7) % 6 + 9 << 8;
            }

            GameCanvas2.instance.rightPhase -= 30;
            if(GameCanvas2.instance.rightPhase < 0) {
                GameCanvas2.instance.rightPhase = 90;
                GameCanvas2.instance.rightFrom = GameCanvas2.instance.rightTo;
                GameCanvas2.instance.rightTo = GameCanvas2.instance.readBits(7) % 6 + 9 << 8;
            }

            // Blends from toward to with the cosScaled factor of the current phase, shifting right
            // by 8 to divide the product by 256 before adding from.
            GameCanvas2.instance.trackLeft[sample] = (short)(GameCanvas2.instance.leftFrom + ((GameCanvas2.instance.leftTo - GameCanvas2.instance.leftFrom) * GameCanvas2.instance.cosScaled(GameCanvas2.instance.leftPhase, 255) >> 8));
            GameCanvas2.instance.trackRight[sample] = (short)(GameCanvas2.instance.rightFrom + ((GameCanvas2.instance.rightTo - GameCanvas2.instance.rightFrom) * GameCanvas2.instance.cosScaled(GameCanvas2.instance.rightPhase, 255) >> 8));
        }

        GameCanvas2.instance.slotCount = 3;
    }

    /**
     * startDropsRound resets this arrow actor, so this method must run first.
     */
    static void setupDropsGame() {
        SceneRenderer.drawGrid(GameCanvas2.instance.graphics);
        GameCanvas2.instance.arrowActor = Actor.spawnArrow(GameCanvas2.instance);
    }

    /**
     * Repeats the per-round resets of setupBoxesGame without redrawing the board. It puts the
     * platform back to state 0, so setupBoxesGame must have created it.
     */
    static void startBoxesRound() {
        GameCanvas2.instance.clearEntities();
        GameCanvas2.instance.laneActorCount = 0;
        GameCanvas2.instance.pickupCount = 0;
        GameCanvas2.instance.targetTimer = 0;
        GameCanvas2.instance.targetIndex = -1;
        GameCanvas2.instance.targetLocked = false;
        GameCanvas2.instance.lastLaneSpawnTick = 0;
        GameCanvas2.instance.platform.setState(0);
    }

    /**
     * Clears the previous round's entities before resetStainsWave picks the new target.
     */
    final void startStainsRound() {
        GameCanvas2.instance.clearEntities();
        resetStainsWave();
    }

    static void startMachinesRound() {
        GameEngine.instance.drawBackground(GameCanvas2.instance.graphics, true);
        GameEngine.instance.drawBoard(GameCanvas2.instance.graphics);
        GameEngine.instance.drawLives(GameCanvas2.instance.graphics);
        // Any exception while removing the old backup route is ignored, and the reference is
        // cleared in either case.
        Actor.occupancy = 0;

        try {
            if(GameCanvas2.instance.backupRoute != null) {
                GameCanvas2.instance.backupRoute.removeFromWorld();
            }
        } catch (Exception e) {
        }

        GameCanvas2.instance.backupRoute = null;
        GameCanvas2.instance.clearEntities();
        // maxUnits, unitDuration and idleChance are read from fields 1, 2 and 3 of table 18 for
        // the current roundLevel.
        GameCanvas2.instance.maxUnits = GameCanvas2.instance.tableCell(18, GameCanvas2.instance.roundLevel, 1);
        GameCanvas2.instance.unitDuration = GameCanvas2.instance.tableCell(18, GameCanvas2.instance.roundLevel, 2);
        GameCanvas2.instance.idleChance = GameCanvas2.instance.tableCell(18, GameCanvas2.instance.roundLevel, 3);
        GameCanvas2.instance.lastSpawnTick = 0L;
        GameCanvas2.instance.liveUnits = 0;
        long selectorPosition = Actor.cellCenterPosition(Actor.selectedSlot);
        // The selector sits at the centre of the selected cell. It is shifted by markerOffset
        // unless that cell's state is 2.
        if(Actor.getCellState(Actor.selectedSlot) != 2) {
            selectorPosition = GameCanvas2.addFixed(selectorPosition, GameConstants.markerOffset);
        }

        GameCanvas2.instance.selector.updatePosition(selectorPosition);
    }

    static void startRatsRound() {
        int i = GameCanvas2.instance.cellStates.length;
        while(--i >= 0) {
            GameCanvas2.instance.cellStates[i] = 0;
        }

        GameCanvas2.instance.filledCells = 0;
        GameCanvas2.instance.recoil = 0;
        GameCanvas2.instance.flashLevel = 0;
        // Each table value is scaled by 16/10 with truncation; a stored 25 becomes (25 << 4) / 10
        // = 40.
        GameCanvas2.instance.enemyCount = (GameCanvas2.instance.tableCell(19, GameCanvas2.instance.roundLevel, 1) << 4) / 10;
        GameCanvas2.instance.enemiesLeft = (GameCanvas2.instance.tableCell(19, GameCanvas2.instance.roundLevel, 2) << 4) / 10;
        GameCanvas2.instance.kind3Period = (GameCanvas2.instance.tableCell(19, GameCanvas2.instance.roundLevel, 3) << 4) / 10;
        // The limit draws on three quarters of periodB, halved, added to 30.
        GameCanvas2.instance.burstAge = GameCanvas2.minInt(32, 30 + ((GameCanvas2.instance.enemiesLeft >> 1) + (GameCanvas2.instance.enemiesLeft >> 2) >> 1));
    }

    static void startShelvesRound() {
        GameCanvas2.instance.clearEntities();
        // Unlike setupShelvesGame, which sets 0, a round starts with lastCatchTick at -2.
        GameCanvas2.instance.lastCatchTick = -2;

        // Only the first four entries are cleared here, and each of the three arrays must hold at
        // least four.
        for(int i = 0; i < 4; ++i) {
            GameCanvas2.instance.cellStates[i] = 0;
            GameCanvas2.instance.landingTicks[i] = 0;
            GameCanvas2.instance.piecePositions[i] = 0;
        }

        GameCanvas2.instance.dropInterval = GameCanvas2.instance.tableCell(15, GameCanvas2.instance.roundLevel, 1);
        GameCanvas2.instance.fillSlot(28);
    }

    static void startDropsRound() {
        GameCanvas2.instance.lastLane = -1;
        GameCanvas2.instance.clearEntities();
        // The cursor and variant counts are cleared before the three rings 0 to 2 are spawned.
        Actor.cursorCount = 0;
        Actor.usedVariants = 0;
        Actor.spawnRing(GameCanvas2.instance, 0);
        Actor.spawnRing(GameCanvas2.instance, 1);
        Actor.spawnRing(GameCanvas2.instance, 2);
        // The table value is narrowed to a byte, so anything outside -128 to 127 wraps.
        Actor.slotMask = (byte)GameCanvas2.instance.tableCell(17, GameCanvas2.instance.roundLevel, 2);
        GameCanvas2.instance.arrowActor.reset();
        GameCanvas2.instance.arrowActor.setIdle(true);
        GameCanvas2.instance.lastLaneSpawnTick = 0;
    }

    static final void initDisplay() {
        try {
            // If the music player cannot be built or the first track fails to load, the exception
            // is ignored and the game starts without music.
            GameCanvas2.instance.musicPlayer = new MidiPlayer(GameCanvas2.instance.musicFiles, GameCanvas2.instance.trackLengths);
            if(GameCanvas2.instance.musicPlayer != null) {
                MidiPlayer.loadTrack(0);
            }
        } catch (Exception e) {
        }

        GameCanvas2.instance.display = Display.getDisplay(GameCanvas2.instance.entry);
        GameCanvas2.instance.screen = GameScreen.getInstance();

        try {
            // some devices report the left soft key (-6) as a game action
            if(GameCanvas2.instance.screen.getGameAction(-6) == Canvas.DOWN) {
                GameCanvas2.instance.leftSoftIsGameKey = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads "/outfits": 3 skipped bytes, then outfits, palettes and image records, each counted by
     * a big-endian unsigned short. Any exception, including a missing resource or a short read, is
     * ignored and leaves whatever was read so far.
     */
    static void loadOutfits() {
        try {
            Class gameClass = GameCanvas2.instance.getClass();
            DataInputStream stream = new DataInputStream(gameClass.getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            int outfitCount = stream.readUnsignedShort();

            for(int i = 0; i < outfitCount; ++i) {
                // The id read from the stream indexes outfits directly, so it must be below that
                // array's length.
                int outfitId = stream.readUnsignedShort();
                int partLength = stream.readUnsignedShort();
                byte[] parts = new byte[partLength];
                GameCanvas2.readFully(stream, parts, 0, partLength);
                int colorCount = stream.readUnsignedShort();
                // Each color takes two bytes.
                byte[] colors = new byte[colorCount << 1];
                GameCanvas2.readFully(stream, colors, 0, colorCount << 1);

                // packed as: part length, parts, color count, colors
                byte[] packed = new byte[partLength + 4 + (colorCount << 1)];
                // The array is stored before it is filled; the outfits slot refers to this same
                // array, so the writes that follow show through it.
                GameCanvas2.instance.outfits[outfitId] = packed;
                packed[0] = (byte)(partLength >> 8);
                packed[1] = (byte)partLength;
                System.arraycopy(parts, 0, packed, 2, partLength);
                packed[partLength + 2] = (byte)(colorCount >> 8);
                packed[partLength + 3] = (byte)colorCount;
                System.arraycopy(colors, 0, packed, partLength + 4, colorCount << 1);
            }

            GameCanvas2.instance.paletteCount = stream.readUnsignedShort();
            GameCanvas2.instance.palettes = new byte[GameCanvas2.instance.paletteCount][];

            for(int i = 0; i < GameCanvas2.instance.paletteCount; ++i) {
                // Each palette entry takes three bytes.
                int length = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[length];
                GameCanvas2.readFully(stream, palette, 0, length);
                GameCanvas2.instance.palettes[i] = palette;
            }

            GameCanvas2.instance.imageCount = stream.readUnsignedShort();
            GameCanvas2.instance.imageInfo = new byte[GameCanvas2.instance.imageCount][];
            // imageNeeded and images are only sized here; each of the image records read below
            // takes five bytes.
            GameCanvas2.instance.imageNeeded = new byte[GameCanvas2.instance.imageCount];
            GameCanvas2.instance.images = new Image[GameCanvas2.instance.imageCount];

            for(int i = 0; i < GameCanvas2.instance.imageCount; ++i) {
                byte[] info = new byte[5];
                GameCanvas2.readFully(stream, info, 0, 5);
                GameCanvas2.instance.imageInfo[i] = info;
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Slot 0 gets the small bold system font and slot 1 the small plain one.
     */
    protected static void initFonts() {
        GameCanvas2.instance.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameCanvas2.instance.fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static void loadDatabase() {
        GameCanvas2.instance.loadResourceSize("/db");
        int pos = 4;
        // The first three bytes are skipped. The count is a signed byte, so a value above 127
        // would be negative.
        byte tableCount = GameCanvas2.instance.dataBuffer[3];
        GameCanvas2.instance.tables = new int[tableCount][];
        GameCanvas2.instance.tableColumns = new int[tableCount];

        for(int table = 0; table < tableCount; ++table) {
            // Each table starts with a one-byte column count and one width byte per column, then a
            // two-byte big-endian row count.
            byte columnCount = GameCanvas2.instance.dataBuffer[pos++];
            byte[] widths = new byte[columnCount];

            for(int column = 0; column < columnCount; ++column) {
                widths[column] = GameCanvas2.instance.dataBuffer[pos++];
            }

            int rowCount = (GameCanvas2.instance.dataBuffer[pos++] & 0xff) << 8 | GameCanvas2.instance.dataBuffer[pos++] & 0xff;
            // Values are stored row by row, so a cell sits at row * columnCount + column. That is
            // why tableColumns is kept next to each table.
            int[] values = new int[rowCount * columnCount];
            int index = 0;

            for(int row = 0; row < rowCount; ++row) {
                for(int column = 0; column < columnCount; ++column) {
                    int value = 0;

                    // big-endian; only the first byte keeps its sign
                    for(int b = 0; b < widths[column]; ++b) {
                        // For the width-2 bytes 0xFF and 0x10, the first step gives -1 and the
                        // second gives -256 | 0x10 = -240, the signed 16-bit value. A width of 0
                        // leaves the value at 0.
                        int shifted = value << 8;
                        int next = GameCanvas2.instance.dataBuffer[pos++];
                        if(b > 0) {
                            next &= 0xff;
                        }

                        value = shifted | next;
                    }

                    values[index++] = value;
                }
            }

            GameCanvas2.instance.tables[table] = values;
            GameCanvas2.instance.tableColumns[table] = columnCount;
        }
    }

    /**
     * The scroller is set up with the bounds, the constant 1, the heading font and the page key.
     * It then replaces whatever was stored in the given slot.
     */
    static void registerTile(ScrollingText scroller, int slot, long bounds, int bodyFont, int headingFont, int pageKey) {
        scroller.init(bounds, 1, headingFont, pageKey);
        GameCanvas2.instance.scrollingTexts[slot] = scroller;
    }

    static void initFlags() {
        // All flags are cleared first; the table below then overwrites entries 1 to 72, and the
        // triggers of screen 52 are switched off again at the end through setFlag.
        GameCanvas2.instance.resetFlags();
        // Entry 0 and any index above 72 are not written here, so they keep the state resetFlags
        // left them in.
        GameCanvas2.instance.screenTriggers[1] = 288L;
        GameCanvas2.instance.screenTriggers[2] = 0L;
        GameCanvas2.instance.screenTriggers[3] = 512L;
        GameCanvas2.instance.screenTriggers[4] = 257L;
        GameCanvas2.instance.screenTriggers[5] = 192L;
        GameCanvas2.instance.screenTriggers[6] = 0L;
        GameCanvas2.instance.screenTriggers[7] = 65793L;
        GameCanvas2.instance.screenTriggers[8] = 637534496L;
        GameCanvas2.instance.screenTriggers[9] = 1L;
        GameCanvas2.instance.screenTriggers[10] = 18371051808L;
        GameCanvas2.instance.screenTriggers[11] = 1L;
        GameCanvas2.instance.screenTriggers[12] = 1L;
        GameCanvas2.instance.screenTriggers[13] = 3670304L;
        GameCanvas2.instance.screenTriggers[14] = 24L;
        GameCanvas2.instance.screenTriggers[15] = 24L;
        GameCanvas2.instance.screenTriggers[16] = 0L;
        GameCanvas2.instance.screenTriggers[17] = 0L;
        GameCanvas2.instance.screenTriggers[18] = 1L;
        GameCanvas2.instance.screenTriggers[19] = 0L;
        GameCanvas2.instance.screenTriggers[20] = 1L;
        GameCanvas2.instance.screenTriggers[21] = 0L;
        GameCanvas2.instance.screenTriggers[22] = 1L;
        GameCanvas2.instance.screenTriggers[23] = 1L;
        GameCanvas2.instance.screenTriggers[24] = 1L;
        GameCanvas2.instance.screenTriggers[25] = 0L;
        GameCanvas2.instance.screenTriggers[26] = 0L;
        GameCanvas2.instance.screenTriggers[27] = 8591507488L;
        GameCanvas2.instance.screenTriggers[28] = 24L;
        GameCanvas2.instance.screenTriggers[29] = 1L;
        GameCanvas2.instance.screenTriggers[30] = 0L;
        GameCanvas2.instance.screenTriggers[31] = 0L;
        GameCanvas2.instance.screenTriggers[32] = 34791752736L;
        GameCanvas2.instance.screenTriggers[33] = 24L;
        GameCanvas2.instance.screenTriggers[34] = 0L;
        GameCanvas2.instance.screenTriggers[35] = 0L;
        GameCanvas2.instance.screenTriggers[36] = 24L;
        GameCanvas2.instance.screenTriggers[37] = 24L;
        GameCanvas2.instance.screenTriggers[38] = 0L;
        GameCanvas2.instance.screenTriggers[39] = 0L;
        GameCanvas2.instance.screenTriggers[40] = 0L;
        GameCanvas2.instance.screenTriggers[41] = 24L;
        GameCanvas2.instance.screenTriggers[42] = 135169L;
        GameCanvas2.instance.screenTriggers[43] = 135169L;
        GameCanvas2.instance.screenTriggers[44] = 0L;
        GameCanvas2.instance.screenTriggers[45] = 512L;
        GameCanvas2.instance.screenTriggers[46] = 24L;
        GameCanvas2.instance.screenTriggers[47] = 1L;
        GameCanvas2.instance.screenTriggers[48] = 288L;
        GameCanvas2.instance.screenTriggers[49] = 0L;
        GameCanvas2.instance.screenTriggers[50] = 49152L;
        GameCanvas2.instance.screenTriggers[51] = 0L;
        GameCanvas2.instance.screenTriggers[52] = 0L;
        GameCanvas2.instance.screenTriggers[53] = 206158430208L;
        GameCanvas2.instance.screenTriggers[54] = 0L;
        GameCanvas2.instance.screenTriggers[55] = 256L;
        GameCanvas2.instance.screenTriggers[56] = 288L;
        GameCanvas2.instance.screenTriggers[57] = 0L;
        GameCanvas2.instance.screenTriggers[58] = 512L;
        GameCanvas2.instance.screenTriggers[59] = 0L;
        GameCanvas2.instance.screenTriggers[60] = 256L;
        GameCanvas2.instance.screenTriggers[61] = 256L;
        GameCanvas2.instance.screenTriggers[62] = 256L;
        GameCanvas2.instance.screenTriggers[63] = 1L;
        GameCanvas2.instance.screenTriggers[64] = 24L;
        GameCanvas2.instance.screenTriggers[65] = 0L;
        GameCanvas2.instance.screenTriggers[66] = 0L;
        GameCanvas2.instance.screenTriggers[67] = 0L;
        GameCanvas2.instance.screenTriggers[68] = 262272L;
        GameCanvas2.instance.screenTriggers[69] = 262272L;
        GameCanvas2.instance.screenTriggers[70] = 0L;
        GameCanvas2.instance.screenTriggers[71] = 262272L;
        GameCanvas2.instance.screenTriggers[72] = 0L;
        GameCanvas2.instance.setFlag(52, false);
    }
}
